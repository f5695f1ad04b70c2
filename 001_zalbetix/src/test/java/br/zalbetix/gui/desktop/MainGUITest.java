/*
 * Starts the desktop manager the way the installed product does and tests it through its Swing
 * components. Setup swaps in the test configuration, seeds an aged note in H2 and an old Derby
 * database, and runs MainGUI.main on a separate thread. It then waits for migration and start-up
 * cleanup to finish. Methods run in name order, so the start-up checks run fourth and the exit
 * steps last. Dialogs are answered by finding the open JOptionPane and setting its value. The
 * user's configuration file is restored after all tests.
 */
package br.zalbetix.gui.desktop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import br.zalbetix.amazon.log.TspdAmazonS3;
import br.zalbetix.configuracao.TspdConfiguracao;
import br.zalbetix.database.TspdCleanUpDataBase;
import br.zalbetix.main.TspdInitializeThread;
import br.zalbetix.main.TspdServicoTeste;
import br.zalbetix.main.TspdValidaLicencaCFeSat;
import br.zalbetix.persistence.Session;
import br.zalbetix.persistence.TspdNFCe;
import br.zalbetix.types.TspdSituacao;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import javax.print.PrintServiceLookup;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.apache.commons.io.FileUtils;
import org.hibernate.SessionFactory;
import org.hibernate.boot.MetadataSources;
import org.hibernate.boot.registry.StandardServiceRegistryBuilder;
import org.junit.AfterClass;
import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Gerenciador desktop (MainGUI) sob Xvfb, numa JVM própria (execução "gui" do surefire): é o início normal do produto,
 * com migração do Derby, limpeza do banco e envio de logs no início. O último teste faz o que a saída faz (sem System.exit).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MainGUITest {

    /**
     * Key of the note seeded into H2 eight days old. Start-up cleanup must remove it.
     */
    private static final String CHAVE_ANTIGA = "43240111222333000181650890000000081999999981";
    /**
     * Key of the only row in the old Derby table. Migration must copy it into the current
     * database.
     */
    private static final String CHAVE_DERBY = "43240111222333000181650890000000071999999991";
    /**
     * The window and its controller, captured once start-up finishes and shared by every test.
     */
    private static MainGUI tela;
    private static MainGuiController controle;
    private static final File CONFIG = new File("resources/nsconfig.properties");
    /**
     * The user's nsconfig.properties bytes, or null when the file did not exist.
     * restauraConfiguracao uses this to write the file back or delete the test copy.
     */
    private static byte[] configOriginal;
    /**
     * Set just before the file is overwritten, so restauraConfiguracao does nothing when an
     * assumption skipped the class first.
     */
    private static boolean configTrocada;
    /**
     * Bucket file count right after start. The start-up test uses it to show that logs were sent.
     */
    private static int logsNoInicio;

    @BeforeClass
    public static void iniciaGerenciador() throws Exception {
        // Both assumptions skip the class instead of failing it when there is no display or no
        // print service.
        Assume.assumeFalse("sem tela (use xvfb-run)", GraphicsEnvironment.isHeadless());
        Assume.assumeTrue("sem impressora instalada", PrintServiceLookup.lookupPrintServices(null, null).length > 0);
        TspdServicoTeste.configurar();
        // a tela sempre lê resources/nsconfig.properties (MainGuiController.loadConfig): guarda o do usuário e usa o dos testes,
        // com a chave que a tela sempre grava (sem ela o MainGUI tenta restaurar o nsconfig do backup)
        if (CONFIG.exists()) {
            configOriginal = FileUtils.readFileToByteArray(CONFIG);
        }
        configTrocada = true;
        // Copies the test service's properties over nsconfig, then appends the delimiter key in
        // ISO-8859-1. The doubled backslashes in the Java literal put \\r\\n into the file text.
        FileUtils.copyFile(new File(TspdConfiguracao.ARQUIVOPROPERTIES), CONFIG);
        FileUtils.writeStringToFile(CONFIG, "NEVERSTOP.DELIMITADORLINHA=\\\\r\\\\n\n", StandardCharsets.ISO_8859_1, true);
        // Points the configuration at the same file, so what the window saves is what the route
        // and the tests read.
        TspdConfiguracao.ARQUIVOPROPERTIES = CONFIG.getAbsolutePath();
        // Removes Derby folders left by earlier runs, so the migration starts from the database
        // created below and the backup check means something.
        FileUtils.deleteDirectory(new File("resources/database/NeverStopDB"));
        FileUtils.deleteDirectory(new File("resources/database/NeverStopDB_Backup"));
        gravaNotaAntigaNoH2();
        criaBancoDerbyAntigo();

        // como o executável: MainGUI.main fora da thread do JUnit
        Thread inicio = new Thread(() -> MainGUI.main(new String[0]));
        // join only waits for main to return. The window and migration are ready only once the
        // poll below succeeds.
        inicio.start();
        inicio.join();
        // Waits for the window to exist, for NEVERSTOP_MIGRATION to be false, and for the aged
        // note to be gone.
        assertTrue(TspdServicoTeste.aguarda(() -> MainGUI.mainGUI() != null && !TspdConfiguracao.NEVERSTOP_MIGRATION && semNota(CHAVE_ANTIGA)));
        tela = MainGUI.mainGUI();
        controle = MainGuiController.mainGuiController();
        logsNoInicio = TspdServicoTeste.bucket.getArquivos().size();
    }

    @AfterClass
    public static void restauraConfiguracao() throws IOException {
        // Nothing was replaced when setup was skipped before the copy.
        if (!configTrocada) {
            return;
        }
        if (configOriginal != null) {
            FileUtils.writeByteArrayToFile(CONFIG, configOriginal);
        } else {
            FileUtils.deleteQuietly(CONFIG);
        }
    }

    @Test
    public void ativarAutorizaNotaNoLogModoAtualizaTelaEDesativarPara() throws Exception {
        // Activation starts the service, and the route answers only once it is listening, so the
        // next line polls.
        botaoAtivar();
        assertTrue(TspdServicoTeste.aguarda(MainGUITest::servicoResponde));
        String chave = TspdServicoTeste.post("nfce/envia", TspdServicoTeste.notaTx2()).split(",")[1];
        assertNotNull(TspdServicoTeste.edoc.getNota(chave));
        // The log text area in the first tab must show the key of the note just sent.
        assertTrue(TspdServicoTeste.aguarda(() -> painelLog().getText().contains(chave)));

        // A sync period changed through the route must reach the open window's field. The second
        // call sets it to 1000.
        TspdServicoTeste.get("nfce/modo?NEVERSTOP.TEMPOESPERASINCRONIA=1500");
        assertTrue(TspdServicoTeste.aguarda(() -> "1500".equals(tela.getTxtPeriodoSincronizacao().getText())));
        TspdServicoTeste.get("nfce/modo?NEVERSTOP.TEMPOESPERASINCRONIA=1000");

        // The button toggles. It reads Desativar while active, and a second press stops the
        // service until requests fail with IOException.
        assertEquals("Desativar", tela.getBtnAtivar().getText());
        botaoAtivar();
        assertTrue(TspdServicoTeste.aguarda(() -> !servicoResponde()));
        assertEquals("Ativar", tela.getBtnAtivar().getText());
    }

    @Test
    public void autenticacaoNumeracaoELicencaSat() throws Exception {
        // invokeLater keeps this thread free while the click opens a modal dialog, which responde
        // then answers from here.
        SwingUtilities.invokeLater(() -> tela.getbtnVerificarAutenticao().doClick());
        assertEquals("Autenticação realizada com sucesso.", responde(JOptionPane.OK_OPTION));

        // Series 890 starting at 50 is not sequential, so a confirmation appears and YES applies
        // it. Column 2 of the 890 row must then show 50.
        tela.getSerie().setText("890");
        tela.getNumeroInicial().setText("50");
        SwingUtilities.invokeLater(() -> tela.getBtnAplicar().doClick());
        assertTrue(responde(JOptionPane.YES_OPTION).contains("não é sequencial"));
        assertTrue(TspdServicoTeste.aguarda(() -> "50".equals(String.valueOf(tela.getTableNumeros().getValueAt(linhaDaSerie("890"), 2)))));

        // invokeAndWait is enough because the result is read from a text field, with no dialog to
        // answer.
        SwingUtilities.invokeAndWait(() -> tela.getbtnVerificarLicenca().doClick());
        assertEquals(TspdValidaLicencaCFeSat.mensagemValidacaoLicencaInvalida, tela.getTxtRespostaValidacaoLicenca().getText());
    }

    @Test
    public void configuracaoMostradaCampoVazioRecusadoESalva() throws Exception {
        // The fields must show the values written by TspdServicoTeste.configurar.
        assertEquals(String.valueOf(TspdServicoTeste.portaNeverStop), tela.getTxtPortaNS().getText());
        assertEquals(TspdServicoTeste.CNPJ, tela.getTxtCNPJEdoc().getText());
        assertEquals("localhost", tela.getTxtServidorEdoc().getText());

        // An empty edoc server must be refused with a message, and the file must stay exactly the
        // same.
        String antes = FileUtils.readFileToString(CONFIG, StandardCharsets.ISO_8859_1);
        tela.getTxtServidorEdoc().setText("");
        SwingUtilities.invokeLater(() -> tela.getBtnSalvar().doClick());
        assertEquals("O campo servidor do eDoc deve ser informado.", responde(JOptionPane.OK_OPTION));
        assertEquals(antes, FileUtils.readFileToString(CONFIG, StandardCharsets.ISO_8859_1));

        tela.getTxtServidorEdoc().setText("localhost");
        // With the server restored, saving must write the new folder period and a bucket key whose
        // value starts with http.
        tela.getTxtPeriodoMonitoramentoPasta().setText("150");
        SwingUtilities.invokeLater(() -> tela.getBtnSalvar().doClick());
        assertEquals("Configurações salvas com sucesso.", responde(JOptionPane.OK_OPTION));
        String salvo = FileUtils.readFileToString(CONFIG, StandardCharsets.ISO_8859_1);
        assertTrue(salvo.contains("NEVERSTOP.TEMPOESPERAMONITORAMENTOPASTA=150"));
        assertTrue(salvo.contains(TspdAmazonS3.NEVERSTOP_LOG_URLBUCKET + "=http"));
    }

    @Test
    public void inicioEnviouLogsLimpouBancoEMigrouDerby() throws Exception {
        // Start-up must have sent at least one log, stored under /logs/ and the CNPJ in the test
        // bucket.
        assertTrue(logsNoInicio > 0);
        assertTrue(TspdServicoTeste.bucket.getArquivos().keySet().iterator().next().startsWith("/logs/" + TspdServicoTeste.CNPJ + "/"));
        assertTrue(semNota(CHAVE_ANTIGA));

        // Migration must have moved the Derby folder to NeverStopDB_Backup. That folder and the
        // migrated note are then removed so reruns start clean.
        assertFalse(new File("resources/database/NeverStopDB").exists());
        File copiaDerby = new File("resources/database/NeverStopDB_Backup");
        assertTrue(copiaDerby.isDirectory());
        FileUtils.deleteDirectory(copiaDerby);
        Session.begin();
        TspdNFCe migrada = (TspdNFCe) Session.getById(TspdNFCe.class, CHAVE_DERBY);
        assertNotNull(migrada);
        Session.delete(migrada);
        Session.commit();
    }

    @Test
    public void saidaEnviaLogsEDesfragmenta() throws Exception {
        // o que finalizarNeverStop faz antes do System.exit
        int antes = TspdServicoTeste.bucket.getArquivos().size();
        // Makes the same calls as the exit path but without System.exit. It expects more bucket
        // files, a Defrag line in the log and no Defrag error line.
        new TspdAmazonS3().SendLog();
        assertTrue(TspdServicoTeste.bucket.getArquivos().size() > antes);
        new TspdCleanUpDataBase().Defrag();
        assertTrue(TspdServicoTeste.aguarda(() -> painelLog().getText().contains("Realizando o Defrag")));
        assertFalse(painelLog().getText().contains("Erro ao realizar o Defrag"));
    }

    /** O que o botão Ativar/Desativar executa depois do diálogo de progresso (MainGUI.eventButton, sem a espera de 10 s). */
    private static void botaoAtivar() {
        new TspdInitializeThread().start();
        controle.comandoBotao(tela.getBtnAtivar());
    }

    /**
     * Any IOException from the route counts as the service being down.
     */
    private static boolean servicoResponde() {
        try {
            TspdServicoTeste.get("nfce/consultaoffline");
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Commits in finally, after the return value is computed, so each poll closes its transaction.
     */
    private static boolean semNota(String chave) {
        Session.begin();
        try {
            return Session.getById(TspdNFCe.class, chave) == null;
        } finally {
            Session.commit();
        }
    }

    private static int linhaDaSerie(String serie) {
        // Searches column 1 for the series text. Returns -1 when no row holds it.
        for (int i = 0; i < tela.getTableNumeros().getRowCount(); i++) {
            if (serie.equals(String.valueOf(tela.getTableNumeros().getValueAt(i, 1)))) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Takes the first JTabbedPane found in the window, then the text area inside the scroll pane
     * of its first tab.
     */
    private static JTextArea painelLog() {
        JTabbedPane abas = procura(tela.getMainGUI().getContentPane(), JTabbedPane.class);
        return (JTextArea) ((JScrollPane) abas.getComponentAt(0)).getViewport().getView();
    }

    private static <T> T procura(Container raiz, Class<T> tipo) {
        for (Component filho : raiz.getComponents()) {
            // Depth-first search. A matching child is returned at once, otherwise the search
            // descends into it. The first hit in component order wins, or null if there is none.
            T achado = tipo.isInstance(filho) ? tipo.cast(filho) : filho instanceof Container ? procura((Container) filho, tipo) : null;
            if (achado != null) {
                return achado;
            }
        }
        return null;
    }

    /** Espera o diálogo (JOptionPane) aberto pela tela, responde com a opção dada e devolve a mensagem mostrada. */
    private static String responde(int opcao) throws Exception {
        // Polls every 100 ms for up to 30 s for a showing JDialog whose first content component is
        // a JOptionPane.
        long limite = System.nanoTime() + TimeUnit.SECONDS.toNanos(30);
        while (System.nanoTime() < limite) {
            for (Window janela : Window.getWindows()) {
                if (janela instanceof JDialog && janela.isShowing() && ((JDialog) janela).getContentPane().getComponent(0) instanceof JOptionPane) {
                    JOptionPane painel = (JOptionPane) ((JDialog) janela).getContentPane().getComponent(0);
                    // setValue on the event thread closes the dialog with that option, the same as
                    // pressing the button. The message is read after the dialog hides.
                    SwingUtilities.invokeAndWait(() -> painel.setValue(opcao));
                    TspdServicoTeste.aguarda(() -> !janela.isShowing());
                    return String.valueOf(painel.getMessage());
                }
            }
            Thread.sleep(100);
        }
        // Fails the test when no dialog appears within 30 s.
        throw new AssertionError("nenhum diálogo apareceu");
    }

    /** Nota autorizada e sincronizada, cadastrada há 8 dias: a limpeza do início (7 dias) a exclui. */
    private static void gravaNotaAntigaNoH2() {
        // Builds a separate SessionFactory from resources/hibernate.cfg.xml before the product
        // starts, and closes it in finally.
        SessionFactory fabrica = new MetadataSources(new StandardServiceRegistryBuilder()
                .configure(new File("resources/hibernate.cfg.xml")).build()).buildMetadata().buildSessionFactory();
        try (org.hibernate.Session sessao = fabrica.openSession()) {
            TspdNFCe nota = new TspdNFCe();
            nota.setChave(CHAVE_ANTIGA);
            nota.setCnpj(TspdServicoTeste.CNPJ);
            nota.setSituacao(TspdSituacao.AUTORIZADA);
            nota.setSerie("890");
            nota.setNnf("8");
            nota.setCNf("99999998");
            nota.setModoentrada("TX2");
            nota.setAmbiente("2");
            nota.setDigestValue("x");
            nota.setXmlenvio("<NFe/>".toCharArray());
            nota.setSincronizadoedoc(1);
            nota.setQuantidaderecuperacao(0);
            nota.setDtemissao(new Date());
            nota.setDtcadastro(new Date(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(8)));
            sessao.beginTransaction();
            sessao.saveOrUpdate(nota);
            sessao.getTransaction().commit();
        } finally {
            fabrica.close();
        }
    }

    /** Banco Derby de uma instalação antiga (só a tabela de NFC-e; as demais faltam e são puladas pela migração). */
    private static void criaBancoDerbyAntigo() throws Exception {
        // Creates the Derby database at the path migration reads. It has the old table layout and
        // one authorized, synchronized row for CHAVE_DERBY.
        try (Connection conexao = DriverManager.getConnection("jdbc:derby:resources/database/NeverStopDB;create=true", "admin", "123mudar");
             Statement sql = conexao.createStatement()) {
            sql.execute("CREATE TABLE APP.TSPDNFCE (CHAVE VARCHAR(44),AMBIENTE VARCHAR(1),ASSUNTO VARCHAR(100),CANCELAMENTOAGENDADO INT,"
                    + "CANCELAMENTOFORADOPRAZO INT,CHAVENOTAPENDENTE VARCHAR(44),CNF VARCHAR(10),CNPJ VARCHAR(14),CSTAT VARCHAR(5),"
                    + "DIGESTVALUE VARCHAR(40),DTAUTORIZACAO VARCHAR(30),DTCADASTRO TIMESTAMP,DTCONTINGENCIA TIMESTAMP,DTEMISSAO TIMESTAMP,"
                    + "EMAILCCO VARCHAR(100),EMAILDESTINATARIO VARCHAR(100),IMPRESSORA VARCHAR(100),JUSTIFICATIVACANCELAMENTO VARCHAR(255),"
                    + "MODELORTM VARCHAR(100),MODOENTRADA VARCHAR(20),NNF VARCHAR(9),NPROTENVIO VARCHAR(20),PENDENCIARESOLVIDA INT,"
                    + "QTDECOPIASDANFE VARCHAR(2),QUANTIDADERECUPERACAO INT,REFERENCIADA INT,SERIE VARCHAR(3),SINCRONIZADOEDOC INT,"
                    + "SITUACAO VARCHAR(15),SITUACAOEDOC VARCHAR(15),TEXTO VARCHAR(100),VALORRECEBIDO VARCHAR(20),VALORTROCO VARCHAR(20),"
                    + "XMLTAGMANAGER CLOB,XMLENVIO CLOB,XMOTIVO VARCHAR(600))");
            sql.execute("INSERT INTO APP.TSPDNFCE (CHAVE,AMBIENTE,CNF,CNPJ,CSTAT,DIGESTVALUE,DTCADASTRO,DTEMISSAO,MODOENTRADA,NNF,SERIE,"
                    + "SINCRONIZADOEDOC,QUANTIDADERECUPERACAO,REFERENCIADA,CANCELAMENTOAGENDADO,CANCELAMENTOFORADOPRAZO,SITUACAO,XMLENVIO) VALUES ('"
                    + CHAVE_DERBY + "','2','99999999','" + TspdServicoTeste.CNPJ + "','100','x',CURRENT_TIMESTAMP,CURRENT_TIMESTAMP,'TX2','7','890',"
                    + "1,0,0,0,0,'AUTORIZADA','<NFe/>')");
        }
        // Shutting Derby down releases the database so the product's migration can open it.
        try {
            DriverManager.getConnection("jdbc:derby:resources/database/NeverStopDB;shutdown=true");
        } catch (java.sql.SQLException fechado) {
            // o Derby sempre responde ao shutdown com SQLException
        }
    }
}
