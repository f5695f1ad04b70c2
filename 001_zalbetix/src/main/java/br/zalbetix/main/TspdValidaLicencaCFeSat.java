/*
 * Validates the CFe-SAT license for the configured CNPJ against the Manager EDoc server, using a
 * local database record as both a daily cache and an offline fallback. validaLicenca first checks
 * whether the in-memory flag in TspdConfigSat is set and the stored record holds today's SHA-256
 * hash of CNPJ plus date; if both hold, it skips the network. Otherwise it posts the CNPJ to the
 * server and, depending on the answer, either writes today's hash or deletes the record. When the
 * call fails, the contingency path accepts the license if the stored hash matches today or any of
 * the 11 previous days. The static trying flag and the two message fields are shared with callers
 * of verificaLicencaValida and isTrying.
 */
package br.zalbetix.main;

import br.zalbetix.comunicacao.TspdRequisicaoHTTP;
import br.zalbetix.configuracao.TspdConfigEdoc;
import br.zalbetix.configuracao.TspdConfigSat;
import br.zalbetix.exceptions.EspdNeverStopCFeSatLicencaEdocExceptionException;
import br.zalbetix.exceptions.EspdNeverStopCFeSatLicencaErroComunicacaoEdocException;
import br.zalbetix.exceptions.EspdNeverStopCFeSatLicencaException;
import br.zalbetix.exceptions.EspdNeverStopPersistenceException;
import br.zalbetix.exceptions.EspdNeverStopTimeOutException;
import br.zalbetix.exceptions.http.EspdNeverStopRequestHTTPException;
import br.zalbetix.io.TspdRetornoEdocCFeSatLicenca;
import br.zalbetix.io.TspdTrataRetornoEdocCFeSatLicenca;
import br.zalbetix.persistence.Session;
import br.zalbetix.persistence.TspdCFeSatLicenca;
import br.zalbetix.types.TspdConstMessages;
import br.zalbetix.utils.TspdCaseInsensitiveHashMap;
import br.zalbetix.utils.TspdLog;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.apache.log4j.Level;

public abstract class TspdValidaLicencaCFeSat {
	private static String className = TspdValidaLicencaCFeSat.class.getSimpleName();
	/**
	 * Message used when the license is rejected; validaLicenca and the contingency path overwrite
	 * it with the specific reason, and verificaLicencaValida throws it as the exception text.
	 */
	public static String mensagemValidacaoLicencaInvalida = "O contrato não está ativo ou expirou. Entre em contato com o suporte técnico.";
	public static String mensagemValidacaoLicencaValida = "";
	/**
	 * True only while validaLicenca runs, because its finally block resets it;
	 * esperaValidarLicenca reads it through isTrying.
	 */
	private static boolean trying = false;

	private static void log(String message) {
		TspdLog.log(className, Level.INFO, message);
	}

	/**
	 * Método responsável por encriptar o cnpj da licença.
	 * 
	 * @param input
	 *            que informa o cnpj e a data recebida da comunicação e será
	 *            encriptador no banco.
	 * @return uma {@code String} com o valor encriptado.
	 */
	public static String incriptarLicenca(String input) {
		// Returned unchanged if hashing throws, so callers compare against this value instead of
		// receiving an exception.
		String seayHex = "";
		log("Iniciando geração da hash da licença.");
		try {
			MessageDigest digest = MessageDigest.getInstance("SHA-256");
			byte[] hash = digest.digest(input.getBytes("UTF-8"));
			StringBuilder hexString = new StringBuilder();
			for (int i = 0; i < hash.length; i++) {
				// Masks each byte to an unsigned value and writes two uppercase hex digits, so the
				// 32-byte digest becomes a 64-character string; stored and recomputed hashes are
				// compared as these strings.
				hexString.append(String.format("%02X", (0xff & hash[i])));
			}
			seayHex = hexString.toString();
		} catch (NoSuchAlgorithmException | UnsupportedEncodingException ex) {
			ex.printStackTrace();
		}
		log("Finalizado geração da hash da licença");
		return seayHex;
	}

	/**
	 * Método responsável validar licença com Server.
	 * 
	 * @return uma {@code boolean} retorno da verificação de licença.
	 * 
	 */
	public static boolean validaLicenca() {
		// Set before any work, and cleared in the finally block even when an exception escapes.
		trying = true;
		boolean licencaValida = false;
		try {
			log("Iniciando validação da licença do CFeSAT para o CNPJ: "+TspdConfigEdoc.getCnpj());
			// Called outside the inner try, so a database failure here propagates from
			// validaLicenca as a persistence exception instead of entering contingency mode.
			boolean consultaLicencaAtual = consultaDoDia(TspdConfigEdoc.getCnpj());
			try {
				// The fast path needs both the in-memory flag and today's stored hash; if the flag
				// is false while today's hash exists, the server is still consulted.
				if(TspdConfigSat.isLicencaValida(TspdConfigEdoc.getCnpj()) && consultaLicencaAtual) {
					log("Licença verificada e válida para o dia de hoje.");
					return true;
				}
				if(consultaLicencaAtual && (!consultaLicencaAtual || TspdConfigSat.isLicencaValida(TspdConfigEdoc.getCnpj()))) {
					return licencaValida;
				}
				log("Iniciando comunicação da verificação da licença com o Manager EDoc");
				// Any exception from here on, including database errors during the update or
				// delete, is handled by the catch below as contingency.
				TspdRetornoEdocCFeSatLicenca retornoEnvioEdocCFeSatLicenca = consultaLicencaCFeSatEdoc();
				if (retornoEnvioEdocCFeSatLicenca.getStatusLicenca()) {
					log("Licença valida");
					mensagemValidacaoLicencaValida = "Licença validada. O contrato está ativo.";
					TspdConfigSat.setLicencaValida(TspdConfigEdoc.getCnpj(),retornoEnvioEdocCFeSatLicenca.getStatusLicenca());
					TspdConfigSat.isLicencaValida(TspdConfigEdoc.getCnpj());
					// Persists today's hash so that later calls on the same day take the fast
					// path.
					licencaValida = atualizaLicencaValidaCFeSat(retornoEnvioEdocCFeSatLicenca.getMensagem());
				} else {
					mensagemValidacaoLicencaInvalida = "Licença inválida. O contrato não está ativo ou expirou. Por favor entre em contato com o suporte técnico.";
					TspdConfigSat.setLicencaValida(TspdConfigEdoc.getCnpj(),retornoEnvioEdocCFeSatLicenca.getStatusLicenca());
					TspdConfigSat.isLicencaValida(TspdConfigEdoc.getCnpj());
					// Deleting the record also removes the offline fallback, because
					// verificaLicencaUltimosOnzeDias returns false when no record exists.
					licencaValida = removeLicencaBancoCfeSat(retornoEnvioEdocCFeSatLicenca.getMensagem());
				}
			} catch (Exception e) {
				log("Não houve resposta da requisição ao Manager Edoc ou algum problema no retorno. Iniciando modo de contingência da licença.");
				licencaValida = trataExceptionComunicacaoEdoc(e);
			}
		} finally {
			trying = false;
		}
		return licencaValida;
	}

	/**
	 * Contingency path: accepts the license if the stored hash is at most 11 days old. Otherwise
	 * it picks a message by comparing the exception's simple class name, clears the flag and
	 * deletes the record. A persistence exception from the 11-day check or from the delete
	 * propagates to the caller.
	 */
	private static boolean trataExceptionComunicacaoEdoc(Exception e) {
		boolean licencaValida;
		if (verificaLicencaUltimosOnzeDias()) {
			TspdConfigSat.setLicencaValida(TspdConfigEdoc.getCnpj(),true);
			TspdConfigSat.isLicencaValida(TspdConfigEdoc.getCnpj());
			mensagemValidacaoLicencaValida = "Licença validada. O contrato está ativo.";
			licencaValida = true;
		} else {
			// Communication failures (timeouts and HTTP errors wrapped by
			// consultaLicencaCFeSatEdoc) and general license failures get distinct messages; any
			// other exception type falls to the last branch.
			if (e.getClass().getSimpleName().equals(EspdNeverStopCFeSatLicencaErroComunicacaoEdocException.class.getSimpleName())) {
				mensagemValidacaoLicencaInvalida = "Licença inválida. A validação de licença offline ultrapassou o prazo de 7 dias quando está sem a comunicação com o Manager EDoc. Por favor reestabeleça a comunicação e clique em \'Verificar Licença\' para renovar a licença.";
			}
			
			else if (e.getClass().getSimpleName().equals(EspdNeverStopCFeSatLicencaException.class.getSimpleName())) {
				mensagemValidacaoLicencaInvalida = "O contrato não está ativo ou expirou.";
			} else
				mensagemValidacaoLicencaInvalida = "Retorno de licensa vindo do eDoc não .";
			licencaValida = false;
			TspdConfigSat.setLicencaValida(TspdConfigEdoc.getCnpj(),licencaValida);
			removerInstanciaLicencaBanco();
		}
		return licencaValida;
	}

	/**
	 * Método responsável por comunicar com o Manager Edoc para validar a
	 * licença e sua vigência.
	 * 
	 * @return o retorno da validação da licença.
	 */
	private static TspdRetornoEdocCFeSatLicenca consultaLicencaCFeSatEdoc() {
		// Posts the CNPJ to the license endpoint with the cfesat argument and parses the reply. An
		// exception reported inside the reply is thrown within the try, so it reaches the catches
		// below like any other failure. Timeouts and HTTP errors become the communication
		// exception, and everything else becomes the general license exception; both are
		// unchecked, since no throws clause is declared.
		try {
			TspdCaseInsensitiveHashMap map = new TspdCaseInsensitiveHashMap();
			map.put("cnpj", TspdConfigEdoc.getCnpj());
			log("Requisitando situação da licença para o Manager EDoc");
			String retorno = TspdRequisicaoHTTP.doRequestPost("license", map, "cfesat");
			TspdTrataRetornoEdocCFeSatLicenca tspdTrataRetornoEdocCFeSatLicenca = new TspdTrataRetornoEdocCFeSatLicenca(retorno);
			if (tspdTrataRetornoEdocCFeSatLicenca.getContemExcecao()) {
				log("Resposta da requisição da licença com problemas");
				throw new EspdNeverStopCFeSatLicencaEdocExceptionException(TspdConstMessages.LICENCA_EDOCEXCEPTION_EXCEPTION,className,tspdTrataRetornoEdocCFeSatLicenca.getClasseException()+" :"+ tspdTrataRetornoEdocCFeSatLicenca.getMensagemException());
			}
			log("Resposta da situação da licença recebida com sucesso.");
			return tspdTrataRetornoEdocCFeSatLicenca.getRetornoEnvio();
		} catch (EspdNeverStopTimeOutException | EspdNeverStopRequestHTTPException e) {
			throw new EspdNeverStopCFeSatLicencaErroComunicacaoEdocException(TspdConstMessages.LICENCA_COMUNICACAO_EXCEPTION, className, e.getMessage());
		} catch (Exception e) {
			throw new EspdNeverStopCFeSatLicencaException(TspdConstMessages.LICENCA_VALIDALICENCA_EXCEPTION, className, e.getMessage());
		}
	}

	/**
	 * Método responsável por incluir dados da licença no banco de dados.
	 */
	private static void AtualizaLicencaBanco() {
		// Saves a record for the CNPJ holding the date as yyyy-MM-dd and the hash of the CNPJ
		// followed by that date; getById reads it back by CNPJ, so the last save is what the daily
		// and 11-day checks compare against.
		Session.begin();
		try {
			log("Atualizando dados da licença no banco de dados.");
			TspdCFeSatLicenca licenca = new TspdCFeSatLicenca();
			Date dataAtual = new Date(System.currentTimeMillis());
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
			String data = sdf.format(dataAtual);
			// The date must have the same form formataHoraHash produces, or consultaDoDia and the
			// 11-day check would never match this hash.
			String resultadoHash = incriptarLicenca(TspdConfigEdoc.getCnpj() + data);
			licenca.setCnpj(TspdConfigEdoc.getCnpj());
			licenca.setDtultimaverificacao(data);
			licenca.setHashcnpjdata(resultadoHash);
			Session.saveOrUpdate(licenca);
			Session.commit();
		} catch (Exception e) {
			Session.rollback();
			throw new EspdNeverStopCFeSatLicencaException(TspdConstMessages.LICENCA_VALIDALICENCA_EXCEPTION, className, e.getMessage());
		}
	}
	
	
	
	/** 
	 * Método responsável por consultar no banco de dados se já houve consulta da 
	 * licença para a data do dia. 
	 * 
	 * @return retorno da consulta.
	 */
	private static boolean consultaDoDia(String cnpj) {
		// Returns true only when a record exists for the CNPJ and its hash equals the hash of the
		// configured CNPJ plus today's date; a missing record and an older hash both give false.
		Session.begin();
		try {
			boolean isValida = false;;
			Calendar c = Calendar.getInstance();
			int mes = c.get(Calendar.MONTH) + 1;
			String data = "";
			String hash = "";
			c.add(Calendar.DATE, 0);
			data = formataHoraHash(c, mes);
			hash = incriptarLicenca(TspdConfigEdoc.getCnpj() + data);
			log("Verificando se a licença já foi verificada hoje.");
			TspdCFeSatLicenca licenca;
			String filtro = cnpj;
			licenca = (TspdCFeSatLicenca) Session.getById(TspdCFeSatLicenca.class, filtro);
			// Commits right after the read, since the comparison that follows needs no open
			// transaction.
			Session.commit();
			if(licenca == null){
				log("Licença não foi verificada hoje.");
				isValida = false;
			}else if(hash.equals(licenca.getHashcnpjdata())){
				log("Licença já foi verificada hoje.");
				isValida = true;
			}
			else{
				log("Licença não foi verificada hoje.");
				isValida = false;
			}
			return isValida;
		} catch (Exception e) {
			Session.rollback();
			throw new EspdNeverStopPersistenceException(TspdConstMessages.VALIDARLICENCA_ERRO_CONSULTADODIA, className, e.getMessage());
		}
	}

	/**
	 * Método responsável consultar o banco de dados se o HASH é válido para o
	 * período especificado.
	 * 
	 * @return uma {@code boolean} para quantidade e dias especificado, para 11
	 *         dias.
	 * 
	 */
	private static boolean verificaLicencaUltimosOnzeDias() {
		// Reads the record once, then recomputes the expected hash for each day going backwards; a
		// missing record returns false at once without hashing.
		Session.begin();
		try {
			log("Verificando a validade da licença no período de 11 dias.");
			Calendar c = Calendar.getInstance();
			int mes = c.get(Calendar.MONTH) + 1;
			String data = "";
			String hash = "";
			TspdCFeSatLicenca licenca;
			String filtro = TspdConfigEdoc.getCnpj();
			licenca = (TspdCFeSatLicenca) Session.getById(TspdCFeSatLicenca.class, filtro);
			Session.commit();
			if(licenca == null){
				log("Licença inválida. Fora do período de 11 dias.");
				return false;
			}
			// dia runs from 0 to 11 inclusive, so 12 dates are tried: today and the 11 days before
			// it. A record written 11 days ago matches when dia is 11; one written 12 days ago
			// never matches.
			for (int dia = 0; dia <= 11; dia++) {
				// Recomputed on each pass because stepping back a day can cross into the previous
				// month or year, which Calendar.add handles.
				mes = c.get(Calendar.MONTH) + 1;
				data = formataHoraHash(c, mes);
				hash = incriptarLicenca(TspdConfigEdoc.getCnpj() + data);
				if (hash.contentEquals(licenca.getHashcnpjdata())) {
					log("Licença válida. Dentro do período de 11 dias.");
					return true;
				}
				c.add(Calendar.DATE, -1);
			}
			log("Licença inválida. Fora do período de 11 dias.");
		} catch (Exception e) {
			Session.rollback();
			throw new EspdNeverStopPersistenceException(TspdConstMessages.LICENCA_CONSULTAULTIMOONZEDIAS_EXCEPTION, className,e.getMessage());
		}
		return false;
	}

	/**
	 * Método responsável por formatar Data e hora para um determinado período.
	 * 
	 * @param c
	 *            para criar data atual.
	 * @param mes
	 *            atual.
	 * @return uma {@code String} para data formatada.
	 */
	public static String formataHoraHash(Calendar c, int mes) {
		// Zero-pads month and day to two digits: month 3 and day 7 give the year followed by
		// -03-07, the same form SimpleDateFormat with yyyy-MM-dd gives. The month is passed in
		// separately because Calendar.MONTH is zero-based and callers add 1.
		int dia = c.get(Calendar.DATE);
		String mesString = String.valueOf(mes);
		String diaString = String.valueOf(dia);
		if (mesString.length() < 2) {
			mesString = "0" + mesString;
		}
		if (diaString.length() < 2) {
			diaString = "0" + diaString;
		}
		String data ="" + c.get(Calendar.YEAR) + "-" + mesString + "-" + diaString + "";
		return data;
	}

	/**
	 * Método responsável por Remover a licença do banco de dados.
	 */
	private static void removerInstanciaLicencaBanco() {
		log("Removendo registro da licença no banco de dados.");
		Session.begin();
		try {
			// Deletes using an entity that carries only the CNPJ, the same key getById uses for
			// lookups.
			TspdCFeSatLicenca licensaBanco = new TspdCFeSatLicenca();
			licensaBanco.setCnpj(TspdConfigEdoc.getCnpj());
			Session.delete(licensaBanco);
			Session.commit();
		} catch (Exception e) {
			Session.rollback();
			throw new EspdNeverStopPersistenceException(TspdConstMessages.LICENCA_REMOVERLICENCA_EXCEPTION, className, e.getMessage());
		}
	}

	/**
	 * Método responsável por validar licença do CFeSAT, caso esteja inválido
	 * lança exceção.
	 */
	public static void verificaLicencaValida() {
		// When the flag is false, throws whichever rejection message validaLicenca or the
		// contingency path stored last.
		esperaValidarLicenca();
		if(!TspdConfigSat.isLicencaValida(TspdConfigEdoc.getCnpj())){
			throw new EspdNeverStopCFeSatLicencaException(mensagemValidacaoLicencaInvalida,className);
		}
	}

	/**
	 * Método responsável por verifica validar troca dos status
	 */
	private static void esperaValidarLicenca() {
		int count = 0;
		do {
			// Pauses 100 ms, counting the pause, only when validaLicenca has set trying.
			if (isTrying()) {
				try {
					Thread.sleep(100);
					count++;
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		} while (count == 5);
	}

	/**
	 * Método responsável para dados no banco e atualizar na variavel
	 * Validando.
	 * 
	 * @param mensagem
	 *            passada pela resposta do server.
	 * @return
	 */
	private static boolean atualizaLicencaValidaCFeSat(String mensagem) {
		// The flag is set before the database write; if the write throws, validaLicenca's
		// contingency handler decides the flag again.
		TspdConfigSat.setLicencaValida(TspdConfigEdoc.getCnpj(),true);
		TspdLog.log(className, Level.INFO, TspdConstMessages.LOG_VALIDANDOLICENCA_SUCESSO, mensagem);
		AtualizaLicencaBanco();
		return true;
	}

	/**
	 * Método responsável por remover dados do banco e atualizar na variavel
	 * Validando para falso.
	 *
	 * @param mensagem
	 *            passada pela resposta do server.
	 * @return
	 */
	private static boolean removeLicencaBancoCfeSat(String mensagem) {
		// Clears the flag before the delete, and returns false so that validaLicenca reports the
		// rejection.
		TspdConfigSat.setLicencaValida(TspdConfigEdoc.getCnpj(),false);
		TspdLog.log(className, Level.INFO, TspdConstMessages.LOG_VALIDANDOLICENCA_FALHA, mensagem);
		removerInstanciaLicencaBanco();
		return false;
	}

	public static boolean isTrying() {
		return trying;
	}
}
