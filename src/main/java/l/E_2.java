package l;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatCheckBox;

/** androidx.appcompat's AppCompatCheckBox under its shrunk name. */
public class E_2 extends AppCompatCheckBox {
    public E_2(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
