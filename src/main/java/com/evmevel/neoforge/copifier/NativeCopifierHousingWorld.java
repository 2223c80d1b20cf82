/*
 * Turns the block entity at a world position into a copy-and-paste target and sends each settings
 * capture or paste through the helper for that kind. `installed` looks at the entity's class and
 * registry path, picks one of the nested Target records, and for some kinds uses an owner,
 * controller or root entity at another position. `target` adds thread, player and permission
 * checks for both the clicked and the owning position. `capture` and `applySingle` are the public
 * entry points. Most records check the pasted tag first and call NativeCopifierUndo.before only
 * when the paste will go ahead, just before they change the entity.
 */
package com.evmevel.neoforge.copifier;

import com.evmevel.items.CopiedDirectionality;
import com.evmevel.neoforge.ModernHousingTags;
import com.evmevel.neoforge.NativeBinaryControlBlockEntity;
import com.evmevel.neoforge.NativeConfigurationAccess;
import com.evmevel.neoforge.NativeCopiedHousingMetadata;
import com.evmevel.neoforge.NativeTriggerBlockEntity;
import com.evmevel.neoforge.NativeWirelessRedstoneBlockEntity;
import com.evmevel.neoforge.ProgrammableBlockEntity;
import com.evmevel.neoforge.canopy.NativeCanopyConfiguration;
import com.evmevel.neoforge.canopy.NativeCanopyEntity;
import com.evmevel.neoforge.canopy.NativeCanopyLifecycle;
import com.evmevel.neoforge.credentials.NativeCredentialReaderEntity;
import com.evmevel.neoforge.door.DoorConfiguration;
import com.evmevel.neoforge.door.NativeLargeDoorBlock;
import com.evmevel.neoforge.door.NativeProgrammableDoorBlock;
import com.evmevel.neoforge.door.NativeProgrammableDoorEntity;
import com.evmevel.neoforge.fluid.NativeFluidWorld;
import com.evmevel.neoforge.gear.NativeGearCopiedSettings;
import com.evmevel.neoforge.gear.NativeGearEntity;
import com.evmevel.neoforge.gear.track.NativeTrackCopiedSettings;
import com.evmevel.neoforge.gear.track.NativeTrackEntity;
import com.evmevel.neoforge.glass.NativeGlassBlock;
import com.evmevel.neoforge.glass.NativeGlassEntity;
import com.evmevel.neoforge.glass.NativeGlassService;
import com.evmevel.neoforge.glass.NativeGlassSettings;
import com.evmevel.neoforge.legacylanding.NativeLegacyCopiedSettings;
import com.evmevel.neoforge.legacylanding.NativeLegacyLandingBlock;
import com.evmevel.neoforge.legacylanding.NativeLegacyLandingEntity;
import com.evmevel.neoforge.light.NativeLightEntity;
import com.evmevel.neoforge.light.NativeLightService;
import com.evmevel.neoforge.plate.NativePlateEntity;
import com.evmevel.neoforge.ports.NativePortData;
import com.evmevel.neoforge.ports.NativePortOwner;
import com.evmevel.neoforge.propulsion.NativePropulsionBlock;
import com.evmevel.neoforge.propulsion.NativePropulsionEntity;
import com.evmevel.neoforge.propulsion.NativePropulsionService;
import com.evmevel.neoforge.ramp.NativeRampBindings;
import com.evmevel.neoforge.ramp.NativeRampCopiedSettings;
import com.evmevel.neoforge.ramp.NativeRampEntity;
import com.evmevel.neoforge.ramp.NativeRampHeldOwners;
import com.evmevel.neoforge.redstone.NativeRedstoneChannels;
import com.evmevel.neoforge.screen.NativeScreenEntity;
import com.evmevel.neoforge.seating.NativeChairEntity;
import com.evmevel.neoforge.seating.NativeSeatBlock;
import com.evmevel.neoforge.seating.NativeSeatCopiedSettings;
import com.evmevel.neoforge.segmented.NativeSegmentedDoorEntity;
import com.evmevel.neoforge.shape.NativeWallEntity;
import com.evmevel.neoforge.shape.ProgrammableShapeEntity;
import com.evmevel.neoforge.storage.NativeStorageEntity;
import com.evmevel.neoforge.storage.NativeStorageSettings;
import com.evmevel.neoforge.trapdoor.NativeTrapdoorEntity;
import com.evmevel.surface.TextureJoinSettings;

import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;

/**
 * Static-only holder: every nested record is private or package-visible, and outside callers reach
 * it through capture, applySingle, target and apply.
 */
public final class NativeCopifierHousingWorld {
    /** A block entity whose settings can be copied from and pasted onto. */
    interface Target {
        /**
         * The entity that owns the settings. apply and the ramp-hold checks use its position,
         * which differs from the clicked position when installed resolves an owner, controller or
         * door root.
         */
        BlockEntity tile();

        /**
         * Current settings as a tag. Most records get it from a per-kind copied-settings helper;
         * Port and Glass build part of the tag themselves.
         */
        CompoundTag capture();

        /**
         * Tag used for undo. By default it is the same snapshot as capture; Storage and Housing
         * override it with a housing-family form.
         */
        default CompoundTag undo() {
            return capture();
        }

        /**
         * When connections is true, the tag's remove method is handed to
         * CopiedDirectionality.strip so it can delete directional keys from the fresh snapshot.
         * When it is false, the full capture is returned.
         */
        default CompoundTag configuration(boolean connections) {
            CompoundTag configuration = capture();
            if (connections) {
                CopiedDirectionality.strip(configuration::remove);
            }
            return configuration;
        }

        /**
         * The records return false when the tag cannot be parsed for this kind, when the plan does
         * not apply, or when the entity refuses the change. pos is the owner position that apply
         * passes in.
         */
        boolean apply(ServerLevel level, BlockPos pos, CompoundTag configuration, ServerPlayer actor);
    }

    /**
     * Wraps the landing controller resolved through NativeLegacyLandingBlock.owner, not
     * necessarily the entity that was clicked.
     */
    private record LegacyLanding(NativeLegacyLandingEntity tile) implements Target {
        @Override
        public CompoundTag capture() {
            return NativeLegacyCopiedSettings.capture(tile);
        }

        @Override
        public boolean apply(final ServerLevel level, final BlockPos pos, final CompoundTag tag, final ServerPlayer actor) {
            // prepare signals an unreadable tag, for example one copied from another kind, with
            // IllegalArgumentException. That is turned into false, so a bad clipboard is just a
            // refused paste.
            final NativeLegacyCopiedSettings.Plan plan;
            try {
                plan = NativeLegacyCopiedSettings.prepare(tile, tag);
            } catch (final IllegalArgumentException ignored) {
                return false;
            }
            // A plan that parses but does not apply is refused before undo is recorded, so failed
            // pastes leave no undo entry.
            if (!plan.applicable()) {
                return false;
            }
            // The undo snapshot is taken after validation and before mutation. Calling it after
            // apply would record the already-pasted state.
            NativeCopifierUndo.before(actor, level, pos);
            return NativeLegacyCopiedSettings.apply(tile, actor, plan);
        }
    }

    /**
     * Wraps the owning chair found by NativeSeatBlock.owner. Unlike the landing, the seat's apply
     * takes no actor.
     */
    private record Seat(NativeChairEntity tile) implements Target {
        @Override
        public CompoundTag capture() {
            return NativeSeatCopiedSettings.capture(tile);
        }

        @Override
        public boolean apply(final ServerLevel level, final BlockPos pos, final CompoundTag tag, final ServerPlayer actor) {
            final NativeSeatCopiedSettings.Plan plan;
            try {
                plan = NativeSeatCopiedSettings.prepare(tile, tag);
            } catch (final IllegalArgumentException ignored) {
                return false;
            }
            if (!plan.applicable()) {
                return false;
            }
            NativeCopifierUndo.before(actor, level, pos);
            return NativeSeatCopiedSettings.apply(tile, plan);
        }
    }

    /**
     * Plates use the furniture edit helper for capture, plan and apply.
     */
    private record Plate(NativePlateEntity tile) implements Target {
        @Override
        public CompoundTag capture() {
            return NativeCopifierFurnitureEdit.capture(tile);
        }

        @Override
        public boolean apply(final ServerLevel level, final BlockPos pos, final CompoundTag tag, final ServerPlayer actor) {
            final NativeCopifierFurnitureEdit.PlatePlan plan;
            try {
                plan = NativeCopifierFurnitureEdit.prepare(tile, tag);
            } catch (final IllegalArgumentException ignored) {
                return false;
            }
            if (!plan.applicable()) {
                return false;
            }
            NativeCopifierUndo.before(actor, level, pos);
            return NativeCopifierFurnitureEdit.apply(tile, plan);
        }
    }

    /**
     * Ramps follow the same prepare, check, undo, apply order as the records above.
     */
    private record Ramp(NativeRampEntity tile) implements Target {
        @Override
        public CompoundTag capture() {
            return NativeRampCopiedSettings.capture(tile);
        }

        @Override
        public boolean apply(final ServerLevel level, final BlockPos pos, final CompoundTag tag, final ServerPlayer actor) {
            final NativeRampCopiedSettings.Plan plan;
            try {
                plan = NativeRampCopiedSettings.prepare(tile, tag);
            } catch (final IllegalArgumentException ignored) {
                return false;
            }
            // Besides the plan check, the actor must pass NativeRampCopiedSettings.available for
            // this ramp. Both checks run before undo is recorded.
            if (!plan.applicable() || !NativeRampCopiedSettings.available(tile, actor)) {
                return false;
            }
            NativeCopifierUndo.before(actor, level, pos);
            return NativeRampCopiedSettings.apply(tile, actor, plan);
        }
    }

    /**
     * Holds a NativeGearEntity because installed builds a Track from a gear controller that has a
     * track descriptor, as well as from a standalone track entity.
     */
    private record Track(NativeGearEntity tile) implements Target {
        @Override
        public CompoundTag capture() {
            return NativeTrackCopiedSettings.capture(tile);
        }

        @Override
        public boolean apply(final ServerLevel level, final BlockPos pos, final CompoundTag tag, final ServerPlayer actor) {
            final NativeTrackCopiedSettings.Plan plan;
            try {
                plan = NativeTrackCopiedSettings.prepare(tile, tag);
            } catch (final IllegalArgumentException ignored) {
                return false;
            }
            if (!plan.applicable() || !NativeTrackCopiedSettings.available(tile, actor)) {
                return false;
            }
            NativeCopifierUndo.before(actor, level, pos);
            return NativeTrackCopiedSettings.apply(tile, actor, plan);
        }
    }

    private record Gear(NativeGearEntity tile) implements Target {
        @Override
        public CompoundTag capture() {
            return NativeGearCopiedSettings.capture(tile);
        }

        @Override
        public boolean apply(final ServerLevel level, final BlockPos pos, final CompoundTag tag, final ServerPlayer actor) {
            final NativeGearCopiedSettings.Plan plan;
            try {
                // The gear plan is prepared from the entity's settings object, not the entity
                // itself, while available and apply still take the entity.
                plan = NativeGearCopiedSettings.prepare(tile.settings(), tag);
            } catch (final IllegalArgumentException ignored) {
                return false;
            }
            if (!plan.applicable() || !NativeGearCopiedSettings.available(tile, actor)) {
                return false;
            }
            NativeCopifierUndo.before(actor, level, pos);
            return NativeGearCopiedSettings.apply(tile, actor, plan);
        }
    }

    /**
     * Wraps the port-owner interface, not a block entity class, so tile is whatever
     * portBlockEntity returns.
     */
    private record Port(NativePortOwner owner) implements Target {
        @Override
        public BlockEntity tile() {
            return owner.portBlockEntity();
        }

        @Override
        public CompoundTag capture() {
            // The snapshot holds only the port configuration, nested under
            // "resource_port_settings". Nothing else about the block is copied.
            final CompoundTag tag = new CompoundTag();
            final CompoundTag ports = new CompoundTag();
            NativePortData.write(ports, owner.configuration());
            tag.put("resource_port_settings", ports);
            return tag;
        }

        @Override
        public boolean apply(final ServerLevel level, final BlockPos pos, final CompoundTag tag, final ServerPlayer actor) {
            // A tag without that compound, such as one captured from a non-port target, is refused
            // before any parsing.
            if (!tag.contains("resource_port_settings", Tag.TAG_COMPOUND)) {
                return false;
            }
            final NativePortData.Configuration configuration;
            try {
                configuration = NativePortData.read(tag.getCompound("resource_port_settings"));
            } catch (final IllegalArgumentException ignored) {
                return false;
            }
            // There is no separate applicability step: any readable configuration records undo,
            // and the result of configure is returned.
            NativeCopifierUndo.before(actor, level, pos);
            return owner.configure(configuration);
        }
    }

    private record Canopy(NativeCanopyEntity tile) implements Target {
        @Override
        public CompoundTag capture() {
            // Both capture and prepare take the canopy kind, so a pasted tag is checked against
            // this canopy's kind.
            return NativeCopifierCanopyEdit.capture(tile.kind(), tile.settings());
        }

        @Override
        public boolean apply(
            final ServerLevel level,
            final BlockPos pos,
            final CompoundTag tag,
            final ServerPlayer actor
        ) {
            final NativeCopifierCanopyEdit.Plan plan;
            try {
                plan = NativeCopifierCanopyEdit.prepare(tile.kind(), tile.settings(), tag);
            } catch (final IllegalArgumentException ignored) {
                return false;
            }
            if (!plan.applicable()) {
                return false;
            }
            NativeCopifierUndo.before(actor, level, pos);
            // Only the plan's settings are handed to NativeCanopyConfiguration, together with the
            // actor.
            return NativeCanopyConfiguration.apply(tile, actor, plan.settings());
        }
    }

    /**
     * Holds a plain BlockEntity because installed uses this record for both binary control and
     * wireless redstone entities.
     */
    private record Control(BlockEntity tile) implements Target {
        @Override
        public CompoundTag capture() {
            return NativeCopifierControlEdit.capture(tile);
        }

        @Override
        public boolean apply(final ServerLevel level, final BlockPos pos, final CompoundTag tag, final ServerPlayer actor) {
            // The check reads the raw tag directly; no plan object is built for controls.
            if (!NativeCopifierControlEdit.applicable(tile, tag)) {
                return false;
            }
            NativeCopifierUndo.before(actor, level, pos);
            // The edit runs inside NativeRedstoneChannels.batch for this level. Once applicable
            // has passed, true is returned whatever the edit does.
            NativeRedstoneChannels.batch(level, () -> NativeCopifierControlEdit.apply(tile, tag));
            return true;
        }
    }

    private record Light(NativeLightEntity tile) implements Target {
        @Override
        public CompoundTag capture() {
            return NativeCopifierLightEdit.capture(tile.kind(), tile.copiedSettings());
        }

        @Override
        public boolean apply(final ServerLevel level, final BlockPos pos, final CompoundTag tag, final ServerPlayer actor) {
            // prepare is used here only as a check. The raw tag, not the plan, is then passed to
            // configureCopied, which decides the result.
            try {
                if (!NativeCopifierLightEdit.prepare(tile.kind(), tile.copiedSettings(), tag).applicable()) {
                    return false;
                }
            } catch (final IllegalArgumentException ignored) {
                return false;
            }
            NativeCopifierUndo.before(actor, level, pos);
            return tile.configureCopied(tag);
        }
    }

    private record Trigger(NativeTriggerBlockEntity tile) implements Target {
        @Override
        public CompoundTag capture() {
            return NativeCopifierTriggerEdit.capture(tile.copiedSettings());
        }

        @Override
        public boolean apply(final ServerLevel level, final BlockPos pos, final CompoundTag tag, final ServerPlayer actor) {
            // Same check-then-configure pattern as Light, using the trigger's copied settings and
            // no kind argument.
            try {
                if (!NativeCopifierTriggerEdit.prepare(tile.copiedSettings(), tag).applicable()) {
                    return false;
                }
            } catch (final IllegalArgumentException ignored) {
                return false;
            }
            NativeCopifierUndo.before(actor, level, pos);
            return tile.configureCopied(tag);
        }
    }

    private record Screen(NativeScreenEntity tile) implements Target {
        @Override
        public CompoundTag capture() {
            // Capture takes the whole entity, while the check below uses only its copied settings.
            return NativeCopifierScreenEdit.capture(tile);
        }

        @Override
        public boolean apply(final ServerLevel level, final BlockPos pos, final CompoundTag tag, final ServerPlayer actor) {
            try {
                if (!NativeCopifierScreenEdit.prepare(tile.copiedSettings(), tag).applicable()) {
                    return false;
                }
            } catch (final IllegalArgumentException ignored) {
                return false;
            }
            NativeCopifierUndo.before(actor, level, pos);
            return tile.configureCopied(tag);
        }
    }

    private record Trapdoor(NativeTrapdoorEntity tile) implements Target {
        @Override
        public CompoundTag capture() {
            return NativeCopifierTrapdoorEdit.capture(tile.copiedState());
        }

        @Override
        public boolean apply(final ServerLevel level, final BlockPos pos, final CompoundTag tag, final ServerPlayer actor) {
            try {
                // The trapdoor check passes a third argument of true. The paste itself also takes
                // the actor.
                if (!NativeCopifierTrapdoorEdit.prepare(tile.copiedState(), tag, true).applicable()) {
                    return false;
                }
            } catch (final IllegalArgumentException ignored) {
                return false;
            }
            NativeCopifierUndo.before(actor, level, pos);
            return tile.configureCopied(tag, actor);
        }
    }

    private record Reader(NativeCredentialReaderEntity tile) implements Target {
        @Override
        public CompoundTag capture() {
            return NativeCopifierReaderEdit.capture(tile);
        }

        @Override
        public boolean apply(final ServerLevel level, final BlockPos pos, final CompoundTag tag, final ServerPlayer actor) {
            try {
                // Capture uses the reader entity; the check uses its copied settings before the
                // raw tag is applied.
                if (!NativeCopifierReaderEdit.prepare(tile.copiedSettings(), tag).applicable()) {
                    return false;
                }
            } catch (final IllegalArgumentException ignored) {
                return false;
            }
            NativeCopifierUndo.before(actor, level, pos);
            return tile.configureCopied(tag);
        }
    }

    private record Segmented(NativeSegmentedDoorEntity tile) implements Target {
        @Override
        public CompoundTag capture() {
            return NativeCopifierSegmentedEdit.capture(tile.copiedState());
        }

        @Override
        public boolean apply(
            final ServerLevel level,
            final BlockPos pos,
            final CompoundTag tag,
            final ServerPlayer actor
        ) {
            try {
                // The check uses the segmented door's copied state, and the actor is passed on to
                // configureCopied.
                if (!NativeCopifierSegmentedEdit.prepare(tile.copiedState(), tag).applicable()) {
                    return false;
                }
            } catch (final IllegalArgumentException ignored) {
                return false;
            }
            NativeCopifierUndo.before(actor, level, pos);
            return tile.configureCopied(tag, actor);
        }
    }

    private record Propulsion(NativePropulsionEntity tile) implements Target {
        @Override
        public CompoundTag capture() {
            return NativeCopifierPropulsionEdit.capture(tile);
        }

        @Override
        public boolean apply(
            final ServerLevel level,
            final BlockPos pos,
            final CompoundTag tag,
            final ServerPlayer actor
        ) {
            // The block is cast to NativePropulsionBlock to reach its definition. host is the
            // FACING direction's 3D data value, for example 0 for DOWN and 5 for EAST.
            final var block = (NativePropulsionBlock) tile.getBlockState().getBlock();
            final int host = tile.getBlockState().getValue(NativePropulsionBlock.FACING).get3DDataValue();
            try {
                // The plan is checked against the block definition, the facing index and the
                // current settings, so a tag from a differently mounted unit can be refused.
                if (!NativeCopifierPropulsionEdit.prepare(
                    block.definition(),
                    host,
                    tile.settings(),
                    tag
                ).applicable()) {
                    return false;
                }
            } catch (final IllegalArgumentException ignored) {
                return false;
            }
            NativeCopifierUndo.before(actor, level, pos);
            return tile.configureCopied(tag, actor);
        }
    }

    private record Door(NativeProgrammableDoorEntity tile) implements Target {
        @Override
        public CompoundTag capture() {
            return NativeCopifierDoorEdit.capture(tile.copiedState());
        }

        @Override
        public boolean apply(final ServerLevel level, final BlockPos pos, final CompoundTag tag, final ServerPlayer actor) {
            try {
                // tile.large() is passed in so the plan is checked against this door's size.
                if (!NativeCopifierDoorEdit.prepare(tile.copiedState(), tile.large(), tag).applicable()) {
                    return false;
                }
            } catch (final IllegalArgumentException ignored) {
                return false;
            }
            NativeCopifierUndo.before(actor, level, pos);
            return tile.configureCopied(tag);
        }
    }

    private record Storage(NativeStorageEntity tile) implements Target {
        /**
         * Storage is handled as the CUBE housing family, so capture, undo and configuration all go
         * through the housing capture helpers.
         */
        private static final NativeCopifierHousingCapture.Family FAMILY = NativeCopifierHousingCapture.Family.CUBE;

        /**
         * Re-read on each call, so every operation sees the entity's current configuration and not
         * a cached one.
         */
        private CompoundTag saved() {
            return tile.copiedConfiguration();
        }

        @Override
        public CompoundTag capture() {
            return NativeCopifierHousingCapture.capture(FAMILY, saved());
        }

        @Override
        public CompoundTag undo() {
            return NativeCopifierHousingCapture.undo(FAMILY, saved());
        }

        @Override
        public CompoundTag configuration(final boolean connections) {
            // Replaces the default key stripping: the connections flag is handed straight to the
            // housing helper.
            return NativeCopifierHousingCapture.connected(FAMILY, saved(), connections);
        }

        @Override
        public boolean apply(final ServerLevel level, final BlockPos pos, final CompoundTag tag, final ServerPlayer actor) {
            final NativeCopifierHousingEdit.Plan plan;
            try {
                plan = NativeCopifierHousingEdit.prepare(FAMILY, saved(), tag);
            } catch (final IllegalArgumentException ignored) {
                return false;
            }
            // The plan must apply and its appearance must be valid.
            // NativeCopiedHousingMetadata.valid must also accept the frames, channels,
            // transmission range and transmitted channels; local redstone is not part of that
            // check.
            if (!plan.applicable()
                || !plan.appearance().valid()
                || !NativeCopiedHousingMetadata.valid(
                plan.frames(),
                plan.channels(),
                plan.transmissionRange(),
                plan.transmittedChannels()
            )) {
                return false;
            }
            NativeCopifierUndo.before(actor, level, pos);
            // The housing settings are wrapped as storage settings and written with all the
            // metadata in a single configureCopied call, whose result is returned.
            return tile.configureCopied(
                new NativeStorageSettings(plan.housingSettings()),
                plan.frames(),
                plan.channels(),
                plan.transmissionRange(),
                plan.localRedstone(),
                plan.transmittedChannels()
            );
        }
    }

    /**
     * family comes from the block's registry path in installed. Every snapshot reads
     * saveWithoutMetadata through the tile's own level, which installed has already matched to the
     * current level.
     */
    private record Housing(ProgrammableBlockEntity tile, NativeCopifierHousingCapture.Family family)
        implements Target {
        @Override
        public CompoundTag capture() {
            return NativeCopifierHousingCapture.capture(
                family,
                tile.saveWithoutMetadata(tile.getLevel().registryAccess())
            );
        }

        @Override
        public CompoundTag undo() {
            return NativeCopifierHousingCapture.undo(
                family,
                tile.saveWithoutMetadata(tile.getLevel().registryAccess())
            );
        }

        @Override
        public CompoundTag configuration(final boolean connections) {
            return NativeCopifierHousingCapture.connected(
                family,
                tile.saveWithoutMetadata(tile.getLevel().registryAccess()),
                connections
            );
        }

        @Override
        public boolean apply(
            final ServerLevel level,
            final BlockPos pos,
            final CompoundTag tag,
            final ServerPlayer actor
        ) {
            // Delegates to the static applyHousing, which picks a wall, shape or plain housing
            // path for the tile.
            return applyHousing(level, pos, this, tag, actor);
        }
    }

    private record Glass(NativeGlassEntity tile) implements Target {
        // Settings with a legacy size resolved from the block state.
        private NativeGlassSettings current() {
            return tile.settings().resolveLegacySize(tile.getBlockState().getValue(NativeGlassBlock.SIZE));
        }

        @Override
        public CompoundTag capture() {
            // The texture join direction and parity are stored next to the glass settings, under
            // "texture_join_policy".
            final CompoundTag out = NativeCopifierGlassEdit.capture(current());
            final CompoundTag join = new CompoundTag();
            join.putInt("Direction", tile.textureJoin().direction);
            join.putInt("Parity", tile.textureJoin().parity);
            out.put("texture_join_policy", join);
            return out;
        }

        @Override
        public boolean apply(
            final ServerLevel level,
            final BlockPos pos,
            final CompoundTag tag,
            final ServerPlayer actor
        ) {
            // The resolved current settings are both the base for prepare and the reference for
            // the no-change check below.
            final NativeGlassSettings previous = current();
            final NativeCopifierGlassEdit.Plan plan;
            try {
                plan = NativeCopifierGlassEdit.prepare(previous, tag);
            } catch (final IllegalArgumentException ignored) {
                return false;
            }
            // The paste goes ahead if the plan applies or the tag carries a join policy. Either
            // way, the plan's settings must pass NativeGlassService.valid. Example: a tag whose
            // settings match but that has a join compound still continues.
            if ((!plan.applicable() && !tag.contains("texture_join_policy", Tag.TAG_COMPOUND))
                || !NativeGlassService.valid(plan.settings())) {
                return false;
            }
            final CompoundTag join = tag.contains("texture_join_policy", Tag.TAG_COMPOUND)
                ? tag.getCompound("texture_join_policy")
                : null;
            // If nothing would change and there is no join policy, the method returns true without
            // recording undo or touching the tile.
            if (previous.same(plan.settings()) && join == null) {
                return true;
            }
            NativeCopifierUndo.before(actor, level, pos);
            // configure receives the current SIZE state. If it refuses, false is returned, with
            // undo already recorded.
            if (!tile.configure(plan.settings(), tile.getBlockState().getValue(NativeGlassBlock.SIZE))) {
                return false;
            }
            // The join is written only after configure succeeds. Missing Direction or Parity keys
            // read as 0 through CompoundTag.getInt.
            if (join != null) {
                tile.setTextureJoin(new com.evmevel.surface.TextureJoinSettings(
                    join.getInt("Direction"),
                    join.getInt("Parity")
                ));
            }
            return true;
        }
    }

    // Resolves the copyable target installed at the position, or null if there is none.
    static Target installed(final ServerLevel level, final BlockPos pos) {
        // Off-thread calls and positions in unloaded chunks return null before any block entity is
        // read.
        if (!level.getServer().isSameThread() || !level.hasChunkAt(pos)) {
            return null;
        }
        final BlockEntity rawEntity = level.getBlockEntity(pos);
        // The entity must be live, belong to this level, and carry the exact block state now at
        // pos (a reference comparison). Otherwise no target is built.
        if (rawEntity == null
            || rawEntity.isRemoved()
            || rawEntity.getLevel() != level
            || rawEntity.getBlockState() != level.getBlockState(pos)) {
            return null;
        }
        final var key = BuiltInRegistries.BLOCK.getKey(rawEntity.getBlockState().getBlock());
        // Only blocks registered under the "evmevel" namespace are considered.
        if (!key.getNamespace().equals("evmevel")) {
            return null;
        }
        // The branches are tested in order, so an entity matching more than one takes the first.
        // The generic ProgrammableBlockEntity case comes last as the fallback.
        if (rawEntity instanceof final NativeLegacyLandingEntity direct) {
            // The landing target is the owner's controller, and it is skipped when missing or
            // inert.
            final var owner = NativeLegacyLandingBlock.owner(level, pos);
            final var landing = owner == null ? null : owner.controller();
            return landing == null || landing.inert() ? null : new LegacyLanding(landing);
        }
        if (rawEntity instanceof final NativeRampEntity ramp) {
            // Ramps are offered only while ramp bindings are enabled and the ramp is not inert.
            return NativeRampBindings.enabled() && !ramp.inert() ? new Ramp(ramp) : null;
        }
        if (rawEntity instanceof final NativeChairEntity direct) {
            final NativeChairEntity seat = NativeSeatBlock.owner(level, pos);
            return seat == null ? null : new Seat(seat);
        }
        if (rawEntity instanceof final NativePlateEntity plate) {
            // Plates, screens, readers, triggers, doors and controls all require an active channel
            // member.
            return plate.isChannelMemberActive() ? new Plate(plate) : null;
        }
        // A track with no controller is its own target only when its visual has no owner and it is
        // not inert. Any other gear uses its controller: null if missing or inert, Track if it has
        // a track descriptor, Gear otherwise.
        if (rawEntity instanceof final NativeGearEntity gear) {
            final NativeGearEntity controller = gear.controllerEntity();
            if (gear instanceof NativeTrackEntity && controller == null) {
                return gear.visual().owner() == null && !gear.inert() ? new Track(gear) : null;
            }
            return controller == null || controller.inert()
                ? null
                : controller.trackDescriptor() == null
                ? new Gear(controller)
                : new Track(controller);
        }
        if (rawEntity instanceof final NativePortOwner port) {
            return port.inert() ? null : new Port(port);
        }
        if (rawEntity instanceof final NativeCanopyEntity canopy) {
            // The target is the canopy group's owner, which must be available, installed and
            // drawing.
            final NativeCanopyEntity owner = NativeCanopyLifecycle.owner(canopy);
            return owner.available()
                && NativeCanopyLifecycle.installed(owner)
                && owner.publication().draws()
                ? new Canopy(owner)
                : null;
        }
        if (rawEntity instanceof final NativeScreenEntity screen) {
            return screen.inert() || !screen.isChannelMemberActive() ? null : new Screen(screen);
        }
        if (rawEntity instanceof final NativeTrapdoorEntity trapdoor) {
            return trapdoor.copiedAvailable() ? new Trapdoor(trapdoor) : null;
        }
        if (rawEntity instanceof final NativeCredentialReaderEntity reader) {
            return reader.inert() || !reader.isChannelMemberActive() ? null : new Reader(reader);
        }
        if (rawEntity instanceof final NativeSegmentedDoorEntity segmented) {
            return segmented.copiedAvailable() ? new Segmented(segmented) : null;
        }
        if (rawEntity instanceof final NativePropulsionEntity propulsion) {
            return propulsion.available() && NativePropulsionService.installed(propulsion)
                ? new Propulsion(propulsion)
                : null;
        }
        // Trigger entities count only on the "programmable_trigger_block" path; other paths fall
        // through to the later branches.
        if (rawEntity instanceof final NativeTriggerBlockEntity trigger
            && key.getPath().equals("programmable_trigger_block")) {
            return trigger.isChannelMemberActive() ? new Trigger(trigger) : null;
        }
        // Doors are matched by block class, not entity class. The root door entity from
        // DoorConfiguration.root becomes the target.
        if (rawEntity.getBlockState().getBlock() instanceof NativeProgrammableDoorBlock
            || rawEntity.getBlockState().getBlock() instanceof NativeLargeDoorBlock) {
            final NativeProgrammableDoorEntity door = DoorConfiguration.root(level, pos);
            return door == null || !door.isChannelMemberActive() ? null : new Door(door);
        }
        // Light entities count only on the three listed paths; any other path falls through.
        if (rawEntity instanceof final NativeLightEntity light
            && Set.of("programmable_light", "programmable_light_frame", "programmable_light_slab")
            .contains(key.getPath())) {
            return light.available() && NativeLightService.installed(light) ? new Light(light) : null;
        }
        if (rawEntity instanceof final NativeStorageEntity storage
            && key.getPath().equals("programmable_storage")) {
            return storage.available() ? new Storage(storage) : null;
        }
        // Because && binds tighter than ||, each entity type is paired with its own active-member
        // check.
        if (rawEntity instanceof NativeBinaryControlBlockEntity binary && binary.isChannelMemberActive()
            || rawEntity instanceof NativeWirelessRedstoneBlockEntity wireless
            && wireless.isChannelMemberActive()) {
            return new Control(rawEntity);
        }
        // Glass also needs NativeFluidWorld to report the entity as installed.
        if (rawEntity instanceof final NativeGlassEntity glass && key.getPath().equals("programmable_glass")) {
            return glass.available() && NativeFluidWorld.installed(glass) ? new Glass(glass) : null;
        }
        // Any other programmable entity becomes a Housing if Family.of recognises its registry
        // path. An unknown path throws and yields null.
        if (rawEntity instanceof final ProgrammableBlockEntity tile) {
            try {
                return new Housing(tile, NativeCopifierHousingCapture.Family.of(key.getPath()));
            } catch (final IllegalArgumentException ignored) {
                return null;
            }
        }
        return null;
    }

    /**
     * Shortcut with reachable set to true, used by capture and applySingle.
     */
    private static Target target(
        final ServerLevel level,
        final BlockPos pos,
        final ServerPlayer actor,
        final Direction face
    ) {
        return target(level, pos, actor, face, true);
    }

    // Resolves the target only if the actor may edit both the clicked position and the owning block.
    static Target target(
        final ServerLevel level,
        final BlockPos pos,
        final ServerPlayer actor,
        final Direction face,
        final boolean reachable
    ) {
        // A missing actor or face, an off-thread call, or a clicked position held by a ramp is
        // rejected first.
        if (!level.getServer().isSameThread() || actor == null || face == null
            || NativeRampHeldOwners.blocked(level, pos)) {
            return null;
        }
        // With reachable true, NativeConfigurationAccess.canEditDialog decides. Otherwise the
        // actor must be alive, not a spectator and in this level, the chunk must be loaded, and
        // mayInteract and mayUseItemAt (with the main-hand item) must both allow pos.
        final boolean allowed = reachable
            ? NativeConfigurationAccess.canEditDialog(actor, level, pos, face)
            : actor.isAlive()
            && !actor.isSpectator()
            && actor.level() == level
            && level.hasChunkAt(pos)
            && level.mayInteract(actor, pos)
            && actor.mayUseItemAt(pos, face, actor.getMainHandItem());
        if (!allowed) {
            return null;
        }
        final Target installed = installed(level, pos);
        if (installed == null) {
            return null;
        }
        // The owner position can differ from pos. A ramp hold on the owner always blocks. When the
        // owner differs, it must also be loaded and pass mayInteract and mayUseItemAt, so editing
        // a remote owner needs the same rights as the clicked block.
        final BlockPos owner = installed.tile().getBlockPos();
        return NativeRampHeldOwners.blocked(level, owner)
            || !owner.equals(pos)
            && (!level.hasChunkAt(owner)
            || !level.mayInteract(actor, owner)
            || !actor.mayUseItemAt(owner, face, actor.getMainHandItem()))
            ? null
            : installed;
    }

    /**
     * Public capture entry: returns null when no target resolves or when the per-kind helper
     * throws IllegalArgumentException.
     */
    public static CompoundTag capture(
        final ServerLevel level,
        final BlockPos pos,
        final ServerPlayer actor,
        final Direction face
    ) {
        final Target target = target(level, pos, actor, face);
        if (target == null) {
            return null;
        }
        try {
            return target.capture();
        } catch (final IllegalArgumentException ignored) {
            return null;
        }
    }

    public static boolean applySingle(
        final ServerLevel level,
        final BlockPos pos,
        final ServerPlayer actor,
        final Direction face,
        final CompoundTag tag
    ) {
        // An empty or null tag is refused before any target lookup or permission check.
        if (tag == null || tag.isEmpty()) {
            return false;
        }
        final Target target = target(level, pos, actor, face);
        return target != null && apply(level, pos, target, tag, actor);
    }

    /**
     * Callers may hold a Target resolved earlier, so the tag and the ramp holds on both the
     * clicked and owner positions are checked again. Target.apply receives the owner position, so
     * undo is recorded there.
     */
    static boolean apply(
        final ServerLevel level,
        final BlockPos pos,
        final Target target,
        final CompoundTag tag,
        final ServerPlayer actor
    ) {
        return tag != null
            && !tag.isEmpty()
            && target != null
            && !NativeRampHeldOwners.blocked(level, pos)
            && !NativeRampHeldOwners.blocked(level, target.tile().getBlockPos())
            && target.apply(level, target.tile().getBlockPos(), tag, actor);
    }

    /**
     * pos is the owner position passed in by apply, used for undo and for the client update.
     */
    private static boolean applyHousing(
        final ServerLevel level,
        final BlockPos pos,
        final Housing target,
        final CompoundTag tag,
        final ServerPlayer actor
    ) {
        final var tile = target.tile;
        final NativeCopifierHousingEdit.Plan plan;
        try {
            // The plan is prepared from a fresh snapshot taken with the level's registry access.
            plan = NativeCopifierHousingEdit.prepare(
                target.family,
                tile.saveWithoutMetadata(level.registryAccess()),
                tag
            );
        } catch (final IllegalArgumentException ignored) {
            return false;
        }
        // Appearance, frames, walls and panel glass are all validated before undo is recorded, so
        // the steps below are expected to succeed.
        if (!plan.applicable()
            || !plan.appearance().valid()
            || !NativeWallEntity.valid(plan.frames())
            || !NativeWallEntity.valid(plan.walls())
            || !NativeWallEntity.validPanelGlass(plan.glass())) {
            return false;
        }
        NativeCopifierUndo.before(actor, level, pos);
        // Walls take appearance, walls and frames, and porthole or glass walls then also take
        // panel glass. Shape entities take the appearance through applyShape. Any other housing
        // takes only the appearance's housing part.
        if (tile instanceof final NativeWallEntity wall) {
            if (!wall.configure(plan.appearance(), plan.walls(), plan.frames())) {
                return false;
            }
            if (wall.isPorthole() || wall.isGlass()) {
                if (!wall.configurePanelGlass(
                    plan.glass(),
                    plan.playback(),
                    plan.walls().joinPortholes,
                    plan.walls().portholeShape
                )) {
                    // The panel was already validated, so a refusal here is thrown, not returned;
                    // the wall configuration applied just before stays in place.
                    throw new IllegalStateException("Validated copied panel refused");
                }
            }
        } else if (tile instanceof final ProgrammableShapeEntity shaped) {
            if (!shaped.applyShape(plan.appearance())) {
                return false;
            }
        } else {
            tile.apply(plan.appearance().housing());
        }
        // The join policy is read from the plan's fields only when the pasted tag carries a join
        // compound.
        if (tag.contains("texture_join_policy", Tag.TAG_COMPOUND)) {
            tile.setTextureJoin(TextureJoinSettings.read(new ModernHousingTags(plan.fields())));
        }
        // Metadata is always written last. Because it was validated above, a refusal throws
        // instead of returning false.
        if (!tile.configureCopiedMetadata(
            plan.frames(),
            plan.channels(),
            plan.transmissionRange(),
            plan.localRedstone(),
            plan.transmittedChannels()
        )) {
            throw new IllegalStateException("Validated copied metadata refused");
        }
        // Passing the same block state as both old and new with UPDATE_CLIENTS resends the changed
        // block to clients without any block change.
        level.sendBlockUpdated(pos, tile.getBlockState(), tile.getBlockState(), Block.UPDATE_CLIENTS);
        return true;
    }

    /**
     * Private constructor, so the class cannot be instantiated.
     */
    private NativeCopifierHousingWorld() {
    }
}
