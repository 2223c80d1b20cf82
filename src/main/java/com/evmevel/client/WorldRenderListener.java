/*
 * Declares an empty abstract WorldListener subtype usable only within this package.
 */
package com.evmevel.client;

import com.evmevel.world.WorldListener;

/**
 * Abstract with no members, so only subclasses here can be instantiated.
 */
abstract class WorldRenderListener extends WorldListener {}
