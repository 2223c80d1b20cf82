/*
 * An integer slider built on the vanilla slider's 0.0–1.0 position, mapped onto the inclusive
 * range minimum..maximum. Moves are snapped to whole steps, the label function rebuilds the
 * message text, and the changed callback receives the new integer. It draws in one of three ways:
 * the light dialog style, a texture-atlas style, or the vanilla look. A left press that hits the
 * slider sets draggingValue, and the two static helpers let a screen route drags and releases to
 * whichever slider holds focus.
 */
package com.evmevel.neoforge.client;

import com.evmevel.ui.DialogButtonSkin;

import java.util.function.IntConsumer;
import java.util.function.IntFunction;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

public final class NativeIntegerSlider extends AbstractSliderButton {
    private static final ResourceLocation SOURCE_ART = ResourceLocation.parse("evmevel:textures/gui/source_buttons.png");
    /**
     * Thumb width in pixels; it is drawn as a 6-pixel body plus a 2-pixel right cap from the
     * atlas.
     */
    private static final int SOURCE_THUMB = 8;
    private final IntConsumer changed; private final IntFunction<Component> label;
    private final int minimum, maximum;
    private boolean draggingValue, sourceLight, sourceForge;
    /**
     * These return this so they can be chained after construction; if both flags are set,
     * renderWidget checks sourceLight first.
     */
    public NativeIntegerSlider sourceLight() { sourceLight=true; return this; }
    public NativeIntegerSlider sourceForge() { sourceForge=true; return this; }
    @Override public void renderWidget(GuiGraphics graphics,int mouseX,int mouseY,float partial) {
        // The light style receives the offset from minimum and the span rather than raw values;
        // with range -15..15 and value 3 that is 18 of 30, on a track inset 4 pixels on each side.
        if(sourceLight) NativeDialogVisuals.lightSlider(graphics,getX()+4,getY(),getWidth()-8,getIntValue()-minimum,maximum-minimum);
        else if(sourceForge){ DialogButtonSkin.draw((x,y,w,h,u,v,sw,sh)->graphics.blit(SOURCE_ART,x,y,w,h,u,v,sw,sh,200,60),getX(),getY(),getWidth(),getHeight(),false,false); int thumb=getX()+(int)(value*(getWidth()-SOURCE_THUMB)); graphics.blit(SOURCE_ART,thumb,getY(),0.0F,20.0F,SOURCE_THUMB-2,getHeight(),200,60); graphics.blit(SOURCE_ART,thumb+SOURCE_THUMB-2,getY(),198.0F,20.0F,2,getHeight(),200,60); graphics.drawCenteredString(Minecraft.getInstance().font,getMessage(),getX()+getWidth()/2,getY()+(getHeight()-8)/2,DialogButtonSkin.textColor(active,isHovered())); }
        else super.renderWidget(graphics,mouseX,mouseY,partial);
    }
    public NativeIntegerSlider(int x,int y,int width,int height,int minimum,int maximum,int initial,IntFunction<Component> label,IntConsumer changed) {
        // The message starts empty because the label needs the bounds, which are only assigned
        // after super returns.
        super(x,y,width,height,Component.empty(),normalized(minimum,maximum,initial)); this.minimum=minimum; this.maximum=maximum; this.label=label; this.changed=changed; updateMessage(); }
    /**
     * The initial value is clamped into range before normalising: 0..15 with initial 20 gives 1.0,
     * and initial 5 gives about 0.333. Equal bounds give 0.0 to avoid dividing by zero, and
     * reversed bounds throw.
     */
    private static double normalized(int minimum,int maximum,int initial) { if(maximum<minimum) throw new IllegalArgumentException("Invalid slider bounds"); int selected=Math.max(minimum,Math.min(maximum,initial)); return maximum==minimum?0.0:(selected-minimum)/(double)(maximum-minimum); }
    /**
     * Rounds to the nearest step, then clamps: with -15..15 and position 0.6 this is -15 +
     * round(18) = 3.
     */
    public int getIntValue() { return Math.max(minimum,Math.min(maximum,minimum+(int)Math.round(value*(maximum-minimum)))); }
    /**
     * Moves the thumb and label without calling changed, unlike applyValue.
     */
    public void displayValue(int selected) { value=normalized(minimum,maximum,selected); updateMessage(); }
    @Override protected void updateMessage() { if(label != null) setMessage(label.apply(getIntValue())); }
    /**
     * Re-derives the position from the rounded integer so the thumb lands exactly on a step, then
     * notifies the listener.
     */
    @Override protected void applyValue() { int selected=getIntValue(); value=maximum==minimum?0.0:(selected-minimum)/(double)(maximum-minimum); updateMessage(); changed.accept(selected); }
    /**
     * Only the left button updates the drag flag, so a right press cannot cancel a left drag in
     * progress.
     */
    @Override public boolean mouseClicked(double x,double y,int button) { boolean handled=super.mouseClicked(x,y,button); if(button==0) draggingValue=handled; return handled; }
    /**
     * Releases that were not preceded by a handled left press are reported as unhandled and not
     * passed to the base class.
     */
    @Override public boolean mouseReleased(double x,double y,int button) { if(!draggingValue) return false; draggingValue=false; return super.mouseReleased(x,y,button); }
    /**
     * All conditions must hold, so drags on a hidden, disabled or unpressed slider return false
     * and fall through to other handlers.
     */
    public static boolean dragFocused(GuiEventListener focused,double x,double y,int button,double dx,double dy) { return focused instanceof NativeIntegerSlider slider&&slider.draggingValue&&slider.active&&slider.visible&&button==0&&slider.mouseDragged(x,y,button,dx,dy); }
    public static void releaseFocused(GuiEventListener focused,double x,double y,int button) { if(focused instanceof NativeIntegerSlider slider) slider.mouseReleased(x,y,button); }
    /**
     * Keys are never consumed, so the keyboard cannot move the value and keys fall through to the
     * screen.
     */
    @Override public boolean keyPressed(int key,int scan,int modifiers) { return false; }
}
