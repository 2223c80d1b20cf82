/*
 * Benchmarks cached against reference rendering of gear formations and constructor device meshes,
 * writing one CSV row per case. run walks every gear size, arm and foot combination. It builds
 * each formation through snapshot on the server thread and views it in a client-side VehicleWorld,
 * then walks three device meshes over each facing in the facings array. Each case goes through
 * compare, which first uses vertices to check that both paths emit matching vertex bytes and only
 * then times 16 copies of each path. Any mismatch or failure ends the whole run with an exception.
 */
package com.evmevel.client;

import com.evmevel.client.constructors.UniversalConstructorModelCache;
import com.evmevel.gear.GearTileEntity;
import com.evmevel.gear.client.GearRenderer;
import com.evmevel.vehicle.VehicleStructure;
import com.evmevel.vehicle.VehicleTileData;
import com.evmevel.vehicle.VehicleWorld;

import java.io.File;
import java.io.PrintWriter;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.BufferBuilder;
import net.minecraft.client.renderer.vertex.DefaultVertexFormats;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.World;

final class DeviceRenderBenchmark {
   @FunctionalInterface
   interface Emitter {
      void emit(BufferBuilder buffer, boolean cached, int copy);
   }

   /**
    * Gear cases number 2 sizes times 3 feet times 7 poses, which is 42, and each device adds one
    * case per facing. The total is printed only after every case has passed.
    */
   static void run(Minecraft mc, File output) {
      try {
         PrintWriter csv = new PrintWriter(new File(output, "device-render-benchmark.csv"));

         try {
            csv.println("device,pose,count,vertices,reference_p50_ms,cached_p50_ms,reference_p95_ms,cached_p95_ms,reference_allocated_bytes,cached_allocated_bytes");
            GearRenderer renderer = new GearRenderer();
            int cases = 0;
            String[] sizes = new String[]{"small", "large"};
            String[] arms = new String[]{"mount", "extender", "swing"};
            String[] feet = new String[]{"plate", "ski", "wheel"};
            String[] sizeValues = sizes;
            int count = sizes.length;

            int index;
            for(index = 0; index < count; ++index) {
               String size = sizeValues[index];
               String[] armValues = arms;
               int armCount = arms.length;

               for(int armIndex = 0; armIndex < armCount; ++armIndex) {
                  String arm = armValues[armIndex];
                  String[] footValues = feet;
                  int footCount = feet.length;

                  for(int footIndex = 0; footIndex < footCount; ++footIndex) {
                     String foot = footValues[footIndex];
                     String name = "gear_" + size + "_" + arm + "_" + foot;
                     // the formation is built on the server thread and copied into a client-side view
                     VehicleStructure snapshot = (VehicleStructure)mc.func_71401_C().func_175586_a(() -> {
                        return snapshot(mc, name);
                     }).get();
                     // The snapshot is complete here because get() blocks until the server task
                     // returns; a failure there surfaces as an exception and is wrapped by the
                     // outer catch.
                     VehicleWorld view = new VehicleWorld(mc.field_71441_e, snapshot);
                     // snapshot shifts every cell so the gear root lands at (2, 3, 2) in this
                     // view, which is why this fixed position is looked up.
                     final GearTileEntity gear = (GearTileEntity)view.func_175625_s(new BlockPos(2, 3, 2));
                     require(gear != null && gear.isOperational(), "benchmark gear formation " + name);
                     // Mount arms are timed only fully extended, while extender and swing arms get
                     // three poses, giving 1 + 3 + 3 = 7 poses per size and foot.
                     double[] poses = arm.equals("mount") ? new double[]{1.0} : new double[]{0.0, 0.5, 1.0};
                     int poseCount = poses.length;

                     for(int poseIndex = 0; poseIndex < poseCount; ++poseIndex) {
                        double progress = poses[poseIndex];
                        gear.captureProgress(progress);
                        gear.captureProgress(progress);
                        // The same gear state feeds both paths, so any vertex difference found by
                        // compare comes from the renderer and not from the formation.
                        compare((buffer, cached, copy) -> {
                           if (cached) {
                              renderer.renderTileEntityFast(gear, (double)(copy * 4), 0.2, 0.3, 1.0F, 0, 1.0F, buffer);
                           } else {
                              renderer.renderUncached(gear, (double)(copy * 4), 0.2, 0.3, 1.0F, buffer);
                           }

                        }, name, Double.toString(progress), csv);
                        ++cases;
                     }
                  }
               }
            }

            String[] devices = new String[]{"assembly_press", "synthesis_tower", "enclosed_gantry"};
            count = devices.length;

            for(index = 0; index < count; ++index) {
               String id = devices[index];
               EnumFacing[] facings = EnumFacing.field_176754_o;
               int facingCount = facings.length;

               for(int facingIndex = 0; facingIndex < facingCount; ++facingIndex) {
                  EnumFacing facing = facings[facingIndex];
                  final UniversalConstructorModelCache.Mesh mesh = UniversalConstructorModelCache.get(id, "complete.obj");
                  // Width is passed to both emit paths, so cached and uncached output are compared
                  // at the same device size.
                  final double width = id.equals("assembly_press") ? 4.0 : (id.equals("synthesis_tower") ? 3.0 : 5.0);
                  compare((buffer, cached, copy) -> {
                     if (cached) {
                        mesh.emit(buffer, (double)(copy * 6), 0.2, 0.3, facing, width, 3.0, 0.0, 0.0, 0.0, 13631648);
                     } else {
                        mesh.emitUncached(buffer, (double)(copy * 6), 0.2, 0.3, facing, width, 3.0, 0.0, 0.0, 0.0, 13631648);
                     }

                  }, id, facing.func_176610_l(), csv);
                  ++cases;
               }
            }

            System.out.println("[evmevel][reprolab] gear stationary cached vertex bytes=" + GearRenderer.cachedVertexBytes());
            System.out.println("[evmevel][reprolab] device-render-benchmark PASS " + cases + " cases all gear sizes arms feet poses and constructor facings; equivalent vertex output, 16 copies, 15 warmups, 31 samples");
         } catch (Throwable failure) {
            try {
               csv.close();
            } catch (Throwable closeFailure) {
               failure.addSuppressed(closeFailure);
            }

            throw failure;
         }

         csv.close();
      } catch (Exception error) {
         throw new IllegalStateException("Device rendering benchmark", error);
      }
   }

   /**
    * Runs on the server thread. It builds the named scene at a fixed root, records each member
    * block relative to origin, then removes the scene so the world is left without it.
    */
   private static VehicleStructure snapshot(Minecraft mc, String name) {
      World world = mc.func_71401_C().func_71218_a(0);
      BlockPos root = new BlockPos(600, 90, 120);
      GearDocumentationScenes.build(world, name, root);
      GearTileEntity gear = (GearTileEntity)world.func_175625_s(root);
      // Origin sits 2 blocks back on X and Z and 3 below the root, so the root becomes (2, 3, 2)
      // in cell coordinates.
      BlockPos origin = root.func_177982_a(-2, -3, -2);
      List<VehicleStructure.Cell> cells = new ArrayList<>();
      // Iterates a copy taken before any block is removed, so the later removal loop walks the
      // same positions.
      List<BlockPos> members = new ArrayList<>(gear.members());
      Iterator<BlockPos> memberIterator = members.iterator();

      while(memberIterator.hasNext()) {
         BlockPos member = memberIterator.next();
         // Tile NBT is translated by minus origin so stored positions match the cell's relative
         // position.
         cells.add(new VehicleStructure.Cell(member.func_177973_b(origin), world.func_180495_p(member), VehicleTileData.translated(world.func_175625_s(member).func_189515_b(new NBTTagCompound()), BlockPos.field_177992_a.func_177973_b(origin))));
      }

      memberIterator = members.iterator();

      while(memberIterator.hasNext()) {
         BlockPos member = memberIterator.next();
         world.func_175698_g(member);
      }

      int x;
      int z;
      // Clears a 6 by 6 layer one block above the root, from -2 to 3 on X and Z.
      for(x = -2; x <= 3; ++x) {
         for(z = -2; z <= 3; ++z) {
            world.func_175698_g(root.func_177982_a(x, 1, z));
         }
      }

      return VehicleStructure.display(cells);
   }

   /**
    * Fails before any timing if the two paths differ, so every CSV row describes equivalent
    * output.
    */
   private static void compare(Emitter emitter, String name, String pose, PrintWriter csv) {
      BufferBuilder buffer = new BufferBuilder(2097152);
      byte[] reference = vertices(emitter, buffer, false);
      byte[] cached = vertices(emitter, buffer, true);
      // An empty reference is rejected too; otherwise the byte loop below would pass with nothing
      // compared.
      require(reference.length == cached.length && reference.length > 0, "vertex count " + name);
      ByteBuffer referenceBuffer = ByteBuffer.wrap(reference).order(ByteOrder.nativeOrder());
      ByteBuffer cachedBuffer = ByteBuffer.wrap(cached).order(ByteOrder.nativeOrder());

      for(int i = 0; i < reference.length; i += 4) {
         // each vertex is seven 4-byte fields: three position floats, then color, UV and light
         int field = i / 4 % 7;
         if (field < 3) {
            // Positions may differ by float rounding, so they get a 1e-5 tolerance; the packed
            // color, UV and light words must match bit for bit.
            require(Math.abs(referenceBuffer.getFloat(i) - cachedBuffer.getFloat(i)) < 1.0E-5, "vertex position " + name + " at " + i);
         } else {
            require(referenceBuffer.getInt(i) == cachedBuffer.getInt(i), "vertex color UV or light " + name + " at " + i);
         }
      }

      double[][] times = new double[2][31];
      long[][] allocations = new long[2][31];
      // negative samples are warmups; the variant order alternates between samples
      for(int sample = -15; sample < 31; ++sample) {
         for(int order = 0; order < 2; ++order) {
            // Parsed as (sample + order) & 1: sample 0 runs variant 0 then 1, and sample 1 runs
            // variant 1 then 0. Each path therefore goes first in alternate samples; -15 & 1 is 1,
            // so warmups alternate the same way.
            int variant = sample + order & 1;
            // Allocation and time both cover starting, emitting, finishing and resetting the
            // buffer for all 16 copies.
            long allocated = BenchmarkAllocations.currentThreadBytes();
            long start = System.nanoTime();
            buffer.func_181668_a(7, DefaultVertexFormats.field_176600_a);

            for(int copy = 0; copy < 16; ++copy) {
               emitter.emit(buffer, variant == 1, copy);
            }

            buffer.func_178977_d();
            buffer.func_178965_a();
            long elapsed = System.nanoTime() - start;
            long bytes = BenchmarkAllocations.currentThreadBytes() - allocated;
            // Warmup results are discarded, leaving exactly 31 stored samples per variant.
            if (sample >= 0) {
               times[variant][sample] = (double)elapsed / 1000000.0;
               allocations[variant][sample] = bytes;
            }
         }
      }

      double[][] timeSamples = times;
      int count = times.length;

      int index;
      for(index = 0; index < count; ++index) {
         double[] samples = timeSamples[index];
         // Each variant's samples are sorted on their own, which loses the pairing between them;
         // the pairing is not needed for the percentiles.
         Arrays.sort(samples);
      }

      long[][] allocationSamples = allocations;
      count = allocations.length;

      for(index = 0; index < count; ++index) {
         long[] samples = allocationSamples[index];
         Arrays.sort(samples);
      }

      // Of 31 sorted samples, index 15 is the median and index 29 is the second-largest, used as
      // p95. Vertices are per copy: bytes divided by the 28-byte vertex size.
      csv.printf(Locale.ROOT, "%s,%s,16,%d,%.6f,%.6f,%.6f,%.6f,%d,%d%n", name, pose, reference.length / 28, times[0][15], times[1][15], times[0][29], times[1][29], allocations[0][15], allocations[1][15]);
   }

   /**
    * Emits a single copy at offset 0 and returns exactly the vertex bytes written, so both paths
    * can be compared byte for byte.
    */
   private static byte[] vertices(Emitter emitter, BufferBuilder buffer, boolean cached) {
      buffer.func_181668_a(7, DefaultVertexFormats.field_176600_a);
      emitter.emit(buffer, cached, 0);
      buffer.func_178977_d();
      // A duplicate is read so moving position and limit does not disturb the builder's own buffer
      // state.
      ByteBuffer bytes = buffer.func_178966_f().duplicate();
      bytes.position(0);
      // The limit is vertex count times 28 bytes, so bytes left over from earlier batches are
      // excluded.
      bytes.limit(buffer.func_178989_h() * 28);
      byte[] result = new byte[bytes.remaining()];
      bytes.get(result);
      // Resetting here lets compare reuse the same builder for the second path and for timing.
      buffer.func_178965_a();
      return result;
   }

   private static void require(boolean value, String message) {
      if (!value) {
         throw new IllegalStateException(message);
      }
   }
}
