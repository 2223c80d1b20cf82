/*
 * Holds a programmable light's settings as one LightData value. Every setter rebuilds that value
 * through with() and installs it through set(), so an unchanged value causes no dirty mark, resend
 * or relight. Brightness and the on state are never stored. getLightLevel and isOn recompute them
 * on each call from the settings, the clamped channel level and the redstone power at the light.
 * Settings that matter to joined neighbours call refreshGroup afterwards, and
 * ProgrammableLightConnections then writes the group values back through setJoinedSignalLevel and
 * setJoinedTriggerPower.
 */
package com.evmevel.tiles;

import com.evmevel.EvmeVel;
import com.evmevel.blocks.ProgrammableLightConnections;
import com.evmevel.light.ProgrammableLightPolicy;
import com.evmevel.persistence.LightData;
import com.evmevel.persistence.NbtPrimitiveData;
import com.evmevel.redstone.ChannelList;
import com.evmevel.redstone.LoadedRedstonePower;

import net.minecraft.block.state.IBlockState;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.world.EnumSkyBlock;

/**
 * The programmable light: a screen-housing tile whose front is a light face. Its settings are
 * LightData (face and OFF face finish, level, signal brightness with offset, join, trigger, the
 * manual on state) and the joined group values ProgrammableLightConnections settles. Whether it
 * shines, and how brightly, follows ProgrammableLightPolicy as the port does.
 */
public class TileEntityProgrammableLight extends TileEntityAnimatedScreenSelector {
    /**
     * Replaced as a whole by set() and on load; with() takes the texture from it, so only the load
     * path changes the texture.
     */
    private LightData data = LightData.fresh();
    /**
     * Kept in 0..15 both when set and when read from a tag; getSignalLevel combines it with the
     * redstone power.
     */
    private int channelLevel;

    public TileEntityProgrammableLight() {}

    private void set(LightData next) {
        // An equal value returns early, so repeated dialog submits or group refreshes that change
        // nothing cause no resend or relight.
        if (next.equals(data)) return;
        data = next;
        changed();
    }

    private LightData with(int face, int off, int level, boolean signal, int offset, int joinedLevel, boolean manualOn,
            boolean join, int trigger, boolean joinedPower) {
        // Copies the current texture and takes every other field from the caller, who passes the
        // current values for anything it keeps.
        return new LightData(data.texture, face, off, level, signal, offset, joinedLevel, manualOn, join, trigger,
                joinedPower);
    }

    /** Marks the tile dirty, resends it, recomputes the block light and tells the renderer. */
    private void changed() {
        func_70296_d();
        // Without a world only the dirty mark applies; the block update and light recomputation
        // need a position in one.
        if (field_145850_b == null) return;
        IBlockState state = field_145850_b.func_180495_p(field_174879_c);
        field_145850_b.func_184138_a(field_174879_c, state, state, 2);
        field_145850_b.func_180500_c(EnumSkyBlock.BLOCK, field_174879_c);
        if (EvmeVel.proxy != null) EvmeVel.proxy.lightAppearanceChanged(this);
    }

    private void refreshGroup() {
        if (field_145850_b != null && !field_145850_b.field_72995_K)
            ProgrammableLightConnections.refreshAround(field_145850_b, field_174879_c);
    }

    // ── Settings ──

    /** The face finish shown lit; without an explicit one, the legacy light style's finish. */
    public int getFaceTexture() {
        // Example: with faceTexture -1 and texture 2 the result is legacyCount() + 2.
        return data.faceTexture >= 0 ? data.faceTexture : HousingFinishCatalog.legacyCount() + data.texture;
    }

    public void setFaceTexture(int texture) {
        set(with(Math.max(-1, texture), data.offFaceTexture, data.configuredLevel, data.signalBrightness, data.offset,
                data.joinedLevel, data.manualOn, data.join, data.trigger, data.joinedPower));
        // Values below -1 collapse to -1, meaning no explicit finish, and the joined group settles
        // again afterwards.
        refreshGroup();
    }

    /** The explicit OFF finish, or -1 for none. */
    public int getOffFaceTexture() { return data.offFaceTexture; }

    /**
     * Unlike the lit face, changing the OFF finish does not refresh the group.
     */
    public void setOffFaceTexture(int texture) {
        set(with(data.faceTexture, Math.max(-1, texture), data.configuredLevel, data.signalBrightness, data.offset,
                data.joinedLevel, data.manualOn, data.join, data.trigger, data.joinedPower));
    }

    /** The sprite of the face shown now: the OFF finish when set and the light is dark. */
    public String activeFaceTexture() {
        // The OFF sprite is used only when the policy calls the artwork unlit and an OFF finish is
        // set; in every other case the lit face is shown.
        boolean lit = ProgrammableLightPolicy.litArtwork(isOn(), getLightLevel());
        return !lit && data.offFaceTexture >= 0 ? ScreenHousingTextures.texture(data.offFaceTexture)
                : ScreenHousingTextures.texture(getFaceTexture(), true);
    }

    public int getConfiguredLevel() { return data.configuredLevel; }

    public boolean isSignalBrightness() { return data.signalBrightness; }

    public int getLightOffset() { return data.offset; }

    /** Brightness follows the signal level (plus offset) when set; otherwise the configured level. */
    public void setSignalBrightness(boolean signal, int offset) {
        set(with(data.faceTexture, data.offFaceTexture, data.configuredLevel, signal, Math.max(-15, Math.min(15, offset)),
                data.joinedLevel, data.manualOn, data.join, data.trigger, data.joinedPower));
        refreshGroup();
    }

    public boolean isJoin() { return data.join; }

    public void setJoin(boolean join) {
        set(with(data.faceTexture, data.offFaceTexture, data.configuredLevel, data.signalBrightness, data.offset,
                data.joinedLevel, data.manualOn, join, data.trigger, data.joinedPower));
        refreshGroup();
    }

    /** 0 manual; otherwise the signal trigger mode SpaceDoorData knows. */
    public int getTrigger() { return data.trigger; }

    /**
     * Decided by ProgrammableLightPolicy from the trigger alone, so setOn is ignored whenever that
     * call refuses the trigger.
     */
    public boolean isManual() { return ProgrammableLightPolicy.manualToggleAllowed(data.trigger); }

    /**
     * The dialog's settings: face finish, level, join, channels, housing finish and trigger. The
     * joined values and the manual state stay as they are.
     */
    public void configure(int faceTexture, int level, boolean join, ChannelList channels, int housingTexture, int trigger) {
        // Any negative finish becomes -1, the level is clamped (20 gives 15, -3 gives 0), and a
        // trigger SpaceDoorData rejects falls back to 0.
        int face = faceTexture < 0 ? -1 : faceTexture;
        int value = Math.max(0, Math.min(15, level));
        int mode = com.evmevel.persistence.SpaceDoorData.validTrigger(trigger) ? trigger : 0;
        set(with(face, data.offFaceTexture, value, data.signalBrightness, data.offset, data.joinedLevel, data.manualOn,
                join, mode, data.joinedPower));
        // A null list clears the channels instead of leaving them unchanged.
        setRedstoneChannels(channels == null ? ChannelList.EMPTY : channels);
        // Only a different housing finish reaches the superclass setter.
        if (housingTexture != getHousingTexture()) setHousingTexture(housingTexture);
        // Runs last, so the group settles against the final settings, channels and housing.
        refreshGroup();
    }

    // ── State ──

    private int physical() {
        // A light with no world reads no redstone power.
        return field_145850_b == null ? 0 : LoadedRedstonePower.level(field_145850_b, field_174879_c);
    }

    /** The stronger of the channel level and the redstone power at the light. */
    @Override
    public int getSignalLevel() {
        // Example: channel level 4 and redstone power 9 give 9.
        return Math.max(0, Math.min(15, Math.max(channelLevel, physical())));
    }

    @Override
    public void setChannelLevel(int level) {
        channelLevel = Math.max(0, Math.min(15, level));
        // The superclass receives the unclamped level; only the local copy is clamped.
        super.setChannelLevel(level);
    }

    /** A channel signal or redstone power at this light itself. */
    public boolean hasDirectTriggerPower() {
        return getSignalLevel() > 0;
    }

    public int getLightLevel() {
        // Join and joinedLevel enter here, so a joined light's brightness depends on values its
        // group pushed in.
        return ProgrammableLightPolicy.level(data.signalBrightness, data.configuredLevel, data.join, getSignalLevel(),
                data.joinedLevel, data.offset);
    }

    public boolean isOn() {
        // Both the level and the direct power are recomputed on every call; nothing caches the
        // result.
        return ProgrammableLightPolicy.on(data.signalBrightness, getLightLevel(), data.trigger, data.manualOn, data.join,
                hasDirectTriggerPower(), data.joinedPower);
    }

    /** Switches a manual light; lights driven by a trigger ignore it. */
    public void setOn(boolean on) {
        if (!isManual() || data.manualOn == on) return;
        set(with(data.faceTexture, data.offFaceTexture, data.configuredLevel, data.signalBrightness, data.offset,
                data.joinedLevel, on, data.join, data.trigger, data.joinedPower));
    }

    /**
     * Clamped to 0..15 and dropped by set() when equal; unlike the settings, it does not refresh
     * the group.
     */
    public void setJoinedSignalLevel(int level) {
        set(with(data.faceTexture, data.offFaceTexture, data.configuredLevel, data.signalBrightness, data.offset,
                Math.max(0, Math.min(15, level)), data.manualOn, data.join, data.trigger, data.joinedPower));
    }

    public void setJoinedTriggerPower(boolean powered) {
        set(with(data.faceTexture, data.offFaceTexture, data.configuredLevel, data.signalBrightness, data.offset,
                data.joinedLevel, data.manualOn, data.join, data.trigger, powered));
    }

    /** A light not removed from its world. */
    public boolean isAvailableForJoining() {
        return !func_145837_r();
    }

    /** Its own input changed (neighbour or channel): the group settles again. */
    @Override
    public void localInputChanged() {
        super.localInputChanged();
        if (EvmeVel.proxy != null) EvmeVel.proxy.lightAppearanceChanged(this);
        // The appearance is reported before the group settles again.
        refreshGroup();
    }

    // ── Life cycle and saving ──

    @Override
    protected void finishLoading() {
        super.finishLoading();
        // After loading, the group settles with this light present.
        refreshGroup();
    }

    @Override
    public void func_145843_s() {
        super.func_145843_s();
        // Runs after the superclass call, so neighbours settle once this tile has gone through
        // removal.
        refreshGroup();
    }

    @Override
    public NBTTagCompound func_189515_b(NBTTagCompound tag) {
        super.func_189515_b(tag);
        // Written into the same tag, after the superclass fields.
        data.write(new NbtPrimitiveData(tag));
        return tag;
    }

    @Override
    public void func_145839_a(NBTTagCompound tag) {
        super.func_145839_a(tag);
        channelLevel = Math.max(0, Math.min(15, tag.func_74762_e("ChannelLevel")));
        // Read after the superclass, so getRedstoneChannel already reflects the loaded channels.
        data = LightData.read(new NbtPrimitiveData(tag), getRedstoneChannel(), ScreenHousingTextures::canonicalChoice);
        // Only a client world tells the proxy that the appearance changed.
        if (field_145850_b != null && field_145850_b.field_72995_K && EvmeVel.proxy != null)
            EvmeVel.proxy.lightAppearanceChanged(this);
    }
}
