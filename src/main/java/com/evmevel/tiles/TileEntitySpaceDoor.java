/*
 * Stores a door body as a SpaceDoorData value replaced whole on each setting, next to artwork,
 * glass, frame, depth, panel, security, iris and channel fields. Most setters end in changed(),
 * which marks the tile, drops fluid geometry and the prepared chunk mesh, sends a block update and
 * runs updatePower through the BlockVandorDoor. Two embedded TileEntityTokenSlot readers follow
 * this tile's world and position, are configured from securityMode and securityAllowed, and report
 * back through securityChanged and toggleCredential. writeSettings and readSettings serve both
 * saves and item copies, and reads clamp every field. Channel registration happens only for the
 * lower half, on the server.
 */
package com.evmevel.tiles;

import com.evmevel.blocks.BlockConfigurableSpaceDoor;
import com.evmevel.blocks.BlockVandorDoor;
import com.evmevel.blocks.ContainedFluids;
import com.evmevel.blocks.DoorChunkState;
import com.evmevel.items.ConfigurationAccess;
import com.evmevel.persistence.NbtPrimitiveData;
import com.evmevel.persistence.RedstoneData;
import com.evmevel.persistence.SpaceDoorData;
import com.evmevel.redstone.ChannelList;
import com.evmevel.redstone.RedstoneChannelMember;
import com.evmevel.redstone.RedstoneChannels;
import com.evmevel.render.DoorPanelSplit;
import com.evmevel.render.SpaceDoorControlPanel;
import com.evmevel.render.SpaceDoorModels;

import net.minecraft.block.BlockDoor;
import net.minecraft.block.state.IBlockState;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.network.NetworkManager;
import net.minecraft.network.play.server.SPacketUpdateTileEntity;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.EnumHand;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.Vec3d;
import net.minecraft.world.World;

/**
 * The programmable door's tile: body settings (SpaceDoorData), artwork, glass, frame, placement
 * depth, control panel and security readers, wireless channels and contained fluids. The lower half
 * holds the control role; settings changes resend the block and re-evaluate the door's power.
 */
public class TileEntitySpaceDoor extends TileEntitySlidingDoor {
	public static final String[] DESIGNS = SpaceDoorModels.DESIGNS;
	public static final int DEFAULT_IRIS_BLADES = 5;

	public final FrameAppearance frameAppearance = new FrameAppearance();
	/**
	 * Built with this tile, and told to drop its geometry on every settings change.
	 */
	public final ContainedFluids fluids = new ContainedFluids(this);
	/** Render-side prepared chunk mesh; null when none is prepared. */
	public volatile DoorChunkState chunkState;

	private SpaceDoorData door;
	/**
	 * -1 means no artwork; setFaceTexture refuses anything lower.
	 */
	private int faceTexture = -1;
	/**
	 * -1 means unset, so the tiled flag decides the layout.
	 */
	private int rawLayout = -1;
	private boolean tileTexture;
	private int depth;
	/**
	 * Kept even while the panel is off; panelMode() derives the effective mode from it, the panel
	 * flag and the depth.
	 */
	private int rawPanelMode = 1;
	private int securityMode;
	/**
	 * A 7-bit mask; all bits (127) make the readers accept any company.
	 */
	private int securityAllowed = 127;
	private int irisBlades = DEFAULT_IRIS_BLADES;
	private boolean diagonalFrameCorners;
	private DoorGlassAppearance glass = DoorGlassAppearance.DEFAULT;
	private ChannelList channels = ChannelList.EMPTY;
	private boolean channelSignal;
	private boolean securityToggled;
	private int waterOutlets;
	/**
	 * Index 0 serves the single panel; index 1 counts only when both faces carry a panel.
	 */
	private final TileEntityTokenSlot[] readers = new TileEntityTokenSlot[2];

	public TileEntitySpaceDoor() {
		// TileEntityLargeProgrammableDoor instances start with design 23, others with design 2.
		boolean large = this instanceof TileEntityLargeProgrammableDoor;
		// In configure order: design, detail 1, framed, direction 0, not middle, not sliding,
		// hinges, trigger 0, panel on.
		door = new SpaceDoorData(large ? 23 : 2, 1, true, 0, false, false, true, 0, true);
		// Depth 1 agrees with middle off; depth 0 is the centred depth that goes with middle on.
		depth = 1;
		for (int side = 0; side < 2; side++)
			readers[side] = new TileEntityTokenSlot(false).forDoor(this, side);
	}

	protected boolean large() {
		return false;
	}

	// ── Validation ──

	public static boolean valid(int design, int detail) {
		// Detail must be 0, 1 or 2, and the design an index into DESIGNS.
		return design >= 0 && design < DESIGNS.length && detail >= 0 && detail < 3;
	}

	public static boolean validSlideDirection(int direction) {
		return SpaceDoorData.validDirection(direction, true);
	}

	/** Diagonal frame corners need a frame and no iris. */
	public static boolean acceptsDiagonalFrame(boolean framed, boolean sliding, int direction) {
		// Directions 5 and 6 on a sliding door are the iris motions, which take no diagonal frame.
		return framed && !(sliding && (direction == 5 || direction == 6));
	}

	/** Ordinary doors take designs below 21 and 29; large doors every design. */
	public boolean acceptsDesign(int design) {
		// Design 25 is accepted only on a large door; 29 on any door.
		return design >= 0 && design < DESIGNS.length && (large() || design < 21 || design == 29);
	}

	public boolean acceptsSlideDirection(int direction) {
		return SpaceDoorData.validDirection(direction, large());
	}

	/**
	 * Model index of a door body: design and detail, then the frame, middle, sliding, direction and
	 * hinge flags.
	 */
	public static int metadata(int design, int detail, boolean framed, boolean middle, boolean sliding, int direction,
			boolean hinges) {
		// A mixed-radix index, so each field must stay in its range or indices collide. Design 2,
		// detail 1, direction 0, framed, not middle, not sliding, hinges gives
		// ((((7*7+0)*2+1)*2+0)*4)+1 = 793.
		return ((((design * 3 + detail) * 7 + direction) * 2 + (framed ? 1 : 0)) * 2 + (middle ? 1 : 0)) * 4
				+ (sliding ? 2 : 0) + (hinges ? 1 : 0);
	}

	/** Model index of one leaf part of this door; open and right select the leaf pose and side. */
	public int metadata(boolean open, boolean right, int part) {
		// Extends the body index with side, pose and part: from 793, left, open, part 2 gives
		// (793*2+0)*8+4+2 = 12694. Part is held to 0..3.
		return (metadata(door.design, door.detail, door.framed, door.middle, door.sliding, door.direction,
				door.hinges) * 2 + (right ? 1 : 0)) * 8 + (open ? 4 : 0) + Math.max(0, Math.min(3, part));
	}

	// ── Body settings ──

	public int getDesign() { return door.design; }
	public int getDetail() { return door.detail; }
	public boolean isFramed() { return door.framed; }
	public int getSlideDirection() { return door.direction; }
	public boolean isMiddle() { return door.middle; }
	public boolean isSliding() { return door.sliding; }
	public boolean hasHinges() { return door.hinges; }
	public int getTrigger() { return door.trigger; }
	public boolean hasPanel() { return door.panel; }

	public void configure(int design, int detail, boolean framed) {
		configure(design, detail, framed, door.direction, door.middle, door.sliding, door.hinges, door.trigger,
				door.panel);
	}

	public void configure(int design, int detail, boolean framed, int direction, boolean middle, boolean sliding) {
		configure(design, detail, framed, direction, middle, sliding, door.hinges, door.trigger, door.panel);
	}

	public void configure(int design, int detail, boolean framed, int direction, boolean middle, boolean sliding,
			boolean hinges) {
		configure(design, detail, framed, direction, middle, sliding, hinges, door.trigger, door.panel);
	}

	public void configure(int design, int detail, boolean framed, int direction, boolean middle, boolean sliding,
			boolean hinges, int trigger) {
		configure(design, detail, framed, direction, middle, sliding, hinges, trigger, door.panel);
	}

	public void configure(int design, int detail, boolean framed, int direction, boolean middle, boolean sliding,
			boolean hinges, int trigger, boolean panel) {
		// Any invalid value drops the whole call without a change.
		if (!valid(design, detail) || !acceptsSlideDirection(direction) || !SpaceDoorData.validTrigger(trigger))
			return;
		door = new SpaceDoorData(design, detail, framed, direction, middle, sliding, hinges, trigger, panel);
		changed();
	}

	public boolean iris() {
		return door.sliding && (door.direction == 5 || door.direction == 6);
	}

	public boolean fullIris() {
		return door.sliding && door.direction == 6;
	}

	/** X-split: a large sliding door with direction 3. */
	public boolean isXSplit() {
		return large() && door.sliding && door.direction == 3;
	}

	public DoorPanelSplit panelSplit() {
		return door.sliding ? DoorPanelSplit.forDirection(door.direction) : null;
	}

	public int irisBlades() { return irisBlades; }

	/** -1 leaves the count unchanged; other counts outside 4..8 are refused. */
	public void setIrisBlades(int blades) {
		// A count equal to the current one sends no update.
		if (blades < 4 || blades > 8 || blades == irisBlades) return;
		irisBlades = blades;
		changed();
	}

	public boolean diagonalFrame() {
		// The stored flag is kept but reported only for a framed, non-iris door.
		return diagonalFrameCorners && door.framed && !iris();
	}

	public void setDiagonalFrame(boolean diagonal) {
		if (diagonalFrameCorners == diagonal) return;
		diagonalFrameCorners = diagonal;
		changed();
	}

	/** A small door takes 9 ticks and a large one 12; an iris half as long again, a full iris four times. */
	public int openingTicks() {
		int base = large() ? 12 : 9;
		// Integer maths: a small iris takes 9*3/2 = 13 ticks and a full iris 36; a large door
		// takes 18 and 48.
		return !iris() ? base : fullIris() ? base * 4 : base * 3 / 2;
	}

	public int closingTicks() {
		return openingTicks();
	}

	// ── Artwork ──

	public int getFaceTexture() { return faceTexture; }

	public void setFaceTexture(int choice) {
		if (choice < -1 || faceTexture == choice) return;
		faceTexture = choice;
		changed();
	}

	public int getTextureLayout() {
		// Unset layout reports 1 when tiled, otherwise 0.
		return rawLayout < 0 ? (tileTexture ? 1 : 0) : rawLayout;
	}

	/** A negative layout means unset: the tiled flag then decides. */
	public void setTextureLayout(int layout) {
		// Layouts above 2 are refused and any negative is stored as -1; layout 1 also sets the
		// tiled flag, 0 and 2 clear it.
		if (layout > 2 || layout == rawLayout) return;
		rawLayout = layout < 0 ? -1 : layout;
		if (layout >= 0) tileTexture = layout == 1;
		changed();
	}

	public void setTileTexture(boolean tiled) {
		if (tileTexture == tiled) return;
		tileTexture = tiled;
		changed();
	}

	// ── Glass ──

	public DoorGlassAppearance glassAppearance() { return glass; }

	public void setGlassAppearance(DoorGlassAppearance appearance) {
		// Null restores the default appearance.
		DoorGlassAppearance next = appearance == null ? DoorGlassAppearance.DEFAULT : appearance;
		if (glass.equals(next)) return;
		glass = next;
		changed();
	}

	public boolean hasGlassOverride() {
		return glass.material != DoorGlassAppearance.ORIGINAL;
	}

	/** Glass shows in the Reactor artwork and in company glass. */
	public boolean hasGlass() {
		return reactorGlass() || hasCompanyGlass();
	}

	private boolean reactorGlass() {
		return faceTexture >= 0 && ScreenHousingTextures.validChoice(faceTexture)
				&& ScreenHousingTextures.reactorArtwork(faceTexture);
	}

	/** The Light designs of the company door artwork have window openings. */
	public boolean hasCompanyGlass() {
		if (faceTexture < 0 || !ScreenHousingTextures.validChoice(faceTexture)) return false;
		int choice = ScreenHousingTextures.canonicalChoice(faceTexture);
		// A choice outside IDS yields an empty id, which fails both tests.
		String id = choice >= 0 && choice < ScreenHousingTextures.IDS.length ? ScreenHousingTextures.IDS[choice] : "";
		return id.startsWith("company_doors/") && id.endsWith("/light");
	}

	/** Glazed doors also draw in the translucent pass. */
	@Override
	public boolean shouldRenderInPass(int pass) {
		// Pass 0 always; pass 1 only for a glazed door.
		return pass == 0 || pass == 1 && hasGlass();
	}

	/** Only the Reactor artwork's glass takes a selected appearance. */
	public boolean supportsGlassAppearance() {
		return reactorGlass();
	}

	/** Selected glass owns the leaf depth; the original glass stays see-through. */
	public boolean opaqueGlass() {
		return reactorGlass() && hasGlassOverride();
	}

	// ── Placement ──

	public int placementDepth() { return depth; }

	public void setPlacementDepth(int value) {
		// Outside 0..2 is refused. An equal depth still proceeds when the middle flag disagrees
		// with it, so the two are brought back in line.
		if (value < 0 || value > 2 || depth == value && door.middle == (value == 0)) return;
		depth = value;
		// The middle flag follows the centred depth.
		if (door.middle != (value == 0))
			door = new SpaceDoorData(door.design, door.detail, door.framed, door.direction, value == 0, door.sliding,
					door.hinges, door.trigger, door.panel);
		changed();
	}

	public double positionOffset() {
		return SpaceDoorData.positionOffset(door.sliding, door.framed, door.hinges, depth);
	}

	/** 0 without a panel; 2 (both faces) only at the centred depth; otherwise 1. */
	public int panelMode() {
		// A stored mode 2 at depth 1 reports 1.
		return !door.panel ? 0 : rawPanelMode == 2 && depth == 0 ? 2 : 1;
	}

	/** Mode 0 removes the panel (unless the door is secured), 1 shows one, 2 both at the centred depth. */
	public void setPanelMode(int mode) {
		if (mode < 0 || mode > 2) return;
		// A secured door cannot drop its panel, so mode 0 becomes 1.
		if (securityMode > 0 && mode == 0) mode = 1;
		boolean panel = mode > 0;
		// Nothing to update when both the mode and the panel flag already match.
		if (rawPanelMode == mode && door.panel == panel) return;
		rawPanelMode = mode;
		if (door.panel != panel)
			door = new SpaceDoorData(door.design, door.detail, door.framed, door.direction, door.middle, door.sliding,
					door.hinges, door.trigger, panel);
		changed();
	}

	// ── Security ──

	public int securityMode() { return securityMode; }
	public boolean securityToggle() { return securityToggled; }

	/** Mode 1 maps the readers to pulse (3), 3 to timed (1), 4 to toggle (2); others retain (0). */
	public static int securityBehavior(int mode) {
		// The mapped value becomes each reader's behaviour.
		return mode == 1 ? 3 : mode == 3 ? 1 : mode == 4 ? 2 : 0;
	}

	public void configureSecurity(int mode, int allowed) {
		// Mode is clamped to 0..4 and allowed to 7 bits before singleCompany.
		mode = Math.max(0, Math.min(4, mode));
		allowed = TileEntityTokenSlot.singleCompany(allowed & 0x7f);
		// The toggle resets only when the mode or the allowed set actually changes.
		if (mode != securityMode || allowed != securityAllowed) securityToggled = false;
		securityMode = mode;
		securityAllowed = allowed;
		// A secured door always shows a panel.
		if (mode > 0 && !door.panel) {
			door = new SpaceDoorData(door.design, door.detail, door.framed, door.direction, door.middle, door.sliding,
					door.hinges, door.trigger, true);
			// Raised to at least 1 so panelMode() reports the new panel.
			rawPanelMode = Math.max(1, rawPanelMode);
		}
		// Readers are configured after mode and mask are stored, so they see the new values.
		configureReaders();
		changed();
	}

	private void configureReaders() {
		for (TileEntityTokenSlot reader : readers)
			reader.configure(securityAllowed == 127, securityAllowed, securityBehavior(securityMode));
	}

	public TileEntityTokenSlot keyReader() {
		return keyReader(0);
	}

	public TileEntityTokenSlot keyReader(int side) {
		// Any side other than 1 maps to the first reader.
		return readers[side == 1 ? 1 : 0];
	}

	/** Only the lower half of a door carries the security state. */
	public boolean isSecurityRoot() {
		// Without a world, or on a block that is not a BlockDoor, the tile counts as root.
		if (field_145850_b == null) return true;
		IBlockState state = field_145850_b.func_180495_p(field_174879_c);
		return !(state.func_177230_c() instanceof BlockDoor)
				|| state.func_177229_b(BlockDoor.field_176523_O) == BlockDoor.EnumDoorHalf.LOWER;
	}

	public boolean hasReturningCredential() {
		return readers[0].returning() || readers[1].returning();
	}

	public boolean securityOpen() {
		if (securityMode <= 0) return false;
		// The rear reader opens the door only when both faces carry a panel.
		return readers[0].getOutputLevel() > 0 || panelMode() == 2 && readers[1].getOutputLevel() > 0;
	}

	public boolean holdingCredential(EntityPlayer player, EnumHand hand) {
		// Only the first reader is asked whether it accepts the held item.
		return securityMode > 0 && readers[0].accepts(player.func_184586_b(hand));
	}

	public boolean usableReader(EntityPlayer player) {
		return field_145850_b != null && !func_145837_r() && player.field_70170_p == field_145850_b
				&& isSecurityRoot() && ConfigurationAccess.canEditDialog(player, field_145850_b, field_174879_c);
	}

	public boolean usable(EntityPlayerMP player) {
		return field_145850_b != null && !func_145837_r() && field_145850_b.func_175625_s(field_174879_c) == this
				&& ConfigurationAccess.canEditDialog(player, field_145850_b, field_174879_c);
	}

	/** Called by the readers whenever their output may have changed. */
	public void securityChanged() {
		// Only marks and re-evaluates power; the block and chunk mesh are left alone.
		func_70296_d();
		updatePower();
	}

	/** A toggle-mode reader flips the door's toggle. */
	public void toggleCredential() {
		securityToggled = !securityToggled;
		// Marks the tile only; power is not re-evaluated here.
		func_70296_d();
	}

	/** Position across the door's width inside the block, measured from the side the facing gives. */
	private static double normal(EnumFacing front, double x, double z) {
		// Gives the hit point as a 0..1 position across the door width for the facing.
		switch (front) {
		case NORTH: return 1.0 - z;
		case SOUTH: return z;
		case WEST: return 1.0 - x;
		default: return x;
		}
	}

	/** With two panels (mode 2) the hit goes to the nearer panel centre; a tie goes to side 0. */
	public int readerIndex(Vec3d hit) {
		// With one panel every hit goes to reader 0.
		if (panelMode() != 2) return 0;
		double n = normal(facing(), hit.field_72450_a - field_174879_c.func_177958_n(),
				hit.field_72449_c - field_174879_c.func_177952_p());
		// First panel centre in block units: the panel edge from z0 plus 1.5 sixteenths, shifted
		// by the door's offset; the second panel sits mirrored at 1 - first.
		double first = (SpaceDoorControlPanel.z0(door.sliding, depth == 2) + 1.5) / 16.0 + positionOffset();
		return Math.abs(n - first) <= Math.abs(n - (1.0 - first)) ? 0 : 1;
	}

	/**
	 * True when the click lands on the control panel: on the side face the panel shows on, inside
	 * the configured panel band measured from the lower half.
	 */
	public boolean readerHit(Vec3d hit, EnumFacing face) {
		if (field_145850_b == null) return false;
		IBlockState state = field_145850_b.func_180495_p(field_174879_c);
		// Only BlockVandorDoor blocks carry a panel.
		if (!(state.func_177230_c() instanceof BlockVandorDoor)) return false;
		IBlockState actual = state.func_185899_b(field_145850_b, field_174879_c);
		SpaceDoorControlPanel.Side side = BlockConfigurableSpaceDoor.panelSide(field_145850_b, field_174879_c, actual);
		// No panel side means no reader hit.
		if (side == SpaceDoorControlPanel.Side.NONE) return false;
		EnumFacing front = facing();
		EnumFacing panelFace = side == SpaceDoorControlPanel.Side.RIGHT ? front.func_176746_e() : front.func_176735_f();
		// Only the side face the panel shows on counts.
		if (face != panelFace) return false;
		// Height is measured from the bottom of this block's position.
		return SpaceDoorControlPanel.containsConfigured(door.sliding, depth == 2, panelMode(), securityMode,
				positionOffset(), normal(front, hit.field_72450_a - field_174879_c.func_177958_n(),
						hit.field_72449_c - field_174879_c.func_177952_p()),
				hit.field_72448_b - field_174879_c.func_177956_o(), 1.0);
	}

	public boolean useSecurity(EntityPlayer player, EnumHand hand) {
		return useSecurity(player, hand, 0);
	}

	/** Hands a credential to one reader, or takes a retained one back with an empty hand. */
	public boolean useSecurity(EntityPlayer player, EnumHand hand, int side) {
		TileEntityTokenSlot reader = keyReader(side);
		// Client calls and refusals still return true, so the use counts as handled.
		if (field_145850_b == null || field_145850_b.field_72995_K) return true;
		if (!reader.func_70300_a(player)) return true;
		ItemStack held = player.func_184586_b(hand);
		// An empty hand takes back a held credential unless the reader is empty or returning it;
		// what the inventory cannot take is dropped.
		if (held.func_190926_b()) {
			if (!reader.func_191420_l() && !reader.returning()) {
				ItemStack taken = reader.func_70304_b(0);
				if (!player.field_71071_by.func_70441_a(taken) && !taken.func_190926_b()) player.func_71019_a(taken, false);
			}
			return true;
		}
		if (!reader.accepts(held)) return true;
		// An unauthorized item is rejected and stays in the hand.
		if (!reader.authorized(held)) {
			reader.reject();
			return true;
		}
		// An occupied reader ignores a new item.
		if (!reader.func_191420_l()) return true;
		// Behaviours 2 and 3 (toggle and pulse) both go through insertToggle.
		if (reader.behavior >= 2) {
			reader.insertToggle(player, held);
			return true;
		}
		// A one-item copy goes into the reader; unless field_75098_d is set, the held stack
		// shrinks by one.
		ItemStack inserted = held.func_77946_l();
		inserted.func_190920_e(1);
		reader.func_70299_a(0, inserted);
		if (!player.field_71075_bZ.field_75098_d) held.func_190918_g(1);
		return true;
	}

	// ── Water ──

	public int waterOutlets() { return waterOutlets; }

	public void setWaterOutlets(int mask) {
		// Only the low 8 bits are kept; the change marks the tile but sends no block update.
		if (waterOutlets != (mask & 255)) {
			waterOutlets = mask & 255;
			func_70296_d();
		}
	}

	// ── Pairing ──

	protected EnumFacing facing() {
		// NORTH is the fallback without a world or on a block that is not a BlockDoor.
		if (field_145850_b == null) return EnumFacing.NORTH;
		IBlockState state = field_145850_b.func_180495_p(field_174879_c);
		return state.func_177230_c() instanceof BlockDoor ? state.func_177229_b(BlockDoor.field_176520_a) : EnumFacing.NORTH;
	}

	/**
	 * The lower half of the paired leaf of a double door, or null: it stands on the side opposite
	 * the hinge (clockwise of the facing for a left hinge), is complete, faces the same way and has
	 * the other hinge. Read from the raw halves, so the actual state may call it.
	 */
	public BlockPos mate() {
		if (field_145850_b == null) return null;
		IBlockState state = field_145850_b.func_180495_p(field_174879_c);
		if (!(state.func_177230_c() instanceof BlockVandorDoor)) return null;
		// An upper half looks at the block below for its lower half.
		BlockPos lower = state.func_177229_b(BlockDoor.field_176523_O) == BlockDoor.EnumDoorHalf.UPPER
				? field_174879_c.func_177977_b() : field_174879_c;
		if (!complete(lower, state.func_177230_c())) return null;
		EnumFacing facing = field_145850_b.func_180495_p(lower).func_177229_b(BlockDoor.field_176520_a);
		BlockDoor.EnumHingePosition hinge = field_145850_b.func_180495_p(lower.func_177984_a()).func_177229_b(BlockDoor.field_176521_M);
		// A left hinge looks clockwise of the facing, a right hinge counter-clockwise.
		BlockPos other = lower.func_177972_a(hinge == BlockDoor.EnumHingePosition.LEFT ? facing.func_176746_e() : facing.func_176735_f());
		if (!complete(other, state.func_177230_c())) return null;
		// The mate must face the same way and have the opposite hinge.
		return field_145850_b.func_180495_p(other).func_177229_b(BlockDoor.field_176520_a) == facing
				&& field_145850_b.func_180495_p(other.func_177984_a()).func_177229_b(BlockDoor.field_176521_M) != hinge
				? other : null;
	}

	/** Both halves loaded and of the block, lower below upper. */
	private boolean complete(BlockPos lower, net.minecraft.block.Block block) {
		// Both halves must be loaded before their states are read.
		if (!field_145850_b.func_175667_e(lower) || !field_145850_b.func_175667_e(lower.func_177984_a())) return false;
		IBlockState bottom = field_145850_b.func_180495_p(lower), top = field_145850_b.func_180495_p(lower.func_177984_a());
		return bottom.func_177230_c() == block && top.func_177230_c() == block
				&& bottom.func_177229_b(BlockDoor.field_176523_O) == BlockDoor.EnumDoorHalf.LOWER
				&& top.func_177229_b(BlockDoor.field_176523_O) == BlockDoor.EnumDoorHalf.UPPER;
	}

	// ── Redstone ──

	@Override public TileEntity channelTile() { return this; }
	@Override public int getRedstoneChannel() { return channels.first(); }

	@Override
	public void setRedstoneChannel(int channel) {
		setRedstoneChannels(channel > 0 ? ChannelList.of(channel) : ChannelList.EMPTY);
	}

	@Override public ChannelList getRedstoneChannels() { return channels; }

	@Override
	public void setRedstoneChannels(ChannelList next) {
		// Null is ignored here rather than taken as empty; the change marks the tile but sends no
		// block update.
		if (next == null || next.equals(channels)) return;
		ChannelList previous = channels;
		channels = next;
		func_70296_d();
		if (field_145850_b != null && !field_145850_b.field_72995_K) RedstoneChannels.channelChanged(this, previous);
	}

	/** The signal at either half of the door counts. */
	@Override
	public boolean hasLocalRedstoneSignal() {
		if (field_145850_b == null) return false;
		IBlockState state = field_145850_b.func_180495_p(field_174879_c);
		BlockPos lower = state.func_177230_c() instanceof BlockDoor
				&& state.func_177229_b(BlockDoor.field_176523_O) == BlockDoor.EnumDoorHalf.UPPER
				? field_174879_c.func_177977_b() : field_174879_c;
		// Power at either the lower or the upper half counts.
		return field_145850_b.func_175640_z(lower) || field_145850_b.func_175640_z(lower.func_177984_a());
	}

	@Override
	public void setChannelSignal(boolean on) {
		// An unchanged signal does not re-evaluate the door.
		if (channelSignal == on) return;
		channelSignal = on;
		updatePower();
	}

	public boolean isChannelSignalPowered() {
		return channelSignal;
	}

	/** Re-evaluates the door after a local input (redstone, reader or channel) changed. */
	public void localInputChanged() {
		updatePower();
	}

	protected void updatePower() {
		// Only the server asks the block to re-evaluate its redstone state.
		if (field_145850_b == null || field_145850_b.field_72995_K) return;
		IBlockState state = field_145850_b.func_180495_p(field_174879_c);
		if (state.func_177230_c() instanceof BlockVandorDoor)
			((BlockVandorDoor) state.func_177230_c()).updateRedstoneState(field_145850_b, field_174879_c, state);
	}

	// ── Render ──

	public void dropChunkState() {
		chunkState = null;
	}

	// ── Persistence ──

	private void changed() {
		// Marks, drops cached geometry and mesh, then sends the block and re-evaluates power, in
		// that order.
		func_70296_d();
		fluids.invalidateGeometry();
		dropChunkState();
		if (field_145850_b != null) {
			IBlockState state = field_145850_b.func_180495_p(field_174879_c);
			field_145850_b.func_184138_a(field_174879_c, state, state, 3);
			updatePower();
		}
	}

	@Override
	public void func_145834_a(World world) {
		super.func_145834_a(world);
		// The embedded readers follow this tile's world.
		for (TileEntityTokenSlot reader : readers) reader.func_145834_a(world);
	}

	@Override
	public void func_174878_a(BlockPos pos) {
		super.func_174878_a(pos);
		// The embedded readers follow this tile's position.
		for (TileEntityTokenSlot reader : readers) reader.func_174878_a(pos);
	}

	/** The body, artwork, glass, frame and channel settings a picked or dropped item carries. */
	public NBTTagCompound itemSettings() {
		NBTTagCompound tag = new NBTTagCompound();
		writeSettings(tag);
		// The first channel is also stored on its own next to the full list, which readSettings
		// uses as a fallback.
		tag.func_74768_a("SpaceDoorChannel", channels.first());
		return tag;
	}

	/** Settings carried by an item; security settings reconfigure the readers, channels re-register. */
	public void applyItemSettings(NBTTagCompound tag) {
		ChannelList previous = channels;
		// Snapshot taken so the readers and the channel registry are touched only when these
		// values change.
		int mode = securityMode, allowed = securityAllowed;
		readSettings(tag);
		if (mode != securityMode || allowed != securityAllowed) {
			securityToggled = false;
			configureReaders();
		}
		if (!previous.equals(channels) && field_145850_b != null && !field_145850_b.field_72995_K)
			RedstoneChannels.channelChanged(this, previous);
		changed();
	}

	private void writeSettings(NBTTagCompound tag) {
		door.write(new NbtPrimitiveData(tag));
		frameAppearance.write(tag);
		glass.write(tag);
		tag.func_74768_a("DoorFaceTexture", faceTexture);
		tag.func_74757_a("DoorTileTexture", tileTexture);
		tag.func_74768_a("DoorTextureLayout", getTextureLayout());
		tag.func_74768_a("SpaceDoorPlacementDepth", depth);
		tag.func_74768_a("DoorPanelMode", panelMode());
		tag.func_74768_a("DoorSecurityMode", securityMode);
		tag.func_74768_a("DoorSecurityAllowed", securityAllowed);
		// Written for an iris, for a non-default count, or when the key already exists so a reused
		// tag never keeps a stale count.
		if (iris() || irisBlades != DEFAULT_IRIS_BLADES || tag.func_74764_b("IrisBlades"))
			tag.func_74768_a("IrisBlades", irisBlades);
		if (diagonalFrameCorners) tag.func_74757_a("DoorDiagonalFrame", true);
		else tag.func_82580_o("DoorDiagonalFrame");
		tag.func_74783_a("RedstoneChannels", channels.toArray());
		// Marks the layout that readSettings compares against for old iris saves.
		tag.func_74768_a("SpaceDoorSchema", 4);
	}

	private void readSettings(NBTTagCompound tag) {
		SpaceDoorData read = SpaceDoorData.read(new NbtPrimitiveData(tag));
		// Small doors have no split motions.
		door = SpaceDoorData.validDirection(read.direction, large()) ? read
				: new SpaceDoorData(read.design, read.detail, read.framed, 0, read.middle, read.sliding, read.hinges,
						read.trigger, read.panel);
		frameAppearance.read(tag);
		glass = DoorGlassAppearance.read(tag);
		// A missing key or a value below -1 reads as no artwork.
		faceTexture = tag.func_150297_b("DoorFaceTexture", 3) ? tag.func_74762_e("DoorFaceTexture") : -1;
		if (faceTexture < -1) faceTexture = -1;
		// Before schema 4 a full iris was direction 5 with "_full" iris artwork.
		if (door.direction == 5 && tag.func_74762_e("SpaceDoorSchema") < 4 && faceTexture >= 0
				&& faceTexture < ScreenHousingTextures.IDS.length && ScreenHousingTextures.IDS[faceTexture].startsWith("iris_")
				&& ScreenHousingTextures.IDS[faceTexture].endsWith("_full"))
			door = new SpaceDoorData(door.design, door.detail, door.framed, 6, door.middle, door.sliding, door.hinges,
					door.trigger, door.panel);
		tileTexture = tag.func_74767_n("DoorTileTexture");
		int layout = tag.func_150297_b("DoorTextureLayout", 3) ? tag.func_74762_e("DoorTextureLayout") : -1;
		// Layouts outside 0..2 read as unset.
		rawLayout = layout >= 0 && layout <= 2 ? layout : -1;
		// Without a saved depth, a middle door reads as depth 0 and any other as 1.
		depth = tag.func_150297_b("SpaceDoorPlacementDepth", 3)
				? Math.max(0, Math.min(2, tag.func_74762_e("SpaceDoorPlacementDepth"))) : door.middle ? 0 : 1;
		// Without a saved mode, the panel flag gives 1 or 0.
		rawPanelMode = tag.func_150297_b("DoorPanelMode", 3) ? Math.max(0, Math.min(2, tag.func_74762_e("DoorPanelMode")))
				: door.panel ? 1 : 0;
		securityMode = Math.max(0, Math.min(4, tag.func_74762_e("DoorSecurityMode")));
		// A missing mask allows all (127).
		securityAllowed = TileEntityTokenSlot.singleCompany(tag.func_150297_b("DoorSecurityAllowed", 3)
				? tag.func_74762_e("DoorSecurityAllowed") & 0x7f : 127);
		int blades = tag.func_74762_e("IrisBlades");
		// A count outside 4..8, including a missing one read as 0, falls back to 5.
		irisBlades = blades >= 4 && blades <= 8 ? blades : DEFAULT_IRIS_BLADES;
		// True only for a byte tag holding exactly 1.
		diagonalFrameCorners = tag.func_150297_b("DoorDiagonalFrame", 1) && tag.func_74771_c("DoorDiagonalFrame") == 1;
		// The fallback single channel is SpaceDoorChannel, else RedstoneChannel, and never below
		// 0.
		ChannelList fallback = ChannelList.of(Math.max(0, tag.func_150297_b("SpaceDoorChannel", 3)
				? tag.func_74762_e("SpaceDoorChannel") : tag.func_74762_e("RedstoneChannel")));
		try {
			// A malformed channel array falls back to the single channel.
			channels = tag.func_150297_b("RedstoneChannels", 11) ? ChannelList.of(tag.func_74759_k("RedstoneChannels")) : fallback;
		} catch (IllegalArgumentException malformed) {
			channels = fallback;
		}
	}

	@Override
	public NBTTagCompound func_189515_b(NBTTagCompound tag) {
		super.func_189515_b(tag);
		writeSettings(tag);
		// Stores the first channel and the received signal alongside the list.
		new RedstoneData.Member(channels.first(), channelSignal).write(new NbtPrimitiveData(tag));
		tag.func_74757_a("DoorSecurityToggled", securityToggled);
		tag.func_74768_a("DoorWaterOutlets", waterOutlets);
		fluids.write(tag);
		// Each reader saves into its own nested tag.
		tag.func_74782_a("DoorKeyReader", readers[0].writeEmbedded());
		tag.func_74782_a("DoorRearKeyReader", readers[1].writeEmbedded());
		return tag;
	}

	@Override
	public void func_145839_a(NBTTagCompound tag) {
		super.func_145839_a(tag);
		readSettings(tag);
		// The channel signal is restored without re-evaluating power.
		channelSignal = RedstoneData.Member.read(new NbtPrimitiveData(tag)).signal;
		securityToggled = tag.func_74767_n("DoorSecurityToggled");
		waterOutlets = tag.func_74762_e("DoorWaterOutlets") & 255;
		fluids.read(tag);
		// The readers keep this tile's position; their saved data carries none.
		readers[0].func_145839_a(tag.func_74775_l("DoorKeyReader"));
		readers[1].func_145839_a(tag.func_74775_l("DoorRearKeyReader"));
		for (TileEntityTokenSlot reader : readers) reader.func_174878_a(field_174879_c);
		// Reconfigured from the door's security settings after their own read, so the door's
		// configuration decides.
		configureReaders();
		// Any prepared mesh predates these settings.
		dropChunkState();
	}

	@Override
	public NBTTagCompound func_189517_E_() {
		return func_189515_b(new NBTTagCompound());
	}

	@Override
	public SPacketUpdateTileEntity func_189518_D_() {
		return new SPacketUpdateTileEntity(field_174879_c, 0, func_189517_E_());
	}

	@Override
	public void onDataPacket(NetworkManager net, SPacketUpdateTileEntity packet) {
		// The full tag replaces every setting; changed() does not run here.
		func_145839_a(packet.func_148857_g());
	}

	@Override
	public void onLoad() {
		super.onLoad();
		// Only the lower half on the server joins the channels, so a door registers once.
		if (field_145850_b != null && !field_145850_b.field_72995_K && isSecurityRoot()) RedstoneChannels.register(this);
	}

	@Override
	public void func_145843_s() {
		RedstoneChannels.unregister(this);
		super.func_145843_s();
	}

	@Override
	public void onChunkUnload() {
		RedstoneChannels.unregister(this);
		super.onChunkUnload();
	}
}
