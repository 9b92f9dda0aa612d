/*
 * Shows a grave key's details and lets the player redeem it. status starts as the key's own status
 * and is later replaced by the server's reply through acceptResult. updateButton combines status,
 * awaitingResult and recovered to decide whether Recover can be pressed. redeem disables the
 * button and sends the key's grave id, key id, expected revision and which hand holds it, then
 * waits for a reply whose grave id matches. init runs before a button exists, which is why
 * updateButton checks for null.
 */
package com.dorberio.funny_graveyards.client.screen;

import com.dorberio.funny_graveyards.grave.GraveKeyComponent;
import com.dorberio.funny_graveyards.grave.GraveKeyStatus;
import com.dorberio.funny_graveyards.network.RecoveryKeyResultS2CPayload;
import com.dorberio.funny_graveyards.network.RedeemGraveKeyC2SPayload;

import java.util.Locale;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Shows a recovery key: whose grave it opens, where the grave is (or that it is recovered
 * remotely) and the key's status. Recover asks the server to redeem the key held in this hand; the
 * server's answer for this grave is shown below.
 */
@OnlyIn(Dist.CLIENT)
public class RecoveryKeyScreen extends Screen {
    /**
     * These dimensions are also the size of the blitted texture, so the panel is drawn 1:1.
     */
    private static final int PANEL_WIDTH = 220;
    private static final int PANEL_HEIGHT = 140;

    private final GraveKeyComponent key;
    private final boolean offhand;
    private GraveKeyStatus status;
    private Button recoverButton;
    /**
     * True from sending a request until a matching reply arrives. If no reply arrives it stays
     * true and Recover stays disabled.
     */
    private boolean awaitingResult;
    /**
     * Set from the reply's success flag. Once true, Recover stays disabled even if status is still
     * ACTIVE.
     */
    private boolean recovered;
    /**
     * Null until the first matching reply, and nothing is drawn for it until then.
     */
    private Component resultMessage;

    public RecoveryKeyScreen(GraveKeyComponent key, boolean offhand) {
        super(Component.translatable("screen.funny_graveyards.recovery_key"));
        this.key = key;
        this.offhand = offhand;
        this.status = key.status();
    }

    @Override
    protected void init() {
        // Centres the panel. For example, a screen 480 wide gives left = (480 - 220) / 2 = 130.
        final int left = (this.width - PANEL_WIDTH) / 2;
        final int top = (this.height - PANEL_HEIGHT) / 2;
        this.recoverButton = this.addRenderableWidget(Button.builder(
                Component.translatable("gui.funny_graveyards.recover"),
                button -> this.redeem()
        ).bounds(left + 28, top + 112, 76, 20).build());
        this.addRenderableWidget(Button.builder(
                Component.translatable("gui.funny_graveyards.done"),
                button -> this.onClose()
        ).bounds(left + 116, top + 112, 76, 20).build());
        // init runs again when the screen is resized, which creates a new button, so the current
        // state is applied to it here.
        updateButton();
    }

    /**
     * Results for another grave belong to another key and are ignored.
     */
    public void acceptResult(RecoveryKeyResultS2CPayload result) {
        if (!result.graveId().equals(key.graveId())) {
            return;
        }
        awaitingResult = false;
        recovered = result.success();
        status = result.status();
        // The server's reason is passed as an argument to either translation.
        resultMessage = Component.translatable(result.success()
                ? "gui.funny_graveyards.recovery_succeeded"
                : "gui.funny_graveyards.recovery_refused", result.reason());
        updateButton();
    }

    private void redeem() {
        // Set before sending, so the button is inactive and a second click cannot send a second
        // request.
        awaitingResult = true;
        updateButton();
        PacketDistributor.sendToServer(new RedeemGraveKeyC2SPayload(key.graveId(), key.keyId(), key.expectedRevision(), offhand));
    }

    private void updateButton() {
        if (recoverButton != null) {
            // For example, status ACTIVE with no pending request and no recovery gives an active
            // button. Any other status leaves it inactive.
            recoverButton.active = status == GraveKeyStatus.ACTIVE && !awaitingResult && !recovered;
        }
    }

    /**
     * Screen.render draws the background before the buttons, so the panel is drawn with it.
     */
    @Override
    public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.renderBackground(graphics, mouseX, mouseY, partialTick);
        graphics.blit(GraveGuiTextures.RECOVERY_KEY, (this.width - PANEL_WIDTH) / 2, (this.height - PANEL_HEIGHT) / 2,
                0, 0, PANEL_WIDTH, PANEL_HEIGHT, PANEL_WIDTH, PANEL_HEIGHT);
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.render(graphics, mouseX, mouseY, partialTick);
        // Uses the same centring as renderBackground, so the text lines up with the panel.
        final int left = (this.width - PANEL_WIDTH) / 2;
        final int top = (this.height - PANEL_HEIGHT) / 2;
        graphics.drawCenteredString(this.font, this.title, this.width / 2, top + 10, 0xFFFFFFFF);
        int y = top + 28;
        graphics.drawString(this.font, Component.translatable("tooltip.funny_graveyards.grave_key_owner", key.ownerName()), left + 12, y, 0xFFD0D0D0, false);
        // Only a key with a physical grave shows a dimension and position. Otherwise two lines
        // about remote recovery fill the same rows.
        if (key.physicalGravePresent()) {
            graphics.drawString(this.font, Component.translatable("tooltip.funny_graveyards.grave_key_dimension", key.dimension()), left + 12, y + 12, 0xFFB8B8B8, false);
            graphics.drawString(this.font, Component.translatable("tooltip.funny_graveyards.grave_key_position",
                    key.gravePosition().getX(), key.gravePosition().getY(), key.gravePosition().getZ()), left + 12, y + 24, 0xFFB8B8B8, false);
        } else {
            graphics.drawString(this.font, Component.translatable("tooltip.funny_graveyards.grave_key_remote"), left + 12, y + 12, 0xFFE0B040, false);
            graphics.drawString(this.font, Component.translatable("tooltip.funny_graveyards.grave_key_remote_use"), left + 12, y + 24, 0xFFB8B8B8, false);
        }
        // The translation key is built from the lower-cased status name, for example ACTIVE gives
        // "...grave_key_status.active". Locale.ROOT keeps the lower-casing independent of the
        // system language.
        graphics.drawString(this.font, Component.translatable("tooltip.funny_graveyards.grave_key_status." + status.name().toLowerCase(Locale.ROOT)),
                left + 12, y + 40, status == GraveKeyStatus.ACTIVE ? 0xFF55FF55 : 0xFFA0A0A0, false);
        if (resultMessage != null) {
            // Green after a successful recovery, red after a refusal.
            graphics.drawString(this.font, resultMessage, left + 12, y + 56, recovered ? 0xFF55FF55 : 0xFFFF5555, false);
        }
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }
}
