// Stand-in for android-gif-drawable's InputSource (pl.droidsonroids.gif), whose native decoder does not
// load on this JVM: names where GifDecoder reads the GIF bytes from (a file or an asset).
package pl.droidsonroids.gif;

import android.content.res.AssetManager;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public abstract class InputSource {

    InputSource() {
    }

    abstract InputStream open() throws IOException;

    public static final class FileSource extends InputSource {
        private final String path;

        public FileSource(String fileName) {
            path = fileName;
        }

        @Override
        InputStream open() throws IOException {
            return new FileInputStream(path);
        }
    }

    public static final class AssetSource extends InputSource {
        private final AssetManager assetManager;
        private final String assetName;

        public AssetSource(AssetManager assetManager, String assetName) {
            this.assetManager = assetManager;
            this.assetName = assetName;
        }

        @Override
        InputStream open() throws IOException {
            return assetManager.open(assetName);
        }
    }
}
