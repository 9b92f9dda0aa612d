/*
 * Receives photo uploads from players in chunks, checks them, and stores them as PNG assets. It
 * also streams stored photos back to players in chunks. An upload runs beginUpload, then
 * acceptChunk once per chunk, then finishUpload; sessions live in a shared static map keyed by
 * player and photo, and any rejection drops the session, so the client must begin again. A
 * download is sent whole in one call, throttled per player and photo by game time, while cleanup
 * drops uploads older than the configured timeout and clear empties all state.
 */
package com.dorberio.funny_graveyards.photo.server;

import com.dorberio.funny_graveyards.Config;
import com.dorberio.funny_graveyards.Funny_graveyards;
import com.dorberio.funny_graveyards.grave.GraveManager;
import com.dorberio.funny_graveyards.network.BeginPhotoDownloadS2CPayload;
import com.dorberio.funny_graveyards.network.BeginPhotoUploadC2SPayload;
import com.dorberio.funny_graveyards.network.FinishPhotoDownloadS2CPayload;
import com.dorberio.funny_graveyards.network.FinishPhotoUploadC2SPayload;
import com.dorberio.funny_graveyards.network.PhotoAssetMissingS2CPayload;
import com.dorberio.funny_graveyards.network.PhotoDownloadChunkS2CPayload;
import com.dorberio.funny_graveyards.network.PhotoUploadChunkC2SPayload;
import com.dorberio.funny_graveyards.network.PhotoUploadReadyS2CPayload;
import com.dorberio.funny_graveyards.network.PhotoUploadResultS2CPayload;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;

public final class ServerPhotoTransferManager {
    /**
     * Open uploads; an entry exists from an accepted begin until finishUpload, a rejection,
     * cleanup or clear removes it.
     */
    private static final Map<TransferKey, UploadSession> UPLOADS = new HashMap<>();
    /**
     * Game tick of the last accepted download request per player and photo, used only for
     * throttling in sendPhoto.
     */
    private static final Map<TransferKey, Long> LAST_DOWNLOAD_REQUEST = new HashMap<>();

    private ServerPhotoTransferManager() {}

    /**
     * Checks the declared upload against config, the grave capture token and the size limits. On
     * success it opens a session and tells the client the chunk size and chunk count to use.
     */
    public static void beginUpload(ServerPlayer player, BeginPhotoUploadC2SPayload begin) {
        TransferKey key = new TransferKey(player.getUUID(), begin.photoId());
        // Counts every open session for this player, including one with the same photoId; a
        // repeated begin for that photoId then replaces the earlier session through put.
        long activeForPlayer = UPLOADS.keySet().stream().filter(transfer -> transfer.playerId.equals(player.getUUID())).count();
        int chunkBytes = Config.photoUploadChunkBytes;
        // Ceiling division: 100000 bytes with 32768-byte chunks gives (100000 + 32767) / 32768 = 4
        // chunks, the last one holding 1696 bytes.
        int totalChunks = (begin.totalBytes() + chunkBytes - 1) / chunkBytes;
        boolean accepted = Config.enableServerPhotoStorage
                && GraveManager.validateCaptureToken(player, begin.photoId(), begin.graveId(), begin.token())
                && begin.totalBytes() > 0 && begin.totalBytes() <= Config.maxPhotoBytes
                && begin.width() > 0 && begin.width() <= 8192
                && begin.height() > 0 && begin.height() <= 8192
                && (long) begin.width() * begin.height() <= 32L * 1024L * 1024L
                && begin.sha256().length == 32
                && Float.isFinite(begin.subjectX()) && Float.isFinite(begin.subjectY())
                && activeForPlayer < Config.maxConcurrentPhotoTransfersPerPlayer;

        if (!accepted) {
            reject(player, begin.photoId(), "invalid or unauthorized upload begin");
            return;
        }
        // One null slot per expected chunk; a slot stays null until its chunk arrives.
        UPLOADS.put(key, new UploadSession(begin, new byte[totalChunks][], System.currentTimeMillis()));
        PacketDistributor.sendToPlayer(player, new PhotoUploadReadyS2CPayload(begin.photoId(), begin.token(), chunkBytes, totalChunks));
    }

    /**
     * Stores one chunk in its slot. A wrong token, an out-of-range index, empty or oversize data,
     * or a slot already filled rejects and discards the whole upload. Chunks may arrive in any
     * order and need not be full size, because the total is checked only at finish.
     */
    public static void acceptChunk(ServerPlayer player, PhotoUploadChunkC2SPayload chunk) {
        TransferKey key = new TransferKey(player.getUUID(), chunk.photoId());
        UploadSession session = UPLOADS.get(key);
        if (session == null || !session.begin.token().equals(chunk.token())
                || chunk.chunkIndex() < 0 || chunk.chunkIndex() >= session.chunks.length
                || chunk.data().length <= 0 || chunk.data().length > Config.photoUploadChunkBytes
                || session.chunks[chunk.chunkIndex()] != null) {
            reject(player, chunk.photoId(), "invalid upload chunk");
            return;
        }
        // Copied so that later changes to the payload's array cannot alter the stored chunk.
        session.chunks[chunk.chunkIndex()] = chunk.data().clone();
        session.receivedBytes += chunk.data().length;
    }

    /**
     * The session is taken out first, so each session can finish at most once, and any failure
     * below leaves nothing to retry without a new begin. Checks run in order: token and hash match
     * begin, every chunk is present with the declared total, the real hash matches, the capture
     * token is still valid, and the PNG decodes at the declared size. Only then is the photo
     * stored and attached to the grave.
     */
    public static void finishUpload(ServerPlayer player, FinishPhotoUploadC2SPayload finish) {
        TransferKey key = new TransferKey(player.getUUID(), finish.photoId());
        UploadSession session = UPLOADS.remove(key);
        if (session == null || !session.begin.token().equals(finish.token()) || !Arrays.equals(session.begin.sha256(), finish.sha256())) {
            reject(player, finish.photoId(), "upload finish did not match begin");
            return;
        }
        // receivedBytes sums the accepted chunk lengths, so the two checks together mean every
        // slot is filled and the chunks add up to exactly totalBytes.
        if (session.receivedBytes != session.begin.totalBytes() || Arrays.stream(session.chunks).anyMatch(Objects::isNull)) {
            reject(player, finish.photoId(), "upload is incomplete");
            return;
        }
        // Chunks are joined in index order, the order in which the client split the file.
        byte[] encoded = new byte[session.receivedBytes];
        int offset = 0;
        for (byte[] chunk : session.chunks) {
            System.arraycopy(chunk, 0, encoded, offset, chunk.length);
            offset += chunk.length;
        }
        byte[] actualHash = sha256(encoded);
        if (!Arrays.equals(actualHash, session.begin.sha256())) {
            reject(player, finish.photoId(), "upload SHA-256 mismatch");
            return;
        }
        // Checked again because time has passed since begin.
        if (!GraveManager.validateCaptureToken(player, finish.photoId(), session.begin.graveId(), finish.token())) {
            reject(player, finish.photoId(), "capture token expired before upload completed");
            return;
        }

        try {
            // Only the PNG reader is asked, so other formats fail to read. The size in the PNG
            // header must equal what begin declared before any pixels are decoded; otherwise
            // image stays null.
            ImageReader reader = ImageIO.getImageReadersByFormatName("png").next();
            BufferedImage image;
            try (ImageInputStream input = ImageIO.createImageInputStream(new ByteArrayInputStream(encoded))) {
                reader.setInput(input);
                image = reader.getWidth(0) == session.begin.width() && reader.getHeight(0) == session.begin.height() ? reader.read(0) : null;
            } finally {
                reader.dispose();
            }
            if (image == null || image.getWidth() != session.begin.width() || image.getHeight() != session.begin.height()) {
                reject(player, finish.photoId(), "decoded PNG dimensions do not match");
                return;
            }
            PhotoAssetRecord record = new PhotoAssetRecord(
                    finish.photoId(),
                    player.getUUID(),
                    player.getGameProfile().getName(),
                    System.currentTimeMillis(),
                    image.getWidth(),
                    image.getHeight(),
                    "png-v1",
                    "image/png",
                    actualHash,
                    clamp01(session.begin.subjectX()),
                    clamp01(session.begin.subjectY()),
                    System.currentTimeMillis(),
                    1);
            // If storing throws, acceptPhoto is not reached and the client gets a rejection
            // instead.
            ServerPhotoAssetStorage.store(player.server, record, encoded);
            GraveManager.acceptPhoto(
                    player,
                    session.begin.graveId(),
                    finish.photoId(),
                    finish.photoId() + ".png",
                    image.getWidth(),
                    image.getHeight(),
                    record.subjectX(),
                    record.subjectY());
            PacketDistributor.sendToPlayer(player, new PhotoUploadResultS2CPayload(finish.photoId(), true, "stored"));
        } catch (IOException exception) {
            // Covers IOException from reading the PNG and from storage.
            reject(player, finish.photoId(), "could not store uploaded PNG");
        }
    }

    /**
     * Sends a stored photo to the player as a begin message, its chunks, and a finish message
     * carrying the hash, or a missing notice if nothing loads. A request from the same player for
     * the same photo within 20 game ticks of the last accepted one is ignored without a reply.
     */
    public static void sendPhoto(ServerPlayer player, UUID photoId) {
        TransferKey key = new TransferKey(player.getUUID(), photoId);
        long now = player.serverLevel().getGameTime();
        // The -200 default lets the first request pass at any nonnegative game time. Example:
        // after a request accepted at tick 100, one at tick 115 (gap 15) is dropped and one at 120
        // passes.
        long last = LAST_DOWNLOAD_REQUEST.getOrDefault(key, -200L);
        if (now - last < 20) {
            return;
        }
        // The time is recorded before loading, so requests for a missing photo are throttled too.
        // Entries whose throttle has run out are dropped, so the map keeps only recent requests.
        LAST_DOWNLOAD_REQUEST.values().removeIf(time -> now - time >= 20);
        LAST_DOWNLOAD_REQUEST.put(key, now);

        ServerPhotoAssetStorage.StoredPhoto storedPhoto = ServerPhotoAssetStorage.load(player.server, photoId).orElse(null);
        if (storedPhoto == null) {
            PacketDistributor.sendToPlayer(player, new PhotoAssetMissingS2CPayload(photoId));
            return;
        }
        byte[] encoded = storedPhoto.encodedImage();
        int chunkBytes = Config.photoDownloadChunkBytes;
        // For 50000 bytes with 16384-byte chunks this gives 4 chunks. The last covers bytes 49152
        // to 50000, which is 848 bytes, because end is capped at the array length.
        int chunks = (encoded.length + chunkBytes - 1) / chunkBytes;
        PhotoAssetRecord record = storedPhoto.record();
        PacketDistributor.sendToPlayer(player, new BeginPhotoDownloadS2CPayload(
                photoId, record.width(), record.height(), encoded.length, chunks,
                record.sha256(), record.subjectX(), record.subjectY()));
        for (int index = 0; index < chunks; index++) {
            int start = index * chunkBytes;
            int end = Math.min(encoded.length, start + chunkBytes);
            PacketDistributor.sendToPlayer(player, new PhotoDownloadChunkS2CPayload(photoId, index, Arrays.copyOfRange(encoded, start, end)));
        }
        PacketDistributor.sendToPlayer(player, new FinishPhotoDownloadS2CPayload(photoId, record.sha256()));
    }

    /**
     * Drops uploads begun more than the configured timeout ago, counted from begin rather than
     * from the last chunk; with 60 seconds the cutoff is now minus 60000 ms. No message is sent to
     * the client.
     */
    public static void cleanup(MinecraftServer server) {
        long cutoff = System.currentTimeMillis() - (Config.photoTransferTimeoutSeconds * 1000L);
        Iterator<Map.Entry<TransferKey, UploadSession>> iterator = UPLOADS.entrySet().iterator();
        while (iterator.hasNext()) {
            // Removing through the iterator avoids a ConcurrentModificationException while walking
            // the map.
            if (iterator.next().getValue().createdAtMillis < cutoff) {
                iterator.remove();
            }
        }
    }

    /**
     * Empties both maps, dropping open uploads and throttle times without notifying any player.
     */
    public static void clear() {
        UPLOADS.clear();
        LAST_DOWNLOAD_REQUEST.clear();
    }

    /**
     * Every upload failure goes through here: it drops the session for this player and photo,
     * sends a failed result with the reason, and logs a warning.
     */
    private static void reject(ServerPlayer player, UUID photoId, String reason) {
        UPLOADS.remove(new TransferKey(player.getUUID(), photoId));
        PacketDistributor.sendToPlayer(player, new PhotoUploadResultS2CPayload(photoId, false, reason));
        Funny_graveyards.LOGGER.warn("Rejected photo transfer from {} photoId={} reason={}",
                player.getGameProfile().getName(), photoId, reason);
    }

    /**
     * Returns the 32-byte digest that is compared against the hash the client declared. The Java
     * platform requires SHA-256 support, so the exception branch is not expected to run.
     */
    public static byte[] sha256(byte[] data) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(data);
        } catch (NoSuchAlgorithmException exception) {
            throw new IllegalStateException("SHA-256 is unavailable", exception);
        }
    }

    private static float clamp01(float value) {
        return Math.max(0.0f, Math.min(1.0f, value));
    }

    /**
     * Uploads and throttle entries are keyed per player, so two players using the same photoId do
     * not share state.
     */
    private record TransferKey(UUID playerId, UUID photoId) {}

    private static final class UploadSession {
        private final BeginPhotoUploadC2SPayload begin;
        private final byte[][] chunks;
        private final long createdAtMillis;
        /**
         * Sum of the lengths of the accepted chunks, compared with totalBytes at finish.
         */
        private int receivedBytes;

        private UploadSession(BeginPhotoUploadC2SPayload begin, byte[][] chunks, long createdAtMillis) {
            this.begin = begin;
            this.chunks = chunks;
            this.createdAtMillis = createdAtMillis;
        }
    }
}
