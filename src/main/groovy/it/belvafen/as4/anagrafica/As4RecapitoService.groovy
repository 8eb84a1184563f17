/*
 * Stores and checks a subject's contact addresses (recapiti) by calling Oracle PL/SQL packages
 * through groovy.sql.Sql on the injected DataSource. The Hibernate session is used only to reload
 * dictionary entities, to refresh an entity and to count overlapping periods. salva picks insert
 * or update by id. inserisci, modifica and elimina map an As4Recapito onto the recapiti
 * table-package calls, while the later methods pass loose values to anagrafe_soggetti_ws_pkg. Most
 * of the write and check methods first turn comune, provincia and stato into numeric codes, where
 * -999 marks a missing code and the province column carries a state id when no province is given.
 * Every SQLException caught is rethrown as As4SqlRuntimeException.
 */
package it.belvafen.as4.anagrafica

import groovy.sql.Sql

import it.belvafen.ad4.dizionari.Ad4Comune
import it.belvafen.ad4.dizionari.Ad4Provincia
import it.belvafen.ad4.dizionari.Ad4Stato
import it.belvafen.ad4.security.login.Ad4SpringSecurityService
import it.belvafen.as4.exceptions.As4SqlRuntimeException

import java.math.BigDecimal
import java.sql.SQLException
import java.sql.Timestamp

import javax.sql.DataSource

import org.hibernate.SessionFactory
import org.springframework.stereotype.Service
import org.springframework.transaction.annotation.Transactional

@Service
@Transactional
class As4RecapitoService {
	
	/**
	 * Each method builds a new groovy Sql over this DataSource rather than sharing one instance.
	 */
	private final DataSource dataSource
	/**
	 * Used to load Ad4Comune and Ad4Stato by id, to refresh entities and to run the HQL count.
	 */
	private final SessionFactory sessionFactory
	/**
	 * Supplies currentUser.utente as the updating user when none is set.
	 */
	private final Ad4SpringSecurityService springSecurityService

	As4RecapitoService(DataSource dataSource, Ad4SpringSecurityService springSecurityService, SessionFactory sessionFactory) {
		this.dataSource = dataSource
		this.springSecurityService = springSecurityService
		this.sessionFactory = sessionFactory
	}
	
	/**
	 * A null id counts as not greater than 0 under Groovy comparison, so new entities with no id
	 * go to inserisci.
	 */
	void salva(As4Recapito recapito) {		
		 if (recapito.id > 0) {
			modifica(recapito)
		} else {
			inserisci(recapito)
		}
	}

	void inserisci(As4Recapito recapito) {
		try {
			 Sql sql = new  Sql(dataSource)
			 
			 // An existing user is kept; otherwise a logged-in user is required, since currentUser
			 // is dereferenced without safe navigation.
			 recapito.utenteAggiornamento = recapito.utenteAggiornamento ?: springSecurityService.currentUser.utente

			 Long codiceComune = null
			 Long codiceProvincia = null
			 if (recapito.comune?.comune != null) {
				 // Reloads the comune from the session by id so that comune.provincia can be read
				 // below; this happens only when a comune code is present.
				 recapito.comune = sessionFactory.getCurrentSession().get(Ad4Comune, recapito.comune.id)
			 }
			 // Comune code mapping: no comune gives null. A code of 0 stays 0. A null code
			 // satisfies "!= 0" in Groovy and so falls into the elvis branch, giving -999.
			 if (recapito.comune == null)
				 codiceComune = null
			 else if (recapito.comune?.comune != 0) {
				 codiceComune = recapito.comune?.comune ?: -999
			 }
			 else {
				 codiceComune = 0
			 }
			 // With no province, the province parameter carries the state id, after reloading the
			 // state; with neither set, it stays null.
			 if (recapito.provincia == null) {
				 if (recapito?.stato != null) {
					 recapito.stato = sessionFactory.getCurrentSession().get(Ad4Stato, recapito?.stato?.id)
				 }
				 codiceProvincia = recapito?.stato?.id
			 } else {
				 // The elvis chain treats a 0 or null id as missing. For example, provincia.id
				 // null with comune.provincia.id 21 gives 21, and both missing gives -999.
				 codiceProvincia = recapito.provincia?.id ?: recapito.comune?.provincia?.id ?: -999
			 }
			 // Stays -1 if the callback never receives the function's return value.
			 Long idRecapito = -1
			 // Current JVM time, sent as data_aggiornamento rather than taken from the entity.
			 Timestamp sysdate = new Timestamp((new Date()).getTime())
				 
			 // The leading ? is the function result, registered as Sql.NUMERIC and handed to the
			 // closure as BigDecimal. List order must match the placeholders exactly. Description
			 // and address are uppercased in SQL, and dal and al become java.sql.Date values.
			 sql.call(
					 '''{? = call as4_recapiti_tpk.ins(
			  ?  		--p_id_recapito           --in RECAPITI.id_recapito%type default null
			, ?  		--p_ni                    --in RECAPITI.ni%type 
			, ?  		--p_dal                   --in RECAPITI.dal%type 
			, ?  		--p_al                    --in RECAPITI.al%type default null
			, upper(?)  --p_descrizione           --in RECAPITI.descrizione%type default null
			, ?  		--p_id_tipo_recapito      --in RECAPITI.id_tipo_recapito%type 
			, upper(?)  --p_indirizzo             --in RECAPITI.indirizzo%type default null
			, ?  		--p_provincia             --in RECAPITI.provincia%type default null
			, ?         --p_comune                --in RECAPITI.comune%type default null
			, ?         --p_cap                   --in RECAPITI.cap%type default null
			, ?         --p_presso                --in RECAPITI.presso%type default null
			, ?         --p_importanza            --in RECAPITI.importanza%type default null
			, ?         --p_competenza            --in RECAPITI.competenza%type default null
			, ?         --p_competenza_esclusiva  --in RECAPITI.competenza_esclusiva%type default null
			, ?         --p_version               --in RECAPITI.version%type default null
			, ?         --p_utente_aggiornamento  --in RECAPITI.utente_aggiornamento%type default null
			, ?         --p_data_aggiornamento    --in RECAPITI.data_aggiornamento%type default null
		) }''', 
			 	[
					Sql.NUMERIC
					, recapito.id
					, recapito.ni
			 		, recapito.dal ? new java.sql.Date(recapito.dal.time): null
			 		, recapito.al ? new java.sql.Date(recapito.al.time): null
		 			, recapito?.descrizione
					, recapito?.tipoRecapito?.id
					, recapito?.indirizzo
			 		, codiceProvincia
			 		, codiceComune
					, recapito?.cap
					, recapito?.presso
					, recapito?.importanza
					, recapito?.competenza
					, recapito?.competenzaEsclusiva
					, recapito?.version
					, recapito?.utenteAggiornamento
			 		, sysdate
				],
				{ BigDecimal id ->
					idRecapito = id.longValue()
				}
				
		 )
		
		 // Writes the id returned by ins back onto the entity so the caller can use it after
		 // insert.
		 recapito.id = idRecapito	
			 
		} catch (SQLException e) {
			// Turns the checked SQLException into a runtime exception, so callers need no throws
			// clause.
			throw new As4SqlRuntimeException(e)
		}
	}
	
	
	/**
	 * Unlike inserisci, the comune and stato objects are used as passed and not reloaded, so
	 * comune.provincia must already be readable.
	 */
	void modifica(As4Recapito recapito) {
		try {
			 Sql sql = new  Sql(dataSource)
			 
			 // Same rule as in inserisci: an empty user is filled from the logged-in user, which
			 // must exist.
			 recapito.utenteAggiornamento = recapito.utenteAggiornamento ?: springSecurityService.currentUser.utente
			 
			 Timestamp sysdate = new Timestamp((new Date()).getTime())
			 
			 Long codiceComune = null
			 Long codiceProvincia = null
			 
			 if (recapito.comune == null)
				 codiceComune = null
			 else if (recapito.comune?.comune != 0) {
				 codiceComune = recapito.comune?.comune ?: -999
			 }
			 else {
				 codiceComune = 0
			 }
			 // Three cases: a state without a province sends the state id; neither sends null;
			 // otherwise the same fallback chain as inserisci applies.
			 if (recapito?.provincia == null && recapito?.stato != null) {
				 codiceProvincia = recapito?.stato?.id
			 } else if (recapito?.provincia == null && recapito?.stato == null) {
				 codiceProvincia = null
			 } else {
				 codiceProvincia = recapito.provincia?.id ?: recapito.comune?.provincia?.id ?: -999
			 }
			 
			 // Named-notation call with p_check_OLD set to 0. Each OLD value is the same entity
			 // value as its NEW partner, so the package receives the current state twice.
			 // Descrizione, indirizzo and presso are uppercased on both sides.
			 sql.call(
					 '''{ call as4_recapiti_tpk.upd(
					  p_check_OLD   			    => ?
					, p_NEW_id_recapito   		    => ?
					, p_OLD_id_recapito   		    => ?
					, p_NEW_ni  				    => ?
					, p_OLD_ni   				    => ?
					, p_NEW_dal   				    => ?
					, p_OLD_dal   				    => ?
					, p_NEW_al   				    => ?
					, p_OLD_al   				    => ?
					, p_NEW_descrizione   		    => upper(?)
					, p_OLD_descrizione   		    => upper(?)
					, p_NEW_id_tipo_recapito   	    => ?
					, p_OLD_id_tipo_recapito   	    => ?
					, p_NEW_indirizzo   		    => upper(?)
					, p_OLD_indirizzo   		    => upper(?)
					, p_NEW_provincia   		    => ?
					, p_OLD_provincia   		    => ?
					, p_NEW_comune   			    => ?
					, p_OLD_comune   			    => ?
					, p_NEW_cap   				    => ?
					, p_OLD_cap   				    => ?
					, p_NEW_presso   			    => upper(?)
					, p_OLD_presso				    => upper(?)
					, p_NEW_importanza   		    => ?
					, p_OLD_importanza   		    => ?
					, p_NEW_competenza   		    => ?
					, p_OLD_competenza   			=> ?
					, p_NEW_competenza_esclusiva   	=> ?
					, p_OLD_competenza_esclusiva   	=> ?
					, p_NEW_version   				=> ?
					, p_OLD_version   				=> ?
					, p_NEW_utente_aggiornamento   	=> ?
					, p_OLD_utente_aggiornamento   	=> ?
					, p_NEW_data_aggiornamento   	=> ?
					, p_OLD_data_aggiornamento   	=> ?
					) }'''
				,[
					0
					
					, recapito.id
					, recapito.id
					
					, recapito.ni
					, recapito.ni
					
					, recapito.dal ? new java.sql.Date(recapito.dal.time): null
					, recapito.dal ? new java.sql.Date(recapito.dal.time): null

					, recapito.al ? new java.sql.Date(recapito.al.time): null
					, recapito.al ? new java.sql.Date(recapito.al.time): null
					
					, recapito.descrizione
					, recapito.descrizione
					
					, recapito.tipoRecapito?.id
					, recapito.tipoRecapito?.id
					
					, recapito.indirizzo
					, recapito.indirizzo			
										
					, codiceProvincia
					, codiceProvincia
					
					, codiceComune
					, codiceComune
					
					, recapito.cap
					, recapito.cap
					
					, recapito.presso
					, recapito.presso
					
					, recapito.importanza
					, recapito.importanza
					
					, recapito.competenza
					, recapito.competenza
					
					, recapito.competenzaEsclusiva
					, recapito.competenzaEsclusiva

					, recapito.version
					, recapito.version
					
					, recapito.utenteAggiornamento
					, recapito.utenteAggiornamento
					
					, sysdate
					, sysdate
				])
		 	
		} catch (SQLException e) {
			throw new As4SqlRuntimeException(e)
		}
	}
	
	
	/**
	 * Calls recapiti_tpk.del with check 0. The province fallback has no -999 default, the comune
	 * code and dates are passed raw, and the entity's own dataAggiornamento is sent.
	 */
	void elimina(As4Recapito recapito) {
		try {
			 Sql sql = new  Sql(dataSource)

			 sql.call(
				'''{call recapiti_tpk.del(
				?	--p_check_old  				--in integer default 0
			   ,?	--p_id_recapito  			--in RECAPITI.id_recapito%type
			   ,?	--p_ni  					--in RECAPITI.ni%type default null
			   ,?	--p_dal  					--in RECAPITI.dal%type default null
			   ,?	--p_al  					--in RECAPITI.al%type default null
			   ,?	--p_descrizione  			--in RECAPITI.descrizione%type default null
			   ,?	--p_id_tipo_recapito		--in RECAPITI.id_tipo_recapito%type default null
			   ,?	--p_indirizzo  				--in RECAPITI.indirizzo%type default null
               ,?   --p_provincia  				--in RECAPITI.provincia%type default null
               ,?   --p_comune  				--in RECAPITI.comune%type default null
               ,?   --p_cap  					--in RECAPITI.cap%type default null
               ,?   --p_presso  				--in RECAPITI.presso%type default null
               ,?   --p_importanza  			--in RECAPITI.importanza%type default null
               ,?   --p_competenza  			--in RECAPITI.competenza%type default null
               ,?   --p_competenza_esclusiva  	--in RECAPITI.competenza_esclusiva%type default null
               ,?   --p_version  				--in RECAPITI.version%type default null
               ,?   --p_utente_aggiornamento  	--in RECAPITI.utente_aggiornamento%type default null
               ,?   --p_data_aggiornamento  	--in RECAPITI.data_aggiornamento%type default null
			) }'''
			,[
				0			
				, recapito.id
				, recapito.ni					
				, recapito.dal
				, recapito.al			
				, recapito.descrizione
				, recapito.tipoRecapito?.id
				, recapito.indirizzo			
				, recapito.provincia?.id ?: recapito.comune?.provincia?.id
				, recapito.comune?.comune
				, recapito.cap
				, recapito.presso
				, recapito.importanza
				, recapito.competenza
				, recapito.competenzaEsclusiva
				, recapito.version
				, recapito.utenteAggiornamento		
				, recapito.dataAggiornamento
			] )
		 	
		} catch (SQLException e) {
			// Same wrapping as the other writers, so delete errors surface as
			// As4SqlRuntimeException.
			throw new As4SqlRuntimeException(e)
		}
	}
	
	/**
	 * Inserisce un recapito tramite contatto.
	 * Restituisce il codice di esito, l'id del recapito e l'id del contatto.
	 */
	Map inserisciRecapitoSuContatto(Long ni,
									String indirizzo,
									Ad4Comune comune,
									Ad4Provincia provincia,
									String tipoContatto,
									String contatto) {
		Sql sql = new Sql(dataSource)
		
		Map map = [:]
															 
			Object codiceComune = null		
			Object codiceProvincia = null	
			// Safe navigation here yields a null user instead of an exception when nobody is
			// logged in.
			String utenteAggiornamento = springSecurityService?.currentUser?.utente
			// Competence is fixed to 'WS' for every record created through this path.
			String competenza = 'WS'

			if (comune == null)
				codiceComune = null
			else if (comune?.comune != 0) {
				codiceComune = comune?.comune ?: -999
			} else {
				codiceComune = 0
			}
			// Without a province, the state comes from the comune's own stato, so a null comune
			// gives a null province code.
			if (provincia == null) {
				codiceProvincia = comune?.stato?.id
			} else {
				codiceProvincia = provincia?.id ?: comune?.provincia?.id ?: -999
			}
			try {
				// Anonymous PL/SQL block. Positions seven to nine are INTEGER out parameters
				// delivered to the closure in order as result, idRecapito and idContatto. The
				// contact value is uppercased in Groovy, and the last argument is null.
				sql.call('''BEGIN anagrafe_soggetti_ws_pkg.ins_recapito_contatto(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?); END;''',
					[
						ni
						,indirizzo
						,codiceProvincia
						,codiceComune
						,tipoContatto
						,contatto?.toUpperCase()
						,Sql.INTEGER
						,Sql.INTEGER	
						,Sql.INTEGER	
						,utenteAggiornamento	
						,competenza 
						,null
					],
					{ result, idRecapito, idContatto ->
										map.put('codice', result)
										map.put('recapito', idRecapito)
										map.put('idContatto', idContatto)
					})
				  
				  // The map holds the keys codice, recapito and idContatto, filled only by the
				  // callback.
				  return map
				
			} catch (SQLException e) {
				throw new As4SqlRuntimeException(e)
			}
	  	
	}
	
	/**
	 * Updates through the upd_recapito function using explicit values instead of the entity's
	 * fields. Only the id and competenza are read from the entity, and competenzaEsclusiva is sent
	 * as null.
	 */
	void modificaConParametri(As4Recapito recapito,
							   Long ni,
							   Long idTipoRecapito,
							   Date dal,
							   Date al,
							   String descrizione,
							   String indirizzo,
							   Ad4Provincia provincia,
							   Ad4Comune comune,
							   Ad4Stato stato,
							   String cap,
							   String presso,
							   Long importanza
					) {
		
			Sql sql = new Sql(dataSource)
		
																	 
			Object codiceComune = null		
			Object codiceProvincia = null
			Long idRecapito = -1
			// A null user is allowed here and passed through as null.
			String utenteAggiornamento = springSecurityService?.currentUser?.utente
			
			if (comune == null)
				codiceComune = null
			else if (comune?.comune != 0) {
				codiceComune = comune?.comune ?: -999
			} else {
				codiceComune = 0
			}
			// The province falls back to the explicit state, not to the comune's state as in
			// inserisciRecapitoSuContatto.
			if (provincia == null) {
				codiceProvincia = stato?.id
			} else {
				codiceProvincia = provincia?.id ?: comune?.provincia?.id ?: -999
			}
			try {
				// As in inserisci, the result placeholder is registered NUMERIC and its BigDecimal
				// is stored into idRecapito through the closure.
				sql.call(
						'''{? = call anagrafe_soggetti_ws_pkg.upd_recapito(
				?	--p_id_recapito   --in number
			   ,?	--p_ni            --in number
			   ,?	--p_tipo_recapito --in varchar2
			   ,?	--p_dal           --in date
			   ,?	--p_al            --in date   
			   ,?	--p_descrizione   --in varchar2
			   ,?	--p_indirizzo     --in varchar2
			   ,?	--p_provincia     --in number
			   ,?	--p_comune        --in number
			   ,?	--p_cap           --in varchar2
			   ,?	--p_presso        --in varchar2
			   ,?	--p_importanza    --in number
			   ,?	--p_utenteAggiornamento
			   ,?	--p_competenza
			   ,?	--p_competenzaEsclusiva
			) }'''
						,[
							Sql.NUMERIC,
							recapito.id
							, ni
							, idTipoRecapito
							, dal ? new java.sql.Date(dal.time):null
							, al ? new java.sql.Date(al.time):null
							, descrizione
							, indirizzo
							, codiceProvincia
							, codiceComune
							, cap
							, presso
							, importanza
							, utenteAggiornamento
							,recapito.competenza 
							,null
						],
						{ BigDecimal id ->
							idRecapito = id.longValue()
						}
						
					)
				 
				// Assigns the returned id, which is -1 if no result arrived, before the refresh
				// uses it.
				recapito.id = idRecapito
				// Rereads the row so the entity reflects what the package wrote. The entity must
				// be associated with the current session and the row must exist.
				sessionFactory.getCurrentSession().refresh(recapito)
				
			} catch (SQLException e) {
				throw new As4SqlRuntimeException(e)
			}			
	}
	
	/**
	 * Returns a map whose codice is the check_recapito function result. The state id stands in for
	 * the province when none is given.
	 */
	Object checkRecapito(Long ni,
						   String tipoRecapito,
						   String indirizzo,
						   Ad4Comune comune,
						   Ad4Provincia provincia,
						   Ad4Stato stato) {
		Sql sql = new Sql(dataSource)
			
			Map map = [:]
		
			Object codiceComune = null		
			Object codiceProvincia = null			

			if (comune == null)
				codiceComune = null
			else if (comune?.comune != 0) {
				codiceComune = comune?.comune ?: -999
			}
			else {
				codiceComune = 0
			}
			if (provincia == null) {
				codiceProvincia = stato?.id
			} else {
				codiceProvincia = provincia?.id ?: comune?.provincia?.id ?: -999
			}
			
			try {
				sql.call('''{? = call anagrafe_soggetti_ws_pkg.check_recapito(
					 ?	--P_NI    
				   , ?  --P_TIPO_RECAPITO
				   , ?  --P_INDIRIZZO 
				   , ?  --P_PROVINCIA 
				   , ?  --P_COMUNE    
			) }''',
							[	Sql.NUMERIC,
								ni
								, tipoRecapito?.toUpperCase()
								, indirizzo
								, codiceProvincia
								, codiceComune
							],
							{ result ->
								map.put('codice', result)
							}
						)
			
						// Both keys are always present and null on return; errors are thrown
						// instead of reported here.
						map.put('messaggio', null)
						map.put('stacktrace', null)
						
						return map
				
			} catch (SQLException e) {
				throw new As4SqlRuntimeException(e)
			}			
	}
	
	/**
	 * Counts records with the same ni and type whose end date, or maxData when open-ended, falls
	 * after dal. Both WHERE conditions test the same thing, and the records' start dates are not
	 * compared. The Long count is coerced to int on return.
	 */
	int calcolaPeriodiSovrapposti(Long ni, Long idTipoRecapito, Date dal) {
		// Sentinel for open-ended records; clearTime sets it to midnight.
		Date maxData = new Date('12/31/4000').clearTime()
		
		return sessionFactory.getCurrentSession().createQuery('select count(rc) from As4Recapito rc where rc.ni = :niRecapito and rc.tipoRecapito.id = :idTipoRecapito and :dal < (coalesce(rc.al, :maxData)) and (coalesce(rc.al, :maxData)) > :dal')
							.setParameter("niRecapito", ni)
							.setParameter("idTipoRecapito", idTipoRecapito)
							.setParameter("dal", dal)
							.setParameter("maxData", maxData)
							.list().get(0)
	}	
	
}
