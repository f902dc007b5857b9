// Stand-in for Minecraft's ActiveTextCollector: receives text placed on screen.
package net.minecraft.client.gui;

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
}
