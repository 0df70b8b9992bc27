/*
 * Routes a tapped URL. Links on vk.com or vkontakte.ru are parsed by LINK_PATTERN into a keyword
 * and numeric ids and opened in WrapperActivity with a fragment id and extras, or handed to
 * CommonUtils.resolveScreenName when no match reaches a keyword case. A path made only of digits,
 * plus and minus signs is dialled, and anything else goes to LinkOpener.checkLinkAndOpen. The
 * Context given to the constructor starts the activities.
 */
package com.vk.admin.utils;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.widget.Toast;

import com.vk.admin.AccountManager;
import com.vk.admin.App;
import com.vk.admin.R;
import com.vk.admin.activities.WebViewActivity;
import com.vk.admin.activities.WrapperActivity;
import com.vk.admin.attachments.Album;
import com.vk.admin.model.UserProfile;
import com.vk.admin.ads.model.AdsAccount;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Utility class for opening URLs in the appropriate way
 */
public class UrlOpener {
    /**
     * Group 0 matches "ads?act=" alone; otherwise group 3 is the keyword (not right after a
     * letter, digit, "_" or "."), group 4 the id with an optional "-", and group 5 an optional
     * item id after "_". For "wall-123_45" these are "wall", "-123" and "45".
     */
    private static final Pattern LINK_PATTERN = Pattern.compile("(ads\\?act=)|((?<![\\w.])(gim|page|video|albums|album|videos|wall|board|topic|id|club|public|product|market|docs|stats)(-?[0-9]+)_?([0-9]*))");
    
    /**
     * Builds intents and starts activities, including from the ads callbacks that run after
     * openLink has returned.
     */
    private Context context;
    
    public UrlOpener(Context context) {
        this.context = context;
    }
    
    /**
     * Open a URL, handling VK links specially
     */
    public void openLink(String url) {
        if (url == null) {
            return;
        }
        
        // Dropping the scheme lets the vk.com prefix check and the slug work the same for http,
        // https and scheme-less links. Everything from the first "%2F" onward is then cut off,
        // e.g. "vk.com/away%2Fx" becomes "vk.com/away". A "%2F" at the very start stays, because
        // only a positive index truncates.
        String cleaned = url.replace("http://", "").replace("https://", "");
        int vkIndex = cleaned.indexOf("%2F");
        if (vkIndex > 0) {
            cleaned = cleaned.substring(0, vkIndex);
        }
        
        AdminLog.logInfo("Opening URL: " + cleaned);
        
        // The slug is everything after the first "/", e.g. "club5" for "vk.com/club5". With no
        // "/", indexOf gives -1 and the slug is the whole string.
        String slug = cleaned.substring(cleaned.indexOf("/") + 1);
        if (cleaned.startsWith("vk.com/") || cleaned.startsWith("vkontakte.ru/")) {
            if (!openVkLink(cleaned)) {
                CommonUtils.resolveScreenName(slug, cleaned);
            }
        } else if (slug.matches("((\\+*\\d+-*)+)")) {
            // Phone number - try to dial
            try {
                // The slug regex accepts runs of digits with optional leading "+" and trailing
                // "-", e.g. "+7-999-123", and the slug goes to the dialler as a tel: URI as it is.
                // A device with no dialler shows a toast instead.
                Intent intent = new Intent(Intent.ACTION_DIAL);
                intent.setData(Uri.parse("tel:" + slug));
                context.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
                Toast.makeText(App.getInstance(), App.getInstance().getString(R.string.activity_not_found), Toast.LENGTH_SHORT).show();
            }
        } else {
            // The untouched url, scheme included, is passed on rather than the cleaned form.
            LinkOpener.checkLinkAndOpen(url);
        }
    }
    
    /**
     * Parse and open VK-specific links
     */
    private boolean openVkLink(String link) {
        boolean result = false;
        // Every match in the link is handled in turn, so a link with several keywords can start
        // several screens. result ends true once any match hits a keyword case, even one that
        // opens nothing, such as a topic with no item id.
        Matcher matcher = LINK_PATTERN.matcher(link);
        
        while (matcher.find()) {
            String m3 = matcher.group(3);
            String id = m3 != null ? m3 : matcher.group(0);
            if (id == null) {
                return false;
            }
            
            String m4 = matcher.group(4);
            String m5 = matcher.group(5);
            // Missing parts become 0, e.g. "board-7" gives ownerId -7 and itemId 0; the ads match
            // has no group 4 or 5, so both are 0 there. A digit run too large for a long makes
            // parseLong throw NumberFormatException.
            long ownerId = !TextUtils.isEmpty(m4) ? Long.parseLong(m4) : 0;
            long itemId = !TextUtils.isEmpty(m5) ? Long.parseLong(m5) : 0;
            Intent intent = new Intent(context, WrapperActivity.class);
            
            switch (id) {
                case "wall":
                    result = true;
                    intent.putExtra("fragment_id", 21);
                    intent.putExtra("owner_id", ownerId);
                    intent.putExtra("item_id", itemId);
                    context.startActivity(intent);
                    break;
                    
                case "board":
                    intent.putExtra("fragment_id", 54);
                    intent.putExtra("owner_id", ownerId);
                    context.startActivity(intent);
                    result = true;
                    break;
                    
                case "topic":
                    result = true;
                    intent.putExtra("fragment_id", 57);
                    // Topic links carry the community as a negative owner, e.g. "topic-12_34", so
                    // the sign is flipped to give group 12. Without a topic id nothing opens,
                    // though result is still true.
                    intent.putExtra("group_id", -ownerId);
                    intent.putExtra("topic_id", itemId);
                    if (itemId != 0) {
                        context.startActivity(intent);
                    }
                    break;
                    
                case "id":
                    result = true;
                    // Negative ids are made positive, so "id-5" and "id5" open the same profile.
                    if (ownerId < 0) {
                        ownerId = -ownerId;
                    }
                    UserProfile user = new UserProfile();
                    user.setId(ownerId);
                    CommonUtils.openPeer(context, user);
                    break;
                    
                case "club":
                    result = true;
                    // Club ids are made positive and 0 opens nothing; the public case below does
                    // the same with the same fragment.
                    if (ownerId < 0) {
                        ownerId = -ownerId;
                    }
                    intent.putExtra("fragment_id", 3);
                    intent.putExtra("id", ownerId);
                    if (ownerId != 0) {
                        context.startActivity(intent);
                    }
                    break;
                    
                case "public":
                    result = true;
                    if (ownerId < 0) {
                        ownerId = -ownerId;
                    }
                    intent.putExtra("fragment_id", 3);
                    intent.putExtra("id", ownerId);
                    if (ownerId != 0) {
                        context.startActivity(intent);
                    }
                    break;
                    
                case "gim":
                    intent.putExtra("fragment_id", 62);
                    // The owner is negated before it is passed on, so "gim123" sends -123.
                    intent.putExtra("owner_id", -ownerId);
                    context.startActivity(intent);
                    result = true;
                    break;
                    
                case "album":
                    result = true;
                    // The album is put together from the parsed ids with a generic title and
                    // passed whole in the intent, rather than as separate ids.
                    Album album = new Album();
                    album.setOwnerId(ownerId);
                    album.setId(itemId);
                    album.setTitle(context.getString(R.string.photo_album));
                    album.prepare();
                    intent.putExtra("fragment_id", 34);
                    intent.putExtra("album", album);
                    context.startActivity(intent);
                    break;
                    
                case "albums":
                    intent.putExtra("fragment_id", 31);
                    intent.putExtra("owner_id", ownerId);
                    context.startActivity(intent);
                    result = true;
                    break;
                    
                case "video":
                    result = true;
                    intent.putExtra("fragment_id", 38);
                    intent.putExtra("owner_id", ownerId);
                    intent.putExtra("video_id", itemId);
                    context.startActivity(intent);
                    break;
                    
                case "videos":
                    result = true;
                    intent.putExtra("fragment_id", 37);
                    intent.putExtra("owner_id", ownerId);
                    context.startActivity(intent);
                    break;
                    
                case "product":
                    result = true;
                    intent.putExtra("fragment_id", 1);
                    intent.putExtra("owner_id", ownerId);
                    intent.putExtra("item_id", itemId);
                    context.startActivity(intent);
                    break;
                    
                case "ads?act=":
                    // A second pattern reads the act value and union_id from the same link, e.g.
                    // "ads?act=office&union_id=1900000005" gives "office" and "1900000005".
                    Matcher adsMatcher = Pattern.compile("((ads\\?act=)(\\S+)(&union_id=)(\\d+))").matcher(link);
                    if (adsMatcher.find()) {
                        String act = adsMatcher.group(3);
                        String um5 = adsMatcher.group(5);
                        if (act.equals("office") && um5 != null) {
                            Long ouid = Long.parseLong(um5);
                            // Only office links with a union id below 2000000000 act. From
                            // 1900000000 up the account is loaded and fragment 112 opens, and from
                            // 1600000000 up fragment 104. Lower ids and other act values open
                            // nothing but still count as handled.
                            if (ouid < 2000000000L) {
                                if (ouid >= 1900000000) {
                                    AccountManager.loadDialogsWithRetry(ouid, 0, new AccountManager.ConversationListener() {
                                        @Override
                                        public void onLoaded(AdsAccount account) {
                                            AccountManager.setCurrentDialog(account);
                                            // Runs after loading finishes, so the context is
                                            // checked before the screen is started.
                                            if (context != null) {
                                                Intent intent = new Intent(context, WrapperActivity.class);
                                                intent.putExtra("fragment_id", 112);
                                                context.startActivity(intent);
                                            }
                                        }
                                    });
                                } else if (ouid >= 1600000000) {
                                    AccountManager.loadDialogsWithRetry(ouid, 0, new AccountManager.ConversationListener() {
                                        @Override
                                        public void onLoaded(AdsAccount account) {
                                            AccountManager.setCurrentDialog(account);
                                            if (context != null) {
                                                Intent intent = new Intent(context, WrapperActivity.class);
                                                intent.putExtra("fragment_id", 104);
                                                context.startActivity(intent);
                                            }
                                        }
                                    });
                                }
                            }
                        }
                    }
                    result = true;
                    break;
                    
                case "page":
                    result = true;
                    // The cleaned link, which has lost its scheme, is reopened in the web view
                    // with https.
                    WebViewActivity.start(context, "https://" + link, context.getString(R.string.wiki_page));
                    break;
                case "docs":
                    intent.putExtra("fragment_id", 30);
                    intent.putExtra("owner_id", ownerId);
                    context.startActivity(intent);
                    result = true;
                    break;
                case "market":
                    result = true;
                    intent.putExtra("fragment_id", 48);
                    // Unlike club and public, market and stats pass ownerId with its sign
                    // unchanged.
                    intent.putExtra("id", ownerId);
                    context.startActivity(intent);
                    break;
                case "stats":
                    result = true;
                    intent.putExtra("fragment_id", 55);
                    intent.putExtra("group_id", ownerId);
                    context.startActivity(intent);
                    break;
            }
        }
        return result;
    }
}
