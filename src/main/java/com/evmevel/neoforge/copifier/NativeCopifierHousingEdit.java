/*
 * Builds an edit plan for a housing block: the block's current tag is migrated and rebuilt into a
 * fresh, normalized settings tag, and then each recognized key in the copied values is checked and
 * written over it. `prepare` is the only entry point, and `fields` always runs before any copied
 * value is applied, so edits land on normalized data. The returned `Plan` exposes typed views that
 * re-read the same tag, plus an `applicable` flag for whether any recognized key was present.
 * Invalid copied data, unsupported transmission ownership, a side value of -3, or a bad join
 * policy throw `IllegalArgumentException`.
 */
package com.evmevel.neoforge.copifier;

import com.evmevel.neoforge.ModernFinishCatalog;
import com.evmevel.neoforge.ModernHousingTags;
import com.evmevel.neoforge.redstone.NativeTransmissionMigration;
import com.evmevel.neoforge.shape.NativeWallEntity;
import com.evmevel.neoforge.shape.PanelPlayback;
import com.evmevel.neoforge.shape.ProgrammableShapeEntity;
import com.evmevel.persistence.FrameSettings;
import com.evmevel.persistence.HousingSettings;
import com.evmevel.persistence.PanelGlassSettings;
import com.evmevel.persistence.StairState;
import com.evmevel.persistence.WallSettings;
import com.evmevel.redstone.ChannelList;
import com.evmevel.redstone.TransmissionSettings;
import com.evmevel.surface.TextureJoinSettings;
import com.evmevel.tiles.GlassTextures;
import com.evmevel.ui.ProgrammableBlockDialog;

import java.util.Arrays;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;

public final class NativeCopifierHousingEdit {
    /**
     * Immutable result of `prepare`; `fields` is never handed out directly, so outside code cannot
     * alter the plan's tag.
     */
    public static final class Plan { private final NativeCopifierHousingCapture.Family family; private final CompoundTag fields; private final boolean applicable;
        private Plan(NativeCopifierHousingCapture.Family family, CompoundTag fields, boolean applicable){this.family=family;this.fields=fields;this.applicable=applicable;}
        public boolean applicable(){return applicable;} public CompoundTag fields(){return fields.copy();}
        public CompoundTag capture(){return NativeCopifierHousingCapture.capture(family,fields);} public HousingSettings housingSettings(){return HousingSettings.read(new ModernHousingTags(fields),0,family.faces,ModernFinishCatalog::storedChoice,ModernFinishCatalog::validChoice);}
        public ProgrammableShapeEntity.Appearance appearance(){HousingSettings h=housingSettings(); return new ProgrammableShapeEntity.Appearance(new ProgrammableBlockDialog.State(h.mainTexture,h.layout(),h.facesEnabled,h.faces(),-1),h.sideTexture,StairState.read(new ModernHousingTags(fields)));}
        public WallSettings walls(){return WallSettings.read(new ModernHousingTags(fields));}
        public FrameSettings frames(){return FrameSettings.read(new ModernHousingTags(fields),NativeWallEntity::validFrame,NativeWallEntity::validSurface,ModernFinishCatalog::validChoice);}
        public PanelGlassSettings glass(){return PanelGlassSettings.read(new ModernHousingTags(fields),NativeCopifierHousingEdit::material);}
        public PanelPlayback playback(){return PanelPlayback.read(fields);} public ChannelList channels(){return ChannelList.of(fields.getIntArray("RedstoneChannels"));}
        /**
         * `getCompound` yields an empty tag for a missing level, so an absent transmission block
         * reads as range 0, not local, and no channels.
         */
        public int transmissionRange(){return fields.getCompound("ForgeData").getCompound("VandorTransmission").getCompound("main").getInt("Range");}
        public boolean localRedstone(){return fields.getCompound("ForgeData").getCompound("VandorTransmission").getCompound("main").getBoolean("Local");}
        public ChannelList transmittedChannels(){return ChannelList.of(fields.getCompound("ForgeData").getCompound("VandorTransmission").getCompound("main").getIntArray("Channels"));}
    }
    /**
     * `material` keeps -1 or any valid catalog choice and turns anything else into -1. `number`
     * and `flag` use the stored value only when the key exists with the expected NBT type; for
     * example, a `stair_tread` stored as a string returns the fallback.
     */
    private static int material(int value){return value!=-1&&!ModernFinishCatalog.validChoice(value)?-1:value;} private static int number(CompoundTag tag,String key,int fallback){return tag.contains(key,Tag.TAG_INT)?tag.getInt(key):fallback;} private static boolean flag(CompoundTag tag,String key,boolean fallback){return tag.contains(key,Tag.TAG_BYTE)?tag.getBoolean(key):fallback;}
    private static void preflight(CompoundTag values){if(!NativeCopiedSettingsValidation.valid(values))throw new IllegalArgumentException("Invalid copied settings");}
    /**
     * Rebuilds from scratch into `out`, so keys in `current` that none of these readers write are
     * dropped. The transmission migration must be installable first, otherwise this throws before
     * anything is read.
     */
    private static CompoundTag fields(NativeCopifierHousingCapture.Family family,CompoundTag current){NativeTransmissionMigration.Result migration=NativeTransmissionMigration.read(current);if(!migration.installable())throw new IllegalArgumentException("Unsupported transmission ownership");CompoundTag raw=migration.install();ModernHousingTags tags=new ModernHousingTags(raw);CompoundTag out=new CompoundTag();
    HousingSettings.read(tags,0,family.faces,ModernFinishCatalog::storedChoice,ModernFinishCatalog::validChoice).write(new ModernHousingTags(out));WallSettings walls=WallSettings.read(tags);WallSettings.write(new ModernHousingTags(out),walls.fullWidth,walls.halfHeight,walls.fill,walls.join,walls.joinPortholes,walls.portholeShape);
    FrameSettings.read(tags,NativeWallEntity::validFrame,NativeWallEntity::validSurface,ModernFinishCatalog::validChoice).write(new ModernHousingTags(out));PanelGlassSettings.read(tags,NativeCopifierHousingEdit::material).write(new ModernHousingTags(out));PanelPlayback.read(raw).write(out);StairState.read(tags).write(new ModernHousingTags(out));
    // Starts from the single legacy channel clamped to at least 0 (for example, -5 becomes 0). It
    // is replaced by the array only when `ChannelList.of` accepts it; a rejected array is
    // swallowed and the single channel stays. Both the first channel and the full array are
    // written so the two stay in agreement.
    ChannelList channels=ChannelList.of(Math.max(0,raw.getInt("RedstoneChannel")));if(raw.contains("RedstoneChannels",Tag.TAG_INT_ARRAY))try{channels=ChannelList.of(raw.getIntArray("RedstoneChannels"));}catch(IllegalArgumentException ignored){}out.putInt("RedstoneChannel",channels.first());out.putIntArray("RedstoneChannels",channels.toArray());
    // Each transmission value goes through `TransmissionSettings` with a flag for whether the key
    // exists with the right type, its raw value, and a fallback. The output always holds the full
    // ForgeData/VandorTransmission/main nesting, which the accessors and the Transmission branch
    // rely on.
    CompoundTag main=raw.getCompound("ForgeData").getCompound("VandorTransmission").getCompound("main");CompoundTag transmission=new CompoundTag();transmission.putInt("Range",TransmissionSettings.readRange(main.contains("Range",Tag.TAG_INT),main.getInt("Range"),true));transmission.putBoolean("Local",TransmissionSettings.readLocal(main.contains("Local",Tag.TAG_BYTE),main.getBoolean("Local"),false));transmission.putIntArray("Channels",TransmissionSettings.readChannels(main.contains("Channels",Tag.TAG_INT_ARRAY),main.getIntArray("Channels"),ChannelList.EMPTY).toArray());CompoundTag forge=new CompoundTag();forge.put("VandorTransmission",new CompoundTag());forge.getCompound("VandorTransmission").put("main",transmission);out.put("ForgeData",forge);return out;}
    /**
     * Null or empty values still return the normalized fields, but as not applicable. Otherwise
     * validation runs before any change. From here, `applicable` turns true whenever a recognized
     * key for this family is present, even when its value is then rejected and the field is left
     * as it was.
     */
    public static Plan prepare(NativeCopifierHousingCapture.Family family,CompoundTag current,CompoundTag values){CompoundTag fields=fields(family,current);if(values==null||values.isEmpty())return new Plan(family,fields,false);preflight(values);boolean applicable=false;
        if(values.contains("wall_texture",Tag.TAG_INT)){fields.putInt("housingTexture",ModernFinishCatalog.storedChoice(values.getInt("wall_texture")));applicable=true;}
        // Only -3 is refused outright; every other negative side value is stored as -1.
        if(family.side&&values.contains("side_texture",Tag.TAG_INT)){int side=values.getInt("side_texture");if(side==-3)throw new IllegalArgumentException("Vehicle surfaces are unavailable");fields.putInt("SideTexture",side<0?-1:ModernFinishCatalog.storedChoice(side));applicable=true;}
        if(values.contains("texture_join_policy",Tag.TAG_COMPOUND)){CompoundTag policy=values.getCompound("texture_join_policy");if(!TextureJoinSettings.valid(policy.getInt("Direction"),policy.getInt("Parity")))throw new IllegalArgumentException("Invalid texture join policy");new TextureJoinSettings(policy.getInt("Direction"),policy.getInt("Parity")).write(new ModernHousingTags(fields));applicable=true;}
        // When faces are disabled and no choices array is sent, the existing faces are kept. An
        // array not exactly six long clears all six to -1, and each entry survives only if it is
        // non-negative and valid; for example, [3,-2,…] becomes [3,-1,…].
        if(family.faces&&values.contains("face_textures",Tag.TAG_COMPOUND)){CompoundTag f=values.getCompound("face_textures");boolean enabled=f.getBoolean("enabled");int[]faces=!enabled&&!f.contains("choices",Tag.TAG_INT_ARRAY)?fields.getIntArray("FaceTextures"):f.getIntArray("choices");int[]clean=new int[6];Arrays.fill(clean,-1);if(faces.length==6)for(int i=0;i<6;i++)if(faces[i]>=0&&ModernFinishCatalog.validChoice(faces[i]))clean[i]=faces[i];
            fields.putBoolean("FaceTexturesEnabled",enabled);fields.putIntArray("FaceTextures",clean);applicable=true;}
        // Either key triggers the branch, and a missing or wrongly typed partner keeps its current
        // value.
        if(family.stairs&&(values.contains("stair_tread",Tag.TAG_INT)||values.contains("stair_roll",Tag.TAG_INT))){fields.putInt("StairTread",number(values,"stair_tread",fields.getInt("StairTread")));fields.putInt("StairRoll",number(values,"stair_roll",fields.getInt("StairRoll")));applicable=true;}
        // `texture_layout` takes precedence over `slab_tile_sides`. Layout 1 means tiled sides,
        // and the companion field is rewritten only when the layout actually changes.
        if(values.contains("texture_layout",Tag.TAG_INT)){int mode=values.getInt("texture_layout");if(fields.getInt("MainTextureLayout")!=mode){fields.putInt("MainTextureLayout",mode);fields.putBoolean("SlabTileSides",mode==1);}applicable=true;}
        else if(values.contains("slab_tile_sides",Tag.TAG_BYTE)){boolean tile=values.getBoolean("slab_tile_sides");if(fields.getBoolean("SlabTileSides")!=tile){fields.putBoolean("SlabTileSides",tile);fields.putInt("MainTextureLayout",tile?1:0);}applicable=true;}
        // The plain full-width flag is ignored when a geometry compound is also sent, and it
        // always clears half height.
        if(family.diagonal){if(values.contains("diagonal_full_width",Tag.TAG_BYTE)&&!values.contains("diagonal_geometry",Tag.TAG_COMPOUND)){fields.putBoolean("DiagonalFullWidth",values.getBoolean("diagonal_full_width"));fields.putBoolean("DiagonalHalfHeight",false);applicable=true;}
            // Join is kept unless it lies in 0–11. The mode is clamped to 0–2: 0 gives neither
            // flag, 1 gives full width, and 2 gives full width plus half height (mode 5 becomes
            // 2). Porthole diagonals always get fill 0.
            if(values.contains("diagonal_geometry",Tag.TAG_COMPOUND)){CompoundTag g=values.getCompound("diagonal_geometry");if(g.contains("join",Tag.TAG_INT)&&g.getInt("join")>=0&&g.getInt("join")<=11)fields.putInt("DiagonalJoin",g.getInt("join"));int mode=Math.max(0,Math.min(2,g.getInt("mode")));fields.putBoolean("DiagonalHalfHeight",mode==2);fields.putBoolean("DiagonalFullWidth",mode!=0);fields.putInt("DiagonalFill",family==NativeCopifierHousingCapture.Family.DIAGONAL_PORTHOLE?0:WallSettings.fill(g.getInt("fill")));applicable=true;}}
        if(family.pane){if(values.contains("join",Tag.TAG_BYTE)){fields.putBoolean("JoinPortholes",values.getBoolean("join"));applicable=true;}if(values.contains("porthole_shape",Tag.TAG_INT)){int shape=values.getInt("porthole_shape");if(shape>=0&&shape<=3)fields.putInt("PortholeShape",shape);applicable=true;}if(values.contains("glass_shade",Tag.TAG_INT)){if(GlassTextures.valid(values.getInt("glass_shade")))fields.putInt("GlassShade",values.getInt("glass_shade"));applicable=true;}
            // Tint falls back to the stored tint. If the result is not a valid tint, the framed
            // flag is not written either, even when it was sent.
            if(values.contains("glass_tint",Tag.TAG_INT)||values.contains("framed",Tag.TAG_BYTE)){int tint=number(values,"glass_tint",fields.getInt("GlassTint"));if(GlassTextures.validTint(tint)){fields.putInt("GlassTint",tint);fields.putBoolean("GlassFramed",flag(values,"framed",fields.getBoolean("GlassFramed")));}applicable=true;}
            if(values.contains("glass_material",Tag.TAG_INT)){int value=values.getInt("glass_material");if(value==-1||ModernFinishCatalog.validChoice(value))fields.putInt("GlassMaterial",value);applicable=true;}
            // Playback speed defaults to 1 when only the mode is given. A change to Stretch or
            // TextureJoin sets layout 0 for stretch and 1 otherwise, then an explicit Mode is
            // applied last and wins. For example, Stretch true with Mode 1 ends as layout 1 with
            // GlassStretch false.
            if(values.contains("glass_layout",Tag.TAG_COMPOUND)){CompoundTag g=values.getCompound("glass_layout");if(g.contains("GlassPlaybackMode",Tag.TAG_BYTE)){fields.putByte("GlassPlaybackMode",g.getByte("GlassPlaybackMode"));fields.putByte("GlassPlaybackSpeed",g.contains("GlassPlaybackSpeed",Tag.TAG_BYTE)?g.getByte("GlassPlaybackSpeed"):(byte)1);}boolean stretch=flag(g,"Stretch",fields.getBoolean("GlassStretch"));boolean join=flag(g,"TextureJoin",fields.getBoolean("GlassTextureJoin"));if(stretch!=fields.getBoolean("GlassStretch")||join!=fields.getBoolean("GlassTextureJoin")){fields.putBoolean("GlassStretch",stretch);fields.putBoolean("GlassTextureJoin",join);fields.putInt("GlassTextureLayout",stretch?0:1);}if(g.contains("Mode",Tag.TAG_INT)&&fields.getInt("GlassTextureLayout")!=g.getInt("Mode")){fields.putInt("GlassTextureLayout",g.getInt("Mode"));fields.putBoolean("GlassStretch",g.getInt("Mode")!=1);}applicable=true;}}
        // A key of any type triggers this branch. An array is preferred, and a rejected array
        // leaves the current channels; an int is clamped to at least 0. Both channel fields are
        // rewritten either way.
        if(values.contains("redstone_channel")){ChannelList channels=ChannelList.of(fields.getIntArray("RedstoneChannels"));if(values.contains("redstone_channel",Tag.TAG_INT_ARRAY))try{channels=ChannelList.of(values.getIntArray("redstone_channel"));}catch(IllegalArgumentException ignored){}else if(values.contains("redstone_channel",Tag.TAG_INT))channels=ChannelList.of(Math.max(0,values.getInt("redstone_channel")));fields.putInt("RedstoneChannel",channels.first());fields.putIntArray("RedstoneChannels",channels.toArray());applicable=true;}
        if(values.contains("FrameAppearance",Tag.TAG_COMPOUND)){FrameSettings.read(new ModernHousingTags(values.getCompound("FrameAppearance")),NativeWallEntity::validFrame,NativeWallEntity::validSurface,ModernFinishCatalog::validChoice).write(new ModernHousingTags(fields));applicable=true;}
        // Replaces the whole `main` compound with raw values, without the `TransmissionSettings`
        // readers. Because `fields` always creates this nesting, the `put` lands inside `fields`.
        // No catch surrounds `ChannelList.of` here, so its `IllegalArgumentException` reaches the
        // caller.
        if(values.contains("Transmission",Tag.TAG_COMPOUND)){CompoundTag t=values.getCompound("Transmission");CompoundTag main=new CompoundTag();main.putInt("Range",t.getInt("Range"));main.putBoolean("Local",t.getBoolean("Local"));main.putIntArray("Channels",ChannelList.of(t.getIntArray("Channels")).toArray());fields.getCompound("ForgeData").getCompound("VandorTransmission").put("main",main);applicable=true;}
        return new Plan(family,fields,applicable);
    }
    private NativeCopifierHousingEdit(){}
}
