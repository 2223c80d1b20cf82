/*
 * A container screen for editing a light block, with four pages: the on texture, the off texture,
 * the housing texture, and redstone channels with the channel field shown on page 3. The
 * constructor copies the tile's settings into local fields. Every change goes through apply, which
 * parses the channel text and, if it is valid, sends a full NativeLightSettingsEdit through send.
 * rebuild then recreates all widgets from LightDialog.page for the current page. Material pickers
 * are cached per page, and Done (id 100) applies the edit before closing.
 */
package com.evmevel.neoforge.client;

import com.evmevel.neoforge.ModernFinishCatalog;
import com.evmevel.neoforge.light.LightSettingsPayload;
import com.evmevel.neoforge.light.NativeLightBlock;
import com.evmevel.neoforge.light.NativeLightEdit;
import com.evmevel.neoforge.light.NativeLightEntity;
import com.evmevel.neoforge.light.NativeLightMenu;
import com.evmevel.neoforge.light.NativeLightPickerPolicy;
import com.evmevel.neoforge.light.NativeLightSettingsEdit;
import com.evmevel.persistence.LightData;
import com.evmevel.redstone.ChannelList;
import com.evmevel.tiles.HousingFinishCatalog;
import com.evmevel.ui.DialogControl;
import com.evmevel.ui.DialogInput;
import com.evmevel.ui.DialogPage;
import com.evmevel.ui.DialogStyle;
import com.evmevel.ui.LightDialog;
import com.evmevel.ui.ProgrammableDialogLayout;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.neoforged.neoforge.network.PacketDistributor;

public final class NativeLightScreen extends AbstractContainerScreen<NativeLightMenu> {
    /**
     * Sends each edit; the three-argument constructor uses a packet to the server.
     */
    private final Consumer<NativeLightSettingsEdit> send;
    /**
     * Buttons are keyed by control id. Pickers are keyed by page and survive rebuilds, whereas
     * buttons are recreated each time.
     */
    private final Map<Integer,Button> buttons=new LinkedHashMap<>(); private final Map<Integer,NativeMaterialPicker> pickers=new HashMap<>();
    private ProgrammableDialogLayout panel; private NativeMaterialPicker picker; private EditBox channels; private NativeIntegerSlider slider;
    private int page,selected,offSelected,housing,level,offset,trigger,layout; private boolean join,small,signalBrightness; private String draft; private ChannelList lastValidChannels; private DialogPage resolved;
    public NativeLightScreen(NativeLightMenu menu,Inventory inventory,Component title){ this(menu,inventory,title,edit -> PacketDistributor.sendToServer(new LightSettingsPayload(edit))); }
    public NativeLightScreen(NativeLightMenu menu,Inventory inventory,Component title,Consumer<NativeLightSettingsEdit> send){ super(menu,inventory,title); this.send=Objects.requireNonNull(send); NativeLightEntity tile=menu.tile; LightData own=tile.settings().light();
        // A negative face texture is mapped to an index past the legacy entries by adding
        // legacyCount. An offSelected below zero means the off state reuses the on texture.
        selected=own.faceTexture<0?HousingFinishCatalog.legacyCount()+own.texture:own.faceTexture; offSelected=own.offFaceTexture; housing=tile.inheritedSettings().housing().mainTexture;
        level=own.configuredLevel; offset=own.offset; trigger=own.trigger; layout=tile.inheritedSettings().housing().layout(); join=own.join; small=tile.visual().small(); signalBrightness=own.signalBrightness;
        // The last valid channel list seeds the text field and is what gets sent while the text is
        // invalid.
        lastValidChannels=tile.getRedstoneChannels(); draft=lastValidChannels.toString(); }
    public ProgrammableDialogLayout panel(){ return panel; } public NativeMaterialPicker activePicker(){ return picker; }
    public EditBox channelField(){ return channels; } public NativeIntegerSlider slider(){ return slider; } public Button button(int id){ return buttons.get(id); } public int page(){ return page; }
    public NativeLightEdit choices(){ return new NativeLightEdit(selected,offSelected,level,join,housing,trigger,small,layout,signalBrightness,offset); }
    public NativeLightSettingsEdit edit(){ return new NativeLightSettingsEdit(menu.tile.getBlockPos(),menu.containerId,choices(),lastValidChannels); }
    /**
     * In signal-brightness mode the slider shows the offset; otherwise it shows the level.
     */
    public String sliderLabel(){ return resolved.control(3).label+": "+(signalBrightness?offset:level); }
    /**
     * The layout is derived from the screen size, and the container geometry is copied from it so
     * the base class's bounds match the panel.
     */
    @Override protected void init(){ super.init(); panel=new ProgrammableDialogLayout(width,height); imageWidth=panel.width; imageHeight=panel.height; leftPos=panel.left; topPos=panel.top; rebuild(true); }
    /**
     * The typed channel text is saved before the widgets are cleared, so switching pages keeps
     * unsent input.
     */
    private void rebuild(boolean center){ if(channels!=null) draft=channels.getValue(); if(picker!=null) picker.closeInventory(); clearWidgets(); buttons.clear(); picker=null; slider=null; resolved=LightDialog.page(panel,page,menu.tile.kind()==NativeLightBlock.Kind.FRAME,small,layout,offSelected,trigger,signalBrightness,draft,ChannelList.parse(draft)!=null,Component.translatable(join?"options.on":"options.off").getString());
        // The field is created on every page to hold the draft, but shown only on page 3. It
        // accepts up to 768 digits, commas and spaces, and each keystroke tries to apply.
        channels=NativeDialogWidgets.field(LightDialog.channels(panel,draft),font,768); channels.setFilter(text -> text.matches("[0-9, ]*")); channels.visible=channels.active=page==3; channels.setResponder(text->{draft=text; apply();});
        // The off-texture page falls back to showing the on texture while it is unset. The
        // picker's row count is the control height divided by 22.
        for(DialogControl c:resolved.controls()) switch(c.kind){ case BUTTON,ACTIVATION,TAB -> { Button b=NativeDialogWidgets.button(c,button->action(c.id,1)); buttons.put(c.id,b); addRenderableWidget(b); } case FIELD -> addRenderableWidget(channels); case PICKER -> { int value=page==0?selected:page==1?(offSelected<0?selected:offSelected):housing; picker=pickers.computeIfAbsent(page,k->new NativeMaterialPicker(value,id->NativeLightPickerPolicy.selectable(id,k==1),this::choose)); picker.select(value,false); picker.layout(c.x,c.y,c.width,c.height/22,center); addRenderableWidget(picker.searchField()); }
            // The range is -15..15 for the signal offset and 0..15 for a fixed level. The slider's
            // own text is empty because renderBg draws sliderLabel instead.
            case SLIDER -> { slider=new NativeIntegerSlider(c.x,c.y,c.width,c.height,signalBrightness?-15:0,15,signalBrightness?offset:level,v->Component.empty(),v->{ if(signalBrightness) offset=v; else level=v; apply(); }).sourceLight(); addRenderableWidget(slider); } default -> {} }
        validate(); }
    /**
     * Invalid channel text disables Done and turns the field red.
     */
    private boolean validate(){ boolean valid=ChannelList.parse(channels==null?draft:channels.getValue())!=null; Button done=buttons.get(100); if(done!=null) done.active=valid; if(channels!=null) channels.setTextColor(valid?0xe0e0e0:0xff7777); return valid; }
    /**
     * Returns false without sending when the channels do not parse, leaving lastValidChannels
     * unchanged. Every successful change sends the complete settings.
     */
    private boolean apply(){ ChannelList parsed=ChannelList.parse(channels==null?draft:channels.getValue()); if(parsed==null){ validate(); return false; } lastValidChannels=parsed; send.accept(edit()); validate(); return true; }
    /**
     * Only the three picker pages may choose, and only catalog-valid textures are accepted;
     * anything else throws.
     */
    public void choose(int texture){ if(page>=3||!ModernFinishCatalog.validChoice(texture)) throw new IllegalArgumentException("Invalid Light picker selection"); if(page==0) selected=texture; else if(page==1) offSelected=texture; else housing=texture; apply(); rebuild(false); }
    /**
     * Ids 90–93 switch page. Done closes only after a successful apply, and falls back to clearing
     * the screen directly when there is no player.
     */
    public void action(int id,int direction){ if(picker!=null) picker.closeInventory(); if(id>=90&&id<=93){ page=id-90; rebuild(true); return; } if(id==100){ if(apply()){ if(minecraft.player!=null) onClose(); else minecraft.setScreen(null); } return; }
        // The fourth trigger choice stands for signal-driven brightness, which runs on trigger 2.
        switch(id){ case 101 -> join=!join; case 102 -> { trigger=DialogInput.cycle(signalBrightness?3:trigger,4,direction); signalBrightness=trigger==3; if(signalBrightness) trigger=2; } case 103 -> { if(menu.tile.kind()!=NativeLightBlock.Kind.FRAME) return; small=!small; } case 104 -> layout=DialogInput.cycle(layout,3,direction); case 105 -> { if(offSelected<0) return; offSelected=-1; } default -> { return; } }
        // Reached only for accepted changes; the returns in the switch skip it for unknown ids, a
        // size toggle on a non-frame block, or clearing an already-cleared off texture.
        apply(); rebuild(false); }
    @Override public boolean mouseClicked(double x,double y,int button){
        // A left press anywhere across the 154-pixel controls column at the slider's height
        // counts, with x clamped into the slider so clicks past either end select an extreme.
        // Focusing the slider is what lets dragFocused route later drags to it.
        if(button==0&&slider!=null&&x>=panel.controlsX&&x<=panel.controlsX+154&&y>=slider.getY()&&y<slider.getY()+slider.getHeight()){ boolean pressed=slider.mouseClicked(Math.max(slider.getX(),Math.min(slider.getX()+slider.getWidth()-1,x)),y,0); if(pressed){ setFocused(slider); return true; } }
        // A right click on buttons 101–104 cycles their choice backwards.
        if(button==1) for(var entry:buttons.entrySet()) if(entry.getKey()>=101&&entry.getKey()<=104&&entry.getValue().active&&entry.getValue().isMouseOver(x,y)){ action(entry.getKey(),-1); return true; }
        return (picker!=null&&picker.click(x,y,button))||super.mouseClicked(x,y,button); }
    /**
     * While the channel field has focus it takes every key except Escape (256), Enter (257) and
     * keypad Enter (335), so typing cannot trigger screen shortcuts. Either Enter acts as Done.
     */
    @Override public boolean keyPressed(int key,int scan,int modifiers){ if(picker!=null&&picker.keyPressed(key,scan,modifiers)) return true; if(page==3&&channels.isFocused()&&key!=256&&key!=257&&key!=335){ channels.keyPressed(key,scan,modifiers); return true; } if(key==257||key==335){ action(100,1); return true; } return super.keyPressed(key,scan,modifiers); }
    /**
     * The focused slider gets drags first, then the picker, then the base class.
     */
    @Override public boolean mouseDragged(double x,double y,int button,double dx,double dy){ return NativeIntegerSlider.dragFocused(getFocused(),x,y,button,dx,dy)||(picker!=null&&picker.drag(x,y))||super.mouseDragged(x,y,button,dx,dy); }
    /**
     * The slider and picker both always see the release, so neither stays stuck mid-drag.
     */
    @Override public boolean mouseReleased(double x,double y,int button){ NativeIntegerSlider.releaseFocused(getFocused(),x,y,button); if(picker!=null) picker.release(); return super.mouseReleased(x,y,button); }
    @Override public boolean mouseScrolled(double x,double y,double horizontal,double vertical){ return (picker!=null&&picker.wheel(x,y,vertical))||super.mouseScrolled(x,y,horizontal,vertical); }
    @Override public void renderBackground(GuiGraphics g,int x,int y,float partial){ g.fillGradient(0,0,width,height,0xc0101010,0xd0101010); renderBg(g,partial,x,y); }
    /**
     * On page 0, every label control shows the live slider text instead of its fixed label.
     */
    @Override protected void renderBg(GuiGraphics g,float partial,int x,int y){ NativeDialogVisuals.panel(g,font,title,panel.left,panel.top,panel.width,panel.height,DialogStyle.PROGRAMMABLE); if(picker!=null) picker.render(g,x,y); for(DialogControl c:resolved.controls()) if(c.kind==DialogControl.Kind.LABEL) g.drawString(font,page==0?sliderLabel():c.label,c.x,c.y,0xffdae8f0,false); }
    /**
     * Left empty so the base class's title and inventory labels are not drawn over the panel.
     */
    @Override protected void renderLabels(GuiGraphics g,int x,int y){}
    /**
     * Returning false means opening this screen does not pause a single-player game.
     */
    @Override public boolean isPauseScreen(){ return false; }
}
