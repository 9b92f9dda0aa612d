// Stand-in for the host API (Minecraft 1.21.1 / NeoForge), holding what funny_graveyards calls.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.Vec3;

// The game's ray-based blast: 16x16x16 rays whose strength each block's resistance uses up.
public class Explosion {
    private final Level level;
    @Nullable
    private final Entity source;
    private final double x;
    private final double y;
    private final double z;
    private final float radius;
    private List<BlockPos> affected;

    public Explosion(Level level, @Nullable Entity source, double x, double y, double z, float radius) {
        this.level = level;
        this.source = source;
        this.x = x;
        this.y = y;
        this.z = z;
        this.radius = radius;
    }

    @Nullable
    public Entity getDirectSourceEntity() {
        return source;
    }

    public Vec3 center() {
        return new Vec3(x, y, z);
    }

    public float radius() {
        return radius;
    }

    // Host extra: the non-air positions the blast reaches, computed once.
    public List<BlockPos> affected() {
        if (affected == null) {
            affected = computeAffected();
        }
        return affected;
    }

    private List<BlockPos> computeAffected() {
        Set<BlockPos> hit = new LinkedHashSet<>();
        for (int i = 0; i < 16; i++) {
            for (int j = 0; j < 16; j++) {
                for (int k = 0; k < 16; k++) {
                    if (i != 0 && i != 15 && j != 0 && j != 15 && k != 0 && k != 15) {
                        continue;
                    }
                    double dx = i / 15.0D * 2.0D - 1.0D;
                    double dy = j / 15.0D * 2.0D - 1.0D;
                    double dz = k / 15.0D * 2.0D - 1.0D;
                    double length = Math.sqrt(dx * dx + dy * dy + dz * dz);
                    dx /= length;
                    dy /= length;
                    dz /= length;
                    float strength = radius * (0.7F + level.getRandom().nextFloat() * 0.6F);
                    double px = x, py = y, pz = z;
                    for (; strength > 0.0F; strength -= 0.22500001F) {
                        BlockPos pos = BlockPos.containing(px, py, pz);
                        // Only the build height stops a ray here; the game also stops at its
                        // horizontal world bounds.
                        if (level.isOutsideBuildHeight(pos)) {
                            break;
                        }
                        BlockState state = level.getBlockState(pos);
                        FluidState fluid = level.getFluidState(pos);
                        if (!state.isAir() || !fluid.isEmpty()) {
                            float resistance = Math.max(state.getExplosionResistance(level, pos, this), fluid.getExplosionResistance());
                            strength -= (resistance + 0.3F) * 0.3F;
                            // The game's list also keeps air positions and asks a damage
                            // calculator whether each block may explode; this stub skips both.
                            if (strength > 0.0F && !state.isAir()) {
                                hit.add(pos.immutable());
                            }
                        }
                        px += dx * 0.3D;
                        py += dy * 0.3D;
                        pz += dz * 0.3D;
                    }
                }
            }
        }
        return new ArrayList<>(hit);
    }
}
