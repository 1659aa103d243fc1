/*
 * Holds a gateway's settings as a serializable value: radio channels, PHY mode, server URLs, IP
 * addressing, DHCP, segment and handoff options. Lombok generates accessors and an equals/hashCode
 * that compares every field, including the update time.
 */
package com.obvetia.aims.core.obvetia.entity.embeddable;

import com.fasterxml.jackson.annotation.JsonFormat;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;

import java.io.Serializable;
import java.util.Date;

@Getter
@Setter
@EqualsAndHashCode
public class SGatewayConfig implements Serializable {

  private static final long serialVersionUID = 1L;

  private int chData;
  private int chWakeup;
  private int chScan;
  private int chBeacon;
  private int phyMode;
  private String ipServerUrl;
  private String tapGoUrl;
  private int wakeupOrder;
  private int totalNumGway;
  private int machId;
  private int integMachId;
  private String netmask;
  private String ipServer;
  private String ip;
  private String ipTimeServer;
  private String ipDefGw;
  private int dhcpEnabled;
  private int refreshStart;
  /**
   * This is the only numeric field with a non-zero default; the others start at 0.
   */
  private int flexibleDefault = 1;
  private boolean segConfig;
  private int segNum;
  private int activeHandoff;

  /**
   * Defaults to the creation time. JSON drops milliseconds, so a serialized and reread copy can
   * compare unequal.
   */
  @JsonFormat(pattern = "yyyy-MM-dd HH:mm:ss")
  private Date configUpdateTime = new Date();
}
