/*
 * Runs visual checks on the navigation module in two stages. First it builds bay geometry for each
 * facing, visibility and offset combination and checks that every vertex height lies strictly
 * inside the table recess band. Then it renders the module item's icon into offscreen framebuffers
 * at 1x and 4x, checks that the icon is nonempty and padded, and saves each image as a PNG. Any
 * failed condition throws IllegalStateException through need, so the PASS line prints only when
 * every check holds.
 */
package com.evmevel.client;

import com.evmevel.items.ModItems;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.ByteBuffer;

import javax.imageio.ImageIO;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.BufferBuilder;
import net.minecraft.client.renderer.GlStateManager;
import net.minecraft.client.renderer.RenderHelper;
import net.minecraft.client.renderer.vertex.DefaultVertexFormats;
import net.minecraft.client.shader.Framebuffer;
import net.minecraft.item.ItemStack;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.ScreenShotHelper;

import org.lwjgl.opengl.GL11;

final class NavigationModuleVisualChecks {
    private static void need(boolean value,String why){if(!value)throw new IllegalStateException("Navigation module visual: "+why);}
    static void run(Minecraft mc,File out)throws Exception{for(EnumFacing face:EnumFacing.field_176754_o)for(boolean visible:new boolean[]{false,true})for(double offset:new double[]{0,0.5}){
        // Each combination gets its own 16384-byte buffer drawn at the origin with light 15728880.
        // After func_178977_d the vertex count must be positive. Each vertex's y, read at i times
        // the format's byte stride plus 4, must lie strictly between 0.0625 and 0.421875, so a
        // vertex exactly on either bound fails.
        BufferBuilder b=new BufferBuilder(16384);b.func_181668_a(7,DefaultVertexFormats.field_176600_a);ModuleRackModel.emitNavigationBay(b,face,0,0,0,visible,offset,15728880);b.func_178977_d();
        // the y coordinate is the second float of each vertex
        need(b.func_178989_h()>0,"real native bay vertices");ByteBuffer bb=b.func_178966_f();for(int i=0;i<b.func_178989_h();i++){int at=i*DefaultVertexFormats.field_176600_a.func_177338_f();float y=bb.getFloat(at+4);need(y>0.0625&&y<0.421875,"all cassette/frame vertices fit both table recesses above foot and below angled top");}}
    // Scales 1 and 4 give 20 by 20 and 80 by 80 framebuffers, which the orthographic projection
    // maps to the same 20 by 20 units, so the pixel thresholds below grow with the scale. Both
    // matrices are pushed here and popped in the finally block in reverse order.
    for(int scale:new int[]{1,4}){Framebuffer fb=new Framebuffer(20*scale,20*scale,true);GlStateManager.func_179128_n(5889);GlStateManager.func_179094_E();GlStateManager.func_179096_D();GlStateManager.func_179130_a(0,20,20,0,-1000,1000);GlStateManager.func_179128_n(5888);GlStateManager.func_179094_E();
        // The clear color times 255 gives 13, 17 and 24, which is the 0x0d1118 that the pixel scan
        // treats as background.
        try(TurntableRenderState ignored=new TurntableRenderState()){fb.func_147610_a(true);GlStateManager.func_179096_D();GlStateManager.func_179082_a(0.050980393F,0.06666667F,0.09411765F,1.0F);GlStateManager.func_179132_a(true);GlStateManager.func_179086_m(16640);GlStateManager.func_179126_j();GlStateManager.func_179141_d();RenderHelper.func_74520_c();
        // pixels differing from the clear color belong to the rendered icon
        mc.func_175599_af().func_180450_b(new ItemStack(ModItems.NAVIGATION_DATA_MODULE),2,2);GL11.glFinish();BufferedImage img=ScreenShotHelper.func_186719_a(20*scale,20*scale,fb);int minX=20*scale,minY=minX,maxX=-1,maxY=-1,count=0;for(int y=0;y<20*scale;y++)for(int x=0;x<20*scale;x++)if((img.getRGB(x,y)&0xffffff)!=0x0d1118){count++;minX=Math.min(minX,x);minY=Math.min(minY,y);maxX=Math.max(maxX,x);maxY=Math.max(maxY,y);}
        // At 1x the icon needs more than 16 changed pixels and a bounding box within rows and
        // columns 3 to 16. At 4x it needs more than 256 pixels and a box within 12 to 67.
        need(count>16*scale*scale,"nonempty inventory module");need(minX>=3*scale&&minY>=3*scale&&maxX<17*scale&&maxY<17*scale,"inventory icon padding "+minX+","+minY+".."+maxX+","+maxY);
        // The PNG is written only after both checks pass. The finally block restores both matrix
        // stacks, deletes the offscreen framebuffer and rebinds the main one, even when a check
        // throws.
        ImageIO.write(img,"png",new File(out,"navigation-module-icon-"+scale+"x.png"));}finally{GlStateManager.func_179121_F();GlStateManager.func_179128_n(5889);GlStateManager.func_179121_F();GlStateManager.func_179128_n(5888);fb.func_147608_a();mc.func_147110_a().func_147610_a(true);}}
    // This line is reached only after every geometry case and both scales have passed without need
    // throwing.
    System.out.println("[evmevel] navigation-module-visual PASS actual inventory icon padding 1x/4x single-bay frame/cassette four facings seated/extracted both table clearances");}
    private NavigationModuleVisualChecks(){}
}
