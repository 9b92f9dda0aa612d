/*
 * Carries a photo UUID and a PNG file name as one payload under the
 * funny_graveyards:copy_photo_path id. The encoder writes the UUID first and then the name, and
 * the decoder reads them back in that same order, so both lambdas must change together.
 */
package com.dorberio.funny_graveyards.network;

import java.util.UUID;

import net.minecraft.core.UUIDUtil;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record CopyPhotoPathS2CPayload(UUID photoId, String pngFileName) implements CustomPacketPayload {
	public static final Type<CopyPhotoPathS2CPayload> TYPE = new Type<>(
			ResourceLocation.fromNamespaceAndPath("funny_graveyards", "copy_photo_path")
	);

	public static final StreamCodec<RegistryFriendlyByteBuf, CopyPhotoPathS2CPayload> STREAM_CODEC = StreamCodec.of(
			(buffer, payload) -> {
				UUIDUtil.STREAM_CODEC.encode(buffer, payload.photoId());
				// The name is capped at 192 characters, and a longer one makes encoding fail
				// instead of being cut short.
				ByteBufCodecs.stringUtf8(192).encode(buffer, payload.pngFileName());
			},
			buffer -> new CopyPhotoPathS2CPayload(
					UUIDUtil.STREAM_CODEC.decode(buffer),
					ByteBufCodecs.stringUtf8(192).decode(buffer)
			)
	);

	@Override
	public Type<? extends CustomPacketPayload> type() {
		return TYPE;
	}
}
