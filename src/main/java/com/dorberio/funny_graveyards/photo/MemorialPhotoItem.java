package com.dorberio.funny_graveyards.photo;

import com.dorberio.funny_graveyards.Config;
import com.dorberio.funny_graveyards.registry.ModDataComponents;

import net.minecraft.core.Direction;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;

/**
 * A death photo taken out of a grave. Used on the side of a block it hangs there as a wall photo,
 * when wall photos are enabled. Tombstones take it through their own block interaction first.
 */
public class MemorialPhotoItem extends Item {
    public MemorialPhotoItem(Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResult useOn(UseOnContext context) {
        ItemStack stack = context.getItemInHand();
        MemorialPhotoComponent photo = stack.get(ModDataComponents.MEMORIAL_PHOTO.get());
        Direction face = context.getClickedFace();
        if (!Config.enableWallMemorialPhotos || photo == null || !face.getAxis().isHorizontal()) {
            return InteractionResult.PASS;
        }
        Level level = context.getLevel();
        MemorialPhotoEntity entity = new MemorialPhotoEntity(level, context.getClickedPos().relative(face), face, stack.copyWithCount(1));
        if (!entity.survives()) {
            return InteractionResult.FAIL;
        }
        if (!level.isClientSide) {
            level.addFreshEntity(entity);
            Player player = context.getPlayer();
            if (player == null || !player.hasInfiniteMaterials()) {
                stack.shrink(1);
            }
        }
        return InteractionResult.sidedSuccess(level.isClientSide);
    }
}
