/*
 * Maintains anagrafica records with their addresses (recapiti) and contacts, mostly through
 * database package calls made with groovy.sql.Sql on the injected DataSource, while reading and
 * refreshing entities through the current Hibernate session. Insertion calls inserisciAnagrafica
 * first, reloads the created row to learn its id, ni and version, then inserts addresses under
 * that ni and attaches contacts to the reloaded address list. Updates follow the same chain in the
 * order record, addresses, contacts, with each step switched on by a flag. Permission checks find
 * the record valid at a date through findAnagrafica and ask the database whether the current user,
 * under its first role, may edit or add. SQLExceptions are rethrown as As4SqlRuntimeException.
 */
package it.belvafen.as4.anagrafica

import groovy.sql.Sql

import it.belvafen.ad4.autenticazione.Ad4Ruolo
import it.belvafen.ad4.autenticazione.Ad4Utente
import it.belvafen.ad4.config.Ad4Properties
import it.belvafen.ad4.dizionari.Ad4Comune
import it.belvafen.ad4.security.login.Ad4SpringSecurityService
import it.belvafen.as4.As4Soggetto
import it.belvafen.as4.As4SoggettoCorrente
import it.belvafen.as4.dizionari.As4TipoSoggetto
import it.belvafen.as4.exceptions.As4SqlRuntimeException

import java.sql.SQLException
import java.sql.Timestamp

import javax.sql.DataSource

import org.apache.commons.lang.time.DateUtils
import org.hibernate.SessionFactory
import org.springframework.stereotype.Service
import org.springframework.transaction.annotation.Transactional

/**
 * Every public method runs inside a Spring transaction, which gives the getCurrentSession calls
 * below a session bound to the current transaction.
 */
@Service
@Transactional
class As4AnagraficaService {

	/**
	 * Source of connections for every stored procedure call; each method wraps it in its own new
	 * groovy.sql.Sql.
	 */
	private final DataSource   dataSource
	/**
	 * Supplies the logged-in Ad4Utente, used as the default updating user and as the subject of
	 * the permission checks.
	 */
	private final Ad4SpringSecurityService springSecurityService
	// Servizi
	private final SessionFactory sessionFactory
	/**
	 * Provides the modulo and istanza values sent with each permission check.
	 */
	private final Ad4Properties ad4Properties
	private final As4RecapitoService as4RecapitoService
	private final As4ContattoService as4ContattoService

	public As4AnagraficaService(DataSource dataSource, Ad4SpringSecurityService springSecurityService,SessionFactory sessionFactory, Ad4Properties ad4Properties,As4RecapitoService as4RecapitoService,As4ContattoService as4ContattoService) {
		this.dataSource = dataSource
		this.springSecurityService = springSecurityService
		this.sessionFactory = sessionFactory
		this.ad4Properties = ad4Properties
		this.as4RecapitoService = as4RecapitoService
		this.as4ContattoService = as4ContattoService
	}
	public void salva(As4Anagrafica anagrafica) {
		if (anagrafica.id > 0L) {
			modificaAnagrafica ( anagrafica )
		} else {
			inserisciAnagrafica ( anagrafica )
		}
	}

	/**
	 * Contacts are matched to addresses by position: each key of contattiList is an index into the
	 * address list reloaded from the database. Key 0 therefore gets the first active address in
	 * tipoRecapito, importanza, dal order, which need not be the first element the caller passed
	 * in recapitiList.
	 */
	public void inserisci(As4Anagrafica soggetto, List recapitiList, Map contattiList, String competenza) {
		try {
			Long idAnagrafica = -1
			// Far-future sentinel for coalesce, so an address with no end date (al null) counts as
			// still valid. Because oggi is truncated to midnight, an address whose al is today is
			// still kept.
			Date maxData = DateUtils.truncate(new Date("12/31/4000"), Calendar.DATE)
			Date oggi = DateUtils.truncate(new Date(), Calendar.DATE)
			// Addresses with no importanza sort as 99, after any lower value.
			Long maxImportanza = 99

			// The row is written by a database function, so the Hibernate copy is fetched
			// afterwards to pick up the values the database produced.
			idAnagrafica = inserisciAnagrafica ( soggetto )

			As4Anagrafica anagrafica = sessionFactory.getCurrentSession ( ).get(As4Anagrafica.class, idAnagrafica)
			// Copies the stored id, ni, version and state back onto the caller's object; ni is the
			// key the addresses are inserted under.
			soggetto.id = anagrafica.id
			soggetto.ni = anagrafica.ni
			soggetto.version = anagrafica.version
			soggetto.statoSoggetto = anagrafica.statoSoggetto

			recapitiList.each{ recapito ->

				recapito.ni = soggetto.ni
				recapito.competenza = competenza
				// An explicit updating user is kept; the logged-in user's code is used only when
				// the field is null or empty.
				recapito.utenteAggiornamento = recapito.utenteAggiornamento ? recapito.utenteAggiornamento : springSecurityService.currentUser.utente
				as4RecapitoService.inserisci( recapito )
			}
			// Replaces the caller's list with the addresses of this ni that are still active
			// today, in an order that fixes which index each contattiList key refers to.
			recapitiList = As4Recapito.executeQuery ( """
						from 	As4Recapito 		rc
								left join fetch rc.tipoRecapito
								left join fetch rc.comune
								left join fetch rc.provincia
						where 	rc.ni = :idSoggetto and (coalesce(rc.al, :maxData)) >= :oggi
						order by rc.tipoRecapito.id asc, (coalesce(rc.importanza, :maxImportanza)) asc, rc.dal desc""",
                    [idSoggetto:soggetto.ni, maxData:maxData, maxImportanza:maxImportanza, oggi:oggi])

			contattiList.each{ item ->

				As4Recapito recapito = recapitiList.get ( item.key )

				// Every contact in the entry's collection is linked to that address and inserted,
				// with the same fallback for the user as the addresses.
				item.value.each{ contatto ->

					contatto.recapito = recapito
					contatto.utenteAggiornamento = contatto.utenteAggiornamento ? contatto.utenteAggiornamento : springSecurityService.currentUser.utente
					as4ContattoService.inserisci ( contatto )
				}
			}

		} catch ( SQLException e ) {
			throw new As4SqlRuntimeException(e)
		}
	}


	/**
	 * Inserts one record through as4_anagrafici_pkg.ins and returns the id that the function
	 * yields as a NUMERIC, converted from BigDecimal in the callback; the result stays 0 if the
	 * callback never runs. The birth place codes are worked out from the loaded comune before the
	 * call.
	 */
	public Long inserisciAnagrafica(As4Anagrafica soggetto) {
		Sql sql = new Sql ( dataSource )
		Long idAnagrafica = 0
		Timestamp sysdate = new java.sql.Timestamp(new java.util.Date().getTime())
		Long codiceComuneNascita = null
		Long codiceProvinciaNascita = null

		// The caller only needs to set the comune id; the full Ad4Comune is loaded so that its
		// code, stato and provincia can be read.
		if (soggetto.comuneNas?.id != null )
			soggetto.comuneNas = sessionFactory.getCurrentSession ( ).get(Ad4Comune.class, soggetto.comuneNas.id)

		// e' 0 se e' uno stato
		if ( soggetto.comuneNas == null) {
			codiceComuneNascita = null
		}
		else if ( soggetto.comuneNas?.comune != 0) {
			// Worked cases: comune code 15 sends 15, code 0 sends 0, and a comune whose code is
			// null sends -999.
			codiceComuneNascita = soggetto.comuneNas?.comune ?: -999
		} else
			codiceComuneNascita = 0


		// When provinciaNas is set, its id is sent first, then the comune's provincia id, then
		// -999.
		if (soggetto.provinciaNas == null)
			// Without a provincia, the field carries the state id of the birth comune, or null
			// when there is no comune.
			codiceProvinciaNascita = soggetto?.comuneNas?.stato?.id	 // id dello stato
		else
			codiceProvinciaNascita = soggetto.provinciaNas?.id ?: soggetto.comuneNas?.provincia?.id ?:  -999

		// Fills the updating user from the logged-in user only when the record has none.
		soggetto.utente = soggetto.utente ?: springSecurityService.currentUser.utente

		// Binding is positional: after Sql.NUMERIC, which receives the function result, the list
		// must match the 29 placeholders one for one, so adding a parameter means editing both.
		// Null goes to p_id_anagrafica and the object's id to p_ni. codiceProvinciaNascita ?: null
		// sends null in place of 0, because 0 is false in Groovy.
		sql.call("""{? = call as4_anagrafici_pkg.ins(
						 ?	--p_id_anagrafica			--in ANAGRAFICI.id_anagrafica%type default null
					   , ?  	--p_ni  					--in ANAGRAFICI.ni%type default null                  		
					   , ?   	--p_dal  					--in ANAGRAFICI.dal%type
					   , ?   	--p_al  					--in ANAGRAFICI.al%type                                      
					   , upper(?)	--p_cognome  				--in ANAGRAFICI.cognome%type                          
					   , upper(?)   --p_nome  					--in ANAGRAFICI.nome%type default null                
					   , ?	--p_sesso 					--in ANAGRAFICI.sesso%type default null               
					   , ?	        --p_data_nas  				--in ANAGRAFICI.data_nas%type default null            
					   , ?          --p_provincia_nas  			--in ANAGRAFICI.provincia_nas%type default null       
					   , ?  	    --p_comune_nas  			--in ANAGRAFICI.comune_nas%type default null          
					   , ?			--p_luogo_nas  				--in ANAGRAFICI.luogo_nas%type default null           
					   , upper(?)	--p_codice_fiscale  		--in ANAGRAFICI.codice_fiscale%type default null      
					   , upper(?)  	--p_codice_fiscale_estero  	--in ANAGRAFICI.codice_fiscale_estero%type default nul
					   , ?		   	--p_partita_iva  			--in ANAGRAFICI.partita_iva%type default null         
					   , ?			--p_cittadinanza  			--in ANAGRAFICI.cittadinanza%type default null        
					   , ?          --p_gruppo_ling  			--in ANAGRAFICI.gruppo_ling%type default null
					   , ?   	    --p_competenza  			--in ANAGRAFICI.competenza%type default null          
					   , ?          --p_competenza_esclusiva	--in ANAGRAFICI.competenza_esclusiva%type default null
					   , ?          --p_tipo_soggetto  			--in ANAGRAFICI.tipo_soggetto%type default null       
					   , upper(?)   --p_stato_cee  				--in ANAGRAFICI.stato_cee%type default null           
					   , upper(?)  	--p_partita_iva_cee  		--in ANAGRAFICI.partita_iva_cee%type default null     
					   , ?   	    --p_fine_validita  			--in ANAGRAFICI.fine_validita%type default null       
					   , ? 			--p_stato_soggetto			--in ANAGRAFICI.stato_soggetto%type default 'U'
					   , ?		   	--p_denominazione  			--in ANAGRAFICI.denominazione%type default null       
					   , ?		    --p_note  					--in ANAGRAFICI.note%type default null                
					   , ?	        --p_version					--in ANAGRAFICI.version%type default null          
					   , ?          --p_utente  				--in ANAGRAFICI.utente%type default null              
					   , ?  	    --p_data_agg  				--in ANAGRAFICI.data_agg%type default SYSDATE         
					   , ? 			--p_batch                   --NUMBER DEFAULT 1           -- 0 = NON batch       
					) }"""
				,[Sql.NUMERIC,null
				 ,soggetto.id
				 ,soggetto.dal ? new java.sql.Date ( soggetto.dal.time ) : null     // data di inizio validita'
				 ,soggetto.al ?  new java.sql.Date ( soggetto.al.time  ) : null	// data di fine validita'
				 ,soggetto.cognome
				 ,soggetto.nome
				 ,soggetto.sesso
				 ,soggetto.dataNas ? new java.sql.Date ( soggetto.dataNas.time ) : null 
				 ,codiceProvinciaNascita?:null
				 ,codiceComuneNascita
				 ,soggetto.luogoNas
				 ,soggetto.codFiscale
				 ,soggetto.codFiscaleEstero 	
				 ,soggetto.partitaIva 
				 ,soggetto.cittadinanza 
				 ,soggetto.gruppoLing			
				 ,soggetto.competenza 												// competenza
				 ,soggetto.competenzaEsclusiva
				 ,soggetto.tipoSoggetto?.tipoSoggetto 
				 ,soggetto.statoCee
				 ,soggetto.partitaIvaCee
				 ,soggetto.fineValidita	
				 ,soggetto.statoSoggetto
				 ,soggetto.denominazione		
				 ,soggetto.note 
				 ,soggetto.version
				 ,soggetto?.utente
				 ,sysdate
				 ,0]) { BigDecimal id -> idAnagrafica = id.longValue() }

		return idAnagrafica
	}

	
	/**
	 * Finds the record version valid at the subject's dal, or at today when dal is null, then
	 * delegates to the id-based check; the id of As4SoggettoCorrente is used as the ni.
	 */
	public long isModificabile(As4SoggettoCorrente soggettoCorrente, String tipoOggetto, String progetto) {
		
		As4Anagrafica anagrafica = findAnagrafica(soggettoCorrente.id, soggettoCorrente.dal ?: new Date())
		
		return isModificabile(anagrafica.id, tipoOggetto, anagrafica.competenza, anagrafica.competenzaEsclusiva, progetto)	
	}
	
	
	/**
	 * Same lookup as the overload above, keyed on the soggetto's ni.
	 */
	public long isModificabile(As4Soggetto soggetto, String tipoOggetto, String progetto) {
		
		As4Anagrafica anagrafica = findAnagrafica(soggetto.ni, soggetto.dal ?: new Date())
		
		return isModificabile(anagrafica.id, tipoOggetto, anagrafica.competenza, anagrafica.competenzaEsclusiva, progetto)	
	}
	
	
	/**
	 * No lookup: the given record's own id, competenza and competenzaEsclusiva are passed on.
	 */
	public long isModificabile(As4Anagrafica anagrafica, String tipoOggetto, String progetto) {
		
		return isModificabile(anagrafica.id, tipoOggetto, anagrafica.competenza, anagrafica.competenzaEsclusiva, progetto)	
	}
	
	
	/**
	 * Only the found record's id is passed on. A null soggettoCorrente reaches findAnagrafica with
	 * a null ni, which matches no row.
	 */
	public long isInseribile(As4SoggettoCorrente soggettoCorrente, String tipoOggetto, String progetto) {
		
		As4Anagrafica anagrafica = findAnagrafica(soggettoCorrente?.id, soggettoCorrente?.dal ?: new Date())
		
		return isInseribile(anagrafica.id, tipoOggetto, progetto)
	}
		
	
	/**
	 * Same lookup keyed on the soggetto's ni, then the id-based check.
	 */
	public long isInseribile(As4Soggetto soggetto, String tipoOggetto, String progetto) {
		
		As4Anagrafica anagrafica = findAnagrafica(soggetto.ni, soggetto.dal ?: new Date())
		
		return isInseribile(anagrafica.id, tipoOggetto, progetto)
	}
		
	
	/**
	 * Uses the given record's id directly, with no lookup.
	 */
	public long isInseribile(As4Anagrafica anagrafica, String tipoOggetto, String progetto) {
		
		return isInseribile(anagrafica.id, tipoOggetto, progetto)
	}
	
	
	/**
	 * Asks as4_anagrafici_pkg.is_modificabile_ok about the current user and returns its numeric
	 * answer, whose meaning the package defines. Only the first element of the user's ruoli is
	 * sent, and first() throws when the user has no roles.
	 */
	public long isModificabile(long idOggetto, String tipoOggetto, String competenza, String competenzaEsclusiva, String progetto ) {

		String    modulo   = ad4Properties.modulo
		String    istanza  = ad4Properties.istanza
		Ad4Utente utente   = springSecurityService.currentUser
		Ad4Ruolo ruolo   = utente.ruoli.first()
		
		try {
			Sql sql = new Sql(dataSource)
			
			Long isModificabileResult = 0
			// Values are bound by position against the placeholders, so their order must follow
			// the package signature exactly.
			sql.call("""{? = call as4_anagrafici_pkg.is_modificabile_ok(
				  ?  	--p_idOggetto					
				 ,? 	--p_oggetto                    
				 ,? 	--p_competenza                 --IN anagrafici.competenza%TYPE,
				 ,? 	--p_competenza_esclusiva       --IN anagrafici.competenza_esclusiva%TYPE,
				 ,?      --p_competenza_old             --IN anagrafici.competenza%TYPE,
				 ,?      --p_competenza_esclusiva_old   --IN anagrafici.competenza_esclusiva%TYPE)
				 ,?		--p_utente                     --varchar2,
				 ,?		--p_modulo                     --varchar2,
				 ,?		--p_istanza                    --varchar2,
				 ,?		--p_ruolo_accesso              --varchar2
			) }"""
				,[Sql.NUMERIC,idOggetto,tipoOggetto,progetto ,null,competenza,competenzaEsclusiva,utente.utente,modulo, istanza,ruolo.ruolo]) {isModificabileResult = it}

			return isModificabileResult
		} catch ( SQLException e ) {
			throw new As4SqlRuntimeException(e)
		}
		
	}
	
	
	/**
	 * Same pattern as isModificabile, calling is_inseribile_ok with the parent object's id;
	 * modulo, istanza and the user's first role come from the same sources.
	 */
	public long isInseribile(long idOggettoPadre, String tipoOggetto, String progetto) {
		
		String    modulo   = ad4Properties.modulo
		String    istanza  = ad4Properties.istanza
		Ad4Utente utente   = springSecurityService.currentUser
		Ad4Ruolo ruolo   = utente.ruoli.first()
		
		try {
			Sql sql = new Sql(dataSource)
			
			Long isInseribileResult = 0
			sql.call("""{? = call as4_anagrafici_pkg.is_inseribile_ok(
				  ?  	--p_utente                     --varchar2,
				 ,? 	--p_oggetto                    --varchar2,
				 ,? 	--p_id_oggetto_padre           --number,
				 ,? 	--p_competenza                 --varchar2,
				 ,?      --p_competenza_esclusiva       --varchar2)
				 ,?		--p_modulo                     --varchar2,
				 ,?		--p_istanza                    --varchar2,
				 ,?		--p_ruolo_accesso              --varchar2
			) }"""
				,[Sql.NUMERIC,utente.utente,tipoOggetto,idOggettoPadre ,progetto,null,modulo, istanza,ruolo.ruolo]) {isInseribileResult = it}

			return isInseribileResult
		} catch ( SQLException e ) {
			throw new As4SqlRuntimeException(e)
		}
		
	}
	
	
	/**
	 * Returns a record with this ni whose interval from dal to al contains the given day; an open
	 * al counts as valid up to the sentinel date. clearTime truncates the passed Date itself, so
	 * the caller's date loses its time as well. get(0) throws when no version matches, and the
	 * query has no order by to choose among several.
	 */
	public As4Anagrafica findAnagrafica(Long idSoggetto, Date dal) {
		
		Date maxData = new Date("12/31/4000").clearTime()
		Date dalOld = dal.clearTime()
		return sessionFactory.getCurrentSession()
						.createQuery('from As4Anagrafica a where a.ni = :idSoggetto and a.dal <= :dalOld and (coalesce(a.al, :maxData)) >= :dalOld')
							.setParameter('idSoggetto', idSoggetto)
							.setParameter('dalOld', dalOld)
							.setParameter('maxData', maxData)
							.list()
							.get(0)
	}
	
	
	/**
	 * Builds a display label: the user's nominativo, then ' - ' and the subject's denomination
	 * when ad4_soggetto.get_denominazione returns one. Example: nominativo ABC with denomination
	 * XYZ gives 'ABC - XYZ'; with no denomination it gives 'ABC'.
	 */
	public String decodificaUtente(String codiceUtente) {

		Ad4Utente utente = sessionFactory.getCurrentSession ( ).get(Ad4Utente.class, codiceUtente)
		String nominativoUtente = null
		Long niUtente = null
		
		// The ni used for the denomination lookup comes from getNiUtente.
		niUtente = getNiUtente(codiceUtente)
		try {
			Sql sql = new Sql ( dataSource )
			sql.call("{? = call ad4_soggetto.get_denominazione(?)}",  [Sql.VARCHAR, niUtente]) { nominativoUtente = it }
			if (nominativoUtente != null) return utente?.nominativo + ' - ' + nominativoUtente
			
			return utente?.nominativo
		} catch ( SQLException e ) {
			throw new As4SqlRuntimeException(e)
		}

		
	}
	
	
	/**
	 * Maps a user code to its subject ni through ad4_utente.get_soggetto, with the fixed arguments
	 * 'N' and 0; returns null when the function yields nothing.
	 */
	public Long getNiUtente(String codiceUtente) {

		Long niUtente = null
		try {
			Sql sql = new Sql ( dataSource )
			sql.call("""{? = call ad4_utente.get_soggetto(
				  ?
				 ,?
				 ,?
			) }"""
			,[Sql.NUMERIC, codiceUtente, 'N', 0]) { niUtente = it }

			return niUtente
		} catch ( SQLException e ) {
			throw new As4SqlRuntimeException(e)
		}

		
	}
	
	
	/**
	 * Updates up to three layers, each switched on by its flag, in the order record, addresses,
	 * contacts, and stamps competenza and competenzaEsclusiva on every row it writes. Writes go
	 * through stored procedures, not Hibernate, so each written entity is refreshed afterwards to
	 * drop stale session state.
	 */
	public void modifica(As4Anagrafica soggetto
						, boolean updAnagrafica
						, String competenza
						, String competenzaEsclusiva
						, boolean updRecapiti
						, List listaRecapiti
						, boolean updContatti
						, Map listaContatti) {
		
		Date maxData = DateUtils.truncate( new Date("12/31/4000"), Calendar.DATE )
		Date oggi = DateUtils.truncate( new Date(), Calendar.DATE )
		Long maxImportanza = 99

		try {
			
			if (updAnagrafica) {
			    
				soggetto.utente = soggetto.utente ?: springSecurityService.currentUser.utente
				soggetto.competenza = competenza
				soggetto.competenzaEsclusiva = competenzaEsclusiva
				modificaAnagrafica(soggetto)
				// Reloads version and the other values the database keeps, so later work on this
				// object starts from the stored row.
				sessionFactory.getCurrentSession().refresh(soggetto)
			}
			if (updRecapiti) {
			
				// Modifico la lista dei recapiti su db
				listaRecapiti.eachWithIndex{ recapito, i ->
					
					recapito.competenza = competenza
					recapito.competenzaEsclusiva = competenzaEsclusiva
					// An address without an id is new: it takes the record's ni and is inserted.
					// One with an id is updated in place.
					if (recapito.id == null) {
						recapito.ni = soggetto.ni 
						as4RecapitoService.inserisci (recapito)
					} else {
						as4RecapitoService.modifica (recapito)
					}
					sessionFactory.getCurrentSession().refresh(recapito)
				}
			}
			// Ricarico la lista dei recapiti da db
			listaRecapiti = As4Recapito.executeQuery ( """
						from 	As4Recapito 		rc
								left join fetch rc.tipoRecapito
								left join fetch rc.comune
								left join fetch rc.provincia
						where 	rc.ni = :idSoggetto and (coalesce(rc.al, :maxData)) >= :oggi
						order by rc.tipoRecapito.id asc, (coalesce(rc.importanza, :maxImportanza)) asc, rc.dal desc""",
					[idSoggetto:soggetto.ni, maxData:maxData, maxImportanza:maxImportanza, oggi:oggi])
			// Each map value is a collection of contacts. Unlike inserisci, the keys are not read
			// here, and no recapito is assigned, so contacts keep the one they already hold.
			if (updContatti) {
				listaContatti.each{ item ->

					// Modifico la lista dei contatti su db
					item.value.eachWithIndex{ contatto, i ->
					
						contatto.competenza = competenza
						contatto.competenzaEsclusiva = competenzaEsclusiva
						// Same rule as the addresses: no id means insert, otherwise update,
						// followed by a refresh.
						if (contatto.id == null) {
							as4ContattoService.inserisci (contatto)
						} else {
							as4ContattoService.modifica (contatto)
						}
						sessionFactory.getCurrentSession().refresh(contatto)
					}
				}
			}
		} catch ( SQLException e ) {
			throw new As4SqlRuntimeException(e)
		}
	}
	

	/**
	 * Updates one record through as4_anagrafici_tpk.upd with named parameters, sending each field
	 * as both its NEW and its OLD value from the same object, with p_check_OLD set to 0. Only
	 * data_agg differs: NEW is the current time, OLD is the object's dataAgg.
	 */
	public void modificaAnagrafica(As4Anagrafica soggetto ) {

		try {
			Sql sql = new Sql(dataSource)
			Timestamp sysdate = new java.sql.Timestamp(new java.util.Date().getTime())

			// Loads the full type so that its tipoSoggetto code can be sent.
			if (soggetto.tipoSoggetto?.id != null )
				soggetto.tipoSoggetto = sessionFactory.getCurrentSession ( ).get(As4TipoSoggetto.class, soggetto.tipoSoggetto.id)

			
			// Birth codes differ from inserisciAnagrafica: an empty denominazioneComuneNas sends a
			// null comune, and a null denominazioneProvinciaNas sends a null provincia. After
			// those checks the usual rules apply: comune code, 0, or -999, and provincia, state
			// id, or -999.
			Long codiceComuneNascita = null
			Long codiceProvinciaNascita = null
			// e' 0 se e' uno stato
			if (soggetto.denominazioneComuneNas.equals(''))
				codiceComuneNascita = null
			else if (soggetto?.comuneNas?.comune != 0)
				codiceComuneNascita = soggetto.comuneNas?.comune ?: -999
			else
				codiceComuneNascita = 0
				
			if (soggetto.denominazioneProvinciaNas == null)
				codiceProvinciaNascita = null
			else if (soggetto.provinciaNas == null)
				codiceProvinciaNascita = soggetto?.comuneNas?.stato?.id	 // id dello stato
			else
				codiceProvinciaNascita = soggetto.provinciaNas?.id ?: soggetto.comuneNas?.provincia?.id ?:  -999

			
			// Fills the updating user from the logged-in user only when the record has none.
			soggetto.utente = soggetto.utente ?: springSecurityService.currentUser.utente

			// Values come in NEW and OLD pairs, following the named parameters in order. As in the
			// insert, the provincia ternary sends null in place of 0.
			sql.call ( """{ call as4_anagrafici_tpk.upd(
					  p_check_OLD			        => ?
					, p_NEW_id_anagrafica	        => ?
					, p_OLD_id_anagrafica	        => ?
					, p_NEW_ni				        => ?
					, p_OLD_ni				        => ?
					, p_NEW_dal				        => ?
					, p_OLD_dal				        => ?
					, p_NEW_al				        => ?
					, p_OLD_al				        => ?
					, p_NEW_cognome			        => upper(?)
					, p_OLD_cognome			        => upper(?)
					, p_NEW_nome			        => upper(?)
					, p_OLD_nome			        => ?
					, p_NEW_sesso			        => ?
					, p_OLD_sesso			        => ?
					, p_NEW_data_nas		        => ?
					, p_OLD_data_nas		        => ?
					, p_NEW_provincia_nas	        => ?
					, p_OLD_provincia_nas	        => ?
					, p_NEW_comune_nas		        => ?
					, p_OLD_comune_nas		        => ?
					, p_NEW_luogo_nas		        => upper(?)
					, p_OLD_luogo_nas		        => upper(?)
					, p_NEW_codice_fiscale	        => upper(?)
					, p_OLD_codice_fiscale			=> upper(?)
					, p_NEW_codice_fiscale_estero	=> upper(?)
					, p_OLD_codice_fiscale_estero	=> upper(?)
					, p_NEW_partita_iva				=> ?
					, p_OLD_partita_iva				=> ?
					, p_NEW_cittadinanza			=> ?
					, p_OLD_cittadinanza			=> ?
					, p_NEW_gruppo_ling			    => ?
					, p_OLD_gruppo_ling			    => ?
					, p_NEW_competenza				=> ?
					, p_OLD_competenza				=> ?
					, p_NEW_competenza_esclusiva	=> ?
					, p_OLD_competenza_esclusiva	=> ?
					, p_NEW_tipo_soggetto	=> ?
					, p_OLD_tipo_soggetto	=> ?
					, p_NEW_stato_cee		=> upper(?)		
					, p_OLD_stato_cee		=> upper(?)
					, p_NEW_partita_iva_cee	=> upper(?)	
					, p_OLD_partita_iva_cee	=> upper(?)
					, p_NEW_fine_validita	=> ?		
					, p_OLD_fine_validita	=> ?
					, p_NEW_stato_soggetto	=> ?
					, p_OLD_stato_soggetto	=> ?
					, p_NEW_denominazione	=> ?
					, p_OLD_denominazione	=> ?
					, p_NEW_note			=> ?
					, p_OLD_note			=> ?
					, p_NEW_version  		=> ?
					, p_OLD_version  		=> ?
					, p_NEW_utente			=> ?		
					, p_OLD_utente			=> ?
					, p_NEW_data_agg		=> ?		
					, p_OLD_data_agg		=> ?
					) }"""
					, [0 					// p_check_OLD
					   ,soggetto.id // NEW.id_anagrafica, 
					   ,soggetto.id // OLD.id_anagrafica, 
					   ,soggetto.ni // NEW.ni, 
					   ,soggetto.ni  // OLD.ni,                 

					   ,soggetto.dal ? new java.sql.Date(soggetto.dal.time) : null  // NEW.dal,
					   ,soggetto.dal ? new java.sql.Date(soggetto.dal.time) : null  //OLD.dal, 	
					   
					   ,soggetto.al ? new java.sql.Date(soggetto.al.time) : null // NEW.al, 	
					   ,soggetto.al ? new java.sql.Date(soggetto.al.time) : null // OLD.al, 	
					   
					   ,soggetto.cognome // NEW.cognome,        
					   ,soggetto.cognome //OLD.cognome,        
					   ,soggetto.nome // NEW.nome, 			
					   ,soggetto.nome // OLD.nome,             
					   ,soggetto.sesso // NEW.sesso, 			
					   ,soggetto.sesso //OLD.sesso,            
					   
					   ,soggetto.dataNas ? new java.sql.Date(soggetto.dataNas.time) : null //NEW.data_nas,  		
					   ,soggetto.dataNas ? new java.sql.Date(soggetto.dataNas.time) : null //OLD.data_nas, 

					   ,codiceProvinciaNascita ? codiceProvinciaNascita : null //NEW.provincia_nas,  	
					   ,codiceProvinciaNascita ? codiceProvinciaNascita : null //OLD.provincia_nas, 	
					   ,codiceComuneNascita //NEW.comune_nas, 		
					   ,codiceComuneNascita // OLD.comune_nas, 		
							
					   ,soggetto.luogoNas  //NEW.luogo_nas,  	
					   ,soggetto.luogoNas //OLD.luogo_nas, 
					   
					   ,soggetto.codFiscale // NEW.codice_fiscale, 
					   ,soggetto.codFiscale //OLD.codice_fiscale, 
					   
					   ,soggetto.codFiscaleEstero // NEW.codice_fiscale_estero,        
					   ,soggetto.codFiscaleEstero //OLD.codice_fiscale_estero, 	
					   
					   ,soggetto.partitaIva  // NEW.partita_iva, 		
					   ,soggetto.partitaIva //OLD.partita_iva, 		
					   
					   ,soggetto.cittadinanza //NEW.cittadinanza, 		
					   ,soggetto.cittadinanza //OLD.cittadinanza, 		
					   
					   ,soggetto.gruppoLing //NEW.gruppo_ling, 		
					   ,soggetto.gruppoLing //OLD.gruppo_ling, 		
					   
					   ,soggetto.competenza //NEW.competenza, 	
					   ,soggetto.competenza // OLD.competenza, 		
					   
					   ,soggetto.competenzaEsclusiva // NEW.competenza_esclusiva,  
					   ,soggetto.competenzaEsclusiva // OLD.competenza_esclusiva,  		
							
					   ,soggetto.tipoSoggetto?.tipoSoggetto  //NEW.tipo_soggetto, 		
					   ,soggetto.tipoSoggetto?.tipoSoggetto  //OLD.tipo_soggetto, 		
							
					   ,soggetto.statoCee 
					   ,soggetto.statoCee 
									
						,soggetto.partitaIvaCee 
						,soggetto.partitaIvaCee 
									
						,soggetto.fineValidita ? new java.sql.Date(soggetto.fineValidita.time) : null //NEW.fine_validita, 		
						,soggetto.fineValidita ? new java.sql.Date(soggetto.fineValidita.time) : null //OLD.fine_validita, 

						,soggetto.statoSoggetto //NEW.stato_soggetto, 	
						,soggetto.statoSoggetto // OLD.stato_soggetto, 	
						
						,soggetto.denominazione  // NEW.denominazione, 	
						,soggetto.denominazione // OLD.denominazione, 	

						,soggetto.note // NEW.note, 	
						,soggetto.note // OLD.note, 	

						,soggetto.version // NEW.version,  		
						,soggetto.version //OLD.version,
									
						,soggetto.utente //NEW.utente, 			
						,soggetto.utente		//OLD.utente,		
						
						,sysdate //NEW.data_agg, 		
						,soggetto.dataAgg ? new java.sql.Date(soggetto.dataAgg.time) : null //OLD.data_agg		
					])
			
		} catch ( SQLException e ) {
			throw new As4SqlRuntimeException(e)
		}
	}	
}
