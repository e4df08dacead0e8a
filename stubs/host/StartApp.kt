// Stand-in for the Android host's launcher (README's start command): starts the shop-backend
// stand-in, launches the manifest's launcher activity under Robolectric as Android would (the
// Application first, then the activity), saves a picture of the screen to
// target/start-screen.png, and stops. Surefire runs it only when asked for by name.
package shopbackend

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.junit.Test
import org.junit.runner.RunWith
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {

    @Test
    fun start() {
        val backend = ShopBackend.startForApp()
        try {
            val app = RuntimeEnvironment.getApplication()
            val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
            @Suppress("UNCHECKED_CAST")
            val type = Class.forName(launch.component!!.className) as Class<android.app.Activity>
            val activity = Robolectric.buildActivity(type, launch).setup().get()
            shadowOf(Looper.getMainLooper()).idle()
            val screen = activity.window.decorView
            val bitmap = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bitmap)
            screen.draw(canvas)
            // a sheet the screen opened (the login sheet without a session) lies over its foot
            ShadowDialog.getLatestDialog()?.window?.decorView?.let { sheet ->
                canvas.save()
                canvas.translate(0f, (screen.height - sheet.height).toFloat())
                sheet.draw(canvas)
                canvas.restore()
            }
            File("target/start-screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("Started ${app.javaClass.simpleName} / ${type.simpleName}: target/start-screen.png")
        } finally {
            backend.stop()
        }
    }
}
