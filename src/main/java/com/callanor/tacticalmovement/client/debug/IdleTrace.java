/*
 * Logs player model part poses to idle-trace.csv in the game directory while on is true. A caller
 * stages animation values through note(), and record() then writes them as one row together with
 * the rotation and offset of up to ten model parts, after which the staged values are cleared.
 * Rows for each render state id are throttled to one per 2 ms. When on is false, the next record()
 * call closes the writer; setting it true again reopens the file, which Files.newBufferedWriter
 * truncates by default, and writes a fresh header.
 */
package com.callanor.tacticalmovement.client.debug;

import com.callanor.tacticalmovement.client.animation.WorldClock;

import java.io.BufferedWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.player.PlayerModel;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;

public final class IdleTrace {
    /**
     * Read on every record() call: false closes any open writer and writes nothing.
     */
    public static boolean on;
    public static int kind;
    public static float prog, env, weight, fade; // set through note(), cleared after each recorded row
    private static BufferedWriter out;
    /**
     * Time in nanoseconds of the last row written for each render state id, used for throttling.
     */
    private static final Map<Integer, Long> LAST = new HashMap<>();
    private IdleTrace() {}

    /**
     * Values staged here go only into the next row that is written; a throttled call keeps them
     * for the row after.
     */
    public static void note(int k, float p, float e, float w, float f) { kind = k; prog = p; env = e; weight = w; fade = f; }

    public static void record(AvatarRenderState state, PlayerModel m) {
        if (!on) {
            if (out != null) { try { out.close(); } catch (IOException ignored) {} out = null; }
            return;
        }
        long now = System.nanoTime();
        Long last = LAST.get(state.id);
        // A call for the same id within 2 ms of its last written row returns before the staged
        // values are cleared.
        if (last != null && now - last < 2_000_000L) return; // 2ms
        LAST.put(state.id, now);
        try {
            if (out == null) {
                Path p = FabricLoader.getInstance().getGameDir().resolve("idle-trace.csv");
                out = Files.newBufferedWriter(p);
                StringBuilder h = new StringBuilder("t,clock,id,age,kind,prog,env,w,fade");
                // The header has 9 fixed columns plus 6 for each of the 10 parts, 69 columns in
                // all.
                for (String n : new String[]{"head", "body", "rarm", "larm", "rleg", "lleg", "rfore", "lfore", "rshin", "lshin"})
                    h.append(',').append(n).append("_xr,").append(n).append("_yr,").append(n).append("_zr,").append(n).append("_x,").append(n).append("_y,").append(n).append("_z");
                out.write(h.toString());
                out.newLine();
            }
            StringBuilder b = new StringBuilder();
            // The first column is nanoTime in seconds; the second is the animation world clock.
            b.append(now / 1e9).append(',').append(WorldClock.seconds()).append(',').append(state.id).append(',').append(state.ageInTicks)
                    .append(',').append(kind).append(',').append(prog).append(',').append(env).append(',').append(weight).append(',').append(fade);
            part(b, m.head);
            part(b, m.body);
            part(b, m.rightArm);
            part(b, m.leftArm);
            part(b, m.rightLeg);
            part(b, m.leftLeg);
            // Forearm and shin children are written only when the model has them; otherwise zeros
            // keep the columns aligned.
            part(b, m.rightArm.hasChild("right_forearm") ? m.rightArm.getChild("right_forearm") : null);
            part(b, m.leftArm.hasChild("left_forearm") ? m.leftArm.getChild("left_forearm") : null);
            part(b, m.rightLeg.hasChild("right_shin") ? m.rightLeg.getChild("right_shin") : null);
            part(b, m.leftLeg.hasChild("left_shin") ? m.leftLeg.getChild("left_shin") : null);
            out.write(b.toString());
            out.newLine();
            out.flush();
        } catch (IOException ignored) {}
        kind = 0; fade = 0f; weight = 0f; env = 0f; prog = 0f;
    }

    private static void part(StringBuilder b, ModelPart p) {
        // Six zeros stand in for a missing part so every row has the same column count as the
        // header.
        if (p == null) { b.append(",0,0,0,0,0,0"); return; }
        b.append(',').append(p.xRot).append(',').append(p.yRot).append(',').append(p.zRot)
                .append(',').append(p.x).append(',').append(p.y).append(',').append(p.z);
    }
}
