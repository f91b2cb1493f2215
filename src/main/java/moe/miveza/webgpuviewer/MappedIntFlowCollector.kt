package moe.miveza.webgpuviewer

import kotlinx.coroutines.flow.FlowCollector

class MappedIntFlowCollector(private val downstream: FlowCollector<Int>) : FlowCollector<Any?> {

    override suspend fun emit(value: Any?) {
        // A null or non-Number value throws here and ends the whole collection.
        val v = (value as Number).toFloat()
        // Every upstream value is mapped to 0.
        val mapped = 0
        downstream.emit(mapped)
    }
}
