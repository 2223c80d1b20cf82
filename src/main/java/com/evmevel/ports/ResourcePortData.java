/*
 * Stores resource port settings, Redstone mode and channels in NBT and reads them back with strict
 * checks, throwing IllegalArgumentException on any missing or out-of-range value. It also reports
 * whether a tag carries stored resources, and rotates the saved face layout. Reads check NBT type
 * ids: 11 for an int array, 4 for a long, 1 for a byte, 3 for an int, 10 for a compound and 9 for
 * a list.
 */
package com.evmevel.ports;

import com.evmevel.redstone.ChannelData;
import com.evmevel.redstone.ChannelList;
import com.evmevel.tiles.ScreenHousingTextures;

import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.Rotation;

public final class ResourcePortData {

    public static final String FACES = "PortFaces";
    public static final String RATE = "PortThroughput";
    public static final String PULL = "PortPullInputs";
    public static final String ART = "PortOnTexture";
    public static final String MODE = "PortRedstoneMode";
    public static final String HOUSING = "PortHousing";

    private ResourcePortData() {
    }

    public static void write(NBTTagCompound tag, ResourcePortSettings settings, int mode,
            ChannelList channels) {
        // Faces are saved as enum ordinals in index order 0 to 5.
        int[] faces = new int[6];
        for (int i = 0; i < faces.length; i++) {
            faces[i] = settings.face(i).ordinal();
        }
        tag.func_74783_a(FACES, faces);
        tag.func_74768_a(HOUSING, settings.housingChoice);
        tag.func_74772_a(RATE, settings.throughput);
        tag.func_74757_a(PULL, settings.pullInputs);
        tag.func_74768_a(ART, settings.onTexture.ordinal());
        tag.func_74768_a(MODE, mode);
        ChannelData.write(tag, channels);
    }

    public static ResourcePortSettings read(NBTTagCompound tag) {
        // Every key except the housing must be present with the right type; the channel key is
        // checked by its literal name.
        if (!tag.func_150297_b(FACES, 11) || !tag.func_150297_b(RATE, 4) || !tag.func_150297_b(PULL, 1)
                || !tag.func_150297_b(ART, 3) || !tag.func_150297_b(MODE, 3)
                || !tag.func_150297_b("RedstoneChannels", 11)) {
            throw new IllegalArgumentException("Incomplete resource port settings");
        }
        int[] faces = tag.func_74759_k(FACES);
        if (faces.length != 6) {
            throw new IllegalArgumentException("Choose all six port faces");
        }
        ResourcePortSettings.Face[] values = new ResourcePortSettings.Face[6];
        for (int i = 0; i < values.length; i++) {
            if (faces[i] < 0 || faces[i] >= ResourcePortSettings.Face.values().length) {
                throw new IllegalArgumentException("Invalid port face");
            }
            values[i] = ResourcePortSettings.Face.values()[faces[i]];
        }
        // A missing housing reads as -1. A housing that is present must be an int and either -1 or
        // a valid choice.
        int housing = tag.func_74764_b(HOUSING) ? tag.func_74762_e(HOUSING) : -1;
        if (tag.func_74764_b(HOUSING) && (!tag.func_150297_b(HOUSING, 3)
                || housing != -1 && !ScreenHousingTextures.validChoice(housing))) {
            throw new IllegalArgumentException("Invalid port housing");
        }
        long rate = tag.func_74763_f(RATE);
        int art = tag.func_74762_e(ART);
        // Throughput must be non-negative, and the artwork ordinal must index an existing
        // OnTexture.
        if (rate < 0L || art < 0 || art >= ResourcePortSettings.OnTexture.values().length) {
            throw new IllegalArgumentException("Invalid port throughput or artwork");
        }
        return new ResourcePortSettings(values, rate, tag.func_74767_n(PULL),
                ResourcePortSettings.OnTexture.values()[art], housing);
    }

    public static int mode(NBTTagCompound tag) {
        int mode = tag.func_74762_e(MODE);
        // Only modes 0, 1 and 2 are accepted, and the stored value must be an int.
        if (!tag.func_150297_b(MODE, 3) || mode < 0 || mode > 2) {
            throw new IllegalArgumentException("Invalid port Redstone mode");
        }
        return mode;
    }

    public static ChannelList channels(NBTTagCompound tag) {
        if (!tag.func_150297_b("RedstoneChannels", 11)) {
            throw new IllegalArgumentException("Missing port channels");
        }
        return ChannelList.of(tag.func_74759_k("RedstoneChannels"));
    }

    /** Whether the tag holds stored energy, fluid or items. */
    public static boolean hasResources(NBTTagCompound tag) {
        // A missing integer key reads as 0, so a tag counts as holding resources only if it has
        // positive energy, a fluid compound whose Amount is positive, or a non-empty list of item
        // compounds.
        return tag != null && (tag.func_74762_e("PortEnergy") > 0
                || tag.func_150297_b("PortFluid", 10) && tag.func_74775_l("PortFluid").func_74762_e("Amount") > 0
                || tag.func_150297_b("Items", 9) && tag.func_150295_c("Items", 10).func_74745_c() > 0);
    }

    public static void rotate(NBTTagCompound tag, Rotation rotation) {
        // The full tag is validated first, so rotating an incomplete tag throws and leaves the
        // faces untouched.
        ResourcePortSettings settings = read(tag);
        int[] mapped = new int[6];
        for (EnumFacing side : EnumFacing.values()) {
            // Each setting moves to the index of its rotated side; a quarter turn clockwise
            // carries the setting at north (index 2) to east (index 5), while up and down keep
            // their places.
            mapped[rotation.func_185831_a(side).func_176745_a()] = settings.face(side.func_176745_a()).ordinal();
        }
        tag.func_74783_a(FACES, mapped);
    }
}
