// Stand-in for blaze3d's InputConstants: raw key state by key code, set by the host.
package com.mojang.blaze3d.platform;

import java.util.HashSet;
import java.util.Set;

public class InputConstants {
    private static final Set<Integer> DOWN = new HashSet<>();

    public static boolean isKeyDown(int key) {
        return DOWN.contains(key);
    }

    public static void setKeyDown(int key, boolean down) {
        if (down) DOWN.add(key);
        else DOWN.remove(key);
    }
}
