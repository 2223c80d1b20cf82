/*
 * Prepares, on the server thread, a frozen record of which arm controllers on a ground vehicle
 * natively hold the cells of closed, requested coupler head pairs, and lets callers later confirm
 * that nothing it relied on has changed. prepare checks the supplied pairs against freshly
 * observed heads and stamps every eligible controller. It then discovers or snapshots each
 * controller's payload, checks it against the vehicle structure and encodes it to bytes, all under
 * shared row and byte budgets. The result is a Prepared holding Peers, Stamps and the observed
 * head map; Prepared.recheck compares them with the live vehicle, and prepare calls it once before
 * returning.
 */
package com.evmevel.vehicle;

import com.evmevel.coupler.CouplerAssociation;
import com.evmevel.gear.ArmGridMapping;
import com.evmevel.gear.ArmPayload;
import com.evmevel.gear.GearBlock;
import com.evmevel.gear.GearTileEntity;
import com.evmevel.gear.core.GearMotion;
import com.evmevel.gear.core.GearTopology;
import com.evmevel.redstone.ChannelList;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import net.minecraft.block.state.IBlockState;
import net.minecraft.nbt.CompressedStreamTools;
import net.minecraft.nbt.NBTSizeTracker;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.WorldServer;

public final class VehicleArmCouplerPeers {
    /**
     * Counts prepare calls that got past the thread and installation checks; the server-thread
     * requirement keeps the unsynchronized increment on one thread.
     */
    public static long preparations;
    /**
     * Upper bound on eligible controllers per preparation; prepare rejects more than this before
     * stamping any.
     */
    public static final int MAX_ROOTS = 64;
    /**
     * Shared ceiling for every row prepare examines: controller members and columns, existing
     * payload cells and discovered payload cells, all summed into one counter.
     */
    public static final int MAX_ROWS = 65_536;
    /**
     * Byte budget (64 MiB) for the estimated memory a Prepared retains; the estimate weights
     * encoded payload bytes by 16 and each payload row by 256.
     */
    public static final long MAX_RETAINED_BYTES = 64L * 1024L * 1024L;

    /**
     * Immutable result for one controller: its root position, its payload encoded as NBT bytes,
     * and the wanted native head cells that fall inside that payload, in discovery order.
     */
    public static final class Peer {
        private final BlockPos root;
        private final byte[] encoded;
        private final Set<BlockPos> heads;

        private Peer(BlockPos root, byte[] encoded, Set<BlockPos> heads) {
            // Stored as an immutable copy so a caller's mutable position cannot later change the
            // root.
            this.root = root.func_185334_h();
            this.encoded = encoded;
            this.heads = Collections.unmodifiableSet(new LinkedHashSet<BlockPos>(heads));
        }

        public BlockPos root() {
            return this.root;
        }

        public Set<BlockPos> nativeHeads() {
            return this.heads;
        }

        /**
         * Decodes a fresh payload from the frozen bytes on every call, so callers never share one
         * instance; the size tracker caps the read at 16 MiB.
         */
        public ArmPayload payload() {
            try {
                return ArmPayload.readForCouplerReceipt(CompressedStreamTools.func_152456_a(new DataInputStream(
                        new ByteArrayInputStream(this.encoded)), new NBTSizeTracker(16L * 1024L * 1024L)));
            } catch (IOException e) {
                // The bytes came from freeze, so a read failure is treated as a broken invariant
                // rather than as bad input.
                throw new IllegalStateException("Frozen peer recipe became unreadable", e);
            }
        }
    }

    /**
     * Holds the result together with what recheck needs to detect drift: weak references to the
     * craft, its view and its structure, so a stale result does not keep them alive, plus the
     * owner id, the coupler generation, the transfer epoch, per-controller stamps and the observed
     * heads.
     */
    public static final class Prepared {
        private final WeakReference<EntityGroundVehicle> craft;
        private final WeakReference<VehicleWorld> view;
        private final WeakReference<VehicleStructure> source;
        private final UUID owner;
        private final UUID generation;
        private final long epoch;
        private final List<Stamp> roots;
        private final Map<VehicleArmCouplers.Address, VehicleArmCouplers.Head> heads;
        private final List<Peer> peers;
        /**
         * Estimated retained bytes from prepare's budget accounting, not a measured size.
         */
        private final long bytes;
        /**
         * Total rows counted against MAX_ROWS, including members, columns and payload cells.
         */
        private final int rows;

        private Prepared(EntityGroundVehicle craft, List<Stamp> roots,
                         Map<VehicleArmCouplers.Address, VehicleArmCouplers.Head> heads, List<Peer> peers,
                         long bytes, int rows) {
            this.craft = new WeakReference<EntityGroundVehicle>(craft);
            this.view = new WeakReference<VehicleWorld>(craft.view);
            this.source = new WeakReference<VehicleStructure>(craft.structure);
            this.owner = craft.func_110124_au();
            this.generation = craft.couplerAssociationGeneration();
            this.epoch = craft.transferEpoch;
            this.roots = Collections.unmodifiableList(new ArrayList<Stamp>(roots));
            this.heads = Collections.unmodifiableMap(
                    new LinkedHashMap<VehicleArmCouplers.Address, VehicleArmCouplers.Head>(heads));
            this.peers = Collections.unmodifiableList(new ArrayList<Peer>(peers));
            this.bytes = bytes;
            this.rows = rows;
        }

        public List<Peer> peers() {
            return this.peers;
        }

        public long retainedBytes() {
            return this.bytes;
        }

        public int examinedRows() {
            return this.rows;
        }

        /**
         * Returns false rather than throwing on any drift: a collected or uninstalled craft, a
         * swapped view or structure, a different owner, epoch or generation, a stale stamp, or a
         * changed or duplicated head set. It still throws when called off the server thread.
         */
        public boolean recheck() {
            EntityGroundVehicle craft = this.craft.get();
            if (craft == null) return false;
            VehicleArmCouplerPeers.thread(craft);
            if (!VehicleArmCouplerPeers.installed(craft) || craft.view != this.view.get()
                    || craft.structure != this.source.get() || !this.owner.equals(craft.func_110124_au())
                    || this.epoch != craft.transferEpoch
                    || !Objects.equals(this.generation, craft.couplerAssociationGeneration())) return false;
            // Stamps are in root order, and the first stale controller ends the check.
            for (Stamp s : this.roots) if (!s.current(craft)) return false;
            Map<VehicleArmCouplers.Address, VehicleArmCouplers.Head> now;
            try {
                // index throws on duplicate addresses, which is treated here as a changed source.
                now = VehicleArmCouplerPeers.index(VehicleArmCouplers.observe(craft));
            } catch (IllegalArgumentException e) {
                return false;
            }
            // Equal sizes, plus every old key being found in the new map, means both maps hold the
            // same address set.
            if (now.size() != this.heads.size()) return false;
            for (Map.Entry<VehicleArmCouplers.Address, VehicleArmCouplers.Head> e : this.heads.entrySet()) {
                // Unlike prepare's pair check, points=true also requires the requested flag and
                // both coordinate triples to be unchanged.
                if (!VehicleArmCouplerPeers.same(e.getValue(), now.get(e.getKey()), true)) return false;
            }
            return true;
        }
    }

    /**
     * Snapshot of one controller's identity and observable state at preparation time. current
     * re-reads every field and compares the tile, assembly, payload and block state by reference
     * and everything else by value.
     */
    private static final class Stamp {
        final BlockPos at;
        final BlockPos owner;
        final WeakReference<GearTileEntity> tile;
        final WeakReference<GearTopology.Assembly> assembly;
        final WeakReference<ArmPayload> payload;
        final boolean hadPayload;
        final boolean materialized;
        final IBlockState state;
        final Set<BlockPos> members;
        final List<BlockPos> columns;
        final ChannelList channels;
        final int flags;
        final int trigger;
        final int range;
        final int height;
        final int size;
        final int width;
        final int revision;
        final GearMotion.Mode mode;
        final GearMotion.Direction direction;
        final EnumFacing mount;
        final EnumFacing foot;
        final double[] numbers;

        Stamp(EntityGroundVehicle craft, GearTileEntity gear) {
            this.at = gear.func_174877_v().func_185334_h();
            this.owner = gear.owner() == null ? null : gear.owner().func_185334_h();
            this.tile = new WeakReference<GearTileEntity>(gear);
            this.assembly = new WeakReference<GearTopology.Assembly>(gear.assembly());
            this.payload = new WeakReference<ArmPayload>(gear.payload());
            this.hadPayload = gear.payload() != null;
            // Only true when a payload existed, so a null payload never reaches materialized().
            this.materialized = this.hadPayload && gear.payload().materialized();
            // The block state is read from the vehicle's view, not the parent world, and is later
            // compared by reference.
            this.state = craft.view.func_180495_p(this.at);
            this.members = new LinkedHashSet<BlockPos>();
            for (BlockPos p : gear.members()) this.members.add(p.func_185334_h());
            this.columns = new ArrayList<BlockPos>();
            for (BlockPos p : gear.columns()) this.columns.add(p.func_185334_h());
            this.channels = gear.getRedstoneChannels();
            this.flags = VehicleArmCouplerPeers.flags(gear);
            this.trigger = gear.triggerMode;
            this.revision = gear.motionRevision();
            this.range = gear.joinRange();
            this.height = gear.loadHeight();
            this.size = gear.armSize();
            this.width = gear.armWidth();
            this.mode = gear.mode();
            this.direction = gear.direction();
            this.mount = gear.mountDirection();
            this.foot = gear.footFacing();
            // Eight doubles in the order number() defines; index 7 takes its default case.
            this.numbers = new double[8];
            for (int i = 0; i < this.numbers.length; i++) this.numbers[i] = VehicleArmCouplerPeers.number(gear, i);
        }

        /**
         * True only if the same tile object is still registered in the view at the same position,
         * still valid and in that view, and every recorded property matches. Members compare as a
         * set, so their order is ignored, while columns compare as a list, so a reordering counts
         * as a change.
         */
        boolean current(EntityGroundVehicle craft) {
            GearTileEntity gear = this.tile.get();
            if (gear == null || craft.view.tiles.get(this.at) != gear || gear.func_145837_r()
                    || gear.func_145831_w() != craft.view || !gear.func_174877_v().equals(this.at)
                    || craft.view.func_180495_p(this.at) != this.state || gear.assembly() != this.assembly.get()
                    || gear.payload() != this.payload.get() || this.hadPayload != (gear.payload() != null)
                    || this.materialized != (gear.payload() != null && gear.payload().materialized())
                    || !Objects.equals(this.owner, gear.owner()) || !this.members.equals(gear.members())
                    || !this.columns.equals(gear.columns()) || !this.channels.equals(gear.getRedstoneChannels())
                    || this.flags != VehicleArmCouplerPeers.flags(gear)
                    || this.trigger != gear.triggerMode || this.revision != gear.motionRevision()
                    || this.range != gear.joinRange() || this.height != gear.loadHeight()
                    || this.size != gear.armSize() || this.width != gear.armWidth()
                    || this.mode != gear.mode() || this.direction != gear.direction()
                    || this.mount != gear.mountDirection() || this.foot != gear.footFacing()) return false;
            for (int i = 0; i < this.numbers.length; i++) {
                // Doubles are compared by bit pattern, so a stored NaN matches NaN, while 0.0 and
                // -0.0 count as a change.
                if (Double.doubleToLongBits(this.numbers[i]) != Double.doubleToLongBits(
                        VehicleArmCouplerPeers.number(gear, i))) return false;
            }
            return true;
        }
    }

    // Packs the controller's boolean state into one bit mask for change detection.
    private static int flags(GearTileEntity gear) {
        // Uses bits 0 to 14, one per getter; for example, with only isOperational and joinEnabled
        // true the mask is 1 | 16 = 17.
        return (gear.isOperational() ? 1 : 0) | (gear.target() ? 1 << 1 : 0) | (gear.pushBlocks() ? 1 << 2 : 0)
                | (gear.rotatePayload() ? 1 << 3 : 0) | (gear.joinEnabled() ? 1 << 4 : 0)
                | (gear.carryLoad() ? 1 << 5 : 0) | (gear.usesLegacyInput() ? 1 << 6 : 0)
                | (gear.armRetractionStroke() ? 1 << 7 : 0) | (gear.trackRetractionStroke() ? 1 << 8 : 0)
                | (gear.parkingHeld() ? 1 << 9 : 0) | (gear.hasStoredSections() ? 1 << 10 : 0)
                | (gear.hasTaxiData() ? 1 << 11 : 0) | (gear.hasFailedArmSnapshot() ? 1 << 12 : 0)
                | (gear.recoveryDropped() ? 1 << 13 : 0) | (gear.couplerPassive() ? 1 << 14 : 0);
    }

    /**
     * Indices 0 to 6 each select one getter, and any other index returns activeExtension, so
     * Stamp's eight-element array covers each getter once.
     */
    private static double number(GearTileEntity gear, int i) {
        switch (i) {
            case 0: return gear.progress();
            case 1: return gear.configuredEndAngle();
            case 2: return gear.startAngle();
            case 3: return gear.physicalStartAngle();
            case 4: return gear.activeAngle();
            case 5: return gear.configuredActiveExtension();
            case 6: return gear.footMountOffset();
            default: return gear.activeExtension();
        }
    }

    /**
     * Throws unless the craft is in a server world and the call comes from that server's own
     * thread; a null craft also throws here.
     */
    private static void thread(EntityGroundVehicle craft) {
        if (craft == null || !(craft.field_70170_p instanceof WorldServer)
                || !((WorldServer) craft.field_70170_p).func_73046_m().func_152345_ab()) {
            throw new IllegalStateException("Arm peer preparation requires the physical server thread");
        }
    }

    /**
     * Installed means the craft is alive, its view and structure link back to it and its world, no
     * transfer or ownership block is active, the coupler scope is ready, the world's UUID lookup
     * returns this very entity, its position is loaded and no arm release is being prepared. The
     * WorldServer cast relies on thread having run first, as both callers do.
     */
    private static boolean installed(EntityGroundVehicle craft) {
        return !craft.field_70128_L && craft.structure != null && craft.view != null
                && craft.view.craft == craft && craft.view.parent == craft.field_70170_p
                && craft.view.structure == craft.structure && !craft.transferInProgress
                && !craft.ownershipBlocked && craft.couplerScopeReady()
                && ((WorldServer) craft.field_70170_p).func_175733_a(craft.func_110124_au()) == craft
                && craft.field_70170_p.func_175668_a(craft.func_180425_c(), false)
                && !VehicleCouplings.preparingArmRelease(craft);
    }

    /**
     * Keys heads by address in observation order; a duplicate address throws
     * IllegalArgumentException, which prepare propagates and recheck turns into false.
     */
    private static Map<VehicleArmCouplers.Address, VehicleArmCouplers.Head> index(
            VehicleArmCouplers.Snapshot observed) {
        Map<VehicleArmCouplers.Address, VehicleArmCouplers.Head> result =
                new LinkedHashMap<VehicleArmCouplers.Address, VehicleArmCouplers.Head>();
        for (VehicleArmCouplers.Head h : observed.heads)
            if (result.put(h.address, h) != null)
                throw new IllegalArgumentException("Duplicate current peer head address");
        return result;
    }

    /**
     * Two absent associations match; otherwise both must exist with equal state, head, vehicle and
     * generation.
     */
    private static boolean proof(CouplerAssociation a, CouplerAssociation b) {
        return a == null ? b == null : b != null && a.state == b.state && a.head.equals(b.head)
                && a.vehicle.equals(b.vehicle) && a.generation.equals(b.generation);
    }

    /**
     * Always compares identity and lock state, and compares the requested flag, positions and
     * normals only when points is set. A null on either side never matches, which also rejects a
     * supplied head whose address is no longer observed.
     */
    private static boolean same(VehicleArmCouplers.Head a, VehicleArmCouplers.Head b, boolean points) {
        return a != null && b != null && a.address.equals(b.address) && a.carrier.equals(b.carrier)
                && Objects.equals(a.nativeCell, b.nativeCell) && a.locked == b.locked
                && a.released == b.released && a.articulated == b.articulated
                && proof(a.association, b.association) && (!points || a.requested == b.requested
                && a.x == b.x && a.y == b.y && a.z == b.z
                && a.nx == b.nx && a.ny == b.ny && a.nz == b.nz);
    }

    private static boolean generic(GearTileEntity gear) {
        return gear.assembly() != null && gear.assembly().kind() == GearTopology.FootKind.NONE
                && gear.mode() != GearMotion.Mode.STATIC;
    }

    /**
     * Called only for controllers about to be discovered or snapshotted; controllers with an
     * unmaterialized payload are skipped before reaching it.
     */
    private static void healthy(GearTileEntity gear) {
        if (!gear.isOperational() || gear.func_145837_r() || gear.hasFailedArmSnapshot()
                || gear.hasTaxiData() || gear.recoveryDropped() || gear.hasStoredSections()
                || gear.parkingHeld() || gear.payload() != null
                && gear.payload().hasOwnershipJournal())
            throw new IllegalArgumentException("Peer arm needs its existing ownership recovery first");
    }

    /**
     * Placed world positions of every payload cell relative to root, in cell order; two cells
     * placed on one position throw.
     */
    private static Set<BlockPos> cells(ArmPayload payload, BlockPos root) {
        Set<BlockPos> result = new LinkedHashSet<BlockPos>();
        for (int i = 0; i < payload.blocks.cells.size(); i++) {
            if (!result.add(payload.placedCellPosition(root, i)))
                throw new IllegalArgumentException("Duplicate peer native correspondence");
        }
        return result;
    }

    /**
     * Records root as the owner of each position. Re-claiming by the same root is allowed, so the
     * second pass may re-claim what that controller's existing payload claimed in the first.
     */
    private static void claim(Map<BlockPos, BlockPos> owners, Set<BlockPos> positions, BlockPos root) {
        for (BlockPos p : positions) {
            BlockPos old = owners.put(p, root);
            if (old != null && !old.equals(root))
                throw new IllegalArgumentException("Independent arm payloads overlap at " + p);
        }
    }

    // Serializes the payload through a stream that fails once the remaining byte budget is used up.
    private static byte[] freeze(ArmPayload payload, long remaining, int rows) throws IOException {
        // Reserves 4096 bytes plus 256 per row, then lets the encoding use at most a sixteenth of
        // the rest, capped at 4 MiB. For example, with 64 MiB remaining and 100 rows, fixed is
        // 29,696 and the limit is (67,108,864 − 29,696) / 16 = 4,192,448 bytes, just under the
        // cap.
        long fixed = 4096L + rows * 256L;
        if (fixed >= remaining) throw new IllegalArgumentException("Peer retained metadata budget");
        final int limit = (int) Math.min(4L * 1024L * 1024L, (remaining - fixed) / 16L);
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        OutputStream counted = new OutputStream() {
            private int count;

            @Override
            public void write(int value) throws IOException {
                // The count rises before the check, so the first byte past the limit throws and
                // never reaches the buffer.
                if (++this.count > limit)
                    throw new IOException("Peer retained byte budget");
                bytes.write(value);
            }

            @Override
            public void write(byte[] data, int offset, int length) throws IOException {
                // Comparing length against limit minus count keeps a large length from overflowing
                // the sum.
                if (length > limit - this.count)
                    throw new IOException("Peer retained byte budget");
                this.count += length;
                bytes.write(data, offset, length);
            }
        };
        // Any IOException, including the budget one, propagates to prepare, which rethrows it as
        // IllegalArgumentException.
        CompressedStreamTools.func_74800_a(payload.write(), new DataOutputStream(counted));
        return bytes.toByteArray();
    }

    /**
     * Builds a Prepared or throws IllegalArgumentException at the first failed check. Every
     * supplied pair must name heads that are still observed unchanged, locked, requested and
     * unreleased, and no head may appear in two pairs.
     */
    public static Prepared prepare(EntityGroundVehicle craft, VehicleArmCouplerPairs.Snapshot supplied) {
        thread(craft);
        Objects.requireNonNull(supplied);
        if (!installed(craft)) throw new IllegalArgumentException("Installed ready peer owner required");
        // Counted after the thread and install checks, but before the budget and pair checks that
        // can still throw.
        VehicleArmCouplerPeers.preparations++;
        if (supplied.pairs.size() > 16384)
            throw new IllegalArgumentException("Peer pair budget");
        // Heads are observed once here, and this same map goes into the result, so recheck
        // compares against this moment.
        Map<VehicleArmCouplers.Address, VehicleArmCouplers.Head> heads = index(VehicleArmCouplers.observe(craft));
        Map<BlockPos, VehicleArmCouplers.Head> wanted = new HashMap<BlockPos, VehicleArmCouplers.Head>();
        Set<VehicleArmCouplers.Address> used = new HashSet<VehicleArmCouplers.Address>();
        for (VehicleArmCouplerPairs.Pair pair : supplied.pairs) {
            VehicleArmCouplers.Head a = heads.get(pair.first.address);
            VehicleArmCouplers.Head b = heads.get(pair.second.address);
            // same with points=false ignores coordinates and requested, so requested is checked
            // separately on the observed heads. A null observed head fails same before used.add
            // could dereference it.
            if (!same(pair.first, a, false) || !same(pair.second, b, false) || !used.add(a.address)
                    || !used.add(b.address) || !a.locked || !b.locked || a.released || b.released
                    || !a.requested || !b.requested) {
                throw new IllegalArgumentException("Closed peer pair changed or release is pending");
            }
            for (VehicleArmCouplers.Head h : Arrays.asList(a, b)) {
                // Only when the craft has an association generation must each head carry a state-2
                // association scoped to this craft's UUID and that generation; with no generation
                // this check is skipped.
                if (craft.couplerAssociationGeneration() != null && (h.association == null
                        || h.association.state != 2
                        || !h.association.scope(h.association.head, craft.func_110124_au(),
                        craft.couplerAssociationGeneration()))) {
                    throw new IllegalArgumentException("Peer pair lacks actual owner scope");
                }
                // Heads without a native cell stay paired but are never matched to a payload; two
                // heads on one native cell throw.
                if (h.nativeCell != null && wanted.put(h.nativeCell, h) != null)
                    throw new IllegalArgumentException("Ambiguous native peer head");
            }
        }
        List<GearTileEntity> controllers = new ArrayList<GearTileEntity>();
        for (TileEntity tile : craft.view.tiles.values()) {
            if (tile instanceof GearTileEntity && VehicleArmCouplerPeers.generic((GearTileEntity) tile)) controllers.add((GearTileEntity) tile);
        }
        // Sorting by packed position makes stamps, claims and peers follow the same order on every
        // run, whatever the map's iteration order.
        controllers.sort(Comparator.comparingLong(gear -> gear.func_174877_v().func_177986_g()));
        if (controllers.size() > VehicleArmCouplerPeers.MAX_ROOTS)
            throw new IllegalArgumentException("Peer root budget");
        List<Stamp> stamps = new ArrayList<Stamp>();
        // Starts at 512 bytes plus 512 per observed head, then grows by per-controller metadata
        // and per-peer encodings.
        long retained = 512L + heads.size() * 512L;
        int examined = 0;
        Map<BlockPos, BlockPos> owners = new HashMap<BlockPos, BlockPos>();
        // First pass: budgets and stamps every eligible controller and claims the cells of
        // existing payloads, so the second pass can detect overlaps with any of them.
        for (GearTileEntity gear : controllers) {
            if (gear.func_145831_w() != craft.view || craft.view.tiles.get(gear.func_174877_v()) != gear)
                throw new IllegalArgumentException("Peer controller is not installed");
            int count = gear.members().size() + gear.columns().size();
            if (count > VehicleArmCouplerPeers.MAX_ROWS - examined)
                throw new IllegalArgumentException("Peer membership row budget");
            examined += count;
            // For example, 10 members, 2 columns and 3 channels add 1024 + 12 × 64 + 3 × 8 = 1,816
            // bytes.
            retained += 1024L + count * 64L + gear.getRedstoneChannels().size() * 8L;
            if (retained > VehicleArmCouplerPeers.MAX_RETAINED_BYTES)
                throw new IllegalArgumentException("Peer metadata byte budget");
            stamps.add(new Stamp(craft, gear));
            ArmPayload existing = gear.payload();
            if (existing != null) {
                if (existing.hasOwnershipJournal()) throw new IllegalArgumentException("Existing arm ownership is pending");
                if (existing.blocks.cells.size() > MAX_ROWS - examined)
                    throw new IllegalArgumentException("Existing peer payload row budget");
                examined += existing.blocks.cells.size();
                claim(owners, cells(existing, gear.func_174877_v()), gear.func_174877_v());
            }
        }
        List<Peer> peers = new ArrayList<Peer>();
        // Second pass: builds peers for controllers with no payload or a materialized one;
        // controllers with unmaterialized payloads stay stamped but produce no peer.
        for (GearTileEntity gear : controllers) {
            ArmPayload old = gear.payload();
            if (old != null && !old.materialized()) continue;
            healthy(gear);
            // Checks the row budget with a worst case before the discovery work: the existing cell
            // count, else up to 32,768 structure cells for a joining controller with more than one
            // column, else 64.
            int worst = old != null ? old.blocks.cells.size()
                    : gear.joinEnabled() && gear.columns().size() > 1
                    ? Math.min(32_768, craft.structure.cells.size()) : 64;
            if (worst > VehicleArmCouplerPeers.MAX_ROWS - examined)
                throw new IllegalArgumentException("Peer discovery work budget");
            // A controller without a payload discovers one; otherwise its existing payload is
            // snapshotted as placed at its root. A null result means no peer for this controller.
            ArmPayload payload = old == null ? ArmPayload.discover(gear, null)
                    : old.snapshotPlaced(gear.func_174877_v(), craft.structure);
            if (payload == null) continue;
            if (!payload.materialized() || payload.hasOwnershipJournal())
                throw new IllegalArgumentException("Native peer recipe unavailable");
            if (payload.blocks.cells.size() > VehicleArmCouplerPeers.MAX_ROWS - examined)
                throw new IllegalArgumentException("Peer discovery row budget");
            examined += payload.blocks.cells.size();
            Set<BlockPos> positions = VehicleArmCouplerPeers.cells(payload, gear.func_174877_v());
            Set<BlockPos> matching = new LinkedHashSet<BlockPos>();
            // Only wanted head cells inside this payload count; a head whose address already names
            // a different arm throws rather than being moved.
            for (BlockPos p : positions) {
                if (!wanted.containsKey(p)) continue;
                VehicleArmCouplers.Head h = wanted.get(p);
                if (h.address.arm != null && !h.address.arm.equals(gear.func_174877_v()))
                    throw new IllegalArgumentException("Peer head already belongs to another arm");
                matching.add(p);
            }
            if (matching.isEmpty()) continue;
            // When both heads of one pair lie inside this payload, the parking topology must put
            // their carriers in the same section, so one payload never spans an articulated mating
            // face. The topology is rebuilt for each such pair.
            for (VehicleArmCouplerPairs.Pair pair : supplied.pairs) {
                VehicleArmCouplers.Head a = heads.get(pair.first.address);
                VehicleArmCouplers.Head b = heads.get(pair.second.address);
                if (a.nativeCell != null && b.nativeCell != null && positions.contains(a.nativeCell)
                        && positions.contains(b.nativeCell)) {
                    VehicleCouplerTopology topology = VehicleCouplerTopology.forParking(
                            craft.structure, craft.view, supplied);
                    if (!Objects.equals(topology.section.get(a.carrier),
                            topology.section.get(b.carrier)))
                        throw new IllegalArgumentException("Peer discovery crossed an articulated mating face");
                }
            }
            // The mapping at the current progress must place every row exactly where the placed
            // payload does, with the same state, and the vehicle structure must hold that same
            // state object there.
            ArmGridMapping mapping = payload.gridMapping(gear, gear.progress());
            if (mapping == null)
                throw new IllegalArgumentException("Native peer does not represent its actual current phase");
            for (int i = 0; i < payload.blocks.cells.size(); i++) {
                VehicleStructure.Cell row = payload.blocks.cells.get(i);
                BlockPos at = payload.placedCellPosition(gear.func_174877_v(), i);
                VehicleStructure.Cell nativeRow = craft.structure.at(at);
                if (!mapping.cell(row.pos).equals(at) || mapping.state(row) != payload.placedCellState(i)
                        || nativeRow == null || nativeRow.state != payload.placedCellState(i))
                    throw new IllegalArgumentException("Native peer phase/placed correspondence differs");
            }
            for (VehicleStructure.Cell row : payload.blocks.cells)
                if (row.state.func_177230_c() instanceof GearBlock)
                    throw new IllegalArgumentException("Nested peer arm frames unsupported");
            // Overlap with cells claimed by any other root, from either pass, throws.
            VehicleArmCouplerPeers.claim(owners, positions, gear.func_174877_v());
            try {
                byte[] encoded = VehicleArmCouplerPeers.freeze(payload, MAX_RETAINED_BYTES - retained, payload.blocks.cells.size());
                // Charged at the same rates freeze reserved: 4096 bytes, 256 per row and 16 per
                // encoded byte.
                long cost = 4096L + payload.blocks.cells.size() * 256L + encoded.length * 16L;
                if (cost > MAX_RETAINED_BYTES - retained)
                    throw new IllegalArgumentException("Peer retained byte budget");
                retained += cost;
                // The peer keeps only the matching head cells, not every payload cell.
                peers.add(new Peer(gear.func_174877_v(), encoded, matching));
            } catch (IOException e) {
                throw new IllegalArgumentException("Peer recipe exceeds retained budget", e);
            }
        }
        // recheck runs before returning, so a result is returned only if every stamp and the head
        // map still match the live craft at that point.
        Prepared result = new Prepared(craft, stamps, heads, peers, retained, examined);
        if (!result.recheck()) throw new IllegalArgumentException("Arm peer source changed during preparation");
        return result;
    }

    private VehicleArmCouplerPeers() {}
}
