/*
 * Draws and drives a two-page screen for a constructor tile: a production page with machine slots,
 * a scrollable list of designs, a spinning preview of the selected design, an RF gauge and a
 * progress bar, and a signals page with an activation button and a channel text field. Geometry
 * comes from SynthesisDialog.layout, recomputed from the screen size on each init, and updatePage
 * moves slots and toggles widgets to match the page and mode. Server state arrives in
 * container.values; choices go back as MessageSynthesisTower, MessageSynthesisRedstone or a
 * container button click.
 */
package com.evmevel.client;

import com.evmevel.animation.VisualClock;
import com.evmevel.client.constructors.BuilderRecipePreview;
import com.evmevel.container.ContainerSynthesisTower;
import com.evmevel.network.MessageSynthesisRedstone;
import com.evmevel.network.MessageSynthesisTower;
import com.evmevel.network.PacketHandler;
import com.evmevel.redstone.ChannelList;
import com.evmevel.tiles.TileEntityConstructor;
import com.evmevel.ui.DialogControl;
import com.evmevel.ui.DialogPage;
import com.evmevel.ui.SynthesisDialog;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.gui.GuiButton;
import net.minecraft.client.gui.GuiTextField;
import net.minecraft.client.gui.inventory.GuiContainer;
import net.minecraft.client.renderer.GlStateManager;
import net.minecraft.client.renderer.RenderHelper;
import net.minecraft.entity.player.InventoryPlayer;
import net.minecraft.inventory.Slot;

import org.lwjgl.input.Keyboard;
import org.lwjgl.input.Mouse;

public final class GuiSynthesisTower extends GuiContainer {
    private final ContainerSynthesisTower container;
    private final VisualClock clock = new VisualClock();
    /**
     * Page 0 is production and page 1 is signals; recipeScroll is the list index of the top
     * visible row. clampScroll keeps it within 0..size-rows, so with 15 designs and 8 rows it
     * stays in 0..7, and with fewer designs than rows it is 0. digitize holds only for a tower
     * whose mode value (values[6]) is 1.
     */
    private int page, activation, recipeScroll; private boolean draggingRecipes;private List<String>recipes(){return container.tile.builderRecipes();}private int rows(){return layout.visibleRows();}private void clampScroll(){recipeScroll=Math.max(0,Math.min(recipeScroll,Math.max(0,recipes().size()-rows())));} private int displayedMode=-1; private boolean digitize(){return container.tile.synthesis()&&container.values[6]==1;}
    private SynthesisDialog.Layout layout=new SynthesisDialog.Layout(false); private GuiButton productionTab, redstoneTab,modeButton, activationButton; private GuiTextField receive; private DialogPage signalsPage; private ChannelList channels;
    /**
     * The preview and dialog getters add the dialog origin to give screen coordinates, while
     * machineY and its siblings stay relative. controlsFit fails if the dialog leaves the screen,
     * if any shown slot (parked slots sit below -1000) overflows the dialog, or if the activation
     * button reaches the 10 px band above the inventory heading.
     */
    private int machineY(){return layout.machineY;}private int inventoryY(){return layout.inventoryY;}private int hotbarY(){return layout.hotbarY;}int previewTop(){return this.field_147009_r+layout.previewTop;}int previewBottom(){return this.field_147009_r+layout.previewBottom;}int previewLeft(){return this.field_147003_i+layout.previewLeft;}int dialogLeft(){return this.field_147003_i;}int dialogTop(){return this.field_147009_r;}boolean controlsFit(){if(this.field_147003_i<0||this.field_147009_r<0||this.field_147003_i+this.field_146999_f>this.field_146294_l||this.field_147009_r+this.field_147000_g>this.field_146295_m)return false;for(Slot slot:this.field_147002_h.field_75151_b)if(slot.field_75223_e>-1000&&(slot.field_75223_e<0||slot.field_75223_e+16>this.field_146999_f||slot.field_75221_f<0||slot.field_75221_f+16>this.field_147000_g))return false;return this.activationButton.field_146129_i+this.activationButton.field_146121_g<=this.field_147009_r+inventoryY()-10;}
    /**
     * Activation and channels are copied from the tile so the signals page opens with the stored
     * settings; init replaces the width and height with the layout's.
     */
    public GuiSynthesisTower(InventoryPlayer inventory, TileEntityConstructor tile){super(new ContainerSynthesisTower(inventory,tile)); this.container=(ContainerSynthesisTower)this.field_147002_h; this.field_146999_f=420; this.field_147000_g=306; this.activation=tile.synthesisActivation(); this.channels=tile.getRedstoneChannels();}

    /**
     * The layout and dialog size must be set before super init, because the container screen
     * centres itself from width and height. Both pages are built at the same origin; only the
     * signals page is prefilled with the channel text. The button list is rebuilt each time, the
     * mode button exists only for towers, and the final updatePage brings slots and widgets in
     * line with the current page.
     */
    @Override public void func_73866_w_(){this.layout=SynthesisDialog.layout(this.field_146294_l,this.field_146295_m);this.field_146999_f=this.layout.width;this.field_147000_g=this.layout.height;super.func_73866_w_();this.draggingRecipes=false;this.field_146292_n.clear();Keyboard.enableRepeatEvents(true);boolean tower=this.container.tile.synthesis();DialogPage controls=SynthesisDialog.controls(this.layout,this.field_147003_i,this.field_147009_r,false,tower,digitize(),activation,"");this.signalsPage=SynthesisDialog.controls(this.layout,this.field_147003_i,this.field_147009_r,true,tower,digitize(),activation,ChannelFields.text(channels));this.productionTab=ForgeDialogWidgets.button(controls.control(100));this.redstoneTab=ForgeDialogWidgets.button(controls.control(101));this.activationButton=ForgeDialogWidgets.button(this.signalsPage.control(10));this.receive=ForgeDialogWidgets.field(this.signalsPage.control(40),this.field_146289_q,768);ChannelFields.configure(this.receive);this.field_146292_n.add(this.productionTab);this.field_146292_n.add(this.redstoneTab);this.field_146292_n.add(this.activationButton);this.modeButton=tower?ForgeDialogWidgets.button(controls.control(102)):null;if(this.modeButton!=null)this.field_146292_n.add(this.modeButton);updatePage();}
    /**
     * Hidden slots are parked at -10000 so they are neither drawn nor clickable: every slot on
     * page 1, and slot 1 (output) while digitizing. The open page's tab is disabled, and going to
     * page 0 drops text focus so keys do not reach the hidden field. Recording displayedMode lets
     * the tick spot a mode change from the server.
     */
    private void updatePage(){displayedMode=container.values[6];for(int i=0;i<this.field_147002_h.field_75151_b.size();i++){Slot slot=(Slot)this.field_147002_h.field_75151_b.get(i);boolean hidden=this.page!=0||digitize()&&i==1;if(hidden){slot.field_75223_e=-10000;slot.field_75221_f=-10000;}else{slot.field_75223_e=layout.slotX(i,digitize());slot.field_75221_f=layout.slotY(i);}}this.productionTab.field_146124_l=this.page!=0;this.redstoneTab.field_146124_l=this.page==0;this.activationButton.field_146125_m=this.page!=0;this.receive.func_146189_e(this.page!=0);if(this.page==0)this.receive.func_146195_b(false);if(this.modeButton!=null){this.modeButton.field_146125_m=this.page==0;this.modeButton.field_146126_j=SynthesisDialog.modeLabel(digitize());}}
    /**
     * Returns false, leaving channels unchanged and sending nothing, when the field text does not
     * parse; otherwise sends the window id, tile position, activation and parsed channels.
     */
    private boolean saveRedstone(){ChannelList parsed=ChannelFields.parse(this.receive);if(parsed==null)return false;this.channels=parsed;PacketHandler.INSTANCE.sendToServer(new MessageSynthesisRedstone(this.field_147002_h.field_75152_c,this.container.tile.func_174877_v(),this.activation,this.channels));return true;}
    /**
     * Leaving the signals page by tab is refused while the channel text is invalid. Button 102
     * asks the container for the opposite mode (0 or 1); the new mode returns through values[6]
     * and the tick refreshes the page. Button 10 advances activation with GuiOptionCycle.next over
     * 3 options, relabels the button and saves.
     */
    @Override protected void func_146284_a(GuiButton button){if(button.field_146127_k==100||button.field_146127_k==101){if(this.page==1&&!saveRedstone())return;this.page=button.field_146127_k==100?0:1;updatePage();}else if(button.field_146127_k==102){this.field_146297_k.field_71442_b.func_78756_a(this.field_147002_h.field_75152_c,digitize()?0:1);}else if(button.field_146127_k==10){this.activation=GuiOptionCycle.next(this.activation,3);this.activationButton.field_146126_j=SynthesisDialog.activationLabel(this.activation);saveRedstone();}}
    /**
     * On the signals page the field sees keys first, and each key it accepts is saved at once;
     * unaccepted keys such as Escape fall through to the container screen.
     */
    @Override protected void func_73869_a(char c,int key)throws IOException{if(this.page==1&&this.receive.func_146201_a(c,key)){saveRedstone();return;}super.func_73869_a(c,key);}
    /**
     * Saves any pending channel text on close; the null check covers a close before init built the
     * field.
     */
    @Override public void func_146281_b(){if(this.page==1&&this.receive!=null)saveRedstone();Keyboard.enableRepeatEvents(false);super.func_146281_b();}
    /**
     * Polls the mode so a change made on the server re-lays the slots, and ticks the field's
     * cursor blink.
     */
    @Override public void func_73876_c(){super.func_73876_c();if(this.displayedMode!=this.container.values[6])updatePage();if(this.receive!=null)this.receive.func_146178_a();}
    /**
     * The field is drawn after the container with lighting and depth off so it sits on top.
     * Tooltips are tried in order (input slot, chip slot 3, RF bar, then the selected label only
     * when its width exceeds the preview), with hit tests in dialog-relative coordinates;
     * otherwise the hovered item's tooltip shows.
     */
    @Override public void func_73863_a(int x,int y,float partial){this.func_146276_q_();super.func_73863_a(x,y,partial);if(this.page==1){GlStateManager.func_179140_f();GlStateManager.func_179097_i();this.receive.func_146194_f();GlStateManager.func_179126_j();}if(this.page==0&&this.func_146978_c(layout.slotX(0,digitize()),layout.slotY(0),16,16,x,y))this.func_146279_a(digitize()?"One supported block to digitize":SynthesisDialog.inputTooltip(this.container.tile.builderMachine()),x,y);else if(this.page==0&&this.func_146978_c(layout.slotX(3,digitize()),layout.slotY(3),16,16,x,y))this.func_146279_a("Insert Catalog Chip to load designs",x,y);else if(this.page==0&&this.func_146978_c(layout.rfX,layout.rfY,layout.rfWidth,layout.rfHeight,x,y))this.func_146279_a(SynthesisDialog.rfTooltip(container.values[2],container.values[3]),x,y);else if(this.page==0&&this.func_146978_c(layout.previewLeft,layout.previewTop-12,layout.previewRight-layout.previewLeft,10,x,y)&&this.field_146289_q.func_78256_a(selectedLabel())>layout.previewRight-layout.previewLeft)this.func_146279_a(selectedLabel(),x,y);else this.func_191948_b(x,y);}
    /**
     * The label comes from the design at the selected index values[0] together with the item in
     * tile slot 0.
     */
    private String selectedLabel(){return BuilderRecipePreview.label(container.tile.builderRecipe(container.values[0]),container.tile.func_70301_a(0));}
    /**
     * A row is highlighted when its design index equals values[0], not by list position. Thumb
     * example: track 100, 8 rows, 20 designs gives thumb max(12,40)=40 and at scroll 6 offset
     * 60*6/12=30. The preview is centred below the 12 px title, scaled so its extent fills 80% of
     * the smaller side, Y-flipped for screen space and tilted 17 degrees; the finally block pops
     * the matrix and resets colour and lighting even if rendering throws. RF fill multiplies in
     * long, so 25000 of 100000 over 80 px gives 20; zero capacity shows none. Progress 0..200
     * fills proportionally, so 100 gives half.
     */
    @Override protected void func_146976_a(float partial,int mouseX,int mouseY){this.func_73734_a(this.field_147003_i,this.field_147009_r,this.field_147003_i+this.field_146999_f,this.field_147009_r+this.field_147000_g,SynthesisDialog.STYLE.body);DialogHeader.logo(this.field_147003_i,this.field_147009_r,this.field_146999_f);if(this.page==0)this.func_73734_a(this.field_147003_i+12,this.field_147009_r+52,this.field_147003_i+this.field_146999_f-12,this.field_147009_r+layout.machineY+20,-15261396);if(this.page==0){this.func_73734_a(this.field_147003_i+layout.listLeft,this.field_147009_r+layout.listTop,this.field_147003_i+layout.listRight,this.field_147009_r+layout.listBottom,-15920872);clampScroll();int selected=this.container.values[0];List<String>recipes=recipes();for(int i=0;i<Math.min(rows(),recipes.size()-recipeScroll);i++){String blueprint=recipes.get(recipeScroll+i);int y=this.field_147009_r+layout.listTop+i*layout.rowHeight;if(this.container.tile.builderRecipeIndex(blueprint)==selected)this.func_73734_a(this.field_147003_i+layout.listLeft+2,y,this.field_147003_i+layout.listRight-8,y+layout.rowHeight-1,-13348506);this.field_146289_q.func_78276_b(this.field_146289_q.func_78269_a(BuilderRecipePreview.label(blueprint,this.container.tile.func_70301_a(0)),layout.listRight-layout.listLeft-20),this.field_147003_i+layout.listLeft+6,y+(layout.rowHeight-8)/2,this.container.tile.builderRecipeIndex(blueprint)==selected?0xffffff:11977421);}this.func_73734_a(this.field_147003_i+layout.previewLeft,previewTop(),this.field_147003_i+layout.previewRight,previewBottom(),-15920872);if(recipes.size()>rows()){int track=layout.listBottom-layout.listTop,thumb=Math.max(12,track*rows()/recipes.size()),offset=(track-thumb)*recipeScroll/(recipes.size()-rows());this.func_73734_a(this.field_147003_i+layout.listRight-6,this.field_147009_r+layout.listTop,this.field_147003_i+layout.listRight,this.field_147009_r+layout.listBottom,-14405058);this.func_73734_a(this.field_147003_i+layout.listRight-6,this.field_147009_r+layout.listTop+offset,this.field_147003_i+layout.listRight,this.field_147009_r+layout.listTop+offset+thumb,-8349016);}String blueprint=this.container.tile.builderRecipe(selected);GlStateManager.func_179094_E();try{GlStateManager.func_179109_b(this.field_147003_i+(layout.previewLeft+layout.previewRight)/2,this.field_147009_r+(layout.previewTop+12+layout.previewBottom)/2,90);double previewScale=Math.min(layout.previewRight-layout.previewLeft,layout.previewBottom-layout.previewTop-12)*0.8/BuilderRecipePreview.extent(blueprint,this.container.tile.func_70301_a(0));GlStateManager.func_179139_a(previewScale,-previewScale,previewScale);GlStateManager.func_179114_b(17,1,0,0);BuilderRecipePreview.render(blueprint,this.container.tile.func_70301_a(0),(float)(this.clock.sample(System.nanoTime(),this.field_146297_k.func_147113_T())*1.5));}finally{GlStateManager.func_179121_F();GlStateManager.func_179131_c(1,1,1,1);RenderHelper.func_74520_c();}}if(this.page==0){for(int i=0;i<7;i++)if(!digitize()||i!=1)this.slot(layout.slotX(i,digitize()),layout.slotY(i));for(int y=0;y<3;y++)for(int x=0;x<9;x++)this.slot(layout.inventoryX+x*18,inventoryY()+y*18);for(int x=0;x<9;x++)this.slot(layout.inventoryX+x*18,hotbarY());this.func_73734_a(this.field_147003_i+layout.rfX-1,this.field_147009_r+layout.rfY-1,this.field_147003_i+layout.rfX+layout.rfWidth+1,this.field_147009_r+layout.rfY+layout.rfHeight+1,-9997698);this.func_73734_a(this.field_147003_i+layout.rfX,this.field_147009_r+layout.rfY,this.field_147003_i+layout.rfX+layout.rfWidth,this.field_147009_r+layout.rfY+layout.rfHeight,-16052201);int stored=Math.max(0,this.container.values[2]),capacity=Math.max(0,this.container.values[3]),fill=capacity==0?0:(int)((long)Math.min(stored,capacity)*layout.rfWidth/capacity);if(fill>0)this.func_73734_a(this.field_147003_i+layout.rfX,this.field_147009_r+layout.rfY,this.field_147003_i+layout.rfX+fill,this.field_147009_r+layout.rfY+layout.rfHeight,-11154524);this.func_73734_a(this.field_147003_i+layout.progressX(),this.field_147009_r+machineY()+4,this.field_147003_i+layout.progressX()+layout.progressWidth(),this.field_147009_r+machineY()+12,-13616825);int progress=Math.max(0,Math.min(200,this.container.values[1]));this.func_73734_a(this.field_147003_i+layout.progressX(),this.field_147009_r+machineY()+4,this.field_147003_i+layout.progressX()+layout.progressWidth()*progress/200,this.field_147009_r+machineY()+12,-11154524);}}
    /**
     * Draws an 18 px border square with a 16 px inner well at a dialog-relative slot position.
     */
    private void slot(int x,int y){this.func_73734_a(this.field_147003_i+x-1,this.field_147009_r+y-1,this.field_147003_i+x+17,this.field_147009_r+y+17,-9997698);this.func_73734_a(this.field_147003_i+x,this.field_147009_r+y,this.field_147003_i+x+16,this.field_147009_r+y+16,-16052201);}
    /**
     * This layer draws relative to the dialog, which is why signal labels subtract the origin. The
     * title follows the machine id, the cost uses Locale.ROOT grouping (12500 becomes "Cost:
     * 12,500 RF"), and the label with id 103 gets its own colour.
     */
    @Override protected void func_146979_b(int mouseX,int mouseY){this.field_146289_q.func_78276_b(this.container.tile.builderMachine().equals("assembly_press")?"Assembly Press":this.container.tile.builderMachine().equals("enclosed_gantry")?"Enclosed Gantry":"Synthesis Tower",12,10,0xffffff);if(this.page==0){String cost=String.format(Locale.ROOT,digitize()?"Scan: %,d RF":"Cost: %,d RF",this.container.values[7]);this.field_146289_q.func_78276_b(cost,layout.previewLeft+4,layout.previewTop+3,11134676);this.field_146289_q.func_78276_b("Designs",layout.listLeft,layout.listHeadingY(),13950953);this.field_146289_q.func_78276_b(this.field_146289_q.func_78269_a(selectedLabel(),layout.previewRight-layout.previewLeft),layout.previewLeft,layout.previewTop-12,13950953);}if(this.page==1)for(DialogControl control:this.signalsPage.controls())if(control.kind==DialogControl.Kind.LABEL)this.field_146289_q.func_78276_b(control.label,control.x-this.field_147003_i,control.y-this.field_147009_r,control.id==103?14346480:10990528);if(this.page==0){this.field_146289_q.func_78276_b(digitize()?"Input":SynthesisDialog.inputLabel(this.container.tile.builderMachine()),layout.slotX(0,digitize())-6,machineY()-12,12832731);if(!digitize())this.field_146289_q.func_78276_b("Output",layout.machineX(1)-4,machineY()-12,12832731);this.field_146289_q.func_78276_b("Chip",layout.slotX(3,digitize())-4,machineY()-12,12832731);this.field_146289_q.func_78276_b("RF",layout.rfX+4,layout.rfY+4,15003124);this.field_146289_q.func_78276_b(">",layout.progressX()+layout.progressWidth()/2-2,machineY()+4,13950953);this.field_146289_q.func_78276_b("Inventory",layout.inventoryX,inventoryY()-10,13950953);}}

    @Override protected void func_73864_a(int x,int y,int button)throws IOException{
        // Right-clicks cycle the mode button on page 0 or activation on page 1, and the field gets
        // each click first so it can take focus. A left press on the 6 px strip starts a drag.
        // Left or right on a row selects: rowHeight 12, 30 px below the top and scroll 4 gives row
        // 2+4=6; rows past the end are ignored, and the tile's index for that design is sent.
        // Other clicks reach the slots.
        if(this.page==0&&GuiOptionCycle.rightClick(this.field_146297_k,this.field_146292_n,x,y,button,this::func_146284_a,102))return;if(this.page==1){this.receive.func_146192_a(x,y,button);if(GuiOptionCycle.rightClick(this.field_146297_k,this.field_146292_n,x,y,button,this::func_146284_a,10))return;}if(this.page==0&&button==0&&recipes().size()>rows()&&x>=this.field_147003_i+layout.listRight-6&&x<this.field_147003_i+layout.listRight&&y>=this.field_147009_r+layout.listTop&&y<this.field_147009_r+layout.listBottom){this.draggingRecipes=true;scrollAt(y);return;}if(this.page==0&&(button==0||button==1)&&x>=this.field_147003_i+layout.listLeft&&x<this.field_147003_i+layout.listRight-6&&y>=this.field_147009_r+layout.listTop&&y<this.field_147009_r+layout.listTop+rows()*layout.rowHeight){int choice=(y-this.field_147009_r-layout.listTop)/layout.rowHeight+recipeScroll;if(choice<recipes().size())PacketHandler.INSTANCE.sendToServer(new MessageSynthesisTower(this.field_147002_h.field_75152_c,this.container.tile.func_174877_v(),this.container.tile.builderRecipeIndex(recipes().get(choice))));return;}super.func_73864_a(x,y,button);}
    /**
     * Centres the thumb on the cursor: track 100, thumb 40, range 12, and y 50 px below the top
     * gives (50-20)*12/60=6. Max(1,...) avoids dividing by zero, and clampScroll bounds the
     * result.
     */
    private void scrollAt(int y){int range=Math.max(0,recipes().size()-rows()),track=layout.listBottom-layout.listTop,thumb=Math.max(12,track*rows()/Math.max(1,recipes().size()));recipeScroll=(int)Math.round((y-this.field_147009_r-layout.listTop-thumb/2.0)*range/Math.max(1,track-thumb));clampScroll();}
    /**
     * While dragging, moves go to the list instead of slot dragging; any release ends the drag.
     */
    @Override protected void func_146273_a(int x,int y,int button,long elapsed){if(this.draggingRecipes)this.scrollAt(y);else super.func_146273_a(x,y,button,elapsed);}@Override protected void func_146286_b(int x,int y,int button){this.draggingRecipes=false;super.func_146286_b(x,y,button);}
    /**
     * Raw mouse positions have a bottom-left origin in display pixels, so they are scaled to GUI
     * units and Y is flipped. Over the list each wheel event moves one row whatever its size, up
     * toward the start.
     */
    @Override public void func_146274_d()throws IOException{super.func_146274_d();int wheel=Mouse.getEventDWheel(),mouseX=Mouse.getEventX()*this.field_146294_l/this.field_146297_k.field_71443_c,mouseY=this.field_146295_m-Mouse.getEventY()*this.field_146295_m/this.field_146297_k.field_71440_d-1;if(this.page==0&&wheel!=0&&mouseX>=this.field_147003_i+layout.listLeft&&mouseX<this.field_147003_i+layout.listRight&&mouseY>=this.field_147009_r+layout.listTop&&mouseY<this.field_147009_r+layout.listBottom){recipeScroll+=wheel>0?-1:1;clampScroll();}}
}
