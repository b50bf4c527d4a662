/*
 * Wraps a camera video capturer that uses the Camera2 API when the device supports it and
 * otherwise falls back to the older camera API; the choice is made once, in the constructor. For
 * the chosen API it builds two-way maps between front/back sources and device camera ids. These
 * maps pick the starting camera, drive switching between front and back, and turn capturer
 * callbacks into Source values for the Listener. All VideoCapturer lifecycle calls go to the one
 * active capturer.
 */
package me.telnoro.live;

import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.os.Build;

import com.twilio.video.Camera2Capturer;
import com.twilio.video.CameraCapturer;
import com.twilio.video.VideoCapturer;

import java.util.HashMap;
import java.util.Map;

import tvi.webrtc.Camera1Enumerator;
import tvi.webrtc.Camera2Enumerator;
import tvi.webrtc.CapturerObserver;
import tvi.webrtc.SurfaceTextureHelper;

public class CameraCapturerCompat implements VideoCapturer {

    /**
     * Holds whichever capturer was created; exactly one of camera1Capturer and camera2Capturer is
     * non-null, and usingCamera1 relies on that.
     */
    private final VideoCapturer activeCapturer;
    private final CameraCapturer camera1Capturer;
    private final Camera2Capturer camera2Capturer;
    /**
     * Forward and reverse lookups between Source and camera id, one pair per API; only the pair
     * for the chosen API is filled.
     */
    private final Map<Source, String> camera1IdMap = new HashMap<>();
    private final Map<String, Source> camera1SourceMap = new HashMap<>();
    private final Map<Source, String> camera2IdMap = new HashMap<>();
    private final Map<String, Source> camera2SourceMap = new HashMap<>();
    private Listener listener_;
    private CameraManager cameraManager;

    public CameraCapturerCompat(Context context, Source cameraSource, Listener listener) {
        listener_ = listener;
        if (Camera2Capturer.isSupported(context)) {
            // cameraManager is set only on the Camera2 path, which is the only path where
            // isCameraIdSupported reads it.
            cameraManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
            // The maps must be filled before the starting camera id is looked up; a source with no
            // mapped camera gives a null id here.
            setCamera2Maps(context);
            String cameraId = camera2IdMap.get(cameraSource);
            camera2Capturer = new Camera2Capturer(context, cameraId, camera2Listener());
            camera1Capturer = null;
            activeCapturer = camera2Capturer;
        } else {
            setCamera1Maps();
            String cameraId = camera1IdMap.get(cameraSource);
            camera1Capturer = new CameraCapturer(context, cameraId, cameraListener());
            camera2Capturer = null;
            activeCapturer = camera1Capturer;
        }
    }

    private Camera2Capturer.Listener camera2Listener() {
        return new Camera2Capturer.Listener() {
            @Override
            public void onFirstFrameAvailable() {
                if (listener_ != null) listener_.onFirstFrameAvailable();
            }

            @Override
            public void onCameraSwitched(String cameraId) {
                // Maps the reported id back to a Source; an id that is not in the map gives null.
                if (listener_ != null) listener_.onCameraSwitched(camera2SourceMap.get(cameraId));
            }

            @Override
            public void onError(Camera2Capturer.Exception e) {
                if (listener_ != null) listener_.onError(e.getMessage());
            }
        };
    }

    private CameraCapturer.Listener cameraListener() {
        return new CameraCapturer.Listener() {
            @Override
            public void onFirstFrameAvailable() {
                if (listener_ != null) listener_.onFirstFrameAvailable();
            }

            @Override
            public void onCameraSwitched(String cameraId) {
                if (listener_ != null) listener_.onCameraSwitched(camera1SourceMap.get(cameraId));
            }

            @Override
            public void onError(int errorCode) {
                // The old API reports only an integer code, so the code is wrapped in a message
                // string.
                if (listener_ != null) listener_.onError("CameraCapturer error code: " + errorCode);
            }
        };
    }

    /**
     * Asks the active capturer for its current id and maps it back, so the result follows switches
     * rather than the constructor argument.
     */
    public Source getCameraSource() {
        return usingCamera1() ? camera1SourceMap.get(camera1Capturer.getCameraId())
                : camera2SourceMap.get(camera2Capturer.getCameraId());
    }

    @Override
    public void initialize(SurfaceTextureHelper surfaceTextureHelper,
                           Context context, CapturerObserver capturerObserver) {
        activeCapturer.initialize(surfaceTextureHelper, context, capturerObserver);
    }

    @Override
    public void startCapture(int width, int height, int framerate) {
        activeCapturer.startCapture(width, height, framerate);
    }

    @Override
    public void stopCapture() throws InterruptedException {
        activeCapturer.stopCapture();
    }

    @Override
    public boolean isScreencast() {
        return activeCapturer.isScreencast();
    }

    @Override
    public void dispose() {
        activeCapturer.dispose();
    }

    public void switchCamera() {
        Map<Source, String> sourceMap = usingCamera1() ? camera1IdMap : camera2IdMap;
        Source currentSource = getCameraSource();
        // Any current source other than FRONT_CAMERA, including null from an unmapped id, selects
        // the front camera; for example, current BACK_CAMERA selects the id mapped to
        // FRONT_CAMERA.
        String cameraId =
                currentSource == Source.FRONT_CAMERA
                        ? sourceMap.get(Source.BACK_CAMERA)
                        : sourceMap.get(Source.FRONT_CAMERA);

        if (usingCamera1()) camera1Capturer.switchCamera(cameraId);
        else camera2Capturer.switchCamera(cameraId);
    }

    private boolean usingCamera1() { return (camera1Capturer != null); }

    private void setCamera2Maps(Context context) {
        Camera2Enumerator enumerator = new Camera2Enumerator(context);
        // When several cameras face the same way, the last one enumerated wins because put
        // overwrites; for example, back-facing ids "0" then "2" leave BACK_CAMERA mapped to "2".
        for (String deviceName : enumerator.getDeviceNames()) {
            // Cameras that fail the format and sensor check are left out of both maps.
            if (!isCameraIdSupported(deviceName)) continue;
            if (enumerator.isFrontFacing(deviceName)) {
                camera2IdMap.put(Source.FRONT_CAMERA, deviceName);
                camera2SourceMap.put(deviceName, Source.FRONT_CAMERA);
            }
            if (enumerator.isBackFacing(deviceName)) {
                camera2IdMap.put(Source.BACK_CAMERA, deviceName);
                camera2SourceMap.put(deviceName, Source.BACK_CAMERA);
            }
        }
    }

    private void setCamera1Maps() {
        Camera1Enumerator camera1Enumerator = new Camera1Enumerator();
        // Unlike the Camera2 path, no support check filters cameras here.
        for (String deviceName : camera1Enumerator.getDeviceNames()) {
            if (camera1Enumerator.isFrontFacing(deviceName)) {
                camera1IdMap.put(Source.FRONT_CAMERA, deviceName);
                camera1SourceMap.put(deviceName, Source.FRONT_CAMERA);
            }
            if (camera1Enumerator.isBackFacing(deviceName)) {
                camera1IdMap.put(Source.BACK_CAMERA, deviceName);
                camera1SourceMap.put(deviceName, Source.BACK_CAMERA);
            }
        }
    }

    // A camera is usable if it can output PRIVATE frames and its sensor is not monochrome or NIR.
    private boolean isCameraIdSupported(String cameraId) {
        try {
            CameraCharacteristics characteristics = cameraManager.getCameraCharacteristics(cameraId);
            StreamConfigurationMap map =
                    characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
            boolean privateFormatSupported =
                    map != null && map.isOutputSupportedFor(ImageFormat.PRIVATE);
            Integer colorFilterArrangement =
                    characteristics.get(CameraCharacteristics.SENSOR_INFO_COLOR_FILTER_ARRANGEMENT);
            // The MONO and NIR arrangement constants exist only from Android Q, so on older
            // versions no sensor is treated as monochrome.
            boolean monochromeSensor =
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                            && colorFilterArrangement != null
                            && (colorFilterArrangement == CameraMetadata.SENSOR_INFO_COLOR_FILTER_ARRANGEMENT_MONO
                                    || colorFilterArrangement == CameraMetadata.SENSOR_INFO_COLOR_FILTER_ARRANGEMENT_NIR);
            return privateFormatSupported && !monochromeSensor;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public enum Source {
        FRONT_CAMERA,
        BACK_CAMERA
    }

    /**
     * Callbacks arrive from the wrapped capturer's listener, and onCameraSwitched may carry a null
     * Source.
     */
    interface Listener {
        void onFirstFrameAvailable();
        void onCameraSwitched(Source source);
        void onError(String message);
    }
}
