/*
 * Registers the menu type for the grave inventory; register must attach it to the mod event bus.
 */
package com.dorberio.funny_graveyards.registry;

import com.dorberio.funny_graveyards.grave.GraveInventoryMenu;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.inventory.MenuType;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.extensions.IMenuTypeExtension;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class ModMenus {
    private static final DeferredRegister<MenuType<?>> MENUS =
            DeferredRegister.create(Registries.MENU, "funny_graveyards");

    /**
     * IMenuTypeExtension.create builds a type whose client-side constructor also receives the
     * extra buffer data the server writes when it opens the menu.
     */
    public static final DeferredHolder<MenuType<?>, MenuType<GraveInventoryMenu>> GRAVE_INVENTORY =
            MENUS.register("grave_inventory", () -> IMenuTypeExtension.create(GraveInventoryMenu::new));

    private ModMenus() {
    }

    public static void register(IEventBus eventBus) {
        MENUS.register(eventBus);
    }
}
