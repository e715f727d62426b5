/*
 * The app's start command (see README): starts the stand-in servers, then MainActivity under
 * Robolectric (the host), lets the splash pass and saves a picture of the first screen to
 * target/screenshots/start.png. It is the program's start, not a test of it.
 */
package pl.valviria.app.stubs

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import pl.valviria.app.MainActivity

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class AppLauncher {
    @Test fun start() {
        ClubServer.start()
        ClubServer.reset()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        repeat(40) {
            Thread.sleep(100)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        }
        val decor = activity.window.decorView
        val bitmap = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
        decor.draw(Canvas(bitmap))
        val file = File("target/screenshots/start.png").apply { parentFile.mkdirs() }
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("ValviRia started; first screen saved to ${file.absolutePath}")
    }
}
