/*
 * Starts the whole program on its defined port and checks it through HTTP and ServerService. It
 * covers the stored server record and its heartbeat, the /Servers listing and its systemInfo
 * sections, updates to the default station's white list, and single-mode rules for creating and
 * updating stations. All tests share one context and the same default station, and DirtiesContext
 * discards that context afterwards.
 */
package com.obvetia.aims.core;

import static org.assertj.core.api.Assertions.assertThat;
import static org.awaitility.Awaitility.await;

import com.fasterxml.jackson.databind.JsonNode;
import com.obvetia.aims.core.entity.Server;
import com.obvetia.aims.core.service.ServerService;

import java.time.Duration;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.test.annotation.DirtiesContext;

/**
 * The program as it starts (single mode) on the test database: its server and stations.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.DEFINED_PORT)
@DirtiesContext
class AimsCoreApplicationTest {

    /**
     * Relative paths such as /Servers are resolved against the running server's port.
     */
    @Autowired
    private TestRestTemplate rest;

    @Autowired
    private Server aimsCoreServer;

    @Autowired
    private ServerService serverService;

    @Test
    void startSavesThisServerAndKeepsItsHeartbeat() {
        // The record is read again through the service, so the checks see stored values rather
        // than the injected bean's.
        Server server = serverService.getById(aimsCoreServer.getId());
        assertThat(server.getIpAddress()).isEqualTo("127.0.0.1");
        assertThat(server.getPort()).isEqualTo(18080);
        // Captures the stored heartbeat time in milliseconds, then polls until a later value is
        // stored, failing after 20 seconds; the heartbeat therefore has to fire within that
        // window.
        long beat = server.getLastConnectionDate().getTime();
        await().atMost(Duration.ofSeconds(20)).until(() ->
                serverService.getById(aimsCoreServer.getId()).getLastConnectionDate().getTime() > beat);
    }

    @Test
    void serversAreServedPagedAndWithTheSystemInfoAsked() {
        ResponseEntity<JsonNode> all = rest.getForEntity("/Servers", JsonNode.class);
        // A total of 1 means the test database holds only this server, so the first embedded
        // resource is it.
        assertThat(all.getHeaders().getFirst("X-Total-Count")).isEqualTo("1");
        assertThat(all.getBody().at("/_embedded/resources/0/ipAddress").asText()).isEqualTo("127.0.0.1");

        long id = aimsCoreServer.getId();
        assertThat(rest.getForObject("/Servers/" + id, JsonNode.class).get("code").asText()).isEqualTo(aimsCoreServer.getCode());
        // A lookup by code returns a single object, read at the top level, rather than a page.
        assertThat(rest.getForObject("/Servers?code=" + aimsCoreServer.getCode(), JsonNode.class).get("ipAddress").asText())
                .isEqualTo("127.0.0.1");

        // Each systemInfoType returns only its own section: the cpu reply has no memoryInfo.
        JsonNode cpu = rest.getForObject("/Servers/" + id + "?systemInfoType=cpu", JsonNode.class).get("systemInfo");
        assertThat(cpu.at("/cpuInfo/logicalCpu").asInt()).isPositive();
        assertThat(cpu.has("memoryInfo")).isFalse();
        assertThat(rest.getForObject("/Servers/" + id + "?systemInfoType=memory", JsonNode.class).at("/systemInfo/memoryInfo/total").asLong()).isPositive();
        assertThat(rest.getForObject("/Servers/" + id + "?systemInfoType=os", JsonNode.class).at("/systemInfo/osInfo/name").asText()).isNotEmpty();
        assertThat(rest.getForObject("/Servers/" + id + "?systemInfoType=java", JsonNode.class).at("/systemInfo/javaInfo/jvm/maxMemory").asLong()).isPositive();
        // The server runs in the test's own JVM, so its reported pid equals this process's pid.
        assertThat(rest.getForObject("/Servers/" + id + "?systemInfoType=process", JsonNode.class).at("/systemInfo/processInfo/pid").asLong())
                .isEqualTo(ProcessHandle.current().pid());
        // An unknown systemInfoType is rejected with 400.
        assertThat(rest.getForEntity("/Servers/" + id + "?systemInfoType=weather", String.class).getStatusCode()).isEqualTo(HttpStatus.BAD_REQUEST);
    }

    @Test
    void theDefaultStationIsReadUpdatedAndKeepsItsWhiteList() {
        JsonNode station = rest.getForObject("/Stations?code=DEFAULT_STATION_CODE", JsonNode.class);
        String self = station.at("/_links/self/href").asText();
        // The self link is absolute; cutting it at /Stations/ gives a path the template can call.
        String path = self.substring(self.indexOf("/Stations/"));

        // NONE sends an empty white list and changes no entries; the reply still carries the
        // station's name.
        assertThat(updateStation(path, "NONE", Map.of()).get("name").asText()).isEqualTo("Store 1");
        // ADD puts two entries keyed by code, then DELETE removes one of them by code, leaving
        // only 0A1B2C3DA215.
        updateStation(path, "ADD", Map.of("0A1B2C3DA215", Map.of("code", "0A1B2C3DA215", "mac", "C8BA94FF0A1B2C3D"),
                "0A1B2C3EA218", Map.of("code", "0A1B2C3EA218", "mac", "C8BA94FF0A1B2C3E")));
        updateStation(path, "DELETE", Map.of("0A1B2C3EA218", Map.of("code", "0A1B2C3EA218")));

        JsonNode whiteList = rest.getForObject("/Stations/DEFAULT_STATION_CODE/whiteList", JsonNode.class);
        assertThat(whiteList.findValuesAsText("code")).contains("0A1B2C3DA215").doesNotContain("0A1B2C3EA218");
        assertThat(rest.getForObject(path, JsonNode.class).get("whiteListEnabled").asBoolean()).isTrue();
        // The updates set country DE, so a location query for DE finds the default station.
        assertThat(rest.getForObject("/Stations/location?country=DE", JsonNode.class).findValuesAsText("code"))
                .contains("DEFAULT_STATION_CODE");

        // This PUT omits the white list fields and sets whiteListEnabled false, which the next
        // read shows as turned off.
        rest.exchange(path, HttpMethod.PUT, new HttpEntity<>(Map.of("name", "Store 1", "zoneId", "UTC", "ipNtpServer", "127.0.0.1",
                "stationConfig", "{}", "whiteListEnabled", false)), JsonNode.class);
        assertThat(rest.getForObject(path, JsonNode.class).get("whiteListEnabled").asBoolean()).isFalse();
    }

    // Turns the white list on and changes it by the given fetch type
    private JsonNode updateStation(String path, String whiteListFetchType, Map<String, Object> whiteList) {
        // Every call sends the full station body with country DE and the white list turned on; the
        // fetch type decides how the given map changes the list.
        return rest.exchange(path, HttpMethod.PUT, new HttpEntity<>(Map.of("name", "Store 1", "zoneId", "UTC",
                "ipNtpServer", "127.0.0.1", "stationConfig", "{}", "country", "DE", "whiteListEnabled", true,
                "whiteListFetchType", whiteListFetchType, "whiteList", whiteList)), JsonNode.class).getBody();
    }

    @Test
    void stationsAreNotCreatedInSingleModeAndAnUnknownOneIsNotUpdated() {
        // In single mode, creating a station is refused with 400.
        assertThat(rest.postForEntity("/Stations", Map.of("code", "STORE_2"), String.class).getStatusCode())
                .isEqualTo(HttpStatus.BAD_REQUEST);
        // A PUT to an unknown station id answers 204, not 404.
        assertThat(rest.exchange("/Stations/999999", HttpMethod.PUT, new HttpEntity<>(Map.of("name", "x")), String.class)
                .getStatusCode()).isEqualTo(HttpStatus.NO_CONTENT);
    }
}
