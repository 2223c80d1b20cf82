/*
 * Rewrites saved NBT that still uses retired block or item IDs. canonical maps each old ID to its
 * replacement, and stateTag applies that mapping to a single saved block state. walk traverses a
 * tag tree without recursion, and it either only detects renamed IDs or also rewrites them. It
 * covers item stacks, recipe book entries, palette-based block structures with their cells, and
 * the stored states of ramp tiles. itemData and tileData first run a detection-only pass, then
 * copy and rewrite only when something is found, so an unaffected tag comes back as the same
 * object.
 */
package com.evmevel.persistence;

import com.evmevel.blocks.ModBlocks;

import java.util.ArrayDeque;
import java.util.BitSet;

import net.minecraft.block.state.IBlockState;
import net.minecraft.nbt.NBTBase;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.nbt.NBTTagList;
import net.minecraft.nbt.NBTTagString;
import net.minecraft.nbt.NBTUtil;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.math.BlockPos;

/** Migration of renamed screen, matter-block and core IDs and states in saved tags. */
public final class RenamedBlocks {
    /**
     * Only two of the four renames have constants here. canonical writes the dish and antenna core
     * renames inline.
     */
    public static final String OLD = "evmevel:programmable_diagonal_half_console",
        NEW = "evmevel:programmable_diagonal_half_screen",
        OLD_MATTER = "evmevel:programmable_matter_block", PROGRAMMABLE_BLOCK = "evmevel:programmable_block";

    private RenamedBlocks() {}

    /**
     * stateTag and matterTile both use this state, so rewritten palette entries and generated
     * tiles agree on the block.
     */
    public static IBlockState matterState() { return ModBlocks.PROGRAMMABLE_BLOCK.func_176203_a(0); }
    /** A freshly created programmable-block tile saved at the given position. */
    public static NBTTagCompound matterTile(BlockPos pos) {
        // The tile is created with a null world argument, and the position is handed to it before
        // it is serialized into a fresh compound.
        IBlockState state = matterState();
        TileEntity tile = state.func_177230_c().createTileEntity(null, state); tile.func_174878_a(pos);
        return tile.func_189515_b(new NBTTagCompound());
    }
    /**
     * For example, "evmevel:survey_dish_core" becomes "evmevel:standalone_dish_core". Any other ID
     * is returned unchanged, so callers detect a rename by comparing the result with the input.
     */
    public static String canonical(String id) {
        return OLD_MATTER.equals(id) ? PROGRAMMABLE_BLOCK : OLD.equals(id) ? NEW
            : "evmevel:survey_dish_core".equals(id) ? "evmevel:standalone_dish_core"
            : "evmevel:sentinel_array_core".equals(id) ? "evmevel:standalone_antenna_core" : id;
    }

    /**
     * A retired matter-block state is accepted only when it carries nothing besides Name and a
     * Properties entry that passes the type and emptiness checks. Anything else throws. The result
     * is a newly built tag for matterState, not an edit of saved.
     */
    public static NBTTagCompound stateTag(NBTTagCompound saved) {
        if (OLD_MATTER.equals(saved.func_74779_i("Name"))) {
            if (saved.func_74764_b("Properties") && (!saved.func_150297_b("Properties", 10)
                || !saved.func_74775_l("Properties").func_82582_d())
                || saved.func_150296_c().stream().anyMatch(key -> !key.equals("Name") && !key.equals("Properties")))
                throw new IllegalArgumentException("Unknown retired Matter Block properties");
            return NBTUtil.func_190009_a(new NBTTagCompound(), matterState());
        }
        // A name that is already canonical returns the same instance. A renamed one gets a copy in
        // which only Name changes and Properties are kept, so the input is never mutated.
        if (canonical(saved.func_74779_i("Name")).equals(saved.func_74779_i("Name"))) return saved;
        NBTTagCompound copy = saved.func_74737_b();
        copy.func_74778_a("Name", canonical(saved.func_74779_i("Name")));
        return copy;
    }
    /** Rewrites renamed item IDs in place. */
    public static void migrateItems(NBTTagCompound saved) { walk(saved, true, false); }
    /** Returns a migrated copy when renamed item IDs are present, otherwise the tag itself. */
    public static NBTTagCompound itemData(NBTTagCompound saved) {
        // The detection pass returns at the first renamed ID. Only then is the tag copied and
        // rewritten in full. A null tag passes through.
        if (saved != null && walk(saved, false, false)) { NBTTagCompound copy = saved.func_74737_b(); migrateItems(copy); return copy; }
        return saved;
    }
    /** Returns a migrated copy when renamed block states are present, otherwise the tag itself. */
    public static NBTTagCompound tileData(NBTTagCompound saved) {
        // Same pattern as itemData, but the states checks cover palettes and ramp tiles instead of
        // item IDs.
        if (saved != null && walk(saved, false, true)) { NBTTagCompound copy = saved.func_74737_b(); walk(copy, true, true); return copy; }
        return saved;
    }

    /**
     * The traversal uses an explicit LIFO deque instead of recursion. With change false it returns
     * true at the first renamed ID and modifies nothing. With change true it rewrites every
     * occurrence and reports whether any was found. states switches between the item checks and
     * the block-state checks.
     */
    private static boolean walk(NBTTagCompound root, boolean change, boolean states) {
        boolean found = false; ArrayDeque<NBTBase> pending = new ArrayDeque<>(); pending.add(root);
        while (!pending.isEmpty()) { NBTBase value = pending.removeLast();
        if (value instanceof NBTTagCompound) {
            NBTTagCompound tag = (NBTTagCompound) value;
            // A compound is treated as an item stack when it has a Count entry that passes the
            // type check.
            if (!states && tag.func_150297_b("Count", 99) && !canonical(tag.func_74779_i("id")).equals(tag.func_74779_i("id")))
                if (!change) return true; else { tag.func_74778_a("id", canonical(tag.func_74779_i("id"))); found = true; }
            if (!states && tag.func_150297_b("recipeBook", 10)) { NBTTagCompound book = tag.func_74775_l("recipeBook");
                for (String key : new String[] {"recipes", "toBeDisplayed"}) { NBTTagList list = book.func_150295_c(key, 8);
                    for (int i=0;i<list.func_74745_c();i++) if (!canonical(list.func_150307_f(i)).equals(list.func_150307_f(i)))
                        if (!change) return true; else { list.func_150304_a(i, new NBTTagString(canonical(list.func_150307_f(i)))); found=true; } }
            }
            // A structure tag needs Schema, Palette and Blocks. legacyMatter records which palette
            // indices held the retired matter block, so that the cells using them can be given a
            // tile afterwards.
            if (states && tag.func_150297_b("Schema", 3) && tag.func_150297_b("Palette", 9) && tag.func_150297_b("Blocks", 9)) {
                NBTTagList palette = tag.func_150295_c("Palette", 10);
                BitSet legacyMatter = new BitSet();
                for (int i = 0; i < palette.func_74745_c(); i++) { NBTTagCompound state = palette.func_150305_b(i); String name = state.func_74779_i("Name");
                    if (!canonical(name).equals(name)) if (!change) return true; else {
                        if(OLD_MATTER.equals(name))legacyMatter.set(i); palette.func_150304_a(i, stateTag(state)); found = true; } }
                if (!legacyMatter.isEmpty()) { NBTTagList cells = tag.func_150295_c("Blocks", 10);
                    // A negative State index is skipped, and an index past the palette reads false
                    // from the BitSet. A matching cell that already has a Tile throws rather than
                    // being overwritten.
                    for (int i=0;i<cells.func_74745_c();i++) { NBTTagCompound cell=cells.func_150305_b(i); int index=cell.func_74762_e("State"); if(index>=0&&legacyMatter.get(index)){ if(cell.func_74764_b("Tile"))throw new IllegalArgumentException("Unexpected retired Matter Block tile"); cell.func_74782_a("Tile",matterTile(BlockPos.func_177969_a(cell.func_74763_f("Pos")))); } } }
            }
            // Ramp tiles store each state twice: as compounds under Original and Source, and as
            // encoded strings under OriginalState and SourceState. Both forms are checked.
            if (states && (tag.func_74779_i("id").equals("evmevel:programmable_ramp")
                || tag.func_74779_i("id").equals("evmevel:programmable_ramp_slab")
                || tag.func_74779_i("id").equals("evmevel:controlled_ramp"))) {
                for (String key : new String[] {"Original","Source"}) {
                    if (tag.func_150297_b(key,10) && !canonical(tag.func_74775_l(key).func_74779_i("Name")).equals(tag.func_74775_l(key).func_74779_i("Name")))
                        if (!change) return true; else { tag.func_74782_a(key, stateTag(tag.func_74775_l(key))); found=true; }
                }
                for (String key : new String[] {"OriginalState","SourceState"}) {
                    // The block ID is the text before the first '[', so "name[props]" is compared
                    // as "name". A match is rewritten by decoding and re-encoding through
                    // LegacyBlockStates, and an undecodable string throws.
                    if (tag.func_150297_b(key,8)) { String encoded=tag.func_74779_i(key);
                        if (!canonical(encoded.split("\\[",2)[0]).equals(encoded.split("\\[",2)[0]))
                            if(!change) return true; else { IBlockState state=LegacyBlockStates.decode(encoded); if(state==null)throw new IllegalArgumentException("Invalid renamed block state"); tag.func_74778_a(key, LegacyBlockStates.encode(state)); found=true; }
                    }
                }
            }
            // ForgeCaps subtrees are never descended into. Only compound and list children are
            // queued, and they are visited after their parent's own checks have run.
            for (String key : tag.func_150296_c()) if (!key.equals("ForgeCaps")) { NBTBase child = tag.func_74781_a(key); if (child instanceof NBTTagCompound || child instanceof NBTTagList) pending.add(child); }
        } else if (value instanceof NBTTagList) { NBTTagList list=(NBTTagList)value; for(int i=0;i<list.func_74745_c();i++){ NBTBase child=list.func_179238_g(i); if(child instanceof NBTTagCompound||child instanceof NBTTagList) pending.add(child);} } }
        return found;
    }
}
