/*
 * Decides slot validity, the company to apply, and programming or copy errors from integer item
 * kinds and company numbers. A token is a card or chip with company 0 to 6, and company 0 counts
 * as unbranded. The problem methods return a message for the first failing rule, or an empty
 * string when every rule passes.
 */
package com.evmevel.programmer;

/** Allocation-free slot rules, independent of Minecraft registries. */
public final class ProgrammerPolicy {
    public static final int EMPTY = 0, CARD = 1, CHIP = 2, OTHER = 3;
    private ProgrammerPolicy(){}
    public static boolean token(int kind, int company){ return (kind == CARD || kind == CHIP) && company >= 0 && company < 7; }
    public static int company(int masterKind, int masterCompany, boolean masterChip){
        // Example: a chip of company 3 gives 3 only when masterChip is set, else 0; a company
        // outside 1 to 6 always gives 0.
        return masterCompany > 0 && masterCompany < 7 && (masterKind == CARD || (masterKind == CHIP && masterChip))
                ? masterCompany : 0;
    }
    public static boolean validSlot(int slot, int kind, int company, boolean masterChip){
        // Slot 0 also needs a nonzero company and a card or master chip; every other slot takes
        // any token.
        return token(kind, company) && (slot != 0 || (company > 0 && (kind == CARD || masterChip)));
    }
    /** Empty string indicates that the source slots make a copy valid. */
    public static String copyProblem(int inputKind, int inputCompany, int inputCount, int outputKind, int outputCompany, int outputCount){
        if (inputKind == EMPTY || outputKind == EMPTY) return "Insert both Input and Output items to copy";
        // Each slot must hold exactly one token of the same kind, so a stack of two valid cards
        // still fails.
        return token(inputKind, inputCompany) && token(outputKind, outputCompany) && inputCount == 1 && outputCount == 1
                ? (inputKind == outputKind ? "" : "Copy needs two cards or two chips")
                : "Copy requires one valid item in each slot";
    }
    /** Empty string indicates that the slots allow programming. */
    public static String problem(int inputKind, int inputCompany, int inputCount, boolean outputOccupied,
                                 boolean masterOccupied, int selectedCompany, boolean journal){
        // Rules run in order and the first failure wins, e.g. two valid cards in Input report the
        // count rule even when Output is also occupied.
        if (inputKind == EMPTY) return "Insert an input card or chip";
        if (!token(inputKind, inputCompany) || inputCount != 1) return "Input must contain one card or chip";
        if (outputOccupied) return "Remove the output item first";
        if (masterOccupied && selectedCompany == 0) return "Master needs a company card or Master Data Chip";
        if (inputKind == CARD && selectedCompany == 0 && inputCompany == 0) return "Insert a company master";
        // A journal chip may be programmed with no company at all; a card or plain chip needs one
        // from the master or the input.
        if (inputKind == CHIP && !journal && selectedCompany == 0 && inputCompany == 0) return "Master chips require a company master";
        return "";
    }
}
