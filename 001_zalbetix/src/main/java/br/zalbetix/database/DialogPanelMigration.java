/*
 * Builds the panel shown inside a window during database migration, with components placed at
 * absolute coordinates. It holds an indeterminate progress bar, a red text area with wrapped lines
 * for messages, and a done label. The caller drives it through start, setProgress, setMessage and
 * done; done closes the enclosing window two seconds later.
 */
package br.zalbetix.database;

import java.awt.Color;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JTextArea;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

/*** JPanel da migração do banco: mostra o progresso e o texto de finalizado **/
class DialogPanelMigration {
	public static final String PROGRESS_BAR = "Progress Bar";
	public static final String DONE = "Done";
	private static final int FAIL = -1;
	private static final int TIMER_DELAY = 2000;
	private JPanel mainPanel = new JPanel();
	private JLabel doneLabel = new JLabel(DONE, SwingConstants.CENTER);
	private JTextArea messageLabel;

	private JProgressBar progressBar = new JProgressBar();

	public JProgressBar getJProgressBar() {
		return progressBar;
	}

	public DialogPanelMigration() {
		// With a null layout, the components use their setBounds coordinates, and the constraint
		// strings passed to add are not used.
		mainPanel.setLayout(null);
		progressBar.setStringPainted(true);
		// In indeterminate mode the bar shows an animation instead of its value; setProgress
		// changes the value but does not leave this mode.
		progressBar.setIndeterminate(true);
		progressBar.setBounds(5, 5, 435, 35);
		mainPanel.add(progressBar, PROGRESS_BAR);

		messageLabel = new JTextArea();
		messageLabel.setBounds(5, 35, 435, 50);
		messageLabel.setForeground(Color.RED);
		messageLabel.setEditable(false);
		messageLabel.setOpaque(false);
		// A fully transparent background together with setOpaque(false) lets the panel show
		// through behind the message text.
		messageLabel.setBackground(new Color(0, 0, 0, 0));
		messageLabel.setLineWrap(true);
		mainPanel.add(messageLabel);
		mainPanel.add(doneLabel, DONE);
	}

	// atualiza o valor da barra de progresso
	public void setProgress(Integer progress) {
		progressBar.setValue(progress);
	}

	// exibe o painel e reinicia a barra de progresso
	public void start() {
		mainPanel.setVisible(true);
		progressBar.setValue(0);
	}

	// sinaliza o fim da migração e fecha a janela após 2 segundos
	public void done(Integer completionState) {
		// FAIL is -1; any other state skips the error dialog, but the window is still closed.
		if (completionState == FAIL) {
			JOptionPane.showMessageDialog(null, "Ocorreu um erro ao migrar o banco de dados.", "Mensagem do Sistema", JOptionPane.ERROR_MESSAGE);
		}
		doneLabel.setText("Finalizado...");
		new Timer(TIMER_DELAY, new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				Window win = SwingUtilities.getWindowAncestor(mainPanel);
				// getWindowAncestor finds the window holding the panel, so the panel must still be
				// inside a window when the timer fires.
				win.dispose();
			}
		}) {
			{
				// Single shot: the timer fires once, 2000 ms after start.
				setRepeats(false);
			}
		}.start();
	}

	public JPanel getMainPanel() {
		return mainPanel;
	}

	public void setMessage(String message) {
		this.messageLabel.setText(message);
	}
}
