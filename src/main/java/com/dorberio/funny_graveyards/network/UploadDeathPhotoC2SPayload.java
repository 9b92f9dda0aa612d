/*
 * Carries a compressed death photo with its photo id, pixel width and height, a format version and
 * a fallback flag, and defines how these six fields cross the network.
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
 * Because this record holds a byte array, equals and hashCode compare that array by reference, not
 * by content.
 */
public record UploadDeathPhotoC2SPayload(
        UUID photoId,
        int width,
        int height,
        String formatVersion,
        byte[] compressedImageData,
        boolean fallback) implements CustomPacketPayload {
    public static final Type<UploadDeathPhotoC2SPayload> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("funny_graveyards", "upload_death_photo"));
    /**
     * Uses the same field order and limits as SendDeathPhotoS2CPayload, so the two differ on the
     * wire only by their type id. Any change to one layout has to be mirrored in its own decoder.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, UploadDeathPhotoC2SPayload> STREAM_CODEC = StreamCodec.of(
            (buf, value) -> {
                UUIDUtil.STREAM_CODEC.encode(buf, value.photoId);
                // VarInt sizes: a width of 100 takes one byte, while 1024 takes two.
                ByteBufCodecs.VAR_INT.encode(buf, value.width);
                ByteBufCodecs.VAR_INT.encode(buf, value.height);
                // formatVersion is limited to 32 characters; a longer string makes encoding throw.
                ByteBufCodecs.stringUtf8(32).encode(buf, value.formatVersion);
                // The length-prefixed image is capped by
                // Config.ABSOLUTE_MAX_COMPRESSED_PHOTO_BYTES. An oversized array fails when
                // written, and an oversized length prefix fails when read.
                ByteBufCodecs.byteArray(Config.ABSOLUTE_MAX_COMPRESSED_PHOTO_BYTES).encode(buf, value.compressedImageData);
                ByteBufCodecs.BOOL.encode(buf, value.fallback);
            },
            buf -> new UploadDeathPhotoC2SPayload(
                    UUIDUtil.STREAM_CODEC.decode(buf),
                    ByteBufCodecs.VAR_INT.decode(buf),
                    ByteBufCodecs.VAR_INT.decode(buf),
                    ByteBufCodecs.stringUtf8(32).decode(buf),
                    ByteBufCodecs.byteArray(Config.ABSOLUTE_MAX_COMPRESSED_PHOTO_BYTES).decode(buf),
                    ByteBufCodecs.BOOL.decode(buf))
    );
    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
