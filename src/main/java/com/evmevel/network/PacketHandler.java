/*
 * Creates the mod's single SimpleNetworkWrapper channel and binds each message class to a handler
 * and a numeric discriminator. register hands out discriminators from a counter that starts at 0
 * and follows call order, so a message's number is its position in this list. Both ends of a
 * connection must run the same sequence to agree on which class a received packet decodes into.
 * Side.SERVER entries handle packets on the server, and Side.CLIENT entries handle them on the
 * client. Two packet classes are registered once per side under one shared discriminator each.
 */
package com.evmevel.network;

import com.evmevel.copier.CopyMessage;
import com.evmevel.coupler.MessageCoupler;
import com.evmevel.plate.PlateMessage;
import com.evmevel.ports.ResourcePortMessage;
import com.evmevel.programmer.ProgrammerMessage;
import com.evmevel.segmented.SegmentedDoorMessage;
import com.evmevel.vehicle.VehicleNetwork;

import net.minecraftforge.fml.common.network.NetworkRegistry;
import net.minecraftforge.fml.common.network.simpleimpl.SimpleNetworkWrapper;
import net.minecraftforge.fml.relauncher.Side;

/**
 * All state here is static. Message classes are bound to the channel only when register runs.
 */
public class PacketHandler
{
    /**
     * The channel name identifies this mod's packets. Client and server must create the channel
     * under the same name, so renaming it cuts off any peer still using the old name.
     */
    public static final SimpleNetworkWrapper INSTANCE = NetworkRegistry.INSTANCE.newSimpleChannel("evmevel");

    /**
     * Call this during setup on each side, before any of these messages is sent or received.
     */
    public static void register()
    {
    	// The counter is local, so each call starts again at 0. Each post-increment gives the
    	// current entry the counter's value and the next entry one more, so the first three
    	// entries get 0, 1 and 2.
    	int MaxPacketID = 0;
    	
        // This entry takes discriminator 0. Inserting a new message anywhere but at the end shifts
        // every later number, so a client and server built with different orders would decode
        // packets as the wrong class.
        INSTANCE.registerMessage(HandlerSyncScreenSelector.class, MessageSyncScreenSelector.class, MaxPacketID++, Side.SERVER);
        INSTANCE.registerMessage(MessageRampController.Handler.class, MessageRampController.class, MaxPacketID++, Side.SERVER);
        // Discriminator 2 is the first client-handled entry. Both sides draw from one number
        // space, so client-handled and server-handled entries can be mixed freely in the list.
        INSTANCE.registerMessage(MessagePlatformMotion.Handler.class, MessagePlatformMotion.class, MaxPacketID++, Side.CLIENT);
        INSTANCE.registerMessage(MessageRedstoneChannel.Handler.class, MessageRedstoneChannel.class, MaxPacketID++, Side.SERVER);
        INSTANCE.registerMessage(MessageSpaceDoor.Handler.class, MessageSpaceDoor.class, MaxPacketID++, Side.SERVER);
        INSTANCE.registerMessage(MessageProgrammableGlass.Handler.class, MessageProgrammableGlass.class, MaxPacketID++, Side.SERVER);
        INSTANCE.registerMessage(MessageProgrammableWallShade.Handler.class, MessageProgrammableWallShade.class, MaxPacketID++, Side.SERVER);
        INSTANCE.registerMessage(MessageProgrammableSlabSides.Handler.class, MessageProgrammableSlabSides.class, MaxPacketID++, Side.SERVER);
        INSTANCE.registerMessage(MessageProgrammableDiagonalWidth.Handler.class, MessageProgrammableDiagonalWidth.class, MaxPacketID++, Side.SERVER);
        INSTANCE.registerMessage(MessageProgrammableLight.Handler.class, MessageProgrammableLight.class, MaxPacketID++, Side.SERVER);
        INSTANCE.registerMessage(MessageProgrammableChair.Handler.class, MessageProgrammableChair.class, MaxPacketID++, Side.SERVER);
        INSTANCE.registerMessage(MessageProgrammableTrigger.Handler.class, MessageProgrammableTrigger.class, MaxPacketID++, Side.SERVER);
        // This entry takes discriminator 12. Like most entries here, it is handled on the server,
        // so the client sends it.
        INSTANCE.registerMessage(MessageDuplifierOptions.Handler.class, MessageDuplifierOptions.class, MaxPacketID++, Side.SERVER);
        INSTANCE.registerMessage(MessageDiagonalGeometry.Handler.class, MessageDiagonalGeometry.class, MaxPacketID++, Side.SERVER);
        INSTANCE.registerMessage(MessageFaceTextures.Handler.class, MessageFaceTextures.class, MaxPacketID++, Side.SERVER);
        INSTANCE.registerMessage(MessageConnectedSeat.Handler.class, MessageConnectedSeat.class, MaxPacketID++, Side.SERVER);
        INSTANCE.registerMessage(MessageLandingGear.Handler.class, MessageLandingGear.class, MaxPacketID++, Side.SERVER);
        INSTANCE.registerMessage(MessageProgrammableTrapdoor.Handler.class, MessageProgrammableTrapdoor.class, MaxPacketID++, Side.SERVER);
        INSTANCE.registerMessage(MessageSurfaceTexture.Handler.class, MessageSurfaceTexture.class, MaxPacketID++, Side.SERVER);
        INSTANCE.registerMessage(MessageSideTexture.Handler.class, MessageSideTexture.class, MaxPacketID++, Side.SERVER);
        INSTANCE.registerMessage(MessageRedstoneScreen.Handler.class, MessageRedstoneScreen.class, MaxPacketID++, Side.SERVER);
        INSTANCE.registerMessage(MessageProgrammableArmor.Handler.class, MessageProgrammableArmor.class, MaxPacketID++, Side.SERVER);
        INSTANCE.registerMessage(MessageSampleArmorTexture.Handler.class, MessageSampleArmorTexture.class, MaxPacketID++, Side.SERVER);
        INSTANCE.registerMessage(MessagePilotModes.Handler.class, MessagePilotModes.class, MaxPacketID++, Side.SERVER);
        INSTANCE.registerMessage(MessageAutopilot.Handler.class, MessageAutopilot.class, MaxPacketID++, Side.SERVER);
        INSTANCE.registerMessage(MessageLargeCanopy.Handler.class, MessageLargeCanopy.class, MaxPacketID++, Side.SERVER);
        INSTANCE.registerMessage(MessageCanopyUse.Handler.class, MessageCanopyUse.class, MaxPacketID++, Side.SERVER);
        // Discriminator 27 is handled on the client, so the server sends this message to players.
        INSTANCE.registerMessage(MessageCanopySettingsResult.Handler.class, MessageCanopySettingsResult.class, MaxPacketID++, Side.CLIENT);
        INSTANCE.registerMessage(MessageCockpit.Handler.class, MessageCockpit.class, MaxPacketID++, Side.SERVER);
        // This entry takes discriminator 29 without incrementing. VehicleNetwork.Packet gets its
        // server handler here under the same number that the next line gives its client handler.
        INSTANCE.registerMessage(VehicleNetwork.Server.class, VehicleNetwork.Packet.class, MaxPacketID, Side.SERVER); // Keep,do not increment.
        // This entry also uses 29, then increments, so the next entry gets 30. If the previous
        // line had incremented too, the client handler would sit on 30 and every following message
        // would move up by one.
        INSTANCE.registerMessage(VehicleNetwork.Client.class, VehicleNetwork.Packet.class, MaxPacketID++, Side.CLIENT);
        INSTANCE.registerMessage(MessageTurntableSettings.Handler.class, MessageTurntableSettings.class, MaxPacketID++, Side.SERVER);
        // This follows the same pattern as VehicleNetwork.Packet: MessageTurntableSnapshot takes
        // discriminator 31 for its server handler without advancing the counter.
        INSTANCE.registerMessage(MessageTurntableSnapshot.Server.class, MessageTurntableSnapshot.class, MaxPacketID, Side.SERVER);
        // The client handler shares 31, then the counter advances, so the next entry is 32.
        INSTANCE.registerMessage(MessageTurntableSnapshot.Client.class, MessageTurntableSnapshot.class, MaxPacketID++, Side.CLIENT);
        INSTANCE.registerMessage(MessageModularGear.Handler.class, MessageModularGear.class, MaxPacketID++, Side.SERVER);
        INSTANCE.registerMessage(MessageModularGearUse.Handler.class, MessageModularGearUse.class, MaxPacketID++, Side.SERVER);
        // Discriminator 34 is client-handled, like MessageGearMotion at 36 two entries below.
        INSTANCE.registerMessage(MessageTurntableCarry.Handler.class, MessageTurntableCarry.class, MaxPacketID++, Side.CLIENT);
        INSTANCE.registerMessage(MessageTankShape.Handler.class, MessageTankShape.class, MaxPacketID++, Side.SERVER);
        INSTANCE.registerMessage(MessageGearMotion.Handler.class, MessageGearMotion.class, MaxPacketID++, Side.CLIENT);
        INSTANCE.registerMessage(MessageTokenSlot.Handler.class, MessageTokenSlot.class, MaxPacketID++, Side.SERVER);
        // MessageWirelessRedstone takes discriminator 38. Its handler checks the carried window
        // number against the player's open container before applying anything.
        INSTANCE.registerMessage(MessageWirelessRedstone.Handler.class, MessageWirelessRedstone.class, MaxPacketID++, Side.SERVER);
        INSTANCE.registerMessage(MessageStairGeometry.Handler.class, MessageStairGeometry.class, MaxPacketID++, Side.SERVER);
        INSTANCE.registerMessage(MessageNavigationTable.Handler.class, MessageNavigationTable.class, MaxPacketID++, Side.SERVER);
        INSTANCE.registerMessage(MessageMachineDisplay.Handler.class, MessageMachineDisplay.class, MaxPacketID++, Side.SERVER);
        // This entry takes discriminator 42. Classes from other packages take numbers from the
        // same counter, so moving one into this list changes numbering just as a local class
        // would.
        INSTANCE.registerMessage(ProgrammerMessage.Handler.class, ProgrammerMessage.class, MaxPacketID++, Side.SERVER);
        INSTANCE.registerMessage(MessageCoupler.Handler.class, MessageCoupler.class, MaxPacketID++, Side.SERVER);
        INSTANCE.registerMessage(CopyMessage.Handler.class, CopyMessage.class, MaxPacketID++, Side.SERVER);
        INSTANCE.registerMessage(MessageProgrammableSurface.Handler.class, MessageProgrammableSurface.class, MaxPacketID++, Side.SERVER);
        INSTANCE.registerMessage(PlateMessage.Handler.class, PlateMessage.class, MaxPacketID++, Side.SERVER);
        INSTANCE.registerMessage(MessageArmPayloadDig.Handler.class, MessageArmPayloadDig.class, MaxPacketID++, Side.SERVER);
        INSTANCE.registerMessage(MessageTransmitterSlot.Handler.class, MessageTransmitterSlot.class, MaxPacketID++, Side.SERVER);
        INSTANCE.registerMessage(MessageFrameAppearance.Handler.class, MessageFrameAppearance.class, MaxPacketID++, Side.SERVER);
        // This entry takes discriminator 50.
        INSTANCE.registerMessage(MessageDoorGlass.Handler.class, MessageDoorGlass.class, MaxPacketID++, Side.SERVER);
        INSTANCE.registerMessage(MessageDisplayActivation.Handler.class, MessageDisplayActivation.class, MaxPacketID++, Side.SERVER);
        INSTANCE.registerMessage(SegmentedDoorMessage.Handler.class, SegmentedDoorMessage.class, MaxPacketID++, Side.SERVER);
        INSTANCE.registerMessage(MessageSegmentedDoorUse.Handler.class, MessageSegmentedDoorUse.class, MaxPacketID++, Side.SERVER);
        INSTANCE.registerMessage(MessageTextureJoin.Handler.class, MessageTextureJoin.class, MaxPacketID++, Side.SERVER);
        INSTANCE.registerMessage(ResourcePortMessage.Handler.class, ResourcePortMessage.class, MaxPacketID++, Side.SERVER);
        INSTANCE.registerMessage(MessageModuleRack.Handler.class, MessageModuleRack.class, MaxPacketID++, Side.SERVER);
        INSTANCE.registerMessage(MessageModuleAutopilot.Handler.class, MessageModuleAutopilot.class, MaxPacketID++, Side.SERVER);
        INSTANCE.registerMessage(MessageSynthesisTower.Handler.class, MessageSynthesisTower.class, MaxPacketID++, Side.SERVER);
        INSTANCE.registerMessage(MessageSynthesisRedstone.Handler.class, MessageSynthesisRedstone.class, MaxPacketID++, Side.SERVER);
        // MessageNavigationRequest takes discriminator 60, and MessageNavigationImage takes 61 on
        // the next line as a client-handled entry.
        INSTANCE.registerMessage(MessageNavigationRequest.Handler.class, MessageNavigationRequest.class, MaxPacketID++, Side.SERVER);
        INSTANCE.registerMessage(MessageNavigationImage.Handler.class, MessageNavigationImage.class, MaxPacketID++, Side.CLIENT);
        // Server-bound carried navigation request.
        INSTANCE.registerMessage(MessageVehicleNavigationRequest.Handler.class, MessageVehicleNavigationRequest.class, MaxPacketID++, Side.SERVER);
        // Discriminator 63 comes right after MessageVehicleNavigationRequest at 62. That message's
        // handler passes a checked vehicle, position, slot, serial, aspect and known value to
        // NavigationService.requestCarried.
        INSTANCE.registerMessage(MessageVehicleNavigationImage.Handler.class, MessageVehicleNavigationImage.class, MaxPacketID++, Side.CLIENT);
        INSTANCE.registerMessage(MessageCornerGlassGeometry.Handler.class, MessageCornerGlassGeometry.class, MaxPacketID++, Side.SERVER);
        // Discriminator 65 is client-handled.
        INSTANCE.registerMessage(MessageCruiseTerrain.Handler.class, MessageCruiseTerrain.class, MaxPacketID++, Side.CLIENT);
        INSTANCE.registerMessage(MessageDisplayArm.Handler.class, MessageDisplayArm.class, MaxPacketID++, Side.SERVER);
        INSTANCE.registerMessage(MessageGlassVehicleDisplay.Handler.class, MessageGlassVehicleDisplay.class, MaxPacketID++, Side.SERVER);
        // Discriminator 68 is the last one. The counter ends at 69, which is where a message
        // appended after this line would start.
        INSTANCE.registerMessage(MessageAPU.Handler.class, MessageAPU.class, MaxPacketID++, Side.SERVER);
    }
}
