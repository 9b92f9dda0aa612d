// Stand-in for the host API (Minecraft 1.21.1 / NeoForge), holding what funny_graveyards calls.
package net.minecraft.world.level.material;

import java.util.function.Supplier;

import net.minecraft.tags.TagKey;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

// Water and lava. Only source states exist in the stand-in (no flow simulation).
public class FlowingFluid extends Fluid {
    private final String name;
    private final TagKey<Fluid> tag;
    private final int tickDelay;
    private final Supplier<Block> legacyBlock;
    private final FluidState source = new FluidState(this, 8, false);
    private final FluidState fallingSource = new FluidState(this, 8, true);

    public FlowingFluid(String name, TagKey<Fluid> tag, int tickDelay, Supplier<Block> legacyBlock) {
        this.name = name;
        this.tag = tag;
        this.tickDelay = tickDelay;
        this.legacyBlock = legacyBlock;
    }

    public FluidState getSource(boolean falling) {
        return falling ? fallingSource : source;
    }

    /**
     * The level is ignored here, while the game's lava uses 10 ticks in ultra-warm dimensions.
     */
    public int getTickDelay(LevelReader level) {
        return tickDelay;
    }

    @Override
    public FluidState defaultFluidState() {
        return source;
    }

    @Override
    public boolean is(TagKey<Fluid> tag) {
        return this.tag.equals(tag);
    }

    @Override
    public float getExplosionResistance() {
        return 100.0F;
    }

    @Override
    protected BlockState createLegacyBlock(FluidState state) {
        return legacyBlock.get().defaultBlockState();
    }

    @Override
    public String toString() {
        return "minecraft:" + name;
    }
}
