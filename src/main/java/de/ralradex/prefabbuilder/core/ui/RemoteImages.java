/*
 * Fetches remote images over HTTPS, crops them to centred squares, scales them into PNGs and
 * pushes them to a player's client as custom UI assets. The assets go either into one of SLOTS
 * fixed thumbnail slots or into a single news image. show() drives the thumbnail path: it checks
 * the per-player slot table, gets PNG bytes through load() (cache, host check, download(),
 * toPng()), sends each through writeAsset() and then asks the client to rebuild common assets
 * once. showNewsImage() takes bytes the caller already has and runs them through toPng() and
 * writeAsset() the same way. The URL cache, the slot tables and the one-shot failure flag are
 * shared across all players.
 */
package de.ralradex.prefabbuilder.core.ui;

import com.hypixel.hytale.logger.HytaleLogger;
import com.hypixel.hytale.protocol.packets.setup.AssetFinalize;
import com.hypixel.hytale.protocol.packets.setup.AssetInitialize;
import com.hypixel.hytale.protocol.packets.setup.AssetPart;
import com.hypixel.hytale.protocol.packets.setup.RequestCommonAssetsRebuild;
import com.hypixel.hytale.server.core.asset.common.CommonAsset;
import com.hypixel.hytale.server.core.universe.PlayerRef;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.foreign.MemorySegment;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.Arrays;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

public final class RemoteImages {

    private static final HytaleLogger LOGGER = HytaleLogger.forEnclosingClass();

    /**
     * Number of thumbnail slots; show() reads at most this many URLs, and each player's slot table
     * has this length.
     */
    public static final int SLOTS = 12;
    /**
     * Edge in pixels of the square thumbnail PNGs; the news image uses NEWS_SIZE instead.
     */
    public static final int SIZE = 128;
    public static final int NEWS_SIZE = 512;
    /**
     * Asset name for a thumbnail slot, filled with the two-digit slot index; slotPath() builds the
     * same path without the leading UI/Custom/ segment.
     */
    private static final String SLOT_ASSET = "UI/Custom/PrefabBuilder/Thumbs/Thumb_%02d.png";
    private static final String NEWS_ASSET = "UI/Custom/PrefabBuilder/Tex/NewsImage.png";

    /**
     * Same path as NEWS_ASSET without its leading UI/Custom/ segment.
     */
    public static final String NEWS_IMAGE_PATH = "PrefabBuilder/Tex/NewsImage.png";

    /**
     * Only https URLs whose host is in this set are downloaded; load() rejects everything else
     * before any request is made.
     */
    private static final Set<String> ALLOWED_HOSTS = Set.of("media.forgecdn.net", "edge.forgecdn.net");
    /**
     * Upper bound on downloaded bytes; download() fails rather than truncating when a body is
     * larger.
     */
    private static final long MAX_BYTES = 4L * 1024 * 1024;
    /**
     * Largest chunk per AssetPart packet; a 3,000,000-byte blob goes out as parts of 2,621,440 and
     * 378,560 bytes.
     */
    private static final int PART_SIZE = 2_621_440;

    /**
     * One client shared by all downloads: 8-second connect timeout and redirects followed, with a
     * separate 15-second request timeout set in download().
     */
    private final HttpClient http = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(8))
            .followRedirects(HttpClient.Redirect.NORMAL)
            .build();
    /**
     * Converted PNG bytes keyed by source URL; only successes are stored, so a failed URL is
     * retried on the next call, and entries are never removed.
     */
    private final Map<String, byte[]> cache = new ConcurrentHashMap<>();

    // URL currently shown in each thumbnail slot, per player
    private final Map<UUID, String[]> slotsOf = new ConcurrentHashMap<>();
    /**
     * Shared by load() and showNewsImage(), so only the first failure of either kind is logged for
     * the lifetime of this object.
     */
    private volatile boolean loggedFailure;

    /**
     * Builds the slot's path with a zero-padded index, e.g. slot 3 gives
     * PrefabBuilder/Thumbs/Thumb_03.png.
     */
    public static String slotPath(int slot) {
        return "PrefabBuilder/Thumbs/Thumb_" + String.format("%02d", slot) + ".png";
    }

    /**
     * True only if the player's slot table exists and records exactly this URL for the slot; slot
     * must lie in 0..SLOTS-1 or the array access throws, and a null URL is never reported as
     * shown.
     */
    public boolean isShown(UUID player, int slot, String url) {
        String[] s = slotsOf.get(player);
        return s != null && url != null && url.equals(s[slot]);
    }

    /**
     * Brings the player's thumbnail slots in line with urls and reports per slot whether it now
     * shows the requested image. A slot whose URL is already recorded is reported true without
     * resending. Null URLs and failed loads leave the slot false and keep its previous image and
     * record, and entries beyond SLOTS are ignored. The rebuild request goes out once, and only
     * when at least one asset was written, so an unchanged list costs no packets.
     */
    @SuppressWarnings("deprecation")
    public boolean[] show(PlayerRef player, String[] urls) {
        // The table is created on first use, updated in place, and kept until forget() removes it.
        String[] current = slotsOf.computeIfAbsent(player.getUuid(), k -> new String[SLOTS]);
        boolean[] ok = new boolean[SLOTS];
        boolean any = false;
        for (int slot = 0; slot < Math.min(SLOTS, urls.length); slot++) {
            String url = urls[slot];
            if (url == null) continue;

            if (url.equals(current[slot])) {
                ok[slot] = true;
                continue;
            }
            byte[] png = load(url);
            if (png == null) continue;

            writeAsset(player, new BytesAsset(SLOT_ASSET.formatted(slot), png));
            // The URL is recorded only after the asset was written, so isShown() and later calls
            // treat it as current.
            current[slot] = url;
            ok[slot] = true;
            any = true;
        }
        if (any) {

            player.getPacketHandler().writeNoCache(new RequestCommonAssetsRebuild());
        }
        return ok;
    }

    /**
     * Drops the player's slot record, so the next show() resends every slot.
     */
    public void forget(UUID player) {
        slotsOf.remove(player);
    }

    /**
     * Converts raw image bytes into a NEWS_SIZE PNG, sends it under the single news asset name and
     * requests a rebuild. Returns false for null or empty input or when decoding or encoding
     * fails. Unlike thumbnails, nothing is cached or compared, so every call resends.
     */
    @SuppressWarnings("deprecation")
    public boolean showNewsImage(PlayerRef player, byte[] raw) {
        if (raw == null || raw.length == 0) return false;
        try {
            byte[] png = toPng(raw, NEWS_SIZE);
            writeAsset(player, new BytesAsset(NEWS_ASSET, png));
            player.getPacketHandler().writeNoCache(new RequestCommonAssetsRebuild());
            return true;
        } catch (IOException | RuntimeException e) {
            if (!loggedFailure) {
                loggedFailure = true;
                LOGGER.atWarning().log("News-Bild nicht darstellbar: %s", e.toString());
            }
            return false;
        }
    }

    /**
     * Streams one asset to the client in a fixed order: an AssetInitialize carrying the total
     * size, then the data in PART_SIZE chunks, then an AssetFinalize. join() blocks until the blob
     * is ready, which for BytesAsset is immediate.
     */
    private static void writeAsset(PlayerRef player, CommonAsset asset) {
        byte[] data = asset.getBlob().join();
        AssetInitialize init = new AssetInitialize();
        init.asset = asset.toPacket();
        init.size = data.length;
        player.getPacketHandler().write(init);

        // send the blob in chunks of at most PART_SIZE bytes
        for (int off = 0; off < data.length; off += PART_SIZE) {
            AssetPart part = new AssetPart();
            part.part = Arrays.copyOfRange(data, off, Math.min(data.length, off + PART_SIZE));
            player.getPacketHandler().write(part);
        }
        player.getPacketHandler().write(new AssetFinalize());
    }

    /**
     * Returns thumbnail PNG bytes for a URL. A cache hit returns at once; otherwise the URL must
     * be https on an allowed host, and it is then downloaded and converted to SIZE. Returns null
     * on rejection or any failure, and an interrupt restores the thread's interrupt flag.
     */
    private byte[] load(String url) {
        byte[] cached = cache.get(url);
        if (cached != null) return cached;
        try {
            URI uri = URI.create(url);
            // An unparsable URL, or an https URL with no host (where the immutable set's contains
            // rejects null), throws and ends in the RuntimeException branch below.
            if (!"https".equalsIgnoreCase(uri.getScheme()) || !ALLOWED_HOSTS.contains(uri.getHost())) {
                return null;
            }
            byte[] png = toPng(download(uri), SIZE);
            cache.put(url, png);
            return png;
        } catch (IOException | RuntimeException e) {
            if (!loggedFailure) {
                loggedFailure = true;
                LOGGER.atWarning().log("Vorschaubild nicht verfügbar (%s): %s", url, e.toString());
            }
            return null;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return null;
        }
    }

    /**
     * Performs a GET with a 15-second timeout and returns the whole body. A status other than 200,
     * or a body above MAX_BYTES, throws IOException, and try-with-resources closes the stream in
     * every case.
     */
    private byte[] download(URI uri) throws IOException, InterruptedException {
        HttpRequest req = HttpRequest.newBuilder(uri).timeout(Duration.ofSeconds(15))
                .header("User-Agent", "PrefabBuilder").GET().build();
        HttpResponse<InputStream> res = http.send(req, HttpResponse.BodyHandlers.ofInputStream());
        try (InputStream in = res.body()) {
            if (res.statusCode() != 200) {
                throw new IOException("HTTP " + res.statusCode());
            }
            // read one byte past the limit to detect oversized images
            byte[] data = in.readNBytes((int) MAX_BYTES + 1);
            // E.g. a 5 MiB body stops after MAX_BYTES + 1 = 4,194,305 bytes and fails here, while
            // a body of exactly MAX_BYTES passes.
            if (data.length > MAX_BYTES) {
                throw new IOException("Bild zu groß");
            }
            return data;
        }
    }

    /**
     * Decodes any format ImageIO can read, crops the centred square, downscales it and encodes it
     * as PNG; a null result from ImageIO.read, meaning an unreadable format, becomes an
     * IOException.
     */
    private static byte[] toPng(byte[] raw, int size) throws IOException {
        BufferedImage src = ImageIO.read(new ByteArrayInputStream(raw));
        if (src == null) {
            throw new IOException("Bildformat nicht lesbar");
        }

        // centered square crop
        int s = Math.min(src.getWidth(), src.getHeight());
        // E.g. a 1000x600 source gives s = 600, x = 200, y = 0, trimming 200 pixels from each
        // side.
        int x = (src.getWidth() - s) / 2;
        int y = (src.getHeight() - s) / 2;

        // halve step by step for better downscaling quality, then scale to the exact size
        BufferedImage cur = draw(src, x, y, s, s);
        // Trace from 600 down to 128: 300 and 150 are halving steps, and 75 would undershoot, so
        // the loop stops at 150 and the final draw goes to 128. A source already smaller than size
        // skips the loop and is scaled up in one step.
        while (s / 2 >= size) {
            s /= 2;
            cur = draw(cur, 0, 0, cur.getWidth(), s);
        }
        if (s != size) {
            cur = draw(cur, 0, 0, cur.getWidth(), size);
        }

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write(cur, "png", bytes);
        return bytes.toByteArray();
    }

    /**
     * Renders the srcEdge square at (sx, sy) of src into a new edge-square ARGB image with
     * bicubic, quality-preferring hints. Callers pass the current width as srcEdge, so each
     * halving step reads the whole previous image.
     */
    private static BufferedImage draw(BufferedImage src, int sx, int sy, int srcEdge, int edge) {
        BufferedImage out = new BufferedImage(edge, edge, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = out.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
        g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
        g.drawImage(src, 0, 0, edge, edge, sx, sy, sx + srcEdge, sy + srcEdge, null);
        g.dispose();
        return out;
    }

    /**
     * In-memory CommonAsset that serves the given bytes directly, so generated PNGs travel the
     * engine's asset packet path without any file.
     */
    private static final class BytesAsset extends CommonAsset {
        private final byte[] data;

        BytesAsset(String name, byte[] data) {
            super(name, data);
            this.data = data;
        }

        /**
         * Hands out the held array itself in an already completed future, so the join() in
         * writeAsset never waits.
         */
        @Override
        protected CompletableFuture<byte[]> getBlob0() {

            return CompletableFuture.completedFuture(data);
        }

        /**
         * Returns a copy of up to length leading bytes, or the whole array when length exceeds it.
         */
        @Override
        protected MemorySegment readBlobPrefix(int length) {

            return MemorySegment.ofArray(Arrays.copyOf(data, Math.min(length, data.length)));
        }
    }
}
