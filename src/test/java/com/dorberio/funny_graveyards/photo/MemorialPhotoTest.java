/*
 * Drives memorial photo items end to end with a player from Game and ClientHost. The B key opens
 * the size screen for the held photo; Done sends a size-change payload, and the server applies it
 * only for a known preset and a photo in the named hand. Using the item on a wall hangs a
 * MemorialPhotoEntity at the preset's size. The tests check that the entity survives save and
 * load, reaches the client, draws the photo it downloads, and drops the item back when broken.
 * Placement rules and the photo falling when its wall is removed are also covered.
 */
package com.dorberio.funny_graveyards.photo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dorberio.funny_graveyards.Config;
import com.dorberio.funny_graveyards.HostTestSupport;
import com.dorberio.funny_graveyards.client.screen.MemorialPhotoSizeScreen;
import com.dorberio.funny_graveyards.network.ChangeMemorialPhotoSizeC2SPayload;
import com.dorberio.funny_graveyards.photo.server.PhotoAssetRecord;
import com.dorberio.funny_graveyards.photo.server.ServerPhotoAssetStorage;
import com.dorberio.funny_graveyards.photo.server.ServerPhotoTransferManager;
import com.dorberio.funny_graveyards.registry.ModDataComponents;
import com.dorberio.funny_graveyards.registry.ModEntities;
import com.dorberio.funny_graveyards.registry.ModItems;
import com.mojang.blaze3d.platform.NativeImage;

import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.network.PacketDistributor;

import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

import standin.Game;
import standin.client.ClientHost;
import standin.client.gl.RecordingBuffers;
import standin.net.PayloadLog;

class MemorialPhotoTest extends HostTestSupport {
    // A photo item as the grave's Extract Photo makes it: the tombstone photo's memorial form.
    private static ItemStack photo(ServerPlayer owner, int width, int height) {
        // The capture size passed to withCapture sets the starting preset: a 1920 x 1080 photo
        // starts as TWO_BY_ONE, while the 100 x 100 photos in the size tests start as ONE_BY_ONE.
        TombstonePhotoComponent tombstone = new TombstonePhotoComponent(UUID.randomUUID(), owner.getUUID(), "Alex", "Alex fell",
                "FALL", "minecraft:overworld", BlockPos.ZERO, 1L, "", 0, 0, 0.5D, 0.5D, false)
                .withCapture("photo.png", width, height, 0.5D, 0.5D);
        ItemStack stack = ModItems.MEMORIAL_PHOTO.toStack();
        // Only the memorial component goes on the stack; the tombstone component is used just to
        // build it.
        stack.set(ModDataComponents.MEMORIAL_PHOTO.get(), tombstone.toMemorialPhoto());
        return stack;
    }

    private static MemorialPhotoComponent data(ItemStack stack) {
        // Returns null for a stack without the component.
        return stack.get(ModDataComponents.MEMORIAL_PHOTO.get());
    }

    private static void press(String label) {
        // Clicks the centre of the first widget whose label text matches; a widget at x 100 with
        // width 20 is clicked at x 110.
        for (AbstractWidget widget : Minecraft.getInstance().screen.children()) {
            if (widget.getMessage().getString().equals(label)) {
                ClientHost.click(widget.getX() + widget.getWidth() / 2.0D, widget.getY() + widget.getHeight() / 2.0D);
                return;
            }
        }
        // A missing button fails the test instead of silently doing nothing.
        throw new AssertionError("no button " + label);
    }

    // Presses B, picks the size with the arrows, then presses the closing button; the server tick handles the payload.
    private static void resize(String close, String... arrows) {
        ClientHost.pressKey(GLFW.GLFW_KEY_B);
        // The key press takes effect only when the client ticks.
        ClientHost.tick();
        assertInstanceOf(MemorialPhotoSizeScreen.class, Minecraft.getInstance().screen);
        // One background, so nothing covers the panel drawn with it.
        assertEquals(1, ClientHost.frame(null).drawn.stream()
                .filter(drawn -> drawn instanceof GuiGraphics.Sprite sprite && sprite.sprite().endsWith("menu_background.png")).count());
        for (String arrow : arrows) {
            press(arrow);
        }
        press(close);
        // Both Done and Cancel close the screen.
        assertNull(Minecraft.getInstance().screen);
        // One tick lets the server handle any payload the closing button sent.
        Game.tick(1);
    }

    private static long sizePayloads() {
        return PayloadLog.toServer().stream().filter(id -> id.getPath().equals("change_memorial_photo_size")).count();
    }

    @Test
    void photoSizeKeyOpensTheScreenForTheHeldPhotoAndDoneResizesIt() {
        ServerPlayer player = Game.join("Alex");
        player.setItemInHand(InteractionHand.OFF_HAND, photo(player, 100, 100));
        Game.tick(1);
        resize("Done", ">");
        // One step right from ONE_BY_ONE gives TWO_BY_ONE.
        assertEquals(PhotoSizePreset.TWO_BY_ONE, data(player.getOffhandItem()).sizePreset());

        // The main hand comes first.
        player.setItemInHand(InteractionHand.MAIN_HAND, photo(player, 100, 100));
        Game.tick(1);
        // Two steps left from ONE_BY_ONE land on TWO_BY_TWO; only the main-hand photo changes.
        resize("Done", "<", "<");
        assertEquals(PhotoSizePreset.TWO_BY_TWO, data(player.getMainHandItem()).sizePreset());
        assertEquals(PhotoSizePreset.TWO_BY_ONE, data(player.getOffhandItem()).sizePreset());
        // One payload for each Done that changed the size.
        assertEquals(2, sizePayloads());
    }

    @Test
    void sizeChangesAreRefusedUnlessTheNamedHandHoldsThatPhotoAndTheSizeIsKnown() {
        ServerPlayer player = Game.join("Alex");
        player.setItemInHand(InteractionHand.MAIN_HAND, photo(player, 100, 100));
        Game.tick(1);
        UUID id = data(player.getMainHandItem()).photoId();
        // Cancel, and Done without a change, send nothing.
        resize("Cancel", ">");
        // Right then left returns to the starting size, so Done has nothing to send.
        resize("Done", ">", "<");
        assertEquals(0, sizePayloads());
        // No screen while another one is open: the queued press is dropped.
        ClientHost.pressKey(GLFW.GLFW_KEY_B);
        Screen other = new Screen(Component.literal("other")) {
        };
        // The other screen is opened after the key press but before the tick that would handle it.
        ClientHost.setScreen(other);
        ClientHost.tick();
        assertTrue(Minecraft.getInstance().screen == other);
        ClientHost.setScreen(null);
        ClientHost.tick();
        // The press was not kept for later: closing the other screen opens no size screen.
        assertNull(Minecraft.getInstance().screen);

        // Refused because 9x9 is not a known preset.
        PacketDistributor.sendToServer(new ChangeMemorialPhotoSizeC2SPayload(id, "9x9", false));
        // Refused because the flag names the hand that does not hold this photo.
        PacketDistributor.sendToServer(new ChangeMemorialPhotoSizeC2SPayload(id, "2x2", true));
        // Refused because no held photo has this id.
        PacketDistributor.sendToServer(new ChangeMemorialPhotoSizeC2SPayload(UUID.randomUUID(), "2x2", false));
        Game.tick(1);
        assertEquals(PhotoSizePreset.ONE_BY_ONE, data(player.getMainHandItem()).sizePreset());
        // The same id, a known size and the correct hand: this request is applied.
        PacketDistributor.sendToServer(new ChangeMemorialPhotoSizeC2SPayload(id, "2x2", false));
        Game.tick(1);
        assertEquals(PhotoSizePreset.TWO_BY_TWO, data(player.getMainHandItem()).sizePreset());
    }

    // A stone wall at z = 3 for x -2..2 and y 0..2; the player at the spawn looks south at it.
    private void buildWall() {
        // betweenClosed includes both corners, so the wall is 5 x 3 = 15 blocks.
        for (BlockPos pos : BlockPos.betweenClosed(new BlockPos(-2, 0, 3), new BlockPos(2, 2, 3))) {
            level.setBlock(pos, Blocks.STONE.defaultBlockState(), 3);
        }
    }

    @Test
    void photoHangsOnAWallAtItsSizeIsSavedSentDrawnAndGivesTheItemBackWhenBroken() throws Exception {
        ServerPlayer player = Game.join("Alex");
        buildWall();
        ItemStack item = photo(player, 1920, 1080);
        MemorialPhotoComponent photo = data(item);
        // A 1920 x 1080 capture starts as the wide preset.
        assertEquals(PhotoSizePreset.TWO_BY_ONE, photo.sizePreset());
        player.setItemInHand(InteractionHand.MAIN_HAND, item);

        // Clicking the wall's north face hangs the photo facing north, toward the player, and uses
        // up the held item.
        assertTrue(Game.useItemOn(player, InteractionHand.MAIN_HAND, new BlockPos(0, 1, 3), Direction.NORTH).consumesAction());
        assertTrue(player.getMainHandItem().isEmpty());
        List<MemorialPhotoEntity> hung = level.getEntitiesOfClass(MemorialPhotoEntity.class, new AABB(-3, 0, 0, 3, 3, 3));
        assertEquals(1, hung.size());
        MemorialPhotoEntity entity = hung.getFirst();
        assertEquals(photo, entity.photo().orElseThrow());

        // Saved and loaded as the world's entity storage does.
        MemorialPhotoEntity loaded = ModEntities.MEMORIAL_PHOTO.get().create(level);
        // saveWithoutId writes the entity without its type id, the way entity storage stores it,
        // and load reads it into a freshly created entity.
        loaded.load(entity.saveWithoutId(new CompoundTag()));
        assertEquals(photo, loaded.photo().orElseThrow());
        assertEquals(entity.position(), loaded.position());
        assertEquals(entity.getBoundingBox(), loaded.getBoundingBox());

        // On the client, from the spawn data; drawn as a 2 x 1 block quad, with the photo once downloaded from the server.
        MemorialPhotoEntity shown = assertInstanceOf(MemorialPhotoEntity.class, Minecraft.getInstance().level.getEntity(entity.getId()));
        assertEquals(photo, shown.photo().orElseThrow());
        // A blank 32 x 18 image is stored as the photo's asset, with its SHA-256, so the client's
        // download has something to fetch.
        NativeImage image = new NativeImage(32, 18, false);
        byte[] png = image.asByteArray();
        ServerPhotoAssetStorage.store(server, new PhotoAssetRecord(photo.photoId(), player.getUUID(), "Alex", 1L, 32, 18, "png",
                "image/png", ServerPhotoTransferManager.sha256(png), 0.5F, 0.5F, 1L, 1), png);
        RecordingBuffers buffers = Minecraft.getInstance().renderBuffers().bufferSource();
        ResourceLocation downloaded = ResourceLocation.fromNamespaceAndPath("funny_graveyards", "dynamic/photo/" + photo.photoId());
        // Up to 100 rounds of a tick, a frame and a 20 ms sleep, about two seconds, for the
        // downloaded texture to show up in a frame.
        for (int i = 0; i < 100 && !buffers.textures().contains(downloaded); i++) {
            Game.tick(1);
            ClientHost.frame(null);
            Thread.sleep(20);
        }
        // The downloaded photo is the only texture drawn.
        assertEquals(List.of(downloaded), buffers.textures());
        List<RecordingBuffers.Vertex> vertices = buffers.vertices(RenderType.entityCutout(downloaded));
        // Four vertices make a single quad.
        assertEquals(4, vertices.size());
        double minX = vertices.stream().mapToDouble(v -> v.x).min().orElseThrow(), maxX = vertices.stream().mapToDouble(v -> v.x).max().orElseThrow();
        double minY = vertices.stream().mapToDouble(v -> v.y).min().orElseThrow(), maxY = vertices.stream().mapToDouble(v -> v.y).max().orElseThrow();
        // A face pointing north runs along x, so a TWO_BY_ONE photo spans 2 blocks in x and 1 in
        // y, with a tolerance of 1.0E-4.
        assertEquals(2.0D, maxX - minX, 1.0E-4);
        assertEquals(1.0D, maxY - minY, 1.0E-4);

        // Broken: the photo item comes back and the photo is gone on both sides.
        entity.hurt(new DamageSource(new DamageType("player")), 1.0F);
        // One hit removes the photo at once, on the server and then on the client.
        assertTrue(entity.isRemoved());
        assertNull(Minecraft.getInstance().level.getEntity(entity.getId()));
        List<ItemEntity> drops = level.getEntitiesOfClass(ItemEntity.class, new AABB(-3, 0, 0, 3, 3, 3));
        assertEquals(1, drops.size());
        // The dropped item carries the same component as the hung photo.
        assertEquals(photo, data(drops.getFirst().getItem()));
    }

    @Test
    void photoHangsOnlyOnAFreeWallFaceWithTheSettingOnAndFallsWhenItsWallGoes() {
        ServerPlayer player = Game.join("Alex");
        buildWall();
        player.setItemInHand(InteractionHand.MAIN_HAND, ModItems.MEMORIAL_PHOTO.toStack());
        // A memorial photo item without the component does nothing.
        assertEquals(InteractionResult.PASS, Game.useItemOn(player, InteractionHand.MAIN_HAND, new BlockPos(0, 1, 3), Direction.NORTH));
        player.setItemInHand(InteractionHand.MAIN_HAND, photo(player, 1920, 1080));
        // The top of a block is not a wall face, so nothing is hung.
        assertEquals(InteractionResult.PASS, Game.useItemOn(player, InteractionHand.MAIN_HAND, new BlockPos(0, -1, 1), Direction.UP));
        // A 2 x 1 photo grows to the right of a viewer facing it: west of a photo facing north.
        level.setBlock(new BlockPos(-1, 1, 2), Blocks.STONE.defaultBlockState(), 3);
        // A block in front of the wall where the west half would hang makes placement fail instead
        // of pass.
        assertEquals(InteractionResult.FAIL, Game.useItemOn(player, InteractionHand.MAIN_HAND, new BlockPos(0, 1, 3), Direction.NORTH));
        level.removeBlock(new BlockPos(-1, 1, 2), false);
        Config.enableWallMemorialPhotos = false;
        assertEquals(InteractionResult.PASS, Game.useItemOn(player, InteractionHand.MAIN_HAND, new BlockPos(0, 1, 3), Direction.NORTH));
        // With the setting off, using the item passes and no entity appears.
        assertTrue(level.entities().stream().noneMatch(MemorialPhotoEntity.class::isInstance));
        Config.enableWallMemorialPhotos = true;
        assertTrue(Game.useItemOn(player, InteractionHand.MAIN_HAND, new BlockPos(0, 1, 3), Direction.NORTH).consumesAction());

        level.removeBlock(new BlockPos(-1, 1, 3), false);
        // The test waits 101 ticks before expecting the photo gone, so the check that the wall is
        // still there need not run every tick.
        Game.tick(101);
        assertTrue(level.entities().stream().noneMatch(MemorialPhotoEntity.class::isInstance));
        // The only item entity nearby is the photo, dropped back when its wall went.
        assertEquals(1, level.getEntitiesOfClass(ItemEntity.class, new AABB(-3, 0, 0, 3, 3, 3)).size());
    }
}
