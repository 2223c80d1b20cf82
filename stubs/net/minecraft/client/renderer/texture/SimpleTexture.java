// Stand-in for Minecraft 1.21.1 (no registry serves it): only what the mod calls; uploads nothing.
package net.minecraft.client.renderer.texture;

import java.io.IOException;
import java.io.InputStream;

import com.mojang.blaze3d.platform.NativeImage;

import net.minecraft.client.resources.metadata.texture.TextureMetadataSection;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;

/** A texture read from one image resource. */
public class SimpleTexture extends AbstractTexture {
    protected final ResourceLocation location;
    private NativeImage image;

    public SimpleTexture(ResourceLocation location) {
        this.location = location;
    }

    /**
     * Keeps the image instead of uploading it; 1.21.1 uploads it using the metadata's blur and
     * clamp flags.
     */
    public void load(ResourceManager manager) throws IOException {
        TextureImage loaded = getTextureImage(manager);
        loaded.throwIfError();
        if (image != null) image.close();
        image = loaded.getImage();
    }

    protected TextureImage getTextureImage(ResourceManager manager) {
        return TextureImage.load(manager, location);
    }

    public NativeImage getImage() {
        return image;
    }

    public static class TextureImage implements AutoCloseable {
        private final IOException exception;
        private final NativeImage image;
        private final TextureMetadataSection metadata;

        public TextureImage(IOException exception) {
            this(exception, null);
        }

        public TextureImage(TextureMetadataSection metadata, NativeImage image) {
            this.exception = null;
            this.metadata = metadata;
            this.image = image;
        }

        private TextureImage(IOException exception, NativeImage image) {
            this.exception = exception;
            this.metadata = null;
            this.image = image;
        }

        public TextureMetadataSection getTextureMetadata() {
            return metadata;
        }

        public static TextureImage load(ResourceManager manager, ResourceLocation location) {
            try (InputStream input = manager.open(location)) {
                // Metadata is always null here, unlike 1.21.1, which reads the texture metadata
                // section from the resource.
                return new TextureImage((TextureMetadataSection) null, NativeImage.read(input));
            } catch (IOException e) {
                return new TextureImage(e);
            }
        }

        public NativeImage getImage() throws IOException {
            if (exception != null) throw exception;
            return image;
        }

        public void throwIfError() throws IOException {
            if (exception != null) throw exception;
        }

        @Override
        public void close() {
            if (image != null) image.close();
        }
    }
}
