package com.daltario.ecg

import android.widget.TextView
import com.daltario.ecg.ui.SplashActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog
import standin.recorder.SimulatedRecorder

/**
 * The README's start command (`mvn -B -q test -Dtest=AppStart`; left out of the plain test run):
 * starts the app as its host does — Robolectric creates EcgApp and launches the manifest's launcher
 * activity — against the server stand-in, with the simulated recorder in range, and prints the first screen.
 */
@RunWith(EcgTestRunner::class)
class AppStart {
    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        val launcher = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        // setup() runs create, start and resume, so a dialog opened at launch already exists when
        // it is read.
        val activity = Robolectric.buildActivity(SplashActivity::class.java, launcher).setup().get()
        // Null if no dialog was shown; then only the activity name is printed.
        val dialog = ShadowDialog.getLatestDialog()
        println("${app.javaClass.simpleName} started; server stand-in ${server.baseUrl}; recorders in range: " +
            SimulatedRecorder.devices.joinToString { "${it.name} ${it.address}" })
        println("first screen: ${activity.javaClass.simpleName}" +
            (dialog?.findViewById<TextView>(R.id.tv_title)?.let { ", showing \"${it.text}\"" } ?: ""))
    }
}
