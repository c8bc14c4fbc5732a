/*
 * Runs a JavaFX background service that renders a performance test result into a PDF in the system
 * temp directory, uploads it over FTP and then deletes the local copy. Callers set the five
 * properties before starting the service. createTask copies their current values into a task, so
 * later property changes only affect the next run. The task calls generateReport, uploadFile and
 * deleteTempFile in that order and reports each step through updateMessage. On any exception it
 * posts a failure message and rethrows.
 */
package ch.schiller.recording.iectest.common;

import ch.schiller.commons.lookup.ServiceLookup;
import ch.schiller.deviceinfo.IDeviceInfo;
import ch.schiller.recording.iectest.cts.CTSRecordingResult;
import ch.schiller.recording.iectest.cts.report.PerformanceTestReportGenerator;
import ch.schiller.recording.iectest.cts.report.model.ReportCTSWaveFormTest;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.concurrent.Service;
import javafx.concurrent.Task;

/**
 * This service is used to upload the performance test report
 * to a given ftp server.
 */
public class PerformanceTestUploadService extends Service<Void> {
    private final StringProperty ftpServerProperty = new SimpleStringProperty();
    private final StringProperty ftpUsernameProperty = new SimpleStringProperty();
    private final StringProperty ftpPasswordProperty = new SimpleStringProperty();
    private final StringProperty fileNameProperty = new SimpleStringProperty();
    private final ObjectProperty<CTSRecordingResult> testResultProperty = new SimpleObjectProperty<>();
    
    public StringProperty ftpServerProperty() {
        return ftpServerProperty;
    }
    
    public StringProperty ftpUsernameProperty() {
        return ftpUsernameProperty;
    }
    
    public StringProperty ftpPasswordProperty() {
        return ftpPasswordProperty;
    }
    
    public StringProperty fileNameProperty() {
        return fileNameProperty;
    }
    
    public ObjectProperty<CTSRecordingResult> testResultProperty() {
        return testResultProperty;
    }
    
    @Override
    protected Task<Void> createTask() {
        // The property values are read here, on the thread that starts the service, so the
        // background thread works only on its own copies; a null value is passed through
        // unchanged.
        return new PerformanceTestUploadTask(ftpServerProperty.get(), ftpUsernameProperty.get(), ftpPasswordProperty.get(), fileNameProperty.get(), testResultProperty.get());
    }
    
    /**
     * Holds one immutable snapshot of server, credentials, file name and result for a single run
     * of the service.
     */
    private static final class PerformanceTestUploadTask extends Task<Void> {
        private final String ftpServer;
        private final String ftpUsername;
        private final String ftpPassword;
        private final String fileName;
        private final CTSRecordingResult testResult;
        
        public PerformanceTestUploadTask(String ftpServer, String ftpUsername, String ftpPassword, String fileName, CTSRecordingResult testResult) {
            this.ftpServer = ftpServer;
            this.ftpUsername = ftpUsername;
            this.ftpPassword = ftpPassword;
            this.fileName = fileName;
            this.testResult = testResult;
        }
        
        @Override
        protected Void call() throws Exception {
            try {
                Path generatedFile = generateReport();
                uploadFile(generatedFile);
                // The temp file is deleted only after a successful upload; if generation or upload
                // throws, control jumps to the catch and the file stays in the temp directory.
                deleteTempFile(generatedFile);
                
                updateMessage(String.format("Uploaded %s successfully", generatedFile.getFileName()));
                return null;
            } catch (Exception ex) {
                updateMessage("Upload failed: " + ex.getMessage());
                // Rethrowing lets the task end in the failed state with this exception, while the
                // message property carries its text for display.
                throw ex;
            }
        }
        
        private Path generateReport() throws IOException {
            updateMessage("Generating PDF report...");
            
            IDeviceInfo deviceInfo = ServiceLookup.lookup(IDeviceInfo.class);
            String deviceModel = deviceInfo.getDeviceModel();
            String deviceVersion = String.format("%s (%d) - HW: %s.%s", deviceInfo.getVersion().getVersionName(), deviceInfo.getVersion().getVersionId(), deviceInfo.getHardwareDeviceId(), deviceInfo.getHardwareRevision());
            // Falls back to the literal "noserial" when the device reports no serial number
            // object.
            String serialNumber = (deviceInfo.getSerialNumber() != null) ? deviceInfo.getSerialNumber().getAsString() : "noserial";
            ReportCTSWaveFormTest reportModel = new ReportCTSWaveFormTest(deviceModel, deviceVersion, serialNumber, testResult);
            
            // The same name later becomes the remote file name, because uploadFile uses
            // generatedFile.getFileName().
            Path reportPath = Paths.get(System.getProperty("java.io.tmpdir")).resolve(fileName);
            PerformanceTestReportGenerator generator = new PerformanceTestReportGenerator();
            generator.generateReport(reportModel, reportPath);
            return reportPath;
        }
        
        private void uploadFile(Path generatedFile) throws IOException {
            updateMessage(String.format("Uploading report %s to FTP server...", generatedFile.getFileName()));
            
            final String ftpUrl = String.format("ftp://%s:%s@%s/%s", encodeUserInfo(ftpUsername), encodeUserInfo(ftpPassword), ftpServer, generatedFile.getFileName());
            final URL url = new URL(ftpUrl);
            final URLConnection conn = url.openConnection();
            // try-with-resources closes the connection's output stream even if Files.copy throws
            // part way.
            try (OutputStream outputStream = conn.getOutputStream()) {
                Files.copy(generatedFile, outputStream);
            }
        }
        
        private static String encodeUserInfo(String value) throws IOException {
            // String.valueOf turns a null value into the text "null" instead of throwing. The
            // replace is needed because URLEncoder uses form encoding, where a space becomes "+",
            // which in URL user info would be read as a literal plus.
            return URLEncoder.encode(String.valueOf(value), "UTF-8").replace("+", "%20");
        }
        
        private void deleteTempFile(Path generatedFile) throws IOException {
            updateMessage(String.format("Delete temp file %s...", generatedFile.getFileName()));
            // Files.delete throws if the file no longer exists, which would mark the whole run as
            // failed even though the transfer completed.
            Files.delete(generatedFile);
        }
    }
}
