// Stand-in for the host API (Minecraft 1.21.1 / NeoForge), holding what funny_graveyards calls.
package net.minecraft.world.level.material;

import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.state.BlockState;

public abstract class Fluid {
    public abstract FluidState defaultFluidState();

    public abstract boolean is(TagKey<Fluid> tag);

    public boolean isSame(Fluid other) {
        return other == this;
    }

    public abstract float getExplosionResistance();

    protected abstract BlockState createLegacyBlock(FluidState state);
}
