/*
 * ZK MVVM view model for a dialog where the user searches a paged list of Ad4Comune and picks one.
 * Filtering is by name and by province or, in foreign mode, by state, with the birth date passed
 * in. Every command first changes the shared filtri map or activePage and then calls loadComuni,
 * which fetches both the total count and the current page from As4DizionariService. init must run
 * first: it stores the window, date and mode, loads the first page and the provinces. The choice
 * goes back by posting onClose to the window.
 */
package it.belvafen.as4.dizionari

import it.belvafen.ad4.dizionari.Ad4Comune
import it.belvafen.ad4.dizionari.Ad4Provincia
import it.belvafen.ad4.dizionari.Ad4Stato
import it.belvafen.as4.anagrafica.As4DizionariService

import org.hibernate.ObjectNotFoundException
import org.zkoss.bind.BindUtils
import org.zkoss.bind.annotation.BindingParam
import org.zkoss.bind.annotation.Command
import org.zkoss.bind.annotation.ContextParam
import org.zkoss.bind.annotation.ContextType
import org.zkoss.bind.annotation.ExecutionArgParam
import org.zkoss.bind.annotation.Init
import org.zkoss.bind.annotation.NotifyChange
import org.zkoss.zk.ui.event.CheckEvent
import org.zkoss.zk.ui.event.Events
import org.zkoss.zk.ui.select.annotation.VariableResolver
import org.zkoss.zk.ui.select.annotation.WireVariable
import org.zkoss.zkplus.spring.DelegatingVariableResolver
import org.zkoss.zul.Window

@VariableResolver(DelegatingVariableResolver)
class As4ComuniViewModel {

	@WireVariable
	As4DizionariService as4DizionariService
		
	Window window
	
	// Paginazione
	int activePage = 0
    int pageSize   = 12
    int totalSize
	
    /**
     * Mirrors filtri.estero as a separate bindable property, set together with it in init and
     * checkEstero.
     */
    def estero

	// Dati della maschera
	List<Ad4Comune> listaComuni
	List listaProvince
	List listaStati
	Ad4Comune comuneSelezionato
	String modalita = ""

	// filtri:
	Map filtri = [
			provinciaSelezionata : null,
			comuneFiltro         : null,
			estero				 : false,
			statoSelezionato	 : null,
			dataNascita			 : null
		]
	
	@Init
	void init (
			@ContextParam(ContextType.COMPONENT) Window w,
			@ExecutionArgParam("data") Date data,
			@ExecutionArgParam("mode") def mode
			) {
		
		this.window = w
		this.filtri.dataNascita = data
		
		// Any non-null mode selects "R", an absent one "A"; the value is forwarded to
		// caricaComuni.
		if (mode != null)
			modalita = "R"
		else
			modalita = "A"
		
		loadComuni()
		
		listaProvince = Ad4Provincia.list(sort:'denominazione', order:'asc')
		
		// Preselects the first row of the initial page, none when it is empty.
		comuneSelezionato 	 = listaComuni ? listaComuni.get(0) : null
		estero 				 = false
	}

	@NotifyChange(["listaComuni", "totalSize"])
	def loadComuni () {

		// Count and page both read the same filtri, so totalSize always describes the listed page.
		totalSize = as4DizionariService.contaComuni(filtri)
		listaComuni = as4DizionariService.caricaComuni(pageSize, activePage, filtri, modalita)		
		
		// filtri is changed in place, so the binder is told about it explicitly.
		BindUtils.postNotifyChange(null, null, this, "filtri")
			
		BindUtils.postNotifyChange(null, null, this, "totalSize")
	}
	
	@NotifyChange(["listaComuni", "totalSize"])
	@Command
	void onPagina () {

		loadComuni()
	}
	@NotifyChange([	"listaComuni", "totalSize", "listaProvince", "filtri","estero", "listaStati", "activePage"])
	@Command
	void checkEstero (@ContextParam(ContextType.TRIGGER_EVENT) CheckEvent event) {
		
		// Every filter is cleared before switching, so a province filter never survives into state
		// mode or the reverse.
		filtri.comuneFiltro 	 = null
		filtri.provinciaSelezionata = null
		filtri.statoSelezionato	 = null
		filtri.estero			 = false
		activePage				 = 0
		
		if (event.isChecked()) {
			
			filtri.estero		 	 = true
			// States are loaded only when the box is checked; unchecking reloads the provinces
			// instead.
			listaStati = Ad4Stato.findAllByStatoTerritorioGreaterThan(200)
			estero 				     = true
		} else {
			
			listaProvince = Ad4Provincia.list(sort:'denominazione', order:'asc')
			estero  			 = false
		}	
		
		BindUtils.postNotifyChange(null, null, this, "filtri")
			
		loadComuni()
	}	
	
	@NotifyChange(["listaComuni", "totalSize", "activePage"])
	@Command
	void onChangingComuni (@BindingParam("val") def valore) {
		
		filtri.comuneFiltro = valore
		// Back to the first page because the match count changes; onFiltraComuni keeps the current
		// page.
		activePage = 0
		loadComuni()
	}
	
	@NotifyChange(["listaComuni", "totalSize"])
	@Command
	void onFiltraComuni (){

		loadComuni()
	}

	@NotifyChange(["listaComuni", "totalSize", "activePage"])
	@Command
	void onFiltraProvincia(){

		activePage = 0
		loadComuni()
	}

	@NotifyChange(["listaComuni", "totalSize", "activePage"])
	@Command
	void onFiltraStato(){

		activePage = 0
		loadComuni()
	}

	@Command
	void scegliComune () {

		// Only the id travels back, and it is null when nothing is selected.
		Events.postEvent(Events.ON_CLOSE, window, [comune:comuneSelezionato?.id])
	}
	
	@NotifyChange(["listaComuni", "totalSize", "activePage"])
	@Command
	void onFiltraProvinciaKeyBoard(@BindingParam("val") def valore){
		
		// Typed text is uppercased before it becomes the filter.
		filtri.provinciaSelezionata = valore.toUpperCase()		
		activePage = 0
		
		loadComuni()
	}
	
	@NotifyChange(["listaComuni", "totalSize", "activePage"])
	@Command
	void onFiltraStatoKeyBoard(@BindingParam("val") def valore){
		
		filtri.statoSelezionato = valore.toUpperCase()
		activePage = 0

		loadComuni()
	}
	
	String decodificaProvincia(Ad4Comune comune){
		try {
			// A comune without a province shows its state name.
			if (comune.provincia == null)
				return comune.stato.denominazione
			else
				return comune.provincia.denominazione
		} catch (ObjectNotFoundException onfe) {
			listaComuni.remove(comune)
			BindUtils.postNotifyChange(null, null, this, "listaComuni")
			return onfe.printStackTrace()
		}
	}

}
