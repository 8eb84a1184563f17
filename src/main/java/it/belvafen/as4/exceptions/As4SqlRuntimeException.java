/*
 * Turns an SQLException into an unchecked exception that carries a code and a message parsed from
 * the error text. The public constructor passes the map from parseMessage, keyed codice and
 * messaggio, to the private constructor, which uses messaggio as the message and keeps the
 * SQLException as the cause.
 */
package it.belvafen.as4.exceptions;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

public class As4SqlRuntimeException extends RuntimeException {

    private final String codice;

    public As4SqlRuntimeException(SQLException e) {
        this(parseMessage(e), e);
    }

    public String getCodice() {
        return codice;
    }

    private As4SqlRuntimeException(Map<String, String> map, SQLException e) {
        super(map.get("messaggio"), e);
        codice = map.get("codice");
    }

    private static Map parseMessage(SQLException e) {
        Map<String, String> errorMap = new HashMap<String, String>();
        String errorCode = String.valueOf(e.getErrorCode());
        if (errorCode.startsWith("20")) { // è un messaggio che arriva da oracle

            String[] listError = e.getMessage().split("\n");
            // codice tra parentesi quadre, messaggio dopo la parentesi chiusa
            int firstIndex = listError[0].indexOf("[") + 1;
            int lastIndex = listError[0].indexOf("]", firstIndex);
            // A missing '[' leaves firstIndex at 0 and fails this test; for a first line "[E12]
            // Dato errato" the code is E12 and the message is Dato errato.
            if (firstIndex > 0 && lastIndex > 0) {
                String codError = listError[0].substring(firstIndex, lastIndex);
                errorMap.put("codice", codError);
                String msgError = listError[0].substring(lastIndex + 1).trim();
                errorMap.put("messaggio", msgError);
            } else {
                String[] message = e.getMessage().split("\n");
                // The code becomes the negated vendor code as text, so 20001 gives "-20001".
                errorMap.put("codice", "-" + e.getErrorCode());

                errorMap.put("messaggio", message[0]);
            }

        } else {
            // Same fallback as the unbracketed case, keeping only the first line of the message.
            String[] message = e.getMessage().split("\n");
            errorMap.put("codice", "-" + e.getErrorCode());

            errorMap.put("messaggio", message[0]);
        }
        return errorMap;
    }

}
