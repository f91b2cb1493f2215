/*
 * Builds the suspend block that runs while a drawing surface exists: it starts the renderer on the
 * current bitmap and the surface size, and it works out the minimum, fit, double-tap and maximum
 * scales from how the image and view sizes compare. It then sets the starting scale and position
 * and draws one frame. After that it waits on two merged sources: a frame request for every value
 * sent on renderChannel, and a tile rebuild for every later change of bitmapState. When the block
 * ends or is cancelled, it stops any running animation and then frees the renderer.
 */
package moe.miveza.webgpuviewer

import android.graphics.Bitmap
import android.view.Surface
import androidx.compose.foundation.SurfaceCoroutineScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.geometry.Offset
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.merge
import kotlinx.coroutines.flow.receiveAsFlow
import kotlin.math.max
import kotlin.math.min

/**
 * Main rendering and image loading loop: sets up the initial scales and position,
 * then renders on render requests and swaps the image when bitmapState changes.
 */
internal fun renderLoop(
    renderer: WebGpuRenderer,
    generateAllTiles: Boolean,
    useMipMaps: Boolean,
    minScale: MutableState<Float>,
    fitScale: MutableState<Float>,
    startFitWidth: Boolean,
    startFitHeight: Boolean,
    doubleTapScale: MutableState<Float>,
    maxScale: MutableState<Float>,
    zoomWide: Boolean,
    zoomStartPosition: Offset,
    renderChannel: Channel<Float>,
    animationJob: MutableState<Job?>,
    bitmapState: State<Bitmap>,
): suspend SurfaceCoroutineScope.(Surface, Int, Int) -> Unit {
    return { surface, width, height ->
        try {
            renderer.init(bitmapState.value, surface, width, height, generateAllTiles, useMipMaps)

            // Screen pixels per image pixel that make each side fill the view. For example, a
            // 1080x1920 view and a 4000x3000 bitmap give ratiox 0.27 and ratioy 0.64, so minScale
            // is 0.27.
            val ratiox: Float = width.toFloat() / bitmapState.value.width
            val ratioy: Float = height.toFloat() / bitmapState.value.height
            minScale.value = max(0.01f, min(ratiox, ratioy))
            // Fitting to width alone uses ratiox, and fitting to height alone uses ratioy. When
            // both are set, the image fits wholly inside the view. When neither is set, fitScale
            // is the natural size 1.
            fitScale.value = when {
                startFitWidth && !startFitHeight -> ratiox

                !startFitWidth && startFitHeight -> ratioy

                startFitWidth -> max(0.01f, min(ratiox, ratioy))

                else -> 1.0f
            }

            if (!startFitWidth && !startFitHeight) {
                renderer.scale = 1.0f
            } else {
                renderer.scale = fitScale.value
            }
            // The double-tap zoom is kept above the fit scale. With fit 0.27 and a double-tap
            // value of 0.2, it is raised to 0.27 and then set to 0.405.
            if (doubleTapScale.value < minScale.value) {
                doubleTapScale.value = minScale.value
            }
            if (doubleTapScale.value <= fitScale.value) {
                doubleTapScale.value = fitScale.value * 1.5f
            }
            if (maxScale.value < fitScale.value) {
                maxScale.value = fitScale.value * 2
            }
            // This applies to landscape images only: the image fills the view height. It runs
            // after the double-tap and maximum scales are settled, so those do not take this scale
            // into account.
            if (zoomWide) {
                if (renderer.image_width > renderer.image_height) {
                    renderer.scale = ratioy
                }
            }
            // The offset, in renderer x units, at which an image edge meets the view edge. It is
            // zero when the image is narrower than the view. Example: (4000 / 1080 - 1 / 0.64) / 2
            // ≈ 1.07.
            val maxX = max(
                0.0f,
                (renderer.image_width.toFloat() / renderer.width - 1 / renderer.scale) / 2
            )
            val maxY = max(
                0.0f,
                (renderer.image_height.toFloat() / renderer.height - 1 / renderer.scale) / 2
            )
            // zoomStartPosition holds the x and y factors. Each factor is scaled by maxX or maxY and
            // negated, so a factor of 1 moves the view to the -maxX edge.
            renderer.x = -zoomStartPosition.x * maxX
            renderer.y = -zoomStartPosition.y * maxY
            // The first frame is drawn before any request arrives.
            renderer.render()

            // The sent value is ignored; every item only asks for a frame.
            val renderFlow = renderChannel.receiveAsFlow()
                .map { RenderEvent() }
            val imageFlow = snapshotFlow { bitmapState.value }
                .drop(1) // prevent getting the just initialized bitmap
                .map { RenderSetTileImage(it) }
            // snapshotFlow never completes, so this collect runs until the coroutine is cancelled
            // or a handler throws. Either way, control then reaches the finally block.
            merge(imageFlow, renderFlow)
                .collect {
                    when (it) {
                        is RenderEvent ->
                            renderer.render()

                        is RenderInvalidateEvent ->
                            renderer.isInvalidated = true

                        is RenderNonAnimEvent ->
                            renderer.isNotAnimating = true

                        is RenderResetTileImage ->
                            renderer.setImage(null)

                        is RenderSetTileImage ->
                            renderer.setImage(it.bitmap)
                    }
                }
        } finally {
            // Stop any running animation before cleanup
            animationJob.value?.cancel()
            // Cleanup comes after the animation is cancelled, so no animation step writes to a
            // renderer that has already been freed.
            renderer.cleanup()
        }
    }
}

// What the render loop reacts to: a frame request, the two renderer flags, and an image swap
internal class RenderEvent

internal class RenderInvalidateEvent

internal class RenderNonAnimEvent

internal class RenderResetTileImage

internal class RenderSetTileImage(val bitmap: Bitmap?)
