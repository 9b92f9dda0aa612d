/*
 * Wraps one photo id as a payload under its own type id, with a codec built from the record's
 * getter and constructor.
 */
package com.dorberio.funny_graveyards.network;

import java.util.UUID;

import net.minecraft.core.UUIDUtil;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record RequestPhotoAssetC2SPayload(UUID photoId) implements CustomPacketPayload {
    public static final Type<RequestPhotoAssetC2SPayload> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("funny_graveyards", "request_photo_asset"));
    /**
     * composite pairs the UUID codec with the photoId getter and the constructor. It produces the
     * same 16 bytes as the hand-written StreamCodec.of in RequestDeathPhotoC2SPayload.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, RequestPhotoAssetC2SPayload> STREAM_CODEC =
            StreamCodec.composite(UUIDUtil.STREAM_CODEC, RequestPhotoAssetC2SPayload::photoId, RequestPhotoAssetC2SPayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
