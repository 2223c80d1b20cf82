/*
 * Exercises ramps whose source cells are full glass in a live world, throwing
 * IllegalStateException with a "Ramp glass:" prefix at the first failed expectation. run walks the
 * plain glass state and every stained glass state. For each one it builds, deploys, saves, reloads
 * and recovers a programmable ramp in three configuration modes around a fixed root. It then calls
 * carried to repeat the glass round trip on a vehicle-mounted controller that is turned through
 * four quarter turns. The player passed in is moved beside the root for the test and put back
 * afterwards. Both test regions are emptied in finally blocks, even when a check fails.
 */
package com.evmevel.client;

import com.evmevel.blocks.BlockVandorDirectional;
import com.evmevel.blocks.ModBlocks;
import com.evmevel.compat.RampMaterials;
import com.evmevel.ramp.RampGeometry;
import com.evmevel.tiles.TileEntityControlledRamp;
import com.evmevel.tiles.TileEntityRampController;
import com.evmevel.vehicle.EntityGroundVehicle;
import com.evmevel.vehicle.VehicleEscalators;
import com.evmevel.vehicle.VehicleRamps;
import com.evmevel.vehicle.VehicleRotation;
import com.evmevel.vehicle.VehicleStructure;
import com.evmevel.vehicle.VehicleWorld;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.block.properties.IProperty;
import net.minecraft.block.state.IBlockState;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.init.Blocks;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.World;

/** Runtime checks for ramps built from full glass materials. */
final class RampGlassRuntimeChecks {

    /**
     * Every check goes through here, so a failed expectation aborts the whole run by exception and
     * lets the finally blocks restore the world and the player.
     */
    private static void require(boolean yes, String message) {
        if (!yes) {
            throw new IllegalStateException("Ramp glass: " + message);
        }
    }

    /**
     * Compares the box lists from geometry(0) pairwise by index, with a 1e-9 tolerance on each
     * coordinate. Lists of different length, or boxes in a different order, count as different
     * even if they cover the same space. For example, minX 0.5 against 0.5000000001 still matches.
     */
    private static boolean sameGeometry(
            TileEntityControlledRamp a,
            TileEntityControlledRamp b) {
        List<RampGeometry.Box> left = a.geometry(0);
        List<RampGeometry.Box> right = b.geometry(0);
        if (left.size() != right.size()) {
            return false;
        }
        for (int i = 0; i < left.size(); i++) {
            RampGeometry.Box x = left.get(i);
            RampGeometry.Box y = right.get(i);
            if (Math.abs(x.minX - y.minX) > 1.0E-9
                    || Math.abs(x.minY - y.minY) > 1.0E-9
                    || Math.abs(x.minZ - y.minZ) > 1.0E-9
                    || Math.abs(x.maxX - y.maxX) > 1.0E-9
                    || Math.abs(x.maxY - y.maxY) > 1.0E-9
                    || Math.abs(x.maxZ - y.maxZ) > 1.0E-9) {
                return false;
            }
        }
        return true;
    }

    static void run(
            World world,
            EntityPlayerMP owner) {
        // The list holds the plain glass state followed by every state of the stained glass block.
        // The next check expects sixteen of those, giving seventeen materials in total.
        List<IBlockState> materials = new ArrayList<IBlockState>();
        materials.add(Blocks.field_150359_w.func_176223_P());
        materials.addAll(
                Blocks.field_150399_cn
                        .func_176194_O()
                        .func_177619_a());
        require(
                materials.size() == 17,
                "plain and sixteen vanilla stained glass variants registered");
        // Panes must stay outside the full-glass family, as the message says, so only solid glass
        // blocks go through the glass ramp path tested here.
        require(
                !RampMaterials.isFullGlass(
                        Blocks.field_150410_aZ
                                .func_176223_P())
                        && !RampMaterials.isFullGlass(
                        Blocks.field_150397_co
                                .func_176223_P()),
                "panes retain their distinct geometry");
        // Fixed test root. Every scan and clear below covers the box from root offset (-3,-3,-3)
        // to (3,6,6), which is 7 by 10 by 10, or 700 positions.
        BlockPos root = new BlockPos(110, 45, 110);
        // The owner's position is saved so the finally block can put the player back wherever the
        // checks stop.
        double x = owner.field_70165_t;
        double y = owner.field_70163_u;
        double z = owner.field_70161_v;
        try {
            // configureHalfOffsets receives this player, so the player is placed at a fixed offset
            // from root (half a block in, two up, one and a half back on z) before any ramp is
            // built.
            owner.func_70107_b(
                    root.func_177958_n() + 0.5D,
                    root.func_177956_o() + 2D,
                    root.func_177952_p() - 1.5D);
            for (IBlockState material : materials) {
                require(
                        RampMaterials.isFullGlass(
                                material),
                        "explicit full-glass family: "
                                + material);
                // Modes 0, 1 and 2 differ in two configureHalfOffsets flags: one is true only in
                // mode 1 and the last is true only in mode 2. Mode 2 also places the two glass
                // cells differently.
                for (int mode = 0; mode < 3; mode++) {
                    // Each mode starts from an emptied region, so cells or reservations left by
                    // the previous mode or material cannot satisfy this mode's checks.
                    clear(world, root);
                    world.func_180501_a(
                            root,
                            ModBlocks.PROGRAMMABLE_RAMP
                                    .func_176223_P()
                                    .func_177226_a(
                                            (IProperty) BlockVandorDirectional.FACING,
                                            EnumFacing.SOUTH),
                            3);
                    // Modes 0 and 1 place glass at the first and second steps along one offset
                    // from root. Mode 2 takes a single neighbour of root and stacks the two cells
                    // upward from it, with rows 1 and 2 raised by 0 and 1.
                    for (int row = 1; row <= 2;
                         row++) {
                        world.func_180501_a(
                                mode == 2 ? root.func_177968_d()
                                        .func_177981_b(row - 1) : root.func_177970_e(row),
                                material,
                                3);
                    }
                    // The cast relies on the programmable ramp placed above having a controller
                    // tile at root. A configuration failure reports the controller's status text
                    // in the message.
                    TileEntityRampController ramp = (TileEntityRampController) world.func_175625_s(root);
                    require(
                            ramp.configureHalfOffsets(
                                    owner,
                                    0,
                                    2,
                                    8,
                                    true,
                                    false,
                                    false,
                                    EnumFacing.SOUTH,
                                    0,
                                    mode == 1,
                                    1,
                                    true,
                                    false,
                                    0,
                                    0,
                                    mode == 2),
                            "configure mode="
                                    + mode
                                    + " source="
                                    + material
                                    + " status="
                                    + ramp.status);
                    // Turning the channel on and advancing the controller one tick past
                    // durationTicks must leave it fully deployed, which attached and isOpen
                    // confirm.
                    ramp.setChannelSignal(
                            true);
                    ControllerRuntimeChecks.elapsed(
                            ramp,
                            ramp.durationTicks() + 1);
                    require(
                            ramp.attached()
                                    && ramp.isOpen(),
                            "channel deploys "
                                    + material);
                    // Counts generated cells in the scan box that belong to this root. Ramp tiles
                    // owned by other roots are skipped, and at least one matching cell must be
                    // found.
                    int cells = 0;
                    for (BlockPos p
                            : BlockPos
                            .func_177980_a(
                                    root.func_177982_a(
                                            -3,
                                            -3,
                                            -3),
                                    root.func_177982_a(
                                            3,
                                            6,
                                            6))) {
                        if (world.func_175625_s(p)
                                instanceof TileEntityControlledRamp) {
                            TileEntityControlledRamp part = (TileEntityControlledRamp) world.func_175625_s(p);
                            if (!part.belongsTo(root)) {
                                continue;
                            }
                            // Each generated cell must carry the exact glass state as its source
                            // and render only in pass 1, never in pass 0.
                            require(
                                    part.source.equals(
                                            material)
                                            && part.shouldRenderInPass(
                                            1)
                                            && !part.shouldRenderInPass(
                                            0),
                                    "generated material and translucent pass");
                            // Round-trips the cell through NBT into a fresh tile with the same
                            // world and position. The source and geometry must come back
                            // unchanged.
                            TileEntityControlledRamp copy = new TileEntityControlledRamp();
                            copy.func_145834_a(
                                    world);
                            copy.func_174878_a(
                                    p);
                            copy.func_145839_a(
                                    part.func_189515_b(
                                            new NBTTagCompound()));
                            require(
                                    copy.source.equals(
                                            material)
                                            && sameGeometry(
                                            copy,
                                            part),
                                    "generated save preserves glass state and geometry");
                            cells++;
                        }
                    }
                    require(
                            cells > 0,
                            "generated glass cells exist");
                    // The controller is restored from its own saved NBT before recovery, so
                    // recovery is checked against state that went through saving.
                    ControllerRuntimeChecks.restoreState(
                            ramp,
                            ramp.func_189515_b(
                                    new NBTTagCompound()));
                    require(
                            ramp.recover(
                                    false),
                            "saved controller recovery");
                    // After recovery both glass cells must hold exactly the original state, so a
                    // stained colour cannot come back as a different variant.
                    for (int row = 1; row <= 2;
                         row++) {
                        require(
                                world.func_180495_p(
                                        mode == 2 ? root.func_177968_d()
                                                .func_177981_b(row - 1) : root.func_177970_e(row)).equals(
                                        material),
                                "recovery restores exact color/material "
                                        + material);
                    }
                    // No controlled-ramp block may remain anywhere in the 700-position box once
                    // recovery has run.
                    for (BlockPos p
                            : BlockPos
                            .func_177980_a(
                                    root.func_177982_a(
                                            -3,
                                            -3,
                                            -3),
                                    root.func_177982_a(
                                            3,
                                            6,
                                            6))) {
                        require(
                                world.func_180495_p(
                                        p)
                                        .func_177230_c() != ModBlocks.CONTROLLED_RAMP,
                                "recovery clears reservations");
                    }
                }
                // The carried vehicle test runs once per material, after all three modes.
                carried(
                        world,
                        material);
            }
            // This line is only reached when every material and mode passed; any failure leaves
            // through the exception instead.
            System.out.println(
                    "[evmevel][reprolab] ramp-glass-world PASS variants="
                            + materials.size()
                            + " ordinary-filled-moat"
                            + " channels source-state"
                            + " tile-save recovery"
                            + " carried-rotation");
        } finally {
            // Runs on success or failure, so the world region and the player's position are reset
            // even when a check throws.
            clear(world, root);
            owner.func_70107_b(
                    x,
                    y,
                    z);
        }
    }

    /**
     * Recovers a controller at root first, if one is there, so its cells are released through the
     * controller. Every position in the 700-block box is cleared after that.
     */
    private static void clear(
            World world,
            BlockPos root) {
        if (world.func_175625_s(
                root)
                instanceof TileEntityRampController) {
            ((TileEntityRampController) world.func_175625_s(root))
                    .recover(
                            false);
        }
        for (BlockPos p
                : BlockPos
                .func_177980_a(
                        root.func_177982_a(
                                -3,
                                -3,
                                -3),
                        root.func_177982_a(
                                3,
                                6,
                                6))) {
            world.func_175698_g(p);
        }
    }

    /**
     * Builds a vehicle structure in memory from three parts: a pilot seat at the origin, a
     * programmable ramp at (3,1,3) with moat set and offsets 0 and 2 written into its data, and
     * two glass cells. The glass cells are stacked from one neighbour of the control, the same
     * layout as mode 2.
     */
    private static void carried(
            World world,
            IBlockState material) {
        // The vehicle is positioned at this base. The box from (-2,-2,-2) to (14,12,14) around it,
        // 17 by 15 by 17 or 4,335 positions, is emptied before and after.
        BlockPos base = new BlockPos(550, 150, 550);
        for (BlockPos p
                : BlockPos
                .func_177980_a(
                        base.func_177982_a(-2, -2, -2),
                        base.func_177982_a(14, 12, 14))) {
            world.func_175698_g(p);
        }
        BlockPos control = new BlockPos(3, 1, 3);
        List<VehicleStructure.Cell> cells = new ArrayList<VehicleStructure.Cell>();
        cells.add(
                new VehicleStructure.Cell(
                        BlockPos.field_177992_a,
                        ModBlocks.PILOT_SEAT
                                .func_176223_P(),
                        null));
        TileEntityRampController tile = new TileEntityRampController();
        tile.func_174878_a(
                control);
        tile.moat = true;
        // The tile's own NBT serves as the template, so only the two offset keys are overridden.
        NBTTagCompound data = tile.func_189515_b(
                new NBTTagCompound());
        data.func_74768_a(
                "StartOffsetHalfSteps",
                0);
        data.func_74768_a(
                "EndOffsetHalfSteps",
                2);
        cells.add(
                new VehicleStructure.Cell(
                        control,
                        ModBlocks.PROGRAMMABLE_RAMP
                                .func_176223_P()
                                .func_177226_a(
                                        (IProperty) BlockVandorDirectional.FACING,
                                        EnumFacing.SOUTH),
                        data));
        for (int row = 1; row <= 2;
             row++) {
            cells.add(
                    new VehicleStructure.Cell(
                            control.func_177968_d()
                                    .func_177981_b(row - 1),
                            material,
                            null));
        }
        EntityGroundVehicle craft = new EntityGroundVehicle(
                world);
        craft.install(
                new VehicleStructure(
                        cells,
                        BlockPos.field_177992_a,
                        EnumFacing.NORTH,
                        1));
        craft.func_70107_b(
                550,
                150,
                550);
        try {
            // Both signal calls must succeed, off first and then on, for the carried glass ramp to
            // reach both endpoints.
            require(
                    VehicleRamps
                            .signal(
                                    craft,
                                    control,
                                    false)
                            && VehicleRamps
                            .signal(
                                    craft,
                                    control,
                                    true),
                    "carried glass endpoints "
                            + material);
            // Rotation starts from the structure as rebuilt from its written form, so the journal
            // that survives writing and reading is the one being rotated.
            VehicleStructure rotated = VehicleStructure
                    .read(
                            craft.structure
                                    .write());
            // Four quarter turns make a full turn. Each turn gets a VehicleWorld built from the
            // structure as it stands after the previous turn.
            for (int turn = 0; turn < 4; turn++) {
                rotated = VehicleRotation
                        .rotate(
                                rotated,
                                new VehicleWorld(
                                        world,
                                        rotated),
                                1);
            }
            VehicleWorld view = new VehicleWorld(
                    world,
                    rotated);
            // Every ramp controller in the rotated view contributes its journal originals. Each
            // must equal the glass state, and two are expected in total, one per glass cell added
            // above.
            int count = 0;
            for (TileEntity raw : view.tiles
                    .values()) {
                if (raw instanceof TileEntityRampController) {
                    for (VehicleStructure.Cell original : VehicleEscalators
                            .originals(
                                    (TileEntityRampController) raw)) {
                        require(
                                original.state.equals(
                                        material),
                                "quarter-turn journal retains glass material/color");
                        count++;
                    }
                }
            }
            require(
                    count == 2,
                    "four-turn controller journal retains both originals");
        } finally {
            // The vehicle entity is removed and the base box cleared even if a check threw.
            craft.func_70106_y();
            for (BlockPos p
                    : BlockPos
                    .func_177980_a(
                            base.func_177982_a(-2, -2, -2),
                            base.func_177982_a(14, 12, 14))) {
                world.func_175698_g(p);
            }
        }
    }

    private RampGlassRuntimeChecks() {
    }
}
