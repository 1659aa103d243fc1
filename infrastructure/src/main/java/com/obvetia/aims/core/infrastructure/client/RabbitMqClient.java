/*
 * Delivers contracts to access points over AMQP instead of calling them directly. Both public post
 * overloads reduce their argument to an access point code and a station code, then pass them to
 * one private method. That method publishes the contract and returns a locally built accepted
 * response without waiting for any reply.
 */
package com.obvetia.aims.core.infrastructure.client;

import com.obvetia.aims.core.entity.AccessPoint;
import com.obvetia.aims.core.entity.util.AimsCoreObjectMapper;
import com.obvetia.aims.core.infrastructure.contract.AimsCoreContract;
import com.obvetia.aims.core.infrastructure.contract.ResponseContract;
import com.obvetia.aims.core.service.repository.projection.LinkAccessPoint;

import org.springframework.amqp.core.AmqpTemplate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.ResponseEntity;

public class RabbitMqClient implements LinkClient {

  private static final String HEADER_MESSAGE_TYPE = "X-Message-Type";

  @Autowired
  private AmqpTemplate amqpTemplate;

  @Autowired
  private AimsCoreObjectMapper objectMapper;

  @Override
  public <T> T getForObject(AccessPoint accessPoint, AccessPoint.LinkInfo linkInfo, Class<T> responseType,
      Object... uriVariables) {
    return null;
  }

  @Override
  public <T> ResponseEntity<T> postForEntity(LinkAccessPoint linkAccessPoint, AccessPoint.LinkInfo linkInfo,
      AimsCoreContract contract, Class<T> responseType) {
    return postForEntity(
        linkAccessPoint.getCode(),
        linkAccessPoint.getStationCode(),
        linkInfo,
        contract,
        responseType
    );
  }

  @Override
  public <T> ResponseEntity<T> postForEntity(AccessPoint accessPoint, AccessPoint.LinkInfo linkInfo,
      AimsCoreContract contract, Class<T> responseType) {
    return postForEntity(
        accessPoint.getCode(),
        accessPoint.getStation().getCode(),
        linkInfo,
        contract,
        responseType
    );
  }

  private <T> ResponseEntity<T> postForEntity(String accessPointCode, String stationCode,
      AccessPoint.LinkInfo linkInfo, AimsCoreContract contract, Class<T> responseType) {
    // The station code names the exchange, and the routing key is station and access point joined
    // by a dot, so station S1 and access point AP2 give the key "S1.AP2". The template's message
    // converter serializes the contract.
    amqpTemplate.convertAndSend(
        stationCode,
        stationCode + "." + accessPointCode,
        contract,
        message -> {
          // The post-processor copies the message type header and the priority from linkInfo onto
          // the outgoing message.
          message.getMessageProperties().getHeaders()
              .put(HEADER_MESSAGE_TYPE, linkInfo.getMessageType());
          message.getMessageProperties().setPriority(linkInfo.getPriority());
          return message;
        }
    );

    // Because no reply is awaited, success is assumed: the response has code 1 and result true. It
    // is serialized to a JSON string and cast to responseType, so callers must ask for String, or
    // the cast throws ClassCastException.
    ResponseContract responseContract = new ResponseContract();
    responseContract.setResponseCode(1);
    responseContract.setResult(true);

    return ResponseEntity
        .accepted()
        .body(responseType.cast(
            objectMapper.writeValueAsString(responseContract))
        );
  }
}
