/*
 * Turns strings into Base64 text wrapped in two XOR layers and turns that text back, using a
 * one-byte check value to spot bad input. encode computes the check byte from the plain bytes,
 * XORs the bytes with it, puts the check byte in front, XORs the whole array with ENCRYPT_KEY and
 * Base64-encodes the result. decode undoes these steps in reverse and compares the check byte.
 * Both sides convert text with the platform default charset, so they must run under the same one.
 */
package jp.co.ixmevo.AhR;

import android.util.Base64;

public class CREncrypt {
	private final static byte ENCRYPT_KEY = 0x11;

	/**
	 * チェックディジットを算出する
	 * @param org 対象のバイト配列
	 * @return チェックディジット
	 */
	private static byte checksum(byte[] org) {
		// Starts from 0xff, so an empty array gives 0xff. Example: {0x01, 0x02} gives 0xff ^ 0x01
		// ^ 0x02 = 0xfc.
		byte c = (byte) 0xff;
		for (byte b : org) {
			c ^= b;
		}
		return c;
	}

	/**
	 * EXORで暗号化を行う
	 * @param org 対象バイト配列
	 * @param key 暗号化キー
	 * @return 暗号化後のバイト配列
	 */
	private static byte[] xor(byte[] org, byte key) {
		// Returns a new array and leaves org unchanged; applying it twice with the same key gives
		// back the input.
		byte[] result = new byte[org.length];
		for (int i = 0, e = org.length; i < e; i++) {
			result[i] = (byte) (org[i] ^ key);
		}
		return result;
	}

	/**
	 * 復号化
	 * @param src 対象文字列
	 * @return 復号後の文字列
	 */
	public static String decode(String src) {
		byte enc[] = null;
		String str = null;
		byte[] base64decodedBytes = null;
		try {
			base64decodedBytes = Base64.decode(src.getBytes(), Base64.NO_WRAP);
		} catch (IllegalArgumentException e) {
			//Base64でない文字列は復号できない
		}
		if (base64decodedBytes != null && base64decodedBytes.length > 0) {
			//復号化
			enc = xor(base64decodedBytes, ENCRYPT_KEY);
			//チェックディジットの取得。一番はじめがチェックディジットになっているのでそれを取り出す
			byte checkDigit = enc[0];
			//チェックディジット以外の部分を配列に格納
			byte body[] = new byte[enc.length - 1];
			// Drops the leading check byte. A one-byte input leaves body empty, which passes only
			// if that byte was 0xff.
			System.arraycopy(enc, 1, body, 0, body.length);
			//各自復号
			body = xor(body, checkDigit);
			//復号した内容にチェックディジットは含まれていないはず
			byte newCheckDigit = checksum(body);
			//新規に算出したチェックディジットが元のチェックディジットと一致すれば、正しく復号されたと判定。
			if (checkDigit == newCheckDigit) {
				str = new String(body);
			}
		}
		return str;
	}
	
	/**
	 * 暗号化
	 * @param msg 対象文字列
	 * @return 暗号化後の文字列
	 */
	public static String encode(String msg) {
		byte[] srcBuff = msg.getBytes();
		//暗号化前のデータからチェックディジットを算出
		byte checkDigit = checksum(srcBuff);
		//データを暗号化
		byte[] encoded = xor(srcBuff, checkDigit);
		//配列を作成してチェックディジットとデータを格納する。
		byte[] work = new byte[encoded.length + 1];
		work[0] = checkDigit;
		System.arraycopy(encoded, 0, work, 1, encoded.length);
		//暗号化
		byte[] base64encodedBytes = Base64.encode(xor(work, ENCRYPT_KEY), Base64.NO_WRAP);
		//バイト配列を文字列に変換し、返す。
		return new String(base64encodedBytes);
	}
	

}
