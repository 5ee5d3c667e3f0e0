// Stand-in for the maker's material servers, which can't be reached: a local HTTP server on
// 127.0.0.1 that computes each list the app requests from a folder of sample files and serves those
// files for download. The app is pointed at it through the system property "materials.host"
// (com.weldelix.musiclibrary.utils.ApiUrls), set to getBaseUrl().
package materials;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class MaterialServer {

    private final File folder;
    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();

    private MaterialServer(File folder) throws IOException {
        this.folder = folder.getCanonicalFile();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.setExecutor(executor);
    }

    /**
     * Serves the files under folder on a free port of 127.0.0.1.
     */
    public static MaterialServer start(File folder) throws IOException {
        MaterialServer materialServer = new MaterialServer(folder);
        materialServer.server.start();
        return materialServer;
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /**
     * "http://127.0.0.1:PORT", the value for "materials.host".
     */
    public String getBaseUrl() {
        return "http://127.0.0.1:" + getPort();
    }

    public File getFolder() {
        return folder;
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            if (path.endsWith("/audio/getAudioNewList")) {
                sendJson(exchange, audioNewList());
            } else if (path.endsWith("/audio/getAudioList")) {
                sendJson(exchange, audioList());
            } else if (path.endsWith("/stickers/getGifStickersList")) {
                sendJson(exchange, gifStickersList());
            } else if (path.endsWith("/v1/stickers/search") || path.endsWith("/v1/stickers/trending")) {
                sendJson(exchange, giphyAnswer(exchange.getRequestURI(), path.endsWith("/search")));
            } else if (path.endsWith("/getGroupStickers") || path.startsWith("/stickers/")) {
                stickers(exchange, path);
            } else if (path.endsWith("/getGroupThemes")) {
                sendJson(exchange, groupThemes());
            } else if (path.endsWith("/getGroupPips")) {
                sendJson(exchange, groupPips());
            } else if (path.startsWith("/files/")) {
                sendFile(exchange, path.substring("/files/".length()));
            } else {
                exchange.sendResponseHeaders(404, -1);
            }
        } finally {
            exchange.close();
        }
    }

    // ---- lists ----

    /**
     * WM OnlineMusicLoader: {"status":1,"data":[{"id","name","group","artist","url","time"}]}; name
     * is the file name, group the folder holding the track, time whole seconds as text.
     */
    public String audioNewList() throws IOException {
        List<Object> data = new ArrayList<>();
        for (File track : tracks()) {
            Map<String, Object> item = new LinkedHashMap<>();
            item.put("id", idOf(track));
            item.put("name", track.getName());
            item.put("group", track.getParentFile().getName());
            item.put("artist", "");
            item.put("url", urlOf(track));
            item.put("time", String.valueOf(Math.round(durationSeconds(track))));
            data.add(item);
        }
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("status", 1);
        answer.put("data", data);
        return new Gson().toJson(answer);
    }

    /**
     * NM MusicHttpClient (form POST, fields ignored): {"status":1,"list":[{"name","url","duration",
     * "imageUrl"}]}; name is the file name without extension, duration whole seconds.
     */
    public String audioList() throws IOException {
        List<Object> list = new ArrayList<>();
        for (File track : tracks()) {
            String name = track.getName();
            Map<String, Object> item = new LinkedHashMap<>();
            item.put("name", name.substring(0, name.lastIndexOf('.')));
            item.put("url", urlOf(track));
            item.put("duration", Math.round(durationSeconds(track)));
            item.put("imageUrl", "");
            list.add(item);
        }
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("status", 1);
        answer.put("list", list);
        return new Gson().toJson(answer);
    }

    /**
     * Theme store (ThemeManager.parseThemes): each "themes/<name>.zip" with a "themes/<name>.png"
     * beside it is a theme package and its icon. {"status":1,"data":[{"id","name","conf":[{"uniqid",
     * "sort_num","material":{"name","icon","image","data_zip"}}]}]}: uniqid is the id of the zip's
     * path, sort_num its place in name order (from 1), icon and image the png, data_zip the zip.
     */
    public String groupThemes() {
        List<Object> conf = new ArrayList<>();
        File[] zips = new File(folder, "themes").listFiles((dir, name) -> name.endsWith(".zip"));
        List<File> list = new ArrayList<>();
        if (zips != null) {
            for (File zip : zips) list.add(zip);
        }
        list.sort((a, b) -> a.getName().compareTo(b.getName()));
        for (File zip : list) {
            String name = zip.getName().substring(0, zip.getName().length() - 4);
            File icon = new File(zip.getParentFile(), name + ".png");
            if (!icon.isFile()) continue;
            Map<String, Object> material = new LinkedHashMap<>();
            material.put("name", name);
            material.put("icon", urlOf(icon));
            material.put("image", urlOf(icon));
            material.put("data_zip", urlOf(zip));
            Map<String, Object> item = new LinkedHashMap<>();
            item.put("uniqid", String.valueOf(idOf(zip)));
            item.put("sort_num", conf.size() + 1);
            item.put("material", material);
            conf.add(item);
        }
        Map<String, Object> group = new LinkedHashMap<>();
        group.put("id", "1");
        group.put("name", "Themes");
        group.put("conf", conf);
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("status", 1);
        answer.put("data", java.util.Collections.singletonList(group));
        return new Gson().toJson(answer);
    }

    /**
     * PIP frame store (OnlinePipLoader, PIPResourcesBean): each "pips/<name>.zip" with a
     * "pips/<name>.png" beside it is a frame package (its config.json and images) and its icon.
     * {"status":1,"data":[{"id","name","conf":[{"uniqid","is_rec","sort_num","material":{"name",
     * "icon","image","data_zip"}}]}]}: uniqid is the id of the zip's path, is_rec 1, sort_num its
     * place in name order (from 1).
     */
    public String groupPips() {
        List<Object> conf = new ArrayList<>();
        File[] zips = new File(folder, "pips").listFiles((dir, name) -> name.endsWith(".zip"));
        List<File> list = new ArrayList<>();
        if (zips != null) {
            for (File zip : zips) list.add(zip);
        }
        list.sort((a, b) -> a.getName().compareTo(b.getName()));
        for (File zip : list) {
            String name = zip.getName().substring(0, zip.getName().length() - 4);
            File icon = new File(zip.getParentFile(), name + ".png");
            if (!icon.isFile()) continue;
            Map<String, Object> material = new LinkedHashMap<>();
            material.put("name", name);
            material.put("icon", urlOf(icon));
            material.put("image", urlOf(icon));
            material.put("data_zip", urlOf(zip));
            Map<String, Object> item = new LinkedHashMap<>();
            item.put("uniqid", String.valueOf(idOf(zip)));
            item.put("is_rec", 1);
            item.put("sort_num", conf.size() + 1);
            item.put("material", material);
            conf.add(item);
        }
        Map<String, Object> group = new LinkedHashMap<>();
        group.put("id", "1");
        group.put("name", "PIP");
        group.put("conf", conf);
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("status", 1);
        answer.put("data", java.util.Collections.singletonList(group));
        return new Gson().toJson(answer);
    }

    /**
     * Sticker store (StickerOnlineFetcher, StickerManager.loadOnlineConfig): each sub-folder of
     * "stickers/" is a group whose images (.png, .jpg, .webp, in name order) are its stickers.
     * ".../getGroupStickers" (POST, form ignored) answers {"status":1,"data":[{"id","name","icon",
     * "sort_num","desc","conf":[{"uniqid","position","is_lock","is_hot","is_new","is_rec",
     * "is_m_banner","is_h_banner","is_h_cell","is_paid","sort_num","min_version","max_version",
     * "update_time","is_vip","vip_value","material":{"id","name","icon","image","banner","data_zip",
     * "data_size","data_number","desc","thumbs"}}]}]}: uniqid is the id of the folder's path, the
     * group's first image is its icon, picture and banner, "thumbs" + n + ".png" is its n-th image
     * (from 1), and data_zip is "/stickers/<group>.zip", the images zipped flat on the fly.
     */
    private void stickers(HttpExchange exchange, String path) throws IOException {
        File root = new File(folder, "stickers");
        List<File> groups = new ArrayList<>();
        File[] dirs = root.listFiles(File::isDirectory);
        if (dirs != null) {
            for (File dir : dirs) groups.add(dir);
        }
        groups.sort((a, b) -> a.getName().compareTo(b.getName()));
        Map<File, List<File>> images = new LinkedHashMap<>();
        for (File dir : groups) {
            List<File> list = new ArrayList<>();
            File[] files = dir.listFiles();
            for (File file : files == null ? new File[0] : files) {
                String lower = file.getName().toLowerCase(Locale.ROOT);
                if (file.isFile() && (lower.endsWith(".png") || lower.endsWith(".jpg") || lower.endsWith(".webp"))) {
                    list.add(file);
                }
            }
            list.sort((a, b) -> a.getName().compareTo(b.getName()));
            if (!list.isEmpty()) images.put(dir, list);
        }
        if (path.endsWith("/getGroupStickers")) {
            List<Object> conf = new ArrayList<>();
            for (Map.Entry<File, List<File>> group : images.entrySet()) {
                String name = group.getKey().getName();
                long bytes = 0;
                for (File image : group.getValue()) bytes += image.length();
                String groupUrl;
                try {
                    groupUrl = getBaseUrl() + new URI(null, null, "/stickers/" + name, null).getRawPath();
                } catch (URISyntaxException e) {
                    throw new IOException(e);
                }
                Map<String, Object> material = new LinkedHashMap<>();
                material.put("id", String.valueOf(idOf(group.getKey())));
                material.put("name", name);
                material.put("icon", urlOf(group.getValue().get(0)));
                material.put("image", urlOf(group.getValue().get(0)));
                material.put("banner", urlOf(group.getValue().get(0)));
                material.put("data_zip", groupUrl + ".zip");
                material.put("data_size", (bytes + 1023) / 1024 + "KB");
                material.put("data_number", group.getValue().size());
                material.put("desc", "");
                material.put("thumbs", groupUrl + "/thumbs/");
                Map<String, Object> item = new LinkedHashMap<>();
                item.put("uniqid", String.valueOf(idOf(group.getKey())));
                item.put("position", 0);
                for (String flag : new String[]{"is_lock", "is_hot", "is_h_banner", "is_h_cell", "is_paid", "is_vip", "vip_value"}) {
                    item.put(flag, 0);
                }
                item.put("is_new", 1);
                item.put("is_rec", 1);
                item.put("is_m_banner", 1);
                item.put("sort_num", conf.size() + 1);
                item.put("min_version", "");
                item.put("max_version", "");
                item.put("update_time", String.valueOf(group.getKey().lastModified() / 1000));
                item.put("material", material);
                conf.add(item);
            }
            Map<String, Object> category = new LinkedHashMap<>();
            category.put("id", "1");
            category.put("name", "Stickers");
            category.put("icon", "");
            category.put("sort_num", 1);
            category.put("desc", "");
            category.put("conf", conf);
            Map<String, Object> answer = new LinkedHashMap<>();
            answer.put("status", 1);
            answer.put("data", java.util.Collections.singletonList(category));
            sendJson(exchange, new Gson().toJson(answer));
            return;
        }
        String rest = path.substring("/stickers/".length());
        int slash = rest.indexOf('/');
        String groupName = slash < 0 ? rest.replaceAll("\\.zip$", "") : rest.substring(0, slash);
        List<File> list = images.get(new File(root, groupName));
        java.io.ByteArrayOutputStream body = new java.io.ByteArrayOutputStream();
        String type;
        if (list != null && slash < 0 && rest.endsWith(".zip")) {
            try (java.util.zip.ZipOutputStream zip = new java.util.zip.ZipOutputStream(body)) {
                for (File image : list) {
                    zip.putNextEntry(new java.util.zip.ZipEntry(image.getName()));
                    zip.write(java.nio.file.Files.readAllBytes(image.toPath()));
                    zip.closeEntry();
                }
            }
            type = "application/zip";
        } else if (list != null && rest.startsWith(groupName + "/thumbs/") && rest.endsWith(".png")) {
            String number = rest.substring((groupName + "/thumbs/").length(), rest.length() - 4);
            int index = number.matches("[0-9]+") ? Integer.parseInt(number) - 1 : -1;
            if (index < 0 || index >= list.size()) {
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            body.write(java.nio.file.Files.readAllBytes(list.get(index).toPath()));
            type = "image/png";
        } else {
            exchange.sendResponseHeaders(404, -1);
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.size());
        try (OutputStream out = exchange.getResponseBody()) {
            body.writeTo(out);
        }
    }

    /**
     * GIF sticker list (GifLibrary.parseResponse): each sub-folder of "gifs/" is a group whose .gif
     * files are its stickers. {"status":1,"gif_stickers_data":[{"uuid","name","group","group_sort",
     * "image_url","icon_url","url","valid","addtime"}]}, numbers as text: uuid is the id of the
     * file's path, name the file name without ".gif", group_sort the group's place in name order
     * (from 1), valid "1", addtime the file's time in seconds; the three urls serve the file.
     */
    public String gifStickersList() {
        File root = new File(folder, "gifs");
        List<String> groups = new ArrayList<>();
        List<Object> data = new ArrayList<>();
        for (File gif : gifFiles()) {
            File group = gif.getParentFile();
            if (group.equals(root)) continue;
            if (!groups.contains(group.getName())) groups.add(group.getName());
            String url = urlOf(gif);
            Map<String, Object> item = new LinkedHashMap<>();
            item.put("uuid", String.valueOf(idOf(gif)));
            item.put("name", gifName(gif));
            item.put("group", group.getName());
            item.put("group_sort", String.valueOf(groups.indexOf(group.getName()) + 1));
            item.put("image_url", url);
            item.put("icon_url", url);
            item.put("url", url);
            item.put("valid", "1");
            item.put("addtime", String.valueOf(gif.lastModified() / 1000));
            data.add(item);
        }
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("status", 1);
        answer.put("gif_stickers_data", data);
        return new Gson().toJson(answer);
    }

    /**
     * Giphy's sticker search and trending (GiphyUrlBuilder; the outside service is not rebuilt, its
     * answer is computed here): the .gif files under "gifs/", in path order; search keeps those whose
     * name holds every word of "q" (any case), trending keeps all. "offset" (0) and "limit" (25) cut
     * the page. {"data":[{"type":"sticker","id","title","images":{"fixed_width":{"url"},
     * "fixed_width_still":{"url"}}}],"pagination":{"total_count","count","offset"},"meta":{"status":
     * 200,"msg":"OK"}}: id is "g" and the hex id of the file's path, both images serve the file.
     */
    public String giphyAnswer(URI request, boolean search) throws IOException {
        Map<String, String> params = new LinkedHashMap<>();
        String query = request.getRawQuery();
        // Only q, offset and limit are read from the query. Any api_key is ignored, so a request
        // with no key or a wrong one still gets an answer, whereas Giphy's own API refuses such
        // requests.
        for (String pair : query == null ? new String[0] : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(pair.substring(0, eq), java.net.URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        String q = search && params.get("q") != null ? params.get("q").toLowerCase(Locale.ROOT).trim() : "";
        List<File> found = new ArrayList<>();
        for (File gif : gifFiles()) {
            boolean matches = true;
            for (String word : q.isEmpty() ? new String[0] : q.split("\\s+")) {
                matches &= gifName(gif).toLowerCase(Locale.ROOT).contains(word);
            }
            if (matches) found.add(gif);
        }
        int offset = params.containsKey("offset") ? Integer.parseInt(params.get("offset")) : 0;
        int limit = params.containsKey("limit") ? Integer.parseInt(params.get("limit")) : 25;
        List<Object> data = new ArrayList<>();
        for (int i = offset; i < Math.min(found.size(), offset + limit); i++) {
            File gif = found.get(i);
            Map<String, Object> image = new LinkedHashMap<>();
            // Each rendition here holds just a url, and both renditions point at the same whole
            // file. Giphy's own answer gives each rendition its own file, with further fields such
            // as width and height.
            image.put("url", urlOf(gif));
            Map<String, Object> images = new LinkedHashMap<>();
            images.put("fixed_width", image);
            images.put("fixed_width_still", image);
            Map<String, Object> item = new LinkedHashMap<>();
            item.put("type", "sticker");
            item.put("id", "g" + Integer.toHexString(idOf(gif)));
            item.put("title", gifName(gif));
            item.put("images", images);
            data.add(item);
        }
        Map<String, Object> pagination = new LinkedHashMap<>();
        pagination.put("total_count", found.size());
        pagination.put("count", data.size());
        pagination.put("offset", offset);
        Map<String, Object> meta = new LinkedHashMap<>();
        meta.put("status", 200);
        meta.put("msg", "OK");
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("data", data);
        answer.put("pagination", pagination);
        answer.put("meta", meta);
        return new Gson().toJson(answer);
    }

    /**
     * The .gif files anywhere under "gifs/", in path order.
     */
    List<File> gifFiles() {
        List<File> found = new ArrayList<>();
        java.util.ArrayDeque<File> dirs = new java.util.ArrayDeque<>();
        dirs.add(new File(folder, "gifs"));
        while (!dirs.isEmpty()) {
            File[] files = dirs.poll().listFiles();
            for (File file : files == null ? new File[0] : files) {
                if (file.isDirectory()) {
                    dirs.add(file);
                } else if (file.getName().toLowerCase(Locale.ROOT).endsWith(".gif")) {
                    found.add(file);
                }
            }
        }
        found.sort((a, b) -> a.getPath().compareTo(b.getPath()));
        return found;
    }

    private static String gifName(File gif) {
        return gif.getName().substring(0, gif.getName().length() - 4);
    }

    // ---- files ----

    /**
     * The .mp3 and .wav files anywhere under the folder, in path order.
     */
    List<File> tracks() {
        List<File> found = new ArrayList<>();
        collect(folder, found);
        found.sort((a, b) -> a.getPath().compareTo(b.getPath()));
        return found;
    }

    private static void collect(File dir, List<File> found) {
        File[] files = dir.listFiles();
        if (files == null) return;
        for (File file : files) {
            String name = file.getName().toLowerCase(Locale.ROOT);
            if (file.isDirectory()) {
                collect(file, found);
            } else if (name.endsWith(".mp3") || name.endsWith(".wav")) {
                found.add(file);
            }
        }
    }

    private String relativePath(File file) {
        return folder.toURI().relativize(file.toURI()).getPath();
    }

    /**
     * A positive id from the path within the folder, so it stays when files are added.
     */
    private int idOf(File file) {
        return (relativePath(file).hashCode() & 0x7fffffff) % 1000000000 + 1;
    }

    public String urlOf(File file) {
        try {
            return getBaseUrl() + new URI(null, null, "/files/" + relativePath(file), null).getRawPath();
        } catch (URISyntaxException e) {
            throw new IllegalArgumentException(e);
        }
    }

    private static void sendJson(HttpExchange exchange, String json) throws IOException {
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /**
     * The file's bytes; "Range: bytes=N-" gets the rest from N (206), a start at or past the end 416.
     */
    private void sendFile(HttpExchange exchange, String relative) throws IOException {
        File file = new File(folder, relative).getCanonicalFile();
        if (!file.getPath().startsWith(folder.getPath() + File.separator) || !file.isFile()) {
            exchange.sendResponseHeaders(404, -1);
            return;
        }
        long length = file.length();
        long start = 0;
        String range = exchange.getRequestHeaders().getFirst("Range");
        if (range != null && range.startsWith("bytes=") && range.endsWith("-")) {
            start = Long.parseLong(range.substring(6, range.length() - 1).trim());
            if (start >= length) {
                exchange.getResponseHeaders().set("Content-Range", "bytes */" + length);
                exchange.sendResponseHeaders(416, -1);
                return;
            }
            exchange.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + (length - 1) + "/" + length);
        }
        String name = file.getName().toLowerCase(Locale.ROOT);
        exchange.getResponseHeaders().set("Content-Type", name.endsWith(".wav") ? "audio/wav" : "audio/mpeg");
        exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
        exchange.sendResponseHeaders(start > 0 ? 206 : 200, length - start);
        try (RandomAccessFile in = new RandomAccessFile(file, "r"); OutputStream out = exchange.getResponseBody()) {
            in.seek(start);
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        }
    }

    // ---- durations ----

    /**
     * Seconds of sound, read from the WAV header or the first MP3 frame header; 0 if neither is
     * found.
     */
    public static double durationSeconds(File file) throws IOException {
        try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
            byte[] head = new byte[12];
            if (in.read(head) == 12 && tag(head, 0, "RIFF") && tag(head, 8, "WAVE")) {
                return wavSeconds(in);
            }
            return mp3Seconds(in);
        }
    }

    private static double wavSeconds(RandomAccessFile in) throws IOException {
        long byteRate = 0;
        byte[] chunk = new byte[8];
        in.seek(12);
        while (in.read(chunk) == 8) {
            long size = le32(chunk, 4);
            if (tag(chunk, 0, "fmt ")) {
                byte[] fmt = new byte[16];
                in.readFully(fmt);
                byteRate = le32(fmt, 8);
                in.seek(in.getFilePointer() - 16);
            } else if (tag(chunk, 0, "data")) {
                long dataSize = Math.min(size, in.length() - in.getFilePointer());
                return byteRate > 0 ? (double) dataSize / byteRate : 0;
            }
            in.seek(in.getFilePointer() + size + (size & 1));
        }
        return 0;
    }

    private static final int[][] BITRATES = {
            {0, 32, 64, 96, 128, 160, 192, 224, 256, 288, 320, 352, 384, 416, 448},   // MPEG 1, layer I
            {0, 32, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320, 384},      // MPEG 1, layer II
            {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320},       // MPEG 1, layer III
            {0, 32, 48, 56, 64, 80, 96, 112, 128, 144, 160, 176, 192, 224, 256},      // MPEG 2/2.5, layer I
            {0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160}};          // MPEG 2/2.5, layer II/III
    private static final int[][] SAMPLE_RATES = {
            {11025, 12000, 8000}, {0, 0, 0}, {22050, 24000, 16000}, {44100, 48000, 32000}};

    private static double mp3Seconds(RandomAccessFile in) throws IOException {
        long length = in.length();
        long start = 0;
        byte[] id3 = new byte[10];
        in.seek(0);
        if (in.read(id3) == 10 && tag(id3, 0, "ID3")) {
            start = 10 + ((id3[6] & 0x7f) << 21 | (id3[7] & 0x7f) << 14 | (id3[8] & 0x7f) << 7 | (id3[9] & 0x7f))
                    + ((id3[5] & 0x10) != 0 ? 10 : 0);
        }
        byte[] buffer = new byte[64 * 1024];
        in.seek(start);
        int read = in.read(buffer);
        for (int i = 0; i + 4 <= read; i++) {
            int b1 = buffer[i + 1] & 0xff, b2 = buffer[i + 2] & 0xff, b3 = buffer[i + 3] & 0xff;
            if ((buffer[i] & 0xff) != 0xff || (b1 & 0xe0) != 0xe0) continue;
            int version = (b1 >> 3) & 3;          // 3 MPEG 1, 2 MPEG 2, 0 MPEG 2.5
            int layer = 4 - ((b1 >> 1) & 3);      // 1, 2 or 3
            int bitrateIndex = b2 >> 4;
            int rateIndex = (b2 >> 2) & 3;
            if (version == 1 || layer == 4 || bitrateIndex == 0 || bitrateIndex == 15 || rateIndex == 3) continue;
            boolean mpeg1 = version == 3;
            int bitrate = BITRATES[mpeg1 ? layer - 1 : (layer == 1 ? 3 : 4)][bitrateIndex] * 1000;
            int sampleRate = SAMPLE_RATES[version][rateIndex];
            int samplesPerFrame = layer == 1 ? 384 : (layer == 3 && !mpeg1 ? 576 : 1152);
            boolean mono = (b3 >> 6) == 3;
            // A Xing/Info frame at the start gives the frame count of a variable bitrate file.
            int xing = i + 4 + (mpeg1 ? (mono ? 17 : 32) : (mono ? 9 : 17));
            if (layer == 3 && xing + 12 <= read
                    && (tag(buffer, xing, "Xing") || tag(buffer, xing, "Info")) && (buffer[xing + 7] & 1) != 0) {
                long frames = be32(buffer, xing + 8);
                return (double) frames * samplesPerFrame / sampleRate;
            }
            long audioBytes = length - (start + i);
            byte[] tail = new byte[3];
            if (length >= 128) {
                in.seek(length - 128);
                if (in.read(tail) == 3 && tag(tail, 0, "TAG")) audioBytes -= 128;
            }
            return audioBytes * 8.0 / bitrate;
        }
        return 0;
    }

    private static boolean tag(byte[] bytes, int offset, String tag) {
        if (offset + tag.length() > bytes.length) return false;
        for (int i = 0; i < tag.length(); i++) {
            if (bytes[offset + i] != tag.charAt(i)) return false;
        }
        return true;
    }

    private static long le32(byte[] b, int o) {
        return (b[o] & 0xffL) | (b[o + 1] & 0xffL) << 8 | (b[o + 2] & 0xffL) << 16 | (b[o + 3] & 0xffL) << 24;
    }

    private static long be32(byte[] b, int o) {
        return (b[o] & 0xffL) << 24 | (b[o + 1] & 0xffL) << 16 | (b[o + 2] & 0xffL) << 8 | (b[o + 3] & 0xffL);
    }
}
