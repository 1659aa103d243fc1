/*
 * Runs the application with RabbitMQ enabled, on port 18082, and talks to it through
 * RabbitTemplate. Gateway status is published to inbound-linker-job and requests to processor-job,
 * while what the application sends a gateway is read from a queue named after the gateway code.
 * One test follows a gateway from registration through a label's assignment to SUCCESS. The others
 * check that an unconvertible message is dropped while the listener goes on, and that a failed
 * backup is logged through captured console output.
 */
package com.obvetia.aims.core;

import static org.assertj.core.api.Assertions.assertThat;
import static org.awaitility.Awaitility.await;

import com.obvetia.aims.core.property.IntegrationProperties;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.amqp.core.AmqpAdmin;
import org.springframework.amqp.core.Message;
import org.springframework.amqp.core.MessageProperties;
import org.springframework.amqp.rabbit.core.RabbitTemplate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.annotation.DirtiesContext;

/**
 * The RabbitMQ mode: requests and gateway status from their queues, contracts to the gateway's queue on its
 * station's exchange.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.DEFINED_PORT,
        properties = {"aims-core.rabbitmq.enabled=true", "server.port=18082"})
@DirtiesContext
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
@ExtendWith(OutputCaptureExtension.class)
class RabbitMqModeTest {
    private static final String GATEWAY = "00112233445566CC";
    private static final String LABEL = "2A2B3C4DA018";

    @Autowired
    private TestRestTemplate rest;

    @Autowired
    private RabbitTemplate rabbitTemplate;

    @Autowired
    private AmqpAdmin amqpAdmin;

    @Autowired
    private JdbcTemplate jdbcTemplate;

    @Autowired
    private IntegrationProperties integrationProperties;

    @AfterAll
    void removeTheGatewayQueue() {
        // The queue named after the gateway code is deleted after all tests.
        amqpAdmin.deleteQueue(GATEWAY);
    }

    @Test
    void requestsStatusAndContractsGoOverRabbitMq() {
        // Registering the access point is expected to send POST_CONFIG and then REBOOT to the
        // gateway's queue, read here in that order.
        rest.postForObject("/AccessPoints", Map.of("code", GATEWAY, "ipAddress", "127.0.0.1", "port", 1), String.class);
        assertThat(headersOfNext()).containsEntry("X-Message-Type", "POST_CONFIG");
        assertThat(headersOfNext()).containsEntry("X-Message-Type", "REBOOT");

        // Status after the reboot: reboot flag 1, a gwConfig with result true, and the label
        // reported with update status 0x22. The wait needs the access point CONNECTED and init,
        // with the label attached to it.
        publish("inbound-linker-job", "{\"gwIp\":\"127.0.0.1\",\"gwMac\":\"" + GATEWAY + "\",\"gwStatus\":{\"ntp\":1,\"tml\":1,\"reboot\":1,\"acs\":0},"
                + "\"gwConfig\":{\"result\":true,\"mac\":\"" + GATEWAY + "\",\"apiCompatibility\":2,\"verDaemon\":\"1.0.0\"},"
                + "\"tagStatus\":[" + tagStatus(0, 0x22) + "]}");
        await().atMost(Duration.ofSeconds(20)).until(() -> jdbcTemplate.queryForObject(
                "SELECT count(*) FROM enddevice e JOIN accesspoint a ON e.accesspoint_id=a.id WHERE e.code=? AND a.state='CONNECTED' AND a.init",
                Integer.class, LABEL) == 1);
        while (rabbitTemplate.receive(GATEWAY) != null) ;

        // A request for the label; the contract must arrive on the gateway queue within 20 s as
        // MULTI_UPDATE and contain the label's MAC.
        publish("processor-job", "[{\"type\":\"ASSIGN\",\"sequence\":1,\"stationMessage\":{\"code\":\"DEFAULT_STATION_CODE\"},"
                + "\"endDeviceMessage\":{\"code\":\"" + LABEL + "\"},\"contentMessages\":[{\"type\":\"SEGMENT\","
                + "\"resourceType\":\"EMBEDDED\",\"resourceFormat\":\"BASE64\",\"resource\":\"e30=\"}]}]");
        Message contract = rabbitTemplate.receive(GATEWAY, 20000);
        assertThat(contract.getMessageProperties().getHeaders()).containsEntry("X-Message-Type", "MULTI_UPDATE");
        assertThat(new String(contract.getBody())).contains("C8BA94FF2A2B3C4D");

        // The content's job number is echoed back in the status below together with update status
        // 1, which is expected to move the content to SUCCESS.
        long job = jdbcTemplate.queryForObject("SELECT jobnumber FROM content WHERE code=?", Long.class, LABEL + "-1");
        publish("inbound-linker-job", "{\"gwIp\":\"127.0.0.1\",\"gwMac\":\"" + GATEWAY + "\",\"gwStatus\":{\"ntp\":1,\"tml\":1,\"reboot\":0,\"acs\":0},"
                + "\"tagStatus\":[" + tagStatus(job, 1) + "]}");
        await().atMost(Duration.ofSeconds(20)).until(() -> "SUCCESS".equals(jdbcTemplate.queryForObject(
                "SELECT state FROM content WHERE code=?", String.class, LABEL + "-1")));
    }

    @Test
    void aMessageThatCannotBeConvertedIsDroppedAndTheListenerGoesOn() {
        // A non-JSON body goes first. The later request appearing in SkippedMessages.txt shows the
        // listener kept consuming after it.
        publish("processor-job", "not a request");
        publish("processor-job", "[{\"type\":\"ASSIGN\",\"sequence\":1,\"stationMessage\":{\"code\":\"DEFAULT_STATION_CODE\"},"
                + "\"endDeviceMessage\":{\"code\":\"2A2B3C4EFFF0\"},\"contentMessages\":[]}]");
        Path skipFile = integrationProperties.getFile().getSkip().getPath().toPath().resolve("SkippedMessages.txt");
        await().atMost(Duration.ofSeconds(20)).until(() -> Files.exists(skipFile) && Files.readString(skipFile).contains("2A2B3C4EFFF0"));
        // messageCount through a channel callback; zero means both messages were taken off the
        // queue, the unconvertible one included.
        assertThat(rabbitTemplate.<Long>execute(channel -> channel.messageCount("processor-job"))).isZero();
    }

    @Test
    void aRequestWhoseBackupFailsIsLogged(CapturedOutput output) throws Exception {
        Path backup = integrationProperties.getFile().getBackup().getPath().toPath();
        // The backup directory is moved aside and replaced by an empty regular file of the same
        // name, so writing the backup fails.
        Path aside = Files.move(backup, backup.resolveSibling("backup.aside"));
        Files.writeString(backup, "");
        try {
            publish("processor-job", "[{\"type\":\"ASSIGN\",\"sequence\":1,\"stationMessage\":{\"code\":\"DEFAULT_STATION_CODE\"},"
                    + "\"endDeviceMessage\":{\"code\":\"2A2B3C4FFFF1\"},\"contentMessages\":[]}]");
            await().atMost(Duration.ofSeconds(20)).until(() -> output.getOut().contains("RoutingKey=processor-job not handled"));
        } finally {
            Files.delete(backup);
            Files.move(aside, backup);
        }
    }

    private Map<String, Object> headersOfNext() {
        // Waits up to 10 s for the next message on the gateway's queue.
        return rabbitTemplate.receive(GATEWAY, 10000).getMessageProperties().getHeaders();
    }

    // The queue name is passed as the routing key, and the JSON content type goes with the raw
    // bytes.
    private void publish(String queue, String json) {
        MessageProperties properties = new MessageProperties();
        properties.setContentType(MessageProperties.CONTENT_TYPE_JSON);
        rabbitTemplate.send(queue, new Message(json.getBytes(), properties));
    }

    // A label's status as a gateway reports it: job number, update status (0x22 activation, 1 success)
    private static String tagStatus(long job, int updateStatus) {
        // A single instant feeds both the local date-time string, in the system zone, and the
        // epoch seconds.
        long now = Instant.now().getEpochSecond();
        String time = LocalDateTime.ofInstant(Instant.ofEpochSecond(now), ZoneId.systemDefault()).format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
        // The job number goes first as lowercase hex. The update status appears twice, as the last
        // byte of the updatable-info list (0x22 gives "22", 1 gives "01") and as a decimal field
        // (34 or 1).
        return "{\"mac\":\"C8BA94FF2A2B3C4D\",\"sendNew\":0,\"handoff\":0,\"status\":[\"" + Long.toHexString(job) + "\",1,60,60,\"1E\","
                + "\"00,00,00,00,00," + String.format("%02X", updateStatus) + "\",0,0," + updateStatus + ",\"" + time + "\",0,1,0,0,25,\"0A01\",0," + now + ",\"0\"]}";
    }
}
