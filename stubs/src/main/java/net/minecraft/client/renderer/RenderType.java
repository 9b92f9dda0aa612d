// Stand-in for the host API (Minecraft 1.21.1 / NeoForge), holding what funny_graveyards calls.
package net.minecraft.client.renderer;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.resources.ResourceLocation;
import org.jetbrains.annotations.Nullable;

// One instance per (name, texture), as the game memoises its texture-bound types.
public class RenderType {
    private static final Map<String, RenderType> TYPES = new ConcurrentHashMap<>();
    private static final RenderType LINES = new RenderType("lines", null);
    private final String name;
    @Nullable
    private final ResourceLocation texture;

    private RenderType(String name, @Nullable ResourceLocation texture) {
        this.name = name;
        this.texture = texture;
    }

    private static RenderType textured(String name, ResourceLocation texture) {
        return TYPES.computeIfAbsent(name + ":" + texture, key -> new RenderType(name, texture));
    }

    public static RenderType entityCutout(ResourceLocation texture) {
        return textured("entity_cutout", texture);
    }

    public static RenderType text(ResourceLocation texture) {
        return textured("text", texture);
    }

    public static RenderType textSeeThrough(ResourceLocation texture) {
        return textured("text_see_through", texture);
    }

    public static RenderType textPolygonOffset(ResourceLocation texture) {
        return textured("text_polygon_offset", texture);
    }

    public static RenderType lines() {
        return LINES;
    }

    public String name() {
        return name;
    }

    // Host extra: the texture this type samples, null for untextured types such as lines().
    @Nullable
    public ResourceLocation textureLocation() {
        return texture;
    }

    @Override
    public String toString() {
        return texture == null ? "RenderType[" + name + "]" : "RenderType[" + name + ":" + texture + "]";
    }
}
