package com.dorberio.funny_graveyards.tombstone;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.StringRepresentable;

/**
 * The positions of the 2x2 tombstone. LOWER_LEFT is the master and sits at offset zero. "Right" is
 * the right of a viewer standing in front of the face, so it is the facing turned counter-clockwise.
 */
public enum TombstonePart implements StringRepresentable {
    LOWER_LEFT("lower_left", 0, 0),
    LOWER_RIGHT("lower_right", 1, 0),
    UPPER_LEFT("upper_left", 0, 1),
    UPPER_RIGHT("upper_right", 1, 1);

    private final String name;
    private final int side;
    private final int up;

    TombstonePart(String name, int side, int up) {
        this.name = name;
        this.side = side;
        this.up = up;
    }

    public boolean isMaster() {
        return this == LOWER_LEFT;
    }

    /**
     * Offset of this part from the master for a structure with the given facing.
     */
    public BlockPos offset(Direction facing) {
        Direction right = facing.getCounterClockWise();
        return new BlockPos(right.getStepX() * side, up, right.getStepZ() * side);
    }

    public BlockPos masterPos(BlockPos partPos, Direction facing) {
        return partPos.subtract(offset(facing));
    }

    @Override
    public String getSerializedName() {
        return name;
    }
}
