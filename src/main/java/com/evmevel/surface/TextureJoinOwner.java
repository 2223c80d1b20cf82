package com.evmevel.surface;

/** Holds texture join settings. */
public interface TextureJoinOwner { TextureJoinSettings textureJoin(); void setTextureJoin(TextureJoinSettings settings); }
