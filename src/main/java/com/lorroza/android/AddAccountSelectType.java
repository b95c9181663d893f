/*
 * Offers a choice between two account kinds: the owner view opens the add-account screen with true
 * and the editor view with false. Either tap finishes this screen, so going back skips it. callMe
 * starts the screen from any Context.
 */
package com.lorroza.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

public class AddAccountSelectType extends Activity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.add_account_select_type);

		findViewById(R.id.selectOwner).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				AddAccount.callMe(AddAccountSelectType.this,true);
				finish();
			}
		});

		findViewById(R.id.selectEditor).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				AddAccount.callMe(AddAccountSelectType.this, false);
				finish();
			}
		});
	}

	public static void callMe(Context c) {
		c.startActivity(new Intent(c, AddAccountSelectType.class));
	}
}
