// Stand-in for Minecraft 1.12.2 (no registry serves it): only what the mod calls.
package net.minecraft.client.renderer;

// Accepts GL state calls and changes nothing.
public class GlStateManager {
    public enum SourceFactor {
        CONSTANT_ALPHA, CONSTANT_COLOR, DST_ALPHA, DST_COLOR, ONE, ONE_MINUS_CONSTANT_ALPHA, ONE_MINUS_CONSTANT_COLOR,
        ONE_MINUS_DST_ALPHA, ONE_MINUS_DST_COLOR, ONE_MINUS_SRC_ALPHA, ONE_MINUS_SRC_COLOR, SRC_ALPHA, SRC_ALPHA_SATURATE,
        SRC_COLOR, ZERO
    }

    public enum DestFactor {
        CONSTANT_ALPHA, CONSTANT_COLOR, DST_ALPHA, DST_COLOR, ONE, ONE_MINUS_CONSTANT_ALPHA, ONE_MINUS_CONSTANT_COLOR,
        ONE_MINUS_DST_ALPHA, ONE_MINUS_DST_COLOR, ONE_MINUS_SRC_ALPHA, ONE_MINUS_SRC_COLOR, SRC_ALPHA, SRC_COLOR, ZERO
    }

    public enum FogMode {
        LINEAR, EXP, EXP2
    }

    public static void func_179128_n(int mode) {
    }

    public static void func_179094_E() {
    }

    public static void func_179121_F() {
    }

    public static void func_179096_D() {
    }

    public static void func_179132_a(boolean flag) {
    }

    public static void func_179140_f() {
    }

    public static void func_179145_e() {
    }

    public static void func_179131_c(float r, float g, float b, float a) {
    }

    public static void func_179124_c(float r, float g, float b) {
    }

    public static void func_179114_b(float angle, float x, float y, float z) {
    }

    public static void func_179086_m(int mask) {
    }

    public static void func_179137_b(double x, double y, double z) {
    }

    public static void func_179109_b(float x, float y, float z) {
    }

    public static void func_179126_j() {
    }

    public static void func_179097_i() {
    }

    public static void func_179130_a(double left, double right, double bottom, double top, double zNear, double zFar) {
    }

    public static void func_179082_a(float r, float g, float b, float a) {
    }

    public static void func_179098_w() {
    }

    public static void func_179090_x() {
    }

    public static void func_179129_p() {
    }

    public static void func_179089_o() {
    }

    public static void func_179084_k() {
    }

    public static void func_179147_l() {
    }

    public static void func_179092_a(int func, float ref) {
    }

    public static void func_179138_g(int texture) {
    }

    public static void func_179106_n() {
    }

    public static void func_179127_m() {
    }

    public static void func_179141_d() {
    }

    public static void func_179118_c() {
    }

    public static void func_179120_a(int srcFactor, int dstFactor, int srcFactorAlpha, int dstFactorAlpha) {
    }

    public static void func_187428_a(SourceFactor srcFactor, DestFactor dstFactor, SourceFactor srcFactorAlpha, DestFactor dstFactorAlpha) {
    }

    public static void func_187401_a(SourceFactor srcFactor, DestFactor dstFactor) {
    }

    public static void func_179112_b(int srcFactor, int dstFactor) {
    }

    public static void func_179139_a(double x, double y, double z) {
    }

    public static void func_179152_a(float x, float y, float z) {
    }

    public static void func_179144_i(int texture) {
    }

    public static void func_179143_c(int func) {
    }

    public static void func_179110_a(java.nio.FloatBuffer matrix) {
    }

    public static void func_179117_G() {
    }

    public static void func_187429_p(int cap) {
    }

    public static void func_187410_q(int cap) {
    }

    public static void func_187421_b(int target, int parameterName, int param) {
    }

    public static void func_187441_d(float width) {
    }

    public static void func_179091_B() {
    }

    public static void func_179101_C() {
    }

    public static void func_187420_d(int size, int type, int stride, int bufferOffset) {
    }

    public static void func_187406_e(int size, int type, int stride, int bufferOffset) {
    }

    public static void func_187405_c(int size, int type, int stride, int bufferOffset) {
    }

    public static void func_179136_a(float factor, float units) {
    }

    public static void func_179135_a(boolean red, boolean green, boolean blue, boolean alpha) {
    }

    public static void func_179103_j(int mode) {
    }

    public static void func_187430_a(FogMode fogMode) {
    }

    public static void func_179148_o(int list) {
    }

    public static void func_179113_r() {
    }

    public static void func_179088_q() {
    }

    public static void func_179095_a(float density) {
    }

    public static void func_179083_b(int x, int y, int width, int height) {
    }

    public static void matrixMode(int mode) {
    }

    public static void pushMatrix() {
    }

    public static void popMatrix() {
    }

    public static void loadIdentity() {
    }

    public static void ortho(double left, double right, double bottom, double top, double zNear, double zFar) {
    }

    public static void enableTexture2D() {
    }

    public static void disableTexture2D() {
    }

    public static void disableCull() {
    }

    public static void enableCull() {
    }

    public static void disableBlend() {
    }

    public static void enableBlend() {
    }

    public static void color(float r, float g, float b, float a) {
    }

    public static void setActiveTexture(int texture) {
    }

    public static void rotate(float angle, float x, float y, float z) {
    }

    public static void enableDepth() {
    }

    public static void disableDepth() {
    }

    public static void enableAlpha() {
    }

    public static void disableAlpha() {
    }

    public static void disableFog() {
    }

    public static void disableLighting() {
    }

    public static void depthMask(boolean flag) {
    }

    public static void depthFunc(int func) {
    }

    public static void clearColor(float r, float g, float b, float a) {
    }

    public static void clear(int mask) {
    }

    public static void alphaFunc(int func, float ref) {
    }
}
