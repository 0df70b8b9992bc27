package com.vk.admin.utils;

import java.util.ArrayList;

/**
 * Menu entries as pairs of a shown label and the value the code acts on.
 */
public class StringPairList {
    private final ArrayList<String> labels = new ArrayList<>();
    private final ArrayList<String> values = new ArrayList<>();

    /**
     * Labels and values are added together, so valueAt(i) answers the label shown at position i of
     * toArray.
     */
    public void add(String label, String value) {
        labels.add(label);
        values.add(value);
    }

    public int size() {
        return labels.size();
    }

    public String valueAt(int index) {
        return values.get(index);
    }

    /**
     * The labels, in the order they were added, for a list dialog.
     */
    public CharSequence[] toArray() {
        return labels.toArray(new CharSequence[labels.size()]);
    }
}
