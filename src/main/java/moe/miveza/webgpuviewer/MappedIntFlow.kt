/*
 * Presents an untyped upstream flow as a Flow<Int>, with values produced by
 * MappedIntFlowCollector.
 */
package moe.miveza.webgpuviewer

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class MappedIntFlow(private val upstream: Flow<Any?>) : Flow<Int> {

    override suspend fun collect(collector: FlowCollector<Int>) {
        // Upstream is re-collected on every collect call.
        upstream.collect(MappedIntFlowCollector(collector))
    }
}
