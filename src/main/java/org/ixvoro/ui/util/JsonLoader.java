/*
 * Reads text from an asset or a file path and parses it into a given class with Gson, returning
 * null when the input is missing or parsing fails.
 */
package org.ixvoro.ui.util;

import android.content.Context;
import android.content.res.AssetManager;
import android.text.TextUtils;

import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

public class JsonLoader {
    public static String readAssetText(String fileName, Context ctx) {
        StringBuilder sb = new StringBuilder();
        try {
            AssetManager am = ctx.getAssets();
            try (BufferedReader bf = new BufferedReader(new InputStreamReader(
                    am.open(fileName)))) {
                String line;
                // Lines are joined without their line breaks; on a read error the text gathered so
                // far, possibly empty, is returned.
                while ((line = bf.readLine()) != null) {
                    sb.append(line);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return sb.toString();
    }

    private static String readFileText(String fileName, Context ctx) {
        StringBuilder sb = new StringBuilder();
        try {
            AssetManager assetManager = ctx.getAssets();

            try (BufferedReader bf = new BufferedReader(new InputStreamReader(
                    new FileInputStream(new File(fileName))))) {
                String line;
                while ((line = bf.readLine()) != null) {
                    sb.append(line);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return sb.toString();
    }

    public static <T> T loadJson(Context ctx, String path, boolean assets, Class<T> clazz) {
        // Null is returned for an empty path or a missing context, and also when the text is
        // empty, for instance when the asset could not be opened and the reader returned an empty
        // string.
        if (TextUtils.isEmpty(path) || ctx == null) return null;

        T t = null;
        try {
            Gson gson = new Gson();
            String json = null;
            if (assets) {
                json = readAssetText(path, ctx);
            } else {
                json = readFileText(path, ctx);
            }
            if (!TextUtils.isEmpty(json))
                t = gson.fromJson(json, clazz);
        } catch (Exception e) {
            e.printStackTrace();
        } catch (Throwable t1) {
            t1.printStackTrace();
        }
        return t;
    }
}
