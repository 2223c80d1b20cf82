/*
 * Caches a pane's block state with the tile, world, position, join flag, facing and global
 * mutation counter seen at capture, plus the structure, tile revision and origin for vehicle
 * worlds. current returns the cached state only while all of these still match, else null.
 * flatState uses a valid cached state and otherwise reads the world again, applying the block-type
 * and flat-corner checks. capture must receive the mutation value read before the state was
 * computed, so a change in between discards it.
 */
package com.evmevel.client;

import com.evmevel.blocks.BlockProgrammableGlass;
import com.evmevel.blocks.PanelJoins;
import com.evmevel.tiles.TileEntityProgrammableGlass;
import com.evmevel.vehicle.VehicleStructure;
import com.evmevel.vehicle.VehicleWorld;

import net.minecraft.block.state.IBlockState;
import net.minecraft.util.EnumFacing;
import net.minecraft.world.World;

/** Remembers a pane's block state together with the conditions under which it stays valid. */
final class GlassPanePreparation {
    private TileEntityProgrammableGlass owner;
    private World world;
    private IBlockState state;
    private long mutation;
    private long origin;
    private int x;
    private int y;
    private int z;
    private int tileRevision;
    private boolean joined;
    private EnumFacing facing;
    private EnumFacing canonical;
    private VehicleStructure structure;

    /**
     * A moved mutation counter means the state may be stale, so the cache is cleared instead of
     * filled.
     */
    void capture(TileEntityProgrammableGlass tile, IBlockState state, long before) {
        if (before != GlassSurfaceGroups.mutation()) {
            clear();
            return;
        }
        this.owner = tile;
        this.world = tile.func_145831_w();
        this.state = state;
        this.mutation = before;
        this.x = tile.func_174877_v().func_177958_n();
        this.y = tile.func_174877_v().func_177956_o();
        this.z = tile.func_174877_v().func_177952_p();
        this.joined = tile.isJoin();
        this.canonical = PanelJoins.facing(state);
        this.facing = tile.getPanelFacing(canonical);
        if (world instanceof VehicleWorld) {
            VehicleWorld view = (VehicleWorld) world;
            this.structure = view.structure;
            this.tileRevision = view.tileRevision;
            // Origin kept as its packed long so current can compare it by value.
            this.origin = view.origin.func_177986_g();
        } else {
            this.structure = null;
        }
    }

    /**
     * Null on any mismatch, including when func_145837_r returns true or the tile's panel facing
     * for the captured canonical facing has changed.
     */
    private IBlockState current(TileEntityProgrammableGlass tile) {
        if (state == null || owner != tile || world != tile.func_145831_w()
                || mutation != GlassSurfaceGroups.mutation() || tile.func_145837_r()
                || x != tile.func_174877_v().func_177958_n() || y != tile.func_174877_v().func_177956_o()
                || z != tile.func_174877_v().func_177952_p() || joined != tile.isJoin()
                || facing != tile.getPanelFacing(canonical)) {
            return null;
        }
        // world equals the captured one here, so a VehicleWorld here means capture stored its
        // structure, revision and origin.
        if (world instanceof VehicleWorld) {
            VehicleWorld view = (VehicleWorld) world;
            if (structure != view.structure || tileRevision != view.tileRevision
                    || origin != view.origin.func_177986_g()) {
                return null;
            }
        }
        return state;
    }

    /**
     * Returns the state to render the pane flat with, or null when terrain renders it, the block is
     * no longer programmable glass, or it has a flat corner.
     */
    static IBlockState flatState(TileEntityProgrammableGlass tile, GlassPanePreparation prepared) {
        if (GlassPaneTerrain.rendered(tile)) {
            return null;
        }
        // A cached state is returned without repeating the block-type and flat-corner checks.
        IBlockState state = prepared == null ? null : prepared.current(tile);
        if (state == null) {
            state = tile.func_145831_w().func_180495_p(tile.func_174877_v());
            if (!(state.func_177230_c() instanceof BlockProgrammableGlass)
                    || GlassSurfaceGroups.flatCorner(tile, state) != null) {
                return null;
            }
        }
        return state;
    }

    /**
     * Nulling state alone makes current fail; the primitive fields are left as they were.
     */
    void clear() {
        owner = null;
        world = null;
        state = null;
        canonical = null;
        facing = null;
        structure = null;
    }
}
