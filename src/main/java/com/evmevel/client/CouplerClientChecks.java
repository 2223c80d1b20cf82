/*
 * Runs client-side checks of the coupler block and slab: it resolves the baked models of every
 * full-block and slab state, checks their face count, sprites, bounds, UV cropping and front-face
 * overlap, then renders each into an off-screen 128x128 framebuffer and counts pixels that differ
 * from the background colour. It also checks and captures the inventory icons and the coupler
 * dialog at two viewport sizes, writing PNG proofs into the output directory. Any failed check
 * throws IllegalStateException, so `run` prints its PASS line only if every check passed. Each
 * render brackets its drawing with `projection` before and `finish` after, which push and pop the
 * matrix stacks in matching order.
 */
package com.evmevel.client;

import com.evmevel.coupler.BlockCoupler;
import com.evmevel.coupler.BlockCouplerSlab;
import com.evmevel.coupler.ContainerCoupler;
import com.evmevel.coupler.TileCoupler;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import net.minecraft.block.Block;
import net.minecraft.block.BlockSlab;
import net.minecraft.block.state.IBlockState;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.BufferBuilder;
import net.minecraft.client.renderer.GlStateManager;
import net.minecraft.client.renderer.RenderHelper;
import net.minecraft.client.renderer.Tessellator;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.block.model.IBakedModel;
import net.minecraft.client.renderer.block.model.ItemTransformVec3f;
import net.minecraft.client.renderer.texture.TextureMap;
import net.minecraft.client.shader.Framebuffer;
import net.minecraft.inventory.Container;
import net.minecraft.item.ItemStack;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.ScreenShotHelper;
import net.minecraft.util.math.Vec3d;

import org.lwjgl.input.Keyboard;
import org.lwjgl.opengl.GL11;

public final class CouplerClientChecks {
    /**
     * The leading null collects the quads not tied to a side, then the six faces, so the list
     * holds every quad the model emits.
     */
    private static final EnumFacing[] SIDES = {null, EnumFacing.UP, EnumFacing.DOWN, EnumFacing.NORTH, EnumFacing.SOUTH, EnumFacing.EAST, EnumFacing.WEST};
    private static void require(boolean value, String message){if(!value)throw new IllegalStateException("Coupler client: "+message);}

    /**
     * Fails if the resolved model is the same object as the one returned by the second lookup
     * chain, then concatenates the quads for all seven entries of SIDES in that order, which later
     * index-by-index comparisons rely on.
     */
    private static List<BakedQuad> quads(Minecraft mc, IBlockState state){IBakedModel model=mc.func_175602_ab().func_184389_a(state);require(model!= mc.func_175602_ab().func_175023_a().func_178126_b().func_174951_a(),"native model resolves "+state);List<BakedQuad> out=new ArrayList<>();for(EnumFacing side:SIDES)out.addAll(model.func_188616_a(state,side,0L));return out;}

    public static void run(Minecraft mc, File output) throws Exception {
        // Both casts throw ClassCastException if a registry name resolves to a block of another
        // type.
        BlockCoupler b=(BlockCoupler)Block.func_149684_b("evmevel:square_coupler"); BlockCouplerSlab slab=(BlockCouplerSlab)Block.func_149684_b("evmevel:vehicle_coupler_slab");
        // 512x512 holds a 4x4 grid of 128-pixel renders, so at most 16 slab proofs are tiled.
        BufferedImage sheet=new BufferedImage(512,512,BufferedImage.TYPE_INT_ARGB); int icons=0,tested=0;
        // Two lock states times six facings gives 12 full-block states, each counted once in
        // `tested`.
        for(boolean locked:new boolean[]{false,true})for(EnumFacing facing:EnumFacing.values()){
            IBlockState state=b.func_176223_P().func_177226_a(BlockCoupler.FACING,facing).func_177226_a(BlockCoupler.LOCKED,locked); List<BakedQuad> native6=quads(mc,state); checkModel(mc,state,native6,false); require(visible(render(mc,native6))>500,"full actual endpoint renders "+facing+locked); tested++;
            // slab variants exist only for horizontal facings
            if(!facing.func_176740_k().func_176722_c())continue;
            // Four horizontal facings times two lock states times two halves gives 16 slab states,
            // exactly filling the sheet, so `tested` ends at 12 + 16 = 28.
            for(BlockSlab.EnumBlockHalf half:BlockSlab.EnumBlockHalf.values()){
                // The slab must emit as many quads as the full block of the same facing and lock
                // state, so the loop below can pair them by index.
                IBlockState hs=slab.func_176223_P().func_177226_a(BlockCoupler.FACING,facing).func_177226_a(BlockCoupler.LOCKED,locked).func_177226_a(BlockCouplerSlab.HALF,half); List<BakedQuad> q=quads(mc,hs); checkModel(mc,hs,q,true); require(q.size()==native6.size(),"slab retains same authored native face decomposition");
                // Each paired quad must share face direction and sprite; top and bottom faces keep
                // their UV area (ratio 1.0) while side faces keep half, e.g. a 16x16 UV box cut to
                // 16x8 gives 0.5, within a tolerance of 0.003.
                for(int i=0;i<q.size();i++){BakedQuad a=q.get(i),n=native6.get(i);require(a.func_178210_d()==n.func_178210_d()&&a.func_187508_a()==n.func_187508_a(),"slab preserves native face artwork/order");double ratio=uvArea(a)/uvArea(n);require(Math.abs(ratio-(a.func_178210_d().func_176740_k()==EnumFacing.Axis.Y?1.0:.5))<.003,"halfheight crops vertical UVs and retains horizontal UVs without stretching "+a.func_178210_d());}
                // The slab threshold is half the full-block one; icon 5, for example, lands in
                // column 5%4=1, row 5/4=1, at pixel offset (128,128).
                BufferedImage proof=render(mc,q); require(visible(proof)>250,"actual slab endpoint visibly renders "+hs); if(icons<16){for(int y=0;y<128;y++)for(int x=0;x<128;x++)sheet.setRGB((icons%4)*128+x,(icons/4)*128+y,proof.getRGB(x,y));icons++;} tested++;
            }
        } ImageIO.write(sheet,"png",new File(output,"shot_vehicle_coupler_slab_endpoints.png"));
        // Inventory icons are checked for both the full block and the slab before the dialog
        // checks run.
        inventory(mc,output,new ItemStack(b),"full"); inventory(mc,output,new ItemStack(slab),"slab"); dialog(mc,output);
        System.out.println("[evmevel][reprolab] coupler-client PASS native-endpoints="+tested+" full6axes slab4horizontal top/bottom locked/released missingtexture negativefront-overlap UVcrop-preserved artwork actual FBO padded icons compact common dialog");
    }

    /**
     * The stride is ints per vertex, given four vertices per quad, and the format's value for
     * element 0 divided by 4 is used as the int offset of U, with V read from the next int. The
     * result is the area of the UV bounding box, not of the quad itself.
     */
    private static double uvArea(BakedQuad q){int[]d=q.func_178209_a();int stride=d.length/4;int uv=q.getFormat().func_177344_b(0)/4;double minU=Double.POSITIVE_INFINITY,minV=minU,maxU=-minU,maxV=-minU;for(int v=0;v<4;v++){double x=Float.intBitsToFloat(d[v*stride+uv]),y=Float.intBitsToFloat(d[v*stride+uv+1]);minU=Math.min(minU,x);maxU=Math.max(maxU,x);minV=Math.min(minV,y);maxV=Math.max(maxV,y);}return(maxU-minU)*(maxV-minV);}
    /**
     * Returns {minX, minY, minZ, maxX, maxY, maxZ}, reading the first three ints of each vertex as
     * float positions.
     */
    private static double[] bounds(BakedQuad q){double[] b=new double[]{Double.POSITIVE_INFINITY,Double.POSITIVE_INFINITY,Double.POSITIVE_INFINITY,-Double.POSITIVE_INFINITY,-Double.POSITIVE_INFINITY,-Double.POSITIVE_INFINITY};int[]d=q.func_178209_a();for(int v=0;v<4;v++)for(int axis=0;axis<3;axis++){double p=Float.intBitsToFloat(d[v*d.length/4+axis]);b[axis]=Math.min(b[axis],p);b[axis+3]=Math.max(b[axis+3],p);}return b;}
    /**
     * Every state must emit exactly 53 quads and no quad may use the sprite returned by the
     * texture map lookup it is compared to; slab quads must lie within Y 0 to 0.5 for the bottom
     * half or 0.5 to 1 for the top half, with 1e-6 slack. Bounds of quads facing the front are
     * kept for the overlap test.
     */
    private static void checkModel(Minecraft mc,IBlockState state,List<BakedQuad> q,boolean slab){require(q.size()==53,"native hidden-front duplicate removed, remaining53faces");EnumFacing front=state.func_177229_b(BlockCoupler.FACING);List<double[]>fronts=new ArrayList<>();int axis=front.func_176740_k()==EnumFacing.Axis.X?0:front.func_176740_k()==EnumFacing.Axis.Y?1:2;boolean top=slab&&state.func_177229_b(BlockCouplerSlab.HALF)==BlockSlab.EnumBlockHalf.TOP;for(BakedQuad quad:q){require(quad.func_187508_a()!= mc.func_147117_R().func_174944_f(),"native face sprite resolves");double[] b=bounds(quad);if(slab)require(b[1]>= (top?.5:0)-1e-6&&b[4]<= (top?1:.5)+1e-6,"actual emitted slab stays in selected half");if(quad.func_178210_d()==front)fronts.add(b);}
        // Only front quads with equal minimum on the facing axis are compared; their overlap on
        // the other two axes must be under 1e-7, so two north quads spanning Y 0 to 0.5 and 0.4 to
        // 1 over full width (overlap 0.1) fail.
        for(int i=0;i<fronts.size();i++)for(int j=0;j<i;j++){double[] a=fronts.get(i),b=fronts.get(j);double area=1;if(Math.abs(a[axis]-b[axis])>1e-6)continue;for(int k=0;k<3;k++)if(k!=axis)area*=Math.max(0,Math.min(a[k+3],b[k+3])-Math.max(a[k],b[k]));require(area<1e-7,"no coincident overlapping front-facing quads/Z fighting");}}

    /**
     * The clear colour in `clear` is 32/255, 48/255, 64/255, i.e. 0x203040, so this counts pixels
     * the drawing changed in the top-left 128x128 area.
     */
    private static int visible(BufferedImage image){int n=0;for(int y=0;y<128;y++)for(int x=0;x<128;x++)if((image.getRGB(x,y)&0xFFFFFF)!=0x203040)n++;return n;}
    /**
     * The -1..1 orthographic view, 30 and 225 degree rotations and the -0.5 shift centre the unit
     * block on the origin. The whole list is drawn with the first quad's vertex format, so an
     * empty list throws, and pixels are read before `finish` rebinds the main framebuffer.
     */
    private static BufferedImage render(Minecraft mc,List<BakedQuad> quads){Framebuffer fbo=new Framebuffer(128,128,true);projection(-1,1,-1,1);try(TurntableRenderState saved=new TurntableRenderState()){clear(fbo);GlStateManager.func_179114_b(30f,1,0,0);GlStateManager.func_179114_b(225f,0,1,0);GlStateManager.func_179137_b(-.5,-.5,-.5);mc.func_110434_K().func_110577_a(TextureMap.field_110575_b);BufferBuilder builder=Tessellator.func_178181_a().func_178180_c();builder.func_178969_c(0,0,0);builder.func_181668_a(GL11.GL_QUADS,quads.get(0).getFormat());for(BakedQuad q:quads)builder.func_178981_a(q.func_178209_a());Tessellator.func_178181_a().func_78381_a();GL11.glFinish();return ScreenShotHelper.func_186719_a(128,128,fbo);}finally{finish(mc,fbo);}}
    /**
     * First projects every icon vertex through the GUI transform and requires it within 0.42 of
     * centre after adding the transform's translation. Then it renders at (8,8) in a 32-unit view
     * stretched to 128 pixels, scaling by 4, so a 16-unit icon spans pixels 32 to 96; every
     * non-background pixel must lie in 35..92 and more than 100 must be visible. The renderer
     * field it zeroes is restored in the finally block.
     */
    private static void inventory(Minecraft mc,File output,ItemStack stack,String name)throws Exception{IBakedModel model=mc.func_175599_af().func_184393_a(stack,mc.field_71441_e,mc.field_71439_g);ItemTransformVec3f gui=model.func_177552_f().field_178354_e;for(EnumFacing side:SIDES)for(BakedQuad q:model.func_188616_a(null,side,0L)){int[]d=q.func_178209_a();for(int v=0;v<4;v++){int i=v*d.length/4;Vec3d p=ControlItemPadding.project(new Vec3d(Float.intBitsToFloat(d[i]),Float.intBitsToFloat(d[i+1]),Float.intBitsToFloat(d[i+2])),gui);require(Math.abs(p.field_72450_a+gui.field_178365_c.x)<.42&&Math.abs(p.field_72448_b+gui.field_178365_c.y)<.42,"native rotated icon geometry padding "+name);}}Framebuffer fbo=new Framebuffer(128,128,true);projection(0,32,32,0);float old=mc.func_175599_af().field_77023_b;try(TurntableRenderState saved=new TurntableRenderState()){clear(fbo);GlStateManager.func_179091_B();RenderHelper.func_74520_c();mc.func_175599_af().field_77023_b=0;mc.func_175599_af().func_180450_b(stack,8,8);GL11.glFinish();BufferedImage shot=ScreenShotHelper.func_186719_a(128,128,fbo);int visible=0;for(int y=0;y<128;y++)for(int x=0;x<128;x++)if((shot.getRGB(x,y)&0xFFFFFF)!=0x203040){visible++;require(x>=35&&x<=92&&y>=35&&y<=92,"actual item icon padding "+name);}require(visible>100,"actual item visible "+name);ImageIO.write(shot,"png",new File(output,"shot_vehicle_coupler_inventory_"+name+".png"));}finally{mc.func_175599_af().field_77023_b=old;finish(mc,fbo);}}
    /**
     * Private `inverted` and `articulation` are read by reflection after clicks at offsets
     * (16,110) and (16,134): right button must set each flag, left button must clear it. The
     * dialog must fit both 320x240 and 460x340, its pixel at (3,3) must be 0x304858, and the
     * player's open container is restored afterwards.
     */
    private static void dialog(Minecraft mc,File output)throws Exception{Field invertedField=GuiCoupler.class.getDeclaredField("inverted");Field articulatedField=GuiCoupler.class.getDeclaredField("articulation");invertedField.setAccessible(true);articulatedField.setAccessible(true);Container previous=mc.field_71439_g.field_71070_bA;try{for(int[]size:new int[][]{{320,240},{460,340}}){TileCoupler tile=new TileCoupler();GuiCoupler gui=new GuiCoupler(new ContainerCoupler(tile));gui.field_147002_h.field_75152_c=-92;gui.func_146280_a(mc,size[0],size[1]);require(gui.getGuiLeft()>=0&&gui.getGuiTop()>=0&&gui.getGuiLeft()+gui.getXSize()<=size[0]&&gui.getGuiTop()+gui.getYSize()<=size[1],"common dialog fits viewport");gui.func_73864_a(gui.getGuiLeft()+16,gui.getGuiTop()+110,1);require((Boolean)invertedField.get(gui),"right click previous coupling mode");gui.func_73864_a(gui.getGuiLeft()+16,gui.getGuiTop()+110,0);require(!(Boolean)invertedField.get(gui),"left click next coupling mode");gui.func_73864_a(gui.getGuiLeft()+16,gui.getGuiTop()+134,1);require((Boolean)articulatedField.get(gui),"right click articulation option");gui.func_73864_a(gui.getGuiLeft()+16,gui.getGuiTop()+134,0);require(!(Boolean)articulatedField.get(gui),"left click articulation option");Framebuffer fbo=new Framebuffer(size[0],size[1],true);projection(0,size[0],size[1],0);try(TurntableRenderState saved=new TurntableRenderState()){clear(fbo);gui.func_73863_a(-1,-1,0);GL11.glFinish();BufferedImage shot=ScreenShotHelper.func_186719_a(size[0],size[1],fbo);int header=shot.getRGB(gui.getGuiLeft()+3,gui.getGuiTop()+3)&0xFFFFFF;require(header==0x304858,"common dark dialog header unaffected by item lighting");ImageIO.write(shot,"png",new File(output,"shot_vehicle_coupler_dialog_"+size[0]+".png"));}finally{finish(mc,fbo);}}}finally{mc.field_71439_g.field_71070_bA=previous;Keyboard.enableRepeatEvents(false);}}

    /**
     * Pushes both matrix stacks, leaving the second mode selected; `finish` pops them in reverse
     * order, so each call must be paired with one `finish`.
     */
    private static void projection(double left,double right,double bottom,double top){GlStateManager.func_179128_n(5889);GlStateManager.func_179094_E();GlStateManager.func_179096_D();GlStateManager.func_179130_a(left,right,bottom,top,-1000,1000);GlStateManager.func_179128_n(5888);GlStateManager.func_179094_E();}
    /**
     * Binds the test framebuffer, clears it to the colour `visible` treats as background, and sets
     * a fixed GL state so every capture starts the same.
     */
    private static void clear(Framebuffer fbo){fbo.func_147610_a(true);GlStateManager.func_179096_D();GlStateManager.func_179132_a(true);GlStateManager.func_179082_a(0.1254902F,0.1882353F,0.2509804F,1);GlStateManager.func_179086_m(GL11.GL_COLOR_BUFFER_BIT|GL11.GL_DEPTH_BUFFER_BIT);GlStateManager.func_179126_j();GlStateManager.func_179098_w();GlStateManager.func_179140_f();GlStateManager.func_179129_p();GlStateManager.func_179084_k();GlStateManager.func_179141_d();GlStateManager.func_179092_a(516,.1f);GlStateManager.func_179131_c(1,1,1,1);Minecraft.func_71410_x().field_71460_t.func_175072_h();}
    /**
     * Pops what `projection` pushed, then hands rendering back to the game's main framebuffer.
     */
    private static void finish(Minecraft mc,Framebuffer fbo){GlStateManager.func_179121_F();GlStateManager.func_179128_n(5889);GlStateManager.func_179121_F();GlStateManager.func_179128_n(5888);fbo.func_147608_a();mc.func_147110_a().func_147610_a(true);}

    private CouplerClientChecks() {}
}
