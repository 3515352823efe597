/*
 * Sorts local files so that a directory comes before a file, and two entries of the same kind
 * compare by name ignoring case, as in "apple" before "Banana".
 */
package com.valnelin.wififileshare.ftpclient;

import java.io.File;
import java.util.Comparator;

public class FileComparator implements Comparator<File> {
	@Override
	public int compare(File file1, File file2) {   
        
        int i;    
        if (file1.isDirectory() && file2.isFile()) {   
        					//File1排在前面   
            i = -1;    
        }else if (file1.isFile() && file2.isDirectory()) {   
        					//File1排在后面   
            i = 1;    
        }else{   
            String fname1 = file1.getName();    
            String fname2 = file2.getName();    
            i = fname1.compareToIgnoreCase(fname2);   
        }    
        return i;   
    }  
}
