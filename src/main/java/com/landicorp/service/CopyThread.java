/*
 * Copies the five bundled settings files from the app assets into /sdcard/ALLINPAY/settings on a
 * background thread. The constructor stores the context in a static field shared by all instances,
 * and run copies each file in turn through copyFilesFassets with the mode given to the
 * constructor. Mode 1 keeps files already present; any other mode overwrites them. Failures are
 * printed and skipped, so the thread ends without telling the caller; MisPos.isInitSuccess checks
 * the result.
 */
package com.landicorp.service;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

public class CopyThread extends Thread
{
	/**
	 * Static, so building a second CopyThread replaces the context that a still-running one reads.
	 */
	static Context thisContext;  
	int Type;
	
	public CopyThread(Context context,int type)
	{
		thisContext = context;
		Type = type;
	}
	
	public void run()
	{
		copyFilesFassets("allinpay-rejcode.properties","/sdcard/ALLINPAY/settings/allinpay-rejcode.properties",Type);
		copyFilesFassets("allinpay-system.properties","/sdcard/ALLINPAY/settings/allinpay-system.properties",Type);
		copyFilesFassets("Print_Single.fmt","/sdcard/ALLINPAY/settings/Print_Single.fmt",Type);
		copyFilesFassets("Print_Sum.fmt","/sdcard/ALLINPAY/settings/Print_Sum.fmt",Type);
		copyFilesFassets("BankList.properties","/sdcard/ALLINPAY/settings/BankList.properties",Type);
	}
	
	public static void copyFilesFassets(String oldPath, String newPath,int type)  
	{       
		try  
		{  
			// AssetManager.list returns the children of an asset folder and an empty array for a
			// plain file, so a non-empty result means recurse into it.
			String fileNames[] = thisContext.getAssets().list(oldPath);
			if (fileNames.length > 0) 
			{     
				File file = new File(newPath);  
				file.mkdirs();
 
				for (String fileName : fileNames) 
				{
					copyFilesFassets(oldPath + "/" + fileName, newPath + "/"+ fileName,type);
				}
				
			} 
			else 
			{
				File file = new File(newPath);  

				// type 1 keeps an existing file
				if(type == 1 && file.exists())
					return;
				
				// A failed mkdirs is only logged; the FileOutputStream below then throws, and the
				// catch prints it.
				if(!file.getParentFile().exists())
				{
					System.out.println("目标文件所在目录不存在，准备创建它！"); 
					if(!file.getParentFile().mkdirs())
					{
						System.out.println("创建目标文件所在目录失败！");
					}
				} 
				  
				InputStream is = thisContext.getAssets().open(oldPath);  
				FileOutputStream fos = new FileOutputStream(new File(newPath));  
				byte[] buffer = new byte[1024];  
				int byteCount = 0;          
				while((byteCount=is.read(buffer))!=-1) 
				{
					fos.write(buffer, 0, byteCount);  
				}       
				fos.flush();
				is.close();  
				fos.close();  
			}  
		} 
		catch(Exception e)
		{
			e.printStackTrace();
		}    
	}  
}
