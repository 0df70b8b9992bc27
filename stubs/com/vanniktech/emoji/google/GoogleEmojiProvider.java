/* Stand-in for the emoji library's GoogleEmojiProvider (com.vanniktech.emoji): the emoji categories,
 * each a short sample drawn with the system font (Android's own emoji font is Google's). */
package com.vanniktech.emoji.google;

import com.vanniktech.emoji.emoji.EmojiCategory;
import com.vanniktech.emoji.google.category.ActivityCategory;
import com.vanniktech.emoji.google.category.FlagsCategory;
import com.vanniktech.emoji.google.category.FoodCategory;
import com.vanniktech.emoji.google.category.NatureCategory;
import com.vanniktech.emoji.google.category.ObjectsCategory;
import com.vanniktech.emoji.google.category.PeopleCategory;
import com.vanniktech.emoji.google.category.SymbolsCategory;
import com.vanniktech.emoji.google.category.TravelCategory;

/**
 * Unlike the library's provider, this class implements no EmojiProvider interface.
 */
public class GoogleEmojiProvider {

    public EmojiCategory[] getCategories() {
        return new EmojiCategory[]{
                new PeopleCategory(), new NatureCategory(), new FoodCategory(), new ActivityCategory(),
                new TravelCategory(), new ObjectsCategory(), new SymbolsCategory(), new FlagsCategory()
        };
    }
}
