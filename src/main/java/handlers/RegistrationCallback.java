/*
 * Runs once the verification result arrives. It opens the auth preferences and drops the result if
 * auth_gen has moved or the network failed. Otherwise it writes either a renewed verification or a
 * restriction in one batched edit.
 */
package handlers;

import android.content.Context;
import android.content.SharedPreferences;

import app.auth2.ActivationResult;
import app.auth2.AuthManager;
import app.auth2.SecurityUtils;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * Applies the result of the silent verification run at start-up, only while auth_gen is still the
 * one read when the verification began: an activation in between makes the result stale.
 * Confirmed: the verification date is renewed. Refused: the saved code is marked restricted.
 * No answer (network): nothing changes, the local state stays in force.
 */
public final class RegistrationCallback implements Function1<ActivationResult, Unit> {
    public final int authGen;
    public final Context context;

    public RegistrationCallback(int authGen, Context context) {
        this.authGen = authGen;
        this.context = context;
    }

    @Override
    public Unit invoke(ActivationResult r) {
        SharedPreferences prefs = context.getApplicationContext().getSharedPreferences("galneto_auth", 0);
        // auth_gen reads 0 when absent, so a callback created with generation 0 still applies
        // before anything is stored. Example: created with 2 while an activation has since stored
        // 3, the result is dropped.
        if (prefs.getInt("auth_gen", 0) != authGen || r.networkError) {
            return Unit.INSTANCE;
        }
        SharedPreferences.Editor editor = prefs.edit();
        if (r.activated) {
            String today = SecurityUtils.currentDate();
            // Both keys get the same current date, each encrypted through AuthManager.
            AuthManager.putEncrypted(context, editor, "verified_at", today);
            AuthManager.putEncrypted(context, editor, "max_seen_date", today);
            editor.putBoolean("auth_restricted", false);
            editor.remove("auth_restrict_reason");
            editor.remove("auth_restrict_gen");
        } else {
            editor.putBoolean("auth_restricted", true);
            // The reason is, in order of preference, a fixed time-check message for an invalid
            // token, then the server's msg, then a generic refusal text.
            editor.putString("auth_restrict_reason", r.invalidToken ? "时间校验失败" : (r.msg != null ? r.msg : "授权校验未通过"));
            // The generation is stored with the restriction, which ties it to the auth state it
            // was judged against.
            editor.putInt("auth_restrict_gen", authGen);
        }
        // apply writes in the background, and all the edits above take effect together.
        editor.apply();
        return Unit.INSTANCE;
    }
}
