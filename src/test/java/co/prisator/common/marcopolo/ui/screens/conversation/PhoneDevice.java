package co.prisator.common.marcopolo.ui.screens.conversation;

import co.prisator.standin.start.Device;

import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;

/**
 * The phone's back and front cameras, microphone and AAC encoder (Robolectric's shadows; the encoder passes PCM
 * through), set up before the app starts and caches them, and its storage with the media store, as the start's
 * device has them.
 */
public final class PhoneDevice extends ExternalResource {
    @Override
    protected void before() throws Exception {
        Device.cameraAndMicrophone();
        Device.storageAndApps(RuntimeEnvironment.getApplication());
    }
}
