package com.valnelin.wififileshare.ftpclient;

import android.app.ListActivity;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.valnelin.wififileshare.R;

/**
 * Base of the local and the remote browser. The row arrays are parallel and indexed by list
 * position; fileTypes is true for a folder, visibilities holds the multi-select checks.
 */
public abstract class FileBrowserActivity extends ListActivity {

	protected String sdpath = Environment.getExternalStorageDirectory()
			.getAbsolutePath();

	protected String[] fileNames;
	protected String[] fileSizes;
	protected String[] lastModifiedDate;
	protected boolean[] fileTypes;
	protected boolean[] visibilities;

	/**
	 * Reads the given folder into the row arrays.
	 */
	protected abstract void listDirectory(String dirPath);

	/**
	 * Shows the row arrays in rows of file_list_item.
	 */
	protected void UpdateListView() {
		setListAdapter(new BaseAdapter() {

			@Override
			public int getCount() {
				return fileNames == null ? 0 : fileNames.length;
			}

			@Override
			public Object getItem(int position) {
				return fileNames[position];
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				if (convertView == null) {
					convertView = getLayoutInflater().inflate(
							R.layout.file_list_item, parent, false);
				}
				((ImageView) convertView.findViewById(R.id.icon))
						.setImageResource(fileTypes[position] ? R.drawable.folder
								: R.drawable.file);
				((TextView) convertView.findViewById(R.id.filename))
						.setText(fileNames[position]);
				((TextView) convertView.findViewById(R.id.filesize))
						.setText(fileSizes[position]);
				((TextView) convertView.findViewById(R.id.filedate))
						.setText(lastModifiedDate[position]);
				boolean checked = visibilities != null
						&& position < visibilities.length && visibilities[position];
				convertView.findViewById(R.id.checkview).setVisibility(
						checked ? View.VISIBLE : View.INVISIBLE);
				return convertView;
			}
		});
	}
}
