/*
 * ZK MVVM view model for a modal window that shows homonymous subjects handed over by the opener
 * and lets the user step through them one at a time. Init takes the list and the search
 * parameters, gets a count from the dictionary service and selects the first entry. Each
 * navigation command moves the selection and the 1-based row counter together, then notifies the
 * binder. Each closing command posts an onClose event to the window carrying a selected id or
 * null, plus a mode string, for whoever handles that event.
 */
package it.belvafen.as4.dizionari

import it.belvafen.as4.As4SoggettoCorrente
import it.belvafen.as4.anagrafica.As4DizionariService

import org.zkoss.bind.BindUtils
import org.zkoss.bind.annotation.BindingParam
import org.zkoss.bind.annotation.Command
import org.zkoss.bind.annotation.ContextParam
import org.zkoss.bind.annotation.ContextType
import org.zkoss.bind.annotation.ExecutionArgParam
import org.zkoss.bind.annotation.Init
import org.zkoss.zk.ui.Executions
import org.zkoss.zk.ui.event.Events
import org.zkoss.zk.ui.select.annotation.VariableResolver
import org.zkoss.zk.ui.select.annotation.WireVariable
import org.zkoss.zkplus.spring.DelegatingVariableResolver
import org.zkoss.zul.Window

@VariableResolver( DelegatingVariableResolver )
class As4OmonimieListaViewModel {

	@WireVariable	As4DizionariService as4DizionariService
	Window   window
	int totalRows
	int rowNumber
	List<As4SoggettoCorrente> listaOmonimie
	def contaOmonimie
	Map    parametriOmonimie = [:]
	As4SoggettoCorrente omonimiaSelezionata

	@Init
	void init(@ContextParam(ContextType.COMPONENT) Window w
			, @ExecutionArgParam("listaOmonimie") def lista
			, @ExecutionArgParam("parametri") Map parametri) {

		window = w
		listaOmonimie = lista
		parametriOmonimie = parametri
		// The service counts from the same parameters, so totalRows is not taken from the list
		// size.
		totalRows = as4DizionariService.countOmonimieOmocodie(parametriOmonimie)
		// The list must not be empty, or get(0) throws here.
		omonimiaSelezionata = listaOmonimie.get(0)
		rowNumber = 1
	}

	/**
	 *  Chiude la finestra senza omonimia selezionata, con mode: 'insert'
	 */
	@Command
	void onChiudi() {
		Events.postEvent( Events.ON_CLOSE, window, [omonimia: null, mode: 'insert'])
	}

	/**
	 *  Chiude la finestra restituendo l'id dell'omonimia selezionata, con mode: 'update'
	 */
	@Command
	void selezionaOmonimia() {
		Events.postEvent( Events.ON_CLOSE, window, [omonimia: omonimiaSelezionata.id, mode: 'update'])
	}

	/**
	 *  Chiude la finestra senza omonimia selezionata, con mode: 'save'
	 */
	@Command
	void salvaNuovo() {
		Events.postEvent( Events.ON_CLOSE, window, [omonimia: null, mode: 'save'])
	}

	@Command
	void onOpenDettaglio( @BindingParam("tipo") String tipo) {
		// The detail page is created as a child of this window and gets the selected subject's ni
		// and dal plus the tipo from the view; doModal keeps the list inaccessible until it
		// closes.
		Window w = Executions.createComponents( '/as4/dizionari/omonimieDettaglio.zul', window, [
				soggetto: omonimiaSelezionata.ni
				, dal: omonimiaSelezionata.dal
				, tipo: tipo
		])
		w.doModal()
	}

	@Command
	void prevRow() {
		int i = listaOmonimie.indexOf( omonimiaSelezionata)
		// At the first row i is 0, so i-1 is -1 and the selection stays put.
		if ((i-1) != -1) {
			omonimiaSelezionata = listaOmonimie.get(i - 1)
			// rowNumber is the 1-based position: moving from index 2 to index 1 gives 2.
			rowNumber = listaOmonimie.indexOf(omonimiaSelezionata) + 1
		}
		// Notifications are posted even when nothing moved, so the view refreshes anyway.
		BindUtils.postNotifyChange( null, null, this, 'omonimiaSelezionata')
		BindUtils.postNotifyChange( null, null, this, 'rowNumber')
	}

	@Command
	void nextRow() {
		int i = listaOmonimie.indexOf( omonimiaSelezionata)
		// With three entries, index 2 gives i+1 equal to the size, so nothing moves.
		if ((i+1) != listaOmonimie.size()) {
			omonimiaSelezionata = listaOmonimie.get(i + 1)
			rowNumber = listaOmonimie.indexOf(omonimiaSelezionata) + 1
		}
		BindUtils.postNotifyChange( null, null, this, 'omonimiaSelezionata')
		BindUtils.postNotifyChange( null, null, this, 'rowNumber')
	}

	@Command
	void firstRow() {
		omonimiaSelezionata = listaOmonimie.get(0)
		rowNumber = listaOmonimie.indexOf(omonimiaSelezionata) + 1
		BindUtils.postNotifyChange( null, null, this, 'omonimiaSelezionata')
		BindUtils.postNotifyChange( null, null, this, 'rowNumber')
	}

	@Command
	void lastRow() {
		// With five entries this selects index 4 and sets rowNumber to 5 directly.
		omonimiaSelezionata = listaOmonimie.get( listaOmonimie.size() - 1)
		rowNumber = listaOmonimie.size()
		BindUtils.postNotifyChange( null, null, this, 'omonimiaSelezionata')
		BindUtils.postNotifyChange( null, null, this, 'rowNumber')
	}

}
