/*
 * Pages market items into a RecyclerView. parseJson fills a pending queue of MarketItem objects
 * and records the server total. loadPage then moves items from that queue into the loaded list one
 * batch at a time, telling the view's adapter of each inserted row. getPageState compares the
 * loaded count, less a caller-given offset, with the total to report progress.
 */
package com.vk.admin.api.model.audio;

import android.support.v7.widget.RecyclerView;

import com.vk.admin.model.Attachment;
import com.vk.admin.api.market.album.MarketItem;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MarketItemPage extends Attachment {

    private ArrayList<Attachment> pendingItems;
    private ArrayList<Attachment> loadedItems;
    private int totalCount;

    @Override
    public void parseJson(JSONObject json) throws JSONException {
        if (json != null) {
            if (json.has("response")){
                json = json.getJSONObject("response");
            }
            totalCount = json.optInt("count");
            if (json.has("items")) {
                // A new queue replaces the old one, so items still pending from an earlier parse
                // are dropped.
                pendingItems = new ArrayList<>();
                JSONArray array = json.getJSONArray("items");
                for (int i = 0; i < array.length(); i++) {
                    pendingItems.add(MarketItem.fromJson(array.getJSONObject(i)));
                }
            }
        }
    }

    @Override
    public String getTitle() {
        return null;
    }

    public ArrayList<Attachment> getLoadedItems(){
        if (loadedItems == null) {
            loadedItems = new ArrayList<>();
        }
        return loadedItems;
    }

    public int getTotalCount() {
        return totalCount;
    }

    public ArrayList<Attachment> getPendingItems() {
        if (pendingItems == null) {
            pendingItems = new ArrayList<>();
        }
        return pendingItems;
    }

    public void setTotalCount(int totalCount) {
        this.totalCount = totalCount;
    }

    /**
     * Returns 1 when the loaded size minus hookOffset equals the total; otherwise it returns 2 for
     * an empty queue and 3 for a non-empty one. Every input lands in one of these, so 4 only comes
     * from loadPage. For example, with a total of 30, 12 loaded, offset 2 and an empty queue, 10
     * is not 30, so the result is 2.
     */
    public int getPageState(int hookOffset) {
        if (getTotalCount() == getLoadedItems().size() - hookOffset) {
            return 1;
        } else if (getTotalCount() != getLoadedItems().size() - hookOffset &&
                getPendingItems().size() == 0) {
            return 2;
        } else if (getPendingItems().size() != 0) {
            return 3;
        } else {
            return 4;
        }
    }

    // переносит до maxCount элементов из очереди в загруженные
    // и возвращает статус страницы после этого:
    // 1 - страница загружена;
    // 2 - не загружена, требует обновления;
    // 3 - загружена частично;
    // 4 - в очереди нет элементов, а страница не обновлена
    public int loadPage(RecyclerView listView, int maxCount, int hookOffset) {
        // Clamps the batch to the queue size. maxCount must not be negative, or the loop never
        // reaches it and runs past the queue.
        if (maxCount > getPendingItems().size()) {
            maxCount = getPendingItems().size();
        }
        if (maxCount == 0 && getPageState(hookOffset) == 2) {
            // страница не обновлена, а поданных в очередь на добавление сейчас нет
            return 4;
        }
        int loadedItemsCount = 0;
        while (loadedItemsCount != maxCount) {
            // Each queued entry is cast to MarketItem, so anything added through getQueue must be
            // one.
            MarketItem marketItem = (MarketItem) getPendingItems().get(0);
            getLoadedItems().add(marketItem);
            getPendingItems().remove(marketItem);
            loadedItemsCount++;
            // перерисовываем лист
            listView.getAdapter().notifyItemInserted(listView.getAdapter().getItemCount() - 1);
        }
        return getPageState(hookOffset);
    }

    /**
     * The items shown in the list.
     */
    public ArrayList<Attachment> getItems() {
        return getLoadedItems();
    }

    /**
     * The items fetched but not shown yet.
     */
    public ArrayList<Attachment> getQueue() {
        return getPendingItems();
    }

    public int addItems(RecyclerView listView, int maxCount, int hookOffset) {
        return loadPage(listView, maxCount, hookOffset);
    }
}
