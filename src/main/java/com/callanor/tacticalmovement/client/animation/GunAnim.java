/*
 * Tracks per-entity gun animation timelines on the client and turns them into arm rotations,
 * other-hand positions and a third-person gun orientation. Two network receivers stamp start times
 * and lengths into an Anim record keyed by entity id. Query methods divide elapsed clock time by
 * that length to get 0..1 progress, returning -1 or 0 when idle. applyModel, applyDrink and
 * applyCrack overwrite PlayerModel arm angles from those values, while thirdPersonAim, gunTilt,
 * tilt and align build and apply a forward/up frame for the gun. A Style looked up from the item
 * model id picks grip offsets, recoil strength and reload routes.
 */
package com.callanor.tacticalmovement.client.animation;

import com.mojang.blaze3d.vertex.PoseStack;
import com.callanor.tacticalmovement.TacticalMovement;
import com.callanor.tacticalmovement.client.GunItems;
import com.callanor.tacticalmovement.client.npc.FakePlayers;
import com.callanor.tacticalmovement.movement.MovementStance;
import com.callanor.tacticalmovement.network.GunAnimPayload;
import com.callanor.tacticalmovement.network.PapPayload;

import java.util.HashMap;
import java.util.Map;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.Minecraft;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.player.PlayerModel;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.core.component.DataComponents;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Gun animations (shots, reloads, drinking, inspecting, cracking) driven by server payloads
 * and applied to player models. Time is measured in tick units off the system clock.
 */
public final class GunAnim {

    /** Handling style; fore is how far along the gun the other hand holds it (0 for one-handed grips). */
    public enum Style {
        /**
         * A fore of 0 selects the one-handed placement elsewhere: otherHand drops the hand lower
         * and shifts it sideways, and applyModel gives the other arm less yaw.
         */
        PISTOL(0.0f),
        REVOLVER(0.0f),
        SMG(0.30f),
        RIFLE(0.40f),
        BOLT(0.42f),
        THRUST(0.36f),
        DOUBLE(0.38f),
        LMG(0.44f)
        ;

        /**
         * otherHand moves the support hand this far along the normalized forward axis from the
         * grip point, in the same units as the grip vector.
         */
        public final float fore;

        Style(float fore) {
            this.fore = fore;
        }
    }

    /**
     * Filled once by the static block below; ids not listed here fall back to RIFLE in style().
     */
    private static final Map<String, Style> STYLES = new HashMap<>();

    static {
        // HashMap.put overwrites, so an id listed under two styles would keep the later one.
        put(Style.PISTOL, "m1911", "b23r", "five_seven", "kap40", "ray_gun");
        put(Style.REVOLVER, "executioner", "python");
        put(Style.SMG, "thompson", "mp40", "type100", "chicom", "mp5", "pdw57");
        put(Style.RIFLE,
            "stg44", "gewehr43", "fg42", "an94", "m16a1", "fal", "m8a1", "m14", "m27", "mtar", "smr", "type25",
            "m1_garand", "m1_carbine", "svu", "barrett", "m1216", "s12", "ptrs41"
        );
        put(Style.BOLT, "kar98k", "springfield", "arisaka", "dsr50");
        put(Style.THRUST, "trench_gun", "r870");
        put(Style.DOUBLE, "double_barrel", "olympia", "sawed_off");
        put(Style.LMG, "bar", "hamr", "lsat", "rpd");
    }

    private static void put(Style style, String... ids) {
        for (String id : ids) {
            STYLES.put(id, style);
        }
    }

    /** "mzguns:m1911_pap" -> "m1911"; null for stacks without an mzguns model. */
    public static String gunId(ItemStack stack) {
        Identifier model = stack == null ? null : stack.get(DataComponents.ITEM_MODEL);
        if (model == null || !model.getNamespace().equals("mzguns")) return null;
        String id = model.getPath();
        // Removing the 4-character "_pap" suffix lets an upgraded gun share its base gun's style,
        // inspect and animation checks; checkReload compares these stripped ids.
        return id.endsWith("_pap") ? id.substring(0, id.length() - 4) : id;
    }

    /** Null unless the stack is a gun with an mzguns model; unknown guns count as rifles. */
    public static Style style(ItemStack stack) {
        // Unlike gunId, this also requires GunItems.isGun, so a stack can have a gun id yet no
        // style.
        if (stack == null || stack.isEmpty() || !GunItems.isGun(stack)) return null;
        Identifier model = stack.get(DataComponents.ITEM_MODEL);
        if (model == null || !model.getNamespace().equals("mzguns")) return null;
        String id = model.getPath();
        if (id.endsWith("_pap")) id = id.substring(0, id.length() - 4);
        return STYLES.getOrDefault(id, Style.RIFLE);
    }

    private static final class Anim {
        /** Start of the current shot / reload / drink / look / crack, in ticks (-1000: not playing). */
        float shotAt = -1000, shotTicks = 1;
        /**
         * shotTicks is stored unclamped, but every reader bounds it: recoil clamps it to 3..6,
         * cycle uses at least 6 and checkReload at least 14. The other lengths are clamped to at
         * least 1 when set, so the progress divisions never divide by zero.
         */
        float reloadAt = -1000, reloadTicks = 1;
        float drinkAt = -1000, drinkTicks = 1;
        float lookAt = -1000, lookTicks = 1;
        float crackAt = -1000, crackTicks = 1;
        /** Set when the look curl is a pickup rather than an inspect. */
        boolean pickup;
        /** The gun the look curl was started for. */
        String lookGun;
        /**
         * Stripped gun ids recorded when the reload or shot starts; checkReload cancels the
         * animation if the held gun no longer matches. A null id turns that check off.
         */
        String reloadGun;
        String shotGun;
    }

    /** Animation state keyed by entity id. */
    private static final Map<Integer, Anim> ANIMS = new HashMap<>();

    /**
     * Installs both receivers; each one ignores payloads that arrive while no level is loaded.
     */
    public static void register() {
        ClientPlayNetworking.registerGlobalReceiver(GunAnimPayload.TYPE, (payload, context) -> {
            Minecraft mc = context.client();
            if (mc.level == null) return;
            // Bounds the map: once more than 64 entities are tracked, every entity's state is
            // dropped together, so animations already playing for others fall back to idle.
            if (ANIMS.size() > 64) ANIMS.clear();
            Anim a = ANIMS.computeIfAbsent(payload.entityId(), k -> new Anim());
            TacticalMovement.LOGGER.info("[gun] {} for entity {} ({} ticks)",
                payload.kind() == GunAnimPayload.SHOT ? "shot" : "reload", payload.entityId(), payload.ticks());
            // The clock is read once so the sound call and every field set below share one start
            // time.
            float now = now();
            GunSounds.onAnim(mc, payload);
            switch (payload.kind()) {
                // Kind 0 is a shot; clearing lookAt lets firing interrupt an inspect or pickup.
                case GunAnimPayload.SHOT -> {
                    a.shotAt = now;
                    a.shotTicks = payload.ticks();
                    a.lookAt = -1000;
                    // Without a gun in the payload this uses what the entity holds now. That can
                    // be null for entities that are not living, which turns off the mismatch check
                    // in checkReload.
                    a.shotGun = payload.gun() != null ? payload.gun() : heldGunId(mc, payload.entityId());
                }
                case GunAnimPayload.DRINK -> {
                    a.drinkAt = now;
                    a.drinkTicks = Math.max(1, payload.ticks());
                    a.lookAt = -1000;
                }
                // Kind 3 starts the pickup curl; pickup=true makes lookPose use the curl below
                // instead of GunInspect. It is the only kind here that leaves an earlier look
                // untouched.
                case GunAnimPayload.PICKUP -> {
                    a.lookAt = now;
                    a.lookTicks = Math.max(1, payload.ticks());
                    a.pickup = true;
                    a.lookGun = payload.gun() != null ? payload.gun() : heldGunId(mc, payload.entityId());
                }
                // Kind 1 and any unlisted kind start a reload.
                default -> {
                    a.reloadAt = now;
                    a.reloadTicks = Math.max(1, payload.ticks());
                    a.lookAt = -1000;
                    a.reloadGun = payload.gun() != null ? payload.gun() : heldGunId(mc, payload.entityId());
                }
            }
        });
        // Starts the crack animation and cancels any look; other animations keep running.
        ClientPlayNetworking.registerGlobalReceiver(PapPayload.TYPE, (payload, context) -> {
            if (context.client().level == null) return;
            Anim a = ANIMS.computeIfAbsent(payload.entityId(), k -> new Anim());
            a.crackAt = now();
            a.crackTicks = Math.max(1, payload.ticks());
            a.lookAt = -1000;
        });
    }

    /** Pose offsets for the look curl; index 6 is the charge amount. */
    public static float[] lookPose(int entityId) {
        // Returns 14 zeros while idle. The pickup branch writes only indices 0 to 6, so the rest
        // stay zero; inspects fill the array through GunInspect instead.
        float p = look(entityId);
        float[] out = new float[GunInspect.CHANNELS];
        if (p < 0) return out;
        // Smooth ramps over the first and last 15%: at p=0.05, p/0.15≈0.333 gives smooth≈0.259,
        // the far end gives 1, so env≈0.259.
        float env = Math.min(smooth(p / 0.15f), smooth((1 - p) / 0.15f)); // gentle fade at the ends
        if (!lookIsPickup(entityId)) {
            GunInspect.pose(lookGun(entityId), p, out);
            return out;
        }
        // rise starts at 1 and is gone by p=0.22, so the arm begins 0.5 lower and lifts into
        // place.
        float rise = 1 - smooth(p / 0.22f);
        // s1 rises over 0.15..0.30 and falls over 0.50..0.62. charge rises over 0.52..0.62 and
        // falls over 0.80..0.90. pull is a sine bump over 0.68..0.78 that peaks at 0.73.
        float s1 = smooth((p - 0.15f) / 0.15f) * (1 - smooth((p - 0.50f) / 0.12f));
        float charge = smooth((p - 0.52f) / 0.10f) * (1 - smooth((p - 0.80f) / 0.10f));
        float pull = (p > 0.68f && p < 0.78f) ? Mth.sin((p - 0.68f) / 0.10f * Mth.PI) : 0;
        out[GunInspect.RIGHT] = -0.06f * env;
        out[GunInspect.UP] = -0.50f * rise + 0.03f * env;
        out[GunInspect.BACK] = 0.05f * env + 0.02f * pull;
        out[GunInspect.YAW] = 28 * s1 + 8 * charge;
        out[GunInspect.PITCH] = 8 * s1 + 6 * charge - 30 * rise;
        out[GunInspect.ROLL] = -40 * s1 - 20 * charge;
        // otherHand reads this slot to draw the support hand toward the grip while charging.
        out[GunInspect.CHARGE] = charge;
        return out;
    }

    public static float lookTicks(int entityId) {
        Anim a = ANIMS.get(entityId);
        return a == null ? 1 : a.lookTicks;
    }

    /** Recoil 0..1: a quick rise, then an eased return over 3-6 ticks. */
    public static float recoil(int entityId) {
        // Length is 70% of shotTicks, held to 3..6 ticks: shotTicks 4 gives 2.8, raised to 3;
        // shotTicks 10 gives 7, capped at 6.
        Anim a = ANIMS.get(entityId);
        if (a == null) return 0;
        float t = (now() - a.shotAt) / Math.clamp(a.shotTicks * 0.7f, 3, 6);
        if (t < 0 || t >= 1) return 0;
        // Linear rise to 1 at t=0.15, then smoothstep back to 0 at t=1. The pieces meet at 1, so
        // there is no jump.
        return t < 0.15f ? t / 0.15f : smooth(1 - (t - 0.15f) / 0.85f);
    }

    /**
     * Fake players, prone, elytra flight, swimming or a main hand without a gun style all leave
     * the vanilla pose in place.
     */
    public static boolean posed(AvatarRenderState state) {
        if (FakePlayers.is(state)) return false;
        MovementStance stance = ((TacticalRenderStateAccess) state).tacticalMovement$getStance();
        return stance != MovementStance.PRONE && !state.isFallFlying && !state.isVisuallySwimming
            && style(state.mainArm == HumanoidArm.LEFT ? state.leftHandItemStack : state.rightHandItemStack) != null;
    }

    public static void applyModel(AvatarRenderState state, PlayerModel model, float sprint) {
        ItemStack held = state.mainArm == HumanoidArm.LEFT ? state.leftHandItemStack : state.rightHandItemStack;
        // This runs before any progress is read, so a reload or shot stamped for another gun is
        // cancelled and cannot pose the arms this frame.
        checkReload(state.id, gunId(held)); // drop a reload or shot made with a different gun
        Style style = style(held);
        if (style == null) return;
        Style reloadAs = GunAnim.reloadStyle(style, GunAnim.gunId(held));
        // Firing pulls the arms out of the sprint pose: full aim for 10 ticks after a shot, then
        // sprint returns over 8 ticks.
        sprint *= 1f - firing(state.id);

        boolean rightHanded = state.mainArm != HumanoidArm.LEFT;
        ModelPart gunArm = rightHanded ? model.rightArm : model.leftArm;
        ModelPart otherArm = rightHanded ? model.leftArm : model.rightArm;
        // Multiplies every yaw term, so left-handed players get a mirrored pose.
        float side = rightHanded ? 1 : -1; // +1 right-handed, -1 left-handed

        float headX = state.xRot * Mth.DEG_TO_RAD;
        float headY = state.yRot * Mth.DEG_TO_RAD;
        float r = recoil(state.id);
        float c = GunAnim.cycle(state.id, style);
        float p = GunAnim.reload(state.id);
        float e = GunAnim.reloadWeight(p);

        float hand = GunAnim.reloadHand(p, reloadAs);
        float aim = 1 - sprint;
        // Two-handed styles swing the support arm further across (0.62) to reach the fore grip
        // than one-handed ones (0.38).
        float otherYaw = side * (style.fore > 0 ? 0.62f : 0.38f);

        // -HALF_PI points the arm straight ahead, and head pitch is added on top. Recoil and
        // reload weight push the angle in opposite directions, and only the aim share follows the
        // head.
        gunArm.xRot = aim * (-Mth.HALF_PI + headX + 0.1f) + sprint * -0.55f - 0.20f * r + 0.35f * e;
        gunArm.yRot = aim * (-side * 0.1f + headY) + sprint * (-side * 0.25f);
        gunArm.zRot = 0;

        // The support arm also moves with the bolt or pump cycle c, which is nonzero only for BOLT
        // and THRUST.
        otherArm.xRot = aim * (-Mth.HALF_PI + headX + 0.05f) + sprint * -0.95f - 0.15f * r + 0.20f * c;
        otherArm.yRot = aim * (otherYaw + headY) + sprint * (side * 0.75f);
        otherArm.zRot = 0;

        // During a reload the other hand reaches to the magazine (hand 0..1), then away below it (1..2)
        if (p >= 0) {
            // hand is split into two legs: for hand=1.5, reach=1 (fully at the magazine) and
            // lower=0.5 (halfway down and away).
            float reach = Math.min(1f, hand), lower = Math.max(0f, hand - 1f);
            // Top-loading styles reach higher (-1.25) and wider, while magazine styles reach lower
            // (-0.55).
            boolean top = reloadAs == Style.BOLT || reloadAs == Style.THRUST || reloadAs == Style.DOUBLE;
            otherArm.xRot = Mth.lerp(reach, otherArm.xRot, top ? -1.25f : -0.55f) + 0.45f * lower;
            otherArm.yRot = Mth.lerp(reach, otherArm.yRot, side * (top ? 0.45f : 0.30f)) - side * 0.20f * lower;
        }
    }

    /** Third-person gun direction: the head's look, tilted by gunTilt. */
    public static void thirdPersonAim(AvatarRenderState state, Style style, float sprint, Vector3f forward, Vector3f up) {
        float pitch = state.xRot * Mth.DEG_TO_RAD, yaw = state.yRot * Mth.DEG_TO_RAD;
        // Unit look vector from pitch and yaw in radians; pitch 0 and yaw 0 give (0, 0, -1).
        Vector3f look = new Vector3f(-Mth.cos(pitch) * Mth.sin(yaw), Mth.sin(pitch), -Mth.cos(pitch) * Mth.cos(yaw));
        forward.set(look);
        // up starts as world down; tilt later makes it perpendicular to forward before turning it.
        up.set(0, -1, 0);
        float side = state.mainArm == HumanoidArm.LEFT ? -1 : 1;
        float[] t = gunTilt(state.id, style, sprint * (1f - GunAnim.firing(state.id)));
        // Yaw and roll are mirrored for left-handed players; pitch is not.
        tilt(forward, up, side * t[0], t[1], side * t[2]);
    }

    /** Look progress 0..1, or -1 when idle. */
    public static float look(int entityId) {
        Anim a = ANIMS.get(entityId);
        if (a == null) return -1;
        // Same progress rule as crack, drink and reload: elapsed ticks over length, and -1 outside
        // [0, 1).
        float p = (now() - a.lookAt) / a.lookTicks;
        return (p < 0 || p >= 1) ? -1 : p;
    }

    public static boolean lookIsPickup(int entityId) {
        Anim a = ANIMS.get(entityId);
        // The flag outlives the look itself, so it only means something while look() is not -1.
        return a != null && a.pickup;
    }

    /** Starts an inspect unless a reload, drink, look or recent shot is playing. */
    public static void inspect(int entityId) {
        // The Anim is created even when the inspect is refused below.
        Anim a = ANIMS.computeIfAbsent(entityId, k -> new Anim());
        // An inspect is refused while a reload, drink or look is playing, and for 8 ticks after a
        // shot.
        if (reload(entityId) >= 0 || drink(entityId) >= 0 || look(entityId) >= 0 || now() - a.shotAt < 8) return;
        Minecraft mc = Minecraft.getInstance();
        // The gun is read from the entity's main hand at start; entities that are not living get a
        // null gun.
        a.lookGun = mc.level != null && mc.level.getEntity(entityId) instanceof LivingEntity holder
            ? gunId(holder.getMainHandItem()) : null;
        a.lookAt = now();
        // The length comes from GunInspect for that gun.
        a.lookTicks = GunInspect.ticks(a.lookGun);
        a.pickup = false;
    }

    /**
     * nanoTime is monotonic, so now() starts near 0 when the class loads and never runs backwards.
     * held is NaN unless debugHold pinned the clock.
     */
    private static final long CLOCK_START = System.nanoTime();
    private static float held = Float.NaN;

    /** The other arm raises to drink, then tosses. */
    public static void applyDrink(AvatarRenderState state, PlayerModel model) {
        // Starts from the arm's current angles, so it builds on the pose set earlier. A later
        // applyModel would overwrite this arm, since applyModel assigns it outright.
        float p = drink(state.id);
        if (p < 0) return;
        boolean rightHanded = state.mainArm != HumanoidArm.LEFT;
        ModelPart arm = rightHanded ? model.leftArm : model.rightArm;
        float side = rightHanded ? -1 : 1;
        // up rises over 0.12..0.32 and drops over 0.70..0.82. toss is a sine bump over 0.70..0.86
        // that peaks at 0.78.
        float up = smooth((p - 0.12f) / 0.20f) * (1 - smooth((p - 0.70f) / 0.12f));
        float toss = (p > 0.70f && p < 0.86f) ? Mth.sin((p - 0.70f) / 0.16f * Mth.PI) : 0;
        arm.xRot = Mth.lerp(up, arm.xRot, -2.30f + state.xRot * Mth.DEG_TO_RAD * 0.5f) - 1.2f * toss;
        arm.yRot = Mth.lerp(up, arm.yRot, side * -0.55f);
        arm.zRot = Mth.lerp(up, arm.zRot, 0) + side * 0.6f * toss;
    }

    public static Vector3f otherHand(int entityId, Style style, Vector3f grip, Vector3f forward, Vector3f up) {
        // No magazine point: the reload target is computed from the grip.
        return otherHand(entityId, style, grip, forward, up, null);
    }

    public static Vector3f otherHand(int entityId, Style style, Vector3f grip, Vector3f forward, Vector3f up, Vector3f magAt) {
        // Magazine point given but not top-fed, so the hand takes the straight route.
        return otherHand(entityId, style, grip, forward, up, magAt, false);
    }

    /** Where the other hand holds the gun, including the reload's trip to the magazine. */
    public static Vector3f otherHand(int entityId, Style style, Vector3f grip, Vector3f forward, Vector3f up,
            Vector3f magAt, boolean topMag) {
        Vector3f f = new Vector3f(forward).normalize();
        Vector3f u = new Vector3f(up).normalize();
        // r is the right axis (forward × up). u is only normalized, not made perpendicular to f.
        Vector3f r = new Vector3f(f).cross(u).normalize();
        float p = reload(entityId);
        float hand = reloadHand(p, style);
        float c = cycle(entityId, style);
        // Rest point: fore along the barrel from the grip, dropped 0.04 for two-handed styles or
        // 0.09 for one-handed ones. One-handed styles also shift 0.03 toward -r.
        Vector3f at = new Vector3f(grip).add(new Vector3f(f).mul(style.fore))
            .add(new Vector3f(u).mul(style.fore > 0 ? -0.04f : -0.09f));
        if (style.fore == 0) at.add(new Vector3f(r).mul(-0.03f));
        // The pump hand slides back up to 0.12 as the cycle peaks.
        if (style == Style.THRUST) at.add(new Vector3f(f).mul(-0.12f * c));
        // Only the charge slot of the full pose array is used here.
        float charge = lookPose(entityId)[GunInspect.CHARGE];
        if (charge > 0) {
            at.lerp(new Vector3f(grip).add(new Vector3f(u).mul(0.09f)).add(new Vector3f(f).mul(0.06f))
                .add(new Vector3f(r).mul(0.04f)), charge);
        }
        if (p >= 0) {
            boolean top = style == Style.BOLT || style == Style.THRUST || style == Style.DOUBLE;
            // Default magazine point, a little ahead of the grip: above it for top-fed styles,
            // below it otherwise. A caller-supplied magAt replaces it only for styles that are not
            // top-fed.
            Vector3f mag = new Vector3f(grip).add(new Vector3f(f).mul(style.fore * 0.35f + 0.04f))
                .add(new Vector3f(u).mul(top ? 0.06f : -0.12f));
            if (magAt != null && !top) mag.set(magAt);
            // The drop-off point is offset in world axes (0.45 down, 0.1 along +z), not in the gun
            // frame.
            Vector3f below = new Vector3f(mag).add(0, -0.45f, 0.1f);
            // Top magazines get curved legs: each bezier bulges 0.3 along up, and the outbound leg
            // also swings 0.12 to the right.
            if (topMag && magAt != null && !top) {
                Vector3f lift = new Vector3f(u).mul(0.3f);
                if (hand <= 1) {
                    at.set(bezier(at, new Vector3f(at).add(mag).mul(0.5f).add(lift), mag, hand));
                } else {
                    at.set(bezier(mag, new Vector3f(mag).add(lift).add(new Vector3f(r).mul(0.12f)), below, hand - 1));
                }
            } else if (hand <= 1) {
                // Other styles travel in straight lines: to the magazine for hand 0..1, then on to
                // the drop-off point for 1..2.
                at.lerp(mag, hand);
            } else {
                at.set(mag).lerp(below, hand - 1);
            }
        }
        return at;
    }

    /** Time in tick units; debugHold can pin it. */
    private static float now() {
        if (!Float.isNaN(held)) return held;
        // One second of real time gives 1e9 / 5e7 = 20 ticks.
        return (System.nanoTime() - CLOCK_START) / 50_000_000f; // 20 tps -> 50 ms per tick
    }

    /** Pushes within the crack: {start, length} as fractions of its progress. */
    static final float[][] CRACK_PUSHES = {{0.344f, 0.040f}, {0.394f, 0.040f}, {0.455f, 0.045f}, {0.533f, 0.045f}};

    /** Crack progress 0..1, or -1 when idle. */
    public static float crack(int entityId) {
        Anim a = ANIMS.get(entityId);
        if (a == null) return -1;
        float p = (now() - a.crackAt) / a.crackTicks;
        return (p < 0 || p >= 1) ? -1 : p;
    }

    /**
     * Each push is a half-sine over its own window. For p=0.364 the first window gives d=0.5 and
     * sin(π/2)=1. The four windows do not overlap, so the max picks the one window that is active.
     */
    static float crackPush(float p) {
        float out = 0;
        for (float[] push : CRACK_PUSHES) {
            float d = (p - push[0]) / push[1];
            if (d > 0 && d < 1) out = Math.max(out, Mth.sin(d * Mth.PI));
        }
        return out;
    }

    /** Both arms raise for the crack and push out on each pulse. */
    public static void applyCrack(AvatarRenderState state, PlayerModel model) {
        // Both arms are used whatever the main arm is, with mirrored yaw; they blend from the
        // current pose by up.
        float p = crack(state.id);
        if (p < 0) return;
        // up rises over the first 20% and falls over 0.80..0.98. out holds from 0.34 to 0.60,
        // which covers all four push windows.
        float up = smooth(p / 0.20f) * (1 - smooth((p - 0.80f) / 0.18f));
        float out = smooth((p - 0.28f) / 0.06f) * (1 - smooth((p - 0.60f) / 0.08f));
        float push = crackPush(p);
        float x = -1.30f - 0.25f * out - 0.12f * push + state.xRot * Mth.DEG_TO_RAD * 0.3f;
        model.rightArm.xRot = Mth.lerp(up, model.rightArm.xRot, x);
        model.rightArm.yRot = Mth.lerp(up, model.rightArm.yRot, -0.42f + 0.12f * out);
        model.rightArm.zRot = Mth.lerp(up, model.rightArm.zRot, 0);
        model.leftArm.xRot = Mth.lerp(up, model.leftArm.xRot, x);
        model.leftArm.yRot = Mth.lerp(up, model.leftArm.yRot, 0.42f - 0.12f * out);
        model.leftArm.zRot = Mth.lerp(up, model.leftArm.zRot, 0);
    }

    /** Starts a reload of the given length, or cancels it for ticks <= 0. */
    static void debugReload(int entityId, float ticks) {
        // Unpins the clock first so the reload starts at real time. ticks <= 0 sets the start to
        // -1000 and the length to 1. Look and shot are cleared as well.
        held = Float.NaN;
        Anim a = ANIMS.computeIfAbsent(entityId, k -> new Anim());
        a.reloadAt = ticks > 0 ? now() : -1000;
        a.reloadTicks = Math.max(1, ticks);
        a.lookAt = -1000;
        a.shotAt = -1000;
    }

    /** -1 resumes the real clock. */
    static void debugHold(float ticks) {
        // Unpins the clock first so now() reads real time, then freezes it ticks ahead:
        // debugHold(5) pins it 5 ticks past the current moment.
        held = Float.NaN;
        if (ticks >= 0) held = now() + ticks;
    }

    /** 1 while recently fired, fading out 10..18 ticks after the shot. */
    public static float firing(int entityId) {
        Anim a = ANIMS.get(entityId);
        if (a == null) return 0;
        float t = now() - a.shotAt;
        // Holds at 1 for 10 ticks, then a smoothstep fade: t=14 gives smooth(0.5)=0.5, and t >= 18
        // gives 0.
        return t < 0 ? 0 : t < 10 ? 1 : 1 - smooth((t - 10) / 8);
    }

    /** Drink progress 0..1, or -1 when idle. */
    public static float drink(int entityId) {
        Anim a = ANIMS.get(entityId);
        if (a == null) return -1;
        float p = (now() - a.drinkAt) / a.drinkTicks;
        return (p < 0 || p >= 1) ? -1 : p;
    }

    /** Recoil strength per style. */
    public static float kick(Style style) {
        // gunTilt multiplies the recoil and bob terms of pitch and roll by this.
        return switch (style) {
            case PISTOL -> 1.0f;
            case REVOLVER -> 1.6f;
            case SMG -> 0.7f;
            case RIFLE -> 1.1f;
            case BOLT -> 1.9f;
            case THRUST, DOUBLE -> 2.2f;
            case LMG -> 0.9f;
        };
    }

    /** Post-shot muzzle oscillation, damped. */
    public static float bob(int entityId) {
        Anim a = ANIMS.get(entityId);
        if (a == null) return 0;
        // Starts 1 tick after the shot and stops 12 ticks later, when exp(-3.96)≈0.019 has damped
        // it.
        float t = now() - a.shotAt - 1;
        return (t < 0 || t > 12) ? 0 : Mth.sin(t * 1.30f) * (float) Math.exp(-t * 0.33f);
    }

    /** Bolt / pump cycle after a shot, 0..1..0. */
    public static float cycle(int entityId, Style style) {
        Anim a = ANIMS.get(entityId);
        if (a == null || (style != Style.BOLT && style != Style.THRUST)) return 0;
        // Only BOLT and THRUST cycle. The length is at least 6 ticks, and the sine hump runs from
        // 25% to 95% of it: with shotTicks 10 it peaks 6 ticks after the shot.
        float t = (now() - a.shotAt) / Math.max(6, a.shotTicks);
        return (t < 0.25f || t > 0.95f) ? 0 : Mth.sin((t - 0.25f) / 0.7f * Mth.PI);
    }

    /** Reload progress 0..1, or -1 when idle. */
    public static float reload(int entityId) {
        Anim a = ANIMS.get(entityId);
        if (a == null) return -1;
        float p = (now() - a.reloadAt) / a.reloadTicks;
        return (p < 0 || p >= 1) ? -1 : p;
    }

    private static String heldGunId(Minecraft mc, int entityId) {
        // The local player is checked directly before falling back to a level entity lookup.
        if (mc.player != null && mc.player.getId() == entityId) return gunId(mc.player.getMainHandItem());
        return mc.level != null && mc.level.getEntity(entityId) instanceof LivingEntity holder
            ? gunId(holder.getMainHandItem()) : null;
    }

    /** Cancels a running reload or shot that was made with a different gun. */
    public static void checkReload(int entityId, String gunId) {
        Anim a = ANIMS.get(entityId);
        if (a == null) return;
        // A null gunId never equals the stored id, so switching to an empty hand or a non-gun also
        // cancels a running reload.
        if (a.reloadGun != null && reload(entityId) >= 0 && !a.reloadGun.equals(gunId)) {
            a.reloadAt = -1000;
            a.reloadGun = null;
            GunSounds.cancel(entityId);
        }
        // The shot is cancelled only within max(14, shotTicks+2) ticks of firing; after that the
        // mismatch is ignored.
        if (a.shotGun != null && now() - a.shotAt < Math.max(14, a.shotTicks + 2) && !a.shotGun.equals(gunId)) {
            a.shotAt = -1000;
            a.shotGun = null;
            GunSounds.cancel(entityId);
        }
    }

    /** Bolt guns with a magazine reload like rifles. */
    public static Style reloadStyle(Style style, String gunId) {
        // Only BOLT can change, and only when GunFirstPerson reports a magazine for that id.
        return style == Style.BOLT && GunFirstPerson.hasMagazine(gunId) ? Style.RIFLE : style;
    }

    /** The gun the current look was started for; null if none. */
    public static String lookGun(int entityId) {
        Anim a = ANIMS.get(entityId);
        return a == null ? null : a.lookGun;
    }

    public static void stopLook(int entityId) {
        Anim a = ANIMS.get(entityId);
        // Marks the look as finished; the pickup flag and lookGun are left as they are.
        if (a != null) a.lookAt = -1000;
    }

    /** Yaw, pitch and roll in degrees for the third-person gun. */
    public static float[] gunTilt(int entityId, Style style, float sprint) {
        float r = recoil(entityId);
        float c = cycle(entityId, style);
        float p = reload(entityId);
        float e = reloadWeight(p);
        // At full sprint with no other motion: yaw 38, pitch -28, roll 30.
        float yaw = 38 * sprint;
        float k = kick(style);
        float b = bob(entityId);
        float pitch = (16 * r + 3 * b) * k - 28 * sprint + 14 * e;
        float roll = 2.5f * b * k + 30 * sprint
            + (style == Style.REVOLVER ? 70 : 32) * e
            + (style == Style.BOLT ? 18 : 0) * c;
        // Double barrels also tip down by up to 15 degrees while reloading.
        if (style == Style.DOUBLE) pitch -= 15 * e;
        return new float[]{yaw, pitch, roll};
    }

    /** Smoothstep, clamped to [0, 1] */
    static float smooth(float x) {
        x = Math.clamp(x, 0, 1);
        // Example: smooth(0.25)=0.0625×2.5≈0.156. Out-of-range input is clamped first, so the
        // result stays in [0, 1].
        return x * x * (3 - 2 * x);
    }

    /** Quadratic bezier point */
    static Vector3f bezier(Vector3f a, Vector3f b, Vector3f c, float s) {
        float t = 1 - s;
        // s=0 gives a and s=1 gives c; at s=0.5 the point is 0.25a + 0.5b + 0.25c.
        return new Vector3f(a).mul(t * t).add(new Vector3f(b).mul(2 * s * t)).add(new Vector3f(c).mul(s * s));
    }

    /** Rotates v around axis by degrees. */
    static Vector3f turn(Vector3f v, Vector3f axis, float degrees) {
        return new Vector3f(v).rotateAxis(degrees * Mth.DEG_TO_RAD, axis.x, axis.y, axis.z);
    }

    /** Applies yaw, then pitch, then roll (degrees) to the forward/up pair in place. */
    static void tilt(Vector3f forward, Vector3f up, float yaw, float pitch, float roll) {
        Vector3f f = new Vector3f(forward).normalize();
        // Removes the part of up along forward, so the frame is orthogonal before it is turned.
        Vector3f u = new Vector3f(up).sub(new Vector3f(f).mul(up.dot(f))).normalize();
        Vector3f r = new Vector3f(f).cross(u);
        f = turn(f, u, yaw);
        // r is recomputed after the yaw turn. Yaw is about u, so u is unchanged and r must follow
        // f.
        r = new Vector3f(f).cross(u).normalize();
        f = turn(f, r, pitch);
        u = turn(u, r, pitch);
        // Pitch turns f and u about r, then roll turns only u about the new f.
        u = turn(u, f, roll);
        forward.set(f);
        up.set(u);
    }

    // cos and sin of 72 degrees
    private static final float C72 = Mth.cos(1.2566371f), S72 = Mth.sin(1.2566371f);
    /** The gun model's own forward and up axes. */
    private static final Vector3f GUN_FORWARD = new Vector3f(0, S72, -C72), GUN_UP = new Vector3f(0, C72, S72);

    /** Rotates the pose so the gun model's axes point along forward/up, keeping translation and scale. */
    public static void align(PoseStack poseStack, Vector3f forward, Vector3f up) {
        PoseStack.Pose pose = poseStack.last();
        Matrix4f m = pose.pose();
        // The scale is taken as the length of the first column, so only a uniform scale carries
        // over.
        float scale = new Vector3f(m.m00(), m.m01(), m.m02()).length();
        Vector3f f = new Vector3f(forward).normalize();
        Vector3f u = new Vector3f(up).sub(new Vector3f(f).mul(up.dot(f))).normalize();
        Vector3f r = new Vector3f(f).cross(u);
        Vector3f lf = GUN_FORWARD;
        Vector3f lu = GUN_UP;
        Vector3f lr = new Vector3f(lf).cross(lu);
        // JOML's nine-value constructor is column-major, so f, u and r become the columns.
        Matrix3f want = new Matrix3f(f.x, f.y, f.z, u.x, u.y, u.z, r.x, r.y, r.z);
        // Since the gun axes are orthonormal, the transpose is their inverse. rot therefore maps
        // the gun's forward, up and right onto f, u and r.
        Matrix3f local = new Matrix3f(lf.x, lf.y, lf.z, lu.x, lu.y, lu.z, lr.x, lr.y, lr.z).transpose();
        Matrix3f rot = want.mul(local);
        float tx = m.m30(), ty = m.m31(), tz = m.m32();
        // Setting from a Matrix3f resets the rest of the 4x4 matrix to identity, which is why the
        // translation was saved first and is restored next.
        m.set(rot).scale(scale);
        m.setTranslation(tx, ty, tz);
        // The normal matrix receives the unscaled rotation.
        pose.normal().set(rot);
    }

    /** Fades the reload in over its first tenth and out over its last. */
    public static float reloadWeight(float p) {
        // Example: p=0.05 gives min(0.5, 9.5)=0.5 and smooth 0.5; from p=0.10 to p=0.90 the weight
        // is 1.
        return p < 0 ? 0 : smooth(Math.min(p / 0.10f, (1f - p) / 0.10f));
    }

    /** Other hand's reload route: 0 at the gun, 1 at the magazine, 2 away below it (magazine styles). */
    public static float reloadHand(float p, Style style) {
        if (p < 0) return 0;
        return switch (style) {
            // Revolvers use only the 0..1 leg, reaching to the cylinder while the reload weight is
            // up.
            case REVOLVER -> reloadWeight(p);
            case BOLT, THRUST, DOUBLE -> {
                float e = reloadWeight(p);
                // Feeds cartridge by cartridge: 4 trips to the gun (2 for DOUBLE) between 0 and e.
                // At p=0 the sine is -1, so the hand starts at rest.
                yield e * (0.5f + 0.5f * Mth.sin(p * Mth.PI * 2 * (style == Style.DOUBLE ? 2 : 4) - Mth.HALF_PI));
            }
            default -> {
                // Magazine swap: at the gun until 0.10, to the magazine by 0.25, down and away by
                // 0.40, held there until 0.55, back to the magazine by 0.70, held until 0.80, and
                // back on the gun by 0.92.
                yield (p < 0.10f) ? 0 : (p < 0.25f) ? smooth((p - 0.10f) / 0.15f)
                    : (p < 0.40f) ? 1 + smooth((p - 0.25f) / 0.15f)
                    : (p < 0.55f) ? 2f : (p < 0.70f) ? 2f - smooth((p - 0.55f) / 0.15f)
                    : (p < 0.80f) ? 1f : (p < 0.92f) ? 1f - smooth((p - 0.80f) / 0.12f) : 0f;
            }
        };
    }
}
