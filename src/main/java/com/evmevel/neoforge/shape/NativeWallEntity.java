/*
 * Block entity behind wall, porthole and glass panels, layered on ProgrammableShapeEntity. It
 * holds wall, frame, glass and playback settings together with a wall geometry. Whenever any of
 * these change it rebuilds an immutable WallAppearance snapshot, which it hands to the renderer as
 * model data. The configure methods check their input and refuse client-side or off-thread calls.
 * They then commit the change, drop the NativeWallLayouts caches and publish the shape or
 * appearance. The geometry supplies fluid boxes, the side partition, surface regions and render
 * bounds, and the fluid key advances only when the fluid shape itself changes.
 */
package com.evmevel.neoforge.shape;

import com.evmevel.neoforge.ModernFinishCatalog;
import com.evmevel.neoforge.ModernHousingTags;
import com.evmevel.neoforge.fluid.NativeFluidRegions;
import com.evmevel.neoforge.fluid.NativeFluidVolume;
import com.evmevel.neoforge.fluid.NativeFluidWorld;
import com.evmevel.neoforge.glass.NativeGlassDisplay;
import com.evmevel.neoforge.glass.NativeGlassNavigation;
import com.evmevel.persistence.FrameSettings;
import com.evmevel.persistence.PanelGlassSettings;
import com.evmevel.persistence.WallSettings;
import com.evmevel.redstone.ChannelList;
import com.evmevel.render.DiagonalChunkPolicy;
import com.evmevel.render.DiagonalCornerRules;
import com.evmevel.render.TextureLayoutMode;
import com.evmevel.surface.TextureJoinSettings;
import com.evmevel.tiles.GlassTextures;
import com.evmevel.ui.ProgrammableBlockDialog;

import java.util.List;
import java.util.Objects;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.client.model.data.ModelData;
import net.neoforged.neoforge.client.model.data.ModelProperty;

public class NativeWallEntity extends ProgrammableShapeEntity {
    /**
     * Immutable snapshot of everything the panel model needs. The shorter constructors chain
     * downward, each one filling one default for the component it omits.
     */
    public record WallAppearance(Appearance base, WallSettings walls, FrameSettings frames, PanelGlassSettings glass,
                                 NativeWallGeometry geometry, NativePortholeLayout aperture,
                                 PanelPlayback playback, boolean chunkBody, NativePanelKind kind,
                                 NativeDiagonalGlassLayout diagonalGlass,
                                 BlockPos glassSectionOffset) {
        public WallAppearance(Appearance base, WallSettings walls, FrameSettings frames, PanelGlassSettings glass,
                              NativeWallGeometry geometry, NativePortholeLayout aperture,
                              PanelPlayback playback, boolean chunkBody, NativePanelKind kind,
                              NativeDiagonalGlassLayout diagonalGlass) {
            // A null section offset means the glass is not drawn as part of its chunk section.
            this(base, walls, frames, glass, geometry, aperture, playback, chunkBody, kind, diagonalGlass, null);
        }
        public WallAppearance(Appearance base, WallSettings walls, FrameSettings frames, PanelGlassSettings glass,
                              NativeWallGeometry geometry, NativePortholeLayout aperture,
                              PanelPlayback playback, boolean chunkBody, NativePanelKind kind) {
            // Diagonal geometry seeds the glass layout with its pose mode; every other geometry
            // uses mode 0.
            this(base, walls, frames, glass, geometry, aperture, playback, chunkBody, kind,
                    NativeDiagonalGlassLayout.unit(geometry instanceof NativeDiagonalWallGeometry.Geometry g
                            ? g.pose().mode()
                            : 0));
        }
        public WallAppearance(Appearance base, WallSettings walls, FrameSettings frames, PanelGlassSettings glass,
                              NativeWallGeometry geometry, NativePortholeLayout aperture,
                              PanelPlayback playback, boolean chunkBody) {
            this(base, walls, frames, glass, geometry, aperture, playback, chunkBody, NativePanelKind.WALL);
        }
        public WallAppearance(Appearance base, WallSettings walls, FrameSettings frames, PanelGlassSettings glass,
                              NativeWallGeometry geometry, NativePortholeLayout aperture, PanelPlayback playback) {
            this(base, walls, frames, glass, geometry, aperture, playback, true);
        }
        public WallAppearance(Appearance base, WallSettings walls, FrameSettings frames, PanelGlassSettings glass,
                               NativeWallGeometry geometry, NativePortholeLayout aperture) {
            this(base, walls, frames, glass, geometry, aperture, PanelPlayback.DEFAULT);
        }
        public WallAppearance(Appearance base, WallSettings walls, FrameSettings frames, PanelGlassSettings glass,
                               NativeWallGeometry geometry) {
            // Porthole shapes outside 0..3, or null wall settings, fall back to shape 0.
            this(base, walls, frames, glass, geometry,
                    NativePortholeLayout.unit(walls != null && walls.portholeShape >= 0 && walls.portholeShape <= 3
                            ? walls.portholeShape
                            : 0));
        }
        public WallAppearance(Appearance base, WallSettings walls, FrameSettings frames, NativeWallGeometry geometry) {
            this(base, walls, frames, PanelGlassSettings.fresh(), geometry);
        }
    }

    /**
     * Key under which getModelData exposes the current WallAppearance to the model.
     */
    public static final ModelProperty<WallAppearance> WALL_APPEARANCE = new ModelProperty<>();
    /**
     * Package-visible layout groups; this class neither reads nor assigns them.
     */
    NativeWallLayouts.Group textureGroup;
    NativeWallLayouts.Group apertureGroup;
    NativeWallLayouts.Group glassGroup;
    private NativeDiagonalGlassLayout diagonalGlass = NativeDiagonalGlassLayout.unit(0);
    /**
     * Placeholder until the constructor derives the real layout from the geometry depth.
     */
    private NativePortholeLayout aperture = NativePortholeLayout.unit(0);
    private final NativePanelKind kind;
    private WallSettings walls;
    private FrameSettings frames = defaultFrames();
    private PanelGlassSettings glass = PanelGlassSettings.fresh();
    private PanelPlayback playback = PanelPlayback.DEFAULT;
    /**
     * 0 is the default choice; navigation channels can only be configured while this equals -5.
     */
    private int vehicleDisplay;
    private ChannelList navigationChannels = ChannelList.EMPTY;
    /**
     * Set only on the client, once the fluid world is installed; until then glassSectionOffset
     * stays null.
     */
    private boolean glassTerrainReady;
    private NativeWallGeometry geometry;
    /**
     * Bound to the geometry instance current when it was assigned, so it is rebound every time the
     * geometry is replaced.
     */
    private NativeFluidVolume.Side partition;
    /**
     * Returned as the fluid geometry key; it increments only when a published geometry has a
     * different fluid shape.
     */
    private long geometryGeneration;
    private long topologyRevision;
    /**
     * Incremented on every appearance rebuild so model-data consumers can tell that the snapshot
     * changed.
     */
    private long modelRevision;
    /**
     * Volatile so that a thread reading the snapshot or bounds sees the latest assigned instance.
     */
    private volatile WallAppearance wallAppearance;
    private volatile AABB renderBounds;

    public NativeWallEntity(BlockEntityType<?> type, BlockPos pos, BlockState state, boolean porthole) {
        // A porthole flag of true selects PORTHOLE; false selects WALL.
        this(type, pos, state, porthole ? NativePanelKind.PORTHOLE : NativePanelKind.WALL);
    }

    public NativeWallEntity(BlockEntityType<?> type, BlockPos pos, BlockState state, NativePanelKind kind) {
        super(type, pos, state, false,
                new ProgrammableBlockDialog.State(0, 0, false, new int[] {-1, -1, -1, -1, -1, -1}, -1));
        this.kind = Objects.requireNonNull(kind);
        // Glass panels start from their own glass defaults instead of the fresh settings.
        if (isGlass()) glass = new PanelGlassSettings(0, -1, -1, false, 1, true, true);
        // Corner wall blocks start full-width, and portholes start with porthole joining enabled;
        // the other wall fields start at zero or false.
        walls = new WallSettings(state.getBlock() instanceof NativeCornerWallBlock, false, 0, 0,
                isPorthole(), 0);
        // The geometry is needed by every following step, and publishWallAppearance reads all of
        // these fields, so it has to run last.
        geometry = initialGeometry(state);
        // The second layout argument is 1 for full-depth geometry and 0 otherwise.
        aperture = NativePortholeLayout.unit(0, geometry.fullDepth() ? 1 : 0);
        partition = geometry::side;
        renderBounds = geometry.renderBounds().move(pos);
        publishWallAppearance();
    }

    private static FrameSettings defaultFrames() {
        return new FrameSettings(-1, -1, -2, 0, -1, -1, false, false, false, false);
    }

    /**
     * Diagonal and corner blocks build geometry from their own topology or publication. Other
     * blocks read the facing and depth properties by name, ignore vertical facings and depths
     * outside 0..2, and fall back to NORTH and depth 0.
     */
    private static NativeWallGeometry initialGeometry(BlockState state) {
        if (state.getBlock() instanceof NativeDiagonalWallBlock) {
            return NativeDiagonalWallGeometry.build(NativeDiagonalWallTopology.initial(state, 0));
        }
        if (state.getBlock() instanceof NativeCornerWallBlock corner) return corner.publication(state, 1, 0);
        Direction facing = Direction.NORTH;
        int depth = 0;
        for (Property<?> property : state.getProperties()) {
            Comparable<?> value = state.getValue(property);
            if (property.getName().equals("facing") && value instanceof Direction d && d.getAxis() != Direction.Axis.Y)
                facing = d;
            if (property.getName().equals("depth") && value instanceof Integer d && d >= 0 && d <= 2) depth = d;
        }
        return state.getBlock() instanceof NativeFlatWallBlock block && block.isFullDepth()
                ? NativeFlatWallGeometry.full(facing, depth)
                : NativeFlatWallGeometry.straight(facing, depth);
    }

    public final NativePanelKind panelKind() { return kind; }
    public final boolean isPorthole() { return kind == NativePanelKind.PORTHOLE; }
    public final boolean isGlass() { return kind == NativePanelKind.GLASS; }
    public final WallSettings wallSettings() { return walls; }
    public final FrameSettings frameSettings() { return frames; }
    public final PanelGlassSettings panelGlassSettings() { return glass; }
    public final PanelPlayback panelPlayback() { return playback; }
    public final int vehicleDisplay() { return vehicleDisplay; }
    public final ChannelList navigationChannels() { return navigationChannels; }

    /**
     * Re-runs configureVehicleDisplay(-5) so the same thread, kind and placement checks apply. It
     * returns true even when the channels were already equal and nothing was published.
     */
    public boolean configureNavigationChannels(ChannelList channels) {
        if (vehicleDisplay != -5 || !configureVehicleDisplay(vehicleDisplay)) return false;
        if (!navigationChannels.equals(channels)) {
            navigationChannels = channels;
            publishShapeChange();
        }
        return true;
    }

    /**
     * Refuses unless the call is on the owning thread of a ServerLevel and this live glass entity
     * is still at its position on a diagonal block. The choice must already be sanitized, and any
     * nonzero choice must be supported by the geometry. A null level therefore always refuses.
     */
    public boolean configureVehicleDisplay(int choice) {
        if (!(level instanceof ServerLevel server) || !server.getServer().isSameThread() || isRemoved() || !isGlass()
                || !NativeGlassDisplay.isDiagonal(getBlockState())
                || NativeGlassDisplay.sanitize(choice) != choice
                || level.getBlockEntity(worldPosition) != this
                || choice != 0 && !NativeGlassDisplay.diagonalSupported(geometry, choice)) return false;
        if (vehicleDisplay != choice) {
            vehicleDisplay = choice;
            publishShapeChange();
        }
        return true;
    }

    /**
     * Only rebuilds the appearance snapshot; returns false without publishing when the layout is
     * unchanged.
     */
    boolean publishDiagonalGlassLayout(NativeDiagonalGlassLayout next) {
        Objects.requireNonNull(next);
        if (diagonalGlass.equals(next)) return false;
        diagonalGlass = next;
        publishWallAppearance();
        return true;
    }
    public final NativePortholeLayout apertureLayout() { return aperture; }

    boolean publishApertureLayout(NativePortholeLayout next) {
        Objects.requireNonNull(next);
        if (aperture.equals(next)) return false;
        aperture = next;
        publishWallAppearance();
        return true;
    }
    public final WallAppearance wallAppearance() { return wallAppearance; }
    @Override public long modelDataRevision() { return modelRevision; }
    public final long topologyRevision() { return topologyRevision; }
    public final AABB renderBounds() { return renderBounds; }

    /**
     * Glass never renders with the chunk and non-diagonal walls always do. Diagonal walls ask
     * DiagonalChunkPolicy, using the block's facing and inversion and the wall's half-height and
     * full-width flags.
     */
    private boolean chunkBody() {
        if (isGlass()) return false;
        BlockState state = getBlockState();
        return !(state.getBlock() instanceof NativeDiagonalWallBlock)
                || DiagonalChunkPolicy.contained(worldPosition.getX(), worldPosition.getY(),
                worldPosition.getZ(),
                state.getValue(NativeDiagonalWallBlock.FACING).get3DDataValue(),
                state.getValue(NativeDiagonalWallBlock.INVERTED), walls.halfHeight, walls.fullWidth);
    }

    /**
     * Null unless glass terrain is ready, the vehicle display is 0, both fluid sides are empty,
     * nothing emits light and the diagonal pose fits the chunk. Otherwise the result is the
     * position inside its 16-block section. For example, x = 37 gives 5 and x = -1 gives 15,
     * because & 15 wraps negatives.
     */
    private BlockPos glassSectionOffset() {
        if (!glassTerrainReady || vehicleDisplay != 0 || containedFluids().occupied(0)
                || containedFluids().occupied(1)
                || intrinsicContainedLight() != 0
                || !(geometry instanceof NativeDiagonalWallGeometry.Geometry diagonal)) return null;
        NativeDiagonalWallGeometry.Pose pose = diagonal.pose();
        if (!DiagonalChunkPolicy.contained(worldPosition.getX(), worldPosition.getY(), worldPosition.getZ(),
                pose.facing().get3DDataValue(), pose.inverted(), pose.mode() == 2, pose.mode() != 0)) return null;
        return new BlockPos(worldPosition.getX() & 15, worldPosition.getY() & 15, worldPosition.getZ() & 15);
    }

    private void publishWallAppearance() {
        // The revision advances before the new snapshot is assigned, once per rebuild.
        ++modelRevision;
        wallAppearance = new WallAppearance(appearance(), walls, frames, glass, geometry, aperture, playback,
                chunkBody(), kind, diagonalGlass, glassSectionOffset());
    }

    @Override protected void appearancePublished() { publishWallAppearance(); }

    /**
     * -1 means no frame. Any other choice must be a catalog option whose category is exactly
     * "Frame" or lies under "Frame/"; "Frame/Metal" passes, but "Framework" does not.
     */
    public static boolean validFrame(int choice) {
        if (choice == -1) return true;
        if (!ModernFinishCatalog.validChoice(choice)) return false;
        String category = ModernFinishCatalog.option(choice).category();
        return category.equals("Frame") || category.startsWith("Frame/");
    }

    /**
     * Frame choices, including -1, are always valid surfaces; other catalog options qualify only
     * when marked general.
     */
    public static boolean validSurface(int choice) {
        return validFrame(choice)
                || ModernFinishCatalog.validChoice(choice) && ModernFinishCatalog.option(choice).general();
    }

    /** Portholes that do not join report texture joining as disabled; the saved setting is kept. */
    @Override public TextureJoinSettings textureJoin() {
        TextureJoinSettings saved = super.textureJoin();
        // walls stays null until the constructor assigns it, so until then the saved settings are
        // returned unchanged.
        return walls != null && isPorthole() && !walls.joinPortholes ? saved.disabled() : saved;
    }

    /** Glass and porthole panels mirror the join direction into their glass settings. */
    @Override public void setTextureJoin(TextureJoinSettings next) {
        // Compares against the effective join, so a porthole that reports joining as disabled
        // still reacts to a new disabled value.
        if (textureJoin().equals(next)) return;
        super.setTextureJoin(next);
        PanelGlassSettings g = panelGlassSettings();
        // The glass join flag and the wall's porthole-join flag both follow whether the new
        // direction is nonzero, and the porthole shape is kept.
        if (isGlass() || isPorthole()) configurePanelGlass(new PanelGlassSettings(
                g.shade, g.material, g.layout, g.stretch, g.tint, g.framed, next.direction != 0),
                panelPlayback(), next.direction != 0, wallSettings().portholeShape);
    }

    /**
     * Fill must lie in 0..3, join in 0..11 and porthole shape in 0..3.
     */
    public static boolean valid(WallSettings value) {
        return value != null && value.fill >= 0 && value.fill <= 3 && value.join >= 0 && value.join <= 11
                && value.portholeShape >= 0 && value.portholeShape <= 3;
    }

    /**
     * Front must be a frame and interior a surface. Exterior is either -2 or a surface, artwork
     * version is 0 or 1, and each split finish is -1 or any catalog choice.
     */
    public static boolean valid(FrameSettings value) {
        return value != null && validFrame(value.front) && validSurface(value.interior)
                && (value.exterior == -2 || validSurface(value.exterior))
                && (value.artworkVersion == 0 || value.artworkVersion == 1)
                && (value.splitTop == -1 || ModernFinishCatalog.validChoice(value.splitTop))
                && (value.splitBottom == -1 || ModernFinishCatalog.validChoice(value.splitBottom));
    }

    /**
     * Compares field by field, so a new but equal settings object does not count as a change.
     */
    private static boolean same(WallSettings a, WallSettings b) {
        return a.fullWidth == b.fullWidth && a.halfHeight == b.halfHeight && a.fill == b.fill
                && a.join == b.join && a.joinPortholes == b.joinPortholes && a.portholeShape == b.portholeShape;
    }

    private static boolean same(FrameSettings a, FrameSettings b) {
        return a.front == b.front && a.interior == b.interior && a.exterior == b.exterior
                && a.artworkVersion == b.artworkVersion && a.splitTop == b.splitTop && a.splitBottom == b.splitBottom
                && a.tile == b.tile && a.displayFit == b.displayFit && a.split == b.split && a.bare == b.bare;
    }

    /** Invalidates cached layouts only when the wall, frame or base appearance changes. */
    public boolean configure(Appearance base, WallSettings nextWalls, FrameSettings nextFrames) {
        if (base == null || !base.valid() || !valid(nextWalls) || !valid(nextFrames)) return false;
        // A null level is accepted, so settings can be applied before the entity is placed; a
        // client level or a foreign thread is refused.
        if (level != null && (level.isClientSide || level.getServer() == null
                || !level.getServer().isSameThread()))
            return false;
        boolean wallChanged = !same(walls, nextWalls);
        boolean frameChanged = !same(frames, nextFrames);
        if (wallChanged) walls = nextWalls;
        if (frameChanged) frames = nextFrames;
        Appearance before = appearance();
        super.applyShape(base);
        // publishShapeChange runs here only when applyShape kept the same appearance instance, so
        // it is not called here when applyShape swapped the appearance.
        if ((wallChanged || frameChanged) && appearance() == before) publishShapeChange();
        // Cached layouts are dropped on any change, including a swapped appearance.
        if (wallChanged || frameChanged || appearance() != before) NativeWallLayouts.invalidate(this);
        return true;
    }

    public static boolean validPanelGlass(PanelGlassSettings value) {
        return value != null && GlassTextures.valid(value.shade) && GlassTextures.validTint(value.tint)
                && (value.material == -1 || ModernFinishCatalog.validChoice(value.material))
                && (value.layout == -1 || TextureLayoutMode.valid(value.layout));
    }

    /**
     * Used when loading: unknown material choices become -1 instead of failing the load.
     */
    private static int panelMaterial(int value) {
        return value == -1 || ModernFinishCatalog.validChoice(value) ? value : -1;
    }

    public boolean configurePanelGlass(PanelGlassSettings next, boolean joinPortholes, int portholeShape) {
        return configurePanelGlass(next, playback, joinPortholes, portholeShape);
    }

    public boolean configurePanelGlass(PanelGlassSettings next, PanelPlayback nextPlayback,
                                       boolean joinPortholes, int portholeShape) {
        // The checks happen before any field is touched, so a refused call leaves the panel
        // exactly as it was.
        if (nextPlayback == null || !validPanelGlass(next) || portholeShape < 0 || portholeShape > 3
                || (level != null && (level.isClientSide || level.getServer() == null
                || !level.getServer().isSameThread())))
            return false;
        // A changed stretch or join mode discards the stored raw layout.
        int raw = glass.layout;
        boolean stretch = next.stretch;
        // Once raw is -1, the stored layout no longer influences which layout the next step
        // resolves.
        if (glass.stretch != stretch || glass.textureJoin != next.textureJoin) raw = -1;
        int layout = next.textureLayout();
        // If the kept raw layout and stretch would not resolve to the requested layout, the
        // requested layout is stored and stretch follows it. A requested layout of 1 stores
        // stretch false, and any other value stores true.
        if (PanelGlassSettings.textureLayout(raw, stretch) != layout) {
            raw = layout;
            stretch = layout != 1;
        }
        boolean changed = glass.shade != next.shade || glass.tint != next.tint
                || glass.material != next.material || glass.layout != raw || glass.stretch != stretch
                || glass.textureJoin != next.textureJoin || glass.framed != next.framed;
        boolean wallChanged = walls.joinPortholes != joinPortholes || walls.portholeShape != portholeShape;
        if (changed) glass = new PanelGlassSettings(next.shade, next.material, raw, stretch, next.tint,
                next.framed, next.textureJoin);
        if (wallChanged) walls = new WallSettings(walls.fullWidth, walls.halfHeight, walls.fill, walls.join,
                joinPortholes, portholeShape);
        boolean playbackChanged = !playback.equals(nextPlayback);
        if (playbackChanged) playback = nextPlayback;
        // A single invalidate and publish covers glass, wall and playback changes; an unchanged
        // request still returns true.
        if (changed || wallChanged || playbackChanged) {
            NativeWallLayouts.invalidate(this);
            publishShapeChange();
        }
        return true;
    }

    /**
     * Flag 16 is Minecraft's known-shape update, so neighbours are not updated and clients are not
     * notified here. With no level, the cached state is simply replaced.
     */
    protected boolean stageDiagonalState(BlockState next) {
        if (level == null) {
            setBlockState(next);
            return true;
        }
        return level.setBlock(worldPosition, next, 16);
    }

    /**
     * Restores only when the chunk is loaded, this entity still owns the position and the state
     * differs. A refused restore, or losing the entity on restore, throws, because the wall
     * settings have already been rolled back.
     */
    private void restoreDiagonalState(BlockState previous) {
        if (level == null) {
            setBlockState(previous);
            return;
        }
        if (level.hasChunkAt(worldPosition) && level.getBlockEntity(worldPosition) == this
                && level.getBlockState(worldPosition) != previous) {
            if (!level.setBlock(worldPosition, previous, 16)
                    || level.getBlockEntity(worldPosition) != this
                    || level.getBlockState(worldPosition) != previous)
                throw new IllegalStateException("Unable to restore refused diagonal state");
        }
    }

    /** Validates and commits the diagonal mode, fill, join and orientation, rolling back on failure. */
    public boolean configureDiagonal(int mode, int fill, int join, Direction facing, boolean inverted) {
        BlockState beforeState = getBlockState();
        // The checks cover ranges, a horizontal facing and, when placed, the server thread, a
        // loaded chunk and this entity still at its position.
        if (!(beforeState.getBlock() instanceof NativeDiagonalWallBlock)
                || mode < 0 || mode > 2 || fill < 0 || fill > 3 || join < 0 || join > 11
                || facing == null || facing.getAxis() == Direction.Axis.Y
                || level != null && (level.isClientSide || level.getServer() == null
                || !level.getServer().isSameThread() || !level.hasChunkAt(worldPosition)
                || level.getBlockEntity(worldPosition) != this)) return false;
        WallSettings before = walls;
        // Mode 0 gives a narrow full-height wall, 1 a full-width wall and 2 a full-width
        // half-height wall. Porthole settings are carried over unchanged.
        WallSettings next = new WallSettings(mode != 0, mode == 2, fill, join,
                before.joinPortholes, before.portholeShape);
        BlockState nextState = beforeState
                .setValue(NativeDiagonalWallBlock.FACING, facing)
                .setValue(NativeDiagonalWallBlock.INVERTED, inverted);
        boolean changed = !same(before, next);
        // Block states are canonical instances in Minecraft, so identity comparison detects
        // whether the facing or inversion changed.
        boolean stateChanged = beforeState != nextState;
        if (!changed && !stateChanged) return true;
        // The new settings are committed before staging so that every failure path below can put
        // the previous settings back.
        walls = next;
        if (stateChanged) {
            boolean staged;
            try {
                staged = stageDiagonalState(nextState);
            } catch (RuntimeException | Error failure) {
                walls = before;
                try {
                    restoreDiagonalState(beforeState);
                } catch (RuntimeException | Error rollbackFailure) {
                    failure.addSuppressed(rollbackFailure);
                }
                throw failure;
            }
            // A refused setBlock, or this entity no longer being at the position afterwards, rolls
            // back and reports failure.
            if (!staged || level != null && level.getBlockEntity(worldPosition) != this) {
                walls = before;
                restoreDiagonalState(beforeState);
                return false;
            }
        }
        NativeWallLayouts.invalidate(this);
        // A state change was staged without notifications, so after the appearance, save flag,
        // model data and fluid queue are updated, markAndNotifyBlock sends flags 3 (neighbours and
        // clients) with the old and new states.
        if (stateChanged) {
            publishWallAppearance();
            setChanged();
            requestModelDataUpdate();
            NativeFluidWorld.queue(this);
            if (level != null)
                level.markAndNotifyBlock(worldPosition, level.getChunkAt(worldPosition), beforeState,
                        nextState, 3, 512);
        } else publishShapeChange();
        return true;
    }

    /**
     * Only sloped corner blocks qualify, and the next state must belong to the same block. The
     * size maps to full width and half height the way configureDiagonal maps its mode. With no
     * level the settings change but the block state is left alone.
     */
    public boolean configureCornerWall(int size, BlockState nextState) {
        BlockState before = getBlockState();
        if (!(before.getBlock() instanceof NativeCornerWallBlock corner) || !corner.sloped()
                || nextState == null || nextState.getBlock() != before.getBlock()
                || !DiagonalCornerRules.valid(size)
                || level != null && (level.isClientSide || level.getServer() == null
                || !level.getServer().isSameThread() || level.getBlockEntity(worldPosition) != this)) {
            return false;
        }
        WallSettings previous = walls;
        walls = new WallSettings(size != 0, size == 2, walls.fill, walls.join,
                walls.joinPortholes, walls.portholeShape);
        // Flags 3 notify neighbours and clients; if setBlock is refused or the entity is replaced,
        // the wall settings revert.
        if (level != null && nextState != before && (!level.setBlock(worldPosition, nextState, 3)
                || level.getBlockEntity(worldPosition) != this)) {
            walls = previous;
            return false;
        }
        NativeWallLayouts.invalidate(this);
        publishShapeChange();
        return true;
    }

    @Override public void setBlockState(BlockState state) {
        super.setBlockState(state);
        // Corner walls requeue their fluid on every state change inside a level.
        if (state.getBlock() instanceof NativeCornerWallBlock && level != null) NativeFluidWorld.queue(this);
    }

    /**
     * Publishes a new geometry on the owning server thread; the fluid geometry key advances only when
     * the fluid shape changes.
     */
    public boolean publishGeometry(NativeWallGeometry next, long revision) {
        // Only a ServerLevel off its own thread throws; client levels and an unplaced entity go
        // ahead.
        if (level instanceof ServerLevel server && !server.getServer().isSameThread())
            throw new IllegalStateException("Wall geometry requires owning server thread");
        Objects.requireNonNull(next);
        if (next.equals(geometry)) return false;
        // Computed against the old geometry before it is replaced, as is the bounds check.
        boolean physical = !geometry.sameFluidGeometry(next);
        boolean boundsChanged = !geometry.selectionBounds().equals(next.selectionBounds())
                || !geometry.bounds().equals(next.bounds());
        geometry = next;
        // Rebinds the side partition, because the previous method reference still points at the
        // old geometry.
        partition = next::side;
        if (boundsChanged) renderBounds = next.renderBounds().move(worldPosition);
        // The caller's revision is stored for any accepted geometry, including one whose fluid
        // shape is unchanged.
        topologyRevision = revision;
        if (physical) ++geometryGeneration;
        publishWallAppearance();
        NativeFluidWorld.queue(this);
        return true;
    }

    /**
     * Topology is refreshed before the base class rebuilds fluid state from it. On the client,
     * glass then marks its terrain as ready and republishes only when the section offset actually
     * changes.
     */
    @Override public void refreshFluidGeometry() {
        NativeWallTopology.refresh(this);
        super.refreshFluidGeometry();
        if (isGlass() && level != null && level.isClientSide && NativeFluidWorld.installed(this)) {
            glassTerrainReady = true;
            if (!Objects.equals(wallAppearance.glassSectionOffset(), glassSectionOffset())) publishWallAppearance();
        }
    }

    /**
     * The key changes only when publishGeometry has seen a different fluid shape.
     */
    @Override protected long fluidGeometryKey() { return geometryGeneration; }
    /**
     * Boxes come from the current geometry; the state and key arguments are ignored.
     */
    @Override protected List<AABB> fluidSolidBoxes(BlockState state, long key) { return geometry.fluidBoxes(); }
    @Override protected NativeFluidVolume.Side fluidSidePartition() { return partition; }
    @Override public NativeFluidRegions fluidSurfaceRegions() { return geometry.fluidRegions(isPorthole()); }
    /**
     * Only sides 0 and 1 accept placed fluid.
     */
    @Override public boolean acceptsPlacementFluid(int side) { return side >= 0 && side < 2; }

    @Override
    public Direction[] fluidPlacementFaces() { return geometry.placementFaces(); }

    @Override
    public int containedFluidSide(double x, double y, double z) { return geometry.side(x, y, z); }

    /**
     * A negative choice or an option without a frame emits no light. Other frame light is clamped
     * to 0..5, so 9 becomes 5 and -2 becomes 0.
     */
    private static int frameLight(int choice) {
        if (choice < 0) return 0;
        ModernFinishCatalog.Frame frame = ModernFinishCatalog.option(choice).frame();
        return frame == null ? 0 : Math.max(0, Math.min(5, frame.light()));
    }

    /**
     * Unframed glass emits nothing. Portholes and bare frames ignore the front frame. The result
     * is the maximum of the remaining choices: with front 2, interior 3 and exterior 4 it is 4.
     */
    @Override public int intrinsicContainedLight() {
        if (isGlass() && !glass.framed) return 0;
        return Math.max(isPorthole() || frames.bare ? 0 : frameLight(frames.front),
                Math.max(frameLight(frames.interior), frameLight(frames.exteriorChoice())));
    }

    @Override protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        // Drop cached layouts before reading the new settings.
        NativeWallLayouts.invalidate(this);
        // Subclass settings are read before super.loadAdditional, so the wall state is already
        // current when the base class loads.
        playback = PanelPlayback.read(tag);
        // Only glass keeps a vehicle display and navigation channels; other kinds reset them to 0
        // and empty.
        vehicleDisplay = isGlass() ? NativeGlassDisplay.sanitize(tag.getInt("GlassVehicleDisplay")) : 0;
        navigationChannels = isGlass() ? NativeGlassNavigation.readChannels(tag, true) : ChannelList.EMPTY;
        glass = PanelGlassSettings.read(new ModernHousingTags(tag), NativeWallEntity::panelMaterial);
        walls = WallSettings.read(new ModernHousingTags(tag));
        // The frame reader is given the same validators used by valid(FrameSettings).
        frames = FrameSettings.read(new ModernHousingTags(tag), NativeWallEntity::validFrame,
                NativeWallEntity::validSurface, ModernFinishCatalog::validChoice);
        super.loadAdditional(tag, registries);
        // A loaded corner wall inside a level requeues its fluid geometry.
        if (level != null && getBlockState().getBlock() instanceof NativeCornerWallBlock)
            NativeFluidWorld.queue(this);
    }

    @Override protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        ModernHousingTags data = new ModernHousingTags(tag);
        WallSettings.write(data, walls.fullWidth, walls.halfHeight, walls.fill, walls.join,
                walls.joinPortholes, walls.portholeShape);
        frames.write(data);
        glass.write(data);
        playback.write(tag);
        // The vehicle display is written for every kind, while loadAdditional reads it back only
        // for glass.
        NativeGlassDisplay.writeChoice(tag, vehicleDisplay);
        if (isGlass()) NativeGlassNavigation.writeChannels(tag, navigationChannels);
    }

    @Override public void setRemoved() {
        // Layout caches are dropped before the base class tears the entity down.
        NativeWallLayouts.invalidate(this);
        super.setRemoved();
    }

    @Override public void onChunkUnloaded() {
        // Unloading drops cached layouts in the same way as removal does.
        NativeWallLayouts.invalidate(this);
        super.onChunkUnloaded();
    }

    @Override public ModelData getModelData() {
        // The current appearance snapshot is added on top of the base class model data.
        return super.getModelData().derive().with(WALL_APPEARANCE, wallAppearance).build();
    }
}
