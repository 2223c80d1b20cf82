package com.evmevel.persistence;

/** The saved compound of a housing block, with typed contains checks; booleans are stored as bytes. */
public interface HousingTags extends PrimitiveData {
    boolean containsString(String key);

    boolean containsInt(String key);

    boolean containsBoolean(String key);

    boolean containsIntArray(String key);

    int[] getIntArray(String key);

    void putIntArray(String key, int[] value);
}
