/*
 * Checks at runtime that uploading a large synthetic quad mesh to the GPU in several slices gives
 * the same bytes and pixels as one whole upload. For each vertex format, run builds a 64x64 grid
 * of quads with records, uploads it once whole and once sliced by VehicleMeshUpload.nextBytes, and
 * reads each GPU buffer back to compare bytes. It then renders both uploads into an offscreen
 * framebuffer and compares the pixels. A render that drops the last slice must differ, and each
 * later format must match the first format's image. Any failed check throws IllegalStateException.
 */
package com.evmevel.client;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GlStateManager;
import net.minecraft.client.renderer.vertex.VertexBuffer;
import net.minecraft.client.renderer.vertex.VertexFormat;
import net.minecraft.client.shader.Framebuffer;
import net.minecraft.util.BlockRenderLayer;
import net.minecraft.util.ScreenShotHelper;

import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.ARBVertexBufferObject;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GLContext;

final class VehicleSplitUploadRuntimeChecks {
  /**
   * SIDE is both the grid width in quads and the image size in pixels, so under the orthographic
   * projection in capture each quad covers exactly one pixel.
   */
  private static final int SIDE = 64;
  private static final int QUADS = SIDE * SIDE;

  static void run(Minecraft minecraft, File output, VertexFormat... formats) throws Exception {
    BufferedImage first = null;
    for (VertexFormat format : formats) {
      int stride = format.func_177338_f();
      ByteBuffer source = records(format);
      // At stride 28 the mesh is 4096 quads * 4 vertices * 28 = 458752 bytes, so a split must give
      // at least two slices; at stride 56 it is 917504.
      require(source.remaining() > 262144,
          "fixture does not cross upload boundary");
      List<VertexBuffer> complete = new ArrayList<>();
      List<VertexBuffer> sliced = new ArrayList<>();
      try {
        upload(complete, format, source, false);
        upload(sliced, format, source, true);
        require(sliced.size() > 1, "opaque upload did not split");
        BufferedImage reference = capture(minecraft, complete, format);
        BufferedImage actual = capture(minecraft, sliced, format);
        // This is a negative control: without the last slice the tail quads stay at the black
        // clear colour, so the image must differ.
        BufferedImage missingTail = capture(minecraft, sliced.subList(0, sliced.size() - 1), format);
        require(same(reference, actual), "split upload changed pixels for stride " + stride);
        require(!same(reference, missingTail),
            "missing final slice negative control did not change pixels");
        if (first == null) {
          first = reference;
        } else {
          // Positions and colours are written the same for every stride, so the bytes beyond 28
          // must not change the image.
          require(same(first, actual), "28/56-byte split upload pixel parity");
        }
        ImageIO.write(reference, "png",
            new File(output, "vehicle-vbo-unsplit-" + stride + ".png"));
        ImageIO.write(actual, "png", new File(output, "vehicle-vbo-split-" + stride + ".png"));
        System.out.println("[evmevel][reprolab] vehicle-vbo-split-live PASS stride=" + stride
            + " vertices=" + (QUADS * 4) + " bytes=" + source.remaining()
            + " slices=" + sliced.size()
            + " exact-GPU-payload-and-pixels; missing-tail negative control differs");
      } finally {
        // Both lists are cleaned up in finally, so buffers made before a failed check are still
        // passed to func_177362_c.
        for (VertexBuffer buffer : complete) buffer.func_177362_c();
        for (VertexBuffer buffer : sliced) buffer.func_177362_c();
      }
    }
  }

  private static ByteBuffer records(VertexFormat format) {
    int stride = format.func_177338_f();
    ByteBuffer result = BufferUtils.createByteBuffer(QUADS * 4 * stride);
    for (int quad = 0; quad < QUADS; quad++) {
      for (int corner = 0; corner < 4; corner++) {
        int vertex = quad * 4 + corner;
        int at = vertex * stride;
        for (int word = 0; word < stride / 4; word++) {
          // Every word is first filled with a nonzero pattern that varies by vertex, so bytes not
          // set below are not left at zero; vertex 2, word 1 gives 0x3f000000 | 75.
          result.putInt(at + word * 4, 0x3f000000 | ((vertex * 37 + word) & 0x007fffff));
        }
        // Corners 0 to 3 sit at offsets (0,0), (1,0), (1,1), (0,1); quad 65 lies at column 1, row
        // 1.
        float x = quad % SIDE + (corner == 1 || corner == 2 ? 1 : 0);
        float y = quad / SIDE + (corner >= 2 ? 1 : 0);
        result.putFloat(at, x);
        result.putFloat(at + 4, y);
        result.putFloat(at + 8, 0f);
        // Each channel is 32 + (n % 192), which falls in 32..223, so no drawn quad matches the
        // black clear colour.
        result.put(at + 12, (byte) (32 + ((quad * 73) % 192)));
        result.put(at + 13, (byte) (32 + ((quad * 131) % 192)));
        result.put(at + 14, (byte) (32 + ((quad * 19) % 192)));
        result.put(at + 15, (byte) 255);
        result.putFloat(at + 16, 0f);
        result.putFloat(at + 20, 0f);
        result.putInt(at + 24, 0x00f000f0);
        // Bytes 28 to 30 exist only in the wider format; the 28-byte format ends at byte 27.
        if (stride > 28) {
          result.put(at + 28, (byte) 0);
          result.put(at + 29, (byte) 0);
          result.put(at + 30, (byte) 127);
        }
      }
    }
    return result;
  }

  private static void upload(List<VertexBuffer> buffers, VertexFormat format, ByteBuffer source,
      boolean split) {
    int total = source.remaining();
    int offset = 0;
    int stride = format.func_177338_f();
    while (offset < total) {
      int bytes = split
          ? VehicleMeshUpload.nextBytes(total, offset, stride, false)
          : total;
      // Each quad is stride * 4 bytes, so every slice must hold whole quads.
      require(bytes % (stride * 4) == 0, "slice cut through a quad");
      if (split) {
        require(bytes <= 262144,
            "slice exceeds opaque upload limit");
      }
      VertexBuffer buffer = new VertexBuffer(format);
      buffers.add(buffer);
      buffer.func_181722_a(VehicleMeshUpload.slice(source, offset, bytes));
      // glGetBufferSubData reads from the buffer bound to GL_ARRAY_BUFFER, so the readback runs
      // between func_177359_a and func_177361_b.
      ByteBuffer stored = BufferUtils.createByteBuffer(bytes);
      buffer.func_177359_a();
      try {
        // Uses the core GL 1.5 entry point when it is available and the ARB extension otherwise.
        if (GLContext.getCapabilities().OpenGL15) {
          GL15.glGetBufferSubData(GL15.GL_ARRAY_BUFFER, 0L, stored);
        } else {
          ARBVertexBufferObject.glGetBufferSubDataARB(
              ARBVertexBufferObject.GL_ARRAY_BUFFER_ARB, 0L, stored);
        }
      } finally {
        buffer.func_177361_b();
      }
      require(GL11.glGetError() == GL11.GL_NO_ERROR, "GPU readback failed");
      for (int i = 0; i < bytes; i++) {
        if (stored.get(i) != source.get(offset + i)) {
          throw new IllegalStateException(
              "Vehicle split upload: GPU payload changed at " + (offset + i));
        }
      }
      offset += bytes;
    }
    // Confirms the slices cover the source exactly and that slicing left its position and limit
    // untouched.
    require(offset == total && source.position() == 0 && source.limit() == total,
        "upload changed source buffer bounds");
  }

  private static BufferedImage capture(Minecraft minecraft, List<VertexBuffer> buffers,
      VertexFormat format) {
    Framebuffer frame = new Framebuffer(SIDE, SIDE, true);
    // Resets the first matrix mode to an orthographic mapping of 0..SIDE with y pointing down,
    // then pushes the second; finally pops both in reverse order.
    GlStateManager.func_179128_n(5889);
    GlStateManager.func_179094_E();
    GlStateManager.func_179096_D();
    GlStateManager.func_179130_a(0.0, SIDE, SIDE, 0.0, -10.0, 10.0);
    GlStateManager.func_179128_n(5888);
    GlStateManager.func_179094_E();
    try (TurntableRenderState saved = new TurntableRenderState()) {
      frame.func_147610_a(true);
      GlStateManager.func_179096_D();
      GlStateManager.func_179132_a(true);
      GlStateManager.func_179082_a(0f, 0f, 0f, 1f);
      GlStateManager.func_179086_m(GL11.GL_COLOR_BUFFER_BIT | GL11.GL_DEPTH_BUFFER_BIT);
      GlStateManager.func_179140_f();
      GlStateManager.func_179129_p();
      GlStateManager.func_179084_k();
      GlStateManager.func_179118_c();
      GlStateManager.func_179126_j();
      GlStateManager.func_179143_c(GL11.GL_LEQUAL);
      minecraft.field_71460_t.func_175072_h();
      GlStateManager.func_179090_x();
      // Slices are drawn in list order into the same depth-tested target.
      for (VertexBuffer buffer : buffers) {
        BlockMeshVbo.draw(buffer, format, BlockRenderLayer.SOLID);
      }
      require(GL11.glGetError() == GL11.GL_NO_ERROR, "split VBO draw failed");
      return ScreenShotHelper.func_186719_a(SIDE, SIDE, frame);
    } finally {
      GlStateManager.func_179121_F();
      GlStateManager.func_179128_n(5889);
      GlStateManager.func_179121_F();
      GlStateManager.func_179128_n(5888);
      frame.func_147608_a();
      // Rebinds the main framebuffer so that later rendering does not go to the deleted offscreen
      // target.
      minecraft.func_147110_a().func_147610_a(true);
    }
  }

  private static boolean same(BufferedImage left, BufferedImage right) {
    // Compares all SIDE x SIDE ARGB values; a single differing pixel makes the result false.
    return Arrays.equals(left.getRGB(0, 0, SIDE, SIDE, null, 0, SIDE),
        right.getRGB(0, 0, SIDE, SIDE, null, 0, SIDE));
  }

  private static void require(boolean yes, String message) {
    if (!yes) throw new IllegalStateException("Vehicle split upload: " + message);
  }

  private VehicleSplitUploadRuntimeChecks() {}
}
