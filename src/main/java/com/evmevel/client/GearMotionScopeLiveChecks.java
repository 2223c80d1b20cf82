/*
 * Drives a staged client-side check of how a ground vehicle applies or refuses gear-motion, door,
 * tile and canopy updates depending on the association generation each one carries. tick is called
 * repeatedly and returns true only once every stage has passed. Stage 0 builds a fixture structure
 * and spawns the vehicle. It installs scoped sources for generations A and then B, and asserts
 * which packets of each generation take effect. It ends by sending the first half of a
 * generation-C snapshot. Stage 1 waits until that snapshot is pending, sends B and C updates, then
 * sends the second half. Stage 2 waits for C to become the ready scope and checks the outcome.
 * Static fields carry the vehicle, source and progress between calls, and reflection reads private
 * state from the gear tile, GearMotionClient and ModularGearVehicles.
 */
package com.evmevel.client;

import com.evmevel.blocks.BlockCanopy;
import com.evmevel.blocks.BlockPilotSeat;
import com.evmevel.blocks.ModBlocks;
import com.evmevel.gear.GearRegistry;
import com.evmevel.gear.GearTileEntity;
import com.evmevel.network.MessageGearMotion;
import com.evmevel.tiles.TileEntityCanopy;
import com.evmevel.tiles.TileEntityPilotSeat;
import com.evmevel.tiles.TileEntityVehicleController;
import com.evmevel.vehicle.EntityGroundVehicle;
import com.evmevel.vehicle.ModularGearVehicles;
import com.evmevel.vehicle.VehicleNetwork;
import com.evmevel.vehicle.VehicleStructure;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.block.Block;
import net.minecraft.block.BlockTrapDoor;
import net.minecraft.block.properties.IProperty;
import net.minecraft.client.Minecraft;
import net.minecraft.init.Blocks;
import net.minecraft.nbt.CompressedStreamTools;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.nbt.NBTTagIntArray;
import net.minecraft.nbt.NBTTagList;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.math.BlockPos;

final class GearMotionScopeLiveChecks {
    /**
     * ticks counts calls to tick, stage picks the phase that runs next, and checks counts every
     * need call, passed or not, for the final report.
     */
    private static int ticks, stage, checks;
    /**
     * Kept across ticks: craft is the vehicle under test, source is the structure most recently
     * installed or built, and bytes is its encoding split over two snapshot packets.
     */
    private static EntityGroundVehicle craft;
    private static VehicleStructure source;
    private static byte[] bytes;
    private static final UUID OWNER = new UUID(801L, 802L);
    /**
     * OWNER is used both as token and as association owner; A, B and C are the generations in the
     * order they become current.
     */
    private static final UUID A = new UUID(811L, 812L), B = new UUID(821L, 822L), C = new UUID(831L, 832L);
    /**
     * These positions must match cells placed by source(); CONTROL equals the ctrl position built
     * there.
     */
    private static final BlockPos GEAR = new BlockPos(3, 1, 0), DOOR = new BlockPos(4, 1, 0),
            CANOPY = new BlockPos(8, 1, 0), CONTROL = new BlockPos(0, 1, 0);

    /**
     * A failed check throws with the current stage in the message, so a failure shows which phase
     * broke.
     */
    private static void need(boolean b, String why) {
        checks++;
        if (!b) {
            throw new AssertionError("scope-handler stage=" + stage + " " + why);
        }
    }

    /**
     * The gear tile's private lastMotionTick is the evidence of which motion packet was last
     * applied; after a full source replacement it reads Long.MIN_VALUE until a new motion is
     * accepted.
     */
    private static long motion() throws Exception {
        Field f = GearTileEntity.class.getDeclaredField("lastMotionTick");
        f.setAccessible(true);
        return f.getLong(craft.view.func_175625_s(GEAR));
    }

    /**
     * Feeds a type 6 packet straight to authoritative, so the vehicle learns a newer generation
     * and server tick without any structure being installed.
     */
    private static void state(UUID gen, long tick) {
        VehicleNetwork.Packet p = new VehicleNetwork.Packet(6);
        p.associationGeneration = gen;
        p.serverTick = tick;
        craft.authoritative(p);
    }

    /**
     * Writes the byte layout that fromBytes reads and decodes it, so each check goes through the
     * real decoder rather than a hand-set message; the int 7 equals the GearRevision that source()
     * writes.
     */
    private static MessageGearMotion packet(UUID gen, long tick) {
        ByteBuf b = Unpooled.buffer();
        try {
            b.writeInt(craft.field_71093_bK);
            b.writeInt(craft.func_145782_y());
            b.writeLong(OWNER.getMostSignificantBits());
            b.writeLong(OWNER.getLeastSignificantBits());
            b.writeLong(tick);
            // The count byte 1 announces the single gear entry that follows.
            b.writeByte(1);
            b.writeLong(GEAR.func_177986_g());
            b.writeInt(7);
            b.writeDouble(.6D);
            b.writeBoolean(false);
            b.writeBoolean(true);
            // With gen null the trailer is left off, giving a decoded message without a
            // generation, which the checks treat as a legacy packet.
            if (gen != null) {
                // marker announcing the optional association generation trailer
                b.writeInt(1196249923);
                b.writeByte(1);
                b.writeLong(gen.getMostSignificantBits());
                b.writeLong(gen.getLeastSignificantBits());
            }
            MessageGearMotion decoded = new MessageGearMotion();
            decoded.fromBytes(b);
            return decoded;
        } finally {
            // Runs after decoding, and also when fromBytes throws.
            b.release();
        }
    }

    private static void send(UUID gen, long tick) {
        // Calls the real handler with a null context; its effect is read back through motion() and
        // queuedScope().
        new MessageGearMotion.Handler().onMessage(packet(gen, tick), null);
    }

    /**
     * Sends one type 3 chunk of the encoded source for generation C at server tick 40; total
     * carries the full length so the receiver can tell when all chunks have arrived.
     */
    private static void snapshot(int offset, int length) {
        VehicleNetwork.Packet p = new VehicleNetwork.Packet(3);
        p.token = OWNER;
        p.entity = craft.func_145782_y();
        p.associationOwner = OWNER;
        p.associationGeneration = C;
        p.serverTick = 40L;
        p.offset = offset;
        p.total = bytes.length;
        // The end index is exclusive, so offset plus length must not exceed bytes.length.
        p.data = Arrays.copyOfRange(bytes, offset, offset + length);
        VehicleClient.receive(p);
    }

    /**
     * Builds a type 7 door delta whose 9-byte payload is the door position as a long followed by
     * one open flag byte.
     */
    private static void door(UUID gen, boolean open) {
        VehicleNetwork.Packet p = new VehicleNetwork.Packet(7);
        p.token = OWNER;
        p.entity = craft.func_145782_y();
        p.associationGeneration = gen;
        p.data = ByteBuffer.allocate(9).putLong(DOOR.func_177986_g()).put((byte) (open ? 1 : 0)).array();
        VehicleClient.receive(p);
    }

    /**
     * Builds a type 14 tile update carrying the compressed controller tile data with only
     * VehicleName changed; sequence holds the controller cell's block state id.
     */
    private static void tile(UUID gen, String name) throws Exception {
        VehicleNetwork.Packet p = new VehicleNetwork.Packet(14);
        p.token = OWNER;
        p.entity = craft.func_145782_y();
        p.associationGeneration = gen;
        p.origin = CONTROL;
        p.sequence = Block.func_176210_f(craft.structure.at(CONTROL).state);
        NBTTagCompound tag = craft.structure.at(CONTROL).tileData();
        tag.func_74778_a("VehicleName", name);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        CompressedStreamTools.func_74799_a(tag, bytes);
        p.data = bytes.toByteArray();
        VehicleClient.receive(p);
    }

    private static String name() {
        return ((TileEntityVehicleController) craft.view.func_175625_s(CONTROL)).vehicleName;
    }

    /**
     * Builds a type 13 canopy delta whose 13 bytes are the anchor position, an open flag and a
     * float 0.
     */
    private static void canopy(UUID gen, boolean open) {
        VehicleNetwork.Packet p = new VehicleNetwork.Packet(13);
        p.token = OWNER;
        p.entity = craft.func_145782_y();
        p.associationGeneration = gen;
        p.data = ByteBuffer.allocate(13).putLong(CANOPY.func_177986_g()).put((byte) (open ? 1 : 0))
                .putFloat(0F).array();
        VehicleClient.receive(p);
    }

    /**
     * Reads the anchor tile, which canopy() addresses through CANOPY.
     */
    private static boolean canopyOpen() {
        return ((TileEntityCanopy) craft.view.func_175625_s(CANOPY)).targetOpen;
    }

    /**
     * Reads the trapdoor's open property from the structure cell rather than from the view.
     */
    private static boolean opened() {
        return (Boolean) craft.structure.at(DOOR).state.func_177229_b((IProperty) BlockTrapDoor.field_176283_b);
    }

    /**
     * Counts entries queued under OWNER in GearMotionClient's private deferred map whose message
     * has the given generation; it returns 0 when OWNER has no queue.
     */
    @SuppressWarnings("unchecked")
    private static int queuedScope(UUID generation) throws Exception {
        Field field = GearMotionClient.class.getDeclaredField("deferred");
        field.setAccessible(true);
        Object queue = ((Map<UUID, Object>) field.get(null)).get(OWNER);
        int count = 0;
        if (queue instanceof Iterable<?>) {
            for (Object pending : (Iterable<?>) queue) {
                Field packet = pending.getClass().getDeclaredField("packet");
                packet.setAccessible(true);
                if (generation.equals(((MessageGearMotion) packet.get(pending)).associationGeneration)) {
                    count++;
                }
            }
        }
        return count;
    }

    @SuppressWarnings("unchecked")
    private static Object correction() throws Exception {
        Field field = ModularGearVehicles.class.getDeclaredField("corrections");
        field.setAccessible(true);
        return ((Map<EntityGroundVehicle, Map<BlockPos, Object>>) field.get(null)).get(craft)
                .get(GEAR);
    }

    /**
     * Invokes the receipt's private current method with this vehicle and gear position.
     */
    private static boolean correctionCurrent(Object receipt) throws Exception {
        Method method = receipt.getClass().getDeclaredMethod("current", EntityGroundVehicle.class, BlockPos.class);
        method.setAccessible(true);
        return (Boolean) method.invoke(receipt, craft, GEAR);
    }

    /**
     * Rebuilds the structure with only the gear cell replaced by its live pose and passes it to
     * updateCanopies, so the test can show that a pose-only overlay keeps the receipt current.
     */
    private static void fastPose() {
        List<VehicleStructure.Cell> cells = new ArrayList<>();
        for (VehicleStructure.Cell cell : craft.structure.cells) {
            cells.add(cell.pos.equals(GEAR)
                    ? cell.withGearPose((GearTileEntity) craft.view.func_175625_s(GEAR)) : cell);
        }
        craft.updateCanopies(new VehicleStructure(cells, craft.structure.seat, craft.structure.facing,
                craft.structure.gearCount), false);
    }

    /**
     * Copies source but writes label into the gear tile data as GearError, making the result
     * differ from the previous source while every other cell is reused as is.
     */
    private static VehicleStructure replacement(String label) {
        List<VehicleStructure.Cell> cells = new ArrayList<>();
        for (VehicleStructure.Cell cell : source.cells) {
            if (cell.pos.equals(GEAR)) {
                NBTTagCompound tag = cell.tileData();
                tag.func_74778_a("GearError", label);
                cells.add(new VehicleStructure.Cell(cell.pos, cell.state, tag));
            } else {
                cells.add(cell);
            }
        }
        return new VehicleStructure(cells, source.seat, source.facing, source.gearCount);
    }

    /**
     * Builds 14 stone floor cells along x at y 0, a two-part pilot seat at (1,1,0) and (1,2,0),
     * the controller, a gear extender, a trapdoor and the canopy cells, with gearCount 3.
     */
    private static VehicleStructure source() {
        List<VehicleStructure.Cell> cells = new ArrayList<>();
        for (int x = 0; x < 14; x++) {
            cells.add(new VehicleStructure.Cell(new BlockPos(x, 0, 0),
                    Blocks.field_150348_b.func_176223_P(), null));
        }
        BlockPos seat = new BlockPos(1, 1, 0), ctrl = new BlockPos(0, 1, 0);
        TileEntityPilotSeat pilot = new TileEntityPilotSeat();
        pilot.func_174878_a(seat);
        TileEntityVehicleController controller = new TileEntityVehicleController();
        controller.func_174878_a(ctrl);
        cells.add(new VehicleStructure.Cell(seat, ModBlocks.PILOT_SEAT.func_176223_P(),
                pilot.func_189515_b(new NBTTagCompound())));
        cells.add(new VehicleStructure.Cell(seat.func_177984_a(),
                ModBlocks.PILOT_SEAT.func_176223_P()
                        .func_177226_a((IProperty) BlockPilotSeat.UPPER, Boolean.valueOf(true)), null));
        cells.add(new VehicleStructure.Cell(ctrl, ModBlocks.VEHICLE_CONTROLLER.func_176223_P(),
                controller.func_189515_b(new NBTTagCompound())));
        GearTileEntity gear = new GearTileEntity();
        gear.func_174878_a(GEAR);
        NBTTagCompound tag = gear.func_189515_b(new NBTTagCompound());
        // These flags and values are read back from the gear cell's tile data; stage 0 checks that
        // the loaded gear reports operational.
        tag.func_74757_a("GearController", true);
        tag.func_74757_a("GearOperational", true);
        tag.func_74757_a("GearBlocked", true);
        tag.func_74757_a("GearTargetDeployed", false);
        tag.func_74768_a("GearHeight", 1);
        tag.func_74778_a("GearKind", "NONE");
        NBTTagList feet = new NBTTagList();
        feet.func_74742_a(new NBTTagIntArray(new int[]{0, -1, 0}));
        tag.func_74782_a("GearFeet", feet);
        tag.func_74768_a("GearRevision", 7);
        tag.func_74780_a("GearProgress", 0.4D);
        cells.add(new VehicleStructure.Cell(GEAR, GearRegistry.GEAR_EXTENDER.func_176223_P(), tag));
        cells.add(new VehicleStructure.Cell(DOOR, Blocks.field_150415_aT.func_176223_P(), null));
        // Looked up by registry name; the cast throws if that block is not a BlockCanopy.
        BlockCanopy canopy = (BlockCanopy) Block.func_149684_b("evmevel:canopy");
        for (BlockPos pos : canopy.cells(CANOPY, EnumFacing.NORTH)) {
            TileEntityCanopy member = new TileEntityCanopy();
            member.func_174878_a(pos);
            // Every member points at CANOPY as its anchor, which is where canopy() sends deltas
            // and canopyOpen() reads.
            member.anchor = CANOPY;
            cells.add(new VehicleStructure.Cell(pos, canopy.func_176223_P(), member.func_189515_b(new NBTTagCompound())));
        }
        return new VehicleStructure(cells, seat, EnumFacing.NORTH, 3);
    }

    /**
     * Returns false on the first 79 calls, runs stage 0 on call 80, and throws a timeout reporting
     * the scope and pending flag once more than 360 calls pass without completion.
     */
    static boolean tick(Minecraft mc, File output) throws Exception {
        if (++ticks < 80) {
            return false;
        }
        if (ticks > 360) {
            throw new AssertionError("scope-handler timeout stage=" + stage + " scope="
                    + (craft == null ? null : craft.couplerAssociationGeneration()) + " pending="
                    + VehicleClient.snapshotPending(OWNER));
        }
        if (stage == 0) {
            source = source();
            craft = new EntityGroundVehicle(mc.field_71441_e);
            craft.func_184221_a(OWNER);
            craft.func_145769_d(1800000042);
            craft.func_70107_b(mc.field_71439_g.field_70165_t + 12D, mc.field_71439_g.field_70163_u + 8D,
                    mc.field_71439_g.field_70161_v);
            mc.field_71441_e.func_73027_a(craft.func_145782_y(), craft);
            // Scope A is set at server tick 21, then an A source from tick 15 installs; motion at
            // tick 20 is newer than the source, so it must apply even though the state tick is 21.
            state(A, 21L);
            need(craft.installScopedSnapshot(source, OWNER, A, 15L), "late same-generation source installs");
            need(((GearTileEntity) craft.view.func_175625_s(GEAR)).isOperational(), "real loaded gear operational");
            send(A, 20L);
            need(motion() == 20L, "STATE21 does not suppress motion20 correcting Source15");
            // Scope B is announced before its source, so the A motion at 29 is held; after the B
            // source installs, installed() must drop it, leaving lastMotionTick at Long.MIN_VALUE.
            state(B, 30L);
            send(A, 29L);
            source = replacement("scope-B replacement");
            need(craft.installScopedSnapshot(source, OWNER, B, 3L), "new scope source");
            GearMotionClient.installed(craft);
            need(motion() == Long.MIN_VALUE, "queued old scope rejected after replacement");
            send(null, 31L);
            need(motion() == Long.MIN_VALUE, "legacy packet rejected in known scope");
            // Tick 5 applies even though tick 20 was applied earlier, because it is newer than the
            // B source installed at tick 3.
            send(B, 5L);
            need(motion() == 5L, "matching new scope accepted");
            Object receipt = correction();
            need(correctionCurrent(receipt), "accepted motion captures current external scope/root token");
            fastPose();
            need(correctionCurrent(receipt), "pose-only source overlay preserves queued correction token");
            door(A, true);
            need(!opened(), "old door delta cannot alter new source");
            door(B, true);
            need(opened(), "matching door handler applies");
            tile(A, "old");
            need(name().isEmpty(), "old TILE refused");
            tile(null, "legacy");
            need(name().isEmpty(), "legacy TILE refused in known scope");
            tile(B, "matching");
            need(name().equals("matching"), "matching TILE applies");
            canopy(A, true);
            need(!canopyOpen(), "old CANOPIES refused");
            canopy(B, true);
            need(canopyOpen(), "matching CANOPIES applies");
            // Reinstalling generation B at tick 10 with a changed gear cell must make the earlier
            // receipt stale.
            source = replacement("pending-C source");
            need(craft.installScopedSnapshot(source, OWNER, B, 10L), "reset closed source");
            need(!correctionCurrent(receipt), "full source replacement invalidates accepted old root correction");
            bytes = source.encode();
            // Only the first half is sent now; with integer division an odd length makes this
            // chunk one byte shorter than the second.
            snapshot(0, bytes.length / 2);
            stage = 1;
            return false;
        }
        if (stage == 1) {
            // Waits on later ticks until the client reports the C snapshot as pending.
            if (!VehicleClient.snapshotPending(OWNER)) {
                return false;
            }
            need(craft.couplerScopeReady(), "old installed scope still ready during future parse");
            send(B, 30L);
            // A B motion sent while the C source is pending must be queued, not applied or
            // dropped.
            need(queuedScope(B) == 1, "old generation motion is actually deferred behind pending Source");
            // These C-tagged updates arrive before the C source is complete, and stage 2 expects
            // them to apply once it installs.
            send(C, 45L);
            door(C, true);
            tile(C, "future");
            canopy(C, true);
            // The second chunk's length is the remainder, so together the two chunks cover every
            // byte even when the length is odd.
            snapshot(bytes.length / 2, bytes.length - bytes.length / 2);
            stage = 2;
            return false;
        }
        if (stage == 2) {
            // Waits until C is the current generation, the scope is ready and no snapshot is
            // pending.
            if (C.equals(craft.couplerAssociationGeneration()) && craft.couplerScopeReady()
                    && !VehicleClient.snapshotPending(OWNER)) {
                GearMotionClient.cleanup(mc.field_71441_e);
                // If any C update has not taken effect yet, this returns false and retries on
                // later ticks until the timeout.
                if (motion() != 45L || !opened() || !name().equals("future") || !canopyOpen()) {
                    return false;
                }
                need(queuedScope(B) == 0,
                        "old deferred generation removed after source replacement with same gear revision");
                need(craft.installedCouplerSourceTick() == 40L && motion() == 45L,
                        "future queued motion waits for actual Source then applies");
                need(opened() && name().equals("future") && canopyOpen(),
                        "future DOORS/TILE/CANOPIES survive pending-source mismatch and apply");
                // A B motion after C is current must leave the tick-45 motion in place.
                send(B, 50L);
                need(motion() == 45L, "different future packet cannot apply without external Source");
                // Clears GearMotionClient and removes the test vehicle from the world before
                // reporting success.
                GearMotionClient.clear();
                mc.field_71441_e.func_73028_b(craft.func_145782_y());
                System.out.println("[evmevel][reprolab] utility26-focused PASS gear-motion-scope-handler checks="
                        + checks
                        + " actual decoded motion handler/source-worker/door delta; STATE21 Source15 Motion20; old/legacy refusal; futureSource retention; fixture-established scope not ownership publication");
                return true;
            }
            return false;
        }
        return false;
    }
}
