/*
 * Shows a bitmap on an external surface drawn by a WebGpuRenderer and lets pointer gestures pan
 * and zoom it, with a fling animatable. Scale limits live in mutable states that are shared by the
 * gesture handler and the render loop. Both sides also share a conflated channel and the current
 * animation job. The reset lambda pulls scale and translation back into bounds and animates there,
 * cancelling any earlier animation first. The helper suspend functions wait for a press or a clean
 * release under a timeout, so taps can be told apart from drags.
 */
package moe.miveza.webgpuviewer

import android.graphics.Bitmap
import android.view.View
import android.view.ViewParent
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.VectorConverter
import androidx.compose.foundation.AndroidExternalSurface
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.calculatePan
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEvent
import androidx.compose.ui.input.pointer.PointerEventTimeoutCancellationException
import androidx.compose.ui.input.pointer.PointerId
import androidx.compose.ui.input.pointer.PointerInputChange
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.changedToUpIgnoreConsumed
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalView
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import kotlin.math.max

@Composable
fun WebGpuImageViewer(modifier: Modifier = Modifier, bitmap: Bitmap, doubleTapScale: Float = LocalView.current.resources.displayMetrics.densityDpi.toFloat() / 200f, maxScale: Float = LocalView.current.resources.displayMetrics.densityDpi.toFloat() / 100f, startFitWidth: Boolean = true, startFitHeight: Boolean = true, zoomWide: Boolean = false, zoomStartPosition: Offset = Offset.Zero, generateAllTiles: Boolean = true, useMipMaps: Boolean = true) {

    // The render loop reads this through derivedStateOf, so it sees the newest bitmap passed in on
    // recomposition.
    val currentBitmap by rememberUpdatedState(bitmap)
    val view = LocalView.current

    val renderer = remember { WebGpuRenderer() }
    // A conflated channel keeps only the latest value, so a send never suspends and a value that
    // has not been received yet is replaced.
    val renderChannel = remember { Channel<Float>(Channel.CONFLATED) }
    val scope = rememberCoroutineScope()
    val animationJob: MutableState<Job?> = remember { mutableStateOf(null) }
    val fling = remember { Animatable(Offset.Zero, Offset.VectorConverter) }

    val fitScale = remember { mutableStateOf(1f) }
    // These states shadow the parameters, and remember has no keys, so later changes to the
    // parameter values are ignored here.
    val doubleTapScale = remember { mutableStateOf(doubleTapScale) }
    val maxScale = remember { mutableStateOf(maxScale) }
    val minScale = remember { mutableStateOf(1f) }

    // Clamps scale and translation back into bounds and animates there
    val reset = remember(renderer, scope, renderChannel) {
        { center: Offset ->
            animationJob.value?.cancel()

            val oldScale = renderer.scale
            val oldXTranslation = renderer.x
            val oldYTranslation = renderer.y
            // Out-of-range scales snap to the nearest limit; a scale already in range is kept,
            // which leads to the translation-only branch below.
            val newScale = oldScale.coerceIn(minScale.value, maxScale.value)

            // This is the largest allowed offset from centre as a fraction of the view, for
            // example image_width 2000, width 1000, newScale 2 gives (2 - 0.5) / 2 = 0.75. When
            // the image fits inside the view the value is negative, and the max below turns it
            // into 0, which keeps the image centred.
            val rawXlimit =
                (renderer.image_width.toFloat() / renderer.width.toFloat() - 1F / newScale) / 2F
            val rawYlimit =
                (renderer.image_height.toFloat() / renderer.height.toFloat() - 1F / newScale) / 2F
            val xlimit = max(0F, rawXlimit)
            val ylimit = max(0F, rawYlimit)

            val finalXTranslation: Float
            val finalYTranslation: Float

            if (newScale != oldScale) {
                // Zoom around the given point, expressed relative to the view center
                val diff = 1F / newScale - 1F / renderer.scale

                // Center is a fraction of the view, with 0.5 as the middle, so the point under it
                // stays fixed. For example, old scale 1, new scale 2 and center.x 1 give diff
                // -0.5, so x moves by 0.5 * -0.5 = -0.25.
                var newXTranslation = renderer.x + (center.x - 0.5F) * diff
                var newYTranslation = renderer.y + (center.y - 0.5F) * diff

                newXTranslation = newXTranslation.coerceIn(-xlimit, xlimit)
                newYTranslation = newYTranslation.coerceIn(-ylimit, ylimit)

                // The clamped shift is divided by diff, which is non-zero here because the scales
                // differ, and resetAnimation receives this ratio instead of a plain delta.
                finalXTranslation = (newXTranslation - oldXTranslation) / diff
                finalYTranslation = (newYTranslation - oldYTranslation) / diff
            } else {
                // The scale is unchanged, so only the clamped difference is passed as the
                // translation change.
                finalXTranslation = renderer.x.coerceIn(-xlimit, xlimit) - oldXTranslation
                finalYTranslation = renderer.y.coerceIn(-ylimit, ylimit) - oldYTranslation
            }

            // The job is stored so that the next reset, or any other holder of animationJob, can
            // cancel this animation.
            animationJob.value = scope.launch(
                block = resetAnimation(
                    renderer,
                    oldScale,
                    newScale,
                    oldXTranslation,
                    finalXTranslation,
                    oldYTranslation,
                    finalYTranslation,
                    renderChannel
                )
            )
        }
    }

    val gestureHandler = remember(renderer, reset, view, scope, renderChannel, fling) {
        PointerInputEventHandler {
            // The check runs once when the handler block starts. If the renderer is not ready, the
            // block ends and no gestures are awaited.
            if (renderer.ready) {
                val doubleTapTimeout = viewConfiguration.doubleTapTimeoutMillis
                val touchSlop = viewConfiguration.touchSlop

                awaitEachGesture {
                    awaitImageGestures(reset, renderer, minScale, view, doubleTapTimeout, touchSlop, fitScale, doubleTapScale, animationJob, scope, renderChannel, maxScale, fling)
                }
            }
        }
    }

    // fillMaxSize comes first, so pointer input covers the whole area of the surface.
    val modifier = modifier.fillMaxSize().pointerInput(Unit, gestureHandler)

    AndroidExternalSurface(modifier = modifier) {
        onSurface(
            renderLoop(
                renderer,
                generateAllTiles,
                useMipMaps,
                minScale,
                fitScale,
                startFitWidth,
                startFitHeight,
                doubleTapScale,
                maxScale,
                zoomWide,
                zoomStartPosition,
                renderChannel,
                animationJob,
                derivedStateOf { currentBitmap }
            )
        )
    }
}

// True if any ancestor view can scroll in the given direction
fun View.scrollable(horizontal: Boolean): Boolean {
    // Each ancestor is checked in both directions. The walk stops at the first parent that is not
    // a View.
    var p: ViewParent? = parent
    while (p != null && p is View) {
        if (horizontal && (p.canScrollHorizontally(1) || p.canScrollHorizontally(-1))) {
            return true
        }
        if (!horizontal && (p.canScrollVertically(1) || p.canScrollVertically(-1))) {
            return true
        }
        p = p.parent
    }
    return false
}

// Waits for the pointer to go up without moving past the touch slop; null on movement, loss of the pointer or timeout
internal suspend fun AwaitPointerEventScope.waitForCleanUp(pointerId: PointerId, timeout: Long, touchSlop: Float): PointerEvent? {
    return try {
        // This is the scope's own timeout. Its PointerEventTimeoutCancellationException is caught
        // below and becomes null.
        withTimeout<PointerEvent?>(timeout) {
            var acc = Offset.Zero
            while (true) {
                val event = awaitPointerEvent()
                // If the tracked pointer is absent from an event, it counts as lost.
                val change = event.changes.firstOrNull { it.id == pointerId } ?: return@withTimeout null
                // Pan from all pointers adds up across events, so slow drift past the slop still
                // counts as movement.
                acc += event.calculatePan()
                if (acc.getDistance() > touchSlop) {
                    return@withTimeout null
                }
                if (change.changedToUpIgnoreConsumed()) {
                    return@withTimeout event
                }
            }
            // The loop only leaves through the returns inside it, so this line is never reached.
            @Suppress("UNREACHABLE_CODE")
            null
        }
    } catch (e: PointerEventTimeoutCancellationException) {
        null
    }
}

// Waits for a pressed pointer; null on timeout
internal suspend fun AwaitPointerEventScope.waitForDown(timeout: Long): PointerInputChange? {
    return try {
        withTimeout(timeout) {
            // Events that hold only released pointers are skipped until some pointer is pressed.
            var down = awaitPointerEvent().changes.firstOrNull { it.pressed }
            while (down == null) {
                down = awaitPointerEvent().changes.firstOrNull { it.pressed }
            }
            down
        }
    } catch (e: PointerEventTimeoutCancellationException) {
        null
    }
}

/**
 * NaN, for example from 0f / 0f, becomes 0. Infinities pass through unchanged.
 */
fun Float.orZero(): Float = if (isNaN()) 0f else this
