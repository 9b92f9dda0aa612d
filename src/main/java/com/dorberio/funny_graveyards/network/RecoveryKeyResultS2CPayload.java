/*
 * Reports the result of a recovery-key action for a grave: its id, a success flag, a
 * GraveKeyStatus and a reason. The codec sends the status as its enum constant name.
 */
package com.dorberio.funny_graveyards.network;

import com.dorberio.funny_graveyards.grave.GraveKeyStatus;

import java.util.UUID;

import net.minecraft.core.UUIDUtil;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record RecoveryKeyResultS2CPayload(UUID graveId, boolean success, GraveKeyStatus status, String reason) implements CustomPacketPayload {
    public static final Type<RecoveryKeyResultS2CPayload> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("funny_graveyards", "recovery_key_result"));
    /**
     * The status is written by name, not ordinal, so reordering the GraveKeyStatus constants does
     * not change the wire form, but renaming one makes valueOf throw IllegalArgumentException on
     * decode. Every name must fit in 16 characters, and status must be non-null because name() is
     * called on it.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, RecoveryKeyResultS2CPayload> STREAM_CODEC = StreamCodec.of(
        (buf, p) -> { UUIDUtil.STREAM_CODEC.encode(buf, p.graveId); ByteBufCodecs.BOOL.encode(buf, p.success); ByteBufCodecs.stringUtf8(16).encode(buf, p.status.name()); ByteBufCodecs.stringUtf8(192).encode(buf, p.reason); },
        buf -> new RecoveryKeyResultS2CPayload(UUIDUtil.STREAM_CODEC.decode(buf), ByteBufCodecs.BOOL.decode(buf), GraveKeyStatus.valueOf(ByteBufCodecs.stringUtf8(16).decode(buf)), ByteBufCodecs.stringUtf8(192).decode(buf))
    );
    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
