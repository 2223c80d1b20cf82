/*
 * Turns raw saved programmer NBT into an immutable snapshot of three slots, a draft and clamped
 * timers, or throws IllegalArgumentException so nothing is half-installed. prepare validates a
 * copy of the tag: it rejects marker keys, nonempty capability data, bad versions and slot
 * envelopes, and any item that is not a single accepted credential. The VERSION key chooses
 * between the modern and legacy item decoders. The static writeKnownInto is shared with
 * NativeProgrammerService, so both write the same keys and always mark the output as version 1.
 */
package com.evmevel.neoforge.programmer;

import com.evmevel.neoforge.NativePlatformComponents;
import com.evmevel.neoforge.credentials.NativeCredentialItems;
import com.evmevel.neoforge.inventory.NativeInventoryItems;
import com.evmevel.neoforge.screen.NativeChipJournal;
import com.evmevel.programmer.ProgrammerStatus;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.item.ItemStack;

public final class NativeProgrammerSnapshot {
    public static final String VERSION = "NativeProgrammerVersion";
    /**
     * The full incoming tag, kept so original() can hand back a copy that includes keys this class
     * does not interpret.
     */
    private final CompoundTag original;
    private final ItemStack[] items;
    private final NativeProgrammerDraft draft;
    private final int writing;
    private final int complete;

    private NativeProgrammerSnapshot(CompoundTag original, ItemStack[] items, NativeProgrammerDraft draft, int writing, int complete) {
        this.original=original;this.items=items;this.draft=draft;this.writing=writing;this.complete=complete;
    }

    public static NativeProgrammerSnapshot prepare(CompoundTag raw, HolderLookup.Provider registries){
        CompoundTag original=raw.copy(); NativePlatformComponents.requireSupported(original,registries);
        // Tags carrying the projection, placement recovery or quarantine markers are refused
        // outright.
        if(original.getBoolean("ProgrammerProjection")||original.contains("ProgrammerPlacementRecovery")||original.contains("NativeProgrammerQuarantine"))throw new IllegalArgumentException("Public/recovery programmer data cannot install physical inventory");
        // A ForgeCaps key is tolerated only as an empty compound; any other type or content is
        // rejected.
        if(original.contains("ForgeCaps")&&(!(original.get("ForgeCaps") instanceof CompoundTag caps)||!caps.isEmpty()))throw new IllegalArgumentException("Unsupported legacy programmer capability owner");
        // When VERSION is present it must be an int tag (type 3) equal to 1; when it is absent the
        // entries are read as legacy data.
        boolean modern=original.contains(VERSION); if(modern&&(!original.contains(VERSION,3)||original.getInt(VERSION)!=1))throw new IllegalArgumentException("Unsupported programmer inventory version");
        // A single Budget is shared by every slot decode, so any limit it enforces applies to the
        // inventory as a whole.
        ItemStack[] staged={ItemStack.EMPTY,ItemStack.EMPTY,ItemStack.EMPTY}; boolean[] seen=new boolean[3]; NativeInventoryItems.Budget budget=new NativeInventoryItems.Budget();
        if(original.contains("Items")){
            if(!(original.get("Items") instanceof ListTag entries)||(!entries.isEmpty()&&entries.getElementType()!=Tag.TAG_COMPOUND)||entries.size()>3)throw new IllegalArgumentException("Unsupported programmer inventory envelope");
            // The slot byte is read unsigned, so a stored -1 becomes 255 and is rejected by the
            // range check, and a repeated slot is rejected as ambiguous. Modern entries are
            // decoded without their Slot key. Each non-empty item must have a count of exactly one
            // and be an accepted credential, and a vehicle chip may not sit in slot 0.
            for(Tag value:entries){CompoundTag entry=(CompoundTag)value;if(!entry.contains("Slot",Tag.TAG_BYTE))throw new IllegalArgumentException("Unsupported programmer slot type");int slot=entry.getByte("Slot")&255;if(slot>=3||seen[slot])throw new IllegalArgumentException("Ambiguous programmer inventory slot");seen[slot]=true;ItemStack item;if(modern){CompoundTag data=entry.copy();data.remove("Slot");item=NativeInventoryItems.modern(data,registries,budget);}else item=NativeInventoryItems.legacy(entry,registries,budget);if(!item.isEmpty()&&(item.getCount()!=1||(!NativeCredentialItems.accepts(item,false)&&!NativeCredentialItems.accepts(item,true))))throw new IllegalArgumentException("Unsupported programmer credential owner");if(slot==0&&NativeChipJournal.vehicle(item))throw new IllegalArgumentException("Vehicle Chip cannot occupy the Master socket");staged[slot]=NativeCredentialItems.ownedCopy(item);}
        }
        // The draft is only read as data-chip content when slot 1 holds a data chip.
        NativeProgrammerDraft draft=NativeProgrammerDraft.read(original,staged[1].is(NativeCredentialItems.DATA_CHIP.get()));
        if(!draft.available()||(original.getBoolean("Vehicle")&&!draft.vehicle()))throw new IllegalArgumentException("Invalid Vehicle programmer draft");
        // Timers are clamped into their phase ranges, so a stored Writing of 35 becomes 20 and -4
        // becomes 0.
        return new NativeProgrammerSnapshot(original,staged,draft,Math.max(0,Math.min(20,original.getInt("Writing"))),Math.max(0,Math.min(60,original.getInt("Complete"))));
    }

    /**
     * Returns an owned copy, so callers cannot alter the stacks held by the snapshot.
     */
    public ItemStack item(int slot){if(slot<0||slot>=3)throw new IndexOutOfBoundsException();return NativeCredentialItems.ownedCopy(items[slot]);}
    public NativeProgrammerDraft draft(){return draft;}
    public int writing(){return writing;}
    public int complete(){return complete;}
    public ProgrammerStatus status(){return writing>0?ProgrammerStatus.WRITING:complete>0?ProgrammerStatus.COMPLETE:ProgrammerStatus.READY;}
    public CompoundTag original(){return original.copy();}
    public void writeKnownInto(CompoundTag destination,HolderLookup.Provider registries){writeKnownInto(destination,registries,items,draft,writing,complete);}

    static void writeKnownInto(CompoundTag destination,HolderLookup.Provider registries,ItemStack[] items,NativeProgrammerDraft draft,int writing,int complete){
        ListTag entries=new ListTag();
        for(int slot=0;slot<3;slot++)if(!items[slot].isEmpty()){CompoundTag entry=NativeInventoryItems.write(items[slot],registries);entry.putByte("Slot",(byte)slot);entries.add(entry);}
        // Only non-empty slots are written, each tagged with its slot byte. VERSION is always set
        // to 1, so a tag written here reads back as modern, and any JournalDisplayPage key is
        // removed.
        destination.putInt(VERSION,1);destination.put("Items",entries);draft.write(destination);destination.putInt("Writing",writing);destination.putInt("Complete",complete);destination.remove("JournalDisplayPage");
    }
}
