/*
 * Wraps an AppCompatSpinner so the caller's listener hears only real changes of selection. The
 * helper keeps the last selected index and forwards onItemSelected only when the new position
 * differs from it. select works only after setup has stored the spinner; before that it does
 * nothing.
 */
package com.vk.admin.utils;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.AppCompatSpinner;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Spinner;

public class SpinnerHelper {
    private AppCompatSpinner spinner;
    private int selectedIndex = 0;

    public SpinnerHelper(Context context) {
    }

    /**
     * Настройка вида спинера
     * @param spinner         контрол спинера
     * @param listener        Обработчик выбора элемента спинера
     */
    public void setup(AppCompatSpinner spinner, BaseAdapter adapter, int startSelection,
                      final AdapterView.OnItemSelectedListener listener) {
        if (this.spinner==null) {

            spinner.setBackgroundColor(Color.TRANSPARENT);
            spinner.setAdapter(adapter);
            spinner.setSelection(startSelection);
            // Seeding the index with startSelection drops a later callback for that same position:
            // with start 2, a callback at 2 is not forwarded and one at 3 is.
            selectedIndex = startSelection;

            spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position,
                                           long id) {
                    if (selectedIndex!=position) {
                        if (listener!=null) listener.onItemSelected(parent, view, position, id);
                        selectedIndex = position;
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                    // Forwarded every time, and selectedIndex is left unchanged.
                    if (listener!=null) listener.onNothingSelected(parent);
                }
            });
            // Stored last; once this field is non-null, further setup calls do nothing, even with
            // another spinner or adapter.
            this.spinner = spinner;
        }
    }

    /**
     * Установка текущего элемента спинера
     * @param position Индекс текущего элемента спинера.
     */
    public void select(int position) {
        Spinner current = spinner;
        if (current!=null) current.setSelection(position);
    }
}
