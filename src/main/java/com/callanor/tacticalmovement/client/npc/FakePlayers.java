/*
 * Client-side NPC detection and its debug command. isNpc() gathers the facts FakePlayerRule needs
 * from the connection's tab list and from the mod's clone and rig checks, and is() reads the
 * per-avatar NPC flag from a render state. The /npc command tree lists loaded players with their
 * verdicts and runs the rule's case table. It also adds and removes client-only fake players,
 * whose entity ids sit in a static list shared between spawn and clear.
 */
package com.callanor.tacticalmovement.client.npc;

import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.callanor.tacticalmovement.client.cutscene.CutsceneClone;
import com.callanor.tacticalmovement.client.cutscene.body.BodyRig;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.fabricmc.fabric.api.client.command.v2.ClientCommands;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.fabricmc.fabric.api.client.rendering.v1.RenderStateDataKey;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.player.RemotePlayer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

public final class FakePlayers {
    private FakePlayers() {}

    // Carried on an avatar's render state: set when the avatar is an NPC.
    public static final RenderStateDataKey<Boolean> NPC =
            RenderStateDataKey.create(() -> "tacticalmovement:plugin_npc");

    // Whether the avatar is a server plugin NPC and renders plain.
    public static boolean is(AvatarRenderState state) {
        // A missing value reads as null, which Boolean.TRUE.equals treats as false, so states
        // without the flag count as players.
        return state != null && Boolean.TRUE.equals(state.getData(NPC));
    }

    // Whether the player is a server plugin NPC rather than a real player,
    // judged by FakePlayerRule from its tab entry and UUID.
    public static boolean isNpc(Entity entity) {
        if (!(entity instanceof Player player)) return false;
        Minecraft mc = Minecraft.getInstance();
        ClientPacketListener connection = mc.getConnection();
        // The local player, the mod's clones and rigged bodies are never
        // NPCs, whatever the tab list says.
        boolean exempt = connection == null
                || player instanceof LocalPlayer
                || player instanceof CutsceneClone
                || BodyRig.has(player.getId());
        // There is no lookup when the player is exempt, which also keeps a null connection from
        // being dereferenced; the rule then answers false from exempt alone.
        PlayerInfo info = exempt ? null : connection.getPlayerInfo(player.getUUID());
        return FakePlayerRule.npc(exempt, info != null,
                info != null && connection.getListedOnlinePlayers().contains(info), player.getUUID());
    }

    // "/npc": lists every loaded player and how isNpc() judged it.
    // "/npc test" runs the rule's case table. "/npc spawn" places a fake
    // player three blocks in front of the local player with its skin and no
    // tab entry. "/npc clear" removes those test fakes.
    private static final List<Integer> SPAWNED = new ArrayList<>();
    /**
     * Counts down by one per spawn, so each fake gets its own negative id; it is never reset, so
     * ids stay distinct across clear.
     */
    private static int nextId = -4_000_000;

    public static LiteralArgumentBuilder<FabricClientCommandSource> command() {
        // Each branch answers 1 through say(), except list and spawn, which answer 0 when the
        // world or the connection is missing.
        return ClientCommands.literal("npc")
                .executes(FakePlayers::list)
                .then(ClientCommands.literal("test").executes(ctx -> {
                    String fails = FakePlayerRule.check();
                    return say(ctx, fails.isEmpty() ? "NPC rule: all cases pass" : fails.trim());
                }))
                .then(ClientCommands.literal("spawn").executes(FakePlayers::spawn))
                .then(ClientCommands.literal("clear").executes(ctx -> {
                    Minecraft mc = Minecraft.getInstance();
                    // n is the number of recorded ids, whether or not each one was still in the
                    // level.
                    for (int id : SPAWNED) if (mc.level != null) mc.level.removeEntity(id, Entity.RemovalReason.DISCARDED);
                    int n = SPAWNED.size();
                    SPAWNED.clear();
                    return say(ctx, n + " test NPC(s) removed");
                }));
    }

    private static int list(CommandContext<FabricClientCommandSource> ctx) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || mc.getConnection() == null) return 0;
        int n = 0;
        for (Player p : mc.level.players()) {
            // The same lookups as isNpc(), repeated here to print the entry state next to the
            // verdict.
            PlayerInfo info = mc.getConnection().getPlayerInfo(p.getUUID());
            String entry = info == null ? "no tab entry"
                    : mc.getConnection().getListedOnlinePlayers().contains(info) ? "listed" : "unlisted";
            say(ctx, p.getGameProfile().name() + " #" + p.getId() + " (uuid v" + p.getUUID().version() + ", "
                    + entry + "): " + (isNpc(p) ? "NPC, drawn plain" : "player, the mod's body"));
            n++;
        }
        return say(ctx, n + " player(s)");
    }

    private static int spawn(CommandContext<FabricClientCommandSource> ctx) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || mc.player == null || mc.getConnection() == null) return 0;
        // The local player's own tab entry, lent to the fake for its skin; it can be null, and
        // TestNpc then returns null as is.
        PlayerInfo skin = mc.getConnection().getPlayerInfo(mc.player.getUUID());
        // A client-side player with a fresh UUID and no tab entry, added to
        // the level facing the local player; clear removes it again.
        TestNpc npc = new TestNpc(mc, skin);
        npc.setId(nextId--);
        Vec3 look = mc.player.getLookAngle();
        // Drops the vertical part of the look so the fake stands 3 blocks ahead at the player's
        // height; looking straight up or down leaves a near-zero vector, which Vec3.normalize
        // turns to zero, placing the fake on the player.
        Vec3 flat = new Vec3(look.x, 0.0, look.z).normalize();
        Vec3 at = mc.player.position().add(flat.scale(3.0));
        // Turned 180 degrees from the player's yaw so the fake faces back toward them; head and
        // body rotation are set to match.
        float yaw = mc.player.getYRot() + 180.0F;
        npc.snapTo(at.x, at.y, at.z, yaw, 0.0F);
        npc.setYHeadRot(yaw);
        npc.setYBodyRot(yaw);
        // The id is set before the entity is added, so the recorded id matches the entity in the
        // level and clear can remove it by that id.
        mc.level.addEntity(npc);
        SPAWNED.add(npc.getId());
        return say(ctx, "test NPC #" + npc.getId() + " in front of you (your skin, no tab entry): "
                + (isNpc(npc) ? "NPC, drawn plain" : "player (the rule did not catch it!)"));
    }

    private static int say(CommandContext<FabricClientCommandSource> ctx, String message) {
        ctx.getSource().sendFeedback(Component.literal("[tacticaledbg] " + message));
        return 1;
    }

    // A test stand-in for a plugin NPC: it takes the local player's skin
    // through getPlayerInfo() while having no tab entry of its own, and
    // reports neither spectator nor creative mode.
    private static final class TestNpc extends RemotePlayer {
        /**
         * The borrowed entry, possibly null; getPlayerInfo() returns it instead of a lookup by the
         * fake's own UUID, which has no tab entry.
         */
        private final PlayerInfo skin;

        TestNpc(Minecraft mc, PlayerInfo skin) {
            // UUID.randomUUID() gives a version 4 UUID, so the rule judges this fake by its
            // missing tab entry alone.
            super(mc.level, new GameProfile(UUID.randomUUID(), "TestNpc"));
            this.skin = skin;
            // Copies the local player's model layers.
            getEntityData().set(DATA_PLAYER_MODE_CUSTOMISATION,
                    mc.player.getEntityData().get(DATA_PLAYER_MODE_CUSTOMISATION));
        }

        @Override
        protected PlayerInfo getPlayerInfo() {
            return skin;
        }

        @Override
        public boolean isSpectator() {
            return false;
        }

        @Override
        public boolean isCreative() {
            return false;
        }
    }
}
