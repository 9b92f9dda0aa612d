/*
 * Reports whether a photo upload succeeded, keyed by photo id and with a reason text, and defines
 * how these three fields are written to and read from the buffer.
 */
package com.dorberio.funny_graveyards.network;

import java.util.UUID;

import net.minecraft.core.UUIDUtil;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record PhotoUploadResultS2CPayload(UUID photoId, boolean success, String reason) implements CustomPacketPayload {
    public static final Type<PhotoUploadResultS2CPayload> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("funny_graveyards", "photo_upload_result"));
    /**
     * The flag is a single byte. The reason is a length-prefixed UTF-8 string limited to 192
     * characters, and a longer string fails to encode instead of being cut short.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, PhotoUploadResultS2CPayload> STREAM_CODEC = StreamCodec.of(
        (buf, p) -> { UUIDUtil.STREAM_CODEC.encode(buf, p.photoId); ByteBufCodecs.BOOL.encode(buf, p.success); ByteBufCodecs.stringUtf8(192).encode(buf, p.reason); },
        buf -> new PhotoUploadResultS2CPayload(UUIDUtil.STREAM_CODEC.decode(buf), ByteBufCodecs.BOOL.decode(buf), ByteBufCodecs.stringUtf8(192).decode(buf))
    );
    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
