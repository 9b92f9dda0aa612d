// Stand-in for the host API (Minecraft 1.21.1 / NeoForge), holding what funny_graveyards calls.
package net.minecraft.world.item;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public final class CreativeModeTabs {
    public static final ResourceKey<CreativeModeTab> FUNCTIONAL_BLOCKS = ResourceKey.create(Registries.CREATIVE_MODE_TAB,
            ResourceLocation.fromNamespaceAndPath("minecraft", "functional_blocks"));

    static {
        // Unlike the game's tab, this one lists no items and shows a stone icon.
        BuiltInRegistries.CREATIVE_MODE_TAB.register(FUNCTIONAL_BLOCKS.location(), CreativeModeTab.builder()
                .title(Component.translatable("itemGroup.functional"))
                .icon(() -> new ItemStack(Items.STONE))
                .build());
    }

    private CreativeModeTabs() {
    }
}
