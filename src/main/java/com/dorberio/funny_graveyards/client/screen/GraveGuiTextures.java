/*
 * Holds the texture locations used by the grave screens and their buttons, each built once from a
 * path under textures/gui in the funny_graveyards namespace.
 */
package com.dorberio.funny_graveyards.client.screen;

import net.minecraft.resources.ResourceLocation;

public final class GraveGuiTextures {
    public static final ResourceLocation GRAVE_INVENTORY = texture("grave_inventory.png");
    public static final ResourceLocation RECOVERY_KEY = texture("recovery_key.png");
    public static final ResourceLocation TAKE_ALL = texture("icons/take_all.png");
    public static final ResourceLocation EXTRACT_PHOTO = texture("icons/extract_photo.png");
    public static final ResourceLocation SLOT = texture("widgets/slot.png");
    public static final ResourceLocation SCROLLBAR_TRACK = texture("widgets/scrollbar_track.png");
    public static final ResourceLocation SCROLLBAR_THUMB = texture("widgets/scrollbar_thumb.png");
    public static final ResourceLocation GOTHIC_BUTTON = texture("widgets/gothic_button.png");
    public static final ResourceLocation DARK_PANEL = texture("widgets/dark_panel.png");

    private GraveGuiTextures() {
    }

    private static ResourceLocation texture(String path) {
        // Prefixes the path with textures/gui/, so "icons/take_all.png" becomes
        // funny_graveyards:textures/gui/icons/take_all.png.
        return ResourceLocation.fromNamespaceAndPath("funny_graveyards", "textures/gui/" + path);
    }
}
