/*
 * Absolute paths to the ESC/POS PosPrinter.dll, its spdLibEscPos.ini and its log folder. Each is
 * built once from the installation directory when the class loads.
 */
package br.zalbetix.constantes;

import br.zalbetix.utils.TspdUtils;

public class TspdCaminhoDllEscpos {
    public static final String caminhoDllEscpos = TspdUtils.getCaminhoInstalacaoNeverStop() + "/resources/escpos/PosPrinter.dll";
    public static final String caminhoIniEscpos = TspdUtils.getCaminhoInstalacaoNeverStop() + "/resources/escpos/spdLibEscPos.ini";
    public static final String caminhoLogEscpos = TspdUtils.getCaminhoInstalacaoNeverStop() + "/resources/escpos";
}
