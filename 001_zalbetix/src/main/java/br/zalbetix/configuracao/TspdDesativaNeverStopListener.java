/*
 * Single-method callback interface; implementers decide what desativarNeverStop does when called.
 */
package br.zalbetix.configuracao;

public interface TspdDesativaNeverStopListener {

	public void desativarNeverStop();
}
