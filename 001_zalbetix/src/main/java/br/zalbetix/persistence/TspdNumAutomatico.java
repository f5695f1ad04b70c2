/*
 * Stores one automatic document number per CNPJ and series as a database row, and reads and writes
 * it through Session transactions. The lookups return the stored number, or 0 when no row matches,
 * and the entity lookup then gives back a new, unsaved counter. saveProxNumBySerieAndCNPJ inserts
 * or updates such a counter, depending on whether it has a generated handle yet.
 * atualizaNumeracaoConformeIni reconciles the rows with a backup INI file under the resource root,
 * with one section named CNPJ_serie per counter. Persistence failures are rethrown as
 * EspdNeverStopPersistenceException.
 */
package br.zalbetix.persistence;

import br.zalbetix.configuracao.TspdConfiguracao;
import br.zalbetix.exceptions.EspdNeverStopPersistenceException;
import br.zalbetix.types.TspdConstMessages;
import br.zalbetix.utils.TspdLog;
import br.zalbetix.utils.TspdUtils;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Transient;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Size;

import org.apache.log4j.Level;
import org.hibernate.annotations.Index;
import org.hibernate.annotations.Table;
import org.ini4j.Profile;
import org.ini4j.Wini;

@Entity
@Table(appliesTo = "TspdNumAutomatico", indexes = { @Index(name = "idx_tspdNumAutomatico_handle", columnNames = { "handle", "cnpj", "serie", "numero" }) })
public class TspdNumAutomatico extends TspdValidatable {

	// Starts at 0 so that saveProxNumBySerieAndCNPJ can tell a counter that has never been stored
	// from one that already has a generated key.
	@Id
	@GeneratedValue
	private Integer handle = 0;
	// Bean Validation accepts a null value here; a non-null CNPJ must be exactly 14 characters.
	@Size(min = 14, max = 14, message = "CNPJ deve ter 14 dígitos")
	@Column(length = 14)
	private String cnpj;
	@NotNull(message = "Série não pode ser nulo")
	@Column(length = 3)
	private Integer serie;
	@NotNull(message = "Número não pode ser nulo")
	@Column
	private Integer numero;
	// Holds the INI file that was read last, shared by the whole class; it is reassigned on each
	// reconciliation that finds the file.
	@Transient
	private static Wini ini = null;

	public TspdNumAutomatico() {
	}

	public TspdNumAutomatico(String cnpj, Integer serie, Integer numero) {
		this.cnpj = cnpj;
		this.serie = serie;
		this.numero = numero;
	}

	public Integer getHandle() {
		return this.handle;
	}

	public void setHandle(Integer handle) {
		this.handle = handle;
	}

	public String getCnpj() {
		return this.cnpj;
	}

	public void setCnpj(String cnpj) {
		this.cnpj = cnpj;
	}

	public int getSerie() {
		return this.serie;
	}

	public void setSerie(Integer serie) {
		this.serie = serie;
	}

	public Integer getNumero() {
		return this.numero;
	}

	public void setNumero(Integer numero) {
		this.numero = numero;
	}
	
	// Returns the number of the first matching row, or 0 when none exists; for example, a series
	// with no row yet yields 0.
	public static Integer getNumBySerieAndCNPJ(String cnpj, Integer serie) {
		Session.begin();
		try {
			try {
				// quotes are doubled so the CNPJ cannot break out of the HQL string literal
				List<TspdNumAutomatico> numerosAutomaticos = Session.list(String.format("FROM TspdNumAutomatico numAuto WHERE cnpj = '%s' AND serie = %s", cnpj == null ? null : cnpj.replace("'", "''"), serie));
				if(numerosAutomaticos.size() > 0)
					return numerosAutomaticos.get(0).getNumero();
				else
					return 0;
			} finally {
				// The commit in finally also runs on the return paths; any exception is then
				// wrapped after a rollback.
				Session.commit();
			}
		} catch (Exception e) {
			Session.rollback();
			throw new EspdNeverStopPersistenceException(TspdConstMessages.PERSISTENCIA_NUMAUTO, TspdNumAutomatico.class.getSimpleName(), e.getMessage());
		}
	}
	
	public static TspdNumAutomatico getTspdNumAutomaticoBySerieAndCNPJ(String cnpj, int serie) {
		Session.begin();
		try {
			try {
				// quotes are doubled so the CNPJ cannot break out of the HQL string literal
				TspdNumAutomatico numeroAutomatico = (TspdNumAutomatico) Session.get(String.format("FROM TspdNumAutomatico numAuto WHERE cnpj = '%s' AND serie = %s", cnpj == null ? null : cnpj.replace("'", "''"), serie));
				if(numeroAutomatico != null)
					return numeroAutomatico;
				else{
					// The new counter keeps handle 0, so a later saveProxNumBySerieAndCNPJ inserts
					// it instead of updating it.
					return new TspdNumAutomatico(cnpj, serie, 0);
				}
			} finally {
				Session.commit();
			}
		} catch (Exception e) {
			Session.rollback();
			throw new EspdNeverStopPersistenceException(TspdConstMessages.PERSISTENCIA_NUMAUTO, TspdNumAutomatico.class.getSimpleName(), e.getMessage());
		}
	}
	
	public static void saveProxNumBySerieAndCNPJ(TspdNumAutomatico numeroAutomatico) {
		try {
			Session.begin();
			try {
				TspdLog.log(TspdNumAutomatico.class.getSimpleName(), Level.INFO, TspdConstMessages.LOG_NUMERACAOAUTOMATICA_ATUALIZANDO_BD);
				numeroAutomatico.setNumero(numeroAutomatico.getNumero());
				// A handle of 0 means there is no row yet, so the counter is inserted; otherwise
				// the existing row is updated.
				if(numeroAutomatico.getHandle() == 0)
					Session.save(numeroAutomatico);
				else
					Session.update(numeroAutomatico);
				TspdLog.log(TspdNumAutomatico.class.getSimpleName(), Level.INFO, TspdConstMessages.LOG_NUMERACAOAUTOMATICA_NOVONUMERO, numeroAutomatico.getNumero());
				Session.commit();
			} catch (Exception e) {
				// Rolls back here, then the outer catch wraps the same exception in the
				// persistence exception.
				Session.rollback();
				throw e;
			}
		} catch (Exception e) {
			throw new EspdNeverStopPersistenceException(TspdConstMessages.PERSISTENCIA_NUMAUTO, TspdNumAutomatico.class.getSimpleName(), e.getMessage());
		}
	}
	
	// Runs its own transaction per record, so each imported or raised counter is committed on its
	// own.
	private static void persisteNumeracao(TspdNumAutomatico numAuto){
		Session.begin();
		Session.saveOrUpdate(numAuto);
		Session.commit();
	}
	@SuppressWarnings("unchecked")
	public static void atualizaNumeracaoConformeIni(String cnpj, List<TspdNumAutomatico> numsAuto){
		String backup_mumeracao_automatica = TspdConfiguracao.ROOTRESOURCES + "/backupNumeracaoAutomatica.ini";
		String numero = "";
		
		if (TspdUtils.fileExists(backup_mumeracao_automatica)) {
			try {
				ini = new Wini(new File(backup_mumeracao_automatica));
			} catch (IOException e) {
				// A read failure is logged, and the method returns before any counter is changed.
				TspdLog.log(TspdNumAutomatico.class.getSimpleName(), Level.INFO, TspdConstMessages.LOG_NUMERACAOAUTOMATICA_BUSCAARQUIVOBACKUP, backup_mumeracao_automatica);
				return;
			}
			if (ini.entrySet().isEmpty()) {
				return;
			}
			
			// An empty list is treated as an empty table: every section is imported, added to the
			// caller's list and stored.
			if (numsAuto.size() == 0){
				for (@SuppressWarnings("rawtypes")
				Map.Entry pair : ini.entrySet()) {
					TspdNumAutomatico numAuto = new TspdNumAutomatico();
					Profile.Section sec = (Profile.Section) pair.getValue();
					numero = (String) sec.get("Numero");
					numAuto.setNumero(Integer.parseInt(numero));
					numAuto.setSerie(Integer.parseInt((String) sec.get("Serie")));
					// The section name must contain an underscore, and the CNPJ is the text before
					// the first one; for example, section 11111111111111_2 gives CNPJ
					// 11111111111111, while the series comes from its Serie key.
					numAuto.setCnpj(String.copyValueOf(((String) pair.getKey()).toCharArray(), 0, ((String) pair.getKey()).indexOf('_')));
					numsAuto.add(numAuto);
					persisteNumeracao(numAuto);
				}
			}
			else{
				for (TspdNumAutomatico tspdNumAutomatico : numsAuto) {
					// Looks up the section named CNPJ_serie; counters with no matching section are
					// left as they are.
					Profile.Section sec = (Profile.Section)ini.get(tspdNumAutomatico.getCnpj() + "_" + String.valueOf(tspdNumAutomatico.getSerie()));
					if(sec != null){
						numero = (String) sec.get("Numero");
						// Only raises a counter. With 40 stored and Numero=55 in the file, 55 is
						// saved; with Numero=30, the counter stays at 40.
						if(tspdNumAutomatico.getNumero() < Integer.parseInt(numero)){
							tspdNumAutomatico.setNumero(Integer.valueOf(numero));
							persisteNumeracao(tspdNumAutomatico);
						}
					}
				}
			}
		}
	}
	
	// Uses only its arguments, not this instance, and returns 0 when no row exists for the pair.
	public int getCurrentNumber(String cnpj, Integer serie){
		return TspdNumAutomatico.getTspdNumAutomaticoBySerieAndCNPJ(cnpj, serie).getNumero();
	}
}
