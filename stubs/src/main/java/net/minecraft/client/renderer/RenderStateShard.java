// Stand-in for the host API (Minecraft 1.21.1 / NeoForge), holding what funny_graveyards calls.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.systems.RenderSystem;
import java.util.OptionalDouble;

// One piece of GL state that a render type sets up before its batch is drawn and clears after.
// Shaders, line widths and output targets have no GL side in the stand-in; blending and depth
// testing are set for real.
public abstract class RenderStateShard {
    protected static final ShaderStateShard RENDERTYPE_LINES_SHADER = new ShaderStateShard("rendertype_lines");
    protected static final TransparencyStateShard TRANSLUCENT_TRANSPARENCY = new TransparencyStateShard("translucent_transparency",
            () -> {
                RenderSystem.enableBlend();
                RenderSystem.defaultBlendFunc();
            }, RenderSystem::disableBlend);
    protected static final DepthTestStateShard NO_DEPTH_TEST = new DepthTestStateShard("always", false);
    protected static final DepthTestStateShard LEQUAL_DEPTH_TEST = new DepthTestStateShard("<=", true);
    protected static final OutputStateShard ITEM_ENTITY_TARGET = new OutputStateShard("item_entity_target");
    // Host: what an unset shard of a composite state does here, nothing.
    static final RenderStateShard NO_STATE = new OutputStateShard("none");

    protected final String name;
    private final Runnable setupState;
    private final Runnable clearState;

    public RenderStateShard(String name, Runnable setupState, Runnable clearState) {
        this.name = name;
        this.setupState = setupState;
        this.clearState = clearState;
    }

    public void setupRenderState() {
        setupState.run();
    }

    public void clearRenderState() {
        clearState.run();
    }

    @Override
    public String toString() {
        return name;
    }

    protected static class ShaderStateShard extends RenderStateShard {
        ShaderStateShard(String shader) {
            super("shader[" + shader + "]", () -> { }, () -> { });
        }
    }

    protected static class TransparencyStateShard extends RenderStateShard {
        TransparencyStateShard(String name, Runnable setupState, Runnable clearState) {
            super(name, setupState, clearState);
        }
    }

    // As in the game: a tested shard turns depth testing on for its batch and off after it; the
    // "always" shard leaves depth testing as it finds it.
    protected static class DepthTestStateShard extends RenderStateShard {
        DepthTestStateShard(String function, boolean tested) {
            super("depth_test[" + function + "]", () -> {
                if (tested) {
                    RenderSystem.enableDepthTest();
                }
            }, () -> {
                if (tested) {
                    RenderSystem.disableDepthTest();
                }
            });
        }
    }

    protected static class OutputStateShard extends RenderStateShard {
        OutputStateShard(String target) {
            super(target, () -> { }, () -> { });
        }
    }

    protected static class LineStateShard extends RenderStateShard {
        public LineStateShard(OptionalDouble width) {
            super("line_width[" + (width.isPresent() ? width.getAsDouble() : "window_scale") + "]", () -> { }, () -> { });
        }
    }
}
