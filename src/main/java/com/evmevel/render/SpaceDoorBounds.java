/*
 * Builds door hit boxes in block units through a caller-supplied Factory, so the caller chooses
 * the box type. closed gives the shut door and rotatingOpen the swung leaf beside its hinge.
 * positioned shifts any box along the facing axis by an opening progress and clamps non-rotating
 * boxes to the block.
 */
package com.evmevel.render;

public final class SpaceDoorBounds {
    public interface Factory<B> { B create(double x0, double y0, double z0, double x1, double y1, double z1); }

    public static final float PIN_X = 1.0f;
    public static final float PIN_Z = 11.24f;

    private SpaceDoorBounds() {}

    public static <B> B closed(Factory<B> factory, int facing, boolean sliding) {
        if (sliding) {
            // Sliding doors sit mid-block: facings 2 and 3 span z 0.35 to 0.7, all other codes x
            // 0.3 to 0.65.
            if (facing == 2 || facing == 3) return factory.create(0.0, 0.0, 0.35, 1.0, 1.0, 0.7);
            return factory.create(0.3, 0.0, 0.0, 0.65, 1.0, 1.0);
        }
        switch (facing) {
            case 5: return factory.create(0.65, 0.0, 0.0, 1.0, 1.0, 1.0);
            case 4: return factory.create(0.0, 0.0, 0.0, 0.35, 1.0, 1.0);
            case 3: return factory.create(0.0, 0.0, 0.65, 1.0, 1.0, 1.0);
            // Every code other than 3, 4 and 5 shares the z 0 to 0.35 slab.
            default: return factory.create(0.0, 0.0, 0.0, 1.0, 1.0, 0.35);
        }
    }

    public static <B> B rotatingOpen(Factory<B> factory, int facing, boolean hingeLeft,
                                     boolean framed, boolean paired) {
        double x0 = framed ? 1.0 : 0.0;
        double x1 = framed && !paired ? 15.0 : 16.0;
        double offsetMin = 0.12500001430511476;
        double offsetMax = 0.25000001430511476;
        // Pixel depths become block units; unframed gives innerZ (11.24 - 16 + 1) / 16 = -0.235
        // and outerZ 0.765, so the open leaf reaches past the block.
        double innerZ = (PIN_Z - x1 + 1.0) / 16.0;
        double outerZ = (PIN_Z - x0 + 1.0) / 16.0;
        // A left hinge mirrors the hinge span across the block.
        double hingeMin = hingeLeft ? 1.0 - offsetMax : offsetMin;
        double hingeMax = hingeLeft ? 1.0 - offsetMin : offsetMax;
        switch (facing) {
            case 2: return factory.create(1.0 - hingeMax, 0.0, 1.0 - outerZ, 1.0 - hingeMin, 1.0, 1.0 - innerZ);
            case 4: return factory.create(1.0 - outerZ, 0.0, hingeMin, 1.0 - innerZ, 1.0, hingeMax);
            case 5: return factory.create(innerZ, 0.0, 1.0 - hingeMax, outerZ, 1.0, 1.0 - hingeMin);
            default: return factory.create(hingeMin, 0.0, innerZ, hingeMax, 1.0, outerZ);
        }
    }

    public static <B> B positioned(Factory<B> factory, double x0, double y0, double z0,
                                   double x1, double y1, double z1, int facing, double progress,
                                   boolean rotatingOpen) {
        double deltaX = (facing == 5 ? 1 : facing == 4 ? -1 : 0) * progress;
        double deltaZ = (facing == 3 ? 1 : facing == 2 ? -1 : 0) * progress;
        // Only the facing axis moves: facing 5 adds progress to x, 4 subtracts it, 3 adds it to z
        // and 2 subtracts it; other codes leave the box in place.
        x0 += deltaX; y0 += 0.0; z0 += deltaZ;
        x1 += deltaX; y1 += 0.0; z1 += deltaZ;
        if (rotatingOpen) return factory.create(x0, y0, z0, x1, y1, z1);
        // Non-rotating boxes are cut to 0..1 on x for facings 4 and 5 and on z otherwise, so a
        // part slid past the block edge is clipped.
        return facing == 4 || facing == 5
            ? factory.create(Math.max(0.0, x0), y0, z0, Math.min(1.0, x1), y1, z1)
            : factory.create(x0, y0, Math.max(0.0, z0), x1, y1, Math.min(1.0, z1));
    }

}
