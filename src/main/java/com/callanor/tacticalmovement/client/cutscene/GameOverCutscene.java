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
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntitySpawnRequest;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.minecraft.core.particles.ParticleTypes;
import com.callanor.tacticalmovement.TacticalItems;
import java.util.Optional;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.component.SwingAnimation;
import com.callanor.tacticalmovement.client.BloodFx;
import com.callanor.tacticalmovement.client.ScreenFx;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.GuiPipeline;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.VoxelShape;
import org.joml.Matrix3x2fStack;

/*
 * Runs a client-side game-over cutscene in which spawned zombies close in on the spot where the
 * player fell. start stops any running scene, then picks a scene kind (the forced one if set, else
 * at random). It grounds the scene centre, scores sixteen compass directions to choose where the
 * attackers come from, resets every piece of scene state, and spawns the zombies, a fallen or
 * crawling body, or a sword, depending on the kind. All state is static and shared, so only one
 * scene exists at a time. stop removes every spawned entity, rig attachment, prop and head sound,
 * and puts the camera type back.
 */
/*
 * Runs a scripted first-person death cutscene on the client, with all of its state held in static
 * fields. tick advances the scene clock once per unpaused client tick, or per debug step, and
 * saves previous-tick copies of the camera and overlay values before easing them toward their
 * targets. It plays a heartbeat, hands control to the method for the current Kind, then moves
 * every walker and updates the body rig. moveWalker steers and animates each zombie walker toward
 * the goal and look target that the scene method set earlier in the same tick. pinned scripts one
 * variant, in which walkers kneel and feed on limbs through eatLimb.
 */
/*
 * Drives a client-side game-over cutscene from static state that the step methods read and advance
 * as age grows. Each step method, such as overwhelmed and tackled, is called once per tick: it
 * checks age against fixed tick marks to pick a phase, then sets goals, lean and kneel targets on
 * the attacking Walker and the others, moves the camera with look, and plays local sounds. A scene
 * runs in two parts. The attacker first closes in, and a knock-down is recorded in hitTick, after
 * which the times are counted from that tick. giveSword and takeSword work as a pair through
 * heldBefore, so the player's own main-hand item can be put back.
 */
/*
 * Plays a scripted death sequence on the client, one tick at a time, from shared static state. age
 * is the shared clock, and missed and dismembered each compare it against fixed or recorded tick
 * marks to decide what the attacker (main) and the camera do that tick. They steer main through
 * its goal, speed, lean, kneel and arm targets, and steer the view through the look, shake,
 * darkness, flash and kick fields. In dismembered, torn arms become CutsceneClone entities kept in
 * props; the one in his hands is heldArm, which placeProp moves each tick and toss drops. Both
 * endings finish by raising blackTarget toward 1.
 */
/*
 * Drives a client-side game-over cutscene from static state: a scene kind with its length in
 * ticks, the tick count, the level, the player's start point and an away direction. The shown
 * per-tick scene methods set goals, facing, arm and lean targets on the zombie walker, pull the
 * fallen body's points, and move camera values (look, roll, shake, darkening, white flash) that
 * are eased elsewhere. The beating scene hands each blow to punchImpact for particles, sounds and
 * camera kick. The crawl scene works in strides: crawlTick commits one stride and plans the next,
 * and crawlPose blends inside it by partial tick.
 */
/*
 * Runs a client-side death cutscene from static state: a Kind picks the scene, and per-tick scene
 * methods such as crawlingScene and choked read the age counter and the player body's solved
 * joints. They steer the zombie Walker held in main by setting its goal, facing, speed, lean,
 * kneel and arm targets. Screen effects are set as targets (darkTarget, blackTarget, staticTarget,
 * shake, redPulse) that ease at separate rates, alongside sounds and particles. Each scene is a
 * chain of stages whose start ticks live in fields, with a negative value meaning the stage has
 * not begun, and a scene ends by setting knockedOut.
 */
/*
 * Runs a first-person death cutscene on the client by changing shared static state on each call,
 * timed by age: the camera offset, eye height, roll, shake and screen-darkening targets, plus the
 * goals and poses of the walkers that close in. The lifted sequence waits until the main walker is
 * within reach. It then spawns a client-only clone of the player at the camera and attaches
 * hangPose to it through BodyRig, and plays a timed choke; the slammed kind hands off to slam
 * instead. placeHanger keeps the clone and its kick and limp values in step with the camera, and
 * hangPose builds the rendered pose from them with partial-tick interpolation. Both sequences end
 * by forcing the screen fully black, and removeHanger detaches and discards the clone.
 */
/*
 * Runs a client-side scripted death scene in which zombies attack and kill the viewer, one tick at
 * a time. Static fields hold all scene state: the scene kind, the tick counter age, the anchor
 * point sx/sy/sz and the direction awayX/awayZ, a ragdoll body and the walkers. Each scene method
 * compares age against fixed tick thresholds to set the main walker's goal, facing, speed and
 * pose. The same methods set camera targets (look, roll, shake, darkness, black fade) and play
 * sounds and particles. The helpers point, bodyPull and bodyShift let every step run safely when
 * no ragdoll exists.
 */
/*
 * Runs a client-side death cutscene from static state: while it is active, camera(pt) supplies a
 * replacement eye position with yaw, pitch and roll, and renderOverlay draws the dying effects and
 * then a game-over card once age reaches sceneLength. Both read the same per-tick fields, most
 * kept with an "Old" twin so they can be blended by the partial tick pt. scene picks one camera
 * mode (a fixed flash shot, the severed-head view, the tackle fall, riding the body or crawler, or
 * an offset from the standing spot), then adds shake and kicks and clamps the result. The last
 * helpers probe block collision for ground height and open space.
 */
/*
 * Keeps the state of a game-over cutscene in static fields: a client level, a scene spot (sx, sy,
 * sz), a tick counter and a rig body. The probes here test boxes against the level's collisions.
 * findOpenSpot may move the spot to a better nearby cell, and flyRoom and roomAt measure clear
 * distance along a direction from it. Walker keeps current and previous-tick values for each
 * zombie and blends them by a partial tick in pose, which builds a BodyRig pose for eyes, hands
 * and mouth. level must be set before findOpenSpot, hasFloor or blocked run, since none of them
 * checks it for null.
 */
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
     * Public so the pose code can share them.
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

    private static int settledTick = -1;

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
        ClientPlayNetworking.registerGlobalReceiver(GameOverPayload.TYPE, GameOverCutscene::onGameOver);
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
        float[] arms = state.getData(ARMS);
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
        Float kneel = state.getData(KNEEL);
        // With no kneel or a kneel of 0, the legs keep whatever pose the model gave them.
        if (kneel == null || kneel <= 0f) return;
        // Legs fold forward toward the kneel, less the body's lean.
        float folded = 1.45f - (float) Math.toRadians(state.getData(LEAN) == null
                ? 0f : state.getData(LEAN));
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

    private static void onGameOver(GameOverPayload payload, ClientPlayNetworking.Context context) {
        safeStart(context.client(), payload);
    }

    private static void start(Minecraft mc, GameOverPayload p) {
        stop();
        // stop has already run by this point, so with no level or player nothing stays active.
        if (mc.level == null || mc.player == null) return;
        level = mc.level;
        active = true;
        age = 0;
        rounds = p.rounds();
        // Picks a uniform random index over all twelve kinds.
        kind = forced != null ? forced : Kind.values()[RANDOM.nextInt(Kind.values().length)];
        sceneLength = kind.length;
        sx = p.x();
        sz = p.z();
        // ground() is probed from half a block above the payload's y.
        sy = ground(sx, p.y() + 0.5, sz);
        findOpenSpot();
        // start resets these fields itself, even though stop also clears many of them, so each
        // scene begins from known values.
        main = armR = armL = legs = last = null;
        gone = 0;
        heldArm = null;
        headOff = false;
        headCam = headCamOld = null;
        flashCut = 0;
        white = whiteOld = 0.0F;
        blink = 0;
        punchHand = nextPunch = 0;
        swell = 0.0F;
        impactTick = -100;
        glance = null;
        grabTick = -1;
        blackoutTick = -1000;
        chokeStart = -1;
        overTick = -1;
        legTick = armTick = leaveTick = -1;
        legBroken = armBroken = false;
        flailR = flailL = null;
        heldHand = heldHandOld = heldFoot = heldFootOld = null;
        weak = 0.0F;
        lookBack = lookBackOld = 0.0F;
        staticOutTick = -1000;
        staticLevel = staticTarget = 0.0F;
        camDX = camDZ = camDXOld = camDZOld = 0.0;
        hitTick = -1;
        windStart = 0;
        flyDist = 0.0;
        knockedOut = false;
        kickYaw = kickYawOld = kickPitch = kickPitchOld = 0.0F;
        flinch = 0;
        flinchAt = null;
        lastPain = -100;
        redPulse = 0.0F;
        roll = rollOld = rollTarget = shake = 0.0F;
        dark = darkOld = darkTarget = 0.0F;
        black = blackOld = blackTarget = 0.0F;
        darkRate = 0.1F;
        blackRate = 0.2F;
        inBody = false;
        eyeHeight = eyeHeightOld = 1.62;
        // Turns the payload yaw in degrees into a forward vector (-sin, cos); for example, yaw 0
        // gives (0, 1), facing +z.
        double yaw = Math.toRadians(p.yaw());
        double fx = -Math.sin(yaw);
        double fz = Math.cos(yaw);
        double best = -1.0;
        // Pick the direction the attackers come from: open space that way, room behind, near where the player faced.
        for (int i = 0; i < 16; i++) {
            double a = Math.PI * i / 8.0;
            double ddx = -Math.sin(a);
            double ddz = Math.cos(a);
            // Kinds that throw the player score the space behind with flyRoom weighted by 1.5; the
            // others use room within 2.5 blocks weighted by 1.2.
            boolean thrown = kind == Kind.AMBUSHED || kind == Kind.CRAWLING || kind == Kind.TACKLED;
            // The facing term adds up to +1.2 for the direction the player faced and -1.2 for the
            // opposite one. Up to 0.4 of jitter varies the choice, and because the test is strict,
            // a tie keeps the earlier direction.
            double score = room(ddx, ddz, 8.0)
                    + (thrown ? flyRoom(-ddx, -ddz) * 1.5 : room(-ddx, -ddz, 2.5) * 1.2)
                    + (ddx * fx + ddz * fz) * 1.2
                    + RANDOM.nextDouble() * 0.4;
            if (score > best) {
                best = score;
                awayX = ddx;
                awayZ = ddz;
            }
        }
        // Initial look point: six blocks toward the attackers and 1.5 above the ground.
        look = lookOld = new Vec3(sx + awayX * 6.0, sy + 1.5, sz + awayZ * 6.0);
        // (px, pz) is the away direction turned a quarter turn; for example, away (0, 1) gives
        // (-1, 0). Side offsets below use it.
        double px = -awayZ;
        double pz = awayX;
        switch (kind) {
            case PINNED -> {
                fallBody(mc, 0.075);
                // spawn normalises its direction, so 0.6 of away plus the full side vector puts
                // this walker off to one side of the attack line.
                armR = spawn(awayX * 0.6 + px, awayZ * 0.6 + pz, 6.0);
                armR.speed = 0.14;
                armL = spawn(awayX * 0.6 - px, awayZ * 0.6 - pz, 8.0);
                // The three later walkers wait until ticks 60, 95 and 150. Each arrives more
                // slowly than the last.
                armL.startTick = 60; armL.speed = 0.10;
                legs = spawn(awayX, awayZ, 9.0);
                legs.startTick = 95; legs.speed = 0.10;
                last = spawn(-awayX + px * 0.4, -awayZ + pz * 0.4, 6.0);
                last.startTick = 150; last.speed = 0.07;
            }
            case OVERWHELMED -> {
                eyeHeight = eyeHeightOld = 1.0;
                for (int i = 0; i < 13; i++) {
                    // Angles start opposite the away direction and step about 0.4833 rad with a
                    // half-step offset. Thirteen such steps add up to about 2π, so the crowd rings
                    // the player, each angle jittered by up to ±0.15 rad.
                    double a = Math.atan2(awayZ, awayX) + Math.PI + (i + 0.5) * (2 * Math.PI / 13)
                            + (RANDOM.nextDouble() - 0.5) * 0.3;
                    Walker w = spawn(Math.cos(a), Math.sin(a), 6.5 + RANDOM.nextDouble() * 5.0);
                    w.speed = 0.022 + RANDOM.nextDouble() * 0.012;
                    w.startTick = RANDOM.nextInt(20);
                }
                main = spawn(awayX, awayZ, 9.0);
                // With speed 0 the main walker stays where it spawned.
                main.speed = 0.0;
            }
            case DRAGGED -> {
                // Cleared here because they belong only to this kind.
                dragBiteAt = -1;
                dragBiteFrom = -1;
                main = spawn(awayX, awayZ, 4.0);
                main.speed = 0.055;
                for (int i = 0; i < 3; i++) {
                    // The three followers stand at 9, 11 and 13 blocks, shifted -0.5, 0 and +0.5
                    // on both axes, and all start at tick 70.
                    Walker w = spawn(awayX + (i - 1) * 0.5, awayZ + (i - 1) * 0.5, 9 + i * 2);
                    w.startTick = 70;
                    w.speed = 0.045;
                }
            }
            case DISMEMBERED -> {
                fallBody(mc, 0.075);
                main = spawn(awayX * 0.5 + px, awayZ * 0.5 + pz, 5.0);
                main.speed = 0.12;
                for (int i = 0; i < 2; i++) {
                    Walker w = spawn(awayX + (i == 0 ? px : -px) * 0.5, awayZ + (i == 0 ? pz : -pz) * 0.5, 10.0);
                    w.startTick = 60 + i * 40;
                    w.speed = 0.04;
                }
            }
            case BEATEN -> {
                main = spawn(awayX, awayZ, 3.4);
                main.speed = 0.10;
                for (int i = 0; i < 2; i++) {
                    Walker w = spawn(awayX + (i == 0 ? px : -px) * 0.8, awayZ + (i == 0 ? pz : -pz) * 0.8, 11.0);
                    w.startTick = 70 + i * 30;
                    w.speed = 0.03;
                }
            }
            case AMBUSHED -> {
                main = spawn(awayX, awayZ, 13.0);
                main.speed = 0.0;
            }
            case LIFTED, SLAMMED -> {
                double start = Math.atan2(awayZ, awayX);
                for (int i = 0; i < 11; i++) {
                    // Angles run from about start+0.79 to start+5.50 rad, leaving a gap of roughly
                    // a quarter turn centred on the away direction. The main walker stands in that
                    // gap at 4.6 blocks.
                    double a = start + 0.55 + (i + 0.5) * ((2 * Math.PI - 1.1) / 11)
                            + (RANDOM.nextDouble() - 0.5) * 0.2;
                    double ca = Math.cos(a);
                    double sa = Math.sin(a);
                    Walker w = spawn(ca, sa, 6.0 + RANDOM.nextDouble() * 4.0);
                    w.speed = 0.03 + RANDOM.nextDouble() * 0.015;
                    w.startTick = RANDOM.nextInt(20);
                }
                main = spawn(awayX, awayZ, 4.6);
                main.speed = 0.0;
            }
            case CHOKED -> {
                main = spawn(awayX, awayZ, 3.2);
                main.speed = 0.07;
                for (int i = 0; i < 2; i++) {
                    Walker w = spawn(awayX + (i == 0 ? px : -px) * 0.9, awayZ + (i == 0 ? pz : -pz) * 0.9, 11.0);
                    w.startTick = 90 + i * 25;
                    w.speed = 0.03;
                }
            }
            case CRAWLING -> {
                // The crawl heads away from the attackers, and crawlSide is the negated side
                // vector.
                crawlDir = new Vec3(-awayX, 0, -awayZ);
                crawlSide = new Vec3(awayZ, 0, -awayX);
                crawlOrigin = new Vec3(sx, sy, sz);
                crawlStride = 0;
                crawlDist = 0;
                // crawlStart begins one full period (26 ticks) before tick 0.
                crawlPeriod = 26;
                crawlStart = -26;
                crawlRight = false;
                // Hands are planted 0.85 ahead of the origin and 0.3 to each side. The left one
                // sits a further 0.15 ahead, so the two hands start staggered.
                Vec3 shoulder = crawlOrigin.add(crawlDir.scale(0.85));
                plantR = fromR = onGround(shoulder.add(crawlSide.scale(0.3)));
                plantL = fromL = onGround(shoulder.subtract(crawlSide.scale(0.3)).add(crawlDir.scale(0.15)));
                // The player clone has no physics and no gravity, and its pose comes from
                // crawlPose through BodyRig.
                crawler = CutsceneClone.of(mc);
                crawler.setId(nextId--);
                crawler.setSilent(true);
                crawler.noPhysics = true;
                crawler.setNoGravity(true);
                crawler.snapTo(sx, sy, sz, 0, 0);
                level.addEntity(crawler);
                BodyRig.attach(crawler.getId(), GameOverCutscene::crawlPose);
                inBody = true;
                // The look point sits six blocks along the crawl direction at ground height, away
                // from the attackers.
                look = lookOld = new Vec3(sx - awayX * 6.0, sy, sz - awayZ * 6.0);
                main = spawn(awayX, awayZ, 4.0);
                main.speed = 0;
            }
            case TACKLED -> {
                crawlDir = new Vec3(-awayX, 0, -awayZ);
                crawlSide = new Vec3(awayZ, 0, -awayX);
                // Throw distance is the room behind minus 2.6, kept between 0.8 and 6. For
                // example, room 5 gives 2.4, room 2 gives 0.8 and room 10 gives 6.
                flyDist = Math.clamp(flyRoom(-awayX, -awayZ) - 2.6, 0.8, 6.0);
                look = lookOld = new Vec3(sx - awayX * 8.0, sy + 1.3, sz - awayZ * 8.0);
                eyeHeight = eyeHeightOld = 1.55;
                fallFrom = null;
                main = spawn(awayX, awayZ, 6.5);
                main.speed = 0;
                Walker w = spawn(awayX + px * 0.4, awayZ + pz * 0.4, 12.0);
                w.startTick = 95;
                w.speed = 0.045;
            }
            case MISSED -> {
                // Reset here because start's common reset leaves these three alone.
                limpFrom = -1;
                settledTick = -1;
                swingTick = -1;
                main = spawn(awayX, awayZ, 6.5);
                main.speed = 0;
                Walker w = spawn(awayX - px * 0.6, awayZ - pz * 0.6, 12.0);
                w.startTick = 110;
                w.speed = 0.045;
                // stop calls takeSword first thing.
                giveSword(mc);
            }
        }
        // The hurt sound plays at chest height with pitch 0.75.
        level.playLocalSound(sx, sy + 1.0, sz, SoundEvents.PLAYER_HURT, SoundSource.PLAYERS,
                1.0f, 0.75f, false);
        nextBeat = 0;
        inHead(DREAD, 0.9f, 1.0f);
    }

    public static void stop() {
        // Steps that touch the world run only when a level is stored; level is cleared last so the
        // removals before it can still use it.
        takeSword();
        if (cameraBefore != null) {
            Minecraft.getInstance().options.setCameraType(cameraBefore);
            cameraBefore = null;
        }
        removeHanger();
        if (crawler != null) {
            // The crawler is detached from BodyRig before its entity is discarded.
            BodyRig.detach(crawler.getId());
            if (level != null) {
                level.removeEntity(crawler.getId(), Entity.RemovalReason.DISCARDED);
            }
            crawler = null;
        }
        active = false;
        for (SoundInstance s : HEAD_SOUNDS) Minecraft.getInstance().getSoundManager().stop(s);
        HEAD_SOUNDS.clear();
        if (level != null) {
            for (Walker w : walkers) {
                // Each walker's pose source is detached before its zombie is discarded.
                BodyRig.detach(w.zombie.getId());
                level.removeEntity(w.zombie.getId(), Entity.RemovalReason.DISCARDED);
            }
        }
        walkers.clear();
        byId.clear();
        main = armR = armL = legs = last = null;
        if (level != null)
            for (int id : props.keySet()) level.removeEntity(id, Entity.RemovalReason.DISCARDED);
        props.clear();
        heldArm = null;
        headOff = false;
        flashCut = 0;
        // Passes false to setGrey as part of the reset.
        setGrey(false);
        if (body != null) {
            body.remove();
            body = null;
        }
        bodyId = Integer.MIN_VALUE;
        inBody = false;
        level = null;
    }

    private static void fallBody(Minecraft mc, double push) {
        // Slide is push × 5, capped at the room behind minus 1.9 and never below 0. For example,
        // push 0.075 gives 0.375, room 2.0 cuts it to 0.1, and room 1.5 or less gives 0.
        double pushback = push * 5.0;
        double cap = flyRoom(-awayX, -awayZ) - 1.9;
        double slide = Math.max(0, Math.min(pushback, cap));
        CutsceneClone clone = CutsceneClone.of(mc);
        clone.setId(nextId--);
        clone.setSilent(true);
        clone.noPhysics = true;
        clone.setNoGravity(true);
        clone.snapTo(sx, sy, sz, 0, 0);
        level.addEntity(clone);
        // The body falls away from the attackers, opposite the away direction, starting at the
        // scene centre.
        body = RigBody.fall(clone, level, new Vec3(sx, sy, sz), new Vec3(-awayX, 0, -awayZ), slide);
        bodyId = clone.getId();
        inBody = true;
        fx(new Vec3(sx, sy + 0.2, sz), BODY_FALL, 1.0f, 1.0f);
    }

    // Turns a walker aside when a part of the fallen body lies in its path.
    private static Vec3 steer(Walker w, double ux, double uz, double dist) {
        // With no fallen body the walker keeps its heading.
        if (body == null) return new Vec3(ux, 0, uz);
        double r = 0.42;
        Vec3 hips = point(RigBody.HIPS);
        Vec3 chest = point(RigBody.NECK);
        Vec3 mid = hips.lerp(chest, 0.5);
        Vec3 top = point(RigBody.HEAD);
        // Four sample points along the body: point(0), point(1), their midpoint, and point(3).
        // Each is treated as a disc of radius 0.42.
        Vec3[] beads = {hips, mid, chest, top};
        double px = -uz;
        double pz = ux;
        double bestAhead = Double.MAX_VALUE;
        Vec3 side = null;
        for (Vec3 bead : beads) {
            double cx = bead.x - w.x;
            double cz = bead.z - w.z;
            double ahead = cx * ux + cz * uz;
            double lateral = cx * px + cz * pz;
            double gx = bead.x - w.goal.x;
            double gz = bead.z - w.goal.z;
            // A point is ignored if it lies 0.05 or less ahead, at or beyond dist, 0.42 or more
            // off the walking line, or within 0.42 of the walker's goal. So a point lying at the
            // goal never turns the walker away.
            if (ahead <= 0.05 || ahead >= dist || Math.abs(lateral) >= r || gx * gx + gz * gz < 0.42 * 0.42) continue;
            if (ahead < bestAhead) {
                bestAhead = ahead;
                // The nearest blocking point wins, and the walker aims 0.77 past it on the side
                // opposite its offset. For example, heading +z with a point 1.0 ahead at lateral
                // 0.2 gives the target (0.57, 1.0), which normalises to about (0.50, 0, 0.87).
                double away = lateral >= 0 ? -1 : 1;
                double tx = bead.x + px * away * 0.77 - w.x;
                double tz = bead.z + pz * away * 0.77 - w.z;
                double tl = Math.sqrt(tx * tx + tz * tz);
                // A target closer than 0.001 leaves side unset, so the original heading is
                // returned.
                if (tl > 0.001) side = new Vec3(tx / tl, 0, tz / tl);
            }
        }
        return side != null ? side : new Vec3(ux, 0, uz);
    }

    private static Walker spawn(double dx, double dz, double distance) {
        // Direction is normalised here, so callers may pass any non-zero offset.
        double len = Math.sqrt(dx * dx + dz * dz);
        dx /= len;
        dz /= len;
        // Distance is first cut to the room in that direction, then raised to at least 0.8. For
        // example, 9 with room 5 gives 5, and room 0.3 gives 0.8.
        distance = Math.max(0.8, Math.min(distance, room(dx, dz, distance)));
        double x = sx + dx * distance;
        double z = sz + dz * distance;
        double y = ground(x, sy + 1.0, z);
        Entity made = EntityTypes.ZOMBIE.create(level,
                new EntitySpawnRequest(EntitySpawnReason.LOAD, true));
        // Anything other than a Zombie from the factory aborts start with an exception.
        if (!(made instanceof Zombie zombie)) {
            throw new IllegalStateException("could not make a cutscene zombie");
        }
        zombie.setId(nextId--);
        // For a walker placed along (dx, dz), this yaw gives the facing (-dx, -dz), turning it
        // toward the scene centre.
        float yaw = (float) Math.toDegrees(Math.atan2(dx, -dz));
        zombie.snapTo(x, y, z, yaw, 0);
        zombie.setYHeadRot(yaw);
        zombie.yBodyRot = yaw;
        zombie.setSilent(true);
        zombie.setAggressive(true);
        level.addEntity(zombie);
        Walker w = new Walker(zombie, x, y, z);
        w.yawOld = yaw;
        w.yaw = yaw;
        // The Walker is registered as the pose source for its own zombie.
        BodyRig.attach(zombie.getId(), w);
        // Walkers head for the scene centre on the ground and face a point one block above it.
        w.goal = new Vec3(sx, sy, sz);
        w.faceAt = new Vec3(sx, sy + 1.0, sz);
        // Default speed; start's callers usually overwrite it.
        w.speed = 0.06;
        walkers.add(w);
        byId.put(zombie.getId(), w);
        return w;
    }

    private static void tick(Minecraft mc) {
        if (!active) return;
        // A level change or a missing player ends the scene at once, because the walkers and body
        // belong to the old level.
        if (mc.level != level || mc.player == null) {
            stop();
            return;
        }
        // The camera view is checked before the pause test, so it stays forced to first person
        // even while paused. The original view is stored only the first time it is overridden.
        if (!debugView && mc.options.getCameraType() != CameraType.FIRST_PERSON) {
            if (cameraBefore == null) cameraBefore = mc.options.getCameraType();
            mc.options.setCameraType(CameraType.FIRST_PERSON);
        }
        if (mc.isPaused()) return;
        // With debug pause on, each queued step lets exactly one tick through. A speed below 1
        // builds up a fraction per tick, so a speed of 0.25 advances the scene on every fourth
        // tick.
        if (debugPaused) {
            if (debugSteps <= 0) return;
            debugSteps--;
        } else if (debugSpeed < 1f) {
            debugAcc += debugSpeed;
            if (debugAcc < 1f) return;
            debugAcc -= 1f;
        }
        age++;
        // Previous values are saved before anything changes so that both values of a pair belong
        // to adjacent ticks. The decays that follow are per tick: shake loses 20%, which leaves
        // about 0.11 after 10 ticks.
        eyeHeightOld = eyeHeight;
        rollOld = roll;
        darkOld = dark;
        blackOld = black;
        shake *= 0.8f;
        staticLevel += (staticTarget - staticLevel) * 0.25f;
        camDXOld = camDX;
        camDZOld = camDZ;
        kickYawOld = kickYaw;
        kickPitchOld = kickPitch;
        kickYaw *= 0.6f;
        kickPitch *= 0.6f;
        redPulse *= 0.88f;
        if (flinch > 0) flinch--;
        whiteOld = white;
        white *= 0.82f;
        if (headCam != null) headCamOld = headCam;
        // With the default sceneLength of 200, the scene acts until age 199, holds from 200 to
        // 319, and stops at 320.
        if (age >= sceneLength + SCREEN) {
            stop();
            return;
        }
        // Once the scene is over, play the game-over sound once and hold until the cutscene stops.
        if (age >= sceneLength) {
            if (age == sceneLength) Minecraft.getInstance().getSoundManager().play(SimpleSoundInstance.forUI(Holder.direct(GAME_OVER), 1f, 1f));
            return;
        }
        // Kinds where the player is still conscious and under threat get a fast heartbeat.
        boolean panicking = (kind == Kind.AMBUSHED || kind == Kind.LIFTED || kind == Kind.SLAMMED
            || (kind == Kind.TACKLED && hitTick < 0) || (kind == Kind.MISSED && bodyId == Integer.MIN_VALUE))
            && !knockedOut;
        if ((inBody || panicking) && !knockedOut && age >= nextBeat) {
            // Early in the dragged scene the pulse is quieter, lower and slower.
            boolean out = kind == Kind.DRAGGED && age < WAKE;
            inHead(HEARTBEAT, out ? 0.5f : 0.75f, out ? 0.8f : 1f);
            boolean choking = kind == Kind.CHOKED && chokeStart >= 0;
            boolean bleeding = kind == Kind.CRAWLING && leaveTick >= 0;
            // The interval shortens as the scene goes on: at age 60 the default is 24 - 4 = 20
            // ticks, and it reaches the floor of 11 at about age 195. Choking and bleeding go the
            // other way, so 50 ticks into a choke gives 14 + 10 = 24.
            nextBeat = age + (out ? 30
                : panicking ? 12
                : choking ? 14 + (age - chokeStart) / 5
                : bleeding ? 14 + (age - leaveTick) / 4
                : Math.max(11, 24 - age / 15));
        }
        // Any runtime failure in the scene code is logged and ends the cutscene, so a broken scene
        // does not keep running every tick.
        try {
            if (bodyId != Integer.MIN_VALUE && inBody && !knockedOut && !headOff) struggle(struggleLevel());
            switch (kind) {
                case PINNED -> pinned();
                case OVERWHELMED -> overwhelmed(mc);
                case DRAGGED -> dragged(mc);
                case DISMEMBERED -> dismembered(mc);
                case BEATEN -> beaten(mc);
                case AMBUSHED -> ambushed(mc);
                case LIFTED, SLAMMED -> lifted(mc);
                case CHOKED -> choked(mc);
                case CRAWLING -> crawling(mc);
                case TACKLED -> tackled(mc);
                case MISSED -> missed(mc);
            }
            for (Walker w : walkers) moveWalker(w);
            if (body != null) {
                body.hideHead = (inBody || headOff) && !debugView;
                // Bit 1 of gone marks the right arm as lost, bit 2 the left.
                body.hideArmR = (gone & GONE_R_ARM) != 0;
                body.hideArmL = (gone & GONE_L_ARM) != 0;
                body.tick();
            }
            if (hanger != null && main != null) placeHanger();
            if (debugView) {
                // Debug markers: the scene point, and the main walker's hands and face.
                float[] e = scene(1);
                if (e != null) level.addParticle(ParticleTypes.END_ROD, e[0], e[1], e[2], 0, 0, 0);
                if (main != null) {
                    Vec3 hd = main.hands();
                    Vec3 fc = main.face(1);
                    level.addParticle(ParticleTypes.FLAME, hd.x, hd.y, hd.z, 0, 0, 0);
                    level.addParticle(ParticleTypes.HAPPY_VILLAGER, fc.x, fc.y, fc.z, 0, 0, 0);
                }
            }
        } catch (RuntimeException e) {
            TacticalMovement.LOGGER.warn("[tactical] game-over cutscene failed", e);
            stop();
            return;
        }
        // These eases run after the scene method, so a target set this tick already counts. Roll
        // closes 15% of its gap per tick.
        roll += (rollTarget - roll) * 0.15f;
        dark += (darkTarget - dark) * darkRate;
        black += (blackTarget - black) * blackRate;
    }

    private static void moveWalker(Walker w) {
        // Previous values are copied even before the walker starts, so a walker that has not
        // started shows no movement between ticks.
        w.leanOld = w.lean;
        w.kneelOld = w.kneel;
        w.lastX = w.x;
        w.lastZ = w.z;
        if (age < w.startTick) return;

        double dx = w.goal.x - w.x;
        double dz = w.goal.z - w.z;
        double dist = Math.sqrt(dx * dx + dz * dz);
        // Arrival uses two thresholds: it sets below 0.3 and clears only above 0.6. A walker close
        // to its goal therefore does not flicker between the two states.
        if (w.arrived && dist > 0.6) w.arrived = false;

        // A walker that is holding on with its arms does not travel; it only settles toward the goal.
        boolean holding = w.faceWhileMoving || w.reach > 0.3f || w.armUse > 0.5f;
        boolean travel = dist > 0.45 && w.speed > 0 && !holding;

        // The body faces the direction of travel while far away and the look target as it closes in.
        double lx = w.faceAt.x - w.x;
        double lz = w.faceAt.z - w.z;
        float lookYaw = (float) Math.toDegrees(Math.atan2(-lx, lz));
        float bodyWant = lookYaw;
        if (travel) {
            Vec3 dir = steer(w, dx / dist, dz / dist, dist);
            float travelYaw = (float) Math.toDegrees(Math.atan2(-dir.x, dir.z));
            // This blend runs from 0 at a distance of 0.45 to 1 at 1.15. At a distance of 0.8 the
            // body points halfway between the look yaw and the travel yaw.
            float there = (float) Math.clamp((dist - 0.45) / 0.7, 0, 1);
            bodyWant = lookYaw + Mth.wrapDegrees(travelYaw - lookYaw) * there;
            // Slow down for sharp turns, while kneeling, and near the goal.
            float err = Math.abs(Mth.wrapDegrees(travelYaw - w.yaw));
            // Heading error up to 30 degrees allows full speed, 60 allows half, and 90 or more
            // allows none.
            double want = w.speed * Math.clamp(1.0 - (err - 30) / 60.0, 0, 1);
            if (w.kneel > 0.35f) want = 0;
            // The cap brings the walker to a gentle stop: at a distance of 0.5 it allows at most
            // max(0.025, 0.09) = 0.09 per tick.
            want = Math.min(want, Math.max(0.025, (dist - 0.2) * 0.3));
            double accel = Math.max(0.006, w.speed * 0.12);
            // Speed rises by at most accel per tick but may fall twice as fast. The step below is
            // never longer than the remaining distance, so the walker does not overshoot.
            w.cur += Math.clamp(want - w.cur, -accel * 2, accel);
            double step = Math.min(dist, Math.max(0, w.cur));
            w.x += dir.x * step;
            w.z += dir.z * step;
        } else if (dist > 0.05 && w.speed > 0) {
            // Settling moves straight at the goal without steering.
            double step = Math.min(dist, w.speed);
            w.x += dx / dist * step;
            w.z += dz / dist * step;
            w.cur = Math.min(w.cur, step);
        } else {
            w.cur = 0;
        }
        if (!w.arrived && dist < 0.3) w.arrived = true;
        // Height comes from ground, which is given a starting height 0.6 above the current y.
        w.y = ground(w.x, w.y + 0.6, w.z);
        // Kneeling only happens while not travelling.
        float kneelWant = travel ? 0 : w.kneelTarget;
        // While travelling, kneel eases out at a rate of at least 0.16, so a walker that starts
        // moving stands up quickly.
        w.kneel += (kneelWant - w.kneel) * (travel ? Math.max(w.kneelRate, 0.16f) : w.kneelRate);

        w.yawOld = w.yaw;
        // The body turns at most 9 degrees per tick when walking and up to 23 when sprinting
        // fully.
        float turnMax = 9 + 14 * w.sprintW;
        w.yaw = w.yawOld + Math.clamp(Mth.wrapDegrees(bodyWant - w.yawOld), -turnMax, turnMax);
        float turned = Math.abs(Mth.wrapDegrees(w.yaw - w.yawOld));
        w.headTurnOld = w.headTurn;
        // The head turns at most 65 degrees either way from the body; beyond that the body has to
        // turn.
        w.headTurn += (Math.clamp(Mth.wrapDegrees(lookYaw - w.yaw), -65, 65) - w.headTurn) * 0.3f;
        float yaw = w.yaw + w.headTurn;

        w.walkedOld = w.walked;
        double mx = w.x - w.lastX;
        double mz = w.z - w.lastZ;
        double moved = Math.sqrt(mx * mx + mz * mz);
        w.walked += moved;
        w.phaseOld = w.phase;
        // Phase advances 4.6 per block walked, or 3.2 when sprinting, and is capped at 0.2 to 0.48
        // per tick.
        w.phase += Math.min(moved * Mth.lerp(w.sprintW, 4.6f, 3.2f), 0.2 + 0.28 * w.sprintW);
        w.pace += (moved - w.pace) * 0.25;
        if (moved > 0.001) w.moving = w.moving.lerp(new Vec3(mx / moved, 0, mz / moved), 0.35).normalize();
        // Gait weights follow the smoothed pace.
        w.walkWOld = w.walkW;
        w.sprintWOld = w.sprintW;
        // Walk weight runs from 0 at a pace of 0.004 to 1 at 0.029, and sprint weight from 0 at
        // 0.12 to 1 at 0.34.
        float wantWalk = (float) Math.clamp((w.pace - 0.004) / 0.025, 0, 1);
        float wantSprint = (float) Math.clamp((w.pace - 0.12) / 0.22, 0, 1);
        // Turning in place still drives the walk cycle.
        if (turned > 1.5f && w.kneel < 0.3f) {
            wantWalk = Math.max(wantWalk, Math.min(1f, turned / 10f) * 0.55f);
            w.phase += turned * 0.012;
        }
        w.walkW += (wantWalk - w.walkW) * 0.2f;
        w.sprintW += (wantSprint - w.sprintW) * 0.15f;
        w.armUseOld = w.armUse;
        // armCalled is cleared here after it is read, so armUse rises only while scene code keeps
        // setting it every tick.
        w.armUse += ((w.armCalled ? 1f : 0f) - w.armUse) * 0.18f;
        w.armCalled = false;

        w.zombie.moveOrInterpolateTo(new Vec3(w.x, w.y, w.z), w.yaw, w.headPitch);
        w.zombie.lerpHeadTo(yaw + w.headJitter);
        w.zombie.yBodyRot = w.yaw;

        w.lean += (w.leanTarget - w.lean) * w.leanRate;
        // While the camera is in the body, lean back until the walker's face clears the camera.
        if (inBody && bodyId != Integer.MIN_VALUE && !headOff) {
            boolean faceDown = w == main && (kind == Kind.MISSED
                || (kind == Kind.DRAGGED && dragBiteAt >= 0));
            Vec3 cam = faceDown ? point(RigBody.HEAD).add(0, 0.24, 0) : point(RigBody.HEAD);
            double minDist = faceDown ? 0.36 : 0.75;
            // The walker leans back 3 degrees at a time, at most 15 times, and stops once its lean
            // reaches -10 or below.
            for (int i = 0; i < 15 && w.lean > -10 && w.face(1f).distanceTo(cam) < minDist; i++) {
                w.lean -= 3;
            }
        }

        w.armInOld = w.armIn;
        w.reachOld = w.reach;
        w.reachROld = w.reachR;
        w.reachLOld = w.reachL;
        // When armR is NaN the arm angles are left untouched, and so are their previous-tick
        // copies.
        if (!Float.isNaN(w.armR)) {
            w.armROld = w.armR;
            w.armLOld = w.armL;
            w.armR += (w.armRTarget - w.armR) * w.armRRate;
            w.armL += (w.armLTarget - w.armL) * w.armLRate;
        }

        if (--w.nextGroan <= 0) {
            // Each walker groans again after a random delay of 35 to 94 ticks.
            w.nextGroan = 35 + RANDOM.nextInt(60);
            level.playLocalSound(w.x, w.y + 1.5, w.z, SoundEvents.ZOMBIE_AMBIENT, SoundSource.HOSTILE, 1.0f,
                0.85f + RANDOM.nextFloat() * 0.3f, false);
        }
    }

    private static void pinned() {
        Vec3 head = point(RigBody.HEAD);
        Vec3 neck = point(RigBody.NECK);
        Vec3 hips = point(RigBody.HIPS);
        Vec3 handR = point(RigBody.R_HAND);
        Vec3 handL = point(RigBody.L_HAND);
        Vec3 footR = point(RigBody.R_FOOT);
        Vec3 footL = point(RigBody.L_FOOT);

        // The right arm feeder is not gated by startTick, unlike the other three walkers, and
        // chews in a 20-tick cycle.
        boolean rDown = eatLimb(armR, RigBody.R_HAND, handR, neck, 20);
        boolean lDown = age >= armL.startTick && eatLimb(armL, RigBody.L_HAND, handL, neck, 26);
        boolean legsDown = false;
        if (age >= legs.startTick) {
            // The legs walker eats the right foot until age 185 and the left foot after that.
            int leg = age < 185 ? RigBody.R_FOOT : RigBody.L_FOOT;
            legsDown = eatLimb(legs, leg, leg == RigBody.R_FOOT ? footR : footL, hips, 18);
        }
        if (age >= last.startTick) {
            // The last walker comes to the head from the side opposite the away direction. It
            // waits with a lean of 10 until it arrives.
            last.goal = head.add(-awayX * 0.75, 0, -awayZ * 0.75);
            last.faceAt = head;
            if (last.arrived) {
                last.kneelTarget = 1;
                // From age 236 it leans deeper and faster, ready for the bites at 240 and 248.
                last.leanTarget = age >= 236 ? 88 : 52;
                last.leanRate = age >= 236 ? 0.35f : 0.15f;
                last.headPitch = 40;
                // Two bites at the head.
                if (age == 240 || age == 248) {
                    tear(head.add(-awayX * 0.2, 0.1, -awayZ * 0.2), last, true);
                }
            } else {
                last.leanTarget = 10;
            }
        }

        // While only the right arm is taken, the left hand pushes at the feeder's chest.
        if (rDown && !lDown && age < 120) {
            // The push uses the first 6 ticks of each 16-tick cycle, and the first 3 of those pull
            // harder.
            int c = age % 16;
            if (c < 6) {
                double[][] fr = bodyFrame(1);
                // If no body frame is available, the right vector falls back to a direction
                // perpendicular to the away direction.
                Vec3 right = fr == null ? new Vec3(-awayZ, 0, awayX) : new Vec3(fr[1][0], fr[1][1], fr[1][2]);
                BodyRig.Joints joints = BodyRig.solve(armR.pose(1), false);
                Vec3 chest = joints.mid.lerp(joints.neck, 0.4).subtract(right.scale(0.15));
                bodyPull(RigBody.L_HAND, chest.x, chest.y, chest.z, c < 3 ? 0.45 : 0.2);
            }
        }
        // The legs kick in turn while they are still free.
        if (!legsDown && age > 25 && age < 200 && age % 9 < 3) {
            // Kicks take the first 3 ticks of each 9-tick window, and the leg changes from one
            // window to the next.
            int leg = (age / 9) % 2 == 0 ? RigBody.R_FOOT : RigBody.L_FOOT;
            Vec3 f = leg == RigBody.R_FOOT ? footR : footL;
            double kick = age < 120 ? 0.35 : 0.18;
            bodyPull(leg, f.x + awayX * 0.15, f.y + kick, f.z + awayZ * 0.15, 0.5);
        }

        // The gaze follows whichever limb is being eaten.
        float rate = 0.1f;
        Vec3 want;
        // The gaze target is picked by the first branch that matches: the right feeder, then the
        // hand being eaten, then the foot, then the last walker.
        if (age < 30) {
            want = armR.face(1);
            rate = 0.2f;
        } else if (!rDown) {
            want = armR.face(1);
            rate = 0.2f;
        } else if (age < 100 || !lDown) {
            want = handR.lerp(armR.face(1), 0.5);
        } else if (age < 150 || !legsDown) {
            want = handL.lerp(armL.face(1), 0.5);
        } else if (age < 222) {
            int leg = age < 185 ? RigBody.R_FOOT : RigBody.L_FOOT;
            Vec3 f = leg == RigBody.R_FOOT ? footR : footL;
            want = f.lerp(legs.face(1), 0.5).add(0, 0.2, 0);
            rate = 0.08f;
        } else {
            want = last.face(1);
            rate = 0.25f;
        }
        // A recent hit pulls the gaze toward it.
        if (flinch > 0 && flinchAt != null && age < 222) {
            want = flinchAt;
            rate = 0.2f;
        }
        look(want, rate);

        if (age > 130) {
            // Darkness starts ramping after age 130 and reaches its 0.7 cap at age 207, since 77 /
            // 110 = 0.7.
            darkTarget = Math.min(0.7f, (age - 130) / 110f);
            rollTarget = 10;
        }
        if (age > 250) {
            // After age 250 the view fades fully to black.
            blackTarget = 1f;
            blackRate = 0.2f;
        }
    }

    /**
     * Walks w up to the limb, kneels and chews on it in a cycle of every ticks.
     * Returns true once the walker has arrived and is feeding.
     */
    private static boolean eatLimb(Walker w, int limb, Vec3 at, Vec3 from, int every) {
        // The goal sits 0.85 past the limb, on the side away from from. If the limb lies directly
        // over from, the away direction is used instead.
        double ox = at.x - from.x;
        double oz = at.z - from.z;
        double ol = Math.sqrt(ox * ox + oz * oz);
        if (ol < 0.001) {
            ox = awayX;
            oz = awayZ;
            ol = 1;
        }
        w.goal = at.add(ox / ol * 0.85, 0, oz / ol * 0.85);
        w.faceAt = at;
        if (!w.arrived) {
            w.leanTarget = 10;
            return false;
        }
        w.kneelTarget = 1;
        // The walker's entity id shifts its cycle, so walkers sharing the same every do not chew
        // in step. For every = 20, ticks 0 to 4 dip and tick 5 tears.
        int c = Math.floorMod(age + w.zombie.getId(), every);
        boolean dip = c < 5;
        w.leanTarget = dip ? 48 : 34;
        w.leanRate = dip ? 0.4f : 0.25f;
        w.headPitch = dip ? 55 : 25;
        w.headJitter = dip ? 0 : (float) Math.sin(age * 2.1 + w.zombie.getId()) * 30;
        // Pull the limb toward the walker's mouth.
        Vec3 m = w.mouth();
        double j = dip ? 0 : (RANDOM.nextDouble() - 0.5) * 0.15;
        bodyPull(limb, m.x + j, m.y - 0.1, m.z + j, 0.4);
        // The tear comes on the tick after the dip ends; its flag is true only for the two hand
        // limbs, 4 and 5.
        if (c == 5) tear(at, w, limb == RigBody.R_HAND || limb == RigBody.L_HAND);
        return true;
    }

    /**
     * Runs in three phases: a camera sweep until age 92, then the main zombie sprints in, then the
     * knock-down and a repeating bite once it is within 1.2 blocks or age reaches 142.
     */
    private static void overwhelmed(Minecraft mc) {
        double away = Math.atan2(awayZ, awayX);
        if (age < RUSH) {
            double t = age / (double) RUSH;
            // t goes from 0 to 1 over 92 ticks, and sin(t * 1.5π) goes 0 → 1 → 0 → -1, so the look
            // point, 6 blocks out, swings up to 2.4 rad one way from the away direction and then
            // 2.4 rad the other way.
            double ang = away + Math.sin(t * Math.PI * 1.5) * 2.4;
            eyeHeight = 1.0 + Math.sin(age * 0.15) * 0.02;
            look(new Vec3(sx + Math.cos(ang) * 6, sy + 1.2, sz + Math.sin(ang) * 6), 0.14f);
            rollTarget = (float) (Math.sin(age * 0.05) * 3);
            darkTarget = 0.15f;
            for (Walker w : walkers) {
                if (w == main) continue;
                w.goal = new Vec3(sx, sy, sz);
                w.faceAt = new Vec3(sx, sy + 1, sz);
                w.leanTarget = 6;
                double dx = w.x - sx, dz = w.z - sz;
                // Other walkers halt once inside 2.6 blocks (compared squared), so they gather in
                // a ring instead of piling onto the player.
                if (dx * dx + dz * dz < 2.6 * 2.6) w.speed = 0;
            }
            return;
        }

        // The approach only runs before age 142; after that the knock-down below fires whatever
        // the distance.
        if (bodyId == Integer.MIN_VALUE && age < 142) {
            main.speed = 0.36;
            main.goal = new Vec3(sx, sy, sz);
            main.faceAt = new Vec3(sx, sy + 1, sz);
            main.leanTarget = 25;
            look(main.face(1), 0.4f);
            if ((age - RUSH) % 14 == 0)
                level.playLocalSound(sx, sy + 1.0, sz, SPRINT, SoundSource.HOSTILE, 1f, 1f, false);
            double dx = main.x - sx, dz = main.z - sz;
            // 1.44 is 1.2 squared, so the zombie keeps running until it is within 1.2 blocks.
            if (dx * dx + dz * dz > 1.44) return;
        }
        if (bodyId == Integer.MIN_VALUE) {
            awayX = main.x - sx;
            awayZ = main.z - sz;
            // The away direction is rebuilt as a unit vector toward the attacker; if both stand at
            // almost the same spot (length under 0.001), it falls back to +X to avoid dividing by
            // zero.
            double l = Math.sqrt(awayX * awayX + awayZ * awayZ);
            if (l < 0.001) {
                awayX = 1;
                awayZ = 0;
            } else {
                awayX /= l;
                awayZ /= l;
            }
            fallBody(mc, 0.12);
            hitTick = age;
            main.zombie.swing(InteractionHand.MAIN_HAND, SwingAnimation.DEFAULT, false);
            shake = 2f;
            redPulse = 1f;
            level.playLocalSound(sx, sy + 1.0, sz, SoundEvents.PLAYER_HURT, SoundSource.PLAYERS, 1f, 0.6f, false);
            level.playLocalSound(sx, sy + 1.0, sz, HIT_PLAYER, SoundSource.HOSTILE, 1f, 0.8f, false);
            fx(new Vec3(sx, sy + 1.6, sz), PUNCH, 1.2f, 0.9f);
        }

        Vec3 head = point(RigBody.HEAD);
        Vec3 neck = point(RigBody.NECK);
        main.goal = neck.add(awayX * 0.35, 0, awayZ * 0.35);
        main.faceAt = head;
        main.speed = 0.2;
        main.kneelTarget = 1f;
        // Clamping hitTick at 0 keeps a negative hitTick from inflating since.
        int since = age - Math.max(hitTick, 0);
        boolean biting = since >= 26 && main.kneel > 0.75f;

        if (!biting) {
            // Ramps from 0 at since 8 to 1 at since 26; at since 17, in = 0.5, giving a lean of 25
            // and a head pitch of 17.5.
            float in = Math.clamp((since - 8) / 18f, 0.0f, 1.0f);
            main.leanTarget = 10 + 30 * in;
            main.leanRate = 0.15f;
            main.headPitch = 10 + 15 * in;
            main.headJitter = (float) Math.sin(age * 0.9) * 12 * in;
            if (since == 18)
                level.playLocalSound(main.x, main.y + 1.2, main.z, SoundEvents.ZOMBIE_AMBIENT,
                        SoundSource.HOSTILE, 1f, 0.7f, false);
        } else {
            // A 7-tick cycle with 3 lunge ticks (lean 62, pitch 50) and 4 recover ticks; tear
            // fires on c == 2, the last lunge tick.
            int c = (since - 26) % 7;
            main.leanTarget = c < 3 ? 62 : 40;
            main.leanRate = 0.6f;
            main.headPitch = c < 3 ? 50 : 20;
            main.headJitter = (float) Math.sin(age * 2.7) * 20;
            if (c == 2)
                tear(neck.lerp(head, 0.4), main, true);
        }

        look(main.face(1), 0.35f);

        // (rx, rz) is the away vector turned 90° in the horizontal plane, so points 4 and 5 are
        // pulled 0.2 to either side of the face and 0.25 below it; the pull strength drops from
        // 0.3 to 0.04 after age 175.
        double rx = -awayZ, rz = awayX;
        Vec3 face = main.face(1);
        double k = age < 175 ? 0.3 : 0.04;
        bodyPull(RigBody.R_HAND, face.x + rx * 0.2, face.y - 0.25, face.z + rz * 0.2, k);
        bodyPull(RigBody.L_HAND, face.x - rx * 0.2, face.y - 0.25, face.z - rz * 0.2, k);

        for (Walker w : walkers) {
            if (w == main) continue;
            double dx = w.x - head.x, dz = w.z - head.z;
            double d = Math.sqrt(dx * dx + dz * dz);
            // Bystanders aim for 1.4 blocks out from the head along their own bearing; if one sits
            // within 0.01 of it, the head itself is used to avoid dividing by zero.
            w.goal = d > 0.01 ? head.add(dx / d * 1.4, 0, dz / d * 1.4) : head;
            w.faceAt = head;
            w.speed = 0.05;
            // Adding the entity id to the phase gives each arrived walker its own timing for the
            // ±6 sway.
            w.leanTarget = w.arrived ? 40 + (float) Math.sin(age * 0.3 + w.zombie.getId()) * 6 : 8;
        }
        // Darkness is 0.2 at age 112 and rises by 1/120 per tick until the 0.8 cap at age 184.
        darkTarget = Math.min(0.8f, 0.2f + (age - HIT) / 120f);
        if (age > 205) {
            blackTarget = 1;
            blackRate = 0.15f;
        }
    }

    /**
     * Until the catch (hitTick < 0), the player runs along crawlDir while the main zombie chases;
     * after it, the player crawls and the zombie kneels and bites.
     */
    private static void tackled(Minecraft mc) {
        lookBackOld = lookBack;
        if (hitTick < 0) {
            biteStart = -1;
            // Distance run: 0.16 per tick from age 4, scaled during the first ticks by age / 8
            // clamped to 0.3..1 as an acceleration, and capped at flyDist; at age 20 it is 16 ×
            // 0.16 = 2.56.
            double ran = Math.min(flyDist, Math.max(0, age - 4) * 0.16
                    * Math.clamp(age / 8.0, 0.3, 1.0));
            camDX = crawlDir.x * ran;
            camDZ = crawlDir.z * ran;
            double px = sx + camDX, pz = sz + camDZ;
            // Once the run reaches flyDist (within 0.001), head bob, roll and footsteps stop.
            boolean stuck = ran >= flyDist - 0.001;
            double stride = Math.sin(age * 0.62);
            // The eye height bobs between 1.515 and 1.585 with the stride.
            eyeHeight = 1.55 + (stuck ? 0 : Math.abs(stride) * 0.07 - 0.035);
            rollTarget = (float) (stuck ? 0 : stride * 4.5);
            if (!stuck && age % 5 == 0) {
                Optional<Holder<SoundEvent>> step = SoundEvents.STONE.stepSound();
                if (step.isPresent())
                    level.playLocalSound(px, sy, pz, step.get().value(), SoundSource.PLAYERS,
                            0.35f, 0.9f + RANDOM.nextFloat() * 0.2f, false);
            }
            Vec3 eyesNow = new Vec3(px, sy + eyeHeight, pz);
            // From age 22 through 35 the camera turns back to the pursuer, then faces ahead again.
            boolean glanceBack = age >= 22 && age < 36;
            look(glanceBack ? main.face(1) : eyesNow.add(crawlDir.scale(8)).add(0, -0.5, 0),
                    glanceBack ? 0.32f : 0.25f);
            darkTarget = 0.12f;
            if (age == 24) {
                level.playLocalSound(main.x, main.y + 1.5, main.z, SPRINT, SoundSource.HOSTILE,
                        1f, 1f, false);
                shake = Math.max(shake, 0.6f);
            }

            if (age >= 6) {
                main.goal = new Vec3(px, sy, pz);
                main.faceAt = new Vec3(px, sy + 1, pz);
                main.speed = 0.3;
                main.leanTarget = 14;
                // Repeat sprint cries fall every 14 ticks after age 30: at ages 34, 48, 62 and so
                // on.
                if ((age - 6) % 14 == 0 && age > 30)
                    level.playLocalSound(main.x, main.y + 1.5, main.z, SPRINT, SoundSource.HOSTILE,
                            0.9f, 1.1f, false);
            }
            double dx = main.x - px, dz = main.z - pz;
            // The catch happens when the zombie is within 1.15 blocks, or at age 110 at the
            // latest.
            if (dx * dx + dz * dz > 1.15 * 1.15 && age < 110) return;
            hitTick = age;
            fallFrom = eyesNow;
            main.arms(-1.6f, 0.7f, -1.6f, 0.7f);
            main.zombie.swing(InteractionHand.MAIN_HAND, SwingAnimation.DEFAULT, false);
            fx(eyesNow, PUNCH, 1.3f, 0.7f);
            level.playLocalSound(px, sy + 1, pz, SoundEvents.PLAYER_HURT, SoundSource.PLAYERS, 1f,
                    0.8f, false);
            level.playLocalSound(main.x, main.y + 1.5, main.z, ATTACK, SoundSource.HOSTILE, 1.1f,
                    0.9f, false);
            shake = 1.4f;
            kickPitch = 18;
            // The crawl origin moves forward by the free room minus 2.2, clamped to 0..0.6; a
            // flyRoom of 2.5 gives 0.3.
            double land = Math.min(0.6, Math.max(0, flyRoom(crawlDir.x, crawlDir.z) - 2.2));
            Vec3 o = new Vec3(px, sy, pz).add(crawlDir.scale(land));
            crawlOrigin = new Vec3(o.x, ground(o.x, sy + 1.0, o.z), o.z);
            crawlStride = 0;
            crawlDist = 0;
            crawlPeriod = 30;
            // Set one full period back, so age - crawlStart already equals crawlPeriod on the
            // catch tick.
            crawlStart = age - crawlPeriod;
            crawlRight = false;
            Vec3 sh = crawlOrigin.add(crawlDir.scale(0.85));
            // Each hand's plant and from positions start equal; the right hand sits 0.3 ahead of
            // the shoulder point and the left 0.2.
            plantR = fromR = onGround(
                    sh.add(crawlSide.scale(0.34)).add(crawlDir.scale(0.3)));
            plantL = fromL = onGround(
                    sh.subtract(crawlSide.scale(0.34)).add(crawlDir.scale(0.2)));
            weak = 0;
            look(new Vec3(px, sy, pz).add(crawlDir.scale(3)), 0.3f);
            return;
        }

        // t counts ticks since the catch, and the joints are solved again each tick.
        int t = age - hitTick;
        BodyRig.Joints j = BodyRig.solve(crawlPose(1f), false);

        // The crawler is made at t 6, and the camera moves into the body at t 9.
        if (t == 6) makeCrawler(mc, j.pelvis);
        if (t == TACKLE_FALL) {
            inBody = true;
            fx(j.pelvis, BODY_FALL, 1.2f, 0.9f);
            level.playLocalSound(j.eyes.x, j.eyes.y, j.eyes.z, PLAYER_PAIN, SoundSource.PLAYERS,
                    0.9f, 0.9f, false);
            shake = Math.max(shake, 1.6f);
            redPulse = 0.8f;
            rollTarget = 0;
            kickPitch = 10;
        }

        if (inBody) turnHeadBack();
        crawlBody(j);
        Vec3 eyes = j.eyes;

        Vec3 ahead = eyes.add(crawlDir.scale(1.2)).add(0, -0.5, 0);
        Vec3 spot = j.pelvis.add(crawlSide.scale(0.5)).add(crawlDir.scale(0.35));
        Vec3 bite = j.shoulderR.lerp(j.neck, 0.4).add(0, 0.05, 0);

        // For the first 14 ticks the zombie's goal is its own position, so it stands over the
        // fallen player.
        if (t < 14) {
            main.goal = new Vec3(main.x, main.y, main.z);
            main.faceAt = j.pelvis;
            main.leanTarget = 20;
        } else {
            main.goal = spot;
            main.faceAt = bite;
            main.speed = 0.06;
            if (main.arrived) {
                main.kneelTarget = 1;
                main.kneelRate = 0.15f;
            }
        }
        // Crawl strength stays at 1.2 for 40 ticks, then drops as weak grows, with a floor of 0.3.
        if (inBody) crawlTick(false, t < 40 ? 1.2f : Math.max(0.3f, 1.2f - weak));

        boolean onYou = main.arrived && main.kneel > 0.75f;
        if (t < 15) {
            look(ahead, 0.25f);
            darkTarget = 0.35f;
        } else if (biteStart < 0 && !onYou) {
            look(main.face(1), 0.22f);
            darkTarget = 0.2f;
            main.leanTarget = 15;
            if (t == 19)
                level.playLocalSound(main.x, main.y + 1.5, main.z, SoundEvents.ZOMBIE_AMBIENT,
                        SoundSource.HOSTILE, 1f, 0.75f, false);
        } else if (biteStart < 0) {
            biteStart = age;
            sceneLength = Math.min(sceneLength, biteStart + 14 + 50 + 28);
        }

        if (biteStart >= 0) {
            int since = age - biteStart;
            if (since < 14) {
                float in = since / 14f;
                main.leanTarget = 20 + 25 * in;
                main.leanRate = 0.15f;
                main.headPitch = 15 + 20 * in;
                main.headJitter = (float) Math.sin(age * 0.9) * 12;
                main.arms(-1.1f, 0.15f, -1.1f, 0.15f);
                look(main.face(1), 0.25f);
                if (since == 4)
                    level.playLocalSound(main.x, main.y + 1.2, main.z, SoundEvents.ZOMBIE_AMBIENT,
                            SoundSource.HOSTILE, 1.1f, 0.65f, false);
            } else {
                // An 8-tick bite cycle: 3 lunge ticks, then 5 easing back, with damage effects on
                // c == 2.
                int c = (since - 14) % 8;
                main.leanTarget = c < 3 ? 58 : 42;
                main.leanRate = 0.5f;
                main.headPitch = c < 3 ? 55 : 25;
                main.headJitter = (float) Math.sin(age * 2.7) * 20;
                main.arms(-1.15f, 0.2f, -1.15f, 0.2f);
                if (c == 2) {
                    tear(bite, main, true);
                    shake = Math.max(shake, 1.1f);
                    redPulse = Math.max(redPulse, 0.7f);
                    kickYaw = (float) ((RANDOM.nextDouble() - 0.5) * 8);
                    // Pain plays at most once per 15 ticks, and its volume fades with weak, from
                    // 1.0 at weak 0 to 0.1 at weak 1.
                    if (age - lastPain > 14) {
                        lastPain = age;
                        level.playLocalSound(eyes.x, eyes.y, eyes.z, PLAYER_PAIN,
                                SoundSource.PLAYERS, 0.9f * (1f - weak) + 0.1f, 0.9f, false);
                    }
                }
                // weak rises by 0.016 per bite tick, so it reaches 1 after about 63 ticks.
                weak = Math.min(1f, weak + 0.016f);
                look(main.face(1), 0.15f);
                darkTarget = Math.min(0.85f, 0.25f + weak * 0.6f);
            }
        }
        // The last 28 ticks fade to black, matching the 28-tick fade in the length cap above.
        if (age > sceneLength - 28) {
            blackTarget = 1;
            blackRate = 0.12f;
        }
    }

    /**
     * True only during a MISSED scene, before any body exists and while age is below sceneLength.
     */
    public static boolean showsHands() {
        return active && kind == Kind.MISSED && bodyId == Integer.MIN_VALUE && age < sceneLength;
    }

    /**
     * Keeps a copy of the current main-hand item in heldBefore, then puts the melee item in hand;
     * with no player, it does nothing and saves nothing.
     */
    private static void giveSword(Minecraft mc) {
        if (mc.player == null) return;
        heldBefore = mc.player.getMainHandItem().copy();
        mc.player.setItemInHand(InteractionHand.MAIN_HAND,
                new ItemStack(TacticalItems.MELEE));
    }

    /**
     * Restores the saved item only if the player still holds the melee item, and clears heldBefore
     * in every case, so a second call does nothing.
     */
    private static void takeSword() {
        Minecraft mc = Minecraft.getInstance();
        if (heldBefore != null && mc.player != null
                && mc.player.getMainHandItem().is(TacticalItems.MELEE))
            mc.player.setItemInHand(InteractionHand.MAIN_HAND, heldBefore);
        heldBefore = null;
    }

    /**
     * One tick of the ending where the player's swing misses. Until age 58 the player glances
     * away; then the attacker charges, the player swings, and the attacker ducks aside for 12
     * ticks before striking. After the fall, he kneels over the body while its hands push at him
     * until they go limp. Each early return ends that tick's work.
     */
    private static void missed(Minecraft mc) {
        Vec3 eyes = new Vec3(sx, sy + eyeHeight, sz);
        Vec3 you = new Vec3(sx, sy, sz);
        // This branch runs for as long as bodyId holds its sentinel.
        if (bodyId == Integer.MIN_VALUE) {
            // Before the blow: breathing bob, shake and a slight roll.
            eyeHeight = 1.6 + Math.sin(age * 0.5) * 0.025;
            // Math.max keeps any stronger shake already set. The floor is 0.32 before the swing
            // and 0.2 after it.
            shake = Math.max(shake, swingTick < 0 ? 0.32f : 0.2f);
            rollTarget = (float) Math.sin(age * 0.23) * 3f;
            darkTarget = 0.15f;
            main.faceAt = new Vec3(sx, sy + 1.0, sz);
            if (age < MISS_SPOT) {
                // Glance around at random points turned away from the attacker.
                if (glance == null || age % 10 == 0) {
                    double away = Math.atan2(awayZ, awayX);
                    // The offset from the attacker's bearing is between 0.4π and 1.6π in either
                    // direction, and 1.6π is 2π minus 0.4π. So the glance always lands at least
                    // 72° away from him.
                    double a = away + Math.PI * (0.4 + RANDOM.nextDouble() * 1.2) * (RANDOM.nextBoolean() ? 1 : -1);
                    // The target sits 6 blocks out, between 1.0 and 1.9 above the feet.
                    glance = new Vec3(sx + Math.cos(a) * 6, sy + 1.0 + RANDOM.nextDouble() * 0.9, sz + Math.sin(a) * 6);
                }
                look(glance, 0.36f);
                // From age 22 he already walks toward the player's feet at 0.05 while the glancing
                // goes on.
                if (age >= MISS_COME) { main.goal = you; main.speed = 0.05; } // already shuffling toward him
                return;
            }
            // Exactly one tick at age 58 plays the attack cry.
            if (age == MISS_SPOT) {
                level.playLocalSound(main.x, main.y + 1.5, main.z, ATTACK, SoundSource.HOSTILE, 1.1f, 0.85f, false);
                shake = Math.max(shake, 0.9f);
            }
            // The attacker charges; once it is close the player swings at it.
            double dx = main.x - sx, dz = main.z - sz;
            double d = Math.sqrt(dx * dx + dz * dz);
            if (swingTick < 0) {
                look(main.face(1f), 0.4f);
                main.goal = you;
                main.speed = 0.11;
                main.leanTarget = 12f;
                main.arms(-1.4f, 0.2f, -1.4f, 0.2f);
                // He keeps charging until within 1.9 blocks horizontally, or until age 118
                // whatever the distance. The first tick past this records swingTick.
                if (d > 1.9 && age < 118) return;
                swingTick = age;
                // The player's own swing, which hits nothing.
                if (mc.player != null) mc.player.swing(InteractionHand.MAIN_HAND, SwingAnimation.DEFAULT, false);
                level.playLocalSound(sx, sy + 1.4, sz, SoundEvents.PLAYER_ATTACK_SWEEP, SoundSource.PLAYERS, 1.0f, 1.1f, false);
                level.playLocalSound(sx, sy + 1.4, sz, SoundEvents.PLAYER_ATTACK_NODAMAGE, SoundSource.PLAYERS, 0.8f, 0.9f, false);
                return;
            }
            // st counts ticks since the swing: the kick runs for st 0–2 and the duck for st 0–11.
            int st = age - swingTick;
            look(main.face(1f), 0.35f);
            // Short camera kick to the side as the swing goes out.
            if (st < 3) kickYaw = -6f * (st + 1);
            if (st < 12) {
                // He ducks low and steps aside.
                Vec3 side = new Vec3(-dz, 0, dx).normalize();
                main.goal = new Vec3(main.x, main.y, main.z).add(side.scale(0.04));
                main.speed = 0.04;
                // For st 0–7 he leans 48, kneels 0.35 and pitches his head 35; for st 8–11 these
                // ease to 20, 0 and 10.
                main.leanTarget = st < 8 ? 48f : 20f;
                main.leanRate = 0.45f;
                main.kneelTarget = st < 8 ? 0.35f : 0f;
                main.kneelRate = 0.4f;
                main.headPitch = st < 8 ? 35f : 10f;
                main.arms(-0.6f, 0.4f, -0.6f, 0.4f);
                if (st == 3) level.playLocalSound(main.x, main.y + 1.2, main.z, SoundEvents.ZOMBIE_AMBIENT, SoundSource.HOSTILE, 1.0f, 0.7f, false);
                return;
            }
            // Get up and strike for real.
            main.goal = you; main.speed = 0.16; main.kneelTarget = 0f;
            main.leanTarget = 15f; main.headPitch = 0f; main.arms(-1.6f, 0.5f, -1.6f, 0.5f);
            // The blow lands once he is within 0.95 blocks, or at st 34 at the latest.
            if (d > 0.95 && st < 34) return;
            // This is the unit direction from the player to him at impact. Math.max stops a divide
            // by zero when the positions coincide, and later placement and side vectors all derive
            // from it.
            awayX = dx / Math.max(0.001, d);
            awayZ = dz / Math.max(0.001, d);
            fallBody(mc, 0.10);
            // since in the fallen phase is measured from this tick.
            hitTick = age;
            main.zombie.swing(InteractionHand.MAIN_HAND, SwingAnimation.DEFAULT, false);
            // the player is struck: camera kick, red flash, heavy shake
            shake = 1.8f;
            redPulse = 0.8f;
            kickPitch = -12f;
            fx(eyes, PUNCH, 1.2f, 0.8f);
            level.playLocalSound(sx, sy + 1.0, sz, SoundEvents.PLAYER_HURT, SoundSource.PLAYERS, 1.0f, 0.7f, false);
            level.playLocalSound(main.x, main.y + 1.5, main.z, HIT_PLAYER, SoundSource.HOSTILE, 1.0f, 0.85f, false);
            takeSword();
            return;
        }
        // ---- the player is down ----
        Vec3 head = point(RigBody.HEAD), neck = point(RigBody.NECK);
        // The attacker kneels over the fallen body, beside the neck.
        main.goal = neck.add(awayX * 0.35, 0, awayZ * 0.35);
        main.faceAt = head;
        main.speed = 0.15;
        main.kneelTarget = 1f;
        main.kneelRate = 0.18f;
        look(main.face(1f), 0.30f);
        int since = age - hitTick;
        // He has settled over the body once he is kneeling low enough.
        boolean onYou = since >= 22 && main.kneel > 0.75f;
        // (rx, rz) is the away direction turned 90°. It spreads the two hand targets 0.2 to either
        // side of his face.
        double rx = -awayZ, rz = awayX;
        Vec3 face = main.face(1f);
        if (!onYou && settledTick < 0) {
            // While he closes in, the body's hands rise toward his face and the view darkens.
            float in = Math.clamp((since - 6) / 16f, 0, 1);
            main.leanTarget = 10f + 30f * in;
            main.leanRate = 0.15f;
            main.headPitch = 10f + 15f * in;
            main.headJitter = (float) Math.sin(age * 0.9) * 12f * in;
            darkTarget = 0.3f;
            bodyPull(RigBody.R_HAND, face.x + rx * 0.2, face.y - 0.25, face.z + rz * 0.2, 0.25 * in);
            bodyPull(RigBody.L_HAND, face.x - rx * 0.2, face.y - 0.25, face.z - rz * 0.2, 0.25 * in);
            return;
        }
        if (settledTick < 0) {
            // First tick on the body: pick when the arms go limp and shorten the scene.
            settledTick = age;
            // nextInt(3) gives 0–2, so the limp starts 24, 32 or 40 ticks after settling.
            limpFrom = age + 8 * (3 + RANDOM.nextInt(3));
            // Math.min keeps this from ever lengthening the scene. The last 30 of the 80 ticks are
            // the fade.
            sceneLength = Math.min(sceneLength, age + 50 + 30);
        }
        main.goal = head.add(awayX * 0.55, 0, awayZ * 0.55);
        // c cycles 0–7 from settledTick. Ticks 0–3 are the deep lunge (lean 88, pitch 60, strong
        // jitter) and ticks 4–7 ease back to 72 and 35.
        int c = (age - settledTick) % 8;
        main.leanTarget = c < 4 ? 88f : 72f;
        main.leanRate = 0.5f;
        main.headPitch = c < 4 ? 60f : 35f;
        main.headJitter = (float) Math.sin(age * 2.3) * (c < 4 ? 28 : 12);
        main.arms(-1.25f, 0.2f, -1.25f, 0.2f);
        // Once every eight ticks he tears at the head.
        if (c == 3) {
            tear(head, main, true);
            redPulse = Math.max(redPulse, 0.7f);
            // Random camera kicks of up to ±4° pitch and ±5° yaw.
            kickPitch = (float) ((RANDOM.nextDouble() - 0.5) * 8);
            kickYaw = (float) ((RANDOM.nextDouble() - 0.5) * 10);
        }
        if (age < limpFrom) {
            // the body's hands still push at his face, weakening over time
            double t = (age - settledTick) / (double) Math.max(1, limpFrom - settledTick);
            double k = 0.30 * (1 - 0.6 * t);
            bodyPull(RigBody.R_HAND, face.x + rx * 0.2, face.y - 0.25, face.z + rz * 0.2, k);
            bodyPull(RigBody.L_HAND, face.x - rx * 0.2, face.y - 0.25, face.z - rz * 0.2, k);
        } else {
            // ---- the limp: the arms drop to the ground beside the shoulders
            double[][] fr = bodyFrame(1f);
            // When bodyFrame returns null, the horizontal side vector stands in.
            Vec3 right = fr == null ? new Vec3(rx, 0, rz) : new Vec3(fr[1][0], fr[1][1], fr[1][2]);
            // A point 25% of the way from the neck toward the hips.
            Vec3 sh = neck.lerp(point(RigBody.HIPS), 0.25);
            // The ground is sampled from 0.5 above that point, and the hands rest 0.07 above it.
            double gy = ground(sh.x, sh.y + 0.5, sh.z) + 0.07;
            // A small twitch on the beat after each tear.
            double twitch = (c == 4) ? 0.06 : 0.0;
            Vec3 limpR = sh.add(right.scale(0.62));
            Vec3 limpL = sh.subtract(right.scale(0.62));
            bodyPull(RigBody.R_HAND, limpR.x, gy + twitch, limpR.z, 0.12);
            bodyPull(RigBody.L_HAND, limpL.x, gy + twitch * 0.5, limpL.z, 0.12);
        }
        // Darkness grows by 1/70 per tick from 0.3 and reaches its 0.85 cap after about 38 ticks.
        darkTarget = Math.min(0.85f, 0.3f + (age - settledTick) / 70f);
        // Fade to black over the last 30 ticks of the scene.
        if (age > sceneLength - 30) {
            blackTarget = 1f;
            blackRate = 0.12f;
        }
    }

    /**
     * One tick of the ending with dismemberment, driven by fixed ages: the right arm comes away at
     * 78, the left at 160, and the head is hauled from 205 and comes off at 246. The camera eases
     * toward each wound while the other walkers gather at the hips.
     */
    private static void dismembered(Minecraft mc) {
        Vec3 head = point(RigBody.HEAD), neck = point(RigBody.NECK), hips = point(RigBody.HIPS);
        Vec3 handR = point(RigBody.R_HAND), handL = point(RigBody.L_HAND);
        double[][] frame = bodyFrame(1f);
        // Frame row 0 is used as the body's up and row 1 as its right. Without a frame, world up
        // and the side vector from the away direction stand in.
        Vec3 up = frame == null ? new Vec3(0, 1, 0) : new Vec3(frame[0][0], frame[0][1], frame[0][2]);
        Vec3 right = frame == null ? new Vec3(-awayZ, 0, awayX) : new Vec3(frame[1][0], frame[1][1], frame[1][2]);
        // Each shoulder sits 0.32 out from the neck and 0.12 down along the body's up.
        Vec3 shoulderR = neck.add(right.scale(0.32)).subtract(up.scale(0.12));
        Vec3 shoulderL = neck.subtract(right.scale(0.32)).subtract(up.scale(0.12));

        // The window runs past the rip at 78 so that he can recover and the stump can seep before
        // age 102.
        if (age < TOSS_R) {
            // ---- right arm first
            tearArm(RigBody.R_HAND, handR, shoulderR, right, RIP_R, true);
            // The camera aims 30% of the way from the hand toward his face.
            lookAt(handR.lerp(main.face(1f), 0.3), 0.10f);
        } else if (age < TOSS_L) {
            if (age == TOSS_R) toss();
            // The left arm's outward direction is the mirror of right.
            tearArm(RigBody.L_HAND, handL, shoulderL, right.scale(-1), RIP_L, false);
            // Look at him first, then toward the left hand.
            lookAt(age < 120 ? main.face(1f) : handL.lerp(main.face(1f), 0.3), 0.08f);
        } else {
            if (age == TOSS_L) toss();
            // ---- the head: he moves to the far side of it
            main.goal = head.add(-awayX * 0.85, 0, -awayZ * 0.85);
            main.faceAt = head;
            main.speed = 0.07;
            // Kneel over the head once there (or once time runs out).
            if (main.arrived || age > HEAD_PULL) {
                main.kneelTarget = headOff ? 0.3f : 1f;
                main.leanTarget = headOff ? 8f : 34f;
                main.leanRate = 0.12f;
            }
            if (age >= HEAD_PULL && !headOff) {
                // He hauls the head up and away from the neck, harder as time goes on.
                double u = Math.clamp((age - HEAD_PULL) / 41.0, 0, 1);
                Vec3 h = main.hands();
                // The head target rises from 0.15 to 0.5 along up, then blends 30% toward his
                // hands.
                Vec3 to = head.add(up.scale(0.15 + u * 0.35)).lerp(h, 0.3);
                double j = (RANDOM.nextDouble() - 0.5) * 0.06 * u;
                bodyPull(RigBody.HEAD, to.x + j, to.y + j, to.z + j, 0.35);
                shake = Math.max(shake, (float) (0.3 + u * 1.2));
                darkTarget = (float) (0.2 + u * 0.55);
                // Every 6 ticks, between 2 and 6 drops as u grows.
                if (age % 6 == 0) gush(neck.lerp(head, 0.5), up, 2 + (int) (u * 4));
                if (age == 209 || age == 229) level.playLocalSound(head.x, head.y, head.z, PLAYER_PAIN, SoundSource.PLAYERS, 0.9f, 0.6f, false);
                // Fires at ages 205, 219 and 233, with volume rising from 0.8 toward 1.5 and pitch
                // falling toward 0.7.
                if ((age - HEAD_PULL) % 14 == 0) fx(neck, STRAIN, 0.8f + (float) u * 0.7f, 1.0f - (float) u * 0.3f);
            }
            // Runs once, at age 246. headCam and headCamOld start equal, so the head view opens
            // without a jump.
            if (age == RIP_HEAD) {
                headOff = true;
                inBody = false;
                headCamOld = head;
                headCam = head;
                // White flash, then greyscale.
                whiteOld = 1f;
                white = 1f;
                setGrey(true);
                shake = 2.5f;
                fx(neck, FLESH_TEAR, 1.5f, 0.75f);
                fx(neck, BONE_SNAP, 1.5f, 0.8f);
                fx(neck, BLOOD_GUSH, 1.2f, 0.9f);
                level.playLocalSound(head.x, head.y, head.z, HIT_PLAYER, SoundSource.HOSTILE, 1.0f, 0.5f, false);
                inHead(FLASHBACK, 1.0f, 1.0f);
                inHead(HEARTBEAT, 0.9f, 0.7f);
            }
            if (headOff) {
                // The camera rides in his hands with the head, looking back at the bleeding neck.
                headCam = headCam.lerp(main.hands().add(0, 0.15, 0), 0.25);
                gush(neck, up, 3);
                look(neck, 0.4f);
                // Two short flash cuts, then the fade to black.
                int t = age - RIP_HEAD;
                // t is ticks since the separation. flashCut is 1 for t 4–8, 2 for t 14–17 and 0
                // otherwise, and white is raised to at least 0.7 as each cut begins.
                flashCut = (t >= 4 && t < 9) ? 1 : (t >= 14 && t < 18) ? 2 : 0;
                if (t == 4 || t == 14) white = Math.max(white, 0.7f);
                // From t 24, at age 270, the fade to black runs at the faster rate.
                if (t >= 24) { blackTarget = 1f; blackRate = 0.35f; }
            } else if (age > 194) {
                lookAt(main.face(1f), 0.08f);
            }
        }

        // The held arm follows his hands during both arm phases until toss clears it.
        if (heldArm != null) {
            // Sway the held arm in his hands.
            Vec3 h = main.hands();
            placeProp(heldArm, h, main.zombie.yBodyRot);
            heldArm.armX = (float) Math.sin(age * 0.35) * 0.4f;
        }

        // The other walkers gather on either side of the body.
        for (Walker w : walkers) {
            // Only the walker at index 1 takes the +0.7 radian side. Every other walker except
            // main aims for the same -0.7 point, 1.8 blocks from the hips.
            if (w == main) continue;
            int i = walkers.indexOf(w);
            double a = Math.atan2(awayZ, awayX) + (i == 1 ? 0.7 : -0.7);
            w.goal = hips.add(Math.cos(a) * 1.8, 0, Math.sin(a) * 1.8);
            w.faceAt = hips;
            w.leanTarget = w.arrived ? 20f : 6f;
        }
        // This ramps up by 1/150 per tick from age 130 and caps at 0.5. Math.max keeps anything
        // stronger; at age 205 it outweighs the head haul's 0.2.
        if (age > 130 && !headOff) darkTarget = Math.max(darkTarget, Math.min(0.5f, (age - 130) / 150f));
    }

    /** The grip-and-tear on one arm. @param rip age at which it comes away. */
    private static void tearArm(int hand, Vec3 at, Vec3 shoulder, Vec3 outward, int rip, boolean first) {
        // The outward direction is flattened to horizontal. If it is nearly vertical (squared
        // length under 1e-4), the away-based side vector replaces it.
        Vec3 out = new Vec3(outward.x, 0, outward.z);
        if (out.lengthSqr() < 1e-4) out = new Vec3(-awayZ, 0, awayX);
        out = out.normalize();
        if (age < rip) {
            // Approach: stand just outside the shoulder, then kneel and pull.
            main.goal = shoulder.add(out.scale(1.25));
            main.faceAt = shoulder;
            main.speed = first ? 0.12 : 0.07;
            // Until he arrives he just walks there upright, and nothing is pulled.
            if (!main.arrived) { main.leanTarget = 8f; main.kneelTarget = 0f; return; } // still closing in
            main.kneelTarget = 1f;
            main.leanTarget = 26f;
            main.leanRate = 0.2f;
            // u ramps over the last 40 ticks before rip; rip 78 at age 58 gives 0.5.
            double u = Math.clamp((age - (rip - 40)) / 40.0, 0, 1);
            Vec3 h = main.hands();
            // The hand is pulled toward his grip with growing jitter, up and outward as the tear nears.
            double j = (RANDOM.nextDouble() - 0.5) * (0.05 + u * 0.15);
            Vec3 to = h.add(out.scale(u * 0.35)).add(0, u * 0.2, 0);
            bodyPull(hand, to.x + j, to.y + j, to.z - j, 0.45);
            shake = Math.max(shake, (float) (0.2 + u * 0.8));
            // Cries come 30 and 12 ticks before the rip; for the right arm that is ages 48 and 66.
            if (age == rip - 30 || age == rip - 12) level.playLocalSound(at.x, at.y, at.z, PLAYER_PAIN, SoundSource.PLAYERS, 0.8f, 0.9f, false);
            if (main.arrived && age % 16 == 0) fx(at, STRAIN, 0.6f + (float) u * 0.6f, 1.1f - (float) u * 0.2f);
            return;
        }
        // The rip tick runs once. It sets this arm's bit in gone and spawns the loose arm.
        if (age == rip) {
            gone |= (first ? GONE_R_ARM : GONE_L_ARM);
            CutsceneClone arm = CutsceneClone.of(Minecraft.getInstance());
            // The id is assigned before the entity is added to the level.
            arm.setId(nextId--);
            arm.setSilent(true);
            arm.noPhysics = true;
            arm.setNoGravity(true);
            Vec3 h = main.hands();
            // Spawn so its shoulder-top meets the hands (the pivot sits 1.375 below it).
            arm.snapTo(h.x, h.y - 1.375, h.z, main.zombie.yBodyRot, 0);
            level.addEntity(arm);
            // The new arm is both the one in his hands and a tracked prop.
            heldArm = new Prop(arm, first);
            props.put(arm.getId(), heldArm);
            shake = 2.2f;
            redPulse = 1.0f;
            // Screen splats, sounds and a flinch toward the wound.
            BloodFx.screenSplat();
            BloodFx.screenSplat();
            level.playLocalSound(shoulder.x, shoulder.y, shoulder.z, HIT_PLAYER, SoundSource.HOSTILE, 1.2f, 0.6f, false);
            fx(shoulder, FLESH_TEAR, 1.4f, 0.9f);
            fx(shoulder, BONE_SNAP, 1.3f, 1.0f);
            fx(shoulder, BLOOD_GUSH, 1.0f, 1.0f);
            level.playLocalSound(shoulder.x, shoulder.y, shoulder.z, PLAYER_PAIN, SoundSource.PLAYERS, 1.0f, 0.7f, false);
            // For 6 ticks lookAt turns the view toward this shoulder.
            flinch = 6;
            flinchAt = shoulder;
        }
        // From the rip onward he stands and straightens.
        main.kneelTarget = 0f;
        main.leanTarget = 0f;
        main.headPitch = 0f;
        // The stump seeps while he recovers.
        if (age < rip + 24) gush(shoulder, out, 3);
    }

    /** Drop the held arm on the ground in front of him. */
    private static void toss() {
        // If no arm was taken, the toss calls at ages 102 and 184 do nothing.
        if (heldArm == null) return;
        double yaw = Math.toRadians(main.zombie.yBodyRot);
        // This is the forward vector from body yaw, in Minecraft's convention of (-sin, cos).
        double fx = -Math.sin(yaw), fz = Math.cos(yaw);
        double px = main.x + fx * 0.9, pz = main.z + fz * 0.9;
        heldArm.armX = (float) (-Math.PI / 2); // lay it flat
        // The arm lands 0.9 ahead of him, 0.12 above the sampled ground, turned 60° from his
        // facing.
        placeProp(heldArm, new Vec3(px, ground(px, main.y + 0.6, pz) + 0.12, pz), main.zombie.yBodyRot + 60f);
        fx(new Vec3(px, main.y, pz), SPLAT, 1.0f, 1.0f);
        heldArm = null;
    }

    // ---------- props ----------

    /** Place a loose arm so that its shoulder-top sits at the pivot. */
    private static void placeProp(Prop prop, Vec3 pivot, float yawDeg) {
        double yaw = Math.toRadians(yawDeg);
        // (rx, rz) is the negated (cos, sin) of the yaw. At yaw 0 it is (-1, 0), so a right arm at
        // side 0.3125 lands at pivot.x + 0.3125.
        double rx = -Math.cos(yaw), rz = -Math.sin(yaw);
        double side = prop.right ? 0.3125 : -0.3125; // the arm hangs on ITS own side of the torso
        // The entity origin goes 1.375 below the pivot, matching the offset used when the arm
        // spawns.
        Vec3 pos = new Vec3(pivot.x - rx * side, pivot.y - 1.375, pivot.z - rz * side);
        prop.entity.moveOrInterpolateTo(pos, yawDeg, 0f);
        // Body, previous-body and head yaw are all set alike so the arm shows no turning.
        prop.entity.yBodyRot = yawDeg;
        prop.entity.yBodyRotO = yawDeg;
        prop.entity.setYHeadRot(yawDeg);
    }

    /** Blood from a seam. */
    private static void gush(Vec3 at, Vec3 dir, int drops) {
        // Redstone-block break particles serve as the blood.
        BlockParticleOption blood = new BlockParticleOption(
                ParticleTypes.BLOCK,
                Blocks.REDSTONE_BLOCK.defaultBlockState());
        for (int i = 0; i < drops; i++) {
            // Each drop moves 0.12 along dir horizontally with up to ±0.05 jitter and rises at
            // 0.12–0.24; dir.y is not used.
            level.addParticle(blood,
                    at.x, at.y + 0.05, at.z,
                    dir.x * 0.12 + (RANDOM.nextDouble() - 0.5) * 0.1,
                    0.12 + RANDOM.nextDouble() * 0.12,
                    dir.z * 0.12 + (RANDOM.nextDouble() - 0.5) * 0.1);
        }
        // About one call in four adds a BloodFx spray.
        if (RANDOM.nextInt(4) == 0) BloodFx.spray(at);
    }

    /** Look toward a target with a flinch override while one is recent. */
    private static void lookAt(Vec3 want, float rate) {
        // While flinch is positive, the flinch point and a 0.2 rate replace the caller's target.
        if (flinch > 0 && flinchAt != null) { want = flinchAt; rate = 0.2f; }
        look(want, rate);
    }

    private static void setGrey(boolean on) {
        Minecraft mc = Minecraft.getInstance();
        // ScreenFx is only touched when a player exists and the state changes. An empty list
        // clears the base effects.
        if (mc.player != null && grey != on) {
            grey = on;
            ScreenFx.base(on ? List.of(TacticalMovement.id("grayscale_9")) : List.of());
        } else {
            // With no player, grey stays false even when on is true, so a later call can still
            // apply the effect.
            grey = on && mc.player != null;
        }
    }

	private static void beaten(Minecraft mc) {
		// Player still standing: two blows, the second knocks the body down.
		if (bodyId == Integer.MIN_VALUE) {
			main.goal = new Vec3(sx + awayX * 0.95, sy, sz + awayZ * 0.95);
			main.faceAt = new Vec3(sx, sy + 1.6, sz);
			main.leanTarget = 8f;
			look(main.face(1f), 0.30f);
			boolean right = age <= PUNCH_1;
			int hitAt = right ? PUNCH_1 : PUNCH_2;
			// For hitAt 30 the arm is raised (-1.25) before tick 21, pulled back (0.50) for 21 to
			// 27, and strikes (-1.75, fast rate 0.85) from 28. The right hand only runs to tick
			// 30, so its strike lasts three ticks.
			float swing = age < hitAt - 9 ? GUARD
					: age < hitAt - 2 ? HOOK_BACK
					: age < hitAt + 4 ? HOOK : GUARD;
			float rate = swing == HOOK ? 0.85f : 0.30f;
			if (right) {
				main.arms(swing, rate, GUARD, 0.20f);
			} else {
				main.arms(GUARD, 0.20f, swing, rate);
			}
			if (age > PUNCH_1) {
				// After the first blow the eye height eases 25% a tick toward 1.42, so the view
				// sinks before the fall.
				eyeHeight += (1.42 - eyeHeight) * 0.25;
			}
			if (age == PUNCH_1) {
				punchImpact(true, new Vec3(sx, sy + eyeHeight, sz), main.face(1f), 1f);
				rollTarget = -10f;
			} else if (age == PUNCH_2) {
				punchImpact(false, new Vec3(sx, sy + eyeHeight, sz), main.face(1f), 1.3f);
				fallBody(mc, 0.18);
				rollTarget = 0f;
				blackTarget = 0.85f;
				blackRate = 0.6f;
				blink = 5;
			}
			return;
		}

		// Unit horizontal direction from head to hips. The zombie's goal is one block from the
		// head toward the hips, and it faces the head.
		Vec3 head = point(RigBody.HEAD);
		Vec3 hips = point(RigBody.HIPS);
		double tx = hips.x - head.x;
		double tz = hips.z - head.z;
		double tl = Math.sqrt(tx * tx + tz * tz);
		// A head almost straight above the hips gives no direction, so the away direction is used
		// instead.
		if (tl < 1.0E-3) {
			tx = awayX;
			tz = awayZ;
			tl = 1;
		}
		tx /= tl;
		tz /= tl;
		main.goal = head.add(tx, 0, tz);
		main.faceAt = head;
		main.speed = 0.08;
		main.headPitch = 35f;

		if (age > 66 && main.arrived) {
			main.kneelTarget = 1f;
		}
		if (blink > 0) {blink--;}
		// Outside blinks the darkness grows with swell and again after tick 196. For example,
		// swell 0.5 at tick 200 gives 0.05 + 0.1 + 0.15 = 0.30.
		blackTarget = blink > 0 ? 0.85f : (float) (0.05 + swell * 0.2 + (age > 196 ? 0.15 : 0.0));
		blackRate = blink > 0 ? 0.6f : 0.25f;
		darkTarget = 0.15f + swell * 0.5f;
		lookAt(main.face(1f), 0.12f);

		// MAX_VALUE is set after the last blow; the zombie holds a low pose from then on and
		// throws no more punches.
		if (nextPunch == Integer.MAX_VALUE) {
			main.arms(HOVER, 0.15f, HOVER, 0.15f);
			main.leanTarget = 30f;
			return;
		}

		// No punches before tick 80 or until the kneel passes 0.6. Meanwhile the body's points 4
		// and 5 are pulled in front of the face, set apart sideways by the perpendicular (tz,
		// -tx).
		if (age < BEAT || main.kneel < 0.6f) {
			main.arms(HOVER, 0.20f, HOVER, 0.20f);
			main.leanTarget = 20f;
			Vec3 face = main.face(1f);
			Vec3 guard = head.lerp(face, 0.25);
			bodyPull(RigBody.R_HAND, guard.x + tz * 0.2, guard.y, guard.z - tx * 0.2, 0.08);
			bodyPull(RigBody.L_HAND, guard.x - tz * 0.2, guard.y, guard.z + tx * 0.2, 0.08);
			return;
		}

		// Zero means no punch planned yet, so the first one lands 7 ticks later.
		if (nextPunch == 0) {
			nextPunch = age + 7;
		}
		boolean right = punchHand == 0;
		// The arm stays cocked back (-2.9) until two ticks before the blow, then snaps forward
		// with a faster rate and a deeper lean.
		boolean striking = nextPunch - age <= 2;
		float arm = striking ? DOWN : RAISED;
		float rate = striking ? 0.85f : 0.4f;
		if (right) {
			main.arms(arm, rate, HOVER, 0.25f);
		} else {
			main.arms(HOVER, 0.25f, arm, rate);
		}
		main.leanTarget = striking ? 40f : 22f;
		main.leanRate = striking ? 0.7f : 0.3f;

		if (age < 140) {
			Vec3 guard = head.lerp(main.face(1f), 0.2);
			bodyPull(right ? RigBody.L_HAND : RigBody.R_HAND, guard.x, guard.y, guard.z, 0.05);
		}

		if (age >= nextPunch) {
			// Local flag for the final blow; it hides the walker field of the same name inside
			// this block.
			boolean last = age >= FINAL;
			Vec3 face = main.face(1f);
			Vec3 toZombie = face.subtract(head).normalize();
			punchImpact(right, head, face, last ? 1.6f : 1f);

			double side = right ? 1 : -1;
			bodyPull(RigBody.HEAD, head.x + tz * 0.3 * side, head.y - 0.06, head.z - tx * 0.3 * side, 0.7);
			bodyPull(RigBody.HIPS, hips.x, hips.y + 0.08, hips.z, 0.5);

			// Each blow adds 0.045 swell, capped at 1, which reaches the cap after 23 blows. Above
			// 0.35 a third of blows also start a blink of 2 to 4 ticks.
			swell = Math.min(1f, swell + 0.045f);
			if (swell > 0.35f && RANDOM.nextInt(3) == 0) {
				blink = 2 + RANDOM.nextInt(3);
			}

			if (last) {
				white = Math.max(white, 0.9f);
				blink = 0;
				blackTarget = 1f;
				nextPunch = Integer.MAX_VALUE;
				fx(head.add(toZombie.scale(0.4)), BONE_SNAP, 1.4f, 0.7f);
				return;
			}
			punchHand ^= 1;
			int beat = age - BEAT;
			// The gap shrinks with time: 15 ticks at tick 80, 10 at tick 140 (beat 60), a floor of
			// 7, then a flat 6 after tick 186. Each gap gets 0 to 2 random ticks added.
			int period = age > 186 ? 6 : Math.max(7, 15 - beat / 12);
			nextPunch = age + period + RANDOM.nextInt(3);
		}
	}

	private static void punchImpact(boolean right, Vec3 head, Vec3 from, float power) {
		Vec3 toZombie = from.subtract(head).normalize();
		// Effects spawn 0.45 from the head toward the source point.
		Vec3 hit = head.add(toZombie.scale(0.45));
		for (int i = 0; i < 10; i++) {
			level.addParticle(ParticleTypes.CRIT, hit.x, hit.y, hit.z,
					(RANDOM.nextDouble() - 0.5) * 0.7, (RANDOM.nextDouble() - 0.3) * 0.5, (RANDOM.nextDouble() - 0.5) * 0.7);
		}
		BlockParticleOption blood = new BlockParticleOption(ParticleTypes.BLOCK, Blocks.REDSTONE_BLOCK.defaultBlockState());
		// Blood grows with swell: 5 particles at swell 0, 11 at swell 1.
		for (int i = 0; i < 5f + swell * 6; i++) {
			level.addParticle(blood, hit.x, hit.y, hit.z,
					(RANDOM.nextDouble() - 0.5) * 0.3, 0.1 + RANDOM.nextDouble() * 0.2, (RANDOM.nextDouble() - 0.5) * 0.3);
		}
		if (RANDOM.nextInt(4) == 0) {
			BlockParticleOption tooth = new BlockParticleOption(ParticleTypes.BLOCK, Blocks.BONE_BLOCK.defaultBlockState());
			level.addParticle(tooth, hit.x, hit.y, hit.z,
					(RANDOM.nextDouble() - 0.5) * 0.3, 0.25, (RANDOM.nextDouble() - 0.5) * 0.3);
		}
		// The screen splat chance is (3 + 6·swell) in 10, so 30% when fresh and 90% at full swell.
		if (RANDOM.nextInt(10) < 3f + swell * 6f) {
			BloodFx.screenSplat();
		}
		if (RANDOM.nextInt(3) == 0) {
			BloodFx.spray(hit);
		}
		double side = right ? 1 : -1;
		impactTick = age;
		// Screen position of the impact in 0..1 units. A right-hand blow gives x near 0.4 and a
		// left-hand blow x near 0.6, each with ±0.05 jitter.
		impactX = (float) (0.5 - side * 0.1 + (RANDOM.nextDouble() - 0.5) * 0.1);
		impactY = (float) (0.5 + RANDOM.nextDouble() * 0.12);
		impactScale = power;
		// Yaw kick is 14 to 22 degrees times power, up to 35.2 at the final blow's 1.6. The old
		// value is 30% of it, so the kick is seen rising between frames.
		kickYaw = (float) (side * (14 + RANDOM.nextDouble() * 8) * power);
		kickYawOld = kickYaw * 0.3f;
		kickPitch = (float) -((4 + RANDOM.nextDouble() * 5) * power);
		// Roll is added on, so blows in a row stack up, while shake, redPulse and white only keep
		// the largest value.
		roll += (float) (side * 12 * power);
		shake = Math.max(shake, 1.6f * power);
		redPulse = Math.max(redPulse, 0.85f);
		white = Math.max(white, 0.30f * power);
		fx(hit, FACE_PUNCH, 1.3f, 1f);
		// The zombie sound plays on 2 in 5 blows, and always on blows with power above 1.2 (the
		// 1.3 knockdown and the 1.6 finisher).
		if (RANDOM.nextInt(5) < 2 || power > 1.2f) {
			Vec3 mouth = main.face(1f);
			level.playLocalSound(mouth.x, mouth.y, mouth.z, ATTACK, SoundSource.HOSTILE,
					1f, 0.85f + RANDOM.nextFloat() * 0.3f, false);
		}
		if (power > 1.2f) {
			fx(hit, PUNCH, 1.2f, 0.85f);
		}
		if (RANDOM.nextInt(10) < 3) {
			fx(hit, BONE_SNAP, 0.6f, 1.3f);
		}
		// Player pain sounds have at least 31 ticks between them, with a 50% chance each time.
		if (age - lastPain > 30 && RANDOM.nextInt(2) == 0) {
			lastPain = age;
			level.playLocalSound(head.x, head.y, head.z, PLAYER_PAIN, SoundSource.PLAYERS,
					0.7f, 0.7f + RANDOM.nextFloat() * 0.15f, false);
		}
	}

	private static float struggleLevel() {
		return switch (kind) {
			// PINNED fades linearly: 0.8 at the start, 0.4 halfway through a 270-tick scene, 0 at
			// the end.
			case PINNED -> 0.8f * (1f - (float) age / sceneLength);
			case OVERWHELMED -> 0.7f;
			case DRAGGED -> age < WAKE ? 0f : age < DROP ? 0.45f : 0.6f;
			case DISMEMBERED -> 0.65f;
			case BEATEN -> 0.55f * (1f - swell);
			case AMBUSHED -> 0.45f;
			// MISSED stops struggling once limping has started (limpFrom set and reached).
			case MISSED -> limpFrom >= 0 && age >= limpFrom ? 0f : 0.4f;
			default -> 0f;
		};
	}

	private static void struggle(float k) {
		// A near-zero level or a missing body frame does nothing.
		if (k <= 0.01f) {
			return;
		}
		double[][] fr = bodyFrame(1f);
		if (fr == null) {
			return;
		}
		Vec3 right = new Vec3(fr[1][0], fr[1][1], fr[1][2]);
		Vec3 hips = point(RigBody.HIPS);
		Vec3 neck = point(RigBody.NECK);
		// Strength swings between 20% and 100% of k over a period of about 57 ticks.
		k *= 0.6f + 0.4f * (float) Math.sin(age * 0.11);

		// A DRAGGED body kicks no legs before tick 190.
		boolean legs = kind != Kind.DRAGGED || age >= DROP;
		if (legs) {
			for (int f = 0; f < 2; f++) {
				int foot = f == 0 ? RigBody.R_FOOT : RigBody.L_FOOT;
				// Each foot lifts only on the positive half of a sine, and the two feet are half a
				// cycle apart, so they kick in turn.
				double lift = Math.max(0, Math.sin(age * 0.33 + f * Math.PI)) * k;
				if (lift > 0.05) {
					Vec3 cur = point(foot);
					Vec3 to = new Vec3(Mth.lerp(lift * 0.5, cur.x, hips.x), hips.y + 0.05 + lift * 0.35, Mth.lerp(lift * 0.5, cur.z, hips.z));
					bodyPull(foot, to.x, to.y, to.z, 0.25 * k);
				}
			}
		}
		// The hand targets are drawn again every 9 ticks, the left 4 ticks after the right, so the
		// two hands never jump on the same tick.
		if (flailR == null || age % 9 == 0) {
			flailR = neck.add(right.scale(0.3 + RANDOM.nextDouble() * 0.3))
					.add(0, 0.2 + RANDOM.nextDouble() * 0.4, 0)
					.add((RANDOM.nextDouble() - 0.5) * 0.4, 0, (RANDOM.nextDouble() - 0.5) * 0.4);
		}
		if (flailL == null || age % 9 == 4) {
			flailL = neck.add(right.scale(-0.3 - RANDOM.nextDouble() * 0.3))
					.add(0, 0.2 + RANDOM.nextDouble() * 0.4, 0)
					.add((RANDOM.nextDouble() - 0.5) * 0.4, 0, (RANDOM.nextDouble() - 0.5) * 0.4);
		}
		bodyPull(RigBody.R_HAND, flailR.x, flailR.y, flailR.z, 0.12 * k);
		bodyPull(RigBody.L_HAND, flailL.x, flailL.y, flailL.z, 0.12 * k);
		double sq = Math.sin(age * 0.27) * 0.04 * k;
		bodyPull(RigBody.HIPS, hips.x + right.x * sq, hips.y, hips.z + right.z * sq, 0.3);
	}

	private static Vec3 onGround(Vec3 p) {
		// Ground is searched from 0.6 above the point, and the result sits 0.06 above the surface.
		return new Vec3(p.x, ground(p.x, p.y + 0.6, p.z) + 0.06, p.z);
	}

	private static double smooth(double x) {
		// Smoothstep on a clamped input: 0.5 maps to 0.5, 0.25 to 0.15625.
		x = Math.clamp(x, 0, 1);
		return x * x * (3 - 2 * x);
	}

	private static BodyRig.Pose crawlPose(float pt) {
		float t = age + pt;
		// Progress through the current stride. The first 40% reaches a hand forward, the remaining
		// 60% drags the body. For example, 13 ticks into a 26-tick stride gives u 0.5, reachU 1,
		// pullU 1/6.
		double u = Math.clamp((t - crawlStart) / crawlPeriod, 0f, 1f);
		double reachU = Math.clamp(u / 0.4, 0, 1);
		double pullU = Math.clamp((u - 0.4) / 0.6, 0, 1);
		double pullArc = Math.sin(pullU * Math.PI);
		double side = crawlRight ? 1 : -1;
		// k scales every motion down as weakness grows, and pt blends between the previous tick's
		// values and this tick's.
		float k = 1f - weak;

		BodyRig.Pose p = new BodyRig.Pose();
		Vec3 down = new Vec3(0, -1, 0);

		float lb = Mth.lerp(pt, lookBackOld, lookBack);
		// The look-back amount goes through smoothstep and then blends the pose from face-down
		// crawling to the head and torso turned toward lookSide.
		lb = lb * lb * (3 - 2 * lb);

		p.up = crawlDir;
		p.front = BodyRig.rot(down, crawlDir, side * 0.14 * Math.sin(u * Math.PI) * k * (1 - lb) - lookSide * 0.30 * lb);
		// The pelvis moves from the committed distance through the planned stride as the pull goes
		// on. fromR/fromL and plantR/plantL must already be set, since they are lerped here.
		double dist = crawlDist + crawlStride * smooth(pullU);
		p.pelvis = crawlOrigin.add(crawlDir.scale(dist)).add(0, 0.13 + 0.03 * pullArc * k, 0);
		p.bend = (float) ((-0.30 * pullArc * k - 0.06 * k) * (1 - lb) - 0.18 * lb);
		p.twist = (float) (-lookSide * 0.20 * lb);
		p.headYaw = (float) (lookSide * 1.35 * lb);
		p.headPitch = (float) ((-0.95 + 0.75 * weak) * (1 - lb) - 0.30 * lb);
		p.hideHead = !debugView;

		Vec3 right = p.right();
		Vec3 hr = plantR;
		Vec3 hl = plantL;
		if (reachU < 1) {
			double e = smooth(reachU);
			Vec3 h = (crawlRight ? fromR : fromL).lerp(crawlRight ? plantR : plantL, e)
					.add(0, Math.sin(reachU * Math.PI) * 0.2 * k, 0);
			if (crawlRight) {hr = h;} else {hl = h;}
		}
		p.elbowR = right.add(crawlDir.scale(-0.6)).add(0, 0.6, 0);
		p.elbowL = right.scale(-1).add(crawlDir.scale(-0.6)).add(0, 0.6, 0);
		Vec3 shoulderR = p.pelvis.add(crawlDir.scale(0.7)).add(right.scale(0.375));
		// A held hand overrides the crawl target. A broken arm instead keeps the right hand tucked
		// near the shoulder.
		if (heldHand != null) {
			hr = heldHandOld.lerp(heldHand, pt);
			p.elbowR = new Vec3(0, -1, 0);
		} else if (armBroken) {
			hr = shoulderR.add(crawlDir.scale(-0.30)).add(right.scale(0.08)).add(0, 0.42, 0);
			p.elbowR = crawlDir.add(right.scale(0.8));
		}
		p.handR = hr;
		p.handL = hl;

		// The leg on the reaching side draws up during the reach and stretches out again during
		// the pull. A broken right leg never does this.
		double draw = (reachU < 1 ? smooth(reachU) : 1 - smooth(pullU)) * k;
		Vec3 hipR = p.pelvis.add(right.scale(0.125));
		Vec3 hipL = p.pelvis.subtract(right.scale(0.125));
		for (int f = 0; f < 2; f++) {
			boolean isRight = f == 0;
			double fs = isRight ? 1 : -1;
			Vec3 hip = isRight ? hipR : hipL;
			boolean frog = fs == side && (!isRight || !legBroken);
			Vec3 foot = frog
					? hip.add(right.scale(fs * (0.08 + 0.30 * draw))).add(crawlDir.scale(-0.72 + 0.38 * draw)).add(0, -0.07, 0)
					: hip.add(right.scale(fs * 0.04)).add(crawlDir.scale(-0.74)).add(0, -0.07, 0);
			Vec3 pole = frog ? right.scale(fs).add(0, -0.25, 0) : new Vec3(0, -1, 0);
			if (isRight) {p.footR = foot;
				p.kneeR = pole;} else {p.footL = foot;
				p.kneeL = pole;}
		}
		if (heldFoot != null) {
			p.footR = heldFootOld.lerp(heldFoot, pt);
			p.kneeR = new Vec3(0, -1, 0);
		} else if (legBroken) {
			p.footR = hipR.add(right.scale(0.55)).add(crawlDir.scale(-0.32)).add(0, -0.07, 0);
			p.kneeR = crawlDir.scale(-1).add(right.scale(-0.4));
		}
		return p;
	}

	private static void crawlTick(boolean move, float strength) {
		// Does nothing until the current stride's period has passed; then the planned stride is
		// committed to crawlDist and the next one is planned.
		if (age - crawlStart < crawlPeriod) {
			return;
		}
		crawlDist += crawlStride;
		crawlStart = age;
		crawlPeriod = armBroken ? 46 : legBroken ? 34 : 26;
		// With a broken leg the same hand always reaches, the right unless the arm is broken too.
		// Otherwise hands alternate.
		crawlRight = legBroken ? !armBroken : !crawlRight;
		double stride = move ? (legBroken ? 0.22 : 0.32) * strength : 0;
		Vec3 pel = crawlOrigin.add(crawlDir.scale(crawlDist));
		Vec3 headAt = pel.add(crawlDir.scale(1.1)).add(0, 0.3, 0);
		// The stride is dropped if the way ahead of the head, stride plus 0.3, is blocked.
		if (stride > 0 && blocked(headAt, crawlDir.x * (stride + 0.3), crawlDir.z * (stride + 0.3))) {
			stride = 0;
		}
		crawlStride = stride;
		double side = crawlRight ? 1 : -1;
		double out = 0.55 + 0.25 * Math.min(1, strength);
		// The new grip lies stride + out + 0.45 ahead and 0.28 to the side. At strength 1 and
		// stride 0.32 that is 1.57 ahead. The old plant becomes the reach start used by crawlPose.
		Vec3 grip = onGround(pel.add(crawlDir.scale(stride + out + 0.45)).add(crawlSide.scale(side * 0.28)));
		if (crawlRight) {fromR = plantR;
			plantR = grip;} else {fromL = plantL;
			plantL = grip;}
		Vec3 hips = pel.add(0, 0.2, 0);
		if (stride > 0) {
			fx(hips, DRAG, 0.45f, 1.3f);
		}
		if (age - lastPain > 40 && RANDOM.nextInt(2) == 0) {
			lastPain = age;
			level.playLocalSound(hips.x, hips.y, hips.z, PLAYER_PAIN, SoundSource.PLAYERS,
					0.4f * Math.min(1, strength) + 0.1f, 0.95f, false);
		}
	}

	private static void snapBone(Vec3 at, Vec3 head) {
		fx(at, BONE_SNAP, 1.7f, 0.9f);
		fx(at, FLESH_TEAR, 0.9f, 1.1f);
		level.playLocalSound(head.x, head.y, head.z, PLAYER_PAIN, SoundSource.PLAYERS, 1.2f, 0.7f, false);
		lastPain = age;
		BloodFx.screenSplat();
		gush(at, new Vec3(0, 1, 0), 6);
		// Shake and redPulse are set outright here, not maxed, so a snap replaces any stronger
		// shake already running.
		shake = 2.2f;
		redPulse = 1f;
		kickPitch = -10f;
		kickYaw = (float) ((RANDOM.nextDouble() - 0.5) * 16);
	}

	private static boolean near(Walker w, Vec3 goal) {
		double dx = w.x - goal.x;
		double dz = w.z - goal.z;
		// Horizontal distance under 0.35 counts as arrived, compared squared to avoid a root.
		return dx * dx + dz * dz < 0.35 * 0.35;
	}

	private static void crawling(Minecraft mc) {
		// Old values must be copied before this tick's updates so crawlPose can blend them by
		// partial tick. The rig is then solved at pt 1 for this tick's state.
		heldFootOld = heldFoot;
		heldHandOld = heldHand;
		lookBackOld = lookBack;
		turnHeadBack();
		BodyRig.Joints j = BodyRig.solve(crawlPose(1f), false);
		crawlBody(j);
		crawlingScene(mc, j);
	}

    /**
     * Eases lookBack toward how far the look point lies behind the crawl direction, measured from
     * a point 0.9 ahead of the pelvis on the crawl line.
     */
    private static void turnHeadBack() {
        if (look == null) {
            return;
        }
        Vec3 pel = crawlOrigin.add(crawlDir.scale(crawlDist));
        Vec3 lv = look.subtract(pel.add(crawlDir.scale(0.9)));
        double lh = Math.sqrt(lv.x * lv.x + lv.z * lv.z);
        if (lh > 0.001) {
            // Projections of the horizontal look vector onto crawlDir and crawlSide, divided by
            // its length; with unit crawl vectors these are the cosines of the angles.
            double fwd = (lv.x * crawlDir.x + lv.z * crawlDir.z) / lh;
            double sd = (lv.x * crawlSide.x + lv.z * crawlSide.z) / lh;
            // Maps fwd onto 0..1: fwd 0.35 or more gives 0, fwd -0.75 gives (0.35 + 0.75) / 1.1 =
            // 1. Outside TACKLED, weak fades the turn out as the player weakens.
            float target = (float) Math.clamp((0.35 - fwd) / 1.1, 0, 1)
                    * (kind == Kind.TACKLED ? 1 : 1 - weak);
            // The side only switches when the turn is real and clearly off-centre, which stops the
            // head flipping sides near dead-centre.
            if (target > 0.05f && Math.abs(sd) > 0.15) {
                lookSide = sd > 0 ? 1 : -1;
            }
            lookBack += (target - lookBack) * 0.18f;
        }
    }

    private static void crawlBody(BodyRig.Joints j) {
        if (crawler == null) {
            return;
        }
        // The previous position must be saved before setPos, otherwise render interpolation
        // between ticks would jump.
        crawler.xo = crawler.getX();
        crawler.yo = crawler.getY();
        crawler.zo = crawler.getZ();

        crawler.setPos(j.pelvis.x, j.pelvis.y, j.pelvis.z);
    }

    /**
     * Spawns a silent, physics-free clone at the given point and hands its pose to BodyRig through
     * crawlPose; the id is set before addEntity and attach, both of which rely on it.
     */
    private static void makeCrawler(Minecraft mc, Vec3 at) {
        crawler = CutsceneClone.of(mc);
        crawler.setId(nextId--);
        crawler.setSilent(true);
        crawler.noPhysics = true;
        crawler.setNoGravity(true);
        crawler.snapTo(at.x, at.y, at.z, 0, 0);
        level.addEntity(crawler);
        BodyRig.attach(crawler.getId(), GameOverCutscene::crawlPose);
    }

    /**
     * Stages follow one another through legTick, armTick and leaveTick: approach the feet, grab
     * and snap the right knee, move to the right hand, grab and snap the right elbow, stand over
     * the player, then walk away while the screen fades. Each stage ends in return, so only one
     * runs per tick.
     */
    private static void crawlingScene(Minecraft mc, BodyRig.Joints j) {
        Vec3 eyes = j.eyes;
        Vec3 hips = j.pelvis;
        Vec3 dir = crawlDir;
        Vec3 feet = j.footR.lerp(j.footL, 0.5);
        Vec3 ahead = eyes.add(dir).add(0, -0.45, 0);

        if (legTick < 0) {
            crawlTick(true, 1.0f);
            // The zombie only starts moving after age 15; until then the crawl runs alone.
            Vec3 goal = feet.subtract(dir.scale(0.9));
            if (age >= 15) {
                main.goal = goal;
                main.faceAt = feet;
                main.speed = 0.04;
                main.leanTarget = 10f;
            }
            double zd = main.zombie.position().distanceTo(feet);
            // The player glances back during two fixed windows, and for 12 of every 30 ticks once
            // the zombie is within 1.8 blocks.
            boolean back = (age >= 45 && age < 62) || (age >= 95 && age < 110)
                    || (zd < 1.8 && age % 30 < 12);
            look(back ? main.face(1) : ahead, back ? 0.2f : 0.15f);
            darkTarget = 0.15f;
            // age 170 is a fallback so the grab starts even if the zombie never reaches its goal.
            if ((age > 20 && near(main, goal)) || age >= 170) {
                legTick = age;
                heldFoot = heldFootOld = j.footR;
            }
            return;
        }
        int lt = age - legTick;

        if (!legBroken) {
            main.goal = feet.subtract(dir.scale(0.75));
            main.faceAt = j.footR;
            main.speed = 0.03;
            main.kneelTarget = 1f;
            main.kneelRate = 0.15f;
            main.leanTarget = 32f;
            main.leanRate = 0.2f;
            main.arms(-1f, 0.2f, -1f, 0.2f);
            main.armIn += (0.3f - main.armIn) * 0.2f;
            // Twist ramps from 0 at lt 14 to 1 at lt 32, where the knee snaps; lt 23 gives (23 -
            // 14) / 18 = 0.5, pulling the foot 0.175 sideways and 0.06 up.
            double tw = Math.clamp((lt - 14) / 18.0, 0, 1);
            Vec3 grip = main.hands().add(crawlSide.scale(tw * 0.35)).add(0, tw * 0.12, 0);
            // For the first 6 ticks the foot eases 30% per tick toward the grip instead of jumping
            // into the zombie's hands.
            heldFoot = lt < 6 ? heldFoot.lerp(grip, 0.3) : grip;
            crawlTick(false, 1.3f);
            look(lt < 8 ? main.face(1) : j.footR, 0.2f);
            // Shake floor grows from 0.2 to 1.0 with the twist.
            shake = Math.max(shake, 0.2f + (float) tw * 0.8f);
            if (lt == 6) {
                Vec3 m = main.face(1);
                level.playLocalSound(m.x, m.y, m.z, ATTACK, SoundSource.HOSTILE, 1.2f, 0.8f, false);
                level.playLocalSound(eyes.x, eyes.y, eyes.z, PLAYER_PAIN, SoundSource.PLAYERS, 0.8f, 0.9f, false);
            }
            if (lt == 16) {
                fx(j.footR, STRAIN, 0.9f, 1.0f);
            }
            if (lt == 32) {
                snapBone(j.kneeR, eyes);
                legBroken = true;
                heldFootOld = null;
                heldFoot = null;
            }
            return;
        }
        if (armTick < 0) {
            // Ticks since the knee snapped; lt keeps counting from legTick, so the snap sits at lt
            // 32.
            int since = lt - 32;
            crawlTick(true, 0.8f);
            // Stays kneeling for 14 ticks after the snap, then rises before walking over at tick
            // 18.
            main.kneelTarget = since < 14 ? 1f : 0f;
            main.kneelRate = 0.12f;
            main.leanTarget = 12f;
            main.arms(-0.6f, 0.15f, -0.6f, 0.15f);
            main.armIn *= 0.8f;
            Vec3 goal = j.handR.add(crawlSide.scale(0.85)).add(dir.scale(0.2));
            if (since >= 18) {
                main.goal = goal;
                main.faceAt = j.handR;
                main.speed = 0.045;
            }
            look(since < 20 ? j.footR : main.face(1), 0.15f);
            if (since == 24) {
                Vec3 m = main.face(1);
                level.playLocalSound(m.x, m.y, m.z, SoundEvents.ZOMBIE_AMBIENT, SoundSource.HOSTILE, 1f, 0.75f, false);
            }
            // since > 90 forces the arm grab if the zombie never reaches the hand.
            if ((since >= 24 && near(main, goal)) || since > 90) {
                armTick = age;
                heldHand = heldHandOld = j.handR;
            }
            return;
        }
        int at = age - armTick;

        if (!armBroken) {
            main.faceAt = j.handR;
            main.speed = 0.02;
            main.kneelTarget = 1f;
            main.kneelRate = 0.15f;
            main.leanTarget = 30f;
            main.arms(-1.05f, 0.2f, -1.05f, 0.2f);
            main.armIn += (0.3f - main.armIn) * 0.2f;
            // Ramps from 0 at at 10 to 1 at at 26, two ticks before the elbow snaps at 28. No goal
            // is set here, so the zombie keeps the goal beside the hand.
            double tw = Math.clamp((at - 10) / 16.0, 0, 1);
            Vec3 behind = j.shoulderR.add(dir.scale(-0.3)).add(0, 0.45, 0);
            // Pulls the hand from the zombie's grip toward a point 0.3 behind and 0.45 above the
            // right shoulder.
            Vec3 grip = main.hands().lerp(behind, tw);
            heldHand = at < 5 ? heldHand.lerp(grip, 0.3) : grip;
            look(at < 6 ? main.face(1) : j.handR, 0.2f);
            shake = Math.max(shake, 0.2f + (float) tw * 0.8f);
            if (at == 5) {
                Vec3 m = main.face(1);
                level.playLocalSound(m.x, m.y, m.z, ATTACK, SoundSource.HOSTILE, 1.2f, 0.85f, false);
                level.playLocalSound(eyes.x, eyes.y, eyes.z, PLAYER_PAIN, SoundSource.PLAYERS, 0.9f, 0.85f, false);
            }
            if (at == 12) {
                fx(j.elbowR, STRAIN, 0.9f, 1.1f);
            }
            if (at == 28) {
                snapBone(j.elbowR, eyes);
                armBroken = true;
                heldHandOld = null;
                heldHand = null;
            }
            return;
        }
        if (leaveTick < 0) {
            // Ticks since the elbow snapped; after 22 the zombie turns to leave.
            int since = at - 28;
            main.kneelTarget = 0f;
            main.leanTarget = 15f;
            main.headPitch = 30f;
            main.faceAt = eyes;
            main.arms(-0.4f, 0.15f, -0.4f, 0.15f);
            main.armIn *= 0.8f;
            look(main.face(1), 0.12f);
            crawlTick(false, 0.5f);
            if (since == 8) {
                Vec3 m = main.face(1);
                level.playLocalSound(m.x, m.y, m.z, ATTACK, SoundSource.HOSTILE, 1.3f, 0.7f, false);
            }
            if (since >= 22) {
                leaveTick = age;
                main.armL = main.armR = Float.NaN;
                main.headPitch = 0f;
                // Walks 14 blocks along the away direction from the scene's start position.
                main.goal = new Vec3(sx + awayX * 14, sy, sz + awayZ * 14);
                main.speed = 0.03;
            }
            return;
        }
        int d = age - leaveTick;
        // Progress reaches 1 at 25 ticks before sceneLength; Math.max keeps the divisor at least
        // 1. With sceneLength 380 and leaveTick 200 the divisor is 155, so d 62 gives p 0.4.
        double p = Math.clamp((double) d / Math.max(1, sceneLength - 25 - leaveTick), 0, 1);
        // weak reaches 1 at p about 0.83, which also ends the head turn in turnHeadBack.
        weak = (float) Math.min(1, p * 1.2);
        main.faceAt = main.goal.add(0, 1.5, 0);
        main.leanTarget = 8f;
        if (p < 0.7) {
            crawlTick(false, (float) (0.7 * (1 - p)));
        }
        look(d < 50 ? main.face(1) : ahead.add(0, -0.2, 0), 0.06f);
        darkTarget = 0.3f + (float) p * 0.6f;
        darkRate = 0.04f;
        // Past p 0.75 black ramps linearly to 1 at p 1; between 0.4 and 0.75 a 1-in-40 tick
        // flicker jumps to 0.6; otherwise a faint p * 0.2.
        blackTarget = p > 0.75 ? (float) ((p - 0.75) / 0.25)
                : p > 0.4 && RANDOM.nextInt(40) == 0 ? 0.6f : (float) (p * 0.2);
        blackRate = 0.08f;
        // Blood every 6 ticks at both broken joints.
        if (age % 6 == 0) {
            BlockParticleOption blood = new BlockParticleOption(ParticleTypes.BLOCK, Blocks.REDSTONE_BLOCK.defaultBlockState());
            level.addParticle(blood, j.kneeR.x, j.kneeR.y + 0.1, j.kneeR.z, 0, 0, 0);
            level.addParticle(blood, j.elbowR.x, j.elbowR.y + 0.1, j.elbowR.z, 0, 0, 0);
        }
        // A weak groan at d 20, 60, 100 and so on, stopping past p 0.8.
        if (d % 40 == 20 && p < 0.8) {
            level.playLocalSound(eyes.x, eyes.y, eyes.z, PLAYER_PAIN, SoundSource.PLAYERS, 0.3f, 0.55f, false);
        }
        if (p >= 0.97) {
            knockedOut = true;
        }
    }

    /**
     * Places both reach points on either side of the neck along the horizontal perpendicular (tz,
     * -tx) to the torso direction; full squeeze pulls them from 0.09 to 0.065 apart from the neck
     * and 0.03 lower.
     */
    private static void throatGrip(Vec3 neck, double tx, double tz, float rate, float squeeze) {
        double sideX = tz;
        double sideZ = -tx;
        double in = 0.09 - 0.025 * squeeze;
        main.reachR = new Vec3(neck.x + sideX * in, neck.y + 0.06 - 0.03 * squeeze, neck.z + sideZ * in);
        main.reachL = new Vec3(neck.x - sideX * in, neck.y + 0.06 - 0.03 * squeeze, neck.z - sideZ * in);
        // The first call seeds the previous reach points so interpolation does not start from
        // null.
        if (main.reachROld == null) {
            main.reachROld = main.reachR;
            main.reachLOld = main.reachL;
        }
        main.reach += (1f - main.reach) * rate;
    }

    /**
     * First stage walks the zombie in and punches until a body exists; after that it stands over
     * the head, kneels into a throat grip, and strangles for 150 ticks while the screen greys,
     * fills with static and goes black.
     */
    private static void choked(Minecraft mc) {
        if (bodyId == Integer.MIN_VALUE) {
            main.goal = new Vec3(sx + awayX * 0.9, sy, sz + awayZ * 0.9);
            main.faceAt = new Vec3(sx, sy + 1.6, sz);
            main.speed = 0.07;
            main.leanTarget = 8f;
            look(main.face(1), 0.3f);
            double dx = main.x - sx;
            double dz = main.z - sz;
            boolean close = dx * dx + dz * dz < 1.15 * 1.15;
            // Strikes when close after age 28, or at age 68 regardless.
            if (age >= SHOVE && (close || age >= 68)) {
                main.arms(-1.75f, 0.9f, -1.75f, 0.9f);
                main.leanTarget = 20f;
                main.zombie.swing(InteractionHand.MAIN_HAND, SwingAnimation.DEFAULT, false);
                Vec3 eyes = new Vec3(sx, sy + 1.62, sz);
                fx(eyes, PUNCH, 1.3f, 0.7f);
                level.playLocalSound(eyes.x, eyes.y, eyes.z, HIT_PLAYER, SoundSource.HOSTILE, 1.1f, 0.8f, false);
                level.playLocalSound(eyes.x, eyes.y, eyes.z, SoundEvents.PLAYER_HURT, SoundSource.PLAYERS, 1f, 0.7f, false);
                shake = 2f;
                redPulse = 0.9f;
                kickPitch = -12f;
                fallBody(mc, 0.16);
                blackTarget = 0.7f;
                blackRate = 0.6f;
                blink = 4;
                return;
            }
            // Arms held higher while still approaching than once within 1.15 blocks.
            main.arms(close ? -0.9f : -1.6f, 0.3f, close ? -0.9f : -1.6f, 0.3f);
            return;
        }
        // Body points used here: 0 hips, 1 neck, 3 head, 4 and 5 pulled toward the wrists, 6 and 7
        // feet.
        Vec3 head = point(RigBody.HEAD);
        Vec3 hips = point(RigBody.HIPS);
        Vec3 neck = point(RigBody.NECK);
        // Horizontal head-to-hips direction; if the two are stacked within 0.001 it falls back to
        // the away direction so the divide below stays valid.
        double tx = hips.x - head.x;
        double tz = hips.z - head.z;
        double tl = Math.sqrt(tx * tx + tz * tz);
        if (tl < 0.001) {
            tx = awayX;
            tz = awayZ;
            tl = 1;
        }
        tx /= tl;
        tz /= tl;
        if (blink > 0) {
            blink--;
        }
        // Stands 0.95 past the head along the torso line.
        main.goal = head.add(tx * 0.95, 0, tz * 0.95);
        main.faceAt = head;
        main.speed = 0.05;
        main.headPitch = 30f;

        if (main.arrived && overTick < 0) {
            overTick = age;
        }
        if (chokeStart < 0) {
            blackTarget = blink > 0 ? 0.7f : 0.1f;
            blackRate = 0.4f;
            darkTarget = 0.2f;
            look(main.face(1), 0.1f);
            // over stays -1 until the zombie first arrives, which also keeps it in the standing
            // branch.
            int over = overTick < 0 ? -1 : age - overTick;
            if (over < 22) {
                main.arms(-0.5f, 0.15f, -0.5f, 0.15f);
                main.armIn = 0f;
                main.leanTarget = 18f;
                main.leanRate = 0.15f;
                if (over == 6) {
                    Vec3 m = main.face(1);
                    level.playLocalSound(m.x, m.y, m.z, SoundEvents.ZOMBIE_AMBIENT, SoundSource.HOSTILE, 1f, 0.7f, false);
                }
                // From age 138 the zombie goes on to kneel even before standing over the body for
                // 22 ticks.
                if (age < 138) {
                    return;
                }
            }
            main.kneelTarget = 1f;
            main.kneelRate = 0.06f;
            main.leanTarget = 28f;
            main.leanRate = 0.08f;
            main.arms(-1.43f, 0.08f, -1.43f, 0.08f);
            throatGrip(neck, tx, tz, 0.06f, 0f);
            main.armIn += (0.38f - main.armIn) * 0.08f;
            // Choking starts when mostly kneeling, or at age 169 at the latest.
            if (main.kneel > 0.8f || age > 168) {
                chokeStart = age;
                // Leaves room for the knockout at CHOKE_LEN and the 40-tick static-out after it.
                sceneLength = Math.max(sceneLength, chokeStart + CHOKE_LEN + 40);
                Vec3 m = main.face(1);
                level.playLocalSound(m.x, m.y, m.z, ATTACK, SoundSource.HOSTILE, 1.2f, 0.75f, false);
                level.playLocalSound(head.x, head.y, head.z, PLAYER_PAIN, SoundSource.PLAYERS, 0.8f, 0.6f, false);
                shake = Math.max(shake, 1f);
            }
            return;
        }
        int c = age - chokeStart;
        // p reaches 1 at c 150, the tick of the knockout.
        double p = Math.clamp(c / (double) CHOKE_LEN, 0, 1);
        // Only the positive half of the sine counts, so with period 2π / 0.45, about 14 ticks, the
        // hands squeeze for roughly half of each cycle.
        float squeeze = (float) Math.max(0, Math.sin(age * 0.45));
        // Added to one arm and subtracted from the other so the arms shake against each other.
        float tremble = (float) Math.sin(age * 1.9) * 0.035f;
        main.arms(-1.43f + squeeze * 0.06f + tremble, 0.35f,
                -1.43f + squeeze * 0.06f - tremble, 0.35f);
        throatGrip(neck, tx, tz, 0.3f, squeeze);
        main.armIn += (0.34f + squeeze * 0.08f - main.armIn) * 0.35f;
        main.leanTarget = 30f + squeeze * 4f;
        main.leanRate = 0.3f;
        main.headPitch = 38f + squeeze * 10f;
        main.headJitter = (float) Math.sin(age * 1.3) * 5f;
        if (squeeze > 0.95f) {
            shake = Math.max(shake, 0.5f);
        }
        bodyPull(RigBody.NECK, neck.x, neck.y - 0.02, neck.z, 0.2);
        // The struggle fades as p grows and stops at p about 0.714, near c 107.
        double fight = Math.max(0, 1 - p * 1.4);
        if (fight > 0) {
            // Solves the zombie's current pose to find each wrist, 30% of the way from hand to
            // elbow, and drags the body's points 4 and 5 toward them with jitter.
            BodyRig.Joints z = BodyRig.solve(main.pose(1), false);
            Vec3 wristR = z.handR.lerp(z.elbowR, 0.3);
            Vec3 wristL = z.handL.lerp(z.elbowL, 0.3);
            double j = (RANDOM.nextDouble() - 0.5) * 0.08 * fight;
            bodyPull(RigBody.R_HAND, wristR.x + j, wristR.y + j, wristR.z - j, 0.25 * fight);
            bodyPull(RigBody.L_HAND, wristL.x - j, wristL.y - j, wristL.z + j, 0.25 * fight);
            // On about one tick in six a random foot kicks upward by up to 0.3.
            if (RANDOM.nextInt(6) == 0) {
                int foot = RANDOM.nextBoolean() ? RigBody.R_FOOT : RigBody.L_FOOT;
                Vec3 f = point(foot);
                bodyPull(foot, f.x, f.y + 0.3 * fight, f.z, 0.5);
            }
            kickYaw += (float) ((RANDOM.nextDouble() - 0.5) * 3 * fight);
            kickPitch += (float) ((RANDOM.nextDouble() - 0.5) * 3 * fight);
        }
        look(main.face(1), 0.1f);
        shake = Math.max(shake, 0.25f + (float) fight * 0.3f);
        darkTarget = 0.2f + (float) p * 0.7f;
        darkRate = 0.05f;
        // Adds a 1-in-24 tick flicker only while p is between 0.6 and 0.85.
        blackTarget = (float) (p * 0.2) + (p > 0.6 && p < 0.85 && RANDOM.nextInt(24) == 0 ? 0.4f : 0f);
        blackRate = 0.3f;
        if (p > 0.6) {
            setGrey(true);
        }
        // Static starts at p 0.4 and reaches full at p 1; squaring makes it slow to build, so p
        // 0.7 gives sp 0.5 and a target of about 0.225 plus noise of up to ±0.03.
        double sp = Math.clamp((p - 0.4) / 0.6, 0, 1);
        staticTarget = (float) (sp * sp * 0.9) + (float) (sp * (RANDOM.nextFloat() - 0.5) * 0.12);
        // Groans at c 10, 44 and 78; after that fight has fallen to 0.1 or below.
        if (c % 34 == 10 && fight > 0.1) {
            level.playLocalSound(head.x, head.y, head.z, PLAYER_PAIN, SoundSource.PLAYERS, 0.25f + (float) fight * 0.5f, 0.5f, false);
        }
        if (c % 22 == 0) {
            fx(neck, STRAIN, 0.5f, 1.2f);
        }
        if (c == 70) {
            Vec3 m = main.face(1);
            level.playLocalSound(m.x, m.y, m.z, ATTACK, SoundSource.HOSTILE, 1.1f, 0.7f, false);
        }
        // At c 150 the static sound plays and knockedOut is set; static is cleared ten ticks
        // later.
        if (c == CHOKE_LEN) {
            staticOutTick = age;
            knockedOut = true;
            inHead(TV_STATIC, 0.9f, 1f);
        }
        if (c > 160) {
            // Hold a full blackout once the static has played out
            blackTarget = 1f;
            // Setting black and blackOld as well as the target skips the fade, so the screen is
            // fully black at once.
            blackOld = 1f;
            black = 1f;
            staticLevel = 0f;
            staticTarget = 0f;
        }
    }

    private static void lifted(Minecraft mc) {
        Vec3 eyes = new Vec3(sx + camDX, sy + eyeHeight, sz + camDZ);
        for (Walker w : walkers) {
            if (w == main) {
                continue;
            }
            w.goal = new Vec3(sx, sy, sz);
            w.faceAt = eyes;
            w.leanTarget = 6f;
            double cx = w.x - sx;
            double cz = w.z - sz;
            // 6.25 is 2.5 squared, so any other walker within 2.5 blocks of the death spot stops
            // moving.
            if (cx * cx + cz * cz < 6.25) {
                w.speed = 0;
            }
        }

        if (grabTick < 0) {
            eyeHeight = 1.62 + Math.sin(age * 0.5) * 0.015;
            // Darkness creeps up over time; at age 40 the target is 0.12 + 0.06 = 0.18.
            darkTarget = 0.12f + age * 0.0015f;
            if (age < 60) {
                // For the first 60 ages the gaze swings around the away direction by up to 2.3
                // radians through 2.2 sine cycles, on a 6-block circle 1.3 above the ground.
                double a = Math.atan2(awayZ, awayX)
                        + Math.sin(age / 60.0 * Math.PI * 2.2) * 2.3;
                look(new Vec3(sx + Math.cos(a) * 6.0, sy + 1.3, sz + Math.sin(a) * 6.0), 0.15f);
            } else {
                look(main.face(1f), 0.1f);
            }
            // The main walker only starts to approach from age 30, with its arms raised.
            if (age >= 30) {
                main.goal = new Vec3(sx, sy, sz);
                main.faceAt = eyes;
                main.speed = 0.042;
                main.arms(-1.6f, 0.1f, -1.6f, 0.1f);
            }
            double gx = main.x - sx;
            double gz = main.z - sz;
            // wait until the zombie is close enough to grab, or give up waiting
            if (gx * gx + gz * gz > 0.85 * 0.85 && age < 125) {
                return;
            }

            // This is reached at 0.85 blocks (0.7225 is 0.85 squared) or at age 125, whichever
            // comes first; grabTick is then non-negative, so this block never runs again.
            grabTick = age;
            hanger = CutsceneClone.of(mc);
            // nextId counts down, so each clone gets a new negative id.
            hanger.setId(nextId--);
            hanger.setSilent(true);
            // With no physics and no gravity, the clone stays exactly where placeHanger puts it.
            hanger.noPhysics = true;
            hanger.setNoGravity(true);
            hanger.snapTo(sx, sy, sz, 0f, 0f);
            level.addEntity(hanger);
            // The pose callback is keyed by the clone's id; removeHanger detaches it with the same
            // id.
            BodyRig.attach(hanger.getId(), GameOverCutscene::hangPose);
            hangKick = 0.5f;
            hangLimp = hangLimpOld = 0f;
            main.speed = 0;
            main.goal = new Vec3(main.x, main.y, main.z);

            shake = Math.max(shake, 1.2f);
            redPulse = 0.6f;
            Vec3 f = main.face(1f);
            level.playLocalSound(f.x, f.y, f.z, ATTACK, SoundSource.HOSTILE,
                    1.3f, 0.8f, false);
            level.playLocalSound(eyes.x, eyes.y, eyes.z, PLAYER_PAIN,
                    SoundSource.PLAYERS, 0.8f, 0.75f, false);
        }

        // Ticks since the grab; t is 0 on the grab call itself.
        int t = age - grabTick;
        Vec3 f = main.face(1f);
        double ex = main.x - sx;
        double ez = main.z - sz;
        // The floor of 0.001 avoids dividing by zero, so (ux, uz) is the unit direction from the
        // death spot to the main walker.
        double elen = Math.max(0.001, Math.sqrt(ex * ex + ez * ez));
        double ux = ex / elen, uz = ez / elen;
        double u, v;

        // SLAMMED shares the approach and the grab, then follows its own timeline.
        if (kind == Kind.SLAMMED) {
            slam(t, eyes, f, ux, uz, elen);
            return;
        }

        if (t < RIP) {
            // Smoothstep over 50 ticks: at t = 25, u = 0.5, so the eye lifts by 0.3; from t = 50
            // the lift is the full 0.6 and the camera sits 0.3 toward the zombie.
            u = Math.clamp(t / (double) LIFT, 0, 1);
            u = u * u * (3 - 2 * u);
            eyeHeight = 1.62 + u * 0.6 + Math.sin(age * 0.9) * 0.012;
            camDX = ux * u * 0.3;
            camDZ = uz * u * 0.3;
            main.arms(-1.75f - (float) u * 0.75f, 0.15f, -1.75f - (float) u * 0.75f, 0.15f);
            main.leanTarget = (float) (-8 * u);
            main.headPitch = (float) (-25 * u);
            look(f.add(0, -0.05, 0), 0.25f);
            shake = Math.max(shake, 0.35f + (float) u * 0.3f);
            // Every ninth age adds a random kick of up to ±2 in pitch and yaw.
            if (age % 9 == 0) {
                kickPitch += (float) ((RANDOM.nextDouble() - 0.5) * 4);
                kickYaw += (float) ((RANDOM.nextDouble() - 0.5) * 4);
            }
            if (t == 18 || t == 44) {
                level.playLocalSound(eyes.x, eyes.y, eyes.z, PLAYER_PAIN,
                        SoundSource.PLAYERS, 0.7f, 0.6f, false);
            }

            darkTarget = 0.25f + (float) u * 0.15f;
        }

        // Struggle phase: v runs linearly from 0 to 1 over 44 ticks and roll grows with v squared,
        // so at t = 74, v = 0.5 and rollTarget is 18.75.
        if (t >= TWIST && t < RIP) {
            v = (t - TWIST) / 44.0;
            rollTarget = (float) (75 * v * v);
            darkTarget = 0.40f + (float) v * 0.35f;
            redPulse = Math.max(redPulse, (float) v * 0.4f);
            shake = Math.max(shake, 0.5f + (float) v * 1.2f);
            eyeHeight += v * 0.12;
            // The strain sound plays at t = 52, 64, 76 and 88, louder and lower as v grows.
            if ((t - TWIST) % 12 == 0) {
                fx(eyes.add(0, -0.3, 0), STRAIN, 0.9f + (float) v * 0.6f, 1.0f - (float) v * 0.3f);
            }
            if (t == 76) {
                level.playLocalSound(eyes.x, eyes.y, eyes.z, PLAYER_PAIN,
                        SoundSource.PLAYERS, 0.9f, 0.5f, false);
            }
        }
        // Only at t = 96 does the neck break: sounds and blood, a large roll and shake, and
        // knockedOut, which makes placeHanger lower the kick.
        if (t == RIP) {

            Vec3 neck = eyes.add(0, -0.35, 0);
            fx(neck, BONE_SNAP, 1.6f, 0.75f);
            fx(neck, FLESH_TEAR, 1.5f, 0.8f);
            fx(neck, BLOOD_GUSH, 1.3f, 0.9f);
            fx(neck, PUNCH, 1.2f, 0.5f);
            level.playLocalSound(f.x, f.y, f.z, ATTACK, SoundSource.HOSTILE, 1.3f, 0.7f, false);
            for (int i = 0; i < 4; i++) {
                // Four gush calls, all pointing straight up.
                gush(neck, new Vec3(0, 1, 0), 6);
            }
            rollTarget = 160;
            roll += 40;
            shake = 3.0f;
            redPulse = 1f;
            blackoutTick = age;
            knockedOut = true;
        }
        // After the break the eye keeps rising by 0.04 per call, and from t = 109 the screen is
        // forced black.
        if (t > RIP) {
            eyeHeight += 0.04;
            if (t > 108) {
                blackTarget = 1f;
                blackOld = 1f;
                black = 1f;
            }
        }
    }

    /** Keeps the clone just in front of the camera, turned toward the zombie, and eases its kicking and going limp. */
    private static void placeHanger() {
        double cx = sx + camDX;
        double cy = sy + eyeHeight;
        double cz = sz + camDZ;
        double hx = main.x - cx;
        double hz = main.z - cz;
        double hlen = Math.max(0.001, Math.sqrt(hx * hx + hz * hz));
        // Yaw in degrees from atan2(-dx, dz); a zombie due +z of the camera gives yaw 0.
        float yaw = (float) Math.toDegrees(Math.atan2(-hx, hz));
        // The previous position is stored before setPos, so rendering can interpolate between the
        // two placements.
        hanger.xo = hanger.getX();
        hanger.yo = hanger.getY();
        hanger.zo = hanger.getZ();
        // Feet sit 1.62 below the camera, and the body sits 0.08 behind it, away from the zombie.
        hanger.setPos(cx - hx / hlen * 0.08, cy - 1.62, cz - hz / hlen * 0.08);
        hanger.yBodyRotO = hanger.yBodyRot;
        hanger.yBodyRot = yaw;
        hanger.setYRot(yaw);
        hanger.setYHeadRot(yaw);
        hangLimpOld = hangLimp;
        if (kind == Kind.LIFTED && grabTick >= 0) {
            int t = age - grabTick;
            // The limp target goes from 0 at t = 60 to 1 at t = 96, and hangLimp closes 15% of the
            // gap on each call.
            float want = (float) Math.clamp((t - TWIST - 8) / 36.0, 0, 1);
            hangLimp += (want - hangLimp) * 0.15f;
        }

        // Kicking eases toward 0.5 while conscious and 0.08 once knocked out, scaled down by
        // limpness; for example, limp 0.5 while conscious gives a target of 0.25.
        float targetKick = knockedOut ? 0.08f : 0.5f;
        hangKick += ((targetKick * (1f - hangLimp)) - hangKick) * 0.2f;
    }

    private static BodyRig.Pose hangPose(float pt) {
        BodyRig.Pose p = new BodyRig.Pose();

        Vec3 eyes = new Vec3(sx + Mth.lerp(pt, camDXOld, camDX),
                sy + Mth.lerp(pt, eyeHeightOld, eyeHeight),
                sz + Mth.lerp(pt, camDZOld, camDZ));
        // Without a main walker, the clone faces the away direction.
        Vec3 to = main == null ? eyes.add(awayX, 0, awayZ) : main.face(pt);
        Vec3 fwd = new Vec3(to.x - eyes.x, 0, to.z - eyes.z);
        // A near-zero horizontal vector would normalize badly, so the away direction is used
        // instead.
        fwd = fwd.lengthSqr() < 1.0e-6 ? new Vec3(awayX, 0, awayZ) : fwd.normalize();
        p.up = new Vec3(0, 1, 0);
        p.front = fwd;
        Vec3 shoulder = eyes.subtract(0, 0.27, 0).subtract(fwd.scale(0.08));
        p.pelvis = shoulder.subtract(0, 0.75, 0);
        p.headPitch = -0.35f;
        // The head is drawn only in debugView.
        p.hideHead = !debugView;
        Vec3 right = p.right();
        float t = age + pt;
        float limp = Mth.lerp(pt, hangLimpOld, hangLimp);

        // The grip point drops by up to 0.22 as limp reaches 0.5, then stays there.
        Vec3 grip = shoulder.add(fwd.scale(0.3)).add(0, -0.05 - 0.22 * Math.min(1.0, limp * 2f), 0);
        double sway = Math.sin(t * 1.1) * 0.04 * hangKick;
        Vec3 gripR = grip.add(right.scale(0.12 + sway)).add(0, Math.sin(t * 0.9) * 0.05 * hangKick, 0);
        Vec3 gripL = grip.subtract(right.scale(0.12 - sway)).add(0, Math.cos(t * 0.9) * 0.05 * hangKick, 0);
        // Maps limp 0.45..1 onto a smoothstep; limp 0.725 gives 0.5 before easing and g = 0.5
        // after it.
        double g = Math.clamp((limp - 0.45) / 0.55, 0, 1);
        g = g * g * (3 - 2 * g);

        Vec3 limpR = shoulder.add(right.scale(0.42)).subtract(0, 0.72, 0).add(fwd.scale(0.04));
        Vec3 limpL = shoulder.subtract(right.scale(0.42)).subtract(0, 0.72, 0).add(fwd.scale(0.04));
        // The arm wobble is zero at both ends of the blend and largest in between.
        double wobble = Math.sin(t * 0.5) * 0.06 * g * (1 - g * 0.5);
        p.handR = gripR.lerp(limpR, g).add(fwd.scale(wobble));
        p.handL = gripL.lerp(limpL, g).add(fwd.scale(-wobble));
        // Elbow hints move from out-and-down toward pointing backward as the arms go limp.
        p.elbowR = right.add(new Vec3(0, -1, 0)).lerp(fwd.scale(-1), g);
        p.elbowL = right.scale(-1).add(new Vec3(0, -1, 0)).lerp(fwd.scale(-1), g);

        // The two legs are half a cycle apart; pull keeps only the positive half of the sine, so
        // with hangKick 0.5 a foot rises up to 0.35 and reaches forward up to 0.30.
        for (int f = 0; f < 2; f++) {
            double pull = Math.max(0, Math.sin(t * 0.45 + f * Math.PI)) * hangKick * 2.0;
            Vec3 h = p.pelvis.add(right.scale(f == 0 ? 0.125 : -0.125));
            Vec3 foot = h.subtract(0, 0.74 - 0.35 * pull, 0).add(fwd.scale(0.30 * pull));
            if (f == 0) {
                p.footR = foot;
            } else {
                p.footL = foot;
            }
        }
        return p;
    }

    /**
     * A null level skips removing the entity but still detaches the pose and clears the field.
     */
    private static void removeHanger() {
        if (hanger != null) {
            BodyRig.detach(hanger.getId());
        }
        if (hanger != null && level != null) {
            level.removeEntity(hanger.getId(), Entity.RemovalReason.DISCARDED);
        }
        hanger = null;
    }

    /**
     * bx, bz is the unit direction from the death spot to the zombie, and gap is the distance
     * between them.
     */
    private static void slam(int t, Vec3 eyes, Vec3 f, double bx, double bz, double gap) {
        double u, v;
        // Lift phase: u eases over 40 ticks, then v eases over ticks 40 to 62.
        if (t < SLAM) {
            u = Math.clamp(t / (double) OVERHEAD, 0, 1);
            u = u * u * (3 - 2 * u);
            v = Math.clamp((t - OVERHEAD) / 22.0, 0, 1);
            v = v * v * (3 - 2 * v);
            eyeHeight = 1.62 + u * 0.45 + v * 0.15 + Math.sin(age * 0.9) * 0.012;

            // The camera moves toward the zombie until it is 0.75 away; a gap of 1.0 gives a push
            // of 0.25 × u.
            double push = Math.max(0, gap - 0.75) * u;
            if (push < 0) {
                push = 0;
            }
            camDX = bx * push;
            camDZ = bz * push;
            float arms = -1.75f - (float) u * 0.45f - (float) v * 0.15f;
            main.arms(arms, 0.15f, arms, 0.15f);
            main.leanTarget = (float) (-4 * u - 6 * v);
            main.headPitch = (float) (-20 * u - 10 * v);
            look(f.add(0, -0.1, 0), 0.25f);
            rollTarget = (float) Math.sin(age * 0.15) * 4f * (float) v;
            darkTarget = 0.25f + (float) (u * 0.10 + v * 0.15);
            shake = Math.max(shake, 0.35f + (float) (u * 0.3 + v * 0.5));
            if (age % 9 == 0) {
                kickPitch += (float) ((RANDOM.nextDouble() - 0.5) * 4);
                kickYaw += (float) ((RANDOM.nextDouble() - 0.5) * 4);
            }
            if (t == 18) {
                level.playLocalSound(eyes.x, eyes.y, eyes.z, PLAYER_PAIN,
                        SoundSource.PLAYERS, 0.7f, 0.6f, false);
            }

            if (t == 44) {
                level.playLocalSound(f.x, f.y, f.z, ATTACK, SoundSource.HOSTILE,
                        1.4f, 0.65f, false);
                level.playLocalSound(f.x, f.y, f.z, SPRINT, SoundSource.HOSTILE,
                        0.9f, 0.7f, false);
            }
            if (t >= HOLD) {
                shake = Math.max(shake, 1.1f);
            }
        } else {

            // The landing point lies 2.45 from the zombie along the line back toward the death
            // spot, and the new death spot lies 0.85 from it.
            double zx = main.x - bx * 2.45;
            double zz = main.z - bz * 2.45;
            double zy = ground(zx, sy + 1.0, zz);
            double slx = main.x - bx * 0.85;
            double slz = main.z - bz * 0.85;
            // The 7-tick throw uses c = progress squared, so it speeds up; the arc adds up to 0.35
            // of height halfway through.
            if (t < SLAM_HIT) {

                double c = (t - SLAM) / 7.0;
                c = c * c;
                double s0 = Math.max(0, gap - 0.75);
                double ax = bx * s0, az = bz * s0;
                double lx = zx - sx, lz = zz - sz;
                camDX = Mth.lerp(c, ax, lx);
                camDZ = Mth.lerp(c, az, lz);
                // 2.22 matches the eye height at the end of the lift: 1.62 + 0.45 + 0.15.
                double h0 = 2.22;
                eyeHeight = Mth.lerp(c, h0, zy - sy + 0.18) + Math.sin(c * Math.PI) * 0.35;
                main.arms(-0.7f, 0.6f, -0.7f, 0.6f);
                main.leanTarget = 45f;
                main.leanRate = 0.6f;
                main.headPitch = 40f;
                look(new Vec3(zx - bx * 1.5, zy - 0.3, zz - bz * 1.5), 0.5f);
                rollTarget = -25f;
                shake = Math.max(shake, 1.5f);
                if (t == SLAM) {
                    level.playLocalSound(f.x, f.y, f.z, ATTACK, SoundSource.HOSTILE,
                            1.4f, 0.6f, false);
                }
            } else {
                if (t == SLAM_HIT) {

                    // Impact, on t = 77 only: sounds, 25 redstone-block particles, two screen
                    // splats and knockedOut.
                    Vec3 hit = new Vec3(zx, zy + 0.2, zz);
                    fx(hit, BODY_FALL, 1.8f, 0.6f);
                    fx(hit, PUNCH, 1.6f, 0.45f);
                    fx(hit, BONE_SNAP, 1.5f, 0.7f);
                    fx(hit, SPLAT, 1.2f, 0.7f);
                    level.playLocalSound(hit.x, hit.y, hit.z, HIT_PLAYER,
                            SoundSource.HOSTILE, 1.3f, 0.6f, false);
                    BlockParticleOption chunks = new BlockParticleOption(
                            ParticleTypes.BLOCK, Blocks.REDSTONE_BLOCK.defaultBlockState());
                    for (int i = 0; i < 25; i++) {
                        level.addParticle(chunks,
                                hit.x + (RANDOM.nextDouble() - 0.5) * 0.6,
                                hit.y,
                                hit.z + (RANDOM.nextDouble() - 0.5) * 0.6,
                                (RANDOM.nextDouble() - 0.5) * 0.4,
                                0.15 + RANDOM.nextDouble() * 0.25,
                                (RANDOM.nextDouble() - 0.5) * 0.4);
                    }
                    BloodFx.screenSplat();
                    BloodFx.screenSplat();

                    kickPitch = 18f;
                    roll -= 25f;
                    shake = 4.0f;
                    redPulse = 1f;
                    white = Math.max(white, 0.6f);
                    blackoutTick = age;
                    knockedOut = true;

                    // The clone is discarded at impact, and the body is then laid down at the new
                    // spot.
                    removeHanger();
                    double ax = main.x - zx;
                    double az = main.z - zz;
                    double alen = Math.sqrt(ax * ax + az * az);
                    // The away direction is kept unchanged when the landing point coincides with
                    // the zombie.
                    if (alen > 0.001) {
                        awayX = ax / alen;
                        awayZ = az / alen;
                    }

                    sx = slx;
                    sy = ground(slx, sy + 1.0, slz);
                    sz = slz;
                    // The old offsets are zeroed too, so the camera jumps to the new death spot
                    // instead of interpolating across.
                    camDXOld = camDZOld = camDX = camDZ = 0;
                    fallBody(Minecraft.getInstance(), 0);
                    body.layDown();

                    // All three roll values are zeroed together so the view does not roll back
                    // from the throw angle.
                    rollTarget = rollOld = roll = 0f;
                    look(main.face(1f), 0f);
                    main.arms(-0.35f, 0.3f, -0.35f, 0.3f);
                    main.leanTarget = 25f;
                    main.leanRate = 0.3f;
                    main.headPitch = 45f;
                }
                // From t = 90 the screen is forced fully black.
                if (t > 89) {
                    blackTarget = 1f;
                    blackOld = 1f;
                    black = 1f;
                }
            }
        }
    }

    /**
     * Before age 74 the viewer glances around while the zombie stands still. The zombie then
     * sprints in and punches, the body flies back for nine ticks and lands, and the zombie walks
     * over, kneels, winds up for 18 ticks and strikes at w == 20, knocking the viewer out.
     */
    private static void ambushed(Minecraft mc) {
        // Built from last tick's eyeHeight, before the bob below updates it.
        Vec3 eyes = new Vec3(sx, sy + eyeHeight, sz);
        if (hitTick < 0) {
            // A small bob of ±0.02 around a standing eye height of 1.62.
            eyeHeight = 1.62 + Math.sin(age * 0.55) * 0.02;
            if (age < SPOT) {
                // Pick a new glance target on the first tick and then every 11 ticks.
                if (glance == null || age % 11 == 0) {
                    double away = Math.atan2(awayZ, awayX);
                    // The offset from the away angle is 0.35π to 1.65π to either side, so the
                    // glance never comes within 0.35π (about 63°) of the away direction.
                    double a = away + Math.PI * (0.35 + RANDOM.nextDouble() * 1.3)
                            * (RANDOM.nextBoolean() ? 1 : -1);
                    glance = new Vec3(sx + Math.cos(a) * 6.0, sy + 1.2 + RANDOM.nextDouble() * 0.8,
                            sz + Math.sin(a) * 6.0);
                }
                look(glance, 0.38f);
                rollTarget = (float) Math.sin(age * 0.2) * 3.0f;
                darkTarget = 0.12f;
                main.faceAt = new Vec3(sx, sy + 1.0, sz);
                // The zombie's goal is its own position, so it stands still while facing the
                // viewer.
                main.goal   = new Vec3(main.x, main.y, main.z);
                return;
            }
            if (age == SPOT) {
                level.playLocalSound(sx, sy + 1.0, sz, SPRINT, SoundSource.HOSTILE, 1.0f, 1.0f, false);
                shake = Math.max(shake, 0.8f);
            }
            main.goal   = new Vec3(sx, sy, sz);
            main.faceAt = new Vec3(sx, sy + 1.0, sz);
            main.speed  = 0.62;
            main.leanTarget = 6.0f;
            look(main.face(1.0f), 0.45f);
            rollTarget = 0.0f;
            // Repeat the sprint sound every 12 ticks after the first: ages 86, 98, 110 and so on.
            if (age > SPOT && (age - SPOT) % 12 == 0) {
                level.playLocalSound(sx, sy + 1.0, sz, SPRINT, SoundSource.HOSTILE, 1.0f, 1.1f, false);
            }
            double dx = main.x - sx;
            double dz = main.z - sz;
            // The hit lands once the horizontal distance is at most 1.3 (1.69 squared), or at age
            // 119 at the latest.
            if (dx * dx + dz * dz > 1.3 * 1.3 && age < SPOT + 45) return;
            hitTick = age;
            main.speed = 0;
            main.arrived = false;
            main.leanTarget = 10.0f;
            main.zombie.swing(InteractionHand.MAIN_HAND, SwingAnimation.DEFAULT, false);
            punchImpact(true, eyes, main.face(1.0f), 1.4f);
            fx(eyes, PUNCH, 1.6f, 0.8f);
            white = Math.max(white, 0.6f);
            rollTarget = 25.0f;
            fallBody(mc, 0.0);
            // The room reported along the fly-back direction, less 2, clamped to 0..4; for
            // example, a room of 5 gives 3.
            flyDist = Math.clamp(flyRoom(-awayX, -awayZ) - 2, 0, 4);
            return;
        }
        int t = age - hitTick;
        if (t < 9) {
            // The steps decay by 0.75 per tick. The nine factors 0.75^0..0.75^8 sum to about 3.70,
            // so dividing by 3.7 makes the whole flight cover about flyDist.
            double step = flyDist * Math.pow(0.75, t) / 3.7;
            // Stop the fly-back as soon as the head or hips would pass into a solid block.
            if (!blocked(point(RigBody.HEAD), -awayX * step, -awayZ * step)
                    && !blocked(point(RigBody.HIPS), -awayX * step, -awayZ * step)) {
                // A lift of 0.14 on ticks 0 to 2 gives the fall a short upward arc.
                bodyShift(-awayX * step, t < 3 ? 0.14 : 0.0, -awayZ * step);
            } else {
                // Setting flyDist to zero makes every remaining step zero, so the body stays where
                // it was stopped.
                flyDist = 0.0;
            }
        }
        if (t == 9) {
            fx(point(RigBody.HIPS), BODY_FALL, 1.2f, 0.9f);
            shake = Math.max(shake, 1.5f);
            rollTarget = 0.0f;
        }
        Vec3 head = point(RigBody.HEAD), hips = point(RigBody.HIPS);

        // After the final blow, fade fully to black fast and freeze the zombie in its reaching
        // pose.
        if (knockedOut) {
            blackTarget = 1.0f;
            blackRate = 0.6f;
            main.arms(HOVER, 0.15f, HOVER, 0.15f);
            main.leanTarget = 25.0f;
            return;
        }

        // The screen blacks out heavily for t 10 to 19 just after landing, then eases back to
        // 0.25.
        blackTarget = (t > 9 && t < 20) ? 0.8f : 0.25f;
        blackRate = 0.4f;
        darkTarget = 0.4f;
        lookAt(main.face(1.0f), 0.1f);

        if (t < 14) return;

        // The goal is one block from the head toward the hips, over the chest. If head and hips
        // are closer than 1e-3 apart, the away direction replaces the zero-length vector to avoid
        // dividing by zero.
        double tx = hips.x - head.x, tz = hips.z - head.z;
        double tl = Math.sqrt(tx * tx + tz * tz);
        if (tl < 1.0e-3) {
            tx = awayX;
            tz = awayZ;
            tl = 1.0;
        }
        main.goal   = head.add(tx / tl, 0.0, tz / tl);
        main.faceAt = head;
        main.speed  = 0.35;
        main.headPitch = 35.0f;
        // The kneel waits for arrival, but is forced 45 ticks before sceneLength (age 155 when the
        // length is 200).
        if (!main.arrived && age < sceneLength - 45) return;

        main.kneelTarget = 1.0f;
        // windStart of 0 marks the first kneeling tick, so the attack growl plays once.
        if (windStart == 0) {
            windStart = age;
            Vec3 m = main.face(1.0f);
            level.playLocalSound(m.x, m.y, m.z, ATTACK, SoundSource.HOSTILE, 1.2f, 0.8f, false);
        }
        int w = age - windStart;
        // An 18-tick trembling wind-up; darkness grows from 0.4 to 0.655 by w = 17.
        if (w < 18) {
            main.arms(RAISED + (float) Math.sin(age * 1.7) * 0.06f, 0.30f, HOVER, 0.20f);
            main.leanTarget = 18.0f;
            main.leanRate   = 0.30f;
            darkTarget = 0.4f + w * 0.015f;
            return;
        }

        main.arms(DOWN, 0.9f, HOVER, 0.2f);
        main.leanTarget = 42.0f;
        main.leanRate   = 0.7f;
        // The blow lands two ticks into the downswing.
        if (w == 20) {
            punchImpact(true, head, main.face(1.0f), 1.8f);
            bodyPull(RigBody.HEAD, head.x, head.y - 0.08, head.z, 0.7);
            knockedOut = true;
            blackRate  = 0.8f;
            blackTarget = 1.0f;
            inHead(TINNITUS, 0.50f, 0.9f);
        }

    }

    /**
     * The zombie approaches and swings at 34, and at 40 a blow knocks the viewer flat. The screen
     * blacks out from 46, and after 54 the zombie grips the feet. From 92 to 189 it drags the
     * body. At 190 it drops the body, circles to the head, kneels and bites until the fade to
     * black after 270.
     */
    private static void dragged(Minecraft mc) {
        if (age < IMPACT) {
            main.goal   = new Vec3(sx + awayX * 0.9, sy, sz + awayZ * 0.9);
            main.faceAt = new Vec3(sx, sy + 1.6, sz);
            main.leanTarget = 5.0f;
            look(main.face(1.0f), 0.25f);
            if (age == SWING) {
                main.zombie.swing(InteractionHand.MAIN_HAND, SwingAnimation.DEFAULT, false);
                main.leanTarget = 20.0f;
            }
            return;
        }
        if (age == IMPACT) {
            shake = 2.5f;
            redPulse = 1.0f;
            rollTarget = 55.0f;
            // Rate 0 snaps the camera to a point 3 blocks sideways (perpendicular to away) and 3.5
            // up, so the knock-down cuts without blending.
            look(new Vec3(sx - awayZ * 3.0, sy + 3.5, sz + awayX * 3.0), 0.0f);
            level.playLocalSound(sx, sy + 1.6, sz, HIT_PLAYER, SoundSource.HOSTILE, 1.2f, 0.7f, false);
            level.playLocalSound(sx, sy + 1.6, sz, SoundEvents.PLAYER_ATTACK_STRONG, SoundSource.HOSTILE, 1.2f, 0.6f, false);
            fx(new Vec3(sx, sy + 1.6, sz), PUNCH, 1.5f, 0.8f);
            inHead(TINNITUS, 0.55f, 1.0f);
            BloodFx.screenSplat();
            BloodFx.screenSplat();
            fallBody(mc, 0.1);
        }
        // The midpoint of ragdoll points 6 and 7.
        Vec3 feet = point(RigBody.R_FOOT).lerp(point(RigBody.L_FOOT), 0.5);

        if (age < WAKE) {
            if (age == 46) {
                blackTarget = 1.0f;
                blackRate   = 0.45f;
            }
            if (age > 54) {
                // From age 55 the zombie stands 0.6 beyond the feet on the away side and grips
                // them.
                main.goal   = feet.add(awayX * 0.6, 0.0, awayZ * 0.6);
                main.faceAt = feet;
                main.speed  = 0.30;
                holdFeet();
            }
            return;
        }

        rollTarget = 8.0f;
        darkTarget = 0.55f;
        int t = age - WAKE;
        blackRate  = 0.07f;

        if (age < DROP) {
            // The screen is 0.35 dark for the first 10 drag ticks, near black (0.92) for t 35..51
            // and 79..93 (ages 127..143 and 171..185), and 0.30 otherwise.
            blackTarget = t < 10 ? 0.35f
                    : (t > 34 && t < 52) || (t > 78 && t < 94) ? 0.92f : 0.30f;
            // A goal one block ahead along the away direction keeps the walker moving on every
            // tick.
            main.goal   = new Vec3(main.x + awayX, main.y, main.z + awayZ);
            main.faceAt = feet;
            double heave = Math.max(0.0, Math.sin(age * 0.32));
            // Negative halves of the sine are clamped to 0, so speed pulses between 0.012 and
            // 0.082. The ramp scales it from 30% at t = 0 to full strength at t = 14.
            main.speed = (0.012 + 0.070 * heave) * Math.min(1.0, t / 20.0 + 0.3);
            if (heave > 0.97 && age % 2 == 0) shake = Math.max(shake, 0.5f);
            // Let the head loll from side to side while the body is dragged.
            Vec3 hd = point(RigBody.HEAD);
            double loll = Math.sin(age * 0.16) * 0.25;
            bodyPull(RigBody.HEAD, hd.x - awayZ * loll, hd.y, hd.z + awayX * loll, 0.3);
            main.kneelTarget = 0.0f;
            holdFeet();
            // Moves the ragdoll by the walker's own horizontal movement since its last position,
            // so the body follows the hands.
            bodyShift(main.x - main.lastX, 0.0, main.z - main.lastZ);
            // Drag scrape every 22 ticks: t = 0, 22, 44 and so on.
            if (t % 22 == 0) {
                fx(point(RigBody.HIPS), DRAG, 1.0f, 1.0f);
            }
            // A blood particle under the hips every third tick leaves a trail.
            if (age % 3 == 0) {
                Vec3 hips = point(RigBody.HIPS);
                BlockParticleOption blood = new BlockParticleOption(ParticleTypes.BLOCK, Blocks.REDSTONE_BLOCK.defaultBlockState());
                level.addParticle(blood, hips.x, hips.y - 0.1, hips.z, 0, 0, 0);
            }
            Vec3 head = point(RigBody.HEAD);
            // (rx, rz) is the away direction turned 90°. Points 4 and 5 are pulled 0.35 to each
            // side of the head and 0.5 behind it.
            double rx = -awayZ, rz = awayX;
            bodyPull(RigBody.R_HAND, head.x + rx * 0.35 - awayX * 0.5, head.y - 0.05, head.z + rz * 0.35 - awayZ * 0.5, 0.15);
            bodyPull(RigBody.L_HAND, head.x - rx * 0.35 - awayX * 0.5, head.y - 0.05, head.z - rz * 0.35 - awayZ * 0.5, 0.15);
            // The camera aims 40% of the way from just above the feet to the zombie's face.
            look(feet.add(0.0, 0.2, 0.0).lerp(main.face(1.0f), 0.4), 0.12f);
        } else {
            Vec3 head = point(RigBody.HEAD);
            if (age == DROP) {
                fx(feet, BODY_FALL, 0.7f, 1.3f);
                // Clearing arrived makes the walker report a fresh arrival for the new goals.
                main.arrived = false;
            }
            // Reach shrinks by 30% per tick, so the grip releases over a few ticks.
            main.reach *= 0.7f;
            main.arms(-1.45f, 0.15f, -1.45f, 0.15f);
            int d = age - DROP;
            if (d < 14) {
                main.speed = 0;
                main.faceAt = head;
                main.leanTarget = 15.0f;
            } else {
                // Walk around to the side of the head nearest the zombie, then kneel and bite.
                Vec3 hips = point(RigBody.HIPS);
                // The head-to-hips axis; its perpendicular (sxd, szd) is flipped toward whichever
                // side the zombie is on. Then beside lies 0.75 out from the head and 0.1 back
                // toward the hips.
                double ux = head.x - hips.x, uz = head.z - hips.z;
                double ul = Math.max(1.0e-3, Math.sqrt(ux * ux + uz * uz));
                double sxd = -uz / ul, szd = ux / ul;
                if ((main.x - head.x) * sxd + (main.z - head.z) * szd < 0) {
                    sxd = -sxd;
                    szd = -szd;
                }
                Vec3 beside = head.add(sxd * 0.75 - ux / ul * 0.1, 0.0, szd * 0.75 - uz / ul * 0.1);
                double besideDist = Math.sqrt((main.x - beside.x) * (main.x - beside.x)
                        + (main.z - beside.z) * (main.z - beside.z));
                // Farther than 1.2 from beside, the zombie first heads for a point beside the
                // hips, which routes it along the body rather than across it.
                main.goal   = besideDist > 1.2 ? hips.add(sxd * 0.85, 0.0, szd * 0.85) : beside;
                main.faceAt = besideDist > 1.2 ? main.goal : head;
                main.speed  = 0.07;
                // The bite starts when the zombie is within 0.30 of beside, or at age 251 whatever
                // its position.
                if (dragBiteFrom < 0 && (besideDist < 0.30 || age > 250)) {
                    dragBiteFrom = age;
                }
                if (dragBiteFrom >= 0) {
                    main.goal   = head.add(sxd * 0.5, 0.0, szd * 0.5);
                    main.faceAt = head;
                    main.speed  = 0.05;
                    main.kneelTarget = 1.0f;
                    main.kneelRate   = 0.18f;
                    int since = age - dragBiteFrom;
                    // The zombie counts as down only when the kneel passes 0.75 and at least 10
                    // ticks have passed, so the lean-in always plays.
                    boolean down = main.kneel > 0.75f && since >= 10;
                    if (!down) {
                        // The lean-in ramps from 0 to 1 over 12 ticks.
                        float in = Math.clamp(since / 12.0f, 0.0f, 1.0f);
                        main.leanTarget = 15.0f + 30.0f * in;
                        main.leanRate   = 0.15f;
                        main.headPitch  = 10.0f + 20.0f * in;
                        main.headJitter = (float) Math.sin(age * 0.9) * 10.0f * in;
                    } else {
                        if (dragBiteAt < 0) {
                            dragBiteAt = age;
                        }
                        // An 8-tick bite cycle: deep lean on c 0–3, with the tear at c == 3, then
                        // a lighter lean on c 4–7, with the limbs twitching at c == 4.
                        int c = (age - dragBiteAt) % 8;
                        main.leanTarget = c < 4 ? 88.0f : 72.0f;
                        main.leanRate   = 0.50f;
                        main.headPitch  = c < 4 ? 60.0f : 35.0f;
                        main.headJitter = (float) Math.sin(age * 2.3) * (c < 4 ? 28 : 12);
                        main.arms(-1.25f, 0.2f, -1.25f, 0.2f);
                        if (c == 3) {
                            tear(head, main, true);
                            redPulse = Math.max(redPulse, 0.6f);
                            kickPitch = (float) ((RANDOM.nextDouble() - 0.5) * 8.0);
                            kickYaw   = (float) ((RANDOM.nextDouble() - 0.5) * 10.0);
                        }
                        if (c == 4) {
                            Vec3 hr = point(RigBody.R_HAND), hl = point(RigBody.L_HAND);
                            bodyPull(RigBody.R_HAND, hr.x, hr.y + 0.06, hr.z, 0.30);
                            bodyPull(RigBody.L_HAND, hl.x, hl.y + 0.04, hl.z, 0.30);
                        }
                        // Darkness rises by 1/90 per tick from 0.55 and caps at 0.85 after 27
                        // ticks.
                        darkTarget = Math.min(0.85f, 0.55f + (age - dragBiteAt) / 90.0f);
                    }
                } else {
                    main.kneelTarget = 0;
                    main.leanTarget = 10.0f;
                }
            }
            look(main.face(1.0f), 0.20f);
            blackTarget = age > 270 ? 1.0f : 0.30f;
            blackRate   = 0.25f;
        }
        Vec3 head = point(RigBody.HEAD);
        // Each other walker takes a slot on a 2-block ring around the head. Slots are spaced 0.7
        // rad apart, and index 2 sits on the away direction.
        for (Walker w : walkers) {
            if (w == main) {
                continue;
            }
            int i = walkers.indexOf(w);
            double a = Math.atan2(awayZ, awayX) + (i - 2) * 0.7;
            w.goal   = head.add(Math.cos(a) * 2.0, 0.0, Math.sin(a) * 2.0);
            w.faceAt = head;
            w.leanTarget = w.arrived ? 30.0f : 6.0f;
        }
    }

    /**
     * The horizontal distance from the walker to its hands, never less than 0.6.
     */
    private static double reach() {
        Vec3 h = main.hands();
        return Math.max(0.6, Math.sqrt((h.x - main.x) * (h.x - main.x) + (h.z - main.z) * (h.z - main.z)));
    }

    /**
     * The walker leans back and pulls points 6 and 7 to a grip 0.6 in front of it (opposite away)
     * at height 0.72, spread 0.11 to each side. The sign of the points' offset against the cR
     * vector of the joints solved from the walker's pose decides which hand takes which foot.
     */
    private static void holdFeet() {
        main.leanTarget  = -10.0f;
        main.leanRate    = 0.15f;
        double fx = -awayX, fz = -awayZ;
        double ox = -fz * 0.11, oz = fx * 0.11;
        Vec3 hold = new Vec3(main.x + fx * 0.6, main.y + 0.72, main.z + fz * 0.6);
        bodyPull(RigBody.R_FOOT, hold.x + ox, hold.y, hold.z + oz, 0.85);
        bodyPull(RigBody.L_FOOT, hold.x - ox, hold.y, hold.z - oz, 0.85);
        Vec3 a = point(RigBody.R_FOOT), b = point(RigBody.L_FOOT);
        BodyRig.Joints z = BodyRig.solve(main.pose(1.0f), false);
        boolean aRight = a.subtract(b).dot(z.cR) > 0;
        main.arms(-1.0f, 0.2f, -1.0f, 0.2f);
        main.reachR = (aRight ? a : b).add(0, 0.04, 0);
        main.reachL = (aRight ? b : a).add(0, 0.04, 0);
        // Seeds the old reach targets on first use so the first blended frame has a start point.
        if (main.reachROld == null) {
            main.reachROld = main.reachR;
            main.reachLOld = main.reachL;
        }
        // Reach eases 40% of the way toward 1 each tick.
        main.reach += (1.0f - main.reach) * 0.4f;
    }

    /**
     * Shows one bite at the wound. The spray is skipped within 0.5 of the eyes, and the six
     * particles are pushed 0.5 outward when the wound lies within 0.6 of the eyes. Half of splat
     * calls also splat the screen. With a body id set, the viewer flinches, the head jolts up 0.08
     * with up to ±0.15 drift, and a pain cry plays at least 29 ticks apart with a 2-in-3 chance.
     */
    private static void tear(Vec3 wound, Walker w, boolean splat) {
        w.zombie.swing(InteractionHand.MAIN_HAND, SwingAnimation.DEFAULT, false);
        Vec3 eyes = point(RigBody.HEAD);
        double toEyes = wound.distanceTo(eyes);
        if (toEyes > 0.5) {
            BloodFx.spray(wound.add(0, 0.1, 0));
        }
        BlockParticleOption blood = new BlockParticleOption(ParticleTypes.BLOCK, Blocks.REDSTONE_BLOCK.defaultBlockState());
        // Push the splash away from the camera when the wound is close to the eyes.
        Vec3 off = toEyes < 0.60 ? wound.subtract(eyes).normalize().scale(0.5) : Vec3.ZERO;
        for (int i = 0; i < 6; i++) {
            level.addParticle(blood, wound.x + off.x, wound.y + 0.1, wound.z + off.z,
                    (RANDOM.nextDouble() - 0.5) * 0.12, 0.2 + RANDOM.nextDouble() * 0.15, (RANDOM.nextDouble() - 0.5) * 0.12);
        }
        if (splat && RANDOM.nextInt(10) < 5) {
            BloodFx.screenSplat();
        }
        if (bodyId != Integer.MIN_VALUE) {
            flinch = 5;
            flinchAt = wound.add(0, 0.2, 0);
            if (age - lastPain > 28 && RANDOM.nextInt(3) != 0) {
                lastPain = age;
                level.playLocalSound(eyes.x, eyes.y, eyes.z, PLAYER_PAIN, SoundSource.PLAYERS,
                    0.8f, 0.85f + RANDOM.nextFloat() * 0.25f, false);
            }
            bodyPull(RigBody.HEAD, eyes.x + (RANDOM.nextDouble() - 0.5) * 0.3, eyes.y + 0.08,
                    eyes.z + (RANDOM.nextDouble() - 0.5) * 0.3, 0.5);
        }
        shake = Math.max(shake, splat ? 1.2f : 0.7f);
        redPulse = Math.max(redPulse, splat ? 0.9f : 0.5f);
        float pitch = 0.8f + RANDOM.nextFloat() * 0.3f;
        // Play the bite sounds at most once every 11 ticks.
        if (age - lastBiteSound >= 11 || age < lastBiteSound) {
            lastBiteSound = age;
            level.playLocalSound(wound.x, wound.y, wound.z, BITE, SoundSource.HOSTILE,
                1.0f, 0.85f + RANDOM.nextFloat() * 0.30f, false);
            level.playLocalSound(wound.x, wound.y, wound.z, SoundEvents.GENERIC_EAT.value(), SoundSource.HOSTILE,
                0.6f, 0.8f + RANDOM.nextFloat() * 0.15f, false);
            level.playLocalSound(wound.x, wound.y, wound.z,
                RANDOM.nextBoolean() ? SoundEvents.SLIME_SQUISH
                    : SoundEvents.SLIME_BLOCK.stepSound().map(Holder::value).orElse(SoundEvents.SLIME_SQUISH),
                SoundSource.HOSTILE, 0.55f, 0.85f + RANDOM.nextFloat() * 0.20f, false);
            if (splat && RANDOM.nextInt(3) == 0) {
                fx(wound, FLESH_TEAR, 0.7f, 1.1f);
            }
            if (RANDOM.nextInt(4) == 0) {
                level.playLocalSound(w.x, w.y + 1.5, w.z, SoundEvents.ZOMBIE_AMBIENT, SoundSource.HOSTILE, 0.6f, pitch, false);
            }
        }
    }

    /**
     * lookOld keeps the previous target before the update. A rate of 0 or less snaps both so no
     * blend spans the jump. In the body, the rate is capped at 0.30 for AMBUSHED, CRAWLING and
     * TACKLED and at 0.10 otherwise.
     */
    private static void look(Vec3 at, float rate) {
        lookOld = look;
        if (rate <= 0.0f) {
            look = at;
            lookOld = at;
        } else {
            look = look.lerp(at, inBody
                    ? Math.min(rate, kind == Kind.AMBUSHED || kind == Kind.CRAWLING || kind == Kind.TACKLED ? 0.30f : 0.10f)
                    : rate);
        }
    }

    private static Vec3 point(int p) {
        return body == null ? new Vec3(sx, sy + 0.2, sz) : body.point(p, 1.0f);
    }

    private static void bodyPull(int p, double x, double y, double z, double strength) {
        if (body != null) body.pull(p, x, y, z, strength);
    }

    private static void bodyShift(double dx, double dy, double dz) {
        if (body != null) body.shift(dx, dy, dz);
    }

    /**
     * Null when there is no ragdoll, so callers must handle null.
     */
    private static double[][] bodyFrame(float pt) {
        return body == null ? null : body.frame(pt);
    }

    private static double[] arr(Vec3 v) {
        return new double[] { v.x, v.y, v.z };
    }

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
            double f = smooth((age - hitTick + pt) / (double) TACKLE_FALL);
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
            double[] footR = arr(body.point(RigBody.R_FOOT, pt)), footL = arr(body.point(RigBody.L_FOOT, pt));
            // If either point is unavailable the neck limit is skipped and the raw aim stands.
            if (footR != null && footL != null) {
                double bx = (footR[0] + footL[0]) / 2 - eye.x;
                double by = (footR[1] + footL[1]) / 2 + 0.8 - eye.y;
                double bz = (footR[2] + footL[2]) / 2 - eye.z;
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
                int bottomLidH = Math.round(h * 0.38f * swell * breathe);
                g.blit(GuiPipeline.TEXTURED, LID_TOP, 0, 0, 0f, 0f, w, lidH, 256, 128, 256, 128, 0xFF0A0000);
                g.blit(GuiPipeline.TEXTURED, LID_BOTTOM, 0, h - bottomLidH, 0f, 0f, w, bottomLidH, 256, 128, 256, 128, 0xFF0A0000);
            }
            if (redPulse > 0.05f) g.fill(0, 0, w, h, Math.round(redPulse * 70f) << 24 | 0x700000);
            BloodFx.drawSplats(g);
            // The last blow's impact and its spreading ring, at the spot punchImpact picked, for
            // 8 ticks after it lands.
            float since = t - impactTick;
            if (since >= 0f && since < 8f) {
                float k = since / 8f;
                int ix = Math.round(impactX * w), iy = Math.round(impactY * h);
                int size = Math.round(h * 0.25f * impactScale);
                sprite(g, IMPACT_TEX, ix, iy, Math.round(size * (1f + k * 0.3f)), 1f - k, 0xFFFFFF);
                sprite(g, RING, ix, iy, Math.round(size * (0.6f + k * 1.6f)), (1f - k) * 0.8f, 0xFFE0C0);
            }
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
        float out = Math.clamp((SCREEN - s) / 20f, 0f, 1f);   // text fades out again at the end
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

	/**
	 * Moves the scene spot to a more open nearby cell, searching square rings of radius 1 to 3.
	 * A candidate must be at roughly the same height, leave room for a standing body, have solid
	 * ground under it and be reachable over floor in a straight line.
	 */
	private static void findOpenSpot() {
		double here = openness(sx, sy, sz);
		// A spot that is already open enough is kept without searching.
		if (here >= 4.5) {
			return;
		}
		// A candidate must beat the current openness by more than 0.6 to move the spot; with here
		// = 3.0, a score must exceed 3.6.
		double bestScore = here + 0.6;
		double bx = sx;
		double by = sy;
		double bz = sz;
		for (int r = 1; r <= SPOT_SEARCH; r++) {
			for (int i = -r; i <= r; i++) {
				for (int j = -r; j <= r; j++) {
					// Only cells on the ring's border are tested, because inner cells were covered
					// at smaller r, so rings 1 to 3 test 8, 16 and 24 cells.
					if (Math.max(Math.abs(i), Math.abs(j)) == r) {
						// Snaps the candidate to the centre of its block column.
						double cx = Math.floor(sx + i) + 0.5;
						double cz = Math.floor(sz + j) + 0.5;
						double gy = ground(cx, sy + 2.0, cz);
						// Needs the ground within 1.6 of the current height, a free 0.9-wide,
						// 1.85-tall box above it, a collision in a thin slab just under it, and a
						// floored straight path.
						if (!(Math.abs(gy - sy) > 1.6) && level.noCollision(new AABB(cx - 0.45, gy + 0.05, cz - 0.45,
								cx + 0.45, gy + 1.9, cz + 0.45)) && !level.noCollision(new AABB(cx - 0.2, gy - 0.3,
								cz - 0.2, cx + 0.2, gy - 0.05, cz + 0.2)) && lineOnFloor(sx, sy, sz, cx, cz)) {
							// farther cells are penalised so a nearby spot wins a tie
							double score = openness(cx, gy, cz) - Math.sqrt(i * i + j * j) * 0.35;
							// For example, openness 5.0 at offset (2, 1) gives 5.0 - 2.236 * 0.35
							// ≈ 4.22.
							if (score > bestScore) {
								bestScore = score;
								bx = cx;
								by = gy;
								bz = cz;
							}
						}
					}
				}
			}
		}
		// If no cell beat bestScore, b-values still hold the old spot, so nothing changes.
		sx = bx;
		sy = by;
		sz = bz;
	}

	private static boolean hasFloor(double x, double y, double z) {
		// The box spans from 1.6 below y to just under y; callers pass base + 0.5, so any solid
		// from 1.1 below the base up to 0.48 above it counts as floor.
		return !level.noCollision(new AABB(x - 0.2, y - 1.6, z - 0.2, x + 0.2, y - 0.02, z + 0.2));
	}

	/** Whether every half-block step of the straight line from the origin to the target has floor beneath it. */
	private static boolean lineOnFloor(double ox, double oy, double oz, double tx, double tz) {
		double dx = tx - ox;
		double dz = tz - oz;
		double len = Math.sqrt(dx * dx + dz * dz);
		// Samples at 0, 0.5, 1.0 and so on while d ≤ len, so for len = 2.236 the last sample is at
		// 2.0 and the exact target is not tested.
		for (double d = 0.0; d <= len; d += 0.5) {
			// A zero-length line would divide by zero, so only the origin is tested.
			double f = len < 1e-06 ? 0.0 : d / len;
			if (!hasFloor(ox + dx * f, oy + 0.5, oz + dz * f)) {
				return false;
			}
		}
		return true;
	}

	/** Free distance (up to 7 blocks) a low body can travel from the spot in the given direction without hitting a wall or a drop. */
	private static double flyRoom(double dx, double dz) {
		// Returns no room when there is no level, unlike roomAt, which returns max.
		if (level == null) {
			return 0.0;
		}
		for (double d = 0.25; d <= 7.0; d += 0.25) {
			double x = sx + dx * d;
			double z = sz + dz * d;
			// A low box from 0.1 to 1.2 above the spot, finer than roomAt's 0.5 steps.
			AABB box = new AABB(x - 0.45, sy + 0.1, z - 0.45, x + 0.45, sy + 1.2, z + 0.45);
			if (!level.noCollision(box) || !hasFloor(x, sy + 0.5, z)) {
				// Gives the last clear step; a first failure at 1.0 returns 0.75, and at 0.25
				// returns 0. The distance is in blocks only when (dx, dz) is unit length.
				return d - 0.25;
			}
		}
		return 7.0;
	}

	private static boolean blocked(Vec3 p, double dx, double dz) {
		double x = p.x + dx;
		double z = p.z + dz;
		// A 0.6-wide box near foot height, from 0.1 below to 0.3 above p, shifted by the offset.
		return !level.noCollision(new AABB(x - 0.3, p.y - 0.1, z - 0.3, x + 0.3, p.y + 0.3, z + 0.3));
	}

	private static double room(double dx, double dz, double max) {
		return roomAt(sx, sy, sz, dx, dz, max);
	}

	/** Free walking distance (capped at {@code max}) from the origin in the given direction, stopping at walls and drops. */
	private static double roomAt(double ox, double oy, double oz, double dx, double dz, double max) {
		if (level == null) {
			return max;
		}
		for (double d = 0.5; d <= max; d += 0.5) {
			double x = ox + dx * d;
			double z = oz + dz * d;
			// The box starts 0.6 above the origin, so lower obstacles do not stop a walk, but a
			// missing floor does.
			AABB box = new AABB(x - 0.3, oy + 0.6, z - 0.3, x + 0.3, oy + 1.8, z + 0.3);
			if (!level.noCollision(box) || !hasFloor(x, oy + 0.5, z)) {
				// A wall first met at 2.0 returns 1.5.
				return d - 0.5;
			}
		}
		return max;
	}

	/** A zombie in the scene, walked kinematically and posed through {@link BodyRig}. */
	private static final class Walker implements BodyRig.Animator {
		final Zombie zombie;
		float yaw;
		/**
		 * Each xOld field holds the previous tick's value and is blended by the partial tick in
		 * pose.
		 */
		float yawOld;
		double walked;
		double walkedOld;
		double pace;
		double phase;
		double phaseOld;
		float walkW;
		float walkWOld;
		float sprintW;
		float sprintWOld;
		Vec3 moving = new Vec3(0.0, 0.0, 1.0);
		float armUse;
		float armUseOld;
		boolean armCalled;
		double x;
		double y;
		double z;
		double lastX;
		double lastZ;
		Vec3 goal;
		Vec3 faceAt;
		double speed;
		int startTick;
		boolean arrived;
		float kneel;
		float kneelOld;
		float kneelTarget;
		float kneelRate = 0.22F;
		float armIn;
		float armInOld;
		float lean;
		float leanOld;
		float leanTarget;
		float leanRate = 0.2F;
		float headJitter;
		float headPitch;
		double cur;
		float headTurn;
		float headTurnOld;
		boolean faceWhileMoving;
		int nextGroan;
		/**
		 * NaN means arms() was never called; pose then uses the zombie's own arm angle.
		 */
		float armR = Float.NaN;
		float armL = Float.NaN;
		float armROld;
		float armLOld;
		float armRTarget;
		float armLTarget;
		float armRRate = 0.3F;
		float armLRate = 0.3F;
		Vec3 reachR;
		Vec3 reachL;
		Vec3 reachROld;
		Vec3 reachLOld;
		float reach;
		float reachOld;

		/** Sets arm angle targets and rates; on first use the arms start from their current idle/walk angle. */
		void arms(float right, float rightRate, float left, float leftRate) {
			armCalled = true;
			if (Float.isNaN(armR)) {
				// Seeding from the current own-arm angle keeps the first target from snapping the
				// arm.
				armR = armROld = ownArm(true, GameOverCutscene.age);
				armL = armLOld = ownArm(false, GameOverCutscene.age);
			}
			armRTarget = right;
			armRRate = rightRate;
			armLTarget = left;
			armLRate = leftRate;
		}

		Walker(Zombie zombie, double x, double y, double z) {
			this.zombie = zombie;
			lastX = x;
			this.x = x;
			this.y = y;
			lastZ = z;
			this.z = z;
			// The first groan lands from 5 to 34.
			nextGroan = 5 + GameOverCutscene.RANDOM.nextInt(30);
		}

		private Vec3 pivot(float partial) {
			float k = Mth.lerp(partial, kneelOld, kneel);
			double px = Mth.lerp(partial, zombie.xo, zombie.getX());
			double py = Mth.lerp(partial, zombie.yo, zombie.getY());
			double pz = Mth.lerp(partial, zombie.zo, zombie.getZ());
			// Kneeling lifts the pivot slightly, by 0.03 at full kneel.
			return new Vec3(px, py + (HIP - KNEEL_DROP) * k, pz);
		}

		Vec3 face(float partial) {
			return BodyRig.solve(pose(partial), false).eyes;
		}

		Vec3 hands() {
			BodyRig.Joints j = BodyRig.solve(pose(1.0F), false);
			// Midpoint between both solved hands at the current tick.
			return j.handR.lerp(j.handL, 0.5);
		}

		Vec3 mouth() {
			BodyRig.Joints j = BodyRig.solve(pose(1.0F), false);
			// Eye point moved 0.15 down the head's up axis and 0.12 along its forward axis.
			return j.eyes.subtract(j.hU.scale(0.15)).add(j.hF.scale(0.12));
		}

		/** The zombie's own arm angle, blended between idle sway, walking and sprinting. */
		float ownArm(boolean right, float t) {
			// The left arm swings half a cycle behind the right.
			double ph = phase + (right ? 0.0 : Math.PI);
			float idle = -1.15F + (float) Math.sin(t * 0.07 + zombie.getId() + (right ? 0.0 : 1.7)) * 0.08F;
			float walk = -1.4F + (float) Math.sin(ph) * 0.14F;
			float sprint = -1.75F + (float) Math.sin(ph) * 0.55F;
			float going = Math.max(walkW, sprintW);
			// With walkW 1 and sprintW 0 this gives the walk angle; with sprintW 1 it gives the
			// sprint angle whatever walkW is.
			return Mth.lerp(sprintW, Mth.lerp(going, idle, walk), sprint);
		}

		@Override
		public BodyRig.Pose pose(float pt) {
			BodyRig.Pose p = new BodyRig.Pose();
			Vec3 feet = new Vec3(Mth.lerp(pt, zombie.xo, zombie.getX()), Mth.lerp(pt, zombie.yo, zombie.getY()),
					Mth.lerp(pt, zombie.zo, zombie.getZ()));
			double yr = Math.toRadians(Mth.rotLerp(pt, yawOld, yaw));
			Vec3 up = new Vec3(0.0, 1.0, 0.0);
			Vec3 fwd = new Vec3(-Math.sin(yr), 0.0, Math.cos(yr));
			Vec3 right = fwd.cross(up).normalize();
			// Kneel k fades walking, sprinting and idle motion, so a full kneel is still.
			float k = Math.clamp(Mth.lerp(pt, kneelOld, kneel), 0.0F, 1.0F);
			float t = GameOverCutscene.age + pt;
			float ww = Mth.lerp(pt, walkWOld, walkW) * (1.0F - k);
			float sw = Mth.lerp(pt, sprintWOld, sprintW) * (1.0F - k);
			float idle = (1.0F - Math.max(ww, sw)) * (1.0F - k);
			double ph = Mth.lerp(pt, phaseOld, phase);
			int id = zombie.getId();
			double l = Math.toRadians(Mth.lerp(pt, leanOld, lean)) + 0.12 * ww + 0.42 * sw
					+ Math.sin(t * 0.05 + id) * 0.04 * idle;
			double bob = -0.035 * ww * Math.abs(Math.sin(ph)) + 0.07 * sw * (Math.abs(Math.cos(ph)) - 0.5)
					+ Math.sin(t * 0.08 + id) * 0.008 * idle;
			Vec3 rock = right.scale(Math.sin(ph) * 0.05 * ww + Math.sin(t * 0.04 + id) * 0.03 * idle);
			// The pelvis sits 0.75 above the feet when standing and 0.44 when kneeling, plus bob
			// and sideways rock.
			p.pelvis = feet.add(0.0, Mth.lerp(k, 0.75, 0.44) + bob, 0.0).add(rock);
			p.up = BodyRig.rot(up, right, -l * 0.7);
			p.front = BodyRig.rot(fwd, right, -l * 0.7);
			p.up = BodyRig.rot(p.up, fwd, Math.sin(ph) * 0.07 * ww);
			p.bend = (float) (l * 0.3);
			p.twist = (float) (Math.sin(ph) * 0.15 * (ww + sw));
			p.headPitch = (float) Math.toRadians(headPitch) + (float) Math.sin(t * 0.21 + id) * 0.04F + 0.18F * idle
					- 0.25F * sw;
			p.headYaw = (float) Math.toRadians(headJitter + Mth.lerp(pt, headTurnOld, headTurn))
					+ (float) Math.sin(t * 0.13 + id) * (0.08F + 0.15F * idle);
			// f == 0 is the right leg, f == 1 the left; one leg per zombie drags with a lower lift
			for (int f = 0; f < 2; f++) {
				double side = f == 0 ? 1.0 : -1.0;
				double legPh = ph + (f == 0 ? 0.0 : Math.PI);
				// An even id drags the right leg (f == 0) and an odd id the left.
				boolean bad = (id & 1) == f;
				double stride = 0.27 * ww + 0.48 * sw;
				double lift = (bad ? 0.06 : 0.13) * ww + 0.32 * sw;
				Vec3 stand = feet.add(right.scale(side * 0.13)).add(moving.scale(Math.sin(legPh) * stride))
						.add(0.0, Math.max(0.0, Math.cos(legPh)) * lift, 0.0);
				Vec3 kneelFoot = feet.add(right.scale(side * 0.15)).subtract(fwd.scale(0.48)).add(0.0, 0.06, 0.0);
				Vec3 foot = stand.lerp(kneelFoot, k);
				Vec3 pole = fwd.add(0.0, -0.3 * k, 0.0);
				if (f == 0) {
					p.footR = foot;
					p.kneeR = pole;
				} else {
					p.footL = foot;
					p.kneeL = pole;
				}
			}
			// The torso is solved first so the arms can hang from its shoulders and axes.
			BodyRig.Joints body = BodyRig.solve(p, false);
			float use = Mth.lerp(pt, armUseOld, armUse);
			// armUse 0 keeps the own arm and 1 uses the targeted angle.
			float ar = Mth.lerp(use, ownArm(true, t), Float.isNaN(armR) ? ownArm(true, t) : Mth.lerp(pt, armROld, armR));
			float al = Mth.lerp(use, ownArm(false, t),
					Float.isNaN(armL) ? ownArm(false, t) : Mth.lerp(pt, armLOld, armL));
			float in = Mth.lerp(pt, armInOld, armIn) * use;
			// Angle 0 hangs the arm straight down; at -1.4 it points almost level forward, since
			// -cos = -0.17 and -sin = 0.985.
			Vec3 dr = body.cU.scale(-Math.cos(ar)).subtract(body.cF.scale(Math.sin(ar)));
			Vec3 dl = body.cU.scale(-Math.cos(al)).subtract(body.cF.scale(Math.sin(al)));
			dr = BodyRig.rot(dr, body.cU, in);
			dl = BodyRig.rot(dl, body.cU, -in);
			p.handR = body.shoulderR.add(dr.scale(0.7));
			p.handL = body.shoulderL.add(dl.scale(0.7));
			// reach targets pull the hands toward fixed world points
			float rc = Mth.lerp(pt, reachOld, reach);
			// reachROld and reachLOld are blended too, so they must be set whenever the targets
			// are.
			if (rc > 0.0F && reachR != null && reachL != null) {
				p.handR = p.handR.lerp(reachROld.lerp(reachR, pt), rc);
				p.handL = p.handL.lerp(reachLOld.lerp(reachL, pt), rc);
			}
			// Elbow poles point down, outward and back, so the arms bend away from the body.
			p.elbowR = body.cU.scale(-1.0).add(body.cR.scale(0.4)).subtract(body.cF.scale(0.3));
			p.elbowL = body.cU.scale(-1.0).subtract(body.cR.scale(0.4)).subtract(body.cF.scale(0.3));
			return p;
		}
	}
}
