// Stand-in for androidx.webgpu.helper (see ../WebGpu.kt): a WebGPU environment for a surface,
// made of the stand-in's device and surface.
package androidx.webgpu.helper

import android.view.Surface
import androidx.webgpu.GPUDevice
import androidx.webgpu.GPUDeviceDescriptor
import androidx.webgpu.GPUSurface

/**
 * Pairs a device with a surface; this stub never uses the passed Surface.
 */
abstract class WebGpu : AutoCloseable {
    abstract val device: GPUDevice
    abstract val webgpuSurface: GPUSurface
}

suspend fun createWebGpu(surface: Surface? = null, deviceDescriptor: GPUDeviceDescriptor): WebGpu = object : WebGpu() {
    override val device = GPUDevice(deviceDescriptor)
    override val webgpuSurface = GPUSurface()

    override fun close() {
        webgpuSurface.close()
        device.close()
    }
}
