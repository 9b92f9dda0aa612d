/*
 * Tracks death photo requests by photo id until the client uploads the photo or the request
 * expires. add stores an entry whose expiry is the configured timeout in ticks past the player's
 * current level time. consume hands the entry back once, only to the owning player and only before
 * expiry. cleanupExpired prunes stale entries at most once per 20 overworld ticks.
 */
package com.dorberio.funny_graveyards.death;

import com.dorberio.funny_graveyards.Config;
import com.dorberio.funny_graveyards.network.UploadDeathPhotoC2SPayload;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;

/**
 * Хранит короткоживущие данные до загрузки фото клиентом.
 */
public class PendingDeathPhotoManager {
    private static final Map<UUID, PendingDeathPhoto> PENDING = new HashMap<>();
    private static long lastCleanupGameTime;

    private PendingDeathPhotoManager() {
    }

    public static void add(ServerPlayer player, DeathSnapshot snapshot, BlockPos tombstonePos) {
        // Seconds become ticks at 20 per second, e.g. a 30 second timeout gives 600 ticks.
        long timeoutTicks = Config.pendingPhotoTimeoutSeconds * 20L;

        // A second add with the same photo id replaces the earlier entry.
        PENDING.put(
            snapshot.photoId(),
            new PendingDeathPhoto(
                snapshot.photoId(),
                player.getUUID(),
                snapshot,
                player.level().dimension(),
                tombstonePos,
                player.serverLevel().getGameTime() + timeoutTicks
            )
        );
    }

    public static void clear() {
        PENDING.clear();
        // Resetting the mark means a stale value from before the clear cannot hold back the next
        // cleanupExpired call.
        lastCleanupGameTime = 0L;
    }

    public static int pendingCount() {
        return PENDING.size();
    }

    public static Optional<PendingDeathPhoto> consume(ServerPlayer player, UploadDeathPhotoC2SPayload payload) {
        PendingDeathPhoto pending = PENDING.get(payload.photoId());
        if (pending == null) {
            return Optional.empty();
        }

        // A non-owner's upload is refused without removing the entry, so the owner can still
        // upload it.
        if (!pending.playerUuid().equals(player.getUUID())) {
            return Optional.empty();
        }

        // The time checked is the uploader's current level time, and an upload on exactly the
        // expiry tick is still accepted.
        if (player.serverLevel().getGameTime() > pending.expiresAtGameTime()) {
            PENDING.remove(payload.photoId());
            return Optional.empty();
        }

        PENDING.remove(payload.photoId());
        return Optional.of(pending);
    }

    /**
     * Удаляет просроченные заявки не чаще раза в секунду игрового времени.
     *
     * <p>Время истечения сравнивается с игровым временем мира надгробия;
     * если этот мир не загружен, используется время верхнего мира.</p>
     */
    public static void cleanupExpired(MinecraftServer server) {
        long gameTime = server.overworld().getGameTime();
        if (gameTime - lastCleanupGameTime < 20L) {
            return;
        }
        lastCleanupGameTime = gameTime;

        Iterator<PendingDeathPhoto> iterator = PENDING.values().iterator();
        while (iterator.hasNext()) {
            PendingDeathPhoto pending = iterator.next();
            Level level = server.getLevel(pending.tombstoneDimension());
            // Each entry is judged by its tombstone dimension's clock, and the overworld time is
            // used when that level is missing.
            long currentTime = level == null ? gameTime : level.getGameTime();
            if (currentTime > pending.expiresAtGameTime()) {
                iterator.remove();
            }
        }
    }
}
