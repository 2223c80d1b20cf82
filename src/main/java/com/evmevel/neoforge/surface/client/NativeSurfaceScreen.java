/*
 * Edits a surface's two artwork choices, the one shown when active and the one shown when
 * inactive, plus its layout mode. The state starts from the menu's tile. Controls come from
 * SurfaceDialog.controls and are rebuilt whenever the tab or mode changes. Every artwork or mode
 * change sends the full state to the server. A single NativeMaterialPicker survives rebuilds and
 * gets first chance at mouse and key input.
 */
package com.evmevel.neoforge.surface.client;

import com.evmevel.neoforge.client.NativeDialogButton;
import com.evmevel.neoforge.client.NativeDialogTabButton;
import com.evmevel.neoforge.client.NativeDialogVisuals;
import com.evmevel.neoforge.client.NativeMaterialPicker;
import com.evmevel.neoforge.surface.NativeSurfaceArtwork;
import com.evmevel.neoforge.surface.NativeSurfaceMenu;
import com.evmevel.neoforge.surface.NativeSurfaceSettingsPayload;
import com.evmevel.surface.core.SurfaceArtwork;
import com.evmevel.ui.DialogStyle;
import com.evmevel.ui.ProgrammableDialogLayout;
import com.evmevel.ui.SurfaceDialog;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.neoforged.neoforge.network.PacketDistributor;

public final class NativeSurfaceScreen extends AbstractContainerScreen<NativeSurfaceMenu> {
    /**
     * active decides whether the picker edits on or off; it starts false, so the inactive artwork
     * is edited first.
     */
    private ProgrammableDialogLayout panel; private String on,off; private int mode; private boolean active; private NativeMaterialPicker picker;
    private final Map<Integer,Button> buttons=new LinkedHashMap<>();
    /**
     * The passed title is ignored in favour of a fixed label.
     */
    public NativeSurfaceScreen(NativeSurfaceMenu menu,Inventory inventory,Component title){ super(menu,inventory,Component.literal("Programmable Surface")); on=menu.tile.activeArtwork(); off=menu.tile.inactiveArtwork(); mode=menu.tile.layoutMode(); }
    public Button control(int id){return buttons.get(id);} public NativeMaterialPicker materialPicker(){return picker;}
    /**
     * The panel is sized before super.init, so leftPos and topPos are centred on the panel's size.
     */
    @Override protected void init(){ panel=new ProgrammableDialogLayout(width,height); imageWidth=panel.width; imageHeight=panel.height; super.init(); rebuild(); }
    /**
     * The position is offset from the panel's corner, the height is fixed at 20, and a click runs
     * action with direction 1.
     */
    private void button(int id,int x,int y,int w,String s){ Button b=NativeDialogButton.builder(Component.literal(s),ignored->action(id,1)).bounds(leftPos+x,topPos+y,w,20).build(); buttons.put(id,b); addRenderableWidget(b); }
    /**
     * clearWidgets also drops the picker's search field, so it is re-added at the end. The
     * picker's callback checks active when it fires, so it writes to the tab shown at that moment.
     * Artworks with a negative choice become special materials numbered -i-1; index 2 becomes -3.
     * Control coordinates are used as given, not offset by leftPos.
     */
    private void rebuild(){ clearWidgets(); buttons.clear(); for(SurfaceDialog.Control control:SurfaceDialog.controls(panel,active,mode)){ Button button=control.tab?new NativeDialogTabButton(control.x,control.y,control.width,control.height,Component.literal(control.label),ignored->action(control.id,1)):NativeDialogButton.builder(Component.literal(control.label),ignored->action(control.id,1)).bounds(control.x,control.y,control.width,control.height).build(); button.active=control.enabled; buttons.put(control.id,button); addRenderableWidget(button);} if(picker==null){ picker=new NativeMaterialPicker(NativeSurfaceArtwork.choice(active?on:off),id->true,choice->{ if(active)on=NativeSurfaceArtwork.fromChoice(choice); else off=NativeSurfaceArtwork.fromChoice(choice); send(); }); for(int i=0;i<SurfaceArtwork.IDS.length;i++) if(NativeSurfaceArtwork.choice(SurfaceArtwork.IDS[i])<0) picker.specialMaterial(-i-1,SurfaceArtwork.LABELS[i],"Surface","evmevel:blocks/"+SurfaceArtwork.FILES[i]); } picker.select(NativeSurfaceArtwork.choice(active?on:off),false); picker.layout(panel.listX,panel.top+54,panel.listWidth,panel.rows(true),false); addRenderableWidget(picker.searchField()); }
    /**
     * Both artworks and the mode always travel together with the container id and block position.
     */
    private void send(){ PacketDistributor.sendToServer(new NativeSurfaceSettingsPayload(menu.containerId,menu.tile.getBlockPos(),on,off,mode)); }
    /**
     * Ids 90 and 91 switch between the active and inactive tabs, 1 cycles the layout in the given
     * direction, 3 opens the picker's custom inventory, and 2 closes. Other ids are ignored.
     */
    public void action(int id,int direction){ if(id==90||id==91){active=id==90;rebuild();} else if(id==1){mode=SurfaceDialog.cycleLayout(mode,direction);send();rebuild();} else if(id==3)picker.customInventory(); else if(id==2)onClose(); }
    /**
     * A right click on the layout control cycles it backwards. This assumes rebuild registered a
     * control with id 1.
     */
    @Override public boolean mouseClicked(double x,double y,int button){ if(button==1&&buttons.get(1).isMouseOver(x,y)){action(1,-1);return true;} return picker.click(x,y,button)||super.mouseClicked(x,y,button); }
    @Override public boolean mouseDragged(double x,double y,int button,double dx,double dy){ return picker.drag(x,y)||super.mouseDragged(x,y,button,dx,dy); }
    /**
     * The picker is always told about the release, so a drag ends even when the pointer is outside
     * it.
     */
    @Override public boolean mouseReleased(double x,double y,int button){ picker.release(); return super.mouseReleased(x,y,button); }
    @Override public boolean mouseScrolled(double x,double y,double horizontal,double vertical){ return picker.wheel(x,y,vertical)||super.mouseScrolled(x,y,horizontal,vertical); }
    @Override public boolean keyPressed(int key,int scan,int modifiers){ return picker.keyPressed(key,scan,modifiers)||super.keyPressed(key,scan,modifiers); }
    @Override protected void renderBg(GuiGraphics graphics,float partial,int x,int y){ NativeDialogVisuals.panel(graphics,font,title,leftPos,topPos,imageWidth,imageHeight,DialogStyle.SURFACE); picker.render(graphics,x,y); }
    /**
     * Left empty so the default title and inventory labels are not drawn over the panel.
     */
    @Override protected void renderLabels(GuiGraphics graphics,int x,int y){}
    @Override public boolean isPauseScreen(){return false;}
}
