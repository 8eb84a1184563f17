/*
 * JPA entity that maps each row of table AS4_V_RECAPITI, with plain column fields and lazy
 * many-to-one references to a contact type, province, municipality and state. Three derived
 * getters build display text from those references and catch failures during lazy loading, each
 * returning a fallback string in that case. The state name comes through the municipality, not
 * through the stato field, while the province name falls back to the stato field.
 */
package it.belvafen.as4.anagrafica;

import it.belvafen.ad4.dizionari.Ad4Comune;
import it.belvafen.ad4.dizionari.Ad4Provincia;
import it.belvafen.ad4.dizionari.Ad4Stato;
import it.belvafen.as4.dizionari.As4TipoRecapito;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

@Table(name = "AS4_V_RECAPITI")
@Entity
public class As4Recapito {

	/**
	 * Key from ID_RECAPITO with no generator declared, so it must be assigned before a new
	 * instance is persisted.
	 */
	@Id
	@Column(name = "ID_RECAPITO")
	private Long 			id;
	
	private Long			version;
	
	@Column(length = 8)
	private Long			ni;
	
	/**
	 * dal and al are stored as dates only, so the time of day is dropped, as it is for
	 * dataAggiornamento.
	 */
	@Temporal(TemporalType.DATE)
	private Date			dal;
	
	@Temporal(TemporalType.DATE)
	private Date			al;
	
	@Column(length = 60)
	private String 			descrizione;

	/**
	 * Contact type joined on id_tipo_recapito and loaded lazily. Like the other references, it may
	 * be an uninitialised proxy until first read.
	 */
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "id_tipo_recapito")
	private As4TipoRecapito tipoRecapito;
	
	@Column(length = 40)
	private String			indirizzo;
	
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name ="provincia")
	private Ad4Provincia	provincia;
	
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "comune")
	private Ad4Comune		comune;
	
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "stato")
	private Ad4Stato		stato;
	
	@Column(length = 5)
	private String			cap;
	
	@Column(length = 40)
	private String			presso;
	
	@Column(length = 8)
	private String			competenza;
	
	@Column(name = "competenza_esclusiva", length = 1)
	private String 			competenzaEsclusiva;
	
	@Column(name = "utente_aggiornamento")
	private String			utenteAggiornamento;
	
	@Column(name = "data_aggiornamento")
	@Temporal(value = TemporalType.DATE)
	private Date			dataAggiornamento;
	
	/**
	 * Plain numeric column. No ordering or range is enforced in this class.
	 */
	private Long			importanza;

	/**
	 * Returns "" when no municipality is linked. Any exception while the lazy comune is read
	 * becomes "COMUNE NON CODIFICATO".
	 */
	public String getDenominazioneComune() {
		try {
			return comune == null ? "" : comune.getDenominazione();
		} catch (Exception e) {
			return "COMUNE NON CODIFICATO";
		}
	}
	
	/**
	 * Province first, then the stato field, then "". Any exception becomes "PROVINCIA NON
	 * CODIFICATA".
	 */
	public String getDenominazioneProvincia() {
		try {
			// senza provincia si ripiega sulla denominazione dello stato
			return provincia == null 
			       ? (stato == null ? "" : stato.getDenominazione()) 
			       : provincia.getDenominazione();
		} catch (Exception e) {
			return "PROVINCIA NON CODIFICATA";
		}
	}
	
	/**
	 * Reads the state from comune.getStato() and ignores the stato field, so a contact with only
	 * stato set returns "". If the municipality's state is null, the resulting
	 * NullPointerException is caught, so a failed read and a missing value both return "".
	 */
	public String getDenominazioneStato() {
		try {
			return comune == null ? "" : comune.getStato().getDenominazione();
		} catch (Exception e) {
			return "";
		}
	}

	/**
	 * Remaining methods are plain accessors with no checks, and null is accepted everywhere.
	 */
	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public Long getVersion() {
		return version;
	}

	public void setVersion(Long version) {
		this.version = version;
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

	public Date getAl() {
		return al;
	}

	public void setAl(Date al) {
		this.al = al;
	}

	public String getDescrizione() {
		return descrizione;
	}

	public void setDescrizione(String descrizione) {
		this.descrizione = descrizione;
	}

	public As4TipoRecapito getTipoRecapito() {
		return tipoRecapito;
	}

	public void setTipoRecapito(As4TipoRecapito tipoRecapito) {
		this.tipoRecapito = tipoRecapito;
	}

	public String getIndirizzo() {
		return indirizzo;
	}

	public void setIndirizzo(String indirizzo) {
		this.indirizzo = indirizzo;
	}

	public Ad4Provincia getProvincia() {
		return provincia;
	}

	public void setProvincia(Ad4Provincia provincia) {
		this.provincia = provincia;
	}

	public Ad4Comune getComune() {
		return comune;
	}

	public void setComune(Ad4Comune comune) {
		this.comune = comune;
	}

	public Ad4Stato getStato() {
		return stato;
	}

	public void setStato(Ad4Stato stato) {
		this.stato = stato;
	}

	public String getCap() {
		return cap;
	}

	public void setCap(String cap) {
		this.cap = cap;
	}

	public String getPresso() {
		return presso;
	}

	public void setPresso(String presso) {
		this.presso = presso;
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

	public Long getImportanza() {
		return importanza;
	}

	public void setImportanza(Long importanza) {
		this.importanza = importanza;
	}	
}
