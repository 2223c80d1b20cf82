/*
 * Exercises copy planning end to end inside a live server world and stops at the first broken
 * expectation. run builds most scenarios through Fixture, which clears a box around a fixed base,
 * sets up a controller with two matching pads and reads back its tile, then calls CopyPlan.prepare
 * through plan(). geometry, centering and programmerCost work on structures without a fixture.
 * Each check goes through require, which bumps the shared static assertions counter, or through
 * refuses, which expects an IllegalArgumentException carrying given text. Scenarios flip the
 * actor's Creative flag, so run saves it first and restores it, with a final clear, in its finally
 * block.
 */
package com.evmevel.copier;

import com.evmevel.blocks.BlockTurntableSurface;
import com.evmevel.blocks.BlockVandorDirectional;
import com.evmevel.plate.PlateTile;
import com.evmevel.programmer.ProgrammerBlock;
import com.evmevel.programmer.ProgrammerTile;
import com.evmevel.redstone.ChannelList;
import com.evmevel.surface.SquareLayout;
import com.evmevel.tiles.DeferredTileLoad;
import com.evmevel.tiles.ScreenHousingTextures;
import com.evmevel.turntable.TurntableGeometry;
import com.evmevel.vehicle.VehicleStructure;
import com.evmevel.vehicle.VehicleWorld;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.block.Block;
import net.minecraft.block.BlockStairs;
import net.minecraft.block.state.IBlockState;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.init.Blocks;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.tileentity.TileEntityChest;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.WorldServer;

/**
 * Runtime checks for copy planning: scan geometry, centering, material costs,
 * channel shifts and whole-plan refusals. The test area is cleared before returning.
 */
public final class CopyPlanRuntimeChecks {
    /**
     * Bumped by every require call, including the one inside refuses, and reset only at the start
     * of run, so the printed total counts one full pass.
     */
    private static int assertions;

    /**
     * Lets refuses take lambdas and method references such as f::plan that throw checked
     * exceptions.
     */
    private interface Attempt { void run() throws Exception; }
    /**
     * The check is counted before it is tested, so a failing check is still included in the
     * counter even though the run stops there with an IllegalStateException.
     */
    private static void require(boolean value, String message) {
        assertions++;
        if (!value) throw new IllegalStateException("Copy preflight: " + message);
    }
    /**
     * Passes only when the attempt throws IllegalArgumentException whose message contains text; a
     * null text accepts any such exception. A normal return, a mismatched message or a null
     * message fails through require. Any other exception type is not caught and escapes to the
     * caller.
     */
    private static void refuses(Attempt attempt, String text) throws Exception {
        boolean refused = false;
        try { attempt.run(); } catch (IllegalArgumentException expected) {
            refused = text == null || (expected.getMessage() != null && expected.getMessage().contains(text));
        }
        require(refused, "expected whole-plan refusal: " + text);
    }
    /**
     * Looks up a block registered under the evmevel namespace by its path, for example
     * copy_controller.
     */
    private static Block block(String path) { return Block.func_149684_b("evmevel:" + path); }

    /**
     * Builds one controller with an input and an output pad and keeps the handles later steps
     * need. The constructor ends by requiring both claims to have the requested size and no shared
     * cell, so each scenario starts from a known layout.
     */
    private static final class Fixture {
        final WorldServer world; final EntityPlayerMP actor; final BlockPos base;
        final EnumFacing front, right; final CopyControllerTile owner;
        Fixture(WorldServer world, EntityPlayerMP actor, BlockPos base, EnumFacing front, int size) {
            this.world = world; this.actor = actor; this.base = base; this.front = front;
            // Clearing first removes leftovers from the previous fixture, since every fixture
            // reuses the same base.
            right = front.func_176735_f(); clear(world, base);
            world.func_180501_a(base, block("copy_controller").func_176223_P()
                .func_177226_a(BlockVandorDirectional.FACING, front), 2);
            // Lays a size by size grid on each side: side -1 or 1 picks the side, u+1 steps
            // sideways so the controller column stays free, v steps forward. With size 2 that
            // gives sideways offsets 1 and 2 on one side and -1 and -2 on the other, each at
            // forward 0 and 1, so two 4-cell squares.
            for (int side : new int[]{-1, 1}) for (int u = 0; u < size; u++)
                for (int v = 0; v < size; v++)
                    world.func_180501_a(base.func_177967_a(right, side * (u + 1)).func_177967_a(front, v),
                        block("turntable_surface").func_176223_P()
                            .func_177226_a(BlockTurntableSurface.FACING, EnumFacing.UP), 2);
            // The tile at base is read and cast to CopyControllerTile right after this, so the
            // flush has to come first.
            DeferredTileLoad.flush(world);
            owner = (CopyControllerTile) world.func_175625_s(base);
            // Default settings with an empty channel list, then the pads are claimed for the
            // actor; scenarios that need other values call settings again afterwards.
            owner.settings(1, 0, 0, ChannelList.EMPTY); owner.refreshPads(actor);
            require(owner.input.size == size && owner.output.size == size
                && Collections.disjoint(owner.input.cells, owner.output.cells),
                "matching disjoint square claims " + front + size);
        }
        /**
         * Element 0 of the scan volume is its low corner, since geometry measures extents as
         * element 1 minus element 0 plus 1. source and target therefore name the low corner of the
         * input and output prisms.
         */
        BlockPos source() { return CopyPlan.volume(owner.input, owner.height)[0]; }
        BlockPos target() { return CopyPlan.volume(owner.output, owner.height)[0]; }
        CopyPlan plan() throws Exception { return CopyPlan.prepare(owner, actor); }
        /**
         * Puts a chest at the controller's chest position and copies each given stack into the
         * slot of the same index. Tests can then overwrite a slot by its number, as quantities
         * does with slot 0.
         */
        TileEntityChest supply(ItemStack... items) {
            world.func_180501_a(owner.chest(), Blocks.field_150486_ae.func_176223_P(), 2);
            TileEntityChest chest = (TileEntityChest) world.func_175625_s(owner.chest());
            for (int i = 0; i < items.length; i++) chest.func_70299_a(i, items[i].func_77946_l());
            return chest;
        }
    }

    /**
     * Each world scenario builds a fresh fixture and sets the Creative flag itself. Order matters
     * only through the shared counter and the world box.
     */
    public static void run(WorldServer world, EntityPlayerMP actor) throws Exception {
        assertions = 0;
        BlockPos base = new BlockPos(610, 110, 210);
        boolean creative = actor.field_71075_bZ.field_75098_d;
        // Touches the 3 by 3 chunks around base by shifting block coordinates right by 4. With x
        // 610 and z 210 that is chunk 38, 13 and its neighbours 37 to 39 by 12 to 14. The cleared
        // box reaches x 605, which lies in chunk 37, so the one chunk of margin is needed.
        for (int x = -1; x <= 1; x++) for (int z = -1; z <= 1; z++)
            world.func_72964_e((base.func_177958_n() >> 4) + x, (base.func_177952_p() >> 4) + z);
        try {
            geometry();
            centering();
            // Creative for the facing loop, so plans skip chest and item accounting, as the first
            // check inside the loop requires.
            actor.field_71075_bZ.field_75098_d = true;
            for (EnumFacing front : EnumFacing.field_176754_o) {
                Fixture f = new Fixture(world, actor, base, front, 2);
                // An upside-down stair turned to the current facing. Comparing states with ==
                // below holds only if the plan keeps this exact state, so any rotation applied
                // during planning fails the check.
                IBlockState stairs = Blocks.field_150476_ad.func_176223_P()
                    .func_177226_a(BlockStairs.field_176309_a, front)
                    .func_177226_a(BlockStairs.field_176308_b, BlockStairs.EnumHalf.TOP);
                world.func_180501_a(f.source(), stairs, 2);
                CopyPlan plan = f.plan();
                require(plan.supply == null && plan.materials.isEmpty(),
                    "Creative needs no chest or item accounting");
                require(plan.result.cells.size() == 1 && plan.result.cells.get(0).state == stairs
                    && plan.original.matches(world, plan.sourceOrigin),
                    "four-facing plan preserves exact orientation and source");
                require(world.func_175623_d(f.target()), "preflight leaves output untouched");
            }
            // Each remaining scenario sets the Creative flag it needs at its start, so their order
            // here does not change their outcome.
            quantities(world, actor, base);
            inventories(world, actor, base);
            channels(world, actor, base);
            boundaries(world, actor, base);
            programmerCost(world);
        } finally {
            actor.field_71075_bZ.field_75098_d = creative;
            clear(world, base);
        }
        System.out.println("[evmevel][reprolab] copy-plan PASS assertions=" + assertions
            + " six-normal prism geometry four controller facings square claims exact Survival "
            + "inventory costs source/supply preservation Creative bypass signed/overflow "
            + "channels Programmer/slab/snow quantities");
    }

    /**
     * Covers all six normals with sizes 1, 4 and 16 and heights 1 and 16, 36 combinations,
     * building each square from the face basis at depth 0.
     */
    private static void geometry() {
        for (EnumFacing normal : EnumFacing.values())
            for (int size : new int[]{1, 4, 16})
                for (int height : new int[]{1, 16}) {
                    TurntableGeometry.Face basis = TurntableGeometry.Face.valueOf(normal.name());
                    Set<BlockPos> cells = new HashSet<>();
                    for (int u = 0; u < size; u++) for (int v = 0; v < size; v++) {
                        // Constructing a BlockPos from doubles floors each coordinate, so basis
                        // points land on whole cells.
                        double[] p = basis.point(u, v, 0.0); cells.add(new BlockPos(p[0], p[1], p[2]));
                    }
                    SquareLayout square = SquareLayout.of(cells, normal);
                    BlockPos[] b = CopyPlan.volume(square, height);
                    // Extents are multiplied as long so the product cannot overflow int before the
                    // compare; the largest case here is 16 by 16 by 16 = 4096.
                    long volume = (long)(b[1].func_177958_n() - b[0].func_177958_n() + 1)
                        * (b[1].func_177956_o() - b[0].func_177956_o() + 1)
                        * (b[1].func_177952_p() - b[0].func_177952_p() + 1);
                    require(volume == (long)size * size * height, "scan prism size/height " + normal + size + height);
                    // For every surface cell, the prism must hold the cell one step along the
                    // normal and the cell height steps along it, but not the surface cell itself.
                    // With height 1, first and last are the same position.
                    for (BlockPos cell : square.cells) {
                        BlockPos first = cell.func_177972_a(normal);
                        BlockPos last = cell.func_177967_a(normal, height);
                        require(inside(first, b) && inside(last, b) && !inside(cell, b),
                            "volume begins one block beyond surface and includes full configured height");
                    }
                    // The layout must survive write then read with the same cell set.
                    require(SquareLayout.read(square.write()).cells.equals(square.cells), "square save round trip");
                }
    }

    /**
     * Centers a fixed two-cell structure in rectangles of many shapes and checks exact states,
     * rigid motion, margins and fit limits. The snapshot taken before the loops is compared at the
     * end to prove original never changed.
     */
    public static void centering() throws Exception {
        BlockPos first = new BlockPos(2, 1, 3), last = new BlockPos(3, 2, 4);
        NBTTagCompound data = new NBTTagCompound();
        // The tile data stores its own x, y, z and an Anchor packed as a long that points at the
        // second cell, so the check can see both kinds of coordinate move by the same delta.
        data.func_74778_a("id", "evmevel:programmable_ramp");
        data.func_74768_a("x", 2); data.func_74768_a("y", 1); data.func_74768_a("z", 3);
        data.func_74772_a("Anchor", last.func_177986_g());
        data.func_74768_a("ControllerVersion", 1);
        VehicleStructure original = VehicleStructure.display(java.util.Arrays.asList(
            new VehicleStructure.Cell(first, block("programmable_ramp").func_176223_P(), data),
            new VehicleStructure.Cell(last, Blocks.field_150340_R.func_176223_P(), null)));
        NBTTagCompound before = original.write();
        for (EnumFacing normal : EnumFacing.values())
            for (int[] dimensions : new int[][]{{4,4},{5,5},{4,7},{7,4},{32,2}}) {
                int size = dimensions[0], height = dimensions[1];
                TurntableGeometry.Face basis = TurntableGeometry.Face.valueOf(normal.name());
            Set<BlockPos> pad = new HashSet<>();
            for (int u = 0; u < size; u++) for (int v = 0; v < height; v++) {
                double[] at = basis.point(u, v, 0.0);
                // The pad is shifted away from the origin. The checks below read centered
                // positions as offsets from the prism's low corner, running from 0 to the
                // available extent minus 1.
                pad.add(new BlockPos(at[0] - 20.0, at[1] + 100.0, at[2] - 30.0));
            }
            SquareLayout area = SquareLayout.rectangle(pad, normal);
            BlockPos[] volume = CopyPlan.volume(area, 8);
            // Inclusive extent per axis: along the normal it is the scan height 8, across it the
            // rectangle's sides.
            int[] available = {volume[1].func_177958_n()-volume[0].func_177958_n()+1,
                volume[1].func_177956_o()-volume[0].func_177956_o()+1,
                volume[1].func_177952_p()-volume[0].func_177952_p()+1};
            VehicleStructure centered = CopyPlan.centered(original, area, 8);
            require(centered.cells.size() == 2
                && centered.cells.get(0).state == original.cells.get(0).state
                && centered.cells.get(1).state == Blocks.field_150340_R.func_176223_P(),
                "centering preserves exact sparse blocks " + normal + size);
            // delta is taken from the first cell; the second cell must move by exactly the same
            // amount, or the structure was bent.
            BlockPos delta = centered.cells.get(0).pos.func_177973_b(first);
            require(centered.cells.get(1).pos.equals(last.func_177971_a(delta)),
                "centering is one rigid translation");
            NBTTagCompound moved = centered.cells.get(0).tileData();
            // Anchor and the stored x, y, z must all shift by delta, so links inside the tile
            // still point at the moved second cell.
            require(BlockPos.func_177969_a(moved.func_74763_f("Anchor")).equals(last.func_177971_a(delta))
                && moved.func_74762_e("x") == first.func_177958_n() + delta.func_177958_n()
                && moved.func_74762_e("y") == first.func_177956_o() + delta.func_177956_o()
                && moved.func_74762_e("z") == first.func_177952_p() + delta.func_177952_p(),
                "tile coordinates and absolute links move together");
            int[] low = {centered.cells.get(0).pos.func_177958_n(), centered.cells.get(0).pos.func_177956_o(),
                centered.cells.get(0).pos.func_177952_p()};
            int[] high = {centered.cells.get(1).pos.func_177958_n(), centered.cells.get(1).pos.func_177956_o(),
                centered.cells.get(1).pos.func_177952_p()};
            int[] n = {normal.func_82601_c(),normal.func_96559_d(),normal.func_82599_e()};
            int[] shift = {delta.func_177958_n(),delta.func_177956_o(),delta.func_177952_p()};
            // Along the normal the shift must be zero, keeping scan depth. Across it, the free
            // space before the structure (low) and after it (remaining) may differ by at most one,
            // with any odd block on the high side. Available 4 with span 2 gives 1 and 1;
            // available 5 gives 1 and 2.
            for (int axis = 0; axis < 3; axis++) if (n[axis] != 0) require(shift[axis] == 0,
                "scan depth remains unchanged");
                else {
                    int remaining = available[axis]-1-high[axis];
                    require(low[axis] >= 0 && remaining >= low[axis]
                        && remaining-low[axis] <= 1, "centered margins differ by at most one block "
                        + normal + size + axis);
                }
            // Fit limits per axis: cells at 0 and at extent span extent+1 blocks and must be
            // refused, while cells at 0 and extent-1 span exactly extent and must be accepted. For
            // a side of 4 that is 5 refused against 4 accepted; along the normal the limit is 8.
            for (int axis = 0; axis < 3; axis++) {
                int extent = available[axis];
                BlockPos end = new BlockPos(axis==0?extent:0,axis==1?extent:0,axis==2?extent:0);
                VehicleStructure oversized = VehicleStructure.display(java.util.Arrays.asList(
                    new VehicleStructure.Cell(BlockPos.field_177992_a, Blocks.field_150348_b.func_176223_P(), null),
                    new VehicleStructure.Cell(end, Blocks.field_150348_b.func_176223_P(), null)));
                refuses(() -> CopyPlan.centered(oversized, area, 8), "does not fit");
                BlockPos edge = new BlockPos(axis==0?extent-1:0,axis==1?extent-1:0,axis==2?extent-1:0);
                VehicleStructure exact = VehicleStructure.display(java.util.Arrays.asList(
                    new VehicleStructure.Cell(BlockPos.field_177992_a, Blocks.field_150348_b.func_176223_P(), null),
                    new VehicleStructure.Cell(edge, Blocks.field_150348_b.func_176223_P(), null)));
                require(CopyPlan.centered(exact, area, 8).cells.size() == 2,
                    "exact fit accepted " + normal + axis);
            }
        }
        // Compares the serialized structure with the copy taken before all 30 loop passes, so a
        // change made by any centering call, refused ones included, is caught here.
        require(before.equals(original.write()), "centering never mutates source or chip snapshot");
    }

    /**
     * Inclusive box test against low corner b[0] and high corner b[1].
     */
    private static boolean inside(BlockPos p, BlockPos[] b) {
        return p.func_177958_n() >= b[0].func_177958_n() && p.func_177956_o() >= b[0].func_177956_o()
            && p.func_177952_p() >= b[0].func_177952_p() && p.func_177958_n() <= b[1].func_177958_n()
            && p.func_177956_o() <= b[1].func_177956_o() && p.func_177952_p() <= b[1].func_177952_p();
    }

    /**
     * Survival costs: one placed state paid with two items, a layered state paid per layer, and a
     * chest with a loot table set, which Survival must refuse and Creative must copy.
     */
    private static void quantities(WorldServer world, EntityPlayerMP actor, BlockPos base) throws Exception {
        actor.field_71075_bZ.field_75098_d = false;
        Fixture slab = new Fixture(world, actor, base, EnumFacing.NORTH, 1);
        world.func_180501_a(slab.source(), Blocks.field_150334_T.func_176223_P(), 2);
        // The supply holds one stack of a single item, one short of the two the plan counts for
        // this state once slot 0 is raised.
        TileEntityChest supply = slab.supply(new ItemStack(Blocks.field_150333_U));
        NBTTagCompound before = supply.func_189515_b(new NBTTagCompound());
        // The chest NBT taken just before the refusal must match after it, so a refused plan
        // cannot have withdrawn the partial stock.
        refuses(slab::plan, "Missing material:");
        require(before.equals(supply.func_189515_b(new NBTTagCompound())) && world.func_175623_d(slab.target()),
            "slab shortage leaves supply/output untouched");
        // Replacing slot 0 with a count of 2 raises the stock to exactly what the state needs.
        supply.func_70299_a(0, new ItemStack(Blocks.field_150333_U, 2));
        CopyPlan paid = slab.plan();
        require(paid.materials.size() == 1 && paid.materials.get(0).count == 2L,
            "double slab needs two slab items");
        // The plan carries before and after snapshots of the supply. before still matches the
        // world and after does not, so the withdrawal is only described, not yet made.
        require(paid.supply.before.matches(world, paid.supply.origin)
            && !paid.supply.after.matches(world, paid.supply.origin),
            "withdrawal is planned without spending supply");

        Fixture snow = new Fixture(world, actor, base, EnumFacing.NORTH, 1);
        // The layer property is set to 7. With 7 items stocked, the plan must list one material
        // with count 7, one item per layer.
        world.func_180501_a(snow.source(), Blocks.field_150431_aC.func_176223_P()
            .func_177226_a(net.minecraft.block.BlockSnow.field_176315_a, 7), 2);
        snow.supply(new ItemStack(Blocks.field_150431_aC, 7));
        CopyPlan layers = snow.plan();
        require(layers.materials.size() == 1 && layers.materials.get(0).count == 7L,
            "seven snow layers need seven items");

        Fixture loot = new Fixture(world, actor, base, EnumFacing.NORTH, 1);
        world.func_180501_a(loot.source(), Blocks.field_150486_ae.func_176223_P(), 2);
        ((TileEntityChest) world.func_175625_s(loot.source()))
            .func_189404_a(new net.minecraft.util.ResourceLocation("minecraft:chests/simple_dungeon"), 123L);
        // One chest item is stocked, matching the single chest to copy.
        loot.supply(new ItemStack(Blocks.field_150486_ae));
        // The source tile NBT is saved so the check can show the refused plan left its loot table
        // data as it was.
        NBTTagCompound original = world.func_175625_s(loot.source()).func_189515_b(new NBTTagCompound());
        refuses(loot::plan, "Open loot");
        require(original.equals(world.func_175625_s(loot.source()).func_189515_b(new NBTTagCompound())),
            "refused Survival loot stays unopened");
        actor.field_71075_bZ.field_75098_d = true;
        CopyPlan creative = loot.plan();
        // Tag type 8 is the NBT string type, so the copied tile still names its loot table; supply
        // is null because Creative plans take no payment.
        require(creative.result.cells.get(0).tileData().func_150297_b("LootTable", 8)
            && creative.supply == null, "Creative retains unopened loot data without material chest");
    }

    /**
     * Builds a block item whose BlockEntityTag holds one slot of three items and a custom name. It
     * serves as cargo whose own contents must not be charged separately.
     */
    private static net.minecraft.item.ItemStack nested() {
        net.minecraft.item.ItemStack item = new net.minecraft.item.ItemStack(Blocks.field_190987_dv);
        NBTTagCompound data = new NBTTagCompound();
        NBTTagCompound diamond = new net.minecraft.item.ItemStack(net.minecraft.init.Items.field_151045_i, 3)
            .func_77955_b(new NBTTagCompound()); diamond.func_74774_a("Slot", (byte)0);
        net.minecraft.nbt.NBTTagList slots = new net.minecraft.nbt.NBTTagList();
        slots.func_74742_a(diamond); data.func_74782_a("Items", slots);
        data.func_74778_a("CustomName", "Preflight nested cargo");
        item.func_77983_a("BlockEntityTag", data); return item;
    }

    /**
     * Survival payment with exact-match items: the source chest has a custom name, the nested
     * carrier in slot 0 and two named items in slot 1.
     */
    private static void inventories(WorldServer world, EntityPlayerMP actor, BlockPos base) throws Exception {
        actor.field_71075_bZ.field_75098_d = false;
        Fixture f = new Fixture(world, actor, base, EnumFacing.NORTH, 1);
        world.func_180501_a(f.source(), Blocks.field_150486_ae.func_176223_P(), 2);
        TileEntityChest chest = (TileEntityChest) world.func_175625_s(f.source());
        chest.func_190575_a("Preserved source");
        net.minecraft.item.ItemStack named = new net.minecraft.item.ItemStack(net.minecraft.init.Items.field_151121_aF, 2);
        named.func_151001_c("Exact named cargo");
        net.minecraft.item.ItemStack nested = nested();
        chest.func_70299_a(0, nested); chest.func_70299_a(1, named);
        // The first supply pays for the chest with slot 0 and for the carrier with slot 1. Slot 2
        // holds the same item without the name, so the exact requirement for the named stack stays
        // unmet and planning must refuse.
        TileEntityChest supply = f.supply(new ItemStack(Blocks.field_150486_ae), nested,
            new net.minecraft.item.ItemStack(net.minecraft.init.Items.field_151121_aF, 2));
        NBTTagCompound source = chest.func_189515_b(new NBTTagCompound());
        NBTTagCompound before = supply.func_189515_b(new NBTTagCompound());
        refuses(f::plan, "Missing material:");
        require(before.equals(supply.func_189515_b(new NBTTagCompound()))
            && source.equals(chest.func_189515_b(new NBTTagCompound())),
            "wrong named-item payment cannot change source or supply");
        // Slot 2 now holds an exact copy of the named stack, and slot 26 adds seven unrelated
        // items that the planned payment must leave alone.
        supply.func_70299_a(2, named.func_77946_l());
        supply.func_70299_a(26, new net.minecraft.item.ItemStack(net.minecraft.init.Items.field_151166_bC, 7));
        // The snapshot is retaken after the restock, so the later comparison covers only what
        // planning itself did.
        before = supply.func_189515_b(new NBTTagCompound());
        CopyPlan plan = f.plan();
        // Exactly two needs are exact matches, the carrier and the named stack. No need targets
        // the item inside the carrier, so its contents travel with the paid carrier.
        require(plan.materials.stream().filter(n -> n.exact).count() == 2L,
            "nested carrier charged once as exact item plus exact named paper");
        require(plan.materials.stream().noneMatch(n -> n.item.func_77973_b() == net.minecraft.init.Items.field_151045_i),
            "contents inside paid shulker not charged twice");
        require(source.equals(chest.func_189515_b(new NBTTagCompound()))
            && before.equals(supply.func_189515_b(new NBTTagCompound()))
            && plan.original.matches(world, plan.sourceOrigin),
            "successful preflight preserves full source/supply NBT");
        // Reading the planned structures through VehicleWorld checks their tiles without placing
        // anything in the world.
        VehicleWorld result = new VehicleWorld(world, plan.result);
        TileEntityChest cloned = (TileEntityChest) result.func_175625_s(BlockPos.field_177992_a);
        require(cloned.func_70005_c_().equals("Preserved source")
            && net.minecraft.item.ItemStack.func_77989_b(cloned.func_70301_a(0), nested)
            && net.minecraft.item.ItemStack.func_77989_b(cloned.func_70301_a(1), named),
            "planned output retains names and nested item data");
        // In the planned after state, slots 0, 1 and 2 are empty and slot 26 still holds 7.
        // Payment took the chest, the carrier and the named stack and nothing else.
        VehicleWorld after = new VehicleWorld(world, plan.supply.after);
        net.minecraft.inventory.IInventory remaining = (net.minecraft.inventory.IInventory) after.func_175625_s(
            BlockPos.field_177992_a);
        require(remaining.func_70301_a(26).func_190916_E() == 7
            && remaining.func_70301_a(0).func_190926_b() && remaining.func_70301_a(1).func_190926_b()
            && remaining.func_70301_a(2).func_190926_b(),
            "planned payment spends only exact requirements");
    }

    /**
     * Channel shifts: a plate placed one step from the source gets channel 500. settings takes the
     * signed shift as its second argument, so the clone read at (0,1,0) must show 507 for 7 and
     * 493 for -7, while the source plate keeps 500.
     */
    private static void channels(WorldServer world, EntityPlayerMP actor, BlockPos base) throws Exception {
        actor.field_71075_bZ.field_75098_d = true;
        for (int delta : new int[]{7, -7}) {
            Fixture f = new Fixture(world, actor, base, EnumFacing.NORTH, 1);
            f.owner.settings(2, delta, 0, ChannelList.EMPTY);
            world.func_180501_a(f.source(), Blocks.field_150348_b.func_176223_P(), 2);
            world.func_180501_a(f.source().func_177984_a(), block("programmable_pressure_plate").func_176223_P(), 2);
            PlateTile plate = (PlateTile) world.func_175625_s(f.source().func_177984_a());
            plate.configure(ScreenHousingTextures.DEFAULT_TRAPDOOR, 1, ChannelList.of(500));
            NBTTagCompound before = plate.func_189515_b(new NBTTagCompound());
            CopyPlan plan = f.plan();
            PlateTile cloned = (PlateTile) new VehicleWorld(world, plan.result)
                .func_175625_s(new BlockPos(0,1,0));
            require(cloned.getRedstoneChannels().equals(ChannelList.of(500 + delta))
                && plate.getRedstoneChannels().equals(ChannelList.of(500)),
                "actual plate signed channel offset " + delta);
            require(before.equals(plate.func_189515_b(new NBTTagCompound()))
                && plan.original.matches(world, plan.sourceOrigin),
                "channel transform never edits source");
        }
        // Bound cases: channel Integer.MAX_VALUE shifted by 1 would wrap in int arithmetic to
        // Integer.MIN_VALUE, and channel 1 shifted by -1 gives 0. Both must be refused with text
        // containing cannot be shifted.
        for (int[] limits : new int[][]{{Integer.MAX_VALUE,1},{1,-1}}) {
            Fixture f = new Fixture(world, actor, base, EnumFacing.NORTH, 1);
            f.owner.settings(2, limits[1], 0, ChannelList.EMPTY);
            world.func_180501_a(f.source(), Blocks.field_150348_b.func_176223_P(), 2);
            world.func_180501_a(f.source().func_177984_a(), block("programmable_pressure_plate").func_176223_P(), 2);
            ((PlateTile) world.func_175625_s(f.source().func_177984_a()))
                .configure(ScreenHousingTextures.DEFAULT_TRAPDOOR, 1, ChannelList.of(limits[0]));
            // Survival mode with a stocked supply chest: the refusal must leave
            // the supply untouched.
            actor.field_71075_bZ.field_75098_d = false;
            // Both needed items are stocked, so the refusal cannot come from a shortage. The NBT
            // compare then shows the channel refusal happened before any supply change.
            TileEntityChest supply = f.supply(new ItemStack(Blocks.field_150348_b),
                new ItemStack(block("programmable_pressure_plate")));
            NBTTagCompound before = supply.func_189515_b(new NBTTagCompound());
            refuses(f::plan, "cannot be shifted");
            require(before.equals(supply.func_189515_b(new NBTTagCompound()))
                && world.func_175623_d(f.target()),
                "channel bound refusal precedes any economic mutation");
            // Creative is restored each pass, so the next fixture starts like the first.
            actor.field_71075_bZ.field_75098_d = true;
        }
    }

    /**
     * Layout and placement refusals: a pad with a missing corner, an occupied output, a source
     * block planning must reject, and a pad whose cells face different ways.
     */
    private static void boundaries(WorldServer world, EntityPlayerMP actor, BlockPos base) throws Exception {
        actor.field_71075_bZ.field_75098_d = true;
        for (EnumFacing front : EnumFacing.field_176754_o) {
            Fixture f = new Fixture(world, actor, base, front, 2);
            // With size 2 the right pad spans 1 to 2 sideways and 0 to 1 forward, so this is its
            // far corner. Removing it leaves an L of three cells that must be refused as not a
            // filled rectangle.
            BlockPos corner = base.func_177967_a(f.right, 2).func_177972_a(front);
            // The same pair of calls that clear makes for each position.
            world.func_175713_t(corner);
            world.func_180501_a(corner, Blocks.field_150350_a.func_176223_P(), 2);
            refuses(() -> f.owner.refreshPads(actor), "filled rectangle");
        }
        Fixture occupied = new Fixture(world, actor, base, EnumFacing.NORTH, 1);
        world.func_180501_a(occupied.source(), Blocks.field_150348_b.func_176223_P(), 2);
        // The target gets a block before planning, and that exact block must still be there after
        // the refusal.
        world.func_180501_a(occupied.target(), Blocks.field_150359_w.func_176223_P(), 2);
        refuses(occupied::plan, "occupied");
        require(world.func_180495_p(occupied.target()).func_177230_c() == Blocks.field_150359_w,
            "occupied output cannot be overwritten");

        Fixture immovable = new Fixture(world, actor, base, EnumFacing.NORTH, 1);
        // Planning must refuse this source with text containing unbreakable and leave the target
        // empty.
        world.func_180501_a(immovable.source(), Blocks.field_150357_h.func_176223_P(), 2);
        refuses(immovable::plan, "unbreakable");
        require(world.func_175623_d(immovable.target()), "unsupported source leaves output empty");

        Fixture mixed = new Fixture(world, actor, base, EnumFacing.NORTH, 1);
        // Replaces the pad cell nearest the controller with one facing DOWN while the rest face
        // UP, so refreshing must refuse the mixed pad.
        world.func_180501_a(base.func_177972_a(mixed.right), block("turntable_surface").func_176223_P()
            .func_177226_a(BlockTurntableSurface.FACING, EnumFacing.DOWN), 2);
        refuses(() -> mixed.owner.refreshPads(actor), "same direction");
    }

    /**
     * Cost of a multi-cell block: four Programmer cells from ProgrammerBlock.cell, with the tile
     * and its one stocked slot only on part 0, must add up to one body item and one slot item, not
     * four of each.
     */
    private static void programmerCost(WorldServer world) {
        ProgrammerBlock programmer = (ProgrammerBlock) block("data_chip_programmer");
        List<VehicleStructure.Cell> cells = new ArrayList<>();
        ProgrammerTile tile = new ProgrammerTile();
        tile.func_174878_a(BlockPos.field_177992_a);
        tile.func_70299_a(0, new net.minecraft.item.ItemStack(net.minecraft.init.Items.field_151121_aF));
        for (int part = 0; part < 4; part++) {
            BlockPos at = ProgrammerBlock.cell(BlockPos.field_177992_a, EnumFacing.NORTH, part);
            cells.add(new VehicleStructure.Cell(at, programmer.func_176223_P()
                .func_177226_a(ProgrammerBlock.PART, part),
                part == 0 ? tile.func_189515_b(new NBTTagCompound()) : null));
        }
        VehicleStructure snapshot = VehicleStructure.display(cells);
        List<CopyMaterials.Need> needs = CopyMaterials.forSnapshot(
            snapshot, new VehicleWorld(world, snapshot), false);
        // Needs are summed per item, so a charge split across several Need entries still pushes a
        // total above 1 and fails.
        long bodies = 0L, paper = 0L;
        for (CopyMaterials.Need need : needs) {
            if (need.item.func_77973_b() == net.minecraft.item.Item.func_150898_a(programmer)) bodies += need.count;
            if (need.item.func_77973_b() == net.minecraft.init.Items.field_151121_aF) paper += need.count;
        }
        require(bodies == 1L && paper == 1L,
            "four-cell Programmer costs one body and its single-slot item once");
    }

    /**
     * Resets an 11 by 8 by 11 box, -5 to 5 on x and z and -2 to 5 on y, 968 positions in all, with
     * two calls per position.
     */
    private static void clear(WorldServer world, BlockPos base) {
        for (BlockPos cursor : BlockPos.func_177980_a(base.func_177982_a(-5,-2,-5), base.func_177982_a(5,5,5))) {
            BlockPos p = cursor.func_185334_h(); world.func_175713_t(p);
            world.func_180501_a(p, Blocks.field_150350_a.func_176223_P(), 2);
        }
    }
    /**
     * Private constructor: the class offers only static checks and cannot be instantiated.
     */
    private CopyPlanRuntimeChecks() {}
}
