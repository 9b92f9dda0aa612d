/*
 * Defines the mod's client-side settings as a NeoForge config spec and copies each value into a
 * public static field that other code reads. Every spec entry is appended to one shared builder in
 * declaration order, and the builder becomes SPEC only after the last entry is defined. The public
 * fields start with the same defaults as their entries, so they hold usable values before any
 * config file has loaded. When a config event for this spec arrives, onLoad reads the entries into
 * the fields. It also repairs min/max pairs whose allowed ranges overlap and maps free-text
 * options onto a fixed set of uppercase names.
 */
package com.dorberio.funny_graveyards;

import java.util.Locale;

import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.config.ModConfigEvent;
import net.neoforged.neoforge.common.ModConfigSpec;

@EventBusSubscriber(modid = "funny_graveyards")
public class ClientConfig {
    /**
     * Each comment(...).define(...) chain below appends one entry to this builder, so entries
     * appear in the generated file in the order written here. The builder must be declared above
     * every entry because static initializers run top to bottom.
     */
    private static final ModConfigSpec.Builder BUILDER = new ModConfigSpec.Builder();

    /**
     * define(key, default) creates a boolean entry. The key string, not the Java constant name, is
     * what the file stores, so a renamed key is read as a new entry carrying its default.
     */
    private static final ModConfigSpec.BooleanValue USE_REAL_OFFSCREEN_RENDER = BUILDER
            .comment("Try to render death photos through a real offscreen world RenderTarget before falling back.")
            .define("useRealOffscreenRender", true);
    private static final ModConfigSpec.BooleanValue USE_REAL_SAME_MOMENT_CAPTURE = BUILDER
            .comment("Capture death photos immediately when the client receives the death request, before respawn/screen state can hide the real player.")
            .define("useRealSameMomentCapture", true);
    private static final ModConfigSpec.BooleanValue FALLBACK_TO_MEMORY_SNAPSHOT = BUILDER
            .comment("Use the older world-data memory snapshot when real offscreen rendering fails. Disabled by default so failed real captures are honest.")
            .define("fallbackToMemorySnapshot", false);
    /**
     * The file key is captureDelayTicks, not the constant's name. Zero lies inside the range 0 to
     * 10, so a delay of no ticks is a valid stored value.
     */
    private static final ModConfigSpec.IntValue DEATH_SCREENSHOT_CAPTURE_DELAY_TICKS = BUILDER
            .comment("Ticks to wait after the server death event before capturing the prototype screenshot.")
            .defineInRange("captureDelayTicks", 1, 0, 10);
    private static final ModConfigSpec.IntValue DEATH_SCREENSHOT_RESOLUTION = BUILDER
            .comment("Legacy offscreen resolution. Complete normal-frame capture always reads the current game framebuffer.")
            .defineInRange("deathScreenshotResolution", 1024, 256, 2048);
    /**
     * The last two arguments of defineInRange are the allowed minimum and maximum. The min
     * distance may go up to 24 while the max may go down to 8, so a file can hold min above max;
     * onLoad repairs that pair after reading it.
     */
    private static final ModConfigSpec.DoubleValue DEATH_CAMERA_MIN_DISTANCE = BUILDER
            .comment("Minimum prototype death camera distance in blocks.")
            .defineInRange("deathCameraMinDistance", 10.0D, 4.0D, 24.0D);
    /**
     * Its range is fixed on its own and is not tied to the min and max entries, so onLoad clamps
     * the loaded value between them.
     */
    private static final ModConfigSpec.DoubleValue DEATH_CAMERA_PREFERRED_DISTANCE = BUILDER
            .comment("Preferred cinematic death camera distance. Candidates at this distance are scored first.")
            .defineInRange("deathCameraPreferredDistance", 16.0D, 6.0D, 32.0D);
    private static final ModConfigSpec.DoubleValue DEATH_CAMERA_MAX_DISTANCE = BUILDER
            .comment("Maximum prototype death camera distance in blocks.")
            .defineInRange("deathCameraMaxDistance", 24.0D, 8.0D, 40.0D);
    private static final ModConfigSpec.DoubleValue DEATH_CAMERA_PREFERRED_HEIGHT = BUILDER
            .comment("Preferred prototype death camera height above the death point.")
            .defineInRange("deathCameraPreferredHeight", 6.0D, 2.0D, 16.0D);
    /**
     * Max height may be stored as low as 3 while preferred height may reach 16, so onLoad raises
     * max height to the preferred height whenever the stored max is smaller.
     */
    private static final ModConfigSpec.DoubleValue DEATH_CAMERA_MAX_HEIGHT = BUILDER
            .comment("Maximum prototype death camera height above the death point.")
            .defineInRange("deathCameraMaxHeight", 10.0D, 3.0D, 24.0D);
    /**
     * The range runs from -1 to 2.5; it is the only camera offset here that admits negative
     * values.
     */
    private static final ModConfigSpec.DoubleValue DEATH_CAMERA_LOOK_DOWN_OFFSET = BUILDER
            .comment("Small upward target offset that keeps the camera looking down at the real body instead of the ground.")
            .defineInRange("deathCameraLookDownOffset", 0.6D, -1.0D, 2.5D);
    /**
     * The file key is brightenDarkScenes, which differs from the constant name, so searches for
     * the constant will not find the key in a config file.
     */
    private static final ModConfigSpec.BooleanValue BRIGHTEN_DARK_DEATH_SCREENSHOTS = BUILDER
            .comment("Reserved for a later lighting pass. Complete normal-frame capture does not alter brightness.")
            .define("brightenDarkScenes", true);
    private static final ModConfigSpec.BooleanValue PRESERVE_REAL_COLORS = BUILDER
            .comment("Keep the prototype screenshot in real color. No engraving, fake overlay, or stylized filter is applied.")
            .define("preserveRealColors", true);
    /**
     * The file key is savePngToDisk, which differs from the constant name.
     */
    private static final ModConfigSpec.BooleanValue SAVE_DEATH_SCREENSHOT_PNG = BUILDER
            .comment("Save prototype death screenshots as PNG files in the debug directory. Intended for diagnostics only.")
            .define("savePngToDisk", false);
    private static final ModConfigSpec.IntValue RENDER_RESOLUTION = BUILDER
            .comment("Internal virtual scene resolution before one high-quality downscale. Higher values make grass, leaves, and player details clearer.")
            .defineInRange("renderResolution", 1024, 128, 1536);
    /**
     * The file key is clientPhotoCacheEntries; the loaded count lands in photoCacheSize.
     */
    private static final ModConfigSpec.IntValue PHOTO_CACHE_SIZE = BUILDER
            .comment("Maximum decoded death photo textures cached on the client.")
            .defineInRange("clientPhotoCacheEntries", 128, 16, 2048);
    private static final ModConfigSpec.BooleanValue CLIENT_PHOTO_DISK_CACHE = BUILDER
            .comment("Keep server-downloaded photo PNGs in the local cache between sessions.")
            .define("clientPhotoDiskCache", true);
    private static final ModConfigSpec.IntValue REQUEST_COOLDOWN_TICKS = BUILDER
            .comment("Minimum ticks between repeated requests for the same photo.")
            .defineInRange("requestCooldownTicks", 100, 20, 1200);
    /**
     * This pair is separate from the deathCamera distances above. Their ranges, 1 to 12 and 2 to
     * 18, overlap, so onLoad repairs an inverted pair and derives cameraDistance from the two.
     */
    private static final ModConfigSpec.DoubleValue CAMERA_MIN_DISTANCE = BUILDER
            .comment("Minimum cinematic death camera distance. Larger values move the memorial shot farther from the player.")
            .defineInRange("cameraMinDistance", 4.8D, 1.0D, 12.0D);
    private static final ModConfigSpec.DoubleValue CAMERA_MAX_DISTANCE = BUILDER
            .comment("Maximum cinematic death camera distance. Larger values show more of the death scene without losing the player.")
            .defineInRange("cameraMaxDistance", 8.0D, 2.0D, 18.0D);
    private static final ModConfigSpec.DoubleValue CAMERA_DEFAULT_HEIGHT = BUILDER
            .comment("Default height offset for cinematic death camera candidates. Higher values create a gentle above-side memorial angle.")
            .defineInRange("cameraDefaultHeight", 3.0D, 0.4D, 6.0D);
    private static final ModConfigSpec.DoubleValue CAMERA_FOV = BUILDER
            .comment("Virtual camera field of view used by composition heuristics. Slightly wider values include more scene; too high can look fish-eye.")
            .defineInRange("cameraFov", 49.0D, 30.0D, 75.0D);
    /**
     * Besides its own range of 35 to 58, the loaded value is clamped by onLoad between the min and
     * max death photo FOV entries below.
     */
    private static final ModConfigSpec.DoubleValue DEATH_PHOTO_FOV = BUILDER
            .comment("Actual temporary FOV used while rendering death photos. Default is slightly wider without returning fish-eye distortion.")
            .defineInRange("deathPhotoFov", 49.0D, 35.0D, 58.0D);
    /**
     * Min FOV may reach 55 while max FOV may drop to 35, so the two can be stored inverted; onLoad
     * raises max to min in that case.
     */
    private static final ModConfigSpec.DoubleValue MIN_DEATH_PHOTO_FOV = BUILDER
            .comment("Lower safety clamp for death photo FOV.")
            .defineInRange("minDeathPhotoFov", 35.0D, 25.0D, 55.0D);
    private static final ModConfigSpec.DoubleValue MAX_DEATH_PHOTO_FOV = BUILDER
            .comment("Upper safety clamp for death photo FOV.")
            .defineInRange("maxDeathPhotoFov", 58.0D, 35.0D, 80.0D);
    private static final ModConfigSpec.IntValue CAMERA_CANDIDATE_COUNT = BUILDER
            .comment("Maximum number of generated cinematic camera candidates to score.")
            .defineInRange("cameraCandidateCount", 24, 4, 96);
    private static final ModConfigSpec.IntValue ENGRAVING_LEVELS = BUILDER
            .comment("Number of grayscale levels in engraved death photos.")
            .defineInRange("engravingLevels", 12, 4, 32);
    private static final ModConfigSpec.DoubleValue ENGRAVING_CONTRAST = BUILDER
            .comment("Contrast multiplier for engraved death photos.")
            .defineInRange("engravingContrast", 1.25D, 0.5D, 2.5D);
    private static final ModConfigSpec.DoubleValue ENGRAVING_BRIGHTNESS = BUILDER
            .comment("Brightness multiplier for engraved death photos.")
            .defineInRange("engravingBrightness", 1.05D, 0.4D, 2.0D);
    private static final ModConfigSpec.BooleanValue ENGRAVING_DITHERING = BUILDER
            .comment("Apply Bayer dithering to the stone engraving photo.")
            .define("engravingDithering", true);
    private static final ModConfigSpec.BooleanValue ENGRAVING_STONE_NOISE = BUILDER
            .comment("Apply deterministic stone grain to death photos.")
            .define("engravingStoneNoise", true);
    private static final ModConfigSpec.BooleanValue ENGRAVING_VIGNETTE = BUILDER
            .comment("Apply a subtle vignette to engraved death photos.")
            .define("engravingVignette", true);
    private static final ModConfigSpec.BooleanValue ENGRAVING_BORDER = BUILDER
            .comment("Apply a carved border to engraved death photos.")
            .define("engravingBorder", true);
    /**
     * Stored as free text, so the file accepts any string. onLoad passes it through
     * normalizePhotoVisualStyle, which keeps only the two named styles in any letter case.
     */
    private static final ModConfigSpec.ConfigValue<String> PHOTO_VISUAL_STYLE = BUILDER
            .comment("Death photo visual style: COLOR_MEMORIAL or STONE_ENGRAVING.")
            .define("photoVisualStyle", "COLOR_MEMORIAL");
    private static final ModConfigSpec.BooleanValue ENABLE_STONE_ENGRAVING_LEGACY_MODE = BUILDER
            .comment("Allow the legacy grayscale stone engraving style when photoVisualStyle is STONE_ENGRAVING.")
            .define("enableStoneEngravingLegacyMode", false);
    private static final ModConfigSpec.BooleanValue ENABLE_POST_SHARPEN = BUILDER
            .comment("Apply a gentle sharpen pass after the single high-quality downscale for color memorial photos.")
            .define("enablePostSharpen", true);
    private static final ModConfigSpec.DoubleValue POST_SHARPEN_STRENGTH = BUILDER
            .comment("Strength for the color memorial post-sharpen pass.")
            .defineInRange("postSharpenStrength", 0.22D, 0.0D, 0.75D);
    private static final ModConfigSpec.BooleanValue ENABLE_COLOR_CORRECTION = BUILDER
            .comment("Apply gentle exposure, saturation, and contrast correction to color memorial photos.")
            .define("enableColorCorrection", true);
    private static final ModConfigSpec.DoubleValue COLOR_SATURATION = BUILDER
            .comment("Color memorial saturation multiplier.")
            .defineInRange("colorSaturation", 1.05D, 0.3D, 1.8D);
    private static final ModConfigSpec.DoubleValue COLOR_CONTRAST = BUILDER
            .comment("Color memorial contrast multiplier.")
            .defineInRange("colorContrast", 1.08D, 0.5D, 1.8D);
    private static final ModConfigSpec.BooleanValue ENABLE_GENTLE_VIGNETTE = BUILDER
            .comment("Apply a very weak edge-only vignette to color memorial photos. Keep disabled to avoid visible circular darkening.")
            .define("enableGentleVignette", false);
    private static final ModConfigSpec.BooleanValue SOFTER_DITHERING = BUILDER
            .comment("Use gentler dithering so grass, leaves, and small details do not become visual noise.")
            .define("softerDithering", true);
    private static final ModConfigSpec.BooleanValue BACKGROUND_NOISE_REDUCTION = BUILDER
            .comment("Smooth the non-subject background before engraving to make the dead player easier to read.")
            .define("backgroundNoiseReduction", true);
    private static final ModConfigSpec.BooleanValue PLAYER_CONTRAST_BOOST = BUILDER
            .comment("Boost local contrast around the dead player before engraving.")
            .define("playerContrastBoost", false);
    private static final ModConfigSpec.BooleanValue FOREGROUND_SHARPEN = BUILDER
            .comment("Sharpen only the subject area instead of sharpening the whole noisy background.")
            .define("foregroundSharpen", true);
    private static final ModConfigSpec.DoubleValue MAX_DITHER_STRENGTH = BUILDER
            .comment("Maximum Bayer dithering strength for engraved death photos.")
            .defineInRange("maxDitherStrength", 2.25D, 0.0D, 8.0D);
    private static final ModConfigSpec.DoubleValue BACKGROUND_BLUR_STRENGTH = BUILDER
            .comment("Background blur strength used by the engraving noise reduction pass.")
            .defineInRange("backgroundBlurStrength", 1.25D, 0.0D, 3.0D);
    private static final ModConfigSpec.DoubleValue PLAYER_LOCAL_CONTRAST_STRENGTH = BUILDER
            .comment("Local contrast strength applied around the dead player without dark halo rings.")
            .defineInRange("playerLocalContrastStrength", 0.28D, 0.0D, 2.0D);
    private static final ModConfigSpec.BooleanValue SUBJECT_CENTERED_CROP = BUILDER
            .comment("Prefer a crop centered on the dead player instead of a purely centered crop.")
            .define("subjectCenteredCrop", true);
    private static final ModConfigSpec.BooleanValue ALLOW_DYNAMIC_CROP = BUILDER
            .comment("Allow a slightly tighter dynamic crop so the photo is about the death scene, not distant background.")
            .define("allowDynamicCrop", true);
    private static final ModConfigSpec.DoubleValue MAX_SKY_RATIO = BUILDER
            .comment("Preferred maximum sky ratio in death photos. Used as a crop hint.")
            .defineInRange("maxSkyRatio", 0.18D, 0.0D, 0.65D);
    private static final ModConfigSpec.DoubleValue PREFERRED_PLAYER_SCREEN_Y = BUILDER
            .comment("Preferred vertical screen position for the dead player in the final photo. Larger values place the body lower in the frame.")
            .defineInRange("preferredPlayerScreenY", 0.62D, 0.25D, 0.78D);
    private static final ModConfigSpec.BooleanValue DEBUG_SAVE_CAPTURED_PHOTOS_TO_DISK = BUILDER
            .comment("Save raw and engraved captured photos as PNG files in the game directory for debugging.")
            .define("debugSaveCapturedPhotosToDisk", false);
    /**
     * Free text with no list of allowed values; onLoad copies it into debugPhotoDirectory exactly
     * as read.
     */
    private static final ModConfigSpec.ConfigValue<String> DEBUG_PHOTO_DIRECTORY = BUILDER
            .comment("Directory under the game directory used for debug death-photo PNG files.")
            .define("debugPhotoDirectory", "funny_graveyards_debug");
    private static final ModConfigSpec.BooleanValue DEBUG_CAPTURE_LOGGING = BUILDER
            .comment("Log detailed death-photo capture diagnostics at debug level.")
            .define("debugCaptureLogging", false);
    private static final ModConfigSpec.BooleanValue ASYNC_PHOTO_PROCESSING = BUILDER
            .comment("Encode PNG files, write them to disk, and prepare preview pixels on a bounded worker thread.")
            .define("asyncPhotoProcessing", true);
    private static final ModConfigSpec.BooleanValue ASYNC_FRAMEBUFFER_READBACK = BUILDER
            .comment("Use a PBO and fence to defer main-framebuffer pixel mapping to a later frame.")
            .define("asyncFramebufferReadback", true);
    /**
     * The lowest allowed value is 1, so no stored setting can ask for zero frames between issuing
     * and mapping.
     */
    private static final ModConfigSpec.IntValue PBO_READBACK_DELAY_FRAMES = BUILDER
            .comment("Minimum frames between issuing PBO readback and mapping its pixels.")
            .defineInRange("pboReadbackDelayFrames", 1, 1, 3);
    private static final ModConfigSpec.BooleanValue ENABLE_SHADER_PHOTO_COMPATIBILITY = BUILDER
            .comment("Resolve the final bound shader framebuffer before HUD rendering.")
            .define("enableShaderPhotoCompatibility", true);
    /**
     * Integer attempt count bounded to 1 through 4 by the range arguments.
     */
    private static final ModConfigSpec.IntValue SHADER_CAPTURE_RETRY_FRAMES = BUILDER
            .comment("Maximum capture attempts when framebuffer readback is blank or unavailable.")
            .defineInRange("shaderCaptureRetryFrames", 2, 1, 4);
    private static final ModConfigSpec.BooleanValue SHADER_CAPTURE_DEBUG_LOGGING = BUILDER
            .comment("Log shader framebuffer bindings and pixel-variance diagnostics.")
            .define("shaderCaptureDebugLogging", false);
    private static final ModConfigSpec.BooleanValue FAIL_PHOTO_INSTEAD_OF_DISABLING_SHADERS = BUILDER
            .comment("Fail a photo cleanly instead of changing or disabling the active shader pipeline.")
            .define("failPhotoInsteadOfDisablingShaders", true);
    /**
     * The range 1 to 8 bounds the queue length that photoProcessingQueueLimit receives.
     */
    private static final ModConfigSpec.IntValue PHOTO_PROCESSING_QUEUE_LIMIT = BUILDER
            .comment("Maximum queued photo-processing jobs. New captures fail cleanly when this bounded queue is full.")
            .defineInRange("photoProcessingQueueLimit", 2, 1, 8);
    private static final ModConfigSpec.BooleanValue DEBUG_CAPTURE_PERFORMANCE = BUILDER
            .comment("Log detailed capture-stage timings. Disabled in normal gameplay.")
            .define("debugCapturePerformance", false);
    private static final ModConfigSpec.BooleanValue WRITE_CAPTURE_REPORT = BUILDER
            .comment("Write a diagnostic text report next to normal death captures.")
            .define("writeCaptureReport", false);
    private static final ModConfigSpec.BooleanValue ANNOUNCE_CAPTURE_PATH_IN_CHAT = BUILDER
            .comment("Announce saved PNG paths in chat. Normal gameplay keeps this disabled.")
            .define("announceCapturePathInChat", false);
    /**
     * Free text, normalized in onLoad, so only a case variant of CONTAIN yields CONTAIN and
     * anything else yields COVER.
     */
    private static final ModConfigSpec.ConfigValue<String> TOMBSTONE_PHOTO_DISPLAY_MODE = BUILDER
            .comment("Tombstone photo layout: COVER or CONTAIN.")
            .define("tombstonePhotoDisplayMode", "COVER");
    private static final ModConfigSpec.ConfigValue<String> WALL_PHOTO_DISPLAY_MODE = BUILDER
            .comment("Wall photo layout: COVER or CONTAIN.")
            .define("wallPhotoDisplayMode", "COVER");
    private static final ModConfigSpec.BooleanValue SUBJECT_AWARE_CROP = BUILDER
            .comment("Shift COVER UV crop to keep the photographed player inside the visible area.")
            .define("subjectAwareCrop", true);
    /**
     * Free text, normalized in onLoad, so only a case variant of NEAREST yields NEAREST and
     * anything else yields LINEAR.
     */
    private static final ModConfigSpec.ConfigValue<String> PHOTO_TEXTURE_FILTERING = BUILDER
            .comment("Dynamic photo texture filtering: LINEAR or NEAREST.")
            .define("photoTextureFiltering", "LINEAR");
    private static final ModConfigSpec.BooleanValue SHOW_SHORT_CLIPBOARD_ACTIONBAR = BUILDER
            .comment("Show a short actionbar confirmation after copying a local photo path.")
            .define("showShortClipboardActionbar", true);
    private static final ModConfigSpec.BooleanValue ENABLE_PHOTO_AUTO_EXPOSURE = BUILDER
            .comment("Apply neutral automatic exposure to dark captures on the photo worker thread.")
            .define("enablePhotoAutoExposure", true);
    private static final ModConfigSpec.DoubleValue PHOTO_EXPOSURE_TARGET = BUILDER
            .comment("Target median linear luminance below which dark captures are gently exposed.")
            .defineInRange("photoExposureTarget", 0.24D, 0.08D, 0.55D);
    private static final ModConfigSpec.DoubleValue PHOTO_MAX_EXPOSURE_MULTIPLIER = BUILDER
            .comment("Maximum exposure multiplier for dark photos.")
            .defineInRange("photoMaxExposureMultiplier", 1.8D, 1.0D, 3.0D);
    private static final ModConfigSpec.DoubleValue PHOTO_MAX_SHADOW_LIFT = BUILDER
            .comment("Maximum linear-RGB shadow lift for dark photos.")
            .defineInRange("photoMaxShadowLift", 0.08D, 0.0D, 0.2D);
    private static final ModConfigSpec.BooleanValue PRESERVE_PHOTO_HIGHLIGHTS = BUILDER
            .comment("Use a soft highlight shoulder instead of hard clipping after exposure.")
            .define("preservePhotoHighlights", true);
    private static final ModConfigSpec.BooleanValue SAVE_RAW_UNCORRECTED_CAPTURE = BUILDER
            .comment("Save an additional raw PNG for debug captures before auto exposure.")
            .define("saveRawUncorrectedCapture", false);
    private static final ModConfigSpec.BooleanValue SUPPRESS_DEBUG_OVERLAYS_IN_PHOTOS = BUILDER
            .comment("Suppress vanilla debug renderers and entity hitboxes only during the captured world frame.")
            .define("suppressDebugOverlaysInPhotos", true);
    private static final ModConfigSpec.BooleanValue GRAVE_KEY_HIGHLIGHT_ENABLED = BUILDER
            .comment("Highlight the linked loaded grave while an active recovery key is held.")
            .define("graveKeyHighlightEnabled", false);
    /**
     * Integer block distance bounded to 16 through 512.
     */
    private static final ModConfigSpec.IntValue GRAVE_KEY_HIGHLIGHT_MAX_DISTANCE = BUILDER
            .comment("Maximum distance for the recovery-key grave outline. This never loads chunks.")
            .defineInRange("graveKeyHighlightMaxDistance", 128, 16, 512);
    private static final ModConfigSpec.BooleanValue GRAVE_KEY_HIGHLIGHT_THROUGH_WALLS = BUILDER
            .comment("Render the linked grave outline through walls.")
            .define("graveKeyHighlightThroughWalls", false);
    private static final ModConfigSpec.BooleanValue GRAVE_KEY_HIGHLIGHT_PULSE = BUILDER
            .comment("Apply a subtle alpha pulse to the linked grave outline.")
            .define("graveKeyHighlightPulse", false);
    private static final ModConfigSpec.BooleanValue FORCE_MANUAL_DEAD_PLAYER_RENDER = BUILDER
            .comment("Debug/legacy only: always draw a synthetic manual dead-player overlay over the real frame.")
            .define("forceManualDeadPlayerRender", false);
    private static final ModConfigSpec.BooleanValue GUARANTEE_DEAD_PLAYER_IN_PHOTO = BUILDER
            .comment("Legacy option for synthetic dead-player overlays. Keep disabled for real death screenshots.")
            .define("guaranteeDeadPlayerInPhoto", false);
    private static final ModConfigSpec.BooleanValue ALLOW_MANUAL_DEAD_PLAYER_OVERLAY = BUILDER
            .comment("Allow synthetic manual dead-player overlays. Off by default because real captures should not fake the player.")
            .define("allowManualDeadPlayerOverlay", false);
    private static final ModConfigSpec.BooleanValue ALLOW_MANUAL_DEAD_PLAYER_RENDER_FALLBACK = BUILDER
            .comment("Legacy fallback: allow a manual dead-player overlay when the real player appears missing.")
            .define("allowManualDeadPlayerRenderFallback", false);
    private static final ModConfigSpec.BooleanValue MANUAL_DEAD_PLAYER_RED_TINT = BUILDER
            .comment("Add a subtle red hurt tint to the manual dead-player overlay.")
            .define("manualDeadPlayerRedTint", true);
    private static final ModConfigSpec.DoubleValue MANUAL_DEAD_PLAYER_SCALE = BUILDER
            .comment("Scale multiplier for the manual dead-player overlay. Higher values make the fallen body more readable.")
            .defineInRange("manualDeadPlayerScale", 1.25D, 0.5D, 2.0D);
    /**
     * Free text, normalized in onLoad to VANILLA, TILTED or LYING_EXPERIMENTAL, with any
     * unrecognized string falling back to LYING_EXPERIMENTAL.
     */
    private static final ModConfigSpec.ConfigValue<String> MANUAL_DEAD_PLAYER_POSE_MODE = BUILDER
            .comment("Manual dead-player pose mode: VANILLA, TILTED, or LYING_EXPERIMENTAL.")
            .define("manualDeadPlayerPoseMode", "LYING_EXPERIMENTAL");
    private static final ModConfigSpec.BooleanValue ENGRAVING_AUTO_EXPOSURE = BUILDER
            .comment("Automatically adjust brightness before engraving.")
            .define("engravingAutoExposure", true);
    private static final ModConfigSpec.BooleanValue ENGRAVING_SHARPEN = BUILDER
            .comment("Apply a small luminance sharpen pass before posterizing the engraving.")
            .define("engravingSharpen", true);
    /**
     * The minimum may be up to 0.9 while the maximum below may be as low as 0.1, so the pair can
     * arrive inverted; onLoad raises the maximum to the minimum.
     */
    private static final ModConfigSpec.DoubleValue MIN_READABLE_BRIGHTNESS = BUILDER
            .comment("Target minimum normalized average brightness for readable engravings.")
            .defineInRange("minReadableBrightness", 0.32D, 0.05D, 0.9D);
    private static final ModConfigSpec.DoubleValue MAX_READABLE_BRIGHTNESS = BUILDER
            .comment("Target maximum normalized average brightness for readable engravings.")
            .defineInRange("maxReadableBrightness", 0.78D, 0.1D, 0.98D);
    private static final ModConfigSpec.IntValue TOMBSTONE_TEXT_RENDER_DISTANCE = BUILDER
            .comment("Maximum distance in blocks for fine tombstone text rendering.")
            .defineInRange("tombstoneTextRenderDistance", 24, 4, 96);
    private static final ModConfigSpec.IntValue TOMBSTONE_PHOTO_RENDER_DISTANCE = BUILDER
            .comment("Maximum distance in blocks for tombstone photo rendering.")
            .defineInRange("tombstonePhotoRenderDistance", 64, 8, 160);
    /**
     * The narrowest range in the file, 0.0025 to 0.008, is a text scale factor rather than a block
     * distance.
     */
    private static final ModConfigSpec.DoubleValue TOMBSTONE_TEXT_MIN_SCALE = BUILDER
            .comment("Minimum scale used when fitting tombstone text on the front face.")
            .defineInRange("tombstoneTextMinScale", 0.0045D, 0.0025D, 0.008D);
    private static final ModConfigSpec.IntValue MAX_NAME_WIDTH_PIXELS = BUILDER
            .comment("Maximum owner name width in tombstone font pixels before trimming or scaling.")
            .defineInRange("maxNameWidthPixels", 76, 32, 128);
    private static final ModConfigSpec.BooleanValue TRIM_LONG_NAMES = BUILDER
            .comment("Trim long owner names with an ellipsis instead of letting them overflow the plate.")
            .define("trimLongNames", true);
    private static final ModConfigSpec.BooleanValue DRAW_GUI_LAYOUT_DEBUG = BUILDER
            .comment("Draw development-only colored bounds for Grave GUI layout regions.")
            .define("drawGuiLayoutDebug", false);
    private static final ModConfigSpec.BooleanValue SHOW_PHOTO_PROCESSING_PLACEHOLDER = BUILDER
            .comment("Show a development placeholder while a tombstone photo is processing.")
            .define("showPhotoProcessingPlaceholder", false);
    private static final ModConfigSpec.BooleanValue SHOW_FAILED_PHOTO_PLACEHOLDER = BUILDER
            .comment("Show a development placeholder after tombstone photo capture fails.")
            .define("showFailedPhotoPlaceholder", false);

    /**
     * Built after every define call above. An entry defined below this line would not be part of
     * SPEC, and onLoad uses this exact instance to recognize its own events.
     */
    public static final ModConfigSpec SPEC = BUILDER.build();

    /**
     * Public mirrors of the spec entries, read directly by other code. Each starts at the same
     * default as its entry, so reads that happen before onLoad runs see those defaults; onLoad
     * overwrites them on each event for SPEC.
     */
    public static boolean useRealOffscreenRender = true;
    public static boolean useRealSameMomentCapture = true;
    public static boolean fallbackToMemorySnapshot = false;
    public static int deathScreenshotCaptureDelayTicks = 1;
    public static int deathScreenshotResolution = 1024;
    /**
     * After a load, deathCameraMinDistance <= deathCameraPreferredDistance <=
     * deathCameraMaxDistance holds because of the clamps in onLoad.
     */
    public static double deathCameraMinDistance = 10.0D;
    public static double deathCameraPreferredDistance = 16.0D;
    public static double deathCameraMaxDistance = 24.0D;
    public static double deathCameraPreferredHeight = 6.0D;
    public static double deathCameraMaxHeight = 10.0D;
    public static double deathCameraLookDownOffset = 0.6D;
    public static boolean brightenDarkScenes = true;
    public static boolean preserveRealColors = true;
    public static boolean saveDeathScreenshotPng = false;
    public static int renderResolution = 1024;
    public static int photoCacheSize = 128;
    public static boolean clientPhotoDiskCache = true;
    public static int requestCooldownTicks = 100;
    public static double cameraMinDistance = 4.8D;
    public static double cameraMaxDistance = 8.0D;
    public static double cameraDefaultHeight = 3.0D;
    /**
     * Derived at class load from the two defaults just above: (4.8 + 8.0) * 0.5 = 6.4. It relies
     * on those fields being declared first, since static fields initialize in order. It has no
     * spec entry, and onLoad recomputes it from the loaded pair.
     */
    public static double cameraDistance = (cameraMinDistance + cameraMaxDistance) * 0.5D;
    /**
     * Also derived, with no spec entry of its own. It starts at cameraDefaultHeight, 3.0, and is
     * reset to the loaded default height on every load.
     */
    public static double cameraHeight = cameraDefaultHeight;
    public static double cameraFov = 49.0D;
    public static double deathPhotoFov = 49.0D;
    public static double minDeathPhotoFov = 35.0D;
    /**
     * After a load, minDeathPhotoFov <= deathPhotoFov <= maxDeathPhotoFov holds because of the
     * clamps in onLoad.
     */
    public static double maxDeathPhotoFov = 58.0D;
    public static int cameraCandidateCount = 24;
    public static int engravingLevels = 12;
    public static double engravingContrast = 1.25D;
    public static double engravingBrightness = 1.05D;
    public static boolean engravingDithering = true;
    public static boolean engravingStoneNoise = true;
    public static boolean engravingVignette = true;
    public static boolean engravingBorder = true;
    /**
     * After a load this holds only COLOR_MEMORIAL or STONE_ENGRAVING, whatever text the file
     * contains.
     */
    public static String photoVisualStyle = "COLOR_MEMORIAL";
    public static boolean enableStoneEngravingLegacyMode = false;
    public static boolean enablePostSharpen = true;
    public static double postSharpenStrength = 0.22D;
    public static boolean enableColorCorrection = true;
    public static double colorSaturation = 1.05D;
    public static double colorContrast = 1.08D;
    public static boolean enableGentleVignette = false;
    public static boolean softerDithering = true;
    public static boolean backgroundNoiseReduction = true;
    public static boolean playerContrastBoost = false;
    public static boolean foregroundSharpen = true;
    public static double maxDitherStrength = 2.25D;
    public static double backgroundBlurStrength = 1.25D;
    public static double playerLocalContrastStrength = 0.28D;
    public static boolean subjectCenteredCrop = true;
    public static boolean allowDynamicCrop = true;
    public static double maxSkyRatio = 0.18D;
    public static double preferredPlayerScreenY = 0.62D;
    /**
     * These two aliases have no spec entries; onLoad copies engravingDithering and
     * engravingStoneNoise into them, so after a load they match those two settings.
     */
    public static boolean stoneEngravingDither = true;
    public static boolean stoneEngravingNoise = true;
    public static boolean debugSaveCapturedPhotosToDisk = false;
    public static String debugPhotoDirectory = "funny_graveyards_debug";
    public static boolean debugCaptureLogging = false;
    public static boolean asyncPhotoProcessing = true;
    public static boolean asyncFramebufferReadback = true;
    public static int pboReadbackDelayFrames = 1;
    public static boolean enableShaderPhotoCompatibility = true;
    public static int shaderCaptureRetryFrames = 2;
    public static boolean shaderCaptureDebugLogging = false;
    public static boolean failPhotoInsteadOfDisablingShaders = true;
    public static int photoProcessingQueueLimit = 2;
    public static boolean debugCapturePerformance = false;
    public static boolean writeCaptureReport = false;
    public static boolean announceCapturePathInChat = false;
    /**
     * Both display-mode fields hold only COVER or CONTAIN after a load.
     */
    public static String tombstonePhotoDisplayMode = "COVER";
    public static String wallPhotoDisplayMode = "COVER";
    public static boolean subjectAwareCrop = true;
    public static String photoTextureFiltering = "LINEAR";
    public static boolean showShortClipboardActionbar = true;
    public static boolean enablePhotoAutoExposure = true;
    public static double photoExposureTarget = 0.24D;
    public static double photoMaxExposureMultiplier = 1.8D;
    public static double photoMaxShadowLift = 0.08D;
    public static boolean preservePhotoHighlights = true;
    public static boolean saveRawUncorrectedCapture = false;
    public static boolean suppressDebugOverlaysInPhotos = true;
    public static boolean graveKeyHighlightEnabled = false;
    public static int graveKeyHighlightMaxDistance = 128;
    public static boolean graveKeyHighlightThroughWalls = false;
    public static boolean graveKeyHighlightPulse = false;
    public static boolean forceManualDeadPlayerRender = false;
    public static boolean guaranteeDeadPlayerInPhoto = false;
    public static boolean allowManualDeadPlayerOverlay = false;
    public static boolean allowManualDeadPlayerRenderFallback = false;
    public static boolean manualDeadPlayerRedTint = true;
    public static double manualDeadPlayerScale = 1.25D;
    /**
     * After a load this holds one of VANILLA, TILTED or LYING_EXPERIMENTAL.
     */
    public static String manualDeadPlayerPoseMode = "LYING_EXPERIMENTAL";
    public static boolean engravingAutoExposure = true;
    public static boolean engravingSharpen = true;
    public static double minReadableBrightness = 0.32D;
    public static double maxReadableBrightness = 0.78D;
    public static int tombstoneTextRenderDistance = 24;
    public static int tombstonePhotoRenderDistance = 64;
    public static double tombstoneTextMinScale = 0.0045D;
    public static int maxNameWidthPixels = 76;
    public static boolean trimLongNames = true;
    public static boolean drawGuiLayoutDebug = false;
    public static boolean showPhotoProcessingPlaceholder = false;
    public static boolean showFailedPhotoPlaceholder = false;

    /**
     * Subscribing to the parent ModConfigEvent type means each kind of config event reaches this
     * method, including initial loading and reloading, so the mirrors are refreshed whenever the
     * file is read again.
     */
    @SubscribeEvent
    static void onLoad(ModConfigEvent event) {
        // Events for any other config spec also reach this handler. The identity comparison with
        // SPEC returns early for them, so this spec's values are read only for its own events.
        if (event.getConfig().getSpec() != SPEC) return;

        // Plain copies need no order, but several later lines use fields assigned earlier in this
        // method: the clamps, the cameraDistance midpoint and the stone-engraving aliases.
        useRealOffscreenRender = USE_REAL_OFFSCREEN_RENDER.get();
        useRealSameMomentCapture = USE_REAL_SAME_MOMENT_CAPTURE.get();
        fallbackToMemorySnapshot = FALLBACK_TO_MEMORY_SNAPSHOT.get();
        deathScreenshotCaptureDelayTicks = DEATH_SCREENSHOT_CAPTURE_DELAY_TICKS.get();
        deathScreenshotResolution = DEATH_SCREENSHOT_RESOLUTION.get();
        deathCameraMinDistance = DEATH_CAMERA_MIN_DISTANCE.get();
        deathCameraPreferredDistance = DEATH_CAMERA_PREFERRED_DISTANCE.get();
        deathCameraMaxDistance = DEATH_CAMERA_MAX_DISTANCE.get();
        // With min allowed up to 24 and max down to 8, max can arrive smaller than min. Raising it
        // keeps the interval non-empty; for example, min 20 with max 12 gives max 20.
        if (deathCameraMaxDistance < deathCameraMinDistance) {
            deathCameraMaxDistance = deathCameraMinDistance;
        }
        // Preferred distance is clamped into [min, max] after max has been fixed. Continuing the
        // example with preferred 30: min(30, 20) = 20, then max(20, 20) = 20. With the defaults
        // 10, 16 and 24 it stays 16.
        deathCameraPreferredDistance = Math.max(deathCameraMinDistance, Math.min(deathCameraPreferredDistance, deathCameraMaxDistance));
        deathCameraPreferredHeight = DEATH_CAMERA_PREFERRED_HEIGHT.get();
        // Max height is never below preferred height. Preferred 12 with a stored max of 8 gives
        // 12, while the defaults 6 and 10 give 10.
        deathCameraMaxHeight = Math.max(deathCameraPreferredHeight, DEATH_CAMERA_MAX_HEIGHT.get());
        deathCameraLookDownOffset = DEATH_CAMERA_LOOK_DOWN_OFFSET.get();
        brightenDarkScenes = BRIGHTEN_DARK_DEATH_SCREENSHOTS.get();
        preserveRealColors = PRESERVE_REAL_COLORS.get();
        saveDeathScreenshotPng = SAVE_DEATH_SCREENSHOT_PNG.get();
        renderResolution = RENDER_RESOLUTION.get();
        photoCacheSize = PHOTO_CACHE_SIZE.get();
        clientPhotoDiskCache = CLIENT_PHOTO_DISK_CACHE.get();
        requestCooldownTicks = REQUEST_COOLDOWN_TICKS.get();
        cameraMinDistance = CAMERA_MIN_DISTANCE.get();
        cameraMaxDistance = CAMERA_MAX_DISTANCE.get();
        // Same repair for the second camera pair: a stored min of 10 with max 5 gives max 10.
        if (cameraMaxDistance < cameraMinDistance) cameraMaxDistance = cameraMinDistance;
        cameraDefaultHeight = CAMERA_DEFAULT_HEIGHT.get();
        // Recomputed from the repaired pair, so it lies between them. For example, min 10 and max
        // 10 give 10, and the defaults give 6.4.
        cameraDistance = (cameraMinDistance + cameraMaxDistance) * 0.5D;
        // Resets the derived height to the freshly loaded default on every load event.
        cameraHeight = cameraDefaultHeight;
        cameraFov = CAMERA_FOV.get();
        minDeathPhotoFov = MIN_DEATH_PHOTO_FOV.get();
        maxDeathPhotoFov = MAX_DEATH_PHOTO_FOV.get();
        // Min and max FOV are both read before the requested FOV so the clamp on the next line
        // uses repaired bounds. An inverted pair is fixed here by raising max to min.
        if (maxDeathPhotoFov < minDeathPhotoFov) maxDeathPhotoFov = minDeathPhotoFov;
        // The requested FOV is clamped into [min, max]. Example: min 40, max 38 and requested 49
        // give max 40 from the line above, then min(40, 49) = 40 and max(40, 40) = 40. With
        // defaults 35, 58 and 49 the result stays 49.
        deathPhotoFov = Math.max(minDeathPhotoFov, Math.min(maxDeathPhotoFov, DEATH_PHOTO_FOV.get()));
        cameraFov = deathPhotoFov;
        cameraCandidateCount = CAMERA_CANDIDATE_COUNT.get();
        engravingLevels = ENGRAVING_LEVELS.get();
        engravingContrast = ENGRAVING_CONTRAST.get();
        engravingBrightness = ENGRAVING_BRIGHTNESS.get();
        engravingDithering = ENGRAVING_DITHERING.get();
        engravingStoneNoise = ENGRAVING_STONE_NOISE.get();
        engravingVignette = ENGRAVING_VIGNETTE.get();
        engravingBorder = ENGRAVING_BORDER.get();
        // Normalized so readers can compare against exact uppercase names; "stone_engraving"
        // becomes STONE_ENGRAVING, and "sepia" becomes COLOR_MEMORIAL.
        photoVisualStyle = normalizePhotoVisualStyle(PHOTO_VISUAL_STYLE.get());
        enableStoneEngravingLegacyMode = ENABLE_STONE_ENGRAVING_LEGACY_MODE.get();
        enablePostSharpen = ENABLE_POST_SHARPEN.get();
        postSharpenStrength = POST_SHARPEN_STRENGTH.get();
        enableColorCorrection = ENABLE_COLOR_CORRECTION.get();
        colorSaturation = COLOR_SATURATION.get();
        colorContrast = COLOR_CONTRAST.get();
        enableGentleVignette = ENABLE_GENTLE_VIGNETTE.get();
        softerDithering = SOFTER_DITHERING.get();
        backgroundNoiseReduction = BACKGROUND_NOISE_REDUCTION.get();
        playerContrastBoost = PLAYER_CONTRAST_BOOST.get();
        foregroundSharpen = FOREGROUND_SHARPEN.get();
        maxDitherStrength = MAX_DITHER_STRENGTH.get();
        backgroundBlurStrength = BACKGROUND_BLUR_STRENGTH.get();
        playerLocalContrastStrength = PLAYER_LOCAL_CONTRAST_STRENGTH.get();
        subjectCenteredCrop = SUBJECT_CENTERED_CROP.get();
        allowDynamicCrop = ALLOW_DYNAMIC_CROP.get();
        maxSkyRatio = MAX_SKY_RATIO.get();
        preferredPlayerScreenY = PREFERRED_PLAYER_SCREEN_Y.get();
        // These copies must stay after engravingDithering and engravingStoneNoise are assigned
        // above. Placed earlier, they would copy the values left by the previous load, or the
        // initial defaults.
        stoneEngravingDither = engravingDithering;
        stoneEngravingNoise = engravingStoneNoise;
        debugSaveCapturedPhotosToDisk = DEBUG_SAVE_CAPTURED_PHOTOS_TO_DISK.get();
        debugPhotoDirectory = DEBUG_PHOTO_DIRECTORY.get();
        debugCaptureLogging = DEBUG_CAPTURE_LOGGING.get();
        asyncPhotoProcessing = ASYNC_PHOTO_PROCESSING.get();
        asyncFramebufferReadback = ASYNC_FRAMEBUFFER_READBACK.get();
        pboReadbackDelayFrames = PBO_READBACK_DELAY_FRAMES.get();
        enableShaderPhotoCompatibility = ENABLE_SHADER_PHOTO_COMPATIBILITY.get();
        shaderCaptureRetryFrames = SHADER_CAPTURE_RETRY_FRAMES.get();
        shaderCaptureDebugLogging = SHADER_CAPTURE_DEBUG_LOGGING.get();
        failPhotoInsteadOfDisablingShaders = FAIL_PHOTO_INSTEAD_OF_DISABLING_SHADERS.get();
        photoProcessingQueueLimit = PHOTO_PROCESSING_QUEUE_LIMIT.get();
        debugCapturePerformance = DEBUG_CAPTURE_PERFORMANCE.get();
        writeCaptureReport = WRITE_CAPTURE_REPORT.get();
        announceCapturePathInChat = ANNOUNCE_CAPTURE_PATH_IN_CHAT.get();
        // Both display modes share one normalizer, so "contain" becomes CONTAIN, while "fill" or a
        // null value becomes COVER.
        tombstonePhotoDisplayMode = normalizeDisplayMode(TOMBSTONE_PHOTO_DISPLAY_MODE.get());
        wallPhotoDisplayMode = normalizeDisplayMode(WALL_PHOTO_DISPLAY_MODE.get());
        subjectAwareCrop = SUBJECT_AWARE_CROP.get();
        // "nearest" becomes NEAREST; any other text, such as "linear" or "bilinear", becomes
        // LINEAR.
        photoTextureFiltering = normalizeTextureFiltering(PHOTO_TEXTURE_FILTERING.get());
        showShortClipboardActionbar = SHOW_SHORT_CLIPBOARD_ACTIONBAR.get();
        enablePhotoAutoExposure = ENABLE_PHOTO_AUTO_EXPOSURE.get();
        photoExposureTarget = PHOTO_EXPOSURE_TARGET.get();
        photoMaxExposureMultiplier = PHOTO_MAX_EXPOSURE_MULTIPLIER.get();
        photoMaxShadowLift = PHOTO_MAX_SHADOW_LIFT.get();
        preservePhotoHighlights = PRESERVE_PHOTO_HIGHLIGHTS.get();
        saveRawUncorrectedCapture = SAVE_RAW_UNCORRECTED_CAPTURE.get();
        suppressDebugOverlaysInPhotos = SUPPRESS_DEBUG_OVERLAYS_IN_PHOTOS.get();
        graveKeyHighlightEnabled = GRAVE_KEY_HIGHLIGHT_ENABLED.get();
        graveKeyHighlightMaxDistance = GRAVE_KEY_HIGHLIGHT_MAX_DISTANCE.get();
        graveKeyHighlightThroughWalls = GRAVE_KEY_HIGHLIGHT_THROUGH_WALLS.get();
        graveKeyHighlightPulse = GRAVE_KEY_HIGHLIGHT_PULSE.get();
        forceManualDeadPlayerRender = FORCE_MANUAL_DEAD_PLAYER_RENDER.get();
        guaranteeDeadPlayerInPhoto = GUARANTEE_DEAD_PLAYER_IN_PHOTO.get();
        allowManualDeadPlayerOverlay = ALLOW_MANUAL_DEAD_PLAYER_OVERLAY.get();
        allowManualDeadPlayerRenderFallback = ALLOW_MANUAL_DEAD_PLAYER_RENDER_FALLBACK.get();
        manualDeadPlayerRedTint = MANUAL_DEAD_PLAYER_RED_TINT.get();
        manualDeadPlayerScale = MANUAL_DEAD_PLAYER_SCALE.get();
        // "tilted" becomes TILTED; an unknown name such as "lying" falls to LYING_EXPERIMENTAL.
        manualDeadPlayerPoseMode = normalizeManualPoseMode(MANUAL_DEAD_PLAYER_POSE_MODE.get());
        engravingAutoExposure = ENGRAVING_AUTO_EXPOSURE.get();
        engravingSharpen = ENGRAVING_SHARPEN.get();
        minReadableBrightness = MIN_READABLE_BRIGHTNESS.get();
        maxReadableBrightness = MAX_READABLE_BRIGHTNESS.get();
        // Same repair as the distance pairs: a stored min of 0.85 with max 0.5 gives max 0.85, so
        // the readable band is never inverted.
        if (maxReadableBrightness < minReadableBrightness) {
            maxReadableBrightness = minReadableBrightness;
        }
        tombstoneTextRenderDistance = TOMBSTONE_TEXT_RENDER_DISTANCE.get();
        tombstonePhotoRenderDistance = TOMBSTONE_PHOTO_RENDER_DISTANCE.get();
        tombstoneTextMinScale = TOMBSTONE_TEXT_MIN_SCALE.get();
        maxNameWidthPixels = MAX_NAME_WIDTH_PIXELS.get();
        trimLongNames = TRIM_LONG_NAMES.get();
        drawGuiLayoutDebug = DRAW_GUI_LAYOUT_DEBUG.get();
        showPhotoProcessingPlaceholder = SHOW_PHOTO_PROCESSING_PLACEHOLDER.get();
        showFailedPhotoPlaceholder = SHOW_FAILED_PHOTO_PLACEHOLDER.get();
    }

    /**
     * Maps a stored pose string onto one of three fixed names and returns the default for anything
     * unrecognized, so callers never see a value outside that set.
     */
    private static String normalizeManualPoseMode(String value) {
        String normalized = value == null ? "LYING_EXPERIMENTAL" : value.toUpperCase(Locale.ROOT);
        return switch (normalized) {
            // Recognized names are returned in uppercase, so "Vanilla" and "VANILLA" both yield
            // VANILLA.
            case "VANILLA", "TILTED", "LYING_EXPERIMENTAL" -> normalized;
            default -> "LYING_EXPERIMENTAL";
        };
    }

    /**
     * Two-way mapping: only a case variant of CONTAIN yields CONTAIN, and every other input falls
     * back to COVER.
     */
    private static String normalizeDisplayMode(String value) {
        // A null input becomes COVER directly, so the equals call never runs on null. Uppercasing
        // with Locale.ROOT lets "Contain" match.
        String normalized = value == null ? "COVER" : value.toUpperCase(Locale.ROOT);
        return normalized.equals("CONTAIN") ? "CONTAIN" : "COVER";
    }

    /**
     * Two-way mapping: only a case variant of NEAREST yields NEAREST, and every other input, null
     * included, yields LINEAR.
     */
    private static String normalizeTextureFiltering(String value) {
        String normalized = value == null ? "LINEAR" : value.toUpperCase(Locale.ROOT);
        return normalized.equals("NEAREST") ? "NEAREST" : "LINEAR";
    }

    /**
     * Keeps the two named styles in uppercase and maps null or any other text to COLOR_MEMORIAL.
     * For example, "Stone_Engraving" gives STONE_ENGRAVING and "" gives COLOR_MEMORIAL.
     */
    private static String normalizePhotoVisualStyle(String value) {
        // As in the other normalizers, null is replaced before the switch because a switch on a
        // null String would throw.
        String normalized = value == null ? "COLOR_MEMORIAL" : value.toUpperCase(Locale.ROOT);
        return switch (normalized) {
            case "COLOR_MEMORIAL", "STONE_ENGRAVING" -> normalized;
            default -> "COLOR_MEMORIAL";
        };
    }
}
