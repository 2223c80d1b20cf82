/*
 * Carries one programmer gesture from client to server: a window id, an operation code, a journal
 * flag, a title and eight pages. toBytes writes each text as an unsigned-short byte count followed
 * by UTF-8 bytes. fromBytes reads them back and records in valid whether the whole packet parsed.
 * The handler defers apply to the server thread, which checks the open container before changing
 * the tile.
 */
package com.evmevel.programmer;

import io.netty.buffer.ByteBuf;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraftforge.fml.common.network.simpleimpl.IMessage;
import net.minecraftforge.fml.common.network.simpleimpl.IMessageHandler;
import net.minecraftforge.fml.common.network.simpleimpl.MessageContext;

public final class ProgrammerMessage implements IMessage {
	public static final int DRAFT = 0, PROGRAM = 1, COPY = 2,
			VEHICLE_DRAFT = 3, VEHICLE_PROGRAM = 4;
	private int window;
	private int operation;
	private boolean journal;
	private String title = "";
	private final String[] pages = new String[8];
	private boolean valid;

	/** Exposes malformed-packet rejection without granting handler access. */
	boolean decodedValid() {
		return valid;
	}

	public ProgrammerMessage() {
	}

	public ProgrammerMessage(int window, boolean program, boolean journal,
			String title, String[] pages) {
		this.window = window;
		operation = program ? PROGRAM : DRAFT;
		this.journal = journal;
		this.title = title;
		// Unused slots stay empty strings; a longer array is cut to eight pages, and a shorter one
		// fills only the leading slots.
		Arrays.fill(this.pages, "");
		System.arraycopy(pages, 0, this.pages, 0, Math.min(pages.length, this.pages.length));
		valid = true;
	}

	/** A copy carries no staged text. */
	public static ProgrammerMessage copy(int window) {
		ProgrammerMessage message = new ProgrammerMessage(window, false, false, "", new String[0]);
		message.operation = COPY;
		return message;
	}

	/** Marks the input as a vehicle chip, optionally programming it. */
	public static ProgrammerMessage vehicle(int window, boolean program) {
		ProgrammerMessage message = copy(window);
		message.operation = program ? VEHICLE_PROGRAM : VEHICLE_DRAFT;
		return message;
	}

	private static String read(ByteBuf buf, int max) {
		int length = buf.readUnsignedShort();
		// The byte cap of four per character lets max 40 admit up to 160 bytes, and the character
		// count is checked separately after decoding.
		if (length > max * 4 || length > buf.readableBytes()) {
			throw new IllegalArgumentException("Invalid programmer text length");
		}
		// This toString call leaves the reader index where it is, so skipBytes must follow to move
		// past the text.
		String value = buf.toString(buf.readerIndex(), length, StandardCharsets.UTF_8);
		buf.skipBytes(length);
		if (value.length() > max) {
			throw new IllegalArgumentException("Programmer text too long");
		}
		return value;
	}

	private static void write(ByteBuf buf, String value, int max) {
		byte[] data = ChipJournal.bounded(value, max).getBytes(StandardCharsets.UTF_8);
		// The count is written as a short so that it matches readUnsignedShort in read.
		buf.writeShort(data.length);
		buf.writeBytes(data);
	}

	@Override
	public void fromBytes(ByteBuf buf) {
		try {
			window = buf.readInt();
			operation = buf.readUnsignedByte();
			// An unsigned byte cannot be negative, so only the upper bound needs checking.
			if (operation > VEHICLE_PROGRAM) {
				throw new IllegalArgumentException("Unknown programmer operation");
			}
			journal = buf.readBoolean();
			title = read(buf, 40);
			for (int i = 0; i < pages.length; i++) {
				pages[i] = read(buf, 512);
			}
			// Trailing bytes after the last page mark the packet invalid, as does any runtime
			// exception thrown by a short buffer.
			valid = !buf.isReadable();
		} catch (RuntimeException e) {
			valid = false;
		}
	}

	@Override
	public void toBytes(ByteBuf buf) {
		buf.writeInt(window);
		buf.writeByte(operation);
		buf.writeBoolean(journal);
		write(buf, title, 40);
		for (String page : pages) {
			write(buf, page, 512);
		}
	}

	/** Server-side gesture handler. */
	public static final class Handler implements IMessageHandler<ProgrammerMessage, IMessage> {
		/** Synchronous server-side entry point. */
		public static boolean apply(EntityPlayerMP player, ProgrammerMessage message) {
			// Rejects undecodable packets, players whose open container is not a programmer, and
			// containers with another window id or that func_75145_c refuses.
			if (!message.valid || !(player.field_71070_bA instanceof ProgrammerContainer)) {
				return false;
			}
			ProgrammerContainer container = (ProgrammerContainer) player.field_71070_bA;
			if (container.field_75152_c != message.window || !container.func_75145_c(player)) {
				return false;
			}
			boolean done = true;
			if (message.operation == COPY) {
				done = container.tile.copyInput();
			} else if (message.operation == VEHICLE_DRAFT
					|| message.operation == VEHICLE_PROGRAM) {
				// Vehicle operations need a chip in slot 1; without one nothing changes and the
				// container sync below is skipped.
				if (!ChipJournal.isChip(container.tile.func_70301_a(1))) {
					return false;
				}
				container.tile.vehicle = true;
				container.tile.journal = false;
				container.tile.changed();
				if (message.operation == VEHICLE_PROGRAM) {
					done = container.tile.programVehicle();
				}
			} else {
				container.tile.vehicle = false;
				container.tile.configure(message.journal, message.title, message.pages);
				if (message.operation == PROGRAM) {
					done = container.tile.program();
				}
			}
			// Runs after every accepted operation, including drafts, where done stays true.
			container.func_75142_b();
			return done;
		}

		@Override
		public IMessage onMessage(final ProgrammerMessage message, MessageContext context) {
			final EntityPlayerMP player = context.getServerHandler().field_147369_b;
			// The result of apply is discarded, and returning null sends no reply.
			player.func_71121_q().func_152344_a(() -> apply(player, message));
			return null;
		}
	}
}
