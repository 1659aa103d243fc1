/*
 * Declares server operations: shutdown, refreshing the last connection date, finding disconnected
 * servers by a cutoff date, and handing out new job, transmission and handoff sequence numbers.
 */
package com.obvetia.aims.core.service;

import com.obvetia.aims.core.entity.Server;
import com.obvetia.aims.core.service.repository.projection.Id;

import java.util.Collection;
import java.util.Date;

public interface ServerService extends AimsCoreService<Server>{

    void shutdown(long id);

    int setLastConnectionDateById(long id);

    long assignJobNumber();

    long assignTransmissionSequence();

    long assignHandoffSequence();

    Server getByIpAddress(String centralIp);

    Collection<Id> getDisconnectedServersByLastConnectionDateBefore(Date lastConnectionDate);
}
