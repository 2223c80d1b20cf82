/*
 * Works out which programmable lights form one joined group and keeps every light in a group
 * showing the same signal level or trigger power. Groups are collected across one face plane
 * through LoadedPlaneConnections, with eligible() deciding which neighbours may join. Refresh
 * requests made while a SignalUpdateBatch is active are stored per thread and per world, then run
 * once after the signals settle; otherwise they run at once.
 */
package com.evmevel.blocks;

import com.evmevel.redstone.SignalUpdateBatch;
import com.evmevel.tiles.TileEntityProgrammableLight;
import com.evmevel.vehicle.VehicleWorld;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Predicate;

import net.minecraft.block.state.IBlockState;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.World;

public final class ProgrammableLightConnections {
	private ProgrammableLightConnections() {}
	/**
	 * Maps each world to its queued refresh, compared by identity; it exists only while a batch
	 * has queued work on this thread.
	 */
	private static final ThreadLocal<Map<World, PendingRefresh>> PENDING = ThreadLocal.withInitial(IdentityHashMap::new);
	/**
	 * Collects the changed positions for one world during a batch and runs them as one refresh.
	 */
	private static final class PendingRefresh implements Runnable {
		final World world; final Set<BlockPos> positions = new LinkedHashSet<>();
		PendingRefresh(World world){this.world=world;}
		/**
		 * Drops its own entry before refreshing, so a later batch registers a fresh entry instead
		 * of adding to one that has already run.
		 */
		public void run(){Map<World,PendingRefresh>pending=PENDING.get();pending.remove(world);if(pending.isEmpty())PENDING.remove();refreshAround(world,positions);}
	}
	/**
	 * Public lookups require members to share the start light's on/off state.
	 */
	public static Set<BlockPos> members(TileEntityProgrammableLight tile, IBlockState state) {
		return members(tile,state,true,null);
	}
	public static Set<BlockPos> members(TileEntityProgrammableLight tile, IBlockState state,
			Consumer<BlockPos> inspected) {
		return members(tile,state,true,inspected);
	}
	private static Set<BlockPos> members(TileEntityProgrammableLight tile, IBlockState state,
			boolean requireSamePower) {
		return members(tile,state,requireSamePower,null);
	}
	private static Set<BlockPos> members(TileEntityProgrammableLight tile, IBlockState state,
			boolean requireSamePower, Consumer<BlockPos> inspected) {
		World world = tile.func_145831_w();
		// The start position is reported even when the group turns out to be just that light.
		if(inspected!=null)inspected.accept(tile.func_174877_v());
		// A light that does not join, or has small input, is always a group of one.
		if(!tile.isJoin()||tile.isSmallInput()){Set<BlockPos>single=new LinkedHashSet<>();single.add(tile.func_174877_v());return single;}
		EnumFacing facing=state.func_177229_b(BlockAnimatedScreenSelector.FACING);
		// Positions are tested for loading before they are read, and each tested position is also
		// reported to the caller's consumer.
		Predicate<BlockPos>loaded=inspected==null?world::func_175667_e:p->{
			inspected.accept(p);return world.func_175667_e(p);};
		Set<BlockPos>set=LoadedPlaneConnections.collect(tile.func_174877_v(),PanelPlane.of(facing),loaded,
				p->eligible(world,p,facing,tile,requireSamePower));
		// Oversized groups fall back to the single starting light
		if(set.size()>=4096){set.clear();set.add(tile.func_174877_v());}
		return set;
	}
	public static void refreshAround(World world, BlockPos pos) {
		// Does nothing on the client side or for missing arguments.
		if(world==null||world.field_72995_K||pos==null)return;
		// Positions are stored immutable because callers may pass mutable ones that change after
		// this returns.
		if(SignalUpdateBatch.isActive()){Map<World,PendingRefresh>pending=PENDING.get();PendingRefresh entry=pending.get(world);if(entry==null){entry=new PendingRefresh(world);pending.put(world,entry);SignalUpdateBatch.afterSignals(entry,entry);}entry.positions.add(pos.func_185334_h());return;}
		refreshAround(world,java.util.Collections.singleton(pos));
	}
	public static void refreshVehicle(VehicleWorld vehicle,BlockPos position) {
		// Refreshes right away even if a batch is active, using the vehicle's own world but
		// checking the client flag on its parent.
		if(!vehicle.parent.field_72995_K)refreshAround(vehicle,java.util.Collections.singleton(position));
	}
	/**
	 * Checks each changed position and its six neighbours, finds the group of each light there and
	 * sets one value across the whole group.
	 */
	private static void refreshAround(World world,Set<BlockPos> positionsOfChange){
		Set<BlockPos> updated = new LinkedHashSet<>();
		Set<BlockPos> candidates = new LinkedHashSet<>();
		for (BlockPos changed : positionsOfChange) {
			candidates.add(changed);
			for (EnumFacing facing : EnumFacing.values()) candidates.add(changed.func_177972_a(facing));
		}
		for (BlockPos candidate : candidates) {
			// Skipping positions already in a finished group means each group is computed once,
			// even when several candidates lie inside it.
			if (updated.contains(candidate) || !world.func_175667_e(candidate)) continue;
			TileEntity raw = world.func_175625_s(candidate);
			if (!(raw instanceof TileEntityProgrammableLight) || !((TileEntityProgrammableLight) raw).isAvailableForJoining()
					|| !(world.func_180495_p(candidate).func_177230_c() instanceof BlockProgrammableLight)) continue;
			TileEntityProgrammableLight tile = (TileEntityProgrammableLight) raw;
			// Joins lights whatever their on/off state, so an off light can be switched by power
			// on another member.
			Set<BlockPos> group = members(tile, world.func_180495_p(candidate),false);
			updated.addAll(group);
			boolean signalMode = false;
			for (BlockPos member : group) {
				if (((TileEntityProgrammableLight) world.func_175625_s(member)).isSignalBrightness()) {
					signalMode = true;
					break;
				}
			}
			// If any member uses signal brightness, the whole group takes the strongest level; for
			// example, levels 3, 9 and 0 give all three lights 9.
			if (signalMode) {
				int signal = 0;
				for (BlockPos member : group) {
					signal = Math.max(signal, ((TileEntityProgrammableLight) world.func_175625_s(member)).getSignalLevel());
					// 15 is the top redstone level, so no later member can raise it.
					if (signal == 15) break;
				}
				for (BlockPos member : group) ((TileEntityProgrammableLight) world.func_175625_s(member)).setJoinedSignalLevel(signal);
				continue;
			}
			// Otherwise the group is powered when any member has direct trigger power.
			boolean powered = false;
			for (BlockPos member : group) {
				if (((TileEntityProgrammableLight) world.func_175625_s(member)).hasDirectTriggerPower()) {
					powered = true;
					break;
				}
			}
			for (BlockPos member : group) ((TileEntityProgrammableLight) world.func_175625_s(member)).setJoinedTriggerPower(powered);
		}
	}
	/**
	 * A neighbour joins only if it matches the source light in block, facing, slab half and face
	 * texture, and also allows and requests joining.
	 */
	private static boolean eligible(World world,BlockPos pos,EnumFacing face,TileEntityProgrammableLight source,boolean requireSamePower){
		IBlockState state=world.func_180495_p(pos);IBlockState base=world.func_180495_p(source.func_174877_v());
		if(state.func_177230_c()!=base.func_177230_c()||state.func_177229_b(BlockAnimatedScreenSelector.FACING)!=face)return false;
		if(state.func_177230_c() instanceof BlockProgrammableLightSlab&&state.func_177229_b(BlockProgrammableLightSlab.HALF)!=base.func_177229_b(BlockProgrammableLightSlab.HALF))return false;
		TileEntity raw=world.func_175625_s(pos);if(!(raw instanceof TileEntityProgrammableLight))return false;
		TileEntityProgrammableLight tile=(TileEntityProgrammableLight)raw;
		return tile.isAvailableForJoining()&&tile.isJoin()&&!tile.isSmallInput()&&tile.getFaceTexture()==source.getFaceTexture()
				&&(!requireSamePower||tile.isOn()==source.isOn());
	}
}
