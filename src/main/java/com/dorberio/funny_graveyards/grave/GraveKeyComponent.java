/*
 * Immutable data carried by a grave key item: which grave it opens, the grave's owner, where the
 * grave was last known to be, the record revision it was last synced to, and a status. CODEC
 * serializes it by named fields for saved data, and STREAM_CODEC writes the same fields in a fixed
 * order for network sync. refresh builds an updated copy from a GraveRecord and keeps the key's
 * own identity and creation fields. Both codecs turn an unrecognised status name into INVALID
 * instead of failing to decode.
 */
package com.dorberio.funny_graveyards.grave;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.UUIDUtil;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;

/**
 * expectedRevision is copied from GraveRecord.revision() by refresh. Every GraveRecord mutator
 * calls touch(), which increments that revision, so any change to the record after the last
 * refresh leaves the two values unequal.
 */
public record GraveKeyComponent(
        UUID keyId,
        UUID graveId,
        UUID ownerUuid,
        String ownerName,
        String dimension,
        BlockPos gravePosition,
        long createdAtMillis,
        long expectedRevision,
        boolean physicalGravePresent,
        GraveKeyStatus status
) {
    /**
     * The field names are the persisted keys, so renaming one stops existing data from decoding.
     * physical_grave_present is optional and defaults to true, so data written without it still
     * loads. status is stored as the enum constant's name.
     */
    public static final Codec<GraveKeyComponent> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            UUIDUtil.CODEC.fieldOf("key_id").forGetter(GraveKeyComponent::keyId),
            UUIDUtil.CODEC.fieldOf("grave_id").forGetter(GraveKeyComponent::graveId),
            UUIDUtil.CODEC.fieldOf("owner_uuid").forGetter(GraveKeyComponent::ownerUuid),
            Codec.STRING.fieldOf("owner_name").forGetter(GraveKeyComponent::ownerName),
            Codec.STRING.fieldOf("dimension").forGetter(GraveKeyComponent::dimension),
            BlockPos.CODEC.fieldOf("grave_position").forGetter(GraveKeyComponent::gravePosition),
            Codec.LONG.fieldOf("created_at_millis").forGetter(GraveKeyComponent::createdAtMillis),
            Codec.LONG.fieldOf("expected_revision").forGetter(GraveKeyComponent::expectedRevision),
            Codec.BOOL.optionalFieldOf("physical_grave_present", true).forGetter(GraveKeyComponent::physicalGravePresent),
            Codec.STRING.xmap(GraveKeyComponent::statusFromName, GraveKeyStatus::name).fieldOf("status").forGetter(GraveKeyComponent::status)
    ).apply(instance, GraveKeyComponent::new));
    /**
     * The encoder and decoder must read and write fields in exactly the same order, because the
     * byte stream carries no field names. The stringUtf8 limits cap name, dimension and status
     * length; the 16 limit fits every current status name (the longest has 7 characters).
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, GraveKeyComponent> STREAM_CODEC = StreamCodec.of(
            (buf, component) -> {
                UUIDUtil.STREAM_CODEC.encode(buf, component.keyId);
                UUIDUtil.STREAM_CODEC.encode(buf, component.graveId);
                UUIDUtil.STREAM_CODEC.encode(buf, component.ownerUuid);
                ByteBufCodecs.stringUtf8(64).encode(buf, component.ownerName);
                ByteBufCodecs.stringUtf8(128).encode(buf, component.dimension);
                BlockPos.STREAM_CODEC.encode(buf, component.gravePosition);
                // VAR_LONG is variable-length, so small non-negative values such as low revision
                // counts take fewer bytes than a fixed 8.
                ByteBufCodecs.VAR_LONG.encode(buf, component.createdAtMillis);
                ByteBufCodecs.VAR_LONG.encode(buf, component.expectedRevision);
                ByteBufCodecs.BOOL.encode(buf, component.physicalGravePresent);
                ByteBufCodecs.stringUtf8(16).encode(buf, component.status.name());
            },
            buf -> new GraveKeyComponent(
                    UUIDUtil.STREAM_CODEC.decode(buf),
                    UUIDUtil.STREAM_CODEC.decode(buf),
                    UUIDUtil.STREAM_CODEC.decode(buf),
                    ByteBufCodecs.stringUtf8(64).decode(buf),
                    ByteBufCodecs.stringUtf8(128).decode(buf),
                    BlockPos.STREAM_CODEC.decode(buf),
                    ByteBufCodecs.VAR_LONG.decode(buf),
                    ByteBufCodecs.VAR_LONG.decode(buf),
                    ByteBufCodecs.BOOL.decode(buf),
                    statusFromName(ByteBufCodecs.stringUtf8(16).decode(buf))
            )
    );

    /**
     * keyId, graveId, owner fields and createdAtMillis stay fixed; dimension, position, revision
     * and grave presence are taken from the record as it is now. For example, a record moved by
     * setPosition and then touched to revision 5 yields a copy at the new position with
     * expectedRevision 5.
     */
    public GraveKeyComponent refresh(GraveRecord record, GraveKeyStatus newStatus) {
        return new GraveKeyComponent(
                keyId,
                graveId,
                ownerUuid,
                ownerName,
                record.dimension().toString(),
                record.gravePosition(),
                createdAtMillis,
                record.revision(),
                record.physicalGravePresent(),
                newStatus
        );
    }

    /**
     * Shared by both codecs. A name that matches no constant makes valueOf throw
     * IllegalArgumentException, which maps to INVALID so the key still decodes.
     */
    private static GraveKeyStatus statusFromName(String name) {
        try {
            return GraveKeyStatus.valueOf(name);
        } catch (IllegalArgumentException ignored) {
            return GraveKeyStatus.INVALID;
        }
    }
}
