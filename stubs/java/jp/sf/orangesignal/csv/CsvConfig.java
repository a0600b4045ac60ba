// Stand-in for the old jp.sf.orangesignal.csv package name: the served com.orangesignal.csv class.
package jp.sf.orangesignal.csv;

public class CsvConfig extends com.orangesignal.csv.CsvConfig {
	public CsvConfig(char separator, char quote, char escape) {
		super(separator, quote, escape);
	}
}
