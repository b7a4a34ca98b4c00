/*
 * Receives USB device and camera state events from the camera helper, updates the engine's shared
 * state (cameraOpened, frameWidth, frameHeight) and posts tasks describing each event through
 * engine.runOnMainThread. On device open it applies native preview flags and then opens the camera
 * unless a session is already marked open. On camera open it either keeps the native default mode
 * or negotiates a preview size from the supported list, switches to it if it differs, and then
 * calls startPreview, addSurface and setFrameCallback in that order before recording the frame
 * size. The cameraOpened flag keeps duplicate open and close events from being handled twice, and
 * the private helpers rank sizes by dimensions, area and fps.
 */
package app.uvc;

import A.TaggedRunnable;
import app.camera.TaggedHandler;

import app.crash.Logger;
import logging.LogHolder;

import android.hardware.usb.UsbDevice;
import android.view.Surface;

import com.herohan.uvcapp.CameraException;
import com.herohan.uvcapp.CameraHelper;
import com.herohan.uvcapp.ICameraHelper;
import com.serenegiant.usb.Size;

import java.util.ArrayList;
import java.util.List;

/**
 * USB/摄像头状态回调：把设备与相机的各个状态事件转交给 {@link UvcEngine}，
 * 并在相机打开时协商预览尺寸、开流。
 */
public final class UsbStateCallback implements ICameraHelper.StateCallback {
    /**
     * The engine serves as the shared state: the callbacks read cameraHelper, previewSurface and
     * the target width, height and fps, and write cameraOpened and the frame dimensions.
     */
    public final UvcEngine engine;

    public UsbStateCallback(UvcEngine engine) {
        this.engine = engine;
    }

    @Override
    public void onAttach(UsbDevice device) {
        // The listener is read once into a local, so the null check and the posted runnable use
        // the same reference; this event is posted straight to mainHandler.
        TaggedHandler listener = engine.frameListener;
        if (listener != null) {
            engine.mainHandler.post(new TaggedRunnable(5, listener, device));
        }
    }

    @Override
    public void onDeviceOpen(UsbDevice device, boolean isFirstOpen) {
        // The main-thread notification is queued before the flags are set and the camera is opened
        // on this callback thread.
        engine.runOnMainThread(new UsbDeviceOpenTask(engine, device, isFirstOpen));
        try {
            CameraHelper cameraHelper = engine.cameraHelper;
            if (cameraHelper != null) {
                // The flags are applied before openCamera so they are already set when the camera
                // opens; if setting them fails, the failure is only logged and opening still goes
                // ahead.
                cameraHelper.setNativePreviewConfigFlags(7);
            }
            // For the value 7, the log reads "flags=0x7".
            String hex = Integer.toString(7, 16);
            Logger.logD("CAM", "UvcEngine.onDeviceOpen",
                    "setNativePreviewConfigFlags flags=0x" + hex + " (带宽修正+bulk alt0+bulk自适应) OK");
        } catch (Throwable t) {
            Logger.logD("CAM", "UvcEngine.onDeviceOpen", "setNativePreviewConfigFlags FAILED: " + LogHolder.describe(t));
        }
        // Skips openCamera when a preview session is already marked open.
        if (!engine.cameraOpened) {
            try {
                CameraHelper cameraHelper = engine.cameraHelper;
                if (cameraHelper != null) {
                    cameraHelper.openCamera();
                }
            } catch (Throwable t) {
                // An openCamera failure is reported to the main thread together with the device
                // and the throwable.
                engine.runOnMainThread(new DeferredCallback(engine, device, t));
            }
        }
    }

    @Override
    public void onDeviceClose(UsbDevice device) {
        // Cleared without the guard that onCameraClose uses, so the next onCameraOpen negotiates
        // again.
        engine.cameraOpened = false;
        engine.runOnMainThread(new PermissionCancelTask(engine, device, 2));
    }

    @Override
    public void onCameraOpen(UsbDevice device) {
        // A repeated onCameraOpen after setup returns at once; both paths below set the flag only
        // after the preview has been started.
        if (engine.cameraOpened) {
            return;
        }

        CameraHelper previewHelper = engine.cameraHelper;
        // Read before any setPreviewSize call, so it holds the camera's current mode; it is used
        // for the switch comparison and for the forceDefaultSize report.
        Size currentPreviewSize = previewHelper != null ? previewHelper.getPreviewSize() : null;

        // 诊断日志：打印设备真实的 supportedSizeList 与目标尺寸
        try {
            // The log-only query sits in its own try, so a failing list query cannot stop the
            // preview from starting; each entry is logged like "640x480@30/t1".
            CameraHelper sizeHelper = engine.cameraHelper;
            List<Size> supportedSizes = sizeHelper != null ? sizeHelper.getSupportedSizeList() : null;
            if (supportedSizes != null) {
                StringBuilder sizesDesc = new StringBuilder();
                boolean first = true;
                for (Size size : supportedSizes) {
                    if (!first) {
                        sizesDesc.append(",");
                    }
                    first = false;
                    sizesDesc.append(size.width).append("x").append(size.height)
                            .append("@").append(size.fps).append("/t").append(size.type);
                }
                Logger.logD("CAM", "UvcEngine.onCameraOpen",
                        "supportedSizes [" + sizesDesc + "] forceYuyv=false "
                        + "forceDefaultSize=" + engine.forceDefaultSize + " target="
                        + engine.width + "x" + engine.height + "@" + engine.fps);
            }
        } catch (Throwable t) {
            Logger.logD("CAM", "UvcEngine.onCameraOpen", "log supportedSizeList failed: " + LogHolder.describe(t));
        }

        if (engine.forceDefaultSize) {
            // 强制「native 默认档」模式 — 跳过 setPreviewSize
            Integer currentW = currentPreviewSize != null ? Integer.valueOf(currentPreviewSize.width) : null;
            Integer currentH = currentPreviewSize != null ? Integer.valueOf(currentPreviewSize.height) : null;
            Integer currentFps = currentPreviewSize != null ? Integer.valueOf(currentPreviewSize.fps) : null;
            Logger.logD("CAM", "UvcEngine.onCameraOpen",
                    "forceDefaultSize=true，跳过 setPreviewSize 用 native 默认档 current="
                    + currentW + "x" + currentH + "@" + currentFps);
            // 仍然要 startPreview + addSurface + setFrameCallback
            try {
                CameraHelper cameraHelper = engine.cameraHelper;
                if (cameraHelper != null) {
                    cameraHelper.startPreview();
                }
                Surface surface = engine.previewSurface;
                if (surface != null) {
                    CameraHelper surfaceHelper = engine.cameraHelper;
                    if (surfaceHelper != null) {
                        surfaceHelper.addSurface(surface, false);
                    }
                }
                CameraHelper callbackHelper = engine.cameraHelper;
                if (callbackHelper != null) {
                    callbackHelper.setFrameCallback(engine.inputHandler, 3);
                }
            } catch (Throwable t) {
                Logger.logD("CAM", "UvcEngine.onCameraOpen", "forceDefaultSize startPreview FAILED: " + LogHolder.describe(t));
            }
            // 用 currentPreviewSize 作为实际格式回报
            int actualW = currentPreviewSize != null ? currentPreviewSize.width : engine.width;
            int actualH = currentPreviewSize != null ? currentPreviewSize.height : engine.height;
            engine.frameWidth = actualW;
            engine.frameHeight = actualH;
            engine.cameraOpened = true;
            // This path passes 0 as the last argument, and the negotiated path at the end passes
            // 1.
            engine.runOnMainThread(new PreviewStartTask(engine, device, actualW, actualH, currentPreviewSize, 0));
            return;
        }

        // 寻找匹配尺寸：宽高精确匹配 > 不超过目标的最大面积 > 最小面积，再按 fps 挑选
        List<Size> supportedSizes;
        // The list is queried again; a failure counts as no list, so chosenSize stays null and the
        // current size is kept.
        try {
            CameraHelper sizeHelper = engine.cameraHelper;
            supportedSizes = sizeHelper != null ? sizeHelper.getSupportedSizeList() : null;
        } catch (Throwable t) {
            supportedSizes = null;
        }
        int targetW = engine.width;
        int targetH = engine.height;
        int targetFps = engine.fps;

        Size chosenSize = null;
        if (supportedSizes != null && !supportedSizes.isEmpty()) {
            // 只保留 type == 1 的尺寸；一个都没有时用全部
            List<Size> candidates = new ArrayList<>();
            for (Size size : supportedSizes) {
                if (size.type == 1) {
                    candidates.add(size);
                }
            }
            if (candidates.isEmpty()) {
                candidates = supportedSizes;
            }
            Size best = null;
            // 1. 精确匹配
            List<Size> exactSizes = filterByDims(candidates, targetW, targetH);
            if (!exactSizes.isEmpty()) {
                best = pickByFps(exactSizes, targetFps);
            }
            // 2. 找最接近的：不超过目标的最大面积，否则取最小面积
            if (best == null) {
                // Collects sizes that fit within the target in both dimensions. Example: for
                // target 1280x720 and candidates 1920x1080, 640x480 and 320x240, the fitting ones
                // are 640x480 and 320x240, and maxByArea picks 640x480; for target 160x120 nothing
                // fits, so minByArea picks 320x240.
                List<Size> betterSizes = new ArrayList<>();
                for (Size size : candidates) {
                    if (size.width <= targetW && size.height <= targetH) {
                        betterSizes.add(size);
                    }
                }
                Size fallback = maxByArea(betterSizes);
                if (fallback == null) {
                    fallback = minByArea(candidates);
                }
                if (fallback != null) {
                    // Several entries can share the fallback's dimensions with different fps, so
                    // they are filtered again and pickByFps chooses among them; the list holds at
                    // least the fallback itself, so best is non-null here.
                    List<Size> sameDims = filterByDims(candidates, fallback.width, fallback.height);
                    best = pickByFps(sameDims, targetFps);
                }
            }
            chosenSize = best;
        }

        // 关键：如果选中的尺寸和当前 previewSize 不同，要主动 setPreviewSize 切换
        boolean needSwitch = chosenSize != null
                && (currentPreviewSize == null || chosenSize.width != currentPreviewSize.width
                || chosenSize.height != currentPreviewSize.height
                || chosenSize.type != currentPreviewSize.type
                || chosenSize.fps != currentPreviewSize.fps);
        // With no switch, either nothing was chosen or the chosen size matches the current one on
        // every compared field, so the current size is reported.
        Size actualSize = needSwitch ? chosenSize : (currentPreviewSize != null ? currentPreviewSize : chosenSize);

        Integer currentW = currentPreviewSize != null ? Integer.valueOf(currentPreviewSize.width) : null;
        Integer currentH = currentPreviewSize != null ? Integer.valueOf(currentPreviewSize.height) : null;
        Integer currentFps = currentPreviewSize != null ? Integer.valueOf(currentPreviewSize.fps) : null;
        Integer chosenW = chosenSize != null ? Integer.valueOf(chosenSize.width) : null;
        Integer chosenH = chosenSize != null ? Integer.valueOf(chosenSize.height) : null;
        Integer chosenFps = chosenSize != null ? Integer.valueOf(chosenSize.fps) : null;
        Integer chosenType = chosenSize != null ? Integer.valueOf(chosenSize.type) : null;
        Logger.logD("CAM", "UvcEngine.onCameraOpen",
                "negotiate current=" + currentW + "x" + currentH + "@" + currentFps + " "
                + "chosen=" + chosenW + "x" + chosenH + "@" + chosenFps + " type=" + chosenType + " "
                + "switch=" + needSwitch);

        // 切换尺寸后开流：setPreviewSize 在 startPreview 之前
        try {
            if (needSwitch && chosenSize != null) {
                CameraHelper switchHelper = engine.cameraHelper;
                if (switchHelper != null) {
                    switchHelper.setPreviewSize(chosenSize);
                }
            }
            CameraHelper cameraHelper = engine.cameraHelper;
            if (cameraHelper != null) {
                cameraHelper.startPreview();
            }
            // addSurface 在 startPreview 之后
            Surface surface = engine.previewSurface;
            if (surface != null) {
                CameraHelper surfaceHelper = engine.cameraHelper;
                if (surfaceHelper != null) {
                    surfaceHelper.addSurface(surface, false);
                }
            }
            // FrameCallback 在 startPreview 之后设置
            CameraHelper callbackHelper = engine.cameraHelper;
            if (callbackHelper != null) {
                callbackHelper.setFrameCallback(engine.inputHandler, 3);
            }
        } catch (Throwable t) {
            Logger.logD("CAM", "UvcEngine.onCameraOpen", "setPreviewSize/startPreview FAILED: " + LogHolder.describe(t));
        }

        // Falls back to the engine target when no size was chosen and no current size was known.
        int finalW = actualSize != null ? actualSize.width : engine.width;
        int finalH = actualSize != null ? actualSize.height : engine.height;
        engine.frameWidth = finalW;
        engine.frameHeight = finalH;

        engine.cameraOpened = true;
        engine.runOnMainThread(new PreviewStartTask(engine, device, finalW, finalH, actualSize, 1));
    }

    @Override
    public void onCameraClose(UsbDevice device) {
        // A close without a prior open does nothing; otherwise the frame size is reset to 0x0
        // before the task is posted.
        if (!engine.cameraOpened) {
            return;
        }
        engine.cameraOpened = false;
        engine.frameWidth = 0;
        engine.frameHeight = 0;
        engine.runOnMainThread(new UsbSessionTask(engine, device, 0));
    }

    @Override
    public void onDetach(UsbDevice device) {
        engine.cameraOpened = false;
        // Unlike onCameraClose, this clears the flag without a guard and leaves frameWidth and
        // frameHeight unchanged; the session task gets 1 here and 0 on close.
        engine.runOnMainThread(new UsbSessionTask(engine, device, 1));
    }

    @Override
    public void onCancel(UsbDevice device) {
        engine.runOnMainThread(new PermissionCancelTask(engine, device, 1));
    }

    @Override
    public void onError(UsbDevice device, CameraException e) {
        // A busy camera is flagged separately so the open task can tell it apart from other open
        // errors.
        boolean isBusy = e.getCode() == CameraException.CAMERA_OPEN_ERROR_BUSY;
        engine.runOnMainThread(new UsbDeviceOpenTask(engine, device, e, isBusy));
    }

    /**
     * Keeps list order and returns an empty list, not null, when nothing matches.
     */
    private static List<Size> filterByDims(List<Size> sizes, int width, int height) {
        List<Size> result = new ArrayList<>();
        for (Size size : sizes) {
            if (size.width == width && size.height == height) {
                result.add(size);
            }
        }
        return result;
    }

    // 精确 fps > 不超过目标的最大 fps > 最大 fps
    private static Size pickByFps(List<Size> sizes, int targetFps) {
        // The first exact match in list order wins. Example: for fps 15, 30 and 60, target 25 has
        // no exact match, so the lower set {15} gives 15; target 10 leaves the lower set empty, so
        // the highest, 60, is used. An empty input returns null.
        for (Size size : sizes) {
            if (size.fps == targetFps) {
                return size;
            }
        }
        List<Size> lowerFps = new ArrayList<>();
        for (Size size : sizes) {
            if (size.fps <= targetFps) {
                lowerFps.add(size);
            }
        }
        Size best = maxByFps(lowerFps);
        return best != null ? best : maxByFps(sizes);
    }

    private static Size maxByFps(List<Size> sizes) {
        Size best = null;
        for (Size size : sizes) {
            // The strict comparison keeps the first of equal-fps entries.
            if (best == null || best.fps < size.fps) {
                best = size;
            }
        }
        return best;
    }

    private static Size maxByArea(List<Size> sizes) {
        Size best = null;
        // The area is computed as long so width times height cannot overflow int; the starting 0
        // is never compared because the first size is taken through the null check, and ties keep
        // the first entry.
        long bestArea = 0;
        for (Size size : sizes) {
            long area = (long) size.width * size.height;
            if (best == null || bestArea < area) {
                best = size;
                bestArea = area;
            }
        }
        return best;
    }

    private static Size minByArea(List<Size> sizes) {
        Size best = null;
        long bestArea = 0;
        for (Size size : sizes) {
            long area = (long) size.width * size.height;
            // Mirrors maxByArea with the comparison reversed, returning the first smallest-area
            // entry, or null for an empty list.
            if (best == null || bestArea > area) {
                best = size;
                bestArea = area;
            }
        }
        return best;
    }
}
