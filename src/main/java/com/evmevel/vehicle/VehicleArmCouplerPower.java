/*
 * Decides whether a Coupler position receives redstone power by running block redstone logic
 * against a vehicle snapshot, which is exposed as an IBlockAccess view. Some queries the snapshot
 * cannot answer throw one shared Pending marker instead of returning a value. These are tile
 * entities, light, biome, world type, and blocks whose class lies outside the net.minecraft. and
 * com.evmevel. packages. powered checks every facing through redstone, which catches Pending and
 * turns it into an unknown result rather than a failure. Each Coupler's outcome is stored in
 * prepared, so a later query for the same position is answered from that cache.
 */
package com.evmevel.vehicle;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.block.state.IBlockState;
import net.minecraft.init.Blocks;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.IBlockAccess;
import net.minecraft.world.WorldType;
import net.minecraft.world.biome.Biome;

/**
 * Root-space block view over a vehicle snapshot for redstone queries. Lookups that
 * the snapshot cannot answer throw an internal pending marker, and results per
 * Coupler are cached (powered, unpowered or unknown).
 */
public final class VehicleArmCouplerPower implements IBlockAccess {
    /**
     * Used only as a control signal: the four-argument super call turns off suppression and the
     * stack trace, so throwing it carries no message or trace to build.
     */
    private static final class Pending extends RuntimeException {
        private Pending() {
            super(null, null, false, false);
        }
    }

    /**
     * One instance serves every throw, which works because Pending carries no per-throw state.
     */
    private static final Pending PENDING = new Pending();
    private final VehicleStructure snapshot;
    /**
     * Cache per Coupler: 1 powered, 0 unpowered, -1 unknown. Nothing in this class removes
     * entries, so an instance only answers for the snapshot it was built with.
     */
    private final Map<BlockPos, Byte> prepared = new java.util.HashMap<>();

    public VehicleArmCouplerPower(VehicleStructure snapshot) {
        this.snapshot = snapshot;
    }

    /**
     * Returns TRUE at the first facing that reads above zero. It returns FALSE when every facing
     * answered zero, and null when none was positive but at least one threw Pending. For example,
     * facings reading 0, 0, Pending, 0, 0, 0 cache -1 and return null.
     */
    public Boolean powered(BlockPos coupler) {
        Byte cached = prepared.get(coupler);
        // A stored -1 maps back to null, so unknown stays unknown on repeat queries.
        if (cached != null) return cached < 0 ? null : cached != 0;
        boolean unknown = false;
        for (EnumFacing side : EnumFacing.values()) {
            try {
                if (redstone(coupler.func_177972_a(side), side) > 0) {
                    prepared.put(coupler, (byte) 1);
                    return true;
                }
            } catch (Pending pending) {
                // Keep trying the remaining facings, since a later one may still prove the Coupler
                // powered.
                unknown = true;
            }
        }
        prepared.put(coupler, unknown ? (byte) -1 : (byte) 0);
        return unknown ? null : false;
    }

    private IBlockState known(BlockPos pos) {
        return func_180495_p(pos);
    }

    /**
     * If the block does not ask for the weak-power check, the state's own reading at pos for side
     * is returned, and a Pending from known propagates. Otherwise the strongest func_175627_a
     * value among the block's six surroundings is taken, and the loop stops early at 15.
     */
    private int redstone(BlockPos pos, EnumFacing side) {
        IBlockState state = known(pos);
        if (!state.func_177230_c().shouldCheckWeakPower(state, this, pos, side)) {
            return state.func_185911_a(this, pos, side);
        }
        int value = 0;
        boolean unknown = false;
        for (EnumFacing neighbor : EnumFacing.values()) {
            try {
                value = Math.max(value, func_175627_a(pos.func_177972_a(neighbor), neighbor));
                if (value >= 15) return value;
            } catch (Pending pending) {
                unknown = true;
            }
        }
        // A known positive value wins even if some surroundings were pending. Only an all-zero
        // result with a pending neighbour rethrows: 0, Pending, 4 returns 4, while 0, Pending, 0
        // throws.
        if (value > 0) return value;
        if (unknown) throw PENDING;
        return value;
    }

    @Override
    public IBlockState func_180495_p(BlockPos pos) {
        VehicleStructure.Cell cell = snapshot.at(pos);
        // Positions with no snapshot cell fall back to the default state of Blocks.field_150350_a.
        IBlockState state = cell == null ? Blocks.field_150350_a.func_176223_P() : cell.state;
        String type = state.func_177230_c().getClass().getName();
        // Blocks of any other class throw Pending, so their answer is reported as unknown instead
        // of being computed here.
        if (type.startsWith("net.minecraft.") || type.startsWith("com.evmevel.")) return state;
        throw PENDING;
    }

    @Override
    public TileEntity func_175625_s(BlockPos pos) {
        // The snapshot holds no tile entities, so any block that asks for one makes the query
        // unknown.
        throw PENDING;
    }

    @Override
    public int func_175626_b(BlockPos pos, int value) {
        throw PENDING;
    }

    @Override
    public Biome func_180494_b(BlockPos pos) {
        throw PENDING;
    }

    @Override
    public WorldType func_175624_G() {
        throw PENDING;
    }

    public boolean func_175623_d(BlockPos pos) {
        // Goes through func_180495_p, so it throws Pending for the same block classes.
        return func_180495_p(pos).func_177230_c() == Blocks.field_150350_a;
    }

    @Override
    public int func_175627_a(BlockPos pos, EnumFacing side) {
        return known(pos).func_185893_b(this, pos, side);
    }

    @Override
    public boolean isSideSolid(BlockPos pos, EnumFacing side, boolean fallback) {
        return known(pos).isSideSolid(this, pos, side);
    }
}
