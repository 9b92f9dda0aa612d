/*
 * Immutable record of one grave item: its stack, origin, provider and slot identifiers, and
 * original position, with NBT save and load.
 */
package com.dorberio.funny_graveyards.grave;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;

public record GraveItemEntry(ItemStack stack, GraveItemSource source, String providerId, String slotType, int slotIndex, int originalOrder) {
    /**
     * Copies the stack so later changes by the caller don't reach the entry, and turns null
     * identifiers into empty strings.
     */
    public GraveItemEntry {
        stack = stack.copy();
        providerId = providerId == null ? "" : providerId;
        slotType = slotType == null ? "" : slotType;
    }

    public CompoundTag save(HolderLookup.Provider registries) {
        CompoundTag tag = new CompoundTag();
        tag.put("Stack", stack.saveOptional(registries));
        tag.putString("Source", source.name());
        tag.putString("ProviderId", providerId);
        tag.putString("SlotType", slotType);
        tag.putInt("SlotIndex", slotIndex);
        tag.putInt("OriginalOrder", originalOrder);
        return tag;
    }

    public static GraveItemEntry load(CompoundTag tag, HolderLookup.Provider registries) {
        ItemStack stack = ItemStack.parseOptional(registries, tag.getCompound("Stack"));
        GraveItemSource source;
        try {
            source = GraveItemSource.valueOf(tag.getString("Source"));
        } catch (IllegalArgumentException exception) {
            // A missing or unknown source name falls back to NORMAL_DEATH_DROP, which the grave
            // menu shows among loot.
            source = GraveItemSource.NORMAL_DEATH_DROP;
        }
        return new GraveItemEntry(stack, source, tag.getString("ProviderId"), tag.getString("SlotType"), tag.getInt("SlotIndex"), tag.getInt("OriginalOrder"));
    }

    public GraveItemEntry withStack(ItemStack newStack) {
        return new GraveItemEntry(newStack, source, providerId, slotType, slotIndex, originalOrder);
    }
}
