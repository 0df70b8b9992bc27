/*
 * Works out row sizes for a collage of up to three rows of photo attachments from the scaled photo
 * sizes in an ItemList. setObjects clears the per-photo RowItem list, then layoutItems picks the
 * number of rows from the item count, records each photo's scaled height and width, computes one
 * size per row and passes them to placeRows, and finally a new layout is requested. Rows hold at
 * most 2, 3 and 5 items, and a row with fewer items than its cap gets a smaller size.
 */
package com.vk.admin.views;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

import com.vk.admin.model.AttachmentItem;
import com.vk.admin.attachments.Photo;
import com.vk.admin.api.model.audio.ItemList;
import com.vk.admin.utils.AdminLog;
import com.vk.admin.utils.CommonUtils;

import java.util.ArrayList;

public class CollageViewX extends View {
    private ArrayList<RowItem> rowItems;
    private int containerWidth;
    /**
     * The widest the whole collage may be, converted to pixels once when the class is loaded.
     */
    private static final int maxWidth = CommonUtils.dpToPx(360.0F);
    /**
     * Per-photo size: span holds the photo's scaled height and scale its scaled width.
     */
    private class RowItem {
        int span;
        int scale;
    }

    public CollageViewX(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CollageViewX(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * For each photo, finds its row and that row's size and scales the photo's dimensions against
     * that size.
     */
    private void placeRows(int rowWeightForColumn1, int rowWeightForColumn2, int rowWeightForColumn3, int itemsCount) {
        for (int i=0; i<rowItems.size(); i++) {
            int rowIndex = rowOfItem(i);
            defaultSize(i, rowIndex, itemsCount);
            int rowWeight = valueForRow(rowIndex, rowWeightForColumn1, rowWeightForColumn2, rowWeightForColumn3);

            RowItem rowItem = rowItems.get(i);

            int resultSize = (Integer) CommonUtils.scaleDimensions(rowItem.scale, rowItem.span, 0, rowWeight, false).first;
        }
    }

    int valueForRow(int rowIndex, int rowWeightForColumn1, int rowWeightForColumn2, int rowWeightForColumn3) {
        switch (rowIndex) {
            case 0:
                return rowWeightForColumn1;
            case 1:
                return rowWeightForColumn2;
            case 2:
                return rowWeightForColumn3;
            default:
                return 0;
        }
    }

    private int rowOfItem(int index) {
        int max1 = maxItemsInRow(0);
        int max2 = maxItemsInRow(1);
        if (index > max1 && index < max2) {
            return 1;
        }
        if (index >= max2) {
            return 2;
        }
        return 0;
    }

    private int defaultSize(int itemIndex, int rowIndex, int itemCount) {
        return 0;
    }

    /**
     * Returns the row's cap when the total exceeds it, otherwise the total minus the result for
     * the row before, with row -1 ending the recursion at 0: for 4 items row 0 gives 2 and row 1
     * gives 3.
     */
    private int itemsInRow(int rowIndex, int itemCount) {
        if (rowIndex == -1) {
            return 0;
        }
        int value = maxItemsInRow(rowIndex);
        if (itemCount > value) {
            return value;
        }
        return itemCount - itemsInRow(rowIndex-1, itemCount);
    }

    /**
     * Splits maxWidth equally among the rows and then shrinks the share as below; a row with no
     * items gets 0.
     */
    private int rowWidth(int rowIndex, int rows, int itemCount) {
        int count = itemsInRow(rowIndex, itemCount);
        AdminLog.logInfo("Row: "+rowIndex+" objects count: "+count);
        if (count == 0) {
            return 0;
        }
        int maxSizeForRow = maxWidth / rows;
        // each item missing from a full row shrinks it by 10%
        int itemsCountDifference = maxItemsInRow(rowIndex) - count;
        // The compound assignment narrows back to int after every multiply, so each 10% step drops
        // the fraction: a share of 100 becomes 90, then 81, then 72.
        for (int i=0; i<itemsCountDifference; i++) {
            maxSizeForRow *= 0.9;
        }
        return maxSizeForRow;
    }

    private void layoutItems(ItemList itemList) {
        int itemsCount = itemList.getItems().size();
        int numberOfRows = 0;
        // One or two items use one row, three to five use two, six or more use three; for 4 items
        // rowWidth divides maxWidth by 2.
        if (itemsCount > 2 && itemsCount <=5) {
            numberOfRows = 2;
        } else if (itemsCount > 5) {
            numberOfRows = 3;
        } else {
            numberOfRows = 1;
        }

        int maxScale = 0;
        for (int i=0; i<itemList.getItems().size(); i++) {
            AttachmentItem attachmentItem = (AttachmentItem) itemList.getItems().get(i);
            // Only Photo attachments get a RowItem, so rowItems can be shorter than the item
            // count.
            if (attachmentItem.getAttachment() instanceof Photo) {
                Photo photo = (Photo) attachmentItem.getAttachment();
                // maxScale is read before scaleSize runs, so it holds the largest scaled height as
                // it was before this photo was scaled.
                if (photo.getScaledHeight() > maxScale) {
                    maxScale = photo.getScaledHeight();
                }
                RowItem rowItem = new RowItem();
                photo.scaleSize();
                rowItem.span = photo.getScaledHeight();
                rowItem.scale = photo.getScaledWidth();
                rowItems.add(rowItem);
            }
        }
        int weightForFirstRow = 0;
        int weightForSecondRow = 0;
        int weightForThirdRow = 0;
        // A single item is sized from the container width and the tallest photo instead of from
        // row shares, and the second and third row sizes stay 0.
        if (numberOfRows == 1 && itemsCount == 1) {
            weightForFirstRow = (Integer) CommonUtils.scaleDimensions(containerWidth, maxScale, containerWidth, 0, true).second;
        } else {
            weightForFirstRow = rowWidth(0, numberOfRows, itemsCount);
            weightForSecondRow = rowWidth(1, numberOfRows, itemsCount);
            weightForThirdRow = rowWidth(2, numberOfRows, itemsCount);
        }
        placeRows(weightForFirstRow, weightForSecondRow, weightForThirdRow, itemsCount);
    }

    private int maxItemsInRow(int rowNumber) {
        switch (rowNumber) {
            case 0:
                return 2;
            case 1:
                return 3;
            case 2:
                return 5;
            default:
                return 0;
        }
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    public void onDraw(Canvas canvas) {
    }

    /**
     * Reuses the list, clearing entries from a previous call so photos are not mixed, then asks
     * for a new measure pass.
     */
    public void setObjects(ItemList itemList) {
        if (rowItems == null) {
            rowItems = new ArrayList<>();
        } else {
            rowItems.clear();
        }
        layoutItems(itemList);
        requestLayout();
    }
}
