/*
 * Turns a dying player's Curios slots into grave item entries, clears those slots later, and puts
 * entries back into matching slots on recovery. collectForDeath only copies stacks and leaves the
 * slots untouched. commitRemoval then empties each slot that still holds an equal stack, and
 * restoreEntries inserts copies and splits the entries into what fit and what did not. Each entry
 * records its slot type key and index, so the later two steps find the same slot again.
 */
package com.dorberio.funny_graveyards.integration.curios;

import com.dorberio.funny_graveyards.Config;
import com.dorberio.funny_graveyards.api.grave.GraveInventoryProvider;
import com.dorberio.funny_graveyards.api.grave.GraveInventoryProviders;
import com.dorberio.funny_graveyards.grave.GraveItemEntry;
import com.dorberio.funny_graveyards.grave.GraveItemSource;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

import top.theillusivec4.curios.api.CuriosApi;
import top.theillusivec4.curios.api.SlotContext;
import top.theillusivec4.curios.api.type.capability.ICurio;
import top.theillusivec4.curios.api.type.capability.ICuriosItemHandler;
import top.theillusivec4.curios.api.type.inventory.ICurioStacksHandler;
import top.theillusivec4.curios.api.type.inventory.IDynamicStackHandler;

public final class CuriosGraveInventoryProvider implements GraveInventoryProvider {
    /**
     * Serves as the provider id and, as a string, is stored in every collected entry.
     */
    private static final ResourceLocation ID = ResourceLocation.fromNamespaceAndPath("funny_graveyards", "curios");

    public static void register() {
        GraveInventoryProviders.register(new CuriosGraveInventoryProvider());
    }

    @Override public ResourceLocation providerId() { return ID; }
    /**
     * Both the general external-provider flag and the Curios flag must be on.
     */
    @Override public boolean isAvailable() { return Config.enableExternalInventoryProviders && Config.enableCuriosIntegration; }

    @Override
    public Collection<GraveItemEntry> collectForDeath(ServerPlayer player, DeathContext context) {
        // With keepInventory nothing goes to the grave, so the player's curios stay where they
        // are.
        if (context.keepInventory()) return List.of();
        ICuriosItemHandler handler = CuriosApi.getCuriosInventory(player).orElse(null);
        if (handler == null) return List.of();

        List<GraveItemEntry> result = new ArrayList<>();
        // Counts only entries that are kept, across all slot types in map iteration order. Two
        // kept stacks in the first type and one in the second get 0, 1 and 2.
        int order = 0;
        for (var entry : handler.getCurios().entrySet()) {
            ICurioStacksHandler stacks = entry.getValue();
            IDynamicStackHandler dataStacks = stacks.getStacks();
            for (int slot = 0; slot < dataStacks.getSlots(); slot++) {
                ItemStack stack = dataStacks.getStackInSlot(slot);
                // The render flag list can be shorter than the slot count; a missing index counts
                // as not visible.
                boolean isVisible = slot < stacks.getRenders().size() && stacks.getRenders().get(slot);
                SlotContext slotContext = new SlotContext(entry.getKey(), player, slot, false, isVisible);
                // An item with its own curio capability decides its drop rule. Any other item
                // falls back to the slot group's rule. Empty stacks get DEFAULT only to fill the
                // variable, since they are skipped next.
                ICurio.DropRule dropRule = stack.isEmpty()
                        ? ICurio.DropRule.DEFAULT
                        : CuriosApi.getCurio(stack)
                        .map(curio -> curio.getDropRule(slotContext, context.damageSource(), false))
                        .orElse(stacks.getDropRule());
                // ALWAYS_KEEP and DESTROY stacks never reach the grave; every other rule sends the
                // stack there.
                if (stack.isEmpty() || dropRule == ICurio.DropRule.ALWAYS_KEEP || dropRule == ICurio.DropRule.DESTROY) continue;
                // The copy keeps the entry unchanged when the slot is later cleared or altered.
                result.add(new GraveItemEntry(stack.copy(), GraveItemSource.CURIOS, ID.toString(), entry.getKey(), slot, order++));
            }
        }
        return result;
    }

    @Override
    public void commitRemoval(ServerPlayer player, Collection<GraveItemEntry> collected) {
        ICuriosItemHandler handler = CuriosApi.getCuriosInventory(player).orElse(null);
        if (handler == null) return;
        for (GraveItemEntry entry : collected) {
            ICurioStacksHandler stacks = handler.getCurios().get(entry.slotType());
            // Entries whose slot type is gone, or whose index is outside the current slot count,
            // are skipped and not reported.
            if (stacks == null || entry.slotIndex() < 0 || entry.slotIndex() >= stacks.getStacks().getSlots()) continue;
            ItemStack current = stacks.getStacks().getStackInSlot(entry.slotIndex());
            // The slot is cleared only if it holds the same item with the same components and the
            // same count as the collected copy. A slot whose stack changed since collection is
            // left as it is.
            if (ItemStack.isSameItemSameComponents(current, entry.stack()) && current.getCount() == entry.stack().getCount()) {
                stacks.getStacks().setStackInSlot(entry.slotIndex(), ItemStack.EMPTY);
            }
        }
    }

    @Override
    public RestoreResult restoreEntries(ServerPlayer player, Collection<GraveItemEntry> entries) {
        ICuriosItemHandler handler = CuriosApi.getCuriosInventory(player).orElse(null);
        // With no Curios inventory, every entry is returned as remaining and none as restored.
        if (handler == null) return new RestoreResult(List.of(), List.copyOf(entries));
        List<GraveItemEntry> restored = new ArrayList<>();
        List<GraveItemEntry> remaining = new ArrayList<>();
        for (GraveItemEntry entry : entries) {
            ICurioStacksHandler stacks = handler.getCurios().get(entry.slotType());
            if (stacks == null || entry.slotIndex() < 0 || entry.slotIndex() >= stacks.getStacks().getSlots()) {
                remaining.add(entry);
                continue;
            }
            // insertItem with simulate false really inserts and returns the part that did not fit,
            // or an empty stack when all of it fit.
            ItemStack rejected = stacks.getStacks().insertItem(entry.slotIndex(), entry.stack().copy(), false);
            if (rejected.isEmpty()) {
                restored.add(entry);
            } else {
                // A partial fit splits the entry. For a stack of 16 with 10 rejected, 6 go to
                // restored and an entry holding the 10 rejected items goes to remaining.
                int restoredCount = entry.stack().getCount() - rejected.getCount();
                if (restoredCount > 0) restored.add(entry.withStack(entry.stack().copyWithCount(restoredCount)));
                remaining.add(entry.withStack(rejected));
            }
        }
        return new RestoreResult(restored, remaining);
    }
}
