/*
 * Inserts, updates and deletes TIPI_SOGGETTO rows by calling the as4_tipi_soggetto_tpk stored
 * procedures rather than through Hibernate. Each method opens a groovy Sql on the injected
 * DataSource, binds the entity's fields (mostly upper-cased) plus the current user's utente, and
 * leaves the update date to the database's sysdate. After an update the entity is refreshed in the
 * Hibernate session, and after a delete it is evicted. Any SQLException is rethrown wrapped in
 * As4SqlRuntimeException.
 */
package it.belvafen.as4.dizionari

import groovy.sql.Sql

import it.belvafen.ad4.security.login.Ad4SpringSecurityService as SpringSecurityService
import it.belvafen.as4.exceptions.As4SqlRuntimeException

import java.sql.SQLException

import javax.sql.DataSource

import org.hibernate.SessionFactory
import org.springframework.stereotype.Service
import org.springframework.transaction.annotation.Transactional

@Service
@Transactional
class As4TipoSoggettoService {

	private final DataSource dataSource
	private final SessionFactory sessionFactory
	private final SpringSecurityService springSecurityService

	public As4TipoSoggettoService(DataSource dataSource, SpringSecurityService springSecurityService, SessionFactory sessionFactory) {
		this.dataSource 			= dataSource
		this.sessionFactory 		= sessionFactory 
		this.springSecurityService 	= springSecurityService
	}
	
	public void inserisci (As4TipoSoggetto tipoSoggetto) {
		try {
			Sql sql = new Sql (dataSource)
			// Only the ? markers bind, by position, to the list below; sysdate is literal SQL
			// text, so seven arguments take six values. The code is upper-cased without ?., so a
			// null tipoSoggetto throws NullPointerException before the call, while a null
			// descrizione or flagTrg is passed as null. Version always starts at 0.
			sql.call('''{ call as4_tipi_soggetto_tpk.ins(
				  ? --p_tipo_soggetto  in TIPI_SOGGETTO.tipo_soggetto%type 
                , ? --p_descrizione  in TIPI_SOGGETTO.descrizione%type 
                , ? --p_flag_trg  in TIPI_SOGGETTO.flag_trg%type default null
                , ? --p_version  in TIPI_SOGGETTO.version%type default null
                , ? --p_utente_aggiornamento  in TIPI_SOGGETTO.utente_aggiornamento%type default null
                , sysdate --p_data_aggiornamento  in TIPI_SOGGETTO.data_aggiornamento%type default null
				, ? --p_categoria_tipo_soggetto 
				) }''',
				[ 
					tipoSoggetto.tipoSoggetto.toUpperCase()
					, tipoSoggetto.descrizione?.toUpperCase()
					, tipoSoggetto.flagTrg?.toUpperCase()
					, 0
					, springSecurityService.currentUser.utente
					, tipoSoggetto.categoriaTipoSoggetto
				]
			)
		} catch (SQLException e) {
			// Wrapping keeps the checked SQLException out of the public method signatures.
			throw new As4SqlRuntimeException(e)
		}
	}
	
	public void modifica (As4TipoSoggetto tipoSoggetto) {
		try {
			Sql sql = new Sql (dataSource)
			// Thirteen ? markers plus two literal sysdate arguments. Passing 0 as p_check_OLD with
			// NEW equal to OLD means the procedure receives no distinct old values to compare
			// against.
			sql.call('''{ call as4_tipi_soggetto_tpk.upd(
			  ? --p_check_OLD  in integer default 0
            , ? --p_NEW_tipo_soggetto  in TIPI_SOGGETTO.tipo_soggetto%type
            , ? --p_OLD_tipo_soggetto  in TIPI_SOGGETTO.tipo_soggetto%type default null
            , ? --p_NEW_descrizione  in TIPI_SOGGETTO.descrizione%type default afc.default_null('TIPI_SOGGETTO.descrizione')
            , ? --p_OLD_descrizione  in TIPI_SOGGETTO.descrizione%type default null
            , ? --p_NEW_flag_trg  in TIPI_SOGGETTO.flag_trg%type default afc.default_null('TIPI_SOGGETTO.flag_trg')
            , ? --p_OLD_flag_trg  in TIPI_SOGGETTO.flag_trg%type default null
            , ? --p_NEW_version  in TIPI_SOGGETTO.version%type default afc.default_null('TIPI_SOGGETTO.version')
            , ? --p_OLD_version  in TIPI_SOGGETTO.version%type default null
            , ? --p_NEW_utente_aggiornamento  in TIPI_SOGGETTO.utente_aggiornamento%type default afc.default_null('TIPI_SOGGETTO.utente_aggiornamento')
            , ? --p_OLD_utente_aggiornamento  in TIPI_SOGGETTO.utente_aggiornamento%type default null
            , sysdate --p_NEW_data_aggiornamento  in TIPI_SOGGETTO.data_aggiornamento%type default afc.default_null('TIPI_SOGGETTO.data_aggiornamento')
            , sysdate --p_OLD_data_aggiornamento  in TIPI_SOGGETTO.data_aggiornamento%type default null
			, ? --p_categoria_tipo_soggetto_NEW
			, ? --p_categoria_tipo_soggetto_OLD
			) }''', 
			[ 
				0
				// each value is passed twice: NEW then OLD
				, tipoSoggetto.tipoSoggetto.toUpperCase()
				, tipoSoggetto.tipoSoggetto.toUpperCase()
				, tipoSoggetto.descrizione?.toUpperCase()
				, tipoSoggetto.descrizione?.toUpperCase()
				, tipoSoggetto.flagTrg?.toUpperCase()
				, tipoSoggetto.flagTrg?.toUpperCase()
				, 0
				, 0
				, springSecurityService.currentUser.utente
				, springSecurityService.currentUser.utente
				, tipoSoggetto.categoriaTipoSoggetto
				, tipoSoggetto.categoriaTipoSoggetto
			])
		
			// The procedure changes the row behind Hibernate's back, so refresh reloads the entity
			// from the database; this lets the object show stored values such as the upper-cased
			// code and descrizione.
			sessionFactory.currentSession.refresh(tipoSoggetto)			
		} catch (SQLException e) {
			throw new As4SqlRuntimeException(e)
		}
	}

	public void elimina (As4TipoSoggetto tipoSoggetto) {
		try {
			Sql sql = new Sql (dataSource)
			// The key is upper-cased as inserisci and modifica store it, so 'pf' deletes 'PF'.
			sql.call('''{ call as4_tipi_soggetto_tpk.del(
				  ? --p_check_old  in integer default 0
                , ? --p_tipo_soggetto  in TIPI_SOGGETTO.tipo_soggetto%type
                , ? --p_descrizione  in TIPI_SOGGETTO.descrizione%type default null
                , ? --p_flag_trg  in TIPI_SOGGETTO.flag_trg%type default null
                , ? --p_version  in TIPI_SOGGETTO.version%type default null
                , ? --p_utente_aggiornamento  in TIPI_SOGGETTO.utente_aggiornamento%type default null
                , sysdate --p_data_aggiornamento  in TIPI_SOGGETTO.data_aggiornamento%type default null
				, ? --p_categoria_tipo_soggetto  in TIPI_SOGGETTO.categoria_tipo_soggetto%type default null
			) }''', 
			[ 
				 0
				, tipoSoggetto.tipoSoggetto?.toUpperCase()
				, tipoSoggetto.descrizione?.toUpperCase()
				, tipoSoggetto.flagTrg?.toUpperCase()
				, 0
				, springSecurityService.currentUser.utente
				, tipoSoggetto.categoriaTipoSoggetto
			])
			
			// The key is cleared and the entity evicted so the session no longer tracks an object
			// whose row the procedure has deleted.
			tipoSoggetto.setTipoSoggetto(null)
			sessionFactory.currentSession.evict(tipoSoggetto)
		} catch (SQLException e) {
			throw new As4SqlRuntimeException(e)
		}					
	}


}
