// Stand-in for the service library's service ids: an ACI or PNI wrapping a UUID (PNI prints as "PNI:<uuid>").
package org.whispersystems.signalservice.api.push;

import java.util.UUID;
import org.signal.libsignal.protocol.ServiceId.Aci;
import org.signal.libsignal.protocol.ServiceId.InvalidServiceIdException;
import org.signal.libsignal.protocol.ServiceId.Pni;

public abstract sealed class ServiceId permits ServiceId.ACI, ServiceId.PNI {

    protected final UUID uuid;

    ServiceId(UUID uuid) {
        this.uuid = uuid;
    }

    public UUID getRawUuid() {
        return uuid;
    }

    public abstract org.signal.libsignal.protocol.ServiceId toLibSignal();

    /** ACI for "uuid", PNI for "PNI:uuid", null otherwise. */
    public static ServiceId parseOrNull(String s) {
        try {
            org.signal.libsignal.protocol.ServiceId id = s == null ? null : org.signal.libsignal.protocol.ServiceId.parseFromString(s);
            return id instanceof Aci ? new ACI(id.getRawUUID()) : id instanceof Pni ? new PNI(id.getRawUUID()) : null;
        } catch (InvalidServiceIdException | RuntimeException e) {
            return null;
        }
    }

    public static ServiceId parseOrThrow(String s) {
        ServiceId id = parseOrNull(s);
        if (id == null) throw new IllegalArgumentException("not a service id: " + s);
        return id;
    }

    @Override
    public boolean equals(Object o) {
        return o != null && o.getClass() == getClass() && ((ServiceId) o).uuid.equals(uuid);
    }

    @Override
    public int hashCode() {
        return uuid.hashCode() + getClass().hashCode();
    }

    @Override
    public String toString() {
        return toLibSignal().toServiceIdString();
    }

    public static final class ACI extends ServiceId {

        public ACI(UUID uuid) {
            super(uuid);
        }

        public static ACI from(UUID uuid) {
            return new ACI(uuid);
        }

        public static ACI from(ServiceId id) {
            if (id instanceof ACI a) return a;
            throw new IllegalArgumentException("not an ACI: " + id);
        }

        public static ACI fromLibSignal(Aci aci) {
            return new ACI(aci.getRawUUID());
        }

        public static ACI parseOrNull(String s) {
            return ServiceId.parseOrNull(s) instanceof ACI a ? a : null;
        }

        public static ACI parseOrThrow(String s) {
            return from(ServiceId.parseOrThrow(s));
        }

        public UUID uuid() {
            return uuid;
        }

        public Aci getLibSignalAci() {
            return new Aci(uuid);
        }

        @Override
        public org.signal.libsignal.protocol.ServiceId toLibSignal() {
            return getLibSignalAci();
        }
    }

    public static final class PNI extends ServiceId {

        public PNI(UUID uuid) {
            super(uuid);
        }

        /** Accepts "PNI:uuid" and a plain uuid. */
        public static PNI parseOrNull(String s) {
            ServiceId id = ServiceId.parseOrNull(s);
            return id == null ? null : new PNI(id.uuid);
        }

        @Override
        public org.signal.libsignal.protocol.ServiceId toLibSignal() {
            return new Pni(uuid);
        }
    }
}
