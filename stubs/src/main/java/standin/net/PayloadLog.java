// Stand-in host launcher: part of the plain stand-in for Minecraft 1.21.1 / NeoForge.
package standin.net;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.resources.ResourceLocation;

// Every payload sent through PacketDistributor, by type id, in send order, per direction.
public final class PayloadLog {
    private static final List<ResourceLocation> TO_CLIENT = new CopyOnWriteArrayList<>();
    private static final List<ResourceLocation> TO_SERVER = new CopyOnWriteArrayList<>();

    private PayloadLog() {
    }

    public static List<ResourceLocation> toClient() {
        return List.copyOf(TO_CLIENT);
    }

    public static List<ResourceLocation> toServer() {
        return List.copyOf(TO_SERVER);
    }

    public static void record(boolean toClient, ResourceLocation id) {
        (toClient ? TO_CLIENT : TO_SERVER).add(id);
    }

    public static void clear() {
        TO_CLIENT.clear();
        TO_SERVER.clear();
    }
}
