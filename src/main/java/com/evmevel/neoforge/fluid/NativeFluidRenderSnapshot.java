/*
 * Holds one immutable set of contained-fluid render geometry: quads, each with exactly four
 * vertices, texture, colour, light, facing, normal and axis. It may also hold a Contact recording
 * which plain fluid fills each side. DATA is the model property key the snapshot travels under,
 * and EMPTY has no faces and no contact.
 */
package com.evmevel.neoforge.fluid;

import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.material.FlowingFluid;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.model.data.ModelProperty;
import net.neoforged.neoforge.fluids.FluidStack;

/**
 * Contained fluid render geometry, carried as an immutable model data snapshot.
 */
public final class NativeFluidRenderSnapshot {

    public static final ModelProperty<NativeFluidRenderSnapshot> DATA =
        new ModelProperty<>();
    public static final NativeFluidRenderSnapshot EMPTY =
        new NativeFluidRenderSnapshot(List.of(), null);

    /** Packs a block light level, clamped to 0..15, into its light bits. */
    public static int emissionLight(int emission) {
        // Clamps to 0..15 before shifting left by four, so 20 packs as 240 and -3 as 0.
        return Math.max(0, Math.min(15, emission))
            << 4;
    }

    public record Face(List<Vec3> vertices, ResourceLocation texture,
            int argb, int packedLight, int facing, float nx, float ny, float nz,
            int axis) {
        public Face {
            vertices = List.copyOf(vertices);
            if (vertices.size() != 4)
                throw new IllegalArgumentException("Fluid quad must have four vertices");
        }
    }

    /** The fluids contained on each side, for contact matching. */
    public static final class Contact {
        private final NativeFluidVolume volume;
        private final NativeFluidRegions regions;
        private final long revision;
        private final Fluid first, second;

        public Contact(NativeFluidVolume volume, long revision,
                FluidStack first, FluidStack second) {
            this(volume, null, revision, first, second);
        }

        public Contact(NativeFluidVolume volume, NativeFluidRegions regions,
                long revision, FluidStack first, FluidStack second) {
            this.volume = volume;
            this.regions = regions;
            this.revision = revision;
            this.first = nativeIdentity(first);
            this.second = nativeIdentity(second);
        }

        /**
         * isSameFluidSameComponents ignores amount, so comparing with a new 1000 stack of the same
         * fluid tests only for added components; an empty or component-changed stack yields null.
         */
        private static Fluid nativeIdentity(
                FluidStack fluid) {
            // Only a fluid without extra components counts as a native identity.
            return !fluid.isEmpty()
                && FluidStack.isSameFluidSameComponents(fluid,
                    new FluidStack(fluid.getFluid(), 1000))
                ? fluid.getFluid() : null;
        }

        public NativeFluidVolume volume() { return volume; }

        public NativeFluidRegions regions() { return regions; }

        public long revision() { return revision; }

        /**
         * A flowing fluid is replaced by its source first, and the comparison is by reference.
         * Side 0 reads first and any other side reads second, so a side holding null matches only
         * a null fluid.
         */
        public boolean matches(int side, Fluid still) {
            if (still instanceof FlowingFluid flowing)
                still = flowing.getSource();
            return (side == 0 ? first : second) == still;
        }
    }

    public final List<Face> faces;
    public final Contact contact;

    public NativeFluidRenderSnapshot(List<Face> faces, Contact contact) {
        this.faces = List.copyOf(faces);
        this.contact = contact;
    }
}
