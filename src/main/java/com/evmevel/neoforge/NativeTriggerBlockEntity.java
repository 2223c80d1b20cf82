/*
 * Backs a trigger block whose displayed face texture follows a redstone level. The level is the
 * higher of a value pushed in through a channel bank (setChannelLevel) and a value read from the
 * six neighbouring blocks (tickLocalInput, run only after the input is marked dirty). Whenever
 * either level or the configuration changes, publishVisual rebuilds the volatile model state that
 * modelSettings hands to rendering. The channel bank is registered with NativeRedstoneChannels on
 * load on the server, unregistered on removal or chunk unload, and reported again whenever
 * configure or configureCopied replaces it.
 */
package com.evmevel.neoforge;

import com.evmevel.neoforge.copifier.NativeCopifierHousingEdit;
import com.evmevel.neoforge.copifier.NativeCopifierTriggerEdit;
import com.evmevel.neoforge.redstone.NativeChannelMember;
import com.evmevel.neoforge.redstone.NativeRedstoneChannels;
import com.evmevel.neoforge.redstone.NativeSignalUpdateBatch;
import com.evmevel.persistence.TriggerState;
import com.evmevel.redstone.ChannelList;
import com.evmevel.ui.ProgrammableBlockDialog.State;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public final class NativeTriggerBlockEntity extends ProgrammableBlockEntity implements NativeChannelMember {
  private TriggerState trigger = TriggerState.read(new ModernHousingTags(new CompoundTag()),
      ModernFinishCatalog::storedChoice);
  private ChannelList channels = ChannelList.EMPTY;
  private int channelLevel;
  private int localLevel;
  private boolean localDirty = true;
  private volatile State visual = triggerDefaults();

  public NativeTriggerBlockEntity(BlockPos pos, BlockState state) {
    super(EvmeVelBootstrap.TRIGGER_ENTITY.get(), pos, state, triggerDefaults());
  }

  public static State triggerDefaults() {
    return new State(0, 0, false, new int[] { -1, -1, -1, -1, -1, -1 }, -1);
  }

  public TriggerState triggerState() {
    return trigger;
  }

  @Override
  public ChannelList getRedstoneChannels() {
    return channels;
  }

  @Override
  public BlockEntity channelBlockEntity() {
    return this;
  }

  public int signalLevel() {
    return Math.max(channelLevel, localLevel);
  }

  @Override
  public State modelSettings() {
    return visual;
  }

  private void publishVisual() {
    // Slot 0 shows the housing's own main texture as the off look; slots 1 and 2 show the low and
    // medium choices, and any other slot shows the on choice. Only the third face entry carries
    // the chosen texture, and the other five use the sides choice.
    int slot = TriggerState.visibleSlot(trigger.bands, trigger.exact, signalLevel());
    int main = slot == 0 ? settings().mainTexture
        : slot == 1 ? trigger.low : slot == 2 ? trigger.medium : trigger.on;
    int[] faces = new int[] { trigger.sides, trigger.sides, main, trigger.sides, trigger.sides, trigger.sides };
    visual = new State(main, settings().layout, trigger.frontOnly, faces, -1);
    refresh();
  }

  /** Collects the housing fields plus the trigger state and channel bank for copying. */
  public CompoundTag copiedSettings() {
    CompoundTag fields = copiedHousingFields();
    trigger.write(new ModernHousingTags(fields));
    fields.putIntArray("RedstoneChannels", channels.toArray());
    fields.putInt("RedstoneChannel", channels.first());
    return fields;
  }

  /** Applies copied trigger settings together with the housing metadata. */
  public boolean configureCopied(CompoundTag values) {
    // Copies are refused unless the code runs on the server thread, the channel registry is open,
    // and this entity is still loaded and is the one stored at its position.
    if (!(level instanceof ServerLevel world) || !world.getServer().isSameThread()
        || !NativeRedstoneChannels.open(world) || isRemoved() || !level.hasChunkAt(worldPosition)
        || level.getBlockEntity(worldPosition) != this) {
      return false;
    }
    NativeCopifierTriggerEdit.Plan plan;
    try {
      // The plan is built from this block's current copyable fields merged with the incoming
      // values; a refused value surfaces as IllegalArgumentException and leaves the block
      // unchanged.
      plan = NativeCopifierTriggerEdit.prepare(copiedSettings(), values);
    } catch (IllegalArgumentException refused) {
      return false;
    }
    if (!plan.applicable()) {
      return false;
    }
    NativeCopifierHousingEdit.Plan metadata = plan.metadata();
    // Housing metadata is installed before any trigger field changes, so a failure here returns
    // false with the trigger state and channel bank untouched.
    if (!installCopiedMetadata(metadata.frames(), metadata.channels(), metadata.transmissionRange(),
        metadata.localRedstone(), metadata.transmittedChannels())) {
      return false;
    }
    NativeRedstoneChannels.batch(world, () -> {
      // The old bank is compared before it is overwritten, so channelsChanged fires only when the
      // bank really differs.
      boolean changed = !channels.equals(metadata.channels());
      trigger = plan.trigger();
      channels = metadata.channels();
      updateSettings(new State(plan.off(), settings().layout, settings().facesEnabled, settings().faces(), -1));
      if (changed) {
        NativeRedstoneChannels.channelsChanged(this);
      }
      // The visual is rebuilt after the batch's signal updates settle, so it reflects the levels
      // those updates produce.
      NativeSignalUpdateBatch.afterSignals(this, this::publishVisual);
    });
    return true;
  }

  /** Validates and applies a trigger configuration and its channel bank. */
  public boolean configure(int off, TriggerState next, ChannelList bank) {
    // The exact level must be -1 or 0..15; any failed check returns false before a field changes.
    if (bank == null || next == null || next.exact < -1 || next.exact > 15
        || !TriggerState.validArtwork(next.artworkModes(), next.artworkSpeeds())) {
      return false;
    }
    for (int choice : new int[] { off, next.on, next.low, next.medium, next.sides }) {
      if (!ModernFinishCatalog.validChoice(choice)) {
        return false;
      }
    }
    boolean changed = !channels.equals(bank);
    trigger = next;
    channels = bank;
    super.apply(new State(off, settings().layout, settings().facesEnabled, settings().faces(), -1));
    publishVisual();
    // Channel registration is only touched on the server; a client-side call still updates the
    // fields and visual.
    if (changed && level != null && !level.isClientSide) {
      NativeRedstoneChannels.channelsChanged(this);
    }
    return true;
  }

  @Override
  public void setChannelLevel(int value) {
    // Clamps to 0..15, so 20 becomes 15 and -3 becomes 0; an unchanged value skips the visual
    // rebuild.
    int bounded = Math.max(0, Math.min(15, value));
    if (channelLevel == bounded) {
      return;
    }
    channelLevel = bounded;
    publishVisual();
  }

  public void localInputChanged() {
    localDirty = true;
  }

  /** Recomputes the local redstone input from the six neighbours when it was marked dirty. */
  public void tickLocalInput() {
    if (!localDirty || level == null || level.isClientSide || isRemoved() || !level.hasChunkAt(worldPosition)
        || level.getBlockEntity(worldPosition) != this) {
      return;
    }
    // Cleared before reading, so later ticks do nothing until localInputChanged or onLoad marks
    // the input dirty again.
    localDirty = false;
    int result = 0;
    for (Direction side : Direction.values()) {
      BlockPos neighbor = worldPosition.relative(side);
      if (!level.hasChunkAt(neighbor)) {
        continue;
      }
      BlockState state = level.getBlockState(neighbor);
      // For a neighbour that shouldCheckWeakPower accepts, the level is the strongest direct
      // signal from the blocks around that neighbour; otherwise it is the neighbour's own signal
      // toward this side.
      if (state.shouldCheckWeakPower(level, neighbor, side)) {
        for (Direction strong : Direction.values()) {
          BlockPos source = neighbor.relative(strong);
          if (level.hasChunkAt(source)) {
            result = Math.max(result,
                level.getBlockState(source).getDirectSignal(level, source, strong));
          }
        }
      } else {
        result = Math.max(result, state.getSignal(level, neighbor, side));
      }
      // 15 is the highest level, so the remaining sides cannot raise the result.
      if (result >= 15) {
        break;
      }
    }
    result = Math.min(15, result);
    if (localLevel != result) {
      localLevel = result;
      publishVisual();
    }
  }

  @Override
  public void onLoad() {
    super.onLoad();
    // Forces a fresh neighbour read on the first tick, since the saved local level may be out of
    // date.
    localDirty = true;
    if (level != null && !level.isClientSide) {
      NativeRedstoneChannels.queueRegistration(this);
    }
  }

  @Override
  public void setRemoved() {
    NativeRedstoneChannels.unregister(this);
    super.setRemoved();
  }

  @Override
  public void onChunkUnloaded() {
    NativeRedstoneChannels.unregister(this);
    super.onChunkUnloaded();
  }

  @Override
  protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
    super.loadAdditional(tag, registries);
    trigger = TriggerState.read(new ModernHousingTags(tag), ModernFinishCatalog::storedChoice);
    // Older data with only a single RedstoneChannel value becomes a one-channel bank, and negative
    // values are clamped to 0; the same fallback replaces a malformed array.
    ChannelList fallback = ChannelList.of(Math.max(0, tag.getInt("RedstoneChannel")));
    try {
      channels = tag.contains("RedstoneChannels", Tag.TAG_INT_ARRAY)
          ? ChannelList.of(tag.getIntArray("RedstoneChannels"))
          : fallback;
    } catch (IllegalArgumentException malformed) {
      channels = fallback;
    }
    // Without ChannelLevel, the boolean ChannelSignal maps to 15 when true and 0 when false.
    channelLevel = tag.contains("ChannelLevel", Tag.TAG_INT)
        ? Math.max(0, Math.min(15, tag.getInt("ChannelLevel")))
        : tag.getBoolean("ChannelSignal") ? 15 : 0;
    localLevel = Math.max(0, Math.min(15, tag.getInt("TriggerLocalLevel")));
    localDirty = true;
    // Repeats publishVisual's slot and face choice, but requests a model data update instead of
    // calling refresh.
    int slot = TriggerState.visibleSlot(trigger.bands, trigger.exact, signalLevel());
    int main = slot == 0 ? settings().mainTexture
        : slot == 1 ? trigger.low : slot == 2 ? trigger.medium : trigger.on;
    visual = new State(main, settings().layout, trigger.frontOnly,
        new int[] { trigger.sides, trigger.sides, main, trigger.sides, trigger.sides, trigger.sides }, -1);
    requestModelDataUpdate();
  }

  @Override
  protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
    super.saveAdditional(tag, registries);
    trigger.write(new ModernHousingTags(tag));
    tag.putIntArray("RedstoneChannels", channels.toArray());
    // Both the array and its first entry are written, and both the level and a boolean, so either
    // loading path in loadAdditional finds its key.
    tag.putInt("RedstoneChannel", channels.first());
    tag.putInt("ChannelLevel", channelLevel);
    tag.putBoolean("ChannelSignal", channelLevel > 0);
    tag.putInt("TriggerLocalLevel", localLevel);
  }
}
