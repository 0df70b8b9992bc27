/*
 * Mutable row model with title, icons, id, check and expand state, an arbitrary payload, and a
 * view type defaulting to 1.
 */
package com.vk.admin.cache;

import com.vk.admin.R;

public class ListRow {
    public String title;
    public int iconRes = R.drawable.ic_format_list_bulleted_black_24dp;
    public int trailingIconRes = R.drawable.ic_more_vert_small;
    public long itemId;
    public boolean checked;
    public boolean expanded;

    public Object payload;

    public int viewType = 1;
}
