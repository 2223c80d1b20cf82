/*
 * Builds the signal-page transmission widget for a buffer, seeded with the entity's current
 * channels, range and local-redstone flag read from fullness(). Each change sends a
 * BufferTransmissionPayload to the server, tagged with the menu's container id.
 */
package com.evmevel.neoforge.reservoir.client;

import com.evmevel.neoforge.client.NativeInlineTransmissionWidget;
import com.evmevel.neoforge.reservoir.BufferTransmissionPayload;
import com.evmevel.neoforge.reservoir.NativeBufferEntity;

import net.minecraft.client.gui.Font;
import net.neoforged.neoforge.network.PacketDistributor;

public final class NativeBufferTransmitWidget {
  private NativeBufferTransmitWidget() {}

  public static NativeInlineTransmissionWidget create(NativeBufferEntity owner, int window,
      Font font, int x, int y, int width) {
    var output = owner.fullness();
    return new NativeInlineTransmissionWidget(font, x, y, width,
        output.transmittedChannels(), output.transmissionRange(), output.localRedstone(),
        (channels, range, local) -> PacketDistributor.sendToServer(
            new BufferTransmissionPayload(window, channels, range, local)));
  }
}
