// Stand-in for the host API (Minecraft 1.21.1 / NeoForge), holding what funny_graveyards calls.
package com.mojang.blaze3d.platform;

import java.util.HashSet;
import java.util.Set;

public class InputConstants {
    private static final Set<Integer> HELD = new HashSet<>();

    public enum Type { KEYSYM, SCANCODE, MOUSE }

    // The hidden window gets no real key events, so held keys come from the host.
    public static boolean isKeyDown(long window, int key) {
        synchronized (HELD) {
            return HELD.contains(key);
        }
    }

    public static void setKeyDown(int key, boolean down) {
        synchronized (HELD) {
            if (down) {
                HELD.add(key);
            } else {
                HELD.remove(key);
            }
        }
    }
}
