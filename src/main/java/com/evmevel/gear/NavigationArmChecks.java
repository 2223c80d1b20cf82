/*
 * Checks arm-carried constructors and their payloads. verify runs only while the arm's payload is
 * not materialized, and requires each navigation observer's world position to follow the arm's
 * transform at its current progress, with its range recomputed for that height and no matching
 * area or power on channel 47. snapshot captures a constructor's whole layout, normalizes it to
 * the origin, and validates it as a payload unrotated and under all four quarter turns.
 */
package com.evmevel.gear;

import com.evmevel.machines.CoreLayout;
import com.evmevel.navigation.NavigationRange;
import com.evmevel.navigation.NavigationSources;
import com.evmevel.redstone.ChannelList;
import com.evmevel.tiles.TileEntityConstructor;
import com.evmevel.vehicle.VehicleStructure;
import com.evmevel.vehicle.VehicleTileData;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.Vec3d;

public final class NavigationArmChecks {
    static void verify(GearTileEntity arm) {
        if (arm.payload() == null || arm.payload().materialized()) return;
        for (TileEntityConstructor observer : arm.payload().navigationObservers(arm)) {
            BlockPos local = observer.func_174877_v();
            // The observer's block centre in payload space is moved by the arm's transform at its
            // progress, then offset by the arm's position.
            Vec3d expected = arm.payload().transform(arm, arm.progress(), local.func_177958_n() + .5,
                    local.func_177956_o(), local.func_177952_p() + .5).func_178787_e(new Vec3d(arm.func_174877_v()));
            // The squared distance limit of 1e-12 allows about 1e-6 blocks of drift.
            if (NavigationSources.position(observer).func_72436_e(expected) > 1e-12)
                throw new IllegalStateException("Observer lost moving physical position");
            int range = observer.core().design.equals("standalone_dish") ? 2000 : 500;
            // The expected radius is recomputed at the moved height, so a radius fixed at
            // construction height fails here.
            int expectedRange = NavigationRange.radius(range, expected.field_72448_b, observer.observerScale());
            if (NavigationSources.radius(observer) != expectedRange)
                throw new IllegalStateException("Observer retained construction-height radius");
            List<NavigationSources.Area> areas = NavigationSources.matching(arm.func_145831_w(),
                    new BlockPos(expected), ChannelList.of(47));
            // Fails if any area matches channel 47 at the moved position, or if that position has
            // power on it.
            if (!areas.isEmpty() || !NavigationSources.noPower(arm.func_145831_w(), new BlockPos(expected), ChannelList.of(47)))
                throw new IllegalStateException("Captured observer lost its unpowered link phase="
                        + arm.progress() + " height=" + expected.field_72448_b);
        }
    }
    public static void snapshot(TileEntityConstructor observer) {
        List<VehicleStructure.Cell> cells = new ArrayList<>();
        CoreLayout layout = observer.layout();
        // Reads every cell of the layout box; tile data is read without a null check.
        for (int x = 0; x < layout.width; x++) for (int y = 0; y < layout.height; y++) for (int z = 0; z < layout.depth;
             z++) {
            BlockPos pos = observer.cell(x, y, z);
            TileEntity tile = observer.func_145831_w().func_175625_s(pos);
            cells.add(new VehicleStructure.Cell(pos, observer.func_145831_w().func_180495_p(pos),
                    tile.func_189515_b(new NBTTagCompound())));
        }
        VehicleStructure base = normalized(cells);
        ArmCorePayload.validate(base);
        // Validate the payload under each quarter turn about the vertical axis
        for (int rotation = 0; rotation < 4; rotation++) {
            double angle = rotation * Math.PI / 2D;
            // Rounding makes the trigonometric values exact integers: turn 1 gives cosine 0 and
            // sine 1, mapping (x, z) to (-z, x).
            int cosine = (int)Math.round(Math.cos(angle));
            int sine = (int)Math.round(Math.sin(angle));
            // Row-major rotation about the vertical axis, matching the position formula below.
            int[] matrix = {cosine, 0, -sine, 0, 1, 0, sine, 0, cosine};
            List<VehicleStructure.Cell> transformed = new ArrayList<>();
            for (VehicleStructure.Cell cell : base.cells) {
                BlockPos p = cell.pos;
                BlockPos moved = new BlockPos(cosine * p.func_177958_n() - sine * p.func_177952_p(), p.func_177956_o(),
                        sine * p.func_177958_n() + cosine * p.func_177952_p());
                NBTTagCompound data = ArmCorePayload.data(cell ,matrix);
                // Tile coordinates are rewritten to the rotated position before normalization
                // shifts them.
                data.func_74768_a("x", moved.func_177958_n());
                data.func_74768_a("y", moved.func_177956_o());
                data.func_74768_a("z", moved.func_177952_p());
                transformed.add(new VehicleStructure.Cell(moved,
                        ArmCorePayload.state(cell, cell.state, matrix), data));
            }
            ArmCorePayload.validate(normalized(transformed));
        }
    }
    /**
     * Shifts cells so the smallest corner sits at the origin, e.g. cells spanning x -2..1 move by
     * +2, with tile data translated by the same offset.
     */
    private static VehicleStructure normalized(List<VehicleStructure.Cell> cells) {
        int minx = Integer.MAX_VALUE, miny = Integer.MAX_VALUE, minz = Integer.MAX_VALUE;
        for (VehicleStructure.Cell cell : cells) {
            minx = Math.min(minx, cell.pos.func_177958_n());
            miny = Math.min(miny, cell.pos.func_177956_o());
            minz = Math.min(minz, cell.pos.func_177952_p());
        }
        BlockPos offset = new BlockPos(-minx, -miny, -minz);
        List<VehicleStructure.Cell> normalized = new ArrayList<>();
        for (VehicleStructure.Cell cell : cells) normalized.add(new VehicleStructure.Cell(cell.pos.func_177971_a(offset),
                cell.state, VehicleTileData.translated(cell.tileData(), offset)));
        return VehicleStructure.display(normalized);
    }
    private NavigationArmChecks() {}
}
