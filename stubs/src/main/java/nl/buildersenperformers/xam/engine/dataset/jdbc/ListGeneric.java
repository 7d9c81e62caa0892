// Stand-in for the XAM engine's ListGeneric, which the maker ships and no registry serves: maps
// each row of the operation's value list onto a new T through its setters (doc_id -> setDocId).
// Used as an anonymous subclass, new ListGeneric<T>(op) {}, so that T can be read at run time.
package nl.buildersenperformers.xam.engine.dataset.jdbc;

import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import nl.buildersenperformers.xam.engine.Operation;
import nl.buildersenperformers.xam.engine.OperationException;

public abstract class ListGeneric<T> {

	private final Operation iOperation;

	protected ListGeneric(Operation pOperation) {
		iOperation = pOperation;
	}

	@SuppressWarnings("unchecked")
	public List<T> execute() throws OperationException {
		Class<T> lType = (Class<T>) ((ParameterizedType) getClass().getGenericSuperclass()).getActualTypeArguments()[0];
		List<T> lRetVal = new ArrayList<T>();
		try {
			for (Map<String, Object> lRow : iOperation.executeAsValueList()) {
				T lItem = lType.getDeclaredConstructor().newInstance();
				for (Map.Entry<String, Object> lColumn : lRow.entrySet()) {
					String lSetter = "set" + lColumn.getKey().replace("_", "");
					for (Method lMethod : lType.getMethods()) {
						if (lMethod.getName().equalsIgnoreCase(lSetter) && lMethod.getParameterCount() == 1) {
							lMethod.invoke(lItem, convert(lColumn.getValue(), lMethod.getParameterTypes()[0]));
						}
					}
				}
				lRetVal.add(lItem);
			}
		} catch (ReflectiveOperationException e) {
			throw new OperationException(e);
		}
		return lRetVal;
	}

	private static Object convert(Object pValue, Class<?> pType) {
		if (pValue == null || pType.isInstance(pValue)) {
			return pValue;
		}
		if (pType == String.class) {
			return pValue.toString();
		}
		if (pType == Integer.class || pType == int.class) {
			return Integer.valueOf(pValue.toString());
		}
		if (pType == Long.class || pType == long.class) {
			return Long.valueOf(pValue.toString());
		}
		return pValue;
	}
}
