/*
 * Resolves the twelve gate artwork models, with each one's parent chain, from the resource
 * manager. prepare runs the recursive load for every kind and mask slot, sharing a cache, an
 * in-progress set and a byte counter across all twelve roots, so common parents are read only
 * once. Prepared must be stitched before it is baked, because bake clears the models and any later
 * call then throws IllegalStateException.
 */
package com.evmevel.client;

import com.evmevel.segmented.SegmentedGateJoin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.renderer.block.model.BlockPart;
import net.minecraft.client.renderer.block.model.BlockPartFace;
import net.minecraft.client.renderer.block.model.ModelBlock;
import net.minecraft.client.renderer.texture.TextureMap;
import net.minecraft.client.resources.IResource;
import net.minecraft.client.resources.IResourceManager;
import net.minecraft.util.ResourceLocation;

/** Loads the complete model graph for the Segmented gate artwork models. */
public final class SegmentedGateResources {
    private static final int MAX_FILE_BYTES = 65536;
    private static final int MAX_GRAPH_BYTES = 2097152;
    private static final int MAX_MODELS = 64;

    public static final class Prepared {
        private ModelBlock[][] models;

        private Prepared(ModelBlock[][] models) {
            this.models = models;
        }

        /**
         * Registers each distinct texture named by any face of the twelve models; the set drops
         * duplicates.
         */
        public void stitch(TextureMap atlas) {
            if (models == null) {
                throw new IllegalStateException("Retired gate model graph");
            }
            Set<String> textures = new HashSet<>();
            for (ModelBlock[] row : models) {
                for (ModelBlock model : row) {
                    for (BlockPart part : model.func_178298_a()) {
                        for (BlockPartFace face
                            : part.field_178240_c.values()) {
                            textures.add(model.func_178308_c(face.field_178242_d));
                        }
                    }
                }
            }
            for (String texture : textures) {
                atlas.func_174942_a(new ResourceLocation(texture));
            }
        }

        /**
         * The models are cleared only after the constructor returns, so a failed bake leaves them
         * in place.
         */
        public SegmentedGateMeshes bake(TextureMap atlas) {
            if (models == null) {
                throw new IllegalStateException("Retired gate model graph");
            }
            SegmentedGateMeshes result = new SegmentedGateMeshes(models,
                name -> atlas.func_110572_b(name));
            models = null;
            return result;
        }
    }

    public static Prepared prepare(IResourceManager resources) {
        try {
            Map<ResourceLocation, ModelBlock> loaded = new HashMap<>();
            Set<ResourceLocation> pending = new HashSet<>();
            // A one-element array lets every recursive load call add to the same running total.
            int[] totalBytes = {0};
            ModelBlock[][] models = new ModelBlock[3][4];
            // Same slot order as SegmentedGateMeshes: slot 1 holds mask 2 and slot 3 holds mask 1.
            int[] masks = {0,2,3,1};
            for (int kind = 0; kind < 3; kind++) {
                for (int part = 0; part < 4; part++) {
                    models[kind][part] = load(resources,
                        new ResourceLocation(SegmentedGateJoin.model(kind, masks[part])),
                        loaded, pending, totalBytes, 0);
                }
            }
            return new Prepared(models);
        } catch (IOException | RuntimeException failure) {
            throw new IllegalStateException(
                "Cannot prepare active Segmented gate artwork", failure);
        }
    }

    private static ModelBlock load(IResourceManager resources,
                                   ResourceLocation id,
                                   Map<ResourceLocation, ModelBlock> loaded,
                                   Set<ResourceLocation> pending,
                                   int[] totalBytes,
                                   int depth) throws IOException {
        // Cached models are returned before the limits are checked, so a shared parent costs
        // nothing the second time.
        ModelBlock found = loaded.get(id);
        if (found != null) {
            return found;
        }
        // Rejects a chain 16 links deep, a graph reaching 64 models including those in progress,
        // and an id already in progress. A model naming B, which names A back, fails when A is
        // added a second time.
        if (depth >= 16 || loaded.size() + pending.size()
            >= MAX_MODELS || !pending.add(id)) {
            throw new IOException(
                "Segmented gate model graph capacity/cycle");
        }
        // An id ns:block/x is read from ns:models/block/x.json.
        ResourceLocation path = new ResourceLocation(id.func_110624_b(),
            "models/" + id.func_110623_a() + ".json");
        ModelBlock model;
        try (IResource resource = resources.func_110536_a(path);
             InputStream input = resource.func_110527_b()) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            while ((count = input.read(buffer)) != -1) {
                // The graph total is charged before the check, so bytes from a file that is then
                // rejected still count. A file of 65536 bytes passes; one more byte fails it.
                totalBytes[0] += count;
                if (bytes.size() + count
                    > MAX_FILE_BYTES
                    || totalBytes[0]
                    > MAX_GRAPH_BYTES) {
                    throw new IOException(
                        "Segmented gate model byte capacity");
                }
                bytes.write(buffer, 0, count);
            }
            model = ModelBlock.func_178307_a(new StringReader(
                new String(bytes.toByteArray(), StandardCharsets.UTF_8)));
        }
        // The parent is loaded one level deeper and attached before this id leaves the in-progress
        // set.
        if (model.func_178305_e() != null) {
            model.field_178315_d = load(resources, model.func_178305_e(),
                loaded, pending, totalBytes, depth + 1);
        }
        pending.remove(id);
        loaded.put(id, model);
        return model;
    }

    private SegmentedGateResources() {}
}
