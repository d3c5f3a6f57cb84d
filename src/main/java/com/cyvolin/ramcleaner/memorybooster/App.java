/*
 * A plain mutable holder with no checks: every setter stores its argument as given, so null names
 * or titles and negative sizes pass through, and a new App starts unselected with size 0.
 */
package com.cyvolin.ramcleaner.memorybooster;

import android.graphics.drawable.Drawable;

/**
 * One running process as the lists and cleaners see it: its package (the process name), pid,
 * label, icon, total PSS in KB and whether it is selected for killing.
 */
public class App {

	/**
	 * pId and icon have package access and no accessors, so only code in this package reads or
	 * writes them.
	 */
	int pId;
	Drawable icon;
	private String packageName;
	private String title;
	private long size;
	private boolean selected;

	public String getPackageName() {
		return packageName;
	}

	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public long getSize() {
		return size;
	}

	public void setSize(long size) {
		this.size = size;
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}
}
