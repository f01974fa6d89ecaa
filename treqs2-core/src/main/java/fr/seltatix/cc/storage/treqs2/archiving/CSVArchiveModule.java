package fr.seltatix.cc.storage.treqs2.archiving;

import com.fasterxml.jackson.core.JsonProcessingException;

import fr.seltatix.cc.storage.treqs2.core.TreqsProperties;
import fr.seltatix.cc.storage.treqs2.core.entity.TreqsRequest;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.simple.parser.ParseException;

/**
 * Implementation of an archive module that stores request into a CSV file.
 * A default CSV separator is set to avoid unwanted behaviour issues. One can change it by setting property : 
 * <ul>
 * <li>treqs.csvarchive.separator : The CSV field separator. Default is ','
 * <li>treqs.csvarchive.fields : A comma separated list of fields that should be present in CSV.
 * </ul>
 * For request archiving, one can define :
 * <ul>
 * <li>treqs.csvarchive.filename : The CSV file to write requests. Default is archive/requests.csv
 * </ul>
 *
 */
public class CSVArchiveModule implements ArchiveModule {
        // fields to be exported from the TreqsRequest object
        private List<String> fields = new ArrayList<String>();

        /**
         * Stays null until connect() succeeds. While it is null, archive() drops requests
         * silently.
         */
        private FileOutputStream csv_req;

        private static final String CSV_DEFAULT_DIR = "archive/";
        private static final String CSV_DEFAULT_FILENAME = "requests.csv";
        public static final String CSV_DEFAULT_SEPARATOR = ",";

        /**
         * Read once when the class loads, so later config reloads change neither the file nor the
         * separator. A relative path resolves against the working directory.
         */
        private static final String csv_req_filename = TreqsProperties.getProperties().getProperty(
                        "treqs.csvarchive.filename", CSV_DEFAULT_DIR + CSV_DEFAULT_FILENAME);
        private static final String csv_separator = TreqsProperties.getProperties().getProperty(
                        "treqs.csvarchive.separator", CSV_DEFAULT_SEPARATOR);

        /**
         * Prepare the fields list and define which are the fields that should be exported
         * in the CSV file
         */
        public CSVArchiveModule() {

                // The field list is always split on commas and trimmed, whatever separator is set
                // for the output. For example "id, owner.username" gives two fields.
                String fieldsAsString = TreqsProperties.getProperties().getProperty("treqs.csvarchive.fields");
                if (fieldsAsString == null) {
                        fields.add("id");
                        fields.add("ended_date");
                        fields.add("owner.username");
                        fields.add("file.filename");
                        fields.add("file.sub_status");
                        fields.add("file.staging_run_id");
                        fields.add("file.dispatched_date");
                        fields.add("file.staging_started_date");
                        fields.add("file.staging_ended_date");
                        fields.add("file.error_message");
                        fields.add("file.tape.name");
                        fields.add("file.tape.model.name");
                } else {
                        for (String field : fieldsAsString.split(",")) {
                                fields.add(field.trim());
                        }
                }

        }

        @Override
        public void archive(TreqsRequest req) throws ArchiveException {
                if (csv_req == null) {
                        return;
                }
                try {
                        // write the request
                        csv_req.write(req.toCSV(fields, csv_separator).getBytes());
                        // Each request becomes one line, written and flushed on its own.
                        csv_req.write("\n".getBytes());
                        csv_req.flush();
                } catch (JsonProcessingException e) {
                        throw new ArchiveException(e.getMessage());
                } catch (ParseException e) {
                        throw new ArchiveException(e.getMessage());
                } catch (IOException e) {
                        throw new ArchiveException(e.getMessage());
                }
        }

        @Override
        public void connect() throws ArchiveException {
                // open file and append
                try {
                        // Append mode keeps rows from earlier runs. A missing parent directory or
                        // an unwritable file shows up as FileNotFoundException.
                        csv_req = new FileOutputStream(new File(csv_req_filename), true);
                } catch (FileNotFoundException e) {
                        throw new ArchiveException(e.getMessage());
                }
        }

        @Override
        public void disconnect() throws ArchiveException {
                // Calling disconnect() before connect() does nothing.
                if (csv_req != null) {
                        try {
                                // The field is not cleared here, so archive() after disconnect()
                                // reaches the closed stream and throws ArchiveException instead of
                                // returning.
                                csv_req.close();
                        } catch (IOException e) {
                                throw new ArchiveException(e.getMessage());
                        }
                }
        }
}
