/*
 * Drives a death-photo upload from the client side with hand-built payloads and checks that each
 * bad step is refused with its own reason. A fall death makes the server send a screenshot
 * request, and the test reuses that request's capture id, token and grave id. Each reply sends
 * payloads as the client, ticks once and returns the last payload the peek listener copied. The
 * cases run in order and each relies on the state the one before left: a foreign token, an
 * accepted begin, an out-of-range chunk, a tampered chunk, then an expired transfer. At the end no
 * PNG exists and the grave's photo state is FAILED.
 */
package com.dorberio.funny_graveyards.photo.server;

import static org.junit.jupiter.api.Assertions.*;

import com.dorberio.funny_graveyards.Config;
import com.dorberio.funny_graveyards.HostTestSupport;
import com.dorberio.funny_graveyards.grave.GravePhotoState;
import com.dorberio.funny_graveyards.grave.GraveSavedData;
import com.dorberio.funny_graveyards.network.*;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.network.PacketDistributor;

import org.junit.jupiter.api.Test;

import standin.Game;

// A client that never renders its death photo uploads bytes of its own instead.
class PhotoUploadRefusalTest extends HostTestSupport {
    /**
     * Filled only by the peek listener during ticks; reply clears it first, so its last element is
     * the newest payload the client got in that round.
     */
    private final List<CustomPacketPayload> received = new ArrayList<>();

    // Sent as the client, then a game tick: what came back last.
    private CustomPacketPayload reply(CustomPacketPayload... payloads) {
        received.clear();
        for (CustomPacketPayload payload : payloads) {
            PacketDistributor.sendToServer(payload);
        }
        // The listener copies only during a client tick, so received stays empty until this tick
        // runs.
        Game.tick(1);
        // getLast throws NoSuchElementException when the client got nothing, which fails the test
        // instead of yielding null.
        return received.getLast();
    }

    /**
     * A reply that is not an upload result fails with ClassCastException; both fields go into one
     * list so a failure shows them side by side, and a null reason makes List.of throw.
     */
    private static void assertRefused(String reason, CustomPacketPayload reply) {
        PhotoUploadResultS2CPayload result = (PhotoUploadResultS2CPayload) reply;
        assertEquals(List.of(false, reason), List.of(result.success(), result.reason()));
    }

    @Test
    void badUploadsAreRefusedWithTheirReasonAndAStalledTransferIsDropped() throws Exception {
        // Reads the client's queues before the mod's client tick drains them.
        Consumer<ClientTickEvent.Post> peek = event -> {
            received.addAll(ClientPayloadState.DEATH_SCREENSHOT_REQUESTS);
            received.addAll(ClientPayloadState.PHOTO_UPLOAD_READY);
            received.addAll(ClientPayloadState.PHOTO_UPLOAD_RESULTS);
        };
        NeoForge.EVENT_BUS.addListener(EventPriority.HIGHEST, ClientTickEvent.Post.class, peek);
        try {
            ServerPlayer player = Game.join("Alex");
            Game.kill(player, new DamageSource(new DamageType("fall")));
            // No payload is sent here: the tick only delivers the request that the death caused.
            DeathScreenshotRequestS2CPayload request = assertInstanceOf(DeathScreenshotRequestS2CPayload.class, reply());
            UUID photo = request.captureId();
            UUID token = request.captureToken();
            // 5000 bytes of value 7, declared below as a single chunk, so the whole picture
            // travels as chunk index 0.
            byte[] png = new byte[5000];
            Arrays.fill(png, (byte) 7);
            // Hashing with the server's own helper makes the finish hash match png; tampered has
            // the same length but differs in byte 0, so its hash does not.
            byte[] sha = ServerPhotoTransferManager.sha256(png);
            byte[] tampered = png.clone();
            tampered[0] = 8;
            // Reused for each attempt below; it carries the token taken from the request.
            BeginPhotoUploadC2SPayload begin = new BeginPhotoUploadC2SPayload(photo, request.graveId(), token, 16, 16,
                    png.length, 1, sha, 0.5F, 0.5F);

            // Same capture and grave, but a random token in place of request.captureToken().
            assertRefused("invalid or unauthorized upload begin", reply(new BeginPhotoUploadC2SPayload(photo,
                    request.graveId(), UUID.randomUUID(), 16, 16, png.length, 1, sha, 0.5F, 0.5F)));
            assertInstanceOf(PhotoUploadReadyS2CPayload.class, reply(begin));
            // Index 1 is out of range for a transfer declared with one chunk, whose only index is
            // 0.
            assertRefused("invalid upload chunk", reply(new PhotoUploadChunkC2SPayload(photo, token, 1, png)));
            // A fresh begin, then the tampered chunk, then a finish carrying the hash of the
            // untampered bytes; the reply is the answer to the finish, the last payload.
            assertRefused("upload SHA-256 mismatch", reply(begin, new PhotoUploadChunkC2SPayload(photo, token, 0, tampered),
                    new FinishPhotoUploadC2SPayload(photo, token, sha)));

            // A transfer past the timeout is dropped: its chunks and finish find nothing.
            Config.photoTransferTimeoutSeconds = 1;
            // The earlier refusals leave the capture open, so the same begin is accepted again.
            assertInstanceOf(PhotoUploadReadyS2CPayload.class, reply(begin));
            // 1100 ms is past the 1-second timeout; the tick that follows gives the server its
            // chance to drop the transfer before the chunk arrives.
            Thread.sleep(1100);
            Game.tick(1);
            assertRefused("upload finish did not match begin", reply(new PhotoUploadChunkC2SPayload(photo, token, 0, png),
                    new FinishPhotoUploadC2SPayload(photo, token, sha)));
            // None of the refused or dropped transfers wrote a file into the world's photo folder.
            assertFalse(Files.exists(gameDir.resolve("saves/world/funny_graveyards_photos/" + photo + ".png")));
            // Past placement time plus the transfer timeout, the grave's photo has failed.
            Game.tick(Config.gravePlacementTimeoutTicks + 20);
            // latestForOwner finds the grave that the fall death created.
            assertEquals(GravePhotoState.FAILED, GraveSavedData.getOrCreate(server).latestForOwner(player.getUUID()).orElseThrow().photoState());
        } finally {
            // Runs even when an assertion fails, so the listener does not keep collecting into
            // this instance during later tests.
            NeoForge.EVENT_BUS.unregister(peek);
        }
    }
}
