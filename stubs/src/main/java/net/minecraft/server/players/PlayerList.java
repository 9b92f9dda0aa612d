// Stand-in for the host API (Minecraft 1.21.1 / NeoForge), holding what funny_graveyards calls.
package net.minecraft.server.players;

import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import org.jetbrains.annotations.Nullable;

public class PlayerList {
    private final MinecraftServer server;
    private final List<ServerPlayer> players = new CopyOnWriteArrayList<>();

    public PlayerList(MinecraftServer server) {
        this.server = server;
    }

    public MinecraftServer getServer() {
        return server;
    }

    public List<ServerPlayer> getPlayers() {
        return Collections.unmodifiableList(players);
    }

    public int getPlayerCount() {
        return players.size();
    }

    @Nullable
    public ServerPlayer getPlayer(UUID uuid) {
        for (ServerPlayer player : players) {
            if (player.getUUID().equals(uuid)) {
                return player;
            }
        }
        return null;
    }

    @Nullable
    public ServerPlayer getPlayerByName(String name) {
        for (ServerPlayer player : players) {
            if (player.getGameProfile().getName().equalsIgnoreCase(name)) {
                return player;
            }
        }
        return null;
    }

    // Host form of placeNewPlayer (no connection): the player enters its level and the list.
    public void placeNewPlayer(ServerPlayer player) {
        if (getPlayer(player.getUUID()) != null) {
            throw new IllegalStateException(player.getGameProfile().getName() + " is already online");
        }
        player.serverLevel().addFreshEntity(player);
        players.add(player);
    }

    public void remove(ServerPlayer player) {
        // Only leaves the level and the list here; the game's remove also saves the player's data
        // and tells the remaining players.
        player.serverLevel().removeEntity(player);
        players.remove(player);
    }

    // Host: the respawned player takes the old one's place in the list (see standin.Game.respawn).
    public void replace(ServerPlayer old, ServerPlayer now) {
        int index = players.indexOf(old);
        if (index < 0) {
            throw new IllegalStateException(old.getGameProfile().getName() + " is not online");
        }
        players.set(index, now);
    }

    public void broadcastSystemMessage(Component message, boolean overlay) {
        server.sendSystemMessage(message);
        for (ServerPlayer player : players) {
            player.displayClientMessage(message, overlay);
        }
    }
}
