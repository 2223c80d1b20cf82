/*
 * Client player controller built from an existing controller, copying that controller's
 * non-static, non-final state by reflection, that diverts some actions to the mod's own packets.
 * Hitting a ray-traced arm payload target sends MessageArmPayloadDig with false instead of the
 * inherited block handling. func_78767_c later sends the same target with true and clears it.
 * Main-hand right-clicks on segmented doors and partly deployed modular gear, and any right-click
 * on a canopy whose owner is far away, become custom packets reported as SUCCESS. All other input
 * falls through to PlayerControllerMP.
 */
package com.evmevel.client;

import com.evmevel.compat.BetterBuildersWandsCompat;
import com.evmevel.gear.ArmPayloadHarvest;
import com.evmevel.gear.GearTileEntity;
import com.evmevel.network.MessageArmPayloadDig;
import com.evmevel.network.MessageCanopyUse;
import com.evmevel.network.MessageModularGearUse;
import com.evmevel.network.MessageSegmentedDoorUse;
import com.evmevel.network.PacketHandler;
import com.evmevel.segmented.SegmentedDoorTile;
import com.evmevel.tiles.TileEntityCanopy;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.entity.EntityPlayerSP;
import net.minecraft.client.multiplayer.PlayerControllerMP;
import net.minecraft.client.multiplayer.WorldClient;
import net.minecraft.item.ItemBlock;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.EnumActionResult;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.EnumHand;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.RayTraceResult;
import net.minecraft.util.math.Vec3d;

final class OffsetTrapdoorController extends PlayerControllerMP {
	/**
	 * Payload currently being mined. It is set by minePayload and cleared once the true dig
	 * message is sent.
	 */
	private ArmPayloadHarvest.Target miningPayload;

	OffsetTrapdoorController(Minecraft mc, PlayerControllerMP previous) {
		super(mc, mc.func_147114_u());
		// Carry over all mutable instance state from the controller being replaced
		try {
			// Only fields declared on PlayerControllerMP are copied. Static and final fields keep
			// the values set by the super constructor.
			for (Field field : PlayerControllerMP.class.getDeclaredFields()) {
				if (Modifier.isStatic(field.getModifiers())
						|| Modifier.isFinal(field.getModifiers()))
					continue;
				field.setAccessible(true);
				field.set(this, field.get(previous));
			}
		} catch (ReflectiveOperationException e) {
			// Any reflection failure aborts construction rather than leaving a half-copied
			// controller.
			throw new IllegalStateException("Cannot preserve client controller state", e);
		}
	}

	private boolean minePayload() {
		// Only a hit whose hitInfo is an ArmPayloadHarvest.Target counts. Ordinary block hits
		// return false, so the callers fall back to super.
		RayTraceResult hit = Minecraft.func_71410_x().field_71476_x;
		if (hit == null || !(hit.hitInfo instanceof ArmPayloadHarvest.Target))
			return false;
		miningPayload = (ArmPayloadHarvest.Target) hit.hitInfo;
		PacketHandler.INSTANCE.sendToServer(new MessageArmPayloadDig(miningPayload.root,
				miningPayload.cell, false));
		return true;
	}

	@Override
	public boolean func_180511_b(BlockPos pos, EnumFacing face) {
		// Short-circuit: when a payload is targeted, super is never called for this position.
		return minePayload() || super.func_180511_b(pos, face);
	}

	@Override
	public boolean func_180512_c(BlockPos pos, EnumFacing face) {
		return minePayload() || super.func_180512_c(pos, face);
	}

	@Override
	public void func_78767_c() {
		if (miningPayload != null) {
			PacketHandler.INSTANCE.sendToServer(new MessageArmPayloadDig(miningPayload.root,
					miningPayload.cell, true));
			miningPayload = null;
		}
		super.func_78767_c();
	}

	@Override
	public void func_78765_e() {
		super.func_78765_e();
		// The selection is refreshed after the inherited update, on every call.
		OffsetTrapdoorSelection.updateTarget(1F);
	}

	@Override
	public EnumActionResult func_187099_a(EntityPlayerSP player, WorldClient world, BlockPos pos,
			EnumFacing side, Vec3d hit, EnumHand hand) {
		TileEntity gear = world.func_175625_s(pos);
		// Holding an ItemBlock or a Better Builders Wands wand skips this branch, so that
		// placement goes through normal handling.
		if (hand == EnumHand.MAIN_HAND && gear instanceof SegmentedDoorTile
				&& !(player.func_184586_b(hand).func_77973_b() instanceof ItemBlock)
				&& !BetterBuildersWandsCompat.isBbwWand(player.func_184586_b(hand))) {
			super.func_78765_e();
			PacketHandler.INSTANCE.sendToServer(new MessageSegmentedDoorUse((SegmentedDoorTile) gear, hit));
			return EnumActionResult.SUCCESS;
		}
		if (hand == EnumHand.MAIN_HAND && gear instanceof GearTileEntity) {
			GearTileEntity root = ((GearTileEntity) gear).loadedController();
			// The controller may not be loaded (null). Fully deployed gear uses the normal path.
			if (root != null && !root.fullyDeployed()) {
				super.func_78765_e();
				PacketHandler.INSTANCE.sendToServer(new MessageModularGearUse(pos));
				return EnumActionResult.SUCCESS;
			}
		}
		// Canopy owners beyond 7 blocks (squared distance 49) are used via a custom packet
		TileEntityCanopy tile = TileEntityCanopy.at(world, pos);
		// Example: an owner 8 blocks away in a straight line gives 64, which is above the limit
		// and uses the packet. At 7 blocks the value is 49, which is not above it, so the call
		// takes the normal path.
		if (tile != null && player.func_174831_c(tile.owner().func_174877_v()) > 49.0) {
			super.func_78765_e();
			PacketHandler.INSTANCE.sendToServer(new MessageCanopyUse(tile.owner().func_174877_v(), hand, hit));
			return EnumActionResult.SUCCESS;
		}
		return super.func_187099_a(player, world, pos, side, hit, hand);
	}
}
