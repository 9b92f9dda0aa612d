/*
 * Checks where PhotoUvCrop places a photo's texture coordinates on a square face: cover mode crops
 * the longer side around a focus point, with or without following the subject, while contain mode
 * keeps the whole image. Every edge is pulled in by half a texel. A second test checks which side
 * of the screen PlayerVisibilityHeuristic projects a point onto.
 */
package com.dorberio.funny_graveyards.client.render;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

class PhotoUvCropTest {
    /**
     * Half a texel of a 1920-pixel-wide source, the inset expected at each horizontal edge.
     */
    private static final float TEXEL = 0.5F / 1920;

    @Test
    void coverCropsTheWideSideAroundTheSubjectWhileContainShowsEverything() {
        PhotoUvCrop.Layout centred = PhotoUvCrop.calculate(1920, 1080, 1, 1, 0.9, 0.5, PhotoDisplayMode.COVER, false);
        // A square face shows 1080 / 1920 = 0.5625 of the width, so the centred window runs from
        // 0.21875 to 0.78125.
        assertEquals(0.21875F + TEXEL, centred.uMin(), 1e-6);
        assertEquals(0.78125F - TEXEL, centred.uMax(), 1e-6);

        PhotoUvCrop.Layout subject = PhotoUvCrop.calculate(1920, 1080, 1, 1, 0.9, 0.5, PhotoDisplayMode.COVER, true);
        // Following the subject at u = 0.9 would give a window of 0.61875..1.18125, so it is
        // pushed back inside to 0.4375..1.0.
        assertEquals(0.4375F + TEXEL, subject.uMin(), 1e-6);
        assertEquals(1.0F - TEXEL, subject.uMax(), 1e-6);

        PhotoUvCrop.Layout tall = PhotoUvCrop.calculate(1080, 1920, 1, 1, 0.5, 0.0, PhotoDisplayMode.COVER, true);
        // In a tall source the subject at v = 0.0 pins the 0.5625-high window to the top edge.
        assertEquals(0.0F + TEXEL, tall.vMin(), 1e-6);
        assertEquals(0.5625F - TEXEL, tall.vMax(), 1e-6);

        PhotoUvCrop.Layout contain = PhotoUvCrop.calculate(1920, 1080, 1, 1, 0.9, 0.5, PhotoDisplayMode.CONTAIN, true);
        assertEquals(TEXEL, contain.uMin(), 1e-6);
        // The vertical inset here is half a texel of the 1080-pixel height.
        assertEquals(1.0F - 0.5F / 1080, contain.vMax(), 1e-6);
        // A source with zero size gets the full layout.
        assertEquals(PhotoUvCrop.Layout.FULL, PhotoUvCrop.calculate(0, 0, 1, 1, 0.5, 0.5, PhotoDisplayMode.COVER, true));
    }

    @Test
    void theLegacyCropFocusLandsOnTheSideOfTheScreenTheSubjectIsOn() {
        // A camera looking south: west is on its right, east on its left.
        CinematicDeathCamera.Shot shot = CinematicDeathCamera.Shot.lookingAt(Vec3.ZERO, new Vec3(0.0, 0.0, 5.0), "test");
        PlayerVisibilityHeuristic.ProjectedPoint west = PlayerVisibilityHeuristic.project(shot, new Vec3(-1.0, 1.0, 5.0), 256, 256);
        // The west point sits right of centre and, being one block above the camera's height,
        // above centre.
        assertTrue(west.x() > 128 && west.y() < 128, west.toString());
    }
}
