/*
 * Tests the grave recovery key from death to redeem. Each test drives server players through Game
 * helpers (join, kill, respawn, use, tick) and reads the client through ClientHost frames, so a
 * tick is needed after each use or click before client state is checked. Dying creates a
 * GraveRecord and, when the option is on, a key that carries the grave id, a status and the grave
 * revision it expects. Opening the key refreshes that data, and Recover sends a request that the
 * server refuses when the hand, owner, dimension, revision or grave lock does not match. Config
 * flags set inside a test change these rules for the rest of that test.
 */
package com.dorberio.funny_graveyards.grave;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dorberio.funny_graveyards.Config;
import com.dorberio.funny_graveyards.HostTestSupport;
import com.dorberio.funny_graveyards.client.screen.GraveInventoryScreen;
import com.dorberio.funny_graveyards.client.screen.RecoveryKeyScreen;
import com.dorberio.funny_graveyards.photo.MemorialPhotoComponent;
import com.dorberio.funny_graveyards.photo.MemorialPhotoEntity;
import com.dorberio.funny_graveyards.photo.PhotoSizePreset;
import com.dorberio.funny_graveyards.photo.server.PhotoAssetRecord;
import com.dorberio.funny_graveyards.photo.server.ServerPhotoAssetStorage;
import com.dorberio.funny_graveyards.photo.server.ServerPhotoTransferManager;
import com.dorberio.funny_graveyards.registry.ModDataComponents;
import com.dorberio.funny_graveyards.registry.ModItems;
import com.dorberio.funny_graveyards.tombstone.DeathTombstoneBlockEntity;
import com.mojang.blaze3d.platform.NativeImage;

import java.util.List;
import java.util.UUID;
import java.util.stream.IntStream;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

import org.junit.jupiter.api.Test;

import standin.Game;
import standin.Host;
import standin.client.ClientHost;
import standin.client.gl.RecordingBuffers;

class RecoveryKeyTest extends HostTestSupport {
    /**
     * Moves the player to the block centre (x + 0.5, z + 0.5) at y 0, so dieAt(p, 6, 8) leaves a
     * grave the screen shows as "Position: 6 0 8". Callers must use the returned player, because
     * respawning replaces the old object.
     */
    private static ServerPlayer dieAt(ServerPlayer player, int x, int z) {
        player.moveTo(x + 0.5D, 0.0D, z + 0.5D, 0.0F, 0.0F);
        Game.kill(player, new DamageSource(new DamageType("fall")));
        return Game.respawn(player);
    }

    private GraveRecord grave(ServerPlayer player) {
        // Reads the owner's newest grave from saved data and throws if there is none, so call it
        // only after a death.
        return GraveSavedData.getOrCreate(server).latestForOwner(player.getUUID()).orElseThrow();
    }

    private static GraveKeyComponent key(ItemStack stack) {
        return stack.get(ModDataComponents.GRAVE_KEY.get());
    }

    private static List<ItemStack> stacks(ServerPlayer player, Item item) {
        // Scans only slots 0 to 35, so armour and off hand are never counted, and returns the
        // matches in slot order.
        return IntStream.range(0, 36).mapToObj(player.getInventory()::getItem).filter(stack -> stack.is(item)).toList();
    }

    /**
     * Requires the key in the main hand. The single tick lets the client open the screen before it
     * is checked, and the assertion fails on any other screen.
     */
    private static RecoveryKeyScreen open(ServerPlayer player) {
        Game.useItem(player, InteractionHand.MAIN_HAND);
        Game.tick(1);
        return assertInstanceOf(RecoveryKeyScreen.class, Minecraft.getInstance().screen);
    }

    private static AbstractWidget recoverButton(RecoveryKeyScreen screen) {
        // Matches the label exactly and throws if no such widget exists, for example after the
        // screen has closed.
        return screen.children().stream().filter(w -> w.getMessage().getString().equals("Recover")).findFirst().orElseThrow();
    }

    // Clicks Recover and returns the screen's text once the server's answer is in.
    private static List<String> recover(RecoveryKeyScreen screen) {
        AbstractWidget button = recoverButton(screen);
        // Clicks 5 pixels inside the button's top-left corner, and the assertion fails if no
        // widget handled the click.
        assertTrue(ClientHost.click(button.getX() + 5, button.getY() + 5));
        Game.tick(1);
        return ClientHost.frame(null).strings();
    }

    @Test
    void respawnGivesAKeyForTheLatestGraveAndNoneWithTheOptionOff() {
        // With an empty inventory at death, the key is the only item, so it lands in slot 0.
        ServerPlayer player = dieAt(Game.join("Alex"), 6, 8);
        GraveRecord record = grave(player);
        GraveKeyComponent key = key(player.getInventory().getItem(0));
        assertEquals(record.graveId(), key.graveId());
        assertEquals(GraveKeyStatus.ACTIVE, key.status());
        assertEquals(record.revision(), key.expectedRevision());
        assertTrue(record.keyIssued());

        // Turned off before the second death: the inventory is then empty, which also shows the
        // first key did not stay with the player. The new latest grave records that no key was
        // issued.
        Config.giveRecoveryKeyOnRespawn = false;
        player = dieAt(player, -6, 8);
        assertTrue(player.getInventory().isEmpty());
        assertFalse(grave(player).keyIssued());
    }

    @Test
    void recoverPutsEverythingBackAndTheScreenShowsIt() {
        ServerPlayer player = Game.join("Alex");
        player.getInventory().setItem(3, new ItemStack(Items.DIAMOND, 5));
        player.getInventory().setItem(20, new ItemStack(Items.APPLE, 3));
        player.setItemSlot(EquipmentSlot.HEAD, new ItemStack(Items.DIAMOND_HELMET));
        player.giveExperiencePoints(100);
        player = dieAt(player, 6, 8);
        GraveRecord record = grave(player);
        var photo = record.photo();
        player.getInventory().setItem(3, new ItemStack(Items.DIRT));

        RecoveryKeyScreen screen = open(player);
        // The screen lists the owner, the grave position and the key status before any request is
        // made.
        assertTrue(ClientHost.frame(null).strings().containsAll(List.of("Grave of Alex", "Position: 6 0 8", "Active")));
        List<String> text = recover(screen);

        assertTrue(text.containsAll(List.of("Recovered: claimed", "Claimed")), text.toString());
        assertFalse(recoverButton(screen).active);
        var inventory = player.getInventory();
        assertTrue(inventory.getItem(20).is(Items.APPLE) && inventory.getItem(3).is(Items.DIRT));
        assertEquals(5, stacks(player, Items.DIAMOND).stream().mapToInt(ItemStack::getCount).sum());
        assertTrue(player.getItemBySlot(EquipmentSlot.HEAD).is(Items.DIAMOND_HELMET));
        // All 100 experience points come back, not just part of them.
        assertEquals(100, player.totalExperience);
        // Recovery also gives back a tombstone item that carries the same photo as the grave
        // record.
        assertEquals(photo, stacks(player, ModItems.DEATH_TOMBSTONE.get()).getFirst().get(ModDataComponents.TOMBSTONE_PHOTO.get()));
        assertTrue(stacks(player, ModItems.GRAVE_RECOVERY_KEY.get()).isEmpty());
        assertEquals(GraveStatus.CLAIMED, record.status());
        // A redeemed grave keeps no item entries, and with default options its block is removed.
        assertTrue(record.itemEntries().isEmpty() && record.keyRedeemed());
        assertTrue(level.getBlockState(record.gravePosition()).isAir());
    }

    private MemorialPhotoEntity hungPhoto() {
        // The box spans x -3 to 3, y 0 to 3 and z 0 to 3, which covers the wall at z = 3. Exactly
        // one photo is required, so a photo duplicated by the restart fails the test.
        List<MemorialPhotoEntity> hung = level.getEntitiesOfClass(MemorialPhotoEntity.class, new AABB(-3, 0, 0, 3, 3, 3));
        assertEquals(1, hung.size());
        return hung.getFirst();
    }

    @Test
    void aGraveAndAHungPhotoComeBackWhenTheServerStartsAgain() throws Exception {
        ServerPlayer player = Game.join("Alex");
        player.getInventory().setItem(3, new ItemStack(Items.DIAMOND, 5));
        player = dieAt(player, 4, 0);
        GraveRecord record = grave(player);
        UUID photoId = record.photoId();
        // Attaches the grave's photo id to the grave with a 32 x 18 size and a centred 0.5 focus.
        GraveManager.acceptPhoto(player, record.graveId(), photoId, photoId + ".png", 32, 18, 0.5D, 0.5D);
        // A blank 32 x 18 image encoded as PNG. Its SHA-256 goes into the asset record so the
        // stored bytes and the record agree.
        byte[] png = new NativeImage(32, 18, false).asByteArray();
        ServerPhotoAssetStorage.store(server, new PhotoAssetRecord(photoId, player.getUUID(), "Alex", 1L, 32, 18, "png",
                "image/png", ServerPhotoTransferManager.sha256(png), 0.5F, 0.5F, 1L, 1), png);
        // The block entity, block state and key are captured before the restart so they can be
        // compared after it.
        DeathTombstoneBlockEntity tombstone = (DeathTombstoneBlockEntity) level.getBlockEntity(record.gravePosition());
        BlockState state = level.getBlockState(record.gravePosition());
        ItemStack key = player.getMainHandItem();
        // A 2 x 1 memorial photo hung on a stone wall at z = 3.
        for (BlockPos pos : BlockPos.betweenClosed(new BlockPos(-2, 0, 3), new BlockPos(2, 2, 3))) {
            level.setBlock(pos, Blocks.STONE.defaultBlockState(), 3);
        }
        ItemStack photo = ModItems.MEMORIAL_PHOTO.toStack();
        photo.set(ModDataComponents.MEMORIAL_PHOTO.get(), new MemorialPhotoComponent(UUID.randomUUID(), player.getUUID(), "Alex",
                "Alex fell", 1L, PhotoSizePreset.TWO_BY_ONE, 1920, 1080, 0.5D, 0.5D));
        player.setItemInHand(InteractionHand.MAIN_HAND, photo);
        // Hangs the photo on the north face of wall block (0, 1, 3), which is inside the box that
        // hungPhoto searches.
        Game.useItemOn(player, InteractionHand.MAIN_HAND, new BlockPos(0, 1, 3), Direction.NORTH);
        MemorialPhotoEntity hung = hungPhoto();

        restartHostIn(gameDir);
        player = Game.join("Alex");
        // The stand-in keeps no player data: the key is handed back.
        player.setItemInHand(InteractionHand.MAIN_HAND, key);

        assertEquals(state, level.getBlockState(record.gravePosition()));
        DeathTombstoneBlockEntity loaded = (DeathTombstoneBlockEntity) level.getBlockEntity(record.gravePosition());
        assertEquals(List.of(record.graveId(), tombstone.photo(), "Alex", tombstone.getDeathMessage()),
                List.of(loaded.getGraveId(), loaded.photo(), loaded.getOwnerName(), loaded.getDeathMessage()));
        MemorialPhotoEntity back = hungPhoto();
        assertEquals(List.of(hung.photo(), hung.position(), hung.getBoundingBox()), List.of(back.photo(), back.position(), back.getBoundingBox()));
        // The client's copy of the entity must have the same bounding box as the server's copy
        // after the restart.
        assertEquals(hung.getBoundingBox(), Minecraft.getInstance().level.getEntity(back.getId()).getBoundingBox());

        // Using the grave block from above opens its inventory. Slot 0 must still hold the 5
        // diamonds saved before the restart.
        Game.useItemOn(player, InteractionHand.MAIN_HAND, record.gravePosition(), Direction.UP);
        Game.tick(1);
        ItemStack shown = assertInstanceOf(GraveInventoryScreen.class, Minecraft.getInstance().screen).getMenu().getSlot(0).getItem();
        assertTrue(shown.is(Items.DIAMOND) && shown.getCount() == 5);
        player.closeContainer();

        // Alex looks east at the tombstone: the client draws its photo, downloaded from the server.
        Minecraft.getInstance().player.setYRot(-90.0F);
        RecordingBuffers buffers = Minecraft.getInstance().renderBuffers().bufferSource();
        ResourceLocation texture = ResourceLocation.fromNamespaceAndPath("funny_graveyards", "dynamic/photo/" + photoId);
        // The photo download is asynchronous, so this polls up to 100 times, each time ticking,
        // drawing a frame and sleeping 20 ms (about 2 seconds at most). It stops as soon as the
        // photo texture appears among the recorded buffers.
        for (int i = 0; i < 100 && !buffers.textures().contains(texture); i++) {
            Game.tick(1);
            ClientHost.frame(null);
            Thread.sleep(20);
        }
        assertTrue(buffers.textures().contains(texture));

        // The key issued before the restart still redeems the reloaded grave and removes its
        // block.
        assertTrue(recover(open(player)).contains("Recovered: claimed"));
        assertEquals(5, stacks(player, Items.DIAMOND).stream().mapToInt(ItemStack::getCount).sum());
        assertTrue(level.getBlockState(record.gravePosition()).isAir());
    }

    @Test
    void usingTheKeyRefreshesItFromTheGraveFirst() {
        ServerPlayer player = dieAt(Game.join("Alex"), 6, 8);
        // Breaking the tombstone claims the grave while the key in hand still holds its old
        // status.
        Game.breakBlock(player, grave(player).gravePosition());

        RecoveryKeyScreen screen = open(player);
        // Opening the key updates its component from the grave before the screen is drawn, so the
        // status is CLAIMED and Recover is disabled.
        assertEquals(GraveKeyStatus.CLAIMED, key(player.getMainHandItem()).status());
        assertTrue(ClientHost.frame(null).strings().contains("Claimed"));
        assertFalse(recoverButton(screen).active);
    }

    @Test
    void aTombstoneInAnUnloadedChunkGoesWhenTheChunkLoadsUnlessTheOptionKeepsIt() {
        // Block x -6 lies in chunk x -1 (-6 >> 4) and z 8 in chunk z 0, so chunk (-1, 0) holds the
        // tombstone.
        ServerPlayer player = dieAt(Game.join("Alex"), -6, 8);
        GraveRecord record = grave(player);
        RecoveryKeyScreen screen = open(player);
        Game.unloadChunk(level, -1, 0);
        recover(screen);
        assertEquals(GraveStatus.CLAIMED, record.status());
        // The grave is claimed while its chunk is unloaded, but the tombstone block stays until
        // the chunk loads again.
        assertInstanceOf(DeathTombstoneBlockEntity.class, level.getBlockEntity(record.gravePosition()));
        Game.loadChunk(level, -1, 0);
        assertTrue(level.getBlockState(record.gravePosition()).isAir());

        // With this option off, the tombstone survives the chunk reload even though the grave is
        // claimed.
        Config.removeGraveAfterKeyUse = false;
        player = dieAt(player, -6, 8);
        record = grave(player);
        // The client saw no death before the respawn, so this grave's photo fails first.
        Game.tick(5);
        screen = open(player);
        Game.unloadChunk(level, -1, 0);
        recover(screen);
        Game.loadChunk(level, -1, 0);
        assertEquals(GraveStatus.CLAIMED, record.status());
        assertInstanceOf(DeathTombstoneBlockEntity.class, level.getBlockEntity(record.gravePosition()));
    }

    @Test
    void refusesAKeyThatIsNotTheOneInTheNamedHand() {
        ServerPlayer alex = Game.join("Alex");
        ServerPlayer steve = dieAt(Game.join("Steve"), -6, 8);
        alex = dieAt(alex, 6, 8);
        GraveRecord record = grave(alex);

        RecoveryKeyScreen screen = open(alex);
        // The key moves to the off hand after the screen has opened. The request still names the
        // main hand, which is now empty, so it is refused and the button is disabled.
        alex.setItemInHand(InteractionHand.OFF_HAND, alex.getMainHandItem());
        alex.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        assertTrue(recover(screen).contains("Refused: key item does not match request"));
        assertFalse(recoverButton(screen).active);

        // Puts Alex's key back and reopens the screen, then puts Steve's key in the named hand
        // before Recover. The key item no longer matches, and neither grave changes.
        alex.setItemInHand(InteractionHand.MAIN_HAND, alex.getOffhandItem());
        alex.setItemInHand(InteractionHand.OFF_HAND, ItemStack.EMPTY);
        screen = open(alex);
        alex.setItemInHand(InteractionHand.MAIN_HAND, steve.getInventory().getItem(0));
        assertTrue(recover(screen).contains("Refused: key item does not match request"));
        assertEquals(GraveStatus.ACTIVE, record.status());
        assertEquals(GraveStatus.ACTIVE, grave(steve).status());
    }

    @Test
    void refusesStolenKeysUnlessAllowedAndKeysFromAnotherDimensionUnlessAllowed() {
        ServerPlayer alex = Game.join("Alex");
        ServerPlayer steve = dieAt(Game.join("Steve"), -6, 8);
        // A copy of Steve's key opened by Alex is marked INVALID with the default options.
        alex.setItemInHand(InteractionHand.MAIN_HAND, steve.getInventory().getItem(0).copy());
        open(alex);
        assertEquals(GraveKeyStatus.INVALID, key(alex.getMainHandItem()).status());
        assertTrue(ClientHost.frame(null).strings().contains("Invalid"));

        Config.stolenRecoveryKeysWork = true;
        Config.recoveryKeyConsumedOnUse = false;
        Config.keepSpentRecoveryKey = true;
        // Respawning at the Nether spawn puts Alex in a different dimension from Steve's grave.
        alex.setRespawnPosition(Level.NETHER, BlockPos.ZERO);
        alex = Game.respawn(alex);
        alex.setItemInHand(InteractionHand.MAIN_HAND, steve.getInventory().getItem(0).copy());
        RecoveryKeyScreen screen = open(alex);
        // Turned off after the screen opened, so opening succeeded but the server refuses the
        // request and the key turns Invalid.
        Config.recoveryKeyWorksAcrossDimensions = false;
        List<String> text = recover(screen);
        assertTrue(text.containsAll(List.of("Refused: grave state changed; reopen the key", "Invalid")), text.toString());
        assertEquals(GraveStatus.ACTIVE, grave(steve).status());

        Config.recoveryKeyWorksAcrossDimensions = true;
        // With cross-dimension use allowed again, the reopened key claims Steve's grave and is
        // kept with status CLAIMED.
        assertTrue(recover(open(alex)).contains("Recovered: claimed"));
        assertEquals(GraveStatus.CLAIMED, grave(steve).status());
        assertEquals(GraveKeyStatus.CLAIMED, key(alex.getMainHandItem()).status());
    }

    @Test
    void refusesAStaleRevisionOrABusyGraveUntilTriedAgain() {
        ServerPlayer alex = Game.join("Alex");
        alex.getInventory().setItem(5, new ItemStack(Items.APPLE, 3));
        alex.getInventory().setItem(6, new ItemStack(Items.DIAMOND, 2));
        alex = dieAt(alex, 6, 8);
        ServerPlayer steve = Game.join("Steve");
        GraveRecord record = grave(alex);

        RecoveryKeyScreen screen = open(alex);
        // Steve opens Alex's grave and shift-clicks slot 0, taking one of the two stacks. This
        // changes the grave, so the revision Alex's open screen expects is now stale.
        Game.useItemOn(steve, InteractionHand.MAIN_HAND, record.gravePosition(), Direction.UP);
        steve.containerMenu.clicked(0, 0, ClickType.QUICK_MOVE, steve);
        assertEquals(1, record.itemEntries().size());
        List<String> text = recover(screen);
        assertTrue(text.containsAll(List.of("Refused: grave state changed; reopen the key", "Active")), text.toString());
        steve.closeContainer();

        // Reopening the key picks up the current revision.
        screen = open(alex);
        // While the grave's lock is held, Recover reports busy and the button stays enabled. Once
        // the try block releases the lock, the same screen succeeds.
        try (GraveTransactionLocks.Lock lock = GraveTransactionLocks.tryAcquire(record.graveId())) {
            assertTrue(recover(screen).contains("Refused: grave is busy"));
            assertTrue(recoverButton(screen).active);
        }
        assertTrue(recover(screen).contains("Recovered: claimed"));
        assertEquals(GraveStatus.CLAIMED, record.status());
    }
}
