package com.obvetia.aims.core;

import static org.assertj.core.api.Assertions.assertThat;
import static org.awaitility.Awaitility.await;

import com.obvetia.aims.core.entity.Server;
import com.obvetia.aims.core.property.IntegrationProperties;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.annotation.DirtiesContext;

/**
 * The scheduled jobs, with short delays and timeouts: heartbeat and server health, gateway and content timeouts.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.DEFINED_PORT, properties = {
        "aims-core.scheduler.timeout.server.fixed-delay=1000", "aims-core.scheduler.timeout.server.timeout-period=3s",
        "aims-core.scheduler.timeout.access-point.fixed-delay=1000", "aims-core.scheduler.timeout.access-point.timeout-period=3s",
        "aims-core.scheduler.timeout.content.fixed-delay=1000", "aims-core.scheduler.timeout.content.timeout-period=4s"})
@DirtiesContext
class SchedulerTest {
    // One ASSIGN request for the end device whose code fills %s, with one embedded base64 segment;
    // the tests expect the content it creates under the device code with "-1" appended.
    private static final String REQUEST = "[{\"type\":\"ASSIGN\",\"sequence\":1,\"stationMessage\":{\"code\":\"DEFAULT_STATION_CODE\"},"
            + "\"endDeviceMessage\":{\"code\":\"%s\"},\"contentMessages\":[{\"type\":\"SEGMENT\",\"resourceType\":\"EMBEDDED\","
            + "\"resourceFormat\":\"BASE64\",\"resource\":\"e30=\"}]}]";

    @Autowired
    private TestRestTemplate rest;

    @Autowired
    private JdbcTemplate jdbcTemplate;

    // This instance's own server row, used for its id and code when reading its heartbeat.
    @Autowired
    private Server aimsCoreServer;

    @Autowired
    private IntegrationProperties integrationProperties;

    @Test
    void aServerThatStopsBeatingIsRemovedAndItsMessagesAreProcessedHere() {
        // Last connection a minute ago is far past the 3 s server timeout, so the first run of the
        // job treats this server as dead; RETURNING gives back the new id.
        long deadServer = jdbcTemplate.queryForObject("INSERT INTO server (code, ip_address, type, port, last_connection_date) "
                + "VALUES ('dead', '127.0.0.9', 'SINGLE', 1, CURRENT_TIMESTAMP - INTERVAL '1 minute') RETURNING id", Long.class);
        // A processor job message owned by the dead server; after the server is removed it has to
        // be processed by this instance.
        jdbcTemplate.update("INSERT INTO job_message (server_id, job_name, load_sequence, message, update_time) VALUES (?, 'PROCESSORJOB', 999999, ?, CURRENT_TIMESTAMP)",
                deadServer, String.format(REQUEST, "4A2B3C4DA212"));
        // This server's heartbeat in whole epoch seconds, for comparison once the dead server has
        // been handled.
        long beat = jdbcTemplate.queryForObject("SELECT extract(epoch FROM last_connection_date) FROM server WHERE id=?", Double.class, aimsCoreServer.getId()).longValue();

        await().atMost(Duration.ofSeconds(30)).until(() -> jdbcTemplate.queryForObject("SELECT count(*) FROM server WHERE id=?", Integer.class, deadServer) == 0);
        // The content appearing proves the orphaned message was taken over and processed.
        await().atMost(Duration.ofSeconds(30)).until(() -> jdbcTemplate.queryForObject(
                "SELECT count(*) FROM content WHERE code='4A2B3C4DA212-1'", Integer.class) == 1);
        assertThat(jdbcTemplate.queryForObject("SELECT extract(epoch FROM last_connection_date) FROM server WHERE id=?", Double.class,
                aimsCoreServer.getId()).longValue()).isGreaterThan(beat);
    }

    @Test
    void thisServerIsRegisteredAgainWhenItsRowIsGoneAndGoesOnBeating() {
        // Deleting this instance's own row; the next heartbeat inserts it again under the same
        // code.
        jdbcTemplate.update("DELETE FROM server WHERE code=?", aimsCoreServer.getCode());
        await().atMost(Duration.ofSeconds(10)).until(() -> jdbcTemplate.queryForObject(
                "SELECT count(*) FROM server WHERE code=?", Integer.class, aimsCoreServer.getCode()) == 1);
        double beat = jdbcTemplate.queryForObject("SELECT extract(epoch FROM last_connection_date) FROM server WHERE code=?", Double.class,
                aimsCoreServer.getCode());
        // A later heartbeat than the one read right after the row came back shows the server keeps
        // beating, not just that it was inserted once.
        await().atMost(Duration.ofSeconds(10)).until(() -> jdbcTemplate.queryForObject(
                "SELECT extract(epoch FROM last_connection_date) FROM server WHERE code=?", Double.class, aimsCoreServer.getCode()) > beat);
    }

    @Test
    void aGatewayThatStopsReportingIsDisconnectedUntilItReports() throws Exception {
        String code = "00112233445566EE";
        // Interval 0 and no labels; registering it is only needed to get a CONNECTED row.
        try (SGatewayStandIn standIn = new SGatewayStandIn(18095, 0, code)) {
            rest.postForObject("/AccessPoints", Map.of("ipAddress", "127.0.0.1", "port", 18095), String.class);
            await().atMost(Duration.ofSeconds(20)).until(() -> "CONNECTED".equals(state(code)));
        }
        await().atMost(Duration.ofSeconds(20)).until(() -> "DISCONNECTED".equals(state(code)));

        // back after a restart: it reports, is configured again and reports connected
        try (SGatewayStandIn standIn = new SGatewayStandIn(18095, 0, code)) {
            HttpHeaders headers = new HttpHeaders();
            headers.setContentType(MediaType.APPLICATION_JSON);
            // A status with reboot 1, as after a restart, leads to the gateway being configured
            // again and reported CONNECTED.
            rest.postForObject("/AccessPoints/" + code + "/inbound", new HttpEntity<>("{\"gwIp\":\"127.0.0.1\",\"gwMac\":\"" + code
                    + "\",\"gwStatus\":{\"ntp\":1,\"tml\":1,\"reboot\":1,\"acs\":0},\"tagStatus\":[]}", headers), String.class);
            await().atMost(Duration.ofSeconds(20)).until(() -> "CONNECTED".equals(state(code)));
            rest.delete("/AccessPoints/" + jdbcTemplate.queryForObject("SELECT id FROM accesspoint WHERE code=?", Long.class, code));
        }
    }

    @Test
    void aContentLeftProcessingTimesOutAndSoDoesItsLabel() throws Exception {
        Path input = Files.createDirectories(integrationProperties.getFile().getInput().getPath().toPath());
        // Written beside the input directory and then moved in, so the input directory only ever
        // holds the complete file.
        Files.writeString(input.resolveSibling("timeout.json.part"), String.format(REQUEST, "4A2B3C4EA213"));
        Files.move(input.resolveSibling("timeout.json.part"), input.resolve("timeout.json"));

        // The content must first reach PROCESSING and then TIMEOUT once the 4 s content timeout
        // has passed.
        await().atMost(Duration.ofSeconds(20)).until(() -> "PROCESSING".equals(contentState()));
        await().atMost(Duration.ofSeconds(20)).until(() -> "TIMEOUT".equals(contentState()));
        // The timed-out content's end device follows into TIMEOUT.
        await().atMost(Duration.ofSeconds(10)).until(() -> "TIMEOUT".equals(
                jdbcTemplate.queryForObject("SELECT state FROM enddevice WHERE code='4A2B3C4EA213'", String.class)));
    }

    private String state(String code) {
        return jdbcTemplate.queryForObject("SELECT state FROM accesspoint WHERE code=?", String.class, code);
    }

    private String contentState() {
        // queryForList with findFirst gives null while the row does not yet exist, where
        // queryForObject would throw inside the wait.
        return jdbcTemplate.queryForList("SELECT state FROM content WHERE code='4A2B3C4EA213-1'", String.class).stream().findFirst().orElse(null);
    }
}
