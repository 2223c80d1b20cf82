/*
 * Holds one shared GearBlock constant per gear part, each created when the class is first
 * initialized and pairing an id string with a Kind; three large variants are LargeGearBlock
 * instances typed as GearBlock.
 */
package com.evmevel.gear;

public final class GearRegistry
{
    public static final GearBlock LANDING_PLATE = new GearBlock("landing_plate", GearBlock.Kind.PLATE);
    public static final GearBlock LANDING_SKI = new GearBlock("landing_ski", GearBlock.Kind.SKI);
    public static final GearBlock GEAR_EXTENDER = new GearBlock("gear_extender", GearBlock.Kind.EXTENDER);
    public static final GearBlock GEAR_SWING_ARM = new GearBlock("gear_swing_arm", GearBlock.Kind.SWING_ARM);
    /**
     * Large blocks reuse the same Kind as their small counterparts, so only the runtime class and
     * id tell them apart.
     */
    public static final GearBlock LARGE_GEAR_EXTENDER = new LargeGearBlock("large_gear_extender", GearBlock.Kind.EXTENDER);
    public static final GearBlock LARGE_GEAR_SWING_ARM = new LargeGearBlock("large_gear_swing_arm", GearBlock.Kind.SWING_ARM);
    public static final GearBlock LANDING_WHEEL = new GearBlock("landing_wheel", GearBlock.Kind.WHEEL);
    public static final GearBlock LARGE_LANDING_WHEEL = new LargeGearBlock("large_landing_wheel", GearBlock.Kind.WHEEL);
    public static final GearBlock GEAR_MOUNT = new GearBlock("gear_mount", GearBlock.Kind.MOUNT);
    public static final GearBlock LARGE_GEAR_MOUNT = new LargeGearBlock("large_gear_mount", GearBlock.Kind.MOUNT);

    /**
     * The private constructor keeps the class uninstantiable, so it serves only as a holder of
     * static constants.
     */
    private GearRegistry()
    {
    }
}
