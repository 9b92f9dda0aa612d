/*
 * Immutable snapshot of one stored death photo and its metadata, converted to and from an NBT
 * compound under fixed keys. The compact constructor and the array accessor each copy the
 * compressed bytes, so a caller cannot change a record's image after it is created. load rejects
 * tags missing either UUID or with dimensions outside 1 to 256, and uses the creation time when no
 * access time is stored.
 */
package com.dorberio.funny_graveyards.photo;

import java.util.Arrays;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;

public record DeathPhotoRecord(
        UUID photoId,
        UUID ownerUuid,
        String ownerName,
        String deathMessage,
        String dimension,
        BlockPos deathPos,
        long timestampMillis,
        long lastAccessedMillis,
        int width,
        int height,
        String formatVersion,
        byte[] compressedImageData,
        int uncompressedLength,
        boolean fallback
) {
    public DeathPhotoRecord {
        // A null array becomes empty, which later fails codec validation instead of throwing here.
        compressedImageData = compressedImageData == null ? new byte[0] : Arrays.copyOf(compressedImageData, compressedImageData.length);
    }

    @Override
    public byte[] compressedImageData() {
        // Each call returns a fresh copy, so loops over many records pay one allocation per
        // record.
        return Arrays.copyOf(compressedImageData, compressedImageData.length);
    }

    /**
     * Marks a photo as recently viewed; the constructor copies the image bytes again.
     */
    public DeathPhotoRecord withLastAccessedMillis(long updatedLastAccessedMillis) {
        return new DeathPhotoRecord(photoId, ownerUuid, ownerName, deathMessage, dimension, deathPos,
                timestampMillis, updatedLastAccessedMillis, width, height, formatVersion,
                compressedImageData, uncompressedLength, fallback);
    }

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.putUUID("PhotoId", photoId);
        tag.putUUID("OwnerUuid", ownerUuid);
        tag.putString("OwnerName", ownerName);
        tag.putString("DeathMessage", deathMessage);
        tag.putString("Dimension", dimension);
        // The position is packed into one long; load reverses this with BlockPos.of.
        tag.putLong("DeathPos", deathPos.asLong());
        tag.putLong("TimestampMillis", timestampMillis);
        tag.putLong("LastAccessedMillis", lastAccessedMillis);
        tag.putInt("Width", width);
        tag.putInt("Height", height);
        tag.putString("FormatVersion", formatVersion);
        tag.putByteArray("CompressedImageData", compressedImageData);
        tag.putInt("UncompressedLength", uncompressedLength);
        tag.putBoolean("Fallback", fallback);
        return tag;
    }

    public static DeathPhotoRecord load(CompoundTag tag) {
        // A missing ID throws because the ID is the storage key; DeathPhotoSavedData.load catches
        // the exception and skips the entry.
        if (!tag.hasUUID("PhotoId") || !tag.hasUUID("OwnerUuid")) {
            throw new IllegalArgumentException("Missing UUID in death photo record");
        }
        int width = tag.getInt("Width");
        int height = tag.getInt("Height");
        // Only the dimensions are checked here; the format and bytes are checked by the codec when
        // the saved data loads.
        if (width <= 0 || height <= 0 || width > 256 || height > 256) {
            throw new IllegalArgumentException("Invalid death photo dimensions " + width + "x" + height);
        }
        long timestampMillis = tag.getLong("TimestampMillis");
        // Tags without this key use the creation time, so they rank by age for eviction.
        long lastAccessedMillis = tag.contains("LastAccessedMillis", Tag.TAG_LONG)
                ? tag.getLong("LastAccessedMillis")
                : timestampMillis;
        return new DeathPhotoRecord(
                tag.getUUID("PhotoId"),
                tag.getUUID("OwnerUuid"),
                tag.getString("OwnerName"),
                tag.getString("DeathMessage"),
                tag.getString("Dimension"),
                BlockPos.of(tag.getLong("DeathPos")),
                timestampMillis,
                lastAccessedMillis,
                width,
                height,
                tag.getString("FormatVersion"),
                tag.getByteArray("CompressedImageData"),
                tag.getInt("UncompressedLength"),
                tag.getBoolean("Fallback")
        );
    }
}
