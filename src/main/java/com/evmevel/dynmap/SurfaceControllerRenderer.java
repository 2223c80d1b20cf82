/*
 * Renders controller blocks: the copy controller is handed to CopyControllerMapModel with its
 * texture base and quarter turns, while other controllers become one box whose six textures follow
 * Running, Clockwise and the horizontal facing.
 */
package com.evmevel.dynmap;

import com.evmevel.tiles.ScreenHousingTextures;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.util.EnumFacing;

import org.dynmap.renderer.MapDataContext;
import org.dynmap.renderer.RenderPatch;

public final class SurfaceControllerRenderer extends HousingRenderer {
    @Override
    protected int getMaximumTextureCount() {
        return 2*ScreenHousingTextures.BUILTIN_COUNT+21;
    }

    @Override
    public String[] getTileEntityFieldsNeeded() {
        return new String[] {"Running","Clockwise","CopyBusy","CopyActiveTicks"};
    }

    @Override
    public RenderPatch[] getRenderPatchList(MapDataContext ctx) {
        // Starts past the two builtin ranges and the five textures the surface renderer reserves;
        // local offsets reach at most 15, within the 21 reserved here.
        int base = 2*ScreenHousingTextures.BUILTIN_COUNT+5;
        boolean copy = "evmevel:copy_controller".equals(ctx.getBlockType().blockName);
        boolean active = booleanValue(ctx.getBlockTileEntityField("Running"));
        boolean clockwise = booleanValue(ctx.getBlockTileEntityField("Clockwise"));
        int[] local = copy
                ? new int[]{0,1,2,3,4,5}
                : new int[]{6,active?8:7,9,10,(active?14:12)+(clockwise?0:1),11};
        EnumFacing front = EnumFacing.NORTH;
        for (EnumFacing face : EnumFacing.field_176754_o)
            if (ctx.getBlockType().isStateMatch("facing", face.func_176610_l())) front = face;
        // North counts as zero turns and is also the fallback when no horizontal facing matches.
        int turns = front == EnumFacing.EAST ? 1 : front == EnumFacing.SOUTH ? 2 : front == EnumFacing.WEST ? 3 : 0;
        if (copy) return CopyControllerMapModel.render(ctx, base, turns);
        EnumFacing[] order = {EnumFacing.DOWN,EnumFacing.UP,EnumFacing.WEST,
                EnumFacing.EAST,EnumFacing.NORTH,EnumFacing.SOUTH};
        int[] textures = new int[6];
        // Map each world side back to the model side it shows after rotating to the block's facing
        for (int i=0;i<6;i++) {
            EnumFacing face = order[i];
            // Vertical sides are never rotated; horizontal ones are rotated once per turn before
            // their model slot is looked up.
            for(int turn=0;turn<turns && face.func_176740_k()!=EnumFacing.Axis.Y;turn++)
                face=face.func_176735_f();
            int index=0;
            while(order[index]!=face) index++;
            textures[i]=base+local[index];
        }
        List<RenderPatch> out=new ArrayList<>();
        addBox(ctx.getPatchFactory(),out,0,1,0,1,0,1,textures);
        return out.toArray(new RenderPatch[0]);
    }
}
