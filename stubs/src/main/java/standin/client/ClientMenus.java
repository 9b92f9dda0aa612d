// Stand-in host launcher: part of the plain stand-in for Minecraft 1.21.1 / NeoForge.
package standin.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

// The client half of opening and closing a menu, as the game's open/close-screen packets do.
public final class ClientMenus {
    private static final Logger LOGGER = LoggerFactory.getLogger(ClientMenus.class);

    private ClientMenus() {
    }

    // Creates the client menu from the server's extra data and opens the screen registered for the
    // type; with no screen registered the game logs a warning and opens nothing.
    public static AbstractContainerMenu open(MenuType<?> type, int containerId, Component title, RegistryFriendlyByteBuf buf) {
        Minecraft minecraft = Minecraft.getInstance();
        LocalPlayer player = minecraft.player;
        AbstractContainerMenu menu = type.create(containerId, player.getInventory(), buf);
        Screen screen = MenuScreens.createScreen(type, menu, player.getInventory(), title);
        if (screen == null) {
            LOGGER.warn("Failed to create screen for menu type: {}", BuiltInRegistries.MENU.getKey(type));
            return menu;
        }
        player.containerMenu = menu;
        minecraft.setScreen(screen);
        return menu;
    }

    // The server closed the player's menu: the client drops its menu and screen.
    public static void closedByServer() {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft != null && minecraft.player != null) {
            minecraft.player.containerMenu = minecraft.player.inventoryMenu;
            minecraft.setScreen(null);
        }
    }
}
