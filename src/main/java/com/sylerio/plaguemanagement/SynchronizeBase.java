package com.sylerio.plaguemanagement;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.ui.DialogUtils;
import app.ui.DismissAndCallbackTask;
import app.ui.MeasurementProgressTask;
import app.ui.SelectAllListener;
import app.ui.SelectableListAdapter;
import app.ui.SyncButtonListener;
import app.ui.SyncCancelListener;
import app.ui.SyncItemComparator;
import app.RouteModificationsUploadTask;
import app.ui.SyncServiceConnection;
import app.ui.SynchronizeClickListener;
import app.ui.SynchronizeProgressTask;

import com.sylerio.plaguemanagement.model.entities.EntityData;
import com.sylerio.plaguemanagement.model.entities.Measurement;
import com.sylerio.plaguemanagement.model.entities.MeasurementPhoto;
import com.sylerio.plaguemanagement.model.entities.MunicipalityData;
import com.sylerio.plaguemanagement.model.entities.Plot;
import com.sylerio.plaguemanagement.model.entities.SynchronizationData;
import com.sylerio.plaguemanagement.services.SynchronizeService;
import com.sylerio.plaguemanagement.xarxaficat.R;
import com.rennera.ada.Entity;
import com.rennera.ada.exceptions.AdaFrameworkException;
import com.rennera.ada.q.From;
import com.rennera.ada.q.Select;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Actividad para la sincronización.
 *
 * @see Dialog
 */
public class SynchronizeBase extends Dialog {
    /** Clave del extra utilizado para pasar la lista de códigos de municipio. */
    public static final String SYNCHRONIZE_CODES_EXTRA_KEY = "municipality_codes";

    /** Clave del extra utilizado para pasar la lista de entidades. */
    public static final String SYNCHRONIZE_ENTITIES_EXTRA_KEY = "entity_keys";

    /** Clave del extra utilizado para pasar la lista de nombres de municipio. */
    public static final String SYNCHRONIZE_CODES_NAME_KEY = "municipality_names";

    /** Clave del extra utilizado para pasar la lista de nombres de entidades. */
    public static final String SYNCHRONIZE_ENTITIES_NAME_KEY = "entity_values";

    /** Tipos de elementos seleccionables. */
    public static enum SelectionType {MUNICIPALITY, ENTITY};

    /** Indica si la pulsación de 'atrás' queda pendiente en lugar de salir. */
    public boolean blockBackPress = false;

    /** Servicio para realizar la sincronización. */
    public SynchronizeService synchronizeService;

    /** Conexión con el servicio de sincronización. */
    public ServiceConnection serviceConnection;

    /** Indica si está unido ó no al servicio de sincronización. */
    public boolean serviceBound = false;

    /** Indica si se ha pulsado 'atrás'. */
    public boolean backPressPending;

    /** Indica si se ha finalizado la sincronización (con ó sin error). */
    public boolean finished;

    /** True si se ha descargado todo ok. */
    public boolean downloadOk;

    /** True si se ha subido todo ok. */
    public boolean uploadOk;

    /** True si se han descargado todas las rutas ok. */
    public boolean routesOk;

    /** Cod. error (resource id).  */
    public int errorMessageResId;

    /** Cod. error (resource id). */
    public int errorDetailResId;

    /** Cod. error detalle error. */
    public int errorCode;

    /** Cod. error descarga rutas. */
    public int routesResultCode;

    /** Cod. resultado global. */
    public int resultCode;

    public int statusCode;

    /** Elementos que no se han podido subir. */
    public List<String> notUploadedItems;

    public List<String> noPoiRoutes;

    public List<String> noGeomRoutes;

    public List<String> noMapRoutes;

    public List<String> noMapControlPoints;

    public List<Long> itemIds;

    public ProgressBar getProgressBar() {
        return progressBar;
    }

    public ProgressBar progressBar;

    public TextView getProgressMessageView() {
        return progressMessageView;
    }

    public TextView progressMessageView;

    public TextView getProgressTitleView() {
        return progressTitleView;
    }

    public TextView progressTitleView;

    public Button okButton;

    public android.app.Dialog selectionDialog;

    public boolean allEntitiesSelectable;

    public List<String> municipalityCodes;

    public List<String> municipalityNames;

    public List<String> selectedMunicipalities;

    public List<String> selectedMunicipalityNames;

    public List<String> entityKeys;

    public List<String> entityValues;

    public List<String> selectedEntities;

    public List<String> selectedEntityIds;

    @Override
    public void onBackPressed() {
        // Before finishing, back is ignored unless blocking is on, in which case it is only
        // recorded as pending.
        if (finished) {
            super.onBackPressed();
        }
        else if (blockBackPress) {
            backPressPending = true;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.synchronize);

        // Ocultar título dialogo (la actividad es un popup-dialog)
        findViewById(R.id.dialog_title).setVisibility(View.GONE);
        findViewById(R.id.detail_titleDivider).setVisibility(View.GONE);

        progressTitleView = (TextView) findViewById(R.id.loadText);
        progressMessageView = (TextView) findViewById(R.id.loadSubText);
        progressBar = (ProgressBar) findViewById(R.id.progressBar1);

        okButton = (Button) findViewById(R.id.ok);
        okButton.setOnClickListener(new SyncButtonListener(this));

        finished = false;
        backPressPending = false;

        downloadOk = true;
        routesOk = true;
        uploadOk = true;
        // All three result codes start at the configured success value, and the ok flags start
        // true, so only failures need to change them.
        errorCode = routesResultCode = resultCode = ApplicationBase.getAppContext().getResources().getInteger(R.integer.config_result_code_ok);

        // Cargar parámetros extra
        Intent startIntent = getIntent();
        if (startIntent != null) {
            if (startIntent.hasExtra(SYNCHRONIZE_CODES_EXTRA_KEY)) {
                municipalityCodes = startIntent.getStringArrayListExtra(SYNCHRONIZE_CODES_EXTRA_KEY);
            }

            if (startIntent.hasExtra(SYNCHRONIZE_CODES_NAME_KEY)) {
                municipalityNames = startIntent.getStringArrayListExtra(SYNCHRONIZE_CODES_NAME_KEY);
            }

            if (startIntent.hasExtra(SYNCHRONIZE_ENTITIES_EXTRA_KEY)) {
                entityKeys = startIntent.getStringArrayListExtra(SYNCHRONIZE_ENTITIES_EXTRA_KEY);
            }

            if (startIntent.hasExtra(SYNCHRONIZE_ENTITIES_NAME_KEY)) {
                entityValues = startIntent.getStringArrayListExtra(SYNCHRONIZE_ENTITIES_NAME_KEY);
            }
        }

        allEntitiesSelectable = getResources().getBoolean(R.bool.config_synchronize_enable_all_entities_selection);

        // Forzar canal notificación
        ApplicationBase application = (Application) getApplication();
        if (application != null) application.ensureNotificationChannelId();

        if (synchronizeService == null) {
            serviceConnection = new SyncServiceConnection(this);

            if (!serviceBound) {
                Intent bindIntent = new Intent(this, SynchronizeService.class);
                bindIntent.putExtra("activity_class", this.getClass().getCanonicalName());
                bindIntent.putExtra("notification_title", this.getString(R.string.synchronize_notification_title));
                bindIntent.putExtra("notification_message", this.getString(R.string.synchronize_notification_message));

                // If binding fails the connection is unbound and dropped, leaving serviceBound
                // false.
                if (!bindService(bindIntent, serviceConnection, BIND_AUTO_CREATE)) {
                    unbindService(serviceConnection);

                    serviceBound = false;
                    serviceConnection = null;
                }
            }
        }
    }

    /**
     * Se desvincula del servicio de sincronización y cierra la actividad.
     */
    public void finishSync() {
        try {
            // Unbinding is only attempted while bound and with a connection, since unbinding an
            // unbound connection throws.
            if (this.serviceBound && ((this.serviceConnection) != null)) {
                unbindService(this.serviceConnection);
            }
            this.serviceBound = false;

            Window window = getWindow();
            if (window != null) {
                window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }

            finish();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Construye un mensaje con los errores, warnings, ...
     * @param showWarnings Indica si se añaden warnings.
     * @param showErrors Indica si se añaden errores.
     * @return Mensaje construido.
     */
    public String buildMessage(boolean showWarnings, boolean showErrors) {
        String message = "";

        String warningMessage = "";
        String errorMessage = "";

        if (showWarnings) {
            // Warnings
            warningMessage = new String();

            String message2 = "";
            if (downloadOk) {
                message2 = new String();

                if ((notUploadedItems != null) && (notUploadedItems.size() > 0)) {
                    message2 = message2 + getString(R.string.sync_warning_no_uploaded_information_fail_title) + "\n";

                    String message3 = "";
                    if ((notUploadedItems != null) && (notUploadedItems.size() > 0)) {
                        message3 = message3 + " - " + getString(R.string.sync_warning_no_poi_created) + "\n";

                        for (String curPoi : notUploadedItems) {
                            message3 = message3 + "\t - " + curPoi + "\n";
                        }//for (String curPoi : notUploadedItems)
                    }//if ((notUploadedItems != null) && (notUploadedItems.size() > 0))

                    if (!message3.equals("")) message2 = message2 + message3 + "\n";
                }//if ((notUploadedItems != null) && (notUploadedItems.size() > 0))


                warningMessage = warningMessage + message2;
            }//if (downloadOk)

            // Route warnings are only built when the route download succeeded and all four lists
            // are non-null; if any list is null the whole block is skipped.
            if (routesOk && (noPoiRoutes != null) && (noGeomRoutes != null) && (noMapRoutes != null) && (noMapControlPoints != null)) {
                // Other warnings
                String message3;
                if (!warningMessage.equals("")) {
                    // A blank line separates the upload warnings from the route warnings only when
                    // at least one of the first three route lists has entries; a non-empty control
                    // point list alone gets no separator.
                    if ((noPoiRoutes.size() > 0) || (noGeomRoutes.size() > 0) || (noMapRoutes.size() > 0)) { //Append new line here if something in the following
                        warningMessage = warningMessage + "\n";
                    }//if ((noPoiRoutes.size() > 0) || (noGeomRoutes.size() > 0) || (noMapRoutes.size() > 0))
                }//if (!warningMessage.equals(""))

                if (noPoiRoutes.size() > 0) {
                    message3 = getString(R.string.sync_warning_no_poi_routes) + "\n";
                    for (String name : noPoiRoutes) {
                        // Empty names are skipped, but the section title is still added because
                        // the size check counts them; a list holding only empty strings yields a
                        // title with no entries.
                        if (name.isEmpty()) continue;

                        message3 = message3 + " - " + name + "\n";
                    }//for (String name : noPoiRoutes)
                    warningMessage = warningMessage + message3 + "\n";
                }//if (noPoiRoutes.size() > 0)

                if (noGeomRoutes.size() > 0) {
                    message3 = getString(R.string.sync_warning_no_geom_routes) + "\n";
                    for (String name : noGeomRoutes) {
                        if (name.isEmpty()) continue;

                        message3 = message3 + " - " + name + "\n";
                    }//for (String name : noGeomRoutes)
                    warningMessage = warningMessage + message3 + "\n";
                }//if (noGeomRoutes.size() > 0)

                if (noMapRoutes.size() > 0) {
                    message3 = getString(R.string.sync_warning_no_map_routes) + "\n";
                    for (String name : noMapRoutes) {
                        if (name.isEmpty()) continue;

                        message3 = message3 + " - " + name + "\n";
                    }//for (String name : noMapRoutes)
                    warningMessage = warningMessage + message3 + "\n";
                }//if (noMapRoutes.size() > 0)

                if (noMapControlPoints.size() > 0) {
                    message3 = getString(R.string.sync_warning_no_map_control_points) + "\n";
                    for (String name : noMapControlPoints) {
                        if (name.isEmpty()) continue;

                        message3 = message3 + " - " + name + "\n";
                    }//for (String name : noMapControlPoints)
                    // Unlike the other sections, no trailing blank line is appended after the
                    // control points, so the warnings text ends with a single newline.
                    warningMessage = warningMessage + message3;
                }//if (noMapControlPoints.size() > 0)
            }//if (routesOk && (noPoiRoutes != null) && (noGeomRoutes != null) && (noMapRoutes != null) && (noMapControlPoints != null))
        }//if (showWarnings)

        // Errores
        boolean ignoreErrorTitles = (!showWarnings && showErrors);
        if (showErrors) {
            errorMessage = new String();

            if (!downloadOk) {
                if (!ignoreErrorTitles) errorMessage = errorMessage + getString(R.string.sync_error) + ":\n";//Add title here

                errorMessage = errorMessage + " - " + getString(errorMessageResId) + "\n";
            }//if (!downloadOk)

            if (!uploadOk) {
                // The title is added only if no earlier error already wrote it, so at most one
                // title appears above all error lines.
                if (errorMessage.isEmpty() && !ignoreErrorTitles) errorMessage = errorMessage + getString(R.string.sync_error) + ":\n";//Add title here

                errorMessage = errorMessage + " - " + getString(errorDetailResId) + " (" + String.format(getString(R.string.sync_error_code_caption), Integer.toString(errorCode)) + ")\n";
            }//if (!uploadOk)

            if (!routesOk) {
                if (errorMessage.isEmpty() && !ignoreErrorTitles) errorMessage = errorMessage + getString(R.string.sync_error) + ":\n";//Add title here

                // Two specific route result codes map to dedicated messages; any other code is
                // shown with its number through the error code caption.
                int resultInfoNoPlagues = ApplicationBase.getAppContext().getResources().getInteger(R.integer.config_result_code_sync_info_no_plagues);
                int resultInfoNoCrops = ApplicationBase.getAppContext().getResources().getInteger(R.integer.config_result_code_sync_info_no_crops);

                if (routesResultCode == resultInfoNoPlagues) {
                    errorMessage = errorMessage + " - " + getString(R.string.sync_error_routes_no_plagues) + "\n";
                }//if (routesResultCode == resultInfoNoPlagues)
                else {
                    if (routesResultCode == resultInfoNoCrops) {
                        errorMessage = errorMessage + " - " + getString(R.string.sync_error_routes_no_crops) + "\n";
                    }
                    else {
                        errorMessage = errorMessage + " - " + getString(R.string.sync_error_routes) + " (" + String.format(getString(R.string.sync_error_code_caption), Integer.toString(routesResultCode)) + ")\n";
                    }
                }
            }//if (!routesOk)
        }//if (showErrors)

        // Se añaden warnings
        if (!warningMessage.isEmpty()) {
            // Warnings come first and errors follow after a blank line; with no warnings the
            // result is only the error text, and with neither it is the empty string.
            message = warningMessage;

            // Se añaden errores.
            if (!errorMessage.isEmpty()) {
                message = message + "\n" + errorMessage;
            }
        }//if (!warningMessage.isEmpty())
        // Sinó se añaden unicamente errores.
        else {
            message = errorMessage;
        }

        return message;
    }

    /**
     * Muestra un sumario con el resultado de la sincronizacion.
     * @param message Mensaje a mostrar.
     */
    public void showSummary(final String message) {
        int warnings = 0;
        int errors = 0;

        // Contar warnings.
        if (notUploadedItems != null && notUploadedItems.size() > 0) {
            warnings += notUploadedItems.size();
        }

        // Route lists that were never filled are skipped.
        if (noPoiRoutes != null && noPoiRoutes.size() > 0) {
            warnings += noPoiRoutes.size();
        }

        if (noGeomRoutes != null && noGeomRoutes.size() > 0) {
            warnings += noGeomRoutes.size();
        }

        if (noMapRoutes != null && noMapRoutes.size() > 0) {
            warnings += noMapRoutes.size();
        }

        if (noMapControlPoints != null && noMapControlPoints.size() > 0) {
            warnings += noMapControlPoints.size();
        }

        // Contar errores.
        if (!downloadOk) {
            errors++;
        }

        if (!routesOk) {
            errors++;
        }

        if (!uploadOk) {
            errors++;
        }

        SpannableString spannableText;

        // Hay errores o warnings se crea un link para abrir un detalle de errores y warnigs.
        if (errors > 0 || warnings > 0) {
            String resumeText = "";

            // Crear texto con errores.
            if (errors > 0) {
                // Each failed phase (download, routes, upload) counts as one error, while each
                // warning counts every listed item.
                resumeText = new StringBuilder(resumeText).append(String.format(getString(R.string.synchronize_errors_message), errors)).toString();
            }

            // Length of the error text alone, recorded before the warnings are appended, so the
            // error color span covers exactly the error line.
            int errorsInfoLength = resumeText.length();

            // Crear texto con warnings.
            if (warnings > 0) {
                StringBuilder builder = new StringBuilder(resumeText);

                builder.append(resumeText.isEmpty() ? "" : "\n");
                builder.append(String.format(getString(R.string.synchronize_warnings_message), warnings));

                resumeText = builder.toString();
            }//if (warnings > 0)

            // El link empieza tras el texto de errores y warnings.
            int linkStart = resumeText.length();

            // Añadir texto del link.
            resumeText = resumeText + "\n" + getString(R.string.synchronize_tap_message);

            // Establecer estilo del texto.
            spannableText = new SpannableString(resumeText);

            // Estilo por defecto del texto de errores.
            if (errors > 0) {
                spannableText.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.data_synchronize_error_color)),
                                        0,
                                        errorsInfoLength,
                                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }

            spannableText.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.text_color_link_header)),
                                    linkStart,
                                    spannableText.length(),
                                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            // Configurar texto clicable.
            progressMessageView.setClickable(true);
            progressMessageView.setFocusable(true);
            // The full message is only reachable through this click; the view itself shows counts
            // and the tap hint.
            progressMessageView.setOnClickListener(new View.OnClickListener() {
                                                                        @Override
                                                                        public void onClick(View view) {
                                                                            DialogUtils.showAlert(SynchronizeBase.this, getString(R.string.synchronize_warning_title), message);
                                                                        }
                                                                    });
        }//if (errors > 0 || warnings > 0)
        else {
            // With no errors or warnings the message is shown directly and no click listener is
            // installed.
            spannableText = new SpannableString(message);
        }

        progressMessageView.setText(spannableText);

        progressMessageView.setGravity(Gravity.START);
    }

    /**
     * Muestra el dialogo de seleción de elementos.
     * @param selectedItems Claves de los elementos seleccionables.
     * @param itemsNames Nombres para mostrar de los elementos.
     * @param onDone Callback, finaliza seleccion, a ejecutar.
     * @param onCancel Callback, cancela elección, a ejecutar.
     * @param type Tipo de selección.
     */
    public void showSelectionDialog(List<String> selectedItems,
                                    List<String> itemsNames,
                                    DialogUtils.Callback onDone,
                                    DialogUtils.Callback onCancel,
                                    SelectionType type)
    {
        // Se comprueba si se puede seleccionar todos los elementos.
        boolean enableAllSelection = allEntitiesSelectable;

        // Si unicamente hay una opción se selecciona esta.
        if (selectedItems.size() == 1) {
            // Crear lista con una opción.
            List<String> selection = new ArrayList<>();
            if (type == SelectionType.ENTITY) {
                selection.add(selectedItems.get(0));

                selectedEntities = new ArrayList<String>();
                selectedEntities.addAll(selection);
            }
            else {
                selection.add(selectedItems.get(0));

                selectedMunicipalities = new ArrayList<String>();
                selectedMunicipalities.addAll(selection);
            }

            if (onDone != null) {
                onDone.onHandle(null);
            }

            return;
        }//if (selectedItems.size() == 1)

        // Crear dialogo.
        int dialogLayoutId = R.layout.select_elements_dialog;

        // Hay un dialogo abierto, se cierra.
        if (selectionDialog != null && selectionDialog.isShowing()) {
            selectionDialog.dismiss();
            selectionDialog = null;
        }//if (selectionDialog != null && selectionDialog.isShowing())

        selectionDialog = new android.app.Dialog(this, R.style.FloatingDialogTheme);
        selectionDialog.setCanceledOnTouchOutside(false);

        View selectionDialogView = View.inflate(this, dialogLayoutId, null);
        selectionDialog.setContentView(selectionDialogView);

        TextView selectTypeElementsCaption = (TextView) selectionDialogView.findViewById(R.id.dialog_select_type_elements_caption);
        if (selectTypeElementsCaption != null) {
            selectTypeElementsCaption.setText(type == SelectionType.ENTITY ? R.string.dialog_select_entities_caption : R.string.dialog_select_municipalities_caption);
        }

        TextView selectElementsTitle = (TextView) selectionDialogView.findViewById(R.id.dialog_select_elements_title);
        if (selectElementsTitle != null) {
            selectElementsTitle.setText(R.string.dialog_select_elements_title);
        }

        // Obtener datos.
        List<SelectableElement> items = new ArrayList<>();

        SelectableElement existingItem;
        int itemsCount = selectedItems.size();
        for (int i = 0; i < itemsCount; i++) {
            // The keys and names lists are read by the same index, so itemsNames must be at least
            // as long as selectedItems.
            existingItem = new SelectableElement(selectedItems.get(i), itemsNames.get(i));
            items.add(existingItem);
        }

        // Se ordenan los items
        if (type == SelectionType.ENTITY) {
            // Only entities are sorted; municipalities keep the order in which their codes were
            // passed in.
            Collections.sort(items, new SyncItemComparator(this));
        }

        // Crear lista.
        ListView list = (ListView) selectionDialogView.findViewById(R.id.elements_list);

        // Botón seleccionar elementos.
        View selectElementBtn = selectionDialogView.findViewById(R.id.select_elements_btn);
        selectElementBtn.setOnClickListener(new SynchronizeClickListener(this, items, type, onDone));
        // The select button starts disabled; it is handed to the adapter, which receives it to
        // manage its state as rows are checked.
        selectElementBtn.setEnabled(false);

        // Subnames are shown for municipalities and hidden for entities.
        final SelectableListAdapter adapter = new SelectableListAdapter(this, this, items, (type != SelectionType.ENTITY), type, selectElementBtn, items);
        list.setAdapter(adapter);

        // Check seleccionar todo.
        View selectAllClickable = selectionDialogView.findViewById(R.id.select_all_cb_container);
        if (selectAllClickable != null) {
            CheckBox selectAllCb = (CheckBox) selectionDialogView.findViewById(R.id.select_all_cb);
            TextView selectAllTxt = (TextView) selectionDialogView.findViewById(R.id.select_all_cb_text);

            selectAllClickable.setOnClickListener(new SelectAllListener(this, selectAllTxt, selectAllCb, adapter));

            // The select-all row exists in the layout but is shown only when the configuration
            // enables selecting all entities.
            selectAllClickable.setVisibility(enableAllSelection ? View.VISIBLE : View.GONE);
        }

        // Establecer listener de cancelación del dialogo.
        DialogInterface.OnCancelListener cancelListener = new SyncCancelListener(this, onCancel);
        selectionDialog.setOnCancelListener(cancelListener);

        // Mostrar el dialogo.
        selectionDialog.show();
    }

    /**
     * Inicia el proceso de sincronización.
     * @param measurements Mediciones a sincronizar (puede ser null).
     */
    public void startSynchronization(Measurement[] measurements) {
        // Obtener datos sincronización (lista entidades, municipios, ...).
        SynchronizationData lastSyncData = ApplicationBase.getDataContext().getLastSynchronizationData(ApplicationBase.getCurrentUser().getLogin());

        // Comprobar si ya se han obtenido los datos sincronización, están en la BBDD.
        if (lastSyncData != null) {
            // Lista entidades disponibles existe.
            List<EntityData> entityDataList = lastSyncData.getEntityDataList();

            if (entityDataList != null && !entityDataList.isEmpty()) {
                // Cargar entidades seleccionadas por el usuario para sincronizar.
                List<String> selEntityIds = lastSyncData.getSelectedEntityIdStrings();
                if (selEntityIds != null) {
                    // Se copian.
                    selectedEntityIds = new ArrayList<>(selEntityIds);
                }
            }//if (entityDataList != null && !entityDataList.isEmpty())

            // Comprobar si existe lista municipios disponibles.
            List<MunicipalityData> municipalities = lastSyncData.getMunicipalities();
            if (municipalities != null && !municipalities.isEmpty()) {
                // Cargar lista con municipios seleccionados por el usuario para sincronizar.
                List<String> selMunitipalityNames = lastSyncData.getSelectedMunicipalityNames();
                if (selMunitipalityNames != null) {
                    // Se copian.
                    selectedMunicipalityNames = new ArrayList<>(selMunitipalityNames);
                }
            }//if (municipalities != null && !municipalities.isEmpty())
        }//if (lastSyncData != null)

        // Crear tarea sincronizacion.
        MeasurementProgressTask task = new MeasurementProgressTask(this, progressBar, progressTitleView, progressMessageView, measurements);
        // Entity selection takes priority: when entity keys were passed, municipality selections
        // are not handed to the task.
        if (entityKeys != null) {
            task.filterValues = selectedEntities;
        }//if (entityKeys != null)
        else if (municipalityCodes != null) {
            task.filterKeys = selectedMunicipalities;
        }//if (municipalityCodes != null)

        // Ejecutar la tarea.
        task.execute();
    }

    /**
     * Sincroniza las entidades seleccionadas por el usuario.
     */
    public void syncSelected () {
        // Si hay entidades, se muestra el dialogo de selección de entidades.
        if ((entityKeys != null) && !entityKeys.isEmpty()) {
            DialogUtils.Callback onDone = new DialogUtils.Callback() {
                @Override
                public void onHandle(Object owner) {
                    startSynchronization(null);
                }
            };

            showSelectionDialog(entityKeys, entityValues, onDone, null, SelectionType.ENTITY);
        }
        // Si hay municipios, se muestra el dialogo de selección de municipios.
        else if (municipalityCodes != null && !municipalityCodes.isEmpty()) {
            DialogUtils.Callback onDone = new DialogUtils.Callback() {
                @Override
                public void onHandle(Object owner) {
                    startSynchronization(null);
                }
            };

            showSelectionDialog(municipalityCodes, municipalityNames, onDone, null, SelectionType.MUNICIPALITY);
        }
        else {
            startSynchronization(null);
        }
    }

    /**
     * Sube las mediciones y fotos nuevas; si no hay nada que subir, continúa con la sincronización.
     */
    public void uploadMeasurements() {
        try {
            // A negative swofi_id marks local records not yet uploaded.
            List<Entity> list = new Select().from(Measurement.class).where("swofi_id < 0")
                    .execute(ApplicationBase.getDataContext().measurementSet);
            Measurement[] measurements = null;
            if (list != null && list.size() > 0) {
                int size = list.size();
                String deviceId = ApplicationBase.getDeviceIdentifier();

                // Solo las mediciones asociadas a una parcela.
                ArrayList<Measurement> plotMeasurements = new ArrayList<>();
                for (int i = 0; i < size; i++) {
                    Measurement measurement = (Measurement) list.get(i);
                    // Measurements whose plot is zero or negative are dropped and never uploaded
                    // here.
                    if (measurement.getPlot().longValue() > 0L) {
                        plotMeasurements.add(measurement);
                    }
                }

                int count = plotMeasurements.size();
                if (count > 0) {
                    measurements = new Measurement[count];
                    for (int i = 0; i < plotMeasurements.size(); i++) {
                        Measurement measurement = plotMeasurements.get(i);
                        // The local id is cleared and position and type fields are reset before
                        // upload; these changes are made on the loaded objects themselves.
                        measurement.setId(null);
                        measurement.setPlot(measurement.getPlot());
                        measurement.setPerformTime(measurement.getDate().getTime());
                        measurement.setLatitude("");
                        measurement.setLongitude("");
                        measurement.setType("Measurement");
                        measurement.setDeviceId(deviceId);
                        measurements[i] = measurement;
                    }
                }
                list.size();
            }

            From from = new Select().from(MeasurementPhoto.class);
            // Photos are picked up only when they are new locally and have photo_status 2.
            List<Entity> photos = from.where("(swofi_id < 0) AND (photo_status = 2)")
                    .execute(ApplicationBase.getDataContext().measurementPhotoSet);

            // With nothing to upload the flow moves on to selection and synchronization; otherwise
            // the progress bar maximum is the measurement count if there are any, else the photo
            // count.
            if (measurements == null && (photos == null || photos.isEmpty())) {
                syncSelected();
            }
            else {
                int measurementCount = (measurements != null) ? measurements.length : 0;
                int photoCount = (photos != null) ? photos.size() : 0;

                progressBar.setMax(measurements != null ? measurementCount : photoCount);
                new SynchronizeProgressTask(this, progressBar, progressTitleView, progressMessageView, measurementCount, photoCount, measurements).execute(measurements);
            }
        }
        catch (AdaFrameworkException ex) {
            ex.printStackTrace();

            uploadOk = false;
            errorDetailResId = R.string.sync_error_upload_new_measures;
        }
    }

    /**
     * Sube las parcelas modificadas ó nuevas; si no hay, continúa con las mediciones.
     */
    public void uploadPlots() {
        // Plots are uploaded when modified or not yet stored remotely; if none, the chain
        // continues with measurements.
        List<Entity> list = new Select().from(Plot.class).where("(modified = 1) OR (swofi_id < 0)")
                .execute(ApplicationBase.getDataContext().plotSet);

        Plot[] plots;
        if (list != null && list.size() > 0) {
            int size = list.size();
            plots = new Plot[size];
            for (int i = 0; i < size; i++) {
                plots[i] = (Plot) list.get(i);
            }
        }
        else {
            plots = null;
        }

        if (plots != null) {
            progressBar.setMax(plots.length);
            new RouteModificationsUploadTask(this, progressBar, progressTitleView, progressMessageView).execute(plots);
        }
        else {
            uploadMeasurements();
        }
    }

    /**
     * Muestra un mensaje indicando que se ha cancelado la sincronización (con el motivo de la cancelación).
     * @param reason Motivo por el cual se ha cancelado la sincronización.
     */
    @SuppressLint("RtlHardcoded")
    public void showCanceled(String reason) {
        progressBar.setMax(1);
        progressBar.setProgress(1);

        // A null reason adds nothing; an empty reason adds only " - " without the colon and line
        // break.
        progressTitleView.setText(getString(R.string.sync_canceled)
                                  + ((reason != null) ? (((reason.isEmpty()) ? "" : ":\n") + " - " + reason) : ""));
        progressTitleView.setTextColor(getResources().getColor(R.color.data_synchronize_warning_color));

        progressTitleView.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);

        String message = buildMessage(true, true);
        if (message.isEmpty()) {
            progressMessageView.setVisibility(View.GONE);
        }
        else {
            showSummary(message);

            progressMessageView.setVisibility(View.VISIBLE);
        }

        okButton.setEnabled(true);

        // Marking the sync as finished lets the back key close the dialog from now on.
        finished = true;
    }

    /**
     * Limpia la BBDD interna.
     */
    public static class ClearDatabaseTask extends AsyncTask<Void, Integer, Void> {
        public WeakReference<SynchronizeBase> targetRef;
        public ProgressDialog progressDialog;
        public DialogUtils.Callback onDone;

        public ClearDatabaseTask(SynchronizeBase target) {
            this(target, null);
        }

        /**
         *
         * @param target Actividad origen que ejecuta este taréa asincrona.
         * @param onDone Callback, se ejecuta cuando finaliza la eliminación de datos.
         */
        public ClearDatabaseTask(SynchronizeBase target,
                          DialogUtils.Callback onDone) {

            this.targetRef = new WeakReference<>(target);
            this.onDone = onDone;
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();

            // The task holds the activity weakly; if it is gone no progress dialog is shown and no
            // data is cleared.
            if (this.targetRef != null) {
                SynchronizeBase target = this.targetRef.get();

                if (target != null) {
                    progressDialog = DialogUtils.showProgressDialog(target, null, target.getString(R.string.updating_data_base_msg), true, false);
                }
            }
        }

        @Override
        public Void doInBackground(Void... params) {
            try {
                if (targetRef != null && targetRef.get() != null) ApplicationBase.getDataContext().clearDataBase(targetRef.get());
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            return null;
        }

        @Override
        public void onPostExecute(Void param) {
            super.onPostExecute(param);

            // After cancellation, or if the activity is gone, onDone is never called; with a
            // progress dialog the dismissal and callback are posted to the UI thread.
            if (!this.isCancelled() && targetRef != null) {
                SynchronizeBase target = targetRef.get();
                if (target != null) {
                    if (progressDialog != null) target.runOnUiThread(new DismissAndCallbackTask(this));
                    else {
                        if (onDone != null) onDone.onHandle(null);
                    }
                }
            }//if (!this.isCancelled() && (targetRef != null))
        }
    }//public static class ClearDatabaseTask extends AsyncTask<Void, Integer, Void>

    /**
     * Adapter base para crear listas de elementos que se puedan seleccionar.
     * @param  <T> Tipo de elementos de la lista.
     */
    public static abstract class CheckElementAdapter<T> extends BaseAdapter {

        public CheckElementAdapter(Context ctx, List<T> items) {
            context = ctx;
            this.items = items;
        }

        public CheckElementAdapter(Context ctx, List<T> items, boolean showSubnames) {
            context = ctx;
            this.items = items;
            this.showSubnames = showSubnames;
        }

        @Override
        public int getCount() {
            return (this.items.size());
        }

        @Override
        public T getItem(int pos) {

            return (this.items.get(pos));
        }

        @Override
        public long getItemId(int pos) {

            // The row index doubles as the item id, so ids are not stable across list changes.
            return (pos);
        }

        @Override
        public View getView(int position, View v, ViewGroup parent) {
            // Crear celda.
            if (v == null) {
                v = View.inflate(this.context, R.layout.list_check_element_row, null);

                ElementViewHolder holder = new ElementViewHolder();
                holder.nameView = (TextView) v.findViewById(R.id.list_row_name);
                holder.subnameView = (TextView) v.findViewById(R.id.list_row_subname);

                // Subnames are only made visible here when the view exists; the bind step below
                // decides the final visibility for every row, so this is only the initial state of
                // a fresh row.
                if (this.showSubnames && (holder.subnameView != null)) holder.subnameView.setVisibility(View.VISIBLE);

                holder.checkBox = (CheckBox) v.findViewById(R.id.list_row_check);
                holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                                                                            @Override
                                                                            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                                                                                if (isChecked) {
                                                                                    // The counter is clamped to the range zero to
                                                                                    // items.size(), so a checked-change that fires twice
                                                                                    // for the same state, for example when a recycled
                                                                                    // row is rebound, never pushes it above the number
                                                                                    // of rows or below zero.
                                                                                    if (checkedCount >= items.size()) return;

                                                                                    checkedCount++;
                                                                                }//if (isChecked)
                                                                                else {
                                                                                    if (checkedCount <= 0) return;

                                                                                    checkedCount--;
                                                                                }
                                                                            }
                                                                        });

                // Listener pulsar celda (seleciona check).
                v.setOnClickListener(new View.OnClickListener() {
                                                 @Override
                                                 public void onClick(View row) {
                                                     ElementViewHolder holder = (ElementViewHolder) row.getTag(R.id.list_adapter_holder_key);
                                                     if (holder != null) {
                                                         // Toggling the checkbox first fires its change
                                                         // listener, which adjusts checkedCount, before
                                                         // onRowClicked sees the new position.
                                                         holder.checkBox.setChecked(!holder.checkBox.isChecked());

                                                         // Propagar evento seleccionar item.
                                                         Integer position = (Integer) row.getTag(R.id.list_adapter_position_key);
                                                         if (position != null) onRowClicked(position);
                                                     }
                                                 }
                                             });

                // Guardar holder como tag.
                v.setTag(R.id.list_adapter_holder_key, holder);
            }//if (v == null)

            // This cast assumes every concrete subclass is a SelectableListAdapter; any other
            // subclass would fail here with a ClassCastException on the first bound row.
            SelectableListAdapter adapter = (SelectableListAdapter) this;

            // Establecer tag con el índice.
            v.setTag(R.id.list_adapter_position_key, Integer.valueOf(position));

            // Establecer datos modelo.
            ElementViewHolder holder = (ElementViewHolder) v.getTag(R.id.list_adapter_holder_key);
            if (holder != null) {
                // Establecer nombre elemento.
                holder.nameView.setText(adapter.items.get(position).subname);

                // Establecer código.
                String itemKey = adapter.items.get(position).name;

                boolean isEntity = (adapter.mode == SelectionType.ENTITY);
                // For entities only a null or empty key hides the subname line; for municipalities
                // the key "0" is also treated as having no code, so a municipality with code "0"
                // shows only its name.
                boolean hideContent = isEntity ? ((itemKey == null) || itemKey.equals("")) : (((itemKey == null) || itemKey.equals("")) || itemKey.equals("0"));
                holder.subnameView.setVisibility(((adapter.showSubnames && !hideContent) ? View.VISIBLE : View.GONE));

                String info = "";
                if (!hideContent) {
                    String fmt = isEntity ? adapter.owner.getString(R.string.select_entity_key_caption) : adapter.owner.getString(R.string.select_municipality_sigpac_caption);

                    info = String.format(fmt, itemKey);
                }
                holder.subnameView.setText(info);
                // Check seleccionado.
                holder.checkBox.setChecked(adapter.items.get(position).checked);
            }

            return (v);
        }

        //Utiles seleccion filas
        public int checkedCount = 0;
        public boolean showSubnames = true;

        /**
         *  Evento se selecciona la fila.
         * @param position Índice de la fila que ha seleccionado.
         */
        public abstract void onRowClicked(Integer position);

        /** Contexto utilizado para crear celdas. */
        public Context context;

        /** Elementos que se muestran el la lista. */
        public List<T> items;
    }

    /**
     * Elemento que se muestra en la lista.
     */
    public static class SelectableElement {
        public SelectableElement(String name, String subname) {
            // Elements start unchecked.
            this(name, subname, false);
        }

        public SelectableElement(String name, String subname, boolean checked) {
            this.subname = subname;
            this.name = name;
            this.checked = checked;
        }

        /** Nombre. */
        public String subname;

        /** Código oculto. */
        public String name;

        /** Indica si se ha selecionado. */
        public boolean checked;
    }//public static class SelectableElement

    /**
     * Wrapper para guardar las vistas de cada celda en la lista.
     */
    public static class ElementViewHolder {
        public TextView nameView;
        public TextView subnameView;
        public CheckBox checkBox;
    }
}//public class SynchronizeBase extends Dialog
