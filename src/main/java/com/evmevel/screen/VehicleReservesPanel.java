/*
 * Draws a fuel and battery summary on a 128-wide panel. Reading totals up fuel over drives and
 * charge over racks. background draws the bars as rectangles and labels draws the text, each
 * through a caller-supplied callback. Heights of 64 or less use a compact half layout.
 */
package com.evmevel.screen;

public final class VehicleReservesPanel
{
    /**
     * Totals only grow through drive and rack. complete starts true; when it is false, labels
     * shows a PARTIAL heading or, in half layout, an asterisk.
     */
    public static class Reading
    {
        public long fuel;
        public long tankCapacity;
        public long charge;
        public long batteryCapacity;
        public int drives;
        public int racks;
        public boolean complete = true;

        public void drive(long fuel, long capacity)
        {
            drives++;
            this.fuel += fuel;
            tankCapacity += capacity;
        }

        public void rack(long charge, long capacity)
        {
            racks++;
            this.charge += charge;
            batteryCapacity += capacity;
        }
    }

    public interface Rectangles
    {
        void rectangle(int left, int top, int right, int bottom,
            double depth, int color);
    }

    public interface Labels
    {
        void text(String text, int x, int y, int width, int color);
    }

    public static void background(Rectangles out, Reading reading,
        int height, boolean clear)
    {
        // The clear fill sits at depth 0. Tracks at 0.01 and fills at 0.02 stack above it.
        if (clear) out.rectangle(0, 0, 128, height, 0, 0xFF12212B);
        bar(out, height <= 64 ? 14 : 35, reading.fuel,
            reading.tankCapacity, 0xFFE5A344);
        bar(out, height <= 64 ? 45 : 87, reading.charge,
            reading.batteryCapacity, 0xFF54D4B0);
    }

    private static void bar(Rectangles out, int top, long value, long capacity,
        int color)
    {
        out.rectangle(6, top, 122, top + 6, 0.01, 0xFF32444F);
        // The track is 116 px wide. For example, value 300 of capacity 1200 fills 29 px. Overfull
        // values are capped at 116, and capacity ≤ 0 draws no fill.
        int fill = capacity <= 0 ? 0 :
            (int) Math.min(116, Math.round(116.0 * value / capacity));
        if (fill > 0) out.rectangle(6, top, 6 + fill, top + 6, 0.02, color);
    }

    public static void labels(Labels out, Reading reading, int height)
    {
        boolean half = height <= 64;
        // The title appears only in the full layout. The half layout flags a partial reading with
        // " *" after each percent instead.
        if (!half)
            out.text(reading.complete ? "VEHICLE RESERVES" : "PARTIAL RESERVES",
                6, 5, 116, 0xD7E6EC);
        label(out, "Fuel", reading.drives, "drive", reading.fuel,
            reading.tankCapacity, "mB", half ? 3 : 24, half && !reading.complete);
        label(out, "Battery", reading.racks, "rack", reading.charge,
            reading.batteryCapacity, "RF", half ? 34 : 76,
            half && !reading.complete);
    }

    private static void label(Labels out, String title, int count, String noun,
        long value, long capacity, String unit, int y, boolean partial)
    {
        // Shows an em dash when capacity ≤ 0. The rounded percent is not capped, so an overfull
        // reading can exceed 100%.
        String percent = capacity <= 0 ? "\u2014" :
            Math.round(100.0 * value / capacity) + "%";
        out.text(title + "  " + percent + (partial ? " *" : ""), 6, y, 74,
            0xFFFFFF);
        // Adds an "s" unless the count is 1, so 0 gives "0 drives".
        out.text(count + " " + noun + (count == 1 ? "" : "s"), 82, y, 40,
            0xB4C6CF);
        // The totals line sits 19 px below the title line.
        out.text(value + " / " + capacity + " " + unit, 6, y + 19, 116,
            0xD7E6EC);
    }

    private VehicleReservesPanel() {}
}
