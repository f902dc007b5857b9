/*
 * Turns gun animation events into timed mechanical sounds. onAnim, inspect and aim are the entry
 * points: onAnim and inspect set the GUN thread-local first and then call at, which stamps each
 * cue with a nanoTime deadline and the current gun id and appends it to the shared QUEUE. The tick
 * handler that register installs plays and removes due cues at the end of each client tick, and
 * cancel drops every pending cue for one entity. aim plays at once and skips the queue.
 */
package com.callanor.tacticalmovement.client.animation;

import com.callanor.tacticalmovement.network.GunAnimPayload;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadLocalRandom;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

/**
 * Delayed mechanical sounds, scheduled per entity and cancelable.
 */
public final class GunSounds {

    /**
     * One pending cue: the target entity's id, its absolute System.nanoTime deadline, the gun id
     * (null when unknown) and the sound suffix.
     */
    private record Due(int entity, long at, String gun, String sound) {}

    /**
     * Read and changed by the scheduling calls, cancel and tick, with no locking.
     */
    private static final List<Due> QUEUE = new ArrayList<>();

    private GunSounds() {}

    public static void register() {
        // Without this registration, cues would pile up in QUEUE and never play.
        ClientTickEvents.END_CLIENT_TICK.register(GunSounds::tick);
    }

    /** Schedule every cue for this animation at a fraction of its {@link GunAnim} duration. */
    static void onAnim(Minecraft mc, GunAnimPayload payload) {
        // Cues are timed as fractions of payload.ticks and are not scaled by any other factor.
        if (mc.level == null) return;
        Entity e = mc.level.getEntity(payload.entityId());
        if (!(e instanceof LivingEntity holder)) return;
        ItemStack stack = holder.getMainHandItem();
        GunAnim.Style style = GunAnim.style(stack);
        if (style == null) return;

        String gunId = GunAnim.gunId(stack);
        // Must come before any at call, because at reads the gun id from GUN.
        GUN.set(gunId);
        // Clamped so a zero or negative duration still gives positive offsets: 0 becomes 1 tick,
        // putting bolt_open at 0.32 ticks.
        float ticks = Math.max(1, payload.ticks());
        if (payload.kind() == GunAnimPayload.SHOT) {
            // Only bolt and pump actions emit follow-up sounds after a shot.
            switch (style) {
                case BOLT -> {
                    at(payload.entityId(), ticks * 0.32f, "bolt_open");
                    at(payload.entityId(), ticks * 0.80f, "bolt_close");
                }
                case THRUST -> at(payload.entityId(), ticks * 0.35f, "pump");
                default -> {}
            }
            return;
        }

        int id = payload.entityId();
        // Kind 2 schedules nothing.
        if (payload.kind() == GunAnimPayload.DRINK) return;
        if (payload.kind() == GunAnimPayload.PICKUP) {
            at(id, ticks * 0.30f, "inspect");
            // Kind 3 plays inspect at 30% and a closing sound for the style at 70%, with charge
            // for any other style.
            at(id, ticks * 0.70f, switch (style) {
                case BOLT -> "bolt_close";
                case THRUST -> "pump";
                case DOUBLE -> "break_close";
                case REVOLVER -> "cyl_close";
                default -> "charge";
            });
            return;
        }

        // When the gun's reload style differs from its base style, the magazine (RIFLE) pattern is
        // used; otherwise the base style's own pattern.
        GunAnim.Style rs = GunAnim.reloadStyle(style, gunId) != style
                ? GunAnim.Style.RIFLE : style;
        switch (rs) {
            case BOLT -> {
                at(id, ticks * 0.06f, "bolt_open");
                // Four shells at the middle of each quarter: a 40-tick reload gives shells at 5,
                // 15, 25 and 35 ticks.
                for (float p : new float[]{0.125f, 0.375f, 0.625f, 0.875f}) at(id, ticks * p, "shell");
                at(id, ticks * 0.95f, "bolt_close");
            }
            case THRUST -> {
                for (float p : new float[]{0.125f, 0.375f, 0.625f, 0.875f}) at(id, ticks * p, "shell");
                at(id, ticks * 0.94f, "pump");
            }
            case DOUBLE -> {
                at(id, ticks * 0.05f, "break_open");
                at(id, ticks * 0.25f, "shell");
                at(id, ticks * 0.75f, "shell");
                at(id, ticks * 0.92f, "break_close");
            }
            case REVOLVER -> {
                at(id, ticks * 0.10f, "cyl_open");
                at(id, ticks * 0.42f, "shell");
                at(id, ticks * 0.55f, "shell");
                at(id, ticks * 0.85f, "cyl_close");
            }
            case RIFLE -> {
                // Only a BOLT gun whose reload style was remapped reaches here, so it also cycles
                // the bolt after the new magazine goes in.
                if (style == GunAnim.Style.BOLT) {
                    at(id, ticks * 0.25f, "mag_out");
                    at(id, ticks * 0.70f, "mag_in");
                    at(id, ticks * 0.74f, "bolt_open");
                    at(id, ticks * 0.92f, "bolt_close");
                } else {
                    at(id, ticks * 0.25f, "mag_out");
                    at(id, ticks * 0.70f, "mag_in");
                    if (GunFirstPerson.hasMagazine(gunId)) at(id, ticks * 0.86f, "charge");
                }
            }
            default -> {
                at(id, ticks * 0.25f, "mag_out");
                at(id, ticks * 0.70f, "mag_in");
                // Pistols never get the charge cue, even with a magazine.
                if (GunFirstPerson.hasMagazine(gunId) && style != GunAnim.Style.PISTOL)
                    at(id, ticks * 0.86f, "charge");
            }
        }
    }

    /** Discard pending SFX for an interrupted action. */
    public static void cancel(int entity) {
        // Cues already played were removed by tick, so this clears only the ones still waiting.
        QUEUE.removeIf(d -> d.entity == entity);
    }

    /** Local inspect: schedule the inspect cues of the held gun. */
    public static void inspect(int entity) {
        Minecraft mc = Minecraft.getInstance();
        // The stack is null when there is no level or the entity is missing or not living; the gun
        // id and style are then null too.
        ItemStack stack = mc.level == null || !(mc.level.getEntity(entity) instanceof LivingEntity holder)
                ? null : holder.getMainHandItem();
        String gunId = stack == null ? null : GunAnim.gunId(stack);
        GunAnim.Style style = stack == null ? null : GunAnim.style(stack);
        GUN.set(gunId);
        float ticks = GunAnim.lookTicks(entity);
        // A null style falls back to RIFLE for choosing cues.
        var cues = GunInspect.cues(gunId, style == null ? GunAnim.Style.RIFLE : style);
        for (GunInspect.Cue cue : cues) at(entity, ticks * cue.at(), cue.sound());
    }

    // ── Local ADS brace ────────────────────────────────────────────────────────────────

    static void aim(Minecraft mc, boolean in) {
        if (mc.level == null || mc.player == null) return;
        // A resource pack can provide a cross-gun `mz:aim_in/out`; otherwise use the mzguns asset.
        Identifier mz = Identifier.fromNamespaceAndPath("mz", in ? "aim_in" : "aim_out");
        // The mz sound is used only if the sound manager knows it; otherwise the shared mzguns
        // ads_in or ads_out is played.
        play(mc, mc.player, mc.getSoundManager().getSoundEvent(mz) != null
                ? mz : sound(mc, null, in ? "ads_in" : "ads_out"));
    }

    /**
     * For gun "rifle" and sound "pump", mzguns:handling.rifle.pump is tried first, then
     * mzguns:handling.pump.
     */
    private static Identifier sound(Minecraft mc, String gun, String sound) {
        if (gun != null) {
            Identifier own = Identifier.fromNamespaceAndPath("mzguns", "handling." + gun + "." + sound);
            if (mc.getSoundManager().getSoundEvent(own) != null) return own;
        }
        // Shared asset in the mzguns namespace, used when the gun has no sound of its own.
        return Identifier.fromNamespaceAndPath("mzguns", "handling." + sound);
    }

    private static void play(Minecraft mc, Entity e, Identifier sound) {
        SoundEvent ev = SoundEvent.createVariableRangeEvent(sound);
        // Pitch is spread evenly over 0.95 to 1.05.
        float pitch = 0.95f + ThreadLocalRandom.current().nextFloat() * 0.10f;
        if (e == mc.player) {
            // For the local player the sound is relative with no attenuation, so it plays at a
            // fixed volume and does not depend on position.
            mc.getSoundManager().play(new SimpleSoundInstance(ev.location(), SoundSource.PLAYERS,
                    0.80f, pitch, SoundInstance.createUnseededRandom(), false, 0,
                    SoundInstance.Attenuation.NONE, 0, 0, 0, true));
        } else {
            // Other entities' sounds are placed in the world 1.2 blocks above their feet.
            mc.level.playLocalSound(e.getX(), e.getY() + 1.2, e.getZ(), ev, SoundSource.PLAYERS,
                    0.80f, pitch, false);
        }
    }

    // ── Scheduler ────────────────────────────────────────────────────────────────────────

    private static final ThreadLocal<String> GUN = new ThreadLocal<>();

    /** {@code ticks} are GunAnim ticks; nanoTime keeps the cues smooth between 20 Hz gameplay ticks. */
    private static void at(int entity, float ticks, String sound) {
        // Past 256 pending entries the whole queue is dropped, not just the oldest entries.
        if (QUEUE.size() > 256) QUEUE.clear();                // hard cap on pending cues
        // One tick is 50 ms here: 12.8 ticks becomes a deadline 640,000,000 ns ahead.
        QUEUE.add(new Due(entity, System.nanoTime() + (long) (ticks * 50_000_000f), GUN.get(), sound));
    }

    private static void tick(Minecraft mc) {
        if (QUEUE.isEmpty()) return;
        // Leaving the level throws away all pending cues.
        if (mc.level == null) { QUEUE.clear(); return; }
        long now = System.nanoTime();
        QUEUE.removeIf(d -> {
            if (d.at > now) return false;
            Entity e = mc.level.getEntity(d.entity);
            // A cue whose entity is gone is removed without playing.
            if (e != null) play(mc, e, sound(mc, d.gun, d.sound));
            return true;
        });
    }
}
