package com.vk.admin.utils;

import android.content.Context;
import android.content.Intent;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

import com.vk.admin.App;
import com.vk.admin.activities.SearchActivity;
import com.vk.admin.model.UserProfile;
import com.vk.admin.data.model.group.Group;

/**
 * Упоминание или ссылка
 */
public class LinkSpan extends ClickableSpan {
    protected String value;
    protected String tag;
    protected boolean bold = false;

    /**
     * Создает новый объект ссылки
     * @param value    Значение, например https://site.example/mypage или 123456
     * @param tag      Тэг ссылки, например [id, [club, http, @
     */
    public LinkSpan(String value, String tag, boolean bold) {
        this.value = value;
        this.tag = tag;
        this.bold = bold;
    }

    private static void openLink(Context ctx, String link) {
        new UrlOpener(ctx).openLink(link);
    }

    @Override
    public void onClick(View widget) {
        handleLink(tag, value, widget.getContext());
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        ds.setUnderlineText(false);
        if (bold) {
            ds.setTypeface(App.robotoMedium);
            // Bold links get the medium typeface and a different color from plain links;
            // underlines are always off.
            ds.setColor(0xFF45678F);
        } else {
            ds.setColor(0xFF3C6A9E);
        }
    }

    /**
     * Обслуживает ссылку
     * @param tag     Тэг ссылки, например [id, [club, http, @
     * @param value   Значение, например https://site.example/mypage или 123456
     * @param context Контекст, из которого ведется анализ
     */
    public static void handleLink(String tag, String value, Context context) {
        try {
            // Mentions in the [id form open a user profile; a value that is not a number throws
            // and is caught below, so nothing opens.
            if (tag.startsWith("[id")) {
                Long id = Long.valueOf(value);
                UserProfile user = new UserProfile();
                user.setId(id.longValue());
                CommonUtils.openPeer(context, user);
            } else if (tag.startsWith("[club") || tag.startsWith("[public")) {
                Long id = Long.parseLong(value);
                Group group = new Group();
                group.setId(id.longValue());
                CommonUtils.openPeer(context, group);
            } else if (tag.startsWith("@")) {
                // The first character of the value is dropped before it is appended to the site
                // address, so the value is expected to begin with the @ sign.
                openLink(context, "https://vk.com/" + value.substring(1));
            } else if (tag.startsWith("#")) {
                Intent intent = new Intent(context, SearchActivity.class);
                // The hashtag value is sent as the search query.
                intent.putExtra("q", value);
                intent.putExtra("page", 5);
                intent.putExtra("local_mode_num", 5);
                context.startActivity(intent);
            } else {
                // One leading space is stripped from the value before it is opened as a link.
                openLink(context, value.startsWith(" ") ? value.substring(1) : value);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
