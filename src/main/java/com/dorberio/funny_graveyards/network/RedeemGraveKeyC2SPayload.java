/*
 * Carries the data for redeeming a grave key: the grave id, the key id, a long revision value and
 * an offhand flag, with a codec for those four values.
 */
package com.dorberio.funny_graveyards.network;

import java.util.UUID;

import net.minecraft.core.UUIDUtil;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record RedeemGraveKeyC2SPayload(
        UUID graveId,
        UUID keyId,
        long expectedRevision,
        boolean offhand) implements CustomPacketPayload {
    public static final Type<RedeemGraveKeyC2SPayload> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("funny_graveyards", "redeem_grave_key"));
    /**
     * Values are written in declaration order as two 16-byte UUIDs, a VarLong and a one-byte
     * boolean, and the decoder reads them back in exactly that order.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, RedeemGraveKeyC2SPayload> STREAM_CODEC = StreamCodec.of(
            (buf, value) -> {
                UUIDUtil.STREAM_CODEC.encode(buf, value.graveId);
                UUIDUtil.STREAM_CODEC.encode(buf, value.keyId);
                // VarLong keeps small revisions compact: 5 takes one byte and 300 takes two. A
                // negative revision always takes ten bytes.
                ByteBufCodecs.VAR_LONG.encode(buf, value.expectedRevision);
                ByteBufCodecs.BOOL.encode(buf, value.offhand);
            },
            buf -> new RedeemGraveKeyC2SPayload(
                    UUIDUtil.STREAM_CODEC.decode(buf),
                    UUIDUtil.STREAM_CODEC.decode(buf),
                    ByteBufCodecs.VAR_LONG.decode(buf),
                    ByteBufCodecs.BOOL.decode(buf))
    );
    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
