/*
 * Moves death photos between this client and the server in chunks, driven once per client tick.
 * queueUpload records an upload and announces it, but no chunk goes out until tick, via
 * drainServerMessages, takes a matching ready message from the ClientPayloadState queues. Each
 * tick then sends up to four chunks in all across ready uploads, sends a finish message once all
 * of an upload's chunks are out, and drops transfers older than the timeout. Downloads are built
 * from begin, chunk and finish messages, checked, joined in index order and handed to
 * ClientPhotoAssetRepository. All state is static and shared, and clear resets it along with the
 * pending queues.
 */
package com.dorberio.funny_graveyards.client.photo;

import com.dorberio.funny_graveyards.ClientConfig;
import com.dorberio.funny_graveyards.Config;
import com.dorberio.funny_graveyards.Funny_graveyards;
import com.dorberio.funny_graveyards.client.capture.frame.PhotoProcessingResult;
import com.dorberio.funny_graveyards.network.BeginPhotoDownloadS2CPayload;
import com.dorberio.funny_graveyards.network.BeginPhotoUploadC2SPayload;
import com.dorberio.funny_graveyards.network.ClientPayloadState;
import com.dorberio.funny_graveyards.network.DeathScreenshotRequestS2CPayload;
import com.dorberio.funny_graveyards.network.FinishPhotoDownloadS2CPayload;
import com.dorberio.funny_graveyards.network.FinishPhotoUploadC2SPayload;
import com.dorberio.funny_graveyards.network.PhotoAssetMissingS2CPayload;
import com.dorberio.funny_graveyards.network.PhotoDownloadChunkS2CPayload;
import com.dorberio.funny_graveyards.network.PhotoUploadChunkC2SPayload;
import com.dorberio.funny_graveyards.network.PhotoUploadReadyS2CPayload;
import com.dorberio.funny_graveyards.network.PhotoUploadResultS2CPayload;
import com.dorberio.funny_graveyards.network.RequestPhotoAssetC2SPayload;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;
import net.neoforged.neoforge.network.PacketDistributor;

@OnlyIn(Dist.CLIENT)
public final class ClientPhotoTransferManager {
    /**
     * One budget shared by all uploads in a tick, not a per-upload limit.
     */
    private static final int UPLOAD_CHUNKS_PER_TICK = 4;

    /**
     * Insertion order gives earlier uploads the chunk budget first; keyed by capture id, so
     * queuing the same id again replaces the older upload.
     */
    private static final Map<UUID, Upload> UPLOADS = new LinkedHashMap<>();
    private static final Map<UUID, Download> DOWNLOADS = new HashMap<>();
    /**
     * Tick of the latest request per photo, used only for the cooldown; entries leave only through
     * clear.
     */
    private static final Map<UUID, Long> LAST_REQUEST = new HashMap<>();
    /**
     * Clock for cooldowns and timeouts, advanced once per tick() and not reset by clear.
     */
    private static long clientTicks;

    private ClientPhotoTransferManager() {
    }

    public static boolean queueUpload(DeathScreenshotRequestS2CPayload request, PhotoProcessingResult result) {
        byte[] encoded = result.encodedPng();
        byte[] hash = result.pngSha256();
        // Returns false and sends nothing for empty or oversized data or a hash that is not 32
        // bytes long, the length of a SHA-256 digest.
        if (encoded == null || encoded.length == 0 || encoded.length > Config.maxPhotoBytes || hash == null || hash.length != 32) {
            return false;
        }

        // Chunk size is clamped to 4 KiB .. 32 KiB
        int chunkSize = Math.max(4096, Math.min(32768, Config.photoUploadChunkBytes));
        // Ceiling division: 70000 bytes at 32768 per chunk gives (70000 + 32767) / 32768 = 3
        // chunks.
        int chunkCount = (encoded.length + chunkSize - 1) / chunkSize;
        // Chunk size and count are provisional; the server's ready message may replace them.
        Upload upload = new Upload(request.captureId(), request.captureToken(), encoded, hash, chunkSize, chunkCount, clientTicks);
        UPLOADS.put(request.captureId(), upload);

        PacketDistributor.sendToServer(new BeginPhotoUploadC2SPayload(
                request.captureId(),
                request.graveId(),
                request.captureToken(),
                result.fullWidth(),
                result.fullHeight(),
                encoded.length,
                chunkCount,
                hash,
                (float) result.subjectScreenX(),
                (float) result.subjectScreenY()));
        return true;
    }

    public static void request(UUID photoId) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.getConnection() == null || DOWNLOADS.containsKey(photoId)) {
            return;
        }

        // The default lets a first request pass the cooldown, and halving Long.MIN_VALUE keeps
        // clientTicks - previous from overflowing.
        long previous = LAST_REQUEST.getOrDefault(photoId, Long.MIN_VALUE / 2L);
        // With a cooldown of 100 and a previous request at tick 50, a request at tick 120 gives 70
        // < 100 and is skipped.
        if (clientTicks - previous < ClientConfig.requestCooldownTicks) {
            return;
        }

        // Stamped on send, whether or not the server ever answers.
        LAST_REQUEST.put(photoId, clientTicks);
        PacketDistributor.sendToServer(new RequestPhotoAssetC2SPayload(photoId));
    }

    public static void tick() {
        clientTicks++;
        // Draining before sending lets a ready message handled this tick release chunks in the
        // same tick.
        drainServerMessages();

        int budget = UPLOAD_CHUNKS_PER_TICK;
        Iterator<Upload> iterator = UPLOADS.values().iterator();
        while (iterator.hasNext() && budget > 0) {
            Upload upload = iterator.next();
            // Uploads the server has not yet accepted are skipped without using budget.
            if (!upload.ready) {
                continue;
            }

            // nextChunk is tested first so a finished upload uses no budget; the post-decrement
            // leaves budget at -1 when it runs out, which also ends the outer loop.
            while (upload.nextChunk < upload.chunkCount && budget-- > 0) {
                int from = upload.nextChunk * upload.chunkSize;
                // The last chunk is shorter: with 70000 bytes and 32768 per chunk, chunk 2 covers
                // bytes 65536 to 70000.
                int to = Math.min(upload.encoded.length, from + upload.chunkSize);
                PacketDistributor.sendToServer(new PhotoUploadChunkC2SPayload(
                        upload.photoId,
                        upload.token,
                        upload.nextChunk,
                        Arrays.copyOfRange(upload.encoded, from, to)));
                upload.nextChunk++;
            }

            // The upload stays in the map after finishing until the server's result or the timeout
            // removes it.
            if (upload.nextChunk == upload.chunkCount && !upload.finishSent) {
                PacketDistributor.sendToServer(new FinishPhotoUploadC2SPayload(upload.photoId, upload.token, upload.sha256));
                upload.finishSent = true;
            }
        }

        // Seconds become ticks at 20 per tick second, so 30 seconds is 600 ticks; later messages
        // for a dropped transfer find no entry and are ignored.
        DOWNLOADS.entrySet().removeIf(entry -> clientTicks - entry.getValue().createdAtTick > Config.photoTransferTimeoutSeconds * 20L);
        UPLOADS.entrySet().removeIf(entry -> clientTicks - entry.getValue().createdAtTick > Config.photoTransferTimeoutSeconds * 20L);
    }

    public static void clear() {
        UPLOADS.clear();
        DOWNLOADS.clear();
        LAST_REQUEST.clear();

        // Emptying the queues keeps messages received before the reset from being applied
        // afterwards.
        ClientPayloadState.PHOTO_UPLOAD_RESULTS.clear();
        ClientPayloadState.PHOTO_UPLOAD_READY.clear();
        ClientPayloadState.PHOTO_DOWNLOAD_BEGINS.clear();
        ClientPayloadState.PHOTO_DOWNLOAD_CHUNKS.clear();
        ClientPayloadState.PHOTO_DOWNLOAD_FINISHES.clear();
        ClientPayloadState.PHOTO_ASSET_MISSING.clear();
    }

    private static void drainServerMessages() {
        PhotoUploadReadyS2CPayload ready;
        while ((ready = ClientPayloadState.PHOTO_UPLOAD_READY.poll()) != null) {
            Upload upload = UPLOADS.get(ready.photoId());
            // Accepted only if the token matches, the size lies in 4 to 32 KiB and the count is
            // the ceiling of the length over that size: 10000 bytes at 4096 must give 3; otherwise
            // the upload stays not ready until it times out.
            if (upload != null && upload.token.equals(ready.token()) && ready.chunkSize() >= 4096
                    && ready.chunkSize() <= 32768
                    && ready.chunkCount() == (upload.encoded.length + ready.chunkSize() - 1) / ready.chunkSize()) {
                upload.chunkSize = ready.chunkSize();
                upload.chunkCount = ready.chunkCount();
                upload.ready = true;
            }
        }

        PhotoUploadResultS2CPayload uploadResult;
        while ((uploadResult = ClientPayloadState.PHOTO_UPLOAD_RESULTS.poll()) != null) {
            // Removed whether it succeeded or not; a rejection is only logged.
            UPLOADS.remove(uploadResult.photoId());
            if (!uploadResult.success()) {
                Funny_graveyards.LOGGER.warn("Server rejected death photo {}: {}", uploadResult.photoId(), uploadResult.reason());
            }
        }

        BeginPhotoDownloadS2CPayload begin;
        while ((begin = ClientPayloadState.PHOTO_DOWNLOAD_BEGINS.poll()) != null) {
            if (validBegin(begin)) {
                // One null slot per chunk; a valid begin for a photo already downloading replaces
                // that download and its chunks.
                DOWNLOADS.put(begin.photoId(), new Download(begin, new byte[begin.chunkCount()][], clientTicks));
            }
        }

        PhotoDownloadChunkS2CPayload chunk;
        while ((chunk = ClientPayloadState.PHOTO_DOWNLOAD_CHUNKS.poll()) != null) {
            Download download = DOWNLOADS.get(chunk.photoId());
            // Skips chunks for unknown downloads, out-of-range indexes, empty or over-32-KiB data
            // and repeated indexes, so the first copy of an index wins.
            if (download == null || chunk.chunkIndex() < 0 || chunk.chunkIndex() >= download.chunks.length
                    || chunk.data().length == 0 || chunk.data().length > 32768
                    || download.chunks[chunk.chunkIndex()] != null) {
                continue;
            }
            download.chunks[chunk.chunkIndex()] = chunk.data().clone();
            download.receivedBytes += chunk.data().length;
        }

        FinishPhotoDownloadS2CPayload finish;
        while ((finish = ClientPayloadState.PHOTO_DOWNLOAD_FINISHES.poll()) != null) {
            // Removed before checking, so a failed download is discarded and the photo can be
            // requested again after the cooldown.
            Download download = DOWNLOADS.remove(finish.photoId());
            // The two hashes are only compared with each other; the joined bytes are not hashed
            // here.
            if (download == null || !Arrays.equals(download.begin.sha256(), finish.sha256())
                    || download.receivedBytes != download.begin.totalBytes()
                    || Arrays.stream(download.chunks).anyMatch(Objects::isNull)) {
                continue;
            }

            // The byte counts match, so the buffer is exactly full once the chunks are copied in
            // index order.
            byte[] encoded = new byte[download.receivedBytes];
            int offset = 0;
            for (byte[] value : download.chunks) {
                System.arraycopy(value, 0, encoded, offset, value.length);
                offset += value.length;
            }
            ClientPhotoAssetRepository.instance().acceptDownload(download.begin, encoded);
        }

        PhotoAssetMissingS2CPayload missing;
        while ((missing = ClientPayloadState.PHOTO_ASSET_MISSING.poll()) != null) {
            DOWNLOADS.remove(missing.photoId());
            ClientPhotoAssetRepository.instance().markServerMissing(missing.photoId());
        }
    }

    /**
     * chunkCount may not exceed what 4 KiB chunks would need: totalBytes 10000 allows at most 3,
     * bounding the slot array.
     */
    private static boolean validBegin(BeginPhotoDownloadS2CPayload begin) {
        return begin.width() > 0 && begin.height() > 0
                && begin.totalBytes() > 0 && begin.totalBytes() <= Config.maxPhotoBytes
                && begin.chunkCount() > 0 && begin.chunkCount() <= (begin.totalBytes() + 4095) / 4096
                && begin.sha256().length == 32;
    }

    /**
     * State of one outgoing photo; chunk size and count can change when the server's ready message
     * arrives, and nextChunk is the index of the next chunk to send.
     */
    private static final class Upload {
        private final UUID photoId;
        private final UUID token;
        private final byte[] encoded;
        private final byte[] sha256;
        private int chunkSize;
        private int chunkCount;
        private int nextChunk;
        private boolean finishSent;
        private boolean ready;
        private final long createdAtTick;

        private Upload(UUID photoId, UUID token, byte[] encoded, byte[] sha256, int chunkSize, int chunkCount, long createdAtTick) {
            this.photoId = photoId;
            this.token = token;
            this.encoded = encoded;
            this.sha256 = sha256;
            this.chunkSize = chunkSize;
            this.chunkCount = chunkCount;
            this.createdAtTick = createdAtTick;
        }
    }

    /**
     * Chunks are stored by index, and receivedBytes is the total length of the chunks accepted so
     * far.
     */
    private static final class Download {
        private final BeginPhotoDownloadS2CPayload begin;
        private final byte[][] chunks;
        private final long createdAtTick;
        private int receivedBytes;

        private Download(BeginPhotoDownloadS2CPayload begin, byte[][] chunks, long createdAtTick) {
            this.begin = begin;
            this.chunks = chunks;
            this.createdAtTick = createdAtTick;
        }
    }
}
