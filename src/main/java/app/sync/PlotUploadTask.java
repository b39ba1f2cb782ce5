/*
 * Uploads locally modified plots to the server in the background, in two stages. Plots with a
 * local id (negative, or zero or below when assigned to a route) are first POSTed to the plots
 * service, and each returned id replaces the old one on the plot and on the measurements and
 * photos that pointed to it. Every modified plot assigned to a route, whether it existed already
 * or was just created, is then grouped by route, and its id is POSTed to that route's add-plots
 * service. Names of failed plots collect in two lists. onPostExecute passes the plot list to the
 * owning activity and starts its measurement upload.
 */
package app.sync;

import android.os.AsyncTask;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.ui.DialogUtils;
import app.RouteModificationsUploadTask;

import androidx.collection.LongSparseArray;

import com.sylerio.plaguemanagement.ApplicationBase;
import com.sylerio.plaguemanagement.SynchronizeBase;
import com.sylerio.plaguemanagement.model.entities.Measurement;
import com.sylerio.plaguemanagement.model.entities.MeasurementPhoto;
import com.sylerio.plaguemanagement.model.entities.Plot;
import com.sylerio.plaguemanagement.model.entities.User;
import com.sylerio.plaguemanagement.xarxaficat.R;
import com.rennera.ada.Entity;
import com.rennera.ada.ObjectSet;
import com.rennera.ada.exceptions.AdaFrameworkException;
import com.rennera.ada.q.Select;
import com.rennera.ada.q.Update;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.springframework.http.HttpBasicAuthentication;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.http.converter.HttpMessageNotReadableException;
import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestTemplate;

/**
 * Subclasses must be RouteModificationsUploadTask, since onPostExecute casts this to it and reads
 * its activity.
 */
public abstract class PlotUploadTask extends AsyncTask<Plot, Integer, Boolean> {

    /**
     * Result code copied to the activity in onPostExecute.
     */
    public int okResultCode;
    public ProgressBar progressBar;
    public TextView statusView;
    public TextView messageView;
    /**
     * Number of plots passed to doInBackground, set there before anything is sent.
     */
    public int plotCount;
    /**
     * Names of plots whose creation POST failed or returned a zero id; filled on the background
     * thread and passed to the activity as its not-uploaded items.
     */
    public List<String> failedPlotNames;
    /**
     * Names of plots the add-plots service rejected, or that belonged to a route whose request
     * failed.
     */
    public List<String> failedRouteNames;
    /**
     * Lets onProgressUpdate change the views on its first call only.
     */
    public boolean progressShown = false;


    /**
     * Returns true whenever it runs to the end, even when plots fail; failures are reported only
     * through the two name lists.
     */
    @Override
    public Boolean doInBackground(Plot... parameters) {

        boolean result = false;

        Plot[] pointsToUpload = parameters;
        Plot[] newPointsToUpload = new Plot[0];

        ObjectSet<Plot> pointSet = ApplicationBase.getDataContext().plotSet;
        ObjectSet<Measurement> measurementSet = ApplicationBase.getDataContext().measurementSet;
        ObjectSet<MeasurementPhoto> measurementPhotoSet = ApplicationBase.getDataContext().measurementPhotoSet;

        // The current user supplies the basic-auth credentials, so a user must be set before the
        // task runs.
        User user = ApplicationBase.getCurrentUser();

        // Set the Authorization header with user and password
        HttpBasicAuthentication httpBasicAuth = new HttpBasicAuthentication(user.getLogin(), user.getPassword());
        // One header set, with basic auth and JSON in both directions, is reused for the plots
        // POST and for every add-plots POST.
        HttpHeaders requestHeaders = new HttpHeaders();

        requestHeaders.setAuthorization(httpBasicAuth);
        requestHeaders.setAccept(Collections.singletonList(MediaType.APPLICATION_JSON));
        requestHeaders.setContentType(MediaType.APPLICATION_JSON);
        // Creation endpoint: the server, API and plots paths come from string resources, and this
        // device's identifier is added as the deviceId query parameter.
        String plotsUrl = ApplicationBase.getAppContext().getString(R.string.config_url_server) +
                ApplicationBase.getAppContext().getString(R.string.config_url_service_api) +
                ApplicationBase.getAppContext().getString(R.string.config_url_service_plots) +
                "?deviceId=" + ApplicationBase.getDeviceIdentifier();

        // Plots grouped by the route they are assigned to
        LongSparseArray<ArrayList<Plot>> routeAndPoints = new LongSparseArray<>();

        plotCount = pointsToUpload.length;
        // The value passed is ignored; the call only makes onProgressUpdate switch the bar to
        // indeterminate on the UI thread.
        publishProgress(1);
        if (plotCount > 0) {


            List<Entity> newPoints = null;
            int newPointCount = 0;

            try {
                // Counts modified rows with a negative swofi_id, which the loop below also treats
                // as new; on a query error the count stays 0.
                newPoints = new Select().from(Plot.class).where("modified = 1 AND swofi_id < 0").execute(pointSet);
                if (newPoints != null) {
                    newPointCount = newPoints.size();

                    // Sized from the database count here; resized below to the plots passed
                    // in before it is filled.
                    newPointsToUpload = new Plot[newPoints.size()];

                }
            } catch (AdaFrameworkException e) {
                e.printStackTrace();
            }

            List<Entity> assignedPoints = null;
            ArrayList<Plot> assignedPointsToUpload = new ArrayList<>();
            int assignedPointCount = 0;

            try {
                // Counts modified rows that are assigned to a route and have a positive swofi_id;
                // only the count is used.
                assignedPoints = new Select().from(Plot.class).where("modified = 1 AND NOT assigned_to = 0 AND swofi_id > 0").execute(pointSet);
                if (assignedPoints != null) {
                    assignedPointCount = assignedPoints.size();

                }
            } catch (AdaFrameworkException e) {
                e.printStackTrace();
            }



            // Sized from the database count here, then replaced by an array sized to the real
            // number of new plots once the passed plots are sorted.
            Long[] newPointIds = new Long[newPointCount];


            // The passed plots are examined only when the database reports new or assigned
            // modified rows; otherwise nothing is sent.
            if (newPointCount > 0 || assignedPointCount >0 ) {



                // Upper bound on the number of new plots; x counts how many slots are filled.
                newPointsToUpload = new Plot[pointsToUpload.length];
                int x = 0;


                // Space-separated old ids of new plots, rewritten to server ids as the replies
                // arrive.
                String ids = "";

                String assignedIds = "";


                // Sorts modified plots: an assigned plot with a positive id goes straight to its
                // route group, an assigned plot with id 0 or below is created first, and an
                // unassigned plot is created only if its id is negative. Unmodified plots and
                // unassigned plots with id 0 are skipped.
                for (Plot p : pointsToUpload) {
                    if (p.getModified() == 1) {
                        if (p.getAssignedTo() != 0) {

                            Long key = p.getAssignedTo();
                            // LongSparseArray.get returns null for a missing key, so a fresh list
                            // is made and put back under the key.
                            ArrayList<Plot> pointsForKey = routeAndPoints.get(key);
                            if (routeAndPoints.get(key) == null) {
                                pointsForKey = new ArrayList<>();
                            }
                            if (p.getId() > 0) {
                                assignedPointsToUpload.add(p);
                                assignedIds = assignedIds + p.getId().toString() + " ";
                                pointsForKey.add(p);
                                routeAndPoints.put(key, pointsForKey);
                            } else {
                                newPointsToUpload[x] = p;
                                ids = ids + newPointsToUpload[x].getId().toString() + " ";
                                x++;
                            }
                        } else {

                            if (p.getId() < 0) {
                                newPointsToUpload[x] = p;
                                ids = ids + newPointsToUpload[x].getId().toString() + " ";
                                x++;
                            }
                        }
                    }
                }

                // Example: with five plots passed and two new ones, x is 2 and the array shrinks
                // to length 2.
                newPointsToUpload = Arrays.copyOf(newPointsToUpload, x);
                newPointCount = x;
                newPointIds = new Long[x];

                if (ids.compareTo("") != 0) {
                    // Leading space so every id is delimited on both sides for replacement
                    ids = " " + ids;
                }

                assignedIds.compareTo("");



                if (newPointCount > 0) {

                    try {

                        // Build the rest template
                        RestTemplate restTemplate = new RestTemplate();
                        // The shared JSON converter from DialogUtils is added so the Plot[] body
                        // and the Long[] reply can be converted.
                        restTemplate.getMessageConverters().add(DialogUtils.jsonConverter);

                        Long[] oldIdArray = new Long[newPointCount];

                        // Local ids are kept by position and cleared on the objects so the server
                        // assigns fresh ones; the reply is matched to the request by index.
                        for (int k = 0; k < newPointCount; k++) {
                            oldIdArray[k] = newPointsToUpload[k].getId();
                            newPointsToUpload[k].setId(null);
                        }

                        HttpEntity<Plot[]> requestEntity = new HttpEntity<>(newPointsToUpload, requestHeaders);
                        Long[] newIdArray = new Long[newPointCount];
                        // The server answers with one id per plot in request order; 0 means that
                        // plot was not created.
                        ResponseEntity<Long[]> responseEntity = restTemplate.exchange(plotsUrl, HttpMethod.POST, requestEntity, Long[].class);
                        newIdArray = responseEntity.getBody();


                        // Example: old ids [-3, -7] are sent and the reply is [105, 0]. Plot -3
                        // becomes 105, its measurements and photos are repointed, and ids goes
                        // from " -3 -7 " to " 105 -7 ". Plot -7's name is added to
                        // failedPlotNames. A reply that is null, shorter than the request or holds
                        // a null throws inside this try.
                        for (int j = 0; j < newPointCount; j++) {
                            try {
                                if (newIdArray[j] != 0) {
                                    Long oldId = oldIdArray[j];
                                    Long newId = newIdArray[j];
                                    newPointIds[j] = newId.longValue();
                                    newPointsToUpload[j].setId(newId);
                                    newPointsToUpload[j].setStatus(2);
                                    try {
                                        // Stores the plot under its new id; a database error is
                                        // only logged and the loop continues.
                                        new Update(Plot.class)
                                                .set(newPointsToUpload[j])
                                                .execute(pointSet);
                                    } catch (AdaFrameworkException ex) {
                                        ex.printStackTrace();
                                    }
                                    try {
                                        // Rows that referenced the plot's old local id through
                                        // swofi_plot_id are moved to the new server id, so they
                                        // stay linked to the plot.
                                        List<Entity> pointMeasurements = new Select()
                                                .from(Measurement.class)
                                                .where("swofi_plot_id = " + oldId)
                                                .execute(measurementSet);
                                        if (pointMeasurements != null && pointMeasurements.size() > 0) {
                                            for (Entity e : pointMeasurements) {
                                                Measurement m = (Measurement) e;
                                                m.setPlot(newPointIds[j]);
                                                m.setStatus(2);
                                            }
                                            // One save on the set writes all the repointed
                                            // measurements.
                                            ApplicationBase.getDataContext().measurementSet.save();
                                        }

                                        List<Entity> pointMeasurementPhotos = new Select()
                                                .from(MeasurementPhoto.class)
                                                .where("swofi_plot_id = " + oldId)
                                                .execute(measurementPhotoSet);
                                        if (pointMeasurementPhotos != null && pointMeasurementPhotos.size() > 0) {
                                            for (Entity e : pointMeasurementPhotos) {
                                                MeasurementPhoto m = (MeasurementPhoto) e;
                                                m.setPlot(newId);
                                                m.setStatus(2);
                                            }
                                            ApplicationBase.getDataContext().measurementPhotoSet.save();
                                        }
                                    } catch (AdaFrameworkException ex) {
                                        ex.printStackTrace();
                                    }
                                    // The spaces on both sides stop one id from matching inside
                                    // another, as -3 would inside -33.
                                    ids = ids.replace(" " + oldId + " ", " " + newId + " ");
                                    // A newly created plot that belongs to a route joins that
                                    // route's group under its server id, so the add-plots stage
                                    // below sends it as well.
                                    Long key = newPointsToUpload[j].getAssignedTo();
                                    if (key != null && key > 0) {
                                        ArrayList<Plot> pointsForKey = routeAndPoints.get(key);
                                        if (routeAndPoints.get(key) == null) {
                                            pointsForKey = new ArrayList<>();
                                        }
                                        pointsForKey.add(newPointsToUpload[j]);
                                        routeAndPoints.put(key, pointsForKey);
                                    }
                                } else {
                                    failedPlotNames.add(newPointsToUpload[j].getName());

                                }
                            } catch (Exception ex) {
                                // Any other failure while applying the reply marks every plot in
                                // the batch as failed, including ones already stored under new
                                // ids, and stops the loop.
                                for (int k = 0; k < newPointCount; k++) {
                                    String name = newPointsToUpload[k].getName();
                                    failedPlotNames.add(name);
                                }
                                ex.printStackTrace();
                                break;
                            }
                        }
                    } catch (RestClientException e) {
                        // A failed request or an unreadable reply reports every name in the batch.
                        for (int k = 0; k < newPointCount; k++) {
                            String name = newPointsToUpload[k].getName();
                            failedPlotNames.add(name);
                        }
                        e.printStackTrace();
                    } catch (HttpMessageNotReadableException e) {
                        for (int k = 0; k < newPointCount; k++) {
                            String name = newPointsToUpload[k].getName();
                            failedPlotNames.add(name);
                        }
                        e.printStackTrace();
                    }
                }

                // Groups hold existing assigned plots plus the new plots created above; a null
                // group is skipped.
                for (int n = 0, nsize = routeAndPoints.size(); n < nsize; n++) {
                    Long key = routeAndPoints.keyAt(n);
                    ArrayList<Plot> pointsForRoute = routeAndPoints.get(key);
                    if (pointsForRoute == null) {
                        continue;
                    }
                    if (pointsForRoute.size() > 0) {
                        // Route endpoint: the server, API and routes paths, then /routeId/ and the
                        // add-plots path, with the device id as the query parameter.
                        String addPlotsUrl =
                                ApplicationBase.getAppContext().getString(R.string.config_url_server) +
                                        ApplicationBase.getAppContext().getString(R.string.config_url_service_api) +
                                        ApplicationBase.getAppContext().getString(R.string.config_url_service_routes) +
                                        "/" +
                                        key +
                                        "/" +
                                        ApplicationBase.getAppContext().getString(R.string.config_url_service_addplots) +
                                        "?deviceId=" +
                                        ApplicationBase.getDeviceIdentifier();

                        try {
                            // Build the rest template
                            Long[] routePoints = new Long[pointsForRoute.size()];
                            // Ids are sent in list order, so the reply's entries match
                            // pointsForRoute by index.
                            int k = 0;
                            for (Plot p : pointsForRoute) {
                                routePoints[k] = p.getId();
                                k++;
                            }


                            RestTemplate restTemplate = new RestTemplate();
                            restTemplate.getMessageConverters().add(DialogUtils.jsonConverter);

                            HttpEntity<Long[]> requestEntity = new HttpEntity<>(routePoints, requestHeaders);
                            Long[] newIdArray = new Long[pointsForRoute.size()];
                            ResponseEntity<Long[]> responseEntity = restTemplate.exchange(addPlotsUrl, HttpMethod.POST, requestEntity, Long[].class);
                            newIdArray = responseEntity.getBody();

                            int listSize = pointsForRoute.size();
                            for (int j = 0; j < listSize; j++) {

                                try {
                                    // A nonzero entry means the route accepted the plot. Clearing
                                    // modified and the assignment keeps the modified = 1 selects
                                    // of a later sync from picking it up again.
                                    if (newIdArray[j] != 0) {
                                        Plot p = pointsForRoute.get(j);
                                        p.setModified(0);
                                        p.setAssignedTo(0L);
                                        p.setStatus(2);
                                        try {
                                            new Update(Plot.class)
                                                    .set(p)
                                                    .execute(pointSet);
                                        } catch (AdaFrameworkException ex) {
                                            ex.printStackTrace();
                                        }
                                    } else {
                                        // On a zero entry the plot stays modified and assigned,
                                        // and its name is reported.
                                        failedRouteNames.add(pointsForRoute.get(j).getName());
                                    }
                                } catch (Exception ex) {
                                    // Any error while applying the reply marks every plot of this
                                    // route as failed and stops this route's loop; the other
                                    // routes still run.
                                    int size = pointsForRoute.size();
                                    for (int m = 0; m < size; m++) {
                                        failedRouteNames.add(pointsForRoute.get(m).getName());
                                    }
                                    ex.printStackTrace();
                                    break;
                                }
                            }
                        } catch (RestClientException e) {
                            // A request or reply failure for one route reports all its plots and
                            // moves on to the next route.
                            int size = pointsForRoute.size();
                            for (int m = 0; m < size; m++) {
                                failedRouteNames.add(pointsForRoute.get(m).getName());
                            }
                            e.printStackTrace();
                        } catch (HttpMessageNotReadableException e) {
                            int size = pointsForRoute.size();
                            for (int m = 0; m < size; m++) {
                                failedRouteNames.add(pointsForRoute.get(m).getName());
                            }
                            e.printStackTrace();
                        }
                    }
                }

            }
        }
        result = true;

        return result;
    }

    @Override
    public void onPostExecute(Boolean result) {
        // The cast throws unless this object is a RouteModificationsUploadTask; its activity
        // receives the results.
        RouteModificationsUploadTask task = (RouteModificationsUploadTask) this;
        SynchronizeBase activity = task.activity;
        activity.resultCode = task.okResultCode;
        // A pending back press ends the chain with a cancel message instead of going on to the
        // measurement upload.
        if (activity.backPressPending) {
            activity.showCanceled(activity.getString(R.string.sync_canceled_route_modifications));
        } else {
            // Marks the upload as failed only for a null or false result.
            if (result == null || !result) {
                task.activity.uploadOk = false;
                task.activity.errorDetailResId = R.string.sync_error_upload_route_modifications;
            }
            // Only plot-creation failures are passed on, and then the activity goes on with the
            // measurement upload.
            task.activity.notUploadedItems = task.failedPlotNames;
            task.activity.uploadMeasurements();
        }
    }

    @Override
    public void onProgressUpdate(Integer[] values) {

        // The guard makes the first progress update change the UI once; later values change
        // nothing.
        if(!progressShown) {
            progressShown = true;
            if (progressBar != null) {
                progressBar.setIndeterminate(true);
            }
            if (messageView != null) {
                messageView.setText(ApplicationBase.getAppContext().getString(R.string.sync_uploading_new_points));
            }
        }
    }

    /**
     * The views may be null; every UI method checks them before use.
     */
    public PlotUploadTask(ProgressBar progressBar, TextView statusView, TextView messageView) {
        this.progressBar = progressBar;
        this.statusView = statusView;
        this.messageView = messageView;
        this.plotCount = 0;
        this.failedPlotNames = new ArrayList<>();
        this.failedRouteNames = new ArrayList<>();
        List<String> notUploadedItems = new ArrayList<>();
        // Read once here from an integer resource and copied to the activity after the upload.
        this.okResultCode = ApplicationBase.getAppContext().getResources().getInteger(R.integer.config_result_code_ok);

    }

    @Override
    public void onPreExecute() {
        // Runs on the UI thread before doInBackground: resets the bar and shows the new-measures
        // and connecting texts.
        if (progressBar != null) {
            progressBar.setProgress(0);
        }
        if (statusView != null) {
            statusView.setText(ApplicationBase.getAppContext().getString(R.string.sync_new_measures));
        }
        if (messageView != null) {
            messageView.setText(ApplicationBase.getAppContext().getString(R.string.sync_connecting));
        }
    }
}
