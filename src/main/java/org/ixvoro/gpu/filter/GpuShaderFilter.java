package org.ixvoro.gpu.filter;

import jp.co.cyberagent.android.gpuimage.filter.GPUImageTwoInputFilter;

/**
 * A two-image filter given by its complete fragment shader. GPUImage's two-input vertex shader
 * feeds it textureCoordinate for the frame drawn into the filter (inputImageTexture) and
 * textureCoordinate2 for the bitmap set with setBitmap (inputImageTexture2).
 */
public class GpuShaderFilter extends GPUImageTwoInputFilter {

    public GpuShaderFilter(String fragmentShader) {
        super(fragmentShader);
    }
}
