/*
 * Two callbacks, each receiving a path together with either a URL, or image bytes and
 * VideoSettings.
 */
package co.prisator.hbmx.mp;

import co.prisator.hbmx.VideoSettings;

public interface AppCallbackIntf
{
    void onAnimatedThumbCreated(String path, String url);

    void onThumbCreated(String path, byte[] imageData, VideoSettings settings);
}
