package com.dorberio.funny_graveyards.network;

import java.util.UUID;

import net.minecraft.core.UUIDUtil;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * The array component makes the generated equals and hashCode compare the digest by reference, not
 * by its contents.
 */
public record FinishPhotoUploadC2SPayload(UUID photoId, UUID token, byte[] sha256) implements CustomPacketPayload {
	public static final Type<FinishPhotoUploadC2SPayload> TYPE = new Type<>(
			ResourceLocation.fromNamespaceAndPath("funny_graveyards", "finish_photo_upload")
	);

	public static final StreamCodec<RegistryFriendlyByteBuf, FinishPhotoUploadC2SPayload> STREAM_CODEC = StreamCodec.of(
			(buffer, payload) -> {
				UUIDUtil.STREAM_CODEC.encode(buffer, payload.photoId());
				UUIDUtil.STREAM_CODEC.encode(buffer, payload.token());
				// An array of up to 32 bytes is written after its length prefix, and a longer one
				// fails.
				ByteBufCodecs.byteArray(32).encode(buffer, payload.sha256());
			},
			buffer -> new FinishPhotoUploadC2SPayload(
					UUIDUtil.STREAM_CODEC.decode(buffer),
					UUIDUtil.STREAM_CODEC.decode(buffer),
					ByteBufCodecs.byteArray(32).decode(buffer)
			)
	);

	@Override
	public Type<? extends CustomPacketPayload> type() {
		return TYPE;
	}
}
