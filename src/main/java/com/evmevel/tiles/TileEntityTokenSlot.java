/*
 * A block entity for a card or chip reader. It holds one authorized access card or data chip and
 * turns it into a redstone output according to one of four behaviors: steady while a matching
 * token is inside, a timed pulse on insertion, a toggle, or a pulse. In the last two behaviors a
 * player hands in the card, the effect fires 8 ticks later, and the card goes back to that
 * player's inventory from tick 20 on. The reader can stand alone, sit inside a door or a screen
 * selector, or live in a vehicle's world view. Only the server-side copy that the world still
 * holds (the authoritative one) changes state or fires effects. `scheduledTick`, `expire` and
 * `changed` drive the timers, and `refresh` publishes the output.
 */
package com.evmevel.tiles;

import com.evmevel.blocks.BlockTokenSlot;
import com.evmevel.credentials.CredentialCatalog;
import com.evmevel.items.ConfigurationAccess;
import com.evmevel.items.ModItems;
import com.evmevel.navigation.NavigationChip;
import com.evmevel.redstone.ChannelList;
import com.evmevel.vehicle.EntityGroundVehicle;
import com.evmevel.vehicle.VehicleMounts;
import com.evmevel.vehicle.VehicleWorld;

import java.util.UUID;

import net.minecraft.block.state.IBlockState;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.init.SoundEvents;
import net.minecraft.inventory.IInventory;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.SoundCategory;
import net.minecraft.util.SoundEvent;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.text.ITextComponent;
import net.minecraft.util.text.TextComponentTranslation;
import net.minecraft.world.World;

public class TileEntityTokenSlot extends TileEntityRedstoneChannel implements IInventory {
    /**
     * The single inserted token; it is empty when nothing is inserted, and its count is kept at 1
     * whenever it is not empty.
     */
    private ItemStack token = ItemStack.field_190927_a;
    private boolean chip;
    public boolean any = true;
    /**
     * A seven-bit company mask, bits 0 to 6; 127 sets every bit. Bit 0 on its own already
     * authorizes every token.
     */
    public int allowed = 127;
    public int behavior;
    /**
     * World times at which the current pulse ends and the current token was inserted. Zero means
     * no pulse is pending.
     */
    private long pulseUntil, insertStarted;
    /**
     * Goes up by one on each new insertion, so a repeat insertion of the same card can still be
     * told apart.
     */
    private long insertionSequence;
    private boolean toggled, toggleApplied;
    private long nextReturnAttempt;
    /**
     * The player who handed in a card that will be returned. A non-null value together with a
     * non-empty token means a return is pending.
     */
    private UUID returnTo;
    private int logoDesign;
    /**
     * World time until which the rejection indicator stays shown.
     */
    private long rejectedUntil;
    private TileEntitySpaceDoor door;
    private TileEntityAnimatedScreenSelector screen;

    /**
     * Binds this reader to the screen selector that owns it; while bound, `installed` checks for
     * that owner instead of this object.
     */
    TileEntityTokenSlot forScreen(TileEntityAnimatedScreenSelector owner) {
        screen = owner;
        return this;
    }

    /**
     * Writes only the reader fields, without the base tile data, for storage inside another block
     * entity.
     */
    public NBTTagCompound writeEmbedded() { return writeReaderData(new NBTTagCompound()); }
    public void readEmbedded(NBTTagCompound tag) {
        readReaderData(tag);
        chip = true;
        // Embedded readers always accept any token with the default behavior.
        any = true;
        allowed = 127;
        behavior = 0;
        returnTo = null;
    }
    /**
     * Starts at -1 so that the first `refresh` always notifies neighbours, even when the output is
     * 0.
     */
    private int publishedLevel = -1;
    private int visualSlot;

    protected void outputChanged() {
        field_145850_b.func_175685_c(field_174879_c,
                field_145850_b.func_180495_p(field_174879_c).func_177230_c(), false);
    }

    /**
     * Binds the reader to one side of a door. `visualSlot` is the side plus one, so 0 is left to
     * mean "not on a door".
     */
    TileEntityTokenSlot forDoor(TileEntitySpaceDoor owner, int side) {
        door = owner;
        visualSlot = side + 1;
        return this;
    }

    public int visualSlot() { return visualSlot; }
    /**
     * The reader counts as installed only while the world holds its owner at this position: the
     * screen selector if one is set, otherwise the door, otherwise this reader.
     */
    protected boolean installed() {
        return field_145850_b != null
                && field_145850_b.func_175625_s(field_174879_c)
                == (screen != null ? screen : door == null ? this : door);
    }
    /**
     * A vehicle world view defers to its parent world for server checks and for server access.
     */
    private World authorityWorld() {
        return field_145850_b instanceof VehicleWorld
                ? ((VehicleWorld) field_145850_b).parent : field_145850_b;
    }

    /**
     * Returns true only on the physical server side. A door reader also needs its door to be valid
     * and installed. A vehicle reader also needs its vehicle to be alive, to still own this view,
     * to be in the same world, and to have no ownership block or transfer in progress.
     */
    boolean authoritative() {
        World physical = authorityWorld();
        if (physical == null || physical.field_72995_K) return false;
        if (door != null && (door.func_145837_r() || !installed())) return false;
        if (!(field_145850_b instanceof VehicleWorld)) return true;
        VehicleWorld view = (VehicleWorld) field_145850_b;
        EntityGroundVehicle craft = view.craft;
        return craft != null && craft.view == view && craft.field_70170_p == physical
                && !craft.field_70128_L && !craft.ownershipBlocked
                && !craft.transferInProgress && installed();
    }

    /** Pulse length in ticks; door readers pulse longer. */
    protected int returnPulseTicks() { return door == null ? 20 : 100; }

    /** The logo shown for the allowed companies; zero when any company is allowed. */
    public int logoDesign() {
        // When bit 0 is set, every company is allowed, so the generic logo 0 is shown. Otherwise
        // the stored design is kept if its bit is allowed, and if not the lowest allowed bit is
        // used. For example, mask 20 (bits 2 and 4) with a stored design of 3 gives 2.
        if ((effectiveAllowed() & 1) != 0) return 0;
        if ((effectiveAllowed() & (1 << logoDesign)) != 0) return logoDesign;
        for (int i = 0; i < 7; ++i)
            if ((effectiveAllowed() & (1 << i)) != 0) return i;
        return 0;
    }

    public static int singleCompany(int mask) { return CredentialCatalog.singleCompany(mask); }

    public int effectiveAllowed() { return any ? 127 : singleCompany(allowed); }

    /**
     * Steps to the next allowed design, wrapping modulo 7, starting from the design currently
     * shown. For mask 20 with design 2 shown, candidate 3 fails and candidate 4 is taken. Masks
     * with bit 0 set have one fixed logo, so nothing happens for them.
     */
    public void cycleLogo() {
        int mask = effectiveAllowed();
        if ((mask & 1) != 0) return;
        for (int i = 1; i <= 7; ++i) {
            int candidate = (logoDesign() + i) % 7;
            if ((mask & (1 << candidate)) != 0) {
                logoDesign = candidate;
                changed(false);
                return;
            }
        }
    }

    public static String behaviorName(int mode) { return CredentialCatalog.behaviorName(mode); }

    public TileEntityTokenSlot() {}
    public TileEntityTokenSlot(boolean chip) { this.chip = chip; }
    /**
     * The block type decides whether this is a chip reader when the block is present. Otherwise,
     * for example while detached, the constructor or saved flag is used.
     */
    public boolean chip() {
        return field_145850_b != null
                && field_145850_b.func_180495_p(field_174879_c).func_177230_c() instanceof BlockTokenSlot
                ? ((BlockTokenSlot) field_145850_b.func_180495_p(field_174879_c).func_177230_c()).chip : chip;
    }

    /**
     * Accepts only the item type for this reader kind, with a damage value from 0 to 6, so that
     * the value maps onto one bit of the mask.
     */
    public boolean accepts(ItemStack stack) {
        return !stack.func_190926_b()
                && stack.func_77973_b() == (chip() ? ModItems.DATA_CHIP : ModItems.ACCESS_CARD)
                && stack.func_77960_j() >= 0 && stack.func_77960_j() < 7;
    }

    /**
     * The token's damage value picks its company bit. Example: damage 4 is authorized when bit 4
     * (16) or bit 0 is set in the effective mask.
     */
    public boolean authorized(ItemStack stack) {
        return accepts(stack) && ((effectiveAllowed() & 1) != 0
                || (effectiveAllowed() & (1 << stack.func_77960_j())) != 0);
    }
    public boolean indicatorOn() { return getOutputLevel() > 0; }
    public boolean matches() { return authorized(token); }
    public boolean rejected() { return field_145850_b != null && field_145850_b.func_82737_E() < rejectedUntil; }
    public void reject() { if (authoritative()) { rejectedUntil = field_145850_b.func_82737_E() + 12L; changed(false); } }
    public boolean returning() { return returnTo != null && !token.func_190926_b(); }
    public long insertionStarted() { return insertStarted; }
    public long insertionSequence() { return insertionSequence; }
    /**
     * Ticks elapsed since insertion plus the partial tick, clamped to 0 to 20 for the insert
     * animation. An empty slot reports a finished animation (20).
     */
    public float animationAge(float partial) {
        return token.func_190926_b() || field_145850_b == null ? 20.0F
                : Math.max(0.0F, Math.min(20.0F, field_145850_b.func_82737_E() - insertStarted + partial));
    }

    /**
     * Toggle and pulse-toggle readers take cards only through this method: the reader must be
     * empty, the player must be allowed to use it, and the card must be authorized. One item is
     * split off the player's stack and the owner is recorded for the later return. The first timer
     * tick is scheduled 8 ticks ahead, when the toggle takes effect.
     */
    public boolean insertToggle(EntityPlayer player, ItemStack stack) {
        if (!authoritative() || behavior != 2 && behavior != 3 || !func_191420_l()
                || !func_70300_a(player) || !authorized(stack)) return false;
        token = stack.func_77946_l();
        token.func_190920_e(1); stack.func_190918_g(1);
        returnTo = player.func_110124_au();
        insertStarted = field_145850_b.func_82737_E();
        ++insertionSequence;
        toggleApplied = false;
        nextReturnAttempt = 0L;
        changed(false);
        sound(SoundEvents.field_187617_cK, 1.4F);
        schedule(8);
        return true;
    }


    /**
     * Sounds play only from an installed reader in a real server world, never from a vehicle view.
     */
    private void sound(SoundEvent sound, float pitch) {
        if (field_145850_b == null || field_145850_b.field_72995_K || !installed()
                || field_145850_b instanceof VehicleWorld) return;
        field_145850_b.func_184133_a(null, field_174879_c, sound, SoundCategory.BLOCKS,
                0.25F, pitch);
    }

    @Override public boolean isChannelLatch() { return false; }
    /**
     * Behavior 2 outputs the toggle state, taken from the door when the reader is on one. Behavior
     * 3 outputs while a pulse runs. Behavior 0 outputs while a matching token is inside, and
     * behavior 1 only while that is true and the pulse also runs. Every output is either 15 or 0.
     */
    @Override public int getOutputLevel() {
        return behavior == 2 ? (door == null ? toggled : door.securityToggle()) ? 15 : 0
                : behavior == 3 ? (field_145850_b != null && field_145850_b.func_82737_E() < pulseUntil ? 15 : 0)
                : matches() && (behavior == 0 || field_145850_b != null
                && field_145850_b.func_82737_E() < pulseUntil) ? 15 : 0;
    }
    @Override public boolean hasLocalRedstoneSignal() { return getOutputLevel() > 0; }
    @Override public boolean hasLocalRedstoneSignal(int channel) { return hasLocalRedstoneSignal(); }
    @Override public int localSignalLevel(int channel) { return getOutputLevel(); }

    /**
     * The requested value is ignored, because the output is always recomputed from the reader
     * state.
     */
    @Override public void setLocalOn(boolean ignored) { refresh(); }

    public void refresh() {
        // Screen readers publish nothing; door readers report to their door.
        if (screen != null) return;
        if (door != null) { door.securityChanged(); return; }
        if (field_145850_b == null || field_145850_b.field_72995_K) return;
        boolean powered = getOutputLevel() > 0;
        // The base channel state is updated before the vehicle check, so readers in a vehicle
        // still drive their channels.
        super.setLocalOn(powered);
        if (field_145850_b instanceof VehicleWorld) return;
        IBlockState state = field_145850_b.func_180495_p(field_174879_c);
        // A reader block applies the level through its own linked-state logic. Other blocks only
        // get a neighbour update when the published level has changed.
        if (state.func_177230_c() instanceof BlockTokenSlot)
            ((BlockTokenSlot) state.func_177230_c()).applyLinkedState(field_145850_b, field_174879_c, state, powered);
        else if (publishedLevel != getOutputLevel()) outputChanged();
        publishedLevel = getOutputLevel();
    }

    /** Advances the pulse, toggle and card-return timers. */
    public boolean expire(long now) {
        // Non-authoritative copies do nothing; a fully detached reader, with no world, door or
        // screen, still runs its timers.
        if (!authoritative() && (field_145850_b != null || door != null || screen != null)) return false;
        boolean dirty = false;
        if ((behavior == 1 || behavior == 3) && pulseUntil > 0L && now >= pulseUntil) {
            pulseUntil = 0L;
            dirty = true;
        }
        if (returning()) {
            // The toggle or pulse fires once, 8 ticks after insertion, and only for behaviors 2
            // and 3 with a matching card. `toggleApplied` keeps it from firing again.
            if (!toggleApplied && now >= insertStarted + 8L) {
                toggleApplied = true;
                if ((behavior == 2 || behavior == 3) && matches()) {
                    if (behavior == 2) {
                        if (door == null) toggled = !toggled; else door.toggleCredential();
                    }
                    else pulseUntil = now + returnPulseTicks();
                    sound(SoundEvents.field_187909_gi, toggled ? 1.4F : 0.8F);
                }
                dirty = true;
            }
            // Return attempts begin 20 ticks after insertion and are retried every 20 ticks until
            // one succeeds.
            if (installed() && now >= insertStarted + 20L && now >= nextReturnAttempt) {
                nextReturnAttempt = now + 20L;
                MinecraftServer server = authorityWorld().func_73046_m();
                EntityPlayer player = server == null ? null
                        : server.func_184103_al().func_177451_a(returnTo);
                // Only hand the card back to a present, living player with room for it.
                if (player != null && !player.field_70128_L && hasRoom(player, token)) {
                    ItemStack returned = token.func_77946_l();
                    // The return counts only when the inventory took the whole copy, that is, when
                    // the copy was used up. The slot is cleared only in that case, so a failed
                    // attempt keeps the card inside.
                    if (player.field_71071_by.func_70441_a(returned) && returned.func_190926_b()) {
                        token = ItemStack.field_190927_a;
                        returnTo = null;
                        player.field_71071_by.func_70296_d();
                        player.field_71069_bz.func_75142_b();
                        sound(SoundEvents.field_187614_cJ, 1.6F);
                        dirty = true;
                    }
                }
            }
        }
        if (dirty) changed(false);
        return dirty;
    }

    /**
     * A main slot has room when it is empty, or when it holds the same item with equal tags and
     * its count is below both the stack limit and the inventory limit.
     */
    private static boolean hasRoom(EntityPlayer player, ItemStack token) {
        // A main slot has room if empty or stackable; the offhand only if stackable.
        for (ItemStack slot : player.field_71071_by.field_70462_a)
            if (slot.func_190926_b() || ItemStack.func_179545_c(slot, token)
                    && ItemStack.func_77970_a(slot, token)
                    && slot.func_190916_E() < Math.min(slot.func_77976_d(), player.field_71071_by.func_70297_j_()))
                return true;
        for (ItemStack slot : player.field_71071_by.field_184439_c)
            if (!slot.func_190926_b() && ItemStack.func_179545_c(slot, token)
                    && ItemStack.func_77970_a(slot, token)
                    && slot.func_190916_E() < Math.min(slot.func_77976_d(), player.field_71071_by.func_70297_j_()))
                return true;
        return false;
    }

    private void schedule(int ticks) {
        // Vehicle views get no block ticks. Door readers always tick after 1 tick, whatever delay
        // was asked for.
        if (!(field_145850_b instanceof VehicleWorld))
            field_145850_b.func_175684_a(field_174879_c,
                    field_145850_b.func_180495_p(field_174879_c).func_177230_c(), door == null ? ticks : 1);
    }

    /** Runs the timers and reschedules while a card return or pulse is pending. */
    public void scheduledTick() {
        if (!authoritative()) return;
        long now = field_145850_b.func_82737_E();
        expire(now);
        refresh();
        // Example: a card inserted at 100 schedules 8 ticks, the toggle fires at 108 and schedules
        // 12, the first return attempt is at 120, and later attempts follow every 20 ticks. A
        // running pulse is checked at least every 20 ticks.
        if (returning()) schedule(now >= insertStarted + 20L ? 20
                : (int) Math.max(1L, (toggleApplied ? insertStarted + 20L : insertStarted + 8L) - now));
        else if ((behavior == 1 || behavior == 3) && pulseUntil > now) schedule((int) Math.min(20L, pulseUntil - now));
    }

    private void changed(boolean inserted) {
        if (authoritative()) {
            // A real insertion stamps the time and sequence, and in behavior 1 a matching token
            // starts a pulse. Removing the token in behavior 1 cancels the pulse.
            if (inserted) { insertStarted = field_145850_b.func_82737_E(); ++insertionSequence; }
            if (inserted && matches() && behavior == 1) {
                pulseUntil = field_145850_b.func_82737_E() + returnPulseTicks();
                schedule(returnPulseTicks());
            }
            if (token.func_190926_b() && behavior == 1) pulseUntil = 0L;
            refresh();
            // Flag 2 sends the block update to clients, outside vehicle views.
            if (!(field_145850_b instanceof VehicleWorld))
                field_145850_b.func_184138_a(field_174879_c,
                        field_145850_b.func_180495_p(field_174879_c), field_145850_b.func_180495_p(field_174879_c), 2);
        }
        // The reader is marked dirty and the screen owner is told even when the reader is not
        // authoritative.
        func_70296_d();
        if (screen != null) screen.chipChanged();
    }

    public void configure(boolean any, int allowed, int behavior) {
        // Vehicle readers always use the default behavior.
        if (VehicleMounts.vehicleReader(this)) behavior = 0;
        // "Any" forces the full mask, and a reduced mask that comes out as 127 counts as "any".
        // Any change to the settings cancels a running pulse and resets the toggle.
        allowed = singleCompany(any ? 127 : allowed);
        any = allowed == 127;
        behavior = behavior < 0 || behavior > 3 ? 0 : behavior;
        if (this.any != any || this.allowed != allowed || this.behavior != behavior) {
            pulseUntil = 0L; toggled = false;
        }
        this.any = any; this.allowed = allowed; this.behavior = behavior;
        changed(false);
    }

    @Override public void onLoad() {
        super.onLoad();
        // Deferred until the world is ready. A saved pulse is cut to at most 20 ticks after load,
        // then a tick runs to catch up on pending timers and returns.
        DeferredTileLoad.schedule(this, () -> { pulseUntil = Math.min(pulseUntil, field_145850_b.func_82737_E() + 20L); scheduledTick(); });
    }

    @Override public NBTTagCompound func_189515_b(NBTTagCompound tag) {
        super.func_189515_b(tag);
        return writeReaderData(tag);
    }

    @Override
    public NBTTagCompound func_189517_E_() {
        NBTTagCompound tag = super.func_189517_E_();
        // Clients receive only a summary of an inserted data chip.
        if (chip() && !func_70301_a(0).func_190926_b())
            tag.func_74782_a("InsertedToken", NavigationChip.summary(func_70301_a(0))
                    .func_77955_b(new NBTTagCompound()));
        return tag;
    }

    private NBTTagCompound writeReaderData(NBTTagCompound tag) {
        tag.func_74768_a("TokenLogo", logoDesign);
        tag.func_74772_a("TokenRejectedUntil", rejectedUntil);
        tag.func_74757_a("ChipSlot", chip());
        tag.func_74757_a("AnyToken", any); tag.func_74768_a("AllowedTokens", allowed);
        tag.func_74768_a("TokenBehavior", behavior); tag.func_74772_a("TokenPulseUntil", pulseUntil);
        tag.func_74757_a("TokenToggled", toggled); tag.func_74757_a("TokenToggleApplied", toggleApplied);
        tag.func_74772_a("TokenInsertStarted", insertStarted); tag.func_74772_a("TokenInsertionSequence", insertionSequence);
        // A UUID is stored as two keys ending in Most and Least. Both are removed when there is no
        // owner, and the token key is removed too, so a reused tag carries no stale values.
        if (returnTo != null) tag.func_186854_a("TokenReturnTo", returnTo);
        else { tag.func_82580_o("TokenReturnToMost"); tag.func_82580_o("TokenReturnToLeast"); }
        if (!token.func_190926_b()) tag.func_74782_a("InsertedToken", token.func_77955_b(new NBTTagCompound()));
        else tag.func_82580_o("InsertedToken");
        return tag;
    }

    @Override
    public void func_145839_a(NBTTagCompound tag) {
        super.func_145839_a(tag);
        readReaderData(tag);
    }

    private void readReaderData(NBTTagCompound tag) {
        // Missing keys fall back to defaults: "any" when the flag is absent, a logo clamped to 0
        // to 6, and behavior 0 when the value is out of range.
        logoDesign = Math.max(0, Math.min(6, tag.func_74762_e("TokenLogo")));
        rejectedUntil = tag.func_74763_f("TokenRejectedUntil");
        chip = tag.func_74767_n("ChipSlot");
        any = !tag.func_74764_b("AnyToken") || tag.func_74767_n("AnyToken");
        allowed = singleCompany(any ? 127 : tag.func_74764_b("AllowedTokens") ? tag.func_74762_e("AllowedTokens") : 127);
        any = allowed == 127;
        behavior = tag.func_74762_e("TokenBehavior");
        if (behavior < 0 || behavior > 3) behavior = 0;
        pulseUntil = tag.func_74763_f("TokenPulseUntil"); toggled = tag.func_74767_n("TokenToggled");
        toggleApplied = tag.func_74767_n("TokenToggleApplied");
        insertStarted = tag.func_74763_f("TokenInsertStarted");
        insertionSequence = tag.func_74763_f("TokenInsertionSequence");
        nextReturnAttempt = 0L;
        returnTo = tag.func_186855_b("TokenReturnTo") ? tag.func_186857_a("TokenReturnTo") : null;
        // A tag without a token clears the owner, so a return can never be pending on an empty
        // slot.
        token = tag.func_150297_b("InsertedToken", 10) ? new ItemStack(tag.func_74775_l("InsertedToken")) : ItemStack.field_190927_a;
        if (!token.func_190926_b()) token.func_190920_e(1);
        else returnTo = null;
    }

    /** Server-side move of the inserted card, settings and channels to an empty
     * reader in the same world; this reader is cleared afterwards. */
    public boolean moveReaderTo(TileEntityTokenSlot target) {
        // The target must be an empty reader in the same server world. The state moves through the
        // same NBT path used for saving, and then the target is ticked so it picks up any pending
        // return or pulse.
        if (target == this) return true;
        if (field_145850_b == null || field_145850_b.field_72995_K
                || target.field_145850_b != field_145850_b || !target.func_191420_l()) return false;
        target.readReaderData(writeReaderData(new NBTTagCompound()));
        target.setRedstoneChannels(getRedstoneChannels());
        // Reset this reader so it keeps no copy of the moved state.
        readReaderData(new NBTTagCompound());
        setRedstoneChannels(ChannelList.EMPTY);
        refresh(); target.refresh(); func_70296_d(); target.func_70296_d();
        target.scheduledTick();
        return true;
    }

    @Override public int func_70302_i_() { return 1; }
    @Override public boolean func_191420_l() { return token.func_190926_b(); }
    @Override public ItemStack func_70301_a(int slot) { return slot == 0 ? token : ItemStack.field_190927_a; }

    /**
     * The token is handed out and cleared, ending any pending return.
     */
    public ItemStack takeForDrop() {
        // Never remove a card merely because a stale wrapper was queried.
        if ((door != null && field_145850_b != null || field_145850_b instanceof VehicleWorld) && !authoritative())
            return ItemStack.field_190927_a;
        ItemStack result = token; token = ItemStack.field_190927_a; returnTo = null;
        changed(false); return result;
    }

    @Override public ItemStack func_70298_a(int slot, int count) {
        // Extraction always takes the whole token, and it is refused while a return is pending.
        return slot == 0 && count > 0 && !returning() ? takeForDrop() : ItemStack.field_190927_a;
    }
    @Override public ItemStack func_70304_b(int slot) { return func_70298_a(slot, 1); }
    @Override public void func_70299_a(int slot, ItemStack stack) {
        if (slot != 0 || returning()) return;
        // Toggle and pulse-toggle readers refuse direct slot writes; cards reach them through
        // `insertToggle`.
        if (!stack.func_190926_b() && (!authorized(stack) || behavior >= 2)) return;
        // Setting the same card again does not count as a new insertion.
        boolean inserted = !stack.func_190926_b()
                && (token.func_190926_b() || !ItemStack.func_77989_b(token, stack));
        token = stack.func_77946_l();
        if (!token.func_190926_b()) token.func_190920_e(1);
        changed(inserted);
    }
    @Override public int func_70297_j_() { return 1; }
    @Override public boolean func_70300_a(EntityPlayer player) {
        // Door readers leave the usability check to their door. Other readers need a valid
        // installed reader, the same world and edit permission.
        if (door != null) return door.usableReader(player);
        return field_145850_b != null && !func_145837_r() && installed()
                && player.field_70170_p == field_145850_b
                && ConfigurationAccess.canEditDialog(player, field_145850_b, field_174879_c);
    }
    @Override public void func_174889_b(EntityPlayer player) {}
    @Override public void func_174886_c(EntityPlayer player) {}
    /**
     * Automated insertion follows the same rules as direct slot writes.
     */
    @Override public boolean func_94041_b(int slot, ItemStack stack) {
        return slot == 0 && behavior < 2 && !returning() && authorized(stack);
    }
    /**
     * The three GUI fields are: 0 the mask, 1 the "any" flag, and any other id the behavior.
     * Setting fields does nothing, because changes go through `configure`.
     */
    @Override public int func_174887_a_(int id) {
        return id == 0 ? allowed : id == 1 ? (any ? 1 : 0) : behavior;
    }
    @Override public void func_174885_b(int id, int value) {}
    @Override public int func_174890_g() { return 3; }
    /**
     * Clearing is skipped while the card is waiting to go back to its owner.
     */
    @Override public void func_174888_l() { if (!returning()) takeForDrop(); }
    @Override public String func_70005_c_() { return "tile.evmevel." + (chip() ? "data_chip_slot" : "access_card_slot") + ".name"; }
    @Override public boolean func_145818_k_() { return false; }
    @Override public ITextComponent func_145748_c_() { return new TextComponentTranslation(func_70005_c_(), new Object[0]); }
    @Override public AxisAlignedBB getRenderBoundingBox() {
        // The render box is the block grown by 0.4 on each side.
        return new AxisAlignedBB(field_174879_c).func_186662_g(0.4);
    }
}
