// Stand-in host launcher: part of the plain stand-in for Minecraft 1.21.1 / NeoForge.
package standin.net;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadHandler;

// The payload types registered through RegisterPayloadHandlersEvent, with their codec, handler and directions.
public final class Payloads {
    public record Registration<T extends CustomPacketPayload>(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler,
            boolean toClient, boolean toServer, String version) {
    }

    private static final Map<ResourceLocation, Registration<?>> REGISTERED = new ConcurrentHashMap<>();

    private Payloads() {
    }

    public static void register(Registration<?> registration) {
        ResourceLocation id = registration.type().id();
        if (REGISTERED.putIfAbsent(id, registration) != null) {
            throw new IllegalStateException("Payload " + id + " is already registered");
        }
    }

    public static Registration<?> get(ResourceLocation id) {
        return REGISTERED.get(id);
    }

    public static Set<ResourceLocation> ids() {
        return Set.copyOf(REGISTERED.keySet());
    }
}
