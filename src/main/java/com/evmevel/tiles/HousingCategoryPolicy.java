package com.evmevel.tiles;

/** Pure predicates for housing category rules. Subcategories inherit their parent rules. */
public final class HousingCategoryPolicy {
    private HousingCategoryPolicy() {}
    private static boolean in(String category, String parent) {
        // The "/" keeps "Doorsill" out of "Doors" while "Doors/Wood" is in; a null category
        // throws.
        return category.equals(parent) || category.startsWith(parent + "/");
    }
    public static boolean door(String category) { return in(category, "Doors"); }
    public static boolean doubleDoor(String category) { return in(category, "Double Doors"); }
}
