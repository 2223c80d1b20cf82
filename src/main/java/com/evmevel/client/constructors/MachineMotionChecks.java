/*
 * Exercises MachineVisualMotion and the baked moving parts in the live client world, throwing
 * IllegalStateException on the first broken expectation and printing a PASS line when a set
 * finishes. handoff moves a sampled pose between block positions through take, install and
 * release, and checks which positions share Pose objects. run checks progress timing, then renders
 * every shutter and rotor part over all horizontal facings and motion steps and checks each vertex
 * stays inside the machine's bounds. Poses sampled here stay retained in the world's pose map
 * afterwards.
 */
package com.evmevel.client.constructors;

import com.evmevel.blocks.FrameMachineDesign;
import com.evmevel.tiles.TileEntityConstructor;

import java.nio.ByteBuffer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.BufferBuilder;
import net.minecraft.client.renderer.vertex.DefaultVertexFormats;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.math.BlockPos;

/** Runtime checks for the machine animation code. */
public final class MachineMotionChecks {
  private static void require(boolean ok, String why) { if (!ok) throw new IllegalStateException("Machine motion: " + why); }

  /** Pose handoff between positions: a replacement keeps the carried pose, unrelated positions keep their own. */
  public static void handoff(Minecraft mc) {
    TileEntityConstructor source = new TileEntityConstructor();
    source.func_145834_a(mc.field_71441_e);
    source.func_174878_a(new BlockPos(988, 90, 988));
    // A new pose is initialized on its first sample: active means fully open, and phase records
    // the sample time 100.
    MachineVisualMotion.Pose original = MachineVisualMotion.sampleAt(source, true, 10, 100);
    TileEntityConstructor unrelated = new TileEntityConstructor();
    unrelated.func_145834_a(mc.field_71441_e);
    // The neighbour one block east gets its own pose with phase 119, used later to show handoffs
    // leave it alone.
    unrelated.func_174878_a(source.func_174877_v().func_177974_f());
    MachineVisualMotion.Pose independent = MachineVisualMotion.sampleAt(unrelated, true, 10, 119);
    BlockPos target = source.func_174877_v().func_177984_a();
    // takeObserved removes the source entry and hands over the exact Pose object, leaving the
    // source position without a pose until it is sampled again.
    MachineVisualMotion.Pose owned = MachineVisualMotion.takeObserved(mc.field_71441_e, source.func_174877_v());
    require(owned == original, "source pose becomes owned by the carried machine");
    MachineVisualMotion.installObserved(mc.field_71441_e, target, owned);
    TileEntityConstructor replacement = new TileEntityConstructor();
    replacement.func_145834_a(mc.field_71441_e);
    replacement.func_174878_a(target);
    // The replacement at the target finds the installed object; at 125 the step is (125 - 100) /
    // 10 = 2.5, but progress is already capped at 1 and phase stays 100.
    require(MachineVisualMotion.sampleAt(replacement, true, 10, 125) == original && original.phase == 100, "endpoint replacement retains exact phase object");
    require(MachineVisualMotion.sampleAt(replacement, true, 10, 125).now == 125,
        "repeated/paused samples do not advance");
    // Going inactive at 130 gives a step of (130 - 125) / 10 = 0.5, so progress drops from 1 to
    // 0.5 without a jump.
    require(MachineVisualMotion.sampleAt(replacement, false, 10, 130).progress == .5,
        "activity reversal remains continuous after handoff");
    require(MachineVisualMotion.sampleAt(unrelated, true, 10, 130) == independent && independent != original && independent.phase == 119,
        "unrelated machine retains its independent phase");
    // The vacated source position starts a fresh pose whose phase is 150.
    MachineVisualMotion.Pose reused = MachineVisualMotion.sampleAt(source, true, 10, 150);
    require(reused != original && reused.phase == 150 && original.phase == 100,
        "reusing the vacated original position cannot mutate carried phase");
    // A cleanup header with the same coordinates cannot detach the unrelated replacement.
    MachineVisualMotion.releaseObserved(mc.field_71441_e, source.func_174877_v(), original);
    // releaseObserved removes an entry only when it is still the expected object; the source now
    // holds reused, so passing original leaves it in place.
    require(MachineVisualMotion.sampleAt(source, true, 10, 155) == reused,
        "repeated carried headers cannot detach the unrelated replacement pose");
    // takeObserved only removes and never creates, so a position ten blocks above the target that
    // was never sampled yields null.
    require(MachineVisualMotion.takeObserved(mc.field_71441_e, target.func_177981_b(10)) == null,
        "unobserved cells never prewarm a pose");
    System.out.println("[evmevel] machine-handoff-policy PASS exact pose/phase replacement repeated pause reversal unrelated isolation no prewarm");
  }

  /** Progress timing checks, then a sweep of every animated part against its machine's bounds. */
  public static void run(Minecraft mc) {
    TileEntityConstructor tile = new TileEntityConstructor();
    tile.func_145834_a(mc.field_71441_e);
    tile.func_174878_a(new BlockPos(987, 90, 987));
    // With duration 20: closed at time 0, opening until 10 adds 10 / 20 = 0.5, repeating time 10
    // adds nothing, and the replacement closing at 15 takes 5 / 20 = 0.25 from the same pose.
    require(MachineVisualMotion.sampleAt(tile, false, 20, 0).progress == 0, "closed initialization");
    require(Math.abs(MachineVisualMotion.sampleAt(tile, true, 20, 10).progress - .5) < 1e-9, "half opening");
    require(Math.abs(MachineVisualMotion.sampleAt(tile, true, 20, 10).progress - .5) < 1e-9, "repeat packet/time keeps pose");
    TileEntityConstructor replacement = new TileEntityConstructor();
    replacement.func_145834_a(mc.field_71441_e);
    replacement.func_174878_a(tile.func_174877_v());
    require(Math.abs(MachineVisualMotion.sampleAt(replacement, false, 20, 15).progress - .25) < 1e-9, "replacement and reversal preserve current pose");
    // From 0.25, closing for 25 ticks clamps at 0; opening for 20 ticks from 0 reaches exactly 1.
    require(MachineVisualMotion.sampleAt(replacement, false, 20, 40).progress == 0, "closure settles");
    require(MachineVisualMotion.sampleAt(replacement, true, 20, 60).progress == 1, "opening settles");
    // Each shutter design adds 4 facings x 21 steps x 2 parts = 168 cases, and each rotor design
    // adds 84.
    int cases = 0;
    for (FrameMachineDesign spec : FrameMachineDesign.all()) {
      if (spec.motion == null) continue;
      // Parts sit in a parts folder under the first path segment of the third state model, so
      // "a/b" gives "a/parts/".
      String folder = spec.state_models[2].split("/")[0] + "/parts/";
      // Sweep the baked parts: both shutters independently, or the rotor around its pivot.
      for (EnumFacing facing : EnumFacing.field_176754_o)
        for (int step = 0; step <= 20; step++) {
          if ("shutters".equals(spec.motion)) {
            for (String part : new String[]{"shutter_upper", "shutter_lower"}) {
              // The shutter offset follows the smoothstep easing of the step fraction, upward for
              // the upper shutter and downward for the lower one; at step 10 the easing gives 0.5,
              // so the offset is 0.25625.
              double travel = 0.5125 * MachineVisualMotion.eased(step / 20.0) * (part.endsWith("upper") ? 1 : -1);
              check(spec, folder + part + ".obj", facing, travel, 0);
              cases++;
            }
          } else {
            // The rotor yaw sweeps from -55 to +55 degrees and passes 0 at step 10.
            double yaw = Math.toRadians(-55 + 110 * step / 20.0);
            check(spec, folder + "rotor.obj", facing, 0, yaw);
            cases++;
          }
        }
    }
    System.out.println("[evmevel] machine-motion PASS cases=" + cases
        + " actual baked shutter/dish geometry four facings swept bounds continuous reversal repeated packets tile replacement");
  }

  private static void check(FrameMachineDesign spec, String path, EnumFacing facing,
      double offsetY, double yaw) {
    UniversalConstructorModelCache.Mesh mesh = UniversalConstructorModelCache.get(spec.design, path);
    // Capacity in bytes allows 32 per vertex, which covers the block vertex format used below.
    BufferBuilder buffer = new BufferBuilder(mesh.getQuadCount() * 4 * 32);
    // Mode 7 is the GL quads mode, matching the four vertices written per mesh quad.
    buffer.func_181668_a(7, DefaultVertexFormats.field_176600_a);
    double px = spec.motion_pivot == null ? 0 : spec.motion_pivot[0];
    double pz = spec.motion_pivot == null ? 0 : spec.motion_pivot[2];
    // Emits at the origin at full brightness, varying only the vertical offset and yaw; the
    // pivot's x and z default to 0 when the design has no pivot.
    mesh.emitTransformed(buffer, 0, 0, 0, facing, spec.width, spec.depth,
        0, offsetY, 0, 0x00F000F0, yaw, px, pz);
    buffer.func_178977_d();
    // The vertex count must equal four per mesh quad, so a part emitted twice or only partly fails
    // here.
    require(buffer.func_178989_h() == mesh.getQuadCount() * 4, "part submitted once");
    ByteBuffer vertices = buffer.func_178966_f();
    int stride = DefaultVertexFormats.field_176600_a.func_177338_f();
    // Facings on the X axis turn the footprint 90 degrees, so width and depth swap for the bounds
    // test.
    double width = facing.func_176740_k() == EnumFacing.Axis.X ? spec.depth : spec.width;
    double depth = facing.func_176740_k() == EnumFacing.Axis.X ? spec.width : spec.depth;
    for (int i = 0; i < buffer.func_178989_h(); i++) {
      // Position is the first element of each vertex, stored as three floats at byte offsets 0, 4
      // and 8 within the stride.
      float x = vertices.getFloat(i * stride);
      float y = vertices.getFloat(i * stride + 4);
      float z = vertices.getFloat(i * stride + 8);
      // Each bound allows 0.001 of slack to absorb float rounding.
      require(x >= -.001 && x <= width + .001 && y >= -.001 && y <= spec.height + .001
          && z >= -.001 && z <= depth + .001, "animated vertex within reserved envelope " + spec.design + " " + facing);
    }
  }

  private MachineMotionChecks() {}
}
