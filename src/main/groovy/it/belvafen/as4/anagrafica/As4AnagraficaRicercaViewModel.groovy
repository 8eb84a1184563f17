/*
 * Drives a ZK search dialog for personal records: at init it loads the subject types and fills one
 * As4Anagrafica filter object, soggetto, from the opener's "filtri" map. The page's commands edit
 * that shared object in place (birth municipality from a bandbox autocomplete or a comuni.zul
 * dialog, subject type, history flag). Most edits call abilitaRicerca, which enables the search
 * button, and post binder notifications. A search turns the filter into an As4Soggetto or
 * As4SoggettoCorrente and returns it to the opener in the ON_CLOSE event. Closing without
 * searching sends null data instead.
 */
package it.belvafen.as4.anagrafica

import it.belvafen.ad4.dizionari.Ad4Comune
import it.belvafen.ad4.dizionari.Ad4Provincia
import it.belvafen.as4.As4Soggetto
import it.belvafen.as4.As4SoggettoCorrente
import it.belvafen.as4.dizionari.As4TipoSoggetto
import org.zkoss.bind.BindUtils
import org.zkoss.bind.annotation.AfterCompose
import org.zkoss.bind.annotation.BindingParam
import org.zkoss.bind.annotation.Command
import org.zkoss.bind.annotation.ContextParam
import org.zkoss.bind.annotation.ContextType
import org.zkoss.bind.annotation.ExecutionArgParam
import org.zkoss.bind.annotation.Init
import org.zkoss.bind.annotation.NotifyChange
import org.zkoss.zk.ui.Executions
import org.zkoss.zk.ui.event.Events
import org.zkoss.zk.ui.select.Selectors
import org.zkoss.zk.ui.select.annotation.VariableResolver
import org.zkoss.zk.ui.select.annotation.Wire
import org.zkoss.zkplus.spring.DelegatingVariableResolver
import org.zkoss.zul.Bandbox
import org.zkoss.zul.Window

/**
 * Lets bindings and wiring resolve Spring beans by name.
 */
@VariableResolver(DelegatingVariableResolver)
class As4AnagraficaRicercaViewModel {

	// componenti
	Window window

	/**
	 * Filled only by the wireComponents call in afterCompose, so it is still null during init.
	 */
	@Wire('#bd')
	Bandbox bbComuni

	// modello
	String windowTitle
	/**
	 * Created in init and then mutated in place by every command; it is not replaced afterwards.
	 */
	As4Anagrafica soggetto // soggetto su cui si basa la ricerca

	List<As4TipoSoggetto> tipiSoggetto

	/**
	 * Set by changeLayout when the selected type's category is "PG", and reset by onPulisciFiltri.
	 */
	boolean changeEtichetta = false

	boolean ricercaStorico
	/**
	 * Starts true; abilitaRicerca is the only place that clears it, and onPulisciFiltri sets it
	 * back.
	 */
	boolean disabledResearch = true

	/**
	 * The leading null offers a "no filter" choice, which descrizioneSesso shows as "- -".
	 */
	List <String> sesso = [null, "F","M"]
	List<Ad4Comune> listaComuni
	
	@Init
	public void init (@ContextParam(ContextType.COMPONENT) Window w,
					  @ExecutionArgParam("filtri") Map filtri) {

		window = w

		tipiSoggetto = As4TipoSoggetto.list(sort:"descrizione", order:"asc")
		windowTitle = 'Ricerca Dati anagrafici soggetto'

		// soggetto must exist before inizializzaFiltriRicerca writes into it; that method returns
		// the same instance, so the reassignment keeps it.
		soggetto = new As4Anagrafica()
		soggetto = inizializzaFiltriRicerca(filtri)
	}
	
	@AfterCompose
	public void afterCompose() {
		Selectors.wireComponents( window, this, true )
	}
    
	/**
	 * Example: "M" gives "Maschio", while null or any unknown code gives "- -".
	 */
	String descrizioneSesso(String value) {		
		
		String descrizioneSesso
		switch (value) {
			case "F": descrizioneSesso = "Femmina"; break
			case "M": descrizioneSesso =  "Maschio"; break
			default:  descrizioneSesso = "- -"
		}
		return descrizioneSesso
	}
	
	@Command
	void onCheckStorico(@BindingParam("target") def target) {		
		if (target.checked) {
			ricercaStorico = true
		} else {
			ricercaStorico = false
		}
		abilitaRicerca()
		BindUtils.postNotifyChange(null, null, this, "disabledResearch")	
	}	
		
	@Command
	void compilaProvincia(@BindingParam("target") def t) {
		// gestisce il caricamento della provincia in base alla selezione del comune nel bandBox
		// gestisce la chiusura del popup
		
		Ad4Comune c = Ad4Comune.findById(t)
		// Copies the comune together with its provincia and stato, so t must be the id of an
		// existing comune.
		soggetto.comuneNas = c
		soggetto.provinciaNas = c.provincia
		soggetto.statoNas = c.stato
		
		//chiusura popup
		bbComuni.value = c
		// Shows the chosen comune in the bandbox and closes its popup.
		bbComuni.close()

		abilitaRicerca()		
		BindUtils.postNotifyChange(null, null, this, "soggetto")	
		BindUtils.postNotifyChange(null, null, this, "editAnagrafica")
		BindUtils.postNotifyChange(null, null, this, "disabledResearch")	
	}
	
	/**
	 * The binder refreshes these properties after the command, so no manual postNotifyChange is
	 * needed here.
	 */
	@NotifyChange(["soggetto","ricercaStorico","disabledResearch","changeEtichetta"])
	@Command
	void onPulisciFiltri() {
		ricercaStorico = false
		
		soggetto.cognome = null
		soggetto.nome = null
		soggetto.sesso = null
		soggetto.tipoSoggetto = null
		soggetto.codFiscale = null
		soggetto.codFiscaleEstero = null
		soggetto.partitaIva = null
		soggetto.partitaIvaCee = null
		soggetto.dataNas = null
		soggetto.luogoNas = null
		soggetto.comuneNas = null
		soggetto.provinciaNas = null
		
		soggetto.dal = null
		soggetto.al = null
		soggetto.ni = null
		
		disabledResearch = true
		changeEtichetta = false	
	}
	
	@Command
	void onRicercaSoggetto() {
		// Converts the filter only at search time; the flag picks the target class.
		def s = inizializzaSoggettoCorrente(soggetto, ricercaStorico)

		// The opener reads the soggetto and ricercaStorico keys from the event data.
		Events.postEvent(Events.ON_CLOSE, window, [
		 	soggetto : s,
		 	ricercaStorico : ricercaStorico
		 ])
	}

	/**
	 * Returns an As4Soggetto keyed by ni when ricercaStorico is true, or an As4SoggettoCorrente
	 * with id set to ni otherwise. Null-safe navigation leaves fields null when a filter value is
	 * missing.
	 */
	Object inizializzaSoggettoCorrente(As4Anagrafica a, boolean ricercaStorico) {
		def s = null

		if (ricercaStorico) {
			s = new As4Soggetto()
			s.ni = a?.ni
		} else {
			s = new As4SoggettoCorrente()
			s.id = a?.ni
		}

		s.cognome = a?.cognome
		s.nome = a?.nome
		s.sesso = a?.sesso
		s.dal = a?.dal
		s.al = a?.al

		// Looks up the type again by its code, so a missing type gives null.
		As4TipoSoggetto ts = As4TipoSoggetto.findByTipoSoggetto(a?.tipoSoggetto?.tipoSoggetto)
		s.tipoSoggetto = ts
		s.codiceFiscale = a?.codFiscale
		s.codiceFiscaleEstero = a?.codFiscaleEstero
		s.partitaIva = a?.partitaIva
		s.partitaIvaCee = a?.partitaIvaCee
		s.dataNascita = a?.dataNas
		s.luogoNascita = a?.luogoNas
		Ad4Comune comuneNascita = Ad4Comune.findById(a?.comuneNas?.id)
		// Looks up the provincia with the id of provinciaNas through findByProvincia.
		Ad4Provincia provinciaNascita = Ad4Provincia.findByProvincia(a?.provinciaNas?.id)
		s.comuneNascita = comuneNascita
		s.provinciaNascita = provinciaNascita

		return s
	}

	@Command
	void onChiudi() {
		// Null data tells the opener the dialog was cancelled.
		Events.postEvent(Events.ON_CLOSE, window, null)
	
	}
	
	@Command
	def changeLayout() {
		// With no type selected, the safe navigation yields null, equals("PG") is false, and the
		// flag resets.
		if(soggetto.tipoSoggetto?.categoriaTipoSoggetto.equals("PG")) {
			changeEtichetta = true
		}else {
			changeEtichetta = false
		}
		abilitaRicerca()	
		BindUtils.postNotifyChange(null, null, this, "changeEtichetta")
	}
	
	@Command
	void fastResearchComuni(@BindingParam("valore") String val) {
		
		// Prefix match on the upper-cased input, for example "rom" becomes "ROM%". The provincia
		// is fetched in the same query, and val must be non-null.
		listaComuni = Ad4Comune.findAllByDenominazioneLike(val.toUpperCase() + '%', [fetch: [provincia: 'join']])
		BindUtils.postNotifyChange(null, null, this, "listaComuni")

	}
	
	As4Anagrafica inizializzaFiltriRicerca(Map filtri) {
		
		// filtri must be a non-null map; its storico value is copied as is.
		ricercaStorico = filtri.storico

		// Each field is set only when its entry is non-null, so missing entries keep the new
		// object's defaults.
		if (filtri.cognome != null) {
			soggetto.cognome = filtri.cognome
		}
		
		if (filtri.nome != null) {
			soggetto.nome = filtri.nome
		}
		
		if (filtri?.sesso != null) {
			soggetto.sesso = filtri.sesso
		}
		
		if (filtri.tipoSoggetto != null){
			As4TipoSoggetto ts = As4TipoSoggetto.findByTipoSoggetto(filtri?.tipoSoggetto?.tipoSoggetto)
			soggetto.tipoSoggetto = ts
		}
		
		if (filtri.codiceFiscale != null) {
			soggetto.codFiscale = filtri.codiceFiscale
		}
		
		if (filtri.codiceFiscaleEstero != null) {
			soggetto.codFiscaleEstero = filtri.codiceFiscaleEstero
		}
		
		if (filtri.partitaIva != null) {
			soggetto.partitaIva = filtri.partitaIva
		}
		if (filtri.partitaIvaCee != null) {
			soggetto.partitaIvaCee = filtri.partitaIvaCee
		}
		if (filtri.dataNascita != null) {
			soggetto.dataNas = filtri.dataNascita
		}
		if (filtri.luogoNascita != null) {
			soggetto.luogoNas = filtri.luogoNascita
		}
		
		if (filtri.comuneNascita != null) {
			Ad4Comune comuneNascita = Ad4Comune.findById(filtri.comuneNascita.id)
			soggetto.comuneNas = comuneNascita
		}
		if (filtri.provinciaNascita != null){
			Ad4Provincia provinciaNascita = Ad4Provincia.findByProvincia(filtri.provinciaNascita.id)
			soggetto.provinciaNas = provinciaNascita
		}
		
		if (filtri.dal != null) {
			soggetto.dal = filtri.dal
		}
		
		if (filtri.al != null) {
			soggetto.al = filtri.al
		}
		
		if (filtri.ni != null) {
			soggetto.ni = filtri.ni
		}

		return soggetto
	}
	
	@Command
	void onCercaComune(@BindingParam("oggetto") As4Recapito recapito) {
		Ad4Comune comune = null
		// Opens comuni.zul as a child of this window; the closure runs when that dialog closes.
		Window w = Executions.createComponents("/as4/dizionari/comuni.zul", window, null)
		w.onClose { event ->
			if(event.data != null) {
				comune = Ad4Comune.findById(event.data.comune)
				soggetto.comuneNas = comune
				soggetto.provinciaNas = soggetto.comuneNas.provincia
				soggetto.statoNas = comune.stato
				abilitaRicerca()
				BindUtils.postNotifyChange(null, null, this, "disabledResearch")
				BindUtils.postNotifyChange(null, null, this, "soggetto")
			}
		}
		w.doModal()
	}
	
	@Command
	def onPulisciCampi() {
		// Clears only the birth-place fields and keeps all other filters.
		soggetto.comuneNas = null
		soggetto.provinciaNas = null
		abilitaRicerca()
		BindUtils.postNotifyChange(null, null, this, "disabledResearch")
		BindUtils.postNotifyChange(null, null, this, "soggetto")
	}
	
	/**
	 * Named so the page can also call it directly as a command.
	 */
	@Command("abilitaRicerca")
	void abilitaRicerca() {
		// Checks no fields: any edit that calls this enables the search.
		disabledResearch = false
		BindUtils.postNotifyChange(null, null, this, "disabledResearch")
	}
	
}
