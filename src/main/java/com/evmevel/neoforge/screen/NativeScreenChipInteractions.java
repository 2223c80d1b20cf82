/*
 * Resolves a player's ray against a screen's chip surface and turns it into journal navigation,
 * using group data from NativeScreenChipGroups for plain Screen blocks. available tells whether a
 * chip surface exists for a slot, and activate checks thread, player, permission, slot selection
 * and hit geometry before choosing a side. Integrated families use their own chip mount; joined
 * Screens map the hit column across the whole group and read contents from the group's reader. On
 * the client, activate only reports whether the hit would count; the server does the actual
 * interaction or navigation.
 */
package com.evmevel.neoforge.screen;

import com.evmevel.neoforge.NativeConfigurationAccess;
import com.evmevel.neoforge.EvmeVelBootstrap;
import com.evmevel.neoforge.credentials.NativeCredentialReaderBlock;
import com.evmevel.neoforge.credentials.NativeCredentialReaderEntity;
import com.evmevel.persistence.ScreenData;
import com.evmevel.screen.ScreenChipMount;
import com.evmevel.screen.ScreenControlLayout;
import com.evmevel.screen.ScreenFamily;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.phys.Vec3;

/** Bounds-checked server-authoritative chip hit activation. */
public final class NativeScreenChipInteractions {
  private NativeScreenChipInteractions() {}

  /**
   * Rejects null and NaN or infinite components, so rays handed to the hit maths always hold real
   * coordinates.
   */
  private static boolean finite(Vec3 vector) {
    return vector != null && Double.isFinite(vector.x) && Double.isFinite(vector.y) && Double.isFinite(vector.z);
  }

  /**
   * Returns the screen only if it is the live entity stored in its loaded chunk, its state matches
   * the chunk, and the block family equals the entity family.
   */
  private static NativeScreenEntity screen(Level level, BlockPos pos) {
    var chunk = level.getChunkSource().getChunkNow(pos.getX() >> 4, pos.getZ() >> 4);
    if (chunk == null) return null;
    if (!(chunk.getBlockEntities().get(pos) instanceof NativeScreenEntity tile)
        || tile.inert()
        || tile.isRemoved()
        || tile.getLevel() != level
        || chunk.getBlockState(pos) != tile.getBlockState()
        || !(tile.getBlockState().getBlock() instanceof NativeScreenBlock block)
        || block.family() != tile.family()) return null;
    return tile;
  }

  /**
   * Gives the chip view of a live chip-variant reader at pos, or null for a null position, an
   * unloaded chunk, or any mismatch.
   */
  private static NativeScreenChipView reader(Level level, BlockPos pos) {
    if (pos == null) return null;
    LevelChunk chunk =
        level.getChunkSource().getChunkNow(pos.getX() >> 4, pos.getZ() >> 4);
    if (chunk == null) return null;
    if (!(chunk.getBlockEntities().get(pos) instanceof NativeCredentialReaderEntity tile)
        || tile.inert()
        || tile.isRemoved()
        || tile.getLevel() != level
        || !tile.chip() || tile.getBlockState() != chunk.getBlockState(pos)
        || !(tile.getBlockState().getBlock()
            instanceof NativeCredentialReaderBlock block)
        || !block.chip()) return null;
    return tile.chipView();
  }

  /** Whether the chip surface of the given slot is available on this screen. */
  public static boolean available(NativeScreenEntity owner, int slot) {
    // A screen in display-arm mode never offers a chip surface.
    if (owner == null || owner.getLevel() == null || owner.displayArm()) return false;
    Level level = owner.getLevel();
    if (level instanceof ServerLevel server
        && !server.getServer().isSameThread()) {
      throw new IllegalStateException(
          "Screen chip availability requires server thread");
    }
    // Only one slot can have a chip: slot 1 on a HALF_CONSOLE and slot 0 on every other family.
    if (slot
            != (owner.family() == ScreenFamily.HALF_CONSOLE ? 1 : 0)
        || screen(level, owner.getBlockPos()) != owner) return false;
    if (ScreenChipMount.integrated(owner.family())) return true;
    if (owner.family() != ScreenFamily.SCREEN) return false;
    NativeScreenChipGroups.Group group = NativeScreenChipGroups.group(owner);
    // A joined Screen is available only while its group has a reader that still resolves to a live
    // chip view.
    return group != null && reader(level, group.reader()) != null;
  }

  /** Validates the chip hit and navigates the displayed journal. */
  public static boolean activate(
      NativeScreenEntity owner,
      Player player,
      InteractionHand hand,
      Vec3 localEye,
      Vec3 localEnd) {
    // Only main-hand interactions with finite ray ends are considered.
    if (owner == null || player == null || hand != InteractionHand.MAIN_HAND
        || !finite(localEye) || !finite(localEnd)) return false;
    Level level = owner.getLevel();
    if (level == null) return false;
    if (level instanceof ServerLevel server && !server.getServer().isSameThread()) {
      throw new IllegalStateException(
          "Screen chip interaction requires server thread");
    }
    // Dead, spectating or sneaking players, and players holding the configurizer, are refused so
    // those interactions reach other handlers.
    if (player.level() != level
        || !player.isAlive()
        || player.isSpectator()
        || player.isShiftKeyDown()
        || player.getMainHandItem().is(EvmeVelBootstrap.CONFIGURIZER.get())
        || screen(level, owner.getBlockPos()) != owner) return false;
    ServerPlayer actor = player instanceof ServerPlayer serverPlayer ? serverPlayer : null;
    // The server requires a ServerPlayer with dialog edit permission; the client skips this check
    // and only predicts.
    if (!level.isClientSide
        && (actor == null
            || !NativeConfigurationAccess.canEditDialog(actor, owner))) return false;
    ScreenFamily family = owner.family();
    int slot = family == ScreenFamily.HALF_CONSOLE ? 1 : 0;
    // The slot's chip must be selected and its surface setting must equal -4.
    if (!owner.chips().selected(slot)
        || (slot == 0 ? owner.screenSettings().primarySurface()
                : owner.screenSettings().secondarySurface())
            != -4) return false;
    NativeScreenBlock block = (NativeScreenBlock) owner.getBlockState().getBlock();
    ScreenFamily.State state = block.screenState(owner.getBlockState());
    NativeScreenSettings settings = owner.screenSettings();
    if (ScreenChipMount.integrated(family)) {
      ScreenChipMount.Frame frame = ScreenChipMount.frame(
          family,
          state.facing,
          family == ScreenFamily.DIAGONAL ? state.inverted : state.upper,
          settings.ceilingMounted(),
          settings.ceilingPosition() < 0 ? 1 : settings.ceilingPosition(),
          settings.shallowDiagonal());
      // A hit on the integrated chip frame is handled by the owner's chips directly; a miss falls
      // through to the control-layout sampling below.
      if (frame.hit(
          localEye.x, localEye.y, localEye.z, localEnd.x, localEnd.y, localEnd.z)) {
        return level.isClientSide || owner.chips().interact(actor, hand);
      }
    }
    ScreenData data = settings.scalar();
    boolean deck = family == ScreenFamily.HALF_CONSOLE;
    ScreenControlLayout.Projection projection = ScreenControlLayout.of(
        family,
        state,
        slot,
        data.smallInput,
        data.wallPosition,
        settings.ceilingMounted(),
        settings.ceilingPosition(),
        deck,
        settings.shallowDiagonal());
    ScreenControlLayout.Sample sample = projection.sample(
        localEye.x, localEye.y, localEye.z, localEnd.x, localEnd.y, localEnd.z);
    double column = sample.column;
    // Samples outside the sampled row range or outside the 0 to 128 column span count as misses.
    if (sample.row(12) < 0
        || column < 0 || column > 128.0) return false;

    NativeScreenEntity display = owner;
    NativeScreenChipView contents;
    if (ScreenChipMount.integrated(family)) {
      contents = owner.chips().view();
    } else {
      if (family != ScreenFamily.SCREEN) return false;
      NativeScreenChipGroups.Group group = NativeScreenChipGroups.group(owner);
      if (group == null) return false;
      // For joined Screens the group owner displays the contents, and the hit column is remapped
      // from this member into group-wide coordinates.
      display = screen(level, group.owner());
      if (display == null) return false;
      contents = reader(level, group.reader());
      column = group.column(owner.getBlockPos(), column);
    }
    // The displaying screen may replace or drop the contents, and nothing happens without a
    // journal.
    contents = display.chipDisplay(contents);
    if (contents == null || contents.journal == null) return false;
    // A column below 64 steps back through the journal and any other column steps forward.
    return level.isClientSide
        || display.chips().navigate(
            actor, owner, contents, column < 64.0 ? -1 : 1);
  }
}
