/*
 * Carries gear motion snapshots from the server to clients, one Pose per gear tile. A standalone
 * gear is sent to players within 256 blocks, while a vehicle's gears are sent through
 * TrackingPackets in batches of at most 64 with the vehicle's coupler association generation
 * attached. toBytes writes a fixed header and the pose list, then an optional taxi section and an
 * optional scope trailer, each opened by a marker int. read accepts only that layout and checks
 * every size and range, resetting the message on any failure. Received messages go straight to the
 * proxy.
 */
package com.evmevel.network;

import com.evmevel.EvmeVel;
import com.evmevel.gear.GearTileEntity;
import com.evmevel.vehicle.EntityGroundVehicle;

import io.netty.buffer.ByteBuf;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.UUID;

import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.math.BlockPos;
import net.minecraftforge.fml.common.network.NetworkRegistry;
import net.minecraftforge.fml.common.network.simpleimpl.IMessage;
import net.minecraftforge.fml.common.network.simpleimpl.IMessageHandler;
import net.minecraftforge.fml.common.network.simpleimpl.MessageContext;

public final class MessageGearMotion implements IMessage {
	public int dimension;
	/**
	 * -1 marks a message with no vehicle entity, and a scope trailer is written or accepted only
	 * when this is 0 or more.
	 */
	public int entity = -1;
	public UUID craft = new UUID(0,0);
	public long tick;
	/**
	 * Null means no scope trailer; when set it must be nonzero.
	 */
	public UUID associationGeneration;
	public final List<Pose> poses = new ArrayList<>();
	/**
	 * Marker ints open the optional taxi and scope sections. SCOPE_BYTES is the trailer's full
	 * size: a 4-byte marker, a 1-byte version and a 16-byte UUID.
	 */
	private static final int TAXI=0x54415849, SCOPE=0x474D5343, SCOPE_BYTES=21;
	public static final class Pose {
		public BlockPos pos;
		public int revision;
		public double progress;
		public boolean target,blocked;
		/** -2 is absent; -1 is a taxi clear; otherwise the gear's taxi phase. */
		public int taxiPhase=-2;
		public int taxiAmount,taxiHeight;
		public double taxiLevel;

		Pose() {}
		/**
		 * Taxi amount, height and level are copied only for phases 0 and 2. For any other phase,
		 * consumeTaxiClear is asked: true is sent as -1, otherwise the pose carries no taxi data
		 * (-2).
		 */
		Pose(GearTileEntity g) {
			pos=g.func_174877_v(); revision=g.motionRevision();
			progress=g.progress(); target=g.target(); blocked=g.motionBlocked();
			int phase=g.taxiPhase();
			if(phase==0||phase==2){taxiPhase=phase;taxiAmount=g.taxiAmount();taxiHeight=g.taxiHeight();taxiLevel=g.taxiLevel();}
			else if(g.consumeTaxiClear()) taxiPhase=-1;
		}
	}
	public static void send(GearTileEntity root) {
		// Returns early when there is no world or its remote flag is set. The target point is the
		// block centre with a 256-block radius.
		if(root.func_145831_w()==null||root.func_145831_w().field_72995_K) return;
		MessageGearMotion m=new MessageGearMotion();
		m.dimension=root.func_145831_w().field_73011_w.getDimension();
		m.tick=root.func_145831_w().func_82737_E();
		m.poses.add(new Pose(root));
		BlockPos p=root.func_174877_v();
		PacketHandler.INSTANCE.sendToAllAround(m,new NetworkRegistry.TargetPoint(m.dimension,
			p.func_177958_n()+0.5,p.func_177956_o()+0.5,p.func_177952_p()+0.5,256));
	}
	public static void send(EntityGroundVehicle craft, Collection<BlockPos> poses) {
		send(craft,poses,false);
	}
	/** Sends the poses with every gear marked as blocked. */
	public static void sendHeld(EntityGroundVehicle craft,Collection<BlockPos> poses) {
		send(craft,poses,true);
	}
	/**
	 * Skips remote worlds, empty position sets and vehicles whose coupler scope isn't ready.
	 * Positions without a GearTileEntity in the vehicle's view add no pose, so a batch can hold
	 * fewer poses than positions.
	 */
	private static void send(EntityGroundVehicle craft,Collection<BlockPos> poses,boolean held) {
		if(craft.field_70170_p.field_72995_K||poses.isEmpty()||!craft.couplerScopeReady()) return;
		MessageGearMotion m=new MessageGearMotion();
		m.dimension=craft.field_71093_bK; m.entity=craft.func_145782_y(); m.craft=craft.func_110124_au();
		m.tick=craft.field_70170_p.func_82737_E();
		for(BlockPos p:poses) {
			TileEntity t=craft.view.func_175625_s(p);
			if(t instanceof GearTileEntity) {
				Pose pose=new Pose((GearTileEntity)t);
				if(held) pose.blocked=true;
				m.poses.add(pose);
			}
			// A full batch is published and a fresh message with the same header is started,
			// because the count is one byte and read rejects more than 64. For 130 gears this
			// gives messages of 64, 64 and 2 poses.
			if(m.poses.size()==64) {
				publish(craft,m);
				m=new MessageGearMotion(); m.dimension=craft.field_71093_bK;
				m.entity=craft.func_145782_y(); m.craft=craft.func_110124_au();
				m.tick=craft.field_70170_p.func_82737_E();
			}
		}
		if(!m.poses.isEmpty()) publish(craft,m);
	}
	private static void publish(EntityGroundVehicle craft,MessageGearMotion m) {
		// Each batch takes the generation when published, so toBytes writes the scope trailer and
		// needs entity to be 0 or more.
		m.associationGeneration=craft.couplerAssociationGeneration();
		TrackingPackets.send(m,craft);
	}
	@Override public void toBytes(ByteBuf b) {
		// Enforces the reader's rule: a scope trailer goes only with a vehicle entity and a
		// nonzero generation.
		if(associationGeneration!=null&&(entity<0||zero(associationGeneration)))
			throw new IllegalArgumentException("Carried nonzero gear scope required");
		b.writeInt(dimension); b.writeInt(entity); b.writeLong(craft.getMostSignificantBits());
		// The header is 33 bytes (two ints, three longs, the count byte), and each pose then adds
		// 22 bytes.
		b.writeLong(craft.getLeastSignificantBits()); b.writeLong(tick); b.writeByte(poses.size());
		int taxi=0;
		for(Pose p:poses) {
			b.writeLong(p.pos.func_177986_g()); b.writeInt(p.revision); b.writeDouble(p.progress);
			b.writeBoolean(p.target); b.writeBoolean(p.blocked);
			if(p.taxiPhase!=-2) taxi++;
		}
		// Only poses with taxi data are listed, by their index in the pose list: 2 bytes for a
		// clear (-1), 12 bytes for phase 0 or 2.
		if(taxi!=0) {
			b.writeInt(TAXI); b.writeByte(taxi);
			for(int i=0;i<poses.size();i++) {
				Pose p=poses.get(i);
				if(p.taxiPhase==-2) continue;
				b.writeByte(i); b.writeByte(p.taxiPhase);
				if(p.taxiPhase>=0) {
					b.writeByte(p.taxiAmount); b.writeByte(p.taxiHeight);
					b.writeDouble(p.taxiLevel);
				}
			}
		}
		if(associationGeneration!=null) {
			b.writeInt(SCOPE); b.writeByte(1);
			b.writeLong(associationGeneration.getMostSignificantBits());
			b.writeLong(associationGeneration.getLeastSignificantBits());
		}
	}
	/** Deep copy with immutable positions. */
	public MessageGearMotion copyForClientQueue() {
		MessageGearMotion copy=new MessageGearMotion();
		copy.dimension=dimension; copy.entity=entity; copy.craft=craft;
		copy.tick=tick; copy.associationGeneration=associationGeneration;
		for(Pose source:poses) {
			Pose pose=new Pose();
			pose.pos=source.pos.func_185334_h();
			pose.revision=source.revision; pose.progress=source.progress;
			pose.target=source.target; pose.blocked=source.blocked;
			pose.taxiPhase=source.taxiPhase; pose.taxiAmount=source.taxiAmount;
			pose.taxiHeight=source.taxiHeight; pose.taxiLevel=source.taxiLevel;
			copy.poses.add(pose);
		}
		return copy;
	}
	private static boolean zero(UUID value) {
		return value.getMostSignificantBits()==0&&value.getLeastSignificantBits()==0;
	}
	/**
	 * Restores the field-initialiser defaults so nothing from an earlier or half-read packet
	 * survives.
	 */
	private void reset() {
		dimension=0; entity=-1; craft=new UUID(0,0); tick=0; associationGeneration=null; poses.clear();
	}
	@Override public void fromBytes(ByteBuf b) {
		reset();
		try { read(b); }
		catch(RuntimeException malformed) {
			reset();
			// Other runtime failures, such as reading past the buffer end, are wrapped so callers
			// see only IllegalArgumentException.
			if(malformed instanceof IllegalArgumentException) throw malformed;
			throw new IllegalArgumentException("Malformed gear motion packet",malformed);
		}
	}
	private void read(ByteBuf b) {
		if(b.readableBytes()<33) throw new IllegalArgumentException("Truncated gear motion packet");
		dimension=b.readInt(); entity=b.readInt(); craft=new UUID(b.readLong(),b.readLong());
		tick=b.readLong(); int count=b.readUnsignedByte();
		// Remaining bytes must be at least 22 per pose and at most 34 per pose (22 plus a full
		// taxi entry), plus the 5-byte taxi header and the trailer. With count 2 that is 44 to 94
		// bytes.
		if(count<1||count>64||b.readableBytes()<count*22||
		   b.readableBytes()>count*34+5+SCOPE_BYTES)
			throw new IllegalArgumentException("Invalid gear motion packet");
		for(int i=0;i<count;i++) {
			Pose p=new Pose(); p.pos=BlockPos.func_177969_a(b.readLong()); p.revision=b.readInt();
			p.progress=b.readDouble();
			p.target=b.readBoolean(); p.blocked=b.readBoolean();
			if(!Double.isFinite(p.progress)||p.progress<0||p.progress>1)
				throw new IllegalArgumentException("Invalid gear progress");
			poses.add(p);
		}
		// Peeks without moving the reader, so a scope trailer in this spot stays unread for the
		// check below.
		if(b.readableBytes()>=4&&b.getInt(b.readerIndex())==TAXI) {
			b.readInt();
			if(!b.isReadable()) throw new IllegalArgumentException("Truncated Taxi motion count");
			int entries=b.readUnsignedByte();
			if(entries<1||entries>count||b.readableBytes()<entries*2||
			   b.readableBytes()>entries*12+SCOPE_BYTES)
				throw new IllegalArgumentException("Invalid Taxi motion count");
			// Rejects a second entry for a pose index already filled.
			boolean[] seen=new boolean[count];
			for(int i=0;i<entries;i++) {
				if(b.readableBytes()<2) throw new IllegalArgumentException("Truncated Taxi motion entry");
				int index=b.readUnsignedByte(), phase=b.readByte();
				if(index>=count||seen[index]||(phase!=-1&&phase!=0&&phase!=2))
					throw new IllegalArgumentException("Invalid Taxi motion index or phase");
				seen[index]=true; Pose p=poses.get(index); p.taxiPhase=phase;
				if(phase>=0) {
					if(b.readableBytes()<10) throw new IllegalArgumentException("Truncated Taxi motion state");
					p.taxiAmount=b.readUnsignedByte(); p.taxiHeight=b.readUnsignedByte();
					p.taxiLevel=b.readDouble();
					// Accepts height 2 to 8, amount from 1 to height minus 1, and level from 0 to
					// amount. Height 4, amount 3, level 2.5 passes; amount 4 with height 4 fails.
					if(p.taxiHeight<2||p.taxiHeight>8||p.taxiAmount<1||p.taxiAmount>=p.taxiHeight||
					   !Double.isFinite(p.taxiLevel)||p.taxiLevel<0||p.taxiLevel>p.taxiAmount)
						throw new IllegalArgumentException("Invalid Taxi motion limits");
				}
			}
		}
		if(!b.isReadable()) return;
		// The trailer must be exactly the remaining 21 bytes, with version 1, on a vehicle
		// message. Any other leftover bytes reach the exception.
		if(entity>=0&&b.readableBytes()==SCOPE_BYTES&&b.readInt()==SCOPE&&b.readUnsignedByte()==1) {
			associationGeneration=new UUID(b.readLong(),b.readLong());
			if(zero(associationGeneration))
				throw new IllegalArgumentException("Empty gear ownership scope");
			return;
		}
		throw new IllegalArgumentException("Invalid gear ownership scope trailer");
	}
	public static final class Handler implements IMessageHandler<MessageGearMotion,IMessage> {
		@Override public IMessage onMessage(MessageGearMotion m,MessageContext c) {
			// No reply message is sent.
			EvmeVel.proxy.gearMotion(m); return null;
		}
	}
}
