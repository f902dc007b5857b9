/*
 * Builds the client-side /e command, which lists emotes and toggles them on the local player. Pose
 * literals come from the keys of FigurePoses.POSES, minus names in ANIMATIONS; shake has its own
 * literal handled by ShakeAnim. Pose handlers start a pose through FigurePoses, and repeating the
 * same pose on the same side turns it off instead. Every handler reports back through chat
 * feedback and returns 1.
 */
package com.callanor.tacticalmovement.client.animation;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import java.util.List;

import net.fabricmc.fabric.api.client.command.v2.ClientCommands;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.minecraft.ChatFormatting;
import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.MutableComponent;

/**
 * The <b>client</b> {@code /e} command. Lists the emote poses and animations and
 * plays them <em>locally</em> on the player; moving, jumping or {@code /e off}
 * ends them. Poses come from {@link FigurePoses}.
 */
public final class Emotes {
    private Emotes() {
    }

    /** Names played as animations rather than static poses. */
    private static final List<String> ANIMATIONS = List.of("shake");

    /**
     * Builds the {@code /e} tree: bare {@code /e} lists everything, {@code off} /
     * {@code stop} end the emote, plus one literal per pose and {@code shake}.
     */
    public static LiteralArgumentBuilder<FabricClientCommandSource> command() {
        // requires makes /e unavailable when there is no player, which lets the handlers call
        // getPlayer().getId() directly.
        LiteralArgumentBuilder<FabricClientCommandSource> cmd = ClientCommands.literal("e")
                .requires(source -> source.getPlayer() != null)
                .executes(ctx -> Emotes.list(ctx.getSource()))
                .then(ClientCommands.literal("off").executes(ctx -> Emotes.off(ctx.getSource())))
                .then(ClientCommands.literal("stop").executes(ctx -> Emotes.off(ctx.getSource())));

        for (String name : FigurePoses.POSES.keySet()) {
            if (ANIMATIONS.contains(name)) continue;
            // Sided poses: the bare name or `right` plays the right side,
            // `left` plays it mirrored.
            LiteralArgumentBuilder<FabricClientCommandSource> lit =
                    ClientCommands.literal(name).executes(ctx -> Emotes.pose(ctx.getSource(), name, false));
            // Unsided poses get only the bare literal.
            if (FigurePoses.isSided(name)) {
                lit.then(ClientCommands.literal("right").executes(ctx -> Emotes.pose(ctx.getSource(), name, false)));
                lit.then(ClientCommands.literal("left").executes(ctx -> Emotes.pose(ctx.getSource(), name, true)));
            }
            cmd.then(lit);
        }

        cmd.then(ClientCommands.literal("shake").executes(ctx -> Emotes.shake(ctx.getSource())));
        return cmd;
    }

    private static int pose(FabricClientCommandSource src, String name, boolean left) {
        int id = src.getPlayer().getId();
        // The same pose on the same side toggles off; otherwise start is called with the requested
        // name and side.
        if (FigurePoses.isPosed(id, name) && FigurePoses.isMirrored(id) == left) {
            return off(src);
        }
        FigurePoses.start(id, name, left);
        src.sendFeedback(Component.literal(
                name + (left ? " (left)" : "") + ": move, jump or /e off to stop").withStyle(ChatFormatting.GRAY));
        return 1;
    }

    private static int shake(FabricClientCommandSource src) {
        int id = src.getPlayer().getId();
        if (ShakeAnim.isActive(id)) {
            return off(src);
        }
        ShakeAnim.start(id);
        // Switches the camera to the third-person back view.
        Minecraft.getInstance().options.setCameraType(CameraType.THIRD_PERSON_BACK); // see it shake
        src.sendFeedback(Component.literal("shake: move, jump or /e off to stop").withStyle(ChatFormatting.GRAY));
        return 1;
    }

    private static int off(FabricClientCommandSource src) {
        // was reports whether FigurePoses had an active emote for this player.
        boolean was = FigurePoses.stop(src.getPlayer().getId());
        src.sendFeedback(Component.literal(was ? "Back to normal." : "No emote is on.").withStyle(ChatFormatting.GRAY));
        return 1;
    }

    private static int list(FabricClientCommandSource src) {
        MutableComponent poses = Component.literal("Poses:").withStyle(ChatFormatting.GOLD);
        for (String name : FigurePoses.POSES.keySet()) {
            // Sided names are marked with a trailing asterisk.
            if (!ANIMATIONS.contains(name)) poses.append(Component.literal(" ")).append(entry(name, FigurePoses.isSided(name)));
        }
        MutableComponent anims = Component.literal("Animations:").withStyle(ChatFormatting.GOLD);
        for (String name : ANIMATIONS) {
            anims.append(Component.literal(" ")).append(entry(name, false));
        }
        src.sendFeedback(poses);
        src.sendFeedback(anims);
        // The hint explains the asterisk and the left or right suffix.
        src.sendFeedback(Component.literal(
                "Click one or type /e <name> (* = add left or right); /e off, moving or jumping stops it")
                .withStyle(ChatFormatting.GRAY));
        return 1;
    }

    /** Clickable entry that suggests {@code /e <name>}, plus a {@code /e <name>} hover hint. */
    private static Component entry(String name, boolean sided) {
        // SuggestCommand puts the text into the chat box rather than running it; the hover text
        // shows the optional side argument for sided poses.
        return Component.literal(name + (sided ? "*" : "")).withStyle(s -> s.withColor(ChatFormatting.YELLOW)
                .withClickEvent(new ClickEvent.SuggestCommand("/e " + name))
                .withHoverEvent(new HoverEvent.ShowText(Component.literal(
                        "/e " + name + (sided ? " [left|right]" : "")))));
    }

}
