/*
 * Keeps a three-slot programmer inventory, a draft read from the item in slot 1, and two tick
 * countdowns, and reports each change to a Host. Each public mutation first takes the begin()
 * guard and clears the flag in a finally block. Whenever slot 1 changes, readDraft rebuilds the
 * draft from that item, so the draft follows the item unless configure replaces it. program and
 * copy put their result into slot 2 and start a 20-tick writing phase, which tick turns into a
 * 60-tick complete phase. install, reset and writeKnownInto move state to and from
 * NativeProgrammerSnapshot without taking the guard.
 */
package com.evmevel.neoforge.programmer;

import com.evmevel.neoforge.credentials.NativeCredentialItems;
import com.evmevel.neoforge.screen.NativeChipJournal;
import com.evmevel.programmer.ProgrammerStatus;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.world.item.ItemStack;

public final class NativeProgrammerService {
    private final Host host;
    /**
     * Fixed at three entries, and empty slots hold ItemStack.EMPTY rather than null, so the other
     * methods can index slots 0 to 2 and call isEmpty() without null checks.
     */
    private final ItemStack[] items = {ItemStack.EMPTY, ItemStack.EMPTY, ItemStack.EMPTY};
    private NativeProgrammerDraft draft = NativeProgrammerDraft.empty();
    /**
     * Ticks left in the writing phase; program and copy set it to 20, and complete counts the 60
     * ticks after it.
     */
    private int writing;
    private int complete;
    private boolean active;

    public NativeProgrammerService(Host host) { this.host=Objects.requireNonNull(host); }
    // Re-entrancy guard: only one mutation may run at a time, and only while the host is current.
    private boolean begin(){if(active||!host.current())return false;active=true;return true;}
    private void changed(boolean full){host.changed(full);}
    private static boolean slot(int slot){return slot>=0&&slot<3;}
    private static boolean supported(ItemStack stack){return stack.isEmpty()||NativeCredentialItems.accepts(stack,false)||NativeCredentialItems.accepts(stack,true);}
    /**
     * Reads return EMPTY while the host is not current, even though the array still holds the
     * stacks.
     */
    public ItemStack item(int slot){return slot(slot)&&host.current()?items[slot]:ItemStack.EMPTY;}
    public boolean valid(int slot, ItemStack stack){return slot(slot)&&NativeProgrammerRules.validSlot(slot,stack);}
    public NativeProgrammerDraft draft(){return draft;}
    public int writing(){return writing;}
    public int complete(){return complete;}
    /**
     * Writing takes precedence, so a nonzero complete only shows once writing has reached zero.
     */
    public ProgrammerStatus status(){return writing>0?ProgrammerStatus.WRITING:complete>0?ProgrammerStatus.COMPLETE:ProgrammerStatus.READY;}
    public String problem(){return NativeProgrammerRules.problem(items[0],items[1],items[2],draft);}
    public String copyProblem(){return NativeProgrammerRules.copyProblem(items[1],items[2]);}

    private void readDraft(){
        // The item's journal data becomes exactly eight pages: list type 8 is string tags, missing
        // entries are padded with "" and entries past the eighth are dropped, so a source with 3
        // pages yields those 3 plus 5 empty strings.
        CompoundTag text=NativeChipJournal.textData(items[1]); ArrayList<String> pages=new ArrayList<>(8);
        if(text!=null){ListTag source=text.getList("JournalPages",8);for(int entry=0;entry<8;entry++)pages.add(entry<source.size()?source.getString(entry):"");}
        // With no journal data the draft is marked as having no journal and gets an empty title,
        // but it still gets eight empty pages.
        draft=new NativeProgrammerDraft(NativeChipJournal.vehicle(items[1]),text!=null,text==null?"":text.getString("JournalTitle"),pages);
    }

    public boolean set(int slot, ItemStack stack){
        if(!slot(slot)||!supported(stack)||!begin())return false;
        // Changes the caller's stack in place down to a count of one, and resets complete so an
        // old "complete" status does not outlive a change of items.
        try{items[slot]=stack;if(!stack.isEmpty()&&stack.getCount()>1)stack.setCount(1);if(slot==1)readDraft();complete=0;changed(true);return true;}finally{active=false;}
    }

    public ItemStack remove(int slot, int amount){
        if(!slot(slot)||amount<=0||!begin())return ItemStack.EMPTY;
        // The remainder is swapped for the EMPTY constant once split drains it. The host is told
        // only when something was actually taken.
        try{ItemStack result=items[slot].split(amount);if(!result.isEmpty()){if(items[slot].isEmpty())items[slot]=ItemStack.EMPTY;if(slot==1)readDraft();changed(true);}return result;}finally{active=false;}
    }

    public ItemStack removeWhole(int slot){
        if(!slot(slot)||!begin())return ItemStack.EMPTY;
        try{ItemStack result=items[slot];items[slot]=ItemStack.EMPTY;if(slot==1)readDraft();changed(true);return result;}finally{active=false;}
    }

    public void clear(){
        if(!begin())return;
        try{Arrays.fill(items,ItemStack.EMPTY);readDraft();changed(true);}finally{active=false;}
    }

    /**
     * Returns true whenever the guard is taken, even when nothing moved. An empty hand takes the
     * whole slot into the hand; a held stack gives up exactly one item, and only into an empty
     * slot that valid accepts.
     */
    public boolean socket(int slot, ItemStack held, Consumer<ItemStack> replaceHand){
        if(!slot(slot)||!begin())return false;
        try{
            if(held.isEmpty()){
                if(!items[slot].isEmpty()){
                    ItemStack result=items[slot];
                    items[slot]=ItemStack.EMPTY;
                    if(slot==1)readDraft();
                    replaceHand.accept(result);
                    changed(true);
                }
            }else if(items[slot].isEmpty()&&valid(slot,held)){
                items[slot]=held.split(1);
                if(slot==1)readDraft();
                complete=0;
                changed(true);
            }
            return true;
        }finally{active=false;}
    }

    public boolean configure(NativeProgrammerDraft next){
        if(!next.available()||!begin())return false;
        // The draft can only be replaced while slot 1 holds a data chip, and an equal draft does
        // not notify the host.
        try{if(!items[1].is(NativeCredentialItems.DATA_CHIP.get()))return false;if(!draft.equals(next)){draft=next;changed(true);}return true;}finally{active=false;}
    }

    public boolean program(){
        if(!begin())return false;
        try{
            if(!problem().isEmpty())return false;
            ItemStack result=NativeProgrammerRules.programmedCopy(items[0],items[1],draft);
            // Slot 1 is consumed before readDraft runs, so the draft drops back to the state for
            // an empty slot.
            items[1]=ItemStack.EMPTY;items[2]=result;readDraft();writing=20;complete=0;changed(true);return true;
        }finally{active=false;}
    }

    public boolean copy(){
        if(!begin())return false;
        try{
            if(!copyProblem().isEmpty())return false;
            items[2]=NativeProgrammerRules.committedCopy(items[1],items[2]);writing=20;complete=0;changed(true);return true;
        }finally{active=false;}
    }

    public void tick(){
        if(!begin())return;
        // changed(false) fires only at the two phase boundaries; for example writing 1 becomes 0,
        // complete is set to 60, and after 60 more ticks complete reaches 0.
        try{if(writing>0&&--writing==0){complete=60;changed(false);}else if(complete>0&&--complete==0)changed(false);}finally{active=false;}
    }

    /**
     * Copies the snapshot's slots and timers directly, without the guard or a host notification.
     */
    void install(NativeProgrammerSnapshot snapshot){for(int slot=0;slot<3;slot++)items[slot]=snapshot.item(slot);draft=snapshot.draft();writing=snapshot.writing();complete=snapshot.complete();}
    void reset(){Arrays.fill(items,ItemStack.EMPTY);draft=NativeProgrammerDraft.empty();complete=0;writing=0;}
    void writeKnownInto(CompoundTag tag, HolderLookup.Provider registries){NativeProgrammerSnapshot.writeKnownInto(tag,registries,items,draft,writing,complete);}
    ItemStack localItem(int slot){return items[slot];}

    public List<ItemStack> takeForDrop(){
        boolean terminal=host.removing();
        // A removing host always gets the items, even during a mutation or when it is not current;
        // otherwise those conditions return nothing.
        if(!terminal&&(active||!host.current()))return List.of();
        ArrayList<ItemStack> result=new ArrayList<>(3);
        for(int slot=0;slot<3;slot++)if(!items[slot].isEmpty()){result.add(items[slot]);items[slot]=ItemStack.EMPTY;}
        if(result.isEmpty())return List.of(); readDraft();
        // active stays set during the callback, so host code cannot start a nested mutation; the
        // earlier value is then restored. A removing host gets no notification.
        if(!terminal){boolean previous=active;active=true;try{changed(true);}finally{active=previous;}}
        return List.copyOf(result);
    }

    public interface Host{boolean current();boolean removing();void changed(boolean full);}
}
