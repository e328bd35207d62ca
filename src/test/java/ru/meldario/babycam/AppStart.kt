package ru.meldario.babycam

import android.app.Activity
import android.content.Intent
import kotlin.system.exitProcess
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Starts the app in its host (`mvn -q test-compile exec:exec@start`): the relay stand-in and
 * Robolectric's phone hardware as the tests have them (Phone), then the activity that the launcher
 * intent resolves to, whose texts it prints. Not a test: the plain test run takes *Test classes only.
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {
    @Test fun start() {
        Phone.setUp()
        try {
            val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(Phone.app.packageName)
            val target = Phone.app.packageManager.resolveActivity(launcher, 0)!!.activityInfo
            println("Launcher activity: ${target.name}")
            @Suppress("UNCHECKED_CAST")
            val screen = Phone.open(Class.forName(target.name) as Class<Activity>, launcher.setClassName(target.packageName, target.name))
            Phone.texts(screen).filter(String::isNotBlank).forEach(::println)
        } finally { Phone.tearDown() }
    }

    companion object {
        @JvmStatic fun main(args: Array<String>) {
            val result = JUnitCore.runClasses(AppStart::class.java)
            result.failures.forEach { System.err.println(it.trace) }
            exitProcess(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
