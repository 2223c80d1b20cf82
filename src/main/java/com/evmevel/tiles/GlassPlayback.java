/*
 * Holds a tile's glass playback mode and speed, both starting at 1 and accepted only when
 * GlassPlaybackData.valid allows them. set changes them and notifies either the programmable glass
 * tile or, for any other owner, the owner, GlassMaterials and the world. write, writeSettings and
 * read leave the NBT layout to GlassPlaybackData, and TAG lets it store bytes and remove keys on
 * an NBTTagCompound.
 */
package com.evmevel.tiles;

import com.evmevel.persistence.GlassPlaybackData;

import net.minecraft.block.state.IBlockState;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.tileentity.TileEntity;

public final class GlassPlayback {
    /**
     * Generic adapter handed to GlassPlaybackData so it can put a byte or remove a key on an
     * NBTTagCompound.
     */
    private static final GlassPlaybackData.ByteTag<NBTTagCompound> TAG = new GlassPlaybackData.ByteTag<NBTTagCompound>()
    {
        public void putByte(NBTTagCompound tag, String key, byte value) { tag.func_74774_a(key, value); }
        public void remove(NBTTagCompound tag, String key) { tag.func_82580_o(key); }
    };
    private final TileEntity owner;
    private int mode = 1;
    private int speed = 1;
    public GlassPlayback(TileEntity owner) { this.owner = owner; }
    public int mode() { return mode; }
    public int speed() { return speed; }

    public static boolean valid(int value) {
        return GlassPlaybackData.valid(value);
    }
    public void set(int mode, int speed) {
        if(!valid(mode) || !valid(speed)) throw new IllegalArgumentException("Invalid glass playback");
        // An unchanged pair returns before any notification, so repeated calls cost nothing.
        if(this.mode==mode && this.speed==speed) return;
        this.mode=mode;
        this.speed=speed;
        // Programmable glass gets only its own playbackChanged callback and returns early, so the
        // GlassMaterials and world calls below run only for other owners.
        if(owner instanceof TileEntityProgrammableGlass) {
            ((TileEntityProgrammableGlass)owner).playbackChanged();
            return;
        }
        owner.func_70296_d(); GlassMaterials.changed();
        // With a null world the owner and GlassMaterials are still notified, but the block-state
        // call is skipped.
        if(owner.func_145831_w()!=null) {
            IBlockState state = owner.func_145831_w().func_180495_p(owner.func_174877_v());
            // The same state is passed as both old and new value, with flag 3.
            owner.func_145831_w().func_184138_a(owner.func_174877_v(), state, state, 3);
        }
    }
    public void write(NBTTagCompound tag) { GlassPlaybackData.write(TAG, tag, mode, speed); }
    public void writeSettings(NBTTagCompound tag) { GlassPlaybackData.writeSettings(TAG, tag, mode, speed); }
    public void read(NBTTagCompound tag) {
        int oldMode=mode; int oldSpeed=speed;
        // Mode and speed are decoded separately: GlassPlaybackData.read gets the result of the key
        // check against type 1 together with the raw byte stored under that key.
        mode = GlassPlaybackData.read(tag.func_150297_b("GlassPlaybackMode", 1), tag.func_74771_c("GlassPlaybackMode"));
        speed = GlassPlaybackData.read(tag.func_150297_b("GlassPlaybackSpeed", 1), tag.func_74771_c("GlassPlaybackSpeed"));
        // Only a real change in either value triggers GlassMaterials.changed.
        if(oldMode!=mode || oldSpeed!=speed) GlassMaterials.changed();
    }
    public void apply(NBTTagCompound tag) {
        // Nothing happens unless the mode key passes the type-1 check; speed then falls back to 1.
        // Out-of-range bytes reach set and throw IllegalArgumentException.
        if(tag.func_150297_b("GlassPlaybackMode",1)) set(tag.func_74771_c("GlassPlaybackMode"), tag.func_150297_b("GlassPlaybackSpeed",1)?(int)tag.func_74771_c("GlassPlaybackSpeed"):1);
    }
    public boolean same(GlassPlayback other) { return mode==other.mode && speed==other.speed; }

    /** Canonical access for both glass tile implementations. */
    public static GlassPlayback of(TileEntity tile) {
        // The tile must be one of the two glass types, because anything else is cast to
        // TileEntityAnimatedScreenSelector and throws ClassCastException.
        return tile instanceof TileEntityProgrammableGlass
                ? ((TileEntityProgrammableGlass)tile).glassPlayback
                : ((TileEntityAnimatedScreenSelector)tile).glassPlayback;
    }
}
