/*
 * Saves and deletes contact-type rows by calling procedures of the as4_tipi_contatto_tpk database
 * package through groovy.sql.Sql, then brings the Hibernate view of the entity back in line with
 * what the database stored. salva picks inserisci or modifica from the id, and each of the three
 * write methods first stamps the current user's utente as updater. Afterwards inserisci reads the
 * new row back, modifica refreshes the entity and elimina detaches it from the session. Any
 * SQLException is rethrown as As4SqlRuntimeException.
 */
package it.belvafen.as4.dizionari

import groovy.sql.Sql

import it.belvafen.ad4.security.login.Ad4SpringSecurityService
import it.belvafen.as4.exceptions.As4SqlRuntimeException

import java.sql.Date
import java.sql.SQLException
import java.sql.Timestamp

import javax.sql.DataSource

import org.hibernate.SessionFactory
import org.springframework.stereotype.Service
import org.springframework.transaction.annotation.Transactional

@Service
@Transactional
class As4TipoContattoService {

	private final DataSource dataSource
	private final SessionFactory sessionFactory
	private final Ad4SpringSecurityService springSecurityService

	As4TipoContattoService(DataSource dataSource, Ad4SpringSecurityService springSecurityService, SessionFactory sessionFactory) {
		this.dataSource = dataSource
		this.springSecurityService = springSecurityService
		this.sessionFactory = sessionFactory
	}

	public void salva(As4TipoContatto tipoContatto) {
		// Only an id above zero counts as an existing row; 0 or a negative id, such as the -1
		// sentinel, leads to an insert.
		if(tipoContatto.id > 0)
			modifica(tipoContatto)
		else
			inserisci(tipoContatto)
	}

	public void inserisci(As4TipoContatto tipoContatto) {
		try {
			Sql sql = new Sql(dataSource)
			tipoContatto.utenteAggiornamento = springSecurityService.currentUser.utente
			// Sentinel kept if the output closure never runs; otherwise it is replaced by the id
			// the procedure returns.
			Long idTipoContatto = -1l
			// The leading ? is the function's return value, declared Sql.NUMERIC and handed to the
			// closure as a BigDecimal; the other eight placeholders are inputs in the listed
			// order, with the update date set to today as a java.sql.Date.
			sql.call("""{ ? = call as4_tipi_contatto_tpk.ins(
				 ? 		--p_id_tipo_contatto  		--in TIPI_CONTATTO.id_tipo_contatto%type default null
				,? 		--p_descrizione  			--in TIPI_CONTATTO.descrizione%type
				,? 		--p_unico  					--in TIPI_CONTATTO.unico%type default 'NO'
				,? 		--p_importanza  			--in TIPI_CONTATTO.importanza%type default null
				,? 		--p_tipo_spedizione			--in TIPI_CONTATTO.tipo_spedizione%type default null
				,? 		--p_version  				--in TIPI_CONTATTO.version%type default null
				,? 		--p_utente_aggiornamento  	--in TIPI_CONTATTO.utente_aggiornamento%type default null
				,? 		--p_data_aggiornamento  	--in TIPI_CONTATTO.data_aggiornamento%type default null
				) }""",
					[Sql.NUMERIC ,
					 tipoContatto.id ,
					 tipoContatto.descrizione ,
					 tipoContatto.unico ,
					 tipoContatto.importanza ,
					 tipoContatto.tipoSpedizione ,
					 tipoContatto.version ,
					 tipoContatto.utenteAggiornamento ,
					 new Date((new java.util.Date()).time)]
			) { BigDecimal id ->
					// id generato dalla procedura
					idTipoContatto = id.longValue()
				}

			tipoContatto.id = idTipoContatto

			// Loads the stored row through the current session so the caller's object ends up with
			// the update date, updater and version held in the database rather than the values it
			// sent.
			As4TipoContatto tc = sessionFactory.getCurrentSession().get(As4TipoContatto.class, tipoContatto.id)
			tipoContatto.dataAggiornamento = tc.dataAggiornamento
			tipoContatto.utenteAggiornamento = tc.utenteAggiornamento
			tipoContatto.version = tc.version
		} catch (SQLException e) {
			throw new As4SqlRuntimeException(e)
		}
	}

	public void modifica(As4TipoContatto tipoContatto) {
		try {
			Sql sql = new Sql(dataSource)
			tipoContatto.utenteAggiornamento = springSecurityService.currentUser.utente
			// Used only as the NEW update date; the OLD date is the entity's previous value
			// converted to java.sql.Date, or null when it has none.
			Timestamp sysdate = new Timestamp(new java.util.Date().getTime())

			// Named arguments pass each column twice, with NEW and OLD equal except for the date;
			// p_check_OLD is 0 and both descriptions are upper-cased in SQL.
			sql.call("""{ call as4_tipi_contatto_tpk.upd(
					p_check_OLD => ?
					, p_NEW_id_tipo_contatto => ?
					, p_OLD_id_tipo_contatto => ?
					, p_NEW_descrizione => upper(?)
					, p_OLD_descrizione => upper(?)
					, p_NEW_unico => ?
					, p_OLD_unico => ?
					, p_NEW_importanza => ?
					, p_OLD_importanza => ?
					, p_NEW_tipo_spedizione => ?
					, p_OLD_tipo_spedizione => ?
					, p_NEW_version => ?
					, p_OLD_version => ?
					, p_NEW_utente_aggiornamento => ?
					, p_OLD_utente_aggiornamento => ?
					, p_NEW_data_aggiornamento => ?
					, p_OLD_data_aggiornamento => ?
					)}""",
					[0,
					 tipoContatto.id,
					 tipoContatto.id,
					 tipoContatto.descrizione,
					 tipoContatto.descrizione,
					 tipoContatto.unico,
					 tipoContatto.unico,
					 tipoContatto.importanza,
					 tipoContatto.importanza,
					 tipoContatto.tipoSpedizione,
					 tipoContatto.tipoSpedizione,
					 tipoContatto.version,
					 tipoContatto.version,
					 tipoContatto.utenteAggiornamento,
					 tipoContatto.utenteAggiornamento,
					 sysdate,
					 (tipoContatto.dataAggiornamento ? new Date(tipoContatto.dataAggiornamento.time) : null)
					]
					)
			// Reloads the entity from the database, overwriting in-memory fields with what the
			// procedure stored.
			sessionFactory.getCurrentSession().refresh(tipoContatto)
		} catch (SQLException e) {
			throw new As4SqlRuntimeException(e)
		}
	}

	public void elimina(As4TipoContatto tc) {
		try {
			Sql sql = new Sql(dataSource)
			// Set before the call so the delete procedure receives the current user as updater.
			tc.utenteAggiornamento = springSecurityService.currentUser.utente

			sql.call("""{ call as4_tipi_contatto_tpk.del(
					 ? 		  -- p_check_old  				--in integer default 0
					,? 		  -- p_id_tipo_contatto  		--in TIPI_CONTATTO.id_tipo_contatto%type
					,? 		  -- p_descrizione  			--in TIPI_CONTATTO.descrizione%type default null
					,? 		  -- p_unico  					--in TIPI_CONTATTO.unico%type default null
					,? 		  -- p_importanza  				--in TIPI_CONTATTO.importanza%type default null
					,? 		  -- p_tipo_spedizione			--in TIPI_CONTATTO.tipo_spedizione%type default null
					,? 		  -- p_version  				--in TIPI_CONTATTO.version%type default null
					,? 		  -- p_utente_aggiornamento  	--in TIPI_CONTATTO.utente_aggiornamento%type default null
					,?        -- p_data_aggiornamento  		--in TIPI_CONTATTO.data_aggiornamento%type default null
				) }""",
					[0,
					 tc.id,
					 tc.descrizione,
					 tc.unico,
					 tc.importanza,
					 tc.tipoSpedizione,
					 tc.version,
					 tc.utenteAggiornamento,
					 tc.dataAggiornamento
					]
					)
			// Clearing the id and evicting the object stop the session from tracking a row that no
			// longer exists.
			tc.id = null
			sessionFactory.getCurrentSession().evict(tc)
		} catch (SQLException e) {
			throw new As4SqlRuntimeException(e)
		}
	}
}
