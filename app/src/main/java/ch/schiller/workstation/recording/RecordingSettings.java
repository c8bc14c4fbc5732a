/*
 * Holds the recording and EMR exchange settings as a JAXB-mapped object. With field access each
 * public field maps to an element, and its initializer stays as the value when that element is
 * absent. The Gdt and Sema2 groups are nested elements with the same field access.
 */
package ch.schiller.workstation.recording;

import ch.schiller.recording.gdt.EGDTPdfMode;
import ch.schiller.recording.gdt.IGDTConfigProvider;
import ch.schiller.recording.gdt.model.EGDTFileExtensionMode;
import ch.schiller.recording.gdt.model.EGDTMeasurementExportType;
import ch.schiller.services.settings.IXMLSetting;
import ch.schiller.services.spi.net.EEmrIntegration;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * The settings of the recordings' exchange with the EMR and of the PDF export, kept as {@code settings/recording.xml}
 * in the data folder. Folders may be relative to the data folder. Every field has its default, so a missing file or
 * element means the default.
 */
@XmlRootElement(name = "recording")
@XmlAccessorType(XmlAccessType.FIELD)
public class RecordingSettings implements IXMLSetting {

    /** The setting's name: the file {@code recording.xml} in the settings folder. */
    public static final String NAME = "recording";

    /** Which EMR the station exchanges with: None, GDT, SEMA2 or SEMAXML (results go out as SEMA2). */
    public EEmrIntegration emrIntegration = EEmrIntegration.None;
    /** Send each recording to the EMR when it is stored. */
    public boolean transmitAfterAcquisition = true;
    /** Export the PDF of each stored recording to the removable storage when it is there. */
    public boolean pdfAutoExport = true;
    /** The medications offered in the patient entry. */
    public String medications = "ACE inhibitor,Antiarrhythmic,Beta blocker,Calcium antagonist,Digitalis,Diuretic,Nitrate";
    /**
     * The nested groups are created by their initializers, so gdt and sema2 hold their defaults
     * even when the file omits them.
     */
    public Gdt gdt = new Gdt();
    public Sema2 sema2 = new Sema2();

    /** GDT: the ids of both sides, the folders, and how files and the PDF are written. */
    @XmlAccessorType(XmlAccessType.FIELD)
    public static class Gdt {
        public String emrId = "EMR1";
        public String deviceId = "ECG1";
        /**
         * Like the other folders here, a path relative to the data folder by default.
         */
        public String importDirectory = "gdt/import";
        public String exportDirectory = "gdt/export";
        /** Where the patient query (6300) is written and its answer (6301) awaited. */
        public String pdqDirectory = "gdt/pdq";
        /** Seconds to wait for the answer to a patient query. */
        public int pdqTimeout = 30;
        public String charset = "ISO-8859-1";
        public EGDTFileExtensionMode fileExtensionMode = EGDTFileExtensionMode.Static;
        public String staticFileExtension = IGDTConfigProvider.STATIC_GDT_EXTENSION;
        public boolean usePartFile;
        public EGDTPdfMode pdfMode = EGDTPdfMode.Create;
        /** The PDF's file name, with the placeholders {PatientId}, {LastName}, {Date}, {Time}, {RecordingType} ... */
        public String pdfPattern = "{PatientId}_{Date}_{Time}_{RecordingType}";
        /** For the Link mode: the PDF that is copied into the export folder. */
        public String pdfLinkPath;
        public boolean absolutePdfPath = true;
        public EGDTMeasurementExportType measurementExportType = EGDTMeasurementExportType.ReoccuringTestParamFields;
        /**
         * A boolean without an initializer, like usePartFile, reads false when its element is
         * missing.
         */
        public boolean exportValidatedInterpretation;
    }

    /** SEMA2: the folders and how the export is written. */
    @XmlAccessorType(XmlAccessType.FIELD)
    public static class Sema2 {
        /**
         * The same folder and character-set settings as the GDT group, under their own defaults.
         */
        public String importDirectory = "sema2/import";
        public String exportDirectory = "sema2/export";
        public String charset = "ISO-8859-1";
        public boolean attachPdf = true;
        public boolean absolutePdfPath = true;
        public boolean exportValidatedInterpretation;
    }
}
