/*
 * Client-bound network payload carrying 1024 pixel ints for one vehicle, together with an x/z
 * origin and a power-of-two step. The codec writes a fixed 4112-byte layout of four header ints
 * followed by the pixels, and decode refuses any other length before reading. Every instance,
 * decoded or built locally, passes the canonical constructor's checks. The mod-bus register
 * handler adds the payload under protocol version "1" and hands each received packet to the static
 * receiver on the main thread through enqueueWork.
 */
package com.evmevel.neoforge.vehicle;

import java.util.function.Consumer;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;

@EventBusSubscriber(
   modid = "evmevel",
   bus = EventBusSubscriber.Bus.MOD
)
public record NativeCruiseTerrain(int vehicle, int x, int z, int step, int[] pixels) implements CustomPacketPayload {
   public static final int SIZE = 32;
   /**
    * Defaults to a no-op; whatever consumer is assigned here gets every received packet.
    */
   public static Consumer<NativeCruiseTerrain> receiver = unused -> {
   };
   public static final CustomPacketPayload.Type<NativeCruiseTerrain> TYPE = new CustomPacketPayload.Type<>(ResourceLocation.parse("evmevel:cruise_terrain"));
   private static final StreamCodec<RegistryFriendlyByteBuf, NativeCruiseTerrain> CODEC = new StreamCodec<RegistryFriendlyByteBuf, NativeCruiseTerrain>() {
      public NativeCruiseTerrain decode(RegistryFriendlyByteBuf buffer) {
         // Four header ints followed by 1024 pixel ints.
         if (buffer.readableBytes() != 4112) {
            throw new IllegalArgumentException("Invalid cruise terrain length");
         } else {
            int vehicle = buffer.readInt();
            int x = buffer.readInt();
            int z = buffer.readInt();
            int step = buffer.readInt();
            int[] pixels = new int[1024];

            for (int i = 0; i < pixels.length; i++) {
               pixels[i] = buffer.readInt();
            }

            // Going through the constructor means a decoded header with a bad step or coordinate
            // still throws.
            return new NativeCruiseTerrain(vehicle, x, z, step, pixels);
         }
      }

      public void encode(RegistryFriendlyByteBuf buffer, NativeCruiseTerrain packet) {
         buffer.writeInt(packet.vehicle).writeInt(packet.x).writeInt(packet.z).writeInt(packet.step);

         for (int pixel : packet.pixels) {
            buffer.writeInt(pixel);
         }
      }
   };

   public NativeCruiseTerrain(int vehicle, int x, int z, int step, int[] pixels) {
      // Coordinates are widened to long before abs so Integer.MIN_VALUE cannot overflow into a
      // passing value. The step must be a power of two from 16 to 1024: 48 fails bitCount and 2048
      // fails the range.
      if (vehicle >= 0
         && Math.abs((long)x) <= 31000000L
         && Math.abs((long)z) <= 31000000L
         && step >= 16
         && step <= 1024
         && Integer.bitCount(step) == 1
         && pixels.length == 1024) {
         this.vehicle = vehicle;
         this.x = x;
         this.z = z;
         this.step = step;
         // The pixels array is stored as given, not copied.
         this.pixels = pixels;
      } else {
         throw new IllegalArgumentException("Invalid cruise terrain projection");
      }
   }

   @Override
   public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
      return TYPE;
   }

   @SubscribeEvent
   public static void register(RegisterPayloadHandlersEvent event) {
      // enqueueWork defers the receiver call from the network thread to the main thread.
      event.registrar("1").playToClient(TYPE, CODEC, (NativeCruiseTerrain packet, IPayloadContext context) -> context.enqueueWork(() -> receiver.accept(packet)));
   }
}
