/*
 * Holds print settings for an NFC-e request: shared layout and output options go to the base
 * class, while this subclass keeps the token id and token, a SEFAZ URL, a schema version and an
 * entry mode, each with a getter and setter.
 */
package br.zalbetix.impressao;

import br.zalbetix.types.TspdModoImpressao;
import br.zalbetix.types.TspdPaperName;
import br.zalbetix.types.TspdTipoPapelSat;
import br.zalbetix.types.TspdVersaoEsquema;

public class TspdConfiguracaoRequisicaoImpressaoNFCe extends TspdConfiguracaoRequisicaoImpressaoBase
{
    /**
     * These initial values are always replaced, since the only constructor assigns all five fields
     * from its arguments without checks, so a null argument leaves its field null.
     */
    private String idTokenNFCe = "";
    private String tokenNFCe = "";
    private String urlSefaz = "";
    private TspdVersaoEsquema versaoEsquema = TspdVersaoEsquema.pl_008a;
    /**
     * Protected rather than private, so subclasses can read or change it directly without the
     * accessors.
     */
    protected String modoEntrada = "";

    public TspdConfiguracaoRequisicaoImpressaoNFCe(String diretorioImpressao, String nomeImpressora, int quantidadeCopias, TspdModoImpressao modoImpressao, String caminhoArquivoJasper, Boolean exibirDetalhes, String logotipoEmitente, int margemTopo, int margemEsquerda, TspdPaperName nomePapel, String nomeArquivo, int colunasTxt, Boolean notaCancelada, String idTokenNFCe, String tokenNFCe, String urlSefaz, TspdVersaoEsquema versaoEsquema, String modoEntrada)
    {
        // As in the SAT configuration, the SAT paper type passed up is fixed at _80MM whatever
        // nomePapel is.
        super(diretorioImpressao, nomeImpressora, quantidadeCopias, modoImpressao, caminhoArquivoJasper, exibirDetalhes, logotipoEmitente, margemTopo, margemEsquerda, nomePapel, nomeArquivo, colunasTxt, notaCancelada, TspdTipoPapelSat._80MM);
		
		   this.idTokenNFCe = idTokenNFCe;
        this.tokenNFCe = tokenNFCe;
        this.urlSefaz = urlSefaz;
        this.versaoEsquema = versaoEsquema;
        this.modoEntrada = modoEntrada;
    }

    
    public String getModoEntrada() {
      return modoEntrada;
	}


	public void setModoEntrada(String modoEntrada) {
		this.modoEntrada = modoEntrada;
	}

	public String getIdTokenNFCe()
    {
        return idTokenNFCe;
    }

    public void setIdTokenNFCe(String idTokenNFCe)
    {
        this.idTokenNFCe = idTokenNFCe;
    }

    public String getTokenNFCe()
    {
        return tokenNFCe;
    }

    public void setTokenNFCe(String tokenNFCe)
    {
        this.tokenNFCe = tokenNFCe;
    }

    public String getUrlSefaz()
    {
        return urlSefaz;
    }

    public void setUrlSefaz(String urlSefaz)
    {
        this.urlSefaz = urlSefaz;
    }

    public TspdVersaoEsquema getVersaoEsquema()
    {
        return versaoEsquema;
    }

    /**
     * No setter checks its input, so any value, null included, replaces the current one.
     */
    public void setVersaoEsquema(TspdVersaoEsquema versaoEsquema)
    {
        this.versaoEsquema = versaoEsquema;
    }
}
