/*
 * Shows and drives a queue of FTP upload and download tasks held in the static taskList, where
 * only the head task is ever running. The buttons start the head task on the shared thread pool,
 * pause it by raising the static isPaused flags and cancelling transfers, or clear the queue.
 * Worker tasks report back through MyHandler, which updates byte counts, persists the queue and
 * starts the next task when one finishes. The queue is saved to taskList.xml in private storage so
 * an interrupted upload can resume from its completed byte count. onResume must run before any
 * button is used, since it supplies the ftp client and executor.
 */
package com.valnelin.wififileshare.ftpclient;

import android.app.ListActivity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.enterprisedt.net.ftp.FileTransferClient;
import com.valnelin.wififileshare.R;
import com.valnelin.wififileshare.ftpclient.edtftp.DownloadFile;
import com.valnelin.wififileshare.ftpclient.edtftp.UploadFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

public class Taskqueue extends ListActivity {
	
	/**
	 * Static, so it is shared with other classes and outlives this activity; index 0 is always the
	 * task being transferred.
	 */
	public static ArrayList<Task> taskList = new ArrayList<Task>();
	private long time = 0;
	private long deltatime = 0;
	
	private long completedFileSize;//完成的文件的大小，下载中断时记录，上传时持久化
	private long transfered;//一个文件已经完成的文件字节数
	
	/**
	 * Neither field is set in onCreate; both are copied from FtpTransferActivity in onResume.
	 */
	FileTransferClient ftp;
	MyThreadPoolExecutor mtpe;
	/**
	 * Static handler given to each UploadFile and DownloadFile so that workers can post progress
	 * to the UI thread.
	 */
	public static MyHandler handler;
	
	public void showMessage(int messageId) {
		Toast.makeText(this, messageId, Toast.LENGTH_SHORT).show();
	}
	/**
	 * Shown progress adds the bytes saved from earlier runs: with 1000 bytes completed before a
	 * pause and 500 sent now, the head task shows 1500.
	 */
	public void updateTransfered(int transfered) {
		this.transfered = transfered;
		// A progress message that arrives after Clear emptied the queue is ignored.
		if (taskList.size() > 0) {
			taskList.get(0).transfered = completedFileSize + transfered;
			updateListView();
		}
	}
	/**
	 * Folds the current run's bytes into the saved total and writes it to XML, so that after a
	 * kill the head task resumes from that count.
	 */
	public void handleAccSize() {
		//计算已完成的或者暂停时杀死程序已完成的文件的大小
		completedFileSize += transfered;
		if (taskList.size() > 0) {
			taskList.get(0).completedFileSize = completedFileSize;
			persistTaskList();
		}
	}
	public void handleUploadFinished() {
	}
	public void handleUploadStarted() {
		//每次开始前上传都将completedFileSize置零
		completedFileSize = 0;
	}
	
	Button startTransfer, pauseTransfer, pauseAndClearQueue;
    /**
     * Restores a saved queue and the head task's saved byte count, then creates the handler before
     * wiring the buttons that pass it to workers.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.task_queue_list_layout);
        ListView lv = getListView();
        lv.setDividerHeight(3);
        ArrayList<Task> temp = getTaskList();
        if (temp != null) {
        	taskList = temp;
        	completedFileSize = taskList.get(0).completedFileSize;
        }
        handler = new MyHandler();
        startTransfer = (Button) findViewById(R.id.start_trans_list);
        pauseTransfer = (Button) findViewById(R.id.pasue_trans_list);
        pauseAndClearQueue = (Button) findViewById(R.id.clear_trans_list);
        
        wiring();
        
    }
    
    private void wiring() {
        startTransfer.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (taskList != null && taskList.size() > 0) {
					UploadFile.isPaused = false;
					DownloadFile.isPaused = false;
					// The live queue is saved first, so the reload keeps tasks queued since the last
					// save and drops the finished ones.
					persistTaskList();
					ArrayList<Task> temp = getTaskList();
					if (temp != null) {
						taskList = temp;
						//只对第一个任务(上传)完成的文件大小赋值
						if (taskList.get(0).direction == Direction.UP) {
							completedFileSize = taskList.get(0).completedFileSize;
						}
						Log.d("completedFileSize", completedFileSize + "");
					}
					Task task = taskList.get(0);
					task.isRunning = true;
					if (task.direction == Direction.UP) {
						// Only the path is passed for uploads, so the upload's byte count stays in
						// this activity and comes back through the handler.
						mtpe.execute(new UploadFile(ftp, handler, FileBrowserActivityRemote.remoteDir, task.file.getAbsolutePath()));
					} else {
						// Downloads get the Task object itself.
						mtpe.execute(new DownloadFile(ftp, handler, task));
					}
				}
			}
		});
        
        pauseTransfer.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Both flags are raised because the running worker could be either kind; case 5 in
				// the handler reads them to stop the queue from advancing.
				UploadFile.isPaused = true;
				DownloadFile.isPaused = true;
				ftp.cancelAllTransfers();
			}
		});
        
        pauseAndClearQueue.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Stops the transfer as Pause does, so it is not retried.
				UploadFile.isPaused = true;
				DownloadFile.isPaused = true;
				ftp.cancelAllTransfers();
				// Clearing the shared list also empties what the adapter shows, so the view is
				// refreshed right after the file is removed.
				taskList.clear();
				
				// Delete the persisted queue file
		        File f = new File(getFilesDir(), "taskList.xml");
		        if (f.exists()) {
		        	f.delete();
		        }
		        updateListView();
			}
		});
    }
    
    /**
     * Rebuilds a new list of Task objects from taskList.xml, so isRunning and Speed start at their
     * defaults; returns null when the document could not be parsed.
     */
    private ArrayList<Task> getTaskList() {
    	FileInputStream fis = null;
		try {
			fis = openFileInput("taskList.xml");
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		SAXBuilder builder = new SAXBuilder();
		Document doc = null;
		try {
			doc = builder.build(fis);
			fis.close();
		} catch (JDOMException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		if (doc == null) {
			return null;
		}
		Element root = doc.getRootElement();
		List<Element> list = root.getChildren("Task");
		ArrayList<Task> arraylist = new ArrayList<Task>();
		for (Element e : list) {
			Task t;
			String direction = e.getAttributeValue("Direction");
			String absPath = e.getAttributeValue("Abspath");
			// Size and Completed are read as longs, so each Task element needs both attributes
			// written by persistTaskList.
			long size = Long.valueOf(e.getAttributeValue("Size"));
			long completed = Long.valueOf(e.getAttributeValue("Completed"));
			// Any direction value other than UP is treated as a download, whose Abspath holds the
			// remote file name and not a local path.
			if (direction.equals("UP")) {
				t = new Task(null, new File(absPath), size, Direction.UP, null, null);
			} else {
				t = new Task(e.getAttributeValue("Abspath"), null, size, Direction.DOWN, e.getAttributeValue("FtpWorkingDir"), e.getAttributeValue("LocalDir"));
			}
			t.completedFileSize = completed;
			arraylist.add(t);
		}
		return arraylist;
    }
   
    /**
     * Writes the whole queue over taskList.xml; the root also records the connection host, port,
     * user, password and current remote directory from ftp, so ftp must already be set.
     */
    private void persistTaskList() {
    	FileOutputStream fos = null;
		try {
			fos = openFileOutput("taskList.xml", Context.MODE_PRIVATE);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		Document doc = new Document();
		Element root = new Element("tasklist");
		root.setAttribute("host", ftp.getRemoteHost());
		root.setAttribute("port", String.valueOf(ftp.getRemotePort()));
		root.setAttribute("user", ftp.getUserName());
		root.setAttribute("password", ftp.getPassword());
		root.setAttribute("curdir", FileBrowserActivityRemote.remoteDir);
		doc.setRootElement(root);
		for (Task t : taskList) {
			Element el = new Element("Task");
			// Uploads store a local absolute path; downloads store the remote name plus both
			// directories, matching what getTaskList reads back.
			el.setAttribute("Direction", t.direction == Direction.UP ? "UP" : "DOWN");
			if (t.direction == Direction.UP) {
				el.setAttribute("Abspath", t.file.getAbsolutePath());
			} else {
				el.setAttribute("Abspath", t.ftpFile);
				el.setAttribute("FtpWorkingDir", t.ftpWorkingDir);
				el.setAttribute("LocalDir", t.localDir);
			}
			el.setAttribute("Size", String.valueOf(t.size));
			el.setAttribute("Completed", String.valueOf(t.completedFileSize));
			root.addContent(el);
		}
		XMLOutputter op = new XMLOutputter(Format.getPrettyFormat());
		try {
			op.output(doc, fos);
			fos.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
    }
    /**
     * Refreshes the list and takes the shared client and executor, which the buttons and
     * persistTaskList use.
     */
    @Override
    protected void onResume() {
    	super.onResume();
    	updateListView();
    	ftp = FtpTransferActivity.ftp;
    	mtpe = FtpTransferActivity.mtpe;
    }
    /**
     * An empty queue leaves no file behind, so the next onCreate starts with whatever is already
     * in taskList.
     */
    @Override
    protected void onDestroy() {
    	super.onDestroy();
    	if (taskList.size() > 0) {
    		persistTaskList();
    	} else {
    		// Delete the persisted queue file
	        File f = new File(getFilesDir(), "taskList.xml");
	        if (f.exists()) {
	        	f.delete();
	        }
    	}
    }
    /**
     * A new adapter is set on each call, so every progress message redraws all rows from taskList.
     */
    private void updateListView() {
    	if (taskList.size() < 1) {
    		setListAdapter(null);
    	} else {
    		setListAdapter(new EfficientAdapter(this));
    	}
    }
    /**
     * Thresholds are strict and values are truncated: 1024 gives 1024B, 2048 gives 2K, and
     * 3,500,000 gives 3M.
     */
    private String getSizeString(long size) {
    	String str;
    	if (size > 1024 * 1024) {
    		int m = (int) (size / (1024 * 1024));
    		str = m + "M";
    	} else if (size > 1024) {
    		int k = (int) size / 1024;
    		str = k + "K";
    	} else {
    		str = size + "B";
    	}
    	return str;
	}
    /**
     * Message codes come from the transfer workers: 0 failed connection, 1 upload started, 2
     * upload finished, 3 bytes to fold in, 4 progress with the byte count in arg1, 5 task ended.
     */
    public class MyHandler extends Handler {
    	@Override
    	public void handleMessage(Message msg) {
    		switch (msg.what) {
    		case 0:
    			showMessage(R.string.connect_failed_too_many);
    			break;
    		
    		case 1:
    			handleUploadStarted();
    			break;	
    		
    		case 2:
    			handleUploadFinished();
    			break;
    		
    		case 3:
    			handleAccSize();
    			break;
    			
			case 4:
				updateTransfered(msg.arg1);
				break;
    		// The saved count is reset before the pause check, so a paused task's bytes survive
    		// only through the value handleAccSize persisted.
    		case 5:
    			completedFileSize = 0;
    			if (UploadFile.isPaused || DownloadFile.isPaused) {
    				break;
    			}
    			// The finished head task is dropped and the next one starts at once, so tasks run
    			// one at a time in list order.
    			taskList.remove(0);
    			if (taskList.size() > 0) {
    				Task task = taskList.get(0);
    				task.isRunning = true;
    				if (task.direction == Direction.UP) {
						mtpe.execute(new UploadFile(ftp, handler, FileBrowserActivityRemote.remoteDir, task.file.getAbsolutePath()));
					} else {
						mtpe.execute(new DownloadFile(ftp, handler, task));
					}
    			} else {
    				// 队列完成，删除xml文件
    		        File f = new File(getFilesDir(), "taskList.xml");
    		        if (f.exists()) {
    		        	f.delete();
    		        }
    			}
    			break;
    		}
    		super.handleMessage(msg);
    	}
    }
    
    /**
     * Rows mirror taskList by position; each instance decodes the two arrow icons once in its
     * constructor.
     */
    protected class EfficientAdapter extends BaseAdapter 
    {
        private LayoutInflater mInflater;
	    private Bitmap leftIcon;
	    private Bitmap rightIcon;
	    
	    public EfficientAdapter(Context context)
	    {
	        mInflater = LayoutInflater.from(context);
	        //为图标实例化
	        leftIcon 
	          = BitmapFactory.decodeResource(
	              context.getResources(), 
	          R.drawable.left_arrow);
	        rightIcon
	          = BitmapFactory.decodeResource(
	              context.getResources(), 
	          R.drawable.right_arrow);
	    }
	
	    @Override
	    public int getCount() {
	      return taskList.size();
	    }
	  
	    @Override
	    public Object getItem(int i) 
	    {
	      // Returns the position, not the Task; callers read taskList directly.
	      return i;
	    }
	
	    @Override
	    public long getItemId(int i) 
	    {
	      return i;
	    }
	  
	    @Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
	        //ViewHolder 被用来对控件的实例进行缓存   
	        //如果缓存不为空，则直接使用缓存的控件实例   
	        //如果缓存为空，则创建View   
		    ViewHolder holder;
		    // A recycled row reuses the views cached in its tag instead of inflating the layout
		    // again.
		    if(convertView == null)
		    {
			    convertView 
				    = mInflater.inflate(R.layout.task_list_item, null);	    
		        
		        holder = new ViewHolder();
		        //初始化这些控件 
		        holder.filenametv
		        	= (TextView)convertView.findViewById(
		        		R.id.filename);
		        holder.direction
		        	= (ImageView)convertView.findViewById(
		        		R.id.direction);
		        holder.speed
		        	= (TextView)convertView.findViewById(
		        		R.id.speed);
		        holder.progressBar
		        	= (ProgressBar)convertView.findViewById(
		        		R.id.progress);
		        holder.time
		        	= (TextView)convertView.findViewById(
		        		R.id.time);
		        holder.transfered
		        	= (TextView)convertView.findViewById(
		        		R.id.transfered);
		        //为view设置标签 
		        convertView.setTag(holder);
		    }
		  
		    else
		    {
		        //取出holder
		        holder = (ViewHolder) convertView.getTag();
		    }
	
		
	        //设置文件名 
	        Task task = taskList.get(position);
	        if (task.direction == Direction.UP) {
	        	holder.filenametv.setText(task.file.getAbsolutePath());
	        } else {
	        	holder.filenametv.setText(task.ftpFile);
	        }
	        
	        //设置文件方向图标
	        holder.direction.setImageBitmap(
	        		task.direction == Direction.UP ? rightIcon : leftIcon);
	        
	        //设置速度
	        String speed = task.Speed;
	        if (task != null && task.isRunning && speed != null) {
	        	holder.speed.setText(speed + "KB/S");
	        }
	        
	        //设置已传输字节数
	        String transfered
	        	= getSizeString(task.transfered)
	        	+ "/"
	        	+ getSizeString(task.size);
	        if (transfered != null) {
	        	holder.transfered.setText(transfered);
	        }
	        
	        //设置进度条 
	        if (task.isRunning) {
	        	// For example, 250 of 1000 bytes gives 25; the cast to double keeps the fraction
	        	// from truncating to zero.
	        	int progress = (int) (((double) task.transfered / task.size) * 100);
	        	holder.progressBar.setProgress(progress);
	        } else {
	        	// A recycled row must not keep another task's progress.
	        	holder.progressBar.setProgress(0);
	        }
	
	        return convertView;
		}
		  
		/**
		 * Holds one row's child views so that each row looks them up only once.
		 */
		class ViewHolder
		{
		//包含的实例 
			ProgressBar progressBar;
			TextView speed;
			TextView time;
			TextView filenametv;
			TextView transfered;
			ImageView direction;
		}
    }
}
