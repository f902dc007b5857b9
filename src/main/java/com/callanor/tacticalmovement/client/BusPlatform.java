/*
 * Keeps client-side copies of the collision boxes of moving platforms, keyed by root entity id,
 * built from network payloads, and makes the local player interact with them. Each client tick
 * reads every bus's pose from its root entity and carries the player along with the bus whose
 * bounce box held them. When the player leaves that bus, its last motion is added to their
 * velocity, and then the player is pushed out of any solid box. The public queries and frame read
 * the same static state, which is cleared on disconnect. All geometry is done in a bus's local
 * frame from Pose.local, where the boxes are axis-aligned.
 */
package com.callanor.tacticalmovement.client;

import com.callanor.tacticalmovement.network.BusPayload;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public final class BusPlatform {
    /**
     * Bit flags from payload.flags(); one box can carry several of them, so flag 5 puts the same
     * box in both the solid and the climb lists.
     */
    private static final int SOLID = 1;
    private static final int BOUNCE = 2;
    private static final int CLIMB = 4;
    /**
     * Tolerance for the axis sweeps, so boxes that only touch do not block sliding along a shared
     * face.
     */
    private static final double EPS = 1.0E-7;

    /**
     * Buses by root entity id; receive fills it, tick and the public queries read it, and
     * disconnect clears it.
     */
    private static final Map<Integer, Bus> BUSES = new HashMap<>();
    /**
     * Bus whose bounce box held the player's position at the end of the last tick; tick carries
     * the player with it and frame turns the view with it.
     */
    private static Bus bouncing;
    /**
     * Yaw of the ridden bus at the last frame, NaN when no bus is ridden; viewBus records which
     * bus it came from, so a switch between buses is not applied as a turn.
     */
    private static float viewYaw = Float.NaN;
    private static int viewBus = -1;

    private BusPlatform() {
    }

    public static void register() {
        ClientPlayNetworking.registerGlobalReceiver(BusPayload.TYPE,
                (payload, context) -> receive(payload));
        ClientTickEvents.END_CLIENT_TICK.register(BusPlatform::tick);
        // Clearing on disconnect keeps ids from one session from matching entities in the next.
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> {
            BUSES.clear();
            bouncing = null;
        });
    }

    private static void receive(BusPayload payload) {
        // Any non-zero kind removes the bus; kind 0 adds the bus or replaces its boxes.
        if (payload.kind() != 0) {
            Bus gone = BUSES.remove(payload.rootId());
            // Clearing bouncing here stops tick and frame from using a bus that no longer exists.
            if (gone == bouncing) bouncing = null;
            return;
        }
        Bus bus = BUSES.get(payload.rootId());
        if (bus == null) {
            bus = new Bus(payload.rootId());
            BUSES.put(payload.rootId(), bus);
        }
        // The lists are rebuilt from scratch, so a bus's shape is exactly what the latest payload
        // says; boxes and flags are read in step by index.
        bus.solid.clear();
        bus.bounce.clear();
        bus.climb.clear();
        for (int i = 0; i < payload.boxes().length; i++) {
            int flag = payload.flags()[i];
            if ((flag & SOLID) != 0) bus.solid.add(payload.boxes()[i]);
            if ((flag & BOUNCE) != 0) bus.bounce.add(payload.boxes()[i]);
            if ((flag & CLIMB) != 0) bus.climb.add(payload.boxes()[i]);
        }
    }

    // Tilt is the negated pitch, in radians.
    private static Pose poseOf(Entity root) {
        return new Pose(root.getX(), root.getY(), root.getZ(),
                root.getYRot(), -Math.toRadians(root.getXRot()));
    }

    /**
     * Riding, spectating, flying or no-physics players are ignored by every bus feature.
     */
    private static boolean free(LocalPlayer player) {
        return !player.isPassenger() && !player.isSpectator() && !player.noPhysics
                && !player.getAbilities().flying;
    }

    private static void tick(Minecraft mc) {
        LocalPlayer player = mc.player;
        if (player == null || mc.level == null || BUSES.isEmpty()) {
            bouncing = null;
            return;
        }

        for (Bus bus : BUSES.values()) {
            Entity root = mc.level.getEntity(bus.id);
            // A missing or removed root entity gives a null pose, and every method skips such a
            // bus until the entity shows up again.
            Pose now = root != null && !root.isRemoved() ? poseOf(root) : null;
            // Carrying needs both last tick's and this tick's pose, so it must run before pose is
            // overwritten; on the first tick a bus is seen it has no old pose and does not move
            // the player.
            if (bus == bouncing && bus.pose != null && now != null && free(player)) {
                carry(player, bus.pose, now);
            }
            bus.prev = bus.pose;
            bus.pose = now;
        }

        Bus was = bouncing;
        bouncing = null;
        // Only the first bus, in map order, whose bounce box contains the player's feet point
        // becomes the ridden bus.
        if (free(player)) {
            for (Bus bus : BUSES.values()) {
                if (bus.pose == null) continue;
                double[] l = bus.pose.local(player.getX(), player.getY(), player.getZ());
                if (inAny(bus.bounce, l, 0.0)) {
                    bouncing = bus;
                    break;
                }
            }
        }

        // On leaving a bus, keep its last per-tick motion; the cap skips jumps that are too large.
        if (was != null && bouncing != was && was.pose != null && was.prev != null) {
            // The bus root's displacement over the last tick, e.g. 0.5 forward and 0.2 up, is
            // added to the player's velocity with any downward part dropped; a lengthSqr under 4
            // means under 2 blocks per tick.
            Vec3 v = new Vec3(was.pose.x() - was.prev.x(),
                    was.pose.y() - was.prev.y(), was.pose.z() - was.prev.z());
            if (v.lengthSqr() < 4.0) {
                player.setDeltaMovement(player.getDeltaMovement()
                        .add(v.x, Math.max(0.0, v.y), v.z));
            }
        }

        // Runs after carrying, so an overlap caused by the bus moving into the player is resolved
        // in the same tick.
        if (free(player)) pushOut(player);
    }

    /**
     * Maps the player's position into the old pose's local frame and back out through the new
     * pose, so the player keeps their spot on the bus as it moves, turns and tilts; the step is
     * still clipped against world blocks only.
     */
    private static void carry(LocalPlayer player, Pose from, Pose to) {
        Vec3 pos = player.position();
        double[] l = from.local(pos.x, pos.y, pos.z);
        double[] w = to.world(l);
        Vec3 delta = new Vec3(w[0] - pos.x, w[1] - pos.y, w[2] - pos.z);
        if (delta.lengthSqr() > 64.0) return; // too far to be a move
        Vec3 ok = Entity.collideBoundingBox(player, delta, player.getBoundingBox(),
                player.level(), java.util.List.of());
        player.setPos(pos.add(ok));
    }

    /**
     * Applies the push from the first nearby bus that has one; the local push is turned back by
     * yaw only, and its y is used as is without tilt.
     */
    private static void pushOut(LocalPlayer player) {
        for (Bus bus : BUSES.values()) {
            // A 16-block horizontal range check is done before the local transform; fits and
            // standingOnBus use the same check.
            if (bus.pose == null || Math.abs(player.getX() - bus.pose.x()) > 16.0
                    || Math.abs(player.getZ() - bus.pose.z()) > 16.0) continue;
            double[] l = bus.pose.local(player.getX(), player.getY(), player.getZ());
            double hw = player.getBbWidth() / 2.0F;
            double h = player.getBbHeight();
            // Player box in the local frame with the feet at l[1], ordered min x, y, z then max x,
            // y, z like the payload boxes.
            double[] box = new double[]{l[0] - hw, l[1], l[2] - hw,
                    l[0] + hw, l[1] + h, l[2] + hw};
            double[] move = BusPush.resolve(bus.solid, box, player.maxUpStep());
            if (move == null) continue;
            double sin = bus.pose.sin();
            double cos = bus.pose.cos();
            Vec3 delta = new Vec3(move[0] * cos - move[2] * sin,
                    move[1], move[0] * sin + move[2] * cos);
            Vec3 ok = Entity.collideBoundingBox(player, delta, player.getBoundingBox(),
                    player.level(), java.util.List.of());
            player.setPos(player.position().add(ok));
            return;
        }
    }

    /**
     * Reports whether a box of the given size at the player's position would clear every nearby
     * bus's solid boxes, with BusPush's slack so flush contact passes; it is always true with no
     * buses or a player who is not free.
     */
    public static boolean fits(LocalPlayer player, double width, double height) {
        if (BUSES.isEmpty() || !free(player)) return true;
        for (Bus bus : BUSES.values()) {
            if (bus.pose == null || Math.abs(player.getX() - bus.pose.x()) > 16.0
                    || Math.abs(player.getZ() - bus.pose.z()) > 16.0) continue;
            double[] l = bus.pose.local(player.getX(), player.getY(), player.getZ());
            double hw = width / 2.0;
            if (BusPush.overlapsAny(bus.solid, new double[]{l[0] - hw, l[1], l[2] - hw,
                    l[0] + hw, l[1] + height, l[2] + hw})) return false;
        }
        return true;
    }

    /**
     * Needs both the vanilla onGround flag and feet resting on the top of a solid box of a bus
     * within 16 blocks horizontally.
     */
    public static boolean standingOnBus(LocalPlayer player) {
        if (BUSES.isEmpty() || !free(player) || !player.onGround()) return false;
        for (Bus bus : BUSES.values()) {
            if (bus.pose == null || Math.abs(player.getX() - bus.pose.x()) > 16.0
                    || Math.abs(player.getZ() - bus.pose.z()) > 16.0) continue;
            double[] l = bus.pose.local(player.getX(), player.getY(), player.getZ());
            double hw = player.getBbWidth() / 2.0F;
            if (BusPush.standingOn(bus.solid, new double[]{l[0] - hw, l[1], l[2] - hw,
                    l[0] + hw, l[1] + player.getBbHeight(), l[2] + hw})) return true;
        }
        return false;
    }

    /**
     * Point test with inclusive bounds, grown by grow on every side; tick passes 0.
     */
    private static boolean inAny(List<float[]> boxes, double[] l, double grow) {
        for (float[] b : boxes) {
            if (l[0] >= b[0] - grow && l[0] <= b[3] + grow && l[1] >= b[1] - grow
                    && l[1] <= b[4] + grow && l[2] >= b[2] - grow && l[2] <= b[5] + grow) {
                return true;
            }
        }
        return false;
    }

    /** Turns the player's view along with the bus they are on, ignoring large jumps. */
    public static void frame(float partialTick) {
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer player = mc.player;
        Entity root = bouncing != null && mc.level != null
                ? mc.level.getEntity(bouncing.id) : null;
        if (player == null || root == null || !free(player)) {
            viewYaw = Float.NaN;
            return;
        }
        // Interpolated yaw for this frame; the first frame on a bus only records it, and a turn of
        // 20 degrees or more is dropped while the new yaw is still recorded.
        float yaw = root.getYRot(partialTick);
        if (!Float.isNaN(viewYaw) && viewBus == bouncing.id) {
            // wrapDegrees keeps a turn across ±180 small: going from 179 to -179 gives 2, not
            // -358.
            float d = Mth.wrapDegrees(yaw - viewYaw);
            if (Math.abs(d) < 20.0F) {
                player.setYRot(player.getYRot() + d);
                // The previous-tick rotations get the same delta so interpolation does not swing
                // the view back.
                player.yRotO += d;
                player.setYHeadRot(player.getYHeadRot() + d);
                player.yBodyRot += d;
                player.yBodyRotO += d;
            }
        }
        viewYaw = yaw;
        viewBus = bouncing.id;
    }

    /** True if the player's box, slightly widened, touches a climb box of any bus. */
    public static boolean onLadder(LocalPlayer player) {
        if (BUSES.isEmpty() || !free(player)) return false;
        for (Bus bus : BUSES.values()) {
            if (bus.pose == null || bus.climb.isEmpty()) continue;
            double[] l = bus.pose.local(player.getX(), player.getY(), player.getZ());
            // The 0.05 widening lets a player standing flush against a climb face count as
            // touching it, since the test below uses strict comparisons.
            double hw = player.getBbWidth() / 2.0F + 0.05;
            for (float[] b : bus.climb) {
                if (l[0] + hw > b[0] && l[0] - hw < b[3] && l[1] + player.getBbHeight() > b[1]
                        && l[1] < b[4] && l[2] + hw > b[2] && l[2] - hw < b[5]) return true;
            }
        }
        return false;
    }

    /** Clips the player's movement against the solid boxes of nearby buses. */
    public static Vec3 collide(LocalPlayer player, Vec3 allowed) {
        if (BUSES.isEmpty() || !free(player)) return allowed;
        Vec3 out = allowed;
        for (Bus bus : BUSES.values()) {
            // Buses more than 16 blocks away horizontally or 12 vertically are skipped; each
            // remaining bus clips the result of the one before.
            if (bus.pose == null || bus.solid.isEmpty()
                    || Math.abs(player.getX() - bus.pose.x()) > 16.0
                    || Math.abs(player.getZ() - bus.pose.z()) > 16.0
                    || Math.abs(player.getY() - bus.pose.y()) > 12.0) continue;
            out = clip(player, bus, out);
        }
        return out;
    }

    /**
     * Turns the motion into the bus's local frame, sweeps it against the axis-aligned solid boxes,
     * tries a step-up when blocked sideways on ground, and turns the result back to world space.
     */
    private static Vec3 clip(LocalPlayer player, Bus bus, Vec3 allowed) {
        Pose pose = bus.pose;
        double s = pose.sin();
        double c = pose.cos();
        double tan = Math.tan(pose.tilt());
        double[] l = pose.local(player.getX(), player.getY(), player.getZ());
        double hw = player.getBbWidth() / 2.0F;
        double h = player.getBbHeight();
        // Inverse yaw rotation, as in Pose.local: with yaw 90, a world x motion of 0.3 becomes
        // local mz -0.3.
        double mx = allowed.x * c + allowed.z * s;
        double mz = -allowed.x * s + allowed.z * c;
        // In the tilted local frame, forward motion also changes local height.
        double my = allowed.y - mz * tan;
        double[] box = {l[0] - hw, l[1], l[2] - hw, l[0] + hw, l[1] + h, l[2] + hw};
        double[] r = sweep(bus.solid, box, mx, my, mz);
        // Exact comparison works because axis returns d unchanged when nothing blocks it.
        if (r[0] == mx && r[1] == my && r[2] == mz) return allowed; // nothing hit
        // A horizontal cut of more than 1e-7 counts as hitting a wall.
        boolean sideways = Math.abs(r[0] - mx) > EPS || Math.abs(r[2] - mz) > EPS;
        // Being stopped while moving down also counts as grounded.
        boolean grounded = player.onGround() || (my < 0.0 && r[1] != my);
        double step = player.maxUpStep();
        if (sideways && grounded && step > 0.0) {
            // Step up: rise, move across, then settle back down; keep it if it gets further.
            double[] up = sweep(bus.solid, box, 0, step, 0);
            double[] box2 = shift(box, 0, up[1], 0);
            double[] across = sweep(bus.solid, box2, mx, 0, mz);
            double[] box3 = shift(box2, across[0], 0, across[2]);
            double[] down = sweep(bus.solid, box3, 0, -up[1] + my, 0);
            double[] stepped = {across[0], up[1] + down[1], across[2]};
            // The stepped path wins only if its horizontal distance squared beats the plain
            // sweep's by more than 1e-7, so ties keep the unstepped result.
            if (stepped[0] * stepped[0] + stepped[2] * stepped[2]
                    > r[0] * r[0] + r[2] * r[2] + EPS) r = stepped;
        }
        // Back to world space; downward motion is never reduced below the allowed fall.
        double y = Math.max(r[1] + r[2] * tan, Math.min(allowed.y, 0.0));
        return new Vec3(r[0] * c - r[2] * s, y, r[0] * s + r[2] * c);
    }

    private static double[] shift(double[] b, double x, double y, double z) {
        return new double[]{b[0] + x, b[1] + y, b[2] + z, b[3] + x, b[4] + y, b[5] + z};
    }

    /** Sweeps one axis at a time: y first, then the longer horizontal axis, then the other. */
    private static double[] sweep(List<float[]> solid, double[] box, double mx, double my,
                                  double mz) {
        // Working on a clone leaves the caller's box unchanged; shift also returns new arrays.
        double[] b = box.clone();
        double y = axis(solid, b, 1, my);
        b = shift(b, 0, y, 0);
        double x;
        double z;
        // The larger horizontal component goes first, so mx 0.3 with mz 0.1 sweeps x and then z
        // from the x-shifted box.
        if (Math.abs(mx) >= Math.abs(mz)) {
            x = axis(solid, b, 0, mx);
            b = shift(b, x, 0, 0);
            z = axis(solid, b, 2, mz);
        } else {
            z = axis(solid, b, 2, mz);
            b = shift(b, 0, 0, z);
            x = axis(solid, b, 0, mx);
        }
        return new double[]{x, y, z};
    }

    /**
     * Returns how far the box can move by d along axisIndex; only solid boxes that overlap it on
     * the other two axes by more than EPS can stop it.
     */
    private static double axis(List<float[]> solid, double[] b, int axisIndex, double d) {
        if (d == 0.0) return 0.0;
        int o1 = (axisIndex + 1) % 3;
        int o2 = (axisIndex + 2) % 3;
        for (float[] s : solid) {
            if (b[o1] >= s[o1 + 3] - EPS || b[o1 + 3] <= s[o1] + EPS
                    || b[o2] >= s[o2 + 3] - EPS || b[o2 + 3] <= s[o2] + EPS) continue;
            // Only boxes wholly ahead in the direction of motion limit d; one already overlapping
            // along this axis is passed through. Example: box max x 1.0, solid min x 1.3 and d 0.5
            // give 0.3.
            if (d > 0.0 && b[axisIndex + 3] <= s[axisIndex] + EPS) {
                d = Math.min(d, s[axisIndex] - b[axisIndex + 3]);
            } else if (d < 0.0 && b[axisIndex] >= s[axisIndex + 3] - EPS) {
                d = Math.max(d, s[axisIndex + 3] - b[axisIndex]);
            }
        }
        return d;
    }

    /**
     * One bus's client copy: box lists in the local frame as six floats, min then max; pose and
     * prev hold this tick's and last tick's pose, null while the root entity is absent.
     */
    private static final class Bus {
        final int id;
        final List<float[]> solid = new ArrayList<>();
        final List<float[]> bounce = new ArrayList<>();
        final List<float[]> climb = new ArrayList<>();
        Pose pose;
        Pose prev;

        Bus(int id) {
            this.id = id;
        }
    }

    /** World transform of a bus: translate, spin about Y, tilt. */
    private record Pose(double x, double y, double z, float yaw, double tilt) {
        double sin() {
            return Math.sin(Math.toRadians(yaw));
        }

        double cos() {
            return Math.cos(Math.toRadians(yaw));
        }

        /**
         * Inverse yaw rotation, then a shear: with tan(tilt) 0.5, a point 2 blocks ahead in local
         * z has its local height lowered by 1, so a tilted floor is flat in local space.
         */
        double[] local(double wx, double wy, double wz) {
            double dx = wx - x;
            double dz = wz - z;
            double s = sin();
            double c = cos();
            double lx = dx * c + dz * s;
            double lz = -dx * s + dz * c;
            return new double[]{lx, wy - y - lz * Math.tan(tilt), lz};
        }

        /**
         * Exact inverse of local: world(local(p)) returns p, since the rotation is orthonormal and
         * the same lz*tan(tilt) is added back.
         */
        double[] world(double[] l) {
            double s = sin();
            double c = cos();
            return new double[]{x + l[0] * c - l[2] * s, y + l[1] + l[2] * Math.tan(tilt),
                    z + l[0] * s + l[2] * c};
        }
    }
}
