package com.bravimex.apps.library;

import android.app.ActionBar;
import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;

/**
 * Stand-in for the maker's theme helper, which can't be had here: a plain theme with an action
 * bar, and the action bar painted in the given colour.
 */
public class ThemeSetter {

	public static void setTheme(Activity activity, String themeColor) {
		activity.setTheme(android.R.style.Theme_Material_Light_DarkActionBar);
	}

	public static void setActionBar(Activity activity, String themeColor) {
		ActionBar actionBar = activity.getActionBar();
		if (actionBar != null) {
			actionBar.setBackgroundDrawable(new ColorDrawable(Color.parseColor(themeColor)));
		}
	}
}
