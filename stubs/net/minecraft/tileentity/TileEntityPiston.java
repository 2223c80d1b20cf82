// Stand-in for Minecraft 1.12.2 (no registry serves it): only what the mod calls.
package net.minecraft.tileentity;

import net.minecraft.block.state.IBlockState;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.nbt.NBTUtil;
import net.minecraft.util.EnumFacing;

public class TileEntityPiston extends TileEntity implements net.minecraft.util.ITickable {
    private IBlockState pistonState;
    private EnumFacing pistonFacing = EnumFacing.NORTH;
    private boolean extending, shouldHeadBeRendered;
    private float progress, lastProgress;

    public TileEntityPiston() {}
    public TileEntityPiston(IBlockState state, EnumFacing facing, boolean extending, boolean head) {
        this.pistonState = state; this.pistonFacing = facing; this.extending = extending; this.shouldHeadBeRendered = head;
    }
    public IBlockState func_174927_b() { return pistonState; }
    public boolean func_145868_b() { return extending; }
    public EnumFacing func_174930_e() { return pistonFacing; }
    public float func_145860_a(float partial) { if (partial > 1.0F) partial = 1.0F; return lastProgress + (progress - lastProgress) * partial; }
    /**
     * Moves no entities and sends no neighbour update after placing the block, unlike Minecraft's
     * piston, which pushes colliding entities each step and notifies neighbours once done.
     */
    @Override public void func_73660_a() {
        lastProgress = progress;
        if (lastProgress >= 1.0F) {
            if (field_145850_b != null) {
                field_145850_b.func_175713_t(field_174879_c);
                func_145843_s();
                if (field_145850_b.func_180495_p(field_174879_c).func_177230_c() == net.minecraft.init.Blocks.field_180384_M && pistonState != null)
                    field_145850_b.func_180501_a(field_174879_c, pistonState, 3);
            }
        } else {
            progress = Math.min(1.0F, progress + 0.5F);
        }
    }
    @Override public void func_145839_a(NBTTagCompound tag) {
        super.func_145839_a(tag);
        pistonState = NBTUtil.func_190008_d(tag.func_74775_l("blockState"));
        pistonFacing = EnumFacing.func_82600_a(tag.func_74762_e("facing"));
        progress = lastProgress = tag.func_74760_g("progress");
        extending = tag.func_74767_n("extending");
        shouldHeadBeRendered = tag.func_74767_n("source");
    }
    @Override public NBTTagCompound func_189515_b(NBTTagCompound tag) {
        super.func_189515_b(tag);
        if (pistonState != null) tag.func_74782_a("blockState", NBTUtil.func_190009_a(new NBTTagCompound(), pistonState));
        tag.func_74768_a("facing", pistonFacing.func_176745_a());
        tag.func_74776_a("progress", lastProgress);
        tag.func_74757_a("extending", extending);
        tag.func_74757_a("source", shouldHeadBeRendered);
        return tag;
    }
}
