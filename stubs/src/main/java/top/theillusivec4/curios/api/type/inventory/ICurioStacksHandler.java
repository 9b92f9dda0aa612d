// Stand-in for the host API (Minecraft 1.21.1 / NeoForge), holding what funny_graveyards calls.
package top.theillusivec4.curios.api.type.inventory;

import net.minecraft.core.NonNullList;
import top.theillusivec4.curios.api.type.capability.ICurio;

public interface ICurioStacksHandler {
    IDynamicStackHandler getStacks();

    NonNullList<Boolean> getRenders();

    ICurio.DropRule getDropRule();

    String getIdentifier();

    int getSlots();
}
