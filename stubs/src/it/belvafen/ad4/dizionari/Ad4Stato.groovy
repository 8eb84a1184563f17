/*
 * Stand-in for the ad4 module's state entity, on the table ad4_stati of the database stand-in;
 * id is the state code (up to 200 for Italy and its territories).
 */
package it.belvafen.ad4.dizionari

import javax.persistence.Column
import javax.persistence.Entity
import javax.persistence.Id
import javax.persistence.Table

@Entity
@Table(name = "ad4_stati")
class Ad4Stato {

	@Id
	Long stato

	String denominazione

	@Column(name = "stato_territorio")
	Long statoTerritorio

	Long getId() { stato }
}
