package com.dorberio.funny_graveyards.network;

import java.util.UUID;

import net.minecraft.core.UUIDUtil;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * Because one component is an array, the record's generated equals and hashCode compare it by
 * reference, not by its contents.
 */
public record FinishPhotoDownloadS2CPayload(UUID photoId, byte[] sha256) implements CustomPacketPayload {
	public static final Type<FinishPhotoDownloadS2CPayload> TYPE = new Type<>(
			ResourceLocation.fromNamespaceAndPath("funny_graveyards", "finish_photo_download")
	);

	public static final StreamCodec<RegistryFriendlyByteBuf, FinishPhotoDownloadS2CPayload> STREAM_CODEC = StreamCodec.of(
			(buffer, payload) -> {
				UUIDUtil.STREAM_CODEC.encode(buffer, payload.photoId());
				// byteArray(32) writes a VarInt length and then the bytes. The cap of 32 matches
				// the size of a SHA-256 digest, so shorter arrays still pass, but a longer array
				// fails to encode or decode.
				ByteBufCodecs.byteArray(32).encode(buffer, payload.sha256());
			},
			buffer -> new FinishPhotoDownloadS2CPayload(
					UUIDUtil.STREAM_CODEC.decode(buffer),
					ByteBufCodecs.byteArray(32).decode(buffer)
			)
	);

	@Override
	public Type<? extends CustomPacketPayload> type() {
		return TYPE;
	}
}
