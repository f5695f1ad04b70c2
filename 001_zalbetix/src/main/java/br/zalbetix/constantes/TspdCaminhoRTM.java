/*
 * Paths to the DANFCe .rtm templates and the default logo under the installation's resources
 * folder.
 */
package br.zalbetix.constantes;

import br.zalbetix.utils.TspdUtils;

public final class TspdCaminhoRTM {
    /**
     * Ends with a slash so each constant can append a relative path directly. It must stay above
     * the constants, since static fields initialize in textual order.
     */
    private static String camimhoPadrao = TspdUtils.getCaminhoInstalacaoNeverStop() + "/resources/";
    public static final String caminhoRTMPadrao = camimhoPadrao + "escpos/danfce/retrato.rtm";
    public static final String caminhoRTMPadraoSat = camimhoPadrao + "escpos/danfce/retrato_sat.rtm";
    public static final String caminhoRTMTexto = camimhoPadrao + "escpos/danfce/retrato_texto.rtm";
    public static final String caminhoRTMA4 = camimhoPadrao + "escpos/danfce/retratoa4.rtm";
    public static final String caminhoRTM58mm = camimhoPadrao + "escpos/danfce/retrato58mm.rtm";
    public static final String caminhoLogoPadrao = camimhoPadrao + "reports/Logotipo_NFCe.jpg";
}
