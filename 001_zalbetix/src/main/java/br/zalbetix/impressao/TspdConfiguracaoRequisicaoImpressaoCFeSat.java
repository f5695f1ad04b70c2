/*
 * Holds print settings for a CF-e SAT request: the base class gets all shared layout and output
 * options, and this subclass adds only the SAT schema version, which has a getter and setter.
 */
package br.zalbetix.impressao;

import br.zalbetix.types.TspdModoImpressao;
import br.zalbetix.types.TspdPaperName;
import br.zalbetix.types.TspdTipoPapelSat;
import br.zalbetix.types.TspdVersaoEsquemaSat;

public class TspdConfiguracaoRequisicaoImpressaoCFeSat extends TspdConfiguracaoRequisicaoImpressaoBase
{
    /**
     * The ve0006 default never survives construction, since the only constructor assigns this
     * field from its argument, null included.
     */
    private TspdVersaoEsquemaSat versaoEsquemaSat = TspdVersaoEsquemaSat.ve0006;

    public TspdConfiguracaoRequisicaoImpressaoCFeSat(String diretorioImpressao, String nomeImpressora, int quantidadeCopias, TspdModoImpressao modoImpressao, String caminhoArquivoJasper, Boolean exibirDetalhes, String logotipoEmitente, int margemTopo, int margemEsquerda, TspdPaperName nomePapel, String nomeArquivo, int colunasTxt, Boolean notaCancelada, TspdVersaoEsquemaSat versaoEsquemaSat)
    {
        // The SAT paper type passed up is fixed at _80MM; nomePapel is passed separately and does
        // not change it.
        super(diretorioImpressao, nomeImpressora, quantidadeCopias, modoImpressao, caminhoArquivoJasper, exibirDetalhes, logotipoEmitente, margemTopo, margemEsquerda, nomePapel, nomeArquivo, colunasTxt, notaCancelada, TspdTipoPapelSat._80MM);
        this.versaoEsquemaSat = versaoEsquemaSat;
    }

    public TspdVersaoEsquemaSat getVersaoEsquemaSat()
    {
        return versaoEsquemaSat;
    }

    public void setVersaoEsquemaSat(TspdVersaoEsquemaSat versaoEsquemaNfce)
    {
        this.versaoEsquemaSat = versaoEsquemaNfce;
    }
}
