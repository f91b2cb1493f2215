/*
 * Feeds flow values to the renderer: a Bitmap replaces the image and redraws, the Int 0 only
 * redraws, and anything else is ignored.
 */
package moe.miveza.webgpuviewer

import android.graphics.Bitmap
import kotlinx.coroutines.flow.FlowCollector

internal class ImageUpdateCollector<T>(private val renderer: WebGpuRenderer) : FlowCollector<T> {
  override suspend fun emit(value: T) {
    when (value) {
      is Bitmap -> {
        renderer.updateImage(value)
        renderer.render()
      }

      0 -> {
        renderer.render()
      }

      else -> {}
    }
  }
}
