// Stand-in for the host API (Minecraft 1.21.1 / NeoForge), holding what funny_graveyards calls.
package net.neoforged.neoforge.network;

import java.util.concurrent.CompletableFuture;

import io.netty.buffer.Unpooled;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.handling.IPayloadHandler;
import standin.net.PayloadLog;
import standin.net.Payloads;

public final class PacketDistributor {
    private PacketDistributor() {
    }

    public static void sendToPlayer(ServerPlayer player, CustomPacketPayload payload, CustomPacketPayload... payloads) {
        toClient(player, payload);
        for (CustomPacketPayload extra : payloads) {
            toClient(player, extra);
        }
    }

    public static void sendToServer(CustomPacketPayload payload, CustomPacketPayload... payloads) {
        toServer(payload);
        for (CustomPacketPayload extra : payloads) {
            toServer(extra);
        }
    }

    /**
     * NeoForge writes the payload to the player's network connection; this stub encodes and
     * decodes it in-process and only runs the handler, on the client thread, when the player has a
     * local client, otherwise dropping it.
     */
    private static void toClient(ServerPlayer player, CustomPacketPayload payload) {
        Payloads.Registration<?> registration = registration(payload, true);
        CustomPacketPayload decoded = roundTrip(registration, payload, player.server.registryAccess());
        PayloadLog.record(true, payload.type().id());
        LocalPlayer local = player.localClient;
        if (local == null) {
            return;
        }
        Minecraft.getInstance().execute(() -> handle(registration, decoded, new Context(local, true)));
    }

    /**
     * NeoForge sends through the client's connection; this stub hands the payload straight to the
     * integrated server behind the local player and throws when no such player exists.
     */
    private static void toServer(CustomPacketPayload payload) {
        Minecraft minecraft = Minecraft.getInstance();
        LocalPlayer local = minecraft == null ? null : minecraft.player;
        if (local == null || local.serverPlayer == null) {
            throw new IllegalStateException("Cannot send " + payload.type().id() + " to the server: not connected to a world");
        }
        Payloads.Registration<?> registration = registration(payload, false);
        ServerPlayer player = local.serverPlayer;
        CustomPacketPayload decoded = roundTrip(registration, payload, player.server.registryAccess());
        PayloadLog.record(false, payload.type().id());
        player.server.execute(() -> handle(registration, decoded, new Context(player, false)));
    }

    private static Payloads.Registration<?> registration(CustomPacketPayload payload, boolean toClient) {
        ResourceLocation id = payload.type().id();
        Payloads.Registration<?> registration = Payloads.get(id);
        if (registration == null) {
            throw new UnsupportedOperationException("Payload " + id + " was never registered (RegisterPayloadHandlersEvent)");
        }
        if (toClient ? !registration.toClient() : !registration.toServer()) {
            throw new UnsupportedOperationException("Payload " + id + " is not registered to be sent "
                    + (toClient ? "to the client" : "to the server"));
        }
        return registration;
    }

    // Encodes with the registered codec, then decodes a fresh copy as the receiving side would.
    @SuppressWarnings("unchecked")
    private static CustomPacketPayload roundTrip(Payloads.Registration<?> registration, CustomPacketPayload payload, RegistryAccess access) {
        StreamCodec<RegistryFriendlyByteBuf, CustomPacketPayload> codec =
                (StreamCodec<RegistryFriendlyByteBuf, CustomPacketPayload>) (StreamCodec<?, ?>) registration.codec();
        RegistryFriendlyByteBuf out = new RegistryFriendlyByteBuf(Unpooled.buffer(), access);
        codec.encode(out, payload);
        RegistryFriendlyByteBuf in = new RegistryFriendlyByteBuf(Unpooled.copiedBuffer(out), access);
        CustomPacketPayload decoded = codec.decode(in);
        if (in.readableBytes() > 0) {
            throw new IllegalStateException("Payload " + payload.type().id() + " was larger than expected, found "
                    + in.readableBytes() + " bytes extra");
        }
        return decoded;
    }

    @SuppressWarnings("unchecked")
    private static void handle(Payloads.Registration<?> registration, CustomPacketPayload payload, IPayloadContext context) {
        ((IPayloadHandler<CustomPacketPayload>) registration.handler()).handle(payload, context);
    }

    private record Context(Player player, boolean clientSide) implements IPayloadContext {
        @Override
        public CompletableFuture<Void> enqueueWork(Runnable task) {
            try {
                task.run();
                return CompletableFuture.completedFuture(null);
            } catch (RuntimeException e) {
                return CompletableFuture.failedFuture(e);
            }
        }

        @Override
        public void reply(CustomPacketPayload payload) {
            if (clientSide) {
                toServer(payload);
            } else {
                toClient((ServerPlayer) player, payload);
            }
        }
    }
}
