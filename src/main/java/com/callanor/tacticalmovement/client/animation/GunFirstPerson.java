/*
 * Draws the first-person gun, its separately modelled parts (magazine, moving action, break-action
 * barrel), the perk bottle and the knuckle-crack hands, and poses the arms so each palm lands on a
 * computed target. render builds a grip point in view space from the hold pose, the aim blend,
 * sprint, recoil, reload and look offsets. It points the barrel at a spot ahead of the camera,
 * submits the gun and part models, then hands the grip and guide-hand goals to the two Arm
 * solvers. Each Arm draws its arm with last frame's correction, reads back where the palm landed
 * and keeps the uncorrected palm for the next frame, so poses converge over frames and must be
 * reset whenever the pose inputs jump. Static state is shared across calls: aim progress, heldGun,
 * lowered, bottle and the last style. renderDrink sets lowered before calling render and clears it
 * afterwards, and the /gundbg tree edits override maps that hold, dirs and ads consult first.
 */
package com.callanor.tacticalmovement.client.animation;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.brigadier.arguments.FloatArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.callanor.tacticalmovement.TacticalMovement;
import com.callanor.tacticalmovement.client.cutscene.body.PlayerRig;
import com.callanor.tacticalmovement.network.AimPayload;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.ClientCommands;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.Minecraft;
import net.minecraft.client.model.player.PlayerModel;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.player.AvatarRenderer;
import net.minecraft.client.renderer.item.ItemStackRenderState;
import net.minecraft.client.renderer.state.level.PlayerRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * First-person gun grip. Both arms are posed by a measured correction
 * ({@link Arm}): each frame the real arm is drawn, the palm's landing spot is
 * read back, and the next frame's arm is moved so the grip lands on a target
 * expressed relative to the PoseStack, so the view bob is carried along.
 *
 * <p>The hold pose is {@code x y z} (lateral, vertical, forward offset) per
 * {@link GunAnim.Style}; {@code /gundbg hold} edits it live and logs the result.
 */
public final class GunFirstPerson {
    /** Draws one first-person arm. */
    @FunctionalInterface
    public interface ArmDrawer { void draw(PoseStack poseStack, HumanoidArm arm); }

    /**
     * Everything here is static, so the class is never instantiated.
     */
    private GunFirstPerson() {}

    // -- posing -------------------------------------------------------------------

    private static final float STRAIGHT = 0.22F;

    /**
     * x is mirrored by the hand side at the call site, y is up, and z is view-space depth where
     * negative is ahead of the camera; the two elbow values go to Arm.attach, which writes them
     * into PlayerRig.fpElbow before drawing that arm.
     */
    private record Hold(float x, float y, float z, float gunElbow, float otherElbow) {}

    /**
     * A /gundbg hold override for this style takes precedence; without one the built-in pose from
     * baseHold is used.
     */
    private static Hold hold(GunAnim.Style style) {
        Hold override = DBG_HOLD.get(style);
        return override != null ? override : baseHold(style);
    }

    /** Forearm direction of each hand, per style. */
    private record Dirs(Vector3f gun, Vector3f other) {}

    /**
     * Filled by setDir and emptied by the reset command; when dirs finds an entry it returns it
     * instead of the built-in directions.
     */
    private static final EnumMap<GunAnim.Style, Dirs> DBG_DIRS = new EnumMap<>(GunAnim.Style.class);
    /** Distance ahead of the camera the barrel points at. */
    private static final float AIM = 6.0F;

    /**
     * The x components here are for the right hand; render multiplies the gun direction by side
     * and the guide-hand direction by -side, so left-handed players get a mirror image.
     */
    private static Dirs dirs(GunAnim.Style style) {
        Dirs override = DBG_DIRS.get(style);
        if (override != null) return override;
        return switch (style) {
            case PISTOL, REVOLVER -> new Dirs(new Vector3f(0.3F, -0.85F, 0.35F), new Vector3f(0.4F, -0.9F, 0.15F));
            case SMG -> new Dirs(new Vector3f(0.35F, -0.9F, 0.2F), new Vector3f(0.3F, -0.95F, 0.0F));
            case RIFLE, BOLT, THRUST, DOUBLE -> new Dirs(new Vector3f(0.4F, -0.9F, 0.15F), new Vector3f(0.25F, -0.95F, -0.05F));
            case LMG -> new Dirs(new Vector3f(0.4F, -0.9F, 0.1F), new Vector3f(0.2F, -0.97F, 0.0F));
        };
    }

    /**
     * Example for the RIFLE group: the grip sits 0.24 toward the gun hand, 0.26 below and 0.56
     * ahead of the camera, with elbow values 0.55 (gun) and 0.25 (guide).
     */
    private static Hold baseHold(GunAnim.Style style) {
        return switch (style) {
            case PISTOL, REVOLVER -> new Hold(0.26F, -0.24F, -0.7F, 0.15F, 0.3F);
            case SMG -> new Hold(0.22F, -0.28F, -0.62F, 0.45F, 0.35F);
            case RIFLE, BOLT, THRUST, DOUBLE -> new Hold(0.24F, -0.26F, -0.56F, 0.55F, 0.25F);
            case LMG -> new Hold(0.3F, -0.38F, -0.6F, 0.5F, 0.45F);
        };
    }

    /** Render state and arm solvers reused every frame; the arms reset when the style changes. */
    private static final ItemStackRenderState GUN = new ItemStackRenderState();
    /**
     * The gun-hand solver is shared by render, renderDrink and renderCrack, so a correction
     * measured in one animation is what the next one starts from.
     */
    private static final Arm GUN_ARM = new Arm();
    /**
     * The guide-hand solver, also shared by render and renderCrack.
     */
    private static final Arm OTHER_ARM = new Arm();
    /**
     * Style the arm corrections were measured for; render resets both arms when it changes and
     * sets it to null whenever no gun is drawn, so the next gun starts from uncorrected arms.
     */
    private static GunAnim.Style fixFor;

    // -- magazine (reload) pose -------------------------------------------------
    // Parts render as mzguns:<gun>_<part> models with the gun's display settings.
    // MAG: magazine seat per gun, forward along the barrel and up from the grip.
    private static final Map<String, float[]> MAG = new HashMap<>();
    /**
     * One render state serves the moving part, the broken barrel and the magazine; each use
     * updates it with its own part stack right before submitting.
     */
    private static final ItemStackRenderState MAG_STATE = new ItemStackRenderState();
    /** Break-action hinge per gun, forward along the barrel and up from the grip. */
    private static final Map<String, float[]> HINGE = new HashMap<>();
    /** How far a break-action barrel swings open, in degrees. */
    private static final float BREAK_OPEN = 38.0F;

    static {
        // Each hinge pair is a distance forward along the barrel axis and a distance up along the
        // gun's up axis from the grip; render uses it only for DOUBLE-style guns.
        HINGE.put("double_barrel", new float[]{0.188F, 0.007F});
        HINGE.put("olympia", new float[]{0.150F, 0.007F});
        HINGE.put("sawed_off", new float[]{0.188F, 0.082F});
        // Each magazine pair is forward along the barrel and up from the grip; render adds them to
        // the grip to get the magazine seat, and having an entry here is also what hasMagazine
        // reports.
        MAG.put("m1911", new float[]{0.000F, -0.103F});
        MAG.put("thompson", new float[]{0.240F, 0.005F});
        MAG.put("mp40", new float[]{0.285F, -0.068F});
        MAG.put("stg44", new float[]{0.319F, -0.047F});
        MAG.put("m1_garand", new float[]{0.188F, 0.141F});
        MAG.put("gewehr43", new float[]{0.225F, -0.056F});
        MAG.put("bar", new float[]{0.247F, -0.158F});
        MAG.put("fg42", new float[]{0.075F, 0.180F});
        MAG.put("type100", new float[]{0.315F, 0.069F});
        MAG.put("ptrs41", new float[]{0.435F, 0.075F});
        MAG.put("b23r", new float[]{0.000F, -0.125F});
        MAG.put("five_seven", new float[]{-0.007F, -0.110F});
        MAG.put("kap40", new float[]{-0.011F, -0.103F});
        MAG.put("s12", new float[]{0.281F, -0.046F});
        MAG.put("an94", new float[]{0.309F, -0.044F});
        MAG.put("m16a1", new float[]{0.188F, -0.019F});
        MAG.put("fal", new float[]{0.206F, -0.011F});
        MAG.put("m8a1", new float[]{0.233F, -0.004F});
        MAG.put("m14", new float[]{0.225F, -0.071F});
        MAG.put("m27", new float[]{0.161F, -0.019F});
        MAG.put("mtar", new float[]{-0.234F, -0.056F});
        MAG.put("smr", new float[]{0.113F, 0.030F});
        MAG.put("type25", new float[]{0.309F, -0.044F});
        MAG.put("hamr", new float[]{0.337F, -0.086F});
        MAG.put("lsat", new float[]{0.292F, -0.072F});
        MAG.put("rpd", new float[]{0.337F, -0.103F});
        MAG.put("chicom", new float[]{-0.150F, -0.024F});
        MAG.put("mp5", new float[]{0.162F, 0.015F});
        MAG.put("pdw57", new float[]{0.060F, 0.249F});
        MAG.put("barrett", new float[]{0.263F, 0.053F});
        MAG.put("dsr50", new float[]{-0.341F, 0.000F});
        MAG.put("svu", new float[]{-0.263F, -0.075F});
        MAG.put("m1_carbine", new float[]{0.169F, -0.019F});
        MAG.put("wunderwaffe", new float[]{0.270F, 0.169F});
    }

    /** Whether the gun has a separate magazine model. */
    public static boolean hasMagazine(String gunId) { return gunId != null && MAG.containsKey(gunId); }

    /**
     * Copies the held stack and swaps only its item model for mzguns:<gunId>_<part>, keeping the
     * upgraded variant: with gunId "mp40", part "mag" and a held model path ending in "_pap", the
     * copy uses mzguns:mp40_mag_pap.
     */
    private static ItemStack part(ItemStack stack, String gunId, String part) {
        ItemStack copy = stack.copy();
        Identifier model = stack.get(DataComponents.ITEM_MODEL);
        // A stack without an item model component counts as the plain variant.
        boolean pap = model != null && model.getPath().endsWith("_pap");
        copy.set(DataComponents.ITEM_MODEL,
                Identifier.fromNamespaceAndPath("mzguns", gunId + "_" + part + (pap ? "_pap" : "")));
        return copy;
    }

    /** Perk drink: the gun drops away and the gun hand brings the bottle up. True while drinking. */
    public static boolean renderDrink(PlayerRenderState playerState, ItemStack held, PoseStack poseStack,
                                      SubmitNodeCollector collector, int light, ArmDrawer arms) {
        // The drink is driven by a phase p from GunAnim.drink: the gun drawing is reused with a
        // lowering factor, then the bottle is placed from DRINK_KEYS and the gun hand is attached
        // to it.
        Minecraft mc = Minecraft.getInstance();
        // Without a player or avatar render state there is nothing to pose, and false tells the
        // caller no drink is playing.
        if (mc.player == null || playerState.avatarRenderState == null) return false;
        int id = mc.player.getId();
        float p = GunAnim.drink(id);
        // A negative phase means no drink: the cached bottle and the lowering are cleared so
        // nothing carries into the next drink.
        if (p < 0) {
            bottle = ItemStack.EMPTY;
            lowered = 0;
            return false;
        }
        ItemStack off = mc.player.getOffhandItem();
        Identifier model = off.get(DataComponents.ITEM_MODEL);
        // The bottle is cached only while the offhand holds a mzguns perk_ model, so the last
        // bottle seen keeps drawing if the offhand changes mid-drink.
        if (model != null && model.getNamespace().equals("mzguns") && model.getPath().startsWith("perk_")) {
            bottle = off.copy();
        }
        // Gun lowers over the first 12% and comes back over the last 12%.
        lowered = p < 0.12F ? GunAnim.smooth(p / 0.12F) : p > 0.88F ? GunAnim.smooth((1 - p) / 0.12F) : 1;
        // lowered follows smooth(p/0.12) on the way down, for example smooth(0.5) at p = 0.06;
        // once it reaches 0.98 the gun is skipped, and otherwise render drops it by 0.65 times
        // lowered and dips and rolls the barrel.
        if (lowered < 0.98F && GunAnim.style(held) != null) {
            render(playerState, held, poseStack, collector, light, arms);
        }
        // Cleared right after the gun pass so any later render call in the frame draws an
        // unlowered gun.
        lowered = 0;
        // Outside the key range 0.12 to 0.85, or with no cached bottle, the method still reports a
        // drink in progress but draws no bottle or gun hand.
        if (p < DRINK_KEYS[0][0] || p > DRINK_KEYS[DRINK_KEYS.length - 1][0] || bottle.isEmpty()) return true;
        // Keys: phase, then x, y, z, pitch, roll of the bottle.
        float[] k = new float[5];
        // Finds the key segment that contains p and eases between its ends; at p = 0.29 the
        // segment 0.25 to 0.33 gives a raw fraction of 0.5 before smoothing, blending x, y, z,
        // pitch and roll.
        for (int i = 0; i + 1 < DRINK_KEYS.length; i++) {
            float[] a = DRINK_KEYS[i], b = DRINK_KEYS[i + 1];
            if (p <= b[0]) {
                float s = GunAnim.smooth((p - a[0]) / (b[0] - a[0]));
                for (int j = 0; j < 5; j++) k[j] = Mth.lerp(s, a[j + 1], b[j + 1]);
                break;
            }
        }
        // Three gulps: a small dip and tip of the bottle each.
        for (float g : new float[]{0.44F, 0.54F, 0.63F}) {
            // Each gulp lasts 0.04 of phase, from 0.44, 0.54 and 0.63; a half sine over it lowers
            // the bottle by up to 0.012 and pitches it by up to 6 degrees more.
            float d = (p - g) / 0.04F;
            if (d > 0 && d < 1) {
                k[1] -= 0.012F * Mth.sin(d * Mth.PI);
                k[3] += 6.0F * Mth.sin(d * Mth.PI);
            }
        }
        HumanoidArm mainArm = mc.player.getMainArm();
        // side mirrors the bottle's x offset and roll for a left main arm.
        int side = mainArm == HumanoidArm.RIGHT ? 1 : -1;
        // Snapshot of the incoming pose; the arm solver measures palm positions relative to this
        // frame so corrections survive the push and pop below.
        Matrix4f entry = new Matrix4f(poseStack.last().pose());
        AvatarRenderer<?> renderer = mc.getEntityRenderDispatcher().getRenderer(playerState.avatarRenderState);
        // The player model is needed so the arm solver can find the hand's position after drawing.
        PlayerModel pm = renderer.getModel();
        Vector3f at = new Vector3f(side * k[0], k[1], k[2]);
        // Pitch from k[3], then roll from k[4] mirrored by side; the same rotation later turns the
        // back of the hand.
        Quaternionf turn = new Quaternionf().rotateX(k[3] * Mth.DEG_TO_RAD).rotateZ(-side * k[4] * Mth.DEG_TO_RAD);
        poseStack.pushPose();
        poseStack.translate(at.x, at.y, at.z);
        poseStack.mulPose(new Matrix4f().rotation(turn));
        // The bottle uses the third-person hand display context of the gun side, like the gun
        // model in render.
        mc.getItemModelResolver().updateForTopItem(BOTTLE_STATE, bottle,
                side > 0 ? ItemDisplayContext.THIRD_PERSON_RIGHT_HAND : ItemDisplayContext.THIRD_PERSON_LEFT_HAND,
                mc.level, mc.player, id);
        BOTTLE_STATE.submit(poseStack, collector, light, OverlayTexture.NO_OVERLAY, 0);
        poseStack.popPose();
        // The back of the hand starts pointing outward along the side axis and is turned with the
        // bottle, so the palm follows its tilt.
        Vector3f back = turn.transform(new Vector3f(side, 0, 0));
        // The gun hand reaches the bottle position with a fixed downward and forward forearm
        // direction and elbow value 0.45.
        GUN_ARM.attach(poseStack, arms, pm, playerState, mainArm, side, 0.45F, at,
                new Vector3f(side * 0.35F, -0.9F, 0.3F), back, entry);
        return true;
    }

    /** Knuckle crack: both hands come up, press together and shake. */
    public static void renderCrack(PlayerRenderState playerState, PoseStack poseStack, SubmitNodeCollector collector,
                                   int light, ArmDrawer arms) {
        // Knuckle crack uses the same key interpolation as the drink but poses both arms mirrored,
        // with a press and a shake layered on top.
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || playerState.avatarRenderState == null) return;
        float p = GunAnim.crack(mc.player.getId());
        // A negative phase means no crack is playing, so nothing is drawn or posed.
        if (p < 0) return;
        // Keys: phase, then x, y, z of the hands and how far the palms turn inward.
        float[] k = new float[4];
        // Same segment search as the drink keys; CRACK_KEYS starts at phase 0, so any non-negative
        // p up to 1 finds a segment.
        for (int i = 0; i + 1 < CRACK_KEYS.length; i++) {
            float[] a = CRACK_KEYS[i], b = CRACK_KEYS[i + 1];
            if (p <= b[0]) {
                float s = GunAnim.smooth((p - a[0]) / (b[0] - a[0]));
                for (int j = 0; j < 4; j++) k[j] = Mth.lerp(s, a[j + 1], b[j + 1]);
                break;
            }
        }
        // Each unit of push raises the hands by 0.01 and moves them 0.035 further from the camera.
        float push = GunAnim.crackPush(p);
        // Between phases 0.64 and 0.8 a fast sine of 90 radians per unit phase is multiplied by a
        // half-sine envelope over that 0.16 window, so the shake starts and ends at zero; it moves
        // the hands sideways by up to 0.012.
        float shake = p > 0.64F && p < 0.8F
                ? Mth.sin((p - 0.64F) * 90.0F) * Mth.sin((p - 0.64F) / 0.16F * Mth.PI) : 0;
        HumanoidArm mainArm = mc.player.getMainArm();
        int side = mainArm == HumanoidArm.RIGHT ? 1 : -1;
        Matrix4f entry = new Matrix4f(poseStack.last().pose());
        AvatarRenderer<?> renderer = mc.getEntityRenderDispatcher().getRenderer(playerState.avatarRenderState);
        PlayerModel pm = renderer.getModel();
        // The elbow value goes from 0.45 with palms apart to 0.2 with palms fully turned in.
        float elbow = Mth.lerp(k[3], 0.45F, 0.2F);
        // Pass 0 poses the main hand on the side of the main arm, pass 1 the other hand mirrored
        // with -side.
        for (int h = 0; h < 2; h++) {
            int s = h == 0 ? side : -side;
            Vector3f at = new Vector3f(s * (k[0] + 0.012F * shake), k[1] + 0.01F * push, k[2] - 0.035F * push);
            // The back of each hand turns from pointing outward toward a mostly +Z direction as
            // k[3] goes from 0 to 1, which presses the palms together.
            Vector3f back = new Vector3f(s, 0, 0).lerp(new Vector3f(s * 0.2F, 0.15F, 1), k[3]).normalize();
            // The forearm direction also blends toward a flatter, more forward angle as the palms
            // turn in.
            Vector3f dir = new Vector3f(s * 0.35F, -0.9F, 0.3F).lerp(new Vector3f(s * 0.45F, -0.75F, 0.5F), k[3]);
            (h == 0 ? GUN_ARM : OTHER_ARM).attach(poseStack, arms, pm, playerState,
                    h == 0 ? mainArm : mainArm.getOpposite(), s, elbow, at, dir, back, entry);
        }
        // After both arms are drawn the shared elbow value is left at STRAIGHT rather than the
        // crack's elbow.
        PlayerRig.fpElbow = STRAIGHT;
    }

    // -- moving parts (bolt / lever / slide cycle) -------------------------------
    // Spot the off hand reaches for to work the action, per gun: forward, up and
    // right of the grip.
    private static final float TRAVEL = 0.075F;
    /**
     * Each entry is forward along the barrel, up and right (along the gun's right axis) from the
     * grip: the spot the guide hand reaches for to work the action. render draws a separate moving
     * part only for guns listed here with BOLT, THRUST or REVOLVER style.
     */
    private static final Map<String, float[]> MOVING = new HashMap<>();

    static {
        MOVING.put("trench_gun", new float[]{0.394F, 0.041F, 0.000F});
        MOVING.put("kar98k", new float[]{0.052F, 0.043F, 0.068F});
        MOVING.put("executioner", new float[]{0.082F, 0.081F, 0.000F});
        MOVING.put("python", new float[]{0.075F, 0.082F, 0.000F});
        MOVING.put("r870", new float[]{0.431F, 0.158F, 0.000F});
        MOVING.put("dsr50", new float[]{-0.578F, 0.263F, 0.095F});
        MOVING.put("springfield", new float[]{0.052F, 0.049F, 0.068F});
        MOVING.put("arisaka", new float[]{0.052F, 0.049F, 0.068F});
    }
    /** Guns whose magazine sits on top. */
    private static final Set<String> MAG_TOP = Set.of("pdw57", "m1_garand");
    /** Guns whose magazine sits on the left side. */
    private static final Set<String> MAG_LEFT = Set.of("fg42", "type100", "wunderwaffe");
    /** How far the magazine slides out during a magazine check. */
    private static final float MAG_CHECK = 0.07F;

    /**
     * Drink lowering from 0 to 1, non-zero only during the render call made by renderDrink.
     */
    private static float lowered;

    /**
     * Render state reused for the perk bottle each frame.
     */
    private static final ItemStackRenderState BOTTLE_STATE = new ItemStackRenderState();
    /**
     * Last perk bottle seen in the offhand during the current drink; emptied when no drink is
     * playing.
     */
    private static ItemStack bottle = ItemStack.EMPTY;
    /**
     * Rows are phase, then bottle x (mirrored by side), y, z, pitch and roll in degrees; phases
     * must rise for the segment search.
     */
    private static final float[][] DRINK_KEYS = {
            {0.12F, 0.26F, -0.80F, -0.50F, 0, 0},
            {0.25F, 0.18F, -0.30F, -0.50F, 0, 0},
            {0.33F, 0.170F, -0.280F, -0.480F, 5.0F, 0},
            {0.43F, 0.040F, -0.130F, -0.300F, 115.0F, 0},
            {0.68F, 0.030F, -0.090F, -0.280F, 140.0F, 0},
            {0.77F, 0.300F, -0.320F, -0.450F, 40.0F, 30.0F},
            {0.85F, 0.750F, -0.900F, -0.400F, 90.0F, 70.0F}};

    /**
     * Rows are phase, hand x, y, z and palm turn from 0 to 1; the first and last rows are
     * identical, so the hands leave where they came in.
     */
    private static final float[][] CRACK_KEYS = {
            {0.00F, 0.300F, -1.000F, -0.400F, 0f},
            {0.18F, 0.130F, -0.340F, -0.420F, 0f},
            {0.28F, 0.035F, -0.310F, -0.440F, 1.0F},
            {0.33F, 0.035F, -0.290F, -0.520F, 1.0F},
            {0.56F, 0.035F, -0.280F, -0.580F, 1.0F},
            {0.64F, 0.050F, -0.310F, -0.470F, 0.8F},
            {0.76F, 0.170F, -0.360F, -0.450F, 0f},
            {0.84F, 0.200F, -0.400F, -0.450F, 0f},
            {1.00F, 0.300F, -1.000F, -0.400F, 0f}};


    // -- aiming (sights) ---------------------------------------------------------
    // Smoothed 0..1 ADS progress; dt-smoothing survives the variable-framerate
    // submit calls.
    private static float aim;
    /**
     * Time of the previous updateAim in nanoseconds; 0 means no previous frame, which gives a dt
     * of 0 on the first aimed frame.
     */
    private static long aimNanos;
    /**
     * Last aim state reported; the sound and the server message fire only when it flips.
     */
    private static boolean aimWanted;
    // Per-style ADS position overrides set by /gundbg ads.
    private static final EnumMap<GunAnim.Style, Vector3f> DBG_ADS = new EnumMap<>(GunAnim.Style.class);
    // Sight height above the grip per gun; drives the ADS position.
    private static final Map<String, Float> SIGHT = new HashMap<>();
    static { SIGHT.put("m1911", 0.124F);
        // A gun missing from this map uses a sight height of 0.2 in both hipDrop and ads.
        SIGHT.put("thompson", 0.27F);
        SIGHT.put("mp40", 0.288F);
        SIGHT.put("stg44", 0.300F);
        SIGHT.put("trench_gun", 0.195F);
        SIGHT.put("double_barrel", 0.157F);
        SIGHT.put("kar98k", 0.173F);
        SIGHT.put("m1_garand", 0.210F);
        SIGHT.put("gewehr43", 0.173F);
        SIGHT.put("bar", 0.243F);
        SIGHT.put("fg42", 0.315F);
        SIGHT.put("type100", 0.168F);
        SIGHT.put("ptrs41", 0.465F);
        SIGHT.put("ray_gun", 0.156F);
        SIGHT.put("wunderwaffe", 0.352F);
        SIGHT.put("b23r", 0.124F);
        SIGHT.put("executioner", 0.129F);
        SIGHT.put("five_seven", 0.117F);
        SIGHT.put("kap40", 0.120F);
        SIGHT.put("python", 0.135F);
        SIGHT.put("m1216", 0.285F);
        SIGHT.put("olympia", 0.157F);
        SIGHT.put("r870", 0.285F);
        SIGHT.put("s12", 0.300F);
        SIGHT.put("sawed_off", 0.232F);
        SIGHT.put("an94", 0.300F);
        SIGHT.put("m16a1", 0.323F);
        SIGHT.put("fal", 0.300F);
        SIGHT.put("m8a1", 0.390F);
        SIGHT.put("m14", 0.202F);
        SIGHT.put("m27", 0.360F);
        SIGHT.put("mtar", 0.315F);
        SIGHT.put("smr", 0.409F);
        SIGHT.put("type25", 0.300F);
        SIGHT.put("hamr", 0.369F);
        SIGHT.put("lsat", 0.414F);
        SIGHT.put("rpd", 0.270F);
        SIGHT.put("chicom", 0.342F);
        SIGHT.put("mp5", 0.300F);
        SIGHT.put("pdw57", 0.282F);
        SIGHT.put("barrett", 0.530F);
        SIGHT.put("dsr50", 0.551F);
        SIGHT.put("svu", 0.356F);
        SIGHT.put("springfield", 0.180F);
        SIGHT.put("arisaka", 0.180F);
        SIGHT.put("m1_carbine", 0.218F);
    }
    // Minimum hip-fire drop per gun.
    private static final Map<String, Float> HIP_DROP = Map.of("wunderwaffe", 0.1F);
    // Highest the sight top may sit at the hip.
    private static final float HIP_TOP = 0.04F;
    // Optic guns and their zoom at full scope.
    private static final Map<String, Float> SCOPES = Map.of("barrett", 0.6F, "dsr50", 0.6F, "svu", 0.45F, "smr", 0.4F);
    // Gun being held this frame; scope() reads it. Cleared whenever no gun is drawn.
    private static String heldGun;

    /** Smoothed 0..1 ADS progress (for overlays like the vignette). */
    public static float aim() { return aim; }

    /** Optic zoom this frame: the gun's SCOPES value scaled by {@link #scope()}, or 0. */
    public static float scopeZoom() {
        // A positive scope() implies heldGun is a SCOPES key, so the lookup has a value; for
        // example, a 0.6 scope at aim 0.85 gives scope 0.5 and zoom 0.3.
        float s = scope();
        return s <= 0 ? 0 : SCOPES.get(heldGun) * s;
    }

    // How far the hip pose drops so the sight top stays at or below HIP_TOP
    private static float hipDrop(Hold h, String gunId) {
        // top is where the sight top sits at the hip: hold height plus sight height, with 0.2 used
        // for unlisted guns.
        float top = h.y + SIGHT.getOrDefault(gunId, 0.2F);
        // With a zero default minimum the drop is never negative; for example, hold y -0.26 and
        // sight 0.323 give top 0.063 and a drop of 0.023.
        return Math.max(HIP_DROP.getOrDefault(gunId, 0.0F), top - HIP_TOP);
    }

    /** 0..1 scope level, ramping in over the last 30% of aim; 0 for guns without an optic. */
    public static float scope() {
        // Only guns listed in SCOPES have an optic; any other gun, or no gun, reports no scope.
        if (heldGun == null || !SCOPES.containsKey(heldGun)) return 0;
        // At aim 0.85 this gives 0.5; it only reaches 1 when aim reaches 1, which the snap in
        // updateAim makes possible.
        return Math.clamp((aim - 0.7F) / 0.3F, 0, 1);
    }

    /** Grip position at full ADS: lowered by the sight height so the sight meets the view centre,
     *  pushed out further for tall sights. */
    private static Vector3f ads(GunAnim.Style style, String gunId) {
        // A /gundbg ads override for the style replaces the computed position for every gun of
        // that style.
        Vector3f override = DBG_ADS.get(style);
        if (override != null) return override;
        float sight = SIGHT.getOrDefault(gunId, 0.2F);
        float z = switch (style) {
            case PISTOL, REVOLVER -> -0.6F;
            case SMG -> -0.5F;
            case RIFLE, BOLT, THRUST, DOUBLE -> -0.48F;
            case LMG -> -0.52F;
        };
        // For a RIFLE-group gun with sight height 0.4: y = -0.4 - 0.035 = -0.435 and z = -0.48 -
        // 0.25 * 0.2 = -0.53; sights at or below 0.2 add no extra depth.
        return new Vector3f(0, -sight - 0.035F, z - 0.25F * Math.max(0, sight - 0.2F));
    }

    private static void updateAim(Minecraft mc, float reload, float sprint) {
        long now = System.nanoTime();
        // dt is capped at 0.1 s so a stall doesn't jump the aim, and it is 0 on the first frame
        // after stopAim.
        float dt = aimNanos == 0 ? 0 : Math.min(0.1F, (now - aimNanos) / 1_000_000_000F);
        aimNanos = now;
        // Crouch or use key, but not while reloading, sprinting, in a screen,
        // inspecting or drinking.
        int id = mc.player.getId();
        boolean key = mc.options.keyShift.isDown() || mc.options.keyUse.isDown();
        // Aiming is wanted when crouch or use is held and none of the blockers apply; a reload
        // phase of 0 or above counts as reloading.
        float want = key && reload < 0 && sprint < 0.3F
                && mc.gui.screen() == null && GunAnim.look(id) < 0 && GunAnim.drink(id) < 0 ? 1 : 0;
        boolean wanted = want > 0;
        // Only the edge is reported, so holding the key doesn't resend the sound or the packet
        // every frame.
        if (wanted != aimWanted) {
            aimWanted = wanted;
            GunSounds.aim(mc, wanted);
            tellServer(wanted);
        }
        // Frame-rate independent exponential approach at rate 14 per second: at 60 fps dt is about
        // 0.0167, so aim covers about 21% of the remaining gap each frame.
        aim += (want - aim) * (1 - (float) Math.exp(-dt * 14));
        // Snaps the last 0.002 so aim settles exactly at 0 or 1, which lets scope() reach 1 and
        // stop the gun from being drawn.
        if (Math.abs(want - aim) < 0.002F) aim = want;
    }

    /**
     * Called when no gun is drawn: the aim jumps straight to 0, the next updateAim starts with dt
     * 0, and the server hears about it only if aiming was on.
     */
    private static void stopAim() {
        aim = 0;
        aimNanos = 0;
        if (aimWanted) tellServer(false);
        aimWanted = false;
        // Clearing the held gun makes scope() and scopeZoom() return 0 until a gun is drawn again.
        heldGun = null;
    }

    private static void tellServer(boolean aiming) {
        // Any RuntimeException from the send is dropped so it cannot interrupt the render pass
        // that called it.
        try { ClientPlayNetworking.send(new AimPayload(aiming)); }
        catch (RuntimeException ignored) {}
    }

    // -- debug tuner (/gundbg) ---------------------------------------------------

    private static final EnumMap<GunAnim.Style, Hold> DBG_HOLD = new EnumMap<>(GunAnim.Style.class);
    /**
     * Toggled by bare /gundbg; turns on the goal and landing markers and the overlay readout.
     */
    private static boolean dbg;
    /**
     * When set, Arm.attach uses no correction, so the arms are drawn where the model alone puts
     * them.
     */
    private static boolean ikOff;
    private static final ItemStackRenderState MARK = new ItemStackRenderState();
    /**
     * Style of the last gun render; the hold, arm and ads commands edit this style and refuse to
     * act while it is null.
     */
    private static GunAnim.Style lastStyle;
    /**
     * Counts debug frames so the detailed log line is written once every 60 frames.
     */
    private static int logTick;

    private static LiteralArgumentBuilder<FabricClientCommandSource> lit(String n) {
        return ClientCommands.literal(n);
    }

    /**
     * Float argument limited to plus or minus lim.
     */
    private static RequiredArgumentBuilder<FabricClientCommandSource, Float> arg(String n, float lim) {
        return ClientCommands.argument(n, FloatArgumentType.floatArg(-lim, lim));
    }

    /**
     * Offsets and directions default to a plus or minus 3 range.
     */
    private static RequiredArgumentBuilder<FabricClientCommandSource, Float> arg(String n) {
        return arg(n, 3F);
    }

    /**
     * Registers the client-only /gundbg tree: toggles for debug and arm reach, playing or freezing
     * reload and inspect, and live edits of hold, arm direction, hand roll and ADS position for
     * the last style.
     */
    public static void registerDebug() {
        ClientCommandRegistrationCallback.EVENT.register((d, r) -> d.register(lit("gundbg")
                .executes(c -> { dbg = !dbg; msg(c.getSource(), "gun debug " + (dbg ? "on" : "off")); return 1; })
                .then(lit("ik").executes(c -> {
                    // The stored corrections belong to the other mode, so both arms start over
                    // from uncorrected poses.
                    ikOff = !ikOff; GUN_ARM.reset(); OTHER_ARM.reset();
                    msg(c.getSource(), "arm reach " + (ikOff ? "OFF (plain arms)" : "on"));
                    return 1;
                }))
                .then(lit("reload")
                    .then(arg("ticks", 200).executes(c -> {
                        // Play a reload of the given length.
                        GunAnim.debugReload(Minecraft.getInstance().player.getId(), f(c, "ticks"));
                        return 1;
                    })))
                .then(lit("inspect").executes(c -> {
                    // Starts an inspect and its sound, then reports which gun and how long it
                    // runs.
                    int me = Minecraft.getInstance().player.getId();
                    GunAnim.inspect(me);
                    GunSounds.inspect(me);
                    msg(c.getSource(), "inspect of " + GunAnim.lookGun(me) + " (" + GunAnim.lookTicks(me) + " ticks)");
                    return 1;
                }))
                // Hold an animation still: "freeze reload <ticks> <at>" and "freeze inspect <at>"
                // hold it at fraction <at>; "freeze off" lets it run again.
                .then(lit("freeze")
                    .then(lit("reload").then(arg("ticks", 200).then(arg("at", 1).executes(c -> {
                        // Starts a reload of the given length, then holds it at at times ticks;
                        // for example ticks 40 and at 0.5 hold it at tick 20.
                        int me = Minecraft.getInstance().player.getId();
                        GunAnim.debugReload(me, f(c, "ticks"));
                        GunAnim.debugHold(f(c, "at") * f(c, "ticks"));
                        return 1;
                    }))))
                    .then(lit("inspect").then(arg("at", 1).executes(c -> {
                        // Restart the inspect from scratch, then hold it.
                        int me = Minecraft.getInstance().player.getId();
                        // The hold is released and any reload or look stopped first so the new
                        // inspect starts clean; lookTicks is read after inspect() so the hold uses
                        // the new inspect's length.
                        GunAnim.debugHold(-1);
                        GunAnim.debugReload(me, 0);
                        GunAnim.stopLook(me);
                        GunAnim.inspect(me);
                        GunAnim.debugHold(f(c, "at") * GunAnim.lookTicks(me));
                        msg(c.getSource(), "inspect of " + GunAnim.lookGun(me) + " held at " + f(c, "at"));
                        return 1;
                    })))
                    .then(lit("off").executes(c -> { GunAnim.debugHold(-1); return 1; })))
                .then(lit("reset").executes(c -> {
                    // Clears all three override maps and both arm corrections; the hand roll
                    // values set by /gundbg roll are kept.
                    DBG_HOLD.clear(); DBG_DIRS.clear(); DBG_ADS.clear();
                    GUN_ARM.reset(); OTHER_ARM.reset();
                    msg(c.getSource(), "holds reset");
                    return 1;
                }))
                .then(lit("print").executes(c -> {
                    // Prints the effective pose of each style; the ADS column uses a null gun id,
                    // so it shows the 0.2 default sight height.
                    for (GunAnim.Style st : GunAnim.Style.values()) {
                        msg(c.getSource(), st + " " + hold(st) + " arms gun " + fmt(dirs(st).gun) + " other " + fmt(dirs(st).other) + " ads(default gun) " + fmt(ads(st, null)));
                    }
                    return 1;
                }))
                .then(lit("arm")
                    .then(lit("gun").then(arg("x").then(arg("y").then(arg("z").executes(c -> setDir(c, true))))))
                    .then(lit("other").then(arg("x").then(arg("y").then(arg("z").executes(c -> setDir(c, false)))))))
                // Roll of each hand about its forearm, in degrees.
                .then(lit("roll")
                    .then(lit("gun").then(arg("deg", 360).executes(c -> {
                        // Takes effect on the next attach, where the roll turns the wanted
                        // back-of-hand direction about the forearm.
                        GUN_ARM.roll = f(c, "deg"); msg(c.getSource(), "gun hand roll " + GUN_ARM.roll); return 1;
                    })))
                    .then(lit("other").then(arg("deg", 360).executes(c -> {
                        OTHER_ARM.roll = f(c, "deg"); msg(c.getSource(), "other hand roll " + OTHER_ARM.roll); return 1;
                    }))))
                .then(lit("ads").then(arg("x").then(arg("y").then(arg("z").executes(c -> {
                    // Without a rendered gun there is no style to edit, so the command fails
                    // silently with 0.
                    if (lastStyle == null) return 0;
                    DBG_ADS.put(lastStyle, new Vector3f(f(c, "x"), f(c, "y"), f(c, "z")));
                    msg(c.getSource(), lastStyle + " ads " + fmt(DBG_ADS.get(lastStyle)));
                    return 1;
                })))))
                .then(lit("hold")
                    .then(arg("x").then(arg("y").then(arg("z").executes(c -> setHold(c, false))
                        .then(arg("gunElbow").then(arg("otherElbow").executes(c -> setHold(c, true))))))))));
    }

    /**
     * Reads a float argument by name from the command context.
     */
    private static float f(CommandContext<FabricClientCommandSource> c, String n) {
        return FloatArgumentType.getFloat(c, n);
    }

    /**
     * The three-argument form keeps the elbow values of the current hold, whether an override or
     * the built-in one.
     */
    private static int setHold(CommandContext<FabricClientCommandSource> c, boolean elbows) {
        if (lastStyle == null) { msg(c.getSource(), "hold a gun first"); return 0; }
        Hold o = hold(lastStyle);
        Hold n = new Hold(f(c, "x"), f(c, "y"), f(c, "z"),
                elbows ? f(c, "gunElbow") : o.gunElbow, elbows ? f(c, "otherElbow") : o.otherElbow);
        DBG_HOLD.put(lastStyle, n);
        // The arm corrections were measured against the old hold, so both arms are reset.
        GUN_ARM.reset();
        OTHER_ARM.reset();
        msg(c.getSource(), lastStyle + " -> " + n);
        return 1;
    }

    /**
     * Replaces one hand's forearm direction for the last style and keeps the other hand's current
     * one.
     */
    private static int setDir(CommandContext<FabricClientCommandSource> c, boolean gun) {
        if (lastStyle == null) { msg(c.getSource(), "hold a gun first"); return 0; }
        Dirs o = dirs(lastStyle);
        Vector3f v = new Vector3f(f(c, "x"), f(c, "y"), f(c, "z"));
        Dirs n = gun ? new Dirs(v, o.other) : new Dirs(o.gun, v);
        DBG_DIRS.put(lastStyle, n);
        msg(c.getSource(), lastStyle + " arms: gun " + fmt(n.gun) + " other " + fmt(n.other));
        return 1;
    }

    /**
     * Feedback goes to the player's chat and the same text is written to the mod log.
     */
    private static void msg(FabricClientCommandSource s, String t) {
        s.sendFeedback(Component.literal(t));
        TacticalMovement.LOGGER.info("[gundbg] " + t);
    }

    /** Debug: small fullbright block at a view-space point. */
    private static void mark(PoseStack ps, SubmitNodeCollector col, Vector3f at, Item item) {
        // Draws a fixed-display item model scaled to 0.05 at the given point in the current pose's
        // space.
        Minecraft mc = Minecraft.getInstance();
        ps.pushPose();
        ps.translate(at.x, at.y, at.z);
        ps.scale(0.05F, 0.05F, 0.05F);
        mc.getItemModelResolver().updateForTopItem(MARK, new ItemStack(item), ItemDisplayContext.FIXED,
                mc.level, mc.player, 0);
        MARK.submit(ps, col, 15728880, OverlayTexture.NO_OVERLAY, 0);
        ps.popPose();
    }

    /** The real gun model, aligned to the measured hand pose. False leaves the item path. */
    public static boolean render(PlayerRenderState playerState, ItemStack stack, PoseStack poseStack,
                                 SubmitNodeCollector collector, int light, ArmDrawer arms) {
        // One frame of the held gun: guard, arm reset on style change, aim update, grip and barrel
        // frame, gun and part models, then both arms and the debug overlay.
        Minecraft mc = Minecraft.getInstance();
        GunAnim.Style style = GunAnim.style(stack);
        // Any missing piece counts as no gun; false tells the caller to draw the item its own way.
        if (style == null || mc.player == null || mc.level == null || playerState.avatarRenderState == null) {
            // No gun drawn: drop the arm fix and the aim state.
            fixFor = null;
            stopAim();
            return false;
        }

        // The grip target is an offset in camera space, so the view bob rides along;
        // the barrel points at a spot AIM ahead and the guide hand follows the gun.
        if (fixFor != style) { GUN_ARM.reset(); OTHER_ARM.reset(); fixFor = style; }
        // The entity id keys every GunAnim query below.
        int id = mc.player.getId();
        HumanoidArm mainArm = mc.player.getMainArm();
        int side = mainArm == HumanoidArm.RIGHT ? 1 : -1;

        // FpRigAnim is advanced before sprint is read so this frame's value is used.
        FpRigAnim.update();
        float sprint = FpRigAnim.sprint();
        // r, c, p and e are recoil, action cycle, reload phase and reload weight; p is negative
        // when no reload is running, which the p < 0 tests below rely on.
        float r = GunAnim.recoil(id);
        float c = GunAnim.cycle(id, style);
        float p = GunAnim.reload(id);
        float e = GunAnim.reloadWeight(p);

        // Recorded for the debug commands, which edit the style seen last.
        lastStyle = style;
        Hold h = hold(style);
        // entry is the incoming pose; grip and directions are computed in its output space, and
        // toEntry maps them back into entry-local coordinates for translate and the arm solver.
        Matrix4f entry = new Matrix4f(poseStack.last().pose());
        Matrix4f toEntry = new Matrix4f(entry).invert();
        AvatarRenderer<?> renderer =
                mc.getEntityRenderDispatcher().getRenderer(playerState.avatarRenderState);
        PlayerModel model = renderer.getModel();

        // Aim first: at full scope the gun is not drawn at all,
        // and aiming mutes hip-fire motion (~45%).
        heldGun = GunAnim.gunId(stack);
        // heldGun is set just before this call, so scope() below judges this frame's gun.
        updateAim(mc, p, sprint);
        // At full scope the method returns true without drawing the gun or the arms, so no arm
        // measurement happens that frame.
        if (scope() >= 1F) return true;
        // k scales hip-fire recoil and bob by the style's kick, reduced by up to 45% at full aim.
        float k = GunAnim.kick(style) * (1 - 0.45F * aim); // aiming mutes hip-fire motion
        float b = GunAnim.bob(id) * GunAnim.kick(style);
        // ADS blends the hip grip toward the sight position; look offsets are added on top.
        Vector3f ads = ads(style, GunAnim.gunId(stack));
        // Each axis blends from hip to ADS; for example, hold y -0.26 and ADS y -0.435 at aim 0.5
        // give -0.3475 before the hip drop, which fades out as aim rises.
        float hx = Mth.lerp(aim, h.x, ads.x);
        float hy = Mth.lerp(aim, h.y, ads.y) - hipDrop(h, String.valueOf(GunAnim.gunId(stack))) * (1 - aim);
        float hz = Mth.lerp(aim, h.z, ads.z);
        // Sprint lowers the gun and pulls it in, unless aiming or firing.
        float run = sprint * (1 - aim) * (1 - GunAnim.firing(id));
        // Look animations (inspect and checks): position and tilt offsets plus hand reaches.
        String gunId = GunAnim.gunId(stack);
        // If a look was started on a different gun, it is stopped so the gun now held doesn't
        // inherit that pose.
        if (GunAnim.look(id) >= 0 && !Objects.equals(GunAnim.lookGun(id), gunId)) {
            GunAnim.stopLook(id); // holstered mid-look: the other gun must not inherit the pose
        }
        // Indices used below: 0-2 position, 3-5 tilt, 6 guide-hand weight, 7 magazine reach, 8
        // magazine check, 9 action work, 10 action reach, 11-12 extra gun pitch and roll, 13
        // gun-only vertical offset.
        float[] look = GunAnim.lookPose(id);
        // The reload style can differ from the hold style and decides magazine handling and the
        // guide-hand goal.
        GunAnim.Style rs = GunAnim.reloadStyle(style, gunId);

        // Sprint moves the grip 0.08 toward the centre, down 0.10 and back 0.05; reload lowers it
        // 0.05 and pulls it back 0.04; recoil lifts and pushes it back; cycling drops it 0.02; a
        // drink drops it 0.65 when fully lowered.
        Vector3f gripView = new Vector3f(
                side * (hx - 0.08F * run + look[GunInspect.RIGHT]),
                hy - 0.10F * run - 0.05F * e + (0.025F * r - 0.008F * b) * k - 0.02F * c + look[GunInspect.UP]
                        - 0.65F * lowered,
                hz + 0.13F * r * k + 0.05F * run + 0.04F * e + look[GunInspect.BACK]);
        // Barrel toward a point AIM ahead of the camera, then tilted by recoil, sprint and look.
        Vector3f grip = entry.transformPosition(new Vector3f(gripView));
        // The barrel points from the grip to the spot AIM ahead on the view axis, so it converges
        // on the screen centre.
        Vector3f forward = entry.transformPosition(new Vector3f(0, 0, -AIM)).sub(grip).normalize();
        Vector3f up = entry.transformDirection(new Vector3f(0, 1, 0)).normalize();
        // Tilt is yaw, pitch and roll in degrees; yaw and roll are mirrored by side when applied.
        float[] t = GunAnim.gunTilt(id, style, run);
        // Aiming damps the pitch component by up to 40%.
        t[1] *= 1 - 0.4F * aim; // aiming steadies the camera, so the gun does too
        t[0] += look[GunInspect.YAW];
        t[1] += look[GunInspect.PITCH] - 35F * lowered; // lowered for a drink: barrel dips
        t[2] += look[GunInspect.ROLL] + 25F * lowered; // and rolls
        GunAnim.tilt(forward, up, side * t[0], t[1], side * t[2]);
        // Vertical gun offset from the look pose; moves the gun model only, not the gun hand.
        Vector3f gunView = new Vector3f(gripView).add(0, look[GunInspect.TOSS], 0);
        Vector3f gunGrip = entry.transformPosition(new Vector3f(gunView));
        Vector3f gunFwd = new Vector3f(forward), gunUp = new Vector3f(up);
        // Extra pitch and roll of the gun model from the look pose.
        if (look[GunInspect.SPIN_PITCH] != 0 || look[GunInspect.SPIN_ROLL] != 0) GunAnim.tilt(gunFwd, gunUp, 0, look[GunInspect.SPIN_PITCH], side * look[GunInspect.SPIN_ROLL]);
        // fn, un and rn form the gun frame used for every part offset; rn = fn x un points to the
        // gun's right.
        Vector3f fn = new Vector3f(gunFwd).normalize();
        Vector3f un = new Vector3f(gunUp).normalize();
        Vector3f rn = new Vector3f(fn).cross(un).normalize();
        // A null gun id has no magazine data.
        float[] magData = gunId == null ? null : MAG.get(gunId);
        // Bolt, thrust, break-action and revolver reloads never use the detachable magazine, even
        // for guns listed in MAG.
        boolean magGun = magData != null
                && rs != GunAnim.Style.BOLT && rs != GunAnim.Style.THRUST
                && rs != GunAnim.Style.DOUBLE && rs != GunAnim.Style.REVOLVER;

        Vector3f magSeat = null;
        if (magGun) {
            // The seat is where the magazine sits in the gun, in the pose's output space.
            magSeat = new Vector3f(gunGrip).add(new Vector3f(fn).mul(magData[0])).add(new Vector3f(un).mul(magData[1]));
        }
        // The magazine is out of the gun for reload phases from 0.25 up to but not including 0.70.
        boolean magOut = magGun && p >= 0.25F && p < 0.70F;

        Vector3f magCheck = null; // magazine-check offset, out of its well
        // A magazine check runs only outside the reload window and once its weight passes 0.001.
        if (magGun && !magOut && look[GunInspect.MAG_PULL] > 0.001F) {
            // Top-fed guns slide the magazine up, left-fed guns toward the gun's left, all others
            // down; the full slide is 0.07 times the check weight.
            Vector3f dir = MAG_TOP.contains(gunId) ? new Vector3f(un)
                    : MAG_LEFT.contains(gunId) ? new Vector3f(rn).negate() : new Vector3f(un).negate();
            magCheck = dir.mul(MAG_CHECK * look[GunInspect.MAG_PULL]);
        }

        // The gun and every part use the third-person display context of the gun hand, so their
        // offsets line up with each other.
        ItemDisplayContext ctx = side > 0 ? ItemDisplayContext.THIRD_PERSON_RIGHT_HAND
                : ItemDisplayContext.THIRD_PERSON_LEFT_HAND;
        poseStack.pushPose();
        // The gun model is placed at the gun-only position and turned to the gun frame.
        poseStack.translate(gunView.x, gunView.y, gunView.z);
        GunAnim.align(poseStack, gunFwd, gunUp);
        // Break-action guns draw the frame and swing the barrel down about HINGE
        // by up to BREAK_OPEN degrees.
        float work = look[GunInspect.WORK]; // action cycle driven by the look animation
        // Only DOUBLE-style guns listed in HINGE break open.
        float[] hinge = gunId == null || style != GunAnim.Style.DOUBLE ? null : HINGE.get(gunId);
        // Whichever is larger, reload weight or look-driven work, sets how far the barrel swings.
        float brk = Math.max(e, work);
        boolean broken = hinge != null && brk > 0.001F;
        // A separate moving part is drawn only for guns in MOVING whose hold style is BOLT, THRUST
        // or REVOLVER.
        boolean works = gunId != null && MOVING.containsKey(gunId)
                && (style == GunAnim.Style.BOLT || style == GunAnim.Style.THRUST || style == GunAnim.Style.REVOLVER);
        Vector3f workOff = null; // moving-part offset, drawn separately over the _fixed model
        if (works) {
            workOff = switch (style) {
                case BOLT -> { // lift the handle first, then pull back up to 0.14
                    // If the reload itself uses bolt style, the reload weight opens the bolt;
                    // otherwise, during a reload it opens in a smoothed window starting at phase
                    // 0.72 and closes in one starting at 0.90, each 0.06 long.
                    float reloadOpen = rs == style ? e
                            : p < 0 ? 0
                            : com.callanor.tacticalmovement.client.animation.GunAnim.smooth((p - 0.72F) / 0.06F)
                              * (1 - com.callanor.tacticalmovement.client.animation.GunAnim.smooth((p - 0.90F) / 0.06F));
                    float open = Math.max(Math.max(c, reloadOpen), work);
                    // The handle rises fully by open 0.25 and the pull back starts at open 0.2; at
                    // open 0.6 the lift is 0.025 and the pull is 0.14 * 0.4 / 0.8 = 0.07.
                    float lift = 0.025F * Math.min(1, open * 4); // raise early, then pull back
                    yield new Vector3f(fn).mul(-0.14F * Math.max(0, open - 0.20F) / 0.80F)
                            .add(new Vector3f(un).mul(lift));
                }
                // The thrust part slides straight back by up to 0.14.
                case THRUST -> new Vector3f(fn).mul(-0.14F * Math.max(c, work)); // slides straight back
                // In the remaining case, REVOLVER, the part swings to the gun's outer side by up
                // to TRAVEL and drops by up to 0.02.
                default -> new Vector3f(rn).mul(-side * TRAVEL * Math.max(e, work)) // swings out sideways
                        .add(new Vector3f(un).mul(-0.02F * Math.max(e, work)));
            };
            // A tiny offset, a magazine out or a magazine check draws no separate moving part; the
            // main model choice then falls back to the full or no-magazine model.
            if (workOff.lengthSquared() < 1.0e-8F || magOut || magCheck != null) workOff = null;
        }
        // Model choice: a broken gun draws its frame; with the magazine seated and no check, the
        // _fixed model when a moving part is drawn separately, otherwise the full item; with the
        // magazine out or being checked, the _nomag model.
        mc.getItemModelResolver().updateForTopItem(GUN,
                broken ? part(stack, gunId, "frame")
                : !magOut && magCheck == null
                ? workOff != null ? part(stack, gunId, "fixed") : stack
                : part(stack, gunId, "nomag"), ctx, mc.level,
                mc.player, id);
        GUN.submit(poseStack, collector, light, OverlayTexture.NO_OVERLAY, 0);
        poseStack.popPose();

        if (workOff != null) { // moving part at its offset
            // workOff is a direction in output space; toEntry turns it into an entry-local offset
            // that can be added to gunView.
            Vector3f off = toEntry.transformDirection(new Vector3f(workOff));
            poseStack.pushPose();
            poseStack.translate(gunView.x + off.x, gunView.y + off.y, gunView.z + off.z);
            GunAnim.align(poseStack, gunFwd, gunUp);
            mc.getItemModelResolver().updateForTopItem(MAG_STATE, part(stack, gunId, "moving"), ctx, mc.level, mc.player, id);
            MAG_STATE.submit(poseStack, collector, light, OverlayTexture.NO_OVERLAY, 0);
            poseStack.popPose();
        }

        Vector3f pin = null;
        Quaternionf swing = null;
        if (broken) { // barrel on the swung hinge
            // The pin is the hinge point; the swing turns about the gun's right axis by -38
            // degrees times brk, which is -19 degrees at brk 0.5.
            pin = new Vector3f(gunGrip).add(new Vector3f(fn).mul(hinge[0])).add(new Vector3f(un).mul(hinge[1]));
            swing = new Quaternionf().fromAxisAngleRad(rn, -BREAK_OPEN * brk * Mth.DEG_TO_RAD);
            // Rotating the grip about the pin gives where the swung barrel's origin goes, and the
            // barrel is aligned to the rotated frame.
            Vector3f bGrip = swing.transform(new Vector3f(gunGrip).sub(pin)).add(pin);
            Vector3f bView = toEntry.transformPosition(new Vector3f(bGrip));
            poseStack.pushPose();
            poseStack.translate(bView.x, bView.y, bView.z);
            GunAnim.align(poseStack, swing.transform(new Vector3f(fn)), swing.transform(new Vector3f(un)));
            mc.getItemModelResolver().updateForTopItem(MAG_STATE, part(stack, gunId, "barrel"), ctx, mc.level, mc.player, id);
            MAG_STATE.submit(poseStack, collector, light, OverlayTexture.NO_OVERLAY, 0);
            poseStack.popPose();
        }

        // Guide-hand goal (see GunAnim#otherHand); while the magazine is out it
        // is drawn in that hand.
        Vector3f otherWant = GunAnim.otherHand(id, rs, gunGrip, gunFwd, gunUp,
                magSeat, gunId != null && MAG_TOP.contains(gunId));
        // While the magazine is out it is drawn at the guide-hand goal, offset from the seat,
        // until the reloadHand value reaches 1.9.
        if (magOut && GunAnim.reloadHand(p, rs) < 1.9F) {
            Vector3f off = toEntry.transformDirection(new Vector3f(otherWant).sub(magSeat));
            poseStack.pushPose();
            poseStack.translate(gunView.x + off.x, gunView.y + off.y, gunView.z + off.z);
            GunAnim.align(poseStack, gunFwd, gunUp);
            mc.getItemModelResolver().updateForTopItem(MAG_STATE, part(stack, gunId, "mag"), ctx, mc.level, mc.player, id);
            MAG_STATE.submit(poseStack, collector, light, OverlayTexture.NO_OVERLAY, 0);
            poseStack.popPose();
        }

        // The magazine-check reach applies only outside a reload and only for guns whose magazine
        // is handled here.
        float magHand = magGun && p < 0 ? look[GunInspect.MAG_HAND] : 0; // magazine-check reach
        if (magHand > 0) {
            // The guide hand moves toward the seat, plus the check slide when one is running, by
            // the reach weight.
            otherWant.lerp(new Vector3f(magSeat).add(magCheck != null ? magCheck : new Vector3f()), magHand);
        }
        if (magCheck != null) { // magazine slides out during the check
            Vector3f off = toEntry.transformDirection(new Vector3f(magCheck));
            poseStack.pushPose();
            poseStack.translate(gunView.x + off.x, gunView.y + off.y, gunView.z + off.z);
            GunAnim.align(poseStack, gunFwd, gunUp);
            mc.getItemModelResolver().updateForTopItem(MAG_STATE, part(stack, gunId, "mag"), ctx, mc.level, mc.player, id);
            MAG_STATE.submit(poseStack, collector, light, OverlayTexture.NO_OVERLAY, 0);
            poseStack.popPose();
        }

        // Reaching for the action also happens only outside a reload.
        float workHand = p < 0 ? look[GunInspect.WORK_HAND] : 0; // reach for the action
        if (workHand > 0) {
            float[] mv = gunId == null ? null : MOVING.get(gunId);
            // A thrust action drags the guide hand back with the slide by up to 0.12.
            if (style == GunAnim.Style.THRUST) {
                otherWant.add(new Vector3f(fn).mul(-0.12F * work));
            } else if (style == GunAnim.Style.DOUBLE && swing != null) {
                // On a broken gun the guide hand rides the barrel: its goal is rotated about the
                // pin by the same swing, regardless of the reach weight.
                otherWant.sub(pin);
                swing.transform(otherWant);
                otherWant.add(pin);
            } else if (mv != null) {
                // The reach spot comes from MOVING; a bolt knob adds 0.03 to the right, while a
                // revolver follows the cylinder swing and sits 0.06 lower.
                Vector3f at = new Vector3f(gunGrip).add(new Vector3f(fn).mul(mv[0]))
                        .add(new Vector3f(un).mul(mv[1])).add(new Vector3f(rn).mul(mv[2]));
                if (style == GunAnim.Style.BOLT) at.add(new Vector3f(rn).mul(0.03F)); // knob sticks out to the right
                else at.add(new Vector3f(rn).mul(-side * TRAVEL * work)).add(new Vector3f(un).mul(-0.06F));
                otherWant.lerp(at, workHand);
            }
        }
        // Per-style forearm directions, mirrored below by side for the gun hand and by -side for
        // the guide hand.
        Dirs d = dirs(style);
        // The camera-up direction in entry space gives each hand its back-of-hand reference.
        Vector3f upE = toEntry.transformDirection(new Vector3f(up)).normalize();
        // The gun hand aims for the unshifted grip, converted into entry space as the solver
        // expects.
        GUN_ARM.attach(poseStack, arms, model, playerState, mainArm, side, h.gunElbow,
                toEntry.transformPosition(new Vector3f(grip)),
                new Vector3f(side * d.gun.x, d.gun.y, d.gun.z), upE, entry);
        // Pistols and revolvers normally use only the gun hand.
        boolean oneHand = style == GunAnim.Style.PISTOL || style == GunAnim.Style.REVOLVER;
        // Draw the guide hand for two-handed guns, or when a reload or look gives it work.
        float inspectHand = Math.max(Math.max(magHand, workHand), look[GunInspect.CHARGE]);
        // The guide hand appears for two-handed guns, or on a one-handed gun once the reload
        // weight or a look reach passes 0.02.
        if (!oneHand || e > 0.02F || inspectHand > 0.02F) {
            OTHER_ARM.attach(poseStack, arms, model, playerState, mainArm.getOpposite(), -side, h.otherElbow,
                    toEntry.transformPosition(new Vector3f(otherWant)),
                    new Vector3f(-side * d.other.x, d.other.y, d.other.z), upE, entry);
        }
        // Markers show goals (emerald, diamond) against last measured landings (redstone, gold),
        // and the overlay prints the distance between them.
        if (dbg) {
            Vector3f gw = toEntry.transformPosition(new Vector3f(grip));
            Vector3f ow = toEntry.transformPosition(new Vector3f(otherWant));
            // Goals as emerald/diamond, where the palms actually landed as redstone/gold.
            mark(poseStack, collector, gw, Items.EMERALD_BLOCK);
            mark(poseStack, collector, ow, Items.DIAMOND_BLOCK);
            mark(poseStack, collector, GUN_ARM.got, Items.REDSTONE_BLOCK);
            mark(poseStack, collector, OTHER_ARM.got, Items.GOLD_BLOCK);
            String line = String.format("%s hold %.2f %.2f %.2f | gun err %.3f | other err %.3f%s",
                    style, h.x, h.y, h.z, GUN_ARM.got.distance(gw), OTHER_ARM.got.distance(ow),
                    ikOff ? " | IK OFF" : "");
            mc.gui.hud.setOverlayMessage(Component.literal(line), false);
            // Every 60 debug frames the full positions go to the log.
            if (++logTick % 60 == 0) {
                TacticalMovement.LOGGER.info("[gundbg] " + line
                        + " | gotG " + fmt(GUN_ARM.got) + " wantG " + fmt(gw)
                        + " gotO " + fmt(OTHER_ARM.got) + " wantO " + fmt(ow));
            }
        }
        // Both arms are drawn, so the shared elbow value is left at STRAIGHT.
        PlayerRig.fpElbow = STRAIGHT;
        return true;
    }

    /** One arm, moved by a correction measured from where its palm landed last frame. */
    private static final class Arm {
        /** Palm pose measured last frame, without the correction. */
        final Matrix4f palm = new Matrix4f();
        /**
         * False until the first attach after a reset; until then no correction is applied.
         */
        boolean measured;

        /** Correction applied to the arm this frame. */
        final Matrix4f move = new Matrix4f();
        /** Hand roll about the forearm, in degrees; set by /gundbg roll. */
        float roll;

        /** Where the palm actually came out last frame: the debug marker reads this. */
        final Vector3f got = new Vector3f();

        /**
         * Forgets the measured palm and clears the correction, so the next attach draws the plain
         * arm and measures afresh.
         */
        void reset() {
            measured = false;
            move.identity();
        }

        /**
         * Draws the arm with a correction, then measures it: move maps last frame's uncorrected
         * palm pose onto the wanted pose, so if the plain arm hasn't moved, the palm lands on
         * want. The correction lags one frame and converges over frames.
         */
        void attach(PoseStack poseStack, ArmDrawer arms, PlayerModel model,
                    PlayerRenderState playerState, HumanoidArm arm, int side, float elbow,
                    Vector3f want, Vector3f dir, Vector3f up, Matrix4f entry) {
            // Plain arms are drawn when debug turns reach off or nothing has been measured yet.
            if (ikOff || !measured) {
                move.identity();
            } else {
                // Map the palm's rigid frame onto the wanted frame, both as orthonormal
                // bases built from (dir, up), so the whole hand orientation is pinned.
                Matrix4f inv = new Matrix4f(palm).invert();
                // The palm's local fingers-to-wrist axis is -Y, its back faces -Z, and roll
                // turns that back about the forearm.
                Vector3f along = new Vector3f(0, -1, 0);
                // Roll turns the back-of-hand axis about local Y, the forearm axis.
                Vector3f back = new Vector3f(0, 0, -1).rotateY(roll * Mth.DEG_TO_RAD);
                // Both bases are rotations, so the transpose of local is its inverse; target maps
                // the palm's forearm axis onto dir and its back onto up, then moves it to want.
                Matrix4f local = basis(along, back);
                Matrix4f world = basis(new Vector3f(dir).normalize(), new Vector3f(up));
                Matrix4f target = new Matrix4f().translation(want).mul(world).mul(local.transpose());
                // move * palm equals target, so applying move to last frame's palm pose puts it
                // exactly on the goal.
                move.set(target).mul(inv);
            }
            poseStack.pushPose();
            // The correction is applied to both the pose and normal matrices so lighting turns
            // with the arm.
            poseStack.last().pose().mul(move);
            poseStack.last().normal().mul(new Matrix3f(move).normal());
            // The elbow value is set just before drawing so this arm uses its own value.
            PlayerRig.fpElbow = elbow;
            arms.draw(poseStack, arm);
            // From the hand pivot, a fixed offset mirrored by side gives the palm point that is
            // measured.
            model.translateToHand(playerState.avatarRenderState, arm, poseStack);
            poseStack.translate(-side / 16F, 0.625F, -0.125F);
            // Read where the palm actually landed, relative to the entry frame.
            Matrix4f w = new Matrix4f(poseStack.last().pose());
            // The pop undoes the correction and hand transforms for everything drawn after.
            poseStack.popPose();
            // The palm pose relative to the entry frame, so the measurement ignores the pose
            // stack's camera transforms.
            Matrix4f rel = new Matrix4f(entry).invert().mul(w);
            got.set(rel.getTranslation(new Vector3f()));
            // Palm pose without this frame's correction, for the next frame.
            palm.set(new Matrix4f(move).invert().mul(rel));
            measured = true;
        }

        /** Orthonormal basis whose first row is {@code a}, second row the part of {@code b} across it. */
        private static Matrix4f basis(Vector3f a, Vector3f b) {
            // Gram-Schmidt: x is a normalised, y is b with its part along x removed, and z = x
            // cross y.
            Vector3f x = new Vector3f(a).normalize();
            Vector3f y = new Vector3f(b).sub(new Vector3f(x).mul(b.dot(x)));
            // If b is nearly parallel to a, a fallback axis is used so y is never zero.
            if (y.lengthSquared() < 1.0e-6F) { // b along a: nothing to roll around, pick anything
                y.set(Math.abs(x.y) < 0.9F ? new Vector3f(0, 1, 0) : new Vector3f(1, 0, 0));
                y.sub(new Vector3f(x).mul(y.dot(x)));
            }
            y.normalize();
            Vector3f z = new Vector3f(x).cross(y);
            // In JOML this constructor takes columns, so x, y and z become the first three columns
            // and the matrix maps local X, Y, Z onto them.
            return new Matrix4f(x.x, x.y, x.z, 0, y.x, y.y, y.z, 0, z.x, z.y, z.z, 0, 0, 0, 0, 1);
        }
    }

    /**
     * Two-decimal vector text for debug messages.
     */
    private static String fmt(Vector3f v) {
        return String.format("(%.2f %.2f %.2f)", v.x, v.y, v.z);
    }

    /** Shoulder pivot of the given side, in view space. */
    @SuppressWarnings("unused")
    private static Vector3f shoulder(int side, PlayerModel model, HumanoidArm arm) {
        // Builds a fixed chain of translations and rotations mirrored by side and returns a point
        // taken through it.
        Matrix4f m = new Matrix4f()
                .translate(side * 0.64000005F, -0.6F, -0.71999997F).rotateY(side * 45F * Mth.DEG_TO_RAD)
                .translate(side * -1F, 3.6F, 3.5F).rotateZ(side * 120F * Mth.DEG_TO_RAD)
                .rotateX(3.4906585F).rotateY(side * -135F * Mth.DEG_TO_RAD)
                .translate(side * 5.6F, 0, 0);
        // The local point's x flips sign with the arm.
        float v = arm == HumanoidArm.RIGHT ? -0.3125F : 0.3125F;
        return m.transformPosition(new Vector3f(v, 0.125F, 0));
    }
}
