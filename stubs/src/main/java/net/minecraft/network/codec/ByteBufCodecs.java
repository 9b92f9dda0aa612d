// Stand-in for the host API (Minecraft 1.21.1 / NeoForge), holding what funny_graveyards calls.
package net.minecraft.network.codec;

import io.netty.buffer.ByteBuf;
import net.minecraft.network.Utf8String;
import net.minecraft.network.VarInt;
import net.minecraft.network.VarLong;

public interface ByteBufCodecs {
    StreamCodec<ByteBuf, Boolean> BOOL = StreamCodec.of(ByteBuf::writeBoolean, ByteBuf::readBoolean);
    StreamCodec<ByteBuf, Integer> VAR_INT = StreamCodec.of(VarInt::write, VarInt::read);
    StreamCodec<ByteBuf, Long> VAR_LONG = StreamCodec.of(VarLong::write, VarLong::read);
    StreamCodec<ByteBuf, Float> FLOAT = StreamCodec.of(ByteBuf::writeFloat, ByteBuf::readFloat);
    StreamCodec<ByteBuf, Double> DOUBLE = StreamCodec.of(ByteBuf::writeDouble, ByteBuf::readDouble);

    /**
     * Errors here are IllegalArgumentException; the game throws netty's EncoderException on write
     * and DecoderException on read.
     */
    static StreamCodec<ByteBuf, byte[]> byteArray(int maxSize) {
        return StreamCodec.of((buf, data) -> {
            if (data.length > maxSize) {
                throw new IllegalArgumentException("ByteArray with size " + data.length + " is bigger than allowed " + maxSize);
            }
            VarInt.write(buf, data.length);
            buf.writeBytes(data);
        }, buf -> {
            int n = VarInt.read(buf);
            if (n > maxSize || n < 0) {
                throw new IllegalArgumentException("ByteArray with size " + n + " is bigger than allowed " + maxSize);
            }
            if (n > buf.readableBytes()) {
                throw new IllegalArgumentException("ByteArray with size " + n + " exceeds the " + buf.readableBytes() + " readable bytes");
            }
            byte[] data = new byte[n];
            buf.readBytes(data);
            return data;
        });
    }

    static StreamCodec<ByteBuf, String> stringUtf8(int maxLength) {
        return StreamCodec.of((buf, s) -> Utf8String.write(buf, s, maxLength), buf -> Utf8String.read(buf, maxLength));
    }
}
