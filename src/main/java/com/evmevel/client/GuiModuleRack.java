/*
 * Client screen for configuring a module rack block. It is split into pages: page 0 picks the
 * housing texture, and pages 2 to 5 edit the settings of rack slots 0 to 3 when that slot holds
 * module kind 2. Each module page has two sub-pages, one for the route marker block and one for
 * receive channels. Rack-wide changes (housing, emit, power out) go to the server through send.
 * Module edits are held in per-slot drafts and sent through sendModule together with the slot's
 * insertion sequence. A per-tick check reloads the drafts and rebuilds the screen when the tile's
 * modules change.
 */
package com.evmevel.client;

import com.evmevel.container.ContainerModuleRack;
import com.evmevel.network.MessageModuleAutopilot;
import com.evmevel.network.MessageModuleRack;
import com.evmevel.network.PacketHandler;
import com.evmevel.rack.AutopilotModuleSettings;
import com.evmevel.redstone.ChannelList;
import com.evmevel.tiles.TileEntityModuleRack;
import com.evmevel.ui.ModuleRackDialog;

import java.io.IOException;

import net.minecraft.block.Block;
import net.minecraft.client.gui.GuiButton;
import net.minecraft.client.gui.GuiTextField;
import net.minecraft.client.renderer.RenderHelper;
import net.minecraft.init.Blocks;
import net.minecraft.item.ItemBlock;
import net.minecraft.item.ItemStack;
import net.minecraftforge.fml.client.config.GuiButtonExt;

import org.lwjgl.input.Keyboard;

public final class GuiModuleRack extends GuiMaterialPicker {
   private final TileEntityModuleRack tile;
   private HousingTextureList textures;
   private int page;
   private int modulePage;
   private int housing;
   private int knownKinds;
   private boolean emit;
   private boolean powerOut;
   private GuiTextField channels;
   private InventorySamplePicker routePicker;
   private ModuleRackDialog.Layout panel;
   /**
    * Client-side copy of each slot's settings, or null when the slot does not hold kind 2; the
    * module page for slot n is page n + 2.
    */
   private final AutopilotModuleSettings[] drafts = new AutopilotModuleSettings[4];
   /**
    * Insertion sequence seen when a draft was loaded; it is sent with each module update and
    * compared every tick to spot a module being swapped.
    */
   private final long[] sequences = new long[4];

   public GuiModuleRack(TileEntityModuleRack tile) {
      super(new ContainerModuleRack(tile));
      this.tile = tile;
      this.housing = tile.getHousingTexture();
      this.emit = tile.emitsRedstone();
      this.powerOut = tile.powerOut();
      // Starting size only; each rebuild of the screen replaces it with the layout's size.
      this.field_146999_f = 348;
      this.field_147000_g = 250;
      // Drafts must be loaded before the first rebuild, which reads them for module pages.
      this.reloadModules();
   }

   private void reloadModules() {
      this.knownKinds = this.tile.getModuleKinds();

      for (int slot = 0; slot < 4; slot++) {
         if (this.tile.moduleKind(slot) == 2) {
            this.drafts[slot] = this.tile.moduleSettings(slot);
            this.sequences[slot] = this.tile.getInsertionSequence(slot);
         } else {
            this.drafts[slot] = null;
         }
      }

      // Falls back to the texture page when the open module page's slot no longer has a draft. For
      // example, page 3 maps to slot 1; if slot 1 was emptied, drafts[1] is null and page becomes
      // 0.
      if (this.page >= 2 && this.drafts[this.page - 2] == null) {
         this.page = 0;
      }
   }

   @Override
   protected HousingTextureList materialPicker() {
      // Hides the texture list from the parent on every page except 0, since the field keeps the
      // last list built.
      return this.page == 0 ? this.textures : null;
   }

   public void func_73866_w_() {
      HousingTextureList previous = this.textures;
      this.panel = new ModuleRackDialog.Layout(this.field_146294_l, this.field_146295_m);
      this.field_146999_f = this.panel.width;
      this.field_147000_g = this.panel.height;
      super.func_73866_w_();
      // Buttons and editors are rebuilt from scratch on each call, so every toggle or page change
      // calls this method again.
      this.field_146292_n.clear();
      this.routePicker = null;
      this.channels = null;
      AutopilotModuleSettings config = this.page >= 2 ? this.drafts[this.page - 2] : null;

      for (ModuleRackDialog.Control control : this.panel.controls(
         this.knownKinds, this.page, this.modulePage, config == null ? 0 : config.activation, this.emit, this.powerOut
      )) {
         GuiButton button;
         if (control.tab) {
            button = new DialogTabButton(control.id, control.x, control.y, control.width, control.height, control.label);
         } else if (control.id == 2) {
            // The activation button is built from config, which is only set on module pages.
            button = new RedstoneActivationButton(control.id, control.x, control.y, control.width, config.activation);
         } else {
            button = new GuiButtonExt(control.id, control.x, control.y, control.width, control.height, control.label);
         }

         button.field_146124_l = control.enabled;
         this.field_146292_n.add(button);
      }

      if (this.page == 0) {
         this.textures = HousingTextureList.forHousing(
               this.field_147003_i + 12,
               this.field_147009_r + 64,
               this.panel.fullWidth,
               this.housing,
               this.panel.pickerRows,
               "evmevel:blocks/module_rack/housing"
            )
            .custom(value -> {
               this.housing = value;
               this.send();
            })
            .keepView(previous);
      } else if (config != null) {
         if (this.modulePage == 1) {
            this.channels = new GuiTextField(10, this.field_146289_q, this.field_147003_i + 12, this.field_147009_r + 100, this.panel.fullWidth, 18);
            ChannelFields.configure(this.channels);
            this.channels.func_146180_a(config.channels.toString());
         } else {
            // Only block items with metadata 0 to 15 can be picked. Picking one replaces the
            // draft, keeping channels and activation, and sends it at once.
            this.routePicker = InventorySamplePicker.hotbar(this.panel.sampleX(), this.field_147009_r + 138, GuiModuleRack::routeBlock, stack -> {
               Block block = ((ItemBlock)stack.func_77973_b()).func_179223_d();
               this.drafts[this.page - 2] = new AutopilotModuleSettings(
                  config.channels, config.activation, block.getRegistryName().toString(), stack.func_77960_j()
               );
               this.sendModule();
            });
         }
      }

      // Turned off again when the screen closes.
      Keyboard.enableRepeatEvents(true);
   }

   /**
    * Linear search over the current buttons; null when no button has that id.
    */
   GuiButton control(int id) {
      for (GuiButton button : this.field_146292_n) {
         if (button.field_146127_k == id) {
            return button;
         }
      }

      return null;
   }

   private void send() {
      PacketHandler.INSTANCE
         .sendToServer(
            new MessageModuleRack(this.field_147002_h.field_75152_c, this.tile.func_174877_v(), this.housing, this.emit).withPowerOut(this.powerOut)
         );
   }

   /**
    * Commits the channel text into the open draft. It returns false only when the text does not
    * parse, and callers then abort the navigation or save. On pages without a channel field it
    * returns true.
    */
   private boolean saveChannelDraft() {
      if (this.page >= 2 && this.channels != null) {
         ChannelList bank = ChannelFields.parse(this.channels);
         if (bank == null) {
            return false;
         } else {
            AutopilotModuleSettings old = this.drafts[this.page - 2];
            this.drafts[this.page - 2] = new AutopilotModuleSettings(bank, old.activation, old.marker, old.markerMetadata);
            return true;
         }
      } else {
         return true;
      }
   }

   private void sendModule() {
      int slot = this.page - 2;
      PacketHandler.INSTANCE
         .sendToServer(
            new MessageModuleAutopilot(this.field_147002_h.field_75152_c, this.tile.func_174877_v(), slot, this.sequences[slot], this.drafts[slot])
         );
   }

   /**
    * Ids 100 to 105 are tabs, 200 and 201 are module sub-pages, 0 toggles emit, 8 toggles power
    * out, 2 cycles activation and 1 saves and closes the screen.
    */
   protected void func_146284_a(GuiButton button) {
      if (button.field_146127_k >= 100 && button.field_146127_k <= 105) {
         if (!this.saveChannelDraft()) {
            return;
         }

         // Leaving a module page pushes its draft to the server before the page changes.
         if (this.page >= 2) {
            this.sendModule();
         }

         this.page = button.field_146127_k - 100;
         this.func_73866_w_();
      } else if (button.field_146127_k != 200 && button.field_146127_k != 201) {
         if (button.field_146127_k == 8) {
            this.powerOut = !this.powerOut;
            this.send();
            this.func_73866_w_();
         }

         if (button.field_146127_k == 0) {
            this.emit = !this.emit;
            this.send();
            this.func_73866_w_();
         } else if (button.field_146127_k == 2) {
            if (!this.saveChannelDraft()) {
               return;
            }

            AutopilotModuleSettings old = this.drafts[this.page - 2];
            // Activation cycles through three values. The channel text is saved first, so typed
            // channels are kept in the new draft.
            this.drafts[this.page - 2] = new AutopilotModuleSettings(old.channels, GuiOptionCycle.next(old.activation, 3), old.marker, old.markerMetadata);
            this.sendModule();
            this.func_73866_w_();
         } else if (button.field_146127_k == 1) {
            if (!this.saveChannelDraft()) {
               return;
            }

            if (this.page >= 2) {
               this.sendModule();
            }

            // Closes the screen after the last draft has been sent.
            this.field_146297_k.field_71439_g.func_71053_j();
         }
      } else {
         if (!this.saveChannelDraft()) {
            return;
         }

         this.sendModule();
         this.modulePage = button.field_146127_k - 200;
         this.func_73866_w_();
      }
   }

   /**
    * Accepts non-empty stacks of block items other than air whose item damage lies in 0 to 15.
    */
   private static boolean routeBlock(ItemStack stack) {
      return !stack.func_190926_b()
         && stack.func_77973_b() instanceof ItemBlock
         && ((ItemBlock)stack.func_77973_b()).func_179223_d() != Blocks.field_150350_a
         && stack.func_77960_j() >= 0
         && stack.func_77960_j() <= 15;
   }

   protected void func_73864_a(int x, int y, int button) throws IOException {
      if (this.page == 0 && this.textures != null) {
         int before = this.textures.selected();
         // A click taken by the texture list ends handling. A packet goes out only if the
         // selection actually changed.
         if (this.textures.click(x, y, button)) {
            if (before != this.textures.selected()) {
               this.housing = this.textures.selected();
               this.send();
            }

            return;
         }
      }

      if (this.routePicker == null || !this.routePicker.click(x, y, button)) {
         if (this.channels != null) {
            this.channels.func_146192_a(x, y, button);
         }

         // Right clicks on buttons 0, 2 and 8 are routed back to the button handler through the
         // cycle helper. Other clicks reach the parent.
         if (!GuiOptionCycle.rightClick(this.field_146297_k, this.field_146292_n, x, y, button, this::func_146284_a, 0, 2, 8)) {
            super.func_73864_a(x, y, button);
         }
      }
   }

   protected void func_73869_a(char character, int key) throws IOException {
      // The channel field gets keys first, then the texture search on page 0; only unused keys
      // reach the parent.
      if (this.channels == null || !this.channels.func_146201_a(character, key)) {
         if (this.page != 0 || this.textures == null || !this.textures.searchKey(character, key)) {
            super.func_73869_a(character, key);
         }
      }
   }

   public void func_73876_c() {
      super.func_73876_c();
      // A change in module kinds, or a new insertion sequence in any slot that has a draft,
      // triggers a reload and rebuild.
      boolean changed = this.knownKinds != this.tile.getModuleKinds();

      for (int i = 0; i < 4; i++) {
         if (this.drafts[i] != null && this.sequences[i] != this.tile.getInsertionSequence(i)) {
            changed = true;
         }
      }

      if (changed) {
         this.reloadModules();
         this.func_73866_w_();
      }
   }

   protected void func_146976_a(float partial, int x, int y) {
      // Fills the whole dialog rectangle with one colour before the header and the texture list
      // are drawn over it.
      this.func_73734_a(this.field_147003_i, this.field_147009_r, this.field_147003_i + this.field_146999_f, this.field_147009_r + this.field_147000_g, -300475613);
      DialogHeader.logo(this.field_147003_i, this.field_147009_r, this.field_146999_f);
      if (this.page == 0 && this.textures != null) {
         this.textures.draw(this.field_146289_q, x, y);
      }
   }

   protected void func_146979_b(int x, int y) {
      this.field_146289_q.func_78276_b("Module Rack", 12, 10, 16777215);
      if (this.page == 0) {
         this.field_146289_q.func_78276_b("Wall texture", 12, 54, 14346480);
      } else if (this.page >= 2) {
         this.field_146289_q.func_78276_b(this.modulePage == 0 ? "Route marker block" : "Receive channels", 12, 84, 14346480);
         // The warning takes the line used by the pulse hint, dropping lower on the marker
         // sub-page.
         if (this.tile.autopilotCount() > 1) {
            this.field_146289_q.func_78276_b("Only one Autonavigation Module per craft.", 12, this.modulePage == 0 ? 180 : 170, 15380326);
         } else if (this.modulePage == 0) {
            this.field_146289_q.func_78276_b("A pulse runs until the next waypoint.", 12, 180, 11184810);
         }
      }
   }

   public void func_73863_a(int x, int y, float partial) {
      this.func_146276_q_();
      super.func_73863_a(x, y, partial);
      DialogOverlay.prepare();
      if (this.channels != null) {
         this.channels.func_146194_f();
      }

      // The marker preview is drawn only when the route picker exists, which means a module page
      // on sub-page 0, so the draft index is valid.
      if (this.routePicker != null) {
         AutopilotModuleSettings config = this.drafts[this.page - 2];
         // The stored marker name is looked up as a block. If no block is found, an empty stack is
         // shown and the label falls back to the raw name.
         Block block = Block.func_149684_b(config.marker);
         ItemStack marker = block == null ? ItemStack.field_190927_a : new ItemStack(block, 1, config.markerMetadata);
         RenderHelper.func_74520_c();
         // The item is drawn between enabling and disabling GUI item lighting. The overlay state
         // is then prepared again before the text is drawn.
         this.field_146296_j.func_180450_b(marker, this.field_147003_i + 12, this.field_147009_r + 102);
         RenderHelper.func_74518_a();
         DialogOverlay.prepare();
         // Both label lines are trimmed to the layout's marker label width.
         this.field_146289_q
            .func_78276_b(
               this.field_146289_q.func_78269_a(marker.func_190926_b() ? config.marker : marker.func_82833_r(), this.panel.markerLabelWidth()),
               this.field_147003_i + 36,
               this.field_147009_r + 102,
               16777215
            );
         this.field_146289_q
            .func_78276_b(
               this.field_146289_q.func_78269_a(ModuleRackDialog.markerDetail(config.marker, config.markerMetadata), this.panel.markerLabelWidth()),
               this.field_147003_i + 36,
               this.field_147009_r + 113,
               11184810
            );
         this.routePicker.draw(x, y);
      }
   }

   public void func_146281_b() {
      super.func_146281_b();
      Keyboard.enableRepeatEvents(false);
   }
}
