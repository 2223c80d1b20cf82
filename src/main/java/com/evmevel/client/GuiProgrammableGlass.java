/*
 * Client dialog that edits a programmable glass block entity: it mirrors the tile's settings in a
 * GlassDialog.State, rebuilds every button from scratch in func_73866_w_ after each change, and
 * pushes changes to the server as packets. It shows one of three views. A navigation page is only
 * reachable when the block supports a flat vehicle display and that display is set to -5. A frame
 * page is used when the state reports framePage(). Otherwise the texture list and appearance
 * controls are shown. Button presses are dispatched in a fixed priority order in func_146284_a.
 * Sloped corner blocks keep their size and slope in separate fields and send them with their own
 * message.
 */
package com.evmevel.client;

import com.evmevel.blocks.BlockProgrammableCornerGlass;
import com.evmevel.blocks.GlassVehicleDisplayHit;
import com.evmevel.container.ContainerProgrammableGlass;
import com.evmevel.network.MessageCornerGlassGeometry;
import com.evmevel.network.MessageGlassVehicleDisplay;
import com.evmevel.network.MessageProgrammableGlass;
import com.evmevel.network.PacketHandler;
import com.evmevel.render.DiagonalCornerRules;
import com.evmevel.tiles.TileEntityProgrammableGlass;
import com.evmevel.ui.DialogControl;
import com.evmevel.ui.GlassDialog;

import java.io.IOException;

import net.minecraft.block.state.IBlockState;
import net.minecraft.client.gui.GuiButton;
import net.minecraft.client.resources.I18n;

public final class GuiProgrammableGlass extends GuiMaterialPicker {
   private final TileEntityProgrammableGlass tile;
   /**
    * Replaced wholesale by the results of its own methods, or rebuilt from the tile after a
    * texture-join action; it is never edited in place here.
    */
   private GlassDialog.State state;
   private final GlassNavigationSettingsPane navigation;
   /**
    * Set only by button 274. It is cleared by a page tab, or on rebuild when the navigation tabs
    * are not offered.
    */
   private boolean navigationPage;
   /**
    * Recreated on every rebuild; the previous list is handed to keepView so the new one can carry
    * its view over.
    */
   private HousingTextureList textures;
   /**
    * Created lazily on the first frame-page rebuild and reused afterwards.
    */
   private FrameAppearancePane framePane;
   /**
    * Button ids checked by cornerAction and also listed for right-click handling in func_73864_a.
    */
   static final int CORNER_SIZE = 270;
   static final int CORNER_SLOPE = 271;
   /**
    * The corner fields are loaded only for sloped corner blocks; for any other block they stay 0
    * and false.
    */
   private int cornerSize;
   private boolean cornerInverted;
   private boolean cornerFar;

   public GuiProgrammableGlass(TileEntityProgrammableGlass tile) {
      super(new ContainerProgrammableGlass(tile));
      this.tile = tile;
      this.navigation = new GlassNavigationSettingsPane(tile.func_174877_v());
      this.state = new GlassDialog.State(tile.getShade(), tile.getTint(), tile.getMaterial(), tile.getTextureLayout(),
              tile.isJoin(), tile.isFramed(), tile.isStretch());
      readCorner();
   }

   @Override
   protected HousingTextureList materialPicker() {
      // The picker depends on the view: null on the navigation page, the frame pane's picker on a
      // frame page once that pane exists, and otherwise the texture list.
      return navigationPage ? null : state.framePage() && framePane != null ? framePane.picker() : textures;
   }

   @Override
   public void func_73866_w_() {
      // The size is set before super.func_73866_w_ so the base class positions the panel with the
      // new width and height.
      ProgrammableDialogLayout layout = new ProgrammableDialogLayout(this.field_146294_l, this.field_146295_m);
      this.field_146999_f = layout.width;
      this.field_147000_g = layout.height;
      super.func_73866_w_();
      // Every call rebuilds the full button list, so the old buttons are dropped first.
      this.field_146292_n.clear();
      com.evmevel.ui.ProgrammableDialogLayout shared = layout.shared();
      boolean supportsDisplay = GlassVehicleDisplayHit.flatSupported(this.tile.func_145831_w().func_180495_p(this.tile.func_174877_v()));
      if (supportsDisplay && this.tile.getVehicleDisplay() == -5) {
         // The highlighted tab id is 274 for navigation; otherwise it is 196 plus the page, so
         // page 1 highlights 197.
         navigation.tabs(layout, field_146292_n, 196, 197,
                 navigationPage ? 274 : 196 + state.page);
         if (navigationPage) {
            navigation.open(layout, this.field_146289_q, tile.getNavigationChannels());
            this.addControl(GlassDialog.done(shared, "Done"));
            // The navigation page shows only its own pane and Done, with no texture list or
            // appearance controls.
            return;
         }
      } else {
         // When navigation tabs are not offered, a stale flag must not keep the dialog on a page
         // it cannot show.
         this.navigationPage = false;
         for (GlassDialog.Control control : GlassDialog.tabs(shared, state)) {
            this.addControl(control);
         }
      }
      navigation.close();
      this.textures = HousingTextureList.forGlassMaterials(state.size, shared.listX, GlassDialog.listY(shared),
              GlassDialog.listWidth(shared), state.shade, state.material).visibleRows(GlassDialog.listRows(shared)).keepView(this.textures);
      if (supportsDisplay) {
         if (tile.showsVehicleDisplay()) {
            this.textures.setSelected(this.tile.getVehicleDisplay());
         }
         // Picking a vehicle entry routes to chooseDisplay. Picking the navigation entry stores
         // -5, so the next rebuild offers the navigation tabs.
         this.textures.vehicle(this::chooseDisplay).navigation(() -> {
            chooseDisplay(-5);
         });
      }
      if (!state.framePage()) {
         for (GlassDialog.Control control : GlassDialog.body(shared, state)) {
            if (!control.visible) {
               this.addControl(control);
            }
         }
         for (DialogControl control : GlassDialog.appearance(shared,
                 state,
                 tile.textureJoin(),
                 diagonalCorner(),
                 cornerSize,
                 (cornerInverted ? 4 : 0) | (cornerFar ? 8 : 0),
                 GlassPlaybackPane.available(state.material),
                 tile.glassPlayback.mode(),
                 tile.glassPlayback.speed(),
                 key -> I18n.func_135052_a("gui.evmevel.selector." + key))) {
            this.field_146292_n.add(ForgeDialogWidgets.button(control));
         }
      } else {
         if (framePane == null) {
            framePane = new FrameAppearancePane(this, tile, () -> {
               // The framed toggle reads the tile's current value rather than the state, then
               // pushes the whole state.
               this.state = state.withFramed(!this.tile.isFramed());
               send();
            }, () -> this.tile.isFramed());
         }
         // The glass face index is the page minus one, so page 1 edits face 0.
         framePane.initGlassFace(state.page - 1, shared, field_146292_n);
      }
      this.addControl(GlassDialog.done(shared, "Done"));
   }

   private boolean diagonalCorner() {
      IBlockState placed = tile.func_145831_w().func_180495_p(tile.func_174877_v());
      return placed.func_177230_c() instanceof BlockProgrammableCornerGlass
              && ((BlockProgrammableCornerGlass) placed.func_177230_c()).sloped();
   }

   private void readCorner() {
      if (!diagonalCorner()) {
         return;
      }
      IBlockState placed = tile.func_145831_w().func_180495_p(tile.func_174877_v());
      // The slope bits come from the placed block's metadata. The size comes from the tile's
      // corner mode.
      int meta = placed.func_177230_c().func_176201_c(placed);
      cornerSize = tile.getCornerMode();
      // Bit 4 marks an inverted slope, bit 8 the far triangle
      cornerInverted = (meta & 4) != 0;
      cornerFar = (meta & 8) != 0;
   }

   private boolean cornerAction(GuiButton button) {
      if (button.field_146127_k != CORNER_SIZE && button.field_146127_k != CORNER_SLOPE) {
         return false;
      }
      if (button.field_146127_k == CORNER_SIZE) {
         // The size steps in the direction GuiOptionCycle reports for the current click.
         cornerSize = DiagonalCornerRules.nextSize(cornerSize, GuiOptionCycle.direction());
      } else {
         // toggleSlope works on the packed bits and the current size; its result is unpacked back
         // into the two flags.
         int meta = DiagonalCornerRules.toggleSlope((cornerInverted ? 4 : 0)
                 | (cornerFar ? 8 : 0), cornerSize);
         cornerInverted = (meta & 4) != 0;
         cornerFar = (meta & 8) != 0;
      }
      // Only the GUI fields and the server hear about the new geometry. The rebuild then shows the
      // updated values.
      PacketHandler.INSTANCE.sendToServer(new MessageCornerGlassGeometry(tile.func_174877_v(), cornerSize, cornerInverted, cornerFar));
      this.func_73866_w_();
      return true;
   }

   private void addControl(GlassDialog.Control control) {
      GuiButton button = ForgeDialogWidgets.button(control);
      // The button is added even when it is hidden, so it keeps its place in the list.
      button.field_146125_m = control.visible;
      this.field_146292_n.add(button);
   }

   void chooseDisplay(int choice) {
      // The tile is updated locally first so the immediate rebuild sees the new display value.
      this.tile.setVehicleDisplay(choice);
      PacketHandler.INSTANCE.sendToServer(new MessageGlassVehicleDisplay(this.tile.func_174877_v(), choice));
      this.func_73866_w_();
   }

   void choose(int choice) {
      // Choosing a material first resets an active vehicle display to 0, both locally and on the
      // server.
      if (this.tile.showsVehicleDisplay()) {
         this.tile.setVehicleDisplay(0);
         PacketHandler.INSTANCE.sendToServer(new MessageGlassVehicleDisplay(this.tile.func_174877_v(), 0));
      }
      // The list selection is synced only when it differs from the choice.
      if (this.textures != null && this.textures.selected() != choice) {
         this.textures.setSelected(choice);
      }
      state = state.choose(choice, 268435456);
      send();
      this.func_73866_w_();
   }

   private void send() {
      // The tile is configured locally before the packet is sent, so the rebuild reflects the
      // change without waiting for the server.
      tile.configure(state.size, state.shade, state.material, state.layout, state.join, state.tint, state.framed, -1, 1);
      PacketHandler.INSTANCE.sendToServer(new MessageProgrammableGlass(tile.func_174877_v(), state.size, state.shade, state.join)
              .withAppearance(state.tint, state.framed).withMaterial(state.material).withTextureLayout(state.layout)
              .withPlayback(tile.glassPlayback.mode(), tile.glassPlayback.speed()));
   }

   /**
    * The handlers run in a fixed order, and each one returns once it claims the button. Anything
    * unclaimed falls through to a generic state action that is sent to the server.
    */
   protected void func_146284_a(GuiButton button) {
      if (button.field_146127_k == 274) {
         navigationPage = true;
         this.func_73866_w_();
         return;
      }
      // A page tab pressed on the navigation page leaves navigation and switches page without
      // sending anything.
      if (navigationPage && GlassDialog.isPage(button.field_146127_k)) {
         navigationPage = false;
         state = state.action(button.field_146127_k, GuiOptionCycle.direction());
         this.func_73866_w_();
         return;
      }
      if (navigationPage && button.field_146127_k == 2) {
         // Button 2 closes the screen by closing the player's open container.
         field_146297_k.field_71439_g.func_71053_j();
         return;
      }
      if (cornerAction(button)) {
         return;
      }
      if (TextureJoinPane.action(button, tile)) {
         // TextureJoinPane changes the tile directly, so the state is re-read from the tile to
         // stay in step.
         state = new GlassDialog.State(tile.getShade(), tile.getTint(), tile.getMaterial(), tile.getTextureLayout(),
                 tile.isJoin(), tile.isFramed(), tile.isStretch());
         this.func_73866_w_();
         return;
      }
      if (GlassPlaybackPane.action(button, tile.glassPlayback)) {
         send();
         this.func_73866_w_();
         return;
      }
      if (state.framePage() && framePane.action(button)) {
         return;
      }
      // Page changes only move between views, so nothing is sent.
      if (GlassDialog.isPage(button.field_146127_k)) {
         state = state.action(button.field_146127_k, GuiOptionCycle.direction());
         this.func_73866_w_();
         return;
      }
      if (button.field_146127_k == 2) {
         field_146297_k.field_71439_g.func_71053_j();
         return;
      }
      // Any other id is treated as a state option that cycles in the current direction.
      state = this.state.action(button.field_146127_k, GuiOptionCycle.direction());
      send();
      this.func_73866_w_();
   }

   @Override
   protected void func_73864_a(int x, int y, int button) throws IOException {
      // On the navigation and frame pages, their panes get the click first. The base class sees it
      // only if the pane does not consume it.
      if (navigationPage) {
         if (!navigation.click(x, y, button)) {
            super.func_73864_a(x, y, button);
         }
         return;
      }
      if (state.framePage()) {
         if (!framePane.click(x, y, button)) {
            super.func_73864_a(x, y, button);
         }
         return;
      }
      // For the listed button ids, right-clicks are routed through func_146284_a by
      // GuiOptionCycle.
      if (GuiOptionCycle.rightClick(field_146297_k, field_146292_n, x, y, button, this::func_146284_a,
              0,
              3,
              4,
              5,
              6,
              240,
              241,
              CORNER_SIZE,
              CORNER_SLOPE)) {
         return;
      }
      if (this.textures.click(x, y, button)) {
         // A click the list handles changes the material only when the list reports a pick.
         if (this.textures.picked()) {
            choose(this.textures.selected());
         }
         return;
      }
      super.func_73864_a(x, y, button);
   }

   @Override
   protected void func_73869_a(char ch, int key) throws IOException {
      // On the navigation page, its pane gets keys first; the base class gets the rest.
      if (!navigationPage || !navigation.key(ch, key)) {
         super.func_73869_a(ch, key);
      }
   }

   @Override
   public void func_73876_c() {
      super.func_73876_c();
      if (navigationPage) {
         navigation.update();
      }
   }

   @Override
   public void func_146281_b() {
      // The navigation pane is closed as well when the screen goes away.
      navigation.close();
      super.func_146281_b();
   }

   /**
    * Left empty because func_73863_a draws the whole background itself.
    */
   protected void func_146976_a(float partial, int x, int y) {
   }

   @Override
   public void func_73863_a(int x, int y, float partial) {
      // The draw order is the backdrop, panel, header bar and title, then the active view's pane
      // and the logo. Buttons are drawn last by super.
      func_146276_q_();
      func_73734_a(this.field_147003_i, this.field_147009_r, this.field_147003_i + this.field_146999_f,
              this.field_147009_r + this.field_147000_g, 0xFF101012);
      func_73734_a(this.field_147003_i, this.field_147009_r, this.field_147003_i + this.field_146999_f,
              this.field_147009_r + 24, 0xFF202028);
      this.field_146289_q.func_78276_b("Programmable Glass", this.field_147003_i + 8, this.field_147009_r + 8,
              0xFFFFFFFF);
      if (navigationPage) {
         navigation.draw(field_146289_q);
      } else if (state.framePage()) {
         framePane.draw(x, y);
      } else {
         this.textures.draw(this.field_146289_q, x, y);
      }
      DialogHeader.logo(field_147003_i, field_147009_r, field_146999_f);
      super.func_73863_a(x, y, partial);
   }

   public boolean func_73868_f() {
      // Returning false keeps the game running while the dialog is open.
      return false;
   }
}
