// Stand-in for the host API (Minecraft 1.21.1 / NeoForge), holding what funny_graveyards calls.
package net.minecraft.world.inventory;

import org.jetbrains.annotations.Nullable;

import com.mojang.datafixers.util.Pair;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

// The player's own menu. Host layout (no crafting grid): 0-3 armor (head to feet), 4-30 main inventory,
// 31-39 hotbar, 40 offhand.
public class InventoryMenu extends AbstractContainerMenu {
    public static final ResourceLocation BLOCK_ATLAS = ResourceLocation.fromNamespaceAndPath("minecraft", "textures/atlas/blocks.png");
    public static final ResourceLocation EMPTY_ARMOR_SLOT_HELMET = ResourceLocation.fromNamespaceAndPath("minecraft", "item/empty_armor_slot_helmet");
    public static final ResourceLocation EMPTY_ARMOR_SLOT_CHESTPLATE = ResourceLocation.fromNamespaceAndPath("minecraft", "item/empty_armor_slot_chestplate");
    public static final ResourceLocation EMPTY_ARMOR_SLOT_LEGGINGS = ResourceLocation.fromNamespaceAndPath("minecraft", "item/empty_armor_slot_leggings");
    public static final ResourceLocation EMPTY_ARMOR_SLOT_BOOTS = ResourceLocation.fromNamespaceAndPath("minecraft", "item/empty_armor_slot_boots");
    public static final ResourceLocation EMPTY_ARMOR_SLOT_SHIELD = ResourceLocation.fromNamespaceAndPath("minecraft", "item/empty_armor_slot_shield");
    private static final ResourceLocation[] ARMOR_ICONS = {EMPTY_ARMOR_SLOT_BOOTS, EMPTY_ARMOR_SLOT_LEGGINGS, EMPTY_ARMOR_SLOT_CHESTPLATE, EMPTY_ARMOR_SLOT_HELMET};
    private static final EquipmentSlot[] ARMOR_ORDER = {EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET};
    private static final int MAIN_START = 4;
    private static final int HOTBAR_START = 31;
    private static final int OFFHAND = 40;

    public final boolean active;
    private final Player owner;

    public InventoryMenu(Inventory inventory, boolean active, Player owner) {
        super(null, 0);
        this.active = active;
        this.owner = owner;
        for (EquipmentSlot equipmentSlot : ARMOR_ORDER) {
            addSlot(new ArmorSlot(inventory, equipmentSlot, 8, 8 + (3 - equipmentSlot.getIndex()) * 18));
        }
        for (int row = 0; row < 3; row++) {
            for (int column = 0; column < 9; column++) {
                addSlot(new Slot(inventory, column + (row + 1) * 9, 8 + column * 18, 84 + row * 18));
            }
        }
        for (int column = 0; column < 9; column++) {
            addSlot(new Slot(inventory, column, 8 + column * 18, 142));
        }
        addSlot(new Slot(inventory, Inventory.SLOT_OFFHAND, 77, 62) {
            @Override
            public Pair<ResourceLocation, ResourceLocation> getNoItemIcon() {
                return Pair.of(BLOCK_ATLAS, EMPTY_ARMOR_SLOT_SHIELD);
            }
        });
    }

    // A server player's inventory menu mirrors into its client player's inventory menu.
    @Nullable
    @Override
    protected AbstractContainerMenu remote() {
        if (remoteMenu == null && owner instanceof ServerPlayer serverPlayer && serverPlayer.localClient != null) {
            return serverPlayer.localClient.inventoryMenu;
        }
        return remoteMenu;
    }

    @Override
    public boolean stillValid(Player player) {
        return true;
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        Slot slot = slots.get(index);
        if (!slot.hasItem()) {
            return ItemStack.EMPTY;
        }
        ItemStack stack = slot.getItem();
        ItemStack result = stack.copy();
        EquipmentSlot equipment = stack.getItem().getEquipmentSlot();
        boolean moved;
        if (index < MAIN_START || index == OFFHAND) {
            moved = moveItemStackTo(stack, MAIN_START, OFFHAND, false);
        } else if (equipment != null && equipment.isArmor() && !slots.get(3 - equipment.getIndex()).hasItem()) {
            int armorSlot = 3 - equipment.getIndex();
            moved = moveItemStackTo(stack, armorSlot, armorSlot + 1, false);
        } else if (equipment == EquipmentSlot.OFFHAND && !slots.get(OFFHAND).hasItem()) {
            moved = moveItemStackTo(stack, OFFHAND, OFFHAND + 1, false);
        } else if (index < HOTBAR_START) {
            moved = moveItemStackTo(stack, HOTBAR_START, OFFHAND, false);
        } else {
            moved = moveItemStackTo(stack, MAIN_START, HOTBAR_START, false);
        }
        if (!moved) {
            return ItemStack.EMPTY;
        }
        if (stack.isEmpty()) {
            slot.setByPlayer(ItemStack.EMPTY, result);
        } else {
            slot.setChanged();
        }
        slot.onTake(player, stack);
        return result;
    }

    /**
     * Unlike the game's armor slot, this one never blocks taking an item out, so curse of binding
     * is not enforced. Its mayPlace only compares the item's equipment slot, where the game asks
     * the stack whether it can be equipped in that slot.
     */
    private static final class ArmorSlot extends Slot {
        private final EquipmentSlot equipmentSlot;

        private ArmorSlot(Inventory inventory, EquipmentSlot equipmentSlot, int x, int y) {
            super(inventory, Inventory.INVENTORY_SIZE + equipmentSlot.getIndex(), x, y);
            this.equipmentSlot = equipmentSlot;
        }

        @Override
        public int getMaxStackSize() {
            return 1;
        }

        @Override
        public boolean mayPlace(ItemStack stack) {
            return stack.getItem().getEquipmentSlot() == equipmentSlot;
        }

        @Override
        public Pair<ResourceLocation, ResourceLocation> getNoItemIcon() {
            return Pair.of(BLOCK_ATLAS, ARMOR_ICONS[equipmentSlot.getIndex()]);
        }
    }
}
