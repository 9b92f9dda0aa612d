package com.dorberio.funny_graveyards;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

import standin.Host;

/**
 * Starts the stand-in host, with its client, for each test in a fresh game folder, on a stone floor
 * at y = -1 around the world spawn.
 */
public abstract class HostTestSupport {
    @TempDir
    protected Path gameDir;
    protected Host host;
    protected MinecraftServer server;
    protected ServerLevel level;

    @BeforeEach
    void startHost() throws IOException {
        startHostIn(gameDir);
        for (BlockPos pos : BlockPos.betweenClosed(new BlockPos(-12, -1, -12), new BlockPos(12, -1, 12))) {
            level.setBlock(pos, Blocks.STONE.defaultBlockState(), 3);
        }
    }

    @AfterEach
    void stopHost() {
        host.stop();
    }

    /**
     * Stops the host and starts it again on a game folder, with this test's config files.
     */
    protected void restartHostIn(Path dir) throws IOException {
        host.stop();
        startHostIn(dir);
    }

    private void startHostIn(Path dir) throws IOException {
        writeConfigs(dir.resolve("config"));
        host = Host.start(dir, true);
        server = host.server();
        level = server.overworld();
    }

    /**
     * Tests that need other settings write the config files here, before the host loads them.
     */
    protected void writeConfigs(Path configDir) throws IOException {
    }

    protected static void writeConfig(Path configDir, String side, String toml) throws IOException {
        Files.createDirectories(configDir);
        Files.writeString(configDir.resolve("funny_graveyards-" + side + ".toml"), toml);
    }
}
