package com.dorberio.funny_graveyards.grave;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dorberio.funny_graveyards.HostTestSupport;
import com.dorberio.funny_graveyards.tombstone.DeathTombstoneBlockEntity;

import java.util.Map;
import java.util.stream.Collectors;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ExperienceOrb;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.junit.jupiter.api.Test;

import standin.Game;

class GraveDeathTest extends HostTestSupport {
    @Test
    void deathMakesAGraveHoldingTheInventoryArmourOffhandAndExperience() {
        ServerPlayer player = Game.join("Alex");
        player.getInventory().add(new ItemStack(Items.DIAMOND, 5));
        player.getInventory().add(new ItemStack(Items.APPLE, 3));
        player.setItemSlot(EquipmentSlot.HEAD, new ItemStack(Items.DIAMOND_HELMET));
        player.setItemSlot(EquipmentSlot.OFFHAND, new ItemStack(Items.SHIELD));
        player.giveExperiencePoints(200);

        Game.kill(player, new DamageSource(new DamageType("fall")));

        GraveRecord record = GraveSavedData.getOrCreate(server).latestForOwner(player.getUUID()).orElseThrow();
        assertEquals(GraveStatus.ACTIVE, record.status());
        DeathTombstoneBlockEntity tombstone = assertInstanceOf(DeathTombstoneBlockEntity.class, level.getBlockEntity(record.gravePosition()));
        assertEquals(record.graveId(), tombstone.getGraveId());
        Map<GraveItemSource, Integer> counts = record.itemEntries().stream()
                .collect(Collectors.groupingBy(GraveItemEntry::source, Collectors.summingInt(entry -> entry.stack().getCount())));
        assertEquals(Map.of(GraveItemSource.VANILLA_HOTBAR, 8, GraveItemSource.VANILLA_ARMOR, 1, GraveItemSource.VANILLA_OFFHAND, 1), counts);
        assertEquals(200, record.storedExperiencePoints());
        assertTrue(level.entities().stream().noneMatch(entity -> entity instanceof ItemEntity || entity instanceof ExperienceOrb));
    }
}
