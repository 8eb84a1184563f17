/*
 * ZK MVVM view model for a dialog that creates or edits one of three dictionary records: subject
 * type, address type or contact type. init reads the kind ('tipo') and the mode ('W' for a new
 * record, 'U' for an edit) from the execution arguments. It then builds or loads the matching
 * record and raises the flag that shows its form. onSalva goes through the same kind and mode
 * pairs, checks the required fields, and hands the record to As4DizionariService. It then closes
 * the window through onChiudi. Only one of the three records is set per window; a kind and mode
 * pair that matches no branch leaves all three null and every flag false.
 */
package it.belvafen.as4.dizionari

import it.belvafen.as4.anagrafica.As4AnagraficaService
import it.belvafen.as4.anagrafica.As4DizionariService

import org.zkoss.bind.annotation.Command
import org.zkoss.bind.annotation.ContextParam
import org.zkoss.bind.annotation.ContextType
import org.zkoss.bind.annotation.ExecutionArgParam
import org.zkoss.bind.annotation.Init
import org.zkoss.zk.ui.event.Events
import org.zkoss.zk.ui.select.annotation.VariableResolver
import org.zkoss.zk.ui.select.annotation.WireVariable
import org.zkoss.zkplus.spring.DelegatingVariableResolver
import org.zkoss.zul.Messagebox
import org.zkoss.zul.Window

@VariableResolver(DelegatingVariableResolver)
class GestisciDizionariViewModel {

    Window window
    String tipologia   // tipoSoggetto | tipoRecapito | tipoContatto
    String title
    String mode

    /**
     * init sets at most one of these flags to true, matching the record it prepared, so only that
     * record's fields are shown.
     */
    boolean visualizzaTipiSoggetto = false
    boolean visualizzaTipiRecapito = false
    boolean visualizzaTipiContatto = false

    As4TipoSoggetto tipoSoggetto
    As4TipoRecapito tipoRecapito
    As4TipoContatto tipoContatto

    List<String> unicoList = ['SI', 'NO']
    List<String> tipoSpedizioneList = ['', 'FAX', 'MAIL', 'SMS']
    List<String> categorieList = ['PF', 'PG']

    @WireVariable
    As4DizionariService as4DizionariService

    @WireVariable
    As4AnagraficaService as4AnagraficaService

    /**
     * Both tipo and mode must be non-null, because equals is called on them directly.
     */
    @Init
    void init(@ContextParam(ContextType.COMPONENT) Window w
            , @ExecutionArgParam("tipoSelezionato") String tipoSelezionato
            , @ExecutionArgParam("tipo") String t
            , @ExecutionArgParam("mode") String m) {

        window = w
        mode = m
        tipologia = t

        if (tipologia.equals('tipoSoggetto') && mode.equals('W')) {
            title = 'Aggiungi tipo soggetto'
            tipoSoggetto = new As4TipoSoggetto()
            visualizzaTipiSoggetto = true
        }
        else if (tipologia.equals('tipoSoggetto') && mode.equals('U')) {
            title = 'Modifica tipo soggetto'
            // Subject types are looked up by their code through a dynamic finder, while address
            // and contact types are loaded by id from the same argument.
            tipoSoggetto = As4TipoSoggetto.findByTipoSoggetto(tipoSelezionato)
            visualizzaTipiSoggetto = true
        }
        else if (tipologia.equals('tipoRecapito') && mode.equals('W')) {
            title = 'Aggiungi tipo recapito'
            tipoRecapito = new As4TipoRecapito()
            visualizzaTipiRecapito = true
        }
        else if (tipologia.equals('tipoRecapito') && mode.equals('U')) {
            title = 'Modifica tipo recapito'
            tipoRecapito = As4TipoRecapito.findById(tipoSelezionato)
            visualizzaTipiRecapito = true
        }
        else if (tipologia.equals('tipoContatto') && mode.equals('W')) {
            title = 'Aggiungi tipo contatto'
            tipoContatto = new As4TipoContatto()
            visualizzaTipiContatto = true
        }
        else if (tipologia.equals('tipoContatto') && mode.equals('U')) {
            title = 'Modifica tipo contatto'
            tipoContatto = As4TipoContatto.findById(tipoSelezionato)
            visualizzaTipiContatto = true
        }
    }

    @Command
    def onSalva() {
        // correct stays false when a required field is missing, so the window stays open and the
        // user can complete the form.
        boolean correct = false
        if (tipologia.equals('tipoSoggetto') && mode.equals('W')) {
            // A new subject type needs its code, description and category. Code and description
            // are uppercased before the insert, so a code typed as 'abc' is stored as 'ABC'.
            if (tipoSoggetto.tipoSoggetto != null && tipoSoggetto.descrizione != null && tipoSoggetto.categoriaTipoSoggetto != null) {
                tipoSoggetto.tipoSoggetto = tipoSoggetto.tipoSoggetto?.toUpperCase()
                tipoSoggetto.descrizione = tipoSoggetto.descrizione?.toUpperCase()
                as4DizionariService.insertTipoSoggetto(tipoSoggetto)
                correct = true
            } else {
                Messagebox.show("Compilare i campi obbligatori", "Attenzione",
                        Messagebox.OK, Messagebox.EXCLAMATION)
            }
        }
        // Edits skip the required-field check, and only the description is uppercased; the code is
        // left as loaded.
        if (tipologia.equals('tipoSoggetto') && mode.equals('U')) {
            tipoSoggetto.descrizione = tipoSoggetto.descrizione?.toUpperCase()
            as4DizionariService.updTipoSoggetto(tipoSoggetto)
            correct = true
        }
        if (tipologia.equals('tipoRecapito') && mode.equals('W')) {
            // Only the description is required for a new address type, and nothing is uppercased.
            if (tipoRecapito.descrizione != null) {
                as4DizionariService.insertTipoRecapito(tipoRecapito)
                correct = true
            } else {
                Messagebox.show("Compilare i campi obbligatori", "Attenzione",
                        Messagebox.OK, Messagebox.EXCLAMATION)
            }
        }
        if (tipologia.equals('tipoRecapito') && mode.equals('U')) {
            as4DizionariService.updTipoRecapito(tipoRecapito)
            correct = true
        }
        if (tipologia.equals('tipoContatto') && mode.equals('W')) {
            if (tipoContatto.descrizione != null) {
                // The safe-navigation call leaves a null dispatch type as null instead of
                // throwing.
                tipoContatto.tipoSpedizione = tipoContatto.tipoSpedizione?.toUpperCase()
                as4DizionariService.insertTipoContatto(tipoContatto)
                correct = true
            } else {
                Messagebox.show("Compilare i campi obbligatori", "Attenzione",
                        Messagebox.OK, Messagebox.EXCLAMATION)
            }
        }
        if (tipologia.equals('tipoContatto') && mode.equals('U')
        ) {
            tipoContatto.tipoSpedizione = tipoContatto.tipoSpedizione?.toUpperCase()
            as4DizionariService.updTipoContatto(tipoContatto)
            correct = true
        }
        // The window closes only after a branch has called the service; a kind and mode pair with
        // no branch saves nothing and leaves the window open.
        if (correct) {
            onChiudi()
        }
    }

    @Command
    def onChiudi() {
        // postEvent queues onClose for the window, so closing happens after this command returns,
        // not inside it.
        return Events.postEvent(Events.ON_CLOSE, window, null)
    }

    /**
     * Maps the category code to its label; any other key, including null, matches no case and
     * returns null.
     */
    String descrizioneCategoria(String key) {
        String descrizione = null
        switch (key) {
            case 'PF':
                descrizione = 'Persona Fisica'
                break
            case 'PG':
                descrizione = 'Persona Giuridica'
                break
        }
        return descrizione
    }

    /**
     * Passes the user code to As4AnagraficaService and returns its result unchanged.
     */
    String decodificaUtente(String codiceUtente) {
        return as4AnagraficaService.decodificaUtente(codiceUtente)
    }

}
