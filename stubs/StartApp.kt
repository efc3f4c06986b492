/*
 * The start: the stub server, then the app under Robolectric (the Android host here).
 * Run by ./start.sh: Application and Activity are created, the first screen is drawn and saved
 * as target/screens/start.png.
 */
package stubs

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.test.core.app.ActivityScenario
import app.tasks.MainActivity
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import android.os.Looper

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class StartApp {
    @Test
    fun start() {
        FakeAndroidKeyStore.install()
        val server = StubServer(System.getProperty("stub.port", "8080").toInt()).start()
        println("Stub server on ${server.url}/api/v1/ (admin / admin123)")
        try {
            ActivityScenario.launch(MainActivity::class.java).use { scenario ->
                repeat(20) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(50) }
                scenario.onActivity { activity ->
                    val view = activity.window.decorView
                    val bmp = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                    view.draw(Canvas(bmp))
                    val out = File("target/screens/start.png").apply { parentFile!!.mkdirs() }
                    out.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
                    println("First screen saved to ${out.absolutePath}")
                }
            }
        } finally {
            server.stop()
        }
    }
}
