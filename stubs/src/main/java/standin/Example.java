// Stand-in host launcher: part of the plain stand-in for Minecraft 1.21.1 / NeoForge.
package standin;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;

import com.mojang.blaze3d.platform.NativeImage;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.storage.LevelResource;
import net.neoforged.fml.ModList;
import net.neoforged.neoforgespi.language.IModInfo;
import standin.client.ClientHost;
import standin.net.PayloadLog;
import standin.net.Payloads;

// The README's example: the host plays one player who dies holding several stacks and some
// experience, then respawns, and prints what the game sees. It drives the game only through the
// host and reads blocks, block entities, items, messages, payloads and saved files; it never calls
// the mod's classes. Run it with the mod on the class path, under Xvfb (the client needs GL).
public final class Example {
    private Example() {
    }

    public static void main(String[] args) throws Exception {
        Path gameDir = Path.of(args.length > 0 ? args[0] : "run").toAbsolutePath();
        // A new world each run; the config files stay, so a changed setting shows in the next run.
        deleteTree(gameDir.resolve("saves"));
        deleteTree(gameDir.resolve("funny_graveyards_photos"));
        try (Host host = Host.start(gameDir, true)) {
            String mod = ModList.get().getMods().stream().map(IModInfo::getModId)
                    .filter(id -> !List.of("minecraft", "neoforge", "curios").contains(id)).findFirst().orElseThrow();
            System.out.println("== Loaded mod " + mod + " from " + gameDir);
            printRegistered("blocks", BuiltInRegistries.BLOCK, mod);
            printRegistered("items", BuiltInRegistries.ITEM, mod);
            printRegistered("block entities", BuiltInRegistries.BLOCK_ENTITY_TYPE, mod);
            printRegistered("entities", BuiltInRegistries.ENTITY_TYPE, mod);
            printRegistered("menus", BuiltInRegistries.MENU, mod);
            printRegistered("data components", BuiltInRegistries.DATA_COMPONENT_TYPE, mod);
            System.out.println("payloads: " + Payloads.ids().stream().filter(id -> id.getNamespace().equals(mod)).map(ResourceLocation::getPath).sorted().toList());

            ServerLevel level = host.server().overworld();
            for (BlockPos pos : BlockPos.betweenClosed(new BlockPos(-8, -1, -8), new BlockPos(8, -1, 8))) {
                level.setBlock(pos, Blocks.STONE.defaultBlockState(), 3);
            }
            ServerPlayer player = Game.join("Steve");
            player.getInventory().add(new ItemStack(Items.DIAMOND, 5));
            player.getInventory().add(new ItemStack(Items.DIRT, 40));
            player.getInventory().add(new ItemStack(Items.ENDER_PEARL, 12));
            player.setItemSlot(EquipmentSlot.HEAD, new ItemStack(Items.DIAMOND_HELMET));
            player.setItemSlot(EquipmentSlot.OFFHAND, new ItemStack(Items.SHIELD));
            player.giveExperiencePoints(160);
            System.out.println("\n== Steve stands at " + player.blockPosition().toShortString() + " with " + describe(player.getInventory().items)
                    + ", " + player.getInventory().armor.get(3) + " on his head, " + player.getOffhandItem() + " in his off hand and "
                    + player.totalExperience + " experience points");

            // The game's DamageSource takes a Holder of a registered DamageType; here it is built
            // straight from a DamageType made from a name.
            Game.kill(player, new DamageSource(new DamageType("fall")));
            // receivedMessages is a list on this ServerPlayer; the game's ServerPlayer keeps no
            // record of the messages it sends and only passes them to its connection.
            System.out.println("\n== Steve dies: \"" + player.receivedMessages.get(player.receivedMessages.size() - 1).getString() + "\"");
            // entities() exists only here; the game's ServerLevel lists its entities through
            // getAllEntities() instead.
            System.out.println("items left lying around: " + level.entities().stream().filter(e -> e != player && !(e instanceof ServerPlayer)).count());

            NativeImage picture = picture();
            for (int frame = 0; frame < 200 && !PayloadLog.toServer().contains(ResourceLocation.fromNamespaceAndPath(mod, "finish_photo_upload")); frame++) {
                Game.tick(1);
                ClientHost.frame(picture);
                Thread.sleep(10);
            }
            Game.tick(2);
            System.out.println("\n== The client's part");
            System.out.println("payloads to the client: " + names(PayloadLog.toClient()));
            System.out.println("payloads to the server: " + names(PayloadLog.toServer()));
            try (var files = Files.walk(gameDir.resolve("funny_graveyards_photos"))) {
                files.filter(Files::isRegularFile).forEach(file -> System.out.println("client photo: " + gameDir.relativize(file)));
            } catch (IOException e) {
                System.out.println("client photo: none (" + e.getMessage() + ")");
            }

            // The game's ServerLevel has no list of every block entity; it keeps them per chunk.
            for (BlockEntity blockEntity : level.blockEntities()) {
                ResourceLocation type = BuiltInRegistries.BLOCK_ENTITY_TYPE.getKey(blockEntity.getType());
                CompoundTag data = blockEntity.saveWithoutMetadata(level.registryAccess());
                System.out.println("\n== " + type + " at " + blockEntity.getBlockPos().toShortString() + ", " + blockEntity.getBlockState());
                System.out.println("block entity data: " + data);
                BlockEntity onClient = Minecraft.getInstance().level.getBlockEntity(blockEntity.getBlockPos());
                System.out.println("the client sees it: " + (onClient != null) + (onClient == null ? "" : ", with grave id " + onClient.saveWithoutMetadata(level.registryAccess()).getUUID("GraveId")));
            }

            ServerPlayer respawned = Game.respawn(player);
            Game.tick(2);
            System.out.println("\n== Steve respawns at " + respawned.blockPosition().toShortString() + " holding " + describe(respawned.getInventory().items));
            for (ItemStack stack : respawned.getInventory().items) {
                if (!stack.isEmpty()) {
                    System.out.println("key: " + stack.getHoverName().getString() + " " + stack.saveOptional(level.registryAccess()));
                }
            }

            level.getDataStorage().saveAll();
            Path data = host.server().getWorldPath(LevelResource.ROOT).resolve("data");
            try (var files = Files.list(data)) {
                for (Path file : files.sorted().toList()) {
                    CompoundTag saved = NbtIo.readCompressed(file);
                    System.out.println("\n== saved file " + gameDir.relativize(file) + ": " + summarize(saved));
                }
            }
            System.out.println("\n== Chat on the client");
            // The game keeps chat in the GUI's chat component, not in a field on Minecraft.
            for (Component message : Minecraft.getInstance().chatMessages) {
                System.out.println("  " + message.getString());
            }
        }
    }

    private static void deleteTree(Path dir) throws IOException {
        if (Files.exists(dir)) {
            try (var paths = Files.walk(dir)) {
                for (Path path : paths.sorted(Comparator.reverseOrder()).toList()) {
                    Files.delete(path);
                }
            }
        }
    }

    private static void printRegistered(String what, Registry<?> registry, String mod) {
        System.out.println(what + ": " + registry.keySet().stream().filter(id -> id.getNamespace().equals(mod)).map(ResourceLocation::getPath).sorted().toList());
    }

    private static String describe(List<ItemStack> stacks) {
        return stacks.stream().filter(stack -> !stack.isEmpty()).map(ItemStack::toString).toList().toString();
    }

    private static List<String> names(List<ResourceLocation> ids) {
        return ids.stream().map(ResourceLocation::getPath).toList();
    }

    // A saved-data file: each list it holds, one line an entry; grave entries with what they keep.
    private static String summarize(CompoundTag saved) {
        StringBuilder out = new StringBuilder();
        CompoundTag data = saved.getCompound("data");
        for (String key : data.getAllKeys()) {
            ListTag list = data.getList(key, Tag.TAG_COMPOUND);
            out.append("\n  ").append(key).append(": ").append(list.size()).append(" entries");
            for (int i = 0; i < list.size(); i++) {
                CompoundTag entry = list.getCompound(i);
                out.append("\n    ").append(entry.getString("OwnerName"));
                if (entry.contains("ItemEntries")) {
                    out.append(", ").append(entry.getString("Status")).append(" at ").append(BlockPos.of(entry.getLong("GravePosition")).toShortString())
                            .append(", ").append(entry.getInt("StoredExperiencePoints")).append(" experience points, items:");
                    ListTag items = entry.getList("ItemEntries", Tag.TAG_COMPOUND);
                    for (int j = 0; j < items.size(); j++) {
                        CompoundTag stack = items.getCompound(j).getCompound("Stack");
                        out.append(' ').append(stack.getInt("count")).append(' ').append(stack.getString("id"))
                                .append(" (").append(items.getCompound(j).getString("Source")).append(')');
                    }
                } else {
                    out.append(", photo ").append(entry.getUUID("PhotoId")).append(' ').append(entry.getInt("Width")).append('x').append(entry.getInt("Height"));
                }
            }
        }
        return out.toString();
    }

    // The made-up rendered frame: a sky over a green field with a dark figure in the middle.
    private static NativeImage picture() {
        NativeImage image = new NativeImage(ClientHost.WIDTH, ClientHost.HEIGHT, false);
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                boolean figure = Math.abs(x - image.getWidth() / 2) < 20 && Math.abs(y - image.getHeight() * 3 / 5) < 60;
                int abgr = figure ? 0xFF302820 : y < image.getHeight() / 2 ? 0xFFE0B070 + (y / 8) : 0xFF30A040 + (x / 16 << 16);
                image.setPixelRGBA(x, y, abgr);
            }
        }
        return image;
    }
}
