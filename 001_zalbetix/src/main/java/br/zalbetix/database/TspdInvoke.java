/*
 * Generic callback: one no-argument method returning a value of type T.
 */
package br.zalbetix.database;

public interface TspdInvoke<T> {
	
	public T invoke();
	
}
