/*
 * Holds the views of the inflated camera_layout, looked up once by id in the private constructor
 * and exposed as final fields. Many fields are aliases: they are filled from the same id as
 * another field, so they hold the same View object, and a change made through one shows through
 * the others. inflate inflates without attaching and adds the view to parent itself when asked.
 * bind checks only that the root is a ConstraintLayout, and a field whose id is absent from the
 * layout is left null.
 */
package app.databinding;

import android.view.LayoutInflater;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import androidx.camera.view.PreviewView;
import androidx.constraintlayout.widget.ConstraintLayout;
import com.google.android.material.button.MaterialButton;
import com.miriza.sellerhelper.R;

/**
 * View binding for layout {@code camera_layout}: one field per name the camera tab's code uses for
 * a view. Names that stand for one control share its view (see the layout's header).
 */
public final class CameraLayoutBinding {
    public final ConstraintLayout root;
    /**
     * rootLayout is the same object as root.
     */
    public final ConstraintLayout rootLayout;
    public final LinearLayout statusPanel;
    public final TextView tvStatus;
    public final TextView tvOkName;
    public final TextView modeLabel;
    /**
     * The view found by the resolutionButton id is also btnBack and resolutionText, so a click
     * listener or label set through any of the three replaces the others'.
     */
    public final MaterialButton resolutionButton;
    public final MaterialButton hdButton;
    /**
     * The view found by the fullscreenButton id is also captureButton.
     */
    public final MaterialButton fullscreenButton;
    public final TextView hintText;
    public final FrameLayout previewContainer;
    public final FrameLayout container;
    /**
     * previewTexture and usbPreview hold the same TextureView.
     */
    public final TextureView previewTexture;
    /**
     * cameraPreview, viewFinder and previewView all hold the same PreviewView.
     */
    public final PreviewView cameraPreview;
    public final ImageView freezeFrame;
    /**
     * scanFrame, scanFrameOverlay and scanOverlay are one view.
     */
    public final View scanFrame;
    public final View previewOverlay;
    public final View touchInterceptor;
    /**
     * loadingView is also connectingProgress.
     */
    public final ProgressBar loadingView;
    public final TextView authBanner;
    public final TextView activationOverlay;
    public final TextView statusOverlay;
    public final TextView debugOverlay;
    public final View recordingIndicator;
    public final View recordIndicator;
    public final TextView tvTimer;
    /**
     * fullscreenOverlay, topControlPanel and fullscreenControls are one LinearLayout, found by the
     * topControlPanel id, so showing or hiding any of them changes all three.
     */
    public final LinearLayout fullscreenOverlay;
    public final LinearLayout fullscreenStatusBar;
    public final TextView tvFullStatus;
    public final TextView tvFullOkName;
    public final TextView clockText;
    public final TextView batteryText;
    public final LinearLayout topControlPanel;
    public final MaterialButton fullscreenExitButton;
    public final View accentView;
    public final TextView hintView;
    public final LinearLayout hintBar;
    public final LinearLayout hintLayout;
    public final TextView statusBanner;
    public final View indicatorA;
    public final View indicatorB;
    public final View indicatorC;
    public final LinearLayout controlPanel;
    public final LinearLayout controlsOverlay;
    /**
     * normalControls is the controlsOverlay view, not a separate layout.
     */
    public final LinearLayout normalControls;
    public final MaterialButton btnConnect;
    /**
     * btnCloseCamera is also btnClose and btnSeventh.
     */
    public final MaterialButton btnCloseCamera;
    public final MaterialButton btnRecord;
    public final MaterialButton btnPhoto;
    public final MaterialButton btnCapture;
    /**
     * btnSwitch is also scanButton and btnFirst.
     */
    public final MaterialButton btnSwitch;
    public final MaterialButton btnMirror;
    public final MaterialButton btnResolution;
    public final MaterialButton btnBack;
    public final MaterialButton btnExit;
    public final MaterialButton btnSettings;
    /**
     * btnFullscreen is also btnTag and btnFifth.
     */
    public final MaterialButton btnFullscreen;
    public final MaterialButton btnTag;
    public final MaterialButton btnClose;
    public final MaterialButton btnMore;
    public final MaterialButton btnFlash;
    public final MaterialButton btnSwitchCamera;
    public final MaterialButton scanButton;
    public final MaterialButton actionButton;
    public final LinearLayout settingsPanel;
    public final LinearLayout fullscreenControls;
    /**
     * captureButton is the fullscreenButton view, not btnCapture. recordButton, in contrast, has
     * its own id separate from btnRecord.
     */
    public final MaterialButton captureButton;
    public final MaterialButton recordButton;
    public final LinearLayout centerBar;
    /**
     * btnSeventh to btnTenth have no ids of their own: in order they are btnCloseCamera,
     * btnRecord, btnExit and btnSwitchCamera.
     */
    public final MaterialButton btnSeventh;
    public final MaterialButton btnEighth;
    public final MaterialButton btnNinth;
    public final MaterialButton btnTenth;
    public final LinearLayout buttonBar;
    /**
     * btnFirst to btnSixth are, in order, btnSwitch, btnMirror, btnSettings, btnCapture,
     * btnFullscreen and btnResolution.
     */
    public final MaterialButton btnFirst;
    public final MaterialButton btnSecond;
    public final MaterialButton btnThird;
    public final MaterialButton btnFourth;
    public final MaterialButton btnFifth;
    public final MaterialButton btnSixth;
    public final TextureView usbPreview;
    public final PreviewView viewFinder;
    public final PreviewView previewView;
    public final View scanFrameOverlay;
    public final View scanOverlay;
    public final ProgressBar connectingProgress;
    public final MaterialButton resolutionText;

    /**
     * Each findViewById walks the tree under root. A field whose id is not in the layout stays
     * null rather than failing here, so a missing view shows up later, at its first use.
     */
    private CameraLayoutBinding(ConstraintLayout root) {
        this.root = root;
        this.rootLayout = root;
        this.statusPanel = root.findViewById(R.id.statusPanel);
        this.tvStatus = root.findViewById(R.id.tvStatus);
        this.tvOkName = root.findViewById(R.id.tvOkName);
        this.modeLabel = root.findViewById(R.id.modeLabel);
        this.resolutionButton = root.findViewById(R.id.resolutionButton);
        this.hdButton = root.findViewById(R.id.hdButton);
        this.fullscreenButton = root.findViewById(R.id.fullscreenButton);
        this.hintText = root.findViewById(R.id.hintText);
        this.previewContainer = root.findViewById(R.id.previewContainer);
        this.container = root.findViewById(R.id.container);
        this.previewTexture = root.findViewById(R.id.previewTexture);
        this.cameraPreview = root.findViewById(R.id.cameraPreview);
        this.freezeFrame = root.findViewById(R.id.freezeFrame);
        this.scanFrame = root.findViewById(R.id.scanFrame);
        this.previewOverlay = root.findViewById(R.id.previewOverlay);
        this.touchInterceptor = root.findViewById(R.id.touchInterceptor);
        this.loadingView = root.findViewById(R.id.loadingView);
        this.authBanner = root.findViewById(R.id.authBanner);
        this.activationOverlay = root.findViewById(R.id.activationOverlay);
        this.statusOverlay = root.findViewById(R.id.statusOverlay);
        this.debugOverlay = root.findViewById(R.id.debugOverlay);
        this.recordingIndicator = root.findViewById(R.id.recordingIndicator);
        this.recordIndicator = root.findViewById(R.id.recordIndicator);
        this.tvTimer = root.findViewById(R.id.tvTimer);
        this.fullscreenOverlay = root.findViewById(R.id.topControlPanel);
        this.fullscreenStatusBar = root.findViewById(R.id.fullscreenStatusBar);
        this.tvFullStatus = root.findViewById(R.id.tvFullStatus);
        this.tvFullOkName = root.findViewById(R.id.tvFullOkName);
        this.clockText = root.findViewById(R.id.clockText);
        this.batteryText = root.findViewById(R.id.batteryText);
        this.topControlPanel = root.findViewById(R.id.topControlPanel);
        this.fullscreenExitButton = root.findViewById(R.id.fullscreenExitButton);
        this.accentView = root.findViewById(R.id.accentView);
        this.hintView = root.findViewById(R.id.hintView);
        this.hintBar = root.findViewById(R.id.hintBar);
        this.hintLayout = root.findViewById(R.id.hintLayout);
        this.statusBanner = root.findViewById(R.id.statusBanner);
        this.indicatorA = root.findViewById(R.id.indicatorA);
        this.indicatorB = root.findViewById(R.id.indicatorB);
        this.indicatorC = root.findViewById(R.id.indicatorC);
        this.controlPanel = root.findViewById(R.id.controlPanel);
        this.controlsOverlay = root.findViewById(R.id.controlsOverlay);
        this.normalControls = root.findViewById(R.id.controlsOverlay);
        this.btnConnect = root.findViewById(R.id.btnConnect);
        this.btnCloseCamera = root.findViewById(R.id.btnCloseCamera);
        this.btnRecord = root.findViewById(R.id.btnRecord);
        this.btnPhoto = root.findViewById(R.id.btnPhoto);
        this.btnCapture = root.findViewById(R.id.btnCapture);
        this.btnSwitch = root.findViewById(R.id.btnSwitch);
        this.btnMirror = root.findViewById(R.id.btnMirror);
        this.btnResolution = root.findViewById(R.id.btnResolution);
        this.btnBack = root.findViewById(R.id.resolutionButton);
        this.btnExit = root.findViewById(R.id.btnExit);
        this.btnSettings = root.findViewById(R.id.btnSettings);
        this.btnFullscreen = root.findViewById(R.id.btnFullscreen);
        this.btnTag = root.findViewById(R.id.btnFullscreen);
        this.btnClose = root.findViewById(R.id.btnCloseCamera);
        this.btnMore = root.findViewById(R.id.btnMore);
        this.btnFlash = root.findViewById(R.id.btnFlash);
        this.btnSwitchCamera = root.findViewById(R.id.btnSwitchCamera);
        this.scanButton = root.findViewById(R.id.btnSwitch);
        this.actionButton = root.findViewById(R.id.actionButton);
        this.settingsPanel = root.findViewById(R.id.settingsPanel);
        this.fullscreenControls = root.findViewById(R.id.topControlPanel);
        this.captureButton = root.findViewById(R.id.fullscreenButton);
        this.recordButton = root.findViewById(R.id.recordButton);
        this.centerBar = root.findViewById(R.id.centerBar);
        this.btnSeventh = root.findViewById(R.id.btnCloseCamera);
        this.btnEighth = root.findViewById(R.id.btnRecord);
        this.btnNinth = root.findViewById(R.id.btnExit);
        this.btnTenth = root.findViewById(R.id.btnSwitchCamera);
        this.buttonBar = root.findViewById(R.id.buttonBar);
        this.btnFirst = root.findViewById(R.id.btnSwitch);
        this.btnSecond = root.findViewById(R.id.btnMirror);
        this.btnThird = root.findViewById(R.id.btnSettings);
        this.btnFourth = root.findViewById(R.id.btnCapture);
        this.btnFifth = root.findViewById(R.id.btnFullscreen);
        this.btnSixth = root.findViewById(R.id.btnResolution);
        this.usbPreview = root.findViewById(R.id.previewTexture);
        this.viewFinder = root.findViewById(R.id.cameraPreview);
        this.previewView = root.findViewById(R.id.cameraPreview);
        this.scanFrameOverlay = root.findViewById(R.id.scanFrame);
        this.scanOverlay = root.findViewById(R.id.scanFrame);
        this.connectingProgress = root.findViewById(R.id.loadingView);
        this.resolutionText = root.findViewById(R.id.resolutionButton);
    }

    public ConstraintLayout getRoot() {
        return root;
    }

    public static CameraLayoutBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // Inflating with attachToRoot false and adding the view afterwards means the binding
        // always wraps the layout's own root rather than parent, while parent still supplies the
        // layout params.
        View view = inflater.inflate(R.layout.camera_layout, parent, false);
        // With attachToParent true, parent must be non-null, since addView is called on it.
        if (attachToParent) {
            parent.addView(view);
        }
        return bind(view);
    }

    public static CameraLayoutBinding inflate(LayoutInflater inflater) {
        // With no parent, the root gets no layout params from a container and is not attached to
        // anything.
        return inflate(inflater, null, false);
    }

    public static CameraLayoutBinding bind(View view) {
        // Any other root, null included, is rejected with a NullPointerException carrying this
        // message before any lookup is made.
        if (!(view instanceof ConstraintLayout)) {
            throw new NullPointerException("camera_layout root is not a ConstraintLayout");
        }
        return new CameraLayoutBinding((ConstraintLayout) view);
    }
}
