// Stand-in for the host API (Minecraft 1.21.1 / NeoForge), holding what funny_graveyards calls.
package net.minecraft.world.level.material;

import net.minecraft.tags.FluidTags;
import net.minecraft.world.level.block.Blocks;

public class Fluids {
    public static final Fluid EMPTY = new EmptyFluid();
    public static final FlowingFluid WATER = new FlowingFluid("water", FluidTags.WATER, 5, () -> Blocks.WATER);
    public static final FlowingFluid LAVA = new FlowingFluid("lava", FluidTags.LAVA, 30, () -> Blocks.LAVA);
}
