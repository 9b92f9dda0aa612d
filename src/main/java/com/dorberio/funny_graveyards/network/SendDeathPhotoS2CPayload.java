/*
 * Carries a death photo as compressed bytes, together with its photo id, pixel width and height, a
 * format version string and a fallback flag. The codec fixes the order and size limits used to
 * write and read these fields.
 */
package com.dorberio.funny_graveyards.network;

import com.dorberio.funny_graveyards.Config;

import java.util.UUID;

import net.minecraft.core.UUIDUtil;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * Because this record holds a byte array, equals and hashCode compare that array by reference. Two
 * payloads with the same image bytes in separate arrays are therefore not equal.
 */
public record SendDeathPhotoS2CPayload(
        UUID photoId,
        int width,
        int height,
        String formatVersion,
        byte[] compressedImageData,
        boolean fallback) implements CustomPacketPayload {
    public static final Type<SendDeathPhotoS2CPayload> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("funny_graveyards", "send_death_photo"));
    /**
     * Fields are written in the record's declaration order, and the decoder below must read them
     * in that same order.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, SendDeathPhotoS2CPayload> STREAM_CODEC = StreamCodec.of(
            (buf, value) -> {
                UUIDUtil.STREAM_CODEC.encode(buf, value.photoId);
                // Width and height are VarInts: a side of 127 pixels or less takes one byte, and
                // 256 takes two.
                ByteBufCodecs.VAR_INT.encode(buf, value.width);
                ByteBufCodecs.VAR_INT.encode(buf, value.height);
                // formatVersion may be at most 32 characters; a longer string fails to encode.
                ByteBufCodecs.stringUtf8(32).encode(buf, value.formatVersion);
                // The image bytes get a VarInt length prefix and are bounded by
                // Config.ABSOLUTE_MAX_COMPRESSED_PHOTO_BYTES on both write and read. An array over
                // that limit fails at encoding, before anything is sent.
                ByteBufCodecs.byteArray(Config.ABSOLUTE_MAX_COMPRESSED_PHOTO_BYTES).encode(buf, value.compressedImageData);
                ByteBufCodecs.BOOL.encode(buf, value.fallback);
            },
            buf -> new SendDeathPhotoS2CPayload(
                    UUIDUtil.STREAM_CODEC.decode(buf),
                    ByteBufCodecs.VAR_INT.decode(buf),
                    ByteBufCodecs.VAR_INT.decode(buf),
                    ByteBufCodecs.stringUtf8(32).decode(buf),
                    ByteBufCodecs.byteArray(Config.ABSOLUTE_MAX_COMPRESSED_PHOTO_BYTES).decode(buf),
                    ByteBufCodecs.BOOL.decode(buf))
    );
    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
