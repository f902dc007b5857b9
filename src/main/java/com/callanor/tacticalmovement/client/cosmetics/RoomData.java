/*
 * Holds one decoded dressing room message and builds it from gzipped JSON bytes. read inflates the
 * bytes up to a size cap, parses the JSON, turns each item object into an Entry with defaults for
 * optional keys, and collects the worn map. A missing required key or a wrong type surfaces as an
 * IOException. The item list and worn map are stored as unmodifiable copies.
 */
package com.callanor.tacticalmovement.client.cosmetics;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

/**
 * One dressing room message: whether it is open, the money, a message,
 * whether the last action worked, the items on offer and what is worn.
 */
record RoomData(
        boolean open,
        String money,
        String message,
        boolean worked,
        List<RoomData.Entry> items,
        Map<String, String> worn
) {
    /** One thing you can wear, and whether you have it. */
    record Entry(
            String id,
            String name,
            String slot,
            // The price as text; null when absent.
            String price,
            int cost,
            boolean owned,
            boolean affordable,
            // How to unlock it, as text; null when absent.
            String unlock,
            // Progress toward the unlock. -1 when absent.
            long have,
            int need,
            String icon,
            /* How many frames its animation has (1 when absent) and how many
             * ticks each frame holds (3 when absent). */
            int frames,
            int frameTicks) {}

    /** The most frames an animation may have. */
    static final int MOST_FRAMES = 64;

    /**
     * Cap on the inflated message size: 4 MiB.
     */
    private static final int MOST = 4 * 1024 * 1024;

    /** Read one gzipped message. Throws if it is not a dressing room
     *  message. */
    static RoomData read(byte[] gzipped) throws IOException {
        byte[] plain;
        try (GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(gzipped))) {
            // Reading one byte past the cap is enough to detect an oversized message without
            // inflating the rest of it.
            plain = in.readNBytes(MOST + 1);
        }
        if (plain.length > MOST) {
            throw new IOException("the message is too big");
        }
        try (Reader reader = new InputStreamReader(new ByteArrayInputStream(plain), StandardCharsets.UTF_8)) {
            // A missing required key gives a NullPointerException from get, and a wrong type
            // throws from a getAs call. Both are caught below and rethrown as IOException.
            JsonObject root = JsonParser.parseReader(reader).getAsJsonObject();
            List<Entry> items = new ArrayList<>();
            for (JsonElement e : root.getAsJsonArray("items")) {
                JsonObject o = e.getAsJsonObject();
                // Price becomes -1 when absent. Frames are clamped to 1..MOST_FRAMES and
                // frameTicks to 1..100, so every entry's frame rate is at least 1.
                items.add(new Entry(
                        o.get("id").getAsString(),
                        o.get("name").getAsString(),
                        o.get("slot").getAsString(),
                        text(o, "priceText"),
                        o.has("price") ? o.get("price").getAsInt() : -1,
                        o.get("owned").getAsBoolean(),
                        o.get("affordable").getAsBoolean(),
                        text(o, "unlock"),
                        o.has("have") ? o.get("have").getAsLong() : -1L,
                        o.has("need") ? o.get("need").getAsInt() : 0,
                        text(o, "icon"),
                        number(o, "frames", 1, MOST_FRAMES),
                        number(o, "frameTicks", 3, 100)));
            }
            Map<String, String> worn = new HashMap<>();
            for (Map.Entry<String, JsonElement> e : root.getAsJsonObject("worn").entrySet()) {
                // Each worn value must be a JSON string; anything else aborts the read.
                worn.put(e.getKey(), e.getValue().getAsString());
            }
            // The JSON key ok fills the worked component. money is the only top-level text that
            // may be null.
            return new RoomData(
                    root.get("open").getAsBoolean(),
                    text(root, "money"),
                    root.get("message").getAsString(),
                    root.get("ok").getAsBoolean(),
                    List.copyOf(items),
                    Map.copyOf(worn));
        } catch (RuntimeException e) {
            // Gzip and read errors above escape as their own IOException. Only JSON and shape
            // errors get this wrapper.
            throw new IOException("not a dressing room message: " + e.getMessage(), e);
        }
    }

    // A number clamped to 1..most, or the fallback when absent or null.
    private static int number(JsonObject o, String key, int otherwise, int most) {
        JsonElement e = o.get(key);
        // For frames, 200 becomes 64, 0 or -5 become 1, and a missing or null value gives 1.
        return e == null || e.isJsonNull() ? otherwise : Math.max(1, Math.min(most, e.getAsInt()));
    }

    private static String text(JsonObject o, String key) {
        JsonElement e = o.get(key);
        // Missing keys and JSON null both give null. A number or boolean comes back as its text,
        // while an object or array throws.
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }
}
