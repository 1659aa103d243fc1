/*
 * Drives the file-based request path end to end, with requests dropped into the integration input
 * directory as JSON arrays. The application processes them, sends contracts to a gateway served by
 * SGatewayStandIn on port 18092, and records the gateway's results. Setup registers that gateway
 * once and waits for its eight labels to exist as end devices, and each test works on its own
 * labels. Outcomes are checked by polling content and enddevice rows, the REST listings, the
 * backup and skip directories, and the log target/sgateway-18092.log.
 */
package com.obvetia.aims.core;

import static org.assertj.core.api.Assertions.assertThat;
import static org.awaitility.Awaitility.await;

import com.fasterxml.jackson.databind.JsonNode;
import com.obvetia.aims.core.property.IntegrationProperties;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Base64;
import java.util.zip.DeflaterOutputStream;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.http.HttpStatus;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.annotation.DirtiesContext;

/**
 * Label requests dropped as files: the processor job, the outbound linker job to the stand-in gateway, and the
 * inbound linker job with the gateway's results.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.DEFINED_PORT)
@DirtiesContext
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class LabelRequestTest {
    private static final String GATEWAY = "00112233445566BB";
    private static final String IMAGE_LABEL = "1A2B3C4DA219";
    private static final String FILE_LABEL = "1A2B3C4EA210";
    private static final String SEGMENT_LABEL = "1A2B3C4FA019";
    private static final String NFC_LABEL = "1A2B3C50B432";
    private static final String SEQUENCE_LABEL = "1A2B3C51A218";
    private static final String DELETE_LABEL = "1A2B3C52A017";
    private static final String UNASSIGN_LABEL = "1A2B3C54A019";
    private static final String VALID_LABEL = "1A2B3C55A212";
    private static final String SEGMENT = "{\"type\":\"SEGMENT\",\"resourceType\":\"EMBEDDED\",\"resourceFormat\":\"BASE64\",\"resource\":\"e30=\"}";

    @Autowired
    private TestRestTemplate rest;

    @Autowired
    private JdbcTemplate jdbcTemplate;

    @Autowired
    private IntegrationProperties integrationProperties;

    private SGatewayStandIn standIn;

    @BeforeAll
    void registerAGatewayThatHearsTheLabels() throws Exception {
        // Eight label codes are passed; the await below waits for exactly that many end devices on
        // this gateway.
        standIn = new SGatewayStandIn(18092, 2, GATEWAY, IMAGE_LABEL, FILE_LABEL, SEGMENT_LABEL, NFC_LABEL, SEQUENCE_LABEL, DELETE_LABEL,
                UNASSIGN_LABEL, VALID_LABEL);
        rest.postForObject("/AccessPoints", java.util.Map.of("ipAddress", "127.0.0.1", "port", 18092), String.class);
        await().atMost(Duration.ofSeconds(30)).until(() -> jdbcTemplate.queryForObject("SELECT count(*) FROM enddevice e "
                + "JOIN accesspoint a ON e.accesspoint_id=a.id WHERE a.code=?", Integer.class, GATEWAY) == 8);
    }

    @AfterAll
    void stopStandIn() {
        standIn.close();
    }

    @Test
    void anImageIsRenderedSentAndEndsSuccess() throws Exception {
        // The embedded image is a blank 212x104 PNG, deflated and Base64-encoded by deflatedPng.
        drop("image", request("ASSIGN", 1, IMAGE_LABEL, image("EMBEDDED", "\"resourceFormat\":\"BASE64\",\"resource\":\"" + deflatedPng() + "\"")));
        awaitState(IMAGE_LABEL + "-1", "SUCCESS");

        JsonNode label = rest.getForObject("/SLabels?code=" + IMAGE_LABEL, JsonNode.class);
        assertThat(label.get("state").asText()).isEqualTo("SUCCESS");
        // The contents link is absolute, so the path from /Contents on is fetched.
        String contents = label.at("/_links/contents/href").asText();
        JsonNode content = rest.getForObject(contents.substring(contents.indexOf("/Contents")), JsonNode.class).at("/_embedded/resources/0");
        assertThat(content.get("code").asText()).isEqualTo(IMAGE_LABEL + "-1");
        String self = content.at("/_links/self/href").asText();
        // The same content read through its kind-specific path must also be in SUCCESS.
        assertThat(rest.getForObject("/ImageContents/" + self.substring(self.lastIndexOf('/') + 1), JsonNode.class).get("state").asText())
                .isEqualTo("SUCCESS");
        assertThat(standInLog()).contains("tag/multiupdate");
        // The backup directory must hold a file whose name ends with the dropped name image.json.
        try (var backups = Files.list(integrationProperties.getFile().getBackup().getPath().toPath())) {
            assertThat(backups.map(file -> file.getFileName().toString())).anyMatch(name -> name.endsWith("image.json"));
        }
    }

    @Test
    void anImageFileBesideTheRequestIsRead() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(212, 104, BufferedImage.TYPE_INT_RGB), "png", png);
        Files.write(input().resolve("price.png"), png.toByteArray());
        // The FILE resource type names a file in the input directory instead of embedding the
        // data.
        drop("file", request("ASSIGN", 1, FILE_LABEL, image("FILE", "\"resource\":\"price.png\"")));
        awaitState(FILE_LABEL + "-1", "SUCCESS");
        // After success, the referenced image file is gone from the input directory.
        assertThat(input().resolve("price.png")).doesNotExist();

        // The second request has the newer sequence 2 and points at a file that cannot be read as
        // an image.
        Files.writeString(input().resolve("broken.png"), "not an image");
        drop("broken", request("ASSIGN", 2, FILE_LABEL, image("FILE", "\"resource\":\"broken.png\"")));
        // Done once the label holds message sequence 2 and no job_message row for PROCESSORJOB
        // remains at all. The unreadable file must then still be in place.
        await().atMost(Duration.ofSeconds(30)).until(() -> jdbcTemplate.queryForObject("SELECT count(*) FROM enddevice WHERE code=? "
                + "AND message_sequence=2 AND NOT EXISTS (SELECT 1 FROM job_message WHERE job_name='PROCESSORJOB')", Integer.class, FILE_LABEL) == 1);
        assertThat(input().resolve("broken.png")).exists();
    }

    @Test
    void segmentScheduleAndNfcContentsAreStoredWithTheirContractsAndSent() throws Exception {
        // One file with two requests: a segment for one label, and a SCHEDULE plus an NFC content
        // for the other.
        drop("segment", request("ASSIGN", 1, SEGMENT_LABEL, SEGMENT), request("ASSIGN", 1, NFC_LABEL,
                "{\"type\":\"SCHEDULE\",\"resourceType\":\"EMBEDDED\",\"resourceFormat\":\"PLAINTEXT\",\"resource\":\"0900-1800\",\"scheduleCount\":1},"
                        + "{\"type\":\"NFC\",\"resourceType\":\"EMBEDDED\",\"resourceFormat\":\"PLAINTEXT\",\"resource\":\"https://example.org/p/1\"}"));
        awaitState(SEGMENT_LABEL + "-1", "SUCCESS");
        // The test expects the schedule content under suffix -0 and the NFC content under -97,
        // though their requests name no index.
        awaitState(NFC_LABEL + "-0", "SUCCESS");
        awaitState(NFC_LABEL + "-97", "SUCCESS");
        // Both contents of the NFC label must have a stored contract.
        assertThat(jdbcTemplate.queryForObject("SELECT count(*) FROM content WHERE code LIKE ? AND contract IS NOT NULL", Integer.class, NFC_LABEL + "-%")).isEqualTo(2);
        assertThat(rest.getForObject("/ScheduleContents?code=" + NFC_LABEL + "-0", JsonNode.class).get("count").asInt()).isEqualTo(1);
        assertThat(rest.getForObject("/NfcContents?code=" + NFC_LABEL + "-97", JsonNode.class).get("nfcData").asText()).isEqualTo("https://example.org/p/1");
    }

    @Test
    void aNewerSequenceReplacesTheContentAndAnOlderOneIsSkipped() throws Exception {
        drop("sequence-2", request("ASSIGN", 2, SEQUENCE_LABEL, image("EMBEDDED", "\"resourceFormat\":\"BASE64\",\"resource\":\"" + deflatedPng() + "\"")));
        awaitState(SEQUENCE_LABEL + "-1", "SUCCESS");
        // The job number of sequence 2 is kept to tell when a later request has replaced the
        // content.
        long job = jobNumber(SEQUENCE_LABEL + "-1");

        // Sequence 1 is older than the stored 2, while sequence 3 is newer; both are dropped
        // before the wait.
        drop("sequence-1", request("ASSIGN", 1, SEQUENCE_LABEL, image("EMBEDDED", "\"resourceFormat\":\"BASE64\",\"skipChecksumValidation\":true,\"resource\":\"" + deflatedPng() + "\"")));
        drop("sequence-3", request("ASSIGN", 3, SEQUENCE_LABEL, image("EMBEDDED", "\"resourceFormat\":\"BASE64\",\"skipChecksumValidation\":true,\"resource\":\"" + deflatedPng() + "\"")));
        // Done when content -1 has a job number other than sequence 2's and is in SUCCESS again.
        // Its message_sequence must then be 3, showing that sequence 1 did not win.
        await().atMost(Duration.ofSeconds(30)).until(() -> jobNumber(SEQUENCE_LABEL + "-1") != job
                && "SUCCESS".equals(state(SEQUENCE_LABEL + "-1")));
        assertThat(jdbcTemplate.queryForObject("SELECT message_sequence FROM content WHERE code=?", Long.class, SEQUENCE_LABEL + "-1")).isEqualTo(3);
    }

    @Test
    void unassignAndDeleteReachTheGatewayAndEndTheLabel() throws Exception {
        drop("to-unassign", request("ASSIGN", 1, UNASSIGN_LABEL, SEGMENT), request("ASSIGN", 1, DELETE_LABEL, SEGMENT));
        awaitState(UNASSIGN_LABEL + "-1", "SUCCESS");
        awaitState(DELETE_LABEL + "-1", "SUCCESS");
        // An UNASSIGN with a DEFAULT content at index 2 and a DELETE with an empty content object,
        // both at sequence 2.
        drop("unassign", request("UNASSIGN", 2, UNASSIGN_LABEL, "{\"index\":2,\"type\":\"DEFAULT\"}"), request("DELETE", 2, DELETE_LABEL, "{}"));

        // The unassigned label keeps its row with state UNASSIGNED, while the deleted label's row
        // goes away together with its content, so state() returns null.
        await().atMost(Duration.ofSeconds(30)).until(() -> "UNASSIGNED".equals(jdbcTemplate.queryForObject(
                "SELECT state FROM enddevice WHERE code=?", String.class, UNASSIGN_LABEL)));
        await().atMost(Duration.ofSeconds(30)).until(() -> jdbcTemplate.queryForObject(
                "SELECT count(*) FROM enddevice WHERE code=?", Integer.class, DELETE_LABEL) == 0);
        assertThat(state(DELETE_LABEL + "-1")).isNull();
        assertThat(rest.getForEntity("/Contents?state=SUCCESS", String.class).getStatusCode()).isEqualTo(HttpStatus.OK);
        // Both commands must also reach the gateway, seen as tag/unassign and tag/delete in its
        // log.
        await().atMost(Duration.ofSeconds(10)).until(() -> standInLog().contains("tag/unassign") && standInLog().contains("tag/delete"));
    }

    @Test
    void aRequestThatFailsValidationIsSkippedAndTheOthersRun() throws Exception {
        // The first code is not among those given to SGatewayStandIn, and the test expects it in
        // SkippedMessages.txt in the skip directory. The valid request in the same file must still
        // succeed.
        drop("invalid", request("ASSIGN", 1, "1A2B3C53FFF0", SEGMENT), request("ASSIGN", 1, VALID_LABEL, SEGMENT));
        Path skipFile = integrationProperties.getFile().getSkip().getPath().toPath().resolve("SkippedMessages.txt");
        await().atMost(Duration.ofSeconds(30)).until(() -> Files.exists(skipFile) && Files.readString(skipFile).contains("1A2B3C53FFF0"));
        awaitState(VALID_LABEL + "-1", "SUCCESS");
    }

    private static String request(String type, long sequence, String label, String contents) {
        return "{\"type\":\"" + type + "\",\"sequence\":" + sequence + ",\"stationMessage\":{\"code\":\"DEFAULT_STATION_CODE\"},"
                + "\"endDeviceMessage\":{\"code\":\"" + label + "\"},\"contentMessages\":[" + contents + "]}";
    }

    /**
     * Builds an IMAGE content at index 1; resource is spliced in raw, so it must be complete JSON
     * members without a leading comma.
     */
    private static String image(String resourceType, String resource) {
        return "{\"type\":\"IMAGE\",\"index\":1,\"resourceType\":\"" + resourceType + "\"," + resource + "}";
    }

    /**
     * Renders a blank 212x104 RGB PNG, compresses it in zlib format and Base64-encodes the result.
     */
    private static String deflatedPng() throws IOException {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(212, 104, BufferedImage.TYPE_INT_RGB), "png", png);
        ByteArrayOutputStream deflated = new ByteArrayOutputStream();
        // Closing the stream finishes the deflate data, so the bytes are read only after the try
        // block ends.
        try (DeflaterOutputStream out = new DeflaterOutputStream(deflated)) {
            out.write(png.toByteArray());
        }
        return Base64.getEncoder().encodeToString(deflated.toByteArray());
    }

    private Path input() throws IOException {
        // Created on each call, so the tests can write here even if the directory does not exist
        // yet.
        return Files.createDirectories(integrationProperties.getFile().getInput().getPath().toPath());
    }

    // Written aside and moved in, so that the file is whole when it is picked up
    private void drop(String name, String... requests) throws IOException {
        Path file = Files.writeString(input().resolveSibling(name + ".json.part"), "[" + String.join(",", requests) + "]");
        // The .part file lies in the input directory's parent; only this move brings it under the
        // .json name into the input directory.
        Files.move(file, input().resolve(name + ".json"));
    }

    private String state(String contentCode) {
        // queryForList makes a missing row give null instead of throwing; awaitState and the
        // delete test rely on that.
        return jdbcTemplate.queryForList("SELECT state FROM content WHERE code=?", String.class, contentCode).stream().findFirst().orElse(null);
    }

    private long jobNumber(String contentCode) {
        // queryForObject throws if the content row is missing.
        return jdbcTemplate.queryForObject("SELECT jobnumber FROM content WHERE code=?", Long.class, contentCode);
    }

    private void awaitState(String contentCode, String state) {
        await().atMost(Duration.ofSeconds(30)).until(() -> state.equals(state(contentCode)));
    }

    private static String standInLog() throws IOException {
        return Files.readString(Path.of("target", "sgateway-18092.log"));
    }
}
