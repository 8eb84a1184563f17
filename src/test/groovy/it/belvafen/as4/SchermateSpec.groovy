/*
 * Each feature builds a ViewModel by hand, setting the service as a property where one is needed.
 * It calls init with null as the first argument, then runs the screen's commands and reads its
 * fields. The metaclass replacements made in setupSpec hold for the whole spec, and cleanupSpec
 * removes them so later specs in the same JVM get ZK's own methods.
 */
package it.belvafen.as4

import it.belvafen.as4.anagrafica.As4Anagrafica
import it.belvafen.as4.anagrafica.As4AnagraficaRicercaViewModel
import it.belvafen.as4.anagrafica.As4AnagraficaService
import it.belvafen.as4.anagrafica.As4DizionariService
import it.belvafen.as4.dizionari.As4ComuniViewModel
import it.belvafen.as4.dizionari.As4DizionariViewModel
import it.belvafen.as4.dizionari.As4OmonimieDettaglioViewModel
import it.belvafen.as4.dizionari.As4OmonimieListaViewModel
import it.belvafen.as4.dizionari.As4TipoContatto
import it.belvafen.as4.dizionari.As4TipoSoggetto
import it.belvafen.as4.dizionari.GestisciDizionariViewModel

import org.hibernate.SessionFactory
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.boot.test.context.SpringBootTest
import org.springframework.transaction.annotation.Transactional
import org.zkoss.bind.BindUtils
import org.zkoss.zk.ui.Component
import org.zkoss.zk.ui.event.Events

import spock.lang.Shared
import spock.lang.Specification

/**
 * The screens' commands run on their ViewModels as the binder calls them, without a browser: ZK's
 * notifications are dropped and the events that close a window are kept in eventi.
 */
@SpringBootTest
@Transactional
class SchermateSpec extends Specification {

	@Autowired
	As4DizionariService as4DizionariService
	@Autowired
	As4AnagraficaService as4AnagraficaService
	@Autowired
	SessionFactory sessionFactory

	/**
	 * Shared, so every feature appends to one list that is never cleared; features read only its
	 * last entry.
	 */
	@Shared
	List<Map> eventi = []

	def setupSpec() {
		// Groovy sends calls with these argument types to the closures instead of ZK's methods,
		// whichever class makes the call.
		BindUtils.metaClass.static.postNotifyChange = { String coda, String ambito, Object bean, String proprieta -> }
		Events.metaClass.static.postEvent = { String nome, Component target, Object dati -> eventi << [nome: nome, dati: dati] }
	}

	def cleanupSpec() {
		GroovySystem.metaClassRegistry.removeMetaClass(BindUtils)
		GroovySystem.metaClassRegistry.removeMetaClass(Events)
	}

	As4Anagrafica rossi() {
		As4Anagrafica soggetto = new As4Anagrafica(cognome: 'Rossi', nome: 'Mario', tipoSoggetto: As4TipoSoggetto.get('F'),
				dal: AnagraficaSpec.giorno('2020-01-01'), competenza: 'AS4')
		as4AnagraficaService.inserisci(soggetto, [], [:], 'AS4')
		soggetto
	}

	def "the comuni dialog opens with no comune at the birth date, and filters by the province typed"() {
		given:
		As4ComuniViewModel comuni = new As4ComuniViewModel(as4DizionariService: as4DizionariService)
		when:
		comuni.init(null, AnagraficaSpec.giorno('5000-01-01'), null)
		then:
		comuni.listaComuni.empty
		comuni.comuneSelezionato == null

		when:
		comuni.filtri.dataNascita = null
		comuni.onFiltraProvinciaKeyBoard('tor')
		then:
		comuni.listaComuni*.denominazione == ['IVREA', 'TORINO']
		comuni.totalSize == 2
	}

	def "the dictionaries screen saves the tipo contatto added to its list, and opens with no tipo soggetto"() {
		given:
		As4DizionariViewModel dizionari = new As4DizionariViewModel(as4DizionariService: as4DizionariService)
		dizionari.init(null)
		when:
		dizionari.listaTipiContattoProvvisori << new As4TipoContatto(descrizione: 'PEC', unico: 'NO', importanza: 7L)
		// Saving moves the provisional PEC into the stored list, which reloads sorted by
		// description, and empties the provisional list.
		dizionari.onSaveTipiContatto()
		// init selects the first tipo soggetto, F.
		then:
		dizionari.tipoSoggettoSelezionato.tipoSoggetto == 'F'
		dizionari.listaTipiContatto*.descrizione == ['FAX', 'MAIL', 'PEC', 'TELEFONO']
		dizionari.listaTipiContattoProvvisori.empty

		when: 'no tipo soggetto is left'
		// The bulk HQL delete empties the table inside the test transaction, which rolls it back.
		// init then leaves the selection null instead of failing.
		sessionFactory.currentSession.createQuery('delete from As4TipoSoggetto').executeUpdate()
		dizionari.init(null)
		then:
		dizionari.tipoSoggettoSelezionato == null
	}

	def "the dictionary editor inserts a tipo recapito and closes"() {
		given:
		GestisciDizionariViewModel editor = new GestisciDizionariViewModel(as4DizionariService: as4DizionariService)
		editor.init(null, null, 'tipoRecapito', 'W')
		when:
		editor.tipoRecapito.with { descrizione = 'SEDE'; unico = 'NO'; importanza = 9L }
		// onSalva stores the tipo recapito and closes the editor by posting onClose with no data.
		editor.onSalva()
		then:
		as4DizionariService.ricercaTRFiltri([descrizione: 'sede'])*.importanza == [9L]
		eventi[-1] == [nome: Events.ON_CLOSE, dati: null]
	}

	def "the subject search hands back a filter that finds the subject"() {
		given:
		As4Anagrafica soggetto = rossi()
		// Built with no service: the search screen only hands back its filter, and the real
		// service then finds the subject with it.
		As4AnagraficaRicercaViewModel ricerca = new As4AnagraficaRicercaViewModel()
		ricerca.init(null, [storico: false, cognome: 'rossi'])
		when:
		ricerca.onRicercaSoggetto()
		then:
		eventi[-1].dati.ricercaStorico == false
		as4DizionariService.cercaSoggetti(0, 10, eventi[-1].dati.soggetto)*.ni == [soggetto.ni]
	}

	def "the omonimie list moves to the next row, returns it and shows its detail"() {
		given:
		List omonimi = [rossi(), rossi()].collect { As4SoggettoCorrente.get(it.ni) }
		// Two identical subjects make an omonimia list of two current rows.
		As4OmonimieListaViewModel lista = new As4OmonimieListaViewModel(as4DizionariService: as4DizionariService)
		lista.init(null, omonimi, [categoria: 'PF', cognome: 'rossi', nome: 'mario'])
		As4OmonimieDettaglioViewModel dettaglio = new As4OmonimieDettaglioViewModel()
		when:
		lista.nextRow()
		// After two nextRow calls rowNumber is 2 of 2, and selezionaOmonimia hands back the id of
		// that second row with mode 'update'.
		lista.nextRow()
		lista.selezionaOmonimia()
		dettaglio.init(null, omonimi[1].ni, omonimi[1].dal, 'omonimie')
		then:
		[lista.totalRows, lista.rowNumber] == [2, 2]
		eventi[-1].dati == [omonimia: omonimi[1].id, mode: 'update']
		dettaglio.soggetto.denominazione == 'ROSSI MARIO'
	}
}
