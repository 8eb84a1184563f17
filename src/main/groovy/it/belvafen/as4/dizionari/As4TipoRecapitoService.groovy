/*
 * Saves and deletes address-type records (As4TipoRecapito) by calling stored procedures of the
 * as4_tipi_recapito_tpk database package through groovy Sql rather than through Hibernate writes.
 * salva chooses insert or update from the id, and every write first stamps the current user's
 * utente onto the entity. After an insert or update, the Hibernate current session reads the row
 * back so the caller's object carries the version and audit values the database stored. Any
 * SQLException is rethrown wrapped in As4SqlRuntimeException, and the class-level @Transactional
 * wraps each public method in a transaction.
 */
package it.belvafen.as4.dizionari

import groovy.sql.Sql

import it.belvafen.ad4.security.login.Ad4SpringSecurityService
import it.belvafen.as4.exceptions.As4SqlRuntimeException

import java.sql.SQLException
import java.sql.Timestamp

import javax.sql.DataSource

import org.hibernate.SessionFactory
import org.springframework.stereotype.Service
import org.springframework.transaction.annotation.Transactional

@Service
@Transactional
class As4TipoRecapitoService {

	private final DataSource dataSource

	private final Ad4SpringSecurityService springSecurityService

	private final SessionFactory sessionFactory

	As4TipoRecapitoService(DataSource dataSource, Ad4SpringSecurityService springSecurityService, SessionFactory sessionFactory) {
		this.dataSource = dataSource
		this.springSecurityService = springSecurityService
		this.sessionFactory = sessionFactory
	}

	void salva(As4TipoRecapito tipoRecapito) {
		// Only a positive id counts as an existing row; a null, zero or negative id goes to
		// insert, since Groovy orders null below any number.
		if (tipoRecapito.id > 0) {
			modifica(tipoRecapito)
		} else {
			inserisci(tipoRecapito)
		}
	}

	void inserisci(As4TipoRecapito tipoRecapito) {
		try {
			Sql sql = new Sql(dataSource)
			tipoRecapito.utenteAggiornamento = springSecurityService.currentUser.utente
			Timestamp sysdate = new Timestamp(new Date().getTime())
			// Stays -1 unless the call's closure runs and receives the function's returned id.
			Long idTipoRecapito = -1
            // The leading Sql.NUMERIC registers the function result as the first out parameter,
            // which the closure receives as a BigDecimal; the entity's own id is still passed as
            // p_id_tipo_recapito.
            sql.call(
                    """{ ? = call as4_tipi_recapito_tpk.ins(
				 ? 		-- p_id_tipo_recapito 		--in TIPI_RECAPITO.id_tipo_recapito%type default null
				,? 		-- p_descrizione  			--in TIPI_RECAPITO.descrizione%type 
				,? 		-- p_unico  				--in TIPI_RECAPITO.unico%type default 'NO'
				,? 		-- p_importanza  			--in TIPI_RECAPITO.importanza%type default null
				,? 		-- p_version  				--in TIPI_RECAPITO.version%type default null
				,? 		-- p_utente_aggiornamento  	--in TIPI_RECAPITO.utente_aggiornamento%type default null
				,? 		-- p_data_aggiornamento  	--in TIPI_RECAPITO.data_aggiornamento%type default null
				) }""",
                    [Sql.NUMERIC, tipoRecapito.id, tipoRecapito.descrizione, tipoRecapito.unico, tipoRecapito.importanza,
                     tipoRecapito.version, tipoRecapito.utenteAggiornamento, sysdate]) { BigDecimal id ->
                idTipoRecapito = id.longValue()
            }
            tipoRecapito.id = idTipoRecapito
			// Loads the new row by its generated id so that the update date, user and version
			// written by the package are copied back onto the caller's object.
			As4TipoRecapito tr = sessionFactory.getCurrentSession().get(As4TipoRecapito.class, tipoRecapito.id)
			tipoRecapito.dataAggiornamento = tr.dataAggiornamento
			tipoRecapito.utenteAggiornamento = tr.utenteAggiornamento
			tipoRecapito.version = tr.version
		} catch (SQLException e) {
			throw new As4SqlRuntimeException(e)
		}
	}

	void modifica(As4TipoRecapito tipoRecapito) {
		try {
			Sql sql = new Sql(dataSource)
			tipoRecapito.utenteAggiornamento = springSecurityService.currentUser.utente
			Timestamp sysdate = new Timestamp(new Date().getTime())
			// Every field is bound twice with the same value, once as NEW and once as OLD, with
			// p_check_OLD set to 0; the description is uppercased on both sides inside the call,
			// and the OLD update date is sent as a java.sql.Date, or null when absent.
			sql.call("""{ call as4_tipi_recapito_tpk.upd(
			  p_check_OLD  						=> ?
			, p_NEW_id_tipo_recapito 			=> ?
			, p_OLD_id_tipo_recapito 			=> ?
			, p_NEW_descrizione     			=> upper(?)
			, p_OLD_descrizione  				=> upper(?)
			, p_NEW_unico  						=> ?
			, p_OLD_unico  						=> ?
			, p_NEW_importanza   				=> ?
			, p_OLD_importanza   				=> ?
			, p_NEW_version   					=> ?
			, p_OLD_version   					=> ?
			, p_NEW_utente_aggiornamento		=> ?
			, p_OLD_utente_aggiornamento		=> ?
			, p_NEW_data_aggiornamento			=> ?
			, p_OLD_data_aggiornamento			=> ?
			) }""",
				[
					0,
					tipoRecapito.id, tipoRecapito.id,
					tipoRecapito.descrizione, tipoRecapito.descrizione,
					tipoRecapito.unico, tipoRecapito.unico,
					tipoRecapito.importanza, tipoRecapito.importanza,
					tipoRecapito.version, tipoRecapito.version,
					tipoRecapito.utenteAggiornamento, tipoRecapito.utenteAggiornamento,
					sysdate, tipoRecapito.dataAggiornamento?new java.sql.Date(tipoRecapito.dataAggiornamento.time):null
				])
			// Reloads the entity from the database so its version and audit fields match what the
			// procedure stored.
			sessionFactory.getCurrentSession().refresh(tipoRecapito)
		} catch (SQLException e) {
			throw new As4SqlRuntimeException(e)
		}

	}

	public void elimina(As4TipoRecapito tr) {
		try {
			Sql sql = new Sql(dataSource)
			tr.utenteAggiornamento = springSecurityService.currentUser.utente
			// Sends the entity's current field values with p_check_OLD at 0; unlike the other
			// writes, no new timestamp is generated here.
			sql.call("""{ call as4_tipi_recapito_tpk.del(
				 ? 		--p_check_OLD  				--in integer default 0
				,? 		--p_id_tipo_recapito  		--in TIPI_RECAPITO.id_tipo_recapito%type
				,? 		--p_descrizione  			--in TIPI_RECAPITO.descrizione%type default null
				,? 		--p_unico  					--in TIPI_RECAPITO.unico%type default null
				,? 		--p_importanza  			--in TIPI_RECAPITO.importanza%type default null
				,? 		--p_version  				--in TIPI_RECAPITO.version%type default null
				,? 		--p_utente_aggiornamento  	--in TIPI_RECAPITO.utente_aggiornamento%type default null
				,?      --p_data_aggiornamento  	--in TIPI_RECAPITO.data_aggiornamento%type default null
			) }""",
					[
							0,
							tr.id, tr.descrizione, tr.unico, tr.importanza,
							tr.version, tr.utenteAggiornamento, tr.dataAggiornamento
					])
			// Evicted so that the session does not flush the user set above onto the deleted row.
			sessionFactory.getCurrentSession().evict(tr)
		} catch (SQLException e) {
			throw new As4SqlRuntimeException(e)
		}
	}
}
