/*
 * Describes one stored photo file: its owner, size, format, SHA-256 digest, subject position, last
 * access time and reference count. It converts itself to and from a CompoundTag. Records are
 * immutable, and touched returns a new copy with a fresh access time.
 */
package com.dorberio.funny_graveyards.photo.server;

import java.util.Arrays;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;

public record PhotoAssetRecord(
        UUID photoId,
        UUID ownerUuid,
        String ownerName,
        long createdAtMillis,
        int width,
        int height,
        String formatVersion,
        String mimeType,
        byte[] sha256,
        float subjectX,
        float subjectY,
        long lastAccessedMillis,
        int referenceCount
) {
    /**
     * Clones the digest so later writes to the caller's array cannot alter the record. A null
     * digest throws here.
     */
    public PhotoAssetRecord {
        sha256 = sha256.clone();
    }

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.putUUID("PhotoId", photoId);
        tag.putUUID("OwnerUuid", ownerUuid);
        tag.putString("OwnerName", ownerName);
        tag.putLong("CreatedAtMillis", createdAtMillis);
        tag.putInt("Width", width);
        tag.putInt("Height", height);
        tag.putString("FormatVersion", formatVersion);
        tag.putString("MimeType", mimeType);
        tag.putByteArray("Sha256", sha256);
        tag.putFloat("SubjectX", subjectX);
        tag.putFloat("SubjectY", subjectY);
        tag.putLong("LastAccessedMillis", lastAccessedMillis);
        tag.putInt("ReferenceCount", referenceCount);
        return tag;
    }

    /**
     * A negative stored ReferenceCount loads as 0. Missing numeric keys load as 0 and missing
     * strings load as empty.
     */
    public static PhotoAssetRecord load(CompoundTag tag) {
        return new PhotoAssetRecord(
                tag.getUUID("PhotoId"), tag.getUUID("OwnerUuid"), tag.getString("OwnerName"),
                tag.getLong("CreatedAtMillis"), tag.getInt("Width"), tag.getInt("Height"),
                tag.getString("FormatVersion"), tag.getString("MimeType"), tag.getByteArray("Sha256"),
                tag.getFloat("SubjectX"), tag.getFloat("SubjectY"),
                tag.getLong("LastAccessedMillis"), Math.max(0, tag.getInt("ReferenceCount"))
        );
    }

    /**
     * Passing sha256 into the constructor clones it again, so the copy does not share the array.
     */
    public PhotoAssetRecord touched() {
        return new PhotoAssetRecord(photoId, ownerUuid, ownerName, createdAtMillis, width, height,
                formatVersion, mimeType, sha256, subjectX, subjectY, System.currentTimeMillis(), referenceCount);
    }

    /**
     * Compares array contents byte by byte, not references.
     */
    public boolean hasHash(byte[] other) { return Arrays.equals(sha256, other); }
}
