/*
 * Produces vertices for a panel with an eight-point hole through it. build either fills the hole
 * opening at mid-depth (front) or emits the surrounding solid as front and back strips plus a wall
 * along each hole edge. pane lays a stretched or tiled texture across the hole. HOLE points and
 * strip breakpoints are fractions of the bounds b, whose indices 0..2 hold the minimum corner and
 * 3..5 the maximum.
 */
package com.evmevel.render;

import com.evmevel.segmented.SegmentedPanelMesh;

import java.util.ArrayList;
import java.util.List;

public final class ReactorArtworkMesh {
    private ReactorArtworkMesh(){}
    /**
     * Hole outline as x,y fractions of the bounds, listed in order around the edge. The band
     * breakpoints in build and the offsets in pane repeat its extreme values, so moving a point
     * means updating them as well.
     */
    private static final double[][] HOLE={{0.3203125,0.62109375},{0.6796875,0.62109375},{0.7265625,0.6484375},{0.7265625,0.75390625},{0.6796875,0.78125},{0.3203125,0.78125},{0.2734375,0.75390625},{0.2734375,0.6484375}};
    /**
     * w and h are the hole's bounding width and height: 0.7265625-0.2734375 and 0.78125-0.62109375
     * of the bounds. When the pattern fits, u and v are stretched to 0..1. Otherwise they grow
     * with pan and are scaled by aspect, and the polygon is clipped into one piece per whole tile
     * from 0 up to the maximum. Each piece is fanned into quads whose last vertex repeats.
     */
    public static void pane(double[] b,SegmentedPanelMesh.Surface m,int layout,double pan,SegmentedPanelMesh.Sink out){double w=0.453125*(b[3]-b[0]),h=0.16015625*(b[4]-b[1]);boolean black=TextureLayoutMode.fit(layout,w*pan,h*pan,m.aspect);List<double[]> q=new ArrayList<>();double mu=0,mv=0;for(double[] s:HOLE){double x=(s[0]-0.2734375)*(b[3]-b[0]),y=(0.78125-s[1])*(b[4]-b[1]);double u=black?x/w:x*pan/Math.max(1,m.aspect),v=black?y/h:y*pan*Math.min(1,m.aspect);q.add(new double[]{b[0]+s[0]*(b[3]-b[0]),b[1]+s[1]*(b[4]-b[1]),(b[2]+b[5])/2,u,v});mu=Math.max(mu,u);mv=Math.max(mv,v);}for(int uu=0;uu<Math.ceil(mu-1e-8);uu++)for(int vv=0;vv<Math.ceil(mv-1e-8);vv++){List<double[]> s=PanelTextureMapping.clip(PanelTextureMapping.clip(PanelTextureMapping.clip(PanelTextureMapping.clip(q,3,uu,true),3,uu+1,false),4,vv,true),4,vv+1,false);for(int i=1;i+1<s.size();i++)for(double[] p:new double[][]{s.get(0),s.get(i),s.get(i+1),s.get(i+1)})out.vertex(p[0],p[1],p[2],m.lower.u(Math.max(0,Math.min(1,p[3]-uu))*16),m.lower.v(Math.max(0,Math.min(1,p[4]-vv))*16),0,0,1);}}
    /**
     * Back mode cuts the panel into five horizontal bands. Bands 0 and 4 span the full width.
     * Bands 1 to 3 become a left piece and a mirrored right piece whose inner edge follows the
     * hole's slanted or straight sides. Each hole edge then gets a wall from minZ to maxZ, with u
     * running along its length and normal (-dy,dx)/len.
     */
    public static void build(double[] b,boolean front,SegmentedPanelMesh.Texture tex,SegmentedPanelMesh.Texture side,SegmentedPanelMesh.Sink out){if(front){for(int i=1;i+1<HOLE.length;i++)quad(b,new double[][]{HOLE[0],HOLE[i],HOLE[i+1],HOLE[i+1]},(b[2]+b[5])/2,1,tex,out);return;}double[] y={0,0.62109375,0.6484375,0.75390625,0.78125,1.0};for(int i=0;i+1<y.length;i++){double a=y[i],c=y[i+1];if(i==0||i==4)faces(b,new double[][]{{0,a},{1,a},{1,c},{0,c}},tex,out);else{double al=i==1?0.3203125:0.2734375,ar=i==3?0.3203125:0.2734375;faces(b,new double[][]{{0,a},{al,a},{ar,c},{0,c}},tex,out);faces(b,new double[][]{{1-al,a},{1,a},{1,c},{1-ar,c}},tex,out);}}for(int i=0;i<HOLE.length;i++){double[] p=HOLE[i],q=HOLE[(i+1)%HOLE.length];double dx=(q[0]-p[0])*(b[3]-b[0]),dy=(q[1]-p[1])*(b[4]-b[1]),len=Math.hypot(dx,dy);for(int k=0;k<4;k++){double[] s=(k==1||k==2)?q:p;out.vertex(b[0]+s[0]*(b[3]-b[0]),b[1]+s[1]*(b[4]-b[1]),k<2?b[2]:b[5],side.u(k==1||k==2?len*16:0),side.v(k<2?0:16*(b[5]-b[2])),(float)(-dy/len),(float)(dx/len),0);}}}
    private static void faces(double[] b,double[][] s,SegmentedPanelMesh.Texture t,SegmentedPanelMesh.Sink out){quad(b,s,b[2],-1,t,out);quad(b,s,b[5],1,t,out);}
    /**
     * Back faces (n negative) take the corners in reverse so their winding flips. v uses 1-y so
     * the top of the bounds samples v 0.
     */
    private static void quad(double[] b,double[][] s,double z,int n,SegmentedPanelMesh.Texture t,SegmentedPanelMesh.Sink out){for(int i=0;i<4;i++){double[] p=s[n>0?i:3-i];out.vertex(b[0]+p[0]*(b[3]-b[0]),b[1]+p[1]*(b[4]-b[1]),z,t.u(p[0]*16),t.v((1-p[1])*16),0,0,n);}}
}
