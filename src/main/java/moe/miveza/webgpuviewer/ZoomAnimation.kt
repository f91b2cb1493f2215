package moe.miveza.webgpuviewer

import androidx.compose.animation.core.animate
import androidx.compose.animation.core.tween
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.channels.Channel

/**
 * Runs v from 0 to 1 over 300 ms.
 */
internal suspend fun zoomAnimation(
  renderer: WebGpuRenderer,
  startScale: Float,
  targetScale: Float,
  startX: Float,
  px: Float,
  startY: Float,
  py: Float,
  fitScale: MutableState<Float>,
  renderChannel: Channel<Float>
) = animate(0f, 1f, 0f, tween(300)) { v, _ ->
  renderer.scale = startScale + (targetScale - startScale) * v
  // Shift the view so the point under (px, py) stays in place while zooming
  val diff = (1f / renderer.scale) - (1f / startScale)
  renderer.x = (startX + px * diff).orZero()
  renderer.y = (startY + py * diff).orZero()
  // Zooming back out to fit ends centred
  if (targetScale == fitScale.value && v == 1f) {
    // Only the final frame (v == 1) snaps to centre, so intermediate frames still zoom about (px,
    // py).
    renderer.x = 0f
    renderer.y = 0f
  }
  // trySend never suspends, so a full channel drops this redraw request instead of stalling the
  // animation.
  renderChannel.trySend(0f)
}
