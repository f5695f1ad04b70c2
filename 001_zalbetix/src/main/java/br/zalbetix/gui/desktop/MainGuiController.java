/*
 * Swing controller for the main settings window: it copies values between the window's fields and
 * the static holders TspdConfigNeverStop, TspdConfigEdoc, TspdConfigImpressao and TspdConfigSat,
 * checks the fields, and starts or stops the background MainThread. Activation runs from
 * comandoBotao through iniciarServidor to validarPropriedades and then ativarServidor.
 * ativarServidor syncs configuration, saves the print settings, locks the form and starts a new
 * Thread over the one shared MainThread. Saving asks for the security password and runs
 * validarPropriedades before it writes each group and calls TspdConfiguracao.saveConfig. Loading
 * reads the properties file and pushes each group back into the fields. The text of the activate
 * button, "Ativar" or "Desativar", is the shared state that decides which action the next click
 * takes.
 */
package br.zalbetix.gui.desktop;

import br.zalbetix.configuracao.TspdConfigEdoc;
import br.zalbetix.configuracao.TspdConfigImpressao;
import br.zalbetix.configuracao.TspdConfigNeverStop;
import br.zalbetix.configuracao.TspdConfigSat;
import br.zalbetix.configuracao.TspdConfiguracao;
import br.zalbetix.configuracao.TspdSincronizarConfiguracao;
import br.zalbetix.configuracao.TspdSincronizarConfiguracaoListener;
import br.zalbetix.configuracao.TspdSincronizarLabelLicencaSat;
import br.zalbetix.constantes.TspdCaminhoRTM;
import br.zalbetix.core.TspdModoNFCe;
import br.zalbetix.database.TspdCleanUpDataBase;
import br.zalbetix.escpos.TspdConfiguracaoESCPOS;
import br.zalbetix.escpos.posprinter.TspdPosPaginaCodigo;
import br.zalbetix.escpos.posprinter.TspdPosUtils;
import br.zalbetix.exceptions.EspdNeverStopCampoInvalidoException;
import br.zalbetix.exceptions.EspdNeverStopCampoVazioException;
import br.zalbetix.exceptions.EspdNeverStopConfiguracaoException;
import br.zalbetix.exceptions.EspdNeverStopImpressaoException;
import br.zalbetix.exceptions.EspdNeverStopSalvarNumeracaoInicialException;
import br.zalbetix.exceptions.EspdNeverstopDllEscPosArquivoNaoLocalizadoException;
import br.zalbetix.main.MainThread;
import br.zalbetix.main.TspdValidaLicencaCFeSat;
import br.zalbetix.persistence.Session;
import br.zalbetix.persistence.TspdCFeSat;
import br.zalbetix.persistence.TspdNFCe;
import br.zalbetix.persistence.TspdNumAutomatico;
import br.zalbetix.telemetria.TspdTelemetria;
import br.zalbetix.types.TspdConstMessages;
import br.zalbetix.types.TspdModoImpressao;
import br.zalbetix.types.TspdPaperName;
import br.zalbetix.types.TspdTipoAlinhamentoEscPos;
import br.zalbetix.types.TspdTipoImpressaoEscPos;
import br.zalbetix.types.TspdVersaoEsquema;
import br.zalbetix.utils.TspdCaseInsensitiveHashMap;
import br.zalbetix.utils.TspdException;
import br.zalbetix.utils.TspdLog;
import br.zalbetix.utils.TspdLogger;
import br.zalbetix.utils.TspdMessages;
import br.zalbetix.utils.TspdUtils;

import java.awt.Color;
import java.awt.Component;
import java.awt.GridLayout;
import java.io.File;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;

import org.apache.log4j.Level;

/**
 * Holds no configuration of its own. Every saved value lives in the static Tspd configuration
 * holders, and this class only moves values between them and the MainGUI widgets.
 */
public class MainGuiController {

	private final MainGUI mainGUI;
	/**
	 * The most recently constructed controller, set by the constructor. It stays null until the
	 * first construction, and a second construction replaces it.
	 */
	private static MainGuiController mainGuiController;

	/**
	 * A single runnable is shared by every activation and deactivation. Each start wraps it in a
	 * new Thread after setAtivarNS has set the direction, so the flag is always set before the
	 * thread starts.
	 */
	private final MainThread neverStopT = new MainThread();
	private final String className = this.getClass().getSimpleName();

	/**
	 * Template filled by getParamsAvancados in the order left margin, top margin, paper name. For
	 * example, margins "5" and "10" with paper "X" give "MarginLeft=5;MarginTop=10;PaperName=X;".
	 */
	private static final String params = "MarginLeft=%s;MarginTop=%s;PaperName=%s;";
	
	/**
	 * The button remembered by comandoBotao so that AtivarServidorAposMigracao can reuse it. If
	 * comandoBotao has not run yet, the later call fails inside its try block and only logs the
	 * error.
	 */
	private JButton ativar = null;

	/**
	 * Registers this instance as the static one returned by mainGuiController().
	 */
	public MainGuiController(MainGUI mainGUI) {
		this.mainGUI = mainGUI;
		MainGuiController.mainGuiController = this;
	}

	public static MainGuiController mainGuiController() {
		return mainGuiController;
	}
	
	/**
	 * Sends the credentials through TspdModoNFCe.processa, using a case-insensitive map that
	 * carries the VERIFICAAUTENTICACAO flag. "1" shows the success message and "0" shows the
	 * wrong-credentials message. Any other result is shown after the "Erro de autenticação: "
	 * prefix. Any exception is shown as its own message, so this method never throws to the
	 * caller.
	 */
	public void verifyAutentication(String grupo, String usuario, String senha) {
		try {			
			TspdCaseInsensitiveHashMap params = new TspdCaseInsensitiveHashMap();			
			params.put("VERIFICAAUTENTICACAO", "1");
			params.put("grupo", grupo);
			params.put("usuario", usuario);
			params.put("senha", senha);
			String result = new TspdModoNFCe().processa(params);
			
			if ("1".equals(result)) {
				JOptionPane.showMessageDialog(null, TspdMessages.get(TspdConstMessages.VERIFICA_AUTENTICACAO_IDEAL), "Neverstop", JOptionPane.PLAIN_MESSAGE);
			} else if("0".equals(result)){
				JOptionPane.showMessageDialog(null, "Erro de autenticação: dados incorretos (usuário, senha e/ou grupo)", "Neverstop", JOptionPane.PLAIN_MESSAGE);
			} else {			
				JOptionPane.showMessageDialog(null, "Erro de autenticação: " + result, "Neverstop", JOptionPane.PLAIN_MESSAGE);
			}			
		} catch (Exception ex) {
			JOptionPane.showMessageDialog(null, ex.getMessage() , "Neverstop", JOptionPane.PLAIN_MESSAGE);				
		}
	}

	/**
	 * Puts the current version in the window title and writes the same version to the log.
	 */
	private void setFormVersion() {
		mainGUI.getMainGUI().setTitle("Zalbetix NeverStop " + TspdUtils.getVersaoAtualNeverStop());

		TspdLog.log("MainGuiController", Level.INFO,
				"Versão do Neverstop: " + TspdUtils.getVersaoAtualNeverStop());
	}

	/**
	 * Runs once at start-up, in this order: title, log configuration, the two listeners, then
	 * database clean-up. The listeners let background configuration changes reach the form without
	 * the user reloading it.
	 */
	public void init() {
		setFormVersion();
		TspdLog.configure();
		
		// After every configuration sync the form is reloaded from the holders and validated
		// again. A failed validation shows its dialog at that point.
		TspdSincronizarConfiguracao.addListener(new TspdSincronizarConfiguracaoListener() {
			
			@Override
			public void configuracaoSincronizada() {
				loadConfig();
				validarPropriedades();				
			}
		});
		
		TspdConfigSat.addListener(new TspdSincronizarLabelLicencaSat() {
			
			@Override
			public void labelSincronizada(boolean valida) {
				
				// The label changes only while SAT is active. When SAT is off, the label keeps
				// whatever text and colour it already had, whatever the license result.
				if(valida && TspdConfigSat.isSatAtivo()) {
					mainGUI.getLabelLicenca().setText("LICENÇA SAT ATIVA");				
					mainGUI.getLabelLicenca().setForeground(Color.BLUE);
				}else if(!valida && TspdConfigSat.isSatAtivo()) {
					mainGUI.getLabelLicenca().setText("LICENÇA SAT EXPIROU");
					mainGUI.getLabelLicenca().setForeground(Color.RED);
				}			
			}			
		});
		
		cleanUp();
	}

	/**
	 * Returns the valid or invalid message text from TspdValidaLicencaCFeSat. If validation
	 * throws, the exception is passed to the handler and its message is returned in place of
	 * either text.
	 */
	public String validarLicencaBotao() {
		String retorno = "";
		try {
			if (TspdValidaLicencaCFeSat.validaLicenca()) {
				retorno = TspdValidaLicencaCFeSat.mensagemValidacaoLicencaValida;
			} else {
				retorno = TspdValidaLicencaCFeSat.mensagemValidacaoLicencaInvalida;
			}
		} catch (Exception e) {
			TspdException.handleException(e);
			retorno = e.getMessage();
		}

		return retorno;
	}

	/**
	 * Works only when auto-activation is set. It forces the button text to "Ativar" so that
	 * iniciarServidorAposMigracao always takes the activation branch, even if the button showed
	 * "Desativar".
	 */
	public final void AtivarServidorAposMigracao() {
		Thread t;

		if(TspdConfigNeverStop.isAtivarAutomaticamente()) {
		try {
				ativar.setText("Ativar");
				t = new Thread(neverStopT);
				iniciarServidorAposMigracao(ativar, t);
			
		} catch (Exception e) {
			TspdException.handleException(e);
			TspdLog.log(className, Level.FATAL, TspdConstMessages.LOG_ERRO_INICIAR_NEVERSTOP);
		}
		}
	}

	/**
	 * Same flow as iniciarServidor, but it skips the configuration-file recovery, the migration
	 * check and the trataTela panel locking.
	 */
	private final void iniciarServidorAposMigracao(JButton ativar, Thread t) {

		//Inicia Servidor
		if (ativar.getText().equals("Ativar")) {
			
			TspdLog.log(className, Level.INFO, TspdConstMessages.LOG_ATIVACAO_NEVERSTOP);

			// The nested if has no braces. The button turns to "Desativar" and telemetry is sent
			// only when validation passes and ativarServidor returns true.
			if (validarPropriedades())
				if (ativarServidor(t, true)) {
					ativar.setText("Desativar");

					// Telemetry and machine-data failures are printed and swallowed, so they never
					// undo an activation that already succeeded.
					try {
						TspdTelemetria.getTelemetria().SendTelemetriaPing("iniciaServidor", "NFCE/SAT", "", "Ativa NeverStop");
						TspdTelemetria.getTelemetria().SendConfiguration("NFCE", "");
						carregaDadosComputador();
					} catch (Exception ex) {
						System.out.println(ex.getMessage());
					}
				}

		} else {

			TspdLog.log(className, Level.INFO, TspdConstMessages.LOG_DESATIVACAO_NEVERSTOP);

			// ativarServidor returns true whenever its flag is false, so this branch always resets
			// the button to "Ativar".
			if (ativarServidor(t, false)) {
				
				TspdTelemetria.getTelemetria().SendTelemetriaPing("iniciaServidor", "NFCE/SAT", "", "Desativa NeverStop");
				ativar.setText("Ativar");
				
			}
		}
	}

	/**
	 * Builds a TspdCleanUpDataBase and calls Clean on it; init calls this once at start-up.
	 */
	private final void cleanUp() {
		TspdCleanUpDataBase tspdCleanUpDataBase = new TspdCleanUpDataBase();
		tspdCleanUpDataBase.Clean();
	}

	/**
	 * Método que executa o botão ativar da MainGUI
	 * 
	 * @param ativar
	 *            Parâmetro do botão de ativação apenas para definir qual o
	 *            texto a ser apresentado, se ativar ou desativar o servidor
	 */
	public final void comandoBotao(JButton ativar) {
		// A fresh Thread is made on every click because a Java Thread can be started only once.
		// The shared MainThread runnable is what carries state between clicks.
		Thread t;

		try {
			this.ativar = ativar;
			t = new Thread(neverStopT);
			iniciarServidor(ativar, t);
			
		} catch (Exception e) {
			TspdException.handleException(e);
			TspdLog.log(className, Level.FATAL, TspdConstMessages.LOG_ERRO_INICIAR_NEVERSTOP);
		}
	}

	private void iniciarServidor(JButton ativar, Thread t) {

		// Calls TspdUtils.recuperaArquivoNsConfig with the main and backup properties paths before
		// either branch runs, so it happens on both activation and deactivation.
		TspdUtils.recuperaArquivoNsConfig(TspdConfiguracao.ARQUIVOPROPERTIES, TspdConfiguracao.ARQUIVOPROPERTIESBACKUP);
		
		if (ativar.getText().equals("Ativar")) {
			
			TspdLogger.getInstance().setLogger(className, "Iniciando neverstop");
			TspdLog.log(className, Level.INFO, TspdConstMessages.LOG_ATIVACAO_NEVERSTOP);

			// When the migration flag is set, activation stops after logging. The button keeps
			// "Ativar" and no thread is started.
			if (TspdConfiguracao.NEVERSTOP_MIGRATION) {				
				return;
			}

			if (validarPropriedades())
				if (ativarServidor(t, true)) {
					// Locks the ESC/POS panel and layout fields while the server is running.
					trataTela(true);
					ativar.setText("Desativar");

					try {
						TspdTelemetria.getTelemetria().SendTelemetriaPing("iniciaServidor", "NFCE/SAT", "", "Ativa NeverStop");
						TspdTelemetria.getTelemetria().SendConfiguration("NFCE", "");
						carregaDadosComputador();
					} catch (Exception ex) {
						System.out.println(ex.getMessage());
					}
				}

		} else {
			TspdLogger.getInstance().setLogger(className, "Desativando NS");

			TspdLog.log(className, Level.INFO, TspdConstMessages.LOG_DESATIVACAO_NEVERSTOP);

			if (ativarServidor(t, false)) {

				TspdTelemetria.getTelemetria().SendTelemetriaPing("iniciaServidor", "NFCE/SAT", "", "Desativa NeverStop");
				ativar.setText("Ativar");

			}

			// Runs on every deactivation, because ativarServidor always returns true there. It
			// unlocks the ESC/POS widgets according to the selected print mode.
			trataTela(false);
		}
	}

	/**
	 * Método para habilitar ou desabilitar os campos de impressão ESCPOS
	 * dependendo da ativação do servidor do NeverStop.
	 * 
	 * @param iniciarNS
	 *            Parâmetro indicando se o servidor está sendo ativado.
	 */
	private void trataTela(boolean iniciarNS) {

		// Uses TspdModoImpressao.valueOf on the combo text, so the selected item must be the exact
		// name of an enum constant or an IllegalArgumentException is thrown. Following the
		// branches, the layout buttons end enabled only when the server is being stopped and the
		// mode is not ESCPOS. The ESC/POS panel ends enabled only when stopping in ESCPOS mode.
		boolean modoImpESCPOS = TspdModoImpressao.valueOf((String) mainGUI.getModoImpressao().getSelectedItem())
				== TspdModoImpressao.ESCPOS;

		if (iniciarNS) {
			configuraTelaEscPos(false);
			if (modoImpESCPOS) {
				habilitaBotoesEscPos(!modoImpESCPOS);
			} else {
				habilitaBotoesEscPos(false);
			}
		} else {
			configuraTelaEscPos(modoImpESCPOS);
			if (modoImpESCPOS) {
				habilitaBotoesEscPos(!modoImpESCPOS);
			} else {
				habilitaBotoesEscPos(true);
			}
		}
	}

	/**
	 * Sends the machine data telemetry tagged "NFCE".
	 */
	private void carregaDadosComputador() {

		TspdTelemetria.getTelemetria().SendTelemetriaSystemMachine("NFCE");

	}

	/**
	 * Método para validar as propriedades de configuração.
	 * 
	 * @return <b>True</b> para configurações OK ou <b>False</b> para
	 *         configurações incorretas.
	 */
	public boolean validarPropriedades() {

		// Runs the group checks in a fixed order: remote-server fields, local server, printing,
		// general options, SAT (only if ticked), the mode combinations, MFE, then numbering. The
		// first failing check throws. The catch logs the failure, shows its message and returns
		// false, so callers only see the boolean. Some checks change the form before throwing,
		// such as resetting a field or unticking MFE.
		TspdLog.log(className, Level.INFO,
				TspdConstMessages.LOG_VALIDANDO_PROPRIEDADES_DESKTOP);

		try {

			validarCamposServidorEdoc();
			validarCamposServidorNeverStop();
			validarCamposImpressao();
			validarCamposNeverstop();

			if (mainGUI.getChckbxHabilitarModoSat().isSelected()) {
				validarCamposSat();
			}
			
			// O modo SAT não permite impressão ESCPOS
			if( mainGUI.getChckbxHabilitarModoSat().isSelected() && mainGUI.getModoImpressao().getSelectedItem().equals("ESCPOS")) {
				throw new EspdNeverStopImpressaoException(TspdConstMessages.IMPRESSAO_MODOIMPRESSAO_INVALIDO, className);
			}

			// On Unix-like systems the ESCPOS mode is refused whether or not SAT is on.
			if( TspdUtils.isUnixSystem() && mainGUI.getModoImpressao().getSelectedItem().equals("ESCPOS") ) {
				throw new EspdNeverStopImpressaoException(TspdConstMessages.IMPRESSAO_MODOIMPRESSAO_LINUX_INVALIDO, className);
			}
			
			if (mainGUI.getChckbxHabilitarMFe().isSelected()) {
				
				// MFE needs SAT. The MFE box is unticked and its directory fields are disabled
				// before the throw, so the form already shows the rejected state when the dialog
				// appears.
				if(!mainGUI.getChckbxHabilitarModoSat().isSelected()) {
					mainGUI.getChckbxHabilitarMFe().setSelected(false);
					
					mainGUI.getMfeDiretorioEntrada().setEnabled(false);
					mainGUI.getMfeDiretorioSaida().setEnabled(false);
					
					throw new EspdNeverStopConfiguracaoException("MainGuiController", "Para habilitar o MFE é necessário habilitar o modo SAT.");
				}				
				
				validarCamposMfe();
			}

			// Valida numeração inicial
			validarNumeroInicial(mainGUI.getSerie().getText(), mainGUI.getNumeroInicial().getText());

			// Reached only when every check above passed without throwing.
			return true;

		} catch (Exception e) {

			TspdLog.log(className, Level.WARN,
					TspdConstMessages.LOG_ERRO_VALIDAR_PROPRIEDADES_DESKTOP, e.getMessage());

			JOptionPane.showMessageDialog(mainGUI.getMainGUI(), e.getMessage());

			return false;
		}
	}

	/**
	 * Método para ativar o servidor do neverstop.
	 * 
	 * @param t
	 *            Thread
	 * @param ativar
	 *            True para ativar e false para desativar
	 * @return <b>True</b> para ativado com sucesso ou <b>False</b> para erro
	 *         na ativação.
	 */
	private boolean ativarServidor(Thread t, boolean ativar) {
		
		// result starts true, so deactivation skips both syncs and goes straight to saving and
		// starting the thread.
		boolean result = true;

		if (ativar) {
			try {
				// The first sync, with false, runs only when the "obtain configuration" box is
				// ticked.
				if (precisaSincronizarEdoc())
					TspdSincronizarConfiguracao.sincronizarConfiguracoesComEdoc(false);
			} catch (Exception e) {
				// In interactive mode the user decides: Yes keeps going, while No or closing the
				// dialog gives false. False means nothing below runs and the caller leaves the
				// button as it was. In auto-activation mode a sync failure is ignored.
				if (!TspdConfigNeverStop.isAtivarAutomaticamente())
					result = JOptionPane.showConfirmDialog(mainGUI.getMainGUI(),
						TspdMessages.get(TspdConstMessages.ERRO_SINCRONIZAR_CONFIG_EDOC_DIALOG, e.getMessage()), "",
						JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION;
				else
					result = true;

			}
		}

		if (ativar && result) {
			try {
				// The second sync, with true, always runs on activation once result is still true.
				// Its failure is only logged and activation continues.
				TspdSincronizarConfiguracao.sincronizarConfiguracoesComEdoc(true);
			} catch (Exception e) {
				TspdLog.log("MainGuiController", Level.INFO,
						"Problema ao obter configurações do responsável técnico: " + e.getMessage());
				result = true;
			}
		}
		
		if(result) {
			try {
				
				// Print settings are written on every start and stop. A failure here is logged as
				// a warning and does not stop the thread from starting.
				saveConfiguracoesImpressao();
					
			} catch (Exception e) {
				TspdLog.log(
						"Ocorreu um problema ao salvar as configurações de impressão ao ativar: " + e.getMessage(),
						Level.WARN, className);
			}

			// Activating locks every settings field and deactivating unlocks them. The flag is
			// inverted because the fields are editable only while the server is stopped.
			mostrarCampos(!ativar);
			// The direction must be set on the shared runnable before start, because the new
			// thread reads it when it runs.
			neverStopT.setAtivarNS(ativar);
			t.start();
		}
		
		return result;
	}

	/**
	 * Stops the server directly, with no validation, sync, config save or field toggling. Only the
	 * runnable flag, the thread start and the button text change.
	 */
	public void desativarNeverstop() {
		Thread t = new Thread(neverStopT);
		neverStopT.setAtivarNS(false);
		t.start();
		mainGUI.getBtnAtivar().setText("Ativar");
	}

	/**
	 * Starts the server directly, skipping validarPropriedades and ativarServidor. The fields stay
	 * in whatever enabled state they had.
	 */
	public void ativarNeverstop() {
		Thread t = new Thread(neverStopT);
		neverStopT.setAtivarNS(true);
		t.start();
		mainGUI.getBtnAtivar().setText("Desativar");
	}

	/**
	 * Toggles the fields whose values come from the remote configuration sync. When disabling, the
	 * copies and print-mode fields stay editable if TspdConfigEdoc.obterModoOperacaoSaaS returns
	 * true. Any exception from that query counts as false. When enabling, the query is not made at
	 * all.
	 */
	public void mostrarCamposSincronizadosEdoc(boolean enabled) {

		mainGUI.getTxtDelimitadorCampo().setEnabled(enabled);
		mainGUI.getTxtDelimitadorLinha().setEnabled(enabled);
		mainGUI.getEsquema().setEnabled(enabled);		
		mainGUI.getIdToken().setEnabled(enabled);
		mainGUI.getTokenImpressao().setEnabled(enabled);

		boolean enabledSaas = false; 
		
		if(!enabled) 
		{
			try {
				enabledSaas = TspdConfigEdoc.obterModoOperacaoSaaS();
			}
			catch (Exception e) {
				enabledSaas = false;
			}
		}
		
		mainGUI.getQtdeCopias().setEnabled(enabled || enabledSaas);
		mainGUI.getModoImpressao().setEnabled(enabled || enabledSaas);

	}

	/**
	 * tratarCamposSincronizacaoAutomatica runs last on purpose. The earlier calls re-enable
	 * delimiters, schema, tokens, copies and print mode, and that last step disables them again
	 * when sync is on.
	 */
	private void mostrarCampos(boolean enabled) {

		mostrarCamposServidorNeverStop(enabled);
		mostrarCamposServidorEdoc(enabled);
		mostrarCamposNeverstop(enabled);
		mostrarCamposNumeracao(enabled);
		mostrarCamposImpressao(enabled);
		mostrarCamposSat(enabled);
		mostrarCamposMfe(enabled);
		tratarCamposSincronizacaoAutomatica(enabled);
	}

	/**
	 * The SAT checkbox itself is always toggled. Its detail fields follow only while the box is
	 * ticked; when unticked they keep their current state.
	 */
	private void mostrarCamposSat(boolean enabled) {
		mainGUI.getChckbxHabilitarModoSat().setEnabled(enabled);

		if (mainGUI.getChckbxHabilitarModoSat().isSelected()) {
			mainGUI.getChckbxHabilitarModoSat().setEnabled(enabled);
			mainGUI.getCaminhoDllSatText().setEnabled(enabled);
			mainGUI.getCnpjSoftwareHouseText().setEnabled(enabled);
			mainGUI.getCodigoAtivacaoText().setEnabled(enabled);
			mainGUI.getDiretorioLogSatText().setEnabled(enabled);
			mainGUI.getCamposConsultaSatText().setEnabled(enabled);
			mainGUI.getSignACText().setEnabled(enabled);
			mainGUI.getChckbxPermitirDuplicidadeIdIntegracao().setEnabled(enabled);
			mainGUI.getlineDelimiterImpressao().setEnabled(enabled);
			mainGUI.getChckbxValidarEsquema().setEnabled(enabled);
			mainGUI.getChckbxRemoverAssento().setEnabled(enabled);
		}

	}
	
	/**
	 * Same pattern as mostrarCamposSat. The MFE directories are toggled only while the MFE box is
	 * ticked.
	 */
	private void mostrarCamposMfe(boolean enabled) {
		mainGUI.getChckbxHabilitarMFe().setEnabled(enabled);
		
		if (mainGUI.getChckbxHabilitarMFe().isSelected()) {			
			mainGUI.getChckbxHabilitarMFe().setEnabled(enabled);			
			mainGUI.getMfeDiretorioEntrada().setEnabled(enabled);
			mainGUI.getMfeDiretorioSaida().setEnabled(enabled);
			
		}
	}

	/**
	 * Disables the synced fields again only when unlocking the form with sync on. When locking,
	 * mostrarCampos has already disabled them.
	 */
	private void tratarCamposSincronizacaoAutomatica(boolean enabled) {
		mainGUI.getChckbxObterConfiguraesDoEdoc().setEnabled(enabled);
		
		if (enabled && precisaSincronizarEdoc()) {
			mostrarCamposSincronizadosEdoc(false);
		}

	}

	/**
	 * Toggles the general option widgets. Some groups follow extra conditions that depend on their
	 * controlling checkbox.
	 */
	private void mostrarCamposNeverstop(boolean enabled) {
		mainGUI.getCamposConsulta().setEnabled(enabled);
		mainGUI.getJustificativa().setEnabled(enabled);
		mainGUI.getEsquema().setEnabled(enabled);
		mainGUI.getChckbxForcarContingencia().setEnabled(enabled);
		mainGUI.getChckbxAtivarAutomaticamente().setEnabled(enabled);
		mainGUI.getChckbxValidarRegrasSefaz().setEnabled(enabled);
		mainGUI.getChckbxAtivarSeguranaNeverstop().setEnabled(enabled);
		mainGUI.getChckbxSalvarArquivosEnvio().setEnabled(enabled);
		mainGUI.getChckbxForcarContingencia().setEnabled(enabled);

		// The security group changes when locking, or when unlocking with security ticked. When
		// unlocking, the password field is enabled only if it is empty, so a saved password can be
		// changed only through the reset button.
		if((enabled && mainGUI.getChckbxAtivarSeguranaNeverstop().isSelected() || !enabled)) {
			if(enabled && mainGUI.getPasswordSeguranca().getPassword().length == 0)
				mainGUI.getPasswordSeguranca().setEnabled(enabled);
			mainGUI.getBtnRedefinirSenha().setEnabled(enabled);
		}

		// The two directory fields change when locking, or when unlocking with "save files"
		// ticked. Otherwise they keep their state.
		if((enabled 	&& mainGUI.getChckbxSalvarArquivosEnvio().isSelected()  || !enabled)) {
			mainGUI.getDiretorioArquivosEnvio().setEnabled(enabled);
			mainGUI.getDiretorioContigenciaOfflineMonitor().setEnabled(enabled);
		}

		// Operator precedence reads this as (enabled && ticked) || !enabled. The start-minimized
		// box is unlocked only when auto-activation is ticked.
		if (enabled && mainGUI.getChckbxAtivarAutomaticamente().isSelected() || !enabled)
			mainGUI.getChckbxIniciarMinimizado().setEnabled(enabled);

		mainGUI.getChckbxIniciarcomSistema().setEnabled(enabled);
		mainGUI.getChckbxValidarSchemaNFCe().setEnabled(enabled);
		
	}

	/**
	 * Toggles the numbering widgets, including the apply and refresh buttons, together with the
	 * rest of the form.
	 */
	private void mostrarCamposNumeracao(boolean enabled) {
		mainGUI.getChckbxAtivarNumeraoAutomatica().setEnabled(enabled);
		mainGUI.getnumerosScrollPanel().setEnabled(enabled);
		mainGUI.getSerie().setEnabled(enabled);
		mainGUI.getNumeroInicial().setEnabled(enabled);	
		mainGUI.getTableNumeros().setEnabled(enabled);		
		mainGUI.getBtnAplicar().setEnabled(enabled);		
		mainGUI.getBtnAtualizar().setEnabled(enabled);		
	}

	/**
	 * Toggles every print field. trataTela and habilitaBotoesEscPos may later override the ESC/POS
	 * layout fields.
	 */
	private void mostrarCamposImpressao(boolean enabled) {
		mainGUI.getDiretorioExportacao().setEnabled(enabled);
		mainGUI.getImpressoras().setEnabled(enabled);
		mainGUI.getIdToken().setEnabled(enabled);
		mainGUI.getTokenImpressao().setEnabled(enabled);
		mainGUI.getQtdeCopias().setEnabled(enabled);
		mainGUI.getModoImpressao().setEnabled(enabled);
		mainGUI.getTipoPapel().setEnabled(enabled);
		mainGUI.getDetalhes().setEnabled(enabled);
		mainGUI.getImpressaoAutomatica().setEnabled(enabled);
		
		mainGUI.getLogotipo().setEnabled(enabled);
		mainGUI.getMargemEsquerda().setEnabled(enabled);
		mainGUI.getMargemTopo().setEnabled(enabled);
		mainGUI.getQtdeColunasTexto().setEnabled(enabled);

		mainGUI.getIgnorarPaginacaoChk().setEnabled(enabled);
		mainGUI.getBtnLogo().setEnabled(enabled);
	}

	/**
	 * Toggles the remote-server connection fields and the button that checks authentication.
	 */
	private void mostrarCamposServidorEdoc(boolean enabled) {
		mainGUI.getTxtGrupoEdoc().setEnabled(enabled);
		mainGUI.getTxtPortaEdoc().setEnabled(enabled);
		mainGUI.getTxtSenhaEdoc().setEnabled(enabled);
		mainGUI.getTxtServidorEdoc().setEnabled(enabled);
		mainGUI.getTxtUsuarioEdoc().setEnabled(enabled);
		mainGUI.getTxtCNPJEdoc().setEnabled(enabled);
		mainGUI.getChkHttps().setEnabled(enabled);
		mainGUI.getTimeoutEdoc().setEnabled(enabled);
		
		mainGUI.getbtnVerificarAutenticao().setEnabled(enabled);
	}

	/**
	 * Toggles the local server fields, and also the Save button, so saving is unavailable while
	 * the form is locked.
	 */
	private void mostrarCamposServidorNeverStop(boolean enabled) {
		mainGUI.getTxtDelimitadorCampo().setEnabled(enabled);
		mainGUI.getTxtDelimitadorLinha().setEnabled(enabled);
		mainGUI.getTxtDiretorioMonitorar().setEnabled(enabled);
		mainGUI.getTxtPortaNS().setEnabled(enabled);
		mainGUI.getTxtServidorNS().setEnabled(enabled);
		mainGUI.getBtnSalvar().setEnabled(enabled);
		mainGUI.getTxtPeriodoMonitoramentoPasta().setEnabled(enabled);
		mainGUI.getTxtPeriodoSincronizacao().setEnabled(enabled);
	}

	/**
	 * Método para validar a configuração de parâmetros de impressão.
	 */
	private void validarCamposImpressao() {

		// Checks the print fields in order and throws on the first failure. Copies must parse as
		// an int of at least 1. A logo is optional, but if given it must name an existing regular
		// file. The top and left margins must parse as doubles, so "2.5" passes this check.
		TspdLog.log(className, Level.INFO,
				TspdConstMessages.LOG_VERIFICANDO_CONFIGURACAO_IMPRESSAO);

		if (mainGUI.getDiretorioExportacao().getText().isEmpty()) {
			throw new EspdNeverStopCampoVazioException(TspdConstMessages.CAMPO_DIRETORIO_EXPORTACAO_VAZIO, className);
		}

		if (mainGUI.getImpressoras().getSelectedItem().toString().isEmpty()) {
			throw new EspdNeverStopCampoVazioException(TspdConstMessages.CAMPO_NOME_IMPRESSORA_VAZIO, className);
		}

		if (mainGUI.getQtdeCopias().getText().isEmpty()) {
			throw new EspdNeverStopCampoVazioException(TspdConstMessages.CAMPO_QUANTIDADE_COPIAS_VAZIO, className);
		}

		try {

			// For example "2" passes, while "0", "-3" and "dois" all end in the same
			// CAMPO_QUANTIDADE_COPIAS_NUMERO error.
			if (Integer.parseInt(mainGUI.getQtdeCopias().getText()) <= 0) {

				// Gerando exception para cair no mesmo catch
				throw new NumberFormatException();
			}

		} catch (NumberFormatException ex) {
			throw new EspdNeverStopCampoInvalidoException(
					TspdConstMessages.CAMPO_QUANTIDADE_COPIAS_NUMERO, className);
		}

		if (!mainGUI.getLogotipo().getText().isEmpty()) {

			File f = new File(mainGUI.getLogotipo().getText());

			// A path to a directory fails here because isFile is false for it.
			if (!f.isFile() || !f.exists()) {
				throw new EspdNeverStopCampoVazioException(TspdConstMessages.CAMPO_LOGOTIPO_NAO_EXISTE, className);
			}
		}

		if (mainGUI.getMargemTopo().getText().isEmpty()) {
			throw new EspdNeverStopCampoVazioException(TspdConstMessages.CAMPO_MARGEM_TOPO, className);
		}

		try {
			Double.parseDouble(mainGUI.getMargemTopo().getText());
		} catch (NumberFormatException e) {
			throw new EspdNeverStopCampoInvalidoException(TspdConstMessages.CAMPO_MARGEM_TOPO_NUMERO, className,
					"Margem do Topo (número inteiro)");
		}

		if (mainGUI.getMargemEsquerda().getText().isEmpty()) {
			throw new EspdNeverStopCampoVazioException(TspdConstMessages.CAMPO_MARGEM_ESQUERDA, className);
		}
		
		// An empty column count is refilled with the stored value before the error is thrown, so
		// the user sees a usable number after closing the dialog.
		if (mainGUI.getQtdeColunasTexto().getText().isEmpty()) {
			mainGUI.getQtdeColunasTexto().setText(retornaValorColunasTexto());
			throw new EspdNeverStopCampoVazioException(TspdConstMessages.CAMPO_QTDECOLUNAS_TEXTO, className);
		}	
		
		//O número de colunas não pode ser composto de caracteres alfabeticos
		if(!mainGUI.getQtdeColunasTexto().getText().isEmpty()) {
			// Text such as "4a" is rejected and the field is refilled with the stored value.
			try {
				Long.parseLong(mainGUI.getQtdeColunasTexto().getText());
	        } catch (final NumberFormatException e) {
	            mainGUI.getQtdeColunasTexto().setText(retornaValorColunasTexto());
	            throw new EspdNeverStopCampoInvalidoException(TspdConstMessages.CAMPO_QTDECOLUNASTXT_SOMENTEINTEIRO_ERRO, className);    
	        }
		}
		
		// The bounds are inclusive, so 48 through 100 are accepted. For example "40" or "120" puts
		// the stored value back and throws.
		if(Integer.valueOf(mainGUI.getQtdeColunasTexto().getText())<48 || Integer.valueOf(mainGUI.getQtdeColunasTexto().getText())>100) {
			mainGUI.getQtdeColunasTexto().setText(retornaValorColunasTexto());
			throw new EspdNeverStopCampoInvalidoException(TspdConstMessages.QUANTIDADECOLUNASTEXTO_MENOR_MAIOR_ERRO, className);
		}

		try {
			Double.parseDouble(mainGUI.getMargemEsquerda().getText());
		} catch (NumberFormatException e) {
			throw new EspdNeverStopCampoInvalidoException(TspdConstMessages.CAMPO_MARGEM_ESQUERDA_NUMERO, className);
		}
		// The Id Token is checked only when sync is off and the field is not empty. It must parse
		// as an int and be at most 6 characters long. For example "1234567" parses but fails the
		// length check, while "123456" passes.
		if (!mainGUI.getChckbxObterConfiguraesDoEdoc().isSelected() && !mainGUI.getIdToken().getText().isEmpty()) {

			if (mainGUI.getIdToken().getText().isEmpty())  {
				throw new EspdNeverStopCampoInvalidoException("Campo Id Token não pode ser vazio", className);
			}

			try {
				Integer.parseInt(mainGUI.getIdToken().getText());
			} catch (NumberFormatException e) {
				throw new EspdNeverStopCampoInvalidoException("Id Token deve ser um número inteiro", className);
			}

			if (mainGUI.getIdToken().getText().length() > 6)  {
				throw new EspdNeverStopCampoInvalidoException("Campo Id Token deve conter no máximo 6 caracteres", className);
			}
		}
	}
	
	/**
	 * Returns the stored column count as text, which is used to restore the field after a rejected
	 * entry.
	 */
	private String retornaValorColunasTexto() {
		return String.valueOf(TspdConfigImpressao.getColunasTxt());
	}

	/**
	 * Método para validar a configuração de parâmetros do servidor NeverStop
	 * para o SEFAZ.
	 */
	private void validarCamposNeverstop() {

		TspdLog.log(className, Level.INFO,
				TspdConstMessages.LOG_VERIFICANDO_CONFIGURACAO_NEVERSTOP);
		
		// garante a limpeza da data de contingência
		TspdConfigNeverStop.setDhCont("");
		

		// The query field list is split on commas with no trimming. Each name must be a field
		// declared directly on TspdNFCe, found by reflection, so inherited fields do not count.
		// For example "a, b" fails on " b" because of the space.
		if (mainGUI.getCamposConsulta().getText().isEmpty()) {
			throw new EspdNeverStopCampoVazioException(
					TspdConstMessages.CAMPO_CAMPOS_CONSULTA_VAZIO, className);
		}
		String[] campos = mainGUI.getCamposConsulta().getText().split(",");
		for (String campo : campos) {
			try {
				TspdNFCe.class.getDeclaredField(campo);
			}
			catch(Exception e) {
				throw new EspdNeverStopCampoVazioException(TspdConstMessages.CAMPO_CAMPOS_CONSULTA_INVALIDO, className, campo);
			}
		}

		if (mainGUI.getJustificativa().getText().isEmpty()) {
			throw new EspdNeverStopCampoVazioException(
					TspdConstMessages.CAMPO_JUSTIFICATIVA_VAZIO, className);
		}
		
		// The password rule is applied only when security is ticked. The char[] value is turned
		// into a String for the length check.
		if (mainGUI.getChckbxAtivarSeguranaNeverstop().isSelected()) {
			validaSenhaSeguranca(String.valueOf(mainGUI.getPasswordSeguranca().getPassword()));
		}
	}

	/**
	 * Length bounds are inclusive: "ab" is rejected, "abc" is accepted, and 41 characters are
	 * rejected. The error type is the empty-field exception even for a length failure.
	 */
	private void validaSenhaSeguranca(String senha) {
		if (senha.length() < 3 || senha.length() > 40)
			throw new EspdNeverStopCampoVazioException(TspdConstMessages.CAMPO_SENHASEGURANCA_INVALIDO, className);
	}

	/**
	 * Método para validar a configuração de parâmetros do servidor SAT.
	 */
	private void validarCamposSat() {

		// Every SAT check sits inside the branch where the DLL path names an existing
		// non-directory. Any other path goes straight to the "DLL does not exist" error in the
		// else branch, so no other SAT field is checked in that case.
		TspdLog.log(className, Level.INFO,
				TspdConstMessages.LOG_VERIFICANDO_CONFIGURACAO_SAT);

		if (mainGUI.getCaminhoDllSatText().getText().isEmpty()) {
			throw new EspdNeverStopCampoVazioException(
					TspdConstMessages.CAMPO_CAMINHODLL_VAZIO, className);
		}

		File f = new File(mainGUI.getCaminhoDllSatText().getText());

		if (f.exists() && !f.isDirectory()) {
			
			if (mainGUI.getCnpjSoftwareHouseText().getText().isEmpty()) {
				throw new EspdNeverStopCampoVazioException(TspdConstMessages.CAMPO_CNPJSOFTWAREHOUSE_VAZIO, className);
			}

			// Pattern.matches needs the whole text to be exactly 14 digits. "12.345.678/0001-90"
			// fails, the field gets the saved value back, and the error is thrown.
			if (!Pattern.matches("[0-9]{14}", mainGUI.getCnpjSoftwareHouseText().getText())) {
				mainGUI.getCnpjSoftwareHouseText().setText(TspdConfigSat.getCnpjSoftwareHouseSat());
				throw new EspdNeverStopCampoInvalidoException(TspdConstMessages.CAMPO_CNPJSOFTWAREHOUSE_INVALIDO,
						className);
			}

			if (mainGUI.getCodigoAtivacaoText().getText().isEmpty()) {
				throw new EspdNeverStopCampoVazioException(TspdConstMessages.CAMPO_CODIGOATIVACAO_VAZIO, className);
			}

			// The activation code must be 8 to 32 ASCII letters or digits. For example "abc123"
			// has 6 characters, so the field is reset to the saved code and the error is thrown.
			if (!(mainGUI.getCodigoAtivacaoText().getText().length() >= 8
					&& mainGUI.getCodigoAtivacaoText().getText().length() <= 32
					&& mainGUI.getCodigoAtivacaoText().getText().matches("[A-Za-z0-9]+"))) {
				mainGUI.getCodigoAtivacaoText().setText(TspdConfigSat.getCodigoAtivacaoSat());
				throw new EspdNeverStopCampoInvalidoException(TspdConstMessages.CAMPO_CODIGOATIVACAO_ALFANUMERICO,
						className);
			}

			if (mainGUI.getDiretorioLogSatText().getText().trim().isEmpty()) {
				throw new EspdNeverStopCampoVazioException(TspdConstMessages.CAMPO_CAMINHODIRETORIOLOGSAT_VAZIO, className);
			}
			
			// TspdUtils.forceDirectory must return true for the log directory, otherwise the path
			// is reported as not existing.
			if (!TspdUtils.forceDirectory(mainGUI.getDiretorioLogSatText().getText())) {
				throw new EspdNeverStopCampoInvalidoException(TspdConstMessages.CAMPO_CAMINHODIRETORIOLOGSAT_INEXISTENTE, className);
			}

			if (mainGUI.getCamposConsultaSatText().getText().isEmpty()) {
				throw new EspdNeverStopCampoVazioException(TspdConstMessages.CAMPO_CAMPOS_CONSULTA_SAT_VAZIO, className);
			}
			// Same reflection rule as the NFCe query list, but the names are looked up on
			// TspdCFeSat.
			String[] campos = mainGUI.getCamposConsultaSatText().getText().split(",");
			for (String campo : campos) {
				try {
					TspdCFeSat.class.getDeclaredField(campo);
				}
				catch(Exception e) {
					throw new EspdNeverStopCampoVazioException(TspdConstMessages.CAMPO_CAMPOS_CONSULTA_INVALIDO, className, campo);
				}
			}

			if (mainGUI.getSignACText().getText().isEmpty()) {
				throw new EspdNeverStopCampoVazioException(TspdConstMessages.CAMPO_SIGNACSAT_VAZIO, className);
			}
			
			if (mainGUI.getlineDelimiterImpressao().getText().isEmpty()) {
				throw new EspdNeverStopCampoVazioException(TspdConstMessages.CAMPO_LINEDELIMITER_SAT, className);
			}
			// The SAT line delimiter must be 1 to 10 characters long; the empty case was rejected
			// just above.
			if (mainGUI.getlineDelimiterImpressao().getText().length() > 10) {
				throw new EspdNeverStopCampoInvalidoException("O campo \"Delimitador de linha\" não pode ter mais que 10 caracteres.", className);
			}


		} else {
			throw new EspdNeverStopCampoInvalidoException(TspdConstMessages.CAMPO_CAMINHODLL_INEXISTENTE, className);
		}
	}
	
	/**
	 * Both MFE directories must be non-blank after trimming, and TspdUtils.forceDirectory must
	 * return true for each. The input directory is checked first.
	 */
	private void validarCamposMfe() {

		TspdLog.log(className, Level.INFO,
				TspdConstMessages.LOG_VERIFICANDO_CONFIGURACAO_MFE);

		if (mainGUI.getMfeDiretorioEntrada().getText().trim().isEmpty()) {
			throw new EspdNeverStopCampoVazioException(TspdConstMessages.CAMPO_CAMINHODIRETORIOMFEENTRADA_VAZIO, className);
		}
		
		if (!TspdUtils.forceDirectory(mainGUI.getMfeDiretorioEntrada().getText())) {
			throw new EspdNeverStopCampoInvalidoException(TspdConstMessages.CAMPO_CAMINHODIRETORIOENTRADAMFE_INEXISTENTE, className);
		}
		
		if (mainGUI.getMfeDiretorioSaida().getText().trim().isEmpty()) {
			throw new EspdNeverStopCampoVazioException(TspdConstMessages.CAMPO_CAMINHODIRETORIOMFESAIDA_VAZIO, className);
		}
		
		if (!TspdUtils.forceDirectory(mainGUI.getMfeDiretorioSaida().getText())) {
			throw new EspdNeverStopCampoInvalidoException(TspdConstMessages.CAMPO_CAMINHODIRETORIOSAIDAMFE_INEXISTENTE, className);
		}
			
	}

	/**
	 * Método para validar a configuração de parâmetros do servidor NeverStop.
	 */
	private void validarCamposServidorNeverStop() {

		// Checks the local server fields. Port, folder-monitoring period and sync period must each
		// parse as an int of at least 1, and the two delimiters must not be empty.
		TspdLog.log(className, Level.INFO,
				TspdConstMessages.LOG_VERIFICANDO_CONFIGURACAO_SERVIDOR_NEVERSTOP);

		if (mainGUI.getTxtDiretorioMonitorar().getText().isEmpty()) {
			throw new EspdNeverStopCampoVazioException(
					TspdConstMessages.CAMPO_DIRETORIO_MONITORAR_VAZIO, className);
		}

		if (mainGUI.getTxtServidorNS().getText().isEmpty()) {
			throw new EspdNeverStopCampoVazioException(
					TspdConstMessages.CAMPO_SERVIDOR_NS_VAZIO, className);
		}

		if (mainGUI.getTxtPortaNS().getText().isEmpty()) {
			throw new EspdNeverStopCampoVazioException(
					TspdConstMessages.CAMPO_PORTA_NS_VAZIO, className);
		}

		try {

			if (Integer.parseInt(mainGUI.getTxtPortaNS().getText()) <= 0) {

				// Gerando exception para cair no mesmo catch
				throw new NumberFormatException();
			}

		} catch (NumberFormatException ex) {
			throw new EspdNeverStopCampoInvalidoException(TspdConstMessages.CAMPO_PORTA_NS_NUMERO, className);
		}

		if (mainGUI.getTxtDelimitadorCampo().getText().isEmpty()) {
			throw new EspdNeverStopCampoVazioException(
					TspdConstMessages.CAMPO_DELIMITADOR_CAMPO_VAZIO, className);
		}

		if (mainGUI.getTxtDelimitadorLinha().getText().isEmpty()) {
			throw new EspdNeverStopCampoVazioException(
					TspdConstMessages.CAMPO_DELIMITADOR_LINHA_VAZIO, className);
		}

		if (mainGUI.getTxtPeriodoMonitoramentoPasta().getText().isEmpty()) {
			throw new EspdNeverStopCampoVazioException(
					TspdConstMessages.CAMPO_PERIODO_PASTA_VAZIO, className);
		}

		try {
			if (Integer.parseInt(mainGUI.getTxtPeriodoMonitoramentoPasta().getText()) <= 0) {
				// Gerando exception para cair no mesmo catch
				throw new NumberFormatException();
			}

		} catch (NumberFormatException ex) {
			throw new EspdNeverStopCampoInvalidoException(
					TspdConstMessages.CAMPO_PERIODO_PASTA_NUMERO, className);
		}

		if (mainGUI.getTxtPeriodoSincronizacao().getText().isEmpty()) {
			throw new EspdNeverStopCampoVazioException(
					TspdConstMessages.CAMPO_PERIODO_SINCRONIZACAO_VAZIO, className);
		}

		try {
			if (Integer.parseInt(mainGUI.getTxtPeriodoSincronizacao().getText()) <= 0) {
				// Gerando exception para cair no mesmo catch
				throw new NumberFormatException();
			}

		} catch (NumberFormatException ex) {
			throw new EspdNeverStopCampoInvalidoException(
					TspdConstMessages.CAMPO_PERIODO_SINCRONIZACAO_NUMERO, className);
		}
	}

	/**
	 * Método para validar a configuração de parâmetros do servidor E-Doc.
	 */
	private void validarCamposServidorEdoc() {

		// Checks the remote-server connection fields in order and throws on the first empty or
		// invalid one.
		TspdLog.log(className, Level.INFO,
				TspdConstMessages.LOG_VERIFICANDO_CONFIGURACAO_SERVIDOR_MANAGEREDOC);

		if (mainGUI.getTxtCNPJEdoc().getText().isEmpty()) {
			throw new EspdNeverStopCampoVazioException(TspdConstMessages.CAMPO_CNPJ_VAZIO, className);
		}

		try {

			// The CNPJ only needs to parse as a non-negative double. Negative numbers and
			// non-numeric text give the CAMPO_CNPJ_EDOC_NUMERO error, while a decimal such as
			// "12.5" passes.
			if (Double.valueOf(mainGUI.getTxtCNPJEdoc().getText()) < 0) {

				// Gerando exception para cair no mesmo catch
				throw new NumberFormatException();
			}

		} catch (NumberFormatException ex) {
			throw new EspdNeverStopCampoInvalidoException(
					TspdConstMessages.CAMPO_CNPJ_EDOC_NUMERO, className);
		}

		if (mainGUI.getTxtServidorEdoc().getText().isEmpty()) {
			throw new EspdNeverStopCampoVazioException(
					TspdConstMessages.CAMPO_SERVIDOR_EDOC_VAZIO, className);
		}

		if (mainGUI.getTxtGrupoEdoc().getText().isEmpty()) {
			throw new EspdNeverStopCampoVazioException(
					TspdConstMessages.CAMPO_GRUPO_EDOC_VAZIO, className);
		}

		if (mainGUI.getTxtUsuarioEdoc().getText().isEmpty()) {
			throw new EspdNeverStopCampoVazioException(
					TspdConstMessages.CAMPO_USUARIO_EDOC_VAZIO, className);
		}

		// The password is read as a char array, so empty means a length of zero.
		if (mainGUI.getTxtSenhaEdoc().getPassword().length == 0) {
			throw new EspdNeverStopCampoVazioException(
					TspdConstMessages.CAMPO_SENHA_EDOC_VAZIO, className);
		}

		if (mainGUI.getTxtPortaEdoc().getText().isEmpty()) {
			throw new EspdNeverStopCampoVazioException(
					TspdConstMessages.CAMPO_PORTA_EDOC_VAZIO, className);
		}

		try {
			if (Integer.parseInt(mainGUI.getTxtPortaEdoc().getText()) <= 0) {
				// Gerando exception para cair no mesmo catch
				throw new NumberFormatException();
			}

		} catch (NumberFormatException ex) {
			throw new EspdNeverStopCampoInvalidoException(
					TspdConstMessages.CAMPO_PORTA_EDOC_NUMERO, className);
		}

		if (mainGUI.getTimeoutEdoc().getText().isEmpty()) {
			throw new EspdNeverStopCampoVazioException(
					TspdConstMessages.CAMPO_TIMEOUT_EDOC_VAZIO, className);
		}

		try {

			// The timeout follows the same positive-int rule as the ports, so "0" is rejected.
			if (Integer.parseInt(mainGUI.getTimeoutEdoc().getText()) <= 0) {

				// Gerando exception para cair no mesmo catch
				throw new NumberFormatException();
			}

		} catch (NumberFormatException ex) {
			throw new EspdNeverStopCampoInvalidoException(
					TspdConstMessages.CAMPO_TIMEOUT_EDOC_NUMERO, className);
		}
	}

	/**
	 * Returns true at once when security is off. Otherwise it shows an OK/Cancel dialog with a
	 * password field. Only OK (index 0) goes on to check the password; Cancel or closing the
	 * dialog (-1) returns false. A throw from TspdUtils.validarSenhaSeguranca is treated as a
	 * wrong password.
	 */
	public boolean isSenhaSegurancaValida() {
		if (TspdConfigNeverStop.isAtivarSeguranca()) {

			JPanel panel = new JPanel(new GridLayout(0, 1, 2, 2));
			JLabel l1 = new JLabel("Senha de segurança:");
			JPasswordField pf1 = new JPasswordField(10);
			panel.add(l1);
			panel.add(pf1);

			String[] options = new String[] {"OK", "Cancelar"};
			int option = JOptionPane.showOptionDialog(null, panel, "Digite a senha de segurança", JOptionPane.YES_NO_CANCEL_OPTION, 
					JOptionPane.PLAIN_MESSAGE, null, options, options[0]);

			if(option == 0) {
				char[] password = pf1.getPassword();
				String senha = new String(password);
				
				try {
					TspdUtils.validarSenhaSeguranca(senha);
					return true;
				} catch (Exception ex) {
					JOptionPane.showMessageDialog(null, "Senha informada incorreta.", "Neverstop", JOptionPane.PLAIN_MESSAGE);
					return false;
				}
			} else {
				return false;
			}
		} else {
			return true;
		}		
	}

	/**
	 * An empty message means the numbering is sequential, so the method returns true with no
	 * dialog. Otherwise the user confirms: Yes returns true, while No or closing the dialog logs
	 * the same cancel line and returns false.
	 */
	public boolean continuarAlteracaoDeNumeracao(String serie, String numero_inicial, String numero_autual) {
		String mensagem = retornaMensagemNumeracaoSequencial(serie, numero_inicial, numero_autual);
		if (mensagem.isEmpty()) return true;
		
		int option = JOptionPane.showConfirmDialog(null, mensagem, "Numeração NeverStop", JOptionPane.YES_NO_OPTION);
		
		if (option == JOptionPane.YES_OPTION) {
			TspdLog.log(this.getClass().getSimpleName(), Level.INFO, "Confirmado alteração de numeração não sequencial.");
			return true;
		} else if (option == JOptionPane.NO_OPTION) {
			TspdLog.log(this.getClass().getSimpleName(), Level.INFO, "Cancelado alteração de numeração não sequencial.");
		} else {
			TspdLog.log(this.getClass().getSimpleName(), Level.INFO, "Cancelado alteração de numeração não sequencial.");
		}
		
		return false;
	}

	/**
	 * TspdUtils.verificaNumeracaoSequencial signals a gap by throwing. That exception's message
	 * becomes the warning text shown to the user.
	 */
	private String retornaMensagemNumeracaoSequencial(String serie, String numero_inicial, String numero_autual) {
		try {
			TspdUtils.verificaNumeracaoSequencial(serie, numero_inicial, numero_autual);			
		} catch (Exception ex) {
			TspdLog.log(this.getClass().getSimpleName(), Level.INFO, "Exceção ocorrida ao verificar numeração sequencial: " + ex.getMessage());
			return ex.getMessage();
		}
		return ""; //Numeração sequencial, retorna mensagem vazia 
	}

	/**
	 * Método para salvar as configurações das telas de configuração.
	 */
	public final void saveConfig() {

		// The password prompt comes first, and the || short-circuits, so a cancelled prompt skips
		// validation and its dialogs. Groups are written one by one. If one throws, the later
		// groups and TspdConfiguracao.saveConfig are skipped, but the groups already written stay
		// changed in memory.
		TspdLog.log(className, Level.INFO,
				TspdConstMessages.LOG_SALVANDO_CONFIGURACOES_DESKTOP);
		
		if (!isSenhaSegurancaValida() 
				|| !validarPropriedades()) return;
			
		

		try {
			
			saveConfiguracoesServidorNeverStop();
			saveConfiguracoesServidorEdoc();
			saveConfiguracoesNeverstop();
			saveConfiguracoesImpressao();
			
			// ativa a opção de SAT na TspdConfigSat para configurar se há (ou não) conexão como equipamento SAT
			TspdConfigSat.setSatAtivo(mainGUI.getChckbxHabilitarModoSat().isSelected());

			// SAT details are written only when the box is ticked. When it is unticked, the
			// earlier SAT values stay in TspdConfigSat.
			if( mainGUI.getChckbxHabilitarModoSat().isSelected() ) {
				saveConfiguracoesSat();
			}
			
			// ativa o MFE na TspdConfigSat para configurar se há (ou não) conexão como MFE
			TspdConfigSat.setMfeAtivo(mainGUI.getChckbxHabilitarMFe().isSelected());
			
			// This ticks the save-files box in the form only. saveConfiguracoesNeverstop has
			// already stored that flag above, so the ticked box reaches TspdConfigNeverStop on a
			// later save.
			if (TspdConfigSat.isMfeAtivo()) {
				mainGUI.getChckbxSalvarArquivosEnvio().setSelected(TspdConfigSat.isMfeAtivo());				
			}
			
			if( mainGUI.getChckbxHabilitarMFe().isSelected() ) {
				saveConfiguracoesMfe();
			}
			
			
			// Written to disk only after every group has been stored. The backup copy below is
			// made only after this call returns.
			TspdConfiguracao.saveConfig();
			
			// Once a security password has been saved, its field is locked; later changes go
			// through the reset button.
			if (mainGUI.getChckbxAtivarSeguranaNeverstop().isSelected()) {
				mainGUI.getPasswordSeguranca().setEnabled(false);
			}
			
			JOptionPane.showMessageDialog(null, TspdMessages.get(TspdConstMessages.CONFIGURACOES_SALVAS_DESKTOP),
					"Neverstop", JOptionPane.PLAIN_MESSAGE);
			TspdUtils.backupArquivoNsconfig(TspdConfiguracao.ARQUIVOPROPERTIES,
					TspdConfiguracao.ARQUIVOPROPERTIESBACKUP);

		} catch (Exception e) {
			JOptionPane.showMessageDialog(mainGUI.getMainGUI(),
					TspdMessages.get(TspdConstMessages.ERRO_SAVAR_CONFIG_DESKTOP, e.getMessage()));
		}
	}


	/**
	 * Copies every SAT field into TspdConfigSat with no parsing. It relies on validarCamposSat
	 * having passed.
	 */
	private void saveConfiguracoesSat() {
		// salva na TspdConfigSat
		TspdConfigSat.setCaminhoDllSat(mainGUI.getCaminhoDllSatText().getText());
		TspdConfigSat.setCnpjSoftwareHouseSat(mainGUI.getCnpjSoftwareHouseText().getText());
		TspdConfigSat.setCodigoAtivacaoSat(mainGUI.getCodigoAtivacaoText().getText());
		TspdConfigSat.setDiretorioLogSat(mainGUI.getDiretorioLogSatText().getText());
		TspdConfigSat.setCamposSatConsultaOffline(mainGUI.getCamposConsultaSatText().getText());
		TspdConfigSat.setSignAC(mainGUI.getSignACText().getText());
		TspdConfigSat.setPermitirDuplicidadeIdIntegracao(mainGUI.getChckbxPermitirDuplicidadeIdIntegracao().isSelected());
		TspdConfigSat.setLineDelimiter(mainGUI.getlineDelimiterImpressao().getText());
		TspdConfigSat.setRemoveCaracteresEspeciais(mainGUI.getChckbxRemoverAssento().isSelected());
		TspdConfigSat.setValidarEsquema(mainGUI.getChckbxValidarEsquema().isSelected());
	}

	/**
	 * Stores both MFE directories as typed, after validarCamposMfe has already created or checked
	 * them.
	 */
	private void saveConfiguracoesMfe() {
		// salva na TspdConfigSat
		TspdConfigSat.setMfeDiretorioEntrada(mainGUI.getMfeDiretorioEntrada().getText());
		TspdConfigSat.setMfeDiretorioSaida(mainGUI.getMfeDiretorioSaida().getText());
	}
	
	/**
	 * Reads the checkbox in the form, not the stored flag. Unsaved changes to the box therefore
	 * take effect at once.
	 */
	private boolean precisaSincronizarEdoc() {
		return mainGUI.getChckbxObterConfiguraesDoEdoc().isSelected();
	}

	/**
	 * The parseInt calls rely on validarCamposServidorNeverStop having accepted these fields. If
	 * it had not, they would throw NumberFormatException.
	 */
	private void saveConfiguracoesServidorNeverStop() {

		// salva na TspdConfigNeverStop
		TspdConfigNeverStop.setDiretorioMonitorado(mainGUI.getTxtDiretorioMonitorar().getText());
		TspdConfigNeverStop.setServidorNS(mainGUI.getTxtServidorNS().getText());
		TspdConfigNeverStop.setPortaNS(Integer.parseInt(mainGUI.getTxtPortaNS().getText()));
		TspdConfigNeverStop.setDelimitadorCampo(mainGUI.getTxtDelimitadorCampo().getText());
		TspdConfigNeverStop.setDelimitadorLinha(mainGUI.getTxtDelimitadorLinha().getText());
		TspdConfigNeverStop.setTempoEsperaMonitoramentoPasta(Integer.parseInt(mainGUI.getTxtPeriodoMonitoramentoPasta().getText()));
		TspdConfigNeverStop.setTempoEsperaSincronia(Integer.parseInt(mainGUI.getTxtPeriodoSincronizacao().getText()));

	}

	/**
	 * The protocol is "https" when the box is ticked and "http" otherwise. Port and timeout are
	 * parsed as ints, as validarCamposServidorEdoc required.
	 */
	private void saveConfiguracoesServidorEdoc() {
		
		TspdConfigEdoc.setCnpj(mainGUI.getTxtCNPJEdoc().getText());
		TspdConfigEdoc.setServidorEdoc(mainGUI.getTxtServidorEdoc().getText());
		TspdConfigEdoc.setGrupo(mainGUI.getTxtGrupoEdoc().getText());
		TspdConfigEdoc.setLogin(mainGUI.getTxtUsuarioEdoc().getText());
		TspdConfigEdoc.setSenha(String.valueOf(mainGUI.getTxtSenhaEdoc().getPassword()));

		TspdConfigEdoc.setPortaEdoc(Integer.parseInt(mainGUI.getTxtPortaEdoc().getText()));

		// The cast requires the schema combo to hold TspdVersaoEsquema items.
		TspdConfigEdoc.setVersaoEsquema((TspdVersaoEsquema) mainGUI.getEsquema().getSelectedItem());

		if (mainGUI.getChkHttps().isSelected()) {
			TspdConfigEdoc.setProtocolo("https");
		}else {
			TspdConfigEdoc.setProtocolo("http");
		}
		TspdConfigEdoc.setTimeOutEdoc(Integer.valueOf(mainGUI.getTimeoutEdoc().getText()));
		
	}

	/**
	 * The query list is stored before the justification check, so it stays saved even when the
	 * justification is rejected. A justification of 15 to 255 characters (inclusive) is stored.
	 * Any other length leaves the old value and throws, so every field after it is left unsaved.
	 */
	private void saveConfiguracoesNeverstop() throws NoSuchAlgorithmException {

		TspdConfigNeverStop.setCamposConsultaOffline(mainGUI.getCamposConsulta().getText());

		if (mainGUI.getJustificativa().getText().length() >= 15
				&& mainGUI.getJustificativa().getText().length() <= 255) {
			TspdConfigNeverStop.setJustificativaContingencia(mainGUI.getJustificativa().getText());
		} else {
			TspdConfigNeverStop.setJustificativaContingencia(TspdConfigNeverStop.getJustificativaContingencia());

			throw new EspdNeverStopConfiguracaoException("MainGuiController",
					"Justificativa de contingência \"" + mainGUI.getJustificativa().getText() + "\" fora do tamanho permitido (15 a 255 caracteres). Alterando para justificativa padrão.");
		}
		
		TspdConfigNeverStop.setObterConfiguracoesEdoc(precisaSincronizarEdoc());
		TspdConfigNeverStop.setForcarContingencia(mainGUI.getChckbxForcarContingencia().isSelected());
		TspdConfigNeverStop.setAtivarAutomaticamente(mainGUI.getChckbxAtivarAutomaticamente().isSelected());
		TspdConfigNeverStop.setValidarRegrasSefaz(mainGUI.getChckbxValidarRegrasSefaz().isSelected());
		TspdConfigNeverStop.setAtivarNumeracaoAutomatica(mainGUI.getChckbxAtivarNumeraoAutomatica().isSelected());
		
		TspdConfigNeverStop.setAtivarSeguranca(mainGUI.getChckbxAtivarSeguranaNeverstop().isSelected());
		// Only the MD5 of the typed password is stored, via TspdUtils.passwordToMD5, and only when
		// security is ticked.
		if (mainGUI.getChckbxAtivarSeguranaNeverstop().isSelected()) {
			TspdConfigNeverStop.setSenhaSeguranca(TspdUtils.passwordToMD5(String.valueOf(mainGUI.getPasswordSeguranca().getPassword())));
		}

		TspdConfigNeverStop.setSalvarArquivosEnvio(mainGUI.getChckbxSalvarArquivosEnvio().isSelected());
		TspdConfigNeverStop.setDiretorioArquivosEnvio(mainGUI.getDiretorioArquivosEnvio().getText());
		TspdConfigNeverStop.setDiretorioContingenciaOfflineMonitor(mainGUI.getDiretorioContigenciaOfflineMonitor().getText());
		
		// The start-minimized choice is stored only while auto-activation is ticked; otherwise the
		// old value stays.
		if (mainGUI.getChckbxAtivarAutomaticamente().isSelected()) {
			TspdConfigNeverStop.setIniciarMinimizado(mainGUI.getChckbxIniciarMinimizado().isSelected());
		}

		// The task scheduler helper runs only when the start-with-system choice actually changed.
		// Saving twice with the same value does not call it again.
		if (TspdConfigNeverStop.isIniciaComSistema() != mainGUI.getChckbxIniciarcomSistema().isSelected()) {
			TspdConfigNeverStop.setIniciaComSistema(mainGUI.getChckbxIniciarcomSistema().isSelected());
			TspdUtils.executaAplicativoAgendadorTarefas(mainGUI.getChckbxIniciarcomSistema().isSelected());
		}
		TspdConfigNeverStop.setValidarSchemaNFCe(mainGUI.getChckbxValidarSchemaNFCe().isSelected());

	}

	/**
	 * Copies the stored forced-contingency flag into the auto-activation checkbox.
	 */
	public void configuraContingencia() {
		mainGUI.getChckbxAtivarAutomaticamente().setSelected(TspdConfigNeverStop.isForcarContingencia());
	}
	
	/**
	 * The length rule throws before anything is stored. The hash is stored only when security is
	 * ticked, but the configuration file is written in either case.
	 */
	public void saveSenhaSeguranca(String senha) throws NoSuchAlgorithmException {
		validaSenhaSeguranca(senha);
		if (mainGUI.getChckbxAtivarSeguranaNeverstop().isSelected()) {
			TspdConfigNeverStop.setSenhaSeguranca(TspdUtils.passwordToMD5(senha));
		}

		TspdConfiguracao.saveConfig();
	}

	/**
	 * Copies the print fields into TspdConfigImpressao, works out the RTM file path, then pushes
	 * everything to the ESC/POS DLL.
	 */
	private void saveConfiguracoesImpressao() {

		TspdConfigImpressao.setDiretorioDanfce(mainGUI.getDiretorioExportacao().getText());
		TspdConfigImpressao.setNomeImpressora(mainGUI.getImpressoras().getSelectedItem().toString());
		TspdConfigImpressao.setIdTokenNFCe(mainGUI.getIdToken().getText());
		TspdConfigImpressao.setTokenNFCe(mainGUI.getTokenImpressao().getText());
		TspdConfigImpressao.setQuantidadeCopias(Integer.parseInt(mainGUI.getQtdeCopias().getText()));
		TspdConfigImpressao
				.setModoImpressao(TspdModoImpressao.valueOf((String) mainGUI.getModoImpressao().getSelectedItem()));
		// The paper name goes through papelGUIToPapelCore first. A name outside the three known
		// ones maps to "", and TspdPaperName.valueOf("") throws IllegalArgumentException.
		TspdConfigImpressao.setNomePapel(TspdPaperName.valueOf(papelGUIToPapelCore(mainGUI.getTipoPapel().getSelectedItem().toString())));
		TspdConfigImpressao.setExibirDetalhes(mainGUI.getDetalhes().isSelected());
		TspdConfigImpressao.setImpressaoAutomatica(mainGUI.getImpressaoAutomatica().isSelected());
		TspdConfigImpressao.setLogotipoEmitente(mainGUI.getLogotipo().getText());
		TspdConfigImpressao.setMargemTopo(Integer.parseInt(mainGUI.getMargemTopo().getText()));
		TspdConfigImpressao.setMargemEsquerda(Integer.parseInt(mainGUI.getMargemEsquerda().getText()));
		TspdConfigImpressao.setColunasTxt(Integer.parseInt(mainGUI.getQtdeColunasTexto().getText()));
		TspdConfigImpressao.setIgnorarPaginacao(mainGUI.getIgnorarPaginacaoChk().isSelected());


		// Configurar documento de ESCPOS:
		TspdConfigImpressao.setAtivaQrCodeLateralESCPOS(mainGUI.getChbxQrCodeLateralEscPos().isSelected());
		TspdConfigImpressao.setImprimirDescAcrescItemESCPOS(mainGUI.getChckbxImpDescAcrescEscPos().isSelected());
		TspdConfigImpressao.setImprimirNomeFantasiaESCPOS(mainGUI.getChckbxImprimirNomeFantasiaEscPos().isSelected());
		// The spinners are cast to Integer, so their models must hold Integer values.
		TspdConfigImpressao.setQtdeEspacoEntreLinhas((Integer) mainGUI.getSpEspacoLinhasESCPOS().getValue());
		TspdConfigImpressao.setQtdeLinhasPularESCPOS((Integer) mainGUI.getSpLinhasPularESCPOS().getValue());
		TspdConfigImpressao.setAlinhamentoTextoESCPOS( ( (TspdTipoAlinhamentoEscPos) mainGUI.getCbAlinhamentoTexto().getSelectedItem()).asInt() );
		TspdConfigImpressao.setTipoImpressaoESCPOS( ( (TspdTipoImpressaoEscPos) mainGUI.getCbTipoImpressoraESCPOS().getSelectedItem()).asInt() );
		TspdConfigImpressao.setDescItemResumido(mainGUI.getChckbxItemResumido().isSelected());
		TspdConfigImpressao.setCodificacaoTexto( ( (TspdPosPaginaCodigo) mainGUI.getCbCodificacao().getSelectedItem()).asInt() );


		// The text model takes priority over paper size. Otherwise A4 and 58 mm paper each get
		// their own RTM path, and any other paper uses the default path. For example, A4 paper
		// with a non-text model gives caminhoRTMA4.
		if (TspdConfigImpressao.getModeloImpressao().equals("TEXTO"))
			TspdConfigImpressao.setCamimhoRtmESCPOS(TspdCaminhoRTM.caminhoRTMTexto);
		else if(TspdConfigImpressao.getNomePapel().equals(TspdPaperName.A4))
			TspdConfigImpressao.setCamimhoRtmESCPOS(TspdCaminhoRTM.caminhoRTMA4);
		else if(TspdConfigImpressao.getNomePapel().equals(TspdPaperName.PADRAO_58MM))
			TspdConfigImpressao.setCamimhoRtmESCPOS(TspdCaminhoRTM.caminhoRTM58mm);
		else
			TspdConfigImpressao.setCamimhoRtmESCPOS(TspdCaminhoRTM.caminhoRTMPadrao);

		TspdConfigImpressao.setPaperName(mainGUI.getTxtPaperName().getText());

		// Runs last, so the DLL receives the values just stored above, including the RTM path.
		saveConfiguracoesDLLESCPOS();
	}

	/**
	 * Does nothing unless TspdUtils.dllEscPosExists returns true. After IniciarDll, the finally
	 * block always calls FinalizarDll, even when a save call fails partway. Any exception,
	 * including one from IniciarDll, is reported to telemetry, logged and rethrown as
	 * EspdNeverstopDllEscPosArquivoNaoLocalizadoException.
	 */
	private void saveConfiguracoesDLLESCPOS() {
		TspdTelemetria.getTelemetria().SendTelemetriaPing("saveConfiguracoesDLLESCPOS", "NFCE", "", "Salvando informações da DLL");
		try {
			if (TspdUtils.dllEscPosExists()) {
				TspdConfiguracaoESCPOS.IniciarDll();
		
				try {
					TspdConfiguracaoESCPOS.SalvarColunasFonteNormal(TspdConfigImpressao.getColunasTxt());
		
					TspdConfiguracaoESCPOS.SalvarArquivosDeHomologacao();
					TspdConfiguracaoESCPOS.SalvarArquivosDeProducao();
		
					TspdConfiguracaoESCPOS.SalvarModeloImpressao(TspdConfigImpressao.getTipoImpressaoESCPOS());
					TspdConfiguracaoESCPOS.SalvarQrCodeLateral(TspdUtils.convertBooleanToBit(TspdConfigImpressao.getAtivaQrCodeLateralESCPOS()));
					TspdConfiguracaoESCPOS.SalvarDescontoAcrescimoItem(TspdUtils.convertBooleanToBit(TspdConfigImpressao.getImprimirDescAcrescItemESCPOS()));
					TspdConfiguracaoESCPOS.SalvarNomeFantasia(TspdUtils.convertBooleanToBit(TspdConfigImpressao.getImprimirNomeFantasiaESCPOS()));
					// The DLL's "resumido" bit is the negation of the show-details setting.
					TspdConfiguracaoESCPOS.SalvarResumido(TspdUtils.convertBooleanToBit(!(TspdConfigImpressao.getExibirDetalhes())));
					TspdConfiguracaoESCPOS.SalvarNomeImpressora(TspdConfigImpressao.getNomeImpressora());
					TspdConfiguracaoESCPOS.SalvarLinhasEntreCupons( TspdConfigImpressao.getQtdeLinhasPularESCPOS() );
					TspdConfiguracaoESCPOS.SalvarAlinhamentoTexto( TspdConfigImpressao.getAlinhamentoTextoESCPOS() );
					TspdConfiguracaoESCPOS.SalvarDescricaoItemResumida( TspdUtils.convertBooleanToBit(TspdConfigImpressao.getDescItemResumido()));
					TspdConfiguracaoESCPOS.SalvarParamsAvancado(getParamsAvancados());
					TspdConfiguracaoESCPOS.SalvarEspacoEntreLinhas(TspdConfigImpressao.getQtdeEspacoEntreLinhas());
					TspdConfiguracaoESCPOS.SalvarPaginaCodigo( TspdConfigImpressao.getCodificacaoTexto() );
		
					// The report type is "1" in ESCPOS mode and "0" for any other mode.
					if (mainGUI.getModoImpressao().getSelectedItem().equals("ESCPOS")) {
						TspdConfiguracaoESCPOS.SalvarTipoRelatorio("1");
					} else {
						TspdConfiguracaoESCPOS.SalvarTipoRelatorio("0");
					}
		
					TspdConfiguracaoESCPOS.SalvarCaminhoRTM(TspdConfigImpressao.getCamimhoRtmESCPOS());
					TspdConfiguracaoESCPOS.SalvarCaminhoLogoTipo( TspdConfigImpressao.getLogotipoEmitente() );
		
				} finally {
					TspdConfiguracaoESCPOS.FinalizarDll();
					TspdTelemetria.getTelemetria().SendTelemetriaPing("saveConfiguracoesDLLESCPOS", "NFCE", "", "finalizando informações da DLL");
				}				
				
			}
			
		} catch (Exception ex) 
		{
			TspdTelemetria.getTelemetria().SendTelemetriaException("saveConfiguracoesDLLESCPOS",className, ex.getMessage(),"NFCE","" );
			TspdLog.log("App",Level.ERROR,"Não foi possível comunicar com a DLL de impressão: " + ex.getMessage());
			throw new EspdNeverstopDllEscPosArquivoNaoLocalizadoException(ex.getMessage(), className);
		}
	}
	
	/**
	 * Joins the margin and paper values into the params template. Empty margins become "0", so ""
	 * and "10" give "MarginLeft=0;MarginTop=10;PaperName=...".
	 */
	private String getParamsAvancados()
	{
		return String.format(params,getMargemEsquerda(),getMargemTopo(),getPaperName());
	}
	
	/**
	 * Only an exactly empty field becomes "0". Spaces are passed through unchanged.
	 */
	private String getMargemEsquerda()
	{
		String margemEsquerda = mainGUI.getMargemEsquerda().getText();		
		return margemEsquerda.equals("")? "0" : margemEsquerda ;
	}
	private String getMargemTopo() 
	{
		String margemTopo = mainGUI.getMargemTopo().getText();
		return margemTopo.equals("")? "0" : margemTopo;
	}
	private String getPaperName()
	{
		return mainGUI.getTxtPaperName().getText();
	}

	/**
	 * The properties path is set to nsconfig.properties under ROOTRESOURCES before loading. The
	 * groups are then pushed into the form, followed by the numbering table. Any failure shows one
	 * dialog, and the groups after the failing one are not loaded.
	 */
	public final void loadConfig() {

		TspdConfiguracao.ARQUIVOPROPERTIES = new File(TspdConfiguracao.ROOTRESOURCES + "/nsconfig.properties").getAbsolutePath();

		try {

			TspdConfiguracao.loadConfig();
			
			getConfiguracoesServidorNeverStop();
			getConfiguracoesServidorEdoc();
			getConfiguracoesNeverstop();
			getConfiguracoesImpressao();
			getConfiguracoesSat();
			getConfiguracoesMfe();

			mainGUI.atualizaNumerosTableModel(this);
			
		} catch (Exception e) {
			JOptionPane.showMessageDialog(mainGUI.getMainGUI(),
					TspdMessages.get(TspdConstMessages.ERRO_CARREGAR_CONFIG_DESKTOP, e.getMessage()));
		}
	}

	/**
	 * Writes the PDV token to the log, then fills the local server fields.
	 */
	private void getConfiguracoesServidorNeverStop() {
		TspdLog.log("TspdConfigNeverstop", Level.INFO, "Token do PDV: " +TspdConfigNeverStop.getUniqueToken());
		mainGUI.getTxtToken().setText(TspdConfigNeverStop.getUniqueToken());
		mainGUI.getTxtDiretorioMonitorar().setText(TspdConfigNeverStop.getDiretorioMonitorado());
		mainGUI.getTxtServidorNS().setText(TspdConfigNeverStop.getServidorNS());
		mainGUI.getTxtPortaNS().setText(String.valueOf(TspdConfigNeverStop.getPortaNS()));
		mainGUI.getTxtDelimitadorCampo().setText(TspdConfigNeverStop.getDelimitadorCampo());

		// A real newline is shown as the two characters "\n", and CR+LF as "\r\n", so the field
		// holds visible text. Any other delimiter is shown as stored.
		if( TspdConfigNeverStop.getDelimitadorLinha().equals("\n") ) {
			mainGUI.getTxtDelimitadorLinha().setText("\\n");
		}
		else if( TspdConfigNeverStop.getDelimitadorLinha().equals("\r\n") ) {
			mainGUI.getTxtDelimitadorLinha().setText("\\r\\n");
		}
		else {
			mainGUI.getTxtDelimitadorLinha().setText(TspdConfigNeverStop.getDelimitadorLinha());
		}

		mainGUI.getTxtPeriodoMonitoramentoPasta().setText(String.valueOf(TspdConfigNeverStop.getTempoEsperaMonitoramentoPasta()));
		mainGUI.getTxtPeriodoSincronizacao().setText(String.valueOf(TspdConfigNeverStop.getTempoEsperaSincronia()));
		mainGUI.getChckbxValidarSchemaNFCe().setSelected(TspdConfigNeverStop.isValidarSchemaNFCe());

	}

	/**
	 * The HTTPS box is ticked only when the stored protocol is exactly "https".
	 */
	private void getConfiguracoesServidorEdoc() {

		mainGUI.getTxtCNPJEdoc().setText(TspdConfigEdoc.getCnpj());
		mainGUI.getTxtServidorEdoc().setText(TspdConfigEdoc.getServidorEdoc());
		mainGUI.getTxtGrupoEdoc().setText(TspdConfigEdoc.getGrupo());
		mainGUI.getTxtUsuarioEdoc().setText(TspdConfigEdoc.getLogin());
		mainGUI.getTxtSenhaEdoc().setText(TspdConfigEdoc.getSenha());
		mainGUI.getTxtPortaEdoc().setText(String.valueOf(TspdConfigEdoc.getPortaEdoc()));

		if (TspdConfigEdoc.getProtocolo().equals("https")) {
			mainGUI.getChkHttps().setSelected(true);
		}else {
			mainGUI.getChkHttps().setSelected(false);
		}

		mainGUI.getTimeoutEdoc().setText(String.valueOf(TspdConfigEdoc.getTimeOutEdoc()));
		mainGUI.getEsquema().setSelectedItem(TspdConfigEdoc.getVersaoEsquema());

	}

	/**
	 * Lists every TspdNumAutomatico inside a session and updates them with
	 * TspdNumAutomatico.atualizaNumeracaoConformeIni for the stored CNPJ. It then builds one row
	 * per entry: CNPJ, series and number, all as strings. On any failure it logs, rolls back,
	 * shows a dialog and returns an empty table.
	 */
	public Object[][] getNumerosIniciaisTableModel() {

		Session.begin();

		try {

			List<TspdNumAutomatico> listaNA = Session.listar(TspdNumAutomatico.class);

			TspdNumAutomatico.atualizaNumeracaoConformeIni(TspdConfigEdoc.getCnpj(), listaNA);

			Object[][] data = new Object[listaNA.size()][3];
			for (int i = 0; i < listaNA.size(); i++) {
				data[i][0] = String.valueOf(listaNA.get(i).getCnpj());
				data[i][1] = String.valueOf(listaNA.get(i).getSerie());
				data[i][2] = listaNA.get(i).getNumero().toString();
			}

			Session.commit();

			return data;

		} catch (Exception e) {
			
			TspdLog.log(MainGuiController.class.getSimpleName(), Level.WARN,
					TspdConstMessages.LOG_ERRO_CARREGAR_NUMEROSINICIAIS_DESKTOP, e.getMessage());
			Session.rollback();
			JOptionPane.showMessageDialog(mainGUI.getMainGUI(),
					TspdConstMessages.LOG_ERRO_CARREGAR_NUMEROSINICIAIS_DESKTOP_VERIFIQUE_LOG);
		}

		return new Object[][] {};
	}

	/**
	 * TspdUtils.validarSerie and validarNumero signal problems by throwing. The exception reaches
	 * validarPropriedades, which reports it.
	 */
	public void validarNumeroInicial(String serie, String numero) {

		TspdLog.log(className, Level.INFO, TspdConstMessages.LOG_VERIFICANDO_NUMERO_INICIAL);
		
		TspdUtils.validarSerie(serie);
		TspdUtils.validarNumero(numero);
		
	}

	/**
	 * Uses the stored CNPJ, not the form field, so a CNPJ that was typed but not saved is not
	 * used. When that CNPJ is empty, a dialog is shown and nothing is saved. Only
	 * EspdNeverStopSalvarNumeracaoInicialException is caught here; any other exception reaches the
	 * caller.
	 */
	public void salvaNumeroInicial(String serie, String numero) {

		String cnpj = TspdConfigEdoc.getCnpj();

		if (cnpj.isEmpty()) {
			JOptionPane.showMessageDialog(mainGUI.getMainGUI(),
					TspdMessages.get(TspdConstMessages.ERRO_SALVAR_NUMERO_SEM_CNPJ_DESKTOP));

			return;
		}

		try {
			TspdUtils.salvarNumeracaoInicial(cnpj, serie, numero);
		}
		catch (EspdNeverStopSalvarNumeracaoInicialException e) {
			JOptionPane.showMessageDialog(mainGUI.getMainGUI(),
					TspdMessages.get(TspdConstMessages.ERRO_SALVAR_NUMEROINICIAL_DESKTOP));
		}
	}
	
	private void getConfiguracoesImpressao() {

		mainGUI.getDiretorioExportacao().setText(TspdConfigImpressao.getDiretorioDanfce());
		mainGUI.getImpressoras().setSelectedItem(TspdConfigImpressao.getNomeImpressora().toString());
		mainGUI.getIdToken().setText(TspdConfigImpressao.getIdTokenNFCe());
		mainGUI.getTokenImpressao().setText(TspdConfigImpressao.getTokenNFCe());
		mainGUI.getQtdeCopias().setText(String.valueOf(TspdConfigImpressao.getQuantidadeCopias()));
		// The stored mode is upper-cased so that it matches the combo's item text, which trataTela
		// and saving later read back with TspdModoImpressao.valueOf.
		mainGUI.getModoImpressao().setSelectedItem(TspdConfigImpressao.getModoImpressao().toString().toUpperCase());
		mainGUI.getTipoPapel().setSelectedItem(TspdPaperName.valueOf(TspdConfigImpressao.getNomePapel().toString().toUpperCase()));
		
		mainGUI.getDetalhes().setSelected(TspdConfigImpressao.getExibirDetalhes());
		mainGUI.getImpressaoAutomatica().setSelected(TspdConfigImpressao.isImpressaoAutomatica());
		
		mainGUI.getLogotipo().setText(TspdConfigImpressao.getLogotipoEmitente());
		mainGUI.getMargemTopo().setText(String.valueOf(TspdConfigImpressao.getMargemTopo()));
		mainGUI.getMargemEsquerda().setText(String.valueOf(TspdConfigImpressao.getMargemEsquerda()));
		mainGUI.getQtdeColunasTexto().setText(String.valueOf(TspdConfigImpressao.getColunasTxt()));
		
		mainGUI.getIgnorarPaginacaoChk().setSelected(TspdConfigImpressao.getIgnorarPaginacao());

		// Configurar documento de ESCPOS:
		mainGUI.getChbxQrCodeLateralEscPos().setEnabled(false);
		mainGUI.getChbxQrCodeLateralEscPos().setSelected(false);
		mainGUI.getChckbxImpDescAcrescEscPos().setSelected(TspdConfigImpressao.getImprimirDescAcrescItemESCPOS());
		mainGUI.getChckbxImprimirNomeFantasiaEscPos().setSelected(TspdConfigImpressao.getImprimirNomeFantasiaESCPOS());
		mainGUI.getSpLinhasPularESCPOS().setValue(TspdConfigImpressao.getQtdeLinhasPularESCPOS());
		// The stored int goes through its text form and TspdPosUtils.convertStrToInt before the
		// enum lookup by number.
		mainGUI.getCbTipoImpressoraESCPOS().setSelectedItem(TspdTipoImpressaoEscPos.valueOf( 
				TspdPosUtils.convertStrToInt(String.valueOf(TspdConfigImpressao.getTipoImpressaoESCPOS())) ));
		mainGUI.getCbAlinhamentoTexto().setSelectedItem(TspdTipoAlinhamentoEscPos.valueOf( 
				TspdPosUtils.convertStrToInt(String.valueOf(TspdConfigImpressao.getAlinhamentoTextoESCPOS())) ));
		mainGUI.getChckbxItemResumido().setSelected(TspdConfigImpressao.getDescItemResumido());
		mainGUI.getTxtPaperName().setText(TspdConfigImpressao.getPaperName());
		mainGUI.getSpEspacoLinhasESCPOS().setValue(TspdConfigImpressao.getQtdeEspacoEntreLinhas());
		mainGUI.getCbCodificacao().setSelectedItem( TspdPosPaginaCodigo.valueOf( 
				TspdPosUtils.convertStrToInt(String.valueOf(TspdConfigImpressao.getCodificacaoTexto())) ));

		// Unlocks the ESC/POS panel only when the loaded mode is ESCPOS.
		configuraTelaEscPos(TspdModoImpressao.valueOf((String) mainGUI.getModoImpressao().getSelectedItem())
				== TspdModoImpressao.ESCPOS);
		
	}

	
	/**
	 * mostrarCamposSat toggles the SAT box along with the detail fields. The box is then
	 * re-enabled so that the user can always switch SAT on or off after loading.
	 */
	private void getConfiguracoesSat() {

		mainGUI.getChckbxHabilitarModoSat().setSelected(TspdConfigSat.isSatAtivo());
		mainGUI.getChckbxPermitirDuplicidadeIdIntegracao().setSelected(TspdConfigSat.isPermitirDuplicidadeIdIntegracao());
		mainGUI.getCaminhoDllSatText().setText(TspdConfigSat.getCaminhoDllSat());
		mainGUI.getCnpjSoftwareHouseText().setText(TspdConfigSat.getCnpjSoftwareHouseSat());
		mainGUI.getCodigoAtivacaoText().setText(TspdConfigSat.getCodigoAtivacaoSat());
		mainGUI.getDiretorioLogSatText().setText(TspdConfigSat.getDiretorioLogSat());
		mainGUI.getCamposConsultaSatText().setText(TspdConfigSat.getCamposSatConsultaOffline());
		mainGUI.getSignACText().setText(TspdConfigSat.getSignAC());
		mainGUI.getlineDelimiterImpressao().setText(TspdConfigSat.getLineDelimiter());

		mostrarCamposSat(TspdConfigSat.isSatAtivo());
		mainGUI.getChckbxHabilitarModoSat().setEnabled(true);
		mainGUI.getChckbxRemoverAssento().setSelected(TspdConfigSat.isRemoveCaracteresEspeciais());
		mainGUI.getChckbxValidarEsquema().setSelected(TspdConfigSat.isValidarEsquema());

	}
	
	/**
	 * Same pattern as SAT: the MFE box is re-enabled after mostrarCamposMfe, whatever the stored
	 * state.
	 */
	private void getConfiguracoesMfe() {

		mainGUI.getChckbxHabilitarMFe().setSelected(TspdConfigSat.isMfeAtivo());
		mainGUI.getMfeDiretorioEntrada().setText(TspdConfigSat.getMfeDiretorioEntrada());
		mainGUI.getMfeDiretorioSaida().setText(TspdConfigSat.getMfeDiretorioSaida());

		mostrarCamposMfe(TspdConfigSat.isMfeAtivo());
		mainGUI.getChckbxHabilitarMFe().setEnabled(true);
	}

	/**
	 * Fills the general option fields from TspdConfigNeverStop. Several widgets are only switched
	 * on here and never switched off.
	 */
	private void getConfiguracoesNeverstop() {

		mainGUI.getCamposConsulta().setText(TspdConfigNeverStop.getCamposConsultaOffline());
		mainGUI.getJustificativa().setText(TspdConfigNeverStop.getJustificativaContingencia());
		mainGUI.getEsquema().setSelectedItem(TspdConfigEdoc.getVersaoEsquema().toString());
		mainGUI.getChckbxForcarContingencia().setSelected(TspdConfigNeverStop.isForcarContingencia());
		mainGUI.getChckbxAtivarAutomaticamente().setSelected(TspdConfigNeverStop.isAtivarAutomaticamente());
		mainGUI.getChckbxAtivarNumeraoAutomatica().setSelected(TspdConfigNeverStop.isAtivarNumeracaoAutomatica());		
		mainGUI.getChckbxValidarRegrasSefaz().setSelected(TspdConfigNeverStop.isValidarRegrasSefaz());
		
		// Only ever ticks the sync box and locks the synced fields. A stored false leaves the box
		// and fields as they were.
		if (TspdConfigNeverStop.isObterConfiguracoesEdoc()) {
			mainGUI.getChckbxObterConfiguraesDoEdoc().setSelected(true);
			
			mostrarCamposSincronizadosEdoc(false);
		}
		
		mainGUI.getChckbxAtivarSeguranaNeverstop().setSelected(TspdConfigNeverStop.isAtivarSeguranca());
		mainGUI.getPasswordSeguranca().setText(TspdConfigNeverStop.getSenhaSeguranca());
		// The password field is unlocked only when security is on and no password is stored. The
		// reset button is unlocked whenever security is on.
		if (TspdConfigNeverStop.isAtivarSeguranca()) {
			if (TspdConfigNeverStop.getSenhaSeguranca().length() <= 0) {
				mainGUI.getPasswordSeguranca().setEnabled(true);
			}
			mainGUI.getBtnRedefinirSenha().setEnabled(true);
		}
		mainGUI.getChckbxSalvarArquivosEnvio().setSelected(TspdConfigNeverStop.getSalvarArquivosEnvio());
		mainGUI.getDiretorioArquivosEnvio().setText(TspdConfigNeverStop.getDiretorioArquivosEnvio());
		mainGUI.getDiretorioContigenciaOfflineMonitor().setText(TspdConfigNeverStop.getDiretorioContingenciaOfflineMonitor());
		
		// The directory fields are unlocked when save-files is on. They are not locked here when
		// it is off.
		if (TspdConfigNeverStop.getSalvarArquivosEnvio()) {
			mainGUI.getDiretorioArquivosEnvio().setEnabled(true);
			mainGUI.getDiretorioContigenciaOfflineMonitor().setEnabled(true);
		}

		// The start-minimized box is loaded only when auto-activation is on, matching the rule
		// used when saving.
		if (TspdConfigNeverStop.isAtivarAutomaticamente()) {
			mainGUI.getChckbxIniciarMinimizado().setSelected(TspdConfigNeverStop.isIniciarMinimizado());
		}

		mainGUI.getChckbxIniciarcomSistema().setSelected(TspdConfigNeverStop.isIniciaComSistema());

	}
	
	/**
	 * Matches the three known paper names regardless of case and returns the upper-case form that
	 * TspdPaperName.valueOf expects. For example "a4" gives "A4", while "Carta" gives "".
	 */
	private String papelGUIToPapelCore(String papel) {
		
		switch (papel.toUpperCase())
		{
		case "PADRAO":
			return "PADRAO";
		case "A4":
			return "A4";
		case "PADRAO_58MM":
			return "PADRAO_58MM";
		default:
			return "";
		}
		
	}
	
	private String papelCoreToPapelGUI(String papel) {
		
		switch (papel.toUpperCase())
		{
		case "PADRAO":
			return "PADRAO";
		case "A4":
			return "A4";
		case "PADRAO_58MM":
			return "PADRAO_58MM";
		default:
			return "";
		}
		
	}

	/**
	 * Refreshes every form field from the in-memory holders without reloading the file. It then
	 * recomputes the RTM path, locks the ESC/POS widgets through trataTela(true) and pushes the
	 * print settings to the DLL.
	 */
	public void trataAlteracaoModo() {
		
		
		mainGUI.getChckbxObterConfiguraesDoEdoc().setSelected(TspdConfigNeverStop.isObterConfiguracoesEdoc());		
		mainGUI.getTxtServidorNS().setText(TspdConfigNeverStop.getServidorNS());
		mainGUI.getTxtPortaNS().setText(String.valueOf(TspdConfigNeverStop.getPortaNS()));
		mainGUI.getTxtDelimitadorCampo().setText(TspdConfigNeverStop.getDelimitadorCampo());
		
		if( TspdConfigNeverStop.getDelimitadorLinha().equals("\n") ) {
			mainGUI.getTxtDelimitadorLinha().setText("\\n");
		}
		else if( TspdConfigNeverStop.getDelimitadorLinha().equals("\r\n") ) {
			mainGUI.getTxtDelimitadorLinha().setText("\\r\\n");
		}
		else {
			mainGUI.getTxtDelimitadorLinha().setText(TspdConfigNeverStop.getDelimitadorLinha());
		}
		
		mainGUI.getTxtDiretorioMonitorar().setText(TspdConfigNeverStop.getDiretorioMonitorado());
		mainGUI.getTxtPeriodoMonitoramentoPasta().setText(String.valueOf(TspdConfigNeverStop.getTempoEsperaMonitoramentoPasta()));
		mainGUI.getTxtPeriodoSincronizacao().setText(String.valueOf(TspdConfigNeverStop.getTempoEsperaSincronia()));
		mainGUI.getTxtServidorEdoc().setText(TspdConfigEdoc.getServidorEdoc());
		mainGUI.getTxtPortaEdoc().setText(String.valueOf(TspdConfigEdoc.getPortaEdoc()));
		mainGUI.getTxtGrupoEdoc().setText(TspdConfigEdoc.getGrupo());
		mainGUI.getTxtCNPJEdoc().setText(TspdConfigEdoc.getCnpj());
		mainGUI.getTxtUsuarioEdoc().setText(TspdConfigEdoc.getLogin());
		mainGUI.getTxtSenhaEdoc().setText(TspdConfigEdoc.getSenha());
		mainGUI.getTimeoutEdoc().setText(String.valueOf(TspdConfigEdoc.getTimeOutEdoc()));
		// Unlike the loader, which needs an exact match, this ticks HTTPS whenever the protocol
		// text contains "https".
		mainGUI.getChkHttps().setSelected(TspdConfigEdoc.getProtocolo().indexOf("https") > -1 ? true : false );
		mainGUI.getCamposConsulta().setText(TspdConfigNeverStop.getCamposConsultaOffline());
		mainGUI.getJustificativa().setText(TspdConfigNeverStop.getJustificativaContingencia());
		// Selecting by ordinal requires the schema combo items to be in the same order as the
		// TspdVersaoEsquema constants.
		mainGUI.getEsquema().setSelectedIndex(TspdConfigEdoc.getVersaoEsquema().ordinal());
		mainGUI.getChckbxForcarContingencia().setSelected(TspdConfigNeverStop.isForcarContingencia());
		
		// With forced contingency on, the contingency time is stamped with the current date and
		// time. The next validation clears it again through validarCamposNeverstop.
		if(mainGUI.getChckbxForcarContingencia().isSelected()) {
			TspdLog.log(className, Level.FATAL, TspdConstMessages.LOG_FORCARCONTINGENCIA);
			
			TspdConfigNeverStop.setDhCont(TspdUtils.getCurrentDateTime());			
		}

		mainGUI.getChckbxIniciarcomSistema().setSelected(TspdConfigNeverStop.isIniciaComSistema());
		mainGUI.getChckbxAtivarAutomaticamente().setSelected(TspdConfigNeverStop.isAtivarAutomaticamente());
		mainGUI.getChckbxIniciarMinimizado().setSelected(TspdConfigNeverStop.isIniciarMinimizado());
		mainGUI.getChckbxValidarSchemaNFCe().setSelected(TspdConfigNeverStop.isValidarSchemaNFCe());

		mainGUI.getChckbxValidarRegrasSefaz().setSelected(TspdConfigNeverStop.isValidarRegrasSefaz());
		mainGUI.getChckbxAtivarSeguranaNeverstop().setSelected(TspdConfigNeverStop.isAtivarSeguranca());
		mainGUI.getPasswordSeguranca().setText(TspdConfigNeverStop.getSenhaSeguranca());
		mainGUI.getChckbxSalvarArquivosEnvio().setSelected(TspdConfigNeverStop.getSalvarArquivosEnvio());
		mainGUI.getDiretorioArquivosEnvio().setText(TspdConfigNeverStop.getDiretorioArquivosEnvio());
		mainGUI.getDiretorioContigenciaOfflineMonitor().setText(TspdConfigNeverStop.getDiretorioContingenciaOfflineMonitor());

		mainGUI.getCaminhoDllSatText().setText(TspdConfigSat.getCaminhoDllSat());
		mainGUI.getCnpjSoftwareHouseText().setText(TspdConfigSat.getCnpjSoftwareHouseSat());
		mainGUI.getCodigoAtivacaoText().setText(TspdConfigSat.getCodigoAtivacaoSat());
		mainGUI.getDiretorioLogSatText().setText(TspdConfigSat.getDiretorioLogSat());
		mainGUI.getCamposConsultaSatText().setText(TspdConfigSat.getCamposSatConsultaOffline());
		mainGUI.getSignACText().setText(TspdConfigSat.getSignAC());
		mainGUI.getlineDelimiterImpressao().setText(TspdConfigSat.getLineDelimiter());
		mainGUI.getChckbxValidarEsquema().setSelected(TspdConfigSat.isValidarEsquema());
		mainGUI.getChckbxRemoverAssento().setSelected(TspdConfigSat.isRemoveCaracteresEspeciais());
		mainGUI.getChckbxPermitirDuplicidadeIdIntegracao().setSelected(TspdConfigSat.isPermitirDuplicidadeIdIntegracao());
		mainGUI.getMfeDiretorioEntrada().setText(TspdConfigSat.getMfeDiretorioEntrada());
		mainGUI.getMfeDiretorioSaida().setText(TspdConfigSat.getMfeDiretorioSaida());

		
		mainGUI.getDiretorioExportacao().setText(TspdConfigImpressao.getDiretorioDanfce());
		try {
			// The printer is selected by its position in TspdUtils.listaImpressoras. A name that
			// is not found gives -1, which leaves the combo with no selection. Exceptions are only
			// logged.
			mainGUI.getImpressoras().setSelectedIndex(Arrays.asList(TspdUtils.listaImpressoras()).indexOf(TspdConfigImpressao.getNomeImpressora()));
		} catch (Exception e) {
			TspdLog.log(MainGuiController.class.getSimpleName(), Level.INFO, "Erro ao configurar o nome da impressora: " + e.getMessage());
		}
		mainGUI.getIdToken().setText(TspdConfigImpressao.getIdTokenNFCe());
		mainGUI.getTokenImpressao().setText(TspdConfigImpressao.getTokenNFCe());
		mainGUI.getQtdeCopias().setText(String.valueOf(TspdConfigImpressao.getQuantidadeCopias()));
		
		mainGUI.getLogotipo().setText(TspdConfigImpressao.getLogotipoEmitente());
		mainGUI.getMargemEsquerda().setText(String.valueOf(TspdConfigImpressao.getMargemEsquerda()));
		mainGUI.getMargemTopo().setText(String.valueOf(TspdConfigImpressao.getMargemTopo()));
		mainGUI.getQtdeColunasTexto().setText(String.valueOf(TspdConfigImpressao.getColunasTxt()));
		
		mainGUI.getDetalhes().setSelected(TspdConfigImpressao.getExibirDetalhes());
		mainGUI.getImpressaoAutomatica().setSelected(TspdConfigImpressao.isImpressaoAutomatica());
		mainGUI.getIgnorarPaginacaoChk().setSelected(TspdConfigImpressao.getIgnorarPaginacao());
		
		// Configurar documento:
		mainGUI.getChckbxImpDescAcrescEscPos().setSelected(TspdConfigImpressao.getImprimirDescAcrescItemESCPOS());
		mainGUI.getChckbxImprimirNomeFantasiaEscPos().setSelected(TspdConfigImpressao.getImprimirNomeFantasiaESCPOS());
		mainGUI.getCbTipoImpressoraESCPOS().setSelectedItem(TspdTipoImpressaoEscPos.valueOf( 
				TspdPosUtils.convertStrToInt(String.valueOf(TspdConfigImpressao.getTipoImpressaoESCPOS())) ));
		mainGUI.getCbAlinhamentoTexto().setSelectedItem(TspdTipoAlinhamentoEscPos.valueOf( 
				TspdPosUtils.convertStrToInt(String.valueOf(TspdConfigImpressao.getAlinhamentoTextoESCPOS())) ));
		mainGUI.getSpLinhasPularESCPOS().setValue(TspdConfigImpressao.getQtdeLinhasPularESCPOS());
		mainGUI.getModoImpressao().setSelectedItem(TspdConfigImpressao.getModoImpressao().toString().toUpperCase());
		mainGUI.getChckbxItemResumido().setSelected(TspdConfigImpressao.getDescItemResumido());
				
		mainGUI.getChckbxHabilitarModoSat().setSelected(TspdConfigSat.isSatAtivo());
		mainGUI.getChckbxHabilitarMFe().setSelected(TspdConfigSat.isMfeAtivo());
		mainGUI.getTxtPaperName().setText(TspdConfigImpressao.getPaperName());
		mainGUI.getSpEspacoLinhasESCPOS().setValue(TspdConfigImpressao.getQtdeEspacoEntreLinhas());
		mainGUI.getCbCodificacao().setSelectedItem( TspdPosPaginaCodigo.valueOf( 
				TspdPosUtils.convertStrToInt(String.valueOf(TspdConfigImpressao.getCodificacaoTexto())) ));
		
		mainGUI.getTipoPapel().setSelectedItem(TspdPaperName.valueOf(TspdConfigImpressao.getNomePapel().toString().toUpperCase()));

		// Same RTM path choice as saveConfiguracoesImpressao. Here the paper is read through an
		// upper-cased TspdPaperName lookup.
		if (TspdConfigImpressao.getModeloImpressao().equals("TEXTO"))
			TspdConfigImpressao.setCamimhoRtmESCPOS(TspdCaminhoRTM.caminhoRTMTexto);
		else if (TspdPaperName.valueOf(TspdConfigImpressao.getNomePapel().toString().toUpperCase()).equals(TspdPaperName.A4))
			TspdConfigImpressao.setCamimhoRtmESCPOS(TspdCaminhoRTM.caminhoRTMA4);
		else if(TspdPaperName.valueOf(TspdConfigImpressao.getNomePapel().toString().toUpperCase()).equals(TspdPaperName.PADRAO_58MM))
			TspdConfigImpressao.setCamimhoRtmESCPOS(TspdCaminhoRTM.caminhoRTM58mm);
		else
			TspdConfigImpressao.setCamimhoRtmESCPOS(TspdCaminhoRTM.caminhoRTMPadrao);

		trataTela(true);
		// Exceptions from the DLL save are not caught here, so they reach the caller of
		// trataAlteracaoModo.
		saveConfiguracoesDLLESCPOS();

	}

	/**
	 * Acts only while the server is stopped (the button reads "Ativar") and the box was just
	 * ticked. No or closing the dialog unticks it. Yes logs the event and stamps the contingency
	 * time, which lasts only until validarCamposNeverstop clears it during the next validation.
	 */
	public void forcarContingencia() {
		if (mainGUI.getBtnAtivar().getText().equals("Ativar") && mainGUI.getChckbxForcarContingencia().isSelected()) {

			int result = JOptionPane.showConfirmDialog(mainGUI.getMainGUI(),
					TspdMessages.get(TspdConstMessages.CONFIRMACAO_FORCAR_CONTINGENCIA), "",
					JOptionPane.YES_NO_OPTION);

			mainGUI.getChckbxForcarContingencia().setSelected(result == JOptionPane.YES_OPTION);

			if(mainGUI.getChckbxForcarContingencia().isSelected()) {
				TspdLog.log(className, Level.FATAL, TspdConstMessages.LOG_FORCARCONTINGENCIA);
				TspdConfigNeverStop.setDhCont(TspdUtils.getCurrentDateTime());

			}			
		}
	}

	/**
	 * Permite habilitar/desabilitar a tela de "Configurações de Impressão"
	 * caso seja necessário marcar ou desmarcar a opção "ESCPOS"
	 */
	public void configuraTelaEscPos(boolean modoESCPOS) {
		// Enables or disables the whole ESC/POS panel tree. The lateral QR option always ends
		// disabled.
		setAtivaDesativaComponentesDentroDoPainel(mainGUI.getPnlEscPos(), modoESCPOS);
	}
	/**
	 * Toggles the seven layout widgets (logo, its button, both margins, paper type, paper name and
	 * ignore pagination) as one group. The parameter name aside, trataTela passes false while the
	 * server is being started.
	 */
	public void habilitaBotoesEscPos(boolean ativaNS) {
		mainGUI.getLogotipo().setEnabled(ativaNS);
		mainGUI.getMargemTopo().setEnabled(ativaNS);				
		mainGUI.getTipoPapel().setEnabled(ativaNS);	
		mainGUI.getMargemEsquerda().setEnabled(ativaNS);			
		mainGUI.getIgnorarPaginacaoChk().setEnabled(ativaNS);	
		mainGUI.getBtnLogo().setEnabled(ativaNS);
		mainGUI.getTxtPaperName().setEnabled(ativaNS);
	}
	/**
	 * Recurses into nested JPanels before toggling each child. Other containers, such as scroll
	 * panes, have their own children left untouched. The QR checkbox is disabled again after each
	 * call, including every recursive one, so no call can leave it enabled.
	 */
	private void setAtivaDesativaComponentesDentroDoPainel(JPanel panel, Boolean ativaComponentes) {
		panel.setEnabled(ativaComponentes);
		for (Component comp : panel.getComponents()) {
			if (comp instanceof JPanel) {
				setAtivaDesativaComponentesDentroDoPainel((JPanel) comp, ativaComponentes);
			}
			comp.setEnabled(ativaComponentes);
		}
		mainGUI.getChbxQrCodeLateralEscPos().setEnabled(false);
	}

}
