/*
 * Holds just a photo id, sent server to client; ModNetworking queues each one in
 * ClientPayloadState.PHOTO_ASSET_MISSING on arrival.
 */
package com.dorberio.funny_graveyards.network;

import java.util.UUID;

import net.minecraft.core.UUIDUtil;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record PhotoAssetMissingS2CPayload(UUID photoId) implements CustomPacketPayload {
    public static final Type<PhotoAssetMissingS2CPayload> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("funny_graveyards", "photo_asset_missing"));
    /**
     * The id is the sole field, written and read with UUIDUtil.STREAM_CODEC and rebuilt through
     * the record constructor.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, PhotoAssetMissingS2CPayload> STREAM_CODEC = StreamCodec.composite(
            UUIDUtil.STREAM_CODEC, PhotoAssetMissingS2CPayload::photoId,
            PhotoAssetMissingS2CPayload::new
    );
    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
