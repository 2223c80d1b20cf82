/*
 * Runs a fixed sequence of server-side assertions for taxi controls and stops at the first failure
 * by throwing. It first checks which yaw values VehicleRotation.turns accepts as a heading and how
 * it rounds them. It then drives a registered test transmitter high and low to exercise the
 * controller's rising, falling and disabled triggers, and round-trips pilot-seat height through
 * NBT. Finally it builds a small seat-on-slab craft with landing gear and a ramp, scans it once
 * for each kind of top slab, and clears the area before printing a pass line.
 */
package com.evmevel.client;

import com.evmevel.blocks.BlockNonWheeledLandingGear;
import com.evmevel.blocks.BlockPilotSeat;
import com.evmevel.blocks.BlockProgrammableLightSlab;
import com.evmevel.blocks.BlockProgrammableSlab;
import com.evmevel.blocks.BlockTelescopicLandingGear;
import com.evmevel.blocks.ModBlocks;
import com.evmevel.redstone.ChannelList;
import com.evmevel.redstone.RedstoneChannelMember;
import com.evmevel.redstone.RedstoneChannels;
import com.evmevel.tiles.TileEntityLandingGear;
import com.evmevel.tiles.TileEntityPilotSeat;
import com.evmevel.tiles.TileEntityVehicleController;
import com.evmevel.vehicle.VehicleRotation;
import com.evmevel.vehicle.VehicleScan;

import net.minecraft.block.Block;
import net.minecraft.block.BlockSlab;
import net.minecraft.block.properties.IProperty;
import net.minecraft.block.state.IBlockState;
import net.minecraft.init.Blocks;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.WorldServer;

/** Taxi controls checks for controller heading, redstone triggers, seat sizing and taxi craft capture. */
public final class TaxiSettingsRuntimeChecks {
	/**
	 * Every check funnels through this helper, so a failure surfaces as an IllegalStateException
	 * whose message starts with "taxi settings:".
	 */
	private static void require(boolean ok, String message) {
		if (!ok) throw new IllegalStateException("taxi settings: " + message);
	}

	/**
	 * Test transmitter that reports channel 5341 with a range of 256 and counts as active only
	 * while it has a world and has not been invalidated; its local signal is whatever power() last
	 * stored, and the channel and signal setters ignore their arguments.
	 */
	private static final class Source extends TileEntity implements RedstoneChannelMember {
		boolean high;

		@Override public ChannelList transmittedChannels() { return getRedstoneChannels(); }
		@Override public int transmissionRange() { return 256; }
		@Override public boolean isChannelMemberActive() { return func_145831_w() != null && !func_145837_r(); }
		@Override public TileEntity channelTile() { return this; }
		@Override public int getRedstoneChannel() { return 5341; }
		@Override public void setRedstoneChannel(int channel) {}
		@Override public boolean hasLocalRedstoneSignal() { return high; }
		@Override public void setChannelSignal(boolean value) {}
		/**
		 * The flag is stored before RedstoneChannels.inputChanged is called, so the notification
		 * goes out with the new level already in place.
		 */
		void power(boolean value) { high = value; RedstoneChannels.inputChanged(this); }
	}

	public static void run(WorldServer world) {
		// Both earlier suites run first, and a throw from either one ends this method before any
		// taxi check runs.
		VehicleEscalatorRuntimeChecks.run(world);
		VehicleRotationRuntimeChecks.run(world);
		// Every yaw here lies within 12 degrees of a multiple of 90 and must map to
		// floorMod(round(yaw/90), 4); for example -372/90 = -4.13 rounds to -4, giving 0, and
		// 282/90 = 3.13 rounds to 3.
		for (float yaw : new float[] {-372.0f, -12.0f, 0.0f, 12.0f, 78.0f, 90.0f, 102.0f,
				258.0f, 270.0f, 282.0f, 348.0f, 372.0f})
			require(VehicleRotation.turns(yaw) == Math.floorMod(Math.round(yaw / 90.0f), 4),
					"lenient cardinal heading " + yaw);
		// Yaws from 13 degrees off a cardinal up to the diagonal, and NaN, must make turns throw
		// IllegalArgumentException rather than round.
		for (float yaw : new float[] {13.0f, 45.0f, 77.0f, 103.0f, Float.NaN}) {
			boolean refused = false;
			try { VehicleRotation.turns(yaw); } catch (IllegalArgumentException expected) { refused = true; }
			require(refused, "noncardinal heading " + yaw);
		}

		BlockPos at = new BlockPos(320, 102, 160);
		// Loads the chunks at x 316 and x 324 so that the controller at x 320 and the source at x
		// 325 both sit in loaded chunks.
		world.func_175726_f(at.func_177985_f(4));
		world.func_175726_f(at.func_177965_g(4));
		Source source = new Source();
		source.func_145834_a(world);
		source.func_174878_a(at.func_177965_g(5));
		// Registration is undone in the finally block below, so the source stays registered only
		// while the trigger checks run.
		RedstoneChannels.register(source);
		TileEntityVehicleController seat = new TileEntityVehicleController();
		seat.func_145834_a(world);
		seat.func_174878_a(at);
		// The controller listens on the source's channel 5341, so the next power() changes the
		// level it sees.
		seat.setVehicleChannels(ChannelList.of(5341), world);
		try {
			// Mode 1 is the ON trigger. Its first poll only records the current level as a
			// baseline and returns -1; 1 is the activation result.
			seat.configure(1, 0, world);
			require(seat.poll(world) == -1, "ON initial baseline");
			source.power(true);
			require(RedstoneChannels.level(world, at, 5341) == 15, "equipped source reaches controller");
			require(seat.poll(world) == 1, "ON rising activation");
			require(seat.poll(world) == -1, "held signal does not retrigger");
			// After the switch to mode 2 (OFF), the poll takes the high level as the new baseline,
			// so the edit alone cannot count as a falling edge.
			seat.configure(2, 3, world);
			require(seat.poll(world) == -1, "OFF edit takes current baseline");
			source.power(false);
			require(seat.poll(world) == 1, "OFF falling activation");
			// With mode 0 a rising edge arrives but must not activate.
			seat.configure(0, 2, world);
			source.power(true);
			require(seat.poll(world) == -1, "disabled ignores signal");
			// Each height from 0 to 3 is saved to NBT and loaded into a fresh seat. The cushion
			// must sit at (7 + 2*height)/16 blocks, for example 13/16 = 0.8125 for height 3.
			for (int height = 0; height < 4; height++) {
				TileEntityPilotSeat heightSeat = new TileEntityPilotSeat();
				heightSeat.configure(1, height, world);
				TileEntityPilotSeat copy = new TileEntityPilotSeat();
				copy.func_145839_a(heightSeat.func_189515_b(new NBTTagCompound()));
				require(copy.getHeight() == height && copy.getRedstoneMode() == 1,
						"height and trigger save " + height);
				require(Math.abs(copy.seatHeight() - (7 + height * 2) / 16.0) < 1.0e-9,
						"seat cushion height " + height);
			}
			// With no channels the OFF trigger must still return -1, even though the source is
			// left powered.
			seat.setVehicleChannels(ChannelList.EMPTY, world);
			seat.configure(2, 0, world);
			require(seat.poll(world) == -1, "channel zero cannot activate OFF trigger");
		} finally { RedstoneChannels.unregister(source); }

		// Clears x 317..323, y 100..103, z 158..162 around the seat position (320, 102, 160).
		for (BlockPos p : BlockPos.func_177980_a(at.func_177982_a(-3, -2, -2), at.func_177982_a(3, 1, 2)))
			world.func_175698_g(p);
		// Flag 2 sends each change to clients. The stone layer at y 100 is the floor the slab
		// checks measure against.
		for (BlockPos p : BlockPos.func_177980_a(at.func_177982_a(-3, -2, -2), at.func_177982_a(3, -2, 2)))
			world.func_180501_a(p, Blocks.field_150348_b.func_176223_P(), 2);
		world.func_180501_a(at, ModBlocks.PILOT_SEAT.func_176223_P(), 2);
		world.func_180501_a(at.func_177984_a(), ModBlocks.PILOT_SEAT.func_176223_P()
				.func_177226_a(BlockPilotSeat.UPPER, true), 2);
		// A top-half slab at y 101 leaves an empty lower half above the floor at y 100, which is
		// the gap the touch checks rely on.
		world.func_180501_a(at.func_177977_b(), Blocks.field_150333_U.func_176223_P()
				.func_177226_a(BlockSlab.field_176554_a, BlockSlab.EnumBlockHalf.TOP), 2);
		BlockTelescopicLandingGear gear = null;
		// Picks the first registered telescopic gear that is not the non-wheeled subtype, and
		// fails below if the registry holds none.
		for (Block block : Block.field_149771_c)
			if (block instanceof BlockTelescopicLandingGear
					&& !(block instanceof BlockNonWheeledLandingGear)) {
				gear = (BlockTelescopicLandingGear) block; break;
			}
		require(gear != null, "telescopic landing gear fixture");
		// The first gear goes just east of the slab, retracted and not marked as the lower part.
		BlockPos gearPos = at.func_177977_b().func_177974_f();
		world.func_180501_a(gearPos, gear.func_176223_P()
				.func_177226_a(BlockTelescopicLandingGear.LOWER, false)
				.func_177226_a(BlockTelescopicLandingGear.EXTENDED, false), 2);
		TileEntityLandingGear gearTile = (TileEntityLandingGear) world.func_175625_s(gearPos);
		require(gearTile != null && gearTile.configure(0, 0, 0, 0), "small retracted gear configures");
		// Both animation values are pinned at zero to match EXTENDED=false set above.
		gearTile.previous = 0.0f; gearTile.progress = 0.0f;
		// An unowned gear must resolve as its own root, so the scan counts it as a separate gear.
		require(gearTile.owner() == null && gear.root(world, gearPos) == gearTile,
				"retracted mount owns its root");
		// Two more retracted gears north and south of the slab bring the expected gear count to
		// three.
		for (EnumFacing side : new EnumFacing[] {EnumFacing.NORTH, EnumFacing.SOUTH}) {
			BlockPos extra = at.func_177977_b().func_177972_a(side);
			world.func_180501_a(extra, gear.func_176223_P()
					.func_177226_a(BlockTelescopicLandingGear.LOWER, false)
					.func_177226_a(BlockTelescopicLandingGear.EXTENDED, false), 2);
			TileEntityLandingGear extraTile = (TileEntityLandingGear) world.func_175625_s(extra);
			require(extraTile != null && extraTile.configure(0, 0, 0, 0),
					"additional retracted support configures");
			extraTile.previous = 0.0f; extraTile.progress = 0.0f;
		}
		// The ramp west of the slab and the stone two blocks west are the cells the scan must
		// leave out.
		world.func_180501_a(at.func_177977_b().func_177976_e(), ModBlocks.CONTROLLED_RAMP.func_176223_P(), 2);
		world.func_180501_a(at.func_177977_b().func_177985_f(2), Blocks.field_150348_b.func_176223_P(), 2);

		IBlockState[] topSlabs = new IBlockState[] {
			Blocks.field_150333_U.func_176223_P().func_177226_a(BlockSlab.field_176554_a, BlockSlab.EnumBlockHalf.TOP),
			ModBlocks.PROGRAMMABLE_SLAB.func_176223_P().func_177226_a(
					BlockProgrammableSlab.HALF, BlockSlab.EnumBlockHalf.TOP),
			ModBlocks.PROGRAMMABLE_LIGHT_SLAB.func_176223_P().func_177226_a(
					BlockProgrammableLightSlab.HALF, BlockSlab.EnumBlockHalf.TOP)
		};
		// The whole scan is repeated for the vanilla slab and both programmable slabs, each in its
		// top half.
		for (IBlockState top : topSlabs) {
			world.func_180501_a(at.func_177977_b(), top, 2);
			require(!VehicleScan.touches(world, at.func_177977_b(), top, EnumFacing.DOWN),
					"top slab does not touch floor: " + top.func_177230_c().getRegistryName());
			require(VehicleScan.touches(world, at, world.func_180495_p(at), EnumFacing.DOWN),
					"pilot touches top slab");
			VehicleScan scan = new VehicleScan(world, at);
			// Up to 100 steps with a budget of 64 each, stopping early once step reports
			// completion.
			for (int n = 0; n < 100 && !scan.step(64); n++) {}
			require(scan.error == null && scan.result != null, "top slab craft captures without floor: " + scan.error);
			// The six cells are the seat, its upper half, the slab and the three gear roots;
			// stone, ramp and floor are excluded.
			require(scan.result.cells.size() == 6 && scan.result.gearCount == 3,
					"only seat, upper, top slab and three gear roots captured");
			require(scan.result.at(at.func_177977_b().func_177976_e().func_177973_b(scan.origin)) == null
					&& scan.result.at(at.func_177977_b().func_177985_f(2).func_177973_b(scan.origin)) == null,
					"ramp boundary excludes sections and blocks beyond");
			// The block's default state is expected to be its bottom half, which must touch the
			// floor; the next pass then overwrites it with the next top slab.
			world.func_180501_a(at.func_177977_b(), top.func_177230_c().func_176223_P(), 2);
			require(VehicleScan.touches(world, at.func_177977_b(), world.func_180495_p(at.func_177977_b()), EnumFacing.DOWN),
					"bottom slab still touches floor: " + top.func_177230_c().getRegistryName());
		}
		for (BlockPos p : BlockPos.func_177980_a(at.func_177982_a(-3, -2, -2), at.func_177982_a(3, 1, 2)))
			world.func_175698_g(p);
		System.out.println("[evmevel][reprolab] taxi-settings PASS "
				+ "slab-contact ramp-boundary lenient-parking trigger-disabled-on-off height-save");
	}
}
