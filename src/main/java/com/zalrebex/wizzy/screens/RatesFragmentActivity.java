/*
 * Hosts the call-rates fragment in the sticker market layout and closes on the back key.
 */
package com.zalrebex.wizzy.screens;

import android.os.Bundle;
import android.view.KeyEvent;

import com.zalrebex.wizzy.AbstractZangiActivity;
import com.zalrebex.wizzy.R;
import com.zalrebex.wizzy.screens.settings.callrates.RatesFragment;

public class RatesFragmentActivity extends AbstractZangiActivity {

	private String TAG = RatesFragmentActivity.class.getCanonicalName();
	
	public RatesFragmentActivity() {
		super();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		// Reuses the sticker market layout, so the fragment must go into its
		// sticker_market_activity_layout container.
		setContentView(R.layout.sticker_market_activity);
		RatesFragment screen = new RatesFragment();
		getSupportFragmentManager().beginTransaction().replace(R.id.sticker_market_activity_layout, screen, TAG).commit();
	}
	
	
	@Override
    public boolean processKeyDown(int keyCode, KeyEvent event) 
    {
		// Back finishes the activity directly instead of popping fragments; every other key
		// returns false, reported as unhandled.
		boolean res = true;
		
		switch (keyCode)
		{
			case KeyEvent.KEYCODE_BACK:
			{
				this.finish();
				break;
			}
			default:
			{
				res = false;
				break;
			}
		}
		
		return res;
    }

}
