/* Stand-in for the support library's DialogFragment (not served by Maven Central): a fragment whose
 * view is shown in a dialog that lives and dies with the fragment. Only the members the project
 * calls or overrides. */
package android.support.v4.app;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;

public class DialogFragment extends Fragment {
    Dialog dialog;
    private boolean dismissed = true;

    public DialogFragment() {
    }

    /** Adds this fragment to the manager under the tag; its dialog shows once it has started. */
    public void show(FragmentManager manager, String tag) {
        dismissed = false;
        manager.beginTransaction().add(this, tag).commit();
    }

    /** Closes the dialog and removes the fragment. */
    public void dismiss() {
        if (dismissed)
            return;
        dismissed = true;
        if (dialog != null)
            dialog.dismiss();
        if (fragmentManager != null)
            fragmentManager.beginTransaction().remove(this).commit();
    }

    public Dialog getDialog() {
        return dialog;
    }

    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new Dialog(getActivity());
    }

    @Override
    public void onStart() {
        super.onStart();
        if (dialog != null)
            dialog.show();
    }

    @Override
    public void onStop() {
        super.onStop();
        if (dialog != null)
            dialog.hide();
    }

    /** The dialog is made before the view, so that onCreateView can reach it. */
    @Override
    LayoutInflater onGetLayoutInflater(Bundle savedInstanceState) {
        dismissed = false;
        dialog = onCreateDialog(savedInstanceState);
        dialog.setOwnerActivity(getActivity());
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface d) {
                // Closed by the user (back, a touch outside): the fragment goes too.
                if (d == dialog)
                    dismiss();
            }
        });
        return (LayoutInflater) dialog.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    void performCreateView() {
        getLayoutInflater();
        super.performCreateView();
        // The library's DialogFragment sets the dialog's content in onActivityCreated; here it
        // happens only after onActivityCreated and onViewStateRestored have returned.
        if (view != null)
            dialog.setContentView(view);
    }

    @Override
    void performDestroyView() {
        view = null;
        super.performDestroyView();
        if (dialog != null) {
            Dialog d = dialog;
            dialog = null;
            d.setOnDismissListener(null);
            d.dismiss();
        }
    }
}
