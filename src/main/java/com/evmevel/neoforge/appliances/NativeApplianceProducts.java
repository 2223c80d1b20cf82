/*
 * Turns a printer appliance's chip, ink and paper into products: a scanned frame item, a journal
 * book, a multiblock catalog book, or a filled map of the chip's programmed location. Journal and
 * catalog books are published at once. A map is instead queued as a job whose 128 by 128 pixels
 * the server tick handler samples a slice at a time, and it is published only when every pixel is
 * filled and the job still checks out. Publishing either hands the product to a connected output
 * or drops it as an item above the appliance, where inputs are consumed only after the drop has
 * spawned. A per-player cache of map hashes lets frame maps be pushed as chunks reach players
 * without resending unchanged maps, and both static maps are emptied when the server stops.
 */
package com.evmevel.neoforge.appliances;

import com.mojang.logging.LogUtils;
import com.evmevel.appliance.ApplianceBookText;
import com.evmevel.appliance.PrinterPalette;
import com.evmevel.credentials.CatalogChipPolicy;
import com.evmevel.machines.BuilderRecipeCatalog;
import com.evmevel.machines.CoreLayout;
import com.evmevel.navigation.SavedMapPixels;
import com.evmevel.neoforge.builders.NativeBuilderDesigns;
import com.evmevel.neoforge.credentials.NativeChipTypes;
import com.evmevel.neoforge.gear.NativeAppliancePayloadMaps;
import com.evmevel.neoforge.gear.NativeGearEntity;
import com.evmevel.neoforge.navigation.NativeNavigationChip;
import com.evmevel.neoforge.navigation.NativeNavigationRuntime;
import com.evmevel.neoforge.navigation.observer.NativeObserverDesigns;
import com.evmevel.neoforge.screen.NativeChipJournal;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.protocol.game.ClientboundMapItemDataPacket;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.MapItem;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.saveddata.maps.MapId;
import net.minecraft.world.level.saveddata.maps.MapItemSavedData;
import net.minecraft.world.phys.AABB;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.level.ChunkWatchEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

@EventBusSubscriber(modid = "evmevel")
public final class NativeApplianceProducts {
    /**
     * Holds one pending map print: the exact chip, ink and paper stacks seen at activation, a
     * fresh map built around the chip's X and Z, and a pixel buffer filled in row order, with at
     * as the index of the next pixel to sample.
     */
    private static final class MapJob {
        final NativeApplianceEntity owner; final ServerPlayer player; final ServerLevel terrain;
        final ItemStack chip, ink, paper; final MapItemSavedData data; final SavedMapPixels snapshot;
        final long started; final byte[] pixels = new byte[128*128]; final PrinterPalette palette=new PrinterPalette(NativeApplianceDocuments.mapPalette()); int at;
        MapJob(NativeApplianceEntity o, ServerPlayer p, ServerLevel t, ItemStack chip,ItemStack ink,ItemStack paper,int x,int z){
            owner=o; player=p; terrain=t; this.chip=chip; this.ink=ink; this.paper=paper;
            // Scale 0 gives one block per map pixel, and started is the game time that valid()
            // uses to cap the job at 200 ticks.
            data=MapItemSavedData.createFresh(x,z,(byte)0,true,false,t.dimension()); started=t.getGameTime();
            snapshot=NativeNavigationChip.savedMap(chip); }
        /**
         * Checked on every tick visit and again before publishing: the job is dropped if access or
         * production is refused, any input stack was swapped or changed, or more than 200 game
         * ticks have passed since activation.
         */
        boolean valid(){return owner.canActivate(player) && owner.canProduce() && ItemStack.matches(chip,owner.chipStack()) && ItemStack.matches(ink,owner.inkStack()) && ItemStack.matches(paper,owner.paperStack()) && terrain.getGameTime()-started<=200;}
        /**
         * A block inside the chip's saved snapshot uses its stored colour when that colour's top
         * byte is nonzero; elsewhere the live terrain colour is used unless it is one of two
         * excluded values, and every rejected sample becomes palette index 0. For at = 130, x is
         * centerX-62 and z is centerZ-63.
         */
        void sample(){int x=data.centerX-64+(at&127),z=data.centerZ-64+(at>>7);int c;boolean original=snapshot!=null&&snapshot.contains(x,z);if(original)c=snapshot.colorAt(x,z);else c=NativeNavigationRuntime.color(terrain,x,z,1);pixels[at++]=(original?c>>>24!=0:c!=-15590103&&c!=-4766024)?palette.pixel(c):(byte)0;}
        /**
         * The map id and world map data are created inside the supplier, which the dropped-item
         * path of publish calls only after the inputs are consumed, so a refused drop allocates no
         * map.
         */
        void finish(){if(!valid())return;publish(player, owner, new ItemStack(Items.FILLED_MAP), chip, ink, paper, () -> {data.colors=pixels;data.setDirty();MapId id=terrain.getFreeMapId();terrain.setMapData(id,data);ItemStack map=new ItemStack(Items.FILLED_MAP);map.set(DataComponents.MAP_ID,id);return map;});}
    }
    /**
     * Queue order is service order for the tick handler, which spends at most 4 ms and 1024
     * samples per tick and gives each job max(64, 1024/size) samples. With 8 jobs that is 128
     * each. A map needs 16384 samples, so even a lone job takes at least 16 ticks and must finish
     * within the 200-tick limit.
     */
    private static final Map<NativeApplianceEntity,MapJob> JOBS = new LinkedHashMap<>();
    /**
     * For each player, this holds the hash last sent for each map id, capped at 64 ids with the
     * earliest inserted evicted first; weak keys let departed player objects be collected.
     */
    private static final Map<ServerPlayer,LinkedHashMap<MapId,Integer>> SENT=new WeakHashMap<>();

    /**
     * Returns true when a product was published or a map job was queued. Scanner mode branches off
     * before the ink, paper and outlet checks, so a scan needs none of them.
     */
    public static boolean activate(ServerPlayer player, NativeApplianceEntity owner) {
        if (!owner.canActivate(player)||!owner.canProduce()||!(owner.getLevel() instanceof ServerLevel level)) return false;
        ItemStack chip=owner.chipStack(); if(!NativeNavigationChip.item(chip))return false;
        if(owner.scanner())return scan(level,owner,chip);
        if(JOBS.containsKey(owner))return false;
        // The outlet is checked here as well as in publish, so a map job is never queued when its
        // product would have nowhere to go.
        ItemStack ink=owner.inkStack(),paper=owner.paperStack(); if(!ink.is(Items.INK_SAC)||!paper.is(Items.PAPER)||!outletAvailable(owner))return false;
        String type=NativeChipTypes.type(chip);
        // Map prints are refused past 8 queued jobs, for an unparsable dimension id, and when the
        // chip's dimension is not the appliance's own level, because the job samples terrain in
        // that level.
        if(type.equals("navigation")){if(!NativeNavigationChip.programmed(chip)||JOBS.size()>=8)return false;CompoundTag point=NativeNavigationChip.location(chip);ResourceLocation key=ResourceLocation.tryParse(NativeNavigationChip.dimension(point));if(key==null)return false;ResourceKey<Level> dimension=ResourceKey.create(Registries.DIMENSION,key);ServerLevel target=level.getServer().getLevel(dimension);if(target==null||target!=level)return false;JOBS.put(owner,new MapJob(owner,player,target,chip,ink,paper,point.getInt("X"),point.getInt("Z")));return true;}
        // Chip types other than journal and catalog give an empty stack and are refused.
        ItemStack product=type.equals("journal")?NativeApplianceDocuments.journalBook(chip):type.equals("catalog")?catalog(chip):ItemStack.EMPTY; if(product.isEmpty())return false;
        return publish(player,owner,product,chip,ink,paper);
    }

    /**
     * The frame item picks the result. An enchanted book yields a one-count copy of the chip
     * carrying a journal of 45 random lowercase words of 3 to 7 letters, tagged with the
     * enchanting font. The result is handed to publishScan only if it is non-empty and the frame
     * stack is unchanged.
     */
    private static boolean scan(ServerLevel level,NativeApplianceEntity owner,ItemStack chip){ItemStack frame=owner.frameStack(),result;if(frame.is(Items.FILLED_MAP))result=NativeApplianceDocuments.scanMap(level,chip,frame);else if(frame.is(Items.WRITTEN_BOOK))result=NativeApplianceDocuments.scanBook(chip,frame);else if(frame.is(Items.ENCHANTED_BOOK)){result=chip.copyWithCount(1);StringBuilder words=new StringBuilder();String alphabet="abcdefghijklmnopqrstuvwxyz";for(int word=0;word<45;word++){if(word>0)words.append(' ');int n=3+level.getRandom().nextInt(5);for(int letter=0;letter<n;letter++)words.append(alphabet.charAt(level.getRandom().nextInt(alphabet.length())));}NativeChipJournal.write(result,true,"Enchanted Script",new String[]{words.toString()});CompoundTag tag=result.getOrDefault(DataComponents.CUSTOM_DATA,CustomData.EMPTY).copyTag();tag.putString("JournalFont","enchanting");result.set(DataComponents.CUSTOM_DATA,CustomData.of(tag));}else return false;return !result.isEmpty()&&ItemStack.matches(frame,owner.frameStack())&&owner.publishScan(chip,result);}

    /**
     * Only catalog version 1 is accepted, and a single machine list over 128 entries refuses the
     * whole book. The 8-character "evmevel:" prefix is removed before canonicalising. Entries
     * follow the design order, not the selection order.
     */
    private static ItemStack catalog(ItemStack chip){CompoundTag data=NativeChipTypes.data(chip).getCompound("Catalog");if(data.getInt("Version")!=1)return ItemStack.EMPTY;LinkedHashSet<String> selected=new LinkedHashSet<>();CompoundTag designs=data.getCompound("Designs");for(String machine:CatalogChipPolicy.MACHINES){ListTag list=designs.getList(machine,Tag.TAG_STRING);if(list.size()>128)return ItemStack.EMPTY;for(int i=0;i<list.size();i++){String id=list.getString(i);if(id.startsWith("evmevel:"))id=id.substring(8);selected.add(BuilderRecipeCatalog.canonical(id));}}ArrayList<String>entries=new ArrayList<>();for(NativeBuilderDesigns.Design design:NativeBuilderDesigns.ALL)recipe(entries,selected,design.id(),design.width(),design.height(),design.depth());for(NativeObserverDesigns.Design design:NativeObserverDesigns.ALL)recipe(entries,selected,design.id(),design.width(),design.height(),design.depth());return NativeApplianceDocuments.book("Multiblock Catalog",ApplianceBookText.recipes(entries));}

    // The count starts at -1 because one frame position is taken by the core.
    private static void recipe(List<String>entries,Set<String>selected,String id,int width,int height,int depth){if(!selected.contains(id)&&!selected.contains(id+"_core"))return;int count=-1;CoreLayout layout=new CoreLayout(width,height,depth,2,0,0);for(int y=0;y<height;y++)for(int x=0;x<width;x++)for(int z=0;z<depth;z++)if(layout.frame(x,y,z))count++;entries.add(id.replace('_',' ')+"\n\nMaterials: "+count+" Programmable Blocks; 1 "+(id+"_core").replace('_',' ')+".\n\n1. Build a "+width+" x "+depth+" solid base.\n2. Raise four corner pillars to "+height+" blocks high.\n3. Join their tops with a Programmable Block rim. Keep the sides, interior and roof center open.\n4. Replace one bottom corner with the core, facing outward.\n5. Right-click the core to form.");}

    /**
     * True only when the chunk above is loaded and that block space, shrunk by 0.1 on each side,
     * collides with nothing, since dropped products spawn there.
     */
    private static boolean space(NativeApplianceEntity owner){if(!(owner.getLevel() instanceof ServerLevel level)||!level.hasChunkAt(owner.getBlockPos().above()))return false;BlockPos p=owner.getBlockPos().above();return level.noCollision(new AABB(p).deflate(0.1));}
    private static boolean outletAvailable(NativeApplianceEntity owner){return owner.connectedOutput()||space(owner);}
    /**
     * Plain products need no deferred work, so the supplier returns the same stack.
     */
    private static boolean publish(ServerPlayer player,NativeApplianceEntity owner,ItemStack product,ItemStack chip,ItemStack ink,ItemStack paper){return publish(player,owner,product,chip,ink,paper,()->product);}

    /**
     * A connected output takes the whole print through finishPrint. Otherwise a copy is spawned
     * first and discarded if the level refuses it, removes it at once, alters its stack or throws.
     * Inputs are consumed only after that, and the spawned item's stack is replaced by the
     * supplier's result at the end.
     */
    private static boolean publish(ServerPlayer player,NativeApplianceEntity owner,ItemStack product,ItemStack chip,ItemStack ink,ItemStack paper,Supplier<ItemStack>complete){if(!owner.canActivate(player)||!owner.canProduce()||!(owner.getLevel() instanceof ServerLevel level))return false;if(owner.connectedOutput())return owner.finishPrint(chip,ink,paper,1,1,complete);if(!space(owner))return false;BlockPos pos=owner.getBlockPos();ItemEntity output=new ItemEntity(level,pos.getX()+0.5,pos.getY()+1.15,pos.getZ()+0.5,product.copy());output.setDeltaMovement(0.0,0.18,0.0);output.setDefaultPickUpDelay();try{if(!level.addFreshEntity(output)||output.isRemoved()||!ItemStack.matches(output.getItem(),product)){output.discard();return false;}}catch(RuntimeException failedSpawn){output.discard();LogUtils.getLogger().warn("Printer product publication refused",failedSpawn);return false;}if(!owner.consumePrintInputs(chip,ink,paper,1,1)){output.discard();return false;}output.setItem(complete.get());return true;}
    // Visited jobs are moved to the end of the queue so the others get a turn next tick.
    @SubscribeEvent public static void tick(ServerTickEvent.Post event){long until=System.nanoTime()+4_000_000L;int budget=1024;List<NativeApplianceEntity>visited=new ArrayList<>();var it=JOBS.entrySet().iterator();while(it.hasNext()&&budget>0&&System.nanoTime()<until){var entry=it.next();MapJob job=entry.getValue();visited.add(entry.getKey());if(!job.valid()){it.remove();continue;}int slice=Math.max(64,1024/Math.max(1,JOBS.size()));try{while(job.at<job.pixels.length&&slice-->0&&budget-->0&&System.nanoTime()<until)job.sample();if(job.at==job.pixels.length){it.remove();try{job.finish();}catch(RuntimeException publication){LogUtils.getLogger().warn("Printer product publication failed",publication);}}}catch(RuntimeException unavailable){it.remove();LogUtils.getLogger().warn("Printer seed map is unavailable",unavailable);}}for(NativeApplianceEntity visitedJob:visited){MapJob job=JOBS.remove(visitedJob);if(job!=null)JOBS.put(visitedJob,job);}}

    /**
     * Otherwise jobs and player caches from a stopped server would stay referenced by these static
     * maps.
     */
    @SubscribeEvent public static void stopped(ServerStoppedEvent event){JOBS.clear();SENT.clear();}
    /**
     * Sends the frame's map only on the server thread, when the player is in the same level, the
     * block is loaded and still holds this appliance, and the player is tracking its chunk.
     */
    public static void display(ServerPlayer player,NativeApplianceEntity owner){if(!(owner.getLevel() instanceof ServerLevel level&&level.getServer().isSameThread()&&player.serverLevel()==level&&level.hasChunkAt(owner.getBlockPos())&&level.getBlockEntity(owner.getBlockPos())==owner&&level.getChunkSource().chunkMap.getPlayers(new ChunkPos(owner.getBlockPos()),false).contains(player)))return;ItemStack frame=owner.frameStack();MapId id=frame.get(DataComponents.MAP_ID);if(frame.is(Items.FILLED_MAP)&&id!=null)sendMap(player,level,id);}
    /**
     * The hash covers colours, scale and the lock flag, so an unchanged map is not resent. The
     * whole 128 by 128 area goes as one patch built from a cloned colour array.
     */
    private static void sendMap(ServerPlayer player,ServerLevel level,MapId id){MapItemSavedData data=MapItem.getSavedData(id,level);if(data==null||data.colors.length!=128*128)return;int hash=31*(31*Arrays.hashCode(data.colors)+data.scale)+(data.locked?1:0);LinkedHashMap<MapId,Integer> sent=SENT.computeIfAbsent(player,p->new LinkedHashMap<>());if(Objects.equals(sent.get(id),hash))return;if(sent.size()>=64)sent.remove(sent.keySet().iterator().next());sent.put(id,hash);player.connection.send(new ClientboundMapItemDataPacket(id,data.scale,data.locked,null,new MapItemSavedData.MapPatch(0,0,128,128,data.colors.clone())));}

    /**
     * When a chunk reaches a player, maps held by appliances and gear entities in it are pushed so
     * that their frames can display; calls off the server thread are ignored.
     */
    @SubscribeEvent
    public static void chunkSent(ChunkWatchEvent.Sent event) {
        if(!event.getLevel().getServer().isSameThread())return;
        for (var tile : event.getChunk().getBlockEntities().values()) {
            if (tile instanceof NativeApplianceEntity appliance)
                display(event.getPlayer(), appliance);
            else if (tile instanceof NativeGearEntity arm)
                NativeAppliancePayloadMaps.visit(arm,id->sendMap(event.getPlayer(),event.getLevel(),id));
        }
    }

    /**
     * Lets callers see whether a map print for this appliance is still queued.
     */
    public static boolean pending(NativeApplianceEntity owner) { return JOBS.containsKey(owner); }

    private NativeApplianceProducts() {}
}
