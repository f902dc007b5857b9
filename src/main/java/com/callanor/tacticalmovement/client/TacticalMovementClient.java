/*
 * Client entry point: hands each client part its register() call once the game starts, in an
 * order where every part finds what it depends on already registered.
 */
package com.callanor.tacticalmovement.client;

import com.callanor.tacticalmovement.client.animation.AvatarStances;
import com.callanor.tacticalmovement.client.animation.Emotes;
import com.callanor.tacticalmovement.client.animation.GunAnim;
import com.callanor.tacticalmovement.client.animation.GunFirstPerson;
import com.callanor.tacticalmovement.client.animation.GunSounds;
import com.callanor.tacticalmovement.client.animation.GunTracers;
import com.callanor.tacticalmovement.client.animation.ZombieEyesLayer;
import com.callanor.tacticalmovement.client.animation.ZombieRise;
import com.callanor.tacticalmovement.client.cosmetics.DressingRoom;
import com.callanor.tacticalmovement.client.cosmetics.physics.FigureOptions;
import com.callanor.tacticalmovement.client.cosmetics.physics.GarmentCloth;
import com.callanor.tacticalmovement.client.cutscene.GameOverCutscene;
import com.callanor.tacticalmovement.client.debug.DevCommands;
import com.callanor.tacticalmovement.client.wounds.BlockMarks;
import com.callanor.tacticalmovement.client.wounds.WoundFx;
import com.callanor.tacticalmovement.client.zombie.HitAnswers;
import com.callanor.tacticalmovement.client.zombie.ZombieBurn;
import com.callanor.tacticalmovement.client.zombie.ZombieCrawlers;
import com.callanor.tacticalmovement.client.zombie.ZombieFx;
import com.callanor.tacticalmovement.client.zombie.ZombieKinds;
import com.callanor.tacticalmovement.client.zombie.ZombieModel;
import com.callanor.tacticalmovement.client.zombie.ZombieShock;

import com.callanor.tacticalmovement.movement.MovementStateAccess;
import com.callanor.tacticalmovement.network.MovementStatePayload;
import com.callanor.tacticalmovement.client.npc.FakePlayers;
import com.callanor.tacticalmovement.client.zombie.ZombieFigureCommand;
import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.rendering.v1.LivingEntityRenderLayerRegistrationCallback;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.world.entity.EntityTypes;

/**
 * Runs once at client start: it calls each client part's register(), then wires up what belongs to
 * no single part. That covers three command trees, an eye layer for zombie renderers, two
 * end-of-tick listeners and the receiver for the server's movement state. Each state packet
 * updates two places: the AvatarStances table keyed by entity id, and the matching entity's own
 * stance and dive ticks. The entity's dimensions are then recomputed.
 */
public final class TacticalMovementClient implements ClientModInitializer {
    @Override
    public void onInitializeClient() {
        GameHud.register();
        PlayerHud.register();
        RoundHud.register();
        StaminaHud.register();
        ScopeHud.register();
        PowerUpHud.register();
        ChatFeed.register();
        BloodFx.register();
        ScreenFx.register();
        BusPlatform.register();
        NoclipClient.register();
        MovementKeys.register();
        DressingRoom.register();
        FigureOptions.register();
        GarmentCloth.register();
        GameOverCutscene.register();
        ZombieKinds.register();
        ZombieModel.register();
        ZombieShock.register();
        ZombieBurn.register();
        ZombieCrawlers.register();
        ZombieFx.register();
        HitAnswers.register();
        GunTracers.register();
        GunSounds.register();
        ZombieRise.register();
        GunAnim.register();
        GunFirstPerson.registerDebug();
        BlockMarks.register();
        WoundFx.register();
        DevCommands.register();
        // Command trees that no part registers itself.
        ClientCommandRegistrationCallback.EVENT.register((dispatcher, access) -> {
            // The callback can run more than once, each time the client's command dispatcher is
            // built, so the trees are built afresh inside it rather than once up front.
            dispatcher.register(ZombieFigureCommand.build());
            dispatcher.register(FakePlayers.command());
            dispatcher.register(Emotes.command());
        });
        // Zombies drawn by the vanilla model wear the mod's eyes.
        LivingEntityRenderLayerRegistrationCallback.EVENT.register((type, renderer, helper, context) -> {
            // Only the zombie type gets the layer, and every other living renderer is left
            // untouched. The raw cast lets the layer take the renderer whatever its generic types
            // are.
            if (type == EntityTypes.ZOMBIE) helper.register(new ZombieEyesLayer<>((LivingEntityRenderer) renderer));
        });
        // The server's stance for an entity lands on the client's copy of it, whose blends ease
        // toward it tick by tick.
        ClientTickEvents.END_CLIENT_TICK.register(AvatarStances::tick);
        // Registered after the AvatarStances listener. KnifeEditor reads raw key codes itself
        // rather than going through key bindings.
        ClientTickEvents.END_CLIENT_TICK.register(KnifeEditor::tick);
        ClientPlayNetworking.registerGlobalReceiver(MovementStatePayload.TYPE, (payload, context) -> {
            // The table is updated first and unconditionally. A stance sent before a level exists,
            // or for an entity the client has not loaded, is still kept under its id.
            AvatarStances.set(payload.entityId(), payload.stance(), payload.diveTicks());
            // The entity copy is touched only when a level is loaded and the id resolves to an
            // entity carrying movement state. Otherwise the packet ends here.
            if (context.client().level != null
                    && context.client().level.getEntity(payload.entityId()) instanceof MovementStateAccess state) {
                state.tacticalMovement$setStance(payload.stance());
                // Both values are written before the dimensions are refreshed. A size that depends
                // on stance or dive is then recomputed from the new values rather than the old
                // ones.
                state.tacticalMovement$setDiveTicks(payload.diveTicks());
                ((net.minecraft.world.entity.Entity) state).refreshDimensions();
            }
        });
    }
}
