// Stand-in for Minecraft 1.12.2 (no registry serves it): only what the mod calls.
package net.minecraft.client.resources;

import java.io.IOException;
import java.io.InputStream;
import net.minecraft.client.resources.data.IMetadataSection;
import net.minecraft.util.ResourceLocation;

public class SimpleResource implements IResource {
    private final String packName;
    private final ResourceLocation location;
    private final InputStream in;

    public SimpleResource(String packName, ResourceLocation location, InputStream in) {
        this.packName = packName;
        this.location = location;
        this.in = in;
    }

    @Override
    public ResourceLocation func_177241_a() {
        return location;
    }

    @Override
    public InputStream func_110527_b() {
        return in;
    }

    /**
     * Always false here, and func_110526_a always returns null, because this stub carries no
     * metadata stream; the game's resource reports and parses the metadata that comes with it.
     */
    @Override
    public boolean func_110528_c() {
        return false;
    }

    @Override
    public <T extends IMetadataSection> T func_110526_a(String sectionName) {
        return null;
    }

    @Override
    public String func_177240_d() {
        return packName;
    }

    @Override
    public void close() throws IOException {
        in.close();
    }
}
