/*
 * Uploads locally stored measurements and their photos to a REST server in the background, then
 * updates the local database and hands control back to the synchronization screen. doInBackground
 * first re-sends pending photos of measurements the server already holds, and stops there when
 * measurementTotal is 0. Otherwise it posts all given measurements as one JSON array and stores
 * the ids the server returns. It then uploads each measurement's pending photos through
 * uploadPhoto and sets status 2 on measures, measurements and their plots, with saveEntities and a
 * batch save writing the changes. Progress goes through publishProgress to the optional views, and
 * resultCode carries the error detail that onPostExecute copies to the synchronizer activity,
 * which then opens the next selection dialog or starts the download.
 */
package app.sync;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.ui.DialogUtils;
import app.ui.SynchronizeProgressTask;
import app.ui.SynchronizeRetryHandler;
import app.ui.SynchronizeRunHandler;

import com.sylerio.plaguemanagement.ApplicationBase;
import com.sylerio.plaguemanagement.SynchronizeBase;
import com.sylerio.plaguemanagement.model.entities.AgrovaluePlot;
import com.sylerio.plaguemanagement.model.entities.BooleanVectorMeasure;
import com.sylerio.plaguemanagement.model.entities.DoubleVectorMeasure;
import com.sylerio.plaguemanagement.model.entities.LongVectorMeasure;
import com.sylerio.plaguemanagement.model.entities.Measure;
import com.sylerio.plaguemanagement.model.entities.Measurement;
import com.sylerio.plaguemanagement.model.entities.MeasurementPhoto;
import com.sylerio.plaguemanagement.model.entities.MeasurementPhoto.PHOTO_STATES;
import com.sylerio.plaguemanagement.model.entities.Nursery;
import com.sylerio.plaguemanagement.model.entities.OrderNumber;
import com.sylerio.plaguemanagement.model.entities.Plot;
import com.sylerio.plaguemanagement.model.entities.PostcontrolPlot;
import com.sylerio.plaguemanagement.model.entities.StringVectorMeasure;
import com.sylerio.plaguemanagement.model.entities.User;
import com.sylerio.plaguemanagement.model.entities.VectorMeasure;
import com.sylerio.plaguemanagement.xarxaficat.R;
import com.rennera.ada.Entity;
import com.rennera.ada.ObjectSet;
import com.rennera.ada.exceptions.AdaFrameworkException;
import com.rennera.ada.q.Select;
import com.rennera.ada.q.Update;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.springframework.http.HttpBasicAuthentication;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.http.converter.ByteArrayHttpMessageConverter;
import org.springframework.http.converter.HttpMessageNotReadableException;
import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestTemplate;

/**
 * AyncTask for uploading measurements to server and update the client status!
 *
 */
public abstract class MeasurementUploadTask extends AsyncTask<Measurement, Integer, Boolean> {

	/**
	 * True only while doInBackground runs its pass over pending photos of server-known
	 * measurements; onProgressUpdate reads it to choose between the photo and the measurement
	 * message and total.
	 */
	public boolean uploadingPhotos;

	/**
	 * Indicates progress bar
	 */
	public ProgressBar progressBar;

	/**
	 * Container for the update measurement message text view
	 */
	public TextView messageView;

	/**
	 * Shows update measurement step message
	 */
	public TextView progressText;

	/**
	 * measurementTotal doubles as a mode switch: 0 means only pending photos are sent and
	 * doInBackground returns before any measurement is posted. When it is above 0, it also bounds
	 * the loop over the posted measurements, so it must not exceed the length of the measurements
	 * array or of the id array the server returns.
	 */
	public int measurementTotal, photoTotal;

	/**
	 * Starts at the configured OK code and is overwritten by whichever failure doInBackground
	 * meets last; onPostExecute passes it on as the activity's errorCode.
	 */
	public int resultCode;

	/**
	 * @param progressBar progress bar of the upload, may be null
	 * @param messageView view for the upload message, may be null
	 * @param progressText view for the upload step message, may be null
	 * @param measurementTotal number of measurements to upload
	 * @param photosTotal number of photos to upload
	 */
	public MeasurementUploadTask(ProgressBar progressBar, TextView messageView, TextView progressText, int measurementTotal, int photosTotal) {
		super();
		this.progressBar = progressBar;
		this.messageView = messageView;
		this.progressText = progressText;
		this.measurementTotal = measurementTotal;
		this.photoTotal = photosTotal;
		// Every run starts from the OK code, so a run without failures reports success without
		// setting resultCode again.
		this.resultCode = ApplicationBase.getAppContext().getResources().getInteger(R.integer.config_result_code_ok);
	}

	/**
	 * this function is used to upload a MeasurementPhoto taken by the user can be used for off-line use.
	 * 
	 * @param measurementPhoto Photo to be uploaded to the server.
	 * @param measureId Identification of the measurement where the photo is attached.
	 */
	public Boolean uploadPhoto(final MeasurementPhoto measurementPhoto, Long measureId) {

		// Holds the local photo table, so a status change made after an upload attempt is written
		// back to the database.
		final ObjectSet<MeasurementPhoto> measurementPhotoSet = ApplicationBase.getDataContext().measurementPhotoSet;
		final User user = ApplicationBase.getCurrentUser();

		// Both upload paths authenticate with HTTP Basic from the current user's login and
		// password, and a photo request carries no header besides this one.
		final HttpBasicAuthentication authentication = new HttpBasicAuthentication(user.getLogin(), user.getPassword());
		final HttpHeaders httpHeaders = new HttpHeaders();
		httpHeaders.setAuthorization(authentication);
		try {
			// Obtain the actual image:
			final ByteArrayOutputStream bos = new ByteArrayOutputStream();
			if (measurementPhoto.getBitmap() != null) {
				// Each photo is sent as a JPEG at quality 50, so the bytes sent differ from the
				// stored bitmap and the size parameter below counts the compressed bytes.
				measurementPhoto.getBitmap().compress(Bitmap.CompressFormat.JPEG, 50, bos);

				final HttpEntity<byte[]> requestEntity = new HttpEntity<byte[]>(bos.toByteArray(), httpHeaders);
				final RestTemplate restTemplate = new RestTemplate();
				// Add the byte array and JSON message converters
				restTemplate.getMessageConverters().add(new ByteArrayHttpMessageConverter());
				restTemplate.getMessageConverters().add(DialogUtils.jsonConverter);

				final String uri = measurementPhoto.getPath();
				// Builds the photo endpoint beneath the server id of the measurement, so measureId
				// has to be the server-side id, not a local one.
				String url = ApplicationBase.getAppContext().getString(R.string.config_url_server)
						+ ApplicationBase.getAppContext().getString(R.string.config_url_service_api)
						+ ApplicationBase.getAppContext().getString(R.string.config_url_service_measurements)
						+ "/" + measureId
						+ "/" + ApplicationBase.getAppContext().getString(R.string.config_url_service_photos);
				// The name parameter is the last path segment of the local file path. For example,
				// a path ending in "/photos/img_7.jpg" gives name=img_7.jpg, and a path without
				// any "/" is used whole, because lastIndexOf returns -1 and substring then starts
				// at 0.
				url += "?name=" + uri.substring(uri.lastIndexOf("/") + 1) + "&type=image/jpeg&size=" + bos.size();
				try {
					// If there is no description or UTF-8 encoding fails, the description
					// parameter is left out and the upload still goes ahead.
					if (measurementPhoto.getDescription() != null)
						url += "&description=" + URLEncoder.encode(measurementPhoto.getDescription(), "UTF-8");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				// The date parameter is the getTime() value of the photo date, and the measurement
				// id is sent a second time as a query parameter.
				url += "&date=" + measurementPhoto.getDate().getTime() + "&measurement=" + measureId;
				// The status is saved before the request so that the failure paths below write to
				// the database only when the stored status actually has to change.
				final int initialPhotoStatus = measurementPhoto.getPhotoStatus();

				try {
					final ResponseEntity<Long> responseEntity = restTemplate.exchange(url,
							HttpMethod.POST,
							requestEntity,
							Long.class);

					// The server answers with the new photo id. Only a non-null id replaces the
					// local id, and that replacement is what takes the photo out of the
					// pending-photo query in doInBackground, which picks photos whose status is
					// SYNCHRONIZED and whose id is negative.
					final Long photoId = responseEntity.getBody();
					if (photoId != null) {
						measurementPhoto.setId(photoId);
						measurementPhoto.setPhotoStatus(PHOTO_STATES.SYNCHRONIZED.getNumVal());
						measurementPhoto.setStatus(PHOTO_STATES.SYNCHRONIZED.getNumVal());
						new Update(MeasurementPhoto.class).set(measurementPhoto).execute(measurementPhotoSet);
						return true;
					} else {
						// With no id returned, the photo is still marked SYNCHRONIZED but keeps
						// its negative id, so it matches the pending-photo query and is tried
						// again on the next run.
						if (initialPhotoStatus != PHOTO_STATES.SYNCHRONIZED.getNumVal()) {
							measurementPhoto.setPhotoStatus(PHOTO_STATES.SYNCHRONIZED.getNumVal());
							measurementPhoto.setStatus(PHOTO_STATES.SYNCHRONIZED.getNumVal());
							new Update(MeasurementPhoto.class).set(measurementPhoto).execute(measurementPhotoSet);
						}
					}
				} catch (RestClientException e) {
					// could not upload the measurement photo
					if (initialPhotoStatus != PHOTO_STATES.SYNCHRONIZED.getNumVal()) {
						// A failed request takes the same path as an empty response: the photo is
						// marked SYNCHRONIZED with its negative id left as it is, so a later run
						// retries it.
						measurementPhoto.setPhotoStatus(PHOTO_STATES.SYNCHRONIZED.getNumVal());
						measurementPhoto.setStatus(PHOTO_STATES.SYNCHRONIZED.getNumVal());
						new Update(MeasurementPhoto.class).set(measurementPhoto).execute(measurementPhotoSet);
					}
					e.printStackTrace();
				} catch (HttpMessageNotReadableException e) {
					if (initialPhotoStatus != PHOTO_STATES.SYNCHRONIZED.getNumVal()) {
						measurementPhoto.setPhotoStatus(PHOTO_STATES.SYNCHRONIZED.getNumVal());
						measurementPhoto.setStatus(PHOTO_STATES.SYNCHRONIZED.getNumVal());
						new Update(MeasurementPhoto.class).set(measurementPhoto).execute(measurementPhotoSet);
					}
					e.printStackTrace();
				}

				// Reached after an empty response or any failed request, so the caller counts the
				// photo as not uploaded even though its status may just have been written.
				return false;
			} else {
				// A photo without a bitmap is neither sent nor changed and returns false, so it
				// lowers the caller's overall photo result.
				Log.e("Sync-Upload Measuremnts", "Upload Measurement Photo - Resource not found");
			}
		} catch (AdaFrameworkException e) {
			e.printStackTrace();
		}
		return false;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.os.AsyncTask#doInBackground(Object[])
	 */
	@Override
	public Boolean doInBackground(Measurement... measurements) {
		// Combined with every photo result by AND, so a single failed photo in either phase is
		// enough to set the photo error code later.
		boolean uploadPhotoOk = true;
		// The plots touched by this run are collected here per plot type and saved together by
		// saveEntities, either after the upload loop or on the error path further down.
		List<AgrovaluePlot> agrovaluePlotList = null;
		List<PostcontrolPlot> postcontrolPlotList = null;
		List<Nursery> nurseryList = null;
		List<OrderNumber> orderNumberList = null;
		List<Plot> plotList = null;
		try {
			// WHEN POSSIBLE, UPLOAD BUFFERED PHOTOS FROM MEASURES ALREADY STORED IN THE SERVER (CHANGED OFFLINE)
			// use ADA query to get any photo that is buffered locally
			// start by querying measurement table
			final ObjectSet<Measurement> measurementSet = ApplicationBase.getDataContext().measurementSet;
			uploadingPhotos = false;
			List<Entity> measurementPhotosToUpload = null;
			try {
				// A swofi_id above 0 selects measurements already stored on the server. Their
				// photos taken or edited offline are found by the status and negative-id test
				// below.
				Select measuremntPhotosQuery = new Select().from(Measurement.class).where("swofi_id > 0");
				measurementPhotosToUpload = measuremntPhotosQuery.execute(measurementSet);
				if (measurementPhotosToUpload != null && !measurementPhotosToUpload.isEmpty()) {
					uploadingPhotos = true;
					int j = 0;
					for (Entity act : measurementPhotosToUpload) {
						final Measurement tmpAct = (Measurement) act;
						if (tmpAct != null) {
							// now check if any of the photos must be uploaded to the server!
							List<MeasurementPhoto> photos = tmpAct.getPhotos();
							if (photos != null && !photos.isEmpty()) {
								for (MeasurementPhoto photo : photos) {
									if (photo.getPhotoStatus() == PHOTO_STATES.SYNCHRONIZED.getNumVal()
											&& photo.getId() < 0) {
										final boolean tmpResult = this.uploadPhoto(photo, tmpAct.getId());
										uploadPhotoOk = tmpResult && uploadPhotoOk;
										// Progress is only published in photo-only mode. j counts
										// uploaded photos across all measurements, so it is shown
										// against photoTotal, not against the number of
										// measurements.
										if (measurementTotal == 0)
											publishProgress(++j);
									}
								}
							}
						}
					}
				}
			} catch (AdaFrameworkException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
				this.resultCode = ApplicationBase.getAppContext().getResources()
						.getInteger(R.integer.config_result_code_upload_measure_upload_pending_measure_photos_exception_error);
				uploadPhotoOk = false;
			}

			uploadingPhotos = false;

			// In photo-only mode the task returns true even if photos failed; that failure is
			// reported only through resultCode.
			if (measurementTotal == 0) {
				if (!uploadPhotoOk)
					this.resultCode = ApplicationBase.getAppContext().getResources()
							.getInteger(R.integer.config_result_code_upload_measure_uploading_photo_error);
				return true;
			}
			// A null or empty measurements array skips the request and falls through to the
			// generic error code below.
			if (measurements != null && measurements.length > 0) {
				// build new measurements' webservice end point
				String url = ApplicationBase.getAppContext().getString(R.string.config_url_server)
						+ ApplicationBase.getAppContext().getString(R.string.config_url_service_api)
						+ ApplicationBase.getAppContext().getString(R.string.config_url_service_measurements);

				// Set the Content-Type header
				final User user = ApplicationBase.getCurrentUser();
				final HttpBasicAuthentication authentication = new HttpBasicAuthentication(user.getLogin(), user.getPassword());
				final HttpHeaders headers = new HttpHeaders();
				headers.setAuthorization(authentication);
				headers.setAccept(Collections.singletonList(MediaType.APPLICATION_JSON));
				headers.setContentType(MediaType.APPLICATION_JSON);

				// add the converted measures for the spring param type parser
				for (Measurement newMeasurement : measurements) {
					final List<Measure> measureList = newMeasurement.getMeasures();
					if (measureList != null) {
						final int size = measureList.size();
						Measure measure;
						VectorMeasure vectorMeasure;
						Measure convertedMeasure;
						// Each measure that carries a vector is replaced in the measurement's own
						// list by its typed subclass (double, long, boolean or string), so the
						// JSON converter writes the vector values. A vector of none of these kinds
						// leaves the measure unchanged. The loop after the upload turns these
						// typed measures back into plain ones.
						for (int i = 0; i < size; i++) {
							measure = measureList.get(i);
							if (measure != null) {
								vectorMeasure = measure.getVectorMeasure();
								if (vectorMeasure != null) {
									if (vectorMeasure.isVectorDoubleValue()) {
										convertedMeasure = measure.getDoubleVectorMeasure();
									} else if (vectorMeasure.isVectorLongValue()) {
										convertedMeasure = measure.getLongVectorMeasure();
									} else if (vectorMeasure.isVectorBooleanValue()) {
										convertedMeasure = measure.getBooleanVectorMeasure();
									} else if (vectorMeasure.isVectorStringValue()) {
										convertedMeasure = measure.getStringVectorMeasure();
									} else {
										continue;
									}

									measureList.set(i, convertedMeasure);
								}
							}

						}
					}

				}

				// All measurements go out in one POST. The server is expected to return one id per
				// measurement, in the same order as sent.
				final HttpEntity<Measurement[]> requestEntity = new HttpEntity<Measurement[]>(measurements, headers);

				final RestTemplate restTemplate = new RestTemplate();
				// Add the JSON message converter
				restTemplate.getMessageConverters().add(DialogUtils.jsonConverter);

				// Make the HTTP POST request, marshaling the request to JSON, and the response to the new identifiers
				final Long[] identifiers = new Long[measurementTotal];
				try {
					final ResponseEntity<Long[]> responseEntity = restTemplate.exchange(url,
							HttpMethod.POST,
							requestEntity,
							Long[].class);

					// Retrieving server returned identifiers:
					final Long[] upstreamIds = responseEntity.getBody();

					// Retrieve also upload response identifiers and update the local session identifiers!
					List<Measure> measureListForUpdate = null;
					List<Long> updatedPlotIds = null;
					ObjectSet<Measure> measureSet;
					List<Measure> measureList;
					int i = 0;
					// Index i pairs measurements[i] with upstreamIds[i], so the returned array
					// must have at least measurementTotal entries. A shorter or null array throws,
					// and the outer catch then reports the processing-data error.
					while (i < measurementTotal) {
						// upload the photos still pending of this measurement
						try {
							if (measurements[i].getPhotos() != null) {
								for (MeasurementPhoto newPhoto : measurements[i].getPhotos()) {
									if (newPhoto != null) {
										// Photos already synchronized and holding a server id are
										// skipped. All others, whether new or retried, are
										// uploaded under the measurement's new server id.
										if (newPhoto.getPhotoStatus() == PHOTO_STATES.SYNCHRONIZED.getNumVal()
												&& newPhoto.getId() >= 0) {
											continue;
										}
										final boolean tmpResult = this.uploadPhoto(newPhoto, upstreamIds[i]);
										uploadPhotoOk = tmpResult && uploadPhotoOk;
									}
								}
							}
						} catch (Exception e) {
							Log.e("Sync-Upload Measuremnts", "Upload Measurement Photo failed");
							uploadPhotoOk = false;
							e.printStackTrace();
						}

						// The local measurement takes the server id before it is saved, so from
						// the next run on the pending-photo query finds it through a swofi_id
						// above 0.
						measurements[i].setId(upstreamIds[i]);// update the id...

						// a measurement without plot aborts the upload
						measurements[i].getPlot().longValue();

						measureList = measurements[i].getMeasures();
						if (measureList != null) {
							for (int k = 0, l = measureList.size(); k < l; k++) {
								Measure measure = measureList.get(k);
								if (measure != null) {
									// check if this measure is a vector measure and update it
									if (measure instanceof DoubleVectorMeasure) {
										// Turns the typed vector measure produced before the
										// upload back into its plain Measure form, so the batch
										// save below stores plain measures.
										measure = ((DoubleVectorMeasure) measure).getMeasureObject();
										measureList.set(k, measure);
									} else if (measure instanceof LongVectorMeasure) {
										measure = ((LongVectorMeasure) measure).getMeasureObject();
										measureList.set(k, measure);
									} else if (measure instanceof BooleanVectorMeasure) {
										measure = ((BooleanVectorMeasure) measure).getMeasureObject();
										measureList.set(k, measure);
									} else if (measure instanceof StringVectorMeasure) {
										measure = ((StringVectorMeasure) measure).getMeasureObject();
										measureList.set(k, measure);
									}
									// Every measure is linked to the server id and given status 2,
									// the same value set on the measurement and its plot below.
									measure.setMeasurementId(upstreamIds[i]);
									measure.setStatus(2);
								}

							}
							// addEntity to the list for batch update
							if (measureListForUpdate == null) {
								measureListForUpdate = new ArrayList<Measure>();
							}
							// The measures are gathered across all measurements and saved in one
							// batch after the loop, not one measurement at a time.
							measureListForUpdate.addAll(measureList);
						}

						measurements[i].setStatus(2);
						// UpdateEntity measurement status column
						final Update update = new Update(Measurement.class);
						// Each measurement row is updated inside the loop, so those already
						// written stay updated if a later iteration throws.
						update.set(measurements[i]).execute(measurementSet);

						if (updatedPlotIds == null) {
							updatedPlotIds = new ArrayList<Long>();
						}

						// GET THE PLOT! Mark it as updated, only once per plot
						try {
							final Long plotId = measurements[i].getPlot();
							// The plot type is chosen by the first role the user holds, in this
							// order: agrovalue auditor, postcontrol auditor, nursery auditor,
							// seeds auditor or supervisor, and otherwise the plain plot. The
							// matching set is cleared and refilled with the one row whose swofi_id
							// equals the plot id.
							if (!updatedPlotIds.contains(plotId)) {
								Plot plot = null;
								if (user.getAgrovaluePlotAuditor()) {
									final ObjectSet<AgrovaluePlot> agrovaluePlotSet = ApplicationBase.getDataContext().agrovaluePlotSet;
									agrovaluePlotSet.clear();
									agrovaluePlotSet.fill("swofi_id = " + plotId, null, "swofi_id ASC");
									if (!agrovaluePlotSet.isEmpty()) {
										plot = agrovaluePlotSet.get(0);
										if (agrovaluePlotList == null) {
											agrovaluePlotList = new ArrayList<AgrovaluePlot>();
										}
										agrovaluePlotList.add((AgrovaluePlot) plot);
									}
								} else if (user.getPostcontrolPlotAuditor()) {
									final ObjectSet<PostcontrolPlot> postcontrolPlotSet = ApplicationBase.getDataContext().postcontrolPlotSet;
									postcontrolPlotSet.clear();
									postcontrolPlotSet.fill("swofi_id = " + plotId, null, "swofi_id ASC");
									if (!postcontrolPlotSet.isEmpty()) {
										plot = postcontrolPlotSet.get(0);
										if (postcontrolPlotList == null) {
											postcontrolPlotList = new ArrayList<PostcontrolPlot>();
										}
										postcontrolPlotList.add((PostcontrolPlot) plot);
									}
								} else if (user.getNurseryAuditor()) {
									final ObjectSet<Nursery> nurserySet = ApplicationBase.getDataContext().nurserySet;
									nurserySet.clear();
									nurserySet.fill("swofi_id = " + plotId, null, "swofi_id ASC");
									if (!nurserySet.isEmpty()) {
										plot = nurserySet.get(0);
										if (nurseryList == null) {
											nurseryList = new ArrayList<Nursery>();
										}
										nurseryList.add((Nursery) plot);
									}
								} else if (user.getSeedsAuditor() || user.getSeedsSupervisor()) {
									final ObjectSet<OrderNumber> orderNumberSet = ApplicationBase.getDataContext().orderNumberSet;
									orderNumberSet.clear();
									orderNumberSet.fill("swofi_id = " + plotId, null, "swofi_id ASC");
									if (!orderNumberSet.isEmpty()) {
										plot = orderNumberSet.get(0);
										if (orderNumberList == null) {
											orderNumberList = new ArrayList<OrderNumber>();
										}
										orderNumberList.add((OrderNumber) plot);
									}
								} else {
									final ObjectSet<Plot> plotSet = ApplicationBase.getDataContext().plotSet;
									plotSet.clear();
									plotSet.fill("swofi_id = " + plotId, null, "swofi_id ASC");
									if (!plotSet.isEmpty()) {
										plot = plotSet.get(0);
										if (plotList == null) {
											plotList = new ArrayList<Plot>();
										}
										plotList.add(plot);
									}
								}

								// The id is recorded only when a plot is found. A plot id with no
								// local row is looked up again for every later measurement that
								// uses it.
								if (plot != null) {
									plot.setMeasured(0);
									plot.setStatus(2);
									// Recording the id keeps a plot shared by several measurements
									// from being queued and saved twice. For example, three
									// measurements on plot 12 add it to its list only once.
									updatedPlotIds.add(plotId);
								}
							}
						} catch (AdaFrameworkException e) {
							e.printStackTrace();
						}

						// Progress is published after each measurement, giving 1 to
						// measurementTotal against measurementTotal.
						publishProgress(++i);
					}

					if (!uploadPhotoOk)
						this.resultCode = ApplicationBase.getAppContext().getResources()
								.getInteger(R.integer.config_result_code_upload_measure_uploading_photo_error);

					// Plots are written before the measures. A failure in one save is only logged
					// and does not change the returned result.
					saveEntities(agrovaluePlotList, postcontrolPlotList, nurseryList, orderNumberList, plotList);

					// try saving the measure list as soon as possible!
					if (measureListForUpdate != null && !measureListForUpdate.isEmpty()) {
						try {
							measureSet = ApplicationBase.getDataContext().measureSet;
							// The shared measure set is cleared first, so the save writes only the
							// measures gathered in this run.
							measureSet.clear();
							measureSet.addAll(measureListForUpdate);
							measureSet.save();
						} catch (AdaFrameworkException e) {
							e.printStackTrace();
						}
					}
					return true;
				} catch (RestClientException e) {
					e.printStackTrace();
				} catch (AdaFrameworkException e) {
					e.printStackTrace();
				}
			}

			// Reached when no measurements were given or when the POST or a database step failed.
			// Plots collected before the failure are still saved, and the generic error code is
			// set.
			saveEntities(agrovaluePlotList, postcontrolPlotList, nurseryList, orderNumberList, plotList);
			this.resultCode = ApplicationBase.getAppContext().getResources()
					.getInteger(R.integer.config_result_code_upload_measure_generic_error);
		} catch (Exception e) {
			e.printStackTrace();
			this.resultCode = ApplicationBase.getAppContext().getResources()
					.getInteger(R.integer.config_result_code_upload_measure_processing_data_exception_error);
		}
		return false;
	}

	/**
	 * Bulk saves the given entities; null lists are skipped.
	 */
	public void saveEntities(List<AgrovaluePlot> agrovaluePlotList, List<PostcontrolPlot> postcontrolPlotList, List<Nursery> nurseryList, List<OrderNumber> orderNumberList, List<Plot> plotList) {
		// Each non-null list replaces the in-memory contents of its shared set before saving, so
		// anything left in that set from the lookups in doInBackground is dropped rather than
		// saved. The first failing save stops the saves that follow it.
		try {
			if (agrovaluePlotList != null) {
				final ObjectSet<AgrovaluePlot> newAgroPlotSet = ApplicationBase.getDataContext().agrovaluePlotSet;
				newAgroPlotSet.clear();
				newAgroPlotSet.addAll(agrovaluePlotList);
				newAgroPlotSet.save();
			}

			if (postcontrolPlotList != null) {
				final ObjectSet<PostcontrolPlot> newPostControlSet = ApplicationBase.getDataContext().postcontrolPlotSet;
				newPostControlSet.clear();
				newPostControlSet.addAll(postcontrolPlotList);
				newPostControlSet.save();
			}

			if (nurseryList != null) {
				final ObjectSet<Nursery> newNurserySet = ApplicationBase.getDataContext().nurserySet;
				newNurserySet.clear();
				newNurserySet.addAll(nurseryList);
				newNurserySet.save();
			}

			if (orderNumberList != null) {
				final ObjectSet<OrderNumber> newOrderNumberSet = ApplicationBase.getDataContext().orderNumberSet;
				newOrderNumberSet.clear();
				newOrderNumberSet.addAll(orderNumberList);
				newOrderNumberSet.save();
			}

			if (plotList != null) {
				final ObjectSet<Plot> newPlotSet = ApplicationBase.getDataContext().plotSet;
				newPlotSet.clear();
				newPlotSet.addAll(plotList);
				newPlotSet.save();
			}
		} catch (AdaFrameworkException e) {
			e.printStackTrace();
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.os.AsyncTask#onPreExecute()
	 */
	@Override
	public void onPreExecute() {
		if (this.progressBar != null) {
			this.progressBar.setProgress(0);
		}

		if (this.messageView != null) {
			// The first message depends on the mode: new measures when measurementTotal is above
			// 0, otherwise pending photos.
			this.messageView.setText((measurementTotal > 0)
					? ApplicationBase.getAppContext().getString(R.string.sync_new_measures)
					: ApplicationBase.getAppContext().getString(R.string.sync_pending_photos));
		}

		if (this.progressText != null) {
			this.progressText.setText(ApplicationBase.getAppContext().getString(R.string.sync_connecting));
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.os.AsyncTask#onProgressUpdate(Progress[])
	 */
	@Override
	public void onProgressUpdate(Integer... values) {
		if (this.progressText != null) {
			// The step text is formatted with the current count and the total for the active
			// phase. For example, while measurements are uploading, a value of 3 with
			// measurementTotal 5 fills the measurement message with 3 and 5.
			this.progressText.setText(String.format(ApplicationBase.getAppContext().getString((uploadingPhotos)
					? R.string.sync_uploading_photos
					: R.string.sync_updating_measurement), values[0], uploadingPhotos ? photoTotal : measurementTotal));
		}
		if (this.progressBar != null) {
			// The raw count goes straight to the bar, so it only matches the text when the bar's
			// maximum equals the matching total.
			this.progressBar.setProgress(values[0]);
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.os.AsyncTask#onPostExecute(Result)
	 */
	@Override
	public void onPostExecute(Boolean result) {
		// The cast requires every concrete subclass to be a SynchronizeProgressTask; any other
		// subclass throws here on the UI thread.
		final SynchronizeProgressTask task = (SynchronizeProgressTask) this;
		final SynchronizeBase activity = task.synchronizer;
		activity.errorCode = task.resultCode;
		// A pending back press takes priority: the cancel notice is shown whatever the result, and
		// no download step follows.
		if (activity.backPressPending) {
			activity.showCanceled(activity.getString(R.string.sync_canceled_new_measures));
		} else {
			// A false result marks the whole upload as failed for the activity, while errorCode
			// keeps the exact reason taken from resultCode.
			if (!result) {
				activity.uploadOk = false;
				activity.errorDetailResId = R.string.sync_error_upload_new_measures;
			}
			// go on with the pending downloads, if any
			final List<String> entities = activity.entityKeys;
			// Entity downloads run before municipality downloads. With neither list the download
			// starts at once.
			if (entities != null && !entities.isEmpty()) {
				activity.showSelectionDialog(activity.entityKeys, activity.entityValues,
						new SynchronizeRetryHandler(task), null, SynchronizeBase.SelectionType.ENTITY);
			} else {
				final List<String> municipalities = activity.municipalityCodes;
				if (municipalities != null && !municipalities.isEmpty()) {
					activity.showSelectionDialog(activity.municipalityCodes, activity.municipalityNames,
							new SynchronizeRunHandler(task), null, SynchronizeBase.SelectionType.MUNICIPALITY);
				} else {
					// With no entity or municipality choice pending, the download starts at once
					// with the task's measurements.
					activity.startSynchronization(task.measurements);
				}
			}
		}
	}

}
