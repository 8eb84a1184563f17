/*
 * Maps one dated row of a subject record to JPA, identified by the pair ni and dal rather than by
 * ni alone, so the same ni can load as several distinct entity instances, one per dal. Birth,
 * residence and domicile places, the subject type and the two user references are lazy many-to-one
 * associations to dictionary or user entities, while the other columns map to plain strings and
 * dates. The class holds no logic beyond accessors. equals and hashCode use only the two key
 * fields, which keeps instances with the same key interchangeable in sets and maps.
 */
package it.belvafen.as4;

import it.belvafen.ad4.autenticazione.Ad4Utente;
import it.belvafen.ad4.dizionari.Ad4Comune;
import it.belvafen.ad4.dizionari.Ad4Provincia;
import it.belvafen.ad4.dizionari.Ad4Stato;
import it.belvafen.as4.dizionari.As4TipoSoggetto;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.IdClass;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

@Entity
@IdClass(As4SoggettoStoricoId.class)
@Table(name = "as4_v_soggetti")
public class As4Soggetto {

   /**
    * Not unique on its own; only the combination with dal identifies a row, so a lookup by ni may
    * match several rows.
    */
   @Id
   private Long ni;

   /**
    * With TemporalType.DATE the time of day is not kept in the column, so two Date values that
    * differ only in hours map to the same key column value, while equals below still compares them
    * by their full millisecond value.
    */
   @Id
   @Temporal(TemporalType.DATE)
   private Date dal;

   private String nome;

   private String cognome;

   /**
    * A separate stored search form of the name; the accessors never derive it from nome or
    * cognome, so callers that change those fields must keep it in step themselves.
    */
   @Column(name = "nominativo_ricerca")
   private String nominativoRicerca;

   private String sesso;

   @Column(name = "luogo_nas")
   private String luogoNascita;

   @Column(name = "data_nas")
   @Temporal(TemporalType.DATE)
   private Date dataNascita;

   /**
    * Declared lazy, so the provider may hand back a proxy here, and reading its properties can
    * need an open persistence context.
    */
   @ManyToOne(fetch = FetchType.LAZY)
   @JoinColumn(name = "provincia_nas")
   private Ad4Provincia provinciaNascita;

   @ManyToOne(fetch = FetchType.LAZY)
   @JoinColumn(name = "comune_nas")
   private Ad4Comune comuneNascita;

   @ManyToOne(fetch = FetchType.LAZY)
   @JoinColumn(name = "stato_nas")
   private Ad4Stato statoNascita;

   @ManyToOne(fetch = FetchType.LAZY)
   @JoinColumn(name = "tipo_soggetto")
   private As4TipoSoggetto tipoSoggetto;

   private String denominazione;

   @Column(name = "codice_fiscale")
   private String codiceFiscale;

   @Column(name = "codice_fiscale_estero")
   private String codiceFiscaleEstero;

   @Column(name = "partita_iva")
   private String partitaIva;

   @Column(name = "indirizzo_web")
   private String indirizzoWeb;

   private String note;

   /**
    * Uses the same dictionary types as the birth fields but different join columns, so one
    * Ad4Provincia instance can be referenced by several fields of the same subject.
    */
   @ManyToOne(fetch = FetchType.LAZY)
   @JoinColumn(name = "provincia_res")
   private Ad4Provincia provinciaResidenza;

   @ManyToOne(fetch = FetchType.LAZY)
   @JoinColumn(name = "comune_res")
   private Ad4Comune comuneResidenza;

   @ManyToOne(fetch = FetchType.LAZY)
   @JoinColumn(name = "stato_res")
   private Ad4Stato statoResidenza;

   @Column(name = "indirizzo_res")
   private String indirizzoResidenza;

   @Column(name = "cap_res")
   private String capResidenza;

   @Column(name = "tel_res")
   private String telefonoResidenza;

   @Column(name = "fax_res")
   private String faxResidenza;

   private String cittadinanza;

   @ManyToOne(fetch = FetchType.LAZY)
   @JoinColumn(name = "provincia_dom")
   private Ad4Provincia provinciaDomicilio;

   @ManyToOne(fetch = FetchType.LAZY)
   @JoinColumn(name = "comune_dom")
   private Ad4Comune comuneDomicilio;

   @ManyToOne(fetch = FetchType.LAZY)
   @JoinColumn(name = "stato_dom")
   private Ad4Stato statoDomicilio;

   @Column(name = "indirizzo_dom")
   private String indirizzoDomicilio;

   private String presso;

   @Column(name = "cap_dom")
   private String capDomicilio;

   @Column(name = "tel_dom")
   private String telefonoDomicilio;

   @Column(name = "fax_dom")
   private String faxDomicilio;

   /**
    * Stored as a date only, like dal and al, so any time part set in Java is dropped on write.
    */
   @Column(name = "data_agg")
   @Temporal(TemporalType.DATE)
   private Date dataAggiornamento;

   @ManyToOne(fetch = FetchType.LAZY)
   @JoinColumn(name = "utente_agg")
   private Ad4Utente utenteAggiornamento;

   private String competenza;

   @Column(name = "competenza_esclusiva")
   private String competenzaEsclusiva;

   /**
    * Not part of the key, so changing it never changes the entity's identity, equals result or
    * hash code.
    */
   @Temporal(TemporalType.DATE)
   private Date al;

   /**
    * A second association to Ad4Utente on its own column, independent of utenteAggiornamento, so
    * the two can point to different users.
    */
   @ManyToOne(fetch = FetchType.LAZY)
   @JoinColumn(name = "utente")
   private Ad4Utente utenteAd4;

   /**
    * The length of 14 only informs schema generation or validation; the setter does not check the
    * string's length.
    */
   @Column(name = "partita_iva_cee", length = 14)
   private String partitaIvaCee;

   /**
    * Aliases ni under the name id; getId and getNi read the same field, and it is only half of the
    * key, since dal is not included.
    */
   public Long getId() {
      return ni;
   }

   /**
    * Writes the same field as setNi, so the two setters overwrite each other.
    */
   public void setId(Long ni) {
      this.ni = ni;
   }

   public Long getNi() {
      return ni;
   }

   public void setNi(Long ni) {
      this.ni = ni;
   }

   public Date getDal() {
      return dal;
   }

   public void setDal(Date dal) {
      this.dal = dal;
   }

   public String getNome() {
      return nome;
   }

   public void setNome(String nome) {
      this.nome = nome;
   }

   public String getCognome() {
      return cognome;
   }

   public void setCognome(String cognome) {
      this.cognome = cognome;
   }

   public String getNominativoRicerca() {
      return nominativoRicerca;
   }

   public void setNominativoRicerca(String nominativoRicerca) {
      this.nominativoRicerca = nominativoRicerca;
   }

   public String getSesso() {
      return sesso;
   }

   public void setSesso(String sesso) {
      this.sesso = sesso;
   }

   public String getLuogoNascita() {
      return luogoNascita;
   }

   public void setLuogoNascita(String luogoNascita) {
      this.luogoNascita = luogoNascita;
   }

   public Date getDataNascita() {
      return dataNascita;
   }

   public void setDataNascita(Date dataNascita) {
      this.dataNascita = dataNascita;
   }

   public Ad4Provincia getProvinciaNascita() {
      return provinciaNascita;
   }

   public void setProvinciaNascita(Ad4Provincia provinciaNascita) {
      this.provinciaNascita = provinciaNascita;
   }

   public Ad4Comune getComuneNascita() {
      return comuneNascita;
   }

   public void setComuneNascita(Ad4Comune comuneNascita) {
      this.comuneNascita = comuneNascita;
   }

   public Ad4Stato getStatoNascita() {
      return statoNascita;
   }

   public void setStatoNascita(Ad4Stato statoNascita) {
      this.statoNascita = statoNascita;
   }

   public As4TipoSoggetto getTipoSoggetto() {
      return tipoSoggetto;
   }

   public void setTipoSoggetto(As4TipoSoggetto tipoSoggetto) {
      this.tipoSoggetto = tipoSoggetto;
   }

   public String getDenominazione() {
      return denominazione;
   }

   public void setDenominazione(String denominazione) {
      this.denominazione = denominazione;
   }

   public String getCodiceFiscale() {
      return codiceFiscale;
   }

   public void setCodiceFiscale(String codiceFiscale) {
      this.codiceFiscale = codiceFiscale;
   }

   public String getCodiceFiscaleEstero() {
      return codiceFiscaleEstero;
   }

   public void setCodiceFiscaleEstero(String codiceFiscaleEstero) {
      this.codiceFiscaleEstero = codiceFiscaleEstero;
   }

   public String getPartitaIva() {
      return partitaIva;
   }

   public void setPartitaIva(String partitaIva) {
      this.partitaIva = partitaIva;
   }

   public String getIndirizzoWeb() {
      return indirizzoWeb;
   }

   public void setIndirizzoWeb(String indirizzoWeb) {
      this.indirizzoWeb = indirizzoWeb;
   }

   public String getNote() {
      return note;
   }

   public void setNote(String note) {
      this.note = note;
   }

   public Ad4Provincia getProvinciaResidenza() {
      return provinciaResidenza;
   }

   public void setProvinciaResidenza(Ad4Provincia provinciaResidenza) {
      this.provinciaResidenza = provinciaResidenza;
   }

   public Ad4Comune getComuneResidenza() {
      return comuneResidenza;
   }

   public void setComuneResidenza(Ad4Comune comuneResidenza) {
      this.comuneResidenza = comuneResidenza;
   }

   public Ad4Stato getStatoResidenza() {
      return statoResidenza;
   }

   public void setStatoResidenza(Ad4Stato statoResidenza) {
      this.statoResidenza = statoResidenza;
   }

   public String getIndirizzoResidenza() {
      return indirizzoResidenza;
   }

   public void setIndirizzoResidenza(String indirizzoResidenza) {
      this.indirizzoResidenza = indirizzoResidenza;
   }

   public String getCapResidenza() {
      return capResidenza;
   }

   public void setCapResidenza(String capResidenza) {
      this.capResidenza = capResidenza;
   }

   public String getTelefonoResidenza() {
      return telefonoResidenza;
   }

   public void setTelefonoResidenza(String telefonoResidenza) {
      this.telefonoResidenza = telefonoResidenza;
   }

   public String getFaxResidenza() {
      return faxResidenza;
   }

   public void setFaxResidenza(String faxResidenza) {
      this.faxResidenza = faxResidenza;
   }

   public String getCittadinanza() {
      return cittadinanza;
   }

   public void setCittadinanza(String cittadinanza) {
      this.cittadinanza = cittadinanza;
   }

   public Ad4Provincia getProvinciaDomicilio() {
      return provinciaDomicilio;
   }

   public void setProvinciaDomicilio(Ad4Provincia provinciaDomicilio) {
      this.provinciaDomicilio = provinciaDomicilio;
   }

   public Ad4Comune getComuneDomicilio() {
      return comuneDomicilio;
   }

   public void setComuneDomicilio(Ad4Comune comuneDomicilio) {
      this.comuneDomicilio = comuneDomicilio;
   }

   public Ad4Stato getStatoDomicilio() {
      return statoDomicilio;
   }

   public void setStatoDomicilio(Ad4Stato statoDomicilio) {
      this.statoDomicilio = statoDomicilio;
   }

   public String getIndirizzoDomicilio() {
      return indirizzoDomicilio;
   }

   public void setIndirizzoDomicilio(String indirizzoDomicilio) {
      this.indirizzoDomicilio = indirizzoDomicilio;
   }

   public String getPresso() {
      return presso;
   }

   public void setPresso(String presso) {
      this.presso = presso;
   }

   public String getCapDomicilio() {
      return capDomicilio;
   }

   public void setCapDomicilio(String capDomicilio) {
      this.capDomicilio = capDomicilio;
   }

   public String getTelefonoDomicilio() {
      return telefonoDomicilio;
   }

   public void setTelefonoDomicilio(String telefonoDomicilio) {
      this.telefonoDomicilio = telefonoDomicilio;
   }

   public String getFaxDomicilio() {
      return faxDomicilio;
   }

   public void setFaxDomicilio(String faxDomicilio) {
      this.faxDomicilio = faxDomicilio;
   }

   public Ad4Utente getUtenteAggiornamento() {
      return utenteAggiornamento;
   }

   public void setUtenteAggiornamento(Ad4Utente utenteAggiornamento) {
      this.utenteAggiornamento = utenteAggiornamento;
   }

   public String getCompetenza() {
      return competenza;
   }

   public void setCompetenza(String competenza) {
      this.competenza = competenza;
   }

   public String getCompetenzaEsclusiva() {
      return competenzaEsclusiva;
   }

   public void setCompetenzaEsclusiva(String competenzaEsclusiva) {
      this.competenzaEsclusiva = competenzaEsclusiva;
   }

   public Date getAl() {
      return al;
   }

   public void setAl(Date al) {
      this.al = al;
   }

   public Ad4Utente getUtenteAd4() {
      return utenteAd4;
   }

   public void setUtenteAd4(Ad4Utente utenteAd4) {
      this.utenteAd4 = utenteAd4;
   }

   public String getPartitaIvaCee() {
      return partitaIvaCee;
   }

   public void setPartitaIvaCee(String partitaIvaCee) {
      this.partitaIvaCee = partitaIvaCee;
   }


   /**
    * Two instances are equal only when both ni and dal match, so two rows with ni 5 but different
    * dal values are different entities even though they share the same ni.
    */
   @Override
   public boolean equals(Object o) {
      // The instanceof test below would already reject null, so this check only returns early.
      if(o == null) {
         return false;
      }
      // instanceof rather than a class comparison lets subclasses of As4Soggetto, such as provider
      // proxies, compare equal to a plain instance with the same key.
      if(!(o instanceof As4Soggetto)) {
         return false;
      }
      As4Soggetto that = (As4Soggetto) o;
      // Null-safe comparison through the other side's getter: two null values count as equal,
      // while one null and one non-null do not.
      if(dal != null ? !dal.equals(that.getDal()) : that.getDal() != null) {
         return false;
      }
      if(ni != null ? !ni.equals(that.getNi()) : that.getNi() != null) {
         return false;
      }

      return true;
   }

   /**
    * Built from the same two fields as equals, so equal instances always hash alike. Example: with
    * ni 5 and dal null the result is 31 * 5 + 0 = 155.
    */
   @Override
   public int hashCode() {
      // A null ni contributes 0, so an instance whose key has not been set yet hashes from dal
      // alone, and its hash changes once the key is set.
      int result = ni != null ? ni.hashCode() : 0;
      result = 31 * result + (dal != null ? dal.hashCode() : 0);
      return result;
   }
}
