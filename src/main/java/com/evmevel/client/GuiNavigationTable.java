/*
 * Edits a secured display tile from the client: a texture choice per screen surface, animation,
 * speed, redstone activation, security, and, for constructor tiles that act as drives or
 * observers, engine and scan settings. The constructor copies the tile's state into fields once.
 * func_73866_w_ rebuilds the layout and picks one of three pages: the Maxwell drive page, the
 * observer or navigation-table page, or the core surface page. The bind methods turn that page's
 * controls into buttons, a channel text field and a texture picker. Button and picker handlers
 * change only the fields, then save() sends the whole state to the server and labels() refreshes
 * the button text.
 */
package com.evmevel.client;

import com.evmevel.container.ContainerMaxwellDrive;
import com.evmevel.container.ContainerTokenSlot;
import com.evmevel.drives.DriveSettings;
import com.evmevel.drives.MaxwellModels;
import com.evmevel.drives.MaxwellSoundSynth;
import com.evmevel.navigation.NavigationScreenSettings;
import com.evmevel.navigation.NavigationSources;
import com.evmevel.network.MessageMachineDisplay;
import com.evmevel.network.MessageNavigationTable;
import com.evmevel.network.PacketHandler;
import com.evmevel.redstone.ChannelList;
import com.evmevel.tiles.TileEntityConstructor;
import com.evmevel.tiles.TileEntityNavigationTable;
import com.evmevel.tiles.TileEntitySecuredDisplay;
import com.evmevel.ui.CoreDialog;
import com.evmevel.ui.DialogControl;
import com.evmevel.ui.DialogPage;
import com.evmevel.ui.DriveDialog;
import com.evmevel.ui.NavigationTableDialog;
import com.evmevel.ui.ObserverDialog;

import java.io.IOException;

import net.minecraft.client.gui.GuiButton;
import net.minecraft.client.gui.GuiTextField;
import net.minecraft.client.renderer.GlStateManager;

import org.lwjgl.input.Keyboard;

public class GuiNavigationTable extends GuiMaterialPicker {
	private final TileEntitySecuredDisplay tile;
	private int surface;
	private final int[] choices;
	private HousingTextureList textures;
	private ProgrammableDialogLayout panel;
	private GuiTextField channels;
	private DialogPage maxwellPage;
	private DialogPage navigationPage;
	private boolean observerScanEnabled;
	private int texture;
	private int speed;
	private int allowed;
	private int behavior;
	private boolean animated;
	private boolean redstone;
	private boolean security;
	private final boolean observer;
	private final boolean drive;
	private final boolean maxwell;
	private DriveSettings engine;

	/**
	 * Index of the redstone tab: 1 for observers, otherwise worked out from the surface count and
	 * the drive flag. It is also the upper bound for the tab button ids 20 to 20 + redstoneTab().
	 */
	private int redstoneTab() {
		return observer ? 1 : CoreDialog.receivingPage(choices.length, drive);
	}

	private boolean redstonePane() {
		return surface == redstoneTab();
	}

	/**
	 * The engine pane comes right after the last surface tab, at index choices.length.
	 */
	private boolean enginePane() {
		return drive && surface == choices.length;
	}

	/**
	 * Inversion counts only for Maxwell drives; other tiles pass false, so their mode depends only
	 * on the redstone flag.
	 */
	private int activation() {
		return RedstoneActivationButton.mode(redstone, maxwell && engine.inverted);
	}

	/**
	 * The observer, drive and maxwell flags are final, so the kind of page is fixed for the life
	 * of the screen. Non-drives get DriveSettings.DEFAULT, so engine can be read without a null
	 * check. texture starts at -1 when the tile has no surfaces.
	 */
	public GuiNavigationTable(ContainerTokenSlot container) {
		super(container);
		tile = (TileEntitySecuredDisplay) container.tile;
		observer = tile instanceof TileEntityConstructor
			&& ((TileEntityConstructor) tile).observer();
		observerScanEnabled = observer
			&& ((TileEntityConstructor) tile).observerScanEnabled();
		drive = tile instanceof TileEntityConstructor
			&& ((TileEntityConstructor) tile).isDrive();
		maxwell = drive
			&& ((TileEntityConstructor) tile).maxwell();
		engine = drive
			? ((TileEntityConstructor) tile).driveSettings()
			: DriveSettings.DEFAULT;
		choices = new int[tile.surfaceCount()];
		for (int i = 0; i < choices.length; i++) choices[i] = tile.surfaceChoice(i);
		NavigationScreenSettings s = tile.screenSettings();
		texture = choices.length == 0 ? -1 : choices[0];
		speed = s.speed;
		animated = s.animated;
		redstone = s.redstone;
		security = s.security;
		allowed = tile.effectiveAllowed();
		behavior = tile.behavior;
	}

	@Override
	protected HousingTextureList materialPicker() {
		return textures;
	}

	@Override
	public void func_73866_w_() {
		// The first build reads the channels from the tile. Later rebuilds keep the field's
		// current text, so channel text that was typed but not saved survives a tab switch or
		// resize.
		String text = channels == null
			? ChannelFields.text(tile.getRedstoneChannels()) : channels.func_146179_b();
		panel = new ProgrammableDialogLayout(field_146294_l, field_146295_m);
		// The panel size must be set before super init, because super init centres the screen
		// using these size fields.
		field_146999_f = panel.width; field_147000_g = panel.height;
		super.func_73866_w_();
		// Cleared after super init, so the button list holds only the controls of the current
		// page.
		field_146292_n.clear();
		Keyboard.enableRepeatEvents(true);
		// The Maxwell page needs both a Maxwell drive and a Maxwell container. Otherwise a Maxwell
		// drive falls through to the core page.
		if (maxwell && field_147002_h instanceof ContainerMaxwellDrive) {
			bindMaxwell(text);
			return;
		}
		if (observer || tile instanceof TileEntityNavigationTable) {
			bindNavigationPage(observer
				? ObserverDialog.page(panel.shared(), redstonePane(), observerScanEnabled, redstone, text)
				: NavigationTableDialog.page(
					panel.shared(), redstonePane(), text, redstone, animated, speed), text);
			return;
		}
		String[] labels = new String[choices.length];
		for (int i = 0; i < labels.length; i++) labels[i] = tile.surfaceLabel(i);
		bindNavigationPage(CoreDialog.page(panel.shared(), surface, labels,
			drive, animated, speed, redstone,
			engine.inverted, engine.levels, text), text);
	}

	/**
	 * If channels is still null, a hidden placeholder field is created so later ticks, drawing and
	 * save() never meet null. A FIELD control on the page replaces it with a visible field.
	 */
	private void bindNavigationPage(DialogPage page, String draft) {
		navigationPage = page;
		if (channels == null) {
			channels = new GuiTextField(6, field_146289_q, 0, 0, 0, 0);
			ChannelFields.configure(channels);
		}
		channels.func_146180_a(draft); channels.func_146189_e(false); channels.func_146195_b(false);
		HousingTextureList previous = textures;
		// Reset to null so a page without a PICKER leaves no picker behind. The background then
		// draws the observer status or the empty-surfaces message instead. The old picker goes to
		// keepView so its scroll position survives the rebuild.
		textures = null;
		for (DialogControl control : navigationPage.controls()) {
			switch (control.kind) {
				case PICKER:
					textures = HousingTextureList.forDisplay(control.x, control.y,
							control.width, texture, 2, tile.nativeArtwork())
							.visibleRows(control.height / 22).keepView(previous)
							.custom((value)->{choose(value);save();});
					// Navigation tables get an extra picker entry that stores the choice -5.
					if (tile instanceof TileEntityNavigationTable)
						textures.navigation(()->{choose(-5);save();});
					break;
				case FIELD:
					channels = ForgeDialogWidgets.field(control, field_146289_q, 768);
					ChannelFields.configure(channels);
					channels.func_146180_a(draft);
					break;
				case BUTTON: case ACTIVATION: case TAB:
					GuiButton button = ForgeDialogWidgets.button(control);
					// Control 1 becomes the redstone activation button and control 16 the engine
					// inversion button (mode 2 when inverted, 1 otherwise).
					if (control.id == 1)
						button = RedstoneActivationButton.from(button, activation());
					else if (control.id == 16)
						button = RedstoneActivationButton.from(
							button, "Engine", engine.inverted ? 2 : 1);
					field_146292_n.add(button);
					break;
				default: break;
			}
		}
		labels();
	}

	/**
	 * Builds the drive page from the current engine settings, fuel and activity. LABEL controls
	 * are not added as buttons; func_146979_b draws them instead.
	 */
	private void bindMaxwell(String draft) {
		TileEntityConstructor drive = (TileEntityConstructor) tile;
		maxwellPage = DriveDialog.page(panel.shared(), redstonePane(), engine.model,
			engine.sound, engine.tone, engine.rumble, engine.volume,
			previewing(), activation(), engine.levels,
			drive.maxwellFuel(), drive.maxwellCapacity(),
			drive.maxwellActiveLevel(), draft);
		if (channels == null) channels = new GuiTextField(6, field_146289_q, 0, 0, 0, 0);
		channels.func_146189_e(false);
		for (DialogControl c : maxwellPage.controls()) {
			if (c.kind == DialogControl.Kind.LABEL) continue;
			if (c.kind == DialogControl.Kind.FIELD) {
				channels = ForgeDialogWidgets.field(c, field_146289_q, 768);
				ChannelFields.configure(channels);
				channels.func_146180_a(draft);
			} else field_146292_n.add(c.kind == DialogControl.Kind.SLIDER
					? soundSlider(c) : ForgeDialogWidgets.button(c));
		}
		// Sets the draft again so that, when the page has no FIELD control, the placeholder still
		// holds the text the next rebuild reads back.
		channels.func_146180_a(draft);
	}
	GuiButton control(int id) {
		for (GuiButton b : field_146292_n) if (b.field_146127_k == id) return b;
		return null;
	}
	/**
	 * Requires that the button exists; control() returns null when no button has that id.
	 */
	int controlY(int id) {
		return control(id).field_146129_i - panel.top;
	}
	private void labels() {
		// The drive page bakes state into its controls, so it is rebuilt instead of relabelled.
		// bindMaxwell never calls labels(), so this does not recurse.
		if (maxwellPage != null) { func_73866_w_(); return; }
		for (GuiButton b : field_146292_n) switch (b.field_146127_k) {
			case 1: RedstoneActivationButton activation = (RedstoneActivationButton) b;
				// On Maxwell drives, mode 0 gets the label "Disabled".
				if (maxwell) activation.setMode(activation(), "Disabled");
				else activation.setMode(activation()); break;
			case 2: b.field_146126_j = tile.supportsSecurity()
				? "Security: " + (security?"Enabled":"Disabled") : "Security: No mount"; break;
			case 3: b.field_146126_j = animated ? "Animated" : "Static"; break;
			case 4: b.field_146126_j = NavigationTableDialog.speedLabel(speed); break;
			case 9: b.field_146126_j = maxwell
				? (engine.levels ? "Signal: Analog" : "Signal: Digital")
				: CoreDialog.brightness(engine.levels); break;
			case 16: ((RedstoneActivationButton) b).setMode(engine.inverted ? 2 : 1); break;
			case 92: b.field_146126_j = ObserverDialog.scanLabel(observerScanEnabled); break;
			case 93: b.field_146126_j = "Purge Tank"; break;
			case 94: b.field_146126_j = "Model: " + MaxwellModels.label(engine.model); break;
			case 95: b.field_146126_j = "Sound: " + MaxwellSoundSynth.label(engine.sound); break;
			case 99: b.field_146126_j = "Preview: " + (previewing()?"On":"Off");
				// Preview can be pressed only while a sound is selected (sound != 0).
				b.field_146124_l = engine.sound != 0; break;
		}
	}
	private void choose(int choice) {
		texture = choice;
		// Records the choice for the selected surface. With no surfaces, only texture changes.
		if (choices.length > 0) choices[surface] = choice;
	}
	private void save() {
		ChannelList list = ChannelList.parse(channels.func_146179_b());
		// Invalid channel text is tinted and not sent
		if (list == null) { channels.func_146193_g(0xFF7777); return; }
		channels.func_146193_g(0xFFFFFF);
		NavigationScreenSettings settings = new NavigationScreenSettings(
			tile instanceof TileEntityConstructor ? -1 : texture, animated, speed, redstone, security);
		if (tile instanceof TileEntityConstructor) PacketHandler.INSTANCE.sendToServer(new MessageMachineDisplay(
			field_147002_h.field_75152_c, settings,
			choices, 0x7F, 0, list).withDrive(drive ? engine : null)
				.withObserverScan(tile instanceof TileEntityConstructor && ((TileEntityConstructor) tile).observer() ? Boolean.valueOf(observerScanEnabled) : null));
		else PacketHandler.INSTANCE.sendToServer(new MessageNavigationTable(field_147002_h.field_75152_c, settings, allowed, behavior, list));
	}
	@Override protected void func_146284_a(GuiButton b) {
		// Tab buttons carry ids 20 + tab index. For an observer, redstoneTab() is 1, so ids 20 and
		// 21 are tabs, and pressing 21 sets surface 1, the redstone pane. texture is reloaded only
		// for a real surface.
		if (b.field_146127_k >= 20 && b.field_146127_k <= (20 + redstoneTab())) {
			surface = b.field_146127_k - 20;
			if (surface < choices.length) texture = choices[surface];
			func_73866_w_();
			return;
		}
		switch (b.field_146127_k) {
			case 1: cycleActivation(); break;
			case 2: security = !security; break;
			case 3: animated = !animated; break;
			case 4: speed = GuiOptionCycle.next(speed, 3); break;
			// Closes the screen without saving.
			case 7: field_146297_k.field_71439_g.func_71053_j(); return;
			case 9: engine = engine.withLevels(!engine.levels); break;
			case 16: engine = engine.withInverted(!engine.inverted); break;
			case 92: observerScanEnabled = !observerScanEnabled; break;
			// Sends container button 1 to the server and returns without saving.
			case 93: field_146297_k.field_71442_b
					.func_78756_a(field_147002_h.field_75152_c, 1); return;
			case 94: engine = engine.withModel(GuiOptionCycle.next(engine.model, 3)); break;
			case 95: engine = engine.withSound(GuiOptionCycle.next(engine.sound, 3),
					engine.tone, engine.rumble, engine.volume); if (engine.sound == 0 && previewing()) MaxwellSoundPlayer.preview = null; break;
			// Toggling the preview only relabels; nothing is saved.
			case 99: MaxwellSoundPlayer.preview = previewing() ? null : (TileEntityConstructor) tile;
				labels(); return;
			// Unknown ids return before save().
			default: return;
		}
		save(); labels();
	}
	private void cycleActivation() {
		// Non-Maxwell tiles just toggle redstone. Maxwell drives cycle three modes: 0 is off, 1 is
		// on, 2 is on and inverted. For example, stepping forward from 1 gives 2, which sets
		// redstone true and inverted true.
		if (!maxwell) { redstone = !redstone; return; }
		int next = GuiOptionCycle.next(activation(), 3);
		redstone = next != 0; engine = engine.withInverted(next == 2);
	}
	@Override protected void func_73864_a(int x, int y, int button) throws IOException {
		// A right click on these ids runs func_146284_a with the cycle stepping backwards.
		if (GuiOptionCycle.rightClick(
			field_146297_k, field_146292_n, x, y, button, this::func_146284_a,
			1, 3, 4, 9, 16, 92, 94, 95
		)) return;
		if (textures != null && textures.click(x, y, button)) {
			// Picker sentinel entries map to the special choices -1 and -2
			if (textures.picked()) {int choice=textures.selected();choose(choice==0x0FFFFFFE?-1:choice==0x0FFFFFFD?-2:choice);save();}
			return;
		}
		// The channel field takes clicks only while the redstone pane is shown.
		if (redstonePane()) channels.func_146192_a(x, y, button);
		super.func_73864_a(x, y, button);
	}
	@Override protected void func_73869_a(char ch, int key) throws IOException {
		// Each keystroke the field accepts triggers save(), so a valid channel list is sent as it
		// is typed.
		if (redstonePane() && channels.func_146201_a(ch, key)) save();
		else super.func_73869_a(ch, key);
	}
	@Override public void func_73876_c() { channels.func_146178_a(); }
	@Override public void func_146281_b() {
		Keyboard.enableRepeatEvents(false);
		// Stops the preview only if it belongs to this tile.
		if (previewing()) MaxwellSoundPlayer.preview = null;
		super.func_146281_b();
	}
	/**
	 * Returns the settings being edited, not the tile's stored ones.
	 */
	DriveSettings previewSettings() { return engine; }
	/**
	 * Compares by reference with this screen's tile.
	 */
	private boolean previewing() {
		return MaxwellSoundPlayer.preview != null
			&& MaxwellSoundPlayer.preview == tile;
	}
	private GuiButton soundSlider(DialogControl control) {
		int id = control.id;
		int value = id == 96 ? engine.tone : id == 97 ? engine.rumble : engine.volume;
		// Keeps the label up to and including its last space; for example "Tone 7" gives the
		// prefix "Tone ". The slider range is 0 to 15.
		String prefix = control.label.substring(0, control.label.lastIndexOf(' ')+1);
		return ForgeDialogWidgets.slider(
			control, 0, 15, value, prefix,
			(next) -> {
				int tone = id == 96 ? next : engine.tone;
				int rumble = id == 97 ? next : engine.rumble;
				int volume = id == 98 ? next : engine.volume;
				// Drag events that leave all three values unchanged return early, so no repeated
				// packet is sent.
				if (tone == engine.tone && rumble == engine.rumble
					&& volume == engine.volume)
					return;
				engine = engine.withSound(engine.sound, tone, rumble, volume);
				save();
			}
		);
	}
	@Override protected void func_146976_a(float partial, int x, int y) {
		// Fills the whole panel, then a 26-pixel header band with the logo.
		func_73734_a(field_147003_i, field_147009_r, field_147003_i + field_146999_f, field_147009_r + field_147000_g, 0xFF19232C);
		func_73734_a(field_147003_i, field_147009_r, field_147003_i + field_146999_f, field_147009_r + 26, 0xFF304858);
		DialogHeader.logo(field_147003_i, field_147009_r, field_146999_f, 26);
		if (textures != null) textures.draw(field_146289_q, x, y);
		else if (observer && !redstonePane()) {
			TileEntityConstructor observer = (TileEntityConstructor) tile;
			// The observer status is drawn at control 94's position; the foreground pass skips
			// that control.
			DialogControl status = navigationPage.control(94);
			int statusY = status.y;
			if (observer.observerPowered())
				field_146289_q.func_78276_b(ObserverDialog.powerLabel(
					observer.activity() == 2),
					status.x, statusY, 0xABCFE8);
			else for (String line : ObserverDialog.UNPOWERED) {
				field_146289_q.func_78276_b(line, status.x, statusY, 0xFFBF83);
				// Unpowered notice lines are stacked 12 pixels apart.
				statusY += 12;
			}
		} else if (!enginePane() && !redstonePane())
			field_146289_q.func_78276_b("No screen surfaces", panel.listX, panel.top + 38, 0xABCFE8);
	}
	@Override protected void func_146979_b(int x, int y) {
		field_146289_q.func_78276_b(tile.func_145838_q().func_149732_F(), 12, 10, 0xFFFFFF);
		if (maxwellPage != null) {
			TileEntityConstructor drive = (TileEntityConstructor) tile;
			for (DialogControl c : maxwellPage.controls()) if (c.kind == DialogControl.Kind.LABEL) {
				// Control positions are absolute, so the screen offset is subtracted in this
				// foreground pass. Label 101 shows live fuel, 102 live activity, and 104 is drawn
				// in white.
				String text = c.id == 101
					? "Fuel  "+drive.maxwellFuel()+" / "+drive.maxwellCapacity()+" mB"
					: c.id == 102 ? DriveDialog.activity(drive.maxwellActiveLevel()) : c.label;
				field_146289_q.func_78279_b(text, c.x-field_147003_i, c.y-field_147009_r,
					c.width, c.id == 104 ? 0xFFFFFF : 0xABCFE8);
			}
			return;
		}
		if (navigationPage != null) for (DialogControl control : navigationPage.controls()) if (
			control.kind == DialogControl.Kind.LABEL && control.id != 94) {
			// On observers, label 95 shows the live scan radius instead of its fixed text.
			boolean radius = observer && control.id == 95;
			String label = radius
				? ObserverDialog.radiusLabel(NavigationSources.radius(
					(TileEntityConstructor) tile))
				: control.label;
			// Label 31 wraps to the control width; other labels draw on a single line.
			if (control.id == 31) {
				field_146289_q.func_78279_b(label, control.x-field_147003_i, control.y-field_147009_r,
					control.width, 0xABCFE8);
			} else field_146289_q.func_78276_b(label, control.x-field_147003_i,
				control.y-field_147009_r, radius ? 0xABCFE8 : 0xFFFFFF);
		}
	}
	@Override public void func_73863_a(int x, int y, float partial) {
		// Lighting and depth are turned off before the channel field and the hovered tooltip are
		// drawn.
		func_146276_q_(); super.func_73863_a(x, y, partial); GlStateManager.func_179140_f(); GlStateManager.func_179097_i();
		channels.func_146194_f(); func_191948_b(x, y);
	}
	@Override public boolean func_73868_f() { return false; }
}
