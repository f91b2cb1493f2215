/*
 * Draws a bitmap through WebGPU by splitting it into tiles, each with its own texture, uniform
 * buffer and bind group. init must run first: it creates the device, configures the surface, and
 * builds the pipeline and sampler that every tile binds, before the first tiles are cut. render
 * applies pending flags, skips tiles outside the view and creates textures only for tiles it is
 * about to draw, unless generateAllTiles makes them all up front. setImage and updateImage replace
 * the source pixels. cleanup frees every GPU object and clears ready, after which render does
 * nothing.
 */
package moe.miveza.webgpuviewer

import android.graphics.Bitmap
import android.view.Surface
import androidx.webgpu.BufferUsage
import androidx.webgpu.DeviceLostCallback
import androidx.webgpu.DeviceLostException
import androidx.webgpu.FilterMode
import androidx.webgpu.GPUBindGroup
import androidx.webgpu.GPUBindGroupDescriptor
import androidx.webgpu.GPUBindGroupEntry
import androidx.webgpu.GPUBuffer
import androidx.webgpu.GPUBufferDescriptor
import androidx.webgpu.GPUColor
import androidx.webgpu.GPUColorTargetState
import androidx.webgpu.GPUDeviceDescriptor
import androidx.webgpu.GPUExtent3D
import androidx.webgpu.GPUFragmentState
import androidx.webgpu.GPURenderPassColorAttachment
import androidx.webgpu.GPURenderPassDescriptor
import androidx.webgpu.GPURenderPipeline
import androidx.webgpu.GPURenderPipelineDescriptor
import androidx.webgpu.GPUSampler
import androidx.webgpu.GPUSamplerDescriptor
import androidx.webgpu.GPUShaderModuleDescriptor
import androidx.webgpu.GPUShaderSourceWGSL
import androidx.webgpu.GPUSurfaceConfiguration
import androidx.webgpu.GPUTexelCopyBufferLayout
import androidx.webgpu.GPUTexelCopyTextureInfo
import androidx.webgpu.GPUTexture
import androidx.webgpu.GPUTextureDescriptor
import androidx.webgpu.GPUVertexState
import androidx.webgpu.LoadOp
import androidx.webgpu.MipmapFilterMode
import androidx.webgpu.StoreOp
import androidx.webgpu.TextureFormat
import androidx.webgpu.TextureUsage
import androidx.webgpu.UncapturedErrorCallback
import androidx.webgpu.WebGpuRuntimeException
import androidx.webgpu.helper.WebGpu
import androidx.webgpu.helper.createWebGpu
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.Executor
import kotlin.math.max
import kotlin.math.min

/**
 * This callback and the device-lost callback below run on the calling thread (the executors in
 * init call run directly), so each GPU error surfaces there as an exception.
 */
internal val defaultUncapturedErrorCallback = UncapturedErrorCallback { _, type, message ->
    throw WebGpuRuntimeException.create(type, message)
}

internal val defaultDeviceLostCallback = DeviceLostCallback { device, reason, message ->
    throw DeviceLostException(device, reason, message)
}

// Draws one tile: the uniform holds the tile's corners in clip space (left, top, right, bottom).
private const val TILE_SHADER = """
@group(0) @binding(0) var<uniform> rect: vec4f;
@group(0) @binding(1) var tile_sampler: sampler;
@group(0) @binding(2) var tile_texture: texture_2d<f32>;

struct VertexOut {
    @builtin(position) position: vec4f,
    @location(0) uv: vec2f,
}

@vertex fn vs_main(@builtin(vertex_index) i: u32) -> VertexOut {
    let corners = array(vec2f(0, 0), vec2f(1, 0), vec2f(0, 1), vec2f(0, 1), vec2f(1, 0), vec2f(1, 1));
    var out: VertexOut;
    out.position = vec4f(mix(rect.xy, rect.zw, corners[i]), 0, 1);
    out.uv = corners[i];
    return out;
}

@fragment fn fs_main(in: VertexOut) -> @location(0) vec4f {
    return textureSample(tile_texture, tile_sampler, in.uv);
}
"""

/**
 * Draws a bitmap on a surface through WebGPU. scale is screen pixels per image pixel, and the
 * image's centre sits x * width * scale and y * height * scale pixels from the view's centre. The
 * bitmap is cut into tiles no larger than the device's largest 2D texture.
 */
internal class WebGpuRenderer {
    var scale = 1f
    var x = 0f
    var y = 0f
    /**
     * Surface size in pixels, set by init.
     */
    var width = 0
    var height = 0
    /**
     * Source bitmap size in pixels; 0 when there is no bitmap.
     */
    var image_width = 0
    var image_height = 0
    /**
     * Set only at the end of init and cleared by cleanup; render returns at once while this is
     * false.
     */
    var ready = false
    // The next render makes the tiles anew
    var isInvalidated = false
    // The next render also makes every tile still missing
    var isNotAnimating = false

    /**
     * A rectangle of the bitmap in image pixels. Its GPU objects stay null until makeTile runs for
     * it.
     */
    private class Tile(val left: Int, val top: Int, val width: Int, val height: Int) {
        var levels = 1
        var texture: GPUTexture? = null
        var uniforms: GPUBuffer? = null
        var bindGroup: GPUBindGroup? = null
    }

    private var webgpu: WebGpu? = null
    private var pipeline: GPURenderPipeline? = null
    private var sampler: GPUSampler? = null
    /**
     * The pixels that upload reads, kept so tiles can be made later or re-cut.
     */
    private var bitmap: Bitmap? = null
    /**
     * Tiles are ordered row by row from the top left.
     */
    private var tiles: List<Tile> = emptyList()
    // The corners written for each tile; writeBuffer copies them, so one buffer serves every draw
    private val rect = ByteBuffer.allocateDirect(16).order(ByteOrder.nativeOrder())
    private var generateAllTiles = true
    private var useMipMaps = true

    /**
     * The order matters: the pipeline and sampler must exist before cutTiles, because makeTile
     * binds them.
     */
    suspend fun init(bitmap: Bitmap, surface: Surface, width: Int, height: Int, generateAllTiles: Boolean, useMipMaps: Boolean) {
        this.width = width
        this.height = height
        this.generateAllTiles = generateAllTiles
        this.useMipMaps = useMipMaps
        val webgpu = createWebGpu(
            surface,
            deviceDescriptor = GPUDeviceDescriptor(
                deviceLostCallbackExecutor = Executor(Runnable::run),
                uncapturedErrorCallbackExecutor = Executor(Runnable::run),
                deviceLostCallback = defaultDeviceLostCallback,
                uncapturedErrorCallback = defaultUncapturedErrorCallback
            )
        )
        val device = webgpu.device
        this.webgpu = webgpu
        // This format must match the pipeline's colour target.
        webgpu.webgpuSurface.configure(GPUSurfaceConfiguration(device, width, height, format = TextureFormat.RGBA8Unorm, usage = TextureUsage.RenderAttachment))
        val module = device.createShaderModule(GPUShaderModuleDescriptor(shaderSourceWGSL = GPUShaderSourceWGSL(TILE_SHADER)))
        pipeline = device.createRenderPipeline(
            GPURenderPipelineDescriptor(
                vertex = GPUVertexState(module, entryPoint = "vs_main"),
                fragment = GPUFragmentState(module, targets = arrayOf(GPUColorTargetState(TextureFormat.RGBA8Unorm)), entryPoint = "fs_main")
            )
        )
        // Without mipmaps every tile has one level, so the nearest filter only ever reads level 0.
        val mipmap_filter = if (useMipMaps) MipmapFilterMode.Linear else MipmapFilterMode.Nearest
        sampler = device.createSampler(GPUSamplerDescriptor(magFilter = FilterMode.Linear, minFilter = FilterMode.Linear, mipmapFilter = mipmap_filter))
        cutTiles(bitmap)
        ready = true
    }

    fun render() {
        if (!ready) return
        val webgpu = webgpu ?: return
        val device = webgpu.device
        // This re-cuts the current bitmap, so every tile texture is freed and made again, either
        // at once or as tiles come into view.
        if (isInvalidated) {
            isInvalidated = false
            cutTiles(bitmap)
        }
        if (isNotAnimating) {
            isNotAnimating = false
            // This makes off-screen tiles too.
            tiles.filter { it.texture == null }.forEach(::makeTile)
        }
        val encoder = device.createCommandEncoder()
        val target = webgpu.webgpuSurface.getCurrentTexture().texture.createView()
        val pass = encoder.beginRenderPass(
            GPURenderPassDescriptor(arrayOf(GPURenderPassColorAttachment(view = target, loadOp = LoadOp.Clear, storeOp = StoreOp.Store, clearValue = GPUColor(0.0, 0.0, 0.0, 1.0))))
        )
        pass.setPipeline(pipeline!!)
        // Screen position of the image's top left corner
        val left = width / 2f + x * width * scale - image_width / 2f * scale
        val top = height / 2f + y * height * scale - image_height / 2f * scale
        for (tile in tiles) {
            val x0 = left + tile.left * scale
            val y0 = top + tile.top * scale
            val x1 = x0 + tile.width * scale
            val y1 = y0 + tile.height * scale
            // A tile wholly outside the view is not drawn, nor made
            if (x1 <= 0 || y1 <= 0 || x0 >= width || y0 >= height) continue
            if (tile.texture == null) makeTile(tile)
            rect.clear()
            // Pixels are converted to clip space, with y flipped because clip y points up. A
            // corner at (0, 0) becomes (-1, 1).
            rect.putFloat(x0 / width * 2 - 1).putFloat(1 - y0 / height * 2).putFloat(x1 / width * 2 - 1).putFloat(1 - y1 / height * 2).rewind()
            // Queue writes land before the submitted pass runs, so each tile needs its own buffer
            // to keep its own rectangle.
            device.queue.writeBuffer(tile.uniforms!!, 0, rect)
            pass.setBindGroup(0, tile.bindGroup!!)
            // Six vertices make the two triangles of the shader's corner list.
            pass.draw(6)
        }
        pass.end()
        device.queue.submit(arrayOf(encoder.finish()))
        webgpu.webgpuSurface.present()
    }

    // A swapped image is drawn at once; null leaves no image, so frames are only cleared
    fun setImage(bitmap: Bitmap?) {
        // With null, both image sizes become 0, no tiles exist, and the frame is only cleared.
        cutTiles(bitmap)
        render()
    }

    // Drops the old tiles and cuts the bitmap into new ones
    private fun cutTiles(bitmap: Bitmap?) {
        freeTiles()
        this.bitmap = bitmap
        image_width = bitmap?.width ?: 0
        image_height = bitmap?.height ?: 0
        // Before init or after cleanup there is no device. The bitmap and its size are still
        // stored, but no tiles are made. Example: with a limit of 8192, a 10000x3000 bitmap gives
        // tiles (0, 0, 8192, 3000) and (8192, 0, 1808, 3000).
        val max_size = webgpu?.device?.getLimits()?.maxTextureDimension2D ?: return
        tiles = (0 until image_height step max_size).flatMap { top ->
            (0 until image_width step max_size).map { left ->
                Tile(left, top, min(max_size, image_width - left), min(max_size, image_height - top))
            }
        }
        // Otherwise render makes each tile when it first becomes visible.
        if (generateAllTiles) tiles.forEach(::makeTile)
    }

    // The image shown takes these pixels; a bitmap of another size is cut anew
    fun updateImage(bitmap: Bitmap) {
        // Same-sized pixels keep the existing textures and are only rewritten; tiles without a
        // texture are skipped inside upload.
        if (bitmap.width != image_width || bitmap.height != image_height) return cutTiles(bitmap)
        this.bitmap = bitmap
        tiles.forEach(::upload)
    }

    /**
     * ready is cleared first so that render stops before its objects are closed.
     */
    fun cleanup() {
        ready = false
        freeTiles()
        pipeline?.close()
        sampler?.close()
        webgpu?.webgpuSurface?.unconfigure()
        webgpu?.close()
        pipeline = null
        sampler = null
        webgpu = null
    }

    private fun freeTiles() {
        tiles.forEach {
            it.texture?.destroy()
            it.uniforms?.destroy()
        }
        tiles = emptyList()
    }

    private fun makeTile(tile: Tile) {
        val device = webgpu?.device ?: return
        // Each mip level is half the one before, down to 1 px
        tile.levels = if (useMipMaps) 32 - Integer.numberOfLeadingZeros(max(tile.width, tile.height)) else 1
        // CopyDst lets writeTexture fill the texture; TextureBinding lets the shader sample it.
        val texture = device.createTexture(
            GPUTextureDescriptor(usage = TextureUsage.TextureBinding or TextureUsage.CopyDst, size = GPUExtent3D(tile.width, tile.height), format = TextureFormat.RGBA8Unorm, mipLevelCount = tile.levels)
        )
        // 16 bytes hold the four corner floats.
        val uniforms = device.createBuffer(GPUBufferDescriptor(usage = BufferUsage.Uniform or BufferUsage.CopyDst, size = 16))
        tile.texture = texture
        tile.uniforms = uniforms
        tile.bindGroup = device.createBindGroup(
            GPUBindGroupDescriptor(
                layout = pipeline!!.getBindGroupLayout(0),
                entries = arrayOf(GPUBindGroupEntry(0, buffer = uniforms), GPUBindGroupEntry(1, sampler = sampler), GPUBindGroupEntry(2, textureView = texture.createView()))
            )
        )
        upload(tile)
    }

    // Writes the tile's pixels into each of its mip levels
    private fun upload(tile: Tile) {
        val texture = tile.texture ?: return
        var level_width = tile.width
        var level_height = tile.height
        var pixels = IntArray(level_width * level_height)
        // Reads only the tile's region of the bitmap, with a row stride equal to the tile width.
        bitmap!!.getPixels(pixels, 0, level_width, tile.left, tile.top, level_width, level_height)
        for (level in 0 until tile.levels) {
            if (level > 0) {
                // Each level is halved from the level before it, not from the bitmap. For example,
                // sides of 7 and 3 become 3 and 1.
                pixels = halve(pixels, level_width, level_height)
                level_width = max(1, level_width / 2)
                level_height = max(1, level_height / 2)
            }
            val data = ByteBuffer.allocateDirect(pixels.size * 4)
            // ARGB ints to the R, G, B, A bytes of RGBA8Unorm
            pixels.forEach { data.putInt((it shl 8) or (it ushr 24)) }
            data.rewind()
            webgpu!!.device.queue.writeTexture(
                destination = GPUTexelCopyTextureInfo(texture, mipLevel = level),
                data = data,
                writeSize = GPUExtent3D(level_width, level_height),
                dataLayout = GPUTexelCopyBufferLayout(bytesPerRow = level_width * 4, rowsPerImage = level_height)
            )
        }
    }

    // Averages each 2x2 block per channel; an odd last row or column is paired with itself
    private fun halve(pixels: IntArray, width: Int, height: Int): IntArray {
        // A side of 1 stays 1; x1 or y1 then clamps back to the same pixel.
        val half_width = max(1, width / 2)
        val half_height = max(1, height / 2)
        return IntArray(half_width * half_height) { i ->
            val x0 = i % half_width * 2
            val y0 = i / half_width * 2
            val x1 = min(x0 + 1, width - 1)
            val y1 = min(y0 + 1, height - 1)
            // Each channel sums its four bytes, adds 2 and divides by 4, which rounds to the
            // nearest value. For example, 10, 11, 11 and 11 give (43 + 2) / 4 = 11.
            val block = intArrayOf(pixels[y0 * width + x0], pixels[y0 * width + x1], pixels[y1 * width + x0], pixels[y1 * width + x1])
            (0 until 32 step 8).fold(0) { color, shift ->
                color or ((block.sumOf { (it ushr shift) and 0xFF } + 2) / 4 shl shift)
            }
        }
    }
}
