/*
 * Turns a fully qualified class name from configuration properties into a loaded Class for Spring
 * property binding, logging and yielding null when the name cannot be loaded.
 */
package com.obvetia.aims.core.property.converter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.context.properties.ConfigurationPropertiesBinding;
import org.springframework.core.convert.converter.Converter;
import org.springframework.stereotype.Component;

@Component
@ConfigurationPropertiesBinding
public class ExceptionConverter implements Converter<String, Class<Exception>> {

    private static final Logger log = LoggerFactory.getLogger(ExceptionConverter.class);

    @Override
    @SuppressWarnings("unchecked")
    public Class<Exception> convert(String exceptionString) {
        try {
            // Class.forName loads the class using the caller's class loader.
            return (Class<Exception>) Class.forName(exceptionString);
        } catch (ClassNotFoundException e) {
            log.error("", e);
        }
        // Reached only after a ClassNotFoundException.
        return null;
    }

}
