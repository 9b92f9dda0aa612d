/*
 * Client-to-server message that opens a photo upload. Besides the photo id, it names a grave and a
 * token, then the image size, total byte length, chunk count, a 32-byte SHA-256 digest and a
 * subject point. The codec writes and reads the fields in one fixed order.
 */
package com.dorberio.funny_graveyards.network;

import java.util.UUID;

import net.minecraft.core.UUIDUtil;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record BeginPhotoUploadC2SPayload(
        UUID photoId,
        UUID graveId,
        UUID token,
        int width,
        int height,
        int totalBytes,
        int chunkCount,
        byte[] sha256,
        float subjectX,
        float subjectY
) implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<BeginPhotoUploadC2SPayload> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("funny_graveyards", "begin_photo_upload"));

    public static final StreamCodec<RegistryFriendlyByteBuf, BeginPhotoUploadC2SPayload> STREAM_CODEC = StreamCodec.of(
            (b, p) -> {
                // The three UUIDs are read back positionally as photoId, graveId, token. Since
                // they share a type, a reordering in only one lambda would still compile but swap
                // the ids.
                UUIDUtil.STREAM_CODEC.encode(b, p.photoId);
                UUIDUtil.STREAM_CODEC.encode(b, p.graveId);
                UUIDUtil.STREAM_CODEC.encode(b, p.token);
                // Sizes and counts use VAR_INT, which stays short for small non-negative numbers.
                ByteBufCodecs.VAR_INT.encode(b, p.width);
                ByteBufCodecs.VAR_INT.encode(b, p.height);
                ByteBufCodecs.VAR_INT.encode(b, p.totalBytes);
                ByteBufCodecs.VAR_INT.encode(b, p.chunkCount);
                // The digest is capped at 32 bytes; a longer array fails to encode or decode.
                ByteBufCodecs.byteArray(32).encode(b, p.sha256);
                ByteBufCodecs.FLOAT.encode(b, p.subjectX);
                ByteBufCodecs.FLOAT.encode(b, p.subjectY);
            },
            b -> new BeginPhotoUploadC2SPayload(
                    UUIDUtil.STREAM_CODEC.decode(b),
                    UUIDUtil.STREAM_CODEC.decode(b),
                    UUIDUtil.STREAM_CODEC.decode(b),
                    ByteBufCodecs.VAR_INT.decode(b),
                    ByteBufCodecs.VAR_INT.decode(b),
                    ByteBufCodecs.VAR_INT.decode(b),
                    ByteBufCodecs.VAR_INT.decode(b),
                    ByteBufCodecs.byteArray(32).decode(b),
                    ByteBufCodecs.FLOAT.decode(b),
                    ByteBufCodecs.FLOAT.decode(b)
            )
    );

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
