/*
 * Recolors video by luminance into four flat colors, adding diagonal hatch lines over the
 * brightest areas; hatch spacing and line width are shader uniforms. The constructor hands both
 * shader sources to the superclass and stores the two values. onInit looks up the uniform
 * locations and uploads the stored values, and each setter stores a new value and uploads it.
 */
package co.prisator.common.video.gl.filters;

import android.annotation.TargetApi;
import android.opengl.GLES20;

import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@TargetApi(16)
public class AmericaVideoFilter extends GPUImageFilter {
    private static final Logger Log = LoggerFactory.getLogger(AmericaVideoFilter.class);

    /**
     * Kept so that onInit can upload values that were given before the uniform locations were
     * known.
     */
    private float _crossHatchSpacing;
    private float _lineWidth;

    private int _crossHatchSpacingLocation;
    private int _lineWidthLocation;

    /**
     * With spacing 0.015 and width 0.004, a pixel lies on a hatch line when mod(x − y, 0.015) ≤
     * 0.002, about 13% of each period. The lines run along constant x − y, so they are diagonal.
     */
    public AmericaVideoFilter() {
        this(0.015f, 0.004f);
    }

    /**
     * The shader's luminance tests run in sequence, so the lowest matching band wins. For example,
     * luminance 0.4 is set to lightGray, then mediumRed, and ends mediumRed. Hatching therefore
     * shows only where luminance is at least 0.65.
     */
    public AmericaVideoFilter(final float crossHatchSpacing, final float lineWidth) {
        // Maps luminance to a blue/red/gray palette, with diagonal hatching on the brightest areas
        super("attribute vec4 position;\n" +
                "attribute vec4 inputTextureCoordinate;\n" +
                " \n" +
                "varying vec2 textureCoordinate;\n" +
                " \n" +
                "void main()\n" +
                "{\n" +
                "    gl_Position = position;\n" +
                "    textureCoordinate = inputTextureCoordinate.xy;\n" +
                "}",
                " varying highp vec2 textureCoordinate;\n" +
                        " uniform sampler2D inputImageTexture;\n" +
                        " uniform highp float crossHatchSpacing;\n" +
                        " uniform highp float lineWidth;\n" +
                        " const highp vec3 W = vec3(0.2125, 0.7154, 0.0721);\n" +
                        " void main()\n" +
                        " {\n" +
                        "     highp vec4 inputColor = texture2D(inputImageTexture, textureCoordinate);\n" +
                        "     highp vec4 darkBlue = vec4(.012, .195, .297, 1.0);\n" +
                        "     highp vec4 mediumRed = vec4(0.824, 0.117, 0.164, 1.0);\n" +
                        "     highp vec4 lightGray = vec4(0.492, 0.644, 0.679, 1.0);\n" +
                        "     highp float luminance = dot(inputColor.rgb, W);\n" +
                        "     lowp vec4 colorToDisplay = vec4(1.0, 0.941, 0.668, 1.0);\n" +
                        "     if (mod(textureCoordinate.x - textureCoordinate.y, crossHatchSpacing) <= lineWidth / 2.0)\n" +
                        "     {\n" +
                        "         colorToDisplay = lightGray;\n" +
                        "     }\n" +
                        "     if (luminance < 0.65)\n" +
                        "     {\n" +
                        "         colorToDisplay = lightGray;\n" +
                        "     }\n" +
                        "     if (luminance < 0.50)\n" +
                        "     {\n" +
                        "         colorToDisplay = mediumRed;\n" +
                        "     }\n" +
                        "     if (luminance < 0.3)\n" +
                        "     {\n" +
                        "         colorToDisplay = darkBlue;\n" +
                        "     }\n" +
                        "    gl_FragColor = colorToDisplay;\n" +
                        " }\n");

        _crossHatchSpacing = crossHatchSpacing;
        _lineWidth = lineWidth;
    }

    @Override
    public void onInit() {
        // Locations are read from getProgram after super.onInit, and the stored fields are then
        // re-sent so constructor values reach the shader.
        super.onInit();
        _crossHatchSpacingLocation = GLES20.glGetUniformLocation(getProgram(), "crossHatchSpacing");
        _lineWidthLocation = GLES20.glGetUniformLocation(getProgram(), "lineWidth");
        setCrossHatchSpacing(_crossHatchSpacing);
        setLineWidth(_lineWidth);
    }

    public void setCrossHatchSpacing(float crossHatchSpacing) {
        _crossHatchSpacing = crossHatchSpacing;
        setFloat(_crossHatchSpacingLocation, _crossHatchSpacing);
    }

    public void setLineWidth(float lineWidth) {
        _lineWidth = lineWidth;
        setFloat(_lineWidthLocation, _lineWidth);
    }
}
