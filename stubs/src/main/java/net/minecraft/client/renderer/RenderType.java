// Stand-in for the host API (Minecraft 1.21.1 / NeoForge), holding what funny_graveyards calls.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;
import java.util.List;
import java.util.Map;
import java.util.OptionalDouble;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.resources.ResourceLocation;
import org.jetbrains.annotations.Nullable;

// One instance per (name, texture), as the game memoises its texture-bound types. A batch of a
// type is drawn between its setupRenderState and clearRenderState (see RecordingBuffers).
public class RenderType extends RenderStateShard {
    private static final Map<String, RenderType> TYPES = new ConcurrentHashMap<>();
    private static final RenderType LINES = create("lines", DefaultVertexFormat.POSITION_COLOR_NORMAL, VertexFormat.Mode.LINES, 1536,
            false, false, CompositeState.builder().setShaderState(RENDERTYPE_LINES_SHADER)
                    .setLineState(new LineStateShard(OptionalDouble.empty())).setTransparencyState(TRANSLUCENT_TRANSPARENCY)
                    .setOutputState(ITEM_ENTITY_TARGET).createCompositeState(false));
    @Nullable
    private final ResourceLocation texture;

    public RenderType(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize, boolean affectsCrumbling,
            boolean sortOnUpload, Runnable setupState, Runnable clearState) {
        this(name, null, setupState, clearState);
    }

    private RenderType(String name, @Nullable ResourceLocation texture, Runnable setupState, Runnable clearState) {
        super(name, setupState, clearState);
        this.texture = texture;
    }

    public static RenderType create(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize, boolean affectsCrumbling,
            boolean sortOnUpload, CompositeState state) {
        return new RenderType(name, null, () -> state.states.forEach(RenderStateShard::setupRenderState),
                () -> state.states.forEach(RenderStateShard::clearRenderState));
    }

    private static RenderType textured(String name, ResourceLocation texture, DepthTestStateShard depthTest) {
        return TYPES.computeIfAbsent(name + ":" + texture,
                key -> new RenderType(name, texture, depthTest::setupRenderState, depthTest::clearRenderState));
    }

    public static RenderType entityCutout(ResourceLocation texture) {
        return textured("entity_cutout", texture, LEQUAL_DEPTH_TEST);
    }

    public static RenderType text(ResourceLocation texture) {
        return textured("text", texture, LEQUAL_DEPTH_TEST);
    }

    public static RenderType textSeeThrough(ResourceLocation texture) {
        return textured("text_see_through", texture, NO_DEPTH_TEST);
    }

    public static RenderType textPolygonOffset(ResourceLocation texture) {
        return textured("text_polygon_offset", texture, LEQUAL_DEPTH_TEST);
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

    public static final class CompositeState {
        private final List<RenderStateShard> states;

        private CompositeState(List<RenderStateShard> states) {
            this.states = states;
        }

        public static CompositeStateBuilder builder() {
            return new CompositeStateBuilder();
        }

        // Shards left unset take the game's defaults; of those, only depth testing (on) acts here.
        public static class CompositeStateBuilder {
            private RenderStateShard shader = RenderStateShard.NO_STATE;
            private RenderStateShard transparency = RenderStateShard.NO_STATE;
            private RenderStateShard depthTest = LEQUAL_DEPTH_TEST;
            private RenderStateShard output = RenderStateShard.NO_STATE;
            private RenderStateShard line = RenderStateShard.NO_STATE;

            CompositeStateBuilder() {
            }

            public CompositeStateBuilder setShaderState(ShaderStateShard state) {
                shader = state;
                return this;
            }

            public CompositeStateBuilder setTransparencyState(TransparencyStateShard state) {
                transparency = state;
                return this;
            }

            public CompositeStateBuilder setDepthTestState(DepthTestStateShard state) {
                depthTest = state;
                return this;
            }

            public CompositeStateBuilder setOutputState(OutputStateShard state) {
                output = state;
                return this;
            }

            public CompositeStateBuilder setLineState(LineStateShard state) {
                line = state;
                return this;
            }

            public CompositeState createCompositeState(boolean outline) {
                return new CompositeState(List.of(shader, transparency, depthTest, output, line));
            }
        }
    }
}
