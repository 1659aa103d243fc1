package com.obvetia.aims.core;

import static org.assertj.core.api.Assertions.assertThat;
import static org.awaitility.Awaitility.await;

import com.fasterxml.jackson.databind.JsonNode;

import java.time.Duration;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.junit.jupiter.api.TestMethodOrder;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.annotation.DirtiesContext;

/**
 * A gateway's life through the program and the stand-in gateway: register, status, read, configure, reboot,
 * the gateway's own calls, unregister.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.DEFINED_PORT)
@DirtiesContext
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class SGatewayTest {
    private static final String CODE = "00112233445566AA";
    private static final String LABEL = "0A1B2C40A213";

    @Autowired
    private TestRestTemplate rest;

    @Autowired
    private JdbcTemplate jdbcTemplate;

    /**
     * Shared by all tests; closed only in stopStandIn, so the gateway process outlives each single
     * test.
     */
    private SGatewayStandIn standIn;
    /**
     * Set by the first test and read by the later ones, which works only because of the per-class
     * lifecycle; if test 1 fails, the others run with 0.
     */
    private long id;

    /**
     * Non-static thanks to PER_CLASS; the constructor polls config() up to 50 times at 100 ms
     * before returning.
     */
    @BeforeAll
    void startStandIn() throws Exception {
        // The port must match the one posted at registration, since the server reaches the gateway
        // there.
        standIn = new SGatewayStandIn(18091, 0, CODE, LABEL);
    }

    @AfterAll
    void stopStandIn() {
        standIn.close();
    }

    /**
     * queryForObject throws when no row matches, so this is only usable while the gateway is
     * registered, that is before test 8.
     */
    private String state() {
        return jdbcTemplate.queryForObject("SELECT state FROM accesspoint WHERE code=?", String.class, CODE);
    }

    @Test
    @Order(1)
    void registeringReadsTheGatewayConfiguresItAndItReportsConnected() throws Exception {
        JsonNode registered = rest.postForObject("/AccessPoints", Map.of("ipAddress", "127.0.0.1", "port", 18091), JsonNode.class);
        assertThat(registered.get("code").asText()).isEqualTo(CODE);
        id = jdbcTemplate.queryForObject("SELECT id FROM accesspoint WHERE code=?", Long.class, CODE);

        // The server has configured the gateway to report to the inbound path under its code, the
        // path used at API compatibility 2 (compare test 9).
        assertThat(standIn.config()).contains("/aims/AccessPoints/" + CODE + "/inbound");
        // Both conditions must hold together: CONNECTED alone does not show that the configuration
        // step finished and init was set.
        await().atMost(Duration.ofSeconds(20)).until(() -> "CONNECTED".equals(state())
                && jdbcTemplate.queryForObject("SELECT init FROM accesspoint WHERE code=?", Boolean.class, CODE));
        // The label reported by the gateway is stored as exactly one end device linked to this
        // gateway's id.
        await().atMost(Duration.ofSeconds(20)).until(() ->
                jdbcTemplate.queryForObject("SELECT count(*) FROM enddevice WHERE code=? AND accesspoint_id=?", Integer.class, LABEL, id) == 1);
    }

    @Test
    @Order(2)
    void registeringWhereNoGatewayListensSavesNothing() {
        // Nothing listens on port 18099, so registration fails with a client error and no row is
        // saved for that port.
        ResponseEntity<String> response = rest.postForEntity("/AccessPoints", Map.of("ipAddress", "127.0.0.1", "port", 18099), String.class);
        assertThat(response.getStatusCode().is4xxClientError()).isTrue();
        assertThat(jdbcTemplate.queryForObject("SELECT count(*) FROM accesspoint WHERE port=18099", Integer.class)).isZero();
    }

    @Test
    @Order(3)
    void aStatusIsStoredAndOneOfAnUnknownCodeChangesNothing() {
        // %s is the gateway MAC and %d the tml value; in the steps below tml 0 moves the gateway
        // to NOT_READY and tml 1 brings it back to CONNECTED.
        String status = "{\"gwIp\":\"127.0.0.1\",\"gwMac\":\"%s\",\"gwStatus\":{\"ntp\":1,\"tml\":%d,\"reboot\":0,\"acs\":0},\"tagStatus\":[]}";
        // The during clause requires CONNECTED to hold for 3 s in a row, so a status still under
        // way from the earlier steps cannot flip the state while this test runs.
        await().during(Duration.ofSeconds(3)).atMost(Duration.ofSeconds(30)).until(() -> "CONNECTED".equals(state()));
        rest.postForObject("/AccessPoints/" + CODE + "/inbound", new HttpEntity<>(String.format(status, CODE, 0), jsonHeaders()), String.class);
        await().atMost(Duration.ofSeconds(10)).until(() -> "NOT_READY".equals(state()));
        // The status JSON is kept in the sgateway row, which shares its id with the accesspoint
        // row.
        assertThat(jdbcTemplate.queryForObject("SELECT status FROM sgateway WHERE id=?", String.class, id)).contains("\"tml\":0");
        rest.postForObject("/AccessPoints/" + CODE + "/inbound", new HttpEntity<>(String.format(status, CODE, 1), jsonHeaders()), String.class);
        await().atMost(Duration.ofSeconds(10)).until(() -> "CONNECTED".equals(state()));

        // A status for a code that is not registered must neither create a gateway nor fail the
        // other rows; the row count before and after is compared.
        long count = jdbcTemplate.queryForObject("SELECT count(*) FROM accesspoint", Long.class);
        rest.postForObject("/AccessPoints/FFFFFFFFFFFFFFFF/inbound", new HttpEntity<>(String.format(status, "FFFFFFFFFFFFFFFF", 1), jsonHeaders()), String.class);
        assertThat(jdbcTemplate.queryForObject("SELECT count(*) FROM accesspoint", Long.class)).isEqualTo(count);
    }

    @Test
    @Order(4)
    void gatewaysAreReadByIdStateStationAndCode() {
        // findValuesAsText collects every "code" field anywhere in the tree, so the check holds
        // however the list response wraps its items.
        assertThat(rest.getForObject("/AccessPoints", JsonNode.class).findValuesAsText("code")).contains(CODE);
        assertThat(rest.getForObject("/SGateways/" + id, JsonNode.class).get("code").asText()).isEqualTo(CODE);
        assertThat(rest.getForObject("/AccessPoints?state=CONNECTED", JsonNode.class).findValuesAsText("code")).contains(CODE);
        long stationId = jdbcTemplate.queryForObject("SELECT station_id FROM accesspoint WHERE id=?", Long.class, id);
        assertThat(rest.getForObject("/AccessPoints?stationId=" + stationId, JsonNode.class).findValuesAsText("code")).contains(CODE);
        // Querying by code returns a single object, not a list, so port is read straight from the
        // root.
        assertThat(rest.getForObject("/SGateways?code=" + CODE, JsonNode.class).get("port").asInt()).isEqualTo(18091);
        // ASLEEP is not a known state value, so the request is rejected as 400 rather than giving
        // an empty list.
        assertThat(rest.getForEntity("/AccessPoints?state=ASLEEP", String.class).getStatusCode()).isEqualTo(HttpStatus.BAD_REQUEST);
    }

    @Test
    @Order(5)
    void settingsReachTheGateway() throws Exception {
        assertThat(rest.exchange("/SGateways/" + id, HttpMethod.PUT,
                new HttpEntity<>(Map.of("sGatewayConfig", Map.of("chData", 27))), String.class).getStatusCode()).isEqualTo(HttpStatus.OK);
        assertThat(standIn.config()).contains("\"chData\": 27");

        // Changing the IP settings leads to a reboot of the gateway, which test 6 waits out before
        // it starts.
        rest.exchange("/SGateways/" + id, HttpMethod.PUT,
                new HttpEntity<>(Map.of("sGatewayConfig", Map.of("ip", "127.0.0.1", "netmask", "255.255.255.0"))), String.class);
        assertThat(standIn.config()).contains("\"netmask\": \"255.255.255.0\"");

        rest.exchange("/AccessPoints?code=" + CODE, HttpMethod.PUT, new HttpEntity<>(Map.of("ipAddress", "127.0.0.2")), String.class);
        assertThat(jdbcTemplate.queryForObject("SELECT ip_address FROM accesspoint WHERE id=?", String.class, id)).isEqualTo("127.0.0.2");
        rest.exchange("/AccessPoints?code=" + CODE, HttpMethod.PUT, new HttpEntity<>(Map.of("ipAddress", "127.0.0.1")), String.class);
    }

    @Test
    @Order(6)
    void aRebootedGatewayIsDisconnectedUntilItReports() {
        // settled: the reboot of the previous IP setting has been reported and handled
        await().during(Duration.ofSeconds(3)).atMost(Duration.ofSeconds(30)).until(() -> "CONNECTED".equals(state()));
        // Answers 202, and the state is checked at once without waiting: it is already
        // DISCONNECTED when the response arrives, and turns CONNECTED only after the gateway
        // reports again.
        assertThat(rest.exchange("/AccessPoints/" + id + "/reboot", HttpMethod.PUT, null, String.class).getStatusCode())
                .isEqualTo(HttpStatus.ACCEPTED);
        assertThat(state()).isEqualTo("DISCONNECTED");
        await().atMost(Duration.ofSeconds(20)).until(() -> "CONNECTED".equals(state()));
    }

    @Test
    @Order(7)
    void theGatewayPostsPickingAndFetchesTheWhiteList() {
        // The slabel row is updated with the enddevice id, so both tables share the label's id.
        long labelId = jdbcTemplate.queryForObject("SELECT id FROM enddevice WHERE code=?", Long.class, LABEL);
        // The LED sequence is set to 5 to match the ledSeq of 5 in the picking message below.
        jdbcTemplate.update("UPDATE slabel SET led_sequence=5 WHERE id=?", labelId);
        ResponseEntity<String> picking = rest.postForEntity("/AccessPoints/" + CODE + "/picking", Map.of("gwMac", CODE,
                "pickingStatus", List.of(Map.of("mac", "0A1B2C40", "ledSeq", 5, "status", "2", "epochUpdateTime", 1796932626))), String.class);
        // The picking is answered with 202 and an X-Update-Time header, and the label's
        // picking_status comes to contain PICKING.
        assertThat(picking.getStatusCode()).isEqualTo(HttpStatus.ACCEPTED);
        assertThat(picking.getHeaders().getFirst("X-Update-Time")).isNotBlank();
        assertThat(jdbcTemplate.queryForObject("SELECT picking_status FROM slabel WHERE id=?", String.class, labelId)).contains("PICKING");

        // The station's white list is still off here, so a known gateway gets 204 while an unknown
        // code gets 404.
        assertThat(rest.getForEntity("/AccessPoints/" + CODE + "/whiteList", String.class).getStatusCode()).isEqualTo(HttpStatus.NO_CONTENT);
        assertThat(rest.getForEntity("/AccessPoints/FFFFFFFFFFFFFFFF/whiteList", String.class).getStatusCode()).isEqualTo(HttpStatus.NOT_FOUND);

        long stationId = jdbcTemplate.queryForObject("SELECT station_id FROM accesspoint WHERE id=?", Long.class, id);
        // Map.of is immutable, so each PUT below copies it into an anonymous HashMap subclass
        // whose initializer block adds the white list keys.
        Map<String, Object> station = Map.of("name", "Store 1", "zoneId", "UTC", "ipNtpServer", "127.0.0.1", "stationConfig", "{}");
        // The first PUT only enables the white list; the second adds an ADD fetch with one entry,
        // keyed by the label code, that carries the MAC later expected in the gateway's white
        // list.
        rest.exchange("/Stations/" + stationId, HttpMethod.PUT, new HttpEntity<>(new java.util.HashMap<>(station) {{
            put("whiteListEnabled", true);
        }}), String.class);
        rest.exchange("/Stations/" + stationId, HttpMethod.PUT, new HttpEntity<>(new java.util.HashMap<>(station) {{
            put("whiteListEnabled", true);
            put("whiteListFetchType", "ADD");
            put("whiteListUpdateTime", System.currentTimeMillis());
            put("whiteList", Map.of("0A1B2C40A213", Map.of("code", "0A1B2C40A213", "mac", "C8BA94FF0A1B2C40",
                    "updateTime", System.currentTimeMillis())));
        }}), String.class);
        // The white list change takes effect only once the gateway has been initialized again, so
        // this waits for that before reading.
        reinitialize();
        // After the ADD change the gateway is served a FULL list containing the entry's MAC.
        assertThat(rest.getForObject("/AccessPoints/" + CODE + "/whiteList", String.class)).contains("FULL", "C8BA94FF0A1B2C40");
        // Disabled again and waited out, so the next test finds init true and no white list.
        rest.exchange("/Stations/" + stationId, HttpMethod.PUT, new HttpEntity<>(new java.util.HashMap<>(station) {{
            put("whiteListEnabled", false);
        }}), String.class);
        reinitialize();
    }

    // A station's white list change has its gateways initialized again at their next status
    private void reinitialize() {
        // Waits for the server to clear init first; a status posted before then could be handled
        // before the change and leave the flag already true, so the final wait would pass too
        // early.
        await().atMost(Duration.ofSeconds(10)).until(() -> !jdbcTemplate.queryForObject("SELECT init FROM accesspoint WHERE id=?", Boolean.class, id));
        // A CONNECTED-level status (tml 1) that prompts the server to initialize the gateway
        // again.
        rest.postForObject("/AccessPoints/" + CODE + "/inbound", new HttpEntity<>("{\"gwIp\":\"127.0.0.1\",\"gwMac\":\"" + CODE
                + "\",\"gwStatus\":{\"ntp\":1,\"tml\":1,\"reboot\":0,\"acs\":0},\"tagStatus\":[]}", jsonHeaders()), String.class);
        // init must stay true for 2 s, so a flag that flips back briefly does not satisfy the
        // wait.
        await().during(Duration.ofSeconds(2)).atMost(Duration.ofSeconds(20)).until(() ->
                jdbcTemplate.queryForObject("SELECT init FROM accesspoint WHERE id=?", Boolean.class, id));
    }

    @Test
    @Order(8)
    void unregisteringResetsTheGatewayAndRemovesIt() throws Exception {
        // Deleting resets the gateway as well: its config no longer holds any inbound path and the
        // row is gone.
        rest.delete("/AccessPoints/" + id);
        assertThat(standIn.config()).doesNotContain("/aims/AccessPoints/");
        assertThat(jdbcTemplate.queryForObject("SELECT count(*) FROM accesspoint WHERE code=?", Integer.class, CODE)).isZero();
    }

    @Test
    @Order(9)
    void aGatewayOfApiVersion1ReportsToItsCodePath() throws Exception {
        String code = "00112233445566A1";
        try (SGatewayStandIn apiVersion1 = new SGatewayStandIn(18093, 1, 1, code, "0A1B2C43A012")) {
            rest.postForObject("/AccessPoints", Map.of("ipAddress", "127.0.0.1", "port", 18093), String.class);
            // At API 1 the configured path ends at the code, as the closing quote shows, with no
            // /inbound suffix.
            assertThat(apiVersion1.config()).contains("/aims/AccessPoints/" + code + "\"");
            await().atMost(Duration.ofSeconds(20)).until(() -> "CONNECTED".equals(jdbcTemplate.queryForObject(
                    "SELECT state FROM accesspoint WHERE code=?", String.class, code)));
            await().atMost(Duration.ofSeconds(20)).until(() -> jdbcTemplate.queryForObject("SELECT count(*) FROM enddevice e "
                    + "JOIN accesspoint a ON e.accesspoint_id=a.id WHERE a.code=?", Integer.class, code) == 1);
            // A subquery text spliced into the SQL below to find the label by its code prefix.
            String label = "(SELECT id FROM enddevice WHERE code LIKE '0A1B2C43%')";
            // Matches ledSeq 1 of the picking message.
            jdbcTemplate.update("UPDATE slabel SET led_sequence=1 WHERE id=" + label);
            Map<String, Object> picking = Map.of("gwMac", code,
                    "pickingStatus", List.of(Map.of("mac", "0A1B2C43", "ledSeq", 1, "status", "2", "epochUpdateTime", 1796932626)));
            // At API 1 the picking is posted to the gateway's code path itself, not to a /picking
            // sub-path.
            ResponseEntity<String> answer = rest.postForEntity("/AccessPoints/" + code, picking, String.class);
            assertThat(answer.getStatusCode()).isEqualTo(HttpStatus.ACCEPTED);
            assertThat(answer.getHeaders().getFirst("X-Update-Time")).isNotBlank();
            assertThat(jdbcTemplate.queryForObject("SELECT picking_status FROM slabel WHERE id=" + label, String.class)).contains("PICKING");
            // An unknown code on the same path gets 404.
            assertThat(rest.postForEntity("/AccessPoints/FFFFFFFFFFFFFFFF", picking, String.class).getStatusCode())
                    .isEqualTo(HttpStatus.NOT_FOUND);
            rest.delete("/AccessPoints/" + jdbcTemplate.queryForObject("SELECT id FROM accesspoint WHERE code=?", Long.class, code));
        }
    }

    /**
     * Without an explicit JSON content type the String bodies of the status posts would go out as
     * text/plain.
     */
    private static org.springframework.http.HttpHeaders jsonHeaders() {
        org.springframework.http.HttpHeaders headers = new org.springframework.http.HttpHeaders();
        headers.setContentType(org.springframework.http.MediaType.APPLICATION_JSON);
        return headers;
    }
}
