// Stand-in for androidx.webgpu, which no reachable registry serves: only the classes and members
// that WebGpuRenderer calls, named and shaped as that API. A GPU device is not rebuilt: its objects
// keep what they are given (sizes, bytes, configuration, the limits they report) and draw nothing.
package androidx.webgpu

import java.nio.ByteBuffer
import java.util.concurrent.Executor

fun interface DeviceLostCallback {
    fun onDeviceLost(device: GPUDevice, reason: Int, message: String)
}

fun interface UncapturedErrorCallback {
    fun onUncapturedError(device: GPUDevice, type: Int, message: String)
}

class DeviceLostException(val device: GPUDevice, val reason: Int, message: String) : Exception(message)

open class WebGpuRuntimeException(message: String) : Exception(message) {
    companion object {
        fun create(type: Int, message: String): WebGpuRuntimeException = when (type) {
            ErrorType.Validation -> ValidationException(message)
            ErrorType.OutOfMemory -> OutOfMemoryException(message)
            ErrorType.Internal -> InternalException(message)
            else -> UnknownException(message)
        }
    }
}

class ValidationException(message: String) : WebGpuRuntimeException(message)
class OutOfMemoryException(message: String) : WebGpuRuntimeException(message)
class InternalException(message: String) : WebGpuRuntimeException(message)
class UnknownException(message: String) : WebGpuRuntimeException(message)

object ErrorType { const val Validation = 2; const val OutOfMemory = 3; const val Internal = 4 }
object TextureFormat { const val RGBA8Unorm = 0x16 }
object TextureUsage { const val CopyDst = 2; const val TextureBinding = 4; const val RenderAttachment = 16 }
object BufferUsage { const val CopyDst = 8; const val Uniform = 64 }
object FilterMode { const val Nearest = 1; const val Linear = 2 }
object MipmapFilterMode { const val Nearest = 1; const val Linear = 2 }
object LoadOp { const val Clear = 2 }
object StoreOp { const val Store = 1 }

class GPULimits(val maxTextureDimension2D: Int = 8192)

class GPUDeviceDescriptor(
    val deviceLostCallbackExecutor: Executor,
    val uncapturedErrorCallbackExecutor: Executor,
    val deviceLostCallback: DeviceLostCallback? = null,
    val uncapturedErrorCallback: UncapturedErrorCallback? = null,
)

class GPUExtent3D(val width: Int, val height: Int = 1)
class GPUColor(val r: Double, val g: Double, val b: Double, val a: Double)
class GPUTextureDescriptor(val usage: Int, val size: GPUExtent3D, val format: Int, val mipLevelCount: Int = 1)
class GPUTexelCopyTextureInfo(val texture: GPUTexture, val mipLevel: Int = 0)
class GPUTexelCopyBufferLayout(val offset: Long = 0, val bytesPerRow: Int, val rowsPerImage: Int)
class GPUSamplerDescriptor(val magFilter: Int = FilterMode.Nearest, val minFilter: Int = FilterMode.Nearest, val mipmapFilter: Int = MipmapFilterMode.Nearest)
class GPUBufferDescriptor(val usage: Int, val size: Long)
class GPUShaderSourceWGSL(val code: String)
class GPUShaderModuleDescriptor(val shaderSourceWGSL: GPUShaderSourceWGSL)
class GPUVertexState(val module: GPUShaderModule, val entryPoint: String)
class GPUColorTargetState(val format: Int)
class GPUFragmentState(val module: GPUShaderModule, val targets: Array<GPUColorTargetState>, val entryPoint: String)
class GPURenderPipelineDescriptor(val vertex: GPUVertexState, val fragment: GPUFragmentState)
class GPUBindGroupEntry(val binding: Int, val buffer: GPUBuffer? = null, val sampler: GPUSampler? = null, val textureView: GPUTextureView? = null)
class GPUBindGroupDescriptor(val layout: GPUBindGroupLayout, val entries: Array<GPUBindGroupEntry>)
class GPURenderPassColorAttachment(val view: GPUTextureView, val loadOp: Int, val storeOp: Int, val clearValue: GPUColor)
class GPURenderPassDescriptor(val colorAttachments: Array<GPURenderPassColorAttachment>)
class GPUSurfaceConfiguration(val device: GPUDevice, val width: Int, val height: Int, val format: Int, val usage: Int)

class GPUShaderModule(val code: String)
class GPUSampler(val descriptor: GPUSamplerDescriptor) : AutoCloseable { var closed = false; override fun close() { closed = true } }
class GPUBindGroupLayout
class GPUBindGroup(val entries: Array<GPUBindGroupEntry>)
class GPUTextureView(val texture: GPUTexture)

class GPURenderPipeline(val descriptor: GPURenderPipelineDescriptor) : AutoCloseable {
    var closed = false
    private val layouts = mutableMapOf<Int, GPUBindGroupLayout>()
    fun getBindGroupLayout(groupIndex: Int): GPUBindGroupLayout = layouts.getOrPut(groupIndex) { GPUBindGroupLayout() }
    override fun close() { closed = true }
}

class GPUBuffer(val size: Long) {
    val data: ByteBuffer = ByteBuffer.allocate(size.toInt())
    var destroyed = false
    fun destroy() { destroyed = true }
}

class GPUTexture(val width: Int, val height: Int, val format: Int, val mipLevelCount: Int) {
    // The bytes written to each mip level, tightly packed
    val levels = arrayOfNulls<ByteArray>(mipLevelCount)
    var destroyed = false
    fun createView() = GPUTextureView(this)
    /**
     * Only marks the texture; in WebGPU, destroy also frees its memory.
     */
    fun destroy() { destroyed = true }
}

class GPUQueue(private val device: GPUDevice) {
    var submitted: List<GPUCommandBuffer> = emptyList()

    fun writeBuffer(buffer: GPUBuffer, bufferOffset: Long, data: ByteBuffer) {
        if (bufferOffset + data.remaining() > buffer.size) return device.error("writeBuffer past the end of the buffer")
        buffer.data.position(bufferOffset.toInt())
        buffer.data.put(data.duplicate())
    }

    fun writeTexture(destination: GPUTexelCopyTextureInfo, data: ByteBuffer, writeSize: GPUExtent3D, dataLayout: GPUTexelCopyBufferLayout) {
        val texture = destination.texture
        val level_width = maxOf(1, texture.width shr destination.mipLevel)
        val level_height = maxOf(1, texture.height shr destination.mipLevel)
        val row = writeSize.width * 4
        if (destination.mipLevel >= texture.mipLevelCount || writeSize.width > level_width || writeSize.height > level_height ||
            dataLayout.bytesPerRow < row || data.remaining() < dataLayout.offset + dataLayout.bytesPerRow.toLong() * (writeSize.height - 1) + row) {
            return device.error("writeTexture does not fit the texture or the data")
        }
        val level = texture.levels[destination.mipLevel] ?: ByteArray(level_width * level_height * 4)
        for (r in 0 until writeSize.height) {
            data.get(data.position() + dataLayout.offset.toInt() + r * dataLayout.bytesPerRow, level, r * level_width * 4, row)
        }
        texture.levels[destination.mipLevel] = level
    }

    /**
     * Only keeps the command buffers for tests to read; WebGPU's submit runs their commands on the
     * GPU.
     */
    fun submit(commands: Array<GPUCommandBuffer>) { submitted = commands.toList() }
}

class GPUDevice(private val descriptor: GPUDeviceDescriptor, private val limits: GPULimits = GPULimits()) : AutoCloseable {
    val queue = GPUQueue(this)
    var closed = false

    fun getLimits() = limits

    fun createTexture(descriptor: GPUTextureDescriptor): GPUTexture {
        val size = descriptor.size
        if (size.width > limits.maxTextureDimension2D || size.height > limits.maxTextureDimension2D) {
            error("texture ${size.width}x${size.height} exceeds maxTextureDimension2D ${limits.maxTextureDimension2D}")
        }
        return GPUTexture(size.width, size.height, descriptor.format, descriptor.mipLevelCount)
    }

    fun createSampler(descriptor: GPUSamplerDescriptor) = GPUSampler(descriptor)
    fun createBuffer(descriptor: GPUBufferDescriptor) = GPUBuffer(descriptor.size)
    fun createShaderModule(descriptor: GPUShaderModuleDescriptor) = GPUShaderModule(descriptor.shaderSourceWGSL.code)
    fun createRenderPipeline(descriptor: GPURenderPipelineDescriptor) = GPURenderPipeline(descriptor)
    fun createBindGroup(descriptor: GPUBindGroupDescriptor) = GPUBindGroup(descriptor.entries)
    fun createCommandEncoder() = GPUCommandEncoder()
    override fun close() { closed = true }

    // Errors that no error scope catches go to the uncaptured error callback
    internal fun error(message: String) {
        val callback = descriptor.uncapturedErrorCallback ?: return
        descriptor.uncapturedErrorCallbackExecutor.execute { callback.onUncapturedError(this, ErrorType.Validation, message) }
    }
}

class GPUCommandBuffer(val passes: List<GPURenderPassEncoder>)

class GPUCommandEncoder {
    private val passes = mutableListOf<GPURenderPassEncoder>()
    fun beginRenderPass(descriptor: GPURenderPassDescriptor) = GPURenderPassEncoder(descriptor).also { passes += it }
    fun finish() = GPUCommandBuffer(passes.toList())
}

class GPURenderPassEncoder(val descriptor: GPURenderPassDescriptor) {
    class Draw(val pipeline: GPURenderPipeline?, val bindGroup: GPUBindGroup?, val vertexCount: Int)

    val draws = mutableListOf<Draw>()
    private var pipeline: GPURenderPipeline? = null
    private var bindGroup: GPUBindGroup? = null
    fun setPipeline(pipeline: GPURenderPipeline) { this.pipeline = pipeline }
    fun setBindGroup(groupIndex: Int, group: GPUBindGroup) { bindGroup = group }
    /**
     * Records the pipeline, bind group and vertex count, where WebGPU's draw renders the vertices.
     */
    fun draw(vertexCount: Int) { draws += Draw(pipeline, bindGroup, vertexCount) }
    /**
     * Does nothing here; in WebGPU, end finishes the pass, and later commands on it are errors.
     */
    fun end() {}
}

class GPUSurfaceTexture(val texture: GPUTexture)

class GPUSurface : AutoCloseable {
    var configuration: GPUSurfaceConfiguration? = null
    var presentedFrames = 0
    var closed = false

    fun configure(config: GPUSurfaceConfiguration) { configuration = config }
    fun unconfigure() { configuration = null }
    fun getCurrentTexture(): GPUSurfaceTexture {
        val config = configuration ?: error("surface is not configured")
        // A new texture comes on every call, whereas a WebGPU surface returns the texture of its
        // current frame.
        return GPUSurfaceTexture(GPUTexture(config.width, config.height, config.format, 1))
    }
    /**
     * Only counts frames; WebGPU shows the current texture on the surface.
     */
    fun present() { presentedFrames++ }
    override fun close() { closed = true }
}
