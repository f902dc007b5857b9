/*
 * Moves figure sizes between this client and the server through Fabric play networking. register
 * installs a receiver that parses incoming size JSON into FigureSizes, and wipes every stored size
 * on joining or leaving a server. send clamps and rounds three sizes, packs them into a JSON
 * object and sends it, but only when the server accepts that payload type. Incoming data is keyed
 * by player UUID: a set object maps ids to size arrays, and a clear array lists ids to drop.
 */
package com.callanor.tacticalmovement.client.cosmetics;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.callanor.tacticalmovement.TacticalMovement;
import com.callanor.tacticalmovement.client.cosmetics.physics.FigureSizes;
import com.callanor.tacticalmovement.network.FigureSizePayload;
import com.callanor.tacticalmovement.network.FigureSizesPayload;

import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;

/**
 * The figure sizes, both ways: the client sends its own sizes to the
 * server and receives the sizes of the players it sees.
 */
public final class FigureSync {
    private FigureSync() {
    }

    public static void register() {
        // Each sizes payload carries its data as a JSON string, which read parses.
        ClientPlayNetworking.registerGlobalReceiver(
                FigureSizesPayload.TYPE,
                (payload, context) -> read(payload.json()));

        // Sizes from a previous connection do not carry over.
        ClientPlayConnectionEvents.JOIN.register((handler, sender, client) ->
                FigureSizes.clearAll());
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) ->
                FigureSizes.clearAll());
    }

    /** Can the server receive sizes? */
    public static boolean supported() {
        // True only when the connected server has declared that it accepts the single-size payload
        // type.
        return ClientPlayNetworking.canSend(FigureSizePayload.TYPE);
    }

    /** Ask the server to set them. Does nothing if the server cannot
     *  receive them. */
    public static void send(float bust, float hips, float muscle) {
        if (!supported()) {
            return;
        }
        JsonObject body = new JsonObject();
        body.addProperty("bust", round(bust));
        body.addProperty("hips", round(hips));
        body.addProperty("muscle", round(muscle));
        ClientPlayNetworking.send(new FigureSizePayload(body.toString()));
    }

    private static float round(float v) {
        // Clamps to 0..1, then rounds to hundredths. For example, 0.456 becomes 45.6, rounds to 46
        // and gives 0.46; 1.3 gives 1.0 and -0.2 gives 0.
        float c = Math.max(0F, Math.min(1F, v));
        return Math.round(c * 100F) / 100F;
    }

    private static void read(String json) {
        try {
            // Both set and clear are optional. In set, each array holds the two chosen sizes and
            // may hold a third, muscle value.
            JsonObject body = JsonParser.parseString(json).getAsJsonObject();
            if (body.has("set")) {
                for (Map.Entry<String, JsonElement> entry : body.getAsJsonObject("set").entrySet()) {
                    UUID id = uuid(entry.getKey());
                    JsonArray sizes = entry.getValue().getAsJsonArray();
                    // A bad id or an array with fewer than two numbers skips only that entry, not
                    // the whole message.
                    if (id == null || sizes.size() < 2) {
                        continue;
                    }
                    FigureSizes.setChosen(id, sizes.get(0).getAsFloat(), sizes.get(1).getAsFloat());
                    // A two-element array sets muscle to 0.5.
                    FigureSizes.setMuscle(id, sizes.size() >= 3 ? sizes.get(2).getAsFloat() : 0.5F);
                }
            }
            if (body.has("clear")) {
                for (JsonElement entry : body.getAsJsonArray("clear")) {
                    FigureSizes.clearChosen(uuid(entry.getAsString()));
                }
            }
        } catch (RuntimeException e) {
            // Malformed JSON or a wrongly typed value ends reading at that point. Entries applied
            // before the failure stay applied.
            TacticalMovement.LOGGER.warn("Could not read the figure sizes: {}", e.toString());
        }
    }

    private static UUID uuid(String text) {
        try {
            // Lower-casing with Locale.ROOT keeps the result independent of the system locale.
            // Malformed text gives null instead of throwing.
            return UUID.fromString(text.toLowerCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
