/*
 * Holds three fixed string sets of lower-case identifiers, built once when the class is
 * initialised and shared through static fields.
 */
package app.uvc;

import app.camera.util.CameraUiUtils;

import intrinsics.Checks;

import java.util.Collections;
import java.util.Set;

// 兼容性处理所用的设备型号与芯片集合
public abstract class QuirkDevices {
    public static final Set pcamModels = CameraUiUtils.setOf(new String[]{"v1938ct", "pcam00"});
    public static final Set v2318Models;
    public static final Set mtkModels;

    static {
        // Collections.singleton returns an immutable one-element set.
        Set singleton = Collections.singleton("v2318a");
        Checks.checkNotNullExpressionValue(singleton, "singleton(...)");
        v2318Models = singleton;
        mtkModels = CameraUiUtils.setOf(new String[]{"mt6833", "mt6853", "mt6873"});
    }
}
