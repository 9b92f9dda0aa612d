// Stand-in for the host API (Minecraft 1.21.1 / NeoForge), holding what funny_graveyards calls.
package net.minecraft.world.level.material;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class FluidState {
    private final Fluid type;
    private final int amount;
    private final boolean falling;

    FluidState(Fluid type, int amount, boolean falling) {
        this.type = type;
        this.amount = amount;
        this.falling = falling;
    }

    public Fluid getType() {
        return type;
    }

    public boolean isEmpty() {
        return type == Fluids.EMPTY;
    }

    public boolean isSource() {
        return !isEmpty() && amount == 8;
    }

    public boolean isFalling() {
        return falling;
    }

    public int getAmount() {
        return amount;
    }

    public float getOwnHeight() {
        return amount / 9.0F;
    }

    public boolean is(TagKey<Fluid> tag) {
        return type.is(tag);
    }

    public boolean is(Fluid fluid) {
        return type == fluid;
    }

    public float getExplosionResistance() {
        return type.getExplosionResistance();
    }

    public BlockState createLegacyBlock() {
        return type.createLegacyBlock(this);
    }

    // Full block when the same fluid lies above, otherwise a box up to the fluid's own height.
    public VoxelShape getShape(BlockGetter level, BlockPos pos) {
        if (isEmpty()) {
            return Shapes.empty();
        }
        if (level.getFluidState(pos.above()).getType().isSame(type)) {
            return Shapes.block();
        }
        return Shapes.box(0.0D, 0.0D, 0.0D, 1.0D, getOwnHeight(), 1.0D);
    }

    @Override
    public String toString() {
        return type + (isEmpty() ? "" : "[amount=" + amount + ",falling=" + falling + "]");
    }
}
