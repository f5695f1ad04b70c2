/*
 * Declares a public class that has no fields or methods.
 */
package br.zalbetix.io;

public class TspdTrataRetornoEdocConsulta {

}
