/*
 * Registers the client /zombiefig command tree. The bare command and stats print the figure's
 * stats, on and off switch the mesh body, and hit and corpse paint test wounds or corpses on
 * nearby zombies. The remaining branches write debug settings into static fields of the zombie
 * classes. Each of mouth, kind, look, walk, female and detail has an auto choice that restores the
 * field's "use the zombie's own value" sentinel: NaN, null, 0 or -1. Every branch answers through
 * say.
 */
package com.callanor.tacticalmovement.client.zombie;

import com.mojang.brigadier.arguments.FloatArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.callanor.tacticalmovement.client.wounds.Corpses;
import com.callanor.tacticalmovement.client.wounds.WoundFx;
import com.callanor.tacticalmovement.network.BloodPayload;

import java.util.function.Consumer;

import net.fabricmc.fabric.api.client.command.v2.ClientCommands;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.minecraft.world.phys.Vec3;

/** {@code /zombiefig}: client debug switches for the mesh zombie body, and test hits on nearby zombies. */
public final class ZombieFigureCommand {
    private ZombieFigureCommand() {
    }

    public static LiteralArgumentBuilder<FabricClientCommandSource> build() {
        // The bare command prints the same stats as the stats branch.
        return ClientCommands.literal("zombiefig")
                .executes(ctx -> say(ctx, ZombieFigure.stats()))
                .then(ClientCommands.literal("stats").executes(ctx -> say(ctx, ZombieFigure.stats())))
                .then(ClientCommands.literal("on").executes(ctx -> {
                    ZombieFigure.enabled = true;
                    // Switching on also clears the failure flag and all caches, so a body that
                    // failed earlier is tried again; off only clears the flag enabled.
                    ZombieFigure.reset();
                    return say(ctx, "mesh zombie body ON");
                }))
                .then(ClientCommands.literal("off").executes(ctx -> {
                    ZombieFigure.enabled = false;
                    return say(ctx, "mesh zombie body OFF (Blockbench boxes)");
                }))
                .then(ClientCommands.literal("hit")
                        .executes(ctx -> say(ctx, hit(false) + " zombie(s) hit (wounds painted)")))
                .then(ClientCommands.literal("corpse")
                        .executes(ctx -> say(ctx, hit(true) + " corpse(s) left (the zombies stay: /kill them)")))
                .then(toggle("bones", v -> ZombieFigure.showBones = v))
                .then(toggle("wire", v -> ZombieFigure.showWire = v))
                .then(toggle("shade", v -> ZombieShading.enabled = v))
                // hold every jaw open by a fixed amount
                .then(ClientCommands.literal("mouth")
                        .then(ClientCommands.literal("auto").executes(ctx -> {
                            // NaN hands each jaw back to its own opening.
                            ZombieMouth.force = Float.NaN;
                            return say(ctx, "mouths: as they come");
                        }))
                        .then(ClientCommands.argument("open", FloatArgumentType.floatArg(0, 1)).executes(ctx -> {
                            // The float argument type already limits the value to 0..1.
                            ZombieMouth.force = FloatArgumentType.getFloat(ctx, "open");
                            return say(ctx, "every jaw held " + ZombieMouth.force + " open");
                        })))
                // draw every zombie as one kind
                .then(ClientCommands.literal("kind")
                        .then(ClientCommands.argument("kind", StringArgumentType.word()).executes(ctx -> {
                            String k = StringArgumentType.getString(ctx, "kind");
                            if (k.equals("auto")) {
                                ZombieKinds.debugKind = null;
                                return say(ctx, "zombie kinds: as they are");
                            }
                            // Only these five words are accepted besides auto; anything else is
                            // answered with the list and leaves debugKind unchanged.
                            if (!k.equals("none") && !k.equals("screamer") && !k.equals("giant")
                                    && !k.equals("soldier") && !k.equals("denizen")) {
                                return say(ctx, "kind must be screamer, giant, soldier, denizen, none or auto");
                            }
                            ZombieKinds.debugKind = k;
                            return say(ctx, "every zombie drawn as: " + k);
                        })))
                .then(ClientCommands.literal("look")
                        .then(ClientCommands.literal("auto").executes(ctx -> {
                            // 0 is the "own look" sentinel; forced looks are 1 to 64.
                            ZombieModel.debugLook = 0;
                            return say(ctx, "zombie looks: their own");
                        }))
                        .then(ClientCommands.argument("look", IntegerArgumentType.integer(1, 64)).executes(ctx -> {
                            ZombieModel.debugLook = IntegerArgumentType.getInteger(ctx, "look");
                            return say(ctx, "every ordinary zombie in look " + ZombieModel.debugLook);
                        })))
                // force one walk style on everybody
                .then(ClientCommands.literal("walk")
                        .then(ClientCommands.literal("auto").executes(ctx -> {
                            // 0 is the "own walk" sentinel; forced styles are 1 to 11.
                            ZombieModel.debugWalk = 0;
                            return say(ctx, "walk styles: their own");
                        }))
                        .then(ClientCommands.argument("style", IntegerArgumentType.integer(1, ZombieModel.WALKS)).executes(ctx -> {
                            ZombieModel.debugWalk = IntegerArgumentType.getInteger(ctx, "style");
                            return say(ctx, "every zombie walks / sprints in style " + ZombieModel.debugWalk);
                        })))
                // force the female figure weight
                .then(ClientCommands.literal("female")
                        .then(ClientCommands.literal("auto").executes(ctx -> {
                            ZombieFigure.forceFemale = Float.NaN;
                            // The reply names the looks listed in ZombieLooks.FEMALE_LOOKS.
                            return say(ctx, "female figure: by look (" + ZombieLooks.FEMALE_LOOKS + " at 0.2)");
                        }))
                        .then(ClientCommands.argument("weight", FloatArgumentType.floatArg(0, 1)).executes(ctx -> {
                            ZombieFigure.forceFemale = FloatArgumentType.getFloat(ctx, "weight");
                            return say(ctx, "every zombie's female figure weight: " + ZombieFigure.forceFemale);
                        })))
                // which mesh detail everybody gets, instead of the distance
                .then(ClientCommands.literal("detail")
                        .then(ClientCommands.literal("auto").executes(ctx -> {
                            // Any negative value makes submit choose detail from distance again.
                            ZombieFigure.forceDetail = -1;
                            return say(ctx, "mesh detail by distance");
                        }))
                        .then(ClientCommands.argument("level", IntegerArgumentType.integer(ZombieBody.HIGH, ZombieBody.LOW)).executes(ctx -> {
                            // Levels 0 to 2 match the bands submit derives from distance, from 0
                            // under 4 blocks to 2 up to 48 blocks.
                            ZombieFigure.forceDetail = IntegerArgumentType.getInteger(ctx, "level");
                            return say(ctx, "mesh detail " + ZombieFigure.forceDetail + " for every zombie");
                        })));
    }

    /**
     * Builds a name on/off pair that passes true or false to the setter and echoes the new state.
     */
    private static LiteralArgumentBuilder<FabricClientCommandSource> toggle(String name, Consumer<Boolean> set) {
        return ClientCommands.literal(name)
                .then(ClientCommands.literal("on").executes(ctx -> {
                    set.accept(true);
                    return say(ctx, name + " on");
                }))
                .then(ClientCommands.literal("off").executes(ctx -> {
                    set.accept(false);
                    return say(ctx, name + " off");
                }));
    }

    /**
     * Hit every zombie within 12 blocks of the player three times, aimed from the
     * player's eye. With {@code killed}, leave a corpse behind as well.
     */
    private static int hit(boolean killed) {
        var mc = Minecraft.getInstance();
        // Without a player or a level there is nothing to aim from, so no zombie is counted.
        if (mc.player == null || mc.level == null) {
            return 0;
        }
        int n = 0;
        Vec3 eye = mc.player.getEyePosition();
        // The search area is the player's bounding box grown by 12 blocks on every side, so it is
        // a box rather than a sphere.
        for (Zombie z : mc.level.getEntitiesOfClass(Zombie.class, mc.player.getBoundingBox().inflate(12))) {
            // Three hits per zombie; only the 1.65 hit passes 3 in that payload field, and the
            // other two pass 0.
            for (double h : new double[]{1.25, 1.65, 0.5}) {
                // heights are for a 1.95-block zombie, scaled to this one's
                Vec3 at = z.position().add(0, h * z.getBbHeight() / 1.95, 0);
                // Each hit comes along the line from the player's eye to the hit point, as a unit
                // vector.
                Vec3 dir = at.subtract(eye).normalize();
                BloodPayload p = new BloodPayload(at.x, at.y, at.z, z.getId(), false, h > 1.5 ? BloodPayload.HEADSHOT : BloodPayload.SHOT,
                        (float) dir.x, (float) dir.y, (float) dir.z);
                WoundFx.onHit(mc, p);
            }
            if (killed) {
                Vec3 dir = z.position().subtract(eye).normalize();
                // The corpse payload sits 1.2 blocks above the zombie's feet, has its flag set to
                // true, and drops the vertical part of the direction.
                Corpses.spawn(mc, new BloodPayload(z.getX(), z.getY() + 1.2, z.getZ(), z.getId(), true, BloodPayload.SHOT,
                        (float) dir.x, 0, (float) dir.z));
            }
            // The count is one per zombie, not one per hit, which is what the reply reports.
            n++;
        }
        return n;
    }

    /**
     * Every reply is prefixed with [zombiefig], and returning 1 reports the command as run once.
     */
    private static int say(CommandContext<FabricClientCommandSource> ctx, String message) {
        ctx.getSource().sendFeedback(Component.literal("[zombiefig] " + message));
        return 1;
    }
}
