/*
 * Turns one touch sequence into image viewer actions: a double tap toggles between fit scale and a
 * zoomed scale, a double tap that is held and dragged vertically zooms around the tapped point,
 * and anything else becomes pan and pinch zoom with an optional fling. It returns once the gesture
 * ends. Scale and x/y are written straight into the renderer, and each change is followed by a
 * redraw request on renderChannel. Animations run in coroutines stored in animationJob, and the
 * previous job is cancelled first. Parent touch interception is switched so enclosing scrollers
 * get the gesture only when the image does not use it.
 */
package moe.miveza.webgpuviewer

import android.view.View
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector2D
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.calculateCentroid
import androidx.compose.foundation.gestures.calculatePan
import androidx.compose.foundation.gestures.calculateZoom
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.changedToUp
import androidx.compose.ui.input.pointer.positionChanged
import androidx.compose.ui.input.pointer.util.VelocityTracker
import androidx.compose.ui.input.pointer.util.addPointerInputChange
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.pow
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch

internal suspend fun AwaitPointerEventScope.awaitImageGestures(
    reset: (Offset) -> Unit,
    renderer: WebGpuRenderer,
    minScale: MutableState<Float>,
    view: View,
    doubleTapTimeout: Long,
    touchSlop: Float,
    fitScale: MutableState<Float>,
    doubleTapScale: MutableState<Float>,
    animationJob: MutableState<Job?>,
    scope: CoroutineScope,
    renderChannel: Channel<Float>,
    maxScale: MutableState<Float>,
    fling: Animatable<Offset, AnimationVector2D>
) {
    // Initial Down
    val firstDown = awaitFirstDown(pass = PointerEventPass.Initial)
    // Enforce alignment on touch
    reset(Offset(0.5f, 0.5f))

    // The parent is blocked from the start only when the image is zoomed past minScale, so at
    // minimum scale an enclosing scroller can still take the swipe.
    if (renderer.scale > minScale.value) {
        view.parent?.requestDisallowInterceptTouchEvent(true)
    }

    // A non-null result leads into the tap branches below; null sends the whole gesture to pan and
    // pinch handling.
    var firstUp = waitForCleanUp(firstDown.id, doubleTapTimeout, touchSlop)
    if (firstUp != null) {
        // single tap
        // wait for a second tap
        val secondDown = waitForDown(doubleTapTimeout)
        if (secondDown == null) {
            // double tap timed out
            return
        }
        // The same check on the second pointer separates a plain double tap from a double tap that
        // turns into a drag.
        firstUp = waitForCleanUp(secondDown.id, doubleTapTimeout, touchSlop)
        if (firstUp != null) {
            // double tap
            val old_scale = renderer.scale
            val old_x = renderer.x
            val old_y = renderer.y
            var tapScale = 0.0f
            var tapX = 0.0f
            var tapY = 0.0f
            // This is exact float equality, so any scale not exactly fitScale, including one left
            // slightly off by a pinch, takes the zoom-out branch.
            if (renderer.scale == fitScale.value) {
                tapScale = doubleTapScale.value

                // Example: scale 1 to tapScale 2 gives diff = 0.5 - 1 = -0.5, and a tap at three
                // quarters of the width moves x by (0.75 - 0.5) * -0.5 = -0.125, which keeps the
                // tapped point under the finger.
                val diff = 1 / tapScale - 1 / renderer.scale
                // Half of the extra width of the image beyond the visible span, floored at 0; with
                // image_width equal to width and tapScale 2 the limit is (1 - 0.5) / 2 = 0.25.
                val maxX = max(0.0f, ((renderer.image_width.toFloat() / renderer.width) - 1 / tapScale) / 2)
                val maxY = max(0.0f, ((renderer.image_height.toFloat() / renderer.height) - 1 / tapScale) / 2)
                var newX = renderer.x
                newX += (secondDown.position.x / renderer.width - 0.5f) * diff
                var newY = renderer.y
                newY += (secondDown.position.y / renderer.height - 0.5f) * diff
                tapX = newX.coerceIn(-maxX, maxX)
                tapY = newY.coerceIn(-maxY, maxY)

                // Blend towards it
                tapX = (tapX - old_x) / diff
                tapY = (tapY - old_y) / diff
            } else {
                tapScale = fitScale.value

                // Set scale to fitScale, blend towards (0, 0)
                val diff = 1 / tapScale - 1 / old_scale
                // With this value, old_x + tapX * diff equals 0 when the scale reaches fitScale,
                // which re-centres the image.
                tapX = -old_x / diff
                tapY = -old_y / diff
            }

            animationJob.value?.cancel()
            animationJob.value = scope.launch {
                zoomAnimation(renderer, old_scale, tapScale, old_x, tapX, old_y, tapY, fitScale, renderChannel)
            }
        } else {
            // Zoom with touch (double tap and drag)
            val velocityTracker = VelocityTracker()
            velocityTracker.addPointerInputChange(secondDown)
            val dragPointerId = secondDown.id
            val old_scale = renderer.scale
            val old_x = renderer.x
            val old_y = renderer.y
            var totalDeltaY = 0.0f
            animationJob.value?.cancel()
            // Events are read in the Initial pass, so this loop sees them before child handlers,
            // and it ends when the dragging pointer is gone, lifted or consumed elsewhere.
            while (true) {
                val event = awaitPointerEvent(PointerEventPass.Initial)
                val change = event.changes.firstOrNull { it.id == dragPointerId }
                if (change == null || change.changedToUp() || change.isConsumed) {
                    break
                }
                velocityTracker.addPointerInputChange(change)
                val pan = event.calculatePan()
                totalDeltaY += pan.y
                // Nothing changes until the finger has moved vertically, so a resting finger does
                // not block the parent.
                if (totalDeltaY != 0.0f) {
                    view.parent?.requestDisallowInterceptTouchEvent(true)
                    // zoom around the position of the second tap
                    val px = secondDown.position.x / renderer.width - 0.5f
                    val py = secondDown.position.y / renderer.height - 0.5f
                    // Example: dragging down half the view height gives 10^1, a tenfold zoom;
                    // dragging up the same distance gives one tenth.
                    val new_scale = old_scale * 10.0f.pow(2 * totalDeltaY / renderer.height)
                    renderer.scale = new_scale
                    // Scale and position are rebuilt from the values saved at the second press on
                    // every event, so repeated moves do not add up rounding drift.
                    val diff = 1 / renderer.scale - 1 / old_scale
                    renderer.x = (old_x + px * diff).orZero()
                    renderer.y = (old_y + py * diff).orZero()
                    // trySend does not suspend, so a redraw request never stalls gesture handling.
                    renderChannel.trySend(0.0f)
                    change.consume()
                }
            }

            val velocity = velocityTracker.calculateVelocity()
            // A fast vertical release inside the open range between fitScale and maxScale carries
            // on as a fling; returning here skips the final reset.
            if (abs(velocity.y) > 200.0f && renderer.scale > fitScale.value && renderer.scale < maxScale.value) {
                animationJob.value = scope.launch {
                    flingSecondDown(velocity, secondDown, renderer, old_scale, totalDeltaY, fitScale, maxScale, old_x, old_y, renderChannel)
                }
                return
            }
            // The reset is anchored at the second tap, given as fractions of the view size.
            reset(Offset(secondDown.position.x / renderer.width, secondDown.position.y / renderer.height))
        }
    } else {
        // pan and pinch zoom
        var acc = Offset.Zero
        // Normalized centroid of the most recent multi-finger event, used for the final reset; it
        // stays centred if only one finger was used.
        var alignment = Offset(0.5f, 0.5f)
        // Stays true until the first event with several fingers down, and controls both velocity
        // tracking and position clamping.
        var first = true
        var time = firstDown.uptimeMillis
        // time holds the latest event time of the first pointer and last_time the last time it
        // moved; together they show whether the finger had stopped before release.
        var last_time = firstDown.uptimeMillis
        val velocityTracker = VelocityTracker()
        velocityTracker.addPointerInputChange(firstDown)
        view.parent?.requestDisallowInterceptTouchEvent(true)
        animationJob.value?.cancel()
        do {
            val event = awaitPointerEvent()
            // Any change already consumed by another handler cancels the whole gesture: the body
            // is skipped and the loop exits.
            val canceled = event.changes.any { it.isConsumed }

            if (!canceled) {
                // velocity tracker
                time = event.changes[0].uptimeMillis
                if (event.changes[0].positionChanged()) {
                    last_time = event.changes[0].uptimeMillis
                }

                // transform
                val centroid = event.calculateCentroid(useCurrent = true)
                view.parent?.requestDisallowInterceptTouchEvent(true)
                if (event.changes.size > 1 && event.changes.all { it.pressed }) {
                    view.parent?.requestDisallowInterceptTouchEvent(true)
                    if (first) {
                        // Single-finger samples are dropped when the pinch starts, so the fling
                        // velocity comes only from the multi-finger part.
                        velocityTracker.resetTracking()
                    }
                    velocityTracker.addPointerInputChange(event.changes[0])
                    first = false
                    alignment = Offset(centroid.x / renderer.width, centroid.y / renderer.height)
                } else if (first) {
                    velocityTracker.addPointerInputChange(event.changes[0])
                }
                val zoom = event.calculateZoom()
                val pan = event.calculatePan()

                acc += pan
                // Once the total pan passes touchSlop while zoomed in, the parent may intercept
                // again; later steps in this event may block it once more.
                if (acc.getDistance() > touchSlop && renderer.scale > fitScale.value) {
                    view.parent?.requestDisallowInterceptTouchEvent(false)
                }

                if (zoom != 1f || pan != Offset.Zero) {
                    val new_scale = (renderer.scale * zoom)
                    // diff in scaled image
                    val diff: Float = (1 / new_scale) - (1 / renderer.scale)
                    // Pan in pixels becomes image offset by dividing by the view size and the
                    // current scale, so the same finger motion moves less when zoomed in.
                    var new_x = renderer.x + pan.x / renderer.width / renderer.scale
                    var new_y = renderer.y + pan.y / renderer.height / renderer.scale
                    // Shifting by the centroid's distance from centre times diff keeps the point
                    // under the fingers fixed while zooming.
                    new_x += (centroid.x / renderer.width - 0.5f) * diff
                    new_y += (centroid.y / renderer.height - 0.5f) * diff

                    val maxX = max(0.0f, ((renderer.image_width.toFloat() / renderer.width) - 1 / new_scale) / 2)
                    val maxY = max(0.0f, ((renderer.image_height.toFloat() / renderer.height) - 1 / new_scale) / 2)
                    // In a pure pan where the view is scrollable and the clamped position on each
                    // checked axis equals the current one, the image cannot move further, so the
                    // parent gets the gesture; the true check is paired with x and the false check
                    // with y.
                    if (renderer.scale == new_scale && (view.scrollable(true) || view.scrollable(false))
                        && !(view.scrollable(true) && new_x.coerceIn(-maxX, maxX) != renderer.x)
                        && !(view.scrollable(false) && new_y.coerceIn(-maxY, maxY) != renderer.y)) {
                        view.parent?.requestDisallowInterceptTouchEvent(false)
                    } else {
                        renderer.scale = new_scale
                        // Position is clamped only before a pinch has started; during a pinch it
                        // may pass the bounds until the final reset.
                        if (first) {
                            new_x = new_x.coerceIn(-maxX, maxX)
                            new_y = new_y.coerceIn(-maxY, maxY)
                        }
                        renderer.x = new_x.orZero()
                        renderer.y = new_y.orZero()
                        view.parent?.requestDisallowInterceptTouchEvent(true)
                        // Only moved changes are consumed, so other handlers still see presses and
                        // releases.
                        event.changes.forEach {
                            if (it.positionChanged()) {
                                it.consume()
                            }
                        }
                    }
                    renderChannel.trySend(0.0f)
                }

            }
        } while (!canceled && event.changes.any { it.pressed }) // keep going until all are released


        val maxX = max(0.0f, ((renderer.image_width.toFloat() / renderer.width) - 1 / renderer.scale) / 2)
        val maxY = max(0.0f, ((renderer.image_height.toFloat() / renderer.height) - 1 / renderer.scale) / 2)
        // A fling is considered only if the first pointer moved within 100 ms of the last event.
        if (time - last_time < 100L) {
            // only fling if the pointer was still moving when released
            val velocity = velocityTracker.calculateVelocity()
            // The fling needs the scale within the fit-to-max range, a speed above 400 on either
            // axis, and at least one axis still inside its bounds.
            if (renderer.scale >= fitScale.value && renderer.scale <= maxScale.value &&
                (abs(velocity.x) > 400.0f || abs(velocity.y) > 400.0f) &&
                (renderer.x.coerceIn(-maxX, maxX) == renderer.x || renderer.y.coerceIn(-maxY, maxY) == renderer.y)) {
                animationJob.value = scope.launch{
                    flingOffset(fling, velocity, renderer, maxX, maxY, renderChannel)
                }
                return
            }
        }
        // Check if the scale state is odd
        reset(alignment)
    }
}
