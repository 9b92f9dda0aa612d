/*
 * Draws a memorial photo entity as one flat textured quad, sized from its size preset and turned
 * by the entity yaw. On each render it registers the photo's metadata with the shared client asset
 * repository and asks for a preview texture, using the placeholder when none is returned.
 * PhotoUvCrop picks which part of the image is shown from the configured display mode and
 * subject-aware flag, and texturedQuad and vertex emit the four corners.
 */
package com.dorberio.funny_graveyards.client.render;

import com.dorberio.funny_graveyards.ClientConfig;
import com.dorberio.funny_graveyards.client.photo.ClientPhotoAssetRepository;
import com.dorberio.funny_graveyards.photo.MemorialPhotoComponent;
import com.dorberio.funny_graveyards.photo.MemorialPhotoEntity;
import com.dorberio.funny_graveyards.photo.PhotoSizePreset;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.Optional;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;

public final class MemorialPhotoRenderer extends EntityRenderer<MemorialPhotoEntity> {
    public MemorialPhotoRenderer(EntityRendererProvider.Context context) {
        super(context);
    }

    @Override
    public void render(MemorialPhotoEntity entity, float entityYaw, float partialTick, PoseStack poseStack, MultiBufferSource bufferSource, int packedLight) {
        MemorialPhotoComponent photo = entity.photo().orElse(null);
        if (photo == null) {
            return;
        }

        ClientPhotoAssetRepository repository = ClientPhotoAssetRepository.instance();
        repository.registerMetadata(photo);
        Optional<ResourceLocation> loadedTexture = repository.loadPreview(photo.photoId());
        ResourceLocation texture = loadedTexture.orElse(repository.placeholderTexture());
        PhotoSizePreset size = photo.sizePreset();
        float halfWidth = size.widthBlocks() * 0.5F;
        float halfHeight = size.heightBlocks() * 0.5F;
        // The block dimensions only supply the frame's aspect ratio for the crop.
        PhotoUvCrop.Layout uvLayout = PhotoUvCrop.calculate(
                photo.originalWidth(),
                photo.originalHeight(),
                size.widthBlocks(),
                size.heightBlocks(),
                photo.subjectScreenX(),
                photo.subjectScreenY(),
                PhotoDisplayMode.fromName(ClientConfig.wallPhotoDisplayMode),
                ClientConfig.subjectAwareCrop
        );

        poseStack.pushPose();
        // Turns the quad by 180 - yaw so it faces according to the entity's rotation.
        poseStack.mulPose(Axis.YP.rotationDegrees(180.0F - entityYaw));

        PoseStack.Pose pose = poseStack.last();
        VertexConsumer textured = bufferSource.getBuffer(RenderType.entityCutout(texture));
        // The quad is centered on the entity origin and pushed 0.03 along local z.
        texturedQuad(textured, pose, -halfWidth, -halfHeight, halfWidth, halfHeight, 0.03F, uvLayout, packedLight);

        // The pose is popped before super.render, so the base renderer works in the unrotated
        // pose.
        poseStack.popPose();
        super.render(entity, entityYaw, partialTick, poseStack, bufferSource, packedLight);
    }

    @Override
    public ResourceLocation getTextureLocation(MemorialPhotoEntity entity) {
        return ClientPhotoAssetRepository.instance().placeholderTexture();
    }

    /**
     * left, bottom, right and top are local quad coordinates. vMax is paired with the bottom edge
     * and vMin with the top edge, so the texture's first row appears at the top of the quad.
     */
    private static void texturedQuad(VertexConsumer consumer, PoseStack.Pose pose, float left, float bottom, float right, float top, float z, PhotoUvCrop.Layout uv, int packedLight) {
        vertex(consumer, pose, left, bottom, z, uv.uMin(), uv.vMax(), 255, 255, 255, packedLight);
        vertex(consumer, pose, left, top, z, uv.uMin(), uv.vMin(), 255, 255, 255, packedLight);
        vertex(consumer, pose, right, top, z, uv.uMax(), uv.vMin(), 255, 255, 255, packedLight);
        vertex(consumer, pose, right, bottom, z, uv.uMax(), uv.vMax(), 255, 255, 255, packedLight);
    }

    /**
     * Every vertex is white and fully opaque, with no overlay tint and a -z normal.
     */
    private static void vertex(VertexConsumer consumer, PoseStack.Pose pose, float x, float y, float z, float u, float v, int red, int green, int blue, int packedLight) {
        consumer.addVertex(pose, x, y, z)
                .setColor(red, green, blue, 255)
                .setUv(u, v)
                .setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(packedLight)
                .setNormal(pose, 0.0F, 0.0F, -1.0F);
    }
}
