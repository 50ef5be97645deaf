/*
 * Turns a grey frame into a black-on-white sketch. A GL fragment shader computes a Sobel edge
 * magnitude from the red channel of each pixel's 3x3 neighbourhood, whose coordinates the GPUImage
 * 3x3 sampling base supplies. It multiplies that magnitude by the edge strength and turns the
 * pixel black once it reaches the threshold. The constructor only stores the two values; onInit
 * looks up the uniforms after the base has built the program and queues the stored values, so they
 * take effect once the filter is initialised.
 */
package co.prisator.common.video.gl.filters.ports;

import android.annotation.TargetApi;
import android.opengl.GLES20;
import android.os.Build;

import jp.co.cyberagent.android.gpuimage.filter.GPUImage3x3TextureSamplingFilter;

/**
 * Sketch drawing by thresholded Sobel edges: the edge magnitude of each pixel's luminance (red of
 * a grey input) over its 3x3 neighbourhood, scaled by the edge strength, is compared with the
 * threshold; edges at or above it come out black, everything else white.
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
public class GPUImageThresholdSketchFilter extends GPUImage3x3TextureSamplingFilter {
    /**
     * Uniform handles in the linked program; they stay 0 until onInit fills them.
     */
    private int _edgeStrengthLocation;
    private int _thresholdLocation;

    /**
     * Values given to the constructor; no other code here changes them, so each instance keeps one
     * strength and one threshold.
     */
    private float _edgeStrength;
    private float _threshold;

    /**
     * Example: a flat area gives h = v = 0, so mag is 0 and the pixel stays white for any positive
     * threshold. A step from 0 in the left two columns to 1 in the right column gives h = 0 and v
     * = 1 + 2 + 1 = 4; with edgeStrength 1 and threshold 0.5, step returns 1 and the pixel turns
     * black. A threshold of 0 or below makes every pixel black, since step(threshold, 0) is then
     * 1.
     */
    public GPUImageThresholdSketchFilter(float edgeStrength, float threshold) {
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
                        " uniform float edgeStrength;\n" +
                        " uniform float threshold;\n" +
                        " void main()\n" +
                        " {\n" +
                        "     float bottomLeftIntensity = texture2D(inputImageTexture, bottomLeftTextureCoordinate).r;\n" +
                        "     float topRightIntensity = texture2D(inputImageTexture, topRightTextureCoordinate).r;\n" +
                        "     float topLeftIntensity = texture2D(inputImageTexture, topLeftTextureCoordinate).r;\n" +
                        "     float bottomRightIntensity = texture2D(inputImageTexture, bottomRightTextureCoordinate).r;\n" +
                        "     float leftIntensity = texture2D(inputImageTexture, leftTextureCoordinate).r;\n" +
                        "     float rightIntensity = texture2D(inputImageTexture, rightTextureCoordinate).r;\n" +
                        "     float bottomIntensity = texture2D(inputImageTexture, bottomTextureCoordinate).r;\n" +
                        "     float topIntensity = texture2D(inputImageTexture, topTextureCoordinate).r;\n" +
                        "     float h = -topLeftIntensity - 2.0 * topIntensity - topRightIntensity + bottomLeftIntensity + 2.0 * bottomIntensity + bottomRightIntensity;\n" +
                        "     float v = -bottomLeftIntensity - 2.0 * leftIntensity - topLeftIntensity + bottomRightIntensity + 2.0 * rightIntensity + topRightIntensity;\n" +
                        "     float mag = length(vec2(h, v)) * edgeStrength;\n" +
                        "     mag = 1.0 - step(threshold, mag);\n" +
                        "     gl_FragColor = vec4(vec3(mag), 1.0);\n" +
                        " }\n"
        );

        // Uniform locations are not known yet, so the values are pushed to the program in onInit.
        _edgeStrength = edgeStrength;
        _threshold = threshold;
    }

    @Override
    public void onInit() {
        // The base call builds and links the program, so getProgram returns a usable handle only
        // after it.
        super.onInit();

        // A name the linked shader lacks yields -1, and GL ignores uniform writes to location -1.
        _edgeStrengthLocation = GLES20.glGetUniformLocation(getProgram(), "edgeStrength");
        _thresholdLocation = GLES20.glGetUniformLocation(getProgram(), "threshold");

        // setFloat queues the glUniform1f call on the filter's draw queue, so the value reaches
        // the program before the next draw on the GL thread.
        setFloat(_edgeStrengthLocation, _edgeStrength);
        setFloat(_thresholdLocation, _threshold);
    }
}
