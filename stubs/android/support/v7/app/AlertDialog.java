/* Stand-in for the support library's AlertDialog (not served by Maven Central): a framework
 * android.app.AlertDialog built by the Builder below. Title, message, view and buttons are handed on
 * to the framework dialog; item lists are a framework ListView in the dialog's view that calls the
 * given listeners back. */
package android.support.v7.app;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * Item lists become a framework ListView placed as the dialog's custom view. The support library
 * draws them instead in the dialog's own list.
 */
public class AlertDialog extends android.app.AlertDialog {

    protected AlertDialog(Context context) {
        super(context);
    }

    public static class Builder {

        private final Context context;
        private CharSequence title;
        private CharSequence message;
        private View view;
        private ListAdapter listAdapter;
        private DialogInterface.OnClickListener itemListener;
        private boolean[] checkedItems;
        private DialogInterface.OnMultiChoiceClickListener multiChoiceListener;
        private CharSequence[] buttonTexts = new CharSequence[3];
        private DialogInterface.OnClickListener[] buttonListeners = new DialogInterface.OnClickListener[3];
        private boolean cancelable = true;
        private DialogInterface.OnDismissListener dismissListener;
        private DialogInterface.OnCancelListener cancelListener;

        public Builder(Context context) {
            this.context = context;
        }

        public Context getContext() {
            return context;
        }

        public Builder setTitle(CharSequence title) {
            this.title = title;
            return this;
        }

        public Builder setTitle(int titleId) {
            return setTitle(context.getText(titleId));
        }

        public Builder setMessage(CharSequence message) {
            this.message = message;
            return this;
        }

        public Builder setMessage(int messageId) {
            return setMessage(context.getText(messageId));
        }

        public Builder setView(View view) {
            this.view = view;
            return this;
        }

        public Builder setPositiveButton(CharSequence text, DialogInterface.OnClickListener listener) {
            return button(0, text, listener);
        }

        public Builder setPositiveButton(int textId, DialogInterface.OnClickListener listener) {
            return button(0, context.getText(textId), listener);
        }

        public Builder setNegativeButton(CharSequence text, DialogInterface.OnClickListener listener) {
            return button(1, text, listener);
        }

        public Builder setNegativeButton(int textId, DialogInterface.OnClickListener listener) {
            return button(1, context.getText(textId), listener);
        }

        public Builder setNeutralButton(CharSequence text, DialogInterface.OnClickListener listener) {
            return button(2, text, listener);
        }

        public Builder setNeutralButton(int textId, DialogInterface.OnClickListener listener) {
            return button(2, context.getText(textId), listener);
        }

        private Builder button(int index, CharSequence text, DialogInterface.OnClickListener listener) {
            buttonTexts[index] = text;
            buttonListeners[index] = listener;
            return this;
        }

        /** A list of items; a click calls the listener with the item's index and closes the dialog. */
        public Builder setItems(CharSequence[] items, DialogInterface.OnClickListener listener) {
            // Rows use the framework's simple_list_item_1 layout, not the dialog theme's list item
            // layout that the support library uses, so they can look different.
            return setAdapter(new ArrayAdapter<CharSequence>(context, android.R.layout.simple_list_item_1, items), listener);
        }

        public Builder setItems(int itemsId, DialogInterface.OnClickListener listener) {
            return setItems(context.getResources().getTextArray(itemsId), listener);
        }

        public Builder setAdapter(ListAdapter adapter, DialogInterface.OnClickListener listener) {
            listAdapter = adapter;
            itemListener = listener;
            checkedItems = null;
            multiChoiceListener = null;
            return this;
        }

        /** A list of check boxes; a click flips the item in checkedItems and calls the listener. */
        public Builder setMultiChoiceItems(CharSequence[] items, boolean[] checkedItems,
                                           DialogInterface.OnMultiChoiceClickListener listener) {
            // Rows use the framework's simple_list_item_multiple_choice layout, not the dialog
            // theme's multi-choice item layout that the support library uses.
            listAdapter = new ArrayAdapter<CharSequence>(context, android.R.layout.simple_list_item_multiple_choice, items);
            itemListener = null;
            this.checkedItems = checkedItems;
            multiChoiceListener = listener;
            return this;
        }

        public Builder setMultiChoiceItems(int itemsId, boolean[] checkedItems,
                                           DialogInterface.OnMultiChoiceClickListener listener) {
            return setMultiChoiceItems(context.getResources().getTextArray(itemsId), checkedItems, listener);
        }

        public Builder setCancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        public Builder setOnCancelListener(DialogInterface.OnCancelListener listener) {
            cancelListener = listener;
            return this;
        }

        public Builder setOnDismissListener(DialogInterface.OnDismissListener listener) {
            dismissListener = listener;
            return this;
        }

        public AlertDialog create() {
            final AlertDialog dialog = new AlertDialog(context);
            if (title != null) {
                dialog.setTitle(title);
            }
            if (message != null) {
                dialog.setMessage(message);
            }
            if (listAdapter != null) {
                dialog.setView(listView(dialog));
            } else if (view != null) {
                dialog.setView(view);
            }
            int[] which = {BUTTON_POSITIVE, BUTTON_NEGATIVE, BUTTON_NEUTRAL};
            for (int i = 0; i < 3; i++) {
                if (buttonTexts[i] != null) {
                    dialog.setButton(which[i], buttonTexts[i], buttonListeners[i]);
                }
            }
            dialog.setCancelable(cancelable);
            dialog.setCanceledOnTouchOutside(cancelable);
            dialog.setOnCancelListener(cancelListener);
            dialog.setOnDismissListener(dismissListener);
            return dialog;
        }

        public AlertDialog show() {
            AlertDialog dialog = create();
            dialog.show();
            return dialog;
        }

        private ListView listView(final AlertDialog dialog) {
            final ListView list = new ListView(context);
            list.setAdapter(listAdapter);
            if (checkedItems != null) {
                list.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
                for (int i = 0; i < checkedItems.length && i < listAdapter.getCount(); i++) {
                    list.setItemChecked(i, checkedItems[i]);
                }
            }
            final boolean[] checked = checkedItems;
            final DialogInterface.OnMultiChoiceClickListener multiListener = multiChoiceListener;
            final DialogInterface.OnClickListener clickListener = itemListener;
            list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View item, int position, long id) {
                    if (checked != null) {
                        boolean isChecked = list.isItemChecked(position);
                        if (position < checked.length) {
                            checked[position] = isChecked;
                        }
                        if (multiListener != null) {
                            multiListener.onClick(dialog, position, isChecked);
                        }
                    } else {
                        if (clickListener != null) {
                            clickListener.onClick(dialog, position);
                        }
                        dialog.dismiss();
                    }
                }
            });
            return list;
        }
    }
}
