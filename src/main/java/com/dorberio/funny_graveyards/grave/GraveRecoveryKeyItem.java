/*
 * Implements the grave recovery key item. On server-side use it re-validates the key's stored
 * grave data through RecoveryKeyService.refresh and sends the holder one payload: a waypoint
 * request when sneaking with an ACTIVE key whose grave still physically exists, otherwise a
 * request to open the key screen. Name color and tooltip lines are read from the grave key data
 * component on the stack without any server lookup.
 */
package com.dorberio.funny_graveyards.grave;

import com.dorberio.funny_graveyards.network.CreateGraveWaypointS2CPayload;
import com.dorberio.funny_graveyards.network.OpenRecoveryKeyScreenS2CPayload;
import com.dorberio.funny_graveyards.registry.ModDataComponents;

import java.util.List;
import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.network.PacketDistributor;

public final class GraveRecoveryKeyItem extends Item {
    public GraveRecoveryKeyItem(Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        // Only the server can resolve grave records, so on the client the method skips straight to
        // the result.
        if (!level.isClientSide && player instanceof ServerPlayer serverPlayer) {
            // refresh rewrites the stack's component with the recomputed status and returns null
            // only when the stack carries no key data, in which case nothing is sent.
            GraveKeyComponent key = RecoveryKeyService.refresh(serverPlayer, stack);
            if (key != null) {
                if (player.isShiftKeyDown()
                        && key.status() == GraveKeyStatus.ACTIVE
                        && key.physicalGravePresent()) {
                    PacketDistributor.sendToPlayer(serverPlayer, new CreateGraveWaypointS2CPayload(key));
                } else {
                    // The off-hand flag travels with the screen so the later redeem request names
                    // the same hand, because redeem re-reads the key from player.getItemInHand for
                    // that hand.
                    PacketDistributor.sendToPlayer(
                            serverPlayer,
                            new OpenRecoveryKeyScreenS2CPayload(key, hand == InteractionHand.OFF_HAND));
                }
            }
        }
        // sidedSuccess gives SUCCESS on the client and CONSUME on the server, so the swing plays
        // locally; the same stack object is returned even when no payload was sent.
        return InteractionResultHolder.sidedSuccess(stack, level.isClientSide);
    }

    @Override
    public Component getName(ItemStack stack) {
        // Uses the stored component as is, so the color shows the status saved by the last
        // server-side refresh.
        GraveKeyComponent key = stack.get(ModDataComponents.GRAVE_KEY.get());
        // Missing data or INVALID renders dark gray, ACTIVE renders gold, and any other status
        // such as CLAIMED renders gray.
        if (key == null || key.status() == GraveKeyStatus.INVALID) {
            return super.getName(stack).copy().withStyle(ChatFormatting.DARK_GRAY);
        }
        return super.getName(stack).copy()
                .withStyle(key.status() == GraveKeyStatus.ACTIVE ? ChatFormatting.GOLD : ChatFormatting.GRAY);
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
        super.appendHoverText(stack, context, tooltip, flag);
        GraveKeyComponent key = stack.get(ModDataComponents.GRAVE_KEY.get());
        if (key == null) {
            tooltip.add(Component.translatable("tooltip.funny_graveyards.grave_key_invalid").withStyle(ChatFormatting.RED));
            return;
        }

        tooltip.add(Component.translatable("tooltip.funny_graveyards.grave_key_owner", key.ownerName()).withStyle(ChatFormatting.GRAY));
        // A grave with a block in the world shows its dimension and coordinates; a remote grave
        // shows the remote-recovery lines instead.
        if (key.physicalGravePresent()) {
            tooltip.add(Component.translatable("tooltip.funny_graveyards.grave_key_dimension", key.dimension()).withStyle(ChatFormatting.DARK_GRAY));
            tooltip.add(Component.translatable(
                    "tooltip.funny_graveyards.grave_key_position",
                    key.gravePosition().getX(),
                    key.gravePosition().getY(),
                    key.gravePosition().getZ()).withStyle(ChatFormatting.DARK_GRAY));
        } else {
            tooltip.add(Component.translatable("tooltip.funny_graveyards.grave_key_remote").withStyle(ChatFormatting.GOLD));
            tooltip.add(Component.translatable("tooltip.funny_graveyards.grave_key_remote_use").withStyle(ChatFormatting.GRAY));
        }
        // The translation key is the enum name lowercased with Locale.ROOT, e.g. ACTIVE becomes
        // tooltip.funny_graveyards.grave_key_status.active, so the key does not change with the
        // default locale.
        tooltip.add(Component.translatable("tooltip.funny_graveyards.grave_key_status." + key.status().name().toLowerCase(Locale.ROOT))
                .withStyle(key.status() == GraveKeyStatus.ACTIVE ? ChatFormatting.GREEN : ChatFormatting.GRAY));
    }
}
