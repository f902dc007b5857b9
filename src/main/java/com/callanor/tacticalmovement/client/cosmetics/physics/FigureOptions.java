/*
 * Persists and toggles whether figures are shown on other players. register loads the saved value
 * into FigureSizes and adds the client command /mzfigure. The bare command or "others" reports the
 * setting, while "others on|off" changes it, clears GarmentPhysics, saves and reports.
 */
package com.callanor.tacticalmovement.client.cosmetics.physics;

import com.mojang.brigadier.context.CommandContext;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import net.fabricmc.fabric.api.client.rendering.v1.LivingEntityRenderLayerRegistrationCallback;
import net.minecraft.client.renderer.entity.player.AvatarRenderer;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.ClientCommands;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.network.chat.Component;

public final class FigureOptions {

    /**
     * Resolved once, in Fabric's config directory, when the class loads.
     */
    private static final Path FILE = FabricLoader.getInstance()
            .getConfigDir().resolve("mz-movement-figure.properties");
    private static final String OTHERS = "showOthers";

    private FigureOptions() {}

    public static void register() {
        load();
        // Players draw their figure through this layer.
        LivingEntityRenderLayerRegistrationCallback.EVENT.register((type, renderer, helper, context) -> {
            if (renderer instanceof AvatarRenderer<?> avatar) helper.register(new FigureLayer(avatar));
        });
        ClientCommandRegistrationCallback.EVENT.register((dispatcher, registryAccess) ->
                dispatcher.register(ClientCommands.literal("mzfigure")
                        .executes(FigureOptions::status)
                        .then(ClientCommands.literal("others")
                                .executes(FigureOptions::status)
                                .then(ClientCommands.literal("on")
                                        .executes(ctx -> setOthers(ctx, true)))
                                .then(ClientCommands.literal("off")
                                        .executes(ctx -> setOthers(ctx, false))))));
    }

    /**
     * Changes the setting before saving; the status line then reads the value back from
     * FigureSizes.
     */
    private static int setOthers(CommandContext<FabricClientCommandSource> ctx, boolean on) {
        FigureSizes.setShowOthers(on);
        GarmentPhysics.clear();
        save();
        return status(ctx);
    }

    private static int status(CommandContext<FabricClientCommandSource> ctx) {
        ctx.getSource().sendFeedback(Component.literal("[mzfigure] figures on other players: "
                + (FigureSizes.showOthers() ? "on" : "off")
                + " (/mzfigure others on|off; your own figure is unaffected)"));
        return 1;
    }

    private static void load() {
        if (!Files.isRegularFile(FILE)) return;
        Properties p = new Properties();
        try (Reader r = Files.newBufferedReader(FILE)) {
            p.load(r);
            // Only the word false, in any case and ignoring surrounding spaces, turns it off; a
            // missing key or any other text means on.
            FigureSizes.setShowOthers(!"false".equalsIgnoreCase(
                    p.getProperty(OTHERS, "true").trim()));
        } catch (IOException | IllegalArgumentException ignored) {
            // unreadable: keep the current setting
        }
    }

    private static void save() {
        Properties p = new Properties();
        p.setProperty(OTHERS, Boolean.toString(FigureSizes.showOthers()));
        try {
            // Creates the config directory first in case it does not exist yet; the file is then
            // rewritten whole with only this key.
            Files.createDirectories(FILE.getParent());
            try (Writer w = Files.newBufferedWriter(FILE)) {
                p.store(w, "MZ-Movement female figure options (/mzfigure)");
            }
        } catch (IOException ignored) {
            // the toggle still works for this session
        }
    }
}
