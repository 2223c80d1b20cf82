/*
 * Per-door value carried as an unlisted block-state property. It holds the open, hinge, paired and
 * facing flags read from a door state, a side number, two mesh objects and a light level. The
 * public constructor builds a prepared value with light -1, and lit makes copies that point back
 * to it. settled is true only once this instance was uploaded and its prepared value was emitted.
 */
package com.evmevel.blocks;

import net.minecraft.block.BlockDoor;
import net.minecraft.block.properties.IProperty;
import net.minecraft.block.state.IBlockState;
import net.minecraft.util.EnumFacing;
import net.minecraftforge.common.property.IUnlistedProperty;

public final class DoorChunkState {
    /**
     * Rejects only null; every value prints as the same fixed string.
     */
    public static final IUnlistedProperty<DoorChunkState> PROPERTY = new IUnlistedProperty<DoorChunkState>() {
        @Override
        public String getName() {
            return "door_chunk_mesh";
        }

        @Override
        public boolean isValid(DoorChunkState value) {
            return value != null;
        }

        @Override
        public Class<DoorChunkState> getType() {
            return DoorChunkState.class;
        }

        @Override
        public String valueToString(DoorChunkState value) {
            return "door chunk mesh";
        }
    };

    public final boolean open, rightHinge, paired;
    public final EnumFacing facing;
    public final int panelSide;
    public final Object mesh;
    public final Object translucent;
    /**
     * Only written and read on the prepared instance; volatile so a write from one thread is seen
     * by settled on another.
     */
    private volatile boolean emitted;
    /**
     * Kept per instance, unlike emitted, so each lit copy has to be uploaded on its own.
     */
    private boolean uploaded;
    public final int light;
    private final DoorChunkState prepared;

    public DoorChunkState(IBlockState actual, int panelSide, Object mesh, Object translucent) {
        open = (Boolean) actual.func_177229_b((IProperty) BlockVandorDoor.OPEN);
        rightHinge = actual.func_177229_b(BlockVandorDoor.HINGE) == BlockDoor.EnumHingePosition.RIGHT;
        paired = (Boolean) actual.func_177229_b((IProperty) BlockConnectingDetailedDoor.PAIRED);
        facing = (EnumFacing) actual.func_177229_b((IProperty) BlockVandorDoor.FACING);
        this.panelSide = panelSide;
        this.mesh = mesh;
        this.translucent = translucent;
        light = -1;
        prepared = this;
    }

    private DoorChunkState(DoorChunkState prepared, int light) {
        open = prepared.open; rightHinge = prepared.rightHinge;
        paired = prepared.paired; facing = prepared.facing; panelSide = prepared.panelSide;
        mesh = prepared.mesh; translucent = prepared.translucent; this.light = light;
        this.prepared = prepared;
    }

    public DoorChunkState lit(int light) {
        // Always copies from prepared, so lit(a).lit(b) still points at the original value and not
        // at the lit(a) copy.
        return new DoorChunkState(prepared, light);
    }

    public boolean matches(IBlockState actual) {
        // Upper-half states never match, whatever their other flags are.
        return actual.func_177229_b(BlockVandorDoor.HALF) == BlockDoor.EnumDoorHalf.LOWER
                && ((Boolean) actual.func_177229_b((IProperty) BlockVandorDoor.OPEN)).booleanValue() == open
                && (actual.func_177229_b(BlockVandorDoor.HINGE)
                == BlockDoor.EnumHingePosition.RIGHT) == rightHinge
                && ((Boolean) actual.func_177229_b((IProperty) BlockConnectingDetailedDoor.PAIRED)).booleanValue()
                == paired
                && actual.func_177229_b((IProperty) BlockVandorDoor.FACING) == facing;
    }

    public void emitted() {
        // A lit copy forwards to the shared prepared value, so marking any copy marks the prepared
        // value and all of its copies.
        if (prepared != this) {
            prepared.emitted();
            return;
        }
        emitted = true;
    }

    public void uploaded() {
        uploaded = true;
    }

    public boolean settled() {
        return uploaded && prepared.emitted;
    }
}
