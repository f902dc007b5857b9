// Stand-in for Minecraft's GuiGraphicsExtractor: records HUD draw calls by printing them.
package net.minecraft.client.gui;

import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;

import org.joml.Matrix3x2f;
import org.joml.Matrix3x2fStack;
import org.joml.Quaternionf;
import org.joml.Vector2f;
import org.joml.Vector3f;

public class GuiGraphicsExtractor {
    public enum HoveredTextEffects { NONE, TOOLTIP_AND_CURSOR }

    private final int width;
    private final int height;
    private final int mouseX;
    private final int mouseY;
    private final Matrix3x2fStack pose = new Matrix3x2fStack(16);

    public GuiGraphicsExtractor(int width, int height, int mouseX, int mouseY) {
        this.width = width;
        this.height = height;
        this.mouseX = mouseX;
        this.mouseY = mouseY;
    }

    public int guiWidth() {
        return width;
    }

    public int guiHeight() {
        return height;
    }

    public int mouseX() {
        return mouseX;
    }

    public int mouseY() {
        return mouseY;
    }

    public Matrix3x2fStack pose() {
        return pose;
    }

    private String at(float x, float y) {
        Vector2f p = pose.transformPosition(new Vector2f(x, y));
        return Math.round(p.x) + " " + Math.round(p.y);
    }

    private static void print(String line) {
        System.out.println("[hud] " + line);
    }

    public void fill(int x0, int y0, int x1, int y1, int color) {
        print("fill " + at(x0, y0) + " " + at(x1, y1) + String.format(" #%08x", color));
    }

    public void fillGradient(int x0, int y0, int x1, int y1, int top, int bottom) {
        print("gradient " + at(x0, y0) + " " + at(x1, y1) + String.format(" #%08x #%08x", top, bottom));
    }

    /**
     * The font and shadow flag are ignored and only the text is printed; Minecraft draws the
     * glyphs and, when shadow is true, a darker offset copy beneath them.
     */
    public void text(Font font, String text, int x, int y, int color, boolean shadow) {
        print("text " + at(x, y) + " \"" + text + "\"" + String.format(" #%08x", color));
    }

    public void text(Font font, net.minecraft.network.chat.Component text, int x, int y, int color, boolean shadow) {
        text(font, text.getString(), x, y, color, shadow);
    }

    public void text(Font font, String text, int x, int y, int color) {
        text(font, text, x, y, color, true);
    }

    public void text(Font font, net.minecraft.network.chat.Component text, int x, int y, int color) {
        text(font, text.getString(), x, y, color, true);
    }

    public void blit(GuiPipeline pipeline, Identifier texture, int x, int y, float u, float v, int w, int h,
            int textureW, int textureH, int color) {
        blit(pipeline, texture, x, y, u, v, w, h, w, h, textureW, textureH, color);
    }

    public void blit(GuiPipeline pipeline, Identifier texture, int x, int y, float u, float v, int w, int h,
            int regionW, int regionH, int textureW, int textureH, int color) {
        // The u, v, region and texture sizes are ignored in this stub, whereas Minecraft samples
        // that region of the texture.
        print("blit " + texture + " " + at(x, y) + " " + w + "x" + h + String.format(" #%08x", color));
    }

    public void item(ItemStack stack, int x, int y) {
        print("item " + at(x, y) + " " + stack);
    }

    public void entity(EntityRenderState state, float scale, Vector3f translation, Quaternionf rotation,
            Quaternionf cameraRotation, int x0, int y0, int x1, int y1) {
        print("entity " + state.getClass().getSimpleName() + " " + at(x0, y0) + " " + at(x1, y1));
        // The figure is posed and submitted through its renderer, in blocks around the given centre.
        if (state instanceof net.minecraft.client.renderer.entity.state.AvatarRenderState avatar) {
            com.mojang.blaze3d.vertex.PoseStack pose = new com.mojang.blaze3d.vertex.PoseStack();
            pose.translate(translation.x, translation.y, translation.z);
            pose.mulPose(rotation);
            net.minecraft.client.Minecraft.getInstance().getEntityRenderDispatcher().getRenderer(avatar)
                    .submit(avatar, pose, new net.minecraft.client.renderer.SubmitNodeCollector(), null);
        }
    }

    /**
     * Empty in this stub, so nothing is clipped; Minecraft's scissor restricts later drawing to
     * this rectangle until it is disabled.
     */
    public void enableScissor(int x0, int y0, int x1, int y1) {
    }

    public void disableScissor() {
    }

    public void nextStratum() {
    }

    public ActiveTextCollector textRenderer(HoveredTextEffects effects) {
        return (alignment, x, y, parameters, text) -> {
            Vector2f p = parameters.pose().transformPosition(new Vector2f(x, y));
            print("text " + Math.round(p.x) + " " + Math.round(p.y) + " \"" + text.text() + "\"");
        };
    }
}
