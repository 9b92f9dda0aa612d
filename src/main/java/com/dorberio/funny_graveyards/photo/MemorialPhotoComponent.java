/*
 * Item data for a memorial photo, with a Codec for saved data and a StreamCodec for the network.
 * In the Codec the last five fields are optional, with defaults ONE_BY_ONE, 0, 0, 0.5 and 0.5, so
 * data without them still decodes. Both codecs store the size preset by its serialized name. The
 * StreamCodec writes the ten fields in a fixed order and reads them back in that same order, so
 * the writer and the reader must be changed together. withSizePreset returns a copy that differs
 * only in the preset.
 */
package com.dorberio.funny_graveyards.photo;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.UUID;

import net.minecraft.core.UUIDUtil;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;

/**
 * A death photo taken out of its grave: whose death it shows, the size it hangs at and the capture
 * details the crop needs. An unknown size name reads as 1x1.
 */
public record MemorialPhotoComponent(
        UUID photoId,
        UUID ownerUuid,
        String ownerName,
        String deathMessage,
        long deathTimestamp,
        PhotoSizePreset sizePreset,
        int originalWidth,
        int originalHeight,
        double subjectScreenX,
        double subjectScreenY
) {
    /**
     * Decoding never fails on the name: any name that fromName does not recognise becomes
     * ONE_BY_ONE.
     */
    private static final Codec<PhotoSizePreset> SIZE_CODEC = Codec.STRING.xmap(
            name -> PhotoSizePreset.fromName(name).orElse(PhotoSizePreset.ONE_BY_ONE),
            PhotoSizePreset::serializedName
    );

    public static final Codec<MemorialPhotoComponent> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            UUIDUtil.CODEC.fieldOf("photo_id").forGetter(MemorialPhotoComponent::photoId),
            UUIDUtil.CODEC.fieldOf("owner_uuid").forGetter(MemorialPhotoComponent::ownerUuid),
            Codec.STRING.fieldOf("owner_name").forGetter(MemorialPhotoComponent::ownerName),
            Codec.STRING.fieldOf("death_message").forGetter(MemorialPhotoComponent::deathMessage),
            Codec.LONG.fieldOf("death_timestamp").forGetter(MemorialPhotoComponent::deathTimestamp),
            SIZE_CODEC.optionalFieldOf("size_preset", PhotoSizePreset.ONE_BY_ONE).forGetter(MemorialPhotoComponent::sizePreset),
            Codec.INT.optionalFieldOf("original_width", 0).forGetter(MemorialPhotoComponent::originalWidth),
            Codec.INT.optionalFieldOf("original_height", 0).forGetter(MemorialPhotoComponent::originalHeight),
            Codec.DOUBLE.optionalFieldOf("subject_screen_x", 0.5D).forGetter(MemorialPhotoComponent::subjectScreenX),
            Codec.DOUBLE.optionalFieldOf("subject_screen_y", 0.5D).forGetter(MemorialPhotoComponent::subjectScreenY)
    ).apply(instance, MemorialPhotoComponent::new));

    /**
     * The strings are limited to 64, 256 and 32 characters; a longer owner name, death message or
     * preset name fails to encode.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, MemorialPhotoComponent> STREAM_CODEC = StreamCodec.of(
            (buffer, value) -> {
                UUIDUtil.STREAM_CODEC.encode(buffer, value.photoId);
                UUIDUtil.STREAM_CODEC.encode(buffer, value.ownerUuid);
                ByteBufCodecs.stringUtf8(64).encode(buffer, value.ownerName);
                ByteBufCodecs.stringUtf8(256).encode(buffer, value.deathMessage);
                // Variable-length encodings keep small values short, while a negative value takes
                // the longest form.
                ByteBufCodecs.VAR_LONG.encode(buffer, value.deathTimestamp);
                ByteBufCodecs.stringUtf8(32).encode(buffer, value.sizePreset.serializedName());
                ByteBufCodecs.VAR_INT.encode(buffer, value.originalWidth);
                ByteBufCodecs.VAR_INT.encode(buffer, value.originalHeight);
                // The subject position is written as raw 8-byte doubles, so it round-trips
                // exactly.
                buffer.writeDouble(value.subjectScreenX);
                buffer.writeDouble(value.subjectScreenY);
            },
            buffer -> new MemorialPhotoComponent(
                    UUIDUtil.STREAM_CODEC.decode(buffer),
                    UUIDUtil.STREAM_CODEC.decode(buffer),
                    ByteBufCodecs.stringUtf8(64).decode(buffer),
                    ByteBufCodecs.stringUtf8(256).decode(buffer),
                    ByteBufCodecs.VAR_LONG.decode(buffer),
                    PhotoSizePreset.fromName(ByteBufCodecs.stringUtf8(32).decode(buffer)).orElse(PhotoSizePreset.ONE_BY_ONE),
                    ByteBufCodecs.VAR_INT.decode(buffer),
                    ByteBufCodecs.VAR_INT.decode(buffer),
                    buffer.readDouble(),
                    buffer.readDouble()
            )
    );

    /**
     * Keeps every other field, so a resized photo still points at the same capture and crop.
     */
    public MemorialPhotoComponent withSizePreset(PhotoSizePreset preset) {
        return new MemorialPhotoComponent(photoId, ownerUuid, ownerName, deathMessage, deathTimestamp, preset,
                originalWidth, originalHeight, subjectScreenX, subjectScreenY);
    }
}
