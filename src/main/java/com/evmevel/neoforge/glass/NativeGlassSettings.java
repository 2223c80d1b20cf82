/*
 * Bundles a glass pane's glass options, frame options, panel playback, vehicle display choice and
 * navigation channels into one immutable record. read and write move it to and from a CompoundTag
 * through each part's own readers and writers. The copy methods return new instances, and the
 * light methods work out brightness from the chosen frame finishes.
 */
package com.evmevel.neoforge.glass;

import com.evmevel.neoforge.ModernFinishCatalog;
import com.evmevel.neoforge.ModernHousingTags;
import com.evmevel.neoforge.shape.NativeWallEntity;
import com.evmevel.neoforge.shape.PanelPlayback;
import com.evmevel.persistence.FrameSettings;
import com.evmevel.persistence.ProgrammableGlassSettings;
import com.evmevel.redstone.ChannelList;

import java.util.Objects;

import net.minecraft.nbt.CompoundTag;

public record NativeGlassSettings(ProgrammableGlassSettings glass, FrameSettings frames,
    PanelPlayback playback, int vehicleDisplay, ChannelList navigationChannels){

    /**
     * Every constructor and copy method ends here, so null parts always throw NullPointerException
     * and the display choice is always passed through NativeGlassDisplay.sanitize before it is
     * stored.
     */
    public NativeGlassSettings{
        Objects.requireNonNull(glass);
        Objects.requireNonNull(frames);
        Objects.requireNonNull(playback);
        Objects.requireNonNull(navigationChannels);
        vehicleDisplay = NativeGlassDisplay.sanitize(vehicleDisplay);
    }

    public NativeGlassSettings(ProgrammableGlassSettings glass, FrameSettings frames,
        PanelPlayback playback, int vehicleDisplay){
        this(glass, frames, playback, vehicleDisplay, ChannelList.EMPTY);
    }

    public NativeGlassSettings(ProgrammableGlassSettings glass, FrameSettings frames, PanelPlayback playback){
        this(glass, frames, playback, 0);
    }

    public NativeGlassSettings withVehicleDisplay(int choice){
        return new NativeGlassSettings(glass, frames, playback, choice, navigationChannels);
    }

    public NativeGlassSettings withNavigationChannels(ChannelList channels){
        return new NativeGlassSettings(glass, frames, playback, vehicleDisplay, channels);
    }

    /**
     * A missing GlassVehicleDisplay key reads as 0. Glass finishes are filtered through finish,
     * and frame parts through the validity checks given to FrameSettings.read.
     */
    public static NativeGlassSettings read(CompoundTag tag){
        ModernHousingTags tags = new ModernHousingTags(tag);
        return new NativeGlassSettings(ProgrammableGlassSettings.read(tags, NativeGlassSettings::finish),
            FrameSettings.read(tags, NativeWallEntity::validFrame,
                NativeWallEntity::validSurface, ModernFinishCatalog::validChoice),
            PanelPlayback.read(tag), tag.getInt("GlassVehicleDisplay"),
            NativeGlassNavigation.readChannels(tag, false));
    }

    /**
     * Keeps -1 and any choice the catalog accepts; every other value becomes -1.
     */
    private static int finish(int value){
        return value == -1 || ModernFinishCatalog.validChoice(value) ? value : -1;
    }

    /**
     * Returns this unless the legacy size flag is set. Otherwise it copies the other glass fields,
     * puts Math.min(metadataSize, 1) in the size position and clears the flag, so metadata 3 gives
     * size 1 and a repeat call returns this.
     */
    public NativeGlassSettings resolveLegacySize(int metadataSize){
        if(!glass.legacySize) return this;
        ProgrammableGlassSettings source = glass;
        return new NativeGlassSettings(new ProgrammableGlassSettings(source.shade, source.material, source.layout,
            source.stretch, source.tint, source.framed, Math.min(metadataSize, 1), source.join,
            source.panelFacing, false),
            frames, playback, vehicleDisplay, navigationChannels);
    }

    /**
     * Compares the listed fields one by one: glass and frame fields with ==, playback and channels
     * with equals. A field added to either settings class counts here only once it is added to
     * this list.
     */
    public boolean same(NativeGlassSettings other){
        if(other == null) return false;
        ProgrammableGlassSettings a = glass;
        ProgrammableGlassSettings b = other.glass;
        FrameSettings af = frames;
        FrameSettings bf = other.frames;
        return vehicleDisplay == other.vehicleDisplay && navigationChannels.equals(other.navigationChannels)
            && a.shade == b.shade && a.material == b.material && a.layout == b.layout
            && a.stretch == b.stretch && a.tint == b.tint && a.framed == b.framed
            && a.size == b.size && a.join == b.join && a.panelFacing == b.panelFacing
            && a.legacySize == b.legacySize
            && af.front == bf.front && af.interior == bf.interior && af.exterior == bf.exterior
            && af.artworkVersion == bf.artworkVersion
            && af.splitTop == bf.splitTop && af.splitBottom == bf.splitBottom
            && af.tile == bf.tile && af.displayFit == bf.displayFit
            && af.split == bf.split && af.bare == bf.bare
            && playback.equals(other.playback);
    }

    /**
     * Negative choices and options without a frame give 0; any other frame light is clamped to
     * 0..5, so 9 becomes 5.
     */
    private static int light(int choice){
        if(choice < 0) return 0;
        ModernFinishCatalog.Frame frame = ModernFinishCatalog.option(choice).frame();
        return frame == null ? 0 : Math.max(0, Math.min(5, frame.light()));
    }

    /**
     * Takes the brightest of the three finishes and skips the front when the frame is bare, so a
     * bare front of 4 with an interior of 2 gives 2.
     */
    public int frameLight(){
        return Math.max(frames.bare ? 0 : light(frames.front),
            Math.max(light(frames.interior), light(frames.exteriorChoice())));
    }

    public int intrinsicFrameLight(){
        return glass.framed ? frameLight() : 0;
    }

    /**
     * Gives 240 only for a framed, tint-3 pane with a non-negative material and a lit frame;
     * otherwise the ambient value passes through.
     */
    public int paneBlockLight(int ambient){
        return glass.material >= 0 && glass.tint == 3 && glass.framed && frameLight() > 0 ?
            240 : ambient;
    }

    public void write(CompoundTag tag){
        ModernHousingTags tags = new ModernHousingTags(tag);
        glass.write(tags);
        frames.write(tags);
        playback.write(tag);
        NativeGlassDisplay.writeChoice(tag, vehicleDisplay);
        NativeGlassNavigation.writeChannels(tag, navigationChannels);
    }

}
