/*
 * Turns zombie hits into blood from two sources: a per-tick scan that watches nearby zombies'
 * hurtTime for rises, and server BloodPayload messages carrying the struck point and kill details.
 * Both reach onHit, which spawns world particles and, for hits close and in view, may queue screen
 * splats; server kills also go to head burst, wound, gore, corpse and sound handlers. Splats sit
 * in a capped list that the HUD layer draws and prunes as they dry. Server reports are stamped in
 * game ticks so the scan skips the hurtTime rise they cause.
 */
package com.callanor.tacticalmovement.client;

import com.callanor.tacticalmovement.TacticalMovement;
import com.callanor.tacticalmovement.client.wounds.Corpses;
import com.callanor.tacticalmovement.client.wounds.GoreChunks;
import com.callanor.tacticalmovement.client.wounds.WoundFx;
import com.callanor.tacticalmovement.network.BloodPayload;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.hud.VanillaHudElements;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Hit feedback:
 *   - blood particles at the struck point of every zombie hit,
 *   - blood splats on the screen for hits close by and roughly ahead,
 *   - a head burst, sounds and corpses for server-reported kills.
 *
 * Hits are detected from rises in a nearby zombie's hurtTime; the server also reports
 * hits directly. `recent` records server-reported hits so their hurtTime echo doesn't
 * replay.
 */
public final class BloodFx {
    private BloodFx() {}

    /** max distance of a hit that can splat the screen */
    private static final double SCREEN_RANGE = 3.5;
    /**
     * Cap on live screen splats; adding past it drops the oldest first.
     */
    private static final int MAX_SPLATS = 8;

    /**
     * One generator shared by all particle spreads, splat chances and splat shapes.
     */
    private static final Random RANDOM = new Random();
    /**
     * Each zombie's hurtTime from the previous tick, keyed by entity id; rebuilt every tick, so
     * zombies that left range drop out.
     */
    private static final Map<Integer, Integer> lastHurt = new HashMap<>();
    /** server-reported hits by entity id; suppresses the hurtTime repeat within the window */
    private static final Map<Integer, Long> recent = new HashMap<>();

    // ================================================================== lifecycle

    public static void register() {
        // Runs the hurtTime scan after every client tick.
        ClientTickEvents.END_CLIENT_TICK.register(BloodFx::tick);
        // server-reported hits, with the struck point
        ClientPlayNetworking.registerGlobalReceiver(BloodPayload.TYPE, (payload, context) -> {
            final Minecraft mc = context.client();
            // Reports that arrive with no player or world are ignored, since onHit and the kill
            // handlers read both.
            if (mc.player == null || mc.level == null) return;
            // Stamped before onHit so the scan skips the hurtTime rise caused by this same hit.
            recent.put(payload.entityId(), mc.level.getGameTime());
            onHit(mc, new Vec3(payload.x(), payload.y(), payload.z()));
            WoundFx.onHit(mc, payload);
            GoreChunks.onHit(mc, payload);
            if (payload.killed()) {
                // Only kind 3 gets the head burst; every kill, whatever its kind, still plays the
                // kill sound and spawns a corpse.
                if (payload.kind() == BloodPayload.HEADSHOT) headBurst(mc, payload);
                ZombieSounds.killed(payload.entityId());
                Corpses.spawn(mc, payload);
            }
        });
        // Drawn before the vanilla crosshair layer, so the crosshair stays on top of any splat.
        HudElementRegistry.attachElementBefore(VanillaHudElements.CROSSHAIR,
                TacticalMovement.id("blood"), BloodFx::render);
    }

    // ================================================================== hit source

    private static void tick(Minecraft mc) {
        final LocalPlayer player = mc.player;
        final ClientLevel level = mc.level;
        // With no player or world the tracked hurtTimes and splats are dropped, so a new world
        // starts without stale comparisons; recent and the recorded kills are dropped too, since
        // their stamps belong to the old world's clock.
        if (player == null || level == null) {
            lastHurt.clear();
            splats.clear();
            recent.clear();
            ZombieSounds.clear();
            return;
        }
        final Map<Integer, Integer> seen = new HashMap<>();
        // Scans a cube reaching 32 blocks out from the player's block on every axis, about 65
        // blocks across.
        for (final Zombie zombie : level.getEntitiesOfClass(Zombie.class,
                new AABB(player.blockPosition()).inflate(32.0))) {
            final int id = zombie.getId();
            final int hurt = zombie.hurtTime;
            final Integer before = lastHurt.get(id);
            final Long told = recent.get(id);
            // A server report within the last five game ticks means the hit was already shown:
            // reported at tick 100, rises at ticks 100 to 104 are skipped and one at 105 is shown.
            final boolean alreadyShown = told != null && level.getGameTime() - told < 5;
            // hurtTime counts down after damage and jumps back up on a new hit, so only a rise
            // counts; a zombie with no reading from the previous tick never fires, so one just
            // entering range does not look hit.
            if (before != null && hurt > before && !alreadyShown) {
                // Without a struck point the blood goes at 65% of the zombie's height, about 1.27
                // blocks up for a 1.95-tall zombie.
                onHit(mc, zombie.position().add(0, zombie.getBbHeight() * 0.65, 0));
            }
            seen.put(id, hurt);
        }
        // Replacing the map with this tick's readings forgets zombies that died, despawned or left
        // the box.
        lastHurt.clear();
        lastHurt.putAll(seen);
        final long now = level.getGameTime();
        // Only the last five ticks matter for suppression, so dropping reports older than 40 ticks
        // just keeps the map small.
        recent.values().removeIf(t -> now - t > 40);
    }

    /**
     * A head kill: the head blows apart in the hit's direction — a cloud of block
     * chunks plus a puff of dark red dust.
     */
    private static void headBurst(final Minecraft mc, final BloodPayload hit) {
        final ClientLevel level = mc.level;
        // A missing or non-living entity gives no burst; the caller has already checked that the
        // level exists.
        if (!(level.getEntity(hit.entityId()) instanceof LivingEntity dead)) return;
        final Vec3 head = dead.position().add(0, dead.getBbHeight() * 0.88, 0);
        Vec3 push = new Vec3(hit.dx(), hit.dy(), hit.dz());
        // The hit direction becomes a push of length 0.25; a near-zero direction gives no push
        // instead of normalising a zero vector.
        push = push.lengthSqr() > 1.0e-6 ? push.normalize().scale(0.25) : Vec3.ZERO;
        final BlockParticleOption chunk = new BlockParticleOption(
                ParticleTypes.BLOCK, Blocks.REDSTONE_BLOCK.defaultBlockState());
        final BlockParticleOption flesh = new BlockParticleOption(
                ParticleTypes.BLOCK, Blocks.NETHER_WART_BLOCK.defaultBlockState());
        // Of the 40 block particles every third is flesh (14) and the rest chunks (26); they
        // scatter around the push sideways but always rise at 0.05 to 0.35, ignoring the push's
        // vertical part.
        for (int i = 0; i < 40; i++) {
            level.addParticle(i % 3 == 0 ? flesh : chunk,
                    head.x + (RANDOM.nextDouble() - 0.5) * 0.4,
                    head.y + (RANDOM.nextDouble() - 0.5) * 0.4,
                    head.z + (RANDOM.nextDouble() - 0.5) * 0.4,
                    push.x + (RANDOM.nextDouble() - 0.5) * 0.35,
                    0.05 + RANDOM.nextDouble() * 0.3,
                    push.z + (RANDOM.nextDouble() - 0.5) * 0.35);
        }
        // 20 larger dust puffs, scale 1.5 to 2.5, motionless and in a slightly wider box than the
        // chunks.
        for (int i = 0; i < 20; i++) {
            level.addParticle(new DustParticleOptions(
                    RANDOM.nextBoolean() ? 0x8A0303 : 0x5E0000, 1.5f + RANDOM.nextFloat()),
                    head.x + (RANDOM.nextDouble() - 0.5) * 0.7,
                    head.y + (RANDOM.nextDouble() - 0.5) * 0.6,
                    head.z + (RANDOM.nextDouble() - 0.5) * 0.7,
                    0, 0, 0);
        }
    }

    /**
     * Callers must ensure mc.level and mc.player are non-null. Particles always spawn; the screen
     * splat is decided afterwards and can stop at any of three checks.
     */
    private static void onHit(Minecraft mc, Vec3 at) {
        final ClientLevel level = mc.level;
        final LocalPlayer player = mc.player;
        // the body takes the spray — particles follow the world, everywhere
        final BlockParticleOption chunk = new BlockParticleOption(
                ParticleTypes.BLOCK, Blocks.REDSTONE_BLOCK.defaultBlockState());
        // 14 chunks in a 0.4 by 0.5 by 0.4 box, drifting up to 0.15 sideways and up to 0.25
        // upward.
        for (int i = 0; i < 14; i++) {
            level.addParticle(chunk,
                    at.x + (RANDOM.nextDouble() - 0.5) * 0.4,
                    at.y + (RANDOM.nextDouble() - 0.5) * 0.5,
                    at.z + (RANDOM.nextDouble() - 0.5) * 0.4,
                    (RANDOM.nextDouble() - 0.5) * 0.3,
                    RANDOM.nextDouble() * 0.25,
                    (RANDOM.nextDouble() - 0.5) * 0.3);
        }
        for (int i = 0; i < 10; i++) {
            final int color = RANDOM.nextBoolean() ? 0x8A0303 : 0x5E0000;
            level.addParticle(new DustParticleOptions(color, 1.0f + RANDOM.nextFloat()),
                    at.x + (RANDOM.nextDouble() - 0.5) * 0.6,
                    at.y + (RANDOM.nextDouble() - 0.5) * 0.7,
                    at.z + (RANDOM.nextDouble() - 0.5) * 0.6,
                    0, 0, 0);
        }

        // the camera spray needs the hit in your face: close and roughly ahead
        final double dist = player.position().add(0, 1, 0).distanceTo(at);
        // Distance is taken from one block above the player's feet, not from the eyes.
        if (dist > SCREEN_RANGE) return;
        final Vec3 look = player.getViewVector(1.0f);
        final Vec3 to = at.subtract(player.getEyePosition()).normalize();
        // Both vectors are unit length, so a dot of at least 0.3 keeps hits within about 72
        // degrees of the view direction.
        if (look.dot(to) < 0.3) return;
        // Hits at 2.5 blocks or closer splat 85% of the time; farther ones, up to 3.5 blocks,
        // splat 40% of the time.
        final double chance = dist <= 2.5 ? 0.85 : 0.4;
        if (RANDOM.nextDouble() > chance) return;

        // Three in ten accepted hits add two splats instead of one.
        final int count = RANDOM.nextDouble() < 0.3 ? 2 : 1;
        for (int i = 0; i < count; i++) {
            // Removing index 0 drops the oldest splat, so the list never exceeds MAX_SPLATS.
            if (splats.size() >= MAX_SPLATS) splats.remove(0);
            splats.add(Splat.random());
        }
    }

    /** Shows a hit at the given point, with the usual chance of a screen splat. */
    public static void spray(final Vec3 at) {
        // Does nothing outside a world.
        final Minecraft mc = Minecraft.getInstance();
        if (mc.level != null && mc.player != null) onHit(mc, at);
    }

    /** Adds one screen splat unconditionally. */
    public static void screenSplat() {
        // Skips the distance, direction and chance checks but keeps the same cap.
        if (splats.size() >= MAX_SPLATS) splats.remove(0);
        splats.add(Splat.random());
    }

    /** Draws the splats on demand. */
    public static void drawSplats(final GuiGraphicsExtractor graphics) {
        // Shares render's pruning, so drawing here also removes expired splats.
        render(graphics);
    }

    // ================================================================== screen splat

    /**
     * An on-screen blood splat: a random burst of blobs, spikes and droplets placed away
     * from the screen centre, with drips running down; it fades in fast and dries out.
     */
    private static final class Splat {
        /**
         * Each fraction lies within 0.03 to 0.97 of the GUI width or height.
         */
        float fx, fy;          // screen fraction
        /**
         * Age is measured from System.nanoTime in real time, independent of game ticks.
         */
        long born;
        float life;            // seconds until fully dry
        /**
         * Peak alpha factor, 0.75 to 0.95.
         */
        float opacity;
        /**
         * Packed RGB colours without alpha; render adds the alpha byte.
         */
        int dark, light;
        final List<int[]> runs = new ArrayList<>();  // [yOff, xStart, xEnd] relative, light flag
        final List<int[]> drips = new ArrayList<>(); // [xOff, yOff, width, length]

        static Splat random() {
            Splat s = new Splat();
            s.born = System.nanoTime();
            s.life = 3.0f + RANDOM.nextFloat() * 5.0f;
            s.opacity = 0.75f + RANDOM.nextFloat() * 0.2f;
            // not centre-locked: keep out of the middle of the screen
            final float inner = RANDOM.nextFloat() < 0.85f ? 0.72f : 0.5f;
            float ring;
            // ring is the distance from the screen centre with each axis scaled to -1..1: fx 0.9,
            // fy 0.5 gives 0.8, which passes even the 0.72 limit; corners reach about 1.33, so
            // some position always passes.
            do {
                s.fx = 0.03f + RANDOM.nextFloat() * 0.94f;
                s.fy = 0.03f + RANDOM.nextFloat() * 0.94f;
                final float ex = (s.fx - 0.5f) / 0.5f;
                final float ey = (s.fy - 0.5f) / 0.5f;
                ring = (float) Math.sqrt(ex * ex + ey * ey);
            } while (ring < inner);

            s.dark = RANDOM.nextBoolean() ? 0x6B0000 : 0x7A0505;
            s.light = 0x9C1010;
            // Base radius r is 14 to 39 GUI pixels.
            final int r = 14 + RANDOM.nextInt(26);
            final int size = r * 3;
            // The grid is 2·3r+1 square with its centre at (size, size), so r 20 gives 121 by 121.
            // Three radii of margin holds the farthest droplet, under 2.7r out plus at most r/8
            // radius.
            final boolean[][] cover = new boolean[size * 2 + 1][size * 2 + 1];
            final boolean[][] centre = new boolean[size * 2 + 1][size * 2 + 1];

            // 7 to 12 overlapping blobs of radius 0.35r to 0.85r, each shifted up to 0.55r from
            // the centre, build the ragged main body.
            final int blobs = 7 + RANDOM.nextInt(6);
            for (int i = 0; i < blobs; i++) {
                final double ang = RANDOM.nextDouble() * Math.PI * 2;
                final double off = RANDOM.nextDouble() * r * 0.55;
                final int rr = (int) (r * (0.35 + RANDOM.nextDouble() * 0.5));
                disc(cover, size + (int) (Math.cos(ang) * off), size + (int) (Math.sin(ang) * off), rr);
            }
            // The core disc of radius 0.35r is marked only in centre; core cells that no blob
            // covers are never drawn.
            disc(centre, size, size, (int) (r * 0.35));

            // fingers spraying out, tapering as they go
            final int spikes = 4 + RANDOM.nextInt(5);
            // 4 to 8 spikes, 0.9r to 2.0r long, are stamped as discs every 2 pixels from 0.5r
            // outward with a radius that shrinks toward the tip, floored at 1: r 20 and length 30
            // give radius 2 at t 10 and 1 near the end.
            for (int i = 0; i < spikes; i++) {
                final double ang = RANDOM.nextDouble() * Math.PI * 2;
                final double len = r * (0.9 + RANDOM.nextDouble() * 1.1);
                for (double t = r * 0.5; t < len; t += 2.0) {
                    final int rr = (int) Math.max(1.0, r * 0.18 * (1.0 - t / len));
                    disc(cover, size + (int) (Math.cos(ang) * t), size + (int) (Math.sin(ang) * t), rr);
                }
            }
            // and scattered droplets out the rim
            final int drops = 6 + RANDOM.nextInt(10);
            // 6 to 15 droplets land 1.1r to 2.7r from the centre with radius 1 to r/8, so r below
            // 16 gives only radius 1.
            for (int i = 0; i < drops; i++) {
                final double ang = RANDOM.nextDouble() * Math.PI * 2;
                final double d = r * (1.1 + RANDOM.nextDouble() * 1.6);
                disc(cover, size + (int) (Math.cos(ang) * d), size + (int) (Math.sin(ang) * d),
                        1 + RANDOM.nextInt(Math.max(1, r / 8)));
            }

            // bake to horizontal runs; light = touched by a central disc
            final int oy = size, ox = size;
            // Each row is cut into runs of covered pixels sharing one light flag; a run ends where
            // cover stops or the flag flips, so cover 5..9 with centre 7..8 yields 5–7 dark, 7–9
            // light and 9–10 dark, ends exclusive.
            for (int y = 0; y < cover.length; y++) {
                int x = 0;
                while (x < cover.length) {
                    if (!cover[y][x]) { x++; continue; }
                    final boolean light = centre[y][x];
                    final int start = x;
                    while (x < cover.length && cover[y][x] && centre[y][x] == light) x++;
                    s.runs.add(new int[]{y - oy, start - ox, x - ox, light ? 1 : 0});
                }
            }

            // drips running down from the lower rim
            final int drips = 1 + RANDOM.nextInt(3);
            // Each drip takes a column within about r/2 of the centre and starts two pixels above
            // that column's lowest painted pixel; drips are 2 to 3 wide and 0.6r to 2.0r long.
            for (int i = 0; i < drips; i++) {
                final int dx = (int) ((RANDOM.nextDouble() - 0.5) * r);
                final int startY = lowestCovered(cover, size + dx) - size - 2;
                // An empty column makes lowestCovered return -1, which puts startY at -size-3 and
                // skips that drip.
                if (startY >= -size) {
                    s.drips.add(new int[]{dx, startY, 2 + RANDOM.nextInt(2),
                            (int) (r * (0.6 + RANDOM.nextDouble() * 1.4))});
                }
            }
            return s;
        }

        /**
         * Paints a solid circle row by row with half-width floor(sqrt(r²-y²)); r 2 gives
         * half-widths 0, 1, 2, 1, 0. Cells off the square grid are skipped, so shapes may overhang
         * its edge.
         */
        private static void disc(boolean[][] grid, int cx, int cy, int r) {
            for (int y = -r; y <= r; y++) {
                final int half = (int) Math.sqrt(r * r - y * y);
                final int row = cy + y;
                if (row < 0 || row >= grid.length) continue;
                for (int x = cx - half; x <= cx + half; x++) {
                    if (x >= 0 && x < grid.length) grid[row][x] = true;
                }
            }
        }

        /**
         * The bottom-most painted row is the largest index, since GUI y grows downward; -1 means
         * an empty or out-of-range column.
         */
        private static int lowestCovered(boolean[][] grid, int x) {
            if (x < 0 || x >= grid.length) return -1;
            for (int y = grid.length - 1; y >= 0; y--) {
                if (grid[y][x]) return y;
            }
            return -1;
        }
    }

    /**
     * Live splats, oldest first.
     */
    private static final List<Splat> splats = new ArrayList<>();

    /**
     * The splat centre is scaled to the current GUI size each frame, so splats follow a resized
     * window.
     */
    private static void render(final GuiGraphicsExtractor graphics) {
        if (splats.isEmpty()) return;
        final long now = System.nanoTime();
        final int w = graphics.guiWidth();
        final int h = graphics.guiHeight();
        for (final var it = splats.iterator(); it.hasNext(); ) {
            final Splat s = it.next();
            final float age = (now - s.born) / 1.0e9f;
            if (age >= s.life) { it.remove(); continue; }

            // Alpha ramps in over 0.08 s and fades over the last 1.5 s, times opacity: life 5, age
            // 4 and opacity 0.85 give 1 × 0.667 × 0.85 ≈ 0.57, so a is 144.
            final float alpha = Math.clamp(age / 0.08f, 0f, 1f)              // hits the glass
                    * Math.clamp((s.life - age) / 1.5f, 0f, 1f) * s.opacity; // dries out
            final int a = ((int) (alpha * 255)) & 0xFF;
            // Nearly invisible splats are skipped for this frame but stay listed until they
            // expire.
            if (a <= 2) continue;
            final int cx = Math.round(s.fx * w);
            final int cy = Math.round(s.fy * h);
            final int dark = (a << 24) | s.dark;
            // The core gets 10 more alpha, capped at 255; both colours carry alpha in the top
            // byte.
            final int light = (Math.min(255, a + 10) << 24) | s.light;

            // Each run is a one-pixel-tall rectangle; fill's right edge is exclusive, matching the
            // baked run ends.
            for (final int[] r : s.runs) {
                graphics.fill(cx + r[1], cy + r[0], cx + r[2], cy + r[0] + 1, r[3] == 1 ? light : dark);
            }
            // drips slide down with a quadratic ease-out over ~2.5s
            final float run = Math.clamp(age / 2.5f, 0f, 1f);
            // At 1.25 s run is 0.5 and the drip shows 0.75 of its length; from 2.5 s on it is at
            // full length.
            final float slide = 1.0f - (1.0f - run) * (1.0f - run);
            for (final int[] d : s.drips) {
                final int len = Math.round(d[3] * slide);
                // A drip whose length still rounds to zero draws nothing.
                if (len <= 0) continue;
                graphics.fill(cx + d[0], cy + d[1], cx + d[0] + d[2], cy + d[1] + len, dark);
                // A bead one pixel wider on each side and three rows tall sits at the drip's tip
                // and moves down with it.
                graphics.fill(cx + d[0] - 1, cy + d[1] + len - 2, cx + d[0] + d[2] + 1, cy + d[1] + len + 1, dark);
            }
        }
    }
}
