/*
 * Carries the facts of one player death plus an optional captured photo, and converts them between
 * three forms: a Codec for data-driven storage, a StreamCodec for network buffers, and a
 * hand-built CompoundTag. The three forms use different key names or no names at all, so a value
 * must be read back by the same form that wrote it. withCapture fills in the photo fields once an
 * image exists. toMemorialPhoto passes the same identity and framing on to a memorial photo value.
 */
package com.dorberio.funny_graveyards.photo;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.UUIDUtil;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;

/**
 * hasPhoto stays false until withCapture runs. The subject coordinates fall back to 0.5 wherever a
 * decoder supplies a default.
 */
public record TombstonePhotoComponent(
        UUID photoId,
        UUID ownerUuid,
        String ownerName,
        String deathMessage,
        String deathCauseCategory,
        String dimension,
        BlockPos deathPosition,
        long deathTimestamp,
        String pngFileName,
        int originalWidth,
        int originalHeight,
        double subjectScreenX,
        double subjectScreenY,
        boolean hasPhoto
) {
    /**
     * Required fields make decoding fail when they are absent. The optional ones let data written
     * without capture details still decode: a missing cause becomes UNKNOWN, the file name becomes
     * empty, the sizes become 0 and each subject coordinate becomes 0.5.
     */
    public static final Codec<TombstonePhotoComponent> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            UUIDUtil.CODEC.fieldOf("photo_id").forGetter(TombstonePhotoComponent::photoId),
            UUIDUtil.CODEC.fieldOf("owner_uuid").forGetter(TombstonePhotoComponent::ownerUuid),
            Codec.STRING.fieldOf("owner_name").forGetter(TombstonePhotoComponent::ownerName),
            Codec.STRING.fieldOf("death_message").forGetter(TombstonePhotoComponent::deathMessage),
            Codec.STRING.optionalFieldOf("death_cause_category", "UNKNOWN").forGetter(TombstonePhotoComponent::deathCauseCategory),
            Codec.STRING.fieldOf("dimension").forGetter(TombstonePhotoComponent::dimension),
            BlockPos.CODEC.fieldOf("death_position").forGetter(TombstonePhotoComponent::deathPosition),
            Codec.LONG.fieldOf("death_timestamp").forGetter(TombstonePhotoComponent::deathTimestamp),
            Codec.STRING.optionalFieldOf("png_file_name", "").forGetter(TombstonePhotoComponent::pngFileName),
            Codec.INT.optionalFieldOf("original_width", 0).forGetter(TombstonePhotoComponent::originalWidth),
            Codec.INT.optionalFieldOf("original_height", 0).forGetter(TombstonePhotoComponent::originalHeight),
            Codec.DOUBLE.optionalFieldOf("subject_screen_x", 0.5D).forGetter(TombstonePhotoComponent::subjectScreenX),
            Codec.DOUBLE.optionalFieldOf("subject_screen_y", 0.5D).forGetter(TombstonePhotoComponent::subjectScreenY),
            Codec.BOOL.fieldOf("has_photo").forGetter(TombstonePhotoComponent::hasPhoto)
    ).apply(instance, TombstonePhotoComponent::new));

    /**
     * The buffer carries no field names, so the writer and reader must handle the fields in
     * exactly the same order. A new field has to be inserted at the same position in both lambdas.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, TombstonePhotoComponent> STREAM_CODEC = StreamCodec.of(
            (buffer, value) -> {
                UUIDUtil.STREAM_CODEC.encode(buffer, value.photoId);
                UUIDUtil.STREAM_CODEC.encode(buffer, value.ownerUuid);
                // Each stringUtf8 limit is repeated in the reader below, and the encoder rejects a
                // longer string instead of cutting it. For example, a 65-character owner name
                // fails to encode.
                ByteBufCodecs.stringUtf8(64).encode(buffer, value.ownerName);
                ByteBufCodecs.stringUtf8(256).encode(buffer, value.deathMessage);
                ByteBufCodecs.stringUtf8(32).encode(buffer, value.deathCauseCategory);
                ByteBufCodecs.stringUtf8(128).encode(buffer, value.dimension);
                BlockPos.STREAM_CODEC.encode(buffer, value.deathPosition);
                // VAR_LONG and VAR_INT take fewer bytes for small non-negative values. Negative
                // values use the maximum length.
                ByteBufCodecs.VAR_LONG.encode(buffer, value.deathTimestamp);
                ByteBufCodecs.stringUtf8(192).encode(buffer, value.pngFileName);
                ByteBufCodecs.VAR_INT.encode(buffer, value.originalWidth);
                ByteBufCodecs.VAR_INT.encode(buffer, value.originalHeight);
                // Raw 8-byte doubles carry the subject position without any rounding.
                buffer.writeDouble(value.subjectScreenX);
                buffer.writeDouble(value.subjectScreenY);
                ByteBufCodecs.BOOL.encode(buffer, value.hasPhoto);
            },
            buffer -> new TombstonePhotoComponent(
                    UUIDUtil.STREAM_CODEC.decode(buffer),
                    UUIDUtil.STREAM_CODEC.decode(buffer),
                    ByteBufCodecs.stringUtf8(64).decode(buffer),
                    ByteBufCodecs.stringUtf8(256).decode(buffer),
                    ByteBufCodecs.stringUtf8(32).decode(buffer),
                    ByteBufCodecs.stringUtf8(128).decode(buffer),
                    BlockPos.STREAM_CODEC.decode(buffer),
                    ByteBufCodecs.VAR_LONG.decode(buffer),
                    ByteBufCodecs.stringUtf8(192).decode(buffer),
                    ByteBufCodecs.VAR_INT.decode(buffer),
                    ByteBufCodecs.VAR_INT.decode(buffer),
                    buffer.readDouble(),
                    buffer.readDouble(),
                    ByteBufCodecs.BOOL.decode(buffer)
            )
    );

    /**
     * Copies every death field unchanged, replaces the five capture fields and forces hasPhoto to
     * true. For example, withCapture("a.png", 1920, 1080, 0.4, 0.6) keeps photoId and the owner
     * and sets the size to 1920 by 1080.
     */
    public TombstonePhotoComponent withCapture(String newPngFileName, int width, int height, double screenX, double screenY) {
        return new TombstonePhotoComponent(photoId, ownerUuid, ownerName, deathMessage, deathCauseCategory, dimension, deathPosition, deathTimestamp,
                newPngFileName, width, height, screenX, screenY, true);
    }

    /**
     * Carries over the IDs, owner name, death message, timestamp, size and subject position, and
     * lets PhotoSizePreset choose a preset from originalWidth and originalHeight. The cause
     * category, dimension, position and file name are not passed on.
     */
    public MemorialPhotoComponent toMemorialPhoto() {
        return new MemorialPhotoComponent(photoId, ownerUuid, ownerName, deathMessage, deathTimestamp,
                PhotoSizePreset.closestToAspect(originalWidth, originalHeight),
                originalWidth, originalHeight, subjectScreenX, subjectScreenY);
    }

    /**
     * Keys are PascalCase, unlike CODEC's snake_case names, so a tag from this method must be read
     * with fromTag. DeathPosition is packed into one long by asLong and unpacked by BlockPos.of.
     */
    public CompoundTag toTag() {
        CompoundTag tag = new CompoundTag();
        tag.putUUID("PhotoId", photoId);
        tag.putUUID("OwnerUuid", ownerUuid);
        tag.putString("OwnerName", ownerName);
        tag.putString("DeathMessage", deathMessage);
        tag.putString("DeathCauseCategory", deathCauseCategory);
        tag.putString("Dimension", dimension);
        tag.putLong("DeathPosition", deathPosition.asLong());
        tag.putLong("DeathTimestamp", deathTimestamp);
        tag.putString("PngFileName", pngFileName);
        tag.putInt("OriginalWidth", originalWidth);
        tag.putInt("OriginalHeight", originalHeight);
        tag.putDouble("SubjectScreenX", subjectScreenX);
        tag.putDouble("SubjectScreenY", subjectScreenY);
        tag.putBoolean("HasPhoto", hasPhoto);
        return tag;
    }

    /**
     * Returns null rather than throwing when either UUID is absent, so callers must check for
     * null. Other missing keys get the tag getters' defaults of empty string, 0 or false. The
     * subject coordinates are the exception and default to 0.5, matching CODEC.
     */
    public static TombstonePhotoComponent fromTag(CompoundTag tag) {
        if (!tag.hasUUID("PhotoId") || !tag.hasUUID("OwnerUuid")) {
            return null;
        }
        return new TombstonePhotoComponent(
                tag.getUUID("PhotoId"),
                tag.getUUID("OwnerUuid"),
                tag.getString("OwnerName"),
                tag.getString("DeathMessage"),
                tag.getString("DeathCauseCategory"),
                tag.getString("Dimension"),
                BlockPos.of(tag.getLong("DeathPosition")),
                tag.getLong("DeathTimestamp"),
                tag.getString("PngFileName"),
                tag.getInt("OriginalWidth"),
                tag.getInt("OriginalHeight"),
                tag.contains("SubjectScreenX") ? tag.getDouble("SubjectScreenX") : 0.5D,
                tag.contains("SubjectScreenY") ? tag.getDouble("SubjectScreenY") : 0.5D,
                tag.getBoolean("HasPhoto")
        );
    }
}
