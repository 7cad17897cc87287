/*
 * Holds one list entry: an icon, a label, a package name and a checked flag that check and uncheck
 * set to true or false.
 */
package jp.gartenia.android.volumecontrolpro;

import android.graphics.drawable.Drawable;

public class AppItem {
	public Drawable icon = null;
	public String label = null;


	public String packageName = null;
	public boolean checked = false;





	public AppItem(Drawable icon, String label,String packageName, boolean checked) {
		this.icon = icon;
		this.label = label;
		this.packageName = packageName;
		this.checked = checked;
	}
	public void uncheck(){
		checked=false;
	}
	public void check() {

		checked=true;
	}
}
