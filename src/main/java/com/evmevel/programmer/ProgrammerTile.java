/*
 * Runs a three-socket programmer block whose slots hold a master, a source and a target. The
 * server-side actions program, programVehicle and copyInput put a single-item copy of the source
 * into the target and start a 20-tick writing timer followed by a 60-tick complete timer, which
 * the tick method counts down. The draft fields (vehicle, journal, title, pages) are reloaded from
 * the source slot through readDraft whenever that slot changes, and configure edits them. Content
 * changes go through changed(), so the next update packet carries the full state; timer and page
 * turns go through visualChanged, so it carries only a VisualOnly tag.
 */
package com.evmevel.programmer;

import com.evmevel.items.ConfigurationAccess;
import com.evmevel.items.ModItems;
import com.evmevel.vehicle.VehicleChip;

import java.util.Arrays;
import java.util.Objects;

import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.inventory.IInventory;
import net.minecraft.inventory.ItemStackHelper;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.nbt.NBTTagList;
import net.minecraft.nbt.NBTTagString;
import net.minecraft.network.NetworkManager;
import net.minecraft.network.play.server.SPacketUpdateTileEntity;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.EnumHand;
import net.minecraft.util.ITickable;
import net.minecraft.util.NonNullList;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.text.ITextComponent;
import net.minecraft.util.text.TextComponentString;
import net.minecraftforge.fml.relauncher.Side;
import net.minecraftforge.fml.relauncher.SideOnly;

/**
 * Card/Chip Programmer with three sockets (master / source / target) and a status display.
 * The player explicitly inserts or removes the item in each socket.
 */
public final class ProgrammerTile extends TileEntity implements IInventory, ITickable, ProgrammerHost {

    /** 0 = master, 1 = source, 2 = target. */
    private final NonNullList<ItemStack> stacks = NonNullList.func_191197_a(3, ItemStack.field_190927_a);
    /**
     * Draft flag for the source chip. readDraft and configure set it, and loading keeps it true
     * only while slot 1 holds a chip.
     */
    public boolean journal;
    public boolean vehicle;
    /**
     * The title is bounded to 40 characters wherever it is set from outside, and each of the 8
     * pages is bounded to 512 characters.
     */
    public String title = "";
    public final String[] pages = new String[8];
    /**
     * Ticks left in the WRITING state. It is set to 20 when an action starts and clamped to 0..20
     * when read from a tag.
     */
    private int writing;
    /**
     * Ticks left in the COMPLETE state. It is set to 60 when writing ends, cleared whenever a slot
     * is set, and clamped to 0..60 when read.
     */
    private int complete;
    /**
     * Index into the cached view's pages. It is reset to 0 whenever the view's key changes, and
     * read only through the clamp in journalDisplayPage.
     */
    private int displayPage;
    /**
     * Starts true so that the first journalDisplay call builds the view.
     */
    private boolean displayDirty = true;
    private String displayKey;
    private ProgrammerJournalView display;
    /**
     * Set by changed() and cleared when a packet is built. While it is set, the next update packet
     * is a full one rather than a VisualOnly one.
     */
    private boolean fullUpdate;

    /**
     * Filling pages with empty strings lets configure and the save code call equals and write each
     * entry without meeting null.
     */
    public ProgrammerTile() {
        Arrays.fill(pages, "");
    }

    /**
     * Requires the position to be loaded and the tile there to still be this one. The permission
     * check is delegated to ConfigurationAccess.
     */
    public boolean usable(EntityPlayer player) {
        return field_145850_b != null && field_145850_b.func_175667_e(field_174879_c)
            && field_145850_b.func_175625_s(field_174879_c) == this
            && ConfigurationAccess.canEditDialog(player, field_145850_b, field_174879_c);
    }

    /**
     * Reduces a stack to the code ProgrammerPolicy works with: 0 for empty, 1 for an access card,
     * 2 for a data chip and 3 for any other item.
     */
    private static int kind(ItemStack stack) {
        return stack.func_190926_b() ? 0
            : stack.func_77973_b() == ModItems.ACCESS_CARD ? 1
            : stack.func_77973_b() == ModItems.DATA_CHIP ? 2 : 3;
    }

    public static boolean token(ItemStack stack) { return ProgrammerPolicy.token(kind(stack), stack.func_77960_j()); }

    /**
     * Derived only from the master slot: its kind, its meta value and whether ChipJournal reports
     * it as a master.
     */
    public int company() {
        ItemStack master = stacks.get(0);
        return ProgrammerPolicy.company(kind(master), master.func_77960_j(), ChipJournal.master(master));
    }

    public String problem() {
        return problem(journal);
    }

    /**
     * An empty string means programming is allowed, and canProgram relies on that. The policy sees
     * the source's kind, meta and count, whether the target and master are occupied, the company
     * value and the journal choice passed in.
     */
    public String problem(boolean selectedJournal) {
        ItemStack input = stacks.get(1);
        return ProgrammerPolicy.problem(kind(input), input.func_77960_j(), input.func_190916_E(),
            !stacks.get(2).func_190926_b(), !stacks.get(0).func_190926_b(), company(), selectedJournal);
    }

    public boolean canProgram() {
        return canProgram(journal);
    }

    public boolean canProgram(boolean selectedJournal) {
        return problem(selectedJournal).isEmpty();
    }

    /**
     * Judges copying from the source and target alone, so the master slot plays no part in it.
     */
    public String copyProblem() {
        ItemStack source = stacks.get(1), target = stacks.get(2);
        return ProgrammerPolicy.copyProblem(kind(source), source.func_77960_j(), source.func_190916_E(),
            kind(target), target.func_77960_j(), target.func_190916_E());
    }

    public boolean canCopy() { return copyProblem().isEmpty(); }

    /**
     * Only the client side is refused; with no world the copy still runs. The source stays in
     * place, and a one-item copy replaces whatever the target held.
     */
    public boolean copyInput() {
        if (field_145850_b != null && field_145850_b.field_72995_K || !canCopy()) return false;
        ItemStack result = stacks.get(1).func_77946_l();
        result.func_190920_e(1);
        stacks.set(2, result);
        writing = 20;
        // Clearing complete makes the status show WRITING at once, even if a previous COMPLETE
        // period was still running.
        complete = 0;
        changed();
        return true;
    }

    /**
     * Checks the policy as if journal mode were selected, whatever the draft says, and requires
     * the source to be a chip. The one-item copy passes through VehicleChip.blank, the source is
     * consumed and the draft is reset from the empty stack.
     */
    public boolean programVehicle() {
        if (field_145850_b != null && field_145850_b.field_72995_K || !canProgram(true) || !ChipJournal.isChip(stacks.get(1))) return false;
        ItemStack result = stacks.get(1).func_77946_l();
        result.func_190920_e(1);
        VehicleChip.blank(result);
        stacks.set(1, ItemStack.field_190927_a);
        stacks.set(2, result);
        readDraft(ItemStack.field_190927_a);
        writing = 20;
        complete = 0;
        changed();
        return true;
    }

    public boolean editableJournal() { return ChipJournal.isChip(stacks.get(1)) && journal; }

    /**
     * Rebuilds the view only after something marked it dirty. The page is reset only when the new
     * key differs from the old one, so a rebuild of the same content keeps the reader on their
     * page.
     */
    public ProgrammerJournalView journalDisplay() {
        if (displayDirty) {
            ProgrammerJournalView next = ProgrammerJournalView.from(this);
            String key = next == null ? null : next.key;
            if (!Objects.equals(key, displayKey)) displayPage = 0;
            displayKey = key;
            display = next;
            displayDirty = false;
        }
        return display;
    }

    /**
     * Clamps the stored page to the view. For example, a stored 5 with 3 pages gives 2, and a view
     * with no pages gives max(0, -1) = 0.
     */
    public int journalDisplayPage() {
        ProgrammerJournalView view = journalDisplay();
        return view == null ? 0 : Math.max(0, Math.min(displayPage, view.pages.size() - 1));
    }

    /**
     * Only steps of +1 or -1 are accepted, and only on the server with a world present. Pressing
     * past either end returns true without any change or update. A real turn goes through
     * visualChanged, so clients get a small packet unless a full one is still pending.
     */
    public boolean turnJournalPage(EntityPlayer player, int direction) {
        if (field_145850_b == null || field_145850_b.field_72995_K || !usable(player) || direction != 1 && direction != -1) return false;
        ProgrammerJournalView view = journalDisplay();
        if (view == null) return false;
        int next = Math.max(0, Math.min(journalDisplayPage() + direction, view.pages.size() - 1));
        if (next == displayPage) return true;
        displayPage = next;
        visualChanged();
        return true;
    }

    /**
     * A positive company value is written onto the copy through func_77964_b. A data chip copy
     * also receives the draft's journal flag, title and pages. The source is then consumed and the
     * draft reset.
     */
    public boolean program() {
        if (field_145850_b != null && field_145850_b.field_72995_K || !canProgram()) return false;
        ItemStack result = stacks.get(1).func_77946_l();
        result.func_190920_e(1);
        int company = company();
        if (company > 0) result.func_77964_b(company);
        if (result.func_77973_b() == ModItems.DATA_CHIP)
                ChipJournal.write(result, journal, title, pages);
        stacks.set(1, ItemStack.field_190927_a);
        stacks.set(2, result);
        readDraft(ItemStack.field_190927_a);
        writing = 20;
        complete = 0;
        changed();
        return true;
    }

    /**
     * Ignored unless the source is a chip. Entries missing from contents become empty pages, and
     * entries beyond the eighth are dropped. changed() runs only if the journal flag, title or any
     * page actually differs, so repeated identical edits send no full packet.
     */
    public void configure(boolean type, String text, String[] contents) {
        ItemStack input = stacks.get(1);
        if (!ChipJournal.isChip(input)) return;
        String nextTitle = ChipJournal.bounded(text, 40);
        boolean different = journal != type || !title.equals(nextTitle);
        journal = type;
        title = nextTitle;
        for (int i = 0; i < pages.length; i++) {
            String next = ChipJournal.bounded(i < contents.length ? contents[i] : "",
                    512);
            different |= !pages[i].equals(next);
            pages[i] = next;
        }
        if (different) changed();
    }

    /**
     * Called with the empty stack to reset the draft to whatever VehicleChip and ChipJournal
     * report for no item. journal can be true only when the item is a chip.
     */
    private void readDraft(ItemStack input) {
        vehicle = VehicleChip.isVehicle(input);
        journal = ChipJournal.isChip(input) && ChipJournal.journal(input);
        title = ChipJournal.title(input);
        for (int i = 0; i < pages.length; i++)
            pages[i] = ChipJournal.page(input, i);
    }

    /**
     * With an empty hand, the whole socket content moves into that hand through the slot removal,
     * which also runs changed(). With an item in hand, one item is split off into an empty socket
     * the item is valid for. Any other case changes nothing but still returns true.
     */
    public boolean interactSocket(EntityPlayer player, EnumHand hand, int slot) {
        if (slot < 0 || slot >= 3 || !usable(player)) return false;
        ItemStack held = player.func_184586_b(hand);
        ItemStack existing = stacks.get(slot);
        if (held.func_190926_b()) {
            if (!existing.func_190926_b()) player.func_184611_a(hand, func_70304_b(slot));
        } else if (existing.func_190926_b() && func_94041_b(slot, held)) {
            ItemStack inserted = held.func_77979_a(1);
            func_70299_a(slot, inserted);
        }
        player.field_71071_by.func_70296_d();
        return true;
    }

    /**
     * Invalidates the cached journal view on every change mark, so the next journalDisplay
     * rebuilds it.
     */
    @Override public void func_70296_d() { displayDirty = true; super.func_70296_d(); }

    /**
     * Calls the parent's change mark directly, which skips the override above so the cached view
     * stays valid. It then notifies the block with flag 3 so that clients receive an update.
     */
    private void visualChanged() {
        super.func_70296_d();
        if (field_145850_b != null && !field_145850_b.field_72995_K)
            field_145850_b.func_184138_a(field_174879_c, field_145850_b.func_180495_p(field_174879_c), field_145850_b.func_180495_p(field_174879_c), 3);
    }

    /**
     * fullUpdate must be set before the notify so that the packet built for it is the full one.
     * Calling journalDisplay here applies any page reset before the packet reads the page.
     */
    public void changed() {
        fullUpdate = true;
        func_70296_d();
        journalDisplay();
        if (field_145850_b != null && !field_145850_b.field_72995_K)
            field_145850_b.func_184138_a(field_174879_c, field_145850_b.func_180495_p(field_174879_c), field_145850_b.func_180495_p(field_174879_c), 3);
    }

    /**
     * Runs only on the server. For example, after an action writing runs 20 ticks, then complete
     * runs 60 ticks, and then the status returns to READY. A visual update is sent only at those
     * two transitions, not on every tick.
     */
    @Override
    public void func_73660_a() {
        if (field_145850_b == null || field_145850_b.field_72995_K) return;
        if (writing > 0 && --writing == 0) { complete = 60; visualChanged(); }
        else if (complete > 0 && --complete == 0) visualChanged();
    }

    /**
     * Only the block part with PART equal to 0, still holding this tile, counts as the controller.
     */
    @Override public boolean isProgrammerController() {
        return field_145850_b != null && !func_145837_r() && field_145850_b.func_175625_s(field_174879_c) == this
            && field_145850_b.func_180495_p(field_174879_c).func_177230_c() instanceof ProgrammerBlock
            && field_145850_b.func_180495_p(field_174879_c).func_177229_b(ProgrammerBlock.PART) == 0;
    }

    /**
     * Derived from the timers alone, so this method never returns BLANK.
     */
    @Override public ProgrammerStatus getProgrammerStatus() {
        return writing > 0 ? ProgrammerStatus.WRITING : complete > 0 ? ProgrammerStatus.COMPLETE : ProgrammerStatus.READY;
    }

    /**
     * Falls back to NORTH when there is no world or the block here is no longer a programmer
     * block.
     */
    @Override public EnumFacing getProgrammerFacing() {
        return field_145850_b != null && field_145850_b.func_180495_p(field_174879_c).func_177230_c() instanceof ProgrammerBlock
            ? field_145850_b.func_180495_p(field_174879_c).func_177229_b(ProgrammerBlock.FACING) : EnumFacing.NORTH;
    }

    /**
     * For SOUTH and WEST facings the origin is one block away from this tile's position; for the
     * other facings it is the tile itself.
     */
    @Override public BlockPos getProgrammerOrigin() {
        EnumFacing f = getProgrammerFacing();
        return f == EnumFacing.SOUTH ? field_174879_c.func_177976_e() : f == EnumFacing.WEST ? field_174879_c.func_177978_c() : field_174879_c;
    }

    /**
     * The box is 2 blocks tall and 2 wide along x when facing along the Z axis, otherwise 2 deep
     * along z. For example, NORTH with origin (10,64,5) gives (10,64,5) to (12,66,6).
     */
    @SideOnly(Side.CLIENT)
    @Override public AxisAlignedBB getRenderBoundingBox() {
        BlockPos p = getProgrammerOrigin();
        EnumFacing f = getProgrammerFacing();
        return new AxisAlignedBB(p.func_177958_n(), p.func_177956_o(), p.func_177952_p(), p.func_177958_n() + (f.func_176740_k() == EnumFacing.Axis.Z ? 2 : 1),
            p.func_177956_o() + 2, p.func_177952_p() + (f.func_176740_k() == EnumFacing.Axis.Z ? 1 : 2));
    }

    /**
     * The Vehicle key is written only when the flag is true, and loading reads a missing key as
     * false. Pages are stored as a list of 8 string tags.
     */
    @Override public NBTTagCompound func_189515_b(NBTTagCompound tag) {
        super.func_189515_b(tag);
        ItemStackHelper.func_191282_a(tag, stacks);
        if (vehicle) tag.func_74757_a("Vehicle", true);
        tag.func_74757_a("Journal", journal); tag.func_74778_a("Title", title);
        NBTTagList list = new NBTTagList();
        for (String page : pages) list.func_74742_a(new NBTTagString(page));
        tag.func_74782_a("Pages", list);
        tag.func_74768_a("Writing", writing); tag.func_74768_a("Complete", complete);
        return tag;
    }

    /**
     * The slots are cleared first, so slots absent from the tag load as empty. Vehicle and journal
     * survive only if slot 1 holds a chip. List type 8 selects string tags.
     */
    @Override public void func_145839_a(NBTTagCompound tag) {
        super.func_145839_a(tag);
        stacks.clear();
        ItemStackHelper.func_191283_b(tag, stacks);
        vehicle = ChipJournal.isChip(stacks.get(1)) && tag.func_74767_n("Vehicle");
        journal = ChipJournal.isChip(stacks.get(1)) && tag.func_74767_n("Journal");
        title = ChipJournal.bounded(tag.func_74779_i("Title"), 40);
        NBTTagList list = tag.func_150295_c("Pages", 8);
        for (int i = 0; i < pages.length; i++) pages[i] = ChipJournal.bounded(
                i < list.func_74745_c() ? list.func_150307_f(i) : "",
                512);
        writing = Math.max(0, Math.min(20, tag.func_74762_e("Writing")));
        complete = Math.max(0, Math.min(60, tag.func_74762_e("Complete")));
        displayDirty = true;
        // Clearing displayKey before rebuilding makes any non-null view count as new. The page
        // therefore comes only from the JournalDisplayPage key, which only the update tag writes,
        // so a load from disk reads 0.
        displayKey = null;
        journalDisplay();
        displayPage = display == null ? 0
                : Math.max(0, Math.min(tag.func_74762_e("JournalDisplayPage"), display.pages.size() - 1));
    }

    /**
     * The full saved state plus the current page, so that the client's display opens on the same
     * page.
     */
    @Override public NBTTagCompound func_189517_E_() {
        NBTTagCompound tag = func_189515_b(new NBTTagCompound());
        tag.func_74768_a("JournalDisplayPage", journalDisplayPage());
        return tag;
    }

    /**
     * A pending full update is sent once and then cleared. Otherwise only the timers and the page
     * are sent, flagged VisualOnly.
     */
    @Override public SPacketUpdateTileEntity func_189518_D_() {
        NBTTagCompound tag;
        if (fullUpdate) {
            tag = func_189517_E_();
            fullUpdate = false;
        } else {
            tag = new NBTTagCompound();
            tag.func_74757_a("VisualOnly", true);
            tag.func_74768_a("Writing", writing);
            tag.func_74768_a("Complete", complete);
            tag.func_74768_a("JournalDisplayPage", journalDisplayPage());
        }
        return new SPacketUpdateTileEntity(field_174879_c, 0, tag);
    }
    @SideOnly(Side.CLIENT)
    @Override public void onDataPacket(NetworkManager manager, SPacketUpdateTileEntity packet) {
        applyUpdateTag(packet.func_148857_g());
    }

    /**
     * A VisualOnly tag patches the timers and the page without touching the slots or the draft.
     * Any other tag is loaded in full.
     */
    void applyUpdateTag(NBTTagCompound tag) {
        if (tag.func_74767_n("VisualOnly")) {
            writing = Math.max(0, Math.min(20, tag.func_74762_e("Writing")));
            complete = Math.max(0, Math.min(60, tag.func_74762_e("Complete")));
            ProgrammerJournalView view = journalDisplay();
            displayPage = view == null ? 0
                    : Math.max(0, Math.min(tag.func_74762_e("JournalDisplayPage"),
                    view.pages.size() - 1));
        } else {
            func_145839_a(tag);
        }
    }

    @Override public int func_70302_i_() { return 3; }
    @Override public boolean func_191420_l() { for (ItemStack s : stacks) if (!s.func_190926_b()) return false; return true; }
    @Override public ItemStack func_70301_a(int slot) { return stacks.get(slot); }
    /**
     * Reacts only if something was actually removed. For slot 1, the draft is re-read from
     * whatever is left, which is empty because slots hold one item.
     */
    @Override public ItemStack func_70298_a(int slot, int amount) {
        ItemStack s = ItemStackHelper.func_188382_a(stacks, slot, amount);
        if (!s.func_190926_b()) {
            if (slot == 1) readDraft(stacks.get(1));
            changed();
        }
        return s;
    }
    /**
     * Runs changed() even when the slot was already empty.
     */
    @Override public ItemStack func_70304_b(int slot) {
        ItemStack s = ItemStackHelper.func_188383_a(stacks, slot);
        if (slot == 1) readDraft(ItemStack.field_190927_a);
        changed(); return s;
    }
    /**
     * Stores the given stack object itself and trims it to one item, so the caller's stack is
     * changed too. Clearing complete ends any COMPLETE display, while writing is left running.
     */
    @Override public void func_70299_a(int slot, ItemStack stack) {
        stacks.set(slot, stack);
        if (!stack.func_190926_b() && stack.func_190916_E() > 1) stack.func_190920_e(1);
        if (slot == 1) readDraft(stack);
        complete = 0; changed();
    }
    @Override public int func_70297_j_() { return 1; }
    @Override public boolean func_70300_a(EntityPlayer player) { return usable(player); }
    @Override public void func_174889_b(EntityPlayer player) {}
    @Override public void func_174886_c(EntityPlayer player) {}
    /**
     * The slot rule is delegated to ProgrammerPolicy, using the stack's kind, its meta value and
     * whether ChipJournal reports it as a master.
     */
    @Override public boolean func_94041_b(int slot, ItemStack stack) {
        return ProgrammerPolicy.validSlot(slot, kind(stack), stack.func_77960_j(),
            ChipJournal.master(stack));
    }
    @Override public int func_174887_a_(int id) { return 0; }
    @Override public void func_174885_b(int id, int value) {}
    @Override public int func_174890_g() { return 0; }
    /**
     * Besides emptying all three slots, resets the draft and sends a full update.
     */
    @Override public void func_174888_l() { stacks.clear(); readDraft(ItemStack.field_190927_a); changed(); }
    @Override public String func_70005_c_() { return "Card / Chip Programmer"; }
    @Override public boolean func_145818_k_() { return false; }
    @Override public ITextComponent func_145748_c_() { return new TextComponentString(func_70005_c_()); }
}
