// Stand-in for the maker's Properties class, which no registry serves: a plain java.util.Properties.
package nl.knowledgeplaza.util;

public class Properties extends java.util.Properties {

	private static final long serialVersionUID = 1L;
}
