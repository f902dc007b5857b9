// Stand-in for Minecraft's ChatScreen: the chat input screen. Its input box is a filled bar; the
// vanilla chat lines it shows are the HUD's chat layer.
package net.minecraft.client.gui.screens;

import net.minecraft.client.gui.ActiveTextCollector;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;

public class ChatScreen extends Screen {
    private final String initial;

    public ChatScreen(String initial, boolean fromCommand) {
        super(Component.literal("Chat"));
        this.initial = initial;
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g) {
        g.fill(2, height - 14, width - 2, height - 2, 0x80000000);
        g.text(font, initial, 4, height - 12, 0xFFE0E0E0);
    }

    /** The vanilla chat history scrolls under the wheel. */
    @Override
    public boolean mouseScrolled(double x, double y, double scrollX, double scrollY) {
        return true;
    }

    /** Clicking chat text runs the click event of the style under the cursor. */
    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        ActiveTextCollector.ClickableStyleFinder finder = new ActiveTextCollector.ClickableStyleFinder(font, (int) event.x(), (int) event.y());
        Style style = finder.result();
        if (style == null || style.clickEvent() == null) return super.mouseClicked(event, doubleClick);
        System.out.println("[chat] clicked " + style.clickEvent());
        return true;
    }
}
