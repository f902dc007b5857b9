/*
 * Shows each running power-up as an icon, with a timer line under it, in a centred row above the
 * stamina bar. The receiver decodes the payload's flat int list as (id, remaining ticks, total
 * length ticks) triples, converts them to absolute System.nanoTime deadlines and replaces the
 * shared RUNNING list. The disconnect handler clears that list, and render reads it each frame.
 * Render drops expired entries and computes a pop-in, a flicker and the line's fill from the
 * current time.
 */
package com.callanor.tacticalmovement.client;

import com.callanor.tacticalmovement.TacticalMovement;
import com.callanor.tacticalmovement.network.PowerUpsPayload;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.hud.VanillaHudElements;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.GuiPipeline;
import net.minecraft.resources.Identifier;

/** Running power-up icons in a row above the stamina bar, with fade-in, flicker, and a draining line. */
public final class PowerUpHud {
    private PowerUpHud() {
    }

    /**
     * Layout sizes in GUI pixels.
     */
    private static final int SIZE = 26;
    private static final int GAP = 6;
    private static final int BAR_H = 2;
    /** Where the stamina bar sits — icons and their line ride above it. */
    private static final int STAMINA_Y = 66;
    private static final int ABOVE_STAMINA = 6;
    /** Icon textures (textures/gui/powerup_*.png), indexed by power-up id. */
    private static final Identifier[] ICONS = {
            null,
            TacticalMovement.id("textures/gui/powerup_insta_kill.png"),
            TacticalMovement.id("textures/gui/powerup_double_points.png"),
            TacticalMovement.id("textures/gui/powerup_fire_sale.png")};

    /**
     * endsAt is an absolute System.nanoTime deadline, lengthTicks is the full duration used for
     * the line, and since is when this id was first seen, which drives the pop-in.
     */
    private record Running(int id, long endsAt, int lengthTicks, long since) {}

    private static final List<Running> RUNNING = new ArrayList<>();

    public static void register() {
        ClientPlayNetworking.registerGlobalReceiver(PowerUpsPayload.TYPE, (payload, context) -> {
            long now = System.nanoTime();
            List<Integer> v = payload.values();
            List<Running> next = new ArrayList<>();
            // The i + 2 bound accepts only complete triples: with 7 values, two triples are read
            // and the seventh is ignored.
            for (int i = 0; i + 2 < v.size(); i += 3) {
                int id = v.get(i);
                // Ids with no icon are dropped, including id 0, whose slot in ICONS is null.
                if (id <= 0 || id >= ICONS.length) {
                    continue;
                }
                // Keep the first-seen start so a re-sent tuple doesn't restart the fade.
                long since = now;
                // An id already running keeps its old start time; a new one starts now.
                for (Running r : RUNNING) {
                    if (r.id() == id) {
                        since = r.since();
                    }
                }
                // Remaining ticks become nanoseconds at 50 ms per tick, so 600 ticks is 30 s.
                // lengthTicks is held to at least 1 so the draining line never divides by zero.
                next.add(new Running(id, now + v.get(i + 1) * 50_000_000L, Math.max(1, v.get(i + 2)), since));
            }
            // Sorting by id keeps each icon in a fixed slot whatever order the payload uses.
            next.sort((a, b) -> Integer.compare(a.id(), b.id()));
            // The list is replaced, not merged, so a power-up missing from the payload disappears
            // and an empty payload clears the row.
            RUNNING.clear();
            RUNNING.addAll(next);
        });
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> RUNNING.clear());

        HudElementRegistry.attachElementAfter(
                VanillaHudElements.CROSSHAIR,
                TacticalMovement.id("powerups"),
                HudSway.wrap(PowerUpHud::render)
        );
    }

    private static void render(GuiGraphicsExtractor g) {
        if (RUNNING.isEmpty()) {
            return;
        }
        long now = System.nanoTime();
        List<Running> shown = new ArrayList<>();
        for (Running r : RUNNING) {
            if (r.endsAt() > now) {
                shown.add(r);
            }
        }
        if (shown.isEmpty()) {
            return;
        }
        // Example: three icons need 3 × 26 + 2 × 6 = 90 px, and x starts 45 px left of the screen
        // centre.
        int total = shown.size() * SIZE + (shown.size() - 1) * GAP;
        int x = g.guiWidth() / 2 - total / 2;
        // The row's top edge sits one icon height, plus the line and 2 px of spacing, above the
        // ABOVE_STAMINA offset from STAMINA_Y.
        int y = g.guiHeight() - STAMINA_Y - ABOVE_STAMINA - BAR_H - 2 - SIZE;
        for (Running r : shown) {
            float left = (r.endsAt() - now) / 1e9f;
            float age = (now - r.since()) / 1e9f;
            // Over the first 0.2 s, pop ramps from 0 to 1.
            float pop = Math.clamp(age / 0.2f, 0f, 1f); // fade + grow in
            // Under 5s: icon flickers; under 2s it flips faster.
            boolean on = left > 5f || ((int) (left * (left > 2f ? 4 : 10)) % 2) == 0;
            // Example: with 4 s left, (int)(4 × 4) = 16 is even, so the icon is on; at 3.9 s it
            // gives 15, so it is off. The icon switches every 0.25 s and, below 2 s, every 0.1 s.
            // Its size grows from 60% of SIZE (16 px) to the full 26 px as pop rises.
            int size = Math.round(SIZE * (0.6f + 0.4f * pop));
            int cx = x + SIZE / 2;
            int cy = y + SIZE / 2;
            if (on) {
                // A dark plate 2 px wider than the icon on each side.
                g.fill(cx - size / 2 - 2, cy - size / 2 - 2, cx + size / 2 + 2, cy + size / 2 + 2,
                        0x50300000);
                // pop is used as the icon's alpha in the top byte, with white RGB so the texture
                // colours are unchanged.
                g.blit(GuiPipeline.TEXTURED, ICONS[r.id()], cx - size / 2, cy - size / 2,
                        0f, 0f, size, size, 64, 64, 64, 64, (Math.round(255f * pop) << 24) | 0xFFFFFF);
            }
            // Draining line: full → empty across the power-up's length.
            float frac = Math.clamp(left * 20f / r.lengthTicks(), 0f, 1f);
            // The fill fraction converts seconds left back to ticks: 15 s left of a 600-tick
            // power-up gives 300 / 600 = 0.5. The line is drawn even while the icon is flickered
            // off.
            int barY = y + SIZE + BAR_H;
            g.fill(x, barY, x + SIZE, barY + BAR_H, 0x90200000);
            g.fill(x, barY, x + Math.round(SIZE * frac), barY + BAR_H, 0xFFD02018);
            // x is the left edge of the slot, and the icon is drawn centred in it at its current
            // size.
            x += SIZE + GAP;
        }
    }
}
