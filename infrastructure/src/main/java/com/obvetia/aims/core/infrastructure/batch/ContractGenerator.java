/*
 * Generic single-method contract that produces an output of type O from an input of type I.
 */
package com.obvetia.aims.core.infrastructure.batch;

@SuppressWarnings("unused")
public interface ContractGenerator<I, O> {
	O generate(final I input);

}
