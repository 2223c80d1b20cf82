/*
 * Runs a chip appliance as either a scanner or a printer. Slot 0 is the superclass's token slot,
 * followed by one scanner input or two printer inputs, then a single output buffer. A player press
 * or a redstone edge calls activate, which hands off to ChipApplianceService; bufferScan and
 * bufferPrint place a result in the output buffer, and the tick loop pushes it into the
 * neighbouring item handler. Sided access exposes the inputs on the two faces beside the facing
 * and the output on the output face. Changes go through publish, which saves the block and resends
 * it to clients.
 */
package com.evmevel.tiles;

import com.evmevel.appliance.ApplianceAutomation;
import com.evmevel.appliance.ChipApplianceService;
import com.evmevel.blocks.BlockChipAppliance;
import com.evmevel.gear.ArmTransactions;
import com.evmevel.redstone.ChannelList;
import com.evmevel.redstone.LoadedRedstonePower;
import com.evmevel.vehicle.VehicleTransfer;

import net.minecraft.block.Block;
import net.minecraft.block.properties.IProperty;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.init.Items;
import net.minecraft.inventory.ISidedInventory;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.ITickable;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.storage.MapData;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.items.CapabilityItemHandler;
import net.minecraftforge.items.IItemHandler;
import net.minecraftforge.items.ItemHandlerHelper;
import net.minecraftforge.items.wrapper.SidedInvWrapper;

public final class TileEntityChipAppliance extends TileEntityTokenSlot implements ITickable, ISidedInventory {
	private static final int[] SCANNER_INPUTS = {0, 1};
	private static final int[] PRINTER_INPUTS = {0, 1, 2};
	private static final int[] SCANNER_OUTPUT = {2};
	private static final int[] PRINTER_OUTPUT = {3};
	private static final int[] NO_SLOTS = {};
	/**
	 * One item handler per EnumFacing ordinal, built the first time getCapability asks for that
	 * side and reused afterwards.
	 */
	private final IItemHandler[] ports = new IItemHandler[6];
	/**
	 * Holds the pending result. While it is non-empty, activate refuses to run and the tick loop
	 * keeps trying to export it.
	 */
	private ItemStack output = ItemStack.field_190927_a;
	/**
	 * The redstone trigger mode, validated by ApplianceAutomation. A value of 0 means redstone
	 * never counts as powered.
	 */
	private int activation;
	/**
	 * Set only by the deferred load callback. Until then the tick loop does nothing.
	 */
	private boolean inputsReady;
	/**
	 * Asks the next tick to resample redstone. It starts true, so the first tick after loading
	 * takes one sample.
	 */
	private boolean signalDirty = true;
	private boolean channelPowered;
	/**
	 * While false, lastSignal is not a real baseline, so the next sample records the signal
	 * without firing.
	 */
	private boolean signalKnown;
	private boolean lastSignal;
	/**
	 * World time before which no export is tried. bufferScan and bufferPrint reset it to 0 so
	 * export starts on the next tick.
	 */
	private long nextExport;
	private final ItemStack[] inputs = {ItemStack.field_190927_a, ItemStack.field_190927_a};
	/**
	 * Fallback mode flag, used only when the block at the position cannot decide.
	 */
	private boolean scanner;
	/**
	 * Guard set during activation and export. While it is set, activate, sided insertion, sided
	 * extraction and export all refuse.
	 */
	private boolean busy;
	/**
	 * World time until which the press is shown, 8 ticks after the last activation.
	 */
	public long pressedUntil;
	public MapData mapPreview;

	public TileEntityChipAppliance() {
		super(true);
	}

	public TileEntityChipAppliance(boolean scanner) {
		this();
		this.scanner = scanner;
	}

	/**
	 * The block at the position decides the mode, so a tile whose stored flag disagrees follows
	 * the block. The field is used only with no world or a non-appliance block.
	 */
	public boolean scanner() {
		if (field_145850_b == null) return scanner;
		Block block = field_145850_b.func_180495_p(field_174879_c).func_177230_c();
		return block instanceof BlockChipAppliance ? ((BlockChipAppliance) block).scanner() : scanner;
	}

	@Override
	public boolean chip() {
		return true;
	}

	@Override
	public int getOutputLevel() {
		return 0;
	}

	/**
	 * Scanner slots are 0 token, 1 input and 2 output. Printer slots are 0 token, 1 and 2 inputs,
	 * and 3 output.
	 */
	public int outputSlot() {
		return scanner() ? 2 : 3;
	}

	@Override
	public int func_70302_i_() {
		return outputSlot() + 1;
	}

	@Override
	public boolean func_191420_l() {
		return super.func_191420_l() && inputs[0].func_190926_b() && inputs[1].func_190926_b() && output.func_190926_b();
	}

	/**
	 * The token slot and every scanner slot hold one item; printer inputs and output hold 64. The
	 * sided wrappers apply this limit.
	 */
	public int slotLimit(int slot) {
		return slot == 0 || scanner() ? 1 : 64;
	}

	@Override
	public int func_70297_j_() {
		return 64;
	}

	/**
	 * Slot 0 goes to the superclass and the output slot to the buffer. Slots in between map onto
	 * inputs shifted down by one, and anything else reads as empty.
	 */
	@Override
	public ItemStack func_70301_a(int slot) {
		return slot == 0 ? super.func_70301_a(0) : slot == outputSlot() ? output :
				slot > 0 && slot < outputSlot() ? inputs[slot - 1] : ItemStack.field_190927_a;
	}

	@Override
	public boolean func_94041_b(int slot, ItemStack stack) {
		if (slot == 0) return super.func_94041_b(slot, stack);
		// The output slot and out-of-range slots never accept. A scanner input takes any of three
		// items; printer slot 1 takes one item with metadata 0, and slot 2 another item.
		return !stack.func_190926_b() && slot > 0 && slot < outputSlot() &&
				(scanner() ? stack.func_77973_b() == Items.field_151098_aY || stack.func_77973_b() == Items.field_151164_bB || stack.func_77973_b() == Items.field_151134_bR
						: slot == 1 ? stack.func_77973_b() == Items.field_151100_aR && stack.func_77960_j() == 0 : stack.func_77973_b() == Items.field_151121_aF);
	}

	@Override
	public void func_70299_a(int slot, ItemStack stack) {
		if (slot == 0) {
			super.func_70299_a(slot, stack);
		} else if (slot == outputSlot()) {
			// The output can be cleared anywhere but filled only on the client, where it mirrors
			// server state. On the server, results enter through bufferScan or bufferPrint.
			if (stack.func_190926_b() || field_145850_b != null && field_145850_b.field_72995_K) {
				output = stack.func_77946_l();
				publish();
			}
		} else if (slot > 0 && slot < outputSlot() && (stack.func_190926_b() || func_94041_b(slot, stack))) {
			inputs[slot - 1] = stack.func_77946_l();
			if (!stack.func_190926_b()) inputs[slot - 1].func_190920_e(Math.min(scanner() ? 1 : 64, stack.func_190916_E()));
			publish();
		}
	}

	@Override
	public ItemStack func_70298_a(int slot, int amount) {
		if (slot == 0) return super.func_70298_a(slot, amount);
		if (slot == outputSlot()) {
			ItemStack stack = output.func_77979_a(amount);
			// Publishes only when something was actually removed, so polling an empty buffer sends
			// nothing.
			if (!stack.func_190926_b()) publish();
			return stack;
		}
		// An out-of-range slot or a non-positive amount returns empty without publishing.
		if (slot <= 0 || slot >= outputSlot() || amount <= 0) return ItemStack.field_190927_a;
		ItemStack stack = inputs[slot - 1].func_77979_a(amount);
		publish();
		return stack;
	}

	@Override
	public ItemStack func_70304_b(int slot) {
		// Removing up to 64 covers any stack these slots hold.
		return func_70298_a(slot, 64);
	}

	@Override
	public void func_174888_l() {
		super.func_174888_l();
		output = ItemStack.field_190927_a;
		for (int i = 0; i < inputs.length; i++) inputs[i] = ItemStack.field_190927_a;
		publish();
	}

	public void publish() {
		func_70296_d();
		// Flag 2 sends the block to clients without notifying neighbours.
		if (field_145850_b != null && !field_145850_b.field_72995_K && field_145850_b.func_175667_e(field_174879_c))
			field_145850_b.func_184138_a(field_174879_c, field_145850_b.func_180495_p(field_174879_c), field_145850_b.func_180495_p(field_174879_c), 2);
	}

	private boolean automationAvailable() {
		// True only on the server for a live tile still registered at its loaded position, and
		// only while ArmTransactions has not locked it and VehicleTransfer is not mutating the
		// world.
		return field_145850_b != null && !field_145850_b.field_72995_K && !func_145837_r() && field_145850_b.func_175668_a(field_174879_c, false)
			&& field_145850_b.func_175625_s(field_174879_c) == this
			&& !ArmTransactions.locked(field_145850_b, field_174879_c) && !VehicleTransfer.isMutating(field_145850_b);
	}

	public int activation() { return activation; }

	public void configureRedstone(int value, ChannelList nextChannels) {
		// Invalid values, a null list and unchanged settings are ignored. On a real change, the
		// cleared signalKnown lets the next sample set a baseline instead of firing.
		if (!automationAvailable() || !ApplianceAutomation.valid(value) || nextChannels == null
			|| value == activation && nextChannels.equals(getRedstoneChannels())) return;
		activation = value;
		setRedstoneChannels(nextChannels);
		signalKnown = false;
		signalDirty = true;
		publish();
	}

	@Override
	public void onLoad() {
		super.onLoad();
		// Defers the first redstone sample and export until the callback runs; setting signalDirty
		// forces that first sample.
		DeferredTileLoad.schedule(this, () -> {
			inputsReady = true;
			signalDirty = true;
		});
	}

	@Override
	public void setChannelSignal(boolean powered) {
		channelPowered = powered;
		signalDirty = true;
	}

	public void redstoneChanged() {
		signalDirty = true;
	}

	@Override
	public void func_73660_a() {
		// Returns early when there is neither a signal to resample nor output to export.
		if (field_145850_b == null || field_145850_b.field_72995_K || !inputsReady
			|| !signalDirty && output.func_190926_b() || !automationAvailable()) return;
		if (signalDirty) {
			signalDirty = false;
			// An activation of 0 forces unpowered, whatever the channel or redstone level.
			boolean powered = activation != 0 && (channelPowered || LoadedRedstonePower.level(field_145850_b, field_174879_c) > 0);
			// Never fires on the first sample after load or reconfiguration, because signalKnown
			// is still false then.
			boolean fire = signalKnown && ApplianceAutomation.triggers(activation, lastSignal, powered);
			lastSignal = powered;
			signalKnown = true;
			if (fire) activate(null);
		}
		// Exports at most once per 8 ticks. An attempt at time 100 sets nextExport to 108, so the
		// next try comes at 108.
		if (output.func_190926_b() || field_145850_b.func_82737_E() < nextExport) return;
		nextExport = field_145850_b.func_82737_E() + 8;
		IItemHandler target = outputTarget();
		// Skipped while busy, so an export never nests inside an activation or another export.
		if (target == null || busy) return;
		busy = true;
		try {
			// Inserts a copy for real. If the buffer holds 5 and the target takes 3, the leftover
			// 2 becomes the buffer and is published; if nothing is taken, the buffer stays as it
			// was.
			ItemStack left = ItemHandlerHelper.insertItemStacked(target, output.func_77946_l(), false);
			if (left.func_190916_E() != output.func_190916_E()) {
				output = left;
				publish();
			}
		} finally {
			busy = false;
		}
	}

	public void activate(EntityPlayer player) {
		// A null player stands for redstone. A real player must be allowed to use the inventory
		// and be within squared distance 64 (8 blocks). Activation is refused while a result still
		// waits in the buffer.
		if (busy || !automationAvailable() || !output.func_190926_b()
				|| player != null && (!func_70300_a(player) || player.func_174831_c(field_174879_c) > 64))
			return;
		busy = true;
		try {
			// The press indicator lasts 8 ticks and is published before the service runs.
			pressedUntil = field_145850_b.func_82737_E() + 8;
			publish();
			ChipApplianceService.activate(this, player);
		} finally {
			busy = false;
		}
	}

	private EnumFacing facing() {
		return (EnumFacing) field_145850_b.func_180495_p(field_174879_c).func_177229_b((IProperty) BlockChipAppliance.FACING);
	}

	private EnumFacing outputSide() {
		// A scanner outputs behind itself (opposite its facing); a printer outputs upward.
		return scanner() ? facing().func_176734_d() : EnumFacing.UP;
	}

	private IItemHandler outputTarget() {
		EnumFacing side = outputSide();
		BlockPos target = field_174879_c.func_177972_a(side);
		if (!field_145850_b.func_175668_a(target, false)) return null;
		TileEntity tile = field_145850_b.func_175625_s(target);
		// Asks the neighbour for its handler on the face that touches this block. An unloaded
		// position or a missing tile gives null.
		return tile == null ? null : tile.getCapability(CapabilityItemHandler.ITEM_HANDLER_CAPABILITY, side.func_176734_d());
	}

	public boolean connectedOutput() {
		return outputTarget() != null;
	}

	public void bufferScan(ItemStack result) {
		output = result;
		nextExport = 0;
		// Clears the token slot through the superclass after storing the scan result.
		func_70299_a(0, ItemStack.field_190927_a);
		publish();
	}

	public void bufferPrint(ItemStack result) {
		// Consumes one item from each printer input.
		inputs[0].func_190918_g(1);
		inputs[1].func_190918_g(1);
		output = result;
		nextExport = 0;
		publish();
	}

	@Override
	public int[] func_180463_a(EnumFacing side) {
		// Returns no slots for a null side or when the block is no longer an appliance. The faces
		// perpendicular to facing expose the token slot plus the inputs, and the output face
		// exposes only the output slot.
		if (field_145850_b == null || side == null || !(field_145850_b.func_180495_p(field_174879_c).func_177230_c() instanceof BlockChipAppliance)) return NO_SLOTS;
		if (side == outputSide()) return scanner() ? SCANNER_OUTPUT : PRINTER_OUTPUT;
		if (side == facing().func_176746_e() || side == facing().func_176735_f()) return scanner() ? SCANNER_INPUTS : PRINTER_INPUTS;
		return NO_SLOTS;
	}

	@Override
	public boolean func_180462_a(int slot, ItemStack stack, EnumFacing side) {
		// Sided insertion reaches only the token and input slots listed for that face, and only
		// with a valid item.
		return !busy && automationAvailable() && slot < outputSlot() && containsSlot(side, slot) && func_94041_b(slot, stack);
	}

	@Override
	public boolean func_180461_b(int slot, ItemStack stack, EnumFacing side) {
		// Sided extraction reaches only the output slot, through the output face.
		return !busy && automationAvailable() && slot == outputSlot() && containsSlot(side, slot);
	}

	private boolean containsSlot(EnumFacing side, int slot) {
		for (int candidate : func_180463_a(side)) if (candidate == slot) return true;
		return false;
	}

	@Override
	public boolean hasCapability(Capability<?> capability, EnumFacing side) {
		// The item capability is advertised only on faces that expose slots.
		return capability == CapabilityItemHandler.ITEM_HANDLER_CAPABILITY ? func_180463_a(side).length != 0 : super.hasCapability(capability, side);
	}

	@Override
	@SuppressWarnings("unchecked")
	public <T> T getCapability(Capability<T> capability, EnumFacing side) {
		if (capability != CapabilityItemHandler.ITEM_HANDLER_CAPABILITY) return super.getCapability(capability, side);
		if (func_180463_a(side).length == 0) return null;
		// The wrapper's getSlotLimit maps its local slot index to the inventory slot and applies
		// slotLimit, so token and scanner slots take one item.
		if (ports[side.ordinal()] == null) ports[side.ordinal()] = new SidedInvWrapper(this, side) {
			@Override public int getSlotLimit(int slot) {
				return TileEntityChipAppliance.this.slotLimit(getSlot(TileEntityChipAppliance.this, slot, side));
			}
		};
		return CapabilityItemHandler.ITEM_HANDLER_CAPABILITY.cast(ports[side.ordinal()]);
	}

	@Override
	public String func_70005_c_() {
		return "tile.evmevel." + (scanner() ? "scanner" : "printer") + ".name";
	}

	@Override
	public NBTTagCompound func_189515_b(NBTTagCompound tag) {
		super.func_189515_b(tag);
		tag.func_74757_a("Scanner", scanner());
		tag.func_74768_a("ApplianceActivation", activation);
		// The output and inputs are written only when non-empty; reading treats missing keys as
		// empty.
		if (!output.func_190926_b()) tag.func_74782_a("ApplianceOutput", output.func_77955_b(new NBTTagCompound()));
		tag.func_74772_a("AppliancePressedUntil", pressedUntil);
		for (int i = 0; i < 2; i++) if (!inputs[i].func_190926_b())
			tag.func_74782_a("ApplianceInput" + i, inputs[i].func_77955_b(new NBTTagCompound()));
		return tag;
	}

	@Override
	public void func_145839_a(NBTTagCompound tag) {
		super.func_145839_a(tag);
		scanner = tag.func_74767_n("Scanner");
		activation = tag.func_74762_e("ApplianceActivation");
		// An unknown activation value falls back to 0, which never fires.
		if (!ApplianceAutomation.valid(activation)) activation = 0;
		// The client keeps its buffer, because update tags carry no output key.
		if (field_145850_b == null || !field_145850_b.field_72995_K)
			output = tag.func_150297_b("ApplianceOutput", 10) ? new ItemStack(tag.func_74775_l("ApplianceOutput")) : ItemStack.field_190927_a;
		signalKnown = false;
		signalDirty = true;
		mapPreview = null;
		// Present only in update tags built for a scanner whose input has map data; the saved tag
		// never writes it.
		if (tag.func_150297_b("ApplianceMapPreview", 10)) {
			mapPreview = new MapData("map_" + tag.func_74762_e("ApplianceMapId"));
			mapPreview.func_76184_a(tag.func_74775_l("ApplianceMapPreview"));
		}
		pressedUntil = tag.func_74763_f("AppliancePressedUntil");
		for (int i = 0; i < 2; i++) inputs[i] = tag.func_150297_b("ApplianceInput" + i, 10) ?
				new ItemStack(tag.func_74775_l("ApplianceInput" + i)) : ItemStack.field_190927_a;
	}

	@Override
	public NBTTagCompound func_189517_E_() {
		// Starts from the superclass tag, drops the output, adds a map preview and strips item NBT
		// from the inputs.
		NBTTagCompound tag = super.func_189517_E_();
		tag.func_82580_o("ApplianceOutput");
		// The scanner input's damage value is the map id, looked up as "map_" plus the id in world
		// storage. The preview is attached only when that data exists.
		if (scanner() && field_145850_b != null && func_70301_a(1).func_77973_b() == Items.field_151098_aY) {
			int id = func_70301_a(1).func_77960_j();
			MapData map = (MapData) field_145850_b.func_72943_a(MapData.class, "map_" + id);
			if (map != null) {
				tag.func_74768_a("ApplianceMapId", id);
				tag.func_74782_a("ApplianceMapPreview", map.func_189551_b(new NBTTagCompound()));
			}
		}
		for (int i = 0; i < 2; i++) {
			if (!tag.func_150297_b("ApplianceInput" + i, 10)) continue;
			ItemStack redacted = new ItemStack(tag.func_74775_l("ApplianceInput" + i));
			// Resends each input without its NBT compound, so clients see only the item, count and
			// damage.
			redacted.func_77982_d(null);
			tag.func_74782_a("ApplianceInput" + i, redacted.func_77955_b(new NBTTagCompound()));
		}
		return tag;
	}
}
