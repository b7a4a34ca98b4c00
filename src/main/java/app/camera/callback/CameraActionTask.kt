package app.camera.callback

import android.content.Intent
import android.content.IntentSender
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraDevice
import androidx.activity.i_2
import androidx.activity.result.ActivityResultCallback
import app.camera.DecodeResult
import app.camera.SessionResult
import app.camera.TaggedHandler
import app.camera.session.DeviceStateHolder
import app.camera.session.RequestListener
import app.decode.DecodeOutput
import java.io.Serializable

/**
 * 统一任务：按 kind 分派到不同的回调。
 *   kind 0: FrameBroadcaster 的监听器 onInstallResult(arg, data)        — receiver=广播器, data=结果
 *   kind 1: 按请求码把 TaggedHandler 携带的结果分发给已注册的回调       — receiver=结果注册表, data=TaggedHandler
 *   kind 2: 把 IntentSender 异常作为取消结果分发                       — receiver=结果注册表, data=cause
 *   kind 3: DecodeResult.deliverResult(arg, result)                    — receiver=DecodeResult, data=result
 *   kind 4: DecodeResult.deliverError(arg, error)                      — receiver=DecodeResult, data=error
 *   kind 5: CaptureCallback.onCaptureSequenceAborted(session, arg)     — receiver=RequestListener, data=session
 *   其余:   StateCallback.onError(device, arg)                         — receiver=DeviceStateHolder, data=device
 */
class CameraActionTask private constructor(
    @JvmField val kind: Int,
    @JvmField val arg: Int,
    @JvmField val receiver: Any?,
    @JvmField val data: Any?,
) : Runnable {
    /**
     * Each kind expects a specific receiver and data type, listed above. A mismatch throws
     * ClassCastException here, on whichever thread runs the task.
     */
    override fun run() {
        when (kind) {
            0 -> (receiver as FrameBroadcaster).listener.onInstallResult(arg, data as Serializable)
            1 -> {
                val tagged = data as TaggedHandler
                val result = tagged.target as Serializable
                val registry = receiver as i_2
                // A request code with no registered key drops the result silently.
                val key = registry.rcToKey[arg]
                if (key != null) {
                    val callback = registry.keyToCallback[key]?.callback
                    if (callback == null) {
                        // 回调尚未注册：暂存结果，等待注册后再分发
                        registry.pendingResults.remove(key)
                        // The raw pending entry is removed first, so only the parsed result stays
                        // stored for this key.
                        registry.parsedPendingResults[key] = result
                    } else {
                        @Suppress("UNCHECKED_CAST")
                        val typedCallback = callback as ActivityResultCallback<Any?>
                        // The callback fires only while the key is still in launchedKeys. Removing
                        // it makes delivery one-shot, so a repeated dispatch for the same key is
                        // ignored.
                        if (registry.launchedKeys.remove(key)) {
                            typedCallback.onActivityResult(result)
                        }
                    }
                }
            }
            2 -> {
                // Result code 0 is Activity.RESULT_CANCELED. The action and extra strings must
                // match the androidx IntentSender contract, or the exception won't be found in the
                // result.
                val intent = Intent()
                    .setAction("androidx.activity.result.contract.action.INTENT_SENDER_REQUEST")
                    .putExtra(
                        "androidx.activity.result.contract.extra.SEND_INTENT_EXCEPTION",
                        data as IntentSender.SendIntentException
                    )
                (receiver as i_2).dispatchResult(arg, 0, intent)
            }
            3 -> (receiver as DecodeResult).deliverResult(arg, data as DecodeOutput)
            4 -> (receiver as DecodeResult).deliverError(arg, data as SessionResult)
            // Here arg is the sequence id. In the branch below it is the device error code.
            5 -> ((receiver as RequestListener).callback as CameraCaptureSession.CaptureCallback)
                .onCaptureSequenceAborted(data as CameraCaptureSession, arg)
            else -> ((receiver as DeviceStateHolder).callback as CameraDevice.StateCallback)
                .onError(data as CameraDevice, arg)
        }
    }

    // 各构造器按各自的参数顺序委托给主构造器
    constructor(receiver: FrameBroadcaster, arg: Int, data: Serializable) : this(0, arg, receiver, data)

    /**
     * kind and arg are both Int, so swapping them compiles but dispatches to the wrong branch.
     */
    constructor(receiver: Any?, arg: Int, kind: Int, data: Any?) : this(kind, arg, receiver, data)

    /**
     * CameraCaptureSession and CameraDevice are AutoCloseable, so this overload serves kind 5 and
     * the default branch.
     */
    constructor(receiver: Any?, data: AutoCloseable, arg: Int, kind: Int) : this(kind, arg, receiver, data)
}
