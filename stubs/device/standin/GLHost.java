package standin;

import android.opengl.GLSurfaceView;

import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Proxy;

import javax.microedition.khronos.opengles.GL10;

/**
 * Stand-in for a GLSurfaceView's GL thread, which does not run under Robolectric: calls the
 * renderer that the view was given as that thread would, with a GL10 whose calls do nothing, as
 * GL calls do under Robolectric.
 */
public final class GLHost {
    private final GLSurfaceView.Renderer renderer;
    private final GL10 gl = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[]{GL10.class},
            (proxy, method, args) -> method.getReturnType() == int.class ? (Object) 0
                    : method.getReturnType() == boolean.class ? (Object) false : null);

    public GLHost(GLSurfaceView view) {
        renderer = ReflectionHelpers.getField(view, "mRenderer");
    }

    public void surface(int width, int height) {
        // The config is null here, whereas GLSurfaceView's GL thread passes the EGLConfig it
        // chose.
        renderer.onSurfaceCreated(gl, null);
        renderer.onSurfaceChanged(gl, width, height);
    }

    public void frames(int count) {
        for (int i = 0; i < count; i++) {
            renderer.onDrawFrame(gl);
        }
    }
}
