package com.example.oldmanphone;

import android.content.Context;

import java.io.File;
import java.text.DecimalFormat;

/**
 * Size and clearing of the app's cache (the internal and the external cache directory). cancel
 * stops a count or a clearing that is running, which then ends early.
 */
public class Cachemanager {
	private static volatile boolean cancelled=false;

	/** [0] total bytes as decimal text, [1] the same as readable text, e.g. "1.5MB". */
	public static String[] getTotalCacheSize(Context c) {
		cancelled=false;
		long size=getFolderSize(c.getCacheDir())+getFolderSize(c.getExternalCacheDir());
		return new String[]{String.valueOf(size), getFormatSize(size)};
	}

	public static void clearAllCache(Context c) {
		cancelled=false;
		deleteDir(c.getCacheDir());
		deleteDir(c.getExternalCacheDir());
	}

	public static void cancel() {
		cancelled=true;
	}

	private static long getFolderSize(File file) {
		if(file==null||cancelled)return 0;
		if(!file.isDirectory())return file.length();
		long size=0;
		File[] list=file.listFiles();
		if(list!=null)for(File f:list)size+=getFolderSize(f);
		return size;
	}

	/** Empties dir, keeping dir itself. */
	private static void deleteDir(File dir) {
		if(dir==null)return;
		File[] list=dir.listFiles();
		if(list==null)return;
		for(File f:list){
			if(cancelled)return;
			if(f.isDirectory())deleteDir(f);
			f.delete();
		}
	}

	private static String getFormatSize(long size) {
		String[] units={"B","KB","MB","GB"};
		double value=size;
		int i=0;
		while(value>=1024&&i<units.length-1){value/=1024;i++;}
		return new DecimalFormat("0.##").format(value)+units[i];
	}
}
