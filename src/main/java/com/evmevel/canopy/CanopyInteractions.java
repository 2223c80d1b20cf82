/*
 * Hooks canopy tiles into block placement, collision and ray tracing. Every lookup goes through
 * the shared INDEX of loaded canopy tiles. Each query grows the region by 12 blocks on every side,
 * so tiles whose shapes reach beyond their own block are still found. Tracing drops tiles that do
 * not draw, while collision filters by each tile's own intersection check.
 */
package com.evmevel.canopy;

import com.evmevel.blocks.BlockCanopy;
import com.evmevel.tiles.TileEntityCanopy;
import com.evmevel.world.LoadedTileIndex;

import java.util.List;

import net.minecraft.item.Item;
import net.minecraft.item.ItemBlock;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.RayTraceResult;
import net.minecraft.util.math.Vec3d;
import net.minecraft.world.World;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.world.GetCollisionBoxesEvent;
import net.minecraftforge.fml.common.eventhandler.Event;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;

public final class CanopyInteractions {
	public static volatile boolean localCollisionBounds = true;
	public static final LoadedTileIndex<TileEntityCanopy> INDEX =
			new LoadedTileIndex<>(TileEntityCanopy.class);

	/**
	 * Clamps each coordinate of the point into the box and returns the squared distance to that
	 * nearest point, which is zero for a point inside. For example, x=5 against a box spanning x
	 * 0..2 clamps to 2, giving 9 when the other axes are inside.
	 */
	public static double distanceSq(Vec3d point, AxisAlignedBB box) {
		double x = MathHelper.func_151237_a(point.field_72450_a, box.field_72340_a, box.field_72336_d);
		double y = MathHelper.func_151237_a(point.field_72448_b, box.field_72338_b, box.field_72337_e);
		double z = MathHelper.func_151237_a(point.field_72449_c, box.field_72339_c, box.field_72334_f);
		return point.func_72436_e(new Vec3d(x, y, z));
	}

	public static List<TileEntityCanopy> owners(World world, AxisAlignedBB region) {
		List<TileEntityCanopy> found = INDEX.query(world, region.func_186662_g(12.0));
		if (!found.isEmpty()) {
			// Only tiles reporting draws() are kept, and the returned list is changed in place.
			found.removeIf(tile -> !tile.draws());
		}
		return found;
	}

	@SubscribeEvent
	public void blockPlacement(PlayerInteractEvent.RightClickBlock event) {
		Item item = event.getItemStack().func_77973_b();
		// Non-block items and canopy items pass through; only other block items are stopped from
		// being used against a resizable canopy.
		if (!(item instanceof ItemBlock) || item instanceof BlockCanopy.CanopyItem) {
			return;
		}
		TileEntityCanopy tile = TileEntityCanopy.at(event.getWorld(), event.getPos());
		if (tile != null && tile.owner().resizable()) {
			// Denying the item use keeps the held block from being placed onto the canopy.
			event.setUseItem(Event.Result.DENY);
		}
	}

	@SubscribeEvent
	public void collision(GetCollisionBoxesEvent event) {
		List<TileEntityCanopy> tiles = INDEX.query(event.getWorld(), event.getAabb().func_186662_g(12.0),
				tile -> tile.mayIntersectCollision(event.getAabb()));
		for (TileEntityCanopy tile : tiles) {
			// Each matching tile appends its own boxes for the query area to the event's list.
			tile.addCollisionBoxes(event.getAabb(), event.getCollisionBoxesList());
		}
	}

	public static RayTraceResult trace(World world, Vec3d start, Vec3d end) {
		RayTraceResult best = null;
		List<TileEntityCanopy> tiles = owners(world, new AxisAlignedBB(
				start.field_72450_a, start.field_72448_b, start.field_72449_c,
				end.field_72450_a, end.field_72448_b, end.field_72449_c));
		for (TileEntityCanopy tile : tiles) {
			RayTraceResult result = tile.trace(start, end);
			// Keeps the hit nearest to start by squared distance; the result stays null when no
			// tile is hit.
			if (result != null && (best == null
					|| start.func_72436_e(result.field_72307_f) < start.func_72436_e(best.field_72307_f))) {
				best = result;
			}
		}
		return best;
	}

}
