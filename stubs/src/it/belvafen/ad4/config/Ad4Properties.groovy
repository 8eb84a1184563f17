/*
 * Stand-in for the ad4 module's settings: the module and instance the program runs as, read from
 * ad4.modulo and ad4.istanza in application.properties.
 */
package it.belvafen.ad4.config

import org.springframework.boot.context.properties.ConfigurationProperties
import org.springframework.stereotype.Component

@Component
@ConfigurationProperties(prefix = "ad4")
class Ad4Properties {

	String modulo

	String istanza
}
