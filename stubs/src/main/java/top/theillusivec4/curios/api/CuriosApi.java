// Stand-in for the host API (Minecraft 1.21.1 / NeoForge), holding what funny_graveyards calls.
package top.theillusivec4.curios.api;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.NonNullList;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.items.ItemStackHandler;
import top.theillusivec4.curios.api.type.capability.ICurio;
import top.theillusivec4.curios.api.type.capability.ICuriosItemHandler;
import top.theillusivec4.curios.api.type.inventory.ICurioStacksHandler;
import top.theillusivec4.curios.api.type.inventory.IDynamicStackHandler;

// Host form of Curios: present only when the host loads "curios"; every player gets slot types
// "ring" (2 slots) and "necklace" (1 slot).
public final class CuriosApi {
    /**
     * Inventories live only in this weak map, keyed by entity and never saved, unlike Curios,
     * which keeps a player's curio items in saved player data.
     */
    private static final Map<LivingEntity, ICuriosItemHandler> INVENTORIES = Collections.synchronizedMap(new WeakHashMap<>());
    private static final Map<Item, ICurio> CURIOS = new ConcurrentHashMap<>();

    private CuriosApi() {
    }

    public static Optional<ICuriosItemHandler> getCuriosInventory(LivingEntity entity) {
        if (!ModList.get().isLoaded("curios") || !(entity instanceof Player)) {
            return Optional.empty();
        }
        return Optional.of(INVENTORIES.computeIfAbsent(entity, ignored -> new Inventory()));
    }

    public static Optional<ICurio> getCurio(ItemStack stack) {
        if (stack.isEmpty() || !ModList.get().isLoaded("curios")) {
            return Optional.empty();
        }
        return Optional.ofNullable(CURIOS.get(stack.getItem()));
    }

    // Host: gives an item a curio capability.
    public static void registerCurio(Item item, ICurio curio) {
        CURIOS.put(item, curio);
    }

    private static final class Inventory implements ICuriosItemHandler {
        private final Map<String, ICurioStacksHandler> curios = new LinkedHashMap<>();

        private Inventory() {
            curios.put("ring", new StacksHandler("ring", 2));
            curios.put("necklace", new StacksHandler("necklace", 1));
        }

        @Override
        public Map<String, ICurioStacksHandler> getCurios() {
            return Collections.unmodifiableMap(curios);
        }
    }

    private static final class StacksHandler implements ICurioStacksHandler {
        private final String identifier;
        private final DynamicStacks stacks;
        private final NonNullList<Boolean> renders;

        private StacksHandler(String identifier, int slots) {
            this.identifier = identifier;
            this.stacks = new DynamicStacks(slots);
            this.renders = NonNullList.withSize(slots, true);
        }

        @Override
        public IDynamicStackHandler getStacks() {
            return stacks;
        }

        @Override
        public NonNullList<Boolean> getRenders() {
            return renders;
        }

        @Override
        public ICurio.DropRule getDropRule() {
            // Always DEFAULT in this stub, whereas Curios takes the drop rule from the slot type's
            // configuration.
            return ICurio.DropRule.DEFAULT;
        }

        @Override
        public String getIdentifier() {
            return identifier;
        }

        @Override
        public int getSlots() {
            return stacks.getSlots();
        }
    }

    private static final class DynamicStacks extends ItemStackHandler implements IDynamicStackHandler {
        private DynamicStacks(int slots) {
            super(slots);
        }
    }
}
