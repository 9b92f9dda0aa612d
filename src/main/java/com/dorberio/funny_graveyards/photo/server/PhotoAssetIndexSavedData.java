/*
 * Keeps a server-wide map from photo ID to PhotoAssetRecord, persisted through the overworld's
 * data storage under one file id. getOrCreate loads the instance or makes a new one. put and touch
 * mark it dirty so the game writes it on its next save, and load rebuilds the map from the saved
 * list. Entries save in the order their IDs were first put.
 */
package com.dorberio.funny_graveyards.photo.server;

import com.dorberio.funny_graveyards.Funny_graveyards;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;

public final class PhotoAssetIndexSavedData extends SavedData {
    private static final String FILE_ID = "funny_graveyards_photo_index";
    private static final SavedData.Factory<PhotoAssetIndexSavedData> FACTORY = new SavedData.Factory<>(
            PhotoAssetIndexSavedData::new,
            PhotoAssetIndexSavedData::load
    );

    private final Map<UUID, PhotoAssetRecord> records = new LinkedHashMap<>();

    /**
     * Always goes through the overworld, so every dimension shares one index.
     */
    public static PhotoAssetIndexSavedData getOrCreate(MinecraftServer server) {
        return server.overworld().getDataStorage().computeIfAbsent(FACTORY, FILE_ID);
    }

    public Optional<PhotoAssetRecord> get(UUID photoId) {
        return Optional.ofNullable(records.get(photoId));
    }

    /**
     * Putting a record with an existing ID replaces it but keeps that ID's original position in
     * the save order.
     */
    public void put(PhotoAssetRecord record) {
        records.put(record.photoId(), record);
        setDirty();
    }

    /**
     * Swaps in a copy stamped with the current time. An unknown ID is ignored and leaves the data
     * unmarked.
     */
    public void touch(UUID photoId) {
        PhotoAssetRecord record = records.get(photoId);
        if (record != null) {
            records.put(photoId, record.touched());
            setDirty();
        }
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        ListTag list = new ListTag();
        records.values().forEach(record -> list.add(record.save()));
        tag.put("Photos", list);
        return tag;
    }

    private static PhotoAssetIndexSavedData load(CompoundTag tag, HolderLookup.Provider registries) {
        PhotoAssetIndexSavedData data = new PhotoAssetIndexSavedData();
        // A missing Photos key, or one of another type, yields an empty list and so an empty
        // index.
        ListTag list = tag.getList("Photos", Tag.TAG_COMPOUND);
        for (int i = 0; i < list.size(); i++) {
            try {
                PhotoAssetRecord record = PhotoAssetRecord.load(list.getCompound(i));
                data.records.put(record.photoId(), record);
            } catch (RuntimeException exception) {
                Funny_graveyards.LOGGER.warn("Skipping broken photo index record {}", i, exception);
            }
        }
        return data;
    }
}
