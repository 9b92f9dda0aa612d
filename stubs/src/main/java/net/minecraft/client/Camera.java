// Stand-in for the host API (Minecraft 1.21.1 / NeoForge), holding what funny_graveyards calls.
package net.minecraft.client;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.phys.Vec3;

public class Camera {
    private Vec3 position = new Vec3(0.0D, 0.0D, 0.0D);
    private Entity entity;
    private BlockGetter level;
    private boolean initialized;
    private boolean detached;
    private float xRot;
    private float yRot;

    // Eye position of the entity; a detached camera sits 4 blocks behind (in front when mirrored), unclipped.
    public void setup(BlockGetter level, Entity entity, boolean detached, boolean mirrored, float partialTick) {
        this.initialized = true;
        this.level = level;
        this.entity = entity;
        this.detached = detached;
        // partialTick is ignored: Minecraft interpolates rotation and position by it; mirroring
        // also flips the rotation here when not detached, while Minecraft flips it only for a
        // detached camera.
        this.yRot = entity.getYRot() + (mirrored ? 180.0F : 0.0F);
        this.xRot = mirrored ? -entity.getXRot() : entity.getXRot();
        Vec3 eye = entity.getEyePosition();
        if (detached) {
            double pitch = Math.toRadians(xRot);
            double yaw = Math.toRadians(yRot);
            double dx = -Math.sin(yaw) * Math.cos(pitch);
            double dy = -Math.sin(pitch);
            double dz = Math.cos(yaw) * Math.cos(pitch);
            eye = new Vec3(eye.x - dx * 4.0D, eye.y - dy * 4.0D, eye.z - dz * 4.0D);
        }
        this.position = eye;
    }

    public Vec3 getPosition() {
        return position;
    }

    public Entity getEntity() {
        return entity;
    }

    public BlockGetter getLevel() {
        return level;
    }

    public boolean isInitialized() {
        return initialized;
    }

    public boolean isDetached() {
        return detached;
    }

    public float getXRot() {
        return xRot;
    }

    public float getYRot() {
        return yRot;
    }
}
