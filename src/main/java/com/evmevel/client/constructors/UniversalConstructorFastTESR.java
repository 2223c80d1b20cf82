/*
 * Draws a machine's OBJ parts into the shared batch buffer. renderTileEntityFast requires a
 * controller, a world and a ready model cache, shifts x, y and z by originOffset, and then calls
 * drawMachine, which by default draws "complete.obj". drawPart fetches each part from
 * UniversalConstructorModelCache using machineId and emits it with facing, width, depth and
 * packedLight. Subclasses must supply isController and machineId and may override the other hooks.
 */
package com.evmevel.client.constructors;

import com.evmevel.blocks.FrameMachineDesign;

import net.minecraft.client.renderer.BufferBuilder;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.math.BlockPos;
import net.minecraftforge.client.model.animation.FastTESR;
import net.minecraftforge.fml.relauncher.Side;
import net.minecraftforge.fml.relauncher.SideOnly;

@SideOnly(Side.CLIENT)
public abstract class UniversalConstructorFastTESR<T extends TileEntity> extends FastTESR<T> {
    protected abstract boolean isController(T te);
    protected abstract String machineId(T te);
    protected EnumFacing facing(T te) { return EnumFacing.NORTH; }
    /**
     * Width and depth are looked up by machine id on every call.
     */
    protected double width(T te) { return FrameMachineDesign.get(machineId(te)).width; }
    protected double depth(T te) { return FrameMachineDesign.get(machineId(te)).depth; }
    protected BlockPos originOffset(T te) { return BlockPos.field_177992_a; }
    /**
     * Light is sampled at the block above the tile.
     */
    protected int packedLight(T te) { return te.func_145831_w().func_175626_b(te.func_174877_v().func_177984_a(), 0); }
    @Override public final void renderTileEntityFast(T te, double x, double y, double z, float partialTicks,
            int destroyStage, float partial, BufferBuilder buffer) {
        if (!isController(te) || te.func_145831_w() == null || !UniversalConstructorModelCache.isReady()) return;
        BlockPos origin = originOffset(te);
        // The same buffer call with zeros runs before drawing and again in finally, so the buffer
        // is left the same even when drawMachine throws.
        buffer.func_178969_c(0, 0, 0);
        try { drawMachine(te, x + origin.func_177958_n(), y + origin.func_177956_o(), z + origin.func_177952_p(), partialTicks, buffer); }
        finally { buffer.func_178969_c(0, 0, 0); }
    }
    protected void drawMachine(T te, double x, double y, double z, float partialTicks, BufferBuilder buffer) {
        drawPart(te, "complete.obj", buffer, x, y, z, 0, 0, 0);
    }
    protected final void drawPart(T te, String relativeObjPath, BufferBuilder buffer, double x, double y, double z,
            double offsetX, double offsetY, double offsetZ) {
        UniversalConstructorModelCache.get(machineId(te), relativeObjPath).emit(buffer, x, y, z, facing(te), width(te), depth(te), offsetX, offsetY, offsetZ, packedLight(te));
    }
}
