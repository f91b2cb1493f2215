/*
 * An activity whose content is Example, which makes one 1200 x 800 gradient bitmap, keeps it
 * across recompositions with remember, and shows it in WebGpuImageViewer with every other
 * parameter at its default. The tests build this activity to host the viewer.
 */
package moe.miveza.webgpuviewer

import android.graphics.Bitmap
import android.graphics.Color
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

/**
 * How an app shows the viewer: an activity whose content is WebGpuImageViewer with a bitmap.
 */
class ExampleActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent { Example() }
    }
}

@Composable
fun Example() {
    val bitmap = remember { gradientBitmap(1200, 800) }
    WebGpuImageViewer(bitmap = bitmap)
}

// A landscape image larger than the view, coloured by position so that its parts tell apart
fun gradientBitmap(width: Int, height: Int): Bitmap {
    val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
    // Pixel i sits at column i % width and row i / width, so red grows to the right and green
    // downwards; at width 1200, column 600 gets red 127.
    val pixels = IntArray(width * height) { i -> Color.rgb(i % width * 255 / width, i / width * 255 / height, 128) }
    bitmap.setPixels(pixels, 0, width, 0, 0, width, height)
    return bitmap
}
