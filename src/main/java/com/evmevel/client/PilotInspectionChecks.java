/*
 * Runs a client-tick state machine that stages a pilot seat on the integrated server, checks the
 * resulting seat dialog, and then checks the seat's height. Server-side work is scheduled as tasks
 * whose Future is kept in pending. Each tick waits until that task is done before any counter
 * moves on. The setup, dialog check and height check run once for scenario 0 and once for scenario
 * 1, where extra blocks are placed beside the seat. Control then passes to
 * CapturedPilotInspectionChecks until it reports done.
 */
package com.evmevel.client;

import com.evmevel.blocks.BlockPilotSeat;
import com.evmevel.blocks.ModBlocks;
import com.evmevel.items.ModItems;
import com.evmevel.tiles.TileEntityPilotSeat;
import com.evmevel.vehicle.VehicleService;

import java.io.File;
import java.util.concurrent.Future;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiButton;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.init.Blocks;
import net.minecraft.item.ItemStack;
import net.minecraft.util.math.BlockPos;

/** Live GUI/network state machine for the integrated pilot-seat validation screens. */
public final class PilotInspectionChecks
{
    /**
     * Ticks counted since the last server task finished, or since an explicit reset.
     */
    private static int ticks;
    private static int state;
    /**
     * Zero for the first pass and one for the oversized pass; it reaches two only when the passes
     * are finished.
     */
    private static int scenario;
    private static Future<?> pending;
    private static final BlockPos POS = new BlockPos(8, 100, 8);

    private static void require(boolean ok, String text)
    {
        if (!ok) throw new IllegalStateException("pilot-inspection: " + text);
    }

    public static void tick(final Minecraft mc) throws Exception
    {
        if (mc.field_71441_e == null || mc.field_71439_g == null || mc.func_71401_C() == null) return;
        if (pending != null)
        {
            if (!pending.isDone()) return;
            // get rethrows any exception from the server task, so a failed require on the server
            // thread stops tick here.
            pending.get();
            pending = null;
            // Later stages measure their waits from the moment the task finished, not from when it
            // was scheduled.
            ticks = 0;
        }
        ticks++;

        if (state == 0 && ticks >= 80)
        {
            // The lambda runs later on the server thread, so the flag is copied into a final local
            // first.
            final boolean oversized = scenario == 1;
            pending = mc.func_71401_C().func_152344_a(() ->
            {
                EntityPlayerMP player = mc.func_71401_C().func_184103_al().func_181057_v().get(0);
                player.func_70634_a(8.5, 100.0, 10.5);
                player.field_71075_bZ.field_75101_c = true;
                player.field_71075_bZ.field_75100_b = true;
                player.func_71016_p();
                player.field_71071_by.func_70299_a(player.field_71071_by.field_70461_c, new ItemStack(ModItems.CONFIGURIZER));
                // Offsets 0 to 69 on x are cleared, so the blocks from an earlier oversized pass
                // do not carry over.
                for (int x = 0; x < 70; x++) player.field_70170_p.func_175698_g(POS.func_177965_g(x));
                player.field_70170_p.func_180501_a(POS, ModBlocks.PILOT_SEAT.func_176223_P(), 3);
                player.field_70170_p.func_180501_a(POS.func_177984_a(),
                    ModBlocks.PILOT_SEAT.func_176223_P().func_177226_a(BlockPilotSeat.UPPER, true), 3);
                // Offsets 1 to 69 are filled, which gives 69 blocks in a row next to the seat.
                if (oversized) for (int x = 1; x < 70; x++)
                    player.field_70170_p.func_180501_a(POS.func_177965_g(x),
                        Blocks.field_150339_S.func_176223_P(), 3);
            });
            state = 1;
        }
        else if (state == 1 && ticks >= 25)
        {
            if (!(mc.field_71441_e.func_175625_s(POS) instanceof TileEntityPilotSeat))
            {
                // The counter starts at 25, so the client gets until tick 199 to receive the tile
                // before this fails.
                require(ticks < 200, "client seat tile did not arrive");
                return;
            }
            pending = mc.func_71401_C().func_152344_a(() ->
                VehicleService.previewAssembly(mc.func_71401_C().func_184103_al().func_181057_v().get(0), POS));
            state = 2;
        }
        else if (state == 2 && ticks == 40)
        {
            // Every button in the layout must have id 1, 2 or 5.
            for (GuiButton button : VehicleTaxiRuntimeChecks.previewLayout(mc))
                require(button.field_146127_k == 1 || button.field_146127_k == 2 || button.field_146127_k == 5,
                    "seat dialog contains height and Taxi only");
            GuiOptionCycleRuntimeChecks.check(mc);
            // Throws NullPointerException if the evmevel.reprolab system property is unset.
            VehicleTaxiRuntimeChecks.screenshot(mc, new File(System.getProperty("evmevel.reprolab")),
                "shot_pilot_invalid_preview_" + scenario + ".png");
            VehicleTaxiRuntimeChecks.button(mc, 5);
            state = 3;
            // The stage-3 check then fires exactly 20 ticks after button 5 is pressed.
            ticks = 0;
        }
        else if (state == 3 && ticks == 20)
        {
            pending = mc.func_71401_C().func_152344_a(() ->
            {
                TileEntityPilotSeat seat = (TileEntityPilotSeat) mc.func_71401_C().func_71218_a(0).func_175625_s(POS);
                require(seat.getHeight() == 1, "independent height applies without craft scan");
            });
            // Button 1 is pressed without waiting; a failure in the server check surfaces through
            // pending on a later tick.
            VehicleTaxiRuntimeChecks.button(mc, 1);
            scenario++;
            // The first pass moves scenario from 0 to 1 and goes back to state 0; the second moves
            // it to 2 and goes to state 4.
            state = scenario < 2 ? 0 : 4;
        }
        else if (state == 4 && ticks >= 10 && CapturedPilotInspectionChecks.tick(mc))
        {
            state = 5;
            GuiOptionCycleRuntimeChecks.checkNewDialogs(mc);
            System.out.println("[evmevel][reprolab] pilot-inspection PASS"
                + " disconnected-and-oversized compact-height-and-Taxi no-controller-controls"
                + " live-height captured-independent-seats screenshots");
            mc.func_71400_g();
        }
    }
}
