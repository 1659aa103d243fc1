/*
 * Runs the application in CENTRAL server mode. It posts a station to /Stations, reads it back
 * through its self link, deletes it, and then expects the same path to answer 404. The mode is set
 * as a system property before the context starts and is cleared after all tests, so later test
 * classes start without it.
 */
package com.obvetia.aims.core;

import static org.assertj.core.api.Assertions.assertThat;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.http.HttpStatus;
import org.springframework.test.annotation.DirtiesContext;

/**
 * The program started with -Dserver.type=CENTRAL: stations are created and removed through the API.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.DEFINED_PORT, properties = "server.port=18081")
@DirtiesContext
class CentralModeTest {

    static {
        // A static initializer runs when the class loads, before SpringBootTest builds the
        // context, so startup sees CENTRAL.
        System.setProperty("server.type", "CENTRAL");
    }

    @Autowired
    private TestRestTemplate rest;

    @AfterAll
    static void backToSingleMode() {
        System.clearProperty("server.type");
    }

    @Test
    void stationsAreCreatedAndRemoved() {
        JsonNode created = rest.postForObject("/Stations", Map.of("code", "STORE_CENTRAL", "name", "Central store",
                "zoneId", "UTC", "stationConfig", "{}"), JsonNode.class);
        String self = created.at("/_links/self/href").asText();
        // The self link is absolute, with host and port; the path from "/Stations/" on is resolved
        // against the template's own root.
        String path = self.substring(self.indexOf("/Stations/"));
        assertThat(rest.getForObject(path, JsonNode.class).get("name").asText()).isEqualTo("Central store");

        rest.delete(path);
        assertThat(rest.getForEntity(path, String.class).getStatusCode()).isEqualTo(HttpStatus.NOT_FOUND);
    }
}
