/*
 * Turns the model parts of a track cell into axis-aligned boxes for collision, selection and
 * bounds. Each part's model boxes come from GearBlock.nativeModelParts, kept without limit per
 * model path in MODELS, and are turned about the cell centre by the part's quarter turns. The
 * finished list is cached per style, facing and appearance key in SHAPES, an access-ordered map
 * capped at 512 entries.
 */
package com.evmevel.gear.track;

import com.evmevel.gear.GearBlock;
import com.evmevel.gear.track.core.TrackTopology;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.util.EnumFacing;
import net.minecraft.util.math.AxisAlignedBB;

/** Collision and selection geometry of track cells, cached per shape. */
public final class TrackGeometry {
    private static final Map<String, List<AxisAlignedBB>> MODELS =
            new ConcurrentHashMap<String, List<AxisAlignedBB>>();
    /**
     * Access order plus removeEldestEntry drops the least recently used shape once a 513th entry
     * is added.
     */
    private static final Map<String, List<AxisAlignedBB>> SHAPES =
            Collections.synchronizedMap(new LinkedHashMap<String, List<AxisAlignedBB>>(64, 0.75f, true) {
                protected boolean removeEldestEntry(Map.Entry<String, List<AxisAlignedBB>> eldest) {
                    return size() > 512;
                }
            });

    /**
     * A socket mount becomes NONE while every mask is kept; any other mount is returned unchanged.
     */
    public static TrackAppearance onArm(TrackAppearance appearance) {
        return appearance.mount == TrackAppearance.Mount.SOCKET
                ? new TrackAppearance(appearance.beltMask, TrackAppearance.Mount.NONE,
                appearance.sideMask, appearance.bridgeMask, appearance.lowerSideMask)
                : appearance;
    }

    public static List<AxisAlignedBB> boxes(
            TrackTopology.Style style, EnumFacing facing, TrackAppearance appearance) {
        String cacheKey = style + ":" + facing + ":" + appearance.key();
        List<AxisAlignedBB> cached = SHAPES.get(cacheKey);
        if (cached != null) return cached;
        List<AxisAlignedBB> result = new ArrayList<AxisAlignedBB>();
        for (TrackParts.Part part : TrackParts.forCell(style, facing, appearance)) {
            for (AxisAlignedBB box : MODELS.computeIfAbsent(part.model.func_110623_a(), GearBlock::nativeModelParts)) {
                // Only X and Z are rotated; Y extents are copied. Each of the four horizontal
                // corners is turned about (0.5, 0.5), e.g. with one quarter turn the corner (1, 0)
                // gives px 0.5, pz -0.5, then rx 0.5, rz 0.5, so it lands at (1, 1).
                double minX = Double.POSITIVE_INFINITY, minZ = minX, maxX = -minX, maxZ = -minX;
                for (double x : new double[]{box.field_72340_a, box.field_72336_d})
                    for (double z : new double[]{box.field_72339_c, box.field_72334_f}) {
                        double px = x - 0.5, pz = z - 0.5;
                        double rx = part.quarterTurns == 1 ? -pz : part.quarterTurns == 2 ? -px
                                : part.quarterTurns == 3 ? pz : px;
                        double rz = part.quarterTurns == 1 ? px : part.quarterTurns == 2 ? -pz
                                : part.quarterTurns == 3 ? -px : pz;
                        minX = Math.min(minX, rx + 0.5);
                        maxX = Math.max(maxX, rx + 0.5);
                        minZ = Math.min(minZ, rz + 0.5);
                        maxZ = Math.max(maxZ, rz + 0.5);
                    }
                result.add(new AxisAlignedBB(minX, box.field_72338_b, minZ, maxX, box.field_72337_e, maxZ));
            }
        }
        cached = Collections.unmodifiableList(result);
        SHAPES.put(cacheKey, cached);
        return cached;
    }

    public static AxisAlignedBB bounds(
            TrackTopology.Style style, EnumFacing facing, TrackAppearance appearance) {
        List<AxisAlignedBB> boxes = boxes(style, facing, appearance);
        // Expects at least one box; an empty list makes get(0) throw.
        AxisAlignedBB result = boxes.get(0);
        for (int i = 1; i < boxes.size(); i++) result = result.func_111270_a(boxes.get(i));
        return result;
    }

    private TrackGeometry() {
    }
}
