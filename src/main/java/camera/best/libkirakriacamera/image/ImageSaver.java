/*
 * Encodes one configured bitmap and writes it to a file on a single background thread. Progress,
 * completion and failure go to a callback posted on the main thread. initialize creates the shared
 * instance and its executor; configure and setCallback set the fields; saveAsync queues the write;
 * release shuts everything down. The queued task reads bitmap, format, outputPath and callback
 * only when it runs, so a configure call made before a queued task starts changes what that task
 * writes.
 */
package camera.best.libkirakriacamera.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ImageSaver {

    private Context context;
    Bitmap bitmap;
    String outputPath;
    Bitmap.CompressFormat format;
    SaveCallback callback;

    /**
     * Stays null until initialize runs, and is null again after release, so getInstance returns
     * null at those times.
     */
    private static ImageSaver instance;
    private ExecutorService executor;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    public static ImageSaver getInstance()
    {
        return instance;
    }
    public static void initialize(Context context)
    {
        if(instance == null)
        {
            instance = new ImageSaver();
        }
        // On an existing instance createExecutor calls shutdown, which also clears context and
        // bitmap. configure therefore has to come after initialize.
        instance.createExecutor();
    }
    public static void release()
    {
        if(instance!=null)
        {
            instance.shutdown();
        }
        instance = null;
    }

    static public interface SaveCallback
    {
        public void onSaved(String path,Uri uri);
        public void onProgress(int percent);
        public void onError(Exception e);
    }
    public void saveAsync()
    {
        // Captured at submit time so the task still has a bitmap if shutdown nulls the field
        // before the task runs. A non-null field at run time takes precedence over it.
        final Bitmap submittedBitmap = bitmap;
        executor.submit(new Runnable() {
            @Override
            public void run() {
                FileOutputStream outputStream = null;
                ByteArrayOutputStream byteArrayOutputStream;
                try {
                    byteArrayOutputStream = new ByteArrayOutputStream();
                    Bitmap source = bitmap != null ? bitmap : submittedBitmap;
                    // The whole image is encoded at quality 100 into memory before any byte
                    // reaches the file.
                    source.compress(format, 100, byteArrayOutputStream);
                    byte[] byteArray = byteArrayOutputStream.toByteArray();
                    final int len = byteArray.length;
                    outputStream = new FileOutputStream(outputPath);
                    // The bytes are split into 100 equal chunks plus a remainder so progress can
                    // be posted per chunk. For example, 250 bytes give a step of 2: 200 bytes in
                    // the loop and a 50-byte tail. Below 100 bytes the step is 0, the loop writes
                    // nothing, and the tail carries every byte.
                    int step = len / 100;
                    int lastchunksize = 0;
                    if(step*100 < len)
                    {
                        lastchunksize = len - step*100;
                    }
                    for(int i=0;i<100;i++)
                    {
                        outputStream.write(byteArray,step*i,step);
                        Log.i("saveprogress","aaa  progress:"+i);
                        // A final copy of i is needed for the anonymous Runnable; the posted
                        // values run from 0 to 99.
                        final int id = i;
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if(callback!=null)
                                {
                                    callback.onProgress(id);
                                }
                            }
                        });
                    }
                    // Both branches post 100; they differ only in whether a tail is written first.
                    if(lastchunksize > 0)
                    {
                        outputStream.write(byteArray,step*100,lastchunksize);
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if(callback!=null)
                                {
                                    callback.onProgress(100);
                                }
                            }
                        });
                    }
                    else{
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if(callback!=null)
                                {
                                    callback.onProgress(100);
                                }
                            }
                        });
                    }
                    outputStream.close();
                    byteArrayOutputStream.close();

                    final Uri uri = Uri.fromFile(new File(outputPath));
                    // callback is checked here on the worker and read again when the post runs on
                    // the main thread.
                    if(callback!=null)
                    {
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                callback.onSaved(outputPath,uri);
                            }
                        });
                    }
                } catch (Exception e2) {
                    final Exception e = e2;
                    // Closes the stream best-effort; the partly written file is not removed here.
                    if (outputStream != null) {
                        try {
                            outputStream.close();
                        } catch (IOException e3) {

                        }
                    }
                    if(callback!=null)
                    {
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                callback.onError(e);
                            }
                        });
                    }
                }
            }
        });
    }
    /**
     * Executor shutdown lets tasks already submitted to the old executor finish; new saves go to
     * the fresh single-thread pool, which runs them in submit order.
     */
    public void createExecutor()
    {
        if(executor!=null)
        {
            shutdown();
        }
        executor = Executors.newFixedThreadPool(1);
    }
    public void configure(Context context,Bitmap bitmap,String outputPath,Bitmap.CompressFormat format)
    {
        this.bitmap = bitmap;
        this.context = context;
        this.outputPath = outputPath;
        this.format = format;
    }
    public void setCallback(SaveCallback callback)
    {
        this.callback = callback;
    }
    /**
     * Leaves callback, outputPath and format set; only context and bitmap are cleared.
     */
    public void shutdown()
    {
        if(executor!=null)
        {
            executor.shutdown();
        }
        this.context = null;
        this.bitmap = null;
    }
}
