package com.evmevel.client;

import net.minecraft.block.Block;
import net.minecraft.item.Item;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.World;

/**
 * Walks every registered block and item and throws on the first evmevel id whose whole path
 * starts with one of five prefixes.
 */
public final class MachineryRuntimeChecks {
    public static void run(World world, BlockPos pos) {
        for (Block block : Block.field_149771_c) check(block.getRegistryName());
        for (Item item : Item.field_150901_e) check(item.getRegistryName());
        System.out.println("[evmevel][reprolab] machinery-live PASS all five families absent");
    }

    private static void check(ResourceLocation id) {
        // Ids that are null are skipped.
        if (id != null && id.func_110624_b().equals("evmevel")
                && id.func_110623_a().matches("(?:aster|rivet|vektor|kestrel|hadron)_.*")) {
            throw new IllegalStateException("Retired machinery remains registered: " + id);
        }
    }

    private MachineryRuntimeChecks() {
    }
}
