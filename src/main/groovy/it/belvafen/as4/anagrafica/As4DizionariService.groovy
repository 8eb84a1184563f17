/*
 * Collects the dictionary upkeep and search operations for a subject registry into one Spring
 * transactional service. Writes to subject, contact and address types go through their own
 * services. Searches over subjects, municipalities, contacts and addresses are built here as
 * Hibernate criteria or as HQL with named parameters. A few operations call Oracle stored
 * functions directly through a groovy Sql on the injected DataSource. These cover the quick name
 * search, the editable-field rules and the history XML. Count and list methods come in pairs with
 * near-identical filters, so a caller can read a total and then ask for zero-based pages. The last
 * methods read build data from a jar manifest on the class path.
 */
package it.belvafen.as4.anagrafica

import groovy.sql.Sql
import groovy.util.logging.Slf4j

import it.belvafen.ad4.dizionari.Ad4Comune
import it.belvafen.ad4.security.login.Ad4SpringSecurityService
import it.belvafen.as4.As4Soggetto
import it.belvafen.as4.As4SoggettoCorrente
import it.belvafen.as4.dizionari.As4TipoContatto
import it.belvafen.as4.dizionari.As4TipoContattoService
import it.belvafen.as4.dizionari.As4TipoRecapito
import it.belvafen.as4.dizionari.As4TipoRecapitoService
import it.belvafen.as4.dizionari.As4TipoSoggetto
import it.belvafen.as4.dizionari.As4TipoSoggettoService
import it.belvafen.as4.exceptions.As4SqlRuntimeException

import java.sql.Clob
import java.sql.SQLException
import java.util.jar.Manifest

import javax.servlet.ServletContext
import javax.sql.DataSource

import oracle.jdbc.OracleTypes

import org.apache.commons.lang.time.DateUtils
import org.hibernate.SessionFactory
import org.hibernate.criterion.CriteriaSpecification
import org.springframework.context.ApplicationContext
import org.springframework.stereotype.Service
import org.springframework.transaction.annotation.Transactional
import org.springframework.transaction.interceptor.TransactionAspectSupport

@Slf4j
@Service
@Transactional
class As4DizionariService {

    def grailsApplication

    /**
     * Source for every groovy Sql built below; each stored-function call opens its own Sql on it.
     */
    private final	DataSource                 dataSource
    /**
     * Supplies currentUser, which inizializzaSoggetto stamps as the updating user of the copy it
     * builds.
     */
    private final	Ad4SpringSecurityService   springSecurityService
    private final	As4TipoSoggettoService     as4TipoSoggettoService
    private final	As4TipoContattoService     as4TipoContattoService
    private final	As4TipoRecapitoService     as4TipoRecapitoService
    private final	As4RecapitoService     	   as4RecapitoService
    private final	SessionFactory             sessionFactory
    /**
     * Used only to look up the ServletContext when checking whether the web application ships a
     * manifest.
     */
    private final	ApplicationContext         applicationContext

    /**
     * Collaborators come in by constructor injection so the fields can stay final.
     */
    As4DizionariService(Ad4SpringSecurityService   springSecurityService,
                        As4TipoSoggettoService     as4TipoSoggettoService,
                        As4TipoContattoService     as4TipoContattoService,
                        As4TipoRecapitoService     as4TipoRecapitoService,
                        DataSource                 dataSource,
                        SessionFactory             sessionFactory,
                        As4RecapitoService         as4RecapitoService,
                        ApplicationContext         applicationContext)
    {

        this.springSecurityService               = springSecurityService
        this.as4TipoSoggettoService              = as4TipoSoggettoService
        this.as4TipoContattoService              = as4TipoContattoService
        this.as4TipoRecapitoService              = as4TipoRecapitoService
        this.as4RecapitoService              	 = as4RecapitoService
        this.dataSource                          = dataSource
        this.sessionFactory                      = sessionFactory
        this.applicationContext                  = applicationContext

    }

    /**
     * Upserts by business code: each element is looked up by its tipoSoggetto value, then inserted
     * if absent or updated if present. This costs one lookup query per element. An empty list does
     * nothing.
     */
    void salvaTipiSoggetto(List<As4TipoSoggetto> listTipiSoggetto) {

        for (As4TipoSoggetto tipoSoggetto : listTipiSoggetto) {

            As4TipoSoggetto tipoSoggettoEsistente = As4TipoSoggetto.findByTipoSoggetto(tipoSoggetto.tipoSoggetto)

            if (tipoSoggettoEsistente == null) {
                as4TipoSoggettoService.inserisci(tipoSoggetto)
            } else {
                as4TipoSoggettoService.modifica(tipoSoggetto)
            }
        }
    }

    /**
     * Single-item pass-throughs to the type services; any validation lives in those services.
     */
    void insertTipoSoggetto(As4TipoSoggetto tipoSoggetto) {
        as4TipoSoggettoService.inserisci(tipoSoggetto)
    }

    void updTipoSoggetto(As4TipoSoggetto tipoSoggetto) {
        as4TipoSoggettoService.modifica(tipoSoggetto)
    }

    /**
     * Inserts the contact types one at a time. If a delegate throws, the loop stops and the
     * class-level transaction rolls back the items already inserted.
     */
    Map insertTipoContatto(List<As4TipoContatto> listTipiContatto) {

        esito {
            for (As4TipoContatto tipoContatto : listTipiContatto) {
                as4TipoContattoService.inserisci(tipoContatto)
            }
        }
    }

    Map updTipoContatto(List<As4TipoContatto> listTipiContatto) {

        esito {
            for (As4TipoContatto tipoContatto : listTipiContatto) {
                as4TipoContattoService.modifica(tipoContatto)
            }
        }
    }

    /**
     * Same per-item loop as the contact-type version, so a failing element aborts and rolls back
     * the whole batch.
     */
    Map insertTipoRecapito(List<As4TipoRecapito> listTipiRecapito){
        esito {
            for (As4TipoRecapito tipoRecapito : listTipiRecapito) {
                as4TipoRecapitoService.inserisci(tipoRecapito)
            }
        }
    }

    Map updTipoRecapito(List<As4TipoRecapito> listTipiRecapito){
        esito {
            for (As4TipoRecapito tipoRecapito : listTipiRecapito) {
                as4TipoRecapitoService.modifica(tipoRecapito)
            }
        }
    }

    /**
     * Single-object overloads of the list methods above. Groovy picks the overload from the
     * runtime argument type, List or entity.
     */
    void insertTipoContatto(As4TipoContatto tipoContatto){

        as4TipoContattoService.inserisci(tipoContatto)

    }

    void updTipoContatto(As4TipoContatto tipoContatto){

        as4TipoContattoService.modifica(tipoContatto)

    }

    void insertTipoRecapito(As4TipoRecapito tipoRecapito){
        as4TipoRecapitoService.inserisci(tipoRecapito)
    }

    void updTipoRecapito(As4TipoRecapito tipoRecapito){
        as4TipoRecapitoService.modifica(tipoRecapito)
    }

    /**
     * Deletions are passed straight through; whether referenced types can be removed is decided by
     * the delegate services.
     */
    void eliminaTipoSoggetto(As4TipoSoggetto tipoSoggetto){
        as4TipoSoggettoService.elimina(tipoSoggetto)
    }

    Map eliminaTipoRecapito(As4TipoRecapito tipoRecapito){
        esito { as4TipoRecapitoService.elimina(tipoRecapito) }
    }

    Map eliminaTipoContatto(As4TipoContatto tipoContatto){
        esito { as4TipoContattoService.elimina(tipoContatto) }
    }

    /**
     * The outcome that the dictionary screens read: messaggio 'OK', or the codice and messaggio of
     * a refused write, whose transaction is then rolled back.
     */
    private Map esito(Closure operazione) {
        try {
            operazione()
            return [messaggio: 'OK']
        } catch (As4SqlRuntimeException e) {
            TransactionAspectSupport.currentTransactionStatus().setRollbackOnly()
            return [codice: e.codice, messaggio: e.message]
        }
    }

    /**
     * Quick search by denomination through a stored function that returns a ref cursor. The filter
     * is upper-cased before the call. Offset and limits go to the function unchanged, so the
     * database side does the paging. A null filtro throws before any call is made.
     */
    List ricercaVeloce(String filtro, int offset, int limits){

        Sql sql = new Sql(dataSource)

        List rows = []

        try {

            // Sql.resultSet(OracleTypes.CURSOR) registers the function result as an Oracle cursor,
            // and the closure receives it as an open result set.
            sql.call('{? = call ANAGRAFICI_PKG.get_soggetti_per_denominazione(?, ?, ?)}',
                    [Sql.resultSet(OracleTypes.CURSOR), filtro.toUpperCase(), offset, limits]) {
                rset ->
                    rset.eachRow { row ->
                        rows << row.toRowResult()
                    }
            }
        }
        catch (SQLException e) {

            // Wrapped in a runtime exception so it escapes without a checked signature and
            // triggers rollback of the surrounding transaction.
            throw new As4SqlRuntimeException(e)
        }

        return rows
    }

    /**
     * Total count for ricercaVeloce, using the same upper-cased filter, so the page and the total
     * agree. Unlike ricercaVeloce, an SQLException here is not wrapped.
     */
    Integer countTotalRows(String filtro){

        Sql sql = new Sql(dataSource)

        Integer total = 0

        sql.call('{? = call ANAGRAFICI_PKG.get_soggetti_denominazione_cr(?)}',
                [Sql.NUMERIC, filtro.toUpperCase()]) {
            // The NUMERIC out value is handed to the closure and assigned to total. The initial 0
            // is what the caller gets only if the closure never runs.
            result ->
                total = result
        }

        return total

    }

    /**
     * Counts current subjects matching the same example object that cercaSoggetti takes; only
     * non-null fields add a condition. Text fields are matched as follows: cognome and the tax
     * codes as contains, nome as prefix, and most of them upper-cased. Everything else is exact
     * equality. For example, cognome "ros" and nome "ma" become like '%ROS%' and like 'MA%',
     * matching ROSSI MARIO and BAROSI MATTEO.
     */
    Long contaSoggetti(As4SoggettoCorrente s) {

        return As4SoggettoCorrente.createCriteria().count () {

            if((s.id != null)){
                eq('id',s.id)
            }
            // Empty strings are treated like null for text filters, so a cleared form field adds
            // no condition.
            if((s.cognome != null) && (!s.cognome.equals(""))){
                like('cognome','%'+s.cognome.toUpperCase()+'%')
            }
            if((s.nome != null) && (!s.nome.equals(""))){
                like('nome',s.nome.toUpperCase()+'%')
            }
            if((s.id != null)){
                eq('id',s.id)
            }
            if((s.sesso != null)){
                eq('sesso',s.sesso)
            }
            if((s.tipoSoggetto != null)){
                eq('tipoSoggetto',s.tipoSoggetto)
            }
            if((s.dal != null)){
                eq('dal',s.dal)
            }
            if((s.al != null)){
                eq('al',s.al)
            }
            if((s.codiceFiscale != null) && (!s.codiceFiscale.equals(""))){
                like('codiceFiscale','%'+s.codiceFiscale.toUpperCase()+'%')
            }
            if((s.partitaIva != null) && (!s.partitaIva.equals(""))){
                // Partita IVA is not upper-cased, so the pattern uses the input exactly as typed.
                like('partitaIva','%'+s.partitaIva+'%')
            }
            if((s.partitaIvaCee != null) && (!s.partitaIvaCee.equals(""))){
                like('partitaIvaCee','%'+s.partitaIvaCee.toUpperCase()+'%')
            }
            if((s.codiceFiscaleEstero != null) && (!s.codiceFiscaleEstero.equals(""))){
                like('codiceFiscaleEstero','%'+s.codiceFiscaleEstero.toUpperCase()+'%')
            }
            if((s.dataNascita != null)){
                eq('dataNascita',s.dataNascita)
            }
            if((s.luogoNascita != null)){
                eq('luogoNascita',s.luogoNascita)
            }
            if((s.comuneNascita != null)){
                eq('comuneNascita',s.comuneNascita)
            }
            if((s.provinciaNascita != null)){
                eq('provinciaNascita',s.provinciaNascita)
            }
            if((s.indirizzoResidenza != null) && (!s.indirizzoResidenza.equals(""))){
                // Residence address is an exact match on the upper-cased value, not a contains
                // search.
                eq('indirizzoResidenza',s.indirizzoResidenza.toUpperCase())
            }
            if((s.comuneResidenza != null)){
                eq('comuneResidenza',s.comuneResidenza)
            }
            if((s.provinciaResidenza != null)){
                eq('provinciaResidenza',s.provinciaResidenza)
            }
            if((s.telefonoResidenza != null)){
                eq('telefonoResidenza',s.telefonoResidenza)
            }
            if((s.faxResidenza != null)){
                eq('faxResidenza',s.faxResidenza)
            }
            // The null-safe call makes this condition skip only null. An empty string still adds
            // an equality on '' here, which is not the case for the residence address.
            if((s.indirizzoDomicilio?.toUpperCase() != null)){
                eq('indirizzoDomicilio',s.indirizzoDomicilio.toUpperCase())
            }
            if((s.comuneDomicilio != null)){
                eq('comuneDomicilio',s.comuneDomicilio)
            }
            if((s.provinciaDomicilio != null)){
                eq('provinciaDomicilio',s.provinciaDomicilio)
            }
            if((s.telefonoDomicilio != null)){
                eq('telefonoDomicilio',s.telefonoDomicilio)
            }
            if((s.faxDomicilio != null)){
                eq('faxDomicilio',s.faxDomicilio)
            }
        }
    }

    /**
     * Same filter rules as contaSoggetti, returned as one page. activePage is zero-based: pageSize
     * 10 with activePage 2 gives offset 20, that is rows 21 to 30.
     */
    List cercaSoggetti(activePage, pageSize, As4SoggettoCorrente s){

        def soggListCorrente = As4SoggettoCorrente.createCriteria().list(max: pageSize, offset: pageSize * activePage) {

            // la chiave di ricerca è l'id e non il ni
            if((s.id != null)){
                eq('id',s.id)
            }
            if((s.cognome != null) && (!s.cognome.equals(""))){
                like('cognome','%'+s.cognome.toUpperCase()+'%')
            }
            if((s.nome != null) && (!s.nome.equals(""))){
                like('nome',s.nome.toUpperCase()+'%')
            }
            if((s.id != null)){
                eq('id',s.id)
            }
            if((s.sesso != null)){
                eq('sesso',s.sesso)
            }
            if((s.tipoSoggetto != null)){
                eq('tipoSoggetto',s.tipoSoggetto)
            }
            if((s.dal != null)){
                eq('dal',s.dal)
            }
            if((s.al != null)){
                eq('al',s.al)
            }
            if((s.codiceFiscale != null) && (!s.codiceFiscale.equals(""))){
                like('codiceFiscale','%'+s.codiceFiscale.toUpperCase()+'%')
            }
            if((s.partitaIva != null) && (!s.partitaIva.equals(""))){
                like('partitaIva','%'+s.partitaIva+'%')
            }
            if((s.partitaIvaCee != null) && (!s.partitaIvaCee.equals(""))){
                like('partitaIvaCee','%'+s.partitaIvaCee.toUpperCase()+'%')
            }
            if((s.codiceFiscaleEstero != null) && (!s.codiceFiscaleEstero.equals(""))){
                like('codiceFiscaleEstero','%'+s.codiceFiscaleEstero.toUpperCase()+'%')
            }
            if((s.dataNascita != null)){
                eq('dataNascita',s.dataNascita)
            }
            if((s.luogoNascita != null)){
                eq('luogoNascita',s.luogoNascita)
            }
            if((s.comuneNascita != null)){
                eq('comuneNascita',s.comuneNascita)
            }
            if((s.provinciaNascita != null)){
                eq('provinciaNascita',s.provinciaNascita)
            }
            if((s.indirizzoResidenza != null) && (!s.indirizzoResidenza.equals(""))){
                eq('indirizzoResidenza',s.indirizzoResidenza.toUpperCase())
            }
            if((s.comuneResidenza != null)){
                eq('comuneResidenza',s.comuneResidenza)
            }
            if((s.provinciaResidenza != null)){
                eq('provinciaResidenza',s.provinciaResidenza)
            }
            if((s.telefonoResidenza != null)){
                eq('telefonoResidenza',s.telefonoResidenza)
            }
            if((s.faxResidenza != null)){
                eq('faxResidenza',s.faxResidenza)
            }
            if((s.indirizzoDomicilio != null)){
                eq('indirizzoDomicilio',s.indirizzoDomicilio.toUpperCase())
            }
            if((s.comuneDomicilio != null)){
                eq('comuneDomicilio',s.comuneDomicilio)
            }
            if((s.provinciaDomicilio != null)){
                eq('provinciaDomicilio',s.provinciaDomicilio)
            }
            if((s.telefonoDomicilio != null)){
                eq('telefonoDomicilio',s.telefonoDomicilio)
            }
            if((s.faxDomicilio != null)){
                eq('faxDomicilio',s.faxDomicilio)
            }

            // A full deterministic order is needed for offset paging; otherwise pages could
            // overlap or skip rows. dal comes last so that versions sharing the same name and id
            // sort by start date.
            order('cognome','asc')
            order('nome','asc')
            order('id','asc')
            order('dal','asc')
        }

        return soggListCorrente
    }

    /**
     * Count over the historical subject entity, keyed by ni rather than id. It uses the same null
     * and empty-string skipping as the current-subject count, so every version of a subject can
     * match.
     */
    Long contaSoggettiStorici(As4Soggetto s) {

        return As4Soggetto.createCriteria().count() {

            if((s.ni != null)){
                eq('ni',s.ni)
            }
            if((s.cognome != null) && (!s.cognome.equals(""))){
                like('cognome','%'+s.cognome.toUpperCase()+'%')
            }
            if((s.nome != null) && (!s.nome.equals(""))){
                like('nome',s.nome.toUpperCase()+'%')
            }
            if((s.sesso != null)){
                eq('sesso',s.sesso)
            }
            if((s.tipoSoggetto != null)){
                eq('tipoSoggetto',s.tipoSoggetto)
            }
            if((s.dal != null)){
                eq('dal',s.dal)
            }
            if((s.al != null)){
                eq('al',s.al)
            }
            if((s.codiceFiscale != null) && (!s.codiceFiscale.equals(""))){
                like('codiceFiscale','%'+s.codiceFiscale.toUpperCase()+'%')
            }
            if((s.partitaIva != null) && (!s.partitaIva.equals(""))){
                like('partitaIva','%'+s.partitaIva+'%')
            }
            if((s.partitaIvaCee != null) && (!s.partitaIvaCee.equals(""))){
                like('partitaIvaCee','%'+s.partitaIvaCee+'%')
            }
            if((s.codiceFiscaleEstero != null) && (!s.codiceFiscaleEstero.equals(""))){
                like('codiceFiscaleEstero','%'+s.codiceFiscaleEstero.toUpperCase()+'%')
            }
            if((s.dataNascita != null)){
                eq('dataNascita',s.dataNascita)
            }
            if((s.luogoNascita != null)){
                eq('luogoNascita',s.luogoNascita)
            }
            if((s.comuneNascita != null)){
                eq('comuneNascita',s.comuneNascita)
            }
            if((s.provinciaNascita != null)){
                eq('provinciaNascita',s.provinciaNascita)
            }
            if((s.indirizzoResidenza != null) && (!s.indirizzoResidenza.equals(""))){
                eq('indirizzoResidenza',s.indirizzoResidenza.toUpperCase())
            }
            if((s.comuneResidenza != null)){
                eq('comuneResidenza',s.comuneResidenza)
            }
            if((s.provinciaResidenza != null)){
                eq('provinciaResidenza',s.provinciaResidenza)
            }
            if((s.telefonoResidenza != null)){
                eq('telefonoResidenza',s.telefonoResidenza)
            }
            if((s.faxResidenza != null)){
                eq('faxResidenza',s.faxResidenza)
            }
            if((s.indirizzoDomicilio?.toUpperCase() != null)){
                eq('indirizzoDomicilio',s.indirizzoDomicilio.toUpperCase())
            }
            if((s.comuneDomicilio != null)){
                eq('comuneDomicilio',s.comuneDomicilio)
            }
            if((s.provinciaDomicilio != null)){
                eq('provinciaDomicilio',s.provinciaDomicilio)
            }
            if((s.telefonoDomicilio != null)){
                eq('telefonoDomicilio',s.telefonoDomicilio)
            }
            if((s.faxDomicilio != null)){
                eq('faxDomicilio',s.faxDomicilio)
            }
        }
    }

    /**
     * Page of historical versions matching the example. Offset is pageSize times the zero-based
     * activePage, and results are ordered by name, ni, then dal so that the versions of one ni
     * appear together in date order.
     */
    List cercaSoggettiStorici(activePage, pageSize, As4Soggetto s){

        def soggList = As4Soggetto.createCriteria().list(max: pageSize, offset: pageSize * activePage) {

            if((s.ni != null)){
                eq('ni',s.ni)
            }
            if((s.cognome != null) && (!s.cognome.equals(""))){
                like('cognome','%'+s.cognome.toUpperCase()+'%')
            }
            if((s.nome != null) && (!s.nome.equals(""))){
                like('nome',s.nome.toUpperCase()+'%')
            }
            if((s.sesso != null)){
                eq('sesso',s.sesso)
            }
            if((s.tipoSoggetto != null)){
                eq('tipoSoggetto',s.tipoSoggetto)
            }
            if((s.dal != null)){
                eq('dal',s.dal)
            }
            if((s.al != null)){
                eq('al',s.al)
            }
            if((s.codiceFiscale != null) && (!s.codiceFiscale.equals(""))){
                like('codiceFiscale','%'+s.codiceFiscale.toUpperCase()+'%')
            }
            if((s.partitaIva != null) && (!s.partitaIva.equals(""))){
                like('partitaIva','%'+s.partitaIva+'%')
            }
            if((s.partitaIvaCee != null) && (!s.partitaIvaCee.equals(""))){
                like('partitaIvaCee','%'+s.partitaIvaCee+'%')
            }
            if((s.codiceFiscaleEstero != null) && (!s.codiceFiscaleEstero.equals(""))){
                like('codiceFiscaleEstero','%'+s.codiceFiscaleEstero.toUpperCase()+'%')
            }
            if((s.dataNascita != null)){
                eq('dataNascita',s.dataNascita)
            }
            if((s.luogoNascita != null)){
                eq('luogoNascita',s.luogoNascita)
            }
            if((s.comuneNascita != null)){
                eq('comuneNascita',s.comuneNascita)
            }
            if((s.provinciaNascita != null)){
                eq('provinciaNascita',s.provinciaNascita)
            }
            if((s.indirizzoResidenza != null) && (!s.indirizzoResidenza.equals(""))){
                eq('indirizzoResidenza',s.indirizzoResidenza.toUpperCase())
            }
            if((s.comuneResidenza != null)){
                eq('comuneResidenza',s.comuneResidenza)
            }
            if((s.provinciaResidenza != null)){
                eq('provinciaResidenza',s.provinciaResidenza)
            }
            if((s.telefonoResidenza != null)){
                eq('telefonoResidenza',s.telefonoResidenza)
            }
            if((s.faxResidenza != null)){
                eq('faxResidenza',s.faxResidenza)
            }
            if((s.indirizzoDomicilio != null)){
                eq('indirizzoDomicilio',s.indirizzoDomicilio.toUpperCase())
            }
            if((s.comuneDomicilio != null)){
                eq('comuneDomicilio',s.comuneDomicilio)
            }
            if((s.provinciaDomicilio != null)){
                eq('provinciaDomicilio',s.provinciaDomicilio)
            }
            if((s.telefonoDomicilio != null)){
                eq('telefonoDomicilio',s.telefonoDomicilio)
            }
            if((s.faxDomicilio != null)){
                eq('faxDomicilio',s.faxDomicilio)
            }
            order('cognome','asc')
            order('nome','asc')
            order('ni','asc')
            order('dal','asc')
        }

        return soggList
    }

    /**
     * Normalises the free-text fields in place before saving. Null fields stay null through the
     * safe-navigation calls. Tax identifiers other than codiceFiscale and codiceFiscaleEstero are
     * left untouched.
     */
    void toUpper(As4SoggettoCorrente soggetto){

        soggetto.cognome = soggetto.cognome?.toUpperCase()
        soggetto.nome = soggetto.nome?.toUpperCase()
        soggetto.indirizzoWeb = soggetto.indirizzoWeb?.toUpperCase()
        soggetto.codiceFiscale = soggetto.codiceFiscale?.toUpperCase()
        soggetto.codiceFiscaleEstero = soggetto.codiceFiscaleEstero?.toUpperCase()
        soggetto.indirizzoResidenza = soggetto.indirizzoResidenza?.toUpperCase()
        soggetto.presso = soggetto.presso?.toUpperCase()
        soggetto.indirizzoDomicilio = soggetto.indirizzoDomicilio?.toUpperCase()
    }

    /**
     * Builds a new, unsaved subject pre-filled from the stored one, as the starting point for a
     * new version. The copy has no id. Its dal is set to now, its updating user is the logged-in
     * user, and its dataAggiornamento is carried over from the source. An unknown id leaves s
     * null, and the first field read throws.
     */
    As4SoggettoCorrente inizializzaSoggetto(long idSoggetto){

        As4SoggettoCorrente s = As4SoggettoCorrente.get(idSoggetto)
        As4SoggettoCorrente soggetto = new As4SoggettoCorrente()

        soggetto.cognome = s.cognome?.toUpperCase()
        soggetto.nome = s.nome?.toUpperCase()
        soggetto.sesso = s.sesso
        soggetto.tipoSoggetto = s.tipoSoggetto
        soggetto.dal = new Date()
        soggetto.indirizzoWeb = s.indirizzoWeb?.toUpperCase()
        soggetto.codiceFiscale = s.codiceFiscale?.toUpperCase()
        soggetto.codiceFiscaleEstero = s.codiceFiscaleEstero?.toUpperCase()
        soggetto.partitaIva = s.partitaIva
        soggetto.dataNascita = s.dataNascita
        soggetto.luogoNascita = s.luogoNascita
        soggetto.comuneNascita = s.comuneNascita
        soggetto.provinciaNascita = s.provinciaNascita
        soggetto.indirizzoResidenza = s.indirizzoResidenza?.toUpperCase()
        soggetto.comuneResidenza = s.comuneResidenza
        soggetto.capResidenza = s.capResidenza
        soggetto.provinciaResidenza = s.provinciaResidenza
        soggetto.telefonoResidenza = s.telefonoResidenza
        soggetto.faxResidenza = s.faxResidenza
        soggetto.presso = s.presso?.toUpperCase()
        soggetto.indirizzoDomicilio = s.indirizzoDomicilio?.toUpperCase()
        soggetto.comuneDomicilio = s.comuneDomicilio
        soggetto.capDomicilio = s.capDomicilio
        soggetto.provinciaDomicilio = s.provinciaDomicilio
        soggetto.telefonoDomicilio = s.telefonoDomicilio
        soggetto.faxDomicilio = s.faxDomicilio
        soggetto.utenteAggiornamento = springSecurityService.currentUser
        soggetto.dataAggiornamento = s.dataAggiornamento

        return soggetto
    }

    /**
     * Both filters are optional. tipoSoggetto is an exact match on its upper-cased value and
     * descrizione is an upper-cased prefix. An empty map returns every type, in no set order.
     */
    List<As4TipoSoggetto> ricercaTSFiltri(Map filtri) {
        return As4TipoSoggetto.createCriteria().list{
            if(filtri.tipoSoggetto!=null){
                eq("tipoSoggetto",filtri.tipoSoggetto?.toUpperCase())
            }

            if (filtri.descrizione!=null) {
                like("descrizione",filtri.descrizione?.toUpperCase()+"%")
            }
        }
    }

    /**
     * importanza is coerced with "as Long", so a string such as "3" from a form still compares as
     * a number. The text filters are upper-cased, with descrizione and tipoSpedizione matched as
     * prefixes.
     */
    List<As4TipoContatto> ricercaTCFiltri(Map filtri) {
        return As4TipoContatto.createCriteria().list{

            if (filtri.descrizione!=null) {
                like("descrizione",filtri.descrizione.toUpperCase()+"%")
            }
            if (filtri.unico!=null) {
                eq("unico",filtri.unico.toUpperCase())
            }
            if (filtri.importanza!=null) {
                eq("importanza",filtri.importanza as Long)
            }
            if (filtri.tipoSpedizione!=null) {
                like("tipoSpedizione",filtri.tipoSpedizione.toUpperCase()+"%")
            }
        }
    }

    /**
     * Same rules as the contact-type filter, without tipoSpedizione.
     */
    List<As4TipoRecapito> ricercaTRFiltri(Map filtri) {
        return As4TipoRecapito.createCriteria().list{

            if (filtri.descrizione!=null) {
                like("descrizione",filtri.descrizione.toUpperCase()+"%")
            }
            if (filtri.unico!=null) {
                eq("unico",filtri.unico.toUpperCase())
            }
            if (filtri.importanza!=null) {
                eq("importanza",filtri.importanza as Long)
            }
        }
    }

    /**
     * Counts municipalities for the paging of caricaComuni, using the same filter split. Both
     * associations are left-joined so the aliases can be filtered. A comune with no stato row
     * fails both id comparisons and is never counted.
     */
    int contaComuni(Map filtri) {

        return Ad4Comune.createCriteria().count{

            createAlias("provincia","p", CriteriaSpecification.LEFT_JOIN)
            createAlias("stato","s", CriteriaSpecification.LEFT_JOIN)

            // Groovy truth: a missing, null or false estero flag takes the else branch, which
            // restricts by stato id up to 200 and filters by province. A truthy flag filters by
            // stato instead.
            if(filtri.estero){
                gt("s.id",200l)
                if (filtri.statoSelezionato!=null) {
                    like("s.denominazione",filtri.statoSelezionato.toUpperCase()+"%")
                }
            }
            else{
                le("s.id",200l)
                if (filtri.provinciaSelezionata!=null) {
                    like("p.denominazione",filtri.provinciaSelezionata.toUpperCase()+"%")
                }
            }

            if (filtri.comuneFiltro!=null) {
                like("denominazione",filtri.comuneFiltro.toUpperCase()+"%")
            }

            order("denominazione","asc")
        }
    }

    /**
     * Loads one page of municipalities with the same stato and province split as contaComuni, plus
     * an optional validity date. The HQL is built up as text, but user input reaches it only
     * through named parameters. With modalita 'A' and a birth date, it keeps comuni not suppressed
     * before that date. With 'R' it keeps those still active today. Any other value adds no date
     * condition, and a null modalita throws.
     */
    List<Ad4Comune> caricaComuni(int pageSize, int activePage, Map filtri, String modalita) {

        Date maxData = DateUtils.truncate (new Date ("12/31/4000"), Calendar.DATE)
        Date oggi = DateUtils.truncate (new Date (), Calendar.DATE)

        Map mapParametri = [:]
        // The string ends with "where" because the stato condition below is always added first and
        // needs no leading "and". Every later clause then starts with " and ".
        String query = """
		from 	Ad4Comune		c
				left join fetch c.provincia
				left join fetch c.stato
				where """
        //filtro su stato e provincia
        if(filtri.estero){
            query += " c.stato.id > 200 "
            if (filtri.statoSelezionato!=null) {
                mapParametri.put("statoSelezionato",filtri.statoSelezionato.toUpperCase()+"%")
                query += " and c.stato.denominazione like :statoSelezionato "
            }
        }
        else{
            query += " c.stato.id <= 200 "
            if (filtri.provinciaSelezionata!=null) {
                mapParametri.put("provinciaSelezionata",filtri.provinciaSelezionata.toUpperCase()+"%")
                query += " and c.provincia.denominazione like :provinciaSelezionata "
            }
        }

        //campo ricerca comune
        if (filtri.comuneFiltro!=null) {
            mapParametri.put("comuneFiltro",filtri.comuneFiltro.toUpperCase()+"%")
            query += " and c.denominazione like :comuneFiltro "
        }

        //ricerca dei comuni non soppressi alla data di nascita
        if (filtri.dataNascita != null && modalita.equals('A')) {
            mapParametri.put("maxData",maxData)
            mapParametri.put("dataNascita",filtri.dataNascita)
            query += " and (coalesce(c.dataSoppressione, :maxData)) >= :dataNascita "
        }
        else if(modalita.equals('R')){
            mapParametri.put("maxData",maxData)
            mapParametri.put("oggi",oggi)
            query += " and (coalesce(c.dataSoppressione, :maxData)) >=  :oggi"
        }

        query += " order by c.denominazione asc"
        // Paging is passed as executeQuery options, so Hibernate applies max and offset rather
        // than slicing in memory.
        return Ad4Comune.executeQuery(query, mapParametri, [max: pageSize, offset: pageSize * activePage])
    }


    //*******************************Omonimie***************************

    List searchOmonimieOmocodie(Map filtri){

        // Finds existing current subjects that may be the same person or company as the one being
        // entered. For 'PF', or a null categoria, a subject matches if its codiceFiscale or
        // partitaIva equals the given one, and its cognome and, when given, its nome also match.
        // Without any code, it matches on cognome alone plus nome, or a null nome. For example,
        // cognome "rossi" with no nome and no codes finds rows with cognome ROSSI and null nome.
        As4SoggettoCorrente.createCriteria().list(){

            // In Groovy, calling equals on a null categoria returns false instead of throwing, so
            // the explicit null test is what sends null to the person branch. cognome must be
            // present here, or toUpperCase throws.
            if(filtri.categoria.equals('PF') || filtri.categoria == null){

                if( filtri.codiceFiscale != null || filtri.partitaIva != null){
                    // The or block only groups the two code equalities; the cognome and nome
                    // conditions after it are ANDed with the whole group.
                    or{
                        if(filtri.codiceFiscale != null)
                            eq("codiceFiscale",filtri.codiceFiscale.toUpperCase())

                        if(filtri.partitaIva != null)
                            eq("partitaIva",filtri.partitaIva)

                    }
                    eq("cognome",filtri.cognome.toUpperCase())

                    if(filtri.nome != null)
                        eq("nome",filtri.nome.toUpperCase())
                }
                else if( filtri.codiceFiscale == null && filtri.partitaIva == null){
                    eq("cognome",filtri.cognome.toUpperCase())

                    if(filtri.nome != null)
                        eq("nome",filtri.nome.toUpperCase())
                    else
                        isNull("nome")
                }
            }
            else if(filtri.categoria.equals('PG')){
                // For 'PG' only the tax codes are compared. With neither one given, no condition
                // is added and every current subject matches.
                if( filtri.codiceFiscale != null || filtri.partitaIva != null){
                    or{
                        if(filtri.codiceFiscale != null)
                            eq("codiceFiscale",filtri.codiceFiscale.toUpperCase())

                        if(filtri.partitaIva != null)
                            eq("partitaIva",filtri.partitaIva)
                    }
                }
            }
        }
    }

    /**
     * Count counterpart of searchOmonimieOmocodie: 'PF' or a null categoria takes the person branch.
     */
    def countOmonimieOmocodie(Map filtri){

        return As4SoggettoCorrente.createCriteria().count(){

            if(filtri.categoria.equals('PF') || filtri.categoria == null){

                if( filtri.codiceFiscale != null || filtri.partitaIva != null){
                    or{
                        if(filtri.codiceFiscale != null)
                            eq("codiceFiscale",filtri.codiceFiscale.toUpperCase())
                        if(filtri.partitaIva != null)
                            eq("partitaIva",filtri.partitaIva)
                    }

                    eq("cognome",filtri.cognome.toUpperCase())

                    if(filtri.nome != null)
                        eq("nome",filtri.nome.toUpperCase())
                }
                else if( filtri.codiceFiscale == null && filtri.partitaIva == null){
                    eq("cognome",filtri.cognome.toUpperCase())
                    if(filtri.nome != null)
                        eq("nome",filtri.nome.toUpperCase())
                    else
                        isNull("nome")
                }
            }
            else if(filtri.categoria.equals('PG')){
                if( filtri.codiceFiscale != null || filtri.partitaIva != null){
                    or{
                        if(filtri.codiceFiscale != null)
                            eq("codiceFiscale",filtri.codiceFiscale.toUpperCase())
                        if(filtri.partitaIva != null)
                            eq("partitaIva",filtri.partitaIva)
                    }
                }
            }
        }
    }

    //****************************************************************************

    List<As4Contatto> findContatti(Long idRecapito, String filtro, boolean modificati, List idListModificati) {
        Date maxData = DateUtils.truncate (new Date ("12/31/4000"), Calendar.DATE)
        Date oggi =DateUtils.truncate (new Date (), Calendar.DATE)
        Long maxImportanza = 99

        String query = """
		from 	As4Contatto 		c
				left join fetch c.recapito
				left join fetch c.tipoContatto
		where 	c.recapito.id = :idRecapito and (c.dal <= :oggi or c.dal >= :oggi) and (coalesce(c.al, :maxData)) >= :oggi """

        // maxImportanza is always bound because the order by clause always uses it, whatever
        // branch is taken.
        Map mapParametri = ["idRecapito":idRecapito,"oggi":oggi,"maxData":maxData,"maxImportanza":maxImportanza]

        if(modificati){
            query = query + "and c.id not in :idListModificati "
            mapParametri.put("idListModificati",idListModificati)
        }

        if(filtro != null){
            // The wildcard is added before upper-casing, so the filter is a case-folded prefix
            // match. Stored values match only if they are stored in upper case.
            mapParametri.put("filtro",(filtro+"%").toUpperCase())

            query = query +
                    "and (c.tipoContatto.descrizione like :filtro or c.valore like :filtro)"+
                    "\n		order by (coalesce(c.importanza, :maxImportanza)) asc, c.dal desc"
        }
        else{
            query = query + "order by (coalesce(c.importanza, :maxImportanza)) asc, c.dal desc"
        }

        return As4Contatto.executeQuery(query, mapParametri)
    }

    /**
     * Addresses of one subject, by ni, whose al is unset or not before today, with their type and
     * place associations fetched in the same query. They are grouped by type id, then ordered by
     * importanza (null counted as 99) and newest dal first.
     */
    List<As4Recapito> findRecapiti(Long idSoggetto, Date dalSoggetto) {
        Date maxData = DateUtils.truncate (new Date ("12/31/4000"), Calendar.DATE)
        Date oggi =DateUtils.truncate (new Date (), Calendar.DATE)
        Long maxImportanza = 99

        return As4Recapito.executeQuery("""
		from 	As4Recapito 		rc
				left join fetch rc.tipoRecapito
				left join fetch rc.comune
				left join fetch rc.provincia
				left join fetch rc.stato
		where 	rc.ni = :idSoggetto and (coalesce(rc.al, :maxData)) >= :oggi
		order by rc.tipoRecapito.id asc, (coalesce(rc.importanza, :maxImportanza)) asc, rc.dal desc""", ["idSoggetto":idSoggetto,"maxData":maxData,"maxImportanza":maxImportanza,"oggi":oggi])
    }

    /**
     * Latest version of a subject's registry record: the not exists clause keeps only the row with
     * no later dal for the same ni. Indexing an empty Groovy list returns null, so an unknown ni
     * yields null rather than an exception.
     */
    As4Anagrafica findAnagrafica(Long idSoggetto){
        def anag = As4Anagrafica.executeQuery("""
	  from 	As4Anagrafica 		a
	        left join fetch a.provinciaNas as p
			left join fetch a.comuneNas as c
			left join fetch a.statoNas as s
			left join fetch a.tipoSoggetto as ts
	 where 	a.ni = :idSoggetto and
	 not exists (from As4Anagrafica an where a.ni = an.ni and a.dal < an.dal)""", ["idSoggetto":idSoggetto])

        return anag[0]
    }

    /**
     * Version valid today, meaning dal on or before today and al unset or on or after today. If
     * several versions overlap today, the first one returned is used. With none, the result is
     * null.
     */
    As4Anagrafica findAnagraficaAdOggi(Long idSoggetto){
        Date maxData = DateUtils.truncate (new Date ("12/31/4000"), Calendar.DATE)
        Date oggi =DateUtils.truncate (new Date (), Calendar.DATE)

        def anag = As4Anagrafica.executeQuery("""
	  from 	As4Anagrafica 		a
			left join fetch a.provinciaNas as p
			left join fetch a.comuneNas as c
			left join fetch a.tipoSoggetto as ts
	 where 	a.ni = :idSoggetto and a.dal <= :oggi and (coalesce(a.al, :maxData)) >= :oggi""", ["idSoggetto":idSoggetto,"oggi":oggi,"maxData":maxData])

        return anag[0]
    }

    /**
     * restituisce la stringa dei campi modificabili dall'utente
     */
    String gestisciCompetenze(String tabella, String progetto, String competenza, String competenzaEsclusiva, String utente, String ruolo, long idSoggetto){

        String editableFields = null
        Sql sql = new Sql (dataSource)

        // Each inline -- comment runs only to the following \n. The explicit newlines are what
        // keep the next comma and placeholder live SQL; without them, the rest of the call would
        // be commented out.
        sql.call('{? = call as4_anagrafici_pkg.get_is_modificabile(\n' +
                '                  ?  \t --p_tabella                    --IN varchar2,\n' +
                '                 ,? \t --p_competenza                 --IN anagrafici.competenza%TYPE,\n' +
                '                 ,? \t --p_competenza_esclusiva       --IN anagrafici.competenza_esclusiva%TYPE,\n' +
                '                 ,? \t --p_competenza_old             --IN anagrafici.competenza%TYPE,\n' +
                '                 ,?      --p_competenza_esclusiva_old   --IN anagrafici.competenza_esclusiva%TYPE,\n' +
                '                 ,?      --p_utente_agg                 --IN varchar2,\n' +
                '                 ,?      --p_ruolo_accesso              --IN varchar2,\n' +
                '                 ,?      --p_id_record                  --IN number\n' +
                '            ) }', [
                Sql.VARCHAR,
                tabella, //tabella
                progetto,
                null,
                competenza,
                competenzaEsclusiva,
                utente,//utente
                ruolo, //ruolo corrente
                idSoggetto //idSoggetto
        ]) {
            result ->
                editableFields = result
                return result

        }

        return editableFields
    }

    //*******************************Storico***************************

    String getStorico(Long ni, String tipoStorico){

        String xml = null
        Sql sql = new Sql (dataSource)
        String query = null

        if(tipoStorico.equals("ANAGRAFICI")){
            query = '{? = call as4_anagrafici_pkg.ESTRAI_STORICO(?) }'
        }
        else if(tipoStorico.equals("RECAPITI")){
            query = '{? = call as4_recapiti_pkg.ESTRAI_STORICO(?) }'
        }
        else if(tipoStorico.equals("CONTATTI")){
            query = '{? = call as4_contatti_pkg.ESTRAI_STORICO(?) }'
        }

        sql.call(query, [
                Sql.CLOB,
                ni
        ]) {
            // The CLOB is read inside the closure while the statement is still open; after
            // sql.call returns, the locator may no longer be readable.
            Clob result -> xml = result.getCharacterStream().text
                return xml
        }

        return xml
    }

    //*******************************VersioneStampata***************************

    String getVersione(){

        InputStream inputStream = applicationContext.getBean(ServletContext).getResourceAsStream("META-INF/MANIFEST.MF")

        if (inputStream == null)
            return "SVILUPPO"
        inputStream.close()
        // Each (.)+ needs at least one character, so the artifact name must appear strictly inside
        // the URL, not at either end.
        final String TITLE_REGEX = "(.)+(finmatica-anagrafe-soggetti-zk)(.)+"

        Enumeration resources = this.getClass().getClassLoader().getResources("META-INF/MANIFEST.MF")

        while (resources.hasMoreElements()) {
            URL url = null
            Manifest manifest

            try {
                url = resources.nextElement()
                log.info("NOME: " + url.toString())
                if (url == null)
                    return "SVILUPPO"

                if (url.toString().matches(TITLE_REGEX)) {
                    manifest = url.withInputStream { new Manifest(it) }
                    return manifest.getMainAttributes().getValue("Specification-Version")
                }
            } catch (IOException e) {
            }
        }
        return null
    }

    /**
     * Same manifest search as getVersione, returning Build-Number. Here a servlet context without
     * a manifest yields an empty string instead of "SVILUPPO".
     */
    String getBuildNumber(){

        InputStream inputStream = applicationContext.getBean(ServletContext).getResourceAsStream("META-INF/MANIFEST.MF")
        if (inputStream == null){
            return ""
        }
        inputStream.close()
        final String TITLE_REGEX = "(.)+(finmatica-anagrafe-soggetti-zk)(.)+"

        Enumeration resources = this.getClass().getClassLoader().getResources("META-INF/MANIFEST.MF")
        while (resources.hasMoreElements()) {

            URL url = null
            Manifest manifest

            try {

                url = resources.nextElement()
                log.info("NOME: " + url.toString())
                if (url == null){
                    return "SVILUPPO"
                }

                if (url.toString().matches(TITLE_REGEX)) {
                    manifest = url.withInputStream { new Manifest(it) }
                    return manifest.getMainAttributes().getValue("Build-Number")
                }
            }catch (IOException e){}
        }
        return null
    }

    /**
     * Same manifest search again, returning Build-Time, with an empty string when the servlet
     * context has no manifest.
     */
    String getBuildTime(){

        InputStream inputStream = applicationContext.getBean(ServletContext).getResourceAsStream("META-INF/MANIFEST.MF")
        if (inputStream == null){
            return ""
        }
        inputStream.close()
        final String TITLE_REGEX = "(.)+(finmatica-anagrafe-soggetti-zk)(.)+"

        Enumeration resources = this.getClass().getClassLoader().getResources("META-INF/MANIFEST.MF")
        while (resources.hasMoreElements()) {

            URL url = null
            Manifest manifest

            try {

                url = resources.nextElement()
                log.info("NOME: " + url.toString())
                if (url == null){
                    return "SVILUPPO"
                }

                if (url.toString().matches(TITLE_REGEX)) {
                    manifest = url.withInputStream { new Manifest(it) }
                    return manifest.getMainAttributes().getValue("Build-Time")
                }
            }catch (IOException e){}
        }
        return null
    }

    /**
     * valore is bound directly as the like pattern, so the caller must supply any wildcard and
     * upper-casing. With a birth date, only comuni not suppressed before that date are kept, and a
     * null suppression date counts as far-future.
     */
    List<Ad4Comune> getComuniNascita(String valore, Date dataNascita, Map filtri){

        Date maxData = DateUtils.truncate (new Date ("12/31/4000"), Calendar.DATE)

        String query = """
		from 	Ad4Comune		c
				left join fetch c.provincia
		where 	c.denominazione like :valore"""

        Map mapParametri = ["valore":valore]

        if (dataNascita != null){
            mapParametri.put("maxData",maxData)
            mapParametri.put("dataNascita",dataNascita)
            query += " and (coalesce(c.dataSoppressione, :maxData)) >=  :dataNascita"
        }

        return Ad4Comune.executeQuery(query, mapParametri)
    }

    /**
     * Same pattern rule as getComuniNascita, but it always keeps only comuni still active today,
     * for use on current addresses.
     */
    List<Ad4Comune> getComuniRecapiti(String valore){

        Date maxData = DateUtils.truncate (new Date ("12/31/4000"), Calendar.DATE)
        Date oggi =DateUtils.truncate (new Date (), Calendar.DATE)

        String query = """
		from 	Ad4Comune		c
				left join fetch c.provincia
		where 	c.denominazione like :valore and (coalesce(c.dataSoppressione, :maxData)) >=  :oggi"""

        Map mapParametri = ["valore":valore,"maxData":maxData,"oggi":oggi]

        return Ad4Comune.executeQuery(query, mapParametri)
    }

}
