/*
 * Lets the player edit a gear tile entity's settings from the client. The constructor copies the
 * tile's values into local fields. The layout step creates every widget once; labels() then asks
 * GearDialog.controls, given a State built from those fields and the current page, which widgets
 * to show, where to put them and whether they are enabled. Button presses, integer slider moves
 * and channel-field typing change the local fields and call submit(), which packs them all into
 * one NBT compound and sends it to the server. Each tick the screen takes the container's current
 * tile, re-reads the tile's settings if the tile changed, and lays the controls out again.
 */
package com.evmevel.client;

import com.evmevel.container.ContainerModularGear;
import com.evmevel.gear.ArmOrientation;
import com.evmevel.gear.GearTileEntity;
import com.evmevel.gear.core.ArmHinge;
import com.evmevel.gear.core.ArmLandingAngles;
import com.evmevel.gear.core.ArmResource;
import com.evmevel.network.MessageModularGear;
import com.evmevel.network.PacketHandler;
import com.evmevel.redstone.ChannelList;
import com.evmevel.ui.GearDialog;

import java.io.IOException;
import java.util.List;

import net.minecraft.client.gui.GuiButton;
import net.minecraft.client.gui.GuiTextField;
import net.minecraft.client.gui.inventory.GuiContainer;
import net.minecraft.client.renderer.GlStateManager;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.math.BlockPos;
import net.minecraftforge.fml.client.config.GuiSlider;

import org.lwjgl.input.Keyboard;

public class GuiModularGear extends GuiContainer {
    private GearTileEntity tile;
    /**
     * direction is an index into NORTH, EAST, SOUTH, WEST (see layoutState), page is 0 for the
     * Mechanism tab and 1 for the Redstone tab, and kink holds an ordinal of the tile's kink
     * direction.
     */
    private int trigger,direction,page,footFacing,kink;
    /**
     * KinkDirection is only written by submit() while this is set, either from the tile or after
     * the player changes direction or kink.
     */
    private boolean kinkExplicit;
    /**
     * A value of -1 means no version is known, and submit() then leaves LandingAnglesVersion out;
     * moving an angle slider sets it to 1.
     */
    private int landingAnglesVersion=-1;
    private ArmHinge.Mode hinge;
    private boolean deployed,rotate,join,load,push,middle;
    private int range,heightLimit;
    private ArmResource resource;
    private boolean resourceOut;
    /**
     * The submitted pair holds the angles last sent, so a slider release can tell whether anything
     * new needs sending.
     */
    private double angle,startAngle,submittedAngle,submittedStart;
    private GearTileEntity observedTile;
    /**
     * These form a snapshot of the tile's identity and counters; reconcileAngles() compares
     * against it to detect server-side changes.
     */
    private int observedRevision,observedClientUpdates;
    private GuiSlider rangeSlider,loadSlider,angleSlider,startSlider;
    private GuiTextField channels;
    /**
     * A local error takes precedence over the tile's error in the status line, and a successful
     * submit() clears it.
     */
    private String error="";

    public GuiModularGear(ContainerModularGear container){
        super(container);
        tile=container.tile;
        resource=tile.resourceTransfer();
        resourceOut=tile.resourceOut();
        trigger=tile.triggerMode;
        direction=tile.direction().ordinal();
        footFacing=tile.footFacing().func_176736_b();
        deployed=tile.target();
        push=tile.pushBlocks();
        rotate=tile.rotatePayload();
        middle=tile.middleHinge();
        hinge=tile.hingeMode();
        kink=tile.kinkDirection().ordinal();
        kinkExplicit=tile.explicitKink();
        join=tile.joinEnabled();
        // Load counts as on only when the tile both carries a load and is able to carry one.
        load=tile.carryLoad()&&tile.canCarryLoad();
        angle=tile.configuredEndAngle();
        startAngle=tile.startAngle();
        range=tile.joinRange();
        heightLimit=tile.loadHeight();
        submittedAngle=angle;
        submittedStart=startAngle;
        // observeAngles() replaces the raw angles just read with the values resolved through
        // ArmLandingAngles, and it sets the submitted pair too.
        observeAngles();
        observedTile=tile;
        observedRevision=tile.motionRevision();
        observedClientUpdates=tile.clientUpdates;
        field_146999_f=380;
        field_147000_g=244;
    }

    @Override public void func_73866_w_(){
        GearDialog.Panel panel=new GearDialog.Panel(field_146294_l,field_146295_m);
        field_146999_f=panel.width;
        field_147000_g=panel.height;
        super.func_73866_w_();
        // The list is cleared first so that laying the screen out again does not duplicate
        // widgets.
        field_146292_n.clear();
        // Two columns with 12 px margins and a 12 px gap: for a width of 380, col is 172 and the
        // right column starts at guiLeft+196.
        int col=(field_146999_f-36)/2;
        int right=field_147003_i+24+col;
        channels=new GuiTextField(0,field_146289_q,field_147003_i+12,field_147009_r+98,field_146999_f-24,18);
        channels.func_146203_f(768);
        channels.func_146180_a(ChannelFields.text(tile.getRedstoneChannels()));
        field_146292_n.add(new RedstoneActivationButton(0,field_147003_i+12,field_147009_r+60,field_146999_f-24,trigger));
        // Several widgets share a position (ids 23 and 9, for example); labels() hides all of them
        // and shows only those GearDialog picks for the page.
        add(1,field_147003_i+12,56,col); add(2,field_147003_i+12,82,col); add(7,field_147003_i+12,108,col);
        add(4,field_147003_i+(field_146999_f-200)/2,field_147000_g-54,200);
        add(23,right,56,col); add(24,right,82,col); add(19,field_147003_i+12,160,col);
        add(18,right,108,col); add(17,right,134,col); add(14,field_147003_i+12,134,col);
        add(9,right,56,col); add(11,right,108,col);
        // The integer sliders snap to whole values and submit on every change, even mid-drag,
        // unlike the angle sliders.
        rangeSlider=new GuiSlider(10,right,field_147009_r+82,col,20,"Join range: "," blocks",1,32,range,false,true,slider->{
            int value=slider.getValueInt(); slider.setValue(value);
            if(value!=range){ range=value; submit(); }
        });
        field_146292_n.add(rangeSlider);
        loadSlider=new GuiSlider(12,right,field_147009_r+134,col,20,"Height: "," blocks",1,32,heightLimit,false,true,slider->{
            int value=slider.getValueInt(); slider.setValue(value);
            if(value!=heightLimit){ heightLimit=value; submit(); }
        });
        field_146292_n.add(loadSlider);
        // angles snap to 15-degree steps and are submitted when the drag ends
        angleSlider=new GuiSlider(13,right,field_147009_r+134,col,20,"End: "," degrees",-180,180,angle,false,true,slider->{
            // The value is rounded to the nearest multiple of 15: 37 gives 37/15=2.47, rounded to
            // 2, so 30; -172 gives -11.47, rounded to -11, so -165.
            double value=Math.round(slider.getValue()/15D)*15L;
            slider.setValue(value);
            slider.field_146126_j=slider.dispString+(int)value+slider.suffix;
            // This only records the change; the send happens when the mouse is released.
            if(value!=angle){ angle=value; landingAnglesVersion=1; }
        });
        field_146292_n.add(angleSlider);
        startSlider=new GuiSlider(16,field_147003_i+12,field_147009_r+134,col,20,"Start: "," degrees",-180,180,startAngle,false,true,slider->{
            double value=Math.round(slider.getValue()/15D)*15L;
            slider.setValue(value);
            slider.field_146126_j=slider.dispString+(int)value+slider.suffix;
            if(value!=startAngle){ startAngle=value; landingAnglesVersion=1; }
        });
        field_146292_n.add(startSlider);
        field_146292_n.add(new DialogTabButton(20,field_147003_i+12,field_147009_r+30,col,20,"Mechanism"));
        field_146292_n.add(new DialogTabButton(21,right,field_147009_r+30,col,20,"Redstone"));
        // Key repeat is turned back off when the screen closes.
        labels(); Keyboard.enableRepeatEvents(true);
    }
    private void add(int id,int x,int y,int width){ field_146292_n.add(new GuiButton(id,x,field_147009_r+y,width,20,"")); }
    /**
     * This searches linearly by id and throws when the id is absent, so every id GearDialog
     * returns must have been added during layout.
     */
    private GuiButton button(int id){ for(GuiButton b:field_146292_n) if(b.field_146127_k==id) return b; throw new IllegalArgumentException(); }
    private GearDialog.State layoutState(){
        GearDialog.State s=new GearDialog.State();
        s.rotating=tile.isSwingArmController(); s.fixed=tile.isFixedMount(); s.landing=tile.isLandingAssembly();
        s.rest=tile.fullyDeployed();
        // Progress counts as an endpoint only when it is exactly 0 or exactly 1.
        s.atEndpoint=tile.progress()==0||tile.progress()==1;
        // The hinge is editable only at rest, and only when the start angle resolved with the
        // current version and angles is 0.
        s.hingeEditable=s.rest&&new ArmLandingAngles(landingAnglesVersion,startAngle,angle).start(s.landing)==0;
        s.canJoin=!s.landing&&!s.fixed; s.canCarry=tile.canCarryLoad(); s.canPush=tile.canPushBlocks();
        s.canFoot=tile.canConfigureFootFacing(); s.canTransferResources=tile.canTransferResources();
        s.resource=resource; s.resourceOut=resourceOut; s.join=join; s.carry=load; s.push=push; s.rotate=rotate;
        s.target=deployed; s.anglesConfigured=landingAnglesVersion==1; s.trigger=trigger;
        s.joinRange=range; s.loadHeight=heightLimit; s.start=startAngle; s.end=angle;
        s.hinge=middle?"Double":"Single"; s.kink=ArmHinge.kinkLabel(direction,kink);
        // foot and fold directions are shown relative to the mount direction
        BlockPos fv=ArmOrientation.vector(tile.mountDirection(),new BlockPos(EnumFacing.func_176731_b(footFacing).func_176730_m()));
        s.foot=EnumFacing.func_176737_a(fv.func_177958_n(),fv.func_177956_o(),fv.func_177952_p()).func_176610_l();
        // The direction index picks from the fixed order NORTH, EAST, SOUTH, WEST, so 2 means
        // SOUTH before it is mapped through the mount direction.
        BlockPos dv=ArmOrientation.vector(tile.mountDirection(),new BlockPos(EnumFacing.valueOf((new String[]{"NORTH","EAST","SOUTH","WEST"})[direction]).func_176730_m()));
        s.fold=EnumFacing.func_176737_a(dv.func_177958_n(),dv.func_177956_o(),dv.func_177952_p()).func_176610_l();
        return s;
    }
    private void labels(){
        // Every widget starts hidden and disabled; only the controls returned below are shown
        // again.
        for(GuiButton button:field_146292_n){ button.field_146125_m=false; button.field_146124_l=false; }
        channels.func_146189_e(false);
        for(GearDialog.Control control:GearDialog.controls(new GearDialog.Panel(field_146294_l,field_146295_m),layoutState(),page)){
            // A FIELD control moves and sizes the channel text field instead of a button, and it
            // switches the text colour between an enabled and a disabled shade.
            if(control.kind==GearDialog.Kind.FIELD){ channels.func_146189_e(true); channels.field_146209_f=field_147003_i+control.x; channels.field_146210_g=field_147009_r+control.y; channels.field_146218_h=control.width; channels.func_146184_c(control.enabled); channels.func_146193_g(control.enabled?14739692:8557471); continue; }
            GuiButton widget=button(control.id); widget.field_146125_m=true; widget.field_146124_l=control.enabled;
            widget.field_146128_h=field_147003_i+control.x; widget.field_146129_i=field_147009_r+control.y; widget.field_146120_f=control.width; widget.field_146121_g=control.height;
            // Slider captions come from GearDialog.sliderLabel, which replaces the text the slider
            // built for itself.
            widget.field_146126_j=control.kind==GearDialog.Kind.SLIDER?GearDialog.sliderLabel(control.id,control.value):control.label;
        }
        ((RedstoneActivationButton)button(0)).setMode(trigger);
    }
    private void observeAngles(){
        NBTTagCompound raw=tile.settings();
        // The version is read from the raw settings using three inputs: whether the key exists,
        // whether it is stored as an NBT int (type 3), and its value.
        landingAnglesVersion=ArmLandingAngles.version(raw.func_74764_b("LandingAnglesVersion"),raw.func_150297_b("LandingAnglesVersion",3),raw.func_74762_e("LandingAnglesVersion"));
        ArmLandingAngles angles=new ArmLandingAngles(landingAnglesVersion,tile.startAngle(),tile.configuredEndAngle());
        startAngle=angles.start(tile.isLandingAssembly());
        angle=angles.end(tile.isLandingAssembly());
        // Resetting the submitted pair here keeps a later release from re-sending angles that came
        // from the tile.
        submittedAngle=angle;
        submittedStart=startAngle;
    }
    private void submit(){
        // An unparsable channel list sends nothing, and all other pending edits stay unsent until
        // a later submit() succeeds.
        if(ChannelList.parse(channels.func_146179_b())==null){ error="Invalid channel list"; return; }
        NBTTagCompound tag=new NBTTagCompound();
        // The resource setting is written only when the tile can transfer resources; the other
        // keys are always written.
        if(tile.canTransferResources()) tag.func_74768_a("ResourceTransfer",resource.ordinal());
        tag.func_74757_a("ResourceOut",resourceOut); tag.func_74757_a("PushBlocks",push);
        tag.func_74780_a("ActiveAngle",angle);
        tag.func_74780_a("StartAngle",startAngle);
        tag.func_74768_a("Trigger",trigger);
        tag.func_74768_a("Direction",direction); tag.func_74768_a("FootFacing",footFacing);
        tag.func_74757_a("Deployed",deployed); tag.func_74778_a("Channels",channels.func_146179_b());
        tag.func_74757_a("RotatePayload",rotate);
        tag.func_74757_a("MiddleHinge",middle);
        tag.func_74768_a("HingeMode",hinge.ordinal());
        if(kinkExplicit) tag.func_74768_a("KinkDirection",kink);
        tag.func_74757_a("JoinArms",join); tag.func_74768_a("JoinRange",range);
        tag.func_74757_a("CarryLoad",load); tag.func_74768_a("LoadHeight",heightLimit);
        if(landingAnglesVersion>=0) tag.func_74768_a("LandingAnglesVersion",landingAnglesVersion);
        error=""; submittedAngle=angle; submittedStart=startAngle; sendSettings(tag);
    }
    /**
     * The message carries the container's window id along with the tag; this is the only place
     * that talks to the network.
     */
    protected void sendSettings(NBTTagCompound tag){
        PacketHandler.INSTANCE.sendToServer(new MessageModularGear(field_147002_h.field_75152_c,tag));
    }
    private boolean draggingAngles(){return(angleSlider!=null&&angleSlider.dragging)||(startSlider!=null&&startSlider.dragging);}
    // pulls settings from the tile when it changed and no angle slider is being dragged
    private void reconcileAngles(){
        // Nothing is re-read while an angle slider is being dragged, so the server cannot pull the
        // handle away mid-drag.
        if(draggingAngles()||(tile==observedTile&&tile.motionRevision()==observedRevision&&tile.clientUpdates==observedClientUpdates)) return;
        observedTile=tile;
        observedRevision=tile.motionRevision(); observedClientUpdates=tile.clientUpdates;
        // Only these fields and the angles are refreshed from the tile; trigger, direction,
        // deployment and the join or load settings keep their local values.
        resource=tile.resourceTransfer(); resourceOut=tile.resourceOut(); footFacing=tile.footFacing().func_176736_b(); middle=tile.middleHinge(); hinge=tile.hingeMode(); kink=tile.kinkDirection().ordinal(); kinkExplicit=tile.explicitKink(); observeAngles();
        // The caption is rebuilt by hand from the rounded angle so it matches the new slider
        // position.
        angleSlider.setValue(angle); angleSlider.field_146126_j=angleSlider.dispString+(int)Math.round(angle)+angleSlider.suffix;
        startSlider.setValue(startAngle); startSlider.field_146126_j=startSlider.dispString+(int)Math.round(startAngle)+startSlider.suffix;
    }
    @Override protected void func_146286_b(int x,int y,int button){
        // The drag state is read before the superclass handles the release.
        boolean angles=draggingAngles(); super.func_146286_b(x,y,button);
        // Only a left-button release that ends an angle drag with changed angles sends anything.
        if(button==0&&angles&&(angle!=submittedAngle||startAngle!=submittedStart)) submit();
    }
    @Override protected void func_146284_a(GuiButton b){
        // Tab ids 20 and 21 map to pages 0 and 1; switching tabs re-lays the controls without
        // sending.
        if(b.field_146127_k==20||b.field_146127_k==21){ page=b.field_146127_k-20; labels(); return; }
        if(b.field_146127_k==4){ field_146297_k.field_71439_g.func_71053_j(); return; }
        if(b.field_146127_k==0) trigger=GuiOptionCycle.next(trigger,3);
        else if(b.field_146127_k==1){
            // Changing direction passes the old and new directions to ArmHinge.reorientKink, and
            // the kink becomes explicit so it is sent.
            int next=GuiOptionCycle.next(direction,4); kink=ArmHinge.reorientKink(direction,kink,next);
            kinkExplicit=true; direction=next;
        }
        else if(b.field_146127_k==2) deployed=!deployed;
        else if(b.field_146127_k==7) rotate=!rotate;
        else if(b.field_146127_k==9){ join=!join; if(!join) load=false; }
        else if(b.field_146127_k==11) load=!load;
        else if(b.field_146127_k==14) push=!push;
        else if(b.field_146127_k==18){ middle=!middle; hinge=middle?ArmHinge.Mode.DOUBLE:ArmHinge.Mode.SINGLE; }
        else if(b.field_146127_k==19){ kink=ArmHinge.cycleRelativeKink(direction,kink,GuiOptionCycle.direction()); kinkExplicit=true; }
        else if(b.field_146127_k==17) footFacing=GuiOptionCycle.next(footFacing,4);
        else if(b.field_146127_k==24) resourceOut=!resourceOut;
        else if(b.field_146127_k==23) resource=ArmResource.cycle(resource,GuiOptionCycle.direction());
        else return;
        submit(); labels();
    }
    @Override protected void func_146976_a(float partial,int x,int y){
        func_73734_a(field_147003_i,field_147009_r,field_147003_i+field_146999_f,field_147009_r+field_147000_g,0xFF19232C);
    }
    @Override protected void func_146979_b(int x,int y){
        // The block's display name is trimmed to the panel width minus 64.
        field_146289_q.func_78276_b(field_146289_q.func_78269_a(tile.func_145838_q().func_149732_F(),field_146999_f-64),12,12,0xFFFFFF);
        DialogHeader.logo(0,0,field_146999_f);
        if(page==1){
            field_146289_q.func_78276_b("Receive channels",12,86,tile.isFixedMount()?0x82939F:0xCDD7E4);
            if(tile.isFixedMount()) field_146289_q.func_78279_b("Fixed arms remain deployed and do not use activation signals.",12,126,field_146999_f-24,0x82939F);
        }
        String failure=error.isEmpty()?tile.error():error;
        // With no error, a controller shows counts such as "3 arms / 0 feet", and feet are counted
        // only for landing assemblies.
        String status=failure.isEmpty()?tile.isController()?tile.columns().size()+" arms / "+(tile.isLandingAssembly()?tile.assembly().feet().size():0)+" feet":"No assembled mechanism":"ERROR: "+failure;
        List<String> lines=field_146289_q.func_78271_c(status,field_146999_f-24);
        // At most two wrapped lines are drawn, 9 px apart, in red when there is a failure.
        for(int i=0;i<Math.min(2,lines.size());i++) field_146289_q.func_78276_b(lines.get(i),12,field_147000_g-20+i*9,failure.isEmpty()?0xCDD7E4:0xFF8888);
    }
    @Override public void func_73863_a(int x,int y,float partial){
        func_146276_q_();
        GlStateManager.func_179140_f(); GlStateManager.func_179097_i();
        // The same two GlStateManager calls run before and after the superclass draw, so the text
        // field and tooltip draw under them.
        super.func_73863_a(x,y,partial);
        GlStateManager.func_179140_f(); GlStateManager.func_179097_i();
        channels.func_146194_f(); func_191948_b(x,y);
    }
    @Override protected void func_73864_a(int x,int y,int b)throws IOException{
        // Right clicks on the listed option buttons go through GuiOptionCycle.rightClick with this
        // screen's action handler, and the superclass is skipped when it handles the click.
        if(GuiOptionCycle.rightClick(field_146297_k,field_146292_n,x,y,b,this::func_146284_a,0,1,2,7,9,11,14,17,18,19,23,24)) return;
        super.func_73864_a(x,y,b);
        // The channel field gets the click only while it is visible; otherwise it loses focus.
        if(channels.func_146176_q()) channels.func_146192_a(x,y,b); else channels.func_146195_b(false);
    }
    @Override protected void func_73869_a(char c,int key)throws IOException{
        // Every keystroke the field accepts triggers submit(), so the channel list is validated on
        // each edit.
        if(channels.func_146201_a(c,key)) submit(); else super.func_73869_a(c,key);
    }
    @Override public void func_73876_c(){
        super.func_73876_c();
        // The container may offer a replacement tile; null keeps the current one.
        GearTileEntity current=((ContainerModularGear)field_147002_h).currentTile();
        if(current!=null) tile=current;
        // Reconciling runs before labels() so the layout uses the freshly read values.
        reconcileAngles(); channels.func_146178_a(); labels();
    }
    @Override public void func_146281_b(){
        super.func_146281_b(); Keyboard.enableRepeatEvents(false);
    }
    @Override public boolean func_73868_f(){return false;}
}
