package com.evmevel.neoforge.vehicle;

import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;

/** Checks for installed Mekanism energy cubes and fluid tanks held by a vehicle transfer. */
public final class NativeVehicleMekanismEscrow {
    private static final String CUBE_TYPE = "mekanism.common.tile.TileEntityEnergyCube";
    private static final Set<String> ENERGY_TIERS = Set.of(
            "basic_energy_cube",
            "advanced_energy_cube",
            "elite_energy_cube",
            "ultimate_energy_cube");

    /**
     * Only the four listed Mekanism block ids count as cubes.
     */
    static boolean cube(BlockState state) {
        ResourceLocation id = BuiltInRegistries.BLOCK.getKey(state.getBlock());
        return id.getNamespace().equals("mekanism") && ENERGY_TIERS.contains(id.getPath());
    }

    /**
     * Requires the exact class name, so subclasses never match, and also a supported block.
     */
    static boolean cube(BlockEntity tile) {
        return tile.getClass().getName().equals(CUBE_TYPE) && cube(tile.getBlockState());
    }

    /** Whether a supported cube or tank on a server sits on terrain held by a transfer. */
    public static boolean tickHeld(BlockEntity tile) {
        return tile.getLevel() instanceof ServerLevel world
                && (cube(tile) || NativeVehicleMekanismTank.supports(tile))
                && NativeVehicleTransfer.holdsTerrain(world, tile.getBlockPos());
    }

    /**
     * Whether sided access to a supported cube or tank is blocked: it is removed, held by a
     * transfer, or no longer the block entity loaded at its position.
     */
    public static boolean blocksSided(BlockEntity tile) {
        // Unsupported block entities are never blocked.
        if (!cube(tile) && !NativeVehicleMekanismTank.supports(tile)) return false;
        if (tile.isRemoved()) return true;
        // Off the server, only a removed tile is blocked.
        if (!(tile.getLevel() instanceof ServerLevel world)) return false;
        BlockPos pos = tile.getBlockPos();
        if (NativeVehicleTransfer.holdsTerrain(world, pos)) return true;
        // getChunkNow does not load chunks. An unloaded chunk, or a different block entity now at
        // this position, makes this tile stale, so it is blocked.
        LevelChunk chunk = world.getChunkSource()
                .getChunkNow(pos.getX() >> 4, pos.getZ() >> 4);
        return chunk == null || chunk.getBlockEntities().get(pos) != tile;
    }

    private NativeVehicleMekanismEscrow() {}
}
