// Stand-in for the maker's StringUtil, which no registry serves.
package nl.knowledgeplaza.util;

public class StringUtil {

	public static boolean isEmpty(String pValue) {
		return pValue == null || pValue.isEmpty();
	}
}
