// Stand-in for the host API (Minecraft 1.21.1 / NeoForge), holding what funny_graveyards calls.
package net.minecraft.client.player;

import org.jetbrains.annotations.Nullable;

import com.mojang.authlib.GameProfile;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

public class LocalPlayer extends Player {
    // Host: the server player this client plays.
    @Nullable
    public ServerPlayer serverPlayer;

    public LocalPlayer(ClientLevel level, GameProfile gameProfile) {
        super(level, gameProfile);
    }

    @Override
    public void displayClientMessage(Component message, boolean overlay) {
        if (overlay) {
            Minecraft.getInstance().actionBar = message;
        } else {
            Minecraft.getInstance().chatMessages.add(message);
        }
    }

    // Closing on the client also closes the linked server menu, as the close packet would.
    @Override
    public void closeContainer() {
        int containerId = containerMenu.containerId;
        clientSideCloseContainer();
        if (serverPlayer != null && containerId != 0 && serverPlayer.containerMenu.containerId == containerId) {
            serverPlayer.closeContainer();
        }
    }

    // What the client does when the server closes its menu.
    public void clientSideCloseContainer() {
        super.closeContainer();
        Minecraft.getInstance().setScreen(null);
    }
}
