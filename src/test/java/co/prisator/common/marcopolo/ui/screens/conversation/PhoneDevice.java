package co.prisator.common.marcopolo.ui.screens.conversation;

import static org.robolectric.Shadows.shadowOf;

import android.hardware.Camera;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraMetadata;
import android.media.MediaFormat;

import co.prisator.common.video.camera.CameraManager;
import co.prisator.hbmx.PlatformKeyValueStore;

import java.nio.ByteBuffer;
import java.util.concurrent.locks.LockSupport;

import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.util.ReflectionHelpers;

/**
 * The phone's back camera, microphone and AAC encoder (Robolectric's shadows; the encoder passes PCM through), set up
 * before the app starts and caches them.
 */
public final class PhoneDevice extends ExternalResource {
    @Override
    protected void before() {
        // Earlier tests in this JVM leave the camera manager and the key-value store of a phone without cameras
        ReflectionHelpers.setStaticField(CameraManager.class, "_instance", null);
        ReflectionHelpers.setStaticField(PlatformKeyValueStore.class, "_instance", null);
        String aacEncoder = "OMX.google.aac.encoder";
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
        // Robolectric's camera keeps its parameters per camera id; a real one also reports its thumbnail size
        Camera camera = Camera.open(0);
        Camera.Parameters parameters = camera.getParameters();
        parameters.set("jpeg-thumbnail-width", 160);
        parameters.set("jpeg-thumbnail-height", 120);
        parameters.set("jpeg-thumbnail-size-values", "160x120,0x0");
        camera.setParameters(parameters);
        camera.release();
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics shadowCharacteristics = Shadow.extract(characteristics);
        shadowCharacteristics.set(CameraCharacteristics.LENS_FACING, CameraMetadata.LENS_FACING_BACK);
        shadowCharacteristics.set(CameraCharacteristics.SENSOR_ORIENTATION, 90);
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(android.hardware.camera2.CameraManager.class))
                .addCamera("0", characteristics);
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder()
                .setName(aacEncoder).setIsEncoder(true)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 44100, 1)).build())
                .build());
        ShadowMediaCodec.addEncoder(aacEncoder, new ShadowMediaCodec.CodecConfig(8192, 8192, (in, out) -> out.put(in)));
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            short t;

            @Override
            public int readInDirectBuffer(ByteBuffer buffer, int sizeInBytes, boolean isBlocking) {
                for (int i = 0; i + 1 < sizeInBytes; i += 2) {
                    buffer.putShort((short) (Math.sin(t++ / 10.0) * 8000));
                }
                // a microphone gives 44100 16-bit mono samples a second
                LockSupport.parkNanos(sizeInBytes * 1_000_000_000L / (44100 * 2));
                return sizeInBytes;
            }
        });
    }
}
