// Stand-in for the host API (Minecraft 1.21.1 / NeoForge), holding what funny_graveyards calls.
package net.minecraft.client.gui;

import com.mojang.blaze3d.vertex.PoseStack;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import org.joml.Vector3f;

// Draws nothing: records every draw in screen coordinates (after the pose), dropping draws
// that lie wholly outside the active scissor box, as the GPU would.
public class GuiGraphics {
    private final Minecraft minecraft;
    private final PoseStack pose = new PoseStack();
    private final Deque<int[]> scissors = new ArrayDeque<>();
    private int tint = 0xFFFFFFFF;
    public final List<Drawn> drawn = new ArrayList<>();

    public sealed interface Drawn permits Text, Blit, Sprite, Fill, Item, Tooltip {
    }

    public record Text(String text, float x, float y, int color, boolean shadow) implements Drawn {
    }

    // tint is the ARGB shader colour set by setColor when the blit was made.
    public record Blit(ResourceLocation texture, float x, float y, float width, float height, float u, float v,
            int uWidth, int vHeight, int textureWidth, int textureHeight, int tint) implements Drawn {
    }

    // A sprite or texture of the game's own assets (vanilla button, menu background): recorded only,
    // since the stand-in ships no vanilla assets.
    public record Sprite(String sprite, float x, float y, float width, float height) implements Drawn {
    }

    public record Fill(float x1, float y1, float x2, float y2, int color) implements Drawn {
    }

    public record Item(ItemStack stack, float x, float y) implements Drawn {
    }

    public record Tooltip(List<String> lines, float x, float y) implements Drawn {
    }

    public GuiGraphics(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public PoseStack pose() {
        return pose;
    }

    public int guiWidth() {
        return minecraft.getWindow().getGuiScaledWidth();
    }

    public int guiHeight() {
        return minecraft.getWindow().getGuiScaledHeight();
    }

    public List<String> strings() {
        List<String> out = new ArrayList<>();
        for (Drawn d : drawn) {
            if (d instanceof Text text) {
                out.add(text.text());
            }
        }
        return out;
    }

    public void setColor(float red, float green, float blue, float alpha) {
        // This only stores the colour, clamped per channel to 0..1, for later Blit records; the
        // game instead flushes pending draws and sets the render system's shader colour.
        tint = channel(alpha) << 24 | channel(red) << 16 | channel(green) << 8 | channel(blue);
    }

    private static int channel(float value) {
        return Math.round(Math.max(0.0F, Math.min(1.0F, value)) * 255.0F);
    }

    private float[] rect(float x1, float y1, float x2, float y2) {
        Vector3f a = pose.last().pose().transformPosition(x1, y1, 0.0F, new Vector3f());
        Vector3f b = pose.last().pose().transformPosition(x2, y2, 0.0F, new Vector3f());
        return new float[] {Math.min(a.x, b.x), Math.min(a.y, b.y), Math.max(a.x, b.x), Math.max(a.y, b.y)};
    }

    private boolean visible(float[] r) {
        int[] s = scissors.peek();
        return s == null || (r[2] > s[0] && r[0] < s[2] && r[3] > s[1] && r[1] < s[3]);
    }

    private void add(float[] r, Drawn d) {
        if (visible(r)) {
            drawn.add(d);
        }
    }

    public void enableScissor(int minX, int minY, int maxX, int maxY) {
        int[] box = {minX, minY, maxX, maxY};
        int[] outer = scissors.peek();
        if (outer != null) {
            box = new int[] {Math.max(minX, outer[0]), Math.max(minY, outer[1]),
                    Math.max(Math.max(minX, outer[0]), Math.min(maxX, outer[2])),
                    Math.max(Math.max(minY, outer[1]), Math.min(maxY, outer[3]))};
        }
        scissors.push(box);
    }

    public void disableScissor() {
        if (scissors.isEmpty()) {
            throw new IllegalStateException("Scissor stack underflow");
        }
        scissors.pop();
    }

    public void fill(int x1, int y1, int x2, int y2, int color) {
        float[] r = rect(Math.min(x1, x2), Math.min(y1, y2), Math.max(x1, x2), Math.max(y1, y2));
        add(r, new Fill(r[0], r[1], r[2], r[3], color));
    }

    public void renderOutline(int x, int y, int width, int height, int color) {
        fill(x, y, x + width, y + 1, color);
        fill(x, y + height - 1, x + width, y + height, color);
        fill(x, y + 1, x + 1, y + height - 1, color);
        fill(x + width - 1, y + 1, x + width, y + height - 1, color);
    }

    public void blit(ResourceLocation texture, int x, int y, int width, int height, float u, float v,
            int uWidth, int vHeight, int textureWidth, int textureHeight) {
        // Binding the texture loads it, so a missing resource fails here as in the game.
        minecraft.getTextureManager().getTexture(texture);
        float[] r = rect(x, y, x + width, y + height);
        add(r, new Blit(texture, r[0], r[1], r[2] - r[0], r[3] - r[1], u, v, uWidth, vHeight,
                textureWidth, textureHeight, tint));
    }

    public void blit(ResourceLocation texture, int x, int y, float u, float v, int width, int height,
            int textureWidth, int textureHeight) {
        blit(texture, x, y, width, height, u, v, width, height, textureWidth, textureHeight);
    }

    public void blitSprite(ResourceLocation sprite, int x, int y, int width, int height) {
        float[] r = rect(x, y, x + width, y + height);
        add(r, new Sprite(sprite.toString(), r[0], r[1], r[2] - r[0], r[3] - r[1]));
    }

    public int drawString(Font font, String text, int x, int y, int color, boolean shadow) {
        if (text == null) {
            return 0;
        }
        float[] r = rect(x, y, x + font.width(text), y + font.lineHeight);
        add(r, new Text(text, r[0], r[1], color, shadow));
        return x + font.width(text) + (shadow ? 1 : 0);
    }

    public int drawString(Font font, Component text, int x, int y, int color, boolean shadow) {
        return drawString(font, text.getString(), x, y, color, shadow);
    }

    public int drawString(Font font, Component text, int x, int y, int color) {
        return drawString(font, text, x, y, color, true);
    }

    public void drawCenteredString(Font font, Component text, int x, int y, int color) {
        String s = text.getString();
        drawString(font, s, x - font.width(s) / 2, y, color, true);
    }

    public void renderItem(ItemStack stack, int x, int y) {
        if (!stack.isEmpty()) {
            float[] r = rect(x, y, x + 16, y + 16);
            add(r, new Item(stack.copy(), r[0], r[1]));
        }
    }

    // The count in the slot corner, white with shadow, when it is not 1.
    public void renderItemDecorations(Font font, ItemStack stack, int x, int y) {
        // Unlike the game, which also draws the durability bar and the cooldown overlay here, this
        // stub records only the count text.
        if (!stack.isEmpty() && stack.getCount() != 1) {
            String count = String.valueOf(stack.getCount());
            drawString(font, count, x + 19 - 2 - font.width(count), y + 6 + 3, 0xFFFFFFFF, true);
        }
    }

    public void renderTooltip(Font font, List<String> lines, int x, int y) {
        // Tooltips skip the scissor check here and are recorded at the transformed mouse point,
        // without the offset and screen clamping the game applies when it positions them.
        if (!lines.isEmpty()) {
            Vector3f at = pose.last().pose().transformPosition(x, y, 0.0F, new Vector3f());
            drawn.add(new Tooltip(List.copyOf(lines), at.x, at.y));
        }
    }

    public void renderTooltip(Font font, Component text, int x, int y) {
        renderTooltip(font, font.split(text.getString(), Integer.MAX_VALUE), x, y);
    }
}
