/*
 * Writes photo image bytes into a folder under the world root and reads them back, using
 * PhotoAssetIndexSavedData to know which IDs exist. store checks the size against the config,
 * writes a temporary file, moves it onto the final name and then adds the index entry. load needs
 * both an index entry and a file within the size limit. Each file is named by its photo ID plus
 * .png.
 */
package com.dorberio.funny_graveyards.photo.server;

import com.dorberio.funny_graveyards.Config;

import java.io.IOException;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.storage.LevelResource;

public final class ServerPhotoAssetStorage {
    private static final String DIRECTORY = "funny_graveyards_photos";

    private ServerPhotoAssetStorage() {}

    public static void store(MinecraftServer server, PhotoAssetRecord record, byte[] encodedImage) throws IOException {
        // With maxPhotoBytes at 1000, an image of 1000 bytes passes, while 1001 bytes or 0 bytes
        // throw. Disabled storage throws the same IOException.
        if (!Config.enableServerPhotoStorage || encodedImage.length <= 0 || encodedImage.length > Config.maxPhotoBytes) {
            throw new IOException("photo size is outside the configured server limit");
        }
        Path directory = directory(server);
        Files.createDirectories(directory);
        Path finalPath = directory.resolve(record.photoId() + ".png");
        Path temporaryPath = directory.resolve(record.photoId() + ".png.tmp");
        // Writing to .tmp first means the atomic move never exposes a half-written file under the
        // final name. Where atomic moves are not supported, a plain replacing move is used
        // instead.
        Files.write(temporaryPath, encodedImage);
        try {
            Files.move(temporaryPath, finalPath, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
        } catch (AtomicMoveNotSupportedException exception) {
            Files.move(temporaryPath, finalPath, StandardCopyOption.REPLACE_EXISTING);
        }
        // The index changes only after the file is in place, so an IOException above adds no
        // entry.
        PhotoAssetIndexSavedData.getOrCreate(server).put(record);
    }

    public static Optional<StoredPhoto> load(MinecraftServer server, UUID photoId) {
        PhotoAssetIndexSavedData index = PhotoAssetIndexSavedData.getOrCreate(server);
        PhotoAssetRecord record = index.get(photoId).orElse(null);
        if (record == null) return Optional.empty();
        Path path = directory(server).resolve(photoId + ".png");
        try {
            // The size is checked before reading, so an oversized file is rejected without being
            // loaded. Any IOException, including a missing file, yields empty and leaves the index
            // entry in place.
            long size = Files.size(path);
            if (size <= 0L || size > Config.maxPhotoBytes) return Optional.empty();
            byte[] bytes = Files.readAllBytes(path);
            // Only a successful read refreshes the access time.
            index.touch(photoId);
            return Optional.of(new StoredPhoto(record, bytes));
        } catch (IOException exception) {
            return Optional.empty();
        }
    }

    private static Path directory(MinecraftServer server) {
        // Normalized to an absolute path so that store and load resolve the same location.
        return server.getWorldPath(LevelResource.ROOT).resolve(DIRECTORY).toAbsolutePath().normalize();
    }

    public record StoredPhoto(PhotoAssetRecord record, byte[] encodedImage) {
        /**
         * Copies the bytes, so later changes to the array passed in do not reach the stored photo.
         */
        public StoredPhoto { encodedImage = encodedImage.clone(); }
    }
}
