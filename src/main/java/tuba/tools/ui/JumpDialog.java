/*
 * Reuses the find dialog to enter a value as hex or decimal under the jump title. It keeps the
 * last input, format and direction in its own static Bundle across openings. The format is
 * restored before the base wiring so the saved option is preselected, the text after it so that
 * nothing is converted, and onDestroy writes them back.
 */
package tuba.tools.ui;

import android.os.Bundle;
import android.view.View;

import tuba.tools.R;

public class JumpDialog extends FindDialog {
    public static final String prefix = "c";
    public static final String inputKey = prefix + ".sv_key";
    public static final String directionKey = prefix + ".direction_key";
    public static final String formatKey = prefix + ".dt_key";
    /**
     * Separate from FindReplaceDialog's Bundle, so the two dialogs keep independent entries.
     */
    private static Bundle state = new Bundle();

    public static JumpDialog newInstance() {
        Bundle args = new Bundle();
        args.putInt("input_type", FindDialog.INPUT_BINARY | FindDialog.INPUT_DECIMAL);
        args.putInt("title_res", R.string.jump_string);
        JumpDialog fragment = new JumpDialog();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected View bindViews(View contentView) {
        String v = state.getString(formatKey);
        if (v != null)
            format = InputFormat.valueOf(v);
        else
            format = InputFormat.BINARY;
        View view = super.bindViews(contentView);
        input.setText(state.getString(inputKey));
        if (backwardBox != null)
            backwardBox.setChecked(state.getBoolean(directionKey));
        return view;
    }

    @Override
    public void onDestroy() {
        if (backwardBox != null)
            state.putBoolean(directionKey, backwardBox.isChecked());
        state.putString(inputKey, input.getText().toString().trim());
        // The format is saved only here, because this class does not override onClick.
        state.putString(formatKey, format.name());
        super.onDestroy();
    }
}
