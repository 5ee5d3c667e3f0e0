/*
 * Builds a complete WAV file in one little-endian buffer, a 44-byte RIFF header followed by a
 * 16-bit mono sine tone at 8000 samples per second, and writes it to dir/name.
 */
package mediastore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/** Test sound: a WAV file (8 kHz, mono, 16 bit) holding a tone of the given length. */
public final class Wav {

    private Wav() {
    }

    public static File write(File dir, String name, int seconds) throws IOException {
        int samples = 8000 * seconds;
        ByteBuffer b = ByteBuffer.allocate(44 + samples * 2).order(ByteOrder.LITTLE_ENDIAN);
        // Header values: PCM format 1, one channel, 8000 Hz, a byte rate of 16000 (8000 samples ×
        // 2 bytes) and a block align of 2. The RIFF size is the whole file minus 8, so 1 s gives
        // 36 + 16000.
        b.put("RIFF".getBytes()).putInt(36 + samples * 2).put("WAVEfmt ".getBytes()).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(8000).putInt(16000).putShort((short) 2)
                .putShort((short) 16).put("data".getBytes()).putInt(samples * 2);
        for (int i = 0; i < samples; i++) {
            // An amplitude of 8000 stays inside the 16-bit range.
            b.putShort((short) (8000 * Math.sin(i * 0.05)));
        }
        dir.mkdirs();
        File file = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(b.array());
        }
        return file;
    }
}
