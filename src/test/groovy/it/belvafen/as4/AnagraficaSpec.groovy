/*
 * Integration tests of the subject registry services. Each feature runs in a Spring test
 * transaction that is rolled back at its end, so the subjects inserted through nuovoSoggetto never
 * outlive the feature. Screens are imitated by reading an entity, detaching it with staccato and
 * passing it to a service. The results are then read back through the dizionari service, static
 * entity queries or the XML history. Features that switch springSecurityService.utente set it back
 * in cleanup, because that field lives on the shared service bean and the rollback does not undo
 * it.
 */
package it.belvafen.as4

import it.belvafen.ad4.dizionari.Ad4Comune
import it.belvafen.ad4.dizionari.Ad4Provincia
import it.belvafen.ad4.security.login.Ad4SpringSecurityService
import it.belvafen.as4.anagrafica.As4Anagrafica
import it.belvafen.as4.anagrafica.As4AnagraficaService
import it.belvafen.as4.anagrafica.As4Contatto
import it.belvafen.as4.anagrafica.As4ContattoService
import it.belvafen.as4.anagrafica.As4DizionariService
import it.belvafen.as4.anagrafica.As4Recapito
import it.belvafen.as4.anagrafica.As4RecapitoService
import it.belvafen.as4.dizionari.As4TipoContatto
import it.belvafen.as4.dizionari.As4TipoRecapito
import it.belvafen.as4.dizionari.As4TipoSoggetto
import it.belvafen.as4.exceptions.As4SqlRuntimeException
import it.belvafen.xml.utils.XmlDocumentToMap

import org.hibernate.SessionFactory
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.boot.test.context.SpringBootTest
import org.springframework.transaction.annotation.Transactional

import spock.lang.Specification

import java.text.SimpleDateFormat

@SpringBootTest
@Transactional
class AnagraficaSpec extends Specification {

	@Autowired
	As4AnagraficaService as4AnagraficaService
	@Autowired
	As4RecapitoService as4RecapitoService
	@Autowired
	As4ContattoService as4ContattoService
	@Autowired
	As4DizionariService as4DizionariService
	@Autowired
	Ad4SpringSecurityService springSecurityService
	@Autowired
	SessionFactory sessionFactory

	/**
	 * Static so that DizionariSpec and SchermateSpec can reuse it. The date is midnight in the
	 * JVM's default time zone, and text not in yyyy-MM-dd form throws ParseException.
	 */
	static Date giorno(String data) {
		new SimpleDateFormat('yyyy-MM-dd').parse(data)
	}

	/** As a screen holds it: read in an earlier request, so not in the session. */
	def <T> T staccato(T entity) {
		// Once the entity is evicted, Hibernate no longer flushes edits to it on its own, so only
		// the service that receives it can write them.
		sessionFactory.currentSession.evict(entity)
		entity
	}

	/** Mario Rossi, born in Torino, living in Roma with a telephone, as the screens insert him. */
	As4Anagrafica nuovoSoggetto(String competenza = 'AS4') {
		// competenzaEsclusiva is 'E' only when competenza is not 'AS4'. nuovoSoggetto('ALTRO')
		// therefore gives the exclusive subject that the permission feature needs, and the default
		// gives a subject with no exclusivity.
		As4Anagrafica soggetto = new As4Anagrafica(cognome: 'Rossi', nome: 'Mario', sesso: 'M', dataNas: giorno('1970-05-01'),
				tipoSoggetto: As4TipoSoggetto.get('F'), provinciaNas: Ad4Provincia.get(1L), comuneNas: Ad4Comune.get(1272L),
				dal: giorno('2020-01-01'), competenza: competenza, competenzaEsclusiva: competenza == 'AS4' ? null : 'E')
		As4Recapito residenza = new As4Recapito(tipoRecapito: As4TipoRecapito.get(1L), indirizzo: 'Via Roma 1', cap: '00100',
				provincia: Ad4Provincia.get(58L), comune: Ad4Comune.get(58091L), dal: giorno('2020-01-01'))
		As4Contatto telefono = new As4Contatto(tipoContatto: As4TipoContatto.get(1L), valore: '061234567', dal: giorno('2020-01-01'))
		// The third argument maps a recapito's index in the list to its contatti, so [0:
		// [telefono]] attaches the telephone to residenza, the only recapito. inserisci fills in
		// ni on soggetto, which callers read right after.
		as4AnagraficaService.inserisci(soggetto, [residenza], [0: [telefono]], 'AS4')
		soggetto
	}

	def "a subject is inserted with its recapito and contatto, and modified"() {
		when:
		As4Anagrafica soggetto = nuovoSoggetto()
		As4Recapito residenza = as4DizionariService.findRecapiti(soggetto.ni, soggetto.dal)[0]
		// Names come back upper case and denominazione is cognome then nome. statoNas is filled in
		// even though only the province and comune of birth were given.
		then:
		as4DizionariService.findAnagrafica(soggetto.ni).with { [denominazione, comuneNas.denominazione, statoNas.id] } == ['ROSSI MARIO', 'TORINO', 100L]
		[residenza.indirizzo, residenza.comune.denominazione, residenza.competenza] == ['VIA ROMA 1', 'ROMA', 'AS4']
		as4DizionariService.findContatti(residenza.id, null, false, [])*.valore == ['061234567']

		when:
		As4Anagrafica anagrafica = staccato(as4DizionariService.findAnagrafica(soggetto.ni))
		anagrafica.nome = 'Luigi'
		as4AnagraficaService.salva(anagrafica)
		// Exactly one row keeps that ni, so the change updated the subject and recomputed
		// denominazione instead of adding a row.
		then:
		As4Anagrafica.executeQuery('from As4Anagrafica a where a.ni = :ni', [ni: soggetto.ni]).collect { [it.nome, it.denominazione] } == [['LUIGI', 'ROSSI LUIGI']]
	}

	def "modifiable and insertable follow the competenza and the user's role"() {
		given:
		As4Anagrafica propria = nuovoSoggetto()
		As4Anagrafica esclusiva = nuovoSoggetto('ALTRO')
		expect:
		as4AnagraficaService.isModificabile(esclusiva, 'ANAGRAFICI', 'AS4') == 1
		// isModificabile and isInseribile answer 1 or 0. With the default user, even the exclusive
		// subject of another competenza is modifiable.
		as4AnagraficaService.isInseribile(propria, 'RECAPITI', 'AS4') == 1
		as4AnagraficaService.decodificaUtente('AS4') == 'AMMINISTRATORE AS4'

		when: 'a user with the consultation role'
		// getCurrentUser reads this code on each call, so the checks below see GUEST at once.
		springSecurityService.utente = 'GUEST'
		then:
		as4AnagraficaService.isModificabile(propria, 'ANAGRAFICI', 'AS4') == 1
		// GUEST can still modify the subject with AS4 competenza, but not the exclusive one, and
		// cannot add recapiti.
		as4AnagraficaService.isModificabile(esclusiva, 'ANAGRAFICI', 'AS4') == 0
		as4AnagraficaService.isInseribile(propria, 'RECAPITI', 'AS4') == 0

		cleanup:
		springSecurityService.utente = 'AS4'
	}

	def "recapiti are modified, counted for overlaps and deleted"() {
		given:
		As4Anagrafica soggetto = nuovoSoggetto()
		As4Recapito residenza = staccato(as4DizionariService.findRecapiti(soggetto.ni, soggetto.dal)[0])

		when:
		residenza.indirizzo = 'Via Appia 2'
		as4RecapitoService.modifica(residenza)
		then:
		As4Recapito.get(residenza.id).indirizzo == 'VIA APPIA 2'

		when:
		residenza = As4Recapito.get(residenza.id)
		as4RecapitoService.modificaConParametri(residenza, soggetto.ni, 1L, giorno('2020-01-01'), null, null, 'Corso Italia 3',
				Ad4Provincia.get(58L), Ad4Comune.get(58091L), null, '00198', null, null)
		then:
		residenza.indirizzo == 'CORSO ITALIA 3'
		residenza.cap == '00198'
		// The recapito of type 1 was given no end date, so a period starting in 2021 overlaps it
		// once.
		as4RecapitoService.calcolaPeriodiSovrapposti(soggetto.ni, 1L, giorno('2021-01-01')) == 1
		as4RecapitoService.checkRecapito(soggetto.ni, 'residenza', 'Corso Italia 3', Ad4Comune.get(58091L), Ad4Provincia.get(58L), null).codice == 1

		when:
		as4ContattoService.elimina(As4Contatto.executeQuery('from As4Contatto c where c.recapito.id = :id', [id: residenza.id])[0])
		as4RecapitoService.elimina(residenza)
		then:
		as4DizionariService.findRecapiti(soggetto.ni, soggetto.dal).empty
	}

	def "contatti are modified, added through the web-service routines and deleted"() {
		given:
		As4Anagrafica soggetto = nuovoSoggetto()
		As4Recapito residenza = as4DizionariService.findRecapiti(soggetto.ni, soggetto.dal)[0]
		As4Contatto telefono = staccato(as4DizionariService.findContatti(residenza.id, null, false, [])[0])

		when:
		telefono.valore = '067654321'
		as4ContattoService.modifica(telefono)
		then:
		As4Contatto.get(telefono.id).valore == '067654321'

		when:
		telefono = As4Contatto.get(telefono.id)
		as4ContattoService.modificaConParametri(telefono, soggetto.ni, 1L, 1L, giorno('2020-01-01'), null, '069999', 'ufficio')
		then:
		[telefono.valore, telefono.note] == ['069999', 'UFFICIO']
		as4ContattoService.calcolaPeriodiSovrapposti(residenza.id, 1L, giorno('2021-01-01')) == 1
		// Codice 2 comes back with the ids of the recapito and the contatto when both the address
		// and the value are already stored.
		as4ContattoService.verificaRecapitoContatto(soggetto.ni, 'VIA ROMA 1', Ad4Comune.get(58091L), Ad4Provincia.get(58L), null, '069999') ==
				[codice: 2, recapito: residenza.id as int, idContatto: telefono.id as int]

		when:
		Map esito = as4RecapitoService.inserisciRecapitoSuContatto(soggetto.ni, 'VIA ROMA 1', Ad4Comune.get(58091L), Ad4Provincia.get(58L), 'MAIL', 'm@r.it')
		then:
		esito.codice == 0
		// A new MAIL contatto on a known address joins the existing recapito instead of creating
		// one, with codice 0, and its value is stored upper case.
		esito.recapito == residenza.id as int
		As4Contatto.get(esito.idContatto).with { [valore, tipoContatto.descrizione] } == ['M@R.IT', 'MAIL']

		when:
		as4ContattoService.elimina(telefono)
		then:
		as4DizionariService.findContatti(residenza.id, null, false, [])*.valore == ['M@R.IT']
	}

	def "subjects are searched, current and in history, with filters and paging"() {
		given:
		As4Anagrafica primo = nuovoSoggetto()
		As4Anagrafica secondo = nuovoSoggetto()
		// 'oss' and 'ma' match inside the stored upper-case names, so both Rossi Mario subjects
		// are found.
		As4SoggettoCorrente filtro = new As4SoggettoCorrente(cognome: 'oss', nome: 'ma', tipoSoggetto: As4TipoSoggetto.get('F'))
		As4Anagrafica chiuso = staccato(as4DizionariService.findAnagrafica(secondo.ni))
		// Closing secondo in 2030 and giving it a foreign tax code lets the history filters on al
		// and codiceFiscaleEstero pick it alone.
		chiuso.al = giorno('2030-01-01')
		chiuso.codFiscaleEstero = 'AB123'
		as4AnagraficaService.salva(chiuso)
		// A second recapito, of type 2 in Via Po, lets the indirizzoDomicilio filter find primo
		// only.
		as4RecapitoService.inserisci(new As4Recapito(ni: primo.ni, tipoRecapito: As4TipoRecapito.get(2L), indirizzo: 'Via Po 5',
				provincia: Ad4Provincia.get(1L), comune: Ad4Comune.get(1272L), dal: giorno('2020-01-01')))
		expect:
		as4DizionariService.contaSoggetti(filtro) == 2
		// With two matches, paging arguments 1, 1 give a single row and 0, 10 give both.
		as4DizionariService.cercaSoggetti(1, 1, filtro)*.ni.size() == 1
		as4DizionariService.cercaSoggetti(0, 10, filtro)*.ni.sort() == [primo.ni, secondo.ni]
		as4DizionariService.contaSoggetti(new As4SoggettoCorrente(cognome: 'oss', nome: 'lu')) == 0
		as4DizionariService.contaSoggetti(new As4SoggettoCorrente(indirizzoDomicilio: 'via po 5')) == 1
		as4DizionariService.cercaSoggetti(0, 10, new As4SoggettoCorrente(indirizzoDomicilio: 'via po 5'))*.ni == [primo.ni]
		as4DizionariService.contaSoggettiStorici(new As4Soggetto(ni: primo.ni, cognome: 'rossi')) == 1
		as4DizionariService.cercaSoggettiStorici(0, 10, new As4Soggetto(ni: primo.ni))*.denominazione == ['ROSSI MARIO']
		as4DizionariService.contaSoggettiStorici(new As4Soggetto(cognome: 'rossi', al: giorno('2030-01-01'))) == 1
		as4DizionariService.cercaSoggettiStorici(0, 10, new As4Soggetto(cognome: 'rossi', al: giorno('2030-01-01')))*.ni == [secondo.ni]
		as4DizionariService.contaSoggettiStorici(new As4Soggetto(codiceFiscaleEstero: 'b12')) == 1
		as4DizionariService.cercaSoggettiStorici(0, 10, new As4Soggetto(codiceFiscaleEstero: 'b12'))*.ni == [secondo.ni]
		// The quick search counts both subjects for 'rossi m', while its call with 1 and 10
		// returns only secondo.
		as4DizionariService.countTotalRows('rossi m') == 2
		as4DizionariService.ricercaVeloce('rossi m', 1, 10)*.ni == [secondo.ni]
	}

	def "omonimie are found by cognome and nome, or by the tax codes"() {
		given:
		nuovoSoggetto()
		expect:
		as4DizionariService.searchOmonimieOmocodie([categoria: 'PF', cognome: 'rossi', nome: 'mario'])*.cognome == ['ROSSI']
		as4DizionariService.countOmonimieOmocodie([categoria: 'PF', cognome: 'rossi', nome: 'mario']) == 1
		// A person's omonimia needs both cognome and nome: cognome alone counts none, and so does
		// a partita IVA that no subject has.
		as4DizionariService.countOmonimieOmocodie([categoria: 'PF', cognome: 'rossi']) == 0
		as4DizionariService.countOmonimieOmocodie([categoria: 'PG', partitaIva: '00000000000']) == 0
	}

	def "the history of a subject, its recapiti and contatti is read through XmlDocumentToMap, accents kept"() {
		given:
		As4Anagrafica soggetto = nuovoSoggetto()
		As4Anagrafica accentato = staccato(as4DizionariService.findAnagrafica(soggetto.ni))
		// An accented nome checks that the XML history keeps non-ASCII letters, upper-cased as
		// NICOLÒ.
		accentato.nome = 'Nicolò'
		as4AnagraficaService.salva(accentato)
		XmlDocumentToMap lettore = new XmlDocumentToMap()
		when:
		Map anagrafici = lettore.readFirstLevelRowSet(as4DizionariService.getStorico(soggetto.ni, 'ANAGRAFICI'))
		// Each rowset is a map keyed ROW1 onward, and getChild(recapito, 0) reads the contatti
		// nested under that recapito.
		Map recapito = lettore.readFirstLevelRowSet(as4DizionariService.getStorico(soggetto.ni, 'RECAPITI')).ROW1
		Map contatti = lettore.readFirstLevelRowSet(as4DizionariService.getStorico(soggetto.ni, 'CONTATTI'))
		then:
		anagrafici.ROW1.with { [COGNOME, NOME] } == ['ROSSI', 'NICOLÒ']
		recapito.INDIRIZZO == 'VIA ROMA 1'
		lettore.getChild(recapito, 0).ROW1.VALORE == '061234567'
		contatti.ROW1.TIPO_CONTATTO == 'TELEFONO'
	}

	def "empty filters add no condition, a null categoria searches and counts omonimie as a person, and tax codes narrow it"() {
		given:
		As4Anagrafica soggetto = nuovoSoggetto()
		expect:
		as4DizionariService.contaSoggetti(new As4SoggettoCorrente(cognome: '', nome: '', codiceFiscale: '')) == As4SoggettoCorrente.count()
		as4DizionariService.ricercaTCFiltri([:]).size() == As4TipoContatto.count()
		// 'PG' with no tax code adds no condition, so every current subject is counted.
		as4DizionariService.countOmonimieOmocodie([categoria: 'PG']) == As4SoggettoCorrente.count()
		as4DizionariService.searchOmonimieOmocodie([categoria: null, cognome: 'rossi', nome: 'mario'])*.ni == [soggetto.ni]
		as4DizionariService.countOmonimieOmocodie([categoria: null, cognome: 'rossi', nome: 'luigi']) == 0
		// A codiceFiscale the subject does not have empties the result even though cognome
		// matches.
		as4DizionariService.searchOmonimieOmocodie([categoria: 'PF', cognome: 'rossi', codiceFiscale: 'rssmra70e01l219x']).empty
	}

	def "refused writes come back as As4SqlRuntimeException with the routine's codice"() {
		when:
		as4AnagraficaService.inserisci(new As4Anagrafica(nome: 'Senza cognome', tipoSoggetto: As4TipoSoggetto.get('F')), [], [:], 'AS4')
		then:
		As4SqlRuntimeException e = thrown()
		e.codice == 'A40010'
		e.message == "Il cognome e' obbligatorio"

		when: 'a recapito that still has its contatti'
		As4Anagrafica soggetto = nuovoSoggetto()
		as4RecapitoService.elimina(as4DizionariService.findRecapiti(soggetto.ni, soggetto.dal)[0])
		then:
		As4SqlRuntimeException conContatti = thrown()
		conContatti.codice == 'A40022'

		when: 'a tipo soggetto already present'
		// Lower-case 'f' still clashes with the existing 'F', because the service stores the code
		// upper case, as DizionariSpec shows with 'e'.
		as4DizionariService.insertTipoSoggetto(new As4TipoSoggetto(tipoSoggetto: 'f', descrizione: 'doppio'))
		then:
		As4SqlRuntimeException doppio = thrown()
		doppio.codice == 'A40002'
	}
}
