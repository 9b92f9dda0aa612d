/*
 * Outlines the grave that a held grave key points to, during the AFTER_PARTICLES render stage.
 * render checks the config, the player and level, a key in the main or off hand, the dimension,
 * the distance and a loaded chunk. It then checks for a tombstone whose grave id matches and draws
 * each box of the block's shape as lines. When drawing through walls, depth testing is turned off
 * around an immediate flush of a separate line render type and turned back on afterwards, so those
 * steps must stay in that order. heldActiveKey keeps only keys that are active and whose physical
 * grave is still present.
 */
package com.dorberio.funny_graveyards.client.render;

import com.dorberio.funny_graveyards.ClientConfig;
import com.dorberio.funny_graveyards.grave.GraveKeyComponent;
import com.dorberio.funny_graveyards.grave.GraveKeyStatus;
import com.dorberio.funny_graveyards.registry.ModDataComponents;
import com.dorberio.funny_graveyards.tombstone.DeathTombstoneBlockEntity;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.OptionalDouble;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

public final class GraveKeyHighlightRenderer {
    private GraveKeyHighlightRenderer() {
    }

    public static void render(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES
                || !ClientConfig.graveKeyHighlightEnabled) {
            return;
        }
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.player == null || minecraft.level == null) {
            return;
        }
        // The main hand is checked first, so its key wins when both hands hold one.
        GraveKeyComponent key = heldActiveKey(minecraft.player.getMainHandItem());
        if (key == null) {
            key = heldActiveKey(minecraft.player.getOffhandItem());
        }
        // The level's dimension id as a string must equal the dimension string stored in the key.
        if (key == null || !minecraft.level.dimension().location().toString().equals(key.dimension())) {
            return;
        }
        BlockPos pos = key.gravePosition();
        double maxDistance = ClientConfig.graveKeyHighlightMaxDistance;
        // Stops beyond the squared maximum distance, or when the grave's chunk is not loaded on
        // the client.
        if (minecraft.player.distanceToSqr(Vec3.atCenterOf(pos)) > maxDistance * maxDistance || !minecraft.level.hasChunkAt(pos)) {
            return;
        }
        // The grave id must also match, so a different tombstone at the same position is not
        // outlined.
        if (!(minecraft.level.getBlockEntity(pos) instanceof DeathTombstoneBlockEntity tombstone)
                || !key.graveId().equals(tombstone.getGraveId())) {
            return;
        }
        // A block with an empty shape has no boxes to outline.
        VoxelShape shape = minecraft.level.getBlockState(pos).getShape(minecraft.level, pos, CollisionContext.of(minecraft.player));
        if (shape.isEmpty()) {
            return;
        }
        // Pulsing alpha swings between 0.44 and 0.80 with a period of 2π / 0.14, about 45 ticks;
        // the partial tick keeps it smooth between ticks.
        float alpha = ClientConfig.graveKeyHighlightPulse
                ? 0.62F + 0.18F * (float) Math.sin((minecraft.level.getGameTime() + event.getPartialTick().getGameTimeDeltaPartialTick(false)) * 0.14D)
                : 0.78F;
        Vec3 camera = event.getCamera().getPosition();
        PoseStack poseStack = event.getPoseStack();
        MultiBufferSource.BufferSource buffers = minecraft.renderBuffers().bufferSource();
        RenderType type = ClientConfig.graveKeyHighlightThroughWalls ? ThroughWallsLines.TYPE : RenderType.lines();
        VertexConsumer lines = buffers.getBuffer(type);
        poseStack.pushPose();
        // The boxes are in world coordinates, so the pose is shifted by the camera position.
        poseStack.translate(-camera.x, -camera.y, -camera.z);
        if (ClientConfig.graveKeyHighlightThroughWalls) {
            RenderSystem.disableDepthTest();
        }
        for (AABB bounds : shape.toAabbs()) {
            // Each box is moved to the grave's position and grown by 0.003 so the lines sit just
            // outside the block faces, in a green-teal colour.
            LevelRenderer.renderLineBox(poseStack, lines, bounds.move(pos).inflate(0.003D), 0.35F, 0.92F, 0.72F, alpha);
        }
        // The batch is flushed right away, so it draws while depth testing is still off.
        buffers.endBatch(type);
        if (ClientConfig.graveKeyHighlightThroughWalls) {
            RenderSystem.enableDepthTest();
        }
        poseStack.popPose();
    }

    /**
     * The game's lines type turns depth testing on when its batch is drawn, so lines seen through
     * walls use a type of their own that is the same but leaves depth testing as it is.
     */
    private static final class ThroughWallsLines extends RenderType {
        /**
         * A line type with translucent blending, no depth test, output to the item-entity target,
         * a 1536-byte buffer, and no crumbling or sorting.
         */
        private static final RenderType TYPE = create("funny_graveyards_lines_through_walls", DefaultVertexFormat.POSITION_COLOR_NORMAL,
                VertexFormat.Mode.LINES, 1536, false, false, CompositeState.builder().setShaderState(RENDERTYPE_LINES_SHADER)
                        .setLineState(new LineStateShard(OptionalDouble.empty())).setTransparencyState(TRANSLUCENT_TRANSPARENCY)
                        .setOutputState(ITEM_ENTITY_TARGET).setDepthTestState(NO_DEPTH_TEST).createCompositeState(false));

        /**
         * Subclassing RenderType gives access to its protected state shards and create factory,
         * which build TYPE.
         */
        private ThroughWallsLines(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize, boolean affectsCrumbling,
                boolean sortOnUpload, Runnable setupState, Runnable clearState) {
            super(name, format, mode, bufferSize, affectsCrumbling, sortOnUpload, setupState, clearState);
        }
    }

    /**
     * Returns null when the stack has no key component, the key is not ACTIVE or its physical
     * grave is gone.
     */
    private static GraveKeyComponent heldActiveKey(ItemStack stack) {
        GraveKeyComponent key = stack.get(ModDataComponents.GRAVE_KEY.get());
        return key != null && key.status() == GraveKeyStatus.ACTIVE && key.physicalGravePresent() ? key : null;
    }
}
