package com.callanor.tacticalmovement;

import static com.callanor.tacticalmovement.HostRun.count;
import static com.callanor.tacticalmovement.HostRun.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class CommonSideTest {
    private static final String REQUEST = "send tacticalmovement:movement_request {\"action\":\"%s\"}";

    private static String request(String action) {
        return REQUEST.formatted(action);
    }

    @Test
    void startRegistersEveryPayloadAndLogs() throws Exception {
        String out = run("payloads");
        assertTrue(out.contains("MZ-Movement initialized"), out);
        String serverbound = out.lines().filter(l -> l.startsWith("[host] serverbound")).findFirst().orElseThrow();
        String clientbound = out.lines().filter(l -> l.startsWith("[host] clientbound")).findFirst().orElseThrow();
        assertEquals(9, serverbound.split(",").length, serverbound);
        assertEquals(25, clientbound.split(",").length, clientbound);
        assertTrue(clientbound.contains("tacticalmovement:impact") && clientbound.contains("tacticalmovement:tracer"), clientbound);
        // On join the player gets its own stance.
        assertTrue(out.contains("-> client tacticalmovement:movement_state MovementStatePayload[entityId=1, stance=STANDING"), out);
    }

    @Test
    void movementRequestsApplyStancesAndRefuseWithoutRoom() throws Exception {
        String out = run(request("ENTER_PRONE"), "tick", "state",
                "setblock 0 65 0 stone", request("EXIT_PRONE"), request("ENTER_CROUCH"),
                "setblock 0 65 0 air", request("EXIT_PRONE"), "tick", "state",
                request("ENTER_CROUCH"), "tick", "state", request("EXIT_CROUCH"), request("HELLO"));
        assertEquals(1, count(out, "stance=PRONE"), out);
        assertTrue(out.contains("pose=SWIMMING box=0.60x0.60 eye=0.48"), out);
        // Under the block neither standing nor crouching was allowed; once it is gone, standing is.
        assertEquals(3, count(out, "stance=STANDING"), out);
        assertEquals(1, count(out, "stance=CROUCHING"), out);
        assertTrue(out.contains("pose=STANDING box=0.60x1.80 eye=1.62"), out);
        assertTrue(out.contains("box=0.60x1.35 eye=1.08") && out.contains("speed=0.0500"), out);
        assertTrue(out.lines().filter(l -> l.contains("speed=")).reduce((a, b) -> b).orElseThrow().contains("speed=0.0500"), out);
    }

    @Test
    void diveLaunchesCountsDownToProneAndHasACooldown() throws Exception {
        String out = run(request("DOLPHIN_DIVE"), "tick 3", request("DOLPHIN_DIVE"), "tick 5", "state",
                request("EXIT_PRONE"), request("DOLPHIN_DIVE"), "tick 11", request("DOLPHIN_DIVE"), "tick", request("DOLPHIN_DIVE"), "tick");
        assertEquals(2, count(out, "stance=DIVING, diveTicks=18"), out);
        assertEquals(2, count(out, "ClientboundSetEntityMotionPacket"), out);
        // The second request came while diving, the third 8 and the fourth 19 ticks after the first; the fifth 20.
        assertTrue(out.contains("stance=PRONE"), out);
        assertTrue(out.contains("pose=SWIMMING"), out);
        // Each dive costs 20 stamina.
        assertTrue(out.contains("StaminaPayload[stamina=80.0"), out);
        assertTrue(out.contains("StaminaPayload[stamina=60.0"), out);
    }

    @Test
    void sprintingDrainsStaminaUntilExhaustedThenRegenerates() throws Exception {
        String out = run("press sprint", "tick 100", "state", "release sprint", "tick 40", "state", "tick 20");
        assertTrue(out.contains("StaminaPayload[stamina=99.0, exhausted=false]"), out);
        assertTrue(out.contains("StaminaPayload[stamina=0.0, exhausted=true]"), out);
        // Exhausted: sprinting is cut off even with the key held.
        assertTrue(out.contains("sprinting=false"), out);
        // After the 40 tick exhausted delay stamina climbs 1.5 a tick; the flag clears at 25.
        assertTrue(out.contains("StaminaPayload[stamina=1.5, exhausted=true]"), out);
        assertTrue(out.contains("exhausted=false]"), out.substring(out.indexOf("stamina=1.5")));
    }

    @Test
    void commonMixinsChangeJumpShiftAndMeleeCooldown() throws Exception {
        String out = run(request("ENTER_CROUCH"), "press sneak", "jump", "tick", "state",
                request("EXIT_CROUCH"), "jump", "state",
                "hold end_rod", "attack", "tick 11", "attack", "tick", "attack", "hold iron_sword", "attack", "attack");
        // Crouched: the jump is cancelled and the held sneak key reads as not pressed.
        assertTrue(out.contains("shift=false crouching=false discrete=false"), out);
        assertTrue(out.contains("motion=(0.000, 0.000, 0.000)"), out);
        // Standing again: sneak counts and the jump happens.
        assertTrue(out.contains("shift=true") && out.contains("motion=(0.000, 0.420, 0.000)"), out);
        // The melee item waits 12 server ticks between hits; other items do not.
        assertEquals("landed cancelled landed landed landed",
                String.join(" ", out.lines().filter(l -> l.startsWith("[host] attack")).map(l -> l.substring(14)).toList()), out);
    }
}
