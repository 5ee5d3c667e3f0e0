package org.ixvoro.audio.compose;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/** Names of AudioComposer's temporary files. */
public class FileNames {
    /** The MD5 of key as 32 hex digits, so any key gives a name that is safe in a path. */
    public static String hash(String key) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(key.getBytes("UTF-8"))) {
                sb.append(String.format("%02x", b & 0xFF));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException | java.io.UnsupportedEncodingException e) {
            return Integer.toHexString(key.hashCode());
        }
    }
}
