/*
 * Builds the textured vertices of one ramp face. emit checks the face index and aspect, then maps
 * each vertex through u and v and either streams it to the Sink or buffers it so repeats can cut
 * every quad into one piece per tile. The x and y helpers pick the box axes for a face, and u and
 * v share them with fits. Below layout 1 raw panned coordinates are used; at layout 2 a face that
 * fits is stretched to 0..1; every other case is tiled.
 */
package com.evmevel.render;

import com.evmevel.ramp.RampGeometry;

import java.util.ArrayList;
import java.util.List;

public final class RampFaceTexture {
    public interface Sink{void vertex(double x,double y,double z,double u,double v);}
    /**
     * Indexed by the face number f, so f 0..5 picks the matching CuboidMesh face constant.
     */
    private static final CuboidMesh.Face[] FACES=CuboidMesh.Face.values();
    private RampFaceTexture(){}
    /**
     * Faces 4 and 5 read u from the Z extent; every other face reads it from X.
     */
    private static boolean x(int f){return f==4||f==5;}
    /**
     * Faces 0 and 1 read v from the Z extent; every other face uses the vertical extent.
     */
    private static boolean y(int f){return f==0||f==1;}
    private static boolean fits(RampGeometry.Box b,int f,double a){return TextureLayoutMode.fit(2,x(f)?b.maxZ-b.minZ:b.maxX-b.minX,y(f)?b.maxZ-b.minZ:b.maxY-b.minY,a);}
    /**
     * At layout 2, when the face fits, the box span is stretched to 0..1 and pan is ignored. For
     * example, minX 2, maxX 4 and base 3 give 0.5. The 1e-12 floor stops a flat box from dividing
     * by zero.
     */
    public static double u(double base,double pan,RampGeometry.Box b,int f,double a,int layout){if(layout<1)return base+pan;if(layout==2&&fits(b,f,a)){double lo=x(f)?b.minZ:b.minX,hi=x(f)?b.maxZ:b.maxX;return(base-lo)/Math.max(1e-12,hi-lo);}return TextureLayoutMode.tileU(base+pan,a);}
    /**
     * The vertical span is taken from the smaller and larger of by and ty, so a ramp sloping
     * either way still gets lo below hi.
     */
    public static double v(double base,double pan,RampGeometry.Box b,int f,double a,int layout,double by,double ty){if(layout<1)return base+pan;if(layout==2&&fits(b,f,a)){double lo=y(f)?b.minZ:Math.min(by,ty),hi=y(f)?b.maxZ:Math.max(by,ty);return(base-lo)/Math.max(1e-12,hi-lo);}return TextureLayoutMode.tileV(base+pan,a);}
    // Cuts each quad into one piece per texture tile so every piece maps into 0..1.
    public static List<double[]> repeats(List<double[]> in,int layout){if(layout<1)return in;List<double[]> out=new ArrayList<>();for(int o=0;o<in.size();o+=4){List<double[]> q=new ArrayList<>(in.subList(o,o+4));double min=Double.POSITIVE_INFINITY,minv=min,max=Double.NEGATIVE_INFINITY,maxv=max;for(double[] s:q){min=Math.min(min,s[3]);max=Math.max(max,s[3]);minv=Math.min(minv,s[4]);maxv=Math.max(maxv,s[4]);}for(int uu=(int)Math.floor(min);uu<=Math.max((int)Math.floor(min),(int)Math.ceil(max-1e-8)-1);uu++)for(int vv=(int)Math.floor(minv);vv<=Math.max((int)Math.floor(minv),(int)Math.ceil(maxv-1e-8)-1);vv++){List<double[]> r=PanelTextureMapping.clip(PanelTextureMapping.clip(PanelTextureMapping.clip(PanelTextureMapping.clip(q,3,uu,true),3,uu+1,false),4,vv,true),4,vv+1,false);for(int i=1;i+1<r.size();i++)for(double[] s:new double[][]{r.get(0),r.get(i),r.get(i+1),r.get(i+1)}){double[] c=s.clone();c[3]=Math.max(0,Math.min(1,s[3]-uu));c[4]=Math.max(0,Math.min(1,s[4]-vv));out.add(c);}}}return out;}
    /**
     * Throws for f outside 0..5 or for an aspect that is not finite and positive. A face is
     * streamed directly only when layout is below 1 and the panned range lies inside 0..1, with
     * 1e-8 slack. Any other face is buffered and retiled, with layout raised to at least 1 so
     * repeats does not hand the quad back uncut. For example, layout 0 with u spanning 0.5..1.5 is
     * split at 1.
     */
    public static void emit(RampGeometry.Box b,int f,double a,double by,double ty,double pu,double pv,int layout,Sink sink){if(f<0||f>5||!Double.isFinite(a)||a<=0)throw new IllegalArgumentException("Ramp face texture");double lu=(x(f)?b.minZ:b.minX)+pu,hu=(x(f)?b.maxZ:b.maxX)+pu,lvp=(y(f)?b.minZ:Math.min(by,ty))+pv,hvp=(y(f)?b.maxZ:Math.max(by,ty))+pv;boolean inside=layout<1&&lu>=-1e-8&&hu<=1.00000001&&lvp>=-1e-8&&hvp<=1.00000001;if(inside)CuboidMesh.emitFace(b,FACES[f],by,ty,(x1,y1,z1,u1,v1)->sink.vertex(x1,y1,z1,u(u1,pu,b,f,a,layout),v(v1,pv,b,f,a,layout,by,ty)));else{List<double[]> q=new ArrayList<>();CuboidMesh.emitFace(b,FACES[f],by,ty,(x1,y1,z1,u1,v1)->q.add(new double[]{x1,y1,z1,u(u1,pu,b,f,a,layout),v(v1,pv,b,f,a,layout,by,ty)}));for(double[] s:repeats(q,Math.max(1,layout)))sink.vertex(s[0],s[1],s[2],s[3],s[4]);} }
}
