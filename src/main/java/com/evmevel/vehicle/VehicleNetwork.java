/*
 * Defines one network message, Packet, whose type field picks one of twenty kinds and one of two
 * wire layouts. STATE packets carry position and motion followed by optional trailers, each tagged
 * with a marker int. Every other type carries a fragment of bytes, text and, for some types, a
 * fixed-size scope trailer. fromBytes resets the packet and sets valid only once the whole buffer
 * has been read and checked, and both handlers drop packets that are not valid. The Server handler
 * accepts a subset of types from players, and the static helpers build the packets the server
 * sends to clients, plus the client's REQUEST.
 */
package com.evmevel.vehicle;

import com.evmevel.EvmeVel;
import com.evmevel.network.PacketHandler;
import com.evmevel.network.TrackingPackets;
import com.evmevel.physics.AircraftAttitude;

import io.netty.buffer.ByteBuf;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.UUID;

import net.minecraft.entity.Entity;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.nbt.CompressedStreamTools;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.util.math.BlockPos;
import net.minecraftforge.fml.common.network.ByteBufUtils;
import net.minecraftforge.fml.common.network.simpleimpl.IMessage;
import net.minecraftforge.fml.common.network.simpleimpl.IMessageHandler;
import net.minecraftforge.fml.common.network.simpleimpl.MessageContext;

public final class VehicleNetwork {
    /**
     * Type ids are written as one byte and read back unsigned. fromBytes rejects any non-STATE
     * type above TELEPORT_DISMOUNT (19).
     */
    public static final int REQUEST=0, INPUT=1, CONFIRM=2, SNAPSHOT=3, PREVIEW=4;
    public static final int ERROR=5, STATE=6, DOORS=7, INTERACT=8, TAXI=9;
    public static final int SETTINGS=10, HEIGHT=11, INSPECTION=12, CANOPIES=13;
    public static final int TILE=14, FLIGHT=15, MODE_SELECT=16, DESIGN=17;
    public static final int SAFE_PARK=18, TELEPORT_DISMOUNT=19;
    /**
     * Largest data slice per packet. send splits longer byte arrays into slices of this size, and
     * fromBytes rejects a longer length field.
     */
    public static final int FRAGMENT=28_000;
    /**
     * The scope trailer after the marker is 21 bytes: 4 for the magic int, 1 version byte and 16
     * for the UUID. A reader must find exactly this many bytes left.
     */
    static final int COUPLER_SCOPE_MAGIC=1128354609, COUPLER_SCOPE_VERSION=1, COUPLER_SCOPE_BYTES=21;
    /**
     * FLIGHT_STATE_BYTES counts the body after its marker: 1 phase + 4 pitch + 1 landed + 3×4 ints
     * + 4×4 floats + 1 partial + 2 thrusters = 37.
     */
    private static final int FLIGHT_STATE_MAGIC=1297565235, FLIGHT_STATE_BYTES=37, FLIGHT_BANK_MAGIC=1297564235, FLIGHT_VIEW_MAGIC=1297569369, CRUISE_HANDOFF_MAGIC=1129465935;
    /**
     * The snapshot scope trailer is 4 magic + 1 version + 8 tick + 16 owner + 16 generation = 45
     * bytes.
     */
    static final int SNAPSHOT_SCOPE_MAGIC=1129534257, SNAPSHOT_SCOPE_BYTES=45;
    /**
     * Sends the rider a TELEPORT_DISMOUNT packet that names the craft only by its func_110124_au
     * value as token. All other fields keep their defaults.
     */
    static void releaseTeleportedRider(EntityPlayerMP rider,
            EntityGroundVehicle craft) {
        Packet packet = new Packet(TELEPORT_DISMOUNT);
        packet.token = craft.func_110124_au(); PacketHandler.INSTANCE.sendTo(packet, rider);
    }
    public static final class Packet implements IMessage {
        /**
         * The same fields serve every type, so their meaning depends on type. For example, forward
         * marks controller messages on INSPECTION and snapshots, while strafe carries the vehicle
         * mode on snapshots.
         */
        public int type,entity,sequence,total,offset; public UUID token=new UUID(0,0); public byte forward, strafe; public boolean flag, valid=true; public BlockPos origin=BlockPos.field_177992_a; public byte[] data=new byte[0]; public String text="";
        public long serverTick; public long jointTopology; public short[] jointAngles=new short[0];
        public VehicleArmMotionFrame armMotion=VehicleArmMotionFrame.NONE;
        public VehicleBodyPoseFrame bodyPose=VehicleBodyPoseFrame.NONE;
        public UUID associationGeneration; public UUID associationOwner; public double x,y,z,dy,speed; public float yaw,steering;
        /**
         * A NaN flightViewYaw means no view yaw, so no view trailer is written. fromBytes also
         * uses NaN to spot a repeated view marker.
         */
        public int flightPhase; public float flightPitch, flightBank; public float flightViewYaw=Float.NaN; public boolean flightLanded, reindex;
        public VehicleFlightReadout flightReadout=VehicleFlightReadout.EMPTY;
        public Packet() {} public Packet(int packetType) { type=packetType; }
        /**
         * The all-zero UUID counts as "no scope". Both the writer and the reader refuse it in
         * every scope trailer.
         */
        private static boolean zero(UUID value) { return value.getMostSignificantBits()==0L && value.getLeastSignificantBits()==0L; }
        /**
         * Common header: type byte, entity int, token as two longs, sequence int. Both layouts
         * start this way.
         */
        @Override public void toBytes(ByteBuf b) { b.writeByte(type); b.writeInt(entity); b.writeLong(token.getMostSignificantBits()); b.writeLong(token.getLeastSignificantBits()); b.writeInt(sequence);
            if (type==STATE) { b.writeBoolean(flag); writeState(b); return; }
            // The general layout writes data as a length-prefixed array, then the text. Scope
            // trailers may follow, and the reader needs them to use up the buffer exactly.
            b.writeInt(total); b.writeInt(offset); b.writeByte(forward); b.writeByte(strafe); b.writeBoolean(flag); b.writeLong(origin.func_177986_g()); b.writeInt(data.length); b.writeBytes(data); ByteBufUtils.writeUTF8String(b,text);
            if ((type==SNAPSHOT||type==PREVIEW)&&(associationGeneration!=null)) {
                // A SNAPSHOT's owner must equal its token, and fromBytes checks the same rule.
                // Breaking it throws here instead of sending a packet that every receiver would
                // mark invalid.
                if (associationOwner==null||zero(associationOwner)||zero(associationGeneration)||(type==SNAPSHOT&&!associationOwner.equals(token))) throw new IllegalArgumentException("Invalid snapshot ownership scope"); b.writeInt(VehicleNetwork.SNAPSHOT_SCOPE_MAGIC);b.writeByte(1);b.writeLong(serverTick);b.writeLong(associationOwner.getMostSignificantBits());b.writeLong(associationOwner.getLeastSignificantBits());b.writeLong(associationGeneration.getMostSignificantBits());b.writeLong(associationGeneration.getLeastSignificantBits()); }
            // TILE, CANOPIES and DOORS may end with a coupler scope trailer holding only the
            // generation, 21 bytes in total.
            if (scopedUpdate(type)&&associationGeneration!=null) { if (zero(associationGeneration)) throw new IllegalArgumentException("Empty update Coupler scope"); b.writeInt(VehicleNetwork.COUPLER_SCOPE_MAGIC);b.writeByte(1);b.writeLong(associationGeneration.getMostSignificantBits());b.writeLong(associationGeneration.getLeastSignificantBits()); } }
        private static boolean scopedUpdate(int type) { return type==TILE||type==CANOPIES||type==DOORS; }
        /**
         * Joint angles come in pairs, so the count written is length/2. For example, 6 shorts give
         * count 3, and the reader then needs at least 3×4 = 12 bytes. An odd length, or one above
         * 32768, is refused because the reader caps count at 16384.
         */
        private void writeState(ByteBuf b) { b.writeLong(serverTick); b.writeDouble(x); b.writeDouble(y); b.writeDouble(z); b.writeDouble(dy); b.writeDouble(speed); b.writeFloat(yaw); b.writeFloat(steering); if (jointAngles.length>0) { if ((jointAngles.length&1)!=0||jointAngles.length>32_768) throw new IllegalArgumentException("Joint packet length"); b.writeInt(1246710094); b.writeLong(jointTopology); b.writeShort(jointAngles.length/2); for (short angle : jointAngles) b.writeShort(angle); }
            // The write order matters, because fromBytes rejects a joint, arm or body trailer that
            // comes after a later one, and any trailer after the coupler scope.
            armMotion.write(b); bodyPose.write(b); writeFlightState(b); if (reindex) b.writeInt(VehicleNetwork.CRUISE_HANDOFF_MAGIC);
            // The coupler scope must come last: fromBytes accepts it only when exactly 17 bytes
            // (version plus UUID) follow its marker.
            if (associationGeneration!=null) { if (associationGeneration.getMostSignificantBits()==0L&&associationGeneration.getLeastSignificantBits()==0L) throw new IllegalArgumentException("Empty Coupler scope"); b.writeInt(VehicleNetwork.COUPLER_SCOPE_MAGIC);b.writeByte(1);b.writeLong(associationGeneration.getMostSignificantBits());b.writeLong(associationGeneration.getLeastSignificantBits()); } }
        private void writeFlightState(ByteBuf b) {
            // A grounded vehicle with no drives and no thrusters sends no flight trailer at all,
            // and the reader then keeps phase 0 and an EMPTY readout.
            if (flightPhase==0&&flightReadout.drives==0&&flightReadout.thrusters==0) return;
            b.writeInt(VehicleNetwork.FLIGHT_STATE_MAGIC); b.writeByte(flightPhase); b.writeFloat(flightPitch); b.writeBoolean(flightLanded);
            b.writeInt(flightReadout.drives); b.writeInt(flightReadout.fuel); b.writeInt(flightReadout.capacity);
            b.writeFloat((float) flightReadout.mass); b.writeFloat((float) flightReadout.effectiveMass);
            b.writeFloat((float) flightReadout.thrust); b.writeFloat((float) flightReadout.ratedThrust);
            // Thrusters are clamped before being written as a short, so 40000 is sent as 32767 and
            // never wraps to a negative that the reader would reject.
            b.writeBoolean(flightReadout.partialMass); b.writeShort(Math.min(Short.MAX_VALUE, flightReadout.thrusters));
            // Bank and view are optional sub-trailers. The reader accepts them only after the
            // flight trailer, and bank only when the phase is non-zero.
            if (flightBank!=0f) { b.writeInt(VehicleNetwork.FLIGHT_BANK_MAGIC); b.writeFloat(flightBank); }
            if (Float.isFinite(flightViewYaw)) { b.writeInt(VehicleNetwork.FLIGHT_VIEW_MAGIC); b.writeFloat(flightViewYaw); }
        }
        private boolean readFlightState(ByteBuf b) {
            // Checks that the whole 37-byte body is present before any read, so a short buffer
            // returns false rather than throwing.
            if (b.readableBytes()<VehicleNetwork.FLIGHT_STATE_BYTES) return false;
            flightPhase=b.readUnsignedByte(); flightPitch=b.readFloat(); flightLanded=b.readBoolean();
            int drives=b.readInt(), fuel=b.readInt(), capacity=b.readInt(); float mass=b.readFloat(), effective=b.readFloat(), thrust=b.readFloat(), rated=b.readFloat();
            boolean partial=b.readBoolean(); int thrusters=b.readShort();
            // Rejects phase above 6, pitch that fails validPitch, negative counts, fuel above
            // capacity, non-finite or negative masses and thrusts, effective mass above mass, and
            // thrust above rated thrust. On failure the readout is left unchanged.
            if (flightPhase>6||!AircraftAttitude.validPitch(flightPitch)||drives<0||fuel<0||capacity<fuel||!Float.isFinite(mass)||mass<0f||!Float.isFinite(effective)||effective<0f||effective>mass||!Float.isFinite(thrust)||thrust<0f||!Float.isFinite(rated)||rated<thrust||thrusters<0) return false;
            flightReadout=new VehicleFlightReadout(drives,fuel,capacity,mass,effective,thrust,rated,partial,thrusters); return true;
        }
        /**
         * Every optional field is reset first so that trailers missing from this buffer never keep
         * earlier values. valid stays false through every early return and any exception.
         */
        @Override public void fromBytes(ByteBuf b) { valid=false; flightPhase=0; flightBank=0f; flightPitch=0f; flightViewYaw=Float.NaN; reindex=false; flightLanded=false; flightReadout=VehicleFlightReadout.EMPTY; jointAngles=new short[0]; jointTopology=0L; armMotion=VehicleArmMotionFrame.NONE; bodyPose=VehicleBodyPoseFrame.NONE; associationGeneration=null; associationOwner=null;
            try { type=b.readUnsignedByte(); entity=b.readInt(); token=new UUID(b.readLong(),b.readLong()); sequence=b.readInt();
            if (type==STATE) { flag=b.readBoolean(); serverTick=b.readLong(); x=b.readDouble(); y=b.readDouble(); z=b.readDouble(); dy=b.readDouble(); speed=b.readDouble(); yaw=b.readFloat(); steering=b.readFloat();
                // Optional trailers follow, each introduced by a marker; any unknown or out-of-order marker leaves the packet invalid.
                boolean joints=false,arms=false,bodies=false,scope=false,flight=false,bank=false;
                // Each flag both blocks a repeated marker and enforces order. Joints need readable
                // bytes of at least count×4 after the 10-byte topology and count, and every angle
                // must lie within ±7500.
                while (b.isReadable()) { if (b.readableBytes()<4) return; int marker=b.readInt(); if (marker==1246710094&&!joints&&!arms&&!bodies&&!scope) { if (b.readableBytes()<10) return; joints=true; jointTopology=b.readLong(); int count=b.readUnsignedShort(); if (count>16_384||b.readableBytes()<count*4) return; jointAngles=new short[count*2]; for (int i=0;i<jointAngles.length;i++){short angle=b.readShort(); if (Math.abs(angle)>7500) return; jointAngles[i]=angle;} }
                    else if (marker==1095912753&&!arms&&!bodies&&!scope) { arms=true; armMotion=VehicleArmMotionFrame.read(b); }
                    else if (marker==1195527985&&!bodies&&!scope) { bodies=true; bodyPose=VehicleBodyPoseFrame.read(b); }
                    else if (marker==VehicleNetwork.FLIGHT_STATE_MAGIC&&!flight&&!scope) { if (!readFlightState(b)) return; flight=true; }
                    else if (marker==VehicleNetwork.FLIGHT_BANK_MAGIC&&flight&&!bank&&!scope) { if (b.readableBytes()<4) return; flightBank=b.readFloat(); if (flightPhase==0||!AircraftAttitude.validBank(flightBank)) return; bank=true; }
                    else if (marker==VehicleNetwork.FLIGHT_VIEW_MAGIC&&flight&&Float.isNaN(flightViewYaw)&&!scope) { if (b.readableBytes()<4) return; flightViewYaw=b.readFloat(); if (flightPhase<2||!AircraftAttitude.validBank(flightViewYaw)) return; }
                    else if (marker==VehicleNetwork.CRUISE_HANDOFF_MAGIC&&!reindex&&!scope) reindex=true;
                    else if (marker==VehicleNetwork.COUPLER_SCOPE_MAGIC&&!scope) { if (b.readableBytes()!=17||b.readUnsignedByte()!=1) return; scope=true; long most=b.readLong(), least=b.readLong(); if (most==0L&&least==0L) return; associationGeneration=new UUID(most,least); }
                    else return; }
                // A STATE packet is valid only when no bytes are left over and every coordinate,
                // speed, yaw and steering value is finite.
                valid=!b.isReadable()&&Double.isFinite(x)&&Double.isFinite(y)&&Double.isFinite(z)&&Double.isFinite(dy)&&Double.isFinite(speed)&&Float.isFinite(yaw)&&Float.isFinite(steering); return; }
            total=b.readInt(); offset=b.readInt(); forward=b.readByte(); strafe=b.readByte(); flag=b.readBoolean(); origin=BlockPos.func_177969_a(b.readLong()); int n=b.readInt();
            // Trailing bytes are allowed only as the exact-size scope trailer for their type. Any
            // other type with leftovers stays invalid, as does text over 768 characters.
            if(n<0||n>FRAGMENT||n>b.readableBytes()) return; data=new byte[n]; b.readBytes(data); text=ByteBufUtils.readUTF8String(b); if (b.isReadable()) { if (scopedUpdate(type)) { if (b.readableBytes()!=COUPLER_SCOPE_BYTES||b.readInt()!=COUPLER_SCOPE_MAGIC||b.readUnsignedByte()!=1) return; associationGeneration=new UUID(b.readLong(),b.readLong()); if (zero(associationGeneration)) return; } else if (type==SNAPSHOT||type==PREVIEW) { if (b.readableBytes()!=SNAPSHOT_SCOPE_BYTES||b.readInt()!=SNAPSHOT_SCOPE_MAGIC||b.readUnsignedByte()!=1) return; serverTick=b.readLong(); associationOwner=new UUID(b.readLong(),b.readLong()); associationGeneration=new UUID(b.readLong(),b.readLong()); if (zero(associationOwner)||zero(associationGeneration)||type==SNAPSHOT&&!associationOwner.equals(token)) return; } else return; } valid=!b.isReadable()&&text.length()<=768&&type<=TELEPORT_DISMOUNT; }
            catch(Exception ignored) { valid=false; } }
    }
    public static final class Server implements IMessageHandler<Packet,IMessage> {
        /**
         * Drops invalid packets, any packet carrying data, and every type except REQUEST, INPUT,
         * CONFIRM, INTERACT, TAXI, SETTINGS, HEIGHT, FLIGHT, MODE_SELECT, DESIGN and SAFE_PARK.
         * This check runs in the handler itself; the rest is queued through func_152344_a.
         */
        @Override public IMessage onMessage(Packet m,MessageContext ctx) { if(!m.valid||m.data.length!=0||(m.type>CONFIRM&&m.type!=INTERACT&&m.type!=TAXI&&m.type!=SETTINGS&&m.type!=HEIGHT&&m.type!=FLIGHT&&m.type!=MODE_SELECT&&m.type!=DESIGN&&m.type!=SAFE_PARK)) return null;
            // Service types dispatch without an entity lookup. Otherwise both the entity id and
            // the token must match a ground vehicle. FLIGHT uses sequence 2 to toggle the cabin
            // and 1 to exit, and otherwise passes strafe 1 as true, ignoring strafe values other
            // than 0 and 1. VehicleNetworkLab gets first claim on INPUT. Only REQUEST reaches the
            // final branch, which needs func_70068_e below 65536 before replying with a
            // non-preview snapshot.
            EntityPlayerMP player=ctx.getServerHandler().field_147369_b; player.func_71121_q().func_152344_a(()->{ if(m.type==SAFE_PARK){VehicleService.safePark(player,m);return;} if(m.type==DESIGN){VehicleService.designSettings(player,m);return;} if(m.type==MODE_SELECT){VehicleService.selectMode(player,m);return;} if(m.type==HEIGHT){VehicleService.configureHeight(player,m);return;} if(m.type==SETTINGS){VehicleService.configureChannels(player,m);return;} if(m.type==TAXI){VehicleService.configureTaxi(player,m);return;} if(m.type==INTERACT){VehicleInteraction.receive(player,m);return;} if(m.type==CONFIRM){VehicleService.confirm(player,m.token,m.forward);return;} Entity raw=player.field_70170_p.func_73045_a(m.entity); if(!(raw instanceof EntityGroundVehicle)||!raw.func_110124_au().equals(m.token))return; EntityGroundVehicle v=(EntityGroundVehicle)raw; if(m.type==FLIGHT) { if(m.sequence==2) v.toggleCabin(player); else if(m.sequence==1) v.exitFlight(player); else if(m.strafe==0||m.strafe==1) v.flightInput(player,m.forward,m.flag,m.strafe==1); return; } if(m.type==REQUEST&&m.flag) CruiseTracking.ready(player); if(m.type==INPUT){ if(!VehicleNetworkLab.input(player,m,v)) v.input(player,m.sequence,m.forward,m.strafe,m.flag); } else if(player.func_70068_e(v)<65536&&v.structure!=null&&VehicleService.allowSnapshot(player,v)) VehicleNetwork.send(player,v.structure,v.func_145782_y(),v.func_110124_au(),new BlockPos(v),false,false); });
            return null; }
    }
    /**
     * Only packets that passed every fromBytes check reach the proxy.
     */
    public static final class Client implements IMessageHandler<Packet,IMessage> { @Override public IMessage onMessage(Packet p,MessageContext c){ if(p.valid)EvmeVel.proxy.vehiclePacket(p); return null; } }

    public static void state(EntityGroundVehicle v) {state(v,false);}
    /**
     * sequence carries the last input the vehicle acknowledged. Joint data is included only while
     * articulation is active, and the coupler generation, when non-null, becomes the scope
     * trailer.
     */
    static void state(EntityGroundVehicle v,boolean reindex) { Packet p=new Packet(VehicleNetwork.STATE); p.reindex=reindex; p.entity=v.func_145782_y(); p.token=v.func_110124_au(); p.sequence=v.acknowledgedInput(); p.flightPhase=v.flightPhase(); p.flightPitch=v.flightPitch(); p.flightBank=v.flightBank(); p.flightViewYaw=v.flightViewYaw(); p.flightLanded=v.flightLandedState(); p.flightReadout=v.flightReadout(); p.flag=v.hover; p.serverTick=v.field_70170_p.func_82737_E();
        p.x=v.field_70165_t; p.y=v.field_70163_u; p.z=v.field_70161_v; p.dy=v.field_70181_x; p.speed=v.networkDriveSpeed(); p.yaw=v.field_70177_z; p.steering=v.steering; if(v.articulation.active()){p.jointTopology=v.articulation.topologyId(); p.jointAngles=v.articulation.network();} p.armMotion=v.articulation.armMotion(); p.bodyPose=v.currentGeneralPose(); p.associationGeneration=v.couplerAssociationGeneration();
        // When VehicleNetworkLab.state returns true it has taken the packet, and TrackingPackets
        // does not send it.
        if(VehicleNetworkLab.state(p,v)) return; TrackingPackets.send(p,v); }
    /**
     * Sent by the client to ask for a snapshot. flag reports CruiseTracking readiness, which the
     * server passes on to CruiseTracking.ready.
     */
    public static void request(EntityGroundVehicle v){Packet p=new Packet(REQUEST); p.entity=v.func_145782_y(); p.token=v.func_110124_au(); p.flag=CruiseTracking.clientReady(); PacketHandler.INSTANCE.sendToServer(p);}
    public static void send(EntityPlayerMP player,VehicleStructure s,int entity,UUID token,BlockPos origin,boolean preview,boolean parking){send(player,s,entity,token,origin,preview,parking,"");}
    public static void send(EntityPlayerMP player,VehicleStructure s,int entity,UUID token,BlockPos origin,boolean preview,boolean parking,String status){send(player,s,entity,token,origin,preview,parking,status,false);}
    /**
     * Uses the live vehicle's snapshotBytes only when it holds this very structure object and this
     * is not a preview; otherwise it encodes s. For 60000 bytes, offsets are 0, 28000 and 56000,
     * with slices of 28000, 28000 and 4000, and each slice carries total 60000. Empty bytes send
     * nothing. A non-empty status sets sequence to -1. Any exception becomes an error packet.
     */
    public static void send(EntityPlayerMP player,VehicleStructure s,int entity,UUID token,BlockPos origin,boolean preview,boolean parking,String status,boolean controller){ try { Entity raw=entity<0?null:player.field_70170_p.func_73045_a(entity); byte[] b=preview||!(raw instanceof EntityGroundVehicle)||((EntityGroundVehicle)raw).structure!=s?s.encode():((EntityGroundVehicle)raw).snapshotBytes(); for(int o=0;o<b.length;o+=FRAGMENT) { Packet p=new Packet(preview?PREVIEW:SNAPSHOT); p.entity=entity; p.token=token; p.origin=origin; p.flag=parking; p.total=b.length; p.offset=o; p.text=status; p.sequence=status.isEmpty()?0:-1; p.forward=(byte)(controller?1:0); p.strafe=(byte)(raw instanceof EntityGroundVehicle?((EntityGroundVehicle)raw).vehicleMode():0); p.data=Arrays.copyOfRange(b,o,Math.min(b.length,o+FRAGMENT)); if(raw instanceof EntityGroundVehicle){p.associationGeneration=((EntityGroundVehicle)raw).couplerAssociationGeneration(); if(p.associationGeneration!=null){p.associationOwner=raw.func_110124_au(); p.serverTick=raw.field_70170_p.func_82737_E();}} PacketHandler.INSTANCE.sendTo(p,player); } } catch(Exception e){error(player,"Cannot send craft: "+e.getMessage());} }
    /**
     * Text is cut to 500 characters, within the 768 that fromBytes accepts, and null becomes a
     * fixed message.
     */
    public static void inspection(EntityPlayerMP player,BlockPos seat,String text){ Packet p=new Packet(INSPECTION); p.origin=seat; p.text=text==null?"Inspection failed.":text.substring(0,Math.min(500,text.length())); PacketHandler.INSTANCE.sendTo(p,player);}
    /**
     * entity -1, forward 1 and sequence -1 together mark an inspection as coming from a controller
     * rather than a seat.
     */
    public static void controllerInspection(EntityPlayerMP player,BlockPos controller,String text){ Packet p=new Packet(INSPECTION); p.entity=-1; p.forward=1; p.sequence=-1; p.origin=controller; p.text=text==null?"Inspection unavailable.":text.substring(0,Math.min(500,text.length())); PacketHandler.INSTANCE.sendTo(p,player);}
    /**
     * Sends the same controller markers, plus a compressed NBT payload with PreviewToken and the
     * seat passed through func_74737_b. If the compressed write fails, an error is sent instead.
     */
    public static void controllerInspection(EntityPlayerMP player,BlockPos controller,String text,UUID token,
            NBTTagCompound seat) { try { Packet p=new Packet(VehicleNetwork.INSPECTION); p.entity=-1; p.forward=1; p.sequence=-1; p.origin=controller; p.token=token;
        p.text=text==null?"Inspection unavailable.":text.substring(0,Math.min(500,text.length())); NBTTagCompound data=new NBTTagCompound(); data.func_186854_a("PreviewToken",token); data.func_74782_a("Seat",seat.func_74737_b()); ByteArrayOutputStream raw=new ByteArrayOutputStream();
        CompressedStreamTools.func_74799_a(data,raw); p.data=raw.toByteArray(); PacketHandler.INSTANCE.sendTo(p,player); } catch(IOException e){error(player,"Cannot send Vehicle Controller settings.");} }
    /** Sequence 2 acknowledges a change from an open preview: the seat's saved data next to the token its next change carries. */
    public static void acknowledge(EntityPlayerMP player,Packet change,NBTTagCompound seat){ try { Packet p=new Packet(SETTINGS); p.sequence=2; p.entity=change.entity; p.token=change.token; p.origin=change.origin;
        NBTTagCompound data=new NBTTagCompound(); data.func_186854_a("PreviewToken",change.token); data.func_74782_a("Seat",seat); ByteArrayOutputStream raw=new ByteArrayOutputStream();
        CompressedStreamTools.func_74799_a(data,raw); p.data=raw.toByteArray(); PacketHandler.INSTANCE.sendTo(p,player); } catch(IOException e){error(player,"Cannot send Vehicle Controller settings.");} }
    /**
     * Error text is cut to the first 500 characters. Unlike inspection, null text is not replaced
     * here.
     */
    public static void error(EntityPlayerMP player,String text){Packet p=new Packet(ERROR); p.text=text.length()>500?text.substring(0,500):text; PacketHandler.INSTANCE.sendTo(p,player);}
}
