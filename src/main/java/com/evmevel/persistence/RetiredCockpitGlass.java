/*
 * Migrates saves that still hold three retired block names, and one retired matter entry, to
 * blocks that still exist. When missing registry mappings are reported, retire records each
 * retired block's old numeric id in a gzip NBT journal in the world's data folder; begin loads
 * that journal into oldIds for the current server. The data fixers registered by install then read
 * oldIds to rewrite raw chunk block ids and, together with RenamedBlocks, rewrite item stacks.
 * stateTag, tileData and itemData rewrite single state tags, tile entity tags and item tags, and
 * copy a tag only when it actually changes.
 */
package com.evmevel.persistence;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayDeque;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Function;
import java.util.zip.GZIPInputStream;

import net.minecraft.block.Block;
import net.minecraft.block.state.IBlockState;
import net.minecraft.init.Blocks;
import net.minecraft.item.Item;
import net.minecraft.nbt.CompressedStreamTools;
import net.minecraft.nbt.NBTBase;
import net.minecraft.nbt.NBTSizeTracker;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.nbt.NBTTagList;
import net.minecraft.nbt.NBTUtil;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.datafix.FixTypes;
import net.minecraft.util.datafix.IFixableData;
import net.minecraftforge.common.util.ModFixs;
import net.minecraftforge.event.RegistryEvent;
import net.minecraftforge.fml.common.FMLCommonHandler;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;

/**
 * Registered on the event bus so the two static MissingMappings handlers below receive block and
 * item events.
 */
@Mod.EventBusSubscriber(modid = "evmevel")
public final class RetiredCockpitGlass
{
    /**
     * The array index is the variant number used throughout, so this order must not change or
     * journaled variants would map to other blocks.
     */
    public static final String[] IDS =
    { "clear_cockpit_glass", "pale_cyan_cockpit_glass", "smoked_cockpit_glass" };
    /**
     * Fully namespaced registry names, one per entry of IDS and at the same index.
     */
    private static final String[] NAMES = new String[IDS.length];

    static
    {
        for (int i = 0; i < IDS.length; i++)
            NAMES[i] = "evmevel:" + IDS[i];
    }

    /**
     * One past the last glass variant, used as the variant number of the retired matter entry,
     * which shares the id table with the glass variants.
     */
    public static final int MATTER = IDS.length;

    /**
     * Read by fixers without locking and replaced only as a whole unmodifiable map, so a reader
     * always sees a complete table.
     */
    private static volatile Map<Integer, Integer> oldIds = Collections.emptyMap();
    /**
     * Set by begin; remember refuses to run while it is null.
     */
    private static Path journal;

    private RetiredCockpitGlass()
    {
    }

    /**
     * Linear search over the namespaced names; for example "evmevel:smoked_cockpit_glass" gives 2,
     * and a bare id without the namespace gives -1.
     */
    public static int variant(String id)
    {
        for (int i = 0; i < IDS.length; i++)
            if (NAMES[i].equals(id))
                return i;
        return -1;
    }

    /**
     * Only the glass variants 0 to MATTER - 1 are valid here; MATTER itself is rejected because
     * chunk migration takes its replacement from RenamedBlocks instead.
     */
    public static IBlockState state(int variant)
    {
        if (variant < 0 || variant > MATTER - 1)
            throw new IllegalArgumentException("Invalid retired glass variant");
        return variant == 0 ? Blocks.field_150359_w.func_176223_P()
                : Blocks.field_150399_cn.func_176203_a(variant == 1 ? 9 : 7);
    }

    /**
     * Registers four fix versions for the same five data types; the number each fixer returns is
     * the data version it belongs to, up to the version 4 passed to init.
     */
    public static void install()
    {
        ModFixs fixes = FMLCommonHandler.instance().getDataFixer().init("evmevel", 4);
        for (FixTypes type : new FixTypes[] { FixTypes.CHUNK, FixTypes.PLAYER,
                                              FixTypes.ENTITY, FixTypes.BLOCK_ENTITY,
                                              FixTypes.ITEM_INSTANCE })
        {
            fixes.registerFix(type, new IFixableData()
            {
                // Version 1 rewrites chunk ids of the glass variants and this class's own item
                // stacks.
                @Override public int func_188216_a() { return 1; }

                @Override public NBTTagCompound func_188217_a(NBTTagCompound data)
                {
                    // oldIds is the static field read when the fix runs, so begin must have loaded
                    // the journal first; if it has not, the map is empty and no chunk ids change.
                    if (type == FixTypes.CHUNK) migrateChunk(data, oldIds, false);
                    migrateItems(data);
                    return data;
                }
            });
        }

        for (FixTypes type : new FixTypes[] { FixTypes.CHUNK, FixTypes.PLAYER,
                                              FixTypes.ENTITY, FixTypes.BLOCK_ENTITY,
                                              FixTypes.ITEM_INSTANCE })
        {
            fixes.registerFix(type, new IFixableData()
            {
                // Versions 2 and 3 both apply only the renamed-block item migration.
                @Override public int func_188216_a() { return 2; }

                @Override public NBTTagCompound func_188217_a(NBTTagCompound data)
                {
                    RenamedBlocks.migrateItems(data);
                    return data;
                }
            });
        }

        for (FixTypes type : new FixTypes[] { FixTypes.CHUNK, FixTypes.PLAYER,
                                              FixTypes.ENTITY, FixTypes.BLOCK_ENTITY,
                                              FixTypes.ITEM_INSTANCE })
        {
            fixes.registerFix(type, new IFixableData()
            {
                @Override public int func_188216_a() { return 3; }

                @Override public NBTTagCompound func_188217_a(NBTTagCompound data)
                {
                    RenamedBlocks.migrateItems(data);
                    return data;
                }
            });
        }

        for (FixTypes type : new FixTypes[] { FixTypes.CHUNK, FixTypes.PLAYER,
                                              FixTypes.ENTITY, FixTypes.BLOCK_ENTITY,
                                              FixTypes.ITEM_INSTANCE })
        {
            fixes.registerFix(type, new IFixableData()
            {
                // Version 4 rewrites chunk ids recorded for the matter entry, then applies the
                // renamed-block item migration.
                @Override public int func_188216_a() { return 4; }

                @Override public NBTTagCompound func_188217_a(NBTTagCompound data)
                {
                    if (type == FixTypes.CHUNK) migrateChunk(data, oldIds, true);
                    RenamedBlocks.migrateItems(data);
                    return data;
                }
            });
        }

    }

    /**
     * Loads the journal for this server's world; a missing file gives an empty table, and any read
     * or validation failure throws instead of starting with a partial table.
     */
    public static synchronized void begin(MinecraftServer server)
    {
        journal = server.func_71254_M().func_186352_b(
                server.func_71270_I(), "data/evmevel-retired-glass.dat").toPath();
        Map<Integer, Integer> loaded = new HashMap<Integer, Integer>();
        if (Files.exists(journal))
        {
            try
            {
                // Caps both the file size and the decoded NBT size at 64 KiB before trusting its
                // contents.
                if (Files.size(journal) > 64L * 1024L)
                    throw new IOException("Retired glass migration table is too large");
                NBTTagCompound data;
                try (DataInputStream input = new DataInputStream(
                        new GZIPInputStream(Files.newInputStream(journal))))
                {
                    data = CompressedStreamTools.func_152456_a(
                            input, new NBTSizeTracker(64L * 1024L));
                }
                NBTTagList mappings =
                        data.func_150295_c("Mappings", 10);
                if (mappings.func_74745_c() > 64)
                    throw new IOException("Too many retired glass mappings");
                for (int i = 0; i < mappings.func_74745_c(); i++)
                {
                    NBTTagCompound mapping = mappings.func_150305_b(i);
                    int id = mapping.func_74762_e("Id");
                    int variant = mapping.func_74762_e("Variant");
                    // Ids must fit the 16 bits a chunk section can store, the variant may be
                    // MATTER, and a repeated id makes put return the earlier value, which is
                    // rejected.
                    if (id < 0 || id > 0xFFFF || variant < 0 || variant > MATTER ||
                            loaded.put(id, variant) != null)
                    {
                        throw new IOException("Invalid retired glass migration mapping");
                    }
                }
            }
            catch (IOException e)
            {
                throw new IllegalStateException("Cannot read retired glass migration table", e);
            }
        }
        oldIds = Collections.unmodifiableMap(loaded);
    }

    @SubscribeEvent
    public static void missingBlocks(RegistryEvent.MissingMappings<Block> event)
    {
        // Blocks pass true so their numeric ids are journaled; the item handler passes false.
        retire(event.getAllMappings(), Block::func_149684_b, true);
    }

    @SubscribeEvent
    public static void missingItems(RegistryEvent.MissingMappings<Item> event)
    {
        retire(event.getAllMappings(), Item::func_111206_d, false);
    }

    // A retired name the save still holds: its old block id is recorded for the fixers and the
    // mapping is let go. A renamed one takes its current name.
    private static <T> void retire(List<RegistryEvent.MissingMappings.Mapping<T>> mappings, Function<String, T> current, boolean blocks)
    {
        for (RegistryEvent.MissingMappings.Mapping<T> mapping : mappings)
        {
            String name = mapping.key.toString();
            // The old matter name gets variant MATTER; any other name gets its glass index, or -1
            // when it is not retired.
            int variant = RenamedBlocks.OLD_MATTER.equals(name) ? MATTER : variant(name);
            // A name that is neither retired nor already canonical is remapped to the registry
            // entry for its canonical name and then skipped.
            if (variant < 0 && !RenamedBlocks.canonical(name).equals(name))
                mapping.remap(current.apply(RenamedBlocks.canonical(name)));
            if (variant < 0) continue;
            if (blocks)
                remember(mapping.id, variant);
            // Ignoring the mapping lets loading continue without the retired entry; its blocks are
            // restored by the chunk fixers using the recorded id.
            mapping.ignore();
        }
    }

    /**
     * Appends one id-to-variant pair to the journal and to oldIds; on a client side it does
     * nothing.
     */
    public static synchronized void remember(int id, int variant)
    {
        if (!FMLCommonHandler.instance().getEffectiveSide().isServer()) return;
        if (journal == null)
            throw new IllegalStateException("Retired glass migration context is unavailable");
        Integer existing = oldIds.get(id);
        // Recording the same pair twice is a no-op, but the same id with a different variant
        // throws rather than overwrite.
        if (existing != null)
        {
            if (existing != variant)
                throw new IllegalStateException("Conflicting retired glass ID");
            return;
        }

        // A TreeMap writes the mappings sorted by id, and the complete table is rewritten each
        // time.
        Map<Integer, Integer> next = new TreeMap<Integer, Integer>(oldIds);
        next.put(id, variant);
        NBTTagList mappings = new NBTTagList();
        for (Map.Entry<Integer, Integer> entry : next.entrySet())
        {
            NBTTagCompound mapping = new NBTTagCompound();
            mapping.func_74768_a("Id", entry.getKey());
            mapping.func_74768_a("Variant", entry.getValue());
            mappings.func_74742_a(mapping);
        }
        NBTTagCompound data = new NBTTagCompound();
        data.func_74782_a("Mappings", mappings);
        try
        {
            // The data folder may not exist yet, so its parent directory is synced to persist the
            // new entry.
            Files.createDirectories(journal.getParent());
            com.evmevel.persistence.JournalFiles
                    .syncDirectory(journal.getParent().getParent());
            // Write to a synced temporary file, then atomically replace the journal.
            Path temporary = Files.createTempFile(journal.getParent(), ".retired-glass-", ".tmp");
            try
            {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                CompressedStreamTools.func_74799_a(data, bytes);
                try (FileOutputStream output = new FileOutputStream(temporary.toFile()))
                {
                    output.write(bytes.toByteArray());
                    output.getFD().sync();
                }
                Files.move(temporary, journal, StandardCopyOption.ATOMIC_MOVE,
                        StandardCopyOption.REPLACE_EXISTING);
                // Syncing the directory after the move makes the rename itself durable; the
                // finally block then removes the temporary file only if the move did not happen.
                com.evmevel.persistence.JournalFiles
                        .syncDirectory(journal.getParent());
            }
            finally
            {
                Files.deleteIfExists(temporary);
            }
        }
        catch (IOException e)
        {
            throw new IllegalStateException("Cannot durably retain retired glass IDs", e);
        }
        // oldIds is replaced only after the write succeeded, so memory never holds an id the
        // journal lacks.
        oldIds = Collections.unmodifiableMap(next);
    }

    /**
     * Public form that handles only the glass variants, not the matter entry.
     */
    public static void migrateChunk(NBTTagCompound tag, Map<Integer, Integer> ids)
    {
        migrateChunk(tag, ids, false);
    }

    // Rewrites legacy block IDs in chunk sections; matterOnly selects the MATTER entries
    // instead of the glass variants.
    static void migrateChunk(NBTTagCompound tag, Map<Integer, Integer> ids,
                             boolean matterOnly)
    {
        // Returns early when no table entry belongs to the selected kind, so the chunk is left
        // untouched.
        if (ids.isEmpty() || ids.values().stream().noneMatch(v -> (v == MATTER) == matterOnly))
            return;
        NBTTagList sections = tag.func_74775_l("Level")
                .func_150295_c("Sections", 10);
        for (int s = 0; s < sections.func_74745_c(); s++)
        {
            NBTTagCompound section = sections.func_150305_b(s);
            byte[] blocks = section.func_74770_j("Blocks");
            byte[] meta = section.func_74770_j("Data");
            byte[] adds = section.func_74770_j("Add");
            byte[] adds2 = section.func_74770_j("Add2");
            // A section holds 4096 block ids and 2048-byte nibble arrays; Add and Add2 may be
            // absent, and an absent array reads as all zero nibbles.
            if (blocks.length != 4096 || meta.length != 2048 ||
                    (adds.length != 0 && adds.length != 2048) ||
                    (adds2.length != 0 && adds2.length != 2048))
                throw new IllegalArgumentException("Invalid legacy glass chunk section");
            boolean changed = false;
            for (int i = 0; i < 4096; i++)
            {
                // The 16-bit id is the low byte plus two nibbles; for example byte 0x2A, Add
                // nibble 1 and Add2 nibble 0 give 0x12A, which is 298.
                int id = (blocks[i] & 255) | (nibble(adds, i) << 8) |
                        (nibble(adds2, i) << 12);
                Integer variant = ids.get(id);
                // Only entries of the selected kind are replaced, so matter ids wait for version
                // 4.
                if (variant == null || (variant == MATTER) != matterOnly) continue;
                IBlockState replacement = matterOnly ? RenamedBlocks.matterState() : state(variant);
                int replacementId = Block.func_149682_b(replacement.func_177230_c());
                if (replacementId < 0 || replacementId > 0xFFFF)
                    throw new IllegalStateException("Unsupported retired block replacement ID");
                blocks[i] = (byte) replacementId;
                // An Add array is created only when the replacement needs those bits; the new
                // array starts at zero, matching the earlier absent array.
                if (adds.length == 0 && (replacementId & 0x0F00) != 0) adds = new byte[2048];
                if (adds2.length == 0 && (replacementId & 0xF000) != 0) adds2 = new byte[2048];
                putNibble(adds, i, (replacementId >> 8) & 15);
                putNibble(adds2, i, (replacementId >> 12) & 15);
                putNibble(meta, i, replacement.func_177230_c().func_176201_c(replacement));
                changed = true;
            }
            // Only changed sections are written back, and an empty Add array is never stored.
            if (changed)
            {
                section.func_74773_a("Blocks", blocks);
                section.func_74773_a("Data", meta);
                if (adds.length != 0) section.func_74773_a("Add", adds);
                if (adds2.length != 0) section.func_74773_a("Add2", adds2);
            }
        }
    }

    // Reads a 4-bit value from a packed nibble array; an empty array reads as zero.
    private static int nibble(byte[] values, int index)
    {
        // Two values share a byte, the even index in the low four bits; index 5 reads the high
        // nibble of byte 2, and the mask drops the sign bits of the byte.
        return values.length == 0 ? 0 : values[index >> 1] >> ((index & 1) * 4) & 15;
    }

    /**
     * Clears the target four bits and then sets them; writes to an empty array are dropped, so
     * callers create the array first when the bits are non-zero.
     */
    private static void putNibble(byte[] values, int index, int value)
    {
        if (values.length == 0) return;
        int shift = (index & 1) * 4;
        values[index >> 1] = (byte) ((values[index >> 1] & ~(15 << shift)) | (value << shift));
    }

    /**
     * Rewrites every retired glass stack anywhere inside the tag, in place.
     */
    public static void migrateItems(NBTTagCompound tag)
    {
        walkItems(tag, true);
    }

    // With mutate false, only reports whether any retired glass item stack is present.
    private static boolean walkItems(NBTTagCompound tag, boolean mutate)
    {
        // An explicit stack instead of recursion walks deeply nested compounds and lists
        // depth-first.
        ArrayDeque<NBTBase> pending = new ArrayDeque<NBTBase>();
        pending.add(tag);
        while (!pending.isEmpty())
        {
            NBTBase value = pending.removeLast();
            if (value instanceof NBTTagCompound)
            {
                NBTTagCompound compound = (NBTTagCompound) value;
                // A compound counts as an item stack only when it has both an id and a Count tag
                // of the checked types, so other compounds that merely carry a matching id are
                // left alone.
                int variant = compound.func_150297_b("id", 8) &&
                        compound.func_150297_b("Count", 99) ? variant(compound.func_74779_i("id")) : -1;
                if (variant >= 0)
                {
                    if (!mutate) return true;
                    IBlockState state = state(variant);
                    compound.func_74778_a("id",
                            state.func_177230_c().getRegistryName().toString());
                    // The replacement's metadata is stored as Damage so the stack keeps its
                    // variant.
                    compound.func_74777_a("Damage",
                            (short) state.func_177230_c().func_176201_c(state));
                }
                for (String key : compound.func_150296_c())
                {
                    NBTBase child = compound.func_74781_a(key);
                    if (child instanceof NBTTagCompound || child instanceof NBTTagList)
                        pending.add(child);
                }
            }
            else if (value instanceof NBTTagList)
            {
                NBTTagList values = (NBTTagList) value;
                for (int i = 0; i < values.func_74745_c(); i++)
                {
                    NBTBase child = values.func_179238_g(i);
                    if (child instanceof NBTTagCompound || child instanceof NBTTagList)
                        pending.add(child);
                }
            }
        }
        return false;
    }

    /**
     * Names that are not retired glass are passed to RenamedBlocks; retired ones may carry only
     * Name and an empty Properties compound, and anything more throws rather than be silently
     * dropped.
     */
    public static NBTTagCompound stateTag(NBTTagCompound state)
    {
        int variant = variant(state.func_74779_i("Name"));
        if (variant < 0) return RenamedBlocks.stateTag(state);
        if ((state.func_74764_b("Properties") && !state.func_150297_b("Properties", 10)) ||
                !state.func_74775_l("Properties").func_82582_d() ||
                state.func_150296_c().stream().anyMatch(
                        key -> !key.equals("Name") && !key.equals("Properties")))
            throw new IllegalArgumentException("Unknown retired glass properties");
        // The replacement tag is built fresh from the variant's block state.
        return NBTUtil.func_190009_a(new NBTTagCompound(), state(variant));
    }

    public static IBlockState readState(NBTTagCompound tag)
    {
        return NBTUtil.func_190008_d(stateTag(tag));
    }

    /**
     * Runs the item migration first, then the renamed-block tile migration, then the state
     * migration for this mod's tiles that hold the checked keys.
     */
    public static NBTTagCompound tileData(NBTTagCompound data)
    {
        NBTTagCompound safe = RenamedBlocks.tileData(itemData(data));
        if (safe != null && safe.func_74779_i("id").startsWith("evmevel:") &&
                (safe.func_150297_b("ArmPayload", 10) || safe.func_150297_b("Original", 10) ||
                 safe.func_150297_b("Source", 10) ||
                 safe.func_150297_b("OriginalState", 8) ||
                 safe.func_150297_b("SourceState", 8)))
        {
            // A read-only pass first, so a tile without retired states comes back as is with no
            // copy made.
            if (!walkStates(safe, false)) return safe;
            // Never modify the caller's tag in place.
            if (safe == data) safe = data.func_74737_b();
            walkStates(safe, true);
        }
        return safe;
    }

    /**
     * Like walkItems, but replaces block states in palettes of compounds with the checked keys and
     * in the stored states of the two ramp tiles.
     */
    private static boolean walkStates(NBTTagCompound tag, boolean mutate)
    {
        ArrayDeque<NBTBase> pending = new ArrayDeque<NBTBase>();
        pending.add(tag);
        while (!pending.isEmpty())
        {
            NBTBase value = pending.removeLast();
            if (value instanceof NBTTagCompound)
            {
                NBTTagCompound compound = (NBTTagCompound) value;
                if (compound.func_150297_b("Palette", 9) &&
                        compound.func_150297_b("Blocks", 9) &&
                        compound.func_150297_b("Schema", 3) &&
                        compound.func_150297_b("DisplayOnly", 1))
                {
                    NBTTagList palette = compound.func_150295_c("Palette", 10);
                    for (int i = 0; i < palette.func_74745_c(); i++)
                    {
                        if (variant(palette.func_150305_b(i).func_74779_i("Name")) >= 0)
                        {
                            if (!mutate) return true;
                            // Each palette entry goes through stateTag, which also rejects entries
                            // with properties.
                            palette.func_150304_a(i, stateTag(palette.func_150305_b(i)));
                        }
                    }
                }
                if (compound.func_74779_i("id").equals("evmevel:programmable_ramp") ||
                        compound.func_74779_i("id").equals("evmevel:controlled_ramp"))
                {
                    for (String key : new String[] { "Original", "Source" })
                    {
                        if (compound.func_150297_b(key, 10) &&
                                variant(compound.func_74775_l(key).func_74779_i("Name")) >= 0)
                        {
                            if (!mutate) return true;
                            compound.func_74782_a(key, stateTag(compound.func_74775_l(key)));
                        }
                    }
                    for (String key : new String[] { "OriginalState", "SourceState" })
                    {
                        if (!compound.func_150297_b(key, 8)) continue;
                        String encoded = compound.func_74779_i(key);
                        int old = -1;
                        // A string state matches only the exact name or the name followed by '[';
                        // "evmevel:clear_cockpit_glass_x" does not match.
                        for (int i = 0; i < NAMES.length; i++)
                            if (encoded.equals(NAMES[i]) || (encoded.startsWith(NAMES[i]) &&
                                    encoded.length() > NAMES[i].length() &&
                                    encoded.charAt(NAMES[i].length()) == '['))
                            {
                                old = i;
                                break;
                            }
                        if (old < 0) continue;
                        BlockStateReference parsed = BlockStateReference.parse(encoded);
                        // The properties check runs before the mutate check, so an encoded state
                        // with properties throws even during the read-only pass.
                        if (!parsed.properties.isEmpty())
                            throw new IllegalArgumentException("Unknown retired ramp glass properties");
                        if (!mutate) return true;
                        compound.func_74778_a(key, LegacyBlockStates.encode(state(old)));
                    }
                }
                for (String key : compound.func_150296_c())
                {
                    // ForgeCaps subtrees are never searched.
                    if (key.equals("ForgeCaps")) continue;
                    NBTBase child = compound.func_74781_a(key);
                    if (child instanceof NBTTagCompound || child instanceof NBTTagList)
                        pending.add(child);
                }
            }
            else if (value instanceof NBTTagList)
            {
                NBTTagList values = (NBTTagList) value;
                for (int i = 0; i < values.func_74745_c(); i++)
                {
                    NBTBase child = values.func_179238_g(i);
                    if (child instanceof NBTTagCompound || child instanceof NBTTagList)
                        pending.add(child);
                }
            }
        }
        return false;
    }

    /**
     * Copy-on-write: the tag returned by RenamedBlocks is returned unchanged when it holds no
     * retired glass stack, otherwise a migrated copy is returned.
     */
    public static NBTTagCompound itemData(NBTTagCompound data)
    {
        data = RenamedBlocks.itemData(data);
        if (data == null || !walkItems(data, false)) return data;
        NBTTagCompound copy = data.func_74737_b();
        migrateItems(copy);
        return copy;
    }

}
