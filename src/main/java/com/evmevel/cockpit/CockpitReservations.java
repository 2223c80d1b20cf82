/*
 * Works out which blocks the cockpit seat sweeps when it slides one block back, and manages them
 * as extra reservations beside the design's own cells. rear computes and caches those positions
 * per tile. clear checks them and the seat's swept volume before a move and records why a move is
 * refused. claim fills the free ones with cockpit part blocks anchored to the tile, and tick
 * removes those parts again once the seat slide is at rest with no target. Inside a vehicle world
 * the rear cells go to VehicleCockpits, and the sweep is tested against the world the craft moves
 * through.
 */
package com.evmevel.cockpit;

import com.evmevel.blocks.BlockCanopy;
import com.evmevel.entity.EntityChairSeat;
import com.evmevel.tiles.TileEntityCockpit;
import com.evmevel.tiles.TileEntityCockpitPart;
import com.evmevel.vehicle.EntityGroundVehicle;
import com.evmevel.vehicle.VehicleCockpits;
import com.evmevel.vehicle.VehiclePose;
import com.evmevel.vehicle.VehicleWorld;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.block.Block;
import net.minecraft.entity.Entity;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.init.Blocks;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.text.TextComponentString;
import net.minecraft.world.World;

/** Reserves the blocks swept behind a cockpit seat. */
public final class CockpitReservations {
    private CockpitReservations() { }

    /**
     * Weak keys let an entry go once its tile is no longer referenced; the synchronized wrapper
     * protects the map itself, but two threads can still compute and store the same result.
     */
    private static final Map<TileEntityCockpit, RearCache> REAR = Collections.synchronizedMap(new WeakHashMap<TileEntityCockpit, RearCache>());

    private static final class RearCache
    {
        final BlockPos pos;
        final EnumFacing facing;
        final CockpitData data;
        final Set<BlockPos> cells;

        RearCache(TileEntityCockpit tile, EnumFacing facing, Set<BlockPos> cells)
        {
            this.pos = tile.func_174877_v();
            this.facing = facing;
            this.data = tile.data();
            this.cells = Collections.unmodifiableSet(cells);
        }
    }

    /** Cells swept by the seat parts moving one block back, minus the design's reserved cells; cached per tile. */
    public static Set<BlockPos> rear(TileEntityCockpit tile, EnumFacing facing)
    {
        RearCache cached = REAR.get(tile);
        // The cache is reused only while position, facing and data instance all match; data is
        // compared by reference, so a different design or chair-height variant forces a recompute.
        if (cached != null && cached.pos.equals(tile.func_174877_v()) && cached.facing == facing
                && cached.data == tile.data())
        {
            return cached.cells;
        }

        Set<BlockPos> cells = new LinkedHashSet<BlockPos>();
        for (Map.Entry<AxisAlignedBB, Integer> part : tile.data().moving.entrySet())
        {
            // Only kind 1 parts slide, so the screen bank adds no rear cells.
            if (part.getValue() == 1)
            {
                // Joins each part box with itself shifted one block along +z, then rotates it to
                // the facing and moves it to the tile, giving the volume the part covers over the
                // whole slide.
                AxisAlignedBB b = CockpitData.rotate(
                        part.getKey().func_111270_a(part.getKey().func_72317_d(0.0, 0.0, 1.0)), facing)
                        .func_186670_a(tile.func_174877_v());

                // Corners are pulled in by 1e-6 so a face lying exactly on a block boundary does
                // not claim the next block: a box spanning z 0..2 covers blocks 0 and 1, not 2.
                for (BlockPos p : BlockPos.func_177980_a(
                        new BlockPos(b.field_72340_a + 1.0e-6, b.field_72338_b + 1.0e-6, b.field_72339_c + 1.0e-6),
                        new BlockPos(b.field_72336_d - 1.0e-6, b.field_72337_e - 1.0e-6, b.field_72334_f - 1.0e-6)))
                {
                    cells.add(p.func_185334_h());
                }
            }
        }
        // Only the cockpit id tags moving parts, so for every other design the set comes out
        // empty.
        cells.removeAll(tile.data().cells(tile.func_174877_v(), facing));

        RearCache next = new RearCache(tile, facing, cells);
        REAR.put(tile, next);
        return next.cells;
    }

    /** Reserved cells plus, for the cockpit design, the rear cells. */
    public static Set<BlockPos> allCells(TileEntityCockpit tile, EnumFacing facing)
    {
        // Design cells come first; the set drops any rear cell that repeats one of them.
        Set<BlockPos> cells = new LinkedHashSet<BlockPos>(tile.data().cells(tile.func_174877_v(), facing));
        if (tile.design().equals("cockpit"))
        {
            cells.addAll(rear(tile, facing));
        }
        return cells;
    }

    /** Checks the rear cells and the seat's swept path; reports the reason and returns false when blocked. */
    public static boolean clear(TileEntityCockpit tile, EntityPlayer actor, boolean returning)
    {
        World world = tile.func_145831_w();
        EntityGroundVehicle craft = world instanceof VehicleWorld ? ((VehicleWorld) world).craft : null;
        // Checks run in order and the first failure sets the reason, so a rear-cell problem hides
        // any seat-path problem.
        for (BlockPos p : rear(tile, tile.facing()))
        {
            // Each rear cell must be loaded, with y from 0 up to but not including the world
            // height.
            if (!world.func_175667_e(p) || p.func_177956_o() < 0 || p.func_177956_o() >= world.func_72800_K())
            {
                return blocked(tile, actor, "unavailable rear space");
            }
            // A cell may hold air, any block belonging to this same cockpit, or a
            // backrest-supporting canopy one level above the tile.
            if (!world.func_175623_d(p) && CockpitAssembly.root(world, p) != tile && !clearCanopy(tile, p))
            {
                return blocked(tile, actor, "a block behind the seat: "
                        + world.func_180495_p(p).func_177230_c().func_149732_F());
            }
            // Permission is checked only outside a vehicle and only when a player acts; calls with
            // no actor skip it.
            if (craft == null && actor != null && (!world.func_175660_a(actor, p)
                    || !actor.func_175151_a(p, EnumFacing.UP, actor.func_184614_ca())))
            {
                return blocked(tile, actor, "protected rear space");
            }
        }

        for (Map.Entry<AxisAlignedBB, Integer> part : tile.data().moving.entrySet())
        {
            if (part.getValue() == 1)
            {
                AxisAlignedBB sweep = CockpitData.rotate(
                        part.getKey().func_111270_a(part.getKey().func_72317_d(0.0, 0.0, 1.0)), tile.facing())
                        .func_186670_a(tile.func_174877_v());
                World physical = world;
                AxisAlignedBB absolute = sweep;
                // Inside a vehicle the sweep is still in the craft's local block space;
                // VehiclePose maps it into the outer world from the craft's position and yaw,
                // given half the structure's maximum x and z.
                if (craft != null)
                {
                    physical = craft.field_70170_p;
                    absolute = new VehiclePose(craft.field_70165_t, craft.field_70163_u, craft.field_70161_v,
                            craft.field_70177_z).world(sweep, craft.structure.bounds.field_72336_d / 2.0,
                            craft.structure.bounds.field_72334_f / 2.0);
                }

                // No inward margin is applied here, unlike rear, so blocks the box only touches
                // must also be loaded.
                for (BlockPos p : BlockPos.func_177980_a(
                        new BlockPos(absolute.field_72340_a, absolute.field_72338_b, absolute.field_72339_c),
                        new BlockPos(absolute.field_72336_d, absolute.field_72337_e, absolute.field_72334_f)))
                {
                    if (!physical.func_175667_e(p))
                    {
                        return blocked(tile, actor, "unloaded terrain");
                    }
                }
                // Terrain is tested only for the vehicle case, on a slightly shrunk box so
                // surfaces that merely touch it do not count; outside a vehicle the rear-cell
                // checks cover blocks.
                if (craft != null && terrainBlocked(physical, craft, absolute.func_186664_h(1.0e-5)))
                {
                    return blocked(tile, actor, "terrain in the seat path");
                }

                // With no craft the query excludes nothing; entities that cannot collide, the
                // craft's passengers and whoever rides this chair's seat entity are ignored.
                for (Entity entity : physical.func_72839_b(craft, absolute))
                {
                    if (entity.func_70067_L() && (craft == null || !craft.func_184188_bt().contains(entity))
                            && !(entity.func_184187_bx() instanceof EntityChairSeat
                            && tile.func_174877_v().equals(((EntityChairSeat)
                            entity.func_184187_bx()).getChairPos())))
                    {
                        return blocked(tile, actor, "an occupant in the seat path");
                    }
                }
            }
        }
        return true;
    }

    /** A canopy block directly above the chair may stay if it supports the seat backrest. */
    private static boolean clearCanopy(TileEntityCockpit tile, BlockPos pos)
    {
        // Any position one level above the tile qualifies, whatever its x and z, as long as it
        // holds a canopy that supports the backrest.
        return pos.func_177956_o() == tile.func_174877_v().func_177956_o() + 1
                && tile.func_145831_w().func_180495_p(pos).func_177230_c() instanceof BlockCanopy
                && ((BlockCanopy)
                tile.func_145831_w().func_180495_p(pos).func_177230_c()).supportsSeatBackrest();
    }

    /** True if any block within the box contributes a collision box intersecting it. */
    private static boolean terrainBlocked(World world, EntityGroundVehicle craft, AxisAlignedBB box)
    {
        List<AxisAlignedBB> collisions = new ArrayList<AxisAlignedBB>();
        // Returns at the first block that adds a collision box meeting the box.
        for (BlockPos p : BlockPos.func_177980_a(new BlockPos(box.field_72340_a, box.field_72338_b, box.field_72339_c),
                new BlockPos(box.field_72336_d, box.field_72337_e, box.field_72334_f)))
        {
            world.func_180495_p(p).func_185908_a(world, p, box, collisions, craft, false);
            if (!collisions.isEmpty())
            {
                return true;
            }
        }
        return false;
    }

    private static boolean blocked(TileEntityCockpit tile, EntityPlayer actor, String reason)
    {
        // The reason is stored on the tile even when no player is told; the message goes to the
        // actor's action bar.
        tile.seatBlockReason = reason;
        if (actor != null)
        {
            actor.func_146105_b(new TextComponentString("Seat movement is blocked by " + reason + "."), true);
        }
        return false;
    }

    /** Fills empty rear cells with cockpit parts anchored to the tile; inside a vehicle the craft reserves them. */
    public static void claim(TileEntityCockpit tile)
    {
        World world = tile.func_145831_w();
        // Inside a vehicle no blocks are placed here; the craft records the reservation.
        if (world instanceof VehicleWorld)
        {
            VehicleCockpits.reserve(((VehicleWorld) world).craft, tile);
            return;
        }

        for (BlockPos p : rear(tile, tile.facing()))
        {
            // Occupied cells are left alone, so a canopy or cockpit block that clear allowed is
            // not replaced.
            if (world.func_175623_d(p))
            {
                // Flag 2 sends the change to clients without notifying neighbours; the new block's
                // tile entity is then assumed to be a TileEntityCockpitPart.
                world.func_180501_a(p, Block.func_149684_b("evmevel:cockpit_part").func_176223_P(), 2);
                TileEntityCockpitPart part = (TileEntityCockpitPart) world.func_175625_s(p);
                // After the anchor is set the part is marked for saving, and the block update
                // sends the anchored state to clients.
                part.anchor = tile.func_174877_v().func_185334_h();
                part.func_70296_d();
                world.func_184138_a(p, world.func_180495_p(p), world.func_180495_p(p), 3);
            }
        }
    }

    public static void tick(TileEntityCockpit tile)
    {
        // Parts stay while the slide has a target or is still moving, and this method never clears
        // them inside a vehicle world.
        if (tile.seatSlide.target() || tile.seatSlide.moving(tile.func_145831_w().func_82737_E())
                || tile.func_145831_w() instanceof VehicleWorld)
        {
            return;
        }

        for (BlockPos p : rear(tile, tile.facing()))
        {
            // Only parts whose root is this tile are removed, so parts from another cockpit in the
            // same cells stay.
            if (tile.func_145831_w().func_175625_s(p) instanceof TileEntityCockpitPart
                    && CockpitAssembly.root(tile.func_145831_w(), p) == tile)
            {
                // The tile entity is removed before the block becomes air; flag 3 updates
                // neighbours and clients.
                tile.func_145831_w().func_175713_t(p);
                tile.func_145831_w().func_180501_a(p, Blocks.field_150350_a.func_176223_P(), 3);
            }
        }
    }
}
