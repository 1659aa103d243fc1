/*
 * Registers one gateway, served by SGatewayStandIn on port 18094, that hears three labels. Setup
 * assigns content to all three from a single request file, and the tests then drive the label
 * query, status, alarm, LED, alive-check, picking and content endpoints over HTTP. The PER_CLASS
 * lifecycle lets the non-static @BeforeAll run once and fill instance fields, and every test
 * relies on its three labels being in SUCCESS. Asynchronous effects are confirmed with Awaitility,
 * either by polling the database or the REST API, or by searching target/sgateway-18094.log for
 * path fragments such as tag/blinkled.
 */
package com.obvetia.aims.core;

import static org.assertj.core.api.Assertions.assertThat;
import static org.awaitility.Awaitility.await;

import com.fasterxml.jackson.databind.JsonNode;
import com.obvetia.aims.core.property.IntegrationProperties;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.stream.StreamSupport;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.annotation.DirtiesContext;

/**
 * Queries and controls of labels, and the content endpoints, on labels that requests made and a stand-in gateway hears.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.DEFINED_PORT)
@DirtiesContext
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class LabelControlTest {
    /**
     * Gateway code; setup finds the access point row by it, and picking and inbound reports are
     * posted under /AccessPoints/{code}.
     */
    private static final String GATEWAY = "00112233445566DD";
    private static final String PICKING_LABEL = "3A2B3C4DB425";
    /**
     * Setup maps this label's button 1 to ALARM, and buttonReport reports it under the MAC prefix
     * 3A2B3C4E.
     */
    private static final String ALARM_LABEL = "3A2B3C4EE261";
    private static final String IMAGE_LABEL = "3A2B3C4FA213";
    /**
     * SEGMENT content with an embedded BASE64 resource, used for the picking and alarm labels.
     */
    private static final String SEGMENT = "{\"type\":\"SEGMENT\",\"resourceType\":\"EMBEDDED\",\"resourceFormat\":\"BASE64\",\"resource\":\"e30=\"}";

    @Autowired
    private TestRestTemplate rest;

    @Autowired
    private JdbcTemplate jdbcTemplate;

    @Autowired
    private IntegrationProperties integrationProperties;

    /**
     * Kept so that stopStandIn can close it after all tests.
     */
    private SGatewayStandIn standIn;
    /**
     * Database id of the registered gateway; it scopes the listing and status queries to this
     * class's three labels.
     */
    private long accessPointId;

    @BeforeAll
    void assignLabelsOnAGateway() throws Exception {
        // The listener is opened before the access point is posted with the same address and port.
        // The three label codes passed here are the ones the await below expects as end devices.
        standIn = new SGatewayStandIn(18094, 2, GATEWAY, PICKING_LABEL, ALARM_LABEL, IMAGE_LABEL);
        rest.postForObject("/AccessPoints", Map.of("ipAddress", "127.0.0.1", "port", 18094), String.class);
        // queryForObject throws if no row exists, so this relies on the access point being stored
        // under GATEWAY by the time the POST returns.
        accessPointId = jdbcTemplate.queryForObject("SELECT id FROM accesspoint WHERE code=?", Long.class, GATEWAY);
        // Waits up to 30 s until exactly three end devices hang off this access point, one for
        // each label given to SGatewayStandIn.
        await().atMost(Duration.ofSeconds(30)).until(() -> jdbcTemplate.queryForObject(
                "SELECT count(*) FROM enddevice WHERE accesspoint_id=?", Integer.class, accessPointId) == 3);

        // Creates the input directory if it is missing; the request file is first written in its
        // parent.
        Path input = Files.createDirectories(integrationProperties.getFile().getInput().getPath().toPath());
        // One array of three ASSIGN requests. The picking label maps button 1 to PICKING_REPORT
        // and the alarm label maps it to ALARM, both with a segment. The image label has no
        // buttons and gets an IMAGE content at index 1.
        Files.writeString(input.resolveSibling("control.json.part"), "[" + String.join(",",
                request(PICKING_LABEL, "{\"1\":\"PICKING_REPORT\"}", SEGMENT),
                request(ALARM_LABEL, "{\"1\":\"ALARM\"}", SEGMENT),
                request(IMAGE_LABEL, "{}", "{\"type\":\"IMAGE\",\"index\":1,\"resourceType\":\"EMBEDDED\",\"resourceFormat\":\"BASE64\","
                        + "\"resource\":\"eNrrDPBz5+WS4mJgYOD19HAJAtJXgDiDA0gwrNnbeApIFXi6OIZU3Hp73lGQgYGHSeH39GvXvd4sYHzpPHESDYAVs5zNuTvVrllOIDd4uvq5rHNKaAIA7ppJUA==\"}")) + "]");
        // Only the final name control.json is ever inside the input directory; the .part file lies
        // in its parent.
        Files.move(input.resolveSibling("control.json.part"), input.resolve("control.json"));
        // Setup ends only when all three labels are in SUCCESS, so each test starts from assigned
        // labels.
        await().atMost(Duration.ofSeconds(30)).until(() -> jdbcTemplate.queryForObject(
                "SELECT count(*) FROM enddevice WHERE accesspoint_id=? AND state='SUCCESS'", Integer.class, accessPointId) == 3);
    }

    @AfterAll
    void stopStandIn() {
        standIn.close();
    }

    @Test
    void labelsAreFoundByTheirFieldsAndStatus() {
        // A lookup by exact code returns one resource rather than a page, so state is read from
        // the top node.
        JsonNode label = rest.getForObject("/SLabels?code=" + PICKING_LABEL, JsonNode.class);
        assertThat(label.get("state").asText()).isEqualTo("SUCCESS");
        // /EndDevices accepts code together with accessPointCode and also returns a single
        // resource.
        assertThat(rest.getForObject("/EndDevices?code=" + PICKING_LABEL + "&accessPointCode=" + GATEWAY, JsonNode.class).get("code").asText())
                .isEqualTo(PICKING_LABEL);
        // The MAC form uses dashes; its last four bytes, 3A-2B-3C-4D, are the first eight
        // characters of PICKING_LABEL.
        assertThat(rest.getForObject("/SLabels?macAddress=C8-BA-94-FF-3A-2B-3C-4D", JsonNode.class).get("code").asText()).isEqualTo(PICKING_LABEL);
        // The same lookup with an X-Station-Code header naming the station used in setup's
        // requests must still find the label.
        HttpHeaders station = new HttpHeaders();
        station.set("X-Station-Code", "DEFAULT_STATION_CODE");
        assertThat(rest.exchange("/SLabels?macAddress=C8-BA-94-FF-3A-2B-3C-4D", HttpMethod.GET, new HttpEntity<>(station), JsonNode.class)
                .getBody().get("code").asText()).isEqualTo(PICKING_LABEL);
        // A page of labels carries a templated status link that keeps page and size and adds a
        // {status} placeholder.
        assertThat(rest.getForObject("/SLabels?page=0&size=2", JsonNode.class).at("/_links/status/href").asText())
                .endsWith("/SLabels?page=0&size=2&status={status}");
        // The accessPointId filter narrows the listing to exactly the three labels set up here.
        assertThat(codes("/SLabels?accessPointId=" + accessPointId)).containsExactlyInAnyOrder(PICKING_LABEL, ALARM_LABEL, IMAGE_LABEL);
        assertThat(codes("/EndDevices?accessPointId=" + accessPointId + "&state=TIMEOUT")).isEmpty();
        // contains only checks that these three are among the results, so other SUCCESS devices do
        // not fail it.
        assertThat(codes("/EndDevices?state=SUCCESS")).contains(PICKING_LABEL, ALARM_LABEL, IMAGE_LABEL);
        // Status listings take ge and le bounds. ge=1E&le=1E matches a battery level of exactly
        // 1E, which the test expects for all three labels, so ge=1F finds none.
        assertThat(codes("/SLabels/status/batteryLevel?ge=1E&le=1E&accessPointId=" + accessPointId)).hasSize(3);
        assertThat(codes("/SLabels/status/batteryLevel?ge=1F&accessPointId=" + accessPointId)).isEmpty();
        // rssi needs a channel; bounding the data channel to exactly -60 is expected to match all
        // three labels.
        assertThat(codes("/SLabels/status/rssi?channel=data&ge=-60&le=-60&accessPointId=" + accessPointId)).hasSize(3);
        // x;state=... is a matrix parameter holding a comma list of states. SUCCESS,TIMEOUT keeps
        // all three labels before the battery listing is taken.
        assertThat(codes("/SLabels/x;state=SUCCESS,TIMEOUT/status/batteryLevel?accessPointId=" + accessPointId)).hasSize(3);
        // With TIMEOUT alone the wakeup-channel listing is empty, since all three labels are in
        // SUCCESS.
        assertThat(codes("/SLabels/x;state=TIMEOUT/status/rssi?channel=wakeup&accessPointId=" + accessPointId)).isEmpty();
        // updateTime bounds are epoch milliseconds; ge 600 s ago finds the picking label updated
        // during setup.
        assertThat(codes("/EndDevices/x;state=SUCCESS/status/updateTime?ge=" + Instant.now().minusSeconds(600).toEpochMilli()))
                .contains(PICKING_LABEL);
        assertThat(rest.getForEntity("/SLabels/" + PICKING_LABEL + "/whiteList?stationCode=DEFAULT_STATION_CODE", String.class)
                .getStatusCode()).isEqualTo(HttpStatus.NO_CONTENT);
    }

    @Test
    void anUnknownStateOrChannelIsABadRequest() {
        // Values outside the accepted states and channels answer 400 rather than an empty page.
        assertThat(rest.getForEntity("/SLabels?state=ASLEEP", String.class).getStatusCode()).isEqualTo(HttpStatus.BAD_REQUEST);
        assertThat(rest.getForEntity("/SLabels/status/rssi?channel=radio", String.class).getStatusCode()).isEqualTo(HttpStatus.BAD_REQUEST);
    }

    @Test
    void aButtonReportRaisesAnAlarmThatIsCleared() throws Exception {
        // The alarm control paths take the database id, while the listings report codes.
        long id = labelId(ALARM_LABEL);
        buttonReport();
        await().atMost(Duration.ofSeconds(20)).until(() -> codes("/SLabels/control/alarm").contains(ALARM_LABEL));
        // First way to clear: an indices matrix parameter naming button index 1.
        rest.exchange("/SLabels/" + id + "/control/alarm/x;indices=1", HttpMethod.PUT, null, String.class);
        await().atMost(Duration.ofSeconds(10)).until(() -> !codes("/SLabels/control/alarm").contains(ALARM_LABEL));

        // Each round waits until the alarm is gone before the next press; otherwise the next
        // contains-await would pass at once on the old alarm.
        buttonReport();
        await().atMost(Duration.ofSeconds(20)).until(() -> codes("/SLabels/control/alarm").contains(ALARM_LABEL));
        // Second way to clear: no indices are named, and the request answers 202 Accepted.
        assertThat(rest.exchange("/SLabels/" + id + "/control/alarm", HttpMethod.PUT, null, String.class).getStatusCode())
                .isEqualTo(HttpStatus.ACCEPTED);
        await().atMost(Duration.ofSeconds(10)).until(() -> !codes("/SLabels/control/alarm").contains(ALARM_LABEL));

        buttonReport();
        await().atMost(Duration.ofSeconds(20)).until(() -> codes("/SLabels/control/alarm").contains(ALARM_LABEL));
        // Third way to clear: a batch control request of type CLEAR_ALARM that addresses the label
        // by code.
        rest.exchange("/SLabels/control", HttpMethod.PUT, new HttpEntity<>(Map.of("requests",
                List.of(Map.of("type", "CLEAR_ALARM", "code", ALARM_LABEL)))), String.class);
        await().atMost(Duration.ofSeconds(10)).until(() -> !codes("/SLabels/control/alarm").contains(ALARM_LABEL));
    }

    @Test
    void blinkLedAndAliveCheckReachTheGatewayAndPickingIsReported() throws Exception {
        // Before any LED command, picking for the image label answers 204 and the picking listing
        // holds no BLINK_SUCCESS.
        assertThat(rest.getForEntity("/SLabels/picking?code=" + IMAGE_LABEL, String.class).getStatusCode()).isEqualTo(HttpStatus.NO_CONTENT);
        assertThat(rest.getForObject("/SLabels/picking", String.class)).doesNotContain("BLINK_SUCCESS");
        // A BLINK_LED control for the picking label (NORMAL, GREEN, duration 3) is accepted with
        // 202 and must then show up in the gateway log as tag/blinkled.
        assertThat(rest.exchange("/SLabels/control", HttpMethod.PUT, new HttpEntity<>(Map.of("requests", List.of(Map.of(
                "type", "BLINK_LED", "code", PICKING_LABEL, "blinkLedType", "NORMAL", "ledColor", "GREEN",
                "duration", 3)))), String.class).getStatusCode()).isEqualTo(HttpStatus.ACCEPTED);
        await().atMost(Duration.ofSeconds(10)).until(() -> standInLog().contains("tag/blinkled"));
        // The stored led_sequence is read back so that the picking report below can carry the same
        // value as ledSeq.
        int ledSequence = jdbcTemplate.queryForObject("SELECT led_sequence FROM slabel WHERE id=?", Integer.class, labelId(PICKING_LABEL));

        // A picking report as the gateway posts it: the picking label's MAC prefix, status "1" and
        // update time in epoch seconds. Afterwards the listing must show BLINK_SUCCESS.
        rest.postForEntity("/AccessPoints/" + GATEWAY + "/picking", Map.of("pickingStatus", List.of(Map.of("mac", "3A2B3C4D",
                "ledSeq", ledSequence, "status", "1", "epochUpdateTime", Instant.now().getEpochSecond()))), String.class);
        assertThat(rest.getForObject("/SLabels/picking", JsonNode.class).toString()).contains("BLINK_SUCCESS");

        // PT0S is an ISO-8601 duration of zero. The 202 response carries an X-Update-Time header,
        // and the check then reaches the gateway as tag/alive.
        ResponseEntity<String> alive = rest.exchange("/SLabels/control/aliveCheck", HttpMethod.PUT,
                new HttpEntity<>(Map.of("timeoutPeriod", "PT0S")), String.class);
        assertThat(alive.getStatusCode()).isEqualTo(HttpStatus.ACCEPTED);
        assertThat(alive.getHeaders().getFirst("X-Update-Time")).isNotBlank();
        await().atMost(Duration.ofSeconds(10)).until(() -> standInLog().contains("tag/alive"));
    }

    @Test
    void contentsAreServedOnTheirOwnPathsAndOnThatOfTheirKind() {
        long id = labelId(IMAGE_LABEL);
        // Content codes are the label code plus "-" and the index, so the image content at index 1
        // is IMAGE_LABEL-1.
        JsonNode contents = rest.getForObject("/Contents?endDeviceId=" + id, JsonNode.class).at("/_embedded/resources");
        assertThat(contents.findValuesAsText("code")).containsExactly(IMAGE_LABEL + "-1");
        String self = contents.get(0).at("/_links/self/href").asText();
        // The content id is the last path segment of the self link.
        String contentId = self.substring(self.lastIndexOf('/') + 1);

        assertThat(rest.getForObject("/Contents/" + contentId, JsonNode.class).get("code").asText()).isEqualTo(IMAGE_LABEL + "-1");
        assertThat(rest.getForObject("/Contents?code=" + IMAGE_LABEL + "-1", JsonNode.class).get("type").asText()).isEqualTo("IMAGE");
        // The generic /Contents listing holds contents of every kind but not the bare label code.
        // The per-kind paths below each list only their own kind.
        assertThat(codes("/Contents")).contains(IMAGE_LABEL + "-1", ALARM_LABEL + "-1").doesNotContain(IMAGE_LABEL);
        assertThat(codes("/Contents?state=SUCCESS")).contains(IMAGE_LABEL + "-1", ALARM_LABEL + "-1");
        assertThat(codes("/ImageContents?state=SUCCESS")).contains(IMAGE_LABEL + "-1").doesNotContain(ALARM_LABEL + "-1");
        assertThat(codes("/SegmentContents")).contains(ALARM_LABEL + "-1").doesNotContain(IMAGE_LABEL + "-1");
        assertThat(codes("/ImageContents?endDeviceId=" + id)).containsExactly(IMAGE_LABEL + "-1");
        assertThat(rest.getForObject("/ImageContents/" + contentId, JsonNode.class).get("code").asText()).isEqualTo(IMAGE_LABEL + "-1");
        assertThat(codes("/NfcContents?state=SUCCESS")).doesNotContain(IMAGE_LABEL + "-1");
        assertThat(codes("/ScheduleContents?state=SUCCESS")).doesNotContain(IMAGE_LABEL + "-1");
        // LOST is not an accepted content state, so the request answers 400.
        assertThat(rest.getForEntity("/Contents?state=LOST", String.class).getStatusCode()).isEqualTo(HttpStatus.BAD_REQUEST);
    }

    /**
     * Collects the code of each resource under _embedded/resources. A null body gives an empty
     * list, and so does a body without that node, because at() then returns a missing node whose
     * iteration is empty.
     */
    private List<String> codes(String path) {
        JsonNode page = rest.getForObject(path, JsonNode.class);
        return page == null ? List.of() : StreamSupport.stream(page.at("/_embedded/resources").spliterator(), false)
                .map(resource -> resource.get("code").asText()).toList();
    }

    /**
     * queryForObject throws if no end device has this code.
     */
    private long labelId(String code) {
        return jdbcTemplate.queryForObject("SELECT id FROM enddevice WHERE code=?", Long.class, code);
    }

    /**
     * Builds one ASSIGN request with sequence 1 for DEFAULT_STATION_CODE. buttons is a JSON object
     * from button index to function, and content is spliced into contentMessages as is, so it may
     * hold several comma-joined objects.
     */
    private static String request(String label, String buttons, String content) {
        return "{\"type\":\"ASSIGN\",\"sequence\":1,\"stationMessage\":{\"code\":\"DEFAULT_STATION_CODE\"},\"endDeviceMessage\":{\"code\":\""
                + label + "\",\"buttons\":" + buttons + "},\"contentMessages\":[" + content + "]}";
    }

    // An N-system label's button 1 pressed, as its gateway reports it
    private void buttonReport() {
        // The body is a raw String, so JSON is set explicitly; otherwise the template would send
        // it as text/plain.
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);
        // Reports buttonEvent 1, battery 1E and counters for the alarm label's MAC prefix
        // 3A2B3C4E, with the current epoch second as update time.
        rest.postForObject("/AccessPoints/" + GATEWAY + "/inbound", new HttpEntity<>("{\"gwIp\":\"127.0.0.1\",\"gwMac\":\"" + GATEWAY
                + "\",\"gwStatus\":{\"ntp\":1,\"tml\":1,\"reboot\":0,\"acs\":0},\"tagStatus\":[{\"mac\":\"3A2B3C4E\",\"nStatus\":{"
                + "\"typeCode\":\"0E26\",\"firmwareVersion\":1,\"batteryLevel\":\"1E\",\"dataChannelRssi\":60,\"buttonCounters\":\"01000000\","
                + "\"buttonEvent\":1,\"updateStatus\":14,\"updatableInfo\":\"00,00,00,00,00,01\",\"productInfo\":\"0\","
                + "\"epochUpdateTime\":" + Instant.now().getEpochSecond() + "}}]}", headers), String.class);
    }

    private static String standInLog() throws Exception {
        // The port in the file name matches the one given to SGatewayStandIn.
        return Files.readString(Path.of("target", "sgateway-18094.log"));
    }
}
