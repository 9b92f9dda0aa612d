// Stand-in for the host API (Minecraft 1.21.1 / NeoForge), holding what funny_graveyards calls.
package net.minecraft.server;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;

import com.mojang.logging.LogUtils;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;

// Host form: the integrated server of one world folder, ticked by the host (standin.Game.tick).
public class MinecraftServer {
    private static final Logger LOGGER = LogUtils.getLogger();
    private final Path worldDir;
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final PlayerList playerList;
    private final Commands commands = new Commands(Commands.CommandSelection.INTEGRATED);
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    // Host: what the server console printed (command feedback, broadcasts).
    public final List<Component> consoleMessages = Collections.synchronizedList(new ArrayList<>());
    private int tickCount;
    private volatile boolean running = true;

    public MinecraftServer(Path worldDir) {
        this.worldDir = worldDir.toAbsolutePath().normalize();
        levels.put(Level.OVERWORLD, new ServerLevel(this, Level.OVERWORLD, this.worldDir.resolve("data")));
        levels.put(Level.NETHER, new ServerLevel(this, Level.NETHER, this.worldDir.resolve("DIM-1").resolve("data")));
        levels.put(Level.END, new ServerLevel(this, Level.END, this.worldDir.resolve("DIM1").resolve("data")));
        this.playerList = new PlayerList(this);
        levels.values().forEach(ServerLevel::loadContents);
    }

    public ServerLevel overworld() {
        return levels.get(Level.OVERWORLD);
    }

    @Nullable
    public ServerLevel getLevel(ResourceKey<Level> dimension) {
        return levels.get(dimension);
    }

    public Iterable<ServerLevel> getAllLevels() {
        return Collections.unmodifiableCollection(levels.values());
    }

    public Set<ResourceKey<Level>> levelKeys() {
        return Collections.unmodifiableSet(levels.keySet());
    }

    public PlayerList getPlayerList() {
        return playerList;
    }

    public Path getWorldPath(LevelResource resource) {
        return worldDir.resolve(resource.getId()).normalize();
    }

    /**
     * One fixed RegistryAccess.BUILTIN for every server; the game returns the registries this
     * server loaded.
     */
    public RegistryAccess registryAccess() {
        return RegistryAccess.BUILTIN;
    }

    public Commands getCommands() {
        return commands;
    }

    public int getTickCount() {
        return tickCount;
    }

    public boolean isRunning() {
        return running;
    }

    // Queued; the queue is drained at the start of the next server tick. Safe from any thread.
    public void execute(Runnable task) {
        // Always queues, even on the ticking thread; the game runs the task at once when called on
        // the server thread or after the server has stopped.
        tasks.add(task);
    }

    public CommandSourceStack createCommandSourceStack() {
        ServerLevel level = overworld();
        return new CommandSourceStack(this, level, null, Vec3.atLowerCornerOf(level.getSharedSpawnPos()),
                Commands.LEVEL_OWNERS, "Server", Component.literal("Server"));
    }

    public void sendSystemMessage(Component message) {
        consoleMessages.add(message);
        LOGGER.info(message.getString());
    }

    // One server tick: queued tasks, ServerTickEvent.Pre, the levels (clock, entities), the players
    // (PlayerTickEvent.Pre, tick, PlayerTickEvent.Post), ServerTickEvent.Post.
    public void tickServer() {
        if (!running) {
            throw new IllegalStateException("The server has stopped");
        }
        Runnable task;
        while ((task = tasks.poll()) != null) {
            task.run();
        }
        tickCount++;
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Pre(this));
        for (ServerLevel level : levels.values()) {
            level.tickTime();
            level.tickEntities();
        }
        for (ServerPlayer player : playerList.getPlayers()) {
            NeoForge.EVENT_BUS.post(new PlayerTickEvent.Pre(player));
            player.tick();
            NeoForge.EVENT_BUS.post(new PlayerTickEvent.Post(player));
        }
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Post(this));
    }

    // Saves every level's saved data and contents and stops ticking (ServerStoppedEvent is posted by the host after this).
    public void stopServer() {
        if (!running) {
            return;
        }
        for (ServerLevel level : levels.values()) {
            level.getDataStorage().saveAll();
            level.saveContents();
        }
        running = false;
    }
}
