/*
 * Draws a six-pixel vertical scrollbar that holds no row of its own: it reads the position and
 * range through suppliers every time and reports changes only through the rowChanged callback.
 * Clicks, drags and scrollBy() each turn into a clamped target row passed to that callback. The
 * thumb moves once the supplied row reflects the change.
 */
package com.dorberio.funny_graveyards.client.screen;

import java.util.function.IntConsumer;
import java.util.function.IntSupplier;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;

final class GraveScrollbarWidget extends AbstractWidget {
    private static final int WIDTH = 6;
    private static final int TRACK_TEXTURE_HEIGHT = 108;
    private static final int THUMB_TEXTURE_HEIGHT = 18;

    private final int visibleRows;
    private final IntSupplier row;
    private final IntSupplier maxRow;
    private final IntConsumer rowChanged;

    GraveScrollbarWidget(
            final int x,
            final int y,
            final int height,
            final int visibleRows,
            final Component narration,
            final IntSupplier row,
            final IntSupplier maxRow,
            final IntConsumer rowChanged
    ) {
        super(x, y, WIDTH, height, narration);
        this.visibleRows = visibleRows;
        this.row = row;
        this.maxRow = maxRow;
        this.rowChanged = rowChanged;
    }

    @Override
    protected void renderWidget(final GuiGraphics graphics, final int mouseX, final int mouseY, final float partialTick) {
        // active is recomputed every frame from the range, so the thumb fades to 45% alpha
        // whenever there is nothing to scroll.
        this.active = this.maxRow.getAsInt() > 0;
        graphics.blit(
                GraveGuiTextures.SCROLLBAR_TRACK,
                this.getX(),
                this.getY(),
                this.getWidth(),
                this.getHeight(),
                0.0F,
                0.0F,
                WIDTH,
                TRACK_TEXTURE_HEIGHT,
                WIDTH,
                TRACK_TEXTURE_HEIGHT
        );
        final int thumbHeight = this.thumbHeight();
        final int thumbY = this.thumbY(thumbHeight);
        graphics.setColor(1.0F, 1.0F, 1.0F, this.active ? 1.0F : 0.45F);
        graphics.blit(
                GraveGuiTextures.SCROLLBAR_THUMB,
                this.getX(),
                thumbY,
                this.getWidth(),
                thumbHeight,
                0.0F,
                0.0F,
                WIDTH,
                THUMB_TEXTURE_HEIGHT,
                WIDTH,
                THUMB_TEXTURE_HEIGHT
        );
        // Resets the colour so the alpha does not carry over to later drawing.
        graphics.setColor(1.0F, 1.0F, 1.0F, 1.0F);
    }

    @Override
    public void onClick(final double mouseX, final double mouseY) {
        // Clicks and drags both jump to the row under the pointer.
        this.setFromPointer(mouseY);
    }

    @Override
    protected void onDrag(final double mouseX, final double mouseY, final double dragX, final double dragY) {
        this.setFromPointer(mouseY);
    }

    void scrollBy(final int rows) {
        if (!this.active || rows == 0) {
            return;
        }
        // The target row is clamped to 0..maxRow; for example row 3 with max 4 and a step of +3
        // reports 4.
        this.rowChanged.accept(Mth.clamp(this.row.getAsInt() + rows, 0, this.maxRow.getAsInt()));
    }

    @Override
    protected void updateWidgetNarration(final NarrationElementOutput output) {
        this.defaultButtonNarrationText(output);
    }

    private void setFromPointer(final double mouseY) {
        final int max = this.maxRow.getAsInt();
        if (max <= 0) {
            return;
        }

        final int thumbHeight = this.thumbHeight();
        // Travel is how far the thumb's top can move; it is at least 1, which avoids dividing by
        // zero when the thumb fills the track.
        final int travel = Math.max(1, this.getHeight() - thumbHeight);
        // Aims the thumb's centre at the pointer. With height 108, thumb 54 and max 4, a pointer
        // 54 pixels below the top gives (54 - 27) / 54 = 0.5, which is row 2.
        final double fraction = Mth.clamp((mouseY - this.getY() - thumbHeight / 2.0D) / travel, 0.0D, 1.0D);
        this.rowChanged.accept((int) Math.round(fraction * max));
    }

    private int thumbHeight() {
        final int max = this.maxRow.getAsInt();
        if (max <= 0) {
            return this.getHeight();
        }
        // Thumb size is the visible share of all rows, but never smaller than the thumb texture:
        // height 108, 4 visible rows and max 4 give 108 * 4/8 = 54.
        final int totalRows = this.visibleRows + max;
        return Mth.clamp(
                Math.round(this.getHeight() * (this.visibleRows / (float) totalRows)),
                THUMB_TEXTURE_HEIGHT,
                this.getHeight()
        );
    }

    private int thumbY(final int thumbHeight) {
        final int max = this.maxRow.getAsInt();
        if (max <= 0) {
            return this.getY();
        }
        // Multiplying before dividing keeps integer precision; row 2 of 4 with 54 pixels of travel
        // puts the thumb top 27 pixels below the track top.
        return this.getY() + (this.getHeight() - thumbHeight) * Mth.clamp(this.row.getAsInt(), 0, max) / max;
    }
}
