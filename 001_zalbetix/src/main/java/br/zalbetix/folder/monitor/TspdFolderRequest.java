package br.zalbetix.folder.monitor;

import br.zalbetix.exceptions.EspdNeverStopIntegracaoPorPastaException;
import br.zalbetix.types.TspdConstMessages;
import br.zalbetix.utils.TspdCaseInsensitiveHashMap;
import br.zalbetix.utils.TspdLog;
import br.zalbetix.utils.TspdProperties;
import br.zalbetix.utils.TspdUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;

import org.apache.commons.io.ByteOrderMark;
import org.apache.commons.io.input.BOMInputStream;
import org.apache.log4j.Level;

/**
 * Classe que representa um arquivo requisição para integração Property based, único para cada request, no formato
 * chave=valor. Ao receber o caminho para o arquivo, lê seu conteúdo para a memória.
 */
public class TspdFolderRequest {

    private String conteudo;
    private final File arquivo;
    private static final Charset UTF8CHARSET = StandardCharsets.UTF_8;
    private static final Charset ANSICHARSET = StandardCharsets.ISO_8859_1;

    public TspdFolderRequest(String caminho) {
        this.arquivo = new File(caminho);
        this.verificaArquivo();
        this.carregaArquivo();
    }

    /**
     * Método verificador que lança exceção quando o arquivo local não existe.
     */
    private void verificaArquivo() {
        if (!this.arquivo.exists()) {
            throw new EspdNeverStopIntegracaoPorPastaException(TspdConstMessages.ARQUIVO_NAO_EXISTE, "TspdFolderRequest");
        }
    }

    /**
     * Carrega o conteúdo do arquivo para a memória
     */
    private void carregaArquivo() {
        try {
             /* Leitura default (UTF8)
                Retira o BOM para não interferir em nossa leitura.
             */
            byte[] content = removeBom(Files.readAllBytes(Paths.get(this.arquivo.getAbsolutePath())));
            ByteBuffer utf8Buffer = ByteBuffer.wrap(content);
            this.conteudo = UTF8CHARSET.decode(utf8Buffer).toString();

            /* Se a leitura em UTF8 falhar, lê em ANSI */
            if (this.conteudo.contains("\uFFFD")) {
                ByteBuffer ansiBuffer = ByteBuffer.wrap(content);
                this.conteudo = ANSICHARSET.decode(ansiBuffer).toString();
            }
        } catch (Exception ex) {
            TspdLog.log("TspdFolderRequest", Level.INFO, ex.getClass().getCanonicalName() + " Exceção ocorrida ao ler o arquivo de entrada: " + ex.getMessage());
            throw new EspdNeverStopIntegracaoPorPastaException(TspdConstMessages.ARQUIVO_NAO_PODE_SER_LIDO, "TspdFolderRequest");
        }
    }

    private byte[] removeBom(byte[] content) throws IOException {
        byte[] arrayContent = new byte[0];
        if (content.length >= ByteOrderMark.UTF_8.length()) {
            BOMInputStream bomInputStream = new BOMInputStream(new ByteArrayInputStream(content));
            try {
                if (bomInputStream.hasBOM()) {
                    arrayContent = new byte[content.length - ByteOrderMark.UTF_8.length()];
                } else {
                    arrayContent = new byte[content.length];
                }
                bomInputStream.read(arrayContent);
            } finally {
                bomInputStream.close();
            }
        }

        return arrayContent;
    }

    public final String getConteudo() {
        return this.conteudo;
    }

    public final File getFile() {
        return this.arquivo;
    }

    /**
     * Retorna a pasta do arquivo recebido, mediante seu endereço completo.
     *
     * @return O nome da pasta em que o arquivo recebido está contido
     */
    public final String getFolder() {
        return Paths.get(this.arquivo.getAbsolutePath()).getParent().getFileName().toString();
    }

    /**
     * Retorna o Mapa utilizado durante a rota.
     *
     * @return Mapa de parâmetros de execução.
     */
    public final TspdCaseInsensitiveHashMap getMapaEntradas() {
        TspdCaseInsensitiveHashMap mapa = new TspdCaseInsensitiveHashMap();
        /* utiliza a classe TspdProperties do projeto para formar o Mapa a partir do conteúdo no formato chave=valor */
        TspdProperties propertiesArquivo = new TspdProperties();

        /* Duplica as barras invertidas para que sejam preservadas na leitura das propriedades */
        this.conteudo = this.conteudo.replace("\\", "\\\\");

        /* Trata o conteúdo em CDATA quando a interface é RespostaFiscal */
        if (this.conteudo.toLowerCase().contains("interface=respostafiscal")) {
            String cDataConteudo = TspdUtils.pegaConteudoCData(conteudo);
            this.conteudo = TspdUtils.trataConteudoCDATA(cDataConteudo, conteudo, "\r\n");
        }

        TspdLog.log("TspdFolderRequest", Level.DEBUG, "Parâmetros em String: " + this.conteudo);

        propertiesArquivo.load(this.conteudo);

        for (Map.Entry<Object, Object> property : propertiesArquivo.entrySet()) {
            mapa.put(((String) property.getKey()).toLowerCase(), (String) property.getValue());
        }
        mapa.setConteudoOriginal(this.conteudo);
        return mapa;
    }
}
