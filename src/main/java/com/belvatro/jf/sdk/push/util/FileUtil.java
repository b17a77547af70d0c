/*
 * Reads and writes whole text files and formats byte counts as readable sizes. Each method handles
 * its own errors and reports through its return value instead of throwing.
 */
package com.belvatro.jf.sdk.push.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.text.DecimalFormat;

import org.apache.http.util.EncodingUtils;

/**
 * fileUtil
 *
 */
public class FileUtil {
	private static final String TAG = FileUtil.class.getName();
	
	/**
	 * create file
	 * 创建指定目录的文件，并将输入字符串写入文件
	 * @param file
	 * @param value
	 * @return
	 */
	public static boolean writeFile(String file,String value)
	{
		Writer writer = null;
		// A null value writes nothing and still reports success.
		if(value == null)return true;
		boolean written = false;
		
		try {
			File f = new File(file);
			// The result of mkdirs is ignored. A path with no parent makes getParentFile null, and
			// the Throwable catch absorbs the resulting exception, so the method returns false.
			f.getParentFile().mkdirs();
			// FileWriter uses the platform default charset and overwrites any existing content.
			writer = new FileWriter(f);
			writer.write(value);
			written = true;
		}
		catch (IOException ioe) {
	         ioe.printStackTrace();
		}
		catch (Throwable e) {

		}
		finally{
			 try {
		            if (writer != null) {
		                writer.close();
		            }
		            // Returning from finally yields written, whichever catch ran.
		            return written;
		        } 
			 catch (Exception e) {
		        	  PushLog.error(TAG,"put "+e.toString());
		        }
		}
        return false;
	}
	
	/**
	 * 输入文件目录，读取文件内容
	 * @param file 文件目录
	 * @return
	 */
	public static String readFile(String file)
	{
		 File f = new File(file);
		 // A missing file returns the empty string, and so does any read error.
		 String res = "";
		 if(f.exists())
		{
			 FileInputStream stream = null;
			 try {
			     stream = new FileInputStream(f);
			     ByteArrayOutputStream out = new ByteArrayOutputStream();
			     byte[] buffer = new byte[1024];
			     int length;
			    
			     while ((length = stream.read(buffer)) != -1) {
			    	 out.write(buffer, 0, length);
			     }
			     // 整体解码，避免多字节字符被缓冲区边界截断
			     res = EncodingUtils.getString(out.toByteArray(), "UTF-8");
			  }
			 catch (Exception ex) {
			     ex.printStackTrace();
			     res = "";
			 }
			 finally {
			     if (stream != null) {
			         try {
			             stream.close();
			         } catch (Exception e) {
			        	 PushLog.error(TAG,"get "+e.toString());
			         }
			     }
			 }
		}
		 return res;
	}
	
	/**
	 * 根据文件的大小返回相应的字符串，单位为B,K，M,G
	 */
	public static String formatFileSize(long fileS) {//将long型的数值，按大小换算成相应的B,K,M,G形式
	    // The pattern "#.00" gives two decimals and no leading zero below one: 512 gives
	    // "512.00B", 1536 gives "1.50K", 0 gives ".00B". Negative sizes fall into the B branch.
	    DecimalFormat df = new DecimalFormat("#.00"); //格式化小数
	    String fileSizeString = "";
	    if (fileS < 1024) {
	        fileSizeString = df.format((double) fileS) + "B";
	    } else if (fileS < 1048576) {
	        fileSizeString = df.format((double) fileS / 1024) + "K";
	    } else if (fileS < 1073741824) {
	        fileSizeString = df.format((double) fileS / 1048576) + "M";
	    } else {
	        fileSizeString = df.format((double) fileS / 1073741824) + "G";
	    }
	    return fileSizeString;
	}
}
