/*
 * Decides whether a pane of flat programmable glass, or of the diagonal glass identified by its
 * registry key, can carry a vehicle display. It builds Panel records either from a saved snapshot
 * tag (when glass is moved) or from a live block entity. It also resolves a player's click by
 * tracing the eye-to-look segment into the panel's local pixel frame, then sends the hit to
 * navigation or to vehicle assembly. All helpers are static and share no state; Panel holds
 * everything a hit test needs.
 */
package com.evmevel.neoforge.glass;

import com.evmevel.neoforge.ModernFinishCatalog;
import com.evmevel.neoforge.ModernHousingTags;
import com.evmevel.neoforge.shape.NativeDiagonalWallBlock;
import com.evmevel.neoforge.shape.NativeDiagonalWallGeometry;
import com.evmevel.neoforge.shape.NativeDiagonalWallTopology;
import com.evmevel.neoforge.shape.NativeWallEntity;
import com.evmevel.neoforge.shape.NativeWallGeometry;
import com.evmevel.neoforge.vehicle.NativeVehicleReserves;
import com.evmevel.neoforge.vehicle.NativeVehicleTransfer;
import com.evmevel.persistence.PanelGlassSettings;
import com.evmevel.persistence.ProgrammableGlassSettings;
import com.evmevel.persistence.WallSettings;
import com.evmevel.render.PanelDepthPolicy;
import com.evmevel.screen.GlassVehicleDisplay;
import com.evmevel.screen.SpeedAutopilotPanel;
import com.evmevel.screen.VehicleInstrument;
import com.evmevel.screen.VehicleStatusLayout;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.phys.Vec3;

public final class NativeGlassDisplay {
  /**
   * Diagonal glass is matched by registry key rather than by block class, because the diagonal
   * wall block class is not specific to glass.
   */
  private static final ResourceLocation DIAGONAL =
      ResourceLocation.parse("evmevel:programmable_diagonal_glass");

  public static int sanitize(int choice) { return GlassVehicleDisplay.clamp(choice); }

  /**
   * Any choice that clamps to 0 removes the key entirely, so a pane with no display leaves no
   * entry; fromSnapshot reads a missing key as 0 through getInt.
   */
  public static void writeChoice(CompoundTag tag, int choice) {
    if (sanitize(choice) == 0) tag.remove("GlassVehicleDisplay");
    else tag.putInt("GlassVehicleDisplay", choice);
  }

  /**
   * Corner glass is excluded even where it would pass the NativeGlassBlock check.
   */
  public static boolean isFlat(BlockState state) {
    return state.getBlock() instanceof NativeGlassBlock
        && !(state.getBlock() instanceof NativeCornerGlassBlock);
  }

  public static boolean isDiagonal(BlockState state) {
    return BuiltInRegistries.BLOCK.getKey(state.getBlock()).equals(DIAGONAL);
  }

  public static boolean block(BlockState state) { return isFlat(state) || isDiagonal(state); }

  /**
   * Flat glass must be available, have no contact visual and hold no fluid on either side.
   * Diagonal glass must not be removed and must be empty on both sides. It is checked with choice
   * 0, so a wide-half pose (mode 2) is never accepted here.
   */
  public static boolean carries(BlockEntity owner) {
    if (owner instanceof NativeGlassEntity glass && isFlat(glass.getBlockState())) {
      return glass.available() && glass.visual().contact() == null
          && !glass.containedFluids().occupied(0) && !glass.containedFluids().occupied(1);
    }
    if (owner instanceof NativeWallEntity wall && isDiagonal(wall.getBlockState())
        && !wall.isRemoved()) {
      return diagonalSupported(wall.wallAppearance().geometry(), 0)
          && !wall.containedFluids().occupied(0) && !wall.containedFluids().occupied(1);
    }
    return false;
  }

  private static WallSettings wall(CompoundTag tag) {
    return WallSettings.read(new ModernHousingTags(tag));
  }

  /**
   * Guard before a pane is moved: it rejects a null tag, waterlogging in either the block state or
   * the tag, and a fluid stored on either side.
   */
  public static void requireSnapshot(BlockState state, CompoundTag raw) {
    if (raw == null || (state.hasProperty(BlockStateProperties.WATERLOGGED)
        && state.getValue(BlockStateProperties.WATERLOGGED)) || raw.getBoolean("Waterlogged")
        || raw.getCompound("ContainedFluids").contains("Side0")
        || raw.getCompound("ContainedFluids").contains("Side1")) {
      throw new IllegalArgumentException("Moving Glass requires a dry installed pane");
    }
    if (isDiagonal(state)) {
      WallSettings settings = wall(raw);
      // Only a straight, full-height, unfilled diagonal pane with join 0 or 1 may move;
      // fromSnapshot returns null for the same cases instead of throwing.
      if (settings.halfHeight || settings.fill != 0 || settings.join > 1) {
        throw new IllegalArgumentException(
            "Moving Diagonal Glass needs a straight full-height pane");
      }
    }
  }

  /**
   * Returns null for anything but diagonal glass; the fullWidth setting selects initial topology
   * variant 1 rather than 0.
   */
  public static NativeDiagonalWallGeometry.Geometry diagonalGeometry(BlockState state,
      CompoundTag raw) {
    if (!isDiagonal(state)) return null;
    WallSettings settings = wall(raw);
    return NativeDiagonalWallGeometry.build(NativeDiagonalWallTopology.initial(state,
        settings.fullWidth ? 1 : 0));
  }

  /**
   * Rebuilds a panel from saved data. It returns null when the sanitized choice is 0 or the block
   * is neither glass kind.
   */
  public static Panel fromSnapshot(BlockPos pos, BlockState state, CompoundTag raw) {
    int choice = sanitize(raw.getInt("GlassVehicleDisplay"));
    if (choice == 0) return null;
    if (isFlat(state)) {
      ProgrammableGlassSettings appearance = NativeGlassSettings.read(raw).glass();
      return new Panel(pos, choice, appearance.tint, NativeGlassService.canonicalFacing(state),
          PanelDepthPolicy.offset(state.getValue(NativeGlassBlock.DEPTH)), false, false, 0,
          appearance.framed);
    }
    if (isDiagonal(state)) {
      WallSettings settings = wall(raw);
      if (settings.halfHeight || settings.fill != 0 || settings.join > 1) return null;
      PanelGlassSettings appearance = PanelGlassSettings.read(new ModernHousingTags(raw),
          value -> value == -1 || ModernFinishCatalog.validChoice(value) ? value : -1);
      return new Panel(pos, choice, appearance.tint, state.getValue(NativeDiagonalWallBlock.FACING),
          0, true, state.getValue(NativeDiagonalWallBlock.INVERTED),
          settings.fullWidth ? 16 : 8, appearance.framed);
    }
    return null;
  }

  /**
   * Keeps the flat pane's ROTATED flag and DEPTH in step with a new facing. Example: NORTH with
   * CLOCKWISE_180 becomes SOUTH; this is on the Z axis, so the canonical facing is NORTH. SOUTH
   * differs from it, so depth 1 becomes 2. Depth 0 never changes.
   */
  public static BlockState rotate(BlockState state, Rotation rotation) {
    Direction facing = rotation.rotate(NativeGlassService.canonicalFacing(state));
    boolean rotated = facing.getAxis() == Direction.Axis.X;
    Direction canonical = rotated ? Direction.EAST : Direction.NORTH;
    int depth = state.getValue(NativeGlassBlock.DEPTH);
    if (facing != canonical && depth != 0) depth = 3 - depth;
    return state.setValue(NativeGlassBlock.ROTATED, rotated)
        .setValue(NativeGlassBlock.DEPTH, depth);
  }

  public static boolean diagonalSupported(NativeWallGeometry geometry, int choice) {
    if (!(geometry instanceof NativeDiagonalWallGeometry.Geometry diagonal)) return false;
    NativeDiagonalWallGeometry.Pose pose = diagonal.pose();
    // The wide-half pose (mode 2) is allowed only for the navigation choice -5; any fill or join
    // rules the geometry out.
    return (pose.mode() != 2 || choice == -5)
        && pose.fill() == 0 && pose.join() == null;
  }

  /**
   * The live counterpart of fromSnapshot, reading the current visual and settings. Span follows
   * the pose mode: 2 gives 0 (wide-half faces), 1 gives 16, anything else 8.
   */
  public static Panel live(BlockEntity tile) {
    if (tile instanceof NativeGlassEntity glass && isFlat(glass.getBlockState())
        && glass.available()) {
      NativeFlatGlassVisual visual = glass.visual();
      NativeGlassSettings settings = visual.settings();
      return settings.vehicleDisplay() == 0 || visual.contact() != null ? null
          : new Panel(glass.getBlockPos(), settings.vehicleDisplay(), settings.glass().tint,
              visual.facing(), PanelDepthPolicy.offset(visual.pose().depth), false,
              false, 0, settings.glass().framed);
    }
    if (tile instanceof NativeWallEntity wall && wall.vehicleDisplay() != 0
        && isDiagonal(wall.getBlockState())
        && wall.wallAppearance().geometry() instanceof NativeDiagonalWallGeometry.Geometry geometry
        && diagonalSupported(geometry, wall.vehicleDisplay())) {
      NativeDiagonalWallGeometry.Pose pose = geometry.pose();
      PanelGlassSettings appearance = wall.panelGlassSettings();
      return new Panel(wall.getBlockPos(), wall.vehicleDisplay(), appearance.tint, pose.facing(), 0,
          true, pose.inverted(), pose.mode() == 2 ? 0 : pose.mode() == 1 ? 16 : 8,
          appearance.framed);
    }
    return null;
  }

  public static boolean use(Level level, BlockPos pos, Player player) {
    // Sneaking skips panel handling so the normal block interaction applies.
    if (player.isShiftKeyDown()) return false;
    BlockEntity tile = level.getBlockEntity(pos);
    Panel panel = live(tile);
    if (panel == null) return false;
    Vec3 from = player.getEyePosition();
    // Reach is capped at 8 blocks even when the player's interaction range is longer.
    Vec3 to = from.add(player.getLookAngle().scale(
        Math.min(8, player.blockInteractionRange())));
    if (panel.choice() == -5) {
      int action = panel.navigationAction(from, to);
      return action != 0 && NativeGlassNavigation.use(player, tile, action);
    }
    // Apart from navigation, only the status instrument responds to clicks here.
    if (panel.choice() != VehicleInstrument.STATUS.choice) return false;
    int action = panel.action(from, to);
    if (action < 0) return false;
    // Action 1 assembles the vehicle parked at this position, only on the server and only where
    // the player may interact.
    if (action == 1 && player instanceof ServerPlayer actor && level.mayInteract(player, pos)) {
      NativeVehicleReserves reserves = new NativeVehicleReserves();
      reserves.parked(level, pos);
      if (reserves.controller() != null) NativeVehicleTransfer.assemble(actor, reserves.controller());
    }
    // Any hit on the status panel consumes the click, even when nothing is assembled.
    return true;
  }

  private NativeGlassDisplay() {}

  /** A display panel installed in a glass block; hits are resolved in its local pixel frame. */
  public record Panel(BlockPos pos, int choice, int tint, Direction facing,
      int depth, boolean diagonal, boolean inverted, int span, boolean framed) {
    /**
     * Index 0 is the front face and index 1 the rear; hit depends on this order.
     */
    public double[][] faces() {
      if (!diagonal) return GlassVehicleDisplay.flatFaces(framed);
      return span == 0 ? GlassVehicleDisplay.wideHalfFaces(inverted, framed)
          : GlassVehicleDisplay.diagonalFaces(inverted, span, framed);
    }

    /**
     * Converts a world position into the panel's pixel frame, at 16 pixels per block: the first
     * value runs across the face, the second runs up and the third runs into the pane minus the
     * depth offset. Example: facing NORTH at block-local (0.5, 0.25, 0.75) with depth 2 gives (8,
     * 4, 10).
     */
    public double[] frame(Vec3 position) {
      Vec3 local = position.subtract(Vec3.atLowerCornerOf(pos));
      // Only y is scaled here; x and z are scaled per facing because some facings mirror them
      // first.
      double x = local.x, y = local.y * 16D, z = local.z;
      return switch (facing) {
        case NORTH -> new double[]{x * 16D, y, z * 16D - depth};
        case EAST -> new double[]{z * 16D, y, (1 - x) * 16D - depth};
        case SOUTH -> new double[]{(1 - x) * 16D, y, (1 - z) * 16D - depth};
        case WEST -> new double[]{(1 - z) * 16D, y, x * 16D - depth};
        default -> throw new IllegalStateException("Glass panel requires horizontal facing");
      };
    }

    /**
     * Returns -1 for a non-interactive instrument or a miss. Otherwise the hit goes to the
     * autopilot or status layout, sized for a 128-pixel canvas.
     */
    public int action(Vec3 from, Vec3 to) {
      if (!VehicleInstrument.interactive(choice)) return -1;
      double[] hit = hit(from, to);
      if (hit == null) return -1;
      return choice == VehicleInstrument.AUTOPILOT.choice
          ? SpeedAutopilotPanel.action(128, hit[0], hit[1])
          : VehicleStatusLayout.forHeight(128).target(hit[0], hit[1]);
    }

    /**
     * Returns 0 for no action. Hit coordinates are divided by 128 before they reach the navigation
     * canvas.
     */
    public int navigationAction(Vec3 from, Vec3 to) {
      if (choice != -5) return 0;
      double[] hit = hit(from, to);
      return hit == null ? 0 : NativeGlassNavigation.canvas(this)
          .action(hit[0] / 128.0,
              hit[1] / 128.0);
    }

    /**
     * Tests the front face directly and the rear face with turned coordinates. When both are hit,
     * the one with the smaller third value wins, and the front wins a tie.
     */
    private double[] hit(Vec3 from, Vec3 to) {
      double[][] faces = faces();
      double[] a = frame(from), b = frame(to);
      double[] front = GlassVehicleDisplay.hit(faces[0], a, b);
      double[] rear = GlassVehicleDisplay.hit(faces[1], GlassVehicleDisplay.turned(a),
          GlassVehicleDisplay.turned(b));
      if (front == null) return rear;
      if (rear == null || front[2] <= rear[2]) return front;
      return rear;
    }
  }
}
