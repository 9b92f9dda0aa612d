// Stand-in for the host API (Minecraft 1.21.1 / NeoForge), holding what funny_graveyards calls.
package net.neoforged.fml;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.config.IConfigSpec;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforgespi.language.IModInfo;

public abstract class ModContainer {
    protected final IModInfo modInfo;
    private final List<ModConfig> configs = new ArrayList<>();

    protected ModContainer(IModInfo info) {
        this.modInfo = info;
    }

    public final String getModId() {
        return modInfo.getModId();
    }

    public IModInfo getModInfo() {
        return modInfo;
    }

    public abstract IEventBus getEventBus();

    public void registerConfig(ModConfig.Type type, IConfigSpec spec) {
        registerConfig(type, spec, String.format("%s-%s.toml", getModId(), type.extension()));
    }

    public void registerConfig(ModConfig.Type type, IConfigSpec spec, String fileName) {
        if (spec.isEmpty()) {
            return;
        }
        // Only this container's own configs are searched for a clashing file name. NeoForge's
        // config tracker checks file names across all mods.
        for (ModConfig existing : configs) {
            if (existing.getFileName().equals(fileName)) {
                throw new IllegalStateException("Config file " + fileName + " is already registered by " + getModId());
            }
        }
        configs.add(new ModConfig(type, spec, this, fileName));
    }

    // Host extra: the configs this mod registered, in registration order (the host loads them).
    public List<ModConfig> getConfigs() {
        return Collections.unmodifiableList(configs);
    }
}
