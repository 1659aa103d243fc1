/*
 * Calls access points over HTTP with a shared WebClient, blocking on each request. The URI comes
 * from the access point's scheme, address and port, plus the LinkInfo path with its version
 * placeholder replaced. A POST sends the contract as JSON inside a multipart part, and any failure
 * is rethrown as RestClientException naming the access point and URI. The nested filter buffers
 * multipart PUT and POST bodies so that Content-Length can be set.
 */
package com.obvetia.aims.core.infrastructure.client;

import com.obvetia.aims.core.entity.AccessPoint;
import com.obvetia.aims.core.entity.util.AimsCoreObjectMapper;
import com.obvetia.aims.core.infrastructure.contract.AimsCoreContract;
import com.obvetia.aims.core.service.repository.projection.LinkAccessPoint;

import java.net.URI;

import lombok.NonNull;

import org.reactivestreams.Publisher;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.core.io.buffer.DataBuffer;
import org.springframework.core.io.buffer.DataBufferUtils;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.http.client.MultipartBodyBuilder;
import org.springframework.http.client.reactive.ClientHttpRequestDecorator;
import org.springframework.web.client.RestClientException;
import org.springframework.web.reactive.function.BodyInserters;
import org.springframework.web.reactive.function.client.ClientRequest;
import org.springframework.web.reactive.function.client.ClientResponse;
import org.springframework.web.reactive.function.client.ExchangeFilterFunction;
import org.springframework.web.reactive.function.client.ExchangeFunction;
import org.springframework.web.reactive.function.client.WebClient;
import org.springframework.web.util.UriComponents;
import org.springframework.web.util.UriComponentsBuilder;

import reactor.core.publisher.Mono;

public class RestClient implements LinkClient {

  @Autowired
  private WebClient webClient;

  @Autowired
  private AimsCoreObjectMapper objectMapper;

  @Override
  public <T> T getForObject(AccessPoint accessPoint, AccessPoint.LinkInfo linkInfo, Class<T> responseType,
      Object... uriVariables) {
    UriComponents uriComponents = getRequestUri(
        accessPoint.getUriScheme(),
        accessPoint.getIpAddress(),
        accessPoint.getPort(),
        accessPoint.getType(),
        linkInfo
    );

    // uriVariables fill placeholders in the path. Any error, including an error status from
    // retrieve, becomes a RestClientException, and block() makes the call synchronous.
    return webClient
        .get()
        .uri(uriComponents.toString(), uriVariables)
        .retrieve()
        .bodyToMono(responseType)
        .onErrorResume(error -> Mono.error(
            new RestClientException(
                "Unreachable AccessPoint=[code=" + accessPoint.getCode() + ", uri=" + uriComponents
                    + ", cause=" + error.getMessage() + "]")
        ))
        .block();
  }

  @Override
  public <T> ResponseEntity<T> postForEntity(LinkAccessPoint linkAccessPoint, AccessPoint.LinkInfo linkInfo,
      AimsCoreContract contract, Class<T> responseType) {
    // The two overloads differ only in where the address fields come from, and both end in the
    // private multipart post.
    return postForEntity(
        linkAccessPoint.getCode(),
        getRequestUri(
            linkAccessPoint.getUriScheme(),
            linkAccessPoint.getIpAddress(),
            linkAccessPoint.getPort(),
            linkAccessPoint.getType(),
            linkInfo
        ).toUri(),
        contract,
        responseType
    );
  }

  @Override
  public <T> ResponseEntity<T> postForEntity(AccessPoint accessPoint, AccessPoint.LinkInfo linkInfo,
      AimsCoreContract contract, Class<T> responseType) {
    return postForEntity(
        accessPoint.getCode(),
        getRequestUri(
            accessPoint.getUriScheme(),
            accessPoint.getIpAddress(),
            accessPoint.getPort(),
            accessPoint.getType(),
            linkInfo
        ).toUri(),
        contract,
        responseType
    );
  }

  private <T> ResponseEntity<T> postForEntity(String accessPointCode, URI uri,
      AimsCoreContract contract, Class<T> responseType) {
    // The contract is serialized to JSON and encoded with getBytes(), which uses the platform
    // default charset, into a part named "data" that also has the filename "data".
    MultipartBodyBuilder multipartBodyBuilder = new MultipartBodyBuilder();
    multipartBodyBuilder
        .part(
            "data",
            new ByteArrayResource(objectMapper.writeValueAsString(contract).getBytes())
        )
        .filename("data");

    // toEntity returns the status, headers and body. As in the GET, errors are wrapped and the
    // call blocks until the response arrives.
    return webClient.post()
        .uri(uri)
        .contentType(MediaType.MULTIPART_FORM_DATA)
        .body(BodyInserters.fromMultipartData(multipartBodyBuilder.build()))
        .retrieve()
        .toEntity(responseType)
        .onErrorResume(e -> Mono.error(
            new RestClientException(
                "Unreachable AccessPoint=[code=" + accessPointCode + ", uri=" + uri + ", cause="
                    + e.getMessage() + "]"))
        )
        .block();
  }

  private UriComponents getRequestUri(AccessPoint.UriScheme uriScheme, String ipAddress, int port,
      AccessPoint.AccessPointType type, AccessPoint.LinkInfo linkInfo) {
    // The scheme enum is lowercased, and @URI_VERSION@ in the path is replaced with the type's URI
    // version; for example "/api/@URI_VERSION@/x" with version "v2" becomes "/api/v2/x".
    return UriComponentsBuilder.newInstance()
        .scheme(uriScheme.toString().toLowerCase())
        .host(ipAddress)
        .port(port)
        .path(
            linkInfo.getPath()
                .replace("@URI_VERSION@", type.getUriVersion())
        )
        .build();
  }

  public static class MultipartExchangeFilterFunction implements ExchangeFilterFunction {

    @Override
    public @NonNull Mono<ClientResponse> filter(@NonNull ClientRequest request,
        @NonNull ExchangeFunction next) {
      // A request with no content type fails the multipart check, because MediaType.includes(null)
      // returns false, and it is passed on unchanged like every other non-multipart or
      // non-PUT/POST request.
      if (!MediaType.MULTIPART_FORM_DATA.includes(request.headers().getContentType())
          || !(request.method() == HttpMethod.PUT || request.method() == HttpMethod.POST)) {
        return next.exchange(request);
      }

      // Buffer the multipart body so that the Content-Length header can be set
      ClientRequest newRequest = ClientRequest.from(request)
          .body((outputMessage, context) ->
              request.body().insert(
                  new ClientHttpRequestDecorator(outputMessage) {
                    @Override
                    public @NonNull Mono<Void> writeWith(
                        @NonNull Publisher<? extends DataBuffer> body) {
                      // join gathers the whole body into one buffer, so the full multipart payload
                      // is held in memory. The length is set before super.writeWith because the
                      // headers must be in place before the body is written.
                      return DataBufferUtils.join(body)
                          .flatMap(buffer -> {
                            this.getHeaders()
                                .setContentLength(buffer.readableByteCount());
                            return super.writeWith(Mono.just(buffer));
                          });
                    }
                  },
                  context
              )
          )
          .build();
      return next.exchange(newRequest);
    }
  }
}
