/*
 * Sends requests to an access point: a typed GET and two POST overloads that take either a full
 * AccessPoint or a LinkAccessPoint projection, with LinkInfo supplying the transport details that
 * each implementation uses.
 */
package com.obvetia.aims.core.infrastructure.client;

import com.obvetia.aims.core.entity.AccessPoint;
import com.obvetia.aims.core.infrastructure.contract.AimsCoreContract;
import com.obvetia.aims.core.service.repository.projection.LinkAccessPoint;

import org.springframework.http.ResponseEntity;

public interface LinkClient {

  <T> T getForObject(AccessPoint accessPoint, AccessPoint.LinkInfo linkInfo, Class<T> responseType,
      Object... uriVariables);

  <T> ResponseEntity<T> postForEntity(LinkAccessPoint linkAccessPoint, AccessPoint.LinkInfo linkInfo,
      AimsCoreContract contract, Class<T> responseType);

  <T> ResponseEntity<T> postForEntity(AccessPoint accessPoint, AccessPoint.LinkInfo linkInfo,
      AimsCoreContract contract, Class<T> responseType);
}
