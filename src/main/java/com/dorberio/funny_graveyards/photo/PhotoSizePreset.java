package com.dorberio.funny_graveyards.photo;

import java.util.Optional;

/**
 * Sizes a memorial photo can hang at, in whole blocks. The order is the order the size screen
 * cycles through.
 */
public enum PhotoSizePreset {
    ONE_BY_ONE("1x1", 1, 1),
    TWO_BY_ONE("2x1", 2, 1),
    ONE_BY_TWO("1x2", 1, 2),
    TWO_BY_TWO("2x2", 2, 2),
    THREE_BY_TWO("3x2", 3, 2);

    private final String serializedName;
    private final int widthBlocks;
    private final int heightBlocks;

    PhotoSizePreset(String serializedName, int widthBlocks, int heightBlocks) {
        this.serializedName = serializedName;
        this.widthBlocks = widthBlocks;
        this.heightBlocks = heightBlocks;
    }

    public String serializedName() {
        return serializedName;
    }

    public String translationKey() {
        return "gui.funny_graveyards.photo_size." + serializedName;
    }

    public int widthBlocks() {
        return widthBlocks;
    }

    public int heightBlocks() {
        return heightBlocks;
    }

    public PhotoSizePreset next() {
        return values()[(ordinal() + 1) % values().length];
    }

    public PhotoSizePreset previous() {
        return values()[(ordinal() + values().length - 1) % values().length];
    }

    public static Optional<PhotoSizePreset> fromName(String name) {
        for (PhotoSizePreset preset : values()) {
            if (preset.serializedName.equals(name)) {
                return Optional.of(preset);
            }
        }
        return Optional.empty();
    }

    /**
     * The preset whose width to height ratio is nearest to the picture's. A picture without a size
     * gets 1x1; on a tie the earlier preset wins.
     */
    public static PhotoSizePreset closestToAspect(int width, int height) {
        if (width <= 0 || height <= 0) {
            return ONE_BY_ONE;
        }
        double aspect = (double) width / height;
        PhotoSizePreset best = ONE_BY_ONE;
        for (PhotoSizePreset preset : values()) {
            if (Math.abs(preset.aspect() - aspect) < Math.abs(best.aspect() - aspect)) {
                best = preset;
            }
        }
        return best;
    }

    private double aspect() {
        return (double) widthBlocks / heightBlocks;
    }
}
