/*
 * JPA entity that maps each row of the as4_v_tipi_soggetto table to four string fields, keyed by
 * the tipo_soggetto column.
 */
package it.belvafen.as4.dizionari;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

@Entity
@Table(name = "as4_v_tipi_soggetto")
public class As4TipoSoggetto {

    /**
     * Primary key with no generator, so it has to be set before the entity is persisted.
     */
    @Id
    @Column(name = "tipo_soggetto")
    private String tipoSoggetto;
    private String descrizione;
    @Column(name = "flag_trg")
    private String flagTrg;
    @Column(name = "categoria_tipo_soggetto")
    private String categoriaTipoSoggetto;

    /**
     * getId and setId read and write the same key field as getTipoSoggetto and setTipoSoggetto.
     */
    public String getId() {
        return this.tipoSoggetto;
    }

    public void setId(String id) {
        this.tipoSoggetto = id;
    }

    public String getTipoSoggetto() {
        return tipoSoggetto;
    }

    public void setTipoSoggetto(String tipoSoggetto) {
        this.tipoSoggetto = tipoSoggetto;
    }

    public String getDescrizione() {
        return descrizione;
    }

    public void setDescrizione(String descrizione) {
        this.descrizione = descrizione;
    }

    public String getFlagTrg() {
        return flagTrg;
    }

    public void setFlagTrg(String flagTrg) {
        this.flagTrg = flagTrg;
    }

    public String getCategoriaTipoSoggetto() {
        return categoriaTipoSoggetto;
    }

    public void setCategoriaTipoSoggetto(String categoriaTipoSoggetto) {
        this.categoriaTipoSoggetto = categoriaTipoSoggetto;
    }
}
