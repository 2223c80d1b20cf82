/*
 * Runs one pass of in-world follow-up checks for the turntable controller and throws an
 * IllegalStateException at the first broken expectation. It first checks tolerance persistence and
 * creative-tab listing without touching the world. It then builds a 3x3 surface with a controller
 * and eight wedges, captures and restores them, and drives the direction and Restore channels
 * through two fake channel members across rising, held, falling and reloaded states. All these
 * steps share one controller tile, so order matters: later scans and restores rely on the state
 * earlier steps leave. A finally block puts back the held item, unregisters the fake members and
 * clears the build area before a world-free wedge rotation sweep.
 */
package com.evmevel.client;

import com.evmevel.EvmeVel;
import com.evmevel.blocks.BlockPropulsionLight;
import com.evmevel.blocks.BlockTurntableController;
import com.evmevel.blocks.BlockTurntableSurface;
import com.evmevel.blocks.BlockVandorDirectional;
import com.evmevel.cockpit.CockpitData;
import com.evmevel.redstone.ChannelList;
import com.evmevel.redstone.RedstoneChannelMember;
import com.evmevel.redstone.RedstoneChannels;
import com.evmevel.tiles.TileEntityTurntableController;
import com.evmevel.turntable.TurntableSnapshot;
import com.evmevel.turntable.TurntableTransactions;
import com.evmevel.vehicle.VehicleStructure;

import net.minecraft.block.Block;
import net.minecraft.block.state.IBlockState;
import net.minecraft.creativetab.CreativeTabs;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.init.Blocks;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.EnumActionResult;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.EnumHand;
import net.minecraft.util.NonNullList;
import net.minecraft.util.Rotation;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.WorldServer;

final class TurntableFollowupRuntimeChecks {
    /**
     * The world and player must belong to the server; the player's main-hand item is swapped for
     * the lever check and put back in the finally block.
     */
    static void run(WorldServer world, EntityPlayerMP player) throws Exception {
        // Each tolerance must come back unchanged after a write and reload, and a NaN stored under
        // AutoSnapTolerance must reload as 0.0; the same reloaded tile is read twice, so the
        // second read has to overwrite the first value.
        for (double value : new double[] { 0.0, 2.5, 5.0 }) {
            TileEntityTurntableController controller = new TileEntityTurntableController();
            controller.autoSnapTolerance = value;
            NBTTagCompound nbt = controller.func_189515_b(new NBTTagCompound());
            TileEntityTurntableController reloaded = new TileEntityTurntableController();
            reloaded.func_145839_a(nbt);
            require(reloaded.autoSnapTolerance == value, "Auto-snap save/load");
            nbt.func_74780_a("AutoSnapTolerance", Double.NaN);
            reloaded.func_145839_a(nbt);
            require(reloaded.autoSnapTolerance == 0.0, "Invalid saved tolerance sanitized");
        }
        // Each id in CockpitData.IDS must both list its own item for CreativeTabs.field_78027_g
        // and report EvmeVel.VANDOR_LABS_TAB as its tab.
        for (String id : CockpitData.IDS) {
            Block block = Block.func_149684_b("evmevel:" + id);
            NonNullList<ItemStack> tab = NonNullList.func_191196_a();
            block.func_149666_a(CreativeTabs.field_78027_g, tab);
            require(tab.stream().anyMatch(stack ->
                    stack.func_77973_b() == Item.func_150898_a(block)) &&
                block.func_149708_J() == EvmeVel.VANDOR_LABS_TAB,
                "testing cockpit available in creative search");
        }
        // World positions below are offsets from this seed; the surface fills seed+(0..2, 0, 0..2)
        // and the wedges sit one layer above it.
        BlockPos seed = new BlockPos(520, 205, 170);
        BlockPos controllerPos = seed.func_177976_e();
        BlockTurntableSurface surface = (BlockTurntableSurface)
            Block.func_149684_b("evmevel:turntable_surface");
        BlockTurntableController controller = (BlockTurntableController)
            Block.func_149684_b("evmevel:turntable_controller");
        // The two fake members are never set as blocks; they only carry a world, a position and a
        // fixed channel number for RedstoneChannels.
        Source directionA = new Source(world, seed.func_177981_b(8), 65011);
        Source directionB = new Source(world, seed.func_177981_b(9), 65012);
        ItemStack heldBefore = player.func_184614_ca();
        try {
            // Stepping by 7 from -2 visits only -2 and 5, so this touches the four corner
            // positions around the build area before any block is set.
            for (int x = -2; x <= 5; x += 7) {
                for (int z = -2; z <= 5; z += 7) {
                    world.func_175726_f(seed.func_177982_a(x, 0, z));
                }
            }
            for (int u = 0; u < 3; u++) {
                for (int v = 0; v < 3; v++) {
                    world.func_175656_a(seed.func_177982_a(u, 0, v),
                        surface.func_176223_P());
                }
            }
            // For each horizontal side the state returned by func_180642_a must face
            // side.func_176734_d(), which the label reads as pointing back at the surface; the
            // state is only inspected here, not set in the world.
            for (EnumFacing side : EnumFacing.field_176754_o) {
                BlockPos clicked = seed.func_177972_a(side);
                IBlockState placed = controller.func_180642_a(world, clicked, side,
                    0.5F, 0.5F, 0.5F, 0, player);
                require(placed.func_177229_b(BlockVandorDirectional.FACING) ==
                    side.func_176734_d(), "controller points back to clicked surface "
                    + side);
            }
            // The controller that the rest of the checks use is set at controllerPos from the
            // state returned for a WEST click, and its tile is fetched right after.
            world.func_175656_a(controllerPos,
                controller.func_180642_a(world, controllerPos, EnumFacing.WEST,
                    0.5F, 0.5F, 0.5F, 0, player));
            TileEntityTurntableController tile = (TileEntityTurntableController)
                world.func_175625_s(controllerPos);
            tile.height = 1;
            String[] parts = { "", "_bottom_right", "_top_right", "_top_left" };
            // Indexes 0..7 fill eight of the nine cells above the grid row by row, leaving (2,1,2)
            // empty; the suffix cycles through four corner variants, the first four face UP and
            // the rest DOWN. For example, index 5 lands at (2,1,1) as a _bottom_right wedge facing
            // DOWN.
            for (int index = 0; index < 8; index++) {
                BlockPos pos = seed.func_177982_a(index % 3, 1, index / 3);
                Block wedge = Block.func_149684_b("evmevel:rocket_thruster_wedge" +
                    parts[index % 4]);
                world.func_175656_a(pos, wedge.func_176223_P()
                    .func_177226_a(BlockPropulsionLight.FACING,
                        index < 4 ? EnumFacing.UP : EnumFacing.DOWN));
            }
            TurntableTransactionsChecks.scan(tile, player);
            // Setting the angle to 90 after the scan gives the later restore a quarter turn to
            // apply.
            tile.display().setAngle(90);
            // With a lever in hand, activating the captured controller must return false, and the
            // player's interaction manager must then place the lever at
            // controllerPos.func_177976_e().
            player.func_184611_a(EnumHand.MAIN_HAND,
                new ItemStack(Blocks.field_150442_at));
            require(!controller.func_180639_a(world, controllerPos,
                world.func_180495_p(controllerPos), player, EnumHand.MAIN_HAND,
                EnumFacing.WEST, 0.5F, 0.5F, 0.5F),
                "controller permits attached items after capture");
            require(player.field_71134_c.func_187251_a(player, world,
                player.func_184614_ca(), EnumHand.MAIN_HAND, controllerPos,
                EnumFacing.WEST, 0.5F, 0.5F, 0.5F) == EnumActionResult.SUCCESS &&
                world.func_180495_p(controllerPos.func_177976_e()).func_177230_c() ==
                Blocks.field_150442_at,
                "real lever placement against captured controller");
            // rotated is computed before the restore from the same snapshot and view, so it
            // records where each cell should land after the quarter turn.
            TurntableSnapshot source = tile.display().snapshot;
            TurntableSnapshot rotated = source.rotated(90, tile.display().view);
            // Each captured state must return to itself after four quarter turns, while a single
            // turn must change its block, since the corner variants are separate blocks.
            for (VehicleStructure.Cell sourceCell : source.blocks.cells) {
                IBlockState once = sourceCell.state
                    .func_185907_a(Rotation.CLOCKWISE_90);
                IBlockState full = sourceCell.state;
                for (int ignored = 0; ignored < 4; ignored++) {
                    full = full.func_185907_a(Rotation.CLOCKWISE_90);
                }
                require(full == sourceCell.state &&
                    once.func_177230_c() != sourceCell.state.func_177230_c(),
                    "vertical wedge corner rotates and round trips");
            }
            // After the restore, each cell of the precomputed rotated snapshot must be found at
            // origin plus its offset, and no covered layout cell may stay locked.
            TurntableTransactionsChecks.restore(tile, player);
            for (VehicleStructure.Cell cell : rotated.blocks.cells) {
                BlockPos pos = rotated.origin.func_177971_a(cell.pos);
                require(world.func_180495_p(pos) == cell.state,
                    "quarter-turn restores wedge corners");
            }
            for (BlockPos covered : tile.layout.cells) {
                require(!BlockTurntableSurface.locked(world, covered),
                    "Restore releases every surface lock");
            }

            // Both sources are registered before DirectionChannels names their channels, and one
            // update plus drain lets the new settings settle before the starting direction is
            // read.
            RedstoneChannels.register(directionA);
            RedstoneChannels.register(directionB);
            NBTTagCompound directionSettings = tile.func_189515_b(new NBTTagCompound());
            directionSettings.func_74778_a("DirectionChannels", "65011,65012");
            tile.settings(directionSettings);
            tile.func_73660_a();
            TurntableTransactions.drainForChecks(world);
            boolean original = tile.clockwise;
            // Only one of the two listed channels is high, so the direction must not change yet.
            directionA.on = true;
            RedstoneChannels.inputChanged(directionA);
            tile.func_73660_a();
            TurntableTransactions.drainForChecks(world);
            require(tile.clockwise == original, "direction waits for all channels");
            // Raising the second channel completes the set and must reverse the direction once;
            // forty more updates with unchanged inputs must leave it reversed.
            directionB.on = true;
            RedstoneChannels.inputChanged(directionB);
            tile.func_73660_a();
            TurntableTransactions.drainForChecks(world);
            require(tile.clockwise != original, "rising direction pulse reverses once");
            for (int ignored = 0; ignored < 40; ignored++) tile.func_73660_a();
            TurntableTransactions.drainForChecks(world);
            require(tile.clockwise != original, "held pulse does not retrigger");

            // A fresh tile loaded from the current data, with both channels still high, must not
            // treat the held signal as a new pulse on its first update.
            TileEntityTurntableController directionSaved = new TileEntityTurntableController();
            directionSaved.func_145839_a(tile.func_189515_b(new NBTTagCompound()));
            directionSaved.func_145834_a(world);
            directionSaved.func_174878_a(controllerPos);
            directionSaved.func_73660_a();
            TurntableTransactions.drainForChecks(world);
            require(directionSaved.clockwise == tile.clockwise,
                "held direction pulse survives save/load");

            // Dropping A is a falling edge and must not reverse; raising it again while B is still
            // high is a new rising edge and must flip back to the original direction.
            directionA.on = false;
            RedstoneChannels.inputChanged(directionA);
            tile.func_73660_a();
            TurntableTransactions.drainForChecks(world);
            require(tile.clockwise != original, "falling edge does not reverse");
            directionA.on = true;
            RedstoneChannels.inputChanged(directionA);
            tile.func_73660_a();
            TurntableTransactions.drainForChecks(world);
            require(tile.clockwise == original, "next pulse reverses again");
            // With an empty channel list an off-then-on toggle on A must leave the direction
            // alone; both sources are then lowered so the Restore checks start from low inputs.
            tile.directionChannels = ChannelList.EMPTY;
            tile.func_73660_a();
            TurntableTransactions.drainForChecks(world);
            directionA.on = false;
            RedstoneChannels.inputChanged(directionA);
            directionA.on = true;
            RedstoneChannels.inputChanged(directionA);
            tile.func_73660_a();
            TurntableTransactions.drainForChecks(world);
            require(tile.clockwise == original, "zero disables direction pulses");
            directionA.on = false;
            directionB.on = false;
            RedstoneChannels.inputChanged(directionA);
            RedstoneChannels.inputChanged(directionB);

            // The same two channels become RestoreChannels, and a fresh scan provides a capture
            // for the pulse to return.
            NBTTagCompound restoreSettings = tile.func_189515_b(new NBTTagCompound());
            restoreSettings.func_74778_a("RestoreChannels", "65011,65012");
            tile.settings(restoreSettings);
            TurntableTransactionsChecks.scan(tile, player);
            tile.func_73660_a();
            TurntableTransactions.drainForChecks(world);
            // With only A high the capture must stay; raising B must then clear both captureId and
            // the display.
            directionA.on = true;
            RedstoneChannels.inputChanged(directionA);
            tile.func_73660_a();
            TurntableTransactions.drainForChecks(world);
            require(tile.captureId != null,
                "Restore waits for all assigned channels");
            directionB.on = true;
            RedstoneChannels.inputChanged(directionB);
            tile.func_73660_a();
            TurntableTransactions.drainForChecks(world);
            require(tile.captureId == null && tile.display() == null,
                "Restore channel rising pulse returns blocks");
            // A new scan taken while both channels are still high must survive ten updates and an
            // update of a tile reloaded from saved data, and the reloaded tile must keep the same
            // restore channels.
            TurntableTransactionsChecks.scan(tile, player);
            for (int ignored = 0; ignored < 10; ignored++) tile.func_73660_a();
            TurntableTransactions.drainForChecks(world);
            require(tile.captureId != null,
                "held Restore pulse does not consume a subsequent capture");
            TileEntityTurntableController saved = new TileEntityTurntableController();
            saved.func_145839_a(tile.func_189515_b(new NBTTagCompound()));
            saved.func_145834_a(world);
            saved.func_174878_a(controllerPos);
            saved.func_73660_a();
            TurntableTransactions.drainForChecks(world);
            require(saved.restoreChannels.equals(tile.restoreChannels) &&
                tile.captureId != null,
                "held Restore pulse and channels survive save/load without replay");
            // A low-then-high toggle on A while B stays high forms the next rising edge and must
            // return the capture.
            directionA.on = false;
            RedstoneChannels.inputChanged(directionA);
            tile.func_73660_a();
            TurntableTransactions.drainForChecks(world);
            directionA.on = true;
            RedstoneChannels.inputChanged(directionA);
            tile.func_73660_a();
            TurntableTransactions.drainForChecks(world);
            require(tile.captureId == null,
                "next Restore pulse returns a subsequent capture");
            // A RestoreChannels value of 0 must leave the new capture in place after a toggle on
            // A; the capture is then restored directly.
            NBTTagCompound disabledRestore = tile.func_189515_b(new NBTTagCompound());
            disabledRestore.func_74778_a("RestoreChannels", "0");
            tile.settings(disabledRestore);
            TurntableTransactionsChecks.scan(tile, player);
            tile.func_73660_a();
            TurntableTransactions.drainForChecks(world);
            directionA.on = false;
            RedstoneChannels.inputChanged(directionA);
            tile.func_73660_a();
            TurntableTransactions.drainForChecks(world);
            directionA.on = true;
            RedstoneChannels.inputChanged(directionA);
            tile.func_73660_a();
            TurntableTransactions.drainForChecks(world);
            require(tile.captureId != null, "zero disables Restore pulses");
            TurntableTransactionsChecks.restore(tile, player);
            // Each pair is a saved RPM and the rpm expected after reload: 0.1 and 0.6 become 0.5,
            // 1.25 becomes 1.5, 10.2 and 30.0 become 10.0, and NaN becomes 1.0; the other saved
            // fields come from the live tile.
            for (double[] migration : new double[][] {
                { 0.1, 0.5 }, { 0.6, 0.5 }, { 1.25, 1.5 },
                { 10.2, 10.0 }, { 30.0, 10.0 }, { Double.NaN, 1.0 }
            }) {
                NBTTagCompound old = tile.func_189515_b(new NBTTagCompound());
                old.func_74780_a("RPM", migration[0]);
                TileEntityTurntableController migrated = new TileEntityTurntableController();
                migrated.func_145839_a(old);
                require(migrated.rpm == migration[1],
                    "legacy RPM migrates to half-step range");
            }
        } finally {
            player.func_184611_a(EnumHand.MAIN_HAND, heldBefore);
            RedstoneChannels.unregister(directionA);
            RedstoneChannels.unregister(directionB);
            for (BlockPos cleanup : BlockPos.func_177980_a(
                    seed.func_177982_a(-3, -2, -3),
                    seed.func_177982_a(5, 3, 5))) {
                if (!world.func_175623_d(cleanup)) world.func_175698_g(cleanup);
            }
        }
        // Needs no world: every wedge family, corner variant and facing must return to the
        // identical state after four quarter turns.
        for (String family : new String[] {
            "rocket_thruster", "ion_drive", "plasma_vent", "impulse_engine" }) {
            for (String part : new String[] {
                "", "_bottom_right", "_top_right", "_top_left" }) {
                for (EnumFacing facing : EnumFacing.values()) {
                    IBlockState state = Block.func_149684_b("evmevel:" + family +
                        "_wedge" + part).func_176223_P()
                        .func_177226_a(BlockPropulsionLight.FACING, facing);
                    IBlockState rotated = state;
                    for (int ignored = 0; ignored < 4; ignored++) {
                        rotated = rotated.func_185907_a(Rotation.CLOCKWISE_90);
                    }
                    require(rotated == state,
                        "all wedge families round trip " + family + facing);
                }
            }
        }
        System.out.println("[evmevel][reprolab] turntable-followups PASS " +
            "controller orientation lever attachment exact surface locks " +
            "wedge restore direction and Restore pulses held-save/load " +
            "half-step RPM migration");
    }

    /**
     * Channel member driven by the checks: its signal is the on flag, which callers change before
     * RedstoneChannels.inputChanged, and its channel stays fixed because both setters ignore their
     * argument. It counts as active while func_145837_r returns false.
     */
    private static final class Source extends TileEntity
        implements RedstoneChannelMember {
        final int channel;
        boolean on;

        Source(WorldServer world, BlockPos pos, int channel) {
            this.channel = channel;
            func_145834_a(world);
            func_174878_a(pos);
        }

        @Override public boolean isChannelMemberActive() {
            return !func_145837_r();
        }
        @Override public TileEntity channelTile() { return this; }
        @Override public int getRedstoneChannel() { return channel; }
        @Override public void setRedstoneChannel(int value) { }
        @Override public boolean hasLocalRedstoneSignal() { return on; }
        @Override public void setChannelSignal(boolean value) { }
    }

    /**
     * The label is prefixed so the thrown message names the expectation that failed.
     */
    private static void require(boolean condition, String label) {
        if (!condition)
            throw new IllegalStateException("turntable follow-up: " + label);
    }
}
