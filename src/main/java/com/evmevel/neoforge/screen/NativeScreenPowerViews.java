/*
 * Holds replaceable hooks for Screen power views: an invalidator for prepared power views, a
 * render invalidator and a client preparation strategy. Each hook is defaulted here and swapped
 * through the bind methods. Invalidation hooks fire only for client-side tiles. Server-side
 * preparation queues getter queries through NativeScreenPowerService.
 */
package com.evmevel.neoforge.screen;

import java.util.Objects;
import java.util.function.Consumer;

import net.minecraft.server.level.ServerLevel;

public final class NativeScreenPowerViews {
    private NativeScreenPowerViews() {}

    /**
     * Hooks are volatile so that a binding made on one thread is seen by others.
     */
    private static volatile Consumer<NativeScreenEntity> invalidator=
            tile->{NativeScreenPowerView view=tile.preparedPowerView();
            if(view!=null)view.invalidate();};
    private static volatile Consumer<NativeScreenEntity> renderInvalidator=tile->{};
    private static volatile Preparation clientPreparation=(tile,mask)->tile.visual();

    public interface Preparation {
        NativeScreenEntity.Visual prepare(NativeScreenEntity tile,int mask);
    }

    public static void bindPreparation(Preparation preparation) {
        clientPreparation=Objects.requireNonNull(preparation);
    }

    public static NativeScreenEntity.Visual prepare(NativeScreenEntity tile,int mask) {
        // Masks must fit in the low 13 bits: 0x1fff is accepted, while 0x2000 and any negative
        // value throw.
        if(mask<0||(mask&~0x1fff)!=0)throw new IllegalArgumentException(
                "Screen getter mask");
        if(tile.getLevel()!=null&&tile.getLevel().isClientSide)
            return clientPreparation.prepare(tile,mask);
        // A tile with no level is neither client nor server here. queryGetters returns early for
        // it, and its current visual is returned.
        if(tile.getLevel() instanceof ServerLevel level
                &&!level.getServer().isSameThread()) throw new IllegalStateException(
                        "Screen interaction preparation requires server thread");
        NativeScreenPowerService.queryGetters(tile,mask);
        return tile.visual();
    }

    /**
     * Returns the previous provider so the caller can restore it or chain to it.
     */
    public static synchronized java.util.function.Consumer<NativeScreenEntity> bindRender(
            java.util.function.Consumer<NativeScreenEntity> provider) {
        java.util.function.Consumer<NativeScreenEntity> previous=renderInvalidator;
        renderInvalidator=java.util.Objects.requireNonNull(provider);
        return previous;
    }

    public static void renderChanged(NativeScreenEntity tile) {
        if(tile.getLevel()!=null&&tile.getLevel().isClientSide)
            renderInvalidator.accept(tile);
    }
    public static void bindClient(Consumer<NativeScreenEntity> provider) {
        invalidator=Objects.requireNonNull(provider);
    }
    /**
     * Client-side only: invalidates the prepared power view first, then notifies the render hook.
     */
    static void changed(NativeScreenEntity tile) {
        if(tile.getLevel()!=null&&tile.getLevel().isClientSide) {
            invalidator.accept(tile);
            renderInvalidator.accept(tile);
        }
    }
}
