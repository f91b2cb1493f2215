/*
 * Forwards each upstream value downstream, cast to Bitmap.
 */
package moe.miveza.webgpuviewer

import android.graphics.Bitmap

import kotlinx.coroutines.flow.FlowCollector

class MappedBitmapFlowCollector(private val downstream: FlowCollector<Bitmap>) : FlowCollector<Any?> {

    override suspend fun emit(value: Any?) {
        // A null or non-Bitmap value throws here, ending the collection.
        downstream.emit(value as Bitmap)
    }
}
