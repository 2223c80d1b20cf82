/*
 * Carries one configuration edit from the programmable block dialog as an immutable record,
 * checked both when constructed and when decoded from a buffer. `apply` merges the edit into
 * existing settings by round-tripping them through an NBT tag.
 */
package com.evmevel.neoforge.storage;

import com.evmevel.neoforge.ModernFinishCatalog;
import com.evmevel.ui.ProgrammableBlockDialog;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.RegistryFriendlyByteBuf;

public record NativeStorageEdit(
        BlockPos pos,
        int window,
        int main,
        int layout,
        boolean enabled,
        int[] faces) {
    /**
     * The fixed size of an encoded edit: 8 for the block position as a long, 4 for window, 4 for
     * main, 1 for layout, 1 for enabled and 6 × 4 for the faces, giving 42.
     */
    public static final int BYTES = 42;

    /**
     * Layout must be 0 to 2, and there must be exactly six faces, each either -1 or a valid
     * catalog choice.
     */
    public NativeStorageEdit {
        if (pos == null
                || window < 0
                || !ModernFinishCatalog.validChoice(main)
                || layout < 0
                || layout > 2
                || faces == null
                || faces.length != 6) {
            throw new IllegalArgumentException("Invalid Storage edit");
        }

        for (int face : faces) {
            if (face != -1
                    && !ModernFinishCatalog.validChoice(face)) {
                throw new IllegalArgumentException(
                        "Invalid Storage face");
            }
        }

        // The array is copied in here and copied again by the accessor below, so no caller shares
        // the record's array.
        faces = faces.clone();
    }

    public int[] faces() {
        return faces.clone();
    }

    public static NativeStorageEdit from(
            BlockPos pos,
            int window,
            ProgrammableBlockDialog.State state) {
        return new NativeStorageEdit(
                pos,
                window,
                state.mainTexture,
                state.layout,
                state.facesEnabled,
                state.faces());
    }

    /**
     * All previous settings are written out first, so any keys not set here keep their values when
     * read back. `read` also gets `previous` as a fallback.
     */
    public NativeStorageSettings apply(NativeStorageSettings previous) {
        var data = new CompoundTag();

        previous.write(data);

        data.putInt("housingTexture", main);
        data.putInt("HousingTextureVersion", 1);

        // The layout keys are written only when the layout changes, so an unchanged layout keeps
        // its stored `SlabTileSides` value. A new layout of 1 sets it to true, and any other
        // layout sets it to false.
        if (layout
                != previous.housing().layout()) {
            data.putInt("MainTextureLayout", layout);
            data.putBoolean(
                    "SlabTileSides",
                    layout == 1);
        }

        data.putBoolean(
                "FaceTexturesEnabled",
                enabled);
        data.putIntArray("FaceTextures", faces);

        return NativeStorageSettings.read(data, previous);
    }

    public void encode(RegistryFriendlyByteBuf buffer) {
        buffer.writeBlockPos(pos);
        buffer.writeInt(window);
        buffer.writeInt(main);
        buffer.writeByte(layout);
        buffer.writeBoolean(enabled);

        for (int face : faces) {
            buffer.writeInt(face);
        }
    }

    public static NativeStorageEdit decode(
            RegistryFriendlyByteBuf buffer) {
        // Any length other than exactly 42 bytes is rejected before anything is read.
        if (buffer.readableBytes() != BYTES) {
            throw new IllegalArgumentException(
                    "Invalid Storage edit length");
        }

        var pos = buffer.readBlockPos();
        int window = buffer.readInt();
        int main = buffer.readInt();
        // Reading unsigned bytes keeps both values non-negative, so only the upper bounds need
        // checking.
        int layout = buffer.readUnsignedByte();
        int enabled = buffer.readUnsignedByte();

        if (window < 0
                || !ModernFinishCatalog.validChoice(main)
                || layout > 2 || enabled > 1) {
            throw new IllegalArgumentException(
                    "Invalid Storage edit header");
        }

        int[] faces = new int[6];

        // `getInt` reads at absolute offsets without moving the reader index. All six faces are
        // therefore checked before any are consumed, and the loop below then reads them in order.
        for (int index = 0; index < 6; index++) {
            int face = buffer.getInt(
                    buffer.readerIndex()
                            + index * Integer.BYTES);

            if (face != -1
                    && !ModernFinishCatalog
                    .validChoice(face)) {
                throw new IllegalArgumentException(
                        "Invalid Storage edit face");
            }
        }

        for (int index = 0; index < 6; index++) {
            faces[index] = buffer.readInt();
        }

        return new NativeStorageEdit(
                pos,
                window,
                main,
                layout,
                enabled == 1,
                faces);
    }
}
