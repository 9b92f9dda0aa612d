// Stand-in for the host API (Minecraft 1.21.1 / NeoForge), holding what funny_graveyards calls.
package net.minecraft.world.phys.shapes;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

// A union of boxes in block-local coordinates (0..1 for a full block).
public class VoxelShape {
    private final List<AABB> boxes;

    VoxelShape(List<AABB> boxes) {
        this.boxes = List.copyOf(boxes);
    }

    public boolean isEmpty() {
        return boxes.isEmpty();
    }

    /**
     * Boxes come back exactly as built, overlaps included, while the game's list is rebuilt from
     * its voxel grid and can differ.
     */
    public List<AABB> toAabbs() {
        return new ArrayList<>(boxes);
    }

    public AABB bounds() {
        if (boxes.isEmpty()) {
            throw new UnsupportedOperationException("No bounds for empty shape.");
        }
        double minX = Double.MAX_VALUE, minY = Double.MAX_VALUE, minZ = Double.MAX_VALUE;
        double maxX = -Double.MAX_VALUE, maxY = -Double.MAX_VALUE, maxZ = -Double.MAX_VALUE;
        for (AABB b : boxes) {
            minX = Math.min(minX, b.minX);
            minY = Math.min(minY, b.minY);
            minZ = Math.min(minZ, b.minZ);
            maxX = Math.max(maxX, b.maxX);
            maxY = Math.max(maxY, b.maxY);
            maxZ = Math.max(maxZ, b.maxZ);
        }
        return new AABB(minX, minY, minZ, maxX, maxY, maxZ);
    }

    public VoxelShape move(double x, double y, double z) {
        List<AABB> moved = new ArrayList<>();
        for (AABB b : boxes) {
            moved.add(new AABB(b.minX + x, b.minY + y, b.minZ + z, b.maxX + x, b.maxY + y, b.maxZ + z));
        }
        return new VoxelShape(moved);
    }

    // Ray from -> to against this shape placed at pos. A start inside the shape hits at once (inside=true).
    @Nullable
    public BlockHitResult clip(Vec3 from, Vec3 to, BlockPos pos) {
        if (isEmpty()) {
            return null;
        }
        double dx = to.x - from.x, dy = to.y - from.y, dz = to.z - from.z;
        if (dx * dx + dy * dy + dz * dz < 1.0E-7D) {
            return null;
        }
        double sx = from.x + dx * 0.001D - pos.getX();
        double sy = from.y + dy * 0.001D - pos.getY();
        double sz = from.z + dz * 0.001D - pos.getZ();
        for (AABB b : boxes) {
            if (sx >= b.minX && sx < b.maxX && sy >= b.minY && sy < b.maxY && sz >= b.minZ && sz < b.maxZ) {
                Vec3 start = new Vec3(from.x + dx * 0.001D, from.y + dy * 0.001D, from.z + dz * 0.001D);
                return new BlockHitResult(start, Direction.getNearest(dx, dy, dz).getOpposite(), pos, true);
            }
        }
        double ox = from.x - pos.getX(), oy = from.y - pos.getY(), oz = from.z - pos.getZ();
        double best = Double.MAX_VALUE;
        Direction face = null;
        for (AABB b : boxes) {
            double[] min = {b.minX, b.minY, b.minZ};
            double[] max = {b.maxX, b.maxY, b.maxZ};
            double[] o = {ox, oy, oz};
            double[] d = {dx, dy, dz};
            for (int axis = 0; axis < 3; axis++) {
                if (Math.abs(d[axis]) <= 1.0E-7D) {
                    continue;
                }
                double plane = d[axis] > 0 ? min[axis] : max[axis];
                double t = (plane - o[axis]) / d[axis];
                if (t < 0.0D || t > 1.0D || t >= best) {
                    continue;
                }
                boolean within = true;
                for (int other = 0; other < 3; other++) {
                    if (other != axis) {
                        double c = o[other] + d[other] * t;
                        within &= c >= min[other] - 1.0E-7D && c <= max[other] + 1.0E-7D;
                    }
                }
                if (within) {
                    best = t;
                    face = faceOf(axis, d[axis] > 0);
                }
            }
        }
        if (face == null) {
            return null;
        }
        return new BlockHitResult(new Vec3(from.x + dx * best, from.y + dy * best, from.z + dz * best), face, pos, false);
    }

    private static Direction faceOf(int axis, boolean positiveRay) {
        return switch (axis) {
            case 0 -> positiveRay ? Direction.WEST : Direction.EAST;
            case 1 -> positiveRay ? Direction.DOWN : Direction.UP;
            default -> positiveRay ? Direction.NORTH : Direction.SOUTH;
        };
    }

    @Override
    public String toString() {
        return "VoxelShape" + boxes;
    }
}
