/*
 * Registers this package's components and entity package with Spring Boot auto-configuration, with
 * no bean definitions of its own.
 */
package it.belvafen.as4;

import org.springframework.boot.autoconfigure.AutoConfigurationPackage;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;

@Configuration
@ComponentScan
@AutoConfigurationPackage
public class As4AutoConfiguration {
}
