/*
 * Runs the server side of player stances and stamina. handleRequest checks each stance change a
 * client asks for and applies the ones that pass. tick runs for every online player: it drains or
 * regenerates stamina, counts dives down to PRONE, forces STANDING where stances are not allowed,
 * and caps horizontal speed while crouching or prone. Every stance change goes through setStance,
 * which stores the stance and dive ticks, applies the crouch speed modifier, refreshes the
 * player's dimensions and broadcasts the new state to every player. LAST_DIVE keeps each player's
 * last dive time across calls to enforce the cooldown.
 */
package com.callanor.tacticalmovement.server;

import com.callanor.tacticalmovement.TacticalMovement;
import com.callanor.tacticalmovement.movement.MovementAction;
import com.callanor.tacticalmovement.movement.MovementStance;
import com.callanor.tacticalmovement.movement.MovementStateAccess;
import com.callanor.tacticalmovement.movement.StaminaConfig;
import com.callanor.tacticalmovement.network.MovementStatePayload;
import com.callanor.tacticalmovement.network.StaminaPayload;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.fabric.api.networking.v1.PlayerLookup;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.network.protocol.game.ClientboundSetEntityMotionPacket;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class ServerMovementController {
    /**
     * A dive starts with this many dive ticks, and tick counts them down once per server tick.
     * Landing can end the dive only once the count is below 14, which is from the fifth tick on.
     */
    public static final int DIVE_DURATION_TICKS = 18;
    public static final Identifier CROUCH_SPEED_ID =
            TacticalMovement.id("crouch_speed");
    /**
     * These are velocity components in blocks per tick, set once at the start of a dive. The
     * horizontal part points along the player's horizontal look direction.
     */
    private static final double DIVE_HORIZONTAL_SPEED = 0.8;
    private static final double DIVE_VERTICAL_SPEED = 0.18;
    /**
     * A dive is refused unless at least this many game ticks have passed since the last one. For
     * example, after a dive at tick 100, tick 119 is refused (gap 19) and tick 120 is allowed.
     */
    public static final int DIVE_COOLDOWN_TICKS = 20;

    // Game time of each player's last dive, for the server-side cooldown
    private static final Map<UUID, Long> LAST_DIVE =
            new HashMap<>();

    private ServerMovementController() {
    }

    /**
     * HELLO requests and requests from players who cannot change stance are ignored. Each other
     * action checks the current stance and, where needed, the free space above the player.
     */
    public static void handleRequest(
            final ServerPlayer player,
            final MovementAction action) {
        if (action == MovementAction.HELLO || !canChangeStance(player)) return;

        MovementStateAccess state = (MovementStateAccess) player;
        switch (action) {
            // Entering prone needs no room check and is accepted from any stance, including
            // DIVING.
            case ENTER_PRONE -> setStance(
                    player, MovementStance.PRONE, 0);
            case EXIT_PRONE -> {
                // Standing up from a low-profile stance requires 1.8 blocks of free space above
                // the feet. From any other stance no space check is made.
                if (!state.tacticalMovement$getStance().isLowProfile() || roomFor(player, 1.8)) {
                    setStance(player, MovementStance.STANDING, 0);
                }
            }
            case DOLPHIN_DIVE -> startDive(player, state);
            case ENTER_CROUCH -> {
                // Crouching is refused while diving. Crouching from prone requires 1.5 blocks of
                // clearance.
                if (state.tacticalMovement$getStance()
                        != MovementStance.DIVING
                        && (state.tacticalMovement$getStance()
                        != MovementStance.PRONE || roomFor(player, 1.5))) {
                    player.setSprinting(false);
                    setStance(player, MovementStance.CROUCHING, 0);
                }
            }
            case EXIT_CROUCH -> {
                // Only the crouch release stands a crouching player up
                if (state.tacticalMovement$getStance() == MovementStance.CROUCHING) {
                    setStance(player, MovementStance.STANDING, 0);
                }
            }
            default -> {
            }
        }
    }

    /**
     * Each call processes every online player once. Stamina is updated first, so it still drains
     * and regenerates for players whose stance is being forced back to STANDING.
     */
    public static void tick(final MinecraftServer server) {
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            MovementStateAccess state = (MovementStateAccess) player;

            tickStamina(player, state);

            // Dead, spectating, riding, elytra-gliding and swimming players are returned to
            // STANDING. The continue skips the dive countdown and the speed cap for them.
            if (!canChangeStance(player)) {
                // Only normalize state that actually needs it
                if (state.tacticalMovement$getStance()
                        != MovementStance.STANDING) {
                    setStance(
                            player,
                            MovementStance.STANDING,
                            0);
                }
                continue;
            }

            if (state.tacticalMovement$getStance()
                    == MovementStance.DIVING) {
                // The raw decrement is used for the end test and is only clamped when stored. For
                // an 18-tick dive, the stored counts run 17, 16 and so on. When the value reaches
                // 0 the player goes prone whether grounded or not.
                int ticks = state.tacticalMovement$getDiveTicks() - 1;
                state.tacticalMovement$setDiveTicks(Math.max(ticks, 0));

                // Fall back to PRONE once grounded after the first ticks,
                // or once the dive has played out
                if (ticks <= 0
                        || player.onGround() && state.tacticalMovement$getDiveTicks() < 14) {
                    setStance(
                            player,
                            MovementStance.PRONE,
                            0);
                }
                // Diving players skip the speed cap, so their launch velocity is never clamped.
                continue;
            }

            if (state.tacticalMovement$getStance()
                    == MovementStance.CROUCHING) {
                // Sprinting is cleared on every tick while crouching, not only when the crouch
                // starts.
                player.setSprinting(false);
            }

            limitHorizontalSpeed(
                    player,
                    state.tacticalMovement$getStance());
        }
    }

    /**
     * Works on local copies of stamina and the exhausted flag and writes both back once at the
     * end.
     */
    private static void tickStamina(
            final ServerPlayer player,
            final MovementStateAccess state) {
        float max = StaminaConfig.max;
        float stamina = state.tacticalMovement$getStamina();
        boolean exhausted = state.tacticalMovement$isExhausted();

        // Creative players are held at full stamina and never exhausted.
        if (player.isCreative() || player.isSpectator()) {
            stamina = max;
            exhausted = false;
        } else {
            // Sneaking cancels sprinting
            if (player.isSprinting() && player.isShiftKeyDown()) {
                player.setSprinting(false);
            }
            boolean sprinting = player.isSprinting();
            // The branches are exclusive. Sprinting drains stamina and restarts the regeneration
            // delay. Otherwise the delay counts down one per tick, and regeneration starts only on
            // a later tick once the delay is zero and the player is not diving.
            if (sprinting) {
                stamina -= StaminaConfig.sprintDrain;
                state.tacticalMovement$setStaminaDelay(StaminaConfig.regenDelay);
            } else if (state.tacticalMovement$getStaminaDelay() > 0) {
                state.tacticalMovement$setStaminaDelay(state.tacticalMovement$getStaminaDelay() - 1);
            } else if (state.tacticalMovement$getStance() != MovementStance.DIVING) {
                // No regeneration while mid-dive
                stamina += StaminaConfig.regen;
            }
            // Stamina is clamped at zero here. Exhaustion is set only on the tick it first starts,
            // together with the longer exhausted delay. It clears only once stamina climbs back to
            // recoverThreshold, so the flag does not flicker near zero.
            if (stamina <= 0.0F) {
                stamina = 0.0F;
                if (!exhausted) {
                    exhausted = true;
                    state.tacticalMovement$setStaminaDelay(StaminaConfig.exhaustedDelay);
                }
            } else if (exhausted && stamina >= StaminaConfig.recoverThreshold) {
                exhausted = false;
            }
            // Only the upper bound is applied here, because the lower bound was handled above.
            stamina = Math.min(stamina, max);
        }

        state.tacticalMovement$setStamina(stamina);
        state.tacticalMovement$setExhausted(exhausted);
        // Runs after the write-back, so an exhausted player is stopped from sprinting on the same
        // tick.
        if (exhausted && player.isSprinting()) {
            player.setSprinting(false);
        }

        syncStamina(player, state);
    }

    /** Sync only when the rounded stamina or the exhausted flag changes. */
    private static void syncStamina(
            final ServerPlayer player,
            final MovementStateAccess state) {
        // Packs rounded stamina times two plus an exhausted bit. For example, 42.4 not exhausted
        // gives 84, and 42.6 exhausted gives 87. Changes too small to move the rounded value send
        // nothing, but when a payload is sent it carries the exact float.
        int packed = Math.round(
                state.tacticalMovement$getStamina()) * 2
                + (state.tacticalMovement$isExhausted() ? 1 : 0);
        if (packed != state.tacticalMovement$getStaminaSent()) {
            state.tacticalMovement$setStaminaSent(packed);
            ServerPlayNetworking.send(
                    player,
                    new StaminaPayload(
                            state.tacticalMovement$getStamina(),
                            state.tacticalMovement$isExhausted()));
        }
    }

    /**
     * Sends the current stance of every online player to the recipient
     * and forces its stamina to be resent.
     */
    public static void synchronizeWith(final ServerPlayer recipient) {
        ((MovementStateAccess) recipient)
                .tacticalMovement$setStaminaSent(-1);
        // The -1 set above cannot match any packed value, because stamina is never negative while
        // exhausted. The recipient's next syncStamina therefore resends its stamina. The loop
        // includes the recipient, so it also receives its own stance and dive ticks.
        for (ServerPlayer player : recipient.level().getServer()
                .getPlayerList().getPlayers()) {
            MovementStateAccess state = (MovementStateAccess) player;
            ServerPlayNetworking.send(
                    recipient,
                    new MovementStatePayload(
                            player.getId(),
                            state.tacticalMovement$getStance(),
                            state.tacticalMovement$getDiveTicks()));
        }
    }

    /**
     * All the checks run before anything changes, so a refused dive costs no stamina and does not
     * restart the cooldown.
     */
    private static void startDive(
            final ServerPlayer player,
            final MovementStateAccess state) {
        if (!player.onGround()
                || state.tacticalMovement$getStance()
                == MovementStance.DIVING) {
            return;
        }

        long now = player.level().getGameTime();
        Long last = LAST_DIVE.get(player.getUUID());
        if (last != null && now >= last && now - last < DIVE_COOLDOWN_TICKS) {
            return;
        }

        boolean unlimited = player.isCreative()
                || player.isSpectator();
        // Because stamina must be at least diveCost to pass this check, the deduction below never
        // drives it negative.
        if (!unlimited && (state.tacticalMovement$isExhausted()
                || state.tacticalMovement$getStamina()
                < StaminaConfig.diveCost)) {
            return;
        }

        Vec3 look = player.getLookAngle();
        Vec3 horizontal = new Vec3(look.x, 0.0, look.z);
        // Looking nearly straight up or down leaves almost no horizontal component to normalize,
        // so the dive is refused.
        if (horizontal.lengthSqr() < 1.0E-4) return;

        horizontal = horizontal.normalize();
        if (!unlimited) {
            state.tacticalMovement$setStamina(
                    state.tacticalMovement$getStamina()
                            - StaminaConfig.diveCost);
            // A dive also delays regeneration
            state.tacticalMovement$setStaminaDelay(StaminaConfig.regenDelay);
        }
        // The cooldown is recorded for creative players too, even though they pay no stamina.
        LAST_DIVE.put(player.getUUID(), now);
        player.setSprinting(false);
        player.setDeltaMovement(
                horizontal.x * DIVE_HORIZONTAL_SPEED,
                DIVE_VERTICAL_SPEED,
                horizontal.z * DIVE_HORIZONTAL_SPEED);
        // The motion packet makes the client apply the launch velocity right away.
        player.connection.send(
                new ClientboundSetEntityMotionPacket(player));

        setStance(
                player,
                MovementStance.DIVING,
                DIVE_DURATION_TICKS);
    }

    /**
     * Builds a box as wide as the player's hitbox, running from the feet up to the given height.
     * For a width of 0.6 that is 0.6 by height by 0.6. The box is deflated slightly so blocks that
     * only touch its faces do not count as collisions.
     */
    private static boolean roomFor(
            final ServerPlayer player,
            final double height) {
        Vec3 position = player.position();
        double halfWidth = player.getBbWidth() / 2.0;

        AABB standing = new AABB(
                position.x - halfWidth,
                position.y,
                position.z - halfWidth,
                position.x + halfWidth,
                position.y + height,
                position.z + halfWidth).deflate(1.0E-7);

        return player.level().noCollision(
                player,
                standing);
    }

    /**
     * This is the only method here that writes stance or dive ticks. It broadcasts to every
     * player, the subject included.
     */
    private static void setStance(
            final ServerPlayer player,
            final MovementStance stance,
            final int diveTicks) {
        MovementStateAccess state = (MovementStateAccess) player;
        state.tacticalMovement$setStance(stance);
        state.tacticalMovement$setDiveTicks(diveTicks);
        applyStanceSpeed(player, stance);
        player.refreshDimensions();

        MovementStatePayload payload = new MovementStatePayload(
                player.getId(),
                stance,
                diveTicks);
        for (ServerPlayer viewer : PlayerLookup.all(
                player.level().getServer())) {
            ServerPlayNetworking.send(viewer, payload);
        }
    }

    private static void applyStanceSpeed(
            final ServerPlayer player,
            final MovementStance stance) {
        AttributeInstance movementSpeed = player.getAttribute(Attributes.MOVEMENT_SPEED);
        if (movementSpeed == null) {
            return;
        }

        // Removing the modifier first keeps at most one crouch modifier and drops it for any other
        // stance.
        movementSpeed.removeModifier(CROUCH_SPEED_ID);
        if (stance == MovementStance.CROUCHING) {
            // A -0.50 ADD_MULTIPLIED_TOTAL modifier halves the final movement speed, so a speed of
            // 0.1 becomes 0.05.
            movementSpeed.addTransientModifier(
                    new AttributeModifier(
                            CROUCH_SPEED_ID,
                            -0.50,
                            AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
        }
    }

    private static void limitHorizontalSpeed(
            final ServerPlayer player,
            final MovementStance stance) {
        // The caps are in blocks per tick. Any other stance gets infinity, which always takes the
        // early return below.
        double maximum = switch (stance) {
            case CROUCHING -> 0.12;
            case PRONE -> 0.09;
            default -> Double.POSITIVE_INFINITY;
        };

        Vec3 velocity = player.getDeltaMovement();
        double horizontalSpeed = velocity.horizontalDistance();
        if (horizontalSpeed <= maximum) {
            return;
        }

        // Scaling x and z by the same factor keeps the heading and leaves vertical speed alone.
        // For example, when prone, (0.12, y, 0.16) has a horizontal speed of 0.2, giving scale
        // 0.45 and (0.054, y, 0.072).
        double scale = maximum / horizontalSpeed;
        player.setDeltaMovement(
                velocity.x * scale,
                velocity.y,
                velocity.z * scale);
    }

    /**
     * Stance changes are allowed only for living players who are not spectating, riding,
     * elytra-gliding or swimming.
     */
    private static boolean canChangeStance(
            final ServerPlayer player) {
        return player.isAlive()
                && !player.isSpectator()
                && !player.isPassenger()
                && !player.isFallFlying()
                && !player.isSwimming();
    }
}
