/*
 * Server-to-client message that opens a photo download. It carries the photo id, width and height,
 * the total byte length, the number of chunks to follow, a SHA-256 digest and a subject point as
 * two floats. The codec writes and reads these fields in the same fixed order, so the encode and
 * decode lambdas must always change together.
 */
package com.dorberio.funny_graveyards.network;

import java.util.UUID;

import net.minecraft.core.UUIDUtil;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record BeginPhotoDownloadS2CPayload(
        UUID photoId,
        int width,
        int height,
        int totalBytes,
        int chunkCount,
        byte[] sha256,
        float subjectX,
        float subjectY
) implements CustomPacketPayload {
    /**
     * Channel id that both sides use to match this payload to its codec.
     */
    public static final CustomPacketPayload.Type<BeginPhotoDownloadS2CPayload> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("funny_graveyards", "begin_photo_download"));

    public static final StreamCodec<RegistryFriendlyByteBuf, BeginPhotoDownloadS2CPayload> STREAM_CODEC = StreamCodec.of(
            (b, p) -> {
                UUIDUtil.STREAM_CODEC.encode(b, p.photoId);
                // VAR_INT keeps small non-negative sizes short; a negative value still encodes but
                // takes five bytes.
                ByteBufCodecs.VAR_INT.encode(b, p.width);
                ByteBufCodecs.VAR_INT.encode(b, p.height);
                ByteBufCodecs.VAR_INT.encode(b, p.totalBytes);
                ByteBufCodecs.VAR_INT.encode(b, p.chunkCount);
                // A length-prefixed array capped at 32 bytes, the size of a SHA-256 digest. A
                // longer array makes encoding or decoding fail.
                ByteBufCodecs.byteArray(32).encode(b, p.sha256);
                ByteBufCodecs.FLOAT.encode(b, p.subjectX);
                ByteBufCodecs.FLOAT.encode(b, p.subjectY);
            },
            b -> new BeginPhotoDownloadS2CPayload(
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
