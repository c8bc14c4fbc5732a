/*
 * A JAXB-mapped settings object that holds an ordered, mutable list of custom exercise protocols
 * and lets callers look one up by its key. Instances are created empty for unmarshalling, from a
 * list, or from another config. Equality and hashing depend only on the list's contents and their
 * order.
 */
package ch.schiller.recording.exercise.acquire.protocols.setting;

import ch.schiller.services.settings.IXMLSetting;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "exerciseProtocolConfig")
@XmlAccessorType(XmlAccessType.PROPERTY)
public class ExerciseProtocolConfig implements IXMLSetting {
    
    /**
     * The same list instance lives for the whole object and is handed out by getProtocols, so
     * callers that change the returned list change this config directly.
     */
    @XmlElement(name = "protocols")
    private final List<CustomExerciseProtocol> protocols = new ArrayList<>();

    public ExerciseProtocolConfig() {
    }
    
    /**
     * Only the references are copied into this object's own list, so later changes to the argument
     * list are not seen here, but the protocol objects themselves are shared.
     */
    public ExerciseProtocolConfig(List<CustomExerciseProtocol> protocols) {
        this();
        this.protocols.addAll(protocols);
    }
    
    /**
     * Delegates to the list constructor, so the copy has its own list but the same protocol
     * objects as the source.
     */
    public ExerciseProtocolConfig(ExerciseProtocolConfig setting) {
        this(setting.getProtocols());
    }

    public List<CustomExerciseProtocol> getProtocols() {
        return protocols;
    }
    
    public void addProtocol(CustomExerciseProtocol protocol) {
        protocols.add(protocol);
    }
    
    /**
     * A linear scan that returns the first protocol whose key matches, so with duplicate keys the
     * earlier entry wins; an unknown key gives an empty Optional.
     */
    public Optional<CustomExerciseProtocol> getProtocolByKey(String key) {
        for(CustomExerciseProtocol protocol : protocols) {
            if(protocol.getKey().equals(key)) {
                return Optional.of(protocol);
            }
        }
        return Optional.ofNullable(null);
    }
    
    
    @Override
    public int hashCode() {
        int hash = 5;
        // List hashing is order-sensitive, so two configs with the same protocols in a different
        // order usually hash differently, which matches equals.
        hash = 67 * hash + Objects.hashCode(this.protocols);
        return hash;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // Requires the exact same runtime class, so a subclass instance is never equal to a plain
        // ExerciseProtocolConfig.
        if (getClass() != obj.getClass()) {
            return false;
        }
        final ExerciseProtocolConfig other = (ExerciseProtocolConfig) obj;
        return Objects.equals(this.protocols, other.protocols);
    }
}
