/*
 * Keeps two fluid slots, sides 0 and 1, in one immutable Snapshot that is swapped whole on every
 * change, with a revision that grows only when a side's stored tag actually changes. Each Slot
 * pairs the raw tag that gets persisted with the FluidStack resolved from it, and both are copied
 * on the way in and out. set encodes through the FluidStack codec, read resolves either that
 * format or an older FluidName/Amount format, and write stores the raw tags unchanged.
 * withOpeningWater derives a separate water-filled view without touching what is stored.
 */
package com.evmevel.neoforge.fluid;

import java.util.Objects;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.component.TypedDataComponent;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.Fluids;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.FluidType;

/** Two-sided fluid-slot storage with immutable snapshots. */
public final class NativeFluidSlots {
    /**
     * Root key that read and write use for the Side0/Side1 compounds; write always puts it, as an
     * empty compound when neither side is stored.
     */
    public static final String KEY="ContainedFluids";
    /**
     * The snapshot is replaced, never mutated, so a reader always gets a matching pair of slots
     * and revision; it starts at revision 0 with both sides unoccupied.
     */
    private volatile Snapshot snapshot=new Snapshot(0L,new Slot(null,FluidStack.EMPTY),new Slot(null,FluidStack.EMPTY));

    public long revision(){return snapshot.revision;}
    public Snapshot snapshot(){return snapshot;}
    public boolean any(){return snapshot.any();}
    public boolean occupied(int side){return snapshot.side(side).occupied();}
    public FluidStack get(int side){return snapshot.side(side).fluid();}
    public CompoundTag raw(int side){return snapshot.side(side).raw();}

    /**
     * A null or empty fluid encodes to null, which marks the side unoccupied; a side outside 0..1
     * throws from side() before anything changes, and a codec failure throws from getOrThrow.
     */
    public void set(int side,FluidStack fluid,HolderLookup.Provider registries){
        var before=snapshot;
        var old=before.side(side);
        CompoundTag encoded=fluid==null||fluid.isEmpty()?null:(CompoundTag)FluidStack.CODEC.encodeStart(registries.createSerializationContext(NbtOps.INSTANCE),fluid).getOrThrow();
        // Equal encodings leave the snapshot and revision untouched, so repeating the same set is
        // not counted as a change.
        if(Objects.equals(old.raw,encoded)) return;
        var slot=new Slot(encoded,fluid==null?FluidStack.EMPTY:fluid);
        snapshot=side==0?new Snapshot(before.revision+1L,slot,before.second):new Snapshot(before.revision+1L,before.first,slot);
    }
    /**
     * Both sides are replaced from the tag; a missing or non-compound Side entry leaves that side
     * unoccupied.
     */
    public void read(CompoundTag root,HolderLookup.Provider registries){
        var data=root.getCompound(KEY);
        CompoundTag zero=data.contains("Side0",Tag.TAG_COMPOUND)?data.getCompound("Side0"):null;
        CompoundTag one=data.contains("Side1",Tag.TAG_COMPOUND)?data.getCompound("Side1"):null;
        // Legacy waterlogged data without stored fluids becomes a full bucket of water on side 0
        if(!root.contains(KEY,Tag.TAG_COMPOUND)&&root.getBoolean("Waterlogged")){
            // This tag uses the older layout, which resolve handles in its FluidName branch.
            zero=new CompoundTag(); zero.putString("FluidName","water"); zero.putInt("Amount",1000);
        }
        var before=snapshot;
        // Example: at revision 5, reading the same raw tags keeps 5, while any difference on
        // either side gives 6.
        long revision=before.revision+(Objects.equals(before.first.raw,zero)&&Objects.equals(before.second.raw,one)?0:1);
        // The raw tag is kept even when resolve yields empty, so the side stays occupied and write
        // still saves data that did not resolve.
        snapshot=new Snapshot(revision,new Slot(zero,resolve(zero,registries)),new Slot(one,resolve(one,registries)));
    }
    public void write(CompoundTag root){snapshot.write(root);}

    /**
     * The raw tag decides occupancy and is what gets saved, while fluid is the resolved view;
     * copying both in and out means callers cannot alter a snapshot.
     */
    public static final class Slot {
        private final CompoundTag raw;
        private final FluidStack fluid;
        private Slot(CompoundTag raw,FluidStack fluid){
            this.raw=raw==null?null:raw.copy(); this.fluid=copyFluid(fluid);
        }
        public boolean occupied(){return raw!=null;}
        public FluidStack fluid(){return copyFluid(fluid);}
        public CompoundTag raw(){return raw==null?null:raw.copy();}
        public FluidType fluidType(){return fluid.isEmpty()?null:fluid.getFluidType();}
    }
    public static final class Snapshot {
        public final long revision;
        private final Slot first,second;
        private Snapshot(long revision,Slot first,Slot second){this.revision=revision;this.first=first;this.second=second;}
        public Slot side(int side){if(side<0||side>1)throw new IllegalArgumentException("Contained fluid side "+side);return side==0?first:second;}
        /**
         * sources holds one 2-bit code per side, bits 0-1 for side 0 and bits 2-3 for side 1: 00
         * none, 10 one bucket of water, 01 copy water from the other side. 11 or any higher bit
         * throws. Example 0b0110 with both sides empty: side 0 gets 1000 mB of water, then side 1
         * copies it. The result uses derivedRevision instead of incrementing.
         */
        public Snapshot withOpeningWater(int sources,long derivedRevision){
            if((sources&~0b1111)!=0||(sources&0b11)==0b11||(sources>>2&0b11)==0b11)
                throw new IllegalArgumentException("Opening water sources");
            int zero=sources&0b11,one=sources>>2&0b11;
            Slot filledFirst=openingSide(first,second,zero==0b10?zero:0),filledSecond=openingSide(second,first,one==0b10?one:0);
            return new Snapshot(derivedRevision,openingSide(filledFirst,filledSecond,zero==0b01?zero:0),
                    openingSide(filledSecond,filledFirst,one==0b01?one:0));
        }
        /**
         * Only the fluid view changes. The raw tag is kept, so occupied() and write() still report
         * the stored state. Bucket sources are applied first, so a side taking water from the other
         * side sees that side's bucket.
         */
        private static Slot openingSide(Slot own,Slot opposite,int source){
            // A side that already holds fluid is never overwritten.
            if(source==0||!own.fluid.isEmpty())return own;
            if(source==0b01){
                // Copying from the other side requires water there after the bucket pass,
                // otherwise this throws.
                if(!opposite.fluid.is(Fluids.WATER))throw new IllegalArgumentException("Opposite water source");
                return new Slot(own.raw,opposite.fluid);
            }
            return new Slot(own.raw,new FluidStack(Fluids.WATER,FluidType.BUCKET_VOLUME));
        }
        public boolean any(){return first.occupied()||second.occupied();}
        public void write(CompoundTag root){var data=new CompoundTag(); if(first.raw!=null)data.put("Side0",first.raw.copy()); if(second.raw!=null)data.put("Side1",second.raw.copy()); root.put(KEY,data);}
    }
    /**
     * A tag with a string id is parsed by the codec, and a parse failure gives empty. Otherwise
     * the older FluidName/Amount layout is read, where an amount of 0 or less, an unparsable or
     * unregistered id, or the empty fluid gives empty. An optional Tag compound becomes custom
     * data.
     */
    private static FluidStack resolve(CompoundTag raw,HolderLookup.Provider registries){
        if(raw==null)return FluidStack.EMPTY;
        if(raw.contains("id",Tag.TAG_STRING))return FluidStack.CODEC.parse(registries.createSerializationContext(NbtOps.INSTANCE),raw).result().orElse(FluidStack.EMPTY);
        if(!raw.contains("FluidName",Tag.TAG_STRING)||raw.getInt("Amount")<=0)return FluidStack.EMPTY;
        var id=ResourceLocation.tryParse(raw.getString("FluidName"));
        if(id==null||!BuiltInRegistries.FLUID.containsKey(id))return FluidStack.EMPTY;
        Fluid fluid=BuiltInRegistries.FLUID.get(id); if(fluid==Fluids.EMPTY)return FluidStack.EMPTY;
        var result=new FluidStack(fluid,raw.getInt("Amount"));
        if(raw.contains("Tag"))result.set(DataComponents.CUSTOM_DATA,CustomData.of(raw.getCompound("Tag")));
        return result;
    }
    /**
     * An empty source gives a new empty stack. Otherwise each CustomData component on the copy is
     * rebuilt from copyTag(), so its tag is a separate instance from the source's.
     */
    private static FluidStack copyFluid(FluidStack source){
        if(source.isEmpty())return new FluidStack(Fluids.EMPTY,0);
        var copy=source.copy();
        for(var component:source.getComponents())copyMutableData(copy,component);
        return copy;
    }
    /**
     * Only CustomData values are replaced; other components stay as copy() produced them.
     */
    private static <T> void copyMutableData(FluidStack destination,TypedDataComponent<T> component){
        if(component.value() instanceof CustomData data)destination.set(component.type(),(T)CustomData.of(data.copyTag()));
    }
}
