/*
 * Runs the library once, the way an app would. It calls Init, then creates a MisPos with a
 * listener that prints each message, and prints what Test and OpenSerial return. It then runs two
 * transactions through trans, which prints fifteen named fields of each response.
 */
package example;

import android.content.Context;

import com.landicorp.impl.IMessageListener;
import com.landicorp.model.MessageBean;
import com.landicorp.model.RequestData;
import com.landicorp.model.ResponseData;
import com.landicorp.service.MisPos;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

// The library called the way a point-of-sale app calls it: mvn -q test -Dtest=PosExample -Damount=12.34
@RunWith(RobolectricTestRunner.class)
public class PosExample {

	@Test
	public void run() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		MisPos.Init(context);
		System.out.println("isInitSuccess: " + MisPos.isInitSuccess());

		MisPos pos = new MisPos();
		// showMessage reads the bean set last by setMsg, so it relies on the library calling
		// setMsg first.
		pos.setOnMessageListener(new IMessageListener() {
			MessageBean msg;

			public void showMessage() {
				System.out.println("message: " + msg.messageString);
			}

			public MessageBean getMsg() {
				return msg;
			}

			public void setMsg(MessageBean msg) {
				this.msg = msg;
			}
		});
		System.out.println("Test: " + pos.Test());
		System.out.println("OpenSerial: " + pos.OpenSerial());

		// Type 1 with an empty amount, then type 2 with the amount given by -Damount, or 12.34
		// when that property is absent.
		trans(pos, "1", "");
		trans(pos, "2", System.getProperty("amount", "12.34"));
	}

	static void trans(MisPos pos, String type, String amount) throws Exception {
		RequestData req = new RequestData();
		req.PutValue("TransType", type);
		req.PutValue("Amount", amount);
		ResponseData res = new ResponseData();
		pos.TransProcess(req, res);
		for (String key : new String[] { "TransType", "RejCode", "RejCodeExplain", "CardNumber", "Amount",
				"PosTraceNumber", "BatchNumber", "AuthNumber", "HostSerialNumber", "TransDate", "TransTime",
				"MerchantNumber", "MerchantName", "TerminalNumber", "IssName" }) {
			System.out.println(key + ": " + res.GetValue(key));
		}
	}
}
