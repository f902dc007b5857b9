/*
 * Throws chunks of flesh off zombies. A killing headshot or slash bursts chunks from the struck
 * point along the hit direction; a zombie downed into a crawl sheds chunks at its hips, and its id
 * is remembered so its corpse is laid out without legs.
 */
package com.callanor.tacticalmovement.client.wounds;

import com.callanor.tacticalmovement.network.BloodPayload;

import java.util.HashSet;
import java.util.Random;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

/** Flying gore chunks, and which zombies have lost their legs. */
public final class GoreChunks {
    private static final Random RANDOM = new Random();
    /** Ids of zombies whose legs came off; cleared once it grows past a few hundred. */
    private static final Set<Integer> LEGLESS = new HashSet<>();

    private GoreChunks() {
    }

    /** Server-reported hit: a kill by headshot or slash bursts chunks from the struck point. */
    public static void onHit(Minecraft mc, BloodPayload payload) {
        if (mc.level == null || !payload.killed()
                || (payload.kind() != BloodPayload.HEADSHOT && payload.kind() != BloodPayload.SLASH)) {
            return;
        }
        burst(mc.level, new Vec3(payload.x(), payload.y(), payload.z()),
                new Vec3(payload.dx(), payload.dy(), payload.dz()), payload.kind() == BloodPayload.HEADSHOT ? 14 : 8);
    }

    /** A zombie lost its legs at pos (its feet): chunks fly from the hips and the loss is remembered. */
    public static void legsOff(int entityId, Vec3 pos) {
        if (LEGLESS.size() > 512) LEGLESS.clear();
        LEGLESS.add(entityId);
        ClientLevel level = Minecraft.getInstance().level;
        if (level != null) burst(level, pos.add(0, 0.7, 0), Vec3.ZERO, 10);
    }

    /** True once the zombie with this id has lost its legs. */
    static boolean legless(int entityId) {
        return LEGLESS.contains(entityId);
    }

    private static void burst(ClientLevel level, Vec3 at, Vec3 dir, int count) {
        BlockParticleOption flesh = new BlockParticleOption(ParticleTypes.BLOCK, Blocks.NETHER_WART_BLOCK.defaultBlockState());
        BlockParticleOption blood = new BlockParticleOption(ParticleTypes.BLOCK, Blocks.REDSTONE_BLOCK.defaultBlockState());
        for (int i = 0; i < count; i++) {
            // Mostly along the hit, with a random spread and an upward kick.
            double vx = dir.x * 0.25 + (RANDOM.nextDouble() - 0.5) * 0.3;
            double vy = dir.y * 0.25 + 0.1 + RANDOM.nextDouble() * 0.25;
            double vz = dir.z * 0.25 + (RANDOM.nextDouble() - 0.5) * 0.3;
            level.addParticle(i % 2 == 0 ? flesh : blood, at.x, at.y, at.z, vx, vy, vz);
        }
    }
}
