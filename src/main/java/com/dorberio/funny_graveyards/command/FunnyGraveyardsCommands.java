/*
 * Registers the /funny_graveyards command tree, open only to sources with permission level 2. The
 * debug subcommands send a death-photo request about the calling player to that player's own
 * client, filled from the player's current dimension, position, rotation, game time and a random
 * number. The photos subcommands read and change DeathPhotoSavedData: a count summary, a
 * per-player list limited to LIST_LIMIT entries, removal of broken records and removal of one
 * photo by id. Each handler returns a count, or 1 on success, and returns 0 when it rejects its
 * input.
 */
package com.dorberio.funny_graveyards.command;

import com.dorberio.funny_graveyards.death.DeathCauseCategory;
import com.dorberio.funny_graveyards.death.DeathVisualSnapshot;
import com.dorberio.funny_graveyards.death.PendingDeathPhotoManager;
import com.dorberio.funny_graveyards.network.CaptureDeathPhotoS2CPayload;
import com.dorberio.funny_graveyards.network.DeathScreenshotRequestS2CPayload;
import com.dorberio.funny_graveyards.photo.DeathPhotoRecord;
import com.dorberio.funny_graveyards.photo.DeathPhotoSavedData;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Operator commands: debug captures of the running player on both photo pipelines, and upkeep of
 * the legacy photo store.
 */
public final class FunnyGraveyardsCommands {
    /**
     * The same instance fills several UUID slots in both debug payloads.
     */
    private static final UUID NIL_UUID = new UUID(0L, 0L);
    /**
     * The only mode words legacyCapture accepts. Set.of has no fixed order, so the failure message
     * sorts them, giving "auto, force_manual, manual, memory, real".
     */
    private static final Set<String> LEGACY_MODES = Set.of("auto", "real", "memory", "manual", "force_manual");
    private static final int LIST_LIMIT = 10;

    private FunnyGraveyardsCommands() {
    }

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // legacy without a mode runs as "auto". The word() arguments take one unquoted token,
        // which can be a player name or a hyphenated UUID.
        dispatcher.register(Commands.literal("funny_graveyards")
                .requires(source -> source.hasPermission(2))
                .then(Commands.literal("debug")
                        .then(Commands.literal("capture").executes(FunnyGraveyardsCommands::fullFrameCapture))
                        .then(Commands.literal("legacy")
                                .executes(context -> legacyCapture(context, "auto"))
                                .then(Commands.argument("mode", StringArgumentType.word())
                                        .executes(context -> legacyCapture(context, StringArgumentType.getString(context, "mode"))))))
                .then(Commands.literal("photos")
                        .then(Commands.literal("stats").executes(FunnyGraveyardsCommands::photoStats))
                        .then(Commands.literal("list")
                                .then(Commands.argument("player", StringArgumentType.word()).executes(FunnyGraveyardsCommands::listPhotos)))
                        .then(Commands.literal("cleanup").executes(FunnyGraveyardsCommands::cleanupPhotos))
                        .then(Commands.literal("remove")
                                .then(Commands.argument("photoId", StringArgumentType.word()).executes(FunnyGraveyardsCommands::removePhoto)))));
    }

    /**
     * Asks the player's client for a full-frame capture of the living player. The client saves it
     * in its debug photo folder and sends nothing back.
     */
    private static int fullFrameCapture(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        // Sources that are not a player, such as the console, fail here with a command error, and
        // nothing is sent.
        ServerPlayer player = context.getSource().getPlayerOrException();
        ResourceLocation dimension = player.serverLevel().dimension().location();
        // Sent only to the calling player. The photo id is random on each call, so repeated debug
        // captures never share an id.
        PacketDistributor.sendToPlayer(player, new DeathScreenshotRequestS2CPayload(
                UUID.randomUUID(),
                player.getUUID(),
                player.getGameProfile().getName(),
                "Debug capture",
                DeathCauseCategory.DEBUG.name(),
                dimension.toString(),
                player.blockPosition(),
                DeathVisualSnapshot.fromPlayer(player, dimension, DeathCauseCategory.DEBUG.name()),
                player.getYRot(),
                player.getXRot(),
                -1,
                NIL_UUID,
                "",
                "",
                "debug",
                player.serverLevel().getGameTime(),
                player.getRandom().nextInt(),
                false,
                0.0D,
                0.0D,
                0.0D,
                true,
                NIL_UUID,
                NIL_UUID));
        // The final false keeps this message from being broadcast to other operators.
        context.getSource().sendSuccess(() -> Component.translatable("commands.funny_graveyards.capture_requested"), false);
        return 1;
    }

    /**
     * The legacy pipeline's debug capture. The client only acts on it while its legacy pipeline is
     * enabled.
     */
    private static int legacyCapture(CommandContext<CommandSourceStack> context, String mode) throws CommandSyntaxException {
        // The mode is checked before a player is needed, so an unknown mode fails even from the
        // console.
        if (!LEGACY_MODES.contains(mode)) {
            context.getSource().sendFailure(Component.translatable("commands.funny_graveyards.unknown_mode", mode, String.join(", ", LEGACY_MODES.stream().sorted().toList())));
            return 0;
        }
        ServerPlayer player = context.getSource().getPlayerOrException();
        ResourceLocation dimension = player.serverLevel().dimension().location();
        // Unlike the full-frame request, this payload also carries the chosen mode.
        PacketDistributor.sendToPlayer(player, new CaptureDeathPhotoS2CPayload(
                UUID.randomUUID(),
                player.getUUID(),
                player.getGameProfile().getName(),
                "Debug capture",
                DeathCauseCategory.DEBUG.name(),
                dimension.toString(),
                player.blockPosition(),
                DeathVisualSnapshot.fromPlayer(player, dimension, DeathCauseCategory.DEBUG.name()),
                player.getYRot(),
                player.getXRot(),
                -1,
                NIL_UUID,
                "",
                "",
                "debug",
                player.serverLevel().getGameTime(),
                player.getRandom().nextInt(),
                true,
                mode,
                false,
                0.0D,
                0.0D,
                0.0D));
        context.getSource().sendSuccess(() -> Component.translatable("commands.funny_graveyards.legacy_capture_requested", mode), false);
        return 1;
    }

    private static int photoStats(CommandContext<CommandSourceStack> context) {
        DeathPhotoSavedData data = DeathPhotoSavedData.getOrCreate(context.getSource().getServer());
        context.getSource().sendSuccess(() -> Component.translatable(
                "commands.funny_graveyards.photos.stats",
                data.getPhotoCount(),
                data.getApproxCompressedBytes(),
                PendingDeathPhotoManager.pendingCount()
        ), false);
        // Returning the count lets other commands use it as the result.
        return data.getPhotoCount();
    }

    /**
     * The player is an online player's name or a player UUID, so photos of offline players can be
     * listed too.
     */
    private static int listPhotos(CommandContext<CommandSourceStack> context) {
        CommandSourceStack source = context.getSource();
        String name = StringArgumentType.getString(context, "player");
        // An online name is tried first. Otherwise the text is parsed as a UUID, so "Steve" when
        // Steve is offline matches neither and is reported as an unknown player.
        ServerPlayer online = source.getServer().getPlayerList().getPlayerByName(name);
        UUID owner = online != null ? online.getUUID() : parseUuid(name);
        if (owner == null) {
            source.sendFailure(Component.translatable("commands.funny_graveyards.unknown_player", name));
            return 0;
        }
        DeathPhotoSavedData data = DeathPhotoSavedData.getOrCreate(source.getServer());
        // total counts every photo of the player, but at most LIST_LIMIT entries are listed, so
        // the header can report more photos than are shown.
        int total = data.getPhotosForPlayerCount(owner);
        source.sendSuccess(() -> Component.translatable("commands.funny_graveyards.photos.list", name, total), false);
        List<DeathPhotoRecord> recent = data.getRecentPhotos(owner, LIST_LIMIT);
        for (DeathPhotoRecord record : recent) {
            source.sendSuccess(() -> Component.translatable(
                    "commands.funny_graveyards.photos.entry",
                    record.photoId().toString(),
                    record.deathMessage(),
                    record.dimension(),
                    record.deathPos().toShortString()
            ), false);
        }
        return total;
    }

    private static int cleanupPhotos(CommandContext<CommandSourceStack> context) {
        int removed = DeathPhotoSavedData.getOrCreate(context.getSource().getServer()).cleanupBrokenRecords();
        // The final true broadcasts the message to other operators, because this changes stored
        // data.
        context.getSource().sendSuccess(() -> Component.translatable("commands.funny_graveyards.photos.cleanup", removed), true);
        return removed;
    }

    private static int removePhoto(CommandContext<CommandSourceStack> context) {
        CommandSourceStack source = context.getSource();
        String text = StringArgumentType.getString(context, "photoId");
        UUID photoId = parseUuid(text);
        DeathPhotoSavedData data = DeathPhotoSavedData.getOrCreate(source.getServer());
        // A malformed id and an unknown id give the same not_found message, quoting the text as
        // typed.
        if (photoId == null || !data.hasPhoto(photoId)) {
            source.sendFailure(Component.translatable("commands.funny_graveyards.photos.not_found", text));
            return 0;
        }
        data.removePhoto(photoId);
        source.sendSuccess(() -> Component.translatable("commands.funny_graveyards.photos.removed", text), true);
        return 1;
    }

    /**
     * Returns null instead of throwing, so callers can treat unparsable text as "no match".
     */
    private static UUID parseUuid(String text) {
        try {
            return UUID.fromString(text);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
