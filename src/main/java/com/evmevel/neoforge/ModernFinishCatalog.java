package com.evmevel.neoforge;

import com.google.gson.Gson;
import com.evmevel.tiles.MaterialChoicePolicy;

import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.IntStream;

/**
 * Dense finishes come from the bundled JSON and are addressed by list index; registered,
 * filesystem and custom maps cover the larger choice values.
 */
public final class ModernFinishCatalog {
    public record Frame(String rail,double aspect,boolean border,int light,
                        boolean authoredRail) {
        public Frame(String rail,double aspect,boolean border,int light) {
            // A rail counts as authored only when its path contains "/frames/"; a null rail never
            // does.
            this(rail,aspect,border,light,rail!=null&&rail.contains("/frames/"));
        }
    }
    public record Playback(String staticTexture,String offTexture,
                           String animationTexture,int frameCount,double aspect,
                           boolean atlasStatic) {
        // Without an explicit aspect the texture is treated as square.
        public Playback(String stationary,String off,String animation,int count){this(stationary,off,animation,count,1.0);}
        /**
         * Without the flag the static texture is not treated as atlas-based.
         */
        public Playback(String stationary,String off,String animation,int count,double aspect){this(stationary,off,animation,count,aspect,false);}
    }
    public record Entry(String id,String label,String category,boolean visible,boolean general,
                        int canonical,String texture,float u,float v,boolean displaySelectable,
                        Frame frame,Playback playback,DoorArtwork door) {
        public Entry(String id,String label,String category,boolean visible,boolean general,
                     int canonical,String texture,float u,float v,boolean displaySelectable,
                     Frame frame,Playback playback) {
            this(id,label,category,visible,general,canonical,texture,u,v,displaySelectable,frame,playback,null);
        }
        public Entry(String id,String label,String category,boolean visible,boolean general,
                     int canonical,String texture,float u,float v,boolean displaySelectable,Frame frame) {
            this(id,label,category,visible,general,canonical,texture,u,v,displaySelectable,frame,null,null);
        }
        public Entry(String id,String label,String category,boolean visible,boolean general,
                     int canonical,String texture,float u,float v,boolean displaySelectable) {
            this(id,label,category,visible,general,canonical,texture,u,v,displaySelectable,null,null,null);
        }
        public Entry(String id,String label,String category,boolean visible,boolean general,
                     int canonical,String texture,float u,float v) {
            this(id,label,category,visible,general,canonical,texture,u,v,false,null,null,null);
        }
    }
    public record DoorArtwork(int design,int detail) {}
    public static final List<Entry> ENTRIES;
    private static final Map<Integer, Entry> REGISTERED = new ConcurrentHashMap<>();
    // Custom choices, replaced as a whole by publishCustom.
    private static volatile Map<Integer, Entry> CUSTOM = Map.of();
    // Filesystem-selected textures; baking reads its own snapshot instead.
    private static volatile Map<Integer, Entry> FILESYSTEM = Map.of();
    public static void publishCustom(Map<Integer, Entry> entries) {
        CUSTOM = Map.copyOf(entries);
    }
    private ModernFinishCatalog(){}
    static {
        try (var input = ModernFinishCatalog.class.getResourceAsStream(
                "/assets/evmevel/data/housing_finishes.json")) {
            if (input == null) throw new IllegalStateException("Missing native housing catalog");
            try (var reader = new InputStreamReader(input, StandardCharsets.UTF_8)) {
                ENTRIES = List.of(new Gson().fromJson(reader, Entry[].class));
            }
        } catch (IOException failure) {
            throw new ExceptionInInitializerError(failure);
        }
    }
    /**
     * This runs after the static block, because static initializers run in textual order, so
     * ENTRIES is set here; class loading fails if no entry has the id "programmable_matter".
     */
    private static final int DEFAULT_PROGRAMMABLE_BLOCK =
            IntStream.range(0,ENTRIES.size())
            .filter(index -> ENTRIES.get(index).id()
                    .equals("programmable_matter"))
            .findFirst().orElseThrow();

    /// A material choice paired with its catalog entry.
    public record Choice(int choice,Entry entry) {}

    /// Registers a finish under an asset choice; its u and v must lie in (0, 1].
    public static void registerAsset(int choice,Entry entry) {
        // Asset choices start at 536870912 (1<<29), the same bound storedChoice uses to pass a
        // choice through unchanged.
        if(choice<536870912
                ||entry==null||!Float.isFinite(entry.u())
                ||!Float.isFinite(entry.v())||entry.u()<=0f||entry.u()>1f
                ||entry.v()<=0f||entry.v()>1f) {
            throw new IllegalArgumentException("Invalid native material asset");
        }
        // At most 256 distinct assets; replacing an already registered choice is still allowed at
        // the limit.
        if(REGISTERED.size()>=256&&!REGISTERED.containsKey(choice)) {
            throw new IllegalStateException("Native material asset limit");
        }
        REGISTERED.put(choice,entry);
    }

    /** Installs the filesystem catalog once; every key must lie in the
     * filesystem namespace. */
    static void installFilesystem(Map<Integer,Entry> entries) {
        if(!FILESYSTEM.isEmpty()) throw new IllegalStateException(
                "Filesystem catalog already installed");
        // Filesystem keys start at 1073741824 (1<<30), which lies above the asset bound, so
        // storedChoice never remaps them.
        if(entries.keySet().stream().anyMatch(id->id<1073741824)) {
            throw new IllegalArgumentException("Filesystem material namespace");
        }
        FILESYSTEM = Map.copyOf(entries);
    }
    /** Republishes filesystem entries; the set of choices must match the
     * installed one. */
    static void publishFilesystem(Map<Integer,Entry> entries) {
        // A reload may change entries but not which choices exist.
        if(!entries.keySet().equals(FILESYSTEM.keySet())) throw new IllegalStateException(
                "Reload must not discover new filesystem choices");
        FILESYSTEM = Map.copyOf(entries);
    }

    /**
     * Order is dense entries by index, then filesystem entries in FilesystemMaterials order, then
     * registered assets; custom entries are not listed.
     */
    private static List<Choice> choices(Map<Integer,Entry> filesystem) {
        var choices=new ArrayList<Choice>(
                IntStream.range(0,ENTRIES.size())
                        .mapToObj(index->new Choice(index,ENTRIES.get(index)))
                        .toList());
        for(var file : FilesystemMaterials.catalog().entries) {
            var entry=filesystem.get(file.key);
            // Catalog files missing from the given map are skipped.
            if(entry!=null) choices.add(new Choice(file.key,entry));
        }
        // Registered assets not already covered by a filesystem entry.
        REGISTERED.forEach((choice,entry)->{
            // A filesystem entry wins over a registered asset with the same choice.
            if(!filesystem.containsKey(choice))
                choices.add(new Choice(choice.intValue(),entry));
        });
        return List.copyOf(choices);
    }
    public static List<Choice> allChoices() { return choices(FILESYSTEM); }
    /** Choices built from the filesystem snapshot used for baking. */
    static List<Choice> choicesForBake() {
        return choices(FilesystemMaterials.snapshotForBake());
    }

    public static Entry option(int choice) {
        // Negative or out-of-range values go through entry() and its fallbacks.
        return choice>=0&&choice<ENTRIES.size()?ENTRIES.get(choice):entry(choice);
    }

    public static boolean validChoice(int choice) {
        return MaterialChoicePolicy.valid(choice,
                ENTRIES.size());
    }

    /** Resolves a choice to the value that is stored: asset choices as they
     * are, catalog indices to their canonical entry, anything else to 0. */
    public static int storedChoice(int choice) {
        if(choice>=536870912) return choice;
        // Values that are negative, or between ENTRIES.size() and the asset bound, become 0; a
        // dense index becomes its entry's canonical index.
        return choice>=0&&choice<ENTRIES.size()?ENTRIES.get(choice).canonical():0;
    }

    /** Falls back to 0 for stored values that are neither catalog entries nor
     * known registered, filesystem or custom choices. */
    public static int renderChoice(int choice) {
        int stored=storedChoice(choice);
        // With 10 dense entries, a stored 12 that no map knows renders as 0.
        if(stored>=ENTRIES.size()&&!REGISTERED.containsKey(stored)
                &&!FILESYSTEM.containsKey(stored)
                &&!CUSTOM.containsKey(stored)) {
            return 0;
        }
        return stored;
    }

    /// Looks up custom, filesystem and registered entries in that order; the
    /// dense catalogue is the fallback, with its first entry for unknown IDs.
    public static Entry entry(int choice) {
        int rendered=renderChoice(choice);
        // Custom entries win over filesystem entries, which win over registered ones; rendered is
        // never negative, because storedChoice maps negative values to 0.
        return CUSTOM.getOrDefault(rendered,FILESYSTEM.getOrDefault(rendered,
                REGISTERED.getOrDefault(rendered,ENTRIES.get(
                rendered<ENTRIES.size()?rendered:0))));
    }

    public static int defaultProgrammableBlock() { return DEFAULT_PROGRAMMABLE_BLOCK; }
}
