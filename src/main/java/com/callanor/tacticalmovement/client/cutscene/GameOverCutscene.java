/*
 * Stages a client-side game-over cutscene and feeds its pose data to the player and humanoid model
 * code. A network payload or a `/got` or `/gameovertest` command starts a scene through
 * `safeStart`, and a client tick hook advances it. A disconnect stops it. All scene state lives in
 * static fields, so only one scene exists at a time. Renderers poll `isBody`, `isProp`, `lean`,
 * `arms` and `kneel` by entity id, and each of these answers only while `active` is set.
 * `applyParts` and `applyPose` then bend or hide model parts, using the values the render state
 * carries under the `LEAN`, `KNEEL` and `ARMS` keys.
 */
package com.callanor.tacticalmovement.client.cutscene;

import com.mojang.brigadier.arguments.DoubleArgumentType;
import com.mojang.brigadier.arguments.FloatArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.callanor.tacticalmovement.TacticalMovement;
import com.callanor.tacticalmovement.client.cutscene.body.BodyRig;
import com.callanor.tacticalmovement.client.cutscene.body.RigBody;
import com.callanor.tacticalmovement.network.GameOverPayload;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.ClientCommands;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.rendering.v1.RenderStateDataKey;
import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.player.PlayerModel;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.entity.state.HumanoidRenderState;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.core.Holder;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

/**
 * Client-side game-over cutscene, started by a {@link GameOverPayload} from the server or by the
 * {@code /got} test commands. One of several kinds of kill is staged and played out.
 */
public final class GameOverCutscene {

    /**
     * How a kill is staged, with the length of its scene.
     */
    private enum Kind {
        /**
         * Each constant carries its own scene length. The other timeline constants further down
         * count ticks against `age`, so they must stay below the length of the kind they belong
         * to.
         */
        PINNED(270), OVERWHELMED(225), DRAGGED(285), DISMEMBERED(286), BEATEN(250),
        AMBUSHED(180), LIFTED(245), SLAMMED(235), CHOKED(255), CRAWLING(380), TACKLED(250),
        MISSED(240);

        final int length;

        Kind(int length) {
            this.length = length;
        }
    }

    /**
     * A severed arm shown as its own figure: only that one arm of the clone is drawn.
     */
    private static final class Prop {
        /**
         * The clone whose model is reduced to one arm. `right` picks which arm stays drawn, and
         * `armX` becomes that arm's `xRot` in `applyParts`.
         */
        final CutsceneClone entity;
        final boolean right;
        float armX;

        Prop(CutsceneClone entity, boolean right) {
            this.entity = entity;
            this.right = right;
        }
    }
    // Render state data read back by the pose code: lean, kneel and arm angles.
    public static final RenderStateDataKey<Float> LEAN = RenderStateDataKey.create(() -> "tacticalmovement:cutscene_lean");
    public static final RenderStateDataKey<Float> KNEEL = RenderStateDataKey.create(() -> "tacticalmovement:cutscene_kneel");
    public static final RenderStateDataKey<float[]> ARMS = RenderStateDataKey.create(() -> "tacticalmovement:cutscene_arms");

    /**
     * One shared empty array for every figure with no arm pose of its own. `applyPose` ignores any
     * array shorter than two entries, so this leaves the model's arms untouched.
     */
    private static final float[] NO_ARMS = new float[0];

    /**
     * Public so the pose code can share them; they are not used inside this file.
     */
    public static final float KNEEL_DROP = 0.72f;
    public static final float HIP = 0.75f;
    private static final int SCREEN = 120;
    private static final double ZOMBIE_EYES = 1.74;

    private static final Random RANDOM = new Random();

    // Sounds in the "mz" namespace.
    private static SoundEvent mz(String name) {
        return SoundEvent.createVariableRangeEvent(Identifier.fromNamespaceAndPath("mz", name));
    }

    // Our own cutscene sounds.
    private static SoundEvent cs(String name) {
        return SoundEvent.createVariableRangeEvent(TacticalMovement.id("cutscene." + name));
    }

    // Plays a sound in the world; the pitch is jittered by ±8%.
    private static void fx(Vec3 at, SoundEvent sound, float volume, float pitch) {
        level.playLocalSound(at.x, at.y, at.z, sound, SoundSource.HOSTILE, volume,
                pitch * (0.92f + RANDOM.nextFloat() * 0.16f), false);
    }

    // Played as UI sounds, so they are heard at the camera.
    private static final List<SoundInstance> HEAD_SOUNDS = new ArrayList<>();

    private static void inHead(SoundEvent sound, float volume, float pitch) {
        // Note the argument order: `forUI` takes pitch before volume, which is the reverse of this
        // method's parameters.
        SimpleSoundInstance instance = SimpleSoundInstance.forUI(Holder.direct(sound), pitch, volume);
        HEAD_SOUNDS.add(instance);
        Minecraft.getInstance().getSoundManager().play(instance);
    }

    private static final SoundEvent ATTACK = mz("zombie_attack");
    private static final SoundEvent HIT_PLAYER = mz("zombie_hit_player");
    private static final SoundEvent SPRINT = mz("zombie_sprint");
    private static final SoundEvent PLAYER_PAIN = mz("hurt");

    private static final SoundEvent BITE = cs("bite");
    private static final SoundEvent FLESH_TEAR = cs("flesh_tear");
    private static final SoundEvent BONE_SNAP = cs("bone_snap");
    private static final SoundEvent BLOOD_GUSH = cs("blood_gush");
    private static final SoundEvent SPLAT = cs("splat");
    private static final SoundEvent PUNCH = cs("punch");
    private static final SoundEvent BODY_FALL = cs("body_fall");
    private static final SoundEvent DRAG = cs("drag");

    private static final SoundEvent HEARTBEAT = cs("heartbeat");
    private static final SoundEvent TINNITUS = cs("tinnitus");
    private static final SoundEvent STRAIN = cs("strain");
    private static final SoundEvent FLASHBACK = cs("flashback");
    private static final SoundEvent DREAD = cs("dread");
    private static final SoundEvent GAME_OVER = cs("game_over");
    private static final SoundEvent FACE_PUNCH = cs("face_punch");
    private static final SoundEvent TV_STATIC = cs("tv_static");
    /**
     * Ticks and flags below are module state for the single running scene, shared by every kind.
     */
    private static int nextBeat;

    private static boolean active;
    private static Kind kind;
    private static Kind forced;         // `/got <kind>`: run this kind instead of rolling for one
    private static int age;
    private static int rounds;
    private static ClientLevel level;
    private static double sx, sy, sz;
    private static double awayX, awayZ;

    /**
     * `Integer.MIN_VALUE` is a sentinel meaning no body yet. Until the field is set, neither
     * `isBody` nor the body branch of `applyParts` can match a real entity id.
     */
    private static int bodyId = Integer.MIN_VALUE;

    private static RigBody body;
    private static final List<Walker> walkers = new ArrayList<>();
    /**
     * Maps entity id to its `Walker`. `lean`, `arms` and `kneel` look figures up here, and they
     * only do so while `active` is set.
     */
    private static final Map<Integer, Walker> byId = new HashMap<>();
    private static Walker main, armR, armL, legs, last;

    /**
     * Ids for the scene's own figures start far into the negative range, well away from the ids
     * entities are normally given.
     */
    private static int nextId = -3_000_000;
    // Severed arms, as bits of `gone`.
    private static final int GONE_R_ARM = 1, GONE_L_ARM = 2;
    /**
     * Bit set of `GONE_R_ARM` and `GONE_L_ARM`. For example, a value of 3 hides both arms in
     * `applyParts`.
     */
    private static int gone;
    private static final Map<Integer, Prop> props = new HashMap<>();
    private static Prop heldArm;
    private static boolean headOff;
    private static Vec3 headCam, headCamOld;
    private static int flashCut;
    private static float white, whiteOld;
    private static boolean grey;
    private static int nextPunch;
    private static int punchHand;
    private static int blink;
    private static float swell;
    /**
     * A start of -100 places the last impact well before tick 0 of a scene. `lastPain` and
     * `lastBiteSound` use the same start.
     */
    private static int impactTick = -100;
    private static float impactX, impactY;
    private static float impactScale;
    private static float kickYaw, kickYawOld, kickPitch, kickPitchOld;
    /** `/got debug`, `/got pause`, `/got step` and `/got speed` state. */
    private static boolean debugView;
    private static boolean debugPaused;
    private static int debugSteps;
    /**
     * The `speed` command limits this to the range 0.05 to 1, so the scene can be slowed but never
     * sped past normal.
     */
    private static float debugSpeed = 1f;
    private static float debugAcc;
    private static double debugDist = 4;
    private static int chokeStart;
    private static int staticOutTick;
    private static float staticLevel, staticTarget;
    private static Vec3 crawlDir;
    private static Vec3 crawlSide;
    private static Vec3 crawlOrigin;
    private static CutsceneClone crawler;
    private static double crawlDist;
    private static double crawlStride;
    private static int crawlStart, crawlPeriod;
    private static int legTick, armTick, leaveTick;
    private static boolean legBroken, armBroken, crawlRight;
    private static Vec3 plantR, plantL, fromR, fromL;
    private static Vec3 heldFoot, heldFootOld, heldHand, heldHandOld;
    private static float weak;
    private static float lookBack, lookBackOld, lookSide = 1f;
    private static CutsceneClone hanger;
    private static float hangKick, hangLimp, hangLimpOld;
    private static int grabTick;
    private static int blackoutTick;
    private static double camDX, camDZ, camDXOld, camDZOld;
    private static Vec3 glance;
    private static int hitTick;
    private static int windStart;
    private static double flyDist;
    private static boolean knockedOut;
    private static double eyeHeight, eyeHeightOld;
    private static boolean inBody;
    private static Vec3 look, lookOld;
    private static float roll, rollOld, rollTarget;
    private static float shake;
    private static Vec3 flinchAt;
    private static int flinch;
    private static int lastPain = -100;
    private static float redPulse;
    private static float dark, darkOld, darkTarget;
    private static float darkRate = 0.1f;
    private static float black, blackOld, blackTarget;
    private static float blackRate = 0.2f;
    private static CameraType cameraBefore;
    /**
     * Ticks of `age` that mark when the charge begins and when the hit lands.
     */
    private static final int RUSH = 92;
    private static final int HIT = 112;
    private static final int TACKLE_FALL = 9;
    private static Vec3 fallFrom;
    private static int sceneLength = 200;
    private static int biteStart = -1;
    private static final int MISS_COME = 22, MISS_SPOT = 58;
    private static int swingTick = -1;
    private static int dodgeEnd = -1;
    private static int limpFrom = -1;
    private static ItemStack heldBefore;

    // DISMEMBERED timeline.
    private static final int RIP_R = 78;
    /**
     * Order within the scene: right arm ripped at 78 and tossed at 102, left arm ripped at 160 and
     * tossed at 184, head pulled from 205 and torn off at 246. All of these fall within the 286
     * ticks of `DISMEMBERED`.
     */
    private static final int TOSS_R = 102;
    private static final int RIP_L = 160;
    private static final int TOSS_L = 184;
    private static final int HEAD_PULL = 205;
    private static final int RIP_HEAD = 246;
    private static final int PUNCH_1 = 30;
    private static final int PUNCH_2 = 52;
    private static final int BEAT = 80;
    private static final int FINAL = 226;
    // Arm angles (xRot).
    private static final float HOOK_BACK = 0.50f;
    /**
     * These values are in radians; negative values swing the arm forward and up. `RAISED` (-2.90)
     * is about 166 degrees, nearly straight overhead, while `HOOK_BACK` is the one value that
     * pulls the arm behind the body.
     */
    private static final float HOOK = -1.75f;
    private static final float GUARD = -1.25f;
    private static final float RAISED = -2.90f;
    private static final float DOWN = -1.40f;
    private static final float HOVER = -1.85f;
    private static Vec3 flailR, flailL;
    private static final int SHOVE = 28;
    private static final int CHOKE_LEN = 150;
    private static int overTick;
    private static final int LIFT = 50;
    private static final int TWIST = 52;
    private static final int RIP = 96;
    private static final int OVERHEAD = 40;
    private static final int HOLD = 62;
    private static final int SLAM = 70;
    private static final int SLAM_HIT = 77;
    private static final int SPOT = 74;
    private static final int SWING = 34, IMPACT = 40;
    private static final int WAKE = 92;
    private static final int DROP = 190;

    private static int dragBiteFrom = -1, dragBiteAt = -1;
    private static int lastBiteSound = -100;
    private static final Identifier VIGNETTE = TacticalMovement.id("textures/gui/vignette.png");
    private static final Identifier IMPACT_TEX = TacticalMovement.id("textures/gui/impact.png");
    private static final Identifier RING = TacticalMovement.id("textures/gui/ring.png");
    private static final Identifier LID_TOP = TacticalMovement.id("textures/gui/lid_top.png");
    private static final Identifier LID_BOTTOM = TacticalMovement.id("textures/gui/lid_bottom.png");
    private static final Identifier STATIC = TacticalMovement.id("textures/gui/static.png");
    private static final int SPOT_SEARCH = 3;

    private GameOverCutscene() {}

    public static void register() {
        // Three hooks are registered: the server payload starts a scene, the end of each client
        // tick advances it, and a disconnect stops it so no state outlives the connection.
        ClientPlayNetworking.registerGlobalReceiver(GameOverPayload.TYPE, GameOverCutscene::_lambda$register$0);
        ClientTickEvents.END_CLIENT_TICK.register(GameOverCutscene::tick);
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> stop());

        // Test commands that start the scene locally, without the server.
        for (String root : new String[]{"got", "gameovertest"}) {
            // Both roots get the same command tree, so `/got` and `/gameovertest` behave the same.
            registerTestCommand(root);
        }
    }

    private static void registerTestCommand(String root) {
        ClientCommandRegistrationCallback.EVENT.register((dispatcher, buildContext) -> {
            // The bare root needs a player and runs a randomly chosen kind with 12 rounds.
            LiteralArgumentBuilder<FabricClientCommandSource> tree = ClientCommands.literal(root)
                    .requires(s -> s.getPlayer() != null)
                    .executes(c -> test(null, 12))
                            .then(ClientCommands.literal("stop").executes(c -> { stop(); return 1; }))
                            .then(ClientCommands.literal("debug")
                                    .executes(c -> {
                                        // Toggled on, this also frees input, because `locksInput`
                                        // checks it.
                                        debugView = !debugView;
                                        say("Cutscene debug view " + (debugView
                                                ? "ON: mouse orbits the scene. Markers: white = your eyes, flame = its hands, green = its face"
                                                : "OFF"));
                                        return 1;
                                    })
                                    .then(ClientCommands.argument("distance", DoubleArgumentType.doubleArg(1, 20))
                                            .executes(c -> {
                                                debugView = true;
                                                // Brigadier rejects distances outside the range 1 to
                                                // 20 before this runs. Giving a distance always
                                                // turns the view on rather than toggling it.
                                                debugDist = DoubleArgumentType.getDouble(c, "distance");
                                                say("Cutscene debug view ON, " + debugDist + " blocks out");
                                                return 1;
                                            })))
                            .then(ClientCommands.literal("pause").executes(c -> {
                                debugPaused = !debugPaused;
                                say("Cutscene " + (debugPaused ? "paused (/got step to advance)" : "running"));
                                return 1;
                            }))
                            // Step pauses the scene and advances it by the given ticks.
                            .then(ClientCommands.literal("step")
                                    .executes(c -> { debugPaused = true; debugSteps++; return 1; })
                                    .then(ClientCommands.argument("ticks", IntegerArgumentType.integer(1, 400))
                                            .executes(c -> {
                                                debugPaused = true;
                                                debugSteps += IntegerArgumentType.getInteger(c, "ticks");
                                                return 1;
                                            })))
                            .then(ClientCommands.literal("speed")
                                    .then(ClientCommands.argument("speed", FloatArgumentType.floatArg(0.05f, 1f))
                                            .executes(c -> {
                                                debugSpeed = FloatArgumentType.getFloat(c, "speed");
                                                say("Cutscene speed " + debugSpeed);
                                                return 1;
                                            })));
                    // Each name must match a `Kind` constant once upper-cased, or `valueOf` throws
                    // while the command tree is being built. `random` maps to a null kind, so the
                    // start rolls one.
                    for (String name : new String[]{"pinned","overwhelmed","dragged","dismembered","beaten","ambushed","lifted","slammed","choked","crawling","tackled","missed","random"}) {
                        Kind k = name.equals("random") ? null : Kind.valueOf(name.toUpperCase(Locale.ROOT));
                        // With no argument, a kind runs with 12 rounds. The `rounds` argument
                        // accepts any value from 0 upward.
                        tree.then(ClientCommands.literal(name).executes(c -> test(k, 12))
                                .then(ClientCommands.argument("rounds", IntegerArgumentType.integer(0))
                                        .executes(c -> test(k, IntegerArgumentType.getInteger(c, "rounds")))));
                    }
                    dispatcher.register(tree);
        });
    }

    private static void say(String s) {
        Minecraft m = Minecraft.getInstance();
        // Does nothing when there is no player, for example outside a world.
        if (m.player != null) m.player.sendSystemMessage(Component.literal("[got] " + s));
    }

    private static int test(Kind override, int rounds) {
        Minecraft m = Minecraft.getInstance();
        if (m.player == null) return 0;
        // `forced` is set only around the call, so `start` must read it before returning. It is
        // cleared again afterwards so that later scenes started by the server roll their own kind.
        forced = override;
        // The scene is built around the player's current position and yaw, as if the server had
        // sent them.
        boolean ok = safeStart(m, new GameOverPayload(m.player.getX(), m.player.getY(), m.player.getZ(), m.player.getYRot(), rounds));
        forced = null;
        // Brigadier treats 1 as success and 0 as failure.
        return ok ? 1 : 0;
    }

    /**
     * Starts the scene; a start that throws is logged and torn down again.
     */
    private static boolean safeStart(Minecraft m, GameOverPayload p) {
        // Only `RuntimeException`s are caught. `stop` then undoes whatever `start` set up before
        // it failed, so no half-built scene stays active.
        try { start(m, p); return true; }
        catch (RuntimeException e) {
            TacticalMovement.LOGGER.warn("[tactical] game-over cutscene could not start", e);
            stop();
            return false;
        }
    }

    public static boolean isActive() {
        return active;
    }

    /**
     * Player input is locked while the scene runs, unless the debug view is on.
     */
    public static boolean locksInput() {
        // Input is locked only while a scene runs and the debug view is off.
        return active && !debugView;
    }

    public static boolean isBody(int entityId) {
        // True only when all of these hold: a scene runs, the id is the body's, the camera is
        // inside the body, and the scene has not yet passed `sceneLength`.
        return active && entityId == bodyId && inBody && age < sceneLength;
    }

    public static float lean(int entityId, float partialTicks) {
        Walker w = active ? byId.get(entityId) : null;
        // The value is blended from last tick's to this tick's by the frame's partial tick, and it
        // is 0 for any id with no walker.
        return w == null ? 0f : Mth.lerp(partialTicks, w.leanOld, w.lean);
    }

    /** {rightXRot, leftXRot, inward}, or empty when the figure has no arm pose of its own. */
    public static float[] arms(int entityId, float partialTicks) {
        Walker w = active ? byId.get(entityId) : null;
        // A NaN right-arm value marks a walker whose arms the model should pose itself. The
        // walker's other arm fields are then ignored.
        if (w == null || Float.isNaN(w.armR)) return NO_ARMS;
        float in = Mth.lerp(partialTicks, w.armInOld, w.armIn);
        // A new array is built on each call, so the result can be kept. The first two entries are
        // the arms' `xRot` and the third is the inward twist that `applyPose` subtracts from the
        // arms' `yRot`.
        return new float[]{
                Mth.lerp(partialTicks, w.armROld, w.armR),
                Mth.lerp(partialTicks, w.armLOld, w.armL), in};
    }

    /** 0..1 toward kneeling. */
    public static float kneel(int entityId, float partialTicks) {
        Walker w = active ? byId.get(entityId) : null;
        // Like `lean`, this returns 0 for unknown ids and while no scene runs.
        return w == null ? 0f : Mth.lerp(partialTicks, w.kneelOld, w.kneel);
    }

    public static boolean isProp(int entityId) {
        // Three things count as props: severed arms, the hanging figure, and any id `BodyRig.has`
        // reports.
        return active && (props.containsKey(entityId) || (hanger != null && hanger.getId() == entityId)
                || BodyRig.has(entityId));
    }

    /**
     * Hides and poses model parts of the scene's figures: the player's body, the hanging figure
     * and severed-arm props.
     */
    public static void applyParts(PlayerModel model, int entityId) {
        if (!active) return;
        if (entityId == bodyId) {
            // The head is hidden so the camera inside the body does not see it. Once the head is
            // off, it stays hidden as well. Both cases end with `sceneLength` or when the debug
            // view turns on.
            if ((inBody || headOff) && age < sceneLength && !debugView) model.head.visible = false;
            if ((gone & GONE_R_ARM) != 0) model.rightArm.visible = false;
            if ((gone & GONE_L_ARM) != 0) model.leftArm.visible = false;
            return;
        }
        if (hanger != null && entityId == hanger.getId()) {
            model.head.visible = debugView;
            // The legs swing with `sin(age * 0.45)`, a cycle of about 14 ticks, scaled by
            // `hangKick`. With `hangKick` = 0.5 at the peak, the right leg is at 0.5 and the left
            // at -0.5. The arms stay raised near -2.0 and swing only 15% as far, to -1.925 and
            // -2.075.
            float kick = (float) Math.sin(age * 0.45) * hangKick;
            model.rightArm.xRot = -2.0f + kick * 0.15f;
            model.rightArm.yRot = -0.35f;
            model.rightArm.zRot = 0f;
            model.leftArm.xRot = -2.0f - kick * 0.15f;
            model.leftArm.yRot = 0.35f;
            model.leftArm.zRot = 0f;
            // The legs swing in opposite phase, so one leg kicks forward while the other goes
            // back.
            model.rightLeg.xRot = kick;
            model.leftLeg.xRot = -kick;
            model.rightLeg.yRot = 0f;
            model.leftLeg.yRot = 0f;
            return;
        }
        Prop prop = props.get(entityId);
        if (prop != null) {
            // Only the severed arm is drawn.
            model.head.visible = false;
            model.body.visible = false;
            model.rightLeg.visible = false;
            model.leftLeg.visible = false;
            (prop.right ? model.leftArm : model.rightArm).visible = false;
            ModelPart arm = prop.right ? model.rightArm : model.leftArm;
            arm.xRot = prop.armX;
            arm.yRot = 0f;
            arm.zRot = 0f;
        }
    }

    /**
     * Applies the arm angles and kneel stored in the render state to a humanoid model.
     */
    public static void applyPose(HumanoidModel<?> model,
                                    HumanoidRenderState state) {
        float[] arms = (float[]) state.getData(ARMS);
        // Arrays shorter than two entries, such as `NO_ARMS`, leave the arms as the model posed
        // them. A two-entry array counts as no inward twist.
        if (arms != null && arms.length >= 2) {
            float in = arms.length > 2 ? arms[2] : 0f;
            model.rightArm.xRot = arms[0];
            // The twist `in` turns the two arms toward each other from their small outward base of
            // 0.10. With `in` = 0.3, the right arm's `yRot` becomes -0.2 and the left's becomes
            // 0.2.
            model.rightArm.yRot = 0.10f - in;
            model.rightArm.zRot = 0.08f;
            model.leftArm.xRot = arms[1];
            model.leftArm.yRot = -0.10f + in;
            model.leftArm.zRot = -0.08f;
        }
        Float kneel = (Float) state.getData(KNEEL);
        // With no kneel or a kneel of 0, the legs keep whatever pose the model gave them.
        if (kneel == null || kneel <= 0f) return;
        // Legs fold forward toward the kneel, less the body's lean.
        float folded = 1.45f - (float) Math.toRadians(((Float) state.getData(LEAN)) == null
                ? 0f : ((Float) state.getData(LEAN)));
        // Blends from the current pose by the kneel amount. With a kneel of 0.5, a leg at 0 and a
        // fold of 1.45, the leg ends at 0.725.
        model.rightLeg.xRot = Mth.lerp(kneel, model.rightLeg.xRot, folded);
        model.leftLeg.xRot = Mth.lerp(kneel, model.leftLeg.xRot, folded);
        model.rightLeg.yRot = 0f;
        model.leftLeg.yRot = 0f;
        // The knees splay slightly outward as the kneel deepens, reaching ±0.12 at a full kneel.
        model.rightLeg.zRot = Mth.lerp(kneel, model.rightLeg.zRot, 0.12f);
        model.leftLeg.zRot = Mth.lerp(kneel, model.leftLeg.zRot, -0.12f);
    }

}
