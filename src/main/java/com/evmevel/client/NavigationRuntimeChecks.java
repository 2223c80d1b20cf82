/*
 * Runs a fixed sequence of server-side checks on navigation table assemblies and throws
 * IllegalStateException at the first failed expectation. For each kind ("flat", "angled") and each
 * facing in EnumFacing.field_176754_o, run builds a two-wide assembly at base. It then checks
 * mount geometry, the display policy over sixteen flag combinations, chip handling, channel power,
 * NBT persistence, quarter-turn carrying (through carried) and splitting. It clears the area
 * before the next iteration, because every iteration reuses the same world and base. After the
 * loop, resizeEmpty and wire run once, and a pass line reports the number of policy cases.
 */
package com.evmevel.client;

import com.evmevel.blocks.BlockIndustrialLever;
import com.evmevel.blocks.BlockNavigationTable;
import com.evmevel.blocks.BlockVandorDirectional;
import com.evmevel.blocks.MachineMountSurface;
import com.evmevel.items.ModItems;
import com.evmevel.navigation.NavigationAssemblies;
import com.evmevel.navigation.NavigationLayout;
import com.evmevel.navigation.NavigationScreenPolicy;
import com.evmevel.navigation.NavigationScreenSettings;
import com.evmevel.network.MessageNavigationTable;
import com.evmevel.redstone.ChannelList;
import com.evmevel.redstone.RedstoneChannels;
import com.evmevel.tiles.DeferredTileLoad;
import com.evmevel.tiles.ScreenHousingTextures;
import com.evmevel.tiles.TileEntityNavigationTable;
import com.evmevel.tiles.TileEntityRedstoneChannel;
import com.evmevel.vehicle.VehicleRotation;
import com.evmevel.vehicle.VehicleStructure;
import com.evmevel.vehicle.VehicleWorld;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.minecraft.block.Block;
import net.minecraft.init.Blocks;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.Vec3d;
import net.minecraft.world.WorldServer;

/** Fixed-event Navigation verifier. */
final class NavigationRuntimeChecks {
	/**
	 * Every check goes through here, so one false condition aborts the whole run with its reason
	 * prefixed.
	 */
	private static void require(boolean ok, String why) {
		if (!ok)
			throw new IllegalStateException("Navigation display: " + why);
	}

	/**
	 * The cast is unchecked, so callers must pass a position where a navigation table tile exists;
	 * any other tile type throws ClassCastException.
	 */
	private static TileEntityNavigationTable table(WorldServer world, BlockPos pos) {
		return (TileEntityNavigationTable) world.func_175625_s(pos);
	}

	/**
	 * Scans the texture ids in order and returns the choice for the first index that
	 * ScreenTextureList.artwork accepts with false. If none qualify, the run stops before any
	 * block is placed.
	 */
	static int artwork() {
		for (int i = 0; i < ScreenHousingTextures.IDS.length; i++)
			if (ScreenTextureList.artwork(i, false))
				return ScreenHousingTextures.choiceAt(i);
		throw new IllegalStateException("No screen artwork");
	}

	static void run(WorldServer world) {
		BlockPos base = new BlockPos(128, 110, 128);
		for (int x = 7; x <= 9; x++)
			for (int z = 7; z <= 9; z++)
				world.func_72964_e(x, z);
		// Counts policy combinations only, adding 16 for each kind and facing pair.
		int cases = 0;
		int texture = artwork();
		for (String kind : new String[] {"flat", "angled"})
			for (EnumFacing facing : EnumFacing.field_176754_o) {
				BlockNavigationTable block = (BlockNavigationTable) Block
						.func_149684_b("evmevel:navigation_table_" + kind);
				// Flat assemblies are 2 by 2 cells and angled ones 2 by 1. The same depth is
				// passed to rotate so the footprint turns with the facing.
				int depth = kind.equals("flat") ? 2 : 1;
				for (int x = 0; x < 2; x++)
					for (int z = 0; z < depth; z++) {
						// Each cell centre (x + .5, z + .5) is rotated within the 2 by depth
						// footprint and floored back to whole block offsets from base, which keeps
						// rotated cells on the grid.
						Vec3d local = MachineMountSurface.rotate(new Vec3d(x + .5, 0, z + .5), facing, 2, depth);
						BlockPos at = base.func_177982_a((int) Math.floor(local.field_72450_a), 0,
								(int) Math.floor(local.field_72449_c));
						// The front row (z == 0) gets facing and the back row the opposite facing,
						// so the assembly must form even though its members face different ways.
						world.func_180501_a(at, block.func_176223_P().func_177226_a(BlockVandorDirectional.FACING,
								z == 0 ? facing : facing.func_176734_d()), 2);
					}
				NavigationAssemblies.rebuild(world, base);
				// The owner is reached through the base tile's reader(), and it must itself own
				// the reader.
				TileEntityNavigationTable root = table(world, base).reader();
				require(root != null && root.ownsReader(), "mixed-facing rectangle forms");
				List<BlockPos> members = new ArrayList<>();
				for (BlockPos at : BlockPos.func_177980_a(base, base.func_177982_a(1, 0, 1)))
					if (world.func_175625_s(at) instanceof TileEntityNavigationTable)
						members.add(at.func_185334_h());
				// The last collected member is the one whose neighbouring block is switched in the
				// bit loop and later removed.
				BlockPos powered = members.get(members.size() - 1);
				// A freshly built assembly must report texture -5 before any configuration.
				require(root.screenSettings().texture == -5, "new assembly defaults Navigation");
				require(root.mount() != null, "native mount visible by default without Security");
				root.configureDisplay(new NavigationScreenSettings(-1, true, 1, false, true), true, 127, 0,
						ChannelList.EMPTY);
				MachineMountSurface mount = root.mount();
				// The mount must be square with side .375.
				require(Math.abs(mount.width - .375) < 1e-9 && mount.width == mount.height, "standalone mount proportions");
				// Front top height is .875 for flat and .5 for angled tables. The mount's top edge
				// must sit half a pixel (1/32) below it, for example .84375 above the tile's y for
				// flat.
				double top = kind.equals("flat") ? .875 : .5;
				require(Math.abs(mount.center.field_72448_b - root.func_174877_v().func_177956_o()
						+ mount.height / 2d - (top - .5 / 16d)) < 1e-9, "half-pixel clearance below front top");
				// The four bits select the inputs: 1 is firstFlag, 2 is secondFlag, 4 places the
				// power block, 8 inserts a chip. For example, bits = 5 means firstFlag plus the
				// power block, with no chip.
				for (int bits = 0; bits < 16; bits++) {
					boolean firstFlag = (bits & 1) != 0, secondFlag = (bits & 2) != 0;
					boolean powerBlock = (bits & 4) != 0, chipPresent = (bits & 8) != 0;
					root.configureDisplay(new NavigationScreenSettings(texture, true, 1, firstFlag, secondFlag),
							false, 16, 0, ChannelList.of(0xfc09));
					root.func_70299_a(0, chipPresent ? new ItemStack(ModItems.DATA_CHIP, 1, 4) : ItemStack.field_190927_a);
					// Whatever flags and chip are set, the policy fields must stay at any = true,
					// allowed 0x7F, behavior 0 and security off.
					require(!root.screenSettings().security && root.any && root.allowed == 0x7F
							&& root.behavior == 0, "forced data-only reader policy");
					world.func_180501_a(powered.func_177977_b(),
							powerBlock ? Blocks.field_150451_bX.func_176223_P()
									: Blocks.field_150350_a.func_176223_P(),
							3);
					// Expected visibility depends only on firstFlag and powerBlock; secondFlag and
					// the chip never enter NavigationScreenPolicy.visible here.
					require(root.screenOn() == NavigationScreenPolicy.visible(firstFlag, false, powerBlock, false),
							"physical power independent of legacy Security/chip " + kind + facing + bits);
					// Every member must share the owner's texture and reader and must emit no
					// signal, channel level or output on any side.
					for (BlockPos at : members) {
						TileEntityNavigationTable member = table(world, at);
						require(member.screenSettings().texture == texture && member.reader() == root,
								"configuration and owner shared");
						require(!block.func_149744_f(world.func_180495_p(at)) && !member.hasLocalRedstoneSignal()
								&& member.localSignalLevel(0xfc09) == 0 && member.getOutputLevel() == 0,
								"no virtual output");
						for (EnumFacing side : EnumFacing.values())
							require(block.func_180656_a(world.func_180495_p(at), world, at, side) == 0
									&& block.func_176211_b(world.func_180495_p(at), world, at, side) == 0,
									"no physical output");
					}
					cases++;
				}
				// The power block is removed and inputs are refreshed, so the chip checks below
				// start from an unpowered state.
				world.func_175698_g(powered.func_177977_b());
				root.refreshInputs();
				root.func_70304_b(0);
				root.func_70299_a(0, new ItemStack(ModItems.DATA_CHIP, 1, 3));
				root.configureDisplay(new NavigationScreenSettings(texture, false, 2, false, true), false, 16, 0,
						ChannelList.of(0xfc09));
				// With the first settings flag false, the display must be on and the chip must be
				// authorized.
				require(root.screenOn() && root.authorized(new ItemStack(ModItems.DATA_CHIP, 1, 3)),
						"all Data Chip companies accepted and never gate display");
				root.func_70299_a(0, new ItemStack(ModItems.DATA_CHIP, 1, 4));
				require(root.screenOn(),
						"display remains visible with any chip without redstone gate");
				// The first flag is on and speed is 0, so from here the display follows the 0xfc09
				// channel rather than the chip.
				root.configureDisplay(new NavigationScreenSettings(texture, true, 0, true, true), false, 16, 0,
						ChannelList.of(0xfc09));
				// The lever is six blocks away along x, inside the region cleared at the end of
				// the iteration.
				BlockPos sourcePos = base.func_177982_a(6, 0, 0);
				world.func_180501_a(sourcePos.func_177968_d(), Blocks.field_150348_b.func_176223_P(), 2);
				world.func_180501_a(sourcePos,
						Block.func_149684_b("evmevel:industrial_power_lever").func_176223_P(),
						2);
				// Pending tile loads are flushed so the lever's tile exists before it is cast to
				// TileEntityRedstoneChannel.
				DeferredTileLoad.flush(world);
				TileEntityRedstoneChannel source = (TileEntityRedstoneChannel) world.func_175625_s(sourcePos);
				source.setRedstoneChannels(ChannelList.of(0xfc09));
				// Both producer and display are registered on the channel, so the level is
				// computed from the lever and the display can see it.
				RedstoneChannels.register(source);
				RedstoneChannels.register(root);
				source.setLocalOn(true);
				// The lever must be valid, its POWERED property set and the channel level 15
				// before the display is checked.
				require(!source.func_145837_r() && world.func_180495_p(sourcePos)
						.func_177229_b(BlockIndustrialLever.POWERED)
						&& RedstoneChannels.level(world, 0xfc09) == 15,
						"positive native channel producer registered and powered");
				require(root.screenOn(), "ordinary channel source powers display independently of chip");
				source.setLocalOn(false);
				require(!root.screenOn(), "channel source off darkens display");
				world.func_175698_g(sourcePos);
				// The saved tag is given legacy security, token and behavior values. A tile
				// restored from it must keep texture, the redstone flag, speed 0 and the chip,
				// while the injected values are overridden by the defaults.
				NBTTagCompound saved = root.func_189515_b(new NBTTagCompound());
				saved.func_74757_a("NavigationSecurity", true);
				saved.func_74757_a("AnyToken", false);
				saved.func_74768_a("AllowedTokens", 0x10);
				saved.func_74768_a("TokenBehavior", 3);
				TileEntityNavigationTable restored = new TileEntityNavigationTable();
				restored.func_145839_a(saved);
				require(restored.screenSettings().texture == texture && restored.screenSettings().redstone
						&& !restored.screenSettings().security && restored.screenSettings().speed == 0
						&& !restored.func_191420_l(), "settings and real chip persist");
				require(restored.getOutputLevel() == 0 && restored.any && restored.allowed == 0x7F
						&& restored.behavior == 0, "legacy saved security/company/behavior ignored while real chip retained");
				// The carry checks use the assembly before it is split, with the chip still
				// inside.
				carried(world, base, members);
				// With the first flag off again, the display needs no input, so removing the chip
				// must leave it on.
				root.configureDisplay(new NavigationScreenSettings(texture, false, 2, false, true), false, 16, 0,
						ChannelList.of(0xfc09));
				root.func_70304_b(0);
				require(root.screenOn(),
						"removing optional chip does not deactivate display");
				// All members but the last are removed, and the lone survivor is rebuilt into its
				// own assembly.
				BlockPos survivor = members.get(members.size() - 1);
				for (BlockPos at : members)
					if (!at.equals(survivor))
						world.func_175698_g(at);
				NavigationAssemblies.rebuild(world, survivor);
				TileEntityNavigationTable split = table(world, survivor);
				require(split.hasMount() && split.screenSettings().texture == texture
						&& !split.screenSettings().security && split.getRedstoneChannels().contains(0xfc09) && split.screenOn(),
						"split retains artwork and channels without cloning a chip or gating display");
				// The cleared box spans base minus one to base plus (7, 1, 3), covering the
				// tables, the power block and the lever with its neighbour.
				for (BlockPos at : BlockPos.func_177980_a(base.func_177982_a(-1, -1, -1),
						base.func_177982_a(7, 1, 3)))
					world.func_175698_g(at);
			}
		resizeEmpty(world, base, texture);
		wire(texture);
		System.out.println("[evmevel] navigation-display-inputs PASS cases=" + cases
				+ " mixed-facing native mount dimensions top clearance legacy Security ignored "
				+ "all companies accepted chip-independent activation physical/channel power zero outputs persistence bounded packets");
	}

	/**
	 * Configures a single flat module, then places a second module at base and rebuilds. The owner
	 * must move to base and still carry the texture, the channel, security off and no chip, so
	 * configuration survives a change of owner.
	 */
	private static void resizeEmpty(WorldServer world, BlockPos base, int texture) {
		BlockNavigationTable block = (BlockNavigationTable) Block
				.func_149684_b("evmevel:navigation_table_flat");
		world.func_180501_a(base.func_177974_f(), block.func_176223_P(), 2);
		NavigationAssemblies.rebuild(world, base.func_177974_f());
		TileEntityNavigationTable configured = table(world, base.func_177974_f());
		configured.configureDisplay(new NavigationScreenSettings(texture, false, 2, false, true), false, 16, 0,
				ChannelList.of(0xfc09));
		world.func_180501_a(base, block.func_176223_P(), 2);
		NavigationAssemblies.rebuild(world, base);
		TileEntityNavigationTable owner = table(world, base).reader();
		require(owner.func_174877_v().equals(base) && owner.screenSettings().texture == texture
				&& !owner.screenSettings().security && owner.getRedstoneChannels().contains(0xfc09)
				&& owner.func_191420_l(),
				"configured empty reader survives ownership change from one to two modules");
		world.func_175698_g(base);
		world.func_175698_g(base.func_177974_f());
	}

	/**
	 * Each member's saved tag is rewritten with its offset from base, so the snapshot is
	 * position-independent. For each of four quarter turns (turn 0 unrotated), the rotated copy
	 * must keep the chip and follow a channel signal set on any member. Every member must share
	 * the owner, keep its image corners within [0, 1] (1e-8 tolerance) and publish no level.
	 */
	private static void carried(WorldServer world, BlockPos base, List<BlockPos> members) {
		List<VehicleStructure.Cell> cells = new ArrayList<>();
		for (BlockPos at : members) {
			BlockPos local = at.func_177973_b(base);
			NBTTagCompound tag = table(world, at).func_189515_b(new NBTTagCompound());
			tag.func_74768_a("x", local.func_177958_n());
			tag.func_74768_a("y", local.func_177956_o());
			tag.func_74768_a("z", local.func_177952_p());
			cells.add(new VehicleStructure.Cell(local, world.func_180495_p(at), tag));
		}
		VehicleStructure snapshot = VehicleStructure.display(cells);
		VehicleWorld view = new VehicleWorld(world, snapshot);
		for (int turns = 0; turns < 4; turns++) {
			VehicleStructure rotated = VehicleRotation.rotate(snapshot, view, turns);
			VehicleWorld carried = new VehicleWorld(world, rotated);
			TileEntityNavigationTable root = null;
			// The tile that owns the reader is taken as the owner; require only checks that one
			// was found.
			for (TileEntity raw : carried.tiles.values()) {
				TileEntityNavigationTable tile = (TileEntityNavigationTable) raw;
				if (tile.ownsReader())
					root = tile;
			}
			require(root != null && !root.func_191420_l(),
					"rotated snapshot retains the single physical chip");
			root.configureDisplay(new NavigationScreenSettings(root.screenSettings().texture, true, 1, true, true),
					false, 16, 0, ChannelList.EMPTY);
			require(!root.screenOn(), "carried input starts off");
			// An arbitrary member acts as input, so a signal on any member must reach the owner.
			TileEntityNavigationTable input = (TileEntityNavigationTable) carried.tiles.values().iterator().next();
			input.setChannelSignal(true);
			require(root.screenOn(), "server authority uses VehicleWorld parent");
			for (TileEntity raw : carried.tiles.values()) {
				TileEntityNavigationTable tile = (TileEntityNavigationTable) raw;
				require(tile.reader() == root && tile.screenOn(), "rotated owner/origin and member synchronization");
				NavigationLayout.DisplayPatch patch = NavigationLayout.displayPatch(
						((BlockNavigationTable) tile.func_145838_q()).kind,
						NavigationLayout.Facing.valueOf(((EnumFacing) carried.func_180495_p(tile.func_174877_v())
								.func_177229_b(BlockVandorDirectional.FACING)).name()),
						new NavigationLayout.Cell(tile.func_174877_v().func_177958_n(), tile.func_174877_v().func_177956_o(),
								tile.func_174877_v().func_177952_p()), tile.connections(),
						NavigationLayout.Facing.valueOf(tile.displayFacing().name()), new NavigationLayout.Cell(
								tile.origin().func_177958_n(), tile.origin().func_177956_o(), tile.origin().func_177952_p()),
						tile.assemblyWidth(), tile.assemblyDepth());
				// Checks all four corners of the display patch.
				for (int i = 0; i < 4; i++)
					require(patch.u[i] >= -1e-8 && patch.u[i] <= 1 + 1e-8 && patch.v[i] >= -1e-8
							&& patch.v[i] <= 1 + 1e-8, "rotated image bounds");
				require(tile.localSignalLevel(0xfc09) == 0, "carried display never publishes power");
			}
			input.setChannelSignal(false);
			require(!root.screenOn(), "carried channel off closes display");
		}
	}

	/**
	 * Round-trips messages carrying 0, 1 and 64 channels numbered from 1. The encoded bytes are
	 * copied with getBytes, which leaves the reader index untouched, so fromBytes then reads the
	 * same buffer. Re-encoding must give identical bytes.
	 */
	private static void wire(int texture) {
		for (int count : new int[] {0, 1, 64}) {
			int[] channels = new int[count];
			for (int i = 0; i < count; i++)
				channels[i] = i + 1;
			MessageNavigationTable original = new MessageNavigationTable(123,
					new NavigationScreenSettings(texture, true, 2, true, true), 16, 0,
					ChannelList.of(channels));
			ByteBuf buffer = Unpooled.buffer();
			ByteBuf roundtrip = Unpooled.buffer();
			try {
				original.toBytes(buffer);
				byte[] before = new byte[buffer.readableBytes()];
				buffer.getBytes(0, before);
				MessageNavigationTable decoded = new MessageNavigationTable();
				decoded.fromBytes(buffer);
				decoded.toBytes(roundtrip);
				byte[] after = new byte[roundtrip.readableBytes()];
				roundtrip.readBytes(after);
				require(Arrays.equals(before, after), "packet exact round trip " + count);
			} finally {
				buffer.release();
				roundtrip.release();
			}
		}
		ByteBuf invalid = Unpooled.buffer();
		try {
			new MessageNavigationTable(0, NavigationScreenSettings.DEFAULT, 0, 0, ChannelList.EMPTY).toBytes(invalid);
			// One byte of an encoded default message is overwritten with 65. Decoding must throw
			// IllegalArgumentException, so reaching the next line means the corrupted message was
			// accepted.
			invalid.setByte(14, 65);
			try {
				new MessageNavigationTable().fromBytes(invalid);
				throw new IllegalStateException("accepted unbounded channel count");
			} catch (IllegalArgumentException expected) {
			}
		} finally {
			invalid.release();
		}
	}
}
