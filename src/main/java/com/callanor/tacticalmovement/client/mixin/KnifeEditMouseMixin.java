/*
 * While KnifeEditor is active, turns mouse movement into knife pose edits instead of camera turns.
 * At the HEAD of turnPlayer, it reads the handler's accumulated mouse deltas by reflection and
 * zeroes them, so turnPlayer has nothing left to apply. The scaled deltas are then added to
 * KnifeEditor's translation fields when Shift or Ctrl is held, and to its yaw and pitch otherwise.
 */
package com.callanor.tacticalmovement.client.mixin;

import com.callanor.tacticalmovement.client.KnifeEditor;

import java.lang.reflect.Field;

import net.minecraft.client.MouseHandler;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(MouseHandler.class)
public abstract class KnifeEditMouseMixin {

    // While the knife editor is active, the accumulated mouse movement steers the knife pose and is cleared,
    // so the camera doesn't turn.
    @Inject(method = "turnPlayer", at = @At("HEAD"))
    private void tacticalMovement$steerKnife(double dt, CallbackInfo ci) {
        if (!KnifeEditor.active) return;
        try {
            MouseHandler self = (MouseHandler) (Object) this;
            // The fields are found by name. If either lookup or access throws, the empty catch
            // swallows it, and if that happens before the zeroing, the camera turns as usual.
            Field fx = MouseHandler.class.getDeclaredField("accumulatedDX");
            Field fy = MouseHandler.class.getDeclaredField("accumulatedDY");
            fx.setAccessible(true);
            fy.setAccessible(true);
            float dx = (float) fx.getDouble(self);
            float dy = (float) fy.getDouble(self);
            // Zeroing happens at HEAD, before turnPlayer reads these fields for the camera.
            fx.setDouble(self, 0.0);
            fy.setDouble(self, 0.0);
            boolean shift = KnifeEditor.shiftHeld();
            boolean ctrl = KnifeEditor.ctrlHeld();
            if (shift || ctrl) {
                // move mode; Ctrl also moves along z
                KnifeEditor.tx += dx * 0.01;
                KnifeEditor.ty += -dy * 0.01;
                // tz takes the sum of both deltas. For example, dx=10 and dy=-10 cancel out,
                // leaving tz unchanged.
                if (ctrl) KnifeEditor.tz += (dx + dy) * 0.01;
            } else {
                // Rotation uses a factor of 0.3, so 100 units of dx add 30 to yaw.
                KnifeEditor.yaw += dx * 0.3;
                KnifeEditor.pitch += -dy * 0.3;
            }
        } catch (Exception ignored) {
        }
    }
}
