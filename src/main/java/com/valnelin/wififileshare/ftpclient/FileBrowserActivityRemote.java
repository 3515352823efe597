/*
 * Shows the current remote FTP directory as a list and turns taps into work on that server. Every
 * network step runs as a task on the executor and client that onResume borrows from
 * FtpTransferActivity. Tasks report back through the static MyHandler, whose message codes refresh
 * the list, show or update the log dialog, or queue downloads. The current listing lives in the
 * static files array and remoteDir, so tasks and this screen share it, and listDirectory copies it
 * into the row arrays that UpdateListView draws. A download goes into Taskqueue.taskList as a Task
 * whose local target is FileBrowserActivityLocal.curdir, or "/" when that is empty.
 */
package com.valnelin.wififileshare.ftpclient;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.enterprisedt.net.ftp.FTPException;
import com.enterprisedt.net.ftp.FTPFile;
import com.enterprisedt.net.ftp.FileTransferClient;
import com.valnelin.wififileshare.R;
import com.valnelin.wififileshare.ftpclient.edtftp.CreateDirectory;
import com.valnelin.wififileshare.ftpclient.edtftp.DeleteFile;
import com.valnelin.wififileshare.ftpclient.edtftp.DirectoryUp;
import com.valnelin.wififileshare.ftpclient.edtftp.ListAllFilesInDirectory;
import com.valnelin.wififileshare.ftpclient.edtftp.ListDirectory;
import com.valnelin.wififileshare.ftpclient.edtftp.RefreshList;
import com.valnelin.wififileshare.ftpclient.edtftp.RenameFile;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class FileBrowserActivityRemote extends FileBrowserActivity {
	/**
	 * When true, a tap toggles the row's checkmark in visibilities instead of opening a folder or
	 * offering a download.
	 */
	boolean multiSelect = false;
	/**
	 * Both mtpe and ftp are null until the first onResume, which copies them from
	 * FtpTransferActivity, so no listener may run before it.
	 */
	private MyThreadPoolExecutor mtpe;

	private FileTransferClient ftp;
	/**
	 * These four lists run in parallel, with one entry per element of files; listDirectory clears
	 * and refills them each time.
	 */
	ArrayList<String> fileNamesList;
	ArrayList<String> fileSizesList;
	ArrayList<String> lastModifiedDatList;
	ArrayList<Boolean> fileTypesList;
	/**
	 * Holds files gathered by ListAllFilesInDirectory tasks on worker threads; massAdd or
	 * getDirList create it, and handleListAllSucceed empties it under its lock.
	 */
	private ArrayList<FTPFile> filelist = null;
	private Menu menu;
	/**
	 * These codes travel in arg1 of a what=2 message.
	 */
	public static final int CONNECT_SUCCESS = 100;
	public static final int CWD_SUCCESS = 101;

	/**
	 * Static so worker tasks can post to the current screen; each onCreate replaces it with a
	 * handler bound to the main thread.
	 */
	public static MyHandler handler;
	/**
	 * The current remote path, where "/" is the root that Back disconnects from.
	 */
	public static String remoteDir;
	public static String messageStr;
	/**
	 * Row i of the list, visibilities[i] and fileNames[i] all refer to files[i] whenever the
	 * listing is not empty.
	 */
	public static FTPFile[] files;
	/**
	 * A single dialog kept across messages; showLog set to false stops it from being shown again.
	 */
	public static ProgressDialog pd;
	public static boolean showLog = true;
	/**
	 * The log view placed inside pd; updatePd appends sent and received lines to it.
	 */
	public static LinearLayout pd_ll;
	private TextView path;
	public static ProgressDialog pd2;
	
	/**
	 * Each msg.what code picks one update, and all of them run on the main thread that created the
	 * handler.
	 */
	public class MyHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {
			case 1:// show message
				showMessage(msg.arg1);
				break;
			case 2:// success reply
				handelSuccessReply(msg.arg1);
				break;
			case 0:// update list view
				// Rebuild the row arrays from the static files that a task has just replaced, then
				// redraw.
				path.setText(remoteDir);
				listDirectory(null);
				// Selected positions belong to the old listing, so a selection starts over.
				if (visibilities != null) {
					visibilities = new boolean[fileNames.length];
				}
				UpdateListView();
				break;
			case 3:// list all succeeded
				handleListAllSucceed();
				break;
			case 4:// dismiss progress dialog
				if (pd != null && pd.isShowing()) {
					pd.dismiss();
				}
				break;
			case 5:// show progress dialog
				showAlertDialog();
				break;
			case 6:// update progress dialog log
				updatePd(msg);
				break;
			}

			super.handleMessage(msg);
		}

	}

	/**
	 * The first call creates pd with the log view as its content. Later calls show it again only
	 * while showLog is true. If show throws, a new dialog on this activity takes pd's place.
	 */
	private void showAlertDialog() {

		if (pd == null) {
			pd = ProgressDialog.show(FileBrowserActivityRemote.this, null,
					getString(R.string.connecting), true, true);
			if (pd_ll != null && pd != null) {
				pd.setContentView(pd_ll);
			}
		} else {
			if (pd.isShowing() == false) {
				try {
					if (showLog == true) {
						pd.show();
					}
				} catch (Exception e) {
					pd = ProgressDialog.show(FileBrowserActivityRemote.this,
							null, getString(R.string.connecting), true, true);
					if (pd_ll != null && pd != null) {
						pd.setContentView(pd_ll);
					}
				}
			}
		}
	}

	/**
	 * For arg1 0 or 1, appends the bundle's "msg" text with a SENT or REPLY prefix. It then trims
	 * to the last 9 lines: with 11 lines, i runs from 9 down to 1 and keeps strs[2] to strs[10].
	 */
	public void updatePd(Message msg) {
		if (pd_ll != null) {
			TextView log = (TextView) pd_ll.findViewById(R.id.pdView);
			if (msg.arg1 == 0) {// sent
				log.setText(log.getText() + "SENT:"
						+ msg.getData().getString("msg") + "\n");
			} else if (msg.arg1 == 1) {// received
				log.setText(log.getText() + "REPLY:"
						+ msg.getData().getString("msg") + "\n");
			}
			if (log.getText() != null) {
				String[] strs = log.getText().toString().split("\n");
				String newStr = "";

				// keep only the last 9 lines
				if (strs.length > 9) {
					for (int i = 9; i > 0; i--) {
						newStr = newStr
								+ strs[strs.length - i] + "\n";
					}
					log.setText(newStr);
				}
			}
		}
	}

	public void handelSuccessReply(int reply) {
		switch (reply) {
		case CONNECT_SUCCESS:
			break;
		case CWD_SUCCESS:
			break;
		}
	}


	/**
	 * Turns the files gathered by ListAllFilesInDirectory into download tasks. A path of "/" and a
	 * name of "a.txt" join to "//a.txt", which the replace turns into "/a.txt". The list is
	 * taken and emptied at once, under its lock, because folder walks add to it from their own
	 * threads; the next batch does not queue these files again.
	 */
	public void handleListAllSucceed() {

		String localDir;
		ArrayList<FTPFile> walked;
		synchronized (filelist) {
			walked = new ArrayList<FTPFile>(filelist);
			filelist.clear();
		}
		for (FTPFile f : walked) {
			String str = f.getPath() + "/" + f.getName();
			// A null or empty local directory falls back to "/".
			if (FileBrowserActivityLocal.curdir == null
					|| FileBrowserActivityLocal.curdir.equals("")) {
				localDir = "/";
			} else {
				localDir = FileBrowserActivityLocal.curdir;
			}
			Task task = new Task(str.replace("//", "/"), null, f.size(),
					Direction.DOWN, remoteDir, localDir);
			Taskqueue.taskList.add(task);
		}
	}

	public void showMessage(int resId) {
		Toast.makeText(this, resId, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Keeps the menu so the mass actions can later switch off the res_menus group and retitle item
	 * 0.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuinflater = new MenuInflater(this);
		menuinflater.inflate(R.menu.file_browser_remote, menu);
		this.menu = menu;
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.multi_select:
			multiSelect = !multiSelect;
			if (multiSelect == true) {
				// The "." placeholder that listDirectory shows for an empty listing cannot be
				// selected, so the toggle is undone.
				if (fileNames[0].equals(".")) {
					multiSelect = !multiSelect;
					item.setTitle(R.string.multi_select);
					break;
				}
				// A new all-false array, sized to the rows shown now.
				visibilities = new boolean[fileNames.length];
				item.setTitle(R.string.stop_multiselect);
				menu.setGroupEnabled(R.id.res_menus, true);

			} else {
				item.setTitle(R.string.multi_select);
				menu.setGroupEnabled(R.id.res_menus, false);
				// A null selection marks that selection mode is off; handler case 0 resizes the
				// array only while it is non-null.
				visibilities = null;
				UpdateListView();
			}		
			break;
		case R.id.mass_add:
			massAdd();
			break;
		case R.id.mass_delete:
			massDelete();
			break;
		case R.id.refresh:
			// The reload runs on a worker, and the new listing arrives as handler message 0.
			mtpe.execute(new RefreshList(ftp, handler, remoteDir));
			
			break;

		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Collects files[i] for each checked row, clearing its flag, and sends them all to one
	 * DeleteFile task in remoteDir. It then leaves selection mode.
	 */
	private void massDelete() {
		if (visibilities == null || visibilities.length < 1) {
			return;
		}
		ArrayList<FTPFile> fileal = new ArrayList<FTPFile>();
		for (int i = 0; i < visibilities.length; i++) {
			if (visibilities[i]) {
				visibilities[i] = false;
				fileal.add(files[i]);
			}
		}

		FTPFile[] tempFiles = new FTPFile[fileal.size()];
		for (int i = 0; i < fileal.size(); i++) {
			tempFiles[i] = fileal.get(i);
		}

		mtpe.execute(new DeleteFile(ftp, handler, remoteDir, tempFiles));
		multiSelect = false;
		// This relies on the multi-select toggle being the first item of the inflated menu.
		menu.getItem(0).setTitle(R.string.multi_select);
		menu.setGroupEnabled(R.id.res_menus, false);
		visibilities = null;
		UpdateListView();
	}

	/**
	 * Sends the names of the checked rows to one ListAllFilesInDirectory task, which fills
	 * filelist. handleListAllSucceed, run on message 3, turns what it gathered into download
	 * tasks. If nothing is checked, no task is started.
	 */
	private void massAdd() {
		if (filelist == null) {
			filelist = new ArrayList<FTPFile>();
		} else {
			// The clear takes the lock because an earlier walk may still be adding from its worker
			// thread.
			synchronized (filelist) {
				filelist.clear();
			}
		}
		// clear filelist,get selected files
		ArrayList<String> list2list = new ArrayList<String>(
				visibilities.length);

		for (int i = 0; i < visibilities.length; i++) {
			if (visibilities[i]) {
				visibilities[i] = false;
				list2list.add(fileNames[i]);
			}
		}

		String[] listSttrs = new String[list2list.size()];
		for (int i = 0; i < list2list.size(); i++) {
			listSttrs[i] = list2list.get(i);
		}

		if (list2list.size() > 0) {
			mtpe.execute(new ListAllFilesInDirectory(handler, ftp, filelist,
					remoteDir, listSttrs));
		}

		multiSelect = false;
		menu.getItem(0).setTitle(R.string.multi_select);
		menu.setGroupEnabled(R.id.res_menus, false);
		UpdateListView();

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The handler must exist before any task is started, since tasks are given this static
		// reference.
		handler = new MyHandler();
		fileNamesList = new ArrayList<String>();
		fileSizesList = new ArrayList<String>();
		lastModifiedDatList = new ArrayList<String>();
		fileTypesList = new ArrayList<Boolean>();
		setContentView(R.layout.remote_file_list);
		path = (TextView) this.findViewById(R.id.renotePath);
		wiring();
		pd_ll = (LinearLayout) getLayoutInflater().inflate(R.layout.pd_view,
				null);
		// A Back at the root sets showLog to false, so a new screen turns the log dialog back on.
		showLog = true;
		// The list has no adapter until onResume calls UpdateListView.
		this.getListView().setAdapter(null);
		
		Log.d(getClass().getName(), "onCreateCalled");

	}

	@Override
	protected void onDestroy() {

		Log.d(getClass().getName(), "onDestroyCalled");
		super.onDestroy();
	}

	private void wiring() {
		this.getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Outside selection mode, a folder is entered through a ListDirectory task, and a
				// file asks for confirmation before it is queued for download.
				if (multiSelect == false) {// cd or add one item
					if (files != null && files.length > 0) {
						// The tapped position indexes files directly, so row order must match
						// files.
						final FTPFile file = files[position];
						if (file.isDir()) {

							mtpe.execute(new ListDirectory(
									FileBrowserActivityRemote.handler, ftp,
									file.getName(), remoteDir));

						}
						if (file.isFile()) {
							AlertDialog.Builder builder = new AlertDialog.Builder(
									FileBrowserActivityRemote.this);
							builder.setMessage(R.string.add_download);
							builder.setPositiveButton(R.string.okbtn,
									new DialogInterface.OnClickListener() {

										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											String localDir;
											String str = file.getPath() + "/"
													+ file.getName();
											if (FileBrowserActivityLocal.curdir == null
													|| FileBrowserActivityLocal.curdir
															.equals("")) {
												localDir = "/";
											} else {
												localDir = FileBrowserActivityLocal.curdir;
											}
											Task task = new Task(str.replace(
													"//", "/"), null,
													file.size(), Direction.DOWN,
													remoteDir, localDir);
											Taskqueue.taskList.add(task);

										}
									});
							AlertDialog alertDialog = builder.create();
							alertDialog.show();
						}
					}
				} else// multiSelect == true
				{
					// Only this row's checkmark view changes; the list is not rebuilt.
					visibilities[position] = !visibilities[position];
					ImageView iv = (ImageView) view
							.findViewById(R.id.checkview);
					if (visibilities[position]) {
						iv.setVisibility(View.VISIBLE);
					} else {
						iv.setVisibility(View.INVISIBLE);
					}

				}

			}

		});

		this.getListView().setOnItemLongClickListener(
				new AdapterView.OnItemLongClickListener() {

					@Override
					public boolean onItemLongClick(AdapterView<?> parent,
							View view, int position, long id) {
						if (files != null && files.length > 0) {
							final FTPFile file = files[position];
							AlertDialog.Builder builder = new AlertDialog.Builder(
									FileBrowserActivityRemote.this);
							// The cases 0 to 4 below follow the order of entries in
							// R.array.remote_file_options.
							builder.setItems(R.array.remote_file_options,
									new DialogInterface.OnClickListener() {

										public void onClick(
												DialogInterface dialog,
												int which) {
											Context mContext = FileBrowserActivityRemote.this;
											switch (which) {
											case 0:// add to Download
												if (file.isFile()) {
													String localDir;
													String str = file.getPath()
															+ "/"
															+ file.getName();
													if (FileBrowserActivityLocal.curdir == null
															|| FileBrowserActivityLocal.curdir
																	.equals("")) {
														localDir = "/";
													} else {
														localDir = FileBrowserActivityLocal.curdir;
													}
													Task task = new Task(
															str.replace("//",
																	"/"), null,
															file.size(),
															Direction.DOWN,
															remoteDir, localDir);
													Taskqueue.taskList
															.add(task);
												}
												if (file.isDir()) {
													// A folder is walked through getDirList, and its
													// files are queued once the handler gets message 3.
													getDirList(file.getName());
												}
												break;
											case 1:// delete file
												// The "." placeholder row is skipped. The delete
												// uses the file's own path rather than remoteDir.
												if (file != null
														&& !file.getName()
																.equals(".")) {
													mtpe.execute(new DeleteFile(
															ftp, handler, file
																	.getPath(),
															file));
												}
												break;
											case 2:// create dir
												LayoutInflater inflater = (LayoutInflater) mContext
														.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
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
																String name = ed
																		.getText()
																		.toString();
																// Empty names are ignored, so no blank folder is
																// requested.
																if (name != null
																		&& !name.equals("")) {
																	mtpe.execute(new CreateDirectory(
																			ftp,
																			handler,
																			remoteDir,
																			name));
																}

															}
														});

												AlertDialog alertDialog = builder
														.create();
												alertDialog.show();
												break;
											case 3:// rename file or dir

												inflater = (LayoutInflater) mContext
														.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
												final View layout2 = inflater
														.inflate(
																R.layout.new_dir_name_layout,
																(ViewGroup) findViewById(R.id.layout_root));
												builder = new AlertDialog.Builder(
														mContext);
												builder.setView(layout2);
												builder.setPositiveButton(
														R.string.okbtn,
														new DialogInterface.OnClickListener() {

															@Override
															public void onClick(
																	DialogInterface dialog,
																	int which) {
																EditText ed = (EditText) layout2
																		.findViewById(R.id.new_dir_name);
																String name = ed
																		.getText()
																		.toString();
																if (name != null
																		&& !name.equals("")) {
																	// Renames the long-pressed entry inside remoteDir
																	// from its old name to the typed one.
																	mtpe.execute(new RenameFile(
																			ftp,
																			handler,
																			remoteDir,
																			file.getName(),
																			name));
																}

															}
														});

												builder.create().show();
												break;
											case 4:// refresh Remote Dir
												mtpe.execute(new RefreshList(
														ftp, handler, remoteDir));
											}
										}
									});
							builder.create().show();
						}
						// The long click is consumed, so no item click follows it.
						return true;
					}

				});

	}

	/**
	 * Unlike massAdd, this keeps anything already in filelist, so a walk still being drained adds
	 * to the same list.
	 */
	private void getDirList(String dirname) {
		if (filelist == null) {
			filelist = new ArrayList<FTPFile>();
		}
		mtpe.execute(new ListAllFilesInDirectory(handler, ftp, filelist,
				remoteDir, dirname));
	}

	

	/**
	 * Back moves up one remote directory until "/" is reached. At the root it disconnects on a
	 * worker thread, stops the log dialog from reappearing and hands the key to the default Back
	 * handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		 boolean handled = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// For example, with remoteDir "/a/b" a DirectoryUp task moves up one level and the key
			// counts as handled.
			if (remoteDir != null && !remoteDir.equals("/")) {
				mtpe.execute(new DirectoryUp(
						FileBrowserActivityRemote.handler, ftp, remoteDir));
				handled=true;
			} else {
				showLog = false;
				if (ftp != null && ftp.isConnected()) {
					// Network work stays off the main thread.
					mtpe.execute(new Runnable() {
						public void run() {
							try {
								ftp.disconnect();
							} catch (FTPException e) {
								e.printStackTrace();
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
					});
				}
				handled = super.onKeyDown(keyCode, event);
			}
		}else
		handled = super.onKeyDown(keyCode, event);
		
        return handled;
	}


	/**
	 * Takes up the shared executor and client, draws the listing already cached in files at once,
	 * then asks RefreshList to load it again from the server.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		mtpe = FtpTransferActivity.mtpe;
		ftp = FtpTransferActivity.ftp;
		path.setText(remoteDir);
		listDirectory(null);
		UpdateListView();
		mtpe.execute(new RefreshList(ftp, handler, remoteDir));

	}


	/**
	 * dirPath is not used: the rows always come from the static files. A null or empty listing
	 * gives one "." row, marked as a directory, with blank size and date.
	 */
	@Override
	protected void listDirectory(String dirPath) {
		fileNamesList.clear();
		fileSizesList.clear();
		lastModifiedDatList.clear();
		fileTypesList.clear();

		if (files != null && files.length > 0) {
			for (int i = 0; i < files.length; i++) {
				FTPFile file = files[i];
				fileNamesList.add(file.getName());
				fileSizesList.add(getSizeString(file.size()));
				lastModifiedDatList.add(getLastModifiedDateAtring(file
						.lastModified()));
				fileTypesList.add(file.isDir());

			}
		} else {
			fileNames = new String[] { "." };
			fileTypes = new boolean[] { true };
			fileSizes = new String[] { " " };
			lastModifiedDate = new String[] { " " };
			return;
		}

		fileNames = list2StringAarray(fileNamesList);
		fileSizes = list2StringAarray(fileSizesList);
		lastModifiedDate = list2StringAarray(lastModifiedDatList);

		fileTypes = new boolean[fileTypesList.size()];
		for (int i = 0; i < fileTypesList.size(); i++) {
			fileTypes[i] = fileTypesList.get(i).booleanValue();
		}

	}

	private String[] list2StringAarray(List<String> list) {
		String[] strArray = new String[list.size()];
		for (int i = 0; i < list.size(); i++) {
			strArray[i] = list.get(i);
		}
		return strArray;
	}

	/**
	 * Sizes above 1 MiB show whole megabytes and leftover kilobytes: 3670016 gives m=3, with
	 * 524288 left over, so k=512 and the result is "3M512K". Exactly 1024 shows "1024B", because
	 * each test uses a strict ">".
	 */
	private String getSizeString(long size) {
		String str;
		int k;
		if (size > (1024 * 1024)) {
			int m = (int) (size / (1024 * 1024));
			k = (int) (size % (1024 * 1024)) / 1024;
			str = m + "M" + k + "K";
		} else if (size > 1024) {
			k = (int) size / 1024;
			str = k + "K";
		} else {
			str = size + "B";
		}

		return str;
	}

	private String getLastModifiedDateAtring(Date date) {
		String s = "";
		if (date == null) {
			s = "";
		} else {
			Calendar c = Calendar.getInstance();
			c.setTime(date);
			int y = c.get(Calendar.YEAR);
			// Calendar months start at 0, so 1 is added.
			int m = c.get(Calendar.MONTH) + 1;
			int d = c.get(Calendar.DAY_OF_MONTH);
			int h = c.get(Calendar.HOUR_OF_DAY);
			int minute = c.get(Calendar.MINUTE);
			// Fields are not zero-padded, so 9:05 shows as "9:5". A null date gives "".
			s = y + "/" + m + "/" + d + " " + h + ":" + minute;
		}
		return s;
	}

}
