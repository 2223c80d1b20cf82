package com.evmevel.neoforge.mixin;

import java.util.concurrent.Executor;

import net.minecraft.util.thread.ProcessorMailbox;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;
import org.spongepowered.asm.mixin.gen.Invoker;

/** Exposes a mailbox's dispatcher and lets its next task be polled directly. */
@Mixin(ProcessorMailbox.class)
public interface NativeEntityDeserializerAccess {
    /**
     * Polling runs the mailbox's next queued task on the calling thread instead of through the
     * dispatcher.
     */
    @Accessor("dispatcher")
    Executor evmevel$entityDispatcher();

    @Invoker("pollTask")
    boolean evmevel$pollEntityDeserializer();
}
