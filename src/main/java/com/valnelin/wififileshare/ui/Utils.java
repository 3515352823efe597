/*
 * Provides two static UI helpers: an alert with only an OK button built from a string resource,
 * and a view Intent for a local file whose MIME type is guessed from its extension.
 */
package com.valnelin.wififileshare.ui;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import com.valnelin.wififileshare.R;

import java.io.File;

public class Utils {

	/**
	 * Shows the message in an alert with an OK button.
	 */
	public static void alert(int messageId, Context context) {
		new AlertDialog.Builder(context).setMessage(messageId)
				.setPositiveButton(R.string.okbtn, null).show();
	}

	/**
	 * Opens the file with an app that views its MIME type.
	 */
	public static void openFileWithIntent(File file, Context context) {
		String name = file.getName();
		// Without a dot, lastIndexOf gives -1, so the whole name is looked up: "README" becomes
		// "readme". For "a.TXT" the lookup uses "txt".
		String extension = name.substring(name.lastIndexOf('.') + 1).toLowerCase();
		String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(file), type == null ? "*/*" : type);
		try {
			context.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			// When no app can handle the Intent, a toast is shown instead of letting the exception
			// escape.
			Toast.makeText(context, R.string.no_app_found, Toast.LENGTH_SHORT).show();
		}
	}
}
