/*
 * Appends per-device text lines to log files in a directory on external storage, one file per
 * device address per day, and formats the current time for callers. init sets the directory and
 * must run before writeData; it does nothing when Util.noLogger is set.
 */
package com.ralrirex.connectedmesh.lib.util;

import android.os.Environment;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class DeviceLog {
	private final static String TAG = "Util";
	
	private static String logDir="";
	
	/**
	 * The name is today's date as yyyy_MM_dd_ followed by macAdr and .log, so a new file begins
	 * each calendar day.
	 */
	private static String getLogFn(String macAdr){
		Date date = Calendar.getInstance().getTime();          
        SimpleDateFormat df = new SimpleDateFormat("yyyy_MM_dd_");  
        String dateString=df.format(date);
        return dateString+macAdr+".log";
	}
	
	public static void init(){
		if(Util.noLogger) return;
		logDir=Environment.getExternalStorageDirectory()+File.separator+"ralrirex"+File.separator+"log"+File.separator+"devices";
		File file=new File(logDir);
		if(!file.exists()){
			file.mkdirs();
		}
	}
	
	public static void writeData(int time,String macAdr,String content){
		Log.d(TAG,"log to "+logDir+File.separator+getLogFn(macAdr) +", data "+content);  
		try {  
		    BufferedWriter bw = new BufferedWriter(new FileWriter(logDir+File.separator+getLogFn(macAdr), true));
		    // time is written in octal, so 8 becomes "10".
		    bw.write("time:"+Integer.toOctalString(time)+"   "+content);  
		    bw.newLine();  
		    bw.flush();  
		    bw.close();  
		} catch (IOException e) {  
		    e.printStackTrace();  
		}  
	}
	public static String refFormatNowDate() {  
        Date nowTime = new Date(System.currentTimeMillis());  
        SimpleDateFormat sdFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS", Locale.ENGLISH);  
        return sdFormatter.format(nowTime);  
    }  
}
