// Stand-in host launcher: part of the plain stand-in for Minecraft 1.21.1 / NeoForge.
package standin.client.gl;

import com.mojang.blaze3d.vertex.VertexConsumer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;
import org.lwjgl.opengl.GL11C;

// A MultiBufferSource that keeps, per RenderType, every vertex written (in world or pose space,
// after the pose transform) instead of sending it to the GPU.
public class RecordingBuffers implements MultiBufferSource {
    private final Map<RenderType, List<Vertex>> vertices = new LinkedHashMap<>();
    private final List<RenderType> ended = new ArrayList<>();
    private final Map<RenderType, Integer> drawnUpTo = new HashMap<>();
    private final Map<RenderType, Boolean> depthTestWhenDrawn = new HashMap<>();

    @Override
    public VertexConsumer getBuffer(RenderType type) {
        return new Recorder(vertices.computeIfAbsent(type, key -> new ArrayList<>()));
    }

    public Set<RenderType> types() {
        return vertices.keySet();
    }

    public List<Vertex> vertices(RenderType type) {
        return vertices.getOrDefault(type, List.of());
    }

    // Texture locations of the types that received vertices, in first-use order.
    public List<ResourceLocation> textures() {
        List<ResourceLocation> result = new ArrayList<>();
        for (RenderType type : vertices.keySet()) {
            ResourceLocation texture = type.textureLocation();
            if (texture != null && !vertices.get(type).isEmpty() && !result.contains(texture)) {
                result.add(texture);
            }
        }
        return result;
    }

    public List<RenderType> endedBatches() {
        return ended;
    }

    // Ending a batch draws the vertices written since its last end as the game does: the type sets up
    // its state, the GL state of that moment is noted, and the type clears its state.
    protected void markEnded(RenderType type) {
        ended.add(type);
        int written = vertices(type).size();
        if (written > drawnUpTo.getOrDefault(type, 0)) {
            drawnUpTo.put(type, written);
            boolean gl = GlContext.isRenderThread();
            if (gl) {
                type.setupRenderState();
            }
            depthTestWhenDrawn.put(type, gl && GL11C.glIsEnabled(GL11C.GL_DEPTH_TEST));
            if (gl) {
                type.clearRenderState();
            }
        }
    }

    // Whether GL depth testing was on when the type's vertices were last drawn; null if never drawn.
    public Boolean depthTestWhenDrawn(RenderType type) {
        return depthTestWhenDrawn.get(type);
    }

    public void reset() {
        vertices.clear();
        ended.clear();
        drawnUpTo.clear();
        depthTestWhenDrawn.clear();
    }

    public static final class Vertex {
        public float x, y, z;
        public int color = 0xFFFFFFFF;
        public float u, v;
        public int overlay;
        public int light;
        public float normalX, normalY, normalZ;

        @Override
        public String toString() {
            return String.format("Vertex[%.4f %.4f %.4f argb=%08X uv=%.4f,%.4f overlay=%d light=%d n=%.3f,%.3f,%.3f]",
                    x, y, z, color, u, v, overlay, light, normalX, normalY, normalZ);
        }
    }

    private static final class Recorder implements VertexConsumer {
        private final List<Vertex> target;
        private Vertex current;

        Recorder(List<Vertex> target) {
            this.target = target;
        }

        private Vertex current() {
            if (current == null) {
                throw new IllegalStateException("Not building!");
            }
            return current;
        }

        @Override
        public VertexConsumer addVertex(float x, float y, float z) {
            current = new Vertex();
            current.x = x;
            current.y = y;
            current.z = z;
            target.add(current);
            return this;
        }

        @Override
        public VertexConsumer setColor(int red, int green, int blue, int alpha) {
            current().color = (alpha & 0xFF) << 24 | (red & 0xFF) << 16 | (green & 0xFF) << 8 | blue & 0xFF;
            return this;
        }

        @Override
        public VertexConsumer setUv(float u, float v) {
            current().u = u;
            current().v = v;
            return this;
        }

        @Override
        public VertexConsumer setUv1(int u, int v) {
            current().overlay = u & 0xFFFF | (v & 0xFFFF) << 16;
            return this;
        }

        @Override
        public VertexConsumer setUv2(int u, int v) {
            current().light = u & 0xFFFF | (v & 0xFFFF) << 16;
            return this;
        }

        @Override
        public VertexConsumer setNormal(float x, float y, float z) {
            current().normalX = x;
            current().normalY = y;
            current().normalZ = z;
            return this;
        }
    }
}
