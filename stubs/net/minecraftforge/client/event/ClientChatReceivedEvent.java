// Stand-in for Forge 1.12.2 (no registry serves it): only what the mod calls.
package net.minecraftforge.client.event;

import net.minecraft.util.text.ITextComponent;
import net.minecraftforge.fml.common.eventhandler.Cancelable;
import net.minecraftforge.fml.common.eventhandler.Event;

@Cancelable
public class ClientChatReceivedEvent extends Event {
    private ITextComponent message;
    /**
     * Forge's constructor also takes a ChatType first, and its event reports it; this one carries
     * only the message.
     */
    public ClientChatReceivedEvent(ITextComponent message) { this.message = message; }
    public ITextComponent getMessage() { return message; }
    public void setMessage(ITextComponent message) { this.message = message; }
}
