package camera.best.libfacestickercamera.config;

import camera.best.libfacestickercamera.Border.shape.BorderShapes;

import org.ixvoro.sys.filter.gpu.GPUFilterType;

/**
 * The record camera's choices while the app runs: the music to record with, the frame shape and
 * ratio, the filter, beauty, countdown, focus lock and which camera faces the user. The screen
 * writes them as they change and reads them back when it opens again.
 */
public class CameraSettings {

    private static final CameraSettings instance = new CameraSettings();

    public String musicName;
    public String musicPath;
    public int musicStartMs = 0;
    /** -1: to the end of the track. */
    public int musicEndMs = -1;

    private static BorderShapes.BorderShape borderShape = BorderShapes.BorderShape.RECTANGLE;
    private static float aspectRatio = 16f / 9f;
    private static float aspectOffset = 0f;
    private static int borderIndex = 0;
    private static boolean beautyEnabled = true;
    private static boolean filterEnabled = false;
    private static int countdownSeconds = 0;
    private static boolean focusLocked = false;
    private static boolean frontCamera = false;
    private static boolean mirrored = true;
    private static GPUFilterType filterType;
    private static GPUFilterType lastFilter;

    public static CameraSettings getInstance() {
        return instance;
    }

    public static void setMusicTitle(String title) {
        instance.musicName = title;
    }

    public static void setMusicPath(String path) {
        instance.musicPath = path;
    }

    public static void setMusicStartMs(int ms) {
        instance.musicStartMs = ms;
    }

    public static void setMusicEndMs(int ms) {
        instance.musicEndMs = ms;
    }

    public static BorderShapes.BorderShape getBorderShape() {
        return borderShape;
    }

    public static void setBorderShape(BorderShapes.BorderShape shape) {
        borderShape = shape;
    }

    /** Preview height over width. */
    public static float getAspectRatio() {
        return aspectRatio;
    }

    public static void setAspectRatio(float ratio) {
        aspectRatio = ratio;
    }

    public static float getAspectOffset() {
        return aspectOffset;
    }

    public static int getBorderIndex() {
        return borderIndex;
    }

    public static void setBorderIndex(int index) {
        borderIndex = index;
    }

    public static boolean isBeautyEnabled() {
        return beautyEnabled;
    }

    public static void setBeautyEnabled(boolean enabled) {
        beautyEnabled = enabled;
    }

    /** The vignette (special) filter over the picture. */
    public static boolean isFilterEnabled() {
        return filterEnabled;
    }

    public static void setFilterEnabled(boolean enabled) {
        filterEnabled = enabled;
    }

    /** 0 (off), 3, 5 or 7 seconds before a shot. */
    public static int getCountdownSeconds() {
        return countdownSeconds;
    }

    public static void setCountdownSeconds(int seconds) {
        countdownSeconds = seconds;
    }

    /** Focus locked: the camera focuses continuously and a tap shoots instead of focusing. */
    public static boolean isAutoFocusEnabled() {
        return focusLocked;
    }

    public static void setAutoFocusEnabled(boolean enabled) {
        focusLocked = enabled;
    }

    public static void setFocusLocked(boolean locked) {
        focusLocked = locked;
    }

    /** The front camera was the last one chosen, so the screen opens with it when there are two. */
    public static boolean isMultiCameraEnabled() {
        return frontCamera;
    }

    public static void setFrontCamera(boolean front) {
        frontCamera = front;
    }

    public static boolean isMirrored() {
        return mirrored;
    }

    public static GPUFilterType getFilterType() {
        return filterType;
    }

    public static void setFilterType(GPUFilterType type) {
        filterType = type;
    }

    public static GPUFilterType getLastFilter() {
        return lastFilter;
    }

    public static void setLastFilter(GPUFilterType type) {
        lastFilter = type;
    }
}
