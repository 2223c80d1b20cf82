/*
 * Walks grid slots 0 to size-1 through a caller-supplied classifier and returns the indexes of the
 * one tool and one input as a Selection, or null when any other kind or a duplicate appears.
 */
package com.evmevel.items;

import java.util.function.IntUnaryOperator;

/** Finds exactly one tool and one input component in a copied crafting grid. */
public final class CopiedSettingsRecipeSlots {

    public static final int EMPTY = 0;
    public static final int TOOL = 1;
    public static final int INPUT = 2;
    public static final int OTHER = 3;

    public static final class Selection {
        public final int tool;
        public final int input;
        private Selection(int tool, int input) {
            this.tool = tool;
            this.input = input;
        }
    }

    public static Selection find(int size, IntUnaryOperator kind) {
        int tool = -1;
        int input = -1;
        for (int i = 0; i < size; i++) {
            switch (kind.applyAsInt(i)) {
                case EMPTY:
                    break;
                case TOOL:
                    // A second tool or a second input rejects the whole grid at once.
                    if (tool >= 0) return null;
                    tool = i;
                    break;
                case INPUT:
                    if (input >= 0) return null;
                    input = i;
                    break;
                default:
                    return null;
            }
        }
        // Both must be found, so a grid holding only a tool at slot 4 returns null.
        return tool >= 0 && input >= 0 ? new Selection(tool, input) : null;
    }

    private CopiedSettingsRecipeSlots() {}
}
