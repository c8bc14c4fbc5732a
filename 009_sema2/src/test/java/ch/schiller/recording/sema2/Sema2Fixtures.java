/*
 * Builds test doubles from interfaces with java.lang.reflect.Proxy: stub routes each call by
 * method name to a function, and config uses it to give fixed folder and charset settings. The
 * export and import tests use both and register the results in ServiceLookup.
 */
package ch.schiller.recording.sema2;

import java.lang.reflect.Proxy;
import java.nio.file.Path;
import java.util.Map;
import java.util.function.BiFunction;

/** Fixtures of the SEMA2 tests. */
final class Sema2Fixtures {

    private Sema2Fixtures() {
    }

    /** An implementation of an interface that answers each call by method name; Object's methods go by identity. */
    @SuppressWarnings("unchecked")
    static <T> T stub(Class<T> type, BiFunction<String, Object[], Object> answer) {
        // equals and hashCode go by identity, so a stub can be found and removed again in the
        // lookup; for a method without parameters args is null, and a null answer for a primitive
        // return type makes the proxy throw NullPointerException.
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) ->
                switch (method.getName()) {
                    case "equals" -> proxy == args[0];
                    case "hashCode" -> System.identityHashCode(proxy);
                    default -> answer.apply(method.getName(), args);
                });
    }

    /** Settings with one folder for import and export, in Latin-1. */
    static ISema2ConfigProvider config(Path dir, boolean attachPdf) {
        return stub(ISema2ConfigProvider.class, (method, args) -> switch (method) {
            case "getImportDirectory", "getExportDirectory" -> dir.toString();
            case "getCharset" -> "ISO-8859-1";
            case "getFormatOptions" -> Map.of("exportValidatedInterpretation", false);
            // attachPdf answers the flag; any other method not named above answers false.
            default -> method.equals("attachPdf") && attachPdf;
        });
    }
}
