/*
 * Reduces a block's full tag to the fields that decide how it looks, choosing a branch by block
 * id, block class or a family's supports test. Programmable housing blocks copy a fixed key set
 * and rewrite it through settings readers and writers; ports, builder and observer cores,
 * navigation tables and glass displays copy or rebuild selected fields. Several families delegate
 * to their own appearance methods, and signs are decoded, reduced to styled plain text and
 * re-encoded. A state matching no branch yields an empty compound. canonical holds when projecting
 * a tag returns an equal tag, meaning the tag already carries nothing beyond its appearance.
 */
package com.evmevel.neoforge.transfer;

import com.evmevel.neoforge.ModernFinishCatalog;
import com.evmevel.neoforge.ModernHousingTags;
import com.evmevel.neoforge.appliances.NativeApplianceBlock;
import com.evmevel.neoforge.appliances.NativeApplianceEntity;
import com.evmevel.neoforge.builders.NativeBuilderCoreBlock;
import com.evmevel.neoforge.builders.NativeBuilderEntity;
import com.evmevel.neoforge.builders.NativeDriveDesign;
import com.evmevel.neoforge.credentials.NativeChipTypes;
import com.evmevel.neoforge.glass.NativeGlassDisplay;
import com.evmevel.neoforge.glass.NativeGlassNavigation;
import com.evmevel.neoforge.glass.NativeGlassSettings;
import com.evmevel.neoforge.navigation.NativeNavigationTableBlock;
import com.evmevel.neoforge.navigation.NativeNavigationTableHooks;
import com.evmevel.neoforge.navigation.observer.NativeObserverCoreBlock;
import com.evmevel.neoforge.ports.NativePortBlock;
import com.evmevel.neoforge.ports.NativePortData;
import com.evmevel.neoforge.rack.NativeRackData;
import com.evmevel.neoforge.seating.NativeCarriedSeat;
import com.evmevel.neoforge.shape.NativeWallEntity;
import com.evmevel.neoforge.shape.PanelPlayback;
import com.evmevel.neoforge.storage.NativeStorageSettings;
import com.evmevel.neoforge.surface.NativeSurfaceAppearance;
import com.evmevel.neoforge.vehicle.NativeVehicleStatus;
import com.evmevel.persistence.FrameSettings;
import com.evmevel.persistence.HousingSettings;
import com.evmevel.persistence.PanelGlassSettings;
import com.evmevel.persistence.StairState;
import com.evmevel.persistence.WallSettings;
import com.evmevel.ports.ResourcePortSettings;
import com.evmevel.redstone.ChannelList;
import com.evmevel.surface.TextureJoinSettings;

import java.util.List;
import java.util.Optional;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.IntTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.block.SignBlock;
import net.minecraft.world.level.block.entity.SignText;
import net.minecraft.world.level.block.state.BlockState;

/** Projects a canonical full-tag transfer snapshot down to exact persistent appearance. */
public final class NativeSnapshotAppearance {
   /**
    * Only these eleven keys are copied before the housing readers run, so other fields in the raw
    * tag cannot reach them.
    */
   private static final Set<String> HOUSING_KEYS = Set.of("housingTexture", "HousingTextureVersion",
      "SideTexture", "MainTextureLayout", "SlabTileSides", "FaceTexturesEnabled", "FaceTextures",
      "TextureJoinDirection", "TextureJoinParity", "StairTread", "StairRoll");
   /**
    * Sign face keys that are kept before the face is decoded.
    */
   private static final Set<String> SIGN_KEYS = Set.of("messages", "filtered_messages",
      "color", "has_glowing_text");

   private NativeSnapshotAppearance() {}

   public static CompoundTag project(BlockState state, CompoundTag raw, HolderLookup.Provider provider) {
      String blockId = BuiltInRegistries.BLOCK.getKey(state.getBlock()).toString();
      CompoundTag appearance = new CompoundTag();
      // The four programmable ids share the housing key set; storage differs only in which
      // settings type reads it.
      if (blockId.equals("evmevel:programmable_block") || blockId.equals("evmevel:programmable_slab")
         || blockId.equals("evmevel:programmable_stairs") || blockId.equals("evmevel:programmable_storage")) {
         CompoundTag projected = new CompoundTag();
         for (String key : HOUSING_KEYS) {
            Tag value = raw.get(key);
            if (value != null) projected.put(key, value.copy());
         }
         ModernHousingTags tags = new ModernHousingTags(projected);
         if (blockId.equals("evmevel:programmable_block") || blockId.equals("evmevel:programmable_slab")
            || blockId.equals("evmevel:programmable_stairs")) {
            // The block, slab and stairs variants write housing and texture-join settings; the
            // storage variant writes storage settings read from the same projected keys.
            HousingSettings.read(tags, 0, true, ModernFinishCatalog::storedChoice,
               ModernFinishCatalog::validChoice).write(new ModernHousingTags(appearance));
            TextureJoinSettings.read(tags).write(new ModernHousingTags(appearance));
         } else {
            NativeStorageSettings.read(projected).write(appearance);
         }
         // Stairs additionally carry their stair state.
         if (blockId.equals("evmevel:programmable_stairs")) {
            StairState.read(tags).write(new ModernHousingTags(appearance));
         }
      } else if (state.getBlock() instanceof NativePortBlock && raw.contains("PortFaces")) {
         ResourcePortSettings settings = NativePortData.read(raw).settings();
         // The transfer values are replaced by 0L and false while onTexture is kept, so an
         // in-progress transfer never shows in the copy.
         settings = settings.withTransfer(0L, false, settings.onTexture);
         // The visible copy carries no active transfer, slot or channels.
         NativePortData.write(appearance, new NativePortData.Configuration(settings, 0, ChannelList.EMPTY));
      } else if (state.getBlock() instanceof NativeBuilderCoreBlock core) {
         // A formed LONGBURN builder core delegates entirely; a core with no drive keeps only
         // int-typed core coordinates, and any other core yields an empty appearance.
         if (core.design.drive() == NativeDriveDesign.LONGBURN
            && state.getValue(NativeBuilderCoreBlock.FORMED)) {
            return NativeBuilderEntity.maxwellAppearance(core.design,
               state.getValue(NativeBuilderCoreBlock.FACING), raw, provider);
         } else if (core.design.drive() == null) {
            for (String key : List.of("ConstructorCoreX", "ConstructorCoreZ")) {
               Tag value = raw.get(key);
               // Values that are not int tags are dropped without error.
               if (value instanceof IntTag) appearance.put(key, value.copy());
            }
         }
      } else if (state.getBlock() instanceof NativeObserverCoreBlock) {
         // Observer keys are copied whatever their tag type.
         for (String key : List.of("ObserverKey", "ConstructorCoreX", "ConstructorCoreZ",
            "ObserverInverted", "ObserverWidth")) {
            Tag value = raw.get(key);
            if (value != null) appearance.put(key, value.copy());
         }
      } else if (state.getBlock() instanceof NativeNavigationTableBlock) {
         for (String key : List.of("NavigationOwner", "NavigationOrigin", "NavigationChipStorage", "NavigationModuleStorage",
            "NavigationFormed", "NavigationExplicit", "NavigationBay", "NavigationWidth", "NavigationDepth",
            "NavigationFacing", "NavigationModuleFacing",
            "NavigationSequence", "NavigationTexture", "NavigationChannels", "NavigationAnimated",
            "NavigationSpeed", "NavigationRedstone")) {
            Tag value = raw.get(key);
            if (value != null) appearance.put(key, value.copy());
         }
         // The visual marker is written whenever a navigation table is projected.
         appearance.putBoolean("NativeNavigationVisual", true);
         // Tag type 4 is a long; without a stored visual position the tile coordinates are packed
         // instead, and getInt returns 0 for absent coordinates.
         long commitPos = raw.contains("NativeNavigationVisualPos", 4)
            ? raw.getLong("NativeNavigationVisualPos")
            : new BlockPos(raw.getInt("x"), raw.getInt("y"), raw.getInt("z")).asLong();
         appearance.putLong("NativeNavigationVisualPos", commitPos);
         for (String key : List.of("NavigationChip", "NavigationModule")) {
            if (raw.contains(key, 10)) {
               // Only compound entries are parsed, and stacks that come out empty are left out of
               // the appearance.
               ItemStack stack = ItemStack.parseOptional(provider, raw.getCompound(key));
               if (!stack.isEmpty()) {
                  // The module is reduced to its hook-provided summary and the chip to its item
                  // and chip type.
                  ItemStack publicStack = key.equals("NavigationModule")
                     ? NativeNavigationTableHooks.TABLE.moduleSummary(stack) : navigationChip(stack);
                  appearance.put(key, publicStack.save(provider));
               }
            }
         }
      } else if (state.getBlock() instanceof NativeApplianceBlock) {
         return NativeApplianceEntity.appearance(raw, provider);
      } else if (blockId.equals("evmevel:module_rack")) {
         return NativeRackData.appearance(raw);
      } else if (blockId.equals("evmevel:turntable_surface")) {
         return NativeSurfaceAppearance.project(raw);
      } else if (NativeCarriedSeat.supports(state)) {
         return NativeCarriedSeat.appearance(state, raw);
      } else if (NativeGlassDisplay.isFlat(state)) {
         NativeGlassSettings.read(raw).write(appearance);
      } else if (NativeGlassDisplay.isDiagonal(state)) {
         // Diagonal glass rebuilds every settings group from the raw tag and writes it into the
         // appearance, so unknown keys are not carried over.
         ModernHousingTags source = new ModernHousingTags(raw);
         ModernHousingTags out = new ModernHousingTags(appearance);
         HousingSettings.read(source, 0, true, ModernFinishCatalog::storedChoice,
            ModernFinishCatalog::validChoice).write(out);
         TextureJoinSettings.read(source).write(out);
         WallSettings walls = WallSettings.read(source);
         WallSettings.write(out, walls.fullWidth, walls.halfHeight, walls.fill, walls.join,
            walls.joinPortholes, walls.portholeShape);
         // Glass choices other than -1 that fail validChoice become -1.
         PanelGlassSettings.read(source, value -> value == -1 || ModernFinishCatalog.validChoice(value)
            ? value : -1).write(out);
         FrameSettings.read(source, NativeWallEntity::validFrame, NativeWallEntity::validSurface,
            ModernFinishCatalog::validChoice).write(out);
         PanelPlayback.read(raw).write(appearance);
         // An absent GlassVehicleDisplay is read as 0 by getInt.
         NativeGlassDisplay.writeChoice(appearance, raw.getInt("GlassVehicleDisplay"));
         NativeGlassNavigation.writeChannels(appearance, NativeGlassNavigation.readChannels(raw, true));
      } else if (NativeVehicleStatus.supports(state)) {
         return NativeVehicleStatus.appearance(state, raw);
      } else if (state.getBlock() instanceof SignBlock) {
         // Only visible text, its style, color and glow are kept; click, hover
         // and insertion data are dropped and all text is bounded.
         for (String frontOrBack : List.of("front_text", "back_text")) {
            // A missing or non-compound face becomes an empty compound, which yields a default
            // SignText.
            CompoundTag face = raw.contains(frontOrBack, 10) ? raw.getCompound(frontOrBack) : new CompoundTag();
            SignText decoded = face.isEmpty() ? new SignText() : readSign(face, provider);
            // A fresh SignText takes only the color and glow, then each of the four lines is
            // rebuilt in both its unfiltered and filtered form.
            SignText clean = new SignText().setColor(decoded.getColor()).setHasGlowingText(decoded.hasGlowingText());
            for (int line = 0; line < 4; line++) {
               clean = clean.setMessage(line, publicText(decoded.getMessage(line, false)),
                  publicText(decoded.getMessage(line, true)));
            }
            // The cleaned text is re-encoded through the codec; an encoding error or a
            // non-compound result throws.
            Tag encoded = SignText.DIRECT_CODEC
               .encodeStart(provider.createSerializationContext(NbtOps.INSTANCE), clean)
               .getOrThrow();
            if (!(encoded instanceof CompoundTag proof)) throw new IllegalArgumentException("Sign projection envelope");
            appearance.put(frontOrBack, proof);
         }
         // If present, is_waxed must be a byte tag (type 1) holding 0 or 1; when absent, false is
         // written, so the key is always present.
         if (raw.contains("is_waxed") && (!raw.contains("is_waxed", 1)
            || raw.getByte("is_waxed") < 0 || raw.getByte("is_waxed") > 1)) {
            throw new IllegalArgumentException("Sign wax projection flag");
         }
         appearance.putBoolean("is_waxed", raw.getBoolean("is_waxed"));
      }
      return appearance;
   }

   /** Keeps only the chip item and, for known types, its chip type. */
   private static ItemStack navigationChip(ItemStack source) {
      // The copy has count 1 and none of the source's components.
      ItemStack out = new ItemStack(source.getItem(), 1);
      String type = NativeChipTypes.type(source);
      // Only these four chip types are recorded; any other type leaves a bare item.
      Set<String> safe = Set.of("journal", "vehicle", "navigation", "catalog");
      if (safe.contains(type)) {
         CompoundTag data = new CompoundTag();
         data.putString("ChipType", type);
         out.set(DataComponents.CUSTOM_DATA, CustomData.of(data));
      }
      return out;
   }

   /**
    * messages must be present and filtered_messages is optional; each present list needs exactly
    * four string tags, and every line passes the depth check before the codec parse, which throws
    * on failure.
    */
   private static SignText readSign(CompoundTag raw, HolderLookup.Provider provider) {
      CompoundTag face = new CompoundTag();
      for (String key : SIGN_KEYS) {
         Tag value = raw.get(key);
         if (value != null) face.put(key, value.copy());
      }
      for (String field : List.of("messages", "filtered_messages")) {
         if (!face.contains(field) && field.equals("filtered_messages")) continue;
         if (!(face.get(field) instanceof ListTag lines) || lines.size() != 4
            || lines.getElementType() != Tag.TAG_STRING) {
            throw new IllegalArgumentException("Sign projection line schema");
         }
         for (int line = 0; line < 4; line++) jsonDepth(lines.getString(line));
      }
      return SignText.DIRECT_CODEC.parse(provider.createSerializationContext(NbtOps.INSTANCE), face).getOrThrow();
   }

   /**
    * Scans JSON text without parsing it: text over 8192 characters fails, brackets inside quoted
    * strings are ignored, and escaped quotes do not end a string.
    */
   private static void jsonDepth(String text) {
      if (text.length() > 8192) {
         throw new IllegalArgumentException("Sign projection text limit");
      }
      boolean quoted = false;
      boolean escaped = false;
      int depth = 0;
      for (int index = 0; index < text.length(); index++) {
         char value = text.charAt(index);
         if (quoted) {
            if (escaped) escaped = false;
            else if (value == '\\') escaped = true;
            else if (value == '"') quoted = false;
         } else if (value == '"') quoted = true;
         else if (value == '{' || value == '[') {
            // More than 32 open brackets at once fail; the 33rd nested '[' throws.
            if (++depth > 32) throw new IllegalArgumentException("Sign projection text depth");
         } else if (value == '}' || value == ']') {
            if (--depth < 0) throw new IllegalArgumentException("Sign projection text structure");
         }
      }
      // An unterminated string or an unclosed bracket fails after the scan.
      if (quoted || depth != 0) throw new IllegalArgumentException("Sign projection text structure");
   }

   /** Rebuilds public units without retaining click/hover/insertion authority or sibling trees. */
   private static Component publicText(Component input) {
      // Single-element arrays give the visitor lambda mutable state: budget[0] counts characters
      // and budget[1] counts text pieces.
      MutableComponent[] output = new MutableComponent[1];
      int[] budget = new int[2];
      // visit hands each literal piece to the lambda with its resolved style; returning an empty
      // Optional continues the walk.
      input.visit((style, value) -> {
         if (value.isEmpty()) return Optional.empty();
         // addExact throws on overflow; more than 256 pieces or 8192 characters in total fail.
         budget[0] = Math.addExact(budget[0], value.length());
         if (++budget[1] > 256 || budget[0] > 8192) {
            throw new IllegalArgumentException("Sign public text limit");
         }
         // The first non-empty piece becomes the root and later ones are appended to it, so nested
         // siblings end up as one flat level.
         MutableComponent sanitized = Component.literal(value).setStyle(style.withClickEvent(null)
            .withHoverEvent(null).withInsertion(null));
         if (output[0] == null) output[0] = sanitized;
         else output[0].append(sanitized);
         return Optional.empty();
      }, Style.EMPTY);
      // A message with no non-empty pieces becomes an empty component.
      return output[0] == null ? Component.empty() : output[0];
   }

   public static boolean canonical(BlockState state, CompoundTag candidate, HolderLookup.Provider provider) {
      return project(state, candidate, provider).equals(candidate);
   }
}
