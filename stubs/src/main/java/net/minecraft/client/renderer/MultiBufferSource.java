// Stand-in for the host API (Minecraft 1.21.1 / NeoForge), holding what funny_graveyards calls.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.VertexConsumer;
import standin.client.gl.RecordingBuffers;

public interface MultiBufferSource {
    VertexConsumer getBuffer(RenderType type);

    // Records what is drawn; ending a batch notes that the batch was flushed to the (absent) GPU.
    class BufferSource extends RecordingBuffers {
        public void endBatch() {
            for (RenderType type : types()) {
                endBatch(type);
            }
        }

        public void endBatch(RenderType type) {
            markEnded(type);
        }
    }
}
