/*
 * Places reader visuals on any of six block faces through a per-face Basis that turns face-local
 * u, v and depth d into block coordinates. The quads go to a Sink: a textured logo, an error cross
 * and two status bars. All 24 bases are built once in the static block and shared. insertionOffset
 * gives an eased depth from an age.
 */
package com.evmevel.render;

public final class ReaderVisualMesh {
    public interface Sink{void vertex(double x,double y,double z,float u,float v,int rgb);}
    public static final class Basis {
        public final double ox,oy,oz,ux,uy,uz,vx,vy,vz,nx,ny,nz;
        /**
         * The normal follows face order 0 -Y, 1 +Y, 2 -Z, 3 +Z, 4 -X, 5 +X. The origin is 0.5 on
         * the two in-plane axes and sits on the far side along the normal, so for face 5 x equals
         * d.
         */
        private Basis(int f,int rot){
            nx=f==4?-1:f==5?1:0; ny=f==0?-1:f==1?1:0; nz=f==2?-1:f==3?1:0;
            ox=0.5-nx*0.5; oy=0.5-ny*0.5; oz=0.5-nz*0.5;
            double ax=f==4||f==5?0:f==3?-1:1,ay=0,az=f==5?1:f==4?-1:0,bx=0,by=ny==0?1:0,bz=f==1?1:f==0?-1:0;
            // Only top and bottom faces turn with the rotation.
            if(ny!=0)for(int i=0;i<(rot&3);i++){double x=ax,y=ay,z=az;ax=bx;ay=by;az=bz;bx=-x;by=-y;bz=-z;}
            // Converts any -0.0 produced by the negation into 0.0.
            ux=ax==0?0:ax;uy=ay==0?0:ay;uz=az==0?0:az;vx=bx==0?0:bx;vy=by==0?0:by;vz=bz==0?0:bz;
        }
        public double x(double u,double v,double d){return ox+ux*u+vx*v+nx*d;}
        public double y(double u,double v,double d){return oy+uy*u+vy*v+ny*d;}
        public double z(double u,double v,double d){return oz+uz*u+vz*v+nz*d;}
        private void vertex(Sink s,double u,double v,double d,float tu,float tv,int color){s.vertex(x(u,v,d),y(u,v,d),z(u,v,d),tu,tv,color);}
    }
    private static final Basis[][] BASES=new Basis[6][4];
    static{for(int f=0;f<6;f++)for(int r=0;r<4;r++)BASES[f][r]=new Basis(f,r);}
    private ReaderVisualMesh(){}
    /**
     * r is masked with 3, so 5 selects rotation 1 and -1 selects rotation 3.
     */
    public static Basis basis(int f,int r){if(f<0||f>5)throw new IllegalArgumentException("Reader face");return BASES[f][r&3];}
    /**
     * p rises over ages 0..8, then holds at 1; when returning it falls over ages 12..20.
     * Smoothstep eases p. For example, age 4 gives p 0.5 and offset 0.3, and age 0 gives 0.6.
     */
    public static double insertionOffset(double age,boolean returning){double p=age<8?age/8:returning&&age>12?(20-age)/8:1;p=p*p*(3-2*p);return 0.6*(1-p);}
    /**
     * A square of half-size 0.1375 with u mirrored across it.
     */
    public static void logo(Basis b,float u0,float u1,float v0,float v1,Sink s){double r=0.1375;b.vertex(s,-r,-r,0.025,u1,v1,0xFFFFFF);b.vertex(s,r,-r,0.025,u0,v1,0xFFFFFF);b.vertex(s,r,r,0.025,u0,v0,0xFFFFFF);b.vertex(s,-r,r,0.025,u1,v0,0xFFFFFF);}
    private static void panel(Basis b,Sink s,double u0,double u1,double v0,double v1,double d,int c){b.vertex(s,u0,v0,d,0,0,c);b.vertex(s,u1,v0,d,0,0,c);b.vertex(s,u1,v1,d,0,0,c);b.vertex(s,u0,v1,d,0,0,c);}
    /**
     * r is 3/16 when nic is set and 4.4/16 otherwise. The error mark is nine 0.7/16 squares along
     * both diagonals, with the centre square drawn once. Two bars sit just inside -r at depth
     * 0.098.
     */
    public static void overlays(Basis b,boolean nic,boolean error,boolean valid,Sink s){double r=(nic?3:4.4)/16;if(error)for(int i=-2;i<=2;i++){panel(b,s,(i-0.35)/16,(i+0.35)/16,(i-0.35)/16,(i+0.35)/16,0.026,0xFFB340);if(i!=0)panel(b,s,(i-0.35)/16,(i+0.35)/16,(-i-0.35)/16,(-i+0.35)/16,0.026,0xFFB340);}panel(b,s,0.05625,0.13125,-r+0.01375,-r+0.029375,0.098,valid?0x5CFFFF:0x1C6876);panel(b,s,-0.13125,-0.05625,-r+0.01375,-r+0.029375,0.098,0xC68A37);}
}
