/*
 * Renders display TeX at 40 px through MathRenderer with Robolectric's native graphics mode, and
 * checks that stacked forms come out taller than the same symbols written flat.
 */
package ai.branoza.chat.ui

import ai.branoza.chat.ui.math.MathRenderer
import android.content.Context
import android.graphics.Color
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** J42 end to end: MathRenderer draws a display fraction and root with the app's fonts. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MathRendererTest {
    @Test
    fun fractionAndRootRenderTallerThanTheirText() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        // The !! fails the test if render returns null for any of these inputs.
        fun height(tex: String) = MathRenderer.render(context, tex, true, Color.BLACK, 40f)!!.heightPx
        assertTrue(height("\\frac{a}{b}") > height("ab"))
        assertTrue(height("\\sqrt{x^2}") > height("x^2"))
    }
}
