/*
 * A pure decision rule with no game state. npc() turns an exemption flag, whether a tab entry
 * exists, whether it is listed, and the UUID version into an NPC verdict. check() runs that same
 * function over a fixed case table, and expect() adds a FAIL line for each case whose verdict
 * differs from the expected one.
 */
package com.callanor.tacticalmovement.client.npc;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

// Decides whether a player entity is a server plugin NPC rather than a real
// player, from its tab entry and the version of its UUID.
public final class FakePlayerRule {
    private FakePlayerRule() {}

    // Exempt players are never NPCs. A version 2 UUID always marks an NPC;
    // otherwise a player without a listed tab entry is one.
    public static boolean npc(boolean exempt, boolean hasEntry, boolean listed, UUID uuid) {
        if (exempt) return false;
        // The version test comes before the tab checks, so a version 2 UUID is an NPC even with a
        // listed entry; a null UUID skips this test and is judged by the tab checks alone.
        if (uuid != null && uuid.version() == 2) return true;
        return !hasEntry || !listed;
    }

    // Runs the whole table, returns missed cases (empty = all pass).
    public static String check() {
        UUID v4 = UUID.fromString("0f3c2a10-5b7e-4c1d-9a2b-3c4d5e6f7a8b");
        UUID v3 = UUID.nameUUIDFromBytes("OfflinePlayer:Steve".getBytes(StandardCharsets.UTF_8));
        // The same text as v4 except for the version digit, so the table isolates the version 2
        // branch; v3 comes from nameUUIDFromBytes, which makes a version 3 UUID.
        UUID v2 = UUID.fromString("0f3c2a10-5b7e-2c1d-9a2b-3c4d5e6f7a8b");
        StringBuilder fails = new StringBuilder();
        // desc, npc(exempt, hasEntry, listed, uuid), expected
        expect(fails, "listed entry (online player)",            npc(false, true,  true,  v4), false);
        expect(fails, "listed entry (offline-mode player)",      npc(false, true,  true,  v3), false);
        expect(fails, "unlisted entry (FancyNpcs showInTab false)", npc(false, true, false, v4), true);
        expect(fails, "no entry (Citizens after the spawn)",     npc(false, false, false, v4), true);
        expect(fails, "version 2 UUID, listed (Citizens shown in tab)", npc(false, true, true, v2), true);
        expect(fails, "local player / own copy, no entry",       npc(true,  false, false, v4), false);
        expect(fails, "local player / own copy, version 2 UUID", npc(true, true,  true,  v2), false);
        expect(fails, "no UUID, listed",                         npc(false, true,  true,  null), false);
        return fails.toString();
    }

    /**
     * Appends nothing on a match, so an empty builder means every case passed.
     */
    private static void expect(StringBuilder fails, String name, boolean got, boolean want) {
        if (got != want) {
            fails.append("FAIL ").append(name).append(": ")
                    .append(got ? "NPC" : "real").append(", expected ")
                    .append(want ? "NPC" : "real").append('\n');
        }
    }
}
