/*
 * Client side of the dressing room. register sets up figure sync, a development-only command, and
 * a receiver for CosmeticRoomPayload. Each payload is decoded into RoomData; if decoding fails, a
 * warning is logged and the payload is dropped. An open DressingRoomScreen receives the update.
 * Otherwise a new screen opens, but only when the data asks to open and a player exists. The
 * package-visible testRoom flag is set by the command's local opening and cleared by every payload
 * that decodes.
 */
package com.callanor.tacticalmovement.client.cosmetics;

import com.mojang.brigadier.arguments.FloatArgumentType;
import com.callanor.tacticalmovement.TacticalMovement;
import com.callanor.tacticalmovement.client.cosmetics.physics.FigureSizes;
import com.callanor.tacticalmovement.network.CosmeticRoomPayload;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import net.fabricmc.fabric.api.client.rendering.v1.LivingEntityRenderLayerRegistrationCallback;
import net.minecraft.client.renderer.entity.player.AvatarRenderer;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.ClientCommands;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;

/** The live dressing-room payload's round trip. */
public final class DressingRoom {
    /** A test opening, left waiting on the server's first word. */
    static boolean testRoom;

    private DressingRoom() {}

    public static void register() {
        FigureSync.register();
        // Players wear their clothing and cloaks through this layer.
        LivingEntityRenderLayerRegistrationCallback.EVENT.register((type, renderer, helper, context) -> {
            if (renderer instanceof AvatarRenderer<?> avatar) helper.register(new ClothingLayer(avatar, context));
        });

        if (FabricLoader.getInstance().isDevelopmentEnvironment()) {
            // Forms: no argument keeps the figure, male optionally sets muscle, and female takes
            // bust then hips. For example, "female 0.8 0.3" chooses sizes 0.8 and 0.3 and leaves
            // muscle alone, while "male 0.6" sets sizes to 0 and muscle to 0.6.
            ClientCommandRegistrationCallback.EVENT.register((dispatcher, registryAccess) -> dispatcher.register(
                    ClientCommands.literal("devdressingroom")
                            // no body type — the current figure is kept
                            .executes(ctx -> testOpen(null))
                            .then(ClientCommands.literal("male")
                                    .executes(ctx -> testOpen(false))
                                    .then(ClientCommands.argument("muscle", FloatArgumentType.floatArg(0.0f, 1.0f))
                                            .executes(ctx -> testOpen(
                                                    false, 0.0f, 0.0f, FloatArgumentType.getFloat(ctx, "muscle")))))
                            .then(ClientCommands.literal("female")
                                    .executes(ctx -> testOpen(true))
                                    .then(ClientCommands.argument("bust", FloatArgumentType.floatArg(0.0f, 1.0f))
                                            .then(ClientCommands.argument("hips", FloatArgumentType.floatArg(0.0f, 1.0f))
                                                    .executes(ctx -> testOpen(
                                                            true,
                                                            FloatArgumentType.getFloat(ctx, "bust"),
                                                            FloatArgumentType.getFloat(ctx, "hips"),
                                                            -1.0f)))))));
        }

        ClientPlayNetworking.registerGlobalReceiver(CosmeticRoomPayload.TYPE, (payload, context) -> {
            RoomData data;
            try {
                data = RoomData.read(payload.data());
            } catch (IOException e) {
                TacticalMovement.LOGGER.warn("Could not read the dressing room", e);
                return;
            }
            // Cleared only after a successful read, because the failed read has already returned.
            testRoom = false;
            Screen current = context.client().gui.screen();
            // An already-open screen takes the update even when data.open() is false.
            if (current instanceof DressingRoomScreen open) {
                open.update(data);
            } else if (data.open() && context.client().player != null) {
                context.client().gui.setScreen(new DressingRoomScreen(data));
            }
        });
    }

    /** Opens a client-only test room. */
    private static int testOpen(Boolean female) {
        // A bare body type, such as "female" alone, uses 0.5 for both sizes and passes no muscle.
        float size = 0.5f;
        return testOpen(female, size, size, -1.0f);
    }

    /**
     * A negative muscle means leave muscle unchanged. A null female means leave the chosen sizes
     * unchanged. For male, bust and hips are forced to 0.
     */
    private static int testOpen(Boolean female, float bust, float hips, float muscle) {
        // the figure change and the screen happen as a task on the client thread
        Minecraft client = Minecraft.getInstance();
        // Queued onto the client thread; the command returns before the task runs.
        client.execute(() -> {
            if (female != null && client.player != null) {
                FigureSizes.setChosen(client.player.getUUID(), female ? bust : 0.0f, female ? hips : 0.0f);
            }
            if (muscle >= 0.0f && client.player != null) {
                FigureSizes.setMuscle(client.player.getUUID(), muscle);
            }
            testRoom = true;
            // The screen opens even without a player; only the figure changes need one.
            client.gui.setScreen(new DressingRoomScreen(new RoomData(true, null, "", true, List.of(), Map.of())));
        });
        // Brigadier reads 1 as a single success.
        return 1;
    }
}
