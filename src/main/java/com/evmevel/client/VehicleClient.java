/*
 * Client-side handling for assembled ground vehicles. Vehicle packets are processed in a task
 * handed to the Minecraft instance. Fragmented downloads are reassembled in `incoming`, moved to
 * `completed` for background parsing, and `apply` then either installs them on the matching
 * vehicle entity or opens them in the `Preview` settings screen. Updates that arrive before a
 * vehicle's snapshot and coupler scope are ready wait in `deferred` and are replayed once it is
 * installed. Each client tick runs that pipeline and then sends the rider's drive and flight
 * input. Render, camera and mouse handlers place riders at their seats and move the view, and a
 * change of world clears all download, queue and gesture state.
 */
package com.evmevel.client;

import com.evmevel.EvmeVel;
import com.evmevel.blocks.BlockTokenSlot;
import com.evmevel.blocks.ModBlocks;
import com.evmevel.entity.EntityChairSeat;
import com.evmevel.items.ItemConfigurizer;
import com.evmevel.navigation.NavigationVehicle;
import com.evmevel.network.MessagePilotModes;
import com.evmevel.network.PacketHandler;
import com.evmevel.network.SnapshotReader;
import com.evmevel.physics.FlightEnvelope;
import com.evmevel.physics.RigidTransform;
import com.evmevel.redstone.ChannelData;
import com.evmevel.redstone.ChannelList;
import com.evmevel.tiles.TileEntityPilotSeat;
import com.evmevel.ui.VehicleControllerDialog;
import com.evmevel.vehicle.EntityGroundVehicle;
import com.evmevel.vehicle.VehicleCanopies;
import com.evmevel.vehicle.VehicleDoors;
import com.evmevel.vehicle.VehicleFlight;
import com.evmevel.vehicle.VehicleFlightReadout;
import com.evmevel.vehicle.VehicleInteraction;
import com.evmevel.vehicle.VehicleMounts;
import com.evmevel.vehicle.VehicleNetwork;
import com.evmevel.vehicle.VehiclePose;
import com.evmevel.vehicle.VehicleSeatSettings;
import com.evmevel.vehicle.VehicleShape;
import com.evmevel.vehicle.VehicleSignals;
import com.evmevel.vehicle.VehicleStructure;
import com.evmevel.vehicle.VehicleTaxiMode;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Future;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiButton;
import net.minecraft.client.gui.GuiScreen;
import net.minecraft.client.gui.GuiTextField;
import net.minecraft.client.renderer.GlStateManager;
import net.minecraft.client.renderer.RenderHelper;
import net.minecraft.entity.Entity;
import net.minecraft.entity.EntityLivingBase;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.CompressedStreamTools;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.util.EnumActionResult;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.EnumHand;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.RayTraceResult;
import net.minecraft.util.math.Vec3d;
import net.minecraft.util.text.TextComponentString;
import net.minecraft.util.text.event.HoverEvent;
import net.minecraftforge.client.event.EntityViewRenderEvent;
import net.minecraftforge.client.event.InputUpdateEvent;
import net.minecraftforge.client.event.MouseEvent;
import net.minecraftforge.client.event.RenderPlayerEvent;
import net.minecraftforge.client.event.RenderWorldLastEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.fml.common.eventhandler.EventPriority;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.common.gameevent.TickEvent;

import org.lwjgl.input.Keyboard;

/**
 * Every map and counter here is static, so all event-handler instances share one download
 * pipeline, one preview screen and one gesture state.
 */
public final class VehicleClient {
    /**
     * Partial downloads keyed by vehicle token. A new one starts only at offset 0 and only while
     * fewer than four are in progress. Every received fragment first sweeps out entries older than
     * 10 seconds.
     */
    private static final Map<UUID, Incoming> incoming = new HashMap<>();
    /**
     * Fully received downloads that `apply` still has to parse and install. It holds at most four
     * entries, and a newer completed download for the same token replaces the older one and
     * cancels its background parse.
     */
    private static final Map<UUID, Incoming> completed = new HashMap<>();
    /**
     * Updates held back per vehicle token until that vehicle has a structure, a ready coupler
     * scope and no pending snapshot. It is capped at 16 tokens and 128 packets per token, and it
     * keeps only the newest type 6 packet in each queue.
     */
    private static final Map<UUID, ArrayDeque<VehicleNetwork.Packet>> deferred = new HashMap<>();
    /**
     * Token of the newest download that started with type 4. `apply` discards completed type 4
     * entries whose token differs, so only the latest one opens a screen. A type 12 packet sets it
     * to null, which discards them all.
     */
    private static UUID latestPreview;
    private static Preview preview;
    /**
     * Increasing number stamped on each drive packet and passed to local prediction. It restarts
     * at 0 when the world changes.
     */
    private static int sequence;
    private static int ticks;
    /**
     * Only type 3 downloads younger than 10 seconds count, so a stalled snapshot stops blocking
     * its vehicle's updates after that time. For example, with `created` at 1000 ms the entry is
     * active at 11000 ms (difference exactly 10000) and inactive at 11001 ms.
     */
    private static boolean activeSnapshot(Incoming entry, long now) {
        return entry != null && entry.header.type == 3 && now - entry.created <= 10_000L;
    }
    /**
     * Checks both stages, still receiving and received but not yet installed, so updates stay
     * deferred until the snapshot is really on the entity. The early return skips the clock read
     * when neither map knows the token.
     */
    public static boolean snapshotPending(UUID id) {
        Incoming receiving = incoming.get(id);
        Incoming reading = completed.get(id);
        if (receiving == null && reading == null) return false;
        long now = System.currentTimeMillis();
        return activeSnapshot(receiving, now) || activeSnapshot(reading, now);
    }
    /**
     * Answers whether an active snapshot for this owner carries exactly this association owner and
     * generation. Either stage can match, and a null owner or generation always gives false.
     */
    static boolean pendingSourceScope(UUID owner, UUID generation) {
        if (owner == null || generation == null) return false;
        long now = System.currentTimeMillis();
        return pendingSourceScope(incoming.get(owner), owner, generation, now)
            || pendingSourceScope(completed.get(owner), owner, generation, now);
    }
    /**
     * All three checks must hold together. The header token and the association owner must both
     * equal `owner`, and the generation must equal `generation`.
     */
    private static boolean pendingSourceScope(Incoming value, UUID owner,
            UUID generation, long now) {
        return activeSnapshot(value, now) && owner.equals(value.header.token)
            && owner.equals(value.header.associationOwner)
            && generation.equals(value.header.associationGeneration);
    }
    /**
     * Tick count of the jump press that could start a double press. The value -100 keeps any
     * non-negative tick count at least 100 away, so the next press can never be taken as the
     * second one.
     */
    private static int lastJump = -100;
    private static boolean jumpDown;
    /**
     * Sprint+Sneak state from the previous tick, used to detect its press edge while flying.
     */
    private static boolean cabinGesture;
    /**
     * Player and mount seen on the previous tick. If either changes, the jump gesture is cleared
     * so a press on an old mount cannot pair with one on a new mount.
     */
    private static Entity jumpPlayer, jumpVehicle;
    /**
     * World object from the previous tick. A different object, including null after leaving a
     * world, triggers the full reset in `tick`.
     */
    private static Object lastWorld;
    private static void clearJumpGesture() { jumpDown = false; lastJump = -100; }

    @SubscribeEvent
    public void hoverSneak(InputUpdateEvent event) {
        Minecraft mc = Minecraft.func_71410_x();
        if (event.getEntityPlayer() != mc.field_71439_g
            || !(mc.field_71439_g.func_184187_bx() instanceof EntityGroundVehicle)) return;
        // Flight and hover use sneak as the descent key, so vanilla sneaking
        // is suppressed there.
        if (((EntityGroundVehicle) mc.field_71439_g.func_184187_bx()).flying()
            && !((EntityGroundVehicle) mc.field_71439_g.func_184187_bx()).flightLanded()
            || ((EntityGroundVehicle) mc.field_71439_g.func_184187_bx()).hover
            && !mc.field_71474_y.field_151444_V.func_151470_d()) {
            event.getMovementInput().field_78899_d = false;
        }
    }

    /**
     * Builds and sends a type 8 interaction packet for the vehicle cell under the crosshair, and
     * returns true only when it sent one, so callers can cancel the vanilla action. It refuses
     * while a screen is open, without a player or world, or when a player state check fails. The
     * reverse path also needs a further player check, plus either the player's own sneak check or
     * a held sneak key.
     */
    private static boolean sendInteraction(boolean reverse) {
        Minecraft mc = Minecraft.func_71410_x();
        if (mc.field_71462_r != null || mc.field_71439_g == null || mc.field_71441_e == null
            || mc.field_71439_g.func_175149_v()) return false;
        if (reverse && (!mc.field_71439_g.func_184812_l_()
            || !mc.field_71439_g.func_70093_af() && !mc.field_71474_y.field_74311_E.func_151470_d())) return false;
        // Reverse clicks must point at a reversible thruster. Normal clicks must point at
        // something `VehicleInteraction.supported` accepts.
        VehicleInteraction.Target target = VehicleInteraction.pointed(mc.field_71439_g);
        if (reverse ? !VehicleInteraction.reversibleThruster(mc.field_71439_g, target)
            : !VehicleInteraction.supported(mc.field_71439_g, target)) return false;
        VehicleNetwork.Packet packet = new VehicleNetwork.Packet(8);
        packet.entity = target.craft.func_145782_y();
        packet.token = target.craft.func_110124_au();
        packet.origin = target.hit.cell.pos;
        packet.flag = reverse;
        // Only the normal interaction is predicted on the client before the server answers. The
        // reverse one waits for the server.
        if (!reverse) NavigationVehicle.predict(mc.field_71439_g, target.craft, target.hit.cell.pos);
        PacketHandler.INSTANCE.sendToServer(packet);
        return true;
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public void interact(MouseEvent event) {
        Minecraft mc = Minecraft.func_71410_x();
        if (!event.isButtonstate()) return;
        if (event.getButton() == mc.field_71474_y.field_74313_G.func_151463_i() + 100
            && sendInteraction(false)) {
            event.setCanceled(true);
        } else if (event.getButton() == mc.field_71474_y.field_74312_F
            .func_151463_i() + 100 && sendInteraction(true)) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public void attackEmpty(
            PlayerInteractEvent.LeftClickEmpty event) {
        // A left click on empty space tries a reverse interaction. There is nothing to cancel
        // here, so the result is ignored.
        if (event.getEntityPlayer() == Minecraft.func_71410_x().field_71439_g) sendInteraction(true);
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public void use(PlayerInteractEvent event) {
        if (!(event instanceof PlayerInteractEvent.RightClickEmpty)
            && !(event instanceof PlayerInteractEvent.RightClickItem)
            && !(event instanceof PlayerInteractEvent.RightClickBlock)
            && !(event instanceof PlayerInteractEvent.EntityInteract)
            && !(event instanceof PlayerInteractEvent.EntityInteractSpecific)) return;
        if (!event.getWorld().field_72995_K || event.getHand() != EnumHand.MAIN_HAND
            || event.getEntityPlayer() != Minecraft.func_71410_x().field_71439_g) return;
        // Entity interactions are swallowed too when the vehicle takes the click.
        if (sendInteraction(false) && event.isCancelable()) {
            event.setCanceled(true);
            event.setCancellationResult(EnumActionResult.SUCCESS);
        }
    }

    /**
     * One download or inspection in progress. `bytes` is sized from the header's total, and `next`
     * is both the number of bytes filled and the offset the next fragment must start at. Once
     * parsed, `structure` holds the result, and `controlData` holds seat data for inspections that
     * carry no structure.
     */
    private static final class Incoming {
        final VehicleNetwork.Packet header;
        final byte[] bytes;
        /**
         * The 10-second expiry in `receive` and `apply` counts from when the first fragment
         * arrived, not from completion.
         */
        final long created = System.currentTimeMillis();
        int next;
        VehicleStructure structure;
        NBTTagCompound controlData;
        Future<NBTTagCompound> parsed;
        final Set<VehicleNetwork.Packet> includedUpdates;
        Incoming(VehicleNetwork.Packet p) {
            header = p;
            bytes = new byte[p.total];
            // Only type 3 snapshots capture the deferred queue, and they capture it at the moment
            // the first fragment arrives. Packets queued after that point are not in the set and
            // are replayed once the snapshot is installed.
            ArrayDeque<VehicleNetwork.Packet> queued = p.type == 3 ? deferred.get(p.token)
                : null;
            if (queued == null) {
                includedUpdates = Collections.emptySet();
            } else {
                // Updates queued before this snapshot started are already part
                // of it; state packets (type 6) are excluded.
                includedUpdates = new HashSet<>();
                for (VehicleNetwork.Packet packet : queued) {
                    if (packet.type != 6) includedUpdates.add(packet);
                }
            }
        }
    }

    /**
     * Entry point for every vehicle packet. Handling is deferred into a task given to the
     * Minecraft instance. Replays from `apply`, `tick` and the type 6 branch call this method
     * again, so every replayed packet passes through the same filters and queues.
     */
    public static void receive(VehicleNetwork.Packet p) {
        Minecraft mc = Minecraft.func_71410_x();
        mc.func_152344_a(() -> {
            // Type 19 only dismounts the local player, and only when the vehicle it rides has the
            // packet's token.
            if (p.type == 19) {
                Entity mount = mc.field_71439_g == null ? null : mc.field_71439_g.func_184187_bx();
                if (mount instanceof EntityGroundVehicle
                    && mount.func_110124_au().equals(p.token)) mc.field_71439_g.func_184210_p();
                return;
            }
            // Cleared before anything else, so any completed type 4 download still waiting in
            // `apply` is discarded on the next tick.
            if (p.type == 12) latestPreview = null;
            // Drop signal, canopy and door updates that the vehicle's verified
            // coupler scope no longer accepts.
            if (mc.field_71441_e != null && (p.type == 14
                    || p.type == 13
                    || p.type == 7)) {
                // Drops the update only when the vehicle is known, its scope is ready, no snapshot
                // is pending and `acceptsCouplerUpdate` rejects the packet's generation. While a
                // snapshot is pending the packet is not judged here and falls through to the
                // deferral below.
                Entity raw = mc.field_71441_e.func_73045_a(p.entity);
                if (raw instanceof EntityGroundVehicle
                    && raw.func_110124_au().equals(p.token)
                    && ((EntityGroundVehicle) raw).couplerScopeReady()
                    && !snapshotPending(p.token)
                    && !((EntityGroundVehicle) raw)
                        .acceptsCouplerUpdate(p.associationGeneration)) return;
            }
            // Hold updates until the vehicle's snapshot and coupler scope are
            // ready, then replay them.
            if (mc.field_71441_e != null && (p.type == 14
                || p.type == 13
                || p.type == 7
                || p.type == 6)) {
                // A vehicle that is not found falls through. The per-type handlers below then find
                // no matching entity either, so the update is dropped.
                Entity raw = mc.field_71441_e.func_73045_a(p.entity);
                if (raw instanceof EntityGroundVehicle
                    && raw.func_110124_au().equals(p.token)
                    && (((EntityGroundVehicle) raw).structure == null
                    || !((EntityGroundVehicle) raw).couplerScopeReady()
                    || snapshotPending(p.token))) {
                    // Once 16 tokens are queued, packets for a new token are dropped. The return
                    // below still runs, so such a packet is never applied.
                    if (deferred.size() < 16 || deferred.containsKey(p.token)) {
                        ArrayDeque<VehicleNetwork.Packet> queue =
                            deferred.computeIfAbsent(p.token,
                                k -> new ArrayDeque<>());
                        // A newer state replaces any queued state, because only the latest one
                        // matters when the queue is replayed.
                        if (p.type == 6) {
                            queue.removeIf(old -> old.type == 6);
                        }
                        // The oldest packet is dropped to make room. For example, a 129th packet
                        // for a token evicts the first one queued.
                        if (queue.size() == 128) queue.removeFirst();
                        queue.addLast(p);
                    }
                    return;
                }
            }
            if (mc.field_71441_e == null) return;
            if (p.type == 12) {
                // With `forward` 1, the inspection opens the controller screen directly. It has no
                // structure, so the screen works from the Seat compound in `controlData`, and the
                // header token is replaced with the preview token the server sent. Undecodable
                // data drops the packet without opening anything, while empty data opens a screen
                // with no settings.
                if (p.forward == 1) {
                    Incoming received = new Incoming(p);
                    if (p.data.length > 0) {
                        try {
                            NBTTagCompound inspected = CompressedStreamTools.func_74796_a(
                                new ByteArrayInputStream(p.data));
                            received.controlData = inspected.func_74775_l("Seat");
                            received.header.token = inspected.func_186857_a("PreviewToken");
                        } catch (IOException invalid) { return; }
                    }
                    preview = new Preview(received);
                    mc.func_147108_a(preview);
                } else if (mc.field_71462_r instanceof GuiRedstoneChannel) {
                    (
                        (GuiRedstoneChannel) mc.field_71462_r
                    ).inspection(p.origin, p.text);
                }
                return;
            }
            // Chat shows only the first sentence, up to and including its period, and at most 110
            // characters. For example, a 150-character text with no ". " becomes its first 107
            // characters plus "...". The full text is available on hover. The open preview treats
            // the message as a rejection only when it has a send in flight.
            if (p.type == 5) {
                String summary = p.text;
                int sentence = summary.indexOf(". ");
                if (sentence >= 0) summary = summary.substring(0, sentence + 1);
                if (summary.length() > 110) summary = summary.substring(0, 107) + "...";
                TextComponentString message = new TextComponentString(summary);
                message.func_150256_b().func_150209_a(new HoverEvent(HoverEvent.Action.SHOW_TEXT,
                    new TextComponentString(p.text)));
                mc.field_71439_g.func_145747_a(message);
                if (preview != null && preview.inFlight) preview.failed(p.text);
                return;
            }
            if (p.type == 11) {
                // Mirror the acknowledged pilot height into the open preview.
                if (preview != null && preview.data.header.token.equals(p.token)) {
                    // Writes the acknowledged height (carried in `strafe`) into the seat cell's
                    // tile data, then rebuilds the preview's structure with that tag.
                    NBTTagCompound tag = preview.data.structure.at(
                        preview.data.structure.seat).tileData();
                    tag.func_74768_a("PilotHeight", p.strafe);
                    preview.data.structure = VehicleSeatSettings.replace(
                        preview.data.structure, tag, BlockPos.field_177992_a);
                }
                return;
            }
            if (p.type == 10) {
                // Sequence 2 acknowledges a preview send. It adopts the new preview token, stores
                // the returned Seat data in `controlData` or in the structure at `p.origin`, and
                // clears `inFlight` so the screen can send its next pending draft.
                if (p.sequence == 2) {
                    if (preview != null && preview.data.header.token.equals(p.token)) {
                        try {
                            NBTTagCompound ack = CompressedStreamTools.func_74796_a(
                                new ByteArrayInputStream(p.data));
                            preview.data.header.token = ack.func_186857_a("PreviewToken");
                            if (preview.data.structure == null) {
                                preview.data.controlData = ack.func_74775_l("Seat");
                            } else preview.data.structure = VehicleSeatSettings.replaceAt(
                                preview.data.structure, p.origin,
                                ack.func_74775_l("Seat"), BlockPos.field_177992_a);
                            preview.inFlight = false;
                        } catch (IOException error) {
                            preview.failed("Pilot Seat acknowledgement failed; inspect again.");
                        }
                    }
                    return;
                }
                // Other sequences update a live vehicle. The seat tile at `p.origin` receives the
                // channels, the forward/strafe configuration and, for sequence 1, the taxi flag.
                // The tile's saved NBT is then written back into the structure so both stay
                // consistent. Channel text that does not parse is ignored.
                Entity raw = mc.field_71441_e.func_73045_a(p.entity);
                ChannelList channels = ChannelList.parse(p.text);
                if (raw instanceof EntityGroundVehicle &&
                    raw.func_110124_au().equals(p.token) && channels != null) {
                    EntityGroundVehicle craft = (EntityGroundVehicle) raw;
                    if (craft.structure != null && craft.view.func_175625_s(
                        p.origin) instanceof TileEntityPilotSeat) {
                        TileEntityPilotSeat seat = (TileEntityPilotSeat) craft.view
                            .func_175625_s(p.origin);
                        seat.setVehicleChannels(channels, mc.field_71441_e);
                        seat.configure(p.forward, p.strafe, mc.field_71441_e);
                        if (p.sequence == 1) seat.setTaxiMode(p.flag);
                        craft.updateSettings(VehicleSeatSettings.replaceAt(
                            craft.structure, p.origin,
                            seat.func_189515_b(new NBTTagCompound()), BlockPos.field_177992_a));
                    }
                }
                return;
            }
            if (p.type == 9) {
                Entity raw = mc.field_71441_e.func_73045_a(p.entity);
                // Taxi, signal, canopy and door updates each require the entity id and token to
                // match the same vehicle. Signals additionally require `view`, and the others
                // require a structure.
                if (raw instanceof EntityGroundVehicle &&
                    raw.func_110124_au().equals(p.token) && ((EntityGroundVehicle) raw).structure != null) VehicleTaxiMode.apply((
                    EntityGroundVehicle) raw, p.flag);
                return;
            }
            if (p.type == 14) {
                Entity raw = mc.field_71441_e.func_73045_a(p.entity);
                if (raw instanceof EntityGroundVehicle && raw.func_110124_au()
                    .equals(p.token) && ((EntityGroundVehicle) raw).view
                    != null) VehicleSignals.apply((EntityGroundVehicle) raw, p);
                return;
            }
            if (p.type == 13) {
                Entity raw = mc.field_71441_e.func_73045_a(p.entity);
                if (raw instanceof EntityGroundVehicle && raw.func_110124_au()
                    .equals(p.token) && ((EntityGroundVehicle) raw).structure != null) {
                    VehicleCanopies.apply((EntityGroundVehicle) raw, p.data);
                }
                return;
            }
            if (p.type == 7) {
                Entity raw = mc.field_71441_e.func_73045_a(p.entity);
                if (raw instanceof EntityGroundVehicle && raw.func_110124_au().equals(p.token)
                    && ((EntityGroundVehicle) raw).structure != null) {
                    VehicleDoors.apply((EntityGroundVehicle) raw, p.data);
                }
                return;
            }
            if (p.type == 6) {
                // The runtime checks run only when that system property is set to true.
                if (Boolean.getBoolean("evmevel.vehicleNetworkChecksOnly")) {
                    VehicleNetworkRuntimeChecks.state(p);
                }
                Entity raw = mc.field_71441_e.func_73045_a(p.entity);
                if (raw instanceof EntityGroundVehicle && raw.func_110124_au()
                    .equals(p.token) && ((EntityGroundVehicle) raw).structure != null) {
                    EntityGroundVehicle craft = (EntityGroundVehicle) raw;
                    // The state is applied first. If the coupler scope is still not ready, the
                    // packet goes back through `receive`, where the deferral branch queues it as
                    // the single pending state, and a fresh snapshot is requested.
                    craft.authoritative(p, mc.field_71439_g);
                    // Until the coupler scope is verified, queue the state
                    // again and request a fresh snapshot.
                    if (!craft.couplerScopeReady()) {
                        receive(p);
                        VehicleNetwork.request(craft);
                    }
                }
                return;
            }
            // Only types 3 and 4 are fragmented downloads. Every other unhandled type ends here.
            if (p.type != 4 && p.type != 3) return;
            // Never trust an arbitrary packet length to size a heap buffer.
            if (p.total <= 0 || p.total > 4 * 1024 * 1024 || p.offset < 0
                || p.data.length == 0 || p.offset > p.total - p.data.length)
                return;
            // Drop stale partial downloads so their buffers are not retained.
            incoming.values().removeIf(i -> System.currentTimeMillis() - i.created > 10_000L);
            // Offset 0 starts or restarts a download and replaces any entry already held for that
            // token. The start is refused when four downloads are still in progress after the
            // expiry sweep.
            if (p.offset == 0) {
                if (incoming.size() >= 4) return;
                if (p.type == 4) latestPreview = p.token;
                incoming.put(p.token, new Incoming(p));
            }
            Incoming i = incoming.get(p.token);
            // Fragments must arrive in order. If a download has filled 300 bytes, a fragment at
            // offset 600, a repeated fragment at 0 or one with a different total, type or entity
            // discards the whole download.
            if (i == null || i.next != p.offset || i.bytes.length != p.total
                || i.header.type != p.type || i.header.entity != p.entity
                // Every fragment of one download must match the owner, the
                // owner-local generation and, when scoped, the server tick.
                || !Objects.equals(i.header.associationOwner,
                    p.associationOwner)
                || !Objects.equals(i.header.associationGeneration,
                    p.associationGeneration)
                || i.header.associationGeneration != null
                && i.header.serverTick != p.serverTick) {
                incoming.remove(p.token);
                return;
            }
            System.arraycopy(p.data, 0, i.bytes, p.offset, p.data.length);
            i.next += p.data.length;
            // A finished download leaves `incoming` and starts parsing in the background with a 4
            // MiB limit. If four completed entries are already waiting, it is dropped. A failure
            // to start the parse is logged and the download is dropped too.
            if (i.next == i.bytes.length) {
                incoming.remove(p.token);
                try {
                    if (completed.size() < 4) {
                        i.parsed = SnapshotReader.read(i.bytes, 4 * 1024 * 1024);
                        Incoming old = completed.put(p.token, i);
                        if (old != null && old.parsed != null) old.parsed.cancel(false);
                    }
                } catch (Exception invalid) {
                    EvmeVel.logger.error("Rejected vehicle snapshot", invalid);
                }
            }
        });
    }

    /**
     * Runs once per tick and advances each completed download one step. It discards superseded or
     * expired entries, waits for the background parse, and turns the parsed tag into a
     * `VehicleStructure`. Type 4 downloads then open the preview screen. Other downloads are
     * installed on their vehicle, and that vehicle's deferred updates are replayed.
     */
    private static void apply(Minecraft mc) {
        for (Iterator<Incoming> iterator = completed.values().iterator(); iterator.hasNext();) {
            Incoming i = iterator.next();
            // This also removes every type 4 entry after `latestPreview` has been cleared, since a
            // token never equals null.
            if (i.header.type == 4 && !i.header.token.equals(latestPreview)) {
                if (i.parsed != null) i.parsed.cancel(false);
                iterator.remove();
                continue;
            }
            if (System.currentTimeMillis() - i.created > 10_000L) {
                if (i.parsed != null) i.parsed.cancel(false);
                iterator.remove();
                continue;
            }
            if (i.structure == null) {
                // If no parse is attached, it is started here. When that also yields nothing, the
                // check below keeps the entry and the next tick tries again.
                if (i.parsed == null) {
                    i.parsed = SnapshotReader.read(i.bytes, 4 * 1024 * 1024);
                }
                // Wait until the background parse has finished.
                if (i.parsed == null || !i.parsed.isDone()) continue;
                try {
                    i.structure = VehicleStructure.read(i.parsed.get());
                    i.parsed = null;
                } catch (Exception invalid) {
                    EvmeVel.logger.error("Rejected vehicle snapshot", invalid);
                    iterator.remove();
                    continue;
                }
            }
            if (i.header.type == 4) {
                preview = new Preview(i);
                mc.func_147108_a(preview);
                iterator.remove();
                continue;
            }
            // When the vehicle entity is not present yet, the entry stays and is retried each tick
            // until 10 seconds after its first fragment.
            Entity e = mc.field_71441_e.func_73045_a(i.header.entity);
            if (e instanceof EntityGroundVehicle && e.func_110124_au().equals(i.header.token)) {
                if (!((EntityGroundVehicle) e).installScopedSnapshot(i.structure,
                        i.header.associationOwner, i.header.associationGeneration,
                        i.header.serverTick)) {
                    // The snapshot no longer matches the vehicle's current
                    // scope; ask for a fresh one instead.
                    iterator.remove();
                    VehicleNetwork.request((EntityGroundVehicle) e);
                    continue;
                }
                iterator.remove();
                // Replayed packets go back through `receive`. Any of them that still meets a
                // deferral condition is queued again instead of being applied early.
                ArrayDeque<VehicleNetwork.Packet> queued = deferred.remove(i.header.token);
                if (queued != null) {
                    for (VehicleNetwork.Packet packet : queued) {
                        // Skip updates that were queued before this snapshot
                        // started and are already part of it.
                        if (!i.includedUpdates.contains(packet)) receive(packet);
                    }
                }
                // Told only after a successful install, so `GearMotionClient` sees the new
                // structure.
                GearMotionClient.installed((EntityGroundVehicle) e);
            } else if (System.currentTimeMillis() - i.created > 10_000L) iterator.remove();
        }
    }

    @SubscribeEvent
    public void tick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.START) return;
        Minecraft mc = Minecraft.func_71410_x();
        RenderGroundVehicle.cleanup(mc.field_71441_e);
        // Partial snapshots belong to one server/world connection. Discard
        // them even when no deferred packet remains so disconnection cannot
        // leave a large byte buffer behind.
        if (mc.field_71441_e != lastWorld) {
            renderedSeatPoses.clear();
            incoming.clear();
            for (Incoming pending : completed.values()) {
                if (pending.parsed != null) pending.parsed.cancel(false);
            }
            completed.clear();
            deferred.clear();
            GearMotionClient.clear();
            latestPreview = null;
            preview = null;
            lastWorld = mc.field_71441_e;
            sequence = 0;
            clearJumpGesture();
            jumpPlayer = jumpVehicle = null;
        }
        Entity riding = mc.field_71439_g == null ? null : mc.field_71439_g.func_184187_bx();
        // The jump gesture is discarded when the player or mount changed, when a screen opened, or
        // when the player no longer rides a vehicle.
        if (jumpPlayer != mc.field_71439_g || jumpVehicle != riding
            || mc.field_71462_r != null
            || !(riding instanceof EntityGroundVehicle)) clearJumpGesture();
        // Reset the cabin gesture edge when the mount changes.
        if (jumpVehicle != riding) cabinGesture = false;
        jumpPlayer = mc.field_71439_g;
        jumpVehicle = riding;
        PlacedSeatCamera.tick(mc);
        if (mc.field_71441_e == null || mc.field_71439_g == null) return;
        apply(mc);
        List<ArrayDeque<VehicleNetwork.Packet>> ready = new ArrayList<>();
        for (java.util.Iterator<Map.Entry<UUID, ArrayDeque<VehicleNetwork.Packet>>> delayed =
                deferred.entrySet().iterator();
                delayed.hasNext();) {
            Map.Entry<UUID, ArrayDeque<VehicleNetwork.Packet>> entry = delayed.next();
            // Every packet in a queue shares the key's token, so the first packet's entity id
            // identifies the vehicle. A queue whose vehicle is gone, or whose id now has a
            // different token, is dropped.
            Entity raw = mc.field_71441_e.func_73045_a(entry.getValue().peek().entity);
            if (!(raw instanceof EntityGroundVehicle)
                    || !raw.func_110124_au().equals(entry.getKey())) {
                delayed.remove();
            } else if (((EntityGroundVehicle) raw).structure != null
                    && ((EntityGroundVehicle) raw).couplerScopeReady()
                    && !snapshotPending(entry.getKey())) {
                delayed.remove();
                ready.add(entry.getValue());
            }
        }
        // Replay happens after the iteration finishes, and each packet is sent through `receive`
        // again, so the filters are checked a second time.
        for (ArrayDeque<VehicleNetwork.Packet> queue : ready) {
            for (VehicleNetwork.Packet packet : queue) receive(packet);
        }
        GearMotionClient.cleanup(mc.field_71441_e);
        // Only the vehicle the local player rides and drives gets the local-driver flag, and only
        // while it is not hovering, flying, in its takeoff roll or on autopilot. Every other
        // vehicle is set to false.
        for (Entity raw : mc.field_71441_e.field_72996_f) {
            if (raw instanceof EntityGroundVehicle) ((EntityGroundVehicle) raw).setLocalDriver(
                mc.field_71439_g.func_184187_bx() == raw && raw.func_184179_bs() == mc.field_71439_g
                    && !((EntityGroundVehicle) raw).hover && !((EntityGroundVehicle) raw).flying()
                    && !((EntityGroundVehicle) raw).takeoffRoll()
                    && !((EntityGroundVehicle) raw).autopilot.enabled());
        }
        if (!(mc.field_71439_g.func_184187_bx() instanceof EntityGroundVehicle)) {
            return;
        }
        EntityGroundVehicle entity = (EntityGroundVehicle) mc.field_71439_g.func_184187_bx();
        // The same passenger test is used above for the local-driver flag.
        boolean driver = entity.func_184179_bs() == mc.field_71439_g;
        VehicleNetwork.Packet p = new VehicleNetwork.Packet(1);
        p.entity = entity.func_145782_y();
        p.token = entity.func_110124_au();
        p.sequence = ++sequence;
        // With no screen open, each axis is the difference of two key states. For example, holding
        // both forward and back sends 0, and holding only left gives -1 because it is subtracted.
        if (mc.field_71462_r == null) {
            p.forward = (byte) ((mc.field_71474_y.field_74351_w.func_151470_d() ? 1 : 0)
                - (mc.field_71474_y.field_74368_y.func_151470_d() ? 1 : 0));
            p.strafe = (byte) ((mc.field_71474_y.field_74366_z.func_151470_d() ? 1 : 0)
                - (mc.field_71474_y.field_74370_x.func_151470_d() ? 1 : 0));
            p.flag = mc.field_71474_y.field_74314_A.func_151470_d();
        } else {
            // With a screen open, only the cabin-walking state is reported.
            p.flag = !entity.walkingInCabin(mc.field_71439_g);
        }
        // A second jump press within 7 ticks counts as a toggle.
        boolean jump = mc.field_71462_r == null && mc.field_71474_y.field_74314_A
            .func_151470_d();
        // Example: a press at tick 100 stores 100. A second press at tick 105 gives an interval of
        // 5 and toggles, and it resets the stored value to -100, so a third press at 108 does not
        // toggle again. A second press at 110 instead gives 10, no toggle, and stores 110. A
        // negative interval never toggles.
        int jumpInterval = mc.field_71439_g.field_70173_aa - lastJump;
        boolean toggle = jump && !jumpDown && jumpInterval >= 0
            && jumpInterval <= 7;
        if (jump && !jumpDown) lastJump = toggle ? -100 : mc.field_71439_g.field_70173_aa;
        jumpDown = jump;
        // The type 15 flight packet carries the exit gesture in `sequence`, with 0 meaning none.
        // `strafe` is the sprint boost, `flag` the double-jump toggle and `forward` the climb
        // direction. Every field except `sequence` stays 0 unless this player drives.
        VehicleNetwork.Packet flight = new VehicleNetwork.Packet(15);
        flight.entity = p.entity;
        flight.token = p.token;
        boolean exitGesture = mc.field_71462_r == null
            && mc.field_71474_y.field_151444_V.func_151470_d()
            && mc.field_71474_y.field_74311_E.func_151470_d();
        // Sprint+Sneak leaves hover; while flying it is sent only on the
        // press edge, so a sustained hold does not repeat every tick.
        if (entity.hover && !entity.flying() && exitGesture) flight.sequence = 1;
        if (entity.flying() && exitGesture && !cabinGesture) flight.sequence = 2;
        cabinGesture = exitGesture;
        // 1 while the driver holds sprint with no screen open. The same value is passed to
        // `predictFlight` below.
        flight.strafe = (byte) (driver && mc.field_71462_r == null
            && mc.field_71474_y.field_151444_V.func_151470_d() ? 1 : 0);
        flight.flag = driver && toggle;
        // Jump climbs and sneak descends.
        flight.forward = driver ? (byte) ((jump ? 1 : 0) - (mc.field_71462_r == null
            && mc.field_71474_y.field_74311_E.func_151470_d() ? 1 : 0)) : (byte) 0;
        // Passengers who do not drive still send the packet when they make an exit gesture.
        if (driver || flight.sequence != 0) PacketHandler.INSTANCE.sendToServer(flight);
        // Drive and flight prediction run locally only while the vehicle is on the ground. In
        // flight and during the takeoff roll the client waits for server state.
        if (driver && (!entity.flying()) && !entity.takeoffRoll()) {
            entity.predictFlight(flight.strafe == 1);
            entity.predict(p.sequence, p.forward, p.strafe, p.flag);
        }
        // Crew walking in the cabin send their movement too.
        if (driver || entity.walkingInCabin(mc.field_71439_g)) {
            PacketHandler.INSTANCE.sendToServer(p);
        }
    }

    /**
     * Riders of a vehicle sit unless they are walking in its cabin.
     */
    public static boolean riderSits(boolean sitting, EntityLivingBase rider) {
        // Any other mount leaves the pose decision unchanged.
        Entity mount = rider.func_184187_bx();
        return mount instanceof EntityGroundVehicle ? !((EntityGroundVehicle) mount)
            .walkingInCabin(rider) : sitting;
    }

    /**
     * Read once when the class loads. Setting the property later has no effect.
     */
    private static final boolean CHECK_CREW_POSE =
        Boolean.getBoolean("evmevel.cabinCrewChecks");
    // Only filled while crew pose checks are enabled.
    private static final Map<UUID, Boolean>
        renderedSeatPoses = new HashMap<>();
    /**
     * Returns null for riders never recorded, which includes every rider while the checks are off.
     */
    public static Boolean renderedRiderSitting(UUID rider) {
        return renderedSeatPoses.get(rider);
    }
    /**
     * Compares entities by identity and is cleared at the start of each frame. It lets `outline`
     * skip crew that the normal entity pass already drew.
     */
    private static final Set<Entity> drawnCrew = Collections
        .newSetFromMap(new IdentityHashMap<>());
    /**
     * Counts the local player's draws during the extra-crew condition in the current frame. It is
     * reset at the start of each frame.
     */
    private static int cruisePilotDraws;
    public static int cruisePilotDraws() { return cruisePilotDraws; }
    private static boolean aboveRenderSections(EntityGroundVehicle craft) {
        // Only overworld vehicles flying above 256 need the extra crew pass.
        return craft.field_71093_bK == 0 && craft.flying() && craft.flightAltitude() > 256;
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public void rider(RenderPlayerEvent.Pre event) {
        // Move a chair rider to its cockpit position.
        if (event.getEntityPlayer().func_184187_bx() instanceof EntityChairSeat) {
            EntityChairSeat seat = (EntityChairSeat) event.getEntityPlayer().func_184187_bx();
            Vec3d at = seat.cockpitRiderPosition(event.getEntityPlayer(),
                event.getPartialRenderTick());
            if (at == null) return;
            Entity r = event.getEntityPlayer();
            float p = event.getPartialRenderTick();
            GlStateManager.func_179094_E();
            GlStateManager.func_179137_b(at.field_72450_a - (r.field_70142_S + (r.field_70165_t - r.field_70142_S) * p),
                at.field_72448_b - (r.field_70137_T + (r.field_70163_u - r.field_70137_T) * p),
                at.field_72449_c - (r.field_70136_U + (r.field_70161_v - r.field_70136_U) * p));
            return;
        }
        if (!(event.getEntityPlayer().func_184187_bx() instanceof EntityGroundVehicle)) return;
        EntityGroundVehicle craft = (EntityGroundVehicle) event.getEntityPlayer().func_184187_bx();
        // A vehicle without a structure pushes no matrix, and the Post handler checks the same
        // condition before popping.
        if (craft.structure == null) return;
        float partial = event.getPartialRenderTick();
        VehiclePose pose = craft.visualPose(partial);
        Vec3d at = craft.seatPosition(pose, event.getEntityPlayer(), partial);
        // Translate from vanilla's interpolated rider position to the seat.
        Entity rider = event.getEntityPlayer();
        GlStateManager.func_179094_E();
        GlStateManager.func_179137_b(at.field_72450_a - (rider.field_70142_S + (rider.field_70165_t - rider
            .field_70142_S) * partial), at.field_72448_b - (rider.field_70137_T + (rider.field_70163_u - rider
            .field_70137_T) * partial), at.field_72449_c - (rider.field_70136_U + (rider.field_70161_v - rider
            .field_70136_U) * partial));
        // Counter the body yaw, tilt with the vehicle, then apply the pilot
        // view heading.
        float referenceYaw = craft.pilotViewReference(pose);
        // The rotations are applied around the render position by translating there, rotating and
        // translating back. Untilted vehicles whose reference yaw equals the body yaw need only
        // the translation.
        if (pose.tilted() || referenceYaw != pose.yaw) {
            GlStateManager.func_179137_b(event.getX(), event.getY(), event.getZ());
            GlStateManager.func_179114_b(-pose.yaw, 0, 1, 0);
            GlStateManager.func_179114_b(pose.pitch, -pose.facing.func_82599_e(), 0, pose.facing.func_82601_c());
            GlStateManager.func_179114_b(pose.bank, pose.facing.func_82601_c(), 0, pose.facing.func_82599_e());
            GlStateManager.func_179114_b(referenceYaw, 0, 1, 0);
            GlStateManager.func_179137_b(-event.getX(), -event.getY(), -event.getZ());
        }
    }

    @SubscribeEvent
    public void rider(RenderPlayerEvent.Post event) {
        // The chair check repeats the Pre handler's position call, so it pops only when that
        // handler pushed.
        if (event.getEntityPlayer().func_184187_bx() instanceof EntityChairSeat
            && ((EntityChairSeat) event.getEntityPlayer().func_184187_bx())
                .cockpitRiderPosition(event.getEntityPlayer(),
                    event.getPartialRenderTick()) != null) {
            GlStateManager.func_179121_F();
            return;
        }
        if (event.getEntityPlayer().func_184187_bx() instanceof EntityGroundVehicle) {
            EntityGroundVehicle craft = (EntityGroundVehicle) event.getEntityPlayer()
                .func_184187_bx();
            // Pops only if the Pre handler pushed, which it does exactly when the structure is
            // present.
            if (craft.structure != null) GlStateManager.func_179121_F();
            if (CHECK_CREW_POSE) renderedSeatPoses.put(event.getEntityPlayer()
                .func_110124_au(), event.getRenderer().func_177087_b().field_78093_q);
            // Shadow passes are not counted, so a shadow draw cannot make `outline` skip a crew
            // member who was never drawn visibly.
            if (aboveRenderSections(craft) && !VehicleRenderPass.shadow()) {
                drawnCrew.add(event.getEntityPlayer());
                if (event.getEntityPlayer() == Minecraft.func_71410_x().field_71439_g)
                    cruisePilotDraws++;
            }
        }
    }

    /**
     * Third-person arm length used by `camera`. It is reset for each newly ridden vehicle and then
     * moved in steps of 2 within 4 to 96.
     */
    private static double cameraDistance = 4.0;
    public static double cameraDistance() { return cameraDistance; }
    private static UUID cameraCraft;
    /**
     * Recomputes the distance only when the ridden vehicle's id differs from the last one. The new
     * value is the hypotenuse of two of the structure's bounds values, times 0.8, plus 4, clamped
     * to 6..96. For example, values of 10 and 10 give 14.14 × 0.8 + 4 ≈ 15.3.
     */
    private static void cameraFor(EntityGroundVehicle e) {
        if (!e.func_110124_au().equals(cameraCraft)) {
            cameraCraft = e.func_110124_au();
            cameraDistance = Math.min(96D, Math.max(6D, Math.hypot(
                e.structure.bounds.field_72336_d, e.structure.bounds.field_72334_f) * .8D + 4));
        }
    }

    @SubscribeEvent
    public void wheel(MouseEvent event) {
        Minecraft mc = Minecraft.func_71410_x();
        // A placed-seat camera takes the wheel first. After that, the wheel adjusts distance only
        // in a nonzero camera mode with no screen open while riding an assembled vehicle.
        if (PlacedSeatCamera.wheel(event)) return;
        if (event.getDwheel() == 0 || mc.field_71462_r != null || mc.field_71439_g == null
            || mc.field_71474_y.field_74320_O == 0
            || !(mc.field_71439_g.func_184187_bx() instanceof EntityGroundVehicle)) return;
        EntityGroundVehicle e = (EntityGroundVehicle) mc.field_71439_g.func_184187_bx();
        if (e.structure == null) return;
        cameraFor(e);
        // Scrolling down (negative) moves the camera 2 blocks farther out and scrolling up moves
        // it 2 closer. Cancelling the event stops other wheel handling from acting as well.
        cameraDistance = MathHelper.func_151237_a(cameraDistance + (event.getDwheel() < 0 ? 2 : -2), 4, 96);
        event.setCanceled(true);
    }

    @SubscribeEvent
    public void camera(EntityViewRenderEvent.CameraSetup event) {
        if (PlacedSeatCamera.camera(event)) return;
        Minecraft mc = Minecraft.func_71410_x();
        if (mc.field_71474_y.field_74325_U || mc.field_71439_g == null
            || !(mc.field_71439_g.func_184187_bx() instanceof EntityGroundVehicle)) return;
        EntityGroundVehicle e = (EntityGroundVehicle) mc.field_71439_g.func_184187_bx();
        if (e.structure == null) return;
        cameraFor(e);
        float partial = (float) event.getRenderPartialTicks();
        VehiclePose pose = e.visualPose(partial);
        Vec3d eye = e.seatEye(pose, mc.field_71439_g, partial);
        // The vanilla eye is the interpolated player position plus the player's eye offset on the
        // vertical axis.
        Vec3d vanillaEye = new Vec3d(mc.field_71439_g.field_70142_S + (mc.field_71439_g.field_70165_t
            - mc.field_71439_g.field_70142_S) * partial, mc.field_71439_g.field_70137_T + (mc.field_71439_g.field_70163_u
                - mc.field_71439_g.field_70137_T) * partial + mc.field_71439_g.func_70047_e(), mc.field_71439_g
                    .field_70136_U + (mc.field_71439_g.field_70161_v - mc.field_71439_g.field_70136_U) * partial);
        Vec3d look = Vec3d.func_189986_a(event.getPitch(), event.getYaw() - 180);
        // Keep heading/pitch in the craft frame, but carry its roll too.
        RigidTransform tilt = e.pilotView(pose);
        // Look and up vectors are both rotated by the pilot-view transform. Yaw and pitch are then
        // read back from the rotated look vector, and the roll is the angle of the rotated up
        // vector in camera axes. An up vector of (0, 1, 0) in camera axes adds no roll.
        if (tilt != RigidTransform.IDENTITY) {
            double rawYaw = Math.toRadians(event.getYaw());
            double rawPitch = Math.toRadians(event.getPitch());
            double[] up = tilt.vector(Math.sin(rawYaw) * Math.sin(rawPitch),
                Math.cos(rawPitch), -Math.cos(rawYaw) * Math.sin(rawPitch));
            double[] forward = tilt.vector(look.field_72450_a, look.field_72448_b, look.field_72449_c);
            look = new Vec3d(forward[0], forward[1], forward[2]);
            float adjustedYaw = (float) Math.toDegrees(Math.atan2(-look.field_72450_a, look.field_72449_c)) + 180;
            float adjustedPitch = (float) -Math.toDegrees(Math.atan2(look.field_72448_b,
                Math.hypot(look.field_72450_a, look.field_72449_c)));
            Vec3d cameraUp = cameraAxes(new Vec3d(up[0], up[1], up[2]),
                adjustedYaw, adjustedPitch);
            event.setYaw(adjustedYaw);
            event.setPitch(adjustedPitch);
            event.setRoll(event.getRoll() + (float) Math.toDegrees(
                Math.atan2(cameraUp.field_72450_a, cameraUp.field_72448_b)));
        }
        // The eye offset is expressed in camera axes and rotated by the final roll. The negated
        // translation then shifts the whole view so it appears to come from the seat eye.
        Vec3d delta = cameraAxes(eye.func_178788_d(vanillaEye),
            event.getYaw(), event.getPitch());
        double roll = Math.toRadians(event.getRoll());
        double sin = Math.sin(roll), cos = Math.cos(roll);
        GlStateManager.func_179137_b(-(cos * delta.field_72450_a - sin * delta.field_72448_b),
            -(sin * delta.field_72450_a + cos * delta.field_72448_b), -delta.field_72449_c);
        if (mc.field_71474_y.field_74320_O == 0) return;
        boolean front = mc.field_71474_y.field_74320_O == 2;
        Vec3d away = look.func_186678_a(front ? 1 : -1);
        double distance = cameraDistance;
        // Casts eight rays from the corners of a 0.2-block cube around the eye, with the low three
        // bits of n choosing the sign on each axis. For example, n = 5 (binary 101) starts at x
        // +0.1, y -0.1, z +0.1. The nearest hit minus 0.1, never below 0, limits the arm.
        for (int n = 0; n < 8; ++n) {
            Vec3d start = eye.func_72441_c(n % 2 == 0 ? -.1 : .1,
                n / 2 % 2 == 0 ? -.1 : .1, n / 4 == 0 ? -.1 : .1);
            RayTraceResult hit = mc.field_71441_e.func_147447_a(start,
                start.func_178787_e(away.func_186678_a(cameraDistance)), false, true, false);
            if (hit != null) distance = Math.min(distance, Math.max(0,
                start.func_72438_d(hit.field_72307_f) - 0.1));
        }
        // With a tilted view, vanilla's own arm is removed so the computed distance applies along
        // the craft directions. Otherwise a fixed 4 is subtracted, with 0 as the floor.
        if (tilt != RigidTransform.IDENTITY) {
            // Cancel vanilla's camera arm and apply the collision distance
            // along the rotated craft directions.
            distance -= PlacedSeatCamera.vanillaArm(mc, vanillaEye, front);
        } else {
            distance = Math.max(0, distance - 4);
        }
        GlStateManager.func_179137_b(0, 0, (front ? 1 : -1) * distance);
    }

    /**
     * Rotates a world-space vector about the vertical axis by the heading, then about the
     * horizontal axis by the elevation. For example, heading 0 and elevation 0 return the vector
     * unchanged, while heading 90 maps x to -z and z to x.
     */
    private static Vec3d cameraAxes(Vec3d direction, float heading, float elevation) {
        double yaw = Math.toRadians(heading), pitch = Math.toRadians(elevation);
        double x = Math.cos(yaw) * direction.field_72450_a + Math.sin(yaw) * direction.field_72449_c;
        double z = -Math.sin(yaw) * direction.field_72450_a + Math.cos(yaw) * direction.field_72449_c;
        return new Vec3d(x, Math.cos(pitch) * direction.field_72448_b
            - Math.sin(pitch) * z, Math.sin(pitch) * direction.field_72448_b
            + Math.cos(pitch) * z);
    }

    @SubscribeEvent
    public void frame(TickEvent.RenderTickEvent event) {
        if (event.phase == TickEvent.Phase.START) {
            cruisePilotDraws = 0;
            drawnCrew.clear();
            GlazingRenderOrder.begin(Minecraft.func_71410_x().field_71441_e);
            RenderGroundVehicle.beginFrame();
            RenderTurntable.beginFrame();
            VehicleDynamicLights.frame(Minecraft.func_71410_x(), event.renderTickTime);
        } else {
            GlazingRenderOrder.end();
        }
    }

    /**
     * Above the render sections, draws the crew of the player's vehicle that
     * the normal entity pass did not draw this frame.
     */
    @SubscribeEvent
    public void outline(RenderWorldLastEvent event) {
        // Always called, before any of the checks below.
        RenderGroundVehicle.renderMissing(event.getPartialTicks());
        Minecraft mc = Minecraft.func_71410_x();
        // Draws only while the local player is the view entity and rides a vehicle with a
        // structure above the render sections, and never in a shadow pass.
        if (mc.field_71439_g == null || mc.func_175606_aa() != mc.field_71439_g
            || !(mc.field_71439_g.func_184187_bx() instanceof EntityGroundVehicle)) return;
        EntityGroundVehicle craft = (EntityGroundVehicle) mc.field_71439_g.func_184187_bx();
        if (craft.structure == null || !aboveRenderSections(craft) || VehicleRenderPass.shadow())
            return;
        // Player passengers the entity pass already drew this frame are skipped. The local player
        // is skipped in first person.
        for (Entity rider : craft.func_184188_bt()) {
            if (!(rider instanceof EntityPlayer)
                || drawnCrew.contains(rider)
                || rider == mc.field_71439_g && mc.field_71474_y.field_74320_O == 0) continue;
            try (TurntableRenderState ignored = new TurntableRenderState()) {
                // Use vanilla's render dispatch with lighting and lightmap
                // enabled for the duration of the draw.
                RenderHelper.func_74519_b();
                mc.field_71460_t.func_180436_i();
                try {
                    mc.func_175598_ae().func_188388_a(rider,
                        event.getPartialTicks(), false);
                } finally {
                    mc.field_71460_t.func_175072_h();
                }
            }
        }
    }
    /**
     * Settings screen for either a vehicle controller (header `forward` 1, a four-tab panel) or a
     * Pilot Seat (a small fixed panel). Drafts are sent one packet at a time: `inFlight` blocks
     * further sends until a type 10 sequence 2 acknowledgement or a type 5 message in `receive`
     * clears it. The keys `sentDesign`, `sent` and `sentModes` record what was last sent, so
     * unchanged drafts are never sent twice.
     */
    private static final class Preview extends GuiScreen {
        final Incoming data;
        private VehicleShape previewShape;
        private GuiTextField vehicleName;
        private boolean security;
        /**
         * Index of the accepted access card, clamped to 0..6 when loaded.
         */
        private int acceptedCard;
        private String sentDesign, weightLabel = "";
        private GuiTextField channels;
        private int pilotMode, pilotHeight;
        private boolean taxiDraft, inFlight, closing;
        private VehicleFlightReadout parkedFlight;
        private final GuiTextField[] modeChannels = new GuiTextField[3];
        private String sentModes;
        /**
         * Mode chosen from the Status tab or Safe Park, with -1 meaning none. Like `closing`, it
         * waits in the tick until nothing is in flight.
         */
        private int selectedMode = -1;
        private String observed, sent, error = "";
        /**
         * `delay` counts down ticks after the last text change before drafts are applied, and
         * `page` is the open tab, 0 to 3.
         */
        private int delay, page;
        /**
         * Without any settings data the screen keeps its defaults: no shape, an empty weight
         * label, and no sent keys.
         */
        Preview(Incoming data) {
            this.data = data;
            if (!hasSettings()) return;
            NBTTagCompound settings = settingsData();
            weightLabel = "Weight: not scanned";
            if (data.structure != null && settings.func_150297_b(
                "VehicleWeight", 99)) {
                double mass = settings.func_74769_h("VehicleWeight");
                weightLabel = FlightEnvelope.weightEquation(mass,
                    VehicleFlightReadout.effectiveWeight(data.structure, mass))
                    + (settings.func_74767_n("VehicleWeightIncomplete")
                        ? " (partial)" : "");
            }
            // A parked inspection with no structure draws its shape from the settings tag instead.
            previewShape = data.structure != null
                ? VehicleShapeRenderer.shape(data.structure)
                : VehicleShapeRenderer.shape(settings);
            security = settings.func_74767_n("VehicleSecurity");
            acceptedCard = MathHelper.func_76125_a(settings.func_74762_e("VehicleCard"), 0, 6);
            sentDesign = settings.func_74779_i("VehicleName") + "|" + security + "|"
                + acceptedCard;
            pilotHeight = settings.func_74762_e("PilotHeight");
            // Without a saved redstone mode the seat defaults to mode 1.
            pilotMode = settings.func_150297_b("PilotRedstoneMode", 3)
                ? settings.func_74762_e("PilotRedstoneMode") : 1;
            // Taxi mode counts as on when the tag is missing as well as when it is set.
            taxiDraft = !settings.func_150297_b("TaxiMode", 1)
                || settings.func_74767_n("TaxiMode");
            // Only the controller layout tracks channels. The seat layout starts with an empty key
            // and later stores "H|" or "T|" keys.
            sent = controller() ? key(ChannelData.read(settings, 0)) : "";
            sentModes = savedModes();
        }
        private boolean controller() { return data.header.forward == 1; }
        /**
         * Safe Park is offered only for a live vehicle (entity id 0 or above), when a player
         * ability flag is set and the held item is an `ItemConfigurizer`.
         */
        private boolean canSafePark() {
            return data.header.entity >= 0 && field_146297_k.field_71439_g != null
                && field_146297_k.field_71439_g.field_71075_bZ.field_75098_d
                && field_146297_k.field_71439_g.func_184614_ca().func_77973_b()
                    instanceof ItemConfigurizer;
        }
        private boolean hasSettings() {
            return data.structure != null || data.controlData != null;
        }
        private BlockPos settingsPos() {
            // Without a structure the header origin is used as is. With one, this is the settings
            // cell's position, which `hasMount` adds to the origin for parked vehicles.
            return data.structure == null ? data.header.origin : settingsCell().pos;
        }
        private VehicleStructure.Cell settingsCell() {
            VehicleStructure.Cell control = data.structure.controller();
            // The controller layout uses the controller cell when the structure has one. Otherwise
            // it falls back to the seat cell.
            return controller() && control != null ? control
                : data.structure.at(data.structure.seat);
        }
        private NBTTagCompound settingsData() {
            NBTTagCompound tag = data.structure == null ? data.controlData
                : settingsCell().tileData();
            // Never null, so callers can read tags without checks.
            return tag == null ? new NBTTagCompound() : tag;
        }
        /**
         * Includes the activation mode, so changing only the mode still counts as a new draft to
         * send.
         */
        private String key(ChannelList list) { return list + "|" + pilotMode; }
        private int left() { return (field_146294_l - 256) / 2; }
        private int top() { return (field_146295_m - 160) / 2; }
        private int panelWidth() {
            return VehicleControllerDialog.width(field_146294_l);
        }
        private int panelHeight() {
            return VehicleControllerDialog.height(field_146295_m);
        }
        private int panelLeft() {
            return (field_146294_l - panelWidth()) / 2;
        }
        private int panelTop() {
            return (field_146295_m - panelHeight()) / 2;
        }
        /**
         * Builds the same "a|b|c" form that `apply` compares with `sentModes`.
         */
        private String savedModes() {
            NBTTagCompound n = settingsData();
            return ChannelData.read(n.func_74775_l("VehicleModeChannels0"), 0) + "|"
                + ChannelData.read(n.func_74775_l("VehicleModeChannels1"), 0) + "|"
                + ChannelData.read(n.func_74775_l("VehicleModeChannels2"), 0);
        }
        /**
         * Raw field text, so an invalid entry still counts as a change and restarts the debounce.
         */
        private String draftKey() {
            String text = channels.func_146179_b();
            for (GuiTextField f : modeChannels) text += "|" + f.func_146179_b();
            return text;
        }

        @Override
        public void func_73866_w_() {
            field_146292_n.clear();
            if (!controller()) {
                field_146292_n.add(new GuiButton(5, left() + 14, top() + 48,
                    126, 20, heightLabel()));
                field_146292_n.add(new GuiButton(2, left() + 14, top() + 76,
                    126, 20, "Taxi Mode: " + (taxiDraft ? "ON" : "OFF")));
                int footer = canSafePark() ? 132 : 112;
                field_146292_n.add(new GuiButton(1, left() + 14, top() + footer,
                    126, 20, "Done"));
                if (canSafePark()) field_146292_n.add(new GuiButton(33, left() + 148,
                    top() + footer, 94, 20, "Safe Park"));
                return;
            }
            int l = panelLeft(), t = panelTop(), w = panelWidth(), h = panelHeight();
            for (int id = 0; id < 4; ++id) field_146292_n.add(ForgeDialogWidgets.button(
                VehicleControllerDialog.tab(l, t, w, id, id, 4, page)));
            if (hasSettings()) {
                String name = vehicleName == null ? settingsData().func_74779_i("VehicleName")
                    : vehicleName.func_146179_b();
                vehicleName = ForgeDialogWidgets.field(VehicleControllerDialog.name(l, t,
                    w, name), field_146289_q, 40);
                vehicleName.func_146189_e(page == 0);
                field_146292_n.add(ForgeDialogWidgets.button(VehicleControllerDialog.write(l,
                    t, w, true)));
                field_146292_n.add(ForgeDialogWidgets.button(VehicleControllerDialog.security(l,
                    t, w, security, true)));
                String draft = channels == null ? ChannelData.read(settingsData(), 0)
                    .toString()
                    : channels.func_146179_b();
                channels = ForgeDialogWidgets.field(VehicleControllerDialog.receive(l, t, w,
                    draft), field_146289_q, 768);
                ChannelFields.configure(channels);
                channels.func_146189_e(page == 1);
                channels.func_146195_b(false);
                field_146292_n.add(RedstoneActivationButton.from(ForgeDialogWidgets.button(
                    VehicleControllerDialog.activation(l, t, w, pilotMode)), pilotMode));
                for (int i = 0; i < 3; ++i) {
                    String value = modeChannels[i] == null
                        ? ChannelData.read(settingsData().func_74775_l("VehicleModeChannels" + i),
                        0).toString() : modeChannels[i].func_146179_b();
                    modeChannels[i] = ForgeDialogWidgets.field(VehicleControllerDialog.modeChannels(
                        l, t, w, i, value), field_146289_q, 768);
                    ChannelFields.configure(modeChannels[i]);
                    modeChannels[i].func_146189_e(page == 1);
                    modeChannels[i].func_146195_b(false);
                    field_146292_n.add(ForgeDialogWidgets.button(VehicleControllerDialog.mode(l, t,
                        w, h, i)));
                }
                // Set so a rebuild alone does not look like a text edit. The tick's key also
                // includes the design key, so with a name field present the first tick after a
                // rebuild restarts the delay anyway.
                observed = draftKey();
            }
            field_146292_n.add(ForgeDialogWidgets.button(VehicleControllerDialog.done(l, t, w,
                h, canSafePark())));
            if (canSafePark()) field_146292_n.add(ForgeDialogWidgets.button(
                VehicleControllerDialog.safePark(l, t, w, h, false)));
            Keyboard.enableRepeatEvents(true);
            refreshButtons();
        }

        /**
         * For a parked vehicle (negative entity id), the mount is looked up in the world at origin
         * plus settings position. For a live vehicle, it looks in the structure at the six
         * neighbours of the settings cell for a `BlockTokenSlot` of the requested chip kind whose
         * `FACING` equals the side it sits on. For example, a slot above the cell must face UP.
         */
        private boolean hasMount(boolean chip) {
            if (data.header.entity < 0) {
                BlockPos at = data.structure == null ? data.header.origin
                    : data.header.origin.func_177971_a(settingsPos());
                return VehicleMounts.find(field_146297_k.field_71441_e, at, chip) != null;
            }
            if (data.structure == null) return false;
            for (EnumFacing side : EnumFacing.values()) {
                VehicleStructure.Cell cell = data.structure.at(
                    settingsPos().func_177972_a(side));
                if (cell != null && cell.state.func_177230_c() instanceof BlockTokenSlot
                    && ((BlockTokenSlot) cell.state.func_177230_c()).chip == chip
                    && cell.state.func_177229_b(BlockTokenSlot.FACING) == side) return true;
            }
            return false;
        }
        private String designKey() {
            return vehicleName.func_146179_b() + "|" + security + "|" + acceptedCard;
        }

        /**
         * Each height step is 2 px. For example, a height of 2 reads "+4 px", and 0 reads "Base".
         */
        private String heightLabel() {
            return "Height: " + (pilotHeight == 0 ? "Base" : "+" + (
                pilotHeight * 2) + " px");
        }

        @Override
        public boolean func_73868_f() { return false; }

        /**
         * Recomputes visibility, enabled state and labels every tick from the current draft and
         * tab. Mode buttons 10 to 12 are enabled only with a structure, when the mode is not the
         * current one, when the header's mode is not 3 and when nothing is in flight. Mode 0 also
         * needs a header sequence other than -1, and mode 1 needs no non-wheeled gear. For
         * example, with current mode 1, button 11 is disabled and labelled "(current)".
         */
        private void refreshButtons() {
            for (GuiButton b : field_146292_n) {
                if (b.field_146127_k == 33) {
                    b.field_146125_m = canSafePark() && (!controller() || page == 0);
                    b.field_146124_l = !inFlight;
                }
                if (b.field_146127_k >= 10 && b.field_146127_k <= 12) {
                    int mode = b.field_146127_k - 10;
                    b.field_146124_l = data.structure != null &&
                        mode != data.header.strafe && data.header.strafe != 3 && !inFlight &&
                        (mode != 0 || data.header.sequence != -1) && (mode != 1 ||
                        !data.structure.hasNonWheeledGear);
                    b.field_146125_m = page == 0;
                    b.field_146126_j = VehicleControllerDialog.modeButtonLabel(mode) +
                        (mode == data.header.strafe ? " (current)" : "");
                }
                if (b.field_146127_k == 4) {
                    ((RedstoneActivationButton) b).setMode(pilotMode);
                    b.field_146125_m = page == 1;
                }
                // The tab of the open page is disabled, and the others are enabled.
                if (b.field_146127_k >= 90 && b.field_146127_k <= 93) b.field_146124_l = b.field_146127_k != 90 + page;
                if (b.field_146127_k == 31) {
                    b.field_146125_m = page == 0 && hasMount(true);
                    b.field_146124_l = data.structure != null && !inFlight;
                }
                if (b.field_146127_k == 32) {
                    b.field_146125_m = page == 2;
                    b.field_146126_j = VehicleControllerDialog.securityLabel(security);
                    // Stays enabled while security is on even without a card mount, so it can
                    // always be switched off.
                    b.field_146124_l = hasMount(false) || security;
                }
                if (b.field_146127_k == 5) b.field_146126_j = heightLabel();
                if (b.field_146127_k == 2) b.field_146126_j = "Taxi Mode: " + (taxiDraft ? "ON" : "OFF");
            }
        }

        /**
         * Called when a type 5 message arrives during a send. The current drafts are recorded as
         * sent, and any pending close or mode change is cancelled, so the screen stays open and
         * shows the error. Mode fields that do not parse are recorded as the text "null" in
         * `sentModes`.
         */
        private void failed(String message) {
            inFlight = false;
            error = message;
            // Treat the rejected drafts as sent so they are not resent until
            // they change again.
            if (vehicleName != null) sentDesign = designKey();
            if (controller() && channels != null) {
                ChannelList value = ChannelFields.parse(channels);
                if (value != null) sent = key(value);
            } else {
                sent = pilotHeight != settingsData().func_74762_e("PilotHeight")
                    ? "H|" + pilotHeight : "T|" + taxiDraft;
            }
            closing = false;
            selectedMode = -1;
            sentModes = modeChannels[0] == null ? savedModes() :
                ChannelFields.parse(modeChannels[0]) + "|" + ChannelFields.parse(modeChannels[1])
                + "|" + ChannelFields.parse(modeChannels[2]);
        }

        /**
         * Sends at most one packet per call. For a controller, the priority is the design (type
         * 17), then channels with activation mode (type 10 sequence 0), then the three mode
         * channel lists. For a seat, the height (type 11) is sent before taxi mode (type 9). With
         * `controls` true, an invalid channel field falls back to the saved channels so a close or
         * mode change can proceed. With false, the debounced tick waits for valid text.
         */
        private void apply(boolean controls) {
            if (inFlight || !hasSettings()) return;
            VehicleNetwork.Packet setting;
            if (controller()) {
                if (vehicleName != null && !designKey().equals(sentDesign)) {
                    // Design changes are sent before channel changes.
                    VehicleNetwork.Packet setting1 = new VehicleNetwork.Packet(17);
                    setting1.text = vehicleName.func_146179_b();
                    setting1.flag = security;
                    setting1.forward = (byte) acceptedCard;
                    sentDesign = designKey();
                    setting1.token = data.header.token;
                    setting1.entity = data.header.entity;
                    setting1.origin = settingsPos();
                    inFlight = true;
                    PacketHandler.INSTANCE.sendToServer(setting1);
                    return;
                }
                ChannelList list = ChannelFields.parse(channels);
                if (list == null) {
                    if (!controls) return;
                    list = ChannelData.read(settingsData(), 0);
                }
                String next = key(list);
                // Duplicate sends are suppressed.
                if (next.equals(sent)) {
                    // All three mode fields must parse, otherwise nothing is sent this time.
                    ChannelList[] values = new ChannelList[3];
                    for (int i = 0; i < 3; ++i) {
                        values[i] = ChannelFields.parse(modeChannels[i]);
                        if (values[i] == null) return;
                    }
                    String modes = values[0] + "|" + values[1] + "|" + values[2];
                    if (modes.equals(sentModes)) return;
                    inFlight = true;
                    error = "";
                    sentModes = modes;
                    PacketHandler.INSTANCE.sendToServer(new MessagePilotModes(settingsPos(),
                        values, data.header.token, data.header.entity));
                    return;
                }
                setting = new VehicleNetwork.Packet(10);
                setting.sequence = 0;
                setting.text = list.toString();
                setting.forward = (byte) pilotMode;
                sent = next;
            } else {
                // Height is compared with the saved seat data, so the taxi draft is considered
                // only once the height matches what was acknowledged.
                NBTTagCompound saved = settingsData();
                if (pilotHeight != saved.func_74762_e("PilotHeight")) {
                    String next = "H|" + pilotHeight;
                    if (next.equals(sent)) return;
                    sent = next;
                    setting = new VehicleNetwork.Packet(11);
                    setting.strafe = (byte) pilotHeight;
                } else {
                    boolean savedTaxi = !saved.func_150297_b("TaxiMode", 1)
                        || saved.func_74767_n("TaxiMode");
                    if (taxiDraft == savedTaxi) return;
                    String next = "T|" + taxiDraft;
                    if (next.equals(sent)) return;
                    sent = next;
                    setting = new VehicleNetwork.Packet(9);
                    setting.flag = taxiDraft;
                }
            }
            setting.token = data.header.token;
            setting.entity = data.header.entity;
            setting.origin = settingsPos();
            inFlight = true;
            error = "";
            PacketHandler.INSTANCE.sendToServer(setting);
        }

        @Override
        public void func_73876_c() {
            if (vehicleName != null) {
                vehicleName.func_146189_e(page == 0);
                vehicleName.func_146178_a();
            }
            if (channels != null) {
                channels.func_146178_a();
                for (GuiTextField f : modeChannels) f.func_146178_a();
                String current = draftKey() + (vehicleName == null ? "" : designKey());
                if (!current.equals(observed)) {
                    observed = current;
                    delay = 6;
                    error = "";
                }
                if (delay > 0) --delay;
                else apply(false);
            } else if (!controller()) {
                // Seat settings have no text fields, so apply them at once.
                apply(false);
            }
            refreshButtons();
            // Closing and mode changes wait until no send is in flight, so pending drafts reach
            // the server first. A parked preview confirms its assembly (type 2); on a live craft
            // mode 3 becomes type 18 and the others type 16.
            if (closing || selectedMode >= 0) {
                // Each tick pushes the next pending draft. Only when nothing is in flight is the
                // mode packet sent and the screen closed.
                apply(true);
                if (!inFlight) {
                    if (selectedMode >= 0) {
                        VehicleNetwork.Packet p = new VehicleNetwork.Packet(data.header.entity < 0
                            ? 2 : selectedMode == 3 ? 18 : 16);
                        p.token = data.header.token;
                        p.entity = data.header.entity;
                        p.origin = settingsPos();
                        p.forward = (byte) selectedMode;
                        PacketHandler.INSTANCE.sendToServer(p);
                    }
                    field_146297_k.func_147108_a(null);
                }
            }
        }

        @Override
        protected void func_73864_a(int x, int y, int button) throws IOException {
            // Right-clicks on buttons 2, 4 and 5 are handed to `GuiOptionCycle`, and a handled
            // click stops here. Text fields take clicks only on the tab where they are shown.
            if (GuiOptionCycle.rightClick(field_146297_k, field_146292_n, x, y, button,
                this::func_146284_a, 2, 4, 5)) return;
            super.func_73864_a(x, y, button);
            if (vehicleName != null && page == 0)
                vehicleName.func_146192_a(x, y, button);
            if (channels != null && page == 1) {
                channels.func_146192_a(x, y, button);
                for (GuiTextField f : modeChannels) f.func_146192_a(x, y, button);
            }
        }

        @Override protected void func_73869_a(char key, int code) throws IOException {
            // Escape does not close the screen directly. It marks the screen for closing and sends
            // the next pending draft, and the tick closes the screen once nothing is in flight.
            if (code == Keyboard.KEY_ESCAPE) { closing = true; apply(true); return; }
            boolean used = vehicleName != null && page == 0 && vehicleName.func_146201_a(key, code);
            used |= channels != null && page == 1 && channels.func_146201_a(key, code);
            if (channels != null && page == 1) for (GuiTextField f : modeChannels)
                used |= f.func_146201_a(key, code);
            // Keys that none of the visible fields used go to the default handling.
            if (!used) super.func_73869_a(key, code);
        }

        @Override
        public void func_73863_a(int x, int y, float partial) {
            if (controller()) {
                func_146276_q_();
                int l = panelLeft(), t = panelTop();
                int w = panelWidth(), h = panelHeight();
                func_73734_a(l, t, l + w, t + h, VehicleControllerDialog.SHELL.body);
                func_73734_a(l, t, l + w, t + VehicleControllerDialog.SHELL.headerHeight,
                    VehicleControllerDialog.SHELL.header);
                DialogHeader.logo(l, t, w,
                    VehicleControllerDialog.SHELL.logoHeaderHeight);
                field_146289_q.func_78276_b("Vehicle Controller",
                    l + VehicleControllerDialog.SHELL.titleX,
                    t + VehicleControllerDialog.SHELL.titleY, 0xFFFFFF);
                VehicleStructure structure = data.structure;
                if (page == 0) {
                    field_146289_q.func_78276_b("Vehicle name", l + 14, t + 63,
                        0xDAE8F0);
                    if (!hasMount(true)) field_146289_q.func_78279_b(
                        "Attach a Data Chip Mount to write vehicle data.",
                        l + 14, t + 100, VehicleControllerDialog.contentWidth(w) / 2 - 4,
                        0xAABBCC);
                    field_146289_q.func_78276_b("Mode: " + VehicleControllerDialog.modeLabel(
                        MathHelper.func_76125_a(data.header.strafe, 0, 3)), l + 14, t + 130,
                        0xDAE8F0);
                    if (structure != null) {
                        field_146289_q.func_78276_b(
                            structure.cells.size() + " blocks / " +
                            structure.pilotSeats().size() + " Pilot Seats / " +
                            structure.gearCount + " supports",
                            l + 14, t + 144, 0xC4D0D8);
                        field_146289_q.func_78276_b(weightLabel, l + 14, t + 157, 0xC4D0D8);
                    }
                    VehicleShapeRenderer.draw(previewShape, l + w * 3 / 4F,
                        t + 100, w / 2F - 24, 72);
                    String status = !error.isEmpty() ? error : structure != null
                        && data.header.sequence != -1
                        ? "Choose Taxi or Hover to assemble. Park restores native blocks."
                        : data.header.text;
                    List<String> lines = field_146289_q.func_78271_c(
                        status == null ? "Selection unavailable" : status, w - 28);
                    // The status text gets as many 10-pixel lines as the panel height allows. For
                    // example, a height of 262 fits (262 - 232) / 10 = 3 lines, and any height
                    // under 242 shows none.
                    for (int i = 0; i < Math.min(lines.size(),
                        Math.max(0, (h - 232) / 10)); i++) {
                        field_146289_q.func_78276_b(lines.get(i), l + 14, t + 174 + i * 10, 0xFFDD88);
                    }
                } else if (page == 3) {
                    drawFlightTab(l + 14, t + 63, VehicleControllerDialog.contentWidth(w));
                } else if (page == 2) {
                    field_146289_q.func_78276_b(hasMount(false)
                        ? "Access Card Mount attached"
                        : "Attach an Access Card Mount to enable security", l + 14, t + 62, 0xDAE8F0);
                    field_146289_q.func_78279_b("Configure the accepted card on the attached "
                        + "Access Card Mount. Leave the accepted card inserted to "
                        + "allow Taxi / Hover conversion. Removing it blocks new "
                        + "conversions. Park remains available.", l + 14, t + 134,
                        VehicleControllerDialog.contentWidth(w), 0xAABBCC);
                } else if (channels != null) {
                    field_146289_q.func_78276_b("Receive: toggle channels (0 = none)", l + 14, t + 60, 0xDAE8F0);
                    field_146289_q.func_78276_b("Receive: mode channels (0 = none)", l + 14, t + 120, 0xDAE8F0);
                    for (int i = 0; i < 3; ++i) field_146289_q.func_78276_b(VehicleControllerDialog.modeButtonLabel(i),
                        l + 14, t + VehicleControllerDialog.modeLabelY(i), 0xC4D0D8);
                    // The status line is only shown when the panel is tall
                    // enough not to overlap the mode rows.
                    if (h >= 250) field_146289_q.func_78276_b(inFlight ? "Applying..." :
                        !error.isEmpty() ? field_146289_q.func_78269_a(error, w - 28) :
                        "Valid changes apply automatically.", l + 14, t + h - 48, 0xAABBCC);
                }
            } else {
            func_146276_q_();
            int l = left(), t = top();
            func_73734_a(l, t, l + 256, t + 160, 0xDD171B23);
            func_73734_a(l + 6, t + 6, l + 250, t + 154, 0xFF343C49);
            field_146289_q.func_78276_b("Pilot Seat", l + 14, t + 11, 0xFFFFFF);
            func_73734_a(l + 151, t + 26, l + 243, t + 135, 0xFF111820);
            field_146289_q.func_78276_b("Preview", l + 159, t + 33, 0xDDDDDD);
            ItemStack model = new ItemStack(ModBlocks.PILOT_SEAT);
            NBTTagCompound tag = new NBTTagCompound();
            tag.func_74768_a("PilotHeight", pilotHeight);
            model.func_77983_a("BlockEntityTag", tag);
            GlStateManager.func_179094_E();
            GlStateManager.func_179109_b(l + 169, t + 57, 0);
            GlStateManager.func_179152_a(3.5F, 3.5F, 1);
            RenderHelper.func_74520_c();
            field_146296_j.func_180450_b(model, 0, 0);
            RenderHelper.func_74518_a();
            GlStateManager.func_179121_F();
            if (!error.isEmpty()) field_146289_q.func_78279_b(error,
                l + 14, t + 98, 126, 0xFFDD88);
            }
            super.func_73863_a(x, y, partial);
            if (vehicleName != null) vehicleName.func_146194_f();
            if (channels != null) {
                channels.func_146194_f();
                for (GuiTextField f : modeChannels) f.func_146194_f();
            }
        }

        /**
         * A live vehicle supplies its own current readout. Otherwise a readout is built from the
         * structure and the saved weight the first time the tab is drawn, then cached in
         * `parkedFlight`.
         */
        private void drawFlightTab(int x, int y, int width) {
            Entity raw = data.header.entity < 0 ? null
                : field_146297_k.field_71441_e.func_73045_a(data.header.entity);
            VehicleFlightReadout readout;
            if (raw instanceof EntityGroundVehicle) {
                readout = ((EntityGroundVehicle) raw).flightReadout();
            } else {
                NBTTagCompound tag = settingsData();
                if (parkedFlight == null) {
                    parkedFlight = VehicleFlightReadout.preview(data.structure,
                        field_146297_k.field_71441_e, Math.max(0,
                            tag.func_74769_h("VehicleWeight")),
                        tag.func_74767_n("VehicleWeightIncomplete"));
                }
                readout = parkedFlight;
            }
            VehicleStructure liftStructure = raw
                instanceof EntityGroundVehicle
                ? ((EntityGroundVehicle) raw).structure : data.structure;
            String hoverLimit = liftStructure == null ? null
                : "Hover lift capacity: " + VehicleFlight.hoverCapacity(liftStructure)
                    + " weight units";
            if (readout.drives == 0 && readout.thrusters == 0) {
                if (data.structure == null) {
                    field_146289_q.func_78276_b("Complete and inspect the vehicle to measure its flight envelope.",
                        x, y, 0xC4D0D8);
                } else {
                    field_146289_q.func_78276_b("Theoretical Max Takeoff Weight: 0 units",
                        x, y, 0xC4D0D8);
                    field_146289_q.func_78276_b("Install a Maxwell Drive or vehicle thrusters to fly.",
                        x, y + 16, 0xC4D0D8);
                    if (hoverLimit != null) field_146289_q.func_78276_b(hoverLimit, x, y + 32, 0xC4D0D8);
                }
                return;
            }
            field_146289_q.func_78276_b("Maxwell Drives: " + readout.drives
                + "   Thrusters: " + readout.thrusters + (readout.thrusterOnly()
                    ? " (below Y 320, 72 kb/h)" : ""), x, y, 0xDAE8F0);
            String partial = readout.partialMass ? " (partial)" : "";
            field_146289_q.func_78276_b(FlightEnvelope.weightEquation(readout.mass,
                readout.effectiveMass) + partial, x, y + 16, 0xC4D0D8);
            field_146289_q.func_78276_b("Theoretical Max Takeoff Weight: "
                + weightLimit(readout.ratedThrust), x, y + 30, 0xC4D0D8);
            field_146289_q.func_78276_b("Current takeoff limit: " + weightLimit(
                readout.thrust), x, y + 44, 0xC4D0D8);
            // Dimension 0 uses a fixed ceiling of 10000. Other dimensions use the world's height
            // limit minus the structure's top bound plus one. For example, a limit of 256 and a
            // top bound of 10 give 245.
            double dimensionCeiling = field_146297_k.field_71441_e.field_73011_w.getDimension() == 0 ? 10000
                : field_146297_k.field_71441_e.func_72940_L() - (data.structure == null ? 1
                    : data.structure.bounds.field_72337_e + 1);
            double projectedAltitude = readout.projectedAltitude(dimensionCeiling);
            String altitude = projectedAltitude > 0 ? String.format(Locale.ROOT,
                "Y %,.0f", projectedAltitude) : "Unavailable";
            double projectedSpeed = readout.projectedSpeed(dimensionCeiling);
            // The projected speed is multiplied by 72 before formatting, and non-positive values
            // show "Unavailable".
            String speed = projectedSpeed > 0 ? String.format(Locale.ROOT,
                "%,.1f kb/h", projectedSpeed * 72D) : "Unavailable";
            field_146289_q.func_78276_b("Projected max altitude: " + altitude, x, y + 58, 0xC4D0D8);
            field_146289_q.func_78276_b("Projected max speed: " + speed, x, y + 72, 0xC4D0D8);
            // The first verse appears when there is thrust but not enough to fly. The second
            // appears when the vehicle can fly but its altitude is capped below 10000.
            if (!readout.canFly() && readout.thrust > 0) {
                haiku(x, y + 89, 0xFFDD88, "The runway waits still",
                    "Laden wings cannot take flight", "Let the cargo go");
            } else if (readout.canFly() && readout.maximumAltitude() < 10000) {
                haiku(x, y + 89, 0x9FC8FF, "The thin heavens wait",
                    "Thrust fades as the air grows thin", "Clouds keep their distance");
            }
            field_146289_q.func_78279_b(hoverLimit == null
                ? "Select Flight on the Status screen." : hoverLimit,
                x, y + 120, width, 0xAABBCC);
        }

        /**
         * Rounds the takeoff mass down to whole units, using `Locale.ROOT` so the grouping
         * separators do not depend on the player's locale.
         */
        private static String weightLimit(double thrust) {
            return String.format(Locale.ROOT, "%,d units",
                (long) Math.floor(FlightEnvelope.takeoffMass(thrust)));
        }

        private void haiku(int x, int y, int color, String first, String second,
            String third) {
            field_146289_q.func_78276_b(first, x, y, color);
            field_146289_q.func_78276_b(second, x, y + 10, color);
            field_146289_q.func_78276_b(third, x, y + 20, color);
        }

        @Override
        protected void func_146284_a(GuiButton button) {
            // Safe Park is handled through `selectedMode` 3, which the tick sends as type 18 on a
            // live vehicle after pending drafts have gone out.
            if (button.field_146127_k == 33 && button.field_146124_l && canSafePark()) {
                selectedMode = 3;
                return;
            }
            // Tab buttons map to pages 0 to 3, and widgets are rebuilt so each field's visibility
            // matches the new page.
            if (button.field_146127_k >= 90 && button.field_146127_k <= 93) {
                page = button.field_146127_k - 90;
                func_73866_w_();
                return;
            }
            // Pending drafts go first. The write request (type 17 sequence 1) is sent only if
            // nothing is then in flight, so a click made while another send is pending sends
            // nothing.
            if (button.field_146127_k == 31 && button.field_146124_l) {
                apply(true);
                if (!inFlight) {
                    VehicleNetwork.Packet p = new VehicleNetwork.Packet(17);
                    p.sequence = 1;
                    p.token = data.header.token;
                    p.entity = data.header.entity;
                    p.origin = settingsPos();
                    inFlight = true;
                    PacketHandler.INSTANCE.sendToServer(p);
                }
                return;
            }
            // Security is toggled, sent at once and reflected in the button label straight away.
            if (button.field_146127_k == 32) {
                security = !security;
                apply(true);
                refreshButtons();
                return;
            }
            if (button.field_146127_k >= 10 && button.field_146127_k <= 12 && button.field_146124_l) {
                selectedMode = button.field_146127_k - 10;
                return;
            }
            // Activation mode cycles through 3 values and pilot height through 4, and Done sets
            // `closing`.
            if (button.field_146127_k == 4) pilotMode = GuiOptionCycle.next(pilotMode, 3);
            else if (button.field_146127_k == 5) pilotHeight = GuiOptionCycle.next(
                pilotHeight, 4);
            else if (button.field_146127_k == 2) taxiDraft = !taxiDraft;
            else if (button.field_146127_k == 1) closing = true;
            // Send the changed draft right away.
            apply(true);
            refreshButtons();
        }

        @Override
        public void func_146281_b() {
            Keyboard.enableRepeatEvents(false);
            // Cleared only when it still refers to this screen, so closing an older screen does
            // not drop a newer preview.
            if (preview == this) preview = null;
        }
    }
}
