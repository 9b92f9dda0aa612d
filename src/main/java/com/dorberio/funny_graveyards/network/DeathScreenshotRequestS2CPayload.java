package com.dorberio.funny_graveyards.network;

import com.dorberio.funny_graveyards.death.DeathVisualSnapshot;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.UUIDUtil;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record DeathScreenshotRequestS2CPayload(
		UUID captureId,
		UUID ownerUuid,
		String ownerName,
		String deathMessage,
		String deathCauseCategory,
		String dimension,
		BlockPos deathPos,
		DeathVisualSnapshot visualSnapshot,
		float playerYaw,
		float playerPitch,
		int killerEntityId,
		UUID killerUuid,
		String killerTypeId,
		String killerDisplayName,
		String damageSourceType,
		long requestGameTime,
		int cameraSeed,
		boolean hasKillerPosition,
		double killerX,
		double killerY,
		double killerZ,
		boolean debugCapture,
		UUID graveId,
		UUID captureToken
) implements CustomPacketPayload {
	public static final Type<DeathScreenshotRequestS2CPayload> TYPE = new Type<>(
			ResourceLocation.fromNamespaceAndPath("funny_graveyards", "death_screenshot_request")
	);

	public static final StreamCodec<RegistryFriendlyByteBuf, DeathScreenshotRequestS2CPayload> STREAM_CODEC =
			StreamCodec.of(
					(buffer, payload) -> {
						UUIDUtil.STREAM_CODEC.encode(buffer, payload.captureId());
						UUIDUtil.STREAM_CODEC.encode(buffer, payload.ownerUuid());
						// String caps differ per field (64, 256, 32, 128, 128, 96 and 64
						// characters). Each decode call must repeat the cap of its matching encode
						// call, and a value longer than its cap makes encoding fail.
						ByteBufCodecs.stringUtf8(64).encode(buffer, payload.ownerName());
						ByteBufCodecs.stringUtf8(256).encode(buffer, payload.deathMessage());
						ByteBufCodecs.stringUtf8(32).encode(buffer, payload.deathCauseCategory());
						ByteBufCodecs.stringUtf8(128).encode(buffer, payload.dimension());
						BlockPos.STREAM_CODEC.encode(buffer, payload.deathPos());
						DeathVisualSnapshot.STREAM_CODEC.encode(buffer, payload.visualSnapshot());
						ByteBufCodecs.FLOAT.encode(buffer, payload.playerYaw());
						ByteBufCodecs.FLOAT.encode(buffer, payload.playerPitch());
						// VAR_INT takes one to five bytes: small non-negative ids stay short,
						// while any negative value takes the full five.
						ByteBufCodecs.VAR_INT.encode(buffer, payload.killerEntityId());
						UUIDUtil.STREAM_CODEC.encode(buffer, payload.killerUuid());
						ByteBufCodecs.stringUtf8(128).encode(buffer, payload.killerTypeId());
						ByteBufCodecs.stringUtf8(96).encode(buffer, payload.killerDisplayName());
						ByteBufCodecs.stringUtf8(64).encode(buffer, payload.damageSourceType());
						// VAR_LONG keeps typical game-time counts compact; for example, 24000
						// needs three 7-bit groups, so it fits in three bytes.
						ByteBufCodecs.VAR_LONG.encode(buffer, payload.requestGameTime());
						ByteBufCodecs.VAR_INT.encode(buffer, payload.cameraSeed());
						// All three coordinates are written even when hasKillerPosition is false,
						// so the layout stays fixed and the decoder never branches on the flag.
						ByteBufCodecs.BOOL.encode(buffer, payload.hasKillerPosition());
						ByteBufCodecs.DOUBLE.encode(buffer, payload.killerX());
						ByteBufCodecs.DOUBLE.encode(buffer, payload.killerY());
						ByteBufCodecs.DOUBLE.encode(buffer, payload.killerZ());
						ByteBufCodecs.BOOL.encode(buffer, payload.debugCapture());
						UUIDUtil.STREAM_CODEC.encode(buffer, payload.graveId());
						UUIDUtil.STREAM_CODEC.encode(buffer, payload.captureToken());
					},
					buffer -> new DeathScreenshotRequestS2CPayload(
							UUIDUtil.STREAM_CODEC.decode(buffer),
							UUIDUtil.STREAM_CODEC.decode(buffer),
							ByteBufCodecs.stringUtf8(64).decode(buffer),
							ByteBufCodecs.stringUtf8(256).decode(buffer),
							ByteBufCodecs.stringUtf8(32).decode(buffer),
							ByteBufCodecs.stringUtf8(128).decode(buffer),
							BlockPos.STREAM_CODEC.decode(buffer),
							DeathVisualSnapshot.STREAM_CODEC.decode(buffer),
							ByteBufCodecs.FLOAT.decode(buffer),
							ByteBufCodecs.FLOAT.decode(buffer),
							ByteBufCodecs.VAR_INT.decode(buffer),
							UUIDUtil.STREAM_CODEC.decode(buffer),
							ByteBufCodecs.stringUtf8(128).decode(buffer),
							ByteBufCodecs.stringUtf8(96).decode(buffer),
							ByteBufCodecs.stringUtf8(64).decode(buffer),
							ByteBufCodecs.VAR_LONG.decode(buffer),
							ByteBufCodecs.VAR_INT.decode(buffer),
							ByteBufCodecs.BOOL.decode(buffer),
							ByteBufCodecs.DOUBLE.decode(buffer),
							ByteBufCodecs.DOUBLE.decode(buffer),
							ByteBufCodecs.DOUBLE.decode(buffer),
							ByteBufCodecs.BOOL.decode(buffer),
							UUIDUtil.STREAM_CODEC.decode(buffer),
							UUIDUtil.STREAM_CODEC.decode(buffer)
					)
			);

	@Override
	public Type<? extends CustomPacketPayload> type() {
		return TYPE;
	}
}
