/*
 * Runs a three-slot programmer block whose inventory and logic live in a NativeProgrammerService,
 * with this entity acting as the service's Host and gating every action through current(). On the
 * server each change rebuilds an immutable Visual carrying a global sequence number.
 * getUpdatePacket sends that Visual either as a full projection tag or as a smaller phase tag, and
 * on the client readProjection and readPhase validate the tag and rebuild the Visual from it.
 * Saved data that fails to load leaves the entity inert, and the raw tag (plus any displaced
 * contents, wrapped in a quarantine capsule) is kept so saves write it back unchanged. Removal
 * runs beginRemoval, then takeForDrop and recovery.
 */
package com.evmevel.neoforge.programmer;

import com.evmevel.neoforge.NativeConfigurationAccess;
import com.evmevel.neoforge.NativePlatformComponents;
import com.evmevel.neoforge.credentials.NativeCredentialItems;
import com.evmevel.neoforge.redstone.NativeRedstoneChannels;
import com.evmevel.neoforge.screen.NativeChipJournal;
import com.evmevel.programmer.JournalText;
import com.evmevel.programmer.ProgrammerStatus;
import com.evmevel.vehicle.VehiclePreviewShape;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public class NativeProgrammerEntity extends BlockEntity implements Container {
	/**
	 * In projections, kind 0 means an empty slot with company -1, while kinds 1 and 2 carry a
	 * company from 0 to 6.
	 */
	public record SlotVisual(int kind, int company) {}
	public record Visual(Direction facing, ProgrammerStatus status, boolean inert, List<SlotVisual> slots, long sequence,
			NativeProgrammerDraft draft, NativeProgrammerJournalView journal) {
		/**
		 * Rejects a draft with both vehicle and journal flags set, so every Visual holds an
		 * available draft.
		 */
		public Visual {
			slots = List.copyOf(slots);
			draft = Objects.requireNonNull(draft);
			if (!draft.available()) throw new IllegalArgumentException("Invalid Programmer type");
		}

		public Visual(Direction facing, ProgrammerStatus status, boolean inert, List<SlotVisual> slots, long sequence,
				NativeProgrammerDraft draft) {
			this(facing, status, inert, slots, sequence, draft, null);
		}

		public Visual(Direction facing, ProgrammerStatus status, boolean inert, List<SlotVisual> slots, long sequence) {
			this(facing, status, inert, slots, sequence, NativeProgrammerDraft.empty(), null);
		}
	}

	public static final String QUARANTINE = "NativeProgrammerQuarantine";
	/**
	 * Shared by all instances, so every rebuild gets a larger number than any earlier one, and
	 * clients use it to drop stale projections.
	 */
	private static final AtomicLong SEQUENCES = new AtomicLong();
	private final NativeProgrammerService service;
	/**
	 * Raw tag from the last load. While inert or projection-only, saves write it back verbatim and
	 * recovery hands it out on removal.
	 */
	private CompoundTag original = new CompoundTag();
	/**
	 * Copy of the loaded tag minus fields the platform components consumed. It is merged into live
	 * saves so keys this class does not handle survive.
	 */
	private CompoundTag retained = new CompoundTag();
	/**
	 * pendingFull starts true so the first update packet is a full projection.
	 */
	private boolean inert, projectionOnly, removing, pendingLoad, pendingFull = true;
	/**
	 * Replaced as a whole on every update, never edited in place, so readers see one consistent
	 * snapshot.
	 */
	private volatile Visual visual;
	private VehiclePreviewShape vehicleShape;
	private String previewName;
	private int previewCompany;
	private NativeProgrammerJournalView journal;

	public VehiclePreviewShape vehiclePreview() {
		// Inert hides the name and shape, but vehiclePreviewCompany still returns the stored
		// value.
		return inert ? null : vehicleShape;
	}

	public String vehiclePreviewName() {
		return inert ? null : previewName;
	}

	public int vehiclePreviewCompany() {
		return previewCompany;
	}

	private void updateVehiclePreview() {
		// Uses slot 1 when it holds a vehicle chip, otherwise slot 2 without checking it. Company
		// is 0 whenever there is no name.
		var chip = service.localItem(1);
		if (!NativeChipJournal.vehicle(chip)) chip = service.localItem(2);
		vehicleShape = NativeChipJournal.vehiclePreview(chip);
		previewName = NativeChipJournal.vehicleName(chip);
		previewCompany = previewName == null ? 0 : NativeCredentialItems.company(chip);
	}
	/**
	 * Set by full changes so the next rebuild re-prepares the journal and vehicle preview.
	 */
	private boolean journalDirty = true;

	public NativeProgrammerEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
		super(type, pos, state);
		// The service asks the Host whether it may act and whether removal is under way. A full
		// change reported back also marks the journal dirty before publishing.
		service = new NativeProgrammerService(new NativeProgrammerService.Host() {
			@Override
			public boolean current() {
				return NativeProgrammerEntity.this.current();
			}

			@Override
			public boolean removing() {
				return NativeProgrammerEntity.this.removalAccess();
			}

			@Override
			public void changed(boolean full) {
				if (full) NativeProgrammerEntity.this.journalDirty = true;
				NativeProgrammerEntity.this.publish(full);
			}
		});
		visual = emptyVisual(false, 0);
	}

	private Direction facing() {
		// Falls back to NORTH when the current block state has no FACING property.
		return getBlockState().hasProperty(NativeProgrammerBlock.FACING)
				? getBlockState().getValue(NativeProgrammerBlock.FACING) : Direction.NORTH;
	}

	private Visual emptyVisual(boolean failed, long sequence) {
		// A failed visual is BLANK and inert, and the normal empty one is READY. Both show three
		// empty slots with kind 0 and company -1.
		return new Visual(facing(), failed ? ProgrammerStatus.BLANK : ProgrammerStatus.READY, failed,
				List.of(new SlotVisual(0, -1), new SlotVisual(0, -1), new SlotVisual(0, -1)), sequence);
	}

	private boolean serverThread() {
		// False on client levels and off the server thread.
		return level instanceof ServerLevel server && server.getServer().isSameThread();
	}

	private boolean current() {
		// Every condition must hold: server thread, no item mutation at this position, not inert,
		// projection-only, removing or removed, redstone channels open, chunk loaded, this still
		// the block entity here, and the block a programmer controller with PART 0.
		return serverThread() && !NativeProgrammerItem.mutating(level, worldPosition) && !inert && !projectionOnly && !removing && !isRemoved() && NativeRedstoneChannels.open((ServerLevel) level)
				&& level.hasChunkAt(worldPosition) && level.getBlockEntity(worldPosition) == this && getBlockState().getBlock() instanceof NativeProgrammerBlock
				&& getBlockState().getValue(NativeProgrammerBlock.PART) == 0;
	}

	private boolean removalAccess() {
		// True only between beginRemoval and the entity being removed, which is the window in
		// which the service may drop items.
		return serverThread() && removing && !isRemoved();
	}

	public boolean inert() {
		// Projection-only counts as inert only on a server level. On the client it is the normal
		// state.
		return inert || projectionOnly && level instanceof ServerLevel;
	}

	public NativeProgrammerJournalView journalView() {
		return visual.journal();
	}

	public boolean hasJournal() {
		return current() && journal != null;
	}

	public boolean turnJournalPage(ServerPlayer player, int direction) {
		// Direction must be exactly 1 or -1. Returns true even when withPage gives back the same
		// view, and publishes a partial update only when the view changes.
		if (!usable(player) || direction != 1 && direction != -1 || journal == null) return false;
		var next = journal.withPage(journal.page + direction);
		if (next != journal) {
			journal = next;
			publish(false);
		}
		return true;
	}

	public boolean usable(Player player) {
		return current() && NativeConfigurationAccess.canEditDialog(player, level, worldPosition);
	}

	public Visual visual() {
		return visual;
	}

	public NativeProgrammerDraft draft() {
		// Client projections answer from the received Visual; otherwise the service is asked.
		return projectionOnly ? visual.draft() : service.draft();
	}

	public ProgrammerStatus status() {
		return projectionOnly ? visual.status() : service.status();
	}

	public int writing() {
		return service.writing();
	}

	public int complete() {
		return service.complete();
	}

	public String problem() {
		// Service messages are replaced by fixed text whenever the programmer is not current.
		return current() ? service.problem() : "Programmer is unavailable";
	}

	public String copyProblem() {
		return current() ? service.copyProblem() : "Programmer is unavailable";
	}

	public boolean configure(ServerPlayer player, NativeProgrammerDraft draft) {
		return usable(player) && service.configure(draft);
	}

	public boolean program(ServerPlayer player) {
		return usable(player) && service.program();
	}

	public boolean copy(ServerPlayer player) {
		return usable(player) && service.copy();
	}

	public boolean socket(ServerPlayer player, InteractionHand hand, int slot) {
		if (!usable(player)) return false;
		// The service replaces the held stack through the callback, and the player inventory is
		// marked changed only on success.
		var result = service.socket(slot, player.getItemInHand(hand), stack -> player.setItemInHand(hand, stack));
		if (result) player.getInventory().setChanged();
		return result;
	}

	@Override
	public void onLoad() {
		super.onLoad();
		// The first publish waits for tick, because current() checks live level state. A
		// projection-only entity on a server level is forced inert with a failed visual instead.
		pendingLoad = true;
		if (projectionOnly && level instanceof ServerLevel) {
			inert = true;
			visual = emptyVisual(true, SEQUENCES.incrementAndGet());
		}
	}

	public void tick() {
		if (!serverThread()) return;
		// Publishes once, as a full update, on the first server tick after load.
		if (pendingLoad) {
			pendingLoad = false;
			if (current()) publish();
		}
		if (current()) service.tick();
	}

	private void rebuild() {
		// Inert or projection-only entities drop the journal and show a failed visual.
		// journalDirty is set so the journal is prepared again once live.
		if (inert || projectionOnly) {
			journal = null;
			journalDirty = true;
			visual = emptyVisual(true, SEQUENCES.incrementAndGet());
			return;
		}
		// Journal and preview are prepared again only after full changes, and preservePage carries
		// the previous journal's page over.
		if (journalDirty) {
			updateVehiclePreview();
			var prepared = NativeProgrammerJournalView.prepare(service.localItem(1),
					service.localItem(2), service.draft());
			journal = prepared == null ? null : prepared.preservePage(journal);
			journalDirty = false;
		}
		var slots = new ArrayList<SlotVisual>(3);
		for (var slot = 0; slot < 3; slot++) {
			var item = service.localItem(slot);
			slots.add(new SlotVisual(NativeProgrammerRules.kind(item), item.isEmpty() ? -1 : NativeCredentialItems.company(item)));
		}
		// Every rebuild draws a fresh sequence, even when nothing visible changed.
		visual = new Visual(facing(), service.status(), false, slots, SEQUENCES.incrementAndGet(), service.draft(), journal);
	}

	private void publish() {
		publish(true);
	}

	private void publish(boolean full) {
		if (!current()) return;
		// OR keeps a full change pending until a packet is built. A full change followed by a
		// partial one still sends the full projection.
		pendingFull |= full;
		rebuild();
		// Calls the base setChanged, which skips this class's override and so avoids a second
		// rebuild that would also mark the journal dirty.
		super.setChanged();
		// Pushes the block update that makes clients request getUpdatePacket.
		level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_ALL);
	}

	@Override
	public void setChanged() {
		// Ignored unless current, so outside calls then neither persist nor rebuild. Otherwise any
		// outside call is treated as a full change.
		if (!current()) return;
		super.setChanged();
		pendingFull = true;
		journalDirty = true;
		rebuild();
	}

	@Override
	protected void loadAdditional(CompoundTag raw, HolderLookup.Provider registries) {
		// Rejects a load on a live server from any other thread.
		if (level instanceof ServerLevel server && !server.getServer().isSameThread())
			throw new IllegalStateException("Programmer live load requires server thread");
		var incoming = raw.copy();
		// Only client levels take a projection tag; on a server such a tag goes through the normal
		// load below.
		if (incoming.getBoolean("ProgrammerProjection") && !(level instanceof ServerLevel)) {
			readProjection(incoming);
			return;
		}
		CompoundTag previous = null;
		// True when the entity is already quarantined with data kept in original.
		var priorInert = inert && !original.isEmpty();
		if (!priorInert) {
			// Captures the live contents when any slot holds an item, so a failed load can keep
			// them beside the rejected data.
			for (var slot = 0; slot < 3; slot++) if (!service.localItem(slot).isEmpty()) {
				previous = saveWithoutMetadata(registries);
				break;
			}
		} else if (containsSnapshot(original, incoming)) return;
		else previous = original.copy();
		// Marks the entity inert before validating, so any exception below leaves it inert.
		pendingFull = true;
		original = incoming;
		inert = true;
		projectionOnly = false;
		service.reset();
		journal = null;
		journalDirty = true;
		try {
			// An already quarantined programmer never recovers through a reload; the new data is
			// only nested into a capsule beside the old.
			if (priorInert) throw new IllegalArgumentException("Existing programmer recovery must remain quarantined");
			if (!(getBlockState().getBlock() instanceof NativeProgrammerBlock)
					|| getBlockState().getValue(NativeProgrammerBlock.PART) != 0)
				throw new IllegalArgumentException("Programmer inventory requires controller part");
			// The inventory snapshot is prepared before the base load, so bad inventory data
			// throws before anything is installed.
			var prepared = NativeProgrammerSnapshot.prepare(incoming, registries);
			// An exception from the guarded base load or from requireSuccessful is caught by the
			// quarantine branch below.
			try (var scope = NativePlatformComponents.guardLoad(this)) {
				super.loadAdditional(incoming, registries);
				scope.requireSuccessful();
			}
			retained = incoming.copy();
			NativePlatformComponents.forgetLoadedFields(retained);
			service.install(prepared);
			// Cleared only after the service holds the prepared snapshot, so the following rebuild
			// produces a live Visual.
			inert = false;
			rebuild();
			if (journal != null) {
				// Restores the saved journal page, and rebuilds again only if the page actually
				// changed.
				var restoredPage = journal.withPage(incoming.getInt("JournalDisplayPage"));
				if (restoredPage != journal) {
					journal = restoredPage;
					rebuild();
				}
			}
		} catch (RuntimeException failure) {
			// Keep both the displaced contents and the rejected data so neither is lost on save
			if (previous != null) {
				// With no displaced contents, original simply stays the rejected incoming tag.
				var capsule = new CompoundTag();
				capsule.put("Previous", previous);
				capsule.put("Incoming", incoming);
				original = new CompoundTag();
				original.put(QUARANTINE, capsule);
			}
			inert = true;
			retained = new CompoundTag();
			service.reset();
			rebuild();
		}
	}

	// Walks the chain of nested quarantine capsules looking for an identical snapshot
	private static boolean containsSnapshot(CompoundTag owner, CompoundTag incoming) {
		// Example: with owner holding a capsule of Previous A and Incoming B, B matches at once,
		// and A matches on the next pass after owner becomes A. Chains deeper than 128 throw
		// instead of returning false.
		for (var depth = 0; depth < 128; depth++) {
			if (owner.equals(incoming)) return true;
			if (!owner.contains(QUARANTINE, Tag.TAG_COMPOUND)) return false;
			var capsule = owner.getCompound(QUARANTINE);
			if (capsule.getCompound("Incoming").equals(incoming)) return true;
			if (!capsule.contains("Previous", Tag.TAG_COMPOUND)) return false;
			owner = capsule.getCompound("Previous");
		}
		throw new IllegalArgumentException("Programmer recovery snapshot nesting exceeds safe reread bound");
	}

	@Override
	protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
		// The service writes last, so its known keys override any same-named key merged from
		// retained.
		if (!inert && !projectionOnly) {
			super.saveAdditional(tag, registries);
			tag.merge(retained.copy());
			service.writeKnownInto(tag, registries);
			return;
		}
		// Inert saves clear the platform component state and write the kept raw tag back
		// unchanged.
		NativePlatformComponents.clearForInertSave(this);
		tag.merge(original.copy());
	}

	private void readProjection(CompoundTag tag) {
		if (tag.getBoolean("PhaseOnly")) {
			readPhase(tag);
			return;
		}
		var kinds = tag.getIntArray("Kinds");
		var companies = tag.getIntArray("Companies");
		var status = tag.getInt("Status");
		var sequence = tag.getLong("Sequence");
		// Older sequences are ignored, while an equal one is accepted, unlike readPhase, which
		// needs a strictly newer one.
		if (sequence < visual.sequence()) return;
		try {
			if (tag.getInt("ProgrammerProjectionVersion") != 1 || kinds.length != 3
					|| companies.length != 3 || status < 0
					|| status >= ProgrammerStatus.values().length) throw new IllegalArgumentException("Programmer projection bounds");
			var slots = new ArrayList<SlotVisual>(3);
			// Any projection arriving on a server level is treated as failed.
			var failed = tag.getBoolean("Inert") || level instanceof ServerLevel;
			for (var slot = 0; slot < 3; slot++) {
				// Kind must be 0 to 2, an empty slot needs company -1, a filled one needs 0 to 6,
				// and a failed projection must show all slots empty.
				if (kinds[slot] < 0 || kinds[slot] > 2 || kinds[slot] == 0 && companies[slot] != -1
						|| kinds[slot] != 0 && (companies[slot] < 0 || companies[slot] > 6) || failed && kinds[slot] != 0)
					throw new IllegalArgumentException("Programmer projection credential");
				slots.add(new SlotVisual(kinds[slot], companies[slot]));
			}
			service.reset();
			projectionOnly = true;
			inert = failed;
			original = tag.copy();
			// The vehicle name is optional. Its company drops to 0 outside 0 to 6, and the shape
			// is used only with a name and exactly 54 ints.
			previewName = tag.contains("VehicleName", Tag.TAG_STRING) ? JournalText.bounded(tag.getString("VehicleName"),
					40) : null;
			var company = tag.getInt("VehicleCompany");
			previewCompany = previewName != null && company >= 0 && company <= 6 ? company : 0;
			var shape = tag.getIntArray("VehicleShape");
			vehicleShape = previewName != null && shape.length == 54 ? new VehiclePreviewShape(shape) : null;
			var draft = NativeProgrammerDraft.empty();
			if (tag.contains("Draft")) {
				// The projected draft needs a string title of at most 40 characters and exactly
				// eight string pages.
				if (!(tag.get("Draft") instanceof CompoundTag edit) || !edit.contains("Title", Tag.TAG_STRING)
						|| edit.getString("Title").length() > 40
						|| !(edit.get("Pages") instanceof ListTag pages) || pages.size() != 8
						|| pages.getElementType() != Tag.TAG_STRING)
					throw new IllegalArgumentException("Programmer draft projection bounds");
				for (var page = 0; page < 8; page++) if (pages.getString(page).length() > 512)
					throw new IllegalArgumentException("Programmer projected page bounds");
				// Chip flags are honored only when slot 1 has kind 2.
				draft = NativeProgrammerDraft.read(edit, kinds[1] == 2);
				if (!draft.available()) throw new IllegalArgumentException("Invalid Programmer draft projection");
			}
			NativeProgrammerJournalView view = null;
			if (tag.contains("Journal")) {
				if (!(tag.get("Journal") instanceof CompoundTag text))
					throw new IllegalArgumentException("Programmer journal projection type");
				view = NativeProgrammerJournalView.read(text);
				// A journal must be backed by the projected slots and draft, and is rejected
				// outright in a failed projection.
				if (failed || !view.backedBy(kinds, draft))
					throw new IllegalArgumentException("Programmer journal projection owner");
			}
			visual = new Visual(facing(), ProgrammerStatus.values()[status], failed, slots, sequence, failed
					? NativeProgrammerDraft.empty() : draft, view);
		} catch (RuntimeException failure) {
			// Any invalid field leaves the client entity inert with a failed visual that still
			// carries the received sequence.
			projectionOnly = true;
			inert = true;
			original = tag.copy();
			service.reset();
			visual = emptyVisual(true, sequence);
		}
	}

	private void readPhase(CompoundTag tag) {
		// Phase updates apply only to a live projection with a strictly newer sequence. Bad fields
		// are silently ignored rather than making the entity inert.
		if (!projectionOnly || inert || tag.getLong("Sequence") <= visual.sequence()) return;
		var status = tag.getInt("Status");
		var page = tag.getInt("JournalDisplayPage");
		// Page must be 0 without a journal, or from 0 to below pageCount with one.
		if (tag.getInt("ProgrammerProjectionVersion") != 1 || status < 0 || status >= ProgrammerStatus.values().length
				|| page < 0 || visual.journal() == null && page != 0 || visual.journal() != null
				&& page >= visual.journal().pageCount()) return;
		var view = visual.journal();
		if (view != null) view = view.withPage(page);
		// Keeps the projected slots and draft, and updates only status, sequence and page.
		visual = new Visual(facing(), ProgrammerStatus.values()[status], false, visual.slots(), tag.getLong("Sequence"),
				visual.draft(), view);
	}

	private CompoundTag phaseTag() {
		var current = visual;
		var tag = new CompoundTag();
		tag.putBoolean("ProgrammerProjection", true);
		tag.putInt("ProgrammerProjectionVersion", 1);
		tag.putBoolean("PhaseOnly", true);
		tag.putInt("Status", current.status().ordinal());
		tag.putLong("Sequence", current.sequence());
		tag.putInt("JournalDisplayPage", current.journal() == null ? 0 : current.journal().page);
		return tag;
	}

	@Override
	public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
		// Reads visual once so every field in the tag comes from the same snapshot.
		var current = visual;
		var tag = new CompoundTag();
		tag.putBoolean("ProgrammerProjection", true);
		tag.putInt("ProgrammerProjectionVersion", 1);
		tag.putBoolean("Inert", current.inert());
		tag.putInt("Status", current.status().ordinal());
		tag.putLong("Sequence", current.sequence());
		var kinds = new int[3];
		var companies = new int[3];
		for (var slot = 0; slot < 3; slot++) {
			kinds[slot] = current.slots().get(slot).kind();
			companies[slot] = current.slots().get(slot).company();
		}
		tag.putIntArray("Kinds", kinds);
		tag.putIntArray("Companies", companies);
		var draft = new CompoundTag();
		current.draft().write(draft);
		tag.put("Draft", draft);
		if (current.journal() != null) tag.put("Journal", current.journal().write());
		// vehiclePreviewName is null while inert, so inert projections carry no vehicle data.
		if (vehiclePreviewName() != null) {
			tag.putString("VehicleName", previewName);
			tag.putInt("VehicleCompany", previewCompany);
			if (vehicleShape != null) tag.putIntArray("VehicleShape", vehicleShape.words());
		}
		return tag;
	}

	@Override
	public ClientboundBlockEntityDataPacket getUpdatePacket() {
		// Only status and page changes are sent as a phase tag; anything else sends the full projection
		return ClientboundBlockEntityDataPacket.create(this, (owner, registries) -> {
			// Inert entities always send the full tag so clients get the Inert flag. The pending
			// flag is cleared once the tag is built.
			var tag = pendingFull || inert ? getUpdateTag(registries) : phaseTag();
			pendingFull = false;
			return tag;
		});
	}

	@Override
	public void saveToItem(ItemStack stack, HolderLookup.Provider registries) {
		// Dropped items never carry this block's stored data.
		stack.remove(DataComponents.BLOCK_ENTITY_DATA);
	}

	void beginRemoval() {
		// From here current() is false and removalAccess() is true.
		if (serverThread()) removing = true;
	}

	List<ItemStack> takeForDrop() {
		return service.takeForDrop();
	}

	CompoundTag recovery() {
		// Hands out the kept raw tag only during removal of an inert or projection-only entity
		// that has one.
		return removalAccess() && (inert || projectionOnly) && !original.isEmpty() ? original.copy() : null;
	}

	@Override
	public int getContainerSize() {
		return 3;
	}

	@Override
	public int getMaxStackSize() {
		return 1;
	}

	@Override
	public boolean isEmpty() {
		for (var slot = 0; slot < 3; slot++) if (!getItem(slot).isEmpty()) return false;
		return true;
	}

	@Override
	public ItemStack getItem(int slot) {
		// Container slot access goes straight to the service without the current() check that
		// canPlaceItem applies.
		return service.item(slot);
	}

	@Override
	public ItemStack removeItem(int slot, int count) {
		return service.remove(slot, count);
	}

	@Override
	public ItemStack removeItemNoUpdate(int slot) {
		return service.removeWhole(slot);
	}

	@Override
	public void setItem(int slot, ItemStack stack) {
		service.set(slot, stack);
	}

	@Override
	public boolean canPlaceItem(int slot, ItemStack stack) {
		return current() && service.valid(slot, stack);
	}

	@Override
	public void clearContent() {
		service.clear();
	}

	@Override
	public boolean stillValid(Player player) {
		// Uses the same check as player actions, so open menus become invalid once the programmer
		// stops being current or editable.
		return usable(player);
	}
}
