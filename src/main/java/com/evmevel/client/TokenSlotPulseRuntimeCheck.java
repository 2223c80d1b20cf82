/*
 * Checks across real world ticks that a token slot's pulse, after an early re-insertion, still
 * holds channel 64212 at 15 at tick 22 and releases it afterwards. The constructor builds an
 * access-card slot on a support block at a fixed position, binds it to channel 64212, inserts a
 * card and records the start time. start registers the instance on the event bus. Each end-of-tick
 * event for that world compares the elapsed ticks with fixed checkpoints. Tick 5 brings a one-time
 * re-insertion and tick 22 a powered-channel check. From tick 27 the check either passes, cleaning
 * up and unregistering, or throws with the saved pulse deadline.
 */
package com.evmevel.client;

import com.evmevel.items.ModItems;
import com.evmevel.redstone.ChannelList;
import com.evmevel.redstone.RedstoneChannels;
import com.evmevel.tiles.TileEntityTokenSlot;

import net.minecraft.block.Block;
import net.minecraft.init.Blocks;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.WorldServer;
import net.minecraftforge.fml.common.FMLCommonHandler;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.common.gameevent.TickEvent;

final class TokenSlotPulseRuntimeCheck
{
    private final WorldServer world;
    private final BlockPos pos = new BlockPos(440, 185, 440);
    /**
     * Read after the card is inserted, so elapsed counts from the first insertion.
     */
    private final long started;
    private final TileEntityTokenSlot tile;
    /**
     * The elapsed >= 5 test stays true on every later tick; this flag limits the
     * empty-and-reinsert step to once.
     */
    private boolean replaced;

    @SuppressWarnings("deprecation")
    private TokenSlotPulseRuntimeCheck(WorldServer world)
    {
        this.world = world;
        world.func_175726_f(pos);
        world.func_180501_a(pos.func_177968_d(), Blocks.field_150348_b.func_176223_P(), 2);
        world.func_180501_a(pos, Block.func_149684_b("evmevel:access_card_slot")
                .func_176223_P(), 2);
        tile = (TileEntityTokenSlot) world.func_175625_s(pos);
        tile.configure(false, 1, 1);
        tile.setRedstoneChannels(ChannelList.of(64212));
        tile.func_70299_a(0, new ItemStack(ModItems.ACCESS_CARD));
        started = world.func_82737_E();
    }

    static void start(WorldServer world)
    {
        FMLCommonHandler.instance().bus().register(new TokenSlotPulseRuntimeCheck(world));
    }

    @SubscribeEvent
    public void tick(TickEvent.WorldTickEvent event)
    {
        // The handler receives ticks for every world and both phases; only this world's END phase
        // advances the check.
        if (event.world != world || event.phase != TickEvent.Phase.END)
        {
            return;
        }

        long elapsed = world.func_82737_E() - started;
        if (elapsed >= 5 && !replaced)
        {
            tile.func_174888_l();
            tile.func_70299_a(0, new ItemStack(ModItems.ACCESS_CARD));
            replaced = true;
        }
        // The equality means this check runs only on the tick whose elapsed value is exactly 22.
        // At that point the re-inserted token's pulse must still hold the channel at 15.
        if (elapsed == 22 && RedstoneChannels.level(world, 64212) != 15)
        {
            throw new IllegalStateException(
                    "Replacement token pulse ended at the previous token's deadline");
        }
        // Before tick 27 nothing else is judged.
        if (elapsed < 27)
        {
            return;
        }

        // The first tick at or after 27 decides the result, with no further waiting. Output 0 with
        // channel 0 passes: the tile is emptied, the slot and its support are removed, and the
        // handler unregisters so it stops receiving ticks. Any other result throws.
        if (tile.getOutputLevel() == 0 && RedstoneChannels.level(world, 64212) == 0)
        {
            tile.func_174888_l();
            world.func_175698_g(pos);
            world.func_175698_g(pos.func_177968_d());
            FMLCommonHandler.instance().bus().unregister(this);
            System.out.println("[evmevel][reprolab] token-mount-pulse-rearm PASS "
                    + "real world ticks early deadline replacement insertion and channel release");
            return;
        }
        // The message reads TokenPulseUntil from a fresh save of the tile, alongside the current
        // time, so the stored deadline can be compared with now.
        throw new IllegalStateException("Replacement token pulse left a channel powered: output="
                + tile.getOutputLevel() + " channel=" + RedstoneChannels.level(world, 64212)
                + " elapsed=" + elapsed
                + " until=" + tile.func_189515_b(new NBTTagCompound()).func_74763_f("TokenPulseUntil")
                + " now=" + world.func_82737_E());
    }
}
