/*
 * Manages an on-disk cache directory for subclasses and shares helpers with them. The constructor
 * wipes the directory when a preference flag shows no cache has been set up yet. It then recreates
 * the directory and points configFile at the named file inside it. md5 turns strings such as URLs
 * into hex names, and deleteRecursive removes whole trees. EXECUTOR is one static queue, shared by
 * every subclass, whose tasks run one at a time on ThreadPools' executor.
 */
package org.ixvoro.slideshow.homeflow;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayDeque;
import java.util.concurrent.Executor;

import common.app.storage.AppStorage;
import org.ixvoro.slideshow.useless.IHomeFlow;

public abstract class FileCache implements IHomeFlow {

    public static final String DIR = AppStorage.getRootDir().getAbsolutePath() + "/.slidemaker/";
    public static final Executor EXECUTOR = new SerialExecutor();
    private String fileName;
    private File cacheDir;
    protected File configFile;

    public FileCache(Context context, File cacheDir, String fileName) {
        // Runs before mkdirs so the first-run wipe cannot remove the directory that is about to be
        // created.
        clearCacheOnFirstLoad(context, cacheDir);
        this.fileName = fileName;
        this.cacheDir = cacheDir;
        if (!cacheDir.exists()) {
            this.cacheDir.mkdirs();
        }
        configFile = new File(cacheDir, fileName);
    }

    private static String toHexString(byte[] bytes) {
        StringBuilder sb = new StringBuilder();

        for (int i = 0; i < bytes.length; i++) {
            // Masking with 255 turns a byte of -1 into "ff" rather than a sign-extended string,
            // and a lone digit such as "a" is padded to "0a", so each byte gives exactly two
            // characters.
            String s = Integer.toHexString(bytes[i] & 255);
            if (s.length() == 1) {
                sb.append('0');
            }

            sb.append(s);
        }

        return sb.toString();
    }

    // Wipes the cache directory once, the first time the app runs.
    private void clearCacheOnFirstLoad(Context context, File cacheDir) {
        // The preference name and key are fixed, so only the first FileCache built while the flag
        // is unset wipes its directory; later caches of any subclass find the flag already set and
        // leave their directories alone.
        SharedPreferences sharedPreferences = context.getSharedPreferences("sp_loaded", Context.MODE_PRIVATE);
        if (!sharedPreferences.getBoolean("key_loaded", false)) {
            deleteRecursive(cacheDir);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putBoolean("key_loaded", true);
            editor.commit();
        }
    }

    public static String md5(String input) {
        String result;
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(input.getBytes());
            result = toHexString(md.digest());
        } catch (NoSuchAlgorithmException e) {
            // The fallback is a decimal, possibly negative, hashCode string rather than hex.
            result = String.valueOf(input.hashCode());
        }
        return result;
    }

    protected void deleteRecursive(File fileOrDirectory) {
        if (!fileOrDirectory.exists()) {
            return;
        }
        if (fileOrDirectory.isFile()) {
            fileOrDirectory.delete();
            return;
        }
        // Children go first because File.delete fails on a non-empty directory.
        File[] files = fileOrDirectory.listFiles();
        if (files != null && files.length > 0) {
            for (int i = 0; i < files.length; i++) {
                deleteRecursive(files[i]);
            }
        }

        fileOrDirectory.delete();
    }

    // Runs submitted tasks one after another on the shared pool.
    private static class SerialExecutor implements Executor {

        final ArrayDeque<Runnable> tasks;
        /**
         * Null means the queue is idle, so the next execute must start the chain itself.
         */
        Runnable active;

        private SerialExecutor() {
            tasks = new ArrayDeque();
        }

        protected synchronized void scheduleNext() {
            if ((this.active = this.tasks.poll()) != null) {
                ThreadPools.getExecutor().execute(this.active);
            }

        }

        public synchronized void execute(final Runnable r) {
            this.tasks.offer(new Runnable() {
                public void run() {
                    try {
                        r.run();
                    } finally {
                        // In finally so a task that throws still passes control to the next queued
                        // task.
                        SerialExecutor.this.scheduleNext();
                    }

                }
            });
            if (this.active == null) {
                this.scheduleNext();
            }

        }
    }
}
