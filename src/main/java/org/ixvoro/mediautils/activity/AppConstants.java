/*
 * Shared settings: output folder name and a flag that enables ads.
 */
package org.ixvoro.mediautils.activity;

import org.ixvoro.mediautils.useless.IActivity;

public class AppConstants implements IActivity {
	public static String folderName = "VideoCreator";
	public static boolean enabled;
}
