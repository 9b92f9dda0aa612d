/*
 * Turns a server capture request into an upload payload holding an encoded death photo, built by
 * one of two paths. The real path renders the world from a chosen camera into a cached square
 * off-screen target, then crops and resamples it to the photo size. It then brightens the area
 * around the projected subject, may draw the dead player over the frame, checks quality, and
 * filters and encodes the result. The memory path instead builds a synthetic image by sampling
 * block map colors on a plane through the death position. captureInternal picks the path and
 * fallbackOrFailure decides whether the memory path replaces a failed real render. The only shared
 * state is offscreenTarget, reused between captures until the resolution changes or close() frees
 * it; the real path swaps the camera, options and GL state and puts them back in a finally block.
 */
package com.dorberio.funny_graveyards.client.render;

import com.dorberio.funny_graveyards.ClientConfig;
import com.dorberio.funny_graveyards.Config;
import com.dorberio.funny_graveyards.Funny_graveyards;
import com.dorberio.funny_graveyards.client.image.ColorMemorialFilter;
import com.dorberio.funny_graveyards.client.image.DeathPhotoFallbackReason;
import com.dorberio.funny_graveyards.client.image.DeathPhotoQualityAnalyzer;
import com.dorberio.funny_graveyards.client.image.DeathPhotoQualityReport;
import com.dorberio.funny_graveyards.client.image.StoneEngravingFilter;
import com.dorberio.funny_graveyards.network.CaptureDeathPhotoS2CPayload;
import com.dorberio.funny_graveyards.network.UploadDeathPhotoC2SPayload;
import com.dorberio.funny_graveyards.photo.DeathPhotoCodec;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.platform.Window;
import com.mojang.blaze3d.systems.RenderSystem;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.Optional;

import net.minecraft.client.CameraType;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Marker;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;
import net.neoforged.neoforge.client.GlStateBackup;

/**
 * Renders the death photo either through a real off-screen Minecraft frame
 * render or via a deterministic visual memory fallback (with automatic fallbacks
 * for blank/unusable frames).
 */
@OnlyIn(Dist.CLIENT)
public class DeathPhotoOffscreenRenderer {
	/**
	 * Blended into the border band of memory-fallback images by addDeathFrame.
	 */
	private static final int VOID_COLOR = 0xFF202025;
	/**
	 * Top endpoint of the gradient skyGradient returns for memory-fallback pixels where no block
	 * was hit.
	 */
	private static final int SKY_TOP = 0xFF8FA8C8;
	/**
	 * Bottom endpoint of that same sky gradient, reached on the last image row.
	 */
	private static final int SKY_BOTTOM = 0xFFD2D0C2;
	/**
	 * Square render target of side renderResolution, created lazily and reused across captures;
	 * getOrCreateTarget replaces it when the configured size changes and close() frees it.
	 */
	private static TextureTarget offscreenTarget;

	private DeathPhotoOffscreenRenderer() {
	}

	/**
	 * Runs the whole pipeline and keeps only the payload, which is empty when the real render
	 * failed and the fallback was disabled or also failed.
	 */
	public static Optional<UploadDeathPhotoC2SPayload> capture(CaptureDeathPhotoS2CPayload payload) {
		return captureInternal(payload).upload();
	}

	/**
	 * Runs the same pipeline but returns a summary; qualityReason is "no raw report" when no
	 * quality analysis ran, as when the level is missing or the render threw.
	 */
	public static DebugCaptureResult captureDebug(CaptureDeathPhotoS2CPayload payload) {
		CaptureResult result = captureInternal(payload);
		return new DebugCaptureResult(
				result.upload().isPresent(),
				result.fallbackUsed(),
				result.fallbackReason(),
				result.compressedSize(),
				result.rawReport() == null ? "no raw report" : result.rawReport().reason());
	}

	/**
	 * Frees the target's GPU buffers and clears the field so the next capture builds a new one;
	 * calling it again does nothing.
	 */
	public static void close() {
		if (offscreenTarget != null) {
			offscreenTarget.destroyBuffers();
			offscreenTarget = null;
		}
	}

	/**
	 * Order of decisions: the "memory" debug mode goes straight to the memory path, skipping the
	 * fallbackToMemorySnapshot setting; a config that disables real rendering goes to
	 * fallback-or-failure; otherwise a real render is tried first.
	 */
	private static CaptureResult captureInternal(CaptureDeathPhotoS2CPayload payload) {
		debugPayload(payload);
		if (isMode(payload, "memory")) {
			debug("debug capture mode requests memory snapshot only");
			return captureMemoryFallback(payload, DeathPhotoFallbackReason.REAL_RENDER_DISABLED);
		}
		if (!ClientConfig.useRealOffscreenRender) {
			debug("real capture disabled by config");
			return fallbackOrFailure(payload, DeathPhotoFallbackReason.REAL_RENDER_DISABLED);
		}

		CaptureResult real = captureReal(payload);
		if (real.upload().isPresent()) {
			return real;
		}

		// Passes on the real path's own failure reason so the fallback records why it was needed.
		return fallbackOrFailure(payload, real.fallbackReason());
	}

	/**
	 * Both branches inside the config check return the memory-path result, so when the fallback
	 * also fails the caller sees the fallback's reason (such as ENCODE_TOO_LARGE), not the reason
	 * passed in.
	 */
	private static CaptureResult fallbackOrFailure(CaptureDeathPhotoS2CPayload payload, DeathPhotoFallbackReason reason) {
		if (ClientConfig.fallbackToMemorySnapshot) {
			CaptureResult fallback = captureMemoryFallback(payload, reason);
			if (fallback.upload().isPresent()) {
				return fallback;
			}
			return fallback;
		}
		// Without fallback the result carries only the reason, with no quality reports and a
		// compressed size of 0.
		return CaptureResult.failure(reason);
	}

	/**
	 * All three guard checks run before any client state is changed, so their early returns need
	 * no cleanup; the rest runs inside try/finally so the camera, options and GL state are put
	 * back even when rendering throws.
	 */
	private static CaptureResult captureReal(CaptureDeathPhotoS2CPayload payload) {
		Minecraft minecraft = Minecraft.getInstance();
		ClientLevel level = minecraft.level;
		if (level == null) {
			debug("real capture skipped: client level missing");
			return CaptureResult.failure(DeathPhotoFallbackReason.CLIENT_LEVEL_MISSING);
		}
		// The level's dimension key, as a string, must match the payload's dimension exactly, or
		// the scene would show the wrong world.
		if (!level.dimension().location().toString().equals(payload.dimension())) {
			debug("real capture skipped: dimension mismatch");
			return CaptureResult.failure(DeathPhotoFallbackReason.DIMENSION_MISMATCH);
		}
		// GL calls below are only valid on the render thread, so any other thread gets an UNKNOWN
		// failure.
		if (!RenderSystem.isOnRenderThread()) {
			debug("real capture skipped: not on render thread");
			return CaptureResult.failure(DeathPhotoFallbackReason.UNKNOWN);
		}

		// Prior state is read before the try so the finally block can put each value back.
		RenderTarget mainTarget = minecraft.getMainRenderTarget();
		Entity oldCameraEntity = minecraft.getCameraEntity();
		CameraType oldCameraType = minecraft.options.getCameraType();
		int oldFov = minecraft.options.fov().get();
		boolean oldPanoramic = minecraft.gameRenderer.isPanoramicMode();
		// Filled by RenderSystem.backupGlState inside the try and written back last in the finally
		// block.
		GlStateBackup glState = new GlStateBackup();
		Marker cameraEntity = new Marker(EntityType.MARKER, level);
		// The chosen shot supplies the camera position, yaw, pitch, target, score and reason used
		// for rendering, cropping and the report.
		CinematicDeathCamera.Shot shot = CinematicDeathCamera.choose(level, payload);

		// The previous-tick position and rotation fields are set to the same values as the current
		// ones, so interpolation at any partial tick, including the zero delta used below, lands
		// exactly on the shot pose.
		cameraEntity.moveTo(shot.position().x(), shot.position().y(), shot.position().z(), shot.yaw(), shot.pitch());
		cameraEntity.setYRot(shot.yaw());
		cameraEntity.setXRot(shot.pitch());
		cameraEntity.yRotO = shot.yaw();
		cameraEntity.xRotO = shot.pitch();
		cameraEntity.xo = shot.position().x();
		cameraEntity.yo = shot.position().y();
		cameraEntity.zo = shot.position().z();

		try {
			RenderSystem.backupGlState(glState);
			TextureTarget target = getOrCreateTarget();
			// Clears to a near-black opaque color so pixels the world render leaves untouched stay
			// predictable for the quality check.
			target.setClearColor(0.02F, 0.02F, 0.025F, 1.0F);
			target.clear(Minecraft.ON_OSX);
			// Makes the off-screen target the draw target; the viewport is then set to the full
			// square so the frame fills it.
			target.bindWrite(true);
			RenderSystem.viewport(0, 0, ClientConfig.renderResolution, ClientConfig.renderResolution);
			// First-person view of the marker entity makes the shot pose the eye; the FOV option
			// holds integers, so a setting of 62.6 becomes 63.
			minecraft.setCameraEntity(cameraEntity);
			minecraft.options.setCameraType(CameraType.FIRST_PERSON);
			minecraft.options.fov().set((int) Math.round(ClientConfig.deathPhotoFov));
			// Hand, block outline and panoramic mode are switched off so none of them show up in
			// the photo.
			minecraft.gameRenderer.setRenderHand(false);
			minecraft.gameRenderer.setRenderBlockOutline(false);
			minecraft.gameRenderer.setPanoramicMode(false);
			// Only used in the timing log below.
			boolean localPlayerEntityPresent = minecraft.player != null && !minecraft.player.isRemoved();
			// Logs how many ticks passed between the server's request and this render, for example
			// server 1000 and client 1003 gives delta=3.
			debug("real capture timing: serverDeathTick=" + payload.requestGameTime()
					+ ", clientCaptureTick=" + level.getGameTime()
					+ ", delta=" + (level.getGameTime() - payload.requestGameTime())
					+ ", localPlayerEntityPresent=" + localPlayerEntityPresent);
			// Draws the world once into the bound off-screen target at a zero partial tick.
			minecraft.gameRenderer.renderLevel(DeltaTracker.ZERO);
			// Reads the target back into a NativeImage that the inner finally must close.
			NativeImage raw = Screenshot.takeScreenshot(target);
			try {
				// Crops around the projected death subject and resamples to photoWidth by
				// photoHeight ARGB, returning the subject focus in photo coordinates.
				FitResult fit = fitToPhoto(raw, Config.photoWidth, Config.photoHeight, payload, shot);
				int[] fitted = fit.pixels();
				StoneEngravingFilter.SubjectFocus subjectFocus = fit.subjectFocus();
				// The contrast boost comes before quality analysis, so the report reflects the
				// pixels that get encoded. The pixels before it are kept for a manual overlay.
				int[] untoned = fitted.clone();
				applySubjectTonemap(fitted, Config.photoWidth, Config.photoHeight, subjectFocus);
				// Quality is judged on the tonemapped pixels, which are the ones that get encoded.
				DeathPhotoQualityReport rawReport = DeathPhotoQualityAnalyzer.analyze(fitted, Config.photoWidth, Config.photoHeight);
				debug("raw quality: " + rawReport.compactSummary());
				// Decides from the world, shot and pixels whether the dead player appears in frame
				// and whether an overlay should be drawn.
				PlayerVisibilityHeuristic.Result visibility = PlayerVisibilityHeuristic.evaluate(level, payload, shot, fitted,
						Config.photoWidth, Config.photoHeight, subjectFocus);
				// The manual debug modes only count for debug-only requests.
				boolean manualDebugMode = payload.debugOnly() && (isMode(payload, "manual") || isMode(payload, "force_manual"));
				boolean manualOverlayPermitted = ClientConfig.allowManualDeadPlayerOverlay || manualDebugMode;
				// forceManual draws the overlay unconditionally; it needs permission plus the
				// guarantee setting, the force setting or the "force_manual" mode.
				boolean forceManual = manualOverlayPermitted && (ClientConfig.guaranteeDeadPlayerInPhoto
						|| ClientConfig.forceManualDeadPlayerRender || isMode(payload, "force_manual"));
				// allowManual lets the overlay run on demand; the config fallback is ignored in
				// "real" mode. Example: mode "real", overlay permitted, only
				// allowManualDeadPlayerRenderFallback set gives forceManual false and allowManual
				// false.
				boolean allowManual = manualOverlayPermitted && (forceManual || isMode(payload, "manual")
						|| (!isMode(payload, "real") && ClientConfig.allowManualDeadPlayerRenderFallback));
				// Default result used in logs and reports when no overlay is drawn, carrying the
				// visibility decision and its reason.
				ManualDeadPlayerOverlayRenderer.OverlayResult overlay = new ManualDeadPlayerOverlayRenderer.OverlayResult(
						false, visibility.decision(), "no manual overlay: " + visibility.reason());
				// The overlay runs when forced, or when allowed and either the frame is unusable
				// or the heuristic says the player needs drawing in.
				if (forceManual || (allowManual && (!rawReport.isUsable() || visibility.shouldOverlay()))) {
					// Starts from the pixels before the tonemap so the contrast boost is not
					// applied twice.
					System.arraycopy(untoned, 0, fitted, 0, fitted.length);
					overlay = ManualDeadPlayerOverlayRenderer.apply(fitted, Config.photoWidth, Config.photoHeight, payload, shot,
							visibility, subjectFocus, forceManual);
					// The overlay is drawn over the pixels from before the tonemap, which then runs
					// once over the scene and the drawn figure alike, and the quality report is
					// recomputed from the final pixels.
					applySubjectTonemap(fitted, Config.photoWidth, Config.photoHeight, subjectFocus);
					debug("manual overlay: applied=" + overlay.applied()
							+ ", visibility=" + overlay.visibility()
							+ ", reason=" + overlay.reason());
					rawReport = DeathPhotoQualityAnalyzer.analyze(fitted, Config.photoWidth, Config.photoHeight);
					debug("raw quality after overlay: " + rawReport.compactSummary());
				} else {
					debug("manual overlay skipped: visibility=" + visibility.decision() + ", reason=" + visibility.reason());
				}
				// Rejects frames where the player is judged not visible and no overlay may be
				// drawn, even if the frame itself passed the quality check.
				if (visibility.shouldOverlay() && !allowManual && !manualDebugMode) {
					debug("real capture rejected: real player not visible; synthetic overlay disabled");
					// Only the fitted pixels are saved: no filtered image exists yet, and the
					// report lists the rejection.
					saveDebugImages(payload, fitted, null, null, null, rawReport, null, shot,
							DeathPhotoFallbackReason.EMPTY_OR_BLANK_FRAME, false, 0, "real player not visible; no synthetic overlay",
							subjectFocus, fit.cropInfo());
					return CaptureResult.failure(DeathPhotoFallbackReason.EMPTY_OR_BLANK_FRAME, rawReport, null);
				}
				// After an overlay the report was recomputed, so a frame that was unusable can
				// pass once the figure is drawn in.
				if (!rawReport.isUsable()) {
					debug("real capture rejected: " + rawReport.reason());
					saveDebugImages(payload, fitted, null, null, null, rawReport, null, shot,
							DeathPhotoFallbackReason.EMPTY_OR_BLANK_FRAME, false, 0, overlay.reason(), subjectFocus, fit.cropInfo());
					return CaptureResult.failure(DeathPhotoFallbackReason.EMPTY_OR_BLANK_FRAME, rawReport, null);
				}

				// Applies the configured style filter and encodes within maxCompressedPhotoBytes;
				// an empty encoding means the result was over the byte limit.
				ProcessedPhoto processed = processPhoto(fitted, Config.photoWidth, Config.photoHeight, payload, subjectFocus);
				if (processed.encoded().isEmpty()) {
					debug("real capture rejected: encoded payload too large");
					saveDebugImages(payload, fitted, processed.colorPixels(), processed.grayPixels(), null, rawReport,
							processed.report(), shot, DeathPhotoFallbackReason.ENCODE_TOO_LARGE, false, 0, overlay.reason(),
							subjectFocus, fit.cropInfo());
					return CaptureResult.failure(DeathPhotoFallbackReason.ENCODE_TOO_LARGE, rawReport, processed.report());
				}

				// Debug files are written for successful captures too, with the real compressed
				// size.
				DeathPhotoCodec.EncodedPhoto encoded = processed.encoded().get();
				saveDebugImages(payload, fitted, processed.colorPixels(), processed.grayPixels(), null, rawReport, processed.report(), shot,
						DeathPhotoFallbackReason.NONE, false, encoded.compressedData().length, overlay.reason(), subjectFocus, fit.cropInfo());
				debug("real capture ok: camera=" + shot.reason() + " score=" + shot.score()
						+ " format=" + encoded.formatVersion() + " bytes=" + encoded.compressedData().length);
				// The last argument marks the payload as a real render, not a memory fallback.
				UploadDeathPhotoC2SPayload upload = new UploadDeathPhotoC2SPayload(
						payload.photoId(),
						Config.photoWidth,
						Config.photoHeight,
						encoded.formatVersion(),
						encoded.compressedData(),
						false);
				return CaptureResult.success(upload, false, DeathPhotoFallbackReason.NONE, rawReport, processed.report(),
						encoded.compressedData().length);
			} finally {
				// Closes the screenshot whether processing returned normally or threw.
				raw.close();
			}
		} catch (RuntimeException exception) {
			// A runtime failure anywhere in target setup, rendering or processing becomes
			// OFFSCREEN_RENDER_EXCEPTION; it is logged at debug level even when capture logging is
			// off.
			Funny_graveyards.LOGGER.debug("Death photo real offscreen capture failed", exception);
			return CaptureResult.failure(DeathPhotoFallbackReason.OFFSCREEN_RENDER_EXCEPTION);
		} finally {
			// Camera entity, camera type, FOV and panoramic mode go back to their saved values,
			// while hand and block outline rendering are set to true.
			minecraft.setCameraEntity(oldCameraEntity);
			minecraft.options.setCameraType(oldCameraType);
			minecraft.options.fov().set(oldFov);
			minecraft.gameRenderer.setRenderHand(true);
			minecraft.gameRenderer.setRenderBlockOutline(true);
			minecraft.gameRenderer.setPanoramicMode(oldPanoramic);
			// Rebinding the main target and resetting the viewport to the window size come before
			// the GL state restore, which runs last.
			mainTarget.bindWrite(true);
			Window window = minecraft.getWindow();
			RenderSystem.viewport(0, 0, window.getWidth(), window.getHeight());
			RenderSystem.restoreGlState(glState);
		}
	}

	/**
	 * Builds a new target when none exists or its size no longer matches the config; for example a
	 * change from 512 to 768 destroys the old buffers and creates a 768 square target with a depth
	 * buffer.
	 */
	private static TextureTarget getOrCreateTarget() {
		int resolution = ClientConfig.renderResolution;
		if (offscreenTarget == null || offscreenTarget.width != resolution || offscreenTarget.height != resolution) {
			if (offscreenTarget != null) {
				offscreenTarget.destroyBuffers();
			}
			offscreenTarget = new TextureTarget(resolution, resolution, true, Minecraft.ON_OSX);
		}
		return offscreenTarget;
	}

	/**
	 * Makes the same level and dimension checks as the real path but needs no render thread; the
	 * focus is the image center. Unlike the real path, a poor quality report never rejects the
	 * result; only an oversized encoding does.
	 */
	private static CaptureResult captureMemoryFallback(CaptureDeathPhotoS2CPayload payload, DeathPhotoFallbackReason reason) {
		Minecraft minecraft = Minecraft.getInstance();
		ClientLevel level = minecraft.level;
		if (level == null) {
			debug("memory fallback skipped: client level missing");
			return CaptureResult.failure(DeathPhotoFallbackReason.CLIENT_LEVEL_MISSING);
		}
		if (!level.dimension().location().toString().equals(payload.dimension())) {
			debug("memory fallback skipped: dimension mismatch");
			return CaptureResult.failure(DeathPhotoFallbackReason.DIMENSION_MISMATCH);
		}
		int[] argb = renderWorldMemory(level, payload, Config.photoWidth, Config.photoHeight);
		StoneEngravingFilter.SubjectFocus subjectFocus = StoneEngravingFilter.SubjectFocus.center(Config.photoWidth, Config.photoHeight,
				"memory fallback center focus");
		applySubjectTonemap(argb, Config.photoWidth, Config.photoHeight, subjectFocus);
		DeathPhotoQualityReport rawReport = DeathPhotoQualityAnalyzer.analyze(argb, Config.photoWidth, Config.photoHeight);
		ProcessedPhoto processed = processPhoto(argb, Config.photoWidth, Config.photoHeight, payload, subjectFocus);
		if (processed.encoded().isEmpty()) {
			debug("memory fallback rejected: encoded payload too large");
			// The synthetic pixels are passed as both raw and fallback pixels; because
			// fallbackUsed is true, the raw and subject PNGs are skipped and a fallback PNG is
			// written.
			saveDebugImages(payload, argb, processed.colorPixels(), processed.grayPixels(), argb, rawReport,
					processed.report(), null, DeathPhotoFallbackReason.ENCODE_TOO_LARGE, true, 0, "memory fallback", subjectFocus,
					CropInfo.memory(Config.photoWidth, Config.photoHeight));
			return CaptureResult.failure(DeathPhotoFallbackReason.ENCODE_TOO_LARGE, rawReport, processed.report());
		}

		DeathPhotoCodec.EncodedPhoto encoded = processed.encoded().get();
		debug("fallback used: " + reason);
		saveDebugImages(payload, argb, processed.colorPixels(), processed.grayPixels(), argb, rawReport, processed.report(), null,
				reason, true, encoded.compressedData().length, "memory fallback", subjectFocus,
				CropInfo.memory(Config.photoWidth, Config.photoHeight));
		// The last argument flags the payload as a memory fallback.
		UploadDeathPhotoC2SPayload upload = new UploadDeathPhotoC2SPayload(
				payload.photoId(),
				Config.photoWidth,
				Config.photoHeight,
				encoded.formatVersion(),
				encoded.compressedData(),
				true);
		// A success here still carries the reason the fallback was used, not NONE.
		return CaptureResult.success(upload, true, reason, rawReport, processed.report(), encoded.compressedData().length);
	}

	/**
	 * Chooses a crop of the target aspect, places it around the subject, and samples it into the
	 * output size. Example: a 512 square source, a 160 by 120 target and dynamic crop give
	 * cropHeight 451 and cropWidth 601; that exceeds 512, so the crop becomes 512 by 384.
	 */
	private static FitResult fitToPhoto(NativeImage source, int targetWidth, int targetHeight,
			CaptureDeathPhotoS2CPayload payload, CinematicDeathCamera.Shot shot) {
		int sourceWidth = source.getWidth();
		int sourceHeight = source.getHeight();
		double targetAspect = (double) targetWidth / targetHeight;

		// Dynamic crop zooms in to 88 percent of the source height before fitting the aspect.
		double zoom = ClientConfig.allowDynamicCrop ? 0.88 : 1.0;
		int cropHeight = Math.max(1, (int) Math.round(sourceHeight * zoom));
		int cropWidth = Math.max(1, (int) Math.round(cropHeight * targetAspect));
		// When the zoomed crop is too wide for the source, the width is capped and the height
		// recomputed from the aspect.
		if (cropWidth > sourceWidth) {
			cropWidth = sourceWidth;
			cropHeight = Math.max(1, (int) Math.round(cropWidth / targetAspect));
		}
		// Without dynamic crop the largest crop of the target aspect is used, with its sizes
		// truncated rather than rounded.
		if (!ClientConfig.allowDynamicCrop) {
			if ((double) sourceWidth / sourceHeight > targetAspect) {
				cropWidth = Math.max(1, (int) (sourceHeight * targetAspect));
				cropHeight = sourceHeight;
			} else {
				cropHeight = Math.max(1, (int) (sourceWidth / targetAspect));
				cropWidth = sourceWidth;
			}
		}

		// Without a shot the subject sits at the horizontal center and at preferredPlayerScreenY
		// of the height; with one, the death center is projected through the camera.
		PlayerVisibilityHeuristic.ProjectedPoint subject = shot == null ? new PlayerVisibilityHeuristic.ProjectedPoint(
				sourceWidth / 2, (int) Math.round(sourceHeight * ClientConfig.preferredPlayerScreenY), 1.0, true)
				: PlayerVisibilityHeuristic.project(shot, PlayerVisibilityHeuristic.deathCenter(payload), sourceWidth, sourceHeight);
		// A point behind the camera can't be placed on screen, so the default position is used
		// instead.
		int focusX = subject.inFront() ? subject.x() : sourceWidth / 2;
		int focusY = subject.inFront() ? subject.y() : (int) Math.round(sourceHeight * ClientConfig.preferredPlayerScreenY);

		// A visible killer near the subject pulls the focus one third of the way toward it, aimed
		// 0.8 above the killer position.
		if (payload.hasKillerPosition() && shot != null) {
			PlayerVisibilityHeuristic.ProjectedPoint killer = PlayerVisibilityHeuristic.project(shot,
					new Vec3(payload.killerX(), payload.killerY() + 0.8, payload.killerZ()),
					sourceWidth, sourceHeight);
			// Killer and subject must be closer than 0.85 of the crop size on both axes. Example:
			// focus (256,300) and killer (340,270) become (284,290).
			if (killer.inFront() && Math.abs(killer.x() - focusX) < cropWidth * 0.85 && Math.abs(killer.y() - focusY) < cropHeight * 0.85) {
				focusX = (focusX * 2 + killer.x()) / 3;
				focusY = (focusY * 2 + killer.y()) / 3;
			}
		}

		int cropX;
		int cropY;
		// The subject-centered crop puts the focus at the crop's horizontal middle and at
		// preferredPlayerScreenY of its height; for example focusY 290, height 384 and 0.6 give
		// cropY 60.
		if (ClientConfig.subjectCenteredCrop) {
			cropX = (int) Math.round(focusX - cropWidth * 0.50);
			cropY = (int) Math.round(focusY - cropHeight * ClientConfig.preferredPlayerScreenY);
		} else {
			cropX = (sourceWidth - cropWidth) / 2;
			cropY = (sourceHeight - cropHeight) / 2;
		}
		// Keeps the crop inside the source; for example cropX -156 with a crop as wide as the
		// source becomes 0.
		cropX = clamp(cropX, 0, Math.max(0, sourceWidth - cropWidth));
		cropY = clamp(cropY, 0, Math.max(0, sourceHeight - cropHeight));

		// Each output pixel center maps to a source position with half-pixel offsets; the scale is
		// source pixels per output pixel and sets how wide the sampling gets.
		int[] pixels = new int[targetWidth * targetHeight];
		double scaleX = (double) cropWidth / targetWidth;
		double scaleY = (double) cropHeight / targetHeight;
		for (int y = 0; y < targetHeight; y++) {
			double sy = cropY + (y + 0.5) * cropHeight / targetHeight - 0.5;
			for (int x = 0; x < targetWidth; x++) {
				double sx = cropX + (x + 0.5) * cropWidth / targetWidth - 0.5;
				pixels[x + y * targetWidth] = sampleResampled(source, sx, sy, scaleX, scaleY);
			}
		}

		// The focus is mapped from source to output coordinates and clamped inside the photo. The
		// radius is a quarter of the smaller side but at least 12, so 160 by 120 gives 30.
		int subjectX = clamp((int) Math.round((double) ((focusX - cropX) * targetWidth) / cropWidth), 0, targetWidth - 1);
		int subjectY = clamp((int) Math.round((double) ((focusY - cropY) * targetHeight) / cropHeight), 0, targetHeight - 1);
		int radius = Math.max(12, Math.min(targetWidth, targetHeight) / 4);
		StoneEngravingFilter.SubjectFocus subjectFocus = new StoneEngravingFilter.SubjectFocus(subjectX, subjectY, radius,
				"projected death subject");
		CropInfo cropInfo = new CropInfo(sourceWidth, sourceHeight, cropX, cropY, cropWidth, cropHeight, subjectX, subjectY,
				ClientConfig.subjectCenteredCrop ? "subject-centered crop" : "center crop");
		return new FitResult(pixels, subjectFocus, cropInfo);
	}

	/**
	 * At a downscale of 1.35 or less one bilinear tap is enough. Beyond that, nine bilinear taps
	 * on a 3 by 3 grid are averaged, spaced scale times 0.28 within 0.45 to 1.15; for example a
	 * scale of 3.2 gives a spacing of 0.896.
	 */
	private static int sampleResampled(NativeImage source, double x, double y, double scaleX, double scaleY) {
		if (scaleX <= 1.35 && scaleY <= 1.35) {
			return sampleBilinear(source, x, y);
		}

		double offsetX = Math.min(1.15, Math.max(0.45, scaleX * 0.28));
		double offsetY = Math.min(1.15, Math.max(0.45, scaleY * 0.28));
		int red = 0;
		int green = 0;
		int blue = 0;
		for (int sy = -1; sy <= 1; sy++) {
			for (int sx = -1; sx <= 1; sx++) {
				int color = sampleBilinear(source, x + sx * offsetX, y + sy * offsetY);
				red += (color >> 16) & 0xFF;
				green += (color >> 8) & 0xFF;
				blue += color & 0xFF;
			}
		}
		// Integer division truncates the averages, and alpha is forced opaque.
		return 0xFF000000 | ((red / 9) << 16) | ((green / 9) << 8) | (blue / 9);
	}

	/**
	 * Neighbor coordinates are clamped, so positions at or beyond an edge repeat the edge pixels;
	 * at the last column x1 equals x0.
	 */
	private static int sampleBilinear(NativeImage source, double x, double y) {
		int x0 = clamp((int) Math.floor(x), 0, source.getWidth() - 1);
		int y0 = clamp((int) Math.floor(y), 0, source.getHeight() - 1);
		int x1 = clamp(x0 + 1, 0, source.getWidth() - 1);
		int y1 = clamp(y0 + 1, 0, source.getHeight() - 1);
		double tx = x - Math.floor(x);
		double ty = y - Math.floor(y);

		// NativeImage pixels come in native order, which nativeToArgb converts to ARGB before the
		// channels are split.
		int c00 = nativeToArgb(source.getPixelRGBA(x0, y0));
		int c10 = nativeToArgb(source.getPixelRGBA(x1, y0));
		int c01 = nativeToArgb(source.getPixelRGBA(x0, y1));
		int c11 = nativeToArgb(source.getPixelRGBA(x1, y1));
		int red = bilinearChannel((c00 >> 16) & 0xFF, (c10 >> 16) & 0xFF, (c01 >> 16) & 0xFF, (c11 >> 16) & 0xFF, tx, ty);
		int green = bilinearChannel((c00 >> 8) & 0xFF, (c10 >> 8) & 0xFF, (c01 >> 8) & 0xFF, (c11 >> 8) & 0xFF, tx, ty);
		int blue = bilinearChannel(c00 & 0xFF, c10 & 0xFF, c01 & 0xFF, c11 & 0xFF, tx, ty);
		return 0xFF000000 | (red << 16) | (green << 8) | blue;
	}

	/**
	 * Blends along x within the top and bottom rows, then along y, and rounds to the 0 to 255
	 * range.
	 */
	private static int bilinearChannel(int c00, int c10, int c01, int c11, double tx, double ty) {
		double top = c00 * (1 - tx) + c10 * tx;
		double bottom = c01 * (1 - tx) + c11 * tx;
		return clamp((int) Math.round(top * (1 - ty) + bottom * ty));
	}

	/**
	 * The legacy gray style runs only when the style is STONE_ENGRAVING, compared
	 * case-insensitively, and the legacy flag is on. Otherwise the color filter runs, so exactly
	 * one of colorPixels and grayPixels is non-null in the result.
	 */
	private static ProcessedPhoto processPhoto(int[] rawPixels, int width, int height, CaptureDeathPhotoS2CPayload payload,
			StoneEngravingFilter.SubjectFocus subjectFocus) {
		boolean legacyStone = "STONE_ENGRAVING".equalsIgnoreCase(ClientConfig.photoVisualStyle)
				&& ClientConfig.enableStoneEngravingLegacyMode;
		if (legacyStone) {
			byte[] gray = StoneEngravingFilter.apply(rawPixels, width, height, payload.photoId(), payload.cameraSeed(),
					subjectFocus);
			DeathPhotoQualityReport report = DeathPhotoQualityAnalyzer.analyzeGray(gray, width, height);
			Optional<byte[]> encoded = DeathPhotoCodec.encodeGray(gray, Config.maxCompressedPhotoBytes);
			Optional<DeathPhotoCodec.EncodedPhoto> encodedPhoto = encoded.map(bytes ->
					new DeathPhotoCodec.EncodedPhoto("STONE_GRAY_V1", bytes));
			debug("processed legacy stone photo: quality=" + report.compactSummary()
					+ ", encoded=" + encodedPhoto.map(value -> value.formatVersion() + "/" + value.compressedData().length)
							.orElse("too_large"));
			return new ProcessedPhoto(null, gray, report, encodedPhoto);
		}

		int[] color = ColorMemorialFilter.apply(rawPixels, width, height, subjectFocus);
		DeathPhotoQualityReport report = DeathPhotoQualityAnalyzer.analyze(color, width, height);
		Optional<DeathPhotoCodec.EncodedPhoto> encoded = DeathPhotoCodec.encodeColor(color, width, height,
				Config.maxCompressedPhotoBytes);
		debug("processed color memorial photo: quality=" + report.compactSummary()
				+ ", encoded=" + encoded.map(value -> value.formatVersion() + "/" + value.compressedData().length)
						.orElse("too_large"));
		return new ProcessedPhoto(color, null, report, encoded);
	}

	/**
	 * Does nothing unless saving is enabled; files go under the game directory and are named by
	 * photoId. An IOException is logged and swallowed so a failed debug write never changes the
	 * capture result.
	 */
	private static void saveDebugImages(CaptureDeathPhotoS2CPayload payload, int[] rawPixels, int[] finalColorPixels,
			byte[] engravedGray, int[] fallbackPixels, DeathPhotoQualityReport rawReport,
			DeathPhotoQualityReport engravedReport, CinematicDeathCamera.Shot shot, DeathPhotoFallbackReason fallbackReason,
			boolean fallbackUsed, int compressedSize, String overlayInfo, StoneEngravingFilter.SubjectFocus subjectFocus,
			CropInfo cropInfo) {
		if (!ClientConfig.debugSaveCapturedPhotosToDisk) {
			return;
		}
		Minecraft minecraft = Minecraft.getInstance();
		Path directory = minecraft.gameDirectory.toPath().resolve(ClientConfig.debugPhotoDirectory);
		try {
			Files.createDirectories(directory);
			// Raw and subject-box images only exist for real renders; fallback pixels are written
			// separately below.
			if (!fallbackUsed) {
				try (NativeImage raw = imageFromArgb(rawPixels, Config.photoWidth, Config.photoHeight)) {
					raw.writeToFile(directory.resolve("raw_" + payload.photoId() + ".png"));
				}
				if (subjectFocus != null) {
					try (NativeImage subject = imageWithSubjectBox(rawPixels, Config.photoWidth, Config.photoHeight, subjectFocus)) {
						subject.writeToFile(directory.resolve("subject_" + payload.photoId() + ".png"));
					}
				}
			}
			if (engravedGray != null) {
				try (NativeImage engraved = imageFromGray(engravedGray, Config.photoWidth, Config.photoHeight)) {
					engraved.writeToFile(directory.resolve("engraved_" + payload.photoId() + ".png"));
				}
				try (NativeImage preview = platePreviewFromGray(engravedGray, Config.photoWidth, Config.photoHeight)) {
					preview.writeToFile(directory.resolve("final_plate_preview_" + payload.photoId() + ".png"));
				}
			}
			if (finalColorPixels != null) {
				try (NativeImage color = imageFromArgb(finalColorPixels, Config.photoWidth, Config.photoHeight)) {
					color.writeToFile(directory.resolve("color_" + payload.photoId() + ".png"));
				}
				// Both the gray and color branches write the same preview file name; processPhoto
				// gives only one of them, so at most one preview is written.
				try (NativeImage preview = platePreviewFromArgb(finalColorPixels, Config.photoWidth, Config.photoHeight)) {
					preview.writeToFile(directory.resolve("final_plate_preview_" + payload.photoId() + ".png"));
				}
			}
			if (fallbackPixels != null) {
				try (NativeImage fallback = imageFromArgb(fallbackPixels, Config.photoWidth, Config.photoHeight)) {
					fallback.writeToFile(directory.resolve("fallback_" + payload.photoId() + ".png"));
				}
			}
			Files.writeString(directory.resolve("report_" + payload.photoId() + ".txt"),
					debugReport(payload, rawReport, engravedReport, shot, fallbackReason, fallbackUsed, compressedSize,
							overlayInfo, subjectFocus, cropInfo));
		} catch (IOException exception) {
			Funny_graveyards.LOGGER.debug("Failed to save debug death photo PNG/report", exception);
		}
	}

	/**
	 * Builds key=value lines, one per field; optional parts print "none" when absent.
	 */
	private static String debugReport(CaptureDeathPhotoS2CPayload payload, DeathPhotoQualityReport rawReport,
			DeathPhotoQualityReport engravedReport, CinematicDeathCamera.Shot shot, DeathPhotoFallbackReason fallbackReason,
			boolean fallbackUsed, int compressedSize, String overlayInfo, StoneEngravingFilter.SubjectFocus subjectFocus,
			CropInfo cropInfo) {
		StringBuilder builder = new StringBuilder();
		builder.append("timestamp=").append(Instant.now()).append('\n');
		builder.append("photoId=").append(payload.photoId()).append('\n');
		builder.append("owner=").append(payload.ownerName()).append('\n');
		builder.append("deathCause=").append(payload.deathCauseCategory()).append('\n');
		builder.append("debugMode=").append(payload.debugCaptureMode()).append('\n');
		builder.append("photoVisualStyle=").append(ClientConfig.photoVisualStyle).append('\n');
		// Without a level the client tick is -1 and the delta prints as "unknown".
		long clientCaptureTick = Minecraft.getInstance().level == null ? -1L : Minecraft.getInstance().level.getGameTime();
		builder.append("serverDeathTick=").append(payload.requestGameTime()).append('\n');
		builder.append("clientCaptureTick=").append(clientCaptureTick).append('\n');
		builder.append("captureDeltaTicks=").append(clientCaptureTick < 0 ? "unknown" : clientCaptureTick - payload.requestGameTime()).append('\n');
		builder.append("sameMomentCapture=").append(ClientConfig.useRealSameMomentCapture).append('\n');
		builder.append("dimension=").append(payload.dimension()).append('\n');
		builder.append("deathPos=").append(payload.deathPos()).append('\n');
		builder.append("visualPos=").append(payload.visualSnapshot().x()).append(',').append(payload.visualSnapshot().y()).append(',')
				.append(payload.visualSnapshot().z()).append('\n');
		builder.append("visualRot=").append(payload.visualSnapshot().yRot()).append('/').append(payload.visualSnapshot().xRot()).append('/')
				.append(payload.visualSnapshot().yBodyRot()).append('/').append(payload.visualSnapshot().yHeadRot()).append('\n');
		builder.append("killer=").append(payload.killerEntityId()).append(" ").append(payload.killerUuid()).append(" ")
				.append(payload.killerTypeId()).append(" ").append(payload.killerDisplayName()).append('\n');
		if (payload.hasKillerPosition()) {
			builder.append("killerPos=").append(payload.killerX()).append(',').append(payload.killerY()).append(',').append(payload.killerZ()).append('\n');
		}
		if (shot != null) {
			builder.append("cameraPos=").append(shot.position()).append('\n');
			builder.append("cameraTarget=").append(shot.target()).append('\n');
			builder.append("cameraYawPitch=").append(shot.yaw()).append('/').append(shot.pitch()).append('\n');
			builder.append("cameraScore=").append(shot.score()).append('\n');
			builder.append("cameraReason=").append(shot.reason()).append('\n');
		}
		builder.append("rawQuality=").append(rawReport == null ? "none" : rawReport.compactSummary()).append('\n');
		builder.append("finalQuality=").append(engravedReport == null ? "none" : engravedReport.compactSummary()).append('\n');
		builder.append("fallbackUsed=").append(fallbackUsed).append('\n');
		builder.append("fallbackReason=").append(fallbackReason).append('\n');
		builder.append("manualOverlay=").append(overlayInfo).append('\n');
		builder.append("crop=").append(cropInfo == null ? "none" : cropInfo).append('\n');
		builder.append("subjectFocus=").append(subjectFocus == null ? "none" : subjectFocus).append('\n');
		builder.append("filterStages=")
				.append("backgroundNoiseReduction=").append(ClientConfig.backgroundNoiseReduction)
				.append(", playerContrastBoost=").append(ClientConfig.playerContrastBoost)
				.append(", playerLocalContrastStrength=").append(ClientConfig.playerLocalContrastStrength)
				.append(", foregroundSharpen=").append(ClientConfig.foregroundSharpen)
				.append(", colorCorrection=").append(ClientConfig.enableColorCorrection)
				.append(", postSharpen=").append(ClientConfig.enablePostSharpen)
				.append('/').append(ClientConfig.postSharpenStrength)
				.append(", gentleVignette=").append(ClientConfig.enableGentleVignette)
				.append(", allowManualOverlay=").append(ClientConfig.allowManualDeadPlayerOverlay)
				.append(", guaranteeDeadPlayer=").append(ClientConfig.guaranteeDeadPlayerInPhoto)
				.append(", softerDithering=").append(ClientConfig.softerDithering)
				.append(", maxDitherStrength=").append(ClientConfig.maxDitherStrength)
				.append('\n');
		builder.append("compressedSize=").append(compressedSize).append('\n');
		return builder.toString();
	}

	/**
	 * Case-insensitive; a null debugCaptureMode matches no mode because equalsIgnoreCase returns
	 * false for null.
	 */
	private static boolean isMode(CaptureDeathPhotoS2CPayload payload, String mode) {
		return mode.equalsIgnoreCase(payload.debugCaptureMode());
	}

	private static void debugPayload(CaptureDeathPhotoS2CPayload payload) {
		// Checked first so the long log string is not built when logging is off.
		if (!ClientConfig.debugCaptureLogging) {
			return;
		}
		debug("capture request photoId=" + payload.photoId()
				+ ", owner=" + payload.ownerName()
				+ ", deathPos=" + payload.deathPos()
				+ ", dimension=" + payload.dimension()
				+ ", cause=" + payload.deathCauseCategory()
				+ ", mode=" + payload.debugCaptureMode()
				+ ", serverDeathTick=" + payload.requestGameTime()
				+ ", killer=" + payload.killerEntityId() + "/" + payload.killerUuid() + "/" + payload.killerTypeId() + "/" + payload.killerDisplayName()
				+ ", useReal=" + ClientConfig.useRealOffscreenRender
				+ ", sameMoment=" + ClientConfig.useRealSameMomentCapture
				+ ", fallbackMemory=" + ClientConfig.fallbackToMemorySnapshot
				+ ", renderResolution=" + ClientConfig.renderResolution
				+ ", photo=" + Config.photoWidth + "x" + Config.photoHeight
				+ ", debugOnly=" + payload.debugOnly());
	}

	/**
	 * Converts each ARGB pixel to native order; the caller owns the returned image and must close
	 * it.
	 */
	private static NativeImage imageFromArgb(int[] pixels, int width, int height) {
		NativeImage image = new NativeImage(width, height, false);
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				image.setPixelRGBA(x, y, argbToNative(pixels[x + y * width]));
			}
		}
		return image;
	}

	private static NativeImage imageFromGray(byte[] pixels, int width, int height) {
		NativeImage image = new NativeImage(width, height, false);
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				// Masking turns the signed byte into 0 to 255, so byte -56 reads as 200.
				int gray = pixels[x + y * width] & 255;
				image.setPixelRGBA(x, y, argbToNative(0xFF000000 | (gray << 16) | (gray << 8) | gray));
			}
		}
		return image;
	}

	/**
	 * Draws a one-pixel square outline of side 2 times radius plus 1, clipped to the image, on a
	 * copy so the caller's pixels are unchanged.
	 */
	private static NativeImage imageWithSubjectBox(int[] pixels, int width, int height,
			StoneEngravingFilter.SubjectFocus focus) {
		int[] copy = pixels.clone();
		int radius = focus.radius();
		int left = clamp(focus.centerX() - radius, 0, width - 1);
		int right = clamp(focus.centerX() + radius, 0, width - 1);
		int top = clamp(focus.centerY() - radius, 0, height - 1);
		int bottom = clamp(focus.centerY() + radius, 0, height - 1);
		for (int x = left; x <= right; x++) {
			copy[x + top * width] = 0xFFFF3030;
			copy[x + bottom * width] = 0xFFFF3030;
		}
		for (int y = top; y <= bottom; y++) {
			copy[left + y * width] = 0xFFFF3030;
			copy[right + y * width] = 0xFFFF3030;
		}
		return imageFromArgb(copy, width, height);
	}

	/**
	 * The canvas is 32 pixels wider and 56 taller than the photo, for example 192 by 176 for a 160
	 * by 120 photo. The background shades run from 86 to 101, and two frames 5 and 2 pixels wide
	 * surround the photo placed at (16,34).
	 */
	private static NativeImage platePreviewFromGray(byte[] gray, int photoWidth, int photoHeight) {
		int width = photoWidth + 32;
		int height = photoHeight + 56;
		int[] pixels = new int[width * height];
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				int shade = 86 + ((x * 11 + y * 5) & 15);
				pixels[x + y * width] = 0xFF000000 | (shade << 16) | (shade << 8) | shade;
			}
		}
		int photoX = 16;
		int photoY = 34;
		fillRect(pixels, width, height, photoX - 5, photoY - 5, photoWidth + 10, photoHeight + 10, 0xFF383838);
		fillRect(pixels, width, height, photoX - 2, photoY - 2, photoWidth + 4, photoHeight + 4, 0xFF575757);
		for (int y = 0; y < photoHeight; y++) {
			for (int x = 0; x < photoWidth; x++) {
				int value = gray[x + y * photoWidth] & 255;
				pixels[(photoX + x) + (photoY + y) * width] = 0xFF000000 | (value << 16) | (value << 8) | value;
			}
		}
		return imageFromArgb(pixels, width, height);
	}

	private static NativeImage platePreviewFromArgb(int[] photo, int photoWidth, int photoHeight) {
		int width = photoWidth + 32;
		int height = photoHeight + 56;
		int[] pixels = new int[width * height];
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				// Masking with 13 leaves only 0, 1, 4, 5, 8, 9, 12 or 13, so the background shades
				// run from 82 to 95.
				int shade = 82 + ((x * 11 + y * 5) & 13);
				pixels[x + y * width] = 0xFF000000 | (shade << 16) | (shade << 8) | shade;
			}
		}
		int photoX = 16;
		int photoY = 34;
		fillRect(pixels, width, height, photoX - 5, photoY - 5, photoWidth + 10, photoHeight + 10, 0xFF38342E);
		fillRect(pixels, width, height, photoX - 2, photoY - 2, photoWidth + 4, photoHeight + 4, 0xFFD8D0BF);
		for (int y = 0; y < photoHeight; y++) {
			for (int x = 0; x < photoWidth; x++) {
				pixels[(photoX + x) + (photoY + y) * width] = photo[x + y * photoWidth];
			}
		}
		return imageFromArgb(pixels, width, height);
	}

	/**
	 * Clips the rectangle to the image, so negative or oversized bounds only fill the part that
	 * overlaps it.
	 */
	private static void fillRect(int[] pixels, int imageWidth, int imageHeight, int left, int top, int width, int height, int color) {
		int right = Math.min(imageWidth, left + width);
		int bottom = Math.min(imageHeight, top + height);
		for (int y = Math.max(0, top); y < bottom; y++) {
			for (int x = Math.max(0, left); x < right; x++) {
				pixels[x + y * imageWidth] = color;
			}
		}
	}

	/**
	 * Does nothing when the boost is off or there is no focus. Inside the focus circle, contrast
	 * and brightness ramp up from the rim over a feather of radius times 0.24 (at least 1); pixels
	 * outside are untouched. Example: radius 30 and strength 1 give amount 0.24 at the center and
	 * 0.084 at the rim.
	 */
	private static void applySubjectTonemap(int[] pixels, int width, int height, StoneEngravingFilter.SubjectFocus focus) {
		if (!ClientConfig.playerContrastBoost || focus == null) {
			return;
		}
		int radius = focus.radius();
		double feather = Math.max(1.0, radius * 0.24);
		// Clamping a negative strength to 0 makes contrast 1 and brightness 0, which leaves every
		// pixel unchanged.
		double strength = Math.max(0.0, ClientConfig.playerLocalContrastStrength);
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				int dx = x - focus.centerX();
				int dy = y - focus.centerY();
				double distance = Math.sqrt(dx * dx + dy * dy);
				int index = x + y * width;
				if (distance <= radius) {
					double edge = Math.min(1.0, (radius - distance) / feather);
					double amount = (0.35 + edge * 0.65) * 0.24 * strength;
					pixels[index] = contrastArgb(pixels[index], 1.0 + amount, 7.0 * amount);
				}
			}
		}
	}

	/**
	 * Each channel is stretched away from 128, offset, truncated and clamped; alpha becomes
	 * opaque. Example: 200 with contrast 1.24 and brightness 1.68 gives 218.
	 */
	private static int contrastArgb(int color, double contrast, double brightness) {
		int red = clamp((int) ((((color >> 16) & 255) - 128) * contrast + 128.0 + brightness));
		int green = clamp((int) ((((color >> 8) & 255) - 128) * contrast + 128.0 + brightness));
		int blue = clamp((int) (((color & 255) - 128) * contrast + 128.0 + brightness));
		return 0xFF000000 | (red << 16) | (green << 8) | blue;
	}

	/**
	 * Samples a vertical plane 5.5 blocks wide and 4.6 tall, facing the player's yaw through a
	 * point one block above the death block. Plane rows span from about 2.48 above that point at
	 * the top to about 2.12 below it at the bottom.
	 */
	private static int[] renderWorldMemory(ClientLevel level, CaptureDeathPhotoS2CPayload payload, int width, int height) {
		int[] pixels = new int[width * height];
		CameraAxes axes = CameraAxes.fromYaw(payload.playerYaw());
		BlockPos deathPos = payload.deathPos();
		double centerX = deathPos.getX() + 0.5;
		double centerY = deathPos.getY() + 1.0;
		double centerZ = deathPos.getZ() + 0.5;
		double horizontalSpan = 5.5;
		double verticalSpan = 4.6;

		for (int y = 0; y < height; y++) {
			// The row number is flipped so image row 0 maps to the top of the plane; Math.max
			// avoids dividing by zero for a height of 1.
			double normalizedY = 1.0 - (double) y / Math.max(1, height - 1);
			double planeY = (normalizedY - 0.46) * verticalSpan;
			for (int x = 0; x < width; x++) {
				double normalizedX = (double) x / Math.max(1, width - 1);
				double planeX = (normalizedX - 0.5) * horizontalSpan;
				int color = sampleColumn(level, axes, centerX, centerY, centerZ, planeX, planeY, y, height);
				color = addDeathFrame(color, x, y, width, height, payload);
				pixels[x + y * width] = color;
			}
		}

		return pixels;
	}

	/**
	 * Marches about 23 steps of 0.35 along the forward axis from -3.5 to 4.5. The first non-air
	 * block inside build height with a nonzero map color wins and is shaded; with no hit, rows
	 * below -1.7 get the ground color and the rest get the sky gradient.
	 */
	private static int sampleColumn(ClientLevel level, CameraAxes axes, double centerX, double centerY, double centerZ,
			double planeX, double planeY, int pixelY, int imageHeight) {
		int skyColor = skyGradient(pixelY, imageHeight);
		for (double depth = -3.5; depth <= 4.5; depth += 0.35) {
			double sampleX = centerX + axes.rightX * planeX + axes.forwardX * depth;
			double sampleY = centerY + planeY;
			double sampleZ = centerZ + axes.rightZ * planeX + axes.forwardZ * depth;
			BlockPos pos = BlockPos.containing(sampleX, sampleY, sampleZ);
			if (level.isOutsideBuildHeight(pos)) {
				continue;
			}
			BlockState state = level.getBlockState(pos);
			if (state.isAir()) {
				continue;
			}
			int mapColor = state.getMapColor(level, pos).col;
			if (mapColor != 0) {
				return 0xFF000000 | shade(mapColor, depth, planeY);
			}
		}
		return planeY < -1.7 ? 0xFF3B352E : skyColor;
	}

	/**
	 * Draws a stylized figure over the sample: a tilted outline ellipse and a body ellipse, whose
	 * tint depends on whether killerEntityId is non-negative, then a head ellipse and a border
	 * band. The band is the smaller side divided by 18, so 6 pixels for 160 by 120.
	 */
	private static int addDeathFrame(int color, int x, int y, int width, int height, CaptureDeathPhotoS2CPayload payload) {
		double bodyX = (x - width * 0.50) / width;
		double bodyY = (y - height * 0.66) / height;
		double along = bodyX * 0.88 + bodyY * 0.42;
		double across = (-bodyX * 0.42) + bodyY * 0.88;
		double outline = along * along * 26.0 + across * across * 170.0;
		if (outline < 0.46 && y > height * 0.42 && y < height * 0.88) {
			color = mix(color, 0xFF111216, 0.54);
		}

		double body = along * along * 34.0 + across * across * 230.0;
		if (body < 0.40 && y > height * 0.44 && y < height * 0.86) {
			color = mix(color, payload.killerEntityId() >= 0 ? 0xFF9F2D2D : 0xFF873030, 0.58);
		}

		double headX = (x - width * 0.66) / width;
		double headY = (y - height * 0.58) / height;
		double head = headX * headX * 120.0 + headY * headY * 190.0;
		if (head < 0.24) {
			color = mix(color, 0xFFB64840, 0.52);
		}

		int border = Math.min(width, height) / 18;
		if (x < border || y < border || x >= width - border || y >= height - border) {
			color = mix(color, VOID_COLOR, 0.48);
		}
		return color;
	}

	/**
	 * Brightness falls 0.035 per block of positive depth and rises 0.025 per block of height,
	 * clamped to 0.42 to 1.18. Example: depth 2 and planeY 1 give 0.875. Alpha is left for the
	 * caller to add.
	 */
	private static int shade(int rgb, double depth, double planeY) {
		double brightness = 0.92 - Math.max(0.0, depth) * 0.035 + planeY * 0.025;
		brightness = Math.max(0.42, Math.min(1.18, brightness));
		int red = (int) (((rgb >> 16) & 255) * brightness);
		int green = (int) (((rgb >> 8) & 255) * brightness);
		int blue = (int) ((rgb & 255) * brightness);
		return clamp(red) << 16 | clamp(green) << 8 | clamp(blue);
	}

	private static int skyGradient(int y, int height) {
		// t runs from 0 on the top row to 1 on the last.
		double t = (double) y / Math.max(1, height - 1);
		return mix(SKY_TOP, SKY_BOTTOM, t);
	}

	/**
	 * Blends each channel linearly, truncates and forces opaque; amount 0 keeps the first color's
	 * channels and 1 gives the second's.
	 */
	private static int mix(int first, int second, double amount) {
		double inverse = 1.0 - amount;
		int red = (int) (((first >> 16) & 255) * inverse + ((second >> 16) & 255) * amount);
		int green = (int) (((first >> 8) & 255) * inverse + ((second >> 8) & 255) * amount);
		int blue = (int) ((first & 255) * inverse + (second & 255) * amount);
		return 0xFF000000 | clamp(red) << 16 | clamp(green) << 8 | clamp(blue);
	}

	private static int clamp(int value) {
		return Math.max(0, Math.min(255, value));
	}

	private static int clamp(int value, int min, int max) {
		return Math.max(min, Math.min(max, value));
	}

	/**
	 * Native pixels keep red in the low byte, so red and blue swap places; argbToNative does the
	 * reverse, and a round trip gives the input back.
	 */
	private static int nativeToArgb(int nativeColor) {
		int alpha = nativeColor >>> 24 & 255;
		int blue = nativeColor >> 16 & 255;
		int green = nativeColor >> 8 & 255;
		int red = nativeColor & 255;
		return alpha << 24 | red << 16 | green << 8 | blue;
	}

	private static int argbToNative(int argb) {
		int alpha = argb >>> 24 & 255;
		int red = argb >> 16 & 255;
		int green = argb >> 8 & 255;
		int blue = argb & 255;
		return alpha << 24 | blue << 16 | green << 8 | red;
	}

	private static void debug(String message) {
		if (ClientConfig.debugCaptureLogging) {
			Funny_graveyards.LOGGER.debug("[death-photo] {}", message);
		}
	}

	/**
	 * Uses Minecraft's yaw convention, where yaw 0 faces +Z. Example: yaw 0 gives forward (0,1)
	 * and right (-1,0).
	 */
	private record CameraAxes(double forwardX, double forwardZ, double rightX, double rightZ) {
		private static CameraAxes fromYaw(float yaw) {
			double radians = Math.toRadians(yaw);
			double forwardX = -Math.sin(radians);
			double forwardZ = Math.cos(radians);
			double rightX = -Math.cos(radians);
			double rightZ = -Math.sin(radians);
			return new CameraAxes(forwardX, forwardZ, rightX, rightZ);
		}
	}

	/**
	 * A success always has an upload present. Failures built by failure() have no upload,
	 * fallbackUsed false and a compressed size of 0, and may carry the quality reports gathered
	 * before the rejection.
	 */
	private record CaptureResult(Optional<UploadDeathPhotoC2SPayload> upload, boolean fallbackUsed,
			DeathPhotoFallbackReason fallbackReason, DeathPhotoQualityReport rawReport,
			DeathPhotoQualityReport engravedReport, int compressedSize) {
		private static CaptureResult success(UploadDeathPhotoC2SPayload upload, boolean fallbackUsed,
				DeathPhotoFallbackReason fallbackReason, DeathPhotoQualityReport rawReport,
				DeathPhotoQualityReport engravedReport, int compressedSize) {
			return new CaptureResult(Optional.of(upload), fallbackUsed, fallbackReason, rawReport, engravedReport, compressedSize);
		}

		private static CaptureResult failure(DeathPhotoFallbackReason fallbackReason) {
			return failure(fallbackReason, null, null);
		}

		private static CaptureResult failure(DeathPhotoFallbackReason fallbackReason, DeathPhotoQualityReport rawReport,
				DeathPhotoQualityReport engravedReport) {
			return new CaptureResult(Optional.empty(), false, fallbackReason, rawReport, engravedReport, 0);
		}
	}

	private record FitResult(int[] pixels, StoneEngravingFilter.SubjectFocus subjectFocus, CropInfo cropInfo) {
	}

	/**
	 * Only one of colorPixels and grayPixels is set, depending on the style path in processPhoto;
	 * report describes the filtered pixels.
	 */
	private record ProcessedPhoto(int[] colorPixels, byte[] grayPixels, DeathPhotoQualityReport report,
			Optional<DeathPhotoCodec.EncodedPhoto> encoded) {
	}

	private record CropInfo(int sourceWidth, int sourceHeight, int cropX, int cropY, int cropWidth, int cropHeight,
			int subjectX, int subjectY, String reason) {
		/**
		 * Describes the memory path's uncropped image, with the subject at the center column and
		 * at preferredPlayerScreenY of the height.
		 */
		private static CropInfo memory(int width, int height) {
			return new CropInfo(width, height, 0, 0, width, height, width / 2, (int) Math.round(height * ClientConfig.preferredPlayerScreenY),
					"memory fallback");
		}
	}

	/**
	 * Public summary that captureDebug returns; qualityReason comes from the raw quality report.
	 */
	public record DebugCaptureResult(boolean success, boolean fallbackUsed, DeathPhotoFallbackReason fallbackReason,
			int compressedSize, String qualityReason) {
	}
}
