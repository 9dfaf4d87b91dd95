/*
 * Keeps a boolean and shows switch_on or switch_off to match. Taps go through onTap, which flips
 * the state and then reports it; setChecked changes the picture without calling the listener.
 */
package kr.cyvolia.ui.common;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import kr.cyvolia.R;

/**
 * On/off control. setChecked only shows a state; a tap flips it and tells the listener.
 */
public class SwitchButton extends ImageView {

    public interface OnSwitchingListener {
        void onSwitching(View view, boolean checked);
    }

    private boolean checked;
    private OnSwitchingListener listener;

    public SwitchButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Replaces any image from the layout with switch_off, so picture and state agree from the
        // start.
        setChecked(false);
        setOnClickListener(view -> onTap());
    }

    public void setOnSwitchingListener(OnSwitchingListener listener) {
        this.listener = listener;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
        setImageResource(checked ? R.drawable.switch_on : R.drawable.switch_off);
    }

    public boolean isChecked() {
        return checked;
    }

    private void onTap() {
        // The state flips before the listener runs, so the listener receives the new value.
        setChecked(!checked);
        if (listener != null) {
            listener.onSwitching(this, checked);
        }
    }
}
