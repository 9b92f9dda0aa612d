/*
 * Creates the mod's own creative tab and also adds the same three items to the vanilla functional
 * blocks tab. The tab is registered through register on the mod event bus. addToVanillaTabs must
 * be subscribed to BuildCreativeModeTabContentsEvent, which fires for each tab being built.
 */
package com.dorberio.funny_graveyards.registry;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.CreativeModeTabs;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public class ModCreativeTabs {
    private static final DeferredRegister<CreativeModeTab> CREATIVE_TABS =
            DeferredRegister.create(Registries.CREATIVE_MODE_TAB, "funny_graveyards");

    public static final DeferredHolder<CreativeModeTab, CreativeModeTab> FUNNY_GRAVEYARDS =
            CREATIVE_TABS.register("funny_graveyards", () -> CreativeModeTab.builder()
                    .title(Component.translatable("itemGroup.funny_graveyards"))
                    .withTabsBefore(CreativeModeTabs.FUNCTIONAL_BLOCKS)
                    .icon(() -> ModItems.DEATH_TOMBSTONE.toStack())
                    .displayItems((parameters, output) -> {
                        output.accept(ModItems.DEATH_TOMBSTONE.get());
                        output.accept(ModItems.MEMORIAL_PHOTO.get());
                        output.accept(ModItems.GRAVE_RECOVERY_KEY.get());
                    })
                    .build());

    public static void register(IEventBus eventBus) {
        CREATIVE_TABS.register(eventBus);
    }

    public static void addToVanillaTabs(BuildCreativeModeTabContentsEvent event) {
        // Events for any other tab add nothing.
        if (event.getTabKey() == CreativeModeTabs.FUNCTIONAL_BLOCKS) {
            event.accept(ModItems.DEATH_TOMBSTONE.get());
            event.accept(ModItems.MEMORIAL_PHOTO.get());
            event.accept(ModItems.GRAVE_RECOVERY_KEY.get());
        }
    }
}
