// Stand-in for Minecraft's Component: chat text with a style and sibling parts.
package net.minecraft.network.chat;

import java.util.List;

public interface Component {
    String getContents();

    Style getStyle();

    List<Component> getSiblings();

    /** The plain text of this component and its siblings. */
    default String getString() {
        StringBuilder text = new StringBuilder(getContents());
        for (Component sibling : getSiblings()) text.append(sibling.getString());
        return text.toString();
    }

    static MutableComponent literal(String text) {
        return new MutableComponent(text);
    }

    static MutableComponent empty() {
        return literal("");
    }
}
