// Stand-in for the host API (Minecraft 1.21.1 / NeoForge), holding what funny_graveyards calls.
package net.minecraft.client.multiplayer;

import net.minecraft.client.Minecraft;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;

public class MultiPlayerGameMode {
    private final Minecraft minecraft;

    public MultiPlayerGameMode(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    // What the server does on the container-click packet, run at once on the linked server player;
    // the broadcast brings the slots and the carried stack back to the client's menu.
    public void handleInventoryMouseClick(int containerId, int slotId, int mouseButton, ClickType clickType, Player player) {
        ServerPlayer server = minecraft.player == null ? null : minecraft.player.serverPlayer;
        if (server == null) {
            return;
        }
        AbstractContainerMenu menu = server.containerMenu;
        if (menu.containerId == containerId && !server.isSpectator() && menu.stillValid(server)) {
            menu.clicked(slotId, mouseButton, clickType, server);
            menu.broadcastChanges();
        }
    }

    // What the server does on the button-click packet, run at once on the linked server player.
    public void handleInventoryButtonClick(int containerId, int buttonId) {
        ServerPlayer player = minecraft.player == null ? null : minecraft.player.serverPlayer;
        if (player == null) {
            return;
        }
        AbstractContainerMenu menu = player.containerMenu;
        if (menu.containerId == containerId && !player.isSpectator() && menu.stillValid(player)
                && menu.clickMenuButton(player, buttonId)) {
            menu.broadcastChanges();
        }
    }
}
