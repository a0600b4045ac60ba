/*
 * Declares CRDBManager, an empty class with no fields or methods.
 */
package jp.co.ixmevo.AhR;

public class CRDBManager {
}
