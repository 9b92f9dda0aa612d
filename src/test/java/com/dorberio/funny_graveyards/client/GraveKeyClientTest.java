/*
 * Checks what the grave recovery key does on the client after a real death and respawn. The last
 * tooltip line gives the distance to the grave, or says the grave is in another dimension.
 * Sneaking with the key and using it sends create_grave_waypoint to the client. With no waypoint
 * provider accepting, the client copies the grave's coordinates and shows an action bar message. A
 * registered, available provider receives the key instead and nothing is copied.
 */
package com.dorberio.funny_graveyards.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.dorberio.funny_graveyards.HostTestSupport;
import com.dorberio.funny_graveyards.api.grave.GraveWaypointProvider;
import com.dorberio.funny_graveyards.api.grave.GraveWaypointProviders;
import com.dorberio.funny_graveyards.grave.GraveKeyComponent;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

import org.junit.jupiter.api.Test;

import standin.Game;
import standin.net.PayloadLog;

class GraveKeyClientTest extends HostTestSupport {
    /**
     * The player is placed at the block centre at y 0, so the grave lands at block x, 0, z. The
     * single tick after respawn lets the client see the new player holding the key.
     */
    private static ServerPlayer dieAt(ServerPlayer player, int x, int z) {
        player.moveTo(x + 0.5D, 0.0D, z + 0.5D, 0.0F, 0.0F);
        Game.kill(player, new DamageSource(new DamageType("fall")));
        player = Game.respawn(player);
        Game.tick(1);
        return player;
    }

    private static String lastTooltipLine() {
        Minecraft minecraft = Minecraft.getInstance();
        List<Component> lines = minecraft.player.getMainHandItem()
                .getTooltipLines(Item.TooltipContext.of(minecraft.level), minecraft.player, TooltipFlag.NORMAL);
        // Reads the tooltip as the client player sees it and takes only the final line, where the
        // distance or dimension text is expected.
        return lines.getLast().getString();
    }

    @Test
    void keyTooltipShowsTheDistanceToItsGraveOrThatItLiesInAnotherDimension() {
        ServerPlayer player = dieAt(Game.join("Alex"), 6, 8);
        // 10 is the distance from x 0, z 0 to the grave at x 6, z 8: sqrt(36 + 64) = 10.
        assertEquals("10 blocks away", lastTooltipLine());

        // The next respawn is in the Nether while the new grave stays in the overworld, so the
        // key's grave is in another dimension.
        player.setRespawnPosition(Level.NETHER, BlockPos.ZERO);
        dieAt(player, -6, 8);
        assertEquals("In another dimension", lastTooltipLine());
    }

    @Test
    void sneakingWithTheKeyHandsTheGraveToAWaypointProviderElseCopiesItsCoordinates() {
        ServerPlayer player = dieAt(Game.join("Alex"), 6, 8);
        Minecraft minecraft = Minecraft.getInstance();
        // Sneaking selects the waypoint or copy action rather than the key's normal use.
        player.setShiftKeyDown(true);
        Game.useItem(player, InteractionHand.MAIN_HAND);
        Game.tick(1);
        ResourceLocation waypoint = ResourceLocation.fromNamespaceAndPath("funny_graveyards", "create_grave_waypoint");
        // The server answers the sneak use by sending create_grave_waypoint as the last payload to
        // the client.
        assertEquals(waypoint, PayloadLog.toClient().getLast());
        assertNull(minecraft.screen);
        // The copied text is the dimension id followed by the block x, y and z, separated by
        // spaces.
        assertEquals("minecraft:overworld 6 0 8", minecraft.keyboardHandler.getClipboard());
        assertEquals("Grave coordinates copied to the clipboard", minecraft.actionBar.getString());

        List<GraveKeyComponent> created = new ArrayList<>();
        // A one-element array gives the anonymous provider a flag it can read and the finally
        // block can switch off.
        boolean[] available = {true};
        GraveWaypointProviders.register(new GraveWaypointProvider() {
            public String providerId() {
                return "test_map";
            }

            public boolean isAvailable() {
                return available[0];
            }

            public boolean createWaypoint(GraveKeyComponent key) {
                // Records the key and returns true from List.add, reporting that a waypoint was
                // created.
                return created.add(key);
            }
        });
        try {
            // Clearing the clipboard first lets the empty check below show that nothing was copied
            // once the provider took the key.
            minecraft.keyboardHandler.setClipboard("");
            Game.useItem(player, InteractionHand.MAIN_HAND);
            Game.tick(1);
            assertEquals(new BlockPos(6, 0, 8), created.getFirst().gravePosition());
            assertEquals("", minecraft.keyboardHandler.getClipboard());
        } finally {
            // The provider stays registered for the JVM, so turning it unavailable makes later
            // uses fall back to copying coordinates.
            available[0] = false;
        }
    }
}
