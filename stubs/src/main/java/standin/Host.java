// Stand-in host launcher: part of the plain stand-in for Minecraft 1.21.1 / NeoForge.
package standin;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.commands.Commands;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.LevelResource;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import standin.client.ClientHost;
import standin.net.PayloadLog;

// One running game: the integrated server of <gameDir>/saves/world and, with a client, Minecraft.
// The mods load once per JVM (the first start); every start reads the configs of its gameDir and
// starts a fresh server and clears the PayloadLog. One host runs at a time: stop() it before the next start.
// System property standin.curios=true, read at each start, reports the curios mod as loaded.
public final class Host implements AutoCloseable {
    private static Host running;

    private final Path gameDir;
    private final ModLoader mods;
    private final MinecraftServer server;
    private final Minecraft client;
    private boolean stopped;

    private Host(Path gameDir, ModLoader mods, MinecraftServer server, Minecraft client) {
        this.gameDir = gameDir;
        this.mods = mods;
        this.server = server;
        this.client = client;
    }

    public static synchronized Host start(Path gameDir, boolean withClient) {
        if (running != null) {
            throw new IllegalStateException("A host is already running; stop it first");
        }
        Path dir = gameDir.toAbsolutePath().normalize();
        try {
            Files.createDirectories(dir);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        ModLoader mods = ModLoader.load(withClient);
        PayloadLog.clear();
        mods.loadConfigs(dir.resolve("config"), null, false);
        mods.buildCreativeTabs();
        Minecraft client = withClient ? ClientHost.start(dir, mods.modBus()) : null;
        MinecraftServer server = new MinecraftServer(dir.resolve("saves").resolve("world"));
        mods.loadConfigs(null, server.getWorldPath(LevelResource.ROOT).resolve("serverconfig"), true);
        NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(server.getCommands().getDispatcher(), Commands.CommandSelection.INTEGRATED));
        running = new Host(dir, mods, server, client);
        return running;
    }

    public static synchronized Host current() {
        if (running == null) {
            throw new IllegalStateException("No host is running (Host.start)");
        }
        return running;
    }

    public Path gameDir() {
        return gameDir;
    }

    public MinecraftServer server() {
        return server;
    }

    // Null when the host runs without a client.
    public Minecraft client() {
        return client;
    }

    // The (first) mod's event bus.
    public IEventBus modBus() {
        return mods.modBus();
    }

    // What a creative tab shows: its own items plus what BuildCreativeModeTabContentsEvent added.
    public List<ItemStack> creativeTabContents(ResourceKey<CreativeModeTab> tab) {
        List<ItemStack> contents = mods.tabContents.get(tab);
        if (contents == null) {
            throw new IllegalArgumentException("No creative tab " + tab.location());
        }
        return contents;
    }

    // The client leaves the world (ClientPlayerNetworkEvent.LoggingOut), the server saves its data
    // and stops, then ServerStoppedEvent.
    public void stop() {
        synchronized (Host.class) {
            if (stopped) {
                return;
            }
            stopped = true;
            try {
                if (client != null && client.player != null) {
                    ClientHost.leave();
                }
                for (ServerPlayer player : server.getPlayerList().getPlayers()) {
                    LocalPlayer local = player.localClient;
                    if (local != null) {
                        local.serverPlayer = null;
                        player.localClient = null;
                    }
                }
                for (ServerLevel level : server.getAllLevels()) {
                    level.clientMirror = null;
                }
                server.stopServer();
                NeoForge.EVENT_BUS.post(new ServerStoppedEvent(server));
            } finally {
                if (client != null) {
                    ClientHost.stop();
                }
                running = null;
            }
        }
    }

    @Override
    public void close() {
        stop();
    }
}
