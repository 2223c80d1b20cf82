/*
 * Drives an in-game test, one client tick at a time, that checks a Survival player can open a
 * programmable door with an access card kept outside the hotbar. The static kind, stage and wait
 * values form a state machine: kind 0 runs the check for the normal door, kind 1 for the large
 * door, and kind 2 means finished. Each kind sets up the scene on the integrated server, waits for
 * the client to mirror it, clicks the door through the client controller, and then checks the
 * result on the server and clears the area. After both kinds pass, the further runtime checks in
 * `DoorSecurityRuntimeChecks` run on the server world.
 */
package com.evmevel.client;

import com.evmevel.items.ModItems;
import com.evmevel.tiles.TileEntityLargeProgrammableDoor;
import com.evmevel.tiles.TileEntitySpaceDoor;

import net.minecraft.block.Block;
import net.minecraft.block.BlockDoor;
import net.minecraft.block.state.IBlockState;
import net.minecraft.client.Minecraft;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.init.Blocks;
import net.minecraft.init.Items;
import net.minecraft.item.ItemStack;
import net.minecraft.network.play.server.SPacketHeldItemChange;
import net.minecraft.network.play.server.SPacketWindowItems;
import net.minecraft.util.EnumActionResult;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.EnumHand;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.Vec3d;
import net.minecraft.world.GameType;

/** Survival packet check of access cards kept in the inventory, for normal and large programmable doors. */
final class DoorInventoryCardLiveChecks {
    private static final BlockPos POS = new BlockPos(240, 90, 220);
    /**
     * kind selects the door variant (2 = done), stage is the step within a kind, and wait counts
     * the ticks spent in the current stage.
     */
    private static int kind, stage, wait;

    /**
     * Called once per tick. It returns true once both kinds have passed, false while waiting, and
     * throws on a failed check. Because ++wait < 40 is tested first, a stage that has not advanced
     * within 39 ticks fails on the 40th tick, with a dump of client and server slot, hand and card
     * state.
     */
    static boolean tick(Minecraft mc) throws Exception {
        if (kind == 2) return true;
        require(++wait < 40, "timeout client-mode=" + mc.field_71442_b.func_178889_l()
            + " slot=" + mc.field_71439_g.field_71071_by.field_70461_c + " held=" + mc.field_71439_g.func_184614_ca()
            + " card=" + mc.field_71439_g.field_71071_by.func_70301_a(20)
            + " pos=" + mc.field_71439_g.func_180425_c()
            + " server=" + mc.func_71401_C().func_175586_a(() -> actor(mc).func_184614_ca()
                + " slot=" + actor(mc).field_71071_by.field_70461_c + " card="
                + actor(mc).field_71071_by.func_70301_a(20)).get());
        // Puts the client in Survival with hotbar slot 0 selected, so the later click cannot use a
        // card from the hand.
        if (stage == 0) {
            mc.field_71439_g.func_71053_j();
            mc.field_71442_b.func_78746_a(GameType.SURVIVAL);
            mc.field_71439_g.field_71071_by.field_70461_c = 0;
            stage++; wait = 0;
        } else if (stage == 1) {
            // Setup runs on the server thread, and .get() blocks this tick until it finishes; a
            // require failure there reaches the caller as an exception from get().
            mc.func_71401_C().func_152344_a(() -> {
                EntityPlayerMP player = actor(mc);
                // Lays a floor one block below POS over x -1..4 and z -1..3, wide enough for the
                // three-wide door plus the standing spot.
                for (BlockPos pos : BlockPos.func_177980_a(POS.func_177982_a(-1, -1, -1), POS.func_177982_a(4, -1, 3))) {
                    player.field_70170_p.func_180501_a(pos, Blocks.field_150348_b.func_176223_P(), 2);
                }
                player.func_71033_a(GameType.SURVIVAL);
                player.field_71071_by.func_174888_l();
                player.field_71071_by.field_70461_c = 0;
                player.func_184611_a(EnumHand.MAIN_HAND, new ItemStack(Items.field_151055_y));
                // Slot 14 gets two cards with damage 4, and slot 20, outside the hotbar, gets two
                // named cards with damage 3; the checks later expect only the slot-20 stack to be
                // used.
                player.field_71071_by.func_70299_a(14, new ItemStack(ModItems.ACCESS_CARD, 2, 4));
                ItemStack valid = new ItemStack(ModItems.ACCESS_CARD, 2, 3);
                valid.func_151001_c("Inventory credential");
                player.field_71071_by.func_70299_a(20, valid);
                Block block = Block.func_149684_b(kind == 0
                    ? "evmevel:programmable_door" : "evmevel:large_programmable_door");
                IBlockState state = block.func_176223_P()
                    .func_177226_a(BlockDoor.field_176520_a, EnumFacing.SOUTH);
                // The normal door is 1 wide by 2 tall and the large door 3 by 3. The bottom row is
                // the lower half and every other row the upper half, and each large cell is
                // assigned POS before its security is configured.
                for (int x = 0; x < (kind == 0 ? 1 : 3); x++) for (int y = 0; y < (kind == 0 ? 2 : 3); y++) {
                    BlockPos pos = POS.func_177982_a(x, y, 0);
                    player.field_70170_p.func_180501_a(pos, state.func_177226_a(BlockDoor.field_176523_O,
                        y == 0 ? BlockDoor.EnumDoorHalf.LOWER
                        : BlockDoor.EnumDoorHalf.UPPER), 2);
                    TileEntitySpaceDoor tile = (TileEntitySpaceDoor) player.field_70170_p.func_175625_s(pos);
                    if (kind == 1) ((TileEntityLargeProgrammableDoor) tile).assign(POS);
                    tile.configureSecurity(2, 8);
                    // Sends a block update for each cell so the client receives the new state and
                    // tile.
                    player.field_70170_p.func_184138_a(pos, player.field_70170_p.func_180495_p(pos),
                        player.field_70170_p.func_180495_p(pos), 2);
                }
                player.func_70095_a(false);
                // Moves the player to the block centre two blocks south of POS, facing yaw 180. It
                // then pushes the held slot and full inventory, so the client state matches before
                // stage 2 checks it.
                player.field_71135_a.func_147364_a(POS.func_177958_n() + 0.5D, POS.func_177956_o(),
                    POS.func_177952_p() + 2, 180F, 0F);
                player.field_71135_a.func_147359_a(new SPacketHeldItemChange(0));
                player.field_71135_a.func_147359_a(new SPacketWindowItems(0, player.field_71069_bz.func_75138_a()));
                player.field_71069_bz.func_75142_b();
            }).get();
            stage++; wait = 0;
        } else if (stage == 2) {
            // Stage 2 waits until the client mirrors the setup: Survival, slot 0, the non-card
            // item in hand, two cards in slot 20, a squared distance within 0.05 of the standing
            // spot, and a door tile at POS.
            if (mc.field_71442_b.func_178889_l() != GameType.SURVIVAL
                    || mc.field_71439_g.field_71071_by.field_70461_c != 0
                    || mc.field_71439_g.func_184614_ca().func_77973_b() != Items.field_151055_y
                    || mc.field_71439_g.field_71071_by.func_70301_a(20).func_190916_E() != 2
                    || mc.field_71439_g.func_70092_e(POS.func_177958_n() + 0.5D, POS.func_177956_o(),
                        POS.func_177952_p() + 2) > 0.05D
                    || !(mc.field_71441_e.func_175625_s(POS) instanceof TileEntitySpaceDoor)) return false;
            // Clicks the south face of the bottom door cell through the client controller, so the
            // interaction reaches the server as a real packet while a non-card item is held.
            require(mc.field_71442_b.func_187099_a(mc.field_71439_g, mc.field_71441_e, POS,
                EnumFacing.SOUTH, new Vec3d(POS).func_72441_c(0.5D, 0.5D, 0.5D),
                EnumHand.MAIN_HAND) == EnumActionResult.SUCCESS, "leaf click refused");
            stage++; wait = 0;
        } else if (stage == 3) {
            TileEntitySpaceDoor client = (TileEntitySpaceDoor) mc.field_71441_e.func_175625_s(POS);
            // Stays in stage 3 until the client's key reader shows a stack, which shows that the
            // server's transfer has synced back.
            if (client.keyReader().func_191420_l()) return false;
            mc.func_71401_C().func_152344_a(() -> {
                EntityPlayerMP player = actor(mc);
                TileEntitySpaceDoor server = (TileEntitySpaceDoor) player.field_70170_p.func_175625_s(POS);
                // The reader must hold the stack carrying the slot-20 name, which shows the card
                // came from the inventory and not from slot 14.
                require(server.keyReader().func_70301_a(0).func_82833_r()
                    .equals("Inventory credential"), "exact named credential retained");
                require(player.field_71071_by.func_70301_a(20).func_190916_E() == 1
                    && player.field_71071_by.func_70301_a(14).func_190916_E() == 2
                    && player.func_184614_ca().func_77973_b() == Items.field_151055_y,
                    "transfer must consume exactly one matching card and preserve held/wrong-company items");
                for (int x = 0; x < (kind == 0 ? 1 : 3); x++) for (int y = 0; y < (kind == 0 ? 2 : 3); y++) {
                    require(player.field_70170_p.func_180495_p(POS.func_177982_a(x, y, 0))
                        .func_177229_b(BlockDoor.field_176519_b), "every door cell opened");
                }
                // Cleanup empties the reader, resets security and clears a full 3x3 area, so
                // either door size is removed before the next kind.
                server.keyReader().takeForDrop();
                server.configureSecurity(0, 127);
                for (int x = 0; x < 3; x++) for (int y = 0; y < 3; y++)
                    player.field_70170_p.func_175698_g(POS.func_177982_a(x, y, 0));
                player.field_71071_by.func_174888_l();
            }).get();
            kind++; wait = 0; stage = 0;
            // Only after the large door passes do the security runtime checks run on the server
            // world and the PASS line get printed.
            if (kind == 2) {
                mc.func_71401_C().func_152344_a(() ->
                    DoorSecurityRuntimeChecks.run(actor(mc).func_71121_q())).get();
                System.out.println("[evmevel][reprolab] door-inventory-card PASS normal/large real-Survival-packets"
                    + " named-card outside-hotbar exact-one consumed wrong-company/held preserved all-cells-open");
                return true;
            }
        }
        return false;
    }

    private static EntityPlayerMP actor(Minecraft mc) {
        // The server-side copy of the player that is acted on; the code takes the first entry in
        // the server's player list.
        return mc.func_71401_C().func_184103_al().func_181057_v().get(0);
    }

    private static void require(boolean condition, String message) {
        // The prefix records kind and stage, so a failure shows which door and step broke.
        if (!condition) throw new IllegalStateException("door-inventory-card kind=" + kind
            + " stage=" + stage + ": " + message);
    }

    private DoorInventoryCardLiveChecks() {}
}
