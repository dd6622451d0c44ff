/*
 * Tile cache behind LocationPicker's map. Tiles are the standard 256-pixel slippy-map PNGs of
 * OpenStreetMap's tile host, named zoom/x/y. load looks in memory, then in the cache folder
 * (cacheDir/map-tiles/zoom/x/y.png), then downloads the tile and keeps it in both; the answer is
 * always posted to the main thread and can be cancelled. clear wipes the folder and the memory
 * cache; it bumps a generation counter under the same lock as the file writes, so a download that
 * was in flight when the account was cleared cannot write its tile back.
 */
package ua.belvozo.client;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.function.Consumer;

final class MapTiles {
    static final int SIZE = 256;
    static final int MAX_ZOOM = 19;
    // Opened through openSource when the attribution (R.string.geo_attribution) is tapped.
    static final String ATTRIBUTION_URL = "https://www.openstreetmap.org/copyright";
    private static final String TILE_URL = "https://tile.openstreetmap.org/%d/%d/%d.png";
    private static final String FOLDER = "map-tiles";
    // Largest tile accepted; real tiles are well under 100 KiB.
    private static final int LIMIT = 1024 * 1024;

    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static MapTiles instance;
    // Bumped by clear; guarded by the class lock together with every write into the folder.
    private static int generation;

    private final File folder;
    // Two threads, the number of connections the tile host's usage policy allows.
    private final ExecutorService workers = Executors.newFixedThreadPool(2);
    // About 64 tiles of 256 x 256 ARGB pixels.
    private final LruCache<String, Bitmap> memory = new LruCache<String, Bitmap>(16 * 1024 * 1024) {
        @Override
        protected int sizeOf(String key, Bitmap value) {
            return value.getByteCount();
        }
    };

    private MapTiles(Context context) {
        folder = new File(context.getCacheDir(), FOLDER);
    }

    static synchronized MapTiles get(Context context) {
        if (instance == null) instance = new MapTiles(context.getApplicationContext());
        return instance;
    }

    /**
     * done runs once on the main thread with the tile, or with null when it could not be had,
     * unless the returned handle ran first. x and y must lie in 0 .. 2^zoom - 1.
     */
    Runnable load(int zoom, int x, int y, Consumer<Bitmap> done) {
        String key = zoom + "/" + x + "/" + y;
        boolean[] cancelled = new boolean[1];
        Bitmap cached = memory.get(key);
        if (cached != null) {
            Runnable deliver = () -> {
                if (!cancelled[0]) done.accept(cached);
            };
            MAIN.post(deliver);
            return () -> {
                cancelled[0] = true;
                MAIN.removeCallbacks(deliver);
            };
        }
        Future<?> work = workers.submit(() -> {
            Bitmap[] tile = new Bitmap[1];
            // The answer is posted even if fetch throws, so the map never waits for a tile.
            try {
                tile[0] = fetch(zoom, x, y, key);
            } finally {
                MAIN.post(() -> {
                    if (!cancelled[0]) done.accept(tile[0]);
                });
            }
        });
        return () -> {
            cancelled[0] = true;
            work.cancel(false);
        };
    }

    /**
     * Runs on a worker. A file that no longer decodes is fetched again; a download that does not
     * decode is not kept.
     */
    private Bitmap fetch(int zoom, int x, int y, String key) {
        int start;
        synchronized (MapTiles.class) {
            start = generation;
        }
        File file = new File(folder, key + ".png");
        Bitmap tile = null;
        try {
            if (file.isFile()) {
                byte[] bytes = Files.readAllBytes(file.toPath());
                tile = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            }
            if (tile == null) {
                byte[] bytes = download(zoom, x, y);
                tile = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                if (tile != null) store(file, bytes, start);
            }
        } catch (IOException e) {
            return null;
        }
        if (tile == null) return null;
        synchronized (MapTiles.class) {
            if (start == generation) memory.put(key, tile);
        }
        return tile;
    }

    private static byte[] download(int zoom, int x, int y) throws IOException {
        URL url = new URL(String.format(Locale.ROOT, TILE_URL, zoom, x, y));
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        try {
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(10_000);
            connection.setReadTimeout(20_000);
            // The tile host's usage policy asks every client to name itself.
            connection.setRequestProperty("User-Agent", SiteLookup.agent());
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                throw new IOException("tile_status");
            if (connection.getContentLengthLong() > LIMIT) throw new IOException("tile_size");
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            try (InputStream input = connection.getInputStream()) {
                byte[] buffer = new byte[8192];
                for (int count; (count = input.read(buffer)) != -1; ) {
                    if (output.size() + count > LIMIT) throw new IOException("tile_size");
                    output.write(buffer, 0, count);
                }
            }
            return output.toByteArray();
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Writes a temporary file and renames it, so a reader never sees half a tile. Nothing is
     * written when clear ran since the load started.
     */
    private void store(File file, byte[] bytes, int start) throws IOException {
        synchronized (MapTiles.class) {
            if (start != generation) return;
            File parent = file.getParentFile();
            if (!parent.isDirectory() && !parent.mkdirs()) return;
            File temporary = new File(parent, file.getName() + ".tmp");
            try (OutputStream out = new FileOutputStream(temporary)) {
                out.write(bytes);
            }
            if (!temporary.renameTo(file)) temporary.delete();
        }
    }

    /**
     * Safe on any thread and without an instance. Loads already running still deliver their
     * tile to the map that asked, but keep it neither in memory nor on disk.
     */
    static void clear(Context context) {
        synchronized (MapTiles.class) {
            generation++;
            if (instance != null) instance.memory.evictAll();
            delete(new File(context.getCacheDir(), FOLDER));
        }
    }

    private static void delete(File file) {
        File[] children = file.listFiles();
        if (children != null) for (File child : children) delete(child);
        file.delete();
    }
}
