/*
 * Measures files and folders in bytes and converts byte counts to B, KB, MB or GB. The result is
 * either a number rounded to two decimals or a text whose unit is picked by magnitude. Folder
 * sizes are summed recursively over every nested file. It also lists a folder's entries with
 * directories first, each group sorted by name, and Logging uses that listing to find and rotate
 * its log files.
 */
package com.valtavik.rtc.livevideo.common;

import android.util.Log;

import java.io.File;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import lombok.SneakyThrows;

public final class FileSizeUtil {
 
	/**
	 * Unit codes for getFileSize and formatSizeAs; any other value makes both return 0.
	 */
	public static final int  UNIT_B = 1;  
	public static final int  UNIT_KB = 2;
	public static final int  UNIT_MB = 3;
	public static final int  UNIT_GB = 4;
	
	/**
	 * 获取指定文件大小
	 * @param filePath 文件或文件夹路径
	 * @return double 文件大小
	 */
	@SuppressWarnings("unused")
	private static double getFileSize(String filePath,int unit){
	    // A failure while measuring is logged and leaves the size at 0, so the result is 0 in
	    // every unit.
	    long blockSize = 0;
	    File file = new File(filePath);
	    try {
	    	if(file.isDirectory()){
	    		blockSize = getDirectorySize(file);
	    	}else{
	    		blockSize = getFileLength(file);
	    	}
	    } catch (Exception e) {  
	        e.printStackTrace();  
	        Log.e("获取文件大小","获取失败!");  
	    }
	    /**
	     * 根据不同的单位转化结果
	     */
	    double result = 0;
	    // a '.' decimal point whatever the locale, so that Double.valueOf reads the text back
	    DecimalFormat df = new DecimalFormat("#.00", DecimalFormatSymbols.getInstance(Locale.US));
	    // Each case formats to "#.00" text and parses it back. For example, 1536 bytes as UNIT_KB
	    // gives 1.5, and 0.5 formats as ".50", which still parses as 0.5.
	    switch(unit){
	    case UNIT_B:
	    	result = Double.valueOf(df.format((double) blockSize));
	    	break;
	    case UNIT_KB:
	    	result = Double.valueOf(df.format(blockSize/1024.0));
	    	break;
	    case UNIT_MB:
	    	result = Double.valueOf(df.format(blockSize/1048576.0));
	    	break;
	    case UNIT_GB:
	    	result = Double.valueOf(df.format(blockSize/1073741824.0));
	    	break;
        default:
	    }
	    return  result; 
	}
	
    /**
     * 获取指定文件大小文本
     * @param filePath 文件或文件夹路径
     * @return String 文件大小
     */
    @SuppressWarnings("unused")
	private static String getFileSizeText(String filePath){
        // A failure leaves the size at 0, which formatSize turns into "0B".
        long blockSize = 0;
        File file = new File(filePath);
        try {
            if(file.isDirectory()){
                blockSize = getDirectorySize(file);
            }else{
                blockSize = getFileLength(file);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("获取文件大小","获取失败!");
        }
        String result = formatSize(blockSize);
        return  result;
    }
	
	/**
	 * 获取文件大小
	 * @return long 文件大小
	 */
	@SneakyThrows
	public static long getFileLength( File file) {
		// 0 for a file that does not exist; nothing is opened or created
		return file.length();
	}

	/**
	 * The entries of a folder, directories first, then files, each group by name ascending; empty
	 * when the folder cannot be listed.
	 */
	public static List<File> listFilesDirectoriesFirst(String folderPath) {
		File[] entries = new File(folderPath).listFiles();
		List<File> list = new ArrayList<>();
		if (entries != null) {
			list.addAll(Arrays.asList(entries));
		}
		Collections.sort(list, new Comparator<File>() {
			@Override
			public int compare(File a, File b) {
				if (a.isDirectory() != b.isDirectory()) {
					return a.isDirectory() ? -1 : 1;
				}
				return a.getName().compareTo(b.getName());
			}
		});
		return list;
	}

	/** 
	* 取得文件夹大小 
	*/ 
	private static long getDirectorySize( File f) { 
		// Adds file lengths and recurses into each subfolder, so a tree of any depth is totalled;
		// folders themselves add nothing.
		long size = 0; 
		File files[] = f.listFiles(); 
		for (int i = 0; i < files.length; i++) { 
			if (files[i].isDirectory()) { 
				size = size + getDirectorySize(files[i]); 
			} else { 
				size = size + getFileLength(files[i]);
			} 
		} 
		return size; 
	}
	
	/** 
	* 转换文件大小,
	* 1TB=1024GB
	* 1GB=1024MB
	* 1MB=1024KB
	* 1KB=1024B
	* <br>小于1KB,以B作为单位
	* <br>小于1MB,以KB作为单位
	* <br>小于1GB,以MB作为单位
	* <br>超过1GB,以GB作为单位
	*/ 
	private static String formatSize( long fileS) {
		// Units step by 1024, and the largest unit that does not exceed the size is chosen: 500
		// gives "500.00B", 1536 gives "1.50KB", and anything of 1 GB or more stays in GB. This
		// formatter uses the device locale's symbols, so the decimal separator may be a comma.
		String wrongSize="0B";
	    final long kB = 1024;
	    final long MB = kB * 1024;
	    final long GB = MB * 1024;
		DecimalFormat df = new DecimalFormat("#.00"); 
		if(fileS==0){
			return wrongSize;
		} 
		String str = "";
		if(fileS<kB){
			str = df.format((double) fileS) + "B";
		} else if(fileS<MB)
			str = df.format((double) fileS/kB) + "KB";
		else if(fileS<GB)
			str = df.format((double) fileS/MB) + "MB";
		else 
			str = df.format((double) fileS/GB) + "GB";
		return str; 
		
	} 

	/**
	 * Does the same conversion as getFileSize for a byte count the caller already has. For
	 * example, 1,572,864 bytes as UNIT_MB gives 1.5. A value too small for two decimals gives 0.0:
	 * 4 bytes in KB formats as ".00".
	 */
	public static double formatSizeAs( long fileS,int unit) {
	    final long kB = 1024;
	    final long MB = kB * 1024;
	    final long GB = MB * 1024;
		// a '.' decimal point whatever the locale, so that Double.valueOf reads the text back
		DecimalFormat df = new DecimalFormat("#.00", DecimalFormatSymbols.getInstance(Locale.US));
		double result =0;
		
		switch(unit){
		case UNIT_B:
			result = Double.valueOf(df.format((double) fileS));
			break;
		case UNIT_KB:
			result = Double.valueOf(df.format((double) fileS/kB));
			break;
		case UNIT_MB:
			result = Double.valueOf(df.format((double) fileS/MB));
			break;
		case UNIT_GB:
			result = Double.valueOf(df.format((double) fileS/GB));
			break;
        default:
		}
		return result; 		
	} 	
}
