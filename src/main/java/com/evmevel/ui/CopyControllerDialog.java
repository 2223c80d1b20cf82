/*
 * Holds the Copy Controller dialog's fixed offsets, ids and label text, plus a Layout that
 * positions them for a given view size. Layout centres a dialog up to 400 wide and a fixed 228
 * high. It then builds the two text fields and the six other controls. Each control's kind is
 * derived from its id, and most controls lock while the caller reports a copy in progress. Labels
 * are formatted by the static helpers so the same wording is used wherever it is shown.
 */
package com.evmevel.ui;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** Layout and labels of the Copy Controller dialog. */
public final class CopyControllerDialog {
	public static final int ACTIVATION = 0;
	public static final int COPY = 1;
	public static final int CHECK = 2;
	public static final int DONE = 3;
	public static final int HEIGHT = 10;
	public static final int SOURCE = 11;
	public static final int MIN_HEIGHT = 1;
	public static final int MAX_HEIGHT = 16;

	public static final int TITLE_X = 12;
	public static final int TITLE_Y = 8;
	public static final int FIELD_X = 12;
	public static final int INCREMENT_LABEL_Y = 65;
	public static final int INCREMENT_Y = 78;
	public static final int CHANNEL_LABEL_Y = 131;
	public static final int CHANNEL_Y = 144;
	public static final int FIELD_HEIGHT = 18;
	public static final int STATUS_X = 10;
	public static final int STATUS_Y = 172;
	public static final int STATUS_HEIGHT = 24;
	public static final int STATUS_TEXT_X = 14;
	public static final int STATUS_TEXT_Y = 175;
	public static final int STATUS_LINE_HEIGHT = 9;
	public static final int STATUS_LINES = 2;

	public static final String TITLE = "Copy Controller";
	public static final String MOUNT_HINT = "Attach a Data Chip Mount to copy from a Vehicle Chip.";
	public static final String INCREMENT_LABEL = "Redstone Channel Increment On Copy";
	public static final String CHANNEL_LABEL = "Receive channels (blank = local)";
	public static final String HEIGHT_PREFIX = "Height: ";
	public static final String INCREMENT_ERROR = "Channel increment must be -2147483646 to 2147483646";

	public static final class Layout {
		public final int left;
		public final int top;
		public final int width;
		public final int height = 228;
		public final int fieldWidth;

		/**
		 * Width is clamped to the view less 12 px. Top centres the fixed 228-px height, so on a
		 * view shorter than 228 top becomes negative.
		 */
		public Layout(int viewWidth, int viewHeight) {
			width = Math.min(400, viewWidth - 12);
			fieldWidth = width - 24;
			left = (viewWidth - width) / 2;
			top = (viewHeight - 228) / 2;
		}

		/**
		 * The increment field sits at y 78 and the channel field at y 144, matching INCREMENT_Y
		 * and CHANNEL_Y. Ids are 1 for increment and 2 for channels.
		 */
		public DialogControl field(boolean increment, String value) {
			return new DialogControl(increment ? 1 : 2, DialogControl.Kind.FIELD, left + 12, top + (increment ? 78 : 144), fieldWidth, 18, value, true);
		}

		public List<Control> controls(int activation, int scanHeight, boolean chip, boolean mount, boolean busy) {
			// Three buttons share the bottom row with 2 px gaps. At width 400 each is 124 wide,
			// starting at x 12, 138 and 264, and the last one ends at 388, which is 12 px from the
			// right edge.
			int buttonWidth = (width - 28) / 3;
			return Collections.unmodifiableList(Arrays.asList(
					control(ACTIVATION, 12, 104, fieldWidth, 20, activationLabel(activation), busy, true),
					control(COPY, 12, 202, buttonWidth, 20, "Copy", busy, true),
					control(CHECK, 12 + buttonWidth + 2, 202, buttonWidth, 20, "Check areas", busy, true),
					control(DONE, 12 + (buttonWidth + 2) * 2, 202, buttonWidth, 20, "Done", busy, true),
					control(HEIGHT, 12, 22, fieldWidth, 20, heightLabel(scanHeight), busy, true),
					control(SOURCE, 12, 46, fieldWidth, 18, sourceLabel(chip, mount), busy, chip || mount)
			));
		}

		/**
		 * Offsets are relative to the layout origin. Every control except Done is disabled while
		 * busy, so the dialog can still be closed during a copy.
		 */
		private Control control(int id,int x,int y,int width,int height,String label,boolean busy,boolean visible){
			return new Control(id, left + x, top + y, width, height, label,
					id == DONE || !busy, visible);
		}
	}

	public static final class Control extends DialogControl {
		public final boolean visible;
		private Control(int id,int x,int y,int width,int height,String label,boolean enabled,boolean visible){
			// The kind is chosen by id: HEIGHT becomes a slider, ACTIVATION an activation control,
			// and all others plain buttons.
			super(id, id == HEIGHT ? Kind.SLIDER
					: id == ACTIVATION ? Kind.ACTIVATION : Kind.BUTTON,
					x, y, width, height, label, enabled);
			this.visible = visible;
		}
	}

	/**
	 * A chip with a mount reads "Vehicle Chip". A chip alone adds the attach hint, and no chip
	 * means the input surface.
	 */
	public static String sourceLabel(boolean chip,boolean mount){
		return "Source: " + (chip
				? mount ? "Vehicle Chip" : "Vehicle Chip (attach Data Chip Mount)"
				: "Input Surface");
	}
	public static String activationLabel(int activation){
		return "Activation: " + RedstoneActivation.label(activation);
	}
	public static String heightLabel(int height){return HEIGHT_PREFIX + height;}
	/**
	 * Places the hint at y 46, the same row as the source line.
	 */
	public static int mountHintY(){return TITLE_Y + 38;}
	public static String status(String text){return "Status: " + text;}

	private CopyControllerDialog(){}
}
