package com.dorberio.funny_graveyards.tombstone;

import com.dorberio.funny_graveyards.Config;
import com.dorberio.funny_graveyards.photo.TombstonePhotoComponent;
import com.dorberio.funny_graveyards.registry.ModDataComponents;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.block.Block;

/**
 * Places the tombstone block. The block reads the photo or memory component from the stack when it
 * is placed. With showPhotoIdInTooltip the tooltip names the death photo the stack carries.
 */
public class DeathTombstoneItem extends BlockItem {
    public DeathTombstoneItem(Block block, Properties properties) {
        super(block, properties);
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
        super.appendHoverText(stack, context, tooltip, flag);
        if (!Config.showPhotoIdInTooltip) {
            return;
        }
        TombstonePhotoComponent photo = stack.get(ModDataComponents.TOMBSTONE_PHOTO.get());
        TombstoneMemoryComponent memory = stack.get(ModDataComponents.TOMBSTONE_MEMORY.get());
        if (photo != null || memory != null) {
            tooltip.add(Component.translatable("tooltip.funny_graveyards.photo_id",
                    (photo != null ? photo.photoId() : memory.photoId()).toString()).withStyle(ChatFormatting.DARK_GRAY));
        }
    }
}
