/*
 * Lists the ramp axes selectable for a mounting axis, the mounting axis first when it is X or Z,
 * and only X or Z for any other mount; a quarter turn swaps X and Z and keeps Y.
 */
package com.evmevel.ramp;

public enum RampAxis {
    X,
    Y,
    Z;

    public static RampAxis[] choices(RampAxis mountingAxis) {
        if (mountingAxis == X) return new RampAxis[]{X, Z, Y};
        if (mountingAxis == Z) return new RampAxis[]{Z, X, Y};
        return new RampAxis[]{X, Z};
    }

    public static boolean allowed(RampAxis mountingAxis, RampAxis selected) {
        for (RampAxis choice : choices(mountingAxis)) if (choice == selected) return true;
        return false;
    }

    public RampAxis rotateQuarterTurn() {
        return this == X ? Z : this == Z ? X : Y;
    }
}
