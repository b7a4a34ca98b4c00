/*
 * Chooses one of three androidx result contracts when it is built and delegates every call to it,
 * so a single registered class covers permission requests and activity launches. The chosen
 * contract builds the intents unchanged. Results from both the synchronous path and the launched
 * path go through wrap, which turns an ActivityResult into b.a_2 and leaves the permission map or
 * Boolean as it is.
 */
package androidx.fragment.app;

import android.content.Context;
import android.content.Intent;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.contract.ActivityResultContract;
import androidx.activity.result.contract.ActivityResultContracts;

/**
 * The ActivityResultContracts the app registers, merged under one short name by kind:
 * 1 RequestMultiplePermissions (String[] in, Map of grants out), 2 RequestPermission (String in,
 * Boolean out), any other kind StartActivityForResult (Intent in, a b.a_2 result out).
 */
@SuppressWarnings({"unchecked", "rawtypes"})
public final class b0_2 extends ActivityResultContract<Object, Object> {
    public final int kind;
    private final ActivityResultContract contract;

    public b0_2(int kind) {
        this.kind = kind;
        // Any kind other than 1 or 2, including 0 or a negative value, gets
        // StartActivityForResult.
        switch (kind) {
            case 1:
                contract = new ActivityResultContracts.RequestMultiplePermissions();
                break;
            case 2:
                contract = new ActivityResultContracts.RequestPermission();
                break;
            default:
                contract = new ActivityResultContracts.StartActivityForResult();
                break;
        }
    }

    @Override
    public Intent createIntent(Context context, Object input) {
        return contract.createIntent(context, input);
    }

    @Override
    public SynchronousResult<Object> getSynchronousResult(Context context, Object input) {
        SynchronousResult result = contract.getSynchronousResult(context, input);
        // Null means the contract cannot answer without launching, for example when a permission
        // is not yet granted, so null is passed on and the launcher goes on to createIntent.
        if (result == null) {
            return null;
        }
        return new SynchronousResult<>(wrap(result.getValue()));
    }

    @Override
    public Object parseResult(int resultCode, Intent intent) {
        return wrap(contract.parseResult(resultCode, intent));
    }

    private static Object wrap(Object value) {
        if (value instanceof ActivityResult) {
            ActivityResult result = (ActivityResult) value;
            return new b.a_2(result.getResultCode(), result.getData());
        }
        return value;
    }
}
