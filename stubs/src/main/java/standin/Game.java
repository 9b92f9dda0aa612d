// Stand-in host launcher: part of the plain stand-in for Minecraft 1.21.1 / NeoForge.
package standin;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import com.mojang.authlib.GameProfile;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ExperienceOrb;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingDropsEvent;
import net.neoforged.neoforge.event.entity.living.LivingExperienceDropEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.level.ChunkEvent;
import standin.client.ClientHost;
import top.theillusivec4.curios.api.CuriosApi;
import top.theillusivec4.curios.api.SlotContext;
import top.theillusivec4.curios.api.type.capability.ICurio;
import top.theillusivec4.curios.api.type.inventory.ICurioStacksHandler;
import top.theillusivec4.curios.api.type.inventory.IDynamicStackHandler;

// Game actions the host plays for a player on the running Host, each the way the game does it.
public final class Game {
    private Game() {
    }

    // An offline-mode player joins in the overworld at the world spawn. The first player to join
    // while a client runs is the one the client plays.
    public static ServerPlayer join(String name) {
        Host host = Host.current();
        MinecraftServer server = host.server();
        ServerLevel level = server.overworld();
        UUID uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        ServerPlayer player = new ServerPlayer(server, level, new GameProfile(uuid, name));
        // The game spreads new players around the world spawn by the spawnRadius rule; here the
        // player stands on the spawn block itself, only moved up out of blocks.
        placeAt(player, level, level.getSharedSpawnPos(), level.getSharedSpawnAngle());
        // The game's placeNewPlayer also takes the player's connection and login cookie; this one
        // takes the player alone.
        server.getPlayerList().placeNewPlayer(player);
        Minecraft client = host.client();
        if (client != null && client.player == null) {
            linkClient(player, null);
        }
        return player;
    }

    // Death: LivingDeathEvent (a canceled one ends it), the death message, then unless keepInventory
    // LivingExperienceDropEvent and the inventory (and Curios) stacks as item entities, then
    // LivingDropsEvent; what is left is spawned and the remaining experience awarded as orbs.
    public static void kill(ServerPlayer player, DamageSource source) {
        ServerLevel level = player.serverLevel();
        player.getCombatTracker().recordDamage(source);
        player.setHealth(0.0F);
        if (player.localClient != null) {
            // The game's health packet: the client's player dies too and counts its death time.
            player.localClient.setHealth(0.0F);
        }
        if (NeoForge.EVENT_BUS.post(new LivingDeathEvent(player, source)).isCanceled()) {
            return;
        }
        // This is sent whatever the showDeathMessages rule says, while the game broadcasts the
        // death message only when that rule is on.
        player.server.getPlayerList().broadcastSystemMessage(player.getCombatTracker().getDeathMessage(), false);
        boolean keepInventory = level.getGameRules().getBoolean(GameRules.RULE_KEEPINVENTORY);
        // The game passes whether a player hit the victim within its recent-hit timer; here only a
        // player as this damage's source sets the flag, so a death from another cause shortly
        // after a player's hit counts as not recently hit.
        boolean recentlyHit = source.getEntity() instanceof Player;
        int experience = 0;
        List<ItemEntity> drops = new ArrayList<>();
        // The game first destroys stacks enchanted with Curse of Vanishing and then drops the
        // inventory; the loop below drops those stacks like any other.
        if (!keepInventory) {
            Player attacker = source.getEntity() instanceof Player p ? p : null;
            LivingExperienceDropEvent xp = NeoForge.EVENT_BUS.post(
                    new LivingExperienceDropEvent(player, attacker, player.getExperienceReward()));
            experience = xp.isCanceled() ? 0 : xp.getDroppedExperience();
            Inventory inventory = player.getInventory();
            for (int slot = 0; slot < inventory.getContainerSize(); slot++) {
                ItemStack stack = inventory.getItem(slot);
                if (!stack.isEmpty()) {
                    drops.add(deathDrop(player, stack));
                    inventory.setItem(slot, ItemStack.EMPTY);
                }
            }
            if (ModList.get().isLoaded("curios")) {
                curiosDrops(player, source, recentlyHit, drops);
            }
        }
        LivingDropsEvent dropsEvent = NeoForge.EVENT_BUS.post(new LivingDropsEvent(player, source, drops, recentlyHit));
        if (!dropsEvent.isCanceled()) {
            for (ItemEntity drop : dropsEvent.getDrops()) {
                level.addFreshEntity(drop);
            }
        }
        if (experience > 0) {
            ExperienceOrb.award(level, player.position(), experience);
        }
    }

    // Player.drop(stack, true, false) while the death drops are captured: not in the level yet.
    private static ItemEntity deathDrop(Player player, ItemStack stack) {
        // The game's Player.drop with scattering gives the item a random motion as well as the
        // 40-tick pickup delay; this item gets only the delay and no motion.
        ItemEntity item = new ItemEntity(player.level(), player.getX(), player.getEyeY() - 0.3D, player.getZ(), stack);
        item.setPickUpDelay(40);
        return item;
    }

    // What the Curios mod drops: each slot's stack by its drop rule (the item's, else the slot type's).
    private static void curiosDrops(ServerPlayer player, DamageSource source, boolean recentlyHit, List<ItemEntity> drops) {
        CuriosApi.getCuriosInventory(player).ifPresent(handler -> {
            for (var entry : handler.getCurios().entrySet()) {
                ICurioStacksHandler slots = entry.getValue();
                IDynamicStackHandler stacks = slots.getStacks();
                for (int slot = 0; slot < stacks.getSlots(); slot++) {
                    ItemStack stack = stacks.getStackInSlot(slot);
                    if (stack.isEmpty()) {
                        continue;
                    }
                    boolean visible = slot < slots.getRenders().size() && slots.getRenders().get(slot);
                    SlotContext context = new SlotContext(entry.getKey(), player, slot, false, visible);
                    ICurio.DropRule rule = CuriosApi.getCurio(stack)
                            .map(curio -> curio.getDropRule(context, source, recentlyHit)).orElse(ICurio.DropRule.DEFAULT);
                    if (rule == ICurio.DropRule.DEFAULT) {
                        rule = slots.getDropRule();
                    }
                    if (rule == ICurio.DropRule.ALWAYS_KEEP) {
                        continue;
                    }
                    stacks.setStackInSlot(slot, ItemStack.EMPTY);
                    if (rule != ICurio.DropRule.DESTROY) {
                        drops.add(deathDrop(player, stack));
                    }
                }
            }
        });
    }

    // A new ServerPlayer (same UUID and entity id) at the respawn point, or the world spawn when none
    // is set or its dimension is gone; keepInventory (or spectator) carries inventory and experience,
    // Curios keeps what is left in its slots. The client now plays the new player. PlayerRespawnEvent last.
    public static ServerPlayer respawn(ServerPlayer old) {
        MinecraftServer server = old.server;
        if (server.getPlayerList().getPlayer(old.getUUID()) != old) {
            throw new IllegalStateException(old.getGameProfile().getName() + " is not online");
        }
        boolean keep = old.serverLevel().getGameRules().getBoolean(GameRules.RULE_KEEPINVENTORY) || old.isSpectator();
        BlockPos pos = old.getRespawnPosition();
        // The game also checks that the bed or respawn anchor still stands at the respawn position
        // and otherwise falls back to the world spawn; here any set position is used as long as
        // its dimension exists.
        ServerLevel level = pos == null ? null : server.getLevel(old.getRespawnDimension());
        float angle = 0.0F;
        if (level == null) {
            level = server.overworld();
            pos = level.getSharedSpawnPos();
            angle = level.getSharedSpawnAngle();
        }
        LocalPlayer oldClient = old.localClient;
        old.remove(Entity.RemovalReason.DISCARDED);
        // No PlayerEvent.Clone is posted here, though the game posts one while copying the old
        // player into the new one, before PlayerRespawnEvent.
        ServerPlayer now = new ServerPlayer(server, level, old.getGameProfile());
        now.setId(old.getId());
        now.setMainArm(old.getMainArm());
        now.setPermissionLevel(old.getPermissionLevel());
        now.setCreative(old.isCreative());
        now.setSpectator(old.isSpectator());
        if (old.getRespawnPosition() != null) {
            now.setRespawnPosition(old.getRespawnDimension(), old.getRespawnPosition());
        }
        if (keep) {
            Inventory from = old.getInventory();
            Inventory to = now.getInventory();
            for (int slot = 0; slot < from.getContainerSize(); slot++) {
                to.setItem(slot, from.getItem(slot).copy());
            }
            to.selected = from.selected;
            now.experienceLevel = old.experienceLevel;
            now.totalExperience = old.totalExperience;
            now.experienceProgress = old.experienceProgress;
        }
        if (ModList.get().isLoaded("curios")) {
            copyCurios(old, now);
        }
        placeAt(now, level, pos, angle);
        level.addFreshEntity(now);
        server.getPlayerList().replace(old, now);
        if (oldClient != null) {
            old.localClient = null;
            oldClient.serverPlayer = null;
            linkClient(now, (ClientLevel) oldClient.level());
        }
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerRespawnEvent(now, false));
        return now;
    }

    private static void copyCurios(ServerPlayer from, ServerPlayer to) {
        var target = CuriosApi.getCuriosInventory(to).orElse(null);
        CuriosApi.getCuriosInventory(from).ifPresent(source -> {
            for (var entry : source.getCurios().entrySet()) {
                ICurioStacksHandler slots = target == null ? null : target.getCurios().get(entry.getKey());
                IDynamicStackHandler stacks = entry.getValue().getStacks();
                for (int slot = 0; slots != null && slot < stacks.getSlots() && slot < slots.getStacks().getSlots(); slot++) {
                    slots.getStacks().setStackInSlot(slot, stacks.getStackInSlot(slot).copy());
                }
            }
        });
    }

    // Stands the player at the block's bottom centre, moved up until it collides with nothing.
    private static void placeAt(ServerPlayer player, ServerLevel level, BlockPos pos, float yRot) {
        player.moveTo(pos.getX() + 0.5D, pos.getY(), pos.getZ() + 0.5D, yRot, 0.0F);
        while (!level.noCollision(player.getBoundingBox()) && player.getY() < level.getMaxBuildHeight()) {
            player.setPos(player.getX(), player.getY() + 1.0D, player.getZ());
        }
    }

    // The client plays this player: a LocalPlayer in a ClientLevel that mirrors the player's level
    // (a fresh one, sent the whole world, unless the client already shows that dimension).
    private static void linkClient(ServerPlayer player, ClientLevel current) {
        ServerLevel level = player.serverLevel();
        ClientLevel clientLevel = current;
        if (current == null || current.dimension() != level.dimension()) {
            for (ServerLevel other : player.server.getAllLevels()) {
                if (other.clientMirror != null && other.clientMirror == current) {
                    other.clientMirror = null;
                }
            }
            clientLevel = new ClientLevel(level.dimension());
            level.clientMirror = clientLevel;
            level.sendWorldTo(clientLevel);
        }
        LocalPlayer local = new LocalPlayer(clientLevel, player.getGameProfile());
        local.setId(player.getId());
        local.moveTo(player.getX(), player.getY(), player.getZ(), player.getYRot(), player.getXRot());
        local.setCreative(player.isCreative());
        local.serverPlayer = player;
        player.localClient = local;
        clientLevel.addFreshEntity(local);
        player.inventoryMenu.remoteMenu = local.inventoryMenu;
        player.inventoryMenu.broadcastFullState();
        ClientHost.join(clientLevel, local);
    }

    public static InteractionResult useItem(ServerPlayer player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        if (player.isSpectator() || stack.isEmpty()) {
            return InteractionResult.PASS;
        }
        int count = stack.getCount();
        // Before this call the game returns PASS for an item on cooldown and posts
        // PlayerInteractEvent.RightClickItem, returning its result if it is canceled; neither
        // happens here.
        InteractionResultHolder<ItemStack> result = stack.getItem().use(player.level(), player, hand);
        ItemStack after = result.getObject();
        if (after != stack) {
            player.setItemInHand(hand, after);
        }
        if (player.hasInfiniteMaterials() && !after.isEmpty()) {
            after.setCount(count);
        }
        if (after.isEmpty()) {
            player.setItemInHand(hand, ItemStack.EMPTY);
        }
        return result.getResult();
    }

    // Right click on a block face: the block's useItemOn, on PASS_TO_DEFAULT (main hand) its
    // useWithoutItem, else the item's useOn (block items place their block). Sneaking with an item
    // skips the block.
    public static InteractionResult useItemOn(ServerPlayer player, InteractionHand hand, BlockPos pos, Direction face) {
        if (player.isSpectator()) {
            return InteractionResult.PASS;
        }
        Level level = player.level();
        Vec3 location = Vec3.atCenterOf(pos).add(face.getStepX() * 0.5D, face.getStepY() * 0.5D, face.getStepZ() * 0.5D);
        BlockHitResult hit = new BlockHitResult(location, face, pos, false);
        ItemStack stack = player.getItemInHand(hand);
        BlockState state = level.getBlockState(pos);
        boolean holding = !player.getMainHandItem().isEmpty() || !player.getOffhandItem().isEmpty();
        // The game first posts PlayerInteractEvent.RightClickBlock, which can deny the block or
        // the item use, and lets an item's doesSneakBypassUse send a sneaking click to the block
        // anyway; this version has neither.
        if (!(player.isSecondaryUseActive() && holding)) {
            ItemInteractionResult result = state.useItemOn(stack, level, player, hand, hit);
            if (result.consumesAction()) {
                return result.result();
            }
            if (result == ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION && hand == InteractionHand.MAIN_HAND) {
                InteractionResult plain = state.useWithoutItem(level, player, hit);
                if (plain.consumesAction()) {
                    return plain;
                }
            }
        }
        if (stack.isEmpty()) {
            return InteractionResult.PASS;
        }
        int count = stack.getCount();
        InteractionResult result = stack.getItem().useOn(new UseOnContext(player, hand, hit));
        if (player.isCreative()) {
            stack.setCount(count);
        }
        return result;
    }

    // BlockEvent.BreakEvent (canceled: nothing happens), then playerWillDestroy, removeBlock and,
    // unless creative, playerDestroy (drops, stats).
    public static boolean breakBlock(ServerPlayer player, BlockPos pos) {
        Level level = player.level();
        BlockState state = level.getBlockState(pos);
        if (player.isSpectator() || state.isAir()) {
            return false;
        }
        if (NeoForge.EVENT_BUS.post(new BlockEvent.BreakEvent(level, pos, state, player)).isCanceled()) {
            return false;
        }
        BlockEntity blockEntity = level.getBlockEntity(pos);
        Block block = state.getBlock();
        BlockState destroyed = block.playerWillDestroy(level, pos, state, player);
        boolean removed = level.removeBlock(pos, false);
        if (player.isCreative()) {
            return true;
        }
        ItemStack tool = player.getMainHandItem().copy();
        if (removed) {
            // The game calls playerDestroy only when the player can harvest the block and damages
            // the tool through mineBlock; here playerDestroy runs whatever the tool, and the tool
            // is left undamaged.
            block.playerDestroy(level, player, pos, destroyed, blockEntity, tool);
        }
        return true;
    }

    // An explosion without a source entity: every reached block's onExplosionHit, drops merged per
    // position as the game does (up to 16 per stack), then popped.
    public static void explode(ServerLevel level, double x, double y, double z, float radius) {
        Explosion explosion = new Explosion(level, null, x, y, z, radius);
        List<ItemStack> stacks = new ArrayList<>();
        List<BlockPos> positions = new ArrayList<>();
        // Unlike the game, no ExplosionEvent is posted and no entity is hurt or pushed; only
        // blocks are hit.
        for (BlockPos pos : explosion.affected()) {
            BlockState state = level.getBlockState(pos);
            if (state.isAir()) {
                continue;
            }
            state.onExplosionHit(level, pos, explosion, (stack, at) -> addOrMerge(stacks, positions, stack, at));
        }
        for (int i = 0; i < stacks.size(); i++) {
            Block.popResource(level, positions.get(i), stacks.get(i));
        }
    }

    private static void addOrMerge(List<ItemStack> stacks, List<BlockPos> positions, ItemStack stack, BlockPos pos) {
        for (ItemStack existing : stacks) {
            if (stack.isEmpty()) {
                return;
            }
            int limit = Math.min(16, existing.getMaxStackSize());
            if (ItemStack.isSameItemSameComponents(existing, stack) && existing.getCount() < limit) {
                int moved = Math.min(limit - existing.getCount(), stack.getCount());
                existing.grow(moved);
                stack.shrink(moved);
            }
        }
        if (!stack.isEmpty()) {
            stacks.add(stack);
            positions.add(pos);
        }
    }

    // A chat command typed by the player, run at the player's permission level; feedback and
    // errors reach the player's messages.
    public static void command(ServerPlayer player, String command) {
        CommandSourceStack source = new CommandSourceStack(player.server, player.serverLevel(), player, player.position(),
                player.getPermissionLevel(), player.getGameProfile().getName(), player.getDisplayName());
        player.server.getCommands().performPrefixedCommand(source, command);
    }

    // n server ticks, each followed by one client tick when a client runs.
    public static void tick(int n) {
        Host host = Host.current();
        for (int i = 0; i < n; i++) {
            host.server().tickServer();
            if (host.client() != null) {
                ClientHost.tick();
            }
        }
    }

    // Loads the chunk; ChunkEvent.Load fires only if it was not loaded.
    public static LevelChunk loadChunk(ServerLevel level, int chunkX, int chunkZ) {
        boolean wasLoaded = level.hasChunk(chunkX, chunkZ);
        LevelChunk chunk = level.loadChunk(chunkX, chunkZ);
        if (!wasLoaded) {
            NeoForge.EVENT_BUS.post(new ChunkEvent.Load(level, chunk, false));
        }
        return chunk;
    }

    public static void unloadChunk(ServerLevel level, int chunkX, int chunkZ) {
        level.unloadChunk(chunkX, chunkZ);
    }
}
