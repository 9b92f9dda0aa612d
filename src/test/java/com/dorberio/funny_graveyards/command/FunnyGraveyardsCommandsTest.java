/*
 * Runs the mod's commands through Game, as an operator or as a plain player, and checks three
 * things: the chat feedback, the payloads sent to the client (counted by path through PayloadLog)
 * and the contents of the photo store. run() returns only the messages a command added.
 * clientReport() drives ticks and frames until the client posts its own result line. record()
 * builds stored photos, and its broken flag changes one declared size from 16 to 17.
 */
package com.dorberio.funny_graveyards.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dorberio.funny_graveyards.Config;
import com.dorberio.funny_graveyards.HostTestSupport;
import com.dorberio.funny_graveyards.death.PendingDeathPhotoManager;
import com.dorberio.funny_graveyards.photo.DeathPhotoCodec;
import com.dorberio.funny_graveyards.photo.DeathPhotoRecord;
import com.dorberio.funny_graveyards.photo.DeathPhotoSavedData;
import com.mojang.blaze3d.platform.NativeImage;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.Test;

import standin.Game;
import standin.client.ClientHost;
import standin.net.PayloadLog;

class FunnyGraveyardsCommandsTest extends HostTestSupport {
    private static ServerPlayer operator(String name) {
        ServerPlayer player = Game.join(name);
        // Permission level 2 is what lets the player use these commands.
        player.setPermissionLevel(2);
        return player;
    }

    // The player's messages from the command on: what the server told it.
    private static List<String> run(ServerPlayer player, String command) {
        // The size is taken before the command runs, so the sublist holds only that command's
        // replies.
        int before = player.receivedMessages.size();
        Game.command(player, command);
        return player.receivedMessages.subList(before, player.receivedMessages.size()).stream().map(Component::getString).toList();
    }

    private static long sent(String path) {
        // Counts every client-bound payload with this path that has been logged so far, so the
        // numbers only ever grow within a test.
        return PayloadLog.toClient().stream().filter(id -> id.getPath().equals(path)).count();
    }

    // Client ticks and frames until the client itself reports a chat line starting with prefix
    // (the server's feedback, already shown, is cleared first).
    private static String clientReport(String prefix, NativeImage picture) {
        // Clearing first stops the server's already-shown feedback from matching the prefix.
        Minecraft.getInstance().chatMessages.clear();
        // Gives up after 200 rounds, each with a tick, a frame and a real 25 ms pause, so the wait
        // is bounded by wall time as well as by frame count.
        for (int i = 0; i < 200; i++) {
            Game.tick(1);
            ClientHost.frame(picture);
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            // Iterates over a copy, so lines added to the live list during the scan cannot disturb
            // it.
            for (Component line : List.copyOf(Minecraft.getInstance().chatMessages)) {
                if (line.getString().startsWith(prefix)) {
                    return line.getString();
                }
            }
        }
        throw new AssertionError("no client report " + prefix + " in " + Minecraft.getInstance().chatMessages);
    }

    private static DeathPhotoRecord record(UUID owner, long time, boolean broken) {
        // Encodes an all-zero 16x16 gray image within a 4096 limit; orElseThrow fails the test if
        // the codec refuses it.
        byte[] image = DeathPhotoCodec.encodeGray(new byte[16 * 16], 4096).orElseThrow();
        // With broken set, the declared 17 no longer matches the 16x16 image, and that one record
        // is what the cleanup command removes below.
        return new DeathPhotoRecord(UUID.randomUUID(), owner, "Alex", "Alex fell " + time, "minecraft:overworld", new BlockPos(1, 2, 3),
                time, time, broken ? 17 : 16, 16, DeathPhotoCodec.STONE_GRAY_FORMAT, image, 256, false);
    }

    @Test
    void fullFrameDebugCaptureReachesTheClientWhichReportsInChat() {
        ServerPlayer player = operator("Alex");
        assertEquals(List.of("Full-frame debug capture requested"), run(player, "funny_graveyards debug capture"));
        assertEquals(1, sent("death_screenshot_request"));
        // The frame the client renders: a picture with detail, so the capture is not blank.
        NativeImage frame = new NativeImage(ClientHost.WIDTH, ClientHost.HEIGHT, false);
        for (int y = 0; y < frame.getHeight(); y++) {
            for (int x = 0; x < frame.getWidth(); x++) {
                // Green varies with x * 7 and blue with y, so the frame has detail and the capture
                // is not judged blank.
                frame.setPixelRGBA(x, y, 0xFF000000 | (x * 7 & 0xFF) << 8 | y & 0xFF);
            }
        }
        String report = clientReport("Full-frame ", frame);
        assertTrue(report.startsWith("Full-frame PNG: "), report);
        // substring(16) skips the 16 characters of "Full-frame PNG: ", and the first word after
        // them must name a file that exists.
        assertTrue(Files.isRegularFile(Path.of(report.substring(16).split(" ")[0])), report);
    }

    @Test
    void legacyDebugCaptureReachesTheClientInEachModeAndAnUnknownModeIsReported() {
        ServerPlayer player = operator("Alex");
        Config.enableLegacyTombstonePipeline = true;
        // "auto" is sent with no mode argument, and the other four name their mode explicitly.
        for (String mode : List.of("auto", "real", "memory", "manual", "force_manual")) {
            String command = mode.equals("auto") ? "funny_graveyards debug legacy" : "funny_graveyards debug legacy " + mode;
            assertEquals(List.of("Legacy debug capture requested in mode " + mode), run(player, command));
            // The client acts on the mode: "memory" takes the memory snapshot without a real render.
            String report = clientReport("Debug capture ", null);
            // The report shows fallback=true only for "memory", and either outcome word is
            // accepted.
            assertTrue(report.matches("Debug capture (finished|failed): fallback=" + mode.equals("memory") + ", .*"), report);
        }
        // One capture payload per mode, five in all.
        assertEquals(5, sent("capture_death_photo"));
        assertEquals(List.of("Unknown capture mode blurry; use one of auto, force_manual, manual, memory, real"),
                run(player, "funny_graveyards debug legacy blurry"));
        // The count is still 5, so an unknown mode sends nothing to the client.
        assertEquals(5, sent("capture_death_photo"));
    }

    @Test
    void photoStoreCommandsShowStatsListCleanUpAndRemove() {
        ServerPlayer player = operator("Alex");
        UUID other = UUID.randomUUID();
        DeathPhotoSavedData data = DeathPhotoSavedData.getOrCreate(server);
        DeathPhotoRecord older = record(player.getUUID(), 1000L, false);
        DeathPhotoRecord newer = record(player.getUUID(), 2000L, false);
        DeathPhotoRecord broken = record(other, 3000L, true);
        data.putPhoto(older);
        data.putPhoto(newer);
        data.putPhoto(broken);
        // Read after all three puts, so the expected stats line covers every stored photo.
        long bytes = data.getApproxCompressedBytes();

        assertEquals(List.of("3 photos stored, about " + bytes + " bytes; " + PendingDeathPhotoManager.pendingCount() + " waiting for upload"),
                run(player, "funny_graveyards photos stats"));
        // Photos are listed newest first, by their time values of 2000 and then 1000.
        assertEquals(List.of("Alex has 2 photos",
                        newer.photoId() + ": Alex fell 2000 in minecraft:overworld at 1, 2, 3",
                        older.photoId() + ": Alex fell 1000 in minecraft:overworld at 1, 2, 3"),
                run(player, "funny_graveyards photos list Alex"));
        // The owner has no joined player, so the listing names them by the UUID string they were
        // looked up with.
        assertEquals(List.of(other + " has 1 photos", broken.photoId() + ": Alex fell 3000 in minecraft:overworld at 1, 2, 3"),
                run(player, "funny_graveyards photos list " + other));
        assertEquals(List.of("Unknown player Steve"), run(player, "funny_graveyards photos list Steve"));

        assertEquals(List.of("Removed 1 broken photos"), run(player, "funny_graveyards photos cleanup"));
        assertEquals(List.of("Removed photo " + older.photoId()), run(player, "funny_graveyards photos remove " + older.photoId()));
        // A second removal of the same id reports that it no longer exists.
        assertEquals(List.of("No photo with id " + older.photoId()), run(player, "funny_graveyards photos remove " + older.photoId()));
        // A text that is not a UUID gets the same not-found reply.
        assertEquals(List.of("No photo with id nonsense"), run(player, "funny_graveyards photos remove nonsense"));
        assertEquals(List.of(newer.photoId()), data.listPhotosForPlayer(player.getUUID()).stream().map(DeathPhotoRecord::photoId).toList());
    }

    @Test
    void aPlayerWithoutOperatorRightsIsRefusedAndAMissingArgumentIsReported() {
        // Joined without operator level.
        ServerPlayer player = Game.join("Alex");
        DeathPhotoRecord photo = record(player.getUUID(), 1000L, false);
        DeathPhotoSavedData.getOrCreate(server).putPhoto(photo);
        List<String> refused = run(player, "funny_graveyards photos remove " + photo.photoId());
        // The refusal shows up as a reply starting with "Unknown", the same form a missing
        // argument gets below.
        assertTrue(refused.getFirst().startsWith("Unknown"), refused.toString());
        run(player, "funny_graveyards debug capture");
        // The refused debug command sends no screenshot request either.
        assertEquals(0, sent("death_screenshot_request"));
        assertTrue(DeathPhotoSavedData.getOrCreate(server).hasPhoto(photo.photoId()));

        player.setPermissionLevel(2);
        // The remove command without its id argument fails, and the photo stays stored.
        List<String> incomplete = run(player, "funny_graveyards photos remove");
        assertTrue(incomplete.getFirst().startsWith("Unknown"), incomplete.toString());
        assertTrue(DeathPhotoSavedData.getOrCreate(server).hasPhoto(photo.photoId()));
    }
}
