/*
 * JPA entity that records one update check: a version string, a description and the time of the
 * last verification, each constrained by validation annotations. The static getLastAtualizacao
 * reads the newest record inside a Session transaction and falls back to an empty instance. On any
 * failure it rolls back and rethrows the error wrapped in a persistence exception.
 */
package br.zalbetix.persistence;

import br.zalbetix.exceptions.EspdNeverStopPersistenceException;
import br.zalbetix.types.TspdConstMessages;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Size;

import org.hibernate.validator.constraints.NotEmpty;

@Entity
@Table(name = "TspdAtualizacao")
public class TspdAtualizacao extends TspdValidatable {
    @Id
    @GeneratedValue
    private Integer handle = 0;

    @Size(min = 7, message = "Versão deve ter no mínimo 7 dígitos")
    @Column(length = 50)
    private String version;

    @NotEmpty(message = "Descrição não pode ser nulo")
    @Column
    private String description;

    @Column
    @Temporal(TemporalType.TIMESTAMP)
    @NotNull(message = "Data não pode ser nulo")
    private Date dataUltimaVerificacao;

    public TspdAtualizacao() {
    }

    /**
     * The handle keeps its field default of 0 here.
     */
    public TspdAtualizacao(String version, String description, Date dataUltimaVerificacao) {
        this.version = version;
        this.description = description;
        this.dataUltimaVerificacao = dataUltimaVerificacao;
    }

    public Integer getHandle() {
        return handle;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Date getDataUltimaVerificacao() {
        return dataUltimaVerificacao;
    }

    public void setDataUltimaVerificacao(Date dataUltimaVerificacao) {
        this.dataUltimaVerificacao = dataUltimaVerificacao;
    }

    public void setHandle(Integer handle) {
        this.handle = handle;
    }

    public static TspdAtualizacao getLastAtualizacao() {
        Session.begin();
        try {
            try {
                // The query sorts by dataUltimaVerificacao descending, so the record with the
                // latest check time comes first.
                TspdAtualizacao atualizacao =
                        (TspdAtualizacao) Session.get("FROM TspdAtualizacao ORDER BY dataUltimaVerificacao DESC");
                // With no rows, callers get a blank instance whose handle is 0 and whose other
                // fields are null, never null itself.
                return atualizacao != null ? atualizacao : new TspdAtualizacao();
            } finally {
                // Commit runs both after a normal return and after a thrown query, and any
                // exception from either reaches the outer catch.
                Session.commit();
            }
        } catch (Exception e) {
            Session.rollback();
            // Only the cause's message is passed on, not the exception object.
            throw new EspdNeverStopPersistenceException(TspdConstMessages.PERSISTENCIA_NUMAUTO, "TspdAtualizacao", e.getMessage());
        }
    }
}
