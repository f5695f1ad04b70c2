/*
 * Exception type with two constructors. One takes a message constant plus substitutes; the other
 * takes a plain code and cause string. Both pass their arguments straight to the base class.
 */
package br.zalbetix.exceptions;

import br.zalbetix.types.TspdConstMessages;

public class EspdNeverStopXmlRetornoInvalidoException extends EspdNeverStopBaseException {

	/**
	 * Java serialization checks this fixed value when reading an instance back, and a change makes
	 * older serialized instances fail to load.
	 */
	private static final long serialVersionUID = 9152714309397995348L;

	public EspdNeverStopXmlRetornoInvalidoException(TspdConstMessages tspdConstMessage, String fullCause,
			Object... substitutes) {
		super(tspdConstMessage, fullCause, substitutes);
	}

	public EspdNeverStopXmlRetornoInvalidoException(String code, String cause) {
		super(code, cause);
	}

}
