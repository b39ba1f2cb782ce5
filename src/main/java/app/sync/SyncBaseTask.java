/*
 * Downloads the plague, crop, plot and route catalogues from a REST server on a background thread
 * and merges each one into the local database through ObjectSet queries. doInBackground fixes the
 * order of the steps: plagues, then crops, then plots, then routes, and each step runs only if the
 * one before it returned true. A failing step writes its code to resultCode and returns false; if
 * the plague, crop or plot step fails, the partial plot and route data is also unwound. The phase
 * field and the count fields feed onProgressUpdate, which turns publishProgress values into
 * progress-bar text. Map images for plots and routes go through downloadMapImage, which records
 * their ids so that images left unused can be deleted at the end.
 */
package app.sync;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.ui.DialogUtils;
import app.ui.MeasurementProgressTask;
import app.ui.SyncCompletionTask;

import com.sylerio.plaguemanagement.ApplicationBase;
import com.sylerio.plaguemanagement.SynchronizeBase;
import com.sylerio.plaguemanagement.model.entities.BooleanMeasure;
import com.sylerio.plaguemanagement.model.entities.Crop;
import com.sylerio.plaguemanagement.model.entities.CropPlague;
import com.sylerio.plaguemanagement.model.entities.DoubleMeasure;
import com.sylerio.plaguemanagement.model.entities.Field;
import com.sylerio.plaguemanagement.model.entities.FieldThreshold;
import com.sylerio.plaguemanagement.model.entities.LongMeasure;
import com.sylerio.plaguemanagement.model.entities.MapImage;
import com.sylerio.plaguemanagement.model.entities.Measure;
import com.sylerio.plaguemanagement.model.entities.Measurement;
import com.sylerio.plaguemanagement.model.entities.MeasurementPhoto;
import com.sylerio.plaguemanagement.model.entities.Plague;
import com.sylerio.plaguemanagement.model.entities.PlagueField;
import com.sylerio.plaguemanagement.model.entities.Plot;
import com.sylerio.plaguemanagement.model.entities.PlotPlague;
import com.sylerio.plaguemanagement.model.entities.Route;
import com.sylerio.plaguemanagement.model.entities.StringMeasure;
import com.sylerio.plaguemanagement.model.entities.SynchronizationData;
import com.sylerio.plaguemanagement.model.entities.User;
import com.sylerio.plaguemanagement.model.entities.ValueList;
import com.sylerio.plaguemanagement.model.entities.ValueListValue;
import com.sylerio.plaguemanagement.model.entities.VectorMeasure;
import com.sylerio.plaguemanagement.xarxaficat.R;
import com.rennera.ada.Entity;
import com.rennera.ada.ObjectSet;
import com.rennera.ada.exceptions.AdaFrameworkException;
import com.rennera.ada.q.Delete;
import com.rennera.ada.q.Insert;
import com.rennera.ada.q.Select;
import com.rennera.ada.q.Update;

import java.io.File;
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
import org.springframework.http.converter.ByteArrayHttpMessageConverter;
import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestTemplate;

/**
 * Base background task whose progress values are Integers: -1 means the current phase has started
 * and its total is not yet known, and any other value is a 1-based position within that phase.
 * onPostExecute casts this to MeasurementProgressTask, so any concrete subclass has to be of that
 * type.
 */
public abstract class SyncBaseTask extends AsyncTask<Void, Integer, Boolean>
{
  /**
   * Number of routes in the last server response; onProgressUpdate uses it as the progress-bar
   * maximum during the ROUTES phase.
   */
  public int routeCount;
  /**
   * Names of routes that came with an empty plot list; these routes are not stored, only reported
   * to the activity in onPostExecute.
   */
  public List<String> routesWithoutPlots;
  /**
   * Names of routes whose geometry is null or has no coordinates; such routes are still stored.
   */
  public List<String> routesWithoutGeometry;
  /**
   * Names of routes with no map image or whose image download failed; logImageError adds each name
   * at most once.
   */
  public List<String> routesWithoutMapImage;
  /**
   * Names of plots with no map image or whose image download failed; it is filled both in
   * syncPlots and in logImageError.
   */
  public List<String> plotsWithoutMapImage;
  /**
   * Space-separated swofi ids of every map image processed in this run, each followed by a space.
   * At the end doInBackground turns it into a comma list of images to keep, for example "12 40 "
   * becomes "12,40".
   */
  public String pendingImageIds;

  /**
   * The three widgets are touched only from onPreExecute and onProgressUpdate, which AsyncTask
   * runs on the UI thread.
   */
  public TextView statusText;
  public TextView detailText;
  public ProgressBar progressBar;

  public int cropCount;
  public int plagueCount;
  public int plotCount;
  /**
   * Starts as config_result_code_ok in the constructor, and the first step that fails overwrites
   * it with its own code; onPostExecute copies it to the activity.
   */
  public int resultCode;
  /**
   * doInBackground sets this before each publishProgress(-1), so onProgressUpdate knows which text
   * and which count to show.
   */
  public SyncPhase phase;
  /**
   * Filled by syncPlots with the id of each plot that merged successfully, in server order;
   * onPostExecute passes these ids to SyncCompletionTask.
   */
  public List<Long> syncedPlotIds;
  /**
   * Filled by findLowestLocalId with the plot of each measurement that has a negative id;
   * syncPlots sets measured to 1 on every plot listed here.
   */
  public List<Long> measuredPlotIds;

  /**
   * Maps a plot id to its local assigned_to value. findLowestLocalId fills it before syncPlots
   * deletes the old plots, so the assignments can be restored on the downloaded plots.
   */
  public HashMap<Long, Long> plotAssignments;

  /**
   * If filterKeys or filterValues is non-null, the plot request becomes a POST whose body is
   * filterValues, or filterKeys when filterValues is null; both are also saved through
   * updateSynchronizationData.
   */
  public List<String> filterKeys;
  public List<String> filterValues;
  /**
   * Distinct municipality names and entity filter ids seen while merging plots; both lists are
   * created on first use and stay null if no value is ever added.
   */
  public List<String> municipalityFilterNames;
  public List<Long> entityFilterIds;

  /**
   * Loaded on demand in doInBackground when still null; getMunicipalityName reads its
   * municipalities map, and it is only updated at the end when non-null.
   */
  public SynchronizationData syncData;

  /**
   * Listed in the order in which doInBackground runs the steps; each value selects one count field
   * in onProgressUpdate.
   */
  public enum SyncPhase { PLAGUES, CROPS, PLOTS, ROUTES }

  /**
   * Used when the local data belongs to another user. It gives status 3 to the plague catalogue,
   * the crops and the routes, deletes every plot, plot-plague link and map image (with its file),
   * then gives status 3 to every measurement row and finally stores 0 as last_measurement. Each
   * entity set has its own try, so a failure in one set is printed and the others still run.
   */
  public void resetMeasurements(boolean deleteCaptureBitmaps)
  {
    //Borrar datos
    markCatalogForUpdate();
    markCropsForUpdate();
    // true also removes plots with swofi_id of 0 or below, which deleteOldPlots(false) keeps.
    deleteOldPlots(true);
    // A null exclusion list selects every map image row, and true deletes their bitmap files
    // before the rows.
    deleteStaleMapImages(null, true);
    markRoutesForUpdate();

    ObjectSet<DoubleMeasure> doubleMeasureObjectSet = ApplicationBase.getDataContext().doubleMeasureSet;
    ObjectSet<LongMeasure> longMeasureObjectSet = ApplicationBase.getDataContext().longMeasureSet;
    ObjectSet<BooleanMeasure> booleanMeasureObjectSet = ApplicationBase.getDataContext().booleanMeasureSet;
    ObjectSet<StringMeasure> stringMeasureObjectSet = ApplicationBase.getDataContext().stringMeasureSet;
    ObjectSet<VectorMeasure> vectorMeasureObjectSet = ApplicationBase.getDataContext().vectorMeasureSet;
    ObjectSet<Measure> measureObjectSet = ApplicationBase.getDataContext().measureSet;
    ObjectSet<MeasurementPhoto> measurementPhotoObjectSet = ApplicationBase.getDataContext().measurementPhotoSet;
    ObjectSet<Measurement> measurementObjectSet = ApplicationBase.getDataContext().measurementSet;

    // Marcar con status 3
    try { doubleMeasureObjectSet.fill(); for (DoubleMeasure obj : doubleMeasureObjectSet) { obj.setStatus(3); }; doubleMeasureObjectSet.save(); } catch (AdaFrameworkException e) { e.printStackTrace(); }
    try { longMeasureObjectSet.fill(); for (LongMeasure obj : longMeasureObjectSet) { obj.setStatus(3); }; longMeasureObjectSet.save(); } catch (AdaFrameworkException e) { e.printStackTrace(); }
    try { booleanMeasureObjectSet.fill(); for (BooleanMeasure obj : booleanMeasureObjectSet) { obj.setStatus(3); }; booleanMeasureObjectSet.save(); } catch (AdaFrameworkException e) { e.printStackTrace(); }
    try { stringMeasureObjectSet.fill(); for (StringMeasure obj : stringMeasureObjectSet) { obj.setStatus(3); }; stringMeasureObjectSet.save(); } catch (AdaFrameworkException e) { e.printStackTrace(); }
    try { vectorMeasureObjectSet.fill(); for (VectorMeasure obj : vectorMeasureObjectSet) { obj.setStatus(3); }; vectorMeasureObjectSet.save(); } catch (AdaFrameworkException e) { e.printStackTrace(); }
    try { measureObjectSet.fill(); for (Measure obj : measureObjectSet) { obj.setStatus(3); }; measureObjectSet.save(); } catch (AdaFrameworkException e) { e.printStackTrace(); }
    // Photos are read through a Select rather than fill() so that each one can have its capture
    // file removed before it gets status 3.
    try {
      List<Entity> entities = new Select().from(MeasurementPhoto.class).execute(measurementPhotoObjectSet);
      for (Entity entity : entities)
      {
        // Capture files are removed only when the caller asks for it; doInBackground passes true
        // when the user has changed.
        if (deleteCaptureBitmaps && entity != null)
          ((MeasurementPhoto)entity).deleteBitmapFile();
        entity.setStatus(3);
      }
      measurementPhotoObjectSet.save();
    }
    catch (AdaFrameworkException e) { e.printStackTrace(); }
    try { measurementObjectSet.fill(); for (Measurement obj : measurementObjectSet) { obj.setStatus(3); }; measurementObjectSet.save(); } catch (AdaFrameworkException e) { e.printStackTrace(); }

    // Borrar última captura
    Long measurementId = (long)0;
    // Storing 0 resets last_measurement; commit writes the preference synchronously before the
    // method returns.
    SharedPreferences.Editor e = ApplicationBase.preferences.edit();
    e.putLong("last_measurement", measurementId);
    e.commit();
  }

  /**
   * Fetches the plague list by GET and merges it. For each plague, every field is updated by
   * swofi_id or inserted, the thresholds are replaced when the server sends a threshold list, the
   * plague itself is updated or inserted, and one PlagueField link is added per field. It returns
   * false with resultCode set when the request fails, the list is empty, or a database step fails,
   * and doInBackground then stops the whole sync.
   */
  public Boolean syncPlagues()
  {
    String url;
    Plague[] plagues;
    ObjectSet<Plague> plagueObjectSet;
    ObjectSet<Field> fieldObjectSet;
    ObjectSet<PlagueField> plagueFieldObjectSet;

    try {
      plagueObjectSet = ApplicationBase.getDataContext().plagueSet;
      fieldObjectSet = ApplicationBase.getDataContext().fieldSet;
      plagueFieldObjectSet = ApplicationBase.getDataContext().plagueFieldSet;

      // The current user's login and password become the Basic auth header; the login is also
      // stamped on every plague, and doInBackground later compares it with the current user to
      // detect a user change.
      User user = ApplicationBase.getCurrentUser();
      HttpBasicAuthentication httpBasicAuthentication = new HttpBasicAuthentication(user.getLogin(), user.getPassword());
      HttpHeaders httpHeaders = new HttpHeaders();
      httpHeaders.setAuthorization(httpBasicAuthentication);
      httpHeaders.setAccept(Collections.singletonList(MediaType.APPLICATION_JSON));
      httpHeaders.setAcceptEncoding(ContentCodingType.GZIP);

      RestTemplate restTemplate = new RestTemplate();
      // The shared JSON converter is added to the default converters so that the response body can
      // be read as Plague[].
      restTemplate.getMessageConverters().add(DialogUtils.jsonConverter);
      HttpEntity<?> requestEntity = new HttpEntity<Object>(httpHeaders);

      url = ApplicationBase.getAppContext().getString(R.string.config_url_server) +
              ApplicationBase.getAppContext().getString(R.string.config_url_service_api) +
              ApplicationBase.getAppContext().getString(R.string.config_url_service_plagues);

      try
      {
        ResponseEntity<Plague[]> response = restTemplate.exchange(url, HttpMethod.GET, requestEntity, Plague[].class);
        plagues = response.getBody();
        // A null body makes plagues.length throw a NullPointerException, which is not a
        // RestClientException, so it goes to the outer catch and is reported as no_plagues.
        plagueCount = plagues.length;

        // The catalogue is given status 3 only after a successful response, so a failed request
        // leaves the stored rows as they were.
        markCatalogForUpdate();
      }
      catch (RestClientException e)
      {
        e.printStackTrace();
        // Zero keeps the progress total at 0 for this phase after a failed request.
        plagueCount = 0;
        resultCode = ApplicationBase.getAppContext().getResources().getInteger(R.integer.config_result_code_sync_info_plagues_request_error);
        return false;
      }

      // Reused for every plague: it is cleared at the start of each iteration and collects the
      // stored or newly inserted Field objects that become the plague's fields and links.
      ArrayList<Field> fieldList = new ArrayList<Field>();

      if (plagueCount > 0)
      {
        int i = 1;
        for (Plague plague : plagues)
        {
          // Progress is 1-based; the third plague out of ten shows as 3 of 10.
          publishProgress(i++);
          fieldList.clear();
          plague.setUserName(user.getLogin());

          for (Field field : plague.getFields())
          {
            try
            {
              // The server id is matched against the swofi_id column, and the first local row
              // found is updated instead of inserting a duplicate.
              List<Entity> entities = new Select().from(Field.class).where("swofi_id = " + field.getId()).execute(fieldObjectSet);//Datos existentes

              if (entities != null && entities.size() > 0)
              {
                Field fieldToSync;
                fieldToSync = (Field) entities.get(0);
                fieldToSync.setName(field.getName());
                fieldToSync.setType(field.getType());
                fieldToSync.setUnitOfMeasure(field.getUnitOfMeasure());
                fieldToSync.setSortOrder(field.getSortOrder());
                fieldToSync.setVectorLength(field.getVectorLength());

                //Comprobamos si han cambiado la lista de valores
                saveValueList(field.getValueList(), fieldToSync);

                // Fields refreshed from the server get status 2, while fields the server no longer
                // sends keep the status 3 set by markCatalogForUpdate.
                fieldToSync.setStatus(2);
                Update update = new Update(Field.class).set(fieldToSync);
                update.execute(fieldObjectSet);

                fieldList.add(fieldToSync);
              }
              else//Datos nuevos
              {
                // For a new field the value list is saved first, so that the field is inserted
                // already pointing at the stored list.
                saveValueList(field.getValueList(), field);
                Insert insert = new  Insert().into(Field.class).values(field);
                insert.execute(fieldObjectSet);
                fieldList.add(field);
              }
            }
            catch (AdaFrameworkException e)
            {
              // Marking the catalogue again on failure puts status 3 back on rows already
              // refreshed to 2 earlier in this run.
              markCatalogForUpdate();

              e.printStackTrace();
              resultCode = ApplicationBase.getAppContext().getResources().getInteger(R.integer.config_result_code_sync_info_update_plague_field_error);
              return false;
            }
          }

          // Load thresholds from JSON
          if (plague.getThresholds() != null) {
            // Thresholds are replaced only when the server list is non-null; an empty list deletes
            // the plague's thresholds and adds none, and a null list leaves them untouched.
            ObjectSet<FieldThreshold> allFieldThresholds = ApplicationBase.getDataContext().fieldThresholdSet;
            try {
              // Delete old data
              List<Entity> entities = new Select().from(FieldThreshold.class)
                  .where("plague_id = " + plague.getId())
                  .execute(allFieldThresholds);
              if (entities != null && entities.isEmpty() == false)
                new Delete().from(FieldThreshold.class).where(entities).execute(allFieldThresholds);
            }
            catch (AdaFrameworkException e)
            {
              // Threshold errors are only printed, so they never make syncPlagues fail.
              e.printStackTrace();
            }

            // The shared set is emptied, then filled with only this plague's new thresholds before
            // save.
            allFieldThresholds.clear();

            if (plague.getThresholds().isEmpty() == false) {
              // Save new data for each threshold
              for (Plague.Threshold t : plague.getThresholds()) {
                // Each server threshold becomes one FieldThreshold row keyed by plague, crop and
                // field, with its values copied as they come.
                FieldThreshold ft = new FieldThreshold();
                ft.plagueId = plague.getId();
                ft.cropId = t.cropId;
                ft.fieldId = t.fieldId;
                ft.setValues(t.values);

                allFieldThresholds.add(ft);
              }

              try
              {
                allFieldThresholds.save();
              }
              catch (AdaFrameworkException e)
              {
                e.printStackTrace();
              }
            }
          }

          try
          {
            // Plague update or insert, matched by swofi_id in the same way as the fields.
            List<Entity> entities = new Select().from(Plague.class).where("swofi_id = " + plague.getId()).execute(plagueObjectSet);
            if (entities != null && entities.size() > 0)
            {
              Plague plagueToSync = (Plague) entities.get(0);
              plagueToSync.setName(plague.getName());
              plagueToSync.setStatus(2);
              plagueToSync.setFields(fieldList);
              Update update = new Update(Plague.class).set(plagueToSync);
              update.execute(plagueObjectSet);

              // The steps that follow use the stored row in place of the downloaded object.
              plague = plagueToSync;//Continua el proceso con la plaga nueva
            }
            else
            {
              plague.setFields(fieldList);
              Insert insert = new Insert().into(Plague.class).values(plague);
              insert.execute(plagueObjectSet);
            }
            // One PlagueField link is inserted per field, carrying that field's sort order.
            if (fieldList.size() > 0)
            {
              for (Field field: fieldList)
              {
                Insert insert = new Insert().into(PlagueField.class).values(new PlagueField(plague.getId(), field, field.getSortOrder()));
                insert.execute(plagueFieldObjectSet);
              }
            }
          }
          catch (AdaFrameworkException e)
          {
            markCatalogForUpdate();

            e.printStackTrace();
            resultCode = ApplicationBase.getAppContext().getResources().getInteger(R.integer.config_result_code_sync_info_update_plague_error);
            return false;
          }
        }
      }
      else
      {
        // An empty plague array is treated as a failure: no_plagues is reported and doInBackground
        // stops.
        resultCode = ApplicationBase.getAppContext().getResources().getInteger(R.integer.config_result_code_sync_info_no_plagues);
        return false;
      }
    }
    catch (Exception e)
    {
      // Any other exception, such as a null body or a missing user, is also reported as no_plagues
      // after the catalogue is marked again.
      markCatalogForUpdate();

      resultCode = ApplicationBase.getAppContext().getResources().getInteger(R.integer.config_result_code_sync_info_no_plagues);
      e.printStackTrace();
      return false;
    }
    return true;
  }

  /**
   * Fetches crops by GET and merges them in the same way as syncPlagues, then rebuilds each crop's
   * CropPlague links. Every plague a crop refers to must already be stored locally, so this step
   * depends on syncPlagues having run first. It returns false on a request failure, an empty list,
   * an unknown plague or a database error.
   */
  public final Boolean syncCrops()
  {
    String url;
    Crop[] cropArray;
    ObjectSet<Crop> cropObjectSet;
    ObjectSet<CropPlague> cropPlagueObjectSet;
    ObjectSet<Plague> plagueObjectSet;

    try
    {
      cropObjectSet = ApplicationBase.getDataContext().cropSet;
      plagueObjectSet = ApplicationBase.getDataContext().plagueSet;
      cropPlagueObjectSet = ApplicationBase.getDataContext().cropPlagueSet;

      User user = ApplicationBase.getCurrentUser();
      HttpBasicAuthentication httpBasicAuthentication = new HttpBasicAuthentication(user.getLogin(), user.getPassword());
      HttpHeaders httpHeaders = new HttpHeaders();
      httpHeaders.setAuthorization(httpBasicAuthentication);
      httpHeaders.setAccept(Collections.singletonList(MediaType.APPLICATION_JSON));
      httpHeaders.setAcceptEncoding(ContentCodingType.GZIP);

      RestTemplate restTemplate = new RestTemplate();
      restTemplate.getMessageConverters().add(DialogUtils.jsonConverter);

      HttpEntity<?> requestEntity = new HttpEntity<Object>(httpHeaders);

      url = ApplicationBase.getAppContext().getString(R.string.config_url_server) +
              ApplicationBase.getAppContext().getString(R.string.config_url_service_api) +
              ApplicationBase.getAppContext().getString(R.string.config_url_service_crops);

      try
      {
        ResponseEntity<Crop[]> response = restTemplate.exchange(url, HttpMethod.GET, requestEntity, Crop[].class);
        cropArray = response.getBody();
        cropCount = cropArray.length;
        // Crops and their links are given status 3 only once the response has arrived; the rows
        // updated below get status 2 again.
        markCropsForUpdate();
      }
      catch (RestClientException e)
      {
        e.printStackTrace();
        cropCount = 0;
        resultCode = ApplicationBase.getAppContext().getResources().getInteger(R.integer.config_result_code_sync_info_crops_request_error);
        return false;
      }

      if (cropCount > 0)
      {
        int i = 1;
        for (Crop crop : cropArray)
        {
          publishProgress(i++);

          try
          {
            List<Entity> entities = new Select().from(Crop.class).where("swofi_id = " + crop.getId()).execute(cropObjectSet);
            if (entities != null && entities.size() > 0)
            {
              Crop cropToSync = (Crop) entities.get(0);
              cropToSync.setName(crop.getName());
              cropToSync.setStatus(2);
              cropToSync.setGroup(crop.getGroup());
              cropToSync.setSpecies(crop.getSpecies());
              cropToSync.setSpeciesId(crop.getSpeciesId());
              cropToSync.setVariety(crop.getVariety());
              cropToSync.setVarietyId(crop.getVarietyId());
              cropToSync.setPlagues(crop.getPlagues());

              Update update = new Update(Crop.class).set(cropToSync);
              update.execute(cropObjectSet);

              // Delete old relation to plagues
              List<Entity> plagueEntities = new Select().from(CropPlague.class).where("crop_id = " + cropToSync.getId())
                  .execute(cropPlagueObjectSet);
              // For an existing crop, all of its old plague links are deleted here and then
              // inserted again below; a new crop has no links yet.
              if (plagueEntities != null)
                new Delete().from(CropPlague.class).where(plagueEntities).execute(cropPlagueObjectSet);

              crop = cropToSync;
            }
            else
            {
              crop.setPlagues(crop.getPlagues());

              Insert insert = new Insert().into(Crop.class).values(crop);
              insert.execute(cropObjectSet);
            }

            if (crop.getPlagues() != null && crop.getPlagues().size() > 0) {
              // The crop's plague ids go into an IN clause on swofi_id to load the matching local
              // plagues.
              List<Entity> plagueEntities = new Select().from(Plague.class).where("swofi_id IN (" + crop.getPlagueOrder() + ")").execute(plagueObjectSet);
              // Every referenced plague must exist locally. If the crop lists plagues 5, 9 and 12
              // but only 5 and 9 are stored, 2 differs from 3 and the crop fails with
              // crop_plague_undefined.
              if (plagueEntities != null && plagueEntities.size() == crop.getPlagues().size()) {

                for (Entity e : plagueEntities) {
                  Plague plague = (Plague)e;

                  // index is the plague's position in the crop's list, stored as the link order:
                  // for the list [9, 5], plague 5 gets index 1. The inner loop stops at the first
                  // matching id.
                  int index = 0;
                  for (Long id : crop.getPlagues()) {
                    if (id.longValue() == plague.getId()) {
                      // Save relation between crop and plague
                      Insert insert = new Insert().into(CropPlague.class)
                          .values(new CropPlague(crop.getId(), plague, Integer.valueOf(index)));
                      insert.execute(cropPlagueObjectSet);
                      break;
                    }
                    index++;
                  }
                }
              }
              else
              {
                // The crops are marked again before returning, so rows already refreshed in this
                // run go back to status 3.
                markCropsForUpdate();
                resultCode = ApplicationBase.getAppContext().getResources().getInteger(R.integer.config_result_code_sync_info_crop_plague_undefined);
                return false;
              }
            }
          }
          catch (AdaFrameworkException e)
          {
            markCropsForUpdate();
            resultCode = ApplicationBase.getAppContext().getResources().getInteger(R.integer.config_result_code_sync_info_update_crop);
            e.printStackTrace();
            return false;
          }
        }
      }
      else
      {
        // An empty crop array is a failure, reported as no_crops.
        resultCode = ApplicationBase.getAppContext().getResources().getInteger(R.integer.config_result_code_sync_info_no_crops);
        return false;
      }
    }
    catch (Exception e)
    {
      markCropsForUpdate();

      e.printStackTrace();
      resultCode = ApplicationBase.getAppContext().getResources().getInteger(R.integer.config_result_code_sync_info_crop_generic_error);
      return false;
    }
    return true;
  }

  /**
   * Fetches plots with a method and URL chosen by the filter fields, deletes the old plots, then
   * updates or inserts each downloaded plot and rebuilds its PlotPlague links. restart is passed
   * to deleteOldPlots: true removes every plot, false only those with swofi_id above 0. Unlike
   * plagues and crops, an empty list still returns true. On failure, deleteOldPlots(false) removes
   * the plots already merged in this run.
   */
  public Boolean syncPlots(boolean restart)
  {
    try
    {
      String url;
      Plot[] plots;
      ObjectSet<Plot> plotObjectSet;//Para guardar las parcelas
      ObjectSet<Plague> plagueObjectSet;
      ObjectSet<PlotPlague> plotPlagueObjectSet;
      User user;

      plotObjectSet = ApplicationBase.getDataContext().plotSet;
      plagueObjectSet = ApplicationBase.getDataContext().plagueSet;
      plotPlagueObjectSet = ApplicationBase.getDataContext().plotPlagueSet;

      //Creamos el directorio que conterrà las imagenes si no existe
      File path = ApplicationBase.getAppContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES);
      // The MapImages folder under the app's external Pictures directory is created before any
      // image is downloaded into it.
      File dir1 = new File(path + "/MapImages");
      if(!dir1.exists())
        dir1.mkdirs();

      user = ApplicationBase.getCurrentUser();
      HttpBasicAuthentication httpBasicAuthentication = new HttpBasicAuthentication(user.getLogin(), user.getPassword());
      HttpHeaders httpHeaders = new HttpHeaders();
      httpHeaders.setAuthorization(httpBasicAuthentication);
      httpHeaders.setAccept(Collections.singletonList(MediaType.APPLICATION_JSON));
      httpHeaders.setAcceptEncoding(ContentCodingType.GZIP);

      RestTemplate restTemplate = new RestTemplate();
      restTemplate.getMessageConverters().add(DialogUtils.jsonConverter);

      url = buildPlotsUrl();

      try
      {
        // The body is filterValues when set, otherwise filterKeys; when both are null it is null
        // and getRequestMethod returns GET.
        HttpEntity<?> requestEntity = new HttpEntity<Object>(filterValues != null ? filterValues : filterKeys, httpHeaders);
        ResponseEntity<Plot[]> response = restTemplate.exchange(url, getRequestMethod(), requestEntity, Plot[].class);
        plots = response.getBody();
        plotCount = plots.length;

        // Old plots are deleted only after the new list has arrived, so a failed request keeps the
        // current plots.
        deleteOldPlots(restart);
      }
      catch (RestClientException e)
      {
        e.printStackTrace();
        plotCount = 0;
        resultCode = ApplicationBase.getAppContext().getResources().getInteger(R.integer.config_result_code_sync_info_plots_request_error);
        return false;
      }

      if (plotCount > 0)
      {
        // order becomes each plot's plotOrder and goes up only after a plot merges successfully; i
        // only drives the progress display.
        int order = 0;
        int i = 1;
        for (Plot plot : plots)
        {
          publishProgress(i++);

          MapImage mapImage = plot.getMapImage();
          // A plot without a map image is recorded by name but still merged, with its map image
          // set to null.
          if (mapImage == null)
          {
            plotsWithoutMapImage.add(plot.getName());
          }

          try
          {
            List<Entity> entities = new Select().from(Plot.class).where("swofi_id = " + plot.getId()).execute(plotObjectSet);
            Plot plotToSync;
            if (entities != null && entities.size() > 0)//Datos existentes
            {
              plotToSync = (Plot) entities.get(0);
              plotToSync.setName(plot.getName());
              plotToSync.setCropId(plot.getCropId());
              plotToSync.setPacCode(plot.getPacCode());
              plotToSync.setPlagues(plot.getPlagues());
              plotToSync.setPlagueFields(plot.getPlagueFields());
              plotToSync.setDescription(plot.getDescription());
              // The server location is applied only while modified is 0, so a location changed on
              // the device is kept.
              if (plotToSync.getModified() == 0)//Sin datos locales
              {
                plotToSync.setModified(0);
                plotToSync.setLocation(plot.getLocation());
              }

              // A restored assignment also sets modified to 1. Without one, assigned_to goes back
              // to 0 while modified keeps its stored value.
              if (plotAssignments.containsKey(plot.getId()))
              {
                plotToSync.setAssignedTo(plotAssignments.get(plot.getId()));
                plotToSync.setModified(1);
              }
              else
              {
                plotToSync.setAssignedTo((long)0);
              }

              // The server flags pass through isPlotEditable and isCreationEnabled, which are not
              // final, so a subclass can change them.
              plotToSync.setEditable(isPlotEditable(plot));
              plotToSync.setEnableCreation(isCreationEnabled(plot));
              plotToSync.setNotProspectedPlagueList(null);
              plotToSync.setPlotCategory(plot.getPlotCategory());
              // measured is 1 only if a local measurement with a negative id points at this plot.
              plotToSync.setMeasured(measuredPlotIds.contains(plot.getId()) ? 1 : 0);
              // downloadMapImage returns null for a null input or a database error, and the plot
              // then stores no map image.
              MapImage img = downloadMapImage(mapImage, "Plot", plotToSync.getName());
              if (img != null)
                plotToSync.setMapImage(img);
              else
                plotToSync.setMapImage(null);
              plotToSync.setStatus(2);
              plotToSync.setPlotOrder(order);
              plotToSync.setPois(plot.getPois());
              plotToSync.setGeometry(plot.getGeometry());

              //Generar el nombre del municipio
              if (plotToSync.municipalityFilterName == null || plotToSync.municipalityFilterName.isEmpty())
                plotToSync.municipalityFilterName = getMunicipalityName(plotToSync.pacCode);

              // Add entity filter id
              plotToSync.entityFilterId = plot.entityFilterId;

              // Both helpers ignore nulls and duplicates, so the lists end up with one entry per
              // distinct value.
              addMunicipalityFilter(plotToSync.municipalityFilterName);
              addEntityFilterId(plotToSync.entityFilterId);

              Update update = new Update(Plot.class).set(plotToSync);
              update.execute(plotObjectSet);

              plot = plotToSync;//Continua el proceso con la parcela nueva

              //Delete old plot plagues
              List<Entity> plotPlagueEntities = new Select().from(PlotPlague.class).where("plot_id = " + plotToSync.getId()).execute(plotPlagueObjectSet);
              if (plotPlagueEntities != null)
                new Delete().from(PlotPlague.class).where(plotPlagueEntities).execute(plotPlagueObjectSet);
            }
            else//Datos nuevos
            {
              MapImage img = downloadMapImage(mapImage, "Plot", plot.getName());
              if (img != null)
                plot.setMapImage(img);
              else
                plot.setMapImage(null);

              plot.setPlagues(plot.getPlagues());
              plot.setPlagueFields(plot.getPlagueFields());

              if (plotAssignments.containsKey(plot.getId()))
              {
                plot.setAssignedTo(plotAssignments.get(plot.getId()));
                plot.setModified(1);
              }
              else
              {
                plot.setAssignedTo((long)0);
                // A plot without a local assignment starts unmodified with assigned_to 0.
                plot.setModified(0);
              }
              plot.setPointMoved(0);
              plot.setNotProspectedPlagueList(null);

              plot.setPlotCategory(plot.getPlotCategory());
              int is_measured = 0;
              if (measuredPlotIds.contains(plot.getId()))
                is_measured = 1;
              plot.setMeasured(is_measured);
              plot.setPlotOrder(order);
              plot.setDescription(plot.getDescription());
              plot.setPois(plot.getPois());
              plot.setGeometry(plot.getGeometry());

              //Generar el nombre del municipio
              String municipality;
              municipality = getMunicipalityName(plot.pacCode);
              plot.municipalityFilterName = municipality;

              addMunicipalityFilter(municipality);
              addEntityFilterId(plot.entityFilterId);

              Insert insert = new Insert().into(Plot.class).values(plot);
              insert.execute(plotObjectSet);
            }

            if (plot.getPlagues() != null && plot.getPlagues().size() > 0)
            {
              // Same rule as for crops: every listed plague must exist locally, or the plot fails
              // with plot_plague_undefined.
              List<Entity> plagueEntities = new Select().from(Plague.class).where("swofi_id IN (" + plot.getPlagueOrder() + ")").execute(plagueObjectSet);
              if (plagueEntities != null && plagueEntities.size() == plot.getPlagues().size())
              {
                for (Entity e : plagueEntities)
                {
                  Plague plague = (Plague)e;

                  int index = 0;
                  for (Long id : plot.getPlagues())
                  {
                    if (id.longValue() == plague.getId())
                    {
                      // Save relation between plot and plague
                      Insert insert = new Insert().into(PlotPlague.class)
                              .values(new PlotPlague(plot.getId(), plague, Integer.valueOf(index)));
                      insert.execute(plotPlagueObjectSet);
                      break;
                    }
                    index++;
                  }
                }
              }
              else
              {
                // deleteOldPlots(false) removes every plot with swofi_id above 0 and its links,
                // undoing the plots merged in this run.
                deleteOldPlots(false);

                resultCode = ApplicationBase.getAppContext().getResources().getInteger(R.integer.config_result_code_sync_info_plot_plague_undefined);
                return false;
              }
            }
          }
          catch (AdaFrameworkException e)
          {
            deleteOldPlots(false);

            e.printStackTrace();
            resultCode = ApplicationBase.getAppContext().getResources().getInteger(R.integer.config_result_code_sync_info_update_plot);
            return false;
          }

          // Only reached after a successful merge, so syncedPlotIds lists exactly the merged
          // plots, in server order.
          syncedPlotIds.add(plot.getId());
          order++;
        }
      }

      return true;
    }
    catch (Exception e)
    {
      deleteOldPlots(false);

      e.printStackTrace();
      resultCode = ApplicationBase.getAppContext().getResources().getInteger(R.integer.config_result_code_sync_info_plot_generic_error);
      return false;
    }
  }

  /**
   * Uses POST whenever either filter list is non-null, even when it is empty, to match the request
   * body built in syncPlots; otherwise GET.
   */
  public HttpMethod getRequestMethod()
  {
    HttpMethod method = HttpMethod.GET;

    Boolean usingFilter = (filterKeys != null || filterValues != null);

    if (usingFilter)
      method = HttpMethod.POST;

    return method;
  }

  /**
   * Builds server + API + plots path and adds a filter suffix: filter_by_criteria when
   * filterValues is set, filter_by when only filterKeys is set, and no suffix without filters.
   */
  public String buildPlotsUrl()
  {
    String url = ApplicationBase.getAppContext().getString(R.string.config_url_server) +
            ApplicationBase.getAppContext().getString(R.string.config_url_service_api) +
            ApplicationBase.getAppContext().getString(R.string.config_url_service_plots);

    Boolean usingFilter = (filterKeys != null || filterValues != null);

    String filter = "";

    if (usingFilter)
    {
      boolean addValues = (filterValues != null);

      int resId = addValues ? R.string.config_url_service_plots_filter_by_criteria : R.string.config_url_service_plots_filter_by;

      filter = ApplicationBase.getAppContext().getString(resId);
    }

    return url + filter;
  }

  /**
   * Runs on the UI thread with the result of doInBackground. It copies the result code and the
   * report lists to the owning SynchronizeBase activity and, unless a back press is pending,
   * starts a SyncCompletionTask for the synced plot ids. Entity criteria take priority over
   * municipality filters when the completion task is set up.
   */
  @Override
  public void onPostExecute(Boolean result)
  {
    Boolean plotOk = result;

    if (!plotOk)
    {
      ApplicationBase.getAppContext().getResources().getInteger(R.integer.config_sync_result_code_error_backup_data_base);
    }

    // Throws ClassCastException if the concrete task is not a MeasurementProgressTask.
    MeasurementProgressTask task = (MeasurementProgressTask) this;
    SynchronizeBase activity = task.synchronizer;
    // The result code is copied even when the sync is reported as cancelled.
    activity.routesResultCode = task.resultCode;
    if (activity.backPressPending)
    {
      activity.showCanceled(activity.getString(R.string.sync_canceled_routes));
    }
    else
    {
      // routesOk is only ever cleared here, never set to true.
      if (!plotOk)
        task.synchronizer.routesOk = false;

      SynchronizeBase syncActivity = task.synchronizer;
      syncActivity.noPoiRoutes = task.routesWithoutPlots;
      syncActivity.noGeomRoutes = task.routesWithoutGeometry;
      syncActivity.noMapRoutes = task.routesWithoutMapImage;
      syncActivity.noMapControlPoints = task.plotsWithoutMapImage;
      syncActivity.itemIds = task.syncedPlotIds;
      Measurement[] measurements = task.measurements;
      SyncCompletionTask completionTask = new SyncCompletionTask(syncActivity, syncActivity.progressBar, syncActivity.progressTitleView, syncActivity.progressMessageView, measurements);
      List<String> criteriaList = syncActivity.entityKeys;
      // Entity keys are checked first; municipality filters apply only when there are no entity
      // keys, and with neither the completion task runs without a filter.
      if (criteriaList != null && !criteriaList.isEmpty())
      {
        completionTask.criteriaKeys = syncActivity.selectedEntities;
        completionTask.criteriaValues = syncActivity.selectedEntityIds;
      }
      else
      {
        List<String> filterList = syncActivity.municipalityCodes;
        if (filterList != null && !filterList.isEmpty())
        {
          completionTask.plotFilterKeys = syncActivity.selectedMunicipalities;
          completionTask.plotFilterValues = syncActivity.selectedMunicipalityNames;
        }
      }
      // The array has exactly the list's size, so toArray fills this array instead of allocating a
      // new one.
      Long[] plotIds = new Long[syncActivity.itemIds.size()];
      completionTask.execute(syncActivity.itemIds.toArray(plotIds));
    }
  }

  /**
   * Shows an indeterminate bar and the downloading texts before doInBackground starts.
   */
  @Override
  public void onPreExecute()
  {
    progressBar.setIndeterminate(true);
    statusText.setText(ApplicationBase.getAppContext().getString(R.string.sync_data));
    detailText.setText(ApplicationBase.getAppContext().getString(R.string.sync_data_downloading));
  }

  /**
   * -1 shows the phase's downloading text with an indeterminate bar; any other value i shows i of
   * the phase total. For example, PLOTS with i = 4 and plotCount = 20 sets max 20 and progress 4.
   */
  @Override
  public void onProgressUpdate(Integer... values)
  {
    int i = values[0];

    if (phase == SyncPhase.PLAGUES)
    {
      if (i == -1)
      {
        detailText.setText(ApplicationBase.getAppContext().getString(R.string.sync_plagues_downloading));
        progressBar.setIndeterminate(true);
      }
      else
      {
        // Both numbers are turned into strings before they are put into the format string.
        detailText.setText(String.format(ApplicationBase.getAppContext().getString(R.string.sync_plagues_downloading_data), i + "", plagueCount + ""));
        progressBar.setIndeterminate(false);
        progressBar.setMax(plagueCount);
        progressBar.setProgress(i);
      }
    }

    if (phase == SyncPhase.CROPS)
    {
      if (i == -1)
      {
        detailText.setText(ApplicationBase.getAppContext().getString(R.string.sync_crops_downloading));
        progressBar.setIndeterminate(true);
      }
      else
      {
        detailText.setText(String.format(ApplicationBase.getAppContext().getString(R.string.sync_crops_downloading_data), i + "", cropCount + ""));
        progressBar.setIndeterminate(false);
        progressBar.setMax(cropCount);
        progressBar.setProgress(i);
      }
    }

    if (phase == SyncPhase.PLOTS)
    {
      if (i == -1)
      {
        detailText.setText(ApplicationBase.getAppContext().getString(R.string.sync_plots_downloading));
        progressBar.setIndeterminate(true);
      }
      else
      {
        detailText.setText(String.format(ApplicationBase.getAppContext().getString(R.string.sync_plots_downloading_data), i + "", plotCount + ""));
        progressBar.setIndeterminate(false);
        progressBar.setMax(plotCount);
        progressBar.setProgress(i);
      }
    }

    if (phase == SyncPhase.ROUTES)
    {
      if (i == -1)
      {
        detailText.setText(ApplicationBase.getAppContext().getString(R.string.sync_routes_downloading));
        progressBar.setIndeterminate(true);
      }
      else
      {
        detailText.setText(String.format(ApplicationBase.getAppContext().getString(R.string.sync_routes_downloading_data), i + "", routeCount + ""));
        progressBar.setIndeterminate(false);
        progressBar.setMax(routeCount);
        progressBar.setProgress(i);
      }
    }
  }

  /**
   * Creates every report list and id list up front so the add calls never see null; the filter
   * lists, syncData and the two filter-name lists stay null until set or first used.
   */
  public SyncBaseTask(ProgressBar progressBar, TextView statusText, TextView detailText)
  {
    super();

    this.progressBar = progressBar;
    this.statusText = statusText;
    this.detailText = detailText;

    routesWithoutPlots = new ArrayList<String>();
    routesWithoutGeometry = new ArrayList<String>();
    routesWithoutMapImage = new ArrayList<String>();
    plotsWithoutMapImage = new ArrayList<String>();
    pendingImageIds = "";

    syncedPlotIds = new ArrayList<Long>();
    measuredPlotIds = new ArrayList<Long>();

    routeCount = 0;
    plagueCount = 0;
    cropCount = 0;
    plotCount = 0;

    plotAssignments = new HashMap<Long, Long>();

    resultCode = ApplicationBase.getAppContext().getResources().getInteger(R.integer.config_result_code_ok);
  }

  /**
   * Returns the MapImage row for the given server image, or null if the input is null or a
   * database call fails. An existing row is downloaded again when the server's modification date
   * is later, or when it has a non-blank url but no bitmap yet; a new row is always inserted. A
   * failed download is only logged through logImageError, and the row is still saved without its
   * bitmap.
   */
  public MapImage downloadMapImage(MapImage mapImage, String objectType, String objectName)
  {
    if (mapImage == null) return null;

    try
    {
      // When no name is given, the image's own name is used, or an empty string if that is null
      // too.
      if (objectName == null)
        objectName = (mapImage.getName() != null ? mapImage.getName() : "");
      // Collect swofi ids of images from Map Service to delete old files no longer used
      pendingImageIds += mapImage.getId() + " ";

      List<Entity> entities;
      ObjectSet<MapImage> mapImageObjectSet = ApplicationBase.getDataContext().mapImageSet;

      //Cargamos parametros de autentificación
      User user = ApplicationBase.getCurrentUser();
      HttpBasicAuthentication httpBasicAuthentication = new HttpBasicAuthentication(user.getLogin(), user.getPassword());

      //Creamos el directorio que conterrà las imagenes si no existe
      File path = ApplicationBase.getAppContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES);
      File dir1 = new File(path + "/MapImages");
      if(!dir1.exists())
        dir1.mkdirs();

      entities = new Select().from(MapImage.class).where("swofi_id = " + mapImage.getId()).execute(mapImageObjectSet);//Datos existentes

      if (entities != null && entities.size() > 0)
      {
        MapImage storedImage = (MapImage)entities.get(0);
        boolean downloadImage = false;

        if (storedImage != null)
        {
          // A later server date replaces the old file: the old bitmap file is deleted, the
          // metadata is copied, and the path becomes <id>.jpg in MapImages.
          if (mapImage.getModDate().after(storedImage.getModDate()))
          {
            downloadImage = true;

            storedImage.setModificationDate(mapImage.getModificationDate());
            storedImage.deleteBitmapFile();
            storedImage.setId(mapImage.getId());
            storedImage.setName(mapImage.getName());
            storedImage.setUrl(mapImage.getUrl());
            storedImage.setBoundingGeometry(mapImage.getBoundingGeometry());
            storedImage.setPath(new File(dir1, mapImage.getId() + ".jpg").getAbsolutePath());
            storedImage.setStatus(2);
          }
          else
          {
            // With no newer date, the image is fetched only when the stored url is not blank and
            // no bitmap is loaded; the request itself uses the url from the server object.
            String url = storedImage.getUrl();
            // Tiene url pero aún no tiene la imagen
            if (url != null && !"".equals(url.trim()) && storedImage.getBitmap() == null)
            {
              downloadImage = true;
            }
          }
        }

        if (downloadImage)
        {
          try
          {
            HttpEntity<?> requestEntity;
            HttpHeaders headers = new HttpHeaders();
            headers.setAuthorization(httpBasicAuthentication);
            headers.setAcceptEncoding(ContentCodingType.GZIP);

            requestEntity = new HttpEntity<>(headers);
            RestTemplate restTemplate = new RestTemplate();
            restTemplate.getMessageConverters().add(new ByteArrayHttpMessageConverter());
            // ByteArrayHttpMessageConverter lets the body be read as raw bytes.
            ResponseEntity<byte[]> response = restTemplate.exchange(mapImage.getUrl(), HttpMethod.GET, requestEntity, byte[].class);
            byte[] bytes = response.getBody();
            // BitmapFactory.decodeByteArray returns null for bytes it cannot decode; a null body
            // throws here and is handled by the catch below.
            Bitmap b = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            storedImage.setHeight(mapImage.getHeight());
            storedImage.setWidth(mapImage.getWidth());
            storedImage.setBitmap(b);
            storedImage.setStatus(2);
          }
          catch (Exception e)
          {
            e.printStackTrace();
            logImageError(objectType, mapImage.getId(), objectName);
          }
        }

        // The stored row is written back whether or not a download ran or succeeded.
        Update update = new Update(MapImage.class).set(storedImage);
        update.execute(mapImageObjectSet);

        mapImage = storedImage;
      }
      else
      {
        // The file path is set from the server id before the download.
        mapImage.setPath(new File(dir1, mapImage.getId() + ".jpg").getAbsolutePath());
        mapImage.setModificationDate(mapImage.getModificationDate());
        mapImage.setBoundingGeometry(mapImage.getBoundingGeometry());

        try
        {
          HttpEntity<?> requestEntity;
          HttpHeaders headers = new HttpHeaders();
          headers.setAuthorization(httpBasicAuthentication);
          headers.setAcceptEncoding(ContentCodingType.GZIP);
          requestEntity = new HttpEntity<>(headers);

          RestTemplate restTemplate = new RestTemplate();
          restTemplate.getMessageConverters().add(new ByteArrayHttpMessageConverter());
          ResponseEntity<byte[]> response = restTemplate.exchange(mapImage.getUrl(), HttpMethod.GET, requestEntity, byte[].class);
          byte[] bytes = response.getBody();
          Bitmap b = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
          mapImage.setBitmap(b);
        }
        catch (Exception e)
        {
          e.printStackTrace();
          logImageError(objectType, mapImage.getId(), objectName);
        }

        // The row is inserted even if the download failed, so a later run takes the existing-row
        // branch for it.
        Insert insert = new Insert().into(MapImage.class).values(mapImage);
        insert.execute(mapImageObjectSet);
      }

      return mapImage;
    }
    catch (AdaFrameworkException e)
    {
      e.printStackTrace();
      return null;
    }
  }

  /**
   * Turns a PAC code into a municipality name: the code is split on ':', the first two parts are
   * joined with '-' and the result is looked up in syncData's municipalities map. "08:123:4:56"
   * gives the key "08-123". Returns null for a null or empty code, fewer than two parts, missing
   * sync data, or a key not in the map.
   */
  public String getMunicipalityName(String pacCode)
  {
    String filter = null;
    String municipalityName = null;

    // Generar el nombre del municipio
    if (pacCode != null && !pacCode.isEmpty()) {
      String pac[] = pacCode.split(":");
      if (pac != null && pac.length > 1)
        filter = pac[0] + "-" + pac[1];
    }

    if (filter != null && filter.isEmpty() == false)
    {
      if (syncData != null && syncData.getMunicipalitiesMap() != null)
        municipalityName = syncData.getMunicipalitiesMap().get(filter);
    }

    return municipalityName;
  }

  /**
   * Adds a non-empty name to municipalityFilterNames, creating the list on first use and skipping
   * names already present.
   */
  public void addMunicipalityFilter(String municipalityName)
  {
    if (municipalityName != null && municipalityName.isEmpty() == false)
    {
      if (municipalityFilterNames == null)
        municipalityFilterNames = new ArrayList<String>();
      else if (municipalityFilterNames.contains(municipalityName))
        return;

      municipalityFilterNames.add(municipalityName);
    }
  }

  /**
   * Adds a non-null id to entityFilterIds, creating the list on first use and skipping ids already
   * present.
   */
  public void addEntityFilterId(Long entityFilterId)
  {
    if (entityFilterId != null)
    {
      if (entityFilterIds == null)
        entityFilterIds = new ArrayList<Long>();
      else if (entityFilterIds.contains(entityFilterId))
        return;

      entityFilterIds.add(entityFilterId);
    }
  }

  /**
   * Deletes every MapImage row whose swofi_id is not in the comma-separated excludeSwofiIds, or
   * every row when it is null, and first deletes the bitmap files when asked. If the select fails,
   * entities stays null and nothing is deleted.
   */
  public final void deleteStaleMapImages(String excludeSwofiIds, boolean deleteBitmapFiles)
  {
    Delete delete;
    List<Entity> entities = null;
    ObjectSet<MapImage> mapImageObjectSet = ApplicationBase.getDataContext().mapImageSet;

    try
    {
      if (excludeSwofiIds == null)
        entities = new Select().from(MapImage.class).execute(mapImageObjectSet);
      else
        entities = new Select().from(MapImage.class).where("swofi_id NOT IN (" + excludeSwofiIds + ")").execute(mapImageObjectSet);
    }
    catch (AdaFrameworkException e)
    {
      e.printStackTrace();
    }

    if (entities != null)
    {
      if (deleteBitmapFiles)
      {
        for (Entity e : entities)
        {
          MapImage mapImage = (MapImage)e;
          if (mapImage != null)
            mapImage.deleteBitmapFile();
        }
      }
      delete = new Delete().from(MapImage.class).where(entities);
      try
      {
        delete.execute(mapImageObjectSet);
      }
      catch (AdaFrameworkException e)
      {
        e.printStackTrace();
      }
    }
  }

  /**
   * Checks whether the stored plagues belong to another user and resets the local data if they do,
   * then runs plagues, crops and plots in turn and, if all three succeed, fetches and merges
   * routes. After the routes it hides or deletes routes the server no longer sends, deletes unused
   * map images, stores the new sequence id and saves the sync filters. Returns true only on that
   * full path.
   */
  @Override
  public Boolean doInBackground(Void... params)
  {
    String url;

    ObjectSet<Plot> plotObjectSet;//Para guardar las parcelas
    ObjectSet<Route> routeObjectSet;//Para guardar las rutas

    User user;

    // Sync data for the current login is loaded only if it has not been set on the task already.
    if (syncData == null)
      syncData = ApplicationBase.getDataContext().getCurrentSynchronizationData(ApplicationBase.getCurrentUser().getLogin());

    //Creamos el directorio que conterrà las imagenes si no existe
    File path = ApplicationBase.getAppContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES);
    File dir1 = new File(path + "/MapImages");
    if(!dir1.exists())
      dir1.mkdirs();

    // Route URL made of server, API and routes path, with the device identifier added as the
    // deviceId query parameter.
    url = ApplicationBase.getAppContext().getString(R.string.config_url_server) +
            ApplicationBase.getAppContext().getString(R.string.config_url_service_api) +
            ApplicationBase.getAppContext().getString(R.string.config_url_service_routes);

    //Añadimos el deviceId
    url += "?deviceId=" + ApplicationBase.getDeviceIdentifier();

    user = ApplicationBase.getCurrentUser();

    //Autentificación
    HttpBasicAuthentication httpBasicAuthentication = new HttpBasicAuthentication(user.getLogin(), user.getPassword());
    HttpHeaders httpHeaders = new HttpHeaders();
    httpHeaders.setAuthorization(httpBasicAuthentication);
    httpHeaders.setAccept(Collections.singletonList(MediaType.APPLICATION_JSON));
    httpHeaders.setAcceptEncoding(ContentCodingType.GZIP);
    HttpEntity<?> requestEntity = new HttpEntity<Object>(httpHeaders);

    Route[] routes = null;

    //Preparamos RestTemplate para analizar Json
    RestTemplate restTemplate = new RestTemplate();
    // -1 is passed to setSequenceId at the end unless findLowestLocalId finds lower local ids.
    Long lowId = -1l;
    restTemplate.getMessageConverters().add(DialogUtils.jsonConverter);

    // Check if current data belongs to a new user
    boolean resetNewData = false;
    List<Entity> entities = null;
    try
    {
      // The login stored on the first plague row is compared with the current login; with no
      // stored plagues there is no reset.
      entities = new Select().from(Plague.class).execute(ApplicationBase.getDataContext().plagueSet);
    } catch (AdaFrameworkException e) {
      e.printStackTrace();
    }
    if (entities != null && entities.size() > 0) {
      Plague p = (Plague)entities.get(0);
      String newUser = p.getUserName();
      if (user.getLogin().compareTo(newUser) != 0)
        resetNewData = true;  // Different user: resets Plots, Routes, Measurements
    }

    routeObjectSet = ApplicationBase.getDataContext().routeSet;
    plotObjectSet = ApplicationBase.getDataContext().plotSet;

    // For the same user, findLowestLocalId records assignments, measured plots and the lowest id
    // before syncPlots deletes plots. After a reset those records stay empty and lowId stays -1.
    if (!resetNewData)
      lowId = findLowestLocalId();
    else
      resetMeasurements(true);

    // phase must be set before publishProgress, because onProgressUpdate reads it to choose the
    // text and the count.
    phase = SyncPhase.PLAGUES;
    publishProgress(-1);
    if (syncPlagues())
    {
      phase = SyncPhase.CROPS;
      publishProgress(-1);
      if (syncCrops())
      {
        phase = SyncPhase.PLOTS;
        publishProgress(-1);
        if (syncPlots(false))
        {
          phase = SyncPhase.ROUTES;
          publishProgress(-1);

          try
          {
            // Any exception while fetching routes returns false at once, leaving the plots just
            // merged in place.
            ResponseEntity<Route[]> response = restTemplate.exchange(url, HttpMethod.GET, requestEntity, Route[].class);
            routes = response.getBody();
            routeCount = routes.length;
          }
          catch (Exception e)
          {
            e.printStackTrace();
            resultCode = ApplicationBase.getAppContext().getResources().getInteger(R.integer.config_result_code_sync_info_routes_request_error);
            return false;
          }

          String plotIds = "";

          if (routeCount > 0)
          {
            ArrayList<Plot> plots = new ArrayList<Plot>();
            int i = 1;
            for (Route route : routes)
            {
              publishProgress(i++);

              //Ruta sin parcelas no necesaria
              if (route.getPlots().size() >= 1)
              {
                // A route without geometry is only reported and is still stored.
                if (route.geometry == null || route.geometry.getCoordinates() == null || route.geometry.getCoordinates().size() == 0)
                  routesWithoutGeometry.add(route.getName());

                MapImage mapImage = route.getMapImage();
                if (mapImage == null)
                  routesWithoutMapImage.add(route.getName());

                plots.clear();

                // A List's toString gives "[3, 7, 9]"; removing the brackets and replacing the
                // commas gives "3  7  9", which is stored as the plot order.
                final StringBuilder toto = new StringBuilder(route.getPlots().toString());
                try
                {
                  //La plotOrder viene con [], hemos de tratar la cadena
                  route.setPlotOrder(toto.substring(1, toto.length() - 1).replaceAll(",", " "));

                  // Loads the local plots whose swofi_id is in the route's plot list.
                  entities = findRoutePlots(route);
                  if (entities != null && entities.size() > 0)
                  {
                    for (Entity p : entities)
                    {
                      Plot plot = (Plot)p;
                      plots.add(plot);
                    }
                  }

                  entities = new Select().from(Route.class).where("swofi_id = " + route.getId()).execute(routeObjectSet);//Datos existentes
                  if (entities != null && entities.size() > 0)
                  {
                    Route routeToSync;
                    routeToSync = (Route) entities.get(0);

                    // Every route in the response becomes visible again; routes missing from the
                    // response get hidden 1 further down.
                    routeToSync.setHiddenRoute(0);//Las revisaremos más abajo
                    routeToSync.setName(route.getName());
                    routeToSync.setDescription(route.getDescription());
                    routeToSync.setModificationDate(route.getModificationDate());
                    routeToSync.setGeometry(route.getGeometry());
                    routeToSync.setEditable(route.getEditable());
                    routeToSync.setEnableCreation(route.getEnableCreation());

                    //Sincronizamos nuevas plots
                    try
                    {
                      // Plots assigned locally to this route are added to its plot ids and element
                      // list and appended to the order, so "3 7" plus assigned plot 15 becomes "3
                      // 7 15".
                      entities = getAssignedPlots(route);
                      if (entities != null && entities.size() > 0)
                      {
                        List<Long> listPlots = route.getPlots();
                        String plotsOrder = route.getPlotOrder();
                        for (Entity p : entities)
                        {
                          Plot plot = (Plot)p;
                          plots.add(plot);
                          listPlots.add(plot.getId());//Actualizamos el nuevo order
                          plotsOrder = plotsOrder + (plotsOrder.compareTo("") != 0 ? " " : "") + plot.getId();
                        }
                        routeToSync.setPlots(listPlots);
                        routeToSync.setPlotElementList(plots);
                        routeToSync.setPlotOrder(plotsOrder.trim());
                      }
                      else
                      {
                        routeToSync.setPlots(route.getPlots());
                        routeToSync.setPlotElementList(plots);
                        routeToSync.setPlotOrder(route.getPlotOrder().trim());
                      }
                    }
                    catch (AdaFrameworkException e)
                    {
                      // If the assigned-plot query fails, the server's plot list and order are
                      // used and the element list is left as it was.
                      routeToSync.setPlots(route.getPlots());
                      routeToSync.setPlotOrder(route.getPlotOrder().trim());
                      e.printStackTrace();
                    }
                    try
                    {
                      MapImage mapImg = downloadMapImage(mapImage, "Route", routeToSync.getName());
                      if (mapImg != null)
                        routeToSync.setMapImage(mapImg);
                      else
                        routeToSync.setMapImage(null);

                      //Contemplar el caso de rutas ya modificadas
                      if (routeToSync.getModified() == 1 && (routeToSync.getPlotsToDelete() != null && routeToSync.getPlotsToDelete().compareTo("") != 0))
                      {
                        String plotsToDelete = " " + routeToSync.getPlotsToDelete() + " ";
                        List<Long> updatePlotElements = new ArrayList<Long>();
                        List<Plot> plotElements = routeToSync.getPlotElementList();
                        List<Plot> updatePlots = new ArrayList<Plot>();
                        String updatePlotOrder = "";

                        for (Plot plot : plotElements)
                        {
                          int existPlot = plotsToDelete.indexOf(" " + plot.getId() + " ");
                          if (existPlot == -1)
                          {
                            updatePlots.add(plot);
                            updatePlotElements.add(plot.getId());
                          }
                        }

                        routeToSync.setPlots(updatePlotElements);
                        routeToSync.setPlotElementList(updatePlots);

                        String[] plotOrderSplit = routeToSync.getPlotOrder().split(" ");
                        for (String s : plotOrderSplit)
                        {
                          int existPlot = plotsToDelete.indexOf(" " + s + " ");
                          if (existPlot == -1)
                            updatePlotOrder += (updatePlotOrder.compareTo("") != 0 ? " " : "") + s;
                        }

                        routeToSync.setPlotOrder(updatePlotOrder.trim());
                      }
                      routeToSync.setStatus(2);

                      Update update = new Update(Route.class).set(routeToSync);
                      update.execute(routeObjectSet);
                    }
                    catch (AdaFrameworkException e)
                    {
                      e.printStackTrace();
                      resultCode = ApplicationBase.getAppContext().getResources().getInteger(R.integer.config_result_code_sync_info_updating_routes);
                      return false;
                    }
                  }
                  else
                  {
                    // A new route is stored visible, with its map image and the local plots found
                    // above.
                    MapImage mapImg = downloadMapImage(mapImage, "Route", route.getName());
                    if (mapImg != null)
                      route.setMapImage(mapImg);
                    else
                      route.setMapImage(null);

                    route.setPlotElementList(plots);
                    route.setHiddenRoute(0);
                    Insert insert = new Insert().into(Route.class).values(route);
                    insert.execute(routeObjectSet);
                  }
                }
                catch (AdaFrameworkException e)
                {
                  e.printStackTrace();
                  resultCode = ApplicationBase.getAppContext().getResources().getInteger(R.integer.config_result_code_sync_info_updating_routes);
                  return false;
                }
              }
              else
                routesWithoutPlots.add(route.getName());//Añadir a Rutas aisladas
            }
          }

          String routeIds = "";

          // Ids of the synchronized Routes
          for (int i = 0; i < routeCount; i++)
          {
            if (i != 0)
              routeIds = routeIds + ",";

            routeIds = routeIds + routes[i].getId();
          }

          try
          {
            // Find Routes that are missing on the new synchronized data
            entities = new Select().from(Route.class).where("swofi_id NOT IN (" + routeIds + ")").execute(routeObjectSet);
            // Delete found Routes
            Delete delete;
            Route route;
            MapImage dummyBitmap;
            // Missing routes with modified 0 are deleted together with their map files; modified
            // ones are kept but hidden, so their local data survives.
            if (entities != null && entities.size() > 0)
            {
              List<Entity> routesToDelete = new ArrayList<Entity>();
              for (Entity e : entities)
              {
                route = (Route)e;
                if (route != null)
                {
                  if (route.getModified() == 0)//Sin datos locales - se elimina
                  {
                    routesToDelete.add(e);
                    dummyBitmap = route.getMapImage();
                    if (dummyBitmap != null)
                      dummyBitmap.deleteBitmapFile();
                  }
                  else//con datos locales - se ponen a ocultas
                  {
                    route.setHiddenRoute(1);
                    route.setStatus(2);
                    Update update = new Update(Route.class).set(route);
                    update.execute(routeObjectSet);
                  }
                }
              }
              //Se borran solamente las que no hay datos locales
              delete = new Delete().from(Route.class).where(routesToDelete);
              delete.execute(routeObjectSet);
            }
          }
          catch (AdaFrameworkException e)
          {
            e.printStackTrace();
          }

          try {
            entities = new Select().from(Route.class).where("hidden = 1").execute(routeObjectSet);
            if (entities != null && entities.size() > 0)
            {
              for (Entity e : entities)
              {
                Route route = (Route) e;

                if (route.getPlots() != null)
                {
                  for (int j = 0, count = route.getPlots().size(); j < count; j++)
                  {
                    Plot plot = route.getPlotElementList().get(j);
                    if (plot != null && plot.getId() != null)
                    {
                      Long id = route.getPlotElementList().get(j).getId();
                      if (plotIds.indexOf(" " + id + " ") == -1) {
                        if (plotIds.length() == 0)
                          plotIds += " ";

                        plotIds += id.toString() + " ";
                      }
                    }
                  }
                }
              }
            }
          }
          catch (AdaFrameworkException er)
          {
            er.printStackTrace();
          }

          String excludeSwofiIds;
          boolean deleteBitmapFiles;
          // Images seen in this run are excluded from deletion and the other images also lose
          // their files. If no image was seen at all, every MapImage row is deleted but the files
          // are kept.
          if (pendingImageIds != null && !pendingImageIds.isEmpty())
          {
            excludeSwofiIds = pendingImageIds.trim().replaceAll(" ", ",");
            deleteBitmapFiles = true;
          }
          else
          {
            excludeSwofiIds = null;
            deleteBitmapFiles = false;
          }
          deleteStaleMapImages(excludeSwofiIds, deleteBitmapFiles);

          // lowId goes to setSequenceId, and the filters and collected names are saved only when
          // sync data exists.
          ApplicationBase.getDataContext().setSequenceId(lowId);
          ApplicationBase.getDataContext().clearDataBaseDeprecated();
          if (syncData != null)
            ApplicationBase.getDataContext().updateSynchronizationData(ApplicationBase.getCurrentUser().getLogin(), filterKeys, filterValues, municipalityFilterNames, entityFilterIds);

          return true;
        }
        else
        {
          // The plot step failed: server plots are removed and the routes get status 3.
          deleteOldPlots(false);
          markRoutesForUpdate();
        }
      }
      else
      {
        deleteOldPlots(false);
        markRoutesForUpdate();
      }
    }
    else
    {
      deleteOldPlots(false);
      markRoutesForUpdate();
    }

    // Reached only when plagues, crops or plots failed; resultCode already holds the reason.
    return false;
  }

  /**
   * Logs a failed image download and adds the name once to the route list for "Route" or to the
   * plot list for any other type.
   */
  public void logImageError(final String objectType, Long swofiId, final String objectName)
  {
    Log.e("RoutesAsyncTask", "Error al descargar imagen de " + objectType + ". " + objectType + ": " + swofiId + " - " + objectName);

    List<String> failList;

    if (objectType.compareTo("Route") == 0)
    {
      if (routesWithoutMapImage.contains(objectName))
        return;
      failList = routesWithoutMapImage;
    }
    else
    {
      if (plotsWithoutMapImage.contains(objectName))
        return;
      failList = plotsWithoutMapImage;
    }
    failList.add(objectName);
  }

  /**
   * Turns the plot list "[3, 7]" into "3, 7" for an IN clause on swofi_id; doInBackground calls it
   * only for routes with at least one plot.
   */
  public List<Entity> findRoutePlots(Route route) throws AdaFrameworkException {
    Select select;
    ObjectSet<Plot> plotObjectSet = ApplicationBase.getDataContext().plotSet;

    final StringBuilder toto = new StringBuilder(route.getPlots().toString());
    select = new Select().from(Plot.class).where("swofi_id IN (" + toto.substring(1, toto.length() - 1) + ")");
    return select.execute(plotObjectSet);
  }

  /**
   * Plots whose assigned_to equals the route's id, as restored by syncPlots from plotAssignments.
   */
  public List<Entity> getAssignedPlots(Route route) throws AdaFrameworkException {
    Select select;
    ObjectSet<Plot> plotObjectSet = ApplicationBase.getDataContext().plotSet;

    select = new Select().from(Plot.class).where("assigned_to = " + route.getId());
    return select.execute(plotObjectSet);
  }

  /**
   * Gives every stored route status 3; each route the server sends is then updated to status 2 in
   * doInBackground.
   */
  public final void markRoutesForUpdate()
  {
    ObjectSet<Route> routeObjectSet = ApplicationBase.getDataContext().routeSet;
    try { routeObjectSet.fill(); for (Route obj : routeObjectSet) { obj.setStatus(3); }; routeObjectSet.save(); } catch (AdaFrameworkException e) { e.printStackTrace(); }
  }

  /**
   * true removes every plot and plot-plague link; false keeps the rows with swofi_id or plot_id of
   * 0 or below, whose negative ids findLowestLocalId uses to compute lowId. A failed select in
   * either block is printed, and the other block still runs.
   */
  public void deleteOldPlots(boolean all)
  {
    ObjectSet<Plot> plotObjectSet = ApplicationBase.getDataContext().plotSet;
    ObjectSet<PlotPlague> plotPlagueObjectSet = ApplicationBase.getDataContext().plotPlagueSet;
    List<Entity> entities;

    try {
      if (all)
        entities = new Select().from(Plot.class).execute(plotObjectSet);
      else
        entities = new Select().from(Plot.class).where("swofi_id > 0").execute(plotObjectSet);
      if (entities != null)
        new Delete().from(Plot.class).where(entities).execute(plotObjectSet);
    } catch (AdaFrameworkException e) {
      e.printStackTrace();
    }

    try {
      if (all)
        entities = new Select().from(PlotPlague.class).execute(plotPlagueObjectSet);
      else
        entities = new Select().from(PlotPlague.class).where("plot_id > 0").execute(plotPlagueObjectSet);
      if (entities != null)
        new Delete().from(PlotPlague.class).where(entities).execute(plotPlagueObjectSet);
    } catch (AdaFrameworkException e) {
      e.printStackTrace();
    }
  }

  /**
   * Gives status 3 to crop-plague links first and then to crops, each set in its own try.
   */
  public final void markCropsForUpdate()
  {
    ObjectSet<CropPlague> cropPlagueObjectSet = ApplicationBase.getDataContext().cropPlagueSet;
    ObjectSet<Crop> cropObjectSet = ApplicationBase.getDataContext().cropSet;
    try { cropPlagueObjectSet.fill(); for (CropPlague obj : cropPlagueObjectSet) { obj.setStatus(3); }; cropPlagueObjectSet.save(); } catch (AdaFrameworkException e) { e.printStackTrace(); }
    try { cropObjectSet.fill(); for (Crop obj : cropObjectSet) { obj.setStatus(3); }; cropObjectSet.save(); } catch (AdaFrameworkException e) { e.printStackTrace(); }
  }

  /**
   * Gives status 3 to value list values, value lists, plague-field links, fields and plagues, in
   * that order; a failure in one set does not stop the others.
   */
  public void markCatalogForUpdate()
  {
    ObjectSet<ValueListValue> valueListValueObjectSet = ApplicationBase.getDataContext().valueListValueSet;
    ObjectSet<ValueList> valueListObjectSet = ApplicationBase.getDataContext().valueListSet;
    ObjectSet<PlagueField> plagueFieldObjectSet = ApplicationBase.getDataContext().plagueFieldSet;
    ObjectSet<Field> fieldObjectSet = ApplicationBase.getDataContext().fieldSet;
    ObjectSet<Plague> plagueObjectSet = ApplicationBase.getDataContext().plagueSet;
    try { valueListValueObjectSet.fill(); for (ValueListValue obj : valueListValueObjectSet) { obj.setStatus(3); }; valueListValueObjectSet.save(); } catch (AdaFrameworkException e) { e.printStackTrace(); }
    try { valueListObjectSet.fill(); for (ValueList obj : valueListObjectSet) { obj.setStatus(3); }; valueListObjectSet.save(); } catch (AdaFrameworkException e) { e.printStackTrace(); }
    try { plagueFieldObjectSet.fill(); for (PlagueField obj : plagueFieldObjectSet) { obj.setStatus(3); }; plagueFieldObjectSet.save(); } catch (AdaFrameworkException e) { e.printStackTrace(); }
    try { fieldObjectSet.fill(); for (Field obj : fieldObjectSet) { obj.setStatus(3); }; fieldObjectSet.save(); } catch (AdaFrameworkException e) { e.printStackTrace(); }
    try { plagueObjectSet.fill(); for (Plague obj : plagueObjectSet) { obj.setStatus(3); }; plagueObjectSet.save(); } catch (AdaFrameworkException e) { e.printStackTrace(); }
  }

  /**
   * Merges one server value list and points the field at the stored list. An existing list gets
   * its metadata updated, its old values deleted and the new values inserted in server order; a
   * new list is inserted with its values. A null list does nothing, and a database error is only
   * printed, leaving the field's value list unchanged.
   */
  public void saveValueList(ValueList swofiValueList, Field field)
  {
    List<String> newValues;
    List<Entity> entities;
    ValueList valueListDb;
    ObjectSet<ValueList> valueListObjectSet = ApplicationBase.getDataContext().valueListSet;
    ObjectSet<ValueListValue> valueListValueObjectSet = ApplicationBase.getDataContext().valueListValueSet;

    if (swofiValueList != null)
    {
      try
      {
        entities = new Select().from(ValueList.class).where("swofi_id = " + swofiValueList.getId()).execute(valueListObjectSet);//Datos existentes
        if (entities != null && entities.size() > 0)
        {
          valueListDb = (ValueList) entities.get(0);
          valueListDb.setId(swofiValueList.getId());
          valueListDb.setName(swofiValueList.getName());
          valueListDb.setFieldType(swofiValueList.getFieldType());

          newValues = swofiValueList.getValues();

          // Every stored value is loaded and filtered in memory by its list id, so only the values
          // of this list are deleted.
          entities = new Select().from(ValueListValue.class).execute(valueListValueObjectSet);

          if (entities != null && entities.size() > 0)
          {
            List<Entity> deleteValues= new ArrayList<Entity>();
            for (Entity e : entities)
            {
              ValueListValue valueListValueDb = (ValueListValue) e;
              if (valueListValueDb.getValueList().getId().longValue() == swofiValueList.getId().longValue())
                deleteValues.add(e);
            }
            if (deleteValues.size() > 0)
            {
              Delete deleteQuery = new Delete().from(ValueListValue.class).where(deleteValues);
              deleteQuery.execute(valueListValueObjectSet);
            }
          }
          valueListDb.setValues(swofiValueList.getValues());
          valueListDb.setStatus(2);
          Update update = new Update(ValueList.class).set(valueListDb);
          update.execute(valueListObjectSet);

          //Copiamos los nuevos valores
          for (String v : newValues)
          {
            Insert isertValues = new Insert().into(ValueListValue.class).values(new ValueListValue(valueListDb, v));
            isertValues.execute(valueListValueObjectSet);
          }

          field.setValueList(valueListDb);
        }
        else
        {
          Insert insertValueListMeasure = new  Insert().into(ValueList.class).values(swofiValueList);
          insertValueListMeasure.execute(valueListObjectSet);

          for (String v : swofiValueList.getValues())
          {
            Insert insertValues = new Insert().into(ValueListValue.class).values(new ValueListValue(swofiValueList, v));
            insertValues.execute(valueListValueObjectSet);
          }

          field.setValueList(swofiValueList);
        }
      }
      catch (AdaFrameworkException e)
      {
        e.printStackTrace();
      }
    }
  }

  /**
   * Overridable hook that returns the server's enableCreation flag unchanged.
   */
  public boolean isCreationEnabled(Plot plot)
  {
    return plot.getEnableCreation();
  }

  /**
   * Overridable hook that returns the server's editable flag unchanged.
   */
  public boolean isPlotEditable(Plot plot)
  {
    return plot.getEditable();
  }

  /**
   * Returns one less than the most negative id among plots, measurements and photos, or -1 when
   * none is negative; plots -3 and -7 plus measurement -10 give -11. It also fills plotAssignments
   * from assigned plots with positive ids and measuredPlotIds from measurements with negative ids.
   * Errors are printed and the value reached so far is returned.
   */
  public long findLowestLocalId()
  {
    long lowId = -1;
    List<Entity> entities;
    ObjectSet<Plot> plotObjectSet = ApplicationBase.getDataContext().plotSet;
    ObjectSet<Measurement> measurementObjectSet = ApplicationBase.getDataContext().measurementSet;
    ObjectSet<MeasurementPhoto> measurementPhotoObjectSet = ApplicationBase.getDataContext().measurementPhotoSet;

    try
    {
      entities = new Select().from(Plot.class).where("(NOT assigned_to = 0) OR (swofi_id < 0)").execute(plotObjectSet);
      if (entities != null && entities.size() > 0)
      {
        for (Entity e : entities)
        {
          Plot plot = (Plot)e;
          if (plot.getId() < 0)
          {
            // lowId only moves down: from -1, id -3 gives -4, then id -7 gives -8, and a later id
            // -2 leaves it at -8.
            if (lowId >= plot.getId())
              lowId = plot.getId() - 1;
          }
          else
            plotAssignments.put(plot.getId(), plot.getAssignedTo());
        }
      }

      entities = new Select().from(Measurement.class).where("swofi_id < 0").execute(measurementObjectSet);
      if (entities != null && entities.size() > 0)
      {
        for (Entity e : entities)
        {
          Measurement measurement = (Measurement)e;
          if (measurement.getId() < 0)
          {
            // Each plot id is added at most once, even when several measurements share it.
            if (measuredPlotIds.contains(measurement.getPlot()) == false)
              measuredPlotIds.add(measurement.getPlot());

            if (lowId >= measurement.getId())
              lowId = measurement.getId() - 1;
          }
        }
      }

      // Sorting by swofi_id ascending puts the most negative photo id first, so only that row
      // needs checking.
      entities = new Select().from(MeasurementPhoto.class).where("swofi_id < 0").orderBy("swofi_id ASC").execute(measurementPhotoObjectSet);
      if (entities != null && entities.size() > 0)
      {
        MeasurementPhoto photo = (MeasurementPhoto)entities.get(0);
        if (photo != null)
        {
          if (lowId >= photo.getId())
            lowId = photo.getId() - 1;
        }
      }

    }
    catch (AdaFrameworkException e)
    {
      e.printStackTrace();
    }

    return lowId;
  }
}
