/*
 * Converts a trapdoor's settings to and from the flat tag the Duplifier copies, and merges a
 * copied tag into an existing trapdoor. read builds a State from the block's stored tag, capture
 * writes that State out as a copy, and prepare combines a target State with a copied tag into a
 * Plan. Diagonal trapdoors use a nested geometry tag plus hinge and rotation fields, while
 * straight ones use a plain position. The Plan reports whether any copied field applied, and its
 * unpair flag says whether the diagonal geometry moved into or out of mode 2.
 */
package com.evmevel.neoforge.copifier;

import com.evmevel.neoforge.ModernFinishCatalog;
import com.evmevel.neoforge.trapdoor.NativeTrapdoorSettings;
import com.evmevel.persistence.SpaceDoorData;
import com.evmevel.persistence.TrapdoorData;
import com.evmevel.redstone.ChannelList;

import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;

/** Deterministic projection of the copied Trapdoor settings accepted by the Duplifier. */
public final class NativeCopifierTrapdoorEdit{
    private NativeCopifierTrapdoorEdit(){}

    /**
     * offsetEligible decides whether cover and cover facing may be copied onto or out of this
     * trapdoor.
     */
    public record State(NativeTrapdoorSettings settings,boolean offsetEligible){}
    public record Plan(boolean applicable,boolean unpair,State state){}

    /**
     * Reads an int only when the key holds an int tag; a missing key or one of another type yields
     * the fallback.
     */
    private static int number(CompoundTag tag,String key,int fallback){return tag.contains(key,Tag.TAG_INT)?tag.getInt(key):fallback;}
    private static boolean flag(CompoundTag tag,String key,boolean fallback){return tag.contains(key,Tag.TAG_BYTE)?tag.getBoolean(key):fallback;}

    /**
     * Accepts the channel as an int array or a single int. A malformed array or a missing key
     * keeps the fallback, and a negative single channel becomes 0.
     */
    private static ChannelList channels(CompoundTag tag,ChannelList fallback){
        if(tag.contains("redstone_channel",Tag.TAG_INT_ARRAY)){ try{return ChannelList.of(tag.getIntArray("redstone_channel"));}catch(IllegalArgumentException malformed){return fallback;} }
        return tag.contains("redstone_channel",Tag.TAG_INT)?ChannelList.of(Math.max(0,tag.getInt("redstone_channel"))):fallback;
    }

    /**
     * facing is a 3D direction index turned into its horizontal index, replacing the facing stored
     * in the source tag; diagonal also comes from the caller, not the tag.
     */
    public static State read(boolean diagonal,int facing,boolean offsetEligible,CompoundTag source){
        NativeTrapdoorSettings source_settings=NativeTrapdoorSettings.read(source,diagonal);
        return new State(new NativeTrapdoorSettings(source_settings.choices(),source_settings.channels(),Direction.from3DDataValue(facing).get2DDataValue(),source_settings.hingeSide(),source_settings.rotationFlipped(),diagonal),offsetEligible);
    }

    public static CompoundTag capture(State state){
        NativeTrapdoorSettings settings=state.settings();
        TrapdoorData choices=settings.choices();
        CompoundTag result=new CompoundTag();
        result.putInt("wall_texture",choices.texture);
        if(settings.diagonal()){
            result.putInt("trapdoor_hinge_side",settings.hingeSide());
            result.putBoolean("trapdoor_rotation_flipped",settings.rotationFlipped());
            CompoundTag geometry=new CompoundTag();geometry.putInt("mode",choices.position);result.put("diagonal_geometry",geometry);
        }else result.putInt("trapdoor_position",choices.position);
        // Cover facing is written only for offset-eligible trapdoors, and prepare reads it back
        // only under the same condition.
        if(state.offsetEligible())result.putInt("trapdoor_cover_facing",settings.facing());
        result.putBoolean("trapdoor_slide_over_surface",choices.overSurface);
        result.putBoolean("trapdoor_tile_texture",choices.tileTexture);result.putInt("trapdoor_texture_layout",choices.layout());
        result.putBoolean("trapdoor_cover",choices.cover);result.putBoolean("door_sliding",choices.sliding);
        if(settings.diagonal())result.putBoolean("trapdoor_slide_into_wall",choices.intoWall);
        result.putInt("redstone_trigger",choices.trigger);
        // One channel or none is written as a single int, more as an int array; channels() reads
        // both forms.
        if(settings.channels().size()<=1)result.putInt("redstone_channel",settings.channels().first());else result.putIntArray("redstone_channel",settings.channels().toArray());
        return result;
    }

    /** Validates every copied field before choosing the selected replacement components. */
    public static Plan prepare(State original,CompoundTag values,boolean selected){
        if(!NativeCopiedSettingsValidation.valid(values))throw new IllegalArgumentException("Malformed copied Trapdoor settings");
        NativeTrapdoorSettings old_settings=original.settings();
        TrapdoorData old=old_settings.choices();
        boolean diagonal=old_settings.diagonal();
        // Only these keys make a copy applicable; slide-over-surface, slide-into-wall, hinge and
        // rotation keys alone do not. Diagonal targets count the geometry compound, straight ones
        // the position int.
        boolean present=values.contains("trapdoor_texture_layout",Tag.TAG_INT)||values.contains("trapdoor_cover_facing",Tag.TAG_INT)||
            values.contains("trapdoor_tile_texture",Tag.TAG_BYTE)||values.contains("trapdoor_cover",Tag.TAG_BYTE)||
            values.contains("wall_texture",Tag.TAG_INT)||(diagonal?values.contains("diagonal_geometry",Tag.TAG_COMPOUND):values.contains("trapdoor_position",Tag.TAG_INT))||
            values.contains("door_sliding",Tag.TAG_BYTE)||values.contains("redstone_trigger",Tag.TAG_INT)||values.contains("redstone_channel");
        // Nothing relevant was copied, so the original state comes back unchanged and marked not
        // applicable.
        if(!present)return new Plan(false,false,original);

        int texture=old.texture,position=old.position,layout=old.rawLayout,trigger=old.trigger,facing=old_settings.facing();
        int hinge=old_settings.hingeSide();boolean tile=old.tileTexture,cover=old.cover,sliding=old.sliding;
        boolean inside=old.intoWall,surface=old.overSurface;boolean rotationFlipped=old_settings.rotationFlipped();ChannelList channels=old_settings.channels();

        // Switching tile texture resets the layout to -1, so the layout in effect is then derived
        // from the tile flag.
        if(values.contains("trapdoor_tile_texture",Tag.TAG_BYTE)){boolean copied=values.getBoolean("trapdoor_tile_texture");if(copied!=tile){tile=copied;layout=-1;}}
        if(values.contains("trapdoor_texture_layout",Tag.TAG_INT)){
            // active is the layout in effect: with layout -1 and tile off it is 0. A copied layout
            // of 1 then differs, sets layout to 1 and turns tile on; any other differing value
            // turns tile off.
            int copied=values.getInt("trapdoor_texture_layout"),active=layout<0?(tile?1:0):layout;
            if(copied!=active){layout=copied;tile=copied==1;}
        }
        // Turning the cover off is always accepted, turning it on only for offset-eligible
        // trapdoors.
        if(values.contains("trapdoor_cover",Tag.TAG_BYTE)){boolean copied=values.getBoolean("trapdoor_cover");if(!copied||original.offsetEligible())cover=copied;}
        // Reduces the copied facing to 0..3; for example -5 % 4 is -1, giving 1.
        if(values.contains("trapdoor_cover_facing",Tag.TAG_INT)&&original.offsetEligible())facing=Math.abs(values.getInt("trapdoor_cover_facing")%4);
        // The sliding sub-flags are taken only when door_sliding itself was copied, and only the
        // one matching this trapdoor's shape.
        if(values.contains("door_sliding",Tag.TAG_BYTE)){
            if(!diagonal&&values.contains("trapdoor_slide_over_surface",Tag.TAG_BYTE))surface=values.getBoolean("trapdoor_slide_over_surface");
            if(diagonal&&values.contains("trapdoor_slide_into_wall",Tag.TAG_BYTE))inside=values.getBoolean("trapdoor_slide_into_wall");
        }

        int copied_texture=number(values,"wall_texture",texture);
        // A diagonal mode is clamped to 0..2, while a straight position is left as copied and
        // checked by core below.
        int copied_position=diagonal?(values.contains("diagonal_geometry",Tag.TAG_COMPOUND)?Math.max(0,Math.min(2,values.getCompound("diagonal_geometry").getInt("mode"))):position):number(values,"trapdoor_position",position);
        int copied_trigger=number(values,"redstone_trigger",trigger);
        ChannelList copied_channels=channels(values,channels);
        // Texture, position, trigger, sliding and channels are accepted together: if texture,
        // position or trigger is invalid, all five keep their old values.
        boolean core=copied_texture>=0&&ModernFinishCatalog.validChoice(copied_texture)&&copied_position>=0&&copied_position<=2&&SpaceDoorData.validTrigger(copied_trigger);
        if(core){texture=ModernFinishCatalog.storedChoice(copied_texture);position=copied_position;trigger=copied_trigger;sliding=flag(values,"door_sliding",sliding);channels=copied_channels;}
        // Hinge side, clamped to 0..2, and rotation are taken only for a selected diagonal target
        // whose copy also holds door_sliding.
        if(selected&&diagonal&&values.contains("door_sliding",Tag.TAG_BYTE)){
            if(values.contains("trapdoor_hinge_side",Tag.TAG_INT))hinge=Math.max(0,Math.min(2,values.getInt("trapdoor_hinge_side")));
            if(values.contains("trapdoor_rotation_flipped",Tag.TAG_BYTE))rotationFlipped=values.getBoolean("trapdoor_rotation_flipped");
        }
        // For a selected target the copied channels apply even when core failed.
        if(selected&&values.contains("redstone_channel"))channels=copied_channels;

        TrapdoorData data=new TrapdoorData(texture,position,layout,trigger,tile,cover,sliding,inside,surface);
        NativeTrapdoorSettings settings=new NativeTrapdoorSettings(data,channels,facing,hinge,rotationFlipped,diagonal);
        // Unpair is requested when an accepted diagonal mode moves to or from 2, for example from
        // 0 to 2.
        boolean uninstall=core&&diagonal&&(old.position==2)!=(position==2);
        return new Plan(true,uninstall,new State(settings,original.offsetEligible()));
    }
}
