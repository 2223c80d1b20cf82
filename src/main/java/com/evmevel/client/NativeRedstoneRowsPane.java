/*
 * Edits one redstone screen slot of an animated screen selector inside a container GUI, wrapping a
 * RedstoneRowsPane with an optional title header. The constructor writes a numeric Kind into each
 * stored row, and init must run before click, key, update or draw because it creates the title
 * field. Whenever the rows pane calls back with its values, apply validates the title and sends
 * every row to the server as one MessageRedstoneScreen.
 */
package com.evmevel.client;

import com.evmevel.blocks.RedstoneScreenInteractions;
import com.evmevel.network.MessageRedstoneScreen;
import com.evmevel.network.PacketHandler;
import com.evmevel.redstone.ChannelData;
import com.evmevel.redstone.ChannelList;
import com.evmevel.tiles.RedstoneScreenContents;
import com.evmevel.tiles.TileEntityAnimatedScreenSelector;
import com.evmevel.ui.RedstoneRowsLayout;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiButton;
import net.minecraft.client.gui.GuiTextField;
import net.minecraft.client.gui.inventory.GuiContainer;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.nbt.NBTTagList;

final class NativeRedstoneRowsPane {
  private final GuiContainer host; private final TileEntityAnimatedScreenSelector tile; private final int slot;
  private final RedstoneScreenContents contents; private final RedstoneRowsPane rows; private final boolean header;
  private GuiTextField title;

  NativeRedstoneRowsPane(GuiContainer host,TileEntityAnimatedScreenSelector tile,int slot) {
    this.host=host; this.tile=tile; this.slot=slot; contents=tile.redstoneScreen(slot);
    // The title header is used only when half(...) is false for this tile and slot.
    header=!RedstoneScreenInteractions.half(tile.func_145838_q(),slot);
    NBTTagList values=contents.rowConfiguration();
    // derive the row kind from the stored flags: 3 status, 2 pulse, 1 slider, 0 plain
    for(int i=0;i<values.func_74745_c();i++) {
      NBTTagCompound row=values.func_150305_b(i);
      // The flags are tested in priority order, so a row with both Status and Pulse set gets 3;
      // apply later turns this Kind back into the flag lists.
      row.func_74768_a("Kind",row.func_74767_n("Status")?3:row.func_74767_n("Pulse")?2
          :row.func_74767_n("Slider")?1:0);
    }
    rows=new RedstoneRowsPane(Minecraft.func_71410_x().field_71466_p,contents.maxRows(),values,this::apply);
  }

  void init(List<GuiButton> buttons) {
    RedstoneRowsLayout layout=RedstoneRowsLayout.standalone(host.getGuiLeft(),host.getGuiTop(),
        host.getXSize(),host.getYSize());
    // Reuses the typed title when init runs again, so rebuilding the layout keeps an unsaved
    // draft.
    String draft=title==null?contents.title():title.func_146179_b();
    rows.setListOffset(RedstoneRowsLayout.listOffset(header));
    rows.layout(layout.x,layout.y,layout.width,layout.height,buttons);
    title=ForgeDialogWidgets.field(layout.header(draft),Minecraft.func_71410_x().field_71466_p,32);
    title.func_146189_e(header);
    buttons.add(ForgeDialogWidgets.button(layout.artwork(host.getGuiTop()+host.getYSize(),false)));
  }
  int selector() { return 0; }
  boolean action(GuiButton button) { return rows.action(button); }
  boolean click(int x,int y,int button) throws IOException {
    // A right click on one of the row buttons goes to GuiOptionCycle first, with ids 604 to 606;
    // when that handles it, nothing else sees the click.
    if(GuiOptionCycle.rightClick(Minecraft.func_71410_x(),rows.buttons(),x,y,button,this::action,604,605,606))
      return true;
    // Otherwise both the title field and the rows receive the click, and false is returned even
    // then.
    title.func_146192_a(x,y,button); rows.mouseClicked(x,y,button); return false;
  }
  boolean key(char c,int key) {
    // A keystroke the title consumes triggers rows.save(), so a title edit is sent through the
    // same apply path as row edits; other keys go to the rows.
    if(title.func_146176_q()&&title.func_146201_a(c,key)) { rows.save(); return true; }
    return rows.keyTyped(c,key);
  }
  void wheel(int delta) { rows.wheel(delta); }
  void update() { title.func_146178_a(); rows.update(); }
  void draw() {
    if(header) {
      Minecraft.func_71410_x().field_71466_p.func_78276_b("Header",title.field_146209_f,
          title.field_146210_g-12,0xDAE8F0);
      title.func_146194_f();
    }
    rows.draw();
  }
  boolean save() { return rows.save(); }
  /**
   * Called by the rows pane with its current rows. Nothing is sent if the title fails validTitle
   * or is wider than 112 pixels in the current font; otherwise each row adds one entry, in order,
   * to parallel lists, with Kind 1, 2 and 3 becoming the slider, pulse and status flags.
   */
  private void apply(NBTTagList values) {
    String text=title==null?contents.title():title.func_146179_b();
    if(!RedstoneScreenContents.validTitle(text)
        || !RedstoneScreenText.fits(Minecraft.func_71410_x().field_71466_p,text,112)) return;
    List<String> labels=new ArrayList<>(); List<ChannelList> channels=new ArrayList<>();
    List<Boolean> sliders=new ArrayList<>(),pulses=new ArrayList<>(),status=new ArrayList<>();
    List<Integer> mins=new ArrayList<>(),maxs=new ArrayList<>();
    for(int i=0;i<values.func_74745_c();i++) {
      NBTTagCompound row=values.func_150305_b(i);
      labels.add(row.func_74779_i("Label")); channels.add(ChannelData.read(row,0));
      sliders.add(row.func_74762_e("Kind")==1); pulses.add(row.func_74762_e("Kind")==2);
      status.add(row.func_74762_e("Kind")==3); mins.add(row.func_74762_e("Min"));
      maxs.add(row.func_74762_e("Max"));
    }
    // The tile position, slot and housing texture identify the screen on the server, and slider
    // rows carry their Min and Max values.
    PacketHandler.INSTANCE.sendToServer(new MessageRedstoneScreen(tile.func_174877_v(),slot,text,labels,
        channels,tile.getHousingTexture()).withSliders(sliders,mins,maxs).withPulses(pulses)
        .withStatus(status));
  }
}
