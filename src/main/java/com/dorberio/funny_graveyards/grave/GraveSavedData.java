/*
 * Persists every grave record in one saved-data file kept in the overworld's data storage, mapped
 * by grave id. Callers mutate GraveRecord objects in place and then call changed so the file is
 * marked dirty; put and remove mark it themselves. Owner queries scan all records, keep those in
 * the wanted states and return the one with the largest creation time. Loading parses each record
 * on its own, so a broken entry is logged and skipped while the rest still load.
 */
package com.dorberio.funny_graveyards.grave;

import com.dorberio.funny_graveyards.Funny_graveyards;

import java.util.ArrayList;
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

public final class GraveSavedData extends SavedData {
    private static final String FILE_ID = "funny_graveyards_graves";
    /**
     * New instances come from the no-argument constructor; existing files go through load.
     */
    private static final Factory<GraveSavedData> FACTORY = new Factory<>(
            GraveSavedData::new,
            GraveSavedData::load);

    /**
     * Insertion order is kept, so save writes records in the order they were first added.
     */
    private final Map<UUID, GraveRecord> records = new LinkedHashMap<>();

    public static GraveSavedData getOrCreate(MinecraftServer server) {
        // Every dimension shares this one instance because it always lives in the overworld's
        // storage; computeIfAbsent loads the file on first access or creates an empty instance.
        return server.overworld().getDataStorage().computeIfAbsent(FACTORY, FILE_ID);
    }

    public Optional<GraveRecord> get(UUID graveId) {
        return Optional.ofNullable(records.get(graveId));
    }

    public void put(GraveRecord record) {
        // A record with an existing id replaces the old one.
        records.put(record.graveId(), record);
        setDirty();
    }

    public void changed(GraveRecord record) {
        // Compares by identity, so a stale copy or a record that has since been removed or
        // replaced does not mark the data dirty.
        if (records.get(record.graveId()) == record) {
            setDirty();
        }
    }

    /**
     * Only REMOVED records are excluded here, so a CLAIMED grave can still be returned as the
     * newest.
     */
    public Optional<GraveRecord> latestForOwner(UUID ownerUuid) {
        return records.values().stream()
                .filter(record -> record.ownerUuid().equals(ownerUuid))
                .filter(record -> record.status() != GraveStatus.REMOVED)
                .max(Comparator.comparingLong(GraveRecord::createdAtMillis));
    }

    public Optional<GraveRecord> pendingForOwner(UUID ownerUuid) {
        return records.values().stream()
                .filter(record -> record.ownerUuid().equals(ownerUuid))
                .filter(record -> record.status() == GraveStatus.PENDING_PLACEMENT
                        || record.status() == GraveStatus.PENDING_CAPTURE)
                .max(Comparator.comparingLong(GraveRecord::createdAtMillis));
    }

    /**
     * Skips graves that already have a key, as well as claimed or removed ones.
     */
    public Optional<GraveRecord> latestUnissuedForOwner(UUID ownerUuid) {
        return records.values().stream()
                .filter(record -> record.ownerUuid().equals(ownerUuid))
                .filter(record -> !record.keyIssued())
                .filter(record -> record.status() != GraveStatus.REMOVED && record.status() != GraveStatus.CLAIMED)
                .max(Comparator.comparingLong(GraveRecord::createdAtMillis));
    }

    public List<GraveRecord> records() {
        // Returns a copy, so callers can iterate it while records are added or removed.
        return new ArrayList<>(records.values());
    }

    public void remove(UUID graveId) {
        if (records.remove(graveId) != null) {
            setDirty();
        }
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        ListTag list = new ListTag();
        for (GraveRecord record : records.values()) {
            list.add(record.save(registries));
        }
        tag.put("Graves", list);
        return tag;
    }

    private static GraveSavedData load(CompoundTag tag, HolderLookup.Provider registries) {
        GraveSavedData data = new GraveSavedData();
        // Asking for compound tags yields an empty list when the entry is missing, so a fresh file
        // loads with no records.
        ListTag list = tag.getList("Graves", Tag.TAG_COMPOUND);
        for (int index = 0; index < list.size(); index++) {
            try {
                GraveRecord record = GraveRecord.load(list.getCompound(index), registries);
                // Written straight into the map without setDirty, since the loaded state already
                // matches the file.
                data.records.put(record.graveId(), record);
            } catch (RuntimeException exception) {
                Funny_graveyards.LOGGER.warn("Skipping broken grave record at index {}", index, exception);
            }
        }
        return data;
    }
}
