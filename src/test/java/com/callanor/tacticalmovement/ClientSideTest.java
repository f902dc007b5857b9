package com.callanor.tacticalmovement;

import static com.callanor.tacticalmovement.HostRun.count;
import static com.callanor.tacticalmovement.HostRun.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class ClientSideTest {
    @Test
    void hudPayloadsReachTheirReceiversAndTheNextFrameShowsThem() throws Exception {
        String quiet = run("frame");
        assertFalse(quiet.contains("[hud] fill"), quiet);
        String out = run("payload tacticalmovement:stamina {\"stamina\":40,\"exhausted\":true}",
                "payload tacticalmovement:powerups {\"values\":[1,200,600]}",
                "payload tacticalmovement:hud {\"active\":true,\"points\":1500,\"mates\":[]}", "frame");
        // Stamina 40 of 100 fills 40 of the bar's 100 pixels.
        var bar = java.util.regex.Pattern.compile("fill (-?\\d+) \\d+ (-?\\d+) \\d+ #ffe04848").matcher(out);
        assertTrue(bar.find() && Integer.parseInt(bar.group(2)) - Integer.parseInt(bar.group(1)) == 40, out);
        // The power-up timer bar under its icon.
        assertTrue(out.contains("#ffd02018"), out);
        assertTrue(out.contains("\"1500\""), out);
        assertFalse(out.contains("no client receiver"), out);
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
    void tracerPayloadIsSubmittedWithTheNextFrame() throws Exception {
        String out = run("frame", "payload tacticalmovement:tracer {\"fx\":0,\"fy\":65,\"fz\":0,\"tx\":10,\"ty\":65,\"tz\":10,\"shooter\":1,\"color\":-1}", "frame");
        assertEquals(1, count(out, "[frame] level submissions 0"), out);
        assertEquals(1, count(out, "[frame] level submissions 1"), out);
    }

    @Test
    void clientCommandsRunAndRefuseBadArgumentsWithBrigadiersMessage() throws Exception {
        String out = run("/gundbg", "/gundbg nonsense 1", "/notaclientcommand");
        assertTrue(out.contains("[chat] gun debug on"), out);
        assertTrue(out.contains("Incorrect argument for command"), out);
        assertTrue(out.contains("<- server command /notaclientcommand"), out);
    }
}
