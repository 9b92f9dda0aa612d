/*
 * Takes a full-frame photo of the local player's death from a chosen camera angle and hands the
 * pixels to a background processor. Server requests and client tick and render events drive it.
 * tick() spots the switch into death, drains queued server requests and arms a session once a
 * matching death observation exists. onFramePre then applies the temporary camera on a later
 * render frame, onLivingRendered records the entities drawn in that frame, and onBeforeGui checks
 * the frame, reads the main target back and restores the camera. One static state machine holds at
 * most one session and one pending death request, plus a map of captures still being processed. A
 * failure either re-arms the same session for another attempt or ends it and reports the reason,
 * to the server or to local chat for debug captures.
 */
package com.dorberio.funny_graveyards.client.capture.frame;

import com.dorberio.funny_graveyards.ClientConfig;
import com.dorberio.funny_graveyards.Funny_graveyards;
import com.dorberio.funny_graveyards.client.capture.DeathCameraSelector;
import com.dorberio.funny_graveyards.client.photo.ClientPhotoAssetRepository;
import com.dorberio.funny_graveyards.client.photo.ClientPhotoTransferManager;
import com.dorberio.funny_graveyards.mixin.client.DebugRendererAccessor;
import com.dorberio.funny_graveyards.network.ClientPayloadState;
import com.dorberio.funny_graveyards.network.DeathScreenshotRequestS2CPayload;
import com.dorberio.funny_graveyards.network.DeathScreenshotSavedC2SPayload;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;
import net.neoforged.neoforge.client.event.RenderFrameEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.network.PacketDistributor;

@OnlyIn(Dist.CLIENT)
public final class FullFrameDeathCaptureController {
    /**
     * Lower bound used by maxDeathAgeTicks, so a real death stays usable for at least two client
     * ticks even when retries are set to zero.
     */
    private static final long MIN_DEATH_AGE_TICKS = 2L;
    /**
     * A pending server request may wait this many ticks for a player, a world or a death
     * observation; it fails on the fifth tick after it arrived.
     */
    private static final long MAX_REQUEST_WAIT_TICKS = 4L;
    /**
     * Single state shared by all event hooks; it changes only through transition(), which logs
     * each change when debug logging is on.
     */
    private static FullFrameCaptureState state = FullFrameCaptureState.IDLE;
    /**
     * Counts calls to tick() since the last clear(); death ages and wait times are differences of
     * this counter, never game time.
     */
    private static long clientTick;
    /**
     * Increases once at the start of each render frame, so session.captureFrameId can show whether
     * a later event belongs to the frame the camera was armed in.
     */
    private static long renderFrameIndex;
    /**
     * Death result from the previous tick, used to detect the edges into and out of death.
     */
    private static boolean previousDead;
    /**
     * Snapshot taken on the tick the player entered death; a real death request can only be armed
     * while it is set and recent enough.
     */
    private static DeathObservation deathObservation;
    /**
     * At most one server death request waits here until the client's own death observation is
     * available.
     */
    private static PendingRequest pendingDeathRequest;
    /**
     * The single active capture attempt; null means no capture is armed, and every hook returns
     * early on null.
     */
    private static CaptureSession session;
    /**
     * Keyed by capture id; holds the context of each capture handed to the processor so
     * finishProcessing can reject results whose entry was removed or replaced.
     */
    private static final Map<UUID, ProcessingContext> PROCESSING = new HashMap<>();

    private FullFrameDeathCaptureController() {}

    /**
     * True only while the session is in CAPTURING_NORMAL_FRAME and the current render frame is the
     * armed one; outside that window other code sees no capture.
     */
    public static boolean isCaptureFrameActive() {
        return session != null && state == FullFrameCaptureState.CAPTURING_NORMAL_FRAME
                && session.captureFrameId == renderFrameIndex;
    }

    /**
     * Runs once per client tick. It detects death edges first, then drains the request queue so
     * each request sees this tick's observation, then tries to arm a waiting death request.
     */
    public static void tick() {
        clientTick++;
        Minecraft minecraft = Minecraft.getInstance();
        LocalPlayer player = minecraft.player;
        ClientLevel level = minecraft.level;
        boolean dead = isRealDeathState(player);
        boolean wasDead = previousDead;
        // Only the live-to-dead edge records an observation, so later ticks of the same death keep
        // the first snapshot and its tick number.
        if (dead && !wasDead && player != null && level != null) {
            deathObservation = DeathObservation.from(player, level, clientTick);
            // The state is left alone while a session exists, so a running debug capture keeps its
            // state.
            if (session == null) transition(FullFrameCaptureState.DEATH_DETECTED);
            debug("client death transition detected tick=" + clientTick + " deathTime=" + player.deathTime);
        }
        previousDead = dead;
        // On respawn, the observation is dropped only when nothing still depends on it; an armed
        // session or a pending request keeps it until they finish.
        if (!dead && wasDead && session == null && pendingDeathRequest == null) {
            deathObservation = null;
            transition(FullFrameCaptureState.IDLE);
        }

        DeathScreenshotRequestS2CPayload request;
        // Debug requests are checked and armed at once, while death requests only become pending
        // and are armed below on the same tick if possible.
        while ((request = ClientPayloadState.DEATH_SCREENSHOT_REQUESTS.poll()) != null) {
            if (request.debugCapture()) acceptDebugRequest(request, player, level);
            else acceptDeathRequest(request);
        }

        // Retried every tick while pending; tryArmPendingDeath either arms the session, fails the
        // request or waits.
        if (session == null && pendingDeathRequest != null) tryArmPendingDeath(player, level);
    }

    /**
     * Runs at the start of each render frame. It either polls a readback already in flight, or
     * arms the camera once the session's ready tick has come, after checking again that the player
     * and death state still match.
     */
    public static void onFramePre(RenderFrameEvent.Pre event) {
        renderFrameIndex++;
        if (session == null) return;

        // While a readback is pending, polling replaces arming, so no new camera is applied until
        // the readback resolves.
        if (state == FullFrameCaptureState.READBACK_PENDING) {
            pollPendingReadback();
            return;
        }
        // Waits for the ready tick; for example, a death seen at tick 50 with a capture delay of 2
        // arms on the first frame once clientTick reaches 52.
        if (state != FullFrameCaptureState.WAITING_FOR_DEATH_FRAME
                || clientTick < session.readyClientTick) {
            return;
        }
        Minecraft minecraft = Minecraft.getInstance();
        LocalPlayer player = minecraft.player;
        ClientLevel level = minecraft.level;
        // A respawn, disconnect or dimension change between arming and rendering fails the attempt
        // before any camera change is made.
        if (!sessionMatchesCurrentClient(session, player, level)) {
            handleAttemptFailure(FullFrameCaptureFailure.DEATH_STATE_EXPIRED,
                    "player or dimension changed before capture frame");
            return;
        }
        // Real captures also need the player still in death state and the death no older than
        // maxDeathAgeTicks; debug captures skip this because their player is alive.
        if (!session.debugCapture
                && (!isRealDeathState(player)
                || clientTick - session.observation.clientTick > maxDeathAgeTicks())) {
            handleAttemptFailure(FullFrameCaptureFailure.DEATH_STATE_EXPIRED,
                    "real client death state expired before camera setup");
            return;
        }

        // The state moves to CAMERA_READY before the override is applied, so a thrown exception
        // leaves the session in a state that no later hook acts on.
        transition(FullFrameCaptureState.CAMERA_READY);
        // beginFrame records this frame id and clears the per-frame entity data, so
        // onLivingRendered only collects entities drawn in this very frame.
        session.beginFrame(renderFrameIndex, clientTick, player, minecraft);
        long cameraStart = System.nanoTime();
        try {
            session.cameraOverride.apply(minecraft, level, session.shot);
            session.timings.cameraSetup(System.nanoTime() - cameraStart);
            // Checked again after the override is applied, because applying the camera may change
            // whether a post effect is active.
            session.postChainActive = minecraft.gameRenderer.currentEffect() != null;
            transition(FullFrameCaptureState.CAPTURING_NORMAL_FRAME);
            debug("normal frame armed captureId=" + session.request.captureId()
                    + " frameId=" + renderFrameIndex + " attempt=" + session.attempt);
        } catch (RuntimeException exception) {
            // Time is recorded on both paths so the report still shows the setup cost of a failed
            // override.
            session.timings.cameraSetup(System.nanoTime() - cameraStart);
            safeRestoreCamera();
            handleAttemptFailure(FullFrameCaptureFailure.CAMERA_STATE_RESTORE_FAILED,
                    "camera override failed: " + conciseMessage(exception));
        }
    }

    /**
     * Called for each rendered living entity. It only records entities during the armed capture
     * frame, and marks when the capturing player's UUID shows up.
     */
    public static void onLivingRendered(LivingEntity entity) {
        if (!isCaptureFrameActive()
                || state != FullFrameCaptureState.CAPTURING_NORMAL_FRAME) return;

        // If the registry has no key for the type, the type's toString is stored, so every entry
        // has a name.
        ResourceLocation typeId = BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType());
        session.renderedLivingEntities.put(entity.getUUID(),
                typeId == null ? entity.getType().toString() : typeId.toString());
        // The request's owner UUID, not the current local player, decides whether the subject was
        // drawn.
        if (session.request.ownerUuid().equals(entity.getUUID())) {
            session.playerRenderedInCaptureFrame = true;
        }
    }

    /**
     * Runs before the HUD is drawn, which is the readback point for the armed frame. The checks
     * run in order: same frame, camera still ours, entities drawn, player drawn. Only then is the
     * framebuffer read, and the camera is restored on every path out.
     */
    public static void onBeforeGui(RenderGuiEvent.Pre event) {
        if (session == null || state != FullFrameCaptureState.CAPTURING_NORMAL_FRAME) return;
        // A different frame index means the armed frame ended without this event, so the pixels
        // here would not come from the temporary camera.
        if (session.captureFrameId != renderFrameIndex) {
            safeRestoreCamera();
            handleAttemptFailure(FullFrameCaptureFailure.WRONG_CAPTURE_FRAME,
                    "readback event did not match the armed render frame");
            return;
        }
        // If something replaced the camera during the frame, the frame was not drawn from the
        // chosen shot and is not read.
        if (!session.cameraOverride.isCurrentCamera(Minecraft.getInstance())) {
            safeRestoreCamera();
            handleAttemptFailure(FullFrameCaptureFailure.WRONG_CAPTURE_FRAME,
                    "temporary camera was replaced before main-target readback");
            return;
        }

        transition(FullFrameCaptureState.FRAME_RENDERED);
        Minecraft minecraft = Minecraft.getInstance();
        // An empty map means onLivingRendered never fired in this frame, so the world was not
        // drawn as expected; this failure is retryable.
        if (session.renderedLivingEntities.isEmpty()) {
            safeRestoreCamera();
            handleAttemptFailure(FullFrameCaptureFailure.NO_ENTITIES_RENDERED,
                    "no RenderLivingEvent.Post occurred in capture frame "
                            + session.captureFrameId);
            return;
        }
        if (!session.playerRenderedInCaptureFrame) {
            safeRestoreCamera();
            handleAttemptFailure(FullFrameCaptureFailure.PLAYER_NOT_RENDERED,
                    "local player UUID was absent from capture frame "
                            + session.captureFrameId);
            return;
        }

        // The result either carries pixels at once, carries a pending PBO request to poll on later
        // frames, or reports failure; its metadata is stored before any branch so failures still
        // report framebuffer details.
        FullFrameReadback.RequestResult readback = FullFrameReadback.request(
                minecraft, renderFrameIndex, session.attempt);
        session.applyReadbackMetadata(readback);
        session.timings.framebufferRequest(readback.requestNanos());
        session.timings.framebufferReadback(readback.readbackNanos());
        session.timings.pixelCopy(readback.copyNanos());
        // Only the camera restore is timed as render-thread blocking here; the readback's own
        // costs come from the result above.
        long restoreStart = System.nanoTime();
        boolean restored = safeRestoreCamera();
        session.timings.renderThreadBlock(System.nanoTime() - restoreStart);
        // A restore failure is checked before the readback result and is not retryable, so the
        // session ends even if the pixels were good.
        if (!restored) {
            handleAttemptFailure(FullFrameCaptureFailure.CAMERA_STATE_RESTORE_FAILED,
                    "camera state could not be restored after readback request");
            return;
        }
        transition(FullFrameCaptureState.CAMERA_RESTORED);
        // Readback failures come after the camera has been restored, so a retry starts from the
        // player's normal camera.
        if (!readback.success()) {
            handleAttemptFailure(readback.failure(), readback.detail());
            return;
        }
        // With a PBO request the pixels arrive on a later frame; onFramePre polls it through
        // pollPendingReadback while in READBACK_PENDING.
        if (readback.pending() != null) {
            session.pendingReadback = readback.pending();
            transition(FullFrameCaptureState.READBACK_PENDING);
            return;
        }
        submitPixelProcessing(readback.pixels());
    }

    /**
     * Polls the in-flight PBO once per frame. It returns early until ready, then records timings
     * and either fails the attempt or passes the pixels on.
     */
    private static void pollPendingReadback() {
        if (session == null || session.pendingReadback == null) {
            handleAttemptFailure(FullFrameCaptureFailure.READBACK_FAILED,
                    "capture entered READBACK_PENDING without a PBO request");
            return;
        }
        // The current frame index is passed with the pending request when polling.
        FullFrameReadback.PollResult result = FullFrameReadback.poll(
                session.pendingReadback, renderFrameIndex);
        if (!result.ready()) return;

        // The pending handle is cleared before the success check, so a later cancel in
        // completeSession does not touch a request that already finished.
        session.pendingReadback = null;
        session.timings.framebufferReadback(result.readbackNanos());
        session.timings.pixelCopy(result.copyNanos());
        if (!result.success()) {
            handleAttemptFailure(result.failure(), result.detail());
            return;
        }
        submitPixelProcessing(result.pixels());
    }

    /**
     * Checks the pixels, builds the output path and name, hands everything to the processing
     * executor and frees the controller. From then on the result is handled only by
     * finishProcessing through the PROCESSING map.
     */
    private static void submitPixelProcessing(FullFrameReadback.PixelBuffer pixels) {
        if (session == null || pixels == null) {
            handleAttemptFailure(FullFrameCaptureFailure.READBACK_FAILED,
                    "readback completed without pixel data");
            return;
        }
        // Metrics are stored on the session before the blank check, so a blank-frame failure
        // report carries the measured variance and alpha ratio.
        ReadbackPixelMetrics metrics = ReadbackPixelMetrics.analyze(pixels.rgbaBottomUp());
        session.pixelMetrics = metrics;
        if (ClientConfig.shaderCaptureDebugLogging) {
            Funny_graveyards.LOGGER.info(
                    "[shader-capture] provider={} readFbo={} drawFbo={} mainFbo={} selectedFbo={} {}",
                    session.framebufferClass,
                    session.currentReadFramebufferId,
                    session.currentDrawFramebufferId,
                    session.mainFramebufferId,
                    session.selectedFramebufferId,
                    metrics.summary());
        }
        // A blank frame is retryable, so the next attempt chooses a camera again and re-arms at
        // once.
        if (metrics.blank()) {
            handleAttemptFailure(FullFrameCaptureFailure.BLANK_FRAME, metrics.summary());
            return;
        }

        transition(FullFrameCaptureState.READBACK_COMPLETE);
        // Where the subject lands in the image, as fractions of width and height; the two values
        // go into the pixel data.
        double[] subject = session.subjectScreenPosition(
                pixels.width(), pixels.height());
        // Debug photos go to the configured debug folder and real photos to a fixed folder under
        // the game directory; the path is made absolute and normalized.
        Path outputDirectory = Minecraft.getInstance().gameDirectory.toPath()
                .resolve(session.debugCapture
                        ? ClientConfig.debugPhotoDirectory
                        : "funny_graveyards_photos")
                .toAbsolutePath().normalize();
        // Real captures are named only by capture id, so one capture id maps to one file; debug
        // names add the current milliseconds.
        String fileName = session.debugCapture
                ? "full_frame_debug_" + System.currentTimeMillis()
                + "_" + session.request.captureId() + ".png"
                : session.request.captureId() + ".png";
        // A report is requested for every debug capture, and for real captures only when
        // writeCaptureReport is on.
        CapturePixelData data = new CapturePixelData(session.request,
                session.attemptData(FullFrameCaptureFailure.NONE, ""),
                pixels.rgbaBottomUp(), pixels.width(), pixels.height(), subject[0], subject[1],
                pixels.pbo(),
                outputDirectory, fileName,
                session.debugCapture || ClientConfig.writeCaptureReport,
                session.timings);
        // The context copies everything finishProcessing needs, because the session is discarded
        // right after submission.
        ProcessingContext context = new ProcessingContext(session.request,
                session.attemptData(FullFrameCaptureFailure.NONE, ""), session.debugCapture,
                session.captureFrameId, session.attempt,
                session.renderedLivingEntities.size(), session.framebufferClass,
                session.timings);
        // A false return from submit is treated as a full queue and ends in PNG_SAVE_FAILED, which
        // is not retryable.
        if (!DeathPhotoProcessingExecutor.submit(data,
                result -> finishProcessing(context, result))) {
            handleAttemptFailure(FullFrameCaptureFailure.PNG_SAVE_FAILED,
                    "photo processing queue is full");
            return;
        }
        // The context is recorded only after submit accepts the data.
        PROCESSING.put(session.request.captureId(), context);
        transition(FullFrameCaptureState.PROCESSING);
        // debugCapture is read before the session is nulled; only a real death clears the
        // observation, so a debug capture never discards a real death snapshot.
        boolean realDeath = !session.debugCapture;
        session = null;
        if (realDeath) deathObservation = null;
        transition(FullFrameCaptureState.IDLE);
    }

    /**
     * Handles the processor's result for one capture. Stale results are dropped, and failures are
     * reported to the server or, for debug captures, to chat. Success stores the texture and
     * queues the upload, then writes timings and an optional report.
     */
    private static void finishProcessing(ProcessingContext context,
                                         PhotoProcessingResult result) {
        // The identity check drops results whose entry was cleared by clear() or now belongs to
        // another context, closing their preview so it is not leaked.
        ProcessingContext active = PROCESSING.remove(result.photoId());
        if (active == null || active != context) {
            result.closePreview();
            return;
        }
        // On failure the timings are still completed and logged before the failure is reported,
        // with the detail cut to 180 characters.
        if (!result.success()) {
            result.closePreview();
            result.timings().complete();
            result.timings().log(result.photoId().toString(), result.pboReadback());
            if (context.debugCapture) {
                displayLocalMessage("Full-frame capture failed: "
                        + result.failure() + ": " + result.detail());
            } else {
                PacketDistributor.sendToServer(new DeathScreenshotSavedC2SPayload(
                        result.photoId(), false, "", 0, 0,
                        result.failure() + ": " + truncate(result.detail(), 180),
                        0.5D, 0.5D));
            }
            return;
        }
        // The asset repository gets the result first; if storing it throws, the capture counts as
        // failed and no upload is queued.
        try {
            ClientPhotoAssetRepository.instance().storeCapture(result);
        } catch (RuntimeException exception) {
            result.closePreview();
            Funny_graveyards.LOGGER.error(
                    "Could not create memorial photo texture for {}",
                    result.photoId(), exception);
            if (!context.debugCapture) {
                PacketDistributor.sendToServer(new DeathScreenshotSavedC2SPayload(
                        result.photoId(), false, "", 0, 0, "texture upload failed",
                        0.5D, 0.5D));
            }
            return;
        }
        // Only real captures are uploaded; a rejected upload queue is reported to the server as a
        // failure, and the notification timing covers this queue attempt.
        if (!context.debugCapture) {
            long notificationStart = System.nanoTime();
            if (!ClientPhotoTransferManager.queueUpload(context.request, result)) {
                PacketDistributor.sendToServer(new DeathScreenshotSavedC2SPayload(
                        result.photoId(), false, "", 0, 0,
                        "encoded PNG could not be queued for upload", 0.5D, 0.5D));
            }
            result.timings().clientToServerNotification(System.nanoTime() - notificationStart);
            if (ClientConfig.announceCapturePathInChat) {
                displayLocalMessage("Death photo: " + result.pngPath());
            }
        }
        result.timings().complete();
        result.timings().log(result.photoId().toString(), result.pboReadback());
        // A report is built only when the processor returned a report path, that is, when a report
        // was requested at submission.
        if (result.reportPath() != null) {
            String report = CaptureFrameDiagnostics.buildReport(context.request,
                    context.attemptData, FullFrameCaptureFailure.NONE, "",
                    result.pngPath().toString(), System.currentTimeMillis(),
                    result.timings().reportLines() + System.lineSeparator()
                            + result.exposureReport(), result.pboReadback());
            DeathPhotoProcessingExecutor.submitReport(result.reportPath(), report);
        }
        // Debug captures show the PNG path, and the report path if any, in chat instead of
        // uploading.
        if (context.debugCapture) {
            String report = result.reportPath() == null ? ""
                    : " | report=" + result.reportPath();
            displayLocalMessage("Full-frame PNG: " + result.pngPath() + report);
        }
        Funny_graveyards.LOGGER.debug(
                "[full-frame-capture] processed captureId={} frameId={} attempt={} entities={} framebuffer={} size={}x{} pbo={} path={}",
                result.photoId(), context.captureFrameId, context.attempt,
                context.livingEntityCount, context.framebufferClass,
                result.fullWidth(), result.fullHeight(),
                result.pboReadback(), result.pngPath());
    }

    /**
     * At the end of a frame, a session still in CAPTURING_NORMAL_FRAME means onBeforeGui never
     * read this frame, so the camera is restored and the attempt fails as WRONG_CAPTURE_FRAME.
     */
    public static void onFramePost(RenderFrameEvent.Post event) {
        if (session != null
                && state == FullFrameCaptureState.CAPTURING_NORMAL_FRAME) {
            safeRestoreCamera();
            handleAttemptFailure(FullFrameCaptureFailure.WRONG_CAPTURE_FRAME,
                    "normal frame ended before RenderGuiEvent.Pre readback");
        }
    }

    /**
     * Resets all controller state and clears the shared queues, the readback, executor and photo
     * caches; results that arrive later find no PROCESSING entry and are dropped.
     */
    public static void clear() {
        safeRestoreCamera();
        // A pending PBO request is cancelled before the session reference is dropped, while its
        // handle is still reachable.
        if (session != null && session.pendingReadback != null) {
            FullFrameReadback.cancel(session.pendingReadback);
        }
        session = null;
        pendingDeathRequest = null;
        deathObservation = null;
        previousDead = false;
        // Both counters restart at zero; no stored tick or frame id survives, so the restart
        // cannot make an old age or frame match look valid.
        clientTick = 0L;
        renderFrameIndex = 0L;
        state = FullFrameCaptureState.IDLE;
        PROCESSING.clear();
        ClientPayloadState.DEATH_SCREENSHOT_REQUESTS.clear();
        DeathPhotoProcessingExecutor.clearQueued();
        FullFrameReadback.clear();
        ClientPhotoAssetRepository.instance().clear();
    }

    /**
     * Arms a debug capture at once from the living player's current state; requests that cannot
     * run are refused in chat and never reported to the server.
     */
    private static void acceptDebugRequest(DeathScreenshotRequestS2CPayload request,
                                           LocalPlayer player,
                                           ClientLevel level) {
        // A debug capture never preempts a real capture or pending death request.
        if (session != null || pendingDeathRequest != null) {
            displayLocalMessage("Full-frame capture is already active.");
            return;
        }
        // Debug captures need a living player, the opposite of the death rule, since their subject
        // is the player standing in the world.
        if (player == null || level == null || player.isRemoved()
                || isRealDeathState(player)) {
            displayLocalMessage("Full-frame debug capture requires a living local player in a world.");
            return;
        }
        DeathObservation observation = DeathObservation.from(player, level, clientTick);
        armSession(request, observation, true);
    }

    /**
     * Queues a real death request as pending; arming waits for tryArmPendingDeath. A running debug
     * capture is ended to make room, while a running or waiting death capture causes the new
     * request to be refused to the server.
     */
    private static void acceptDeathRequest(DeathScreenshotRequestS2CPayload request) {
        if (session != null) {
            if (!session.debugCapture) {
                sendFailureToServer(request, FullFrameCaptureFailure.CAPTURE_ALREADY_ACTIVE,
                        "another death capture is already active");
                return;
            }
            // The debug session is ended through the terminal path; because it is a debug session,
            // its failure goes to chat rather than the server.
            safeRestoreCamera();
            finishTerminalFailure(FullFrameCaptureFailure.CAPTURE_ALREADY_ACTIVE,
                    "debug capture was preempted by a real death", "", true);
        }
        // Only one death request may wait; later ones are failed at once, so the server always
        // gets an answer for each capture id.
        if (pendingDeathRequest != null) {
            sendFailureToServer(request, FullFrameCaptureFailure.CAPTURE_ALREADY_ACTIVE,
                    "another death request is waiting for client death state");
            return;
        }
        // The arrival tick starts the MAX_REQUEST_WAIT_TICKS window.
        pendingDeathRequest = new PendingRequest(request, clientTick);
    }

    /**
     * Decides on each tick whether the waiting request can become a session. The checks run in
     * order: missing world or player waits, then owner or dimension mismatch fails, then a missing
     * observation waits, then an old observation fails.
     */
    private static void tryArmPendingDeath(LocalPlayer player, ClientLevel level) {
        DeathScreenshotRequestS2CPayload request = pendingDeathRequest.request;
        if (player == null || level == null) {
            // Uses a strict comparison: a request received at tick 100 still waits at tick 104 and
            // fails at tick 105.
            if (clientTick - pendingDeathRequest.receivedClientTick > MAX_REQUEST_WAIT_TICKS) {
                failPendingRequest(FullFrameCaptureFailure.DEATH_STATE_EXPIRED,
                        "client world/player unavailable while waiting for death transition");
            }
            return;
        }
        // The dimension is compared by its resource location string against the payload's
        // dimension text.
        if (!player.getUUID().equals(request.ownerUuid())
                || !level.dimension().location().toString().equals(request.dimension())) {
            failPendingRequest(FullFrameCaptureFailure.DEATH_STATE_EXPIRED,
                    "payload owner or dimension does not match local death state");
            return;
        }
        // The server request can arrive before the client sees its own death; waiting covers that
        // gap up to the same tick limit.
        if (deathObservation == null) {
            if (clientTick - pendingDeathRequest.receivedClientTick > MAX_REQUEST_WAIT_TICKS) {
                failPendingRequest(FullFrameCaptureFailure.DEATH_STATE_EXPIRED,
                        "server request arrived without a real client death transition");
            }
            return;
        }
        // Age is measured from the client's death tick; for example, with maxDeathAgeTicks of 4, a
        // death at tick 20 can still be armed at tick 24 but not at tick 25.
        long age = clientTick - deathObservation.clientTick;
        if (age > maxDeathAgeTicks()) {
            failPendingRequest(FullFrameCaptureFailure.DEATH_STATE_EXPIRED,
                    "server request arrived after the two-tick death-frame window");
            return;
        }
        // The request is cleared before arming, so a failure inside armSession does not also leave
        // it pending.
        pendingDeathRequest = null;
        armSession(request, deathObservation, false);
    }

    /**
     * Creates the session, sets the tick it becomes ready and picks the camera at once, which may
     * end or retry the session before any frame is rendered.
     */
    private static void armSession(DeathScreenshotRequestS2CPayload request,
                                   DeathObservation observation,
                                   boolean debugCapture) {
        session = new CaptureSession(request, observation, debugCapture);
        // Debug captures are ready immediately; real ones wait the configured delay clamped to
        // 0..2 ticks after the death tick, so a delay of 5 becomes 2 and -1 becomes 0.
        session.readyClientTick = debugCapture
                ? clientTick
                : observation.clientTick + Math.min(2, Math.max(0,
                ClientConfig.deathScreenshotCaptureDelayTicks));
        transition(FullFrameCaptureState.WAITING_FOR_DEATH_FRAME);
        chooseCameraOrFail();
    }

    /**
     * Picks a camera shot for the current attempt or fails the attempt. A retry calls this again
     * through handleAttemptFailure, and the recursion ends because each retry raises the attempt
     * count.
     */
    private static void chooseCameraOrFail() {
        if (session == null) return;
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.level == null) {
            handleAttemptFailure(FullFrameCaptureFailure.DEATH_STATE_EXPIRED,
                    "client level unavailable during camera selection");
            return;
        }
        // The selector gets the capture id, the request's camera seed and the attempt number,
        // together with the observed position, bounds and yaw.
        Optional<DeathCameraSelector.Shot> selected = DeathCameraSelector.choose(
                minecraft.level, session.request.captureId(), session.request.cameraSeed(),
                session.observation.playerPosition, session.observation.playerBounds,
                session.observation.playerYaw, session.attempt);
        // The shot is nulled on failure so attempt data and subjectScreenPosition fall back to
        // zeros and the image center.
        if (selected.isEmpty()) {
            session.shot = null;
            handleAttemptFailure(FullFrameCaptureFailure.NO_HONEST_CAMERA_ANGLE,
                    "torso plus a second body ray were not visible from any collision-free candidate");
            return;
        }
        session.shot = selected.get();
    }

    /**
     * Fails the pending request by making a short-lived non-debug session, so the shared failure
     * path logs it and reports to the server.
     */
    private static void failPendingRequest(FullFrameCaptureFailure failure, String detail) {
        DeathScreenshotRequestS2CPayload request = pendingDeathRequest.request;
        // Without a client observation, one is built from the server payload so the failure report
        // still has a position and death time.
        DeathObservation observation = deathObservation != null
                ? deathObservation : DeathObservation.fromPayload(request, clientTick);
        pendingDeathRequest = null;
        // Every caller passes DEATH_STATE_EXPIRED, which retryable rejects, so this session always
        // goes straight to terminal failure.
        session = new CaptureSession(request, observation, false);
        handleAttemptFailure(failure, detail);
    }

    /**
     * Logs the failure, then either re-arms the same session for another attempt or ends it.
     */
    private static void handleAttemptFailure(FullFrameCaptureFailure failure, String detail) {
        if (session == null) return;
        Funny_graveyards.LOGGER.warn(
                "[full-frame-capture] failed captureId={} frameId={} attempt={} reason={} detail={}",
                session.request.captureId(), session.captureFrameId, session.attempt, failure, detail);
        // With shaderCaptureRetryFrames of 3, attempts 1 and 2 can retry and attempt 3 is final; a
        // value of 0 or less still allows one attempt and no retry.
        if (session.attempt < Math.max(1, ClientConfig.shaderCaptureRetryFrames)
                && retryable(failure) && canRetryCurrentSession()) {
            session.attempt++;
            // The retry is ready at once, so the next frame that passes the checks in onFramePre
            // can use it.
            session.readyClientTick = clientTick;
            session.resetFrameData();
            transition(FullFrameCaptureState.WAITING_FOR_DEATH_FRAME);
            chooseCameraOrFail();
            return;
        }
        // No report path is known at this point, so an empty one is passed, and the server is
        // notified unless this is a debug capture.
        finishTerminalFailure(failure, detail, "", true);
    }

    /**
     * Reports a final failure once and tears the session down; debug captures always report to
     * chat, while real captures report to the server only when notifyRemote is set.
     */
    private static void finishTerminalFailure(FullFrameCaptureFailure failure,
                                              String detail,
                                              String reportPath,
                                              boolean notifyRemote) {
        if (session == null) return;
        // The combined reason is cut to 256 characters and has no trailing separator when the
        // detail is blank.
        String reason = truncate(failure + (detail.isBlank() ? "" : ": " + detail), 256);
        if (session.debugCapture) {
            displayLocalMessage("Full-frame capture failed: " + reason
                    + (reportPath.isBlank() ? "" : " | report=" + reportPath));
        } else if (notifyRemote) {
            if (ClientConfig.debugCaptureLogging) {
                displayLocalMessage("Death full-frame capture failed: " + reason);
            }
            PacketDistributor.sendToServer(new DeathScreenshotSavedC2SPayload(
                    session.request.captureId(), false, "", 0, 0,
                    reason, 0.5D, 0.5D));
        }
        completeSession();
    }

    /**
     * A retry is allowed only while the conditions that first armed the session still hold: a
     * living player for debug, a recent real death otherwise.
     */
    private static boolean canRetryCurrentSession() {
        Minecraft minecraft = Minecraft.getInstance();
        if (session == null || minecraft.player == null || minecraft.level == null) return false;
        if (session.debugCapture) {
            return !minecraft.player.isRemoved() && !isRealDeathState(minecraft.player);
        }
        // Uses the same age limit as onFramePre, so a retry is never armed for a frame the arming
        // check would refuse.
        return isRealDeathState(minecraft.player)
                && clientTick - session.observation.clientTick <= maxDeathAgeTicks();
    }

    /**
     * With shaderCaptureRetryFrames of 3 this gives max(2, 4) = 4 ticks; with 0 it gives max(2, 1)
     * = 2.
     */
    private static long maxDeathAgeTicks() {
        return Math.max(MIN_DEATH_AGE_TICKS,
                ClientConfig.shaderCaptureRetryFrames + 1L);
    }

    /**
     * Failures listed here are frame or angle dependent and may succeed on a later frame or a new
     * camera choice; all others end the session.
     */
    private static boolean retryable(FullFrameCaptureFailure failure) {
        return switch (failure) {
            case PLAYER_NOT_RENDERED, NO_ENTITIES_RENDERED, READBACK_FAILED,
                 BLANK_FRAME, WRONG_CAPTURE_FRAME, NO_HONEST_CAMERA_ANGLE -> true;
            default -> false;
        };
    }

    /**
     * Returns true when there is nothing to restore, so callers only see false when a restore was
     * tried and threw.
     */
    private static boolean safeRestoreCamera() {
        if (session == null || !session.cameraOverride.isApplied()) return true;
        try {
            session.cameraOverride.restore(Minecraft.getInstance());
            return true;
        } catch (RuntimeException exception) {
            Funny_graveyards.LOGGER.error(
                    "Could not restore camera after full-frame capture", exception);
            return false;
        }
    }

    /**
     * Checks that the request's owner is the current local player and that the player is still in
     * the request's dimension.
     */
    private static boolean sessionMatchesCurrentClient(CaptureSession value,
                                                      LocalPlayer player,
                                                      ClientLevel level) {
        return player != null && level != null && !player.isRemoved()
                && player.getUUID().equals(value.request.ownerUuid())
                && level.dimension().location().toString()
                .equals(value.request.dimension());
    }

    /**
     * All five conditions must hold; requiring deathTime > 0 as well as zero health means the
     * death counter has started, not just that health dropped.
     */
    private static boolean isRealDeathState(LocalPlayer player) {
        return player != null && !player.isRemoved() && player.isDeadOrDying()
                && player.getHealth() <= 0.0F && player.deathTime > 0;
    }

    /**
     * Rejects a request that never became a session, reporting to the server under its capture id.
     */
    private static void sendFailureToServer(DeathScreenshotRequestS2CPayload request,
                                            FullFrameCaptureFailure failure,
                                            String detail) {
        PacketDistributor.sendToServer(new DeathScreenshotSavedC2SPayload(
                request.captureId(), false, "", 0, 0,
                truncate(failure + ": " + detail, 256), 0.5D, 0.5D));
    }

    /**
     * Shared teardown for a session: camera restore, cancelling any in-flight PBO, clearing the
     * observation only for real deaths, then back to IDLE.
     */
    private static void completeSession() {
        safeRestoreCamera();
        if (session != null && session.pendingReadback != null) {
            FullFrameReadback.cancel(session.pendingReadback);
        }
        if (session != null && !session.debugCapture) deathObservation = null;
        session = null;
        transition(FullFrameCaptureState.IDLE);
    }

    /**
     * Repeating the same state is a no-op, so retries that re-enter WAITING_FOR_DEATH_FRAME do not
     * log a change.
     */
    private static void transition(FullFrameCaptureState next) {
        if (state == next) return;
        debug("state " + state + " -> " + next);
        state = next;
    }

    /**
     * Does nothing when there is no local player, so messages sent after leaving a world are
     * dropped.
     */
    private static void displayLocalMessage(String text) {
        LocalPlayer player = Minecraft.getInstance().player;
        if (player != null) player.displayClientMessage(Component.literal(text), false);
    }

    /**
     * Uses the exception's simple class name when the message is null or blank, otherwise the
     * message cut to 180 characters.
     */
    private static String conciseMessage(RuntimeException exception) {
        String message = exception.getMessage();
        return message == null || message.isBlank()
                ? exception.getClass().getSimpleName() : truncate(message, 180);
    }

    /**
     * Cuts by character count; a 300-character reason limited to 256 keeps the first 256
     * characters.
     */
    private static String truncate(String value, int maxLength) {
        return value.length() <= maxLength ? value : value.substring(0, maxLength);
    }

    /**
     * Writes at debug level only when debugCaptureLogging is enabled.
     */
    private static void debug(String message) {
        if (ClientConfig.debugCaptureLogging) {
            Funny_graveyards.LOGGER.debug("[full-frame-capture] {}", message);
        }
    }

    /**
     * Pairs a waiting request with the client tick it was received on, for the wait limit.
     */
    private record PendingRequest(DeathScreenshotRequestS2CPayload request, long receivedClientTick) {}

    /**
     * Mutable data for one capture across all its attempts; request, observation and debug flag
     * stay fixed, while frame fields are reset between attempts.
     */
    private static final class CaptureSession {
        private final DeathScreenshotRequestS2CPayload request;
        private final DeathObservation observation;
        private final boolean debugCapture;
        /**
         * Each session has its own override, so restoring affects only the camera this session
         * applied.
         */
        private final DeathCameraOverride cameraOverride = new DeathCameraOverride();
        /**
         * Insertion order keeps entities in render order for the diagnostics copy.
         */
        private final Map<UUID, String> renderedLivingEntities = new LinkedHashMap<>();
        /**
         * Attempts start at 1 and increase only in handleAttemptFailure.
         */
        private int attempt = 1;
        private long readyClientTick;
        private DeathCameraSelector.Shot shot;
        /**
         * -1 marks no armed frame; real frame indices start at 1 because onFramePre increments
         * before use.
         */
        private long captureFrameId = -1L;
        private long captureClientTick = -1L;
        private int localPlayerDeathTime;
        private boolean playerRenderedInCaptureFrame;
        private String graphicsMode = "unknown";
        private boolean postChainActive;
        private boolean shaderModDetected;
        private boolean shaderPackActive;
        private int currentReadFramebufferId = -1;
        private int currentDrawFramebufferId = -1;
        private int mainFramebufferId = -1;
        private int selectedFramebufferId = -1;
        /**
         * Starts as a blank, zero-valued metric so reports for attempts that never read pixels
         * show a blank frame.
         */
        private ReadbackPixelMetrics pixelMetrics = new ReadbackPixelMetrics(0, 0, 0, 0, true);
        private String framebufferClass = "unavailable";
        private int framebufferWidth;
        private int framebufferHeight;
        private boolean mainTargetRead;
        private boolean debugRendererSuppressed;
        private boolean entityHitboxesSuppressed;
        private boolean chunkBordersWereEnabled;
        private FullFrameReadback.Pending pendingReadback;
        private final CapturePerformanceTimings timings = new CapturePerformanceTimings();

        private CaptureSession(DeathScreenshotRequestS2CPayload request,
                               DeathObservation observation,
                               boolean debugCapture) {
            this.request = request;
            this.observation = observation;
            this.debugCapture = debugCapture;
        }

        /**
         * Records the frame and client settings at the moment the camera is armed, and clears the
         * entity data left from earlier frames.
         */
        private void beginFrame(long frameId, long tick, LocalPlayer player, Minecraft minecraft) {
            this.captureFrameId = frameId;
            this.captureClientTick = tick;
            this.localPlayerDeathTime = player.deathTime;
            renderedLivingEntities.clear();
            playerRenderedInCaptureFrame = false;
            graphicsMode = minecraft.options.graphicsMode().get().getKey();
            postChainActive = minecraft.gameRenderer.currentEffect() != null;
            framebufferClass = minecraft.getMainRenderTarget().getClass().getName();
            framebufferWidth = minecraft.getMainRenderTarget().width;
            framebufferHeight = minecraft.getMainRenderTarget().height;
            mainTargetRead = false;
            // Hitboxes count as suppressed only when the option is on and hitbox rendering was
            // enabled at arming time.
            debugRendererSuppressed = ClientConfig.suppressDebugOverlaysInPhotos;
            entityHitboxesSuppressed = ClientConfig.suppressDebugOverlaysInPhotos
                    && minecraft.getEntityRenderDispatcher().shouldRenderHitBoxes();
            // Reads the debug renderer's chunk border flag through the accessor mixin, recording
            // whether borders were on.
            chunkBordersWereEnabled = ((DebugRendererAccessor) minecraft.debugRenderer)
                    .funnyGraveyards$chunkBordersEnabled();
        }

        /**
         * Copies the readback's framebuffer details onto the session so both success and failure
         * reports show which target was read.
         */
        private void applyReadbackMetadata(FullFrameReadback.RequestResult readback) {
            framebufferClass = readback.framebufferClass();
            framebufferWidth = readback.framebufferWidth();
            framebufferHeight = readback.framebufferHeight();
            mainTargetRead = readback.success();
            shaderModDetected = readback.shaderModDetected();
            shaderPackActive = readback.shaderPackActive();
            currentReadFramebufferId = readback.currentReadFramebufferId();
            currentDrawFramebufferId = readback.currentDrawFramebufferId();
            mainFramebufferId = readback.mainFramebufferId();
            selectedFramebufferId = readback.selectedFramebufferId();
            // The final value counts a read as from the main target only when it succeeded and the
            // selected framebuffer id equals the main one.
            mainTargetRead = readback.success()
                    && selectedFramebufferId == mainFramebufferId;
        }

        /**
         * Returns all per-frame fields to their initial values before a retry; the shot, attempt
         * count and timings are kept.
         */
        private void resetFrameData() {
            captureFrameId = -1L;
            captureClientTick = -1L;
            localPlayerDeathTime = 0;
            renderedLivingEntities.clear();
            playerRenderedInCaptureFrame = false;
            framebufferClass = "unavailable";
            framebufferWidth = 0;
            framebufferHeight = 0;
            mainTargetRead = false;
            pendingReadback = null;
            shaderModDetected = false;
            shaderPackActive = false;
            currentReadFramebufferId = -1;
            currentDrawFramebufferId = -1;
            mainFramebufferId = -1;
            selectedFramebufferId = -1;
            pixelMetrics = new ReadbackPixelMetrics(0, 0, 0, 0, true);
        }

        /**
         * Projects the center of the observed player bounds into the image as fractions, using the
         * shot's camera basis and the configured vertical FOV. It falls back to the center for
         * missing shots, empty sizes or a camera looking straight up or down.
         */
        private double[] subjectScreenPosition(int width, int height) {
            if (shot == null || width <= 0 || height <= 0) return new double[] {0.5D, 0.5D};
            Vec3 forward = shot.target().subtract(shot.position()).normalize();
            Vec3 right = forward.cross(new Vec3(0.0D, 1.0D, 0.0D));
            // When forward is nearly vertical its cross product with world up almost vanishes, so
            // no right axis exists and the center is used.
            if (right.lengthSqr() < 1.0E-6D) return new double[] {0.5D, 0.5D};
            right = right.normalize();
            Vec3 up = right.cross(forward).normalize();
            Vec3 relative = observation.playerBounds.getCenter().subtract(shot.position());
            // Depth is floored at 0.001 so a subject at or behind the camera plane gives finite
            // angles.
            double depth = Math.max(0.001D, relative.dot(forward));
            double verticalFov = Math.toRadians(ClientConfig.deathPhotoFov);
            // For 1920x1080 with a 70 degree vertical FOV, this gives 2*atan(tan(35°)*1.778) ≈
            // 1.788 radians horizontally.
            double horizontalFov = 2.0D * Math.atan(
                    Math.tan(verticalFov * 0.5D) * width / height);
            // Angles map linearly across the FOV; with the numbers above, a subject 0.3 radians
            // right of center gives x ≈ 0.5 + 0.3/1.788 ≈ 0.668; y subtracts because image rows
            // grow downward.
            double x = 0.5D + Math.atan2(relative.dot(right), depth) / horizontalFov;
            double y = 0.5D - Math.atan2(relative.dot(up), depth) / verticalFov;
            return new double[] {clamp01(x), clamp01(y)};
        }

        /**
         * Builds a diagnostics snapshot of this attempt; the entity map is copied, so later resets
         * do not change a snapshot already handed out.
         */
        private CaptureFrameDiagnostics.AttemptData attemptData(
                FullFrameCaptureFailure failure,
                String detail) {
            Vec3 cameraPosition = shot == null ? Vec3.ZERO : shot.position();
            Vec3 cameraTarget = shot == null ? Vec3.ZERO : shot.target();
            return new CaptureFrameDiagnostics.AttemptData(
                    attempt,
                    state,
                    observation.clientTick,
                    captureClientTick < 0L ? clientTick : captureClientTick,
                    captureFrameId,
                    observation.playerPosition,
                    observation.playerUuid,
                    localPlayerDeathTime,
                    observation.deathTime,
                    playerRenderedInCaptureFrame,
                    new LinkedHashMap<>(renderedLivingEntities),
                    cameraPosition,
                    cameraTarget,
                    shot == null ? 0.0F : shot.yaw(),
                    shot == null ? 0.0F : shot.pitch(),
                    ClientConfig.deathPhotoFov,
                    shot != null && shot.cameraClear(),
                    shot == null ? 0 : shot.visibleTargetRays(),
                    debugRendererSuppressed,
                    entityHitboxesSuppressed,
                    chunkBordersWereEnabled,
                    graphicsMode,
                    framebufferClass,
                    framebufferWidth,
                    framebufferHeight,
                    mainTargetRead,
                    "RenderGuiEvent.Pre: after world outline/post-effect, before HUD layers",
                    postChainActive,
                    shaderModDetected,
                    shaderPackActive,
                    currentReadFramebufferId,
                    currentDrawFramebufferId,
                    mainFramebufferId,
                    selectedFramebufferId,
                    pixelMetrics.pixelVariance(),
                    pixelMetrics.alphaRatio(),
                    pixelMetrics.blank(),
                    failure,
                    detail);
        }
    }

    /**
     * Immutable snapshot of the player at death, or rebuilt from a server payload, that camera
     * choice and age checks read from.
     */
    private record DeathObservation(
            long clientTick,
            long gameTime,
            Vec3 playerPosition,
            AABB playerBounds,
            float playerYaw,
            UUID playerUuid,
            int deathTime) {
        private static DeathObservation from(LocalPlayer player, ClientLevel level, long clientTick) {
            return new DeathObservation(clientTick, level.getGameTime(), player.position(),
                    player.getBoundingBox(), player.getYRot(), player.getUUID(), player.deathTime);
        }

        /**
         * Rebuilds an observation from the server payload when the client never saw the death; the
         * tick is the current client tick.
         */
        private static DeathObservation fromPayload(DeathScreenshotRequestS2CPayload request,
                                                   long clientTick) {
            Vec3 position = new Vec3(request.visualSnapshot().x(),
                    request.visualSnapshot().y(), request.visualSnapshot().z());
            // Bounds are a 0.7 by 1.8 by 0.7 box centered 0.9 above the feet, so it spans from the
            // payload's y up to y + 1.8.
            return new DeathObservation(clientTick, request.requestGameTime(), position,
                    AABB.ofSize(position.add(0.0D, 0.9D, 0.0D), 0.7D, 1.8D, 0.7D),
                    request.playerYaw(), request.ownerUuid(), request.visualSnapshot().deathTime());
        }
    }

    /**
     * Keeps screen fractions in 0..1, so subjects outside the view are placed on the image edge.
     */
    private static double clamp01(double value) {
        return Math.max(0.0D, Math.min(1.0D, value));
    }

    /**
     * Everything finishProcessing needs after the session is gone; its identity in PROCESSING
     * shows whether a result is current.
     */
    private record ProcessingContext(
            DeathScreenshotRequestS2CPayload request,
            CaptureFrameDiagnostics.AttemptData attemptData,
            boolean debugCapture,
            long captureFrameId,
            int attempt,
            int livingEntityCount,
            String framebufferClass,
            CapturePerformanceTimings timings) {}
}
