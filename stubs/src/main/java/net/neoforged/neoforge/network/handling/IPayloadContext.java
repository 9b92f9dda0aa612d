// Stand-in for the host API (Minecraft 1.21.1 / NeoForge), holding what funny_graveyards calls.
package net.neoforged.neoforge.network.handling;

import java.util.concurrent.CompletableFuture;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.world.entity.player.Player;

public interface IPayloadContext {
    // The receiving side's player: the ServerPlayer for server-bound payloads, the LocalPlayer otherwise.
    Player player();

    // Handlers already run on the receiving side's main thread, so the work runs at once.
    CompletableFuture<Void> enqueueWork(Runnable task);

    // Sends a payload back to the other side.
    void reply(CustomPacketPayload payload);
}
