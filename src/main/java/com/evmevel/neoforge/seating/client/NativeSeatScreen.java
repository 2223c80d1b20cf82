/*
 * Shows a client dialog for a seat's settings, opened on a NativeSeatMenu and seeded from the
 * block entity's current settings. Every change updates the local fields, rebuilds the preview
 * item and sends a NativeSeatPayload at once. Button changes also rebuild every widget so the
 * labels show the new values. Layout depends on the seat kind: chairs get style buttons, height,
 * an angle slider and a rendered preview. Connected seats get join and height, and other kinds get
 * only a height button and Done. Right-clicking an option button steps it backward.
 */
package com.evmevel.neoforge.seating.client;

import com.evmevel.neoforge.client.NativeDialogButton;
import com.evmevel.neoforge.client.NativeDialogVisuals;
import com.evmevel.neoforge.client.NativeIntegerSlider;
import com.evmevel.neoforge.seating.NativeSeatBindings;
import com.evmevel.neoforge.seating.NativeSeatKind;
import com.evmevel.neoforge.seating.NativeSeatMenu;
import com.evmevel.neoforge.seating.NativeSeatPayload;
import com.evmevel.persistence.ChairSettings;
import com.evmevel.ui.DialogControl;
import com.evmevel.ui.DialogInput;
import com.evmevel.ui.DialogPage;
import com.evmevel.ui.DialogStyle;
import com.evmevel.ui.SeatDialogLayout;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.neoforged.neoforge.network.PacketDistributor;

/** Native seating dialog with chair preview. */
public final class NativeSeatScreen extends AbstractContainerScreen<NativeSeatMenu> {
/**
 * The array index is the style id 0–4 that the payload accepts.
 */
private static final String[] STYLES={"Command","Companion","Operator","Conference","Mess Hall"};
private final NativeSeatKind kind;
private int style,height,angle;
private boolean join;
private ItemStack preview;
private NativeIntegerSlider angleSlider;
private final Map<Integer,Button> options=new HashMap<>();
private DialogControl detail;
public NativeSeatScreen(NativeSeatMenu menu,Inventory inventory,Component title) {
super(menu,inventory,title);
kind=menu.tile.kind();
ChairSettings settings=menu.tile.settings();
// Kinds with adjustable pilot height start from the block entity's pilot height instead of the
// stored chair height.
style=settings.style;height=kind.adjustablePilotHeight()?menu.tile.pilotHeight():settings.height;angle=settings.angle;join=settings.join;preview();
}
@Override protected void init() {
// Dialog size depends on kind: chairs are widest and tallest to hold the preview panel.
imageWidth=kind==NativeSeatKind.CHAIR?256:260;
imageHeight=kind==NativeSeatKind.CHAIR?210:(kind.connected()?134:140);
super.init();rebuild();
}
private void rebuild() {
clearWidgets();options.clear();detail=null;
// Seats that are neither chairs nor connected get only the height button (id 11) and Done.
boolean showCockpitHeight=kind==NativeSeatKind.CHAIR||kind.connected();if(!showCockpitHeight){add(11,leftPos+14,topPos+35,imageWidth-28,"Height: "+height);addRenderableWidget(NativeDialogButton.builder(Component.translatable("gui.done"),ignored->onClose()).bounds(leftPos+imageWidth-102,topPos+imageHeight-35,88,20).build());return;}
DialogPage page=kind==NativeSeatKind.CHAIR?SeatDialogLayout.chair(leftPos,topPos,height,angle,STYLES,Component.translatable("gui.done").getString(),"Preview"):SeatDialogLayout.connected(leftPos,topPos,join,height,Component.translatable("gui.done").getString());
// A label becomes the detail text drawn in renderBg. The slider covers angles 0–7 and sends only
// when the value actually changes. Id 10 is Done, and every other control becomes an option
// button.
for(DialogControl option:page.controls())if(option.kind==DialogControl.Kind.LABEL)detail=option;
else if(option.kind==DialogControl.Kind.SLIDER){angleSlider=new NativeIntegerSlider(option.x,option.y,option.width,option.height,0,7,angle,value->Component.literal(SeatDialogLayout.angleText(value)),value->{if(angle!=value){angle=value;send();}}).sourceForge();addRenderableWidget(angleSlider);}else if(option.id==10)addRenderableWidget(NativeDialogButton.builder(Component.literal(option.label),ignored->onClose()).bounds(option.x,option.y,option.width,option.height).build());else add(option.id,option.x,option.y,option.width,option.label);
}
private void add(int id,int x,int y,int w,String text) {Button button=NativeDialogButton.builder(Component.literal(text),ignored->action(id,1)).bounds(x,y,w,20).build();options.put(id,button);addRenderableWidget(button);}
private void action(int id,int direction) {
// On chairs, ids 0–4 pick the style. Id 11 cycles height over 4 values for adjustable pilot
// heights and over 3 otherwise, which stays inside the payload's 0–3 range. Id 6 toggles join on
// connected seats.
if(kind==NativeSeatKind.CHAIR&&id<5)style=id;else if(id==11)height=DialogInput.cycle(height,kind.adjustablePilotHeight()?4:3,direction);else if(kind.connected()&&id==6)join=!join;
send();rebuild();
}
/**
 * Height is written under both ChairHeight and PilotHeight, so the preview item carries it
 * whichever key the item reads.
 */
private void preview() {CompoundTag tag=new CompoundTag(),data=new CompoundTag();data.putInt("ChairStyle",style);data.putInt("ChairHeight",height);data.putInt("ChairAngle",angle);data.putBoolean("SeatJoin",join);data.putInt("PilotHeight",height);tag.put("ChairSettings",data);preview=new ItemStack(NativeSeatBindings.ITEMS.get(kind));preview.set(DataComponents.CUSTOM_DATA,CustomData.of(tag));}
/**
 * The container id lets the server match this request to the menu the player has open.
 */
private void send() {preview();PacketDistributor.sendToServer(new NativeSeatPayload(menu.tile.getBlockPos(),menu.containerId,style,height,angle,join));}
public Button option(int id){return options.get(id);}
public NativeIntegerSlider angleSlider(){return angleSlider;}
/**
 * Right-click steps an option backward (direction -1). The slider is not in options, so it keeps
 * default handling.
 */
@Override public boolean mouseClicked(double x,double y,int button) {if(button==1)for(var entry:options.entrySet())if(entry.getValue().isMouseOver(x,y)){action(entry.getKey(),-1);return true;}return super.mouseClicked(x,y,button);}
@Override public boolean mouseDragged(double x,double y,int button,double deltaX,double deltaY){return NativeIntegerSlider.dragFocused(getFocused(),x,y,button,deltaX,deltaY)||super.mouseDragged(x,y,button,deltaX,deltaY);}
@Override public boolean mouseReleased(double x,double y,int button){NativeIntegerSlider.releaseFocused(getFocused(),x,y,button);return super.mouseReleased(x,y,button);}
@Override protected void renderBg(GuiGraphics g,float partial,int x,int y) {
NativeDialogVisuals.frame(g,leftPos,topPos,imageWidth,imageHeight,kind==NativeSeatKind.CHAIR?DialogStyle.CHAIR:DialogStyle.LANDING);
if(kind==NativeSeatKind.CHAIR)g.fill(leftPos+6,topPos+6,leftPos+imageWidth-6,topPos+imageHeight-6,0xff343c49);
g.drawString(font,title,leftPos+14,topPos+(kind==NativeSeatKind.CHAIR?11:12),0xffFFFFFF,false);
NativeDialogVisuals.logo(g,leftPos,topPos,imageWidth,24);
// The preview item is drawn at 3.5 times scale inside a dark panel. The check mark moves 24 pixels
// per style, e.g. style 2 is drawn at topPos + 79.
if(kind==NativeSeatKind.CHAIR){int previewX=leftPos+151,previewY=topPos+26;g.fill(previewX,previewY,previewX+92,previewY+109,0xff111820);g.pose().pushPose();g.pose().translate(leftPos+169,topPos+57,0);g.pose().scale(3.5f,3.5f,1);g.renderItem(preview,0,0);g.pose().popPose();g.drawString(font,"✓",leftPos+141,topPos+31+style*24,0x66FFAA,false);}
if(detail!=null)g.drawString(font,detail.label,detail.x,detail.y,0xffBBBBBB,false);
}
// The seat height field shadows the screen height, so the full-screen size is read from the superclass.
@Override public void renderBackground(GuiGraphics g,int x,int y,float partial) {g.fillGradient(0,0,width,super.height,0xc0101010,0xd0101010);renderBg(g,partial,x,y);}
/**
 * Left empty so the default container labels are not drawn over the dialog, whose title renderBg
 * already draws.
 */
@Override protected void renderLabels(GuiGraphics g,int x,int y){}
/**
 * The game keeps running while this dialog is open.
 */
@Override public boolean isPauseScreen(){return false;}
}
