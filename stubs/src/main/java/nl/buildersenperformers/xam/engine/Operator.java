// Stand-in for the XAM engine's Operator interface, which the maker ships and no registry serves.
package nl.buildersenperformers.xam.engine;

import java.util.List;

public interface Operator {

	Operator getOperator(String pName);

	void setParameter(String pName, Object pValue) throws OperationException;

	void setParameter(String pName, List<Object> pValue);
}
