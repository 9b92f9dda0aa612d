// Stand-in host launcher: part of the plain stand-in for Minecraft 1.21.1 / NeoForge.
package standin.client.gl;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderDispatcher;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.client.event.RenderLivingEvent;
import net.neoforged.neoforge.common.NeoForge;

// The world part of a client frame: block entities and entities within 64 blocks of the camera and
// inside its view are drawn by their registered renderers into the client's BufferSource (which
// records, camera-relative) and their batches ended, then the level stage events are posted and the
// batches ended again.
// Living entities count as drawn (RenderLivingEvent.Post) as the game's own renderers would draw them;
// the camera entity is skipped unless the camera is detached.
public final class WorldPass {
    /**
     * Every entity and block entity is drawn with this fixed full-bright light, whereas the game
     * passes each one the packed light it reads from the level at that position.
     */
    public static final int FULL_BRIGHT = 0xF000F0;
    /**
     * A single cut-off for every entity, whereas the game asks each entity whether it should
     * render at its distance, a limit that grows with its bounding box size and the entity
     * distance option.
     */
    private static final double RANGE = 64.0D;
    private static BlockEntityRenderDispatcher blockEntityRenderers;
    private static Minecraft rendererOwner;

    private WorldPass() {
    }

    public static MultiBufferSource.BufferSource render(ClientLevel level, Camera camera, float partialTick) {
        Minecraft minecraft = Minecraft.getInstance();
        MultiBufferSource.BufferSource buffers = minecraft.renderBuffers().bufferSource();
        buffers.reset();
        // The game draws the level with depth testing on.
        RenderSystem.enableDepthTest();
        if (rendererOwner != minecraft) {
            blockEntityRenderers = new BlockEntityRenderDispatcher(minecraft.font);
            rendererOwner = minecraft;
        }
        Vec3 cam = camera.getPosition();
        View view = new View(camera, minecraft);
        PoseStack poseStack = new PoseStack();
        DeltaTracker delta = new DeltaTracker.DefaultValue(partialTick);

        List<Entity> entities = new ArrayList<>(level.entities());
        if (minecraft.player != null && minecraft.player.level() == level && !entities.contains(minecraft.player)) {
            entities.add(minecraft.player);
        }
        EntityRenderDispatcher dispatcher = minecraft.getEntityRenderDispatcher();
        for (Entity entity : entities) {
            if (entity.isRemoved() || entity == camera.getEntity() && !camera.isDetached()) {
                continue;
            }
            double x = lerp(partialTick, entity.xo, entity.getX());
            double y = lerp(partialTick, entity.yo, entity.getY());
            double z = lerp(partialTick, entity.zo, entity.getZ());
            AABB box = entity.getBoundingBox();
            if (entity.distanceToSqr(cam.x, cam.y, cam.z) >= RANGE * RANGE || !view.sees(box)) {
                continue;
            }
            float yaw = (float) lerp(partialTick, entity.yRotO, entity.getYRot());
            dispatcher.render(entity, x - cam.x, y - cam.y, z - cam.z, yaw, partialTick, poseStack, buffers, FULL_BRIGHT);
            if (entity instanceof LivingEntity living) {
                NeoForge.EVENT_BUS.post(new RenderLivingEvent.Post<>(living, partialTick, poseStack, buffers, FULL_BRIGHT));
            }
        }
        post(RenderLevelStageEvent.Stage.AFTER_ENTITIES, poseStack, delta, camera);

        for (BlockEntity blockEntity : blockEntitiesNear(level, cam)) {
            if (view.sees(new AABB(blockEntity.getBlockPos()))) {
                blockEntityRenderers.render(blockEntity, partialTick, poseStack, buffers, cam, FULL_BRIGHT);
            }
        }
        // The game draws the entity and block entity batches before the later stages.
        buffers.endBatch();
        post(RenderLevelStageEvent.Stage.AFTER_BLOCK_ENTITIES, poseStack, delta, camera);
        post(RenderLevelStageEvent.Stage.AFTER_PARTICLES, poseStack, delta, camera);
        post(RenderLevelStageEvent.Stage.AFTER_LEVEL, poseStack, delta, camera);
        buffers.endBatch();
        return buffers;
    }

    private static double lerp(float delta, double start, double end) {
        return start + delta * (end - start);
    }

    private static void post(RenderLevelStageEvent.Stage stage, PoseStack poseStack, DeltaTracker delta, Camera camera) {
        NeoForge.EVENT_BUS.post(new RenderLevelStageEvent(stage, poseStack, delta, camera));
    }

    private static List<BlockEntity> blockEntitiesNear(ClientLevel level, Vec3 cam) {
        List<BlockEntity> result = new ArrayList<>();
        for (BlockEntity blockEntity : level.blockEntities()) {
            if (Vec3.atCenterOf(blockEntity.getBlockPos()).distanceToSqr(cam) < RANGE * RANGE) {
                result.add(blockEntity);
            }
        }
        return result;
    }

    // The camera's view frustum (no far plane), tested against a box's bounding sphere.
    private record View(Vec3 eye, Vec3 forward, Vec3 right, Vec3 up, double halfV, double halfH) {
        View(Camera camera, Minecraft minecraft) {
            this(camera.getPosition(), direction(camera.getYRot(), camera.getXRot()),
                    direction(camera.getYRot() + 90.0F, 0.0F), direction(camera.getYRot(), camera.getXRot() - 90.0F),
                    Math.toRadians(minecraft.options.fov().get()) / 2.0D,
                    Math.atan(Math.tan(Math.toRadians(minecraft.options.fov().get()) / 2.0D)
                            * minecraft.getWindow().getWidth() / Math.max(1, minecraft.getWindow().getHeight())));
        }

        static Vec3 direction(float yaw, float pitch) {
            double y = Math.toRadians(yaw);
            double p = Math.toRadians(pitch);
            return new Vec3(-Math.sin(y) * Math.cos(p), -Math.sin(p), Math.cos(y) * Math.cos(p));
        }

        boolean sees(AABB box) {
            double dx = (box.minX + box.maxX) / 2.0D - eye.x;
            double dy = (box.minY + box.maxY) / 2.0D - eye.y;
            double dz = (box.minZ + box.maxZ) / 2.0D - eye.z;
            double sx = box.maxX - box.minX, sy = box.maxY - box.minY, sz = box.maxZ - box.minZ;
            double radius = Math.sqrt(sx * sx + sy * sy + sz * sz) / 2.0D;
            double along = dx * forward.x + dy * forward.y + dz * forward.z;
            double side = Math.abs(dx * right.x + dy * right.y + dz * right.z);
            double vertical = Math.abs(dx * up.x + dy * up.y + dz * up.z);
            return along >= -radius
                    && side * Math.cos(halfH) - along * Math.sin(halfH) <= radius
                    && vertical * Math.cos(halfV) - along * Math.sin(halfV) <= radius;
        }
    }
}
