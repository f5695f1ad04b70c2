/*
 * Checks that every TspdConstMessages constant has a non-blank text, keyed by its toString value,
 * in resources/Messages.properties, and that each text is a valid MessageFormat pattern.
 */
package br.zalbetix.types;

import static org.junit.Assert.assertTrue;

import java.io.FileInputStream;
import java.io.InputStream;
import java.text.MessageFormat;
import java.util.Properties;

import org.junit.Test;

public class TspdConstMessagesTest {

    @Test
    public void todaChaveTemMensagemAceitaPeloMessageFormat() throws Exception {
        Properties mensagens = new Properties();
        try (InputStream arquivo = new FileInputStream("resources/Messages.properties")) {
            mensagens.load(arquivo);
        }

        for (TspdConstMessages chave : TspdConstMessages.values()) {
            String texto = mensagens.getProperty(chave.toString());
            assertTrue("Chave sem mensagem: " + chave, texto != null && !texto.trim().isEmpty());
            // The constructor throws IllegalArgumentException on a malformed pattern, such as an
            // unbalanced brace, and that fails the test; the built object is not needed.
            new MessageFormat(texto);
        }
    }
}
