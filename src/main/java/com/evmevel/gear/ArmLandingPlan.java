/*
 * Checks whether a connected group of loose landing feet can be attached to a gear arm, and builds
 * the plan for moving them. `capture` starts from the endpoint cell below the arm's home and
 * flood-fills foot blocks of one type across the plane perpendicular to the endpoint normal. For
 * each foot it records the construction target, the target state and a prepared tile entity. Once
 * the group is collected, it checks topology, column coverage, clear targets, neighbouring arms,
 * Large Wheel completeness and collisions. It returns null when the start cell is not an eligible
 * loose foot, and otherwise either returns the plan or throws IllegalArgumentException with a
 * player-facing message.
 */
package com.evmevel.gear;

import com.evmevel.gear.core.GearTopology;
import com.evmevel.tiles.WorldActionAuthorization;
import com.evmevel.vehicle.VehicleService;
import com.evmevel.vehicle.VehicleStructure;
import com.evmevel.vehicle.VehicleTileData;
import com.evmevel.world.ProtectionProbe;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.block.state.IBlockState;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.WorldServer;
import net.minecraftforge.event.world.BlockEvent;

/**
 * Holds a validated landing group; instances are only created and filled inside capture, through
 * the private constructor.
 */
final class ArmLandingPlan
{
    /**
     * One foot's move: the captured source cell plus the state and tile entity it will have at its
     * construction position.
     */
    static final class Foot
    {
        final VehicleStructure.Cell original;
        final BlockPos target;
        final IBlockState state;
        /**
         * Already bound to the world and target position, and checked to write back the same data
         * it was built from, apart from ForgeCaps.
         */
        final TileEntity prepared;

        Foot(VehicleStructure.Cell original, BlockPos target,
             IBlockState state, TileEntity prepared)
        {
            this.original = original;
            this.target = target;
            this.state = state;
            this.prepared = prepared;
        }
    }

    /**
     * Feet in flood-fill order; offsets holds each foot's interior offset in the same order.
     */
    final List<Foot> feet = new ArrayList<>();
    final List<GearTopology.Cell> offsets = new ArrayList<>();
    /**
     * Construction position to target state; insertion order follows the fill, and a repeated key
     * is rejected during capture.
     */
    final Map<BlockPos, IBlockState> states = new LinkedHashMap<>();
    /**
     * Receives both each source position and its construction position, so a cell that is both
     * appears once.
     */
    final Set<BlockPos> changed = new LinkedHashSet<>();
    GearTopology.FootKind kind;
    /**
     * Facing of the first foot visited; for skis and wheels every later foot must match it.
     */
    EnumFacing facing;

    /**
     * Runs every check before returning, so a non-null result means the whole group passed and
     * nothing in the world has been changed yet.
     */
    static ArmLandingPlan capture(GearTileEntity arm,
                                  ArmPayload.Endpoint endpoint)
    {
        WorldServer world = (WorldServer) arm.func_145831_w();
        int height = arm.assembly().columnHeight();
        BlockPos home = arm.localCell(0, -height, 0);
        BlockPos start = endpoint.placed(home);
        requireLoaded(world, start);
        IBlockState first = world.func_180495_p(start);
        // These two cases return null instead of throwing, so a non-foot or non-loose block at the
        // start is treated as "no landing group" rather than as an error.
        if (!GearAssembly.isFoot(first)) return null;
        if (!ArmLooseGearData.foot(first)) return null;
        // Exact double comparisons, so only precisely 0 and 90 degrees are accepted.
        if (arm.activeAngle() != 90.0 || arm.physicalStartAngle() != 0.0)
            throw new IllegalArgumentException(
                    "Use a zero-degree Start and 90-degree End before attaching landing gear");

        GearBlock block = (GearBlock) first.func_177230_c();
        if (block.kind() == GearBlock.Kind.WHEEL
                && block.sizeClass() != arm.armSize())
            throw new IllegalArgumentException(
                    "Wheel and mounting arm sizes must match");
        ArmLandingPlan plan = new ArmLandingPlan();
        // Relies on GearBlock.Kind and FootKind sharing constant names; an unmatched name makes
        // valueOf throw.
        plan.kind = GearTopology.FootKind.valueOf(block.kind().name());
        EnumFacing normal = endpoint
                .mappedFacing(arm.mountDirection());
        // Flood-fill the connected feet within the socket plane.
        ArrayDeque<BlockPos> queue = new ArrayDeque<>();
        Set<BlockPos> source = new HashSet<>();
        queue.add(start);
        EntityPlayerMP actor = WorldActionAuthorization.actor(arm);
        // Runs for every current arm member before any foot is visited.
        for (BlockPos member : arm.members())
            VehicleService.permission(actor, member);
        while (!queue.isEmpty())
        {
            BlockPos at = queue.removeFirst();
            // A cell can be queued more than once by different neighbours; the set add skips
            // repeats.
            if (!source.add(at)) continue;
            // The check comes after the add, so the 65th distinct cell throws and 64 feet is the
            // maximum.
            if (source.size() > 64)
                throw new IllegalArgumentException(
                        "A landing group may contain at most 64 feet");
            requireLoaded(world, at);
            IBlockState state = world.func_180495_p(at);
            // Neighbours are queued for any foot type, so an adjacent foot of another type makes
            // the whole attach fail here instead of being left out.
            if (state.func_177230_c() != block)
                throw new IllegalArgumentException(
                        "Use one foot type in a connected landing group");
            if (block instanceof LargeGearBlock
                    && !block.componentIntact(world,
                            block.componentRoot(world, at, state)))
                throw new IllegalArgumentException(
                        "Keep all four Large Wheel cells intact before attaching it");
            TileEntity oldTile = world.func_175625_s(at);
            if (oldTile == null)
                throw new IllegalArgumentException(
                        "Landing foot data is still loading");
            // Snapshot of the source state and its full tile data, used later for admission
            // checks, mapping and collision.
            VehicleStructure.Cell original =
                    new VehicleStructure.Cell(at, state,
                            oldTile.func_189515_b(new NBTTagCompound()));
            if (!ArmLooseGearData.admitted(original))
                throw new IllegalArgumentException(
                        "A landing foot already belongs to another assembly");
            VehicleService.permission(actor, at);
            // Fires a simulated break event for the source cell, because attaching removes the
            // foot from its current position.
            if (ProtectionProbe.refused(new BlockEvent.BreakEvent(
                    world, at, state, actor)))
                throw new IllegalArgumentException(
                        "A protection rule prevented attaching the landing group");
            BlockPos construction =
                    endpoint.construction(at);
            // The construction offset from the arm, turned back into the arm's own frame; it must
            // sit exactly height below the arm and within 64 cells sideways. For example, with
            // height 3, interior y must be -3.
            BlockPos interior = ArmOrientation.inverse(arm.mountDirection(),
                    construction.func_177973_b(arm.func_174877_v()));
            if (interior.func_177956_o() != -height
                    || Math.abs(interior.func_177958_n()) > 64
                    || Math.abs(interior.func_177952_p()) > 64)
                throw new IllegalArgumentException(
                        "The landing group is outside the arm's construction plane");
            // Keeps the original state and data unless the endpoint's mapped data was written for
            // this same mount direction.
            IBlockState targetState = state;
            NBTTagCompound targetData = original.tileData();
            IBlockState mappedState = endpoint
                    .constructionState(original);
            NBTTagCompound mappedData = mappedState == null ? null
                    : endpoint.constructionData(original);
            if (mappedData != null
                    && arm.mountDirection().name().equals(mappedData
                            .func_74779_i("ArmMountDirection")))
            {
                targetState = mappedState;
                targetData = mappedData;
            }
            // A Large Wheel has no fallback to the original state: it must have matching mapped
            // data and a component frame equal to the socket normal.
            if (block instanceof LargeGearBlock
                    && (mappedData == null
                            || !arm.mountDirection().name()
                                    .equals(mappedData
                                            .func_74779_i(
                                                    "ArmMountDirection"))
                            || ArmFootComponentFrame.frame(original)
                                    != normal))
                throw new IllegalArgumentException(
                        "Place the complete Large Wheel in the active socket plane");
            targetData.func_74778_a("ArmMountDirection",
                    arm.mountDirection().name());
            ArmFootComponentFrame.writeFoot(targetData, targetState,
                    arm.mountDirection());
            // Shifts the stored position from source to construction. For example, at (10,64,5)
            // with construction (10,61,5) gives a delta of (0,-3,0).
            targetData = VehicleTileData.translated(targetData,
                    construction.func_177973_b(at));
            TileEntity prepared =
                    TileEntity.func_190200_a(world, targetData);
            if (!(prepared instanceof GearTileEntity))
                throw new IllegalArgumentException(
                        "Landing foot cannot be restored");
            prepared.func_145834_a(world);
            prepared.func_174878_a(construction);
            // Compares a copy, so removing ForgeCaps here leaves targetData itself unchanged.
            NBTTagCompound own = targetData.func_74737_b();
            NBTTagCompound round =
                    prepared.func_189515_b(new NBTTagCompound());
            own.func_82580_o("ForgeCaps");
            round.func_82580_o("ForgeCaps");
            if (!own.equals(round))
                throw new IllegalArgumentException(
                        "Landing foot own data cannot round-trip");
            EnumFacing targetFacing =
                    targetState.func_177229_b(GearBlock.FACING);
            // Plates may face mixed directions; only skis and wheels must all share the first
            // foot's facing.
            if (plan.facing == null)
                plan.facing = targetFacing;
            else if (plan.kind != GearTopology.FootKind.PLATE
                    && plan.facing != targetFacing)
                throw new IllegalArgumentException(
                        "Align every Ski or Wheel in the landing group");
            // put returns the earlier state when two source feet map to the same construction
            // cell.
            if (plan.states.put(construction, targetState) != null)
                throw new IllegalArgumentException(
                        "Landing foot mapping overlaps itself");
            plan.offsets.add(new GearTopology.Cell(interior.func_177958_n(),
                    interior.func_177956_o(), interior.func_177952_p()));
            plan.feet.add(new Foot(original, construction, targetState,
                    prepared));
            plan.changed.add(at);
            plan.changed.add(construction);
            // Skips the two sides along the normal's axis, so at most four in-plane neighbours are
            // explored. Each neighbour must be loaded, even one that turns out not to be a foot.
            for (EnumFacing side : EnumFacing.values())
            {
                if (side.func_176740_k() == normal.func_176740_k()) continue;
                BlockPos neighbour = at.func_177972_a(side);
                requireLoaded(world, neighbour);
                if (GearAssembly.isFoot(world.func_180495_p(neighbour)))
                    queue.add(neighbour);
            }
        }
        GearTopology.Result topology = GearTopology.validate(height,
                plan.kind, plan.offsets);
        if (!topology.isValid())
            throw new IllegalArgumentException(topology.error());
        // Each column's cell, pushed height along the mount direction, must be one of the mapped
        // construction cells.
        for (BlockPos column : arm.columns())
        {
            BlockPos searchStart = arm.func_174877_v().func_177971_a(column)
                    .func_177967_a(arm.mountDirection(), height);
            if (!plan.states.containsKey(searchStart))
                throw new IllegalArgumentException(
                        "Every joined column needs a connected landing foot");
        }
        // A target may currently hold one of the group's own source feet, since those cells are
        // vacated by the move.
        Set<BlockPos> staticAllowed = new HashSet<>();
        for (Foot foot : plan.feet)
            staticAllowed.add(foot.original.pos);
        for (Foot foot : plan.feet)
        {
            requireLoaded(world, foot.target);
            if (!staticAllowed.contains(foot.target)
                    && !world.func_175623_d(foot.target))
                throw new IllegalArgumentException(
                        "Clear every landing construction cell before attaching the group");
            // The cell just behind the target, against the mount direction; an extender there that
            // is not one of this arm's members belongs to another arm.
            BlockPos touching = foot.target.func_177972_a(arm.mountDirection().func_176734_d());
            requireLoaded(world, touching);
            if (GearAssembly.isExtender(world.func_180495_p(touching))
                    && !arm.members().contains(touching))
                throw new IllegalArgumentException(
                        "The landing group touches another arm assembly");
            VehicleService.permission(actor, foot.target);
        }
        if (block instanceof LargeGearBlock)
        {
            for (Foot foot : plan.feet)
            {
                // Every cell of each wheel component must be a source cell of this group, so a
                // wheel cannot straddle the plane.
                for (BlockPos cell : block.componentCells(world,
                        block.componentRoot(world, foot.original.pos,
                                foot.original.state)))
                    if (!staticAllowed.contains(cell))
                        throw new IllegalArgumentException(
                                "Every Large Wheel cell must share the socket plane");
                // Reads the part index as two bits, (part & 1, part >> 1); for example, part 3 is
                // (1,1). The anchor is the target minus that part's offset.
                int part = (Integer) foot.state
                        .func_177229_b(LargeGearBlock.PART);
                BlockPos anchor = foot.target.func_177973_b(
                        ArmFootComponentFrame.offset(
                                arm.mountDirection(),
                                foot.state.func_177229_b(GearBlock.FACING),
                                part & 1, part >> 1));
                // All four parts 0 to 3 must be mapped at anchor plus their offset, with this
                // block, the matching part index and the same facing.
                for (int i = 0; i < 4; i++)
                {
                    IBlockState member = plan.states.get(anchor.func_177971_a(
                            ArmFootComponentFrame.offset(
                                    arm.mountDirection(),
                                    foot.state.func_177229_b(GearBlock.FACING),
                                    i & 1, i >> 1)));
                    if (member == null
                            || member.func_177230_c() != block
                            || (Integer) member.func_177229_b(
                                    LargeGearBlock.PART) != i
                            || member.func_177229_b(GearBlock.FACING)
                                    != foot.state.func_177229_b(
                                            GearBlock.FACING))
                        throw new IllegalArgumentException(
                                "The construction endpoint cannot retain the complete Large Wheel");
                }
            }
            for (BlockPos column : arm.columns())
            {
                BlockPos footPos = arm.func_174877_v().func_177971_a(column)
                        .func_177967_a(arm.mountDirection(), height);
                // Never null here, because the earlier column loop already required this key.
                IBlockState gear = plan.states.get(footPos);
                if ((Integer) gear.func_177229_b(LargeGearBlock.PART) != 0
                        || gear.func_177229_b(GearBlock.FACING)
                                != world
                                        .func_180495_p(
                                                arm.func_174877_v().func_177971_a(column))
                                        .func_177229_b(GearBlock.FACING))
                    throw new IllegalArgumentException(
                            "Align the Large Wheel anchors with their Large arms");
            }
        }
        // The original cells are passed alongside the boxes built from the plan's kind, facing,
        // offsets and states.
        List<VehicleStructure.Cell> cells = new ArrayList<>();
        for (Foot foot : plan.feet) cells.add(foot.original);
        if (!GearGeometry.landingClear(arm,
                arm.landingBoxes(plan.kind, plan.facing, plan.offsets,
                        plan.states), cells))
            throw new IllegalArgumentException(
                    "The attached landing group would collide; native feet retained");
        return plan;
    }

    /**
     * Used for the start, each visited cell, every in-plane neighbour, each target and the cell
     * behind it, so the group's boundary must be loaded too.
     */
    private static void requireLoaded(WorldServer world, BlockPos pos)
    {
        if (!GearAssembly.loaded(world, pos))
            throw new IllegalArgumentException(
                    "Load the active landing foot group and its boundary first");
    }

    private ArmLandingPlan()
    {
    }
}
