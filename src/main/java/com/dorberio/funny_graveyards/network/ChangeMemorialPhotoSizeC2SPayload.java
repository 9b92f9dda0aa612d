/*
 * Client-to-server message carrying a photo UUID, a size preset name and a boolean offhand flag.
 * Its codec writes and reads the three fields in that order.
 */
package com.dorberio.funny_graveyards.network;

import java.util.UUID;

import net.minecraft.core.UUIDUtil;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/** Requests a new size preset for an existing memorial photo. */
public record ChangeMemorialPhotoSizeC2SPayload(
        UUID photoId,
        String sizePreset,
        boolean offhand
) implements CustomPacketPayload {
    /**
     * Channel id under which this payload and its codec are matched on both sides.
     */
    public static final CustomPacketPayload.Type<ChangeMemorialPhotoSizeC2SPayload> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("funny_graveyards",
                    "change_memorial_photo_size"));

    public static final StreamCodec<RegistryFriendlyByteBuf, ChangeMemorialPhotoSizeC2SPayload> STREAM_CODEC =
            StreamCodec.of((buffer, payload) -> {
                UUIDUtil.STREAM_CODEC.encode(buffer, payload.photoId);
                // The preset name is capped at 32 characters; a longer or null string fails to
                // encode.
                ByteBufCodecs.stringUtf8(32).encode(buffer, payload.sizePreset);
                ByteBufCodecs.BOOL.encode(buffer, payload.offhand);
            }, buffer -> new ChangeMemorialPhotoSizeC2SPayload(
                    UUIDUtil.STREAM_CODEC.decode(buffer),
                    ByteBufCodecs.stringUtf8(32).decode(buffer),
                    ByteBufCodecs.BOOL.decode(buffer)
            ));

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
