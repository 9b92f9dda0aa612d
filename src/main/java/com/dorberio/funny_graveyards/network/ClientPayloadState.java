/*
 * Keeps one static concurrent queue for each client-bound payload type, so one thread can add
 * payloads and another can take them off later. The class has only static fields and cannot be
 * instantiated.
 */
package com.dorberio.funny_graveyards.network;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Thread-safe queues holding received client-bound payloads until they are processed.
 */
public class ClientPayloadState {
    /**
     * ConcurrentLinkedQueue is unbounded and non-blocking. poll returns null when the queue is
     * empty, and nothing here limits how many payloads pile up.
     */
    public static final Queue<DeathScreenshotRequestS2CPayload> DEATH_SCREENSHOT_REQUESTS = new ConcurrentLinkedQueue<>();
    public static final Queue<CaptureDeathPhotoS2CPayload> CAPTURE_REQUESTS = new ConcurrentLinkedQueue<>();
    public static final Queue<SendDeathPhotoS2CPayload> PHOTO_RESPONSES = new ConcurrentLinkedQueue<>();
    public static final Queue<DeathPhotoMissingS2CPayload> MISSING_RESPONSES = new ConcurrentLinkedQueue<>();
    public static final Queue<CopyPhotoPathS2CPayload> COPY_PATH_REQUESTS = new ConcurrentLinkedQueue<>();
    public static final Queue<PhotoUploadResultS2CPayload> PHOTO_UPLOAD_RESULTS = new ConcurrentLinkedQueue<>();
    public static final Queue<PhotoUploadReadyS2CPayload> PHOTO_UPLOAD_READY = new ConcurrentLinkedQueue<>();
    /**
     * Download begins, chunks and finishes sit in three separate queues. These queues alone do not
     * keep the order in which messages of different kinds arrived.
     */
    public static final Queue<BeginPhotoDownloadS2CPayload> PHOTO_DOWNLOAD_BEGINS = new ConcurrentLinkedQueue<>();
    public static final Queue<PhotoDownloadChunkS2CPayload> PHOTO_DOWNLOAD_CHUNKS = new ConcurrentLinkedQueue<>();
    public static final Queue<FinishPhotoDownloadS2CPayload> PHOTO_DOWNLOAD_FINISHES = new ConcurrentLinkedQueue<>();
    public static final Queue<PhotoAssetMissingS2CPayload> PHOTO_ASSET_MISSING = new ConcurrentLinkedQueue<>();
    public static final Queue<OpenRecoveryKeyScreenS2CPayload> OPEN_RECOVERY_KEY_SCREENS = new ConcurrentLinkedQueue<>();
    public static final Queue<RecoveryKeyResultS2CPayload> RECOVERY_KEY_RESULTS = new ConcurrentLinkedQueue<>();
    public static final Queue<CreateGraveWaypointS2CPayload> GRAVE_WAYPOINT_REQUESTS = new ConcurrentLinkedQueue<>();

    /**
     * The private constructor prevents instances; all use goes through the static queues.
     */
    private ClientPayloadState() {
    }
}
