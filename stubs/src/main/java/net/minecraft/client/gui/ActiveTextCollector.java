// Stand-in for Minecraft's ActiveTextCollector: receives text placed on screen.
package net.minecraft.client.gui;

import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;

import org.joml.Matrix3x2f;

public interface ActiveTextCollector {
    record Parameters(Matrix3x2f pose, float opacity) {
        public Parameters(Matrix3x2f pose) {
            this(pose, 1f);
        }

        public Parameters withPose(Matrix3x2f next) {
            return new Parameters(next, opacity);
        }

        public Parameters withOpacity(float next) {
            return new Parameters(pose, next);
        }
    }

    void accept(TextAlignment alignment, int x, int y, Parameters parameters, FormattedCharSequence text);

    default Parameters defaultParameters() {
        return new Parameters(new Matrix3x2f());
    }

    /** Finds the style of the text placed under a screen point. */
    final class ClickableStyleFinder implements ActiveTextCollector {
        private final Font font;
        private final int x, y;
        private Style result;

        public ClickableStyleFinder(Font font, int x, int y) {
            this.font = font;
            this.x = x;
            this.y = y;
        }

        @Override
        public void accept(TextAlignment alignment, int left, int top, Parameters parameters, FormattedCharSequence text) {
            org.joml.Vector2f local = new Matrix3x2f(parameters.pose()).invert().transformPosition(new org.joml.Vector2f(x, y));
            // The whole line's one style is taken when the point falls in its box; Minecraft
            // instead finds the style of the character under the point.
            if (local.x >= left && local.x < left + font.width(text) && local.y >= top && local.y < top + 9) result = text.style();
        }

        public Style result() {
            return result;
        }
    }
}
