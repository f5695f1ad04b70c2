package br.zalbetix.utils;

import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.spi.LoggingEvent;

/**
 * Appender do log4j que escreve as mensagens no painel de Log da tela do Manager NeverStop.
 * A escrita no JTextArea é feita na thread do Swing.
 */
public class TextAreaAppender extends AppenderSkeleton {

	private static final String PADRAO = "%d{dd/MM/yyyy HH:mm:ss} %-5p [%c] %m%n";

	private final JTextArea textArea;

	public TextAreaAppender(JTextArea textArea) {
		this.textArea = textArea;
		setLayout(new PatternLayout(PADRAO));
	}

	@Override
	protected void append(LoggingEvent event) {
		final String texto = getLayout().format(event).replace("-lineDelimiter-", "\n");
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				textArea.append(texto);
			}
		});
	}

	@Override
	public void close() {
		closed = true;
	}

	@Override
	public boolean requiresLayout() {
		return true;
	}
}
