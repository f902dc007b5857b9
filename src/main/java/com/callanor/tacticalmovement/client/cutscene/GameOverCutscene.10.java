/*
 * Runs a client-side death cutscene from static state: while it is active, camera(pt) supplies a
 * replacement eye position with yaw, pitch and roll, and renderOverlay draws the dying effects and
 * then a game-over card once age reaches sceneLength. Both read the same per-tick fields, most
 * kept with an "Old" twin so they can be blended by the partial tick pt. scene picks one camera
 * mode (a fixed flash shot, the severed-head view, the tackle fall, riding the body or crawler, or
 * an offset from the standing spot), then adds shake and kicks and clamps the result. The last
 * helpers probe block collision for ground height and open space.
 */
package com.callanor.tacticalmovement.client.cutscene;

import com.callanor.tacticalmovement.TacticalMovement;
import com.callanor.tacticalmovement.client.BloodFx;
import com.callanor.tacticalmovement.client.cutscene.body.BodyRig;
import com.callanor.tacticalmovement.client.cutscene.body.RigBody;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.GuiPipeline;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.joml.Matrix3x2fStack;

public final class GameOverCutscene {
    /**
     * Shared by camera jitter and static; it is drawn from on every frame, so the shake changes
     * each frame, not each tick.
     */
    private static final Random RANDOM = new Random();

    /**
     * Death variants, each carrying a length; kind also picks camera branches and neck limits in
     * scene.
     */
    private enum Kind {
        PINNED(270), OVERWHELMED(225), DRAGGED(285), DISMEMBERED(286),
        BEATEN(250), AMBUSHED(180), LIFTED(245), SLAMMED(235),
        CHOKED(255), CRAWLING(380), TACKLED(250), MISSED(240);
        final int length;

        Kind(int length) {
            this.length = length;
        }
    }

    private static boolean active;
    private static Kind kind;
    /**
     * Ticks since the scene began; t = age + pt is the time every overlay phase is measured in.
     */
    private static int age;
    /**
     * Shown on the card, with "round" only when it is exactly 1.
     */
    private static int rounds;

    private static ClientLevel level;
    /** Where the player was standing. */
    private static double sx, sy, sz;
    /**
     * Horizontal direction the flash shots are built on.
     */
    private static double awayX, awayZ;

    /**
     * Integer.MIN_VALUE means no body; the debug readout reports "body true" for any other value.
     */
    private static int bodyId = Integer.MIN_VALUE;
    private static RigBody body;
    private static Walker main;

    /** Point of view right after the head is torn off. */
    private static boolean headOff;
    private static Vec3 headCam, headCamOld;
    /**
     * 0 means no flash shot; 1 looks along the away direction, any other value looks across it.
     */
    private static int flashCut;
    private static float white, whiteOld;
    /**
     * Eyelid closure; lids are drawn only above 0.01, scaled by this value.
     */
    private static float swell;
    /** Extra yaw and pitch kicked onto the camera. */
    private static float kickYaw, kickYawOld, kickPitch, kickPitchOld;
    /** Free spectator camera for checking what a body actually does. */
    private static boolean debugView, debugPaused;
    /**
     * Listed in the debug readout only when below 1.
     */
    private static float debugSpeed = 1f;

    /**
     * Distance in blocks the debug camera sits back from the scene centre.
     */
    private static double debugDist = 4;
    /** Grey static just before the screen dies. */
    private static int staticOutTick;
    /**
     * Strength passed to tvStatic each frame; static is drawn only above 0.01.
     */
    private static float staticLevel;
    private static Vec3 crawlDir;
    private static CutsceneClone crawler;
    private static float lookBack, lookBackOld;
    /** A hard close on black when the screen goes out. */
    private static int blackoutTick;
    /**
     * Horizontal offsets from the standing spot for the default camera, blended with their Old
     * values.
     */
    private static double camDX, camDZ, camDXOld, camDZOld;
    /**
     * Tick the tackle fall starts from; the tackle branch needs it to be 0 or more.
     */
    private static int hitTick;
    private static double eyeHeight, eyeHeightOld;
    /**
     * When true the camera follows the crawler or body eye point instead of the standing spot.
     */
    private static boolean inBody;
    /** Where the camera's fall starts. */
    private static Vec3 fallFrom;

    /**
     * Aim point; while look is null scene returns null, so no camera is overridden.
     */
    private static Vec3 look, lookOld;
    private static float roll, rollOld, shake, redPulse;
    /** How far the screen has gone dark, and the fade to black. */
    private static float dark, darkOld, black, blackOld;

    /**
     * Age at which the scene ends and the game-over card starts; 200 until something sets it.
     */
    private static int sceneLength = 200;

    /**
     * The vignette is stretched from a 256 by 256 texture over the whole screen.
     */
    private static final Identifier VIGNETTE = TacticalMovement.id("textures/gui/vignette.png");
    private static final Identifier LID_TOP = TacticalMovement.id("textures/gui/lid_top.png");
    private static final Identifier LID_BOTTOM = TacticalMovement.id("textures/gui/lid_bottom.png");
    private static final Identifier STATIC = TacticalMovement.id("textures/gui/static.png");

    /**
     * Camera for the death cutscene instead of the player's, or null when not running.
     * In debug view it orbits the scene at {@code debugDist}, steered by the player's own view.
     */
    public static float[] camera(float pt) {
        // The debug orbit is built on top of the normal scene camera, so the scene still runs
        // unchanged underneath.
        float[] cut = scene(pt);
        Minecraft mc = Minecraft.getInstance();
        if (cut == null || !debugView || mc.player == null) return cut;
        Vec3 centre = new Vec3(cut[0], cut[1], cut[2]);
        // Centre halfway between the scene eye and the main walker's face, so both stay in frame.
        if (main != null) centre = centre.lerp(main.face(pt), 0.5);
        float yaw = mc.player.getViewYRot(pt);
        float pitch = mc.player.getViewXRot(pt);
        // Steps back along the player's own look direction, so the camera always faces the centre;
        // with debugDist 4 the eye sits 4 blocks behind it.
        Vec3 eye = centre.subtract(Vec3.directionFromRotation(pitch, yaw).scale(debugDist));
        return new float[]{(float) eye.x, (float) eye.y, (float) eye.z, yaw, pitch, 0f};
    }

    /** What the camera is showing, independent of whether the overlay is drawn. Null when not running or finished. */
    private static float[] scene(float pt) {
        if (!active || age >= sceneLength || look == null) return null;

        // The flash shot overrides every other mode and skips shake, kicks and roll.
        if (flashCut != 0) {
            // A fixed shot from the standing spot, looking away or across.
            Vec3 head = new Vec3(sx, sy + 1.62, sz);
            // Flash 1 aims 5 blocks out along the away direction and 0.3 down; otherwise it aims
            // along (-awayZ, awayX), the away direction turned 90 degrees, and 0.4 up. The head
            // sits 1.62 above sy.
            Vec3 aim = flashCut == 1 ? head.add(awayX * 5, -0.3, awayZ * 5)
                    : head.add(-awayZ * 5, 0.4, awayX * 5);
            double dx = aim.x - head.x, dy = aim.y - head.y, dz = aim.z - head.z;
            // Yaw uses atan2(-dx, dz), so aiming along +Z gives yaw 0 and aiming 5 blocks along +X
            // (dx 5, dz 0) gives -90; pitch is negative when aiming up.
            return new float[]{(float) head.x, (float) head.y, (float) head.z,
                    (float) Math.toDegrees(Math.atan2(-dx, dz)),
                    (float) -Math.toDegrees(Math.atan2(dy, Math.sqrt(dx * dx + dz * dz))), 0f};
        }

        Vec3 eye;
        if (headOff && headCam != null) {
            eye = headCamOld.lerp(headCam, pt);
        } else if (kind == Kind.TACKLED && hitTick >= 0 && !inBody && fallFrom != null) {
            // Progress over 9 ticks from hitTick; 4.5 ticks in, smooth is given 0.5.
            double f = smooth((age - hitTick + pt) / 9.0);
            Vec3 target = BodyRig.solve(crawlPose(pt), false).eyes.add(0, 0.14, 0);
            // f * f starts the fall slowly and speeds it up; sin(f * PI) * 0.25 bows the path
            // along crawlDir, zero at both ends and 0.25 at the midpoint.
            eye = fallFrom.lerp(target, f * f)
                    .add(crawlDir.scale(Math.sin(f * Math.PI) * 0.25));
        } else if (inBody && crawler != null) {
            float back = Mth.lerp(pt, lookBackOld, lookBack);
            // Looking back lifts the eye by up to 0.18 more.
            eye = BodyRig.solve(crawlPose(pt), false).eyes.add(0, 0.14 + 0.18 * back, 0);
        } else if (inBody && body != null) {
            eye = body.joints(pt).eyes.add(0, 0.24, 0);
        } else {
            eye = new Vec3(sx + Mth.lerp(pt, camDXOld, camDX),
                    sy + Mth.lerp(pt, eyeHeightOld, eyeHeight),
                    sz + Mth.lerp(pt, camDZOld, camDZ));
        }
        // With shake 1 each axis moves by at most 0.02 blocks.
        double jit = shake * 0.04;
        eye = eye.add((RANDOM.nextDouble() - 0.5) * jit, (RANDOM.nextDouble() - 0.5) * jit,
                (RANDOM.nextDouble() - 0.5) * jit);
        Vec3 aim = lookOld.lerp(look, pt);
        // Yaw/pitch to the look point.
        double dx = aim.x - eye.x, dy = aim.y - eye.y, dz = aim.z - eye.z;
        float yaw = (float) Math.toDegrees(Math.atan2(-dx, dz));
        float pitch = (float) -Math.toDegrees(Math.atan2(dy, Math.sqrt(dx * dx + dz * dz)));
        // Crawling is excluded, since in that mode body is not what the camera rides.
        if (inBody && body != null && kind != Kind.CRAWLING) {
            // Keep the view within a neck's reach of the direction the body faces,
            // taken from the midpoint of two of its points.
            double[] sh0 = arr(body.point(6, pt)), sh1 = arr(body.point(7, pt));
            // If either point is unavailable the neck limit is skipped and the raw aim stands.
            if (sh0 != null && sh1 != null) {
                double bx = (sh0[0] + sh1[0]) / 2 - eye.x;
                double by = (sh0[1] + sh1[1]) / 2 + 0.8 - eye.y;
                double bz = (sh0[2] + sh1[2]) / 2 - eye.z;
                float bodyYaw = (float) Math.toDegrees(Math.atan2(-bx, bz));
                float bodyPitch = (float) -Math.toDegrees(Math.atan2(by, Math.sqrt(bx * bx + bz * bz)));
                // Some kinds allow a wider turn.
                boolean wide = kind == Kind.DISMEMBERED || kind == Kind.AMBUSHED || kind == Kind.MISSED;
                float wrench = wide ? 80f : 45f;
                // wrapDegrees measures the short way round: bodyYaw 10 and yaw 100 give a
                // difference of 90, which clamps to 45, so yaw becomes 55.
                yaw = bodyYaw + Math.clamp(Mth.wrapDegrees(yaw - bodyYaw), -wrench, wrench);
                // Since negative pitch is up, the lower bound limits looking up (30, 60 for
                // AMBUSHED, 85 for MISSED) and looking down is limited to 22 past the body
                // direction.
                pitch = Math.clamp(pitch, bodyPitch - (kind == Kind.AMBUSHED ? 60f :
                        kind == Kind.MISSED ? 85f : 30f), bodyPitch + 22f);
            }
        }
        // Kick offsets on top of the aim.
        yaw += Mth.lerp(pt, kickYawOld, kickYaw);
        pitch += Mth.lerp(pt, kickPitchOld, kickPitch);
        // Random shake on the rotation.
        yaw += (float) ((RANDOM.nextDouble() - 0.5) * shake * 3.0);
        pitch += (float) ((RANDOM.nextDouble() - 0.5) * shake * 3.0);
        // Roll shake is twice the size of the yaw and pitch shake.
        float r = Mth.lerp(pt, rollOld, roll) + (float) ((RANDOM.nextDouble() - 0.5) * shake * 6.0);
        // Pitch is held within 89 degrees so the view never points straight up or down.
        return new float[]{(float) eye.x, (float) eye.y, (float) eye.z, yaw, Math.clamp(pitch, -89f, 89f), r};
    }

    /** A square texture centred at (cx, cy), {@code size} px wide. */
    private static void sprite(GuiGraphicsExtractor g, Identifier tex, int cx, int cy, int size, float alpha, int rgb) {
        // Alpha goes into the top byte of the tint; fully transparent or empty sprites draw
        // nothing.
        int a = Math.round(Math.clamp(alpha, 0f, 1f) * 255f);
        if (a <= 0 || size <= 0) return;
        // Offsetting by size / 2 centres the sprite; the whole 256 texture is scaled to size.
        g.blit(GuiPipeline.TEXTURED, tex, cx - size / 2, cy - size / 2,
                0f, 0f, size, size, 256, 256, 256, 256, a << 24 | rgb);
    }

    /** A full-screen tinted vignette (dark edges). */
    private static void vignette(GuiGraphicsExtractor g, int w, int h, float alpha, int rgb) {
        int a = Math.round(Math.clamp(alpha, 0f, 1f) * 255f);
        if (a <= 0) return;
        g.blit(GuiPipeline.TEXTURED, VIGNETTE, 0, 0, 0f, 0f, w, h, 256, 256, 256, 256, a << 24 | rgb);
    }

    /** TV static over the whole screen at the given strength, with torn bands and a rolling bar. */
    private static void tvStatic(GuiGraphicsExtractor g, int w, int h, float level, float t) {
        // rw is half the screen width, kept between 64 and 500, and rh keeps the screen's aspect:
        // w 854, h 480 gives rw 427 and rh 239.
        level = Math.clamp(level, 0f, 1f);
        int rw = Math.max(64, Math.min(500, w / 2));
        int rh = Math.max(36, Math.min(500, rw * h / Math.max(1, w)));
        // A dark wash at 55% of the level goes under the static.
        g.fill(0, 0, w, h, Math.round(level * 0.55f * 255f) << 24);
        // A random window of the 512 texture is sampled each frame so the grain moves; rw and rh
        // stay at or below 500, so the random bounds remain positive.
        g.blit(GuiPipeline.TEXTURED, STATIC, 0, 0, RANDOM.nextInt(512 - rw), RANDOM.nextInt(512 - rh), w, h, rw, rh,
                512, 512, Math.round(level * 255f) << 24 | 0xFFFFFF);
        // Torn bands, some shifted sideways with a colour fringe.
        int bands = Math.round(level * 6f);
        for (int i = 0; i < bands; i++) {
            int y = RANDOM.nextInt(h);
            // Bound of at least 2 keeps nextInt valid on very short screens.
            int bh = 1 + RANDOM.nextInt(Math.max(2, h / 14));
            // Half as many source rows as screen rows, so each band looks stretched; the band is
            // brighter than the base, up to 1.6 times the level.
            g.blit(GuiPipeline.TEXTURED, STATIC, 0, y, RANDOM.nextInt(512 - rw), RANDOM.nextInt(400), w, bh, rw,
                    Math.max(1, bh / 2), 512, 512, Math.round(Math.min(1f, level * 1.6f) * 255f) << 24 | 0xFFFFFF);
            // About one band in three gets a red or cyan strip shifted -4 to 4 pixels.
            if (RANDOM.nextInt(3) == 0) {
                int off = RANDOM.nextInt(9) - 4;
                g.fill(off, y, w + off, y + bh,
                        Math.round(level * 70f) << 24 | (RANDOM.nextBoolean() ? 0xFF2020 : 0x20E0FF));
            }
        }
        // A darker bar rolling down the screen.
        int roll = (int) (t * 6f % (h + 40)) - 20;
        g.fill(0, roll, w, roll + Math.max(6, h / 16), Math.round(level * 0.5f * 255f) << 24);
    }

    /**
     * The feed cutting out: full static, then the picture collapses into a horizontal
     * line, then a few fading specks of static on black.
     */
    private static void staticOut(GuiGraphicsExtractor g, int w, int h, float st, float t) {
        // Phases by st: full static below 10, collapse to 18, specks to 34, then plain black.
        if (st < 10f) {
            tvStatic(g, w, h, 1f, t);
            return;
        }
        g.fill(0, 0, w, h, 0xFF000000);
        if (st < 18f) {
            float k = (st - 10f) / 8f;
            // half shrinks with (1 - k) squared: at st 14, k is 0.5 and half is h / 8; it never
            // goes below 1 pixel.
            int half = Math.max(1, Math.round(h / 2f * (1f - k) * (1f - k)));
            g.blit(GuiPipeline.TEXTURED, STATIC, 0, h / 2 - half, RANDOM.nextInt(256), RANDOM.nextInt(256), w, half * 2,
                    256, Math.max(1, half), 512, 512, -1);
            return;
        }
        // Specks show on about one frame in four, fading from alpha 200 at st 18 to 0 at 34.
        if (st < 34f && RANDOM.nextInt(4) == 0) {
            int y = RANDOM.nextInt(h);
            g.blit(GuiPipeline.TEXTURED, STATIC, 0, y, RANDOM.nextInt(256), RANDOM.nextInt(256), w, 1 + RANDOM.nextInt(3),
                    256, 2, 512, 512, Math.round((1f - (st - 18f) / 16f) * 200f) << 24 | 0xFFFFFF);
        }
    }

    /**
     * The final shutdown: the picture folds from top and bottom into a glowing line,
     * the line narrows, then a point of light fades out.
     */
    private static void blackout(GuiGraphicsExtractor g, int w, int h, float bt) {
        int cy = h / 2;
        int cx = w / 2;
        // Fold phase up to 4: k squared makes the gap close slowly and then fast, and the closing
        // strip glows up to alpha 200.
        if (bt < 4f) {
            float k = bt / 4f;
            k *= k;
            int gap = Math.max(1, Math.round(h / 2f * (1f - k)));
            g.fill(0, 0, w, cy - gap, 0xFF000000);
            g.fill(0, cy + gap, w, h, 0xFF000000);
            g.fill(0, cy - gap, w, cy + gap, Math.round(k * 200f) << 24 | 0xFFD0C0);
            return;
        }
        g.fill(0, 0, w, h, 0xFF000000);
        if (bt < 9f) {
            float k = (bt - 4f) / 5f;
            // At bt 6.5, k is 0.5 and the line keeps 75% of its half width; thickness falls from 3
            // to 1.
            int half = Math.max(1, Math.round(w / 2f * (1f - k * k)));
            int th = Math.max(1, Math.round(3f * (1f - k)));
            g.fill(cx - half, cy - th, cx + half, cy + th, 0xFFFFF4EC);
            g.fill(cx - half / 2, cy - th - 2, cx + half / 2, cy + th + 2, 0x40FF6040);
            return;
        }
        // The point shrinks from radius 3 to 1 and fades out by 16, with a dim halo three times
        // its size; after that only black remains.
        if (bt < 16f) {
            float a = 1f - (bt - 9f) / 7f;
            int r = Math.max(1, Math.round(3f * a));
            g.fill(cx - r, cy - r, cx + r, cy + r, Math.round(a * 255f) << 24 | 0xFFFFFF);
            g.fill(cx - r * 3, cy - r * 3, cx + r * 3, cy + r * 3, Math.round(a * 50f) << 24 | 0xFF8060);
        }
    }

    /** Screen effects while the scene runs, then the game-over card. */
    public static void renderOverlay(GuiGraphicsExtractor g, DeltaTracker dt) {
        int w = g.guiWidth();
        int h = g.guiHeight();
        float pt = dt.getGameTimeDeltaPartialTick(false);
        float t = age + pt;

        // The debug readout replaces all effects so the scene can be watched bare.
        if (t < sceneLength && debugView) {
            debugReadout(g);
            return;
        }
        if (t < sceneLength) {
            // Dying: a red vignette with darkness creeping in.
            float darkI = Mth.lerp(pt, darkOld, dark);
            // The red vignette never drops below 0.6 and reaches full only with a full pulse.
            float redI = Math.min(1f, 0.6f + redPulse * 0.4f);
            vignette(g, w, h, redI, 0x3C0000);
            if (darkI > 0.01f) {
                // Two black vignettes, one linear and one squared, so the edges darken first and
                // the middle follows.
                vignette(g, w, h, Math.min(1f, darkI * 1.1f), 0x000000);
                vignette(g, w, h, darkI * darkI, 0x000000);
            }
            // Eyelids closing in from top and bottom.
            if (swell > 0.01f) {
                // Lids breathe by 5% either way; the top lid covers up to 60% of the height and
                // the bottom 38%.
                float breathe = 1f + (float) Math.sin(t * 0.3) * 0.05f;
                int lidH = Math.round(h * 0.60f * swell * breathe);
                int keepH = Math.round(h * 0.38f * swell * breathe);
                g.blit(GuiPipeline.TEXTURED, LID_TOP, 0, 0, 0f, 0f, w, lidH, 256, 128, 256, 128, 0xFF0A0000);
                g.blit(GuiPipeline.TEXTURED, LID_BOTTOM, 0, h - keepH, 0f, 0f, w, keepH, 256, 128, 256, 128, 0xFF0A0000);
            }
            if (redPulse > 0.05f) g.fill(0, 0, w, h, Math.round(redPulse * 70f) << 24 | 0x700000);
            BloodFx.drawSplats(g);
            // A white wash.
            float whiteI = Mth.lerp(pt, whiteOld, white);
            if (whiteI > 0.02f) g.fill(0, 0, w, h, Math.round(Math.clamp(whiteI, 0f, 1f) * 255f) << 24 | 0xFFFFFF);
            // Fade to black.
            float blackI = Mth.lerp(pt, blackOld, black);
            if (blackI > 0.01f) g.fill(0, 0, w, h, Math.round(Math.clamp(blackI, 0f, 1f) * 255f) << 24);
            if (staticLevel > 0.01f) tvStatic(g, w, h, staticLevel, t);
            // Negative before staticOutTick and drawn for 40 ticks after it.
            float st = t - staticOutTick;
            if (st >= 0f && st < 40f) staticOut(g, w, h, st, t);
            // The screen switching off.
            float bl = t - blackoutTick;
            if (bl >= 0f && bl < 40f) blackout(g, w, h, bl);
            return;
        }

        float s = t - sceneLength;
        g.fill(0, 0, w, h, 0xFF000000);
        // Text fades in from 6 to 21 ticks after the scene and out from 100 to 120; 13.5 ticks in
        // gives fade 0.5, so alpha 128.
        float fade = Math.clamp((s - 6f) / 15f, 0f, 1f);
        float out = Math.clamp((120f - s) / 20f, 0f, 1f);   // text fades out again at the end
        int a = Math.round(255f * Math.min(fade, out));
        // Below alpha 8 the text is skipped.
        if (a < 8) return;
        Font font = Minecraft.getInstance().font;
        String title = "GAME OVER";
        String sub = "You survived " + rounds + (rounds == 1 ? " round" : " rounds");
        drawCentered(g, font, title, w / 2f, h / 2f - 30f, 4f, (a << 24) | 0xB01010);
        drawCentered(g, font, sub, w / 2f, h / 2f + 14f, 1.6f, (a << 24) | 0xD8D0D0);
    }

    /** Live numbers for tuning a death by eye. */
    private static void debugReadout(GuiGraphicsExtractor g) {
        Font font = Minecraft.getInstance().font;
        List<String> lines = new ArrayList<>();
        lines.add(kind + "  tick " + age + "/" + sceneLength
                + (debugPaused ? "  PAUSED" : "") + (debugSpeed < 1f ? "  x" + debugSpeed : ""));
        // Samples scene at the end of the tick, so the numbers match the tick count.
        float[] cam = scene(1f);
        if (cam != null) lines.add(String.format(Locale.ROOT,
                "eyes  %+.2f %+.2f %+.2f from spot   yaw %.0f pitch %.0f roll %.0f",
                cam[0] - sx, cam[1] - sy, cam[2] - sz, cam[3], cam[4], cam[5]));
        lines.add("inBody " + inBody + "  body " + (bodyId != Integer.MIN_VALUE)
                + "  black " + String.format(Locale.ROOT, "%.2f", black)
                + "  dark " + String.format(Locale.ROOT, "%.2f", dark));
        if (main != null) {
            Vec3 face = main.face(1f), hands = main.hands();
            lines.add(String.format(Locale.ROOT, "zombie  %+.2f %+.2f %+.2f from spot   arrived %s",
                    main.x - sx, main.y - sy, main.z - sz, main.arrived));
            lines.add(String.format(Locale.ROOT, "  kneel %.2f  lean %.1f  headPitch %.0f  yaw %.0f",
                    main.kneel, main.lean, main.headPitch, main.zombie.yBodyRot));
            lines.add(String.format(Locale.ROOT, "  arms R %.2f  L %.2f  in %.2f",
                    main.armR, main.armL, main.armIn));
            if (cam != null) {
                Vec3 eye = new Vec3(cam[0], cam[1], cam[2]);
                lines.add(String.format(Locale.ROOT, "  face %.2f from eyes (%+.2f up)   hands %.2f from eyes",
                        face.distanceTo(eye), face.y - eye.y, hands.distanceTo(eye)));
            }
        }
        lines.add("/got pause  /got step [n]  /got speed <0.05-1>  /got debug [distance]");
        int y = 4;
        for (String line : lines) {
            // Each line gets a dark backing strip fitted to its width, spaced 11 pixels apart.
            g.fill(2, y - 1, 4 + font.width(line), y + 9, 0x90000000);
            g.text(font, line, 3, y, 0xFFFFFFFF, false);
            y += 11;
        }
    }

    private static void drawCentered(GuiGraphicsExtractor g, Font font, String text, float cx, float y, float scale, int color) {
        Matrix3x2fStack pose = g.pose();
        pose.pushMatrix();
        // Translating by half the scaled width before scaling centres the text on cx; the push and
        // pop keep the scale from leaking to later drawing.
        pose.translate(cx - font.width(text) * scale / 2f, y);
        pose.scale(scale, scale);
        g.text(font, text, 0, 0, color, false);
        pose.popMatrix();
    }

    /** Ground level under a point, from real collision. */
    private static double ground(double x, double y, double z) {
        Minecraft mc = Minecraft.getInstance();
        // Without a level or player the point's own height is returned.
        if (level == null || mc.player == null) return y;
        // Footprint half 0.25 (a half-block square), searched 6 blocks down, falling back to one
        // block below y.
        return groundUnder(level, x, y, z, 0.25, 6.0, y - 1.0);
    }

    /**
     * The top of the highest solid surface within {@code depth} below {@code y}, under a
     * {@code 2*half} square footprint there, from real collision; {@code miss} if there is none.
     */
    public static double groundUnder(Level lv, double x, double y, double z, double half, double depth, double miss) {
        // The probe runs from y - depth up to y, so only ground below the point is collected.
        AABB probe = new AABB(x - half, y - depth, z - half, x + half, y, z + half);
        double top = Double.NEGATIVE_INFINITY;
        for (VoxelShape shape : lv.getBlockCollisions(null, probe)) {
            for (AABB box : shape.toAabbs()) {
                // Only boxes topping out at or below y (within 1e-4) count, so a block at y 64
                // under a point at 64.0 returns 64.0, while a wall rising above the point is
                // ignored.
                if (box.maxY <= y + 1e-4 && box.maxY > top && box.intersects(probe)) top = box.maxY;
            }
        }
        // The sentinel stays only when no box qualified.
        return top == Double.NEGATIVE_INFINITY ? miss : top;
    }

    /** Average room around the spot, sampled in eight directions. */
    private static double openness(double x, double y, double z) {
        double sum = 0;
        for (int i = 0; i < 8; i++) {
            // Directions 45 degrees apart; (-sin a, cos a) follows the yaw convention, so a = 0 is
            // +Z and a quarter turn is -X, each sampled out to 6 blocks.
            double a = i * Math.PI / 4;
            sum += roomAt(x, y, z, -Math.sin(a), Math.cos(a), 6.0);
        }
        return sum / 8;
    }

}
