/*
 * Draws the grave inventory container on the client inside a pose scaled by contentScale, so the
 * fixed-size panel fits the window, and converts every mouse event into that scaled space before
 * the standard container handling sees it. init() picks the scale, recentres the panel and builds
 * the action buttons and two scrollbars. Each of them sends its choice to the server as a menu
 * button id through sendMenuButton, and the screen keeps no scroll or access state of its own but
 * reads it back from the menu. updateActions(), run at the end of init and on every container
 * tick, refreshes which buttons are enabled and what their tooltips say. Loot and external slots
 * are clipped to their frames, so rows scrolled partly out of view are cut at the edge.
 */
package com.dorberio.funny_graveyards.client.screen;

import com.dorberio.funny_graveyards.ClientConfig;
import com.dorberio.funny_graveyards.Config;
import com.dorberio.funny_graveyards.grave.GraveGuiLayout;
import com.dorberio.funny_graveyards.grave.GraveInventoryMenu;
import com.mojang.blaze3d.systems.RenderSystem;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;

public final class GraveInventoryScreen extends AbstractContainerScreen<GraveInventoryMenu> {
    private GraveActionIconButton takeAllButton;
    private GraveActionIconButton extractPhotoButton;
    private GraveAccessButton accessButton;
    private GraveScrollbarWidget lootScrollbar;
    private GraveScrollbarWidget externalScrollbar;
    /**
     * Ratio between virtual panel units and GUI units; 1.0 until init() computes it, then used by
     * rendering, scissoring and every mouse handler.
     */
    private float contentScale = 1.0F;

    public GraveInventoryScreen(
            final GraveInventoryMenu menu,
            final Inventory inventory,
            final Component title
    ) {
        super(menu, inventory, title);
        // Panel size comes from the shared layout constants; the label offsets below are relative
        // to leftPos and topPos, because AbstractContainerScreen draws labels in panel space.
        this.imageWidth = GraveGuiLayout.IMAGE_WIDTH;
        this.imageHeight = GraveGuiLayout.IMAGE_HEIGHT;
        this.titleLabelX = 25;
        this.titleLabelY = 21;
        this.inventoryLabelX = 25;
        this.inventoryLabelY = 128;
    }

    @Override
    protected void init() {
        // Computed before anything else so the centring below can use it.
        this.contentScale = GraveGuiScale.fit(
                this.width,
                this.height,
                this.imageWidth,
                this.imageHeight
        );
        super.init();
        // Replaces the leftPos and topPos that super.init() derived from the real screen size:
        // centring in virtual space, which the pose scale maps back onto the window, puts the
        // panel in the middle after scaling. Every widget below reads leftPos and topPos, so they
        // must be created after these two lines.
        this.leftPos = (GraveGuiScale.virtualSize(this.width, this.contentScale) - this.imageWidth) / 2;
        this.topPos = (GraveGuiScale.virtualSize(this.height, this.contentScale) - this.imageHeight) / 2;
        // Take-all and extract-photo share actionButton(); their enabled state and tooltips are
        // filled in by updateActions() at the end of init.
        this.takeAllButton = this.actionButton(
                GraveGuiLayout.TAKE_ALL_BUTTON_X,
                GraveGuiTextures.TAKE_ALL,
                Component.translatable("gui.funny_graveyards.take_everything"),
                GraveInventoryMenu.BUTTON_TAKE_ALL
        );
        this.extractPhotoButton = this.actionButton(
                GraveGuiLayout.EXTRACT_PHOTO_BUTTON_X,
                GraveGuiTextures.EXTRACT_PHOTO,
                Component.translatable("gui.funny_graveyards.extract_photo"),
                GraveInventoryMenu.BUTTON_EXTRACT_PHOTO
        );
        // The access button asks the menu for the current preference each time, and changes it
        // only through a server round trip.
        this.accessButton = this.addRenderableWidget(new GraveAccessButton(
                this.leftPos + GraveGuiLayout.ACCESS_BUTTON_X,
                this.topPos + GraveGuiLayout.ACTION_BUTTON_Y,
                GraveGuiLayout.ACTION_BUTTON_SIZE,
                Component.translatable("gui.funny_graveyards.access_preference.private"),
                this.menu::allowsOtherPlayers,
                () -> this.sendMenuButton(GraveInventoryMenu.BUTTON_TOGGLE_ACCESS)
        ));
        // Scroll positions are sent as menu button ids: 100 + row for loot, 200 + row for the external panel.
        this.lootScrollbar = this.addRenderableWidget(new GraveScrollbarWidget(
                this.leftPos + GraveGuiLayout.LOOT_SCROLLBAR_X,
                this.topPos + GraveGuiLayout.LOOT_SCROLLBAR_Y,
                GraveGuiLayout.LOOT_SCROLLBAR_HEIGHT,
                GraveGuiLayout.LOOT_VISIBLE_ROWS,
                Component.translatable("gui.funny_graveyards.loot_scrollbar"),
                this.menu::scrollRow,
                this.menu::maxScrollRow,
                row -> this.sendMenuButton(GraveInventoryMenu.BUTTON_SCROLL_TO_BASE + row)
        ));
        // Same widget as the loot bar, but the number of visible rows is the full external row
        // count.
        this.externalScrollbar = this.addRenderableWidget(new GraveScrollbarWidget(
                this.leftPos + GraveGuiLayout.EXTERNAL_SCROLLBAR_X,
                this.topPos + GraveGuiLayout.EXTERNAL_SCROLLBAR_Y,
                GraveGuiLayout.EXTERNAL_SCROLLBAR_HEIGHT,
                GraveGuiLayout.EXTERNAL_ROWS,
                Component.translatable("gui.funny_graveyards.external_scrollbar"),
                this.menu::externalScrollRow,
                this.menu::maxExternalScrollRow,
                row -> this.sendMenuButton(GraveInventoryMenu.BUTTON_EXTERNAL_SCROLL_TO_BASE + row)
        ));
        // Runs once now so the buttons start in the right state before the first tick.
        this.updateActions();
    }

    @Override
    protected void containerTick() {
        super.containerTick();
        // Re-evaluated every tick because item count, experience, photo state and access rights
        // come from the menu and can change while the screen is open.
        this.updateActions();
    }

    @Override
    public void render(final GuiGraphics graphics, final int mouseX, final int mouseY, final float partialTick) {
        // The background is drawn before pushPose so it covers the whole unscaled window, not just
        // the scaled area.
        this.renderBackground(graphics, mouseX, mouseY, partialTick);
        // The mouse position is mapped into virtual space and floored, so hover checks in
        // super.render use the same coordinates the slots and widgets were placed at.
        final int virtualMouseX = (int) Math.floor(GraveGuiScale.virtualCoordinate(mouseX, this.contentScale));
        final int virtualMouseY = (int) Math.floor(GraveGuiScale.virtualCoordinate(mouseY, this.contentScale));
        graphics.pose().pushPose();
        // Z stays at 1, so only the on-screen size changes.
        graphics.pose().scale(this.contentScale, this.contentScale, 1.0F);
        super.render(graphics, virtualMouseX, virtualMouseY, partialTick);
        // Tooltips are drawn inside the scaled pose too, at the virtual mouse position, and the
        // pose is popped only afterwards.
        this.renderTooltip(graphics, virtualMouseX, virtualMouseY);
        graphics.pose().popPose();
    }

    @Override
    protected void renderBg(final GuiGraphics graphics, final float partialTick, final int mouseX, final int mouseY) {
        RenderSystem.enableBlend();
        // The whole background texture is stretched onto the imageWidth by imageHeight panel.
        graphics.blit(
                GraveGuiTextures.GRAVE_INVENTORY,
                this.leftPos,
                this.topPos,
                this.imageWidth,
                this.imageHeight,
                0.0F,
                0.0F,
                GraveGuiLayout.BACKGROUND_TEXTURE_WIDTH,
                GraveGuiLayout.BACKGROUND_TEXTURE_HEIGHT,
                GraveGuiLayout.BACKGROUND_TEXTURE_WIDTH,
                GraveGuiLayout.BACKGROUND_TEXTURE_HEIGHT
        );
        // Slot frames are drawn in code, one 18-pixel slot texture per cell, on top of the
        // background texture.
        drawSlotGrid(
                graphics,
                this.leftPos + GraveGuiLayout.LOOT_FRAME_X,
                this.topPos + GraveGuiLayout.LOOT_FRAME_Y,
                GraveGuiLayout.LOOT_COLUMNS,
                GraveGuiLayout.LOOT_ROWS
        );
        drawSlotGrid(
                graphics,
                this.leftPos + GraveGuiLayout.EQUIPMENT_FRAME_X,
                this.topPos + GraveGuiLayout.EQUIPMENT_FRAME_Y,
                1,
                GraveGuiLayout.EQUIPMENT_SLOTS
        );
        drawSlotGrid(
                graphics,
                this.leftPos + GraveGuiLayout.EXTERNAL_FRAME_X,
                this.topPos + GraveGuiLayout.EXTERNAL_FRAME_Y,
                GraveGuiLayout.EXTERNAL_COLUMNS,
                GraveGuiLayout.EXTERNAL_ROWS
        );
        // Player inventory: a 9 by 3 main grid and a separate 9 by 1 hotbar.
        drawSlotGrid(
                graphics,
                this.leftPos + GraveGuiLayout.PLAYER_FRAME_X,
                this.topPos + GraveGuiLayout.PLAYER_MAIN_FRAME_Y,
                9,
                3
        );
        drawSlotGrid(
                graphics,
                this.leftPos + GraveGuiLayout.PLAYER_FRAME_X,
                this.topPos + GraveGuiLayout.PLAYER_HOTBAR_FRAME_Y,
                9,
                1
        );
        // Optional client setting that outlines the layout regions, each in its own colour, to
        // check alignment.
        if (ClientConfig.drawGuiLayoutDebug) {
            drawDebugRect(graphics, GraveGuiLayout.GRAVE_VIEWPORT, 0xFFFF5555);
            drawDebugRect(graphics, GraveGuiLayout.PLAYER_INVENTORY, 0xFF55FF55);
            drawDebugRect(graphics, GraveGuiLayout.HOTBAR, 0xFF55FFFF);
            drawDebugRect(graphics, GraveGuiLayout.EXTERNAL_PANEL, 0xFFFF55FF);
            drawDebugRect(graphics, GraveGuiLayout.BUTTON_ROW, 0xFFFFFF55);
        }
    }

    @Override
    protected void renderLabels(final GuiGraphics graphics, final int mouseX, final int mouseY) {
        // The title is cut to 158 pixels so a long name cannot run into other parts of the panel.
        this.drawClipped(graphics, this.title, this.titleLabelX, this.titleLabelY, 158, 0xFFD8C7A0);
        graphics.drawString(
                this.font,
                this.playerInventoryTitle,
                this.inventoryLabelX,
                this.inventoryLabelY,
                0xFFB8AEA0,
                false
        );
        // The photo label and state share one x position and a 70-pixel limit; both the state text
        // and its colour follow menu.photoState().
        this.drawClipped(
                graphics,
                Component.translatable("gui.funny_graveyards.photo_label"),
                198,
                136,
                70,
                0xFFA9A094
        );
        this.drawClipped(
                graphics,
                this.photoState(),
                198,
                147,
                70,
                this.photoStateColor()
        );
    }

    @Override
    protected void renderSlot(final GuiGraphics graphics, final Slot slot) {
        // Loot and external slots are drawn under a scissor that matches their frame, so a slot
        // scrolled partly outside the grid is cut at the frame edge. The scissor is disabled right
        // after each slot so it never spreads to other slots or labels.
        if (isLootSlot(slot)) {
            this.enableScaledScissor(
                    graphics,
                    this.leftPos + GraveGuiLayout.LOOT_FRAME_X,
                    this.topPos + GraveGuiLayout.LOOT_FRAME_Y,
                    GraveGuiLayout.LOOT_WIDTH,
                    GraveGuiLayout.LOOT_HEIGHT
            );
            super.renderSlot(graphics, slot);
            graphics.disableScissor();
            return;
        }
        if (isExternalSlot(slot)) {
            // 54 by 90 is the same size as the area isExternalSlot() tests.
            this.enableScaledScissor(
                    graphics,
                    this.leftPos + GraveGuiLayout.EXTERNAL_FRAME_X,
                    this.topPos + GraveGuiLayout.EXTERNAL_FRAME_Y,
                    54,
                    90
            );
            super.renderSlot(graphics, slot);
            graphics.disableScissor();
            return;
        }
        // Equipment and player inventory slots are drawn without clipping.
        super.renderSlot(graphics, slot);
    }

    @Override
    public boolean mouseScrolled(
            final double mouseX,
            final double mouseY,
            final double scrollX,
            final double scrollY
    ) {
        // Scroll regions are tested in virtual coordinates, the same space that leftPos and topPos
        // are in.
        final double virtualX = GraveGuiScale.virtualCoordinate(mouseX, this.contentScale);
        final double virtualY = GraveGuiScale.virtualCoordinate(mouseY, this.contentScale);
        // Holding shift scrolls three rows at a time.
        final int rows = Screen.hasShiftDown() ? 3 : 1;
        // Wheel up (positive scrollY) gives a negative step, toward row 0; shift plus wheel down
        // gives +3. A zero scrollY falls through to the default handling.
        final int direction = scrollY > 0.0D ? -rows : scrollY < 0.0D ? rows : 0;
        // The external region is tested first; the two regions overlap at x = leftPos + 196, and
        // there the external panel wins.
        if (direction != 0 && contains(
                virtualX,
                virtualY,
                this.leftPos + 196,
                this.topPos + 38,
                80,
                90
        )) {
            // scrollBy() only asks the server for the new row, and the bar follows once the menu's
            // row changes; true is returned even when the bar is inactive, so the event is
            // consumed either way.
            this.externalScrollbar.scrollBy(direction);
            return true;
        }
        if (direction != 0 && contains(
                virtualX,
                virtualY,
                this.leftPos + 25,
                this.topPos + 33,
                172,
                72
        )) {
            this.lootScrollbar.scrollBy(direction);
            return true;
        }
        // Outside both regions the event goes to the base handling, with the position already
        // converted.
        return super.mouseScrolled(virtualX, virtualY, scrollX, scrollY);
    }

    @Override
    public boolean mouseClicked(final double mouseX, final double mouseY, final int button) {
        // Clicks, drags and releases are converted the same way, so the base class hit tests for
        // slots and widgets line up with the scaled drawing.
        return super.mouseClicked(
                GraveGuiScale.virtualCoordinate(mouseX, this.contentScale),
                GraveGuiScale.virtualCoordinate(mouseY, this.contentScale),
                button
        );
    }

    @Override
    public boolean mouseDragged(
            final double mouseX,
            final double mouseY,
            final int button,
            final double dragX,
            final double dragY
    ) {
        // Drag deltas are scaled like positions, so drag distances match pointer movement in
        // virtual space.
        return super.mouseDragged(
                GraveGuiScale.virtualCoordinate(mouseX, this.contentScale),
                GraveGuiScale.virtualCoordinate(mouseY, this.contentScale),
                button,
                GraveGuiScale.virtualCoordinate(dragX, this.contentScale),
                GraveGuiScale.virtualCoordinate(dragY, this.contentScale)
        );
    }

    @Override
    public boolean mouseReleased(final double mouseX, final double mouseY, final int button) {
        return super.mouseReleased(
                GraveGuiScale.virtualCoordinate(mouseX, this.contentScale),
                GraveGuiScale.virtualCoordinate(mouseY, this.contentScale),
                button
        );
    }

    /**
     * relativeX is measured from leftPos. y is GraveGuiLayout.ACTION_BUTTON_Y, the same as the access button in init().
     */
    private GraveActionIconButton actionButton(
            final int relativeX,
            final ResourceLocation icon,
            final Component label,
            final int action
    ) {
        // Each button sends its fixed action id through sendMenuButton when pressed; for both
        // callers, updateActions() later replaces the tooltip set here.
        final GraveActionIconButton button = new GraveActionIconButton(
                this.leftPos + relativeX,
                this.topPos + GraveGuiLayout.ACTION_BUTTON_Y,
                GraveGuiLayout.ACTION_BUTTON_SIZE,
                icon,
                label,
                () -> this.sendMenuButton(action)
        );
        button.setTooltip(Tooltip.create(label));
        return this.addRenderableWidget(button);
    }

    private void sendMenuButton(final int action) {
        // Sends a container button click with this menu's id through the game mode; if there is no
        // client or game mode, nothing is sent.
        if (this.minecraft != null && this.minecraft.gameMode != null) {
            this.minecraft.gameMode.handleInventoryButtonClick(this.menu.containerId, action);
        }
    }

    private void updateActions() {
        // Returns early if init() has not built the widgets yet; init() assigns all of them before
        // its own call here, so checking one is enough.
        if (this.takeAllButton == null) {
            return;
        }
        // Take-all is enabled when the grave holds items or stored experience; for example, 0
        // items and 5 experience still enables it.
        this.takeAllButton.active = this.menu.totalItemCount() > 0 || this.menu.storedExperience() > 0;
        this.takeAllButton.setTooltip(Tooltip.create(this.takeAllButton.active
                ? Component.translatable("gui.funny_graveyards.take_all").append("\n")
                .append(Component.translatable("gui.funny_graveyards.take_all.tooltip"))
                : Component.translatable("gui.funny_graveyards.nothing_to_take")));
        // Only photo state 2 (available) allows extraction; any other state shows its reason as
        // the tooltip.
        this.extractPhotoButton.active = this.menu.photoState() == 2;
        this.extractPhotoButton.setTooltip(Tooltip.create(this.extractPhotoButton.active
                ? Component.translatable("gui.funny_graveyards.extract_photo")
                : this.photoUnavailableReason()));
        this.accessButton.active = this.menu.canEditAccess();
        // The label names the action a press would take: deny others while others are allowed,
        // allow others while they are not.
        this.accessButton.setMessage(Component.translatable(
                "gui.funny_graveyards" + (this.menu.allowsOtherPlayers() ? ".deny_others" : ".allow_others")
        ));
        this.accessButton.setTooltip(Tooltip.create(this.accessTooltip()));
        // Each scrollbar is shown and usable only when there are rows beyond the visible ones; the
        // widget also recomputes active while it renders.
        this.lootScrollbar.visible = this.menu.maxScrollRow() > 0;
        this.lootScrollbar.active = this.lootScrollbar.visible;
        this.externalScrollbar.visible = this.menu.maxExternalScrollRow() > 0;
        this.externalScrollbar.active = this.externalScrollbar.visible;
    }

    private Component accessTooltip() {
        // Describes the current preference, with a note appended when the access policy is not
        // enforced.
        final String state = this.menu.allowsOtherPlayers() ? "public" : "private";
        final Component tooltip = Component.translatable("gui.funny_graveyards.access_preference." + state);
        if (!Config.enforceGraveAccessPolicy) {
            // copy() gives a mutable component to append to, because the Component type has no
            // append, and leaves the base component untouched.
            return tooltip.copy().append("\n")
                    .append(Component.translatable("gui.funny_graveyards.privacy_disabled"));
        }
        return tooltip;
    }

    private Component photoUnavailableReason() {
        // Reason shown while extraction is disabled; state 4 and any unlisted state give the same
        // text.
        return switch (this.menu.photoState()) {
            case 1 -> Component.translatable("gui.funny_graveyards.photo_processing");
            case 3 -> Component.translatable("gui.funny_graveyards.photo_already_extracted");
            case 4 -> Component.translatable("gui.funny_graveyards.photo_unavailable");
            default -> Component.translatable("gui.funny_graveyards.photo_unavailable");
        };
    }

    private Component photoState() {
        // State numbers map to translation key suffixes: 1 processing, 2 available, 3 extracted, 4
        // failed, anything else empty.
        final String state = switch (this.menu.photoState()) {
            case 1 -> "processing";
            case 2 -> "available";
            case 3 -> "extracted";
            case 4 -> "failed";
            default -> "empty";
        };
        return Component.translatable("gui.funny_graveyards.photo_state." + state);
    }

    private int photoStateColor() {
        // One colour per state, using the same numbering as photoState(); values are ARGB with
        // full alpha.
        return switch (this.menu.photoState()) {
            case 1 -> 0xFFD1A95C;
            case 2 -> 0xFF8FC56A;
            case 3 -> 0xFF8C8983;
            case 4 -> 0xFFB56C68;
            default -> 0xFF77746E;
        };
    }

    private void drawClipped(
            final GuiGraphics graphics,
            final Component text,
            final int x,
            final int y,
            final int maxWidth,
            final int color
    ) {
        // The plain string is trimmed to fit maxWidth pixels, so any styling on the component is
        // dropped.
        graphics.drawString(this.font, this.font.plainSubstrByWidth(text.getString(), maxWidth), x, y, color, false);
    }

    private void enableScaledScissor(
            final GuiGraphics graphics,
            final int x,
            final int y,
            final int width,
            final int height
    ) {
        // Maps a virtual rectangle to the unscaled GUI coordinates the scissor uses. Minimum edges
        // are floored and maximum edges rounded up, so the clip never falls short of the frame;
        // for example x = 10, width = 54 and scale 0.75 give 7 to 48.
        final int minX = (int) Math.floor(x * this.contentScale);
        final int minY = (int) Math.floor(y * this.contentScale);
        final int maxX = (int) Math.ceil((x + width) * this.contentScale);
        final int maxY = (int) Math.ceil((y + height) * this.contentScale);
        graphics.enableScissor(minX, minY, maxX, maxY);
    }

    private static boolean isLootSlot(final Slot slot) {
        // slot.x and slot.y are relative to the panel; this tests a 162 by 72 area, and slots
        // outside it are drawn without clipping.
        return slot.x >= 26
                && slot.x < 188
                && slot.y >= 34
                && slot.y < 106;
    }

    private static boolean isExternalSlot(final Slot slot) {
        // Tests a 54 by 90 area, the same size as the external scissor.
        return slot.x >= 217
                && slot.x < 271
                && slot.y >= 39
                && slot.y < 129;
    }

    private static boolean contains(
            final double mouseX,
            final double mouseY,
            final int x,
            final int y,
            final int width,
            final int height
    ) {
        // Half-open test: the right and bottom edges count as outside.
        return mouseX >= x && mouseX < x + width && mouseY >= y && mouseY < y + height;
    }

    private static void drawSlotGrid(
            final GuiGraphics graphics,
            final int x,
            final int y,
            final int columns,
            final int rows
    ) {
        for (int row = 0; row < rows; row++) {
            for (int column = 0; column < columns; column++) {
                // SLOT_STEP sets the spacing between cells, and each cell gets the full 18 by 18
                // slot texture.
                final int slotX = x + column * GraveGuiLayout.SLOT_STEP;
                final int slotY = y + row * GraveGuiLayout.SLOT_STEP;
                graphics.blit(
                        GraveGuiTextures.SLOT,
                        slotX,
                        slotY,
                        0.0F,
                        0.0F,
                        18,
                        18,
                        18,
                        18
                );
            }
        }
    }

    private void drawDebugRect(final GuiGraphics graphics, final GraveGuiLayout.Rect rect, final int color) {
        // Rect coordinates are panel-relative; the four one-pixel fills draw the top, bottom, left
        // and right edges inside the rectangle's bounds.
        final int x = this.leftPos + rect.x();
        final int y = this.topPos + rect.y();
        graphics.fill(x, y, x + rect.width(), y + 1, color);
        graphics.fill(x, y + rect.height() - 1, x + rect.width(), y + rect.height(), color);
        graphics.fill(x, y, x + 1, y + rect.height(), color);
        graphics.fill(x + rect.width() - 1, y, x + rect.width(), y + rect.height(), color);
    }
}
