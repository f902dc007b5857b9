/*
 * Runs scripted test lines in a development client, one line per client tick with a gap of 4 ticks
 * by default, to make dev runs repeatable. Each line is matched by prefix and acts on server
 * commands, held keys, camera, HUD, scoreboard, public static fields or screenshots. A tick first
 * closes any pause screen, polls the command file, advances a screenshot burst and a pending spin,
 * and only then checks the wait counter. Screenshot bursts and spins therefore keep running during
 * waits. The queue, counters and burst settings are static and carry over from tick to tick.
 */
package com.callanor.tacticalmovement.client.debug;

import com.callanor.tacticalmovement.TacticalMovement;
import com.callanor.tacticalmovement.client.ChatFeed;
import com.callanor.tacticalmovement.client.GameHud;
import com.callanor.tacticalmovement.client.HudSway;
import com.callanor.tacticalmovement.client.ScreenFx;
import com.callanor.tacticalmovement.client.animation.FigurePoses;

import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.ChatFormatting;
import net.minecraft.client.CameraType;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Options;
import net.minecraft.client.Screenshot;
import net.minecraft.client.gui.screens.ChatScreen;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.scores.DisplaySlot;
import net.minecraft.world.scores.Objective;
import net.minecraft.world.scores.ScoreHolder;
import net.minecraft.world.scores.Scoreboard;

/**
 * Dev-only command runner: runs a queue of lines, one every few ticks, so a test run is reproducible.
 * Dev runs only (isDevelopmentEnvironment); a no-op in production.
 *
 *   /cmd        any slash command, sent to the server
 *   #wait N     pause N ticks
 *   #slot N     hold hotbar slot N
 *   #score K=V  set K's score in the sidebar objective
 *   plus #orbit, #spin, #focus, #camera, #forward, #key, #wheel, #perf, #chat, #close, #mouse, #spread,
 *   #shots, #skin, #set and #shot
 *
 * Lines can also be dropped into devcmds.txt in the game directory: while the queue is empty the file is
 * polled, its lines queued and the file deleted.
 */
public final class DevCommands {
    /**
     * Lines run in the order they were added, from enqueue() and the command file alike.
     */
    private static final Deque<String> QUEUE = new ArrayDeque<>();
    /**
     * wait counts ticks left before the next line; poll counts ticks spent with an empty queue.
     */
    private static int wait, poll;

    // pending per-tick yaw turn, applied each tick until spinTicks runs out.
    private static float spinPerTick;
    /**
     * A pending spin turns the player by spinPerTick degrees each tick until this count reaches
     * zero.
     */
    private static int spinTicks;
    /** #orbit: camera parked round the player; null for the normal camera. */
    public static volatile float[] orbit;
    /**
     * Screenshot burst state: base name, shots left, interval in ticks, ticks until the next shot
     * and the next file index.
     */
    private static String burstName;
    private static int burstLeft, burstEvery, burstTimer, burstIndex;

    private DevCommands() {}

    /** Queue one command line, handled the same as devcmds.txt lines. */
    public static void enqueue(String line) { QUEUE.add(line); }

    public static void register() {
        // Outside a development environment no tick handler is registered, so nothing here ever
        // runs.
        if (!FabricLoader.getInstance().isDevelopmentEnvironment()) return;
        ClientTickEvents.END_CLIENT_TICK.register(DevCommands::tick);
    }

    private static void tick(Minecraft mc) {
        // Without a player or connection the whole tick is skipped, counters included.
        if (mc.player == null || mc.player.connection == null) return;
        // keep a dev run from sitting in the pause menu
        if (mc.gui.screen() instanceof PauseScreen) {
            mc.gui.setScreen(null);
        }

        // Command file: checked once a second while the queue is empty, read and deleted.
        if (QUEUE.isEmpty() && ++poll % 20 == 0) {
            Path file = mc.gameDirectory.toPath().resolve("devcmds.txt");
            if (Files.exists(file)) {
                // On a read error the exception is swallowed and the file is left in place.
                try { QUEUE.addAll(Files.readAllLines(file)); Files.delete(file); }
                catch (IOException ignored) {}
            }
        }

        // Screenshot burst: save a PNG every N ticks.
        if (burstLeft > 0 && --burstTimer <= 0) {
            burstTimer = burstEvery; burstLeft--;
            // Indexes are zero-padded to two digits: a burst named run saves run_00.png,
            // run_01.png and so on.
            String name = burstName + "_" + String.format("%02d", burstIndex++);
            Screenshot.grab(mc.gameDirectory, name + ".png", mc.gameRenderer.mainRenderTarget(), 1,
                component -> TacticalMovement.LOGGER.info("[devcmds] shot {} saved", name));
        }
        // Pending spin: yaw the player directly.
        if (spinTicks > 0) { spinTicks--; mc.player.setYRot(mc.player.getYRot() + spinPerTick); }
        // The wait gate comes after the burst and spin so both keep running through #wait pauses.
        if (wait > 0) { wait--; return; }
        String line = QUEUE.poll();
        if (line == null) return;
        line = line.trim();
        // A blank line uses up a tick but does not restart the 4-tick gap.
        if (line.isEmpty()) return;
        TacticalMovement.LOGGER.info("[devcmds] {}", line);
        // Default gap before the next line; #wait and #shots overwrite it below.
        wait = 4;
        if (line.startsWith("/")) {
            // The leading slash is removed before the command is sent.
            mc.player.connection.sendCommand(line.substring(1));
        } else if (line.startsWith("#slot ")) {
            mc.player.getInventory().setSelectedSlot(Integer.parseInt(line.substring(6).trim()));
        } else if (line.startsWith("#wait ")) {
            // #wait 0 lets the next line run on the next tick.
            wait = Integer.parseInt(line.substring(6).trim());
        } else if (line.startsWith("#score ") && mc.level != null) {
            // #score Name=Value sets Name's score in the objective shown in the SIDEBAR slot.
            String[] kv = line.substring(7).split("=", 2);
            Scoreboard board = mc.level.getScoreboard();
            Objective objective = board.getDisplayObjective(DisplaySlot.SIDEBAR);
            // With no objective in the sidebar slot, the line does nothing.
            if (objective != null) {
                board.getOrCreatePlayerScore(ScoreHolder.forNameOnly(kv[0].trim()), objective)
                    .set(Integer.parseInt(kv[1].trim()));
            }
        } else if (line.startsWith("#orbit ")) {
            // "#orbit 45 10" gives {45, 10, 3.0, 0.9}; the last two values default when left out.
            String[] a = line.substring(7).trim().split("\\s+");
            if (a[0].equals("off")) orbit = null;
            else {
                orbit = new float[] {Float.parseFloat(a[0]), Float.parseFloat(a[1]),
                    a.length > 2 ? Float.parseFloat(a[2]) : 3.0f, a.length > 3 ? Float.parseFloat(a[3]) : 0.9f};
                if (mc.player != null) {
                    mc.player.sendSystemMessage(Component
                        .literal("Camera parked round the player: '#orbit off' returns to the normal camera.")
                        .withStyle(ChatFormatting.GRAY));
                }
            }
        } else if (line.startsWith("#spin ")) {
            // Example: "#spin 6 30" turns the player 180° over 30 ticks.
            String[] a = line.substring(6).trim().split("\\s+"); // #spin <degPerTick> <ticks>
            spinPerTick = Float.parseFloat(a[0]);
            spinTicks = Integer.parseInt(a[1]);
        } else if (line.startsWith("#focus ")) {
            // hide the HUD and screen effects so screenshots show only the 3D scene.
            boolean on = line.substring(7).trim().equals("on");
            // Toggling only on a mismatch makes repeated "#focus on" lines leave the state as it
            // is.
            if (mc.gui.hud.isHidden() != on) mc.gui.hud.toggle();
            ScreenFx.setEnabled(!on);
        } else if (line.startsWith("#camera ")) {
            String v = line.substring(8).trim();
            // Any value other than back or front selects first person.
            mc.options.setCameraType(v.equals("back") ? CameraType.THIRD_PERSON_BACK
                : v.equals("front") ? CameraType.THIRD_PERSON_FRONT
                : CameraType.FIRST_PERSON);
        } else if (line.startsWith("#forward ")) {
            // Only a line ending in "on" holds forward; anything else releases it.
            mc.options.keyUp.setDown(line.endsWith("on"));
        } else if (line.startsWith("#key ")) {
            // hold or release a key mapping: short names or any mapping's name.
            String[] k = line.substring(5).trim().split("\\s+"); // #key <name> <on|off>
            Options o = mc.options;
            // Six short names map to movement keys, and any other word is looked up by mapping
            // name, giving null if no mapping matches.
            KeyMapping key = switch (k[0]) {
                case "shift" -> o.keyShift;
                case "back" -> o.keyDown;
                case "jump" -> o.keyJump;
                case "left" -> o.keyLeft;
                case "right" -> o.keyRight;
                case "sprint" -> o.keySprint;
                default -> Arrays.stream(o.keyMappings)
                    .filter(m -> m.getName().equals(k[0])).findFirst().orElse(null);
            };
            // An unknown name, or a line with no on/off argument, leaves every key as it was.
            if (key != null && k.length > 1) key.setDown(k[1].equals("on"));
        } else if (line.startsWith("#wheel ")) {
            // A negative result means the wheel step picked no slot, and the selection stays as it
            // is.
            int next = GameHud.nextWeaponSlot(Double.parseDouble(line.substring(7).trim()),
                    mc.player.getInventory().getSelectedSlot());
            if (next >= 0) mc.player.getInventory().setSelectedSlot(next);
            TacticalMovement.LOGGER.info("[devcmds] wheel -> slot {}", next);
        } else if (line.equals("#perf")) {
            TacticalMovement.LOGGER.info("[devcmds] perf: hud bands {}", HudSway.takePerf());
        } else if (line.equals("#chat")) {
            mc.gui.setScreen(new ChatScreen("", false));
        } else if (line.equals("#close")) {
            mc.gui.setScreen(null);
        } else if (line.startsWith("#mouse ")) {
            // dev mouse position for the chat feed: #mouse <x> <y> | #mouse off
            String[] xy = line.substring(7).trim().split("\\s+");
            // "off" sets both coordinates to −1.
            ChatFeed.devMouseX = xy[0].equals("off") ? -1 : Integer.parseInt(xy[0]);
            ChatFeed.devMouseY = xy[0].equals("off") ? -1 : Integer.parseInt(xy[1]);
        } else if (line.startsWith("#spread ")) {
            String v = line.substring(8).trim();
            FigurePoses.debugSpreadDeg = v.equals("off") ? -1f : Float.parseFloat(v);
            TacticalMovement.LOGGER.info("[devcmds] spread {}", v);
        } else if (line.startsWith("#shots ")) {
            String[] a = line.substring(7).trim().split("\\s+");
            burstName = a[0];
            burstLeft = Integer.parseInt(a[1]);
            // The interval is held at 1 tick or more.
            burstEvery = Math.max(1, Integer.parseInt(a[2]));
            // Clearing wait lets the following queued lines run while the burst continues on its
            // own timer.
            burstTimer = 0; burstIndex = 0; wait = 0; // first shot immediate
        } else if (line.startsWith("#skin ")) {
            DevSkins.set(line.substring(6).trim());
        } else if (line.startsWith("#set ")) {
            // #set <Class> <field> <value>: sets a public static field of a client class by reflection.
            String[] a = line.substring(5).trim().split("\\s+");
            try {
                // The class name is relative to the client package, so "debug.IdleTrace" resolves
                // to the trace class in the debug package.
                Class<?> c = Class.forName("com.callanor.tacticalmovement.client." + a[0]);
                Field f = c.getField(a[1]);
                Class<?> t = f.getType();
                // float, int and boolean fields get a matching parse; any other type is parsed as
                // a double.
                Object v = t == float.class ? Float.valueOf(Float.parseFloat(a[2]))
                        : t == int.class ? Integer.valueOf(Integer.parseInt(a[2]))
                        : t == boolean.class ? (Object) Boolean.valueOf(Boolean.parseBoolean(a[2]))
                        : Double.valueOf(Double.parseDouble(a[2]));
                f.set(null, v);
                TacticalMovement.LOGGER.info("[devcmds] set {}.{} = {}", a[0], a[1], f.get(null));
            } catch (ReflectiveOperationException | RuntimeException ex) {
                TacticalMovement.LOGGER.warn("[devcmds] set failed: {}", ex.toString());
            }
        } else if (line.startsWith("#shot ")) {
            String name = line.substring(6).trim();
            // Saves a single screenshot into the game directory right away, apart from any burst.
            Screenshot.grab(mc.gameDirectory, name + ".png", mc.gameRenderer.mainRenderTarget(), 1,
                component -> TacticalMovement.LOGGER.info("[devcmds] shot {} saved", name));
        }
    }

}
