/*
 * Builds two fixed quad lists for an item view of the diagonal screen. Each list holds the housing
 * faces and a background quad just off the screen surface. The controls list also gets flat colour
 * panels laid out in 128-pixel screen space. Quad stores each vertex as x,y,z,u,v and reports
 * which of six axis directions its normal points along.
 */
package com.evmevel.render;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class ScreenDiagonalItemMesh {
    public static final class Quad{
        public final String texture;private final double[] values;
        /**
         * Copies exactly four vertices of five values each; a shorter row throws.
         */
        private Quad(String texture,double[][] source){this.texture=texture;values=new double[20];for(int i=0;i<4;i++)System.arraycopy(source[i],0,values,i*5,5);}
        public double value(int vertex,int index){return values[vertex*5+index];}
        /**
         * The normal is the cross product of the first two edges. The method returns the index of
         * its largest signed component in the order -Y,+Y,-Z,+Z,-X,+X. best starts at the smallest
         * positive float, so a zero normal returns 2.
         */
        public int face(){double ux=value(1,0)-value(0,0),uy=value(1,1)-value(0,1),uz=value(1,2)-value(0,2),vx=value(2,0)-value(0,0),vy=value(2,1)-value(0,1),vz=value(2,2)-value(0,2);float x=(float)(uy*vz-uz*vy),y=(float)(uz*vx-ux*vz),z=(float)(ux*vy-uy*vx),best=Float.MIN_VALUE;int face=2;float[] values=new float[]{-y,y,-z,z,-x,x};for(int i=0;i<6;i++)if(values[i]>best){best=values[i];face=i;}return face;}}
    private static final List<Quad> SCREEN=build(false),CONTROLS=build(true);
    public static List<Quad> quads(boolean controls){return controls?CONTROLS:SCREEN;}
    /**
     * (4-i)&3 maps 0,1,2,3 to 0,3,2,1, which reverses the winding while keeping the first corner.
     */
    private static List<Quad> build(boolean artwork){List<Quad> result=new ArrayList<>();for(ScreenHousingMesh.Face face:ScreenHousingMesh.diagonal(false).quads){double[][] source=new double[4][];for(int i=0;i<4;i++){ScreenHousingMesh.Vertex v=face.vertices[(4-i)&3];source[i]=new double[]{v.x,v.y,v.z,v.u,v.v};}result.add(new Quad("evmevel:blocks/programmable_glass/door_side",source));}
    ScreenSurface.Quad diagonal=ScreenSurface.quad(ScreenSurface.Kind.DIAGONAL,false);
    ScreenSurface.Vertex[] diagonalV=new ScreenSurface.Vertex[]{diagonal.topLeft,diagonal.topRight,diagonal.bottomRight,diagonal.bottomLeft};
    double[][] background=new double[4][5];
    // Shifted 0.01 up in y and back in z. u is 16 on the left corners and 0 on the right; v is 0
    // on top.
    for(int i=0;i<4;i++){ScreenSurface.Vertex v=diagonalV[i];background[i]=new double[]{v.x,v.y+0.01,v.z-0.01,i==0||i==3?16:0,i<2?0:16};}
    result.add(new Quad(artwork?"minecraft:blocks/concrete_black":"evmevel:blocks/unified/screen_bridge_bare_engineering_static",background));
    // Adds a header bar, then three rows at y 24, 36 and 48. Each row holds a bar that is 10
    // pixels shorter than the row above and a 22 by 10 box; only the first box is lime.
    if(artwork){result.add(panel(diagonal,3,3,125,20,0.03,"concrete_cyan"));for(int i=0;i<3;i++){int y=24+i*12;result.add(panel(diagonal,8,y+3,70-i*10,y+7,0.04,"concrete_light_blue"));result.add(panel(diagonal,98,y,120,y+10,0.04,i==0?"concrete_lime":"concrete_cyan"));}}return Collections.unmodifiableList(result);}
    // Maps a rectangle in 128x128 screen pixels onto the diagonal surface, lifted along its normal.
    private static Quad panel(ScreenSurface.Quad diagonal,int left,int top,int right,int bottom,double offset,String texture){double[][] source=new double[4][5];int[] leftColumn={right,left,left,right},leftRow={top,top,bottom,bottom};for(int i=0;i<4;i++)source[i]=new double[]{diagonal.topRight.x+(diagonal.topLeft.x-diagonal.topRight.x)*leftColumn[i]/128.0,diagonal.topRight.y+(diagonal.bottomRight.y-diagonal.topRight.y)*leftRow[i]/128.0+diagonal.ny*offset,diagonal.topRight.z+(diagonal.bottomRight.z-diagonal.topRight.z)*leftRow[i]/128.0+diagonal.nz*offset,i==0||i==3?0.0:16.0,i<2?0.0:16.0};return new Quad("minecraft:blocks/"+texture,source);}
    private ScreenDiagonalItemMesh(){}
}
