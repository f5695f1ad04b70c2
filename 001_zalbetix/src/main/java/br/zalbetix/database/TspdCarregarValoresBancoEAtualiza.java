/*
 * Checks that a column exists in the NFCe table and that the working directory is writable, then
 * runs a database migration on a background SwingWorker behind a modal progress dialog. The
 * instance methods store their results in static fields, which the static GUI code reads later on
 * the event thread. The column check must therefore run before the dialog is scheduled. The
 * worker's "progress" and "state" events drive the dialog until the worker hands its Integer
 * result to the panel.
 */
package br.zalbetix.database;

import br.zalbetix.utils.TspdLog;
import br.zalbetix.utils.TspdMachine;

import java.awt.Dialog;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.concurrent.ExecutionException;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

import org.apache.log4j.Level;

/**
 * The constructor and atualizaBase write the static fields, so the last constructed instance
 * decides which connection the GUI code uses.
 */
public class TspdCarregarValoresBancoEAtualiza {
	private static TspdConfigConexao _conexao;
	private static String className = "";
	private static Statement _stm;
	private static GuiWorker2 guiWorker;
	private static boolean isTodosCamposNFCeOk;
	
	public TspdCarregarValoresBancoEAtualiza(TspdConfigConexao conexao){
		_conexao = conexao;
		className = this.getClass().getSimpleName();
	}

	/**
	 * The column is treated as present if the SELECT runs without an SQLException; any SQL error,
	 * not only a missing column, is logged and gives false.
	 */
	private boolean isValidaCampos(String tabela, String campo) {
		try {
			String comando = "Select " + campo + " from " + tabela;
			_conexao.getConnection().createStatement().executeQuery(comando);
			return true;			
		} catch (SQLException e) {			
			TspdLog.log(className, Level.ERROR, e.getMessage());
			return false;
		}
	}
	
	public TspdCarregarValoresBancoEAtualiza atualizaBase() {
	
		// The flag is set here, before invokeLater is scheduled, because createAndShowGui reads it
		// later on the event thread and passes it to the worker.
		isTodosCamposNFCeOk = isValidaCampos("APP.TSPDNFCE", "DTAUTORIZACAO");
		
		// If the directory is not writable, only the error dialog is shown and no migration
		// starts; this instance is returned in both cases.
		if(!isPermissaoPastaNeverStop()) {
			JOptionPane.showMessageDialog(null, "Ocorreu um erro ao migrar o banco de dados.\n\rVerifique as permissões no diretório de instalação do NeverStop.", "Sem permissão no diretório", JOptionPane.ERROR_MESSAGE);
		} else {
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					createAndShowGui();
				}
			});
		}
		
		return this;
	}

	private boolean isPermissaoPastaNeverStop() {
		
		try {
			// This tests the current working directory, not a fixed install path; if
			// canonicalizing it throws IOException, the result is false.
			return new File(".").getCanonicalFile().canWrite();
		} catch (IOException e) {			
			return false;
		}	
		
	}
	
	private static Boolean RecomendacaoMinima() {
		int recomendacaoNumeroDeNucleos = 2;
		Long recomendacaoMemoriaEmMB = 2048L;

		TspdMachine machine = new TspdMachine();
		int nucleosLogica = machine.getLogicalProcessorCount();
		int nucleosFisicos = machine.getPhysicalProcessorCount();
		Long memoriaInstalada = machine.getMemoryLong();

		// Any one test passing is enough, and each test is strict. For example, with 2 logical
		// cores, 2 physical cores and 4096 installed, the result is true because of the memory
		// test alone.
		Boolean atendeAosRequisitos = nucleosLogica > recomendacaoNumeroDeNucleos || nucleosFisicos > recomendacaoNumeroDeNucleos
				|| memoriaInstalada > recomendacaoMemoriaEmMB;

		return atendeAosRequisitos;
	}

	private static void createAndShowGui() {

		JFrame frame = new JFrame();
		frame.setBounds(100, 100, 450, 105);
		
		final JDialog dialog = new JDialog(frame, "Aguarde... O processo poderá levar alguns minutos!", Dialog.ModalityType.APPLICATION_MODAL);

		final DialogPanelMigration dialogPanel = new DialogPanelMigration();
		dialog.getContentPane().add(dialogPanel.getMainPanel());

		dialog.pack();
		dialog.setBounds(100, 100, 450, 105);
		dialog.setLocationRelativeTo(frame);
		// With DO_NOTHING_ON_CLOSE the user cannot close the dialog while the migration runs.
		dialog.setDefaultCloseOperation(javax.swing.WindowConstants.DO_NOTHING_ON_CLOSE);
		dialog.setResizable(false);

		if (!RecomendacaoMinima()) {
			dialogPanel.setMessage("O Hardware desta máquina não atende aos requisitos\n\rmínimos! A migração poderá ser mais lenta!");
		}

		guiWorker = new GuiWorker2(_conexao, className, _stm, dialogPanel, isTodosCamposNFCeOk);
		guiWorker.addPropertyChangeListener(new PropertyChangeListener() {

			public void propertyChange(PropertyChangeEvent evt) {

				if (evt.getPropertyName().equals("state")) {

					// get() is called only once the state is DONE, so it returns at once. If the
					// worker failed, the dialog is disposed instead of being completed.
					if (evt.getNewValue() == SwingWorker.StateValue.DONE) {
						try {
							dialogPanel.done((Integer) guiWorker.get());
						} catch (InterruptedException e) {
							e.printStackTrace();
							dialog.dispose();
						} catch (ExecutionException e) {
							e.printStackTrace();
							dialog.dispose();
						}
					}

				} else if (evt.getPropertyName().equals("progress")) {
					dialogPanel.setProgress((Integer) evt.getNewValue());
				}
			}

		});

		// The worker must start before setVisible, because setVisible on an APPLICATION_MODAL
		// dialog blocks until the dialog is disposed.
		guiWorker.execute();

		dialogPanel.start();
		dialog.setVisible(true);
	}



}
