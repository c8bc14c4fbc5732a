/*
 * Keeps a process-wide list of service objects that callers add and remove. Lookups scan the list
 * in registration order for instances of the requested type, subtypes included.
 */
package ch.schiller.commons.lookup;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Optional;
import java.util.concurrent.CopyOnWriteArrayList;

/** A plain registry of services: the start adds them, the code looks them up by type. */
public final class ServiceLookup {

    /**
     * Copy-on-write lets lookups iterate without locking while another thread registers services.
     * Each iteration sees the list as it was when the iteration began.
     */
    private static final List<Object> SERVICES = new CopyOnWriteArrayList<>();

    private ServiceLookup() {
    }

    public static void add(Object service) {
        SERVICES.add(service);
    }

    public static void remove(Object service) {
        SERVICES.remove(service);
    }

    /** The first service of the type; throws when none is registered. */
    public static <T> T lookup(Class<T> type) {
        // When several services match, the one registered earliest wins.
        return lookupOptional(type).orElseThrow(() -> new NoSuchElementException("No service " + type.getName()));
    }

    public static <T> Optional<T> lookupOptional(Class<T> type) {
        return SERVICES.stream().filter(type::isInstance).map(type::cast).findFirst();
    }

    @SuppressWarnings("unchecked")
    public static <T> Collection<T> lookupAll(Class<? super T> type) {
        // Builds a fresh list on each call, which is empty when nothing matches.
        List<T> all = new ArrayList<>();
        for (Object service : SERVICES) {
            if (type.isInstance(service)) {
                all.add((T) service);
            }
        }
        return all;
    }

    public static boolean exists(Class<?> type) {
        return SERVICES.stream().anyMatch(type::isInstance);
    }
}
