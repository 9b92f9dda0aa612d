/*
 * Kills a player, respawns them holding the grave's key and renders client frames to check the
 * key's highlight. The outline is 24 line vertices, two ends for each of a box's 12 edges, lying
 * inside the grave's block. It is drawn with depth testing unless the through-walls option is on,
 * it also shows from the offhand, and it disappears when no key is held. frame() renders one frame
 * and returns the buffer source, so each assertion reads only that frame's recorded vertices.
 */
package com.dorberio.funny_graveyards.client.render;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dorberio.funny_graveyards.ClientConfig;
import com.dorberio.funny_graveyards.HostTestSupport;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;
import org.lwjgl.opengl.GL11C;

import standin.Game;
import standin.client.ClientHost;
import standin.client.gl.RecordingBuffers;

class GraveKeyHighlightTest extends HostTestSupport {
    private static MultiBufferSource.BufferSource frame() {
        // Renders one client frame so that the buffers read next hold this frame's geometry.
        ClientHost.frame(null);
        return Minecraft.getInstance().renderBuffers().bufferSource();
    }

    @Test
    void aHeldKeyOutlinesItsGraveThroughWallsOnlyWhenAskedAndLeavesDepthTestingOn() {
        ClientConfig.graveKeyHighlightEnabled = true;
        ServerPlayer player = Game.join("Alex");
        // The death spot makes the grave block span x 6..7 and z 8..9 at y 0.
        player.moveTo(6.5D, 0.0D, 8.5D, 0.0F, 0.0F);
        Game.kill(player, new DamageSource(new DamageType("fall")));
        player = Game.respawn(player);
        // One tick lets the client see the respawned player and the item in their hand before any
        // frame is drawn.
        Game.tick(1);

        List<RecordingBuffers.Vertex> lines = frame().vertices(RenderType.lines());
        assertEquals(24, lines.size());
        Vec3 c = Minecraft.getInstance().gameRenderer.getMainCamera().getPosition();
        // Vertices are recorded relative to the camera, so its position is added back, and y is
        // allowed 0.01 of slack on each side of the block.
        assertTrue(lines.stream().allMatch(v -> v.x + c.x > 6.0D && v.x + c.x < 7.0D && v.y + c.y > -0.01D
                && v.y + c.y < 1.01D && v.z + c.z > 8.0D && v.z + c.z < 9.0D), lines.toString());
        assertTrue(frame().depthTestWhenDrawn(RenderType.lines()));

        ClientConfig.graveKeyHighlightThroughWalls = true;
        MultiBufferSource.BufferSource seen = frame();
        // With through-walls on, the box must appear under some render type whose 24 vertices were
        // drawn with depth testing off.
        assertTrue(seen.types().stream().anyMatch(type -> seen.vertices(type).size() == 24 && Boolean.FALSE.equals(seen.depthTestWhenDrawn(type))));
        // Depth testing must be enabled again once the frame is done, so the rest of the world
        // still draws normally.
        assertTrue(GL11C.glIsEnabled(GL11C.GL_DEPTH_TEST));

        ClientConfig.graveKeyHighlightThroughWalls = false;
        // Moves the key from the main hand into the offhand and empties the main hand.
        player.setItemInHand(InteractionHand.OFF_HAND, player.getMainHandItem());
        player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        Game.tick(1);
        assertEquals(24, frame().vertices(RenderType.lines()).size());
        player.setItemInHand(InteractionHand.OFF_HAND, ItemStack.EMPTY);
        Game.tick(1);
        // With both hands empty, no outline is drawn.
        assertTrue(frame().vertices(RenderType.lines()).isEmpty());
    }
}
