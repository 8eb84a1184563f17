/*
 * Stand-in for the ad4 module's province entity, on the table ad4_province of the database
 * stand-in; id is the province code.
 */
package it.belvafen.ad4.dizionari

import javax.persistence.Entity
import javax.persistence.Id
import javax.persistence.Table

@Entity
@Table(name = "ad4_province")
class Ad4Provincia {

	@Id
	Long provincia

	String denominazione

	Long getId() { provincia }
}
