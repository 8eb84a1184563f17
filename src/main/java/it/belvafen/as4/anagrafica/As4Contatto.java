/*
 * Maps one contact row (such as a phone number or mail address) from the view AS4_V_CONTATTI as a
 * JPA entity with plain getters and setters. Each contact points to its owning As4Recapito and to
 * an As4TipoContatto dictionary entry, both through lazy many-to-one joins. The dal/al pair bounds
 * the period in which the contact applies.
 */
package it.belvafen.as4.anagrafica;

import it.belvafen.as4.dizionari.As4TipoContatto;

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

/**
 * Contatto (telefono, mail, ...) di un recapito, sulla vista AS4_V_CONTATTI keyed by ID_CONTATTO.
 */
@Table(name = "AS4_V_CONTATTI")
@Entity
public class As4Contatto {

	@Id
	@Column(name = "ID_CONTATTO")
	private Long 			id;

	private Long			version;

	/**
	 * Lazy fetch means the recapito is loaded only when first accessed, so that access needs an
	 * open persistence context.
	 */
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "id_recapito")
	private As4Recapito		recapito;

	/**
	 * TemporalType.DATE keeps only the calendar date, so any time of day set on dal is not
	 * persisted.
	 */
	@Temporal(TemporalType.DATE)
	private Date			dal;

	/**
	 * Stored as a date only, like dal; together the two fields bound the contact's validity
	 * period.
	 */
	@Temporal(TemporalType.DATE)
	private Date			al;

	/**
	 * The contact text itself, limited to 240 characters by the column mapping.
	 */
	@Column(length = 240)
	private String			valore;

	/**
	 * Lazy link to the dictionary row through id_tipo_contatto; the type's description is read
	 * from As4TipoContatto.
	 */
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "id_tipo_contatto")
	private As4TipoContatto	tipoContatto;

	@Column(length = 240)
	private String			note;

	private Long			importanza;

	@Column(length = 8)
	private String			competenza;

	/**
	 * Single-character column, so it holds a one-letter flag value.
	 */
	@Column(name = "competenza_esclusiva", length = 1)
	private String			competenzaEsclusiva;

	@Column(name = "utente_aggiornamento")
	private String			utenteAggiornamento;

	/**
	 * Only the date part of the last update is stored, so several updates on the same day cannot
	 * be told apart.
	 */
	@Column(name = "data_aggiornamento")
	@Temporal(value = TemporalType.DATE)
	private Date			dataAggiornamento;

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

	public As4Recapito getRecapito() {
		return recapito;
	}

	public void setRecapito(As4Recapito recapito) {
		this.recapito = recapito;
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

	public String getValore() {
		return valore;
	}

	public void setValore(String valore) {
		this.valore = valore;
	}

	public As4TipoContatto getTipoContatto() {
		return tipoContatto;
	}

	public void setTipoContatto(As4TipoContatto tipoContatto) {
		this.tipoContatto = tipoContatto;
	}

	public String getNote() {
		return note;
	}

	public void setNote(String note) {
		this.note = note;
	}

	public Long getImportanza() {
		return importanza;
	}

	public void setImportanza(Long importanza) {
		this.importanza = importanza;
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
}
