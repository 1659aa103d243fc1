/*
 * Collects one NetworkDevice per network interface from the hardware layer held by SystemInfo,
 * building them in the constructor so each instance is a fresh snapshot. Interfaces whose MAC
 * address is empty or equals the constant below are skipped. Each remaining interface has its
 * statistics refreshed before its values are copied. If the native support for the interface
 * lookup cannot be loaded, the error is logged and the list keeps only what was added before the
 * failure.
 */
package com.obvetia.aims.core.entity.embeddable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NetworkInfo implements Serializable {
    private static final Logger log = LoggerFactory.getLogger(NetworkInfo.class);

    // UID für Serialisierungsklasse
    private static final long serialVersionUID = 1L;

    /**
     * Interfaces reporting exactly this MAC string are left out by the filter in the constructor.
     */
    private static final String NULL_MAC_ADDRESS = "00:00:00:00:00:00:00:e0";

    private final List<NetworkDevice> devices;

    public NetworkInfo() {
        devices = new ArrayList<>();

        try {
            SystemInfo.getHAL().getNetworkIFs().stream()
                    .filter(network -> !network.getMacaddr().isEmpty() && !NULL_MAC_ADDRESS.equals(network.getMacaddr()))
                    .forEach(network -> {
                        // Refreshes the interface's statistics, so the speed and byte and packet
                        // counters copied below reflect the moment of construction.
                        network.updateAttributes();
                        NetworkDevice device = new NetworkDevice();

                        device.name = network.getName();
                        device.displayName = network.getDisplayName();
                        device.macAddress = network.getMacaddr();
                        // Addresses are stored as the array's toString form: bracketed and
                        // comma-separated, or "[]" when the interface has none.
                        device.ipV4Address = Arrays.toString(network.getIPv4addr());
                        device.ipV6Address = Arrays.toString(network.getIPv6addr());
                        device.speed = network.getSpeed();
                        device.mtu = network.getMTU();
                        device.bytesReceived = network.getBytesRecv();
                        device.bytesSent = network.getBytesSent();
                        device.packetsReceived = network.getPacketsRecv();
                        device.packetsSent = network.getPacketsSent();
                        devices.add(device);
                    });
        } catch (NoClassDefFoundError | UnsatisfiedLinkError e) {
            // These are Errors, not Exceptions, so they must be named explicitly to be caught; the
            // logged text names the Linux udev library as what could not be loaded.
            log.error("Unable to load library 'udev' (libudev.so): No such file or directory");
        }
    }

    public List<NetworkDevice> getDevices() {
        return devices;
    }

    /**
     * Filled only by the enclosing constructor through direct field writes; outside code gets
     * read-only getters.
     */
    public static class NetworkDevice implements Serializable {
        private static final long serialVersionUID = 1L;

        private String name;
        private String displayName;
        private String macAddress;
        private String ipV4Address;
        private String ipV6Address;
        private long speed;
        private long mtu;
        private long bytesReceived;
        private long bytesSent;
        private long packetsReceived;
        private long packetsSent;

        public String getName() {
            return name;
        }

        public String getDisplayName() {
            return displayName;
        }

        public String getMacAddress() {
            return macAddress;
        }

        public String getIpV4Address() {
            return ipV4Address;
        }

        public String getIpV6Address() {
            return ipV6Address;
        }

        public long getSpeed() {
            return speed;
        }

        public long getMtu() {
            return mtu;
        }

        public long getBytesReceived() {
            return bytesReceived;
        }

        public long getBytesSent() {
            return bytesSent;
        }

        public long getPacketsReceived() {
            return packetsReceived;
        }

        public long getPacketsSent() {
            return packetsSent;
        }
    }
}
