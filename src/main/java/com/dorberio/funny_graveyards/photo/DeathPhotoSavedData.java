/*
 * Keeps every stored death photo for the server in one world-saved map keyed by photo ID, with a
 * capacity limit from Config. putPhoto evicts the least recently accessed record when a new ID
 * would go past the limit, and touchPhoto refreshes a record's access time so viewed photos last
 * longer. Every change calls setDirty so the game writes the map out. load rebuilds the map,
 * dropping entries the codec cannot validate and logging and skipping entries that fail to parse.
 */
package com.dorberio.funny_graveyards.photo;

import com.dorberio.funny_graveyards.Config;
import com.dorberio.funny_graveyards.Funny_graveyards;

import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;

public class DeathPhotoSavedData extends SavedData {
    private static final String FILE_ID = "funny_graveyards_death_photos";

    /**
     * Tells the game how to create an empty instance or read one from its saved tag.
     */
    private static final SavedData.Factory<DeathPhotoSavedData> FACTORY =
            new SavedData.Factory<>(DeathPhotoSavedData::new, DeathPhotoSavedData::load);

    /**
     * Insertion order is kept, which sets the order that records are saved and scanned in.
     */
    private final Map<UUID, DeathPhotoRecord> photos = new LinkedHashMap<>();

    public static DeathPhotoSavedData getOrCreate(MinecraftServer server) {
        // Stored in the overworld's data storage under FILE_ID, so all dimensions share one
        // instance.
        return server.overworld().getDataStorage().computeIfAbsent(FACTORY, FILE_ID);
    }

    public void putPhoto(DeathPhotoRecord record) {
        // Only a new ID at or above the limit triggers eviction, and at most one record is removed
        // per call; replacing an existing ID never evicts.
        if (photos.size() >= Config.maxStoredPhotos && !photos.containsKey(record.photoId())) {
            // Evict oldest by lastAccessedMillis
            photos.values().stream()
                  .min(Comparator.comparingLong(DeathPhotoRecord::lastAccessedMillis))
                  .map(DeathPhotoRecord::photoId)
                  .ifPresent(photos::remove);
        }
        photos.put(record.photoId(), record);
        setDirty();
    }

    public Optional<DeathPhotoRecord> getPhoto(UUID photoId) {
        return Optional.ofNullable(photos.get(photoId));
    }

    public boolean hasPhoto(UUID photoId) {
        return photos.containsKey(photoId);
    }

    public int count() {
        return photos.size();
    }

    public int getPhotoCount() {
        return count();
    }

    /**
     * Sums the image sizes; each accessor call copies an array, so the cost grows with the stored
     * bytes.
     */
    public long getApproxCompressedBytes() {
        long total = 0;
        for (DeathPhotoRecord record : photos.values()) {
            total += record.compressedImageData().length;
        }
        return total;
    }

    public int getPhotosForPlayerCount(UUID ownerUuid) {
        return getPhotoCountByPlayer(ownerUuid);
    }

    public int getPhotoCountByPlayer(UUID ownerUuid) {
        int count = 0;
        for (DeathPhotoRecord record : photos.values()) {
            if (record.ownerUuid().equals(ownerUuid)) {
                count++;
            }
        }
        return count;
    }

    /**
     * Returns false for unknown IDs; otherwise stamps the current wall-clock time, which moves the
     * photo to the back of the eviction order.
     */
    public boolean touchPhoto(UUID photoId) {
        DeathPhotoRecord record = photos.get(photoId);
        if (record == null) {
            return false;
        }
        photos.put(photoId, record.withLastAccessedMillis(System.currentTimeMillis()));
        setDirty();
        return true;
    }

    /**
     * Sorted by last access, oldest first, the same order eviction uses; a negative limit gives an
     * empty list.
     */
    public List<DeathPhotoRecord> getOldestPhotos(int limit) {
        return photos.values().stream()
                .sorted(Comparator.comparingLong(DeathPhotoRecord::lastAccessedMillis))
                .limit(Math.max(0, limit))
                .toList();
    }

    /**
     * Runs the same codec check as load with the absolute byte cap, so it removes stored records
     * that would not decode. Returns how many were removed and marks the data dirty only when
     * something was.
     */
    public int cleanupBrokenRecords() {
        int before = photos.size();
        photos.entrySet().removeIf(entry -> !DeathPhotoCodec.validate(
                entry.getValue().width(),
                entry.getValue().height(),
                entry.getValue().formatVersion(),
                entry.getValue().compressedImageData(),
                Config.ABSOLUTE_MAX_COMPRESSED_PHOTO_BYTES));
        int removed = before - photos.size();
        if (removed > 0) {
            setDirty();
        }
        return removed;
    }

    public List<DeathPhotoRecord> listPhotosForPlayer(UUID ownerUuid) {
        // Newest deaths come first, ordered by creation timestamp rather than access time.
        return photos.values().stream()
                .filter(record -> record.ownerUuid().equals(ownerUuid))
                .sorted(Comparator.comparingLong(DeathPhotoRecord::timestampMillis).reversed())
                .toList();
    }

    public List<DeathPhotoRecord> getRecentPhotos(UUID ownerUuid, int limit) {
        // Takes the first limit entries of the newest-first list; a negative limit yields none.
        return listPhotosForPlayer(ownerUuid).stream()
                .limit(Math.max(0, limit))
                .toList();
    }

    public void removePhoto(UUID photoId) {
        if (photos.remove(photoId) != null) {
            setDirty();
        }
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        ListTag list = new ListTag();
        // Writes all records into one Photos list, in map order.
        for (DeathPhotoRecord record : photos.values()) {
            list.add(record.save());
        }
        tag.put("Photos", list);
        return tag;
    }

    public static DeathPhotoSavedData load(CompoundTag tag, HolderLookup.Provider registries) {
        DeathPhotoSavedData data = new DeathPhotoSavedData();
        ListTag list = tag.getList("Photos", Tag.TAG_COMPOUND);
        for (int i = 0; i < list.size(); i++) {
            try {
                DeathPhotoRecord record = DeathPhotoRecord.load(list.getCompound(i));
                // Records that fail codec validation are dropped without a log entry, while parse
                // failures are logged below.
                if (DeathPhotoCodec.validate(
                        record.width(),
                        record.height(),
                        record.formatVersion(),
                        record.compressedImageData(),
                        Config.ABSOLUTE_MAX_COMPRESSED_PHOTO_BYTES
                )) {
                    data.photos.put(record.photoId(), record);
                }
            } catch (RuntimeException exception) {
                // A bad entry is logged with its index and skipped, so the rest still load.
                Funny_graveyards.LOGGER.warn("Skipping broken death photo record {}", i, exception);
            }
        }
        return data;
    }
}
