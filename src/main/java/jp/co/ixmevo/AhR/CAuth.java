/*
 * Builds HMAC-SHA1 signed "CAuth" Authorization header values. The constructor fixes a 64-byte
 * HMAC key. authorizationHeader draws a timestamp and a nonce, asks signature for the Base64 MAC
 * over the method, the URL and those values, and appends it to the header.
 */
package jp.co.ixmevo.AhR;

import android.annotation.SuppressLint;
import android.util.Base64;

import java.net.URLEncoder;
import java.security.SecureRandom;
import java.util.Locale;
import java.util.Random;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

@SuppressLint("DefaultLocale")
public class CAuth {
	// placeholder: 32-byte application key
	static final byte [] applicationKey = new byte[32];

	// placeholder: 32-byte default application key secret
	static final byte []applicationKeySecret = new byte[32];

	byte []key = new byte[64];

	/**
	 * The first 32 key bytes are always the application key. The last 32 come from the argument,
	 * or from the default secret when the argument is null. A non-null argument shorter than 32
	 * bytes makes arraycopy throw.
	 */
	public CAuth(final byte []key){
		System.arraycopy(applicationKey, 0, this.key, 0, 32);

		if(key != null)
			System.arraycopy(key, 0, this.key, 32, 32);
		else
			System.arraycopy(applicationKeySecret, 0, this.key, 32, 32);
	}

	/**
	 * With xrequestor 5 the result is "CAuth x-requestor=5,x-timestamp=T,x-nonce=N,x-signature=S".
	 * With 0 or less, the requestor pair is left out of both the header and the signed text. If
	 * signature returns null, the header ends in "x-signature=null".
	 */
	public String authorizationHeader(final String url, int xrequestor, final String method) {

		String header = "CAuth ";
		String timestamp = generateTimeStamp();
		String nonce = generateNonce();

		if(xrequestor > 0) {
			header += "x-requestor=" + xrequestor + ",x-timestamp=";
		} else {
			header += "x-timestamp=";
		}

		header += timestamp + ",x-nonce=" + nonce;
		String signature = signature(method, url, xrequestor, timestamp, nonce, null);
  
		return header +",x-signature=" + signature;
	}

	public String signature(final String method, final String url, int xrequestor, String timestamp, String nonce, String messageBody) {
		
		String signature = null;
		
		try{
			String HMAC_SHA1_ALGORITHM = "HmacSHA1";
			// Signed text is METHOD&lowercased-encoded-url[&body][&requestor]&timestamp&nonce. Any
			// failure returns null.
			String string = method.toUpperCase(Locale.getDefault()) + "&";
			string += URLEncoder.encode(url, "utf-8").toLowerCase(Locale.getDefault());
			
			if(messageBody != null && messageBody.length() > 0){
				string += "&" + messageBody; 
			}
			
			if(xrequestor > 0) 
				string += "&" + xrequestor;

			string += "&" + timestamp + "&" + nonce;

			Mac mac = Mac.getInstance(HMAC_SHA1_ALGORITHM);
			SecretKeySpec keyData = new SecretKeySpec(key, HMAC_SHA1_ALGORITHM);
			mac.init(keyData);

			byte[] text = string.getBytes();
			byte[] mb = mac.doFinal(text);

			signature = Base64.encodeToString(mb, Base64.NO_WRAP);
		}catch(Exception e){
			signature = null;
			e.printStackTrace();
		}
		return signature;
	}

	public String generateTimeStamp() {
		long timestamp = System.currentTimeMillis() / 1000;
		return "" + timestamp;
	}

	public String generateNonce() {
		Random rand = new SecureRandom();
		// nextInt(9876599) yields 0 to 9876598, so the nonce lies between 123400 and 9999998.
		int newNum = rand.nextInt(9876599) + 123400;
		return "" + newNum;
	}
}
