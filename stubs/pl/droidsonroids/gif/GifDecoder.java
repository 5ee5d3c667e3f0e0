// Stand-in for android-gif-drawable's GifDecoder (pl.droidsonroids.gif), whose native decoder does not
// load on this JVM: reads the frames with javax.imageio and composites them into Bitmaps on request.
package pl.droidsonroids.gif;

import android.graphics.Bitmap;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.stream.ImageInputStream;

/**
 * Reads the whole GIF from the InputSource into memory, then decodes every frame up front with the
 * javax.imageio GIF reader, keeping each frame's ARGB pixels, offset, delay and disposal method;
 * corrupt input comes out of the constructor as an IOException. The logical screen size comes from
 * the stream metadata and is widened to fit any frame that overflows it. seekToFrame and
 * seekToTime fill a Bitmap through composite, which draws forward from the last frame drawn.
 * Before each frame it applies the previous frame's disposal, and it saves the canvas ahead of any
 * restore-to-previous frame; a backward seek restarts from a blank canvas. After recycle, seeks
 * and getFrameDuration throw IllegalStateException, while getNumberOfFrames returns 0.
 */
public class GifDecoder {
    private static final int DISPOSE_NONE = 0;
    private static final int DISPOSE_BACKGROUND = 1;
    private static final int DISPOSE_PREVIOUS = 2;

    private int width;
    private int height;
    private Frame[] frames;
    private int duration;

    // Composited canvas (ARGB, width * height) after drawing frame `drawnIndex`.
    private int[] canvas;
    private int[] savedCanvas;
    private int drawnIndex = -1;

    private static final class Frame {
        int left;
        int top;
        int width;
        int height;
        int[] pixels;
        int delayMs;
        int disposal;
    }

    public GifDecoder(InputSource inputSource) throws IOException {
        byte[] data;
        InputStream in = inputSource.open();
        try {
            data = readAll(in);
        } finally {
            in.close();
        }
        try {
            decode(data);
        } catch (RuntimeException e) {
            // ImageIO's GIF reader throws unchecked exceptions on some corrupt files.
            throw new IOException("Cannot decode GIF", e);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    private void decode(byte[] data) throws IOException {
        Iterator<ImageReader> readers = ImageIO.getImageReadersByFormatName("gif");
        if (!readers.hasNext()) {
            throw new IOException("No GIF reader in javax.imageio");
        }
        ImageReader reader = readers.next();
        ImageInputStream stream = ImageIO.createImageInputStream(new ByteArrayInputStream(data));
        try {
            reader.setInput(stream, false, false);
            int count = reader.getNumImages(true);
            if (count <= 0) {
                throw new IOException("GIF has no frames");
            }
            IIOMetadata streamMetadata = reader.getStreamMetadata();
            Node screen = streamMetadata == null ? null
                    : child(streamMetadata.getAsTree("javax_imageio_gif_stream_1.0"), "LogicalScreenDescriptor");
            width = intAttr(screen, "logicalScreenWidth", 0);
            height = intAttr(screen, "logicalScreenHeight", 0);

            frames = new Frame[count];
            duration = 0;
            for (int i = 0; i < count; i++) {
                BufferedImage image = reader.read(i);
                IIOMetadata metadata = reader.getImageMetadata(i);
                Node root = metadata.getAsTree("javax_imageio_gif_image_1.0");
                Node descriptor = child(root, "ImageDescriptor");
                Node control = child(root, "GraphicControlExtension");

                Frame frame = new Frame();
                frame.left = intAttr(descriptor, "imageLeftPosition", 0);
                frame.top = intAttr(descriptor, "imageTopPosition", 0);
                frame.width = image.getWidth();
                frame.height = image.getHeight();
                frame.pixels = image.getRGB(0, 0, frame.width, frame.height, null, 0, frame.width);
                // delayTime is in 1/100 s; a zero delay counts as 100 ms, as browsers show it,
                // so the total duration is never 0.
                int delay = intAttr(control, "delayTime", 0) * 10;
                frame.delayMs = delay > 0 ? delay : 100;
                String disposal = strAttr(control, "disposalMethod");
                if ("restoreToBackgroundColor".equals(disposal)) {
                    frame.disposal = DISPOSE_BACKGROUND;
                } else if ("restoreToPrevious".equals(disposal)) {
                    frame.disposal = DISPOSE_PREVIOUS;
                } else {
                    frame.disposal = DISPOSE_NONE;
                }
                frames[i] = frame;
                duration += frame.delayMs;
                // A logical screen smaller than a frame (or missing) grows to hold it.
                width = Math.max(width, frame.left + frame.width);
                height = Math.max(height, frame.top + frame.height);
            }
        } finally {
            reader.dispose();
            stream.close();
        }
    }

    private static Node child(Node parent, String name) {
        if (parent == null) {
            return null;
        }
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (name.equals(n.getNodeName())) {
                return n;
            }
        }
        return null;
    }

    private static String strAttr(Node node, String name) {
        if (node == null) {
            return null;
        }
        NamedNodeMap attrs = node.getAttributes();
        Node attr = attrs == null ? null : attrs.getNamedItem(name);
        return attr == null ? null : attr.getNodeValue();
    }

    private static int intAttr(Node node, String name, int fallback) {
        String value = strAttr(node, name);
        if (value == null) {
            return fallback;
        }
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    // Brings `canvas` to the picture shown while frame `index` is displayed, drawing forward from
    // the last composited frame, or from a blank canvas when going back.
    private int[] composite(int index) {
        if (canvas == null || index < drawnIndex) {
            canvas = new int[width * height];
            savedCanvas = null;
            drawnIndex = -1;
        }
        while (drawnIndex < index) {
            if (drawnIndex >= 0) {
                Frame last = frames[drawnIndex];
                if (last.disposal == DISPOSE_BACKGROUND) {
                    clearRect(last);
                } else if (last.disposal == DISPOSE_PREVIOUS && savedCanvas != null) {
                    System.arraycopy(savedCanvas, 0, canvas, 0, canvas.length);
                }
            }
            Frame next = frames[drawnIndex + 1];
            if (next.disposal == DISPOSE_PREVIOUS) {
                if (savedCanvas == null) {
                    savedCanvas = new int[canvas.length];
                }
                System.arraycopy(canvas, 0, savedCanvas, 0, canvas.length);
            }
            draw(next);
            drawnIndex++;
        }
        return canvas;
    }

    private void draw(Frame frame) {
        int right = Math.min(width, frame.left + frame.width);
        int bottom = Math.min(height, frame.top + frame.height);
        for (int y = Math.max(0, frame.top); y < bottom; y++) {
            int src = (y - frame.top) * frame.width - frame.left;
            int dst = y * width;
            for (int x = Math.max(0, frame.left); x < right; x++) {
                int pixel = frame.pixels[src + x];
                // GIF pixels are either opaque or the transparent index.
                if ((pixel >>> 24) != 0) {
                    canvas[dst + x] = pixel;
                }
            }
        }
    }

    private void clearRect(Frame frame) {
        int right = Math.min(width, frame.left + frame.width);
        int bottom = Math.min(height, frame.top + frame.height);
        for (int y = Math.max(0, frame.top); y < bottom; y++) {
            int left = Math.max(0, frame.left);
            if (right > left) {
                Arrays.fill(canvas, y * width + left, y * width + right, 0);
            }
        }
    }

    private void checkNotRecycled() {
        if (frames == null) {
            throw new IllegalStateException("GifDecoder is recycled");
        }
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getNumberOfFrames() {
        return frames == null ? 0 : frames.length;
    }

    public int getDuration() {
        return duration;
    }

    public int getFrameDuration(int index) {
        checkNotRecycled();
        if (index < 0 || index >= frames.length) {
            throw new IndexOutOfBoundsException("Frame index is out of bounds: " + index);
        }
        return frames[index].delayMs;
    }

    public void seekToFrame(int frameIndex, Bitmap buffer) {
        checkNotRecycled();
        if (frameIndex < 0 || frameIndex >= frames.length) {
            throw new IndexOutOfBoundsException("Frame index is out of bounds: " + frameIndex);
        }
        int[] pixels = composite(frameIndex);
        buffer.setPixels(pixels, 0, width, 0, 0,
                Math.min(width, buffer.getWidth()), Math.min(height, buffer.getHeight()));
    }

    // Draws the frame shown `position` ms into the animation; past the end it is the last frame.
    public void seekToTime(int position, Bitmap buffer) {
        checkNotRecycled();
        if (position < 0) {
            throw new IllegalArgumentException("Position is not positive: " + position);
        }
        int index = 0;
        int end = frames[0].delayMs;
        while (position >= end && index < frames.length - 1) {
            index++;
            end += frames[index].delayMs;
        }
        seekToFrame(index, buffer);
    }

    public void recycle() {
        frames = null;
        canvas = null;
        savedCanvas = null;
        drawnIndex = -1;
    }
}
