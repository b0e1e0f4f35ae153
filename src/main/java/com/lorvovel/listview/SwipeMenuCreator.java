/*
 * Callback that fills a given SwipeMenu with its items.
 */
package com.lorvovel.listview;

public interface SwipeMenuCreator {

	void create(SwipeMenu menu);
}
