/*
 * Presents an untyped upstream flow as a Flow<Bitmap>.
 */
package moe.miveza.webgpuviewer

import android.graphics.Bitmap

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class MappedBitmapFlow(private val upstream: Flow<Any?>) : Flow<Bitmap> {

    override suspend fun collect(collector: FlowCollector<Bitmap>) {
        // Each collect re-collects upstream, routing every value through a casting wrapper.
        upstream.collect(MappedBitmapFlowCollector(collector))
    }
}
