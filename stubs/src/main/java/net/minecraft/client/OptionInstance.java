// Stand-in for the host API (Minecraft 1.21.1 / NeoForge), holding what funny_graveyards calls.
package net.minecraft.client;

import java.util.function.Predicate;

public final class OptionInstance<T> {
    private final String caption;
    private final T initialValue;
    private final Predicate<T> valid;
    private T value;

    public OptionInstance(String caption, T initialValue, Predicate<T> valid) {
        this.caption = caption;
        this.initialValue = initialValue;
        this.valid = valid;
        this.value = initialValue;
    }

    public T get() {
        return value;
    }

    // As the game: an illegal value is logged and the option falls back to its initial value.
    public void set(T newValue) {
        if (newValue == null || !valid.test(newValue)) {
            System.err.println("Illegal option value " + newValue + " for " + caption);
            value = initialValue;
        } else {
            value = newValue;
        }
    }
}
