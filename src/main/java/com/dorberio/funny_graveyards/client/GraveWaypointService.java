/*
 * Turns a grave key's waypoint request into a map waypoint by asking active providers in
 * registration order and stopping at the first that reports success. If none succeeds, the grave's
 * dimension and block coordinates are copied to the clipboard as one line, such as
 * minecraft:overworld 10 64 -20, and an action bar notice is shown.
 */
package com.dorberio.funny_graveyards.client;

import com.dorberio.funny_graveyards.api.grave.GraveWaypointProvider;
import com.dorberio.funny_graveyards.api.grave.GraveWaypointProviders;
import com.dorberio.funny_graveyards.grave.GraveKeyComponent;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public final class GraveWaypointService {
    private GraveWaypointService() {
    }

    public static void createOrCopy(GraveKeyComponent key) {
        for (GraveWaypointProvider provider : GraveWaypointProviders.activeProviders()) {
            if (provider.createWaypoint(key)) {
                return;
            }
        }
        String coordinates = key.dimension() + " " + key.gravePosition().getX()
                + " " + key.gravePosition().getY() + " " + key.gravePosition().getZ();
        var minecraft = Minecraft.getInstance();
        minecraft.keyboardHandler.setClipboard(coordinates);
        if (minecraft.player != null) {
            minecraft.player.displayClientMessage(Component
                    .translatable("message.funny_graveyards.grave_coordinates_copied"), true);
        }
    }
}
