/*
 * Describes one slice of photo data. It holds the photo id, a token, the slice's index and up to
 * 32768 raw bytes, and its codec writes and reads these four fields in that fixed order.
 */
package com.dorberio.funny_graveyards.network;

import java.util.UUID;

import net.minecraft.core.UUIDUtil;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record PhotoUploadChunkC2SPayload(UUID photoId, UUID token, int chunkIndex, byte[] data) implements CustomPacketPayload {
    public static final Type<PhotoUploadChunkC2SPayload> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("funny_graveyards", "photo_upload_chunk"));
    /**
     * Decoding must use the same field order as encoding, because nothing on the wire marks which
     * field is which. The index is a VarInt, so 0 to 127 take one byte and 128 takes two. The byte
     * array gets a VarInt length prefix and is capped at 32768 bytes.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, PhotoUploadChunkC2SPayload> STREAM_CODEC = StreamCodec.of(
        (buf, p) -> { UUIDUtil.STREAM_CODEC.encode(buf, p.photoId); UUIDUtil.STREAM_CODEC.encode(buf, p.token); ByteBufCodecs.VAR_INT.encode(buf, p.chunkIndex); ByteBufCodecs.byteArray(32768).encode(buf, p.data); },
        buf -> new PhotoUploadChunkC2SPayload(UUIDUtil.STREAM_CODEC.decode(buf), UUIDUtil.STREAM_CODEC.decode(buf), ByteBufCodecs.VAR_INT.decode(buf), ByteBufCodecs.byteArray(32768).decode(buf))
    );
    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
