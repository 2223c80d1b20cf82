/*
 * Registers the modular gear blocks, their items, block entity types and configuration menu on the
 * mod event bus. It also attaches energy, fluid and item capabilities, registers network payloads,
 * and offers the entry points that open the configuration menu. Blocks are built first and
 * collected in BLOCKS, and the item and block-entity callbacks then read that map, so they rely on
 * the block callback having run first. ENTITY, TRACK_ENTITY and MENU are assigned inside
 * registration callbacks and read later through suppliers and lambdas, so they stay null until
 * those callbacks run.
 */
package com.evmevel.neoforge.gear;

import com.evmevel.neoforge.NativeConfigurationAccess;
import com.evmevel.neoforge.gear.track.NativeTrackBlock;
import com.evmevel.neoforge.gear.track.NativeTrackEntity;
import com.evmevel.neoforge.gear.track.NativeTracks;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;
import net.neoforged.neoforge.common.extensions.IMenuTypeExtension;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.registries.RegisterEvent;

@EventBusSubscriber(modid = "evmevel",bus=EventBusSubscriber.Bus.MOD)
public final class NativeGearBindings
{
    /**
     * Insertion order is kept so items are registered in the same order as their blocks; keys are
     * registry paths under the "evmevel" namespace and are shared by BLOCKS and ITEMS.
     */
    public static final Map<String,NativeGearBlock>BLOCKS=new LinkedHashMap<>();
    public static final Map<String,NativeGearItem>ITEMS=new LinkedHashMap<>();
    public static BlockEntityType<NativeGearEntity> ENTITY;
    /**
     * Assigned only when NativeTracks.enabled() is true at block-entity registration; otherwise it
     * stays null.
     */
    public static BlockEntityType<NativeGearEntity> TRACK_ENTITY;
    public static MenuType<NativeGearMenu>MENU;
    /**
     * Read once when the class loads; an unset property counts as "true", and any value other than
     * "true" (case-insensitive) turns off registration, capabilities and menu opening, but not
     * payload registration.
     */
    private static final boolean ENABLED=Boolean.parseBoolean(System.getProperty("evmevel.gearRuntime","true"));

    public static boolean enabled(){return ENABLED;}

    private static ResourceLocation id(String path){return ResourceLocation.fromNamespaceAndPath("evmevel",path);}

    @SubscribeEvent
    public static void register(RegisterEvent event)
    {
        if(!enabled()) return;
        // Track definitions become NativeTrackBlock with style 0 and need the correct tool, with
        // blast resistance 4.8 instead of 8; other kinds never conduct redstone. The entity types
        // are passed as suppliers because those fields are assigned only in the later block-entity
        // callback.
        event.register(Registries.BLOCK,helper->{
            for(NativeGearDefinition definition:NativeGearDefinition.available()){
                NativeGearBlock block=definition.kind==NativeGearDefinition.Kind.TRACK
                        ?new NativeTrackBlock(
                        definition,0,
                        BlockBehaviour.Properties.of().mapColor(MapColor.METAL).strength(2.5f,4.8f).sound(SoundType.METAL)
                                .requiresCorrectToolForDrops().noOcclusion().dynamicShape(),()->TRACK_ENTITY)
                        :new NativeGearBlock(
                        definition,
                        BlockBehaviour.Properties.of().mapColor(MapColor.METAL).strength(2.5f,8f).sound(SoundType.METAL)
                                .noOcclusion().dynamicShape().isRedstoneConductor((s,g,p)->false),()->ENTITY);
                BLOCKS.put(definition.id,block);
                helper.register(id(definition.id),block);
            }
            if(NativeTracks.enabled()){
                // Styles 1 and 2 add two more track blocks, "armoured_track" and "bogie_track",
                // which reuse the TRACK definition and differ only by style.
                for(int style=1;style<3;style++){
                    String name=style==1?"armoured_track":"bogie_track";
                    NativeTrackBlock block=new NativeTrackBlock(
                            NativeGearDefinition.TRACK,
                            style,
                            BlockBehaviour.Properties.of().mapColor(MapColor.METAL).strength(2.5f,4.8f)
                                    .sound(SoundType.METAL).requiresCorrectToolForDrops().noOcclusion()
                                    .dynamicShape(),()->TRACK_ENTITY);
                    BLOCKS.put(name,block);
                    helper.register(id(name),block);
                }
            }
        });
        event.register(Registries.ITEM,helper->{
            // Creates one item per block under the same key, so it sees the track styles added
            // above as well as every definition.
            for(Map.Entry<String,NativeGearBlock>entry:BLOCKS.entrySet()){
                NativeGearItem item=new NativeGearItem(entry.getValue(),new net.minecraft.world.item.Item.Properties());
                ITEMS.put(entry.getKey(),item);
                helper.register(id(entry.getKey()),item);
            }
        });
        event.register(Registries.BLOCK_ENTITY_TYPE,helper->{
            // The factory lambda reads ENTITY itself, which works because it runs only after this
            // assignment; valid blocks are every non-track block, and build(null) supplies no
            // data-fixer type.
            ENTITY=BlockEntityType.Builder.of(
                    (pos,state)->new NativeGearEntity(ENTITY,pos,state),
                    BLOCKS.values().stream().filter(block->block.definition().kind!=NativeGearDefinition.Kind.TRACK).toArray(net.minecraft.world.level.block.Block[]::new))
                    .build(null);
            helper.register(id("modular_gear"),ENTITY);
            if(NativeTracks.enabled()){
                TRACK_ENTITY=BlockEntityType.Builder.<NativeGearEntity>of(
                        (pos,state)->new NativeTrackEntity(TRACK_ENTITY,pos,state),
                        BLOCKS.values().stream().filter(block->block.definition().kind==NativeGearDefinition.Kind.TRACK)
                                .toArray(net.minecraft.world.level.block.Block[]::new))
                        .build(null);
                helper.register(id("track"),TRACK_ENTITY);
            }
        });
        event.register(Registries.MENU,helper->{
            // The client side reads the position and UUID in the same order openSelected writes
            // them into the buffer.
            MENU=IMenuTypeExtension.create((window,inventory,buffer)->
                    new NativeGearMenu(MENU,window,inventory,buffer.readBlockPos(),buffer.readUUID()));
            helper.register(id("modular_gear"),MENU);
        });
    }

    @SubscribeEvent
    public static void capabilities(RegisterCapabilitiesEvent event)
    {
        if(!enabled()) return;
        // Capabilities are attached only to ENTITY, so track block entities expose none of them
        // here.
        event.registerBlockEntity(Capabilities.EnergyStorage.BLOCK,ENTITY,NativeGearResourceTransfer::energy);
        event.registerBlockEntity(Capabilities.FluidHandler.BLOCK,ENTITY,NativeGearResourceTransfer::fluid);
        event.registerBlockEntity(Capabilities.ItemHandler.BLOCK,ENTITY,NativeGearResourceTransfer::items);
    }

    @SubscribeEvent
    public static void packets(RegisterPayloadHandlersEvent event)
    {
        NativeGearSettingsPayload.register(event);
        NativeGearMechanismUsePayload.register(event);
        NativeGearHarvestPayload.register(event);
    }

    /**
     * Checks that the chunk is loaded before fetching the block entity. Track entities are sent to
     * NativeTracks.open before the dialog permission check, and other positions resolve to a
     * formation member first.
     */
    public static boolean open(Player player,Level world,BlockPos pos)
    {
        if(world.hasChunkAt(pos)&&world.getBlockEntity(pos) instanceof NativeTrackEntity)
            return NativeTracks.open(player,world,pos);
        if(!NativeConfigurationAccess.canEditDialog(player,world,pos)) return false;
        NativeGearEntity member=NativeGearFormation.at(world,pos);
        return member!=null&&openSelected(player,member);
    }

    public static boolean openRoot(Player player,NativeGearEntity root)
    {
        return openSelected(player,root);
    }

    /**
     * Opens the menu for the selected member but checks configure and menu access against its
     * controller root. On a client, true is returned without opening anything. On a server, the
     * call must be on the server thread, and the player is authorized on the root before openMenu.
     * The title comes from the root's block, while the menu and buffer carry the member's position
     * and identity.
     */
    private static boolean openSelected(Player player,NativeGearEntity member)
    {
        NativeGearEntity root=member==null?null:member.controllerEntity();
        if(!enabled()||MENU==null||root==null||!NativeConfigurationAccess.canConfigure(player)||
           !NativeGearAccess.menu(player,root)) return false;
        if(player instanceof ServerPlayer actor){
            if(!actor.getServer().isSameThread()) return false;
            root.authorize(actor);
            actor.openMenu(new SimpleMenuProvider((window,inventory,ignored)->
                    new NativeGearMenu(MENU,window,member),root.getBlockState().getBlock().getName()),
                    (Consumer<RegistryFriendlyByteBuf>)buffer->{
                        buffer.writeBlockPos(member.getBlockPos());
                        buffer.writeUUID(member.identity());
                    });
        }
        return true;
    }

    private NativeGearBindings(){}
}
