/*
 * The contract each wall shape meets: its solid boxes, bounds, facing, depth, panel layout, a side
 * lookup for a point and its fluid regions. The defaults assume fluid uses the solid boxes and
 * that equal geometry means equal fluid geometry. They also assume selection matches bounds, a
 * non-diagonal and not full-depth shape, and placement on the front and back faces only.
 */
package com.evmevel.neoforge.shape;

import com.evmevel.neoforge.fluid.NativeFluidRegions;

import java.util.List;

import net.minecraft.core.Direction;
import net.minecraft.world.phys.AABB;

public interface NativeWallGeometry {
	List<AABB> boxes();

	default List<AABB> fluidBoxes() {
		return boxes();
	}

	default boolean sameFluidGeometry(NativeWallGeometry other) {
		return equals(other);
	}

	AABB bounds();

	Direction facing();

	int depth();

	NativePanelLayout layout();

	NativeWallGeometry withLayout(NativePanelLayout layout);

	int side(double x, double y, double z);

	NativeFluidRegions fluidRegions(boolean mirrored);

	default AABB selectionBounds() {
		return bounds();
	}

	default AABB renderBounds() {
		// The union of bounds and selection bounds, so rendering covers either box when an
		// implementation widens selection.
		return bounds().minmax(selectionBounds());
	}

	default boolean diagonal() {
		return false;
	}

	default boolean fullDepth() {
		return false;
	}

	default Direction[] placementFaces() {
		// A new two-element array each call: the facing direction and its opposite.
		return new Direction[] {facing(), facing().getOpposite()};
	}
}
