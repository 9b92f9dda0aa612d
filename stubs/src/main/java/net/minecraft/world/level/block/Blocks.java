// Stand-in for the host API (Minecraft 1.21.1 / NeoForge), holding what funny_graveyards calls.
package net.minecraft.world.level.block;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.state.BlockBehaviour.Properties;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.level.material.MapColor;

public class Blocks {
    public static final Block AIR = register("air",
            new Block(Properties.of().air().replaceable().noCollission().noLootTable()));
    public static final Block STONE = register("stone",
            new Block(Properties.of().mapColor(MapColor.STONE).strength(1.5F, 6.0F)));
    public static final Block DIRT = register("dirt",
            new Block(Properties.of().mapColor(MapColor.DIRT).strength(0.5F).sound(SoundType.GRAVEL)));
    public static final Block GRASS_BLOCK = register("grass_block",
            new Block(Properties.of().mapColor(MapColor.GRASS).strength(0.6F).sound(SoundType.GRASS)));
    public static final Block BEDROCK = register("bedrock",
            new Block(Properties.of().mapColor(MapColor.STONE).strength(-1.0F, 3600000.0F).noLootTable()));
    public static final Block WATER = register("water", new LiquidBlock(Fluids.WATER,
            Properties.of().mapColor(MapColor.WATER).replaceable().noCollission().strength(100.0F).noLootTable().sound(SoundType.EMPTY)));
    public static final Block LAVA = register("lava", new LiquidBlock(Fluids.LAVA,
            Properties.of().mapColor(MapColor.FIRE).replaceable().noCollission().strength(100.0F).noLootTable().sound(SoundType.EMPTY)));
    /**
     * The game builds fire as a FireBlock and soul fire as a SoulFireBlock (its BaseFireBlock is
     * abstract) and gives both a light level; in this stub both are plain BaseFireBlock instances
     * with no light level set.
     */
    public static final Block FIRE = register("fire", new BaseFireBlock(
            Properties.of().mapColor(MapColor.FIRE).replaceable().noCollission().strength(0.0F).sound(SoundType.WOOL).noLootTable()));
    public static final Block SOUL_FIRE = register("soul_fire", new BaseFireBlock(
            Properties.of().mapColor(MapColor.COLOR_LIGHT_BLUE).replaceable().noCollission().strength(0.0F).sound(SoundType.WOOL).noLootTable()));
    public static final Block OAK_PLANKS = register("oak_planks",
            new Block(Properties.of().mapColor(MapColor.WOOD).strength(2.0F, 3.0F).sound(SoundType.WOOD)));
    public static final Block GLASS = register("glass",
            new Block(Properties.of().strength(0.3F).sound(SoundType.GLASS).noOcclusion()));

    private static Block register(String name, Block block) {
        return BuiltInRegistries.BLOCK.register(ResourceLocation.withDefaultNamespace(name), block);
    }

    // Host extra: forces the static registration above.
    public static void bootstrap() {
    }
}
