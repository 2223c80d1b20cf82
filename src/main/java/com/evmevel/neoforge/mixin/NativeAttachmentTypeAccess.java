/*
 * Exposes the serializer field of a NeoForge AttachmentType through a getter; remap is off because
 * the target is a NeoForge class.
 */
package com.evmevel.neoforge.mixin;

import net.neoforged.neoforge.attachment.AttachmentType;
import net.neoforged.neoforge.attachment.IAttachmentSerializer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(value = AttachmentType.class, remap = false)
public interface NativeAttachmentTypeAccess {
    @Accessor("serializer")
    IAttachmentSerializer<?, ?> evmevel$serializer();
}
