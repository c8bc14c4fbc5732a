/*
 * Holds a table's saved layout as a JAXB-bound settings object: a list of column entries whose
 * order is the display order, each with an id, a visibility flag and an optional width. Callers
 * read or reorder the live list in place and look entries up by id.
 */
package ch.schiller.fx.components.configurabletable;

import ch.schiller.services.settings.IXMLSetting;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/** The stored layout of a table: its columns in the order shown, each visible or hidden, with a width if set. */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class TableConfig implements IXMLSetting {

    /**
     * Each entry is written as a column element, and with field access JAXB reads and writes the
     * fields directly rather than through getters.
     */
    @XmlElement(name = "column")
    private final List<ColumnConfig> columns = new ArrayList<>();

    /** The columns in the order shown; the list may be changed. */
    public List<ColumnConfig> getColumns() {
        return columns;
    }

    /** The column with the id, or null. */
    public ColumnConfig getColumn(String columnId) {
        // This is a linear search, and when ids repeat the first entry in display order wins.
        return columns.stream().filter(c -> c.getColumnId().equals(columnId)).findFirst().orElse(null);
    }

    /** One column of a {@link TableConfig}. */
    @XmlAccessorType(XmlAccessType.FIELD)
    public static class ColumnConfig {
        @XmlAttribute(name = "id")
        private String columnId;
        /**
         * Defaults to true, so an entry read without this attribute counts as visible.
         */
        @XmlAttribute
        private boolean visible = true;
        @XmlAttribute
        private Double width;

        /** For JAXB. */
        public ColumnConfig() {
        }

        public ColumnConfig(String columnId, boolean visible, Double width) {
            this.columnId = columnId;
            this.visible = visible;
            this.width = width;
        }

        public String getColumnId() {
            return columnId;
        }

        public boolean isVisible() {
            return visible;
        }

        /** The width, or null for the table's choice. */
        public Double getWidth() {
            return width;
        }
    }
}
