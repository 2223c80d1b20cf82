/*
 * Checks that confirming a vehicle preview raises a block-break protection event for every cell
 * that assembly would take, and that cancelling one of those events stops the whole change. check
 * temporarily makes the player a flying survival player holding a CONFIGURIZER, and takes the
 * player's entry out of VehicleService's private previews map through reflection. It then runs
 * authorizeAssembly with a listener that records every break event, and checks those positions
 * against the expanded snapshot. Next it builds a Preview by reflection and confirms it with a
 * listener that cancels one generated upper ramp cell. The finally block puts back the player's
 * mode, held item, flying flag and any earlier preview.
 */
package com.evmevel.client;

import com.evmevel.blocks.BlockControlledRamp;
import com.evmevel.items.ModItems;
import com.evmevel.vehicle.EntityGroundVehicle;
import com.evmevel.vehicle.VehicleEscalators;
import com.evmevel.vehicle.VehicleService;
import com.evmevel.vehicle.VehicleStructure;
import com.evmevel.vehicle.VehicleTransfer;
import com.evmevel.vehicle.VehicleTransferRuntimeChecks;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.item.ItemStack;
import net.minecraft.util.EnumHand;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.GameType;
import net.minecraft.world.WorldServer;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.world.BlockEvent;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;

/** Proves confirmation itself authorizes the expanded snapshot and generated cells. */
public final class VehicleAuthorizationRuntimeChecks {
    public static void check(EntityPlayerMP player, VehicleStructure craft, BlockPos origin, VehicleEscalators.WorldSnapshot expanded, Set<BlockPos> sections, int controllerY) throws Exception {
        GameType oldMode = player.field_71134_c.func_73081_b();
        ItemStack held = player.func_184614_ca();
        boolean flying = player.field_71075_bZ.field_75100_b;
        Field previewsField = VehicleService.class.getDeclaredField("previews");
        previewsField.setAccessible(true);
        @SuppressWarnings("unchecked") Map<UUID, Object> previews = (Map<UUID, Object>) previewsField.get(null);
        // An existing preview for this player is held aside so the fixture preview can use the
        // same key; the finally block puts it back.
        Object previous = previews.remove(player.func_110124_au());
        try {
            player.field_71134_c.func_73076_a(GameType.SURVIVAL);
            player.field_71075_bZ.field_75100_b = true;
            player.func_184611_a(EnumHand.MAIN_HAND, new ItemStack(ModItems.CONFIGURIZER));
            // A null cancel position matches no event, so this listener only records.
            Breaks all = new Breaks(null);
            MinecraftForge.EVENT_BUS.register(all);
            try { VehicleService.authorizeAssembly(player, craft, origin); }
            finally { MinecraftForge.EVENT_BUS.unregister(all); }
            // Cell positions are relative, so each is offset by expanded.origin before the lookup.
            for (VehicleStructure.Cell cell : expanded.structure.cells) require(all.seen.contains(expanded.origin.func_177971_a(cell.pos)), "expanded cell lacks a protection event");
            BlockPos upper = null;
            // Picks the first section above the controller's height that holds a
            // BlockControlledRamp; the check depends on at least one such cell.
            for (BlockPos section : sections)
                if (section.func_177956_o() > controllerY && player.field_70170_p.func_180495_p(section).func_177230_c() instanceof BlockControlledRamp) { upper = section; break; }
            require(upper != null, "fixture must include generated upper ramp cells");
            Breaks denied = new Breaks(upper);
            MinecraftForge.EVENT_BUS.register(denied);
            try {
                require(craft.controller() != null, "authorization fixture uses a genuine Vehicle Controller");
                Class<?> type = Class.forName("com.evmevel.vehicle.VehicleService$Preview");
                Constructor<?> constructor = type.getDeclaredConstructor(WorldServer.class, VehicleStructure.class, BlockPos.class, EntityGroundVehicle.class, String.class, boolean.class, BlockPos.class);
                constructor.setAccessible(true);
                // The Preview is built with the player's world, the craft, its origin, a null
                // vehicle, an empty string, true and the controller position, so confirm runs on a
                // preview made directly rather than through the normal preview flow.
                Object preview = constructor.newInstance(player.func_71121_q(), craft, origin, null, "", true, craft.controller().pos);
                Field token = type.getDeclaredField("token");
                token.setAccessible(true);
                previews.put(player.func_110124_au(), preview);
                VehicleService.confirm(player, (UUID) token.get(preview));
                // Drains pending transfer work so the state checks below see the finished outcome.
                VehicleTransferRuntimeChecks.drain(player.func_71121_q());
            } finally { MinecraftForge.EVENT_BUS.unregister(denied); }
            require(denied.seen.contains(upper), "manual confirmation bypassed generated upper-cell protection");
            // The expanded structure must still match the world, and no transfer may be pending;
            // otherwise the cancelled event failed to stop the change.
            require(expanded.structure.matches(player.field_70170_p, expanded.origin) && !VehicleTransfer.pending(player.func_71121_q()), "cancelled protection changed expanded blocks or left a transfer journal");
        } finally {
            previews.remove(player.func_110124_au());
            if (previous != null) previews.put(player.func_110124_au(), previous);
            player.field_71134_c.func_73076_a(oldMode);
            player.func_184611_a(EnumHand.MAIN_HAND, held);
            player.field_71075_bZ.field_75100_b = flying;
            // Runs after mode, held item and flying are restored, so it acts on the player's
            // original state.
            player.func_71016_p();
        }
    }

    private static void require(boolean ok, String text) {
        if (!ok) throw new IllegalStateException("vehicle authorization: " + text);
    }

    /**
     * Event-bus listener that records each BreakEvent position and cancels the event at one chosen
     * position.
     */
    private static final class Breaks {
        final Set<BlockPos> seen = new HashSet<>();
        final BlockPos cancel;
        Breaks(BlockPos cancel) { this.cancel = cancel; }

        @SubscribeEvent
        public void broken(BlockEvent.BreakEvent event) {
            // The reported state must equal the block currently in the world, which requires the
            // event to fire before the block changes.
            require(event.getState() == event.getWorld().func_180495_p(event.getPos()), "event state differs from actual world at " + event.getPos());
            seen.add(event.getPos().func_185334_h());
            if (event.getPos().equals(cancel)) event.setCanceled(true);
        }
    }

    private VehicleAuthorizationRuntimeChecks() { }
}
