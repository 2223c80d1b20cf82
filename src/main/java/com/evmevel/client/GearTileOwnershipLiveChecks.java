/*
 * Runs a two-case client-side scenario, one tick at a time. It feeds hand-built Gear tile,
 * full-source and gear-motion messages through the real packet codec into VehicleClient, then
 * asserts who owns the gear's coupler head. tick advances a stage counter kept in static fields;
 * each stage waits for the client state that the previous stage's messages should produce, checks
 * it, then sends the next messages. An outbound handler on the client channel counts Source
 * REQUEST packets carrying the owner token, and each case prints its byte totals. Case 0 sends no
 * scope fields; case 1 adds the scope UUID and, on source chunks, owner and server tick.
 */
package com.evmevel.client;

import com.evmevel.network.PacketHandler;
import com.evmevel.vehicle.EntityGroundVehicle;
import com.evmevel.vehicle.VehicleStructure;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelOutboundHandlerAdapter;
import io.netty.channel.ChannelPromise;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Collections;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.nbt.CompressedStreamTools;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.nbt.NBTTagList;
import net.minecraftforge.fml.common.network.simpleimpl.SimpleNetworkWrapper;
import net.minecraftforge.fml.relauncher.Side;

/**
 * Serverless client-side checks of Gear tile updates against native and captured head ownership,
 * for both token-only and scoped senders, counting the extra Source REQUEST transport they cause.
 */
final class GearTileOwnershipLiveChecks {
    /**
     * ticks counts every call across both cases and is never reset, so the 80-tick warm-up happens
     * once and the 600-tick limit covers the whole run; which selects the case, stage the step
     * within it.
     */
    private static int ticks, stage, which, checks, requests;
    /**
     * Per-case transport totals, each message counted as its encoded body plus one byte; reset in
     * stage 0.
     */
    private static long requestBytes, tileBytes, sourceBytes;
    private static EntityGroundVehicle craft;
    /**
     * source is the structure installed when a case starts; next is what the latest full-source
     * delivery carries, which stage 3 compares against.
     */
    private static com.evmevel.vehicle.VehicleStructure source, next;
    /**
     * Set once, so the second case reuses the handler already attached instead of adding another.
     */
    private static Channel channel;
    private static final UUID OWNER = new UUID(1001L, 1002L), SCOPE = new UUID(1003L, 1004L);
    /**
     * Gear at (3,1,1), head coupler at (4,1,1), partner at (5,1,1); HEAD minus GEAR gives the
     * (1,0,0) offset stored in the arm payload.
     */
    private static final net.minecraft.util.math.BlockPos GEAR = new net.minecraft.util.math.BlockPos(3, 1, 1),
            HEAD = new net.minecraft.util.math.BlockPos(4, 1, 1), PARTNER = new net.minecraft.util.math.BlockPos(5, 1, 1);

    /**
     * Every helper keys its optional scope fields off this: null in case 0, SCOPE in case 1.
     */
    private static UUID scope() { return which == 0 ? null : SCOPE; }

    /**
     * All assertions pass through here so checks can be reported in the final PASS line.
     */
    private static void need(boolean b, String why) {
        checks++;
        if (!b) throw new AssertionError("gear-TILE ownership case=" + which + " stage=" + stage
                + " requests=" + requests + " " + why);
    }

    /**
     * Reads the live tile entity from the vehicle's client view, so it reflects whatever structure
     * was installed last; craft must be set.
     */
    private static com.evmevel.gear.GearTileEntity gear() {
        return (com.evmevel.gear.GearTileEntity) craft.view
                .func_175625_s(GEAR);
    }

    private static int wire(com.evmevel.vehicle.VehicleNetwork.Packet p) {
        ByteBuf b = Unpooled.buffer();
        try {
            p.toBytes(b);
            return b.readableBytes();
        } finally {
            b.release();
        }
    }

    /**
     * Round-trips a packet so the client receives only what survives the wire, failing if decoding
     * is invalid or leaves unread bytes.
     */
    private static com.evmevel.vehicle.VehicleNetwork.Packet decoded(
            com.evmevel.vehicle.VehicleNetwork.Packet p) {
        ByteBuf b = Unpooled.buffer();
        try {
            p.toBytes(b);
            com.evmevel.vehicle.VehicleNetwork.Packet out =
                    new com.evmevel.vehicle.VehicleNetwork.Packet();
            out.fromBytes(b);
            need(out.valid && !b.isReadable(), "real packet codec");
            return out;
        } finally {
            b.release();
        }
    }

    /**
     * Gets the client channel from the wrapper's private per-side map by reflection.
     */
    private static void observeRequests() throws Exception {
        java.lang.reflect.Field f = SimpleNetworkWrapper.class.getDeclaredField("channels");
        f.setAccessible(true);
        channel = ((java.util.Map<Side, Channel>) f.get(PacketHandler.INSTANCE))
                .get(Side.CLIENT);
        // The handler only counts and always forwards through super.write, so sending is
        // unchanged.
        channel.pipeline().addLast("gear-tile-ownership-check",
                new ChannelOutboundHandlerAdapter() {
                    @Override
                    public void write(ChannelHandlerContext ctx, Object message, ChannelPromise promise)
                            throws Exception {
                        if (message instanceof com.evmevel.vehicle.VehicleNetwork.Packet) {
                            com.evmevel.vehicle.VehicleNetwork.Packet p =
                                    (com.evmevel.vehicle.VehicleNetwork.Packet) message;
                            // type 0: Source REQUEST
                            if (p.type == 0
                                    && OWNER.equals(p.token)) {
                                requests++;
                                // The extra byte matches the report's 'includesSimpleImpl1B' note;
                                // stage 0's expected 50 bytes for one request therefore means a
                                // 49-byte body.
                                requestBytes += wire(p) + 1;
                            }
                        }
                        super.write(ctx, message, promise);
                    }
                });
    }

    /**
     * Sends a type-14 message, reported as a Source TILE, carrying the gear's compressed NBT;
     * sequence is the state id of the block currently at GEAR.
     */
    private static void tile(NBTTagCompound data) throws Exception {
        com.evmevel.vehicle.VehicleNetwork.Packet p =
                new com.evmevel.vehicle.VehicleNetwork.Packet(14);
        p.entity = craft.func_145782_y();
        p.token = OWNER;
        p.origin = GEAR;
        p.sequence = net.minecraft.block.Block.func_176210_f(craft.structure.at(GEAR).state);
        p.associationGeneration = scope();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        CompressedStreamTools.func_74799_a(data, out);
        p.data = out.toByteArray();
        tileBytes += wire(p) + 1;
        // Stage 0 expects any REQUEST this triggers to be counted by the time it returns.
        com.evmevel.client.VehicleClient.receive(decoded(p));
    }

    /**
     * Delivers a whole encoded structure as type-3 chunks with offset and total; a 60000-byte
     * encoding, for example, goes out at offsets 0, 28000 and 56000 as 28000, 28000 and 4000
     * bytes.
     */
    private static void full(com.evmevel.vehicle.VehicleStructure recipe, long tick) throws Exception {
        byte[] bytes = recipe.encode();
        // the encoded source is delivered in 28000-byte chunks
        for (int at = 0; at < bytes.length; at += 28000) {
            com.evmevel.vehicle.VehicleNetwork.Packet p =
                    new com.evmevel.vehicle.VehicleNetwork.Packet(3);
            p.entity = craft.func_145782_y();
            p.token = OWNER;
            p.offset = at;
            p.total = bytes.length;
            p.data = Arrays.copyOfRange(bytes, at,
                    Math.min(bytes.length, at + 28000));
            p.associationGeneration = scope();
            // Only scoped sends carry owner and server tick; the ticks used, 100 and 110, are
            // later than the snapshot's 90.
            if (scope() != null) {
                p.associationOwner = OWNER;
                p.serverTick = tick;
            }
            sourceBytes += wire(p) + 1;
            com.evmevel.client.VehicleClient.receive(decoded(p));
        }
    }

    /**
     * Builds an arm payload holding the native head coupler: its tile data is rebased to zero
     * coordinates and placed at the origin of a one-cell structure. The private constructor is
     * then called with the (1,0,0) offset for both positions.
     */
    private static com.evmevel.gear.ArmPayload payload(
            com.evmevel.vehicle.VehicleStructure.Cell nativeHead) throws Exception {
        Constructor<com.evmevel.gear.ArmPayload> constructor =
                com.evmevel.gear.ArmPayload.class.getDeclaredConstructor(
                        com.evmevel.vehicle.VehicleStructure.class,
                        net.minecraft.util.math.BlockPos.class, boolean.class,
                        net.minecraft.util.math.BlockPos.class);
        constructor.setAccessible(true);
        NBTTagCompound tag = nativeHead.tileData();
        tag.func_74768_a("x", 0);
        tag.func_74768_a("y", 0);
        tag.func_74768_a("z", 0);
        com.evmevel.vehicle.VehicleStructure raw =
                com.evmevel.vehicle.VehicleStructure.display(Collections.singletonList(
                        new com.evmevel.vehicle.VehicleStructure.Cell(net.minecraft.util.math.BlockPos.field_177992_a,
                                nativeHead.state, tag)));
        com.evmevel.gear.ArmPayload made = constructor.newInstance(raw,
                HEAD.func_177973_b(GEAR), false, HEAD.func_177973_b(GEAR));
        // Adds an unknown header key before reading the payload back, so stage 1 can check that
        // unused fields survive read and write.
        NBTTagCompound header = made.write();
        header.func_74778_a("FuturePayloadHeader", "preserved");
        return com.evmevel.gear.ArmPayload.read(header);
    }

    /**
     * Rebuilds a structure with the GEAR cell's data replaced by root and, if asked, the HEAD cell
     * dropped; other Cell objects are reused and seat, facing and gear count kept.
     */
    private static VehicleStructure replace(VehicleStructure from, NBTTagCompound root, boolean removeHead) {
        java.util.List<com.evmevel.vehicle.VehicleStructure.Cell> cells = new java.util.ArrayList<>();
        for (com.evmevel.vehicle.VehicleStructure.Cell cell : from.cells) {
            if (removeHead && cell.pos.equals(HEAD)) continue;
            cells.add(cell.pos.equals(GEAR)
                    ? new com.evmevel.vehicle.VehicleStructure.Cell(GEAR, cell.state, root) : cell);
        }
        return new com.evmevel.vehicle.VehicleStructure(cells, from.seat, from.facing, from.gearCount);
    }

    /**
     * Builds a 7 by 3 stone floor (21 cells), a two-block pilot seat, a controller, the gear and
     * two couplers, 27 cells in all.
     */
    private static VehicleStructure fresh() {
        java.util.List<com.evmevel.vehicle.VehicleStructure.Cell> cells = new java.util.ArrayList<>();
        for (int x = 0; x < 7; x++)
            for (int z = 0; z < 3; z++) {
                cells.add(new com.evmevel.vehicle.VehicleStructure.Cell(new net.minecraft.util.math.BlockPos(x, 0, z),
                        net.minecraft.init.Blocks.field_150348_b.func_176223_P(), null));
            }
        net.minecraft.util.math.BlockPos seat = new net.minecraft.util.math.BlockPos(1, 1, 1),
                control = new net.minecraft.util.math.BlockPos(0, 1, 1);
        com.evmevel.tiles.TileEntityPilotSeat pilot = new com.evmevel.tiles.TileEntityPilotSeat();
        pilot.func_174878_a(seat);
        com.evmevel.tiles.TileEntityVehicleController ctrl =
                new com.evmevel.tiles.TileEntityVehicleController();
        ctrl.func_174878_a(control);
        cells.add(new com.evmevel.vehicle.VehicleStructure.Cell(seat,
                com.evmevel.blocks.ModBlocks.PILOT_SEAT.func_176223_P(), pilot.func_189515_b(new NBTTagCompound())));
        cells.add(new com.evmevel.vehicle.VehicleStructure.Cell(seat.func_177984_a(),
                com.evmevel.blocks.ModBlocks.PILOT_SEAT.func_176223_P().func_177226_a(
                        (net.minecraft.block.properties.IProperty) com.evmevel.blocks.BlockPilotSeat.UPPER, true), null));
        cells.add(new com.evmevel.vehicle.VehicleStructure.Cell(control,
                com.evmevel.blocks.ModBlocks.VEHICLE_CONTROLLER.func_176223_P(), ctrl.func_189515_b(new NBTTagCompound())));

        com.evmevel.gear.GearTileEntity gear = new com.evmevel.gear.GearTileEntity();
        gear.func_174878_a(GEAR);
        NBTTagCompound tag = gear.func_189515_b(new NBTTagCompound());
        // The gear starts deployed and operational at full progress, with one foot one block
        // below; revision 7 is the value motion sends.
        tag.func_74757_a("GearController", true);
        tag.func_74757_a("GearOperational", true);
        tag.func_74757_a("GearBlocked", true);
        tag.func_74757_a("GearTargetDeployed", true);
        tag.func_74768_a("GearHeight", 1);
        tag.func_74778_a("GearKind", "NONE");
        NBTTagList feet = new NBTTagList();
        feet.func_74742_a(new net.minecraft.nbt.NBTTagIntArray(new int[] {0, -1, 0}));
        tag.func_74782_a("GearFeet", feet);
        tag.func_74768_a("GearRevision", 7);
        tag.func_74780_a("GearProgress", 1.0);
        // Opaque root capability data that stage 3 checks survives every update.
        NBTTagCompound caps = new NBTTagCompound();
        caps.func_74778_a("opaque", "root-original");
        tag.func_74782_a("ForgeCaps", caps);
        cells.add(new com.evmevel.vehicle.VehicleStructure.Cell(GEAR,
                com.evmevel.gear.GearRegistry.GEAR_EXTENDER.func_176223_P(), tag));

        com.evmevel.coupler.BlockCoupler block = (com.evmevel.coupler.BlockCoupler)
                net.minecraft.block.Block.func_149684_b("evmevel:square_coupler");
        // Head faces east and partner west, so the unlocked couplers face each other; each gets
        // opaque capability bytes that stage 3 checks through the payload.
        for (net.minecraft.util.math.BlockPos at : new net.minecraft.util.math.BlockPos[] {HEAD, PARTNER}) {
            com.evmevel.coupler.TileCoupler coupler = new com.evmevel.coupler.TileCoupler();
            coupler.func_174878_a(at);
            NBTTagCompound data = coupler.func_189515_b(new NBTTagCompound());
            NBTTagCompound opaque = new NBTTagCompound();
            opaque.func_74773_a("foreign", new byte[] {1, 9, 7});
            data.func_74782_a("ForgeCaps", opaque);
            cells.add(new com.evmevel.vehicle.VehicleStructure.Cell(at,
                    block.func_176223_P()
                            .func_177226_a((net.minecraft.block.properties.IProperty)
                                    com.evmevel.coupler.BlockCoupler.FACING,
                                    at.equals(HEAD) ? net.minecraft.util.EnumFacing.EAST : net.minecraft.util.EnumFacing.WEST)
                            .func_177226_a((net.minecraft.block.properties.IProperty)
                                    com.evmevel.coupler.BlockCoupler.LOCKED, false),
                    data));
        }
        return new com.evmevel.vehicle.VehicleStructure(cells, seat,
                net.minecraft.util.EnumFacing.NORTH, 1);
    }

    private static long lastMotion() throws Exception {
        Field f = com.evmevel.gear.GearTileEntity.class.getDeclaredField("lastMotionTick");
        f.setAccessible(true);
        return f.getLong(gear());
    }

    /**
     * Hand-encodes a gear-motion message for GEAR at server tick 101 with target progress 0.60,
     * decodes it with the real codec and runs its handler with a null context.
     */
    private static void motion() {
        ByteBuf b = Unpooled.buffer();
        try {
            b.writeInt(craft.field_71093_bK);
            b.writeInt(craft.func_145782_y());
            b.writeLong(OWNER.getMostSignificantBits());
            b.writeLong(OWNER.getLeastSignificantBits());
            b.writeLong(101L);
            b.writeByte(1);
            b.writeLong(GEAR.func_177986_g());
            b.writeInt(7);
            b.writeDouble(0.60D);
            b.writeBoolean(true);
            b.writeBoolean(true);
            // The scoped case appends a marked section carrying SCOPE to match the installed
            // snapshot.
            if (scope() != null) {
                // marker introducing the optional scope section
                b.writeInt(1196249923);
                b.writeByte(1);
                b.writeLong(SCOPE.getMostSignificantBits());
                b.writeLong(SCOPE.getLeastSignificantBits());
            }
            com.evmevel.network.MessageGearMotion p = new com.evmevel.network.MessageGearMotion();
            p.fromBytes(b);
            new com.evmevel.network.MessageGearMotion.Handler().onMessage(p, null);
        } finally {
            b.release();
        }
    }

    /**
     * Called each client tick; returns true only after both cases pass, and throws on any failed
     * check or once ticks exceeds 600.
     */
    static boolean tick(Minecraft mc, File output) throws Exception {
        if (++ticks < 80) return false;
        if (ticks > 600) throw new AssertionError("gear-TILE ownership timeout case=" + which
                + " stage=" + stage + " requests=" + requests
                + " pending=" + com.evmevel.client.VehicleClient.snapshotPending(OWNER)
                + " progress=" + (craft == null ? -1D : gear().progress()));
        if (stage == 0) {
            if (channel == null) observeRequests();
            requests = 0;
            sourceBytes = tileBytes = requestBytes = 0L;
            source = fresh();
            craft = new EntityGroundVehicle(mc.field_71441_e);
            craft.func_184221_a(OWNER);
            craft.func_145769_d(1_800_000_052 + which);
            craft.func_70107_b(mc.field_71439_g.field_70165_t + 14D,
                    mc.field_71439_g.field_70163_u + 8D, mc.field_71439_g.field_70161_v);
            mc.field_71441_e.func_73027_a(craft.func_145782_y(), craft);
            // Case 1 passes owner and SCOPE, case 0 neither; both start with the head as a native
            // cell, so the gear has no payload.
            need(craft.installScopedSnapshot(source, scope() == null ? null : OWNER, scope(), 90L),
                    "initial native-head source");
            need(gear().isOperational() && gear().payload() == null, "valid native owner");

            // The captured form is the gear's data plus an ArmPayload copied from the head, and
            // next is the structure without the head cell.
            NBTTagCompound captured = craft.structure.at(GEAR).tileData();
            captured.func_74782_a("ArmPayload", payload(source.at(HEAD)).write());
            next = replace(source, captured, true);
            com.evmevel.vehicle.VehicleStructure before = craft.structure;
            // A TILE that moves ownership must not apply alone, or the head would be owned both
            // natively and in the payload; instead the structure reference stays and one REQUEST
            // goes out.
            tile(captured);
            need(craft.structure == before && gear().payload() == null && craft.structure.at(HEAD) != null,
                    "root-only capture cannot duplicate captured and old native ownership");
            need(requests == 1 && requestBytes == 50L, "one actual existing Source REQUEST /50transportbytes");
            full(next, 100L);
            stage = 1;
            return false;
        }
        if (stage == 1) {
            // Waits until the reply is installed: nothing pending, payload present, native head
            // gone.
            if (com.evmevel.client.VehicleClient.snapshotPending(OWNER) || gear().payload() == null
                    || craft.structure.at(HEAD) != null) return false;
            // 27 cells minus the head leaves 26, and the payload holds just the head.
            need(craft.structure.cells.size() == source.cells.size() - 1
                    && gear().payload().blocks.cells.size() == 1, "complete source installs exactly one head owner");
            need(gear().payload().write().func_74779_i("FuturePayloadHeader").equals("preserved"),
                    "unknown payload header retained");
            // Saved to show that a TILE with identical data changes neither the configuration
            // identity nor the motion clock.
            Object token = craft.structure.at(GEAR).gearConfigurationIdentity();
            NBTTagCompound redundant = craft.structure.at(GEAR).tileData();
            motion();
            need(lastMotion() == 101L, "newer matching motion accepted");
            tile(redundant);
            need(lastMotion() == 101L
                            && craft.structure.at(GEAR).gearConfigurationIdentity() == token
                            && requests == 1,
                    "redundant Source TILE is no-op preserving newer motion clock/config token");
            stage = 2;
            return false;
        }
        if (stage == 2) {
            // Waits for ticking to move progress from 1.0 to the motion target 0.60.
            if (Math.abs(gear().progress() - 0.60D) > 1.0E-7D) return false;
            need(lastMotion() == 101L, "actual Module tick retains matching correction after redundant TILE");
            NBTTagCompound control = craft.structure.at(GEAR).tileData();
            // A channel edit that leaves the payload alone applies straight from the TILE, with no
            // REQUEST.
            control.func_74778_a("GearChannels", "7,2147483647");
            tile(control);
            need(craft.structure.at(GEAR).tileString("GearChannels").equals("7,2147483647") && requests == 1,
                    "ownership-unchanged control stays small");

            // Flipping CouplerRequested on the nested head changes ownership data, so this TILE
            // must not apply directly.
            com.evmevel.gear.ArmPayload owned = gear().payload();
            NBTTagCompound head = owned.blocks.at(net.minecraft.util.math.BlockPos.field_177992_a).tileData();
            head.func_74757_a("CouplerRequested", !head.func_74767_n("CouplerRequested"));
            com.evmevel.gear.ArmPayload edited = owned.withCouplerData(
                    net.minecraft.util.math.BlockPos.field_177992_a, head);
            NBTTagCompound update = craft.structure.at(GEAR).tileData();
            update.func_74782_a("ArmPayload", edited.write());
            com.evmevel.vehicle.VehicleStructure before = craft.structure;
            tile(update);
            need(craft.structure == before
                            && requests == 2,
                    "nested Coupler edit requests current complete source without partial mutation");
            // Replies with the current structure plus the edited gear data, head still absent.
            next = replace(craft.structure, update, false);
            full(next, 110L);
            stage = 3;
            return false;
        }
        if (stage == 3) {
            // The reply counts as applied once the installed payload equals the one in next.
            if (com.evmevel.client.VehicleClient.snapshotPending(OWNER)
                    || !gear().payload().write().equals(next.at(GEAR).tileData().func_74775_l("ArmPayload"))) {
                return false;
            }
            need(craft.structure.at(HEAD) == null && gear().payload().blocks.cells.size() == 1,
                    "nested edit full-source fallback remains one owner");
            need(craft.structure.at(GEAR).tileData().func_74775_l("ForgeCaps").func_74779_i("opaque")
                            .equals("root-original"),
                    "opaque root capabilities survive");
            // The fixture's byte at index 1 is 9, so this shows nested capability data arrived
            // intact.
            need(gear().payload().blocks.at(net.minecraft.util.math.BlockPos.field_177992_a).tileData()
                            .func_74775_l("ForgeCaps").func_74770_j("foreign")[1] == 9,
                    "opaque nested capabilities survive");
            need(requests == 2, "two changed-ownership roots issue exactly two requests");
            System.out.println("[evmevel][reprolab] gear-TILE ownership cost case=" + (which == 0 ? "legacy" : "same-generation")
                    + " existingTILEtransportBytes=" + tileBytes + " extraRequestMessages=" + requests
                    + " extraRequestTransportBytes=" + requestBytes + " extraSourceTransportBytes=" + sourceBytes
                    + " sourceReplies=2; includesSimpleImpl1B excludesTCP/compression");
            // Clears motion state and removes the vehicle so the next case starts empty.
            GearMotionClient.clear();
            mc.field_71441_e.func_73028_b(craft.func_145782_y());
            craft = null;
            // After case 0, restart at stage 0 for case 1; after case 1, detach the handler and
            // report success.
            if (++which < 2) {
                stage = 0;
                return false;
            }
            channel.pipeline().remove("gear-tile-ownership-check");
            System.out.println("[evmevel][reprolab] utility26-focused PASS gear-TILE ownership checks="
                    + checks + " legacy/same-generation native-to-captured/fullSource/nestededit/caps/newMotion-redundantTILE-realTick; fixture-established recipes not ownership publication receipts");
            return true;
        }
        return false;
    }
}
