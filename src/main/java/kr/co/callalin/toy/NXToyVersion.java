/*
 * Publishes the library version as one compile-time string constant.
 */
package kr.co.callalin.toy;

public class NXToyVersion {

	public static final String VERSION = "1.3.38";
}
