/*
 * Single callback that receives a boolean named licencaAtiva.
 */
package br.zalbetix.configuracao;

public interface TspdSincronizarLabelLicencaSat {
    void labelSincronizada(boolean licencaAtiva);
}
