package com.callanor.tacticalmovement;

import static com.callanor.tacticalmovement.HostRun.count;
import static com.callanor.tacticalmovement.HostRun.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ClientSideTest {
    @Test
    void hudPayloadsReachTheirReceiversAndTheNextFrameShowsThem() throws Exception {
        String quiet = run("frame");
        assertFalse(quiet.contains("[hud] fill"), quiet);
        String out = run("payload tacticalmovement:stamina {\"stamina\":40,\"exhausted\":true}",
                "payload tacticalmovement:powerups {\"values\":[1,200,600]}",
                "payload tacticalmovement:hud {\"active\":true,\"points\":1500,\"mates\":[]}", "slot 0 iron_sword", "frame");
        // The match hotbar draws the held slot's item.
        assertTrue(out.matches("(?s).*\\[hud] item -?\\d+ -?\\d+ 1 iron_sword.*"), out);
        // Stamina 40 of 100 fills 40 of the bar's 100 pixels.
        var bar = java.util.regex.Pattern.compile("fill (-?\\d+) \\d+ (-?\\d+) \\d+ #ffe04848").matcher(out);
        assertTrue(bar.find() && Integer.parseInt(bar.group(2)) - Integer.parseInt(bar.group(1)) == 40, out);
        // The power-up timer bar under its icon.
        assertTrue(out.contains("#ffd02018"), out);
        assertTrue(out.contains("\"1500\""), out);
        assertFalse(out.contains("no client receiver"), out);
    }

    @Test
    void bloodPayloadsAheadSplatTheScreenAndOnesBehindDoNot() throws Exception {
        String ahead = "payload tacticalmovement:blood {\"x\":0.5,\"y\":65.6,\"z\":2,\"entityId\":7,\"killed\":false,\"kind\":0,\"dx\":0,\"dy\":0,\"dz\":1}";
        String behind = ahead.replace("\"z\":2", "\"z\":-1");
        // Each hit ahead splats with a chance of 0.85; five make a miss of all of them unlikely.
        var splat = java.util.regex.Pattern.compile("\\[hud] fill .* #..(6b0000|7a0505|9c1010)");
        assertTrue(splat.matcher(run(ahead, ahead, ahead, ahead, ahead, "frame")).find());
        assertFalse(splat.matcher(run(behind, behind, behind, behind, behind, "frame")).find());
    }

    @Test
    void aHitPlayerIsDrawnWithItsWoundLayerOnTheNextFrame() throws Exception {
        String out = run("camera third", "frame",
                "payload tacticalmovement:blood {\"x\":0.5,\"y\":65,\"z\":0.5,\"entityId\":1,\"killed\":false,\"kind\":0,\"dx\":0,\"dy\":0,\"dz\":1}",
                "tick", "frame");
        assertEquals(1, count(out, "[frame] entity 1 AvatarRenderState submissions 1"), out);
        assertEquals(1, count(out, "[frame] entity 1 AvatarRenderState submissions 2"), out);
    }

    @Test
    void roundPayloadDrawsTheRoundTally() throws Exception {
        String out = run("payload tacticalmovement:round {\"round\":3}", "frame");
        assertTrue(count(out, "[hud] fill 9 2") > 5, out);
    }

    @Test
    void chatLinesShowInTheMatchHudUntilDisconnect() throws Exception {
        String out = run("payload tacticalmovement:hud {\"active\":true,\"points\":10,\"mates\":[]}",
                "chat hello there", "frame", "disconnect", "frame");
        assertEquals(1, count(out, "\"hello there\""), out);
    }

    @Test
    void theDrawnPlayerPoseFollowsTheStance() throws Exception {
        String request = "send tacticalmovement:movement_request {\"action\":\"%s\"}";
        String out = run("camera third", "frame", request.formatted("ENTER_CROUCH"), "tick 40", "frame",
                request.formatted("EXIT_CROUCH"), request.formatted("ENTER_PRONE"), "tick 40", "frame",
                "press forward", "tick 1", "frame", "sleep 100", "frame", "release forward",
                request.formatted("EXIT_PRONE"), "tick 40", request.formatted("DOLPHIN_DIVE"), "tick 3", "frame");
        var draws = out.lines().filter(line -> line.startsWith("[draw] PlayerModel")).toList();
        assertEquals(6, draws.size(), out);
        // Body pitch: upright, leaning into the crouch, flat on the ground, pitched into the dive.
        double[] pitch = draws.stream().mapToDouble(line -> Double.parseDouble(line.split(" body ")[1].split(" ")[0])).toArray();
        assertTrue(Math.abs(pitch[0]) < 0.05 && pitch[1] > 0.1 && pitch[1] < 1, out);
        assertTrue(draws.get(2).contains("body 1.57 19.00") && draws.get(5).contains("body 1.37 15.00"), out);
        // Crouched, the head keeps the camera's level pitch.
        assertTrue(Math.abs(Double.parseDouble(draws.get(1).split(" head ")[1].split(" ")[0])) < 0.05, out);
        // Prone, the arms reach ahead and no part of the figure is drawn under the floor, 0.48 below the camera.
        var meshes = out.lines().filter(line -> line.startsWith("[draw] mesh")).toList();
        String range = meshes.get(2).split(" y ")[1].split(" ")[0];
        assertTrue(rightArms(out)[2] < -1.5 && Double.parseDouble(range.substring(0, range.indexOf(".."))) >= -0.48, out);
        // Crawling strokes both arms away from the still prone pose in one of two frames 0.1 s apart.
        double[][] arms = draws.stream().map(line -> java.util.Arrays.stream(line.split(" arms ")[1].split(" "))
                .mapToDouble(Double::parseDouble).toArray()).toArray(double[][]::new);
        assertTrue(Stream.of(arms[3], arms[4]).anyMatch(a -> Math.abs(a[0] - arms[2][0]) > 0.05 && Math.abs(a[1] - arms[2][1]) > 0.05), out);
    }

    @Test
    void aReloadPayloadMovesTheGunArmsAndPlaysItsMagazineSounds() throws Exception {
        String out = run("hold iron_hoe gun mzguns:m1911", "camera third", "frame",
                "payload tacticalmovement:gun {\"entityId\":1,\"kind\":1,\"ticks\":20}", "sleep 400", "frame",
                "sleep 700", "tick 1", "frame");
        var arms = out.lines().filter(line -> line.startsWith("[draw] PlayerModel"))
                .map(line -> line.substring(line.indexOf("arms"))).toList();
        assertEquals(3, arms.size(), out);
        assertNotEquals(arms.get(0), arms.get(1), out);
        assertEquals(arms.get(0), arms.get(2), out);
        assertTrue(out.contains("[sound] mzguns:handling.mag_out") && out.contains("[sound] mzguns:handling.mag_in"), out);
    }

    /** What each entity of the last frame drew: its custom geometry lines, without the per-zombie skin and place. */
    private static Map<Integer, String> lastFrameDraws(String out) {
        Map<Integer, String> drawn = new HashMap<>();
        StringBuilder pending = new StringBuilder();
        for (String line : out.substring(out.lastIndexOf("[frame] camera")).lines().toList()) {
            if (line.startsWith("[draw] custom")) pending.append(line.substring(line.indexOf(" vertices")).replaceAll(" centre \\(.*\\)", "")).append('\n');
            if (line.startsWith("[frame] entity ")) {
                drawn.put(Integer.parseInt(line.split(" ")[2]), pending.toString());
                pending.setLength(0);
            }
        }
        return drawn;
    }

    /** The top of the zombie's skin geometry, camera-relative. */
    private static float top(String draws) {
        String range = draws.lines().findFirst().orElseThrow().split(" ")[4];
        return Float.parseFloat(range.substring(range.indexOf("..") + 2));
    }

    @Test
    void shockBurnCrawlerAndActPayloadsChangeHowTheNamedZombieIsDrawn() throws Exception {
        // Mouths held shut: the mesh body's idle mouths gape out of step, zombie by zombie.
        String out = run("/zombiefig mouth 0", "spawn zombie 0 64 -4", "spawn zombie 2 64 -4", "spawn zombie 4 64 -4", "spawn zombie 6 64 -4",
                "spawn zombie 8 64 -4", "spawn zombie 10 64 -4", "payload tacticalmovement:zombie_act {\"entityId\":8,\"action\":4}",
                "payload tacticalmovement:shock {\"entityId\":3,\"variant\":1,\"ticks\":40}",
                "payload tacticalmovement:burn {\"entityId\":4,\"variant\":2,\"ticks\":40}",
                "payload tacticalmovement:crawler {\"entityId\":5,\"fresh\":false}",
                "payload tacticalmovement:zombie_act {\"entityId\":6,\"action\":1}", "frame", "sleep 300", "frame");
        assertTrue(out.contains("[host] zombie spawned as entity 7"), out);
        Map<Integer, String> drawn = lastFrameDraws(out);
        for (int shaken = 3; shaken <= 6; shaken++) assertNotEquals(drawn.get(7), drawn.get(shaken), out);
        // The crawler lies on the ground; the burning zombie is drawn once more, charred.
        assertTrue(top(drawn.get(5)) < top(drawn.get(7)) - 1, out);
        // Act 4 starts no act but names the zombie a denizen, a kind that crawls.
        assertTrue(top(drawn.get(8)) < top(drawn.get(7)) - 1, out);
        assertTrue(charred(drawn.get(4)) && !charred(drawn.get(7)), out);
    }

    /** Whether a draw's color is no brighter than the charred tint 1c1510 (the mesh body multiplies its skin by it). */
    private static boolean charred(String draws) {
        return draws.lines().map(line -> Integer.parseInt(line.substring(line.length() - 6), 16))
                .anyMatch(c -> (c >> 16) <= 0x1c && (c >> 8 & 0xff) <= 0x15 && (c & 0xff) <= 0x10);
    }

    @Test
    void hitRaysAreTracedAgainstTheZombieAsItWasDrawn() throws Exception {
        // A first frame and a first payload load their classes before the zombie is drawn, so the query
        // comes while HitAnswers still knows the drawn zombie.
        String out = run("frame", "payload tacticalmovement:hitq {\"id\":8,\"rays\":[]}", "spawn zombie 0.5 64 -4", "frame",
                "payload tacticalmovement:hitq {\"id\":9,\"rays\":["
                + "{\"x\":0.5,\"y\":65.5,\"z\":0,\"dx\":0,\"dy\":0,\"dz\":-1,\"max\":10},"
                + "{\"x\":0.5,\"y\":67.5,\"z\":0,\"dx\":0,\"dy\":0,\"dz\":-1,\"max\":10}]}");
        // Head height meets the head (part 0) of entity 3; a ray over it meets nothing.
        assertTrue(out.contains("HitReplyPayload[id=9, rays=[[Hit[entity=3, distance=3.75, part=0]], []]"), out);
    }

    @Test
    void aRisePayloadStandsTheZombieUpFromTheGround() throws Exception {
        String out = run("spawn zombie 0 64 -4", "payload tacticalmovement:rise {\"entityId\":3,\"ticks\":40}", "frame");
        String later = run("spawn zombie 0 64 -4", "payload tacticalmovement:rise {\"entityId\":3,\"ticks\":40}", "sleep 1500", "frame");
        assertTrue(top(lastFrameDraws(out).get(3)) < top(lastFrameDraws(later).get(3)) - 0.5, out + later);
    }

    @Test
    void tracerPayloadIsSubmittedWithTheNextFrame() throws Exception {
        String out = run("frame", "payload tacticalmovement:tracer {\"fx\":0,\"fy\":65,\"fz\":0,\"tx\":10,\"ty\":65,\"tz\":10,\"shooter\":1,\"color\":-1}", "frame");
        assertEquals(1, count(out, "[frame] level submissions 0"), out);
        assertEquals(1, count(out, "[frame] level submissions 1"), out);
    }

    @Test
    void clientCommandsRunAndRefuseBadArgumentsWithBrigadiersMessage() throws Exception {
        String out = run("/gundbg", "/gundbg nonsense 1", "/notaclientcommand", "/zombiefig walk 2", "/zombiefig kind nope",
                "/mzfigure others off", "/mzfigure bogus", "/got debug 50", "/knife", "/npc spawn", "/npc", "/npc bogus", "/devdressingroom");
        assertTrue(out.contains("[chat] gun debug on"), out);
        assertEquals(3, count(out, "[error] Incorrect argument for command"), out);
        assertTrue(out.contains("TestNpc #-4000000 (uuid v4, no tab entry): NPC, drawn plain") && out.contains("2 player(s)"), out);
        assertTrue(out.contains("<- server command /notaclientcommand"), out);
        // Outside a development run the dev dressing room is no client command.
        assertTrue(out.contains("<- server command /devdressingroom"), out);
        assertTrue(out.contains("[zombiefig] every zombie walks / sprints in style 2"), out);
        assertTrue(out.contains("[zombiefig] kind must be"), out);
        assertTrue(out.contains("figures on other players: off"), out);
        assertTrue(out.contains("[error] Double must not be more than 20.0, found 50.0"), out);
        // The knife editor takes its command before the connection sends it on.
        assertTrue(out.contains("Knife editor ON") && !out.contains("command /knife"), out);
    }

    @Test
    void aDevelopmentRunRunsItsCommandFileAndOpensTheDevDressingRoom(@TempDir Path dir) throws Exception {
        Files.write(dir.resolve("devcmds.txt"), List.of("#slot 3", "/time set day", "#orbit 45 10"));
        String out = HostRun.dev(dir, "/devdressingroom male 2", "/devdressingroom female 0.8 0.3", "tick 1", "close", "tick 40", "state");
        assertTrue(out.contains("[error] Float must not be more than 1.0, found 2.0"), out);
        assertTrue(out.contains("[screen] DressingRoomScreen"), out);
        assertTrue(out.contains("<- server command /time set day") && out.contains("slot=3"), out);
        assertTrue(out.contains("Camera parked round the player"), out);
        assertFalse(Files.exists(dir.resolve("devcmds.txt")));
    }

    /** A dressing-room message as the game's server sends it: gzipped JSON, typed in as its bytes. */
    private static String room(String json) throws java.io.IOException {
        var bytes = new java.io.ByteArrayOutputStream();
        try (var zip = new java.util.zip.GZIPOutputStream(bytes)) {
            zip.write(json.getBytes(java.nio.charset.StandardCharsets.UTF_8));
        }
        return "payload mzcosmetics:room {\"data\":" + java.util.Arrays.toString(bytes.toByteArray()) + "}";
    }

    @Test
    void dressingRoomOpensAndItsButtonsAndSliderSendActionAndSizes() throws Exception {
        String out = run(room("{\"open\":true,\"money\":\"100\",\"message\":\"\",\"ok\":true,\"worn\":{},"
                        + "\"items\":[{\"id\":\"cap\",\"name\":\"Cap\",\"slot\":\"hat\",\"owned\":true,\"affordable\":true}]}"),
                "frame", "click 200 55", "click 200 220", "click 40 170", "unclick 40 170", "close");
        assertTrue(out.contains("[screen] DressingRoomScreen"), out);
        assertTrue(out.contains("\"Your money: 100\""), out);
        assertTrue(out.contains("<- server mzcosmetics:action CosmeticActionPayload[json={\"do\":\"wear\",\"id\":\"cap\"}]"), out);
        assertTrue(out.contains("<- server mzcosmetics:figure"), out);
        assertTrue(out.contains("[screen] none"), out);
        assertFalse(out.contains("Could not read"), out);
    }

    @Test
    void theDressingRoomFiguresCloakHangsAsClothThatMovesFrameByFrame() throws Exception {
        String out = run(room("{\"open\":true,\"money\":\"0\",\"message\":\"\",\"ok\":true,\"worn\":{\"cloak\":\"cape\"},\"items\":[]}"),
                "frame", "sleep 100", "frame", "sleep 100", "frame");
        var cloak = out.lines().filter(line -> line.startsWith("[draw] custom") && line.contains("chest_none__cape"))
                .map(line -> line.substring(line.indexOf("centre"))).toList();
        assertEquals(3, cloak.size(), out);
        assertNotEquals(cloak.get(0), cloak.get(1), out);
        assertNotEquals(cloak.get(1), cloak.get(2), out);
        assertFalse(cloak.stream().anyMatch(line -> line.contains("NaN") || line.contains("Infinity")), out);
    }

    @Test
    void aFigureSizesPayloadGivesAnotherPlayerTheFemaleFigure() throws Exception {
        // Alex's offline-mode id, which the host gives a player spawned by that name.
        String sizes = "payload mzcosmetics:figures {\"json\":\"{\\\"set\\\":{\\\"36532b5e-c442-3dbb-a24c-c7e55d0f979a\\\":[0.9,0.6]}}\"}";
        List<String> frames = new java.util.ArrayList<>(List.of("spawn player Alex 0.5 64 -3", "/mzfigure others on"));
        for (int i = 0; i < 7; i++) frames.addAll(List.of("frame", "sleep 100"));
        String male = run(frames.toArray(String[]::new));
        frames.add(2, sizes);
        String female = run(frames.toArray(String[]::new));
        assertTrue(female.contains("spawned as entity 3") && female.contains("-> client mzcosmetics:figures"), female);
        // Both stand in their own idle: the plain figure folds its arms, the sized one lets them hang.
        assertTrue(male.lines().filter(line -> line.startsWith("[draw] PlayerModel")).reduce((a, b) -> b).orElseThrow()
                .contains("arms -1.00 -1.00"), male);
        assertFalse(female.lines().filter(line -> line.startsWith("[draw] PlayerModel")).reduce((a, b) -> b).orElseThrow()
                .contains("arms -1.00 -1.00"), female);
    }

    @Test
    void gameOverCutscenePlaysWithTheHudHiddenAndEndsByItself() throws Exception {
        String out = run("frame", "payload tacticalmovement:gameover {\"x\":0.5,\"y\":64,\"z\":0.5,\"yaw\":0,\"rounds\":5}",
                "tick 5", "frame", "tick 2400", "frame");
        var cameras = out.lines().filter(l -> l.startsWith("[frame] camera")).toList();
        assertEquals(3, cameras.size(), out);
        assertFalse(cameras.get(1).startsWith("[frame] camera (0.500, 65.620, 0.500) yaw 0.0"), out);
        assertEquals(cameras.get(0), cameras.get(2), out);
        // Two frames draw the vanilla HUD, the cutscene frame none of it.
        assertEquals(2, count(out, "[hud] vanilla hotbar"), out);
        assertTrue(out.contains("[sound] tacticalmovement:cutscene."), out);
        // The choke's static starts near tick 234 and plays its 40 ticks out before the game-over card.
        String[] choked = run("tick 2", "/got choked", "tick 265", "state", "tick 20").split("\\[host] pose=");
        assertTrue(choked[0].contains("cutscene.tv_static") && choked[1].contains("[sound] tacticalmovement:cutscene.game_over"), choked[0]);
    }

    @Test
    void noclipStateLetsTheCreativePlayerWalkThroughBlocks() throws Exception {
        String walls = "setblock 0 64 1 stone\nsetblock 0 65 1 stone";
        String through = run("gamemode creative", walls, "payload noclip:state {\"on\":true}", "press forward", "tick 20", "state");
        String blocked = run("gamemode creative", walls, "press forward", "tick 20", "state");
        assertTrue(through.contains("noPhysics=true flying=true"), through);
        assertFalse(through.contains("client pos=(0.500, 64.000, 0.700)"), through);
        assertTrue(blocked.contains("client pos=(0.500, 64.000, 0.700)"), blocked);
    }

    @Test
    void scrollSkipsEmptySlotsToTheNextWeaponOnlyInAMatch() throws Exception {
        String match = run("payload tacticalmovement:hud {\"active\":true,\"points\":10,\"mates\":[]}",
                "slot 0 iron_sword", "slot 4 iron_hoe", "scroll -1", "state", "scroll -1", "state");
        String idle = run("slot 0 iron_sword", "slot 4 iron_hoe", "scroll -1", "state");
        assertTrue(match.contains("slot=4") && match.contains("slot=0"), match);
        assertTrue(idle.contains("slot=1"), idle);
    }

    @Test
    void anImpactLeavesAMarkOnlyOnASolidBlock() throws Exception {
        String impact = "payload tacticalmovement:impact {\"x\":0.5,\"y\":64,\"z\":2,\"blockX\":0,\"blockY\":64,\"blockZ\":2,\"face\":2,\"kind\":0,\"dx\":0,\"dz\":1}";
        assertTrue(run("setblock 0 64 2 stone", impact, "frame").contains("[frame] level submissions 1"));
        assertTrue(run(impact, "frame").contains("[frame] level submissions 0"));
    }

    @Test
    void everyClientMixinAppliesToItsStandInTarget() throws Exception {
        String out = run("audit");
        assertTrue(out.contains("[host] audit done"), out);
        assertFalse(out.contains("Mixin apply") || out.contains("MixinApplyError") || out.contains("InvalidMixinException"), out);
    }

    /** Host lines with each of the mod's movement keys named as {@code key:<name>} pressed, released, then ticked. */
    private static String[] keys(String... lines) {
        return java.util.Arrays.stream(lines).flatMap(line -> line.startsWith("key:")
                ? Stream.of("press key.tacticalmovement." + line.substring(4), "tick", "release key.tacticalmovement." + line.substring(4), "tick 3")
                : Stream.of(line)).toArray(String[]::new);
    }

    @Test
    void theProneKeyLaysThePlayerDownAndStandsItUpUnlessABlockIsAbove() throws Exception {
        String out = run(keys("key:prone", "state", "frame", "key:prone", "state", "frame", "setblock 0 65 0 stone", "key:prone", "key:prone", "state"));
        var states = out.lines().filter(line -> line.startsWith("[host] pose=")).toList();
        assertTrue(states.get(0).contains("box=0.60x0.60") && out.contains("[frame] camera (0.500, 64.480, 0.500)"), out);
        assertTrue(states.get(1).contains("box=0.60x1.80") && out.contains("[frame] camera (0.500, 65.620, 0.500)"), out);
        // Under the block, standing up needs room the player has not got.
        assertTrue(states.get(2).contains("box=0.60x0.60"), out);
    }

    @Test
    void theCrouchKeyLowersTheClientsCamera() throws Exception {
        String out = run(keys("key:crouch", "frame"));
        assertTrue(out.contains("[frame] camera (0.500, 65.080, 0.500)"), out);
    }

    @Test
    void theDiveKeyDivesAndASecondPressInsideTheCooldownIsRefused() throws Exception {
        String out = run(keys("key:dive", "key:dive"));
        assertEquals(2, count(out, "MovementRequestPayload[action=DOLPHIN_DIVE]"), out);
        assertEquals(1, count(out, "stance=DIVING, diveTicks=18"), out);
    }

    /** The alpha of each frame's downed edge blit, 0 where a frame draws none. */
    private static List<Integer> hurtEdges(String out) {
        return java.util.Arrays.stream(out.split("\\[frame] camera")).skip(1).map(frame -> {
            var edge = java.util.regex.Pattern.compile("hurt_edges_1.png .* #(..)ffffff").matcher(frame);
            return edge.find() ? Integer.parseInt(edge.group(1), 16) : 0;
        }).toList();
    }

    @Test
    void aDownedPayloadEasesTheHudIntoItsDownedLookAndLevelZeroTakesItBack() throws Exception {
        List<Integer> edges = hurtEdges(run("payload tacticalmovement:hud {\"active\":true,\"points\":10,\"mates\":[]}", "frame",
                "payload tacticalmovement:downed {\"level\":1}", "sleep 200", "frame",
                "payload tacticalmovement:downed {\"level\":0}", "sleep 200", "frame", "sleep 200", "frame"));
        assertTrue(edges.get(0) == 0 && edges.get(1) > edges.get(2) && edges.get(2) > edges.get(3), edges.toString());
    }

    @Test
    void chatLinesOfAMatchAreDrawnOnTheOpenChatScreenAndScrollBack() throws Exception {
        String out = run("payload tacticalmovement:hud {\"active\":true,\"points\":10,\"mates\":[]}", "chat first line", "chat second line",
                "press chat", "tick", "frame", "sleep 50", "frame", "sleep 50", "frame", "scroll 1", "frame", "sleep 50", "frame");
        assertTrue(out.contains("[screen] ChatScreen") && out.contains("\"second line\""), out);
        // Scrolled one card back, the newest line leaves the view and the older one takes the bottom.
        String last = out.substring(out.lastIndexOf("[frame] camera"));
        assertTrue(last.contains("\"first line\"") && !last.contains("\"second line\""), out);
        // A touchpad's two half steps add up to the same one card.
        String touchpad = run("payload tacticalmovement:hud {\"active\":true,\"points\":10,\"mates\":[]}", "chat first line", "chat second line",
                "press chat", "tick", "frame", "sleep 50", "frame", "sleep 50", "frame", "scroll 0.5", "scroll 0.5", "frame", "sleep 50", "frame");
        last = touchpad.substring(touchpad.lastIndexOf("[frame] camera"));
        assertTrue(last.contains("\"first line\"") && !last.contains("\"second line\""), touchpad);
    }

    @Test
    void theKnifeEditorsMoveKeyMovesTheHeldItemWhileItIsOn() throws Exception {
        String out = run("hold iron_sword", "/knife", "press 26", "tick 10", "frame");
        // Ten ticks of W move it 0.01 a tick toward the front (-z).
        assertTrue(out.matches("(?s).*\\[draw] item iron_sword at \\(0\\.00 -?0\\.00 -0\\.10\\).*"), out);
        // A K typed into the chat screen is text; only the one pressed after it closes toggles the editor.
        String typed = run("press chat", "tick", "press 14", "tick", "release 14", "tick", "close", "press 14", "tick");
        assertTrue(typed.contains("Knife editor ON") && !typed.contains("Knife editor OFF"), typed);
    }

    /** The right arm's pitch of each drawn player model. */
    private static double[] rightArms(String out) {
        return out.lines().filter(line -> line.startsWith("[draw] PlayerModel"))
                .mapToDouble(line -> Double.parseDouble(line.split(" arms ")[1].split(" ")[0])).toArray();
    }

    @Test
    void anEmotePosesTheDrawnPlayerUntilItIsTurnedOffAndABadPoseIsRefused() throws Exception {
        List<String> lines = new java.util.ArrayList<>(List.of("camera third", "tick 2", "frame", "/e sit"));
        // A pose eases in and out over 0.6 s, at most 0.1 s a frame.
        for (int i = 0; i < 16; i++) lines.addAll(i == 8 ? List.of("/e off", "frame", "sleep 100") : List.of("frame", "sleep 100"));
        lines.add("/e bogus");
        String out = run(lines.toArray(String[]::new));
        double[] arms = rightArms(out);
        // Seated, the arms reach down to the knees; back to normal, they hang again.
        assertTrue(arms[0] > -0.2 && arms[8] < -0.6 && arms[16] > -0.2, out);
        assertTrue(out.contains("[chat] Back to normal.") && out.contains("[error] Incorrect argument for command at position 2: e <--[HERE]"), out);
    }

    @Test
    void aZombieCryIsBoundToItsZombieAndDroppedOnceTheZombieIsKilled() throws Exception {
        String cry = "sound minecraft:entity.zombie.ambient hostile 0.5 64 -4";
        String out = run("spawn zombie 0.5 64 -4", cry, "tick",
                "payload tacticalmovement:blood {\"x\":0.5,\"y\":65,\"z\":-4,\"entityId\":3,\"killed\":true,\"kind\":0,\"dx\":0,\"dy\":0,\"dz\":-1}",
                "tick", cry);
        assertEquals(1, count(out, "[sound] minecraft:entity.zombie.ambient on entity 3"), out);
        assertEquals(1, count(out, "[sound stop] minecraft:entity.zombie.ambient"), out);
        assertFalse(out.contains("[sound] minecraft:entity.zombie.ambient at"), out);
    }

    @Test
    void switchingGunsMidReloadSilencesTheOldReloadsRemainingCues() throws Exception {
        String[] reload = {"hold iron_hoe gun mzguns:kar98k", "camera third", "frame",
                "payload tacticalmovement:gun {\"entityId\":1,\"kind\":1,\"ticks\":60}", "tick", "sleep 200", "tick"};
        String kept = run(Stream.concat(Stream.of(reload), Stream.of("frame", "sleep 3500", "tick")).toArray(String[]::new));
        String switched = run(Stream.concat(Stream.of(reload), Stream.of("hold iron_hoe gun mzguns:m1911", "frame", "sleep 3500", "tick")).toArray(String[]::new));
        assertTrue(kept.contains("[sound] mzguns:handling.shell") && kept.contains("[sound] mzguns:handling.bolt_close"), kept);
        assertTrue(switched.contains("[sound] mzguns:handling.bolt_open") && !switched.contains("[sound] mzguns:handling.shell"), switched);
    }

    @Test
    void aTornOffArmOfTheDismemberedSceneIsDrawnAsOneArm() throws Exception {
        String out = run("tick 2", "/got dismembered", "tick 120", "frame", "tick 40", "frame", "tick 40", "frame");
        // Each torn-off arm (an avatar other than the body, -3000000) that draws a mesh: its height, in blocks.
        var arms = java.util.regex.Pattern.compile("\\[draw] mesh \\S+ vertices \\d+ y (\\S+)\\.\\.(\\S+) .*\\n\\[frame] entity -300000[1-9] AvatarRenderState")
                .matcher(out).results().mapToDouble(arm -> Double.parseDouble(arm.group(2)) - Double.parseDouble(arm.group(1))).toArray();
        // A whole figure stands about 1.9 high; an arm alone is at most 0.75 long.
        assertTrue(arms.length > 0 && java.util.Arrays.stream(arms).allMatch(height -> height < 0.8), out);
    }

    @Test
    void aPunchOfTheBeatenSceneDrawsItsImpactInTheNextFrames() throws Exception {
        List<String> lines = new java.util.ArrayList<>(List.of("tick 2", "/got beaten"));
        for (int i = 0; i < 40; i++) lines.addAll(List.of("tick 5", "frame"));
        String out = run(lines.toArray(String[]::new));
        assertTrue(out.contains("[hud] blit tacticalmovement:textures/gui/impact.png") && out.contains("[hud] blit tacticalmovement:textures/gui/ring.png"), out);
    }

    @Test
    void aSpawnedZombieIsDrawnThroughItsMeshBodyWhichTheFigureCommandSteers() throws Exception {
        String out = run("spawn zombie 0 64 -4", "/zombiefig mouth 0", "frame", "/zombiefig mouth 1", "frame",
                "/zombiefig shade off", "frame", "/zombiefig detail 2", "frame", "/zombiefig off", "frame");
        // Per frame, the zombie's draws: skin, mouth (on the gore texture) and eyes for the mesh body.
        List<List<String>> frames = java.util.Arrays.stream(out.split("\\[frame] camera")).skip(1)
                .map(frame -> lastFrameDraws("[frame] camera" + frame).get(3).lines().toList()).toList();
        assertEquals(3, frames.get(0).size(), out);
        // Switched off, the zombie is drawn as the rig's boxes, which have no mouth.
        assertEquals(2, frames.get(4).size(), out);
        // The open mouth reaches lower than the closed one.
        String closed = frames.get(0).get(1).split(" ")[4], open = frames.get(1).get(1).split(" ")[4];
        assertTrue(Float.parseFloat(open.substring(0, open.indexOf(".."))) < Float.parseFloat(closed.substring(0, closed.indexOf(".."))) - 0.05f, out);
        // Shading colors the skin, unshaded it is white; the lowest detail has fewer vertices.
        assertTrue(!frames.get(1).get(0).endsWith("ffffffff") && frames.get(2).get(0).endsWith("ffffffff"), out);
        assertTrue(Integer.parseInt(frames.get(3).get(0).split(" ")[2]) < Integer.parseInt(frames.get(2).get(0).split(" ")[2]), out);
    }

    @Test
    void aKillingHeadshotLeavesAHeadlessCorpseWithItsNeckPainted() throws Exception {
        // Killed before it is first drawn, the zombie's shot paints no drawn wound: the neck stump alone gives the
        // corpse's mesh body a wound layer.
        String out = run("spawn zombie 0.5 64 -4", "payload tacticalmovement:blood {\"x\":0.5,\"y\":65.7,\"z\":-4,"
                + "\"entityId\":3,\"killed\":true,\"kind\":3,\"dx\":0,\"dy\":0,\"dz\":-1}", "frame");
        assertTrue(top(lastFrameDraws(out).get(3)) < 0, out);
        assertTrue(out.substring(out.lastIndexOf("[frame] camera")).contains("entity_translucent tacticalmovement:wounds/"), out);
    }

    @Test
    void aZombiesCorpseKeepsTheWoundsItHad() throws Exception {
        // The server removes the killed zombie; its corpse lies on as a client-side clone with an id of its own.
        String out = run("spawn zombie 0.5 64 -4", "frame", "payload tacticalmovement:blood {\"x\":0.5,\"y\":65,\"z\":-3.9,"
                + "\"entityId\":3,\"killed\":true,\"kind\":0,\"dx\":0,\"dy\":0,\"dz\":-1}", "remove 3", "tick", "frame");
        String last = out.substring(out.lastIndexOf("[frame] camera"));
        assertTrue(last.contains("[frame] entity -5000000 ") && last.contains("entity_translucent tacticalmovement:wounds/"), out);
    }

    /** The drawn mesh line of the given texture on each frame, from its vertex count on. */
    private static List<String> meshes(String out, String texture) {
        return out.lines().filter(line -> line.startsWith("[draw] mesh " + texture))
                .map(line -> line.substring(line.indexOf("vertices"))).toList();
    }

    @Test
    void draggingBustHipsOrMusclesReshapesTheDressingRoomFiguresMesh() throws Exception {
        // A drag on the figure that turns it by nothing holds its spin, so every frame sees it at one angle.
        String[] hold = {"click 80 100", "drag 80 100", "unclick 80 100"};
        List<String> lines = new java.util.ArrayList<>(List.of(room("{\"open\":true,\"money\":\"0\",\"message\":\"\",\"ok\":true,\"worn\":{},\"items\":[]}"),
                "click 90 198", "unclick 90 198"));
        // Body: Female, then Bust and Hips; Body: Male with Muscles at 0%, then Muscles to 100%.
        for (String[] step : new String[][] {{}, {"click 20 174", "drag 70 174", "unclick 70 174"},
                {"click 100 174", "drag 140 174", "unclick 140 174"},
                {"click 12 198", "unclick 12 198", "click 9 174", "drag 8 174", "unclick 8 174"},
                {"click 20 174", "drag 154 174", "unclick 154 174"}}) {
            lines.addAll(List.of(step));
            lines.addAll(List.of(hold));
            lines.add("frame");
        }
        String out = run(lines.toArray(String[]::new));
        assertTrue(out.contains("Hips: 84%") && out.contains("Muscles: 100%"), out);
        List<String> body = meshes(out, "minecraft:textures/entity/player/");
        assertEquals(5, body.size(), out);
        assertNotEquals(body.get(0), body.get(1), out);
        assertNotEquals(body.get(1), body.get(2), out);
        assertNotEquals(body.get(3), body.get(4), out);
    }

    @Test
    void aFigureSizesPayloadDrawsAnotherPlayerWithAnotherBodyThanAPlainPlayer() throws Exception {
        String sizes = "payload mzcosmetics:figures {\"json\":\"{\\\"set\\\":{\\\"36532b5e-c442-3dbb-a24c-c7e55d0f979a\\\":[0.9,0.6]}}\"}";
        String plain = run("spawn player Alex 0.5 64 -3", "/mzfigure others on", "frame");
        String sized = run("spawn player Alex 0.5 64 -3", "/mzfigure others on", sizes, "frame");
        // The first frame poses both alike; only the body differs.
        var pose = java.util.stream.Stream.of(plain, sized).map(out -> out.lines()
                .filter(line -> line.startsWith("[draw] PlayerModel")).findFirst().orElseThrow()).toList();
        assertEquals(pose.get(0), pose.get(1), sized);
        assertNotEquals(meshes(plain, "minecraft:textures/entity/player/wide"),
                meshes(sized, "minecraft:textures/entity/player/wide"), sized);
    }

    @Test
    void aWornShirtsClothMovesFrameByFrameOverAStillFigure() throws Exception {
        // Body: Male holds no jiggle; the turn then holds the spin while the shirt swings after it.
        String out = run(room("{\"open\":true,\"money\":\"0\",\"message\":\"\",\"ok\":true,\"worn\":{\"shirt\":\"tee\"},\"items\":[]}"),
                "click 12 198", "unclick 12 198", "frame", "click 80 100", "drag 120 100", "unclick 120 100",
                "frame", "sleep 50", "frame", "sleep 50", "frame");
        List<String> body = meshes(out, "minecraft:textures/entity/player/");
        List<String> shirt = meshes(out, "mzcos:textures/entity/equipment/humanoid/chest_tee__none");
        assertEquals(4, body.size(), out);
        assertEquals(4, shirt.size(), out);
        assertEquals(body.get(1), body.get(2), out);
        assertEquals(body.get(2), body.get(3), out);
        assertNotEquals(shirt.get(1), shirt.get(2), out);
        assertNotEquals(shirt.get(2), shirt.get(3), out);
        assertFalse(shirt.stream().anyMatch(line -> line.contains("NaN") || line.contains("Infinity")), out);
    }
}
