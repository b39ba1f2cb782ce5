/*
 * Resends the device's local data to the server in an Android AsyncTask that first backs up the
 * database file, then runs seven stages in a fixed order: fields, plagues, crops, plots,
 * measurements, photos and routes. Each stage posts the ids of its local entities to a recover-ids
 * endpoint and keeps only the local entities whose ids the server returns. It then posts those
 * entities to a recover-add endpoint with basic authentication. The first failing stage stops the
 * run and leaves its own code in resultCode. Measurements must run before photos, because
 * syncMeasurements fills the photo-to-measurement map that uploadPhotos reads. onPostExecute casts
 * the task to RecoverDataTask and reports the outcome to that task's activity.
 */
package app.sync;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.ui.DialogUtils;
import app.ui.RecoverDataTask;

import app.util.StringUtils;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.sylerio.plaguemanagement.ApplicationBase;
import com.sylerio.plaguemanagement.RecoverDataBase;
import com.sylerio.plaguemanagement.model.entities.Crop;
import com.sylerio.plaguemanagement.model.entities.Field;
import com.sylerio.plaguemanagement.model.entities.MapImage;
import com.sylerio.plaguemanagement.model.entities.Measure;
import com.sylerio.plaguemanagement.model.entities.Measurement;
import com.sylerio.plaguemanagement.model.entities.MeasurementPhoto;
import com.sylerio.plaguemanagement.model.entities.Picture;
import com.sylerio.plaguemanagement.model.entities.Plague;
import com.sylerio.plaguemanagement.model.entities.Plot;
import com.sylerio.plaguemanagement.model.entities.Route;
import com.sylerio.plaguemanagement.model.entities.User;
import com.sylerio.plaguemanagement.model.entities.VectorMeasure;
import com.sylerio.plaguemanagement.xarxaficat.R;
import com.rennera.ada.exceptions.AdaFrameworkException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.springframework.http.HttpBasicAuthentication;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.http.converter.ByteArrayHttpMessageConverter;
import org.springframework.http.converter.HttpMessageConverter;
import org.springframework.http.converter.HttpMessageNotReadableException;
import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestTemplate;

/**
 * Recovers the local database content by sending it again to the server.
 */
public abstract class DataBaseRecoveryTask extends AsyncTask<Measurement, Integer, Boolean> {

    /** Progress message resource id */
    public Integer progressMessageRes = null;

    /** Progress bar */
    public ProgressBar progressBar;

    /** Title */
    public TextView titleView;

    /** Status label */
    public TextView statusView;

    /** base uri part related to api */
    public String baseUrl;
    /** Authentication headers */
    public HttpHeaders authHeaders;

    /** Result code */
    public int resultCode;

    /** Photo and related measurement */
    public HashMap<Long,Long> photoMeasurementIds;

    /**
     * Constructor.
     */
    public DataBaseRecoveryTask(ProgressBar progressBar, TextView titleView, TextView statusView) {

        // Any of the three views may be null; onPreExecute and onProgressUpdate check each one
        // before using it, so the task can also run without a visible progress display.
        this.progressBar = progressBar;
        this.titleView = titleView;
        this.statusView = statusView;

        // Default result code
        this.resultCode = getConfigInteger(R.integer.config_recovery_result_code_ok);
    }

    /**
     * Runs on the UI thread before doInBackground. It shows the recovery title and the connecting
     * status, and puts the bar in indeterminate mode until the first progress update with a
     * position arrives.
     */
    @Override
    public void onPreExecute() {
        if (titleView != null) titleView.setText(getConfigString(R.string.sync_data_base_recovery));

        if (statusView != null)
            statusView.setText(getConfigString(R.string.sync_connecting));

        // Init progress
        if (progressBar != null) progressBar.setIndeterminate(true);
    }

    /**
     * Runs on a worker thread and returns true only when every stage, including routes at the end,
     * succeeded. The field, plague and crop stages are written inline and guarded by the error
     * flag. The last four stages are nested calls, so each one runs only if the one before
     * returned true. A stage whose local list is null or has no ids, or whose server reply is null
     * or empty, sends nothing and counts as a success.
     */
    @Override
    public Boolean doInBackground(Measurement... measurements) {

        // Becomes true only at the very end of the nested chain, so a failure in any stage, inline
        // or nested, leaves the task result false.
        Boolean result = false;

        // ----------------- BACKUP DATA BASE ---------------------------------------------------

        // Get pending data base recovery backup file name
        String filename = ApplicationBase.getDataBaseRecoveryBackupDate();
        // A name returned by ApplicationBase.getDataBaseRecoveryBackupDate is reused as it is.
        // Only when there is none does the current time in milliseconds, printed as plain decimal
        // digits, become the new name. Reusing a name yields the same path below.
        if (filename == null) {
            // Create unique file name, without extension
            filename = String.format("%d", new Date().getTime());
        }

        // Generate database backup file path; the backup is only created when it does not exist yet
        String filePath = ApplicationBase.getDataContext().getBackupDatabaseFilePath(filename);
        File file = new File(filePath);
        // The backup is skipped, together with its preference write and its upload, when the file
        // at that path already exists or when backupDataBase returns false. In both cases the data
        // stages below still run.
        if (!file.exists() && ApplicationBase.getDataContext().backupDataBase(filename)) {

            // Save backup file name for pending recovery
            SharedPreferences.Editor editor = ApplicationBase.preferences.edit();
            editor.putString("data_base_recovery_backup_date", filename);
            // commit() writes the preference synchronously, so the backup name is stored before
            // the upload and the data stages begin, even if a later stage fails.
            editor.commit();

            // Upload generated backup file
            // Check if backup file upload to server is enabled and configured
            String host = getConfigString(R.string.bbdd_backup_server);
            // The upload needs both the boolean resource set to true and a non-empty host.
            // Resources.getString never returns null, so the isEmpty test is the only check the
            // host needs.
            if (ApplicationBase.getAppContext().getResources().getBoolean(R.bool.config_upload_recovery_backup_file) && (!host.isEmpty())) {

                // Extract file name from file path
                String fileName = filePath;
                // Keeps only the last path segment. For a path ending in /backups/1234.db the name
                // is 1234.db. When the path has no separator, lastIndexOf returns -1 and the whole
                // path is used as the name.
                int index = filePath.lastIndexOf(File.separator);
                if (index != -1) fileName = filePath.substring(index + 1);
                // Upload file
                String destinationPath = StringUtils.join(new StringBuilder().append(getConfigString(R.string.bbdd_backup_server_path)), File.separator, fileName);
                // The remote destination is the configured server path joined to the file name
                // with File.separator. Port, user and password are read from integer and string
                // resources, next to the host read above.
                int port = getConfigInteger(R.integer.bbdd_backup_server_port);
                String user = getConfigString(R.string.bbdd_backup_server_user);
                String password = getConfigString(R.string.bbdd_backup_server_password);
                DialogUtils.uploadFile(host, port, user, password, filePath, destinationPath);
            }
        }

        // Set by the first inline stage that fails. The plague and crop stages and the
        // plot-measurement-photo-route chain each test it first, so nothing after a failure is
        // sent.
        boolean error = false;

        // ----------------- FIELDS --------------------------------------------------------------

        // Synchronize Fields on server

        if (!error) {
            // Update progress
            progressMessageRes = R.string.sync_data_base_recovery_fields;
            // A value of -1 tells onProgressUpdate to show the bar as indeterminate and to set the
            // status text to the resource in progressMessageRes. That field has to be assigned
            // before this call, because publishProgress carries only numbers and no message.
            publishProgress(-1);

            // This level catches only AdaFrameworkException from reading local data. Network
            // failures are caught in the nested blocks, each with its own result code. The code
            // therefore shows whether the id query or the upload failed, and whether the cause was
            // a transport error or an unreadable response.
            try {
                // Retrieve all saved fields.
                List<Field> fieldList = ApplicationBase.getDataContext().getFieldList(true);
                // A null list skips the whole stage without setting error, so the run continues
                // with plagues.
                if (fieldList != null) {
                    // Collect ids of the local fields
                    ArrayList<Long> ids = new ArrayList<>();
                    for (Field field : fieldList) {
                        // Fields with a null id are left out of both the id query and the later
                        // upload, and a null entry in the list is skipped.
                        if (field != null && field.getId() != null) {
                            ids.add(field.getId());
                        }
                    }
                    // Obtain list of fields existing on server
                    if (!ids.isEmpty()) {
                        try {
                            // The reply is treated as the set of ids to resend. A null or empty
                            // reply skips the upload and leaves error false. For example, local
                            // ids [4, 7, 9] with a reply of [7] send only the field with id 7.
                            List<Long> fieldIds = recoverFieldIds(ids);
                            // Filter elements to send, which are the ones returned by server
                            if (fieldIds != null && (!fieldIds.isEmpty())) {
                                ArrayList<Field> recoverFieldList = new ArrayList<>();
                                for (Field field : fieldList) {
                                    // List.contains scans the reply linearly, so this filter
                                    // performs up to local-count times reply-count comparisons.
                                    if (field != null && field.getId() != null && fieldIds.contains(field.getId())) {
                                        // Preload the ValueList values before sending
                                        if (field.getValueList() != null) {
                                            // Loads the value list's values from the local data
                                            // context and sets them on the field object before it
                                            // is added, so the uploaded field holds them.
                                            field.getValueList().setValues(ApplicationBase.getDataContext().getValueListValues(field.getValueList().getId()));
                                        }
                                        recoverFieldList.add(field);
                                    }
                                }
                                // Send the filtered elements to server
                                try {
                                    // A call that completes but returns false means a status other
                                    // than 200; even 201 counts as a failure. This case gets a
                                    // different code from the thrown exceptions caught below.
                                    if (!uploadFields(recoverFieldList)) {
                                        // Get an error result code
                                        this.resultCode = getConfigInteger(R.integer.config_recovery_result_code_add_field_list_failure);
                                        error = true;
                                    }
                                } catch (RestClientException e) {
                                    // Get an error result code
                                    this.resultCode = getConfigInteger(R.integer.config_recovery_result_code_error_add_field_list);
                                    e.printStackTrace();
                                    error = true;
                                } catch (HttpMessageNotReadableException e) {
                                    // Get an error result code
                                    this.resultCode = getConfigInteger(R.integer.config_recovery_result_code_error_add_field_list_response);
                                    e.printStackTrace();
                                    error = true;
                                }
                            }
                        } catch (RestClientException e) {
                            // Get an error result code
                            this.resultCode = getConfigInteger(R.integer.config_recovery_result_code_error_id_field_list);
                            e.printStackTrace();
                            error = true;
                        } catch (HttpMessageNotReadableException e) {
                            // Get an error result code
                            this.resultCode = getConfigInteger(R.integer.config_recovery_result_code_error_id_field_list_response);
                            e.printStackTrace();
                            error = true;
                        }
                    }
                }
            } catch (AdaFrameworkException e) {
                // Get an error result code
                this.resultCode = getConfigInteger(R.integer.config_recovery_result_code_error_bddd_field_data);
                e.printStackTrace();
                error = true;
            }
        }

        // ----------------- PLAGUES -------------------------------------------------------------

        // Synchronize Plagues on server

        if (!error) {
            // Update progress
            progressMessageRes = R.string.sync_data_base_recovery_plagues;
            publishProgress(-1);

            // Same steps as the field stage: read the local plagues, query the server with their
            // ids, filter, reshape each kept plague, then upload. Each step has its own plague
            // result code.
            try {
                // Retrieve all saved plagues.
                List<Plague> plagueList = ApplicationBase.getDataContext().getPlagueList(true);
                ArrayList<Long> ids = new ArrayList<>();
                if (plagueList != null) {
                    // Collect ids of the local plagues
                    for (Plague plague : plagueList) {
                        if (plague != null && plague.getId() != null) {
                            ids.add(plague.getId());
                        }
                    }
                    // Obtain list of plagues existing on server
                    if (!ids.isEmpty()) {
                        try {
                            // A null or empty reply skips the upload and still lets the crop stage
                            // run.
                            List<Long> plagueIds = recoverPlagueIds(ids);
                            // Filter elements to send, which are the ones returned by server
                            if (plagueIds != null && (!plagueIds.isEmpty())) {
                                ArrayList<Plague> recoverPlagueList = new ArrayList<>();
                                for (Plague plague : plagueList) {
                                    if (plague != null && plague.getId() != null && plagueIds.contains(plague.getId())) {
                                        // Replace the plague fields with sorted clones
                                        List<Field> fields = plague.getFields();
                                        // Each field gets sortOrder equal to its position, set on
                                        // the original field before cloneEntity is called. The
                                        // plague's list is then replaced by a new list of the
                                        // clones in the same order. For example, fields A, B and C
                                        // end up as clones with sortOrder 0, 1 and 2.
                                        if (fields != null) {
                                            int index = 0;
                                            // The loop walks the old list held in the local
                                            // variable fields, so assigning a new list to
                                            // plague.fields here does not disturb the iteration.
                                            plague.fields = new ArrayList<Field>();
                                            for (Field field : fields) {
                                                field.sortOrder = index++;
                                                Field clone = field.cloneEntity();
                                                plague.fields.add(clone);
                                            }
                                        }

                                        recoverPlagueList.add(plague);
                                    }
                                }
                                // Send the filtered elements to server
                                try {
                                    // Same outcome rules as the field upload: a completed call
                                    // that returns false gets the failure code, and the thrown
                                    // exceptions get their own codes.
                                    if (!uploadPlagues(recoverPlagueList)) {
                                        // Get an error result code
                                        this.resultCode = getConfigInteger(R.integer.config_recovery_result_code_add_plague_list_failure);
                                        error = true;
                                    }
                                } catch (RestClientException e) {
                                    // Get an error result code
                                    this.resultCode = getConfigInteger(R.integer.config_recovery_result_code_error_add_plague_list);
                                    e.printStackTrace();
                                    error = true;
                                } catch (HttpMessageNotReadableException e) {
                                    // Get an error result code
                                    this.resultCode = getConfigInteger(R.integer.config_recovery_result_code_error_add_plague_list_response);
                                    e.printStackTrace();
                                    error = true;
                                }
                            }
                        } catch (RestClientException e) {
                            // Get an error result code
                            this.resultCode = getConfigInteger(R.integer.config_recovery_result_code_error_id_plague_list);
                            e.printStackTrace();
                            error = true;
                        } catch (HttpMessageNotReadableException e) {
                            // Get an error result code
                            this.resultCode = getConfigInteger(R.integer.config_recovery_result_code_error_id_plague_list_response);
                            e.printStackTrace();
                            error = true;
                        }
                    }
                }
            } catch (AdaFrameworkException e) {
                // Get an error result code
                this.resultCode = getConfigInteger(R.integer.config_recovery_result_code_error_bddd_plague_data);
                e.printStackTrace();
                error = true;
            }
        }

        // ----------------- CROPS ---------------------------------------------------------------

        // Synchronize Crops on server

        if (!error) {
            // Update progress
            progressMessageRes = R.string.sync_data_base_recovery_crops;
            publishProgress(-1);

            // Same steps as the earlier stages. In addition, each kept crop has its plague list
            // rebuilt from the text stored in plagueOrder before upload.
            try {
                // Retrieve all saved crops.
                List<Crop> cropList = ApplicationBase.getDataContext().getCropList(true);
                ArrayList<Long> ids = new ArrayList<>();
                if (cropList != null) {
                    // Collect ids of the local crops
                    for (Crop crop : cropList) {
                        if (crop != null && crop.getId() != null) {
                            ids.add(crop.getId());
                        }
                    }
                    // Obtain list of crops existing on server
                    if (!ids.isEmpty()) {
                        try {
                            // A null or empty reply skips the upload, leaves error false and moves
                            // on to plots.
                            List<Long> cropIds = recoverCropIds(ids);
                            // Filter elements to send, which are the ones returned by server
                            if (cropIds != null && (!cropIds.isEmpty())) {
                                ArrayList<Crop> recoverCropList = new ArrayList<>();
                                for (Crop crop : cropList) {
                                    if (crop != null && crop.getId() != null && cropIds.contains(crop.getId())) {
                                        // Rebuild the crop plagues from the ids stored in the plagueOrder field
                                        String plagueOrder = crop.getPlagueOrder();
                                        // A null plagueOrder leaves crop.plagues as loaded. For
                                        // example, "3, 5,,7" splits on commas into "3", " 5", ""
                                        // and "7", and trimming and skipping empty tokens gives
                                        // [3, 5, 7]. An empty string splits into one empty token,
                                        // so crop.plagues becomes an empty list.
                                        String[] plagueIds = plagueOrder != null ? plagueOrder.split(",") : null;
                                        if (plagueIds != null && plagueIds.length > 0) {
                                            ArrayList<Long> plagues = new ArrayList<Long>();
                                            for (String plagueIdString : plagueIds) {
                                                String s = plagueIdString.trim();
                                                if (!s.isEmpty()) plagues.add(Long.parseLong(s));
                                            }
                                            crop.plagues = plagues;
                                        }
                                        recoverCropList.add(crop);
                                    }
                                }
                                // Send the filtered elements to server
                                try {
                                    // Sends all kept crops in one request. A completed call that
                                    // returns false gets the failure code; a thrown exception gets
                                    // its own code.
                                    if (!uploadCrops(recoverCropList)) {
                                        // Get an error result code
                                        this.resultCode = getConfigInteger(R.integer.config_recovery_result_code_add_crop_list_failure);
                                        error = true;
                                    }
                                } catch (RestClientException e) {
                                    // Get an error result code
                                    this.resultCode = getConfigInteger(R.integer.config_recovery_result_code_error_add_crop_list);
                                    e.printStackTrace();
                                    error = true;
                                } catch (HttpMessageNotReadableException e) {
                                    // Get an error result code
                                    this.resultCode = getConfigInteger(R.integer.config_recovery_result_code_error_add_crop_list_response);
                                    e.printStackTrace();
                                    error = true;
                                }
                            }
                        } catch (RestClientException e) {
                            // Get an error result code
                            this.resultCode = getConfigInteger(R.integer.config_recovery_result_code_error_id_crop_list);
                            e.printStackTrace();
                            error = true;
                        } catch (HttpMessageNotReadableException e) {
                            // Get an error result code
                            this.resultCode = getConfigInteger(R.integer.config_recovery_result_code_error_id_crop_list_response);
                            e.printStackTrace();
                            error = true;
                        }
                    }
                }
            } catch (AdaFrameworkException e) {
                // Get an error result code
                this.resultCode = getConfigInteger(R.integer.config_recovery_result_code_error_bddd_crop_data);
                e.printStackTrace();
                error = true;
            }
        }

        // ----------------- PLOTS ---------------------------------------------------------------

        // Synchronize Plots on server

        if (!error) {
            // Update progress
            progressMessageRes = R.string.sync_data_base_recovery_plots;
            // Each of the next four stages returns false on failure, so nesting the calls stops
            // the chain at the first failing stage. Each stage sets its progress message just
            // before it runs.
            publishProgress(-1);

            // Synchronize Plots on server
            if (syncPlots()) {

                // ----------------- MEASUREMENTS ------------------------------------------------------------

                // Synchronize Measurements on server

                // Update progress
                progressMessageRes = R.string.sync_data_base_recovery_measurements;
                // This stage has to run before the photo stage. syncMeasurements rebuilds
                // photoMeasurementIds, and uploadPhotos needs that map to attach each photo to its
                // measurement.
                publishProgress(-1);

                // Synchronize Measurements on server
                if (syncMeasurements()) {

                    // ----------------- PHOTOS ------------------------------------------------------------------

                    // Synchronize Photos on server

                    // Update progress
                    progressMessageRes = R.string.sync_data_base_recovery_photos;
                    // The photo stage switches the bar to determinate mode while it sends photos.
                    // The route stage's -1 update below switches it back to indeterminate.
                    publishProgress(-1);

                    // Synchronize Photos on server
                    if (syncPhotos()) {

                        // ----------------- ROUTES ------------------------------------------------------------------

                        // Synchronize Routes on server

                        // Update progress
                        progressMessageRes = R.string.sync_data_base_recovery_routes;
                        publishProgress(-1);

                        // Synchronize Routes on server
                        if (syncRoutes()) {

                            // Result ok
                            result = true;
                        }
                    }
                }
            }
        }

        // Return sync result
        return result;
    }

    /**
     * Synchronize Plots on server
     *
     * @return true if synchronized success
     */
    public boolean syncPlots() {

        // Same query, filter and upload steps as the inline stages, but this method returns false
        // at the first failure instead of setting a flag; resultCode tells which step failed.
        // Plots are sent as PlotCopy objects by uploadPlots.
        Boolean result;

        try {

            // Retrieve all saved plots.
            List<Plot> plotList = ApplicationBase.getDataContext().getPlotList(true);
            ArrayList<Long> ids = new ArrayList<>();
            if (plotList != null) {
                // Collect ids of the local plots
                for (Plot plot : plotList) {
                    // Plots with a null id, and null entries, are left out of both the query and
                    // the upload.
                    if (plot != null && plot.getId() != null) {
                        ids.add(plot.getId());
                    }
                }
                // Obtain list of plots existing on server
                if (!ids.isEmpty()) {
                    try {
                        // A null or empty reply skips the upload, and the method still returns
                        // true.
                        List<Long> plotIds = recoverPlotIds(ids);
                        // Filter elements to send, which are the ones returned by server
                        if (plotIds != null && (!plotIds.isEmpty())) {
                            ArrayList<Plot> recoverPlotList = new ArrayList<>();
                            for (Plot plot : plotList) {
                                if (plot != null && plot.getId() != null && plotIds.contains(plot.getId())) {
                                    recoverPlotList.add(plot);
                                }
                            }
                            // Send the filtered elements to server
                            try {
                                // A completed call with a status other than 200 gets the
                                // add-failure code. The exceptions caught below get separate codes
                                // for transport and unreadable-response errors.
                                if (!uploadPlots(recoverPlotList)) {
                                    // Get an error result code
                                    this.resultCode = getConfigInteger(R.integer.config_recovery_result_code_add_plot_list_failure);
                                    return false;
                                }
                            } catch (RestClientException e) {
                                // Get an error result code
                                this.resultCode = getConfigInteger(R.integer.config_recovery_result_code_error_add_plot_list);
                                e.printStackTrace();
                                return false;
                            } catch (HttpMessageNotReadableException e) {
                                // Get an error result code
                                this.resultCode = getConfigInteger(R.integer.config_recovery_result_code_error_add_plot_list_response);
                                e.printStackTrace();
                                return false;
                            }
                        }
                    } catch (RestClientException e) {
                        // Get an error result code
                        this.resultCode = getConfigInteger(R.integer.config_recovery_result_code_error_id_plot_list);
                        e.printStackTrace();
                        return false;
                    } catch (HttpMessageNotReadableException e) {
                        // Get an error result code
                        this.resultCode = getConfigInteger(R.integer.config_recovery_result_code_error_id_plot_list_response);
                        e.printStackTrace();
                        return false;
                    }
                }
            }

            // Set result (true if no error occurred)
            result = true;

        } catch (AdaFrameworkException e) {
            // Get an error result code
            this.resultCode = getConfigInteger(R.integer.config_recovery_result_code_error_bddd_plot_data);
            e.printStackTrace();
            result = false;
        }

        // result is assigned on both paths that reach this line: true after the stage, false in
        // the AdaFrameworkException handler.
        return result.booleanValue();
    }

    /**
     * Synchronize Measurements on server
     *
     * @return true if synchronized success
     */
    public boolean syncMeasurements() {

        // Besides uploading, this method rebuilds photoMeasurementIds from every local measurement
        // that has an id. The map is built before the server is asked which measurements to
        // resend, so photos of measurements that are not resent still map to their measurement.
        // Each resent measurement is changed in place before upload: it gets performTime from its
        // date, the device id, and typed vector measures.
        Boolean result;

        try {

            // Retrieve all saved measurements.
            List<Measurement> measurementList = ApplicationBase.getDataContext().getMeasurementList(true);
            ArrayList<Long> ids = new ArrayList<>();
            // A new map on every call, so ids from an earlier call do not stay in it. If the local
            // list is null the map stays empty, and uploadPhotos then fails with the
            // photo-measurement code whenever photos are resent.
            photoMeasurementIds = new HashMap<>();
            if (measurementList != null) {

                // Collect ids of the local measurements and the measurement of each photo
                for (Measurement measurement : measurementList) {
                    if (measurement != null && measurement.getId() != null) {
                        ids.add(measurement.getId());
                        List<MeasurementPhoto> photos = measurement.getPhotos();
                        if (photos != null && (!photos.isEmpty())) {
                            for (Picture photo : measurement.getPhotos()) {
                                // Maps photo id to measurement id. If the same photo id appears
                                // under two measurements, the later one in list order wins,
                                // because HashMap.put overwrites.
                                photoMeasurementIds.put(photo.getId(), measurement.getId());
                            }
                        }
                    }
                }
                // Obtain list of measurements existing on server
                if (!ids.isEmpty()) {
                    try {
                        // A null or empty reply skips the upload and returns true, but the map
                        // built above is kept for the photo stage.
                        List<Long> measurementIds = recoverMeasurementIds(ids);
                        // Filter elements to send, which are the ones returned by server
                        if (measurementIds != null && (!measurementIds.isEmpty())) {
                            ArrayList<Measurement> recoverMeasurementList = new ArrayList<>();
                            for (Measurement measurement : measurementList) {
                                if (measurement != null && measurement.getId() != null && measurementIds.contains(measurement.getId())) {
                                    if (measurement.getDate() != null) {
                                        // Stores the date as epoch milliseconds. With a null date,
                                        // performTime keeps whatever value it was loaded with.
                                        measurement.performTime = measurement.getDate().getTime();
                                    }
                                    measurement.setDeviceId(ApplicationBase.getDeviceIdentifier());
                                    // The measurement is added before its measures are rewritten.
                                    // The list holds the same object, so the changes below still
                                    // reach the upload.
                                    recoverMeasurementList.add(measurement);
                                    // Replace vector measures by their typed version for sending
                                    List<Measure> measures = measurement.getMeasures();
                                    if (measures != null) {
                                        // An index loop lets measures.set swap entries in place.
                                        // The list size never changes, so every position is
                                        // visited exactly once.
                                        for (int index = 0; index < measures.size(); index++) {
                                            Measure measure = measures.get(index);
                                            VectorMeasure vectorMeasure = measure.getVectorMeasure();
                                            if (vectorMeasure != null) {
                                                Measure newVector;
                                                // The checks run in the order double, long, boolean,
                                                // string, and the first match chooses the typed
                                                // getter. A vector of none of these types is left
                                                // unchanged by continue.
                                                if (vectorMeasure.isVectorDoubleValue()) {
                                                    newVector = measure.getDoubleVectorMeasure();
                                                } else if (vectorMeasure.isVectorLongValue()) {
                                                    newVector = measure.getLongVectorMeasure();
                                                } else if (vectorMeasure.isVectorBooleanValue()) {
                                                    newVector = measure.getBooleanVectorMeasure();
                                                } else if (vectorMeasure.isVectorStringValue()) {
                                                    newVector = measure.getStringVectorMeasure();
                                                } else {
                                                    continue;
                                                }
                                                // The typed measure replaces the generic one at the
                                                // same position, so the upload keeps the local order
                                                // of measures.
                                                measures.set(index, newVector);
                                            }
                                        }
                                    }
                                }
                            }
                            // Send the filtered elements to server
                            try {
                                // One request carries every kept measurement. A completed call
                                // with a status other than 200 gets the add-failure code; thrown
                                // exceptions get their own codes.
                                if (!uploadMeasurements(recoverMeasurementList)) {
                                    // Get an error result code
                                    this.resultCode = getConfigInteger(R.integer.config_recovery_result_code_add_measurement_list_failure);
                                    return false;
                                }
                            } catch (RestClientException e) {
                                // Get an error result code
                                this.resultCode = getConfigInteger(R.integer.config_recovery_result_code_error_add_measurement_list);
                                e.printStackTrace();
                                return false;
                            } catch (HttpMessageNotReadableException e) {
                                // Get an error result code
                                this.resultCode = getConfigInteger(R.integer.config_recovery_result_code_error_add_measurement_list_response);
                                e.printStackTrace();
                                return false;
                            }
                        }
                    } catch (RestClientException e) {
                        // Get an error result code
                        this.resultCode = getConfigInteger(R.integer.config_recovery_result_code_error_id_measurement_list);
                        e.printStackTrace();
                        return false;
                    } catch (HttpMessageNotReadableException e) {
                        // Get an error result code
                        this.resultCode = getConfigInteger(R.integer.config_recovery_result_code_error_id_measurement_list_response);
                        e.printStackTrace();
                        return false;
                    }
                }
            }
            // Set result (true if no error occurred)
            result = true;

        } catch (AdaFrameworkException e) {
            // Get an error result code
            this.resultCode = getConfigInteger(R.integer.config_recovery_result_code_error_bddd_measurement_data);
            e.printStackTrace();
            result = false;
        }

        return result.booleanValue();
    }

    /**
     * Synchronize Photos on server
     *
     * @return true if synchronized success
     */
    public boolean syncPhotos() {

        // Queries and filters photos like the other stages, then passes the filtered list to
        // uploadPhotos, which sends one request per photo. When uploadPhotos returns false, this
        // method adds no code of its own and leaves resultCode as uploadPhotos left it.
        Boolean result;

        try {

            // Retrieve all saved photos.
            List<MeasurementPhoto> photoList = ApplicationBase.getDataContext().getMeasurementPhotoList(true);
            ArrayList<Long> ids = new ArrayList<>();
            if (photoList != null) {
                // Collect ids of the local photos
                for (MeasurementPhoto photo : photoList) {
                    if (photo != null && photo.getId() != null) {
                        ids.add(photo.getId());
                    }
                }
                // Obtain list of photos existing on server
                if (!ids.isEmpty()) {
                    try {
                        // The ids sent here come from getMeasurementPhotoList. These are matched
                        // against photoMeasurementIds only later, inside uploadPhotos.
                        List<Long> photoIds = recoverPhotoIds(ids);
                        // Filter elements to send, which are the ones returned by server
                        if (photoIds != null && (!photoIds.isEmpty())) {
                            ArrayList<MeasurementPhoto> recoverPhotoList = new ArrayList<>();
                            for (MeasurementPhoto photo : photoList) {
                                if (photo != null && photo.getId() != null && photoIds.contains(photo.getId())) {
                                    recoverPhotoList.add(photo);
                                }
                            }
                            // Send the filtered elements to server
                            try {
                                if (!uploadPhotos(recoverPhotoList)) {
                                    return false;
                                }
                            } catch (RestClientException e) {
                                // Get an error result code
                                this.resultCode = getConfigInteger(R.integer.config_recovery_result_code_error_add_photo_list);
                                e.printStackTrace();
                                return false;
                            } catch (HttpMessageNotReadableException e) {
                                // Get an error result code
                                this.resultCode = getConfigInteger(R.integer.config_recovery_result_code_error_add_photo_list_response);
                                e.printStackTrace();
                                return false;
                            }
                        }
                    } catch (RestClientException e) {
                        // Get an error result code
                        this.resultCode = getConfigInteger(R.integer.config_recovery_result_code_error_id_photo_list);
                        e.printStackTrace();
                        return false;
                    } catch (HttpMessageNotReadableException e) {
                        // Get an error result code
                        this.resultCode = getConfigInteger(R.integer.config_recovery_result_code_error_id_photo_list_response);
                        e.printStackTrace();
                        return false;
                    }
                }
            }

            // Set result (true if no error occurred)
            result = true;

        } catch (AdaFrameworkException e) {
            // Get an error result code
            this.resultCode = getConfigInteger(R.integer.config_recovery_result_code_error_bddd_photo_data);
            e.printStackTrace();
            result = false;
        }

        return result.booleanValue();
    }

    /**
     * Synchronize Routes on server
     *
     * @return true if synchronized success
     */
    public boolean syncRoutes() {

        Boolean result;

        // Holds a resource id and is resolved only in the catch-all handler below. That handler
        // covers any other exception in this stage, such as a null plotOrder or a plot id that is
        // not a number.
        int defaultResultCode = R.integer.config_recovery_result_code_error_route_generic;
        
        try {

            // Retrieve all saved routes.
            List<Route> routeList = ApplicationBase.getDataContext().getRouteList(true);
            ArrayList<Long> ids = new ArrayList<>();
            if (routeList != null) {
                // Collect ids of the local routes
                for (Route route : routeList) {
                    if (route != null && route.getId() != null) {
                        ids.add(route.getId());
                    }
                }
                // Obtain list of routes existing on server
                if (!ids.isEmpty()) {
                    try {
                        // A null or empty reply skips the upload and returns true, which makes the
                        // whole run succeed.
                        List<Long> routeIds = recoverRouteIds(ids);
                        // Filter elements to send, which are the ones returned by server
                        if (routeIds != null && (!routeIds.isEmpty())) {
                            ArrayList<Route> recoverRouteList = new ArrayList<>();
                            for (Route route : routeList) {
                                if (route != null && route.getId() != null && routeIds.contains(route.getId())) {
                                    // Rebuild the route plots from the ids stored in the plotOrder field
                                    String plotOrder = route.getPlotOrder();
                                    // Plot ids are separated by single spaces. For example, "12 15
                                    // 20" splits into "12", "15", "" and "20"; the empty token
                                    // from the double space is skipped, giving [12, 15, 20]. An
                                    // empty string yields an empty plots list.
                                    String[] plotIds = plotOrder.split(" ");
                                    if (plotIds != null && plotIds.length > 0) {
                                        ArrayList<Long> plots = new ArrayList<Long>();
                                        for (String plotIdString: plotIds) {
                                            String s = plotIdString.trim();
                                            if (!s.isEmpty()) plots.add(Long.parseLong(s));
                                        }
                                        route.plots = plots;
                                    }
                                    recoverRouteList.add(route);
                                }
                            }
                            // Send the filtered elements to server
                            try {
                                // Routes are wrapped in RouteCopy by uploadRoutes. A completed
                                // call with a status other than 200 gets the add-failure code.
                                if (!uploadRoutes(recoverRouteList)) {
                                    // Get an error result code
                                    this.resultCode = getConfigInteger(R.integer.config_recovery_result_code_add_route_list_failure);
                                    return false;
                                }
                            } catch (RestClientException e) {
                                // Get an error result code
                                this.resultCode = getConfigInteger(R.integer.config_recovery_result_code_error_add_route_list);
                                e.printStackTrace();
                                return false;
                            } catch (HttpMessageNotReadableException e) {
                                // Get an error result code
                                this.resultCode = getConfigInteger(R.integer.config_recovery_result_code_error_add_route_list_response);
                                e.printStackTrace();
                                return false;
                            }
                        }
                    } catch (RestClientException e) {
                        // Get an error result code
                        this.resultCode = getConfigInteger(R.integer.config_recovery_result_code_error_id_route_list);
                        e.printStackTrace();
                        return false;
                    } catch (HttpMessageNotReadableException e) {
                        // Get an error result code
                        this.resultCode = getConfigInteger(R.integer.config_recovery_result_code_error_id_route_list_response);
                        e.printStackTrace();
                        return false;
                    }
                }
            }

            // Set result (true if no error occurred)
            result = true;

        } catch (AdaFrameworkException e) {
            // Get an error result code
            this.resultCode = getConfigInteger(R.integer.config_recovery_result_code_error_bddd_route_data);
            e.printStackTrace();
            result = false;
        } catch (Exception e) {
            // Get an error result code
            this.resultCode = getConfigInteger(defaultResultCode);
            e.printStackTrace();
            result = false;
        }

        return result.booleanValue();
    }

    /**
     * Base uri part related to api.
     * @return Base uri part related to api
     */
    public String getBaseApiUrl() {
        // Built once from the server URL and the API path resources, then reused by every endpoint
        // of this task. The two parts are joined with no separator added, so any slash between
        // them has to be in the resources.
        if (baseUrl == null) {
            baseUrl = getConfigString(R.string.config_url_server) + getConfigString(R.string.config_url_service_api);
        }
        return baseUrl;
    }

    /**
     * Obtain headers for send requests to server with authentication.
     *
     * @return Authentication headers
     */
    public HttpHeaders getAuthHeaders() {

        // Created once per task and reused by every JSON request. The current user's login and
        // password are read only on this first call, so a later change of user does not affect
        // this task.
        if (authHeaders == null) {

            // Obtain current user authentication
            User user = ApplicationBase.getCurrentUser();
            // The task needs a logged-in user; the login and password come from
            // ApplicationBase.getCurrentUser().
            HttpBasicAuthentication basicAuthentication = new HttpBasicAuthentication(user.getLogin(), user.getPassword());

            authHeaders = new HttpHeaders();
            authHeaders.setAuthorization(basicAuthentication);
            // With these headers every JSON request both declares and accepts application/json.
            authHeaders.setAccept(Collections.singletonList(MediaType.APPLICATION_JSON));
            authHeaders.setContentType(MediaType.APPLICATION_JSON);
        }

        return authHeaders;

    }

    /**
     * Send local field ids to server.
     *
     * @param fieldIds ids to be sent.
     * @return received ids.
     */
    public List<Long> recoverFieldIds(List<Long> fieldIds) {
        // URL shape: base API URL, the fields service path, a slash, then the recover-ids path.
        // The other recover-ids and recover-add methods follow the same pattern with their own
        // service path.
        return postIdsToUrl(getBaseApiUrl() + getConfigString(R.string.config_url_service_fields) + "/" + getConfigString(R.string.config_url_service_recover_ids), fieldIds);
    }

    /**
     * Send fields to server.
     *
     * @param fieldList fields to be sent.
     * @return true if server answered OK.
     */
    public boolean uploadFields(List<Field> fieldList) {
        // Sends all fields in one POST as a JSON array. RestTemplate's default error handler
        // throws a RestClientException subclass for 4xx and 5xx statuses. A completed response
        // counts as success only with status 200.
        Field[] fields = new Field[fieldList.size()];
        fieldList.toArray(fields);
        HttpEntity<Field[]> entity = new HttpEntity<Field[]>(fields, getAuthHeaders());
        RestTemplate restTemplate = new RestTemplate();
        List<HttpMessageConverter<?>> messageConverters = restTemplate.getMessageConverters();
        // Each call creates a new template and appends the shared JSON converter after the default
        // converters.
        messageConverters.add(DialogUtils.jsonConverter);
        ResponseEntity<Object> response = restTemplate.exchange(getBaseApiUrl() + getConfigString(R.string.config_url_service_fields) + "/" + getConfigString(R.string.config_url_service_recover_add), HttpMethod.POST, entity, Object.class);
        return response.getStatusCode() == HttpStatus.OK;
    }

    /**
     * Send local measurement ids to server.
     *
     * @param ids to be sent.
     * @return received ids.
     */
    public List<Long> recoverMeasurementIds(List<Long> ids) {
        // Same shape as the field query, but under the measurements service path.
        return postIdsToUrl(getBaseApiUrl() + getConfigString(R.string.config_url_service_measurements) + "/" + getConfigString(R.string.config_url_service_recover_ids), ids);
    }

    /**
     * Send measurements to server.
     *
     * @param measurementList measurements to be sent.
     * @return true if server answered OK.
     */
    public boolean uploadMeasurements(List<Measurement> measurementList) {
        // The measurements already carry the performTime, device id and typed measures set in
        // syncMeasurements.
        Measurement[] measurements = new Measurement[measurementList.size()];
        measurementList.toArray(measurements);
        HttpEntity<Measurement[]> entity = new HttpEntity<Measurement[]>(measurements, getAuthHeaders());
        RestTemplate restTemplate = new RestTemplate();
        List<HttpMessageConverter<?>> messageConverters = restTemplate.getMessageConverters();
        messageConverters.add(DialogUtils.jsonConverter);
        ResponseEntity<Object> response = restTemplate.exchange(getBaseApiUrl() + getConfigString(R.string.config_url_service_measurements) + "/" + getConfigString(R.string.config_url_service_recover_add), HttpMethod.POST, entity, Object.class);
        return response.getStatusCode() == HttpStatus.OK;
    }

    /**
     * Send local photo ids to server.
     *
     * @param photoIds ids to be sent.
     * @return received ids.
     */
    public List<Long> recoverPhotoIds(List<Long> photoIds) {
        // Photo endpoints sit one level below measurements: base, measurements path, photos path,
        // then the recover-ids path.
        return postIdsToUrl(getBaseApiUrl() + getConfigString(R.string.config_url_service_measurements) + "/" + getConfigString(R.string.config_url_service_photos) + "/" + getConfigString(R.string.config_url_service_recover_ids), photoIds);
    }

    /**
     * Send photos to server, one request per photo.
     *
     * @param photoList photos to be sent.
     * @return true if all photos were sent.
     */
    public boolean uploadPhotos(List<MeasurementPhoto> photoList) {
        // With an empty or null list, or an empty or null photoMeasurementIds, this method makes
        // no request and returns false with the photo-measurement error code. Otherwise each photo
        // is compressed to JPEG at quality 50 and posted as raw bytes. The loop stops at the first
        // failure, and photos posted before it are not withdrawn.
        boolean result = true;
        if (photoList != null && (!photoList.isEmpty()) && photoMeasurementIds != null && (!photoMeasurementIds.isEmpty())) {
            // Switches to a message formatted with the current position and the total, which
            // onProgressUpdate uses for the determinate updates below.
            progressMessageRes = R.string.sync_data_base_recovery_photos_progress;
            int max = photoList.size();
            int index = 0;
            for (MeasurementPhoto photo : photoList) {
                // Sends position and total, with the position starting at 1. For 4 photos the bar
                // receives 1/4, 2/4, 3/4 and 4/4, and the status line is not updated on the last
                // one.
                publishProgress(++index, max);
                // Null when the photo's id was not collected by syncMeasurements.
                Long measurementId = photoMeasurementIds.get(photo.getId());
                // Obtain current user authentication
                User user = ApplicationBase.getCurrentUser();
                HttpBasicAuthentication basicAuthentication = new HttpBasicAuthentication(user.getLogin(), user.getPassword());
                // These headers carry only basic authentication and no JSON content type, since
                // the body is raw image bytes. They are built again for every photo instead of
                // reusing the cached authHeaders.
                HttpHeaders headers = new HttpHeaders();
                headers.setAuthorization(basicAuthentication);
                boolean ret;
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                if (photo.getBitmap() != null) {
                    // Quality 50 of 100. The compressed byte count, stream.size(), is sent as the
                    // size query parameter.
                    photo.getBitmap().compress(Bitmap.CompressFormat.JPEG, 50, stream);
                    HttpEntity<byte[]> entity = new HttpEntity<byte[]>(stream.toByteArray(), headers);
                    RestTemplate restTemplate = new RestTemplate();
                    restTemplate.getMessageConverters().add(new ByteArrayHttpMessageConverter());
                    restTemplate.getMessageConverters().add(DialogUtils.jsonConverter);
                    // The name parameter is the part of the path after the last slash; a path
                    // ending in /photos/p1.jpg gives p1.jpg. A path with no slash is used whole,
                    // because lastIndexOf returns -1 and substring then starts at 0.
                    String path = photo.getPath();
                    String url = StringUtils.startBuilder(getBaseApiUrl() + getConfigString(R.string.config_url_service_measurements)
                                    + "/" + getConfigString(R.string.config_url_service_photos) + "/" + getConfigString(R.string.config_url_service_recover_add)
                            , "?name=").append(path.substring(path.lastIndexOf("/") + 1))
                            .append("&type=image/jpeg&size=").append(stream.size())
                            .append("&id=").append(photo.getId())
                            .toString();
                    // The description is URL-encoded in UTF-8 before it is appended, so "leaf
                    // spot" becomes leaf+spot. With no description, or if encoding throws, the
                    // parameter is left out.
                    String partialUrl = null;
                    try {
                        if (photo.getDescription() != null) {
                            partialUrl = URLEncoder.encode(photo.getDescription(), "UTF-8");
                            partialUrl = "&description=" + partialUrl;
                        }
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    if (partialUrl != null) url += partialUrl;
                    // date is the photo's date in epoch milliseconds, and measurement is the id
                    // looked up from photoMeasurementIds.
                    String finalUrl = StringUtils.startBuilder(url, "&date=").append(photo.getDate().getTime())
                            .append("&measurement=").append(measurementId)
                            .toString();
                    try {
                        ResponseEntity<Object> response = restTemplate.exchange(finalUrl, HttpMethod.POST, entity, Object.class);
                        // Only status 200 counts as success for this photo.
                        ret = response.getStatusCode() == HttpStatus.OK;
                    } catch (RestClientException e) {
                        // Get an error result code
                        this.resultCode = getConfigInteger(R.integer.config_recovery_result_code_send_photo_error);
                        e.printStackTrace();
                        ret = false;
                    } catch (HttpMessageNotReadableException e) {
                        // Get an error result code
                        this.resultCode = getConfigInteger(R.integer.config_recovery_result_code_send_photo_http_message_not_readable_error);
                        e.printStackTrace();
                        ret = false;
                    }
                } else {
                    // A photo with no bitmap ends the loop with the resource-not-found code, and
                    // no request is made for it.
                    Log.e("Sync-Upload Measuremnts", "Upload Measurement Photo - Resource not found");
                    this.resultCode = getConfigInteger(R.integer.config_recovery_result_code_photo_resource_not_found);
                    ret = false;

                }
                // The first photo that fails ends the loop. The remaining photos are not sent, and
                // the method returns false.
                if (!ret) {
                    result = false;
                    break;
                }
            }
        } else {
            result = false;
            this.resultCode = getConfigInteger(R.integer.config_recovery_result_code_photo_measurement_error);
        }
        return result;
    }

    /**
     * Send local plague ids to server.
     *
     * @param plagueIds ids to be sent.
     * @return received ids.
     */
    public List<Long> recoverPlagueIds(List<Long> plagueIds) {
        return postIdsToUrl(getBaseApiUrl() + getConfigString(R.string.config_url_service_plagues) + "/" + getConfigString(R.string.config_url_service_recover_ids), plagueIds);
    }

    /**
     * Send plagues to server.
     *
     * @param plagueList plagues to be sent.
     * @return true if server answered OK.
     */
    public boolean uploadPlagues(List<Plague> plagueList) {
        // One request carries all plagues, each holding the cloned and ordered fields set in the
        // plague stage.
        Plague[] plagues = new Plague[plagueList.size()];
        plagueList.toArray(plagues);
        HttpEntity<Plague[]> entity = new HttpEntity<Plague[]>(plagues, getAuthHeaders());
        RestTemplate restTemplate = new RestTemplate();
        List<HttpMessageConverter<?>> messageConverters = restTemplate.getMessageConverters();
        messageConverters.add(DialogUtils.jsonConverter);
        ResponseEntity<Object> response = restTemplate.exchange(getBaseApiUrl() + getConfigString(R.string.config_url_service_plagues) + "/" + getConfigString(R.string.config_url_service_recover_add), HttpMethod.POST, entity, Object.class);
        return response.getStatusCode() == HttpStatus.OK;
    }

    /**
     * Send local plot ids to server.
     *
     * @param plotIds ids to be sent.
     * @return received ids.
     */
    public List<Long> recoverPlotIds(List<Long> plotIds) {
        return postIdsToUrl(getBaseApiUrl() + getConfigString(R.string.config_url_service_plots) + "/" + getConfigString(R.string.config_url_service_recover_ids), plotIds);
    }

    /**
     * Send plots to server.
     *
     * @param plotList plots to be sent.
     * @return true if server answered OK.
     */
    public boolean uploadPlots(List<Plot> plotList) {
        // Wraps each plot in a PlotCopy, so the extra JSON properties declared there, mapImage and
        // atriaId, go into the array. The array keeps the length and order of the list.
        PlotCopy[] plots = new PlotCopy[plotList.size()];
        int i = 0;
        for (Plot plot : plotList) {
            PlotCopy plotCopy = new PlotCopy(plot);
            plots[i] = plotCopy;
            i++;
        }
        HttpEntity<PlotCopy[]> entity = new HttpEntity<PlotCopy[]>(plots, getAuthHeaders());
        RestTemplate restTemplate = new RestTemplate();
        List<HttpMessageConverter<?>> messageConverters = restTemplate.getMessageConverters();
        messageConverters.add(DialogUtils.jsonConverter);
        String url = getBaseApiUrl() + getConfigString(R.string.config_url_service_plots) + "/" + getConfigString(R.string.config_url_service_recover_add);
        DialogUtils.toJson(entity);
        ResponseEntity<Object> response = restTemplate.exchange(url, HttpMethod.POST, entity, Object.class);
        return response.getStatusCode() == HttpStatus.OK;
    }

    /**
     * Send local route ids to server.
     *
     * @param routeIds ids to be sent.
     * @return received ids.
     */
    public List<Long> recoverRouteIds(List<Long> routeIds) {
        return postIdsToUrl(getBaseApiUrl() + getConfigString(R.string.config_url_service_routes) + "/" + getConfigString(R.string.config_url_service_recover_ids), routeIds);
    }

    /**
     * Send routes to server.
     *
     * @param routeList routes to be sent.
     * @return true if server answered OK.
     */
    public boolean uploadRoutes(List<Route> routeList) {
        // Wraps each route in a RouteCopy, so the mapImage property declared there is serialized.
        // The array keeps the list's order.
        RouteCopy[] routes = new RouteCopy[routeList.size()];
        int i = 0;
        for (Route route : routeList) {
            RouteCopy routeCopy = new RouteCopy(route);
            routes[i] = routeCopy;
            i++;
        }
        HttpEntity<RouteCopy[]> entity = new HttpEntity<RouteCopy[]>(routes, getAuthHeaders());
        RestTemplate restTemplate = new RestTemplate();
        List<HttpMessageConverter<?>> messageConverters = restTemplate.getMessageConverters();
        messageConverters.add(DialogUtils.jsonConverter);
        String url = getBaseApiUrl() + getConfigString(R.string.config_url_service_routes) + "/" + getConfigString(R.string.config_url_service_recover_add);
        DialogUtils.toJson(entity);
        ResponseEntity<Object> response = restTemplate.exchange(url, HttpMethod.POST, entity, Object.class);
        return response.getStatusCode() == HttpStatus.OK;
    }

    /**
     * Send local crop ids to server.
     *
     * @param cropIds ids to be sent.
     * @return received ids.
     */
    public List<Long> recoverCropIds(List<Long> cropIds) {
        return postIdsToUrl(getBaseApiUrl() + getConfigString(R.string.config_url_service_crops) + "/" + getConfigString(R.string.config_url_service_recover_ids), cropIds);
    }

    /**
     * Send crops to server.
     *
     * @param cropList crops to be sent.
     * @return true if server answered OK.
     */
    public boolean uploadCrops(List<Crop> cropList) {
        // The crops carry the plague id lists rebuilt from plagueOrder in the crop stage.
        Crop[] crops = new Crop[cropList.size()];
        cropList.toArray(crops);
        HttpEntity<Crop[]> entity = new HttpEntity<Crop[]>(crops, getAuthHeaders());
        RestTemplate restTemplate = new RestTemplate();
        List<HttpMessageConverter<?>> messageConverters = restTemplate.getMessageConverters();
        messageConverters.add(DialogUtils.jsonConverter);
        ResponseEntity<Object> response = restTemplate.exchange(getBaseApiUrl() + getConfigString(R.string.config_url_service_crops) + "/" + getConfigString(R.string.config_url_service_recover_add), HttpMethod.POST, entity, Object.class);
        return response.getStatusCode() == HttpStatus.OK;
    }

    /**
     * postIdsToUrl
     *
     * @param url       destination for send ids.
     * @param entityIds ids to send.
     * @return list of returned ids.
     */
    public List<Long> postIdsToUrl(String url, List<Long> entityIds) {
        // Shared by every recover-ids call. It posts the ids as a JSON array of numbers with the
        // cached authentication headers and reads the reply as a Long array. A null body returns
        // null, which the callers treat like an empty reply. Otherwise a new modifiable ArrayList
        // is returned.
        Long[] ids = new Long[entityIds.size()];
        entityIds.toArray(ids);
        HttpEntity<Long[]> entity = new HttpEntity<Long[]>(ids, getAuthHeaders());
        RestTemplate restTemplate = new RestTemplate();
        List<HttpMessageConverter<?>> messageConverters = restTemplate.getMessageConverters();
        messageConverters.add(DialogUtils.jsonConverter);
        ResponseEntity<Long[]> response = restTemplate.exchange(url, HttpMethod.POST, entity, Long[].class);
        Long[] resultIds = response.getBody();
        if (resultIds != null) return new ArrayList<>(Arrays.asList(resultIds));
        else return null;
    }

    @Override
    public void onProgressUpdate(Integer... values) {

        // Runs on the UI thread and receives two forms: a single -1, meaning indeterminate mode
        // with a fixed message, and a position with a total, sent by uploadPhotos. A missing or
        // empty array is treated like -1 with no total.
        int progress = -1;
        Integer max = null;
        if (values != null && values.length > 0) {
            progress = values[0];
            if (values.length > 1)
                max = values[1];
        }

        boolean update = false;
        if (progressBar != null) {
            update = (progress >= 0);

            // Set "indeterminate" behavior
            if (progressBar.isIndeterminate() == update) {
                progressBar.setIndeterminate(!update);
                if (update && max != null)
                    progressBar.setMax(max);
            }

            if (update) {
                progressBar.setProgress(progress);
            }
        }

        // Set status
        if (statusView != null && progressMessageRes != null && progressMessageRes > 0) {
            // When a total is present, the message resource is used as a format string with
            // position and total; for example, (2, 4) formats the photo progress message with 2
            // and 4. Without a total, the resource id is set directly as the text. A null or
            // non-positive resource leaves the text unchanged.
            if (update && max != null) {
                // The caption is left unchanged on the last step
                if (progress != max) {
                    statusView.setText(String.format(getConfigString(progressMessageRes), progress, max));
                }
            } else {
                statusView.setText(progressMessageRes.intValue());
            }
        }
    }

    @Override
    public void onPostExecute(Boolean result) {
        // Runs on the UI thread. The cast needs the task to be a RecoverDataTask at runtime, and
        // that task's recoverBase activity receives the outcome. A pending back press takes
        // priority over the result, even a successful one.
        RecoverDataTask task = (RecoverDataTask) this;
        RecoverDataBase activity = task.recoverBase;
        if (activity.backPressedPending) {
            // Show the cancelled state
            ProgressBar activityProgressBar = activity.progressBar;
            if (activityProgressBar != null) {
                // Max and progress are both set to 1, so the bar is full before it is hidden.
                activityProgressBar.setMax(1);
                activity.progressBar.setProgress(1);
                activity.progressBar.setVisibility(View.GONE);
            }
            TextView activityTitleView = activity.progressTitleView;
            if (activityTitleView != null) {
                activityTitleView.setText(R.string.recovery_database_process_cancelled);
                activity.progressTitleView.setTextColor(activity.getResources().getColor(R.color.data_synchronize_warning_color));
                activity.progressTitleView.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
            }
            TextView activityStatusView = activity.progressMessageView;
            if (activityStatusView != null) {
                activityStatusView.setVisibility(View.GONE);
            }
            // This branch does not finish the activity; it enables the ok button instead.
            activity.setResult(Activity.RESULT_CANCELED);
            Button actionButton = activity.okButton;
            if (actionButton != null) {
                actionButton.setEnabled(true);
            }
            // Set only on cancellation. The error branch leaves the flag to showError, and the
            // success branch leaves it to unbindAndFinish.
            activity.errorShown = true;
        } else if (!result) {
            // The error message resource is formatted with resultCode, so the user sees the code
            // set by the step that failed.
            activity.showError(String.format(activity.getString(R.string.recovery_database_process_error), Integer.valueOf(task.resultCode)), null);
        } else {
            // Return the received extras to the caller
            Intent data = new Intent();
            // Only the four string-list extras that are present on the launching intent are copied
            // to the result. Missing ones are left out rather than put as null.
            Intent intent = activity.getIntent();
            if (intent.hasExtra("municipality_codes")) {
                data.putExtra("municipality_codes", intent.getStringArrayListExtra("municipality_codes"));
            }
            if (intent.hasExtra("municipality_names")) {
                data.putExtra("municipality_names", intent.getStringArrayListExtra("municipality_names"));
            }
            if (intent.hasExtra("entity_keys")) {
                data.putExtra("entity_keys", intent.getStringArrayListExtra("entity_keys"));
            }
            if (intent.hasExtra("entity_values")) {
                data.putExtra("entity_values", intent.getStringArrayListExtra("entity_values"));
            }
            activity.setResult(Activity.RESULT_OK, data);
            activity.unbindAndFinish();
        }
    }

    /**
     * Obtain string resource value from application context.
     *
     * @param resId Resource ID
     * @return Resource value
     */
    public final String getConfigString(int resId) {
        // Reads from the application context's resources, so no activity reference is needed. An
        // unknown id throws Resources.NotFoundException.
        return ApplicationBase.getAppContext().getResources().getString(resId);
    }

    /**
     * Obtain integer resource value from application context.
     *
     * @param resId Resource ID
     * @return Resource value
     */
    public final int getConfigInteger(int resId) {
        // Same lookup as getConfigString, for integer resources such as the result codes and the
        // backup server port.
        return ApplicationBase.getAppContext().getResources().getInteger(resId);
    }

    /**
     * Copies a route through its setters into a subclass whose annotated method adds the map image
     * as the mapImage JSON property when uploadRoutes serializes it. A null source gives a copy
     * that keeps only the values set by the Route constructor.
     */
    public static class RouteCopy extends Route {

        public RouteCopy(Route source) {
            if (source != null) {
                setId(source.getId());
                setName(source.getName());
                setDescription(source.getDescription());
                setPlotList(source.getPlotList());
                setOrderNumberList(source.getOrderNumberList());
                setNurseryList(source.getNurseryList());
                setPostcontrolPlotList(source.getPostcontrolPlotList());
                setAgrovaluePlotList(source.getAgrovaluePlotList());
                setPlotElementList(source.getPlotElementList());
                setPlots(source.getPlots());
                setPlotOrder(source.getPlotOrder());
                setDbGeometry(source.getDbGeometry());
                setMapImage(source.getMapImage());
                setModDate(source.getModDate());
                setModificationDate(source.getModificationDate());
                setModified(source.getModified());
                setEditable(source.getEditable());
                setEnableCreation(source.getEnableCreation());
                setPlotsToDelete(source.getPlotsToDelete());
                setHiddenRoute(source.getHiddenRoute());
            }
        }

        /**
         * Serializes the map image as the "mapImage" JSON property.
         *
         * @return map image
         */
        @JsonProperty("mapImage")
        public MapImage defineMapImage() {
            return getMapImage();
        }
    }

    /**
     * Copies a plot for upload through its setters, and through four fields read directly from the
     * source. The annotated methods add mapImage and atriaId, with atriaId taken from the entity
     * filter id. A null source gives a copy that keeps only the values set by the Plot
     * constructor.
     */
    public static class PlotCopy extends Plot {

        public PlotCopy(Plot source) {
            if (source != null) {
                setPlotCategory(source.getPlotCategory());
                setId(source.getId());
                setName(source.getName());
                setDescription(source.getDescription());
                setDbLocation(source.getDbLocation());
                setCropId(source.getCropId());
                setPlagues(source.getPlagues());
                setPois(source.getPois());
                setPlagueOrder(source.getPlagueOrder());
                setModified(source.getModified());
                setEditable(source.getEditable());
                setEnableCreation(source.getEnableCreation());
                setAssignedTo(source.getAssignedTo());
                setPointMoved(source.getPointMoved());
                setMeasured(source.getMeasured());
                setPacCode(source.getPacCode());
                setMapImage(source.getMapImage());
                setPlotOrder(source.getPlotOrder());
                setGeometry(source.getGeometry());
                setPlagueFields(source.getPlagueFields());
                setNotProspectedPlagues(source.getNotProspectedPlagues());
                setEntityFilterId(source.getEntityFilterId());
                this.municipalityFilterName = source.municipalityFilterName;
                this.unableToMeasureCause = source.unableToMeasureCause;
                this.unableToMeasure = source.unableToMeasure;
                this.elementComments = source.elementComments;
            }
        }

        /**
         * Serializes the map image as the "mapImage" JSON property.
         *
         * @return map image
         */
        @JsonProperty("mapImage")
        public MapImage defineMapImage() {
            return getMapImage();
        }

        /**
         * Serializes the entity filter id as the "atriaId" JSON property.
         *
         * @return entity filter id
         */
        @JsonProperty("atriaId")
        public Long obtainAtriaId() {
            return getEntityFilterId();
        }
    }
}
