/*
 * Wraps one of seven callback deliveries as a Runnable. kind picks the branch in run, and receiver
 * and data are cast to the types that branch needs. arg carries the int each callback takes, such
 * as a request code, capture id, sequence id or error code. Any kind outside 0 to 5, including
 * negative values, falls through to the device error branch.
 */
package app.camera.callback

import android.content.Intent
import android.content.IntentSender
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraDevice
import androidx.activity.result.ActivityResultRegistry
import androidx.camera.camera2.internal.compat.CameraDeviceCompat.StateCallbackExecutorWrapper
import androidx.camera.core.impl.CameraCaptureCallback
import androidx.camera.core.impl.CameraCaptureFailure
import androidx.camera.core.impl.CameraCaptureResult
import androidx.profileinstaller.DeviceProfileWriter
import app.camera.TaggedHandler
import app.session.RequestListener
import java.io.Serializable

/**
 * 统一任务：按 kind 分派到不同的回调。
 *   kind 0: DeviceProfileWriter 的监听器 onInstallResult(arg, data)    — receiver=写入器, data=结果
 *   kind 1: 按请求码把 TaggedHandler 携带的结果分发给已注册的回调       — receiver=结果注册表, data=TaggedHandler
 *   kind 2: 把 IntentSender 异常作为取消结果分发                       — receiver=结果注册表, data=cause
 *   kind 3: CameraCaptureCallback.onCaptureCompleted(arg, result)      — receiver=CameraCaptureCallback, data=result
 *   kind 4: CameraCaptureCallback.onCaptureFailed(arg, error)          — receiver=CameraCaptureCallback, data=error
 *   kind 5: CaptureCallback.onCaptureSequenceAborted(session, arg)     — receiver=RequestListener, data=session
 *   其余:   StateCallback.onError(device, arg)                         — receiver=StateCallbackExecutorWrapper, data=device
 */
class CameraActionTask private constructor(
    @JvmField val kind: Int,
    @JvmField val arg: Int,
    @JvmField val receiver: Any?,
    @JvmField val data: Any?,
) : Runnable {
    /**
     * Each branch casts without checking, so a receiver or data that doesn't match the kind throws
     * ClassCastException when the task runs, not when it is built.
     */
    override fun run() {
        when (kind) {
            0 -> (receiver as DeviceProfileWriter).listener.onInstallResult(arg, data as Serializable)
            1 -> {
                // The value dispatched is the handler's target, not the TaggedHandler itself; it
                // goes to the typed dispatchResult overload, keyed by arg as the request code.
                val tagged = data as TaggedHandler
                val result = tagged.target as Serializable
                val registry = receiver as ActivityResultRegistry
                // A request code with no registered key drops the result silently.
                // 回调尚未注册时 dispatchResult 暂存结果，等待注册后再分发
                registry.dispatchResult(arg, result)
            }
            // Builds the intent the intent-sender contract reads back: its request action plus the
            // SendIntentException under the contract's extra key.
            2 -> {
                val intent = Intent()
                    .setAction("androidx.activity.result.contract.action.INTENT_SENDER_REQUEST")
                    .putExtra(
                        "androidx.activity.result.contract.extra.SEND_INTENT_EXCEPTION",
                        data as IntentSender.SendIntentException
                    )
                (receiver as ActivityResultRegistry).dispatchResult(arg, 0, intent)
            }
            3 -> (receiver as CameraCaptureCallback).onCaptureCompleted(arg, data as CameraCaptureResult)
            4 -> (receiver as CameraCaptureCallback).onCaptureFailed(arg, data as CameraCaptureFailure)
            // The RequestListener's inner listener is cast to the platform CaptureCallback; data
            // supplies the session and arg is passed as the sequence id.
            5 -> ((receiver as RequestListener).listener as CameraCaptureSession.CaptureCallback)
                .onCaptureSequenceAborted(data as CameraCaptureSession, arg)
            else -> ((receiver as StateCallbackExecutorWrapper).callback as CameraDevice.StateCallback)
                .onError(data as CameraDevice, arg)
        }
    }

    // 各构造器按各自的参数顺序委托给主构造器
    constructor(receiver: DeviceProfileWriter, arg: Int, data: Serializable) : this(0, arg, receiver, data)

    /**
     * General form: the caller chooses kind, so this overload can build any branch, as long as
     * receiver and data fit that kind's casts.
     */
    constructor(receiver: Any?, arg: Int, kind: Int, data: Any?) : this(kind, arg, receiver, data)

    /**
     * CameraDevice and CameraCaptureSession are both AutoCloseable, which fits the data for the
     * kind 5 and fall-through branches.
     */
    constructor(receiver: Any?, data: AutoCloseable, arg: Int, kind: Int) : this(kind, arg, receiver, data)
}
