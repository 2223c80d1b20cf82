package com.evmevel.programmer.client;

import com.evmevel.client.DialogTabButton;
import com.evmevel.client.TurntableRenderState;
import com.evmevel.client.VehicleShapeRenderer;
import com.evmevel.items.ModItems;
import com.evmevel.network.PacketHandler;
import com.evmevel.programmer.ChipJournal;
import com.evmevel.programmer.ProgrammerContainer;
import com.evmevel.programmer.ProgrammerMessage;
import com.evmevel.programmer.ProgrammerTile;
import com.evmevel.ui.ProgrammerDialog;
import com.evmevel.vehicle.VehicleChip;
import com.evmevel.vehicle.VehicleShape;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import javax.imageio.ImageIO;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiButton;
import net.minecraft.client.gui.GuiScreen;
import net.minecraft.client.gui.GuiTextField;
import net.minecraft.client.gui.ScaledResolution;
import net.minecraft.client.gui.inventory.GuiContainer;
import net.minecraft.client.renderer.GlStateManager;
import net.minecraft.client.shader.Framebuffer;
import net.minecraft.inventory.Container;
import net.minecraft.inventory.Slot;
import net.minecraft.item.ItemStack;
import net.minecraft.util.ChatAllowedCharacters;
import net.minecraft.util.ScreenShotHelper;

import org.lwjgl.input.Keyboard;
import org.lwjgl.input.Mouse;

public class GuiProgrammer extends GuiContainer {
    private final ProgrammerContainer container;
    private GuiTextField title;
    private final String[] pages = new String[8]; private boolean vehicle, journal, editing, selectedAll, journalPage; private int page, cursor, scroll, draftDelay, scrollbarDragOffset;
    private boolean draggingScrollbar; private String lastSentDraft, observedDraft; private ItemStack input = ItemStack.field_190927_a, output = ItemStack.field_190927_a;
    private GuiButton type, previous, next, done, program, copy, inventoryTab, journalTab; private final GuiButton[] controls = new GuiButton[9];

    public GuiProgrammer(ProgrammerContainer container) { super(container); this.container = container; field_146999_f = 252; field_147000_g = 228; load(); }
    private void load() {
        if (!ItemStack.func_77989_b(input, container.tile.func_70301_a(1)) && ChipJournal.journal(container.tile.func_70301_a(1))) journalPage = true;
        vehicle = container.tile.vehicle && ChipJournal.isChip(container.tile.func_70301_a(1));
        journal = container.tile.journal && ChipJournal.isChip(container.tile.func_70301_a(1));
        System.arraycopy(container.tile.pages, 0, pages, 0, pages.length);
        cursor = pages[page].length(); input = container.tile.func_70301_a(1).func_77946_l(); output = container.tile.func_70301_a(2).func_77946_l();
        if (title != null) title.func_146180_a(container.tile.title);
    }
    @Override public void func_73866_w_() {
        String oldTitle = title == null ? container.tile.title : title.func_146179_b(); field_147000_g = ProgrammerDialog.height(field_146295_m); super.func_73866_w_(); field_146292_n.clear(); Keyboard.enableRepeatEvents(true);
        title = new GuiTextField(0, field_146289_q, field_147003_i + 49, field_147009_r + 104, 188, 18); title.func_146203_f(40); title.func_146180_a(oldTitle);
        for (ProgrammerDialog.Control control : ProgrammerDialog.controls(field_147003_i, field_147009_r, field_147000_g, page, journalPage,
                ChipJournal.isChip(container.tile.func_70301_a(1)), vehicle, journal, container.tile.canProgram(journal || vehicle),
                container.tile.canCopy())) {
            GuiButton button = control.tab ? new DialogTabButton(control.id, control.x, control.y, control.width, control.height, control.label)
                    : new GuiButton(control.id, control.x, control.y, control.width, control.height, control.label);
            controls[control.id] = button; field_146292_n.add(button);
            switch (control.id) {
                case 0: type = button; break; case 1: previous = button; break; case 2: next = button; break;
                case 4: program = button; break; case 5: inventoryTab = button; break; case 6: journalTab = button; break;
                case 7: done = button; break; case 8: copy = button; break; default: throw new IllegalStateException("Unknown Programmer control");
            }
        }
        refresh(); if (lastSentDraft == null) lastSentDraft = observedDraft = draftKey();
    }
    private int extraHeight() { return ProgrammerDialog.extra(field_147000_g); } private int paperBottom() { return ProgrammerDialog.paperBottom(field_147000_g); }
    private int visibleLines() { return ProgrammerDialog.visibleLines(field_147000_g); }
    private List<String> paperLines() {
        return field_146289_q.func_78271_c(ProgrammerDialog.paperText(ChipJournal.isChip(container.tile.func_70301_a(1)),
                journal, pages[page]), 202);
    }
    private int maxScroll() { return Math.max(0, paperLines().size() - visibleLines()); }
    private int thumbHeight() { return Math.max(10, (paperBottom() - 126) * visibleLines() / Math.max(visibleLines(), paperLines().size())); }
    private int thumbTop() { int travel = paperBottom() - 126 - thumbHeight(); return 126 + (maxScroll() == 0 ? 0 : travel * scroll / maxScroll()); }

    // Maps the thumb position along the track back to a scroll offset.
    private void dragScrollbar(int y) {
        int travel = paperBottom() - 126 - thumbHeight();
        scroll = travel <= 0 ? 0 : Math.round((float) Math.max(0, Math.min(travel, y - field_147009_r - 126 - scrollbarDragOffset)) * maxScroll() / travel);
    }

    // Finds the text index whose rendered position on the clicked row is closest to the click.
    private int cursorAt(int x, int y) {
        String value = pages[page]; int wantedRow = scroll + Math.max(0, (y - field_147009_r - 126 - 2) / 9); int wantedX = Math.max(0, x - field_147003_i - 20);
        int best = value.length(), distance = Integer.MAX_VALUE;
        for (int index = 0; index <= value.length(); index++) {
            List<String> prefix = field_146289_q.func_78271_c(value.substring(0, index) + "_", 202); int row = prefix.size() - 1; if (row != wantedRow) continue;
            int column = field_146289_q.func_78256_a(prefix.get(row)) - field_146289_q.func_78256_a("_"); int gap = Math.abs(column - wantedX);
            if (gap < distance) { distance = gap; best = index; }
        }
        return best;
    }
    private void refresh() {
        boolean chip = ChipJournal.isChip(container.tile.func_70301_a(1)), journalInput = journal && chip;
        if (!journalInput && !vehicle) journalPage = false;
        for (ProgrammerDialog.Control control : ProgrammerDialog.controls(field_147003_i, field_147009_r, field_147000_g, page, journalPage, chip,
                vehicle, journalInput, container.tile.canProgram(journal || vehicle), container.tile.canCopy())) {
            GuiButton button = controls[control.id]; button.field_146126_j = control.label; button.field_146125_m = control.visible; button.field_146124_l = control.enabled;
        }
        title.func_146184_c(journalInput); title.func_146189_e(journalPage && !vehicle);
        for (int i = 0; i < field_147002_h.field_75151_b.size(); i++) { Slot slot = field_147002_h.field_75151_b.get(i); slot.field_75223_e = journalPage && i >= 3 ? -10000 : ProgrammerDialog.slotX(i); slot.field_75221_f = ProgrammerDialog.slotY(i); }
        if (!journalPage || !journal || !ChipJournal.isChip(container.tile.func_70301_a(1))) { editing = false; title.func_146195_b(false); }
    }

    // Snapshot of type, title and pages; compared to detect unsent edits.
    private String draftKey() { StringBuilder key = new StringBuilder().append(vehicle).append(journal).append('\u0000').append(title == null ? container.tile.title : title.func_146179_b()); for (String text : pages) key.append('\u0000').append(text); return key.toString(); }
    protected void dispatch(ProgrammerMessage message) { PacketHandler.INSTANCE.sendToServer(message); }
    private void send(boolean write) {
        dispatch(vehicle ? ProgrammerMessage.vehicle(field_147002_h.field_75152_c, write) : new ProgrammerMessage(field_147002_h.field_75152_c, write, journal, title.func_146179_b(), pages));
        lastSentDraft = observedDraft = draftKey(); draftDelay = 0;
    }
    protected void inheritedKey(char character, int key) throws IOException { super.func_73869_a(character, key); }

    @Override protected void func_146284_a(GuiButton button) {
        if (button.field_146127_k == 0 && type.field_146124_l) cycleType(1);
        else if (button.field_146127_k == 1) { page--; cursor = pages[page].length(); scroll = 0; selectedAll = false; }
        else if (button.field_146127_k == 2) { page++; cursor = pages[page].length(); scroll = 0; selectedAll = false; }
        else if (button.field_146127_k == 5 || button.field_146127_k == 6) { journalPage = button.field_146127_k == 6; editing = false; selectedAll = false; title.func_146195_b(false); }
        else if (button.field_146127_k == 7) { send(false); field_146297_k.field_71439_g.func_71053_j(); return; }
        else if (button.field_146127_k == 4 && program.field_146124_l) send(true);
        else if (button.field_146127_k == 8 && copy.field_146124_l) dispatch(ProgrammerMessage.copy(field_147002_h.field_75152_c));
        refresh();
    }
    private void cycleType(int direction) { int type = Math.floorMod((vehicle ? 2 : journal ? 1 : 0) + direction, 3); vehicle = type == 2; journal = type == 1; }

    @Override public void func_73876_c() {
        super.func_73876_c(); title.func_146178_a();
        ItemStack current = container.tile.func_70301_a(1);
        if (!ItemStack.func_77989_b(current, input)) { load(); refresh(); }
        else if (!ItemStack.func_77989_b(container.tile.func_70301_a(2), output)) { output = container.tile.func_70301_a(2).func_77946_l(); refresh(); }
        // Autosave once the draft has stayed unchanged for a few ticks.
        String currentDraft = draftKey();
        if (!currentDraft.equals(observedDraft)) { observedDraft = currentDraft; draftDelay = 8; }
        else if (!currentDraft.equals(lastSentDraft) && draftDelay > 0 && --draftDelay == 0) send(false);
        refresh();
    }
    @Override protected void func_73864_a(int x, int y, int button) throws IOException {
        if (button == 1 && type.field_146124_l && x >= type.field_146128_h && x < type.field_146128_h + type.field_146120_f && y >= type.field_146129_i && y < type.field_146129_i + type.field_146121_g) { cycleType(-1); refresh(); return; }
        selectInventoryForSlot(x, y); if (journalPage && !vehicle) title.func_146192_a(x, y, button);
        if (journalPage && !vehicle && button == 0 && x >= field_147003_i + 230 && x < field_147003_i + 236 && y >= field_147009_r + 126 && y < field_147009_r + paperBottom()) {
            int thumb = thumbTop(); scrollbarDragOffset = y >= field_147009_r + thumb && y < field_147009_r + thumb + thumbHeight() ? y - field_147009_r - thumb : thumbHeight() / 2;
            draggingScrollbar = true; editing = false; dragScrollbar(y); return;
        }
        editing = journalPage && ChipJournal.isChip(container.tile.func_70301_a(1)) && journal && x >= field_147003_i + 15 && x < field_147003_i + 230 && y >= field_147009_r + 126 && y < field_147009_r + paperBottom();
        if (editing) { title.func_146195_b(false); cursor = cursorAt(x, y); selectedAll = false; } else super.func_73864_a(x, y, button);
    }

    @Override protected void func_146273_a(int x, int y, int button, long elapsed) { if (draggingScrollbar && button == 0) dragScrollbar(y); else super.func_146273_a(x, y, button, elapsed); }
    @Override protected void func_146286_b(int x, int y, int button) { draggingScrollbar = false; super.func_146286_b(x, y, button); }

    private void selectInventoryForSlot(int x, int y) {
        if (!journalPage) return;
        for (int i = 0; i < 3; i++) { Slot slot = field_147002_h.field_75151_b.get(i);
            if (x >= field_147003_i + slot.field_75223_e - 1 && x < field_147003_i + slot.field_75223_e + 17 && y >= field_147009_r + slot.field_75221_f - 1 && y < field_147009_r + slot.field_75221_f + 17) { journalPage = false; refresh(); return; }
        }
    }

    private void insert(String value) {
        if (selectedAll) { pages[page] = ""; cursor = 0; selectedAll = false; }
        String text = pages[page]; int room = 8 * 64 - text.length(); String add = ChipJournal.bounded(value, Math.max(0, room));
        pages[page] = text.substring(0, cursor) + add + text.substring(cursor); cursor += add.length();
    }

    @Override protected void func_73869_a(char character, int key) throws IOException {
        if (journalPage && !vehicle && journal && ChipJournal.isChip(container.tile.func_70301_a(1)) && title.func_146206_l() && title.func_146201_a(character, key)) return;
        if (editing) {
            String text = pages[page]; if (key == 1) { editing = false; return; }
            if (GuiScreen.func_175279_e(key)) { insert(GuiScreen.func_146277_j()); return; }
            if (GuiScreen.func_175280_f(key)) { GuiScreen.func_146275_d(text); return; }
            if (GuiScreen.func_175278_g(key)) { selectedAll = true; return; }
            if (selectedAll && (key == 14 || key == 211)) { pages[page] = ""; cursor = 0; selectedAll = false; return; }
            if (key == 14 && cursor > 0) { pages[page] = text.substring(0, cursor - 1) + text.substring(cursor); cursor--; }
            else if (key == 211 && cursor < text.length()) pages[page] = text.substring(0, cursor) + text.substring(cursor + 1);
            else if (key == 203) cursor = Math.max(0, cursor - 1); else if (key == 205) cursor = Math.min(text.length(), cursor + 1);
            else if (key == 200) cursor = Math.max(0, cursor - 36); else if (key == 208) cursor = Math.min(text.length(), cursor + 36);
            else if (key == 199) cursor = 0; else if (key == 207) cursor = text.length();
            else if (key == 28 || key == 156) insert("\n"); else if (ChatAllowedCharacters.func_71566_a(character)) insert(String.valueOf(character));
            return;
        }
        if ((key == 1 || key == field_146297_k.field_71474_y.field_151445_Q.func_151463_i()) && !draftKey().equals(lastSentDraft)) send(false);
        inheritedKey(character, key);
    }
    @Override public void func_146274_d() throws IOException {
        super.func_146274_d(); int wheel = Mouse.getEventDWheel();
        if (journalPage && wheel != 0) { scroll = Math.max(0, Math.min(maxScroll(), scroll + (wheel > 0 ? -1 : 1))); editing = false; }
    }
    @Override public void func_146281_b() { send(false); Keyboard.enableRepeatEvents(false); super.func_146281_b(); }
    @Override public void func_73863_a(int mouseX, int mouseY, float partial) {
        GlStateManager.func_179140_f(); GlStateManager.func_179097_i(); GlStateManager.func_179131_c(1, 1, 1, 1f); func_146276_q_();
        super.func_73863_a(mouseX, mouseY, partial); GlStateManager.func_179140_f(); GlStateManager.func_179097_i();
        if (journalPage && !vehicle) title.func_146194_f(); func_191948_b(mouseX, mouseY);
    }

    @Override protected void func_146976_a(float partial, int mouseX, int mouseY) {
        scroll = Math.max(0, Math.min(scroll, maxScroll())); func_73734_a(field_147003_i, field_147009_r, field_147003_i + field_146999_f, field_147009_r + field_147000_g, 0xff19232c); func_73734_a(field_147003_i, field_147009_r, field_147003_i + field_146999_f, field_147009_r + 24, 0xff304858);
        ProgrammerDialog.Fill fill = (x, y, right, bottom, color) -> func_73734_a(field_147003_i + x, field_147009_r + y, field_147003_i + right, field_147009_r + bottom, color);
        ProgrammerDialog.frame(fill, field_147000_g); if (journalPage && !vehicle) ProgrammerDialog.paper(fill, field_147000_g, editing, selectedAll, thumbTop(), thumbHeight(), maxScroll() > 0);
        for (int i = 0; i < field_147002_h.field_75151_b.size(); i++) if (i < 3 || !journalPage) ProgrammerDialog.slot(fill, ProgrammerDialog.slotX(i), ProgrammerDialog.slotY(i));
    }

    @Override protected void func_146979_b(int mouseX, int mouseY) {
        field_146289_q.func_78276_b("Card / Chip Programmer", 15, 8, 0xFFFFFF);
        for (int slot = 0; slot < 3; slot++) field_146289_q.func_78276_b(ProgrammerDialog.slotLabel(slot), ProgrammerDialog.slotLabelX(slot), 26, 13490148);
        field_146289_q.func_78276_b("Chip:", 15, 63, 13490148);
        if (journalPage && vehicle) {
            VehicleShape shape = VehicleChip.isVehicle(input) ? VehicleShapeRenderer.shape(input.func_77978_p()) : null;
            VehicleShapeRenderer.drawChip(shape, 126.0F, 143 + extraHeight() / 2, 210.0F, 70.0F, VehicleShapeRenderer.ticks() * 1.2, input);
            field_146289_q.func_78276_b(field_146289_q.func_78269_a(VehicleChip.name(input), 216), 18, 108, 13490148);
        } else if (journalPage) {
            field_146289_q.func_78276_b("Title:", 15, 109, 13490148); List<String> lines = paperLines(); List<String> cursorLines = field_146289_q.func_78271_c(pages[page].substring(0, cursor) + "_", 202);
            // Keep the cursor row inside the visible area while editing.
            if (editing) { if (cursorLines.size() - 1 < scroll) scroll = Math.max(0, cursorLines.size() - 1); if (cursorLines.size() > scroll + visibleLines()) scroll = cursorLines.size() - visibleLines(); }
            scroll = Math.max(0, Math.min(scroll, maxScroll())); int row = 0;
            for (int i = scroll; i < lines.size() && row < visibleLines(); i++) field_146289_q.func_78276_b(lines.get(i), 20, 128 + row++ * 9, 0xFFFFFF);
            if (journal && editing && cursorLines.size() > scroll && cursorLines.size() <= scroll + visibleLines()) {
                String last = cursorLines.get(cursorLines.size() - 1); int width = field_146289_q.func_78256_a(last) - field_146289_q.func_78256_a("_");
                field_146289_q.func_78276_b("_", 20 + width, 128 + (cursorLines.size() - 1 - scroll) * 9, 10541311);
            }
            field_146289_q.func_78276_b(ProgrammerDialog.pageLabel(page), 49, 170 + extraHeight(), 13490148);
        }
        String problem = container.tile.func_70301_a(2).func_190926_b() ? container.tile.problem(journal || vehicle) : container.tile.copyProblem();
        field_146289_q.func_78276_b(field_146289_q.func_78269_a(ProgrammerDialog.footer(problem, copy.field_146124_l, vehicle), 222), 15, 190 + extraHeight(), problem.isEmpty() ? 11066288 : 16751001);
    }

    // Self-test of the dialog at several screen sizes; writes screenshots into the given directory.
    public static void checkEditor(Minecraft mc, File output) throws Exception {
        ScaledResolution ordinary = new ScaledResolution(mc); Container previousContainer = mc.field_71439_g.field_71070_bA;
        try {
            for (int[] size : new int[][] { {320, 240}, {400, 300}, {ordinary.func_78326_a(), ordinary.func_78328_b()} }) {
                ProgrammerTile tile = new ProgrammerTile(); ItemStack fixture = new ItemStack(ModItems.DATA_CHIP); ChipJournal.write(fixture, true, "Fixture", new String[0]); tile.func_70299_a(1, fixture);
                List<ProgrammerMessage> sent = new ArrayList<>();
                GuiProgrammer gui = new GuiProgrammer(new ProgrammerContainer(mc.field_71439_g.field_71071_by, tile)) { @Override protected void dispatch(ProgrammerMessage message) { sent.add(message); } };
                gui.func_146280_a(mc, size[0], size[1]);
                try {
                    if (!gui.journalPage) throw new IllegalStateException("Inserted Journal Input automatically displays contents and pagination");
                    gui.func_73864_a(gui.inventoryTab.field_146128_h + 4, gui.inventoryTab.field_146129_i + 4, 0);
                    checkLayout(gui, size);
                    for (Slot slot : gui.field_147002_h.field_75151_b) {
                        gui.func_73863_a(gui.field_147003_i + slot.field_75223_e + 8, gui.field_147009_r + slot.field_75221_f + 8, 0);
                        if (gui.getSlotUnderMouse() != slot) throw new IllegalStateException("Programmer inventory slot hit " + slot.field_75222_d);
                    }
                    captureDialog(mc, output, gui, size, "inventory");
                    for (int i = 0; i < 3; i++) { gui.journalPage = true; gui.refresh();
                        Slot selected = gui.field_147002_h.field_75151_b.get(i); gui.selectInventoryForSlot(gui.field_147003_i + selected.field_75223_e + 8, gui.field_147009_r + selected.field_75221_f + 8);
                        if (gui.journalPage) throw new IllegalStateException("Blank/populated physical slot selects Inventory " + i);
                    }
                    gui.func_73864_a(gui.journalTab.field_146128_h + 4, gui.journalTab.field_146129_i + 4, 0);
                    if (!gui.journalPage) throw new IllegalStateException("Programmer journal tab hit");
                    checkLayout(gui, size); gui.func_73863_a(gui.field_147003_i + 25, gui.field_147009_r + 126 + 10, 0);
                    if (gui.getSlotUnderMouse() != null) throw new IllegalStateException("Journal paper overlaps an inventory hit region");
                    gui.func_73864_a(gui.field_147003_i + 25, gui.field_147009_r + 126 + 10, 0); gui.func_73869_a('A', 0); gui.func_73869_a('Ω', 0); gui.func_73869_a('\n', 28); gui.func_73869_a('B', 0); gui.func_73869_a('\b', 14);
                    if (!gui.pages[0].equals("AΩ\n")) throw new IllegalStateException("Programmer editor keyboard/newline/backspace");
                    gui.selectedAll = true; gui.insert("Pasted text\nSecond line"); if (!gui.pages[0].equals("Pasted text\nSecond line")) throw new IllegalStateException("Programmer editor replace selection/paste");
                    gui.func_73864_a(gui.next.field_146128_h + 4, gui.next.field_146129_i + 4, 0); gui.func_73864_a(gui.field_147003_i + 25, gui.field_147009_r + 126 + 10, 0); gui.insert("Page two"); gui.func_73864_a(gui.previous.field_146128_h + 4, gui.previous.field_146129_i + 4, 0);
                    if (!gui.pages[0].startsWith("Pasted") || !gui.pages[1].equals("Page two")) throw new IllegalStateException("Programmer editor page retention");
                    gui.func_73864_a(gui.type.field_146128_h + 2, gui.type.field_146129_i + 2, 1);
                    if (gui.journal || gui.journalTab.field_146125_m || gui.journalPage) throw new IllegalStateException("Master Input hides Journal and exits editor");
                    gui.func_73864_a(gui.type.field_146128_h + 2, gui.type.field_146129_i + 2, 1); if (!gui.vehicle || !gui.journalTab.field_146125_m) throw new IllegalStateException("Previous Master type selects Vehicle");
                    gui.func_73864_a(gui.type.field_146128_h + 2, gui.type.field_146129_i + 2, 1); if (!gui.journal || gui.vehicle) throw new IllegalStateException("Previous Vehicle type selects Journal");
                    gui.func_73864_a(gui.journalTab.field_146128_h + 4, gui.journalTab.field_146129_i + 4, 0); captureDialog(mc, output, gui, size, "journal");
                    if (size[1] >= 264) {
                        if (gui.visibleLines() != 8) throw new IllegalStateException("Tall Journal editor shows eight text lines");
                        String original = gui.pages[0]; StringBuilder longPage = new StringBuilder(); for (int row = 0; row < 14; row++) longPage.append("Line ").append(row).append('\n'); gui.pages[0] = longPage.toString();
                        int barX = gui.field_147003_i + 232, barBottom = gui.field_147009_r + gui.paperBottom() - 2; gui.func_73864_a(barX, barBottom, 0); if (gui.scroll != gui.maxScroll()) throw new IllegalStateException("Journal scrollbar track reaches last line");
                        gui.func_146273_a(barX, gui.field_147009_r + 126, 0, 1L); if (gui.scroll != 0) throw new IllegalStateException("Journal scrollbar drag reaches first line");
                        gui.func_146286_b(barX, gui.field_147009_r + 126, 0); gui.func_73864_a(gui.field_147003_i + 21, gui.field_147009_r + 126 + 3, 0); gui.func_73869_a('X', 0);
                        if (!gui.pages[0].startsWith("XLine 0") || gui.scroll != 0) throw new IllegalStateException("Journal click edits the visible first line after scrollbar drag");
                        gui.pages[0] = original; gui.scroll = 0;
                    }
                    gui.func_73864_a(gui.inventoryTab.field_146128_h + 4, gui.inventoryTab.field_146129_i + 4, 0); if (gui.journalPage || !gui.pages[0].startsWith("Pasted")) throw new IllegalStateException("Programmer inventory tab preserves editor");
                    checkLayout(gui, size); if (!gui.done.field_146126_j.equals("Done")) throw new IllegalStateException("Programmer standard Done button");
                    for (GuiButton b : gui.field_146292_n) if (b.field_146126_j.toLowerCase(Locale.ROOT).contains("save draft")) throw new IllegalStateException("Programmer obsolete save button");
                    ItemStack inputJournal = tile.func_70304_b(1); tile.func_70299_a(2, inputJournal); gui.func_73876_c();
                    if (gui.program.field_146124_l || gui.type.field_146124_l || gui.journalTab.field_146125_m || gui.journalPage) throw new IllegalStateException("Output-only journal hides Journal and never enables programming/type/title edits");
                    gui.func_73864_a(gui.journalTab.field_146128_h + 4, gui.journalTab.field_146129_i + 4, 0); gui.func_73864_a(gui.field_147003_i + 25, gui.field_147009_r + 126 + 10, 0);
                    if (gui.editing) throw new IllegalStateException("Output-only journal cannot edit pages");
                    tile.func_70299_a(1, tile.func_70304_b(2)); gui.func_73876_c();
                    if (!gui.program.field_146124_l || !gui.type.field_146124_l || !gui.pages[0].isEmpty()) throw new IllegalStateException("Moving physical journal Output to Input re-enables Program and loads its actual pages");
                    tile.func_70299_a(0, new ItemStack(ModItems.DATA_CHIP, 1, 1)); tile.func_70299_a(1, new ItemStack(ModItems.ACCESS_CARD)); gui.func_73876_c();
                    if (gui.type.field_146124_l || gui.journal || !gui.program.field_146124_l || gui.journalTab.field_146125_m) throw new IllegalStateException("Access Card Input hides Journal, disables Type and allows company-master programming");
                    tile.func_70299_a(2, new ItemStack(ModItems.ACCESS_CARD, 1, 6)); gui.func_73876_c();
                    if (!gui.copy.field_146124_l || gui.program.field_146124_l) throw new IllegalStateException("Occupied matching cards enable Copy instead of Program");
                    sent.clear(); gui.func_73864_a(gui.copy.field_146128_h + 5, gui.copy.field_146129_i + 5, 0); if (sent.size() != 1) throw new IllegalStateException("Actual Copy button dispatches one action");
                    ByteBuf wire = Unpooled.buffer(); try { sent.get(0).toBytes(wire); if (wire.getUnsignedByte(4) != 2 || wire.readableBytes() != 24) throw new IllegalStateException("Copy button dispatches bounded separate operation2"); }
                    finally { wire.release(); }
                    tile.func_70299_a(2, new ItemStack(ModItems.DATA_CHIP, 1, 2)); gui.func_73876_c(); if (gui.copy.field_146124_l) throw new IllegalStateException("Wrong-kind occupied Output disables Copy");
                    tile.func_70299_a(1, fixture.func_77946_l()); gui.func_73876_c(); gui.pages[0] = "Local pending Journal draft"; gui.title.func_146180_a("Local pending title");
                    sent.clear(); gui.func_73864_a(gui.copy.field_146128_h + 4, gui.copy.field_146129_i + 4, 0); if (sent.size() != 1 || !tile.copyInput()) throw new IllegalStateException("Journal Copy click and server-equivalent action");
                    gui.func_73876_c(); if (!gui.pages[0].equals("Local pending Journal draft") || !gui.title.func_146179_b().equals("Local pending title") || !ChipJournal.title(tile.func_70301_a(2)).equals("Fixture")) throw new IllegalStateException("Output Copy update preserves local pending draft and copies committed Input only");
                    checkLayout(gui, size); captureDialog(mc, output, gui, size, "copy");
                } finally { Keyboard.enableRepeatEvents(false); }
            }
            checkDraftDispatch(mc);
        } finally { mc.field_71439_g.field_71070_bA = previousContainer; }
        System.out.println("[examplemod][reprolab] programmer-dialog PASS eight-line tall Journal and draggable scrollbar compact320/ordinary slot/page hits input-only editor Copy-op2 matching-kind committeddata draft-preserved Program/Copy footer autosave");
    }

    private static void checkDraftDispatch(Minecraft mc) throws Exception {
        List<String> events = new ArrayList<>(); ProgrammerTile tile = new ProgrammerTile(); ItemStack fixture = new ItemStack(ModItems.DATA_CHIP);
        ChipJournal.write(fixture, true, "Fixture", new String[0]); tile.func_70299_a(1, fixture);
        GuiProgrammer gui = new GuiProgrammer(new ProgrammerContainer(mc.field_71439_g.field_71071_by, tile)) {
            @Override protected void dispatch(ProgrammerMessage message) { events.add("draft"); }
            @Override protected void inheritedKey(char character, int key) { events.add("close"); }
        };
        gui.func_146280_a(mc, 320, 240);
        try {
            gui.pages[0] = "Escape draft"; gui.func_73869_a('\u0000', 1);
            if (!events.equals(Arrays.asList("draft", "close"))) throw new IllegalStateException("Programmer Escape must dispatch draft before inherited CloseWindow");
            events.clear(); gui.pages[0] = "Inventory-key draft"; gui.func_73869_a('\u0000', mc.field_71474_y.field_151445_Q.func_151463_i());
            if (!events.equals(Arrays.asList("draft", "close"))) throw new IllegalStateException("Programmer inventory key must dispatch draft before inherited CloseWindow");
            events.clear(); gui.pages[0] = "Autosave draft"; for (int i = 0; i < 9; i++) gui.func_73876_c();
            if (!events.equals(Collections.singletonList("draft"))) throw new IllegalStateException("Programmer changed draft must autosave after bounded debounce");
            for (int i = 0; i < 20; i++) gui.func_73876_c();
            if (events.size() != 1) throw new IllegalStateException("Programmer unchanged draft must not resend");
        } finally { Keyboard.enableRepeatEvents(false); }
    }

    private static void checkLayout(GuiProgrammer gui, int[] size) {
        if (gui.field_147003_i < 0 || gui.field_147009_r < 0 || gui.field_147003_i + gui.field_146999_f > size[0] || gui.field_147009_r + gui.field_147000_g > size[1]) throw new IllegalStateException("Programmer dialog clipped " + size[0] + "x" + size[1]);
        if (gui.inventoryTab.field_146129_i != gui.field_147009_r + 80 || gui.journalTab.field_146129_i != gui.inventoryTab.field_146129_i || gui.done.field_146129_i != gui.field_147009_r + 205 + gui.extraHeight() || gui.program.field_146129_i != gui.done.field_146129_i || gui.copy.field_146129_i != gui.program.field_146129_i) throw new IllegalStateException("Tabs below Type and separate footer action row");
        List<Rectangle> regions = new ArrayList<>();
        for (GuiButton b : gui.field_146292_n) if (b.field_146125_m) { if (b.field_146120_f > 200 || gui.field_146289_q.func_78256_a(b.field_146126_j) > b.field_146120_f - 4) throw new IllegalStateException("Native programmer button label/width " + b.field_146126_j); regions.add(new Rectangle(b.field_146128_h, b.field_146129_i, b.field_146120_f, b.field_146121_g)); }
        for (int i = 0; i < gui.field_147002_h.field_75151_b.size(); i++) if (i < 3 || !gui.journalPage) { Slot s = gui.field_147002_h.field_75151_b.get(i); regions.add(new Rectangle(gui.field_147003_i + s.field_75223_e - 1, gui.field_147009_r + s.field_75221_f - 1, 18, 18)); }
        if (gui.journalPage) { regions.add(new Rectangle(gui.title.field_146209_f, gui.title.field_146210_g, gui.title.field_146218_h, gui.title.field_146219_i)); regions.add(new Rectangle(gui.field_147003_i + 14, gui.field_147009_r + 126 - 1, 224, gui.paperBottom() - 126 + 2)); }
        Rectangle screen = new Rectangle(0, 0, size[0], size[1]);
        for (int i = 0; i < regions.size(); i++) {
            if (!screen.contains(regions.get(i))) throw new IllegalStateException("Programmer widget clipped " + regions.get(i));
            for (int j = 0; j < i; j++) if (regions.get(i).intersects(regions.get(j))) throw new IllegalStateException("Programmer overlapping widgets " + regions.get(i) + " and " + regions.get(j));
        }
    }

    private static void captureDialog(Minecraft mc, File output, GuiProgrammer gui, int[] size, String page) throws Exception {
        Framebuffer frame = new Framebuffer(size[0], size[1], true);
        GlStateManager.func_179128_n(5889); GlStateManager.func_179094_E(); GlStateManager.func_179096_D(); GlStateManager.func_179130_a(0, size[0], size[1], 0, -1000, 1000);
        GlStateManager.func_179128_n(5888); GlStateManager.func_179094_E();
        try (TurntableRenderState saved = new TurntableRenderState()) {
            frame.func_147610_a(true); GlStateManager.func_179096_D(); GlStateManager.func_179086_m(16640); gui.func_73863_a(-1, -1, 0);
            BufferedImage image = ScreenShotHelper.func_186719_a(size[0], size[1], frame);
            ImageIO.write(image, "png", new File(output, "shot_programmer_dialog_" + page + "_" + size[0] + "x" + size[1] + ".png"));
            if ((image.getRGB(gui.field_147003_i + 3, gui.field_147009_r + 3) & 0xFFFFFF) != 0x304858) throw new IllegalStateException("Programmer dialog panel is darkened by item lighting");
        } finally { GlStateManager.func_179121_F(); GlStateManager.func_179128_n(5889); GlStateManager.func_179121_F(); GlStateManager.func_179128_n(5888); frame.func_147608_a(); mc.func_147110_a().func_147610_a(true); }
    }
}
