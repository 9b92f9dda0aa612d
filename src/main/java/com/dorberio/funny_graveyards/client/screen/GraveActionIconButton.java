/*
 * Square button that draws the gothic button texture with a 32x32 icon texture scaled and centred
 * on it, and runs its action when pressed while active. Inactive buttons fade the frame and the
 * icon by different amounts and use a dark rather than a white hover tint.
 */
package com.dorberio.funny_graveyards.client.screen;

import com.mojang.blaze3d.systems.RenderSystem;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractButton;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

final class GraveActionIconButton extends AbstractButton {
    private static final int BUTTON_TEXTURE_SIZE = 22;
    private static final int ICON_TEXTURE_SIZE = 32;

    private final ResourceLocation icon;
    private final Runnable action;

    GraveActionIconButton(int x, int y, int size, ResourceLocation icon, Component narration, Runnable action) {
        super(x, y, size, size, narration);
        this.icon = icon;
        this.action = action;
    }

    @Override
    public void onPress() {
        if (active) {
            action.run();
        }
    }

    @Override
    protected void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Blending is enabled so the alpha set through setColor takes effect.
        RenderSystem.enableBlend();
        graphics.setColor(1.0F, 1.0F, 1.0F, active ? 1.0F : 0.55F);
        graphics.blit(
            GraveGuiTextures.GOTHIC_BUTTON,
            getX(),
            getY(),
            getWidth(),
            getHeight(),
            0.0F,
            0.0F,
            BUTTON_TEXTURE_SIZE,
            BUTTON_TEXTURE_SIZE,
            BUTTON_TEXTURE_SIZE,
            BUTTON_TEXTURE_SIZE
        );
        if (isHoveredOrFocused()) {
            // Hover tint is light white when active and faint dark when inactive.
            graphics.fill(getX() + 2, getY() + 2, getRight() - 2, getBottom() - 2, active ? 0x35FFFFFF : 0x16000000);
        }

        // Centres an icon of about 16 pixels with at least a 2-pixel margin: width 22 gives margin
        // 3 and icon 16, width 18 gives margin 2 and icon 14.
        int iconMargin = Math.max(2, (getWidth() - 16) / 2);
        int iconSize = getWidth() - iconMargin * 2;
        // When inactive, the icon fades further (35%) than the frame (55%).
        graphics.setColor(1.0F, 1.0F, 1.0F, active ? 1.0F : 0.35F);
        graphics.blit(icon, getX() + iconMargin, getY() + iconMargin, iconSize, iconSize, 0.0F, 0.0F, ICON_TEXTURE_SIZE, ICON_TEXTURE_SIZE, ICON_TEXTURE_SIZE, ICON_TEXTURE_SIZE);
        // The tint is reset so later drawing is not faded.
        graphics.setColor(1.0F, 1.0F, 1.0F, 1.0F);
    }

    @Override
    protected void updateWidgetNarration(NarrationElementOutput output) {
        defaultButtonNarrationText(output);
    }
}
