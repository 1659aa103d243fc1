/*
 * Holds gateway status numbers and the peers' update time; two instances are equal only when every
 * field matches.
 */
package com.obvetia.aims.core.obvetia.entity.embeddable;

import com.fasterxml.jackson.annotation.JsonFormat;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;

import java.io.Serializable;
import java.time.OffsetDateTime;

@Getter
@Setter
@EqualsAndHashCode
public class SGatewayStatus implements Serializable {

  private static final long serialVersionUID = 1L;

  private int ntp;
  private int tml;
  private int reboot;
  private int acs;
  /**
   * JSON keeps milliseconds and the zone offset.
   */
  @JsonFormat(pattern = "yyyy-MM-dd'T'HH:mm:ss.SSSXXX")
  private OffsetDateTime peersUpdateTime;
}
