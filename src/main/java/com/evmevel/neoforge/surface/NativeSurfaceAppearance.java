/*
 * Checks a raw Surface appearance tag and builds a normalized public snapshot from it. Any field
 * with the wrong tag type or an out-of-range value throws IllegalArgumentException, and the checks
 * run in a fixed order: schema version, envelope flags, the two artwork ids, layout integers,
 * packed origin and the remaining flags. Absent keys fall back to defaults. The result carries
 * explicit layout, size, normal, offset and flag entries, is marked public and not inert, and
 * stores its offset in BlockPos packing.
 */
package com.evmevel.neoforge.surface;

import com.evmevel.persistence.LegacyBlockPosition;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;

public final class NativeSurfaceAppearance {
    public static CompoundTag project(CompoundTag raw) {
        // A schema key is optional, but when present it must be an int equal to 1. Without it the
        // tag counts as a pre-schema snapshot.
        if (raw.contains("NativeSurfaceSchema")
                && (!raw.contains("NativeSurfaceSchema", Tag.TAG_INT) || raw.getInt("NativeSurfaceSchema") != 1)) {
            throw new IllegalArgumentException("Unsupported Surface appearance schema");
        }
        // Each envelope flag, when present, must be a byte of 0 or 1. For example, a byte 2 or an
        // int 1 both throw.
        for (String key : List.of("SurfacePublic", "NativeSurfaceInert")) {
            if (raw.contains(key)
                    && (!raw.contains(key, Tag.TAG_BYTE)
                    || raw.getByte(key) < 0 || raw.getByte(key) > 1)) {
                throw new IllegalArgumentException("Surface public envelope flag");
            }
        }
        // This check runs only after the flag's type has passed, so getBoolean here reads a real
        // 0/1 byte.
        if (raw.getBoolean("NativeSurfaceInert")) {
            throw new IllegalArgumentException("Inert Surface has no usable public snapshot");
        }
        CompoundTag result = new CompoundTag();
        for (String key : List.of("SurfaceOn", "SurfaceOff")) {
            if (raw.contains(key) && !raw.contains(key, Tag.TAG_STRING)) {
                throw new IllegalArgumentException("Surface public artwork type");
            }
            // A missing artwork key is filled through NativeSurfaceArtwork.normalize, with the on
            // or off default chosen by the key name. The value is validated again either way.
            String value = raw.contains(key) ? raw.getString(key)
                    : NativeSurfaceArtwork.normalize("", key.equals("SurfaceOn"));
            if (!NativeSurfaceArtwork.valid(value)) {
                throw new IllegalArgumentException("Surface public artwork");
            }
            result.putString(key, value);
        }
        for (String key : List.of("SurfaceLayout", "SurfaceGroupSize",
                "SurfaceGroupHeight", "SurfaceGroupNormal")) {
            if (raw.contains(key) && !raw.contains(key, Tag.TAG_INT)) {
                throw new IllegalArgumentException("Surface public integer type");
            }
        }
        int mode = raw.contains("SurfaceLayout") ? raw.getInt("SurfaceLayout") : 2;
        int width = raw.contains("SurfaceGroupSize") ? raw.getInt("SurfaceGroupSize") : 1;
        // Height defaults to the width, so a square group needs only SurfaceGroupSize. For
        // example, size 4 with no height gives a 4 by 4 group.
        int height = raw.contains("SurfaceGroupHeight") ? raw.getInt("SurfaceGroupHeight") : width;
        int normal = raw.contains("SurfaceGroupNormal") ? raw.getInt("SurfaceGroupNormal") : 1;
        // Accepted ranges are layout 0 to 2, width and height 1 to 32, and normal 0 to 5. Defaults
        // are applied before this check, so they must also lie inside these ranges.
        if (mode < 0 || mode > 2 || width < 1 || width > 32
                || height < 1 || height > 32 || normal < 0 || normal > 5) {
            throw new IllegalArgumentException("Surface public drawing bounds");
        }
        if (raw.contains("SurfaceGroupOffset") && !raw.contains("SurfaceGroupOffset", Tag.TAG_LONG)) {
            throw new IllegalArgumentException("Surface public drawing origin");
        }
        // getLong yields 0 for an absent offset, and that 0 is decoded by the same branch as a
        // stored value.
        long packed = raw.getLong("SurfaceGroupOffset");
        // Snapshots without a schema or public marker still use the legacy position packing
        BlockPos offset = raw.contains("NativeSurfaceSchema") || raw.getBoolean("SurfacePublic")
                ? BlockPos.of(packed)
                : new BlockPos(LegacyBlockPosition.x(packed), LegacyBlockPosition.y(packed),
                        LegacyBlockPosition.z(packed));
        // Each axis must stay within -32 to 32. Widening to long before Math.abs keeps
        // Integer.MIN_VALUE from staying negative and slipping under the bound.
        if (Math.abs((long) offset.getX()) > 32L || Math.abs((long) offset.getY()) > 32L
                || Math.abs((long) offset.getZ()) > 32L) {
            throw new IllegalArgumentException("Surface public origin bounds");
        }
        for (String key : List.of("SurfaceActive", "SurfaceAppearanceConfigured")) {
            if (raw.contains(key)
                    && (!raw.contains(key, Tag.TAG_BYTE)
                    || raw.getByte(key) < 0 || raw.getByte(key) > 1)) {
                throw new IllegalArgumentException("Surface public flag type");
            }
        }
        result.putInt("SurfaceLayout", mode);
        result.putInt("SurfaceGroupSize", width);
        // Height is written only when it differs from the width. This mirrors the input default,
        // so projecting the result again yields the same height.
        if (height != width) result.putInt("SurfaceGroupHeight", height);
        result.putInt("SurfaceGroupNormal", normal);
        result.putLong("SurfaceGroupOffset", offset.asLong());
        result.putBoolean("SurfaceAppearanceConfigured",
                raw.getBoolean("SurfaceAppearanceConfigured"));
        result.putBoolean("SurfaceActive",
                raw.getBoolean("SurfaceActive"));
        // Setting SurfacePublic makes a later projection of this tag decode the offset with
        // BlockPos.of, which matches the asLong packing written above.
        result.putBoolean("SurfacePublic", true);
        result.putBoolean("NativeSurfaceInert", false);
        return result;
    }

    private NativeSurfaceAppearance() {}
}
