/*
 * Runs a scripted, tick-driven check of a token slot block at a fixed position: the constructor
 * snapshots the player's inventory, places the slot, and does the first two insertions. The tick
 * handler then advances one stage per age threshold, measured from the world time recorded after
 * those insertions. Each stage asserts the tile state, the output and channel 64213 levels and the
 * marked card count before acting. start() must be used to reset the static done flag and register
 * the instance on the event bus. The last stage restores the world and inventory, unregisters, and
 * sets done for callers polling done().
 */
package com.evmevel.client;

import com.evmevel.blocks.BlockTokenSlot;
import com.evmevel.items.ModItems;
import com.evmevel.redstone.ChannelList;
import com.evmevel.redstone.RedstoneChannels;
import com.evmevel.tiles.TileEntityTokenSlot;

import net.minecraft.block.Block;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.init.Blocks;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.nbt.NBTTagList;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.EnumHand;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.WorldServer;
import net.minecraftforge.fml.common.FMLCommonHandler;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.common.gameevent.TickEvent;

final class TokenSlotToggleRuntimeCheck {
    /**
     * Static so callers can poll it through done() without holding the instance; start() clears it
     * before each run.
     */
    private static boolean done;

    private final WorldServer world;
    private final EntityPlayerMP player;
    private final BlockPos pos = new BlockPos(288, 32, 142);
    /**
     * Snapshot of the player's inventory as NBT, written back in the final stage.
     */
    private final NBTTagList inventory;
    private final ItemStack cursor;
    private final TileEntityTokenSlot tile;
    private final long started;
    /**
     * Index of the next stage to run in tick; it only ever increases by one.
     */
    private int stage;

    private TokenSlotToggleRuntimeCheck(WorldServer world, EntityPlayerMP player) {
        this.world = world;
        this.player = player;
        this.inventory = player.field_71071_by.func_70442_a(new NBTTagList());
        this.cursor = player.field_71071_by.func_70445_o().func_77946_l();
        // Both placements here are undone in the final stage by the two func_175698_g calls on the
        // same positions.
        world.func_180501_a(pos.func_177968_d(), Blocks.field_150348_b.func_176223_P(), 2);
        world.func_180501_a(pos, Block.func_149684_b("evmevel:access_card_slot").func_176223_P(), 2);
        tile = (TileEntityTokenSlot) world.func_175625_s(pos);
        tile.configure(false, 8, 2);
        // Channel 64213 is the one later read through RedstoneChannels.level to confirm the
        // channel follows the tile output.
        tile.setRedstoneChannels(ChannelList.of(64213));
        player.field_71071_by.func_174888_l();
        player.field_71071_by.func_70437_b(ItemStack.field_190927_a);
        // Damage value 4 differs from the 3 used by card(), so this stack never matches count()
        // and stands for a token the slot must refuse.
        player.func_184611_a(EnumHand.MAIN_HAND, new ItemStack(ModItems.ACCESS_CARD, 2, 4));
        use(() -> block().func_180639_a(world, pos, world.func_180495_p(pos), player, EnumHand.MAIN_HAND,
                EnumFacing.NORTH, 0.5F, 0.5F, 0.5F));
        require(tile.func_191420_l() && player.func_184614_ca().func_190916_E() == 2, "denied token untouched");

        player.func_184611_a(EnumHand.MAIN_HAND, card(2));
        use(() -> block().func_180639_a(world, pos, world.func_180495_p(pos), player, EnumHand.MAIN_HAND,
                EnumFacing.NORTH, 0.5F, 0.5F, 0.5F));
        // The hand held card(2), so exactly one of the two cards is expected to be held by the
        // slot and one left with the player.
        require(tile.returning() && count() == 1, "one borrowed item");
        // Every later threshold in tick is measured from this tick, after both constructor
        // insertions.
        started = world.func_82737_E();
    }

    private static ItemStack card(int count) {
        ItemStack item = new ItemStack(ModItems.ACCESS_CARD, count, 3);
        item.func_151001_c("Toggle return fixture");
        return item;
    }

    private BlockTokenSlot block() {
        return (BlockTokenSlot) world.func_180495_p(pos).func_177230_c();
    }

    /**
     * Adds up the stack sizes in every inventory slot whose item and tag match a fresh card(1), so
     * the display name set in card() separates test cards from other cards.
     */
    private int count() {
        int n = 0;
        for (int i = 0; i < player.field_71071_by.func_70302_i_(); i++) {
            ItemStack item = player.field_71071_by.func_70301_a(i);
            if (ItemStack.func_179545_c(item, card(1)) && ItemStack.func_77970_a(item, card(1))) {
                n += item.func_190916_E();
            }
        }
        return n;
    }

    /**
     * Moves the player to the slot's x+0.5, y and z-1 for the duration of work, then restores the
     * saved coordinates in finally even if work throws.
     */
    private void use(Runnable work) {
        double x = player.field_70165_t;
        double y = player.field_70163_u;
        double z = player.field_70161_v;
        player.func_70107_b(pos.func_177958_n() + 0.5D, pos.func_177956_o(), pos.func_177952_p() - 1);
        try {
            work.run();
        } finally {
            player.func_70107_b(x, y, z);
        }
    }

    private static void require(boolean value, String reason) {
        if (!value) throw new IllegalStateException("token toggle: " + reason);
    }

    static void start(WorldServer world, EntityPlayerMP player) {
        done = false;
        FMLCommonHandler.instance().bus().register(new TokenSlotToggleRuntimeCheck(world, player));
    }

    static boolean done() {
        return done;
    }

    @SubscribeEvent
    public void tick(TickEvent.WorldTickEvent event) {
        // Ignores other worlds and the start phase, so each stage is checked at most once per tick
        // of this world.
        if (event.world != world || event.phase != TickEvent.Phase.END) return;
        long age = world.func_82737_E() - started;
        if (stage == 0 && age >= 10L) {
            require(tile.getOutputLevel() == 15 && RedstoneChannels.level(world, 64213) == 15,
                    "scan powers block and channel");
            // Feeds the tile its own serialised compound and then calls onLoad, so the later
            // stages run against state that has been through a save and load.
            tile.func_145839_a(tile.func_189515_b(new NBTTagCompound()));
            tile.onLoad();
            stage++;
        }
        if (stage == 1 && age >= 24L) {
            require(tile.func_191420_l() && count() == 2 && tile.getOutputLevel() == 15,
                    "return preserves item data and latched output");
            use(() -> tile.insertToggle(player, player.func_184614_ca()));
            require(tile.returning(), "second top insertion");
            stage++;
        }
        if (stage == 2 && age >= 48L) {
            require(tile.func_191420_l() && count() == 2 && tile.getOutputLevel() == 0,
                    "second insertion switches off and returns");
            player.field_71071_by.func_174888_l();
            // Fills slots 0 to 35 with stacks of 64 so the returned card has no free slot; the
            // main hand is then set to another full stack once the card has gone in.
            for (int i = 0; i < 36; i++) {
                player.field_71071_by.func_70299_a(i, new ItemStack(Blocks.field_150347_e, 64));
            }
            player.func_184611_a(EnumHand.MAIN_HAND, card(1));
            use(() -> tile.insertToggle(player, player.func_184614_ca()));
            player.func_184611_a(EnumHand.MAIN_HAND, new ItemStack(Blocks.field_150347_e, 64));
            stage++;
        }
        if (stage == 3 && age >= 72L) {
            require(tile.returning() && count() == 0 && tile.getOutputLevel() == 15,
                    "full inventory retains item in mount");
            // Taking slot 0 from the tile must yield an empty stack while a return is pending.
            require(tile.func_70304_b(0).func_190926_b(), "another player or hopper cannot take pending item");
            // Clearing slot 1 frees one space, so the next stage expects the pending card back
            // there, and stage 4 reinserts it from slot 1.
            player.field_71071_by.func_70299_a(1, ItemStack.field_190927_a);
            stage++;
        }
        if (stage == 4 && age >= 96L) {
            require(tile.func_191420_l() && count() == 1 && tile.getOutputLevel() == 15,
                    "full-inventory retry returns exactly once");
            use(() -> tile.insertToggle(player, player.field_71071_by.func_70301_a(1)));
            require(tile.returning() && count() == 0, "retry token inserts once");
            stage++;
        }
        if (stage == 5 && age >= 120L) {
            require(tile.func_191420_l() && count() == 1 && tile.getOutputLevel() == 0
                            && RedstoneChannels.level(world, 64213) == 0,
                    "second retry insertion toggles off and returns once");
            player.field_71071_by.func_174888_l();
            for (int i = 0; i < 36; i++) {
                player.field_71071_by.func_70299_a(i, new ItemStack(Blocks.field_150347_e, 64));
            }
            // The main inventory is full again, so the borrowed card can only come back by merging
            // into the offhand stack, which must read 2 again in stage 6.
            player.func_184611_a(EnumHand.OFF_HAND, card(2));
            use(() -> block().func_180639_a(world, pos, world.func_180495_p(pos), player, EnumHand.OFF_HAND,
                    EnumFacing.NORTH, 0.5F, 0.5F, 0.5F));
            require(tile.returning() && count() == 1, "offhand insertion borrows one item");
            stage++;
        }
        if (stage == 6 && age >= 144L) {
            require(tile.func_191420_l() && count() == 2 && player.func_184592_cb().func_190916_E() == 2
                            && tile.getOutputLevel() == 15,
                    "return merges into offhand when main inventory is full");
            // Only the third argument changes from 2 to 3; stages 7 to 9 check the pulse-return
            // behaviour that follows.
            tile.configure(false, 8, 3);
            player.field_71071_by.func_174888_l();
            player.func_184611_a(EnumHand.MAIN_HAND, card(1));
            use(() -> tile.insertToggle(player, player.func_184614_ca()));
            stage++;
        }
        if (stage == 7 && age >= 154L) {
            require(tile.returning() && tile.getOutputLevel() == 15, "pulse-return scan powers output");
            stage++;
        }
        if (stage == 8 && age >= 168L) {
            require(tile.func_191420_l() && count() == 1 && tile.getOutputLevel() == 15,
                    "pulse continues after actual item return");
            stage++;
        }
        if (stage == 9 && age >= 176L) {
            require(tile.getOutputLevel() == 0 && RedstoneChannels.level(world, 64213) == 0,
                    "return pulse expires on actual scheduled ticks");
            // Teardown runs only after the last check passes; a failed require throws before this,
            // leaving the blocks, the changed inventory and the registration in place.
            world.func_175698_g(pos);
            world.func_175698_g(pos.func_177968_d());
            player.field_71071_by.func_70443_b(inventory);
            player.field_71071_by.func_70437_b(cursor);
            player.field_71069_bz.func_75142_b();
            FMLCommonHandler.instance().bus().unregister(this);
            done = true;
            System.out.println("[evmevel][reprolab] token-toggle-return PASS real-ticks inventory-NBT channels "
                    + "two-toggle reload denied-token full-inventory-retry top-insertion offhand-merge "
                    + "pulse-return-after-item-restoration");
        }
    }
}
