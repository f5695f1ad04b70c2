/*
 * Paths to nfceServidoresHom.ini and nfceServidoresProd.ini under the installation directory,
 * built once when the class loads.
 */
package br.zalbetix.constantes;

import br.zalbetix.utils.TspdUtils;

public final class TspdCaminhoIni {
    public static final String caminhoIniHomo = TspdUtils.getCaminhoInstalacaoNeverStop() + "/resources/arquivos/nfceServidoresHom.ini";
    public static final String caminhoIniProd = TspdUtils.getCaminhoInstalacaoNeverStop() + "/resources/arquivos/nfceServidoresProd.ini";
}
