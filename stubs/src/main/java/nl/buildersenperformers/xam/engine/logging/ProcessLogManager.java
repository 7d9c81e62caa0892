// Stand-in for the XAM engine's process log manager, which the maker ships and no registry serves.
package nl.buildersenperformers.xam.engine.logging;

public class ProcessLogManager {

	public static ProcessLogger getLogger(Class<?> pClass) {
		return new ProcessLogger(pClass);
	}
}
