/*
 * Mutable option entry with title, subtitle, enabled flag, optional id and payload.
 */
package com.vk.admin.cache;

public class OptionItem {
    public String title;
    public String subtitle;
    public boolean enabled = true;
    public Long itemId;
    public Object payload;
}
