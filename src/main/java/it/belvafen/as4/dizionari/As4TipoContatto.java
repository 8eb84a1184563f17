/*
 * Maps the read-only-looking dictionary view of contact types as a JPA entity that As4Contatto
 * joins to through id_tipo_contatto. Each row carries a description, the unico and importanza
 * attributes, a shipping type, a version value and the user and date of the last update. The class
 * only stores and returns values through getters and setters, with no logic of its own.
 */
package it.belvafen.as4.dizionari;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

/**
 * Maps the view as4_v_tipi_contatto, keyed by the id_tipo_contatto column.
 */
@Entity
@Table(name = "as4_v_tipi_contatto")
public class As4TipoContatto {

    @Id
    @Column(name = "id_tipo_contatto")
    private Long id;
    private String descrizione;
    private String unico;
    private Long importanza;
    /**
     * The only attribute that As4TipoRecapito lacks; it maps to the tipo_spedizione column.
     */
    @Column(name = "tipo_spedizione")
    private String tipoSpedizione;
    private Long version;
    @Column(name = "utente_aggiornamento")
    private String utenteAggiornamento;
    /**
     * TemporalType.DATE drops the time of day, so only the update date survives a round trip.
     */
    @Column(name = "data_aggiornamento")
    @Temporal(TemporalType.DATE)
    private Date dataAggiornamento;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getDescrizione() {
        return descrizione;
    }

    public void setDescrizione(String descrizione) {
        this.descrizione = descrizione;
    }

    public String getUnico() {
        return unico;
    }

    public void setUnico(String unico) {
        this.unico = unico;
    }

    public Long getImportanza() {
        return importanza;
    }

    public void setImportanza(Long importanza) {
        this.importanza = importanza;
    }

    public String getTipoSpedizione() {
        return tipoSpedizione;
    }

    public void setTipoSpedizione(String tipoSpedizione) {
        this.tipoSpedizione = tipoSpedizione;
    }

    public Long getVersion() {
        return version;
    }

    public void setVersion(Long version) {
        this.version = version;
    }

    public String getUtenteAggiornamento() {
        return utenteAggiornamento;
    }

    public void setUtenteAggiornamento(String utenteAggiornamento) {
        this.utenteAggiornamento = utenteAggiornamento;
    }

    public Date getDataAggiornamento() {
        return dataAggiornamento;
    }

    public void setDataAggiornamento(Date dataAggiornamento) {
        this.dataAggiornamento = dataAggiornamento;
    }
}
