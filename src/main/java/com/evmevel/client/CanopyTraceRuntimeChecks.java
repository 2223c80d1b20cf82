/*
 * Checks at runtime that CanopyMesh.trace allocates little memory by comparing its allocated bytes
 * with those of a plain ray/triangle tracer built from Vec3d operations. reference finds the
 * nearest hit of a segment against the mesh faces. allocations warms up, then traces one fixed
 * diagonal ray through both tracers and throws when the trace exceeds a byte budget or is not well
 * below the reference. Allocation is counted per thread, so both tracers run on the calling
 * thread.
 */
package com.evmevel.client;

import com.sun.management.ThreadMXBean;
import com.evmevel.canopy.CanopyMesh;

import java.lang.management.ManagementFactory;
import java.util.List;

import net.minecraft.util.EnumFacing;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.RayTraceResult;
import net.minecraft.util.math.Vec3d;

final class CanopyTraceRuntimeChecks {
   // Plain vector ray/triangle test, used as the allocation baseline for CanopyMesh.trace.
   static RayTraceResult reference(List<CanopyMesh.Face> faces, String mesh, int phase, double open,
         EnumFacing facing, BlockPos base, Vec3d start, Vec3d end) {
      // When mesh is "posed", the stored vertices are used as they are and the ray is moved
      // instead. Any other mesh value poses, rotates and offsets every vertex of each face.
      boolean canopy = "posed".equals(mesh);
      if (canopy) {
         // Move the ray into the mesh's local frame instead of transforming every vertex.
         EnumFacing inverse = facing == EnumFacing.EAST ? EnumFacing.WEST
               : facing == EnumFacing.WEST ? EnumFacing.EAST : facing;
         // Base is subtracted before rotating, so the rotation acts on block-relative coordinates.
         start = CanopyMesh.rotate(start.func_178788_d(new Vec3d(base)), inverse);
         end = CanopyMesh.rotate(end.func_178788_d(new Vec3d(base)), inverse);
      }
      // The ray spans the whole segment, so a hit distance is a fraction of it: 0 at start and 1
      // at end.
      Vec3d ray = end.func_178788_d(start);
      double best = Double.POSITIVE_INFINITY;
      RayTraceResult hit = null;
      for(CanopyMesh.Face face : faces) {
         Vec3d[] points;
         if(canopy) points = face.vertices;
         else {
            points = new Vec3d[face.vertices.length];
            for(int i = 0; i < points.length; i++)
               points[i] = CanopyMesh.rotate(CanopyMesh.pose(
                     face.vertices[i], mesh, phase, open, face.group.equals("shell")),
                     facing).func_178787_e(new Vec3d(base));
         }
         // Each face is split into a fan of triangles sharing points[0], so a quad gives (0,1,2)
         // and (0,2,3). A face with fewer than three points yields no triangle.
         for(int i = 1; i < points.length - 1; i++) {
            Vec3d a = points[0];
            Vec3d edge1 = points[i].func_178788_d(a);
            Vec3d edge2 = points[i + 1].func_178788_d(a);
            Vec3d p = ray.func_72431_c(edge2);
            double determinant = edge1.func_72430_b(p);
            // A near-zero determinant means the ray is parallel to the triangle's plane, so the
            // triangle is skipped.
            if(Math.abs(determinant) < 1.0E-10) continue;
            double inverse = 1.0 / determinant;
            Vec3d origin = start.func_178788_d(a);
            double u = origin.func_72430_b(p) * inverse;
            // The small tolerances accept hits lying exactly on an edge, including the diagonals
            // shared inside a fan.
            if(u < -1.0E-8 || u > 1.00000001) continue;
            Vec3d q = origin.func_72431_c(edge1);
            double v = ray.func_72430_b(q) * inverse;
            if(v < -1.0E-8 || u + v > 1.00000001) continue;
            double distance = edge2.func_72430_b(q) * inverse;
            // Only hits inside the segment that are nearer than the best so far replace hit, so
            // the hit returned is the nearest.
            if(distance < 0.0 || distance > 1.0 || distance >= best) continue;
            best = distance;
            Vec3d normal = edge1.func_72431_c(edge2);
            // The normal is flipped to face back against the ray, so the reported side is the one
            // struck.
            if(normal.func_72430_b(ray) > 0.0) normal = normal.func_186678_a(-1.0);
            Vec3d point = start.func_178787_e(ray.func_186678_a(distance));
            // Results found in the local frame are mapped back to world space with the forward
            // facing and base.
            if(canopy) {
               point = CanopyMesh.rotate(point, facing).func_178787_e(new Vec3d(base));
               normal = CanopyMesh.rotate(normal.func_72441_c(0.5, 0.0, 0.5), facing)
                  .func_178786_a(0.5, 0.0, 0.5);
            }
            // The side is the EnumFacing closest to the normal, and the block position is always
            // base.
            hit = new RayTraceResult(point, EnumFacing.func_176737_a(
                  (float) normal.field_72450_a, (float) normal.field_72448_b, (float) normal.field_72449_c), base);
         }
      }
      return hit;
   }

   static void allocations(List<CanopyMesh.Face> faces, int phase, EnumFacing facing, BlockPos base) {
      java.lang.management.ThreadMXBean raw = ManagementFactory.getThreadMXBean();
      // Per-thread allocation counters need the com.sun.management extension, so without it, or
      // without support, the check returns and does nothing.
      if(!(raw instanceof ThreadMXBean)) return;
      ThreadMXBean beans = (ThreadMXBean) raw;
      if(!beans.isThreadAllocatedMemorySupported()) return;
      if(!beans.isThreadAllocatedMemoryEnabled()) beans.setThreadAllocatedMemoryEnabled(true);
      long thread = Thread.currentThread().getId();
      // The ray runs from base+(-2,1,-2) to base+(10,1,10), a horizontal diagonal one block above
      // base.
      Vec3d start = new Vec3d(base).func_72441_c(-2.0, 1.0, -2.0);
      Vec3d end = start.func_72441_c(12.0, 0.0, 12.0);
      // Warm-up rays so one-time allocations are not counted.
      for(int i = 0; i < 12; i++)
         CanopyMesh.trace(faces, "posed", phase, 0.0, facing, base, start, end);
      long before = beans.getThreadAllocatedBytes(thread);
      for(int i = 0; i < 16; i++)
         CanopyMesh.trace(faces, "posed", phase, 0.0, facing, base, start, end);
      long optimized = beans.getThreadAllocatedBytes(thread) - before;
      before = beans.getThreadAllocatedBytes(thread);
      for(int i = 0; i < 16; i++)
         reference(faces, "posed", phase, 0.0, facing, base, start, end);
      long vectorModel = beans.getThreadAllocatedBytes(thread) - before;
      // Because && binds first, this fails when the trace allocates over 32768 bytes for 16 rays,
      // or when the reference allocates over 32768 and the trace is not under a quarter of it. For
      // example, reference 100000 with trace 25000 fails (100000 >= 100000), while trace 24000
      // passes.
      if(optimized > 32_768L || vectorModel > 32_768L && optimized * 4L >= vectorModel)
         throw new IllegalStateException("canopy trace allocation regression: " + optimized
               + " / " + vectorModel);
      System.out.println("[evmevel][reprolab] canopy-trace-allocation PASS rays=16 bytes="
            + optimized + " vector-reference=" + vectorModel);
   }

   /**
    * The constructor is private so the class is never instantiated and is used only through its
    * static methods.
    */
   private CanopyTraceRuntimeChecks() {
   }
}
