/*
 * Samples an item's baked model into textured, tinted triangles and measures them both as stored
 * and under the model's FIXED camera transform. get finds or builds an instance in a static
 * least-recently-used list, and the constructor runs extract and then bounds on the result.
 * Triangle.sample reads a tinted pixel from the first frame of a triangle's sprite. clear empties
 * the cache and resets its memory estimate.
 */
package com.evmevel.client.constructors;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.vecmath.Matrix4f;
import javax.vecmath.Vector4f;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.block.model.IBakedModel;
import net.minecraft.client.renderer.block.model.ItemCameraTransforms;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.renderer.vertex.VertexFormat;
import net.minecraft.client.renderer.vertex.VertexFormatElement;
import net.minecraft.item.ItemStack;
import net.minecraft.util.EnumFacing;
import net.minecraftforge.client.model.pipeline.LightUtil;

import org.apache.commons.lang3.tuple.Pair;

/** Triangles and bounds sampled from an item's baked model. */
final class BuilderItemGeometry {
    /**
     * Starts inverted, so the first added point sets both corners; with no points, valid is false
     * and diagonal returns 1.
     */
    static final class Bounds {
        double minX = Double.POSITIVE_INFINITY, minY = Double.POSITIVE_INFINITY, minZ = Double.POSITIVE_INFINITY;
        double maxX = Double.NEGATIVE_INFINITY, maxY = Double.NEGATIVE_INFINITY, maxZ = Double.NEGATIVE_INFINITY;
        void add(double x, double y, double z) {
            minX=Math.min(minX,x); minY=Math.min(minY,y); minZ=Math.min(minZ,z);
            maxX=Math.max(maxX,x); maxY=Math.max(maxY,y); maxZ=Math.max(maxZ,z);
        }
        boolean valid() { return Double.isFinite(minX) && maxX >= minX; }
        double center(int axis) { return axis==0?(minX+maxX)/2:axis==1?(minY+maxY)/2:(minZ+maxZ)/2; }
        double diagonal() { return valid()?Math.sqrt((maxX-minX)*(maxX-minX)+(maxY-minY)*(maxY-minY)+(maxZ-minZ)*(maxZ-minZ)):1; }
    }
    static final class Triangle {
        final double[] p,uv; final TextureAtlasSprite sprite; final int tint,surface;
        Triangle(double[] p,double[] uv,TextureAtlasSprite sprite,int tint,int surface){this.p=p;this.uv=uv;this.sprite=sprite;this.tint=tint;this.surface=surface;}
        int sample(double u,double v){
            if(sprite.func_110970_k()==0)return 0; int[][]levels=sprite.func_147965_a(0); if(levels==null||levels.length==0||levels[0]==null)return 0;
            // Rescales u linearly between two sprite values onto the pixel width and clamps it to
            // a real column: with bounds 0.25 and 0.5 on a 16-pixel sprite, u=0.3 maps to 3.2, so
            // column 3. The row is found the same way from v.
            int x=Math.max(0,Math.min(sprite.func_94211_a()-1,(int)((u-sprite.func_94209_e())/(sprite.func_94212_f()-sprite.func_94209_e())*sprite.func_94211_a())));
            int y=Math.max(0,Math.min(sprite.func_94216_b()-1,(int)((v-sprite.func_94206_g())/(sprite.func_94210_h()-sprite.func_94206_g())*sprite.func_94216_b())));
            int c=levels[0][y*sprite.func_94211_a()+x];
            // Keeps the pixel's alpha and scales each colour channel by the tint channel over 255,
            // so red 200 under tint red 128 gives 200*128/255=100.
            return (c&0xFF000000)|((c>>16&255)*(tint>>16&255)/255<<16)|((c>>8&255)*(tint>>8&255)/255<<8)|(c&255)*(tint&255)/255;
        }
    }
    final ItemStack stack; final List<Triangle> triangles; final Bounds raw,fixed; final double fixedScale;
    private BuilderItemGeometry(ItemStack stack){
        this.stack=stack.func_77946_l(); Minecraft mc=Minecraft.func_71410_x(); IBakedModel model=mc.func_175599_af().func_184393_a(stack,null,null);
        triangles=extract(model,stack); raw=bounds(triangles,null,false);
        Pair<? extends IBakedModel,Matrix4f> fixedPose=model.handlePerspective(ItemCameraTransforms.TransformType.FIXED);
        // A FIXED pose that swaps in another model has that model's quads extracted; otherwise the
        // triangles already sampled are reused.
        fixed=bounds(fixedPose.getLeft()==model?triangles:extract((IBakedModel)fixedPose.getLeft(),stack),fixedPose.getRight(),true);
        // Takes the smallest length among the first three matrix columns, so a transform scaling x
        // by 0.5 and y and z by 0.625 gives 0.5; with no matrix the scale is 1.
        Matrix4f m=fixedPose.getRight(); fixedScale=m==null?1:Math.min(Math.sqrt(m.m00*m.m00+m.m10*m.m10+m.m20*m.m20),Math.min(Math.sqrt(m.m01*m.m01+m.m11*m.m11+m.m21*m.m21),Math.sqrt(m.m02*m.m02+m.m12*m.m12+m.m22*m.m22)));
    }
    // Least recently used cache of sampled geometry, bounded by entry count and
    // by an estimate of the retained memory.
    private static final java.util.LinkedList<BuilderItemGeometry> CACHE=new java.util.LinkedList<>();
    private static long retained;
    /**
     * A full 2048-triangle entry counts 524,416 bytes, so seven such entries fit under 4 MiB and
     * an eighth forces eviction.
     */
    private long bytes(){return 128L+triangles.size()*256L;}
    static BuilderItemGeometry get(ItemStack stack){
        // A hit needs both stack comparisons to match and moves the entry to the head, so the tail
        // stays the least recently used.
        for(java.util.Iterator<BuilderItemGeometry>it=CACHE.iterator();it.hasNext();){BuilderItemGeometry v=it.next();if(ItemStack.func_179545_c(v.stack,stack)&&ItemStack.func_77970_a(v.stack,stack)){it.remove();CACHE.addFirst(v);return v;}}
        BuilderItemGeometry v=new BuilderItemGeometry(stack);CACHE.addFirst(v);retained+=v.bytes();
        // At most 32 entries and about 4 MiB of estimated data, but the newest
        // entry is always kept.
        while(CACHE.size()>1&&(CACHE.size()>32||retained>4L*1024*1024))retained-=CACHE.removeLast().bytes();
        return v;
    }
    static void clear(){CACHE.clear();retained=0;}
    /**
     * When centered, each coordinate is first shifted by -0.5, then the point (w=1) goes through
     * transform if there is one; an empty list leaves the box invalid.
     */
    private static Bounds bounds(List<Triangle>tris,Matrix4f transform,boolean centered){Bounds b=new Bounds();for(Triangle tri:tris)for(int i=0;i<3;i++){Vector4f p=new Vector4f((float)tri.p[i*3]-(centered?.5f:0),(float)tri.p[i*3+1]-(centered?.5f:0),(float)tri.p[i*3+2]-(centered?.5f:0),1);if(transform!=null)transform.transform(p);b.add(p.x,p.y,p.z);}return b;}
    /**
     * Reads the unculled quads first, then those of each of the six sides, and stops at 2048
     * triangles; quads whose format lacks a position or a first UV element are skipped. Tinted
     * quads take their colour from the item colour handler, where a negative value means white,
     * and only the first vertex's colour scales it.
     */
    private static List<Triangle> extract(IBakedModel model,ItemStack stack){List<Triangle>out=new ArrayList<>();for(int side=-1;side<6;side++)for(BakedQuad q:model.func_188616_a(null,side<0?null:EnumFacing.field_82609_l[side],0L)){if(out.size()>=2048)return Collections.unmodifiableList(out);VertexFormat f=q.getFormat();int pos=-1,uv=-1,color=-1;for(int i=0;i<f.func_177345_h();i++){VertexFormatElement e=f.func_177348_c(i);if(e.func_177375_c()==VertexFormatElement.EnumUsage.POSITION)pos=i;if(e.func_177375_c()==VertexFormatElement.EnumUsage.UV&&e.func_177369_e()==0)uv=i;if(e.func_177375_c()==VertexFormatElement.EnumUsage.COLOR)color=i;}if(pos<0||uv<0)continue;double[]p=new double[12],t=new double[8];float[]tmp=new float[4];int tint=q.func_178212_b()?Minecraft.func_71410_x().getItemColors().func_186728_a(stack,q.func_178211_c()):0xFFFFFF;if(tint<0)tint=0xFFFFFF;if(color>=0){LightUtil.unpack(q.func_178209_a(),tmp,f,0,color);tint=((int)(((tint>>16)&255)*tmp[0]))<<16|((int)(((tint>>8)&255)*tmp[1]))<<8|(int)((tint&255)*tmp[2]);}for(int i=0;i<4;i++){LightUtil.unpack(q.func_178209_a(),tmp,f,i,pos);for(int c=0;c<3;c++)p[i*3+c]=tmp[c];LightUtil.unpack(q.func_178209_a(),tmp,f,i,uv);t[i*2]=tmp[0];t[i*2+1]=tmp[1];}
                // Splits the quad along its 0-2 diagonal; both halves share the sprite, the tint
                // and a surface number equal to the count of quads kept before this one.
                int surface=out.size()/2;for(int[]idx:new int[][]{{0,1,2},{0,2,3}}){double[]tp=new double[9],tt=new double[6];for(int i=0;i<3;i++){System.arraycopy(p,idx[i]*3,tp,i*3,3);System.arraycopy(t,idx[i]*2,tt,i*2,2);}out.add(new Triangle(tp,tt,q.func_187508_a(),tint,surface));}}return Collections.unmodifiableList(out);}
}
