/*
 * Runs bank transactions through the native MisPos library after settings files are placed under
 * /sdcard/ALLINPAY/settings from the app assets. Init or reInit, or their async forms that use
 * CopyThread, place the five files, and isInitSuccess checks they are all there. TransProcess
 * writes the device path of a matching USB serial adapter into allinpay-system.properties, builds
 * a fixed-width request string from RequestData, hands it to the native _banktran and cuts the
 * reply at fixed byte offsets into ResponseData. Test and OpenSerial wrap native checks and, like
 * TransProcess, report through the listener set by setOnMessageListener. The static thisContext
 * must be set by Init or reInit before this class's copyFilesFassets runs.
 */
package com.landicorp.service;

import android.content.Context;
import android.content.res.AssetManager;

import com.landicorp.impl.IMessageListener;
import com.landicorp.model.MessageBean;
import com.landicorp.model.RequestData;
import com.landicorp.model.ResponseData;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Calendar;
import java.util.Properties;

public class MisPos {

	/**
	 * Optional; every notification checks it for null, so all calls work without a listener.
	 */
	IMessageListener listener;
	
	/**
	 * Hold the most recently started threads; a new call replaces the reference without waiting
	 * for the old thread.
	 */
	static CopyThread thisCopyThread;
	static DelThread thisDelThread;
	/**
	 * Set only by Init and reInit; if copyFilesFassets runs before either, getAssets throws a
	 * NullPointerException that the catch prints.
	 */
	static Context thisContext;  

	static {  
		// Loads the native library when the class is first used; the native methods below need it,
		// and a missing library makes class setup fail with UnsatisfiedLinkError.
		System.loadLibrary("MisPos");  
	} 

	//dev node
	private String readDevNode(String devnode) {
        File file = new File(devnode);
        BufferedReader bufferedReader = null;
        String data = null;

        try {
            bufferedReader = new BufferedReader(new FileReader(file));
            data = bufferedReader.readLine();
            bufferedReader.close();
        } catch (IOException ioe) {
            ioe.printStackTrace();
        }

        return data;
    }
	//usb
	private String getCharNodeByUSBid(int usbVid, int usbPid){

        String USB_SERIAL_DIR = "/sys/class/tty/";

        File serialDir = new File(USB_SERIAL_DIR);
        File[] children = serialDir.listFiles();



        // an android situation where /sys exists, but is empty
        if(children == null)
        {
        	return null;
        }
        for (File serialNode : children) {
            String name = serialNode.getName();
            if (name.startsWith("ttyACM")) {
                // A null from readDevNode makes parseInt throw NumberFormatException, which leaves
                // this method and TransProcess.
                int vid = Integer.parseInt(readDevNode(serialNode.getAbsolutePath() + "/../../../idVendor"), 16);
                int pid = Integer.parseInt(readDevNode(serialNode.getAbsolutePath() + "/../../../idProduct"), 16);
                if ((vid == usbVid) && (pid == usbPid)) {
                    return "/dev/" + name;
                }
            } else if (name.startsWith("ttyUSB")) {
                int vid = Integer.parseInt(readDevNode(serialNode.getAbsolutePath() + "/../../../../idVendor"), 16);
                int pid = Integer.parseInt(readDevNode(serialNode.getAbsolutePath() + "/../../../../idProduct"), 16);
                if ((vid == usbVid) && (pid == usbPid)) {
                    return "/dev/" + name;
                }
            }
        }
        return null;
    }
	
	/**
	 * Native entry points backed by the loaded library; _banktran takes the fixed-width request
	 * string and returns the host reply string.
	 */
	public native void readFromAssets(AssetManager assetManager,String fileName);
	public native String _banktran(String strinput);
	public native int TestConnect();
	public native int SerialOpen();
	
	//初始化异步
	public static void Init_Asyn(Context context)
	{
		thisCopyThread = new CopyThread(context,1);
		thisCopyThread.start();
	}
	
	public static void reInit_Asyn(Context context)
	{
		thisDelThread = new DelThread();
		thisDelThread.start();
		
		try {  
            Thread.sleep(300);  
        } catch (InterruptedException e) {  
            e.printStackTrace();  
        }  					
		
		thisCopyThread  = new CopyThread(context,0);
		thisCopyThread.start();
	}
	
	public static void Init(Context context)
	{
		thisContext = context;
		copyFilesFassets("allinpay-rejcode.properties","/sdcard/ALLINPAY/settings/allinpay-rejcode.properties",1);
		copyFilesFassets("allinpay-system.properties","/sdcard/ALLINPAY/settings/allinpay-system.properties",1);
		copyFilesFassets("Print_Single.fmt","/sdcard/ALLINPAY/settings/Print_Single.fmt",1);
		copyFilesFassets("Print_Sum.fmt","/sdcard/ALLINPAY/settings/Print_Sum.fmt",1);
		copyFilesFassets("BankList.properties","/sdcard/ALLINPAY/settings/BankList.properties",1);
	}
	
	public static void reInit(Context context)
	{
		thisContext = context;
		deleteFile(context);
		
		copyFilesFassets("allinpay-rejcode.properties","/sdcard/ALLINPAY/settings/allinpay-rejcode.properties",0);
		copyFilesFassets("allinpay-system.properties","/sdcard/ALLINPAY/settings/allinpay-system.properties",0);
		copyFilesFassets("Print_Single.fmt","/sdcard/ALLINPAY/settings/Print_Single.fmt",0);
		copyFilesFassets("Print_Sum.fmt","/sdcard/ALLINPAY/settings/Print_Sum.fmt",0);
		copyFilesFassets("BankList.properties","/sdcard/ALLINPAY/settings/BankList.properties",0);
	}
	
	public static void deleteFile_Asyn(Context context)
	{
		thisDelThread = new DelThread();
		thisDelThread.start();
	}
	
	public static void deleteFile(Context context)
	{
		File file = new File("/sdcard/ALLINPAY/settings/allinpay-rejcode.properties");
		if(file.isFile() && file.exists() )
		{
			file.delete();
		}

		file = new File("/sdcard/ALLINPAY/settings/allinpay-system.properties");
		if(file.isFile() && file.exists() )
		{
			file.delete();
		}

		file = new File("/sdcard/ALLINPAY/settings/BankList.properties");
		if(file.isFile() && file.exists() )
		{
			file.delete();
		}

		file = new File("/sdcard/ALLINPAY/settings/Print_Single.fmt");
		if(file.isFile() && file.exists() )
		{
			file.delete();
		}

		file = new File("/sdcard/ALLINPAY/settings/Print_Sum.fmt");
		if(file.isFile() && file.exists() )
		{
			file.delete();
		}
	}
	
	public static boolean isInitSuccess()
	{
		boolean bRet = true;
		File file = new File("/sdcard/ALLINPAY/settings/allinpay-rejcode.properties");
		if(file.isFile() == false || file.exists() == false )
		{
			bRet = false;
		}

		file = new File("/sdcard/ALLINPAY/settings/allinpay-system.properties");
		if(file.isFile() == false || file.exists() == false )
		{
			bRet = false;
		}

		file = new File("/sdcard/ALLINPAY/settings/BankList.properties");
		if(file.isFile() == false || file.exists() == false )
		{
			bRet = false;
		}

		file = new File("/sdcard/ALLINPAY/settings/Print_Single.fmt");
		if(file.isFile() == false || file.exists() == false )
		{
			bRet = false;
		}

		file = new File("/sdcard/ALLINPAY/settings/Print_Sum.fmt");
		if(file.isFile() == false || file.exists() == false )
		{
			bRet = false;
		}
		
		return bRet;		
	}
	
	public int Test()
	{
		MessageBean bean = null;
		int iRet = TestConnect();
		
		switch (iRet) {
		case -2:
			System.out.println("打开串口失败和网络连接失败");
			bean = new MessageBean("打开串口失败,网络连接失败");
			break;
		case -3:
			System.out.println("密码键盘没接好和网络连接失败");
			bean = new MessageBean("密码键盘没接好,网络连接失败");
			break;
		case -4:
			System.out.println("密码键盘接好和网络连接失败");
			bean = new MessageBean("密码键盘接好,网络连接失败");
			break;
		case 2:
			System.out.println("打开串口失败和网络连接成功");
			bean = new MessageBean("打开串口失败,网络连接成功");
			break;
		case 3:
			System.out.println("密码键盘没接好和网络连接成功");
			bean = new MessageBean("密码键盘没接好,网络连接成功");
			break;
		case 4:
			System.out.println("密码键盘接好和网络连接成功");
			bean = new MessageBean("密码键盘接好,网络连接成功");
			break;
		case -1:
			System.out.println("配置文件初始化错误");
			bean = new MessageBean("配置文件初始化错误");
			break;
		default:
			System.out.println("其他错误");
			bean = new MessageBean("其他错误");
			break;
		}
		if(listener != null)
		{
			listener.setMsg(bean);
			listener.showMessage();
		}
		
		return iRet;
	}

	public int OpenSerial()
	{
		MessageBean bean = null;
		int iRet = SerialOpen();
		if(iRet == 0){
			System.out.println("成功");
			bean = new MessageBean("成功");
		}
		else{
			System.out.println("失败");
			bean = new MessageBean("失败");
		}
		if(listener != null)
		{
			listener.setMsg(bean);
			listener.showMessage();
		}
		return iRet;
	}
	
	public static void showPro(Properties pro)
	{
	}
	
	public long TransProcess(RequestData req, ResponseData res) throws Exception {
		
		Properties pro;
		InputStream is;
		OutputStream os;
    	// If an adapter with ids 0x0525/0xA4A7 is present, its path is stored as DEVICESERIES by
    	// loading and rewriting the whole system properties file. Properties.store writes its own
    	// format, so the file's original comments and key order are not kept.
    	String strDevNameString = this.getCharNodeByUSBid(0x0525, 0xA4A7);
        if(null != strDevNameString){
        	pro = new Properties();
        	is = new FileInputStream("/sdcard/ALLINPAY/settings/allinpay-system.properties");
        	pro.load(is);
        	is.close();
        	
            pro.setProperty("DEVICESERIES", strDevNameString);
            os = new FileOutputStream("/sdcard/ALLINPAY/settings/allinpay-system.properties");
            pro.store(os,null);
        	pro.clear();
            os.close();         
        }
        
    	// Same step for ids 0x26f1/0x56f0; when both adapters are present this one runs second and
    	// its path wins.
    	String strDevNameString2 = this.getCharNodeByUSBid(0x26f1, 0x56f0);
        if(null != strDevNameString2){
        	pro = new Properties();
        	is = new FileInputStream("/sdcard/ALLINPAY/settings/allinpay-system.properties");
        	pro.load(is);
        	is.close();
        	
            pro.setProperty("DEVICESERIES", strDevNameString2);
            os = new FileOutputStream("/sdcard/ALLINPAY/settings/allinpay-system.properties");
            pro.store(os,null);
        	pro.clear();
            os.close();         
        }
    	
		String strOutputString = "";
		// Missing keys come back as empty strings, not null; AuthNumber, ExpireDate and Memo are
		// read but their values are not kept.
		String strTransType = req.GetValue("TransType");
		String strAmountString = req.GetValue("Amount");
		String strOldTraceNumberString = req.GetValue("OldTraceNumber");
		req.GetValue("AuthNumber");
		String strHostserialNumberString = req.GetValue("HostserialNumber");
		String strTransDateString = req.GetValue("TransDate");
		req.GetValue("ExpireDate");
		req.GetValue("Memo");
		String strTransCheckString = req.GetValue("TransCheck");
		
		// Converts a yuan amount to a 12-digit count of cents, e.g. "12.5" gives 1250.0, then
		// "000000001250". A string of 12 or more characters is kept as given, and an empty one
		// becomes twelve zeros.
		if(strAmountString.length()>0&&strAmountString.length()<12){
			strAmountString = String.format("%012.0f",Double.parseDouble(strAmountString)*100);
			
		}else if(strAmountString.length()==0){
			strAmountString = "000000000000";
		}
        Calendar c = Calendar.getInstance();
		
		// Every request starts with this fixed 16-character prefix, then a two-digit code for the
		// transaction type and that type's fields.
		String strInputString = "1111111122222222";
		
		// TransType must parse as an integer or NumberFormatException is thrown; an unknown type
		// sends the prefix alone.
		switch (Integer.parseInt(strTransType)) {
			case 1:// 签到
				strInputString += "05";
				break;
			case 2:// 消费
				strInputString += "00";
				// Each substring needs at least as many characters as it takes, e.g. an
				// OldTraceNumber under 6 characters throws StringIndexOutOfBoundsException.
				strInputString += strAmountString.substring(0, 12);
				break;
			case 3:// 消费撤销
				strInputString += "01";
				strInputString += strAmountString.substring(0, 12);
				strInputString += "0000000000";
				strInputString += "000000000000";
				strInputString += strOldTraceNumberString.substring(0, 6);
				break;
			case 4:// 退货
				strInputString += "02";
				strInputString += strAmountString.substring(0, 12);
				// TransDate is appended with no length check, so its length shifts where the host
				// serial number lands.
				strInputString += strTransDateString;
				strInputString += strHostserialNumberString.substring(0, 12);
				break;
			case 14:// 结算（批上送）
				strInputString += "06";
				break;
			case 16:// 预授权完成（请求）
				// Preauth completion sends twelve zeros as amount, then two zero blocks and the
				// six-character original trace number.
				strInputString += "04";
				strInputString += "000000000000";
				strInputString += "0000000000";
				strInputString += "000000000000";
				strInputString += strOldTraceNumberString.substring(0, 6);
				break;
			case 18:// 查询余额
				strInputString += "03";
				break;
			case 19:// 回响测试
				strInputString += "62";
				break;
			case 101:// 终端管理（签退）
				strInputString += "29";
				break;
			case 102:// 终端管理（主密钥更新）
				strInputString += "30";
				break;
			default:
				break;
		}

		// The listener gets type 1 before the blocking native call and type 0 after it; if
		// _banktran throws, the closing message is not sent.
		MessageBean bean = new MessageBean(1,"正在进行交易");
		if(listener != null)
		{
			listener.setMsg(bean);
			listener.showMessage();
		}
		strOutputString = _banktran(strInputString);
		bean = new MessageBean(0,"交易结束");
		if(listener != null)
		{
			listener.setMsg(bean);
			listener.showMessage();
		}
		System.out.println(strOutputString);
		byte[] bytes = null;
		try {
			bytes = strOutputString.getBytes("UTF-8");
		}
		catch(Exception e)
		{
			throw new Exception("charset is not utf-8");
		}
		if(bytes==null)
		{
			throw new Exception("string bytes is null");
		}
		// Encoding to gb2312 and decoding back passes the reply through that charset, so
		// characters gb2312 cannot encode come back as question marks.
		strOutputString = URLEncoder.encode(strOutputString, "gb2312");
		strOutputString = URLDecoder.decode(strOutputString, "gb2312");
		
		System.out.println(strOutputString);
		// Fields are cut by gb2312 byte offsets, not character positions, so each Chinese
		// character counts as two bytes. The farthest field ends at byte 1107, and a shorter reply
		// throws IndexOutOfBoundsException.
		bytes = strOutputString.getBytes("gb2312");

		// Layout examples: RejCode is bytes 0-1, CardNumber 6-37, Amount 48-59 and PosTraceNumber
		// 42-47.
		res.PutValue("RejCode", new String(bytes, 0, 2, "gb2312").trim());

		res.PutValue("RejCodeExplain", new String(bytes, 60, 60, "gb2312").trim());

		res.PutValue("Amount", new String(bytes, 48, 12, "gb2312").trim());

		res.PutValue("PosTraceNumber", new String(bytes, 42, 6, "gb2312").trim());
		res.PutValue("ExpireDate", new String(bytes, 38, 4, "gb2312").trim());
		res.PutValue("BatchNumber", new String(bytes, 196, 6, "gb2312").trim());
		res.PutValue("MerchantNumber", new String(bytes, 173, 15, "gb2312")
				.trim());
		res.PutValue("MerchantName", new String(bytes, 236, 100, "gb2312")
				.trim());
		res.PutValue("TerminalNumber", new String(bytes, 188, 8, "gb2312")
				.trim());
		res.PutValue("HostSerialNumber", new String(bytes, 214, 12, "gb2312")
				.trim());
		res.PutValue("AuthNumber", new String(bytes, 208, 6, "gb2312").trim());
		// The reply holds only four date bytes at offset 226, so the device's current calendar
		// year is put in front of them.
		res.PutValue("TransDate", c.get(Calendar.YEAR) + new String(bytes, 226, 4, "gb2312").trim());
		res.PutValue("TransTime", new String(bytes, 230, 6, "gb2312").trim());
		res.PutValue("CardNumber", new String(bytes, 6, 32, "gb2312").trim());
		res.PutValue("Keyvalue", new String(bytes, 123, 50, "gb2312").trim());
		// TransCheck, OldTraceNumber and TransType are echoed from the request, not read from the
		// reply.
		res.PutValue("TransCheck", strTransCheckString.trim());
		res.PutValue("Tips", new String(bytes, 850, 12, "gb2312").trim());
		res.PutValue("Total", new String(bytes, 862, 12, "gb2312").trim());
		res.PutValue("BalanceAmount", new String(bytes, 874, 12, "gb2312")
				.trim());
		res.PutValue("OldTraceNumber", strOldTraceNumberString.trim());
		res.PutValue("IssNumber", new String(bytes, 987, 60, "gb2312")
				.trim());
		res.PutValue("IssName", new String(bytes, 886, 100, "gb2312").trim());

		res
				.PutValue("TransType", strTransType.trim());
		res.PutValue("Memo", new String(bytes, 336, 512, "gb2312").trim());
		res.PutValue("IsOffline", new String(bytes, 986, 1, "gb2312").trim());
		res.PutValue("acqNumber", new String(bytes, 1047, 60, "gb2312").trim());
		System.out.println ("1111 + 1111 " + res.GetValue("RejCode"));

		// Always returns 0 once the reply is parsed; the outcome is in RejCode and RejCodeExplain.
		return 0;
	}
	
	/**
	 * An asset path that lists children is treated as a folder: the target directory is created
	 * and each child is copied recursively. Otherwise the single file is copied in 1 KB chunks.
	 * Mode 1 skips a target that already exists; any other mode overwrites it. Every exception is
	 * printed and swallowed, so isInitSuccess is how callers learn the outcome.
	 */
	public static void copyFilesFassets(String oldPath, String newPath,int type)  
	{       
		try  
		{  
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
	
	public void setOnMessageListener(IMessageListener listener)
	{
		this.listener = listener;
	}
}
