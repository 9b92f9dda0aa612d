// Stand-in for the host API (Minecraft 1.21.1 / NeoForge), holding what funny_graveyards calls.
package net.minecraft.world.entity;

import net.minecraft.util.StringRepresentable;

public enum HumanoidArm implements StringRepresentable {
    LEFT("left"),
    RIGHT("right");

    private final String name;

    HumanoidArm(String name) {
        this.name = name;
    }

    public HumanoidArm getOpposite() {
        return this == LEFT ? RIGHT : LEFT;
    }

    @Override
    public String getSerializedName() {
        return name;
    }
}
