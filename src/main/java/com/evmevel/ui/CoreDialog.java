/*
 * Builds each page of the core configuration dialog into a DialogPage on top of a
 * ProgrammableDialogLayout panel. The tab row lists the surfaces, then an Engine tab if the core
 * is decorative, then a final Redstone tab. The selected index picks which content is added below
 * the tabs. Row positions and heights come from DriveDialog, and the picker and labels come from
 * NavigationTableDialog, so this dialog lines up with those dialogs.
 */
package com.evmevel.ui;

/** Layout of the core configuration dialog. */
public final class CoreDialog {
	public static final int FIRST_TAB = 20;
	public static final int DONE = 7;
	public static final int RECEIVING = 6;
	public static final int RECEIVE_LABEL = 8;
	public static final int ACTIVATION = 1;
	public static final int ANIMATED = 3;
	public static final int SPEED = 4;
	public static final int ENGINE_POLARITY = 16;
	public static final int BRIGHTNESS = 9;
	public static final int MATERIAL = 30;
	public static final int ENGINE_INFO = 31;
	public static final String MODEL_ARTWORK = "Model artwork";
	public static final String BLACK = "Black";
	public static final String DISPLAYS = "Displays";
	private static final String DECORATIVE =
		"Decorative drive. Redstone controls activation and light brightness. It supplies no vehicle thrust.";

	public static String[] surfaceLabels(boolean keyboard) {
		return keyboard ? new String[] {DISPLAYS, "Keyboard"} : new String[] {DISPLAYS};
	}

	/**
	 * The Redstone tab comes after every surface tab and, for a decorative core, after the Engine
	 * tab. For example, two surfaces with a decorative core put Redstone at index 3.
	 */
	public static int receivingPage(int surfaceCount, boolean decorative) {
		return surfaceCount + (decorative ? 1 : 0);
	}

	public static String brightness(boolean levels) {
		return levels ? "Brightness: Signal" : "Brightness: On/Off";
	}

	public static DialogPage page(
		ProgrammableDialogLayout panel,
		int selected,
		String[] surfaces,
		boolean decorative,
		boolean animated,
		int speed,
		boolean redstone,
		boolean inverted,
		boolean levels,
		String draft
	) {
		int receiving = receivingPage(surfaces.length, decorative);
		// Tabs split the panel width evenly, with receiving + 1 tabs in total. A panel width of
		// 422 with four tabs gives 100 px each, drawn 98 wide.
		int tabWidth = (panel.width - 22) / (receiving + 1);
		DialogPage.Builder page = new DialogPage.Builder();
		for (int index = 0; index <= receiving; index++) {
			// The receiving index is checked first. So when the core is not decorative,
			// surfaces.length equals receiving, and that tab reads Redstone instead of Engine.
			String label = index == receiving ? "Redstone"
				: index == surfaces.length ? "Engine" : surfaces[index];
			page.add(
				FIRST_TAB + index,
				DialogControl.Kind.TAB,
				panel.listX + tabWidth * index,
				panel.top + 30,
				tabWidth - 2,
				18,
				label,
				index != selected
			);
		}
		int rowHeight = DriveDialog.height(panel.height);
		page.add(
			DONE,
			DialogControl.Kind.BUTTON,
			panel.controlsX,
			panel.doneY,
			154,
			20,
			"Done",
			true
		);
		// The Redstone page has a channels field and an activation row. Decorative cores add an
		// engine polarity row and a brightness row below it, using DriveDialog row slots 0 to 2 in
		// receiving mode.
		if (selected == receiving) {
			int width = panel.width - 24;
			int x = panel.listX;
			page
				.add(
					RECEIVE_LABEL,
					DialogControl.Kind.LABEL,
					x,
					panel.top + 54,
					width,
					9,
					"Receive channels",
					true
				)
				.add(
					RECEIVING,
					DialogControl.Kind.FIELD,
					x,
					panel.top + 68,
					width,
					18,
					draft,
					true
				)
				.add(
					ACTIVATION,
					DialogControl.Kind.ACTIVATION,
					x,
					controlY(panel, true, 0),
					width,
					rowHeight,
					NavigationTableDialog.activationLabel(redstone),
					true
				);
			if (decorative) {
				page
					.add(
						ENGINE_POLARITY,
						DialogControl.Kind.ACTIVATION,
						x,
						controlY(panel, true, 1),
						width,
						rowHeight,
						"Engine: " + RedstoneActivation.label(inverted ? 2 : 1),
						true
					)
					.add(
						BRIGHTNESS,
						DialogControl.Kind.BUTTON,
						x,
						controlY(panel, true, 2),
						width,
						rowHeight,
						brightness(levels),
						true
					);
			}
		} else if (decorative && selected == surfaces.length) {
			page.add(
				ENGINE_INFO,
				DialogControl.Kind.LABEL,
				panel.listX,
				panel.top + 64,
				panel.listWidth,
				60,
				DECORATIVE,
				true
			);
		} else if (selected < surfaces.length) {
			page
				.add(NavigationTableDialog.materialPicker(panel))
				.add(
					ANIMATED,
					DialogControl.Kind.BUTTON,
					panel.controlsX,
					controlY(panel, false, 0),
					154,
					rowHeight,
					NavigationTableDialog.animationLabel(animated),
					true
				)
				.add(
					SPEED,
					DialogControl.Kind.BUTTON,
					panel.controlsX,
					controlY(panel, false, 1),
					154,
					rowHeight,
					NavigationTableDialog.speedLabel(speed),
					true
				);
		}
		return page.build();
	}

	private static int controlY(
		ProgrammableDialogLayout panel,
		boolean receiving,
		int index
	) {
		return panel.top + DriveDialog.rowY(panel.height, receiving, index);
	}

	private CoreDialog() {}
}
