/*
 * Captures a server-side arm and the vehicle structure it stands in as a token, recording the
 * arm's payload and each motion and configuration setting at capture time. stillOwned later
 * compares the live arm against those values, so a parking plan can be rejected if anything moved
 * or changed between preparation and use. capture must run on the server thread inside a vehicle
 * world, and it checks stillOwned once before returning.
 */
package com.evmevel.gear;

import com.evmevel.gear.core.GearMotion;
import com.evmevel.redstone.ChannelList;
import com.evmevel.vehicle.VehicleStructure;
import com.evmevel.vehicle.VehicleWorld;

import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.World;

public final class ArmParkingSource {
   private final VehicleStructure source; private final GearTileEntity owner; private final VehicleWorld view; private final ArmPayload original, payload; private final BlockPos position;
   /**
    * progress, angle, start and extension hold raw double bits, so comparisons are exact: a NaN
    * matches itself and 0.0 differs from -0.0.
    */
   private final int revision, trigger, range, height; private final long progress, angle, start, extension;
   private final boolean target, held, materialized, rotate, push, join, carry, middle;
   private final Object assembly; private final GearMotion.Mode mode; private final GearMotion.Direction direction; private final EnumFacing mount; private final int size; private final ChannelList channels;
   /**
    * payload is the placed snapshot when the original payload is materialized, otherwise the
    * original itself; position is kept as an immutable copy.
    */
   private ArmParkingSource(VehicleStructure structure, GearTileEntity arm, VehicleWorld world, ArmPayload old, ArmPayload snapshot) { source = structure; owner = arm; view = world; original = old; payload = snapshot; position = arm.func_174877_v().func_185334_h(); revision = arm.motionRevision(); progress = Double.doubleToLongBits(arm.progress()); target = arm.target(); held = arm.parkingHeld(); materialized = old.materialized(); assembly = arm.assembly(); mode = arm.mode(); direction = arm.direction(); mount = arm.mountDirection(); size = arm.armSize(); angle = Double.doubleToLongBits(arm.activeAngle()); start = Double.doubleToLongBits(arm.physicalStartAngle()); extension = Double.doubleToLongBits(arm.activeExtension()); trigger = arm.triggerMode; channels = arm.getRedstoneChannels(); middle = arm.middleHinge(); rotate = arm.rotatePayload(); push = arm.pushBlocks(); join = arm.joinEnabled(); range = arm.joinRange(); carry = arm.carryLoad(); height = arm.loadHeight(); }
   /**
    * Walks up through at most eight nested vehicle worlds to the base world and returns false if
    * they go deeper. It then requires a non-remote world whose server reports the current thread
    * as its own.
    */
   static boolean serverThread(World first) { World world = first; for (int depth = 0; world instanceof VehicleWorld; world = ((VehicleWorld)world).parent) if (++depth > 8) return false; return world != null && !world.field_72995_K && world.func_73046_m() != null && world.func_73046_m().func_152345_ab(); }
   public static ArmParkingSource capture(VehicleStructure structure, GearTileEntity arm) {
      if (structure == null || arm == null || !(arm.func_145831_w() instanceof VehicleWorld) || !serverThread(arm.func_145831_w())) throw new IllegalArgumentException("Prepared server arm source required"); VehicleWorld world = (VehicleWorld)arm.func_145831_w(); VehicleStructure.Cell rootCell = structure.at(arm.func_174877_v()); ResourceLocation id = TileEntity.func_190559_a(GearTileEntity.class);
      // The arm must be the tile registered at its own position in a world showing this structure
      // and must own itself. It must have no failed snapshot, taxi data, recovery drop or
      // ownership journal, and its root cell must carry the gear tile id and the same state the
      // world reports.
      if (world.structure != structure || world.tiles.get(arm.func_174877_v()) != arm || arm.func_145837_r() || arm.owner() == null || !arm.owner().equals(arm.func_174877_v()) || !arm.isOperational() || arm.hasFailedArmSnapshot() || arm.hasTaxiData() || arm.recoveryDropped() || arm.payload() == null || arm.payload().hasOwnershipJournal() || rootCell == null || !(rootCell.state.func_177230_c() instanceof GearBlock) || !rootCell.hasTileData() || id == null || !id.toString().equals(rootCell.tileString("id")) || rootCell.state != world.func_180495_p(arm.func_174877_v())) throw new IllegalArgumentException("Arm source identity changed");
      // An already held arm must have its hold fully installed before a new source is taken.
      if (arm.parkingHeld() && !arm.validateParkingHoldInstalled()) throw new IllegalArgumentException("Held arm publication is pending or incompatible");
      ArmPayload old = arm.payload(), snapshot = old.materialized() ? old.snapshotPlaced(arm, structure) : old; ArmParkingSource token = new ArmParkingSource(structure, arm, world, old, snapshot); if (!token.stillOwned()) throw new IllegalArgumentException("Arm source changed during preparation"); return token;
   }
   public VehicleStructure source(){return source;} public GearTileEntity owner(){return owner;} public ArmPayload originalPayload(){return original;} public ArmPayload payload(){return payload;}
   /**
    * Payload, assembly and redstone channels are compared by reference, so replacing any of them
    * with an equal copy still counts as a change.
    */
   public boolean stillOwned() { return serverThread(view) && view.structure == source && owner.func_145831_w() == view && owner.func_174877_v().equals(position) && view.tiles.get(position) == owner && !owner.func_145837_r() && owner.owner() != null && owner.owner().equals(position) && owner.isOperational() && !owner.hasFailedArmSnapshot() && owner.payload() == original && original.materialized() == materialized && !original.hasOwnershipJournal() && owner.motionRevision() == revision && Double.doubleToLongBits(owner.progress()) == progress && owner.target() == target && owner.parkingHeld() == held && owner.assembly() == assembly && owner.mode() == mode && owner.direction() == direction && owner.mountDirection() == mount && owner.armSize() == size && Double.doubleToLongBits(owner.activeAngle()) == angle && Double.doubleToLongBits(owner.physicalStartAngle()) == start && Double.doubleToLongBits(owner.activeExtension()) == extension && owner.triggerMode == trigger && owner.getRedstoneChannels() == channels && owner.middleHinge() == middle && owner.rotatePayload() == rotate && owner.pushBlocks() == push && owner.joinEnabled() == join && owner.joinRange() == range && owner.carryLoad() == carry && owner.loadHeight() == height; }
}
