/*
 * Replies to a server hit query by tracing each of its rays against the zombie frames DrawnZombies
 * recorded near the moment the player saw them, looking back by the player's reported latency. For
 * each ray, the reply lists the adult living zombies hit, nearest first, with distance and body
 * part. Zombies near a ray that have no recorded frame close enough in time are listed as unknown
 * instead. register also installs DrawnZombies' tick hook, so it is the one call that enables
 * both.
 */
package com.callanor.tacticalmovement.client.zombie;

import com.callanor.tacticalmovement.network.HitQueryPayload;
import com.callanor.tacticalmovement.network.HitReplyPayload;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.minecraft.world.phys.Vec3;

/**
 * Answers the server's hit queries by tracing its rays against the zombies as this client
 * drew them.
 */
public final class HitAnswers {
    /** Distance from a ray within which a zombie is looked at. */
    private static final double REACH = 3.5;

    /**
     * Caps on hits reported per ray and on unknown ids per reply.
     */
    private static final int MAX_HITS = 24, MAX_UNKNOWN = 64;

    private HitAnswers() {}

    public static void register() {
        DrawnZombies.register();
        ClientPlayNetworking.registerGlobalReceiver(HitQueryPayload.TYPE, (q, ctx) -> {
            HitReplyPayload reply = answer(ctx.client(), q);
            // No reply is sent when there is no level or player.
            if (reply != null) ClientPlayNetworking.send(reply);
        });
    }

    static HitReplyPayload answer(Minecraft mc, HitQueryPayload q) {
        if (mc.level == null || mc.player == null) return null;
        PlayerInfo info = mc.getConnection() == null
                ? null
                : mc.getConnection().getPlayerInfo(mc.player.getUUID());
        // Look back by the latency, clamped to 0-500 ms, plus 25 ms.
        long ago =
                (long) (Math.max(0, Math.min(500, info == null ? 0 : info.getLatency())) + 25) * 1_000_000L;
        // Example: 80 ms latency looks back 105 ms, and a missing PlayerInfo looks back 25 ms.
        long then = System.nanoTime() - ago;
        List<List<HitReplyPayload.Hit>> all = new ArrayList<>();
        // A LinkedHashSet keeps each unknown id once, in first-seen order, across all rays.
        Set<Integer> unknown = new LinkedHashSet<>();
        for (HitQueryPayload.Ray r : q.rays()) {
            Vec3 o = new Vec3(r.x(), r.y(), r.z());
            // Unit direction, so distances are in blocks.
            Vec3 d = new Vec3(r.dx(), r.dy(), r.dz()).normalize();
            List<HitReplyPayload.Hit> per = new ArrayList<>();
            for (Entity e : mc.level.entitiesForRendering()) {
                if (!(e instanceof Zombie z) || z.isBaby() || !z.isAlive()) continue;
                // Geometric pre-filter: skip zombies far from the ray's path.
                Vec3 rel = z.position().add(0, 1, 0).subtract(o);
                // t marks the closest point on the ray to a spot one block above the zombie's
                // feet, clamped to 0 to max. A zombie past the end is therefore measured from the
                // endpoint, and one more than 3.5 blocks off is not traced.
                double t = Math.max(0, Math.min(r.max(), rel.dot(d)));
                if (rel.subtract(d.scale(t)).lengthSqr() > REACH * REACH) continue;
                DrawnZombies.Frame f = DrawnZombies.at(z.getId(), then);
                if (f == null) {
                    unknown.add(z.getId());
                    continue;
                }
                DrawnZombies.Meet m = DrawnZombies.ray(f, o, d, r.max());
                // Distances are in blocks because d is unit length.
                if (m != null) per.add(new HitReplyPayload.Hit(z.getId(), (float) m.distance(), m.part()));
            }
            // Nearest first.
            per.sort(Comparator.comparingDouble(HitReplyPayload.Hit::distance));
            // Only the 24 nearest hits per ray are sent; the per-ray lists keep the order of
            // q.rays().
            all.add(per.size() > MAX_HITS ? new ArrayList<>(per.subList(0, MAX_HITS)) : per);
        }
        // unknown is capped at 64 ids.
        List<Integer> unk = new ArrayList<>(unknown);
        return new HitReplyPayload(
                q.id(), all, unk.size() > MAX_UNKNOWN ? unk.subList(0, MAX_UNKNOWN) : unk);
    }

}
