package br.zalbetix.escpos.posprinter;

import com.sun.jna.Library;

/**
* @Projeto: Neverstop
* Funções da biblioteca de impressão ESC/POS (PosPrinter.dll) chamadas pelo NeverStop.
* Os textos são passados em UTF-8 terminados em zero (ver TspdPosUtils.toUTF8).
* Impressora, modelo (.rtm), logotipo e demais configurações são lidos pela biblioteca do spdLibEscPos.ini.
*/
public interface TspdPosPrinterFunctions extends Library {

	int POS_Imprimir(byte[] xml, byte[] qrCode, byte[] protocolo, byte[] dataAutorizacao, byte[] digestValue,
			byte[] urlConsulta, boolean imprimir, int copias);

	int POS_Imprimir_CanceladaNFce(byte[] xml, String xmlCancelamento, byte[] qrCode, boolean imprimir, int copias);

	int POS_ExportarPDF(byte[] xml, byte[] qrCode, byte[] caminhoPDF, byte[] protocolo, byte[] dataAutorizacao,
			byte[] digestValue, byte[] urlConsulta);

	int POS_ImprimirCfeSat(byte[] xml, byte[] xmlCancelamento, String qrCode, boolean imprimir, int copias);
}
