/*
 * Turns presses of the photo-size key into opening the memorial photo size screen, handling each
 * buffered click in turn on every tick. The main hand is tried first, and the off hand only if the
 * main-hand stack carries no memorial photo data. Nothing opens while there is no player or a
 * screen is already shown.
 */
package com.dorberio.funny_graveyards.client;

import com.dorberio.funny_graveyards.client.screen.MemorialPhotoSizeScreen;
import com.dorberio.funny_graveyards.photo.MemorialPhotoComponent;
import com.dorberio.funny_graveyards.registry.ModDataComponents;

import net.minecraft.client.Minecraft;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;

public final class MemorialPhotoKeyHandler {
    private MemorialPhotoKeyHandler() {}

    public static void tick() {
        Minecraft minecraft = Minecraft.getInstance();
        while (ModKeyMappings.PHOTO_SIZE.consumeClick()) {
            // The short-circuit order matters: openForHand runs only when a player exists and no
            // screen is open, and a true result skips the off-hand check.
            if (minecraft.player == null || minecraft.screen != null || openForHand(minecraft, InteractionHand.MAIN_HAND)) {
                continue;
            }
            openForHand(minecraft, InteractionHand.OFF_HAND);
        }
    }

    private static boolean openForHand(Minecraft minecraft, InteractionHand hand) {
        ItemStack stack = minecraft.player.getItemInHand(hand);
        MemorialPhotoComponent data = stack.get(ModDataComponents.MEMORIAL_PHOTO.get());
        if (data == null) {
            return false;
        }
        // The screen gets a copy of the stack, so later changes to the held stack are not seen
        // through it.
        minecraft.setScreen(new MemorialPhotoSizeScreen(hand, stack.copy(), data));
        return true;
    }
}
