/*
 * Carries one piece of a photo download from server to client: the photo id, the chunk's index and
 * its bytes. ModNetworking queues each chunk in ClientPayloadState.PHOTO_DOWNLOAD_CHUNKS.
 */
package com.dorberio.funny_graveyards.network;

import java.util.UUID;

import net.minecraft.core.UUIDUtil;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record PhotoDownloadChunkS2CPayload(UUID photoId, int chunkIndex, byte[] data) implements CustomPacketPayload {
    public static final Type<PhotoDownloadChunkS2CPayload> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("funny_graveyards", "photo_download_chunk"));
    /**
     * StreamCodec.of means write and read order are kept in step by hand: id, var-int index, then
     * a byte array capped at 32768 bytes. Decoding relies on Java evaluating constructor arguments
     * left to right. A var-int index takes 1 byte up to 127 and 2 bytes from 128, for example 300.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, PhotoDownloadChunkS2CPayload> STREAM_CODEC = StreamCodec.of(
            (buffer, payload) -> {
                UUIDUtil.STREAM_CODEC.encode(buffer, payload.photoId);
                ByteBufCodecs.VAR_INT.encode(buffer, payload.chunkIndex);
                ByteBufCodecs.byteArray(32768).encode(buffer, payload.data);
            },
            buffer -> new PhotoDownloadChunkS2CPayload(
                    UUIDUtil.STREAM_CODEC.decode(buffer),
                    ByteBufCodecs.VAR_INT.decode(buffer),
                    ByteBufCodecs.byteArray(32768).decode(buffer)
            )
    );
    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
