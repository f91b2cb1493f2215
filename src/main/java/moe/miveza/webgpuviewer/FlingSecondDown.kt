/*
 * Continues a one-finger zoom after release: a value decaying from the vertical velocity extends
 * the drag, setting a scale anchored at the second touch, with the pan clamped on every frame.
 */
package moe.miveza.webgpuviewer

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.exponentialDecay
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputChange
import androidx.compose.ui.unit.Velocity
import kotlinx.coroutines.channels.Channel
import kotlin.math.max
import kotlin.math.pow

internal suspend fun flingSecondDown(
  velocity: Velocity,
  secondDown: PointerInputChange,
  renderer: WebGpuRenderer,
  originalScale: Float,
  totalDeltaY: Float,
  fitScale: MutableState<Float>,
  maxScale: MutableState<Float>,
  originalX: Float,
  originalY: Float,
  renderChannel: Channel<Float>
) = Animatable(0f).apply {
  snapTo(0f)
  animateDecay(velocity.y, exponentialDecay()) {
    val px = secondDown.position.x / renderer.width - 0.5f
    val py = secondDown.position.y / renderer.height - 0.5f
    // Scale grows exponentially with the vertical drag distance
    val newScale = originalScale * 10f.pow(2 * (totalDeltaY + value) / renderer.height)
    renderer.scale = newScale.coerceIn(fitScale.value, maxScale.value)
    // Multiplied by the anchor offset, this keeps the point under the finger fixed.
    val diff = (1f / renderer.scale) - (1f / originalScale)
    val x = (originalX + px * diff).orZero()
    val y = (originalY + py * diff).orZero()
    // Zero when the image fits the visible span, which pins the pan to the centre.
    val maxX = max(0f, (renderer.image_width.toFloat() / renderer.width - 1f / renderer.scale) / 2f)
    val maxY = max(0f, (renderer.image_height.toFloat() / renderer.height - 1f / renderer.scale) / 2f)
    renderer.x = x.coerceIn(-maxX, maxX)
    renderer.y = y.coerceIn(-maxY, maxY)
    renderChannel.trySend(0f)
  }
}
