/*
 * Block entity that stores a programmable cube's look: main texture, layout, per-face textures,
 * side texture, tile-side flag and texture join settings. A retainedSettings tag holds every other
 * saved key. Edits arrive through apply, setTextureJoin or the copied-metadata methods. apply and
 * setTextureJoin mark the entity changed, request new model data and send a block update. Saving
 * merges retainedSettings first and then writes the housing fields over it, and loading rebuilds
 * both from the tag. The saved tag is also carried on item stacks through data components, and
 * getModelData hands the settings and joined faces to the renderer.
 */
package com.evmevel.neoforge;

import com.evmevel.neoforge.fluid.NativeFluidWorld;
import com.evmevel.neoforge.shape.NativeWallEntity;
import com.evmevel.neoforge.shape.NativeWallLayouts;
import com.evmevel.persistence.FrameSettings;
import com.evmevel.persistence.HousingSettings;
import com.evmevel.redstone.ChannelList;
import com.evmevel.surface.TextureJoinOwner;
import com.evmevel.surface.TextureJoinSettings;
import com.evmevel.ui.ProgrammableBlockDialog;

import java.util.List;
import java.util.Objects;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponentMap;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.client.model.data.ModelData;
import net.neoforged.neoforge.client.model.data.ModelProperty;

public class ProgrammableBlockEntity extends BlockEntity implements
    TextureJoinOwner {
  /**
   * Model data keys the renderer reads: the look settings and the computed face joins.
   */
  public static final ModelProperty<ProgrammableBlockDialog.State>
      SETTINGS =
      new ModelProperty<>();
  public static final ModelProperty<JoinedCubeFaces> JOINED =
      new ModelProperty<>();
  /**
   * Both are replaced as whole objects and never mutated here; volatile makes each new reference
   * visible to any thread that reads it.
   */
  private volatile JoinedCubeFaces joinedFaces = JoinedCubeFaces.NONE;
  private volatile ProgrammableBlockDialog.State settings;
  /**
   * -1 until a loaded tag supplies a side texture; only subclasses read or set it, through
   * sideTexture().
   */
  private int sideTexture = -1;
  /**
   * rawLayout keeps the layout number as given, while tileSides is true only when that layout is
   * 1; both change only on a real layout change or a load.
   */
  private int rawLayout = 1;
  private boolean tileSides = true;
  private TextureJoinSettings textureJoin = TextureJoinSettings.DEFAULT;

  public @Override TextureJoinSettings textureJoin() {return textureJoin;}

  public @Override void setTextureJoin(TextureJoinSettings next) {
    // An equal value returns early, so no save, model rebuild or block update is triggered.
    if (textureJoin().equals(next)) return;
    textureJoin = Objects.requireNonNull(next);
    // Wall subclasses are also passed to NativeWallLayouts.invalidate and NativeFluidWorld.queue
    // before the refresh.
    if (this instanceof NativeWallEntity wall) {
      NativeWallLayouts.invalidate(wall);
      NativeFluidWorld.queue(wall);
    }
    refresh();
  }

  /**
   * Holds every saved key the housing code does not own, so those keys survive a load and save
   * round trip; installCopiedMetadata edits it.
   */
  private CompoundTag retainedSettings = new CompoundTag();

  public ProgrammableBlockEntity(BlockPos pos, BlockState state) {
    // New placements start from cubeDefaults, not defaults.
    this(EvmeVelBootstrap.PROGRAMMABLE_ENTITY.get(), pos, state,
        cubeDefaults());
  }

  protected ProgrammableBlockEntity(BlockEntityType<?> type, BlockPos pos,
                                    BlockState state,
                                    ProgrammableBlockDialog.State initial) {
    super(type, pos, state);
    settings = initial;
    rawLayout = initial.layout;
    tileSides = initial.layout == 1;
  }

  protected ProgrammableBlockDialog.State modelSettings() {return settings;}

  public static ProgrammableBlockDialog.State defaults() {
    // Main texture 0, layout 1, faces off and all six faces -1; cubeDefaults differs only in
    // taking its main texture from the catalog.
    return new ProgrammableBlockDialog.State(
        0, 1, false,
        new int[]{-1, -1, -1, -1, -1, -1}, -1);
  }

  public static ProgrammableBlockDialog.State cubeDefaults() {
    return new ProgrammableBlockDialog.State(
        ModernFinishCatalog.defaultProgrammableBlock(), 1,
        false, new int[]{-1, -1, -1, -1, -1, -1}, -1);
  }

  public ProgrammableBlockDialog.State settings() {return settings;}

  protected final int sideTexture() {return sideTexture;}

  protected final void setSideTexture(int value) {sideTexture = value;}

  public JoinedCubeFaces joinedFaces() {return joinedFaces;}

  public boolean publishJoined(JoinedCubeFaces next) {
    // Returns false when nothing changed so callers can skip work; only on the client is the block
    // update sent, to re-render with the new joins.
    if (joinedFaces.equals(next)) return false;
    joinedFaces = next;
    requestModelDataUpdate();
    if (level != null && level.isClientSide) {
      level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_CLIENTS);
    }
    return true;
  }

  protected final void refresh() {
    // Joins are cleared because they were computed for the old look and must be worked out again.
    joinedFaces = JoinedCubeFaces.NONE;
    setChanged();
    requestModelDataUpdate();
    if (level != null) {
      level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_ALL);
    }
  }

  public void apply(ProgrammableBlockDialog.State value) {
    // refresh runs only when updateSettings reports a difference.
    if (updateSettings(value)) {
      refresh();
    }
  }

  protected final boolean updateSettings(ProgrammableBlockDialog.State value) {
    var faces = value.faces();
    for (var i = 0; i < 6; ++i) {
      // Negative face choices collapse to -1 and the rest go through storedChoice, so the
      // comparison below sees stored values; a request that differs only before normalisation
      // changes nothing.
      faces[i] = faces[i] < 0 ? -1 : ModernFinishCatalog.storedChoice(faces[i]);
    }
    var main = ModernFinishCatalog.storedChoice(value.mainTexture);
    var changed = settings.mainTexture != main || settings.layout != value.layout ||
        settings.facesEnabled != value.facesEnabled;
    for (var i = 0; i < 6 && !changed; ++i) {
      if (settings.face(i) != faces[i]) changed = true;
    }
    if (!changed) return false;
    // rawLayout and tileSides follow the dialog only on a real layout change, so a loaded raw
    // layout survives edits that touch only textures.
    if (settings.layout != value.layout) {
      rawLayout = value.layout;
      tileSides = value.layout == 1;
    }
    // The last field is written as -1 here.
    settings = new ProgrammableBlockDialog.State(main, value.layout, value.facesEnabled,
        faces, -1);
    return true;
  }

  protected final CompoundTag copiedHousingFields() {
    var fields = new CompoundTag();
    // Writing the fields into a scratch tag and reading them back gives the same normalised
    // housing a saved and reloaded entity would have; snapshot then joins it with the retained
    // keys, and the texture join is written last.
    HousingSettings.write(new ModernHousingTags(fields), settings.mainTexture,
        sideTexture, rawLayout, tileSides, settings.facesEnabled, settings.faces());
    var housing = HousingSettings.read(new ModernHousingTags(fields),
        settings.mainTexture, tileSides, ModernFinishCatalog::storedChoice,
        ModernFinishCatalog::validChoice);
    var snapshot =
        NativeCopiedHousingMetadata.snapshot(housing, retainedSettings);
    textureJoin().write(new ModernHousingTags(snapshot));
    return snapshot;
  }

  protected final boolean installCopiedMetadata(FrameSettings frames,
                                                ChannelList channels,
                                                int range, boolean local,
                                                ChannelList transmitted) {
    // Refuses unless on the server thread, in a loaded chunk, still the entity registered at its
    // position, not removed, and with metadata that NativeCopiedHousingMetadata.valid accepts.
    if (!(level instanceof ServerLevel server) ||
        (!server.getServer().isSameThread() ||
            !level.hasChunkAt(worldPosition) ||
            level.getBlockEntity(worldPosition) != this ||
            isRemoved() ||
            !NativeCopiedHousingMetadata.valid(frames, channels, range,
                transmitted))) return false;
    try {
      // retainedSettings is replaced only when edit returns; an IllegalArgumentException leaves it
      // as it was and reports false.
      retainedSettings = NativeCopiedHousingMetadata.edit(retainedSettings,
          frames, channels, range, local, transmitted);
      return true;
    } catch (IllegalArgumentException unsupported) {
      return false;
    }
  }

  public final boolean configureCopiedMetadata(FrameSettings frames,
                                               ChannelList channels,
                                               int range, boolean local,
                                               ChannelList transmitted) {
    if (!installCopiedMetadata(frames, channels, range, local, transmitted)) {
      return false;
    }
    // installCopiedMetadata does not mark the entity changed, so this wrapper adds setChanged to
    // get the edit saved; no model update or block update is sent.
    setChanged();
    return true;
  }

  @Override
  protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
    super.loadAdditional(tag, registries);
    // The tag is kept without its identity, component and NeoForge data keys, so stale copies of
    // those are not merged back on save.
    retainedSettings = tag.copy();
    for (var key : List.of("id", "x", "y", "z", "components", "NeoForgeData",
        "neoforge:attachments")) {
      retainedSettings.remove(key);
    }
    // read receives the current main texture and tileSides along with the catalog's storedChoice
    // and validChoice checks.
    var saved = HousingSettings.read(new ModernHousingTags(tag),
        settings.mainTexture, tileSides, ModernFinishCatalog::storedChoice,
        ModernFinishCatalog::validChoice);
    textureJoin = TextureJoinSettings.read(new ModernHousingTags(tag));
    rawLayout = saved.rawLayout;
    tileSides = saved.tileSides;
    sideTexture = saved.sideTexture;
    settings = new ProgrammableBlockDialog.State(saved.mainTexture, saved.layout(), saved.facesEnabled,
        saved.faces(), -1);
    // Joins and model data are reset after a load, and on the client a full block update
    // re-renders the new look, for example after a server sync.
    joinedFaces = JoinedCubeFaces.NONE;
    housingLoaded();
    requestModelDataUpdate();
    if (level != null && level.isClientSide) {
      level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_ALL);
    }
  }

  /**
   * Hook for subclasses, run after the housing fields are set and before the model data update.
   */
  protected void housingLoaded() {}

  @Override
  protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
    super.saveAdditional(tag, registries);
    // Retained keys go in first, so the texture join and housing fields written next replace any
    // stale copies with the same names.
    tag.merge(retainedSettings);
    textureJoin.write(new ModernHousingTags(tag));
    HousingSettings.write(new ModernHousingTags(tag), settings.mainTexture,
        sideTexture, rawLayout, tileSides, settings.facesEnabled, settings.faces());
  }

  /**
   * A stack that carries its settings under "BlockEntityTag" in its custom data (a copied-settings
   * craft) places with them, as block entity data places; that component, when present, wins.
   */
  @Override
  protected void applyImplicitComponents(DataComponentInput input) {
    super.applyImplicitComponents(input);
    CustomData custom = input.get(DataComponents.CUSTOM_DATA);
    // Runs only on the server and gives way to a BLOCK_ENTITY_DATA component whenever one is
    // present.
    if (level == null || level.isClientSide || input.get(DataComponents.BLOCK_ENTITY_DATA) != null
        || custom == null || !custom.copyTag().contains("BlockEntityTag", Tag.TAG_COMPOUND)) return;
    // The current state is the base; the carried tag is overlaid without its id and position, and
    // loadCustomOnly loads the merged result.
    CompoundTag merged = saveWithoutMetadata(level.registryAccess());
    CompoundTag settings = custom.copyTag().getCompound("BlockEntityTag");
    for (var key : List.of("id", "x", "y", "z")) settings.remove(key);
    merged.merge(settings);
    loadCustomOnly(merged, level.registryAccess());
  }

  @Override
  protected void collectImplicitComponents(DataComponentMap.Builder components) {
    super.collectImplicitComponents(components);
    if (level != null) {
      var saved = saveWithId(level.registryAccess());
      // Position and the listed signal and level keys are dropped, so the item copy carries only
      // the rest of the saved data.
      for (var key : List.of("x", "y", "z", "ChannelLevel", "TriggerLocalLevel",
          "ChannelSignal", "channelSignal", "JoinedSignalLevel",
          "LightGroupPowered")) {
        saved.remove(key);
      }
      components.set(DataComponents.BLOCK_ENTITY_DATA, CustomData.of(saved));
    }
  }

  @Override
  public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
    // Clients get the full saved data without id and position, and getUpdatePacket sends the same
    // tag.
    return saveWithoutMetadata(registries);
  }

  @Override
  public ClientboundBlockEntityDataPacket getUpdatePacket() {
    return ClientboundBlockEntityDataPacket.create(this);
  }

  @Override
  public ModelData getModelData() {
    // modelSettings is overridable, so subclasses can render settings other than the stored ones.
    return ModelData.builder().with(SETTINGS, modelSettings())
        .with(JOINED, joinedFaces).build();
  }
}
