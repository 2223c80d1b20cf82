/*
 * Declares what a Coupler GUI reads and changes: redstone channels, inversion, articulation, the
 * requested state, a status text, player authorization, and one call that sets channels, inversion
 * and articulation together.
 */
package com.evmevel.coupler;

import com.evmevel.redstone.ChannelList;

import net.minecraft.entity.player.EntityPlayer;

/** GUI-facing control surface of a Coupler. */
public interface CouplerControl {
    ChannelList getRedstoneChannels();
    boolean inverted();
    boolean articulation();
    boolean requested();
    String status();
    void status(String status);
    void authorize(EntityPlayer player);
    void configure(ChannelList channels, boolean inverted, boolean articulation);
}
