/*
 * Keeps a pressure plate's finish, mode, sensitivity, current output and redstone-channel
 * transmission settings, and joins the plate to the shared channel network. The block feeds
 * physical pressure in through sample, which recomputes output and notifies the channels. Dialog
 * edits arrive through configure and the transmission methods, each gated by installed and, for
 * dialog calls, by edit access. Saved data, item data and client-sync data all pass through
 * readConfiguration, which commits nothing unless every field checks out. Data that fails to read
 * makes the plate inert: it emits no signal, refuses edits, and writes the unread data back
 * unchanged.
 */
package com.evmevel.neoforge.plate;

import com.evmevel.neoforge.ModernFinishCatalog;
import com.evmevel.neoforge.NativeConfigurationAccess;
import com.evmevel.neoforge.NativePlatformComponents;
import com.evmevel.neoforge.ramp.NativeRampHeldOwners;
import com.evmevel.neoforge.redstone.NativeChannelMember;
import com.evmevel.neoforge.redstone.NativeRedstoneChannels;
import com.evmevel.persistence.PressurePlateSettings;
import com.evmevel.redstone.ChannelList;
import com.evmevel.redstone.TransmissionSettings;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponentMap;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.client.model.data.ModelData;
import net.neoforged.neoforge.client.model.data.ModelProperty;

public final class NativePlateEntity extends BlockEntity implements NativeChannelMember {
    /**
     * Model property that carries the finish index to the client renderer through getModelData.
     */
    public static final ModelProperty<Integer> TEXTURE = new ModelProperty<>();
    public static final String ITEM_SETTINGS = "PressurePlateSettings";
    private static final String RETAINED = "NativePlateRetained";
    /**
     * Index of the door_inner catalog entry, or 0 if the catalog has no such entry; computed once
     * when the class loads.
     */
    public static final int DEFAULT_TEXTURE = defaultTexture();
    private static int defaultTexture() { for (int i = 0; i < ModernFinishCatalog.ENTRIES.size(); i++) { if (ModernFinishCatalog.ENTRIES.get(i).id().equals("door_inner")) return i; } return 0; }
    /**
     * mode starts at 1 and range at 16; every place that sets mountRotation applies floorMod, so
     * it always stays in 0..3.
     */
    private int texture = DEFAULT_TEXTURE, mode = 1, sensitivity, output, range = 16, mountRotation;
    /**
     * While inert is set, the plate sends 0 on every channel and is not an active channel member,
     * so installed fails and every edit is refused.
     */
    private boolean local = true, inert;
    // Data that could not be read is kept verbatim so it survives saving while the plate stays inert.
    private ChannelList channels = ChannelList.EMPTY; private CompoundTag retained = new CompoundTag(); private boolean retainedItem;

    public NativePlateEntity(BlockPos pos, BlockState state){super(NativePlateBindings.ENTITY,pos,state);}
    public int mountRotation(){return mountRotation;} public int texture(){return texture;} public int mode(){return mode;} public int sensitivity(){return sensitivity;} public int output(){return output;} public boolean localRedstone(){return local;} public boolean inert(){return inert;}
    @Override public BlockEntity channelBlockEntity(){return this;} @Override public ChannelList getRedstoneChannels(){return channels;} @Override public ChannelList transmittedChannels(){return channels;} @Override public int transmissionRange(){return range;}
    /**
     * Output is the same on every channel; incoming channel levels are discarded.
     */
    @Override public int localSignalLevel(int channel){return inert?0:output;} @Override public void setChannelLevel(int level){}
    /**
     * Also false once the block at this position is no longer a plate, so a stale entity stops
     * counting as a member before it is removed.
     */
    @Override public boolean isChannelMemberActive(){return !inert&&getBlockState().getBlock() instanceof NativePlateBlock&&NativeChannelMember.super.isChannelMemberActive();}
    /**
     * Gate for every state change: a server level, the server thread, an open channel network and
     * an active member. Client copies and inert plates fail it.
     */
    private boolean installed(){return level instanceof ServerLevel server&&server.getServer().isSameThread()&&NativeRedstoneChannels.open(server)&&isChannelMemberActive();}

    /**
     * If PressurePlateSettings.output gives the same level as before, nothing is marked or sent;
     * otherwise the new level is stored, pushed to the channel network and sent to clients with
     * flag 2.
     */
    public void sample(int physical){if(!installed())return;int next=PressurePlateSettings.output(mode,physical);if(next==output)return;output=next;setChanged();NativeRedstoneChannels.outputChanged(this);level.sendBlockUpdated(worldPosition,getBlockState(),getBlockState(),2);}
    /**
     * All inputs are checked before any field changes, so a rejected edit leaves the plate
     * untouched. The texture is stored in catalog form through storedChoice, then the block's
     * resample is called for this position so output can follow the new settings.
     */
    public boolean configure(Player actor,int nextTexture,int nextMode,int nextSensitivity){if(!installed()||!NativeConfigurationAccess.canEditDialog(actor,this)||!ModernFinishCatalog.validChoice(nextTexture)||nextMode<0||nextMode>2||nextSensitivity<0||nextSensitivity>2)return false;texture=ModernFinishCatalog.storedChoice(nextTexture);mode=nextMode;sensitivity=nextSensitivity;setChanged();requestModelDataUpdate();((NativePlateBlock)getBlockState().getBlock()).resample((ServerLevel)level,worldPosition);level.sendBlockUpdated(worldPosition,getBlockState(),getBlockState(),2);return true;}
    /**
     * Passes the current mountRotation through unchanged; only copied settings supply a new
     * rotation.
     */
    public boolean configureTransmission(Player actor,ChannelList selected,int radius,boolean nativeOutput){return NativeConfigurationAccess.canEditDialog(actor,this)&&configureCopiedTransmission(selected,radius,nativeOutput,mountRotation);}
    /**
     * Runs inside a channel batch: the plate is unregistered before its channel set changes and
     * announced again afterwards, so the network never holds it under stale channels. Neighbours
     * at the plate and at the block below are updated only when the local output flag actually
     * flips.
     */
    public boolean configureCopiedTransmission(ChannelList selected,int radius,boolean nativeOutput,int rotation){if(!installed()||NativeRampHeldOwners.blocked(level,worldPosition)||!TransmissionSettings.validConfiguration(selected,radius))return false;NativeRedstoneChannels.batch((ServerLevel)level,()->{NativeRedstoneChannels.unregister(this);channels=selected;range=radius;mountRotation=Math.floorMod(rotation,4);boolean changed=local!=nativeOutput;local=nativeOutput;NativeRedstoneChannels.channelsChanged(this);setChanged();level.sendBlockUpdated(worldPosition,getBlockState(),getBlockState(),2);if(changed){level.updateNeighborsAt(worldPosition,getBlockState().getBlock());level.updateNeighborsAt(worldPosition.below(),getBlockState().getBlock());}});return true;}
    /**
     * Refreshes output from the world just before the network registers this plate.
     */
    @Override public void beforeChannelRegistration(){if(installed())((NativePlateBlock)getBlockState().getBlock()).resample((ServerLevel)level,worldPosition);}
    /**
     * Registration is queued on the server only; removal and chunk unload both unregister, so the
     * network keeps no plate that is gone or unloaded.
     */
    @Override public void onLoad(){super.onLoad();if(level!=null&&!level.isClientSide)NativeRedstoneChannels.queueRegistration(this);} @Override public void setRemoved(){NativeRedstoneChannels.unregister(this);super.setRemoved();} @Override public void onChunkUnloaded(){NativeRedstoneChannels.unregister(this);super.onChunkUnloaded();}

    /**
     * Shared by item data, saving and client sync; output, range, rotation and the local flag are
     * not part of it.
     */
    public CompoundTag configuration(){CompoundTag tag=new CompoundTag();tag.putInt("PlateTexture",texture);tag.putInt("PlateMode",mode);tag.putInt("PlateSensitivity",sensitivity);tag.putIntArray("RedstoneChannels",channels.toArray());return tag;}
    /**
     * An inert plate puts its untouched retained data on the item under RETAINED instead of its
     * settings, so unreadable data is carried to the item unchanged.
     */
    private CompoundTag itemData(){CompoundTag root=new CompoundTag();if(inert)root.put(RETAINED,retained.copy());else root.put(ITEM_SETTINGS,configuration());return root;}
    public void writeItem(ItemStack stack){stack.applyComponents(collectComponents());}

    /**
     * Returns false without changing any field if a key has the wrong type, the texture is
     * invalid, or ChannelList rejects the channels; fields are written only at the very end. With
     * saved false (item data), a mode or sensitivity that normalisation would change is refused
     * rather than silently corrected. Without a RedstoneChannels array, a single Channel int is
     * used, clamped to at least 0, and an absent one reads as 0.
     */
    private boolean readConfiguration(CompoundTag tag,boolean saved){for(String key:List.of("PlateTexture","PlateMode","PlateSensitivity"))if(tag.contains(key)&&!tag.contains(key,Tag.TAG_INT))return false;int nextTexture=tag.contains("PlateTexture",Tag.TAG_INT)?tag.getInt("PlateTexture"):DEFAULT_TEXTURE;int nextMode=PressurePlateSettings.savedMode(tag.contains("PlateMode",Tag.TAG_INT),tag.getInt("PlateMode"));int nextSensitivity=PressurePlateSettings.savedSensitivity(tag.getInt("PlateSensitivity"));if(!ModernFinishCatalog.validChoice(nextTexture)||(!saved&&((tag.contains("PlateMode")&&nextMode!=tag.getInt("PlateMode"))||(tag.contains("PlateSensitivity")&&nextSensitivity!=tag.getInt("PlateSensitivity")))))return false;ChannelList next;try{next=tag.contains("RedstoneChannels",Tag.TAG_INT_ARRAY)?ChannelList.of(tag.getIntArray("RedstoneChannels")):ChannelList.of(Math.max(0,tag.getInt("Channel")));}catch(IllegalArgumentException bad){return false;}texture=ModernFinishCatalog.storedChoice(nextTexture);mode=nextMode;sensitivity=nextSensitivity;channels=next;return true;}

    /**
     * Item data holding RETAINED restores an inert plate, taking that compound or, if RETAINED has
     * some other type, the whole tag. Settings that are present but are not a compound, or cannot
     * be read, also make the plate inert with the whole tag retained. Data with neither key leaves
     * the defaults.
     */
    @Override protected void applyImplicitComponents(BlockEntity.DataComponentInput input){super.applyImplicitComponents(input);CustomData data=input.get(DataComponents.CUSTOM_DATA);if(data==null)return;CompoundTag tag=data.copyTag();if(tag.contains(RETAINED)){retained=tag.contains(RETAINED,Tag.TAG_COMPOUND)?tag.getCompound(RETAINED).copy():tag.copy();retainedItem=true;inert=true;return;}if(tag.contains(ITEM_SETTINGS)&&(!tag.contains(ITEM_SETTINGS,Tag.TAG_COMPOUND)||!readConfiguration(tag.getCompound(ITEM_SETTINGS),false))){retained=tag.copy();retainedItem=true;inert=true;}}
    /**
     * Writes itemData, so both inert and normal plates round-trip through the item.
     */
    @Override protected void collectImplicitComponents(DataComponentMap.Builder data){super.collectImplicitComponents(data);data.set(DataComponents.CUSTOM_DATA,CustomData.of(itemData()));}

    /**
     * retained starts as the whole tag minus id and position, so an inert plate can write back
     * exactly what it read. Unsupported components or a RETAINED entry stop reading here; only a
     * compound RETAINED switches to item-style retention.
     */
    @Override protected void loadAdditional(CompoundTag tag,HolderLookup.Provider registries){super.loadAdditional(tag,registries);retainedItem=false;retained=tag.copy();for(String key:List.of("id","x","y","z"))retained.remove(key);try{NativePlatformComponents.requireSupported(tag,registries);}catch(IllegalArgumentException unsupported){inert=true;return;}if(tag.contains(RETAINED)){inert=true;if(tag.contains(RETAINED,Tag.TAG_COMPOUND)){retained=tag.getCompound(RETAINED).copy();retainedItem=true;}return;}
        // A schema other than int 1 makes the plate inert without reading its configuration; a
        // missing schema is accepted.
        inert=(tag.contains("NativePlateSchema")&&(!tag.contains("NativePlateSchema",Tag.TAG_INT)||tag.getInt("NativePlateSchema")!=1))||!readConfiguration(tag,true);
        mountRotation=Math.floorMod(tag.getInt("MountRotation"),4);
        // Transmission settings live under ForgeData.VandorTransmission.main; getCompound yields
        // an empty compound for any missing level, so absent settings reach the read helpers as
        // absent flags. The channels read just before are passed in as the fallback.
        output=PressurePlateSettings.level(tag.getInt("PlateOutput"));CompoundTag setting=tag.getCompound("ForgeData").getCompound("VandorTransmission").getCompound("main");try{channels=TransmissionSettings.readChannels(setting.contains("Channels",Tag.TAG_INT_ARRAY),setting.getIntArray("Channels"),channels);range=TransmissionSettings.readRange(setting.contains("Range",Tag.TAG_INT),setting.getInt("Range"),true);local=TransmissionSettings.readLocal(setting.contains("Local",Tag.TAG_BYTE),setting.getBoolean("Local"),true);}catch(IllegalArgumentException malformed){inert=true;}
        // Loaded fields are dropped from retained only for a readable plate; an inert one keeps
        // everything.
        if(!inert)NativePlatformComponents.forgetLoadedFields(retained);requestModelDataUpdate();if(level!=null&&!level.isClientSide)NativeRedstoneChannels.queueRegistration(this);}
    /**
     * An inert plate writes back what it read: item-style data goes under RETAINED after the base
     * fields, otherwise only the retained tag is written. For a normal plate, retained is merged
     * first so the current values written after it win over any leftover fields with the same
     * names. Each ForgeData level is put back because getCompound returns a detached compound when
     * the key is missing.
     */
    @Override protected void saveAdditional(CompoundTag tag,HolderLookup.Provider registries){if(inert){if(retainedItem){super.saveAdditional(tag,registries);tag.put(RETAINED,retained.copy());}else{NativePlatformComponents.clearForInertSave(this);tag.merge(retained);}return;}super.saveAdditional(tag,registries);tag.merge(retained);tag.putInt("NativePlateSchema",1);tag.putInt("MountRotation",mountRotation);tag.merge(configuration());tag.putInt("PlateOutput",output);CompoundTag forge=tag.getCompound("ForgeData");CompoundTag all=forge.getCompound("VandorTransmission");CompoundTag main=all.getCompound("main");main.putIntArray("Channels",channels.toArray());main.putInt("Range",range);main.putBoolean("Local",local);all.put("main",main);forge.put("VandorTransmission",all);tag.put("ForgeData",forge);}
    /**
     * Client sync adds output, the inert flag, range, rotation and the local flag to the
     * configuration.
     */
    @Override public CompoundTag getUpdateTag(HolderLookup.Provider registries){CompoundTag tag=configuration();tag.putInt("PlateOutput",output);tag.putBoolean("NativePlateInert",inert);tag.putInt("NativePlateRange",range);tag.putInt("MountRotation",mountRotation);tag.putBoolean("NativePlateLocal",local);return tag;}
    /**
     * The readConfiguration result is ignored: if it fails, the client keeps its previous
     * configuration but still takes the other fields. The block update afterwards makes the client
     * redraw with the new texture.
     */
    @Override public void handleUpdateTag(CompoundTag tag,HolderLookup.Provider registries){readConfiguration(tag,true);output=PressurePlateSettings.level(tag.getInt("PlateOutput"));inert=tag.getBoolean("NativePlateInert");range=tag.getInt("NativePlateRange");mountRotation=Math.floorMod(tag.getInt("MountRotation"),4);local=tag.getBoolean("NativePlateLocal");requestModelDataUpdate();if(level!=null)level.sendBlockUpdated(worldPosition,getBlockState(),getBlockState(),2);} @Override public void onDataPacket(Connection connection,ClientboundBlockEntityDataPacket packet,HolderLookup.Provider registries){if(packet.getTag()!=null)handleUpdateTag(packet.getTag(),registries);} @Override public ClientboundBlockEntityDataPacket getUpdatePacket(){return ClientboundBlockEntityDataPacket.create(this);} @Override public ModelData getModelData(){return ModelData.builder().with(TEXTURE,texture).build();}
}
