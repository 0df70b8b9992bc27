/* Stand-in for the design library's BottomSheetDialogFragment (not served by Maven Central): a
 * DialogFragment whose dialog is a BottomSheetDialog. Only the members the project calls. */
package android.support.design.widget;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

public class BottomSheetDialogFragment extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new BottomSheetDialog(getActivity());
    }
}
