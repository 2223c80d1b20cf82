/*
 * Plans the block states and tile NBT that place a group of legacy gear columns in the world as
 * one native Extender assembly standing on wheel feet, merging any compatible native assembly
 * whose cells touch the new feet. prepare is the live path: initial seeds fresh arm and wheel
 * cells for every Column, prepare scans the four horizontal sides of each fresh foot and folds
 * matching neighbor assemblies in with their current saved NBT, and build rewrites every seed into
 * one controller at the base column plus members that point back to it. prepare then snapshots the
 * world at those positions and calls validate, which rebuilds the same result from the inputs and
 * the before-images alone and compares it with build's output before any cell is staged. A shared
 * Budget caps tile bytes across seeding and merging, and sorted maps and sets keep the base choice
 * and the output order deterministic.
 */
package com.evmevel.neoforge.gear;

import com.evmevel.gear.core.GearTopology;
import com.evmevel.neoforge.ramp.NativeRampHeldOwners;
import com.evmevel.neoforge.transfer.NativeRawCell;
import com.evmevel.persistence.LegacyBlockPosition;
import com.evmevel.redstone.ChannelList;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.IntArrayTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.state.BlockState;

public final class NativeGearLegacyDestination {
    /**
     * One legacy column to land: the top arm cell at rootPos, a horizontal facing, whether it uses
     * the large extender and wheel, the column height in cells, the endpoint it rests at, its
     * redstone trigger and channels, and the identity its top cell keeps.
     */
    public record Column(BlockPos rootPos, Direction facing, boolean large,
            int height, boolean deployed, int trigger, ChannelList channels, UUID identity) {
        /**
         * Stores an immutable copy of rootPos and rejects null parts, a vertical facing, a height
         * outside 1 to 4, a trigger outside 0 to 2 and a nil identity, so later code can lay out
         * cells without checking these again.
         */
        public Column {
            rootPos = Objects.requireNonNull(rootPos).immutable();
            Objects.requireNonNull(facing);
            Objects.requireNonNull(channels);
            Objects.requireNonNull(identity);
            if (!facing.getAxis().isHorizontal() || height < 1 || height > 4 || trigger < 0 || trigger > 2
                    || identity.equals(new UUID(0L, 0L)))
                throw new IllegalArgumentException("Legacy destination column bounds");
        }
    }

    /**
     * Running total of serialized tile NBT bytes for one destination; one instance is shared by
     * initial and by the neighbor merges in prepare and validate.
     */
    private static final class Budget {
        long bytes;

        /**
         * Each tag may be at most TILE_LIMIT bytes and the running total at most TILE_BUDGET;
         * Math.addExact throws ArithmeticException instead of wrapping if the long sum overflows,
         * and after a failed total check bytes already includes the rejected tag.
         */
        void admit(CompoundTag raw) {
            int size = raw.sizeInBytes();
            require(size <= TILE_LIMIT, "Legacy destination individual tile-byte bound");
            bytes = Math.addExact(bytes, size);
            require(bytes <= TILE_BUDGET, "Legacy destination total tile-byte bound");
        }
    }

    /**
     * A planned cell: the block state to place, the tile NBT to start from (freshly created or
     * saved from an existing neighbor) and the identity build writes into it.
     */
    private record Seed(BlockState state, CompoundTag raw, UUID identity) {}

    /**
     * Feet are compared only with these horizontal neighbors, so touching from above or below
     * never joins two assemblies.
     */
    private static final Direction[] SIDES = {Direction.NORTH, Direction.SOUTH, Direction.EAST, Direction.WEST};
    /**
     * Largest single tile tag admitted (1 MiB); also the limit given to every cell build returns.
     */
    private static final int TILE_LIMIT = 1_048_576;
    /**
     * Largest total of tile bytes for one destination (8 MiB), checked while seeding and again in
     * build.
     */
    private static final int TILE_BUDGET = 8_388_608;

    private static void require(boolean condition, String label) {
        if (!condition) throw new IllegalArgumentException(label);
    }

    /**
     * Fails the whole preparation, rather than skipping the cell, when NativeGearFormation does
     * not report the position loaded, so nothing is planned from unloaded world data.
     */
    private static void loaded(ServerLevel level, BlockPos pos) {
        require(NativeGearFormation.loaded(level, pos), "Load the complete legacy destination and boundary");
    }

    /**
     * Deterministic identity for a cell other than the top one: the text
     * legacy-landing/<source>/<dx>/<dy>/<dz> hashed by nameUUIDFromBytes into an MD5 type 3 UUID.
     * For one source and offset (0,-2,0) the same UUID comes back every call, which lets validate
     * rebuild identical seeds from the inputs alone.
     */
    private static UUID identity(UUID source, BlockPos offset) {
        return UUID.nameUUIDFromBytes((
                "legacy-landing/" + source + "/" + offset.getX() + "/" + offset.getY() + "/"
                        + offset.getZ()).getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Saves a brand-new block entity from the gear block's own factory, so fresh cells start from
     * default fields plus the id and position metadata saveWithFullMetadata adds; the cast relies
     * on initial passing only states of a NativeGearBlock.
     */
    private static CompoundTag fresh(HolderLookup.Provider registries, BlockPos pos, BlockState state) {
        var tile = ((NativeGearBlock) state.getBlock()).newBlockEntity(pos, state);
        require(tile instanceof NativeGearEntity, "Native landing destination factory");
        return tile.saveWithFullMetadata(registries);
    }

    /**
     * A position seeded twice means two input columns overlap, which fails here instead of
     * replacing a cell; the tag is charged to the budget before it is stored.
     */
    private static void add(HolderLookup.Provider registries, Map<BlockPos, Seed> seeds,
            Budget budget, BlockPos pos, BlockState state, UUID identity) {
        require(!seeds.containsKey(pos), "Legacy destination columns overlap");
        CompoundTag raw = fresh(registries, pos, state);
        budget.admit(raw);
        seeds.put(pos, new Seed(state, raw, identity));
    }

    /**
     * Accepts only the controller of a live native Extender of the same size as the input, mounted
     * downward, whose settings have legacy-any-channel input and the input's trigger, channels and
     * foot facing.
     */
    private static void neighbor(ServerLevel level, Column input, NativeGearEntity tile) {
        require(
                tile
                                != null
                        && !tile.inert()
                        && tile.controller()
                        && tile.definition()
                                == (input.large
                                        ? NativeGearDefinition.LARGE_EXTENDER
                                        : NativeGearDefinition.EXTENDER)
                        && tile.mount() == Direction.DOWN,
                "Adjacent gear is not a compatible native legacy Extender");
        var settings = tile.settings();
        require(
                settings.legacyAnyChannels()
                        && settings.trigger() == input.trigger
                        && settings.channels().equals(input.channels)
                        && settings.footFacing() == input.facing.get2DDataValue(),
                "Adjacent migrated gear input or facing differs");
        // Its wheel assembly must have the same column height and rest exactly at the input's
        // endpoint: progress 1 with target deployed, or progress 0 with target retracted.
        require(
                tile.assembly() != null
                        && tile.assembly().kind() == GearTopology.FootKind.WHEEL
                        && tile.assembly().columnHeight() == input.height
                        && tile.progress() == (input.deployed ? 1 : 0)
                        && tile.target() == input.deployed,
                "Adjacent migrated gear endpoint differs");
        // It must hold no payload, stored sections, captured blocks or journal work and have all
        // members present, because its saved NBT is copied into the new assembly unchanged.
        require(
                tile.payload() == null
                        && !tile.hasStoredSections()
                        && !tile.ownsCaptured()
                        && !NativeGearJournal.busy(tile)
                        && tile.completeMembers(),
                "Adjacent migrated gear retains transfer ownership or incomplete members");
        // Every member must be loaded and not blocked in NativeRampHeldOwners, since each one is
        // rewritten as a member of the merged assembly.
        tile.members()
                .forEach(
                        member -> {
                            loaded(level, member);
                            require(
                                    !NativeRampHeldOwners.blocked(level, member),
                                    "Adjacent gear is reserved by another transfer");
                        });
    }

    /**
     * Runs on the server thread for 1 to 64 columns and returns the cells of the merged assembly
     * once validate has accepted them against a snapshot of the world and each has been staged; a
     * failed check before staging throws IllegalArgumentException with nothing staged.
     */
    public static List<NativeRawCell> prepare(ServerLevel level, List<Column> inputs) {
        require(level.getServer().isSameThread(), "Legacy destination preparation requires server thread");
        require(NativeGearBindings.enabled() && !inputs.isEmpty() && inputs.size() <= 64,
                "Legacy destination column count");
        var input = initial(level.registryAccess(), inputs);
        var first = input.first;
        var seeds = input.seeds;
        var columns = input.columns;
        var feet = input.feet;
        var budget = input.budget;
        // Every fresh position must be loaded before neighbors are examined.
        for (BlockPos pos : seeds.keySet()) loaded(level, pos);
        LinkedHashMap<UUID, NativeGearEntity> seen = new LinkedHashMap<>();
        // Fold direction of the first merged neighbor; stays null when none is found, and build
        // then writes direction 0.
        Integer direction = null;
        // Iterates a copy of the fresh feet only, so feet added from merged neighbors are not
        // scanned and merging never reaches neighbors of neighbors.
        for (BlockPos pos : List.copyOf(feet)) {
            for (Direction side : SIDES) {
                BlockPos neighbor = pos.relative(side);
                // Sides that fall inside planned cells, including members of a neighbor merged
                // earlier, are skipped; every other side must be loaded even when it is empty.
                if (seeds.containsKey(neighbor)) continue;
                loaded(level, neighbor);
                var adjacent = NativeGearFormation.at(level, neighbor);
                if (adjacent == null) continue;
                // Whichever cell of a neighbor assembly touches the foot, its controller is the
                // entity that is checked and merged.
                var root = adjacent.controllerEntity();
                neighbor(level, first, root);
                // A later foot touching the same assembly finds its identity already recorded and
                // moves on; a different entity carrying that identity fails instead of being
                // merged twice.
                var old = seen.putIfAbsent(root.identity(), root);
                if (old != null) {
                    require(old == root, "Duplicate neighboring root identity");
                    continue;
                }
                // All merged neighbors must share one fold direction, which becomes the direction
                // of the combined controller.
                if (direction == null) direction = root.settings().direction();
                else
                    require(
                            direction == root.settings().direction(),
                            "Adjacent migrated gear fold directions differ");
                // Neighbor columns and feet are stored relative to their controller, so they are
                // shifted to absolute positions before joining the fresh ones.
                for (BlockPos column : root.columns())
                    columns.add(root.getBlockPos().offset(column));
                for (var cell : root.assembly().feet())
                    feet.add(root.getBlockPos().offset(cell.x, cell.y, cell.z));
                // Each neighbor member enters the seeds with its current saved NBT and identity; a
                // member position that is already seeded fails as an overlap.
                for (BlockPos member : root.members()) {
                    require(!seeds.containsKey(member), "New column overlaps an existing native owner");
                    var current = NativeGearFormation.at(level, member);
                    require(
                            current != null && !current.inert(),
                            "Adjacent gear member changed");
                    CompoundTag raw = current.saveWithFullMetadata(level.registryAccess());
                    budget.admit(raw);
                    seeds.put(
                            member,
                            new Seed(current.getBlockState(), raw, current.identity()));
                }
            }
        }
        // Builds the combined controller and member tags; the base is the first column in BlockPos
        // order, fresh or merged.
        List<NativeRawCell> result = build(first, seeds, columns, feet, direction);
        // Before-images of every planned position, whatever stands there now, with its tile NBT
        // when a block entity exists.
        ArrayList<NativeRawCell> before = new ArrayList<>();
        for (NativeRawCell cell : result) {
            var tile = level.getBlockEntity(cell.pos);
            before.add(
                    new NativeRawCell(
                            cell.pos,
                            level.getBlockState(cell.pos),
                            tile == null ? null : tile.saveWithFullMetadata(level.registryAccess()),
                            TILE_BUDGET));
        }
        // Rebuilds the expected result from the inputs and these before-images and throws if
        // build's output differs, so the live checks and the record checks have to agree.
        validate(level.registryAccess(), inputs, before, result);
        // Each cell is staged with a check that accepts only a live NativeGearEntity and with same
        // as the tag comparison.
        for (NativeRawCell cell : result)
            cell.stage(level, tile -> tile instanceof NativeGearEntity gear && !gear.inert(),
                    NativeGearLegacyDestination::same);
        return result;
    }

    private record Initial(
            Column first,
            TreeMap<BlockPos, Seed> seeds,
            TreeSet<BlockPos> columns,
            TreeSet<BlockPos> feet,
            Budget budget) {}

    /**
     * Seeds only the fresh cells: for each column, height arm cells running down from rootPos,
     * then one wheel cell or four large-wheel parts directly beneath. prepare and validate both
     * start here, so both see identical seeds for the same inputs.
     */
    private static Initial initial(HolderLookup.Provider registries, List<Column> inputs) {
        require(NativeGearBindings.enabled() && !inputs.isEmpty() && inputs.size() <= 64,
                "Legacy destination column count");
        Budget budget = new Budget();
        Column first = inputs.getFirst();
        HashSet<UUID> sources = new HashSet<>();
        TreeMap<BlockPos, Seed> seeds = new TreeMap<>();
        TreeSet<BlockPos> columns = new TreeSet<>();
        TreeSet<BlockPos> feet = new TreeSet<>();
        // Every column must match the first in facing, size, height, endpoint, trigger and
        // channels, and no two may share an identity.
        for (Column input : inputs) {
            require(
                    input.facing == first.facing
                            && input.large == first.large
                            && input.height == first.height
                            && input.deployed == first.deployed
                            && input.trigger == first.trigger
                            && input.channels.equals(first.channels)
                            && sources.add(input.identity),
                    "Legacy columns do not share one compatible endpoint/input");
            // Two inputs with the same rootPos fail here; columns later also receives merged
            // neighbor columns and supplies the base.
            require(columns.add(input.rootPos), "Duplicate legacy column");
            // Both blocks are looked up by definition id and must be registered, otherwise no
            // native destination can be built.
            NativeGearBlock armBlock =
                    NativeGearBindings.BLOCKS.get(
                            (input.large
                                            ? NativeGearDefinition.LARGE_EXTENDER
                                            : NativeGearDefinition.EXTENDER)
                                    .id);
            NativeGearBlock wheelBlock =
                    NativeGearBindings.BLOCKS.get(
                            (input.large
                                            ? NativeGearDefinition.LARGE_WHEEL
                                            : NativeGearDefinition.WHEEL)
                                    .id);
            require(
                    armBlock != null && wheelBlock != null,
                    "Native modular destination unavailable");
            // Arm cells from rootPos downward; with height 3 at y 70 they fill y 70, 69 and 68,
            // each facing the input direction and marked assembled.
            for (int down = 0; down < input.height; down++) {
                BlockPos pos = input.rootPos.below(down);
                // The top cell keeps the input's own identity; lower cells get identities derived
                // from their offset to rootPos, such as (0,-1,0).
                add(
                        registries,
                        seeds,
                        budget,
                        pos,
                        armBlock
                                .defaultBlockState()
                                .setValue(NativeGearBlock.FACING, input.facing)
                                .setValue(NativeGearBlock.ASSEMBLED, true),
                        down == 0
                                ? input.identity
                                : identity(input.identity, pos.subtract(input.rootPos)));
            }
            // The wheel starts one below the lowest arm cell; with height 3 at y 70 that is y 67.
            BlockPos root = input.rootPos.below(input.height);
            // A small wheel has only part 0; a large wheel has parts 0 to 3, whose two low bits
            // give the pairs (0,0), (1,0), (0,1) and (1,1) passed to NativeGearComponents.offset,
            // and the part number is stored in the PART property.
            for (int part = 0; part < (input.large ? 4 : 1); part++) {
                BlockPos pos =
                        root.offset(
                                NativeGearComponents.offset(
                                        Direction.DOWN,
                                        input.facing,
                                        part & 1,
                                        part >> 1));
                BlockState state =
                        wheelBlock
                                .defaultBlockState()
                                .setValue(NativeGearBlock.FACING, input.facing)
                                .setValue(NativeGearBlock.ASSEMBLED, true)
                                .setValue(NativeGearBlock.PART, part);
                // Wheel cells get identities from their offset to rootPos and are recorded as feet
                // for the neighbor scan and the topology check.
                add(registries, seeds, budget, pos, state, identity(input.identity, pos.subtract(input.rootPos)));
                feet.add(pos);
            }
        }
        return new Initial(first, seeds, columns, feet, budget);
    }

    /**
     * Turns the seeds into final cells: picks the base column, checks the wheel topology relative
     * to it and rewrites every seed tag into either the single controller at base or a member
     * pointing at base. Output follows TreeMap order, so the same seeds always give the same list.
     */
    private static List<NativeRawCell> build(
            Column first,
            TreeMap<BlockPos, Seed> seeds,
            TreeSet<BlockPos> columns,
            TreeSet<BlockPos> feet,
            Integer direction) {
        // Caps the merged assembly, fresh and merged cells together, at 512 cells.
        require(seeds.size() <= 512, "Legacy destination cell bound");
        // The controller sits at the first column in BlockPos natural order, and every stored
        // vector is measured from it.
        BlockPos base = columns.getFirst();
        List<GearTopology.Cell> relativeFeet =
                feet.stream()
                        .map(
                                pos ->
                                        new GearTopology.Cell(
                                                pos.getX() - base.getX(),
                                                pos.getY() - base.getY(),
                                                pos.getZ() - base.getZ()))
                        .toList();
        // Feet relative to base must form a valid wheel footprint for the shared height; the
        // topology's own error text becomes the exception message.
        var topology = GearTopology.validate(first.height, GearTopology.FootKind.WHEEL, relativeFeet);
        require(topology.isValid(), topology.error());
        // Starts from the default editable choices, overrides only the input-derived fields and
        // reads them back through NativeGearSettings, so writeSaved stores the parsed form in
        // every cell.
        CompoundTag settings = NativeGearSettings.defaults().editableChoices();
        settings.putInt("Trigger", first.trigger);
        settings.putString("Channels", first.channels.toString());
        settings.putBoolean("LegacyAnyChannels", true);
        // 0 is written when prepare merged no neighbor, or validate found no native controller.
        settings.putInt("Direction", direction == null ? 0 : direction);
        settings.putInt("FootFacing", first.facing.get2DDataValue());
        var safe = NativeGearSettings.readChoices(settings);
        ListTag encodedFeet = new ListTag();
        // Feet are written from the validated assembly rather than the raw set, so the controller
        // stores the topology's form of them.
        for (var cell : topology.assembly().feet())
            encodedFeet.add(new IntArrayTag(new int[] {cell.x, cell.y, cell.z}));
        ListTag encodedColumns = new ListTag();
        for (BlockPos column : columns) {
            BlockPos offset = column.subtract(base);
            encodedColumns.add(
                    new IntArrayTag(
                            new int[] {offset.getX(), offset.getY(), offset.getZ()}));
        }
        // For a large wheel, each four-cell group is recorded once, by its part-0 cell, as an
        // offset from base; validate later compares these with roots derived from the footprint.
        ListTag wheelRoots = new ListTag();
        if (first.large)
            for (BlockPos pos : feet)
                if (seeds.get(pos).state.getValue(NativeGearBlock.PART) == 0) {
                    BlockPos offset = pos.subtract(base);
                    wheelRoots.add(
                            new IntArrayTag(
                                    new int[] {offset.getX(), offset.getY(), offset.getZ()}));
                }
        ArrayList<NativeRawCell> result = new ArrayList<>();
        HashSet<UUID> ids = new HashSet<>();
        long bytes = 0L;
        // Every seed, fresh or merged, is rewritten on a copy, so seed tags, including those
        // validate takes from before-images, stay unchanged.
        for (var entry : seeds.entrySet()) {
            BlockPos pos = entry.getKey();
            Seed seed = entry.getValue();
            // Identities must be unique across the whole assembly, which also catches a derived
            // identity equal to a neighbor's.
            require(ids.add(seed.identity), "Duplicate destination tile identity");
            CompoundTag raw = seed.raw.copy();
            // The total is rechecked on the tags as seeded, before the fields below are added.
            bytes = Math.addExact(bytes, raw.sizeInBytes());
            require(bytes <= TILE_BUDGET, "Legacy destination total tile-byte bound");
            // Writes the shared settings, then sets schema, identity, downward mount and the
            // endpoint state, and clears the blocked flag and the remembered signal.
            safe.writeSaved(raw);
            raw.putInt("NativeGearSchema", 1);
            raw.putUUID("NativeGearIdentity", seed.identity);
            raw.putString("ArmMountDirection", Direction.DOWN.name());
            raw.putDouble("GearProgress", first.deployed ? 1.0 : 0.0);
            raw.putDouble("NativeGearLastEndpoint", first.deployed ? 1.0 : 0.0);
            raw.putBoolean("GearTargetDeployed", first.deployed);
            raw.putBoolean("GearBlocked", false);
            raw.putString("GearError", "");
            raw.putBoolean("GearSignalKnown", false);
            raw.putBoolean("GearLastSignal", false);
            // The revision counts up from whatever the seed held; a fresh tag with no revision
            // reads 0 and becomes 1, and addExact throws at Integer.MAX_VALUE instead of wrapping.
            raw.putInt("GearRevision", Math.addExact(raw.getInt("GearRevision"), 1));
            raw.putBoolean("GearConfigured", true);
            raw.putInt("GearFootFacing", safe.footFacing());
            // Offset from this cell to base, packed by LegacyBlockPosition; with base (10,64,5)
            // and a cell at (11,63,5) it stores (-1,1,0), which owner adds back to reach base.
            raw.putLong(
                    "GearOwnerOffset",
                    LegacyBlockPosition.pack(
                            base.getX() - pos.getX(),
                            base.getY() - pos.getY(),
                            base.getZ() - pos.getZ()));
            // Only the base cell is controller and operational; every other seed, including a
            // merged neighbor's former controller, becomes a plain member.
            raw.putBoolean("GearController", pos.equals(base));
            raw.putBoolean("GearOperational", pos.equals(base));
            // Assembly-wide fields left from a neighbor's old controller are removed from every
            // cell, so only base carries them after the block below.
            for (String stale : List.of(
                    "GearHeight",
                    "GearKind",
                    "GearFeet",
                    "GearWheelRoots",
                    "NativeTrackFootView",
                    "ArmRetractingStroke")) raw.remove(stale);
            // Only the base gets height, kind, feet, columns and, for large wheels, wheel roots.
            if (pos.equals(base)) {
                raw.putInt("GearHeight", first.height);
                raw.putString("GearKind", GearTopology.FootKind.WHEEL.name());
                raw.put("GearFeet", encodedFeet.copy());
                raw.put("GearColumns", encodedColumns.copy());
                if (first.large) raw.put("GearWheelRoots", wheelRoots.copy());
            } else {
                // Members list a single zero column, replacing any column list a former neighbor
                // controller held.
                ListTag owner = new ListTag();
                owner.add(new IntArrayTag(new int[] {0, 0, 0}));
                raw.put("GearColumns", owner);
            }
            // Each cell is built with TILE_LIMIT as its byte limit.
            NativeRawCell cell = new NativeRawCell(pos, seed.state, raw, TILE_LIMIT);
            result.add(cell);
        }
        // The returned list is unmodifiable.
        return List.copyOf(result);
    }

    // Equal after dropping a default keepPacked flag and an empty NeoForgeData compound.
    public static boolean same(CompoundTag expected, CompoundTag actual) {
        // Two nulls count as equal and a single null as different; otherwise the default fields
        // are dropped from copies, leaving the callers' tags untouched.
        if (Objects.equals(expected, actual)) return true;
        if (expected == null || actual == null) return false;
        CompoundTag left = expected.copy();
        CompoundTag right = actual.copy();
        for (CompoundTag value : List.of(left, right)) {
            // NBT type 1 is byte and 10 is compound, so a keepPacked of another type or a nonzero
            // value, and a non-empty NeoForgeData, still take part in the comparison.
            if (value.contains("keepPacked", 1) && value.getByte("keepPacked") == 0)
                value.remove("keepPacked");
            if (value.contains("NeoForgeData", 10) && value.getCompound("NeoForgeData").isEmpty())
                value.remove("NeoForgeData");
        }
        return left.equals(right);
    }

    /**
     * Reads a required boolean strictly: the key must hold a byte equal to 0 or 1, and a missing
     * key fails instead of reading as false.
     */
    private static boolean bit(CompoundTag raw, String key) {
        require(
                raw.contains(key, Tag.TAG_BYTE)
                        && (raw.getByte(key) == 0 || raw.getByte(key) == 1),
                "Gear boolean field " + key);
        return raw.getBoolean(key);
    }

    /**
     * Reads a list of 1 to bound integer triples, each coordinate within 64 of zero, as BlockPos
     * offsets in stored order; the element-type check makes the cast in the loop hold.
     */
    private static List<BlockPos> vectors(CompoundTag raw, String key, int bound) {
        require(raw.get(key) instanceof ListTag, "Gear vector field " + key);
        ListTag list = (ListTag) raw.get(key);
        require(
                list.size() > 0 && list.size() <= bound && list.getElementType() == Tag.TAG_INT_ARRAY,
                "Gear vector bounds " + key);
        LinkedHashSet<BlockPos> result = new LinkedHashSet<>();
        for (Tag item : list) {
            int[] value = ((IntArrayTag) item).getAsIntArray();
            // The long cast matters: Math.abs of Integer.MIN_VALUE stays negative as an int and
            // would pass a comparison with 64.
            require(
                    value.length == 3
                            && Math.abs((long) value[0]) <= 64
                            && Math.abs((long) value[1]) <= 64
                            && Math.abs((long) value[2]) <= 64,
                    "Gear vector coordinate bounds");
            // A repeated triple fails rather than being merged.
            require(
                    result.add(new BlockPos(value[0], value[1], value[2])),
                    "Duplicate Gear vector");
        }
        return List.copyOf(result);
    }

    /**
     * Resolves a cell's controller position by adding its packed owner offset to the cell
     * position; a missing offset fails.
     */
    private static BlockPos owner(BlockPos pos, CompoundTag raw) {
        require(raw.contains("GearOwnerOffset", Tag.TAG_LONG), "Missing Gear owner offset");
        long packed = raw.getLong("GearOwnerOffset");
        return pos.offset(
                LegacyBlockPosition.x(packed),
                LegacyBlockPosition.y(packed),
                LegacyBlockPosition.z(packed));
    }

    /**
     * Maps cells by position in list order, accepting 1 to 1024 cells and rejecting a position
     * listed twice.
     */
    private static Map<BlockPos, NativeRawCell> indexed(List<NativeRawCell> cells) {
        require(!cells.isEmpty() && cells.size() <= 1024, "Gear record cell bounds");
        LinkedHashMap<BlockPos, NativeRawCell> result = new LinkedHashMap<>();
        for (NativeRawCell cell : cells)
            require(result.putIfAbsent(cell.pos, cell) == null, "Duplicate Gear record position");
        return result;
    }

    /**
     * Returns the tile tag of a native gear before-image after checking that it is a non-inert
     * schema-1 gear with a non-nil identity, saved under the modular gear id, and free of every
     * payload, stored-section, public-view, parking and taxi field listed below.
     */
    private static CompoundTag nativeBefore(NativeRawCell cell) {
        require(
                cell.hasTile() && cell.state.getBlock() instanceof NativeGearBlock,
                "Missing native Gear preimage");
        CompoundTag raw = cell.tile();
        require(
                raw.contains("NativeGearSchema", Tag.TAG_INT)
                        && raw.getInt("NativeGearSchema") == 1
                        && raw.hasUUID("NativeGearIdentity")
                        && !raw.getUUID("NativeGearIdentity").equals(new UUID(0L, 0L))
                        && !raw.getBoolean("NativeGearInert"),
                "Unsupported native Gear preimage identity/schema");
        // The saved x, y and z must equal the before-image position, so a tag saved at another
        // position is rejected.
        require(
                raw.contains("x", Tag.TAG_INT)
                        && raw.contains("y", Tag.TAG_INT)
                        && raw.contains("z", Tag.TAG_INT)
                        && raw.getInt("x") == cell.pos.getX()
                        && raw.getInt("y") == cell.pos.getY()
                        && raw.getInt("z") == cell.pos.getZ()
                        && raw.getString("id").equals("evmevel:modular_gear"),
                "Native Gear preimage factory/position");
        for (String stale :
                List.of(
                        "NativeGearPayload",
                        "NativeGearStoredSections",
                        "NativeGearPublicView",
                        "ArmPayload",
                        "ArmStoredSections",
                        "GearParkingOriginal",
                        "GearTaxi",
                        "GearTaxiState",
                        "TaxiArm"))
            require(!raw.contains(stale), "Native Gear preimage retains physical ownership");
        return raw;
    }

    /**
     * Single-column form of the list overload.
     */
    public static Set<BlockPos> validate(
            HolderLookup.Provider registries,
            Column input,
            List<NativeRawCell> before,
            List<NativeRawCell> after) {
        return validate(registries, List.of(input), before, after);
    }

    /**
     * Checks a recorded change without the live world: rebuilds the fresh seeds from the inputs,
     * reconstructs every native neighbor assembly from the before-images, runs build and requires
     * after to hold exactly those native cells. Returns the positions of the expected native cells
     * and throws IllegalArgumentException on any mismatch.
     */
    public static Set<BlockPos> validate(
            HolderLookup.Provider registries,
            List<Column> inputs,
            List<NativeRawCell> before,
            List<NativeRawCell> after) {
        Map<BlockPos, NativeRawCell> prior = indexed(before);
        Map<BlockPos, NativeRawCell> published = indexed(after);
        // Before and after must cover exactly the same positions.
        require(prior.keySet().equals(published.keySet()), "Gear recipe before/after coverage differs");
        var core = initial(registries, inputs);
        Column first = core.first;
        Set<BlockPos> freshFeet = Set.copyOf(core.feet);
        // Each fresh cell needs a before-image that is not already a native gear, so a new column
        // never replaces a native owner.
        for (BlockPos pos : core.seeds.keySet())
            require(
                    prior.containsKey(pos)
                            && !(prior.get(pos).state.getBlock() instanceof NativeGearBlock),
                    "New Gear column replaces another native owner or lacks a preimage");
        // Every native gear cell among the before-images must be claimed by exactly one neighbor
        // controller in the loop below.
        LinkedHashMap<BlockPos, NativeRawCell> matchingNative = new LinkedHashMap<>();
        for (NativeRawCell cell : before)
            if (cell.state.getBlock() instanceof NativeGearBlock)
                matchingNative.put(cell.pos, cell);
        HashSet<BlockPos> claimed = new HashSet<>();
        Integer direction = null;
        for (NativeRawCell cell : matchingNative.values()) {
            CompoundTag raw = nativeBefore(cell);
            // Members are reached later through their controller's owned cells; bit also fails any
            // native cell whose controller flag is missing.
            if (!bit(raw, "GearController")) continue;
            BlockPos base = cell.pos;
            require(owner(base, raw).equals(base), "Native Gear controller owner mismatch");
            NativeGearDefinition definition =
                    ((NativeGearBlock) cell.state.getBlock()).definition();
            // A neighbor controller must own itself and match the inputs in extender size,
            // downward mount, wheel kind and height, and be operational, the same conditions
            // neighbor applies to live entities in prepare.
            require(
                    definition
                                    == (first.large
                                            ? NativeGearDefinition.LARGE_EXTENDER
                                            : NativeGearDefinition.EXTENDER)
                            && raw.getString("ArmMountDirection").equals("DOWN")
                            && raw.getString("GearKind").equals("WHEEL")
                            && raw.contains("GearHeight", Tag.TAG_INT)
                            && raw.getInt("GearHeight") == first.height
                            && bit(raw, "GearOperational"),
                    "Incompatible native neighbor assembly");
            // Settings come from the saved tag and must have legacy-any-channel input and the
            // inputs' trigger, channels and foot facing.
            var settings = NativeGearSettings.readSaved(raw);
            require(
                    settings.legacyAnyChannels()
                            && settings.trigger() == first.trigger
                            && settings.channels().equals(first.channels)
                            && settings.footFacing() == first.facing.get2DDataValue(),
                    "Incompatible native neighbor input/facing");
            // Progress is compared exactly with 1.0 or 0.0, so an assembly stopped between
            // endpoints is rejected.
            require(
                    raw.contains("GearProgress", Tag.TAG_DOUBLE)
                            && raw.getDouble("GearProgress")
                                    == (first.deployed ? 1.0 : 0.0)
                            && bit(raw, "GearTargetDeployed") == first.deployed,
                    "Native neighbor endpoint mismatch");
            if (direction == null) direction = settings.direction();
            else
                require(
                        direction == settings.direction(),
                        "Native neighbor directions differ");
            // Owned cells are every arm cell of every listed column plus every foot; columns must
            // lie on base's level.
            LinkedHashSet<BlockPos> ownedCells = new LinkedHashSet<>();
            for (BlockPos column : vectors(raw, "GearColumns", 64)) {
                require(column.getY() == 0, "Native column is outside the common plane");
                BlockPos absolute = base.offset(column);
                core.columns.add(absolute);
                for (int down = 0; down < first.height; down++)
                    ownedCells.add(absolute.below(down));
            }
            boolean adjacentToFresh = false;
            HashSet<BlockPos> foot = new HashSet<>();
            // Feet must lie exactly height below base, the level where fresh wheels also sit.
            for (BlockPos relative : vectors(raw, "GearFeet", 64)) {
                require(
                        relative.getY() == -first.height,
                        "Native foot outside the common plane");
                BlockPos absolute = base.offset(relative);
                foot.add(absolute);
                core.feet.add(absolute);
                ownedCells.add(absolute);
                for (Direction side : SIDES)
                    adjacentToFresh |= freshFeet.contains(absolute.relative(side));
            }
            // At least one foot must touch a fresh foot horizontally, so a native group not joined
            // to the new columns cannot be carried along in the recipe.
            require(adjacentToFresh, "Unrelated native neighbor group in recipe");
            // The neighbor's own footprint, measured from its controller, must be a valid wheel
            // topology by itself.
            require(
                    GearTopology.validate(
                                    first.height,
                                    GearTopology.FootKind.WHEEL,
                                    foot
                                            .stream()
                                            .map(
                                                    pos ->
                                                            new GearTopology.Cell(
                                                                    pos.getX() - base.getX(),
                                                                    pos.getY() - base.getY(),
                                                                    pos.getZ()
                                                                            - base.getZ()))
                                            .toList())
                            .isValid(),
                    "Malformed native neighbor wheel topology");
            // For large wheels every foot must be a Large Wheel part whose full four-part group,
            // rebuilt from the group root and facing, lies in this footprint with the same block,
            // facing and part index.
            if (first.large) {
                HashSet<BlockPos> roots = new HashSet<>();
                for (BlockPos pos : foot) {
                    NativeRawCell member = matchingNative.get(pos);
                    require(
                            member != null
                                    && member.state.getBlock()
                                            instanceof NativeGearBlock block
                                    && block.definition()
                                            == NativeGearDefinition.LARGE_WHEEL,
                            "Missing Large Wheel cell");
                    // NativeGearComponents.root gives the group root for this part; its offset
                    // from base is collected for comparison with the stored wheel roots.
                    BlockPos component =
                            NativeGearComponents.root(pos, member.state, Direction.DOWN);
                    roots.add(component.subtract(base));
                    Direction facing =
                            member.state.getValue(NativeGearBlock.FACING);
                    for (int part = 0; part < 4; part++) {
                        BlockPos coordinate =
                                component.offset(
                                        NativeGearComponents.offset(
                                                Direction.DOWN,
                                                facing,
                                                part & 1,
                                                part >> 1));
                        NativeRawCell footCell = matchingNative.get(coordinate);
                        require(
                                foot.contains(coordinate)
                                        && footCell != null
                                        && footCell.state.getBlock()
                                                == member.state.getBlock()
                                        && footCell.state.getValue(NativeGearBlock.FACING)
                                                == facing
                                        && footCell.state.getValue(NativeGearBlock.PART)
                                                == part,
                                "Incomplete native Large Wheel footprint");
                    }
                }
                // Roots derived from the footprint must equal the stored GearWheelRoots set
                // exactly.
                require(
                        roots.equals(
                                new HashSet<>(vectors(raw, "GearWheelRoots", 64))),
                        "Large Wheel root ownership differs");
            }
            // Each owned cell must be a native before-image not claimed by another controller,
            // mounted downward, pointing back to this base and flagged controller only at base.
            for (BlockPos owned : ownedCells) {
                NativeRawCell member = matchingNative.get(owned);
                require(
                        member != null && claimed.add(owned),
                        "Incomplete or multiply-owned native neighbor members");
                CompoundTag memberRaw = nativeBefore(member);
                require(
                        memberRaw.getString("ArmMountDirection").equals("DOWN")
                                && owner(owned, memberRaw).equals(base)
                                && bit(memberRaw, "GearController")
                                        == owned.equals(base),
                        "Native member controller role mismatch");
                // Feet must be the matching wheel kind and every other owned cell the controller's
                // own extender kind.
                NativeGearDefinition required =
                        foot.contains(owned)
                                ? first.large
                                        ? NativeGearDefinition.LARGE_WHEEL
                                        : NativeGearDefinition.WHEEL
                                : definition;
                require(
                        ((NativeGearBlock) member.state.getBlock()).definition() == required,
                        "Native neighbor component kind mismatch");
                // Merged tags are charged to the same budget initial used for the fresh cells.
                core.budget.admit(memberRaw);
                // Seeds reuse the before-image tag and identity, as prepare does with the live
                // entity; a clash with a fresh or already merged seed fails.
                Seed replaced =
                        core.seeds.putIfAbsent(
                                owned,
                                new Seed(
                                        member.state,
                                        memberRaw,
                                        memberRaw.getUUID("NativeGearIdentity")));
                require(
                        replaced == null,
                        "Overlapping native neighbor after-images");
            }
        }
        // A native cell that no controller owns makes the recipe fail.
        require(claimed.equals(matchingNative.keySet()), "Unclaimed native members in recipe");
        // Runs build on the rebuilt seeds to get what after must contain.
        var expected = build(first, core.seeds, core.columns, core.feet, direction);
        LinkedHashSet<BlockPos> surface = new LinkedHashSet<>();
        for (NativeRawCell expectedCell : expected) {
            var actual = published.get(expectedCell.pos);
            // States are compared by reference, which holds because Minecraft block states are
            // shared canonical instances; tags are compared with same.
            require(
                    actual != null
                            && expectedCell.state == actual.state
                            && same(expectedCell.tile(), actual.tile()),
                    "Unexpected native Gear after-image at " + expectedCell.pos);
            surface.add(expectedCell.pos);
        }
        // No native gear cell may appear in after beyond the expected ones.
        for (NativeRawCell cell : after)
            if (cell.state.getBlock() instanceof NativeGearBlock)
                require(
                        surface.contains(cell.pos),
                        "Extra native Gear publication outside the typed destination");
        // The returned set is unmodifiable.
        return Set.copyOf(surface);
    }

    /**
     * Static helpers only; the class is never instantiated.
     */
    private NativeGearLegacyDestination() {}
}
