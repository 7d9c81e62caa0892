// Stand-in for the XAM engine's OperationException, which the maker ships and no registry serves.
package nl.buildersenperformers.xam.engine;

public class OperationException extends Exception {

	private static final long serialVersionUID = 1L;

	public OperationException(String pMessage) {
		super(pMessage);
	}

	public OperationException(Throwable pCause) {
		super(pCause);
	}

	public OperationException(String pMessage, Throwable pCause) {
		super(pMessage, pCause);
	}
}
