/*
 * Builds ExampleActivity with Robolectric and replaces its content with a ComposeView of the given
 * composable, wrapped in whatever view the caller builds. It then moves the paused main looper on
 * by hand. Tests call giveSurface before they expect frames, drive gestures through touch, drag,
 * tap and doubleTap with idle between events, and call close at the end. The SurfaceView is found
 * by walking the view tree, the renderer by walking the slot table captured while the content
 * composes.
 */
package moe.miveza.webgpuviewer

import android.graphics.PixelFormat
import android.graphics.Rect
import android.graphics.SurfaceTexture
import android.os.Looper
import android.os.SystemClock
import android.view.InputDevice
import android.view.MotionEvent
import android.view.Surface
import android.view.SurfaceView
import android.view.View
import android.view.ViewGroup
import androidx.compose.runtime.Composable
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.tooling.CompositionData
import androidx.compose.runtime.tooling.CompositionGroup
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.platform.ComposeView
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowSurfaceView
import java.time.Duration

/**
 * Shows the viewer in the example activity as an app does, and plays the Android system's part:
 * it hands over the surface (Robolectric never makes one) and sends touches to the window.
 */
internal class ViewerHost(wrap: (View) -> View, content: @Composable () -> Unit) {
    /**
     * Init blocks and property initializers run in declaration order, so the choreographer is
     * paused before the activity below is built.
     */
    init {
        // Frames come at the looper's vsync times; unpaused, each frame request would move the clock on
        ShadowChoreographer.setPaused(true)
    }

    private val controller = Robolectric.buildActivity(ExampleActivity::class.java).setup()
    val activity: ExampleActivity = controller.get()
    /**
     * Set during composition and null until the ComposeView has composed, so reading renderer
     * before then fails.
     */
    private var slots: CompositionData? = null
    /**
     * Kept so that takeSurface tells the callbacks the same holder that giveSurface made.
     */
    private var holder: ShadowSurfaceView.FakeSurfaceHolder? = null
    /**
     * The time of the last ACTION_DOWN, reused as the down time of every later event.
     */
    private var down_time = 0L

    init {
        val compose_view = ComposeView(activity).apply {
            setContent {
                slots = currentComposer.compositionData
                content()
            }
        }
        activity.setContentView(wrap(compose_view))
        // Lets composition and layout finish before the host is used.
        idle(100)
    }

    val surfaceView: SurfaceView get() = find(activity.window.decorView)!!

    // The renderer that the composable remembers, read from the composition's slot table
    val renderer: WebGpuRenderer get() = find(slots!!.compositionGroups)!!

    private fun find(view: View): SurfaceView? =
        view as? SurfaceView ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { find(group.getChildAt(it)) } }

    /**
     * Each group's own slot data is searched for a WebGpuRenderer before its child groups, and the
     * first match in group order is returned.
     */
    private fun find(groups: Iterable<CompositionGroup>): WebGpuRenderer? =
        groups.firstNotNullOfOrNull { group -> group.data.firstOrNull { it is WebGpuRenderer } as WebGpuRenderer? ?: find(group.compositionGroups) }

    fun giveSurface() {
        val view = surfaceView
        // The holder hands out one Surface for its whole life and reports a frame the size of the
        // laid-out view.
        val holder = object : ShadowSurfaceView.FakeSurfaceHolder() {
            private val surface = Surface(SurfaceTexture(false))
            override fun getSurface() = surface
            override fun getSurfaceFrame() = Rect(0, 0, view.width, view.height)
        }
        this.holder = holder
        // Each callback on the view's fake holder hears of the surface as created and then as
        // sized.
        callbacks().forEach {
            it.surfaceCreated(holder)
            it.surfaceChanged(holder, PixelFormat.RGBA_8888, view.width, view.height)
        }
        idle(100)
    }

    fun takeSurface() {
        callbacks().forEach { it.surfaceDestroyed(holder!!) }
        idle(100)
    }

    // The activity ends, so that nothing of it runs on into the next test
    fun close() {
        controller.pause().stop().destroy()
        idle(100)
    }

    private fun callbacks() = shadowOf(surfaceView).fakeSurfaceHolder.callbacks.toList()

    // At most one frame comes each time the clock passes a vsync, so the clock moves a frame at a time
    fun idle(ms: Long) {
        // Runs steps of at most 16 ms that add up to ms: idle(50) runs 16, 16, 16 and 2 ms, and
        // idle(0) runs nothing.
        for (step in 0 until ms step 16) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(minOf(16, ms - step)))
    }

    // One touch event at points in the viewer's own pixels
    fun touch(action: Int, points: List<Offset>) {
        // Points are relative to the SurfaceView; adding its place in the window turns them into
        // window coordinates for the decor view.
        val origin = IntArray(2).also { surfaceView.getLocationInWindow(it) }
        val now = SystemClock.uptimeMillis()
        if (action == MotionEvent.ACTION_DOWN) down_time = now
        // Pointer ids are list indices, so each finger must keep its place in the list from event
        // to event.
        val properties = Array(points.size) { i -> MotionEvent.PointerProperties().apply { id = i; toolType = MotionEvent.TOOL_TYPE_FINGER } }
        val coords = Array(points.size) { i ->
            MotionEvent.PointerCoords().apply { x = points[i].x + origin[0]; y = points[i].y + origin[1]; pressure = 1f; size = 1f }
        }
        val event = MotionEvent.obtain(down_time, now, action, points.size, properties, coords, 0, 0, 1f, 1f, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0)
        activity.window.decorView.dispatchTouchEvent(event)
        event.recycle()
    }

    // One finger: down at the first point, a move to each next point every step ms, up at the last after hold ms
    fun drag(points: List<Offset>, step: Long = 16, hold: Long = 0) {
        // A tap is the two-point case: down, 16 ms, a move to the same point, then up at once.
        touch(MotionEvent.ACTION_DOWN, points.take(1))
        for (point in points.drop(1)) {
            idle(step)
            touch(MotionEvent.ACTION_MOVE, listOf(point))
        }
        idle(hold)
        touch(MotionEvent.ACTION_UP, points.takeLast(1))
    }

    fun tap(point: Offset) = drag(listOf(point, point))

    fun doubleTap(point: Offset) {
        tap(point)
        idle(50)
        tap(point)
    }
}
