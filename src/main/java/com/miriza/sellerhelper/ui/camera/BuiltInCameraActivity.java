/*
 * Shows a built-in camera screen. onCreate inflates the layout, stores the preview, buttons and
 * status views in public fields, and attaches click and inset listeners. Only when camera
 * permission is granted does it request the camera provider, handing the future to a listener on
 * the main executor; otherwise it shows a toast. The public fields and handlers are shared with
 * helper objects built with this activity. onDestroy cancels the pending hint task, closes any
 * recording session and shuts down the executor.
 */
package com.miriza.sellerhelper.ui.camera;

import app.camera.ErrorNotice;
import app.camera.CallbackDispatcher;

import app.camera.util.CameraUiUtils;

import app.callbacks.DrainRunnable;

import app.galneto.CameraClickListener;
import app.galneto.PlayerReleaser;
import app.galneto.ToneReleaser;
import app.galneto.DialogClickHandler;

import video.VideoRecorder;
import video.FrameAnalyzer;

import android.Manifest;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.ToneGenerator;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.camera.view.PreviewView;

import com.google.android.material.button.MaterialButton;
import com.miriza.sellerhelper.R;

import base.BaseActivity;
import app.compat.AlertBuilder;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import text.StringUtils;

import app.imageanalysis.CameraUseCases;

import androidx.core.view.ViewCompat;

import app.auth2.AuthManager;

import androidx.core.content.ContextCompat;

import androidx.camera.lifecycle.ProcessCameraProvider;
import com.google.common.util.concurrent.ListenableFuture;

public final class BuiltInCameraActivity extends BaseActivity {

	public static final int STABILITY = 0;
	/** The other names the helpers read STABILITY by. */
	public static final int initMarker = STABILITY;
	public static final int DEFAULT_FLAGS = STABILITY;

	public PreviewView previewView;
	public MaterialButton recordButton;
	public MaterialButton photoButton;
	public TextView statusText;
	/** RecordUiUpdater's names: the recording dot, the elapsed time and the record button. */
	public View recordDot;
	public View recordTime;
	public TextView btnRecord;
	public View statusHint;

	public CameraUseCases cameraHolder;
	public FrameAnalyzer frameAnalyzer;
	public VideoRecorder recordingSession;

	public long recordStartTime;

	/**
	 * One worker thread, so submitted tasks run one at a time in submission order; it is shut down
	 * in onDestroy, after which it accepts no new tasks.
	 */
	public final ExecutorService executor = Executors.newSingleThreadExecutor();
	public final Handler mainHandler = new Handler(Looper.getMainLooper());
	/**
	 * Kept in a field so that onDestroy can pass this same instance to removeCallbacks, which
	 * matches posted tasks by identity.
	 */
	public final DrainRunnable hideHintTask = new DrainRunnable(this, 6);

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_builtin_camera);

		previewView = findViewById(R.id.builtinPreview);
		recordButton = findViewById(R.id.btnRecord);
		photoButton = findViewById(R.id.btnPhoto);
		statusText = findViewById(R.id.builtinStatusText);
		statusHint = findViewById(R.id.builtinStatusHint);
		recordDot = findViewById(R.id.recordDot);
		recordTime = findViewById(R.id.recordTime);
		// btnRecord and recordButton refer to the same view.
		btnRecord = recordButton;

		// All three listeners are the same class and differ only by the integer selector 0, 1 and
		// 2.
		findViewById(R.id.btnClose).setOnClickListener(new CameraClickListener(this, 0));
		photoButton.setOnClickListener(new CameraClickListener(this, 1));
		recordButton.setOnClickListener(new CameraClickListener(this, 2));

		ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.mainLayout), new CallbackDispatcher(this, 5));

		// Without camera permission the provider is never requested, so nothing is bound and the
		// screen shows only the toast.
		final int granted = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA);
		if (granted == PackageManager.PERMISSION_GRANTED) {
			// 获取相机 provider，就绪后在主线程回调
			final ListenableFuture<ProcessCameraProvider> futureHolder = CameraUiUtils.getCameraProvider(this);
			futureHolder.addListener(new ErrorNotice(9, futureHolder, this), ContextCompat.getMainExecutor(this));
		} else {
			CameraUiUtils.showToast(this, "未授予相机权限，无法使用内置相机", true);
		}
	}

	@Override
	public final void onDestroy() {
		super.onDestroy();
		// Drops any pending post of the hint task so it cannot run after the activity is gone.
		mainHandler.removeCallbacks(hideHintTask);
		// The session may be null, so it is closed only when present.
		if (recordingSession != null) recordingSession.close();
		// shutdown lets tasks already queued finish but rejects new ones.
		executor.shutdown();
	}

	public final void playBeep(final boolean isStart) {
		try {
			final SharedPreferences prefs = getApplicationContext().getApplicationContext()
				.getSharedPreferences("galneto_settings", MODE_PRIVATE);
			// The voice prompt setting defaults to enabled when it has never been saved.
			final boolean voicePromptEnabled = prefs.getBoolean("voice_prompt_enabled", true);

			final String rawName;
			// Picks one of four sound names: start with voice gives "dstart" and without voice
			// "ding"; stop with voice gives "dstop" and without voice "dingding".
			if (isStart) {
				rawName = voicePromptEnabled ? "dstart" : "ding";
			} else {
				rawName = voicePromptEnabled ? "dstop" : "dingding";
			}

			// getIdentifier returns 0 when no raw resource has that name, and the code then falls
			// through to the generated tone.
			final int resId = getResources().getIdentifier(rawName, "raw", getPackageName());
			if (resId != 0) {
				final MediaPlayer mp = MediaPlayer.create(this, resId);
				// create returns null when the player cannot be set up, which also falls through
				// to the tone; the return skips the tone once playback starts.
				if (mp != null) {
					mp.setOnCompletionListener(new PlayerReleaser(0));
					mp.start();
					return;
				}
			}
			// The fallback uses a 150 ms tone at volume 80 of 100 on the system stream, with a
			// different beep for start and stop.
			final int toneType = isStart ? ToneGenerator.TONE_PROP_BEEP : ToneGenerator.TONE_PROP_BEEP2;
			final ToneGenerator tg = new ToneGenerator(AudioManager.STREAM_SYSTEM, 80);
			tg.startTone(toneType, 150);
			// The generator goes to a task posted 300 ms later, twice the tone length, so the tone
			// has ended before that task runs.
			mainHandler.postDelayed(new ToneReleaser(tg, 0), 300L);
		} catch (final Throwable ignored) {
		}
	}

	public final boolean showActivationPrompt(final String context) {
		// Returns false right away when no activation is needed; true means the dialog was shown.
		if (!AuthManager.INSTANCE.needsActivation(this)) return false;
		final String orderSn = AuthManager.getOrderSn(this);
		// A null or blank order number gives the "not activated" text, and any other value gives
		// the "authorization expired" text; both embed the caller's context string.
		final String message = (orderSn == null || StringUtils.isBlank(orderSn))
			? "设备尚未激活，使用" + context + "前请先完成激活。是否进入激活界面？"
			: "授权已失效，使用" + context + "前请重新激活。是否进入激活界面？";
		final AlertBuilder builder = new AlertBuilder(this);
		builder.controller.title = "获取授权";
		builder.controller.message = message;
		builder.setPositiveButton("进入激活", new DialogClickHandler(this, 2));
		builder.setNegativeButton("取消", null);
		builder.show();
		return true;
	}

	public final void setRecordingStyle(final boolean isRecording) {
		if (isRecording) {
			// While recording, the button gets a solid red tint; otherwise the tint is cleared and
			// a translucent white stroke (alpha 0x66, about 40%) outlines it. The text stays white
			// in both cases.
			recordButton.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor("#FFD00000")));
			recordButton.setTextColor(Color.WHITE);
		} else {
			recordButton.setBackgroundTintList(null);
			recordButton.setStrokeColor(ColorStateList.valueOf(Color.parseColor("#66FFFFFF")));
			recordButton.setTextColor(Color.WHITE);
		}
	}

}
