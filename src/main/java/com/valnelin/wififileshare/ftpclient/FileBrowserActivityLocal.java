/*
 * Lets the user browse local storage from the inherited sdpath and pick files and folders to queue
 * for upload, delete, rename, move or use as the parent of a new folder. listDirectory sorts a
 * folder's entries with FileComparator and fills parallel name, size, date and type arrays, which
 * the inherited UpdateListView draws, while filelist holds the File behind each row in the same
 * order. An empty or unreadable folder is shown as a single "." placeholder row, and the click,
 * long-click and menu handlers check for that row before touching filelist. Multi-select mode
 * keeps one flag per row in the inherited visibilities array. The positions stack records the row
 * opened at each level so Back can scroll back to it.
 */
package com.valnelin.wififileshare.ftpclient;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.valnelin.wififileshare.R;
import com.valnelin.wififileshare.ui.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Stack;

public class FileBrowserActivityLocal extends FileBrowserActivity {

	/**
	 * Absolute path of curDir, shown in the header TextView and updated wherever curDir changes.
	 */
	public static String curdir;

	private TextView curDirTv;

	/**
	 * Folder currently listed; updateListViewNew relists it and new, renamed and moved files are
	 * placed in it.
	 */
	private File curDir;

	/**
	 * Parallel scratch lists, where index i describes the same file in each; listDirectory clears
	 * and refills them before copying them into the inherited arrays.
	 */
	ArrayList<String> fileNamesList;
	ArrayList<String> fileSizesList;
	ArrayList<String> lastModifiedDatList;
	ArrayList<Boolean> fileTypesList;

	/**
	 * Replaced only when a listed folder has entries, so while the placeholder row is shown it
	 * still holds the previous folder's files.
	 */
	File[] filelist;

	private Button move2hereBtn;

	private Button cancelmoveBtn;

	Menu menu;

	private boolean multiSelect = false;
	/**
	 * Row positions pushed on each descent into a folder and popped by Back to restore the
	 * selection.
	 */
	private Stack<Integer> positions = new Stack<Integer>();

	@Override
	protected void onResume() {
		// Relists curDir on every return to the foreground; onCreate has already set curDir
		// through listDirectory before the first onResume.
		updateListViewNew();
		super.onResume();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.local_file_list);

		curDirTv = (TextView) findViewById(R.id.homePath);

		fileNamesList = new ArrayList<String>();
		fileSizesList = new ArrayList<String>();
		lastModifiedDatList = new ArrayList<String>();
		fileTypesList = new ArrayList<Boolean>();

		wiring();

		listDirectory(sdpath);
		UpdateListView();
		curDirTv.setText(curdir);

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuf = new MenuInflater(this);
		menuf.inflate(R.menu.file_browser_local, menu);
		// Kept so the mass actions can later reset the title of item 0 and disable the res_menus
		// group.
		this.menu = menu;
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.multi_select: {
			multiSelect = !multiSelect;
			if (multiSelect) {
				// Multi-select is refused on the placeholder row and the toggle is undone, because
				// there are no real files to flag.
				if (fileNames[0].equals(".")) {
					multiSelect = !multiSelect;
					item.setTitle(R.string.multi_select);
					return super.onOptionsItemSelected(item);
				}
				// One false flag per row, indexed by list position just like filelist.
				visibilities = new boolean[filelist.length];
				item.setTitle(R.string.stop_multiselect);
				menu.setGroupEnabled(R.id.res_menus, true);
			} else {
				item.setTitle(R.string.multi_select);
				menu.setGroupEnabled(R.id.res_menus, false);
				visibilities = null;
				UpdateListView();
				curDirTv.setText(curdir);
			}
			break;
		}
		case R.id.mass_add: {
			massAdd();
			break;
		}
		case R.id.mass_delete: {
			massDelete();
			break;
		}
		case R.id.mass_move: {
			massMove();
			break;
		}
		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Moving is two-step: the selected files are gathered now, multi-select ends, and a move bar
	 * is inserted at the top of the layout; the user then browses to the destination and presses
	 * the move button. Each file is renamed into curDir as it stands at that click; a name already
	 * present there raises an alert and that file is skipped, and a failed rename raises an alert
	 * and the loop continues.
	 */
	private void massMove() {
		final ArrayList<File> file2rn = new ArrayList<File>();
		for (int i = 0; i < visibilities.length; i++) {
			if (visibilities[i]) {
				file2rn.add(filelist[i]);
			}
		}

		multiSelect = false;
		menu.getItem(0).setTitle(R.string.multi_select);
		menu.setGroupEnabled(R.id.res_menus, false);
		visibilities = null;

		LinearLayout ll = (LinearLayout) findViewById(R.id.local_file_browser_layout);
		LinearLayout ll2 = (LinearLayout) ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE))
				.inflate(R.layout.move_file_btns, null);
		move2hereBtn = (Button) ll2.findViewById(R.id.move2herebtn);
		cancelmoveBtn = (Button) ll2.findViewById(R.id.cancelmovebtn);
		ll.addView(ll2, 0, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));

		move2hereBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				for (File f : file2rn) {
					File file = new File(curDir, f.getName());
					if (file.exists()) {
						Utils.alert(R.string.file_exists,
								FileBrowserActivityLocal.this);
						continue;
					}
					if (!f.renameTo(file)) {
						Utils.alert(R.string.rename_failed, FileBrowserActivityLocal.this);
					}
					updateListViewNew();
				}
				LinearLayout ll = (LinearLayout) findViewById(R.id.local_file_browser_layout);
				// The bar is removed only while it is still the first child with that id, so other
				// views at index 0 are left in place.
				if (ll.getChildAt(0).getId() == R.id.filemovebtns) {
					ll.removeViewAt(0);
				}
			}
		});

		cancelmoveBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				LinearLayout ll = (LinearLayout) findViewById(R.id.local_file_browser_layout);
				if (ll.getChildAt(0).getId() == R.id.filemovebtns) {
					ll.removeViewAt(0);
				}
			}
		});
	}

	/**
	 * Deletes every flagged row recursively, then leaves multi-select mode the same way the menu
	 * toggle does and relists the folder.
	 */
	private void massDelete() {
		multiSelect = false;
		for (int i = 0; i < visibilities.length; i++) {
			if (visibilities[i]) {
				deleteFile(filelist[i]);
			}
		}
		menu.getItem(0).setTitle(R.string.multi_select);
		menu.setGroupEnabled(R.id.res_menus, false);
		visibilities = null;
		updateListViewNew();
	}

	/**
	 * Queues one upload Task per flagged row, sized with getDirSize so a folder's size covers its
	 * whole tree.
	 */
	private void massAdd() {
		multiSelect = false;
		for (int i = 0; i < visibilities.length; i++) {
			if (visibilities[i]) {
				File file = filelist[i];
				Taskqueue.taskList.add(new Task(null, file, getDirSize(file),
						Direction.UP, null, null));
			}
		}
		menu.getItem(0).setTitle(R.string.multi_select);
		menu.setGroupEnabled(R.id.res_menus, false);
		visibilities = null;
		updateListViewNew();
	}

	/**
	 * Recursive total of file lengths; for example, a folder holding files of 100 and 200 bytes
	 * and a subfolder with one 50-byte file gives 350. A folder whose listFiles returns null adds
	 * 0.
	 */
	private long getDirSize(File f) {
		long size = 0;
		if (f.isFile()) {
			size = f.length();
		} else {
			File[] files = f.listFiles();
			for (int i = 0; files != null && i < files.length; i++) {
				size += getDirSize(files[i]);
			}
		}
		return size;
	}

	String getStr(int id) {
		return getString(id);
	}

	/**
	 * Single-file form of massMove: the bar is removed whichever way the move ends, and the list
	 * is refreshed only when a rename was attempted.
	 */
	private void moveFile(final File f) {

		LinearLayout ll = (LinearLayout) findViewById(R.id.local_file_browser_layout);
		LinearLayout ll2 = (LinearLayout) ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE))
				.inflate(R.layout.move_file_btns, null);
		move2hereBtn = (Button) ll2.findViewById(R.id.move2herebtn);
		cancelmoveBtn = (Button) ll2.findViewById(R.id.cancelmovebtn);
		ll.addView(ll2, 0, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));

		move2hereBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				File file = new File(curDir, f.getName());
				if (file.exists()) {
					Utils.alert(R.string.file_exists,
							FileBrowserActivityLocal.this);
				} else {
					if (!f.renameTo(file)) {
						Utils.alert(R.string.rename_failed, FileBrowserActivityLocal.this);
					}
					updateListViewNew();
				}
				LinearLayout ll = (LinearLayout) findViewById(R.id.local_file_browser_layout);
				if (ll.getChildAt(0).getId() == R.id.filemovebtns) {
					ll.removeViewAt(0);
				}
			}
		});

		cancelmoveBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				LinearLayout ll = (LinearLayout) findViewById(R.id.local_file_browser_layout);
				if (ll.getChildAt(0).getId() == R.id.filemovebtns) {
					ll.removeViewAt(0);
				}
			}
		});
	}

	private void wiring() {
		getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				// Clicks on the empty-folder placeholder row do nothing.
				if (fileNames[0].equals(".")) { // empty
					return;
				}
				if (!multiSelect) {
					if (filelist[arg2].isDirectory()) {
						// A folder that can't be read lists as null and is shown as empty.
						String[] names = filelist[arg2].list();
						if (names != null && names.length > 0) {
							listDirectory(filelist[arg2].getAbsolutePath());
							// Pushed only when the folder is actually entered, so each pop in
							// onKeyDown matches one level.
							positions.push(arg2);
							UpdateListView();
							curDirTv.setText(curdir);
						} else {
							// Empty or unreadable folder: listDirectory would keep the previous
							// arrays, so the placeholder is set here and curDir and curdir are
							// moved by hand.
							fileNames = new String[] { "." };
							fileTypes = new boolean[] { true };
							fileSizes = new String[] { " " };
							lastModifiedDate = new String[] { " " };
							curDir = filelist[arg2];
							curdir = curDir.getAbsolutePath();
							positions.push(arg2);
							UpdateListView();
							curDirTv.setText(curdir);
							Toast.makeText(getApplicationContext(),
									R.string.empty_folder, Toast.LENGTH_SHORT)
									.show();
						}
					} else {
						// A plain file is offered for upload after confirmation, sized with its
						// own length.
						final File f = filelist[arg2];
						AlertDialog.Builder builder = new AlertDialog.Builder(
								FileBrowserActivityLocal.this);
						builder.setMessage(getStr(R.string.add_to_task_list1)
								+ filelist[arg2].getName()
								+ getStr(R.string.add_to_task_list2));
						builder.setPositiveButton(R.string.okbtn,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(
											DialogInterface arg0, int arg1) {
										Taskqueue.taskList
												.add(new Task(null, f, f
														.length(), Direction.UP,
														null, null));
									}
								});
						builder.setCancelable(true);
						builder.create().show();
					}
				} else {
					// In multi-select a click toggles the row's flag and shows or hides its check
					// icon in the clicked row view.
					visibilities[arg2] = !visibilities[arg2];
					ImageView iv = (ImageView) arg1
							.findViewById(R.id.checkview);
					if (visibilities[arg2]) {
						iv.setVisibility(View.VISIBLE);
					} else {
						iv.setVisibility(View.INVISIBLE);
					}
				}
			}
		});
		getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> arg0, View arg1,
					int arg2, long arg3) {
				final int position = arg2;
				// Read before the dialog opens; on the placeholder row this is an entry of the
				// previous filelist, which the "." guard in the dialog keeps from being used.
				final File f = filelist[arg2];
				if (!multiSelect) {
					AlertDialog.Builder builder = new AlertDialog.Builder(
							FileBrowserActivityLocal.this);
					builder.setItems(R.array.file_options,
							new DialogInterface.OnClickListener() {
								public void onClick(
										DialogInterface dialog, int which) {
									// On the placeholder row only New folder and Refresh, which act
									// on curDir, do anything.
									if (fileNames[0].equals(".") && which != 3 && which != 5) {
										return;
									}
									switch (which) {
									// Option 0 queues the entry, file or folder, for upload with
									// its full recursive size.
									case 0: {
										Taskqueue.taskList.add(new Task(null, f,
												getDirSize(f), Direction.UP,
												null, null));
										updateListViewNew();
										break;
									}
									case 1: {
										// Option 1 opens a file through an intent, or enters a
										// folder by making it curDir and relisting it.
										if (f.isFile()) {
											Utils.openFileWithIntent(f,
													FileBrowserActivityLocal.this);
										} else {
											FileBrowserActivityLocal.this.curDir = f;
											updateListViewNew();
											FileBrowserActivityLocal.this.positions
													.push(position);
										}
										break;
									}
									case 2: { // deleteFile
										deleteFile(f);
										updateListViewNew();
										// Keeps the view near where the deleted row was.
										getListView().setSelection(position - 1);
										break;
									}
									case 3: { // new folder
										Context mContext = FileBrowserActivityLocal.this;
										LayoutInflater inflater = (LayoutInflater) mContext
												.getSystemService(LAYOUT_INFLATER_SERVICE);
										final View layout = inflater
												.inflate(
														R.layout.new_dir_name_layout,
														(ViewGroup) findViewById(R.id.layout_root));
										AlertDialog.Builder builder = new AlertDialog.Builder(
												mContext);
										builder.setView(layout);
										builder.setPositiveButton(
												R.string.okbtn,
												new DialogInterface.OnClickListener() {
													@Override
													public void onClick(
															DialogInterface dialog,
															int which) {
														EditText ed = (EditText) layout
																.findViewById(R.id.new_dir_name);
														String name = ed.getText()
																.toString();
														File f = new File(
																curDir, name);
														// An existing folder of that name reports failure;
														// when mkdirs returns false no message is shown.
														if (f.exists()
																&& f.isDirectory()) {
															Toast.makeText(
																	FileBrowserActivityLocal.this,
																	R.string.new_dir_failed,
																	Toast.LENGTH_SHORT)
																	.show();
														} else {
															if (f.mkdirs()) {
																Toast.makeText(
																		FileBrowserActivityLocal.this,
																		R.string.new_dir_succeeded,
																		Toast.LENGTH_SHORT)
																		.show();
															}
														}
														updateListViewNew();
														getListView()
																.setSelection(
																		position);
													}
												});
										AlertDialog alertDialog = builder
												.create();
										alertDialog.show();
										break;
									}
									case 4: { // rename
										Context mContext = FileBrowserActivityLocal.this;
										LayoutInflater inflater = (LayoutInflater) mContext
												.getSystemService(LAYOUT_INFLATER_SERVICE);
										final View layout = inflater
												.inflate(
														R.layout.new_dir_name_layout,
														(ViewGroup) findViewById(R.id.layout_root));

										AlertDialog.Builder builder = new AlertDialog.Builder(
												mContext);
										builder.setView(layout);
										builder.setPositiveButton(
												R.string.okbtn,
												new DialogInterface.OnClickListener() {
													@Override
													public void onClick(
															DialogInterface dialog,
															int which) {
														EditText ed = (EditText) layout
																.findViewById(R.id.new_dir_name);
														String name = ed.getText()
																.toString();
														// The new name is resolved inside curDir, not inside
														// the entry's own parent folder.
														File ff = new File(
																curDir, name);
														if (!f.renameTo(ff)) {
															Toast.makeText(
																	FileBrowserActivityLocal.this,
																	R.string.rename_failed,
																	Toast.LENGTH_SHORT)
																	.show();
														} else {
															Toast.makeText(
																	FileBrowserActivityLocal.this,
																	R.string.rename_succeeded,
																	Toast.LENGTH_SHORT)
																	.show();
														}
														updateListViewNew();
														getListView()
																.setSelection(
																		position);
													}
												});
										AlertDialog alertDialog = builder
												.create();
										alertDialog.show();
										break;
									}
									case 5: { // refresh
										updateListViewNew();
										break;
									}
									case 6: { // move
										FileBrowserActivityLocal.this
												.moveFile(f);
										break;
									}
									}
								}
							});
					builder.create().show();
				}
				// Consumed in normal mode, so no item click follows the options dialog.
				return !multiSelect;
			}
		});
	}

	/**
	 * Relists curDir; when it has no entries or cannot be read, the placeholder row is shown and a
	 * toast reports an empty folder.
	 */
	private void updateListViewNew() {

		String[] names = curDir.list();
		if (names != null && names.length > 0) {
			listDirectory(curDir.getAbsolutePath());
		} else {
			fileNames = new String[] { "." };
			fileTypes = new boolean[] { true };
			fileSizes = new String[] { " " };
			lastModifiedDate = new String[] { " " };
			UpdateListView();
			curdir = curDir.getAbsolutePath();
			Toast.makeText(getApplicationContext(), R.string.empty_folder,
					Toast.LENGTH_SHORT).show();
		}
		curDirTv.setText(curdir);
		UpdateListView();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (multiSelect) {
				Utils.alert(R.string.exit_multi_select, this);
				return true;
			}
			// Back climbs one level unless curDir's parent equals sdpath's parent. For example,
			// with sdpath /mnt/sdcard: from /mnt/sdcard/Music the parent /mnt/sdcard differs from
			// /mnt, so /mnt/sdcard is listed; from /mnt/sdcard itself the parents match and
			// default Back handling runs.
			String dir = curDir.getParent();
			// At the storage root the key goes on to the default Back handling.
			if (dir.equals(new File(sdpath).getParent())) {
				Log.d("debug", sdpath);
			} else {
				listDirectory(dir);
				UpdateListView();
				curDirTv.setText(curdir);
				if (!positions.isEmpty())
					getListView().setSelection(positions.pop());
				return true;
			}

		}

		return super.onKeyDown(keyCode, event);
	}

	/**
	 * A path that is missing or is a file returns early with the lists cleared and curDir and the
	 * arrays unchanged. Otherwise curDir and curdir always move to the folder, but the arrays and
	 * filelist are replaced only when it has entries, so callers must handle the empty case
	 * themselves.
	 */
	@Override
	protected void listDirectory(String dirPath) {
		File dir = new File(dirPath);
		fileNamesList.clear();
		fileSizesList.clear();
		lastModifiedDatList.clear();
		fileTypesList.clear();
		if (!dir.exists() || dir.isFile()) {
			Log.d("debug", "dir doesn't exisit or it is a file");
			return;
		}
		File[] files = dir.listFiles();
		// FileComparator fixes the row order, and every parallel array and filelist follow that
		// same order.
		Arrays.sort(files, new FileComparator());

		for (File file : files) {
			fileNamesList.add(file.getName());
			fileSizesList.add(getSizeString(file.length()));
			lastModifiedDatList.add(getLastModifiedDateAtring(file
					.lastModified()));
			fileTypesList.add(file.isDirectory());
		}

		curDir = dir;
		curdir = dir.getAbsolutePath();
		if (files.length > 0) {
			filelist = files;
			fileNames = list2StringAarray(fileNamesList);
			fileSizes = list2StringAarray(fileSizesList);
			lastModifiedDate = list2StringAarray(lastModifiedDatList);
			int len = fileTypesList.size();
			fileTypes = new boolean[len];
			for (int i = 0; i < len; i++) {
				fileTypes[i] = fileTypesList.get(i);
			}
		}
	}

	/**
	 * Copies the list into a new array of the same length, keeping the order.
	 */
	private String[] list2StringAarray(List<String> list) {
		String[] strArray = new String[list.size()];
		for (int i = 0; i < list.size(); i++) {
			strArray[i] = list.get(i);
		}
		return strArray;
	}

	private String getLastModifiedDateAtring(long lastModified) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(lastModified);
		int year = calendar.get(Calendar.YEAR);
		// Calendar months count from 0, hence the +1.
		int month = calendar.get(Calendar.MONTH) + 1;
		int day = calendar.get(Calendar.DAY_OF_MONTH);
		int hour = calendar.get(Calendar.HOUR_OF_DAY);
		int minute = calendar.get(Calendar.MINUTE);

		// Fields are not zero-padded, so 9 hours and 7 minutes print as "9:7".
		String datestr = year + "/" + month + "/" + day + " " + hour + ":"
				+ minute;

		return datestr;
	}

	/**
	 * Whole megabytes plus leftover whole kilobytes, each truncated. For example, 3,500,000 bytes
	 * is 3 MB (3,145,728) with 354,272 left, which is 345 KB, giving "3M345K"; 5000 gives "4K".
	 * The comparisons are strict, so exactly 1024 gives "1024B".
	 */
	private String getSizeString(long size) {
		String sizestr = "";
		if (size > 1024 * 1024) {
			int Ms = (int) (size / (1024 * 1024));
			size %= (1024 * 1024);
			int KS = ((int) size) / 1024;
			sizestr = Ms + "M" + KS + "K";
		} else if (size > 1024) {
			int KS = ((int) size) / 1024;
			sizestr = KS + "K";
		} else {
			sizestr = size + "B";
		}
		return sizestr;
	}

	/**
	 * Depth-first delete: a folder's children are removed first so that the folder is empty when
	 * its own delete runs. The results of delete are not checked. A missing file only prints a
	 * message to standard output.
	 */
	private void deleteFile(File file) {
		if (file.exists()) { // exist?
			if (file.isFile()) { // is file
				file.delete();
			} else if (file.isDirectory()) { // is folder
				File[] files = file.listFiles(); // get all files
				for (int i = 0; files != null && i < files.length; i++) { // loop on each file
					deleteFile(files[i]);
				}
			}
			file.delete();
		} else {
			System.out.println("所删除的文件不存在！" + '\n');
		}
	}
}
