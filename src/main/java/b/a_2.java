package b;

import android.content.Intent;

/** androidx.activity.result.ActivityResult under its short name: a is the result code, b the data. */
public final class a_2 {
    public final int a;
    public final Intent b;

    public a_2(int resultCode, Intent data) {
        this.a = resultCode;
        this.b = data;
    }

    @Override
    public String toString() {
        return new androidx.activity.result.ActivityResult(a, b).toString();
    }
}
