/*
 * Defines the mod's configuration schema and copies each setting into a plain public static field
 * that the rest of the mod reads. Static initialisation runs top to bottom. One shared
 * ModConfigSpec.Builder registers every key with its default and, for integers, an allowed range.
 * SPEC is then built from everything registered up to that point. The mirror fields start as
 * copies of those defaults, and when a ModConfigEvent arrives for SPEC, onLoad overwrites them
 * with the spec's values and derives the two tombstone-shape flags from the multiblock switch.
 */
package com.dorberio.funny_graveyards;

import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.config.ModConfigEvent;
import net.neoforged.neoforge.common.ModConfigSpec;

@EventBusSubscriber(modid = "funny_graveyards")
public class Config
{
    /**
     * The upper bound of the maxCompressedPhotoBytes range (262144 = 256 KiB).
     */
    public static final int ABSOLUTE_MAX_COMPRESSED_PHOTO_BYTES = 262144;

    /**
     * Shared by every value definition below. Java runs static initialisers in textual order, so
     * this must stay above all of them, or the first define call would run on a null builder.
     */
    private static final ModConfigSpec.Builder BUILDER = new ModConfigSpec.Builder();

    /**
     * The key string passed to define, not the Java field name, is what the config file holds.
     * Renaming a field is therefore harmless, but a renamed key is read as a new setting with its
     * default.
     */
    private static final ModConfigSpec.BooleanValue ENABLE_DEATH_SCREENSHOT_PROTOTYPE = BUILDER
            .comment("Use full-frame death capture and the reusable memorial-photo gameplay pipeline.")
            .define("enableDeathScreenshotPrototype", true);

    private static final ModConfigSpec.BooleanValue ENABLE_LEGACY_TOMBSTONE_PIPELINE = BUILDER
            .comment("Allow the old compact tombstone photo pipeline to run when the screenshot prototype is disabled.")
            .define("enableLegacyTombstonePipeline", false);

    /**
     * Master switch for the multiblock shape. onLoad ANDs it into useLargeTombstone and, when it
     * is false, overrides legacySingleBlockTombstone to true, so the two shape keys further down
     * only take effect once this is enabled.
     */
    private static final ModConfigSpec.BooleanValue ENABLE_MULTIBLOCK_TOMBSTONE = BUILDER
            .comment("Allow the old experimental 2x2 tombstone structure.")
            .define("enableMultiblockTombstone", false);

    private static final ModConfigSpec.BooleanValue ENABLE_TOMBSTONE_PLACEMENT = BUILDER
            .comment("Place one memorial tombstone when a player dies.")
            .define("enableTombstonePlacement", true);

    private static final ModConfigSpec.BooleanValue ENABLE_DEATH_PHOTO_CAPTURE = BUILDER
            .comment("Ask the dead player's client to capture a compact death photo.")
            .define("enableDeathPhotoCapture", true);

    private static final ModConfigSpec.BooleanValue ALLOW_REPLACE_PLANTS = BUILDER
            .comment("Allow tombstones to replace plants and other replaceable non-solid blocks.")
            .define("allowReplacePlants", true);

    private static final ModConfigSpec.BooleanValue GIVE_ITEM_IF_PLACEMENT_FAILS = BUILDER
            .comment("Give the player a tombstone item when no safe placement location exists.")
            .define("giveItemIfPlacementFails", true);

    private static final ModConfigSpec.BooleanValue VOID_GRAVE_USE_LAST_SAFE_POSITION = BUILDER
            .comment("Use the last safe grounded position when a player dies in the void.")
            .define("voidGraveUseLastSafePosition", true);

    private static final ModConfigSpec.BooleanValue VOID_GRAVE_FALLBACK_TO_RESPAWN_POINT = BUILDER
            .comment("Try the player's respawn point when void placement near the last safe position fails.")
            .define("voidGraveFallbackToRespawnPoint", true);

    private static final ModConfigSpec.BooleanValue VOID_GRAVE_FALLBACK_TO_WORLD_SPAWN = BUILDER
            .comment("Try dimension and Overworld spawn positions as final physical-grave fallbacks.")
            .define("voidGraveFallbackToWorldSpawn", true);

    /**
     * Integer settings use defineInRange, and the spec checks loaded values against the bounds.
     * For this key onLoad receives a value from 0 to 64, with 16 by default.
     */
    private static final ModConfigSpec.IntValue VOID_GRAVE_SEARCH_RADIUS = BUILDER
            .comment("Horizontal spiral-search radius used for safe void grave placement.")
            .defineInRange("voidGraveSearchRadius", 16, 0, 64);

    private static final ModConfigSpec.BooleanValue ALLOW_REMOTE_RECOVERY_WITHOUT_PHYSICAL_GRAVE = BUILDER
            .comment("Keep the server grave record claimable by Recovery Key if no physical block can be placed.")
            .define("allowRemoteRecoveryWithoutPhysicalGrave", true);

    private static final ModConfigSpec.BooleanValue GRAVE_IN_WATER = BUILDER
            .comment("Allow safe-placement fallbacks to put a grave into water.")
            .define("graveInWater", false);

    private static final ModConfigSpec.BooleanValue RESPECT_BLOCK_ENTITY_BLOCKS = BUILDER
            .comment("Never replace blocks that have block entities when placing tombstones.")
            .define("respectBlockEntityBlocks", true);

    private static final ModConfigSpec.BooleanValue NEVER_REPLACE_NON_AIR = BUILDER
            .comment("Only place death tombstones into air. If false, water and optionally replaceable plants may be replaced.")
            .define("neverReplaceNonAir", false);

    /**
     * This is only the raw key. The useLargeTombstone field that other code reads is this value
     * AND enableMultiblockTombstone, computed in onLoad.
     */
    private static final ModConfigSpec.BooleanValue USE_LARGE_TOMBSTONE = BUILDER
            .comment("Use the experimental 2x2 memorial tombstone structure.")
            .define("useLargeTombstone", false);

    /**
     * The default of true keeps the compact shape. While enableMultiblockTombstone is false,
     * onLoad sets the field to true whatever this key says, so a user value of false only matters
     * once multiblock is on.
     */
    private static final ModConfigSpec.BooleanValue LEGACY_SINGLE_BLOCK_TOMBSTONE = BUILDER
            .comment("Force the compact 1-block tombstone placement/rendering.")
            .define("legacySingleBlockTombstone", true);

    /**
     * Minimum and maximum are both 2, so 2 is the only value that passes the range check; any
     * other number in the file falls outside it.
     */
    private static final ModConfigSpec.IntValue LARGE_TOMBSTONE_WIDTH = BUILDER
            .comment("Large tombstone width in blocks. The current structure implementation supports 2.")
            .defineInRange("largeTombstoneWidth", 2, 2, 2);

    /**
     * Same fixed 2 to 2 range as the width, so this setting cannot move off 2 either.
     */
    private static final ModConfigSpec.IntValue LARGE_TOMBSTONE_HEIGHT = BUILDER
            .comment("Large tombstone height in blocks. The current structure implementation supports 2.")
            .defineInRange("largeTombstoneHeight", 2, 2, 2);

    /**
     * The ceiling is the public ABSOLUTE_MAX_COMPRESSED_PHOTO_BYTES constant, so this bound and
     * any other reader of that constant move together if it changes. The default of 220000 sits
     * 42144 bytes below 262144, and the floor is 256 bytes.
     */
    private static final ModConfigSpec.IntValue MAX_COMPRESSED_PHOTO_BYTES = BUILDER
            .comment("Maximum compressed color photo size accepted from clients. Higher values preserve RGB888 detail before falling back to compact RGB formats.")
            .defineInRange("maxCompressedPhotoBytes", 220000, 256, ABSOLUTE_MAX_COMPRESSED_PHOTO_BYTES);

    /**
     * Width and height share the 32 to 256 bound but not their defaults. For example, 192 by 256
     * is 49152 pixels, which at three bytes per pixel for RGB888 is 147456 bytes before
     * compression; the largest allowed size, 256 by 256, is 196608 bytes.
     */
    private static final ModConfigSpec.IntValue PHOTO_WIDTH = BUILDER
            .comment("Stored death photo width. Raising this improves tombstone photo clarity at the cost of network/storage size.")
            .defineInRange("photoWidth", 192, 32, 256);

    private static final ModConfigSpec.IntValue PHOTO_HEIGHT = BUILDER
            .comment("Stored death photo height. Raising this improves tombstone photo clarity at the cost of network/storage size.")
            .defineInRange("photoHeight", 256, 32, 256);

    /**
     * Accepts 1 to 100000 records; zero is outside the range and cannot be configured.
     */
    private static final ModConfigSpec.IntValue MAX_STORED_PHOTOS = BUILDER
            .comment("Maximum number of death photo records kept in SavedData.")
            .defineInRange("maxStoredPhotos", 10000, 1, 100000);

    /**
     * Separate key from photoTransferTimeoutSeconds further down; this one allows up to 300
     * seconds, where that one stops at 120.
     */
    private static final ModConfigSpec.IntValue PENDING_PHOTO_TIMEOUT_SECONDS = BUILDER
            .comment("Seconds before a pending photo upload request expires.")
            .defineInRange("pendingPhotoTimeoutSeconds", 30, 5, 300);

    private static final ModConfigSpec.BooleanValue ALLOW_FUNNY_EPITAPHS = BUILDER
            .comment("Use short funny death text for a few common damage types.")
            .define("allowFunnyEpitaphs", false);

    private static final ModConfigSpec.BooleanValue ENABLE_PHOTO_CLEANUP = BUILDER
            .comment("Reserved maintenance toggle. Stored photos are not deleted automatically unless this is enabled.")
            .define("enablePhotoCleanup", false);

    /**
     * The upper bound of 3650 days is ten 365-day years.
     */
    private static final ModConfigSpec.IntValue CLEANUP_OLDER_THAN_DAYS = BUILDER
            .comment("Delete photos older than this many days when cleanup is enabled. 0 disables age cleanup.")
            .defineInRange("cleanupOlderThanDays", 0, 0, 3650);

    private static final ModConfigSpec.IntValue MAX_PHOTOS_PER_PLAYER = BUILDER
            .comment("Maximum stored photos per player when cleanup is enabled. 0 means unlimited.")
            .defineInRange("maxPhotosPerPlayer", 0, 0, 100000);

    private static final ModConfigSpec.BooleanValue SHOW_PHOTO_ID_IN_TOOLTIP = BUILDER
            .comment("Show death photo UUIDs in tombstone item tooltips.")
            .define("showPhotoIdInTooltip", false);

    private static final ModConfigSpec.BooleanValue ALLOW_BREAKING_TOMBSTONE_BY_HAND = BUILDER
            .comment("Allow survival players to break a tombstone by hand and still receive its single item drop.")
            .define("allowBreakingTombstoneByHand", true);

    private static final ModConfigSpec.BooleanValue ENABLE_PHOTO_EXTRACTION_RECIPE = BUILDER
            .comment("Enable the special recipe that extracts a memorial photo and returns an empty tombstone.")
            .define("enablePhotoExtractionRecipe", true);

    private static final ModConfigSpec.BooleanValue ENABLE_WALL_MEMORIAL_PHOTOS = BUILDER
            .comment("Allow memorial photo items to be placed as hanging wall entities.")
            .define("enableWallMemorialPhotos", true);

    private static final ModConfigSpec.BooleanValue CONSUME_PHOTO_WHEN_ATTACHED = BUILDER
            .comment("Consume a memorial photo item when it is attached to an empty tombstone.")
            .define("consumePhotoWhenAttachedToTombstone", true);

    private static final ModConfigSpec.BooleanValue COPY_PNG_PATH_ON_TOMBSTONE_INTERACTION = BUILDER
            .comment("Copy the local prototype PNG path when a player uses a photographed tombstone with an empty hand. Disabled for release privacy.")
            .define("copyPngPathOnTombstoneInteraction", false);

    /**
     * From here on the definitions have no comment call, so these keys carry no description text
     * of their own in the config file.
     */
    private static final ModConfigSpec.BooleanValue EXPLOSION_PROOF_TOMBSTONES = BUILDER
            .define("explosionProofTombstones", true);

    private static final ModConfigSpec.BooleanValue STORE_ITEMS_IN_TOMBSTONE = BUILDER
            .define("storeItemsInTombstone", true);

    /**
     * Default 54 within a range of 41 to 108; the maximum is exactly twice the default.
     */
    private static final ModConfigSpec.IntValue GRAVE_INVENTORY_SLOTS = BUILDER
            .defineInRange("graveInventorySlots", 54, 41, 108);

    private static final ModConfigSpec.BooleanValue ALLOW_GRAVE_AUTOMATION = BUILDER
            .define("allowGraveAutomation", false);

    private static final ModConfigSpec.BooleanValue ALLOW_PUTTING_ITEMS_INTO_GRAVE = BUILDER
            .define("allowPuttingItemsIntoGrave", false);

    /**
     * At Minecraft's standard 20 ticks per second, the default of 60 ticks is 3 seconds, and the
     * range spans 1 to 60 seconds.
     */
    private static final ModConfigSpec.IntValue GRAVE_PLACEMENT_TIMEOUT_TICKS = BUILDER
            .defineInRange("gravePlacementTimeoutTicks", 60, 20, 1200);

    private static final ModConfigSpec.BooleanValue DEBUG_GRAVE_INVENTORY = BUILDER
            .define("debugGraveInventory", false);

    private static final ModConfigSpec.BooleanValue ENABLE_SERVER_PHOTO_STORAGE = BUILDER
            .define("enableServerPhotoStorage", true);

    /**
     * Written as multiplications for readability. The default is 8388608 bytes (8 MiB), and the
     * range runs from 262144 to 33554432 bytes (256 KiB to 32 MiB). The floor has the same value
     * as ABSOLUTE_MAX_COMPRESSED_PHOTO_BYTES, but it is a separate literal, so changing the
     * constant does not move it.
     */
    private static final ModConfigSpec.IntValue MAX_PHOTO_BYTES = BUILDER
            .defineInRange("maxPhotoBytes", 8 * 1024 * 1024, 256 * 1024, 32 * 1024 * 1024);

    /**
     * The upload and download chunk sizes are independent keys with the same 24576-byte default
     * and 4096 to 32768 range; changing one leaves the other as it is.
     */
    private static final ModConfigSpec.IntValue PHOTO_UPLOAD_CHUNK_BYTES = BUILDER
            .defineInRange("photoUploadChunkBytes", 24 * 1024, 4 * 1024, 32 * 1024);

    private static final ModConfigSpec.IntValue PHOTO_DOWNLOAD_CHUNK_BYTES = BUILDER
            .defineInRange("photoDownloadChunkBytes", 24 * 1024, 4 * 1024, 32 * 1024);

    /**
     * Per-player count held between 1 and 4, with 2 by default.
     */
    private static final ModConfigSpec.IntValue MAX_CONCURRENT_PHOTO_TRANSFERS = BUILDER
            .defineInRange("maxConcurrentPhotoTransfersPerPlayer", 2, 1, 4);

    private static final ModConfigSpec.IntValue PHOTO_TRANSFER_TIMEOUT_SECONDS = BUILDER
            .defineInRange("photoTransferTimeoutSeconds", 30, 5, 120);

    private static final ModConfigSpec.BooleanValue GIVE_RECOVERY_KEY_ON_RESPAWN = BUILDER
            .define("giveRecoveryKeyOnRespawn", true);

    private static final ModConfigSpec.BooleanValue RECOVERY_KEY_CONSUMED_ON_USE = BUILDER
            .define("recoveryKeyConsumedOnUse", true);

    private static final ModConfigSpec.BooleanValue KEEP_SPENT_RECOVERY_KEY = BUILDER
            .define("keepSpentRecoveryKey", false);

    private static final ModConfigSpec.BooleanValue RECOVERY_KEY_ACROSS_DIMENSIONS = BUILDER
            .define("recoveryKeyWorksAcrossDimensions", true);

    private static final ModConfigSpec.BooleanValue STOLEN_RECOVERY_KEYS_WORK = BUILDER
            .define("stolenRecoveryKeysWork", false);

    private static final ModConfigSpec.BooleanValue REMOVE_GRAVE_AFTER_KEY_USE = BUILDER
            .define("removeGraveAfterKeyUse", true);

    private static final ModConfigSpec.BooleanValue STORE_EXPERIENCE_IN_GRAVE = BUILDER
            .define("storeExperienceInGrave", true);

    /**
     * The range holds this to 0 through 100, so readers receive a whole percentage without
     * clamping it themselves.
     */
    private static final ModConfigSpec.IntValue EXPERIENCE_RECOVERY_PERCENT = BUILDER
            .defineInRange("experienceRecoveryPercent", 100, 0, 100);

    private static final ModConfigSpec.BooleanValue SUPPRESS_EXPERIENCE_ORBS = BUILDER
            .define("suppressExperienceOrbDrops", true);

    private static final ModConfigSpec.BooleanValue ENABLE_EXTERNAL_INVENTORY_PROVIDERS = BUILDER
            .define("enableExternalInventoryProviders", true);

    private static final ModConfigSpec.BooleanValue ENABLE_CURIOS_INTEGRATION = BUILDER
            .define("enableCuriosIntegration", true);

    private static final ModConfigSpec.BooleanValue RESTORE_EXTERNAL_ORIGINAL_SLOTS = BUILDER
            .define("restoreExternalItemsToOriginalSlots", true);

    private static final ModConfigSpec.BooleanValue EXTERNAL_OVERFLOW_TO_MAIN = BUILDER
            .define("externalInventoryOverflowToMainInventory", true);

    private static final ModConfigSpec.BooleanValue ENABLE_GRAVE_GUI = BUILDER
            .define("enableGraveGui", true);

    private static final ModConfigSpec.BooleanValue ENABLE_TAKE_ALL_BUTTON = BUILDER
            .define("enableTakeAllButton", true);

    private static final ModConfigSpec.BooleanValue ENABLE_EXTRACT_PHOTO_BUTTON = BUILDER
            .define("enableExtractPhotoButton", true);

    private static final ModConfigSpec.BooleanValue ENABLE_CLAIM_XP_BUTTON = BUILDER
            .comment("Deprecated compatibility key. Experience is recovered by Take All and no separate XP button is rendered.")
            .define("enableClaimXpButton", false);

    private static final ModConfigSpec.BooleanValue ENFORCE_GRAVE_ACCESS_POLICY = BUILDER
            .define("enforceGraveAccessPolicy", false);

    private static final ModConfigSpec.BooleanValue GRAVES_PUBLIC_WHILE_DISABLED = BUILDER
            .define("gravesArePublicWhileAccessSystemDisabled", true);

    private static final ModConfigSpec.BooleanValue ALLOW_OPERATOR_GRAVE_ACCESS = BUILDER
            .define("allowOperatorGraveAccess", true);

    /**
     * 10080 minutes is 7 days. Zero is inside this range, unlike
     * removeEmptyPublicGravesAfterMinutes, whose floor is 1.
     */
    private static final ModConfigSpec.IntValue GRAVE_BECOMES_PUBLIC_MINUTES = BUILDER
            .defineInRange("graveBecomesPublicAfterMinutes", 60, 0, 10080);

    private static final ModConfigSpec.BooleanValue ENABLE_TIMED_PUBLIC_ACCESS = BUILDER
            .define("enableTimedPublicAccess", true);

    private static final ModConfigSpec.BooleanValue AUTO_REMOVE_EMPTY_PUBLIC_GRAVES = BUILDER
            .define("autoRemoveEmptyPublicGraves", false);

    /**
     * The upper bound of 43200 minutes is 30 days.
     */
    private static final ModConfigSpec.IntValue REMOVE_EMPTY_PUBLIC_GRAVES_MINUTES = BUILDER
            .defineInRange("removeEmptyPublicGravesAfterMinutes", 180, 1, 43200);

    /**
     * Must come after every define, because build() captures what the builder holds at this point;
     * a value defined below this line would not be part of SPEC.
     */
    public static final ModConfigSpec SPEC = BUILDER.build();

    /**
     * Mirror fields read by the rest of the mod. Their initial values repeat the spec defaults, so
     * code that runs before the first ModConfigEvent sees the same settings a fresh file would
     * give. Changing a default means changing it both here and in the matching define.
     */
    public static boolean enableDeathScreenshotPrototype = true;
    public static boolean enableLegacyTombstonePipeline = false;
    public static boolean enableMultiblockTombstone = false;
    public static boolean enableTombstonePlacement = true;
    public static boolean enableDeathPhotoCapture = true;
    public static boolean allowReplacePlants = true;
    public static boolean giveItemIfPlacementFails = true;
    public static boolean voidGraveUseLastSafePosition = true;
    public static boolean voidGraveFallbackToRespawnPoint = true;
    public static boolean voidGraveFallbackToWorldSpawn = true;
    public static int voidGraveSearchRadius = 16;
    public static boolean allowRemoteRecoveryWithoutPhysicalGrave = true;
    public static boolean graveInWater = false;
    public static boolean respectBlockEntityBlocks = true;
    public static boolean neverReplaceNonAir = false;
    /**
     * Holds the value derived in onLoad, not the raw useLargeTombstone key.
     */
    public static boolean useLargeTombstone = false;
    public static boolean legacySingleBlockTombstone = true;
    public static int largeTombstoneWidth = 2;
    public static int largeTombstoneHeight = 2;
    public static int maxCompressedPhotoBytes = 220000;
    public static int photoWidth = 192;
    public static int photoHeight = 256;
    public static int maxStoredPhotos = 10000;
    public static int pendingPhotoTimeoutSeconds = 30;
    public static boolean allowFunnyEpitaphs = false;
    public static boolean enablePhotoCleanup = false;
    public static int cleanupOlderThanDays = 0;
    public static int maxPhotosPerPlayer = 0;
    public static boolean showPhotoIdInTooltip = false;
    public static boolean allowBreakingTombstoneByHand = true;
    public static boolean enablePhotoExtractionRecipe = true;
    public static boolean enableWallMemorialPhotos = true;
    public static boolean consumePhotoWhenAttachedToTombstone = true;
    public static boolean copyPngPathOnTombstoneInteraction = false;
    public static boolean explosionProofTombstones = true;
    public static boolean storeItemsInTombstone = true;
    public static int graveInventorySlots = 54;
    public static boolean allowGraveAutomation = false;
    public static boolean allowPuttingItemsIntoGrave = false;
    public static int gravePlacementTimeoutTicks = 60;
    public static boolean debugGraveInventory = false;
    public static boolean enableServerPhotoStorage = true;
    /**
     * Same arithmetic as the define: 8388608 bytes.
     */
    public static int maxPhotoBytes = 8 * 1024 * 1024;
    public static int photoUploadChunkBytes = 24 * 1024;
    public static int photoDownloadChunkBytes = 24 * 1024;
    public static int maxConcurrentPhotoTransfersPerPlayer = 2;
    public static int photoTransferTimeoutSeconds = 30;
    public static boolean giveRecoveryKeyOnRespawn = true;
    public static boolean recoveryKeyConsumedOnUse = true;
    public static boolean keepSpentRecoveryKey = false;
    public static boolean recoveryKeyWorksAcrossDimensions = true;
    public static boolean stolenRecoveryKeysWork = false;
    public static boolean removeGraveAfterKeyUse = true;
    public static boolean storeExperienceInGrave = true;
    public static int experienceRecoveryPercent = 100;
    public static boolean suppressExperienceOrbDrops = true;
    public static boolean enableExternalInventoryProviders = true;
    public static boolean enableCuriosIntegration = true;
    public static boolean restoreExternalItemsToOriginalSlots = true;
    public static boolean externalInventoryOverflowToMainInventory = true;
    public static boolean enableGraveGui = true;
    public static boolean enableTakeAllButton = true;
    public static boolean enableExtractPhotoButton = true;
    public static boolean enableClaimXpButton = false;
    public static boolean enforceGraveAccessPolicy = false;
    public static boolean gravesArePublicWhileAccessSystemDisabled = true;
    public static boolean allowOperatorGraveAccess = true;
    public static int graveBecomesPublicAfterMinutes = 60;
    public static boolean enableTimedPublicAccess = true;
    public static boolean autoRemoveEmptyPublicGraves = false;
    public static int removeEmptyPublicGravesAfterMinutes = 180;

    /**
     * Copies every spec value into its mirror field. ModConfigEvent is a parent type, so each
     * config event subtype delivered for SPEC reaches this method, and each run overwrites all of
     * the fields.
     */
    @SubscribeEvent
    static void onLoad(final ModConfigEvent event) {
        // Config events arrive per registered config, so a reference comparison with SPEC skips
        // events for any other config; without it, another file's event would trigger reads from
        // this spec.
        if (event.getConfig().getSpec() != SPEC) {
            return;
        }

        // The assignments can run in any order, except that enableMultiblockTombstone must be
        // assigned before the derived tombstone flags below read it.
        enableDeathScreenshotPrototype = ENABLE_DEATH_SCREENSHOT_PROTOTYPE.get();
        enableLegacyTombstonePipeline = ENABLE_LEGACY_TOMBSTONE_PIPELINE.get();
        enableMultiblockTombstone = ENABLE_MULTIBLOCK_TOMBSTONE.get();
        enableTombstonePlacement = ENABLE_TOMBSTONE_PLACEMENT.get();
        enableDeathPhotoCapture = ENABLE_DEATH_PHOTO_CAPTURE.get();
        allowReplacePlants = ALLOW_REPLACE_PLANTS.get();
        giveItemIfPlacementFails = GIVE_ITEM_IF_PLACEMENT_FAILS.get();
        voidGraveUseLastSafePosition = VOID_GRAVE_USE_LAST_SAFE_POSITION.get();
        voidGraveFallbackToRespawnPoint = VOID_GRAVE_FALLBACK_TO_RESPAWN_POINT.get();
        voidGraveFallbackToWorldSpawn = VOID_GRAVE_FALLBACK_TO_WORLD_SPAWN.get();
        voidGraveSearchRadius = VOID_GRAVE_SEARCH_RADIUS.get();
        allowRemoteRecoveryWithoutPhysicalGrave = ALLOW_REMOTE_RECOVERY_WITHOUT_PHYSICAL_GRAVE.get();
        graveInWater = GRAVE_IN_WATER.get();
        respectBlockEntityBlocks = RESPECT_BLOCK_ENTITY_BLOCKS.get();
        neverReplaceNonAir = NEVER_REPLACE_NON_AIR.get();
        // Worked case: with enableMultiblockTombstone false and useLargeTombstone true in the
        // file, this yields false, and the check below then forces legacySingleBlockTombstone to
        // true even if the file says false. useLargeTombstone only becomes true when both keys are
        // true.
        useLargeTombstone = enableMultiblockTombstone && USE_LARGE_TOMBSTONE.get();
        legacySingleBlockTombstone = LEGACY_SINGLE_BLOCK_TOMBSTONE.get();
        // This overrides the value just read, so it has to stay after the assignment above it.
        if (!enableMultiblockTombstone) {
            legacySingleBlockTombstone = true;
        }
        largeTombstoneWidth = LARGE_TOMBSTONE_WIDTH.get();
        largeTombstoneHeight = LARGE_TOMBSTONE_HEIGHT.get();
        // Integer reads from here need no bounds checks because each define's range has already
        // applied; for example, maxCompressedPhotoBytes always lands between 256 and 262144.
        maxCompressedPhotoBytes = MAX_COMPRESSED_PHOTO_BYTES.get();
        photoWidth = PHOTO_WIDTH.get();
        photoHeight = PHOTO_HEIGHT.get();
        maxStoredPhotos = MAX_STORED_PHOTOS.get();
        pendingPhotoTimeoutSeconds = PENDING_PHOTO_TIMEOUT_SECONDS.get();
        allowFunnyEpitaphs = ALLOW_FUNNY_EPITAPHS.get();
        enablePhotoCleanup = ENABLE_PHOTO_CLEANUP.get();
        cleanupOlderThanDays = CLEANUP_OLDER_THAN_DAYS.get();
        maxPhotosPerPlayer = MAX_PHOTOS_PER_PLAYER.get();
        showPhotoIdInTooltip = SHOW_PHOTO_ID_IN_TOOLTIP.get();
        allowBreakingTombstoneByHand = ALLOW_BREAKING_TOMBSTONE_BY_HAND.get();
        enablePhotoExtractionRecipe = ENABLE_PHOTO_EXTRACTION_RECIPE.get();
        enableWallMemorialPhotos = ENABLE_WALL_MEMORIAL_PHOTOS.get();
        consumePhotoWhenAttachedToTombstone = CONSUME_PHOTO_WHEN_ATTACHED.get();
        copyPngPathOnTombstoneInteraction = COPY_PNG_PATH_ON_TOMBSTONE_INTERACTION.get();
        explosionProofTombstones = EXPLOSION_PROOF_TOMBSTONES.get();
        storeItemsInTombstone = STORE_ITEMS_IN_TOMBSTONE.get();
        graveInventorySlots = GRAVE_INVENTORY_SLOTS.get();
        allowGraveAutomation = ALLOW_GRAVE_AUTOMATION.get();
        allowPuttingItemsIntoGrave = ALLOW_PUTTING_ITEMS_INTO_GRAVE.get();
        gravePlacementTimeoutTicks = GRAVE_PLACEMENT_TIMEOUT_TICKS.get();
        debugGraveInventory = DEBUG_GRAVE_INVENTORY.get();
        enableServerPhotoStorage = ENABLE_SERVER_PHOTO_STORAGE.get();
        maxPhotoBytes = MAX_PHOTO_BYTES.get();
        photoUploadChunkBytes = PHOTO_UPLOAD_CHUNK_BYTES.get();
        photoDownloadChunkBytes = PHOTO_DOWNLOAD_CHUNK_BYTES.get();
        maxConcurrentPhotoTransfersPerPlayer = MAX_CONCURRENT_PHOTO_TRANSFERS.get();
        photoTransferTimeoutSeconds = PHOTO_TRANSFER_TIMEOUT_SECONDS.get();
        giveRecoveryKeyOnRespawn = GIVE_RECOVERY_KEY_ON_RESPAWN.get();
        recoveryKeyConsumedOnUse = RECOVERY_KEY_CONSUMED_ON_USE.get();
        keepSpentRecoveryKey = KEEP_SPENT_RECOVERY_KEY.get();
        recoveryKeyWorksAcrossDimensions = RECOVERY_KEY_ACROSS_DIMENSIONS.get();
        stolenRecoveryKeysWork = STOLEN_RECOVERY_KEYS_WORK.get();
        removeGraveAfterKeyUse = REMOVE_GRAVE_AFTER_KEY_USE.get();
        storeExperienceInGrave = STORE_EXPERIENCE_IN_GRAVE.get();
        experienceRecoveryPercent = EXPERIENCE_RECOVERY_PERCENT.get();
        suppressExperienceOrbDrops = SUPPRESS_EXPERIENCE_ORBS.get();
        enableExternalInventoryProviders = ENABLE_EXTERNAL_INVENTORY_PROVIDERS.get();
        enableCuriosIntegration = ENABLE_CURIOS_INTEGRATION.get();
        restoreExternalItemsToOriginalSlots = RESTORE_EXTERNAL_ORIGINAL_SLOTS.get();
        externalInventoryOverflowToMainInventory = EXTERNAL_OVERFLOW_TO_MAIN.get();
        enableGraveGui = ENABLE_GRAVE_GUI.get();
        enableTakeAllButton = ENABLE_TAKE_ALL_BUTTON.get();
        enableExtractPhotoButton = ENABLE_EXTRACT_PHOTO_BUTTON.get();
        // Still copied even though the key is described as deprecated, so a file that sets it to
        // true changes this field.
        enableClaimXpButton = ENABLE_CLAIM_XP_BUTTON.get();
        enforceGraveAccessPolicy = ENFORCE_GRAVE_ACCESS_POLICY.get();
        gravesArePublicWhileAccessSystemDisabled = GRAVES_PUBLIC_WHILE_DISABLED.get();
        allowOperatorGraveAccess = ALLOW_OPERATOR_GRAVE_ACCESS.get();
        graveBecomesPublicAfterMinutes = GRAVE_BECOMES_PUBLIC_MINUTES.get();
        enableTimedPublicAccess = ENABLE_TIMED_PUBLIC_ACCESS.get();
        autoRemoveEmptyPublicGraves = AUTO_REMOVE_EMPTY_PUBLIC_GRAVES.get();
        // Last copy. A key added to the spec needs a matching field and a line here, or its field
        // keeps its initial hard-coded value.
        removeEmptyPublicGravesAfterMinutes = REMOVE_EMPTY_PUBLIC_GRAVES_MINUTES.get();
    }
}
