/*
 * A scrollable grid of the player's inventory slots, arranged by InventorySampleLayout, that
 * reports a clicked slot when its stack passes a filter. The public constructors and the hotbar
 * factory adapt the caller's callback: stack callbacks get a copy of the stack, and slot callbacks
 * get the slot index. A non-null catalog action enables an extra catalog entry through the layout.
 * Scroll position lives here and is clamped by the layout's limits.
 */
package com.evmevel.neoforge.client;

import com.evmevel.ui.InventorySampleLayout;

import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.IntConsumer;
import java.util.function.Predicate;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.world.item.ItemStack;

public final class NativeInventorySamplePicker {
    /**
     * The internal callback receives both the slot index and the live inventory stack; the
     * adapters decide which one reaches the caller.
     */
    public final InventorySampleLayout layout; private final BiConsumer<Integer,ItemStack> chosen; private final Runnable catalog; private final Predicate<ItemStack> accepts; private int scroll;
    /**
     * By default, only stacks for which NativeBlockMaterials.sample returns zero or more are
     * accepted.
     */
    public NativeInventorySamplePicker(int x,int y,int width,int height,Consumer<ItemStack> chosen,Runnable catalog) { this(new InventorySampleLayout(x,y,width,height),stack -> NativeBlockMaterials.sample(stack)>=0,(slot,stack) -> chosen.accept(stack.copy()),catalog); }
    public NativeInventorySamplePicker(int x,int y,int width,int height,Predicate<ItemStack> accepts,IntConsumer chosen,Runnable catalog) { this(new InventorySampleLayout(x,y,width,height),accepts,(slot,stack) -> chosen.accept(slot),catalog); }
    private NativeInventorySamplePicker(InventorySampleLayout layout,Predicate<ItemStack> accepts,BiConsumer<Integer,ItemStack> chosen,Runnable catalog) { this.layout=layout; this.accepts=accepts; this.chosen=chosen; this.catalog=catalog; }
    /**
     * The catalog is null, so the layout is told there is no catalog entry.
     */
    public static NativeInventorySamplePicker hotbar(int x,int y,Predicate<ItemStack> accepts,Consumer<ItemStack> chosen) { return new NativeInventorySamplePicker(InventorySampleLayout.hotbar(x,y),accepts,(slot,stack) -> chosen.accept(stack.copy()),null); }
    public int scroll() { return scroll; }
    /**
     * Clamps a saved scroll into range: with maxScroll 2, a value of 5 becomes 2 and -1 becomes 0.
     */
    public void restoreScroll(int value) { scroll=Math.max(0,Math.min(layout.maxScroll(),value)); }
    /**
     * A result of -1 means the click was not handled and -3 runs the catalog. Zero or more is an
     * inventory slot index. A rejected stack, or any other negative code, still consumes the
     * click.
     */
    public boolean click(int x,int y,int button) { int action=layout.clickAction(x,y,button,scroll,catalog!=null); if(action==-1) return false; if(action==-3){ catalog.run(); return true; } if(action>=0){ ItemStack sample=Minecraft.getInstance().player.getInventory().getItem(action); if(accepts.test(sample)) chosen.accept(action,sample); } return true; }
    public boolean wheel(int x,int y,int delta) { if(!layout.acceptsWheel(x,y,delta)) return false; scroll=layout.scrollAfterWheel(scroll,delta); return true; }
    /**
     * Cells are 17 pixels with the item inset by 1. The loop stops at the first visible index past
     * the slot count, and only a non-empty hovered stack shows a tooltip.
     */
    public void draw(GuiGraphics graphics,int mouseX,int mouseY) { Minecraft mc=Minecraft.getInstance(); graphics.fill(layout.x,layout.y,layout.x+layout.width,layout.y+layout.height,0xff101820); graphics.drawString(mc.font,mc.font.plainSubstrByWidth(layout.headerLabel(catalog!=null),layout.width-4),layout.x+2,layout.y+3,0xffa4d4e8,false); int hovered=layout.slotAt(mouseX,mouseY,scroll); for(int i=0;i<layout.columns()*layout.visibleRows();i++){ int index=layout.visibleSlot(i,scroll); if(index>=layout.slots) break; int x=layout.cellX(i),y=layout.cellY(i); graphics.fill(x,y,x+17,y+17,index==hovered?0xff607c8c:0xff354958); graphics.renderItem(mc.player.getInventory().getItem(index),x+1,y+1); } if(hovered>=0){ ItemStack item=mc.player.getInventory().getItem(hovered); if(!item.isEmpty()) graphics.renderTooltip(mc.font,item,mouseX,mouseY); } }
}
