/*
 * Declares the client key binding for the photo-size action, bound to the B key by default and
 * placed under the mod's own category.
 */
package com.dorberio.funny_graveyards.client;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.KeyMapping;
import org.lwjgl.glfw.GLFW;

public final class ModKeyMappings {
    public static final KeyMapping PHOTO_SIZE = new KeyMapping(
            "key.funny_graveyards.photo_size",
            InputConstants.Type.KEYSYM,
            GLFW.GLFW_KEY_B,
            "key.categories.funny_graveyards");

    private ModKeyMappings() {}
}
