/*
 * Runs self-checks that round-trip decor blocks through the vehicle structure code. Each
 * qualifying block class is placed in a one- or two-cell structure and rotated a quarter turn four
 * times through VehicleRotation. Adapter support and MovingBlockSupport validation are required at
 * every step, and the final written form must match the original. Block items are also checked
 * against the recipe-chip eligibility rules, and a chest holding a tagged blueprint must keep it
 * across save, load and rotation. verify is the entry point, needs a live World for tile creation,
 * and reports any failure as IllegalStateException through require.
 */
package com.evmevel.vehicle;

import com.evmevel.machines.BlockRecipeData;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.block.Block;
import net.minecraft.block.BlockDoor;
import net.minecraft.block.state.IBlockState;
import net.minecraft.init.Blocks;
import net.minecraft.item.Item;
import net.minecraft.item.ItemBlock;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.nbt.NBTTagList;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.tileentity.TileEntityChest;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.Rotation;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.World;
import net.minecraftforge.fml.common.Loader;

/** Edge fixtures for native structural decor adapters installed in this pack. */
public final class StructuralDecorChecks {
	private StructuralDecorChecks() { }

	/**
	 * Every fixture failure goes through here, so all checks surface as IllegalStateException with
	 * a common prefix.
	 */
	private static void require(boolean ok, String detail) {
		if (!ok) throw new IllegalStateException("Structural decor fixture: " + detail);
	}

	public static void verify(World world) {
		// classes makes each block class run once; counts sums cases per registry namespace so
		// each loaded mod can be required to have produced some.
		Set<String> classes = new HashSet<String>();
		Map<String, Integer> counts = new HashMap<String, Integer>();
		if (Loader.isModLoaded("architect")) {
			verifyBlueprintCargo(world);
		}
		// Walks the whole block registry; only namespaces accepted by StructuralDecorCompat.domain
		// are exercised.
		for (Block source : Block.field_149771_c) {
			String domain = source.getRegistryName().func_110624_b();
			if (!StructuralDecorCompat.domain(domain)) continue;
			String className = source.getClass().getName();
			// Only the first registered block of each class is tested, because the adapters match
			// on class name.
			if (classes.contains(className)) continue;
			IBlockState probe = source.func_176223_P();
			// Blocks neither chip-safe nor vehicle-only are skipped, except doors in the rebornmod
			// namespace, which the support rules otherwise leave out and which are tested as
			// two-cell structures.
			if (!StructuralDecorCompat.chipSafe(probe) && !StructuralDecorCompat.vehicleOnly(probe)
					&& !(source instanceof BlockDoor && domain.equals("rebornmod"))) continue;
			classes.add(className);
			verifyBlockItem(source);
			int cases = 0;
			// Shape blocks get all 24 side and turn pairs, with zero values left unset as
			// putNonzeroByte leaves them, so the four-turn comparison sees matching tags. Each
			// case marks the north edge disconnected, which verifyCycle expects to read east after
			// one turn, plus an offsetX that rotateTile leaves alone.
			if (className.endsWith(".BlockShape")) {
				for (int side = 0; side < 6; side++) {
					for (int turn = 0; turn < 4; turn++) {
						NBTTagCompound nbt = tileData(world, probe);
						if (side != 0) nbt.func_74774_a("side", (byte) side);
						if (turn != 0) nbt.func_74774_a("turn", (byte) turn);
						nbt.func_74768_a("Disconnected", 1 << EnumFacing.NORTH.func_176745_a());
						nbt.func_74774_a("offsetX", (byte) 2);
						verifyCycle(world, probe, nbt);
						cases++;
					}
				}
			} else if (domain.equals("carpentersblockport")) {
				// Hatches get one case per stored facing, i << 5 for i from 0 to 3; other
				// carpenter blocks get each slab metadata from 0 to 6, the full range of
				// CARPENTER_SLAB_CLOCKWISE.
				boolean hatch = className.endsWith("Hatch");
				for (int i = 0; i < (hatch ? 4 : 7); i++) {
					NBTTagCompound nbt = tileData(world, probe);
					nbt.func_74768_a("cbMetadata", hatch ? (i << 5) | 1 | 16 : i);
					nbt.func_74778_a("cbChiselDesign_2", "overlay");
					NBTTagList attributes = new NBTTagList();
					// Face 2 (north) gets an overlay design and attribute slots 2, 11 and 17,
					// which after one clockwise turn must read design 5 and slots 5, 9 and 18; for
					// example 11 is group 7, face 4 (west), which turns to face 2, giving 9.
					for (int slot : new int[] { 2, 11, 17 }) {
						NBTTagCompound item = new ItemStack(Blocks.field_150348_b).func_77955_b(new NBTTagCompound());
						item.func_74774_a("cbAttribute", (byte) slot);
						item.func_74778_a("cbUniqueId", "minecraft:stone");
						attributes.func_74742_a(item);
					}
					nbt.func_74782_a("cbAttrList", attributes);
					verifyCycle(world, probe, nbt);
					cases++;
				}
			} else {
				// Other blocks are tested once per distinct state reachable from metadata 0 to 15;
				// metadata the block rejects is skipped.
				Set<IBlockState> seen = new HashSet<IBlockState>();
				for (int meta = 0; meta < 16; meta++) {
					IBlockState state;
					try { state = source.func_176203_a(meta); }
					catch (IllegalArgumentException | IndexOutOfBoundsException ignored) { continue; }
					if (seen.add(state)) {
						// Prop blocks stop once metadata exceeds 2, the only range supported
						// accepts for them.
						if (className.endsWith("JSGDecorPropBlock") && source.func_176201_c(state) > 2) break;
						// Tile data is given only to states with a tile, because supported rejects
						// a tileless cell that carries data.
						verifyCycle(world, state, state.func_177230_c().hasTileEntity(state) ? tileData(world, state) : null);
						cases++;
					}
				}
			}
			counts.merge(domain, cases, Integer::sum);
		}
		// Each listed mod that is loaded must have produced at least one case, so a namespace or
		// class change that drops every fixture fails here.
		for (String domain : new String[] { "architecturecraft", "carpentersblockport", "avp", "chisel", "jsg", "rebornmod", "immersiveengineering" }) {
			if (Loader.isModLoaded(domain)) require(counts.getOrDefault(domain, 0) > 0, "missing installed fixtures for " + domain);
		}
		System.out.println("[evmevel] structural-decor native cases=" + counts);
	}

	private static void verifyBlueprintCargo(World world) {
		Item blueprint = Item.func_111206_d("architect:blueprint");
		require(blueprint != null, "Architect blueprint item");
		ItemStack stack = new ItemStack(blueprint);
		// Naming the stack creates its tag compound, so the getter on the next line has a tag to
		// extend.
		stack.func_151001_c("Retained blueprint");
		stack.func_77978_p().func_74783_a("FixtureSelection", new int[] { 5, 8, 13 });
		TileEntityChest chest = new TileEntityChest();
		// The chest gets a copy so stack stays unchanged as the expected value.
		chest.func_70299_a(17, stack.func_77946_l());
		VehicleStructure original = VehicleStructure.display(Collections.singletonList(
				new VehicleStructure.Cell(BlockPos.field_177992_a, Blocks.field_150486_ae.func_176223_P(),
						chest.func_189515_b(new NBTTagCompound()))));
		// The structure is written and read back first, so the check covers serialization as well
		// as one quarter turn.
		VehicleStructure loaded = VehicleStructure.readDisplay(original.write());
		VehicleWorld view = new VehicleWorld(world, loaded);
		MovingBlockSupport.validate(loaded, view);
		VehicleStructure turned = VehicleRotation.rotate(loaded, view, 1);
		TileEntityChest restored = (TileEntityChest) new VehicleWorld(world, turned).func_175625_s(BlockPos.field_177992_a);
		// The comparison covers item, count, damage and tag, so losing the name or
		// FixtureSelection fails.
		require(ItemStack.func_77989_b(stack, restored.func_70301_a(17)), "tagged Architect blueprint in chest slot 17");
	}

	/**
	 * Eligibility must follow chipSafe for the block's default item form, and any stack carrying
	 * BlockEntityTag must be refused.
	 */
	private static void verifyBlockItem(Block source) {
		Item item = Item.func_150898_a(source);
		if (!(item instanceof ItemBlock)) return;
		IBlockState state = source.func_176223_P();
		ItemStack stack = new ItemStack(item, 1, source.func_176201_c(state));
		// Items that map back to a different block are skipped, since the stack would not describe
		// this block.
		if (Block.func_149634_a(item) != source) return;
		boolean expected = StructuralDecorCompat.chipSafe(BlockRecipeData.state(stack));
		require(BlockRecipeData.eligible(stack) == expected, "digitizer eligibility " + source.getRegistryName());
		NBTTagCompound configured = new NBTTagCompound();
		configured.func_74782_a("BlockEntityTag", new NBTTagCompound());
		stack.func_77982_d(configured);
		require(!BlockRecipeData.eligible(stack), "digitizer accepted tile data for " + source.getRegistryName());
	}

	/**
	 * Produces the block's own default tile NBT, placed at the origin in world, as the starting
	 * point that each fixture then edits.
	 */
	private static NBTTagCompound tileData(World world, IBlockState state) {
		TileEntity tile = state.func_177230_c().createTileEntity(world, state);
		require(tile != null, "native tile missing for " + state);
		tile.func_145834_a(world);
		tile.func_174878_a(BlockPos.field_177992_a);
		return tile.func_189515_b(new NBTTagCompound());
	}

	/**
	 * Each of four quarter turns must pass adapter support and MovingBlockSupport.validate; the
	 * first turn's tile data is checked against expected clockwise results; after the fourth turn
	 * the written structure must equal the original.
	 */
	private static void verifyCycle(World world, IBlockState state, NBTTagCompound nbt) {
		List<VehicleStructure.Cell> cells = new ArrayList<VehicleStructure.Cell>();
		BlockPos at = BlockPos.field_177992_a;
		if (state.func_177230_c() instanceof BlockDoor) {
			// A door needs its other half: the tested cell sits at the origin for a lower half or
			// one block up for an upper half, and the partner takes the opposite half at the other
			// position with no tile data.
			at = state.func_177229_b(BlockDoor.field_176523_O) == BlockDoor.EnumDoorHalf.UPPER ? at.func_177984_a() : at;
			boolean upper = !at.equals(BlockPos.field_177992_a);
			cells.add(new VehicleStructure.Cell(upper ? at.func_177977_b() : at.func_177984_a(),
					state.func_177226_a(BlockDoor.field_176523_O, upper ? BlockDoor.EnumDoorHalf.LOWER : BlockDoor.EnumDoorHalf.UPPER), null));
		}
		cells.add(new VehicleStructure.Cell(at, state, nbt));
		VehicleStructure original = VehicleStructure.display(cells);
		VehicleStructure current = original;
		for (int turn = 0; turn < 4; turn++) {
			VehicleWorld view = new VehicleWorld(world, current);
			VehicleStructure.Cell cell = current.at(at);
			require(StructuralDecorCompat.supported(cell, view.func_175625_s(at)), "adapter refused " + state);
			MovingBlockSupport.validate(current, view);
			VehicleStructure next = VehicleRotation.rotate(current, view, 1);
			// Tile values are checked only after the first turn, where each expectation is a
			// single clockwise quarter turn.
			if (turn == 0 && nbt != null) {
				TileEntity before = view.func_175625_s(at);
				TileEntity after = new VehicleWorld(world, next).func_175625_s(at);
				NBTTagCompound turned = next.at(at).tileData();
				if (state.func_177230_c().getClass().getSimpleName().equals("BlockShape")) {
					// The north disconnected bit set by the fixture must now be the east bit.
					require(turned.func_74762_e("Disconnected") == (1 << EnumFacing.EAST.func_176745_a()), "shape edge");
					verifyShapeFaces(before, after);
				} else if (nbt.func_74764_b("cbAttrList")) {
					require("overlay".equals(turned.func_74779_i("cbChiselDesign_5")), "east-facing chisel design");
					Set<Byte> slots = new HashSet<Byte>();
					NBTTagList list = turned.func_150295_c("cbAttrList", 10);
					for (int i = 0; i < list.func_74745_c(); i++) slots.add(list.func_150305_b(i).func_74771_c("cbAttribute"));
					require(slots.contains((byte) 5) && slots.contains((byte) 9) && slots.contains((byte) 18), "rotated cover/dye/overlay slots");
				}
			}
			current = next;
		}
		// Comparing written forms catches any data that drifts over a full rotation, not only the
		// fields checked above.
		require(current.write().equals(original.write()), "four quarter turns changed " + state);
	}

	/**
	 * Finds the tile's public globalFace method reflectively and requires each local face to map,
	 * after the turn, to the clockwise rotation of its earlier global face.
	 */
	private static void verifyShapeFaces(TileEntity before, TileEntity after) {
		try {
			MethodHandle global = MethodHandles.publicLookup()
					.findVirtual(before.getClass(), "globalFace",
							MethodType.methodType(EnumFacing.class, EnumFacing.class));
			for (EnumFacing local : EnumFacing.field_82609_l) {
				EnumFacing original = (EnumFacing) global.invoke(before, local);
				require((EnumFacing) global.invoke(after, local) == Rotation.CLOCKWISE_90.func_185831_a(original),
						"native ArchitectureCraft basis for " + local);
			}
		} catch (Throwable error) {
			throw new IllegalStateException("Cannot verify ArchitectureCraft mount orientation", error);
		}
	}
}
