/*
 * Carries a photo id, a token, a chunk size and a chunk count, with a codec that writes these four
 * fields in that order and reads them back in the same order.
 */
package com.dorberio.funny_graveyards.network;

import java.util.UUID;

import net.minecraft.core.UUIDUtil;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record PhotoUploadReadyS2CPayload(UUID photoId, UUID token, int chunkSize, int chunkCount) implements CustomPacketPayload {
    public static final Type<PhotoUploadReadyS2CPayload> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("funny_graveyards", "photo_upload_ready"));
    /**
     * Both integers are VarInts. A chunk size of 32768 needs 16 bits, so it takes three bytes,
     * while a count below 128 takes one byte. Any negative value would take five bytes.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, PhotoUploadReadyS2CPayload> STREAM_CODEC = StreamCodec.of(
        (buf, p) -> { UUIDUtil.STREAM_CODEC.encode(buf, p.photoId); UUIDUtil.STREAM_CODEC.encode(buf, p.token); ByteBufCodecs.VAR_INT.encode(buf, p.chunkSize); ByteBufCodecs.VAR_INT.encode(buf, p.chunkCount); },
        buf -> new PhotoUploadReadyS2CPayload(UUIDUtil.STREAM_CODEC.decode(buf), UUIDUtil.STREAM_CODEC.decode(buf), ByteBufCodecs.VAR_INT.decode(buf), ByteBufCodecs.VAR_INT.decode(buf))
    );
    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
