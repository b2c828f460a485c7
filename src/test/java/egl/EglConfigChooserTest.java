package egl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.graphics.RectF;
import android.opengl.EGL14;
import android.opengl.EGLDisplay;

import app.gl.QuadRenderer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EglConfigChooserTest {

    @Test
    public void configAttributesByVersionAndRecording() {
        EglConfigChooser chooser = new EglConfigChooser();
        // Both lists have 15 entries. Version 3 with recording gives 68 after 12352 and the extra
        // pair 12610, 1. Version 2 without recording gives 4 and fills that pair with 12344, 0.
        assertArrayEquals(new int[]{12324, 8, 12323, 8, 12322, 8, 12321, 8, 12339, 5, 12352, 68, 12610, 1, 12344},
                chooser.buildAttributes(3, true));
        assertArrayEquals(new int[]{12324, 8, 12323, 8, 12322, 8, 12321, 8, 12339, 5, 12352, 4, 12344, 0, 12344},
                chooser.buildAttributes(2, false));
        EGLDisplay display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
        // Only checks that some config is found for version 2 without recording.
        assertNotNull(chooser.chooseConfig(display, 2, false));
    }

    @Test
    public void quadCoversClipSpace() {
        QuadRenderer quad = new QuadRenderer();
        RectF bounds = new RectF();
        quad.computeBounds(bounds);
        // Top is 1 and bottom is -1 because clip-space y grows upward, unlike screen coordinates.
        assertEquals(new RectF(-1, 1, 1, -1), bounds);
        assertEquals(4, quad.vertexCount());
        quad.draw();
    }
}
