/*
 * Runs a vehicle cockpit block: it holds one Display per design surface and a list of Controls
 * (display rows, levers, throttles) that transmit on redstone channels, plus a screen lift and a
 * seat slide that animate over world time. Player rays are unrotated into the block's local frame
 * by facing(), and use() picks the nearest button, lever or surface hit and sends it to a toggle,
 * an instrument action or a Control activation. Controls register with RedstoneChannels only in an
 * ordinary server world; inside a VehicleWorld on the server, activations go to the craft's signal
 * handler instead. Saving writes every display and control by id; loading unregisters them,
 * rebuilds both lists through prepare(), applies the saved entries by id and registers again.
 */
package com.evmevel.tiles;

import com.evmevel.EvmeVel;
import com.evmevel.animation.ScreenBehavior;
import com.evmevel.blocks.BlockCockpit;
import com.evmevel.blocks.BlockCockpitPeripheral;
import com.evmevel.blocks.BlockVandorDirectional;
import com.evmevel.cockpit.CockpitActuator;
import com.evmevel.cockpit.CockpitData;
import com.evmevel.cockpit.CockpitReservations;
import com.evmevel.cockpit.CockpitScreenLayout;
import com.evmevel.redstone.ChannelData;
import com.evmevel.redstone.ChannelList;
import com.evmevel.redstone.RedstoneChannelLatch;
import com.evmevel.redstone.RedstoneChannels;
import com.evmevel.redstone.TransmitterSlots;
import com.evmevel.screen.CockpitArtworkDefaults;
import com.evmevel.screen.VehicleInstrument;
import com.evmevel.vehicle.VehicleCockpits;
import com.evmevel.vehicle.VehicleStatus;
import com.evmevel.vehicle.VehicleWorld;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.block.Block;
import net.minecraft.block.state.IBlockState;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.nbt.NBTTagList;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.RayTraceResult;
import net.minecraft.util.math.Vec3d;
import net.minecraft.util.text.TextComponentString;

public class TileEntityCockpit extends TileEntityVehicleController {
	/**
	 * A single-throttle layout is only possible for the "cockpit" design; sideTexture -1 sits
	 * below the valid housing-texture indices that setSideTexture accepts.
	 */
	private String design="cockpit";
	private int sideTexture=-1,throttleCount=2;

	public int throttleCount(){return throttleCount;}

	/**
	 * data() is keyed by this id, so switching a "cockpit" to one throttle also switches it to the
	 * "cockpit_single" geometry.
	 */
	public String modelId(){return design.equals("cockpit")&&throttleCount==1?"cockpit_single":design;}

	public void setThrottleCount(int count){
		// Other designs, counts outside 1..2, and the current count are ignored silently.
		if(!design.equals("cockpit")||count<1||count>2||count==throttleCount)return;
		Control right=control("throttle_right");
				// The right throttle is unregistered under the old count and registered again
				// under the new one, because its active() depends on throttleCount.
				if(ordinary())RedstoneChannels.unregister(right);
		throttleCount=count;
		if(ordinary())RedstoneChannels.register(right);changed();
	}

	public final CockpitActuator screenLift=new CockpitActuator(),seatSlide=new CockpitActuator();
	/**
	 * World-time ticks until each button's pressed pose ends; the toggles set them 8 ticks ahead.
	 */
	private long screenButtonUntil,seatButtonUntil;
	private boolean vehicleMotionWasMoving;
	/**
	 * Edge detector: returns true only on the first call after both actuators have stopped. Calls
	 * made while either one moves return false, and so does a second call after they stop.
	 */
	public boolean motionCompleted(){boolean moving=screenLift.moving(field_145850_b.func_82737_E())||seatSlide.moving(field_145850_b.func_82737_E());boolean completed=vehicleMotionWasMoving&&!moving;vehicleMotionWasMoving=moving;return completed;}
	/**
	 * Holds the message from the last blocked seat toggle; every toggleSeat call clears it first.
	 */
	public String seatBlockReason="";

	private double mechanism(boolean screens,float partial){
		// Non-cockpit designs and a tile without a world have no moving parts and report 0.
		if(!design.equals("cockpit")||field_145850_b==null)return 0;
		// A client-side tile asks the proxy instead of sampling the actuators directly.
		if(controlClient()&&EvmeVel.proxy!=null)return EvmeVel.proxy.cockpitMotion(this,screens,partial);
		return(screens?screenLift:seatSlide).sample(field_145850_b.func_82737_E()+partial);
	}
	public double screens(float partial){return mechanism(true,partial);}
	public double seatSlide(float partial){return mechanism(false,partial);}
	public Vec3d seatLocation(){return seatLocation(0);}
	public Vec3d seatLocation(float partial){return data().seat==null?null:data().seat.func_72441_c(0,0,seatSlide(partial));}
	public double visualDetent(String id,float partial){
		if(id.equals("screen_lift_button")||id.equals("seat_slide_button")){
			// Example: a press at tick 100 holds until 108. At 106.0, remaining is 2, giving a
			// depth of 2/4*3 = 1.5; from 104 back to 100 the depth is the full 3.
			double remaining=(id.equals("screen_lift_button")?screenButtonUntil:seatButtonUntil)-(field_145850_b.func_82737_E()+partial);
			return remaining>0?Math.min(1,remaining/4)*3:0;
		}
		if(id.equals("seat_assembly"))return seatSlide(partial)*3;
		if(id.equals("screen_bank"))return screens(partial)*3;
		// Throttles use their step; other controls use level/5, so 0..15 maps to a depth of 0..3.
		// Unknown ids give 0.
		Control c=control(id);return c==null?0:c.isThrottle()?c.step():c.level/5.0;
	}
	/**
	 * Boxes tagged 1 in data().moving slide along z with the seat; boxes tagged 2 drop by up to
	 * 0.75 with the screens. Untagged boxes stay put.
	 */
	public AxisAlignedBB posedBox(AxisAlignedBB box){int part=data().moving.getOrDefault(box,0);
		return part==1?box.func_72317_d(0,0,seatSlide(0)):part==2?box.func_72317_d(0,-.75*screens(0),0):box;}

	/**
	 * Inside a VehicleWorld, the parent world's remote flag decides; with no world at all, the
	 * tile counts as client.
	 */
	private boolean controlClient(){return field_145850_b==null||(field_145850_b instanceof VehicleWorld?((VehicleWorld)field_145850_b).parent.field_72995_K:field_145850_b.field_72995_K);}
	public boolean toggleSeat(EntityPlayer actor){
		seatBlockReason="";
		if(!design.equals("cockpit")||controlClient())return false;
		// The reservation check gets the slide's current target before the toggle runs.
		if(!CockpitReservations.clear(this,actor,seatSlide.target()))return false;
		// Snapshot of the full state, so a rejected claim can roll back the toggle through
		// readFromNBT.
		NBTTagCompound before=func_189515_b(new NBTTagCompound());
		seatSlide.toggle(field_145850_b.func_82737_E());seatButtonUntil=field_145850_b.func_82737_E()+8;
		// Inside a vehicle, changed() runs only while the craft's view still maps this position to
		// this tile.
		try{CockpitReservations.claim(this);if(!(field_145850_b instanceof VehicleWorld)||((VehicleWorld)field_145850_b).craft.view.func_175625_s(field_174879_c)==this)changed();return true;}
		catch(IllegalArgumentException blocked){seatBlockReason=blocked.getMessage();func_145839_a(before);changed();
			if(actor!=null)actor.func_146105_b(new TextComponentString(blocked.getMessage()),true);
			return false;
		}
	}
	/**
	 * Server-side only; the button pose lasts 8 ticks, as for the seat.
	 */
	public void toggleScreens(){if(!design.equals("cockpit")||controlClient())return;screenLift.toggle(field_145850_b.func_82737_E());screenButtonUntil=field_145850_b.func_82737_E()+8;
		// Inside a vehicle, the craft's geometry is refreshed because the screen bank changes
		// position.
		if(field_145850_b instanceof VehicleWorld)VehicleCockpits.refreshGeometry(((VehicleWorld)field_145850_b).craft);changed();}
	public int sideTexture(){return sideTexture;}
	public void setSideTexture(int value){if(value<-1||value>=ScreenHousingTextures.IDS.length)return;sideTexture=value;changed();}

	/**
	 * Both lists are filled lazily by prepare(). Lookups by id are linear scans, and the list
	 * order fixes the configuration page numbers.
	 */
	public final List<Display> displays=new ArrayList<Display>();
	public final List<Control> controls=new ArrayList<Control>();

	/**
	 * One display per design surface. A choice of -2 shows the row interface, -1 the default, and
	 * other values are housing-texture indices or VehicleInstrument choices. On a split screen,
	 * global rows 3..5 belong to the bottom half, so with bottomRows=2, row 4 is active and row 5
	 * is not.
	 */
	public static final class Display{
		public final String id,role;
		public int texture=-1,bottomTexture=-1,speed=1,gate;
		public int rows=3,bottomRows=3;
		private boolean bottomRowsPresent=true;
		public boolean split;
		/**
		 * A split screen holds 3 rows per half; otherwise the role's maximum applies (6 for
		 * "screen", 3 otherwise).
		 */
		public int panelCapacity(){return split?3:maxRows();}
		public int count(boolean bottom){return Math.min(panelCapacity(),bottom?bottomRows:rows);}
		public int choice(boolean bottom){return bottom?bottomTexture:texture;}
		public void setChoice(boolean bottom,int value){if(bottom)bottomTexture=value;else texture=value;}
		/** True when this global interface row is produced by the display. */
		public boolean rowActive(int row){boolean bottom=split&&row>=3;return choice(bottom)==-2&&(bottom?row-3:row)<count(bottom);}
		/**
		 * Keeps -2, -1, the housing-texture indices, or a recognised instrument; any other value
		 * falls back to -1.
		 */
		private static int validChoice(int choice){return choice>=-2&&choice<ScreenHousingTextures.IDS.length||VehicleInstrument.includes(choice)?choice:-1;}
		public boolean animated=true;
		public boolean inverted;
		/** Current activation state. */
		public boolean active=true;
		private ChannelList receiveChannels;
		private int receiverGate=-1,activation=-1;
		/**
		 * The cached list is rebuilt as a one-channel list whenever gate has changed since it was
		 * built.
		 */
		public ChannelList receiveChannels(){if(receiveChannels==null||receiverGate!=gate){receiveChannels=ChannelList.of(gate);receiverGate=gate;}return receiveChannels;}
		/**
		 * -1 means derived: gate 0 gives mode 0 (always active), otherwise 1 (active when powered)
		 * or 2 when inverted.
		 */
		public int activation(){return activation<0?(gate==0?0:(inverted?2:1)):activation;}
		/**
		 * An explicit receiver sets the gate to the list's first channel and fixes the mode,
		 * clearing the derived default.
		 */
		public void receiver(ChannelList channels,int mode){if(channels==null||mode<0||mode>2)throw new IllegalArgumentException("Invalid cockpit receiver");gate=channels.first();receiveChannels=channels;receiverGate=gate;inverted=mode==2;activation=mode;}
		Display(String id,String role){this.id=id;this.role=role;}
		public int maxRows(){return "screen".equals(role)?6:3;}
		/**
		 * Optional keys are written only when they differ from what read() would assume, so
		 * untouched displays keep compact tags.
		 */
		public NBTTagCompound write(){NBTTagCompound tag=new NBTTagCompound();tag.func_74778_a("Id",id);tag.func_74768_a("Texture",texture);if(split)tag.func_74757_a("Split",true);if(bottomTexture!=-1)tag.func_74768_a("BottomTexture",bottomTexture);
			if(bottomRowsPresent||bottomRows!=3)tag.func_74768_a("BottomRows",bottomRows);
			tag.func_74768_a("Rows",rows);tag.func_74768_a("Speed",speed);tag.func_74768_a("Gate",gate);tag.func_74757_a("Animated",animated);tag.func_74757_a("Inverted",inverted);tag.func_74757_a("Active",active);
			// ReceiveChannels is stored only for lists longer than one channel; a single channel
			// is rebuilt from Gate.
			if(receiveChannels().size()>1)tag.func_74783_a("ReceiveChannels",receiveChannels().toArray());if(activation()!=(gate==0?0:(inverted?2:1)))tag.func_74768_a("Activation",activation());return tag;}
		/**
		 * NBT type 3 is an int tag. Rows is clamped to 0..maxRows and defaults to 3.
		 */
		public void read(NBTTagCompound tag){rows=tag.func_150297_b("Rows",3)?Math.max(0,Math.min(maxRows(),tag.func_74762_e("Rows"))):3;texture=validChoice(tag.func_74762_e("Texture"));
			// Only the "screen" role can be split.
			split="screen".equals(role)&&tag.func_74767_n("Split");
			// Speed goes through ScreenBehavior's clamp, gate cannot go negative, and Activation
			// is clamped to 0..2 or left derived. A display without a gate, or in mode 0, always
			// loads as active.
			bottomTexture=tag.func_150297_b("BottomTexture",3)?validChoice(tag.func_74762_e("BottomTexture")):-1;bottomRowsPresent=tag.func_74764_b("BottomRows");bottomRows=tag.func_150297_b("BottomRows",3)?Math.max(0,Math.min(3,tag.func_74762_e("BottomRows"))):3;speed=ScreenBehavior.clampSpeedIndex(tag.func_150297_b("Speed",3)?tag.func_74762_e("Speed"):1);gate=Math.max(0,tag.func_74762_e("Gate"));animated=tag.func_74767_n("Animated");inverted=tag.func_74767_n("Inverted");receiveChannels=tag.func_150297_b("ReceiveChannels",11)?ChannelData.read(tag,"ReceiveChannels",ChannelList.of(gate)):null;receiverGate=gate;activation=tag.func_150297_b("Activation",3)?Math.max(0,Math.min(2,tag.func_74762_e("Activation"))):-1;active=gate==0||activation()==0||tag.func_74767_n("Active");}
	}

	/**
	 * Inner class, so it reaches the tile's world, position and changed(). By the code: kind 0
	 * toggles to 15 unless all targets are powered, kind 1 is a stepped slider, kind 2 pulses 15
	 * for 20 ticks, and kind 3 only mirrors incoming levels and transmits nothing. levels stores
	 * the latched level per target channel.
	 */
	public final class Control implements RedstoneChannelLatch{
		public final String id;public String label="";public ChannelList channels=ChannelList.EMPTY;public int kind,level,min=5,max=15;
		public long until;private final Map<Integer,Integer>levels=new HashMap<Integer,Integer>();Control(String id){this.id=id;} @Override public String transmitterSlot(){return "main";}
		/**
		 * Without its own channels, a control uses the transmitter's "main" slot channels.
		 */
		public ChannelList targets(){return channels.isEmpty()?TransmitterSlots.channels(this):channels;} public ChannelList transmittedChannels(){return kind==3?ChannelList.EMPTY:targets();}
		public TileEntity channelTile(){return TileEntityCockpit.this;}public int getRedstoneChannel(){return targets().first();}
		public ChannelList getRedstoneChannels(){return targets();}public void setRedstoneChannel(int channel){setRedstoneChannels(ChannelList.of(channel));}
		@Override public void setRedstoneChannels(ChannelList next){ChannelList before=targets();channels=next;ChannelList effective=targets();
			// Levels for channels that were dropped are discarded; new channels start at 0, and
			// existing ones keep their latched level.
			levels.keySet().removeIf(channel->!effective.contains(channel));
			for(int i=0;i<effective.size();i++)levels.putIfAbsent(effective.get(i),0);
			// The registry gets the previous target list so it can move the registration.
			if(ordinary())RedstoneChannels.channelChanged(this,before);changed();}
		/**
		 * Throttles are forced to kind 1. Row controls (ids containing "/") may reach kind 3;
		 * other controls stop at 2.
		 */
		public void setKind(int value){if(isThrottle())value=1;if(value<0||value>(id.contains("/")?3:2)||kind==value)return;
			// Moving into or out of kinds 2..3 resets the level, the timer and the per-channel
			// levels to 0. Moving between 0 and 1 keeps them.
			if(ordinary())RedstoneChannels.unregister(this);boolean pulse=kind>=2||value>=2;kind=value;if(pulse){level=0;until=0;levels.clear();for(int i=0;i<targets().size();i++)levels.put(targets().get(i),0);}if(ordinary())RedstoneChannels.register(this);changed();}
		/** Display rows follow their display; the right throttle needs two throttles. */
		public boolean active(){int slash=id.lastIndexOf('/');if(slash>=0){Display display=display(id.substring(0,slash));return display!=null&&display.rowActive(Integer.parseInt(id.substring(slash+1)));}return !id.equals("throttle_right")||throttleCount==2;}
		/**
		 * Pulses and channel-less controls report their own level; latches report true if any
		 * target channel holds a level.
		 */
		@Override public boolean hasLocalRedstoneSignal(){if(!active()||kind==3)return false;if(kind==2||targets().isEmpty())return level>0;
			for(int i=0;i<targets().size();i++)if(latchedLevel(targets().get(i))>0)return true;return false;}
		@Override public boolean hasLocalRedstoneSignal(int channel){return localSignalLevel(channel)>0;}
		@Override public int localSignalLevel(int channel){return active()&&kind!=3?(kind==2?level:latchedLevel(channel)):0;}
		/**
		 * Only kinds 0 and 1 latch per channel.
		 */
		public boolean isChannelLatch(){return active()&&kind<2;}
		/**
		 * A channel without its own entry falls back to the control's overall level.
		 */
		public int latchedLevel(int channel){return levels.getOrDefault(channel,level);}
		public ChannelList latchedChannels(){int[]active=new int[targets().size()];int count=0;
			for(int i=0;i<targets().size();i++)if(latchedLevel(targets().get(i))>0)active[count++]=targets().get(i);return ChannelList.of(Arrays.copyOf(active,count));}
		/**
		 * On only when every target channel holds a level; a control without targets falls back to
		 * its level.
		 */
		public boolean latchOn(){if(targets().isEmpty())return level>0;for(int i=0;i<targets().size();i++)if(latchedLevel(targets().get(i))==0)return false;return true;}
		public void applyLinkedLatch(boolean on){applyLinkedChannels(on?targets():ChannelList.EMPTY);}
		/**
		 * Each target gets 15 if it is in the given list and 0 otherwise.
		 */
		public void applyLinkedChannels(ChannelList active){Map<Integer,Integer>next=new HashMap<Integer,Integer>();for(int i=0;i<targets().size();i++)next.put(targets().get(i),active.contains(targets().get(i))?15:0);applyLinkedLevels(next);}
		/**
		 * Only marks the tile dirty, without a block update, and only when the map really differs.
		 */
		public void applyLinkedLevels(Map<Integer,Integer>next){if(!levels.equals(next)){levels.clear();levels.putAll(next);func_70296_d();}}
		/**
		 * The saturated flag is not used; the strongest incoming level across all targets is
		 * taken.
		 */
		@Override public void setChannelSignal(boolean saturated){int strongest=0;for(int i=0;i<targets().size();i++)strongest=Math.max(strongest,RedstoneChannels.level(field_145850_b,field_174879_c,targets().get(i)));setChannelLevel(strongest);}
		/**
		 * Pulses ignore input, and so does a control without targets unless it is kind 3. Kinds 1
		 * and 3 copy the level; kind 0 becomes 15 only when all targets are powered.
		 */
		@Override public void setChannelLevel(int level){if(kind==2||(kind!=3&&targets().isEmpty()))return;int next=kind==1||kind==3?level:(RedstoneChannels.allPowered(field_145850_b,field_174879_c,targets())?15:0);if(this.level!=next){this.level=next;changed();}}
		public boolean isThrottle(){return id.startsWith("throttle_");}public boolean isArmrest(){return id.startsWith("slider_");}
		public int step(){return TileEntitySignalControl.stepForLevel(level,min,max);}
		/**
		 * Non-throttle segments map 0..3 to 0, min, the midpoint and max; with min 5 and max 15
		 * that gives 0, 5, 10, 15.
		 */
		public int sliderLevel(int segment){if(isThrottle())return TileEntitySignalControl.levelForStep(segment,min,max);return segment==0?0:min+(max-min)*(Math.max(1,Math.min(3,segment))-1)/2;}
		/**
		 * Finds the segment nearest the current level (a tie keeps the lower one) and returns the
		 * next segment's column, so repeated clicks cycle. Level 10 gives segment 2, column 1.0
		 * and so level 15; level 15 wraps to column 0 and level 0.
		 */
		public double nextColumn(){int segment=0;for(int i=1;i<4;i++)if(Math.abs(sliderLevel(i)-level)<Math.abs(sliderLevel(segment)-level))segment=i;return(segment+1)%4/3.0;}
		/**
		 * Pulses expire 20 ticks later through expire(); other kinds copy the level into every
		 * target channel.
		 */
		public void setLocalLevel(int next){level=Math.max(0,Math.min(15,next));until=kind==2?field_145850_b.func_82737_E()+20:0;if(kind!=2)for(int i=0;i<targets().size();i++)levels.put(targets().get(i),level);}
		public void activate(double column){if(kind==3)return;int next;
			// The column is scaled to 0..3 and rounded; for example, 0.5 rounds 1.5 up to segment
			// 2.
			if(kind==1||isThrottle())next=sliderLevel(Math.max(0,Math.min(3,(int)Math.round(column*3))));
			else if(kind==2)next=15;else next=targets().isEmpty()?(level>0?0:15):(RedstoneChannels.allPowered(field_145850_b,field_174879_c,targets())?0:15);
			// Inside a server-side vehicle, the craft's signal handler applies the level and
			// nothing changes locally here.
			if(field_145850_b instanceof VehicleWorld&&!((VehicleWorld)field_145850_b).parent.field_72995_K&&((VehicleWorld)field_145850_b).craft!=null){((VehicleWorld)field_145850_b).craft.signals.activateCockpit(this,next);return;}
			// Latching kinds notify per channel; pulses and inactive controls report a plain input
			// change.
			setLocalLevel(next);if(ordinary()){if(isChannelLatch())RedstoneChannels.latchLevelChanged(this,next);else RedstoneChannels.inputChanged(this);}changed();}
		/**
		 * LevelChannels and Levels are parallel arrays covering the effective targets.
		 */
		public NBTTagCompound write(){NBTTagCompound tag=new NBTTagCompound();tag.func_74778_a("Id",id);tag.func_74778_a("Label",label);ChannelData.write(tag,channels);tag.func_74768_a("Min",min);tag.func_74768_a("Max",max);tag.func_74768_a("Kind",kind);tag.func_74768_a("Level",level);tag.func_74772_a("Until",until);ChannelList bank=targets();tag.func_74783_a("LevelChannels",bank.toArray());int[]saved=new int[bank.size()];for(int i=0;i<saved.length;i++)saved[i]=latchedLevel(bank.get(i));tag.func_74783_a("Levels",saved);return tag;}
		/**
		 * The label is cut to 32 characters. min is clamped to 0..13 (default 5) and max to
		 * min+2..15 (default 15). Saved levels pair with LevelChannels, and missing entries take
		 * the overall level. Throttles get kind 1, no timer and, when their limits are invalid,
		 * 5..15.
		 */
		public void read(NBTTagCompound tag){label=tag.func_74779_i("Label");if(label.length()>32)label=label.substring(0,32);channels=ChannelData.read(tag,0);min=tag.func_150297_b("Min",3)?Math.max(0,Math.min(13,tag.func_74762_e("Min"))):5;max=tag.func_150297_b("Max",3)?Math.max(min+2,Math.min(15,tag.func_74762_e("Max"))):15;kind=Math.max(0,Math.min(id.contains("/")?3:2,tag.func_74762_e("Kind")));level=Math.max(0,Math.min(15,tag.func_74762_e("Level")));until=Math.max(0L,tag.func_74763_f("Until"));levels.clear();int[]saved=tag.func_74759_k("Levels");ChannelList bank=ChannelData.read(tag,"LevelChannels",channels);for(int i=0;i<bank.size();i++)levels.put(bank.get(i),i<saved.length?Math.max(0,Math.min(15,saved[i])):level);if(isThrottle()){kind=1;until=0;if(!TileEntitySignalControl.validLimits(min,max)){min=5;max=15;}}}
	}

	/**
	 * The no-argument form builds no displays until prepare() runs under the default design.
	 */
	public TileEntityCockpit(){initializeControls();}
	public TileEntityCockpit(String design){this();this.design=design;prepare();}
	public String design(){return design;}
	/**
	 * Geometry depends on both the model id and getHeight().
	 */
	public CockpitData data(){return CockpitData.get(modelId(),getHeight());}

	/**
	 * The base is riderY + 0.725. Designs without a seat, "chair_siderests", or a tile without a
	 * world stop here.
	 */
	@Override public double seatHeight(){double height=data().riderY+.725;
		if(field_145850_b==null||data().seat==null||design.equals("chair_siderests"))return height;
		// Scans the block cells one level above the cockpit that fall under a 0.5-wide square
		// around the rotated seat point.
		Vec3d seat=CockpitData.rotate(seatLocation(),facing());int y=field_174879_c.func_177956_o()+1,left=MathHelper.func_76128_c(field_174879_c.func_177958_n()+seat.field_72450_a-.25),right=MathHelper.func_76128_c(field_174879_c.func_177958_n()+seat.field_72450_a+.25),front=MathHelper.func_76128_c(field_174879_c.func_177952_p()+seat.field_72449_c-.25),back=MathHelper.func_76128_c(field_174879_c.func_177952_p()+seat.field_72449_c+.25);
		double closed=0;for(int x=left;x<=right;x++)for(int z=front;z<=back;z++){TileEntityCanopy glass=TileEntityCanopy.at(field_145850_b,new BlockPos(x,y,z));
			// A long canopy whose owner has large.angle 2 lowers the seat by (1-progress)*2/16.
			// For example, progress 0.25 lowers it by 0.09375.
			if(glass!=null&&glass.block()!=null&&"long_canopy".equals(glass.block().kind)){TileEntityCanopy owner=glass.owner();if(owner.large.angle==2)closed=Math.max(closed,1-owner.progress);}}
		return height-closed*2/16.0;}

	/**
	 * True only for a loaded, valid tile that is the one at its position and whose block carries
	 * the same design.
	 */
	public boolean hasLiveBlock(){if(field_145850_b==null||func_145837_r()||!field_145850_b.func_175667_e(field_174879_c)||field_145850_b.func_175625_s(field_174879_c)!=this)return false;
		Block block=field_145850_b.func_180495_p(field_174879_c).func_177230_c();return block instanceof BlockCockpit&&design.equals(((BlockCockpit)block).design)||block instanceof BlockCockpitPeripheral&&design.equals(((BlockCockpitPeripheral)block).design);}
	private EnumFacing lastFacing=EnumFacing.NORTH;private int publishedLocalOutput;
	/**
	 * The last known facing is kept, so rays and bounds still resolve once the block is gone.
	 */
	public EnumFacing facing(){if(hasLiveBlock())lastFacing=field_145850_b.func_180495_p(field_174879_c).func_177229_b(BlockVandorDirectional.FACING);return lastFacing;}

	/**
	 * Does nothing once displays exist. Order: each surface's display with rows 0..2, then the
	 * design's parts as kind-1 controls, then rows 3 and up.
	 */
	private void prepare(){if(!displays.isEmpty())return;for(CockpitData.Surface surface:data().surfaces){Display display=new Display(surface.id,surface.role);display.texture=defaultTexture(surface);displays.add(display);
		for(int row=0;row<3;row++){Control c=new Control(surface.id+"/"+row);controls.add(c);}}
		// Parts come from the design, not modelId(), so a single-throttle cockpit still has
		// throttle_right; its active() hides it.
		for(String part:CockpitData.get(design,getHeight()).controls){Control c=new Control(part);c.kind=1;controls.add(c);}
		for(Display d:displays)for(int row=3;row<d.maxRows();row++)controls.add(new Control(d.id+"/"+row));}

	private int defaultTexture(CockpitData.Surface surface){
		if("touch".equals(surface.role))return ScreenHousingTextures.screenIndex("console_inputs/"+CockpitArtworkDefaults.keyboard(surface.id)+"_static");
		// "yoke_screen" and the centre screen use the vehicle surface; the left screen gets pilot
		// art, and the others get engineering art.
		return design.equals("yoke_screen")||surface.id.equals("screen_center")?TileEntityAnimatedScreenSelector.VEHICLE_SURFACE:ScreenHousingTextures.screenIndex(surface.id.equals("screen_left")?"bridge_bare_pilot_static":"bridge_bare_engineering_static");
	}

	public boolean configureRows(int index,NBTTagList rows){return configureRows(index,rows,false);}

	/**
	 * Every row is checked before anything changes: a split half is needed for bottom, the count
	 * must fit the panel, labels are at most 24 characters, kind is 0..3, and the limits are 0..13
	 * and min+2..15.
	 */
	public boolean configureRows(int index,NBTTagList rows,boolean bottom){if(index<0||index>=displays.size())return false;Display d=displays.get(index);if(bottom&&!d.split||rows.func_74745_c()>d.panelCapacity())return false;
		int base=bottom?3:0;for(int i=0;i<rows.func_74745_c();i++){NBTTagCompound row=rows.func_150305_b(i);int kind=row.func_74762_e("Kind"),min=row.func_74762_e("Min"),max=row.func_74762_e("Max");
			if(row.func_74779_i("Label").length()>24||kind<0||kind>3||min<0||min>13||max<min+2||max>15)return false;ChannelData.read(row,0);}
		// The whole panel is re-registered inside one transfer batch, closed in finally even on
		// failure.
		boolean placed=ordinary();if(placed)RedstoneChannels.beginTransfer(field_145850_b);try{if(placed)for(int i=0;i<d.panelCapacity();i++)RedstoneChannels.unregister(control(d.id+"/"+(base+i)));
			if(bottom)d.bottomRows=rows.func_74745_c();else d.rows=rows.func_74745_c();int count=rows.func_74745_c();
			// Slots past the new count get an empty tag, so they drop to kind 0 with no channels
			// and limits 5..15. A bottom write with 2 rows sets rows 3 and 4 and clears row 5.
			for(int i=0;i<d.panelCapacity();i++){Control c=control(d.id+"/"+(base+i));NBTTagCompound row=i<count?rows.func_150305_b(i):new NBTTagCompound();int previousKind=c.kind;
				c.kind=row.func_74762_e("Kind");c.label=row.func_74779_i("Label");c.min=i<count?row.func_74762_e("Min"):5;c.max=i<count?row.func_74762_e("Max"):15;
			// A level is kept only for a slot that stays in use with the same kind.
			if(i>=count||previousKind!=c.kind){c.level=0;c.until=0;c.levels.clear();}
			c.setRedstoneChannels(i<count?ChannelData.read(row,0):ChannelList.EMPTY);
			// The -2 choice switches the panel to its row interface.
			if(placed)RedstoneChannels.register(c);}d.setChoice(bottom,-2);changed();return true;}
		finally{if(placed)RedstoneChannels.endTransfer(field_145850_b);}}
	/**
	 * Inside a server-side vehicle, the craft is told; a placed server tile re-registers every
	 * control in one batch. changed() runs in both cases.
	 */
	public void sharedTransmitterChanged(){if(field_145850_b instanceof VehicleWorld){VehicleWorld view=(VehicleWorld)field_145850_b;if(view.craft!=null&&!view.parent.field_72995_K)view.craft.signals.cockpitChanged(this);}else if(field_145850_b!=null&&!field_145850_b.field_72995_K){
			RedstoneChannels.beginTransfer(field_145850_b);try{for(Control control:controls)RedstoneChannels.unregister(control);for(Control control:controls)RedstoneChannels.register(control);}finally{RedstoneChannels.endTransfer(field_145850_b);}}changed();}
	/**
	 * Both lookups call prepare() first, so they work on a fresh tile; an unknown id gives null.
	 */
	public Control control(String id){prepare();for(Control c:controls)if(c.id.equals(id))return c;return null;}
	public Display display(String id){prepare();for(Display d:displays)if(d.id.equals(id))return d;return null;}

	/**
	 * Flag 3 sends the block update to neighbours and clients.
	 */
	public void changed(){func_70296_d();if(field_145850_b==null)return;IBlockState state=field_145850_b.func_180495_p(field_174879_c);field_145850_b.func_184138_a(field_174879_c,state,state,3);
		// On the server, the transmitter's local output is re-read, and listeners are notified
		// only when it changed.
		if(!field_145850_b.field_72995_K){int next=TransmitterSlots.localOutput(field_145850_b,field_174879_c);if(next!=publishedLocalOutput){publishedLocalOutput=next;TransmitterSlots.notifyLocalOutput(this);}}}
	/**
	 * True only for a placed tile on the server, outside any VehicleWorld.
	 */
	private boolean ordinary(){return field_145850_b!=null&&!field_145850_b.field_72995_K&&!(field_145850_b instanceof VehicleWorld);}
	/**
	 * Registration is deferred through DeferredTileLoad rather than made during load.
	 */
	@Override public void onLoad(){super.onLoad();prepare();if(ordinary())DeferredTileLoad.schedule(this,()->{for(Control c:controls)RedstoneChannels.register(c);});}
	@Override public void func_145843_s(){if(ordinary())for(Control c:controls)RedstoneChannels.unregister(c);super.func_145843_s();}
	@Override public void onChunkUnload(){if(ordinary())for(Control c:controls)RedstoneChannels.unregister(c);super.onChunkUnload();}
	/**
	 * Clears every pulse whose timer has passed and reports whether any did.
	 */
	public boolean expire(long now){boolean changed=false;for(Control c:controls)if(c.until>0&&now>=c.until){c.until=0;c.level=0;if(ordinary())RedstoneChannels.inputChanged(c);changed=true;}if(changed)changed();return changed;}
	public void updatePower(){boolean dirty=false;for(Display d:displays){boolean powered=false;ChannelList channels=d.receiveChannels();
		if(d.activation()!=0)for(int i=0;i<channels.size();i++)if(RedstoneChannels.level(field_145850_b,field_174879_c,channels.get(i))>0){powered=true;break;}
		// Mode 1 needs a powered channel, mode 2 needs none, and mode 0 or no channels means
		// always active. Example: mode 2 with a powered channel gives true==false, so inactive.
		boolean active=channels.isEmpty()||d.activation()==0||powered==(d.activation()==1);if(active!=d.active){d.active=active;dirty=true;}}if(dirty)changed();}

	/**
	 * prepare() also runs on clients; the rest is server-only, and the superclass tick runs only
	 * for designs with a seat.
	 */
	@Override public void func_73660_a(){prepare();
		if(field_145850_b==null||field_145850_b.field_72995_K)return;
		expire(field_145850_b.func_82737_E());updatePower();
		if(design.equals("cockpit"))CockpitReservations.tick(this);
		if(data().seat!=null)super.func_73660_a();
	}

	public boolean use(Vec3d start,Vec3d end){return use(start,end,null);}
	public boolean use(Vec3d start,Vec3d end,EntityPlayer actor){return use(start,end,actor,false);}
	/** Only the emergency park action is allowed through this path. */
	public boolean useEmergencyPark(Vec3d start,Vec3d end,EntityPlayer actor){return VehicleStatus.offersEmergencyPark(field_145850_b,actor)&&use(start,end,actor,true);}
	private boolean use(Vec3d start,Vec3d end,EntityPlayer actor,boolean emergencyOnly){
		// Both ray ends are moved into the unrotated local frame of the design data.
		prepare();start=CockpitData.unrotate(start,facing());end=CockpitData.unrotate(end,facing());
		if(!emergencyOnly&&design.equals("cockpit")){
		// The two buttons ride with the seat, so the ray is shifted back by the slide.
		Vec3d buttonStart=start.func_72441_c(0,0,-seatSlide(0)),buttonEnd=end.func_72441_c(0,0,-seatSlide(0));
		if(new AxisAlignedBB(1.646875,0.653125,0.08125,1.790625,0.6875,0.175).func_72327_a(buttonStart,buttonEnd)!=null){toggleScreens();return true;}
		if(new AxisAlignedBB(0.175,0.653125,0.6,0.31875,0.6875,0.69375).func_72327_a(buttonStart,buttonEnd)!=null){toggleSeat(actor);return true;}}
		CockpitData.Surface nearest=null;double[] uv=null;
		for(CockpitData.Surface surface:data().surfaces){
			// Skips inactive displays, plus those showing neither a split screen, a textured touch
			// surface, nor a choice of -2 or below.
			if(!display(surface.id).active||!(display(surface.id).split||"touch".equals(surface.role)&&display(surface.id).texture>=0||display(surface.id).texture<=-2))continue;
			double offset="screen".equals(surface.role)?-.75*screens(0):0,slide=design.equals("cockpit")&&surface.id.equals("touch_right_keyboard")?seatSlide(0):0;
			// Screens are tested in their lowered position and the right keyboard with the seat.
			// Screen hits below local height 0.65625 are dropped, and the smallest ray fraction
			// (hit[2]) wins.
			double[] hit=surface.hit(start.func_72441_c(0,-offset,-slide),end.func_72441_c(0,-offset,-slide));if(hit!=null&&"screen".equals(surface.role)&&surface.origin.field_72448_b+surface.u.field_72448_b*hit[0]+surface.v.field_72448_b*hit[1]+offset<.65625)hit=null;if(hit!=null&&(uv==null||hit[2]<uv[2])){nearest=surface;uv=hit;}}
		// A lever wins when its squared distance is below that of the surface hit point; the
		// emergency path never accepts a lever.
		ControlHit lever=controlHitLocal(start,end);if(lever!=null&&(uv==null||lever.distance<start.func_72436_e(start.func_178787_e(end.func_178788_d(start).func_186678_a(uv[2]))))){if(emergencyOnly)return false;Control c=control(lever.id);c.activate(c.nextColumn());return true;}
		// v below 0.5 is the bottom half, and v is rescaled within the half: 0.3 becomes bottom
		// 0.6, and 0.8 becomes top 0.6.
		if(nearest==null)return false;Display screen=display(nearest.id);boolean bottom=screen.split&&uv[1]<.5;
		if(screen.split){nearest=nearest.half(bottom);uv[1]=uv[1]*2-(bottom?0:1);}
		int choice=screen.choice(bottom);
		if(VehicleInstrument.interactive(choice)){
			// uv is converted to panel pixels 128 wide and the instrument's height tall, with v
			// flipped.
			int action=VehicleStatus.panelAction(choice,VehicleInstrument.forChoice(choice).cockpitHeight(screen.split,"touch".equals(nearest.role),0),uv[0]*128,(1-uv[1])*VehicleInstrument.forChoice(choice).cockpitHeight(screen.split,"touch".equals(nearest.role),0));
			// The emergency path accepts only action 6, and the normal path refuses action 6.
			if(emergencyOnly!=(action==6))return false;
			if(action>=0)VehicleStatus.activate(field_145850_b,field_174879_c,actor,action);return true;
		}
		// A passive instrument absorbs the click, except on the emergency path.
		if(VehicleInstrument.includes(choice))return !emergencyOnly;
		if(!emergencyOnly&&(choice==-2||"touch".equals(nearest.role)&&choice>=0)){
			CockpitScreenLayout layout=new CockpitScreenLayout(nearest,screen.count(bottom));if(layout.rows==0)return true;
			// The bottom half's rows start at 3; slider rows get the layout's snapped column.
			Control c=control(nearest.id+"/"+((bottom?3:0)+layout.row(uv[1])));c.activate(c.kind==1?layout.sliderColumn(uv[0]):uv[0]);return true;
		}
		return false;
	}

	/** Configuration page of the nearest surface or control hit by the ray, or 0. */
	public int configurationPage(Vec3d start,Vec3d end){prepare();start=CockpitData.unrotate(start,facing());end=CockpitData.unrotate(end,facing());int base=(data().seat==null?0:1)+1,index=-1;double distance=Double.POSITIVE_INFINITY;
		for(int i=0;i<data().surfaces.size();i++){CockpitData.Surface surface=data().surfaces.get(i);double lift="screen".equals(surface.role)?-.75*screens(0):0,slide=design.equals("cockpit")&&surface.id.equals("touch_right_keyboard")?seatSlide(0):0;
			double[]hit=surface.hit(start.func_72441_c(0,-lift,-slide),end.func_72441_c(0,-lift,-slide));if(hit==null||!"screen".equals(surface.role)||!(surface.origin.field_72448_b+surface.u.field_72448_b*hit[0]+surface.v.field_72448_b*hit[1]+lift<.65625)){if(hit!=null){double d=start.func_72436_e(start.func_178787_e(end.func_178788_d(start).func_186678_a(hit[2])));if(d<distance){distance=d;index=i;}}}}
		// A control wins only when it is closer than the nearest counted surface; its page follows
		// its position in the controls list.
		ControlHit grip=controlHitLocal(start,end);if(grip!=null&&grip.distance<distance)for(int i=0;i<controls.size();i++)if(controls.get(i).id.equals(grip.id))return base+displays.size()+i;
		return index<0?0:base+index;
	}

	private static final class ControlHit{String id;Vec3d point;double distance;ControlHit(String id,Vec3d point,double distance){this.id=id;this.point=point;this.distance=distance;}}
	private ControlHit controlHitLocal(Vec3d start,Vec3d end){ControlHit nearest=null;
		// Pivots follow the seat slide. Non-throttle levers sit back by level/5/16, so level 15
		// means 3/16.
		for(Map.Entry<String,Vec3d>part:data().pivots.entrySet()){boolean throttle=part.getKey().startsWith("throttle_");Vec3d p=part.getValue().func_72441_c(0,0,seatSlide(0)-(throttle?0:control(part.getKey()).level/5.0/16.0));
			// A throttle's ray is turned about x into the lever frame; step 0 tilts it 22.5
			// degrees and step 1 tilts it 0.
			Vec3d a=start.func_178788_d(p),b=end.func_178788_d(p);double angle=throttle?Math.toRadians(22.5-control(part.getKey()).step()*22.5):0,c=Math.cos(angle),s=Math.sin(angle);if(throttle){a=new Vec3d(a.field_72450_a,a.field_72448_b*c+a.field_72449_c*s,a.field_72449_c*c-a.field_72448_b*s);b=new Vec3d(b.field_72450_a,b.field_72448_b*c+b.field_72449_c*s,b.field_72449_c*c-b.field_72448_b*s);}
			AxisAlignedBB bounds=throttle?new AxisAlignedBB(-0.075,-0.025,-0.078,0.075,0.335,0.078):new AxisAlignedBB(-0.04,-0.03,-0.047,0.04,0.15,0.047);
			RayTraceResult hit=bounds.func_72327_a(a,b);
			// The hit point is turned back and offset by the pivot; the nearest hit by squared
			// distance is kept.
			if(hit!=null){Vec3d v=hit.field_72307_f;Vec3d point=(throttle?new Vec3d(v.field_72450_a,v.field_72448_b*c-v.field_72449_c*s,v.field_72448_b*s+v.field_72449_c*c):v).func_178787_e(p);double distance=start.func_72436_e(point);if(nearest==null||distance<nearest.distance)nearest=new ControlHit(part.getKey(),point,distance);}}return nearest;}
	/** World-space hit on the nearest cockpit control. */
	public RayTraceResult controlRay(Vec3d start,Vec3d end){ControlHit hit=controlHitLocal(CockpitData.unrotate(start,facing()),CockpitData.unrotate(end,facing()));return hit==null?null:new RayTraceResult(CockpitData.rotate(hit.point,facing()),EnumFacing.UP,field_174879_c);} 

	/**
	 * prepare() runs before listing, so an unused tile still writes its full set of displays and
	 * controls.
	 */
	@Override public NBTTagCompound func_189515_b(NBTTagCompound tag){super.func_189515_b(tag);screenLift.write(tag,"CockpitScreenLift");seatSlide.write(tag,"CockpitSeatSlide");
	tag.func_74772_a("CockpitScreenButton",screenButtonUntil);tag.func_74772_a("CockpitSeatButton",seatButtonUntil);
		tag.func_74778_a("CockpitDesign",design);tag.func_74768_a("CockpitThrottles",throttleCount);tag.func_74768_a("CockpitSideTexture",sideTexture);prepare();NBTTagList screens=new NBTTagList();
		for(Display d:displays)screens.func_74742_a(d.write());tag.func_74782_a("CockpitDisplays",screens);NBTTagList outputs=new NBTTagList();for(Control c:controls)outputs.func_74742_a(c.write());tag.func_74782_a("CockpitControls",outputs);return tag;}

	/**
	 * Old registrations are dropped before the ids are rebuilt. A missing design keeps the current
	 * one; a bad side texture becomes -1; the throttle count is 1 only when exactly 1 was saved.
	 */
	@Override public void func_145839_a(NBTTagCompound unsafe){NBTTagCompound tag=TransmitterSlots.normalize(unsafe);if(ordinary())for(Control c:controls)RedstoneChannels.unregister(c);super.func_145839_a(tag);design=tag.func_150297_b("CockpitDesign",8)?tag.func_74779_i("CockpitDesign"):design;CockpitData.get(design);screenLift.read(tag,"CockpitScreenLift");seatSlide.read(tag,"CockpitSeatSlide");screenButtonUntil=tag.func_74763_f("CockpitScreenButton");seatButtonUntil=tag.func_74763_f("CockpitSeatButton");sideTexture=tag.func_150297_b("CockpitSideTexture",3)?tag.func_74762_e("CockpitSideTexture"):-1;if(sideTexture<-1||sideTexture>=ScreenHousingTextures.IDS.length)sideTexture=-1;throttleCount=tag.func_150297_b("CockpitThrottles",3)&&tag.func_74762_e("CockpitThrottles")==1?1:2;displays.clear();controls.clear();prepare();
		// At most 32 displays and 64 controls are read; entries with unknown ids are ignored.
		NBTTagList screens=tag.func_150295_c("CockpitDisplays",10);for(int i=0;i<Math.min(32,screens.func_74745_c());i++){NBTTagCompound saved=screens.func_150305_b(i);Display d=display(saved.func_74779_i("Id"));if(d!=null)d.read(saved);}
		NBTTagList outputs=tag.func_150295_c("CockpitControls",10);for(int i=0;i<Math.min(64,outputs.func_74745_c());i++){NBTTagCompound saved=outputs.func_150305_b(i);Control c=control(saved.func_74779_i("Id"));if(c!=null)c.read(saved);}
		// Registers again only when this tile is the one at its position.
		initializeControls();if(ordinary()&&field_145850_b.func_175625_s(field_174879_c)==this)for(Control c:controls)RedstoneChannels.register(c);}
	/**
	 * Without a live block, a unit box at the position is used; otherwise the design bounds are
	 * rotated and grown by 0.05.
	 */
	@Override public AxisAlignedBB getRenderBoundingBox(){return hasLiveBlock()?CockpitData.rotate(data().bounds,facing()).func_186670_a(field_174879_c).func_186662_g(.05):new AxisAlignedBB(field_174879_c);}
}
