// Stand-in for Minecraft's LocalPlayer: the player this client controls; its aiStep reads the keyboard input.
package net.minecraft.client.player;

import java.util.List;

import com.mojang.authlib.GameProfile;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.phys.Vec2;

public class LocalPlayer extends AbstractClientPlayer {
    public final ClientPacketListener connection;
    public ClientInput input;

    public LocalPlayer(ClientLevel level, GameProfile gameProfile, ClientPacketListener connection) {
        super(level, gameProfile);
        this.connection = connection;
        this.input = new KeyboardInput(Minecraft.getInstance().options);
    }

    @Override
    public void aiStep() {
        input.tick();
        Vec2 move = modifyInput(input.getMoveVector());
        setShiftKeyDown(input.keyPresses.shift());
        jumping = input.keyPresses.jump();
        // The move vector goes straight into velocity at a fixed 0.1 per tick, turned by yaw,
        // while Minecraft's aiStep hands it to the living-entity travel code instead.
        if (move.length() > 0) {
            double yaw = Math.toRadians(getYRot());
            double speed = 0.1;
            double dx = (move.x * Math.cos(yaw) - move.y * Math.sin(yaw)) * speed;
            double dz = (move.y * Math.cos(yaw) + move.x * Math.sin(yaw)) * speed;
            setDeltaMovement(getDeltaMovement().add(dx, 0, dz));
        }
        super.aiStep();
    }

    /** Scales the keyboard's move vector: a crouch slows it to 0.3. */
    private Vec2 modifyInput(Vec2 keyboardInput) {
        return isCrouching() ? keyboardInput.scale(0.3F) : keyboardInput;
    }

    @Override
    public boolean isShiftKeyDown() {
        return super.isShiftKeyDown();
    }

    @Override
    public boolean isCrouching() {
        return super.isCrouching();
    }

    @Override
    public void playSound(SoundEvent sound, float volume, float pitch) {
        level().playLocalSound(getX(), getY(), getZ(), sound, SoundSource.PLAYERS, volume, pitch, false);
    }

    public void setActivePostEffects(List<Identifier> effects) {
        System.out.println("[post] " + effects);
    }
}
