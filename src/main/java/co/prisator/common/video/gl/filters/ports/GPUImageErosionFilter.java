package co.prisator.common.video.gl.filters.ports;

import android.annotation.TargetApi;
import android.opengl.GLES20;
import android.os.Build;

import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter;

/**
 * Erosion of a grey image with a square of radius 1: each pixel takes the smallest red value of
 * itself and its eight neighbours, so dark lines grow by one pixel and bright specks vanish.
 * Neighbours are one texel apart, the texel size following the output size.
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
public class GPUImageErosionFilter extends GPUImageFilter {
    private int _texelWidthLocation;
    private int _texelHeightLocation;

    private float _texelWidth;
    private float _texelHeight;

    public GPUImageErosionFilter() {
        super(
                "" +
                        "attribute vec4 position;\n" +
                        "attribute vec4 inputTextureCoordinate;\n" +
                        " \n" +
                        "uniform float texelWidth;\n" +
                        "uniform float texelHeight;\n" +
                        " \n" +
                        "varying vec2 textureCoordinate;\n" +
                        "varying vec2 leftTextureCoordinate;\n" +
                        "varying vec2 rightTextureCoordinate;\n" +
                        "varying vec2 topTextureCoordinate;\n" +
                        "varying vec2 topLeftTextureCoordinate;\n" +
                        "varying vec2 topRightTextureCoordinate;\n" +
                        "varying vec2 bottomTextureCoordinate;\n" +
                        "varying vec2 bottomLeftTextureCoordinate;\n" +
                        "varying vec2 bottomRightTextureCoordinate;\n" +
                        " \n" +
                        "void main()\n" +
                        "{\n" +
                        "    gl_Position = position;\n" +
                        "    vec2 widthStep = vec2(texelWidth, 0.0);\n" +
                        "    vec2 heightStep = vec2(0.0, texelHeight);\n" +
                        "    vec2 widthHeightStep = vec2(texelWidth, texelHeight);\n" +
                        "    vec2 widthNegativeHeightStep = vec2(texelWidth, -texelHeight);\n" +
                        "    textureCoordinate = inputTextureCoordinate.xy;\n" +
                        "    leftTextureCoordinate = inputTextureCoordinate.xy - widthStep;\n" +
                        "    rightTextureCoordinate = inputTextureCoordinate.xy + widthStep;\n" +
                        "    topTextureCoordinate = inputTextureCoordinate.xy - heightStep;\n" +
                        "    topLeftTextureCoordinate = inputTextureCoordinate.xy - widthHeightStep;\n" +
                        "    topRightTextureCoordinate = inputTextureCoordinate.xy + widthNegativeHeightStep;\n" +
                        "    bottomTextureCoordinate = inputTextureCoordinate.xy + heightStep;\n" +
                        "    bottomLeftTextureCoordinate = inputTextureCoordinate.xy - widthNegativeHeightStep;\n" +
                        "    bottomRightTextureCoordinate = inputTextureCoordinate.xy + widthHeightStep;\n" +
                        "}",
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

    @Override
    public void onInit() {
        super.onInit();

        _texelWidthLocation = GLES20.glGetUniformLocation(getProgram(), "texelWidth");
        _texelHeightLocation = GLES20.glGetUniformLocation(getProgram(), "texelHeight");
    }

    @Override
    public void onOutputSizeChanged(final int width, final int height) {
        super.onOutputSizeChanged(width, height);

        _texelWidth = 1f / width;
        _texelHeight = 1f / height;
        setFloat(_texelWidthLocation, _texelWidth);
        setFloat(_texelHeightLocation, _texelHeight);
    }
}
