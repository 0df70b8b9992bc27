/*
 * Callbacks for a click and a long click on a drawer attachment at a given position.
 */
package com.vk.admin.utils;

import com.vk.admin.model.Attachment;

public interface DrawerItemListener {
	public void onItemClick(Attachment item, int position);
	public void onItemLongClick(Attachment item, int position);
}
