// Stand-in host launcher: part of the plain stand-in for Minecraft 1.21.1 / NeoForge.
package standin.client.gl;

import org.lwjgl.glfw.GLFW;
import org.lwjgl.glfw.GLFWErrorCallback;
import org.lwjgl.opengl.GL;
import org.lwjgl.opengl.GL11C;

// A hidden GLFW window whose OpenGL context is current on the thread that called init; that thread
// is the render thread. Needs a display: run under `xvfb-run -a` where there is none.
public final class GlContext {
    public static final float SKY_R = 0.47F;
    public static final float SKY_G = 0.65F;
    public static final float SKY_B = 1.0F;
    private static long window;
    private static Thread renderThread;
    private static int width;
    private static int height;

    private GlContext() {
    }

    public static synchronized void init(int width, int height) {
        if (window != 0L) {
            if (Thread.currentThread() != renderThread) {
                throw new IllegalStateException("GL context already owned by thread " + renderThread.getName());
            }
            return;
        }
        GLFWErrorCallback.createPrint(System.err).set();
        if (!GLFW.glfwInit()) {
            throw new IllegalStateException("GLFW could not initialise (no display? run under xvfb-run -a)");
        }
        long handle = createWindow(width, height, true);
        if (handle == 0L) {
            handle = createWindow(width, height, false);
        }
        if (handle == 0L) {
            GLFW.glfwTerminate();
            throw new IllegalStateException("Could not create an OpenGL 3.3 context");
        }
        GLFW.glfwMakeContextCurrent(handle);
        GL.createCapabilities();
        window = handle;
        renderThread = Thread.currentThread();
        GlContext.width = width;
        GlContext.height = height;
        GL11C.glViewport(0, 0, width, height);
    }

    private static long createWindow(int width, int height, boolean core) {
        GLFW.glfwDefaultWindowHints();
        GLFW.glfwWindowHint(GLFW.GLFW_VISIBLE, GLFW.GLFW_FALSE);
        GLFW.glfwWindowHint(GLFW.GLFW_CONTEXT_VERSION_MAJOR, 3);
        GLFW.glfwWindowHint(GLFW.GLFW_CONTEXT_VERSION_MINOR, 3);
        GLFW.glfwWindowHint(GLFW.GLFW_OPENGL_PROFILE, core ? GLFW.GLFW_OPENGL_CORE_PROFILE : GLFW.GLFW_OPENGL_ANY_PROFILE);
        if (core) {
            GLFW.glfwWindowHint(GLFW.GLFW_OPENGL_FORWARD_COMPAT, GLFW.GLFW_TRUE);
        }
        return GLFW.glfwCreateWindow(width, height, "funny_graveyards stand-in", 0L, 0L);
    }

    public static boolean isInitialized() {
        return window != 0L;
    }

    public static boolean isRenderThread() {
        return window != 0L && Thread.currentThread() == renderThread;
    }

    public static long window() {
        return window;
    }

    public static int width() {
        return width;
    }

    public static int height() {
        return height;
    }

    // Clears the bound draw framebuffer to the sky colour (colour and depth).
    public static void clearCurrentToSky() {
        GL11C.glClearColor(SKY_R, SKY_G, SKY_B, 1.0F);
        GL11C.glClearDepth(1.0D);
        GL11C.glClear(GL11C.GL_COLOR_BUFFER_BIT | GL11C.GL_DEPTH_BUFFER_BIT);
    }

    public static synchronized void destroy() {
        if (window == 0L) {
            return;
        }
        GL.setCapabilities(null);
        GLFW.glfwMakeContextCurrent(0L);
        GLFW.glfwDestroyWindow(window);
        GLFW.glfwTerminate();
        window = 0L;
        renderThread = null;
    }
}
