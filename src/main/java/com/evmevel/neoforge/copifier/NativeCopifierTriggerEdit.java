/*
 * Reads a trigger block's state and housing metadata into a copy tag, and merges a copied tag into
 * a plan for a target trigger. The trigger's own fields, meaning the off and on finishes, signal
 * bands and artwork, are handled here, while frame appearance, channels and transmission go to
 * NativeCopifierHousingEdit as a cube housing. prepare and the public capture both take the
 * current off finish from the housing's main texture.
 */
package com.evmevel.neoforge.copifier;

import com.evmevel.neoforge.ModernFinishCatalog;
import com.evmevel.neoforge.ModernHousingTags;
import com.evmevel.persistence.TriggerState;
import com.evmevel.redstone.ChannelList;

import java.util.Arrays;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;

/** Validates a copied Trigger across every field it owns and prepares the resulting plan. */
public final class NativeCopifierTriggerEdit{
    private NativeCopifierTriggerEdit(){}

    /**
     * off is the stored off-finish choice; metadata carries the housing half of the plan, which
     * capture reuses.
     */
    public record Plan(boolean applicable,int off,TriggerState trigger,NativeCopifierHousingEdit.Plan metadata){
        public CompoundTag capture(){return NativeCopifierTriggerEdit.capture(off,trigger,metadata);}
    }

    private static int number(CompoundTag tag,String key,int fallback){return tag.contains(key,Tag.TAG_INT)?tag.getInt(key):fallback;}
    private static boolean flag(CompoundTag tag,String key,boolean fallback){return tag.contains(key,Tag.TAG_BYTE)?tag.getBoolean(key):fallback;}

    private static int[] fill(int value){int[] result=new int[4];Arrays.fill(result,value);return result;}

    /**
     * Forwards only the frame, channel and transmission keys, each as a copy so the housing edit
     * works on its own tags; an empty copied tag yields a plan describing the target as it stands.
     */
    private static NativeCopifierHousingEdit.Plan metadata(CompoundTag target,CompoundTag copied){
        CompoundTag metadata=new CompoundTag();
        for(String key:new String[]{"FrameAppearance","redstone_channel","Transmission"}){
            if(copied.contains(key))metadata.put(key,copied.get(key).copy());
        }
        return NativeCopifierHousingEdit.prepare(NativeCopifierHousingCapture.Family.CUBE,target,metadata);
    }

    public static Plan prepare(CompoundTag target,CompoundTag copied){
        if(copied==null)copied=new CompoundTag();
        if(!NativeCopiedSettingsValidation.valid(copied))throw new IllegalArgumentException("Invalid copied Trigger settings");
        // Preparing with no copied keys reads the target's current housing, giving the old off
        // finish.
        NativeCopifierHousingEdit.Plan metadata=metadata(target,new CompoundTag());
        TriggerState old=TriggerState.read(new ModernHousingTags(target),ModernFinishCatalog::storedChoice);
        int off=metadata.appearance().housing().mainTexture;
        TriggerState state=old;
        // Any of these keys, including a bare redstone_channel, rebuilds the trigger state from
        // copied values laid over the old ones.
        boolean artwork=copied.contains("signal_settings",Tag.TAG_COMPOUND)||copied.contains("wall_texture")||copied.contains("trigger_on_texture")||copied.contains("redstone_channel");
        if(artwork){
            // A missing signal_settings gives an empty compound, so each signal value falls back
            // to the old state.
            CompoundTag signal=copied.getCompound("signal_settings");
            int on=number(copied,"trigger_on_texture",old.on);
            int low=number(signal,"Low",old.low),medium=number(signal,"Medium",old.medium),sides=number(signal,"Sides",old.sides);
            int exact=number(signal,"Exact",old.exact);off=number(copied,"wall_texture",off);
            // Missing Modes or Speeds become four ones rather than the old arrays.
            int[] modes=signal.contains("Modes",Tag.TAG_INT_ARRAY)?signal.getIntArray("Modes"):fill(1);
            int[] speeds=signal.contains("Speeds",Tag.TAG_INT_ARRAY)?signal.getIntArray("Speeds"):fill(1);
            // Any invalid value throws, so a bad copy aborts the whole plan instead of applying
            // part of it.
            if(exact<-1||exact>15||!TriggerState.validArtwork(modes,speeds))
                throw new IllegalArgumentException("Invalid Trigger artwork");
            for(int choice:new int[]{off,on,low,medium,sides})if(!ModernFinishCatalog.validChoice(choice))
                throw new IllegalArgumentException("Invalid Trigger finish");
            state=new TriggerState(on,flag(signal,"States",old.bands),exact,low,medium,flag(signal,"FrontOnly",old.frontOnly),sides,modes,speeds);
            // off is validated as a raw choice first and only then converted to its stored form.
            off=ModernFinishCatalog.storedChoice(off);
        }
        NativeCopifierHousingEdit.Plan merged=metadata(target,copied);
        // The plan applies when trigger fields were present or the housing edit found something to
        // change.
        return new Plan(artwork||merged.applicable(),off,state,merged);
    }

    /**
     * Captures the target as it stands, using an empty copy so the housing plan reflects current
     * values.
     */
    public static CompoundTag capture(CompoundTag target){
        NativeCopifierHousingEdit.Plan metadata=metadata(target,new CompoundTag());
        return capture(metadata.appearance().housing().mainTexture,TriggerState.read(new ModernHousingTags(target),ModernFinishCatalog::storedChoice),metadata);
    }

    private static CompoundTag capture(int off,TriggerState state,NativeCopifierHousingEdit.Plan metadata){
        CompoundTag result=new CompoundTag();
        result.putInt("wall_texture",off);result.putInt("trigger_on_texture",state.on);
        CompoundTag signal=new CompoundTag();
        signal.putBoolean("FrontOnly",state.frontOnly);signal.putInt("Sides",state.sides);signal.putBoolean("States",state.bands);
        signal.putInt("Exact",state.exact);signal.putInt("Low",state.low);signal.putInt("Medium",state.medium);
        // Modes and speeds are captured from the state.
        signal.putIntArray("Modes",state.artworkModes());signal.putIntArray("Speeds",state.artworkSpeeds());
        result.put("signal_settings",signal);
        ChannelList channels=metadata.channels();
        // One channel or none is written as a single int, more as an int array.
        if(channels.size()<=1)result.putInt("redstone_channel",channels.first());else result.putIntArray("redstone_channel",channels.toArray());
        // FrameAppearance and Transmission are written under the keys metadata forwards, so a
        // captured tag can be fed back into prepare.
        CompoundTag frames=new CompoundTag();metadata.frames().write(new ModernHousingTags(frames));result.put("FrameAppearance",frames);
        CompoundTag tx=new CompoundTag();tx.putIntArray("Channels",metadata.transmittedChannels().toArray());tx.putInt("Range",metadata.transmissionRange());tx.putBoolean("Local",metadata.localRedstone());
        result.put("Transmission",tx);
        return result;
    }
}
