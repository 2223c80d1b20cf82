/*
 * Builds immutable snapshots of every Coupler head on a ground vehicle, on the server. A head may
 * sit directly in the vehicle structure, be placed in the world by a materialized Arm payload, or
 * still be captured inside an Arm payload and moved by the Arm's rigid frame. observe walks the
 * structure in three passes: it records which placed cells belong to materialized Arms, turns each
 * structure Coupler into a native or Arm-addressed Head, then adds captured payload heads
 * positioned through payloadFrame. Any unsupported or inconsistent shape throws
 * IllegalArgumentException rather than yielding a partial snapshot. point, locked and signature
 * read the live view again later, so callers can track carried heads as Arms move.
 */
package com.evmevel.vehicle;

import com.evmevel.coupler.BlockCoupler;
import com.evmevel.coupler.CouplerAssociation;
import com.evmevel.coupler.CouplerAssociationData;
import com.evmevel.coupler.TileCoupler;
import com.evmevel.gear.ArmPayload;
import com.evmevel.gear.GearBlock;
import com.evmevel.gear.GearTileEntity;
import com.evmevel.physics.RigidTransform;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import net.minecraft.block.Block;
import net.minecraft.block.state.IBlockState;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.Vec3d;
import net.minecraft.world.WorldServer;

/** Observes the Coupler heads of a vehicle, including those carried by Arm payloads. */
public final class VehicleArmCouplers {

    /**
     * Upper bound on heads per snapshot. It is enforced by add, by the materialized-claim map in
     * observe and by nativeReceiptSnapshot, and reaching it throws rather than truncating.
     */
    public static final int MAX_HEADS = 32_768;

    /** A root cell, or a specific field-relative cell beneath an Arm root. */
    public static final class Address {
        /**
         * Arm root for payload cells. A null value marks a native vehicle cell, so a native and a
         * payload Address with the same cell are never equal.
         */
        public final BlockPos arm;
        /**
         * For native addresses this is the vehicle cell. For payload addresses it is the cell
         * position inside the payload's own block set, not the placed world cell.
         */
        public final BlockPos cell;

        /**
         * Both positions pass through func_185334_h before storage, so equals and hashCode see the
         * stored values; cell must be non-null.
         */
        private Address(BlockPos arm, BlockPos cell) {
            this.arm = arm == null ? null : arm.func_185334_h();
            this.cell = cell.func_185334_h();
        }

        public static Address nativeCell(BlockPos cell) {
            return new Address(null, cell);
        }

        /**
         * Rejects a null arm so a payload address cannot collapse into a native one.
         */
        public static Address payloadCell(BlockPos arm, BlockPos cell) {
            return new Address(Objects.requireNonNull(arm), cell);
        }

        @Override public boolean equals(Object other) {
            return other instanceof Address
                && Objects.equals(arm, ((Address) other).arm)
                && cell.equals(((Address) other).cell);
        }

        /**
         * Combines the arm hash (0 for native) with the cell hash, which is consistent with
         * equals, since equals compares the same two fields.
         */
        @Override public int hashCode() {
            return 31 * (arm == null ? 0 : arm.hashCode()) + cell.hashCode();
        }

        @Override public String toString() {
            return arm == null ? "native:" + cell : "arm:" + arm + '/' + cell;
        }
    }

    /** Immutable descriptor of one Coupler head and its position. */
    public static final class Head {
        /** Stable endpoint identity, including placed snapshots under one Arm. */
        public final Address address;
        /** Root that owns the endpoint; a plain cell for native heads. */
        public final BlockPos carrier;
        /** Vehicle cell of native or materialized heads; null for captured payload heads. */
        public final BlockPos nativeCell;
        /** Placed cell used for the legacy placement data. */
        public final BlockPos legacyCell;
        /** Facing of the legacy placement state. */
        public final EnumFacing legacyFacing;
        /**
         * Coupling height of the legacy state, from BlockCoupler.couplingHeight.
         */
        public final double legacyHeight;
        /**
         * Coupling point in the untransformed frame of the geometry cell. point re-transforms
         * these coordinates for captured heads as the Arm moves.
         */
        public final double localX;
        public final double localY;
        public final double localZ;
        public final boolean articulated;
        public final boolean requested;
        public final boolean locked;
        /** Whether the saved endpoint carries release data; always false for geometry copies. */
        public final boolean released;
        public final CouplerAssociation association;
        /**
         * World-space coupling point: the local point multiplied by the transform's row-major 3x3
         * matrix, plus its translation.
         */
        public final double x;
        public final double y;
        public final double z;
        /**
         * Face step rotated by the matrix only, without translation. The constructor requires it
         * to have unit length within 1.0e-7.
         */
        public final double nx;
        public final double ny;
        public final double nz;

        /**
         * Shortest form. Geometry and legacy data both come from address.cell and state. Native
         * addresses keep their cell as nativeCell while payload addresses get null, and release
         * and association default to false and null.
         */
        private Head(Address address, BlockPos carrier, IBlockState state, boolean articulated,
            boolean requested, RigidTransform transform) {
            this(address, carrier, address.cell, state, articulated, requested, transform,
                address.arm == null ? address.cell : null, address.cell, state);
        }

        private Head(Address address, BlockPos carrier, BlockPos geometryCell, IBlockState state,
            boolean articulated, boolean requested, RigidTransform transform,
            BlockPos nativeCell, BlockPos legacyCell, IBlockState legacyState) {
            this(address, carrier, geometryCell, state, articulated, requested, transform,
                nativeCell, legacyCell, legacyState, false);
        }

        private Head(Address address, BlockPos carrier, BlockPos geometryCell, IBlockState state,
            boolean articulated, boolean requested, RigidTransform transform,
            BlockPos nativeCell, BlockPos legacyCell, IBlockState legacyState, boolean released) {
            this(address, carrier, geometryCell, state, articulated, requested, transform,
                nativeCell, legacyCell, legacyState, released, null);
        }

        /**
         * Main constructor. Lock state and the coupling point come from state at geometryCell,
         * while legacyFacing and legacyHeight come from legacyState, so a captured head can carry
         * its payload-local geometry and its placed-cell legacy data at once.
         */
        private Head(Address address, BlockPos carrier, BlockPos geometryCell, IBlockState state,
            boolean articulated, boolean requested, RigidTransform transform,
            BlockPos nativeCell, BlockPos legacyCell, IBlockState legacyState,
            boolean released, CouplerAssociation association) {
            this.association = association;
            this.released = released;
            this.address = address;
            this.carrier = carrier.func_185334_h();
            this.nativeCell = nativeCell == null ? null : nativeCell.func_185334_h();
            this.legacyCell = legacyCell.func_185334_h();
            this.legacyFacing = legacyState.func_177229_b(BlockCoupler.FACING);
            this.legacyHeight = BlockCoupler.couplingHeight(legacyState);
            this.articulated = articulated;
            this.requested = requested;
            this.locked = state.func_177229_b(BlockCoupler.LOCKED);
            EnumFacing face = state.func_177229_b(BlockCoupler.FACING);
            // The coupling point sits at the cell centre pushed half a block along the face step;
            // for a horizontal face, y is the coupling height instead. Example: geometryCell
            // (2,5,3) with step (1,0,0) gives px 3.0, pz 3.5 and py 5 plus couplingHeight(state);
            // with step (0,1,0), py becomes 6.0.
            double px = geometryCell.func_177958_n() + 0.5 + face.func_82601_c() * 0.5;
            double py = face.func_176740_k() == EnumFacing.Axis.Y
                ? geometryCell.func_177956_o() + 0.5 + face.func_96559_d() * 0.5
                : geometryCell.func_177956_o() + BlockCoupler.couplingHeight(state);
            double pz = geometryCell.func_177952_p() + 0.5 + face.func_82599_e() * 0.5;
            localX = px;
            localY = py;
            localZ = pz;
            double[] m = transform.r;
            // Row-major multiply, so with the identity transform the world point equals the local
            // point.
            x = transform.x + m[0] * px + m[1] * py + m[2] * pz;
            y = transform.y + m[3] * px + m[4] * py + m[5] * pz;
            z = transform.z + m[6] * px + m[7] * py + m[8] * pz;
            int dx = face.func_82601_c();
            int dy = face.func_96559_d();
            int dz = face.func_82599_e();
            nx = m[0] * dx + m[1] * dy + m[2] * dz;
            ny = m[3] * dx + m[4] * dy + m[5] * dz;
            nz = m[6] * dx + m[7] * dy + m[8] * dz;
            // Position coordinates must also stay within the finite() magnitude bound, and a
            // non-unit normal means the transform was not rotation-only.
            if (!finite(x) || !finite(y) || !finite(z) || !Double.isFinite(nx)
                || !Double.isFinite(ny) || !Double.isFinite(nz)
                || Math.abs(nx * nx + ny * ny + nz * nz - 1.0) > 1.0e-7) {
                throw new IllegalArgumentException("Invalid carried Coupler head transform");
            }
        }

        /**
         * Geometry-only copy used by nativeReceiptGeometry. Every positional and flag field is
         * kept, but released becomes false and association becomes null.
         */
        private Head(Head old) {
            this.address = old.address;
            this.carrier = old.carrier;
            this.nativeCell = old.nativeCell;
            this.legacyCell = old.legacyCell;
            this.legacyFacing = old.legacyFacing;
            this.legacyHeight = old.legacyHeight;
            this.localX = old.localX;
            this.localY = old.localY;
            this.localZ = old.localZ;
            this.articulated = old.articulated;
            this.requested = old.requested;
            this.locked = old.locked;
            this.released = false;
            this.association = null;
            this.x = old.x;
            this.y = old.y;
            this.z = old.z;
            this.nx = old.nx;
            this.ny = old.ny;
            this.nz = old.nz;
        }
    }

    /** Immutable set of observed Coupler heads. */
    public static final class Snapshot {
        public final List<Head> heads;
        /**
         * Number of Arms whose captured, unmaterialized payload held Couplers, as counted by
         * observe; receipts pass their own count.
         */
        public final int capturedArms;
        /** Owning vehicle and its generation, or null when the snapshot has no owner. */
        public final UUID vehicle;
        public final UUID generation;
        /** Rough memory estimate of this snapshot. */
        public final long retainedBytes;

        private Snapshot(List<Head> heads, int capturedArms) {
            this(heads, capturedArms, null, null);
        }

        /**
         * heads is copied before wrapping, so later changes to the caller's list do not reach the
         * snapshot.
         */
        private Snapshot(List<Head> heads, int capturedArms, UUID vehicle, UUID generation) {
            this.heads = Collections.unmodifiableList(new ArrayList<>(heads));
            this.capturedArms = capturedArms;
            this.vehicle = vehicle;
            this.generation = generation;
            // A fixed 128 bytes plus 416 per head; for example, 10 heads give 128 + 4160 = 4288.
            this.retainedBytes = 128L + heads.size() * 416L;
        }

        /**
         * Returns a new snapshot with the same heads instead of changing this one, and requires
         * both identifiers.
         */
        public Snapshot ownership(UUID vehicle, UUID generation) {
            if (vehicle == null || generation == null) {
                throw new IllegalArgumentException("External Coupler ownership receipt required");
            }
            return new Snapshot(heads, capturedArms, vehicle, generation);
        }

        /** Whether the head's association allows it to stay unpaired for this owner. */
        public boolean permitsUnpaired(Head head) {
            // A head without an association never permits unpaired, and this includes every
            // geometry copy. Otherwise the association decides, using its own head together with
            // this snapshot's vehicle and generation, which are null on an unowned snapshot.
            return head.association != null
                && head.association.permitsUnpaired(head.association.head, vehicle, generation);
        }
    }

    /** Copies only the geometry of each head, dropping release and association data. */
    static Snapshot nativeReceiptGeometry(Snapshot source) {
        // capturedArms carries over but the vehicle and generation do not, so the copy is unowned.
        List<Head> result = new ArrayList<>();
        for (Head old : source.heads) result.add(new Head(old));
        return new Snapshot(result, source.capturedArms);
    }

    /**
     * Applies only the head budget; unlike observe's add, it does not check addresses for
     * duplicates.
     */
    static Snapshot nativeReceiptSnapshot(List<Head> heads, int arms) {
        if (heads.size() > MAX_HEADS) {
            throw new IllegalArgumentException("Native Coupler receipt exceeds head budget");
        }
        return new Snapshot(heads, arms);
    }

    /**
     * Builds a native-style head at localCell with the identity transform, using that cell for
     * geometry, nativeCell and legacy data. Quarantined tiles are refused before any state check.
     */
    static Head nativeReceiptHead(Address address, BlockPos carrier,
        BlockPos localCell, IBlockState state, TileCoupler tile) {
        if (tile.quarantined()) throw new IllegalArgumentException("Native Coupler association is retained but unavailable");
        validate(state);
        return new Head(address, carrier, localCell, state, tile.articulation(), tile.requested(),
            RigidTransform.IDENTITY, localCell, localCell, state, tile.releasedArmHead(),
            tile.association());
    }

    /**
     * Builds a captured head from saved tile data in the same way as observe's third pass. The
     * difference is that the caller supplies the frame, legacy cell and legacy state, and
     * nativeCell is null.
     */
    static Head capturedReceiptHead(Address address, BlockPos carrier,
        VehicleStructure.Cell cell, RigidTransform frame, BlockPos legacyCell,
        IBlockState legacyState) {
        ResourceLocation id = TileEntity.func_190559_a(TileCoupler.class);
        // The saved tile id must equal the id registered for TileCoupler, so data from another
        // tile type is never read as Coupler fields.
        if (id == null || !cell.hasTileKey("id", 8) || !id.toString().equals(cell.tileString("id"))) {
            throw new IllegalArgumentException("Captured Coupler own data is unavailable");
        }
        validate(cell.state);
        // Saved data with CouplerRequested is used directly. Otherwise requested is derived as
        // received XOR inverted: received true with inverted true reads as not requested, and
        // received true with inverted false reads as requested.
        boolean requested = cell.hasTileKey("CouplerRequested", 1)
            ? cell.tileBoolean("CouplerRequested")
            : cell.tileBoolean("CouplerReceived") != cell.tileBoolean("CouplerInverted");
        return new Head(address, carrier, cell.pos, cell.state,
            cell.tileBoolean("CouplerArticulation"), requested, frame, null, legacyCell,
            legacyState, cell.tileBoolean("VehicleArmCouplerReleased"),
            association(cell));
    }

    /**
     * Entry point for a live vehicle. It checks the thread and that the craft's view points back
     * to the same craft and structure, then observes. It stamps ownership with the craft's
     * func_110124_au and its association generation, but only when that generation is non-null.
     */
    public static Snapshot observe(EntityGroundVehicle craft) {
        if (craft == null || !(craft.field_70170_p instanceof WorldServer)
            || !((WorldServer) craft.field_70170_p).func_73046_m().func_152345_ab()) {
            throw new IllegalStateException("Arm Coupler observations require the server thread");
        }
        // A dead vehicle, or a view bound to another craft or structure, would produce heads for
        // the wrong owner.
        if (craft.field_70128_L || craft.structure == null || craft.view == null
            || craft.view.craft != craft || craft.view.structure != craft.structure) {
            throw new IllegalArgumentException("Vehicle attachment owner is unavailable");
        }
        Snapshot observed = observe(craft.structure, craft.view);
        UUID generation = craft.couplerAssociationGeneration();
        return generation == null ? observed
            : observed.ownership(craft.func_110124_au(), generation);
    }

    /**
     * Claim recorded in the first pass for a placed cell owned by a materialized Arm; the second
     * pass removes it when it meets that cell.
     */
    private static final class MaterializedHead {
        final Address address;
        final BlockPos carrier;

        MaterializedHead(Address address, BlockPos carrier) {
            this.address = address;
            this.carrier = carrier;
        }
    }

    /** Read-only observation; throws on every unsupported shape. */
    static Snapshot observe(VehicleStructure structure, VehicleWorld view) {
        return observe(structure, view, Collections.emptyMap());
    }

    /**
     * prepared lets callers substitute a payload for an Arm in place of the gear's current
     * payload. It is keyed by the root position that func_174877_v returns.
     */
    static Snapshot observe(VehicleStructure structure, VehicleWorld view, Map<BlockPos, ArmPayload> prepared) {
        List<Head> heads = new ArrayList<>();
        Set<Address> addresses = new HashSet<>();
        Map<BlockPos, MaterializedHead> endpointHeads = new HashMap<>();
        Set<BlockPos> endpointRoots = new HashSet<>();
        // First pass. Every gear cell resolves to its loaded controller, and endpointRoots ensures
        // each root is handled once, because several gear cells can share one controller.
        for (VehicleStructure.Cell cell : structure.cells) {
            if (!(cell.state.func_177230_c() instanceof GearBlock)) continue;
            TileEntity raw = view.tiles.get(cell.pos);
            if (!(raw instanceof GearTileEntity)) {
                throw new IllegalArgumentException("Arm data is unavailable at " + cell.pos);
            }
            GearTileEntity gear = ((GearTileEntity) raw).loadedController();
            if (gear == null) {
                throw new IllegalArgumentException("Arm membership is unavailable at " + cell.pos);
            }
            if (!endpointRoots.add(gear.func_174877_v())) continue;
            ArmPayload payload = prepared.getOrDefault(gear.func_174877_v(), gear.payload());
            // Only materialized payloads are handled here; captured ones wait for the third pass.
            if (payload == null || !payload.materialized()) continue;
            // A materialized payload with an ownership journal, or on a non-operational gear,
            // needs recovery before coupling.
            if (payload.hasOwnershipJournal() || !gear.isOperational()) {
                throw new IllegalArgumentException("Arm snapshot requires recovery before coupling");
            }
            for (int i = 0; i < payload.blocks.cells.size(); i++) {
                VehicleStructure.Cell original = payload.blocks.cells.get(i);
                if (!(original.state.func_177230_c() instanceof BlockCoupler)) continue;
                BlockPos at = payload.placedCellPosition(gear, i);
                IBlockState expected = payload.placedCellState(i);
                // The installed cell must hold the expected block and must equal the expected
                // state once its LOCKED value is set to the expected one. So the lock may have
                // changed since placement, but no other property may.
                VehicleStructure.Cell installed = structure.at(at);
                if (installed == null || installed.state.func_177230_c() != expected.func_177230_c()
                        || installed.state.func_177226_a(BlockCoupler.LOCKED,
                            expected.func_177229_b(BlockCoupler.LOCKED)) != expected) {
                    throw new IllegalArgumentException(
                        "Materialized Coupler correspondence is unavailable at " + at);
                }
                // A budget overflow and a second claim on the same placed position both throw; put
                // returning non-null means another Arm already claimed that position.
                if (endpointHeads.size() >= MAX_HEADS || endpointHeads.put(at,
                        new MaterializedHead(Address.payloadCell(gear.func_174877_v(), original.pos),
                            gear.func_174877_v())) != null) {
                    throw new IllegalArgumentException(
                        "Multiple arms claim the same Coupler at " + at);
                }
            }
        }
        // Second pass: every Coupler in the structure needs a live TileCoupler. Claimed cells keep
        // the Arm's payload address and carrier but take geometry, nativeCell and legacy data from
        // the placed cell, so their position is fixed in vehicle space.
        for (VehicleStructure.Cell cell : structure.couplers) {
            TileEntity raw = view.tiles.get(cell.pos);
            if (!(raw instanceof TileCoupler)) {
                throw new IllegalArgumentException("Coupler data is unavailable at " + cell.pos);
            }
            TileCoupler tile = (TileCoupler) raw;
            if (tile.quarantined()) {
                throw new IllegalArgumentException(
                    "Coupler snapshot retained; association unsupported");
            }
            MaterializedHead owner = endpointHeads.remove(cell.pos);
            if (owner == null) {
                add(heads, addresses, head(Address.nativeCell(cell.pos), cell.pos,
                    cell.state, tile, RigidTransform.IDENTITY));
            } else {
                validate(cell.state);
                add(heads, addresses, new Head(owner.address, owner.carrier, cell.pos,
                    cell.state, tile.articulation(), tile.requested(), RigidTransform.IDENTITY,
                    cell.pos, cell.pos, cell.state, tile.releasedArmHead(),
                    tile.association()));
            }
        }
        // A leftover claim means a materialized payload expects a Coupler that structure.couplers
        // does not list.
        if (!endpointHeads.isEmpty()) {
            throw new IllegalArgumentException("Materialized Coupler cells are unavailable");
        }
        // Third pass. It repeats the gear walk with a fresh root set, so each Arm is visited once
        // more, this time for captured payloads.
        Set<BlockPos> roots = new HashSet<>();
        int arms = 0;
        for (VehicleStructure.Cell cell : structure.cells) {
            if (!(cell.state.func_177230_c() instanceof GearBlock)) continue;
            TileEntity raw = view.tiles.get(cell.pos);
            if (!(raw instanceof GearTileEntity)) {
                throw new IllegalArgumentException("Arm data is unavailable at " + cell.pos);
            }
            GearTileEntity gear = ((GearTileEntity) raw).loadedController();
            if (gear == null) {
                throw new IllegalArgumentException("Arm membership is unavailable at " + cell.pos);
            }
            if (!roots.add(gear.func_174877_v())) continue;
            ArmPayload payload = prepared.getOrDefault(gear.func_174877_v(), gear.payload());
            // With no payload, the Arm is skipped unless it has a failed snapshot, or has taxi
            // data while not operational; both of those need recovery first.
            if (payload == null) {
                if (gear.hasFailedArmSnapshot()
                    || (gear.hasTaxiData() && !gear.isOperational())) {
                    throw new IllegalArgumentException("Arm snapshot requires recovery before coupling");
                }
                continue;
            }
            if (payload.materialized()) continue;
            if (payload.hasOwnershipJournal() || !gear.isOperational()) {
                throw new IllegalArgumentException("Arm snapshot requires recovery before coupling");
            }
            // A gear inside a payload would need a frame within a frame, which payloadFrame does
            // not build, so the whole observation is refused.
            for (VehicleStructure.Cell nested : payload.blocks.cells) {
                if (nested.state.func_177230_c() instanceof GearBlock) {
                    throw new IllegalArgumentException("Nested arm Coupler frames are not supported yet");
                }
            }
            if (payload.blocks.couplers.isEmpty()) continue;
            // Only Arms that actually carry Couplers count towards capturedArms.
            arms++;
            // One frame per Arm, taken at its current progress and shared by all its heads. Each
            // head uses its payload-local cell for geometry and the placed cell and state for
            // legacy data.
            RigidTransform frame = payloadFrame(payload, gear, gear.progress());
            for (int cellIndex = 0; cellIndex < payload.blocks.cells.size(); cellIndex++) {
                VehicleStructure.Cell nested = payload.blocks.cells.get(cellIndex);
                if (!(nested.state.func_177230_c() instanceof BlockCoupler)) continue;
                ResourceLocation expected = TileEntity.func_190559_a(TileCoupler.class);
                if (expected == null || !nested.hasTileKey("id", 8)
                    || !expected.toString().equals(nested.tileString("id"))) {
                    throw new IllegalArgumentException(
                        "Captured Coupler data is unavailable at " + nested.pos);
                }
                boolean requested = nested.hasTileKey("CouplerRequested", 1)
                    ? nested.tileBoolean("CouplerRequested")
                    : nested.tileBoolean("CouplerReceived") != nested.tileBoolean("CouplerInverted");
                validate(nested.state);
                add(heads, addresses, new Head(
                    Address.payloadCell(gear.func_174877_v(), nested.pos), gear.func_174877_v(),
                    nested.pos, nested.state, nested.tileBoolean("CouplerArticulation"),
                    requested, frame, null, payload.placedCellPosition(gear, cellIndex),
                    payload.placedCellState(cellIndex),
                    nested.tileBoolean("VehicleArmCouplerReleased"),
                    association(nested)));
            }
        }
        // Ownership comes from the view's coupler scope when there is one; otherwise the snapshot
        // stays unowned until ownership is applied.
        VehicleWorld.CouplerScope scope = view.couplerScope();
        return scope == null ? new Snapshot(heads, arms)
            : new Snapshot(heads, arms, scope.owner, scope.generation);
    }

    /**
     * Builds heads for native structure Couplers in the second pass. A native address makes
     * nativeCell the cell, while a payload address makes it null.
     */
    private static Head head(Address address, BlockPos carrier, IBlockState state,
        TileCoupler tile, RigidTransform frame) {
        if (tile.quarantined()) {
            throw new IllegalArgumentException("Coupler snapshot retained; association unsupported");
        }
        validate(state);
        return new Head(address, carrier, address.cell, state, tile.articulation(),
            tile.requested(), frame, address.arm == null ? address.cell : null, address.cell,
            state, tile.releasedArmHead(), tile.association());
    }

    /**
     * Returns null when no association was saved or when CouplerAssociationData.read yields null.
     */
    private static CouplerAssociation association(VehicleStructure.Cell cell) {
        if (!cell.hasTileKey("VehicleArmCouplerAssociation")) return null;
        NBTTagCompound data = cell.tileFields(new String[] {"VehicleArmCouplerAssociation",
            "CouplerControlIdentityMost", "CouplerControlIdentityLeast"});
        CouplerAssociation proof = CouplerAssociationData.read(data);
        // A parsed association must still match the saved control identity. Both identity fields
        // must be present and the association's head must equal the identity read under
        // CouplerControlIdentity; otherwise the capture is refused.
        if (proof != null && (!data.func_150297_b("CouplerControlIdentityMost", 4)
            || !data.func_150297_b("CouplerControlIdentityLeast", 4)
            || !proof.head.equals(data.func_186857_a("CouplerControlIdentity")))) {
            throw new IllegalArgumentException("Captured Coupler association identity changed");
        }
        return proof;
    }

    /**
     * The state must be a BlockCoupler state that comes back unchanged after a round trip through
     * func_176201_c and then func_176203_a; a state that comes back different throws.
     */
    private static void validate(IBlockState state) {
        if (!(state.func_177230_c() instanceof BlockCoupler)
            || state.func_177230_c().func_176203_a(state.func_177230_c().func_176201_c(state)) != state) {
            throw new IllegalArgumentException("Coupler orientation cannot be saved exactly");
        }
    }

    /**
     * Checks the budget before inserting the address, so a head rejected for the budget leaves
     * both the list and the address set unchanged.
     */
    private static void add(List<Head> heads, Set<Address> addresses, Head head) {
        if (heads.size() >= MAX_HEADS || !addresses.add(head.address)) {
            throw new IllegalArgumentException("Arm Coupler head budget or duplicate address");
        }
        heads.add(head);
    }

    /**
     * Recovers a rigid transform by sampling payload.transform at the origin and at the three unit
     * points; their differences from the origin become the matrix columns, stored row-major.
     * Example: if transform only shifts by (0,2,0), the columns are the unit axes, the matrix is
     * the identity and the translation is (0,2,0) plus the Arm root.
     */
    static RigidTransform payloadFrame(ArmPayload payload, GearTileEntity arm, double progress) {
        if (!Double.isFinite(progress) || progress < 0.0 || progress > 1.0) {
            throw new IllegalArgumentException("Invalid carried arm progress");
        }
        Vec3d zero = payload.transform(arm, progress, 0.0, 0.0, 0.0);
        Vec3d x = payload.transform(arm, progress, 1.0, 0.0, 0.0).func_178788_d(zero);
        Vec3d y = payload.transform(arm, progress, 0.0, 1.0, 0.0).func_178788_d(zero);
        Vec3d z = payload.transform(arm, progress, 0.0, 0.0, 1.0).func_178788_d(zero);
        double[] m = {x.field_72450_a, y.field_72450_a, z.field_72450_a,
            x.field_72448_b, y.field_72448_b, z.field_72448_b,
            x.field_72449_c, y.field_72449_c, z.field_72449_c};
        for (double value : m) {
            if (!Double.isFinite(value)) {
                throw new IllegalArgumentException("Nonfinite arm basis");
            }
        }
        // Checks every pair of columns, diagonal included: each column must have unit length and
        // distinct columns must be orthogonal, within 1.0e-7.
        for (int row = 0; row < 3; row++) {
            for (int column = row; column < 3; column++) {
                double product = m[row] * m[column] + m[3 + row] * m[3 + column]
                    + m[6 + row] * m[6 + column];
                if (Math.abs(product - (row == column ? 1.0 : 0.0)) > 1.0e-7) {
                    throw new IllegalArgumentException("Nonrigid arm basis");
                }
            }
        }
        // Orthonormal columns still allow a mirror with determinant -1, so requiring +1 keeps only
        // proper rotations.
        double determinant = m[0] * (m[4] * m[8] - m[5] * m[7])
            - m[1] * (m[3] * m[8] - m[5] * m[6])
            + m[2] * (m[3] * m[7] - m[4] * m[6]);
        if (Math.abs(determinant - 1.0) > 1.0e-7) {
            throw new IllegalArgumentException("Reflected arm basis");
        }
        // As in point, the Arm root's coordinates are added to transform's result to give the
        // translation.
        return new RigidTransform(m, zero.field_72450_a + arm.func_174877_v().func_177958_n(),
            zero.field_72448_b + arm.func_174877_v().func_177956_o(),
            zero.field_72449_c + arm.func_174877_v().func_177952_p());
    }

    /**
     * Rejects NaN, infinities and any magnitude above 3.0000001E7.
     */
    private static boolean finite(double value) {
        return Double.isFinite(value) && Math.abs(value) <= 3.0000001E7;
    }

    /**
     * Reads the evmevel.armCouplerRuntime system property on every call, defaulting to true. Any
     * value other than a case-insensitive true turns carried-Coupler handling off.
     */
    public static boolean runtime() {
        return Boolean.parseBoolean(System.getProperty("evmevel.armCouplerRuntime", "true"));
    }

    /** Whether any arm payload in the view carries Couplers. */
    static boolean hasPayloadHeads(VehicleWorld view) {
        // Counts materialized and captured payloads alike, and reads each gear tile's own payload
        // rather than its loaded controller's.
        if (!runtime() || view == null) return false;
        for (TileEntity tile : view.tiles.values()) {
            if (!(tile instanceof GearTileEntity)) continue;
            ArmPayload payload = ((GearTileEntity) tile).payload();
            if (payload != null && !payload.blocks.couplers.isEmpty()) return true;
        }
        return false;
    }

    /** Hash of the Coupler topology carried by arm payloads. */
    static long signature(VehicleWorld view) {
        // Folds each Arm root, its materialized flag, and every payload Coupler's position, state
        // id and articulation flag into one long, using an xor followed by a multiply. The fold is
        // order-sensitive, so the result depends on the order in which view.tiles.values() yields
        // entries.
        long hash = 1469598103934665603L;
        for (TileEntity tile : view.tiles.values()) {
            if (!(tile instanceof GearTileEntity)) continue;
            GearTileEntity gear = (GearTileEntity) tile;
            ArmPayload payload = gear.payload();
            if (payload == null || payload.blocks.couplers.isEmpty()) continue;
            hash = (hash ^ gear.func_174877_v().func_177986_g()) * 0x100000001b3L;
            hash = (hash ^ (payload.materialized() ? 1 : 0)) * 0x100000001b3L;
            for (VehicleStructure.Cell head : payload.blocks.couplers) {
                hash = (hash ^ head.pos.func_177986_g()) * 0x100000001b3L;
                hash = (hash ^ Block.func_176210_f(head.state)) * 0x100000001b3L;
                hash = (hash ^ (head.tileBoolean("CouplerArticulation") ? 1 : 0))
                    * 0x100000001b3L;
            }
        }
        return hash;
    }

    /** Reads the lock state of the addressed Coupler cell. */
    public static boolean locked(EntityGroundVehicle craft, Address address) {
        VehicleStructure.Cell cell;
        // A native address reads the vehicle structure. An Arm address reads the payload's
        // captured cell, or the installed vehicle cell once the payload is materialized, and a
        // missing Arm or payload reads as unlocked.
        if (address.arm == null) {
            cell = craft.structure.at(address.cell);
        } else {
            TileEntity raw = craft.view.func_175625_s(address.arm);
            ArmPayload payload = raw instanceof GearTileEntity
                ? ((GearTileEntity) raw).payload() : null;
            cell = payload == null ? null : payload.blocks.at(address.cell);
            if (payload != null && payload.materialized()) {
                // The payload-local cell is mapped through its index to the placed position, and a
                // cell not found in the payload gives -1, which reads as unlocked.
                int index = payload.blocks.cells.indexOf(cell);
                cell = index < 0 ? null : craft.structure.at(payload.placedCellPosition((GearTileEntity) raw, index));
            }
        }
        // A cell that is missing, or is no longer a BlockCoupler, reads as unlocked.
        return cell != null && cell.state.func_177230_c() instanceof BlockCoupler
            && cell.state.func_177229_b(BlockCoupler.LOCKED);
    }

    /** Writes the head's current position, using the desired arm progress where given. */
    static void point(Head head, VehicleWorld view, Map<BlockPos, ? extends Number> desired,
        double[] out) {
        // Native heads never move relative to the vehicle, so their stored coordinates are
        // returned.
        if (head.address.arm == null) {
            out[0] = head.x;
            out[1] = head.y;
            out[2] = head.z;
            return;
        }
        TileEntity raw = view.func_175625_s(head.address.arm);
        if (!(raw instanceof GearTileEntity)) {
            throw new IllegalArgumentException("Arm Coupler carrier disappeared");
        }
        GearTileEntity arm = (GearTileEntity) raw;
        ArmPayload payload = arm.payload();
        if (payload == null) throw new IllegalArgumentException("Arm Coupler snapshot disappeared");
        // Materialized heads were built from placed vehicle cells, so their stored coordinates are
        // already current.
        if (payload.materialized()) {
            out[0] = head.x;
            out[1] = head.y;
            out[2] = head.z;
            return;
        }
        // A desired progress entry for this Arm root replaces the Arm's current progress.
        Number requested = desired == null ? null : desired.get(arm.func_174877_v());
        Vec3d p = payload.transform(arm, requested == null ? arm.progress() : requested.doubleValue(),
            head.localX, head.localY, head.localZ);
        // As in payloadFrame, the Arm root's coordinates are added to the transformed local point.
        out[0] = p.field_72450_a + arm.func_174877_v().func_177958_n();
        out[1] = p.field_72448_b + arm.func_174877_v().func_177956_o();
        out[2] = p.field_72449_c + arm.func_174877_v().func_177952_p();
    }

    private VehicleArmCouplers() {
    }
}
