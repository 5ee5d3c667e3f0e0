/*
 * Keeps the options chosen during a camera session in static fields, so every caller in the
 * process reads and writes one shared copy and no instance is ever needed. Each setter stores its
 * argument as given, with no range check and no null check. Each getter returns whatever was last
 * stored, or the field's initializer if nothing was. Values last until they are overwritten;
 * nothing here resets them between sessions.
 */
package camera.best.libkirakriacamera.config;

import android.net.Uri;

import camera.best.libkirakriacamera.layout.LayoutSpec;
import camera.best.libkirakriacamera.layout.shape.FrameShape;

import org.ixvoro.sys.filter.gpu.GPUFilterType;

/**
 * Class serves to collect all camera settings selected during session.
 */
@SuppressWarnings("WeakerAccess")
public class CameraSettings {

  /**
   * Captured images output size
   */
  private static int outputSize;
  /**
   * Layout type picked for the capture; it is null until setSelectedHolder is called.
   */
  private static LayoutSpec.LayoutType selectedHolder;
  /**
   * Width-to-height ratio of the preview, 4:3 as a float (4 / 3 ≈ 1.3333334), until
   * setPreviewRatio replaces it.
   */
  private static float previewRatio = 1.3333334f;
  /**
   * Public as well as settable through setAspectRatio, so code may write it directly; both paths
   * change the same static value.
   */
  public static AspectRatio aspectRatio = AspectRatio.RADIO_9_16;

  /**
   * Captured image's shape
   */
  private static FrameShape cropShape = FrameShape.RECTANGLE;
  /**
   * GPU filter type to be applied
   */
  private static GPUFilterType filterType = GPUFilterType.NOFILTER;
  private static float zoomLevel;
  /**
   * Preferred camera facing front or back
   */
  private static int cameraFacing;
  /**
   * True if sounds enabled
   */
  private static boolean soundEnabled = true;

  /**
   * The switches from here down to highQuality all start false; only soundEnabled above starts
   * true.
   */
  private static boolean gridVisible = false;

  private static boolean saveEnabled = false;

  private static boolean faceDetection = false;

  private static boolean autoFocus = false;

  /**
   * True if camera flash needs to be switched on.
   */
  private static boolean flashOn = false;
  /**
   * Mirrored front camera on or off
   */
  private static boolean mirrored;
  /**
   * Boolean determining if image was captured in low or high quality
   */
  private static boolean highQuality = false;

  /**
   * Destination chosen for the captured image; null means none has been set.
   */
  private static Uri outputUri = null;

  public static int getOutputSize() {
    return outputSize;
  }

  public static GPUFilterType getFilterType() {
    return filterType;
  }

  public static float getZoomLevel() {
    return zoomLevel;
  }

  public static int getCameraFacing() {
    return cameraFacing;
  }

  public static boolean isSoundEnabled() {
    return soundEnabled;
  }

  public static boolean isFlashOn() {
    return flashOn;
  }

  public static boolean isMirrored() {
    return mirrored;
  }

  public static boolean isFaceDetection() {return faceDetection; }

  public static boolean isAutoFocus() {return autoFocus; }

  public static float getPreviewRatio() {
    return previewRatio;
  }

  public static boolean isSaveEnabled() {
    return saveEnabled;
  }

  public static boolean isGridVisible() {
    return gridVisible;
  }

  public static void setOutputSize(int outputSize) {
    CameraSettings.outputSize = outputSize;
  }

  public static void setAspectRatio(AspectRatio ratio) {
    CameraSettings.aspectRatio = ratio;
  }

  public static void setSelectedHolder(LayoutSpec.LayoutType selectedHolder) {
    CameraSettings.selectedHolder = selectedHolder;
  }

  public static void setCropShape(FrameShape cropShape) {
    CameraSettings.cropShape = cropShape;
  }

  public static void setFilterType(GPUFilterType filterType) {
    CameraSettings.filterType = filterType;
  }

  /**
   * Stored as a raw int with no check against any set of facing constants.
   */
  public static void setCameraFacing(int cameraFacing) {
    CameraSettings.cameraFacing = cameraFacing;
  }

  public static void setSaveEnabled(boolean saveEnabled) {
    CameraSettings.saveEnabled = saveEnabled;
  }

  public static void setFlashOn(boolean flashOn) {
    CameraSettings.flashOn = flashOn;
  }

  public static void setMirrored(boolean mirrored) {
    CameraSettings.mirrored = mirrored;
  }

  public static void setGridVisible(boolean gridVisible) {
    CameraSettings.gridVisible = gridVisible;
  }

  public static void setFaceDetection(boolean faceDetectionEnabled) {
    CameraSettings.faceDetection = faceDetectionEnabled;
  }

  public static void setAutoFocus(boolean autoFocus) {
    CameraSettings.autoFocus = autoFocus;
  }

  public static void setPreviewRatio(float previewRatio) {
    CameraSettings.previewRatio = previewRatio;
  }

  public static void setOutputUri(Uri uri) {
    CameraSettings.outputUri = uri;
  }

  /**
   * Named choices of capture frame; aspectRatio starts as RADIO_9_16.
   */
  public enum AspectRatio {
    RADIO_9_16,
    RADIO_3_4,
    RADIO_1_1
  }
}
