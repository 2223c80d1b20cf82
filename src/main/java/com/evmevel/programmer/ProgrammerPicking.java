/*
 * Parses OBJ-style vertex, group and face lines from two streams into one fan-triangulated mesh,
 * then intersects a world-space segment with it for picking. Each triangle caches its first
 * vertex, two edge vectors, their cross product and a slot number taken from its group name. The
 * first face in a slot-3 group is also kept as the screen outline. Mesh.trace moves the segment
 * into the model frame with a per-facing affine built once at class load. It tests every triangle
 * and returns the nearest hit inside the requested block cell, with a side index and slot.
 */
package com.evmevel.programmer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/** Selection geometry read from OBJ-style model parts, used for hit picking. */
public final class ProgrammerPicking {
    public static final class Hit {
        /**
         * The point is in world coordinates; side is the 0 to 5 index chosen by side(), and slot
         * and group come from the triangle that was hit.
         */
        public final double x, y, z; public final int side, slot; public final String group;
        private Hit(double x, double y, double z, int side, int slot, String group){ this.x=x; this.y=y; this.z=z; this.side=side; this.slot=slot; this.group=group; }
    }
    private static final class Point { final double x, y, z; Point(double x, double y, double z){ this.x=x; this.y=y; this.z=z; } }
    private static final class Triangle {
        final Point a; final String group; final int slot; final double ex, ey, ez, ox, oy, oz, nx, ny, nz;
        /**
         * Only vertex a is kept, plus edges e = b - a and o = c - a and normal n = e × o, so the
         * normal's sign follows the face's vertex winding.
         */
        Triangle(Point a, Point b, Point c, String group){ this.a=a; this.group=group; this.slot=slot(group);
            ex=b.x-a.x; ey=b.y-a.y; ez=b.z-a.z; ox=c.x-a.x; oy=c.y-a.y; oz=c.z-a.z; nx=ey*oz-ez*oy; ny=ez*ox-ex*oz; nz=ex*oy-ey*ox; }
    }
    /**
     * Indexed by Facing ordinal and filled once in the static block below, so trace only looks a
     * transform up.
     */
    private static final ProgrammerTransform.Affine[] TRANSFORMS = new ProgrammerTransform.Affine[4];
    static {
        for (ProgrammerTransform.Facing facing : ProgrammerTransform.Facing.values())
            TRANSFORMS[facing.ordinal()] = ProgrammerTransform.of(facing, 2.0, 1.0);
    }

    /**
     * Matches by substring and checks in this order, so a name holding both an input and an output
     * marker yields 1; any unmatched group gives -1.
     */
    private static int slot(String g){
        if (g.contains("__input_pad__") || g.contains("__input_socket_")) return 1;
        if (g.contains("__output_pad__") || g.contains("__output_socket_")) return 2;
        if (g.contains("__master_pad__") || g.contains("__master_socket_")) return 0;
        if (g.contains("__status_screen_surface")) return 3;
        return -1;
    }
    public static final class Mesh {
        private final Triangle[] triangles; private final Point[] screen;
        private Mesh(List<Triangle> t, Point[] screen){ triangles = t.toArray(new Triangle[t.size()]); this.screen = screen; }
        public int triangles(){ return triangles.length; }
        /** Vertices of the first status-screen face, as {x, y, z} rows. */
        public double[][] screen(){
            // Thrown when neither stream had a face in a slot-3 group.
            if (screen == null) throw new IllegalStateException("Programmer screen plane missing");
            double[][] out = new double[screen.length][3];
            for (int i=0;i<screen.length;i++){ out[i][0]=screen[i].x; out[i][1]=screen[i].y; out[i][2]=screen[i].z; }
            return out;
        }

        /** Moves the segment into the model frame, finds the nearest triangle hit inside the given cell, and maps the hit and its side back to world space. */
        public Hit trace(int tx, int ty, int tz, int ox, int oy, int oz,
                         ProgrammerTransform.Facing f, double sx, double sy, double sz, double ex, double ey, double ez){
            ProgrammerTransform.Affine t = TRANSFORMS[Objects.requireNonNull(f).ordinal()];
            // Only x and z pass through the linear part, while y is just offset by oy. The segment
            // becomes start ls plus direction ld, with d running from 0 at the start to 1 at the
            // end.
            double x1=sx-ox-t.offsetX, z1=sz-oz-t.offsetZ, lsx=t.xx*x1+t.zx*z1, lsy=sy-oy, lsz=t.xz*x1+t.zz*z1;
            double x2=ex-ox-t.offsetX, z2=ez-oz-t.offsetZ, ldx=t.xx*x2+t.zx*z2-lsx, ldy=ey-oy-lsy, ldz=t.xz*x2+t.zz*z2-lsz;
            double best=Double.POSITIVE_INFINITY, bx=0, by=0, bz=0; Triangle hit=null;
            for (Triangle q : triangles){
                double px=ldy*q.oz-ldz*q.oy, py=ldz*q.ox-ldx*q.oz, pz=ldx*q.oy-ldy*q.ox;
                double det=q.ex*px+q.ey*py+q.ez*pz;
                // A near-zero determinant means the segment runs parallel to the triangle's plane
                // and cannot cross it.
                if (Math.abs(det)<1.0e-10) continue;
                double inv=1/det, rx=lsx-q.a.x, ry=lsy-q.a.y, rz=lsz-q.a.z;
                // u and v are barycentric coordinates; the 1e-7 slack keeps rounding from
                // rejecting a hit that lies exactly on an edge shared by two triangles.
                double u=(rx*px+ry*py+rz*pz)*inv; if (u<-1.0e-7 || u>1.0000001) continue;
                double qx=ry*q.ez-rz*q.ey, qy=rz*q.ex-rx*q.ez, qz=rx*q.ey-ry*q.ex;
                double v=(ldx*qx+ldy*qy+ldz*qz)*inv; if (v<-1.0e-7 || u+v>1.0000001) continue;
                // d is the position along the segment, so hits behind the start or past the end
                // are dropped; the negated test also drops NaN.
                double d=(q.ox*qx+q.oy*qy+q.oz*qz)*inv; if (!(d>=0 && d<=1)) continue;
                double lx=lsx+ldx*d, ly=lsy+ldy*d, lz=lsz+ldz*d;
                double wx=ox+t.x(lx,lz), wy=oy+ly, wz=oz+t.z(lx,lz);
                // The hit must lie in the unit cell at (tx, ty, tz), with 1e-7 slack, so a model
                // spanning several cells is picked one block cell at a time.
                if (wx<tx-1.0e-7||wx>tx+1+1.0e-7||wy<ty-1.0e-7||wy>ty+1+1.0e-7||wz<tz-1.0e-7||wz>tz+1+1.0e-7) continue;
                double dx=sx-wx, dy=sy-wy, dz=sz-wz, dist=dx*dx+dy*dy+dz*dz;
                // Keeps the smallest squared distance from the world start; an equal distance
                // keeps the earlier triangle.
                if (!(dist>=best)){ best=dist; bx=wx; by=wy; bz=wz; hit=q; }
            }
            // The normal is brought back with the transpose of the linear part applied to the
            // segment.
            return hit==null?null:new Hit(bx,by,bz,side((float)(t.xx*hit.nx+t.xz*hit.nz),(float)hit.ny,(float)(t.zx*hit.nx+t.zz*hit.nz)),hit.slot,hit.group);
        }
    }
    private static int side(float x,float y,float z){
        // Indices 0 to 5 score -y, +y, -z, +z, -x, +x. A direction wins only with a score above
        // Float.MIN_VALUE, ties keep the lower index, and a zero normal returns 2. Example: (0.2,
        // 0, -0.9) scores 0.9 at index 2 and wins.
        int best=2; float score=Float.MIN_VALUE;
        for(int i=0;i<6;i++){ float s=x*(i==4?-1:i==5?1:0)+y*(i==0?-1:i==1?1:0)+z*(i==2?-1:i==3?1:0); if(s>score){ score=s; best=i; } }
        return best;
    }
    public static Mesh read(InputStream stat, InputStream screen) throws IOException {
        List<Triangle> out = new ArrayList<Triangle>();
        Point[][] found = new Point[1][];
        // The second stream's triangles follow the first's, and found[0] holds the first slot-3
        // face, searching the first stream before the second.
        read(stat, out, found); read(screen, out, found); return new Mesh(out, found[0]);
    }
    private static void read(InputStream in, List<Triangle> out, Point[][] screen) throws IOException {
        if (in == null) throw new IOException("Missing programmer selection geometry");
        // Vertices and the current group start over for each stream, so a face can index only
        // vertices from its own stream.
        List<Point> v = new ArrayList<Point>(); String g = "";
        try (BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))){
            for (String line; (line=r.readLine())!=null; ){
                // Only the v, g and f keywords are used; other lines, blank ones included, are
                // ignored.
                String[] s = line.trim().split("\\s+"); if (s[0].equals("v")) v.add(new Point(Double.parseDouble(s[1]),Double.parseDouble(s[2]),Double.parseDouble(s[3])));
                else if (s[0].equals("g")) g=s[1];
                else if (s[0].equals("f")){
                    Point[] face = new Point[s.length-1];
                    // The part before any slash is a 1-based vertex index; an index outside the
                    // list throws and is rethrown below as invalid geometry.
                    for(int j=1;j<s.length;j++) face[j-1]=v.get(Integer.parseInt(s[j].split("/")[0])-1);
                    if(screen[0]==null&&slot(g)==3) screen[0]=face;
                    // An n-vertex face becomes n-2 triangles that share its first vertex, and a
                    // face with fewer than three vertices adds none.
                    for(int j=1;j<face.length-1;j++) out.add(new Triangle(face[0],face[j],face[j+1],g));
                }
            }
        } catch(RuntimeException badGeometry){ throw new IOException("Invalid programmer selection geometry", badGeometry); }
    }
    private ProgrammerPicking(){}
}
