/*
 * Runs a server-side sequence of authorization checks against a real ramp controller placed at a
 * fixed spot, and stops at the first failed expectation. run clears a box of blocks, places a
 * south-facing controller with a neighbouring source block, and then loops through save and load,
 * configuration, activation and deactivation. The loop confirms that loaded state carries no actor
 * id and that only a call made for the player records that player's id. It then checks dialog
 * opening out of reach and in reach, a proof reload and the source's return, and hands off to
 * packetAcceptance, which sends packets through a real encode and decode before the handler. The
 * finally block recovers the controller, clears the box and puts the player back.
 */
package com.evmevel.client;

import com.evmevel.GuiHandler;
import com.evmevel.blocks.BlockVandorDirectional;
import com.evmevel.blocks.ModBlocks;
import com.evmevel.container.ContainerRampController;
import com.evmevel.network.MessageRampController;
import com.evmevel.redstone.ChannelList;
import com.evmevel.tiles.TileEntityRampController;
import com.evmevel.tiles.WorldActionAuthorization;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.init.Blocks;
import net.minecraft.inventory.Container;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.EnumHand;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.World;

public final class RampAuthorizationRuntimeChecks {
    /**
     * Each failed check becomes an IllegalStateException with a common prefix, so the first broken
     * expectation aborts run while its finally cleanup still runs.
     */
    private static void require(boolean v, String why) {
        if (!v) throw new IllegalStateException("ramp authorization: " + why);
    }

    public static void run(World world, EntityPlayerMP player) {
        BlockPos pos = new BlockPos(722, 178, 296);
        // The player's starting coordinates are kept so the finally block can undo the repeated
        // moves made below.
        double x = player.field_70165_t;
        double y = player.field_70163_u;
        double z = player.field_70161_v;
        // Stays null until the tile is fetched, so cleanup only tries recovery when a controller
        // was actually placed.
        TileEntityRampController c = null;
        try {
            // The box runs from the fixture offset by -2,-2,-2 to the fixture offset by 3,6,5, and
            // is emptied first so leftovers from an earlier run cannot affect the checks.
            for (BlockPos p : BlockPos.func_177980_a(pos.func_177982_a(-2, -2, -2), pos.func_177982_a(3, 6, 5))) {
                world.func_175726_f(p);
                world.func_175698_g(p);
            }
            player.func_70107_b(pos.func_177958_n() + 0.5D, pos.func_177956_o() + 1, pos.func_177952_p() - 0.5D);
            world.func_180501_a(pos, ModBlocks.PROGRAMMABLE_RAMP.func_176223_P()
                    .func_177226_a(BlockVandorDirectional.FACING, EnumFacing.SOUTH), 3);
            // This neighbour block is the source the controller captures. After the final
            // retraction, the same block type must be back at this spot.
            world.func_180501_a(pos.func_177968_d(), Blocks.field_150348_b.func_176223_P(), 3);
            c = (TileEntityRampController) world.func_175625_s(pos);
            c.setOwner(player);

            // The initial setup, activation and a wait of one tick past durationTicks leave the
            // controller attached, so every loop pass begins from saved, attached geometry.
            require(configure(c, player, true, 1), "initial setup");
            require(c.request(true), "initial activation");
            ControllerRuntimeChecks.elapsed(c, c.durationTicks() + 1);
            // The four passes use power true, false, true, false (i % 2 == 0) and speed 0, 1, 2, 0
            // (i % 3), so both activation and deactivation are tried, along with speed changes.
            // Speed 2 also sets configure's extra flag.
            for (int i = 0; i < 4; i++) {
                // A write to NBT followed by a read simulates a saved world. Afterwards the actor
                // id must be null while the controller stays attached.
                NBTTagCompound saved = c.func_189515_b(new NBTTagCompound());
                c.func_145839_a(saved);
                require(WorldActionAuthorization.actorId(c) == null && c.attached(),
                        "saved attached fixture has no portable authority");
                if (i == 0) {
                    // Only on the first pass, a call with 3 where configure passes 16 must be
                    // refused without recording an actor.
                    require(!c.configureHalfOffsets(player, 0, 2, 3, true, false, false,
                            EnumFacing.SOUTH, 0, false, 1, true), "invalid tread rejected");
                    require(WorldActionAuthorization.actorId(c) == null, "invalid settings cannot grant authority");
                }
                // The change must be accepted while the old geometry is still attached, and it
                // must then bind the calling player's id.
                require(configure(c, player, i % 2 == 0, i % 3),
                        "activation/deactivation or setting change authorizes BEFORE old geometry recovery: "
                                + i + " " + c.status);
                require(player.func_110124_au().equals(WorldActionAuthorization.actorId(c)),
                        "interaction binds actual actor");
                // Reactivating and waiting out the duration reattaches the geometry, so the next
                // pass again saves an attached controller.
                require(c.request(true), "recapture after setting");
                ControllerRuntimeChecks.elapsed(c, c.durationTicks() + 1);
            }

            WorldActionAuthorization.revoke(c);
            // After authority is revoked, the player stands 64 blocks away on x. GuiHandler id 1
            // must return null there and record no actor.
            player.func_70107_b(pos.func_177958_n() + 64, pos.func_177956_o() + 1, pos.func_177952_p());
            require(new GuiHandler().getServerGuiElement(1, player, world,
                    pos.func_177958_n(), pos.func_177956_o(), pos.func_177952_p()) == null
                    && WorldActionAuthorization.actorId(c) == null, "out-of-reach opening cannot grant authority");
            player.func_70107_b(pos.func_177958_n() + 0.5D, pos.func_177956_o() + 1, pos.func_177952_p() - 0.5D);
            // The player is moved back into reach and the block's own activation method is called
            // with the main hand. This must bind the player's id through the same entry the dialog
            // uses.
            world.func_180495_p(pos).func_177230_c().func_180639_a(world, pos, world.func_180495_p(pos), player,
                    EnumHand.MAIN_HAND, EnumFacing.NORTH, 0.5F, 0.5F, 0.5F);
            require(player.func_110124_au().equals(WorldActionAuthorization.actorId(c)),
                    "ordinary right-click grants authority through shared dialog entry");

            player.func_71053_j();
            // Authority is revoked again so that only the direct GuiHandler call below can restore
            // it.
            WorldActionAuthorization.revoke(c);
            require(new GuiHandler().getServerGuiElement(1, player, world,
                    pos.func_177958_n(), pos.func_177956_o(), pos.func_177952_p()) != null,
                    "Configurizer shared dialog entry opens");
            require(player.func_110124_au().equals(WorldActionAuthorization.actorId(c)),
                    "Configurizer shared entry grants authority");

            ControllerRuntimeChecks.reload(c);
            require(player.func_110124_au().equals(WorldActionAuthorization.actorId(c)),
                    "fresh receipt survives real chunk proof reload");
            // The reloaded authority must allow retraction. Once the duration has passed, the
            // controller must be detached and the original neighbour block type restored.
            require(c.request(false), "freshly authorized saved geometry retracts");
            ControllerRuntimeChecks.elapsed(c, c.durationTicks() + 1);
            require(!c.attached()
                    && world.func_180495_p(pos.func_177968_d()).func_177230_c() == Blocks.field_150348_b,
                    "one native source owner after recovery");
            packetAcceptance(world, player, c, pos);
            System.out.println("[evmevel][reprolab] ramp-authorization PASS saved-attached " +
                    "activation deactivation setting-change invalid-input right-click Configurizer-shared-entry " +
                    "proof-reload native-ownership packet-invalid-offsets blocked-reset accepted-missing-source");
        } finally {
            if (c != null) {
                // Cleanup resets the owner before forcing recovery, so a check that fails midway
                // does not leave captured geometry behind.
                c.setOwner(player);
                c.recover(true);
            }
            for (BlockPos p : BlockPos.func_177980_a(pos.func_177982_a(-2, -2, -2), pos.func_177982_a(3, 6, 5))) world.func_175698_g(p);
            player.func_70107_b(x, y, z);
        }
    }

    private static void packetAcceptance(World world, EntityPlayerMP player,
                                         TileEntityRampController c, BlockPos pos) {
        // The handler sees a ContainerRampController for this controller as the player's open
        // container. The previous container is put back in finally.
        Container previous = player.field_71070_bA;
        player.field_71070_bA = new ContainerRampController(c);
        try {
            // These values are snapshotted so that rejected packets can be shown to change
            // nothing.
            int start = c.startHalfSteps();
            int end = c.endHalfSteps();
            ChannelList channels = c.getRedstoneChannels();
            boolean analog = c.analogDeployment;
            // A start of 65 with an end of 4 must be rejected outright, leaving geometry, channels
            // and the analog flag as they were.
            packet(player, pos, 65, 4, true);
            require(c.startHalfSteps() == start && c.endHalfSteps() == end
                    && c.getRedstoneChannels().equals(channels) && c.analogDeployment == analog,
                    "invalid packet offsets preserve geometry, channels and analog setting");
            require(c.request(true), "packet reset fixture captures source");
            ControllerRuntimeChecks.elapsed(c, c.durationTicks() + 1);
            // After the source is captured, a different block is placed on the source spot, so the
            // reset packet must be blocked without any setting changing.
            world.func_180501_a(pos.func_177968_d(), Blocks.field_150346_d.func_176223_P(), 3);
            packet(player, pos, 0, 4, true);
            require(c.startHalfSteps() == start && c.endHalfSteps() == end
                    && c.getRedstoneChannels().equals(channels) && c.analogDeployment == analog,
                    "blocked packet reset preserves geometry, channels and analog setting");
            // The spot is cleared so recover can succeed, then cleared again after recovery. This
            // leaves the source missing for the final packet.
            world.func_175698_g(pos.func_177968_d());
            require(c.recover(true), "blocked packet fixture recovers native source");
            world.func_175698_g(pos.func_177968_d());
            packet(player, pos, 0, 4, false);
            // The final packet is accepted: start 0, end 4, channels 0xF1E7 and analog are all
            // stored. Because the source is missing, error is set and nothing attaches.
            require(c.startHalfSteps() == 0 && c.endHalfSteps() == 4
                    && c.getRedstoneChannels().equals(ChannelList.of(0xF1E7)) && c.analogDeployment
                    && c.error && !c.attached(), "accepted packet persists channels and analog setting despite missing-source activation failure");
        } finally {
            player.field_71070_bA = previous;
        }
    }

    private static void packet(EntityPlayerMP player, BlockPos pos, int start, int end, boolean power) {
        // Every packet carries tread 16, channels 0xF1E7 and analog true, and only start, end and
        // power vary.
        MessageRampController sent = MessageRampController.halfOffsets(pos, start, end, 16, power, false, false,
                EnumFacing.SOUTH, 0xF1E7, 0, false, 1, true)
                .withChannels(ChannelList.of(0xF1E7)).withAnalogDeployment(true);
        // Encoding into a buffer and decoding into a fresh message means the handler sees only the
        // fields that survive the wire format. The buffer is released even if the handler throws.
        ByteBuf wire = Unpooled.buffer();
        try {
            sent.toBytes(wire);
            MessageRampController received = new MessageRampController();
            received.fromBytes(wire);
            MessageRampController.Handler.apply(player, received);
        } finally {
            wire.release();
        }
    }

    /**
     * Fixes every argument except power and speed. Speed 2 also turns on the boolean that follows
     * power.
     */
    private static boolean configure(TileEntityRampController c, EntityPlayerMP player, boolean power, int speed) {
        return c.configureHalfOffsets(player, 0, 2, 16, power, speed == 2, false,
                EnumFacing.SOUTH, 0, false, speed, true);
    }

    private RampAuthorizationRuntimeChecks() {
    }
}
