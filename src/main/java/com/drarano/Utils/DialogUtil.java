/*
 * A dialog that, once created, shrinks the platform's built-in title view to zero height whenever
 * that view exists, so the content is not pushed down by it.
 */
package com.drarano.Utils;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;

public class DialogUtil extends Dialog {
	
	public DialogUtil(Context context) {
		super(context);
	}
	
	@Override    
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Collapse the platform's default dialog title view
		View title = this.findViewById(getContext().getResources().getIdentifier("title", "id", "android"));
		if (title != null)
			title.getLayoutParams().height = 0;
	}

}
