/*
 * Exercises the tombstone block in a live world: placing it from stacks that carry a death memory
 * or a photo, the four-block large form, breaking and sneak-collecting graves with owner checks,
 * attaching memorial photos, a tombstone from the legacy death pipeline, and copying a photo path
 * to the client clipboard. Helpers place a stack by clicking the top of the block below, find a
 * tombstone's GraveRecord through its grave id, and build a grave by killing a player who holds
 * diamonds, apples and experience. Several tests flip Config fields midway, and what follows
 * depends on that order.
 */
package com.dorberio.funny_graveyards.tombstone;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dorberio.funny_graveyards.Config;
import com.dorberio.funny_graveyards.HostTestSupport;
import com.dorberio.funny_graveyards.grave.GraveInventoryMenu;
import com.dorberio.funny_graveyards.grave.GraveRecord;
import com.dorberio.funny_graveyards.grave.GraveSavedData;
import com.dorberio.funny_graveyards.grave.GraveStatus;
import com.dorberio.funny_graveyards.network.CopyPhotoPathS2CPayload;
import com.dorberio.funny_graveyards.photo.MemorialPhotoComponent;
import com.dorberio.funny_graveyards.photo.PhotoSizePreset;
import com.dorberio.funny_graveyards.photo.TombstonePhotoComponent;
import com.dorberio.funny_graveyards.registry.ModDataComponents;
import com.dorberio.funny_graveyards.registry.ModItems;

import java.util.List;
import java.util.UUID;
import java.util.stream.StreamSupport;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.ExperienceOrb;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

import org.junit.jupiter.api.Test;

import standin.Game;
import standin.net.PayloadLog;

class TombstoneInteractionTest extends HostTestSupport {
    @Test
    void placingFacesThePlayerMakesAMemorialRecordAndCarriesTheMemoryOrPhoto() {
        ServerPlayer alex = Game.join("Alex");
        // Yaw 90 looks toward negative X (west); the tombstone is then expected to face EAST, back
        // toward the player.
        alex.setYRot(90.0F);
        UUID bob = UUID.randomUUID();
        // The memory names Bob, not the placing player, so owner name, death message and record
        // owner must all come from the stack.
        ItemStack memoryStack = DeathTombstoneBlock.stackFromMemory(new TombstoneMemoryComponent(UUID.randomUUID(), bob, "Bob",
                "Bob drowned", "DROWNING", "minecraft:overworld", BlockPos.ZERO, 1L, false));
        // place clicks the top of (3, -1, 3), so the block lands at (3, 0, 3).
        BlockPos pos = place(alex, memoryStack, new BlockPos(3, 0, 3));
        BlockState state = level.getBlockState(pos);
        assertEquals(Direction.EAST, state.getValue(DeathTombstoneBlock.FACING));
        assertFalse(state.getValue(DeathTombstoneBlock.WATERLOGGED));
        // Placing uses up the stack of one.
        assertTrue(alex.getMainHandItem().isEmpty());
        DeathTombstoneBlockEntity tombstone = tombstoneAt(pos);
        assertEquals("Bob", tombstone.getOwnerName());
        assertEquals("Bob drowned", tombstone.memory().orElseThrow().deathMessage());
        // Placing from a memory made a GraveRecord that is reachable through the block entity's
        // grave id.
        GraveRecord record = record(tombstone);
        assertEquals(bob, record.ownerUuid());
        assertEquals("Bob drowned", record.deathMessage());

        // A water source at the target spot, so the tombstone placed into it is waterlogged; flag
        // 3 updates neighbours and clients.
        level.setBlock(new BlockPos(5, 0, 3), Blocks.WATER.defaultBlockState(), 3);
        TombstonePhotoComponent photo = photo(UUID.randomUUID());
        BlockPos wet = place(alex, DeathTombstoneBlock.stackFromPhoto(photo), new BlockPos(5, 0, 3));
        assertTrue(level.getBlockState(wet).getValue(DeathTombstoneBlock.WATERLOGGED));
        // The photo component reaches both the block entity and its record unchanged.
        assertEquals(photo, tombstoneAt(wet).photo().orElseThrow());
        assertEquals(photo, record(tombstoneAt(wet)).photo());
    }

    @Test
    void theItemNamesItsPhotoInItsTooltipOnlyWhenConfigured() {
        UUID photoId = UUID.randomUUID();
        ItemStack stack = DeathTombstoneBlock.stackFromPhoto(photo(photoId));
        // With the default config, the tooltip does not hold the photo id.
        assertFalse(tooltip(stack).contains(photoId.toString()));
        Config.showPhotoIdInTooltip = true;
        assertTrue(tooltip(stack).contains("Photo " + photoId));
    }

    /**
     * Passes no player; List.toString joins all lines into one string, so contains searches every
     * line at once.
     */
    private static String tooltip(ItemStack stack) {
        return stack.getTooltipLines(Item.TooltipContext.EMPTY, null, TooltipFlag.NORMAL).stream().map(Component::getString).toList().toString();
    }

    @Test
    void largeTombstoneTakesFourPartsIsRefusedWhenOneIsBlockedAndBreaksWhole() {
        // Large form on and the single-block form off; the four-part layout checked below needs
        // both.
        Config.useLargeTombstone = true;
        Config.legacySingleBlockTombstone = false;
        ServerPlayer alex = Game.join("Alex");
        BlockPos master = place(alex, ModItems.DEATH_TOMBSTONE.toStack(), new BlockPos(4, 0, 4));
        // Parts in TombstonePart declaration order: master (4,0,4), west of it (3,0,4), above it
        // (4,1,4), and above-west (3,1,4).
        List<BlockPos> parts = List.of(master, master.offset(-1, 0, 0), master.above(), master.offset(-1, 1, 0));
        for (int i = 0; i < parts.size(); i++) {
            assertEquals(TombstonePart.values()[i], level.getBlockState(parts.get(i)).getValue(DeathTombstoneBlock.PART));
        }

        // (3,1,7) is where the above-west part of a tombstone at (4,0,7) would go, so that
        // placement must be refused.
        level.setBlock(new BlockPos(3, 1, 7), Blocks.STONE.defaultBlockState(), 3);
        ItemStack refused = ModItems.DEATH_TOMBSTONE.toStack();
        place(alex, refused, new BlockPos(4, 0, 7));
        // Nothing is placed, not even the master part, and the stack of one stays in hand.
        assertTrue(level.getBlockState(new BlockPos(4, 0, 7)).isAir());
        assertEquals(1, alex.getMainHandItem().getCount());

        // Breaking one part, here the above-west one, removes all four and drops a single
        // tombstone item.
        assertTrue(Game.breakBlock(alex, parts.get(3)));
        parts.forEach(part -> assertTrue(level.getBlockState(part).isAir()));
        assertEquals(List.of(ModItems.DEATH_TOMBSTONE.get()), level.entities().stream()
                .filter(ItemEntity.class::isInstance).map(entity -> ((ItemEntity) entity).getItem().getItem()).toList());
    }

    @Test
    void breakingAGraveReleasesItsContentsWhereItStoodUnlessAStrangerTries() {
        ServerPlayer alex = Game.join("Alex");
        // graveOf kills Alex while he holds 5 diamonds, 3 apples and 50 experience.
        GraveRecord record = graveOf(alex);
        BlockPos grave = record.gravePosition();
        int experience = record.storedExperiencePoints();
        // Game.respawn returns the player object to use from here on.
        alex = Game.respawn(alex);
        ServerPlayer steve = Game.join("Steve");
        // Set false so that Steve, who does not own the grave, is refused below.
        Config.gravesArePublicWhileAccessSystemDisabled = false;

        // A refused break returns false, leaves the tombstone in place and tells Steve why.
        assertFalse(Game.breakBlock(steve, grave));
        assertInstanceOf(DeathTombstoneBlock.class, level.getBlockState(grave).getBlock());
        assertEquals("This grave is not yours to open", last(steve.receivedMessages));

        assertTrue(Game.breakBlock(alex, grave));
        assertTrue(level.getBlockState(grave).isAir());
        assertEquals(GraveStatus.REMOVED, record.status());
        // Exactly three item entities: one stack per item, in the order diamonds, apples, then the
        // tombstone item itself.
        List<ItemEntity> drops = level.entities().stream().filter(ItemEntity.class::isInstance).map(ItemEntity.class::cast).toList();
        assertEquals(List.of(Items.DIAMOND, Items.APPLE, ModItems.DEATH_TOMBSTONE.get()),
                drops.stream().map(drop -> drop.getItem().getItem()).toList());
        // Every drop sits at the grave's own position.
        drops.forEach(drop -> assertEquals(grave, drop.blockPosition()));
        // The orbs together hold what the grave stored, however the amount is split between them.
        assertEquals(experience, orbTotal());
    }

    @Test
    void memorialPhotoAttachesOnceAndIsUsedUpAsConfigured() {
        ServerPlayer alex = Game.join("Alex");
        BlockPos pos = place(alex, ModItems.DEATH_TOMBSTONE.toStack(), new BlockPos(3, 0, 3));
        UUID photoId = UUID.randomUUID();
        // A fresh stack of one memorial photo carrying this id.
        ItemStack photoItem = memorialPhoto(photoId);
        alex.setItemInHand(InteractionHand.MAIN_HAND, photoItem);
        Game.useItemOn(alex, InteractionHand.MAIN_HAND, pos, Direction.NORTH);
        DeathTombstoneBlockEntity tombstone = tombstoneAt(pos);
        assertTrue(tombstone.hasPhoto());
        assertEquals(photoId + ".png", tombstone.photo().orElseThrow().pngFileName());
        assertEquals(photoId, record(tombstone).photo().photoId());
        // Attaching shrinks the held stack itself to empty.
        assertTrue(photoItem.isEmpty());
        assertEquals("Photo attached to the tombstone", last(alex.receivedMessages));
        // The used-up photo left in the hand is an empty hand: the grave opens.
        Game.useItemOn(alex, InteractionHand.MAIN_HAND, pos, Direction.NORTH);
        // An open GraveInventoryMenu shows the empty hand was taken as opening the grave.
        assertInstanceOf(GraveInventoryMenu.class, alex.containerMenu);

        ItemStack second = memorialPhoto(UUID.randomUUID());
        alex.setItemInHand(InteractionHand.MAIN_HAND, second);
        Game.useItemOn(alex, InteractionHand.MAIN_HAND, pos, Direction.NORTH);
        assertEquals("This tombstone already has a photo", last(alex.receivedMessages));
        // The refused photo is not consumed.
        assertEquals(1, second.getCount());
        assertEquals(photoId, tombstone.getPhotoId());

        // With consumption off, the same photo refused above attaches to a new tombstone and the
        // stack keeps its count.
        Config.consumePhotoWhenAttachedToTombstone = false;
        BlockPos other = place(alex, ModItems.DEATH_TOMBSTONE.toStack(), new BlockPos(5, 0, 3));
        alex.setItemInHand(InteractionHand.MAIN_HAND, second);
        Game.useItemOn(alex, InteractionHand.MAIN_HAND, other, Direction.NORTH);
        assertTrue(tombstoneAt(other).hasPhoto());
        assertEquals(1, second.getCount());
    }

    @Test
    void sneakingWithAnEmptyHandCollectsTheGraveAndRefusesAStranger() {
        ServerPlayer alex = Game.join("Alex");
        GraveRecord record = graveOf(alex);
        BlockPos grave = record.gravePosition();
        int experience = record.storedExperiencePoints();
        alex = Game.respawn(alex);
        ServerPlayer steve = Game.join("Steve");
        Config.gravesArePublicWhileAccessSystemDisabled = false;
        // A sneaking use is the collect gesture; Steve is refused and the record stays ACTIVE.
        steve.setShiftKeyDown(true);
        Game.useItemOn(steve, InteractionHand.MAIN_HAND, grave, Direction.NORTH);
        assertEquals("This grave is not yours to open", last(steve.receivedMessages));
        assertEquals(GraveStatus.ACTIVE, record.status());

        // Slots 0 to 35 are the main inventory; all but slot 0 get full stone stacks, leaving
        // exactly one free slot.
        for (int slot = 0; slot < 36; slot++) {
            alex.getInventory().setItem(slot, slot == 0 ? ItemStack.EMPTY : new ItemStack(Items.STONE, 64));
        }
        alex.setShiftKeyDown(true);
        // Collecting removes the block and marks the record REMOVED; the diamonds take slot 0,
        // while the apples and the tombstone item find no room and drop as entities.
        Game.useItemOn(alex, InteractionHand.MAIN_HAND, grave, Direction.NORTH);
        assertTrue(level.getBlockState(grave).isAir());
        assertEquals(GraveStatus.REMOVED, record.status());
        assertEquals(Items.DIAMOND, alex.getInventory().getItem(0).getItem());
        assertEquals(List.of(Items.APPLE, ModItems.DEATH_TOMBSTONE.get()), level.entities().stream()
                .filter(ItemEntity.class::isInstance).map(entity -> ((ItemEntity) entity).getItem().getItem()).toList());
        // Experience comes back as orbs that total what the grave stored.
        assertEquals(experience, orbTotal());
        assertEquals("Tombstone collected", last(alex.receivedMessages));
    }

    @Test
    void aTombstoneWithoutAGraveShowsItsOwnerAndKeepsItsPhotoWhenCollected() {
        // Screenshot prototype and photo capture off, legacy pipeline on: the death leaves a
        // tombstone with no grave.
        Config.enableDeathScreenshotPrototype = false;
        Config.enableLegacyTombstonePipeline = true;
        Config.enableDeathPhotoCapture = false;
        ServerPlayer alex = Game.join("Alex");
        Game.kill(alex, new DamageSource(new DamageType("fall")));
        alex = Game.respawn(alex);
        // Searches the 5×3×5 box around the origin; betweenClosed reuses one mutable position, so
        // the match is copied with immutable().
        BlockPos pos = StreamSupport.stream(BlockPos.betweenClosed(new BlockPos(-2, 0, -2), new BlockPos(2, 2, 2)).spliterator(), false)
                .filter(at -> level.getBlockEntity(at) instanceof DeathTombstoneBlockEntity).findFirst().orElseThrow().immutable();
        DeathTombstoneBlockEntity tombstone = tombstoneAt(pos);
        // A null grave id means no GraveRecord backs this tombstone, yet a death message is still
        // set.
        assertNull(tombstone.getGraveId());
        assertFalse(tombstone.getDeathMessage().isBlank());

        // A plain use only shows the owner and death message.
        Game.useItemOn(alex, InteractionHand.MAIN_HAND, pos, Direction.NORTH);
        assertEquals("Here lies Alex: " + tombstone.getDeathMessage(), last(alex.receivedMessages));

        alex.setShiftKeyDown(true);
        Game.useItemOn(alex, InteractionHand.MAIN_HAND, pos, Direction.NORTH);
        assertTrue(level.getBlockState(pos).isAir());
        // Collecting puts a tombstone item in slot 0 whose TOMBSTONE_PHOTO component keeps the
        // block's photo id.
        assertEquals(tombstone.getPhotoId(), alex.getInventory().getItem(0).get(ModDataComponents.TOMBSTONE_PHOTO.get()).photoId());
    }

    @Test
    void usingAPhotographedTombstoneWithAnEmptyHandCopiesThePhotoPath() {
        ServerPlayer alex = Game.join("Alex");
        BlockPos pos = place(alex, ModItems.DEATH_TOMBSTONE.toStack(), new BlockPos(3, 0, 3));
        UUID photoId = UUID.randomUUID();
        alex.setItemInHand(InteractionHand.MAIN_HAND, memorialPhoto(photoId));
        // Attaches the photo and uses up the held stack, leaving an empty hand.
        Game.useItemOn(alex, InteractionHand.MAIN_HAND, pos, Direction.NORTH);
        // Option off, then on with an item held: nothing is sent.
        Game.useItemOn(alex, InteractionHand.MAIN_HAND, pos, Direction.NORTH);
        Config.copyPngPathOnTombstoneInteraction = true;
        alex.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.STONE));
        Game.useItemOn(alex, InteractionHand.MAIN_HAND, pos, Direction.NORTH);
        assertFalse(PayloadLog.toClient().contains(CopyPhotoPathS2CPayload.TYPE.id()));

        // An empty hand with the option on is the case that sends the payload.
        alex.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        Game.useItemOn(alex, InteractionHand.MAIN_HAND, pos, Direction.NORTH);
        assertTrue(PayloadLog.toClient().contains(CopyPhotoPathS2CPayload.TYPE.id()));
        // One tick lets the client handle the payload before its clipboard and action bar are
        // read.
        Game.tick(1);
        Minecraft minecraft = Minecraft.getInstance();
        // The path is absolute and normalised, under funny_graveyards_photos in the game
        // directory, named after the photo id.
        assertEquals(gameDir.resolve("funny_graveyards_photos").resolve(photoId + ".png").toAbsolutePath().normalize().toString(),
                minecraft.keyboardHandler.getClipboard());
        assertEquals("Photo path copied to the clipboard", minecraft.actionBar.getString());
    }

    /**
     * Returns pos whether or not placement worked, so callers check the block themselves, as the
     * refused large tombstone does.
     */
    private BlockPos place(ServerPlayer player, ItemStack stack, BlockPos pos) {
        player.setItemInHand(InteractionHand.MAIN_HAND, stack);
        // Clicking the UP face of the block below places the item at pos.
        Game.useItemOn(player, InteractionHand.MAIN_HAND, pos.below(), Direction.UP);
        return pos;
    }

    private DeathTombstoneBlockEntity tombstoneAt(BlockPos pos) {
        return assertInstanceOf(DeathTombstoneBlockEntity.class, level.getBlockEntity(pos));
    }

    /**
     * orElseThrow fails the test when no record has the tombstone's grave id.
     */
    private GraveRecord record(DeathTombstoneBlockEntity tombstone) {
        return GraveSavedData.getOrCreate(server).get(tombstone.getGraveId()).orElseThrow();
    }

    private GraveRecord graveOf(ServerPlayer player) {
        player.getInventory().add(new ItemStack(Items.DIAMOND, 5));
        player.getInventory().add(new ItemStack(Items.APPLE, 3));
        player.giveExperiencePoints(50);
        Game.kill(player, new DamageSource(new DamageType("fall")));
        GraveRecord record = GraveSavedData.getOrCreate(server).latestForOwner(player.getUUID()).orElseThrow();
        // The break and collect tests compare orb totals with this amount, so it has to be
        // positive to prove anything.
        assertTrue(record.storedExperiencePoints() > 0);
        return record;
    }

    /**
     * Sums the value of every experience orb in the level, however many orbs there are.
     */
    private int orbTotal() {
        return level.entities().stream().filter(ExperienceOrb.class::isInstance).mapToInt(orb -> ((ExperienceOrb) orb).getValue()).sum();
    }

    /**
     * The PNG file name is the id plus .png, the same pattern checked for attached photos.
     */
    private static TombstonePhotoComponent photo(UUID photoId) {
        return new TombstonePhotoComponent(photoId, UUID.randomUUID(), "Cid", "Cid fell", "FALL", "minecraft:overworld",
                BlockPos.ZERO, 2L, photoId + ".png", 192, 256, 0.5D, 0.5D, true);
    }

    /**
     * A one-item memorial photo stack carrying a MEMORIAL_PHOTO component with the given id.
     */
    private static ItemStack memorialPhoto(UUID photoId) {
        ItemStack stack = ModItems.MEMORIAL_PHOTO.toStack();
        stack.set(ModDataComponents.MEMORIAL_PHOTO.get(), new MemorialPhotoComponent(photoId, UUID.randomUUID(), "Cid", "Cid fell",
                2L, PhotoSizePreset.ONE_BY_ONE, 192, 256, 0.5D, 0.5D));
        return stack;
    }

    /**
     * Text of the newest message; getLast throws when the player got none.
     */
    private static String last(List<Component> messages) {
        return messages.getLast().getString();
    }
}
