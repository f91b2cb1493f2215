/*
 * Robolectric tests that drive WebGpuImageViewer through ViewerHost and check two things. The
 * first is the renderer's state (scale, x, y, the view's width and height, image_width). The
 * second is what reached the WebGPU objects: presented frames, the draws of the last submitted
 * pass, texture bytes and each tile's rectangle, all read through the reflection helpers at the
 * end. start gives every host a surface and records it, so closeHosts ends every activity after
 * each test. Expected values are worked out from the view size, the display density and the fit
 * scale.
 */
package moe.miveza.webgpuviewer

import android.graphics.Bitmap
import android.graphics.Color
import android.view.MotionEvent.ACTION_DOWN
import android.view.MotionEvent.ACTION_MOVE
import android.view.MotionEvent.ACTION_POINTER_DOWN
import android.view.MotionEvent.ACTION_POINTER_INDEX_SHIFT
import android.view.MotionEvent.ACTION_POINTER_UP
import android.view.MotionEvent.ACTION_UP
import android.view.View
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset
import androidx.webgpu.DeviceLostException
import androidx.webgpu.ErrorType
import androidx.webgpu.GPUDevice
import androidx.webgpu.GPUDeviceDescriptor
import androidx.webgpu.GPURenderPassEncoder
import androidx.webgpu.GPUTexture
import androidx.webgpu.ValidationException
import androidx.webgpu.helper.WebGpu
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.merge
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.nio.ByteOrder
import java.util.concurrent.Executor

@RunWith(RobolectricTestRunner::class)
class WebGpuImageViewerTest {

    private val hosts = mutableListOf<ViewerHost>()

    private fun start(wrap: (View) -> View = { it }, content: @Composable () -> Unit = { Example() }) =
        ViewerHost(wrap, content).apply { giveSurface() }.also { hosts += it }

    @After
    fun closeHosts() = hosts.forEach { it.close() }

    @Test
    fun startScaleAndPositionFollowTheParameters() {
        val example = start().renderer
        val width = example.width.toFloat()
        val height = example.height.toFloat()
        // Fitting the width maps 1200 image pixels onto the view's width, so a 320 px wide view
        // would give a scale of 320 / 1200.
        assertEquals(width / 1200, example.scale, 0f)
        // The first frame draws the whole image fitted to the width, centred
        assertEquals(1, webgpu(example).webgpuSurface.presentedFrames)
        val half_height = 800 * example.scale / height
        // Clip space runs from -1 to 1 across the view, so the fitted image spans x from -1 to 1.
        // Its 800 * scale pixels of height reach half_height above and below the centre.
        assertArrayEquals(floatArrayOf(-1f, half_height, 1f, -half_height), rect(lastFrame(example).single()), 1e-5f)

        val bitmap = gradientBitmap(1200, 800)
        fun scale(fitWidth: Boolean, fitHeight: Boolean, zoomWide: Boolean = false) =
            start { WebGpuImageViewer(bitmap = bitmap, startFitWidth = fitWidth, startFitHeight = fitHeight, zoomWide = zoomWide) }.renderer.scale
        assertEquals(width / 1200, scale(true, false), 0f)
        assertEquals(height / 800, scale(false, true), 0f)
        // With both fits asked for, zoomWide picks the height fit for this image.
        assertEquals(height / 800, scale(true, true, zoomWide = true), 0f)
        // At scale 1, a start position of (1, -1) shows the right and the top edge
        val corner = start { WebGpuImageViewer(bitmap = bitmap, startFitWidth = false, startFitHeight = false, zoomStartPosition = Offset(1f, -1f)) }.renderer
        assertEquals(1f, corner.scale, 0f)
        // x and y are measured in view widths and heights. At scale 1 the image is 1200 / width
        // view widths wide, so showing its right edge needs an offset of half the overflow, -(1200
        // / width - 1) / 2.
        assertEquals(-(1200 / width - 1) / 2, corner.x, 1e-6f)
        assertEquals((800 / height - 1) / 2, corner.y, 1e-6f)
    }

    @Test
    fun aNewBitmapReachesTheRendererAndIsDrawn() {
        // Assigning to this state recomposes the content, which passes the new bitmap to the
        // viewer.
        var bitmap by mutableStateOf(gradientBitmap(1200, 800))
        val host = start { WebGpuImageViewer(bitmap = bitmap) }
        bitmap = gradientBitmap(600, 900)
        host.idle(100)
        assertEquals(600, host.renderer.image_width)
        assertEquals(2, webgpu(host.renderer).webgpuSurface.presentedFrames)
        assertEquals(600, texture(lastFrame(host.renderer).single()).width)
    }

    @Test
    fun doubleTapZoomsAboutTheTappedPointAndBack() {
        val host = start()
        val renderer = host.renderer
        val fit = renderer.scale
        host.doubleTap(Offset(renderer.width * 0.75f, renderer.height * 0.5f))
        host.idle(1000)
        // The double-tap scale follows the density: 160 dpi gives 0.8.
        val double_tap_scale = host.activity.resources.displayMetrics.densityDpi / 200f
        assertEquals(double_tap_scale, renderer.scale, 1e-5f)
        // The tapped point, a quarter of the width right of the centre, stays in place
        assertEquals(0.25f * (1 / double_tap_scale - 1 / fit), renderer.x, 1e-5f)
        assertEquals(0f, renderer.y, 1e-6f)
        host.doubleTap(Offset(10f, 10f))
        host.idle(1000)
        assertEquals(fit, renderer.scale, 1e-6f)
        assertEquals(0f, renderer.x, 0f)
        assertEquals(0f, renderer.y, 0f)
    }

    @Test
    fun doubleTapAndDragZoomsAndAFastReleaseFlings() {
        val host = start()
        val renderer = host.renderer
        val fit = renderer.scale
        val point = Offset(160f, 200f)
        host.tap(point)
        host.idle(50)
        // The second finger rests past the double-tap timeout before it drags: still a drag zoom
        host.touch(ACTION_DOWN, listOf(point))
        host.idle(400)
        for (i in 1..6) {
            host.idle(10)
            host.touch(ACTION_MOVE, listOf(point + Offset(0f, 10f * i)))
        }
        host.touch(ACTION_UP, listOf(point + Offset(0f, 60f)))
        val released = renderer.scale
        // The drag zoom multiplies the scale by 10 to the power of twice the drag over the view
        // height. For example, 60 px down on a 600 px high view gives fit × 10^0.2, about 1.58 ×
        // fit.
        assertEquals(fit * Math.pow(10.0, 2 * 60.0 / renderer.height).toFloat(), released, 1e-4f)
        host.idle(2000)
        // The last moves went 10 px every 10 ms, fast enough for the zoom to go on after release.
        assertTrue(renderer.scale > released)
    }

    @Test
    fun dragPansWithinBoundsPinchZoomsAndAFastReleaseFlings() {
        val host = start()
        val renderer = host.renderer
        host.doubleTap(Offset(160f, 200f))
        host.idle(1000)
        val scale = renderer.scale
        // Half the image's width in view widths, minus half the view's width at this scale: the x
        // at which the image's left edge meets the view's.
        val max_x = (renderer.image_width.toFloat() / renderer.width - 1 / scale) / 2
        // Slow: 60 px, of which the first 20 pass the touch slop, and no fling
        host.drag((0..12).map { Offset(100f + 5 * it, 200f) }, step = 50)
        host.idle(1000)
        // Of the 60 px, only the 40 past the slop move the image, turned into view widths and
        // divided by the scale.
        assertEquals(40f / renderer.width / scale, renderer.x, 1e-4f)
        // Far to the right: the pan stops at the image's left edge while the finger is down
        host.touch(ACTION_DOWN, listOf(Offset(10f, 200f)))
        // Twenty moves of 30 px every 16 ms take the finger 600 px right, far past max_x.
        for (i in 1..20) {
            host.idle(16)
            host.touch(ACTION_MOVE, listOf(Offset(10f + 30 * i, 200f)))
        }
        assertEquals(max_x, renderer.x, 1e-6f)
        host.touch(ACTION_UP, listOf(Offset(610f, 200f)))
        host.idle(1000)
        // Fast to the left: the pan goes on after release
        host.drag((0..5).map { Offset(300f - 30 * it, 200f) })
        val released = renderer.x
        host.idle(1000)
        assertTrue(renderer.x < released)
        // One finger still, the other moving away: the scale grows with the distance
        pinch(host, 100f, 200f)
        // The moving finger's distance from the still one goes from 80 px to 180 px, so the scale
        // grows 2.25 times.
        assertEquals(scale * 180 / 80, renderer.scale, 1e-4f)
    }

    @Test
    fun pinchPastTheScaleBoundsSpringsBack() {
        val host = start()
        val renderer = host.renderer
        val fit = renderer.scale
        // The distance grows from 10 to 290 px, 29 times, past the upper bound, which then springs
        // back to densityDpi / 100 (1.6 at 160 dpi).
        pinch(host, 30f, 310f)
        assertTrue(renderer.scale > 1.6f)
        host.idle(1000)
        assertEquals(host.activity.resources.displayMetrics.densityDpi / 100f, renderer.scale, 1e-5f)
        // From 280 to 5 px, 56 times smaller, below the fit scale, which then springs back with
        // the image centred again.
        pinch(host, 300f, 25f)
        host.idle(1000)
        assertEquals(fit, renderer.scale, 1e-6f)
        assertEquals(0f, renderer.x, 0f)
    }

    // Two fingers at y 200: one still at x 20, one resting past the double-tap timeout, then moving from `from` to `to`
    private fun pinch(host: ViewerHost, from: Float, to: Float) {
        val still = Offset(20f, 200f)
        host.touch(ACTION_DOWN, listOf(still))
        // The pointer index in the action's upper bits marks the second finger as the one going
        // down; the still finger keeps index 0.
        host.touch(ACTION_POINTER_DOWN or (1 shl ACTION_POINTER_INDEX_SHIFT), listOf(still, Offset(from, 200f)))
        host.idle(320)
        for (x in (1..10).map { from + (to - from) * it / 10 }) {
            host.idle(16)
            host.touch(ACTION_MOVE, listOf(still, Offset(x, 200f)))
        }
        host.idle(200)
        host.touch(ACTION_POINTER_UP or (1 shl ACTION_POINTER_INDEX_SHIFT), listOf(still, Offset(to, 200f)))
        host.touch(ACTION_UP, listOf(still))
    }

    @Test
    fun aScrollingParentKeepsTheTouchAtMinimumScaleOnly() {
        lateinit var scroller: HorizontalScrollView
        // The 320 x 400 viewer sits in a row beside a blank view of the same size, so the scroller
        // can scroll by up to 320 px.
        val host = start(wrap = { viewer ->
            HorizontalScrollView(viewer.context).apply {
                scroller = this
                addView(LinearLayout(context).apply {
                    addView(viewer, 320, 400)
                    addView(View(context), 320, 400)
                })
            }
        })
        // Still before release, so the parent does not fling on
        val swipe = (0..10).map { Offset(250f - 15 * it, 200f) }
        // At the fit scale a leftward swipe scrolls the parent and leaves the image where it was.
        host.drag(swipe, hold = 100)
        assertTrue(scroller.scrollX > 0)
        assertEquals(0f, host.renderer.x, 0f)
        scroller.scrollTo(0, 0)
        host.doubleTap(Offset(160f, 200f))
        host.idle(1000)
        val x = host.renderer.x
        host.drag(swipe, hold = 100)
        assertEquals(0, scroller.scrollX)
        assertTrue(host.renderer.x < x)
    }

    @Test
    fun surfaceGoneCancelsTheAnimationAndFreesTheGpuObjects() {
        val host = start()
        val renderer = host.renderer
        val gpu = webgpu(renderer)
        val textures = lastFrame(renderer).map(::texture)
        host.doubleTap(Offset(160f, 200f))
        host.idle(100)
        // The surface goes 100 ms into the double-tap animation, and the scale then stays where it
        // was for the next second.
        host.takeSurface()
        val scale = renderer.scale
        host.idle(1000)
        assertEquals(scale, renderer.scale, 0f)
        assertFalse(renderer.ready)
        assertTrue(gpu.device.closed && gpu.webgpuSurface.closed && textures.all { it.destroyed })
    }

    @Test
    fun mappedFlowsUpdateAndRedrawTheRenderer() {
        val renderer = start().renderer
        val frames = webgpu(renderer).webgpuSurface.presentedFrames
        val red = Bitmap.createBitmap(1200, 800, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }
        // A red bitmap and an int are merged into one flow; the collector hands each to the
        // renderer, and each gives a frame.
        runBlocking { merge(MappedBitmapFlow(flowOf(red)), MappedIntFlow(flowOf(7))).collect(ImageUpdateCollector(renderer)) }
        assertEquals(frames + 2, webgpu(renderer).webgpuSurface.presentedFrames)
        // Opaque red is stored as RGBA bytes 255, 0, 0, 255, which read as -1, 0, 0, -1 when
        // signed.
        assertArrayEquals(byteArrayOf(-1, 0, 0, -1), texture(lastFrame(renderer).single()).levels[0]!!.copyOf(4))
    }

    @Test
    fun defaultCallbacksThrowTheExceptionsTheyName() {
        val device = GPUDevice(GPUDeviceDescriptor(Executor(Runnable::run), Executor(Runnable::run)))
        val error = assertThrows(ValidationException::class.java) { defaultUncapturedErrorCallback.onUncapturedError(device, ErrorType.Validation, "bad") }
        assertEquals("bad", error.message)
        assertEquals(device, assertThrows(DeviceLostException::class.java) { defaultDeviceLostCallback.onDeviceLost(device, 1, "lost") }.device)
    }

    @Test
    fun orZeroAndScrollable() {
        assertEquals(0f, Float.NaN.orZero(), 0f)
        assertEquals(Float.NEGATIVE_INFINITY, Float.NEGATIVE_INFINITY.orZero(), 0f)
        val context = RuntimeEnvironment.getApplication()
        val child = View(context)
        val scroller = HorizontalScrollView(context).apply { addView(LinearLayout(context).apply { addView(child, 640, 100) }) }
        scroller.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY))
        scroller.layout(0, 0, 320, 100)
        // A 640 px child in a 320 px wide horizontal scroller: scrollable(true) holds for it and
        // scrollable(false) does not.
        assertTrue(child.scrollable(true))
        assertFalse(child.scrollable(false))
    }

    @Test
    fun tilesAreCutToTheTextureLimitWithMipLevelsAndMadeAndDrawnOnlyOnScreen() {
        val wide = gradientBitmap(9000, 300)
        // At scale 1 on the image's left edge only the first tile is on screen
        val host = start { WebGpuImageViewer(bitmap = wide, startFitWidth = false, startFitHeight = false, zoomStartPosition = Offset(-1f, 0f), generateAllTiles = false) }
        val renderer = host.renderer
        val first = texture(lastFrame(renderer).single())
        // 9000 px is past the 8192 px limit the device reports, so the first tile is cut at 8192
        // and the other 808 px form a second tile.
        assertEquals(8192, first.width)
        // At scale 1 the tile starts at the view's left edge and ends 8192 px further right, which
        // is 2 × 8192 / width in clip space.
        assertArrayEquals(floatArrayOf(-1f, 300f / renderer.height, -1 + 2 * 8192f / renderer.width, -300f / renderer.height), rect(lastFrame(renderer).single()), 1e-4f)
        // With generateAllTiles false, only the tile on screen has a texture at first.
        assertEquals(listOf(true, false), made(renderer))
        // 14 levels down to 1 x 1; a level-1 texel averages a 2 x 2 block
        assertEquals(14, first.mipLevelCount)
        // 8192 halves thirteen times to 1 and 300 reaches 1 sooner, so level 13 is one texel of 4
        // bytes.
        assertEquals(4, first.levels[13]!!.size)
        val block = IntArray(4).also { wide.getPixels(it, 0, 2, 0, 0, 2, 2) }
        val texel = first.levels[1]!!.copyOf(4).map { it.toInt() and 0xFF }
        // Each RGBA byte of the first level-1 texel is within 1 of its channel's mean over the
        // bitmap's top-left 2 × 2 block.
        listOf(Color::red, Color::green, Color::blue, Color::alpha).forEachIndexed { i, channel -> assertEquals(block.sumOf(channel) / 4f, texel[i].toFloat(), 1f) }
        // A render while nothing animates also makes the textures of tiles off screen.
        renderer.isNotAnimating = true
        renderer.render()
        assertEquals(listOf(true, true), made(renderer))
        // An invalidated render destroys the tiles' textures and makes again only the one on
        // screen.
        renderer.isInvalidated = true
        renderer.render()
        assertTrue(first.destroyed)
        assertEquals(listOf(true, false), made(renderer))
        // A pinch zooms out, a pan reaches the right edge: both tiles are drawn side by side
        pinch(host, 310f, 36f)
        host.idle(1000)
        host.drag((0..10).map { Offset(300f - 30 * it, 100f) }, hold = 100)
        host.idle(1000)
        val (left, right) = lastFrame(renderer).map(::rect)
        // The second tile, 808 px wide, ends at the view's right edge, 1, and starts 2 × 808 ×
        // scale / width before it, meeting the first with no gap.
        assertArrayEquals(floatArrayOf(1 - 2 * 808 * renderer.scale / renderer.width, 1f), floatArrayOf(right[0], right[2]), 1e-4f)
        assertEquals(left[2], right[0], 0f)
    }
}

/**
 * Reads, by name, a private field declared on the object's own class; the cast to T is unchecked.
 */
@Suppress("UNCHECKED_CAST")
internal fun <T> Any.field(name: String): T = javaClass.getDeclaredField(name).apply { isAccessible = true }.get(this) as T

// The renderer's WebGPU objects, for what the stand-in device was given
internal fun webgpu(renderer: WebGpuRenderer): WebGpu = renderer.field("webgpu")

/**
 * One entry per tile: true when its texture has been made.
 */
internal fun made(renderer: WebGpuRenderer) = renderer.field<List<Any>>("tiles").map { it.field<GPUTexture?>("texture") != null }

/**
 * single() requires the last submit to hold one command buffer with one render pass; each draw in
 * it is one tile.
 */
internal fun lastFrame(renderer: WebGpuRenderer): List<GPURenderPassEncoder.Draw> = webgpu(renderer).device.queue.submitted.single().passes.single().draws

/**
 * Binding 2 of a draw's bind group holds the tile's texture view.
 */
internal fun texture(draw: GPURenderPassEncoder.Draw): GPUTexture = draw.bindGroup!!.entries[2].textureView!!.texture

// The tile's corners in clip space: left, top, right, bottom
internal fun rect(draw: GPURenderPassEncoder.Draw): FloatArray =
    FloatArray(4).also { draw.bindGroup!!.entries[0].buffer!!.data.duplicate().order(ByteOrder.nativeOrder()).rewind().asFloatBuffer().get(it) }
