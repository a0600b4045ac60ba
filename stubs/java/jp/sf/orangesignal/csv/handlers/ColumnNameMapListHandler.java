// Stand-in for the old jp.sf.orangesignal.csv package name: the served com.orangesignal.csv class.
package jp.sf.orangesignal.csv.handlers;

public class ColumnNameMapListHandler extends com.orangesignal.csv.handlers.ColumnNameMapListHandler {
}
