// Stand-in for Minecraft's Screenshot: reports the shot it would save; there is no frame to read.
package net.minecraft.client;

import java.io.File;
import java.util.function.Consumer;

import com.mojang.blaze3d.pipeline.RenderTarget;
import net.minecraft.network.chat.Component;

public class Screenshot {
    public static void grab(File gameDirectory, String name, RenderTarget target, int downscale, Consumer<Component> callback) {
        System.out.println("[screenshot] " + name);
        callback.accept(Component.literal("Saved screenshot as " + name));
    }
}
