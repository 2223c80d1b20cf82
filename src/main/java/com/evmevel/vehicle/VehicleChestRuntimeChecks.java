/*
 * Exercises chests and couplers carried on a vehicle against a live server world and a real
 * player, and throws an IllegalStateException on the first expectation that fails. run saves the
 * actor's inventory, cursor stack, position and rotation. It then builds a fresh vehicle through
 * craft for each of 16 combinations: single or double chest, Taxi or Hover, and four headings. For
 * each one it spawns the vehicle and runs ray selection, right-click, container clicks, snapshot
 * encode and reload, reach checks, transfer closure, locks and coupler dialogs against it. Every
 * check goes through require, which also counts assertions for the final PASS line, and the
 * finally block restores the actor's saved state.
 */
package com.evmevel.vehicle;

import com.evmevel.blocks.BlockPilotSeat;
import com.evmevel.blocks.ModBlocks;
import com.evmevel.coupler.BlockCoupler;
import com.evmevel.coupler.ContainerCoupler;
import com.evmevel.coupler.TileCoupler;
import com.evmevel.items.ModItems;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.block.Block;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.init.Blocks;
import net.minecraft.init.Items;
import net.minecraft.inventory.ClickType;
import net.minecraft.inventory.Container;
import net.minecraft.inventory.ContainerChest;
import net.minecraft.inventory.IInventory;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.nbt.NBTTagList;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.tileentity.TileEntityChest;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.EnumHand;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.Vec3d;
import net.minecraft.world.LockCode;
import net.minecraft.world.WorldServer;

public final class VehicleChestRuntimeChecks {
    /**
     * Count of require calls in the current run, reset at the start of run and printed in the PASS
     * line; being static, it is shared by every caller.
     */
    private static int assertions;

    /**
     * The counter is bumped before the test, so the count includes a failing check, and the prefix
     * marks failures as coming from this suite.
     */
    private static void require(boolean value, String why) {
        assertions++;
        if (!value) throw new IllegalStateException("Vehicle chest: " + why);
    }

    /**
     * Throws on the first failed check; the PASS line prints only when all 16 cases complete,
     * since a failure propagates out through the finally block.
     */
    public static void run(WorldServer world, EntityPlayerMP actor) throws Exception {
        assertions = 0;
        // The inventory as NBT, a copy of the cursor stack, and the position and rotation are
        // captured here and written back in the finally block, so a run leaves the player as it
        // found them.
        NBTTagList inventory = actor.field_71071_by.func_70442_a(new NBTTagList());
        ItemStack cursor = actor.field_71071_by.func_70445_o().func_77946_l();
        double x = actor.field_70165_t;
        double y = actor.field_70163_u;
        double z = actor.field_70161_v;
        float yaw = actor.field_70177_z;
        float pitch = actor.field_70125_A;
        // Counts combinations that finished every check, 2 × 2 × 4 = 16 on a full pass.
        int cases = 0;
        try {
            // The loops cover single versus paired chest, Taxi versus Hover, and headings that
            // include 37, which is not a right angle, so the rotation math is also checked
            // off-axis.
            for (boolean pair : new boolean[] {false, true})
                for (boolean hover : new boolean[] {false, true})
                    for (float heading : new float[] {0F, 37F, 90F, 270F}) {
                        // Resets the actor at the start of each case, so nothing from an earlier
                        // case sits in inventory slots 0 or 1 or on the cursor, which the checks
                        // below inspect.
                        actor.func_71053_j();
                        actor.field_71071_by.func_174888_l();
                        actor.field_71071_by.func_70437_b(ItemStack.field_190927_a);
                        EntityGroundVehicle craft = craft(world, pair);
                        craft.field_70177_z = heading;
                        craft.hover = hover;
                        // All 16 cases reuse these coordinates, and each case removes its vehicle
                        // before the next one spawns.
                        craft.func_70107_b(1344D, 118D, 300D);
                        // Make sure the chunks around the test position are loaded
                        world.func_175726_f(new BlockPos(craft));
                        world.func_175726_f(new BlockPos(craft.field_70165_t - 8D, 118D, craft.field_70161_v - 8D));
                        world.func_175726_f(new BlockPos(craft.field_70165_t + 8D, 118D, craft.field_70161_v + 8D));
                        // Spawned only after the surrounding chunks are loaded; from here on, any
                        // failure passes through the catch that kills and unregisters this craft.
                        world.func_72838_d(craft);
                        try {
                            // Local cell (0,1,0) is the first chest built by craft, the one
                            // holding the named cargo in slot 0.
                            BlockPos local = new BlockPos(0, 1, 0);
                            Vec3d center = craft.toWorld(new Vec3d(local).func_72441_c(.5D, .5D, .5D));
                            // The eye sits 2.5 blocks back along local z from the chest center (-2
                            // versus +0.5) at the same height, so the ray meets the chest face at
                            // any heading.
                            Vec3d eye = craft.toWorld(new Vec3d(local).func_72441_c(.5D, .5D, -2D));
                            Vec3d delta = center.func_178788_d(eye);
                            // Yaw toward the chest comes from atan2(-dx, dz): a delta straight
                            // along +z gives 0 degrees, and one along -x gives atan2(d, 0) = 90
                            // degrees.
                            float look = (float) Math.toDegrees(Math.atan2(-delta.field_72450_a, delta.field_72449_c));
                            // Eye height is subtracted so the player's eyes, not its feet, land on
                            // eye; a pitch of 0 keeps the ray level.
                            actor.field_71135_a.func_147364_a(eye.field_72450_a, eye.field_72448_b - actor.func_70047_e(), eye.field_72449_c, look, 0F);
                            VehicleInteraction.Target target = VehicleInteraction.pointed(actor);
                            require(target != null && target.craft == craft && target.hit.action == VehicleSelection.Action.CHEST,
                                "ordinary surface ray selects chest at yaw " + heading);
                            require(VehicleInteraction.supported(actor, target) && VehicleInteraction.activate(actor, target),
                                "normal right click opens a carried chest");
                            require(actor.field_71070_bA instanceof ContainerChest, "native chest container");
                            ContainerChest container = (ContainerChest) actor.field_71070_bA;
                            IInventory lower = container.func_85151_d();
                            // Expects 27 slots for one chest and 54 when pair joins both chest
                            // cells into one inventory.
                            require(lower.func_70302_i_() == (pair ? 54 : 27) && container.func_75145_c(actor),
                                "native single/double rows use physical reach in " + (hover ? "Hover" : "Taxi"));
                            actor.field_71071_by.func_70299_a(0, new ItemStack(Items.field_151045_i, 5));
                            // Container slots list the chest's 27 or 54 first, then 27
                            // main-inventory slots, then 9 hotbar slots, so chest size + 27 (54
                            // for a single chest) is player inventory index 0, where the 5 items
                            // were just placed.
                            container.func_82846_b(actor, lower.func_70302_i_() + 27);
                            require(actor.field_71071_by.func_70301_a(0).func_190926_b(), "native shift insert moves actual player stack");
                            require(total(lower, Items.field_151045_i) == 5, "inserted items live in carried inventory");
                            // Chest slot 0 holds the 7 named cargo items placed by craft, and a
                            // plain pickup must move all 7 to the cursor.
                            container.func_184996_a(0, 0, ClickType.PICKUP, actor);
                            require(actor.field_71071_by.func_70445_o().func_77973_b() == Items.field_151166_bC
                                && actor.field_71071_by.func_70445_o().func_190916_E() == 7, "native pickup removes saved named cargo");
                            // Chest size + 28 maps to player inventory index 1, which is why the
                            // check reads slot 1 for the 7 items.
                            container.func_184996_a(lower.func_70302_i_() + 28, 0, ClickType.PICKUP, actor);
                            require(actor.field_71071_by.func_70445_o().func_190926_b()
                                && actor.field_71071_by.func_70301_a(1).func_190916_E() == 7, "native putdown transfers cargo into player inventory");
                            // Signals are persisted before the structure is encoded; the decoded
                            // copy must then show slot 0 emptied and the chest name kept.
                            craft.signals.persist();
                            VehicleStructure saved = VehicleStructure.decode(craft.structure.encode());
                            VehicleWorld reloaded = new VehicleWorld(world, saved);
                            TileEntityChest copy = (TileEntityChest) reloaded.func_175625_s(local);
                            require(copy.func_70301_a(0).func_190926_b()
                                && saved.at(local).tileData().func_74779_i("CustomName").equals("Cargo bay"),
                                "snapshot/reload preserves removal and custom chest name");
                            // Sums over every reloaded chest tile rather than only local, because
                            // with a pair the shift insert can land in either half; exactly 5
                            // means nothing was lost or duplicated.
                            int diamonds = 0;
                            for (TileEntity tile : reloaded.tiles.values())
                                if (tile instanceof TileEntityChest) diamonds += total((TileEntityChest) tile, Items.field_151045_i);
                            require(diamonds == 5, "snapshot/reload preserves inserted items exactly once");
                            // Builds a tile compound with a longer name, asks saved to predict the
                            // encoded length with that one replacement, then encodes a rebuilt
                            // structure to compare against the prediction.
                            NBTTagCompound longer = copy.func_189515_b(new NBTTagCompound());
                            longer.func_74778_a("CustomName", "Cargo bay with extended inventory label");
                            Map<BlockPos, NBTTagCompound> one = new HashMap<BlockPos, NBTTagCompound>();
                            one.put(local, longer);
                            int predicted = saved.lengthWithTiles(one);
                            List<VehicleStructure.Cell> changedCells = new ArrayList<VehicleStructure.Cell>();
                            for (VehicleStructure.Cell cell : saved.cells)
                                changedCells.add(cell.pos.equals(local) ? new VehicleStructure.Cell(local, cell.state, longer) : cell);
                            VehicleStructure changed = new VehicleStructure(changedCells, saved.seat, saved.facing, saved.gearCount);
                            require(predicted == changed.encode().length, "changed chest tile byte count equals complete serialized vehicle");
                            // After inheriting saved's cached length, a call with no overrides
                            // must still return the predicted size for the changed structure.
                            changed.inheritEncodedLength(saved);
                            require(changed.lengthWithTiles(Collections.<BlockPos, NBTTagCompound>emptyMap()) == predicted,
                                "cached size follows an immutable chest update");
                            actor.func_71053_j();
                            require(VehicleChests.inventory(actor, craft, local) != null, "inventory reopens after edits");
                            // Moves 20 blocks along world x from the chest center, so both the
                            // still-open inventory and a fresh lookup must refuse access.
                            actor.field_71135_a.func_147364_a(center.field_72450_a + 20D, center.field_72448_b, center.field_72449_c, 0F, 0F);
                            require(!lower.func_70300_a(actor) && VehicleChests.inventory(actor, craft, local) == null,
                                "moving out of actual reach denies stale window");
                            // Returns to the eye position so the next open is within reach again.
                            actor.field_71135_a.func_147364_a(eye.field_72450_a, eye.field_72448_b - actor.func_70047_e(), eye.field_72449_c, look, 0F);
                            VehicleChests.open(actor, craft, local);
                            require(actor.field_71070_bA instanceof ContainerChest, "reopen for transfer guard");
                            Container stale = actor.field_71070_bA;
                            // Turning transfer on must by itself close the chest window, leaving
                            // the player's default container, and the stale window must fail its
                            // use check; it is turned off again so the lock checks can open
                            // windows.
                            craft.setTransferInProgress(true);
                            require(actor.field_71070_bA == actor.field_71069_bz && !stale.func_75145_c(actor),
                                "ownership transfer closes native window before mutation");
                            craft.setTransferInProgress(false);
                            TileEntityChest live = (TileEntityChest) craft.view.func_175625_s(local);
                            // Locks the live tile in craft.view, not the saved snapshot; with a
                            // pair, the neighboring chest cell gets the same code.
                            live.func_174892_a(new LockCode("Dock key"));
                            if (pair) ((TileEntityChest) craft.view.func_175625_s(local.func_177974_f())).func_174892_a(new LockCode("Dock key"));
                            // With an empty hand, open must leave the default container because
                            // nothing matches the lock.
                            actor.func_184611_a(EnumHand.MAIN_HAND, ItemStack.field_190927_a);
                            VehicleChests.open(actor, craft, local);
                            require(actor.field_71070_bA == actor.field_71069_bz, "native chest lock denies unmatched held item");
                            // A stack renamed to the lock code "Dock key" is expected to unlock
                            // the chest.
                            ItemStack key = new ItemStack(Items.field_151055_y);
                            key.func_151001_c("Dock key");
                            actor.func_184611_a(EnumHand.MAIN_HAND, key);
                            VehicleChests.open(actor, craft, local);
                            require(actor.field_71070_bA instanceof ContainerChest, "native named key unlocks carried chest");
                            actor.func_71053_j();
                            // The two coupler cells from craft, a full block at (0,0,0) and a slab
                            // at (1,0,0); couplingHeight sets the aim height so the ray hits each
                            // shape's surface.
                            for (BlockPos head : new BlockPos[] {new BlockPos(0, 0, 0), new BlockPos(1, 0, 0)}) {
                                double height = BlockCoupler.couplingHeight(craft.view.func_180495_p(head));
                                // Same approach geometry as for the chest: 2.5 blocks back along
                                // local z, at the coupling height.
                                Vec3d approach = craft.toWorld(new Vec3d(head).func_72441_c(.5D, height, -2D));
                                Vec3d aim = craft.toWorld(new Vec3d(head).func_72441_c(.5D, height, .5D));
                                Vec3d facing = aim.func_178788_d(approach);
                                float bearing = (float) Math.toDegrees(Math.atan2(-facing.field_72450_a, facing.field_72449_c));
                                actor.field_71135_a.func_147364_a(approach.field_72450_a, approach.field_72448_b - actor.func_70047_e(), approach.field_72449_c, bearing, 0F);
                                actor.func_184611_a(EnumHand.MAIN_HAND, ItemStack.field_190927_a);
                                VehicleInteraction.Target coupler = VehicleInteraction.pointed(actor);
                                require(coupler != null && coupler.hit.action == VehicleSelection.Action.COUPLER && coupler.hit.cell.pos.equals(head),
                                    "carried full/slab coupler ordinary surface ray");
                                TileCoupler headTile = (TileCoupler) craft.view.func_175625_s(head);
                                // before is the request state ahead of any click; the first plain
                                // activation must flip it and open no window.
                                boolean before = headTile.requested();
                                require(VehicleInteraction.activate(actor, coupler) && headTile.requested() != before
                                    && actor.field_71070_bA == actor.field_71069_bz,
                                    "ordinary carried coupler interaction toggles without dialog");
                                // While sneaking, activation must open the coupler dialog and
                                // leave the state as the first click set it, still different from
                                // before.
                                actor.func_70095_a(true);
                                require(VehicleInteraction.activate(actor, coupler) && actor.field_71070_bA instanceof ContainerCoupler
                                    && headTile.requested() != before, "sneak carried interaction opens dialog without toggling");
                                actor.func_71053_j();
                                actor.func_70095_a(false);
                                // Sneak is cleared and the configurizer held; it alone must open
                                // the same dialog type.
                                actor.func_184611_a(EnumHand.MAIN_HAND, new ItemStack(ModItems.CONFIGURIZER));
                                require(VehicleInteraction.activate(actor, coupler) && actor.field_71070_bA instanceof ContainerCoupler,
                                    "Configurator opens the same carried coupler dialog");
                                ContainerCoupler menu = (ContainerCoupler) actor.field_71070_bA;
                                // Local cell coordinates packed into 6-bit fields (x, y, z)
                                int packed = head.func_177958_n() | head.func_177956_o() << 6 | head.func_177952_p() << 12;
                                // With head (1,0,0), packed is 1 | 0 | 0 = 1, and (0,0,0) packs to
                                // 0; each coordinate must stay within 0..63 or the fields overlap.
                                // resolve must yield a container bound to the very tile the open
                                // dialog uses.
                                ContainerCoupler resolved = ContainerCoupler.resolve(actor, world, craft.func_145782_y(), packed, Integer.MIN_VALUE);
                                require(resolved != null && resolved.tile == menu.tile, "packed carried dialog resolves exact current tile");
                                actor.func_71053_j();
                            }
                        } catch (Throwable e) {
                            // On any failure, closes the window, kills the craft and removes it
                            // from VehicleLookup before rethrowing, so no vehicle is left at the
                            // test spot.
                            actor.func_71053_j();
                            craft.func_70106_y();
                            VehicleLookup.remove(craft);
                            throw e;
                        }
                        // Counted only after every check in this case passed; the same cleanup as
                        // in the catch then runs.
                        cases++;
                        actor.func_71053_j();
                        craft.func_70106_y();
                        VehicleLookup.remove(craft);
                    }
        } finally {
            // Runs on both pass and failure, closing any window and writing back the inventory,
            // cursor and pose captured at the start.
            actor.func_71053_j();
            actor.field_71071_by.func_70443_b(inventory);
            actor.field_71071_by.func_70437_b(cursor);
            actor.field_71135_a.func_147364_a(x, y, z, yaw, pitch);
        }
        // Reached only if no check threw, so cases is 16 here.
        System.out.println("[evmevel][reprolab] vehicle-chests PASS cases=" + cases + " assertions=" + assertions
            + " actual ray/rightclick native27/54slot windows Taxi/Hover arbitrary yaw pickup/shiftinsert saved inventories locks physical reach transfer closure");
    }

    /**
     * Adds up the stack sizes of item across every slot of any IInventory, whether a container
     * half, a double-chest view or a reloaded tile; returns 0 when nothing matches.
     */
    private static int total(IInventory inventory, Item item) {
        int result = 0;
        for (int slot = 0; slot < inventory.func_70302_i_(); slot++) {
            ItemStack stack = inventory.func_70301_a(slot);
            if (stack.func_77973_b() == item) result += stack.func_190916_E();
        }
        return result;
    }

    /**
     * Builds a new vehicle on each call: a two-cell pilot seat at (2,0,1) and (2,1,1), a
     * controller at (2,0,0), one or two chests at (i,1,0) named "Cargo bay", and couplers at
     * (0,0,0) and (1,0,0). The structure faces north, with 3 as its gear count.
     */
    private static EntityGroundVehicle craft(WorldServer world, boolean pair) {
        List<VehicleStructure.Cell> cells = new ArrayList<VehicleStructure.Cell>();
        BlockPos seat = new BlockPos(2, 0, 1);
        cells.add(new VehicleStructure.Cell(seat, ModBlocks.PILOT_SEAT.func_176223_P(), null));
        cells.add(new VehicleStructure.Cell(seat.func_177984_a(), ModBlocks.PILOT_SEAT.func_176223_P().func_177226_a(BlockPilotSeat.UPPER, true), null));
        Block control = Block.func_149684_b("evmevel:vehicle_controller");
        TileEntity tile = control.createTileEntity(world, control.func_176223_P());
        tile.func_174878_a(new BlockPos(2, 0, 0));
        cells.add(new VehicleStructure.Cell(tile.func_174877_v(), control.func_176223_P(), tile.func_189515_b(new NBTTagCompound())));
        for (int i = 0; i < (pair ? 2 : 1); i++) {
            TileEntityChest chest = new TileEntityChest();
            chest.func_174878_a(new BlockPos(i, 1, 0));
            chest.func_190575_a("Cargo bay");
            // Only chest 0 gets the 7 named cargo items, so with a pair the cargo still exists
            // once and the pickup check at chest slot 0 finds it.
            if (i == 0) {
                ItemStack cargo = new ItemStack(Items.field_151166_bC, 7);
                cargo.func_151001_c("Original cargo");
                chest.func_70299_a(0, cargo);
            }
            cells.add(new VehicleStructure.Cell(chest.func_174877_v(), Blocks.field_150486_ae.func_176223_P(), chest.func_189515_b(new NBTTagCompound())));
        }
        for (int i = 0; i < 2; i++) {
            // i = 0 gives the full square coupler and i = 1 the slab, matching the two heads that
            // run aims at.
            Block coupler = Block.func_149684_b(i == 0 ? "evmevel:square_coupler" : "evmevel:vehicle_coupler_slab");
            TileEntity member = coupler.createTileEntity(world, coupler.func_176223_P());
            member.func_174878_a(new BlockPos(i, 0, 0));
            cells.add(new VehicleStructure.Cell(member.func_174877_v(), coupler.func_176223_P(), member.func_189515_b(new NBTTagCompound())));
        }
        EntityGroundVehicle craft = new EntityGroundVehicle(world);
        craft.install(new VehicleStructure(cells, seat, EnumFacing.NORTH, 3));
        return craft;
    }

    /**
     * Private constructor: the class only holds static checks and is never instantiated.
     */
    private VehicleChestRuntimeChecks() {}
}
