/*
 * Replaces the vanilla crosshair target and block outline with ones fitted to the mod's non-cube
 * shapes, all on the client. Each tick, mouse or key event, and each frame, updateTarget casts a
 * reach-length ray from the view entity through several shape tracers and keeps the nearest hit,
 * then overwrites the game's target if the hit is no farther than the vanilla one. highlight
 * cancels the vanilla full-cube outline for the same tiles that isOffset accepts. render then
 * draws a thin translucent black outline around only the box that was hit. At tick start, tick
 * wraps the stock player controller in OffsetTrapdoorController.
 */
package com.evmevel.client;

import com.evmevel.blocks.BlockProgrammableTrapdoor;
import com.evmevel.blocks.DisplayArmInteractions;
import com.evmevel.canopy.CanopyInteractions;
import com.evmevel.gear.GearInteractions;
import com.evmevel.gear.GearTileEntity;
import com.evmevel.segmented.SegmentedDoorBlock;
import com.evmevel.segmented.SegmentedDoorInteractions;
import com.evmevel.segmented.SegmentedDoorTile;
import com.evmevel.tiles.MovedDoorInteractions;
import com.evmevel.tiles.OffsetTrapdoorInteractions;
import com.evmevel.tiles.TileEntityCanopy;
import com.evmevel.tiles.TileEntityProgrammableDiagonalTrapdoor;
import com.evmevel.tiles.TileEntityProgrammableTrapdoor;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.PlayerControllerMP;
import net.minecraft.client.renderer.GlStateManager;
import net.minecraft.client.renderer.RenderGlobal;
import net.minecraft.entity.Entity;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.RayTraceResult;
import net.minecraft.util.math.Vec3d;
import net.minecraftforge.client.event.DrawBlockHighlightEvent;
import net.minecraftforge.client.event.MouseEvent;
import net.minecraftforge.client.event.RenderWorldLastEvent;
import net.minecraftforge.fml.common.eventhandler.EventPriority;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.common.gameevent.InputEvent;
import net.minecraftforge.fml.common.gameevent.TickEvent;

/** Makes offset trapdoor shapes usable for aiming and selection. */
public final class OffsetTrapdoorSelection
{
    /** Prevents vanilla from painting the block's full cube through receding visuals. */
    @SubscribeEvent public void highlight(DrawBlockHighlightEvent event)
    {
        RayTraceResult hit = event.getTarget();
        // The tile is looked up at the targeted block position, so an entity or miss target never
        // cancels the highlight.
        if(hit != null && hit.field_72313_a == RayTraceResult.Type.BLOCK && isOffset(event.getPlayer().field_70170_p.func_175625_s(hit.func_178782_a())))
            event.setCanceled(true);
    }

    /** Segmented doors, gears with a loaded controller, canopies, moved doors and the moving trapdoor modes. */
    private static boolean isOffset(TileEntity tile)
    {
        // Because && binds tighter than ||, the diagonal-trapdoor test only counts for a tile that
        // is already a programmable trapdoor. A null tile fails every instanceof test, and the
        // explicit null check guards the moved-door lookup, so null returns false.
        return tile instanceof SegmentedDoorTile || tile instanceof GearTileEntity && ((GearTileEntity)tile).hasLoadedController()
                || tile instanceof TileEntityCanopy
                || tile != null && MovedDoorInteractions.isMoved(tile.func_145831_w(), tile.func_174877_v())
                || tile instanceof TileEntityProgrammableTrapdoor
                && (((TileEntityProgrammableTrapdoor)tile).splitCenter() || ((TileEntityProgrammableTrapdoor)tile).isSliding()
                    || ((TileEntityProgrammableTrapdoor)tile).isCover()
                    || ((TileEntityProgrammableTrapdoor)tile).isSlideOverSurface()
                    || tile instanceof TileEntityProgrammableDiagonalTrapdoor);
    }

    /** Swaps in the offset-aware controller at tick start and refreshes the target at tick end. */
    @SubscribeEvent(priority = EventPriority.HIGHEST) public void tick(TickEvent.ClientTickEvent event)
    {
        Minecraft mc = Minecraft.func_71410_x();
        // The exact-class comparison means the wrapper is installed once: after the swap the
        // controller's class is OffsetTrapdoorController, so later ticks skip it, and subclasses
        // installed by other code are left alone.
        if(event.phase == TickEvent.Phase.START && mc.field_71441_e != null && mc.field_71442_b != null
                && mc.field_71442_b.getClass() == PlayerControllerMP.class)
            mc.field_71442_b = new OffsetTrapdoorController(mc, mc.field_71442_b);
        // A partial of 1 uses the entity's current-tick position rather than an interpolated one.
        if(event.phase == TickEvent.Phase.END) updateTarget(1f);
    }

    @SubscribeEvent(priority = EventPriority.LOWEST) public void mouse(MouseEvent event)
    {
        // Lowest priority lets every other handler run first, so the target reflects the final
        // state when the click is processed.
        updateTarget(1f);
    }

    @SubscribeEvent public void key(InputEvent.KeyInputEvent event)
    {
        updateTarget(1f);
    }

    /** Picks the nearest custom shape hit and lets it replace the vanilla target when it is no farther away. */
    static void updateTarget(float partial)
    {
        Minecraft mc = Minecraft.func_71410_x();
        Entity view = mc.func_175606_aa();
        if(mc.field_71441_e == null || view == null || mc.field_71439_g == null || mc.field_71442_b == null) return;
        Vec3d start = view.func_174824_e(partial);
        // The ray end is the eye position plus the look vector scaled by the controller's block
        // reach, so custom traces are cut off at the same reach as vanilla.
        Vec3d end = start.func_178787_e(view.func_70676_i(partial).func_186678_a(mc.field_71442_b.func_78757_d()));
        // The vehicle-terrain restore runs first, so the vanilla result compared below already
        // includes it.
        mc.field_71476_x = VehicleTerrainSelection.restore(mc, view, start, end, mc.field_71476_x);
        RayTraceResult hit = OffsetTrapdoorInteractions.trace(mc.field_71441_e, start, end);
        RayTraceResult vanilla = mc.field_71476_x;
        RayTraceResult canopy = CanopyInteractions.trace(mc.field_71441_e, start, end);
        // Each tracer's hit replaces the current best only if it is strictly closer by squared
        // distance. On a tie the earlier tracer wins, in this order: offset trapdoor, canopy,
        // moved door, gear, segmented door, display arm.
        if(canopy != null && (hit == null || start.func_72436_e(canopy.field_72307_f) < start.func_72436_e(hit.field_72307_f))) hit = canopy;
        RayTraceResult large = MovedDoorInteractions.trace(mc.field_71441_e, start, end);
        if(large != null && (hit == null || start.func_72436_e(large.field_72307_f) < start.func_72436_e(hit.field_72307_f))) hit = large;
        RayTraceResult gear = GearInteractions.trace(mc.field_71441_e, start, end);
        if(gear != null && (hit == null || start.func_72436_e(gear.field_72307_f) < start.func_72436_e(hit.field_72307_f))) hit = gear;
        RayTraceResult segmented = SegmentedDoorInteractions.trace(
                mc.field_71441_e, start, end);
        if(segmented != null && (hit == null
                || start.func_72436_e(segmented.field_72307_f) < start.func_72436_e(hit.field_72307_f)))
            hit = segmented;
        RayTraceResult displayArm = DisplayArmInteractions.trace(mc.field_71441_e, start, end);
        if(displayArm != null && (hit == null
                || start.func_72436_e(displayArm.field_72307_f) < start.func_72436_e(hit.field_72307_f)))
            hit = displayArm;
        // A vanilla MISS or null always loses. Otherwise <= makes ties favour the custom shape: a
        // custom hit and a vanilla hit both at squared distance 4.0 select the custom one.
        if(hit != null
                && (vanilla == null || vanilla.field_72313_a == RayTraceResult.Type.MISS
                    || start.func_72436_e(hit.field_72307_f) <= start.func_72436_e(vanilla.field_72307_f)))
        {
            mc.field_71476_x = hit;
            // The pointed entity is cleared so that an entity behind the custom shape is not used
            // as the interaction target.
            mc.field_147125_j = null;
        }
    }

    /** Draws the black outline for the selected custom shape. */
    @SubscribeEvent public void render(RenderWorldLastEvent event)
    {
        Minecraft mc = Minecraft.func_71410_x();
        Entity view = mc.func_175606_aa();
        if(mc.field_71441_e == null || view == null || mc.field_71439_g == null) return;
        float partial = event.getPartialTicks();
        // The target is recomputed with this frame's partial ticks, so the outline follows smooth
        // camera motion between ticks.
        updateTarget(partial);
        RayTraceResult selected = mc.field_71476_x;
        // Nothing is drawn when the hide-GUI setting is on, or when the target is not a block.
        if(mc.field_71474_y.field_74319_N || selected == null || selected.field_72313_a != RayTraceResult.Type.BLOCK) return;
        TileEntity tile = mc.field_71441_e.func_175625_s(selected.func_178782_a());
        if(!isOffset(tile))
        {
            // Restored vehicle-terrain targets get the standard selection box drawn here. Other
            // ordinary blocks are left to the vanilla highlight, which was not cancelled for them.
            if(VehicleTerrainSelection.restored(selected)) mc.field_71438_f.func_72731_b(mc.field_71439_g, selected, 0, partial);
            return;
        }

        // The camera position is interpolated between last and current tick; boxes are then
        // shifted by its negative to become camera-relative. With prev x 10, current x 11 and
        // partial 0.25, x is 10.25.
        double x = view.field_70142_S + (view.field_70165_t - view.field_70142_S) * partial;
        double y = view.field_70137_T + (view.field_70163_u - view.field_70137_T) * partial;
        double z = view.field_70136_U + (view.field_70161_v - view.field_70136_U) * partial;
        // Every state change here is undone in reverse order after the outline is drawn, and depth
        // writes are off so the lines do not hide geometry.
        GlStateManager.func_179094_E();
        GlStateManager.func_179147_l();
        GlStateManager.func_187428_a(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA,
                GlStateManager.SourceFactor.ONE, GlStateManager.DestFactor.ZERO);
        GlStateManager.func_187441_d(2f);
        GlStateManager.func_179090_x();
        GlStateManager.func_179132_a(false);
        if(tile instanceof SegmentedDoorTile)
        {
            AxisAlignedBB header = SegmentedDoorBlock.headerBounds(
                    (SegmentedDoorTile)tile);
            // The header is outlined only when the hit point lies inside it, grown by 0.001 so a
            // point on its surface still counts; otherwise the whole door's bounds are used. The
            // 0.002 growth keeps the lines just outside the faces.
            RenderGlobal.func_189697_a((header != null
                    && header.func_186662_g(0.001).func_72318_a(selected.field_72307_f) ? header
                    : SegmentedDoorInteractions.bounds((SegmentedDoorTile)tile)).func_186662_g(0.002)
                            .func_72317_d(-x, -y, -z), 0f, 0f, 0f, 0.4f);
        }
        else if(tile instanceof GearTileEntity)
        {
            // Only the controller's box that contains the hit point is outlined. If no controller
            // is loaded, nothing is drawn, but the state restore below still runs.
            GearTileEntity root = ((GearTileEntity)tile).loadedController();
            if(root != null) for(AxisAlignedBB box : root.collisionBoxes())
            {
                if(box.func_186662_g(0.002).func_72318_a(selected.field_72307_f))
                    RenderGlobal.func_189697_a(box.func_186662_g(0.002).func_72317_d(-x, -y, -z), 0f, 0f, 0f, 0.4f);
            }
        }
        else if(tile instanceof TileEntityCanopy)
            RenderGlobal.func_189697_a(((TileEntityCanopy)tile).owner().selectionBounds().func_186662_g(0.002)
                    .func_72317_d(-x, -y, -z), 0f, 0f, 0f, 0.4f);
        else if(MovedDoorInteractions.isMoved(mc.field_71441_e, tile.func_174877_v()))
        {
            // The containment test uses a 0.001 margin while drawing uses 0.002, matching the
            // segmented-door header test.
            for(AxisAlignedBB box : MovedDoorInteractions.bounds(mc.field_71441_e, tile.func_174877_v()))
            {
                if(box.func_186662_g(0.001).func_72318_a(selected.field_72307_f))
                    RenderGlobal.func_189697_a(box.func_186662_g(0.002).func_72317_d(-x, -y, -z), 0f, 0f, 0f, 0.4f);
            }
        }
        else if(tile instanceof TileEntityProgrammableTrapdoor && ((TileEntityProgrammableTrapdoor)tile).splitCenter())
        {
            // Split-centre trapdoors outline only the half whose box contains the hit point. The
            // boxes come from the block state and the tile together.
            for(AxisAlignedBB box : BlockProgrammableTrapdoor.splitBoxes(mc.field_71441_e.func_180495_p(tile.func_174877_v()),
                    (TileEntityProgrammableTrapdoor)tile))
            {
                if(box.func_186662_g(0.002).func_72318_a(selected.field_72307_f))
                    RenderGlobal.func_189697_a(box.func_186662_g(0.002).func_72317_d(-x, -y, -z), 0f, 0f, 0f, 0.4f);
            }
        }
        else
            RenderGlobal.func_189697_a(OffsetTrapdoorInteractions
                    .bounds((TileEntityProgrammableTrapdoor)tile).func_186662_g(0.002).func_72317_d(-x, -y, -z), 0f, 0f, 0f, 0.4f);
        // Restores depth writes, texturing, blending and the matrix in reverse of the setup above,
        // so later renderers see the state they expect.
        GlStateManager.func_179132_a(true);
        GlStateManager.func_179098_w();
        GlStateManager.func_179084_k();
        GlStateManager.func_179121_F();
    }
}
