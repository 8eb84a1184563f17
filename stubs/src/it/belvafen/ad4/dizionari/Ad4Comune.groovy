/*
 * Stand-in for the ad4 module's municipality entity, on the table ad4_comuni of the database
 * stand-in.
 */
package it.belvafen.ad4.dizionari

import javax.persistence.Column
import javax.persistence.Entity
import javax.persistence.FetchType
import javax.persistence.Id
import javax.persistence.JoinColumn
import javax.persistence.ManyToOne
import javax.persistence.Table
import javax.persistence.Temporal
import javax.persistence.TemporalType

@Entity
@Table(name = "ad4_comuni")
class Ad4Comune {

	@Id
	Long id

	Long comune

	String denominazione

	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "provincia")
	Ad4Provincia provincia

	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "stato")
	Ad4Stato stato

	@Column(name = "data_soppressione")
	@Temporal(TemporalType.DATE)
	Date dataSoppressione
}
