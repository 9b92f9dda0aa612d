/*
 * Temporarily moves the client camera to a marker entity at a chosen shot pose for a death photo,
 * then puts back what it replaced. apply saves the current camera entity, camera type, FOV and
 * GUI-hidden flag, then installs first-person view, the configured photo FOV and a hidden GUI;
 * restore writes the saved values back. The applied flag enforces strict apply-then-restore
 * pairing: a second apply throws, and restore without apply does nothing. isCurrentCamera lets
 * callers tell whether anything has since replaced the marker as the camera.
 */
package com.dorberio.funny_graveyards.client.capture.frame;

import com.dorberio.funny_graveyards.ClientConfig;
import com.dorberio.funny_graveyards.client.capture.DeathCameraSelector;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Marker;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public final class DeathCameraOverride {
    private Entity oldCameraEntity;
    private CameraType oldCameraType;
    private int oldFov;
    private boolean oldHideGui;
    private Marker cameraEntity;
    private boolean applied;

    public void apply(final Minecraft minecraft, final ClientLevel level, final DeathCameraSelector.Shot shot) {
        if (this.applied) {
            throw new IllegalStateException("Death camera override is already active");
        }

        this.oldCameraEntity = minecraft.getCameraEntity();
        this.oldCameraType = minecraft.options.getCameraType();
        this.oldFov = minecraft.options.fov().get();
        this.oldHideGui = minecraft.options.hideGui;
        this.cameraEntity = new Marker(EntityType.MARKER, level);
        this.cameraEntity.moveTo(
                shot.position().x(),
                shot.position().y(),
                shot.position().z(),
                shot.yaw(),
                shot.pitch()
        );
        this.cameraEntity.setYRot(shot.yaw());
        this.cameraEntity.setXRot(shot.pitch());
        // Previous-tick rotation and position are pinned to the shot so partial-tick interpolation
        // cannot draw the camera between two poses.
        this.cameraEntity.yRotO = shot.yaw();
        this.cameraEntity.xRotO = shot.pitch();
        this.cameraEntity.xo = shot.position().x();
        this.cameraEntity.yo = shot.position().y();
        this.cameraEntity.zo = shot.position().z();
        // Set before any client state is changed, so if a later call throws, restore still runs
        // and puts back whatever was saved.
        this.applied = true;

        minecraft.setCameraEntity(this.cameraEntity);
        minecraft.options.setCameraType(CameraType.FIRST_PERSON);
        // The FOV option holds an int, so the configured value is rounded; for example 70.4
        // becomes 70 and 70.5 becomes 71.
        minecraft.options.fov().set((int) Math.round(ClientConfig.deathPhotoFov));
        minecraft.options.hideGui = true;
    }

    public void restore(final Minecraft minecraft) {
        if (!this.applied) {
            return;
        }

        // Restore every setting even if one fails; the first failure is rethrown afterwards.
        RuntimeException failure = null;
        try {
            minecraft.setCameraEntity(this.oldCameraEntity);
        } catch (RuntimeException exception) {
            failure = exception;
        }
        try {
            minecraft.options.setCameraType(this.oldCameraType);
        } catch (RuntimeException exception) {
            if (failure == null) {
                failure = exception;
            }
        }
        try {
            minecraft.options.fov().set(this.oldFov);
        } catch (RuntimeException exception) {
            if (failure == null) {
                failure = exception;
            }
        }
        try {
            minecraft.options.hideGui = this.oldHideGui;
        } catch (RuntimeException exception) {
            if (failure == null) {
                failure = exception;
            }
        } finally {
            // Cleared in finally so the override can be applied again even when restoring a
            // setting threw; the saved primitives are left as they are because apply overwrites
            // them.
            this.applied = false;
            this.oldCameraEntity = null;
            this.oldCameraType = null;
            this.cameraEntity = null;
        }
        if (failure != null) {
            throw failure;
        }
    }

    public boolean isApplied() {
        return this.applied;
    }

    public boolean isCurrentCamera(final Minecraft minecraft) {
        // False once restore has run, and also when something else has taken over as the camera
        // entity.
        return this.applied && this.cameraEntity != null && minecraft.getCameraEntity() == this.cameraEntity;
    }
}
