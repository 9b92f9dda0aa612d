package com.dorberio.funny_graveyards.network;

import java.util.UUID;

import net.minecraft.core.UUIDUtil;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record DeathPhotoMissingS2CPayload(UUID photoId) implements CustomPacketPayload {
	public static final Type<DeathPhotoMissingS2CPayload> TYPE = new Type<>(
			ResourceLocation.fromNamespaceAndPath("funny_graveyards", "death_photo_missing")
	);

	/**
	 * UUIDUtil.STREAM_CODEC writes the UUID as two longs, so every body of this payload is a fixed
	 * 16 bytes.
	 */
	public static final StreamCodec<RegistryFriendlyByteBuf, DeathPhotoMissingS2CPayload> STREAM_CODEC =
			StreamCodec.of(
					(buffer, payload) -> UUIDUtil.STREAM_CODEC.encode(buffer, payload.photoId()),
					buffer -> new DeathPhotoMissingS2CPayload(UUIDUtil.STREAM_CODEC.decode(buffer))
			);

	@Override
	public Type<? extends CustomPacketPayload> type() {
		return TYPE;
	}
}
