// Stand-in for Minecraft 1.12.2 (no registry serves it): only what the mod calls.
package net.minecraft.network.play.server;

import java.io.IOException;
import net.minecraft.network.Packet;
import net.minecraft.network.PacketBuffer;
import net.minecraft.network.play.INetHandlerPlayClient;

public class SPacketChat implements Packet<INetHandlerPlayClient> {
    private net.minecraft.util.text.ITextComponent chatComponent;
    private int type;
    public SPacketChat() { }
    public SPacketChat(net.minecraft.util.text.ITextComponent text) { this(text, 0); }
    public SPacketChat(net.minecraft.util.text.ITextComponent text, int type) { this.chatComponent = text; this.type = type; }
    /**
     * Carries plain unformatted text where the game sends a JSON component, so styling is lost;
     * the game's type is a ChatType.
     */
    public void func_148837_a(PacketBuffer buf) throws IOException { chatComponent = new net.minecraft.util.text.TextComponentString(buf.func_150789_c(262144)); type = buf.readByte(); }
    public void func_148840_b(PacketBuffer buf) throws IOException { buf.func_180714_a(chatComponent.func_150260_c()); buf.writeByte(type); }
    public void func_148833_a(INetHandlerPlayClient handler) { handler.handleChat(this); }
    public net.minecraft.util.text.ITextComponent func_148915_c() { return chatComponent; }
    /** The chat type: 0 chat, 1 system, 2 the action bar. */
    public int func_192590_c() { return type; }
}
