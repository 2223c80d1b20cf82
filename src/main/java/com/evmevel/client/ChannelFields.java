package com.evmevel.client;

import com.evmevel.redstone.ChannelList;

import net.minecraft.client.gui.GuiTextField;

/**
 * Channel-editor text field setup shared by the channel dialogs. Input is limited in length and filtered live to
 * digits and list separators; text that does not parse as a channel list is shown in the error color.
 */
final class ChannelFields {
  /**
   * An empty list gives an empty field rather than its string form.
   */
  static String text(ChannelList channels) {
    return channels.isEmpty() ? "" : channels.toString();
  }

  static void configure(GuiTextField field) {
    field.func_146203_f(768);
    field.func_175205_a(text -> text.matches("[0-9, ]*"));
  }

  static ChannelList parse(GuiTextField field) {
    ChannelList channels = ChannelList.parse(field.func_146179_b());
    // A null parse marks the text invalid and tints it red; each parse resets the tint, so fixed
    // text returns to the normal color.
    field.func_146193_g(channels == null ? 0xff7777 : 0xe0e0e0);
    return channels;
  }

  static int first(GuiTextField field) {
    ChannelList channels = parse(field);
    // Returns -1 when the text does not parse.
    return channels == null ? -1 : channels.first();
  }

  private ChannelFields() {}
}
