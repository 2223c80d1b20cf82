/*
 * Merges the opaque geometry of a group of vehicle tile entities into one retained vertex buffer
 * that is drawn in a single call; the group can hold programmable lights, doors at rest and
 * programmable walls. draw checks once per frame whether every member can still be batched. When a
 * member's shape signature changes it rebuilds the whole mesh, and when only sampled lighting
 * changed it rewrites the light values in the merged records. Members that stop qualifying, a
 * failed draw, or missing VBO support send rendering through VehicleOpaqueTileCache one tile at a
 * time. All batches share two static builders and one least-recently-used memory budget, so older
 * batches' buffers are freed before a new buffer is uploaded.
 */
package com.evmevel.client;

import com.evmevel.blocks.BlockAnimatedScreenSelector;
import com.evmevel.blocks.BlockConfigurableSpaceDoor;
import com.evmevel.blocks.BlockProgrammableLight;
import com.evmevel.blocks.BlockVandorDoor;
import com.evmevel.blocks.PanelJoins;
import com.evmevel.tiles.TileEntityAnimatedScreenSelector;
import com.evmevel.tiles.TileEntityProgrammableLight;
import com.evmevel.tiles.TileEntitySpaceDoor;
import com.evmevel.vehicle.VehicleCompatibility;
import com.evmevel.vehicle.VehicleStructure;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.block.properties.IProperty;
import net.minecraft.block.state.IBlockState;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.BufferBuilder;
import net.minecraft.client.renderer.GlStateManager;
import net.minecraft.client.renderer.OpenGlHelper;
import net.minecraft.client.renderer.texture.TextureMap;
import net.minecraft.client.renderer.tileentity.TileEntityRendererDispatcher;
import net.minecraft.client.renderer.tileentity.TileEntitySpecialRenderer;
import net.minecraft.client.renderer.vertex.VertexBuffer;
import net.minecraft.client.renderer.vertex.VertexFormat;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.BlockRenderLayer;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.BlockPos;
import net.minecraftforge.client.ForgeHooksClient;
import net.minecraftforge.client.MinecraftForgeClient;

final class VehicleOpaqueTileBatch {
  /**
   * Budget across all batches is 64 MiB (64 << 20 = 67,108,864 bytes), and each batch is charged
   * twice its merged section size.
   */
  private static final long LIMIT = 64L << 20;
  /**
   * The map is access-ordered (third constructor argument true), so iteration starts at the batch
   * drawn or built longest ago, and build evicts from that end.
   */
  private static final Map<VehicleOpaqueTileBatch, Integer> RETAINED = new LinkedHashMap<>(64, .75F,
      true);
  /**
   * Sum of the values in RETAINED; build and delete keep it in step with the map.
   */
  private static long retainedBytes;
  /**
   * Scratch builders shared by every batch: COMPONENT captures one member at a time and JOINED
   * holds the merged section while it is uploaded; build and relight finish both before returning.
   */
  private static final BufferBuilder COMPONENT = new BufferBuilder(1 << 14);
  private static final BufferBuilder JOINED = new BufferBuilder(1 << 16);
  private final List<TileEntity> members;
  /**
   * Light value per member as of the last build or relight, compared with sampled to spot lighting
   * changes.
   */
  private final int[] lights;
  /**
   * Light value per member read during the latest ready or build.
   */
  private final int[] sampled;
  /**
   * Start index of each member's ints in records, plus one closing entry; for example, members
   * yielding 56 and 28 ints give 0, 56, 84.
   */
  private final int[] offsets;
  /**
   * Per-member shape hash recorded at build time; any mismatch forces a full rebuild.
   */
  private final int[] signatures;
  /**
   * True for lights and doors, whose light changes are not patched by relight but force a rebuild.
   */
  private final boolean[] perFaceLighting;
  /**
   * Merged vertex ints of all members, kept for relighting; null before the first build and after
   * delete.
   */
  private int[] records;
  private WallLightRecords lightRecords;
  private VertexBuffer buffer;
  private VertexFormat format;
  /**
   * Set after a failed draw; from then on the batch always renders its members individually.
   */
  private boolean disabled;
  /**
   * True when some member failed the per-frame check, so the batch stays freed and skipped for the
   * rest of that frame.
   */
  private boolean live;
  private boolean rebuildLighting;
  /**
   * Frame number of the last validation; -1 forces a check on the first draw.
   */
  private long checkedFrame = -1L;
  int builds;
  int relights;
  final AxisAlignedBB bounds;

  /**
   * Copies the member list, so later changes to the caller's list do not affect the batch, and
   * unions every member's render box into bounds; an empty list leaves bounds null.
   */
  VehicleOpaqueTileBatch(List<TileEntity> members) {
    this.members = Collections.unmodifiableList(new ArrayList<>(members));
    lights = new int[members.size()];
    sampled = new int[members.size()];
    offsets = new int[members.size() + 1];
    signatures = new int[members.size()];
    AxisAlignedBB box = null;
    perFaceLighting = new boolean[members.size()];
    for (int i = 0; i < members.size(); i++) {
      TileEntity tile = members.get(i);
      perFaceLighting[i] =
          tile instanceof TileEntityProgrammableLight || tile instanceof TileEntitySpaceDoor;
      AxisAlignedBB next = tile.getRenderBoundingBox();
      box = box == null ? next : box.func_111270_a(next);
    }
    bounds = box;
  }

  /**
   * Lights and door candidates qualify on their own; any other tile must pass the per-tile cache
   * rules and have no flat-bar join at its position.
   */
  static boolean eligible(TileEntity tile, TileEntitySpecialRenderer<?> renderer) {
    if (light(tile, renderer) || doorCandidate(tile)) return true;
    if (!VehicleOpaqueTileCache.eligible(tile, renderer)) return false;
    return PanelJoins.flatBar(tile.func_145831_w().func_180495_p(tile.func_174877_v()),
        tile.func_145831_w(), tile.func_174877_v()) == null;
  }

  /**
   * Setting the system property to true at startup turns light batching off; volatile so a later
   * assignment is seen by other threads.
   */
  static volatile boolean batchLights = !Boolean.getBoolean("evmevel.vehicleLightBatchOff");

  /**
   * The block class must match exactly, so subclasses of BlockProgrammableLight are excluded, and
   * a light holding any fluid is never batched.
   */
  static boolean light(TileEntity tile, TileEntitySpecialRenderer<?> renderer) {
    return batchLights && tile instanceof TileEntityProgrammableLight
        && renderer instanceof TEAnimatedScreenSelector
        && tile.func_145838_q().getClass() == BlockProgrammableLight.class
        && tile.hasFastRenderer() && !((TileEntityProgrammableLight) tile).fluids.any();
  }

  static volatile boolean batchDoors = !Boolean.getBoolean("evmevel.vehicleDoorBatchOff");

  /**
   * Same property switch as batchLights, applied to doors.
   */
  static boolean doorCandidate(TileEntity tile) {
    return batchDoors && tile instanceof TileEntitySpaceDoor
        && OpaqueDoorBatch.vehicleEligible((TileEntitySpaceDoor) tile);
  }

  /**
   * A door counts only when its animated pose equals exactly 1 while open or 0 while closed, the
   * pose build draws, so a door mid-animation makes the batch go live.
   */
  static boolean door(TileEntity tile) {
    if (!doorCandidate(tile)) return false;
    TileEntitySpaceDoor door = (TileEntitySpaceDoor) tile;
    IBlockState actual = doorState(door);
    return actual != null && TESlidingDoor.pose(door, actual) == (((Boolean) actual
        .func_177229_b((IProperty) BlockVandorDoor.OPEN)).booleanValue() ? 1F : 0F);
  }

  /**
   * Returns the actual state with neighbour-dependent properties, or null when the block at the
   * position is not a configurable space door.
   */
  private static IBlockState doorState(TileEntitySpaceDoor door) {
    IBlockState state = door.func_145831_w().func_180495_p(door.func_174877_v());
    if (!(state.func_177230_c() instanceof BlockConfigurableSpaceDoor)) return null;
    return state.func_177230_c().func_176221_a(state, door.func_145831_w(), door.func_174877_v());
  }

  /**
   * Records come in quads of 28 ints, 7 per vertex: x, y, z as float bits, packed colour with red
   * in the low byte, u and v as float bits, and lightmap coordinates packed in the low and high 16
   * bits. Positions are offset by the block position, and a trailing group shorter than 28 ints is
   * ignored.
   */
  private static void emitDoor(BufferBuilder buffer, int[] records, double x, double y,
      double z) {
    boolean normals = buffer.func_178973_g().func_177350_b();
    for (int quad = 0; quad + 28 <= records.length; quad += 28) {
      float nx = 0F, ny = 0F, nz = 0F;
      // The face normal is the cross product of the edges from vertex 0 to vertex 1 and to vertex
      // 2; for (0,0,0), (1,0,0), (1,1,0) it is (0,0,1). It is computed only when the format
      // carries normals.
      if (normals) {
        float x0 = Float.intBitsToFloat(records[quad]), y0 =
            Float.intBitsToFloat(records[quad + 1]), z0 = Float.intBitsToFloat(records[quad + 2]);
        float ax = Float.intBitsToFloat(records[quad + 7]) - x0, ay =
            Float.intBitsToFloat(records[quad + 8]) - y0, az =
                Float.intBitsToFloat(records[quad + 9]) - z0;
        float bx = Float.intBitsToFloat(records[quad + 14]) - x0, by =
            Float.intBitsToFloat(records[quad + 15]) - y0, bz =
                Float.intBitsToFloat(records[quad + 16]) - z0;
        nx = ay * bz - az * by;
        ny = az * bx - ax * bz;
        nz = ax * by - ay * bx;
        float length = (float) Math.sqrt(nx * nx + ny * ny + nz * nz);
        if (length > 1.0E-6F) {
          nx /= length;
          ny /= length;
          nz /= length;
        } else {
          // A near-zero-area quad gets an upward normal instead of a division by almost nothing.
          nx = 0F;
          ny = 1F;
          nz = 0F;
        }
      }
      for (int vertex = 0; vertex < 4; vertex++) {
        int at = quad + vertex * 7;
        int color = records[at + 3], light = records[at + 6];
        buffer
            .func_181662_b(x + Float.intBitsToFloat(records[at]),
                y + Float.intBitsToFloat(records[at + 1]),
                z + Float.intBitsToFloat(records[at + 2]))
            .func_181669_b(color & 255, color >>> 8 & 255, color >>> 16 & 255, color >>> 24 & 255)
            .func_187315_a(Float.intBitsToFloat(records[at + 4]),
                Float.intBitsToFloat(records[at + 5]))
            .func_187314_a(light & 65535, light >>> 16);
        if (normals) buffer.func_181663_c(nx, ny, nz);
        buffer.func_181675_d();
      }
    }
  }

  /**
   * Lights use the neighbour light the screen renderer samples; other tiles use the world's
   * combined light at their position.
   */
  private static int sample(TileEntity tile) {
    return tile instanceof TileEntityProgrammableLight
        ? TEAnimatedScreenSelector.neighborLight((TileEntityAnimatedScreenSelector) tile)
        : tile.func_145831_w().func_175626_b(tile.func_174877_v(), 0);
  }

  /**
   * Hashes the inputs that shape a member's geometry. It is 0 for a door whose block is gone and
   * for any tile that is neither door nor light, so for plain walls only light and format changes
   * are detected.
   */
  private static int signature(TileEntity tile) {
    if (tile instanceof TileEntitySpaceDoor) {
      TileEntitySpaceDoor door = (TileEntitySpaceDoor) tile;
      IBlockState actual = doorState(door);
      return actual == null ? 0
          : 31 * actual.hashCode() + BlockConfigurableSpaceDoor
              .panelSide(door.func_145831_w(), door.func_174877_v(), actual).ordinal();
    }
    if (!(tile instanceof TileEntityProgrammableLight)) return 0;
    TileEntityProgrammableLight lamp = (TileEntityProgrammableLight) tile;
    IBlockState state = tile.func_145831_w().func_180495_p(tile.func_174877_v());
    TEAnimatedScreenSelector.LightGroup group = TEAnimatedScreenSelector.lightGroup(lamp, state);
    EnumFacing facing = (EnumFacing) state.func_177229_b(BlockAnimatedScreenSelector.FACING);
    int hash = lamp.activeFaceTexture().hashCode();
    hash = 31 * hash + Double.hashCode(group.left(tile.func_174877_v()));
    hash = 31 * hash + Double.hashCode(group.right(tile.func_174877_v()));
    hash = 31 * hash + Double.hashCode(group.top(tile.func_174877_v()));
    hash = 31 * hash + Double.hashCode(group.bottom(tile.func_174877_v()));
    hash = 31 * hash + TEAnimatedScreenSelector.lightVisibleFaces(lamp, facing);
    hash = 31 * hash + lamp.getMainTextureLayout();
    return 31 * hash + facing.ordinal();
  }

  /**
   * Samples every member's light into sampled and reports whether the uploaded buffer can be
   * reused unchanged. The loop does not stop at the first mismatch, because relight needs every
   * sampled entry and rebuildLighting must see every changed light or door. The argument is
   * unused.
   */
  boolean ready(VehicleOpaqueTileCache ignored) {
    boolean valid = buffer != null && format.equals(BlockSurfaceFormat.get());
    rebuildLighting = false;
    for (int i = 0; i < members.size(); i++) {
      sampled[i] = sample(members.get(i));
      if (sampled[i] != lights[i]) {
        valid = false;
        rebuildLighting |= perFaceLighting[i];
      }
    }
    return valid;
  }

  /**
   * True as soon as any member's current signature differs from the one recorded by build.
   */
  private boolean changed() {
    for (int i = 0; i < members.size(); i++)
      if (signature(members.get(i)) != signatures[i]) return true;
    return false;
  }

  /**
   * Validation runs at most once per frame unless the buffer is missing or the vertex format
   * changed; later calls in the same frame reuse its outcome.
   */
  void draw(VehicleOpaqueTileCache cache, VehicleStructure structure, float partial) {
    // Falls back when the batch is disabled, when VBOs are unavailable, or when vertices are wider
    // than 32 bytes and no shader context is available.
    if (disabled || !OpenGlHelper.func_176075_f()
        || BlockSurfaceFormat.get().func_177338_f() > 32 && !VehicleShaderContext.available()) {
      individual(cache, structure, partial);
      return;
    }
    try {
      long frame = RenderGroundVehicle.renderFrame();
      if (frame != checkedFrame || buffer == null
          || !format.equals(BlockSurfaceFormat.get())) {
        checkedFrame = frame;
        live = false;
        // A single ineligible member or a door between open and closed makes the whole batch live
        // for this frame.
        for (TileEntity tile : members) {
          if (!eligible(tile, TileEntityRendererDispatcher.field_147556_a
              .func_147547_b(tile)) || tile instanceof TileEntitySpaceDoor && !door(tile)) {
            live = true;
            break;
          }
        }
        if (!live) {
          // Shape changes need a full rebuild. Light-only changes are patched by relight when
          // merged records still exist, no light or door member changed light, and the format is
          // unchanged.
          if (changed())
            build(partial);
          else if (!ready(cache)) {
            if (buffer != null && records != null && lightRecords != null && !rebuildLighting
                && format.equals(BlockSurfaceFormat.get()))
              relight();
            else
              build(partial);
          }
        }
      }
      if (live) {
        // Frees the VBO and its budget share, so a live batch holds no GPU memory while members
        // draw one by one.
        delete();
        individual(cache, structure, partial);
        return;
      }
      // refreshes this batch's place in the access-ordered eviction map
      RETAINED.get(this);
      // GL state for the solid pass: block atlas bound, white colour, lighting and culling off,
      // blending off, depth writes on.
      Minecraft.func_71410_x().func_110434_K().func_110577_a(TextureMap.field_110575_b);
      GlStateManager.func_179131_c(1F, 1F, 1F, 1F);
      GlStateManager.func_179140_f();
      GlStateManager.func_179129_p();
      GlStateManager.func_179084_k();
      GlStateManager.func_179132_a(true);
      try {
        BlockMeshVbo.draw(buffer, format, BlockRenderLayer.SOLID);
      } finally {
        // Culling and lighting are turned back on even if the draw throws.
        GlStateManager.func_179089_o();
        GlStateManager.func_179145_e();
      }
    } catch (RuntimeException | LinkageError failure) {
      // Any failure disables the batch permanently, frees its buffer, warns using the first
      // member's block and still draws the members individually.
      delete();
      disabled = true;
      VehicleCompatibility.warn(members.get(0).func_145838_q(), "opaque VBO section", failure);
      individual(cache, structure, partial);
    }
  }

  /**
   * Redraws every member into COMPONENT, merges the parts into records and uploads them to a new
   * VBO. Lights and signatures are captured first so the stored values match the geometry drawn.
   */
  private void build(float partial) {
    for (int i = 0; i < members.size(); i++) {
      sampled[i] = sample(members.get(i));
      signatures[i] = signature(members.get(i));
    }
    // Removes this batch from RETAINED before eviction below, so the eviction loop never frees the
    // buffer being built.
    delete();
    format = new VertexFormat(BlockSurfaceFormat.get());
    List<int[]> components = new ArrayList<>();
    int bytes = 0, member = 0;
    boolean joining = false;
    // The render layer is forced to SOLID for the member renderers and restored in finally.
    BlockRenderLayer previous = MinecraftForgeClient.getRenderLayer();
    try {
      ForgeHooksClient.setRenderLayer(BlockRenderLayer.SOLID);
      for (TileEntity tile : members) {
        // Offset in ints: bytes so far divided by 4.
        offsets[member++] = bytes / 4;
        COMPONENT.func_181668_a(7, format);
        boolean context = false;
        try {
          context = VehicleShaderContext.push(tile, COMPONENT);
          @SuppressWarnings("unchecked")
          TileEntitySpecialRenderer<TileEntity> renderer =
              (TileEntitySpecialRenderer<TileEntity>) TileEntityRendererDispatcher.field_147556_a
                  .func_147547_b(tile);
          if (tile instanceof TileEntitySpaceDoor) {
            TileEntitySpaceDoor door = (TileEntitySpaceDoor) tile;
            IBlockState actual = doorState(door);
            if (actual != null) {
              BlockPos p = tile.func_174877_v();
              // Doors are drawn exactly fully open or fully closed; door() keeps the batch live
              // whenever the animated pose differs.
              boolean open =
                  ((Boolean) actual.func_177229_b((IProperty) BlockVandorDoor.OPEN)).booleanValue();
              OpaqueDoorBatch.drawAll(door, actual, open ? 1F : 0F,
                      records -> emitDoor(COMPONENT, records, p.func_177958_n(), p.func_177956_o(),
                          p.func_177952_p()));
            }
          } else {
            // The flag is set only around this call and cleared in finally, even if rendering
            // throws.
            ProgrammableSolidRenderer.retained = true;
            try {
              renderer.renderTileEntityFast(tile, tile.func_174877_v().func_177958_n(),
                  tile.func_174877_v().func_177956_o(), tile.func_174877_v().func_177952_p(),
                  partial, -1, 1F, COMPONENT);
            } finally {
              ProgrammableSolidRenderer.retained = false;
            }
          }
        } finally {
          // Each member's shader context is popped, and the builder finished and untranslated,
          // before the next member starts, even after a failure.
          if (context) VehicleShaderContext.pop(COMPONENT);
          COMPONENT.func_178977_d();
          COMPONENT.func_178969_c(0D, 0D, 0D);
        }
        int[] record = COMPONENT.func_181672_a().func_179013_a();
        // Math.addExact throws on int overflow, and a section above 8 MiB (8 << 20 = 8,388,608
        // bytes) is refused; either exception reaches draw's catch, which disables the batch.
        bytes = Math.addExact(bytes, record.length * 4);
        if (bytes > 8 << 20) throw new IllegalStateException("Opaque section exceeds 8 MiB");
        components.add(record);
      }
      // Closing entry, so member i spans offsets[i] up to offsets[i + 1].
      offsets[member] = bytes / 4;
      JOINED.func_181668_a(7, format);
      joining = true;
      records = BlockMeshVbo.mergeRetained(JOINED, components, format);
      JOINED.func_178977_d();
      joining = false;
      // Charged at twice the section size; at the 8 MiB cap that is 16 MiB, which fits in an int.
      int retained = Math.multiplyExact(bytes, 2);
      lightRecords = WallLightRecords.forFormat(format);
      // Evicts least-recently-used batches until this one fits within LIMIT or no other batches
      // remain.
      while (!RETAINED.isEmpty() && retainedBytes + retained > LIMIT)
        RETAINED.keySet().iterator().next().delete();
      buffer = new VertexBuffer(format);
      buffer.func_181722_a(JOINED.func_178966_f());
      builds++;
      // Stored lights now match the uploaded geometry.
      System.arraycopy(sampled, 0, lights, 0, lights.length);
      RETAINED.put(this, retained);
      retainedBytes += retained;
    } finally {
      // If merging threw, JOINED is still finished so the shared builder is not left mid-draw for
      // the next batch.
      if (joining) JOINED.func_178977_d();
      ForgeHooksClient.setRenderLayer(previous);
    }
  }

  /**
   * Hands records, member offsets and the old and new light values to lightRecords to rewrite
   * lighting in place. It then reloads the records into JOINED and re-uploads them into the
   * existing VBO without calling any renderer.
   */
  private void relight() {
    lightRecords.update(records, offsets, lights, sampled);
    JOINED.func_181668_a(7, format);
    try {
      JOINED.func_178993_a(JOINED.new State(records, new VertexFormat(format)));
    } finally {
      JOINED.func_178977_d();
    }
    buffer.func_181722_a(JOINED.func_178966_f());
    System.arraycopy(sampled, 0, lights, 0, lights.length);
    relights++;
  }

  /**
   * Returns a copy, so callers cannot alter the records that relight later rewrites; records is
   * null before any build and after delete.
   */
  int[] recordCopy() {
    return records.clone();
  }

  /**
   * Draws each member through the per-tile cache inside its own matrix push and pop. A failing
   * tile is reported and skipped so the rest still draw, and the pop in finally keeps the matrix
   * stack balanced.
   */
  private void individual(VehicleOpaqueTileCache cache, VehicleStructure structure,
      float partial) {
    for (TileEntity tile : members) {
      GlStateManager.func_179094_E();
      try {
        cache.draw(tile,
            (TileEntitySpecialRenderer<TileEntity>) TileEntityRendererDispatcher.field_147556_a
                .func_147547_b(tile),
            structure, partial);
      } catch (RuntimeException | LinkageError failure) {
        VehicleCompatibility.warn(tile.func_145838_q(), "opaque tile fallback", failure);
      } finally {
        GlStateManager.func_179121_F();
      }
    }
  }

  /**
   * Repeat calls find no buffer and no RETAINED entry, so retainedBytes is reduced only once.
   */
  void delete() {
    records = null;
    lightRecords = null;
    if (buffer != null) {
      buffer.func_177362_c();
      buffer = null;
    }
    Integer bytes = RETAINED.remove(this);
    if (bytes != null) retainedBytes -= bytes.intValue();
  }

  int size() {
    return members.size();
  }
}
