package br.zalbetix.escpos.posprinter;

import br.zalbetix.constantes.TspdCaminhoDllEscpos;
import br.zalbetix.exceptions.EspdNeverstopDllEscPosNaoLocalizadaException;
import br.zalbetix.types.TspdConstMessages;
import br.zalbetix.utils.TspdLog;

import com.sun.jna.Native;
import com.sun.jna.NativeLibrary;

import java.lang.reflect.Method;

import org.apache.log4j.Level;

/**
* @Projeto: Neverstop
* Carrega a biblioteca de impressão ESC/POS (TspdCaminhoDllEscpos.caminhoDllEscpos) uma única vez.
*/
public final class TspdPosPrinter {

	private static final String className = TspdPosPrinter.class.getName();
	private static TspdPosPrinter instance;

	private final TspdPosPrinterFunctions dllFunctions;

	private TspdPosPrinter(TspdPosPrinterFunctions dllFunctions) {
		this.dllFunctions = dllFunctions;
	}

	public static synchronized TspdPosPrinter getInstance() {
		if (instance == null) {
			try {
				TspdLog.log(className, Level.INFO, "Carregando a DLL de impressão ESC/POS: " + TspdCaminhoDllEscpos.caminhoDllEscpos);
				TspdPosPrinterFunctions funcoes = Native.load(TspdCaminhoDllEscpos.caminhoDllEscpos, TspdPosPrinterFunctions.class);
				// As funcoes sao procuradas aqui para que a falta de uma delas vire excecao, e nao erro na hora de imprimir
				NativeLibrary biblioteca = NativeLibrary.getInstance(TspdCaminhoDllEscpos.caminhoDllEscpos);
				for (Method metodo : TspdPosPrinterFunctions.class.getDeclaredMethods()) {
					biblioteca.getFunction(metodo.getName());
				}
				instance = new TspdPosPrinter(funcoes);
			} catch (LinkageError e) {
				// UnsatisfiedLinkError e afins: a biblioteca nao existe ou nao pode ser carregada neste sistema
				TspdLog.log(className, Level.ERROR, "Não foi possível carregar " + TspdCaminhoDllEscpos.caminhoDllEscpos + ": " + String.valueOf(e.getMessage()).split("\n")[0]);
				throw new EspdNeverstopDllEscPosNaoLocalizadaException(TspdConstMessages.ERRO_CARREGAR_DLL_ESCPOS, className);
			}
		}
		return instance;
	}

	public TspdPosPrinterFunctions getDllFunctions() {
		return dllFunctions;
	}
}
