/*
 * Drives the death photo path end to end through the host's game loop, with test-made pictures as
 * the frames the client renders. After a death, the death camera sits on a Marker entity; the
 * frame is saved as a PNG, previewed as a dynamic texture and uploaded in chunks. The server then
 * stores the bytes, an index record and the photo on the grave and tombstone. run steps ticks and
 * frames until a condition holds, tracking steps on the Marker in armedFrames and shotFrom. Other
 * tests cover downloading a missing photo, blank frames that fail, and the debug capture command.
 */
package com.dorberio.funny_graveyards.client.capture.frame;

import static org.junit.jupiter.api.Assertions.*;

import com.dorberio.funny_graveyards.ClientConfig;
import com.dorberio.funny_graveyards.HostTestSupport;
import com.dorberio.funny_graveyards.client.photo.ClientPhotoAssetRepository;
import com.dorberio.funny_graveyards.grave.GravePhotoState;
import com.dorberio.funny_graveyards.grave.GraveRecord;
import com.dorberio.funny_graveyards.grave.GraveSavedData;
import com.dorberio.funny_graveyards.photo.server.PhotoAssetIndexSavedData;
import com.dorberio.funny_graveyards.photo.server.PhotoAssetRecord;
import com.dorberio.funny_graveyards.photo.server.ServerPhotoTransferManager;
import com.dorberio.funny_graveyards.tombstone.DeathTombstoneBlock;
import com.dorberio.funny_graveyards.tombstone.DeathTombstoneBlockEntity;
import com.mojang.blaze3d.platform.NativeImage;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.DoubleSummaryStatistics;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.Marker;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;
import org.lwjgl.opengl.GL11C;
import org.lwjgl.opengl.GL21C;

import standin.Game;
import standin.client.ClientHost;
import standin.client.gl.RecordingBuffers;
import standin.net.PayloadLog;

class DeathPhotoPipelineTest extends HostTestSupport {
    /**
     * Counts steps whose camera entity was a Marker. JUnit makes a new instance for each test
     * method, so every test starts at 0.
     */
    private int armedFrames;
    /**
     * Position of the camera on the last Marker step, used to check how far the shot was taken
     * from the body.
     */
    private Vec3 shotFrom;

    private static Minecraft mc() {
        return Minecraft.getInstance();
    }

    // Red grows down, green across, so a flipped or swizzled readback shows; a bright one needs no exposure.
    private static NativeImage picture(int base, int span) {
        NativeImage image = new NativeImage(ClientHost.WIDTH, ClientHost.HEIGHT, false);
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                // Alpha is fixed at 0xFF and one channel at 0xC8; the other two run from base to
                // just under base + span. For example, with base 128 and span 127, x 427 of 854
                // gives 128 + 63 = 191. With span 0 every pixel is equal, which makes a flat
                // frame. Shifts bind looser than the additions, so each sum is shifted as a whole.
                image.setPixelRGBA(x, y, 0xFF000000 | 0xC8 << 16 | base + x * span / ClientHost.WIDTH << 8 | base + y * span / ClientHost.HEIGHT);
            }
        }
        return image;
    }

    // The game loop, a tick then a frame; the photo worker is a real thread, given time between steps.
    private void run(NativeImage picture, int maxSteps, BooleanSupplier done) throws InterruptedException {
        // The condition is checked before every step, so the loop ends as soon as it holds.
        // maxSteps only bounds the wait.
        for (int i = 0; i < maxSteps && !done.getAsBoolean(); i++) {
            Game.tick(1);
            ClientHost.frame(picture);
            Camera camera = mc().gameRenderer.getMainCamera();
            // The death camera is recognised by the camera riding a Marker entity rather than the
            // player.
            if (camera.getEntity() instanceof Marker) {
                armedFrames++;
                shotFrom = camera.getPosition();
            }
            // 25 ms per step, so 400 steps allow about ten seconds of sleep for the worker.
            Thread.sleep(25);
        }
        // Rechecked after the loop, so running out of steps fails with the step count in the
        // message.
        assertTrue(done.getAsBoolean(), "not done after " + maxSteps + " steps");
    }

    private ServerPlayer die() {
        ServerPlayer player = Game.join("Alex");
        Game.kill(player, new DamageSource(new DamageType("fall")));
        return player;
    }

    private GraveRecord grave(ServerPlayer player) {
        return GraveSavedData.getOrCreate(server).latestForOwner(player.getUUID()).orElseThrow();
    }

    private static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath("funny_graveyards", path);
    }

    private static long count(String payload, boolean toClient) {
        // Counts how often one payload id appears in the log for the chosen direction.
        return (toClient ? PayloadLog.toClient() : PayloadLog.toServer()).stream().filter(id(payload)::equals).count();
    }

    private static void assertSamePixels(NativeImage expected, NativeImage actual) {
        assertEquals(List.of(expected.getWidth(), expected.getHeight()), List.of(actual.getWidth(), actual.getHeight()));
        // Checks every seventh pixel in row-major order; for example, index 861 of an 854-wide
        // image is x 7, y 1.
        for (int i = 0; i < expected.getWidth() * expected.getHeight(); i += 7) {
            int x = i % expected.getWidth(), y = i / expected.getWidth();
            assertEquals(expected.getPixelRGBA(x, y), actual.getPixelRGBA(x, y), x + "," + y);
        }
    }

    @Test
    void deathPhotoFromTheDeathCameraIsSavedPreviewedUploadedInChunksAndStoredOnTheGrave() throws Exception {
        ServerPlayer player = die();
        UUID photoId = grave(player).photoId();
        Path png = gameDir.resolve("funny_graveyards_photos/" + photoId + ".png");
        try (NativeImage picture = picture(128, 127)) {
            // Steps until the client sends finish_photo_upload, which marks the end of the upload.
            run(picture, 400, () -> count("finish_photo_upload", false) > 0);
            // A bright picture passes on the first armed frame, so the camera sits on the Marker
            // for exactly one step.
            assertEquals(1, armedFrames);
            double distance = shotFrom.distanceTo(player.position());
            // The shot is taken at least the configured minimum distance from the body and no more
            // than 30 blocks away.
            assertTrue(distance >= ClientConfig.deathCameraMinDistance && distance <= 30.0D, "camera at " + distance);
            // Once the shot is done, the camera is back on the player.
            assertEquals(mc().player, mc().getCameraEntity());
            // The readback must leave GL pack state at its defaults: no pixel pack buffer bound
            // and pack alignment 4.
            assertEquals(List.of(0, 4), List.of(GL11C.glGetInteger(GL21C.GL_PIXEL_PACK_BUFFER_BINDING), GL11C.glGetInteger(GL11C.GL_PACK_ALIGNMENT)));
            try (NativeImage saved = NativeImage.read(Files.newInputStream(png))) {
                assertSamePixels(picture, saved);
            }
            // The recorded original width equals the frame width of 854.
            assertEquals(854, ClientPhotoAssetRepository.instance().findMetadata(photoId).orElseThrow().originalWidth());
            assertSamePixels(picture, ((DynamicTexture) mc().getTextureManager().getTexture(id("dynamic/photo/" + photoId))).getPixels());
            List<ResourceLocation> upload = PayloadLog.toServer();
            // The first upload payload must be begin and the last finish, with the chunks between
            // them.
            assertEquals(List.of(id("begin_photo_upload"), id("finish_photo_upload")), List.of(upload.getFirst(), upload.getLast()));
            // One chunk per started 24 KiB. For example, a 50,000-byte PNG gives (50000 + 24575) /
            // 24576 = 3 chunks.
            assertEquals((Files.size(png) + 24 * 1024 - 1) / (24 * 1024), count("photo_upload_chunk", false));

            // The server marks the grave photo AVAILABLE a few steps after the upload ends.
            run(picture, 20, () -> grave(player).photoState() == GravePhotoState.AVAILABLE);
        }
        byte[] bytes = Files.readAllBytes(png);
        // The server's copy under the world save must be byte for byte the file the client wrote.
        assertArrayEquals(bytes, Files.readAllBytes(gameDir.resolve("saves/world/funny_graveyards_photos/" + photoId + ".png")));
        PhotoAssetRecord indexed = PhotoAssetIndexSavedData.getOrCreate(server).get(photoId).orElseThrow();
        assertArrayEquals(ServerPhotoTransferManager.sha256(bytes), indexed.sha256());
        // The index keeps the frame size 854 by 480 and the dying player as owner.
        assertEquals(List.of(854, 480, player.getUUID()), List.of(indexed.width(), indexed.height(), indexed.ownerUuid()));
        GraveRecord record = grave(player);
        assertEquals(photoId + ".png", record.photo().pngFileName());
        DeathTombstoneBlockEntity shown = (DeathTombstoneBlockEntity) mc().level.getBlockEntity(record.gravePosition());
        // The tombstone block entity on the client reflects the stored photo: it has one, with the
        // grave's photo id and width.
        assertEquals(List.of(true, photoId, 854), List.of(shown.hasPhoto(), shown.getPhotoId(), shown.photo().orElseThrow().originalWidth()));
    }

    @Test
    void tombstoneDownloadsAPhotoTheClientLacksAndDrawsItCroppedWithItsFilter() throws Exception {
        ServerPlayer player = die();
        try (NativeImage picture = picture(128, 127)) {
            // Waits for the whole capture and upload first, so the server holds the photo before
            // the client copy is deleted.
            run(picture, 400, () -> grave(player).photoState() == GravePhotoState.AVAILABLE);
            GraveRecord record = grave(player);
            Path local = gameDir.resolve("funny_graveyards_photos/" + record.photoId() + ".png");
            byte[] png = Files.readAllBytes(local);
            // The client leaves and comes back without its copy, then looks at the tombstone's face.
            ClientHost.leave();
            Files.delete(local);
            Game.respawn(player);
            BlockPos pos = record.gravePosition();
            Direction facing = level.getBlockState(pos).getValue(DeathTombstoneBlock.FACING);
            // Stands the player four blocks out along the facing direction, with feet at the
            // block's own y; 1.62 is the eye height used for aiming.
            Vec3 feet = Vec3.atCenterOf(pos).add(facing.getStepX() * 4.0D, -0.5D, facing.getStepZ() * 4.0D);
            Vec3 look = Vec3.atCenterOf(pos).subtract(feet.add(0.0D, 1.62D, 0.0D)).normalize();
            // Yaw is atan2(-x, z) and pitch is -asin(y) in degrees. For example, facing south puts
            // the player at +z and the look at -z, giving yaw 180.
            mc().player.moveTo(feet.x, feet.y, feet.z, (float) Math.toDegrees(Math.atan2(-look.x, look.z)), (float) -Math.toDegrees(Math.asin(look.y)));
            ResourceLocation texture = id("dynamic/photo/" + record.photoId());
            RecordingBuffers buffers = mc().renderBuffers().bufferSource();
            // Steps until a draw on the recording buffers uses the photo texture, so the download
            // and texture upload are complete.
            run(picture, 400, () -> buffers.textures().contains(texture));

            assertTrue(Stream.of("begin_photo_download", "photo_download_chunk", "finish_photo_download").allMatch(p -> count(p, true) > 0));
            // Exactly one request: seeing the tombstone asked for the photo once.
            assertEquals(1, count("request_photo_asset", false));
            // The downloaded bytes rebuild the deleted local file exactly.
            assertArrayEquals(png, Files.readAllBytes(local));
            GL11C.glBindTexture(GL11C.GL_TEXTURE_2D, mc().getTextureManager().getTexture(texture).getId());
            // Linear filtering is expected for both minification and magnification on the photo
            // texture.
            assertEquals(GL11C.GL_LINEAR, GL11C.glGetTexParameteri(GL11C.GL_TEXTURE_2D, GL11C.GL_TEXTURE_MIN_FILTER));
            assertEquals(GL11C.GL_LINEAR, GL11C.glGetTexParameteri(GL11C.GL_TEXTURE_2D, GL11C.GL_TEXTURE_MAG_FILTER));
            GL11C.glBindTexture(GL11C.GL_TEXTURE_2D, 0);

            // COVER on the 0.624 x 0.86 plate: a full-height strip around the subject, half a texel in.
            RenderType type = buffers.types().stream().filter(t -> texture.equals(t.textureLocation())).findFirst().orElseThrow();
            assertEquals(4, buffers.vertices(type).size());
            DoubleSummaryStatistics u = buffers.vertices(type).stream().mapToDouble(vertex -> vertex.u).summaryStatistics();
            DoubleSummaryStatistics v = buffers.vertices(type).stream().mapToDouble(vertex -> vertex.v).summaryStatistics();
            // The visible share of the photo's width is plate aspect over photo aspect: 0.7256 /
            // 1.7792 ≈ 0.408.
            double width = (0.624D / 0.86D) / (854.0D / 480.0D);
            // The window is centred on the subject's screen x, clamped to [0, 1 - width], then
            // moved half a texel in. For example, a subject at 0.9 clamps to 0.592.
            double uMin = Math.max(0.0D, Math.min(1.0D - width, record.photo().subjectScreenX() - width / 2.0D)) + 0.5D / 854.0D;
            // u ends half a texel in from the window's right edge; v covers the full height, half
            // a texel in at top and bottom.
            assertArrayEquals(new double[]{uMin, uMin + width - 1.0D / 854.0D, 0.5D / 480.0D, 1.0D - 0.5D / 480.0D},
                    new double[]{u.getMin(), u.getMax(), v.getMin(), v.getMax()}, 1.0E-4D);

            // A photo the server does not have comes back missing and is not asked for again.
            UUID unknown = UUID.randomUUID();
            // The first lookup of an unknown id sends a request and returns at once.
            ClientPhotoAssetRepository.instance().loadPreview(unknown);
            run(picture, 20, () -> count("photo_asset_missing", true) > 0);
            // After photo_asset_missing the id is remembered as missing, so a second lookup
            // returns empty.
            assertTrue(ClientPhotoAssetRepository.instance().loadPreview(unknown).isEmpty());
            Game.tick(1);
            // Still two requests, one for the tombstone and one for the unknown id, so the missing
            // one was not asked for again.
            assertEquals(2, count("request_photo_asset", false));
        }
    }

    @Test
    void blankFramesAreRetriedThenReportedAndTheGravePhotoFails() throws Exception {
        ServerPlayer player = die();
        // base 90 with span 0 gives every pixel the same colour, a blank frame.
        try (NativeImage flat = picture(90, 0)) {
            run(flat, 100, () -> grave(player).photoState() == GravePhotoState.FAILED);
        }
        // One armed step for each configured retry, then the grave photo is marked FAILED.
        assertEquals(ClientConfig.shaderCaptureRetryFrames, armedFrames);
        // The client still reports one death_screenshot_saved but never starts an upload.
        assertEquals(List.of(1L, 0L), List.of(count("death_screenshot_saved", false), count("begin_photo_upload", false)));
        // The tombstone on the server shows no photo after the failure.
        assertFalse(((DeathTombstoneBlockEntity) level.getBlockEntity(grave(player).gravePosition())).hasPhoto());
    }

    @Test
    void debugCaptureCommandWritesAnExposedPngIntoTheDebugDirectoryAndReportsInChat() throws Exception {
        ClientConfig.asyncFramebufferReadback = false;
        ServerPlayer player = Game.join("Alex");
        // Permission level 2 is needed to run the debug command.
        player.setPermissionLevel(2);
        Game.command(player, "/funny_graveyards debug capture");
        try (NativeImage dark = picture(0, 60)) {
            // The chat line reads "Full-frame PNG: " followed by the path.
            run(dark, 400, () -> mc().chatMessages.stream().anyMatch(line -> line.getString().startsWith("Full-frame PNG: ")));
            String line = mc().chatMessages.getLast().getString();
            // Cuts the path at the first ".png", keeping the extension, so any text after the file
            // name is dropped.
            Path png = Path.of(line.substring("Full-frame PNG: ".length(), line.indexOf(".png") + 4));
            // toRealPath resolves links and requires both paths to exist, so the PNG must really
            // be in funny_graveyards_debug.
            assertEquals(gameDir.resolve("funny_graveyards_debug").toRealPath(), png.getParent().toRealPath());
            assertTrue(png.getFileName().toString().startsWith("full_frame_debug_"));
            try (NativeImage saved = NativeImage.read(Files.newInputStream(png))) {
                // At the centre pixel of the dark picture, both varying channels are 30, from 427
                // * 60 / 854 and 240 * 60 / 480.
                int before = dark.getPixelRGBA(427, 240), after = saved.getPixelRGBA(427, 240);
                assertTrue((after >> 8 & 0xFF) > (before >> 8 & 0xFF) && (after & 0xFF) > (before & 0xFF), "exposure lifts the dark frame");
            }
        }
        // The debug capture also uses the Marker camera for a single step.
        assertEquals(1, armedFrames);
        // A debug capture neither uploads nor reports a death screenshot.
        assertEquals(List.of(0L, 0L), List.of(count("begin_photo_upload", false), count("death_screenshot_saved", false)));
    }
}
