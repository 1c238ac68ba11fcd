/*
 * Stand-in for the vendor's native library MisPos (libMisPos.so), with the PIN pad behind its serial
 * port and the bank host behind its network link: a Robolectric shadow of com.landicorp.service.MisPos
 * that replaces the library load and the four native methods. It answers from the settings files under
 * /sdcard/ALLINPAY/settings, read at each call, or from those that readFromAssets loaded.
 */
package nativestub;

import android.content.res.AssetManager;

import com.landicorp.service.MisPos;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

@Implements(MisPos.class)
public class ShadowMisPos {

	static final String SETTINGS = "/sdcard/ALLINPAY/settings/";
	// the one test card on the PIN pad
	static final String CARD = "6222020200112233445";
	static final String EXPIRE = "2912";
	static final String ISSUER = "01020000";

	static final Map<String, Properties> fromAssets = new HashMap<String, Properties>();
	// approved sales of the open batch, by trace number
	static final Map<String, Long> sales = new HashMap<String, Long>();
	static int trace;
	static int batch = 1;
	static long batchTotal;
	static long balance = 1000000;

	/**
	 * Robolectric runs this empty body in place of the static initializer of MisPos, so none of
	 * that initializer's work happens under test, unlike on a device, where the class's own static
	 * initializer runs when the class is first loaded.
	 */
	@Implementation
	protected static void __staticInitializer__() {
	}

	@Implementation
	protected void readFromAssets(AssetManager assetManager, String fileName) {
		try {
			fromAssets.put(fileName, load(assetManager.open(fileName)));
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Implementation
	protected int TestConnect() {
		Properties system;
		try {
			system = settings("allinpay-system.properties");
		} catch (IOException e) {
			return -1;
		}
		int iRet = padOpens(system) ? 4 : 2;
		try (Socket socket = new Socket()) {
			socket.connect(new InetSocketAddress(system.getProperty("HOSTADDRESS"),
					Integer.parseInt(system.getProperty("HOSTPORT"))), 1000);
			return iRet;
		} catch (IOException e) {
			return -iRet;
		}
	}

	@Implementation
	protected int SerialOpen() {
		try {
			return padOpens(settings("allinpay-system.properties")) ? 0 : -1;
		} catch (IOException e) {
			return -1;
		}
	}

	@Implementation
	protected String _banktran(String strinput) {
		try {
			return banktran(strinput);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	static String banktran(String strinput) throws IOException {
		Properties system = settings("allinpay-system.properties");
		Properties rejcodes = settings("allinpay-rejcode.properties");
		Properties banks = settings("BankList.properties");

		String code = strinput.length() >= 18 ? strinput.substring(16, 18) : "";
		String amount = strinput.length() >= 30 ? strinput.substring(18, 30) : "000000000000";
		String oldTrace = strinput.substring(strinput.length() - 6);
		String posTrace = String.format("%06d", ++trace);
		String batchNumber = String.format("%06d", batch);
		String rejCode = "00";
		String total = "";
		String balanceAmount = "";
		long cents = Long.parseLong(amount);

		switch (code) {
		case "00":// sale
			sales.put(posTrace, cents);
			batchTotal += cents;
			balance -= cents;
			break;
		case "01":// void of an approved sale
			Long sale = sales.remove(oldTrace);
			if (sale == null) {
				rejCode = "25";
			} else {
				batchTotal -= sale;
				balance += sale;
			}
			break;
		case "02":// refund
			balance += cents;
			break;
		case "03":// balance query
			balanceAmount = String.format("%012d", balance);
			break;
		case "06":// settlement: the next batch starts
			total = String.format("%012d", batchTotal);
			batchTotal = 0;
			sales.clear();
			batch++;
			break;
		case "04":
		case "05":
		case "29":
		case "30":
		case "62":
			break;
		default:
			rejCode = "12";
			break;
		}

		Date now = new Date();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		field(out, rejCode, 2);
		field(out, "", 4);
		field(out, CARD, 32);
		field(out, EXPIRE, 4);
		field(out, posTrace, 6);
		field(out, amount, 12);
		field(out, rejcodes.getProperty(rejCode, ""), 60);
		field(out, "", 53);
		field(out, system.getProperty("MERCHANTNUMBER", ""), 15);
		field(out, system.getProperty("TERMINALNUMBER", ""), 8);
		field(out, batchNumber, 6);
		field(out, "", 6);
		field(out, rejCode.equals("00") ? posTrace : "", 6);
		field(out, new SimpleDateFormat("HHmmss").format(now) + posTrace, 12);
		field(out, new SimpleDateFormat("MMddHHmmss").format(now), 10);
		field(out, system.getProperty("MERCHANTNAME", ""), 100);
		field(out, "", 526);
		field(out, total, 12);
		field(out, balanceAmount, 12);
		field(out, banks.getProperty(ISSUER, ""), 100);
		field(out, "0", 1);
		field(out, ISSUER, 60);
		field(out, "", 60);
		return new String(out.toByteArray(), "GB2312");
	}

	// one field of the answer: its GB2312 bytes, padded with spaces to its width
	static void field(ByteArrayOutputStream out, String value, int width) throws IOException {
		byte[] bytes = value.getBytes("GB2312");
		int n = Math.min(bytes.length, width);
		out.write(bytes, 0, n);
		for (int i = n; i < width; i++) {
			out.write(' ');
		}
	}

	static boolean padOpens(Properties system) {
		try (FileChannel port = FileChannel.open(Paths.get(system.getProperty("DEVICESERIES", "")),
				StandardOpenOption.READ, StandardOpenOption.WRITE)) {
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	static Properties settings(String fileName) throws IOException {
		Properties pro = fromAssets.get(fileName);
		return pro != null ? pro : load(new FileInputStream(SETTINGS + fileName));
	}

	static Properties load(InputStream is) throws IOException {
		Properties pro = new Properties();
		try (Reader reader = new InputStreamReader(is, StandardCharsets.UTF_8)) {
			pro.load(reader);
		}
		return pro;
	}
}
