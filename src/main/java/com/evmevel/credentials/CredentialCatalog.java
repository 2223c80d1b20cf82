/*
 * Company masks, company names, filter-click handling and redstone output rules for credentials.
 * Bit i of a mask stands for company i in DESIGNS, and bit 0 ("unbranded") acts as a wildcard that
 * admits every company.
 */
package com.evmevel.credentials;

/** Pure credential vocabulary: companies, filters and redstone behaviours. */
public final class CredentialCatalog {
    public static final int COMPANY_COUNT = 7;
    /**
     * With seven companies this is 127, every company bit set.
     */
    public static final int ANY = (1 << COMPANY_COUNT) - 1;
    /**
     * Returned when a click misses the filter control.
     */
    public static final int NO_SELECTION = Integer.MIN_VALUE;
    public static final String[] DESIGNS = {
            "unbranded", "pinnacle", "ashiro", "paladyne", "vektor", "seyr", "vandor"
    };

    private CredentialCatalog() {}

    public static boolean validCompany(int company) {
        return company >= 0 && company < COMPANY_COUNT;
    }

    public static String companyName(int company) {
        // Out-of-range indices fall back to the first design name.
        return DESIGNS[validCompany(company) ? company : 0];
    }

    public static int singleCompany(int mask) {
        // Bits above the seven companies are dropped; a set bit 0 widens to ANY, otherwise the
        // lowest bit is kept, so 10 (bits 1 and 3) gives 2 and 0 gives 0.
        mask &= ANY;
        return (mask & 1) != 0 ? ANY : Integer.lowestOneBit(mask);
    }

    public static int effectiveAllowed(boolean any, int allowed) {
        return any ? ANY : singleCompany(allowed);
    }

    public static boolean authorized(int company, int mask) {
        // Passes when the mask has the wildcard bit or the company's own bit.
        return validCompany(company) && ((mask & 1) != 0 || (mask & (1 << company)) != 0);
    }

    public static int sampleCompany(int mask) {
        // Returns the index only for exactly one bit among bits 1 to 6, so 8 gives 3, while 0, 1,
        // ANY and 128 give -1.
        return Integer.bitCount(mask) == 1 && mask > 1 && mask <= (1 << 6)
                ? Integer.numberOfTrailingZeros(mask) : -1;
    }

    public static String label(boolean chip, int mask) {
        // A single-company mask shows the capitalized name, so 16 gives "Vektor"; any other
        // nonzero mask shows the Any label.
        if (mask == 0) return chip ? "No chip" : "No card";
        int company = sampleCompany(mask);
        if (company < 0) return chip ? "Any chip" : "Any card";
        String name = companyName(company);
        return Character.toUpperCase(name.charAt(0)) + name.substring(1);
    }

    /** Left cycles forward and right cycles backward through Any followed by the companies. */
    public static int filterSelection(double x, double y, int button, int left, int top, int mask) {
        // The hit area is 154 by 18 pixels, and negated comparisons also reject NaN coordinates;
        // only buttons 0 and 1 count.
        if ((button != 0 && button != 1) || !(x >= left) || !(x < left + 154) || !(y >= top)
                || !(y < top + 18)) return NO_SELECTION;
        // The left 128 pixels always select ANY.
        if (x < left + 128) return ANY;
        // A non-single mask starts the cycle at 0 (Any); the step wraps modulo 7, so a left click
        // on 64 gives 7 mod 7 = 0 (ANY), and a right click on ANY gives -1 mod 7 = 6, returning
        // 64.
        int company = Integer.bitCount(mask) == 1 && mask > 1
                ? Integer.numberOfTrailingZeros(mask) : 0;
        company = Math.floorMod(company + (button == 1 ? -1 : 1), COMPANY_COUNT);
        return company == 0 ? ANY : 1 << company;
    }

    public static int behavior(int mode) {
        // Unknown modes fall back to mode 0.
        return mode >= 0 && mode < 4 ? mode : 0;
    }

    public static String behaviorName(int mode) {
        // Clamps rather than falling back, so negative modes take the first name and modes above 3
        // take the last.
        return new String[]{"Stay Inserted", "Stay Inserted: Pulse",
                "Return After Open: Toggle", "Return After Open: Pulse"}[Math.max(0, Math.min(3,
                        mode))];
    }

    public static int output(int mode, boolean authorized, boolean toggled,
            long now, long pulseUntil) {
        // Modes 2 and 3 ignore authorized and follow the toggle or the pulse window; other modes
        // need authorization, and then mode 0 stays at 15 while the rest emit only before
        // pulseUntil.
        if (mode == 2) return toggled ? 15 : 0;
        if (mode == 3) return now < pulseUntil ? 15 : 0;
        return authorized && (mode == 0 || now < pulseUntil) ? 15 : 0;
    }
}
