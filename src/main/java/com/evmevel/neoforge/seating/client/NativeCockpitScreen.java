/*
 * Builds the client dialog for configuring a seat or cockpit: display and touch surfaces,
 * throttles or armrests, pilot banks, casing and redstone transmission. The constructor copies the
 * owner entity's and menu's state into local drafts. rebuild() turns the current category, slot
 * and subpage into widgets from CockpitDialogLayout. Every button routes to action(), which first
 * calls flush() to validate and send pending text input, then edits a draft, sends a payload or
 * menu button click to the server, and rebuilds. Row edits go through editableRows(), a capped
 * view of the slot's row list.
 */
package com.evmevel.neoforge.seating.client;

import com.evmevel.neoforge.ModernFinishCatalog;
import com.evmevel.neoforge.client.NativeActivationButton;
import com.evmevel.neoforge.client.NativeDialogButton;
import com.evmevel.neoforge.client.NativeDialogTabButton;
import com.evmevel.neoforge.client.NativeDialogVisuals;
import com.evmevel.neoforge.client.NativeInlineTransmissionWidget;
import com.evmevel.neoforge.client.NativeIntegerSlider;
import com.evmevel.neoforge.client.NativeMaterialPicker;
import com.evmevel.neoforge.screen.NativeScreenControls;
import com.evmevel.neoforge.screen.NativeScreenMenu;
import com.evmevel.neoforge.screen.NativeScreenPickerPolicy;
import com.evmevel.neoforge.screen.NativeScreenRowEdit;
import com.evmevel.neoforge.screen.ScreenSettingsPayload;
import com.evmevel.neoforge.seating.NativeChairArmrestPayload;
import com.evmevel.neoforge.seating.NativeChairEntity;
import com.evmevel.neoforge.seating.NativeCockpitOptions;
import com.evmevel.neoforge.seating.NativeCockpitOptionsPayload;
import com.evmevel.neoforge.seating.NativeCockpitPilot;
import com.evmevel.neoforge.seating.NativeCockpitPilotPayload;
import com.evmevel.neoforge.seating.NativeCockpitSurfaceEdit;
import com.evmevel.neoforge.seating.NativeCockpitTouch;
import com.evmevel.redstone.ChannelList;
import com.evmevel.ui.CockpitDialogLayout;
import com.evmevel.ui.DialogControl;
import com.evmevel.ui.DialogInput;
import com.evmevel.ui.DialogPage;
import com.evmevel.ui.DialogStyle;
import com.evmevel.ui.RedstoneRowsLayout;
import com.evmevel.ui.ScreenEditorDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.neoforged.neoforge.network.PacketDistributor;

public final class NativeCockpitScreen extends AbstractContainerScreen<NativeScreenMenu> {
    /**
     * Widget id bases: tabs use CATEGORY+0..5, child tabs CHILD+index, surface subpages
     * SURFACE+0..3, and the row editor ADD_ROW..ROW_KIND+2.
     */
    public static final int CATEGORY=200, CHILD=300, SURFACE=400, DONE=2, THROTTLE_COUNT=13, ADD_ROW=600, REMOVE_ROW=601, ROW_KIND=604;
    /**
     * Surface indices shown on the monitor and touch tabs; the first entry of each is the slot
     * selected when that category is opened.
     */
    private static final int[] MONITORS={2,1,3},TOUCH_PANELS={0,4,6,5};
    private static final String[] MONITOR_LABELS={"left","center","right"},TOUCH_LABELS={"right_keyboard","left_forward","right_forward","center_keyboard"},
            SPEED={"Slow","Normal","Fast"},LEVELS={"Off","Low","Medium","High"};
    private static final DialogStyle.Shell SHELL=new DialogStyle.Shell(DialogStyle.PROGRAMMABLE.body,
            DialogStyle.PROGRAMMABLE.header,28,12,12,28);
    private final NativeChairEntity owner;
    private final boolean cockpit;
    private final NativeCockpitSurfaceEdit[] surfaces;
    /**
     * One editable row list per control slot; dormantRows holds rows parked while a monitor is
     * split.
     */
    private final List<List<NativeScreenRowEdit.Row>> rows=new ArrayList<>(),dormantRows=new ArrayList<>();
    private final String[] titles;
    private final ChannelList[] throttleChannels=new ChannelList[2];
    /**
     * Index 0 and 1 are the left and right side; the owner stores them under armrest indices 3 and
     * 4.
     */
    private final int[] low=new int[2],high=new int[2],armrestKinds=new int[2];
    /**
     * Buttons keyed by widget id so a right click can find the hovered one and call action with
     * direction -1.
     */
    private final Map<Integer,Button> buttons=new LinkedHashMap<>();
    /**
     * Artwork pickers are cached per slot, subpage and split state, so search and scroll state
     * survive rebuilds.
     */
    private final Map<ArtworkPickerKey,NativeMaterialPicker> pickers=new LinkedHashMap<>();
    private NativeCockpitOptions options; private NativeCockpitPilot pilot; private final List<EditBox> pilotFields=new ArrayList<>();
    private List<DialogControl> pilotLabels=List.of(),throttleLabels=List.of(); private DialogControl receiveCaption;
    private List<DialogControl> redstoneLabels=List.of(); private NativeInlineTransmissionWidget transmitter;
    private CockpitDialogLayout layout; private NativeMaterialPicker picker,casingPicker; private EditBox channels,label;
    /**
     * splits is a bit set with bit (monitor-1) set for each split monitor; editedSlot and
     * editedRow stay -1 unless a row's text fields are on screen.
     */
    private int category,slot,subpage=0,row,side,throttleCount,splits,pilotHeight,editedSlot=-1,editedRow=-1,rowScroll;
    private RedstoneRowsLayout rowLayout;
    private static final boolean EDITABLE=true;

    public NativeCockpitScreen(NativeScreenMenu menu,Inventory inventory,Component title){
        super(menu,inventory,title); owner=menu.cockpitOwner(); cockpit=menu.programmableCockpit();
        throttleCount=owner.throttleCount(); pilotHeight=owner.pilotHeight(); options=owner.cockpitOptions(); pilot=owner.cockpitPilot();
        // The shift binds after the subtraction, so monitor 2 sets bit 1, monitor 1 bit 0 and
        // monitor 3 bit 2.
        slot=menu.initialSlot(); if(cockpit) for(int monitor:MONITORS) if(menu.cockpitTouch().splitsSurface(monitor)) splits|=1<<monitor-1;
        // A non-negative initial throttle opens the throttle tab on that side; otherwise the
        // initial slot picks the monitor or touch tab.
        category=menu.initialThrottle()>=0?2:menu.cockpitTouch().monitor(slot)?0:1; side=Math.max(0,menu.initialThrottle());
        surfaces=new NativeCockpitSurfaceEdit[menu.controlSlots()]; titles=new String[surfaces.length];
        for(int i=0;i<surfaces.length;i++){
            surfaces[i]=menu.cockpitTouch().settings(i); var saved=menu.controls(i); titles[i]=saved.title(); var values=new ArrayList<NativeScreenRowEdit.Row>();
            for(var value:saved.rows()) values.add(editableRow(value));
            rows.add(values); dormantRows.add(menu.cockpitTouch().dormantRows(i).stream().map(NativeCockpitScreen::editableRow).toList());
        }
        for(int i=0;i<2;i++){ low[i]=owner.armrestMin(i+3); high[i]=owner.armrestMax(i+3); armrestKinds[i]=owner.armrestKind(i+3); throttleChannels[i]=owner.armrestChannels(i+3); }
    }
    /**
     * Copies a saved row into the editable form field by field, keeping its status flag.
     */
    private static NativeScreenRowEdit.Row editableRow(NativeScreenControls.Row value){
        return new NativeScreenRowEdit.Row(value.label(),value.channels(),value.slider(),value.pulse(),value.min(),value.max(),value.status());
    }
    /**
     * On a re-init, such as after a resize, a typed but unsaved row edit from the old widgets is
     * committed and sent before they are discarded. The layout size is set before super.init() so
     * the container positions use it.
     */
    @Override protected void init(){
        if(EDITABLE&&preserveDraft()) publishRows();
        layout=new CockpitDialogLayout(width,height); imageWidth=layout.width; imageHeight=layout.height; super.init(); rebuild(true);
    }
    private void rebuild(boolean center){
        // Drops every reference to the old page's widgets, so flush() and preserveDraft() only see
        // fields the new page creates.
        clearWidgets(); buttons.clear(); picker=null; rowLayout=null; receiveCaption=null; transmitter=null; redstoneLabels=List.of(); label=null; channels=null; editedRow=editedSlot=-1;
        pilotFields.clear(); pilotLabels=throttleLabels=List.of();
        // The monitor category (item 0) is offered only for programmable cockpits.
        for(var option:layout.categories(category,item->cockpit||item!=0,font::width).controls()) widget(option);
        switch(category){
            case 0->buildSurfaces(MONITORS,MONITOR_LABELS,center); case 1->buildSurfaces(cockpit?TOUCH_PANELS:new int[]{0},cockpit?TOUCH_LABELS:new String[]{"right_single"},center);
            case 2->buildThrottle(); case 3->buildPilot(); case 4->buildCasing(center); case 5->buildRedstone(); default->throw new IllegalStateException("Unknown cockpit tab");
        }
        widget(layout.done());
    }
    private void buildSurfaces(int[] slots,String[] labels,boolean center){
        int x=layout.left+12;
        for(var option:layout.children(slots,labels,NativeCockpitTouch.baseSurface(slot)).controls()) widget(option);
        for(var option:layout.surfaceTabs(subpage).controls()) widget(option);
        // Subpages that are not artwork pages are either the row editor (2) or the receive page,
        // whose channels flush() saves under subpage 1.
        if(CockpitDialogLayout.isArtworkPage(subpage)) buildArtwork(center);
        else if(subpage==2) buildRows(x); else buildReceive();
    }
    private void buildArtwork(boolean center){
        var current=surfaces[slot]; boolean split=NativeCockpitTouch.monitorSplit(splits,slot),monitor=menu.cockpitTouch().monitor(slot);
        boolean input=CockpitDialogLayout.inputArtwork(subpage,!monitor);
        var pickerKey=new ArtworkPickerKey(slot,subpage,split);
        // The three special materials use negative ids: -1 original artwork, -3 black and -2
        // redstone controls; artwork(-2) also opens the row editor.
        picker=pickers.computeIfAbsent(pickerKey,ignored->{
            var materials=new NativeMaterialPicker(current.artwork(),
                            choice->NativeScreenPickerPolicy.selectable(choice,input),this::artwork)
                    .specialMaterial(-1,"Original artwork","Screens","evmevel:models/cockpits/blank").specialMaterial(-3,"Black","Screens",
                            "minecraft:block/black_concrete").specialMaterial(-2,"Redstone controls","Screens","minecraft:block/redstone_block");
            ScreenEditorDialog.vehicleChoices(split,(instrument,label)->materials.textChoice(NativeCockpitSurfaceEdit.choice(instrument),label,
                    "Vehicle Status",11,0xFFD8D8D8));
            return materials;
        });
        // firstControls is read before layoutPicker adds the search field, so it is true only
        // while the cached picker has no search field yet.
        boolean controls=subpage==3,firstControls=controls&&picker.searchField()==null;
        // Original artwork (-1) is shown as the menu's stored original for the slot; if that is
        // negative too, the stored choice is kept. For example, artwork -1 with original 5
        // displays 5.
        int displayed=current.artwork()==-1?menu.cockpitTouch().originalArtwork(slot):current.artwork(); displayed=displayed<0?current.artwork():displayed;
        picker.select(displayed,false);
        for(var option:layout.artwork(monitor,split,slot>=7,current.playback()==2,SPEED[current.speed()]).controls())
            if(option.kind==DialogControl.Kind.PICKER) layoutPicker(option,center&&!controls); else widget(option);
        // Only on that first controls page, and only when the shown artwork is not already a
        // control finish, does the picker jump to the classic controls category.
        if(firstControls&&!isControlArtwork(displayed)) picker.focusCategory("Controls/Classic");
    }
    private static boolean isControlArtwork(int choice){
        // Negative (special) choices never count; a choice counts if it has a native id or its
        // finish category starts with "Controls/".
        return choice>=0&&(NativeScreenPickerPolicy.nativeId(choice,true)!=null
                ||ModernFinishCatalog.option(choice).category().startsWith("Controls/"));
    }
    private void buildReceive(){
        var page=layout.receive(surfaces[slot].activation()); receiveCaption=page.control(100);
        // The channels field accepts up to 768 characters of channel list text.
        var field=page.control(40); channels=field(field.x,field.y,field.width,channelText(surfaces[slot].channels()),768); widget(page.control(32));
    }
    private void buildRows(int x){
        // The selected row is clamped into the visible list, or set to -1 when the slot has no
        // rows.
        var values=editableRows(); row=values.isEmpty()?-1:Math.clamp(row,0,values.size()-1); var control=row<0?null:values.get(row);
        rowLayout=new RedstoneRowsLayout(x,layout.top+98,layout.width-24,layout.height-124);
        // Clamps scrolling so the last page is full; with 8 rows and 5 visible, rowScroll is at
        // most 3.
        rowScroll=Math.clamp(rowScroll,0,Math.max(0,values.size()-rowLayout.visibleRows(0)));
        for(var option:rowLayout.controls(values.size(),row,rowCapacity(),control==null?0:kind(control),control==null?0:control.min(),
                control==null?0:control.max()).controls()){
            // Kind, min and max buttons (ids from ROW_KIND up) need a selected row, so they are
            // skipped when the list is empty.
            if(option.kind==DialogControl.Kind.BUTTON){ if(row<0&&option.id>=ROW_KIND) continue; widget(option); continue; }
            // Records which row the text fields belong to so preserveDraft() and flush() write
            // back to that row.
            if(control==null) continue; editedSlot=slot; editedRow=row;
            // Slider rows get an 11-character label limit, other rows 24.
            if(option.id==608) label=field(option.x,option.y,option.width,control.label(),control.slider()?11:24);
            else channels=field(option.x,option.y,option.width,channelText(control.channels()),768);
        }
    }
    private void buildThrottle(){
        // Cockpits name throttles by position (one centre or left and right); plain seats show two
        // armrest sliders.
        String[] sides=cockpit?(throttleCount==1?new String[]{"center"}:new String[]{"left","right"}):new String[]{"slider_left","slider_right"};
        for(var option:layout.children(throttleCount==1?new int[]{0}:new int[]{0,1},sides,side).controls()) widget(option);
        // step indexes LEVELS, so it must lie within 0..3.
        int step=owner.throttleStep(side),level=owner.armrestLevel(side+3); var labels=new ArrayList<DialogControl>();
        String label=side==0?options.leftLabel():options.rightLabel(),channels=channelText(throttleChannels[side]);
        var page=cockpit?layout.throttle(label,channels,low[side],high[side],LEVELS[step]+": "+level+" (operate)",true)
                :layout.armrest(label,channels,armrestKinds[side],low[side],high[side],level,true);
        for(var option:page.controls()) if(option.kind==DialogControl.Kind.FIELD){
            // Field id 0 is the label (64 characters); any other field is the channel list.
            if(option.id==0) this.label=field(option.x,option.y,option.width,option.label,64); else this.channels=field(option.x,option.y,option.width,option.label,768);
        } else if(option.kind==DialogControl.Kind.LABEL) labels.add(option); else widget(option);
        throttleLabels=List.copyOf(labels);
    }
    private void buildPilot(){
        String[] banks=pilot.banks().stream().map(NativeCockpitScreen::channelText).toArray(String[]::new);
        var page=layout.pilot(pilot.taxi(),pilot.activation(),banks); var labels=new ArrayList<DialogControl>();
        // Pilot fields are added in bank order; flush() expects exactly four of them.
        for(var option:page.controls()) if(option.kind==DialogControl.Kind.FIELD) pilotFields.add(field(option.x,option.y,option.width,option.label,768));
        else if(option.kind==DialogControl.Kind.LABEL) labels.add(option); else widget(option); pilotLabels=List.copyOf(labels);
    }
    private void buildCasing(boolean center){
        // The casing picker is created once and reused across visits to this tab.
        if(casingPicker==null) casingPicker=new NativeMaterialPicker(options.casing(),NativeCockpitOptions::validCasing,this::casing).sampling(false);
        picker=casingPicker;
        // A negative casing (default) is previewed with the catalog's default casing.
        picker.select(options.casing()<0?NativeCockpitOptions.defaultCasingPreview():options.casing(),false);
        for(var option:layout.casing(cockpit,throttleCount,!cockpit,pilotHeight*2,true).controls())
            if(option.kind==DialogControl.Kind.PICKER) layoutPicker(option,center); else widget(option);
    }
    private void buildRedstone(){
        var page=layout.redstone(); var anchor=page.control(90);
        redstoneLabels=page.controls().stream().filter(option->option.kind==DialogControl.Kind.LABEL).toList();
        // Changes in the transmission widget go straight out as new options, which
        // publishOptions() skips when nothing changed.
        transmitter=new NativeInlineTransmissionWidget(font,anchor.x,anchor.y,anchor.width,options.defaults(),options.range(),options.local(),
                (bank,range,local)->publishOptions(options.transmission(bank,range,local)));
        for(var control:transmitter.controls()) addRenderableWidget(control);
    }
    private void layoutPicker(DialogControl option,boolean center){
        // Visible picker rows are about 22 pixels each and at least two: height 100 gives (107)/22
        // = 4, height 20 gives 2.
        picker.layout(option.x,option.y,option.width,Math.max(2,(option.height+7)/22),center); addRenderableWidget(picker.searchField());
    }
    private void widget(DialogControl option){add(option.id,option.x,option.y,option.width,option.height,option.label,option.enabled,option.tab);}
    /**
     * Maps a row to its kind: 3 status, 2 pulse, 1 slider, 0 plain; status wins when several flags
     * are set.
     */
    private static int kind(NativeScreenRowEdit.Row row){return row.status()?3:row.pulse()?2:row.slider()?1:0;}

    /**
     * Replaces only the artwork choice of the current slot, keeping playback, speed, activation
     * and channels.
     */
    private void artwork(int choice){
        var old=surfaces[slot];
        surface(new NativeCockpitSurfaceEdit(choice,old.playback(),old.speed(),old.activation(),old.channels()));
        if(choice==-2) subpage=2;  // choosing the redstone controls leads straight to the row editor
        rebuild(false);
    }
    private void casing(int choice){publishOptions(options.casing(choice));}
    private void publishOptions(NativeCockpitOptions next){
        // Equal options are not resent, so repeated flushes do not flood the server.
        if(next.equals(options)) return; options=next; PacketDistributor.sendToServer(new NativeCockpitOptionsPayload(
                menu.hostPos(),menu.containerId,next));
    }
    private void surface(NativeCockpitSurfaceEdit value){
        // Only changed settings are stored and sent.
        if(value.equals(surfaces[slot])) return; surfaces[slot]=value; PacketDistributor.sendToServer(new ScreenSettingsPayload(
                menu.hostPos(),menu.containerId,7,slot,value));
    }
    private int rowCapacity(){
        // A split monitor holds at most three rows.
        return cockpit&&NativeCockpitTouch.monitorSplit(splits,slot)?3:menu.cockpitTouch().rowCapacity(slot);
    }
    private List<NativeScreenRowEdit.Row> editableRows(){
        // Returns a subList view, so adding, removing or swapping through it changes the stored
        // list; adds land just after the capped part.
        var value=rows.get(slot); return value.subList(0,Math.min(rowCapacity(),value.size()));
    }
    private void publishRows(){
        // Publishing rows marks the slot's artwork as redstone controls (-2) locally, matching
        // what the server gets with the row list.
        var old=surfaces[slot]; surfaces[slot]=new NativeCockpitSurfaceEdit(-2,old.playback(),old.speed(),old.activation(),old.channels());
        PacketDistributor.sendToServer(new ScreenSettingsPayload(menu.hostPos(),menu.containerId,2,slot,
                new NativeScreenRowEdit(titles[slot],editableRows())));
    }
    private boolean preserveDraft(){
        // Returns true only when the row fields are on screen, both parse, and the result differs
        // from the stored row.
        if(!EDITABLE) return false; if(channels==null||editedSlot<0||editedRow<0) return false;
        var values=rows.get(editedSlot); var old=values.get(editedRow); var bank=ChannelList.parse(channels.getValue());
        if(bank==null||!NativeScreenControls.validLabel(label.getValue())) return false;
        // Keeps the row's kind and range; only the label and channels come from the fields.
        var next=new NativeScreenRowEdit.Row(label.getValue(),bank,old.slider(),old.pulse(),old.min(),old.max(),old.status());
        if(next.equals(old)) return false; values.set(editedRow,next); return true;
    }
    /**
     * Returns false when any visible input is invalid, which makes action() ignore the click. An
     * open transmission widget decides the result alone.
     */
    private boolean flush(){
        if(transmitter!=null) return transmitter.flush();
        if(category==3&&pilotFields.size()==4){
            var banks=new ArrayList<ChannelList>(4);
            for(var field:pilotFields){
                // Each pilot field is coloured by validity; the first invalid bank stops the flush
                // without sending anything.
                var parsed=ChannelList.parse(field.getValue()); field.setTextColor(parsed==null?0xFF7777:0xE0E0E0);
                if(parsed==null) return false; banks.add(parsed);
            }
            sendPilot(new NativeCockpitPilot(pilot.taxi(),pilot.activation(),banks));
        }
        if(channels==null) return true;
        var bank=ChannelList.parse(channels.getValue()); channels.setTextColor(bank==null?0xFF7777:0xE0E0E0); if(bank==null) return false;
        // On the throttle tab the label goes out with the options and the channels with the
        // armrest payload.
        if(category==2){throttleChannels[side]=bank; publishOptions(options.label(side,label.getValue())); publishArmrest();}
        else if(subpage==1){var old=surfaces[slot]; surface(new NativeCockpitSurfaceEdit(old.artwork(),old.playback(),old.speed(),old.activation(),bank));}
        else if(subpage==2){
            // Row labels must also fit a pixel width: 50 for slider rows, 86 otherwise.
            var selected=rows.get(editedSlot).get(editedRow); int limit=selected.slider()?50:86;
            if(!NativeScreenControls.validLabel(label.getValue())||font.width(label.getValue())>limit){label.setTextColor(0xFF7777);return false;}
            if(preserveDraft()) publishRows();
        }
        return true;
    }
    private void sendPilot(NativeCockpitPilot next){
        if(next.equals(pilot)) return; pilot=next;
        PacketDistributor.sendToServer(new NativeCockpitPilotPayload(menu.hostPos(),menu.containerId,next));
    }
    private void publishArmrest(){
        // Plain seats also send the armrest kind; cockpits send -1 in its place.
        PacketDistributor.sendToServer(new NativeChairArmrestPayload(menu.hostPos(),menu.containerId,side+3,low[side],high[side],throttleChannels[side],cockpit?-1:armrestKinds[side]));
    }
    public void action(int id,int direction){
        // Every action, including Done, runs only after pending text validates.
        if(!flush()) return; if(id==DONE){onClose();return;}
        // Changing category resets the subpage, selected row and scroll, and monitor or touch
        // categories start at their first listed slot.
        if(id>=CATEGORY&&id<=CATEGORY+5){category=id-CATEGORY;if(category==0||category==1)slot=(category==0?MONITORS:TOUCH_PANELS)[0];subpage=0;rowScroll=row=0;}
        else if(id>=CHILD&&id<CHILD+(category==2?throttleCount:surfaces.length)){if(category==2)side=id-CHILD;else slot=id-CHILD;rowScroll=row=0;subpage=0;}
        else if(id>=SURFACE&&id<=SURFACE+3){subpage=id-SURFACE;rowScroll=row=0;}
        else {
            // rowsForSlot is the capped view, so the row cases below edit the stored list in
            // place.
            var old=surfaces[slot]; var rowsForSlot=editableRows();
            switch(id){
                case 10->sendPilot(new NativeCockpitPilot(!pilot.taxi(),pilot.activation(),pilot.banks()));
                case 11->sendPilot(new NativeCockpitPilot(pilot.taxi(),DialogInput.cycle(pilot.activation(),3,direction),pilot.banks()));
                case 12->{
                    pilotHeight=DialogInput.cycle(pilotHeight,4,direction);
                    clickMenu(16+pilotHeight);
                }
                // Toggles between one and two throttles (3-1 = 2, 3-2 = 1) and keeps the side in
                // range before telling the menu.
                case 13->{throttleCount=3-throttleCount;side=Math.min(side,throttleCount-1);clickMenu(0+throttleCount-1);}
                case 20,21,22->clickMenu(12+id-20);
                case 30->surface(new NativeCockpitSurfaceEdit(old.artwork(),old.playback()==2?1:2,old.speed(),old.activation(),old.channels()));
                case 31->surface(new NativeCockpitSurfaceEdit(old.artwork(),old.playback(),DialogInput.cycle(old.speed(),3,direction),old.activation(),old.channels()));
                case 32->surface(new NativeCockpitSurfaceEdit(old.artwork(),old.playback(),old.speed(),DialogInput.cycle(old.activation(),3,direction),old.channels()));
                case 33->artwork(-3);
                case 34->casing(-1);
                case 35->{
                    // Toggle the split of this monitor; rows beyond the split capacity are parked until it is joined again.
                    int monitor=NativeCockpitTouch.baseSurface(slot); splits^=1<<monitor-1; var upper=rows.get(monitor);
                    if(NativeCockpitTouch.monitorSplit(splits,monitor)){
                        var hidden=upper.subList(Math.min(upper.size(),3),upper.size()); dormantRows.set(monitor,List.copyOf(hidden)); hidden.clear();
                    } else {upper.addAll(dormantRows.get(monitor)); dormantRows.set(monitor,List.of());}
                    slot=monitor; rowScroll=row=0; clickMenu(8+monitor);
                }
                // Switches between the monitor's base surface and its bottom surface.
                case 36->{int monitor=NativeCockpitTouch.baseSurface(slot);slot=slot==monitor?NativeCockpitTouch.bottomSurface(monitor):monitor;rowScroll=row=0;}
                case 40->armrestKinds[side]=DialogInput.cycle(armrestKinds[side],3,direction);
                // Left click sends menu button 2+side and right click 4+side, so side 1 gives 3 or
                // 5.
                case 41->clickMenu(2+side+(direction<0?2:0));
                case 42->low[side]=DialogInput.cycle(low[side],high[side]-1,direction);
                // high is low+2 plus a cycled offset, so a non-negative offset never puts it below
                // low+2; with low 5 and high 15 the offset 8 is cycled within a count of 9.
                case 43->high[side]=low[side]+2+DialogInput.cycle(high[side]-low[side]-2,14-low[side],direction);
                // New rows get a numbered label, no channels and range 5..15; scroll moves so the
                // new row is visible, e.g. row 7 with 5 visible rows gives scroll 3.
                case ADD_ROW->{if(rowsForSlot.size()>=rowCapacity())return;row=rowsForSlot.size();rowsForSlot.add(new NativeScreenRowEdit.Row("Item "+(row+1),ChannelList.EMPTY,false,false,5,15));rowScroll=Math.max(0,row-rowLayout.visibleRows(0)+1);publishRows();}
                case REMOVE_ROW->{if(rowsForSlot.isEmpty())return;rowsForSlot.remove(row);publishRows();}
                // Moves the selected row up (602) or down (603) and adjusts scroll to keep it on
                // screen; moves past either end do nothing.
                case 602,603->{int next=row+(id==602?-1:1);if(next<0||next>=rowsForSlot.size())return;Collections.swap(rowsForSlot,row,next);row=next;rowScroll=Math.min(row,Math.max(rowScroll,row-rowLayout.visibleRows(0)+1));publishRows();}
                case ROW_KIND,605,606->rowChoice(rowsForSlot,id,direction);
                // Unknown ids return without a rebuild.
                default->{return;}
            }
        }
        // Kind, low and high change only local arrays, so the armrest is published here; only
        // navigation ids recenter the picker on rebuild.
        if(category==2&&(id==40||id==42||id==43))publishArmrest();rebuild(id>=CATEGORY&&id<=SURFACE+3);
    }
    private void rowChoice(List<NativeScreenRowEdit.Row> values,int id,int direction){
        // Kind cycles through the four kinds used by kind(); min stays at least 1 and max at least
        // min+2, built the same way as the armrest range.
        var old=values.get(row); int kind=id==604?DialogInput.cycle(kind(old),4,direction):kind(old),
                min=id==605?1+DialogInput.cycle(old.min()-1,old.max()-2,direction):old.min(),
                max=id==606?min+2+DialogInput.cycle(old.max()-min-2,14-min,direction):old.max();
        var text=old.label();
        // A row turned into a slider has its label cut to 11 characters and 50 pixels, the same
        // limits its label field and flush() apply.
        if(kind==1) text=font.plainSubstrByWidth(text.substring(0,Math.min(text.length(),11)),50);
        values.set(row,new NativeScreenRowEdit.Row(text,old.channels(),kind==1,kind==2,min,max,kind==3)); publishRows();
    }
    /**
     * Sends a menu button click to the server; without a game mode nothing is sent.
     */
    private void clickMenu(int id){if(minecraft.gameMode!=null)minecraft.gameMode.handleInventoryButtonClick(menu.containerId,id);}

    private void add(int id,int x,int y,int width,int height,String text,boolean active,boolean tab){
        // Labels are cut to fit 5 pixels inside the button width.
        var title=Component.literal(font.plainSubstrByWidth(text,width-5));
        Button button=tab
                ?new NativeDialogTabButton(x,y,width,height,title,ignored->action(id,1))
                :id==32||id==11?new NativeActivationButton(x,y,width,height,title,ignored->action(id,1))
                :id>=ADD_ROW&&id<=ROW_KIND+2
                ?NativeDialogButton.builder(title, ignored -> action(id, 1)).bounds(x, y, width, height).build()
                :new NativeDialogButton(x,y,width,height,title,ignored->action(id,1)) {
                    @Override protected void renderWidget(GuiGraphics graphics,int mouseX,int mouseY,float partial){
                        boolean hover=this.active&&isHovered();
                        graphics.fill(x,y,x+this.width,y+this.height,CockpitDialogLayout.buttonOutline(hover));
                        graphics.fill(x+1,y+1,x+this.width-1,y+this.height-1,CockpitDialogLayout.buttonBody(hover));
                        // (height-8)/2 centres the 8-pixel text line vertically.
                        graphics.drawCenteredString(NativeCockpitScreen.this.font,getMessage(),x+this.width/2,y+(this.height-8)/2,CockpitDialogLayout.buttonText(this.active));
                    }
                };
        button.active=active; buttons.put(id,button); addRenderableWidget(button);
    }
    private EditBox field(int x,int y,int w,String value,int limit){
        var field=new EditBox(font,x,y,w,18,Component.empty()); field.setMaxLength(limit); field.setValue(value);
        if(category==2) field.setEditable(true); return addRenderableWidget(field);
    }
    /**
     * An empty channel list is shown as an empty field rather than its string form.
     */
    private static String channelText(ChannelList value){return value.isEmpty()?"":value.toString();}

    public Button button(int id){return buttons.get(id);}
    public NativeMaterialPicker activePicker(){return picker;}
    public CockpitDialogLayout layout(){return layout;}
    public EditBox labelField(){return label;}
    public EditBox channelField(){return channels;}
    public NativeInlineTransmissionWidget transmitter(){return transmitter;}
    /**
     * Darkens the whole screen and then draws the dialog frame over it.
     */
    @Override public void renderBackground(GuiGraphics g,int x,int y,float partial){
        g.fillGradient(0,0,width,height,0xC0101010,0xD0101010);
        renderBg(g,partial,x,y);
    }
    @Override protected void renderBg(GuiGraphics g,float partial,int mouseX,int mouseY){
        NativeDialogVisuals.frame(g,layout.left,layout.top,layout.width,layout.height,SHELL);
        g.drawCenteredString(font,title,layout.left+layout.width/2-10,layout.top+12,0xFFFFFFFF);
        if(picker!=null)picker.render(g,mouseX,mouseY);
        // Label controls collected while building are drawn here; receive captions and the row
        // list are drawn only when no earlier branch matched.
        if(category==2)for(var position:throttleLabels)label(g,position.label,position.x,position.y);
        else if(category==3)for(var position:pilotLabels)label(g,position.label,position.x,position.y);
        else if(category==5){for(var position:redstoneLabels)label(g,position.label,position.x,position.y);if(transmitter!=null)transmitter.renderLabels(g,font,"Default channels");}
        else if(receiveCaption!=null)label(g,receiveCaption.label,receiveCaption.x,receiveCaption.y);
        else if(EDITABLE&&rowLayout!=null)renderRows(g);
    }
    /**
     * Rows sit on a 20-pixel pitch with 18-pixel bars, and the selected row is highlighted.
     */
    private void renderRows(GuiGraphics graphics){
        var values=editableRows();
        for(int index=rowScroll;index<Math.min(values.size(),rowScroll+rowLayout.visibleRows(0));index++){
            int y=rowLayout.y+(index-rowScroll)*20;
            graphics.fill(rowLayout.x,y,rowLayout.right-8,y+18,index==row?0xFF365C70:0xFF22313E);
            label(graphics,font.plainSubstrByWidth(values.get(index).label(),rowLayout.right-rowLayout.x-16),rowLayout.x+4,y+5);
        }
        if(!EDITABLE||editedRow<0)return; label(graphics,"Label",rowLayout.right,label.getY()+5);
        // Status rows call their channel field "Listen", all others "Targets".
        label(graphics,values.get(editedRow).status()?"Listen":"Targets",rowLayout.right,channels.getY()+5);
    }
    private void label(GuiGraphics g,String text,int x,int y){g.drawString(font,text,x,y,0xFFDAE8F0,false);}
    /**
     * Left empty so the container's default title and inventory labels are not drawn.
     */
    @Override protected void renderLabels(GuiGraphics g,int x,int y){}
    @Override public boolean isPauseScreen(){return false;}
    @Override public boolean mouseClicked(double x,double y,int button){
        if(transmitter!=null&&transmitter.mouseClicked(x,y,button)) return true;
        // Clicks in the row list are always consumed; the row at rowScroll + (y-top)/20 is chosen,
        // e.g. scroll 2 and 45 pixels down picks row 4, but only if pending input flushes.
        if(EDITABLE&&rowLayout!=null&&button==0&&x>=rowLayout.x&&x<rowLayout.right-8&&y>=rowLayout.y&&y<rowLayout.y+rowLayout.visibleRows(0)*20){
            int next=rowScroll+(int)(y-rowLayout.y)/20; if(next<editableRows().size()&&flush()){row=next;rebuild(false);} return true;}
        // A right click on an active button runs its action with direction -1, so cycling controls
        // step backwards.
        if(button==1) for(var entry:buttons.entrySet()) if(entry.getValue().active&&entry.getValue().isMouseOver(x,y)){action(entry.getKey(),-1);return true;}
        return picker!=null&&picker.click(x,y,button)||super.mouseClicked(x,y,button);
    }
    @Override public boolean mouseDragged(double x,double y,int button,double dx,double dy){
        // A focused integer slider gets drags first, then the active picker.
        return NativeIntegerSlider.dragFocused(getFocused(),x,y,button,dx,dy)||picker!=null&&picker.drag(x,y)||
                super.mouseDragged(x,y,button,dx,dy);
    }
    @Override public boolean mouseReleased(double x,double y,int button){NativeIntegerSlider.releaseFocused(getFocused(),x,y,button);if(picker!=null)picker.release();return super.mouseReleased(x,y,button);}
    @Override public boolean mouseScrolled(double x,double y,double horizontal,double vertical){
        // Wheel down moves the row list one row forward, wheel up one back, clamped to the full
        // last page.
        if(EDITABLE&&rowLayout!=null&&x>=rowLayout.x&&x<rowLayout.right&&y>=rowLayout.y&&y<rowLayout.y+rowLayout.height){rowScroll=Math.clamp(rowScroll+(vertical<0?1:-1),0,Math.max(0,editableRows().size()-rowLayout.visibleRows(0)));return true;}
        return picker!=null&&picker.wheel(x,y,vertical)||super.mouseScrolled(x,y,horizontal,vertical);
    }
    @Override public boolean keyPressed(int key,int scan,int modifiers){
        if(transmitter!=null&&transmitter.specialKey(key)) return true;
        if(picker!=null&&picker.keyPressed(key,scan,modifiers)) return true;
        // Either key runs Done, which still flushes pending input first.
        if(key==257||key==335){action(DONE,1);return true;}return super.keyPressed(key,scan,modifiers);
    }
    /**
     * Cache key for artwork pickers; records give value-based equals and hashCode.
     */
    private record ArtworkPickerKey(int slot,int subpage,boolean split){}
}
