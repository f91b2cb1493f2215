package moe.miveza.webgpuviewer

import kotlinx.coroutines.flow.FlowCollector

class MappedIntFlowCollector(private val downstream: FlowCollector<Int>) : FlowCollector<Any?> {

    override suspend fun emit(value: Any?) {
        // A null or non-Number value throws here and ends the whole collection.
        value as Number
        // Every upstream value is mapped to 0.
        downstream.emit(0)
    }
}
