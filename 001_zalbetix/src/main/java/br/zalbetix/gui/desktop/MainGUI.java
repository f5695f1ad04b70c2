/*
 * Builds and runs the NeverStop desktop window: a tabbed Swing frame with configuration fields for
 * the servers, printing, the service itself, numbering, S@T and MFe, and a bottom row with Ativar,
 * Salvar and Fechar buttons. main sets the system look and feel and creates the single instance on
 * the event thread. The constructor checks the lock file and restores the properties file, then
 * builds every component in initializeGUI; outside JUnit runs it also sends logs and starts the S3
 * scheduler. A MainGuiController receives this instance before any component exists, and the
 * public getters expose every field. Activation always ends in starting a TspdInitializeThread and
 * calling guiCtrl.comandoBotao on btnAtivar, usually inside a progress frame built by callFrame.
 */
package br.zalbetix.gui.desktop;

import br.zalbetix.amazon.log.TspdAmazonS3;
import br.zalbetix.amazon.log.TspdSchedulerS3;
import br.zalbetix.configuracao.TspdConfigEdoc;
import br.zalbetix.configuracao.TspdConfigImpressao;
import br.zalbetix.configuracao.TspdConfigNeverStop;
import br.zalbetix.configuracao.TspdConfiguracao;
import br.zalbetix.configuracao.TspdDesativaNeverStopListener;
import br.zalbetix.constantes.TspdCaminhoRTM;
import br.zalbetix.core.TspdNumeracaoAutomatica;
import br.zalbetix.database.TspdCleanUpDataBase;
import br.zalbetix.database.TspdInvoke;
import br.zalbetix.escpos.posprinter.TspdPosPaginaCodigo;
import br.zalbetix.exceptions.EspdNeverStopCampoVazioException;
import br.zalbetix.exceptions.EspdNeverStopExecutandoException;
import br.zalbetix.main.MainThread;
import br.zalbetix.main.TspdInitializeThread;
import br.zalbetix.main.TspdNeverStopLocker;
import br.zalbetix.types.TspdConstMessages;
import br.zalbetix.types.TspdPaperName;
import br.zalbetix.types.TspdTipoAlinhamentoEscPos;
import br.zalbetix.types.TspdTipoImpressaoEscPos;
import br.zalbetix.types.TspdTipoPapelSat;
import br.zalbetix.types.TspdVersaoEsquema;
import br.zalbetix.utils.MyJFrameProgress;
import br.zalbetix.utils.TspdComputerDiagnostic;
import br.zalbetix.utils.TspdLog;
import br.zalbetix.utils.TspdTrayNeverStop;
import br.zalbetix.utils.TspdUtils;

import java.awt.Color;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.SystemTray;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

import javax.swing.AbstractButton;
import javax.swing.DefaultComboBoxModel;
import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.LayoutStyle.ComponentPlacement;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;
import javax.swing.border.LineBorder;
import javax.swing.border.TitledBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableModel;

import org.apache.log4j.Level;

/**
 * Holds every Swing component of the window as a field so the controller and the listeners can
 * reach them after initializeGUI returns. Nearly all fields stay null until initializeGUI runs, so
 * getters called earlier, for example from the MainGuiController constructor, return null.
 */
public final class MainGUI {
	/**
	 * The top-level frame. It is only created when the lock check in initialize passes, and it is
	 * hidden rather than disposed when the user closes it and a system tray is available.
	 */
	private JFrame mainGUI;
	
	/**
	 * Calls guiCtrl.saveConfig when clicked; its listener is attached near the end of
	 * initializeGUI.
	 */
	private JButton btnSalvar;

	private JTextField txtServidorNS;
	private JTextField txtPortaNS;
	private JTextField txtDiretorioMonitorar;
	private JTextField txtServidorEdoc;
	private JTextField txtPortaEdoc;
	private JTextField txtCNPJEdoc;
	private JTextField txtGrupoEdoc;
	private JTextField txtUsuarioEdoc;
	private JTextField txtDelimitadorCampo;
	private JTextField txtDelimitadorLinha;
	private JTextField timeoutEdocText;

	private JPasswordField txtSenhaEdoc;

	private JCheckBox chkHttps;
	/**
	 * Its mouse listener passes the inverse of its selected state to
	 * guiCtrl.mostrarCamposSincronizadosEdoc.
	 */
	private JCheckBox chckbxObterConfiguraesDo;
	
	/**
	 * Placed on the Neverstop tab; it has no listener in this class, so only code that reads it
	 * through the getter gives it meaning.
	 */
	private JCheckBox chckbxIniciarcomSistema;
	private JCheckBox chckbxValidarSchemaNFCe;
	/**
	 * Shown on the print tab next to the "Ignorar paginação" label and exposed through
	 * getIgnorarPaginacaoChk.
	 */
	private JCheckBox ignorarPaginacaoChk;

	private JTextField txtPeriodoMonitoramentoPasta;
	private JTextField txtPeriodoSincronizacao;

	/**
	 * Read-only table of CNPJ, series and initial number; its model is replaced wholesale by
	 * atualizaNumerosTableModel.
	 */
	private JTable table;

	// Configuração de impressão
	private JTextField serieText;
	private JTextField numeroInicialText;
	private JTextField diretorioExportacaoText;
	private JTextField idTokenText;
	private JTextField qtdeCopiasText;
	private JTextField logotipoText;
	private JTextField margemTopoText;
	private JTextField margemEsquerdaText;
	/**
	 * Holds the strings IMPRESSORA, PDF, AMBOS, TEXTO and ESCPOS; its item listener updates static
	 * print settings and the ESC/POS panel as soon as the selection changes, before any save.
	 */
	private JComboBox modoImpressaoCb;
	private JComboBox impressorasCb;
	private JComboBox tipoPapelCb;
	private JCheckBox detalhesChk;
	private JCheckBox impressaoAutomaticaChk;
	
	private JComboBox esquemaCb;
	
	private JComboBox cbTipoPapelSat;
	
	private JButton btnAtualizar;
	private JButton btnAplicar;

	private JScrollPane numerosScrollPanel;
	private JPasswordField tokenText;
	/**
	 * Enables chckbxIniciarMinimizado when checked by the user; together with that box it decides
	 * in minimizarParaTray whether the window goes straight to the tray.
	 */
	private JCheckBox chckbxAtivarAutomaticamente;
	private JCheckBox chckbxValidarRegrasSefaz;
	/**
	 * Its action listener either enables the numbering controls or, after a confirmation, disables
	 * them; declining the confirmation re-selects it.
	 */
	private JCheckBox chckbxAtivarNumeraoAutomatica;

	private JTextField qtdeColunasText;// qtd colunas texto
	/**
	 * This is the field placed on the print tab and returned by getQtdeColunasTexto, not
	 * qtdeColunasText.
	 */
	private JTextField qtdeColunasText_1;

	private JTextField caminhoDllSatText;
	private JTextField cnpjSoftwareHouseText;
	private JTextField codigoAtivacaoText;
	private JTextField diretorioLogSatText;

	/**
	 * Its action listener switches the enabled state of the ten S@T inputs together.
	 */
	private JCheckBox chckbxHabilitarModoSat;
	private JCheckBox chckbxPermitirDuplicidadeIdIntegracao;
	/**
	 * Its listener decides whether the password field and the reset button are usable.
	 */
	private JCheckBox chckbxAtivarSeguranaNeverstop;

	private JTextField camposConsultaSatText;

	private JTextField signACText;

	/**
	 * Created with 40 columns and disabled; the security listener only enables it while no
	 * security password is stored.
	 */
	private JPasswordField passwordSeguranca;
	private JButton btnRedefinirSenha;

	private JTextField diretorioArquivosEnvio;
	private JCheckBox chckbxSalvarArquivosEnvio;
	private JCheckBox chckbxIniciarMinimizado;

	/**
	 * Created at the start of initializeGUI with this instance, before any component exists; every
	 * listener and the tray code route through it.
	 */
	private MainGuiController guiCtrl;

	/**
	 * Button whose text, Ativar or Desativar, drives returnMessage and the texts of the progress
	 * frame; finalizarNeverStop and the MainThread listener force it to Desativar before calling
	 * comandoBotao.
	 */
	private JButton btnAtivar;

	private JTextField diretorioContigenciaOfflineMonitor;
	private JTextField txtToken;
	private JTextField lineDelimiterImpressaoSat;
	
	private JButton btnVerificarAutenticao;

	private JTextArea txtRespostaValidacaoLicenca;

	private JButton btnVerificarLicenca;

	private JLabel lblLicencaSat;

	private JPanel configMfePanel;

	private JCheckBox chckbxHabilitarModoMfe;

	private JLabel lblDiretrioDeEntrada;

	private JTextField mfeDiretorioSaidaText;

	private JLabel lblDiretrioDeEntrada_1;

	private JTextField mfeDiretorioEntradaText;
	private JCheckBox chckbxValidarEsquema;
	private JCheckBox chckbxRemoverAssento;
	
	private JPanel pnlEscPos;
	private JCheckBox chbxQrCodeLateralEscPos;
	private JCheckBox chckbxImpDescAcrescEscPos;
	private JCheckBox chckbxImprimirNomeFantasiaEscPos;
	private JComboBox cbTipoImpressoraESCPOS;
	private JSpinner spLinhasPularESCPOS;
	private JComboBox cbAlinhamentoTexto;
	private JButton btnLogo;
	private JCheckBox chckbxItemResumido;
	/**
	 * Set only by main on the event thread and returned by mainGUI(); it stays null if the
	 * constructor throws, and instances created in other ways never set it.
	 */
	private static MainGUI mainGUIStatic;
	private JSpinner spEspacoLinhasESCPOS;
	private JComboBox cbCodificacao;
	private JPanel pnlNeverstop;
	private JTextField txtPaperName;
	
	
	private TspdNumeracaoAutomatica tspNumeracaoAutomatica;
	/**
	 * Filled once by the static block below; initialize reads it to skip log sending and the
	 * scheduler during unit tests.
	 */
	static boolean isTestClass = false;
	private JLabel lblCodificao;

	static {
		// Evaluated once when the class loads, before any instance is built.
		isTestClass = TspdUtils.isJUnitTest();
	}

	public JButton getbtnVerificarAutenticao() {
		return btnVerificarAutenticao;
	}

	public JButton getbtnVerificarLicenca() {
		return btnVerificarLicenca;
	}

	public JButton getBtnSalvar() {
		return btnSalvar;
	}

	public JTextField getTxtCNPJEdoc() {
		return txtCNPJEdoc;
	}

	/**
	 * Returns qtdeColunasText_1, the column-count field that is actually placed on the print tab.
	 */
	public JTextField getQtdeColunasTexto() {
		return qtdeColunasText_1;
	}

	public JTextField getTxtServidorNS() {
		return txtServidorNS;
	}

	public JTextField getTxtPortaNS() {
		return txtPortaNS;
	}

	public JTextField getTxtDiretorioMonitorar() {
		return txtDiretorioMonitorar;
	}

	public JTextField getTxtServidorEdoc() {
		return txtServidorEdoc;
	}

	public JTextField getTxtPortaEdoc() {
		return txtPortaEdoc;
	}

	public JTextField getTxtGrupoEdoc() {
		return txtGrupoEdoc;
	}

	public JTextField getTxtUsuarioEdoc() {
		return txtUsuarioEdoc;
	}

	public JPasswordField getTxtSenhaEdoc() {
		return txtSenhaEdoc;
	}

	public JTextField getTxtDelimitadorCampo() {
		return txtDelimitadorCampo;
	}

	public JTextField getTxtDelimitadorLinha() {
		return txtDelimitadorLinha;
	}

	public JCheckBox getChkHttps() {
		return chkHttps;
	}
	
	public JCheckBox getChckbxObterConfiguraesDoEdoc() {
		return chckbxObterConfiguraesDo;
	}
	
	/**
	 * The field is declared further down, with camposConsultaText and justificativaText; it is
	 * created on the Neverstop tab.
	 */
	public JCheckBox getChckbxForcarContingencia() {
		return chckbxForcarContingencia;
	}

	public JCheckBox getChckbxAtivarAutomaticamente() {
		return chckbxAtivarAutomaticamente;
	}

	public JCheckBox getChckbxValidarRegrasSefaz() {
		return chckbxValidarRegrasSefaz;
	}

	public JTextField getTxtPeriodoMonitoramentoPasta() {
		return txtPeriodoMonitoramentoPasta;
	}
	public JTextField getTxtPeriodoSincronizacao() {
		return txtPeriodoSincronizacao;
	}

	/**
	 * Returns the same field as getDiretorioExportacaoText.
	 */
	public JTextField getDiretorioExportacao() {
		return diretorioExportacaoText;
	}
	
	public JTextField getlineDelimiterImpressao() {
		return lineDelimiterImpressaoSat;
	}
	
	public JTextField getIdToken() {
		return idTokenText;
	}

	public JTextField getTokenImpressao() {
		return tokenText;
	}
	public JTextField getQtdeCopias() {
		return qtdeCopiasText;
	}
	public JComboBox getModoImpressao() {
		return modoImpressaoCb;
	}
	
	public JComboBox getTipoPapel() {
		return tipoPapelCb;
	}
	public JFrame getMainGUI() {
		return mainGUI;
	}
	public JCheckBox getDetalhes() {
		return detalhesChk;
	}
	
	public JCheckBox getImpressaoAutomatica() {
		return impressaoAutomaticaChk;
	}
	
	public JTextField getLogotipo() {
		return logotipoText;
	}
	public JTextField getMargemTopo() {
		return margemTopoText;
	}
	public JTextField getMargemEsquerda() {
		return margemEsquerdaText;
	}
	public JTextField getSerie() {
		return serieText;
	}
	public JTextField getNumeroInicial() {
		return numeroInicialText;
	}
	
	/**
	 * Backed by a field declared after these getters and created on the Neverstop tab.
	 */
	public JTextField getCamposConsulta() {
		return camposConsultaText;
	}
	public JTextField getJustificativa() {
		return justificativaText;
	}
	public JComboBox getEsquema() {
		return esquemaCb;
	}
	public JComboBox getImpressoras() {
		return impressorasCb;
	}
	public JTextField getTimeoutEdoc() {
		return timeoutEdocText;
	}

	public JTable getTableNumeros() {
		return table;
	}

	public JButton getBtnAtualizar() {
		return btnAtualizar;
	}

	public JButton getBtnAplicar() {
		return btnAplicar;
	}

	public JScrollPane getnumerosScrollPanel() {
		return numerosScrollPanel;
	}

	/**
	 * Same component as getDiretorioExportacao; either getter may be used.
	 */
	public JTextField getDiretorioExportacaoText() {
		return diretorioExportacaoText;
	}
	public JTextField getCaminhoDllSatText() {
		return caminhoDllSatText;
	}
	
	public JTextField getCnpjSoftwareHouseText() {
		return cnpjSoftwareHouseText;
	}
	public JTextField getCodigoAtivacaoText() {
		return codigoAtivacaoText;
	}
	public JTextField getDiretorioLogSatText() {
		return diretorioLogSatText;
	}
	
	public JTextField getCamposConsultaSatText() {
		return camposConsultaSatText;
	}
	
	public JTextField getSignACText() {
		return signACText;
	}
	/**
	 * Declared among the getters but created in initializeGUI on the Neverstop tab, like the two
	 * fields below.
	 */
	private JTextField camposConsultaText;
	private JTextField justificativaText;
	private JCheckBox chckbxForcarContingencia;

	public JTextField getTxtToken() {
		return txtToken;
	}

	public JTextArea getTxtRespostaValidacaoLicenca() {
		return txtRespostaValidacaoLicenca;
	}

	public JLabel getLabelLicenca() {
		return lblLicencaSat;
	}
	
	/**
	 * Launch the application.
	 */
	public static void main(String[] args) {
		// Any failure to apply the system look and feel is only logged at WARN level; startup
		// continues with the default look and feel.
		try {
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
	    } catch (UnsupportedLookAndFeelException ex) {
	    	TspdLog.log("MainGUI", Level.WARN, TspdConstMessages.ERRO_MAINGUI_DESKTOP, ex.getMessage());
	    } catch (IllegalAccessException ex) {
	    	TspdLog.log("MainGUI", Level.WARN, TspdConstMessages.ERRO_MAINGUI_DESKTOP, ex.getMessage());
	    } catch (InstantiationException ex) {
	    	TspdLog.log("MainGUI", Level.WARN, TspdConstMessages.ERRO_MAINGUI_DESKTOP, ex.getMessage());
	    } catch (ClassNotFoundException ex) {
	    	TspdLog.log("MainGUI", Level.WARN, TspdConstMessages.ERRO_MAINGUI_DESKTOP, ex.getMessage());
	    }
		
		// The window is built inside invokeLater so every Swing component is created on the event
		// dispatch thread; main itself returns at once.
		try {
			EventQueue.invokeLater(new Runnable() {
				public void run() {
					try {
						// If the constructor throws, the exception is logged and mainGUIStatic
						// stays null, so mainGUI() returns null afterwards.
						mainGUIStatic = new MainGUI();
					} catch (Exception e) {
						TspdLog.log("MainGUI", Level.WARN, TspdConstMessages.ERRO_MAINGUI_DESKTOP, e.getMessage());
					}
				}
			});
		} catch (Exception e) {
			TspdLog.log("MainGUI", Level.WARN, TspdConstMessages.ERRO_MAINGUI_DESKTOP, e.getMessage());
		}
	}

	/**
	 * Center the frame.
	 */
	public static void centerScreen(MainGUI fra) {
		// Centres the frame from its current size, so it is called after pack. For a 1920x1080
		// screen and a 640x500 frame the location is (960-320, 540-250) = (640, 290).
		Dimension dim = Toolkit.getDefaultToolkit().getScreenSize();
		fra.mainGUI
				.setLocation(dim.width / 2 - fra.mainGUI.getSize().width / 2,
						dim.height / 2 - fra.mainGUI.getSize().height / 2);
	}
	
	
	/**
	 * Create the application.
	 */
	public MainGUI() {
		// initialize may end the process through System.exit when the lock check throws, so the
		// diagnostic thread below only starts when that did not happen.
		initialize();
		// On non-Unix systems the diagnostic work runs on a separate thread so the event thread
		// that is building the frame is not held up by it.
		if (!TspdUtils.isUnixSystem()) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					sendDiagnostic();
				}
			}).start();
		}
		
	}
	
	/**
	 * Generates the diagnostic first and then calls SendComputerDiagnostic on a new TspdAmazonS3,
	 * in that order; it runs off the event thread.
	 */
	private void sendDiagnostic() {
		TspdComputerDiagnostic.generateDiagnostic();
		new TspdAmazonS3().SendComputerDiagnostic();
	}

	/**
	 * Static access to the instance created by main; it returns null before the invokeLater task
	 * has run or if construction failed.
	 */
	public static final MainGUI mainGUI() {
		return mainGUIStatic;
	}

	/**
	 * Replaces the table model with the rows from guiCtrl.getNumerosIniciaisTableModel and the
	 * fixed headers CNPJ, Série and Número Inicial. Because JTable by default rebuilds its columns
	 * from a new model, the column widths and resize flags set after the first call are not
	 * carried over to later calls.
	 */
	public void atualizaNumerosTableModel(MainGuiController guiCtrl) {
		table.setModel(new DefaultTableModel(
				guiCtrl.getNumerosIniciaisTableModel(), new String[] { "CNPJ",
						"Série", "Número Inicial" }) {
			// One flag per column, all false, so no cell can be edited in place; changes go
			// through the Série and Número inicial fields and the Aplicar button.
			boolean[] columnEditables = new boolean[] { false, // cnpj
					false, // serie
					false // numero inicial
			};

			// Column indexes here run from 0 to 2, matching the three headers and the three flags.
			public boolean isCellEditable(int row, int column) {
				return columnEditables[column];
			}
		});
	}

	/**
	 * Calls SendLog, SendLogger and SendLogLastDay in that order on one TspdAmazonS3; an exception
	 * in any of them is printed and swallowed, so the calls after it are skipped but the caller
	 * continues. Used at startup and just before finalizarNeverStop exits.
	 */
	private void sendLog() {
		try {
			TspdAmazonS3 amazonS3Log = new TspdAmazonS3();
			amazonS3Log.SendLog();
			amazonS3Log.SendLogger();
			amazonS3Log.SendLogLastDay();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Creates a TspdSchedulerS3 and calls newSchedule once; initialize calls it only at startup
	 * and outside JUnit runs.
	 */
	private void initSchedulerS3(){
		TspdSchedulerS3 scheduler = new TspdSchedulerS3(); 
		scheduler.newSchedule();
	}
	
	/**
	 * Initialize the contents of the frame.
	 */
	private void initialize() {	
		// The whole window depends on isNeverStopRunning("neverstop.lock") returning true. If it
		// returns false, nothing is built and mainGUI stays null. If it throws
		// EspdNeverStopExecutandoException, the message is shown and the process exits with status
		// 0.
		try {
			if (new TspdNeverStopLocker().isNeverStopRunning("neverstop.lock")) {
				// Runs before initializeGUI, so any change it makes to the properties file or its
				// backup is in place before the window-opened handler calls guiCtrl.loadConfig.
				TspdUtils.recuperaArquivoNsConfig(TspdConfiguracao.ARQUIVOPROPERTIES, TspdConfiguracao.ARQUIVOPROPERTIESBACKUP);
				initializeGUI();
				// Skipped under JUnit, so tests never send logs or start the scheduler; outside
				// tests any exception from either call is printed and does not stop startup.
				if(!isTestClass) {
					try {
						sendLog();
						initSchedulerS3();
					} catch (Exception e) {
						e.printStackTrace();
					}	
				}
			}
		} catch (EspdNeverStopExecutandoException e) {
			// mainGUI has not been created at this point, so the dialog has no owner frame.
			JOptionPane.showMessageDialog(mainGUI,e.getMessage());
			System.exit(0);
		}		
	}
	
    /**
     * Only hides the window when both the auto-activate and start-minimized boxes are checked and
     * the platform supports a system tray. It reads the checkbox states, so it has to run after
     * guiCtrl.loadConfig has filled them, which is the order used in windowOpened.
     */
    public void minimizarParaTray() {    	
        if(chckbxAtivarAutomaticamente.isSelected() && chckbxIniciarMinimizado.isSelected()) {        	
        	if(SystemTray.isSupported()) {
        		TspdTrayNeverStop.createTray(mainGUI,guiCtrl,btnAtivar);
        		mainGUI.setVisible(false);
        	}	        	
        }    	
    }
    
    /**
     * Used when no system tray exists. Nothing happens unless the security password check passes
     * and the user answers YES, which JOptionPane reports as 0. Then it logs, sends the logs,
     * forces the button to Desativar and calls comandoBotao, calls Defrag on a new
     * TspdCleanUpDataBase and exits with status 0.
     */
    private void finalizarNeverStop(MainGuiController guiCtrl, JButton btnAtivar) {
    	if(guiCtrl.isSenhaSegurancaValida()) {
			if (JOptionPane.showConfirmDialog(null, "Deseja realmente finalizar o Manager Neverstop?", null, JOptionPane.YES_NO_OPTION) == 0) {
				TspdLog.log("MainGUI", "Manager NeverStop finalizado pela interface Desktop.", Level.INFO);
				sendLog();
				btnAtivar.setText("Desativar");
				guiCtrl.comandoBotao(btnAtivar);
				new TspdCleanUpDataBase().Defrag();
				System.exit(0);
			}
		}    	
    }
	
	/**
	 * Initialize the contents of the frame.
	 */
	private void initializeGUI() {
		// The frame is not resizable, and closing it does nothing by itself; the window listener
		// below decides between hiding to the tray and shutting down.
		mainGUI = new JFrame();
		mainGUI.setLocationByPlatform(true);
		mainGUI.setResizable(false);
		mainGUI.setTitle("Zalbetix NeverStop");
		mainGUI.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
		// Created before any component, so during its constructor every getter of this class still
		// returns null.
		guiCtrl = new MainGuiController(this);

		// Only used to attach the Log tab's text area as an appender further down.
		TspdLog log = new TspdLog();

		pnlNeverstop = new JPanel();
		// Makes pnlNeverstop fill the content pane, with a preferred size of 640 by 465 that can
		// grow without limit.
		GroupLayout groupLayout = new GroupLayout(mainGUI.getContentPane());
		groupLayout.setHorizontalGroup(
			groupLayout.createParallelGroup(Alignment.TRAILING)
				.addComponent(pnlNeverstop, Alignment.LEADING, GroupLayout.DEFAULT_SIZE, 640, Short.MAX_VALUE)
		);
		groupLayout.setVerticalGroup(
			groupLayout.createParallelGroup(Alignment.TRAILING)
				.addGroup(Alignment.LEADING, groupLayout.createSequentialGroup()
					.addComponent(pnlNeverstop, GroupLayout.DEFAULT_SIZE, 465, Short.MAX_VALUE)
					.addGap(0))
		);
		
		btnAtivar = new JButton("Ativar");
		// A click goes through eventButton, which checks the security password and the properties
		// before activating.
		btnAtivar.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				eventButton(btnAtivar);
			}
		});
		
	    // Closing the window behaves like the Fechar button: it hides to the tray when one is
	    // supported and otherwise asks to end the program through finalizarNeverStop.
	    mainGUI.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent winEvt) {
            	if(SystemTray.isSupported()) {
            		TspdTrayNeverStop.createTray(mainGUI,guiCtrl,btnAtivar);
            		mainGUI.setVisible(false);
            	} else {
            		finalizarNeverStop(guiCtrl,btnAtivar);
            	}      		            	        		
            }
            
            @Override
            public void windowOpened(WindowEvent winEvt) {
            	guiCtrl.loadConfig();
            	minimizarParaTray();
            	try {
					// Auto-activate without start-minimized goes through the progress frame in
					// trataAtivacaoNeverstop. With start-minimized it starts the thread and calls
					// comandoBotao directly, since the window may already be hidden. If
					// auto-activate is off, nothing is started.
					if (TspdConfigNeverStop.isAtivarAutomaticamente() && !TspdConfigNeverStop.isIniciarMinimizado()) {
							trataAtivacaoNeverstop();							
					}else if(TspdConfigNeverStop.isAtivarAutomaticamente() && TspdConfigNeverStop.isIniciarMinimizado()){
						TspdInitializeThread threadInitializer = new TspdInitializeThread();
						threadInitializer.start();
						guiCtrl.comandoBotao(btnAtivar);
					}
				} finally {
					super.windowActivated(winEvt);
				}
            }           
           });
	    
	    // Whenever MainThread reports that NeverStop must be deactivated, the button text is
	    // forced to Desativar before comandoBotao, so the controller sees the button in its
	    // deactivate state whatever it showed before.
	    MainThread.addListener(new TspdDesativaNeverStopListener() {			
			@Override
			public void desativarNeverStop() {
				btnAtivar.setText("Desativar");
				guiCtrl.comandoBotao(btnAtivar);
			}
		});	    
	    
	    btnAtivar.setFont(new Font("Arial", Font.PLAIN, 11));
		
		btnSalvar = new JButton("Salvar Configurações");
		btnSalvar.setFont(new Font("Tahoma", Font.PLAIN, 11));

		chckbxObterConfiguraesDo = new JCheckBox("Obter configurações do Manager eDoc");
		chckbxObterConfiguraesDo.setFont(new Font("Tahoma", Font.PLAIN, 11));
		
		
		URI uri = null;
		try {
			uri = new URI("http://kb.example/base-de-conhecimento/post/manual");
		} catch (URISyntaxException e) {
			TspdLog.log("MainGUI", Level.WARN, TspdConstMessages.ERRO_MAINGUI_DESKTOP, e.getMessage());
		}
		
		// Abas
		JTabbedPane tabbedPane = new JTabbedPane(JTabbedPane.TOP);
		tabbedPane.setFont(new Font("Tahoma", Font.PLAIN, 11));
		tabbedPane.setBorder(null);
		
		// Log
		JScrollPane scrollPanelLog = new JScrollPane();
		// The Log tab is added first, so it is the tab selected when the window opens.
		tabbedPane.addTab("Log", null, scrollPanelLog, null);
		
		// Read-only and line-wrapped; the log entries reach it through the appender set two lines
		// below, not through this class.
		JTextArea logPanel = new JTextArea();		
		logPanel.setLineWrap(true);
		logPanel.setEditable(false);
		logPanel.setFont(new Font("Arial", Font.PLAIN,13));
		scrollPanelLog.setViewportView(logPanel);
		
		log.setAppender(logPanel);

		// Tab holding two bordered panels: the NeverStop server settings above and the eDoc server
		// settings below.
		JPanel configuracaoServidoresPanel = new JPanel();
		tabbedPane.addTab("Configurações dos Servidores", null, configuracaoServidoresPanel, null);
		
		JPanel configNeverstopPanel = new JPanel();
		configNeverstopPanel.setBorder(new LineBorder(new Color(0, 0, 0)));
		
		JPanel configEdocPanel = new JPanel();
		configEdocPanel.setBorder(new LineBorder(new Color(0, 0, 0)));
		
		JLabel lblConfiguraoManagerEdoc = new JLabel("Manager eDoc");
		lblConfiguraoManagerEdoc.setFont(new Font("Tahoma", Font.PLAIN, 12));
		lblConfiguraoManagerEdoc.setForeground(Color.BLUE);
		
		JLabel lblServidor = new JLabel("Servidor:");
		lblServidor.setFont(new Font("Tahoma", Font.PLAIN, 11));
		lblServidor
				.setToolTipText("Endereço para comunicação com o servidor Manager eDoc. Ex: localhost");
		
		txtServidorEdoc = new JTextField();
		txtServidorEdoc.setFont(new Font("Tahoma", Font.PLAIN, 11));
		txtServidorEdoc.setColumns(10);
		
		JLabel lblPorta = new JLabel("Porta:");
		lblPorta.setFont(new Font("Tahoma", Font.PLAIN, 11));
		lblPorta
				.setToolTipText("Porta para comunicação com o servidor Manager eDoc. Ex: 8082");
		
		txtPortaEdoc = new JTextField();
		txtPortaEdoc.setFont(new Font("Tahoma", Font.PLAIN, 11));
		txtPortaEdoc.setColumns(10);
		
		JLabel lblCNPJ = new JLabel("CNPJ:");
		lblCNPJ.setFont(new Font("Tahoma", Font.PLAIN, 11));
		lblCNPJ.setToolTipText("CNPJ da empresa cadastrada");
		
		txtCNPJEdoc = new JTextField();
		txtCNPJEdoc.setFont(new Font("Tahoma", Font.PLAIN, 11));
		txtCNPJEdoc.setColumns(10);
		
		txtGrupoEdoc = new JTextField();
		txtGrupoEdoc.setFont(new Font("Tahoma", Font.PLAIN, 11));
		txtGrupoEdoc.setColumns(10);
		
		JLabel lblGrupo = new JLabel("Grupo:");
		lblGrupo.setFont(new Font("Tahoma", Font.PLAIN, 11));
		lblGrupo.setToolTipText("Grupo do eDoc em que a empresa pertence");
		
		JLabel lblUsuario = new JLabel("Usuário:");
		lblUsuario.setFont(new Font("Tahoma", Font.PLAIN, 11));
		lblUsuario
				.setToolTipText("Usuário cadastrado no eDoc. Ex: Admin");
		
		txtUsuarioEdoc = new JTextField();
		txtUsuarioEdoc.setFont(new Font("Tahoma", Font.PLAIN, 11));
		txtUsuarioEdoc.setColumns(10);
		
		JLabel lblSenha = new JLabel("Senha:");
		lblSenha.setFont(new Font("Tahoma", Font.PLAIN, 11));
		lblSenha
				.setToolTipText("Senha do usuário cadastrado no  eDoc.  Ex. 123mudar");
		
		txtSenhaEdoc = new JPasswordField();
		txtSenhaEdoc.setFont(new Font("Tahoma", Font.PLAIN, 11));
		
		JLabel lblHttps = new JLabel("HTTPS:");
		lblHttps.setFont(new Font("Tahoma", Font.PLAIN, 11));
		lblHttps
				.setToolTipText("Indica se irá usar HTTPS (comunicação criptografada) para a comunicação com o Edoc");
		
		chkHttps = new JCheckBox("");
		
		JLabel lblTimeoutInMs = new JLabel("Timeout (ms):");
		lblTimeoutInMs.setFont(new Font("Tahoma", Font.PLAIN, 11));
		lblTimeoutInMs
				.setToolTipText("Tempo máximo de espera da resposta do Manager (em milisegundos), caso seja ultrapassado o Neverstop entrará em contingência offline.");
		
		// The same tooltip as the label: the value is a timeout in milliseconds, and going over it
		// puts NeverStop into offline contingency.
		timeoutEdocText = new JTextField();
		timeoutEdocText
				.setToolTipText("Tempo máximo de espera da resposta do Manager (em milisegundos), caso seja ultrapassado o Neverstop entrará em contingência offline.");
		timeoutEdocText.setFont(new Font("Tahoma", Font.PLAIN, 11));
		timeoutEdocText.setColumns(10);
		
		btnVerificarAutenticao = new JButton("Verificar autenticação");
		// Reads the group, the user and the password as typed, without saving them first;
		// String.valueOf turns the password's char array into its text.
		btnVerificarAutenticao.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				guiCtrl.verifyAutentication(txtGrupoEdoc.getText(), txtUsuarioEdoc.getText(), String.valueOf(txtSenhaEdoc.getPassword()));
			}
		});
		
		// Aligns the eDoc labels and fields in four columns: labels, left-hand fields, the second
		// labels (CNPJ, Senha, HTTPS, Porta) and right-hand fields, with the HTTPS box and the
		// verify button sharing the last row.
		GroupLayout gl_configuracaoEdocPanel = new GroupLayout(configEdocPanel);
		gl_configuracaoEdocPanel.setHorizontalGroup(
			gl_configuracaoEdocPanel.createParallelGroup(Alignment.TRAILING)
				.addGroup(gl_configuracaoEdocPanel.createSequentialGroup()
					.addContainerGap()
					.addGroup(gl_configuracaoEdocPanel.createParallelGroup(Alignment.LEADING)
						.addGroup(gl_configuracaoEdocPanel.createSequentialGroup()
							.addGroup(gl_configuracaoEdocPanel.createParallelGroup(Alignment.LEADING)
								.addComponent(lblGrupo, GroupLayout.PREFERRED_SIZE, 44, GroupLayout.PREFERRED_SIZE)
								.addComponent(lblUsuario, GroupLayout.PREFERRED_SIZE, 44, GroupLayout.PREFERRED_SIZE)
								.addComponent(lblServidor)
								.addComponent(lblTimeoutInMs))
							.addGap(6)
							.addGroup(gl_configuracaoEdocPanel.createParallelGroup(Alignment.TRAILING)
								.addComponent(txtServidorEdoc, Alignment.LEADING, GroupLayout.DEFAULT_SIZE, 188, Short.MAX_VALUE)
								.addComponent(txtGrupoEdoc, GroupLayout.DEFAULT_SIZE, 188, Short.MAX_VALUE)
								.addComponent(txtUsuarioEdoc, Alignment.LEADING, GroupLayout.DEFAULT_SIZE, 188, Short.MAX_VALUE)
								.addComponent(timeoutEdocText, GroupLayout.DEFAULT_SIZE, 188, Short.MAX_VALUE))
							.addGroup(gl_configuracaoEdocPanel.createParallelGroup(Alignment.LEADING)
								.addGroup(gl_configuracaoEdocPanel.createSequentialGroup()
									.addGap(27)
									.addGroup(gl_configuracaoEdocPanel.createParallelGroup(Alignment.TRAILING)
										.addGroup(gl_configuracaoEdocPanel.createSequentialGroup()
											.addComponent(lblCNPJ)
											.addGap(28))
										.addGroup(gl_configuracaoEdocPanel.createSequentialGroup()
											.addGroup(gl_configuracaoEdocPanel.createParallelGroup(Alignment.LEADING)
												.addComponent(lblHttps)
												.addComponent(lblSenha, GroupLayout.PREFERRED_SIZE, 44, GroupLayout.PREFERRED_SIZE))
											.addGap(18))))
								.addGroup(gl_configuracaoEdocPanel.createSequentialGroup()
									.addGap(29)
									.addComponent(lblPorta, GroupLayout.PREFERRED_SIZE, 40, GroupLayout.PREFERRED_SIZE)))
							.addGap(18)
							.addGroup(gl_configuracaoEdocPanel.createParallelGroup(Alignment.LEADING)
								.addComponent(txtPortaEdoc, GroupLayout.DEFAULT_SIZE, 245, Short.MAX_VALUE)
								.addComponent(txtSenhaEdoc, GroupLayout.DEFAULT_SIZE, 245, Short.MAX_VALUE)
								.addComponent(txtCNPJEdoc, Alignment.TRAILING, GroupLayout.DEFAULT_SIZE, 245, Short.MAX_VALUE)
								.addGroup(gl_configuracaoEdocPanel.createSequentialGroup()
									.addComponent(chkHttps)
									.addPreferredGap(ComponentPlacement.RELATED, 111, Short.MAX_VALUE)
									.addComponent(btnVerificarAutenticao))))
						.addComponent(lblConfiguraoManagerEdoc))
					.addContainerGap())
		);
		gl_configuracaoEdocPanel.setVerticalGroup(
			gl_configuracaoEdocPanel.createParallelGroup(Alignment.LEADING)
				.addGroup(gl_configuracaoEdocPanel.createSequentialGroup()
					.addContainerGap()
					.addComponent(lblConfiguraoManagerEdoc)
					.addPreferredGap(ComponentPlacement.UNRELATED)
					.addGroup(gl_configuracaoEdocPanel.createParallelGroup(Alignment.BASELINE)
						.addComponent(lblServidor)
						.addComponent(lblPorta)
						.addComponent(txtPortaEdoc, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
						.addComponent(txtServidorEdoc, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
					.addPreferredGap(ComponentPlacement.RELATED)
					.addGroup(gl_configuracaoEdocPanel.createParallelGroup(Alignment.TRAILING)
						.addComponent(txtCNPJEdoc, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
						.addGroup(gl_configuracaoEdocPanel.createParallelGroup(Alignment.BASELINE)
							.addComponent(txtGrupoEdoc, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
							.addComponent(lblCNPJ)
							.addComponent(lblGrupo)))
					.addGap(6)
					.addGroup(gl_configuracaoEdocPanel.createParallelGroup(Alignment.TRAILING)
						.addGroup(gl_configuracaoEdocPanel.createParallelGroup(Alignment.BASELINE)
							.addComponent(lblUsuario)
							.addComponent(txtUsuarioEdoc, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
						.addGroup(gl_configuracaoEdocPanel.createParallelGroup(Alignment.BASELINE)
							.addComponent(txtSenhaEdoc, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
							.addComponent(lblSenha)))
					.addPreferredGap(ComponentPlacement.RELATED)
					.addGroup(gl_configuracaoEdocPanel.createParallelGroup(Alignment.LEADING)
						.addGroup(gl_configuracaoEdocPanel.createParallelGroup(Alignment.BASELINE)
							.addComponent(timeoutEdocText, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
							.addComponent(lblTimeoutInMs)
							.addComponent(lblHttps))
						.addGroup(gl_configuracaoEdocPanel.createParallelGroup(Alignment.TRAILING)
							.addComponent(btnVerificarAutenticao)
							.addComponent(chkHttps)))
					.addContainerGap(51, Short.MAX_VALUE))
		);
		// Turning on automatic gaps affects how the group above is laid out; it only takes effect
		// once the layout is installed on the panel on the next line.
		gl_configuracaoEdocPanel.setAutoCreateGaps(true);
		configEdocPanel.setLayout(gl_configuracaoEdocPanel);
		// Stacks the NeverStop panel, which can grow from 194 pixels, above the eDoc panel, which
		// is fixed at 189 pixels high.
		GroupLayout gl_panelServidores = new GroupLayout(configuracaoServidoresPanel);
		gl_panelServidores.setHorizontalGroup(
			gl_panelServidores.createParallelGroup(Alignment.TRAILING)
				.addGroup(gl_panelServidores.createSequentialGroup()
					.addContainerGap()
					.addGroup(gl_panelServidores.createParallelGroup(Alignment.LEADING)
						.addComponent(configEdocPanel, Alignment.TRAILING, GroupLayout.DEFAULT_SIZE, 610, Short.MAX_VALUE)
						.addComponent(configNeverstopPanel, GroupLayout.DEFAULT_SIZE, 610, Short.MAX_VALUE))
					.addContainerGap())
		);
		gl_panelServidores.setVerticalGroup(
			gl_panelServidores.createParallelGroup(Alignment.LEADING)
				.addGroup(Alignment.TRAILING, gl_panelServidores.createSequentialGroup()
					.addGap(17)
					.addComponent(configNeverstopPanel, GroupLayout.DEFAULT_SIZE, 194, Short.MAX_VALUE)
					.addPreferredGap(ComponentPlacement.UNRELATED)
					.addComponent(configEdocPanel, GroupLayout.PREFERRED_SIZE, 189, GroupLayout.PREFERRED_SIZE)
					.addContainerGap())
		);
		
		txtServidorNS = new JTextField();
		txtServidorNS.setFont(new Font("Tahoma", Font.PLAIN, 11));
		txtServidorNS.setColumns(10);		

		JLabel lblServidorns = new JLabel("Servidor:");
		lblServidorns.setFont(new Font("Tahoma", Font.PLAIN, 11));
		lblServidorns
				.setToolTipText("Endereço para comunicação com o servidor Manager NeverStop. Ex: localhost");
		
		JLabel lblConfiguraoManagerNeverstop = new JLabel("Manager NeverStop");
		lblConfiguraoManagerNeverstop.setFont(new Font("Tahoma", Font.PLAIN, 12));
		lblConfiguraoManagerNeverstop.setForeground(Color.BLUE);
		
		JLabel lblPortans = new JLabel("Porta:");
		lblPortans.setFont(new Font("Tahoma", Font.PLAIN, 11));
		lblPortans
				.setToolTipText("Porta para comunicação com o servidor Manager NeverStop. Ex: 8083");
		
		txtPortaNS = new JTextField();
		txtPortaNS.setFont(new Font("Tahoma", Font.PLAIN, 11));
		txtPortaNS.setColumns(10);
		
		JLabel lblDiretrioDeMonitoramento = new JLabel(
				"Diretório de monitoramento:");
		lblDiretrioDeMonitoramento.setFont(new Font("Tahoma", Font.PLAIN, 11));
		lblDiretrioDeMonitoramento
				.setToolTipText("Diretório para monitoramento dos arquivos de integração.");
		
		txtDiretorioMonitorar = new JTextField();
		txtDiretorioMonitorar
				.setToolTipText("Diretório para monitoramento dos arquivos de integração.");
		txtDiretorioMonitorar.setFont(new Font("Tahoma", Font.PLAIN, 11));
		txtDiretorioMonitorar.setColumns(10);
		
		JLabel lblDelimitadordecampo = new JLabel("Delimitador de campo:");
		lblDelimitadordecampo.setFont(new Font("Tahoma", Font.PLAIN, 11));
		lblDelimitadordecampo
				.setToolTipText("Caracter que delimita os campos do retorno. Ex: “,”  (Deve ser o mesmo do Manager Edoc )");
		
		txtDelimitadorCampo = new JTextField();
		txtDelimitadorCampo.setFont(new Font("Tahoma", Font.PLAIN, 11));
		txtDelimitadorCampo.setColumns(10);
		
		JLabel lblDelimitadordelinha = new JLabel("Delimitador de linha:");
		lblDelimitadordelinha.setFont(new Font("Tahoma", Font.PLAIN, 11));
		lblDelimitadordelinha
				.setToolTipText("Caracter que delimita as linhas do retorno. Ex:  “\\n” ( Deve ser o mesmo do Manager Edoc)");
		
		txtDelimitadorLinha = new JTextField();
		txtDelimitadorLinha.setFont(new Font("Tahoma", Font.PLAIN, 11));
		txtDelimitadorLinha.setColumns(10);
		
		JLabel lblPeriodoDeMonitoramento = new JLabel("Período de monitoramento de pasta (ms)");
		lblPeriodoDeMonitoramento.setFont(new Font("Tahoma", Font.PLAIN, 11));
		lblPeriodoDeMonitoramento.setToolTipText("De quanto em quanto tempo irá verificar as pastas monitoradas à procura de arquivos (em milisegundos)");
		
		txtPeriodoMonitoramentoPasta = new JTextField();
		txtPeriodoMonitoramentoPasta.setToolTipText("De quanto em quanto tempo irá verificar as pastas monitoradas à procura de arquivos (em milisegundos)");
		txtPeriodoMonitoramentoPasta.setFont(new Font("Tahoma", Font.PLAIN, 11));
		txtPeriodoMonitoramentoPasta.setColumns(10);
		
		JLabel lblPeriodoDeSincronizao = new JLabel("Período de sincronização (ms)");
		lblPeriodoDeSincronizao.setFont(new Font("Tahoma", Font.PLAIN, 11));
		lblPeriodoDeSincronizao.setToolTipText("De quanto em quanto tempo irá tentar sincronizar/resolver as notas que estão em contingência no neverstop com o Manager (em milisegundos)");
		
		txtPeriodoSincronizacao = new JTextField();
		txtPeriodoSincronizacao.setToolTipText("De quanto em quanto tempo irá tentar sincronizar/resolver as notas que estão em contingência no neverstop com o Manager (em milisegundos)");
		txtPeriodoSincronizacao.setFont(new Font("Tahoma", Font.PLAIN, 11));
		txtPeriodoSincronizacao.setColumns(10);
		
		// Read-only field, shown next to the ID label, whose contents are only set through
		// getTxtToken.
		txtToken = new JTextField();
		txtToken.setFont(new Font("Tahoma", Font.PLAIN, 11));
		txtToken.setEditable(false);
		txtToken.setColumns(10);
		
		JLabel lblId = new JLabel("ID:");
		// This tooltip repeats the port hint used by the NeverStop Porta label.
		lblId.setToolTipText("Porta para comunicação com o servidor Manager NeverStop. Ex: 8083");
		lblId.setFont(new Font("Tahoma", Font.PLAIN, 11));
		// Puts server and port on the first row, the field and line delimiters on the second, then
		// the monitored directory, the polling period and finally the sync period with the ID
		// field on the same row.
		GroupLayout gl_configNeverstopPanel = new GroupLayout(
				configNeverstopPanel);
		gl_configNeverstopPanel.setHorizontalGroup(
			gl_configNeverstopPanel.createParallelGroup(Alignment.LEADING)
				.addGroup(gl_configNeverstopPanel.createSequentialGroup()
					.addContainerGap()
					.addGroup(gl_configNeverstopPanel.createParallelGroup(Alignment.LEADING)
						.addGroup(gl_configNeverstopPanel.createSequentialGroup()
							.addGroup(gl_configNeverstopPanel.createParallelGroup(Alignment.LEADING)
								.addGroup(gl_configNeverstopPanel.createSequentialGroup()
									.addComponent(lblServidorns)
									.addPreferredGap(ComponentPlacement.UNRELATED)
									.addComponent(txtServidorNS, GroupLayout.DEFAULT_SIZE, 240, Short.MAX_VALUE))
								.addGroup(gl_configNeverstopPanel.createSequentialGroup()
									.addComponent(lblDelimitadordecampo)
									.addGap(18)
									.addComponent(txtDelimitadorCampo, GroupLayout.DEFAULT_SIZE, 168, Short.MAX_VALUE)))
							.addGap(38)
							.addGroup(gl_configNeverstopPanel.createParallelGroup(Alignment.LEADING)
								.addComponent(lblPortans, GroupLayout.PREFERRED_SIZE, 40, GroupLayout.PREFERRED_SIZE)
								.addComponent(lblDelimitadordelinha, GroupLayout.PREFERRED_SIZE, 128, GroupLayout.PREFERRED_SIZE))
							.addPreferredGap(ComponentPlacement.UNRELATED)
							.addGroup(gl_configNeverstopPanel.createParallelGroup(Alignment.LEADING)
								.addComponent(txtDelimitadorLinha, GroupLayout.DEFAULT_SIZE, 142, Short.MAX_VALUE)
								.addComponent(txtPortaNS, 0, 0, Short.MAX_VALUE)))
						.addGroup(gl_configNeverstopPanel.createSequentialGroup()
							.addGroup(gl_configNeverstopPanel.createParallelGroup(Alignment.LEADING)
								.addComponent(lblPeriodoDeMonitoramento)
								.addComponent(lblDiretrioDeMonitoramento, GroupLayout.PREFERRED_SIZE, 139, GroupLayout.PREFERRED_SIZE))
							.addPreferredGap(ComponentPlacement.RELATED)
							.addGroup(gl_configNeverstopPanel.createParallelGroup(Alignment.LEADING)
								.addComponent(txtDiretorioMonitorar, GroupLayout.DEFAULT_SIZE, 413, Short.MAX_VALUE)
								.addComponent(txtPeriodoMonitoramentoPasta, GroupLayout.DEFAULT_SIZE, 413, Short.MAX_VALUE)
								.addGroup(gl_configNeverstopPanel.createSequentialGroup()
									.addComponent(txtPeriodoSincronizacao, GroupLayout.PREFERRED_SIZE, 97, GroupLayout.PREFERRED_SIZE)
									.addPreferredGap(ComponentPlacement.RELATED, 51, Short.MAX_VALUE)
									.addComponent(lblId, GroupLayout.PREFERRED_SIZE, 15, GroupLayout.PREFERRED_SIZE)
									.addGap(10)
									.addComponent(txtToken, GroupLayout.PREFERRED_SIZE, 240, GroupLayout.PREFERRED_SIZE))))
						.addComponent(lblConfiguraoManagerNeverstop)
						.addComponent(lblPeriodoDeSincronizao))
					.addContainerGap())
		);
		gl_configNeverstopPanel.setVerticalGroup(
			gl_configNeverstopPanel.createParallelGroup(Alignment.LEADING)
				.addGroup(gl_configNeverstopPanel.createSequentialGroup()
					.addGap(5)
					.addComponent(lblConfiguraoManagerNeverstop)
					.addPreferredGap(ComponentPlacement.RELATED)
					.addGroup(gl_configNeverstopPanel.createParallelGroup(Alignment.BASELINE, false)
						.addComponent(txtServidorNS, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
						.addComponent(lblServidorns)
						.addComponent(txtPortaNS, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
						.addComponent(lblPortans))
					.addPreferredGap(ComponentPlacement.RELATED)
					.addGroup(gl_configNeverstopPanel.createParallelGroup(Alignment.LEADING)
						.addGroup(gl_configNeverstopPanel.createParallelGroup(Alignment.BASELINE)
							.addComponent(lblDelimitadordecampo, GroupLayout.PREFERRED_SIZE, 16, GroupLayout.PREFERRED_SIZE)
							.addComponent(txtDelimitadorCampo, GroupLayout.PREFERRED_SIZE, 22, GroupLayout.PREFERRED_SIZE))
						.addGroup(gl_configNeverstopPanel.createParallelGroup(Alignment.BASELINE)
							.addComponent(lblDelimitadordelinha, GroupLayout.PREFERRED_SIZE, 16, GroupLayout.PREFERRED_SIZE)
							.addComponent(txtDelimitadorLinha, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)))
					.addPreferredGap(ComponentPlacement.RELATED)
					.addGroup(gl_configNeverstopPanel.createParallelGroup(Alignment.BASELINE)
						.addComponent(lblDiretrioDeMonitoramento)
						.addComponent(txtDiretorioMonitorar, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
					.addPreferredGap(ComponentPlacement.RELATED)
					.addGroup(gl_configNeverstopPanel.createParallelGroup(Alignment.BASELINE)
						.addComponent(lblPeriodoDeMonitoramento)
						.addComponent(txtPeriodoMonitoramentoPasta, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
					.addPreferredGap(ComponentPlacement.RELATED)
					.addGroup(gl_configNeverstopPanel.createParallelGroup(Alignment.LEADING)
						.addGroup(gl_configNeverstopPanel.createParallelGroup(Alignment.BASELINE)
							.addComponent(lblPeriodoDeSincronizao)
							.addComponent(txtPeriodoSincronizacao, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
						.addGroup(gl_configNeverstopPanel.createSequentialGroup()
							.addGap(3)
							.addComponent(lblId))
						.addComponent(txtToken, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)))
		);
		configNeverstopPanel.setLayout(gl_configNeverstopPanel);
		
		configuracaoServidoresPanel.setLayout(gl_panelServidores);

		// Unlike the other tabs, this one uses absolute bounds, so each component below sets its
		// own position and size.
		JPanel configImpressaoPanel = new JPanel();
		tabbedPane.addTab("Configurações de Impressão", null, configImpressaoPanel, null);
		
		JLabel lblDiretrioDeExportao = new JLabel("Diretório de exportação:");
		lblDiretrioDeExportao.setBounds(10, 14, 118, 14);
		lblDiretrioDeExportao.setFont(new Font("Tahoma", Font.PLAIN, 11));
		lblDiretrioDeExportao
				.setToolTipText("O diretório onde será colocado os arquivos de impressão. Pode ser um caminho relativo, em relação ao caminho de instalação do Neverstop");
		
		diretorioExportacaoText = new JTextField();
		diretorioExportacaoText.setBounds(190, 11, 444, 20);
		diretorioExportacaoText.setFont(new Font("Tahoma", Font.PLAIN, 11));
		diretorioExportacaoText.setColumns(10);
		
		JLabel lblNomeDaImpressora = new JLabel("Nome da impressora:");
		lblNomeDaImpressora.setBounds(10, 40, 103, 14);
		lblNomeDaImpressora.setFont(new Font("Tahoma", Font.PLAIN, 11));
		lblNomeDaImpressora
				.setToolTipText("nome da impressora que será usada para impressão");
		
		JLabel lblIdToken = new JLabel("ID Token:");
		lblIdToken.setBounds(10, 68, 98, 14);
		lblIdToken.setFont(new Font("Tahoma", Font.PLAIN, 11));
		lblIdToken
				.setToolTipText("Identificador de CSC gerado pela SEFAZ para composição do QrCode.");
		
		idTokenText = new JTextField();
		idTokenText
				.setToolTipText("Identificador de CSC gerado pela SEFAZ para composição do QrCode.");
		idTokenText.setBounds(190, 65, 138, 20);
		idTokenText.setFont(new Font("Tahoma", Font.PLAIN, 11));
		idTokenText.setColumns(10);
		
		JLabel lblTokenCsc = new JLabel("Token (CSC):");
		lblTokenCsc.setBounds(10, 94, 132, 14);
		lblTokenCsc.setFont(new Font("Tahoma", Font.PLAIN, 11));
		lblTokenCsc
				.setToolTipText("Código de segurança do contribuinte (CSC) gerado pela SEFAZ para composição do QrCode.");
		
		JLabel lblQuantidadeDeCpias = new JLabel("Quantidade de cópias:");
		lblQuantidadeDeCpias.setBounds(10, 120, 110, 14);
		lblQuantidadeDeCpias.setFont(new Font("Tahoma", Font.PLAIN, 11));
		lblQuantidadeDeCpias
				.setToolTipText("quantidade de cópias da impressão");
		
		JLabel lblModoDeImpresso = new JLabel("Modo de impressão:");
		lblModoDeImpresso.setBounds(10, 146, 98, 14);
		lblModoDeImpresso.setFont(new Font("Tahoma", Font.PLAIN, 11));
		lblModoDeImpresso
				.setToolTipText("Pode ser AMBOS, que imprimirá na impressora e gerará PDF; PDF, que somente gera PDF; e IMPRESSORA que somente imprime");
		
		JLabel lblTipoDoPapel = new JLabel("Tipo do papel:");
		lblTipoDoPapel.setBounds(325, 146, 68, 14);
		lblTipoDoPapel.setFont(new Font("Tahoma", Font.PLAIN, 11));
		lblTipoDoPapel.setToolTipText("Poder ser A4, 58mm ou padrão");
		
		JLabel lblExibirDetalhes = new JLabel("Exibir detalhes na DANFCE:");
		lblExibirDetalhes.setBounds(10, 238, 167, 14);
		lblExibirDetalhes.setFont(new Font("Tahoma", Font.PLAIN, 11));
		lblExibirDetalhes
				.setToolTipText("Indica se a DANFCE irá ser impressa com o detalhamento especificado no manual do contribuinte da NFCe. Ex: Os itens da nota fazem parte do detalhamento.");
		
		JLabel lblLogotipoDoEmitente = new JLabel("Logotipo do emitente:");
		lblLogotipoDoEmitente.setBounds(10, 171, 118, 14);
		lblLogotipoDoEmitente.setFont(new Font("Tahoma", Font.PLAIN, 11));
		lblLogotipoDoEmitente
				.setToolTipText("caminho da imagem de logotipo do emitente para a impressão do DANFCE");
		
		JLabel lblMargemDoTopo = new JLabel("Margem do topo:");
		lblMargemDoTopo.setBounds(10, 193, 118, 14);
		lblMargemDoTopo.setFont(new Font("Tahoma", Font.PLAIN, 11));
		lblMargemDoTopo
				.setToolTipText("Número que representa a margem do topo na DANFCE em milímetros.");
		
		JLabel lblMargemDaEsquerda = new JLabel("Margem da esquerda:");
		lblMargemDaEsquerda.setBounds(290, 193, 118, 14);
		lblMargemDaEsquerda.setFont(new Font("Tahoma", Font.PLAIN, 11));
		lblMargemDaEsquerda
				.setToolTipText("Número que representa a margem da esquerda na DANFCE em milímetros.");
		
		qtdeCopiasText = new JTextField();
		qtdeCopiasText.setBounds(190, 117, 138, 20);
		qtdeCopiasText.setFont(new Font("Tahoma", Font.PLAIN, 11));
		qtdeCopiasText.setColumns(10);
		
		logotipoText = new JTextField();
		logotipoText.setBounds(190, 168, 417, 20);
		logotipoText.setFont(new Font("Tahoma", Font.PLAIN, 11));
		logotipoText.setColumns(10);
		
		margemTopoText = new JTextField();
		margemTopoText
				.setToolTipText("Número que representa a margem do topo na DANFCE em milímetros.");
		margemTopoText.setBounds(190, 190, 86, 20);
		margemTopoText.setFont(new Font("Tahoma", Font.PLAIN, 11));
		margemTopoText.setColumns(10);
		
		margemEsquerdaText = new JTextField();
		margemEsquerdaText
				.setToolTipText("Número que representa a margem da esquerda na DANFCE em milímetros.");
		margemEsquerdaText.setBounds(409, 190, 86, 20);
		margemEsquerdaText.setFont(new Font("Tahoma", Font.PLAIN, 11));
		margemEsquerdaText.setColumns(10);
		
		modoImpressaoCb = new JComboBox();
		// Fires for both the deselected old item and the newly selected item, so one change runs
		// it twice and the last event wins. For example, going from PDF to ESCPOS first resets the
		// template and RTM path for the deselected PDF and hides the ESC/POS panel, then on
		// non-Unix systems shows it again for ESCPOS.
		modoImpressaoCb.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent e) {
				// ESCPOS only changes the screen, and only on non-Unix systems; on Unix the state
				// left by the deselection event stays.
				if(e.getItem().equals("ESCPOS")) {
					if(!TspdUtils.isUnixSystem()) {
						guiCtrl.configuraTelaEscPos(true);
						guiCtrl.habilitaBotoesEscPos(false);
					}					
				}else if(!e.getItem().equals("TEXTO")) {
					TspdConfigImpressao.setModeloImpressao(TspdConfiguracao.ROOTRESOURCES + "/reports/retrato.jasper");
					TspdConfigImpressao.setCamimhoRtmESCPOS(TspdCaminhoRTM.caminhoRTMPadrao);
				} else {
					TspdConfigImpressao.setModeloImpressao(TspdConfiguracao.ROOTRESOURCES + "/reports/retrato_txt.jasper");
					TspdConfigImpressao.setCamimhoRtmESCPOS(TspdCaminhoRTM.caminhoRTMTexto);
				}
				// Every item except ESCPOS, including the deselection of ESCPOS itself, puts the
				// screen back to its non-ESC/POS state.
				if(!e.getItem().equals("ESCPOS")) {
					guiCtrl.configuraTelaEscPos(false);
					guiCtrl.habilitaBotoesEscPos(true);
				}
			}
		});
		modoImpressaoCb.setBounds(190, 143, 126, 20);
		modoImpressaoCb.setFont(new Font("Tahoma", Font.PLAIN, 11));
		// The listener is attached before the model is set; the item strings here must match the
		// literals ESCPOS and TEXTO that the listener compares against.
		modoImpressaoCb.setModel(new DefaultComboBoxModel(new String[] {
				"IMPRESSORA", "PDF", "AMBOS", "TEXTO", "ESCPOS" }));
		
		tipoPapelCb = new JComboBox();
		tipoPapelCb.setBounds(398, 143, 110, 20);
		tipoPapelCb.setFont(new Font("Tahoma", Font.PLAIN, 11));
		// The paper types come straight from the TspdPaperName constants, so adding a constant
		// adds an entry.
		tipoPapelCb.setModel(new DefaultComboBoxModel(TspdPaperName.values()));
		
		detalhesChk = new JCheckBox("");
		detalhesChk
				.setToolTipText("Indica se a DANFCE irá ser impressa com o detalhamento especificado no manual do contribuinte da NFCe. Ex: Os itens da nota fazem parte do detalhamento.");
		detalhesChk.setBounds(190, 235, 21, 21);
		
		// A password field, so the CSC token is masked on screen; getTokenImpressao still exposes
		// it as a JTextField.
		tokenText = new JPasswordField();
		tokenText
				.setToolTipText("Código de segurança do contribuinte (CSC) gerado pela SEFAZ para composição do QrCode.");
		tokenText.setBounds(190, 91, 138, 20);
		tokenText.setFont(new Font("Tahoma", Font.PLAIN, 11));
		
		JLabel lblQuantidadeDeColunas = new JLabel(
				"Quantidade de colunas texto:");
		lblQuantidadeDeColunas.setBounds(10, 216, 174, 14);
		lblQuantidadeDeColunas
				.setToolTipText("Campo utilizado para a impressão em modo TEXTO. Uma coluna por caractere.");
		lblQuantidadeDeColunas.setFont(new Font("Tahoma", Font.PLAIN, 11));
		
		qtdeColunasText_1 = new JTextField();
		qtdeColunasText_1
				.setToolTipText("Campo utilizado para a impressão em modo TEXTO. Uma coluna por caractere.");
		qtdeColunasText_1.setBounds(190, 213, 86, 20);
		qtdeColunasText_1.setFont(new Font("Tahoma", Font.PLAIN, 11));
		qtdeColunasText_1.setColumns(10);
		// With a null layout the components below show only where their setBounds places them; a
		// component added without bounds has zero size.
		configImpressaoPanel.setLayout(null);
		configImpressaoPanel.add(lblNomeDaImpressora);
		configImpressaoPanel.add(lblDiretrioDeExportao);
		configImpressaoPanel.add(lblIdToken);
		configImpressaoPanel.add(lblTokenCsc);
		configImpressaoPanel.add(lblQuantidadeDeCpias);
		configImpressaoPanel.add(lblModoDeImpresso);
		configImpressaoPanel.add(lblTipoDoPapel);
		configImpressaoPanel.add(lblExibirDetalhes);
		configImpressaoPanel.add(lblMargemDaEsquerda);
		configImpressaoPanel.add(lblMargemDoTopo);
		configImpressaoPanel.add(lblLogotipoDoEmitente);
		configImpressaoPanel.add(lblQuantidadeDeColunas);
		configImpressaoPanel.add(qtdeColunasText_1);
		configImpressaoPanel.add(margemTopoText);
		configImpressaoPanel.add(margemEsquerdaText);
		configImpressaoPanel.add(detalhesChk);
		configImpressaoPanel.add(modoImpressaoCb);
		configImpressaoPanel.add(diretorioExportacaoText);
		configImpressaoPanel.add(tipoPapelCb);
		configImpressaoPanel.add(logotipoText);
		configImpressaoPanel.add(tokenText);
		configImpressaoPanel.add(qtdeCopiasText);
		configImpressaoPanel.add(idTokenText);
		
		JLabel lblImpressoAutomticaAps = new JLabel("Impressão automática após envio:");
		lblImpressoAutomticaAps.setToolTipText("indica se a DANFCE irá ser impressa com o detalhamento especificado no manual do contribuinte da NFCe");
		lblImpressoAutomticaAps.setFont(new Font("Tahoma", Font.PLAIN, 11));
		lblImpressoAutomticaAps.setBounds(10, 262, 174, 14);
		configImpressaoPanel.add(lblImpressoAutomticaAps);		
		
		impressaoAutomaticaChk = new JCheckBox("");
		impressaoAutomaticaChk.setBounds(190, 259, 21, 21);
		configImpressaoPanel.add(impressaoAutomaticaChk);
		
		impressorasCb = new JComboBox();
		impressorasCb.setBounds(190, 37, 182, 20);
		configImpressaoPanel.add(impressorasCb);
		// The printer list is read once while the frame is built, so printers installed later only
		// appear after the window is rebuilt.
		impressorasCb
		.setModel(new DefaultComboBoxModel(TspdUtils.listaImpressoras()));
	
		JLabel lblIgnorarPaginao = new JLabel("Ignorar paginação:");
		lblIgnorarPaginao.setBounds(290, 260, 174, 14);
		configImpressaoPanel.add(lblIgnorarPaginao);
		
		ignorarPaginacaoChk = new JCheckBox("");
		ignorarPaginacaoChk.setBounds(463, 256, 21, 23);
		configImpressaoPanel.add(ignorarPaginacaoChk);		
		
		// Titled panel holding the ESC/POS options, also laid out with absolute bounds;
		// configuraTelaEscPos in the controller is called by the print-mode listener whenever the
		// mode changes.
		pnlEscPos = new JPanel();
		pnlEscPos.setBorder(new TitledBorder(null, "ESC/POS", TitledBorder.LEADING, TitledBorder.TOP, null, null));
		pnlEscPos.setBounds(10, 303, 624, 102);
		configImpressaoPanel.add(pnlEscPos);
		pnlEscPos.setLayout(null);
		
		chbxQrCodeLateralEscPos = new JCheckBox("Imprimir QRCode na lateral");
		chbxQrCodeLateralEscPos.setBounds(6, 11, 210, 23);
		pnlEscPos.add(chbxQrCodeLateralEscPos);
		
		chckbxImpDescAcrescEscPos = new JCheckBox("Imprimir desconto e acréscimo no item");
		chckbxImpDescAcrescEscPos.setToolTipText("Imprimir desconto e/ou acréscimo por item");
		chckbxImpDescAcrescEscPos.setBounds(6, 30, 210, 23);
		pnlEscPos.add(chckbxImpDescAcrescEscPos);
		
		chckbxImprimirNomeFantasiaEscPos = new JCheckBox("Imprimir nome fantasia");
		chckbxImprimirNomeFantasiaEscPos.setToolTipText("Imprimir nome fantasia");
		chckbxImprimirNomeFantasiaEscPos.setBounds(6, 51, 210, 23);
		pnlEscPos.add(chckbxImprimirNomeFantasiaEscPos);
		
		JLabel lblTipoImpressora = new JLabel("Tipo da impressora:");
		lblTipoImpressora.setToolTipText("");
		lblTipoImpressora.setFont(new Font("Tahoma", Font.PLAIN, 11));
		lblTipoImpressora.setBounds(222, 15, 97, 14);
		pnlEscPos.add(lblTipoImpressora);
		
		cbTipoImpressoraESCPOS = new JComboBox();
		cbTipoImpressoraESCPOS.setModel(new DefaultComboBoxModel(TspdTipoImpressaoEscPos.values()));
		cbTipoImpressoraESCPOS.setSelectedIndex(0);
		cbTipoImpressoraESCPOS.setFont(new Font("Tahoma", Font.PLAIN, 11));
		cbTipoImpressoraESCPOS.setBounds(321, 11, 151, 20);		
		pnlEscPos.add(cbTipoImpressoraESCPOS);
		
		spLinhasPularESCPOS = new JSpinner();
		// Lines to skip after printing, from 0 to 21 in steps of 1, starting at 0.
		spLinhasPularESCPOS.setModel(new SpinnerNumberModel(0, 0, 21, 1));
		spLinhasPularESCPOS.setBounds(320, 75, 41, 20);
		pnlEscPos.add(spLinhasPularESCPOS);
		
		JLabel lblLinhasPular = new JLabel("Linhas a pular:");
		lblLinhasPular.setToolTipText("Quantidade de linhas para pular após o término da impressão.");
		lblLinhasPular.setFont(new Font("Tahoma", Font.PLAIN, 11));
		lblLinhasPular.setBounds(248, 78, 70, 14);
		pnlEscPos.add(lblLinhasPular);
		
		JLabel lblAlinhamentoTexto = new JLabel("Alinhamento texto");
		lblAlinhamentoTexto.setToolTipText("");
		lblAlinhamentoTexto.setFont(new Font("Tahoma", Font.PLAIN, 11));
		lblAlinhamentoTexto.setBounds(222, 41, 97, 14);
		pnlEscPos.add(lblAlinhamentoTexto);
		
		cbAlinhamentoTexto = new JComboBox();
		cbAlinhamentoTexto.setModel(new DefaultComboBoxModel(TspdTipoAlinhamentoEscPos.values()));
		cbAlinhamentoTexto.setSelectedIndex(0);
		cbAlinhamentoTexto.setFont(new Font("Tahoma", Font.PLAIN, 11));
		cbAlinhamentoTexto.setBounds(321, 38, 151, 20);
		pnlEscPos.add(cbAlinhamentoTexto);
		
		chckbxItemResumido = new JCheckBox("Imprimir descrição item resumido");
		chckbxItemResumido.setToolTipText("Imprimir descrição do item em uma linha");
		chckbxItemResumido.setBounds(6, 72, 210, 23);
		pnlEscPos.add(chckbxItemResumido);
		
		JLabel lblEspaoEntreLinhas = new JLabel("Espaço entre Linhas:");
		lblEspaoEntreLinhas.setToolTipText("Quantidade de linhas para pular após o término da impressão.");
		lblEspaoEntreLinhas.setFont(new Font("Tahoma", Font.PLAIN, 11));
		lblEspaoEntreLinhas.setBounds(371, 78, 101, 14);
		pnlEscPos.add(lblEspaoEntreLinhas);
		
		spEspacoLinhasESCPOS = new JSpinner();
		// Line spacing from 0 to 60 in steps of 1, starting at 0.
		spEspacoLinhasESCPOS.setModel(new SpinnerNumberModel(0, 0, 60, 1));
		spEspacoLinhasESCPOS.setBounds(473, 75, 41, 20);
		pnlEscPos.add(spEspacoLinhasESCPOS);
		
		lblCodificao = new JLabel("Codificação:");
		lblCodificao.setFont(new Font("Tahoma", Font.PLAIN, 11));
		lblCodificao.setBounds(475, 15, 59, 14);
		pnlEscPos.add(lblCodificao);
		
		cbCodificacao = new JComboBox();
		cbCodificacao.setModel(new DefaultComboBoxModel(TspdPosPaginaCodigo.values()));
		cbCodificacao.setToolTipText("Codificação dos caracteres na danfe");
		// Starts on the second TspdPosPaginaCodigo constant, so changing the order of that enum
		// changes the default encoding.
		cbCodificacao.setSelectedIndex(1);
		cbCodificacao.setFont(new Font("Tahoma", Font.PLAIN, 11));
		cbCodificacao.setBounds(538, 12, 76, 20);
		pnlEscPos.add(cbCodificacao);
		
		btnLogo = new JButton("...");
		// A new chooser is made on each click, and the logo path is only replaced when
		// getSelectedFile is not null.
		btnLogo.addActionListener(new ActionListener() {									
			@Override			
			public void actionPerformed(ActionEvent e) {
				JFileChooser dialog = new JFileChooser();
			    dialog.setDialogTitle("Selecione o arquivo de imagem para a logo");
			    dialog.showOpenDialog(null);
			    if(dialog.getSelectedFile() != null)
			    	logotipoText.setText(dialog.getSelectedFile().getAbsolutePath());
			}
		});
		btnLogo.setBounds(611, 167, 30, 23);
		configImpressaoPanel.add(btnLogo);
		
		JLabel lblNomePapel = new JLabel("Nome do Papel:");
		lblNomePapel.setToolTipText("Nome do papel configurado na impressora para impressão. ");
		lblNomePapel.setFont(new Font("Tahoma", Font.PLAIN, 11));
		lblNomePapel.setBounds(10, 287, 110, 14);
		configImpressaoPanel.add(lblNomePapel);
		
		txtPaperName = new JTextField();
		txtPaperName.setFont(new Font("Tahoma", Font.PLAIN, 11));
		txtPaperName.setColumns(10);
		txtPaperName.setBounds(190, 281, 305, 20);
		configImpressaoPanel.add(txtPaperName);
		
		

		// Neverstop tab: offline query fields, default contingency justification, schema version,
		// behaviour checkboxes, the security panel and the backup panel.
		JPanel configuracaoNeverstopPanel = new JPanel();
		tabbedPane.addTab("Configurações do Neverstop", null, configuracaoNeverstopPanel, null);
		
		JLabel lblCamposDaConsulta = new JLabel("Campos da consulta offline:");
		lblCamposDaConsulta.setFont(new Font("Tahoma", Font.PLAIN, 11));
		lblCamposDaConsulta
				.setToolTipText("nome dos campos retornados na consulta offline. Consulte a documentação para saber todos os campos disponíveis");
		
		JLabel lblJustificativaPadroPara = new JLabel(
				"Justificativa padrão para notas emitidas em contingência:");
		lblJustificativaPadroPara.setFont(new Font("Tahoma", Font.PLAIN, 11));
		lblJustificativaPadroPara
				.setToolTipText("a justificativa padrão que será usada no xml de envio de nota em contingência");
		
		JLabel lblVersoDeEsquema = new JLabel("Versão de esquema:");
		lblVersoDeEsquema.setFont(new Font("Tahoma", Font.PLAIN, 11));
		lblVersoDeEsquema.setToolTipText("a versão de esquema da Sefaz para as notas que serão enviadas");
		
		camposConsultaText = new JTextField();
		camposConsultaText.setFont(new Font("Tahoma", Font.PLAIN, 11));
		camposConsultaText.setColumns(10);
		
		justificativaText = new JTextField();
		justificativaText.setFont(new Font("Tahoma", Font.PLAIN, 11));
		justificativaText.setColumns(10);
		
		esquemaCb = new JComboBox();
		// Shows up to nine schema versions before the drop-down scrolls.
		esquemaCb.setMaximumRowCount(9);
		esquemaCb.setFont(new Font("Tahoma", Font.PLAIN, 11));
		esquemaCb.setModel(new DefaultComboBoxModel(TspdVersaoEsquema.values()));
		
		chckbxForcarContingencia = new JCheckBox("Forçar entrada em contingência");
		chckbxForcarContingencia.setFont(new Font("Tahoma", Font.PLAIN, 11));
		
		chckbxAtivarAutomaticamente = new JCheckBox("Ativar automaticamente ao iniciar");
		getChckbxAtivarAutomaticamente().setFont(new Font("Tahoma", Font.PLAIN, 11));
		
		chckbxValidarRegrasSefaz = new JCheckBox("Validar regras SEFAZ antes do envio (Regras validam somente notas em contingência offline)");
		getChckbxValidarRegrasSefaz().setFont(new Font("Tahoma", Font.PLAIN, 11));
		
		JPanel painelSegurancaNeverstop = new JPanel();
		painelSegurancaNeverstop.setBorder(new TitledBorder(null, "Segurança Neverstop", TitledBorder.LEADING, TitledBorder.TOP, null, null));
		
		JPanel painelBackupEnvio = new JPanel();
		painelBackupEnvio.setToolTipText("");	
		painelBackupEnvio.setBorder(new TitledBorder(UIManager.getBorder("TitledBorder.border"), "Backup de arquivos de envio", TitledBorder.LEADING, TitledBorder.TOP, null, null));
		
		chckbxSalvarArquivosEnvio = new JCheckBox("Salvar arquivos envio");
		chckbxSalvarArquivosEnvio.setFont(new Font("Tahoma", Font.PLAIN, 11));
		
		// The setter also sets the tooltip and disables the field, so it stays disabled until the
		// Salvar arquivos envio box is checked by the user.
		setDiretorioArquivosEnvio(new JTextField());
		getDiretorioArquivosEnvio().setColumns(10);
		
		JLabel lblDiretrioDeBackup = new JLabel("Diretório backup geral:");
		lblDiretrioDeBackup.setToolTipText("Diretório onde serão salvos todos os arquivos envio.");
		
		// Like the field above, it starts disabled through its setter and is switched by the same
		// backup checkbox.
		setDiretorioContigenciaOfflineMonitor(new JTextField());
		getDiretorioContigenciaOfflineMonitor().setColumns(10); 
		
		JLabel lblDiretrioDeBackup_1 = new JLabel("Diretório backup contingência offline:");
		lblDiretrioDeBackup_1.setToolTipText("Diretório onde serão salvos somente os arquivos envio em contingência offline.");		
				
		
		GroupLayout gl_painelBackupEnvio = new GroupLayout(painelBackupEnvio);
		gl_painelBackupEnvio.setHorizontalGroup(
			gl_painelBackupEnvio.createParallelGroup(Alignment.LEADING)
				.addGroup(gl_painelBackupEnvio.createSequentialGroup()
					.addContainerGap()
					.addComponent(chckbxSalvarArquivosEnvio)
					.addGap(18)
					.addGroup(gl_painelBackupEnvio.createParallelGroup(Alignment.LEADING, false)
						.addGroup(gl_painelBackupEnvio.createSequentialGroup()
							.addComponent(lblDiretrioDeBackup)
							.addPreferredGap(ComponentPlacement.UNRELATED)
							.addComponent(diretorioArquivosEnvio))
						.addGroup(gl_painelBackupEnvio.createSequentialGroup()
							.addComponent(lblDiretrioDeBackup_1)
							.addPreferredGap(ComponentPlacement.UNRELATED)
							.addComponent(diretorioContigenciaOfflineMonitor, GroupLayout.PREFERRED_SIZE, 241, GroupLayout.PREFERRED_SIZE)))
					.addContainerGap(40, Short.MAX_VALUE))
		);
		gl_painelBackupEnvio.setVerticalGroup(
			gl_painelBackupEnvio.createParallelGroup(Alignment.TRAILING)
				.addGroup(gl_painelBackupEnvio.createSequentialGroup()
					.addGroup(gl_painelBackupEnvio.createParallelGroup(Alignment.BASELINE)
						.addComponent(chckbxSalvarArquivosEnvio)
						.addComponent(lblDiretrioDeBackup)
						.addComponent(diretorioArquivosEnvio, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
					.addGap(3)
					.addGroup(gl_painelBackupEnvio.createParallelGroup(Alignment.BASELINE)
						.addComponent(lblDiretrioDeBackup_1)
						.addComponent(diretorioContigenciaOfflineMonitor, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
					.addContainerGap())
		);
		painelBackupEnvio.setLayout(gl_painelBackupEnvio);
		
		chckbxIniciarMinimizado = new JCheckBox("Iniciar minimizado");
		// Stays disabled until the auto-activate box is checked by the user, since starting
		// minimized only matters when activation is automatic.
		chckbxIniciarMinimizado.setEnabled(false);
		
		chckbxIniciarcomSistema = new JCheckBox("Iniciar automaticamente com o sistema");
		
		chckbxValidarSchemaNFCe = new JCheckBox("Validar esquema NFC-e antes do envio");
		GroupLayout gl_configuracaoNeverstopPanel = new GroupLayout(configuracaoNeverstopPanel);
		gl_configuracaoNeverstopPanel.setHorizontalGroup(
			gl_configuracaoNeverstopPanel.createParallelGroup(Alignment.TRAILING)
				.addGroup(gl_configuracaoNeverstopPanel.createSequentialGroup()
					.addContainerGap()
					.addGroup(gl_configuracaoNeverstopPanel.createParallelGroup(Alignment.LEADING)
						.addGroup(gl_configuracaoNeverstopPanel.createSequentialGroup()
							.addComponent(lblCamposDaConsulta)
							.addPreferredGap(ComponentPlacement.RELATED)
							.addComponent(camposConsultaText, GroupLayout.PREFERRED_SIZE, 458, GroupLayout.PREFERRED_SIZE))
						.addComponent(chckbxValidarRegrasSefaz)
						.addGroup(gl_configuracaoNeverstopPanel.createSequentialGroup()
							.addGroup(gl_configuracaoNeverstopPanel.createParallelGroup(Alignment.LEADING, false)
								.addGroup(gl_configuracaoNeverstopPanel.createSequentialGroup()
									.addGroup(gl_configuracaoNeverstopPanel.createParallelGroup(Alignment.LEADING)
										.addGroup(gl_configuracaoNeverstopPanel.createSequentialGroup()
											.addComponent(lblVersoDeEsquema)
											.addPreferredGap(ComponentPlacement.RELATED)
											.addComponent(esquemaCb, GroupLayout.PREFERRED_SIZE, 98, GroupLayout.PREFERRED_SIZE))
										.addComponent(chckbxAtivarAutomaticamente, GroupLayout.PREFERRED_SIZE, 213, GroupLayout.PREFERRED_SIZE))
									.addGap(5)
									.addGroup(gl_configuracaoNeverstopPanel.createParallelGroup(Alignment.LEADING)
										.addComponent(chckbxForcarContingencia, GroupLayout.PREFERRED_SIZE, 188, GroupLayout.PREFERRED_SIZE)
										.addComponent(chckbxIniciarMinimizado, GroupLayout.PREFERRED_SIZE, 155, GroupLayout.PREFERRED_SIZE))
									.addPreferredGap(ComponentPlacement.RELATED)
									.addGroup(gl_configuracaoNeverstopPanel.createParallelGroup(Alignment.LEADING, false)
										.addComponent(chckbxValidarSchemaNFCe, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
										.addComponent(chckbxIniciarcomSistema, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)))
								.addGroup(gl_configuracaoNeverstopPanel.createSequentialGroup()
									.addComponent(lblJustificativaPadroPara)
									.addPreferredGap(ComponentPlacement.RELATED)
									.addComponent(justificativaText, 318, 318, 318)))
							.addPreferredGap(ComponentPlacement.RELATED, 17, Short.MAX_VALUE))
						.addComponent(painelSegurancaNeverstop, GroupLayout.DEFAULT_SIZE, 634, Short.MAX_VALUE)
						.addComponent(painelBackupEnvio, GroupLayout.PREFERRED_SIZE, 634, GroupLayout.PREFERRED_SIZE))
					.addContainerGap())
		);
		gl_configuracaoNeverstopPanel.setVerticalGroup(
			gl_configuracaoNeverstopPanel.createParallelGroup(Alignment.LEADING)
				.addGroup(gl_configuracaoNeverstopPanel.createSequentialGroup()
					.addContainerGap()
					.addGroup(gl_configuracaoNeverstopPanel.createParallelGroup(Alignment.BASELINE)
						.addComponent(lblCamposDaConsulta)
						.addComponent(camposConsultaText, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
					.addPreferredGap(ComponentPlacement.UNRELATED)
					.addGroup(gl_configuracaoNeverstopPanel.createParallelGroup(Alignment.BASELINE)
						.addComponent(lblJustificativaPadroPara)
						.addComponent(justificativaText, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
					.addPreferredGap(ComponentPlacement.UNRELATED)
					.addGroup(gl_configuracaoNeverstopPanel.createParallelGroup(Alignment.LEADING)
						.addGroup(gl_configuracaoNeverstopPanel.createParallelGroup(Alignment.BASELINE)
							.addComponent(lblVersoDeEsquema)
							.addComponent(esquemaCb, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
						.addGroup(gl_configuracaoNeverstopPanel.createParallelGroup(Alignment.BASELINE)
							.addComponent(chckbxForcarContingencia)
							.addComponent(chckbxIniciarcomSistema)))
					.addPreferredGap(ComponentPlacement.RELATED)
					.addGroup(gl_configuracaoNeverstopPanel.createParallelGroup(Alignment.LEADING)
						.addGroup(gl_configuracaoNeverstopPanel.createParallelGroup(Alignment.BASELINE)
							.addComponent(chckbxAtivarAutomaticamente)
							.addComponent(chckbxIniciarMinimizado))
						.addComponent(chckbxValidarSchemaNFCe))
					.addPreferredGap(ComponentPlacement.UNRELATED)
					.addComponent(chckbxValidarRegrasSefaz)
					.addGap(18)
					.addComponent(painelSegurancaNeverstop, GroupLayout.PREFERRED_SIZE, 131, GroupLayout.PREFERRED_SIZE)
					.addGap(18)
					.addComponent(painelBackupEnvio, GroupLayout.PREFERRED_SIZE, 71, GroupLayout.PREFERRED_SIZE)
					.addContainerGap(27, Short.MAX_VALUE))
		);
		
		// Checking it by hand enables the reset button and, when no password is stored, the
		// password field.
		chckbxAtivarSeguranaNeverstop = new JCheckBox("Ativar segurança Neverstop através de senha");
		chckbxAtivarSeguranaNeverstop.setFont(new Font("Tahoma", Font.PLAIN, 11));
		
		JLabel lblSenha_1 = new JLabel("Senha:");
		passwordSeguranca = new JPasswordField(40);
		passwordSeguranca.setEnabled(false);
		btnRedefinirSenha = new JButton("Redefinir senha");
		// Both security controls start disabled and are switched only by the security checkbox
		// listener.
		btnRedefinirSenha.setEnabled(false);
		GroupLayout gl_painelSegurancaNeverstop = new GroupLayout(painelSegurancaNeverstop);
		gl_painelSegurancaNeverstop.setHorizontalGroup(
			gl_painelSegurancaNeverstop.createParallelGroup(Alignment.LEADING)
				.addGroup(gl_painelSegurancaNeverstop.createSequentialGroup()
					.addGroup(gl_painelSegurancaNeverstop.createParallelGroup(Alignment.LEADING)
						.addGroup(gl_painelSegurancaNeverstop.createParallelGroup(Alignment.LEADING, false)
							.addGroup(gl_painelSegurancaNeverstop.createSequentialGroup()
								.addGap(10)
								.addComponent(chckbxAtivarSeguranaNeverstop))
							.addGroup(gl_painelSegurancaNeverstop.createSequentialGroup()
								.addContainerGap()
								.addComponent(lblSenha_1)
								.addPreferredGap(ComponentPlacement.RELATED)
								.addComponent(passwordSeguranca)))
						.addGroup(gl_painelSegurancaNeverstop.createSequentialGroup()
							.addContainerGap()
							.addComponent(btnRedefinirSenha)))
					.addContainerGap(365, Short.MAX_VALUE))
		);
		gl_painelSegurancaNeverstop.setVerticalGroup(
			gl_painelSegurancaNeverstop.createParallelGroup(Alignment.LEADING)
				.addGroup(gl_painelSegurancaNeverstop.createSequentialGroup()
					.addGap(5)
					.addComponent(chckbxAtivarSeguranaNeverstop)
					.addGap(5)
					.addGroup(gl_painelSegurancaNeverstop.createParallelGroup(Alignment.BASELINE)
						.addComponent(lblSenha_1)
						.addComponent(passwordSeguranca, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
					.addPreferredGap(ComponentPlacement.RELATED, 21, Short.MAX_VALUE)
					.addComponent(btnRedefinirSenha)
					.addContainerGap())
		);
		painelSegurancaNeverstop.setLayout(gl_painelSegurancaNeverstop);
		configuracaoNeverstopPanel.setLayout(gl_configuracaoNeverstopPanel);
		
		
		// Attached as a mouse listener, so forcarContingencia runs only for mouse clicks, not when
		// the box is toggled from the keyboard.
		chckbxForcarContingencia.addMouseListener(new MouseAdapter()  {
			@Override
			public void mouseClicked(MouseEvent e) {
				guiCtrl.forcarContingencia();
			}
		   });
		
		// Opens a dialog with the current, new and confirmation passwords. showOptionDialog
		// returns the index of the chosen option, so 0 means OK; Cancelar gives 1 and closing the
		// dialog gives -1, and both do nothing.
		btnRedefinirSenha.addActionListener(new ActionListener() {
			
			public void actionPerformed(ActionEvent ae) {
		        JPanel panel = new JPanel(new GridLayout(0, 1, 2, 2));
		        JLabel labelAtual = new JLabel("Senha atual:");
		        JPasswordField passwordAtual = new JPasswordField(10);
		        JLabel labelNovaSenha = new JLabel("Nova senha:");
		        JPasswordField passwordNovaSenha = new JPasswordField(10);
		        JLabel labelConfirmarSenha = new JLabel("Confirmar senha:");
		        JPasswordField passwordConfirmarSenha = new JPasswordField(10);
		        panel.add(labelAtual);
		        panel.add(passwordAtual);
		        panel.add(labelNovaSenha);
		        panel.add(passwordNovaSenha);
		        panel.add(labelConfirmarSenha);
		        panel.add(passwordConfirmarSenha);
		        String[] options = new String[]{"OK", "Cancelar"};
		        int option = JOptionPane.showOptionDialog(null, panel, "Redefinir Senha", 
		        		JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE, null, options, options[0]);
		        if(option == 0) // pressing OK button
		        {
		        	String novaSenha = String.valueOf(passwordNovaSenha.getPassword());
		        	String confirmarNovaSenha = String.valueOf(passwordConfirmarSenha.getPassword());
		        	// The new password and its confirmation are compared before the current
		        	// password is checked, so a mismatch never reaches validarSenhaSeguranca or
		        	// saveSenhaSeguranca.
		        	if(novaSenha.equals(confirmarNovaSenha)) {
		        		char[] password = passwordAtual.getPassword();
		        		String senhaAtual = new String(password);
		        		// An EspdNeverStopCampoVazioException from either call shows the
		        		// 3-to-40-character message, and any other exception shows the
		        		// incorrect-password message. On success the new password is saved and
		        		// also copied into passwordSeguranca.
		        		try {
		        			TspdUtils.validarSenhaSeguranca(senhaAtual);
		        			guiCtrl.saveSenhaSeguranca(novaSenha);
		        			getPasswordSeguranca().setText(novaSenha);
		        			JOptionPane.showMessageDialog(null, "Senha redefinida com sucesso!");
		        		} catch (EspdNeverStopCampoVazioException e) {
							JOptionPane.showMessageDialog(null, "Nova senha deve conter de 3 à 40 caracteres.", "Neverstop", JOptionPane.PLAIN_MESSAGE);
		        		}catch (Exception e) {   		        			
		        			JOptionPane.showMessageDialog(null, "Senha informada incorreta.","Neverstop" , JOptionPane.PLAIN_MESSAGE);
		        		}		        			
		        	} else {
		        		JOptionPane.showMessageDialog(null, "A confirmação da nova senha não é válida!");
		        	}		            
		        }		        
			}
			
		});

		// Numbering tab: the auto-numbering checkbox, the table of configured numbers with
		// Atualizar, and the Série and Número inicial fields with Aplicar.
		JPanel configuracaoNumeracaoPanel = new JPanel();
		tabbedPane.addTab("Configurações de Numeração", null, configuracaoNumeracaoPanel, null);
		
		JPanel numerosPanel = new JPanel();
		numerosPanel.setBorder(new LineBorder(new Color(0, 0, 0)));
		
		JPanel setarNumeroPanel = new JPanel();
		setarNumeroPanel.setBorder(new LineBorder(new Color(0, 0, 0)));
		
		chckbxAtivarNumeraoAutomatica = new JCheckBox("Ativar numeração automática");
		GroupLayout gl_configuracaoNumeracaoPanel = new GroupLayout(
				configuracaoNumeracaoPanel);
		gl_configuracaoNumeracaoPanel.setHorizontalGroup(
			gl_configuracaoNumeracaoPanel.createParallelGroup(Alignment.LEADING)
				.addGroup(gl_configuracaoNumeracaoPanel.createSequentialGroup()
					.addContainerGap()
					.addGroup(gl_configuracaoNumeracaoPanel.createParallelGroup(Alignment.LEADING)
						.addComponent(chckbxAtivarNumeraoAutomatica)
						.addComponent(setarNumeroPanel, GroupLayout.DEFAULT_SIZE, 614, Short.MAX_VALUE)
						.addComponent(numerosPanel, GroupLayout.DEFAULT_SIZE, 614, Short.MAX_VALUE))
					.addContainerGap())
		);
		gl_configuracaoNumeracaoPanel.setVerticalGroup(
			gl_configuracaoNumeracaoPanel.createParallelGroup(Alignment.TRAILING)
				.addGroup(gl_configuracaoNumeracaoPanel.createSequentialGroup()
					.addGap(4)
					.addComponent(chckbxAtivarNumeraoAutomatica)
					.addPreferredGap(ComponentPlacement.UNRELATED)
					.addComponent(numerosPanel, GroupLayout.DEFAULT_SIZE, 224, Short.MAX_VALUE)
					.addPreferredGap(ComponentPlacement.RELATED)
					.addComponent(setarNumeroPanel, GroupLayout.PREFERRED_SIZE, 131, GroupLayout.PREFERRED_SIZE)
					.addContainerGap())
		);
		
		JLabel lblNmerosConfigurados = new JLabel("Numerações Configuradas");
		lblNmerosConfigurados.setForeground(Color.BLUE);
		lblNmerosConfigurados.setFont(new Font("Tahoma", Font.PLAIN, 12));
		
		btnAtualizar = new JButton("Atualizar");
		btnAtualizar.setFont(new Font("Tahoma", Font.PLAIN, 11));
		// Re-reads the rows from the controller on each click by replacing the table model.
		btnAtualizar.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {
				atualizaNumerosTableModel(guiCtrl);
			}
		});
		
		numerosScrollPanel = new JScrollPane();
		numerosScrollPanel.setFont(new Font("Tahoma", Font.PLAIN, 11));
		numerosScrollPanel
				.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
		numerosScrollPanel
				.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
		GroupLayout gl_numerosPanel = new GroupLayout(numerosPanel);
		gl_numerosPanel.setHorizontalGroup(
			gl_numerosPanel.createParallelGroup(Alignment.TRAILING)
				.addGroup(Alignment.LEADING, gl_numerosPanel.createSequentialGroup()
					.addContainerGap()
					.addGroup(gl_numerosPanel.createParallelGroup(Alignment.LEADING)
						.addGroup(gl_numerosPanel.createSequentialGroup()
							.addComponent(numerosScrollPanel, GroupLayout.PREFERRED_SIZE, 389, GroupLayout.PREFERRED_SIZE)
							.addContainerGap())
						.addGroup(gl_numerosPanel.createSequentialGroup()
							.addComponent(lblNmerosConfigurados, GroupLayout.DEFAULT_SIZE, 170, Short.MAX_VALUE)
							.addGap(18)
							.addComponent(btnAtualizar)
							.addGap(339)))) 
		);
		gl_numerosPanel.setVerticalGroup(
			gl_numerosPanel.createParallelGroup(Alignment.LEADING)
				.addGroup(gl_numerosPanel.createSequentialGroup()
					.addContainerGap()
					.addGroup(gl_numerosPanel.createParallelGroup(Alignment.BASELINE)
						.addComponent(lblNmerosConfigurados, GroupLayout.PREFERRED_SIZE, 15, GroupLayout.PREFERRED_SIZE)
						.addComponent(btnAtualizar))
					.addPreferredGap(ComponentPlacement.RELATED)
					.addComponent(numerosScrollPanel, GroupLayout.DEFAULT_SIZE, 187, Short.MAX_VALUE)
					.addContainerGap())
		);
		// The model is set before the column settings below, because getColumn(2) needs the three
		// columns that the model creates.
		table = new JTable();
		table.setFillsViewportHeight(true);
		numerosScrollPanel.setViewportView(table);
		atualizaNumerosTableModel(guiCtrl);
		table.getColumnModel().getColumn(0).setResizable(false);
		table.getColumnModel().getColumn(1).setResizable(false);
		table.getColumnModel().getColumn(2).setResizable(false);
		table.getColumnModel().getColumn(1).setPreferredWidth(91);
		table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		// Copies the selected row's series and initial number into the edit fields. getSelectedRow
		// returns -1 when the selection is cleared, for example after the model is replaced, and
		// that case is skipped. The casts require the controller to supply String values in
		// columns 1 and 2.
		table.getSelectionModel().addListSelectionListener(
				new ListSelectionListener() {
					public void valueChanged(ListSelectionEvent e) {

						int row = table.getSelectedRow();
						if (row >= 0) {
							serieText.setText((String) table.getValueAt(row, 1));
							numeroInicialText.setText((String) table.getValueAt(
									row, 2));
						}
					}
				});
		numerosPanel.setLayout(gl_numerosPanel);
		
		btnAplicar = new JButton("Aplicar");
		btnAplicar.setFont(new Font("Tahoma", Font.PLAIN, 11));
		// Validates the series and number, asks continuarAlteracaoDeNumeracao whether to go on,
		// saves, refreshes the table, updates TspdNumeracaoAutomatica when a CNPJ is configured,
		// and clears the fields. When continuarAlteracaoDeNumeracao returns false nothing changes.
		// Any exception is logged at WARN level and its message shown.
		btnAplicar.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {					
				try {
					guiCtrl.validarNumeroInicial(serieText.getText(),numeroInicialText.getText());
					if(guiCtrl.continuarAlteracaoDeNumeracao(TspdConfigEdoc.getCnpj(),serieText.getText(),numeroInicialText.getText())){
						guiCtrl.salvaNumeroInicial(serieText.getText(),numeroInicialText.getText());
						atualizaNumerosTableModel(guiCtrl);
						
						// Atualiza numeração automática
						if (!TspdConfigEdoc.getCnpj().isEmpty()) {
							TspdNumeracaoAutomatica.atualizaNumeracaoIni(TspdConfigEdoc.getCnpj(), serieText.getText(), numeroInicialText.getText());
						}
						
						limparCampos();
					}					
				} catch (Exception e1) {				
					TspdLog.log(getClass().getSimpleName(), Level.WARN, TspdConstMessages.LOG_ERRO_VALIDAR_PROPRIEDADES_DESKTOP, e1.getMessage());
					JOptionPane.showMessageDialog(mainGUI, e1.getMessage());
				}				
				
			}

			// Clearing the fields after a save means a second click with empty fields goes through
			// validarNumeroInicial again.
			private void limparCampos() {
				serieText.setText("");
				numeroInicialText.setText("");									
			}
		});
		
		JLabel lblSetarNumerao = new JLabel("Setar Numeração");
		lblSetarNumerao.setForeground(Color.BLUE);
		lblSetarNumerao.setFont(new Font("Tahoma", Font.PLAIN, 12));
		
		JLabel lblSrie = new JLabel("Série:");
		lblSrie.setFont(new Font("Tahoma", Font.PLAIN, 11));
		lblSrie.setToolTipText("a série da numeração automática");
		
		JLabel lblNmeroInicial = new JLabel("Número inicial:");
		lblNmeroInicial.setFont(new Font("Tahoma", Font.PLAIN, 11));
		lblNmeroInicial
				.setToolTipText("o número inicial da numeração automática usada com a série");
		
		serieText = new JTextField();
		serieText.setFont(new Font("Tahoma", Font.PLAIN, 11));
		serieText.setColumns(10);
		
		numeroInicialText = new JTextField();
		numeroInicialText.setFont(new Font("Tahoma", Font.PLAIN, 11));
		numeroInicialText.setColumns(10);
		GroupLayout gl_setarNumeroPanel = new GroupLayout(setarNumeroPanel);
		gl_setarNumeroPanel.setHorizontalGroup(
			gl_setarNumeroPanel.createParallelGroup(Alignment.LEADING)
				.addGroup(gl_setarNumeroPanel.createSequentialGroup()
					.addContainerGap()
					.addGroup(gl_setarNumeroPanel.createParallelGroup(Alignment.LEADING)
						.addComponent(lblSetarNumerao, GroupLayout.PREFERRED_SIZE, 150, GroupLayout.PREFERRED_SIZE)
						.addGroup(gl_setarNumeroPanel.createParallelGroup(Alignment.TRAILING, false)
							.addGroup(gl_setarNumeroPanel.createSequentialGroup()
								.addComponent(lblSrie)
								.addPreferredGap(ComponentPlacement.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
								.addComponent(serieText, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
							.addGroup(Alignment.LEADING, gl_setarNumeroPanel.createSequentialGroup()
								.addComponent(lblNmeroInicial)
								.addGap(18)
								.addComponent(numeroInicialText, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
							.addComponent(btnAplicar)))
					.addContainerGap(421, Short.MAX_VALUE))
		);
		gl_setarNumeroPanel.setVerticalGroup(
			gl_setarNumeroPanel.createParallelGroup(Alignment.LEADING)
				.addGroup(gl_setarNumeroPanel.createSequentialGroup()
					.addGap(14)
					.addComponent(lblSetarNumerao, GroupLayout.PREFERRED_SIZE, 15, GroupLayout.PREFERRED_SIZE)
					.addPreferredGap(ComponentPlacement.UNRELATED)
					.addGroup(gl_setarNumeroPanel.createParallelGroup(Alignment.BASELINE)
						.addComponent(serieText, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
						.addComponent(lblSrie))
					.addPreferredGap(ComponentPlacement.RELATED)
					.addGroup(gl_setarNumeroPanel.createParallelGroup(Alignment.BASELINE)
						.addComponent(numeroInicialText, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
						.addComponent(lblNmeroInicial))
					.addPreferredGap(ComponentPlacement.UNRELATED)
					.addComponent(btnAplicar)
					.addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
		);
		setarNumeroPanel.setLayout(gl_setarNumeroPanel);
		configuracaoNumeracaoPanel.setLayout(gl_configuracaoNumeracaoPanel);
		
		qtdeColunasText = new JTextField();
		qtdeColunasText.setFont(new Font("Tahoma", Font.PLAIN, 11));
		qtdeColunasText.setColumns(10);
		
		// Same choice as closing the window: hide to the tray when one is supported, otherwise ask
		// through finalizarNeverStop.
		JButton btnFechar = new JButton("Fechar");
		btnFechar.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {
				if(SystemTray.isSupported()) {
					TspdTrayNeverStop.createTray(mainGUI,guiCtrl,btnAtivar);
					mainGUI.setVisible(false);
				} else {
					finalizarNeverStop(guiCtrl,btnAtivar);
				}							
			}
		});		
		btnFechar.setFont(new Font("Arial", Font.PLAIN, 11));
		
		// Starts empty; other code fills it through getLabelLicenca.
		lblLicencaSat = new JLabel("");
		GroupLayout gl_pnlNeverstop = new GroupLayout(pnlNeverstop);
		// The tab pane takes the full width, with the button row below it; the licence label
		// absorbs the spare width between the checkbox and Fechar.
		gl_pnlNeverstop.setHorizontalGroup(
			gl_pnlNeverstop.createParallelGroup(Alignment.TRAILING)
				.addGroup(gl_pnlNeverstop.createSequentialGroup()
					.addComponent(tabbedPane)
					.addGap(5))
				.addGroup(gl_pnlNeverstop.createSequentialGroup()
					.addGap(2)
					.addComponent(btnAtivar, GroupLayout.PREFERRED_SIZE, 93, GroupLayout.PREFERRED_SIZE)
					.addPreferredGap(ComponentPlacement.RELATED)
					.addComponent(btnSalvar, GroupLayout.PREFERRED_SIZE, 135, GroupLayout.PREFERRED_SIZE)
					.addGap(4)
					.addComponent(chckbxObterConfiguraesDo)
					.addGap(18)
					.addComponent(lblLicencaSat, GroupLayout.DEFAULT_SIZE, 112, Short.MAX_VALUE)
					.addPreferredGap(ComponentPlacement.RELATED)
					.addComponent(btnFechar)
					.addContainerGap())
		);
		gl_pnlNeverstop.setVerticalGroup(
			gl_pnlNeverstop.createParallelGroup(Alignment.LEADING)
				.addGroup(gl_pnlNeverstop.createSequentialGroup()
					.addComponent(tabbedPane, GroupLayout.PREFERRED_SIZE, 454, Short.MAX_VALUE)
					.addPreferredGap(ComponentPlacement.RELATED)
					.addGroup(gl_pnlNeverstop.createParallelGroup(Alignment.LEADING)
						.addComponent(lblLicencaSat, GroupLayout.DEFAULT_SIZE, 23, Short.MAX_VALUE)
						.addGroup(gl_pnlNeverstop.createParallelGroup(Alignment.TRAILING)
							.addGroup(gl_pnlNeverstop.createParallelGroup(Alignment.BASELINE)
								.addComponent(btnFechar)
								.addComponent(btnAtivar)
								.addComponent(btnSalvar))
							.addComponent(chckbxObterConfiguraesDo)))
					.addContainerGap())
		);
		
		// Configurações S@T
		
		JPanel panelConfigSAT = new JPanel();
		tabbedPane.addTab("Configurações S@T", null, panelConfigSAT, null);
		
		JLabel lblCaminhoDll = new JLabel("Caminho DLL SAT:");
		lblCaminhoDll.setToolTipText("Caminho completo do arquivo DLL disponibilizado pelo Fabricante do equipamento SAT, Obs: Caso a versão do Java for 32 bits a DLL também deve ser.");
		lblCaminhoDll.setBounds(10, 49, 96, 14);
		lblCaminhoDll.setHorizontalAlignment(SwingConstants.LEFT);
		lblCaminhoDll.setVerticalAlignment(SwingConstants.TOP);
		
		caminhoDllSatText = new JTextField();
		caminhoDllSatText.setToolTipText("Caminho completo do arquivo DLL disponibilizado pelo Fabricante do equipamento SAT, Obs: Caso a versão do Java for 32 bits a DLL também deve ser.");
		caminhoDllSatText.setBounds(155, 46, 469, 20);
		caminhoDllSatText.setEnabled(false);
		caminhoDllSatText.setHorizontalAlignment(SwingConstants.LEFT);
		caminhoDllSatText.setColumns(15);
		
		JLabel lblCnpjSoftwarehouse = new JLabel("CNPJ software house:");
		lblCnpjSoftwarehouse.setBounds(10, 77, 109, 14);
		lblCnpjSoftwarehouse.setHorizontalAlignment(SwingConstants.LEFT);
		lblCnpjSoftwarehouse.setVerticalAlignment(SwingConstants.TOP);
		
		cnpjSoftwareHouseText = new JTextField();
		cnpjSoftwareHouseText.setBounds(155, 74, 126, 20);
		cnpjSoftwareHouseText.setEnabled(false);
		cnpjSoftwareHouseText.setHorizontalAlignment(SwingConstants.LEFT);
		cnpjSoftwareHouseText.setColumns(15);
		
		JLabel lblCdigoDeAtivao = new JLabel("Código de ativação:");
		lblCdigoDeAtivao.setToolTipText("Código de ativação disponibilizado pelo fabricante do equipamento SAT.");
		lblCdigoDeAtivao.setBounds(10, 108, 96, 14);
		
		codigoAtivacaoText = new JTextField();
		codigoAtivacaoText.setToolTipText("Código de ativação disponibilizado pelo fabricante do equipamento SAT.");
		codigoAtivacaoText.setBounds(155, 102, 126, 20);
		codigoAtivacaoText.setEnabled(false);
		codigoAtivacaoText.setColumns(10);
		
		JLabel lblDiretrioDeLog = new JLabel("Diretório de log:");
		lblDiretrioDeLog.setBounds(10, 131, 77, 14);
		
		diretorioLogSatText = new JTextField();
		diretorioLogSatText.setBounds(155, 128, 469, 20);
		diretorioLogSatText.setEnabled(false);
		diretorioLogSatText.setColumns(10);
		
		chckbxHabilitarModoSat = new JCheckBox("Habilitar modo SAT");
		chckbxHabilitarModoSat.setToolTipText("Habilita integração com equipamento SAT.");
		chckbxHabilitarModoSat.setBounds(10, 16, 115, 23);
		
		JLabel lblCamposConsultaOffline = new JLabel("Campos consulta offline:");
		lblCamposConsultaOffline.setBounds(10, 157, 127, 14);
		
		camposConsultaSatText = new JTextField();
		camposConsultaSatText.setBounds(155, 154, 469, 20);
		camposConsultaSatText.setEnabled(false);
		camposConsultaSatText.setColumns(10);
		
		JLabel lblSignac = new JLabel("SignAC:");
		lblSignac.setToolTipText("Assinatura gerada no momento de ativação do equipamento SAT.");
		lblSignac.setBounds(10, 183, 127, 14);
		
		signACText = new JTextField();
		signACText.setToolTipText("Assinatura gerada no momento de ativação do equipamento SAT.");
		signACText.setBounds(155, 180, 469, 20);
		signACText.setEnabled(false);
		signACText.setColumns(10);
		
		cbTipoPapelSat = new JComboBox();
		cbTipoPapelSat.setBounds(155, 236, 85, 20);
		cbTipoPapelSat.setEnabled(false);
		// The S@T paper types come from the TspdTipoPapelSat constants, and the first one is
		// selected.
		cbTipoPapelSat.setModel(new DefaultComboBoxModel(TspdTipoPapelSat.values()));
		cbTipoPapelSat.setSelectedIndex(0);
		
		JLabel lblTipoPapelSat = new JLabel("Tipo papel SAT:");
		lblTipoPapelSat.setBounds(10, 236, 75, 14);
		
		// The setter also disables the box and places it at fixed bounds on the S@T tab, which is
		// why it is added to the panel without calling setBounds here.
		setChckbxPermitirDuplicidadeIdIntegracao(new JCheckBox("Permitir duplicidade de IdIntegracao"));
		
		btnVerificarLicenca = new JButton("Verificar Licença");
		btnVerificarLicenca.setBounds(10, 316, 126, 23);
		btnVerificarLicenca.addActionListener(new ActionListener() {			
			// Disables the button and shows a waiting text, then calls validarLicencaBotao on the
			// event thread and shows its result. Because the call runs inside this handler, the
			// window is not repainted until it returns.
			public void actionPerformed(ActionEvent e) {
				btnVerificarLicenca.setEnabled(false);
				txtRespostaValidacaoLicenca.setText("Verificando Licença...");					
				String textResposta = guiCtrl.validarLicencaBotao();
				txtRespostaValidacaoLicenca.setText(textResposta);
				
				btnVerificarLicenca.setEnabled(true);
			}
		});
		
		JLabel lblDelimitadorDeImpressao = new JLabel("Delimitador de linha para impressão:");
		lblDelimitadorDeImpressao.setBounds(10, 211, 189, 14);
		
		lineDelimiterImpressaoSat = new JTextField();
		
		lineDelimiterImpressaoSat.setBounds(190, 208, 51, 20);
		lineDelimiterImpressaoSat.setEnabled(false);
		lineDelimiterImpressaoSat.setColumns(10);
		panelConfigSAT.setLayout(null);
		panelConfigSAT.add(chckbxPermitirDuplicidadeIdIntegracao);
		panelConfigSAT.add(btnVerificarLicenca);
		panelConfigSAT.add(chckbxHabilitarModoSat);	
		panelConfigSAT.add(lblDiretrioDeLog);
		panelConfigSAT.add(lblCdigoDeAtivao);	
		panelConfigSAT.add(diretorioLogSatText);
		panelConfigSAT.add(codigoAtivacaoText);
		panelConfigSAT.add(lblCnpjSoftwarehouse);
		panelConfigSAT.add(lblCaminhoDll);
		panelConfigSAT.add(caminhoDllSatText);	
		panelConfigSAT.add(cnpjSoftwareHouseText);	
		panelConfigSAT.add(lblSignac);
		panelConfigSAT.add(signACText);
		panelConfigSAT.add(lblCamposConsultaOffline);
		panelConfigSAT.add(camposConsultaSatText);
		panelConfigSAT.add(lblDelimitadorDeImpressao);
		panelConfigSAT.add(lineDelimiterImpressaoSat);
		panelConfigSAT.add(lblTipoPapelSat);
		panelConfigSAT.add(cbTipoPapelSat);
		
		txtRespostaValidacaoLicenca = new JTextArea();
		txtRespostaValidacaoLicenca.setToolTipText("Resposta da verificação de licença.");
		txtRespostaValidacaoLicenca.setLineWrap(true);
		txtRespostaValidacaoLicenca.setFont(new Font("Arial", Font.PLAIN,11));
		txtRespostaValidacaoLicenca.setEditable(false);
		txtRespostaValidacaoLicenca.setBounds(146, 316, 478, 56);
		panelConfigSAT.add(txtRespostaValidacaoLicenca);
		
		chckbxValidarEsquema = new JCheckBox("Validar esquema do XML antes do envio");
		chckbxValidarEsquema.setEnabled(false);		
		chckbxValidarEsquema.setBounds(10, 263, 217, 23);
		panelConfigSAT.add(chckbxValidarEsquema);
		
		chckbxRemoverAssento = new JCheckBox("Remover acentos e caracteres especiais");
		chckbxRemoverAssento.setEnabled(false);
		// Starts checked but disabled, so the stored option is on by default until the S@T box
		// enables it.
		chckbxRemoverAssento.setSelected(true);
		chckbxRemoverAssento.setBounds(246, 263, 269, 23);
		panelConfigSAT.add(chckbxRemoverAssento);
		
		 
		// MFe tab with absolute bounds; both directory fields start disabled and follow the
		// Habilitar modo MFE box.
		configMfePanel = new JPanel();
		configMfePanel.setLayout(null);
		tabbedPane.addTab("Configurações MFe", null, configMfePanel, null);
		
		chckbxHabilitarModoMfe = new JCheckBox("Habilitar modo MFE");
		chckbxHabilitarModoMfe.setToolTipText("Habilita a comunicação com o Integrador do Ceará.");
		chckbxHabilitarModoMfe.setBounds(10, 16, 180, 23);
		configMfePanel.add(chckbxHabilitarModoMfe);
		
		lblDiretrioDeEntrada = new JLabel("Diretório de saída:");
		lblDiretrioDeEntrada.setToolTipText("Diretório de saída utilizado pelo Integrador do Ceará para o retorno do envio de notas.");
		lblDiretrioDeEntrada.setBounds(10, 85, 108, 14);
		configMfePanel.add(lblDiretrioDeEntrada);		
		
		lblDiretrioDeEntrada_1 = new JLabel("Diretório de entrada:");
		lblDiretrioDeEntrada_1.setToolTipText("Diretório de entrada utilizado pelo Integrador do Ceará para envio de notas.");
		lblDiretrioDeEntrada_1.setBounds(10, 46, 108, 14);
		configMfePanel.add(lblDiretrioDeEntrada_1);
		
		mfeDiretorioEntradaText = new JTextField();
		mfeDiretorioEntradaText.setToolTipText("Diretório de entrada utilizado pelo Integrador do Ceará para envio de notas.");
		mfeDiretorioEntradaText.setEnabled(false);
		mfeDiretorioEntradaText.setColumns(10);
		mfeDiretorioEntradaText.setBounds(157, 43, 471, 20);
		configMfePanel.add(mfeDiretorioEntradaText);
		
		mfeDiretorioSaidaText = new JTextField();
		mfeDiretorioSaidaText.setToolTipText("Diretório de saída utilizado pelo Integrador do Ceará para o retorno do envio de notas.");
		mfeDiretorioSaidaText.setEnabled(false);
		mfeDiretorioSaidaText.setColumns(10);
		mfeDiretorioSaidaText.setBounds(157, 82, 469, 20);
		configMfePanel.add(mfeDiretorioSaidaText);
		pnlNeverstop.setLayout(gl_pnlNeverstop);
		
		// When the click has already toggled the box, the controller receives true for "show the
		// fields" exactly when the box is now unchecked.
		chckbxObterConfiguraesDo.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				guiCtrl.mostrarCamposSincronizadosEdoc(!chckbxObterConfiguraesDo.isSelected());
			}
		});
		
		btnSalvar.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				guiCtrl.saveConfig();
			}
		});

		// The content pane layout is installed only after every component in the tree exists.
		mainGUI.getContentPane().setLayout(groupLayout);
		// Reads the new state from the event source and applies it to the ten S@T inputs, so they
		// are enabled or disabled together.
		chckbxHabilitarModoSat.addActionListener(new ActionListener() {
		    public void actionPerformed(ActionEvent e) {
		        boolean selected = ((AbstractButton) e.getSource()).getModel().isSelected();
		        caminhoDllSatText.setEnabled(selected);
		        cnpjSoftwareHouseText.setEnabled(selected);
		        codigoAtivacaoText.setEnabled(selected);
		        diretorioLogSatText.setEnabled(selected);
		        camposConsultaSatText.setEnabled(selected);
		        signACText.setEnabled(selected);
		        chckbxPermitirDuplicidadeIdIntegracao.setEnabled(selected);
		        lineDelimiterImpressaoSat.setEnabled(selected);
		        chckbxValidarEsquema.setEnabled(selected);
		        chckbxRemoverAssento.setEnabled(selected);
		    }
		});
		
		// Applied to the MFe checkbox at the end of the method; it only switches the two directory
		// fields.
		ActionListener checkBoxAction = new ActionListener() {
		    public void actionPerformed(ActionEvent e) {
		        boolean selected = ((AbstractButton) e.getSource()).getModel().isSelected();
		        mfeDiretorioEntradaText.setEnabled(selected);
		        mfeDiretorioSaidaText.setEnabled(selected);
		    }
		};		
		
		ActionListener btnNumeracaoAutomatica = new ActionListener() {
		    public void actionPerformed(ActionEvent e) {
		        AbstractButton abstractButton = (AbstractButton) e.getSource();
		        boolean selected = abstractButton.getModel().isSelected();
		        // Checking the box enables Aplicar, Atualizar and both edit fields at once.
		        if(selected) {
		        	btnAplicar.setEnabled(true);
		        	serieText.setEnabled(true);
		        	numeroInicialText.setEnabled(true);
		        	btnAtualizar.setEnabled(true);
		        } else {
		        	        	
		        	// Unchecking shows a confirmation whose content is a button styled as a link;
		        	// clicking it opens the help page in the system browser when Desktop is
		        	// supported, and failures are only printed.
		        	JButton link = new JButton();
		        	link.setText("<HTML>Deseja marcar essa opção? Clique aqui para consultar os riscos!</HTML>");
		        	link.setHorizontalAlignment(SwingConstants.LEFT);
		        	link.setBorderPainted(false);
		        	link.setOpaque(false);
		        	link.setBackground(Color.WHITE);
		        	link.setToolTipText("https://kb.example/base-de-conhecimento/post/desativando-a-numeracao-automatica");
		        	class OpenUrlAction implements ActionListener {
		        		@Override
		        		public void actionPerformed(ActionEvent e) {
		        			if (Desktop.isDesktopSupported()) {
		        				try {
		        					Desktop.getDesktop().browse(new URI("https://kb.example/base-de-conhecimento/post/desativando-a-numeracao-automatica"));
		        				} catch (IOException e1) {
		        					e1.printStackTrace();
		        				} catch (URISyntaxException e1) {
		        					e1.printStackTrace();
		        				}
		        			}
		        		}
		        	}
		        	link.addActionListener(new OpenUrlAction());
		        	
		        	// YES, reported as 0, disables the four numbering controls. NO or closing the
		        	// dialog puts the box back to selected, so the controls stay enabled.
		        	if(JOptionPane.showConfirmDialog(null,link,"Ativar/Desativar controle de numeração automático",JOptionPane.YES_NO_OPTION) == 0) {
		        		// btnAplicar recebe false para obrigar configurar numeração automática apartir do campo serie e numero.
		        		btnAplicar.setEnabled(false);
		        		serieText.setEnabled(false);
		        		numeroInicialText.setEnabled(false);
		        		btnAtualizar.setEnabled(false);
		        	} else {
		        		abstractButton.getModel().setSelected(true);		        		
		        	}
		        }
		       
		    }
		};
		
		ActionListener chckbxPermitirSenhaNeverstop = new ActionListener() {
		    public void actionPerformed(ActionEvent e) {
		        AbstractButton abstractButton = (AbstractButton) e.getSource();
		        boolean selected = abstractButton.getModel().isSelected();
		        if(selected) {
		        	// The password field only becomes editable when no security password is
		        	// stored; once one exists, it can only be changed through Redefinir senha.
		        	if(TspdConfigNeverStop.getSenhaSeguranca().isEmpty())
		        		passwordSeguranca.setEnabled(true);		        		
		        	btnRedefinirSenha.setEnabled(true);
		        } else {
		        	passwordSeguranca.setEnabled(false);
		        	btnRedefinirSenha.setEnabled(false);
		        }		        
		    }
		};
		
		ActionListener chckbxIniciarMinimizadoOption = new ActionListener() {
		    public void actionPerformed(ActionEvent e) {
		        AbstractButton abstractButton = (AbstractButton) e.getSource();
		        boolean selected = abstractButton.getModel().isSelected();
		        if(selected) {
		        	chckbxIniciarMinimizado.setEnabled(true);
		        } else {
		        	chckbxIniciarMinimizado.setEnabled(false);
		        }		        
		    }
		};
		
		// Enables or disables both backup directories together, following the Salvar arquivos
		// envio box.
		ActionListener chckbxSalvarBackupOptions = new ActionListener() {
		    public void actionPerformed(ActionEvent e) {
		        AbstractButton abstractButton = (AbstractButton) e.getSource();
		        boolean selected = abstractButton.getModel().isSelected();
		        if(selected) {
		        	diretorioArquivosEnvio.setEnabled(true);
		        	diretorioContigenciaOfflineMonitor.setEnabled(true);
		        } else {
		        	diretorioArquivosEnvio.setEnabled(false);
		        	diretorioContigenciaOfflineMonitor.setEnabled(false);
		        }		        
		    }
		};
		
		// All these are ActionListeners, which run on user clicks or doClick but not on
		// setSelected, so code that sets these boxes programmatically also has to set the
		// dependent enabled states itself.
		chckbxAtivarNumeraoAutomatica.addActionListener(btnNumeracaoAutomatica);
		chckbxAtivarSeguranaNeverstop.addActionListener(chckbxPermitirSenhaNeverstop);
		chckbxSalvarArquivosEnvio.addActionListener(chckbxSalvarBackupOptions);
		chckbxAtivarAutomaticamente.addActionListener(chckbxIniciarMinimizadoOption);
		chckbxHabilitarModoMfe.addActionListener(checkBoxAction);
		// pack sizes the frame before centerScreen reads its size, and guiCtrl.init runs only
		// after the frame is visible with every component in place.
		mainGUI.pack();
		centerScreen(this);
		mainGUI.setVisible(true);
		
		guiCtrl.init();
	}

	/**
	 * Any text that is not "Ativar", ignoring case, yields "Desativando". For example "ATIVAR"
	 * gives "Ativando" and "Desativar" gives "Desativando".
	 */
	protected String returnMessage(JButton button) {		 
		return button.getText().equalsIgnoreCase("Ativar") ? "Ativando" : "Desativando";
	}

	public JCheckBox getChckbxHabilitarModoSat() {
		return chckbxHabilitarModoSat;
	}
	public JCheckBox getChckbxHabilitarMFe() {
		return chckbxHabilitarModoMfe;
	}

	public JTextField getMfeDiretorioEntrada() {
		return mfeDiretorioEntradaText;
	}

	public JTextField getMfeDiretorioSaida() {
		return mfeDiretorioSaidaText;
	}

	public JComboBox getCbTipoPapelSat() {
		return cbTipoPapelSat;
	}

	public JCheckBox getChckbxAtivarNumeraoAutomatica() {
		return chckbxAtivarNumeraoAutomatica;
	}

	public void setChckbxAtivarNumeraoAutomatica(JCheckBox chckbxAtivarNumeraoAutomatica) {
		this.chckbxAtivarNumeraoAutomatica = chckbxAtivarNumeraoAutomatica;
	}
	

	public JCheckBox getChckbxPermitirDuplicidadeIdIntegracao() {
		return chckbxPermitirDuplicidadeIdIntegracao;
	}

	/**
	 * Besides storing the box, it disables it and places it at fixed bounds on the S@T tab; the
	 * caller still has to add it to the panel.
	 */
	public void setChckbxPermitirDuplicidadeIdIntegracao(JCheckBox chckbxPermitirDuplicidadeIdIntegracao) {
		this.chckbxPermitirDuplicidadeIdIntegracao = chckbxPermitirDuplicidadeIdIntegracao;
		this.chckbxPermitirDuplicidadeIdIntegracao.setEnabled(false);
		this.chckbxPermitirDuplicidadeIdIntegracao.setBounds(10, 286, 199, 23);
	}

	public JCheckBox getChckbxAtivarSeguranaNeverstop() {
		return chckbxAtivarSeguranaNeverstop;
	}

	public void setChckbxAtivarSeguranaNeverstop(JCheckBox chckbxAtivarSeguranaNeverstop) {
		this.chckbxAtivarSeguranaNeverstop = chckbxAtivarSeguranaNeverstop;
	}

	public JPasswordField getPasswordSeguranca() {
		return passwordSeguranca;
	}

	public void setPasswordSeguranca(JPasswordField passwordSeguranca) {
		this.passwordSeguranca = passwordSeguranca;
	}

	public JButton getBtnRedefinirSenha() {
		return btnRedefinirSenha;
	}

	public void setBtnRedefinirSenha(JButton btnRedefinirSenha) {
		this.btnRedefinirSenha = btnRedefinirSenha;
	}

	public JCheckBox getChckbxSalvarArquivosEnvio() {
		return chckbxSalvarArquivosEnvio;
	}

	public void setChckbxSalvarArquivosEnvio(JCheckBox chckbxSalvarArquivosEnvio) {
		this.chckbxSalvarArquivosEnvio = chckbxSalvarArquivosEnvio;
	}

	public JCheckBox getChckbxIniciarMinimizado() {
		return chckbxIniciarMinimizado;
	}

	public void setChckbxIniciarMinimizado(JCheckBox chckbxIniciarMinimizado) {
		this.chckbxIniciarMinimizado = chckbxIniciarMinimizado;
	}

	public void setLimiteArquivosBackup(JTextField limiteArquivosBackup) {
	}

	public JTextField getDiretorioArquivosEnvio() {
		return diretorioArquivosEnvio;
	}

	/**
	 * Besides storing the field, it sets the tooltip and disables it, so a field passed here
	 * starts disabled.
	 */
	public void setDiretorioArquivosEnvio(JTextField diretorioArquivosEnvio) {
		this.diretorioArquivosEnvio = diretorioArquivosEnvio;
		this.diretorioArquivosEnvio.setToolTipText("Diretório onde serão salvos todos os arquivos envio.");
		this.diretorioArquivosEnvio.setEnabled(false);
		
	}

	public JTextField getDiretorioContigenciaOfflineMonitor() {
		return diretorioContigenciaOfflineMonitor;
	}

	/**
	 * Same pattern as setDiretorioArquivosEnvio: stores the field, sets its tooltip and disables
	 * it.
	 */
	public void setDiretorioContigenciaOfflineMonitor(JTextField diretorioContigenciaOfflineMonitor) {
		this.diretorioContigenciaOfflineMonitor = diretorioContigenciaOfflineMonitor;
		this.diretorioContigenciaOfflineMonitor.setToolTipText("Diretório onde serão salvos somente os arquivos envio em contingência offline.");
		this.diretorioContigenciaOfflineMonitor.setEnabled(false);
	}

	public JCheckBox getChckbxIniciarcomSistema() {
		return chckbxIniciarcomSistema;
	}

	public void setChckbxIniciarcomSistema(JCheckBox chckbxIniciarcomSistema) {
		this.chckbxIniciarcomSistema = chckbxIniciarcomSistema;
	}

	public JCheckBox getChckbxValidarEsquema() {
		return chckbxValidarEsquema;
	}

	public JCheckBox getChckbxRemoverAssento() {
		return chckbxRemoverAssento;
	}
		

	
	public JCheckBox getChckbxValidarSchemaNFCe() {
		return chckbxValidarSchemaNFCe;
	}

	public void setChckbxValidarSchemaNFCe(JCheckBox chckbxValidarSchemaNFCe) {
		this.chckbxValidarSchemaNFCe = chckbxValidarSchemaNFCe;
	}

	public JCheckBox getIgnorarPaginacaoChk() {
		return ignorarPaginacaoChk;
	}

	public void setIgnorarPaginacaoChk(JCheckBox ignorarPaginacaoChk) {
		this.ignorarPaginacaoChk = ignorarPaginacaoChk;
	}

	public JCheckBox getChbxQrCodeLateralEscPos() {
		return chbxQrCodeLateralEscPos;
	}

	public void setChbxQrCodeLateralEscPos(JCheckBox chbxQrCodeLateralEscPos) {
		this.chbxQrCodeLateralEscPos = chbxQrCodeLateralEscPos;
	}

	public JCheckBox getChckbxImpDescAcrescEscPos() {
		return chckbxImpDescAcrescEscPos;
	}

	public void setChckbxImpDescAcrescEscPos(JCheckBox chckbxImpDescAcrescEscPos) {
		this.chckbxImpDescAcrescEscPos = chckbxImpDescAcrescEscPos;
	}

	public JCheckBox getChckbxImprimirNomeFantasiaEscPos() {
		return chckbxImprimirNomeFantasiaEscPos;
	}

	public void setChckbxImprimirNomeFantasiaEscPos(JCheckBox chckbxImprimirNomeFantasiaEscPos) {
		this.chckbxImprimirNomeFantasiaEscPos = chckbxImprimirNomeFantasiaEscPos;
	}

	public JComboBox getCbTipoImpressoraESCPOS() {
		return cbTipoImpressoraESCPOS;
	}

	public void setCbTipoImpressoraESCPOS(JComboBox cbTipoImpressoraESCPOS) {
		this.cbTipoImpressoraESCPOS = cbTipoImpressoraESCPOS;
	}

	public JSpinner getSpLinhasPularESCPOS() {
		return spLinhasPularESCPOS;
	}

	public void setSpLinhasPularESCPOS(JSpinner spLinhasPularESCPOS) {
		this.spLinhasPularESCPOS = spLinhasPularESCPOS;
	}

	public JPanel getPnlEscPos() {
		return pnlEscPos;
	}

	public void setPnlEscPos(JPanel pnlEscPos) {
		this.pnlEscPos = pnlEscPos;
	}

	public JComboBox getCbAlinhamentoTexto() {
		return cbAlinhamentoTexto;
	}

	public void setCbAlinhamentoTexto(JComboBox cbAlinhamentoTexto) {
		this.cbAlinhamentoTexto = cbAlinhamentoTexto;
	}

	public JButton getBtnLogo() {
		return btnLogo;
	}

	public void setBtnLogo(JButton btnLogo) {
		this.btnLogo = btnLogo;
	}

	public JCheckBox getChckbxItemResumido() {
		return chckbxItemResumido;
	}

	public void setChckbxItemResumido(JCheckBox chckbxItemResumido) {
		this.chckbxItemResumido = chckbxItemResumido;
	}

	public JTextField getTxtPaperName() {
		return txtPaperName;
	}

	public void setTxtPaperName(JTextField txtPaperName) {
		this.txtPaperName = txtPaperName;
	}

	public JSpinner getSpEspacoLinhasESCPOS() {
		return spEspacoLinhasESCPOS;
	}

	public void setSpEspacoLinhasESCPOS(JSpinner spEspacoLinhasESCPOS) {
		this.spEspacoLinhasESCPOS = spEspacoLinhasESCPOS;
	}

	public JComboBox getCbCodificacao() {
		return cbCodificacao;
	}

	public void setCbCodificacao(JComboBox cbCodificacao) {
		this.cbCodificacao = cbCodificacao;
	}

	/**
	 * Used by windowOpened when activation is automatic and the window is not starting minimized.
	 * It runs the same start-thread-then-comandoBotao step as eventButton, without the password
	 * and property checks.
	 */
	private void trataAtivacaoNeverstop() {
		callFrame(new TspdInvoke<Boolean>() {
			@Override
			public Boolean invoke() {
				TspdInitializeThread threadInitializer = new TspdInitializeThread();
				threadInitializer.start();
				guiCtrl.comandoBotao(btnAtivar);
				return true;
			}
		});
	}	
	
	/**
	 * Builds the progress frame texts from the current btnAtivar text. With "Ativar" the error
	 * reads "Não foi possível Ativar o NeverStop." and the message reads "Ativando o
	 * NeverStop...". The TspdInvoke task is handed to the MyJFrameProgress constructor.
	 */
	private void callFrame(TspdInvoke<Boolean> invoke) {
		final MyJFrameProgress j1 = new MyJFrameProgress(invoke);
		j1.setErrorMessage("Não foi possível "+ btnAtivar.getText() +" o NeverStop.");
		j1.setLabel("");
		j1.setMessage(returnMessage(btnAtivar)+" o NeverStop...");		
		j1.setTitle(returnMessage(btnAtivar)+" o NeverStop. Aguarde...");
		j1.setAtivaNS(false);
		j1.show();
	}

	/**
	 * Activation from the button needs both the security password check and validarPropriedades to
	 * pass; otherwise nothing happens. The button is disabled while callFrame runs and re-enabled
	 * when callFrame returns or throws.
	 */
	protected void eventButton(final JButton btnAtivar) {
		if(guiCtrl.isSenhaSegurancaValida()) {
			if(guiCtrl.validarPropriedades()) {
				btnAtivar.setEnabled(false);			
				try {
					callFrame(new TspdInvoke<Boolean>() {
						@Override
						public Boolean invoke() {
							TspdInitializeThread threadInitializer = new TspdInitializeThread();
							threadInitializer.start();
							guiCtrl.comandoBotao(btnAtivar);
							return true;
						}
					});				
				} finally {
					btnAtivar.setEnabled(true);
				}
			}
		}			
	}

	public JButton getBtnAtivar() {
		return btnAtivar;
	}
	
}
