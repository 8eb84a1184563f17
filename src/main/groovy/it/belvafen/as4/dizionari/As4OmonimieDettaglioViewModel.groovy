/*
 * View model for a read-only detail window of one subject, identified by ni and dal. The tipo
 * argument chooses whether it is read from As4Soggetto or As4SoggettoStorico. onChiudi closes the
 * window, and lockWindow sets a bindable flag.
 */
package it.belvafen.as4.dizionari

import it.belvafen.as4.As4Soggetto
import it.belvafen.as4.As4SoggettoStorico

import org.zkoss.bind.annotation.Command
import org.zkoss.bind.annotation.ContextParam
import org.zkoss.bind.annotation.ContextType
import org.zkoss.bind.annotation.ExecutionArgParam
import org.zkoss.bind.annotation.Init
import org.zkoss.bind.annotation.NotifyChange
import org.zkoss.zk.ui.event.Events
import org.zkoss.zk.ui.select.annotation.VariableResolver
import org.zkoss.zkplus.spring.DelegatingVariableResolver
import org.zkoss.zul.Window

@VariableResolver(DelegatingVariableResolver)
class As4OmonimieDettaglioViewModel {

	Window window
	
	def soggetto
	boolean bloccaFinestra

	@Init
	void init (
			@ContextParam(ContextType.COMPONENT) Window w,
			@ExecutionArgParam("soggetto") Long ni,
			@ExecutionArgParam("dal") Date dal,
			@ExecutionArgParam("tipo") String tipo
	) {
		this.window		= w		
		// Any tipo other than the two handled leaves soggetto null.
		if(tipo.equals("omonimie"))
			this.soggetto = As4Soggetto.findByNiAndDal(ni, dal)
		else if(tipo.equals("storico"))
			this.soggetto = As4SoggettoStorico.findByNiAndDal(ni, dal)
		
		this.bloccaFinestra = false
	}
	
	@Command
	void onChiudi () {

		Events.postEvent(Events.ON_CLOSE, window, null)
	}

	@NotifyChange("bloccaFinestra")
	@Command
	void lockWindow () {
		// The flag only ever goes from false to true here, so repeated calls change nothing.
		if(!bloccaFinestra)
			this.bloccaFinestra = true
	}
}
