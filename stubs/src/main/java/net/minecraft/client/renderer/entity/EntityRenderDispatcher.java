// Stand-in for the host API (Minecraft 1.21.1 / NeoForge), holding what funny_graveyards calls.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import java.util.Map;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.entity.Entity;
import org.jetbrains.annotations.Nullable;

// Renderers are created from EntityRenderers' providers, again whenever one was registered since.
public class EntityRenderDispatcher {
    private final Font font;
    private boolean renderHitBoxes;
    private Map<?, EntityRenderer<?>> renderers = Map.of();
    private int builtFor = -1;

    public EntityRenderDispatcher() {
        this(new Font());
    }

    public EntityRenderDispatcher(Font font) {
        this.font = font;
    }

    public boolean shouldRenderHitBoxes() {
        return renderHitBoxes;
    }

    public void setRenderHitBoxes(boolean renderHitBoxes) {
        this.renderHitBoxes = renderHitBoxes;
    }

    @Nullable
    @SuppressWarnings("unchecked")
    public <T extends Entity> EntityRenderer<? super T> getRenderer(T entity) {
        synchronized (EntityRenderers.class) {
            if (builtFor != EntityRenderers.generation) {
                renderers = EntityRenderers.createEntityRenderers(new EntityRendererProvider.Context(this, font));
                builtFor = EntityRenderers.generation;
            }
        }
        return (EntityRenderer<? super T>) renderers.get(entity.getType());
    }

    // Draws the entity at (x, y, z) relative to the camera; returns whether a renderer drew it.
    public <E extends Entity> boolean render(E entity, double x, double y, double z, float yaw, float partialTick,
            PoseStack poseStack, MultiBufferSource bufferSource, int packedLight) {
        // Unlike the game's render, which returns nothing and also draws the shadow, fire and,
        // when enabled, hit boxes, this only runs the renderer under a translated pose.
        EntityRenderer<? super E> renderer = getRenderer(entity);
        if (renderer == null) {
            return false;
        }
        poseStack.pushPose();
        poseStack.translate(x, y, z);
        try {
            renderer.render(entity, yaw, partialTick, poseStack, bufferSource, packedLight);
        } finally {
            poseStack.popPose();
        }
        return true;
    }
}
