/*
 * Stand-in for the ad4 module's user entity (not served by any registry): the user code, the
 * display name and the roles, on the table ad4_utenti of the database stand-in.
 */
package it.belvafen.ad4.autenticazione

import javax.persistence.Entity
import javax.persistence.FetchType
import javax.persistence.Id
import javax.persistence.JoinColumn
import javax.persistence.JoinTable
import javax.persistence.ManyToMany
import javax.persistence.Table

@Entity
@Table(name = "ad4_utenti")
class Ad4Utente {

	@Id
	String utente

	String nominativo

	@ManyToMany(fetch = FetchType.EAGER)
	@JoinTable(name = "ad4_utenti_ruoli", joinColumns = @JoinColumn(name = "utente"), inverseJoinColumns = @JoinColumn(name = "ruolo"))
	List<Ad4Ruolo> ruoli
}
