/*
 * Builds a coroutine block that moves the renderer from a start scale and position toward a target
 * over 300 ms. The scale changes linearly with the animation fraction t. The position moves by px
 * and py times a factor: that factor is t when the scale does not change, and otherwise it is the
 * change in 1 / scale. A frame is requested after every step.
 */
package moe.miveza.webgpuviewer

import androidx.compose.animation.core.animate
import androidx.compose.animation.core.tween
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.Channel
import kotlin.math.abs

/**
 * Interpolates renderer scale/position on reset
 */
internal fun resetAnimation(
    renderer: WebGpuRenderer,
    startScale: Float,
    targetScale: Float,
    startX: Float,
    px: Float,
    startY: Float,
    py: Float,
    renderChannel: Channel<Float>
): suspend CoroutineScope.() -> Unit {
    return {
        animate(
            initialValue = 0f,
            targetValue = 1f,
            animationSpec = tween(300)
        ) { t, _ ->
            renderer.scale = startScale + (targetScale - startScale) * t
            // Example: startScale 1, targetScale 2, t 0.5 gives scale 1.5 and diff 1/1.5 - 1 ≈
            // -0.333. An equal start and target would always give diff 0, so t is used instead.
            val diff =
                if (renderer.scale == startScale)
                    t
                else
                    (1 / renderer.scale - 1 / startScale)
            renderer.x = (startX + px * diff).orZero()
            renderer.y = (startY + py * diff).orZero()
            // Values very close to zero are snapped to exactly 0.
            if (abs(renderer.x) < 0.0000001) renderer.x = 0f
            if (abs(renderer.y) < 0.0000001) renderer.y = 0f
            // trySend does not suspend inside the frame callback, and its result is ignored.
            renderChannel.trySend(0f)
        }
    }
}
