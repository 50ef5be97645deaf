package co.prisator.common.video.gl.filters.ports;

import android.annotation.TargetApi;
import android.opengl.GLES20;
import android.os.Build;

import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Fragment shader reads gradient magnitude from red and direction from green/blue, each mapped
 * from 0..1 to -1..1 and scaled by one texel. A pixel survives only if its magnitude is at least
 * that of both neighbours along the direction, then is faded by smoothstep between the thresholds.
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
public class GPUImageDirectionalNonMaximumSuppressionFilter extends GPUImageFilter {
    private static final Logger Log = LoggerFactory.getLogger(GPUImageDirectionalNonMaximumSuppressionFilter.class);

    private int _texelWidthLocation;
    private int _texelHeightLocation;
    private int _upperThresholdLocation;
    private int _lowerThresholdLocation;

    private float _texelWidth;
    private float _texelHeight;
    private float _upperThreshold;
    private float _lowerThreshold;

    /**
     * Once a texel size is set explicitly, output size changes no longer recompute it.
     */
    private boolean _texelWidthOverridden;
    private boolean _texelHeightOverridden;


    /**
     * Creates GPUImageDirectionalNonMaximumSuppressionFilter with the given thresholds
     */
    public GPUImageDirectionalNonMaximumSuppressionFilter(float upperThreshold, float lowerThreshold) {
        super(
                "" +
                        "attribute vec4 position;\n" +
                        "attribute vec4 inputTextureCoordinate;\n" +
                        " \n" +
                        "varying vec2 textureCoordinate;\n" +
                        " \n" +
                        "void main()\n" +
                        "{\n" +
                        "    gl_Position = position;\n" +
                        "    textureCoordinate = inputTextureCoordinate.xy;\n" +
                        "}",
                "" +
                        " precision lowp float;\n" +
                        " varying vec2 textureCoordinate;\n" +
                        " uniform sampler2D inputImageTexture;\n" +
                        " uniform float texelWidth;\n" +
                        " uniform float texelHeight;\n" +
                        " uniform float upperThreshold;\n" +
                        " uniform float lowerThreshold;\n" +
                        " void main()\n" +
                        " {\n" +
                        "     vec3 currentGradientAndDirection = texture2D(inputImageTexture, textureCoordinate).rgb;\n" +
                        "     vec2 gradientDirection = ((currentGradientAndDirection.gb * 2.0) - 1.0) * vec2(texelWidth, texelHeight);\n" +
                        "     float firstSampledGradientMagnitude = texture2D(inputImageTexture, textureCoordinate + gradientDirection).r;\n" +
                        "     float secondSampledGradientMagnitude = texture2D(inputImageTexture, textureCoordinate - gradientDirection).r;\n" +
                        "     float multiplier = step(firstSampledGradientMagnitude, currentGradientAndDirection.r);\n" +
                        "     multiplier = multiplier * step(secondSampledGradientMagnitude, currentGradientAndDirection.r);\n" +
                        "     float thresholdCompliance = smoothstep(lowerThreshold, upperThreshold, currentGradientAndDirection.r);\n" +
                        "     multiplier = multiplier * thresholdCompliance;\n" +
                        "     gl_FragColor = vec4(multiplier, multiplier, multiplier, 1.0);\n" +
                        " }\n"
        );

        // Uniform locations are not known yet, so the values are kept and pushed to the program in
        // onInit.
        _upperThreshold = upperThreshold;
        _lowerThreshold = lowerThreshold;
    }

    public GPUImageDirectionalNonMaximumSuppressionFilter() {
        this(0.5f, 0.1f);
    }

    @Override
    public void onInit() {
        super.onInit();

        _texelWidthLocation = GLES20.glGetUniformLocation(getProgram(), "texelWidth");
        _texelHeightLocation = GLES20.glGetUniformLocation(getProgram(), "texelHeight");

        _upperThresholdLocation = GLES20.glGetUniformLocation(getProgram(), "upperThreshold");
        _lowerThresholdLocation = GLES20.glGetUniformLocation(getProgram(), "lowerThreshold");

        // Texel sizes are pushed directly so that onOutputSizeChanged keeps deriving them from the
        // output size unless they were set explicitly.
        setFloat(_texelWidthLocation, _texelWidth);
        setFloat(_texelHeightLocation, _texelHeight);
        setUpperThreshold(_upperThreshold);
        setLowerThreshold(_lowerThreshold);
    }

    @Override
    public void onOutputSizeChanged(final int width, final int height) {
        super.onOutputSizeChanged(width, height);

        if (!_texelWidthOverridden) {
            // One pixel in normalized texture coordinates, e.g. width 640 gives 0.0015625. A width
            // of zero yields infinity.
            _texelWidth = 1f / width;
            setFloat(_texelWidthLocation, _texelWidth);
        }

        if (!_texelHeightOverridden) {
            _texelHeight = 1f / height;
            setFloat(_texelHeightLocation, _texelHeight);
        }
    }

    /**
     * The texel width and height determines how far out to sample from this texel. By default, this is the normalized width of a pixel,
     * but this property can override that value.
     */
    public void setTexelWidth(final float texelWidth) {
        _texelWidth = texelWidth;
        // From here on, output size changes leave the width alone.
        _texelWidthOverridden = true;
        setFloat(_texelWidthLocation, _texelWidth);
    }

    /**
     * The texel width and height determines how far out to sample from this texel. By default, this is the normalized height of a pixel,
     * but this property can override that value.
     */
    public void setTexelHeight(final float texelHeight) {
        _texelHeight = texelHeight;
        // From here on, output size changes leave the height alone.
        _texelHeightOverridden = true;
        setFloat(_texelHeightLocation, _texelHeight);
    }

    /**
     * Any gradient magnitude above this threshold will pass and be colored white. Default is 0.5.
     */
    public void setUpperThreshold(float upperThreshold) {
        // smoothstep needs lower below upper; with the defaults 0.1 and 0.5 a magnitude of 0.3
        // passes at half strength.
        _upperThreshold = upperThreshold;
        setFloat(_upperThresholdLocation, _upperThreshold);
    }

    /**
     * Any gradient magnitude below this threshold will fail and be colored black. Default is 0.1.
     */
    public void setLowerThreshold(float lowerThreshold) {
        _lowerThreshold = lowerThreshold;
        setFloat(_lowerThresholdLocation, _lowerThreshold);
    }
}
