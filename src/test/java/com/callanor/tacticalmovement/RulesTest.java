/*
 * Calls three rules directly without starting the host: the NPC table check, decoding of gun
 * animation bodies that end early, and sampling of model clips. Each test builds its input in
 * memory and reads the result back at once.
 */
package com.callanor.tacticalmovement;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.callanor.tacticalmovement.client.npc.FakePlayerRule;
import com.callanor.tacticalmovement.client.zombie.BbModel;
import com.callanor.tacticalmovement.network.GunAnimPayload;

import java.io.StringReader;

import net.minecraft.network.RegistryFriendlyByteBuf;
import org.junit.jupiter.api.Test;

/** The rules the jobs rest on, called directly. */
class RulesTest {
    @Test
    void npcRuleTellsListedPlayersFromPluginNpcs() {
        // The rule's own table: listed online and offline players are real, unlisted, entry-less
        // and version-2 ids are NPCs, and the local player never is.
        assertEquals("", FakePlayerRule.check());
    }

    @Test
    void gunAnimBodiesThatStopShortReadBackWithoutAGun() {
        RegistryFriendlyByteBuf headOnly = new RegistryFriendlyByteBuf();
        // Only the head is written: entity id 7, the RELOAD kind and 40 ticks, with nothing after
        // it, so the gun reads back as null.
        headOnly.writeInt(7).writeByte(GunAnimPayload.RELOAD).writeShort(40);
        GunAnimPayload read = GunAnimPayload.STREAM_CODEC.decode(headOnly);
        assertEquals(7, read.entityId());
        assertEquals(40, read.ticks());
        assertNull(read.gun());

        RegistryFriendlyByteBuf truncated = new RegistryFriendlyByteBuf();
        // A SHOT head with 4 ticks, then a short of 9 followed by only two bytes, still decodes
        // without a gun.
        truncated.writeInt(7).writeByte(GunAnimPayload.SHOT).writeShort(4).writeShort(9).writeBytes(new byte[] {'m', '1'});
        assertNull(GunAnimPayload.STREAM_CODEC.decode(truncated).gun());
    }

    @Test
    void rigClipsLoopOrClampAndFlipTheirRotationSigns() {
        String bone = "{\"uuid\":\"b\",\"name\":\"arm\",\"origin\":[0,0,0]}";
        String keys = "[{\"channel\":\"rotation\",\"time\":0,\"data_points\":[{\"x\":0,\"y\":0,\"z\":0}]},"
                + "{\"channel\":\"rotation\",\"time\":1,\"data_points\":[{\"x\":10,\"y\":20,\"z\":30}]}]";
        BbModel model = BbModel.read(new StringReader("{\"textures\":[],\"elements\":[],\"groups\":[" + bone + "],"
                + "\"outliner\":[{\"uuid\":\"b\",\"children\":[]}],\"animations\":["
                + "{\"name\":\"loop\",\"length\":1,\"loop\":\"loop\",\"animators\":{\"b\":{\"keyframes\":" + keys + "}}},"
                + "{\"name\":\"once\",\"length\":1,\"loop\":\"once\",\"animators\":{\"b\":{\"keyframes\":" + keys + "}}}]}"));
        // The clips write into slots starting at index 0 of this nine-float array.
        float[] pose = new float[9];
        // Time 1.5 in a looping clip of length 1 wraps to 0.5, halfway between the keys, giving
        // (5, 10, 15); x and y come back negated and z does not.
        model.animations.get("loop").sample(0, 1.5f, pose, 0);
        assertEquals(-5f, pose[0], 1e-4f);
        assertEquals(-10f, pose[1], 1e-4f);
        assertEquals(15f, pose[2], 1e-4f);
        // Slot 6 reads exactly 1 after sampling.
        assertEquals(1f, pose[6]);
        // The once clip clamps 1.5 to its last key, so x is 10 negated, which is -10.
        model.animations.get("once").sample(0, 1.5f, pose, 0);
        assertEquals(-10f, pose[0], 1e-4f);
    }
}
