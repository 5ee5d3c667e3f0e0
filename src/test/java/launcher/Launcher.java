package launcher;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.hardware.Camera;
import android.opengl.GLSurfaceView;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.VideoView;

import javazoom.jl.decoder.Bitstream;
import javazoom.jl.decoder.Decoder;
import javazoom.jl.decoder.Header;
import javazoom.jl.decoder.JavaLayerException;
import javazoom.jl.decoder.SampleBuffer;

import org.ixvoro.mediautils.audiodeal.PcmExtractor;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;
import org.robolectric.internal.bytecode.Sandbox;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNativeBitmapFactory;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.lang.reflect.Field;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import mediastore.MediaStoreProvider;

/**
 * Starts the app with Robolectric as its host, as `am start` would, and plays a user's steps on it:
 * after each step it prints the front activity's views, dialog and toast, and at the end it draws the
 * screen into a PNG. Run by tools/start.sh; the options and steps are in README.md, "Start".
 */
@RunWith(Launcher.Runner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {Launcher.StreamingBitmapFactory.class, Launcher.OpenedCamera.class, Launcher.Scanner.class,
        Launcher.FileExtractor.class, Launcher.FileRetriever.class, Launcher.FileVideoView.class, Launcher.Binding.class,
        HostSurfaces.class, HostCodec.class, HostCodec.Egl.class, HostCodec.Presentation.class, HostMuxer.class,
        ClipPlayer.class,
        Egl10.class, Egl10.NativeLibrary.class})
public class Launcher {
    /** Carries the command line from main into Robolectric's sandbox. */
    private static final String ARGS = "launcher.args";
    private static final String SEPARATOR = "\u001f";
    /** A result step's extras: ":key=" or ":key:type=" starts each one. */
    private static final Pattern RESULT_EXTRA = Pattern.compile(":([\\w.]+(?::(?:string|int|long|bool|float))?)=");

    public static void main(String[] args) {
        System.setProperty(ARGS, String.join(SEPARATOR, args));
        Result result = new JUnitCore().run(Launcher.class);
        for (Failure failure : result.getFailures()) {
            if (failure.getException() instanceof IllegalArgumentException) {
                System.err.println("launcher: " + failure.getException().getMessage());
            } else {
                failure.getException().printStackTrace();
            }
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /**
     * Robolectric's runner, with the app's process named as a device names it: after its package. The
     * application's main-process set-up runs only where /proc/<pid>/cmdline names the package, and
     * Robolectric's pid (0) names no process; so before Robolectric creates the application, a helper
     * process whose command line is exactly the package name is started (it lives as long as this JVM:
     * `cat` reading a pipe that closes when the JVM ends) and the sandbox's Process.myPid() answers its pid.
     */
    public static class Runner extends RobolectricTestRunner {
        private static Process namedProcess;

        public Runner(Class<?> testClass) throws InitializationError {
            super(testClass);
        }

        /** The sandbox takes in EGL 1.0, so that its shadow (Egl10) answers. */
        @Override
        protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
            return Egl10.acquire(super.createClassLoaderConfig(method));
        }

        @Override
        protected void beforeTest(Sandbox sandbox, FrameworkMethod method, Method bootstrappedMethod) throws Throwable {
            long pid = nameProcess(manifestPackage());
            sandbox.bootstrappedClass(ShadowProcess.class).getMethod("setPid", int.class).invoke(null, (int) pid);
            super.beforeTest(sandbox, method, bootstrappedMethod);
        }

        /** The manifest's package, as the build wrote it for Robolectric. */
        private static String manifestPackage() throws IOException {
            Properties config = new Properties();
            try (InputStream in = Runner.class.getClassLoader().getResourceAsStream("com/android/tools/test_config.properties")) {
                if (in == null) {
                    throw new IOException("no com/android/tools/test_config.properties on the class path: build first");
                }
                config.load(in);
            }
            return config.getProperty("android_custom_package");
        }

        /** Starts the helper process once and returns its pid when its command line is the name. */
        private static synchronized long nameProcess(String name) throws Exception {
            if (namedProcess == null) {
                namedProcess = new ProcessBuilder("bash", "-c", "exec -a \"$0\" cat", name)
                        .redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
            }
            String expected = name + "\0";
            for (int i = 0; i < 200; i++) {
                byte[] cmdline = Files.readAllBytes(Paths.get("/proc/" + namedProcess.pid() + "/cmdline"));
                if (expected.equals(new String(cmdline, StandardCharsets.UTF_8))) {
                    System.out.println("== process " + name + " (pid " + namedProcess.pid() + ")");
                    return namedProcess.pid();
                }
                Thread.sleep(10);
            }
            throw new IllegalStateException("the helper process did not take the name " + name);
        }
    }

    /** An activity on the back stack and the request code it was started with (-1 for none). */
    private static final class Entry {
        final ActivityController<? extends Activity> controller;
        final int requestCode;

        Entry(ActivityController<? extends Activity> controller, int requestCode) {
            this.controller = controller;
            this.requestCode = requestCode;
        }
    }

    private final Deque<Entry> stack = new ArrayDeque<>();
    /** The host camera's preview size (--camera-frame), or null. */
    private int[] cameraFrame;
    /** GL surfaces whose renderer has been told of its surface, and the size it was told (null: off screen). */
    private final Map<GLSurfaceView, String> glStarted = new HashMap<>();
    private int toastsSeen;

    @Test
    public void run() throws Exception {
        String line = System.getProperty(ARGS, "");
        String[] args = line.isEmpty() ? new String[0] : line.split(SEPARATOR, -1);
        Context app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent();
        String activity = null;
        String png = "target/screen.png";
        List<String> steps = new ArrayList<>();
        // the device's media store: empty, or indexing the folder that --media names
        MediaStoreProvider media = Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        for (int i = 0; i < args.length; i++) {
            String option = args[i];
            if (!option.startsWith("--")) {
                steps.add(option);
                continue;
            }
            if (i + 1 == args.length) {
                throw new IllegalArgumentException(option + " needs a value");
            }
            String value = args[++i];
            switch (option) {
                case "--activity": activity = value; break;
                case "--action": intent.setAction(value); break;
                case "--data": intent.setData(Uri.parse(value)); break;
                case "--extra": putExtra(intent, value); break;
                case "--step": steps.add(value); break;
                case "--png": png = value; break;
                case "--qualifiers": RuntimeEnvironment.setQualifiers(value); break;
                case "--media": media.setFolder(new File(value)); break;
                case "--camera-frame": cameraFrame = setUpCamera(value); break;
                case "--grant": // permissions the user has granted: "all" the manifest asks for, or a comma list
                    shadowOf((android.app.Application) app).grantPermissions("all".equals(value)
                            ? app.getPackageManager().getPackageInfo(app.getPackageName(),
                                    android.content.pm.PackageManager.GET_PERMISSIONS).requestedPermissions
                            : value.split(","));
                    break;
                case "--materials":
                    System.setProperty("materials.host", materials.MaterialServer.start(new File(value)).getBaseUrl());
                    break;
                case "--remote-config": // the values Remote Config's stand-in fetches (key=value lines)
                    System.setProperty("remoteconfig.file", new File(value).getAbsolutePath());
                    break;
                default: throw new IllegalArgumentException("unknown option " + option);
            }
        }
        // the device's GL: OpenGL ES 2.0, which the GPUImage screens ask for before they start
        android.content.pm.ConfigurationInfo gles2 = new android.content.pm.ConfigurationInfo();
        gles2.reqGlEsVersion = 0x20000;
        shadowOf((android.app.ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setDeviceConfigurationInfo(gles2);
        // the device's display: a frame comes when the main looper's clock reaches it, not at once
        org.robolectric.shadows.ShadowChoreographer.setPaused(true);
        // the device's shared storage is mounted
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        // the device's player: Robolectric's shadow plays a file for as long as its header says, showing a clip's
        // frames on its Surface
        ShadowMediaPlayer.setMediaInfoProvider(source -> ClipPlayer.info(fileOf(source), durationOf(fileOf(source))));
        // the device's decoders: PCM (WAV and MP3 tracks are served as PCM) passes through; its H.264 codecs and AAC encoder
        PcmExtractor.addDecoder();
        HostCodec.install();
        if (activity == null) {
            Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            if (launch == null) {
                throw new IllegalArgumentException("the manifest names no LAUNCHER activity: give --activity");
            }
            activity = launch.getComponent().getClassName();
            if (intent.getAction() == null) {
                intent.setAction(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
            }
        }
        intent.setComponent(new ComponentName(app.getPackageName(), activity));
        System.out.println("== start " + activity);
        start(intent, -1);
        settle();
        print();
        for (int n = 0; n < steps.size(); n++) {
            System.out.println("== step " + (n + 1) + ": " + steps.get(n));
            step(steps.get(n));
            settle();
            print();
        }
        if (!stack.isEmpty()) {
            writePng(new File(png));
        }
    }

    private void step(String step) throws Exception {
        int colon = step.indexOf(':');
        String verb = colon < 0 ? step : step.substring(0, colon);
        String arg = colon < 0 ? "" : step.substring(colon + 1);
        switch (verb) {
            case "click": click(find(arg)); break;
            case "type": {
                int eq = arg.indexOf('=');
                if (eq < 0) {
                    throw new IllegalArgumentException("type needs ID=text: " + step);
                }
                TextView field = (TextView) find(arg.substring(0, eq));
                field.requestFocus();
                field.setText(arg.substring(eq + 1));
                break;
            }
            case "ime": { // the keyboard's action key: the field's IME action, or Done
                TextView field = (TextView) find(arg);
                int action = field.getImeOptions() & EditorInfo.IME_MASK_ACTION;
                field.onEditorAction(action == EditorInfo.IME_ACTION_UNSPECIFIED ? EditorInfo.IME_ACTION_DONE : action);
                break;
            }
            case "drag": { // drag:ID=x1,y1,x2,y2, fractions of the view's width and height
                int eq = arg.lastIndexOf('=');
                String[] at = eq < 0 ? new String[0] : arg.substring(eq + 1).split(",");
                if (at.length != 4) {
                    throw new IllegalArgumentException("drag needs ID=x1,y1,x2,y2: " + step);
                }
                finger(find(arg.substring(0, eq)), Float.parseFloat(at[0]), Float.parseFloat(at[1]),
                        Float.parseFloat(at[2]), Float.parseFloat(at[3]), 10);
                break;
            }
            case "touch": finger(find(arg), 0.5f, 0.5f, 0.5f, 0.5f, 0); break;
            case "back": {
                // the key goes to the dialog on top, else to the activity (its views, then onKeyUp/onBackPressed)
                Dialog dialog = dialog();
                for (int action : new int[]{KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
                    KeyEvent key = new KeyEvent(action, KeyEvent.KEYCODE_BACK);
                    if (dialog != null) {
                        dialog.dispatchKeyEvent(key);
                    } else {
                        front().dispatchKeyEvent(key);
                    }
                }
                break;
            }
            case "wait": {
                // real time for the background threads, the same time on the main looper's clock, a frame each turn
                long clock = System.currentTimeMillis();
                long end = clock + Long.parseLong(arg);
                long frame = clock;
                while (clock < end) {
                    // the camera's frames, 25 a second, while its screen is open
                    if (cameraFrame != null && !stack.isEmpty() && clock >= frame) {
                        feedCamera();
                        frame = System.currentTimeMillis() + 40;
                    }
                    runStartedServices();
                    Thread.sleep(Math.max(0, Math.min(20, end - System.currentTimeMillis())));
                    long now = Math.min(end, System.currentTimeMillis());
                    ShadowLooper.idleMainLooper(now - clock, TimeUnit.MILLISECONDS);
                    clock = now;
                    frame();
                }
                break;
            }
            case "next": {
                // started activities are kept in one queue, also when the starter has finished since
                ShadowActivity.IntentForResult started =
                        shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivityForResult();
                if (started == null) {
                    throw new IllegalArgumentException("the screen started no activity");
                }
                start(started.intent, started.requestCode);
                break;
            }
            case "result": {
                Matcher m = RESULT_EXTRA.matcher(arg);
                int end = m.find() ? m.start() : arg.length();
                String code = arg.substring(0, end);
                Intent data = new Intent();
                while (end < arg.length()) {
                    String key = m.group(1);
                    int valueStart = m.end();
                    end = m.find() ? m.start() : arg.length();
                    putExtra(data, key + "=" + arg.substring(valueStart, end));
                }
                int resultCode = code.equalsIgnoreCase("ok") ? Activity.RESULT_OK
                        : code.equalsIgnoreCase("canceled") ? Activity.RESULT_CANCELED : Integer.parseInt(code);
                // the newest request for a result that no activity of the build answers: an outside app's answer
                ShadowActivity.IntentForResult asked =
                        shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivityForResult();
                if (asked != null && outside(asked)) {
                    shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivityForResult();
                    answerOutside(asked.intent, resultCode, data);
                    break;
                }
                front().setResult(resultCode, data);
                front().finish();
                break;
            }
            case "allow": {
                // the user taps Allow in the dialog of the front activity's permission request (the
                // started system activity): granted, and the dialog's answer (each PERMISSION_GRANTED, 0)
                // goes back through Android's path, the activity's result for that request, which ends
                // the request and calls onRequestPermissionsResult with the request code it asked with
                ShadowActivity.IntentForResult asked =
                        shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivityForResult();
                if (asked == null || !android.content.pm.PackageManager.ACTION_REQUEST_PERMISSIONS.equals(asked.intent.getAction())) {
                    throw new IllegalArgumentException("the screen asks for no permission");
                }
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivityForResult();
                String[] names = asked.intent.getStringArrayExtra(android.content.pm.PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
                shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(names);
                shadowOf(front()).receiveResult(asked.intent, Activity.RESULT_OK, new Intent()
                        .putExtra(android.content.pm.PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                        .putExtra(android.content.pm.PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[names.length]));
                break;
            }
            default: throw new IllegalArgumentException("unknown step " + step);
        }
    }

    /** Starts the intent's activity over the front one, which pauses and then stops, as on a device. */
    private void start(Intent intent, int requestCode) throws Exception {
        ComponentName component = intent.getComponent();
        if (component == null) {
            component = intent.resolveActivity(RuntimeEnvironment.getApplication().getPackageManager());
        }
        if (component == null) {
            throw new IllegalArgumentException("no activity in the build answers " + intent);
        }
        Class<? extends Activity> type = Class.forName(component.getClassName()).asSubclass(Activity.class);
        Entry below = stack.peek();
        if (below != null) {
            below.controller.pause();
        }
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent);
        stack.push(new Entry(controller, requestCode));
        controller.setup();
        if (below != null) {
            below.controller.stop();
        }
    }

    /** Whether a request for a result goes to an app outside the build: no activity of the build handles it. */
    private static boolean outside(ShadowActivity.IntentForResult request) {
        return request.requestCode >= 0 && request.intent.getComponent() == null
                && request.intent.resolveActivity(RuntimeEnvironment.getApplication().getPackageManager()) == null;
    }

    /**
     * An outside app's answer (the gallery's, a file picker's, the camera app's) through the requester's
     * onActivityResult with its request code: data=FILE hands back FILE as the picked item (its media-store
     * content URI where the store lists it, else its file URI); a capture's app writes FILE to EXTRA_OUTPUT.
     */
    private void answerOutside(Intent request, int resultCode, Intent data) throws IOException {
        Context app = RuntimeEnvironment.getApplication();
        String path = data.getStringExtra("data");
        Uri output = request.getParcelableExtra(android.provider.MediaStore.EXTRA_OUTPUT);
        data.removeExtra("data");
        if (path != null && output != null) {
            try (java.io.OutputStream out = app.getContentResolver().openOutputStream(output)) {
                Files.copy(Paths.get(path), out);
            }
        } else if (path != null) {
            File file = new File(path).getAbsoluteFile();
            data.setData(Uri.fromFile(file));
            ContentValues row = MediaStoreProvider.describe(file);
            Uri listed = row == null ? null : mediastore.MediaScanner.find(app.getContentResolver(), file, row);
            if (listed != null) {
                data.setData(listed);
            }
        }
        shadowOf(front()).receiveResult(request, resultCode, data);
    }

    /** The length (ms) of a clip or track, as its header gives it; 0 for other files. */
    private static int durationOf(File file) {
        ContentValues row = MediaStoreProvider.describe(file);
        Long duration = row == null ? null : row.getAsLong("duration");
        return duration == null ? 0 : duration.intValue();
    }

    /** The device's metadata retriever answers, for a clip or track, what its header says. */
    private static void describeToRetriever(File file, DataSource source) {
        ContentValues row = MediaStoreProvider.describe(file);
        if (row == null || row.getAsLong("duration") == null) {
            return;
        }
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DURATION,
                row.getAsString("duration"));
        if (row.getAsString("width") != null) {
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH,
                    row.getAsString("width"));
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT,
                    row.getAsString("height"));
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION,
                    row.getAsString("orientation"));
        }
    }

    /** Robolectric's metadata retriever, answering for the file it is given what its header says, when asked. */
    @Implements(MediaMetadataRetriever.class)
    public static class FileRetriever extends ShadowMediaMetadataRetriever {
        /** The file given, for its frames. */
        private File file;

        @Implementation
        protected void setDataSource(String path) {
            file = new File(path);
            describeToRetriever(file, DataSource.toDataSource(path));
            super.setDataSource(path);
        }

        @Implementation
        protected void setDataSource(Context context, Uri uri) {
            if (uri.getPath() != null) {
                file = new File(uri.getPath());
                describeToRetriever(file, DataSource.toDataSource(context, uri));
            }
            super.setDataSource(context, uri);
        }

        /** A file descriptor (setDataSource(FileDescriptor) comes here too), as the file it is open on. */
        @Implementation
        protected void setDataSource(FileDescriptor fd, long offset, long length) {
            try {
                Field number = FileDescriptor.class.getDeclaredField("fd");
                number.setAccessible(true);
                file = Files.readSymbolicLink(Paths.get("/proc/self/fd/" + number.getInt(fd))).toFile();
            } catch (ReflectiveOperationException | IOException e) {
                throw new IllegalArgumentException(e);
            }
            describeToRetriever(file, DataSource.toDataSource(fd, offset, length));
            super.setDataSource(fd, offset, length);
        }

        /** A clip's frame at the time (its first for a negative time), decoded with jcodec; else what a test registered. */
        @Implementation
        protected Bitmap getFrameAtTime(long timeUs, int option) {
            Bitmap registered = super.getFrameAtTime(timeUs, option);
            if (registered != null || file == null || !file.getName().toLowerCase(java.util.Locale.ROOT).endsWith(".mp4")) {
                return registered;
            }
            try (org.jcodec.common.io.SeekableByteChannel in = org.jcodec.common.io.NIOUtils.readableChannel(file)) {
                org.jcodec.api.FrameGrab grab = org.jcodec.api.FrameGrab.createFrameGrab(in);
                grab.seekToSecondSloppy(Math.max(0, timeUs) / 1e6);
                org.jcodec.common.model.Picture frame = grab.getNativeFrame();
                if (frame == null) {
                    return null;
                }
                org.jcodec.common.model.Picture rgb = org.jcodec.common.model.Picture.create(frame.getWidth(),
                        frame.getHeight(), org.jcodec.common.model.ColorSpace.RGB);
                org.jcodec.scale.ColorUtil.getTransform(frame.getColor(), org.jcodec.common.model.ColorSpace.RGB)
                        .transform(frame, rgb);
                byte[] data = rgb.getPlaneData(0);
                int[] argb = new int[frame.getWidth() * frame.getHeight()];
                for (int i = 0; i < argb.length; i++) { // jcodec's samples are stored less 128
                    argb[i] = 0xff000000 | (data[3 * i] + 128) << 16 | (data[3 * i + 1] + 128) << 8 | (data[3 * i + 2] + 128);
                }
                return Bitmap.createBitmap(argb, frame.getWidth(), frame.getHeight(), Bitmap.Config.ARGB_8888);
            } catch (Exception e) {
                return null;
            }
        }
    }

    /** The tests' media scanner, which prints each file it is asked to scan, with its size and length. */
    @Implements(MediaScannerConnection.class)
    public static class Scanner extends mediastore.MediaScanner {
        @Implementation
        protected static void scanFile(Context context, String[] paths, String[] mimeTypes,
                                       MediaScannerConnection.OnScanCompletedListener callback) {
            for (String path : paths) {
                System.out.println("scan: " + path + " (" + new File(path).length() + " bytes, "
                        + durationOf(new File(path)) + " ms)");
            }
            mediastore.MediaScanner.scanFile(context, paths, mimeTypes, callback);
        }
    }

    /** Robolectric's VideoView, lasting as long as the file's header says. */
    @Implements(VideoView.class)
    public static class FileVideoView extends ShadowVideoView {
        @Implementation
        protected void setVideoPath(String path) {
            super.setVideoPath(path);
            setDuration(durationOf(new File(path)));
        }
    }

    /**
     * The host's MediaExtractor: the tests' PcmExtractor, holding the tracks of each file the app opens, read
     * from the file then: a WAV's samples, an MP3's decoded by jlayer (both audio/raw, which the host's PCM
     * decoder passes through), an MP4 clip's H.264 and sound tracks (ClipTracks: the video samples with
     * their times and sync flags, the sound as PCM).
     */
    @Implements(MediaExtractor.class)
    public static class FileExtractor extends PcmExtractor {
        /** The selected track's video samples (null for a PCM track) and the cursor on them. */
        private ClipTracks.Video video;
        private int sample;
        private String path;

        @Implementation
        protected void setDataSource(String path) throws IOException {
            this.path = path;
            File file = new File(path);
            String name = file.getName().toLowerCase(java.util.Locale.ROOT);
            ContentValues row = MediaStoreProvider.describe(file);
            if (row != null && row.getAsLong("duration") != null) {
                TRACKS.remove(path);
                if (name.endsWith(".wav")) {
                    ByteBuffer wav = ByteBuffer.wrap(Files.readAllBytes(file.toPath())).order(ByteOrder.LITTLE_ENDIAN);
                    int channels = 0, rate = 0;
                    for (int pos = 12; pos + 8 <= wav.limit(); pos += 8 + wav.getInt(pos + 4) + (wav.getInt(pos + 4) & 1)) {
                        String chunk = new String(wav.array(), pos, 4, StandardCharsets.ISO_8859_1);
                        if (chunk.equals("fmt ")) {
                            channels = wav.getShort(pos + 10);
                            rate = wav.getInt(pos + 12);
                        } else if (chunk.equals("data")) {
                            byte[] pcm = java.util.Arrays.copyOfRange(wav.array(), pos + 8,
                                    Math.min(wav.limit(), pos + 8 + wav.getInt(pos + 4)));
                            addTrack(path, MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_RAW, rate, channels), pcm);
                            break;
                        }
                    }
                } else if (name.endsWith(".mp3")) {
                    java.io.ByteArrayOutputStream pcm = new java.io.ByteArrayOutputStream();
                    Decoder decoder = new Decoder();
                    try (InputStream in = new java.io.BufferedInputStream(new java.io.FileInputStream(file))) {
                        Bitstream bitstream = new Bitstream(in);
                        for (Header h; (h = bitstream.readFrame()) != null; bitstream.closeFrame()) {
                            SampleBuffer out = (SampleBuffer) decoder.decodeFrame(h, bitstream);
                            for (int i = 0; i < out.getBufferLength(); i++) {
                                pcm.write(out.getBuffer()[i]);
                                pcm.write(out.getBuffer()[i] >> 8);
                            }
                        }
                    } catch (JavaLayerException e) {
                        throw new IOException(e);
                    }
                    addTrack(path, MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_RAW,
                            decoder.getOutputFrequency(), decoder.getOutputChannels()), pcm.toByteArray());
                } else if (row.getAsString("width") != null) {
                    TRACKS.put(path, ClipTracks.read(file, row.getAsInteger("orientation")));
                }
            }
            super.setDataSource(path);
        }

        @Implementation
        protected void selectTrack(int index) {
            Object[] track = TRACKS.get(path).get(index);
            video = track.length > 2 ? (ClipTracks.Video) track[2] : null;
            sample = 0;
            super.selectTrack(index);
        }

        @Implementation
        protected int readSampleData(ByteBuffer buffer, int offset) {
            return video != null ? video.read(sample, buffer, offset) : super.readSampleData(buffer, offset);
        }

        @Implementation
        protected long getSampleTime() {
            return video != null ? video.timeUs(sample) : super.getSampleTime();
        }

        @Implementation
        protected int getSampleFlags() {
            return video != null ? video.flags(sample) : MediaExtractor.SAMPLE_FLAG_SYNC;
        }

        @Implementation
        protected boolean advance() {
            return video != null ? ++sample < video.samples.size() : super.advance();
        }

        @Implementation
        protected void seekTo(long timeUs, int mode) {
            if (video != null) {
                sample = video.seek(timeUs, mode);
            } else {
                super.seekTo(timeUs, mode);
            }
        }
    }

    /**
     * Robolectric's native isSeekable uses the JNIEnv of the thread that loaded the native runtime, which
     * aborts the process when Glide decodes a file descriptor (a clip's thumbnail) on its own thread: such
     * a descriptor is decoded as a stream instead.
     */
    @Implements(value = BitmapFactory.class, callNativeMethodsByDefault = true)
    public static class StreamingBitmapFactory extends ShadowNativeBitmapFactory {
        @Implementation
        protected static boolean nativeIsSeekable(FileDescriptor descriptor) {
            return false;
        }
    }

    /** Robolectric's camera, remembering the camera that was opened last. */
    @Implements(Camera.class)
    public static class OpenedCamera extends ShadowCamera {
        static Camera last;

        @Implementation
        protected static Camera open(int id) {
            last = ShadowCamera.open(id);
            return last;
        }
    }

    /**
     * --camera-frame WxH: the host's back camera (turned 90 degrees, as phones mount it) gives WxH
     * previews and pictures and has the usual focus modes.
     */
    private static int[] setUpCamera(String size) {
        String[] wh = size.split("x");
        int[] frame = {Integer.parseInt(wh[0]), Integer.parseInt(wh[1])};
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        info.orientation = 90;
        ShadowCamera.addCameraInfo(0, info);
        Camera camera = Camera.open(0);
        Camera.Parameters parameters = camera.getParameters();
        shadowOf(parameters).setSupportedFocusModes(Camera.Parameters.FOCUS_MODE_AUTO,
                Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
        parameters.set("preview-size-values", size);
        parameters.set("picture-size-values", size);
        camera.release();
        return frame;
    }

    /**
     * At each wait with --camera-frame: the open camera hands its preview callback a generated NV21
     * frame (dark grey with three bright squares).
     */
    private void feedCamera() {
        Camera camera = OpenedCamera.last;
        if (camera != null && !shadowOf(camera).isReleased()) {
            int w = cameraFrame[0];
            int h = cameraFrame[1];
            byte[] nv21 = new byte[w * h * 3 / 2];
            java.util.Arrays.fill(nv21, 0, w * h, (byte) 40);
            java.util.Arrays.fill(nv21, w * h, nv21.length, (byte) 128);
            for (int k = 1; k <= 3; k++) {
                int cx = w * k / 4;
                int cy = h * k / 4;
                for (int y = Math.max(0, cy - h / 40); y <= Math.min(h - 1, cy + h / 40); y++) {
                    for (int x = Math.max(0, cx - w / 40); x <= Math.min(w - 1, cx + w / 40); x++) {
                        nv21[y * w + x] = (byte) 250;
                    }
                }
            }
            shadowOf(camera).invokePreviewCallback(nv21);
        }
    }

    /**
     * Each GL surface on screen draws once on the main thread, as the GL thread would on a device (here
     * GL draws nothing); a new surface is created first, and one of a new size, or back on screen (a surface
     * off screen is destroyed, its GL context kept), is told its size.
     */
    private void drawGl() {
        List<View> views = new ArrayList<>();
        collect(front().getWindow().getDecorView(), views);
        glStarted.replaceAll((view, size) -> views.contains(view) ? size : null);
        for (View view : views) {
            if (!(view instanceof GLSurfaceView)) {
                continue;
            }
            try {
                Field field = GLSurfaceView.class.getDeclaredField("mRenderer");
                field.setAccessible(true);
                GLSurfaceView.Renderer renderer = (GLSurfaceView.Renderer) field.get(view);
                if (renderer == null) {
                    continue;
                }
                String size = view.getWidth() + "x" + view.getHeight();
                if (!glStarted.containsKey(view)) {
                    renderer.onSurfaceCreated(null, null);
                }
                if (!size.equals(glStarted.put((GLSurfaceView) view, size))) {
                    renderer.onSurfaceChanged(null, view.getWidth(), view.getHeight());
                }
                renderer.onDrawFrame(null);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** The file behind a player's data source (a path or a file URI). */
    private static File fileOf(DataSource source) {
        try {
            Field field = DataSource.class.getDeclaredField("dataSource");
            field.setAccessible(true);
            String path = (String) field.get(source);
            return new File(path.startsWith("file://") ? Uri.parse(path).getPath() : path);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The services that the host started (not IntentServices, which end with their work). */
    private final List<Service> running = new ArrayList<>();

    /** The host's part for started services: an IntentService's work, or another service's start command. */
    private void runStartedServices() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Intent started;
        while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            ComponentName component = componentOf(started);
            if (component == null) {
                System.out.println("no service answers " + started);
                continue;
            }
            Class<? extends Service> type = Class.forName(component.getClassName()).asSubclass(Service.class);
            System.out.println("service " + type.getName());
            if (IntentService.class.isAssignableFrom(type)) {
                Robolectric.buildIntentService(type.asSubclass(IntentService.class), started).create().handleIntent();
            } else if (BOUND.containsKey(component)) { // a bound service takes the start command itself
                BOUND.get(component).onStartCommand(started, 0, 1);
                running.add(BOUND.get(component));
            } else {
                running.add(Robolectric.buildService(type, started).create().startCommand(0, 1).get());
            }
        }
        // as the device lists them: the services started and not stopped
        List<ActivityManager.RunningServiceInfo> infos = new ArrayList<>();
        for (Service service : running) {
            if (!shadowOf(service).isStoppedBySelf()) {
                ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
                info.service = new ComponentName(app, service.getClass());
                infos.add(info);
            }
        }
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(infos);
    }

    /** The service that answers an intent, or null. */
    private static ComponentName componentOf(Intent intent) {
        if (intent.getComponent() != null) {
            return intent.getComponent();
        }
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveService(intent, 0);
        return info == null ? null : new ComponentName(info.serviceInfo.packageName, info.serviceInfo.name);
    }

    /** The services that have been bound, by component. */
    private static final Map<ComponentName, Service> BOUND = new HashMap<>();

    /**
     * The host's bind (not a start): on the main thread the service is created, once, and its binder handed to
     * the connection; a later start command goes to the same service.
     */
    @Implements(className = ShadowContextImpl.CLASS_NAME)
    public static class Binding extends ShadowContextImpl {
        @Implementation
        protected boolean bindService(Intent intent, ServiceConnection connection, int flags) {
            ComponentName component = componentOf(intent);
            if (component == null) {
                return false;
            }
            new android.os.Handler(android.os.Looper.getMainLooper()).post(() -> {
                Service service = BOUND.get(component);
                if (service == null) {
                    try {
                        service = Robolectric.buildService(Class.forName(component.getClassName()).asSubclass(Service.class),
                                intent).create().get();
                    } catch (ClassNotFoundException e) {
                        throw new IllegalStateException(e);
                    }
                    BOUND.put(component, service);
                }
                connection.onServiceConnected(component, service.onBind(intent));
            });
            return true;
        }
    }

    /**
     * A finger on the view, through its window: down at (x1, y1), moves toward (x2, y2) in the given steps,
     * up there; the points are fractions of the view's width and height.
     */
    private static void finger(View view, float x1, float y1, float x2, float y2, int moves) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        long down = android.os.SystemClock.uptimeMillis();
        for (int i = 0; i <= moves + 1; i++) {
            float f = Math.min(1f, i / (float) Math.max(1, moves));
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i > moves ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            MotionEvent event = MotionEvent.obtain(down, down + 16L * i, action,
                    at[0] + view.getWidth() * (x1 + (x2 - x1) * (i == 0 ? 0 : f)),
                    at[1] + view.getHeight() * (y1 + (y2 - y1) * (i == 0 ? 0 : f)), 0);
            view.getRootView().dispatchTouchEvent(event);
            event.recycle();
        }
    }

    /**
     * Runs what the main looper holds now, and takes finished activities off the stack; a finished front
     * activity hands its result to the one below if that one asked for it.
     */
    private void settle() throws InterruptedException {
        ShadowLooper.idleMainLooper();
        frames();
        for (Entry entry : new ArrayList<>(stack)) {
            if (!entry.controller.get().isFinishing()) {
                continue;
            }
            boolean wasFront = entry == stack.peek();
            stack.remove(entry);
            ShadowActivity finished = shadowOf(entry.controller.get());
            System.out.println("finished " + entry.controller.get().getClass().getName()
                    + " (result " + finished.getResultCode() + describe(finished.getResultIntent()) + ")");
            if (!wasFront) {
                entry.controller.destroy();
                continue;
            }
            entry.controller.pause().stop().destroy();
            Entry back = stack.peek();
            if (back != null) {
                back.controller.restart();
                if (entry.requestCode >= 0) {
                    shadowOf(back.controller.get()).callOnActivityResult(
                            entry.requestCode, finished.getResultCode(), finished.getResultIntent());
                }
                back.controller.resume();
            }
            ShadowLooper.idleMainLooper();
        }
    }

    private Activity front() {
        if (stack.isEmpty()) {
            throw new IllegalArgumentException("no activity is left");
        }
        return stack.peek().controller.get();
    }

    private static Dialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /** The views on screen: an open menu's first, then the dialog's. */
    private List<View> visibleViews() {
        List<View> views = new ArrayList<>();
        for (View window : android.view.WindowManagerGlobal.getInstance().getWindowViews()) {
            if (window.getClass().getName().startsWith("android.widget.PopupWindow")) { // a menu open on top
                collect(window, views);
            }
        }
        Dialog dialog = dialog();
        if (dialog != null) {
            collect(dialog.getWindow().getDecorView(), views);
        }
        collect(front().getWindow().getDecorView(), views);
        return views;
    }

    /**
     * One frame of the windows on screen, for what moves in a device's draw pass: each view's computeScroll
     * (where a ViewPager's smooth scroll moves on), then the main looper runs what is due (the frame
     * callbacks once the clock has reached the frame), and the GL surfaces draw. Returns whether a view's
     * scroll moved or a list's item animation goes on.
     */
    private boolean frame() {
        if (stack.isEmpty()) {
            return false;
        }
        boolean moved = false;
        for (View view : visibleViews()) {
            int x = view.getScrollX();
            int y = view.getScrollY();
            view.computeScroll();
            moved |= x != view.getScrollX() || y != view.getScrollY()
                    || view instanceof androidx.recyclerview.widget.RecyclerView && ((androidx.recyclerview.widget.RecyclerView) view).isAnimating();
        }
        ShadowLooper.idleMainLooper();
        drawGl();
        return moved;
    }

    /**
     * The frames after a step, 16 ms of real time and of the clock each, while a scroll or a list's item animation
     * goes on (until three frames in a row move nothing), at most 40 (600 ms of frames: a ViewPager's longest settle).
     */
    private void frames() throws InterruptedException {
        for (int i = 0, still = 0; i < 40 && still < 3; i++) {
            Thread.sleep(16);
            ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS);
            still = frame() ? 0 : still + 1;
        }
    }

    private static void collect(View view, List<View> views) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        views.add(view);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), views);
            }
        }
    }

    /**
     * The view whose id name, or else whose text, hint or description, is spec; spec#N is the N-th such
     * view, spec/K the K-th child on screen of that view (an item of a list or grid).
     */
    private View find(String spec) {
        Matcher item = Pattern.compile("(.*)/(\\d+)").matcher(spec);
        if (item.matches()) {
            View parent = find(item.group(1));
            int k = Integer.parseInt(item.group(2));
            if (!(parent instanceof ViewGroup) || k < 1 || k > ((ViewGroup) parent).getChildCount()) {
                throw new IllegalArgumentException("\"" + item.group(1) + "\" has no child " + k);
            }
            return ((ViewGroup) parent).getChildAt(k - 1);
        }
        int nth = 1;
        Matcher m = Pattern.compile("(.*)#(\\d+)").matcher(spec);
        if (m.matches()) {
            spec = m.group(1);
            nth = Integer.parseInt(m.group(2));
        }
        List<View> views = visibleViews();
        for (boolean byId : new boolean[]{true, false}) {
            int seen = 0;
            for (View view : views) {
                boolean match = byId ? spec.equals(idName(view)) : texts(view).contains(spec);
                if (match && ++seen == nth) {
                    return view;
                }
            }
        }
        throw new IllegalArgumentException("no view on screen with id or text \"" + spec + "\"" + (nth > 1 ? " #" + nth : ""));
    }

    /** Clicks the view, or the nearest ancestor that takes clicks, or the list item it is in. */
    private static void click(View view) {
        for (View v = view; v != null; ) {
            ViewParent parent = v.getParent();
            if (v.isClickable() || v.hasOnClickListeners()) {
                if (!v.isEnabled()) {
                    System.out.println("(the view is disabled: nothing happens)");
                    return;
                }
                v.performClick();
                return;
            }
            if (parent instanceof androidx.recyclerview.widget.RecyclerView) {
                // an item that takes no clicks: a finger's tap on it, for the list's touch listeners
                View list = (View) parent;
                float x = v.getLeft() + v.getWidth() / 2f, y = v.getTop() + v.getHeight() / 2f;
                long now = android.os.SystemClock.uptimeMillis();
                list.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
                list.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now + 50, android.view.MotionEvent.ACTION_UP, x, y, 0));
                return;
            }
            if (parent instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) parent;
                int position = list.getPositionForView(v);
                list.performItemClick(v, position, list.getItemIdAtPosition(position));
                return;
            }
            v = parent instanceof View ? (View) parent : null;
        }
        view.performClick();
    }

    private static String idName(View view) {
        if (view.getId() == View.NO_ID) {
            return null;
        }
        try {
            Resources res = view.getResources();
            String name = res.getResourceEntryName(view.getId());
            return "android".equals(res.getResourcePackageName(view.getId())) ? "android:" + name : name;
        } catch (Resources.NotFoundException e) {
            return null;
        }
    }

    private static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            if (text.getText() != null && text.getText().length() > 0) {
                texts.add(text.getText().toString());
            }
            if (text.getHint() != null && text.getHint().length() > 0) {
                texts.add(text.getHint().toString());
            }
        }
        if (view.getContentDescription() != null && view.getContentDescription().length() > 0) {
            texts.add(view.getContentDescription().toString());
        }
        return texts;
    }

    /** Prints the front activity, its views with an id or a text, the dialog, a new toast and a started activity or permission request. */
    private void print() {
        Dialog dialog = dialog();
        System.out.println(stack.isEmpty() ? "(no activity is left)" : "activity: " + front().getClass().getName());
        for (View view : stack.isEmpty() ? new ArrayList<View>() : visibleViews()) {
            String id = idName(view);
            List<String> texts = texts(view);
            if (id == null && texts.isEmpty()) {
                continue;
            }
            StringBuilder line = new StringBuilder("  ");
            if (dialog != null && view.getRootView() == dialog.getWindow().getDecorView()) {
                line.append("[dialog] ");
            }
            line.append(view.getClass().getSimpleName());
            if (id != null) {
                line.append(" #").append(id);
            }
            for (String text : texts) {
                line.append(" \"").append(text.replace("\n", "\\n")).append('"');
            }
            System.out.println(line);
        }
        if (ShadowToast.shownToastCount() > toastsSeen) {
            toastsSeen = ShadowToast.shownToastCount();
            System.out.println("toast: \"" + ShadowToast.getTextOfLatestToast() + "\"");
        }
        ShadowActivity.IntentForResult started =
                shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivityForResult();
        if (started != null && android.content.pm.PackageManager.ACTION_REQUEST_PERMISSIONS.equals(started.intent.getAction())) {
            System.out.println("permission request: " + String.join(", ", started.intent.getStringArrayExtra(
                    android.content.pm.PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)) + " (step allow answers it)");
        } else if (started != null) {
            System.out.println("started:" + describe(started.intent)
                    + (started.requestCode >= 0 ? " for request " + started.requestCode : "")
                    + (outside(started) ? " (an app outside the build: step result answers it)" : " (step next opens it)"));
        }
    }

    private static String describe(Intent intent) {
        if (intent == null) {
            return "";
        }
        StringBuilder text = new StringBuilder(" ");
        text.append(intent.getComponent() != null ? intent.getComponent().getClassName()
                : intent.getAction() != null ? intent.getAction() : "intent");
        if (intent.getData() != null) {
            text.append(" data=").append(intent.getData());
        }
        if (intent.getExtras() != null) {
            for (String key : intent.getExtras().keySet()) {
                text.append(' ').append(key).append('=').append(intent.getExtras().get(key));
            }
        }
        return text.toString();
    }

    /** Puts key=value (a string) or key:TYPE=value, TYPE being string, int, long, bool or float. */
    private static void putExtra(Intent intent, String spec) {
        int eq = spec.indexOf('=');
        if (eq < 0) {
            throw new IllegalArgumentException("an extra is key=value or key:type=value: " + spec);
        }
        String key = spec.substring(0, eq);
        String value = spec.substring(eq + 1);
        String type = "string";
        int colon = key.indexOf(':');
        if (colon >= 0) {
            type = key.substring(colon + 1);
            key = key.substring(0, colon);
        }
        switch (type) {
            case "string": intent.putExtra(key, value); break;
            case "int": intent.putExtra(key, Integer.parseInt(value)); break;
            case "long": intent.putExtra(key, Long.parseLong(value)); break;
            case "bool": intent.putExtra(key, Boolean.parseBoolean(value)); break;
            case "float": intent.putExtra(key, Float.parseFloat(value)); break;
            default: throw new IllegalArgumentException("unknown extra type " + type);
        }
    }

    /** Draws the front window, and a dialog over it, into a PNG. */
    private void writePng(File file) throws Exception {
        View decor = front().getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        decor.draw(canvas);
        Dialog dialog = dialog();
        if (dialog != null) {
            View window = dialog.getWindow().getDecorView();
            canvas.drawColor(0x99000000);
            canvas.translate((decor.getWidth() - window.getWidth()) / 2f, (decor.getHeight() - window.getHeight()) / 2f);
            window.draw(canvas);
        }
        File dir = file.getAbsoluteFile().getParentFile();
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen: " + file.getAbsolutePath());
    }
}
