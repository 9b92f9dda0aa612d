/*
 * Square button that draws the gothic button texture with a padlock made of filled rectangles and
 * runs its action when pressed while active. The padlock's colour and shape come from the
 * publicAccess supplier, read again on every render, so it follows state changes without
 * rebuilding the button.
 */
package com.dorberio.funny_graveyards.client.screen;

import java.util.function.BooleanSupplier;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractButton;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.Component;

final class GraveAccessButton extends AbstractButton {
    private static final int TEXTURE_SIZE = 22;

    private final BooleanSupplier publicAccess;
    private final Runnable action;

    GraveAccessButton(int x, int y, int size, Component narration, BooleanSupplier publicAccess, Runnable action) {
        super(x, y, size, size, narration);
        this.publicAccess = publicAccess;
        this.action = action;
    }

    @Override
    public void onPress() {
        // Presses on an inactive button are ignored.
        if (active) {
            action.run();
        }
    }

    @Override
    protected void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Inactive buttons are drawn at 45% alpha.
        graphics.setColor(1.0F, 1.0F, 1.0F, active ? 1.0F : 0.45F);
        // The whole 22x22 texture is stretched to the button's size.
        graphics.blit(GraveGuiTextures.GOTHIC_BUTTON, getX(), getY(), getWidth(), getHeight(), 0.0F, 0.0F, TEXTURE_SIZE, TEXTURE_SIZE, TEXTURE_SIZE, TEXTURE_SIZE);
        // The tint is reset so later drawing is not faded.
        graphics.setColor(1.0F, 1.0F, 1.0F, 1.0F);
        if (isHoveredOrFocused()) {
            // Translucent white highlight inset 2 pixels from the edge.
            graphics.fill(getX() + 2, getY() + 2, getRight() - 2, getBottom() - 2, 0x2CFFFFFF);
        }

        // Padlock icon; the shackle is drawn open when access is public
        int lockColor = publicAccess.getAsBoolean() ? 0xFF8FC56A : 0xFFB7A5C8;
        int centerX = getX() + getWidth() / 2;
        int top = getY() + 4;
        // When public, the shackle shifts 2 pixels right and its right leg shortens from 5 to 3
        // rows, so it reads as open.
        int shackleX = publicAccess.getAsBoolean() ? centerX - 1 : centerX - 3;
        graphics.fill(shackleX, top, shackleX + 5, top + 1, lockColor);
        graphics.fill(shackleX, top, shackleX + 1, top + 5, lockColor);
        graphics.fill(shackleX + 4, top, shackleX + 5, top + (publicAccess.getAsBoolean() ? 3 : 5), lockColor);
        // The 8x6 body starts at top+4, overlapping the shackle legs' lower row; a dark 2x3
        // keyhole is drawn on top.
        graphics.fill(centerX - 4, top + 4, centerX + 4, top + 10, lockColor);
        graphics.fill(centerX - 1, top + 6, centerX + 1, top + 9, 0xFF252328);
    }

    @Override
    protected void updateWidgetNarration(NarrationElementOutput output) {
        defaultButtonNarrationText(output);
    }
}
