/*
 * Defines six drive and navigation-computer designs, each with an id, a block name, a size, an
 * exhaust flag and chip placement values, and derives per-design rules from which constant is
 * involved. The predicates group LONGBURN, MERIDIAN and OCULUS as engines and the two navigation
 * computers as computers. accepts combines those groups to decide which NativeDriveSettings a
 * design may hold, and of maps an id back to its constant.
 */
package com.evmevel.neoforge.builders;

import java.util.List;

public enum NativeDriveDesign {

    LONGBURN(
            "longburn_drive",
            "longburn_drive_core",
            3,
            3,
            4,
            true,
            0.5625,
            1.375,
            0.686875,
            0.5,
            0.625),
    MERIDIAN(
            "meridian_core",
            "meridian_drive_core",
            3,
            3,
            3,
            false,
            0.375,
            0.625,
            0.186875,
            0.5,
            0.625),
    OCULUS(
            "oculus_drive",
            "oculus_drive_core",
            3,
            3,
            3,
            false,
            0.8125,
            0.65625,
            0.364375,
            0.375,
            0.375),
    VECTOR_FOLD(
            "vector_fold_array",
            "vector_fold_array_core",
            3,
            2,
            3,
            false,
            0.4375,
            0.8125,
            0.186875,
            0.5,
            0.625),
    /**
     * The computers have all chip values at zero, and hasChip is false for both of them.
     */
    PALADYNE_COMPUTER(
            "paladyne_navigation_computer",
            "paladyne_navigation_core",
            1,
            3,
            1,
            false,
            0,
            0,
            0,
            0,
            0),
    SEYR_COMPUTER(
            "seyr_navigation_computer",
            "seyr_navigation_core",
            1,
            3,
            1,
            false,
            0,
            0,
            0,
            0,
            0);

    /**
     * Immutable list of every constant, in declaration order.
     */
    public static final List<NativeDriveDesign> SUPPORTED =
            List.of(LONGBURN, MERIDIAN, OCULUS,
                    VECTOR_FOLD, PALADYNE_COMPUTER,
                    SEYR_COMPUTER);

    public final String id;
    public final String block;
    public final int width;
    public final int height;
    public final int depth;
    public final boolean exhaust;
    public final double chipX;
    public final double chipY;
    public final double chipZ;
    public final double chipWidth;
    public final double chipHeight;

    NativeDriveDesign(
            String id,
            String block,
            int width,
            int height,
            int depth,
            boolean exhaust,
            double chipX,
            double chipY,
            double chipZ,
            double chipWidth,
            double chipHeight) {
        this.id = id;
        this.block = block;
        this.width = width;
        this.height = height;
        this.depth = depth;
        this.exhaust = exhaust;
        this.chipX = chipX;
        this.chipY = chipY;
        this.chipZ = chipZ;
        this.chipWidth = chipWidth;
        this.chipHeight = chipHeight;
    }

    public boolean computer() {
        return this == PALADYNE_COMPUTER
                || this == SEYR_COMPUTER;
    }

    public boolean engine() {
        return this == LONGBURN
                || this == MERIDIAN
                || this == OCULUS;
    }

    /**
     * True only for MERIDIAN, OCULUS and VECTOR_FOLD.
     */
    public boolean hasChip() {
        return this != LONGBURN && !computer();
    }

    /**
     * Adds LONGBURN, so every design except the two computers saves chip data.
     */
    boolean savesChip() {
        return hasChip() || this == LONGBURN;
    }

    public boolean manualActivity() {
        return this == OCULUS || computer();
    }

    /**
     * Computers start at 1, labelled Idle, and other designs start at 2, labelled Active.
     */
    public int defaultActivity() {
        return computer() ? 1 : 2;
    }

    /**
     * Values 0 and 1 have their own labels, and any other value, even a negative one, takes the
     * last label; for example, 7 on a computer reads Computing.
     */
    String activityLabel(int value) {
        if (computer()) {
            return switch (value) {
                case 0 -> "Off";
                case 1 -> "Idle";
                default -> "Computing";
            };
        }
        return switch (value) {
            case 0 -> "Standby";
            case 1 -> "Charging";
            default -> "Active";
        };
    }

    /**
     * All four rules must hold. Particles above 0 need an exhaust, which only LONGBURN has.
     * Designs that are not engines must keep inverted and levels off and threshold at 8. Computers
     * must keep keyboard at -2. Only LONGBURN may carry a non-default Engine. For example,
     * VECTOR_FOLD with threshold 5 is refused, while MERIDIAN with threshold 5 and otherwise
     * maxwell values is accepted.
     */
    boolean accepts(NativeDriveSettings config) {
        return (exhaust || config.particles() == 0)
                && (engine()
                        || (!config.inverted()
                                && !config.levels()
                                && config.threshold() == 8))
                && (!computer()
                        || config.keyboard() == -2)
                && (this == LONGBURN
                        || config.engine().equals(
                                NativeDriveSettings.Engine.DEFAULT));
    }

    /**
     * Matches only the id strings, not the block names, and returns null for anything else.
     */
    public static NativeDriveDesign of(String id) {
        return switch (id) {
            case "longburn_drive" -> LONGBURN;
            case "meridian_core" -> MERIDIAN;
            case "oculus_drive" -> OCULUS;
            case "vector_fold_array" -> VECTOR_FOLD;
            case "paladyne_navigation_computer" ->
                    PALADYNE_COMPUTER;
            case "seyr_navigation_computer" ->
                    SEYR_COMPUTER;
            default -> null;
        };
    }
}
