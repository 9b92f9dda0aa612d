// Stand-in for the host API (Minecraft 1.21.1 / NeoForge), holding what funny_graveyards calls.
package net.neoforged.neoforge.common;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;

import com.electronwill.nightconfig.core.CommentedConfig;
import com.electronwill.nightconfig.core.UnmodifiableCommentedConfig;

import net.neoforged.fml.config.IConfigSpec;

public class ModConfigSpec implements IConfigSpec {
    private final List<ConfigValue<?>> values;
    private volatile boolean loaded;

    private ModConfigSpec(List<ConfigValue<?>> values) {
        this.values = List.copyOf(values);
        for (ConfigValue<?> value : this.values) {
            value.spec = this;
        }
    }

    @Override
    public boolean isEmpty() {
        return values.isEmpty();
    }

    public boolean isLoaded() {
        return loaded;
    }

    @Override
    public boolean isCorrect(UnmodifiableCommentedConfig config) {
        for (ConfigValue<?> value : values) {
            if (!value.validator.test(config.get(value.path))) {
                return false;
            }
        }
        return unknownKeys(config).isEmpty();
    }

    @Override
    public int correct(CommentedConfig config) {
        int changed = 0;
        for (ConfigValue<?> value : values) {
            if (!value.validator.test(config.get(value.path))) {
                config.set(value.path, value.correct(config.get(value.path)));
                changed++;
            }
            if (value.comment != null) {
                config.setComment(value.path, value.comment);
            }
        }
        for (String key : unknownKeys(config)) {
            config.remove(List.of(key));
            changed++;
        }
        return changed;
    }

    @Override
    public void acceptConfig(CommentedConfig config) {
        for (ConfigValue<?> value : values) {
            value.accept(config.get(value.path));
        }
        loaded = true;
    }

    /**
     * This stub compares only top-level keys, so an unknown key inside a known section
     * (general.extra next to a defined general.limit) is neither reported by isCorrect nor removed
     * by correct. NeoForge's spec walks nested sections and removes such keys too.
     */
    private Set<String> unknownKeys(UnmodifiableCommentedConfig config) {
        Set<String> known = new HashSet<>();
        for (ConfigValue<?> value : values) {
            known.add(value.path.getFirst());
        }
        Set<String> unknown = new HashSet<>(config.valueMap().keySet());
        unknown.removeAll(known);
        return unknown;
    }

    public static class Builder {
        private final List<ConfigValue<?>> values = new ArrayList<>();
        private final Set<String> paths = new HashSet<>();
        private String comment;

        public Builder comment(String comment) {
            this.comment = comment;
            return this;
        }

        public Builder comment(String... lines) {
            this.comment = String.join("\n", lines);
            return this;
        }

        public BooleanValue define(String path, boolean defaultValue) {
            return add(new BooleanValue(split(path), defaultValue, takeComment(null)));
        }

        public <T> ConfigValue<T> define(String path, T defaultValue) {
            Class<?> type = defaultValue.getClass();
            return add(new ConfigValue<>(split(path), defaultValue, takeComment(null), type::isInstance, o -> (T) o));
        }

        public IntValue defineInRange(String path, int defaultValue, int min, int max) {
            checkRange(path, defaultValue, min, max);
            return add(new IntValue(split(path), defaultValue, min, max, takeComment("Range: " + min + " ~ " + max)));
        }

        public DoubleValue defineInRange(String path, double defaultValue, double min, double max) {
            checkRange(path, defaultValue, min, max);
            return add(new DoubleValue(split(path), defaultValue, min, max, takeComment("Range: " + min + " ~ " + max)));
        }

        public ModConfigSpec build() {
            return new ModConfigSpec(values);
        }

        private <V extends ConfigValue<?>> V add(V value) {
            if (!paths.add(String.join(".", value.path))) {
                throw new IllegalArgumentException("Config key " + String.join(".", value.path) + " is defined twice");
            }
            values.add(value);
            return value;
        }

        private String takeComment(String extra) {
            String text = comment;
            comment = null;
            if (extra == null) {
                return text;
            }
            return text == null ? extra : text + "\n" + extra;
        }

        private static void checkRange(String path, double def, double min, double max) {
            if (min > max || def < min || def > max) {
                throw new IllegalArgumentException("Range for " + path + " is invalid: " + def + " in " + min + " ~ " + max);
            }
        }

        private static List<String> split(String path) {
            return Arrays.asList(path.split("\\."));
        }
    }

    public static class ConfigValue<T> {
        final List<String> path;
        final T defaultValue;
        final String comment;
        final Predicate<Object> validator;
        private final Function<Object, T> converter;
        private ModConfigSpec spec;
        private volatile T value;

        ConfigValue(List<String> path, T defaultValue, String comment, Predicate<Object> validator, Function<Object, T> converter) {
            this.path = path;
            this.defaultValue = defaultValue;
            this.comment = comment;
            this.validator = validator;
            this.converter = converter;
        }

        void accept(Object raw) {
            value = validator.test(raw) ? converter.apply(raw) : defaultValue;
        }

        // What correct() writes for an invalid value: the default; a range clamps a number of its type.
        Object correct(Object raw) {
            return defaultValue;
        }

        public List<String> getPath() {
            return path;
        }

        public T getDefault() {
            return defaultValue;
        }

        public T get() {
            if (spec == null || !spec.isLoaded()) {
                throw new IllegalStateException("Cannot get config value before config is loaded.");
            }
            return value;
        }
    }

    public static class BooleanValue extends ConfigValue<Boolean> {
        BooleanValue(List<String> path, boolean defaultValue, String comment) {
            super(path, defaultValue, comment, o -> o instanceof Boolean, o -> (Boolean) o);
        }
    }

    public static class IntValue extends ConfigValue<Integer> {
        private final int min;
        private final int max;

        IntValue(List<String> path, int defaultValue, int min, int max, String comment) {
            super(path, defaultValue, comment,
                    o -> (o instanceof Integer || o instanceof Long) && ((Number) o).longValue() >= min && ((Number) o).longValue() <= max,
                    o -> ((Number) o).intValue());
            this.min = min;
            this.max = max;
        }

        @Override
        Object correct(Object raw) {
            return raw instanceof Integer n ? Math.max(min, Math.min(max, n)) : defaultValue;
        }
    }

    public static class DoubleValue extends ConfigValue<Double> {
        private final double min;
        private final double max;

        DoubleValue(List<String> path, double defaultValue, double min, double max, String comment) {
            super(path, defaultValue, comment,
                    o -> o instanceof Number n && n.doubleValue() >= min && n.doubleValue() <= max,
                    o -> ((Number) o).doubleValue());
            this.min = min;
            this.max = max;
        }

        @Override
        Object correct(Object raw) {
            return raw instanceof Double d ? Math.max(min, Math.min(max, d)) : defaultValue;
        }
    }
}
