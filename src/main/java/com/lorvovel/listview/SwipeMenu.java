package com.lorvovel.listview;

import java.util.ArrayList;
import java.util.List;

/**
 * The buttons behind a list row.
 */
public class SwipeMenu {

	private List<SwipeMenuItem> items = new ArrayList<SwipeMenuItem>();

	public void addMenuItem(SwipeMenuItem item) {
		items.add(item);
	}
}
