/*
 * Holds an editable held-item transform (rotation in degrees, translation, uniform scale) in
 * static fields shared between the input side and the render side. Keyboard polling in tick, the
 * chat command, toggle and addScale write the fields, and applyPose reads them on every render
 * while the editor is on. The previous-tick key flags make toggle, flip and copy fire once per
 * press instead of once per tick. copy writes the current values out as item-model JSON to the
 * system clipboard and to chat.
 */
package com.callanor.tacticalmovement.client;

import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.blaze3d.vertex.PoseStack;

import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

import org.joml.Matrix4f;
import org.joml.Quaternionf;

/**
 * Held-item transform editor. {@code /knife}, {@code /mzknife} or K toggle; mouse rotates,
 * WASD/space/V nudge, Q/E roll, wheel scales, C copies the JSON to clipboard + chat.
 */
public final class KnifeEditor {
    private KnifeEditor() {
    }

    /**
     * Written by tick, toggle, command and addScale, and read by applyPose; the values persist
     * after the editor is switched off but have no effect until it is on again.
     */
    public static boolean active = false;
    public static float yaw = 0, pitch = 0, roll = 0;
    public static float tx = 0, ty = 0, tz = 0;
    public static float scale = 1f;

    /**
     * Key state from the previous tick: an action fires only on the tick its key goes from up to
     * down, so holding the key does not repeat it.
     */
    private static boolean kDown = false;
    private static boolean cDown = false;
    private static boolean fDown = false;

    public static void toggle() {
        active = !active;
        // Switching on resets everything to the identity transform, so each session starts from
        // the base held-item pose; switching off keeps the values.
        if (active) {
            tz = 0.0f;
            ty = 0.0f;
            tx = 0.0f;
            roll = 0;
            pitch = 0;
            yaw = 0;
            scale = 1f;
        }
        Minecraft mc = Minecraft.getInstance();
        // With no player, for example before joining a world, the state still flips but no message
        // is sent.
        if (mc.player != null) {
            mc.player.sendSystemMessage(Component.literal(active
                    ? "Knife editor ON - mouse rotate, shift/ctrl drag move, WASD move, space up / V down, Q/E roll, F flip, wheel scale, C copy, K off"
                    : "Knife editor OFF"));
        }
    }

    public static boolean command(String msg) {
        String m = msg.trim();
        if (!(m.startsWith("/knife") || m.startsWith("/mzknife"))) {
            return false;
        }
        // cut is the length of whichever prefix matched, so "/knife off" gives arg "off" and
        // "/mzknife" alone gives an empty arg.
        int cut = m.startsWith("/mzknife") ? 8 : 6;
        String arg = m.length() > cut ? m.substring(cut).trim() : "";
        // "off" only ever deactivates and sends no chat message; no argument or any other argument
        // toggles.
        if (arg.equals("off")) {
            active = false;
            return true;
        }
        toggle();
        return true;
    }

    /** Apply the editor nudge after the base held-item transform. */
    public static void applyPose(PoseStack.Pose pose) {
        if (!active) {
            return;
        }
        // Translation is applied first, so it is not turned by the rotation or stretched by the
        // scale that follow.
        pose.translate(tx, ty, tz);
        // The pitch angle turns about X, yaw about Y and roll about Z; the degree fields are
        // converted to radians here.
        Quaternionf q = new Quaternionf().rotationXYZ(
                (float) Math.toRadians(pitch),
                (float) Math.toRadians(yaw),
                (float) Math.toRadians(roll));
        pose.mulPose(new Matrix4f().rotation(q));
        // A scale of exactly 1 would be the identity, so the call is skipped.
        if (scale != 1f) {
            pose.scale(scale, scale, scale);
        }
    }

    /** Whether either shift key is held. */
    public static boolean shiftHeld() {
        return InputConstants.isKeyDown(225) || InputConstants.isKeyDown(229);
    }

    /** Whether either ctrl key is held. */
    public static boolean ctrlHeld() {
        return InputConstants.isKeyDown(224) || InputConstants.isKeyDown(228);
    }

    /** Wheel zoom, clamped to 0.05..4. */
    public static void addScale(float d) {
        // Example: 3.98 + 0.05 clamps to 4.0 and 0.06 - 0.1 clamps to 0.05, so the scale never
        // reaches zero or goes negative.
        scale = Math.max(0.05f, Math.min(4.0f, scale + d));
    }

    private static boolean down(int k) {
        return InputConstants.isKeyDown(k);
    }

    /** Keyboard handling (toggle, fly, roll, flip, copy); called once per client tick. */
    public static void tick(Minecraft mc) {
        if (mc.player == null) {
            return;
        }
        // Keys typed into an open screen, such as chat, are text and not editor input.
        if (mc.gui.screen() != null) {
            return;
        }
        // The toggle key is read before the active check so that it can also switch the editor on.
        boolean k = down(14);
        if (k && !kDown) {
            toggle();
        }
        kDown = k;
        if (!active) {
            return;
        }
        // Fly: W/S forward/back (Z), A/D strafe (X), Space up, V down.
        if (down(26)) {
            // Each held key moves the item 0.01 units per tick, so holding it for 20 ticks moves
            // it 0.2; the roll keys turn it 1.5 degrees per tick.
            tz -= 0.01;
        }
        if (down(22)) {
            tz += 0.01;
        }
        if (down(4)) {
            tx -= 0.01;
        }
        if (down(7)) {
            tx += 0.01;
        }
        if (down(44)) {
            ty += 0.01;
        }
        if (down(25)) {
            ty -= 0.01;
        }
        if (down(20)) {
            roll -= 1.5f;
        }
        if (down(8)) {
            roll += 1.5f;
        }
        // F: flip the gun 180 (single press).
        boolean f = down(9);
        if (f && !fDown) {
            // yaw is not wrapped, so repeated flips give 180, 360, 540 and so on.
            yaw += 180f;
        }
        fDown = f;
        // C: copy the pose as item-JSON to the clipboard AND chat (single press).
        boolean c = down(6);
        if (c && !cDown) {
            copy(mc);
        }
        cDown = c;
    }

    private static void copy(Minecraft mc) {
        // The rotation is written as pitch, yaw, roll, matching the X, Y, Z order applyPose uses;
        // the single scale value is repeated for all three axes.
        String j = String.format(
                "{\"firstperson_righthand\":{\"rotation\":[%.3f,%.3f,%.3f],"
                        + "\"translation\":[%.3f,%.3f,%.3f],\"scale\":[%.3f,%.3f,%.3f]}}",
                pitch, yaw, roll, tx, ty, tz, scale, scale, scale);
        // Any failure to reach the system clipboard is swallowed so the JSON still reaches chat.
        try {
            Clipboard cb = Toolkit.getDefaultToolkit().getSystemClipboard();
            cb.setContents(new StringSelection(j), null);
        } catch (Throwable ignored) {
        }
        // mc.player is non-null here because tick, the only caller, returns early without a
        // player.
        mc.player.sendSystemMessage(Component.literal(j));
    }
}
