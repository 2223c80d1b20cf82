/*
 * Loads a tab-separated manifest of legacy numeric block ids and turns saved material choices, or
 * id and metadata pairs, into current block-state tags. The constructor checks each row: an id
 * from 0 to 255, a unique name, and sixteen metadata slots that each hold a canonical metadata
 * value or -1. Each slot reserves the choice identifier computed from the name and metadata, and
 * only slots with a canonical value become resolvable aliases. The state methods map a choice back
 * to its row, flatten and upgrade the packed id through the game's data fixers, and cache one tag
 * per packed id.
 */
package com.evmevel.neoforge;

import com.evmevel.tiles.CustomMaterialIdentity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.SharedConstants;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.util.datafix.DataFixers;
import net.minecraft.util.datafix.fixes.BlockStateData;
import net.minecraft.util.datafix.fixes.References;

/** Inventory of legacy numeric vanilla blocks, used to resolve saved custom
 * material choices back to upgraded block states. */
public final class LegacyVanillaMaterialAliases {
    private static final String RESOURCE =
            "/assets/evmevel/data/legacy_vanilla_blocks.tsv";
    private final Map<Integer, String> names;
    private final Map<Integer, Source> choices;
    private final Set<Integer> reserved;
    private record Source(int block,String name,int metadata) {}
    /**
     * Indexed by block id, each holding sixteen canonical metadata values or -1; slots for ids
     * absent from the manifest stay null.
     */
    private final int[][] normalized=new int[256][];
    /**
     * Sized 256 ids times 16 metadata values, indexed by id<<4|metadata and filled lazily inside
     * the synchronized state method.
     */
    private final CompoundTag[] upgraded=new CompoundTag[4096];

    public LegacyVanillaMaterialAliases() {
        InputStream stream=LegacyVanillaMaterialAliases.class
                .getResourceAsStream(RESOURCE);
        if(stream==null) throw new IllegalStateException(
                "Missing legacy vanilla block manifest");
        var parsed=new HashMap<Integer,String>();
        var aliases=new HashMap<Integer,Source>();
        var reservedChoices=new HashSet<Integer>();
        try(var reader=new BufferedReader(new InputStreamReader(stream,
                StandardCharsets.UTF_8))) {
            String line;
            while((line=reader.readLine())!=null) {
                if(line.isBlank()||line.startsWith("#")) continue;
                // The -1 limit keeps trailing empty fields, so a row with a blank last column
                // still counts three fields and then fails on parsing.
                var row=line.split("\\t",-1);
                if(row.length!=3||!row[1].matches("minecraft:[a-z0-9_]+"))
                    throw new IllegalStateException(
                            "Invalid legacy vanilla manifest row");
                int block=Integer.parseInt(row[0]);
                // putIfAbsent rejects a repeated id, and the frequency check runs after insertion,
                // so it must be exactly 1 unless the same name was already stored under another
                // id.
                if(block<0||block>255||parsed.putIfAbsent(block,row[1])!=null
                        ||Collections.frequency(parsed.values(),
                        row[1])!=1) throw new IllegalStateException(
                        "Duplicate/out-of-range legacy vanilla registry entry");
                var mapsRaw=row[2].split(",",-1);
                if(mapsRaw.length!=16) throw new IllegalStateException(
                        "Missing legacy metadata normalization slots");
                normalized[block]=new int[16];
                for(int metadata=0;metadata<16;metadata++) {
                    int canonical=Integer.parseInt(mapsRaw[metadata]);
                    if(canonical<-1||canonical>15)
                        throw new IllegalStateException(
                                "Invalid canonical legacy metadata");
                    normalized[block][metadata]=canonical;
                    int choice=CustomMaterialIdentity
                            .identifier(row[1],metadata);
                    // Slots with no canonical state still reserve their identifier, so two slots
                    // with equal identifiers fail even when neither one resolves.
                    if(!reservedChoices.add(choice)) {
                        throw new IllegalStateException(
                                "Reserved legacy saved material CRC collision");
                    }
                    if(canonical>=0&&aliases.putIfAbsent(choice,
                            new Source(block,row[1],metadata))!=null) {
                        throw new IllegalStateException(
                                "Legacy saved material CRC collision");
                    }
                }
            }
        } catch(IOException|NumberFormatException failure) {
            throw new IllegalStateException(
                    "Unreadable legacy vanilla block manifest",failure);
        }
        // A complete manifest has exactly 254 ids, and id 0 must be air.
        if(parsed.size()!=254||!"minecraft:air".equals(parsed.get(0)))
            throw new IllegalStateException(
                    "Incomplete legacy vanilla block manifest");
        names=Map.copyOf(parsed);
        choices=Map.copyOf(aliases);
        reserved=Set.copyOf(reservedChoices);
    }

    public int size() { return choices.size(); }
    public Set<Integer> choices() { return choices.keySet(); }
    /** Every saved CRC reserved by the manifest, including metadata rows
     * that have no canonical state. */
    public Set<Integer> reservedChoices() { return reserved; }
    public boolean contains(int savedChoice) {
        return choices.containsKey(savedChoice);
    }

    public CompoundTag state(int savedChoice) {
        Source source=choices.get(savedChoice);
        // An unknown choice gives null instead of throwing.
        return source==null?null:state(source.block,source.metadata);
    }

    /**
     * Synchronized because the lazily filled cache array is shared across callers.
     */
    public synchronized CompoundTag state(int oldNumericBlockId,int metadata) {
        if(metadata<0||metadata>15||!names.containsKey(oldNumericBlockId))
            return null;
        // Canonicalise first so equivalent old metadata values share one
        // upgraded state.
        int canonical=normalized[oldNumericBlockId][metadata];
        if(canonical<0) return null;
        // For example, id 35 with canonical metadata 14 packs to 35*16+14 = 574.
        int packed=oldNumericBlockId<<4|canonical;
        if(upgraded[packed]==null) {
            var flattened=BlockStateData.getTag(packed);
            String flattenedName=flattened.get("Name").asString("");
            // && binds tighter than ||, so this fails on an empty name, or on air for any id other
            // than 0.
            if(flattenedName.isEmpty()||"minecraft:air".equals(flattenedName)
                    &&oldNumericBlockId!=0) {
                throw new IllegalStateException(
                        "Missing flattening state for known legacy block "
                                +oldNumericBlockId);
            }
            // Upgrades the flattened state from data version 1451 to the running game's data
            // version.
            var clean=DataFixers.getDataFixer().update(References.BLOCK_STATE,
                    flattened,1451,
                    SharedConstants.getCurrentVersion().getDataVersion()
                            .getVersion());
            // Tag type 8 is the NBT string type, so the upgraded state must carry a string Name.
            if(!(clean.convert(NbtOps.INSTANCE).getValue() instanceof
                    CompoundTag compound)||!compound.contains("Name",8)||
                    "minecraft:air".equals(compound.getString("Name"))&&
                            oldNumericBlockId!=0) {
                throw new IllegalStateException(
                        "Invalid flattened legacy block state");
            }
            // The cache holds its own copy and each call returns a fresh copy, so callers cannot
            // change the cached tag.
            upgraded[packed]=compound.copy();
        }
        return upgraded[packed].copy();
    }
}
