/*
 * Records how the player looked at death: position, rotations, pose flags, hand and armour items,
 * dimension and cause. fromPlayer builds it on the server from the live player. It travels to the
 * client inside capture requests through STREAM_CODEC.
 */
package com.dorberio.funny_graveyards.death;

import java.util.Locale;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.UUIDUtil;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public record DeathVisualSnapshot(
        UUID playerUuid,
        String playerName,
        double x,
        double y,
        double z,
        float yRot,
        float xRot,
        float yBodyRot,
        float yHeadRot,
        String mainArm,
        boolean crouching,
        boolean swimming,
        boolean fallFlying,
        boolean onFire,
        int deathTime,
        int hurtTime,
        ItemStack mainHand,
        ItemStack offHand,
        ItemStack helmet,
        ItemStack chestplate,
        ItemStack leggings,
        ItemStack boots,
        String dimension,
        BlockPos deathBlockPos,
        String deathCauseCategory
) {
    /**
     * The encoder and decoder handle all 25 components in record order. A change to the record
     * must be made at the same position in both lambdas, or every field after the mismatch is read
     * from the wrong bytes.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, DeathVisualSnapshot> STREAM_CODEC = StreamCodec.of(
            (buffer, value) -> {
                UUIDUtil.STREAM_CODEC.encode(buffer, value.playerUuid);
                // Each string has a maximum length: 64 here, 16 for the arm, 128 for the dimension
                // and 32 for the cause. A longer value fails to encode, and each decode limit must
                // equal its encode limit.
                ByteBufCodecs.stringUtf8(64).encode(buffer, value.playerName);
                ByteBufCodecs.DOUBLE.encode(buffer, value.x);
                ByteBufCodecs.DOUBLE.encode(buffer, value.y);
                ByteBufCodecs.DOUBLE.encode(buffer, value.z);
                ByteBufCodecs.FLOAT.encode(buffer, value.yRot);
                ByteBufCodecs.FLOAT.encode(buffer, value.xRot);
                ByteBufCodecs.FLOAT.encode(buffer, value.yBodyRot);
                ByteBufCodecs.FLOAT.encode(buffer, value.yHeadRot);
                ByteBufCodecs.stringUtf8(16).encode(buffer, value.mainArm);
                ByteBufCodecs.BOOL.encode(buffer, value.crouching);
                ByteBufCodecs.BOOL.encode(buffer, value.swimming);
                ByteBufCodecs.BOOL.encode(buffer, value.fallFlying);
                ByteBufCodecs.BOOL.encode(buffer, value.onFire);
                // Variable-length ints keep small tick counts such as the fixed 1 and 10 to one
                // byte each.
                ByteBufCodecs.VAR_INT.encode(buffer, value.deathTime);
                ByteBufCodecs.VAR_INT.encode(buffer, value.hurtTime);
                // The optional codec accepts empty stacks, so an empty hand or armour slot encodes
                // without error.
                ItemStack.OPTIONAL_STREAM_CODEC.encode(buffer, value.mainHand);
                ItemStack.OPTIONAL_STREAM_CODEC.encode(buffer, value.offHand);
                ItemStack.OPTIONAL_STREAM_CODEC.encode(buffer, value.helmet);
                ItemStack.OPTIONAL_STREAM_CODEC.encode(buffer, value.chestplate);
                ItemStack.OPTIONAL_STREAM_CODEC.encode(buffer, value.leggings);
                ItemStack.OPTIONAL_STREAM_CODEC.encode(buffer, value.boots);
                ByteBufCodecs.stringUtf8(128).encode(buffer, value.dimension);
                BlockPos.STREAM_CODEC.encode(buffer, value.deathBlockPos);
                ByteBufCodecs.stringUtf8(32).encode(buffer, value.deathCauseCategory);
            },
            buffer -> new DeathVisualSnapshot(
                    UUIDUtil.STREAM_CODEC.decode(buffer),
                    ByteBufCodecs.stringUtf8(64).decode(buffer),
                    ByteBufCodecs.DOUBLE.decode(buffer),
                    ByteBufCodecs.DOUBLE.decode(buffer),
                    ByteBufCodecs.DOUBLE.decode(buffer),
                    ByteBufCodecs.FLOAT.decode(buffer),
                    ByteBufCodecs.FLOAT.decode(buffer),
                    ByteBufCodecs.FLOAT.decode(buffer),
                    ByteBufCodecs.FLOAT.decode(buffer),
                    ByteBufCodecs.stringUtf8(16).decode(buffer),
                    ByteBufCodecs.BOOL.decode(buffer),
                    ByteBufCodecs.BOOL.decode(buffer),
                    ByteBufCodecs.BOOL.decode(buffer),
                    ByteBufCodecs.BOOL.decode(buffer),
                    ByteBufCodecs.VAR_INT.decode(buffer),
                    ByteBufCodecs.VAR_INT.decode(buffer),
                    ItemStack.OPTIONAL_STREAM_CODEC.decode(buffer),
                    ItemStack.OPTIONAL_STREAM_CODEC.decode(buffer),
                    ItemStack.OPTIONAL_STREAM_CODEC.decode(buffer),
                    ItemStack.OPTIONAL_STREAM_CODEC.decode(buffer),
                    ItemStack.OPTIONAL_STREAM_CODEC.decode(buffer),
                    ItemStack.OPTIONAL_STREAM_CODEC.decode(buffer),
                    ByteBufCodecs.stringUtf8(128).decode(buffer),
                    BlockPos.STREAM_CODEC.decode(buffer),
                    ByteBufCodecs.stringUtf8(32).decode(buffer)
            )
    );

    /**
     * Reads the live player state at the moment of the call. Item stacks are copied, so the
     * snapshot does not share stacks with an inventory whose contents can change afterwards. The
     * dimension is stored as its id string and the cause as the category name passed in.
     */
    public static DeathVisualSnapshot fromPlayer(Player player, ResourceLocation dimension, String deathCauseCategory) {
        return new DeathVisualSnapshot(
                player.getUUID(),
                player.getGameProfile().getName(),
                player.getX(),
                player.getY(),
                player.getZ(),
                player.getYRot(),
                player.getXRot(),
                player.yBodyRot,
                player.yHeadRot,
                player.getMainArm().getSerializedName(),
                player.isCrouching(),
                player.isSwimming(),
                player.isFallFlying(),
                player.isOnFire(),
                // Fixed death and hurt animation ticks
                1,
                10,
                player.getMainHandItem().copy(),
                player.getOffhandItem().copy(),
                player.getItemBySlot(EquipmentSlot.HEAD).copy(),
                player.getItemBySlot(EquipmentSlot.CHEST).copy(),
                player.getItemBySlot(EquipmentSlot.LEGS).copy(),
                player.getItemBySlot(EquipmentSlot.FEET).copy(),
                dimension.toString(),
                player.blockPosition(),
                deathCauseCategory
        );
    }

    /**
     * Turns the stored arm name back into the enum by upper-casing it to match a constant; any
     * string that matches none gives RIGHT.
     */
    public HumanoidArm mainArmValue() {
        try {
            return HumanoidArm.valueOf(mainArm.toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException exception) {
            return HumanoidArm.RIGHT;
        }
    }
}
