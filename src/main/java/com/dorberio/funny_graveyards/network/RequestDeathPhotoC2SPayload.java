/*
 * Wraps a single photo id as a payload; its codec writes the UUID as 16 bytes and reads it back.
 */
package com.dorberio.funny_graveyards.network;

import java.util.UUID;

import net.minecraft.core.UUIDUtil;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record RequestDeathPhotoC2SPayload(UUID photoId) implements CustomPacketPayload {
    /**
     * This namespaced id is all that tells this payload apart from RequestPhotoAssetC2SPayload,
     * which has the same one-UUID wire layout.
     */
    public static final Type<RequestDeathPhotoC2SPayload> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("funny_graveyards", "request_death_photo"));
    public static final StreamCodec<RegistryFriendlyByteBuf, RequestDeathPhotoC2SPayload> STREAM_CODEC = StreamCodec.of(
            (buf, value) -> UUIDUtil.STREAM_CODEC.encode(buf, value.photoId),
            buf -> new RequestDeathPhotoC2SPayload(UUIDUtil.STREAM_CODEC.decode(buf))
    );
    @Override
    public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
