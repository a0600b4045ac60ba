// Stand-in for the old jp.sf.orangesignal.csv package name: the work is handed on to the served
// com.orangesignal:orangesignal-csv, the same library under its later package name.
package jp.sf.orangesignal.csv;

import java.io.IOException;
import java.io.InputStream;

public class Csv {
	public static <T> T load(InputStream in, String encoding, CsvConfig cfg, com.orangesignal.csv.CsvHandler<T> handler) throws IOException {
		return com.orangesignal.csv.Csv.load(in, encoding, cfg, handler);
	}
}
