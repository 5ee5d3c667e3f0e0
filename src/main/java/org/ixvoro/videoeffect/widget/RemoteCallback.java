/*
 * Callbacks for starting a remote load and reporting its progress or errors.
 */
package org.ixvoro.videoeffect.widget;

public interface RemoteCallback {
  void startLoad();
  void fetchData(String fileName);
  void onProgress(int progress);
  void onError(int errno);
}
