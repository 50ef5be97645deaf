package co.prisator.common.video.gl.filters.ports;

import android.annotation.TargetApi;
import android.os.Build;

import jp.co.cyberagent.android.gpuimage.filter.GPUImage3x3TextureSamplingFilter;

/**
 * Erosion of a grey image with a square of radius 1: each pixel takes the smallest red value of
 * itself and its eight neighbours, so dark lines grow by one pixel and bright specks vanish.
 * Neighbours are one texel apart (GPUImage's 3x3 sampling, the texel size following the output size).
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
public class GPUImageErosionFilter extends GPUImage3x3TextureSamplingFilter {
    public GPUImageErosionFilter() {
        super(
                "" +
                        " precision mediump float;\n" +
                        " varying vec2 textureCoordinate;\n" +
                        " varying vec2 leftTextureCoordinate;\n" +
                        " varying vec2 rightTextureCoordinate;\n" +
                        " varying vec2 topTextureCoordinate;\n" +
                        " varying vec2 topLeftTextureCoordinate;\n" +
                        " varying vec2 topRightTextureCoordinate;\n" +
                        " varying vec2 bottomTextureCoordinate;\n" +
                        " varying vec2 bottomLeftTextureCoordinate;\n" +
                        " varying vec2 bottomRightTextureCoordinate;\n" +
                        " uniform sampler2D inputImageTexture;\n" +
                        " void main()\n" +
                        " {\n" +
                        "     float minValue = texture2D(inputImageTexture, textureCoordinate).r;\n" +
                        "     minValue = min(minValue, texture2D(inputImageTexture, leftTextureCoordinate).r);\n" +
                        "     minValue = min(minValue, texture2D(inputImageTexture, rightTextureCoordinate).r);\n" +
                        "     minValue = min(minValue, texture2D(inputImageTexture, topTextureCoordinate).r);\n" +
                        "     minValue = min(minValue, texture2D(inputImageTexture, topLeftTextureCoordinate).r);\n" +
                        "     minValue = min(minValue, texture2D(inputImageTexture, topRightTextureCoordinate).r);\n" +
                        "     minValue = min(minValue, texture2D(inputImageTexture, bottomTextureCoordinate).r);\n" +
                        "     minValue = min(minValue, texture2D(inputImageTexture, bottomLeftTextureCoordinate).r);\n" +
                        "     minValue = min(minValue, texture2D(inputImageTexture, bottomRightTextureCoordinate).r);\n" +
                        "     gl_FragColor = vec4(vec3(minValue), 1.0);\n" +
                        " }\n"
        );
    }
}
