// Stand-in for the host API (Minecraft 1.21.1 / NeoForge), holding what funny_graveyards calls.
package net.minecraft.world.item;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import org.jetbrains.annotations.Nullable;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ItemLike;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.ItemTooltipEvent;

public final class ItemStack {
    public static final ItemStack EMPTY = new ItemStack();
    // Count, item id, then the components that differ from the item's defaults (added ones through their
    // stream codec, removed ones by id).
    public static final StreamCodec<RegistryFriendlyByteBuf, ItemStack> OPTIONAL_STREAM_CODEC =
            StreamCodec.of(ItemStack::writeOptional, ItemStack::readOptional);

    @Nullable
    private final Item item;
    private int count;
    private final Map<DataComponentType<?>, Object> components;

    private ItemStack() {
        this.item = null;
        this.components = Collections.emptyMap();
    }

    public ItemStack(ItemLike item) {
        this(item, 1);
    }

    public ItemStack(ItemLike item, int count) {
        this.item = item.asItem();
        this.count = count;
        this.components = new LinkedHashMap<>(this.item.components());
    }

    private ItemStack(Item item, int count, Map<DataComponentType<?>, Object> components) {
        this.item = item;
        this.count = count;
        this.components = new LinkedHashMap<>(components);
    }

    public boolean isEmpty() {
        return item == null || item == Items.AIR || count <= 0;
    }

    public Item getItem() {
        return isEmpty() ? Items.AIR : item;
    }

    public boolean is(Item other) {
        return getItem() == other;
    }

    public int getCount() {
        return isEmpty() ? 0 : count;
    }

    public void setCount(int count) {
        if (this != EMPTY) {
            this.count = count;
        }
    }

    public void grow(int amount) {
        setCount(count + amount);
    }

    public void shrink(int amount) {
        grow(-amount);
    }

    // Shrinks unless the entity is a player with infinite materials.
    public void consume(int amount, @Nullable LivingEntity entity) {
        if (!(entity instanceof Player player) || !player.hasInfiniteMaterials()) {
            shrink(amount);
        }
    }

    public ItemStack split(int amount) {
        int taken = Math.min(amount, getCount());
        ItemStack part = copyWithCount(taken);
        shrink(taken);
        return part;
    }

    public ItemStack copy() {
        return isEmpty() ? EMPTY : new ItemStack(item, count, components);
    }

    public ItemStack copyWithCount(int count) {
        if (isEmpty()) {
            return EMPTY;
        }
        ItemStack copy = copy();
        copy.setCount(count);
        return copy;
    }

    public ItemStack copyAndClear() {
        ItemStack copy = copy();
        setCount(0);
        return copy;
    }

    public int getMaxStackSize() {
        // The game reads the stack's own max-stack-size component, so changing that component
        // changes the limit; this stub reads only the item's default.
        return getItem().getDefaultMaxStackSize();
    }

    public boolean isStackable() {
        // The game also treats a damaged stack of a damageable item as not stackable; this stub
        // checks only the limit.
        return getMaxStackSize() > 1;
    }

    // A used-up stack (count 0) has no components, as EMPTY.
    @SuppressWarnings("unchecked")
    @Nullable
    public <T> T get(DataComponentType<? extends T> type) {
        return isEmpty() ? null : (T) components.get(type);
    }

    public <T> T getOrDefault(DataComponentType<? extends T> type, T fallback) {
        T value = get(type);
        return value != null ? value : fallback;
    }

    public boolean has(DataComponentType<?> type) {
        return !isEmpty() && components.containsKey(type);
    }

    @SuppressWarnings("unchecked")
    @Nullable
    public <T> T set(DataComponentType<? super T> type, @Nullable T value) {
        if (this == EMPTY) {
            return null;
        }
        return (T) (value == null ? components.remove(type) : components.put(type, value));
    }

    @SuppressWarnings("unchecked")
    @Nullable
    public <T> T remove(DataComponentType<? extends T> type) {
        return this == EMPTY ? null : (T) components.remove(type);
    }

    public Map<DataComponentType<?>, Object> getComponents() {
        return Collections.unmodifiableMap(components);
    }

    public String getDescriptionId() {
        return getItem().getDescriptionId(this);
    }

    public Component getHoverName() {
        // The game first returns the stack's custom-name or item-name component when one is set;
        // this stub always asks the item.
        return getItem().getName(this);
    }

    public void appendHoverText(Item.TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
        getItem().appendHoverText(this, context, tooltip, flag);
    }

    public List<Component> getTooltipLines(Item.TooltipContext context, @Nullable Player player, TooltipFlag flag) {
        List<Component> lines = new ArrayList<>();
        lines.add(getHoverName());
        // The game also styles the name by rarity, adds lines from the stack's components and,
        // with an advanced flag, the item id; this stub adds none of these before posting the
        // event.
        appendHoverText(context, lines, flag);
        NeoForge.EVENT_BUS.post(new ItemTooltipEvent(this, player, lines, flag, context));
        return lines;
    }

    public static boolean isSameItem(ItemStack a, ItemStack b) {
        return a.is(b.getItem());
    }

    public static boolean isSameItemSameComponents(ItemStack a, ItemStack b) {
        if (!a.is(b.getItem())) {
            return false;
        }
        return a.isEmpty() && b.isEmpty() || a.components.equals(b.components);
    }

    public static boolean matches(ItemStack a, ItemStack b) {
        return a == b || a.getCount() == b.getCount() && isSameItemSameComponents(a, b);
    }

    // {id, count, components: {type id: value}}; a "!type id" key marks a default component removed.
    @SuppressWarnings({"unchecked", "rawtypes"})
    public Tag save(HolderLookup.Provider registries) {
        if (isEmpty()) {
            throw new IllegalStateException("Cannot encode empty ItemStack");
        }
        CompoundTag tag = new CompoundTag();
        tag.putString("id", BuiltInRegistries.ITEM.getKey(item).toString());
        // The game's codec accepts counts only from 1 to 99 and fails outside that range; this
        // stub writes and reads any int.
        tag.putInt("count", count);
        CompoundTag patch = new CompoundTag();
        for (Map.Entry<DataComponentType<?>, Object> entry : components.entrySet()) {
            DataComponentType type = entry.getKey();
            if (type.codec() == null || Objects.equals(item.components().get(type), entry.getValue())) {
                continue;
            }
            patch.put(typeId(type).toString(), type.codec().encode(entry.getValue()));
        }
        for (DataComponentType<?> type : item.components().keySet()) {
            if (!components.containsKey(type)) {
                patch.put("!" + typeId(type), new CompoundTag());
            }
        }
        if (!patch.isEmpty()) {
            tag.put("components", patch);
        }
        return tag;
    }

    public Tag saveOptional(HolderLookup.Provider registries) {
        return isEmpty() ? new CompoundTag() : save(registries);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public static Optional<ItemStack> parse(HolderLookup.Provider registries, Tag tag) {
        try {
            CompoundTag compound = (CompoundTag) tag;
            Item item = itemById(compound.getString("id"));
            if (item == null || item == Items.AIR) {
                return Optional.empty();
            }
            ItemStack stack = new ItemStack(item, compound.contains("count") ? compound.getInt("count") : 1);
            CompoundTag patch = compound.getCompound("components");
            for (String key : patch.getAllKeys()) {
                boolean removed = key.startsWith("!");
                DataComponentType type = BuiltInRegistries.DATA_COMPONENT_TYPE.get(ResourceLocation.parse(removed ? key.substring(1) : key));
                if (type == null || !removed && type.codec() == null) {
                    return Optional.empty();
                }
                if (removed) {
                    stack.components.remove(type);
                } else {
                    stack.components.put(type, type.codec().decode(patch.get(key)));
                }
            }
            return Optional.of(stack);
        } catch (RuntimeException exception) {
            return Optional.empty();
        }
    }

    public static ItemStack parseOptional(HolderLookup.Provider registries, CompoundTag tag) {
        return tag.isEmpty() ? EMPTY : parse(registries, tag).orElse(EMPTY);
    }

    // The game's own items register when Items initialises; make sure they have before a lookup by id.
    @Nullable
    private static Item itemById(String id) {
        Objects.requireNonNull(Items.AIR);
        return BuiltInRegistries.ITEM.get(ResourceLocation.parse(id));
    }

    private static ResourceLocation typeId(DataComponentType<?> type) {
        ResourceLocation id = BuiltInRegistries.DATA_COMPONENT_TYPE.getKey(type);
        if (id == null) {
            throw new IllegalStateException("Unregistered data component type " + type);
        }
        return id;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static void writeOptional(RegistryFriendlyByteBuf buffer, ItemStack stack) {
        if (stack.isEmpty()) {
            buffer.writeVarInt(0);
            return;
        }
        buffer.writeVarInt(stack.count);
        // The game sends the item and component types as numeric registry ids rather than as
        // strings.
        buffer.writeUtf(BuiltInRegistries.ITEM.getKey(stack.item).toString());
        Map<DataComponentType<?>, Object> defaults = stack.item.components();
        List<Map.Entry<DataComponentType<?>, Object>> added = new ArrayList<>();
        for (Map.Entry<DataComponentType<?>, Object> entry : stack.components.entrySet()) {
            if (!Objects.equals(defaults.get(entry.getKey()), entry.getValue())) {
                added.add(entry);
            }
        }
        List<DataComponentType<?>> removed = new ArrayList<>();
        for (DataComponentType<?> type : defaults.keySet()) {
            if (!stack.components.containsKey(type)) {
                removed.add(type);
            }
        }
        buffer.writeVarInt(added.size());
        buffer.writeVarInt(removed.size());
        for (Map.Entry<DataComponentType<?>, Object> entry : added) {
            buffer.writeUtf(typeId(entry.getKey()).toString());
            ((StreamCodec) entry.getKey().streamCodec()).encode(buffer, entry.getValue());
        }
        for (DataComponentType<?> type : removed) {
            buffer.writeUtf(typeId(type).toString());
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static ItemStack readOptional(RegistryFriendlyByteBuf buffer) {
        int count = buffer.readVarInt();
        if (count <= 0) {
            return EMPTY;
        }
        String id = buffer.readUtf();
        Item item = itemById(id);
        if (item == null) {
            throw new IllegalArgumentException("Unknown item " + id);
        }
        ItemStack stack = new ItemStack(item, count);
        int added = buffer.readVarInt();
        int removed = buffer.readVarInt();
        for (int i = 0; i < added; i++) {
            DataComponentType type = componentType(buffer.readUtf());
            stack.components.put(type, type.streamCodec().decode(buffer));
        }
        for (int i = 0; i < removed; i++) {
            stack.components.remove(componentType(buffer.readUtf()));
        }
        return stack;
    }

    private static DataComponentType<?> componentType(String id) {
        DataComponentType<?> type = BuiltInRegistries.DATA_COMPONENT_TYPE.get(ResourceLocation.parse(id));
        if (type == null) {
            throw new IllegalArgumentException("Unknown data component type " + id);
        }
        return type;
    }

    @Override
    public String toString() {
        return getCount() + " " + getItem();
    }
}
