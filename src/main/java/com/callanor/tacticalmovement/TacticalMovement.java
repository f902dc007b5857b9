/*
 * Sets up the mod once at startup, on clients and servers alike. It first registers every custom
 * payload type with its codec and direction, then connects the server-side movement controller to
 * three inputs. Each movement request a client sends goes to handleRequest with the sending player
 * and its action, each joining player is handed to synchronizeWith, and tick runs at the end of
 * every server tick. Of all the payload types registered, only the movement request gets a
 * receiver here.
 */
package com.callanor.tacticalmovement;

import com.callanor.tacticalmovement.network.AimPayload;
import com.callanor.tacticalmovement.network.AreasPayload;
import com.callanor.tacticalmovement.network.BloodPayload;
import com.callanor.tacticalmovement.network.BurnPayload;
import com.callanor.tacticalmovement.network.BusPayload;
import com.callanor.tacticalmovement.network.CosmeticActionPayload;
import com.callanor.tacticalmovement.network.CosmeticRoomPayload;
import com.callanor.tacticalmovement.network.CrawlerPayload;
import com.callanor.tacticalmovement.network.DownedPayload;
import com.callanor.tacticalmovement.network.FigureSizePayload;
import com.callanor.tacticalmovement.network.FigureSizesPayload;
import com.callanor.tacticalmovement.network.GameOverPayload;
import com.callanor.tacticalmovement.network.GrenadeRequestPayload;
import com.callanor.tacticalmovement.network.GunAnimPayload;
import com.callanor.tacticalmovement.network.HitQueryPayload;
import com.callanor.tacticalmovement.network.HitReplyPayload;
import com.callanor.tacticalmovement.network.HudPayload;
import com.callanor.tacticalmovement.network.ImpactPayload;
import com.callanor.tacticalmovement.network.LatchPayload;
import com.callanor.tacticalmovement.network.MovementRequestPayload;
import com.callanor.tacticalmovement.network.MovementStatePayload;
import com.callanor.tacticalmovement.network.NoclipStatePayload;
import com.callanor.tacticalmovement.network.NoclipTogglePayload;
import com.callanor.tacticalmovement.network.PapPayload;
import com.callanor.tacticalmovement.network.PowerUpsPayload;
import com.callanor.tacticalmovement.network.ReloadRequestPayload;
import com.callanor.tacticalmovement.network.RisePayload;
import com.callanor.tacticalmovement.network.RoundPayload;
import com.callanor.tacticalmovement.network.SandPayload;
import com.callanor.tacticalmovement.network.ShockPayload;
import com.callanor.tacticalmovement.network.StaminaPayload;
import com.callanor.tacticalmovement.network.TracerPayload;
import com.callanor.tacticalmovement.network.TriggerPayload;
import com.callanor.tacticalmovement.network.ZombieActPayload;
import com.callanor.tacticalmovement.server.ServerMovementController;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.resources.Identifier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Common entry point: registers the payload types and wires the server-side movement
 * controller to packets, player joins and server ticks.
 */
public final class TacticalMovement implements ModInitializer {
    /**
     * The namespace used by id(), for example for the blood HUD layer, and the name of the shared
     * logger.
     */
    public static final String MOD_ID = "tacticalmovement";
    /**
     * One logger for the whole mod, named after the mod id.
     */
    public static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);

    /**
     * Builds an identifier in the mod's namespace, so id("blood") gives tacticalmovement:blood;
     * Minecraft rejects paths with characters an identifier may not hold.
     */
    public static Identifier id(final String path) {
        return Identifier.fromNamespaceAndPath(MOD_ID, path);
    }

    /**
     * Payload types are registered before any receiver, because Fabric refuses a receiver for a
     * type with no registered codec. The join and tick hooks only subscribe to events here and do
     * no work yet.
     */
    @Override
    public void onInitialize() {
        // ---- payload types ----
        // client -> server
        PayloadTypeRegistry.serverboundPlay().register(MovementRequestPayload.TYPE, MovementRequestPayload.STREAM_CODEC);
        // Each call pairs a payload's type with the codec that writes and reads it. Both ends of a
        // connection need the same list, which holds because this runs on client and server.
        PayloadTypeRegistry.serverboundPlay().register(ReloadRequestPayload.TYPE, ReloadRequestPayload.STREAM_CODEC);
        PayloadTypeRegistry.serverboundPlay().register(GrenadeRequestPayload.TYPE, GrenadeRequestPayload.STREAM_CODEC);
        PayloadTypeRegistry.serverboundPlay().register(NoclipTogglePayload.TYPE, NoclipTogglePayload.STREAM_CODEC);
        // Clientbound types travel from server to client. Serverbound entries continue further
        // down, mixed in with these, so each line's direction comes from its registry call rather
        // than from the section comment.
        PayloadTypeRegistry.clientboundPlay().register(MovementStatePayload.TYPE, MovementStatePayload.STREAM_CODEC);
        PayloadTypeRegistry.clientboundPlay().register(GameOverPayload.TYPE, GameOverPayload.STREAM_CODEC);
        PayloadTypeRegistry.clientboundPlay().register(NoclipStatePayload.TYPE, NoclipStatePayload.STREAM_CODEC);
        PayloadTypeRegistry.clientboundPlay().register(StaminaPayload.TYPE, StaminaPayload.STREAM_CODEC);
        PayloadTypeRegistry.clientboundPlay().register(DownedPayload.TYPE, DownedPayload.STREAM_CODEC);
        PayloadTypeRegistry.clientboundPlay().register(BloodPayload.TYPE, BloodPayload.STREAM_CODEC);
        PayloadTypeRegistry.clientboundPlay().register(RoundPayload.TYPE, RoundPayload.STREAM_CODEC);
        PayloadTypeRegistry.clientboundPlay().register(PowerUpsPayload.TYPE, PowerUpsPayload.STREAM_CODEC);
        PayloadTypeRegistry.clientboundPlay().register(HudPayload.TYPE, HudPayload.STREAM_CODEC);
        PayloadTypeRegistry.clientboundPlay().register(RisePayload.TYPE, RisePayload.STREAM_CODEC);
        PayloadTypeRegistry.clientboundPlay().register(CrawlerPayload.TYPE, CrawlerPayload.STREAM_CODEC);
        PayloadTypeRegistry.clientboundPlay().register(GunAnimPayload.TYPE, GunAnimPayload.STREAM_CODEC);
        PayloadTypeRegistry.clientboundPlay().register(PapPayload.TYPE, PapPayload.STREAM_CODEC);
        PayloadTypeRegistry.clientboundPlay().register(BusPayload.TYPE, BusPayload.STREAM_CODEC);
        PayloadTypeRegistry.clientboundPlay().register(TracerPayload.TYPE, TracerPayload.STREAM_CODEC);
        PayloadTypeRegistry.clientboundPlay().register(ShockPayload.TYPE, ShockPayload.STREAM_CODEC);
        PayloadTypeRegistry.clientboundPlay().register(BurnPayload.TYPE, BurnPayload.STREAM_CODEC);
        PayloadTypeRegistry.clientboundPlay().register(ZombieActPayload.TYPE, ZombieActPayload.STREAM_CODEC);
        PayloadTypeRegistry.clientboundPlay().register(LatchPayload.TYPE, LatchPayload.STREAM_CODEC);
        PayloadTypeRegistry.clientboundPlay().register(AreasPayload.TYPE, AreasPayload.STREAM_CODEC);
        PayloadTypeRegistry.clientboundPlay().register(SandPayload.TYPE, SandPayload.STREAM_CODEC);
        // The hit query goes to the client while the hit reply registered next comes back to the
        // server; both directions must be registered for either message to decode.
        PayloadTypeRegistry.clientboundPlay().register(HitQueryPayload.TYPE, HitQueryPayload.STREAM_CODEC);
        PayloadTypeRegistry.serverboundPlay().register(HitReplyPayload.TYPE, HitReplyPayload.STREAM_CODEC);
        // Cosmetic room data flows to the client and cosmetic actions flow back to the server.
        PayloadTypeRegistry.clientboundPlay().register(CosmeticRoomPayload.TYPE, CosmeticRoomPayload.STREAM_CODEC);
        PayloadTypeRegistry.serverboundPlay().register(CosmeticActionPayload.TYPE, CosmeticActionPayload.STREAM_CODEC);
        // The plural figure sizes type goes to clients; the singular figure size type comes from a
        // client.
        PayloadTypeRegistry.clientboundPlay().register(FigureSizesPayload.TYPE, FigureSizesPayload.STREAM_CODEC);
        PayloadTypeRegistry.serverboundPlay().register(FigureSizePayload.TYPE, FigureSizePayload.STREAM_CODEC);
        PayloadTypeRegistry.clientboundPlay().register(ImpactPayload.TYPE, ImpactPayload.STREAM_CODEC);
        // Trigger and aim are both client-to-server inputs.
        PayloadTypeRegistry.serverboundPlay().register(TriggerPayload.TYPE, TriggerPayload.STREAM_CODEC);
        PayloadTypeRegistry.serverboundPlay().register(AimPayload.TYPE, AimPayload.STREAM_CODEC);

        // ---- server: apply movement requests ----
        ServerPlayNetworking.registerGlobalReceiver(MovementRequestPayload.TYPE,
                (payload, context) -> ServerMovementController.handleRequest(context.player(), payload.action()));

        // Fires once a player's play connection is ready on the server; the sender and server
        // arguments are ignored and only the joining player is passed on.
        ServerPlayConnectionEvents.JOIN.register((handler, sender, server) ->
                ServerMovementController.synchronizeWith(handler.player));

        // The method reference receives the MinecraftServer after the worlds have ticked, twenty
        // times a second at normal speed.
        ServerTickEvents.END_SERVER_TICK.register(ServerMovementController::tick);

        // Logged once registration has finished, on each side that loads the mod.
        LOGGER.info("MZ-Movement initialized");
    }
}
