/*
 * Checks how As4SqlRuntimeException splits an SQLException. A bracketed code gives codice plus the
 * text after it up to the line break. Any other error, even number 20999, gives the negated error
 * number and the whole first line.
 */
package it.belvafen.as4

import it.belvafen.as4.exceptions.As4SqlRuntimeException

import java.sql.SQLException

import spock.lang.Specification

class As4SqlRuntimeExceptionSpec extends Specification {

	def "an application error gives the codice in brackets and the text after them, others the error number"() {
		when:
		As4SqlRuntimeException e = new As4SqlRuntimeException(new SQLException(messaggio, 'P0001', codice))
		then:
		[e.codice, e.message] == atteso

		where:
		codice | messaggio                                            || atteso
		20010  | 'ORA-20010: [A40010] Il cognome\nORA-06512: at line' || ['A40010', 'Il cognome']
		20999  | 'ORA-20999: errore\nsecond line'                     || ['-20999', 'ORA-20999: errore']
		942    | 'ORA-00942: table missing\nsecond line'              || ['-942', 'ORA-00942: table missing']
	}
}
