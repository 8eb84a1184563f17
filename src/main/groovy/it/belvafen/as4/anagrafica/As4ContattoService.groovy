/*
 * Persists As4Contatto records by calling database PL/SQL packages through a groovy Sql built per
 * call on the injected DataSource, while the Hibernate current session is used only to read back
 * state the database assigned. Insert and update stamp the update user and a fresh timestamp
 * before the call, and the caller's id or version is written back afterwards. Every SQLException
 * raised inside the try blocks surfaces as As4SqlRuntimeException. A check of an address and
 * contact pair returns its outcome codes as a map, and an HQL query counts contacts of one address
 * and type whose period ends after a given date.
 */
package it.belvafen.as4.anagrafica

import groovy.sql.Sql

import it.belvafen.ad4.dizionari.Ad4Comune
import it.belvafen.ad4.dizionari.Ad4Provincia
import it.belvafen.ad4.dizionari.Ad4Stato
import it.belvafen.ad4.security.login.Ad4SpringSecurityService as SpringSecurityService
import it.belvafen.as4.exceptions.As4SqlRuntimeException

import java.sql.SQLException
import java.sql.Timestamp

import javax.sql.DataSource

import org.hibernate.SessionFactory
import org.springframework.stereotype.Service
import org.springframework.transaction.annotation.Transactional

@Service
@Transactional
class As4ContattoService {
   private final DataSource dataSource
   private final SpringSecurityService springSecurityService
   private final SessionFactory sessionFactory

   /**
    * Collaborators come only through this constructor and are kept final; no connection is held
    * between calls.
    */
   As4ContattoService(DataSource dataSource, SpringSecurityService springSecurityService,
         SessionFactory sessionFactory) {
      this.dataSource = dataSource
      this.springSecurityService = springSecurityService
      this.sessionFactory = sessionFactory
   }

   void inserisci(As4Contatto contatto) {
      try {
         Sql  sql = new Sql(dataSource)
         // The Elvis operator falls back to the logged-in user's utente whenever the field is null
         // or an empty string.
         contatto.utenteAggiornamento = contatto.utenteAggiornamento?:springSecurityService.currentUser.utente
         // Stays -1 only if the result closure is never invoked.
         Long idContatto = -1
         // A single timestamp is taken here so the update date reflects the Java-side call time
         // rather than a database clock.
         Timestamp sysdate = new Timestamp(new Date().getTime())

         // The leading placeholder is the function's return value, registered as Sql.NUMERIC and
         // handed to the closure as a BigDecimal; valore and note are uppercased by upper() in
         // SQL, and dal and al are converted to java.sql.Date from their epoch milliseconds.
         sql.call('''{? = call as4_contatti_tpk.ins(
			  ?				--p_id_contatto  			--in CONTATTI.id_contatto%type default null
			, ?  			--p_id_recapito  			--in CONTATTI.id_recapito%type 
			, ?  			--p_dal  					--in CONTATTI.dal%type 
			, ?  			--p_al  					--in CONTATTI.al%type default null
			, upper(?)  	--p_valore  				--in CONTATTI.valore%type 
			, ?  			--p_id_tipo_contatto  		--in CONTATTI.id_tipo_contatto%type 
			, upper(?)  	--p_note  					--in CONTATTI.note%type default null
			, ?  			--p_importanza  			--in CONTATTI.importanza%type default null
			, ?  			--p_competenza  			--in CONTATTI.competenza%type default null
			, ?  			--p_competenza_esclusiva  	--in CONTATTI.competenza_esclusiva%type default null
			, ? 			--p_version  				--in CONTATTI.version%type default null
			, ?  			--p_utente_aggiornamento  	--in CONTATTI.utente_aggiornamento%type default null
			, ?  			--p_data_aggiornamento  	--in CONTATTI.data_aggiornamento%type default null
		) }''', [
               Sql.NUMERIC,
               contatto.id,
               contatto.recapito?.id,
               contatto.dal ? new java.sql.Date(contatto.dal.time) : null,
               contatto.al ? new java.sql.Date(contatto.al.time) : null,
               contatto.valore,
               contatto.tipoContatto?.id,
               contatto.note,
               contatto.importanza,
               contatto.competenza,
               contatto.competenzaEsclusiva,
               contatto.version,
               contatto.utenteAggiornamento,
               sysdate
         ]) { BigDecimal id -> idContatto = id.longValue() }

         // The new id from the package replaces whatever id the caller set, then the stored row is
         // loaded through the session so the version assigned by the database is copied onto the
         // caller's object for later updates.
         contatto.id = idContatto
         As4Contatto tc = sessionFactory.getCurrentSession().get( As4Contatto.class, contatto.id )
         contatto.version = tc.version
      } catch (SQLException e) {
         throw new As4SqlRuntimeException(e)
      }
   }

   void modifica(As4Contatto contatto) {
      try {
         Sql  sql = new Sql(dataSource)
         // Same user fallback as in inserisci.
         contatto.utenteAggiornamento = contatto.utenteAggiornamento?:springSecurityService.currentUser.utente
         Timestamp sysdate = new Timestamp(new Date().getTime())

         // Parameters are bound by name; each NEW and OLD pair gets the same current value from
         // the object, p_check_OLD receives 0, and sysdate fills both update-date slots. Unlike
         // inserisci, no id or version is read back afterwards.
         sql.call('''{ call as4_contatti_tpk.upd(
					  p_check_OLD  => ?
					, p_NEW_id_contatto  			=> ?
					, p_OLD_id_contatto  			=> ?
					, p_NEW_id_recapito  			=> ?
					, p_OLD_id_recapito  			=> ?
					, p_NEW_dal  					=> ?
					, p_OLD_dal  					=> ?
					, p_NEW_al  					=> ?
					, p_OLD_al  					=> ?
					, p_NEW_valore  				=> upper(?)
					, p_OLD_valore  				=> upper(?)
					, p_NEW_id_tipo_contatto  		=> ?
					, p_OLD_id_tipo_contatto  		=> ?
					, p_NEW_note  					=> upper(?)
					, p_OLD_note  					=> upper(?)
					, p_NEW_importanza  			=> ?
					, p_OLD_importanza  			=> ?
					, p_NEW_competenza  			=> ?
					, p_OLD_competenza  			=> ?
					, p_NEW_competenza_esclusiva  	=> ?
					, p_OLD_competenza_esclusiva  	=> ?
					, p_NEW_version  				=> ?
					, p_OLD_version  				=> ?
					, p_NEW_utente_aggiornamento  	=> ?
					, p_OLD_utente_aggiornamento  	=> ?
					, p_NEW_data_aggiornamento  	=> ?
					, p_OLD_data_aggiornamento  	=> ?
								) }''', [
               0,
               contatto.id, contatto.id,
               contatto.recapito?.id, contatto.recapito?.id,
               contatto.dal ? new java.sql.Date(contatto.dal.time) : null, contatto.dal ? new java.sql.Date(contatto.dal.time) : null,
               contatto.al ? new java.sql.Date(contatto.al.time) : null, contatto.al ? new java.sql.Date(contatto.al.time) : null,
               contatto.valore, contatto.valore,
               contatto.tipoContatto?.id,contatto.tipoContatto?.id,
               contatto.note, contatto.note,
               contatto.importanza, contatto.importanza,
               contatto.competenza, contatto.competenza,
               contatto.competenzaEsclusiva, contatto.competenzaEsclusiva,
               contatto.version, contatto.version,
               contatto.utenteAggiornamento, contatto.utenteAggiornamento,
               sysdate, sysdate
         ])

      } catch (SQLException e) {
         throw new As4SqlRuntimeException(e)
      }
   }

   void elimina(As4Contatto contatto) {
      try {
         Sql  sql = new Sql(dataSource)

         // Calls contatti_tpk.del rather than the as4_ package used for insert and update; dal and
         // al are passed as the object's own Date values without conversion, and the stored
         // dataAggiornamento is sent instead of a new timestamp.
         sql.call('''{call contatti_tpk.del(
				?	--p_check_old  				--in integer default 0
			   ,?	--p_id_contatto  			--in CONTATTI.id_contatto%type
			   ,?	--p_id_recapito  			--in CONTATTI.id_recapito%type default null
			   ,?	--p_dal  					--in CONTATTI.dal%type default null
			   ,?	--p_al  					--in CONTATTI.al%type default null
			   ,?	--p_valore  				--in CONTATTI.valore%type default null
			   ,?	--p_id_tipo_contatto  		--in CONTATTI.id_tipo_contatto%type default null
			   ,?	--p_note  					--in CONTATTI.note%type default null
               ,?   --p_importanza  			--in CONTATTI.importanza%type default null
               ,?   --p_competenza  			--in CONTATTI.competenza%type default null
               ,?   --p_competenza_esclusiva	--in CONTATTI.competenza_esclusiva%type default null
               ,?   --p_version					--in CONTATTI.version%type default null
               ,?   --p_utente_aggiornamento  	--in CONTATTI.utente_aggiornamento%type default null
               ,?   --p_data_aggiornamento  	--in CONTATTI.data_aggiornamento%type default null
			) }''', [
               0,
               contatto.id,
               contatto.recapito?.id,
               contatto.dal, contatto.al,
               contatto.valore,
               contatto.tipoContatto?.id,
               contatto.note,
               contatto.importanza,
               contatto.competenza,
               contatto.competenzaEsclusiva,
               contatto.version,
               contatto.utenteAggiornamento,
               contatto.dataAggiornamento
         ])

      } catch (SQLException e) {
         throw new As4SqlRuntimeException(e)
      }
   }

   /**
    * Only id and competenza are read from the contatto; every other value comes from the
    * arguments, and competenza_esclusiva is always bound as null. valore and note are uppercased
    * in Java before binding.
    */
   void modificaConParametri(As4Contatto contatto, Long ni, Long idTipoRecapito, Long idTipoContatto, Date dal, Date al, String valore, String note) {
      Sql sql = new Sql(dataSource)
      Long idContatto = -1
      // Both the service and currentUser are dereferenced null-safely, so with no logged-in user
      // the procedure receives a null user.
      String utenteAggiornamento = springSecurityService?.currentUser?.utente

      try {
         // The function result comes back as Sql.NUMERIC and becomes the contact id.
         sql.call('{? = call anagrafe_soggetti_ws_pkg.upd_contatto(\n' +
               '				?	--p_id_contatto   --in number\n' +
               '			   ,?	--p_ni            --in number\n' +
               '			   ,?	--p_tipo_recapito --in varchar2\n' +
               '			   ,?	--p_tipo_contatto --in varchar2\n' +
               '			   ,?	--p_dal           --in date\n' +
               '			   ,?	--p_al            --in date\n' +
               '			   ,?	--p_valore        --in varchar2\n' +
               '			   ,?	--p_note          --in varchar2\n' +
               '			   ,?	--p_utente_aggiornamento\n' +
               '			   ,?	--competenza\n' +
               '			   ,?	--competenza_esclusiva\n' +
               '			) }'
               , [
               Sql.NUMERIC,
               contatto.id,
               ni,
               idTipoRecapito,
               idTipoContatto,
               dal ? new java.sql.Date(dal.time) : null,
               al ? new java.sql.Date(al.time) : null,
               valore?.toUpperCase(),
               note?.toUpperCase(),
               utenteAggiornamento,
               contatto.competenza,
               null
         ]) { BigDecimal id -> idContatto = id.longValue() }

         // After the id is replaced, refresh reloads the entity's state from the database,
         // overwriting in-memory fields with what the procedure stored.
         contatto.id = idContatto
         sessionFactory.getCurrentSession().refresh(contatto)

      } catch (SQLException e) {
         throw new As4SqlRuntimeException(e)
      }
   }


   /**
    * Returns a map with keys codice, recapito and idContatto filled from the procedure's three
    * integer OUT parameters; if the result closure is not invoked the map is empty.
    */
   Object verificaRecapitoContatto(Long ni, String indirizzo, Ad4Comune comune, Ad4Provincia provincia, Ad4Stato stato, String contatto) {
      Sql  sql = new Sql(dataSource)
      Map res = [:]
      def codiceComune = null
      def codiceProvincia = null
      // Municipality code: null comune gives null, a comune whose code is 0 gives 0, a nonzero
      // code is passed as is, and a null code becomes -999 (null != 0 is true, then null ?: -999).
      if (comune == null)
         codiceComune = null
      else if (comune?.comune != 0)
         codiceComune = comune?.comune ?: -999
      else
         codiceComune = 0

      // Without a province the state's id is sent in the province slot; otherwise the province id
      // is used, falling back to the comune's province id and finally -999.
      if (provincia == null)
         codiceProvincia = stato?.id
      else
         codiceProvincia = provincia?.id ?: comune?.provincia?.id ?: -999

      try {
         // The last three placeholders are OUT parameters registered as Sql.INTEGER and arrive in
         // the closure in that order.
         sql.call('BEGIN anagrafe_soggetti_ws_pkg.check_recapito_contatto(?, ?, ?, ?, ?, ?, ?, ?); END;', [
               ni,
               indirizzo,
               codiceProvincia,
               codiceComune,
               contatto?.toUpperCase(),
               Sql.INTEGER,
               Sql.INTEGER,
               Sql.INTEGER,
         ]) {result, idRecapito, idContatto ->
            res.put('codice', result)
            res.put('recapito', idRecapito)
            res.put('idContatto', idContatto)
         }
      } catch (SQLException e) {
         throw new As4SqlRuntimeException(e)
      }
      return res
   }


   public int calcolaPeriodiSovrapposti(Long idRecapito, Long idTipoContatto, Date dal) {
      // Parsed as month/day/year, so this is 31 December 4000, with clearTime zeroing the time
      // part; it stands in for an open end date (null al).
      java.util.Date MAX_DATE = new Date("12/31/4000").clearTime()
      // Both date clauses compare dal with the same end date, so a row counts when its al, or
      // 31/12/4000 if al is null, is after dal; the start dates of existing rows are not compared.
      // For dal 2020-01-01, a row ending 2019-06-30 is not counted while an open-ended row is. The
      // single count from list().get(0) is coerced to int on return.
      return sessionFactory.getCurrentSession().createQuery('select count(c) from As4Contatto c where c.recapito.id = :idRecapito ' +
            'and c.tipoContatto.id = :idTipoContatto ' +
            'and :dal < (coalesce(c.al, :maxData)) and (coalesce(c.al, :maxData)) > :dal')
            .setParameter('idRecapito', idRecapito)
            .setParameter('idTipoContatto', idTipoContatto)
            .setParameter('dal', dal)
            .setParameter('maxData', MAX_DATE)
            .list().get(0)
   }
}
