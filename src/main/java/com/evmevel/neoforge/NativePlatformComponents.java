/*
 * Guards block entity loads so that attachment decode failures can be detected, and checks or
 * strips component and attachment data. A LoadScope installs itself as the current thread's scope
 * when built and puts back the scope it replaced when closed. readAttachment marks the current
 * scope failed when an attachment read for that scope's owner returns null or throws, and
 * requireSuccessful then turns the mark into an exception. Callers open a scope with guardLoad,
 * run the load, call requireSuccessful, and then close the scope. requireSupported rejects tags
 * whose attachments or components cannot be decoded.
 */
package com.evmevel.neoforge;

import com.evmevel.neoforge.mixin.NativeAttachmentTypeAccess;

import java.util.List;
import java.util.Objects;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponentMap;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.neoforge.attachment.AttachmentType;
import net.neoforged.neoforge.attachment.IAttachmentHolder;
import net.neoforged.neoforge.attachment.IAttachmentSerializer;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

public final class NativePlatformComponents{private NativePlatformComponents(){}
 /**
  * Holds the innermost open scope for each thread; outer scopes stay reachable through each
  * scope's previous link.
  */
 private static final ThreadLocal<LoadScope> LOADING=new ThreadLocal<>();
 public static LoadScope guardLoad(BlockEntity owner){return new LoadScope(owner);}
 public static final class LoadScope implements AutoCloseable{private final BlockEntity owner;private final LoadScope previous;private boolean failed;private boolean closed;
  /**
   * The constructor captures the current scope before installing itself, so nested guards unwind
   * in order. requireSuccessful throws if any attachment read for this owner failed.
   */
  private LoadScope(BlockEntity owner){this.owner=Objects.requireNonNull(owner);previous=LOADING.get();LOADING.set(this);}public void requireSuccessful(){if(failed)throw new IllegalArgumentException("Failed block entity attachment decode");}
  /**
   * The closed flag makes a second close do nothing. With no outer scope, the entry is removed
   * rather than set to null.
   */
  @Override public final void close(){if(!closed){if(previous==null)LOADING.remove();else LOADING.set(previous);closed=true;}}}
 /** Reads an attachment through its serializer; a null result or a failure for the owner of the
  * active load scope marks that scope as failed. */
 public static Object readAttachment(IAttachmentSerializer<Tag,?> codec,IAttachmentHolder owner,Tag tag,HolderLookup.Provider registries)throws Exception{
  // Owners are compared by identity, so reads for other holders, or reads with no open scope,
  // never mark a scope. The exception is rethrown after the mark is set.
  var scope=LOADING.get();try{Object value=codec.read(owner,tag,registries);if(value==null&&scope!=null&&scope.owner==owner)scope.failed=true;return value;}catch(Exception failure){if(scope!=null&&scope.owner==owner)scope.failed=true;throw failure;}}
 /**
  * Attachments are checked first. An absent "components" key passes, but a present one whose codec
  * parse gives no result is rejected.
  */
 public static void requireSupported(CompoundTag original,HolderLookup.Provider registries){requireAttachments(original);if(original.contains("components")&&DataComponentMap.CODEC.parse(registries.createSerializationContext(NbtOps.INSTANCE),original.get("components")).result().isEmpty())throw new IllegalArgumentException("Unsupported block entity components");}
 /**
  * Each key must parse as a ResourceLocation, name a registered type, and have a serializer. An
  * empty envelope passes.
  */
 private static void requireAttachments(CompoundTag original){if(!original.contains("neoforge:attachments"))return;if(!(original.get("neoforge:attachments") instanceof CompoundTag attachments))throw new IllegalArgumentException("Unsupported block entity attachment envelope");for(String key:attachments.getAllKeys()){ResourceLocation id=ResourceLocation.tryParse(key);AttachmentType<?> type=id==null?null:NeoForgeRegistries.ATTACHMENT_TYPES.get(id);if(type==null||((NativeAttachmentTypeAccess)type).evmevel$serializer()==null)throw new IllegalArgumentException("Unsupported block entity attachment type");}}
 public static void clearForInertSave(BlockEntity tile){tile.setComponents(DataComponentMap.EMPTY);}
 /**
  * Removes the three keys from the given tag in place; keys that are absent are ignored.
  */
 public static void forgetLoadedFields(CompoundTag retained){for(String key:List.of("components","NeoForgeData","neoforge:attachments"))retained.remove(key);}}
