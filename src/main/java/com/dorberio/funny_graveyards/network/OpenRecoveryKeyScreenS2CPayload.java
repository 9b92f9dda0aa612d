/*
 * Carries a grave key component and a hand flag from server to client; ModNetworking queues each
 * arrival in ClientPayloadState.OPEN_RECOVERY_KEY_SCREENS.
 */
package com.dorberio.funny_graveyards.network;

import com.dorberio.funny_graveyards.grave.GraveKeyComponent;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record OpenRecoveryKeyScreenS2CPayload(
        GraveKeyComponent key,
        boolean offhand
) implements CustomPacketPayload {

    /**
     * The id funny_graveyards:open_recovery_key must be the same on client and server for the
     * packet to reach this codec.
     */
    public static final Type<OpenRecoveryKeyScreenS2CPayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("funny_graveyards", "open_recovery_key"));

    /**
     * Writes the key with GraveKeyComponent's own stream codec, then the boolean; decoding reads
     * them in that same order and rebuilds the record through its constructor.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, OpenRecoveryKeyScreenS2CPayload> STREAM_CODEC = StreamCodec.composite(
            GraveKeyComponent.STREAM_CODEC,
            OpenRecoveryKeyScreenS2CPayload::key,
            ByteBufCodecs.BOOL,
            OpenRecoveryKeyScreenS2CPayload::offhand,
            OpenRecoveryKeyScreenS2CPayload::new
    );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
