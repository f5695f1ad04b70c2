/*
 * Holds the settings of one print request in mutable protected fields that subclasses can read
 * directly and callers reach through getters and setters. The single constructor assigns every
 * field, and each setter later overwrites one field without any checking. The only derived value
 * is the logo path, which is converted to the platform's path separator each time it is read
 * rather than when it is stored.
 */
package br.zalbetix.impressao;

import br.zalbetix.types.TspdModoImpressao;
import br.zalbetix.types.TspdPaperName;
import br.zalbetix.types.TspdTipoPapelSat;
import br.zalbetix.utils.TspdUtils;

import java.io.File;
import java.util.regex.Matcher;

public class TspdConfiguracaoRequisicaoImpressaoBase
{
    /**
     * These initial values never survive construction, because the only constructor assigns all
     * fourteen fields from its arguments, including any nulls passed in.
     */
    protected String diretorioImpressao = "";
    protected String nomeImpressora = "";
    protected int quantidadeCopias = 1;
    protected TspdModoImpressao modoImpressao = TspdModoImpressao.IMPRESSORA;
    protected String caminhoArquivoJasper = "";
    /**
     * This is a boxed Boolean, like notaCancelada, so it can hold null when a caller passes null,
     * and its getter returns that null unchanged.
     */
    protected Boolean exibirDetalhes = false;
    protected String logotipoEmitente = "";
    protected int margemTopo = 0;
    protected int margemEsquerda = 0;
    protected TspdPaperName nomePapel = TspdPaperName.PADRAO;
    protected TspdTipoPapelSat tipoPapelSat = TspdTipoPapelSat._80MM;
    protected String nomeArquivo = "";
    protected int colunasTxt = 48;
    protected Boolean notaCancelada = false;

    /**
     * The arguments do not follow field order: tipoPapelSat comes last, after notaCancelada, so
     * positional callers must match this list exactly. No argument is checked, so zero or negative
     * copies and margins are stored as given.
     */
    public TspdConfiguracaoRequisicaoImpressaoBase(String diretorioImpressao, String nomeImpressora, int quantidadeCopias, TspdModoImpressao modoImpressao, String caminhoArquivoJasper, Boolean exibirDetalhes, String logotipoEmitente, int margemTopo, int margemEsquerda, TspdPaperName nomePapel, String nomeArquivo, int colunasTxt, Boolean notaCancelada, TspdTipoPapelSat tipoPapelSat)
    {
        this.diretorioImpressao = diretorioImpressao;
        this.nomeImpressora = nomeImpressora;
        this.quantidadeCopias = quantidadeCopias;
        this.modoImpressao = modoImpressao;
        this.caminhoArquivoJasper = caminhoArquivoJasper;
        this.exibirDetalhes = exibirDetalhes;
        this.logotipoEmitente = logotipoEmitente;
        this.margemTopo = margemTopo;
        this.margemEsquerda = margemEsquerda;
        this.nomePapel = nomePapel;
        this.nomeArquivo = nomeArquivo;
        this.colunasTxt = colunasTxt;
        this.notaCancelada = notaCancelada;
        this.tipoPapelSat = tipoPapelSat;
    }
    
    public String getDiretorioImpressao()
    {
        return diretorioImpressao;
    }

    public void setDiretorioImpressao(String diretorioImpressao)
    {
        this.diretorioImpressao = diretorioImpressao;
    }

    public String getNomeImpressora()
    {
        return nomeImpressora;
    }

    public void setNomeImpressora(String nomeImpressora)
    {
        this.nomeImpressora = nomeImpressora;
    }

    public int getQuantidadeCopias()
    {
        return quantidadeCopias;
    }

    public void setQuantidadeCopias(int quantidadeCopias)
    {
        this.quantidadeCopias = quantidadeCopias;
    }

    public TspdModoImpressao getModoImpressao()
    {
        return modoImpressao;
    }

    public void setModoImpressao(TspdModoImpressao modoImpressao)
    {
        this.modoImpressao = modoImpressao;
    }

    public String getCaminhoArquivoJasper()
    {
        return caminhoArquivoJasper;
    }

    public void setCaminhoArquivoJasper(String caminhoArquivoJasper)
    {
        this.caminhoArquivoJasper = caminhoArquivoJasper;
    }

    public Boolean getExibirDetalhes()
    {
        return exibirDetalhes;
    }

    public void setExibirDetalhes(Boolean exibirDetalhes)
    {
        this.exibirDetalhes = exibirDetalhes;
    }

    public String getLogotipoEmitente()
    {
        // Each match of the TspdUtils.backSlashWindows pattern is replaced by File.separator.
        // quoteReplacement is needed because on Windows the separator is a backslash, which
        // replaceAll would otherwise treat as an escape character in the replacement text. A null
        // logo path makes this call throw NullPointerException.
        return logotipoEmitente.replaceAll(TspdUtils.backSlashWindows, Matcher.quoteReplacement(File.separator));
    }

    public void setLogotipoEmitente(String logotipoEmitente)
    {
        // The path is stored as given, and separator conversion happens only in the getter.
        // Subclasses that read the field directly therefore see the original, unconverted text.
        this.logotipoEmitente = logotipoEmitente;
    }

    public int getMargemTopo()
    {
        return margemTopo;
    }

    public void setMargemTopo(int margemTopo)
    {
        this.margemTopo = margemTopo;
    }

    public int getMargemEsquerda()
    {
        return margemEsquerda;
    }

    public void setMargemEsquerda(int margemEsquerda)
    {
        this.margemEsquerda = margemEsquerda;
    }

    public TspdPaperName getNomePapel()
    {
        return nomePapel;
    }

    public TspdTipoPapelSat getTipoPapelSat()
    {
        return tipoPapelSat;
    }

    public void setTipoPapelSat(TspdTipoPapelSat tipoPapelSat)
    {
        this.tipoPapelSat = tipoPapelSat;
    }

    public void setNomePapel(TspdPaperName nomePapel)
    {
        this.nomePapel = nomePapel;
    }

    public String getNomeArquivo()
    {
        return nomeArquivo;
    }

    public void setNomeArquivo(String nomeArquivo)
    {
        this.nomeArquivo = nomeArquivo;
    }

    public int getColunasTxt()
    {
        return colunasTxt;
    }

    /**
     * The value is stored without bounds, so any value, including zero, replaces the default of
     * 48.
     */
    public void setColunasTxt(int colunasTxt)
    {
        this.colunasTxt = colunasTxt;
    }

    public Boolean getNotaCancelada()
    {
        return notaCancelada;
    }

    public void setNotaCancelada(Boolean notaCancelada)
    {
        this.notaCancelada = notaCancelada;
    }   
}
