/*
 * Tests the legacy death-photo flow with the screenshot prototype turned off. Killing a player
 * with Game makes the server place a tombstone, or drop its item, with an empty photo id and send
 * a capture request. Ticking then lets the client answer with an upload, which DeathPhotoSavedData
 * stores under that id. PayloadLog records every payload path in both directions, and the tests
 * count them to check request cooldowns, refused uploads, missing-photo notices and replies. The
 * tests also set static Config and ClientConfig fields, restart the host and disconnect the client
 * to check what state is cleared.
 */
package com.dorberio.funny_graveyards.network;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dorberio.funny_graveyards.ClientConfig;
import com.dorberio.funny_graveyards.Config;
import com.dorberio.funny_graveyards.HostTestSupport;
import com.dorberio.funny_graveyards.client.render.DeathPhotoTextureCache;
import com.dorberio.funny_graveyards.death.PendingDeathPhotoManager;
import com.dorberio.funny_graveyards.photo.DeathPhotoCodec;
import com.dorberio.funny_graveyards.photo.DeathPhotoRecord;
import com.dorberio.funny_graveyards.photo.DeathPhotoSavedData;
import com.dorberio.funny_graveyards.registry.ModDataComponents;
import com.dorberio.funny_graveyards.tombstone.DeathTombstoneBlock;
import com.dorberio.funny_graveyards.tombstone.DeathTombstoneBlockEntity;
import com.dorberio.funny_graveyards.tombstone.TombstoneMemoryComponent;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.neoforge.network.PacketDistributor;

import org.junit.jupiter.api.Test;

import standin.Game;
import standin.Host;
import standin.client.ClientHost;
import standin.net.PayloadLog;

/**
 * The legacy tombstone pipeline, switched on (and the screenshot prototype off) in the config files.
 */
class LegacyPhotoPipelineTest extends HostTestSupport {
    @Override
    protected void writeConfigs(Path dir) throws IOException {
        // Each key is written as a `key = value` line: the common file switches pipelines and the
        // client file lets a capture with a blank frame fall back to the memory picture.
        writeConfig(dir, "common", "enableDeathScreenshotPrototype = false\nenableLegacyTombstonePipeline = true\n");
        writeConfig(dir, "client", "fallbackToMemorySnapshot = true\n");
    }

    /**
     * Matches on the path only and ignores the namespace, so a log holding capture_death_photo and
     * upload_death_photo gives 1 for "upload_death_photo" and 0 for anything else.
     */
    private static long count(List<ResourceLocation> log, String path) {
        return log.stream().filter(id -> id.getPath().equals(path)).count();
    }

    private DeathPhotoSavedData photos() {
        // Looked up again on each call, so every assertion reads the store as it is after the
        // latest tick.
        return DeathPhotoSavedData.getOrCreate(server);
    }

    @Test
    void deathPlacesATombstoneWhosePhotoTheClientCapturesAndTheServerStores() {
        ServerPlayer player = Game.join("LegacyDeath");
        BlockPos deathPos = player.blockPosition();
        // Facing south: grass on the player's right (west), oak planks on the left (east).
        for (int z = -4; z <= 5; z++) {
            for (int y = 0; y <= 3; y++) {
                for (int x = 2; x <= 3; x++) {
                    // Flag 3 is Minecraft's block-update plus send-to-clients flag, so the client
                    // world sees the walls the capture is taken from.
                    level.setBlock(new BlockPos(-x, y, z), Blocks.GRASS_BLOCK.defaultBlockState(), 3);
                    level.setBlock(new BlockPos(x, y, z), Blocks.OAK_PLANKS.defaultBlockState(), 3);
                }
            }
        }
        Game.kill(player, new DamageSource(new DamageType("fall")));
        // assertInstanceOf returns the object already cast, so a missing tombstone fails here
        // rather than with a NullPointerException below.
        DeathTombstoneBlockEntity tombstone = assertInstanceOf(DeathTombstoneBlockEntity.class, level.getBlockEntity(deathPos));
        UUID photoId = tombstone.getPhotoId();
        assertFalse(tombstone.hasPhoto());
        // Right after the death the only client-bound payload is the capture request; no photo
        // exists yet to send.
        assertEquals(List.of("capture_death_photo"), PayloadLog.toClient().stream().map(ResourceLocation::getPath).toList());

        // Three ticks cover the client handling the capture, the upload coming back and the server
        // storing it.
        Game.tick(3);

        assertEquals(1, count(PayloadLog.toServer(), "upload_death_photo"));
        DeathPhotoRecord record = photos().getPhoto(photoId).orElseThrow();
        assertEquals("LegacyDeath", record.ownerName());
        assertEquals(deathPos, record.deathPos());
        // The uncompressed length equals the pixel count, not a byte count for three colour
        // channels.
        assertEquals(Config.photoWidth * Config.photoHeight, record.uncompressedLength());
        // The stand-in renders no world, so the blank frame gives way to the memory picture.
        assertTrue(record.fallback());
        assertEquals(DeathPhotoCodec.COLOR_RGB888_FORMAT, record.formatVersion());
        int[] pixels = DeathPhotoCodec.decodeToArgb(record.width(), record.height(), record.formatVersion(),
                record.compressedImageData(), false, Config.maxCompressedPhotoBytes).argbPixels();
        // Index of the first pixel in the middle row; with a width of 160 and a height of 90 this
        // is 160 * 45 = 7200, so the samples below are pixels 7220 and 7340, one eighth in from
        // each side.
        int row = record.width() * (record.height() / 2);
        int left = pixels[row + record.width() / 8];
        int right = pixels[row + record.width() * 7 / 8];
        // Shifting by 16 and masking with 255 gives the red channel, and shifting by 8 gives
        // green: planks read redder than green, and grass greener than red.
        assertTrue((left >> 16 & 255) > (left >> 8 & 255), "oak on the left");
        assertTrue((right >> 8 & 255) > (right >> 16 & 255), "grass on the right");
        assertTrue(tombstone.hasPhoto());
        // The block entity is read from the client world this time, to show that the photo state
        // also reached the client.
        DeathTombstoneBlockEntity seen = (DeathTombstoneBlockEntity) Minecraft.getInstance().level.getBlockEntity(deathPos);
        assertTrue(seen.hasPhoto());
    }

    @Test
    void withNoRoomTheMemoryTombstoneItemDropsAndTheOverlaidStoneEngravedPhotoIsStillStored() {
        ServerPlayer player = Game.join("LegacyWalled");
        // The client style fields are static, so the test sets them directly before the death that
        // triggers the capture.
        ClientConfig.photoVisualStyle = "STONE_ENGRAVING";
        ClientConfig.enableStoneEngravingLegacyMode = true;
        ClientConfig.allowManualDeadPlayerOverlay = true;
        ClientConfig.allowManualDeadPlayerRenderFallback = true;
        // betweenClosed includes both corners, so 27 stone blocks enclose the origin from y 0 to 2
        // and leave no place for the tombstone.
        for (BlockPos pos : BlockPos.betweenClosed(new BlockPos(-1, 0, -1), new BlockPos(1, 2, 1))) {
            level.setBlock(pos, Blocks.STONE.defaultBlockState(), 3);
        }
        Game.kill(player, new DamageSource(new DamageType("inWall")));

        // The dropped tombstone is found as the item entity whose item is a BlockItem for
        // DeathTombstoneBlock.
        ItemEntity drop = level.entities().stream().filter(ItemEntity.class::isInstance).map(ItemEntity.class::cast)
                .filter(item -> item.getItem().getItem() instanceof BlockItem block
                        && block.getBlock() instanceof DeathTombstoneBlock)
                .findFirst().orElseThrow();
        // The item's memory component carries the photo id that the later upload fills, which
        // links the stored photo to the dropped item.
        TombstoneMemoryComponent memory = drop.getItem().get(ModDataComponents.TOMBSTONE_MEMORY.get());
        assertEquals("LegacyWalled", memory.ownerName());
        assertFalse(memory.hasPhoto());

        Game.tick(3);
        DeathPhotoRecord record = photos().getPhoto(memory.photoId()).orElseThrow();
        // The stone-engraving style makes the client upload the gray format rather than RGB888.
        assertEquals(DeathPhotoCodec.STONE_GRAY_FORMAT, record.formatVersion());
        // The blank frame is kept, with the dead player drawn over it by hand.
        assertFalse(record.fallback());
        assertEquals(player.blockPosition(), record.deathPos());
    }

    @Test
    void theTombstoneRendererFetchesTheStoredPhotoAndRequestsKeepTheirCooldowns() {
        ServerPlayer player = Game.join("LegacyFetch");
        // The respawn point is five blocks north of the grave, so the respawned player is in view
        // of the tombstone at the origin.
        player.setRespawnPosition(level.dimension(), new BlockPos(0, 0, -5));
        Game.kill(player, new DamageSource(new DamageType("fall")));
        Game.tick(3);
        // The tombstone sits at the origin, where the player died in this test.
        UUID photoId = ((DeathTombstoneBlockEntity) level.getBlockEntity(BlockPos.ZERO)).getPhotoId();
        Game.respawn(player);
        // The texture id is derived from the photo id, so the renderer's draw can be found among
        // the textures the recording buffers saw.
        ResourceLocation texture = ResourceLocation.fromNamespaceAndPath("funny_graveyards", "dynamic/death_photo/" + photoId);

        // The respawned player looks at the tombstone: the first frame asks for its photo, a later
        // one draws it.
        ClientHost.frame(null);
        assertFalse(Minecraft.getInstance().renderBuffers().bufferSource().textures().contains(texture));
        Game.tick(2);
        ClientHost.frame(null);
        assertTrue(Minecraft.getInstance().renderBuffers().bufferSource().textures().contains(texture));
        // The only photo sent so far is the reply to the renderer's own request.
        assertEquals(1, count(PayloadLog.toClient(), "send_death_photo"));

        // One request per player every 20 ticks and the same photo once every 60 ticks; an unknown
        // photo gets a missing notice.
        UUID unknown = UUID.randomUUID();
        PacketDistributor.sendToServer(new RequestDeathPhotoC2SPayload(unknown));
        Game.tick(2);
        // This request comes two ticks after the renderer's, inside the 20-tick player cooldown,
        // so it is dropped without an answer.
        assertEquals(0, count(PayloadLog.toClient(), "death_photo_missing"));
        Game.tick(20);
        PacketDistributor.sendToServer(new RequestDeathPhotoC2SPayload(unknown));
        Game.tick(20);
        // Twenty ticks later the player cooldown has passed, and the unknown id gets its missing
        // notice.
        assertEquals(1, count(PayloadLog.toClient(), "death_photo_missing"));
        PacketDistributor.sendToServer(new RequestDeathPhotoC2SPayload(photoId));
        Game.tick(20);
        // About 2 + 20 + 20 = 42 ticks have passed since the photo was last sent, under 60, so
        // this request is refused.
        assertEquals(1, count(PayloadLog.toClient(), "send_death_photo"));
        PacketDistributor.sendToServer(new RequestDeathPhotoC2SPayload(photoId));
        Game.tick(2);
        // Another 20 ticks bring the total to about 62, past the 60-tick limit for the same photo,
        // so it is sent a second time.
        assertEquals(2, count(PayloadLog.toClient(), "send_death_photo"));
    }

    @Test
    void uploadsAreRefusedForWrongSizeNoPendingRequestCorruptDataAndDuplicates() {
        ServerPlayer player = Game.join("LegacyRefused");
        Game.kill(player, new DamageSource(new DamageType("fall")));
        DeathTombstoneBlockEntity tombstone = (DeathTombstoneBlockEntity) level.getBlockEntity(BlockPos.ZERO);
        UUID photoId = tombstone.getPhotoId();
        int width = Config.photoWidth;
        int height = Config.photoHeight;
        // The payloads are built with the codec under the same byte limit the server checks, so
        // only the part each case changes is wrong.
        byte[] grey = DeathPhotoCodec.encodeColor(new int[]{0xFF808080}, width, height, Config.maxCompressedPhotoBytes).orElseThrow().compressedData();
        byte[] red = DeathPhotoCodec.encodeColor(new int[]{0xFFC02020}, width, height, Config.maxCompressedPhotoBytes).orElseThrow().compressedData();
        byte[] half = DeathPhotoCodec.encodeColor(new int[]{0xFF808080}, width / 2, height, Config.maxCompressedPhotoBytes).orElseThrow().compressedData();
        String rgb = DeathPhotoCodec.COLOR_RGB888_FORMAT;

        // The server runs ahead of the client here, so the client's own capture never answers.
        upload(new UploadDeathPhotoC2SPayload(photoId, width / 2, height, rgb, half, false));
        // Refused because no capture is pending for a random id.
        upload(new UploadDeathPhotoC2SPayload(UUID.randomUUID(), width, height, rgb, grey, false));
        // Cutting off the last four bytes makes the data fail decoding, so the upload is refused.
        upload(new UploadDeathPhotoC2SPayload(photoId, width, height, rgb, Arrays.copyOf(grey, grey.length - 4), false));
        assertEquals(0, photos().count());
        assertFalse(tombstone.hasPhoto());

        // Neither refusal above used up the pending request.
        upload(new UploadDeathPhotoC2SPayload(photoId, width, height, rgb, grey, false));
        assertTrue(tombstone.hasPhoto());
        // A second upload of the same photo changes nothing.
        upload(new UploadDeathPhotoC2SPayload(photoId, width, height, rgb, red, false));
        assertEquals(1, photos().count());
        // The stored bytes are still those of the first accepted upload, not the red ones.
        assertArrayEquals(grey, photos().getPhoto(photoId).orElseThrow().compressedImageData());
    }

    @Test
    void aNewWorldAfterAStopKeepsNoPhotoCooldownsOrPendingPhotosOfTheOldOne() throws IOException {
        ServerPlayer player = Game.join("LegacyOld");
        Game.tick(100);
        PacketDistributor.sendToServer(new RequestDeathPhotoC2SPayload(UUID.randomUUID()));
        Game.tick(1);
        Game.kill(player, new DamageSource(new DamageType("fall")));
        // restartHostIn starts a new world in a separate directory, so nothing is loaded from the
        // old save.
        restartHostIn(gameDir.resolve("new"));
        Game.join("LegacyOld");
        // Sent right after joining the new world; the test expects its missing notice after one
        // tick, so the cooldown from the old world's request must be gone.
        PacketDistributor.sendToServer(new RequestDeathPhotoC2SPayload(UUID.randomUUID()));
        Game.tick(1);
        assertEquals(1, count(PayloadLog.toClient(), "death_photo_missing"));
        // The capture that was pending from the death in the old world does not survive the
        // restart.
        assertEquals(0, PendingDeathPhotoManager.pendingCount());
    }

    private void upload(UploadDeathPhotoC2SPayload payload) {
        // Runs a single server tick without ticking the client, so the upload is handled at once
        // and the client's own capture has no chance to answer.
        PacketDistributor.sendToServer(payload);
        server.tickServer();
    }

    @Test
    void leavingTheServerDropsQueuedCapturesAndPhotoReplies() {
        ServerPlayer player = Game.join("LegacyLeave");
        Game.kill(player, new DamageSource(new DamageType("fall")));
        Game.tick(3);
        UUID photoId = ((DeathTombstoneBlockEntity) level.getBlockEntity(BlockPos.ZERO)).getPhotoId();
        player = Game.respawn(player);

        // The server answers two requests and sends a new capture, then the connection closes
        // before the client's next tick handles them.
        PacketDistributor.sendToServer(new RequestDeathPhotoC2SPayload(UUID.randomUUID()));
        // Twenty-one server-only ticks clear the 20-tick player cooldown while the client, never
        // ticked, keeps the missing notice queued.
        for (int i = 0; i < 21; i++) {
            server.tickServer();
        }
        // This photo was never sent to this client before, so this request is answered with the
        // photo.
        PacketDistributor.sendToServer(new RequestDeathPhotoC2SPayload(photoId));
        server.tickServer();
        // A second death adds a capture request, making three client-queued items: a missing
        // notice, a photo and a capture.
        Game.kill(player, new DamageSource(new DamageType("fall")));
        List<Integer> queued = new ArrayList<>();
        Minecraft minecraft = Minecraft.getInstance();
        // Sums the three client queues at the moment the runnable runs.
        Runnable count = () -> queued.add(ClientPayloadState.CAPTURE_REQUESTS.size() + ClientPayloadState.PHOTO_RESPONSES.size()
                + ClientPayloadState.MISSING_RESPONSES.size());
        // The tasks run in submission order on the next client tick: a count, then the disconnect,
        // then another count.
        minecraft.execute(count);
        minecraft.execute(ClientHost::leave);
        minecraft.execute(count);
        ClientHost.tick();

        // Three items were queued before leaving and none after, so the disconnect empties all
        // three queues.
        assertEquals(List.of(3, 0), queued);
        // The photo reply was dropped before it was handled, so no texture was made for it.
        assertTrue(DeathPhotoTextureCache.getTexture(photoId).isEmpty());
    }
}
