/*
 * Decides which decor blocks may ride on vehicles or go into the recipe chip, and rewrites their
 * tile NBT when a structure rotates. Blocks are recognised by class name strings and registry ids,
 * so no decor mod class is referenced directly. Tileless material blocks pass by list membership.
 * Shape, carpenter and prop blocks pass only with their expected tile class and in-range stored
 * orientation, which rotateTile then turns. canonicalize sorts carpenter attribute lists so that
 * equivalent tags compare equal.
 */
package com.evmevel.vehicle;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.block.BlockDoor;
import net.minecraft.block.state.IBlockState;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.nbt.NBTTagList;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.Rotation;

/** Support rules for installed vehicle decor and box-material blocks. */
public final class StructuralDecorCompat {
	private static final String CARPENTER = "com.thekryzzz.carpentersblockport.block.BlockCarpenters";
	private static final String SHAPE = "com.elytradev.architecture.common.block.BlockShape";
	private static final String PROP = "tauri.dev.jsg.block.props.JSGDecorPropBlock";
	private static final Set<String> DOMAINS = new HashSet<String>(Arrays.asList(
			"avp", "architect", "architecturecraft", "carpentersblockport", "chisel",
			"immersiveengineering", "rebornmod", "jsg"));
	/**
	 * Exact class names are compared through getClass().getName(), so a subclass of a listed class
	 * does not match.
	 */
	private static final Set<String> MATERIALS = new HashSet<String>(Arrays.asList(
			"org.avp.common.block.BlockCustomStairs", "org.avp.common.block.BlockCustomSlab$Half", "org.avp.common.block.BlockCustomSlab$Double",
			"org.avp.common.block.BlockCustomFence", "org.avp.common.block.BlockCustomFenceGate", "team.chisel.common.block.BlockCarvable",
			"team.chisel.common.block.BlockCarvablePane", "team.chisel.common.block.BlockCarvableFalling",
			"team.chisel.common.block.BlockCarvableIce", "team.chisel.common.block.BlockCarvableCarpet",
			"blusunrize.immersiveengineering.common.blocks.BlockIEStairs",
			"mod.reborn.server.block.ClearGlassBlock", "mod.reborn.server.block.GypsumStoneBlock",
			"mod.reborn.server.block.ReinforcedDoorBlock", "mod.reborn.server.block.SecurityDoorBlock",
			"mod.reborn.server.block.tree.AncientDoorBlock", "mod.reborn.server.block.tree.AncientFenceBlock",
			"mod.reborn.server.block.tree.AncientFenceGateBlock", "mod.reborn.server.block.tree.AncientPlanksBlock",
			"mod.reborn.server.block.tree.AncientStairsBlock",
			"mod.reborn.server.block.tree.AncientDoubleSlabBlock", "mod.reborn.server.block.tree.AncientSlabHalfBlock",
			"tauri.dev.jsg.block.ore.NaquadahOreBlock", "tauri.dev.jsg.block.ore.TitaniumOreBlock", "tauri.dev.jsg.block.ore.TriniumOreBlock"));
	/**
	 * Registry ids accepted as materials whatever their block class; matching either list is
	 * enough.
	 */
	private static final Set<String> MATERIAL_IDS = new HashSet<String>(Arrays.asList(
			"avp:industrialwall", "avp:industrialwall2", "avp:industrialbricks", "avp:industrialglass",
			"avp:ceilingpanel", "avp:ceilinggrill", "avp:floorgrill",
			"rebornmod:gypsum_bricks", "rebornmod:gypsum_cobblestone", "rebornmod:gypsum_tiles",
			"rebornmod:gypsum_stone_panel", "rebornmod:refined_gypsum_panel", "rebornmod:reinforced_bricks",
			"rebornmod:reinforced_stone", "rebornmod:reinforced_stone_panel", "rebornmod:reinforced_stone_tiles",
			"jsg:naquadah_block", "jsg:naquadah_block_raw", "jsg:titanium_block",
			"jsg:trinium_block", "immersiveengineering:treated_wood", "immersiveengineering:sheetmetal",
			"immersiveengineering:storage", "immersiveengineering:stone_decoration"));
	// Slab metadata after one clockwise quarter turn, indexed by current metadata.
	private static final int[] CARPENTER_SLAB_CLOCKWISE = {0, 5, 6, 3, 4, 2, 1};

	private StructuralDecorCompat() { }

	public static boolean domain(String namespace) { return DOMAINS.contains(namespace); }
	/**
	 * A material has no tile entity at all, so a block with a tile never counts as a material even
	 * if its class or id is listed.
	 */
	private static boolean material(IBlockState state) {
		return !state.func_177230_c().hasTileEntity(state)
				&& (MATERIALS.contains(state.func_177230_c().getClass().getName())
						|| MATERIAL_IDS.contains(state.func_177230_c().getRegistryName().toString()));
	}

	/** Plain materials and unrotated carpenter blocks may move in the recipe chip; doors
	 * and other decor remain vehicle-only here. */
	public static boolean chipSafe(IBlockState state) {
		// Carpenter blocks qualify only with block metadata 0 and never fall through to the
		// material rule.
		if (carpenter(state.func_177230_c().getClass().getName())) return state.func_177230_c().func_176201_c(state) == 0;
		return material(state) && !(state.func_177230_c() instanceof BlockDoor);
	}

	/**
	 * Shape, carpenter and prop classes move only as vehicle parts, with their tiles checked by
	 * supported.
	 */
	public static boolean vehicleOnly(IBlockState state) {
		String type = state.func_177230_c().getClass().getName();
		return type.equals(SHAPE) || carpenter(type) || type.equals(PROP);
	}

	private static boolean carpenter(String type) {
		return type.equals("com.thekryzzz.carpentersblockport.block.BlockCarpentersBlock")
				|| type.equals("com.thekryzzz.carpentersblockport.block.BlockCarpentersHatch");
	}

	/**
	 * Tileless cells pass only as materials with no tile data. Tiled cells need the exact tile
	 * class paired with their block class, plus a stored orientation that rotateTile can handle:
	 * side 0 to 5 and turn 0 to 3 for shapes, and for non-hatch carpenter blocks a cbMetadata from
	 * 0 to 6 that indexes CARPENTER_SLAB_CLOCKWISE. Hatches accept any cbMetadata, since
	 * rotateTile masks out their facing bits.
	 */
	public static boolean supported(VehicleStructure.Cell cell, TileEntity tile) {
		if (tile == null) return !cell.hasTileData() && material(cell.state);
		String type = cell.state.func_177230_c().getClass().getName();
		String tileType = tile.getClass().getName();
		if (type.equals(PROP)) {
			int meta = cell.state.func_177230_c().func_176201_c(cell.state);
			// Prop blocks need no tile data, only block metadata from 0 to 2.
			return tileType.equals("tauri.dev.jsg.tileentity.props.DecorPropTile") && meta >= 0 && meta <= 2;
		}
		if (!type.equals(SHAPE) && !carpenter(type)) return false;
		NBTTagCompound tag = cell.tileData();
		if (tag == null) return false;
		if (type.equals(SHAPE)) {
			int side = tag.func_74771_c("side"), turn = tag.func_74771_c("turn");
			return tileType.equals("com.elytradev.architecture.common.tile.TileShape")
					&& side >= 0 && side < 6 && turn >= 0 && turn < 4;
		}
		int slab = tag.func_74762_e("cbMetadata");
		return tileType.equals("com.thekryzzz.carpentersblockport.tileentity.TEBase")
				&& (type.equals("com.thekryzzz.carpentersblockport.block.BlockCarpentersHatch")
						|| slab >= 0 && slab < CARPENTER_SLAB_CLOCKWISE.length);
	}

	/**
	 * Rotates the tile NBT in place; Rotation.ordinal() is the number of clockwise quarter turns,
	 * 0 to 3.
	 */
	public static void rotateTile(IBlockState state, NBTTagCompound data, Rotation rotation) {
		String type = state.func_177230_c().getClass().getName();
		if (type.equals(SHAPE)) {
			EnumFacing side = EnumFacing.func_82600_a(data.func_74771_c("side"));
			int turns = rotation.ordinal(), turn = data.func_74771_c("turn");
			// Vertical sides keep their face but turn their quadrant with the rotation.
			if (side == EnumFacing.DOWN) turn -= turns;
			// Down and up shift their quadrant in opposite directions, and turn & 3 below wraps
			// the result: turn 0 on a down side after one clockwise turn becomes -1 & 3 = 3.
			if (side == EnumFacing.UP) turn += turns;
			// A side or turn of zero is removed rather than stored, matching tags that never set
			// it.
			putNonzeroByte(data, "side", rotation.func_185831_a(side).func_176745_a());
			putNonzeroByte(data, "turn", turn & 3);
			// Only an int tag (NBT type 3) is remapped. Bits 0 to 5 follow the face indices, so
			// each set bit moves to its rotated face and higher bits are kept; north (bit 2)
			// becomes east (bit 5) after one clockwise turn, while up and down stay put.
			if (data.func_150297_b("Disconnected", 3)) {
				int mask = data.func_74762_e("Disconnected");
				int result = mask & ~0x3f;
				for (EnumFacing face : EnumFacing.field_82609_l) {
					if ((mask & (1 << face.func_176745_a())) != 0) {
						result |= 1 << rotation.func_185831_a(face).func_176745_a();
					}
				}
				data.func_74768_a("Disconnected", result);
			}
		} else if (carpenter(type)) {
			int meta = data.func_74762_e("cbMetadata");
			if (type.equals("com.thekryzzz.carpentersblockport.block.BlockCarpentersHatch")) {
				// Hatch facing is stored in bits 5 and 6 as a horizontal face index minus 2
				// (north, south, west, east); only those bits are replaced, and the rest of the
				// metadata is kept.
				EnumFacing face = EnumFacing.func_82600_a(2 + ((meta >>> 5) & 3));
				meta = (meta & ~0x60) | ((rotation.func_185831_a(face).func_176745_a() - 2) << 5);
			} else {
				// Slab metadata steps through the table once per quarter turn: 1 goes to 5, 2, 6
				// and back to 1 over four turns, while 0, 3 and 4 stay fixed.
				for (int i = 0; i < rotation.ordinal(); i++) meta = CARPENTER_SLAB_CLOCKWISE[meta];
			}
			data.func_74768_a("cbMetadata", meta);
			// All six designs are read before any is written, so moving one face cannot overwrite
			// another that has yet to move.
			String[] designs = new String[6];
			for (EnumFacing face : EnumFacing.field_82609_l) designs[face.func_176745_a()] = data.func_74779_i("cbChiselDesign_" + face.func_176745_a());
			for (EnumFacing face : EnumFacing.field_82609_l) data.func_74778_a("cbChiselDesign_" + rotation.func_185831_a(face).func_176745_a(), designs[face.func_176745_a()]);
			NBTTagList attributes = data.func_150295_c("cbAttrList", 10);
			for (int i = 0; i < attributes.func_74745_c(); i++) {
				NBTTagCompound attribute = attributes.func_150305_b(i);
				int id = attribute.func_74771_c("cbAttribute");
				// Ids come in groups of seven; the first six of each group are per-face slots.
				if (id >= 0 && id < 21 && id % 7 < 6) {
					// For example, id 17 is group 14, face 3 (south); one clockwise turn makes
					// that face west, 4, so the id becomes 18. The seventh id of each group, and
					// ids from 21 up, are left alone.
					int face = rotation.func_185831_a(EnumFacing.func_82600_a(id % 7)).func_176745_a();
					attribute.func_74774_a("cbAttribute", (byte) (id - id % 7 + face));
				}
			}
		}
	}

	/**
	 * Keeps zero bytes out of the tag, so a value rotated back to 0 leaves the tag as it was when
	 * the key was absent.
	 */
	private static void putNonzeroByte(NBTTagCompound tag, String key, int value) {
		if (value == 0) tag.func_82580_o(key);
		else tag.func_74774_a(key, (byte) value);
	}

	/**
	 * Sorts carpenter attribute entries by cbAttribute so that lists holding the same entries in
	 * another order become identical; other blocks, a missing list, or fewer than two entries are
	 * left untouched.
	 */
	public static void canonicalize(IBlockState state, NBTTagCompound tag) {
		if (!carpenter(state.func_177230_c().getClass().getName()) || !tag.func_150297_b("cbAttrList", 9)) return;
		NBTTagList attributes = tag.func_150295_c("cbAttrList", 10);
		if (attributes.func_74745_c() < 2) return;
		List<NBTTagCompound> sorted = new ArrayList<NBTTagCompound>();
		for (int i = 0; i < attributes.func_74745_c(); i++) sorted.add(attributes.func_150305_b(i));
		sorted.sort(Comparator.comparingInt(entry -> entry.func_74771_c("cbAttribute")));
		NBTTagList canonical = new NBTTagList();
		for (NBTTagCompound attribute : sorted) canonical.func_74742_a(attribute);
		tag.func_74782_a("cbAttrList", canonical);
	}
}
