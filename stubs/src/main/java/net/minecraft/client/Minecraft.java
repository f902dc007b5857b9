// Stand-in for Minecraft's Minecraft: the client game object; one tick runs input, the player, the level and the GUI.
package net.minecraft.client;

import java.io.File;

import com.mojang.blaze3d.platform.Window;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.item.ItemModelResolver;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;

public class Minecraft {
    private static Minecraft instance;

    public LocalPlayer player;
    public ClientLevel level;
    public final Options options = new Options();
    public final Gui gui = new Gui();
    public final Font font = new Font();
    public final File gameDirectory = new File(".");
    public final MouseHandler mouseHandler = new MouseHandler(this);
    public GameRenderer gameRenderer;
    int missTime;
    private final DeltaTracker deltaTracker = new DeltaTracker();
    private final Window window = new Window(427, 240);
    private final SoundManager soundManager = new SoundManager();
    private final TextureManager textureManager = new TextureManager();
    private final ResourceManager resourceManager = new ResourceManager();
    private final EntityRenderDispatcher entityRenderDispatcher = new EntityRenderDispatcher();
    private final ItemModelResolver itemModelResolver = new ItemModelResolver();
    private Entity cameraEntity;
    private boolean paused;
    private final Thread thread = Thread.currentThread();

    public Minecraft() {
        instance = this;
        gameRenderer = new GameRenderer();
    }

    public static Minecraft getInstance() {
        return instance;
    }

    /** One client tick: key handling, the player and the level's entities, the GUI, then END_CLIENT_TICK. */
    public void tick() {
        if (missTime > 0) missTime--;
        if (player != null && level != null) {
            if (gui.screen() == null) handleKeybinds();
            level.tickEntities();
            player.tick();
            level.setGameTime(level.getGameTime() + 1);
        }
        mouseHandler.turnPlayer(0.05);
        gui.tick();
        soundManager.tick();
        ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(this);
    }

    private void handleKeybinds() {
        while (options.keyAttack.consumeClick()) startAttack();
        continueAttack(options.keyAttack.isDown());
        while (options.keyChat.consumeClick()) gui.setScreen(new net.minecraft.client.gui.screens.ChatScreen("", false));
    }

    /**
     * This only swings the main hand and never sets missTime. Minecraft's version also acts on the
     * crosshair target, attacking an entity or starting to break a block, and sets missTime after
     * a miss.
     */
    boolean startAttack() {
        if (missTime > 0 || player == null) return false;
        player.swing(InteractionHand.MAIN_HAND, player.getItemInHand(InteractionHand.MAIN_HAND).getSwingAnimation(), false);
        return true;
    }

    void continueAttack(boolean attackKeyDown) {
        if (!attackKeyDown) missTime = 0;
    }

    /**
     * This runs the task at once on whatever thread calls it; Minecraft hands tasks from other
     * threads over to its render thread.
     */
    public void execute(Runnable task) {
        task.run();
    }

    public Entity getCameraEntity() {
        return cameraEntity != null ? cameraEntity : player;
    }

    public void setCameraEntity(Entity entity) {
        cameraEntity = entity;
    }

    public ClientPacketListener getConnection() {
        return player == null ? null : player.connection;
    }

    public DeltaTracker getDeltaTracker() {
        return deltaTracker;
    }

    public Window getWindow() {
        return window;
    }

    public SoundManager getSoundManager() {
        return soundManager;
    }

    public TextureManager getTextureManager() {
        return textureManager;
    }

    public ResourceManager getResourceManager() {
        return resourceManager;
    }

    public EntityRenderDispatcher getEntityRenderDispatcher() {
        return entityRenderDispatcher;
    }

    public ItemModelResolver getItemModelResolver() {
        return itemModelResolver;
    }

    public boolean isSameThread() {
        return Thread.currentThread() == thread;
    }

    public boolean isPaused() {
        return paused;
    }

    public void pause(boolean paused) {
        this.paused = paused;
    }

    /**
     * This is fixed at 60 here; Minecraft reports the frame rate it measured over the last second.
     */
    public int getFps() {
        return 60;
    }
}
