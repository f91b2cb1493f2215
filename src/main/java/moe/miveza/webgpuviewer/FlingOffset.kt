/*
 * Turns a fling into a decaying pan: an Offset animation slows exponentially from the release
 * velocity, each frame panning the renderer by the distance covered and requesting a redraw.
 */
package moe.miveza.webgpuviewer

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector2D
import androidx.compose.animation.core.exponentialDecay
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.unit.Velocity
import kotlinx.coroutines.channels.Channel

internal suspend fun flingOffset(
  fling: Animatable<Offset, AnimationVector2D>,
  velocity: Velocity,
  renderer: WebGpuRenderer,
  maxX: Float,
  maxY: Float,
  renderChannel: Channel<Float>
) = fling.apply {
  // Starts from zero so the first delta is not measured from an earlier fling's end.
  snapTo(Offset.Zero)
  var previous = Offset.Zero
  animateDecay(Offset(velocity.x, velocity.y), exponentialDecay()) {
    // Pan by the distance travelled since the previous frame
    val delta = value - previous
    previous = value
    // Pixels become view units: 100 px on a 1000 px wide view at scale 2 gives 0.05.
    val x = delta.x / renderer.width / renderer.scale
    val y = delta.y / renderer.height / renderer.scale
    renderer.x = (renderer.x + x).coerceIn(-maxX, maxX).orZero()
    renderer.y = (renderer.y + y).coerceIn(-maxY, maxY).orZero()
    renderChannel.trySend(0f)
  }
}
