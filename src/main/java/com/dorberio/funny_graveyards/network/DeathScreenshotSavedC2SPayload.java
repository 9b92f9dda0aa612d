package com.dorberio.funny_graveyards.network;

import java.util.UUID;

import net.minecraft.core.UUIDUtil;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record DeathScreenshotSavedC2SPayload(
		UUID captureId,
		boolean success,
		String pngPath,
		int width,
		int height,
		String reason,
		double subjectScreenX,
		double subjectScreenY
) implements CustomPacketPayload {
	public static final Type<DeathScreenshotSavedC2SPayload> TYPE = new Type<>(
			ResourceLocation.fromNamespaceAndPath("funny_graveyards", "death_screenshot_saved")
	);

	public static final StreamCodec<RegistryFriendlyByteBuf, DeathScreenshotSavedC2SPayload> STREAM_CODEC =
			StreamCodec.of(
					(buffer, payload) -> {
						UUIDUtil.STREAM_CODEC.encode(buffer, payload.captureId());
						ByteBufCodecs.BOOL.encode(buffer, payload.success());
						// The path allows up to 1024 characters, the largest cap here, and a
						// longer path makes encoding fail.
						ByteBufCodecs.stringUtf8(1024).encode(buffer, payload.pngPath());
						// VAR_INT keeps dimensions small on the wire; a width of 1920 fits in two
						// bytes.
						ByteBufCodecs.VAR_INT.encode(buffer, payload.width());
						ByteBufCodecs.VAR_INT.encode(buffer, payload.height());
						ByteBufCodecs.stringUtf8(256).encode(buffer, payload.reason());
						// writeDouble emits the same 8-byte big-endian value that
						// ByteBufCodecs.DOUBLE would, and the two readDouble calls below must keep
						// this X-then-Y order.
						buffer.writeDouble(payload.subjectScreenX());
						buffer.writeDouble(payload.subjectScreenY());
					},
					buffer -> new DeathScreenshotSavedC2SPayload(
							UUIDUtil.STREAM_CODEC.decode(buffer),
							ByteBufCodecs.BOOL.decode(buffer),
							ByteBufCodecs.stringUtf8(1024).decode(buffer),
							ByteBufCodecs.VAR_INT.decode(buffer),
							ByteBufCodecs.VAR_INT.decode(buffer),
							ByteBufCodecs.stringUtf8(256).decode(buffer),
							buffer.readDouble(),
							buffer.readDouble()
					)
			);

	@Override
	public Type<? extends CustomPacketPayload> type() {
		return TYPE;
	}
}
