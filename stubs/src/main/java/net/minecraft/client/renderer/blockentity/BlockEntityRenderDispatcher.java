// Stand-in for the host API (Minecraft 1.21.1 / NeoForge), holding what funny_graveyards calls.
package net.minecraft.client.renderer.blockentity;

import com.mojang.blaze3d.vertex.PoseStack;
import java.util.Map;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.Vec3;
import org.jetbrains.annotations.Nullable;

// Renderers are created from BlockEntityRenderers' providers, again whenever one was registered since.
public class BlockEntityRenderDispatcher {
    private final Font font;
    private Map<?, BlockEntityRenderer<?>> renderers = Map.of();
    private int builtFor = -1;

    public BlockEntityRenderDispatcher(Font font) {
        this.font = font;
    }

    @Nullable
    @SuppressWarnings("unchecked")
    public <E extends BlockEntity> BlockEntityRenderer<E> getRenderer(E blockEntity) {
        synchronized (BlockEntityRenderers.class) {
            if (builtFor != BlockEntityRenderers.generation) {
                renderers = BlockEntityRenderers.createEntityRenderers(new BlockEntityRendererProvider.Context(font));
                builtFor = BlockEntityRenderers.generation;
            }
        }
        return (BlockEntityRenderer<E>) renderers.get(blockEntity.getType());
    }

    // Draws the block entity relative to the camera; returns whether a renderer drew it.
    public <E extends BlockEntity> boolean render(E blockEntity, float partialTick, PoseStack poseStack, MultiBufferSource bufferSource,
            Vec3 cameraPos, int packedLight) {
        BlockEntityRenderer<E> renderer = getRenderer(blockEntity);
        if (renderer == null || !blockEntity.hasLevel() || !blockEntity.getType().isValid(blockEntity.getBlockState())
                || !renderer.shouldRender(blockEntity, cameraPos)) {
            return false;
        }
        BlockPos pos = blockEntity.getBlockPos();
        poseStack.pushPose();
        poseStack.translate(pos.getX() - cameraPos.x, pos.getY() - cameraPos.y, pos.getZ() - cameraPos.z);
        try {
            renderer.render(blockEntity, partialTick, poseStack, bufferSource, packedLight, OverlayTexture.NO_OVERLAY);
        } finally {
            poseStack.popPose();
        }
        return true;
    }
}
