/*
 * Drives a two-client cabin crew test in which one client hosts and the other acts as its peer,
 * both riding one EntityGroundVehicle. On the host, host() is called once per tick and steps a
 * stage machine. Server-side checks are queued on the integrated server thread, and the host waits
 * on their Future before it continues. The host sends orders to the peer as prefixed chat lines.
 * The peer's command handler stores each order in action, and peerTick turns it into key presses
 * and seat clicks, so the stages rely on the peer answering each order before the next check.
 */
package com.evmevel.vehicle;

import com.evmevel.client.VehicleClient;
import com.evmevel.config.BlockAvailability;

import net.minecraft.client.Minecraft;
import net.minecraft.entity.Entity;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.network.play.server.SPacketChat;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.text.TextComponentString;
import net.minecraftforge.client.event.ClientChatReceivedEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.relauncher.Side;
import net.minecraftforge.fml.relauncher.SideOnly;

@SideOnly(Side.CLIENT)
@Mod.EventBusSubscriber(modid = "evmevel", value = Side.CLIENT)
public final class CabinCrewChecks {

    /**
     * CHAIR is the cell the host boards at stage 1; SPARE is the chair the peer is ordered into,
     * which stage 8 expects seatForPassenger to report.
     */
    static final BlockPos CHAIR = new BlockPos(4, 1, 0);
    static final BlockPos SPARE = new BlockPos(3, 1, 3);
    /**
     * True unless the variable is exactly "anchored", including when it is unset; it selects the
     * cruiseCoordinates value setup writes and the projected() value stage 9 waits for.
     */
    private static final boolean PHYSICAL =
            !"anchored".equals(System.getenv("VANDOR_LABS_REENTRY_MODE"));
    private static final String PEER = "CrewPeer";
    private static final String PREFIX = "[VLCrewFixture] ";

    private static EntityGroundVehicle craft;
    private static EntityPlayerMP host, peer;
    /**
     * ticks counts host() calls in the current stage and is zeroed by next, so the 1400-call limit
     * applies per stage; actionTicks counts peer ticks since the last order.
     */
    private static int stage, ticks, actionTicks;
    private static String action = "";
    private static net.minecraft.util.math.Vec3d hostStart, peerStart;
    private static boolean jumped;
    private static double exitZ;
    /**
     * Stays zero until setup, so the wall-clock limit is skipped before then.
     */
    private static long deadline;
    /**
     * The task queued on the server thread by the last stage; host() does nothing else until it
     * finishes.
     */
    private static java.util.concurrent.Future<?> pending;

    /**
     * Used on both threads; a failure inside a server task reaches host() when pending.get()
     * rethrows it.
     */
    private static void need(boolean ok, String message) {
        if (!ok) throw new IllegalStateException(
                "Cabin crew stage=" + stage + " ticks=" + ticks + " " + message);
    }

    private static void next(int value) {
        // Stages 1 and 2 stay silent, so peer-lookup retries, which call next(2) each time, print
        // nothing.
        if (value > 2) System.out.println("[evmevel] crew fixture stage " + value);
        stage = value; ticks = 0;
    }

    private static void order(String message) {
        // Sent on the peer's own server connection, so only the peer client receives the order.
        peer.field_71135_a.func_147359_a(new SPacketChat(new TextComponentString(PREFIX + message)));
    }

    private static void forward(Minecraft minecraft, boolean value) {
        CabinWalkChecks.key(minecraft.field_71474_y.field_74351_w, value);
    }

    /**
     * Null when there is no player, the mount is not an EntityGroundVehicle, or its view is unset;
     * stages treat null as not yet aboard and wait.
     */
    private static EntityGroundVehicle local(Minecraft minecraft) {
        if (minecraft.field_71439_g == null) return null;
        Entity vehicle = minecraft.field_71439_g.func_184187_bx();
        return vehicle instanceof EntityGroundVehicle && ((EntityGroundVehicle) vehicle).view != null
                ? (EntityGroundVehicle) vehicle : null;
    }

    /**
     * Aims the camera from the player's cabin-local eye at a seat and clicks only when the pick
     * hits that seat with a BOARD action; false means the caller should retry later.
     */
    private static boolean seatClick(
            Minecraft minecraft, EntityGroundVehicle vehicle, BlockPos seat) throws Exception {
        net.minecraft.util.math.Vec3d feet =
                vehicle.cabin.position(minecraft.field_71439_g, 1F);
        if (feet == null) return false;
        net.minecraft.util.math.Vec3d toSeat = new net.minecraft.util.math.Vec3d(seat)
                .func_72441_c(.5, .45, .5)
                .func_178788_d(feet.func_72441_c(0, minecraft.field_71439_g.func_70047_e(), 0));
        // Example: a seat one block along +z at eye level gives dx=0, dz=1, dy=0, so yaw
        // atan2(-0,1)=0 and pitch 0; one along +x alone gives yaw -90.
        CabinWalkChecks.look(minecraft,
                (float) Math.toDegrees(Math.atan2(-toSeat.field_72450_a, toSeat.field_72449_c)),
                (float) -Math.toDegrees(
                        Math.atan2(toSeat.field_72448_b, Math.hypot(toSeat.field_72450_a, toSeat.field_72449_c))));
        VehicleInteraction.Target target = VehicleInteraction.pointed(minecraft.field_71439_g);
        // The hit cell is mapped through VehicleSeats.lower before the comparison, so any hit that
        // maps to seat counts.
        if (target != null
                && target.hit.action == VehicleSelection.Action.BOARD
                && com.evmevel.vehicle.VehicleSeats.lower(target.hit.cell.state, target.hit.cell.pos)
                .equals(seat)) {
            CabinWalkChecks.click(minecraft);
            return true;
        }
        // Summing both counters lets one throttle serve the host, which advances ticks, and the
        // peer, which advances actionTicks.
        if ((ticks + actionTicks) % 50 == 0)
            System.out.println("[evmevel] crew seat ray from " + feet + " target "
                    + seat + " hit " + (target == null ? "none"
                    : target.hit.cell.pos + " " + target.hit.action));
        return false;
    }

    private static void setup(Minecraft minecraft) throws Exception {
        minecraft.field_71474_y.field_82881_y = false;
        minecraft.field_71474_y.field_74320_O = 1;
        minecraft.func_147108_a(null);
        net.minecraftforge.common.config.Configuration config =
                new net.minecraftforge.common.config.Configuration(
                        new java.io.File(minecraft.field_71412_D, "config/crew-test.cfg"));
        config.load();
        // Saves the mode chosen by PHYSICAL so that BlockAvailability.load reads it back from the
        // same file.
        config.get("vehicles", "cruiseCoordinates", "anchored")
                .set(PHYSICAL ? "physical" : "anchored");
        config.save();
        BlockAvailability.load(config.getConfigFile());
        minecraft.func_71401_C().func_71229_d(false);
        // Listens on loopback at the port from the evmevel.cabinCrewPort property;
        // Integer.getInteger returns null when that property is unset, and unboxing it then
        // throws.
        minecraft.func_71401_C().func_147137_ag().func_151265_a(
                java.net.InetAddress.getLoopbackAddress(),
                Integer.getInteger("evmevel.cabinCrewPort"));
        // Sets the server's isPublic field to true by reflection, trying each listed name.
        net.minecraftforge.fml.relauncher.ReflectionHelper.setPrivateValue(
                net.minecraft.server.integrated.IntegratedServer.class,
                minecraft.func_71401_C(), true,
                "isPublic", "field_71346_p");
        // Must follow the listen call, because prepareLoopback hooks the last endpoint in the
        // list.
        prepareLoopback(minecraft.func_71401_C().func_147137_ag());
        // 300_000_000_000 ns is 300 seconds for the whole run after setup.
        deadline = System.nanoTime() + 300_000_000_000L;
        System.out.println("[evmevel] cabin crew READY");
    }

    @SuppressWarnings("unchecked")
    private static void prepareLoopback(net.minecraft.network.NetworkSystem network) {
        java.util.List<io.netty.channel.ChannelFuture> listeners =
                (java.util.List<io.netty.channel.ChannelFuture>)
                net.minecraftforge.fml.relauncher.ReflectionHelper.getPrivateValue(
                        net.minecraft.network.NetworkSystem.class, network,
                        "endpoints", "field_151274_e");
        listeners.get(listeners.size() - 1).channel().pipeline()
                .addFirst(new io.netty.channel.ChannelInboundHandlerAdapter() {
            @Override
            public void channelRead(io.netty.channel.ChannelHandlerContext context,
                    Object message) throws Exception {
                // On a server channel, channelRead delivers each accepted child Channel; adding
                // first puts this hook ahead of the normal child setup.
                if (message instanceof io.netty.channel.Channel)
                    ((io.netty.channel.Channel) message).pipeline().addFirst(
                            new io.netty.channel.ChannelInboundHandlerAdapter() {
                        @Override
                        public void channelActive(
                                io.netty.channel.ChannelHandlerContext child) throws Exception {
                            // Outbound writes travel from tail to head, so a handler placed after
                            // "encoder" sees each packet before the encoder does; addAfter needs
                            // that name to be present in the child pipeline.
                            child.pipeline().addAfter("encoder", "crewLoginOrdering",
                                    new io.netty.channel.ChannelOutboundHandlerAdapter() {
                                @Override
                                public void write(io.netty.channel.ChannelHandlerContext out,
                                        Object packet, io.netty.channel.ChannelPromise promise)
                                        throws Exception {
                                    // Login-state packets are serialized here instead of by the encoder.
                                    if (packet instanceof net.minecraft.network.Packet
                                            && net.minecraft.network.EnumConnectionState
                                            .func_150752_a(
                                            (net.minecraft.network.Packet<?>) packet)
                                            == net.minecraft.network.EnumConnectionState.LOGIN) {
                                        net.minecraft.network.Packet<?> login =
                                                (net.minecraft.network.Packet<?>) packet;
                                        net.minecraft.network.PacketBuffer bytes =
                                                new net.minecraft.network.PacketBuffer(
                                                        out.alloc().buffer());
                                        try {
                                            // The id is looked up in the LOGIN table for the
                                            // clientbound direction, whatever state the channel is
                                            // in at write time; the packet then writes its own
                                            // fields.
                                            bytes.func_150787_b(
                                                    net.minecraft.network.EnumConnectionState.LOGIN
                                                    .func_179246_a(
                                                    net.minecraft.network.EnumPacketDirection
                                                    .CLIENTBOUND, login));
                                            login.func_148840_b(bytes);
                                        } catch (Exception failure) {
                                            // Frees the allocated buffer before rethrowing so a
                                            // failed write does not leak it.
                                            bytes.release();
                                            throw failure;
                                        }
                                        // The finished buffer keeps the caller's promise, so that
                                        // write still completes or fails.
                                        out.write(bytes, promise);
                                    } else {
                                        // Packets outside LOGIN pass on unchanged.
                                        super.write(out, packet, promise);
                                    }
                                }
                            });
                            super.channelActive(child);
                        }
                    });
                // Passing the child on lets its normal setup continue.
                super.channelRead(context, message);
            }
        });
    }

    /**
     * Returns true only at stage 10; it throws on timeout or on any failed need, on either thread.
     */
    static boolean host(Minecraft minecraft) throws Exception {
        // Fails after 1400 calls in one stage or after the deadline; the message records the
        // client vehicle, feet, last action and both riders' rendered poses.
        need(++ticks < 1400
                && (deadline == 0 || System.nanoTime() < deadline)
                , "timeout; host=" + local(minecraft)
                + " feet=" + (local(minecraft) == null
                ? null : local(minecraft).cabin.position(minecraft.field_71439_g, 1F))
                + " action=" + action
                + " passengerPose=" + (host == null ? null
                : VehicleClient.renderedRiderSitting(host.func_110124_au()))
                + " pilotPose=" + (peer == null ? null
                : VehicleClient.renderedRiderSitting(peer.func_110124_au())));
        if (pending != null) {
            // Future.get rethrows a server-side failure and makes the fields the task wrote
            // visible on this thread.
            if (!pending.isDone()) return false;
            pending.get();
            pending = null;
        }
        EntityGroundVehicle vehicle = local(minecraft);
        if (stage == 0) {
            setup(minecraft); next(1);
        } else if (stage == 1) {
            // The server task looks up the peer by name; when it is absent the task returns and
            // stage 2 sends control back.
            pending = minecraft.func_71401_C().func_152344_a(() -> {
            peer = minecraft.func_71401_C().func_184103_al().func_152612_a(PEER);
            if (peer == null) return;
            host = minecraft.func_71401_C().func_184103_al().func_177451_a(
                    minecraft.field_71439_g.func_110124_au());
            craft = CabinWalkChecks.aircraft(host, true);
            // Moves the peer to the host's coordinates through its connection before boarding.
            peer.field_71135_a.func_147364_a(host.field_70165_t, host.field_70163_u, host.field_70161_v, 0, 0);
            // The host boards CHAIR first; the peer then boards with no seat and must become the
            // rider returned by func_184179_bs.
            need(craft.board(host, CHAIR) && craft.board(peer)
                    && craft.func_184179_bs() == peer, "pilot boards second, passenger boards first");
            });
            next(2);
        } else if (stage == 2 && peer == null) {
            // Goes back without next, and each retry passes through next(2), which zeroes ticks,
            // so only the deadline bounds waiting for the peer.
            stage = 1;
        } else if (stage == 2 && vehicle != null
                && vehicle.func_184188_bt().size() == 2 && ticks > 15) {
            pending = minecraft.func_71401_C().func_152344_a(() -> {
                craft.requestFlight(peer);
                // Lifts the craft two blocks above handoffAltitude before the cruise checks.
                craft.func_70107_b(craft.field_70165_t, craft.cruise.handoffAltitude() + 2, craft.field_70161_v);
                // A short move must succeed while projected() is false; a long move to z 8192 must
                // also succeed, then state is sent.
                need(craft.cruise.move(0, 1, 0) && !craft.cruise.projected(),
                        "physical configuration falls back for two connected riders");
                need(craft.cruise.move(0, 64, 8192), "remote route");
                VehicleNetwork.state(craft);
            });
            next(3);
        } else if (stage == 3 && vehicle != null
                && vehicle.cruise.active() && vehicle.flying()) {
            // After cruise and flight show on the client, chord is pressed to stand the host up.
            CabinWalkChecks.chord(minecraft, true); next(4);
        } else if (stage == 4 && vehicle != null && vehicle.walkingInCabin(minecraft.field_71439_g)) {
            CabinWalkChecks.chord(minecraft, false);
            // hostStart anchors the jump and distance tests in stage 5.
            hostStart = vehicle.cabin.position(minecraft.field_71439_g, 1F);
            CabinWalkChecks.look(minecraft, 0, 0); forward(minecraft, true);
            CabinWalkChecks.key(minecraft.field_71474_y.field_74314_A, true); next(5);
        } else if (stage == 5 && vehicle != null) {
            net.minecraft.util.math.Vec3d now = vehicle.cabin.position(minecraft.field_71439_g, 1F);
            // jumped latches once feet rise more than 0.3 above the start; the jump key is let go
            // from tick 4 and forward after 0.9 of z progress.
            jumped |= now.field_72448_b > hostStart.field_72448_b + .3d;
            if (ticks >= 4) CabinWalkChecks.key(minecraft.field_71474_y.field_74314_A, false);
            if (now.field_72449_c - hostStart.field_72449_c > .9d) forward(minecraft, false);
            // Passes only after a jump, at least 0.9 forward, height back within 0.02 of the
            // start, and 16 ticks.
            if (!jumped || now.field_72449_c - hostStart.field_72449_c < .9d
                    || Math.abs(now.field_72448_b - hostStart.field_72448_b) > .02d || ticks < 16) return false;
            // The host must render standing and the peer seated; a null pose counts as not ready
            // and waits.
            if (!Boolean.FALSE.equals(VehicleClient.renderedRiderSitting(
                    minecraft.field_71439_g.func_110124_au()))
                    || !Boolean.TRUE.equals(VehicleClient.renderedRiderSitting(peer.func_110124_au())))
                return false;
            System.out.println("[evmevel] cabin crew mixed render PASS standing passenger and seated pilot");
            // Flight pitch and bank staying under 0.05 show that the walking host did not steer.
            need(Math.abs(vehicle.flightPitch()) < .05d && Math.abs(vehicle.flightBank()) < .05d,
                    "walking passenger steered seated pilot's aircraft");
            pending = minecraft.func_71401_C().func_152344_a(() -> {
            // The peer still holds control, and the host cannot board the structure's seat.
            need(craft.func_184179_bs() == peer
                    && !craft.board(host, craft.structure.seat), "occupied cockpit cannot be taken");
            order("walk");
            });
            next(6);
        } else if (stage == 6 && vehicle != null) {
            Entity actor = minecraft.field_71441_e.func_152378_a(peer.func_110124_au());
            // Waits until the peer's client entity is walking and rendered standing.
            if (actor == null || !vehicle.walkingInCabin(actor)) return false;
            if (!Boolean.FALSE.equals(VehicleClient.renderedRiderSitting(peer.func_110124_au())))
                return false;
            if (peerStart == null) {
                // The first qualifying tick only records the start; later ticks need 0.55 of z
                // progress, reached within the peer's nine forward ticks.
                peerStart = vehicle.cabin.position(actor, 1F); return false;
            }
            if (vehicle.cabin.position(actor, 1F).field_72449_c - peerStart.field_72449_c < .55d) return false;
            pending = minecraft.func_71401_C().func_152344_a(() -> {
            need(craft.cabin.walking(host) && craft.cabin.walking(peer),
                    "both connected riders standing");
            net.minecraft.util.math.Vec3d hostFeet = craft.cabin.position(host, 1F);
            net.minecraft.util.math.Vec3d peerFeet = craft.cabin.position(peer, 1F);
            // Feet more than 0.6 apart show each walker keeps its own position.
            need(hostFeet.func_72438_d(peerFeet) > .6d, "independent local feet");
            EntityGroundVehicle restored = new EntityGroundVehicle(craft.field_70170_p);
            // Saving to NBT and loading into a scratch entity must restore both walkers' feet
            // within 1e-5.
            NBTTagCompound saved = craft.func_189511_e(new NBTTagCompound());
            restored.func_70020_e(saved);
            need(restored.cabin.position(host, 1F).func_72438_d(hostFeet) < 1e-5d
                    && restored.cabin.position(peer, 1F).func_72438_d(peerFeet) < 1e-5d,
                    "two persisted walkers");
            // Replaces FlightCabin with only the first Walkers entry, so the reload must restore
            // exactly one walker.
            NBTTagCompound only = saved.func_74775_l("FlightCabin").func_150295_c(
                    "Walkers", 10).func_150305_b(0);
            saved.func_74782_a("FlightCabin", only);
            restored.func_70020_e(saved);
            need(restored.cabin.walking(host) != restored.cabin.walking(peer),
                    "original single walker NBT restores exactly one");
            restored.func_70106_y();
            order("hold");
            });
            next(7);
        } else if (stage == 7 && vehicle != null) {
            if (vehicle.walkingInCabin(minecraft.field_71439_g)) {
                // Clicks the pilot seat every fifth tick while the host still walks; leaving
                // walking ends the wait.
                if (ticks % 5 == 0) seatClick(minecraft, vehicle, vehicle.structure.seat);
                return false;
            }
            need(vehicle.func_184179_bs() == minecraft.field_71439_g,
                    "passenger takes unoccupied pilot seat");
            pending = minecraft.func_71401_C().func_152344_a(() -> order("spare"));
            next(8);
        } else if (stage == 8 && vehicle != null) {
            Entity actor = minecraft.field_71441_e.func_152378_a(peer.func_110124_au());
            // Waits until the peer's client entity sits in SPARE and renders seated.
            if (actor == null || vehicle.walkingInCabin(actor)
                    || !vehicle.seatForPassenger(actor).equals(SPARE)) return false;
            if (!Boolean.TRUE.equals(VehicleClient.renderedRiderSitting(
                    peer.func_110124_au()))) return false;
            need(vehicle.func_184179_bs() == minecraft.field_71439_g,
                    "peer sat in spare chair while host retains controls");
            pending = minecraft.func_71401_C().func_152344_a(() -> {
            // The host cannot take the occupied SPARE and keeps control.
            need(!craft.board(host, SPARE) && craft.func_184179_bs() == host,
                    "occupied spare chair preserved");
            // exitZ records cruise z at the moment of the exit order, for stage 9's distance
            // check.
            exitZ = craft.cruise.z(); order("exit");
            });
            next(9);
        } else if (stage == 9 && vehicle != null
                && vehicle.func_184188_bt().size() == 1
                && vehicle.cruise.projected() == PHYSICAL) {
            pending = minecraft.func_71401_C().func_152344_a(() -> {
            // The peer must be dismounted within 150 of exitZ on z and below flightAltitude plus
            // 5.
            need(peer.func_184187_bx() == null
                    && Math.abs(peer.field_70161_v - exitZ) < 150D
                    && peer.field_70163_u < craft.flightAltitude() + 5D,
                    "walked off at geographic position");
            need(craft.func_184179_bs() == host
                    && craft.poweredFlight(), "remaining pilot continues in Physical");
            order("pass");
            });
            next(10);
        } else if (stage == 10 && ticks > 30) {
            System.out.println("[evmevel] cruise-physical PASS two connected clients walk, jump, exchange pilot/passenger seats, occupy independently, save both feet, and resume selected cruise mode after edge exit");
            return true;
        }
        return false;
    }

    @SubscribeEvent
    public static void command(ClientChatReceivedEvent event) {
        if (!Boolean.getBoolean("evmevel.cabinCrewPeer")) return;
        String text = event.getMessage().func_150260_c();
        if (text.startsWith(PREFIX)) {
            action = text.substring(PREFIX.length());
            actionTicks = 0; event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void peerTick(net.minecraftforge.fml.common.gameevent.TickEvent.ClientTickEvent event) throws Exception {
        if (event.phase != net.minecraftforge.fml.common.gameevent.TickEvent.Phase.END
                || !Boolean.getBoolean("evmevel.cabinCrewPeer")) return;
        Minecraft minecraft = Minecraft.func_71410_x();
        minecraft.field_71474_y.field_82881_y = false;
        if (action.equals("pass")) {
            System.out.println("[evmevel] cruise-physical PASS connected crew peer packet controls, chair click, geographic edge exit");
            // Clearing action makes the pass branch run once.
            minecraft.func_71400_g(); action = ""; return;
        }
        EntityGroundVehicle vehicle = local(minecraft);
        if (vehicle == null) {
            // Once off the vehicle after "exit", releases forward.
            if (action.equals("exit")) forward(minecraft, false);
            return;
        }
        if (minecraft.field_71462_r != null) {
            minecraft.func_147108_a(null); minecraft.func_71381_h();
        }
        boolean walking = vehicle.walkingInCabin(minecraft.field_71439_g);
        if (action.equals("walk") || action.equals("exit")) {
            // chord stays pressed while seated so the peer stands, then is released once walking.
            CabinWalkChecks.chord(minecraft, !walking);
            if (walking) {
                CabinWalkChecks.look(minecraft, action.equals("exit") ? 180 : 0, 0);
                // Exit walks backward at yaw 180 until off the craft; walk holds forward for
                // walking ticks 1 to 9, since ++ runs before the comparison.
                forward(minecraft, action.equals("exit") || ++actionTicks <= 9);
            }
        } else if (action.equals("hold")) {
            forward(minecraft, false); CabinWalkChecks.chord(minecraft, false);
        } else if (action.equals("spare")) {
            forward(minecraft, false);
            // Clicks the spare chair every fifth walking tick until seated.
            if (walking && ++actionTicks % 5 == 0) seatClick(minecraft, vehicle, SPARE);
        }
    }

    private CabinCrewChecks() {}
}
