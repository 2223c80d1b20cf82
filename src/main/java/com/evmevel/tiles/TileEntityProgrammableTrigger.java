/*
 * Picks which of four textures the programmable trigger shows, from the current signal level. The
 * choices live in one immutable TriggerState, except the off texture, which is the superclass's
 * housing texture. The two configure methods check every argument before they replace that state,
 * and then call publish. The save and load overrides add the state to the superclass's tag and
 * read it back from it. getVisibleSlot maps the signal level to a slot through
 * TriggerState.visibleSlot, and getTexture turns that slot into a texture choice.
 */
package com.evmevel.tiles;

import com.evmevel.persistence.NbtTriggerData;
import com.evmevel.persistence.TriggerState;
import com.evmevel.redstone.ChannelList;

import net.minecraft.nbt.NBTTagCompound;

/**
 * The programmable trigger block's tile: a housing whose visible texture follows the stronger of
 * its channel level and the redstone its neighbours give it. Texture slots are 0 off (the housing
 * texture), 1 low, 2 medium and 3 on; with level states the bands pick low and medium, and an
 * exact level shows anything but off only at that level.
 */
public class TileEntityProgrammableTrigger extends TileEntityAnimatedScreenSelector {
    /**
     * A new tile builds its default state the same way a load does, by reading an empty tag
     * through canonicalChoice. So a fresh tile and a loaded one start from the same rules.
     */
    private TriggerState trigger = TriggerState.read(new NbtTriggerData(new NBTTagCompound()),
            ScreenHousingTextures::canonicalChoice);

    public TileEntityProgrammableTrigger() {}

    public TriggerState triggerState() { return trigger; }

    public boolean isLevelStates() { return trigger.bands; }
    public int getExactLevel() { return trigger.exact; }
    public boolean isFrontOnly() { return trigger.frontOnly; }
    public int getSidesTexture() { return trigger.sides; }

    /** The texture choice of a slot: 0 off, 1 low, 2 medium, 3 on. */
    public int getTexture(int slot) {
        // Slot 0 and any number outside 1..3 fall to the housing texture. That texture is kept by
        // the superclass, not by the trigger state.
        switch (slot) {
            case 1: return trigger.low;
            case 2: return trigger.medium;
            case 3: return trigger.on;
            default: return getHousingTexture();
        }
    }

    /**
     * The slot is clamped to 0..3 before indexing, so slot 7 reads index 3 and slot -1 reads index
     * 0.
     */
    public int getArtworkMode(int slot) { return trigger.artworkModes()[Math.max(0, Math.min(3, slot))]; }
    public int getArtworkSpeed(int slot) { return trigger.artworkSpeeds()[Math.max(0, Math.min(3, slot))]; }

    /** The slot shown for the current signal. */
    public int getVisibleSlot() {
        return TriggerState.visibleSlot(trigger.bands, trigger.exact, getSignalLevel());
    }

    public int getVisibleTexture() { return getTexture(getVisibleSlot()); }

    /**
     * Validates and applies a whole configuration; one invalid choice, exact level outside -1..15
     * or bad playback rejects it before anything changes.
     */
    public boolean configureArtwork(int off, int on, boolean bands, int exact, int low, int medium, ChannelList channels,
                                    int[] modes, int[] speeds, boolean frontOnly, int sides) {
        // Every check runs before the first assignment, so a rejected call leaves the old state,
        // the housing texture and the channels as they were.
        if (channels == null || exact < -1 || exact > 15 || !TriggerState.validArtwork(modes, speeds)) return false;
        for (int choice : new int[] { off, on, low, medium, sides })
            if (!ScreenHousingTextures.validChoice(choice)) return false;
        // The off choice is not stored in TriggerState. It goes to the housing texture, then the
        // channels are set, and publish runs once at the end.
        trigger = new TriggerState(on, bands, exact, low, medium, frontOnly, sides, modes, speeds);
        setHousingTexture(off);
        setRedstoneChannels(channels);
        publish();
        return true;
    }

    /** Sets the level rule and the low and medium textures, keeping the rest. */
    public boolean configureLevels(boolean bands, int exact, int low, int medium) {
        if (exact < -1 || exact > 15 || !ScreenHousingTextures.validChoice(low) || !ScreenHousingTextures.validChoice(medium))
            return false;
        // on, frontOnly, sides and both artwork arrays are carried over from the current state.
        // The housing texture and the channels are not touched.
        trigger = new TriggerState(trigger.on, bands, exact, low, medium, trigger.frontOnly, trigger.sides,
                trigger.artworkModes(), trigger.artworkSpeeds());
        publish();
        return true;
    }

    /** Saves and resends the tile so clients redraw the visible texture. */
    private void publish() {
        func_70296_d();
        localInputChanged();
    }

    @Override
    public NBTTagCompound func_189515_b(NBTTagCompound tag) {
        super.func_189515_b(tag);
        // The superclass writes first, and the trigger fields are added to the same tag.
        trigger.write(new NbtTriggerData(tag));
        return tag;
    }

    @Override
    public void func_145839_a(NBTTagCompound tag) {
        super.func_145839_a(tag);
        // The whole state is replaced, and stored choices pass through canonicalChoice as they do
        // at construction.
        trigger = TriggerState.read(new NbtTriggerData(tag), ScreenHousingTextures::canonicalChoice);
    }
}
