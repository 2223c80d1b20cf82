/*
 * Machine display settings message that adds up to three surface values to the
 * DisplaySettingsMessage header, plus either an observer-scan flag or drive settings. After the
 * surfaces, the remaining byte count picks the optional tail: one byte is the observer flag, nine
 * bytes are drive settings, none means neither. The handler passes everything to the container's
 * configureMachine, then sets observer scanning only on a constructor tile that has an observer.
 */
package com.evmevel.network;

import com.evmevel.drives.DriveSettings;
import com.evmevel.navigation.NavigationScreenSettings;
import com.evmevel.redstone.ChannelList;
import com.evmevel.tiles.TileEntityConstructor;

import io.netty.buffer.ByteBuf;

import net.minecraftforge.fml.common.network.simpleimpl.IMessage;
import net.minecraftforge.fml.common.network.simpleimpl.IMessageHandler;
import net.minecraftforge.fml.common.network.simpleimpl.MessageContext;

public final class MessageMachineDisplay extends DisplaySettingsMessage {
	private Boolean observerScan; private int[]surfaces; private DriveSettings drive;
	public MessageMachineDisplay withObserverScan(Boolean scan){observerScan=scan;return this;}
	public MessageMachineDisplay withDrive(DriveSettings settings){drive=settings;return this;}
	public MessageMachineDisplay() {}
	public MessageMachineDisplay(int window,NavigationScreenSettings settings,int[]surfaces,int mask,int automatic,ChannelList channels) {
		// Cloned so later edits to the caller's array don't reach the message.
		super(window,settings,mask,automatic,channels); this.surfaces=surfaces.clone(); }
	@Override public void fromBytes(ByteBuf b){readHeader(b,1);int n=b.readUnsignedByte();
		if(n>3||(b.readableBytes()!=n*4&&b.readableBytes()!=n*4+1&&
				b.readableBytes()!=n*4+9))
			throw new IllegalArgumentException("Invalid machine surfaces");
		surfaces=new int[n];for(int i=0;i<n;i++)surfaces[i]=b.readInt();
		// The observer byte must be 0 or 1.
		if(b.readableBytes()==1){int scan=b.readUnsignedByte();if(scan>1)
			throw new IllegalArgumentException("Invalid observer state");observerScan=scan==1;}
		else if(b.isReadable())drive=DriveSettings.read(b);}
	@Override public void toBytes(ByteBuf b){writeHeader(b);b.writeByte(surfaces.length);
		// Drive settings win when both tails are set, because the reader's size check allows only
		// one.
		for(int s:surfaces)b.writeInt(s);if(drive!=null)drive.write(b);
		else if(observerScan!=null)b.writeBoolean(observerScan);}
	public static final class Handler implements IMessageHandler<MessageMachineDisplay,IMessage> {
		@Override public IMessage onMessage(MessageMachineDisplay m,MessageContext c) {
			m.withContainer(c,g->{g.configureMachine(c.getServerHandler().field_147369_b,m.settings(),m.surfaces,m.mask,m.behavior,m.channels,m.drive);
				// A null observerScan leaves the constructor's scan state untouched.
				if(m.observerScan!=null&&g.tile instanceof TileEntityConstructor
					&&((TileEntityConstructor)g.tile).observer())
					((TileEntityConstructor)g.tile).setObserverScanEnabled(m.observerScan);});
			return null;
		}
	}
}
