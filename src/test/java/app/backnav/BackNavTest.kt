/*
 * Robolectric tests for back navigation. They check that a system back through the platform
 * dispatcher reaches the registry and that lifecycle events drive a BackController. They also
 * check that ProviderFactory's modes register a listener or build a dispatcher, and that small
 * value classes keep their string and equality forms. The shared LifecycleOwner throws if its
 * lifecycle is read, so passing it proves the code under test never asks for it.
 */
package app.backnav

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.LifecycleOwner
import app.activity.ActivityBase
import app.background.OnBackPressedCallback
import app.dispatch.BackCallback
import app.dispatch.BackEvent
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowApplication

@RunWith(RobolectricTestRunner::class)
class BackNavTest {
    private val owner = object : LifecycleOwner { override val lifecycle get() = throw Error() }

    @Test fun systemBackReachesEnabledCallbackElseFallback() {
        // Turns on the platform's OnBackInvokedCallback path for the app, which the dispatcher
        // registration relies on.
        ShadowApplication.setEnableOnBackInvokedCallback(true)
        val activity = Robolectric.buildActivity(ActivityBase::class.java).setup().get()
        var fallbacks = 0
        var handled = 0
        val d = BackDispatcher { fallbacks++ }
        d.register(activity.onBackInvokedDispatcher)
        val cb = object : BackCallback() {
            override fun onEnabledChanged(enabled: Boolean) {}
            override fun onBack() { handled++ }
        }
        // The callback starts disabled, because a boolean field defaults to false, so the first
        // back falls through to the fallback.
        d.helper.registry.addCallback(cb)
        // Takes the top callback registered with the window's dispatcher and invokes it to
        // simulate a system back.
        val top = activity.window.decorView.viewRootImpl.onBackInvokedDispatcher.topCallback
        top.onBackInvoked()
        // The pairs compare both counts at once: one fallback and no handled back.
        assertEquals(1 to 0, fallbacks to handled)
        // Once the callback is enabled, the same back goes to it and the fallback count stays at
        // 1.
        cb.setEnabled(true)
        top.onBackInvoked()
        assertEquals(1 to 1, fallbacks to handled)
    }

    @Test fun lifecycleDrivesController() {
        val log = mutableListOf<Any>()
        // A hand-made Lifecycle that always reports CREATED, ignores added observers and logs
        // removals, so the log shows when the observer removes itself.
        val lifecycle = object : Lifecycle() {
            override fun addObserver(observer: LifecycleObserver) {}
            override fun removeObserver(observer: LifecycleObserver) { log += "removed" }
            override val currentState get() = State.CREATED
        }
        val controller = object : BackController {
            override fun setActive(active: Boolean) { log += active }
            override fun release() { log += "released" }
        }
        val o = BackLifecycleObserver(controller, BackDispatcher {}, lifecycle)
        // Sends four events in order; the log shows activation, then deactivation, then release,
        // then removal of the observer.
        for (e in listOf(Lifecycle.Event.ON_START, Lifecycle.Event.ON_PAUSE, Lifecycle.Event.ON_STOP, Lifecycle.Event.ON_DESTROY))
            o.onStateChanged(owner, e)
        assertEquals(listOf(true, false, "released", "removed"), log)
    }

    @Test fun providerFactoryModes() {
        var backs = 0
        val reg = BackDispatcherOwner.Registry()
        val owner = object : BackDispatcherOwner {
            // Host is a single-method Java interface, so a lambda returning the registry
            // implements it.
            override fun getHost() = BackDispatcherOwner.Host { reg }
            override fun defaultBack() { backs++ }
        }
        // Mode 0 registers a listener in the host's registry and returns that same listener.
        val listener = ProviderFactory(owner, 0).invoke()
        assertEquals(listOf(listener), reg.listeners)
        (ProviderFactory(owner, 1).invoke() as BackDispatcher).callback.run()
        // Mode 1 gives a dispatcher whose callback runs the owner's defaultBack exactly once.
        assertEquals(1, backs)
    }

    @Test fun menuRefreshTaskMode0HandlesActivity() {
        val activity = Robolectric.buildActivity(ActivityBase::class.java).setup().get()
        // Mode 0 hands the activity its default back handling, which finishes the activity.
        MenuRefreshTask(activity, 0).run()
        assertTrue(activity.isFinishing)
    }

    @Test fun backEventDataAndCallbackInfo() {
        // Pins the exact toString text, including its field order and float forms such as 1.0 and
        // 0.5.
        assertEquals("BackEventCompat(touchX=1.0, touchY=2.0, progress=0.5, swipeEdge=1, frameTimeMillis=7)",
            BackEventData(BackEvent(1f, 2f, 0.5f, 1, 7)).toString())
        val cb = object : OnBackPressedCallback {}
        val a = OnBackPressedCallbackInfo(cb, owner)
        // Two infos over the same callback and owner are equal and have equal hashes; a different
        // callback instance breaks equality.
        assertEquals(a, OnBackPressedCallbackInfo(cb, owner))
        assertEquals(a.hashCode(), OnBackPressedCallbackInfo(cb, owner).hashCode())
        assertNotEquals(a, OnBackPressedCallbackInfo(object : OnBackPressedCallback {}, owner))
    }
}
