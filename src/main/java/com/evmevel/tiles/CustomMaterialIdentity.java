package com.evmevel.tiles;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.zip.CRC32;

/** Returns deterministic, non-zero, bounded-width identities for custom materials. */
public final class CustomMaterialIdentity {
  private CustomMaterialIdentity() {}

  /** A non-zero, bounded-width identifier derived from the registry name and metadata pair. */
  public static int identifier(String registryName, int metadata) {
    return hash(registryName + "@" + metadata);
  }

  /** A non-zero, bounded-width identifier for a registered self-flattened custom block. */
  public static int flattenedBlockIdentifier(String registryName) {
    return hash("flattened-block:" + registryName + "@0");
  }

  /**
   * A non-zero, bounded-width identifier for a specific flattened custom block state.
   * Properties are sorted canonically before hashing.
   */
  public static int flattenedStateIdentifier(
      String registryName,
      Map<String, String> properties
  ) {
    Objects.requireNonNull(registryName, "registryName");
    StringBuilder preimage = new StringBuilder("flattened-state:").append(registryName).append('[');
    boolean first = true;
    // Sorting keys in a TreeMap makes the identifier independent of map order. An empty map hashes
    // as "flattened-state:name[]".
    for (Map.Entry<String, String> property : new TreeMap<>(properties).entrySet()) {
      // Keys allow only a-z, 0-9 and '_', and values also '-'. This keeps ',', '=' and ']' out of
      // tokens, so token boundaries in the preimage cannot shift.
      if (!propertyToken(property.getKey(), false) || !propertyToken(property.getValue(), true)) {
        throw new IllegalArgumentException("Invalid state property");
      }
      if (!first) {
        preimage.append(',');
      }
      first = false;
      preimage.append(property.getKey()).append('=').append(property.getValue());
    }
    return hash(preimage.append(']').toString());
  }

  private static boolean propertyToken(String value, boolean allowDash) {
    if (value == null || value.isEmpty()) {
      return false;
    }
    for (int i = 0; i < value.length(); i++) {
      char c = value.charAt(i);
      if (c != '_' && !(allowDash && c == '-') && (c < 'a' || c > 'z') && (c < '0' || c > '9')) {
        return false;
      }
    }
    return true;
  }

  private static int hash(String preimage) {
    CRC32 crc = new CRC32();
    crc.update(preimage.getBytes(StandardCharsets.UTF_8));
    // Keeps the low 29 bits of the CRC and sets bit 29, so every result lies in
    // 0x20000000..0x3fffffff and is never zero or negative. A CRC of 0 gives 0x20000000.
    return 0x20000000 | ((int) crc.getValue() & 0x1fffffff);
  }
}
