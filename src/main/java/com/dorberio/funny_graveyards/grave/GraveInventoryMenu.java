/*
 * Provides the grave inventory screen's container menu. On the server it is backed by handlers
 * that read and write a GraveRecord's item entries directly; on the client it uses plain item
 * handlers filled by slot sync. Slots are added in a fixed order (loot, equipment, external, 27
 * player main, 9 hotbar), and quick-move depends on that order. Each server-side slot edit
 * rewrites the record and reports its revision into openedRevision. Clicks and buttons compare
 * openedRevision with the record and reload and resync all sections when they differ. Scalar state
 * reaches the client through fourteen ContainerData values, with two 32-bit values split into
 * 16-bit halves.
 */
package com.dorberio.funny_graveyards.grave;

import com.dorberio.funny_graveyards.Config;
import com.dorberio.funny_graveyards.registry.ModMenus;
import com.mojang.datafixers.util.Pair;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.function.LongConsumer;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.UUIDUtil;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.items.ItemStackHandler;
import net.neoforged.neoforge.items.SlotItemHandler;

public final class GraveInventoryMenu extends AbstractContainerMenu {
    /**
     * Slot count of the loot handler on both sides; on the server the filtered loot entries are
     * paged through these slots by scroll row.
     */
    public static final int GRAVE_SLOTS = 36;
    public static final int BUTTON_TAKE_ALL = 0;
    public static final int BUTTON_EXTRACT_PHOTO = 2;
    public static final int BUTTON_TOGGLE_ACCESS = 3;
    public static final int BUTTON_SCROLL_UP = 10;
    public static final int BUTTON_SCROLL_DOWN = 11;
    public static final int BUTTON_EXTERNAL_SCROLL_UP = 12;
    public static final int BUTTON_EXTERNAL_SCROLL_DOWN = 13;
    /**
     * Ids 100 to 199 jump the loot section to row id - 100, and ids 200 and above jump the
     * external section to row id - 200; the target row is clamped afterwards.
     */
    public static final int BUTTON_SCROLL_TO_BASE = 100;
    public static final int BUTTON_EXTERNAL_SCROLL_TO_BASE = 200;

    /**
     * Must equal the number of loot, equipment and external slots added before the player
     * inventory, because quickMoveStack uses it to tell grave slots from player slots.
     */
    private static final int GRAVE_CONTAINER_SLOTS = 56;
    /**
     * With 56 grave slots, player main slots are menu indices 56 to 82, hotbar slots are 83 to 91,
     * and PLAYER_END (92) is exclusive.
     */
    private static final int PLAYER_INVENTORY_START = GRAVE_CONTAINER_SLOTS;
    private static final int PLAYER_HOTBAR_START = PLAYER_INVENTORY_START + 27;
    private static final int PLAYER_END = PLAYER_HOTBAR_START + 9;
    /**
     * Must equal the number of indices served by the ContainerData in serverMenu (0 to 13).
     */
    private static final int DATA_COUNT = 14;
    /**
     * Indexed by equipment row: rows 0 to 3 are helmet to boots, and row 4 is the offhand, shown
     * with the shield icon.
     */
    private static final ResourceLocation[] EQUIPMENT_EMPTY_ICONS = new ResourceLocation[] {
            InventoryMenu.EMPTY_ARMOR_SLOT_HELMET,
            InventoryMenu.EMPTY_ARMOR_SLOT_CHESTPLATE,
            InventoryMenu.EMPTY_ARMOR_SLOT_LEGGINGS,
            InventoryMenu.EMPTY_ARMOR_SLOT_BOOTS,
            InventoryMenu.EMPTY_ARMOR_SLOT_SHIELD
    };

    private final UUID graveId;
    private final String ownerName;
    private final String dimension;
    private final BlockPos gravePosition;
    /**
     * On the client this is a SimpleContainerData that sync fills; on the server it is the live
     * view built in serverMenu.
     */
    private final ContainerData data;
    /**
     * These three are null on the client, where the handlers are plain ItemStackHandlers; the null
     * checks below rely on that to detect the client side.
     */
    private final PagedGraveRecordItemHandler lootItems;
    private final EquipmentGraveRecordItemHandler equipmentItems;
    private final PagedGraveRecordItemHandler externalItems;
    /**
     * Null on the client; stillValid, clicked and clickMenuButton use it to tell which side they
     * run on.
     */
    private final ServerPlayer serverPlayer;
    /**
     * Revision of the record that the handlers' contents were last loaded from or written to; a
     * different live revision means the view is stale.
     */
    private long openedRevision;

    /**
     * Client constructor: reads fields in the same order as the writer in open (UUID, owner name
     * up to 64 chars, dimension up to 128 chars, position), and starts with empty handlers that
     * slot sync fills.
     */
    public GraveInventoryMenu(int containerId, Inventory playerInventory, RegistryFriendlyByteBuf buffer) {
        this(containerId, playerInventory, UUIDUtil.STREAM_CODEC.decode(buffer), buffer.readUtf(64), buffer.readUtf(128), BlockPos.STREAM_CODEC.decode(buffer), null,
                new ItemStackHandler(GRAVE_SLOTS), new ItemStackHandler(GraveGuiLayout.EQUIPMENT_SLOTS), new ItemStackHandler(GraveGuiLayout.EXTERNAL_SLOTS), new SimpleContainerData(DATA_COUNT));
    }

    private GraveInventoryMenu(
            int containerId,
            Inventory playerInventory,
            UUID graveId,
            String ownerName,
            String dimension,
            BlockPos gravePosition,
            ServerPlayer serverPlayer,
            ItemStackHandler lootHandler,
            ItemStackHandler equipmentHandler,
            ItemStackHandler externalHandler,
            ContainerData data
    ) {
        super(ModMenus.GRAVE_INVENTORY.get(), containerId);
        this.graveId = graveId;
        this.ownerName = ownerName;
        this.dimension = dimension;
        // immutable() copies a mutable BlockPos, so later changes to the caller's position cannot
        // move this menu's position.
        this.gravePosition = gravePosition.immutable();
        this.serverPlayer = serverPlayer;
        this.data = data;
        // The pattern match gives the server handlers, and null for the client's plain handlers.
        this.lootItems = lootHandler instanceof PagedGraveRecordItemHandler handler ? handler : null;
        this.equipmentItems = equipmentHandler instanceof EquipmentGraveRecordItemHandler handler ? handler : null;
        this.externalItems = externalHandler instanceof PagedGraveRecordItemHandler handler ? handler : null;

        // Loot slots take menu indices from 0, and each handler index is column + row * columns.
        for (int row = 0; row < GraveGuiLayout.LOOT_ROWS; row++) {
            for (int column = 0; column < GraveGuiLayout.LOOT_COLUMNS; column++) {
                addSlot(new GraveSlot(lootHandler, column + row * GraveGuiLayout.LOOT_COLUMNS, GraveGuiLayout.LOOT_SLOT_X + column * GraveGuiLayout.SLOT_STEP, GraveGuiLayout.LOOT_SLOT_Y + row * GraveGuiLayout.SLOT_STEP));
            }
        }
        for (int row = 0; row < GraveGuiLayout.EQUIPMENT_SLOTS; row++) {
            addSlot(new EquipmentGraveSlot(equipmentHandler, row, GraveGuiLayout.EQUIPMENT_SLOT_X, GraveGuiLayout.EQUIPMENT_SLOT_Y + row * GraveGuiLayout.SLOT_STEP, EQUIPMENT_EMPTY_ICONS[row]));
        }
        for (int row = 0; row < GraveGuiLayout.EXTERNAL_ROWS; row++) {
            for (int column = 0; column < GraveGuiLayout.EXTERNAL_COLUMNS; column++) {
                addSlot(new GraveSlot(externalHandler, column + row * GraveGuiLayout.EXTERNAL_COLUMNS, GraveGuiLayout.EXTERNAL_SLOT_X + column * GraveGuiLayout.SLOT_STEP, GraveGuiLayout.EXTERNAL_SLOT_Y + row * GraveGuiLayout.SLOT_STEP));
            }
        }
        // Player inventory indices 9 to 35 are the main grid; indices 0 to 8 are the hotbar, added
        // next.
        for (int row = 0; row < 3; row++) {
            for (int column = 0; column < 9; column++) {
                addSlot(new Slot(playerInventory, column + row * 9 + 9, GraveGuiLayout.PLAYER_SLOT_X + column * GraveGuiLayout.SLOT_STEP, GraveGuiLayout.PLAYER_MAIN_SLOT_Y + row * GraveGuiLayout.SLOT_STEP));
            }
        }
        for (int column = 0; column < 9; column++) {
            addSlot(new Slot(playerInventory, column, GraveGuiLayout.PLAYER_SLOT_X + column * GraveGuiLayout.SLOT_STEP, GraveGuiLayout.PLAYER_HOTBAR_SLOT_Y));
        }
        addDataSlots(data);
        // Server only. A single listener is shared by all three handlers, so an edit through any
        // section updates openedRevision, and the menu's own writes are not mistaken for outside
        // changes on the next click. serverMenu always builds all three handlers together.
        if (lootItems != null) {
            openedRevision = lootItems.record.revision();
            LongConsumer listener = revision -> openedRevision = revision;
            lootItems.revisionListener = listener;
            equipmentItems.revisionListener = listener;
            externalItems.revisionListener = listener;
        }
    }

    /**
     * Refuses with an action-bar message when the GUI is disabled in config or the player may not
     * access the grave; otherwise the client is sent the data that its constructor reads.
     */
    public static void open(ServerPlayer player, GraveRecord record) {
        if (!Config.enableGraveGui || !GraveAccessResolver.canAccess(player, record)) {
            player.displayClientMessage(Component.translatable("message.funny_graveyards.grave_access_denied"), true);
            return;
        }
        player.openMenu(new SimpleMenuProvider(
                (containerId, inventory, ignored) -> serverMenu(containerId, inventory, player, record),
                Component.translatable("screen.funny_graveyards.grave_inventory", record.ownerName())
        ), buffer -> {
            UUIDUtil.STREAM_CODEC.encode(buffer, record.graveId());
            buffer.writeUtf(record.ownerName(), 64);
            buffer.writeUtf(record.dimension().toString(), 128);
            BlockPos.STREAM_CODEC.encode(buffer, record.gravePosition());
        });
    }

    /**
     * Builds three handlers over the same record, split by the entry filters: equipment takes
     * armor and offhand, external takes Curios and external-provider entries, and loot takes
     * everything else.
     */
    private static GraveInventoryMenu serverMenu(int containerId, Inventory inventory, ServerPlayer player, GraveRecord record) {
        var loot = new PagedGraveRecordItemHandler(player, record, GRAVE_SLOTS, GraveGuiLayout.LOOT_COLUMNS, GraveGuiLayout.LOOT_VISIBLE_ROWS, GraveInventoryMenu::isLootEntry);
        var equipment = new EquipmentGraveRecordItemHandler(player, record);
        var external = new PagedGraveRecordItemHandler(player, record, GraveGuiLayout.EXTERNAL_SLOTS, GraveGuiLayout.EXTERNAL_COLUMNS, GraveGuiLayout.EXTERNAL_ROWS, GraveInventoryMenu::isExternalEntry);
        // Values are read live from the record on every sync. set is a no-op, so the client cannot
        // write them back. Data slots reach the client as 16-bit values, so the experience and the
        // revision travel as a low half (0, 3) and a high half (12, 13).
        var data = new ContainerData() {
            @Override
            public int get(int index) {
                return switch (index) {
                    case 0 -> record.storedExperiencePoints() & 0xFFFF;
                    // The client reads this code through photoState(): 0 empty, 1 processing, 2
                    // available, 3 extracted, 4 failed.
                    case 1 -> switch (record.photoState()) {
                        case EMPTY -> 0;
                        case PROCESSING -> 1;
                        case AVAILABLE -> 2;
                        case EXTRACTED -> 3;
                        case FAILED -> 4;
                    };
                    case 2 -> record.totalItemCount();
                    // The cast binds before the mask and the shift, so only the low 32 bits of the
                    // revision are sent: this half and index 13.
                    case 3 -> (int) record.revision() & 0xFFFF;
                    case 4 -> record.ownerAllowsOtherPlayers() ? 1 : 0;
                    case 5 -> player.getUUID().equals(record.ownerUuid()) ? 1 : 0;
                    // Scroll rows and maxima come from the server handlers' current state, so the
                    // client learns about clamping after a reload.
                    case 6 -> loot.scrollRow;
                    case 7 -> loot.maxScrollRow();
                    case 8 -> external.scrollRow;
                    case 9 -> external.maxScrollRow();
                    case 10 -> equipment.sectionSize();
                    case 11 -> external.sectionSize();
                    case 12 -> record.storedExperiencePoints() >>> 16;
                    case 13 -> (int) record.revision() >>> 16;
                    default -> 0;
                };
            }

            @Override
            public void set(int index, int value) {
            }

            @Override
            public int getCount() {
                return DATA_COUNT;
            }
        };
        return new GraveInventoryMenu(containerId, inventory, record.graveId(), record.ownerName(), record.dimension().toString(),
                record.gravePosition(), player, loot, equipment, external, data);
    }

    /**
     * Always valid on the client. On the server the record must still exist, be ACTIVE and be
     * accessible, and the player must be in its dimension and within 8 blocks of the block center
     * (squared distance 64).
     */
    @Override
    public boolean stillValid(Player player) {
        if (serverPlayer == null) {
            return true;
        }
        GraveRecord record = GraveSavedData.getOrCreate(serverPlayer.server).get(graveId).orElse(null);
        return record != null && record.status() == GraveStatus.ACTIVE && GraveAccessResolver.canAccess(serverPlayer, record)
                && serverPlayer.level().dimension().location().toString().equals(record.dimension().toString())
                && serverPlayer.distanceToSqr(record.gravePosition().getX() + 0.5D, record.gravePosition().getY() + 0.5D, record.gravePosition().getZ() + 0.5D) <= 64.0D;
    }

    /**
     * Client clicks run unchanged. On the server, if the record is gone or its revision moved
     * since the view was loaded, the click is dropped and the full state is resent. If the record
     * still exists, the handlers are reloaded first.
     */
    @Override
    public void clicked(int slotId, int button, ClickType clickType, Player player) {
        if (serverPlayer == null) {
            super.clicked(slotId, button, clickType, player);
            return;
        }
        GraveRecord record = GraveSavedData.getOrCreate(serverPlayer.server).get(graveId).orElse(null);
        if (record == null || record.revision() != openedRevision) {
            if (record != null) {
                reloadAll();
                openedRevision = record.revision();
            }
            broadcastFullState();
            return;
        }
        // Try-with-resources skips close on a null resource; a null lock means another transaction
        // holds this grave, and the click is ignored.
        try (GraveTransactionLocks.Lock lock = GraveTransactionLocks.tryAcquire(graveId)) {
            if (lock == null) {
                return;
            }
            long revisionBefore = record.revision();
            super.clicked(slotId, button, clickType, player);
            // After a click that changed the record, reload re-pages each section: removing an
            // entry shifts the later entries of that section forward by one slot.
            if (record.revision() != revisionBefore) {
                reloadAll();
                openedRevision = record.revision();
                broadcastFullState();
            }
        }
    }

    /**
     * Accepted only on the server and only from the player the menu was opened for. Scrolls return
     * early after a resync. Every other id, even an unknown one or a failed action, still reloads
     * and resyncs while the record exists.
     */
    @Override
    public boolean clickMenuButton(Player player, int id) {
        if (!(player instanceof ServerPlayer clickingPlayer) || serverPlayer == null || clickingPlayer != serverPlayer) {
            return false;
        }
        if (handleScrollButton(id)) {
            broadcastFullState();
            return true;
        }
        boolean changed = switch (id) {
            // The config flag short-circuits, so GraveManager is not called when the button is
            // disabled.
            case BUTTON_TAKE_ALL -> Config.enableTakeAllButton && GraveManager.claimAllFromGui(clickingPlayer, graveId, openedRevision);
            case BUTTON_EXTRACT_PHOTO -> Config.enableExtractPhotoButton && GraveManager.extractPhotoFromGui(clickingPlayer, graveId, openedRevision);
            case BUTTON_TOGGLE_ACCESS -> GraveManager.toggleAccessPreference(clickingPlayer, graveId, openedRevision);
            default -> false;
        };
        GraveRecord current = GraveSavedData.getOrCreate(clickingPlayer.server).get(graveId).orElse(null);
        if (current != null) {
            reloadAll();
            openedRevision = current.revision();
            broadcastFullState();
        }
        return changed;
    }

    /**
     * Examples: id 103 asks for loot row 3, and id 205 asks for external row 5; ids 10 to 13 move
     * one row. setScrollRow clamps the row. It returns false for other ids and on the client,
     * where the handlers are null.
     */
    private boolean handleScrollButton(int id) {
        if (lootItems != null && (id == BUTTON_SCROLL_UP || id == BUTTON_SCROLL_DOWN || (id >= BUTTON_SCROLL_TO_BASE && id < BUTTON_EXTERNAL_SCROLL_TO_BASE))) {
            int requested = id == BUTTON_SCROLL_UP ? lootItems.scrollRow - 1 : id == BUTTON_SCROLL_DOWN ? lootItems.scrollRow + 1 : id - BUTTON_SCROLL_TO_BASE;
            lootItems.setScrollRow(requested);
            return true;
        }
        if (externalItems != null && (id == BUTTON_EXTERNAL_SCROLL_UP || id == BUTTON_EXTERNAL_SCROLL_DOWN || id >= BUTTON_EXTERNAL_SCROLL_TO_BASE)) {
            int requested = id == BUTTON_EXTERNAL_SCROLL_UP ? externalItems.scrollRow - 1
                    : id == BUTTON_EXTERNAL_SCROLL_DOWN ? externalItems.scrollRow + 1 : id - BUTTON_EXTERNAL_SCROLL_TO_BASE;
            externalItems.setScrollRow(requested);
            return true;
        }
        return false;
    }

    /**
     * Grave slots move into the whole player range, filled from the end so the hotbar comes first.
     * Main inventory moves to the hotbar, and the hotbar moves to the main inventory. Grave slots
     * reject placement, so they are never targets.
     */
    @Override
    public ItemStack quickMoveStack(Player player, int slotIndex) {
        if (slotIndex < 0 || slotIndex >= slots.size()) {
            return ItemStack.EMPTY;
        }
        Slot slot = slots.get(slotIndex);
        if (!slot.hasItem()) {
            return ItemStack.EMPTY;
        }
        ItemStack source = slot.getItem();
        ItemStack result = source.copy();
        if (slotIndex < PLAYER_INVENTORY_START) {
            if (!moveItemStackTo(source, PLAYER_INVENTORY_START, PLAYER_END, true)) {
                return ItemStack.EMPTY;
            }
        } else if (slotIndex < PLAYER_HOTBAR_START) {
            if (!moveItemStackTo(source, PLAYER_HOTBAR_START, PLAYER_END, false)) {
                return ItemStack.EMPTY;
            }
        } else if (!moveItemStackTo(source, PLAYER_INVENTORY_START, PLAYER_HOTBAR_START, false)) {
            return ItemStack.EMPTY;
        }
        // On the server, set ends in onContentsChanged, which removes the record entry when the
        // stack is now empty or stores the remaining count otherwise.
        if (source.isEmpty()) {
            slot.set(ItemStack.EMPTY);
        } else {
            // set, not setChanged: a grave slot writes its record only when the stack is set.
            slot.set(source);
        }
        slot.onTake(player, source);
        return result;
    }

    public UUID graveId() {
        return graveId;
    }

    public String ownerName() {
        return ownerName;
    }

    public String dimension() {
        return dimension;
    }

    public BlockPos gravePosition() {
        return gravePosition;
    }

    /**
     * Rejoins the two 16-bit halves: 70000 is sent as 4464 at index 0 and 1 at index 12, and 4464
     * | 1 << 16 gives 70000.
     */
    public int storedExperience() {
        return data.get(0) & 0xFFFF | data.get(12) << 16;
    }

    public int photoState() {
        return data.get(1);
    }

    public int totalItemCount() {
        return data.get(2);
    }

    /**
     * Rejoined like storedExperience from indices 3 and 13, so it covers only the low 32 bits of
     * the record's revision.
     */
    public int revision() {
        return data.get(3) & 0xFFFF | data.get(13) << 16;
    }

    public boolean allowsOtherPlayers() {
        return data.get(4) != 0;
    }

    public boolean canEditAccess() {
        return data.get(5) != 0;
    }

    public int scrollRow() {
        return data.get(6);
    }

    public int maxScrollRow() {
        return data.get(7);
    }

    public int externalScrollRow() {
        return data.get(8);
    }

    public int maxExternalScrollRow() {
        return data.get(9);
    }

    public int equipmentItemCount() {
        return data.get(10);
    }

    public int externalItemCount() {
        return data.get(11);
    }

    /**
     * The null checks make this a no-op on the client.
     */
    private void reloadAll() {
        if (lootItems != null) {
            lootItems.reload();
        }
        if (equipmentItems != null) {
            equipmentItems.reload();
        }
        if (externalItems != null) {
            externalItems.reload();
        }
    }

    /**
     * Together these filters put every entry into exactly one section. Loot gets VANILLA_MAIN,
     * VANILLA_HOTBAR, NORMAL_DEATH_DROP and ADDITIONAL_DROP.
     */
    private static boolean isEquipmentEntry(GraveItemEntry entry) {
        return entry.source() == GraveItemSource.VANILLA_ARMOR || entry.source() == GraveItemSource.VANILLA_OFFHAND;
    }

    private static boolean isExternalEntry(GraveItemEntry entry) {
        return entry.source() == GraveItemSource.CURIOS || entry.source() == GraveItemSource.EXTERNAL_PROVIDER;
    }

    private static boolean isLootEntry(GraveItemEntry entry) {
        return !isEquipmentEntry(entry) && !isExternalEntry(entry);
    }

    /**
     * mayPlace is false, so items can only be taken out of grave slots, never put in.
     */
    private static class GraveSlot extends SlotItemHandler {
        private GraveSlot(ItemStackHandler handler, int index, int x, int y) {
            super(handler, index, x, y);
        }

        @Override
        public boolean mayPlace(ItemStack stack) {
            return false;
        }
    }

    /**
     * Shows the row's armor or shield outline from the block atlas while the slot is empty.
     */
    private static final class EquipmentGraveSlot extends GraveSlot {
        private final ResourceLocation emptyIcon;

        private EquipmentGraveSlot(ItemStackHandler handler, int index, int x, int y, ResourceLocation emptyIcon) {
            super(handler, index, x, y);
            this.emptyIcon = emptyIcon;
        }

        @Override
        public Pair<ResourceLocation, ResourceLocation> getNoItemIcon() {
            return Pair.of(InventoryMenu.BLOCK_ATLAS, emptyIcon);
        }
    }

    /**
     * Mirrors some of the record's entries into slots. metadata[i] is the entry slot i was loaded
     * from, or null for a slot past the end of its section.
     */
    private abstract static class GraveRecordItemHandler extends ItemStackHandler {
        protected final ServerPlayer player;
        protected final GraveRecord record;
        protected final List<GraveItemEntry> metadata;
        /**
         * True while reload fills slots, so onContentsChanged does not write the loaded stacks
         * back into the record.
         */
        protected boolean loading;
        protected LongConsumer revisionListener = ignored -> {
        };

        private GraveRecordItemHandler(ServerPlayer player, GraveRecord record, int slots) {
            super(slots);
            this.player = player;
            this.record = record;
            this.metadata = new ArrayList<>(Collections.nCopies(slots, null));
        }

        protected abstract void reload();

        protected int sectionSize() {
            return 0;
        }

        @Override
        public boolean isItemValid(int slot, ItemStack stack) {
            return false;
        }

        /**
         * Maps a slot change back to the record. An empty stack removes the entry, and any other
         * stack replaces it with a copy. The grave is then marked claimed once no entries remain,
         * marked changed in saved data, and its revision is reported to the menu. Slots with no
         * metadata, or entries no longer found, are ignored.
         */
        @Override
        protected void onContentsChanged(int slot) {
            if (loading) {
                return;
            }
            GraveItemEntry original = metadata.get(slot);
            if (original == null) {
                return;
            }
            int recordIndex = findRecordIndex(original);
            if (recordIndex < 0) {
                return;
            }
            ItemStack current = getStackInSlot(slot);
            if (current.isEmpty()) {
                record.itemEntries().remove(recordIndex);
                metadata.set(slot, null);
            } else {
                GraveItemEntry replacement = original.withStack(current.copy());
                record.itemEntries().set(recordIndex, replacement);
                metadata.set(slot, replacement);
            }
            record.setInventoryClaimed(record.itemEntries().isEmpty());
            GraveSavedData.getOrCreate(player.server).changed(record);
            revisionListener.accept(record.revision());
        }

        /**
         * Tries the same instance first, then falls back to matching source, slot index, original
         * order, provider and slot type while ignoring the stack. -1 means the entry is gone.
         */
        private int findRecordIndex(GraveItemEntry original) {
            for (int index = 0; index < record.itemEntries().size(); index++) {
                if (record.itemEntries().get(index) == original) {
                    return index;
                }
            }
            for (int index = 0; index < record.itemEntries().size(); index++) {
                GraveItemEntry candidate = record.itemEntries().get(index);
                if (candidate.source() == original.source()
                        && candidate.slotIndex() == original.slotIndex()
                        && candidate.originalOrder() == original.originalOrder()
                        && Objects.equals(candidate.providerId(), original.providerId())
                        && Objects.equals(candidate.slotType(), original.slotType())) {
                    return index;
                }
            }
            return -1;
        }

        /**
         * The copy keeps slot edits from touching the entry's own stack until onContentsChanged
         * writes them back.
         */
        protected void loadSlot(int slot, GraveItemEntry entry) {
            metadata.set(slot, entry);
            setStackInSlot(slot, entry == null ? ItemStack.EMPTY : entry.stack().copy());
        }
    }

    /**
     * Shows the filtered entries starting at entry scrollRow * columns. Example: 9 columns, 4
     * visible rows, 36 slots and 40 entries give a maximum row of 1. At row 1, slots 0 to 30 show
     * entries 9 to 39, and slots 31 to 35 are empty.
     */
    private static final class PagedGraveRecordItemHandler extends GraveRecordItemHandler {
        private final int columns;
        private final int visibleRows;
        private final Predicate<GraveItemEntry> filter;
        private int scrollRow;

        private PagedGraveRecordItemHandler(ServerPlayer player, GraveRecord record, int slots, int columns, int visibleRows, Predicate<GraveItemEntry> filter) {
            super(player, record, slots);
            this.columns = columns;
            this.visibleRows = visibleRows;
            this.filter = filter;
            reload();
        }

        @Override
        protected void reload() {
            loading = true;
            List<GraveItemEntry> entries = sectionEntries();
            // The clamp keeps a remembered row valid after entries were removed and the section
            // shrank.
            scrollRow = Math.max(0, Math.min(scrollRow, maxScrollRow(entries.size())));
            int base = scrollRow * columns;
            for (int slot = 0; slot < getSlots(); slot++) {
                int absolute = base + slot;
                loadSlot(slot, absolute < entries.size() ? entries.get(absolute) : null);
            }
            loading = false;
        }

        /**
         * Reloads only when the clamped row actually changes.
         */
        private void setScrollRow(int value) {
            int bounded = Math.max(0, Math.min(value, maxScrollRow()));
            if (bounded != scrollRow) {
                scrollRow = bounded;
                reload();
            }
        }

        private int maxScrollRow() {
            return maxScrollRow(sectionSize());
        }

        /**
         * Ceiling division: 40 entries in 9 columns is 5 rows, and 5 minus 4 visible rows is 1;
         * the result never goes below 0.
         */
        private int maxScrollRow(int entries) {
            int rows = (entries + columns - 1) / columns;
            return Math.max(0, rows - visibleRows);
        }

        /**
         * Recounted from the live record on every call, because the data slots read it on each
         * sync.
         */
        @Override
        protected int sectionSize() {
            int count = 0;
            for (GraveItemEntry entry : record.itemEntries()) {
                if (filter.test(entry)) {
                    count++;
                }
            }
            return count;
        }

        private List<GraveItemEntry> sectionEntries() {
            List<GraveItemEntry> entries = new ArrayList<>();
            for (GraveItemEntry entry : record.itemEntries()) {
                if (filter.test(entry)) {
                    entries.add(entry);
                }
            }
            return entries;
        }
    }

    private static final class EquipmentGraveRecordItemHandler extends GraveRecordItemHandler {
        private EquipmentGraveRecordItemHandler(ServerPlayer player, GraveRecord record) {
            super(player, record, GraveGuiLayout.EQUIPMENT_SLOTS);
            reload();
        }

        @Override
        protected void reload() {
            loading = true;
            for (int visualSlot = 0; visualSlot < GraveGuiLayout.EQUIPMENT_SLOTS; visualSlot++) {
                loadSlot(visualSlot, findEquipmentEntry(visualSlot));
            }
            loading = false;
        }

        @Override
        protected int sectionSize() {
            int count = 0;
            for (GraveItemEntry entry : record.itemEntries()) {
                if (isEquipmentEntry(entry)) {
                    count++;
                }
            }
            return count;
        }

        private GraveItemEntry findEquipmentEntry(int visualSlot) {
            for (GraveItemEntry entry : record.itemEntries()) {
                // Visual rows 0 to 3 take armor slot indices 3 to 0, head first; row 4 takes the
                // offhand entry. The first match in record order wins.
                if (visualSlot < 4 && entry.source() == GraveItemSource.VANILLA_ARMOR && entry.slotIndex() == 3 - visualSlot) {
                    return entry;
                }
                if (visualSlot == 4 && entry.source() == GraveItemSource.VANILLA_OFFHAND) {
                    return entry;
                }
            }
            return null;
        }
    }
}
