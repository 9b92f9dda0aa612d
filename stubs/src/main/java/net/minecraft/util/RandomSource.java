// Stand-in for the host API (Minecraft 1.21.1 / NeoForge), holding what funny_graveyards calls.
package net.minecraft.util;

import java.util.Random;

public interface RandomSource {
    static RandomSource create() {
        return new Impl(new Random().nextLong());
    }

    static RandomSource create(long seed) {
        return new Impl(seed);
    }

    int nextInt();

    int nextInt(int bound);

    long nextLong();

    float nextFloat();

    double nextDouble();

    final class Impl extends Random implements RandomSource {
        Impl(long seed) {
            super(seed);
        }
    }
}
