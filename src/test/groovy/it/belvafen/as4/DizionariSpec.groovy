/*
 * Integration tests of dictionary maintenance in As4DizionariService, each rolled back with its
 * Spring test transaction. Most insert, update and delete calls answer with a Map: either
 * messaggio 'OK', or codice and messaggio carrying the database refusal. insertTipoSoggetto
 * differs, since it throws instead. Stored descriptions and codes come back upper case, and the
 * filter maps match partial text.
 */
package it.belvafen.as4

import it.belvafen.ad4.security.login.Ad4SpringSecurityService
import it.belvafen.as4.anagrafica.As4DizionariService
import it.belvafen.as4.dizionari.As4TipoContatto
import it.belvafen.as4.dizionari.As4TipoRecapito
import it.belvafen.as4.dizionari.As4TipoSoggetto

import org.hibernate.SessionFactory
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.boot.test.context.SpringBootTest
import org.springframework.transaction.annotation.Transactional

import spock.lang.Specification

@SpringBootTest
@Transactional
class DizionariSpec extends Specification {

	@Autowired
	As4DizionariService as4DizionariService
	@Autowired
	SessionFactory sessionFactory
	@Autowired
	Ad4SpringSecurityService springSecurityService

	def "a tipo contatto is inserted, found by its filters and deleted"() {
		when:
		Map esito = as4DizionariService.insertTipoContatto([new As4TipoContatto(descrizione: 'pec', unico: 'NO', importanza: 7L)])
		then:
		esito.messaggio == 'OK'
		as4DizionariService.ricercaTCFiltri([descrizione: 'pe'])*.descrizione == ['PEC']

		when:
		As4TipoContatto pec = As4TipoContatto.findById(as4DizionariService.ricercaTCFiltri([descrizione: 'pec'])[0].id)
		then:
		as4DizionariService.eliminaTipoContatto(pec).messaggio == 'OK'
		as4DizionariService.ricercaTCFiltri([descrizione: 'pec']).empty
	}

	def "a duplicate tipo contatto is refused with the routine's codice"() {
		// A description that differs from TELEFONO only in case is refused, and the refusal comes
		// back as the map, not as an exception.
		expect:
		as4DizionariService.insertTipoContatto([new As4TipoContatto(descrizione: 'telefono')]) ==
				[codice: 'A40002', messaggio: "Tipo contatto gia' presente"]
	}

	def "tipi soggetto are listed by page and found by code"() {
		expect:
		As4TipoSoggetto.count() >= 2
		// Sorted by descrizione with one row per page, the first tipo is F.
		As4TipoSoggetto.list(sort: 'descrizione', order: 'asc', max: 1, offset: 0)*.tipoSoggetto == ['F']
		As4TipoSoggetto.findByTipoSoggetto('G').descrizione == 'PERSONA GIURIDICA'
	}

	def "a tipo soggetto is inserted, modified and deleted"() {
		when:
		as4DizionariService.insertTipoSoggetto(new As4TipoSoggetto(tipoSoggetto: 'e', descrizione: 'ente', categoriaTipoSoggetto: 'PG'))
		As4TipoSoggetto ente = As4TipoSoggetto.findByTipoSoggetto('E')
		// the editor loads the type in one request and saves it in another
		sessionFactory.currentSession.evict(ente)
		ente.descrizione = 'ente pubblico'
		// updTipoSoggetto receives the detached, changed entity and writes it; the filter then
		// finds the type by 'ente p'.
		as4DizionariService.updTipoSoggetto(ente)
		then:
		as4DizionariService.ricercaTSFiltri([descrizione: 'ente p'])*.tipoSoggetto == ['E']

		when:
		as4DizionariService.eliminaTipoSoggetto(ente)
		then:
		as4DizionariService.ricercaTSFiltri([descrizione: 'ente']).empty
	}

	def "a tipo recapito is inserted, modified and deleted"() {
		expect:
		as4DizionariService.insertTipoRecapito([new As4TipoRecapito(descrizione: 'sede', unico: 'NO', importanza: 9L)]).messaggio == 'OK'

		when:
		As4TipoRecapito sede = As4TipoRecapito.findById(as4DizionariService.ricercaTRFiltri([descrizione: 'sede'])[0].id)
		// sede stays in the session. updTipoRecapito takes a list and writes the new importanza,
		// which ricercaTRFiltri filters as the text '4'.
		sede.importanza = 4L
		then:
		as4DizionariService.updTipoRecapito([sede]).messaggio == 'OK'
		as4DizionariService.ricercaTRFiltri([importanza: '4'])*.descrizione == ['SEDE']

		when: 'another user deletes it in the same session'
		// GUEST is still allowed to delete a tipo recapito, and cleanup puts back the shared
		// bean's user.
		springSecurityService.utente = 'GUEST'
		then:
		as4DizionariService.eliminaTipoRecapito(sede).messaggio == 'OK'
		as4DizionariService.ricercaTRFiltri([descrizione: 'sede']).empty

		cleanup:
		springSecurityService.utente = 'AS4'
	}

	def "comuni are counted and paged by provincia or stato, and kept by date"() {
		expect:
		as4DizionariService.contaComuni([provinciaSelezionata: 'mil']) == 2
		// estero lists foreign states, and the first argument 2 limits the page to FRANCIA and
		// GERMANIA.
		as4DizionariService.caricaComuni(2, 0, [estero: true], 'R')*.denominazione == ['FRANCIA', 'GERMANIA']
		as4DizionariService.caricaComuni(10, 0, [comuneFiltro: 'mon'], 'R').empty
		// 'mon' finds MONZA only in the call with mode 'A' and a 2000 birth date; the 'R' call
		// with no date finds nothing.
		as4DizionariService.caricaComuni(10, 0, [comuneFiltro: 'mon', dataNascita: AnagraficaSpec.giorno('2000-01-01')], 'A')*.denominazione == ['MONZA']
		// A 2010 birth date finds no comune starting with MON, so the date decides which comuni
		// are offered.
		as4DizionariService.getComuniNascita('MON%', AnagraficaSpec.giorno('2010-01-01'), [:]).empty
		as4DizionariService.getComuniRecapiti('ROM%')*.denominazione == ['ROMA']
	}
}
