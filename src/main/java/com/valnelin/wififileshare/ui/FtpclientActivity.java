/*
 * Shows saved FTP client profiles in a spinner and lets the user create, edit, delete or connect
 * with the selected one. The profile list is the key set of the ProfileActivity.sessionSettings
 * preferences, rebuilt on every onResume and after each deletion. The last chosen spinner position
 * is kept as "lastProfile" in "globalSettings". The new and edit buttons open ProfileActivity with
 * the selected name and an action code, and connect opens FtpTransferActivity with
 * START_ACTIVITY_CONNECT and the same name.
 */
package com.valnelin.wififileshare.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;

import com.valnelin.wififileshare.R;
import com.valnelin.wififileshare.ftpclient.FtpTransferActivity;
import com.valnelin.wififileshare.ftpclient.ProfileActivity;

import java.io.File;
import java.util.Map;
import java.util.Set;

public class FtpclientActivity extends Activity {

	/**
	 * Codes passed as the "action" extra: START_ACTIVITY_* go to FtpTransferActivity and *_PROFILE
	 * go to ProfileActivity. Both sets start at 0, so a value only has meaning together with its
	 * target activity.
	 */
	public static final int START_ACTIVITY_CONNECT = 0;
	public static final int START_ACTIVITY_VIEW = 1;
	public static final int NEW_PROFILE = 0;
	public static final int EDIT_PROFILE = 1;
	public static final int DEL_PROFILE = 2;
	
	Button newbtn;
	Button delbtn;
	Button editbtn;
	Button connectbtn;
	Spinner profileSpinner;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ftp_client_tab_layout);
		// The views must be found before wiring attaches listeners to them.
		findviews();
		wiring();
	}

	
	@Override
	protected void onResume() {
		super.onResume();
		
		//找到所有的session profiles，显示在列表中
		SharedPreferences sessions = getSharedPreferences(ProfileActivity.sessionSettings, Context.MODE_PRIVATE);
		Map<String, ?> all = sessions.getAll();
		Set<String> allset = all.keySet();
		Log.d("debug", allset.toString());
		// Keys are copied into a String array in the map's key order, and that order sets each
		// profile's spinner position.
		Object []sessionsobj = allset.toArray();
		String []sessionsStr = new String[sessionsobj.length];
		for(int i=0; i<sessionsobj.length; i++) {
			sessionsStr[i] = (String) sessionsobj[i];
		}
		ArrayAdapter<String> aAdptSession = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, sessionsStr);
		profileSpinner.setAdapter(aAdptSession);
		SharedPreferences gSets = getSharedPreferences("globalSettings", Context.MODE_PRIVATE);
		// The saved value is a position, not a name. With 3 profiles and a stored 5, the guard
		// below skips setSelection and the spinner keeps its first item.
		int j=gSets.getInt("lastProfile", 0);
		int count = 0;
		if(profileSpinner!=null) count=profileSpinner.getCount();
		if( count > 0 && j < count) profileSpinner.setSelection(j);
		
	}


	private void wiring() {
		profileSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			public void onItemSelected(AdapterView<?> arg0, View arg1, int position,
					long arg3) {
				
				// Every selection overwrites lastProfile with the new position, which onResume
				// later restores.
				SharedPreferences sets = getSharedPreferences("globalSettings", Context.MODE_PRIVATE);
				SharedPreferences.Editor ed = sets.edit();
				ed.putInt("lastProfile", position);
				ed.commit();
				
			}

			public void onNothingSelected(AdapterView<?> arg0) {
				return;
			}});
		newbtn.setOnClickListener(new View.OnClickListener(){
			
			public void onClick(View view) {
				Intent intent = new Intent(FtpclientActivity.this, ProfileActivity.class);
				// The current selection is sent even for a new profile; it is null when the list
				// is empty.
				String str = (String) profileSpinner.getSelectedItem();
				intent.putExtra("profile", str);
				intent.putExtra("action", NEW_PROFILE);
				startActivity(intent);
			}
			
		});
		
		editbtn.setOnClickListener(new View.OnClickListener(){

			public void onClick(View v) {
				Intent intent = new Intent(FtpclientActivity.this, ProfileActivity.class);
				String str = (String) profileSpinner.getSelectedItem();
				intent.putExtra("profile", str);
				intent.putExtra("action", EDIT_PROFILE);
				startActivity(intent);
			}
			
		});
		
		delbtn.setOnClickListener(new View.OnClickListener(){

			public void onClick(View v) {
				String name = (String) profileSpinner.getSelectedItem();
				if(name == null) return;
				// Each profile has its own preferences file, named after it, in shared_prefs
				// beside the files directory. The name is removed from the session list and the
				// spinner rebuilt only when that file is actually deleted.
				File f = new File(getFilesDir().getParent()+"/shared_prefs/", name+".xml");
				boolean delete = f.delete();
				if(delete){
					SharedPreferences sessions = getSharedPreferences(ProfileActivity.sessionSettings, Context.MODE_PRIVATE);
					sessions.edit().remove(name).commit();
					
					//找到所有的session profiles，显示在列表中
					Map<String, ?> all = sessions.getAll();
					Set<String> allset = all.keySet();
					Log.d("debug", allset.toString());
					Object []sessionsobj = allset.toArray();
					String []sessionsStr = new String[sessionsobj.length];
					for(int i=0; i<sessionsobj.length; i++) {
						sessionsStr[i] = (String) sessionsobj[i];
					}
					ArrayAdapter<String> aAdptSession = new ArrayAdapter<String>(FtpclientActivity.this, android.R.layout.simple_spinner_item, sessionsStr);
					profileSpinner.setAdapter(aAdptSession);

				}
			}
			
		});
		connectbtn.setOnClickListener(new View.OnClickListener(){

			public void onClick(View view) {
				Intent intent = new Intent(FtpclientActivity.this, FtpTransferActivity.class);
				intent.putExtra("action", START_ACTIVITY_CONNECT);
				// Sends the selected name as "profile"; with no profiles this is null.
				String str = (String) profileSpinner.getSelectedItem();
				intent.putExtra("profile", str);		
				startActivity(intent);
			}
			
		});
	}

	private void findviews() {
		newbtn = (Button) findViewById(R.id.newProfile);
		editbtn = (Button) findViewById(R.id.editProfile);
		delbtn = (Button) findViewById(R.id.delProfile);
		connectbtn = (Button) findViewById(R.id.start_connection);
		profileSpinner = (Spinner) findViewById(R.id.profileSpiiner);
	}

}
