/*
 * Downloads measurements from a REST service and replaces the local copies of any that were
 * already stored. doInBackground builds one set of authenticated headers and asks a count endpoint
 * how many measurements there are. At or below the configured maximum it fetches all of them in
 * one request; above it, it fetches one page per plot id passed to execute. syncMeasurements
 * stages stale local rows and new rows into the shared list fields, and saves photo files and
 * photo rows as it goes. onPostExecute, on the UI thread, writes the staged rows, records the
 * highest stored id and calls the subclass's onSyncFinished.
 */
package app.sync;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.ui.DialogUtils;
import app.util.StringUtils;

import com.sylerio.plaguemanagement.ApplicationBase;
import com.sylerio.plaguemanagement.model.context.DataContext;
import com.sylerio.plaguemanagement.model.entities.BooleanMeasure;
import com.sylerio.plaguemanagement.model.entities.Crop;
import com.sylerio.plaguemanagement.model.entities.DoubleMeasure;
import com.sylerio.plaguemanagement.model.entities.Field;
import com.sylerio.plaguemanagement.model.entities.LongMeasure;
import com.sylerio.plaguemanagement.model.entities.Measure;
import com.sylerio.plaguemanagement.model.entities.Measurement;
import com.sylerio.plaguemanagement.model.entities.MeasurementPhoto;
import com.sylerio.plaguemanagement.model.entities.Plot;
import com.sylerio.plaguemanagement.model.entities.StringMeasure;
import com.sylerio.plaguemanagement.model.entities.User;
import com.sylerio.plaguemanagement.model.entities.VectorMeasure;
import com.sylerio.plaguemanagement.xarxaficat.R;
import com.rennera.ada.Entity;
import com.rennera.ada.ObjectSet;
import com.rennera.ada.exceptions.AdaFrameworkException;
import com.rennera.ada.q.Insert;
import com.rennera.ada.q.Select;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.springframework.http.ContentCodingType;
import org.springframework.http.HttpBasicAuthentication;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.http.client.SimpleClientHttpRequestFactory;
import org.springframework.http.converter.ByteArrayHttpMessageConverter;
import org.springframework.http.converter.HttpMessageConverter;
import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestTemplate;

/**
 * AsyncTask whose parameters are plot ids, whose progress values are measurement counters and
 * whose result tells whether the download finished. Callers may set the filter and criteria lists
 * before execute, because doInBackground reads them to build its URIs. Subclasses supply
 * onSyncFinished to learn the outcome.
 */
public abstract class MeasurementSyncTask extends AsyncTask<Long, Integer, Boolean> {

    /**
     * Returns false only when a request fails or a listing body is null. In either case
     * onPostExecute writes nothing to the measurement tables. It returns true when the server
     * count is zero or less, and also when every plot or the single full listing synced.
     */
    @SuppressWarnings("unchecked")
    @Override
    public Boolean doInBackground(Long... params) {

        // Create a new RestTemplate instance
        RestTemplate restTemplate = new RestTemplate();
        // Header
        HttpHeaders requestHeaders = new HttpHeaders();
        // Basic authentication
        User user = ApplicationBase.getCurrentUser();
        // Credentials come from the current user and go into a Basic authorization header. The
        // same header object is reused for every request made in this run, including the photo
        // downloads.
        HttpBasicAuthentication authHeader = new HttpBasicAuthentication(user.getLogin(), user.getPassword());
        requestHeaders.setAuthorization(authHeader);
        // JSON responses and gzip encoding are requested once here. Every later request inherits
        // both through the shared header object.
        requestHeaders.setAccept(Collections.singletonList(MediaType.APPLICATION_JSON));
        requestHeaders.setAcceptEncoding(ContentCodingType.GZIP);
        // The converter is appended to the template's default converters. It has to be present
        // before the count and measurement bodies are read into Long and Measurement[] below.
        restTemplate.getMessageConverters().add(DialogUtils.jsonConverter);
        // Base URI
        StringBuilder sb = new StringBuilder();
        // The base listing URI joins three string resources: server, API prefix and measurements
        // path. The normal, unlimited branch requests it, possibly with a lastId parameter.
        sb.append(ApplicationBase.getAppContext().getString(R.string.config_url_server));
        sb.append(ApplicationBase.getAppContext().getString(R.string.config_url_service_api));
        sb.append(ApplicationBase.getAppContext().getString(R.string.config_url_service_measurements));
        // The nested ternary picks the suffix. criteriaKeys set selects the criteria filter.
        // Otherwise plotFilterKeys set selects the plot filter. With both null, hasFilter is false
        // and nothing is appended.
        String baseUri = sb.append(hasFilter()
                ? hasCriteria()
                ? ApplicationBase.getAppContext().getString(R.string.config_url_service_plots_filter_by_criteria)
                : ApplicationBase.getAppContext().getString(R.string.config_url_service_plots_filter_by)
                : "").toString();

        // Select last measurement id if no filters have changed
        Long lastId = 0L;
        // Check filters changed
        boolean filtersChanged;
        // With criteria, the filters count as changed when exactly one of criteriaKeys and
        // criteriaValues is null, or when the values lack some key. For example, keys [a, b] with
        // values [a] is a change. The short-circuit order means containsAll runs only when both
        // lists are non-null. Without criteria, the plot lists get the same test, but only when
        // hasFilter is true. With no filter at all, filtersChanged is false.
        if (hasCriteria()) {
            filtersChanged = criteriaKeys == null
                    && criteriaValues != null
                    || criteriaKeys != null
                    && criteriaValues == null
                    || criteriaKeys != null
                    && !criteriaValues.containsAll(criteriaKeys);
        } else filtersChanged = hasFilter()
                && (plotFilterKeys == null
                && plotFilterValues != null
                || plotFilterKeys != null
                && plotFilterValues == null
                || plotFilterKeys != null
                && !plotFilterValues.containsAll(plotFilterKeys)
                || criteriaKeys == null
                && criteriaValues != null
                || criteriaKeys != null
                && criteriaValues == null
                || criteriaKeys != null
                && !criteriaValues.containsAll(criteriaKeys));

        // With unchanged filters the sync resumes from the stored last id, so the requests carry a
        // lastId parameter. After a change lastId stays 0, and the full set is requested with no
        // such parameter.
        if (!filtersChanged) {
            lastId = ApplicationBase.getLastSyncMeasurementId();
        }

        // The parameter is built as "name=value" from a string resource and the id, for example
        // name=1234 when lastId is 1234. It stays empty and unused when lastId is 0.
        String lastIdParam = "";
        if (lastId != 0) {
            // Add lastid param
            StringBuilder lastIdParamS = new StringBuilder();
            lastIdParamS.append(ApplicationBase.getAppContext().getString(R.string.config_param_measurements_lastId));
            lastIdParamS.append("=");
            lastIdParamS.append(lastId.toString());
            lastIdParam = lastIdParamS.toString();

        }

        // Count constant parts
        StringBuilder sbCount = new StringBuilder();
        // The count URI is the measurements path plus "/", the count segment, and the same filter
        // suffix as the base URI. This keeps the count consistent with the listing that follows.
        sbCount.append(ApplicationBase.getAppContext().getString(R.string.config_url_server));
        sbCount.append(ApplicationBase.getAppContext().getString(R.string.config_url_service_api));
        sbCount.append(ApplicationBase.getAppContext().getString(R.string.config_url_service_measurements));
        sbCount.append("/");
        sbCount.append(ApplicationBase.getAppContext().getString(R.string.config_url_service_measurements_count));
        sbCount.append(hasFilter()
                ? hasCriteria()
                ? ApplicationBase.getAppContext().getString(R.string.config_url_service_plots_filter_by_criteria)
                : ApplicationBase.getAppContext().getString(R.string.config_url_service_plots_filter_by)
                : "");
        String countUri = sbCount.toString();
        // The separator passed is "?", since the count URI carries no query string of its own.
        if (lastId != 0) {
            // Append
            countUri = StringUtils.appendParam(sbCount.toString(), "?", lastIdParam);
        }

        // Total Count
        long totalCount = 0;
        try {
            HttpMethod method = HttpMethod.GET;

            // The entity has headers only and no body, which is all a GET needs.
            HttpEntity<String> requestEntity = new HttpEntity<>(requestHeaders);
            // If this request fails, the task ends as failed without downloading anything.
            ResponseEntity<Long> responseEntity = restTemplate.exchange(countUri, method, requestEntity, Long.class);
            // The Long body is unboxed into the primitive total.
            totalCount = responseEntity.getBody();
        } catch (RestClientException e) {
            e.printStackTrace();
            // A failed count request ends the task before any listing is fetched. The
            // response-error code is recorded through reportResult.
            reportResult(getIntegerResource(R.integer.config_result_code_sync_measure_plot_measurement_response_error));
            return false;
        }

        // Max count
        long maxCount = -1;
        try {
            // The maximum comes from a string resource. If the resource does not parse as a
            // number, maxCount stays -1, so any positive total counts as above it and takes the
            // limited branch.
            maxCount = Long.parseLong(ApplicationBase.getAppContext().getString(R.string.config_value_measurements_max));
        } catch (NumberFormatException ignored) {
        }

        // A total of zero or less skips all downloads and returns true. onPostExecute then runs
        // with empty staging lists.
        if (totalCount > 0) {
            // Set total count
            this.totalMeasurements = (int) totalCount;
            // Above the maximum, each plot is fetched separately and only its first configured
            // page is requested. So fewer than totalCount measurements may arrive.
            if (totalCount > maxCount) {
                // Limited sync
                limited = true;
                // Init progress
                progressCount = 0;
                // Progress 0 is published first and the counter then starts at 1, so each
                // measurement later publishes its one-based position. In limited mode
                // onProgressUpdate ignores the 0.
                publishProgress(progressCount);
                progressCount++;

                // Measurements URI
                StringBuilder sbPlots = new StringBuilder();
                sbPlots.append(ApplicationBase.getAppContext().getString(R.string.config_url_server));
                sbPlots.append(ApplicationBase.getAppContext().getString(R.string.config_url_service_api));
                sbPlots.append(ApplicationBase.getAppContext().getString(R.string.config_url_service_plots));
                // The per-plot URI prefix is server + API + plots path. Each plot id and the
                // measurements segment are appended inside the loop.
                String measurementsPlotUri = sbPlots.toString();
                // Get every plot measurements
                for (Long plotId : params) {
                    // Get each plot plague count
                    int plagueCount = 1;
                    try {
                        //Select plot
                        Select query = new Select().from(Plot.class)
                                .where("swofi_id = " + plotId);
                        // Only the first matching row is used. With no match, plagueCount keeps
                        // its default of 1.
                        List<Entity> plotResults = query.execute(plotSet);

                        if (plotResults != null && plotResults.size() > 0) {
                            Plot capturedPlot = (Plot) plotResults.get(0);
                            // The plot's own plague order wins when it is non-empty. Otherwise the
                            // crop referenced by the plot's crop id is consulted. If the crop is
                            // missing or its order is empty, the count is 1.
                            if (capturedPlot.getPlagueOrder() == null || capturedPlot.getPlagueOrder().isEmpty()) {
                                // Fallback to crop plague count
                                // Select crop
                                query = new Select().from(Crop.class)
                                        .where("swofi_id = " + capturedPlot.getCropId());
                                // The crop set comes straight from the application's data context
                                // rather than from a field, because no crop set is kept by this
                                // task.
                                List<Entity> cropResults = query.execute(ApplicationBase.getDataContext().cropSet);
                                if (cropResults != null && cropResults.size() > 0) {
                                    Crop capturedCrop = (Crop) cropResults.get(0);
                                    if (capturedCrop.getPlagueOrder() == null || capturedCrop.getPlagueOrder().isEmpty()) {
                                        // Fallback to 1 plate
                                        plagueCount = 1;
                                    } else {
                                        // The count is the number of comma-separated entries. For
                                        // example, "a,b,c" splits into 3, so the page grows
                                        // threefold.
                                        plagueCount = capturedCrop.getPlagueOrder().split(",").length;
                                    }
                                } else {
                                    // Fallback to 1 plate
                                    plagueCount = 1;
                                }
                            } else {
                                // Set plot plates count
                                plagueCount = capturedPlot.getPlagueOrder().split(",").length;
                            }
                        }
                    } catch (AdaFrameworkException e) {
                        // A database error is only printed. plagueCount keeps whatever value it
                        // had reached, at least 1, and the plot is still fetched.
                        e.printStackTrace();
                    }

                    // Base URI
                    StringBuilder sb2 = new StringBuilder();
                    // Builds server/api/plots/{plotId}/measurements from the prefix above.
                    sb2.append(measurementsPlotUri);
                    sb2.append("/");
                    sb2.append(plotId);
                    sb2.append("/");
                    sb2.append(ApplicationBase.getAppContext().getString(R.string.config_url_service_measurements));

                    // Get 1 page only
                    StringBuilder sb3 = new StringBuilder();
                    sb3.append(sb2);
                    sb3.append("?");
                    // The page size is the configured size times plagueCount. For example, a
                    // configured 20 with 3 plague entries gives size=60. The page number comes
                    // straight from its resource.
                    sb3.append(ApplicationBase.getAppContext().getString(R.string.config_param_measurements_size));
                    sb3.append("=");
                    // Page size
                    sb3.append(Integer.parseInt(ApplicationBase.getAppContext().getString(R.string.config_value_measurements_size)) * plagueCount);
                    sb3.append("&");
                    sb3.append(ApplicationBase.getAppContext().getString(R.string.config_param_measurements_page));
                    sb3.append("=");
                    sb3.append(ApplicationBase.getAppContext().getString(R.string.config_value_measurements_page));
                    String measurementsUri = sb3.toString();
                    // The lastId parameter is joined with "&", because the size and page query
                    // parameters already exist.
                    if (lastId != 0) {
                        // Append
                        measurementsUri = StringUtils.appendParam(sb3.toString(), "&", lastIdParam);
                    }

                    // Sync measurements for this plot
                    if (!syncMeasurements(measurementsUri, requestHeaders, restTemplate)) {
                        // The first plot that fails stops the loop, and false discards everything
                        // staged so far, since onPostExecute writes nothing on false.
                        return false;
                    }
                }
                // Finished successfully
                return true;

            } else {
                // Normal sync
                // Init progress
                progressCount = 0;
                // The normal branch publishes 0 as well, so onProgressUpdate sets the bar maximum
                // to totalMeasurements before counting starts.
                publishProgress(progressCount);
                progressCount++;
                // Measurements URI
                String measurementsUri = baseUri;
                if (lastId != 0) {
                    // Here the base URI has no query yet, so "?" is the separator.
                    measurementsUri = StringUtils.appendParam(baseUri, "?", lastIdParam);
                }
                // Get all measurements
                if (!syncMeasurements(measurementsUri, requestHeaders, restTemplate)) {
                    return false;
                }
                // Finished successfully
                return true;
            }
        } else {
            return true;
        }
    }

    /**
     * Fetches one listing and, for each measurement not excluded, does three things: it queues the
     * stored copy and its children as stale, builds fresh Measure and value rows, and fetches
     * photos. Everything is appended to the shared list fields, which must already exist from
     * onPreExecute. It returns false on a listing request failure, a null response, a null body,
     * or a failed photo listing. A true result never writes measurement rows itself.
     */
    public final Boolean syncMeasurements(String measurementsUri, HttpHeaders requestHeaders, RestTemplate restTemplate) {
        if (measurementsUri != null) {
            // Result not used
            measurementsUri.contains(ApplicationBase.getAppContext().getString(R.string.config_url_service_plots));
        }
        // It starts null and is set only by a successful exchange. A failed exchange returns
        // inside the catch.
        ResponseEntity<Measurement[]> responseEntityPlots = null;
        // Load
        try {
            HttpMethod method = HttpMethod.GET;
            // Setting the content type mutates the shared header object. Every later request in
            // this run, photo requests included, carries it.
            requestHeaders.setContentType(MediaType.APPLICATION_JSON);
            HttpEntity<Measurement> requestEntity = new HttpEntity<>(requestHeaders);
            responseEntityPlots = restTemplate.exchange(measurementsUri, method, requestEntity, Measurement[].class);
        } catch (RestClientException e) {
            e.printStackTrace();
            reportResult(getIntegerResource(R.integer.config_result_code_sync_measure_plot_measurement_response_error));
            return false;
        }

        // A null response and a null body both record the same null-result code and fail the whole
        // sync.
        if (responseEntityPlots != null) {

            Measurement[] measurements = responseEntityPlots.getBody();
            if (measurements != null) {
                // The map is created once and cleared for each measurement. So it only ever holds
                // the stored photos of the measurement currently being handled.
                HashMap<Long, MeasurementPhoto> photoMap = null;
                for (Measurement remoteMeasurement : measurements) {
                    // Update the progress bar, since we know the current progress
                    publishProgress(progressCount);
                    progressCount++;
                    if (photoMap == null) {
                        photoMap = new HashMap<>();
                    } else photoMap.clear();

                    // If the id is not marked to be excluded, perform sync
                    if (excludedMeasurementIds == null || !excludedMeasurementIds.contains(remoteMeasurement.id)) {
                        // Gather stored measurement
                        Measurement storedMeasurement = ApplicationBase.getDataContext().findMeasurementById(remoteMeasurement.id);
                        if (storedMeasurement != null) {
                            // Remove all of its measures
                            if (storedMeasurement.getMeasures() != null) {
                                // Each stored measure whose field is known gets its typed value
                                // row marked and queued, chosen by the same vector-or-scalar rule
                                // used for new measures below. Measures whose field is not found
                                // are left unmarked and unqueued.
                                for (Measure measure : storedMeasurement.getMeasures()) {
                                    Long measureFieldId = measure.getFieldId();
                                    Field field = dataContext.findFieldById(measureFieldId);
                                    if (field != null) {
                                        Field.FieldType type = field.getFieldType();
                                        // A positive vector length selects the vector value row.
                                        // Otherwise the field type's ordinal picks the scalar row.
                                        Integer vectorLength = field.getVectorLength().intValue();
                                        // Get and add specific measure instance value
                                        Entity val = null;
                                        if (vectorLength != null && vectorLength > 0) {
                                            val = measure.getVectorMeasure();
                                            if (val != null) {
                                                val.setStatus(3);
                                                staleVectorMeasures.add((VectorMeasure) val);
                                            }
                                        } else
                                            switch (type.ordinal()) {
                                                case 0: // Double
                                                    val = measure.getDoubleMeasure();
                                                    if (val != null) {
                                                        val.setStatus(3);
                                                        staleDoubleMeasures.add((DoubleMeasure) val);
                                                    }
                                                    break;
                                                case 1: // Long
                                                    val = measure.getLongMeasure();
                                                    if (val != null) {
                                                        val.setStatus(3);
                                                        staleLongMeasures.add((LongMeasure) val);
                                                    }
                                                    break;
                                                case 3: // Boolean
                                                    val = measure.getBooleanMeasure();
                                                    if (val != null) {
                                                        val.setStatus(3);
                                                        staleBooleanMeasures.add((BooleanMeasure) val);
                                                    }
                                                    break;
                                                case 2: // String
                                                    val = measure.getStringMeasure();
                                                    if (val != null) {
                                                        val.setStatus(3);
                                                        staleStringMeasures.add((StringMeasure) val);
                                                    }
                                                    break;
                                            }
                                        // Status 3 is the same value given to every stale row. All
                                        // of them reach the sets saved in onPostExecute's first
                                        // phase.
                                        measure.setStatus(3);
                                        staleMeasures.add(measure);
                                    }
                                }
                            }
                            // Mark the measurement as removed
                            storedMeasurement.setStatus(3);
                            staleMeasurements.add(storedMeasurement);

                            // Keep the stored photos to reuse them
                            if (storedMeasurement.getPhotos() != null && !storedMeasurement.getPhotos().isEmpty()) {
                                for (MeasurementPhoto photo : storedMeasurement.getPhotos()) {
                                    photoMap.put(photo.id, photo);
                                }
                            }
                        }

                        // Init new measures list
                        List<Measure> measures = new ArrayList<>();
                        // Add the new measurement's measures to the database
                        if (remoteMeasurement.getMeasures() != null)
                            for (Measure measure : remoteMeasurement.getMeasures()) {
                                Long measureFieldId = measure.getFieldId();
                                // Find field
                                Field field = dataContext.findFieldById(measureFieldId);
                                if (field != null) {
                                    // A fresh Measure takes the field id, the field name looked up
                                    // locally, and the measurement id, so it links to the local
                                    // field and parent.
                                    Measure newMeasure = new Measure();
                                    // Set measure info
                                    newMeasure.setFieldId(measureFieldId);
                                    newMeasure.setFieldName(field.getName());
                                    newMeasure.setMeasurementId(remoteMeasurement.getId());

                                    // Get measure info
                                    Field.FieldType type = field.getFieldType();
                                    Integer vectorLength = field.getVectorLength().intValue();
                                    List<?> vectorValues = null;
                                    VectorMeasure vectorEntity = null;
                                    // For vector fields, ordinals 4 to 7 choose the matching typed
                                    // list from the remote measure. Any other type leaves
                                    // vectorValues null, so no vector row is created.
                                    if (vectorLength != null && vectorLength > 0) {
                                        switch (type.ordinal()) {
                                            case 7: // String vector
                                                vectorValues = (measure.getStringVector() == null)
                                                        ? null
                                                        : measure.getStringVector();
                                                break;
                                            case 6: // Boolean vector
                                                vectorValues = (measure.getBooleanVector() == null)
                                                        ? null
                                                        : measure.getBooleanVector();
                                                break;
                                            case 5: // Long vector
                                                vectorValues = (measure.getLongVector() == null)
                                                        ? null
                                                        : measure.getLongVector();
                                                break;
                                            case 4: // Double vector
                                                vectorValues = (measure.getDoubleVector() == null)
                                                        ? null
                                                        : measure.getDoubleVector();
                                                break;
                                        }
                                        if (vectorValues != null) {
                                            // Build and store each value
                                            vectorEntity = new VectorMeasure();
                                            // List.toString yields text such as "[1, 2, 3]".
                                            // removeChars is given 1 and 1 to trim it, and each ",
                                            // " is replaced with VectorMeasure.STRING_SEPARATOR,
                                            // giving one stored string.
                                            String valuesS = StringUtils.removeChars(vectorValues.toString(), 1, 1).replaceAll(", ", VectorMeasure.STRING_SEPARATOR);
                                            vectorEntity.setVectorValue(valuesS);
                                            switch (type.ordinal()) {
                                                case 7: // String vector
                                                    vectorEntity.setVectorStringValues(vectorEntity.getVectorStringValues());
                                                    break;
                                                case 6: // Boolean vector
                                                    vectorEntity.setVectorBooleanValues(vectorEntity.getVectorBooleanValues());
                                                    break;
                                                case 5: // Long vector
                                                    vectorEntity.setVectorLongValues(vectorEntity.getVectorLongValues());
                                                    break;
                                                case 4: // Double vector
                                                    vectorEntity.setVectorDoubleValues(vectorEntity.getVectorDoubleValues());
                                                    break;
                                            }
                                            // The vector row is both linked to the new measure and
                                            // queued, so onPostExecute saves it before the measure
                                            // that refers to it.
                                            vectorMeasuresToStore.add(vectorEntity);
                                            newMeasure.setVectorMeasure(vectorEntity);
                                        } else {
                                            newMeasure.setVectorMeasure(null);
                                        }
                                    } else
                                        switch (type.ordinal()) {
                                            case 0: // Double
                                                if (measure.getValue() != null) {
                                                    DoubleMeasure doubleMeasure = new DoubleMeasure();
                                                    doubleMeasure.setDoubleValue(((Number) measure.getValue()).doubleValue());
                                                    newMeasure.setDoubleMeasure(doubleMeasure);
                                                    doubleMeasuresToStore.add(doubleMeasure);
                                                } else {
                                                    newMeasure.setDoubleMeasure(null);
                                                }
                                                break;
                                            case 1: // Long
                                                if (measure.getValue() != null) {
                                                    LongMeasure longMeasure = new LongMeasure();
                                                    longMeasure.setLongValue(((Number) measure.getValue()).longValue());
                                                    newMeasure.setLongMeasure(longMeasure);
                                                    longMeasuresToStore.add(longMeasure);
                                                } else {
                                                    newMeasure.setLongMeasure(null);
                                                }
                                                break;
                                            case 3: // Boolean
                                                if (measure.getValue() != null) {
                                                    BooleanMeasure booleanMeasure = new BooleanMeasure();
                                                    booleanMeasure.setBooleanValue((Boolean) measure.getValue());
                                                    newMeasure.setBooleanMeasure(booleanMeasure);
                                                    booleanMeasuresToStore.add(booleanMeasure);
                                                } else {
                                                    newMeasure.setBooleanMeasure(null);
                                                }
                                                break;
                                            case 2: // String
                                                if (measure.getValue() != null) {
                                                    StringMeasure stringMeasure = new StringMeasure();
                                                    stringMeasure.setStringValue((String) measure.getValue());
                                                    newMeasure.setStringMeasure(stringMeasure);
                                                    stringMeasuresToStore.add(stringMeasure);
                                                } else {
                                                    newMeasure.setStringMeasure(null);
                                                }
                                                break;
                                        }
                                    // Each new measure goes both into its measurement's list and
                                    // into the global list saved in onPostExecute.
                                    measures.add(newMeasure);
                                    measuresToStore.add(newMeasure);
                                }
                            }

                        // Get the photos, if they exist
                        if (remoteMeasurement.hasPhotos) {
                            // Get the measurement photos info
                            StringBuilder sbPhotos = new StringBuilder();
                            // Builds server/api/measurements/{id}/photos for the photo listing.
                            sbPhotos.append(ApplicationBase.getAppContext().getString(R.string.config_url_server));
                            sbPhotos.append(ApplicationBase.getAppContext().getString(R.string.config_url_service_api));
                            sbPhotos.append(ApplicationBase.getAppContext().getString(R.string.config_url_service_measurements));
                            sbPhotos.append("/");
                            sbPhotos.append(remoteMeasurement.getId());
                            sbPhotos.append("/");
                            sbPhotos.append(ApplicationBase.getAppContext().getString(R.string.config_url_service_photos));
                            String measurementPhotosUri = sbPhotos.toString();

                            // Any other exception while handling photos is logged and swallowed.
                            // The measurement is still queued, keeping whatever photo list it had.
                            try {
                                ResponseEntity<MeasurementPhoto[]> responseEntitymPhotos = null;
                                try {
                                    HttpMethod method = HttpMethod.GET;

                                    HttpEntity<?> requestEntity = new HttpEntity<Object>(requestHeaders);

                                    responseEntitymPhotos = restTemplate.exchange(
                                            measurementPhotosUri,
                                            method, requestEntity,
                                            MeasurementPhoto[].class);
                                } catch (RestClientException e) {
                                    // A failed photo listing clears this measurement's photos and
                                    // returns false. onPostExecute then writes no measurement
                                    // rows, although photo rows inserted earlier in this run stay
                                    // in the database.
                                    e.printStackTrace();
                                    reportResult(getIntegerResource(R.integer.config_result_code_sync_measure_photos_request_error));
                                    remoteMeasurement.setPhotos(null);
                                    // A failure to fetch the photo list aborts the whole sync.
                                    // Measurements staged before this point are not written in
                                    // onPostExecute.
                                    return false;
                                }
                                // A null body throws when its length is read, and the outer catch
                                // handles that. An empty array leaves the photo list unchanged.
                                MeasurementPhoto[] photos = responseEntitymPhotos.getBody();
                                // Get photos
                                if (photos.length > 0) {
                                    byte[] data;
                                    // Init photos dir
                                    String root = ApplicationBase.getAppContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES) + File.separator +
                                            "MeasurementPhotos" + File.separator + remoteMeasurement.getPlot();
                                    File photosDir = new File(root);
                                    if (!photosDir.exists()) {
                                        photosDir.mkdirs();
                                    }
                                    // Download each photo
                                    RestTemplate photoRestTemplate = new RestTemplate();
                                    // Raise the timeouts of the request factory
                                    ((SimpleClientHttpRequestFactory) restTemplate.getRequestFactory()).setReadTimeout(1800000);
                                    ((SimpleClientHttpRequestFactory) restTemplate.getRequestFactory()).setConnectTimeout(1800000);
                                    HttpMessageConverter<byte[]> byteArrayHttpMessageConverter = new ByteArrayHttpMessageConverter();
                                    photoRestTemplate.getMessageConverters().add(byteArrayHttpMessageConverter);
                                    ResponseEntity<byte[]> responseEntitymPhoto;
                                    HttpEntity<byte[]> requestEntity = new HttpEntity<>(requestHeaders);
                                    ArrayList<MeasurementPhoto> measurementPhotos = new ArrayList<>();
                                    for (MeasurementPhoto photo : photos) {
                                        // Reuse the photo if it is already stored
                                        if (photoMap.containsKey(photo.id)) {
                                            measurementPhotos.add(photoMap.get(photo.id));
                                            photoMap.remove(photo.id);
                                            continue;
                                        }
                                        // Each photo is handled independently. A failed download,
                                        // an invalid name, a write error or a failed insert skips
                                        // only that photo, which is then left out of the final
                                        // list.
                                        try {
                                            responseEntitymPhoto = photoRestTemplate.exchange(photo.getUrl(), HttpMethod.GET, requestEntity, byte[].class);
                                            data = responseEntitymPhoto.getBody();
                                            // Get local photo
                                            File photoFile = new File(photosDir, photo.name);
                                            // The resolved file must lie inside the plot's photo
                                            // directory. A server-supplied name such as "../x.jpg"
                                            // is rejected and logged.
                                            if (!isInsideDir(photosDir, photoFile)) {
                                                Log.e("MeasurementsAsyncTask", "Invalid measurement photo name: " + photo.name);
                                                continue;
                                            }
                                            // An existing file with the same name is removed
                                            // before the new bytes are written.
                                            if (photoFile.exists()) {
                                                photoFile.delete();
                                            }
                                            // Save it locally
                                            try {
                                                FileOutputStream out = new FileOutputStream(photoFile.getPath());
                                                out.write(data);
                                                out.close();
                                            } catch (IOException e) {
                                                Log.e("MeasurementsAsyncTask", "Error saving measurement photo", e);
                                                continue;
                                            }
                                            // The photo row is inserted right away in the
                                            // background thread, unlike the measurement rows,
                                            // which wait for onPostExecute.
                                            photo.setPath(photoFile.getPath());
                                            photo.setPhotoStatus(MeasurementPhoto.PHOTO_STATES.SYNCHRONIZED.ordinal());
                                            try {
                                                Insert insert = new Insert().into(MeasurementPhoto.class).values(photo);
                                                insert.execute(measurementPhotoSet);
                                            } catch (AdaFrameworkException e) {
                                                e.printStackTrace();
                                                continue;
                                            }
                                            // Save photo to array
                                            measurementPhotos.add(photo);
                                        } catch (RestClientException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                    // Set measurement photos
                                    remoteMeasurement.setPhotos(measurementPhotos);
                                }
                            } catch (Exception e) {
                                Log.e("Sync - Measurements", "Error getting " + remoteMeasurement.getId() + " photos from:\n" + measurementPhotosUri);
                                e.printStackTrace();
                            }
                        }
                        // Save measurement data
                        remoteMeasurement.setMeasures(measures);
                        measurementsToStore.add(remoteMeasurement);
                    }
                }
            } else {
                // Measurements is null, nothing to store
                reportResult(getIntegerResource(R.integer.config_result_code_sync_measure_plot_measurement_null));
                return false;
            }
        } else {
            // Std response is null, nothing to store
            reportResult(getIntegerResource(R.integer.config_result_code_sync_measure_plot_measurement_null));
            return false;
        }
        // Reached only when every listed measurement was handled and the photo listings succeeded.
        return true;
    }

    // Plot Filters
    public List<String> plotFilterKeys;
    public List<String> plotFilterValues;

    // Criteria
    public List<String> criteriaKeys;
    public List<String> criteriaValues;

    // Ids of measurements not to download
    public List<Long> excludedMeasurementIds;

    // Vars
    public DataContext dataContext;
    public ObjectSet<Plot> plotSet;
    public ObjectSet<Measurement> measurementSet;
    public ObjectSet<Measure> measureSet;
    public ObjectSet<MeasurementPhoto> measurementPhotoSet;
    public ObjectSet<DoubleMeasure> doubleMeasureSet;
    public ObjectSet<LongMeasure> longMeasureSet;
    public ObjectSet<BooleanMeasure> booleanMeasureSet;
    public ObjectSet<StringMeasure> stringMeasureSet;
    public ObjectSet<VectorMeasure> vectorMeasureSet;

    // Stores
    public List<Measurement> staleMeasurements;
    public List<Measure> staleMeasures;
    public List<DoubleMeasure> staleDoubleMeasures;
    public List<LongMeasure> staleLongMeasures;
    public List<BooleanMeasure> staleBooleanMeasures;
    public List<StringMeasure> staleStringMeasures;
    public List<VectorMeasure> staleVectorMeasures;
    /**
     * Newly built rows. doInBackground fills them and onPostExecute saves them after the stale
     * phase.
     */
    public List<Measurement> measurementsToStore;
    public List<Measure> measuresToStore;
    public List<DoubleMeasure> doubleMeasuresToStore;
    public List<LongMeasure> longMeasuresToStore;
    public List<BooleanMeasure> booleanMeasuresToStore;
    public List<StringMeasure> stringMeasuresToStore;
    public List<VectorMeasure> vectorMeasuresToStore;

    // Progress
    public ProgressBar progressBar;
    public TextView titleView;
    public TextView messageView;
    /**
     * progressCount is the next value to publish. totalMeasurements is the bar maximum. limited
     * records that the per-plot branch ran. resultCode is the last code kept by reportResult.
     */
    public int progressCount;
    public int totalMeasurements;
    public boolean limited;
    public int resultCode;

    // Result codes
    public int getIntegerResource(int key) {
        return ApplicationBase.getAppContext().getResources().getInteger(key);
    }

    /**
     * Keeps the most recent code, with one combination. A store-measure failure that follows a
     * remove-measure failure is recorded as the remove-and-store code, so both failures stay
     * visible. In any other order the new code simply replaces the old one.
     */
    public void reportResult(int resultCode) {
        getIntegerResource(R.integer.config_result_code_sync_measure_photos_request_error);
        int sentResultCode = resultCode;
        // Check edge case
        if (sentResultCode == getIntegerResource(R.integer.config_result_code_sync_measure_store_measure)
                && this.resultCode == getIntegerResource(R.integer.config_result_code_sync_measure_remove_measure)) {
            sentResultCode = getIntegerResource(R.integer.config_result_code_sync_measure_remove_and_store_measure);
        }
        // Update result code
        this.resultCode = sentResultCode;
    }

    /**
     * True when either the plot filter keys or the criteria keys are set. It controls whether a
     * filter suffix is added to both URIs.
     */
    public boolean hasFilter() {
        return plotFilterKeys != null || criteriaKeys != null;
    }

    /**
     * Compares canonical paths, which resolve "." and ".." segments. The separator appended to the
     * directory stops a sibling such as /a/photos2/x.jpg from passing as inside /a/photos. Any
     * IOException counts as outside, so the photo is skipped.
     */
    private static boolean isInsideDir(File dir, File file) {
        try {
            String dirPath = dir.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(dirPath);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * True when criteria keys are set. It selects the criteria URI and the criteria-only change
     * test.
     */
    public boolean hasCriteria() {
        return criteriaKeys != null;
    }

    /**
     * Keeps the UI views and seeds resultCode with the ok code through reportResult. It copies the
     * ids of measurementsToIgnore; a null array leaves the exclusion list null, so nothing is
     * excluded.
     */
    public MeasurementSyncTask(ProgressBar progressBar, TextView titleView, TextView messageView, Measurement[] measurementsToIgnore) {
        this.progressBar = progressBar;
        this.titleView = titleView;
        this.messageView = messageView;
        // Init result codes
        reportResult(ApplicationBase.getAppContext().getResources().getInteger(R.integer.config_result_code_ok));
        // Save ids
        if (measurementsToIgnore != null) {
            excludedMeasurementIds = new ArrayList<>();
            for (Measurement ignored : measurementsToIgnore) {
                excludedMeasurementIds.add(ignored.id);
            }
        } else {
            excludedMeasurementIds = null;
        }
        // limited starts false and is set only when doInBackground takes the per-plot branch.
        limited = false;
    }

    /**
     * Runs on the UI thread before doInBackground. The staging lists and sets must be created
     * here, because syncMeasurements appends to them without checking for null.
     */
    @Override
    public void onPreExecute() {

        // Stores
        dataContext = ApplicationBase.getDataContext();

        // Obtain sets from data context
        plotSet = dataContext.plotSet;
        measurementSet = dataContext.measurementSet;
        measureSet = dataContext.measureSet;
        measurementPhotoSet = dataContext.measurementPhotoSet;
        doubleMeasureSet = dataContext.doubleMeasureSet;
        longMeasureSet = dataContext.longMeasureSet;
        booleanMeasureSet = dataContext.booleanMeasureSet;
        stringMeasureSet = dataContext.stringMeasureSet;
        vectorMeasureSet = dataContext.vectorMeasureSet;

        // Init list to track deleted rows
        staleMeasurements = new ArrayList<>();
        staleMeasures = new ArrayList<>();
        staleDoubleMeasures = new ArrayList<>();
        staleLongMeasures = new ArrayList<>();
        staleBooleanMeasures = new ArrayList<>();
        staleStringMeasures = new ArrayList<>();
        staleVectorMeasures = new ArrayList<>();

        // Init list to track new rows
        measurementsToStore = new ArrayList<>();
        measuresToStore = new ArrayList<>();
        doubleMeasuresToStore = new ArrayList<>();
        longMeasuresToStore = new ArrayList<>();
        booleanMeasuresToStore = new ArrayList<>();
        stringMeasuresToStore = new ArrayList<>();
        vectorMeasuresToStore = new ArrayList<>();

        // Progress
        totalMeasurements = 1;
        // The bar stays indeterminate until the first progress update, and totalMeasurements
        // starts at 1 until the server count replaces it.
        progressBar.setIndeterminate(true);
        titleView.setText(ApplicationBase.getAppContext().getString(R.string.sync_measurements));
        messageView.setText(ApplicationBase.getAppContext().getString(R.string.sync_connecting));
    }

    @Override
    public void onProgressUpdate(Integer... values) {
        // Only the first value is read. Each publishProgress call here passes exactly one.
        int progress = values[0];

        // Indeterminate only if limited
        progressBar.setIndeterminate(limited);

        String message;
        if (!limited) {
            // Progress 0 arrives before any measurement and only sets the maximum, using the total
            // recorded in doInBackground.
            if (progress == 0) {
                // Set the total
                progressBar.setMax(totalMeasurements);
            } else {
                // Update the progress bar
                progressBar.setProgress(progress);
                // Update the message
                int max = progressBar.getMax();
                // The shown total is the larger of progress and max, so the message never reads
                // like 120 of 100. With max 100 and progress 120 it shows 120 of 120.
                int targetSize = progress > max ? progress : max;
                message = String.format(ApplicationBase.getAppContext().getString(R.string.sync_measurements_updated),
                        progress, targetSize);
                // Update text view
                messageView.setText(message);
            }
        } else {
            if (progress == 0) {
                // The initial 0 is ignored in limited mode. Later values show a running count with
                // no total.
                return;
            }
            message = String.format(ApplicationBase.getAppContext().getString(R.string.sync_measurements_no_total_updated),
                    progress);
            // Update text view
            messageView.setText(message);
        }
    }

    /**
     * Runs on the UI thread and performs every database write for this sync. On failure
     * onSyncFinished is notified here and nothing is written.
     */
    @Override
    public void onPostExecute(Boolean result) {
        // Disable indeterminate progress
        progressBar.setIndeterminate(false);

        // End if execution failed
        if (!result) {
            // On failure no table is touched and the subclass gets false straight away.
            onSyncFinished(result);
            return;
        }

        // Clear all sets
        vectorMeasureSet.clear();
        // The sets are emptied so each save below acts only on the rows added to them here.
        doubleMeasureSet.clear();
        longMeasureSet.clear();
        booleanMeasureSet.clear();
        stringMeasureSet.clear();
        measureSet.clear();
        measurementSet.clear();
        measurementPhotoSet.clear();

        // If there are changes to store
        if (staleMeasurements.size() > 0) {
            // Add all stale rows
            vectorMeasureSet.addAll(staleVectorMeasures);
            doubleMeasureSet.addAll(staleDoubleMeasures);
            longMeasureSet.addAll(staleLongMeasures);
            booleanMeasureSet.addAll(staleBooleanMeasures);
            stringMeasureSet.addAll(staleStringMeasures);
            measureSet.addAll(staleMeasures);
            measurementSet.addAll(staleMeasurements);
            // Children are saved before their parents: value rows first, then measures, then
            // measurements.
            try {
                // Delete all measure vectors
                vectorMeasureSet.save();
                // Delete all double measures
                doubleMeasureSet.save();
                // Delete all long measures
                longMeasureSet.save();
                // Delete all boolean measures
                booleanMeasureSet.save();
                // Delete all string measures
                stringMeasureSet.save();
                // Delete all measures
                measureSet.save();
                // Delete all measurements
                measurementSet.save();
            } catch (AdaFrameworkException e) {
                // A failed stale save records the remove code and turns result false. The new
                // value rows and measures are still saved below, while the measurements are held
                // back by the check that follows.
                e.printStackTrace();
                // Delete failed
                reportResult(getIntegerResource(R.integer.config_result_code_sync_measure_remove_measure));
                // Abort execution
                result = false;
            }
            // Clear each set for next load
            vectorMeasureSet.clear();
            // Emptied again so the new-row phase starts without the stale rows.
            doubleMeasureSet.clear();
            longMeasureSet.clear();
            booleanMeasureSet.clear();
            stringMeasureSet.clear();
            measureSet.clear();
            measurementSet.clear();
        }

        // Add all new rows
        vectorMeasureSet.addAll(vectorMeasuresToStore);
        // The new rows are added in the same child-first order as the stale ones.
        doubleMeasureSet.addAll(doubleMeasuresToStore);
        longMeasureSet.addAll(longMeasuresToStore);
        booleanMeasureSet.addAll(booleanMeasuresToStore);
        stringMeasureSet.addAll(stringMeasuresToStore);
        measureSet.addAll(measuresToStore);
        measurementSet.addAll(measurementsToStore);
        // Measurements are left out of this try so they can be skipped when any earlier phase
        // failed.
        try {
            // Insert all measure vectors
            vectorMeasureSet.save();
            // Insert all double measures
            doubleMeasureSet.save();
            // Insert all long measures
            longMeasureSet.save();
            // Insert all boolean measures
            booleanMeasureSet.save();
            // Insert all string measures
            stringMeasureSet.save();
            // Insert all measures
            measureSet.save();
        } catch (AdaFrameworkException e) {
            // reportResult may fold this code with an earlier remove failure into the combined
            // remove-and-store code.
            e.printStackTrace();
            // Save failed
            reportResult(getIntegerResource(R.integer.config_result_code_sync_measure_store_measure));
            // Skip measurements store
            result = false;
        }
        // result here is also false if the delete phase failed, and in that
        // case measurements are not inserted.
        if (result) {
            // Measurements are inserted only when both earlier phases succeeded.
            try {
                // Insert all measurements
                measurementSet.save();
            } catch (AdaFrameworkException e) {
                e.printStackTrace();
                // Save failed
                reportResult(getIntegerResource(R.integer.config_result_code_sync_measure_store_measurements));
                // Abort execution
                result = false;
            }
        }

        // Get last id
        try {
            // Get last
            measurementSet.fill("swofi_id DESC", 1);
            // If there is another one
            if (measurementSet.size() > 0) {
                // save it
                Long lastId = measurementSet.get(0).getId();
                // The fill above loads the single row with the highest swofi_id, and that id is
                // committed synchronously under "last_measurement". This happens even when an
                // earlier phase failed.
                SharedPreferences.Editor editor = ApplicationBase.preferences.edit();
                editor.putLong("last_measurement", lastId);
                editor.commit();
            }
        } catch (AdaFrameworkException e) {
            e.printStackTrace();
        }
        // Notify
        onSyncFinished(result);
    }

    /**
     * Called exactly once per run from onPostExecute on the UI thread, with false on any download
     * or write failure.
     */
    public abstract void onSyncFinished(Boolean result);
}
