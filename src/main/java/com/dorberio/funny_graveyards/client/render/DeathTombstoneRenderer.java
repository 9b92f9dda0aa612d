/*
 * Draws the photo face of a death tombstone that spans several blocks: a shaded backing plate, the
 * photo texture cropped to fit the plate, and centred lines of text. render draws only from the
 * LOWER_LEFT part. It checks the camera distance against the photo and text radii, then finds a
 * texture in the client photo repository or falls back to the death photo texture cache. It then
 * computes a UV crop, rotates the pose to the block's facing and draws the layers in order at
 * slightly different depths. The Font taken from the provider context is the only state, and every
 * text measurement and draw goes through it.
 */
package com.dorberio.funny_graveyards.client.render;

import com.dorberio.funny_graveyards.ClientConfig;
import com.dorberio.funny_graveyards.client.photo.ClientPhotoAssetRepository;
import com.dorberio.funny_graveyards.death.DeathCauseCategory;
import com.dorberio.funny_graveyards.photo.TombstonePhotoComponent;
import com.dorberio.funny_graveyards.tombstone.DeathTombstoneBlock;
import com.dorberio.funny_graveyards.tombstone.DeathTombstoneBlockEntity;
import com.dorberio.funny_graveyards.tombstone.TombstonePart;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.Locale;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public class DeathTombstoneRenderer implements BlockEntityRenderer<DeathTombstoneBlockEntity> {
    /**
     * Depths in block units after the facing transform, all below MODEL_FRONT_Z; each layer drawn
     * later sits a few thousandths further along -z (base 0.1845, photo 0.1775, text 0.1735), so
     * the layers stay at distinct depths.
     */
    private static final float MODEL_FRONT_Z = 0.1875F;
    private static final float BASE_Z = 0.1845F;
    private static final float PHOTO_Z = 0.1775F;
    private static final float TEXT_Z = 0.1735F;

    /**
     * Plate corners, centred on x = 0 because applyFrontFaceTransform moves the origin to the
     * block's horizontal centre; y is measured up from the bottom of the lower-left block.
     */
    private static final float PLATE_LEFT = -0.312F;
    private static final float PLATE_RIGHT = 0.312F;
    private static final float PLATE_BOTTOM = 0.130F;
    private static final float PLATE_TOP = 0.990F;

    /**
     * The photo rectangle equals the plate, so the 0.624 by 0.86 size passed to PhotoUvCrop must
     * change with these bounds.
     */
    private static final float PHOTO_LEFT = PLATE_LEFT;
    private static final float PHOTO_RIGHT = PLATE_RIGHT;
    private static final float PHOTO_BOTTOM = PLATE_BOTTOM;
    private static final float PHOTO_TOP = PLATE_TOP;
    /**
     * Scales convert font pixels to block units, so a 100 px line at TEXT_SCALE spans 0.62 blocks.
     */
    private static final float TEXT_SCALE = 0.0062F;
    private static final float RIP_SCALE = 0.0070F;
    private static final int TEXT_COLOR = 0xFF1C1A18;

    private final Font font;

    public DeathTombstoneRenderer(BlockEntityRendererProvider.Context context) {
        this.font = context.getFont();
    }

    @Override
    public void render(DeathTombstoneBlockEntity tombstone, float partialTick, PoseStack poseStack, MultiBufferSource bufferSource, int packedLight, int packedOverlay) {
        // Only one part draws, so the whole tombstone is rendered once and the transform is
        // relative to that block's origin.
        if (tombstone.getBlockState().getValue(DeathTombstoneBlock.PART) != TombstonePart.LOWER_LEFT) {
            return;
        }
        // Squared distances are compared with squared radii, so a radius of 16 becomes 256 and no
        // square root is needed.
        double distanceSqr = distanceToCameraSqr(tombstone);
        boolean withinPhotoDistance = distanceSqr <= ClientConfig.tombstonePhotoRenderDistance * ClientConfig.tombstonePhotoRenderDistance;
        boolean withinTextDistance = distanceSqr <= ClientConfig.tombstoneTextRenderDistance * ClientConfig.tombstoneTextRenderDistance;
        if (!withinPhotoDistance && !withinTextDistance) {
            return;
        }
        UUID photoId = tombstone.getPhotoId();
        Optional<TombstonePhotoComponent> metadata = tombstone.photo();
        // Without a photo id, the photo flag and its metadata, nothing is drawn, not even the
        // text.
        if (photoId == null || !tombstone.hasPhoto() || metadata.isEmpty()) {
            return;
        }
        // Past the photo radius nothing is drawn even inside the text radius, because text is
        // drawn only together with the photo.
        if (!withinPhotoDistance) {
            return;
        }
        ClientPhotoAssetRepository repository = ClientPhotoAssetRepository.instance();
        repository.registerMetadata(metadata.get());
        Optional<ResourceLocation> texture = repository.loadPreview(photoId);
        if (texture.isEmpty()) {
            // A legacy pipeline photo is fetched from the server's death photo store instead.
            DeathPhotoTextureCache.requestIfNeeded(photoId);
            // When neither source has a texture yet, this frame draws nothing and the lookup
            // repeats on the next frame.
            texture = DeathPhotoTextureCache.getTexture(photoId);
        }
        if (texture.isEmpty()) {
            return;
        }
        // Target area is the photo plate: 0.624 wide, 0.86 tall
        PhotoUvCrop.Layout crop = metadata.map(photo -> PhotoUvCrop.calculate(
                photo.originalWidth(),
                photo.originalHeight(),
                0.624F,
                0.86F,
                photo.subjectScreenX(),
                photo.subjectScreenY(),
                PhotoDisplayMode.fromName(ClientConfig.tombstonePhotoDisplayMode),
                ClientConfig.subjectAwareCrop
        )).orElse(PhotoUvCrop.Layout.FULL);

        // Push and pop bracket the facing transform so the caller's pose is left unchanged.
        poseStack.pushPose();
        Direction facing = tombstone.getBlockState().getValue(DeathTombstoneBlock.FACING);
        applyFrontFaceTransform(poseStack, facing);

        // Drawn in order of depth: plate, then photo, then text.
        renderBaseFrame(tombstone, poseStack, bufferSource, packedLight);
        renderPhoto(texture.get(), crop, poseStack, bufferSource, packedLight);
        if (withinTextDistance) {
            // The photo is already drawn here, so true is passed and the footer never falls back
            // to "...".
            renderText(tombstone, true, poseStack, bufferSource, packedLight);
        }

        poseStack.popPose();
    }

    /**
     * The origin moves to the block's horizontal centre before the Y rotation, so the plate turns
     * about the middle of the lower-left block and y stays at its floor.
     */
    private static void applyFrontFaceTransform(PoseStack poseStack, Direction facing) {
        poseStack.translate(0.5D, 0.0D, 0.5D);
        poseStack.mulPose(Axis.YP.rotationDegrees(rotationFor(facing)));
    }

    private void renderBaseFrame(DeathTombstoneBlockEntity tombstone, PoseStack poseStack, MultiBufferSource bufferSource, int packedLight) {
        // The solid white texture is tinted by the vertex colour, so the plate's colour comes from
        // frameShade alone.
        VertexConsumer consumer = bufferSource.getBuffer(RenderType.entityCutout(ClientPhotoAssetRepository.instance().solidWhiteTexture()));
        PoseStack.Pose pose = poseStack.last();
        int shade = frameShade(tombstone.getDeathCauseCategory());
        // For LAVA, shade 0x36 gives RGB 0x40, 0x40, 0x3F.
        solidQuad(consumer, pose, PLATE_LEFT, PLATE_BOTTOM, PLATE_RIGHT, PLATE_TOP, BASE_Z,
                shade + 10, shade + 10, shade + 9, packedLight);
    }

    private void renderPhoto(ResourceLocation texture, PhotoUvCrop.Layout crop, PoseStack poseStack, MultiBufferSource bufferSource, int packedLight) {
        VertexConsumer consumer = bufferSource.getBuffer(RenderType.entityCutout(texture));
        PoseStack.Pose pose = poseStack.last();
        texturedQuad(consumer, pose, PHOTO_LEFT, PHOTO_BOTTOM, PHOTO_RIGHT, PHOTO_TOP, PHOTO_Z, crop, packedLight);
    }

    private void renderText(DeathTombstoneBlockEntity tombstone, boolean hasVisiblePhoto, PoseStack poseStack, MultiBufferSource bufferSource, int packedLight) {
        // "RIP" is held to 52 px before scaling.
        drawCenteredLine("RIP", 0.9250F, RIP_SCALE, 52, poseStack, bufferSource, packedLight, TEXT_COLOR);

        // A blank owner name is shown as "Unknown".
        String name = tombstone.getOwnerName().isBlank() ? "Unknown" : tombstone.getOwnerName();
        drawCenteredLine(name, 0.8420F, TEXT_SCALE, ClientConfig.maxNameWidthPixels, poseStack, bufferSource, packedLight, TEXT_COLOR);

        String footer = footerText(tombstone, hasVisiblePhoto);
        if (!footer.isBlank()) {
            // The footer is smaller, sits near the plate's bottom, is limited to 82 px and uses a
            // slightly lighter colour.
            drawCenteredLine(footer, 0.1800F, 0.0048F, 82, poseStack, bufferSource, packedLight, 0xFF25211D);
        }
    }

    /**
     * Gives "..." only when there is neither a stored photo nor a visible one, an empty string for
     * UNKNOWN (which makes renderText skip the line), and otherwise the category name in lower
     * case.
     */
    private String footerText(DeathTombstoneBlockEntity tombstone, boolean hasVisiblePhoto) {
        if (!tombstone.hasPhoto() && !hasVisiblePhoto) {
            return "...";
        }
        DeathCauseCategory category = DeathCauseCategory.fromName(tombstone.getDeathCauseCategory());
        if (category == DeathCauseCategory.UNKNOWN) {
            return "";
        }
        return category.name().toLowerCase(Locale.ROOT);
    }

    /**
     * The text is trimmed first; if it is still wider than the limit, the scale shrinks in
     * proportion but not below the configured minimum. For example, 120 px against a 60 px limit
     * at base 0.0062 gives 0.0031. With trimming on, the fitted text usually fits, so shrinking
     * mainly applies when trimming is off.
     */
    private void drawCenteredLine(String rawText, float y, float baseScale, int maxWidthPixels, PoseStack poseStack, MultiBufferSource bufferSource, int packedLight, int color) {
        String text = fitText(rawText, maxWidthPixels);
        int width = font.width(text);
        float scale = baseScale;
        // The width > 0 check keeps the scale division from dividing by zero.
        if (width > maxWidthPixels && width > 0) {
            scale = Math.max((float) ClientConfig.tombstoneTextMinScale, baseScale * maxWidthPixels / width);
        }
        poseStack.pushPose();
        poseStack.translate(0.0D, y, TEXT_Z);
        // The negative y scale flips the font's downward y axis so text stands upright on the
        // plate.
        poseStack.scale(scale, -scale, scale);
        // The x offset of half the width centres the line, and -4 moves it up about half a glyph
        // height so y marks its middle.
        font.drawInBatch(
                text,
                -font.width(text) / 2.0F,
                -4.0F,
                color,
                false,
                poseStack.last().pose(),
                bufferSource,
                Font.DisplayMode.POLYGON_OFFSET,
                0,
                packedLight
        );
        poseStack.popPose();
    }

    private String fitText(String text, int maxWidthPixels) {
        // Keeps the longest prefix that fits within the limit minus the width of "...", then adds
        // "..."; if the suffix is wider than the limit, the prefix is empty.
        if (font.width(text) > maxWidthPixels && ClientConfig.trimLongNames) {
            String suffix = "...";
            int suffixWidth = font.width(suffix);
            return font.plainSubstrByWidth(text, Math.max(0, maxWidthPixels - suffixWidth)) + suffix;
        }
        return text;
    }

    /**
     * Each category picks a grey level for the plate, and any other category gets 0x4A.
     */
    private static int frameShade(String categoryName) {
        return switch (DeathCauseCategory.fromName(categoryName)) {
            case LAVA, FIRE -> 0x36;
            case DROWN -> 0x42;
            case VOID -> 0x26;
            case EXPLOSION -> 0x3C;
            default -> 0x4A;
        };
    }

    /**
     * Corners go bottom-left, top-left, top-right, bottom-right; the bottom edge takes vMax
     * because texture v grows downward.
     */
    private static void texturedQuad(VertexConsumer consumer, PoseStack.Pose pose, float left, float bottom, float right, float top, float z, PhotoUvCrop.Layout crop, int packedLight) {
        texturedVertex(consumer, pose, left, bottom, z, crop.uMin(), crop.vMax(), packedLight);
        texturedVertex(consumer, pose, left, top, z, crop.uMin(), crop.vMin(), packedLight);
        texturedVertex(consumer, pose, right, top, z, crop.uMax(), crop.vMin(), packedLight);
        texturedVertex(consumer, pose, right, bottom, z, crop.uMax(), crop.vMax(), packedLight);
    }

    private static void solidQuad(VertexConsumer consumer, PoseStack.Pose pose, float left, float bottom, float right, float top, float z, int red, int green, int blue, int packedLight) {
        solidQuad(consumer, pose, left, bottom, right, top, z, red, green, blue, packedLight, 0xFF);
    }

    /**
     * The shorter overload supplies opaque alpha 0xFF.
     */
    private static void solidQuad(VertexConsumer consumer, PoseStack.Pose pose, float left, float bottom, float right, float top, float z, int red, int green, int blue, int packedLight, int alpha) {
        coloredVertex(consumer, pose, left, bottom, z, red, green, blue, alpha, packedLight);
        coloredVertex(consumer, pose, left, top, z, red, green, blue, alpha, packedLight);
        coloredVertex(consumer, pose, right, top, z, red, green, blue, alpha, packedLight);
        coloredVertex(consumer, pose, right, bottom, z, red, green, blue, alpha, packedLight);
    }

    private static void coloredVertex(VertexConsumer consumer, PoseStack.Pose pose, float x, float y, float z, int red, int green, int blue, int alpha, int packedLight) {
        // UV (0, 0) samples the white texture, so only the vertex colour shows; the -z normal
        // faces the front after rotation.
        consumer.addVertex(pose, x, y, z)
                .setColor(clamp(red), clamp(green), clamp(blue), clamp(alpha))
                .setUv(0.0F, 0.0F)
                .setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(packedLight)
                .setNormal(pose, 0.0F, 0.0F, -1.0F);
    }

    private static void texturedVertex(VertexConsumer consumer, PoseStack.Pose pose, float x, float y, float z, float u, float v, int packedLight) {
        // White vertex colour leaves the photo's texels unchanged.
        consumer.addVertex(pose, x, y, z)
                .setColor(0xFF, 0xFF, 0xFF, 0xFF)
                .setUv(u, v)
                .setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(packedLight)
                .setNormal(pose, 0.0F, 0.0F, -1.0F);
    }

    /**
     * Keeps each channel in 0 to 255 after the +10 and +9 offsets.
     */
    private static int clamp(int value) {
        return Math.max(0, Math.min(0xFF, value));
    }

    /**
     * Rotates the model's north-facing front onto the block's facing; UP and DOWN use 0.
     */
    private static float rotationFor(Direction direction) {
        return switch (direction) {
            case NORTH -> 0.0F;
            case SOUTH -> 180.0F;
            case WEST -> 90.0F;
            case EAST -> -90.0F;
            default -> 0.0F;
        };
    }

    /**
     * Measures from the centre of the lower-left block, not from the middle of the whole
     * tombstone.
     */
    private static double distanceToCameraSqr(DeathTombstoneBlockEntity tombstone) {
        Vec3 camera = Minecraft.getInstance().gameRenderer.getMainCamera().getPosition();
        Vec3 center = Vec3.atCenterOf(tombstone.getBlockPos());
        return camera.distanceToSqr(center);
    }
}
