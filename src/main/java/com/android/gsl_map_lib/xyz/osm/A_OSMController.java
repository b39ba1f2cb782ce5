package com.android.gsl_map_lib.xyz.osm;

import android.graphics.Bitmap;

import com.android.gsl_map_lib.tile.XYZTile;

import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Runs on its own thread and hands pending tiles to a fixed thread pool. A true value in
 * tileUpdateRequests means the tile is still waiting; pendingRequestsNumber counts those entries
 * and is guarded by this controller's mRequestCounter lock.
 */
public abstract class A_OSMController implements Runnable {

	// lo stato del controller
	public boolean paused = false, finished = false;
	// le richieste di aggiornamento ancora da soddisfare
	public ConcurrentHashMap<XYZTile, Boolean> tileUpdateRequests = new ConcurrentHashMap<XYZTile, Boolean>();
	// salva l'ultimo time stamp dopo il reset
	public long mThreadTimeStamp = -1;
	// il pool di thread attivi
	public ThreadPoolExecutor threadPool;
	// la grandezza del pool di thread e relative informazioni
	public int threadPoolSize, threadKeepAlive = 10, threadMaxQueue = 200;

	public static class RequestCounter {
		public int pendingRequestsNumber;

		public RequestCounter() {
			pendingRequestsNumber = 0;
		}
	}

	/**
	 * One counter and one lock for each controller instance.
	 */
	public final RequestCounter mRequestCounter = new A_OSMController.RequestCounter();

	/**
	 * Cancella una richiesta già assegnata. Se presente.
	 */
	public void cancelAssignedRequest(A_XYZRunnableRequest task) {
		task.cancelRequest();
	}

	/**
	 * Concluse le sezioni critiche, chiude il pool di thread utilizzato.
	 */
	public void controllerEnd() {
		// shutdown lets queued downloads finish; the bitmaps of all known tiles are then recycled
		// so memory is freed at once.
		threadPool.shutdown();
		for (Iterator<XYZTile> it = tileUpdateRequests.keySet().iterator(); it
				.hasNext();) {
			XYZTile tile = it.next();
			// elimina anche i graphic associati per evitare eccessivo consumo di
			// memoria
			Bitmap graphic = null;
			if (tile.getGraphicObject() != null) {
				graphic = tile.getGraphicObject().getGraphic();
			}
			tile.setGraphicObject(null);
			if (graphic != null) {
				graphic.recycle();
			}
		}
	}

	/**
	 * Crea una nuova richiesta per soddisfare l'aggiornamento del tile.
	 */
	public abstract boolean createNewRequest(XYZTile tile);

	/**
	 * Passa al pool di thread un nuovo oggetto Runnable per interrogare il
	 * provider XYZ.
	 */
	public boolean createRequesterThread(A_XYZRunnableRequest task) {
		try {
			task.setFuture(threadPool.submit(task));
		} catch (RejectedExecutionException rejectException) {
			rejectException.printStackTrace();
			return false;
		}
		return true;
	}

	/**
	 * Inizializza il controller ed i relativi dati, imposta lo stato di pause a
	 * false ed imposta tutte le richieste dell'hashmap a "waiting" (se non
	 * presente il risulati di quel tile).
	 */
	public void initialSetup() {
		// crea il pool di thread in base alla configurazione
		threadPool = new ThreadPoolExecutor(threadPoolSize, threadPoolSize,
				threadKeepAlive, TimeUnit.SECONDS, new ArrayBlockingQueue<Runnable>(
						threadMaxQueue));
		paused = false;
		finished = false;
		synchronized (mRequestCounter) {
			// forza il ricalcolo del numero di task da processare
			mRequestCounter.pendingRequestsNumber = 0;
			// The counter is rebuilt from scratch: only tiles without a graphic are marked waiting
			// again, for example after a restart.
			for (Map.Entry<XYZTile, Boolean> entry : tileUpdateRequests.entrySet()) {
				if (entry.getKey().getGraphicObject() == null) {
					// per ogni richiesta in attesa non ancora completata
					entry.setValue(true);
					mRequestCounter.pendingRequestsNumber++;
				}
			}
		}
		// The start time stamp leaves -1, which is what allows resetController to act.
		mThreadTimeStamp = new Date().getTime();
	}

	/**
	 * Imposta lo stato di pause a true.
	 */
	public void pauseController() {
		paused = true;
	}

	/**
	 * Resetta il controller. Purge i task
	 * rimasti in attesa sul threadPool, cancella tutte le richieste pending, i
	 * relativi graphic ed i dati, imposta il timestamp all'istante del reset.
	 */
	public void resetController() {
		synchronized (mRequestCounter) {
			// se ci sono richieste e il controller è stato avviato
			if (!tileUpdateRequests.isEmpty() && mThreadTimeStamp != -1) {
				// aggiorna il timestamp
				mThreadTimeStamp = new Date().getTime();
				Iterator<XYZTile> it = tileUpdateRequests.keySet().iterator();
				while (it.hasNext()) {
					XYZTile tile = it.next();
					A_XYZRunnableRequest task = (A_XYZRunnableRequest) tile
							.getTileSourceDataObject();
					if (task != null) {
						task.cancelRequest();
					}
					Bitmap graphic = null;
					if (tile.getGraphicObject() != null) {
						// Any failure reading the old graphic is ignored so the reset still clears
						// every tile.
						try {
							graphic = tile.getGraphicObject().getGraphic();
						} catch (Exception ex) {
						}
					}
					tile.setGraphicObject(null);
					if (graphic != null) {
						graphic.recycle();
					}
				}
				// purge drops queued tasks that were cancelled above.
				threadPool.purge();
				// resetta lo stato della richiesta
				mRequestCounter.pendingRequestsNumber = 0;
				// cancella le richieste pendenti in fila
				tileUpdateRequests.clear();
			}
		}
	}

	/**
	 * Chiamato esternamente per resettare i requester.
	 */
	public void resetTiles() {
		resetController();
	}

	@Override
	public void run() {
		long mTempTimeStamp;
		initialSetup();
		// fino a che non viene stoppato
		while (!finished) {
			// se in stato di pause, setta il controller in wait()
			setControllerToWaitIfPaused();
			// se non ha più lavoro da fare, setta il controller in wait()
			setControllerToWaitIfWorkDone();
			// Read outside the lock; the value is checked again inside the loop below.
			if (mRequestCounter.pendingRequestsNumber > 0) {
				// scorri i requester pendenti
				Iterator<Map.Entry<XYZTile, Boolean>> it = tileUpdateRequests
						.entrySet().iterator();
				// salva il time stamp, per capire se sono avvenuti degli
				// aggiornamenti nel frattempo
				mTempTimeStamp = mThreadTimeStamp;
				while (it.hasNext()) {
					// se in stato di pause, setta il controller in wait()
					setControllerToWaitIfPaused();
					synchronized (mRequestCounter) {
						// se fossero avvenuti degli aggiornamenti, interrompi il ciclo
						if (mTempTimeStamp != mThreadTimeStamp) {
							break;
						}
						// salva il tile
						Map.Entry<XYZTile, Boolean> entry = it.next();
						XYZTile tile = entry.getKey();
						// salva il requester
						A_XYZRunnableRequest task = (A_XYZRunnableRequest) tile
								.getTileSourceDataObject();
						// se in attesa o da ritentare
						if (entry.getValue() || tile.getRenderRetries() > 0) {
							if (task != null) {
								cancelAssignedRequest(task);
							}
							// se il layer del tile è visibile
							if (tile.getLayer() != null
									&& tile.getLayer().getVisibility()) {
								// metti il tile nella lista d'attesa
								tileUpdateRequests.put(tile, false);
								mRequestCounter.pendingRequestsNumber--;
								// processa la richiesta per il tile
								if (!createNewRequest(tile)) {
									tileUpdateRequests.put(tile, true);
									mRequestCounter.pendingRequestsNumber++;
								}
							} else {
								tileUpdateRequests.put(tile, false);
								mRequestCounter.pendingRequestsNumber--;
							}
						}
					}
				}
			}
		}
		// ends the controller
		controllerEnd();
	}

	/**
	 * Se in stato di pause, setta il controller in wait() fino al prossimo
	 * notify().
	 */
	public void setControllerToWaitIfPaused() {
		try {
			if (!finished && paused) {
				synchronized (this) {
					// Waits on this object; the tile source's onResume, onStop or update call
					// notify to wake it.
					wait();
				}
				paused = false;
			}
		} catch (InterruptedException ie) {
			ie.printStackTrace();
		}
	}

	/**
	 * Se pendingRequests <= 0, setta il controller in wait() fino al prossimo
	 * notify().
	 */
	public void setControllerToWaitIfWorkDone() {
		try {
			synchronized (mRequestCounter) {
				// A negative count means the bookkeeping drifted, so it is rebuilt from the
				// waiting flags.
				if (mRequestCounter.pendingRequestsNumber < 0) {
					mRequestCounter.pendingRequestsNumber = 0;
					for (Map.Entry<XYZTile, Boolean> entry : tileUpdateRequests
							.entrySet()) {
						if (entry.getValue()) {
							mRequestCounter.pendingRequestsNumber++;
						}
					}
				}
			}
			if (!finished && mRequestCounter.pendingRequestsNumber == 0) {
				synchronized (this) {
					this.wait();
				}
			}
		} catch (InterruptedException ie) {
			ie.printStackTrace();
		}
	}

	/**
	 * Imposta il tempo di mantenimento di un thread.
	 * 
	 * @param sec
	 */
	public void setThreadKeepAlive(int sec) {
		threadKeepAlive = sec;
	}

	/**
	 * Imposta la grandezza massima della coda del threadpool.
	 * 
	 * @param maxQueueSize
	 */
	public void setThreadMaxQueue(int maxQueueSize) {
		threadMaxQueue = maxQueueSize;
	}

	/**
	 * Imposta la grandezza il numero di thread.
	 * 
	 * @param threadSize
	 */
	public void setThreadPoolSize(int threadSize) {
		threadPoolSize = threadSize;
	}

	/**
	 * Imposta il flag finished a true, in modo da terminare il controller.
	 */
	public void stopController() {
		finished = true;
	}

	/**
	 * Aggiorna un tile. Se il tile non è presente in tileUpdateRequests, lo
	 * aggiunge in lista d'attesa. Sveglia il controller dalla wait().
	 * 
	 * @param tile
	 */
	public void update(XYZTile tile) {
		synchronized (mRequestCounter) {
			Boolean addedSuccess = null;
			// aggiungi il tile tra le richieste pendenti
			addedSuccess = tileUpdateRequests.put(tile, true);
			// se non ti era mai stato assegnato
			if (addedSuccess == null || !addedSuccess) {
				mRequestCounter.pendingRequestsNumber++;
				synchronized (this) {
					this.notify();
				}
			}
		}
	}
}
