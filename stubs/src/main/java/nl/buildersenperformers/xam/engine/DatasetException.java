// Stand-in for the XAM engine's DatasetException, which the maker ships and no registry serves.
package nl.buildersenperformers.xam.engine;

public class DatasetException extends Exception {

	private static final long serialVersionUID = 1L;

	public DatasetException(String pMessage) {
		super(pMessage);
	}

	public DatasetException(Throwable pCause) {
		super(pCause);
	}
}
