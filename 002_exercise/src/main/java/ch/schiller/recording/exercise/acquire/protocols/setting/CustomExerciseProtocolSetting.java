/*
 * Keeps the custom exercise protocols under the "customProtocols" XML setting root, each written
 * as a "customExerciseProtocol" element, with lookup and removal by key. The copy constructor
 * copies the list but shares the protocol objects, so editing a protocol shows in both settings.
 */
package ch.schiller.recording.exercise.acquire.protocols.setting;

import ch.schiller.services.settings.IXMLSetting;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "customProtocols")
@XmlAccessorType(XmlAccessType.PROPERTY)
public class CustomExerciseProtocolSetting implements IXMLSetting {

    @XmlElement(name = "customExerciseProtocol")
    private final List<CustomExerciseProtocol> protocols = new ArrayList<>();

    public CustomExerciseProtocolSetting() {
    }

    public CustomExerciseProtocolSetting(List<CustomExerciseProtocol> protocols) {
        this();
        this.protocols.addAll(protocols);
    }

    public CustomExerciseProtocolSetting(CustomExerciseProtocolSetting setting) {
        this(setting.getProtocols());
    }

    public List<CustomExerciseProtocol> getProtocols() {
        return protocols;
    }

    public void addProtocol(CustomExerciseProtocol protocol) {
        protocols.add(protocol);
    }

    /**
     * Returns the first protocol whose key equals the argument, so later duplicates are never
     * returned; an empty Optional means no match.
     */
    public Optional<CustomExerciseProtocol> getProtocolByKey(String key) {
        for (CustomExerciseProtocol protocol : protocols) {
            if (protocol.getKey().equals(key)) {
                return Optional.of(protocol);
            }
        }

        return Optional.ofNullable(null);
    }

    public void deleteProtocolByKey(String key) {
        // Loops over a copy and stops at the first match, so only one protocol is removed even if
        // several share the key.
        for (CustomExerciseProtocol protocol : new ArrayList<>(protocols)) {
            if (protocol.getKey().equals(key)) {
                protocols.remove(protocol);
                break;
            }
        }
    }

}
