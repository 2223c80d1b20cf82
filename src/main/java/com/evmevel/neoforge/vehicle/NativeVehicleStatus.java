/*
 * Turns captured screen cells of a vehicle into clickable controller panels and resolves ray hits
 * against them. panels reads each supported screen's settings, frame data and optional display-arm
 * geometry, decides which of its two slots are interactive, and builds a ScreenControlLayout
 * projection for each one; a split primary slot can yield two panels, one for its top rows and one
 * for its bottom rows. Panel.action and the parkedAction overloads move a ray into projection
 * space and pass the sampled column and line to either the autopilot layout or the status layout.
 * appearance builds the reduced tag a captured screen carries, dropping redstone keys and marking
 * slots that show meters or fall back to -1.
 */
package com.evmevel.neoforge.vehicle;

import com.evmevel.display.DisplayArmGeometry;
import com.evmevel.neoforge.ModernHousingTags;
import com.evmevel.neoforge.screen.NativeDisplayArmBlock;
import com.evmevel.neoforge.screen.NativeDisplayArmData;
import com.evmevel.neoforge.screen.NativeScreenBlock;
import com.evmevel.neoforge.screen.NativeScreenCatalog;
import com.evmevel.neoforge.screen.NativeScreenSettings;
import com.evmevel.neoforge.screen.NativeScreenSplitRows;
import com.evmevel.neoforge.screen.NativeYokeScreenBlock;
import com.evmevel.neoforge.transfer.NativeRawCell;
import com.evmevel.neoforge.transfer.NativeTransferSnapshot;
import com.evmevel.persistence.FrameSettings;
import com.evmevel.persistence.ScreenData;
import com.evmevel.screen.ScreenControlLayout;
import com.evmevel.screen.ScreenFamily;
import com.evmevel.screen.SpeedAutopilotPanel;
import com.evmevel.screen.VehicleInstrument;
import com.evmevel.screen.VehicleStatusLayout;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/** Controller panels projected from captured vehicle screen cells. */
public final class NativeVehicleStatus {
  /**
   * One interactive region: the screen cell's position, its facing, the projection that covers the
   * region, and the surface choice shown there, which decides which layout answers hits.
   */
  public record Panel(
      BlockPos pos,
      int facing,
      ScreenControlLayout.Projection projection,
      int choice) {

    /**
     * Moves both ray ends into cell-local space whose origin is the block's lower corner shifted
     * half a block toward negative x and z. For pos (2,5,3) the base is (1.5,5,2.5), so a point at
     * (2.5,5.5,3.5) becomes (1,0.5,1).
     */
    int action(Vec3 start, Vec3 end) {
      Vec3 base = Vec3.atLowerCornerOf(pos).add(-0.5, 0, -0.5);
      return panelAction(choice, projection, start.subtract(base), end.subtract(base));
    }
  }

  /**
   * Choice value that parkedAction hands to panelAction in place of a stored panel choice.
   */
  public static final int SURFACE = -3;

  private static int panelAction(
      int choice,
      ScreenControlLayout.Projection projection,
      Vec3 start,
      Vec3 end) {
    // Samples the ray against the projection to get a column and line. The autopilot choice sends
    // them to SpeedAutopilotPanel, and every other choice goes to the status layout sized for the
    // projection's height; the target comes back unchanged, and parkedAction treats a negative
    // value as a miss.
    ScreenControlLayout.Sample sample = projection.sample(
        start.x,
        start.y,
        start.z,
        end.x,
        end.y,
        end.z);
    return choice == VehicleInstrument.AUTOPILOT.choice
        ? SpeedAutopilotPanel.action(projection.height, sample.column, sample.line)
        : VehicleStatusLayout.forHeight(projection.height).target(
            sample.column,
            sample.line);
  }

  /**
   * Resolves a hit on a parked screen whose two slots may each show the status surface. The
   * primary is tried on the top half first; a negative result falls through to the secondary on
   * the bottom half, which is also tried when the primary is not SURFACE. If the secondary is not
   * SURFACE and the top half gave no hit, the result is -1.
   */
  public static int parkedAction(
      int primary,
      int secondary,
      ScreenControlLayout.Projection projection,
      Vec3 start,
      Vec3 end) {
    if (primary == SURFACE) {
      int top = panelAction(SURFACE, projection.half(true), start, end);
      if (top >= 0) {
        return top;
      }
    }
    return secondary == SURFACE
        ? panelAction(SURFACE, projection.half(false), start, end)
        : -1;
  }

  /** Resolves a hit against a whole status surface projection. */
  public static int parkedAction(
      ScreenControlLayout.Projection projection,
      Vec3 start,
      Vec3 end) {
    return panelAction(SURFACE, projection, start, end);
  }

  /**
   * Finds the parked vehicle connected to this screen and assembles it for the player only when a
   * controller was found; otherwise nothing happens.
   */
  public static void assembleParked(ServerPlayer actor, BlockPos screen) {
    NativeVehicleReserves connected = new NativeVehicleReserves();
    connected.parked(actor.serverLevel(), screen);
    if (connected.controller() != null) {
      NativeVehicleTransfer.assemble(actor, connected.controller());
    }
  }

  /**
   * Only screen blocks qualify, and yoke screens are excluded even though they are screen blocks
   * too.
   */
  public static boolean supports(BlockState state) {
    return state.getBlock() instanceof NativeScreenBlock
        && !(state.getBlock() instanceof NativeYokeScreenBlock);
  }

  public static CompoundTag appearance(BlockState state, CompoundTag raw) {
    CompoundTag result = new CompoundTag();
    // The cast throws for any block that is not a NativeScreenBlock, so supports should hold for
    // the state.
    NativeScreenBlock block = (NativeScreenBlock) state.getBlock();
    NativeScreenSettings settings = NativeScreenSettings.read(raw, NativeScreenCatalog.INSTANCE);
    settings.write(result);
    // Redstone wiring keys are removed from the written settings, so the result describes only how
    // the screen looks.
    for (String key : List.of(
        "DisplayActivation",
        "RedstoneChannels",
        "RedstoneInverted",
        "ChannelLevel",
        "RedstoneChannel",
        "ChannelSignal")) {
      result.remove(key);
    }
    FrameSettings frames = frames(raw);
    frames.write(new ModernHousingTags(result));
    if (block instanceof NativeDisplayArmBlock) {
      NativeDisplayArmData.project(raw, state, result);
    }
    // For each slot, a supported slot with enabled redstone rows gets its meter rows projected and
    // its texture set to -2. Otherwise a choice below -1 that is not reserves, not a flight face
    // and not an interactive selection is reset to -1; choices of -1 or above stay as written.
    for (int slot = 0; slot < 2; slot++) {
      String tag = slot == 0 ? "PrimarySurfaceTexture" : "SecondarySurfaceTexture";
      int selected = result.getInt(tag);
      String rows = slot == 0 ? "RedstonePrimary" : "RedstoneSecondary";
      if (block.family().supportsSlot(slot) && raw.getCompound(rows).getBoolean("Enabled")) {
        NativeVehicleMeters.project(raw, result, rows, block.family().standaloneControlRows(slot));
        result.putInt(tag, -2);
      } else if (selected < -1 && selected != VehicleInstrument.RESERVES.choice
          && !VehicleInstrument.flightFace(selected)
          && !selected(block.family(), settings, raw, slot)) {
        result.putInt(tag, -1);
      }
    }
    boolean armHalf = block instanceof NativeDisplayArmBlock
        && NativeDisplayArmData.read(raw).pose().half;
    // Split rows 2 and 3 each get four meter rows, but only when the family can split for this arm
    // pose, the frames have rows, and that row is published.
    if (NativeScreenSplitRows.supports(block.family(), armHalf)
        && NativeScreenSplitRows.hasRows(frames)) {
      for (int slot = 2; slot < 4; slot++) {
        if (NativeScreenSplitRows.publishes(frames, true, slot)) {
          NativeVehicleMeters.project(raw, result, NativeScreenSplitRows.key(slot), 4);
        }
      }
    }
    return result;
  }

  /**
   * Reads frame settings through the shared catalog's validators for frame, frame surface and
   * split artwork.
   */
  static FrameSettings frames(CompoundTag raw) {
    NativeScreenCatalog catalog = NativeScreenCatalog.INSTANCE;
    return FrameSettings.read(
        new ModernHousingTags(raw),
        catalog::validFrame,
        catalog::validFrameSurface,
        catalog::validSplitArtwork);
  }

  /** Whether the primary slot is split into top and bottom status panels. */
  static boolean splitPanel(ScreenFamily family, FrameSettings frames, boolean armHalf) {
    // Either existing split rows or the frame's split flag with its top and bottom choices is
    // enough, but only if the family can split for this arm pose.
    return NativeScreenSplitRows.supports(family, armHalf)
        && (NativeScreenSplitRows.hasRows(frames)
            || VehicleInstrument.splitPanel(
                frames.split,
                frames.splitTop,
                frames.splitBottom));
  }

  private static boolean selected(
      ScreenFamily family,
      NativeScreenSettings settings,
      CompoundTag raw,
      int slot) {
    String key = slot == 0 ? "RedstonePrimary" : "RedstoneSecondary";
    // Enabled redstone rows always win, so such a slot is never an interactive selection, and
    // neither is a slot the family does not support.
    if (!family.supportsSlot(slot) || raw.getCompound(key).getBoolean("Enabled")) {
      return false;
    }
    int choice = slot == 0 ? settings.primarySurface() : settings.secondarySurface();
    return VehicleInstrument.interactive(choice);
  }

  public static List<Panel> panels(BlockPos pos, BlockState state, CompoundTag raw) {
    // Unsupported states yield an empty list.
    if (!supports(state)) {
      return List.of();
    }
    NativeScreenBlock block = (NativeScreenBlock) state.getBlock();
    NativeScreenSettings settings = NativeScreenSettings.read(raw, NativeScreenCatalog.INSTANCE);
    ScreenData data = settings.scalar();
    ScreenFamily.State shape = block.screenState(state);
    // Display arms take their projection from the arm geometry and pass its half flag to the split
    // test; other screens use the wall or ceiling placement from the settings.
    DisplayArmGeometry arm = block instanceof NativeDisplayArmBlock
        ? NativeDisplayArmData.read(raw).geometry(state)
        : null;
    FrameSettings frames = frames(raw);
    boolean split = splitPanel(block.family(), frames, arm != null && arm.settings.half);
    // Room for at most three panels: the two split halves of slot 0 plus slot 1, or one panel per
    // slot.
    ArrayList<Panel> result = new ArrayList<>(split ? 3 : 2);
    for (int slot = 0; slot < 2; slot++) {
      // Slot 0 is handled whenever it is split, even if it is not itself selected; slot 1 only
      // when selected.
      if ((slot == 0 && split) || selected(block.family(), settings, raw, slot)) {
        ScreenControlLayout.Projection projection = arm == null
            ? ScreenControlLayout.of(
                block.family(),
                shape,
                slot,
                data.smallInput,
                data.wallPosition,
                settings.ceilingMounted(),
                settings.ceilingPosition(),
                false,
                settings.shallowDiagonal())
            : ScreenControlLayout.forArm(arm, slot);
        // A null projection means the slot has no control area, so no panel is made for it.
        if (projection != null) {
          if (slot == 0 && split) {
            // Each split half becomes a panel only when its own choice is interactive. Its
            // projection is rows 2 or 3 carved out of the slot's full projection.
            if (VehicleInstrument.interactive(frames.splitTop)) {
              result.add(new Panel(
                  pos,
                  shape.facing,
                  NativeScreenSplitRows.projection(projection, frames, 2),
                  frames.splitTop));
            }
            if (VehicleInstrument.interactive(frames.splitBottom)) {
              result.add(new Panel(
                  pos,
                  shape.facing,
                  NativeScreenSplitRows.projection(projection, frames, 3),
                  frames.splitBottom));
            }
          } else {
            result.add(new Panel(
                pos,
                shape.facing,
                projection,
                slot == 0 ? settings.primarySurface() : settings.secondarySurface()));
          }
        }
      }
    }
    return List.copyOf(result);
  }

  static List<Panel> panels(NativeTransferSnapshot snapshot) {
    ArrayList<Panel> result = new ArrayList<>();
    // Gathers panels in snapshot order from supported cells; cells without a tile are skipped,
    // since panels reads settings from the tile tag.
    for (NativeRawCell cell : snapshot.cells()) {
      if (supports(cell.state) && cell.hasTile()) {
        result.addAll(NativeVehicleStatus.panels(
            cell.pos,
            cell.state,
            cell.tile()));
      }
    }
    return List.copyOf(result);
  }

  private NativeVehicleStatus() {}
}
