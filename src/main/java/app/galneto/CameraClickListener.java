/*
 * Handles clicks on the built-in camera screen. One listener class serves three buttons, and the
 * action code passed at construction picks the behaviour: 0 closes the activity, 1 takes a photo,
 * and any other value starts or stops video recording. The photo and video paths read shared state
 * from BuiltInCameraActivity (cameraHolder, frameAnalyzer, recordingSession, executor,
 * mainHandler) and pass results to callbacks that run on activity.executor. Recording works as a
 * toggle: while activity.recordingSession is non-null a click closes it, otherwise a new session
 * is built and stored there.
 */
package app.galneto;

import android.media.MediaActionSound;
import android.media.MediaPlayer;
import android.view.View;

import androidx.core.content.ContextCompat;

import app.camera2.ActionCallback;

import com.miriza.sellerhelper.ui.camera.BuiltInCameraActivity;

import app.imageanalysis.CameraUseCases;
import output.FileOutputHandler;
import app.camera.SaveCallback;
import app.output.FileSource;
import app.camera.util.CameraUiUtils;
import video.FrameAnalyzer;
import video.RecordOptions;
import video.RecordSession;
import video.RecordSettings;
import video.VideoRecorder;

import java.io.File;

public final class CameraClickListener implements View.OnClickListener {
    /**
     * Selects the branch in onClick; every value other than 0 and 1 means the record toggle.
     */
    public final int action;
    public final BuiltInCameraActivity activity;

    public CameraClickListener(BuiltInCameraActivity builtInCameraActivity, int i) {
        this.action = i;
        this.activity = builtInCameraActivity;
    }

    @Override
    public final void onClick(View view) {
        BuiltInCameraActivity activity = this.activity;
        switch (this.action) {
            case 0:
                int i = BuiltInCameraActivity.initMarker;
                activity.finish();
                return;
            case 1:
                int i2 = BuiltInCameraActivity.initMarker;
                // A true result from showActivationPrompt ends the click without taking a photo;
                // only a false result lets the capture go ahead.
                if (!activity.showActivationPrompt("拍照")) {
                    CameraUseCases cameraUseCases = activity.cameraHolder;
                    if (cameraUseCases == null) {
                        CameraUiUtils.showToast(activity, "相机未就绪", false);
                        return;
                    }
                    try {
                        // getIdentifier returns 0 when no raw resource named capture exists, and
                        // MediaPlayer.create returns null when it cannot prepare one; either case
                        // leaves z false so the system shutter sound is used.
                        int identifier = activity.getResources().getIdentifier("capture", "raw", activity.getPackageName());
                        boolean z = true;
                        if (identifier != 0) {
                            MediaPlayer create = MediaPlayer.create(activity, identifier);
                            if (create != null) {
                                // Releases this one-shot player when playback finishes, so each
                                // click's player does not outlive its sound.
                                create.setOnCompletionListener(new PlayerReleaser(1));
                                create.start();
                            } else {
                                z = false;
                            }
                        } else {
                            z = false;
                        }
                        // Fall back to the system shutter sound when the bundled one is unavailable
                        if (!z) {
                            MediaActionSound mediaActionSound = new MediaActionSound();
                            mediaActionSound.load(0);
                            // The shutter click plays 0x28 = 40 ms after loading, and the mode-1
                            // task releases the MediaActionSound 1000 ms later, after the click
                            // has had time to play.
                            activity.mainHandler.postDelayed(new SoundPlayTask(mediaActionSound, 0), 0x28);
                            activity.mainHandler.postDelayed(new SoundPlayTask(mediaActionSound, 1), 1000);
                        }
                    } catch (Throwable unused) {
                    }
                    String createPhotoFilePath = CameraUiUtils.createPhotoFilePath(activity);
                    // SaveCallback receives the same path that was used for the FileSource, so it
                    // can report the file that was written.
                    cameraUseCases.takePicture(new FileSource(new File(createPhotoFilePath)), activity.executor, new SaveCallback(7, createPhotoFilePath, activity));
                    return;
                }
                return;
            default:
                VideoRecorder videoRecorder = activity.recordingSession;
                // A running recording can always be stopped; the activation prompt is checked only
                // when a new recording would start.
                if (videoRecorder != null || !activity.showActivationPrompt("录制")) {
                    FrameAnalyzer mediaRecorder = activity.frameAnalyzer;
                    if (mediaRecorder == null) {
                        CameraUiUtils.showToast(activity, "相机未就绪", false);
                        return;
                    }
                    if (videoRecorder != null) {
                        // This branch only closes the recorder and leaves the field set;
                        // RecordUiUpdater's stop mode is what sets recordingSession to null.
                        videoRecorder.close();
                        return;
                    }
                    String createVideoFilePath = CameraUiUtils.createVideoFilePath(activity);
                    FileOutputHandler fileOutputHandler = new FileOutputHandler(new File(createVideoFilePath));
                    RecordOptions buildOutputOptions = fileOutputHandler.buildOutputOptions();
                    RecordSession recordSession = new RecordSession(activity, (RecordSettings) mediaRecorder.getSettings(), buildOutputOptions);
                    // Audio is added only when RECORD_AUDIO is granted (0 is PERMISSION_GRANTED),
                    // so without the permission the recording still starts, without sound.
                    if (ContextCompat.checkSelfPermission(activity, "android.permission.RECORD_AUDIO") == 0) {
                        recordSession.enableAudio();
                    }
                    // Storing the returned recorder makes the next click see a non-null session
                    // and stop it.
                    activity.recordingSession = recordSession.start(activity.executor, new ActionCallback(1, activity, createVideoFilePath));
                    return;
                }
                return;
        }
    }
}
