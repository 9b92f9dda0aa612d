// Stand-in for the host API (Minecraft 1.21.1 / NeoForge), holding what funny_graveyards calls.
package net.neoforged.fml;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.neoforged.neoforgespi.language.IModInfo;

public class ModList {
    private static volatile ModList instance = new ModList(List.of(), List.of());

    private final List<IModInfo> mods;
    private final List<ModContainer> containers;

    private ModList(List<IModInfo> mods, List<ModContainer> containers) {
        this.mods = List.copyOf(mods);
        this.containers = List.copyOf(containers);
    }

    public static ModList get() {
        return instance;
    }

    // Host extra: set by the loader once it has found the mods (containers: the ones it constructed).
    public static ModList setup(List<IModInfo> mods, List<ModContainer> containers) {
        instance = new ModList(mods, containers);
        return instance;
    }

    public boolean isLoaded(String modId) {
        return mods.stream().anyMatch(m -> m.getModId().equals(modId));
    }

    public List<IModInfo> getMods() {
        return new ArrayList<>(mods);
    }

    public Optional<? extends ModContainer> getModContainerById(String modId) {
        return containers.stream().filter(c -> c.getModId().equals(modId)).findFirst();
    }

    public int size() {
        return mods.size();
    }
}
