// Stand-in for the host API (Minecraft 1.21.1 / NeoForge), holding what funny_graveyards calls.
package net.minecraft.client.gui.screens.inventory;

import com.mojang.datafixers.util.Pair;
import java.util.List;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;

// Slot clicks: a press picks up (Shift: quick-moves) the slot under the mouse, or throws the carried
// stack when outside the panel; keys 1-9 swap the hovered slot with the hotbar, Q throws from it.
public abstract class AbstractContainerScreen<T extends AbstractContainerMenu> extends Screen {
    protected int imageWidth = 176;
    protected int imageHeight = 166;
    protected int titleLabelX;
    protected int titleLabelY;
    protected int inventoryLabelX;
    protected int inventoryLabelY;
    protected final T menu;
    protected final Component playerInventoryTitle;
    protected Slot hoveredSlot;
    protected int leftPos;
    protected int topPos;

    public AbstractContainerScreen(T menu, Inventory playerInventory, Component title) {
        super(title);
        this.menu = menu;
        this.playerInventoryTitle = Component.translatable("container.inventory");
        this.titleLabelX = 8;
        this.titleLabelY = 6;
        this.inventoryLabelX = 8;
        this.inventoryLabelY = imageHeight - 94;
    }

    public T getMenu() {
        return menu;
    }

    @Override
    protected void init() {
        leftPos = (width - imageWidth) / 2;
        topPos = (height - imageHeight) / 2;
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        int left = leftPos;
        int top = topPos;
        super.render(graphics, mouseX, mouseY, partialTick);
        graphics.pose().pushPose();
        graphics.pose().translate((float) left, (float) top, 0.0F);
        // The game also draws a highlight over the hovered slot; this loop only records which slot
        // is hovered.
        hoveredSlot = null;
        for (Slot slot : menu.slots) {
            if (slot.isActive()) {
                renderSlot(graphics, slot);
                if (isHovering(slot.x, slot.y, 16, 16, mouseX, mouseY)) {
                    hoveredSlot = slot;
                }
            }
        }
        renderLabels(graphics, mouseX, mouseY);
        ItemStack carried = menu.getCarried();
        if (!carried.isEmpty()) {
            graphics.renderItem(carried, mouseX - left - 8, mouseY - top - 8);
        }
        graphics.pose().popPose();
    }

    @Override
    public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.renderBackground(graphics, mouseX, mouseY, partialTick);
        renderBg(graphics, partialTick, mouseX, mouseY);
    }

    protected abstract void renderBg(GuiGraphics graphics, float partialTick, int mouseX, int mouseY);

    protected void renderLabels(GuiGraphics graphics, int mouseX, int mouseY) {
        graphics.drawString(font, title, titleLabelX, titleLabelY, 0x404040, false);
        graphics.drawString(font, playerInventoryTitle, inventoryLabelX, inventoryLabelY, 0x404040, false);
    }

    // An empty slot shows its no-item icon, a sprite of the block atlas (recorded only).
    protected void renderSlot(GuiGraphics graphics, Slot slot) {
        ItemStack stack = slot.getItem();
        Pair<ResourceLocation, ResourceLocation> icon = stack.isEmpty() ? slot.getNoItemIcon() : null;
        if (icon != null) {
            graphics.blitSprite(icon.getSecond(), slot.x, slot.y, 16, 16);
        }
        graphics.renderItem(stack, slot.x, slot.y);
        graphics.renderItemDecorations(font, stack, slot.x, slot.y);
    }

    // The hovered slot's item tooltip lines (ItemTooltipEvent included), as plain text.
    protected void renderTooltip(GuiGraphics graphics, int x, int y) {
        if (menu.getCarried().isEmpty() && hoveredSlot != null && hoveredSlot.hasItem()) {
            List<String> lines = hoveredSlot.getItem().getTooltipLines(Item.TooltipContext.of(minecraft.level), minecraft.player, TooltipFlag.NORMAL)
                    .stream().map(Component::getString).toList();
            graphics.renderTooltip(font, lines, x, y);
        }
    }

    protected boolean isHovering(int x, int y, int width, int height, double mouseX, double mouseY) {
        double relX = mouseX - leftPos;
        double relY = mouseY - topPos;
        return relX >= x - 1 && relX < x + width + 1 && relY >= y - 1 && relY < y + height + 1;
    }

    private Slot findSlot(double mouseX, double mouseY) {
        for (Slot slot : menu.slots) {
            if (slot.isActive() && isHovering(slot.x, slot.y, 16, 16, mouseX, mouseY)) {
                return slot;
            }
        }
        return null;
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        if (super.mouseClicked(mouseX, mouseY, button)) {
            return true;
        }
        Slot slot = findSlot(mouseX, mouseY);
        boolean outside = mouseX < leftPos || mouseY < topPos || mouseX >= leftPos + imageWidth || mouseY >= topPos + imageHeight;
        // The middle button, drag spreading and double-click collecting are not handled here,
        // though the game's screen does all three.
        if (button > 1 || slot == null && !outside) {
            return false;
        }
        slotClicked(slot, AbstractContainerMenu.SLOT_CLICKED_OUTSIDE, button, slot != null && hasShiftDown() ? ClickType.QUICK_MOVE : ClickType.PICKUP);
        return true;
    }

    // The hovered slot is the one found by the last frame, as in the game.
    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (super.keyPressed(keyCode, scanCode, modifiers)) {
            return true;
        }
        // Fixed GLFW codes for keys 1 to 9 (49 to 57) become hotbar buttons 0 to 8, so 51 gives 2;
        // the game reads the player's rebindable hotbar keys and also swaps with the offhand on
        // its own key.
        if (hoveredSlot != null && keyCode >= 49 && keyCode <= 57 && menu.getCarried().isEmpty()) {
            slotClicked(hoveredSlot, hoveredSlot.index, keyCode - 49, ClickType.SWAP);
            return true;
        }
        // Q is fixed here as GLFW 81, where the game uses the rebindable drop key; holding Control
        // sends button 1 to throw the whole stack.
        if (hoveredSlot != null && keyCode == 81 && hoveredSlot.hasItem()) {
            slotClicked(hoveredSlot, hoveredSlot.index, hasControlDown() ? 1 : 0, ClickType.THROW);
            return true;
        }
        return false;
    }

    protected void slotClicked(Slot slot, int slotId, int mouseButton, ClickType type) {
        minecraft.gameMode.handleInventoryMouseClick(menu.containerId, slot != null ? slot.index : slotId, mouseButton, type, minecraft.player);
    }

    public Slot getSlotUnderMouse() {
        return hoveredSlot;
    }

    @Override
    public final void tick() {
        super.tick();
        LocalPlayer player = minecraft.player;
        if (player != null && !player.isDeadOrDying() && !player.isRemoved()) {
            containerTick();
        } else {
            onClose();
        }
    }

    protected void containerTick() {
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    // As LocalPlayer.closeContainer: the server closes its menu, the client falls back to the inventory menu.
    @Override
    public void onClose() {
        LocalPlayer player = minecraft.player;
        if (player != null) {
            if (player.serverPlayer != null) {
                player.serverPlayer.closeContainer();
            }
            player.containerMenu = player.inventoryMenu;
        }
        super.onClose();
    }

    @Override
    public void removed() {
        if (minecraft.player != null) {
            menu.removed(minecraft.player);
        }
    }
}
