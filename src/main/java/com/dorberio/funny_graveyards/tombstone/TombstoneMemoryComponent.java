/*
 * Holds a tombstone's death details in three serialized forms: a map codec with snake_case keys, a
 * network stream codec, and an NBT form with PascalCase keys that DeathTombstoneBlockEntity saves.
 * A field added to the record has to be added to all three, each in its own place. The three
 * differ on missing data: the codec rejects missing required fields, while fromTag returns null
 * only when a UUID is absent.
 */
package com.dorberio.funny_graveyards.tombstone;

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
 * The photo-less part of a tombstone's death details: who died, how, where and when. hasPhoto tells
 * whether a photo was expected for this death.
 */
public record TombstoneMemoryComponent(
        UUID photoId,
        UUID ownerUuid,
        String ownerName,
        String deathMessage,
        String deathCauseCategory,
        String dimension,
        BlockPos deathPosition,
        long deathTimestamp,
        boolean hasPhoto
) {
    /**
     * Every field except death_cause_category is required, so decoding fails when one is missing;
     * a missing cause decodes as "UNKNOWN".
     */
    public static final Codec<TombstoneMemoryComponent> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            UUIDUtil.CODEC.fieldOf("photo_id").forGetter(TombstoneMemoryComponent::photoId),
            UUIDUtil.CODEC.fieldOf("owner_uuid").forGetter(TombstoneMemoryComponent::ownerUuid),
            Codec.STRING.fieldOf("owner_name").forGetter(TombstoneMemoryComponent::ownerName),
            Codec.STRING.fieldOf("death_message").forGetter(TombstoneMemoryComponent::deathMessage),
            Codec.STRING.optionalFieldOf("death_cause_category", "UNKNOWN").forGetter(TombstoneMemoryComponent::deathCauseCategory),
            Codec.STRING.fieldOf("dimension").forGetter(TombstoneMemoryComponent::dimension),
            BlockPos.CODEC.fieldOf("death_position").forGetter(TombstoneMemoryComponent::deathPosition),
            Codec.LONG.fieldOf("death_timestamp").forGetter(TombstoneMemoryComponent::deathTimestamp),
            Codec.BOOL.fieldOf("has_photo").forGetter(TombstoneMemoryComponent::hasPhoto)
    ).apply(instance, TombstoneMemoryComponent::new));

    /**
     * Same field order and string caps as TombstonePhotoComponent.STREAM_CODEC.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, TombstoneMemoryComponent> STREAM_CODEC = StreamCodec.of(
            (buffer, value) -> {
                // The decoder below reads in exactly this order, so adding or moving a field means
                // changing both lambdas together.
                UUIDUtil.STREAM_CODEC.encode(buffer, value.photoId);
                UUIDUtil.STREAM_CODEC.encode(buffer, value.ownerUuid);
                // Each text field has a length cap (64, 256, 32, 128) checked on write and read; a
                // longer string makes encoding fail.
                ByteBufCodecs.stringUtf8(64).encode(buffer, value.ownerName);
                ByteBufCodecs.stringUtf8(256).encode(buffer, value.deathMessage);
                ByteBufCodecs.stringUtf8(32).encode(buffer, value.deathCauseCategory);
                ByteBufCodecs.stringUtf8(128).encode(buffer, value.dimension);
                BlockPos.STREAM_CODEC.encode(buffer, value.deathPosition);
                // VAR_LONG writes small timestamps in fewer bytes than a fixed eight.
                ByteBufCodecs.VAR_LONG.encode(buffer, value.deathTimestamp);
                ByteBufCodecs.BOOL.encode(buffer, value.hasPhoto);
            },
            buffer -> new TombstoneMemoryComponent(
                    UUIDUtil.STREAM_CODEC.decode(buffer),
                    UUIDUtil.STREAM_CODEC.decode(buffer),
                    ByteBufCodecs.stringUtf8(64).decode(buffer),
                    ByteBufCodecs.stringUtf8(256).decode(buffer),
                    ByteBufCodecs.stringUtf8(32).decode(buffer),
                    ByteBufCodecs.stringUtf8(128).decode(buffer),
                    BlockPos.STREAM_CODEC.decode(buffer),
                    ByteBufCodecs.VAR_LONG.decode(buffer),
                    ByteBufCodecs.BOOL.decode(buffer)
            )
    );

    /**
     * NBT form with PascalCase keys, like TombstonePhotoComponent.toTag.
     */
    public CompoundTag toTag() {
        CompoundTag tag = new CompoundTag();
        tag.putUUID("PhotoId", photoId);
        tag.putUUID("OwnerUuid", ownerUuid);
        tag.putString("OwnerName", ownerName);
        tag.putString("DeathMessage", deathMessage);
        tag.putString("DeathCauseCategory", deathCauseCategory);
        tag.putString("Dimension", dimension);
        // asLong packs x, y and z into one long; fromTag unpacks it with BlockPos.of.
        tag.putLong("DeathPosition", deathPosition.asLong());
        tag.putLong("DeathTimestamp", deathTimestamp);
        tag.putBoolean("HasPhoto", hasPhoto);
        return tag;
    }

    /**
     * Returns null when either UUID is missing.
     */
    public static TombstoneMemoryComponent fromTag(CompoundTag tag) {
        // Both UUIDs are required; other missing keys read as "", 0 or false.
        if (!tag.hasUUID("PhotoId") || !tag.hasUUID("OwnerUuid")) {
            return null;
        }
        return new TombstoneMemoryComponent(
                tag.getUUID("PhotoId"),
                tag.getUUID("OwnerUuid"),
                tag.getString("OwnerName"),
                tag.getString("DeathMessage"),
                tag.getString("DeathCauseCategory"),
                tag.getString("Dimension"),
                BlockPos.of(tag.getLong("DeathPosition")),
                tag.getLong("DeathTimestamp"),
                tag.getBoolean("HasPhoto")
        );
    }
}
