/*
 * Server-to-client request to take a death photo. It describes the dead player, the death message
 * and cause, the dimension and position, a visual snapshot, the view angles and the killer. It
 * also carries the request's game time, a camera seed and debug settings. The codec writes all 23
 * fields in declaration order, and decoding passes them to the constructor in that same order.
 */
package com.dorberio.funny_graveyards.network;

import com.dorberio.funny_graveyards.death.DeathVisualSnapshot;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.UUIDUtil;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record CaptureDeathPhotoS2CPayload(
        UUID photoId,
        UUID ownerUuid,
        String ownerName,
        String deathMessage,
        String deathCauseCategory,
        String dimension,
        BlockPos deathPos,
        DeathVisualSnapshot visualSnapshot,
        float playerYaw,
        float playerPitch,
        int killerEntityId,
        UUID killerUuid,
        String killerTypeId,
        String killerDisplayName,
        String damageSourceType,
        long requestGameTime,
        int cameraSeed,
        boolean debugOnly,
        String debugCaptureMode,
        boolean hasKillerPosition,
        double killerX,
        double killerY,
        double killerZ
) implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<CaptureDeathPhotoS2CPayload> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("funny_graveyards", "capture_death_photo"));

    /**
     * Decoding is positional, so adding, removing or moving a field means changing both lambdas
     * the same way.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, CaptureDeathPhotoS2CPayload> STREAM_CODEC = StreamCodec.of(
            (buffer, payload) -> {
                UUIDUtil.STREAM_CODEC.encode(buffer, payload.photoId);
                UUIDUtil.STREAM_CODEC.encode(buffer, payload.ownerUuid);
                // Each stringUtf8 limit caps that text field. A longer string fails to encode, and
                // every string field must be non-null.
                ByteBufCodecs.stringUtf8(64).encode(buffer, payload.ownerName);
                ByteBufCodecs.stringUtf8(256).encode(buffer, payload.deathMessage);
                ByteBufCodecs.stringUtf8(32).encode(buffer, payload.deathCauseCategory);
                ByteBufCodecs.stringUtf8(128).encode(buffer, payload.dimension);
                BlockPos.STREAM_CODEC.encode(buffer, payload.deathPos);
                // The snapshot is written with its own codec, nested inside this message.
                DeathVisualSnapshot.STREAM_CODEC.encode(buffer, payload.visualSnapshot);
                ByteBufCodecs.FLOAT.encode(buffer, payload.playerYaw);
                ByteBufCodecs.FLOAT.encode(buffer, payload.playerPitch);
                // VAR_INT writes a negative entity id in five bytes instead of failing.
                ByteBufCodecs.VAR_INT.encode(buffer, payload.killerEntityId);
                // The killer UUID is always written, so a value must be supplied even when there
                // is no killer.
                UUIDUtil.STREAM_CODEC.encode(buffer, payload.killerUuid);
                ByteBufCodecs.stringUtf8(128).encode(buffer, payload.killerTypeId);
                ByteBufCodecs.stringUtf8(96).encode(buffer, payload.killerDisplayName);
                ByteBufCodecs.stringUtf8(64).encode(buffer, payload.damageSourceType);
                // VAR_LONG keeps typical game-time values shorter than a fixed eight bytes.
                ByteBufCodecs.VAR_LONG.encode(buffer, payload.requestGameTime);
                // The camera seed is an int sent as VAR_INT. Negative seeds take five bytes but
                // round-trip unchanged.
                ByteBufCodecs.VAR_INT.encode(buffer, payload.cameraSeed);
                ByteBufCodecs.BOOL.encode(buffer, payload.debugOnly);
                // The debug capture mode name is limited to 24 characters.
                ByteBufCodecs.stringUtf8(24).encode(buffer, payload.debugCaptureMode);
                // The killer coordinates are written as three doubles whether or not
                // hasKillerPosition is set; the flag alone tells the reader whether they mean
                // anything.
                ByteBufCodecs.BOOL.encode(buffer, payload.hasKillerPosition);
                ByteBufCodecs.DOUBLE.encode(buffer, payload.killerX);
                ByteBufCodecs.DOUBLE.encode(buffer, payload.killerY);
                ByteBufCodecs.DOUBLE.encode(buffer, payload.killerZ);
            },
            buffer -> new CaptureDeathPhotoS2CPayload(
                    UUIDUtil.STREAM_CODEC.decode(buffer),
                    UUIDUtil.STREAM_CODEC.decode(buffer),
                    ByteBufCodecs.stringUtf8(64).decode(buffer),
                    ByteBufCodecs.stringUtf8(256).decode(buffer),
                    ByteBufCodecs.stringUtf8(32).decode(buffer),
                    ByteBufCodecs.stringUtf8(128).decode(buffer),
                    BlockPos.STREAM_CODEC.decode(buffer),
                    DeathVisualSnapshot.STREAM_CODEC.decode(buffer),
                    ByteBufCodecs.FLOAT.decode(buffer),
                    ByteBufCodecs.FLOAT.decode(buffer),
                    ByteBufCodecs.VAR_INT.decode(buffer),
                    UUIDUtil.STREAM_CODEC.decode(buffer),
                    ByteBufCodecs.stringUtf8(128).decode(buffer),
                    ByteBufCodecs.stringUtf8(96).decode(buffer),
                    ByteBufCodecs.stringUtf8(64).decode(buffer),
                    ByteBufCodecs.VAR_LONG.decode(buffer),
                    ByteBufCodecs.VAR_INT.decode(buffer),
                    ByteBufCodecs.BOOL.decode(buffer),
                    ByteBufCodecs.stringUtf8(24).decode(buffer),
                    ByteBufCodecs.BOOL.decode(buffer),
                    ByteBufCodecs.DOUBLE.decode(buffer),
                    ByteBufCodecs.DOUBLE.decode(buffer),
                    ByteBufCodecs.DOUBLE.decode(buffer)
            )
    );

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
