/*
 * Lets an entity check itself with a supplied Validator and returns just the violation messages.
 */
package br.zalbetix.persistence;

import java.util.ArrayList;
import java.util.Set;

import javax.validation.ConstraintViolation;
import javax.validation.Validator;

public abstract class TspdValidatable {

	@SuppressWarnings("unchecked")
	public final <T extends TspdValidatable> ArrayList<String> validate(Validator factory){
		// The unchecked cast only binds T for this call; an empty list means nothing failed.
		Set<ConstraintViolation<T>> constraintViolations = factory.validate((T) this);
		ArrayList<String> validations = new ArrayList<String>();
		for (ConstraintViolation<T> c : constraintViolations) {
			validations.add(c.getMessage());
		}
		return validations;
	}

}
