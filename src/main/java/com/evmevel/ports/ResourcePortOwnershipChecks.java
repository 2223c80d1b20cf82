/*
 * Exercises resource-port copying and rotation against a live server world, throwing on the first
 * broken expectation and printing a pass line with the check count. For each port block it places
 * a filled tile at one fixed position and captures its saved data as a one-cell structure with an
 * extra ForgeCaps compound. It checks what CopyMaterials demands for the filled port and for an
 * emptied copy. It then rotates a port with mixed face modes through each of four turns and back.
 * The finally block clears the test position even when a check throws.
 */
package com.evmevel.ports;

import com.evmevel.copier.CopyMaterials;
import com.evmevel.redstone.ChannelList;
import com.evmevel.vehicle.MovingBlockSupport;
import com.evmevel.vehicle.VehicleRotation;
import com.evmevel.vehicle.VehicleStructure;
import com.evmevel.vehicle.VehicleTileData;
import com.evmevel.vehicle.VehicleWorld;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.nbt.NBTTagList;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.Rotation;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.WorldServer;

/** Runtime checks for resource port copy materials and rotation of stored port data. */
public final class ResourcePortOwnershipChecks {
	/**
	 * Incremented by every need call, including the one that fails; it is never reset, so repeated
	 * run calls report a cumulative total.
	 */
	private static int checks;

	private static void need(boolean value, String why) {
		checks++;
		if (!value) throw new IllegalStateException("Resource port ownership: " + why);
	}

	/**
	 * Builds a structure of exactly one cell at field_177992_a holding the block's func_176223_P
	 * state and the given tile data, so each check sees a single port in isolation.
	 */
	private static VehicleStructure snapshot(ResourcePortBlock block, NBTTagCompound raw) {
		return VehicleStructure.display(Collections.singletonList(
				new VehicleStructure.Cell(BlockPos.field_177992_a, block.func_176223_P(), raw)));
	}

	public static void run(WorldServer world) {
		BatteryPortRuntimeChecks.inertCopy(world);
		BlockPos at = new BlockPos(958, 110, 32);
		world.func_175726_f(at);
		try {
			for (ResourcePortBlock block : ResourcePorts.BLOCKS) {
				// The same position is reused for every block in ResourcePorts.BLOCKS, each put
				// replacing the previous port there.
				ResourcePortTile tile = ResourcePortRuntimeChecks.put(world, at, block);
				ResourcePortRuntimeChecks.fill(tile, 37);
				ResourcePortSettings.Face[] disabled =
						new ResourcePortSettings.Face[6];
				Arrays.fill(disabled, ResourcePortSettings.Face.DISABLED);
				// All six faces are disabled, so the material checks below depend only on the
				// stored contents and not on any active face.
				tile.configure(new ResourcePortSettings(disabled, 7L, true,
						ResourcePortSettings.OnTexture.CONNECTED), 2, ChannelList.of(64123));
				// The tile's saved data is passed through VehicleTileData.translated with an
				// offset built from field_177992_a and the test position, matching the cell
				// position used by snapshot.
				NBTTagCompound raw = VehicleTileData.translated(
						tile.func_189515_b(new NBTTagCompound()), BlockPos.field_177992_a.func_177973_b(at));
				// Extra capability data the port code never reads; later checks require it to come
				// back unchanged through copying and rotation.
				NBTTagCompound caps = new NBTTagCompound();
				caps.func_74778_a("PortEnergy", "opaque, never interpreted");
				caps.func_74783_a("PortFaces", new int[] {731, -29, 508});
				raw.func_74782_a("ForgeCaps", caps);
				VehicleStructure source = snapshot(block, raw);
				VehicleWorld view = new VehicleWorld(world, source);
				MovingBlockSupport.validate(source, view);
				// A filled port must yield one exact need with count 1, so its contents can only
				// be supplied by an item carrying that same data.
				List<CopyMaterials.Need> needs = CopyMaterials.forSnapshot(source, view, false);
				need(needs.size() == 1 && needs.get(0).exact && needs.get(0).count == 1L,
						"all-disabled filled port requires ONE exact resource-bearing material item");
				CopyMaterials.Need carrier = needs.get(0);
				// A plain block item must fail the carrier need while a copy of the carrier item
				// passes, so a bare block cannot stand in for stored resources.
				need(!CopyMaterials.satisfies(carrier, new ItemStack(block)) &&
						CopyMaterials.satisfies(carrier, carrier.item.func_77946_l()),
						"bare blocks cannot fund stored resources");
				need(carrier.item.func_179543_a("BlockEntityTag")
						.func_74775_l("ForgeCaps").equals(caps),
						"material carrier preserves exact original capability snapshot");

				// Clears the contents per port kind: energy set to 0 for POWER, the fluid tag
				// removed for FLUID, an empty Items list for any other block.
				NBTTagCompound empty = raw.func_74737_b();
				if (block == ResourcePorts.POWER) empty.func_74768_a("PortEnergy", 0);
				else if (block == ResourcePorts.FLUID) empty.func_82580_o("PortFluid");
				else empty.func_74782_a("Items", new NBTTagList());
				VehicleStructure emptySource = snapshot(block, empty);
				List<CopyMaterials.Need> emptyNeeds =
						CopyMaterials.forSnapshot(emptySource, new VehicleWorld(world, emptySource), false);
				need(emptyNeeds.size() == 1 && !emptyNeeds.get(0).exact,
						"empty port can use ordinary building material");
				// The reverse direction also holds: the filled carrier item must not satisfy the
				// empty port's ordinary need.
				need(!CopyMaterials.satisfies(emptyNeeds.get(0), carrier.item),
						"filled carriers never consumed as empty port blocks");

				// Indexed by side number; two of each mode in an asymmetric order, so a wrong
				// rotation mapping shows up as a mismatch.
				ResourcePortSettings.Face[] faces = {
						ResourcePortSettings.Face.OUTPUT, ResourcePortSettings.Face.INPUT,
						ResourcePortSettings.Face.DISABLED, ResourcePortSettings.Face.INPUT,
						ResourcePortSettings.Face.OUTPUT, ResourcePortSettings.Face.DISABLED
				};
				ResourcePortSettings settings = new ResourcePortSettings(
						faces, 7L, true, ResourcePortSettings.OnTexture.CONNECTED);
				ResourcePortData.write(raw, settings, 2, ChannelList.of(64123));
				source = snapshot(block, raw);
				for (int turns = 0; turns < 4; turns++) {
					VehicleStructure rotated = VehicleRotation.rotate(source,
							new VehicleWorld(world, source), turns);
					VehicleStructure.Cell cell = rotated.cells.get(0);
					NBTTagCompound data = cell.tileData();
					ResourcePortSettings selected = ResourcePortData.read(data);
					// For every side, the face stored in the rotated data at the side index given
					// by Rotation.values()[turns] must equal the original face at the unrotated
					// index.
					for (EnumFacing side : EnumFacing.values()) {
						need(selected.face(Rotation.values()[turns].func_185831_a(side).func_176745_a())
								== settings.face(side.func_176745_a()),
								"face configuration rotates in its actual world-side basis");
					}
					need(data.func_74775_l("ForgeCaps").equals(caps),
							"rotation never traverses foreign capabilities");
					// Rotating by 4 - turns completes a full turn (turn 0 adds 4), so the state
					// must be the same object and the tile data equal to raw.
					VehicleStructure restored = VehicleRotation.rotate(rotated,
							new VehicleWorld(world, rotated), 4 - turns);
					need(restored.cells.get(0).state == source.cells.get(0).state &&
									restored.cells.get(0).tileData().equals(raw),
							"all private resources and settings survive exact typed rotation inverse");
				}
			}
		} finally {
			// Runs even after a failed check, so no test port stays in the world.
			world.func_175713_t(at);
			world.func_175698_g(at);
		}
		System.out.println("[evmevel][reprolab] resource-port-ownership PASS checks=" + checks +
				" all-disabled exact carriers/no empty substitution/12 typed port headings/" +
				"private resources/opaque capability inverse");
	}

	private ResourcePortOwnershipChecks() {
	}
}
