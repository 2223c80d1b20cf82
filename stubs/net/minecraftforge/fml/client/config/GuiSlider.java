// Stand-in for Forge 1.12.2 (no registry serves it): only what the mod calls.
package net.minecraftforge.fml.client.config;

import net.minecraft.client.Minecraft;

/** A button whose value, between minValue and maxValue, follows where it is clicked and dragged. */
public class GuiSlider extends GuiButtonExt {
    public interface ISlider { void onChangeSliderValue(GuiSlider slider); }

    public double sliderValue = 1.0F;
    public String dispString = "";
    public boolean dragging = false;
    public boolean showDecimal = true;
    public double minValue = 0.0D;
    public double maxValue = 5.0D;
    public int precision = 1;
    public ISlider parent = null;
    public String suffix = "";
    public boolean drawString = true;

    public GuiSlider(int id, int xPos, int yPos, int width, int height, String prefix, String suf, double minVal, double maxVal,
            double currentVal, boolean showDec, boolean drawStr) {
        this(id, xPos, yPos, width, height, prefix, suf, minVal, maxVal, currentVal, showDec, drawStr, null);
    }

    public GuiSlider(int id, int xPos, int yPos, int width, int height, String prefix, String suf, double minVal, double maxVal,
            double currentVal, boolean showDec, boolean drawStr, ISlider par) {
        super(id, xPos, yPos, width, height, prefix);
        minValue = minVal;
        maxValue = maxVal;
        sliderValue = maxVal == minVal ? 0 : (currentVal - minValue) / (maxValue - minValue);
        dispString = prefix;
        parent = par;
        suffix = suf;
        showDecimal = showDec;
        String val;
        if (showDecimal) {
            val = Double.toString(getValue());
            precision = Math.min(val.substring(val.indexOf(".") + 1).length(), 4);
        } else {
            val = Integer.toString(getValueInt());
            precision = 0;
        }
        field_146126_j = dispString + val + suffix;
        drawString = drawStr;
        if (!drawString) field_146126_j = "";
    }

    public GuiSlider(int id, int xPos, int yPos, String displayStr, double minVal, double maxVal, double currentVal, ISlider par) {
        this(id, xPos, yPos, 150, 20, displayStr, "", minVal, maxVal, currentVal, true, true, par);
    }


    /**
     * In this stub, dragging only moves the value; Forge's GuiSlider also draws the slider's knob
     * here, which this stub never draws.
     */
    protected void func_146119_b(Minecraft mc, int mouseX, int mouseY) {
        if (field_146125_m && dragging) {
            sliderValue = (mouseX - (field_146128_h + 4)) / (float) (field_146120_f - 8);
            updateSlider();
        }
    }

    @Override public boolean func_146116_c(Minecraft mc, int mouseX, int mouseY) {
        if (super.func_146116_c(mc, mouseX, mouseY)) {
            sliderValue = (float) (mouseX - (field_146128_h + 4)) / (float) (field_146120_f - 8);
            updateSlider();
            dragging = true;
            return true;
        }
        return false;
    }

    public void updateSlider() {
        if (sliderValue < 0.0F) sliderValue = 0.0F;
        if (sliderValue > 1.0F) sliderValue = 1.0F;
        String val;
        if (showDecimal) {
            val = Double.toString(getValue());
            if (val.substring(val.indexOf(".") + 1).length() > precision) {
                val = val.substring(0, val.indexOf(".") + precision + 1);
                if (val.endsWith(".")) val = val.substring(0, val.indexOf(".") + precision);
            } else {
                while (val.substring(val.indexOf(".") + 1).length() < precision) val = val + "0";
            }
        } else {
            val = Integer.toString(getValueInt());
        }
        if (drawString) field_146126_j = dispString + val + suffix;
        if (parent != null) parent.onChangeSliderValue(this);
    }

    @Override public void func_146118_a(int mouseX, int mouseY) { dragging = false; }

    public int getValueInt() { return (int) Math.round(sliderValue * (maxValue - minValue) + minValue); }
    public double getValue() { return sliderValue * (maxValue - minValue) + minValue; }
    public void setValue(double d) { sliderValue = (d - minValue) / (maxValue - minValue); }
}
