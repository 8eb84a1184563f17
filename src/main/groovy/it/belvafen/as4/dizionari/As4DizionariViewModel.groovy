/*
 * Backs a ZK page for browsing and maintaining three lookup dictionaries: tipi soggetto, tipi
 * contatto and tipi recapito. Each dictionary has its own paging counters, filter map, bound list
 * and current selection. Lists are filled from GORM count and paged list queries, or from the
 * dictionaries service for filtered searches. Additions and edits open the modal
 * gestisciDizionari.zul window, whose onClose handler reloads the section's page. Service results
 * are maps whose messaggio is "OK" on success; any other value is shown in the shared error
 * window.
 */
package it.belvafen.as4.dizionari

import it.belvafen.as4.anagrafica.As4AnagraficaService
import it.belvafen.as4.anagrafica.As4DizionariService
import org.zkoss.bind.BindUtils
import org.zkoss.bind.annotation.BindingParam
import org.zkoss.bind.annotation.Command
import org.zkoss.bind.annotation.ContextParam
import org.zkoss.bind.annotation.ContextType
import org.zkoss.bind.annotation.Init
import org.zkoss.bind.annotation.NotifyChange
import org.zkoss.zk.ui.Component
import org.zkoss.zk.ui.Executions
import org.zkoss.zk.ui.Page
import org.zkoss.zk.ui.event.Event
import org.zkoss.zk.ui.event.EventListener
import org.zkoss.zk.ui.select.annotation.VariableResolver
import org.zkoss.zk.ui.select.annotation.WireVariable
import org.zkoss.zkplus.spring.DelegatingVariableResolver
import org.zkoss.zul.Messagebox
import org.zkoss.zul.Window

@VariableResolver(DelegatingVariableResolver)
class As4DizionariViewModel {

	/**
	 * Parent component for every modal editor and error window this class creates through
	 * Executions.createComponents.
	 */
	Window window

	int activePage = 0
	int filtro
	int pageSize	= 20
	int totalSize

	/**
	 * Paging state for the subject-type list. Each query's offset is pageSize × activePage, so
	 * with the default size 20 and activePage 2 it fetches rows 40–59; totalSize holds the full
	 * row count for the paginator.
	 */
	int activePageTipiSoggetto = 0
	int pageSizeTipiSoggetto = 20
	int totalSizeTipiSoggetto

	/**
	 * Same paging scheme as above, applied to the contact-type list.
	 */
	int activePageTipiContatto = 0
	int pageSizeTipiContatto = 20
	int totalSizeTipiContatto

	/**
	 * Same paging scheme as above, applied to the recapito-type list.
	 */
	int activePageTipiRecapito = 0
	int pageSizeTipiRecapito = 20
	int totalSizeTipiRecapito

	/**
	 * Lists bound to the grids. The Provvisori lists hold new entries that are not yet persisted;
	 * while they are non-empty, the save commands send only them, as inserts.
	 */
	List listaTipiSoggetto	= []
	List listaTipiSoggettoProvvisori = []
	List listaTipiSoggettoEdit = []
	List listaTipiContatto = []
	List listaTipiContattoProvvisori = []
	List listaTipiRecapito = []
	List listaTipiRecapitoProvvisori = []

	/**
	 * Values offered by the filter combos; the empty first entry of tipoSpedizioneList lets the
	 * user leave the delivery kind unset.
	 */
	List<String> unicoList = ['SI','NO']
	List<String> tipoSpedizioneList = ['','FAX','MAIL','SMS']

	/**
	 * The current selection for each section, used as the target of the duplicate, edit and delete
	 * commands; each refresh resets it to the first row when the list is not empty.
	 */
	As4TipoSoggetto tipoSoggettoSelezionato
	As4TipoContatto tipoContattoSelezionato
	As4TipoRecapito tipoRecapitoSelezionato
	
	
	/**
	 * refreshUndo holds an icon path, reset to the refresh icon whenever a section is switched or
	 * reloaded.
	 */
	String progettoChiamante
	String refreshUndo

	/**
	 * Flags bound to the page. init starts with salva and solaLettura set to true; duplicating a
	 * subject type sets both to false, and a contact or recapito save sets salva back to true.
	 */
	boolean find
	boolean visualizzaPannello
	boolean cancella
	boolean aggiungiTs
	boolean duplicaTs
	boolean salva
	boolean solaLettura

	/**
	 * Per-section edit flags, cleared on refresh, on section switch and after a save.
	 */
	boolean modificaTipoContatto
	boolean modificaTipoRecapito
	boolean modificaTipoSoggetto

	/**
	 * Enable the contact and recapito actions; checkAbilitaAzioni turns each one off when the
	 * selected entry's unico value is "NO".
	 */
	boolean abilitaAzioniContatti
	boolean abilitaAzioniRecapiti

	/**
	 * Filter maps passed unchanged to the service search methods, so their keys are what
	 * ricercaTSFiltri, ricercaTCFiltri and ricercaTRFiltri receive; pulisciFiltri sets every key
	 * back to null.
	 */
	Map filtriTipiSoggetto = [tipoSoggetto: null, descrizione: null]
	Map filtriTipiContatto = [descrizione: null, unico: null, importanza: null, tipoSpedizione: null]
	Map filtriTipiRecapito = [descrizione: null, unico: null, importanza: null]

	/**
	 * Service used for filtered searches, inserts, updates and deletions.
	 */
	@WireVariable
	As4DizionariService as4DizionariService
	
	@WireVariable
	As4AnagraficaService as4AnagraficaService

	/**
	 * Opens on the subject-type section: resets the flags, loads the first page and selects its
	 * first row (none when it is empty), which is also the return value.
	 */
	@Init
	Object init(@ContextParam(ContextType.PAGE) Page page) {
		// Inside its own class Groovy assigns the field directly rather than calling
		// setSelectedSezione, so that setter's reload and notifications do not run here; the list
		// is loaded explicitly further down.
		selectedSezione = 'tipiSoggetto'
		urlSezione = sezioni[selectedSezione]
		
		refreshUndo = "/images/icon/action/22x22/refresh.png"

		find = false
		salva = true
		cancella = false		
		aggiungiTs = false
		duplicaTs = false		
		visualizzaPannello = false
		solaLettura = true

		modificaTipoContatto = false
		modificaTipoRecapito = false
		modificaTipoSoggetto = false

		abilitaAzioniContatti = true
		abilitaAzioniRecapiti = true

		onCaricaTipiSoggetto()

		return tipoSoggettoSelezionato = listaTipiSoggetto ? listaTipiSoggetto.get(0) : null
	}

	/**
	 * Called with "contatto" or "recapito"; any other value changes nothing. Example: a contact
	 * type whose unico is "NO" disables the contact actions, while "SI" enables them.
	 */
	@NotifyChange(["abilitaAzioniContatti", "abilitaAzioniRecapiti"])
	@Command
	Object checkAbilitaAzioni(@BindingParam("tipo") String tipo) {
		if(tipo.equals("contatto")) {
			if( tipoContattoSelezionato.unico.equals("NO") ) {
				abilitaAzioniContatti = false
			} else {
				abilitaAzioniContatti = true
			}
		}
		if(tipo.equals("recapito")) {
			if( tipoRecapitoSelezionato.unico.equals("NO") ) {
				return abilitaAzioniRecapiti = false
			}
			return abilitaAzioniRecapiti = true
		}
	}

	/***************************************************************************************************************************************************************
	 *																				GESTIONE MENU'
	 **************************************************************************************************************************************************************/
	
	public List<String> getPatterns() {
		return sezioni.collect({it.key})
	}

	/**
	 * Called by the binder when the user picks a section. Besides storing the key, it swaps the
	 * included page, resets the edit state and reloads that section's list.
	 */
	public void setSelectedSezione(String value) {
		if(value == null || value.length() == 0) {
			urlSezione = null
		}

		selectedSezione = value
		// An unknown key gives a null URL from the map lookup, and none of the three loads below
		// runs.
		urlSezione = sezioni[selectedSezione]

		find = false
		modificaTipoContatto = false
		modificaTipoRecapito = false
		modificaTipoSoggetto = false

		refreshUndo = "/images/icon/action/22x22/refresh.png"

		if(selectedSezione?.equals("tipiSoggetto")){
			onCaricaTipiSoggetto()
		} else if (selectedSezione?.equals("tipiContatto")) {
			onCaricaTipiContatto()
		} else if (selectedSezione?.equals("tipiRecapito")) {
			onCaricaTipiRecapito()
		}

		// The binder does not apply @NotifyChange to a plain setter, so every changed property has
		// to be posted by hand.
		BindUtils.postNotifyChange(null, null, this, "urlSezione")
		BindUtils.postNotifyChange(null, null, this, "find")
		BindUtils.postNotifyChange(null, null, this, "modificaTipoContatto")
		BindUtils.postNotifyChange(null, null, this, "modificaTipoRecapito")
		BindUtils.postNotifyChange(null, null, this, "modificaTipoSoggetto")
		BindUtils.postNotifyChange(null, null, this, "refreshUndo")
	}

	String selectedSezione
	String urlSezione
	/**
	 * Maps each section key to the ZUL page included for it; these keys are the values that
	 * setSelectedSezione compares against.
	 */
	def sezioni = [
		'tipiSoggetto': '/as4/dizionari/tipiSoggettoLista.zul',
		'tipiContatto': '/as4/dizionari/tipiContattoLista.zul',
		'tipiRecapito': '/as4/dizionari/tipiRecapitoLista.zul'
	]
	
	/***************************************************************************************************************************************************************
	 *																				TIPI SOGGETTO
	 **************************************************************************************************************************************************************/	


	Object onCaricaTipiSoggetto() {
		// Runs a GORM count for the paginator and a page sorted by descrizione ascending. Example:
		// activePage 1 with size 20 gives offset 20, i.e. rows 20–39. The result replaces the
		// bound list.
		totalSizeTipiSoggetto = As4TipoSoggetto.count()
		return listaTipiSoggetto = As4TipoSoggetto.list(sort:"descrizione", order: "asc", max:pageSizeTipiSoggetto, offset:(pageSizeTipiSoggetto*activePageTipiSoggetto))
	}

	Object onCaricaTipiContatto() {
		// Same count-then-page load for contact types, driven by the contact-type paging fields.
		totalSizeTipiContatto = As4TipoContatto.count()
		return listaTipiContatto = As4TipoContatto.list(sort:"descrizione", order: "asc", max:pageSizeTipiContatto, offset:(pageSizeTipiContatto*activePageTipiContatto))
	}

	/**
	 * Builds an unsaved subject type that copies only descrizione and adds it both to the visible
	 * list and to the provisional list; nothing is persisted here. Example: with the selection at
	 * index 3, the copy lands at index 4. Clearing solaLettura and salva puts the grid into edit
	 * mode.
	 */
	@Command
	Object onDuplicaTipoSoggetto() {
		As4TipoSoggetto ts = new As4TipoSoggetto()
		ts.descrizione = tipoSoggettoSelezionato.descrizione
		// la copia viene inserita subito dopo il tipo selezionato
		listaTipiSoggetto.add(listaTipiSoggetto.indexOf(tipoSoggettoSelezionato)+1, ts)
		listaTipiSoggettoProvvisori.add(ts)

		solaLettura = false

		salva = false

		// The command has no @NotifyChange, so the changed properties are posted explicitly.
		BindUtils.postNotifyChange(null, null, this, "solaLettura")
		BindUtils.postNotifyChange(null, null, this, "listaTipiSoggetto")
		BindUtils.postNotifyChange(null, null, this, "salva")
	}

	@Command
	Object onAggiungiTipoSoggetto() {
		// Mode "W" opens the shared editor with the selected id. The onClose closure runs when the
		// modal closes, so the page reloads with whatever the editor saved.
		Window w = Executions.createComponents("/as4/dizionari/gestisciDizionari.zul", window, [tipoSelezionato:tipoSoggettoSelezionato.id,tipo:"tipoSoggetto",mode:"W"])
		w.onClose { event ->
			onCaricaTipiSoggetto()
			BindUtils.postNotifyChange(null, null, this, "totalSizeTipiSoggetto")
			BindUtils.postNotifyChange(null, null, this, "listaTipiSoggetto")
		}
		return w.doModal()
	}

	@Command
	Object onAggiungiTipoContatto() {
		// Safe navigation passes a null id to the editor when no contact type is selected.
		Window w = Executions.createComponents("/as4/dizionari/gestisciDizionari.zul", window, [tipoSelezionato:tipoContattoSelezionato?.id,tipo:"tipoContatto",mode:"W"])
		w.onClose { event ->
			onCaricaTipiContatto()
			BindUtils.postNotifyChange(null, null, this, "totalSizeTipiContatto")
			BindUtils.postNotifyChange(null, null, this, "listaTipiContatto")
		}
		return w.doModal()
	}

	@NotifyChange("listaTipiSoggetto")
	@Command
	Object onRicercaTipiSoggetto(@BindingParam("popup") Component popupRicerca) {
		// The filtered result replaces the page as a whole and leaves the paging counters
		// untouched; the popup is closed afterwards.
		listaTipiSoggetto = as4DizionariService.ricercaTSFiltri( filtriTipiSoggetto )
		popupRicerca.close()
	}

	@NotifyChange("listaTipiContatto")
	@Command
	Object onRicercaTipiContatto(@BindingParam("popup") Component popupRicerca) {
		listaTipiContatto = as4DizionariService.ricercaTCFiltri( filtriTipiContatto )
		popupRicerca.close()
	}

	/**
	 * Returns to the first page and reloads it; the selection moves to the first row only when
	 * rows exist, otherwise it keeps its previous value.
	 */
	@NotifyChange(["listaTipiSoggetto","tipoSoggettoSelezionato","refreshUndo",
		"find","cancella","aggiungiTs","duplicaTs","activePageTipiSoggetto","modificaTipoSoggetto"])
	@Command("onRefreshTipiSoggetto")
	Object onRefreshTipiSoggetto() {
		activePageTipiSoggetto = 0
		listaTipiSoggetto.clear()
		onCaricaTipiSoggetto()

		if(!listaTipiSoggetto.empty) {
			tipoSoggettoSelezionato = listaTipiSoggetto.get(0)
		}

		refreshUndo = "/images/icon/action/22x22/refresh.png"

		cancella = false
		aggiungiTs = false
		duplicaTs = false
		find = false
		modificaTipoSoggetto = false
	}

	@NotifyChange(["listaTipiContatto","tipoContattoSelezionato","refreshUndo",
		"find","cancella","aggiungiTs","duplicaTs","activePageTipiContatto","modificaTipoContatto"])
	@Command("onRefreshTipiContatto")
	Object onRefreshTipiContatto() {
		// Same reset-and-reload sequence as onRefreshTipiSoggetto, applied to contact types.
		activePageTipiContatto = 0
		listaTipiContatto.clear()
		onCaricaTipiContatto()

		if(!listaTipiContatto.empty) {
			tipoContattoSelezionato = listaTipiContatto.get(0)
		}

		refreshUndo = "/images/icon/action/22x22/refresh.png"

		cancella = false
		aggiungiTs = false
		duplicaTs = false
		find = false
		modificaTipoContatto = false
	}

	/**
	 * Toggles the side panel flag and returns its new value.
	 */
	@NotifyChange("visualizzaPannello")
	@Command
	Object onCambiaVisuale() {
		if(visualizzaPannello == true) {
			return visualizzaPannello = false
		} else {
			return visualizzaPannello = true
		}

	}

	/**
	 * Provisional entries take priority: when any exist, only they are sent as inserts in this
	 * call; otherwise the whole current page is sent for update. The page is reloaded afterwards
	 * either way, so after a failed save the grid shows the stored values again.
	 */
	@Command
	Object onSaveTipiContatto() {
		if(!listaTipiContattoProvvisori.empty) {
			Map msg = as4DizionariService.insertTipoContatto(listaTipiContattoProvvisori)
			if(msg.messaggio.equals("OK")) {
				// Clearing the provisional list after a successful insert keeps the next save from
				// inserting the same entries again.
				listaTipiContattoProvvisori.clear()
				onCaricaTipiContatto()
				tipoContattoSelezionato = listaTipiContatto.get(0)
			} else {
				onOpenError(msg)
			}
		} else {
			Map msg = as4DizionariService.updTipoContatto(listaTipiContatto)
			if(!msg.messaggio.equals("OK")) {
				onOpenError(msg)
			}
		}

		onCaricaTipiContatto()

		salva = true
		modificaTipoContatto = false

		BindUtils.postNotifyChange(null, null, this, "listaTipiContatto")
		BindUtils.postNotifyChange(null, null, this, "tipoContattoSelezionato")
		BindUtils.postNotifyChange(null, null, this, "salva")
		BindUtils.postNotifyChange(null, null, this, "modificaTipoContatto")
	}

	/**
	 * Asks for confirmation and deletes only when the dialog event is onOK; Cancel or closing the
	 * box does nothing. With no selection it shows a warning instead.
	 */
	@Command
	Object onCancellaTipoSoggetto() {
		if(tipoSoggettoSelezionato != null) {
			return Messagebox.show("Eliminazione "+tipoSoggettoSelezionato.descrizione+"?", "Dizionario Tipi Soggetto",
				Messagebox.OK | Messagebox.CANCEL,
				Messagebox.QUESTION, new EventListener() {
				public void onEvent(Event evt) throws InterruptedException {
					if (evt.getName().equals("onOK")) {
						as4DizionariService.eliminaTipoSoggetto(tipoSoggettoSelezionato)
						// Called from a listener rather than through the binder, so
						// onRefreshTipiSoggetto's @NotifyChange is not applied and the list is
						// posted explicitly. Inside the anonymous class,
						// As4DizionariViewModel.this refers to the view model and not to the
						// listener.
						onRefreshTipiSoggetto()
						BindUtils.postNotifyChange(null, null, As4DizionariViewModel.this, "listaTipiSoggetto")
					}
				}
			})
		}

		return Messagebox.show("Selezionare un tipo soggetto", "Attenzione",
			Messagebox.OK,
			Messagebox.EXCLAMATION)
	}

	@Command
	Object onCancellaTipoContatto() {
		// Same confirm-then-delete flow as for subject types, applied to the selected contact
		// type.
		if(tipoContattoSelezionato != null) {
			return Messagebox.show("Eliminazione "+tipoContattoSelezionato.descrizione+"?", "Dizionario Tipi Contatto",
				Messagebox.OK | Messagebox.CANCEL,
				Messagebox.QUESTION, new EventListener() {
				public void onEvent(Event evt) throws InterruptedException {
					if (evt.getName().equals("onOK")) {
						deleteTipoContatto()
					}
				}
			})
		}

		return Messagebox.show("Selezionare un tipo contatto", "Attenzione",
			Messagebox.OK,
			Messagebox.EXCLAMATION)
	}

	/**
	 * Deletes the selected subject type without asking for confirmation and reloads the first
	 * page. It is not a bound command, so it posts its notifications by hand.
	 */
	Object deleteTipoSoggetto() {		
		as4DizionariService.eliminaTipoSoggetto(tipoSoggettoSelezionato)
		onRefreshTipiSoggetto()
		BindUtils.postNotifyChange(null, null, this, "listaTipiSoggetto")
		BindUtils.postNotifyChange(null, null, this, "tipoSoggettoSelezionato")
	}

	Object deleteTipoContatto() {		
		// The service's result map decides the outcome: OK refreshes the list, anything else opens
		// the error window and leaves the list as it was.
		Map msg = as4DizionariService.eliminaTipoContatto(tipoContattoSelezionato)
		if(msg.messaggio.equals("OK")) {
			onRefreshTipiContatto()
			BindUtils.postNotifyChange(null, null, this, "listaTipiContatto")
			BindUtils.postNotifyChange(null, null, this, "tipoContattoSelezionato")
		} else {
			onOpenError(msg)
		}
	}

	/**
	 * Opens the shared error page modally, passing the service's result map as the "error"
	 * argument.
	 */
	Object onOpenError(Map msg) {
		Window w = Executions.createComponents("/anagrafesoggetti/utils/error.zul", window, [error: msg])
		return w.doModal()
	}
	
	/***************************************************************************************************************************************************************
	 *																				TIPO RECAPITO
	 **************************************************************************************************************************************************************/	

	@NotifyChange(["listaTipiRecapito","tipoRecapitoSelezionato","refreshUndo",
		"find","cancella","aggiungiTs","duplicaTs","visualizzaPannello","modificaTipoRecapito"])
	/**
	 * Same filtered search as for the other sections, with a wider set of notified properties.
	 */
	@Command
	Object onRicercaTipiRecapito(@BindingParam("popup") Component popupRicerca) {
		listaTipiRecapito = as4DizionariService.ricercaTRFiltri( filtriTipiRecapito)
		popupRicerca.close()
	}

	@NotifyChange(["listaTipiRecapito","tipoRecapitoSelezionato","refreshUndo",
		"find","cancella","aggiungiTs","duplicaTs","activePageTipiRecapito","modificaTipoRecapito"])
	@Command("onRefreshTipiRecapito")
	Object onRefreshTipiRecapito() {
		activePageTipiRecapito = 0
		listaTipiRecapito.clear()
		onCaricaTipiRecapito()

		if(!listaTipiRecapito.empty){
			tipoRecapitoSelezionato = listaTipiRecapito.get(0)
		}

		refreshUndo = "/images/icon/action/22x22/refresh.png"

		cancella = false
		aggiungiTs = false
		duplicaTs = false
		find = false
		modificaTipoRecapito = false
	}

	Object onCaricaTipiRecapito() {
		// Same count-then-page load, driven by the recapito paging fields.
		totalSizeTipiRecapito = As4TipoRecapito.count()
		return listaTipiRecapito = As4TipoRecapito.list(sort:"descrizione", order: "asc", max:pageSizeTipiRecapito, offset:(pageSizeTipiRecapito*activePageTipiRecapito))
	}

	@Command
	Object onAggiungiTipoRecapito() {
		Window w = Executions.createComponents("/as4/dizionari/gestisciDizionari.zul", window, [tipoSelezionato:tipoRecapitoSelezionato?.id,tipo:"tipoRecapito",mode:"W"])
		w.onClose { event ->
			onCaricaTipiRecapito()
			BindUtils.postNotifyChange(null, null, this, "totalSizeTipiRecapito")
			BindUtils.postNotifyChange(null, null, this, "listaTipiRecapito")
		}
		return w.doModal()
	}

	@Command
	Object onSaveTipiRecapito() {
		if(!listaTipiRecapitoProvvisori.empty) {
			Map msg = as4DizionariService.insertTipoRecapito(listaTipiRecapitoProvvisori)
			if(msg.messaggio.equals("OK")){
				listaTipiRecapitoProvvisori.clear()
				onCaricaTipiRecapito()
				tipoRecapitoSelezionato = listaTipiRecapito.get(0)
			} else {
				onOpenError(msg)
			}
		} else {
			Map msg = as4DizionariService.updTipoRecapito(listaTipiRecapito)
			if(!msg.messaggio.equals("OK")){
				onOpenError(msg)
			}
		}

		onCaricaTipiRecapito()

		salva = true
		modificaTipoRecapito = false

		BindUtils.postNotifyChange(null, null, this, "listaTipiRecapito")
		BindUtils.postNotifyChange(null, null, this, "tipoRecapitoSelezionato")
		BindUtils.postNotifyChange(null, null, this, "salva")
		BindUtils.postNotifyChange(null, null, this, "modificaTipoRecapito")
	}

	@Command
	Object onCancellaTipoRecapito() {
		if(tipoRecapitoSelezionato != null) {
			return Messagebox.show("Eliminazione "+tipoRecapitoSelezionato.descrizione+"?", "Dizionario Tipi Recapito",
				Messagebox.OK | Messagebox.CANCEL,
				Messagebox.QUESTION, new EventListener() {
				public void onEvent(Event evt) throws InterruptedException {
					if (evt.getName().equals("onOK")) {
						deleteTipoRecapito()
					}
				}
			})
		}

		return Messagebox.show("Selezionare un tipo recapito", "Attenzione",
			Messagebox.OK,
			Messagebox.EXCLAMATION)
	}

	Object deleteTipoRecapito(){
		// Deletes without confirmation; the page is refreshed only when the service answers OK,
		// and any other answer opens the error window.
		Map msg = as4DizionariService.eliminaTipoRecapito(tipoRecapitoSelezionato)
		if(msg.messaggio.equals("OK")){
			onRefreshTipiRecapito()
			BindUtils.postNotifyChange(null, null, this, "listaTipiRecapito")
			BindUtils.postNotifyChange(null, null, this, "tipoRecapitoSelezionato")
		} else {
			onOpenError(msg)
		}
	}
	
	/***************************************************************************************************************************************************************
	 *																				GESTIONE PAGINAZIONE
	 **************************************************************************************************************************************************************/	

	@NotifyChange(["listaTipiSoggetto","totalSizeTipiSoggetto"])
	@Command("onPaginaTipiSoggetto")
	Object onPaginaTipiSoggetto() {

		onCaricaTipiSoggetto()
	}

	/***************************************************************************************************************************************************************
	 *																				MODIFICA
	 **************************************************************************************************************************************************************/	

	@Command
	Object onModificaTipoSoggetto() {
		Window w = Executions.createComponents("/as4/dizionari/gestisciDizionari.zul", window, [tipoSelezionato:tipoSoggettoSelezionato.tipoSoggetto,tipo:"tipoSoggetto",mode:"U"])
		w.onClose { event ->
			onCaricaTipiSoggetto()
			BindUtils.postNotifyChange(null, null, this, "totalSizeTipiSoggetto")
			BindUtils.postNotifyChange(null, null, this, "listaTipiSoggetto")
		}
		return w.doModal()
	}

	@Command
	Object onModificaTipoRecapito() {
		if(tipoRecapitoSelezionato!=null){
			Window w = Executions.createComponents("/as4/dizionari/gestisciDizionari.zul", window, [tipoSelezionato:tipoRecapitoSelezionato.id,tipo:"tipoRecapito",mode:"U"])
			w.onClose { event ->
				onCaricaTipiRecapito()
				BindUtils.postNotifyChange(null, null, this, "totalSizeTipiRecapito")
				BindUtils.postNotifyChange(null, null, this, "listaTipiRecapito")
			}
			return w.doModal()
		}

		return Messagebox.show("Selezionare un tipo recapito", "Attenzione",
			Messagebox.OK,
			Messagebox.EXCLAMATION)
	}

	@Command
	Object onModificaTipoContatto() {
		if(tipoContattoSelezionato != null) {
			Window w = Executions.createComponents("/as4/dizionari/gestisciDizionari.zul", window, [tipoSelezionato:tipoContattoSelezionato.id,tipo:"tipoContatto",mode:"U"])
			w.onClose { event ->
				onCaricaTipiContatto()
				BindUtils.postNotifyChange(null, null, this, "totalSizeTipiContatto")
				BindUtils.postNotifyChange(null, null, this, "listaTipiContatto")
			}
			return w.doModal()
		}

		return Messagebox.show("Selezionare un tipo contatto", "Attenzione",
			Messagebox.OK,
			Messagebox.EXCLAMATION)
	}

	/***************************************************************************************************************************************************************
	 *																				ALTRO
	 **************************************************************************************************************************************************************/	

	@Command
	Object onChiudiPopup(@BindingParam("popup") Component popupRicerca){
		popupRicerca.close()
	}

	@Command
	Object pulisciFiltri(){
		filtriTipiSoggetto.tipoSoggetto = null
		filtriTipiSoggetto.descrizione = null

		filtriTipiRecapito.descrizione = null
		filtriTipiRecapito.importanza = null
		filtriTipiRecapito.unico = null

		filtriTipiContatto.descrizione = null
		filtriTipiContatto.importanza = null
		filtriTipiContatto.unico = null
		filtriTipiContatto.tipoSpedizione = null

		BindUtils.postNotifyChange(null, null, this, "filtriTipiSoggetto")
		BindUtils.postNotifyChange(null, null, this, "filtriTipiRecapito")
		BindUtils.postNotifyChange(null, null, this, "filtriTipiContatto")
	}

	/**
	 * Maps "PF" and "PG" to their labels; any other key, null included, matches no case and
	 * returns null.
	 */
	public String descrizioneCategoria(String key) {
		String descrizione = null
		switch(key) {
			case "PF":
				descrizione = "Persona Fisica"
				break
			case "PG":
				descrizione = "Persona Giuridica"
				break
		}

		return descrizione
	}
	
	/**
	 * Delegates to the anagrafica service; the returned value is that call's result, as the last
	 * expression of a Groovy method.
	 */
	public String decodificaUtente(String codiceUtente) {
		as4AnagraficaService.decodificaUtente(codiceUtente)
	}
}
