/*
 * Saves the association as a versioned compound of a byte state and three UUIDs, each split into
 * two longs, and reads it back strictly. Any extra or missing key, wrong tag type or other version
 * is rejected rather than ignored. chosenPatch links this to a Coupler tile's saved data. It
 * checks the tile ID, takes or creates the head's control identity, reads any previous record,
 * asks CouplerAssociation.chosen for the next one, and writes the identity and the chosen record
 * into a copy of the input.
 */
package com.evmevel.coupler;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.ResourceLocation;

/** Versioned NBT serialization for the immutable Coupler association proof. */
public final class CouplerAssociationData {
    public static final String KEY = "VehicleArmCouplerAssociation";
    /**
     * The exact key set the write method produces; comparing whole sets rejects stray keys as well
     * as missing ones.
     */
    private static final Set<String> KEYS = new HashSet<String>(Arrays.asList(
            "Version", "State", "HeadMost", "HeadLeast", "VehicleMost", "VehicleLeast",
            "GenerationMost", "GenerationLeast"));

    public static CouplerAssociation read(NBTTagCompound root) {
        // An absent key means no association, which callers receive as null.
        if (!root.func_74764_b(KEY)) return null;
        // NBT type 10 is a compound; 3, 1 and 4 below are int, byte and long.
        if (!root.func_150297_b(KEY, 10)) throw new IllegalArgumentException("Malformed Coupler association envelope");
        NBTTagCompound t = root.func_74775_l(KEY);
        if (!KEYS.equals(t.func_150296_c()) || !t.func_150297_b("Version", 3)
                || t.func_74762_e("Version") != 1
                || !t.func_150297_b("State", 1))
            throw new IllegalArgumentException("Unsupported Coupler association format");
        for (String p : new String[] {"Head", "Vehicle", "Generation"})
            if (!t.func_150297_b(p + "Most", 4) || !t.func_150297_b(p + "Least", 4))
                throw new IllegalArgumentException("Malformed Coupler association identity");
        // The constructor rejects state bytes other than 1 and 2.
        return new CouplerAssociation(t.func_74771_c("State"), t.func_186857_a("Head"),
                t.func_186857_a("Vehicle"), t.func_186857_a("Generation"));
    }

    public static void write(NBTTagCompound root, CouplerAssociation proof) {
        // A null proof removes the saved record instead of writing an empty one.
        if (proof == null) { root.func_82580_o(KEY); return; }
        NBTTagCompound t = new NBTTagCompound();
        t.func_74768_a("Version", 1);
        t.func_74774_a("State", (byte) proof.state);
        t.func_186854_a("Head", proof.head);
        t.func_186854_a("Vehicle", proof.vehicle);
        t.func_186854_a("Generation", proof.generation);
        root.func_74782_a(KEY, t);
    }

    /**
     * Copies the original Coupler tile data with its control identity and the
     * chosen association. The original must carry the canonical Coupler
     * TileEntity ID; a missing control identity is freshly generated.
     */
    public static NBTTagCompound chosenPatch(NBTTagCompound original, UUID vehicle,
            UUID generation, CouplerAssociation.Boundary boundary,
            boolean localCouplerAtomic, boolean hasMate) {
        // The flag is checked here because chosen below is always passed true.
        if (!localCouplerAtomic) throw new IllegalArgumentException("Complete Coupler ownership receipt required");

        // The string id in the original must equal the ID registered for TileCoupler.
        ResourceLocation id = TileEntity.func_190559_a(TileCoupler.class);
        if (original == null || id == null || !original.func_150297_b("id", 8)
                || !id.toString().equals(original.func_74779_i("id")))
            throw new IllegalArgumentException("Original Coupler identity unavailable");
        // Both identity halves must be present as longs, or both absent; one without the other
        // fails.
        boolean hasM = original.func_74764_b("CouplerControlIdentityMost");
        boolean hasL = original.func_74764_b("CouplerControlIdentityLeast");
        if (hasM != hasL || (hasM && (!original.func_150297_b("CouplerControlIdentityMost", 4)
                || !original.func_150297_b("CouplerControlIdentityLeast", 4))))
            throw new IllegalArgumentException("Malformed Coupler control identity");

        CouplerAssociation previous = read(original);
        // Without a stored identity a random head is created, so a saved association with no
        // control identity fails the head check below in practice.
        UUID head = hasM ? original.func_186857_a("CouplerControlIdentity") : UUID.randomUUID();
        if (previous != null && !previous.head.equals(head))
            throw new IllegalArgumentException("Coupler association head identity changed");
        CouplerAssociation chosen = CouplerAssociation.chosen(previous, head, vehicle,
                generation, boundary, true, hasMate);

        // Changes go to a copy, and the original compound is left untouched.
        NBTTagCompound patch = original.func_74737_b();
        patch.func_186854_a("CouplerControlIdentity", head);
        write(patch, chosen);
        return patch;
    }

    private CouplerAssociationData() {}
}
