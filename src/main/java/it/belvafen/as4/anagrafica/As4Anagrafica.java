/*
 * JPA entity that maps each row of table AS4_V_ANAGRAFICI onto one object holding identity,
 * personal, tax and audit columns. Most fields are plain column values, and four are lazy
 * many-to-one references to dictionary entities: birth province, municipality and state, plus the
 * subject type. Two derived getters turn the birthplace references into display text: an empty
 * string when the reference is absent, and a fixed label when reading it throws. The remaining
 * methods are plain accessors, used by the persistence provider and by callers, and they apply no
 * validation.
 */
package it.belvafen.as4.anagrafica;

import it.belvafen.ad4.dizionari.Ad4Comune;
import it.belvafen.ad4.dizionari.Ad4Provincia;
import it.belvafen.ad4.dizionari.Ad4Stato;
import it.belvafen.as4.dizionari.As4TipoSoggetto;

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

@Table(name = "AS4_V_ANAGRAFICI")
@Entity
public class As4Anagrafica {
	
	/**
	 * Primary key read from ID_ANAGRAFICA. No generator is declared, so a new instance needs its
	 * id set before it is persisted.
	 */
	@Id
	@Column(name = "ID_ANAGRAFICA")
	private Long 			id;
	
	private Long			version;
	
	@Column(length = 8)
	private Long			ni;
	
	/**
	 * TemporalType.DATE keeps only the calendar date, so any time of day set here is lost on the
	 * round trip to the database. The same holds for al, dataNas, fineValidita and dataAgg.
	 */
	@Temporal(TemporalType.DATE)
	private Date			dal;
	
	@Temporal(TemporalType.DATE)
	private Date			al;
	
	@Column(length = 240)
	private String			cognome;
	
	@Column(length = 40)
	private String			nome;
	
	@Column(length = 1) 
	private String 			sesso;
	
	@Column(name = "data_nas")
	@Temporal(TemporalType.DATE)
	private Date 	 		dataNas;
	
	/**
	 * Lazy fetch means the provider may return a proxy that loads the province only on first
	 * access. That is why the derived getters below guard their reads with try/catch.
	 */
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "provincia_nas")
	private Ad4Provincia 	provinciaNas;
	
	/**
	 * Joined through column comune_nas and loaded lazily in the same way as provinciaNas.
	 */
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "comune_nas")
	private Ad4Comune 		comuneNas;
	
	/**
	 * Besides being exposed through its own accessor, the birth state is the fallback used by
	 * getDenominazioneProvinciaNas when no province is set.
	 */
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "stato_nas") 
	private Ad4Stato		statoNas;
	
	@Column(name = "luogo_nas", length = 30)
	private String			luogoNas;
	
	@Column(name = "codice_fiscale") 
	private String 			codFiscale;
	
	@Column(name = "codice_fiscale_estero")
	private String			codFiscaleEstero;
	
	@Column(name = "partita_iva", length = 11)
	private String			partitaIva;
	
	@Column(length = 3)
	private String			cittadinanza;

	@Column(length = 4, name = "gruppo_ling")
	private String			gruppoLing;

	@Column(length = 8)
	private String			competenza;
	
	@Column(name = "competenza_esclusiva")
	private String			competenzaEsclusiva;
	
	/**
	 * Subject type joined on column tipo_soggetto and loaded lazily. It is never read inside this
	 * class.
	 */
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "tipo_soggetto")
	private As4TipoSoggetto	tipoSoggetto;

	@Column(name = "stato_cee", length = 2) 
	private String 			statoCee;
	
	@Column(name = "partita_iva_cee", length = 14)
	private String			partitaIvaCee;
	
	@Column(name = "fine_validita")
	@Temporal(TemporalType.DATE)
	private Date			fineValidita;
	
	@Column(name = "stato_soggetto", length = 1)
	private String			statoSoggetto;
	
	@Column(length = 240)
	private String			denominazione;
	
	@Column(length = 240)
	private String			note;
	
	/**
	 * Plain column without length or name override, so it maps to a column named utente. Together
	 * with dataAgg it records the last update.
	 */
	private String			utente;
	
	@Column(name = "data_agg")
	@Temporal(TemporalType.DATE)
	private Date			dataAgg;
	
	@Column(name = "denominazione_ricerca")
	private String			denominazioneRicerca;

	/**
	 * Returns "" when no municipality is linked, otherwise the municipality's own denominazione.
	 * Any exception raised while the lazy reference is resolved or read, for example outside an
	 * open persistence context, is swallowed and replaced by "COMUNE NON CODIFICATO".
	 */
	public String getDenominazioneComuneNas() {
		try {
			return comuneNas == null ? "" : comuneNas.getDenominazione();
		} catch (Exception e) {
			return "COMUNE NON CODIFICATO";
		}
	}
	
	/**
	 * Precedence is province, then state, then "". For example, with provinciaNas null and
	 * statoNas set, the state's name is returned. A failure in either branch, including the state
	 * branch, yields "PROVINCIA NON CODIFICATA".
	 */
	public String getDenominazioneProvinciaNas() {
		try {
			// senza provincia si ripiega sulla denominazione dello stato
			return provinciaNas == null 
			       ? (statoNas == null ? "" : statoNas.getDenominazione()) 
			       : provinciaNas.getDenominazione();
		} catch (Exception e) {
			return "PROVINCIA NON CODIFICATA";
		}
	}

	/**
	 * All accessors from here on store and return the field unchanged. They accept null and
	 * perform no length or range checks against the column definitions.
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

	public String getCognome() {
		return cognome;
	}

	public void setCognome(String cognome) {
		this.cognome = cognome;
	}

	public String getNome() {
		return nome;
	}

	public void setNome(String nome) {
		this.nome = nome;
	}

	public String getSesso() {
		return sesso;
	}

	public void setSesso(String sesso) {
		this.sesso = sesso;
	}

	public Date getDataNas() {
		return dataNas;
	}

	public void setDataNas(Date dataNas) {
		this.dataNas = dataNas;
	}

	public Ad4Provincia getProvinciaNas() {
		return provinciaNas;
	}
	
	public void setProvinciaNas(Ad4Provincia provinciaNas) {
		this.provinciaNas = provinciaNas;
	}
	
	public Ad4Comune getComuneNas() {
		return comuneNas;
	}

	public void setComuneNas(Ad4Comune comuneNas) {
		this.comuneNas = comuneNas;
	}

	public Ad4Stato getStatoNas() {
		return statoNas;
	}
	
	public void setStatoNas(Ad4Stato statoNas) {
		this.statoNas = statoNas;
	}

	public String getLuogoNas() {
		return luogoNas;
	}

	public void setLuogoNas(String luogoNas) {
		this.luogoNas = luogoNas;
	}

	public String getCodFiscale() {
		return codFiscale;
	}

	public void setCodFiscale(String codFiscale) {
		this.codFiscale = codFiscale;
	}

	public String getCodFiscaleEstero() {
		return codFiscaleEstero;
	}

	public void setCodFiscaleEstero(String codFiscaleEstero) {
		this.codFiscaleEstero = codFiscaleEstero;
	}

	public String getPartitaIva() {
		return partitaIva;
	}

	public void setPartitaIva(String partitaIva) {
		this.partitaIva = partitaIva;
	}

	public String getCittadinanza() {
		return cittadinanza;
	}

	public void setCittadinanza(String cittadinanza) {
		this.cittadinanza = cittadinanza;
	}

	public String getGruppoLing() {
		return gruppoLing;
	}

	public void setGruppoLing(String gruppoLing) {
		this.gruppoLing = gruppoLing;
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

	public As4TipoSoggetto getTipoSoggetto() {
		return tipoSoggetto;
	}

	public void setTipoSoggetto(As4TipoSoggetto tipoSoggetto) {
		this.tipoSoggetto = tipoSoggetto;
	}

	public String getStatoCee() {
		return statoCee;
	}

	public void setStatoCee(String statoCee) {
		this.statoCee = statoCee;
	}

	public String getPartitaIvaCee() {
		return partitaIvaCee;
	}

	public void setPartitaIvaCee(String partitaIvaCee) {
		this.partitaIvaCee = partitaIvaCee;
	}

	public Date getFineValidita() {
		return fineValidita;
	}

	public void setFineValidita(Date fineValidita) {
		this.fineValidita = fineValidita;
	}

	public String getStatoSoggetto() {
		return statoSoggetto;
	}

	public void setStatoSoggetto(String statoSoggetto) {
		this.statoSoggetto = statoSoggetto;
	}

	public String getDenominazione() {
		return denominazione;
	}

	public void setDenominazione(String denominazione) {
		this.denominazione = denominazione;
	}

	public String getNote() {
		return note;
	}

	public void setNote(String note) {
		this.note = note;
	}

	public String getUtente() {
		return utente;
	}

	public void setUtente(String utente) {
		this.utente = utente;
	}

	public Date getDataAgg() {
		return dataAgg;
	}

	public void setDataAgg(Date dataAgg) {
		this.dataAgg = dataAgg;
	}

	public String getDenominazioneRicerca() {
		return denominazioneRicerca;
	}

	public void setDenominazioneRicerca(String denominazioneRicerca) {
		this.denominazioneRicerca = denominazioneRicerca;
	}
	
}
