/*
 * Shows a small client-side dialog for choosing a size preset for a memorial photo held in a given
 * hand. The arrow buttons step a local selection through the presets, starting from the photo's
 * current one, and render shows the held item, the preset name and its size in blocks. Done sends
 * a size-change request to the server only if the choice differs from the starting preset. Cancel
 * closes without sending anything.
 */
package com.dorberio.funny_graveyards.client.screen;

import com.dorberio.funny_graveyards.network.ChangeMemorialPhotoSizeC2SPayload;
import com.dorberio.funny_graveyards.photo.MemorialPhotoComponent;
import com.dorberio.funny_graveyards.photo.PhotoSizePreset;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.PacketDistributor;

public final class MemorialPhotoSizeScreen extends Screen {
    private static final int PANEL_WIDTH = 220;
    private static final int PANEL_HEIGHT = 132;

    private final InteractionHand hand;
    /**
     * Item drawn in the dialog; this screen only renders it and never changes it.
     */
    private final ItemStack displayStack;
    /**
     * Photo data from when the screen opened; it supplies the photo id and the preset used to tell
     * whether anything changed.
     */
    private final MemorialPhotoComponent original;
    private PhotoSizePreset selected;

    public MemorialPhotoSizeScreen(
            final InteractionHand hand,
            final ItemStack displayStack,
            final MemorialPhotoComponent photo
    ) {
        super(Component.translatable("screen.funny_graveyards.photo_size"));
        this.hand = hand;
        this.displayStack = displayStack;
        this.original = photo;
        this.selected = photo.sizePreset();
    }

    @Override
    protected void init() {
        // The same centring is recomputed in renderBackground() and render(); they must stay
        // identical or buttons drift off the panel.
        final int left = (this.width - PANEL_WIDTH) / 2;
        final int top = (this.height - PANEL_HEIGHT) / 2;

        // The arrows change only the local selection; nothing is sent until Done.
        this.addRenderableWidget(Button.builder(
                Component.literal("<"),
                button -> this.selected = this.selected.previous()
        ).bounds(left + 20, top + 55, 24, 20).build());
        this.addRenderableWidget(Button.builder(
                Component.literal(">"),
                button -> this.selected = this.selected.next()
        ).bounds(left + PANEL_WIDTH - 44, top + 55, 24, 20).build());

        this.addRenderableWidget(Button.builder(
                Component.translatable("gui.funny_graveyards.done"),
                button -> this.applyAndClose()
        ).bounds(left + 28, top + 98, 76, 20).build());
        this.addRenderableWidget(Button.builder(
                Component.translatable("gui.funny_graveyards.cancel"),
                button -> this.onClose()
        ).bounds(left + 116, top + 98, 76, 20).build());
    }

    /**
     * Screen.render draws the background before the buttons, so the panel is drawn with it.
     */
    @Override
    public void renderBackground(final GuiGraphics graphics, final int mouseX, final int mouseY, final float partialTick) {
        super.renderBackground(graphics, mouseX, mouseY, partialTick);
        final int left = (this.width - PANEL_WIDTH) / 2;
        final int top = (this.height - PANEL_HEIGHT) / 2;
        graphics.fill(left, top, left + PANEL_WIDTH, top + PANEL_HEIGHT, 0xE0101010);
        graphics.renderOutline(left, top, PANEL_WIDTH, PANEL_HEIGHT, 0xFF787878);
    }

    @Override
    public void render(final GuiGraphics graphics, final int mouseX, final int mouseY, final float partialTick) {
        super.render(graphics, mouseX, mouseY, partialTick);
        // Text and item are drawn after super.render, so they sit on top of the panel; the x
        // offset of 8 centres the 16-pixel item icon.
        final int top = (this.height - PANEL_HEIGHT) / 2;
        graphics.drawCenteredString(this.font, this.title, this.width / 2, top + 12, 0xFFFFFFFF);
        graphics.renderItem(this.displayStack, this.width / 2 - 8, top + 34);
        graphics.drawCenteredString(this.font, Component.translatable(this.selected.translationKey()), this.width / 2, top + 60, 0xFFFFFFFF);
        graphics.drawCenteredString(
                this.font,
                Component.translatable("gui.funny_graveyards.blocks", this.selected.widthBlocks(), this.selected.heightBlocks()),
                this.width / 2,
                top + 78,
                0xFFB8B8B8
        );
    }

    @Override
    public boolean isPauseScreen() {
        // The game keeps running while the dialog is open.
        return false;
    }

    private void applyAndClose() {
        if (this.selected != this.original.sizePreset()) {
            // The request carries the photo id, the preset's serialized name, and a flag that is
            // true only for the off hand.
            PacketDistributor.sendToServer(new ChangeMemorialPhotoSizeC2SPayload(
                    this.original.photoId(),
                    this.selected.serializedName(),
                    this.hand == InteractionHand.OFF_HAND
            ));
        }
        // Closes whether or not a request was sent.
        this.onClose();
    }
}
