package co.prisator.hbmx;

import java.util.ArrayList;

/**
 * Surface the native side renders into; sizes are in backing-surface pixels.
 */
public interface GLViewIntf {
    /**
     * Height of the view's backing surface in pixels.
     */
    int getBackingHeight();

    /**
     * Width of the view's backing surface in pixels.
     */
    int getBackingWidth();

    /**
     * Projection matrix used for conversions between view and image pixel coordinates.
     */
    ArrayList<Double> getProjectionMatrix();

    boolean isViewModeFit();

    /**
     * Requests the view to render using the given runnable.
     */
    void requestRender(
            RunnableIntf render);

    /**
     * Configures this view with the given video settings.
     */
    Status configure(VideoSettings videoSettings);
}
