/*
 * Exercises canopy and cockpit interactions on a live server world through real player actions,
 * and throws IllegalStateException as soon as an expectation fails. configuration aims the player
 * down at a canopy cell and then at the cockpit box in that same cell, clicks each with a
 * Configurizer in survival and then creative, and checks which container opens. movement places
 * each canopy variant over the cockpit's raised rear cell, slides the seat out and back, and
 * checks ownership, collision, saved state and helper cleanup. Both methods restore the player or
 * cockpit state they change in finally blocks, and print a PASS line only when every check has
 * held.
 */
package com.evmevel.client;

import com.evmevel.blocks.BlockCanopy;
import com.evmevel.cockpit.CockpitAssembly;
import com.evmevel.cockpit.CockpitReservations;
import com.evmevel.container.ContainerCockpit;
import com.evmevel.container.ContainerLargeCanopy;
import com.evmevel.items.ModItems;
import com.evmevel.tiles.TileEntityCanopy;
import com.evmevel.tiles.TileEntityCockpit;
import com.evmevel.tiles.TileEntityCockpitPart;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.block.Block;
import net.minecraft.block.properties.IProperty;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.util.EnumActionResult;
import net.minecraft.util.EnumHand;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.RayTraceResult;
import net.minecraft.util.math.Vec3d;
import net.minecraft.world.World;

// These checks click the block actually hit by a ray from the player's eye,
// holding the Configurizer in both survival and creative mode.
final class CockpitCanopyInteractionChecks {
    /**
     * Every failed check goes through here, so a failure message always starts with the same
     * prefix followed by what was being checked.
     */
    private static void require(boolean value, String what) {
        if (!value) {
            throw new IllegalStateException("cockpit canopy interaction: " + what);
        }
    }

    static void configuration(TileEntityCockpit cockpit, TileEntityCanopy canopy, EntityPlayerMP player) {
        // Canopies that report themselves as not configurable are skipped entirely, and no PASS
        // line is printed for them.
        if (!canopy.configurable()) {
            return;
        }
        final World world = cockpit.func_145831_w();

        // Position, view angles, held item and creative flag are all captured here so the finally
        // block can put the player back exactly as it was.
        final Vec3d old = player.func_174791_d();
        final float yaw = player.field_70177_z;
        final float pitch = player.field_70125_A;
        final ItemStack held = player.func_184614_ca();
        final boolean creative = player.field_71075_bZ.field_75098_d;
        try {
            // The survival pass runs first and the creative pass second, so each pass has to open
            // both containers.
            for (boolean mode : new boolean[] { false, true }) {
                player.field_71075_bZ.field_75098_d = mode;
                // A new Configurizer is put in the main hand on each pass, because click() uses
                // whatever the main hand holds.
                player.func_184611_a(EnumHand.MAIN_HAND, new ItemStack(ModItems.CONFIGURIZER));
                BlockPos cell = canopy.func_174877_v();
                // The eye is placed 2.5 blocks above the centre of the canopy cell while looking
                // straight down, so with a cell at y=64 the eye sits at 66.5 and the 5-block ray
                // reaches 61.5, past the whole cell.
                aim(player, new Vec3d(cell).func_72441_c(0.5, 2.5, 0.5));
                RayTraceResult hit = world.func_147447_a(player.func_174824_e(1.0F),
                        player.func_174824_e(1.0F).func_178787_e(player.func_70040_Z().func_186678_a(5.0)),
                        false, false, false);
                require(hit != null && world.func_180495_p(hit.func_178782_a()).func_177230_c() instanceof BlockCanopy,
                        "visible canopy ray");
                click(player, hit);
                // The open container has to be the large-canopy container bound to the canopy's
                // owner tile, not the clicked tile itself.
                require(player.field_71070_bA instanceof ContainerLargeCanopy
                        && ((ContainerLargeCanopy)player.field_71070_bA).tile == canopy.owner(),
                        "Configurator opens canopy above cockpit in " + (mode ? "creative" : "survival"));
                // The screen is closed after each check, so the next click starts with no
                // container open.
                player.func_71053_j();

                // These are the cockpit collision boxes in block-local coordinates for the shared
                // cell, and the first box is the one aimed at.
                List<AxisAlignedBB> body = CockpitAssembly.boxes(world, cell);
                require(!body.isEmpty(), "shared cockpit geometry");
                // The box is offset by the cell position to move it into world coordinates before
                // its centre and top are used.
                AxisAlignedBB box = body.get(0).func_186670_a(cell);
                // The eye is placed 0.01 above the top face at the box centre, so the 3-block
                // downward ray has to hit the cockpit geometry first.
                aim(player, new Vec3d((box.field_72340_a + box.field_72336_d) / 2.0, box.field_72337_e + 0.01,
                                (box.field_72339_c + box.field_72334_f) / 2.0));
                hit = world.func_147447_a(player.func_174824_e(1.0F),
                        player.func_174824_e(1.0F).func_178787_e(player.func_70040_Z().func_186678_a(3.0)),
                        false, false, false);
                require(hit != null, "visible cockpit ray");
                click(player, hit);
                require(player.field_71070_bA instanceof ContainerCockpit
                        && ((ContainerCockpit)player.field_71070_bA).tile == cockpit,
                        "Configurator still opens exposed cockpit through shared cell");
                player.func_71053_j();
            }
        } finally {
            // The screen is closed again here because a failed require can exit the loop while a
            // container is still open.
            player.func_71053_j();
            player.func_184611_a(EnumHand.MAIN_HAND, held);
            player.field_71075_bZ.field_75098_d = creative;
            player.func_70107_b(old.field_72450_a, old.field_72448_b, old.field_72449_c);
            player.field_70177_z = yaw;
            player.field_70125_A = pitch;
        }
        System.out.println("[evmevel][reprolab] cockpit-canopy-configurizer PASS " + canopy.block().kind + "/" + canopy.facing());
    }

    private static void aim(EntityPlayerMP player, Vec3d eye) {
        // The entity position is its feet, so the eye height is subtracted to put the eye exactly
        // on the requested point.
        player.func_70107_b(eye.field_72450_a, eye.field_72448_b - player.func_70047_e(), eye.field_72449_c);
        // A pitch of 90 looks straight down, and the yaw then has no effect on the ray direction.
        player.field_70125_A = 90.0F;
        player.field_70177_z = 0.0F;
    }

    private static void click(EntityPlayerMP player, RayTraceResult hit) {
        BlockPos p = hit.func_178782_a();
        // The hit point is passed relative to the block corner, so a hit at (10.5, 65.0, 3.25) on
        // block (10, 64, 3) is passed as (0.5, 1.0, 0.25). Any result other than SUCCESS fails the
        // check.
        require(player.field_71134_c.func_187251_a(player, player.field_70170_p, player.func_184614_ca(),
                EnumHand.MAIN_HAND, p, hit.field_178784_b,
                (float)(hit.field_72307_f.field_72450_a - p.func_177958_n()),
                (float)(hit.field_72307_f.field_72448_b - p.func_177956_o()),
                (float)(hit.field_72307_f.field_72449_c - p.func_177952_p())) == EnumActionResult.SUCCESS,
                "actual Configurizer click");
    }

    static void movement(TileEntityCockpit cockpit, EntityPlayerMP player) {
        World world = cockpit.func_145831_w();
        BlockPos shared = null;
        // The shared cell is the first rear reservation that lies exactly one level above the
        // cockpit, and the check fails if there is none.
        for (BlockPos cell : CockpitReservations.rear(cockpit, cockpit.facing())) {
            if (cell.func_177956_o() == cockpit.func_174877_v().func_177956_o() + 1) {
                shared = cell;
                break;
            }
        }
        require(shared != null, "raised rear seat sweep");
        // This snapshot of the cockpit is reloaded after each canopy variant and again in finally,
        // so each variant starts from the same seat state.
        NBTTagCompound original = cockpit.func_189515_b(new NBTTagCompound());
        Vec3d old = player.func_174791_d();
        try {
            // The player is moved 5 blocks along x and z from the cockpit and used only as the
            // placer and toggler.
            player.func_70107_b(cockpit.func_174877_v().func_177958_n() + 5,
                    cockpit.func_174877_v().func_177956_o(), cockpit.func_174877_v().func_177952_p() + 5);

            for (String id : new String[] { "canopy", "long_canopy" }) {
                BlockCanopy block = (BlockCanopy)Block.func_149684_b("evmevel:" + id);
                // The anchor is offset forward by length - 1, so a canopy of length 1 is anchored
                // on the shared cell itself.
                BlockPos anchor = shared.func_177967_a(cockpit.facing(), block.length - 1);
                require(block.fits(world, anchor, cockpit.facing()), "canopy fixture fits");
                // The state is placed with its facing matched to the cockpit, using flag 2, and
                // the block's placement hook then runs with the player as placer.
                world.func_180501_a(anchor, block.func_176223_P().func_177226_a((IProperty)BlockCanopy.FACING, cockpit.facing()), 2);
                block.func_180633_a(world, anchor, world.func_180495_p(anchor), player, new ItemStack(block));
                TileEntityCanopy canopy = TileEntityCanopy.at(world, anchor);
                // The canopy cells are copied here so that the check after the seat returns can
                // confirm each of them still holds this canopy block.
                List<BlockPos> cells = new ArrayList<>(canopy.cells());

                require(cockpit.toggleSeat(player), "seat extends beneath " + id + ": " + cockpit.seatBlockReason);
                // The extended seat is checked right after the slide has been marked as finished.
                finish(cockpit);
                require(CockpitAssembly.root(world, shared) == cockpit, "shared rear canopy resolves extended seat");
                require(!CockpitAssembly.boxes(world, shared).isEmpty(), "extended seat collision survives shared canopy");

                // This is a save-then-load round trip, so the shared cell must still resolve to
                // this cockpit after reloading from its own NBT.
                cockpit.func_145839_a(cockpit.func_189515_b(new NBTTagCompound()));
                require(CockpitAssembly.root(world, shared) == cockpit, "shared rear survives saved seat state");
                require(cockpit.toggleSeat(player), "seat returns beneath " + id);
                finish(cockpit);
                TileEntityCockpitPart foreign = null;
                for (BlockPos cell : CockpitReservations.rear(cockpit, cockpit.facing())) {
                    if (world.func_175625_s(cell) instanceof TileEntityCockpitPart) {
                        foreign = (TileEntityCockpitPart)world.func_175625_s(cell);
                        break;
                    }
                }
                require(foreign != null, "rear helper exists before returned-seat cleanup");
                BlockPos savedAnchor = foreign.anchor;
                // The helper's anchor is pointed 40 blocks away so that the tick sees it as owned
                // by something else and must leave it in place. The saved anchor is put back
                // before the second tick, which then has to clear every rear helper.
                foreign.anchor = cockpit.func_174877_v().func_177982_a(40, 0, 0);
                CockpitReservations.tick(cockpit);
                require(world.func_175625_s(foreign.func_174877_v()) == foreign,
                        "returned-seat cleanup preserves a helper with another saved owner");
                foreign.anchor = savedAnchor;
                CockpitReservations.tick(cockpit);
                for (BlockPos cell : CockpitReservations.rear(cockpit, cockpit.facing())) {
                    require(!(world.func_175625_s(cell) instanceof TileEntityCockpitPart),
                            "all returned rear helpers released beneath " + id);
                }
                for (BlockPos cell : cells) {
                    require(world.func_180495_p(cell).func_177230_c() == block,
                            "return releases only seat helpers, never canopy");
                }
                // The canopy is removed without drops, and the snapshot is reloaded so the next
                // variant starts from the original seat state.
                world.func_175655_b(anchor, false);
                cockpit.func_145839_a(original);
            }
        } finally {
            player.func_70107_b(old.field_72450_a, old.field_72448_b, old.field_72449_c);
            cockpit.func_145839_a(original);
        }
        System.out.println("[evmevel][reprolab] cockpit-canopy-seat PASS " + cockpit.facing() + " extend return persistence collision canopy preservation");
    }

    private static void finish(TileEntityCockpit tile) {
        // The saved slide start time is moved 30 ticks into the past and reloaded into the tile,
        // so the seat behaves as if the slide began that long ago.
        NBTTagCompound tag = tile.func_189515_b(new NBTTagCompound());
        tag.func_74775_l("CockpitSeatSlide").func_74772_a("Started", tile.func_145831_w().func_82737_E() - 30L);
        tile.func_145839_a(tag);
    }
}
