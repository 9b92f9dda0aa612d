// Stand-in for the host API (Minecraft 1.21.1 / NeoForge), holding what funny_graveyards calls.
package net.minecraft.world.inventory;

import org.jetbrains.annotations.Nullable;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Inventory;

public class MenuType<T extends AbstractContainerMenu> {
    private final MenuSupplier<T> constructor;

    public MenuType(MenuSupplier<T> constructor) {
        this.constructor = constructor;
    }

    public T create(int containerId, Inventory inventory) {
        return constructor.create(containerId, inventory);
    }

    // Host: builds the client menu from the extra data the server wrote (NeoForge's IContainerFactory path).
    public T create(int containerId, Inventory inventory, @Nullable RegistryFriendlyByteBuf buffer) {
        return constructor.create(containerId, inventory, buffer);
    }

    @Override
    public String toString() {
        ResourceLocation key = BuiltInRegistries.MENU.getKey(this);
        return key == null ? "MenuType[unregistered]" : key.toString();
    }

    // NeoForge's IContainerFactory extends this, making the 3-argument form its abstract method.
    public interface MenuSupplier<T extends AbstractContainerMenu> {
        T create(int containerId, Inventory inventory);

        default T create(int containerId, Inventory inventory, @Nullable RegistryFriendlyByteBuf buffer) {
            return create(containerId, inventory);
        }
    }
}
