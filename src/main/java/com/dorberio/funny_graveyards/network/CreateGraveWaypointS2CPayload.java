package com.dorberio.funny_graveyards.network;

import com.dorberio.funny_graveyards.grave.GraveKeyComponent;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record CreateGraveWaypointS2CPayload(GraveKeyComponent key) implements CustomPacketPayload {
	public static final Type<CreateGraveWaypointS2CPayload> TYPE = new Type<>(
			ResourceLocation.fromNamespaceAndPath("funny_graveyards", "create_grave_waypoint")
	);

	/**
	 * composite pairs the getter used when encoding with the canonical constructor used when
	 * decoding, so a new record field needs its own codec and getter added here.
	 */
	public static final StreamCodec<RegistryFriendlyByteBuf, CreateGraveWaypointS2CPayload> STREAM_CODEC =
			StreamCodec.composite(
					GraveKeyComponent.STREAM_CODEC,
					CreateGraveWaypointS2CPayload::key,
					CreateGraveWaypointS2CPayload::new
			);

	@Override
	public Type<? extends CustomPacketPayload> type() {
		return TYPE;
	}
}
