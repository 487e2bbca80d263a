package com.calvanor.finpro

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.provider.Settings
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import portal.PortalServer
import java.io.File

/**
 * The app's start under Robolectric, its host (`mvn -q test -Dtest=Start`, left out of the tests):
 * starts the portal-server stand-in, points `page` at it, opens LogIn and saves that first screen
 * as target/start/LogIn.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class Start {
    @Test
    fun start() {
        val portal = PortalServer.start(System.getProperty("portal.port", "8088").toInt())
        page = "http://127.0.0.1:${portal.port}/"
        val resolver = RuntimeEnvironment.getApplication().contentResolver
        Settings.Secure.putString(resolver, Settings.Secure.ANDROID_ID, "a1b2c3d4")
        val logIn = Robolectric.buildActivity(LogIn::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        val screen = logIn.window.decorView
        val bitmap = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
        screen.draw(Canvas(bitmap))
        val png = File("target/start/LogIn.png")
        png.parentFile.mkdirs()
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("LogIn opened against $page; its screen: ${png.absolutePath}")
        portal.stop()
    }
}
