/*
 * Checks MisPos against the settings files under DIR. The tests drive the static Init, reInit and
 * deleteFile calls, and their _Asyn forms, which run on MisPos.thisCopyThread or thisDelThread and
 * must be joined before anything is checked. They also drive the instance calls Test, OpenSerial
 * and TransProcess, whose text reaches the messages list through the listener set in setUp. Most
 * tests call Init first, because setUp deletes the files. Transactions go through the trans
 * helper, and setSetting rewrites one key of allinpay-system.properties between calls.
 */
package com.landicorp.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.landicorp.impl.IMessageListener;
import com.landicorp.model.MessageBean;
import com.landicorp.model.RequestData;
import com.landicorp.model.ResponseData;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

@RunWith(RobolectricTestRunner.class)
public class MisPosTest {

	/**
	 * Folder the library copies its settings into, and the folder every helper below reads or
	 * writes.
	 */
	static final String DIR = "/sdcard/ALLINPAY/settings/";
	/**
	 * The five files that Init is expected to create and deleteFile to remove;
	 * deleteFileRemovesTheFiles checks each one by name.
	 */
	static final String[] FILES = { "allinpay-system.properties", "allinpay-rejcode.properties",
			"BankList.properties", "Print_Single.fmt", "Print_Sum.fmt" };

	Context context = RuntimeEnvironment.getApplication();
	/**
	 * Filled by the listener in call order. JUnit makes a new test instance for each test, so each
	 * test sees only its own messages.
	 */
	List<String> messages = new ArrayList<String>();
	MisPos pos = new MisPos();

	@Before
	public void setUp() {
		// Removes files left by an earlier test, so the first test can expect isInitSuccess to
		// start false.
		MisPos.deleteFile(context);
		// The folder must exist before Init so that write() can create a file in it, as the first
		// test does.
		new File(DIR).mkdirs();
		pos.setOnMessageListener(new IMessageListener() {
			MessageBean msg;

			// Reads the bean passed last to setMsg, so a showMessage call with no setMsg before it
			// would throw NullPointerException.
			public void showMessage() {
				messages.add(msg.messageString);
			}

			public MessageBean getMsg() {
				return msg;
			}

			public void setMsg(MessageBean msg) {
				this.msg = msg;
			}
		});
	}

	@After
	public void tearDown() {
		MisPos.deleteFile(context);
	}

	@Test
	public void initCopiesTheFilesAndKeepsOneAlreadyThere() throws Exception {
		// Written before Init so the test can see that Init leaves a file already there as it is,
		// while it copies the missing ones.
		write("Print_Sum.fmt", "mine");
		assertFalse(MisPos.isInitSuccess());
		MisPos.Init(context);
		assertTrue(MisPos.isInitSuccess());
		assertEquals("mine", read("Print_Sum.fmt"));
		assertEquals(asset("BankList.properties"), read("BankList.properties"));
		// Removing one of the copies is enough to turn isInitSuccess false again.
		new File(DIR + "Print_Single.fmt").delete();
		assertFalse(MisPos.isInitSuccess());
	}

	@Test
	public void initAsynCopiesTheFiles() throws Exception {
		MisPos.Init_Asyn(context);
		// The copy runs on this thread, so the test joins it before checking the result.
		MisPos.thisCopyThread.join();
		assertTrue(MisPos.isInitSuccess());
	}

	@Test
	public void reInitCopiesAChangedFileAnew() throws Exception {
		MisPos.Init(context);
		write("allinpay-system.properties", "changed");
		// Unlike Init, reInit replaces a file already there with the asset's content.
		MisPos.reInit(context);
		assertEquals(asset("allinpay-system.properties"), read("allinpay-system.properties"));
	}

	@Test
	public void reInitAsynCopiesAChangedFileAnew() throws Exception {
		MisPos.Init(context);
		write("Print_Single.fmt", "changed");
		MisPos.reInit_Asyn(context);
		MisPos.thisCopyThread.join();
		assertEquals(asset("Print_Single.fmt"), read("Print_Single.fmt"));
		assertTrue(MisPos.isInitSuccess());
	}

	@Test
	public void deleteFileRemovesTheFiles() throws Exception {
		MisPos.Init(context);
		MisPos.deleteFile(context);
		for (String name : FILES) {
			assertFalse(name, new File(DIR + name).exists());
		}
		MisPos.Init(context);
		MisPos.deleteFile_Asyn(context);
		// Joined for the same reason as the copy thread: the async delete may not have finished
		// yet.
		MisPos.thisDelThread.join();
		for (String name : FILES) {
			assertFalse(name, new File(DIR + name).exists());
		}
	}

	@Test
	public void testAnswersForPadAndNetwork() throws Exception {
		// Before Init there are no settings, so Test gives -1 and the first message.
		assertEquals(-1, pos.Test());
		MisPos.Init(context);
		// An existing temporary file serves as the pad device path that the test expects to open.
		setSetting("DEVICESERIES", File.createTempFile("pad", null).getPath());
		// Port 0 takes a free port on 127.0.0.1. While this socket is open the host is reachable
		// and Test gives 4; once the block closes it, the same call gives -4.
		try (ServerSocket host = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
			setSetting("HOSTPORT", "" + host.getLocalPort());
			assertEquals(4, pos.Test());
		}
		assertEquals(-4, pos.Test());
		// A missing device path with the host down gives -2, which matches the fourth message.
		setSetting("DEVICESERIES", DIR + "none");
		assertEquals(-2, pos.Test());
		assertEquals(Arrays.asList("配置文件初始化错误", "密码键盘接好,网络连接成功", "密码键盘接好,网络连接失败",
				"打开串口失败,网络连接失败"), messages);
	}

	@Test
	public void openSerialOpensThePad() throws Exception {
		MisPos.Init(context);
		setSetting("DEVICESERIES", File.createTempFile("pad", null).getPath());
		// An openable path gives 0 and the first message; a missing one gives nonzero and the
		// second.
		assertEquals(0, pos.OpenSerial());
		setSetting("DEVICESERIES", DIR + "none");
		assertNotEquals(0, pos.OpenSerial());
		assertEquals(Arrays.asList("成功", "失败"), messages);
	}

	@Test
	public void saleIsVoidedOnce() throws Exception {
		MisPos.Init(context);
		// Set so the test can check that the response echoes the merchant number.
		setSetting("MERCHANTNUMBER", "123456789012345");
		ResponseData sale = trans("2", "12.34", "");
		assertEquals("00", sale.GetValue("RejCode"));
		// 12.34 comes back as whole cents in twelve digits: 1234 padded to 000000001234.
		assertEquals("000000001234", sale.GetValue("Amount"));
		assertEquals("123456789012345", sale.GetValue("MerchantNumber"));
		assertEquals(Arrays.asList("正在进行交易", "交易结束"), messages);
		String trace = sale.GetValue("PosTraceNumber");
		assertEquals(6, trace.length());
		// A void by the sale's trace number succeeds once; voiding the same trace again is
		// rejected with code 25.
		assertEquals("00", trans("3", "12.34", trace).GetValue("RejCode"));
		ResponseData again = trans("3", "12.34", trace);
		assertEquals("25", again.GetValue("RejCode"));
		assertEquals("找不到原始交易", again.GetValue("RejCodeExplain"));
		// 1234567.89 is 123456789 cents, padded to 000123456789.
		assertEquals("000123456789", trans("2", "1234567.89", "").GetValue("Amount"));
	}

	@Test
	public void settlementTotalsTheBatch() throws Exception {
		MisPos.Init(context);
		assertEquals("00", trans("1", "", "").GetValue("RejCode"));
		// Settles whatever earlier transactions left open, so the checked batch holds only the
		// next two sales: 150 + 225 cents gives 000000000375.
		trans("14", "", "");
		trans("2", "1.50", "");
		trans("2", "2.25", "");
		assertEquals("000000000375", trans("14", "", "").GetValue("Total"));
	}

	@Test
	public void readFromAssetsStandsForTheCopy() throws Exception {
		MisPos.Init(context);
		// Loads the bank list from assets, so the library can still answer after the copied file
		// is deleted on the next line.
		pos.readFromAssets(context.getAssets(), "BankList.properties");
		new File(DIR + "BankList.properties").delete();
		assertEquals("工商银行", trans("1", "", "").GetValue("IssName"));
	}

	/**
	 * OldTraceNumber matters only for voids; the other tests pass it empty.
	 */
	ResponseData trans(String type, String amount, String oldTrace) throws Exception {
		RequestData req = new RequestData();
		req.PutValue("TransType", type);
		req.PutValue("Amount", amount);
		req.PutValue("OldTraceNumber", oldTrace);
		ResponseData res = new ResponseData();
		pos.TransProcess(req, res);
		return res;
	}

	void setSetting(String key, String value) throws Exception {
		// Properties.store writes the whole file again, so comments and key order in the copy are
		// not kept.
		Properties pro = new Properties();
		try (InputStream is = new FileInputStream(DIR + "allinpay-system.properties")) {
			pro.load(is);
		}
		pro.setProperty(key, value);
		try (FileOutputStream os = new FileOutputStream(DIR + "allinpay-system.properties")) {
			pro.store(os, null);
		}
	}

	void write(String name, String text) throws Exception {
		Files.write(new File(DIR + name).toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	String read(String name) throws Exception {
		return new String(Files.readAllBytes(new File(DIR + name).toPath()), StandardCharsets.UTF_8);
	}

	/**
	 * The raw asset text, compared with what Init or reInit copied.
	 */
	String asset(String name) throws Exception {
		try (InputStream is = context.getAssets().open(name)) {
			return new String(is.readAllBytes(), StandardCharsets.UTF_8);
		}
	}
}
