// Stand-in for the host API (Minecraft 1.21.1 / NeoForge), holding what funny_graveyards calls.
package net.minecraft.network;

import io.netty.buffer.ByteBuf;

public final class VarLong {
    private VarLong() {
    }

    public static ByteBuf write(ByteBuf buf, long value) {
        while ((value & ~0x7FL) != 0L) {
            buf.writeByte((int) (value & 0x7FL) | 0x80);
            value >>>= 7;
        }
        buf.writeByte((int) value);
        return buf;
    }

    /**
     * Fails before reading an eleventh byte; the game reads it, then throws RuntimeException.
     */
    public static long read(ByteBuf buf) {
        long value = 0L;
        for (int shift = 0; ; shift += 7) {
            if (shift >= 70) {
                throw new IllegalArgumentException("VarLong too big");
            }
            byte b = buf.readByte();
            value |= (long) (b & 0x7F) << shift;
            if ((b & 0x80) == 0) {
                return value;
            }
        }
    }
}
