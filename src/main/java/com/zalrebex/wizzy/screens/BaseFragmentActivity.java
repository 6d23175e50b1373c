/*
 * Hosts one support fragment whose class comes from the launching intent and falls back to the
 * registration screen when none is given. The running instance is published through a static field
 * until it is destroyed.
 */
package com.zalrebex.wizzy.screens;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;

import com.zalrebex.wizzy.AbstractZangiActivity;
import com.zalrebex.wizzy.R;
import com.zalrebex.wizzy.screens.verify.RegistrationScreen;
import com.zalrebex.zangi.core.utils.Logger;

public class BaseFragmentActivity extends AbstractZangiActivity
{
	private static String TAG = BaseFragmentActivity.class.getCanonicalName();
	
	private Fragment mFragment;
	
	public static BaseFragmentActivity sInstance;
	
	public BaseFragmentActivity()
	{
		super();
	}
	
	protected void initFragment()
	{
		Intent in = getIntent();
		
		try
		{
			Class<?> fragment = (Class<?>) in.getSerializableExtra("com.zalrebex.wizzy.FragmentName");
			
			//by default show Registration screen
			if (fragment == null)
				fragment = RegistrationScreen.class;
			
			// TAG is static, so each launch overwrites it for every instance; it serves as both
			// the fragment's tag in the transaction below and the log tag in the catch.
			TAG = fragment.getCanonicalName();
			mFragment = Fragment.instantiate(this, fragment.getName());
			
			getSupportFragmentManager().beginTransaction().replace(R.id.main_layout_general, mFragment, TAG).commit();
		}
		catch (Exception e)
		{
			// A failed cast or instantiation is only logged; the container stays empty and the
			// activity is still published as sInstance.
			Logger.w(TAG, e.getMessage());
		}
		
		sInstance = this;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.base_fragment_activity);
		
		initFragment();
	}
	
	
	@Override
	protected void onDestroy() 
	{
		super.onDestroy();
		// The field is cleared only while it still points here, so a newer instance that has
		// already replaced it keeps its reference.
		if (sInstance == this) {
			sInstance = null;
		}
	}
	
	@Override
	protected void onPause() 
	{
		super.onPause();
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
	}
	
	@Override
	public boolean processKeyDown(int keyCode, KeyEvent event)
	{
		return super.processKeyDown(keyCode, event);
	}
}
