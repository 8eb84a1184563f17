/*
 * Stand-in for the ad4 module's role entity, on the table ad4_ruoli of the database stand-in.
 */
package it.belvafen.ad4.autenticazione

import javax.persistence.Entity
import javax.persistence.Id
import javax.persistence.Table

@Entity
@Table(name = "ad4_ruoli")
class Ad4Ruolo {

	@Id
	String ruolo

	String descrizione
}
