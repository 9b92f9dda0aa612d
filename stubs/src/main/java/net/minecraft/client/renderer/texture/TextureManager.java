// Stand-in for the host API (Minecraft 1.21.1 / NeoForge), holding what funny_graveyards calls.
package net.minecraft.client.renderer.texture;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import net.minecraft.resources.ResourceLocation;

public class TextureManager implements AutoCloseable {
    private final Map<ResourceLocation, AbstractTexture> byPath = new HashMap<>();

    // Registering over an existing texture closes the old one.
    public void register(ResourceLocation path, AbstractTexture texture) {
        AbstractTexture old = byPath.put(path, texture);
        if (old != null && old != texture) {
            old.close();
        }
    }

    // Registered textures are returned as they are; any other location is read from the
    // classpath, and a missing or unreadable file fails.
    public AbstractTexture getTexture(ResourceLocation path) {
        AbstractTexture texture = byPath.get(path);
        if (texture == null) {
            SimpleTexture simple = new SimpleTexture(path);
            try {
                simple.load();
            } catch (IOException exception) {
                throw new UncheckedIOException("Failed to load texture " + path, exception);
            }
            byPath.put(path, simple);
            texture = simple;
        }
        return texture;
    }

    public AbstractTexture getTexture(ResourceLocation path, AbstractTexture defaultTexture) {
        return byPath.getOrDefault(path, defaultTexture);
    }

    public void release(ResourceLocation path) {
        AbstractTexture texture = byPath.remove(path);
        if (texture != null) {
            texture.close();
            texture.releaseId();
        }
    }

    @Override
    public void close() {
        for (ResourceLocation path : new ArrayList<>(byPath.keySet())) {
            release(path);
        }
    }
}
