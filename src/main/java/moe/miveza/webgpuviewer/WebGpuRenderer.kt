package moe.miveza.webgpuviewer

import androidx.webgpu.DeviceLostCallback
import androidx.webgpu.DeviceLostException
import androidx.webgpu.UncapturedErrorCallback
import androidx.webgpu.WebGpuRuntimeException

internal
/**
 * Any uncaptured WebGPU error is thrown as WebGpuRuntimeException.
 */
val defaultUncapturedErrorCallback = UncapturedErrorCallback { _, type, message ->
    throw WebGpuRuntimeException.create(type, message)
}

internal
/**
 * Device loss is thrown as DeviceLostException.
 */
val defaultDeviceLostCallback = DeviceLostCallback { device, reason, message ->
    throw DeviceLostException(device, reason, message)
}
